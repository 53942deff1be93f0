/*
 * Holds a red fill paint and builds, from the current angle, a triangular path with its base
 * centred on the view's bottom-right corner and its apex pointW away along the angle. init
 * converts the triangle sizes from dp, and setDegree stores a new angle and requests a redraw.
 */
package com.dorrira.app.moment.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.dorrira.app.moment.util.DisplayUtils;

public class PointImageView extends AppCompatImageView {

    /**
     * Paint画笔
     */
    private Paint paint = new Paint();

    /**
     * 三角形底边长，垂直于基线
     */
    private float pointW = 335.0f;

    /**
     * 三角形基线长
     */
    private float pointH = 20.0f;

    /**
     * 三角形半径
     */
    private float pointR = 30.0f;

    /**
     * 记录偏移度数
     */
    private float degree = 0;

    public PointImageView(Context context) {
        super(context);
        init(context);
    }

    public PointImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PointImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        init(context);
    }

    private void init(Context context){
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(0xFFFF0000);
        paint.setStyle(Paint.Style.FILL);

        // These replace the field defaults, so only the dp values given here take effect.
        pointW = DisplayUtils.dip2px(context, 300.0f);
        pointH = DisplayUtils.dip2px(context, 20.0f);
        pointR = DisplayUtils.dip2px(context, 100.0f);
    }

    private Path calculatePath(){
        int height = getHeight();
        int width = getWidth();
        // degree is multiplied by this factor before going to Math.sin and Math.cos, which take
        // radians.
        double d = degree * 0.017453292222222222;
        double sin_a = Math.sin(d);
        double cos_a = Math.cos(d);

        float h = pointH / 2;

        Path path = new Path();
        // At 0 degrees the apex lies pointW left of the corner and the base runs vertically,
        // pointH long, through the corner; at 90 degrees the apex sits straight above the corner.
        path.moveTo((float) (width - pointW * cos_a), (float) (height - pointW * sin_a));
        path.lineTo((float) (width - h * sin_a), (float) (height + h * cos_a));
        path.lineTo((float) (width + h * sin_a), (float) (height - h * cos_a));
        path.close();
        return path;
    }

    public void setDegree(float degree){
        this.degree = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }
}
