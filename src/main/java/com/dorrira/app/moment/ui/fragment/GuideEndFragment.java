/*
 * Shows the last guide page, and its button calls MainActivity.enter, which hides the guide and
 * builds the main pages. The cast means the fragment works only when MainActivity hosts it. Entry
 * and exit only log.
 */
package com.dorrira.app.moment.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.ui.MainActivity;

/**
 * Last guide page: its button enters the app.
 */
public class GuideEndFragment extends BaseFragment {

    private static final String TAG = "GuideEndFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root view's layout_ attributes from XML are not applied.
        View contentView = inflater.inflate(R.layout.fragment_guide_end, null);
        contentView.findViewById(R.id.guide_end_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).enter();
            }
        });
        return contentView;
    }

    @Override
    public void onEntry() {
        Log.i(TAG, "onEntry");
    }

    @Override
    public void onExit() {
        Log.i(TAG, "onExit");
    }
}
