/*
 * Runs a full-screen camera preview and turns each preview frame into a colour that is shown as a
 * small circle and sent to every LED device. Preview frames go to onPreviewFrame, which hands at
 * most one at a time to a FrameTask; that task decodes and rotates the frame on a background
 * thread and samples its centre pixel. The shutter button saves a rotated JPEG, and the gallery
 * button picks an existing image, and either one opens ShowImageActivity. The static isRunCamera
 * flag is shared with ShowImageActivity: it is cleared while that screen is open and set again
 * when it closes, and only while it is set do frames reach the LEDs. The camera is opened by a
 * delayed runnable posted in onResume and released in surfaceDestroyed, onStop and onDestroy.
 */
package com.dorrira.app.moment.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.bluetooth.led.ILedManager;
import com.dorrira.app.moment.bluetooth.led.LedConst;
import com.dorrira.app.moment.bluetooth.led.LedManager;
import com.dorrira.app.moment.ui.interfaces.IMainActivity;
import com.dorrira.app.moment.util.DisplayUtils;
import com.dorrira.app.moment.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

public class CameraActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera mCamera;
    private SurfaceView camera_sf;
    private SurfaceHolder mHolder;

    /**
     * Colour of the latest sampled frame. Background decoding writes it and the main-thread
     * handler reads it.
     */
    private int color = Color.WHITE;
    private CircleImageView circleImageView;
    private RelativeLayout.LayoutParams colorLayoutParams;
    private RelativeLayout color_img_view;
    private Handler handler = new Handler();
    /**
     * Set when a capture starts and cleared once the picture is handled, so repeated taps cannot
     * start a second takePicture.
     */
    private boolean isClickCameraBtn = false;
    /**
     * Static so ShowImageActivity can set it back to true. It gates only setLedColor, so frames
     * are still decoded while it is false.
     */
    public static boolean isRunCamera = true;
    private FrameTask frameTask;
    private String imageName = "";
    private ImageView flash;
    /**
     * Preview size to request. choosePreviewSize writes it on every previewCamera call.
     */
    private int width = 0, height = 0;
    /**
     * Kept as a field because the camera is reconfigured from scratch whenever previewCamera runs,
     * so the chosen flash mode must outlive it.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;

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
        super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera);
        // The parent folder is created before the child folder, and both must exist before
        // dealWithCameraData writes photos into them.
        FileUtils.mkSDDir("moment_folder");
        FileUtils.mkSDDir("moment_folder/moment_img");
        reqPermission();
        initView();
    }

    private void reqPermission(){
        // Each permission is asked for with its own request code. No permission is requested below
        // API 23.
        reqPermission(Manifest.permission.CAMERA, IMainActivity.PERMISSION_REQUEST_CAMERA);
        reqPermission(Manifest.permission.READ_EXTERNAL_STORAGE, IMainActivity.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
        reqPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, IMainActivity.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        reqPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, IMainActivity.PERMISSION_REQUEST_MOUNT_UNMOUNT_FILESYSTEMS);
    }

    private void initView() {
        // Every colour circle built by mHandler reuses these 70 by 70 layout parameters, which
        // centre it vertically.
        colorLayoutParams = new RelativeLayout.LayoutParams(70, 70);
        colorLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        RelativeLayout title = (RelativeLayout) findViewById(R.id.about_title);
        RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(title.getLayoutParams());
        // The window is set to a translucent status bar on KitKat and later, so the title bar is
        // pushed down by the status bar height to keep it clear of the status bar.
        params.setMargins(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
        title.setLayoutParams(params);
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.about_root);
        rootLayout.setBackgroundColor(getResources().getColor(R.color.colorblack));
        findViewById(R.id.about_title_return_btn).setOnClickListener(this);
        camera_sf = (SurfaceView) findViewById(R.id.camera_sf);
        camera_sf.setBackgroundColor(getResources().getColor(R.color.colorblack));
        Button camera_btn = (Button) findViewById(R.id.camera_btn);
        camera_btn.setOnClickListener(this);
        flash = (ImageView) findViewById(R.id.flash);
        flash.setOnClickListener(this);
        color_img_view = (RelativeLayout) findViewById(R.id.color_img);
        ImageView head_img_view = (ImageView) findViewById(R.id.head_img_view);
        head_img_view.setOnClickListener(this);

        mHolder = camera_sf.getHolder();
        // Registering the callback here means surfaceChanged and surfaceDestroyed reach this
        // activity. The camera itself is opened by cameraRunnable, not by surfaceCreated.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is restarted only if the camera is already open. Before then, cameraRunnable
        // does the first start.
        if (mCamera != null) {
            mCamera.stopPreview();
            previewCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Opens the camera if needed and applies the whole configuration each time, so changes such as
     * the flash mode take effect only by calling it again. The preview callback is set before
     * startPreview so that onPreviewFrame receives frames from the first one on.
     */
    private void previewCamera(SurfaceHolder holder) {
        try {
            if (mCamera == null) {
                mCamera = Camera.open();
            }
            mCamera.setPreviewCallback(CameraActivity.this);
            mCamera.setPreviewDisplay(holder);
            // This turns only the on-screen preview. Preview frames and captured JPEGs keep the
            // sensor orientation, which is why both decode paths rotate by 90 again.
            mCamera.setDisplayOrientation(90);//设置横竖屏显示
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(flashMode);
            choosePreviewSize(parameters);
            // Setting a size outside the supported list can make setParameters throw, hence
            // choosePreviewSize.
            parameters.setPreviewSize(width, height);
            parameters.setJpegQuality(100);
            mCamera.setParameters(parameters);
            mCamera.startPreview();
        } catch (Exception e) {
            // Camera.open throws while the camera permission is not yet granted; the next resume
            // tries again.
        }
    }

    /**
     * Uses the display's long side as the width and its short side as the height, because sensor
     * sizes are landscape. It then takes the first supported size that fits within both. For
     * example, on a 1080 by 1920 screen the limit is 1920 by 1080, so a listed 1280 by 720 fits
     * when it comes before any larger fitting size.
     */
    private void choosePreviewSize(Camera.Parameters parameters){
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        height = metric.widthPixels;
        width = metric.heightPixels;
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        if (sizeList.size() > 1) {
            Iterator<Camera.Size> itor = sizeList.iterator();
            while (itor.hasNext()) {
                Camera.Size cur = itor.next();
                if (cur.width <= width && cur.height <= height) {
                    width = cur.width;
                    height = cur.height;
                    return;
                }
            }
        } else{
            // With one supported size there is nothing to choose, so that size is used whether or
            // not it fits the screen.
            width = sizeList.get(0).width;
            height = sizeList.get(0).height;
        }
    }

    private void dealWithCameraData(Bitmap bmp){
        try {
            // The file goes under the folders made in onCreate, with a name from
            // FileUtils.createFileName.
            imageName = FileUtils.getSDPath() + "/moment_folder/moment_img/Image" + FileUtils.createFileName() + ".jpg";
            File file = new File(imageName);
            FileOutputStream out = new FileOutputStream(file);
            Bitmap newbitmap;
            try {
                newbitmap = FileUtils.rotateBitmapByDegree(bmp, 90);
                // Saved at JPEG quality 60, although the camera captures at 100.
                newbitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                out.flush();
            } finally {
                out.close();
            }
            newbitmap.recycle();
            isClickCameraBtn = false;
            // Clearing isRunCamera stops preview frames from overwriting the LED colour while
            // ShowImageActivity shows the photo.
            isRunCamera = false;
            Intent intent = new Intent(CameraActivity.this, ShowImageActivity.class);
            intent.putExtra("img", imageName);
            startActivity(intent);
            // takePicture stops the preview, so it has to be started again for frames to keep
            // coming.
            if (mCamera != null) {
                mCamera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A photo that could not be saved leaves the shutter and the preview working.
            isClickCameraBtn = false;
            if (mCamera != null) {
                mCamera.startPreview();
            }
        }
    }

    /**
     * Flash mode only takes effect through previewCamera, so the preview is restarted to push the
     * new parameters.
     */
    public void setFlashOn(boolean flashOn){
        if (flashOn){
            flashMode = Camera.Parameters.FLASH_MODE_ON;
            flash.setBackgroundResource(R.drawable.flash_on_light);
        } else {
            flashMode = Camera.Parameters.FLASH_MODE_OFF;
            flash.setBackgroundResource(R.drawable.flash_off_light);
        }
        if (mCamera != null) {
            mCamera.stopPreview();
            previewCamera(mHolder);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.about_title_return_btn:
                this.finish();
                break;
            case R.id.flash:
                // A mode other than on, compared without case, counts as off, so each tap switches
                // between the two.
                setFlashOn(!flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON));
                break;
            case R.id.head_img_view:
                openLocalCameraImage();
                break;
            case R.id.camera_btn:
                // takePicture is called only with an open camera and no capture already in
                // progress.
                if (!isClickCameraBtn && mCamera != null) {
                    isClickCameraBtn = true;
                    mCamera.takePicture(null, null, pictureCallback);
                }
                break;
        }
    }

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            // The bytes are the captured JPEG. It is decoded here on the callback thread, before
            // the check, even when the result is then dropped.
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (isClickCameraBtn) {
                dealWithCameraData(bmp);
            }
        }
    };

    /**
     * At most one FrameTask runs at a time. Frames that arrive while one is running are dropped. A
     * task still pending is cancelled and replaced, so the newest frame is the one decoded.
     */
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        if(frameTask != null){
            switch(frameTask.getStatus()){
                case RUNNING:
                    return;
                case PENDING:
                    frameTask.cancel(false);
                    break;
            }
        }
        // The task keeps this frame's byte array and the camera until it runs. getStatus returns
        // FINISHED for a completed task, so it falls through and is replaced.
        frameTask = new FrameTask(bytes, camera);
        frameTask.execute((Void)null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera_sf.setBackgroundColor(getResources().getColor(R.color.colorblack));
        // Removing the pending runnable first means several quick resumes still open the camera
        // only once. The 100 ms delay lets the surface settle while the black background covers
        // it.
        handler.removeCallbacks(cameraRunnable);
        handler.postDelayed(cameraRunnable, 100);
    }

    private Runnable cameraRunnable = new Runnable() {
        @Override
        public void run() {
            // The black background from onResume is removed only now, when the preview is about to
            // start.
            camera_sf.setBackgroundColor(Color.TRANSPARENT);
            previewCamera(mHolder);
        }
    };

    /**
     * Returns the pixel at the bitmap's centre, or 0 for a null bitmap. A 1280 by 720 frame
     * rotated to 720 by 1280 is sampled at (360, 640).
     */
    private int getColor(Bitmap bgBmp) {
        int pixel = 0;
        if (bgBmp != null) {
            pixel = bgBmp.getPixel(bgBmp.getWidth() / 2, bgBmp.getHeight() / 2);
        }
        return pixel;
    }

    public void onColorChanged(int color) {
        this.color = color;
        setLedColor();
    }

    private void setLedColor() {
        ILedManager ledManager = LedManager.getInstance(this);
        // Called from the FrameTask thread. Each channel from 0 to 255 is cast to a byte, so 200
        // becomes -56 with the same eight bits.
        if (ledManager != null && isRunCamera) {
            ledManager.setColorAndWarm(LedConst.ALL_DEVICES, (byte) Color.red(color), (byte) Color.green(color),
                    (byte) Color.blue(color), (byte) 0, (byte) 240);
        }
    }

    /**
     * Created as a field while the activity is built on the main thread, so its messages run there
     * and it can change views that background frames must not touch. It rebuilds the circle from
     * the current colour field.
     */
    private Handler mHandler = new Handler (){
        @Override
        public void handleMessage(Message msg) {
            try {
                if (color_img_view != null) {
                    color_img_view.removeView(circleImageView);
                }
                // A new circle replaces the old one on every message because the colour is passed
                // only to the constructor.
                circleImageView = new CircleImageView(CameraActivity.this, color, 30);
                circleImageView.setLayoutParams(colorLayoutParams);
                color_img_view.addView(circleImageView);
                color_img_view.invalidate();
            } catch (Exception e){}
        }
    };

    /**
     * Holds a single frame. doInBackground runs decodeToBitmap off the main thread, so any view
     * work must go through mHandler.
     */
    private class FrameTask extends AsyncTask<Void, Void, Void> {
        private byte[] mData;
        private Camera camera;
        FrameTask (byte[] data, Camera camera) {
            this.mData = data;
            this.camera = camera;
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            decodeToBitmap(mData, camera);
            return null;
        }
    }

    public void reqPermission(String permission, int requestCode){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void releaseCamera() {
        // This also drops a pending cameraRunnable, so a stop that comes right after a resume does
        // not reopen the camera. Repeated calls do nothing once mCamera is null.
        handler.removeCallbacks(cameraRunnable);
        if (mCamera != null) {
            // The preview callback is cleared before release so that no frame arrives for a camera
            // that has already been released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    // 从相册选择图片
    private void openLocalCameraImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 1 is the one onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    File imageFile = null;
                    if(data != null && data.getData() != null) {
                        Uri originalUri = data.getData();        //获得图片的uri
                        // FileUtils.getUriPath turns the picked content URI into a file path for
                        // ShowImageActivity.
                        imageFile = new File(FileUtils.getUriPath(this, originalUri));
                    }
                    // No image is opened when the result has no URI, and in that case isRunCamera
                    // is left unchanged.
                    if (imageFile == null) {
                        break;
                    }
                    isRunCamera = false;
                    Intent intent = new Intent(CameraActivity.this, ShowImageActivity.class);
                    intent.putExtra("img", imageFile.getPath());
                    startActivity(intent);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the FrameTask background thread. It converts the NV21 preview frame to a JPEG at
     * quality 100, decodes it, rotates it by 90 and samples the centre. Any failure drops the
     * frame silently.
     */
    private void decodeToBitmap(byte[] data, Camera camera) {
        try{
            // Throws once the camera is released while this frame is still being decoded.
            Camera.Size size = camera.getParameters().getPreviewSize(); //获取预览大小
            final YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
            if(image != null){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, stream);
                Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
                stream.close();
                Matrix m = new Matrix();
                m.postRotate(90);//旋转90度
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                color = getColor(bmp);
                // The circle is redrawn on the main thread through mHandler. onColorChanged then
                // sends the same colour to the LEDs from this background thread.
                mHandler.sendEmptyMessage(1);
                onColorChanged(color);
                // Only the rotated copy is recycled here. The unrotated decode is left to the
                // garbage collector.
                bmp.recycle();
            }
        }catch(Exception ex){
        }
    }

    private Bitmap decodeToBitMap(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize(); //获取预览大小
        try{
            final YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
            if(image != null){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, stream);
                Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
                stream.close();
                Matrix m = new Matrix();
                m.postRotate(90);//旋转90度
                return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }
        }catch(Exception ex){
        }
        return null;
    }

    private void saveBitmap(Bitmap mBitmap) {
        imageName = FileUtils.getSDPath() + "/moment_folder/moment_img/Image" + FileUtils.createFileName() + ".jpg";
        File f = new File(imageName);
        try {
            FileOutputStream fOut = new FileOutputStream(f);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            Log.e("111", "e = " + e.toString());
        }
    }
}
