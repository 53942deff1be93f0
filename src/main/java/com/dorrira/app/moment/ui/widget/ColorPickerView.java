/*
 * Turns touches on a drawn colour wheel into colours. onSizeChanged sets the centre, radius and
 * gradients that onDraw and onTouchEvent use; onTouchEvent turns the touch into hue and
 * saturation, converts them with MyColor.hsb2rgb, moves the marker through setInitXY and hands the
 * listener the marker position and colour.
 */
package com.dorrira.app.moment.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorrira.app.moment.util.MyColor;

/**
 * A colour wheel: hue round the circle, clockwise from red at three o'clock, and saturation out
 * from the centre. A touch or drag moves the marker and reports the colour under it. The centre
 * disc shows the colour given by setCenterColor.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(float x, float y, int color);
    }

    private OnColorChangedListener listener = null;
    private Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set in onSizeChanged; the radius keeps 8 px inside the shorter side, e.g. a 400x300 view
     * gives centre (200, 150) and radius 142.
     */
    private float centerX, centerY, radius;
    /**
     * -1 until a touch or setInitXY places the marker.
     */
    private float markerX = -1, markerY = -1;
    /**
     * Scratch output of MyColor.hsb2rgb, reused per touch; it holds whole numbers, so the int
     * casts lose nothing.
     */
    private float[] rgb = new float[3];

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        centerPaint.setColor(Color.TRANSPARENT);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4);
        markerPaint.setColor(Color.WHITE);
    }

    public void setColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setCenterColor(int a, int r, int g, int b) {
        centerPaint.setColor(Color.argb(a, r, g, b));
        invalidate();
    }

    public void setInitXY(float x, float y) {
        markerX = x;
        markerY = y;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        centerX = w / 2f;
        centerY = h / 2f;
        radius = Math.min(w, h) / 2f - 8;
        // The sweep starts at three o'clock and turns clockwise on screen, as atan2 does with y
        // growing downward, so drawn and touched hues agree.
        wheelPaint.setShader(new SweepGradient(centerX, centerY, new int[]{Color.RED, Color.YELLOW,
                Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, null));
        // White fading to clear at the rim, over the sweep, so colours pale toward the centre just
        // as saturation falls in onTouchEvent.
        whitePaint.setShader(new RadialGradient(centerX, centerY, radius, Color.WHITE, Color.TRANSPARENT,
                Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, wheelPaint);
        canvas.drawCircle(centerX, centerY, radius, whitePaint);
        canvas.drawCircle(centerX, centerY, radius / 4, centerPaint);
        if (markerX != -1 && markerY != -1) {
            canvas.drawCircle(markerX, markerY, 12, markerPaint);
        }
    }

    /**
     * A touch outside the wheel counts as its nearest point on the rim.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The pagers around keep their hands off the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        // Scales the offset onto the rim at the same angle, e.g. radius 100 and a touch 200 px
        // right of the centre gives dx 100 and saturation 1.
        if (distance > radius) {
            dx = dx * radius / distance;
            dy = dy * radius / distance;
            distance = radius;
        }
        // atan2 gives -180..180 and hsb2rgb wraps it, so a touch straight above the centre, -90,
        // becomes hue 270.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        MyColor.hsb2rgb(hue, radius > 0 ? distance / radius : 0, 1.0f, rgb);
        setInitXY(centerX + dx, centerY + dy);
        if (listener != null) {
            listener.onColorChanged(markerX, markerY, Color.rgb((int) rgb[0], (int) rgb[1], (int) rgb[2]));
        }
        return true;
    }
}
