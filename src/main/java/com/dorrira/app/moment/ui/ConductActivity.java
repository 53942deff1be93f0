package com.dorrira.app.moment.ui;

import com.dorrira.app.moment.R;

/**
 * How to use the app, on the About screen's layout.
 */
public class ConductActivity extends AboutActivity {

    @Override
    protected int getTitleId() {
        return R.string.conduct;
    }

    @Override
    protected CharSequence getContentText() {
        return getString(R.string.conduct_text);
    }
}
