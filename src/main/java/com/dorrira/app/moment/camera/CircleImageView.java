/*
 * Paints one anti-aliased disc whose colour and radius are set once at construction. onDraw takes
 * the centre from the current size on each draw, so after a resize the disc stays centred while
 * its radius stays the same.
 */
package com.dorrira.app.moment.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A filled circle of one colour, centred in the view; radius in pixels.
 */
public class CircleImageView extends View {
    private Paint paint = new Paint();
    private int radius;

    public CircleImageView(Context context, int color, int radius) {
        super(context);
        this.radius = radius;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
