/*
 * Gives fragments a guarded enter/leave notice: entry() calls onEntry() only when the fragment has
 * not entered yet, and exit() calls onExit() only after an entry, so repeated calls never fire
 * twice.
 */
package com.dorrira.app.moment.ui.fragment;

import android.support.v4.app.Fragment;

// Fragment基类, 通过entry()和exit()通知进入和离开
public abstract class BaseFragment extends Fragment {
    private boolean isEntry = false;

    protected abstract void onEntry();

    protected abstract void onExit();

    public void setCurrentItem(int currentItem) {
    }

    public int getCurrentItem() {
        return -1;
    }

    public void entry() {
        if (!isEntry) {
            isEntry = true;
            onEntry();
        }
    }

    public void exit() {
        if (isEntry) {
            isEntry = false;
            onExit();
        }
    }
}
