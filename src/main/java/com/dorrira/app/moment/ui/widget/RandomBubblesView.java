/*
 * Lays out labelled bubbles, draws them and reports taps. The constructor reads the labels and
 * sizes the centre arrays, onSizeChanged fills those centres and the radius, and onDraw and
 * onTouchEvent both read them, so bubbles get fresh random places after every size change.
 * setActive only redraws; the listener is called only from a tap.
 */
package com.dorrira.app.moment.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorrira.app.moment.util.MyBitmap;

import java.util.Random;

/**
 * One bubble per label of android:entries, scattered over the view: bubble i sits in cell i of a
 * grid three cells wide, shifted at random by less than its radius, so a cell's centre always lies
 * in its bubble. The active bubble is drawn larger with the selected bitmap; a tap on a bubble
 * makes it active.
 */
public class RandomBubblesView extends View {

    public interface OnClickListener {
        void onClick(int index, String text);
    }

    private static final int COLUMNS = 3;

    private OnClickListener listener = null;
    /**
     * Empty rather than null when the attribute is missing, so every loop over labels then runs
     * zero times.
     */
    private CharSequence[] labels = new CharSequence[0];
    private float[] centerX, centerY;
    private float radius = 0;
    private int active = 0;
    private Bitmap normalBmp = null, selectedBmp = null;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();

    public RandomBubblesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        if (ta.getTextArray(0) != null) {
            labels = ta.getTextArray(0);
        }
        ta.recycle();
        centerX = new float[labels.length];
        centerY = new float[labels.length];
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setNormalBitmap(int resId) {
        normalBmp = MyBitmap.decode(getContext(), resId);
        invalidate();
    }

    public void setSelectedBitmap(int resId) {
        selectedBmp = MyBitmap.decode(getContext(), resId);
        invalidate();
    }

    public void setActive(int active) {
        this.active = active;
        invalidate();
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Rounds up, e.g. 7 labels give 3 rows with one bubble in the last; no labels give 0 rows,
        // and the return leaves radius at 0.
        int rows = (labels.length + COLUMNS - 1) / COLUMNS;
        if (rows == 0) {
            return;
        }
        float cellW = w / (float) COLUMNS, cellH = h / (float) rows;
        // 0.35 of the shorter cell side, e.g. 900x600 with 7 labels gives 300x200 cells and radius
        // 70.
        radius = Math.min(cellW, cellH) * 0.35f;
        textPaint.setTextSize(radius / 3);
        Random random = new Random();
        for (int i = 0; i < labels.length; i++) {
            // nextFloat() - 0.5 lies in [-0.5, 0.5), so each axis moves under half the radius,
            // within 35 px of the cell centre at radius 70.
            centerX[i] = cellW * (i % COLUMNS + 0.5f) + (random.nextFloat() - 0.5f) * radius;
            centerY[i] = cellH * (i / COLUMNS + 0.5f) + (random.nextFloat() - 0.5f) * radius;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < labels.length; i++) {
            // Only drawing uses the larger radius; a tap must still land within the plain radius.
            float r = i == active ? radius * 1.2f : radius;
            Bitmap bmp = i == active ? selectedBmp : normalBmp;
            rect.set(centerX[i] - r, centerY[i] - r, centerX[i] + r, centerY[i] + r);
            if (bmp != null) {
                canvas.drawBitmap(bmp, null, rect, paint);
            }
            textPaint.setColor(i == active ? Color.YELLOW : Color.WHITE);
            canvas.drawText(labels[i].toString(), centerX[i], centerY[i], textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger's lift picks a bubble; returning true for every action keeps the gesture
        // coming to this view until ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (int i = 0; i < labels.length; i++) {
                // Shifted bubbles may overlap; the break makes the lowest index win.
                if (Math.hypot(event.getX() - centerX[i], event.getY() - centerY[i]) <= radius) {
                    setActive(i);
                    if (listener != null) {
                        listener.onClick(i, labels[i].toString());
                    }
                    break;
                }
            }
        }
        return true;
    }
}
