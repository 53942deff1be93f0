/*
 * Maps each Tag constant to a new instance of the matching BaseFragment subclass, and finds
 * fragments that have already been added to a FragmentManager by their string tag. getInstance
 * makes a new object on every call and keeps no cache, so callers that want to reuse a fragment
 * look it up with getFragmentByTag first.
 */
package com.dorrira.app.moment.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

// 用于获取fragment, 根据传进来的Tag或FragmentManager和标签来指定所需的fragment
public class FragmentFactory {
    /**
     * Each constant is matched to exactly one fragment class in getInstance.
     */
    public enum Tag {
        DrawerFragment,         // 抽屉

        Guide1Fragment,         // 引导图1

        GuideEndFragment,       // 引导图完成

        HColorFragment,         // 首页-调色

        HGradientFragment,      // 首页-渐变

        HomeFragment,           // 首页

        HStrobeFragment,        // 首页-频闪

        MicroFragment,          // 首页-微动

        MusicFragment,          // 智能音乐

        PagesFragment,          // 六页

        SceneFragment,          // 场景

        SportFragment           // 智能运动
    }

    // 根据传进来的fragment标签来获取一个fragment
    public static Fragment getInstance(Tag fragmentTag) {
        BaseFragment fragment = null;
        switch (fragmentTag) {
            case DrawerFragment :
                fragment = new DrawerFragment();
                break;
            case Guide1Fragment :
                fragment = new Guide1Fragment();
                break;
            case GuideEndFragment :
                fragment = new GuideEndFragment();
                break;
            case HColorFragment :
                fragment = new HColorFragment();
                break;
            case HGradientFragment :
                fragment = new HGradientFragment();
                break;
            case HomeFragment :
                fragment = new HomeFragment();
                break;
            case HStrobeFragment :
                fragment = new HStrobeFragment();
                break;
            case MicroFragment :
                fragment = new MicroFragment();
                break;
            case MusicFragment :
                fragment = new MusicFragment();
                break;
            case PagesFragment :
                fragment = new PagesFragment();
                break;
            case SceneFragment :
                fragment = new SceneFragment();
                break;
            case SportFragment :
                fragment = new SportFragment();
                break;
            default :
                fragment = null;
                break;
        }
        return fragment;
    }

    // 根据传进来的FragmentManager和标签返回指定的fragment
    public static Fragment getFragmentByTag(FragmentManager fragmentManager, String fragmentTag) {
        return fragmentManager.findFragmentByTag(fragmentTag);
    }
}
