/*
 * Tests the camera colour picker end to end. Preview frames from a shadowed camera are decoded by
 * the activity's frameTask; the centre colour is drawn in a CircleImageView and sent to connected
 * bulbs. The shutter and gallery buttons hand an image path to ShowImageActivity, where touches
 * pick pixels and delete removes app photos. Two shadows act as the phone's hardware: Encoder
 * turns NV21 frames into exact pixels, and PhoneCamera enforces the permission and release rules
 * so misuse throws. Tests read mCamera and frameTask by reflection, and must wait on frameTask and
 * idle the main looper before checking results.
 */
package com.dorrira.app.moment.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorrira.app.moment.Phone;
import com.dorrira.app.moment.R;
import com.dorrira.app.moment.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraTest.Encoder.class, CameraTest.PhoneCamera.class})
public class CameraTest {

    /** The phone's NV21 encoder, which Robolectric lacks; lossless (PNG) so colours stay exact. */
    @Implements(YuvImage.class)
    public static class Encoder {
        @RealObject YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
            // Converts every pixel from the frame's luma and chroma bytes into one ARGB array,
            // ignoring the rectangle and quality arguments.
            int w = real.getWidth(), h = real.getHeight();
            byte[] d = real.getYuvData();
            int[] px = new int[w * h];
            for (int i = 0; i < w * h; i++) {
                // NV21 stores w*h luma bytes first, then one V,U pair per 2x2 block, in chroma
                // rows w bytes long. For w=320, pixel 321 (row 1, column 1) reads chroma row 1/2=0
                // and byte 1/2*2=0, so it shares offset w*h with pixel 0.
                int c = w * h + i / w / 2 * w + i % w / 2 * 2;
                int y = d[i] & 255, v = (d[c] & 255) - 128, u = (d[c + 1] & 255) - 128;
                // Chroma is centred on 128. The test band has Y=76, V=255 and U=85, so v=127 and
                // u=-43. That gives R=76+178.1=254, G=76+14.8-90.7, which is about 0, and
                // B=76-76.2, which clamps to 0.
                px[i] = Color.rgb(clamp(y + 1.402 * v), clamp(y - 0.344 * u - 0.714 * v), clamp(y + 1.772 * u));
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        private static int clamp(double c) {
            // Clamps to 0..255, then truncates toward zero, so 254.05 becomes 254 and -0.2 becomes
            // 0.
            return (int) Math.max(0, Math.min(255, c));
        }
    }

    /**
     * The phone's camera: it opens only with the camera permission, can't be used once released,
     * and its shutter hands over a real 4x2 JPEG.
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        @RealObject Camera real;

        @Implementation
        protected static Camera open() {
            // Throwing without the permission is what keeps mCamera null in the test that grants
            // the permission late.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open();
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            // Reading parameters after release fails loudly, so a frame task that touches a
            // released camera makes its get() throw.
            if (isReleased()) {
                throw new RuntimeException("Camera is being used after Camera.release() was called");
            }
            return super.getParameters();
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A 4x2 bitmap is encoded as JPEG and handed straight to the jpeg callback; the saved
            // photo is later expected to be 2x4.
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    /** The camera screen once its delayed opening has run, the camera permission granted. */
    private ActivityController<CameraActivity> open() {
        // The permission is granted before setup so PhoneCamera.open succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class).setup();
        // Idling 100 ms runs the activity's delayed opening; without it mCamera would not yet be
        // set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return c;
    }

    private CameraActivity camera() {
        return open().get();
    }

    /** A grey 320x240 frame with a red band across its middle rows; waits for its decoding. */
    private static void frame(CameraActivity a) throws Exception {
        int w = 320, h = 240;
        // NV21 size is w*h luma bytes plus half as many chroma bytes. Filling with 128 gives grey
        // pixels of 128 with zero chroma.
        byte[] f = new byte[w * h * 3 / 2];
        Arrays.fill(f, (byte) 128);
        // Rows 112 to 127 cover the centre row 120. Each chroma row serves two luma rows, so rows
        // 112 and 113 both write chroma row 56 with the same values.
        for (int y = h / 2 - 8; y < h / 2 + 8; y++) {
            for (int x = 0; x < w; x++) {
                f[y * w + x] = 76;
                f[w * h + y / 2 * w + x / 2 * 2] = (byte) 255;
                f[w * h + y / 2 * w + x / 2 * 2 + 1] = 85;
            }
        }
        // The frame goes through the camera's preview callback, as the hardware would deliver it.
        shadowOf((Camera) ReflectionHelpers.getField(a, "mCamera")).invokePreviewCallback(f);
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(a, "frameTask")).get(10, TimeUnit.SECONDS);
        // After frameTask finishes, idling lets its result reach the circle and the bulbs before
        // the caller checks them.
        Phone.idle();
    }

    /** The colour that the circle shown last draws at its centre. */
    private static int circle(Activity a) {
        ViewGroup box = a.findViewById(R.id.color_img);
        View c = box.getChildAt(box.getChildCount() - 1);
        assertTrue(c instanceof CircleImageView);
        // Draws the last child into a bitmap and samples its middle pixel, so it checks what the
        // view actually paints.
        Bitmap b = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
        c.draw(new Canvas(b));
        return b.getPixel(c.getWidth() / 2, c.getHeight() / 2);
    }

    @Test
    public void eachFramesCentreShowsInTheCircleAndGoesToTheBulbs() throws Exception {
        Phone phone = new Phone();
        phone.bindCore();
        BluetoothDevice bulb = phone.connectedBulb();
        CameraActivity a = camera();
        frame(a);
        // fe is the 254 red of the band's centre, matching the circle's Color.rgb(254, 0, 0).
        assertEquals("56fe000000f0aa", Phone.written(bulb));
        assertEquals(Color.rgb(254, 0, 0), circle(a));
    }

    @Test
    public void theCameraOpensOnceItsPermissionIsGranted() throws Exception {
        Phone phone = new Phone();
        phone.bindCore();
        BluetoothDevice bulb = phone.connectedBulb();
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Without the permission PhoneCamera.open throws, so no camera is held yet.
        assertNull(ReflectionHelpers.getField(c.get(), "mCamera"));
        shadowOf(phone.app).grantPermissions(Manifest.permission.CAMERA);
        c.pause().resume(); // the permission dialog closes
        // After the resume, idling again lets the delayed opening run, this time with the
        // permission.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        frame(c.get());
        assertEquals("56fe000000f0aa", Phone.written(bulb));
    }

    @Test
    public void aFrameStillDecodingWhenTheCameraIsReleasedIsDropped() throws Exception {
        new Phone();
        ActivityController<CameraActivity> c = open();
        Camera camera = ReflectionHelpers.getField(c.get(), "mCamera");
        // After stop the camera is released. A late frame must finish without touching it: the
        // get() below throws an ExecutionException if the task read the released camera's
        // parameters.
        c.pause().stop();
        c.get().onPreviewFrame(new byte[320 * 240 * 3 / 2], camera);
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(c.get(), "frameTask")).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void theFlashButtonSwitchesTheFlashAndItsIcon() throws Exception {
        new Phone();
        CameraActivity a = camera();
        View flash = a.findViewById(R.id.flash);
        Camera c = ReflectionHelpers.getField(a, "mCamera");
        // Each click toggles the flash mode on the live camera and swaps the button's background
        // drawable to match.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, c.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_on_light, shadowOf(flash.getBackground()).getCreatedFromResId());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, c.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_off_light, shadowOf(flash.getBackground()).getCreatedFromResId());
    }

    @Test
    public void theShutterSavesTheTurnedPictureAndShowsItTillBack() throws Exception {
        Phone phone = new Phone();
        phone.bindCore();
        BluetoothDevice bulb = phone.connectedBulb();
        CameraActivity a = camera();
        // The shutter saves the picture and opens ShowImageActivity with its path in the img
        // extra.
        a.findViewById(R.id.camera_btn).performClick();
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), show.getComponent().getClassName());
        String path = show.getStringExtra("img");
        assertTrue(path.startsWith(FileUtils.getSDPath() + "/moment_folder/moment_img/"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        BitmapFactory.decodeFile(path, o);
        // The 4x2 shutter picture is saved 2 wide and 4 high, that is, turned a quarter.
        assertEquals("image/jpeg 2x4", o.outMimeType + " " + o.outWidth + "x" + o.outHeight);
        // isRunCamera stays false while a picture is shown. backSendsAgain checks that frames go
        // to the bulb again afterwards.
        assertFalse(CameraActivity.isRunCamera);
        backSendsAgain(a, show, bulb);
    }

    @Test
    public void aPhotoThatCannotBeSavedLeavesTheShutterWorking() throws Exception {
        new Phone();
        CameraActivity a = camera();
        File folder = new File(FileUtils.getSDPath(), "moment_folder/moment_img");
        // File.delete on a directory succeeds only if the directory exists and is empty, so this
        // also shows no photo sits there yet.
        assertTrue(folder.delete());
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(R.id.camera_btn).performClick();
        // With the folder gone the save fails and no viewer opens. After the folder is recreated,
        // the next press must open the viewer, so the failure did not block the shutter.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(folder.mkdir());
        a.findViewById(R.id.camera_btn).performClick();
        assertEquals(ShowImageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Back on the photo view; the camera's next frame reaches the bulb again. */
    private static void backSendsAgain(CameraActivity a, Intent show, BluetoothDevice bulb) throws Exception {
        // The viewer is built from the same intent, backed out of and fully destroyed; then a
        // fresh frame must reach the bulb again.
        ActivityController<ShowImageActivity> s = Robolectric.buildActivity(ShowImageActivity.class, show).setup();
        s.get().onBackPressed();
        s.pause().stop().destroy();
        frame(a);
        assertEquals("56fe000000f0aa", Phone.written(bulb));
    }

    @Test
    public void aGalleryImageOpensInTheViewerTillBack() throws Exception {
        Phone phone = new Phone();
        phone.bindCore();
        BluetoothDevice bulb = phone.connectedBulb();
        CameraActivity a = camera();
        a.findViewById(R.id.head_img_view).performClick();
        // The gallery button starts an ACTION_PICK for a result.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
        // A media store row gives a content Uri. The viewer is expected to receive a file path
        // ending in a beach...jpg name, not the Uri itself.
        Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), show.getComponent().getClassName());
        assertTrue(show.getStringExtra("img").matches("/.*/beach.*\\.jpg"));
        assertFalse(CameraActivity.isRunCamera);
        backSendsAgain(a, show, bulb);
    }

    /** A 2x1 PNG, left pixel then right pixel, at that path under the external storage. */
    private static File png(String path, int left, int right) throws Exception {
        File f = new File(FileUtils.getSDPath(), path);
        // mkdirs creates the folder tree first; PNG keeps the two pixels exact for the colour
        // checks.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(new int[]{left, right}, 2, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void touchingThePhotoSendsThePixelAndDeleteRemovesIt() throws Exception {
        Phone phone = new Phone();
        phone.bindCore();
        BluetoothDevice bulb = phone.connectedBulb();
        File photo = png("moment_folder/moment_img/Image1.png", Color.RED, Color.BLUE);
        ShowImageActivity s = Robolectric.buildActivity(ShowImageActivity.class,
                new Intent().putExtra("img", photo.getPath())).setup().get();
        View img = s.findViewById(R.id.showimg);
        // DOWN and MOVE at x=10 fall on the left, red pixel, which is sent as ff 00 00 after the
        // leading 56.
        Phone.touch(img, MotionEvent.ACTION_DOWN, 10, 10);
        Phone.touch(img, MotionEvent.ACTION_MOVE, 10, 10);
        Phone.idle();
        assertEquals("56ff000000f0aa", Phone.written(bulb));
        assertEquals(Color.RED, circle(s));
        // UP at the view's full width maps to the right, blue pixel, which is sent as 00 00 ff.
        Phone.touch(img, MotionEvent.ACTION_UP, img.getWidth(), 10); // on the right edge
        Phone.idle();
        assertEquals("560000ff00f0aa", Phone.written(bulb));
        assertEquals(Color.BLUE, circle(s));
        // Delete removes a photo in the app's own folder and closes the viewer.
        s.findViewById(R.id.del).performClick();
        assertFalse(photo.exists());
        assertTrue(s.isFinishing());
    }

    @Test
    public void theCameraWaitsWhileAPictureIsShownAndAGalleryImageIsKept() throws Exception {
        Phone phone = new Phone();
        phone.bindCore();
        BluetoothDevice bulb = phone.connectedBulb();
        CameraActivity a = camera();
        File picked = png("DCIM/beach.png", Color.RED, Color.RED);
        a.findViewById(R.id.head_img_view).performClick();
        // The picked file Uri points outside the app's photo folder.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        frame(a);
        // While the picked picture waits to be shown, the frame must send no bytes to the bulb.
        assertEquals("", Phone.written(bulb));
        ShowImageActivity s = Robolectric.buildActivity(ShowImageActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        s.findViewById(R.id.del).performClick();
        // Deleting a gallery pick only closes the viewer; the file outside the app folder stays.
        assertTrue(picked.exists() && s.isFinishing());
        frame(a);
        // Once the viewer is closed, frames are colour-sent again.
        assertEquals("56fe000000f0aa", Phone.written(bulb));
    }
}
