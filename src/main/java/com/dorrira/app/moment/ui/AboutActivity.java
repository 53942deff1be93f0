/*
 * Builds a title-less screen with a translucent status bar from activity_about, fills its title
 * and body through two overridable hooks, and closes on the return button. A subclass replaces
 * getTitleId and getContentText to show other text on the same layout.
 */
package com.dorrira.app.moment.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.util.DisplayUtils;

/**
 * About the app: its name and version under a title bar whose return button closes the screen.
 */
public class AboutActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; requesting a window feature after content has been added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_about);
        RelativeLayout title = (RelativeLayout) findViewById(R.id.about_title);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(title.getLayoutParams());
        // Moves the title bar down by the status bar's height so that it clears the bar the
        // translucent flag lets content draw under.
        params.setMargins(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
        title.setLayoutParams(params);
        findViewById(R.id.about_title_return_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.about_title_txt)).setText(getTitleId());
        ((TextView) findViewById(R.id.about_txt)).setText(getContentText());
    }

    protected int getTitleId() {
        return R.string.about;
    }

    protected CharSequence getContentText() {
        // If the lookup fails, version stays empty and the text ends with the app name and a
        // trailing space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return getString(R.string.app_name) + " " + version;
    }

    @Override
    public void onClick(View view) {
        // Only the return button is given this listener, so any click here closes the screen.
        finish();
    }
}
