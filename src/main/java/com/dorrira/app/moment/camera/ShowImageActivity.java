/*
 * Displays the image whose path comes in the "img" extra and lets the user pick a colour by
 * touching it. Each move or release maps the touch point into bitmap pixels, then shows that
 * colour in a circle and sends it to every LED device. A marker image follows the finger, centred
 * on the touch point. The delete button removes the file only when its path lies in the app's
 * photo folder, so a picked gallery image is kept. Closing by any route sets
 * CameraActivity.isRunCamera again, so camera frames resume driving the LEDs.
 */
package com.dorrira.app.moment.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.bluetooth.led.ILedManager;
import com.dorrira.app.moment.bluetooth.led.LedConst;
import com.dorrira.app.moment.bluetooth.led.LedManager;
import com.dorrira.app.moment.util.FileUtils;

public class ShowImageActivity extends Activity implements View.OnClickListener {
    private ImageView imageView;
    private ImageView drawing;
    private Bitmap bitmap;

    private PointF colorPoint = new PointF(0, 0);
    private int color = Color.WHITE;
    private CircleImageView circleImageView;
    private RelativeLayout.LayoutParams colorLayoutParams;
    private RelativeLayout color_img_view;
    private String path = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_showimg);
        initView();
    }

    private void initView() {
        // Circles here use 100 by 100 layout parameters, compared with 70 by 70 on the camera
        // screen.
        colorLayoutParams = new RelativeLayout.LayoutParams(100, 100);
        colorLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        findViewById(R.id.del).setOnClickListener(this);
        imageView = (ImageView) findViewById(R.id.showimg);
        color_img_view = (RelativeLayout) findViewById(R.id.color_img);
        drawing = (ImageView) findViewById(R.id.ImageView01);
        drawing.setBackgroundResource(R.drawable.home_camera_quse);
        // The loaded bitmap belongs to this activity and is recycled in onDestroy.
        path = this.getIntent().getStringExtra("img");
        bitmap = FileUtils.getBitmapFromPath(path);
        imageView.setImageBitmap(bitmap);
        imageView.setOnTouchListener(onTouchListener);
    }

    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // A press only places the marker. A colour is sampled on move and on release, so a tap
            // sends the colour once, when the finger lifts.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    drawing.setVisibility(View.VISIBLE);
                    drawing.setX(x - drawing.getWidth() / 2);
                    drawing.setY(y - drawing.getHeight() / 2);
                    break;
                case MotionEvent.ACTION_MOVE:
                    drawing.setX(x - drawing.getWidth() / 2);
                    drawing.setY(y - drawing.getHeight() / 2);
                    colorPoint.x = x;
                    colorPoint.y = y;
                    color = getColor();
                    onColorChanged(color);
                    break;
                case MotionEvent.ACTION_UP:
                    drawing.setX(x - drawing.getWidth() / 2);
                    drawing.setY(y - drawing.getHeight() / 2);
                    colorPoint.x = x;
                    colorPoint.y = y;
                    color = getColor();
                    onColorChanged(color);
                    break;
            }
            // Returning true consumes the press, and without it no move or release events would
            // follow.
            return true;
        }
    };

    /**
     * Scales view coordinates to bitmap coordinates, which assumes the image fills the view. For
     * example, a 1080-wide bitmap in a 540-wide view maps x = 100 to 200. Negative values become
     * 1, and values at or past the edge become size minus 1.
     */
    private int getColor() {
        int pixel = 0;
        if(bitmap != null){
            float bx = bitmap.getWidth();
            float by = bitmap.getHeight();
            // Each axis is scaled on its own, so an image letterboxed inside the view will be
            // sampled away from the touched spot.
            float x = colorPoint.x * ((float) bitmap.getWidth() / imageView.getWidth());
            float y = colorPoint.y * ((float) bitmap.getHeight() / imageView.getHeight());
            if(x < 0){
                x = 1;
            }
            if(x >= bx){
                x = bx - 1;
            }
            if(y < 0){
                y = 1;
            }
            if(y >= by){
                y = by - 1;
            }
            pixel = bitmap.getPixel((int) x, (int) y);
        }
        return pixel;
    }

    public void onColorChanged(int color) {
        this.color = color;
        // This logs every sampled colour while the finger moves.
        Log.e("111", "color = " + color);
        changeImgColor();
        setLedColor();
    }

    private void setLedColor() {
        ILedManager ledManager = LedManager.getInstance(this);
        // Unlike CameraActivity, this sends without checking isRunCamera, because this screen is
        // the one that cleared it.
        if (ledManager != null) {
            ledManager.setColorAndWarm(LedConst.ALL_DEVICES, (byte) Color.red(color), (byte) Color.green(color),
                    (byte) Color.blue(color), (byte) 0, (byte) 240);
        }
    }

    private void changeImgColor() {
        if (color_img_view != null) {
            color_img_view.removeView(circleImageView);
        }
        // The old circle is removed and a new one built each time, since the colour is fixed when
        // a circle is constructed.
        circleImageView = new CircleImageView(this, color, 30);
        circleImageView.setLayoutParams(colorLayoutParams);
        color_img_view.addView(circleImageView);
        color_img_view.invalidate();
    }

    @Override
    public void onClick(View view) {
        // del is the only view given this listener, so every click is a delete and close.
        CameraActivity.isRunCamera = true;
        // Only photos the camera screen saved into its own folder are deleted. Images picked from
        // the gallery are left on disk.
        if (path.contains("moment_folder/moment_img")) {
            FileUtils.deleteFile(path);
        }
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving by Back too lets CameraActivity send again.
        CameraActivity.isRunCamera = true;
        // A recycled bitmap is not recycled again, and the field is cleared so nothing can draw
        // from it afterwards.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
    }
}
