/*
 * Draws a seek bar by hand: a thin gradient track split into two pieces around a thumb bitmap,
 * with a gap on each side. init converts sizes from dp, onSizeChanged records the size and sets
 * the shader, and onDraw places the thumb from the current progress.
 */
package com.dorrira.app.moment.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.util.DisplayUtils;

public class HorizontalSeekBar extends AppCompatSeekBar {

    /**
     * Paint画笔
     */
    private Paint paint = new Paint();

    private Context context = null;
    private float width = 0;
    private float height = 0;
    private LinearGradient gradient = null;
    /**
     * Half the track thickness in pixels after init; each track piece spans hH ± progressH
     * vertically.
     */
    private float progressH = 0.5f;
    private float thumbInterval = 6.0f;

    public HorizontalSeekBar(Context context){
        super(context);
        init(context);
    }

    public HorizontalSeekBar(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public HorizontalSeekBar(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        init(context);
    }

    private void init(Context context){
        this.context = context;
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);

        progressH = DisplayUtils.dip2px(context, progressH);
        thumbInterval = DisplayUtils.dip2px(context, thumbInterval);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        width = getWidth();
        height = getHeight();
        // Built once, on the first size change, from homeProgressGradient to opaque white across
        // the size known then; later resizes keep this shader.
        if(gradient == null) {
            int progressGradient = ContextCompat.getColor(context, R.color.homeProgressGradient);
            gradient = new LinearGradient(0, 0, width, height, progressGradient, 0xFFFFFFFF, Shader.TileMode.CLAMP);
        }
        paint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float progress = getProgress();
        // The thumb must be a BitmapDrawable or this cast throws.
        Bitmap thumb = ((BitmapDrawable) getThumb()).getBitmap();
        float w = thumb.getWidth();
        float hW = w/2;
        float hH = height/2;
        // Thumb centre x: width 500, thumb 40, progress 50 of 100 gives 20 + 460 × 0.5 = 250.
        float progressW = hW + ((width - w)*(progress/getMax()));

        canvas.drawRect(0,hH - progressH, progressW - hW -thumbInterval, hH + progressH, paint);
        canvas.drawRect(progressW + hW + thumbInterval,hH - progressH, width, hH + progressH, paint);
        // The top edge uses half the bitmap width, so a square thumb sits vertically centred on
        // the track.
        canvas.drawBitmap(thumb, progressW - hW, hH - hW, paint);
    }
}
