package com.dorrira.app.moment.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MyBitmap {

    /**
     * Decodes an image resource at its own size, whatever the screen density; the caller recycles
     * it.
     */
    public static Bitmap decode(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }
}
