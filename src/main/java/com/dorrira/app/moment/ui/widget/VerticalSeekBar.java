/*
 * Turns vertical touches into a progress value clamped to 0..max and draws it as a thumb on a
 * track. The touch mapping and thumbY use the same span, the height less two thumb radii, so a
 * touch on the thumb maps back to its value. Every change goes through the private setProgress,
 * which calls onProgressChanged only when the value changes, with fromUser true only for touches.
 */
package com.dorrira.app.moment.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An up-and-down seek bar: max at the top, 0 at the bottom.
 */
public class VerticalSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar vBar, int progress, boolean fromUser);

        void onStartTrackingTouch(VerticalSeekBar vBar);

        void onStopTrackingTouch(VerticalSeekBar vBar);
    }

    private static final float THUMB_RADIUS = 24;

    private OnSeekBarChangeListener listener = null;
    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private int progress = 0;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(6);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Reports fromUser false and calls the listener only if the clamped value differs.
     */
    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        // Touches past either end of the track land on max or 0 here.
        progress = Math.max(0, Math.min(max, progress));
        if (progress != this.progress) {
            this.progress = progress;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, progress, fromUser);
            }
        }
    }

    /**
     * The thumb's centre: THUMB_RADIUS below the top at max, THUMB_RADIUS above the bottom at 0.
     */
    private float thumbY() {
        return THUMB_RADIUS + (getHeight() - 2 * THUMB_RADIUS) * (max - progress) / max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        canvas.drawLine(x, THUMB_RADIUS, x, getHeight() - THUMB_RADIUS, trackPaint);
        canvas.drawCircle(x, thumbY(), THUMB_RADIUS, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float span = getHeight() - 2 * THUMB_RADIUS;
        // Inverse of thumbY: e.g. height 248 gives span 200, and with max 100 y 24 maps to 100, y
        // 124 to 50 and y 224 to 0.
        int touched = Math.round(max * (span - (event.getY() - THUMB_RADIUS)) / span);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The pagers around keep their hands off the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Start is reported before the first progress change of the gesture and stop after
                // the last one.
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setProgress(touched, true);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress(touched, true);
                break;
            case MotionEvent.ACTION_UP:
            // A cancel ends tracking like a lift, taking the last position as final.
            case MotionEvent.ACTION_CANCEL:
                setProgress(touched, true);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }
}
