/*
 * First guide page. When its view is created, it decodes the guide_page_1 image through MyBitmap
 * and sets it as the root layout's background. It keeps the bitmap and recycles it in onDestroy;
 * onEntry and onExit only log.
 */
package com.dorrira.app.moment.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.util.MyBitmap;

public class Guide1Fragment extends BaseFragment {

    private static final String TAG = "Guide1Fragment";

    private Context context = null;

    private Bitmap bgBmp = null;

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_guide1, null);
        RelativeLayout rootLayout = (RelativeLayout)contentView.findViewById(R.id.guide1_page_root);
        // context comes from onAttach, which runs before onCreateView, so it is set here. A new
        // bitmap is decoded each time the view is created.
        bgBmp = MyBitmap.decode(context, R.drawable.guide_page_1);
        rootLayout.setBackground(new BitmapDrawable(bgBmp));
        return contentView;
    }

    @Override public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // The check stops a second recycle, and nulling the field makes any later call skip this
        // block.
        if (bgBmp != null && !bgBmp.isRecycled()) {
            bgBmp.recycle();
            bgBmp = null;
        }
    }

    @Override public void onEntry() {
        Log.i(TAG, "onEntry");
    }

    @Override public void onExit() {
        Log.i(TAG, "onExit");
    }
}
