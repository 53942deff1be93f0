/*
 * Draws a row of thin vertical bars whose length follows a volume value, each bar mirrored above
 * and below the vertical middle with a foreground and a background paint. init reads count, speed
 * and ratio from attributes and fixes a per-bar height multiplier table. onSizeChanged derives the
 * bar height limit, bar width and gaps and builds both shaders. setVolume stores the level and
 * requests a draw, and each draw schedules the next one after speed milliseconds.
 */
package com.dorrira.app.moment.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dorrira.app.moment.R;

public class MicroAFView extends View {

    /**
     * 柱子的笔，庄子的笔刷,bPaint:柱子的背景
     */
    private Paint bPaint = null, paint = null;

    /**
     * 柱子的数量
     */
    private int count = 0;

    /**
     * 柱子背景的颜色，顶部和底部
     */
    private int bTopColor = 0, bDownColor = 0;

    /**
     * 柱子的颜色，顶部和底部
     */
    private int topColor = 0, downColor = 0;

    /**
     * 柱子的刷新速度
     */
    private int speed = 0;

    /**
     * pillarWidth:柱子的宽
     */
    private float space = 0.0f, pillarWidth = 0.0f, pillarMaxHeight = 0.0f;

    /**
     * 渐变的起始点
     */
    private float startY = 0.0f;

    /**
     * 现在的声音音量
     */
    private double volume = 0;

    /**
     * 柱子最大高度占视图高度的比例
     */
    private float ratio = 0.0f;

    /**
     * 每根柱子的高度倍数
     */
    private float scale[] = null;

    public MicroAFView(Context context) {
        super(context);
        init(context, null);
    }

    public MicroAFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MicroAFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The bars share the MusicAFView styleable.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MusicAFView);

        paint = new Paint();
        bPaint = new Paint();

        // Top and bottom stops use the same color resource for each paint, so both fills come out
        // uniform.
        this.topColor = ContextCompat.getColor(context, R.color.colormicro);
        this.downColor = ContextCompat.getColor(context, R.color.colormicro);
        this.bTopColor = ContextCompat.getColor(context, R.color.colormicro_bg);
        this.bDownColor = ContextCompat.getColor(context, R.color.colormicro_bg);
        this.count = ta.getInt(R.styleable.MusicAFView_count, 31);
        this.speed = ta.getInt(R.styleable.MusicAFView_speed, 5);
        // This value is replaced in onSizeChanged, where the gaps are recomputed from the view
        // width.
        this.space = ta.getFloat(R.styleable.MusicAFView_space, 100.0f);
        this.ratio = ta.getFloat(R.styleable.MusicAFView_ratio, 0.5f);

        ta.recycle();

        // A ratio outside (0, 1] falls back to 0.5, so the bar height limit stays within the view
        // height.
        if (this.ratio <= 0f || this.ratio > 1f) {
            this.ratio = 0.5f;
        }

        // Per-bar multipliers indexed by bar position in onDraw; there are 31 entries, matching
        // the default count.
        this.scale = new float[]{
                0.7f, 0.5f, 0.6f, 0.5f, 0.7f,
                0.9f, 1.1f, 1.3f, 1.1f, 0.7f,
                0.8f, 0.7f, 0.9f, 1.1f, 1.3f,
                1.5f, 1.3f, 1.1f, 0.9f, 0.7f,
                0.8f, 0.7f, 1.1f, 1.3f, 1.1f,
                0.9f, 0.7f, 0.5f, 0.6f, 0.5f,
                0.7f
        };
    }

    /**
     * 视图的大小变化时，重新调整参数,渐变的时候，是有方向性的。如果是从上往下渐变，
     * <p>
     * 那么上方就是起始位置
     *
     * @param w
     * @param h
     * @param oldW
     * @param oldH
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        int width = getWidth();

        /**
         * 最大的高度
         */
        pillarMaxHeight = getHeight() * ratio;

        /**
         * 最上边，那个点
         */
        startY = getHeight() * (1.0f - ratio);

        /**
         * 柱子宽度固定，空隙由剩余宽度平均分配
         */
        this.pillarWidth = 3.0f;
        this.pillarWidth = this.pillarWidth > 0 ? this.pillarWidth : 1.0f;
        // Gives equal gaps at both ends and between bars: width 1000 and 31 bars give (1000 − 93)
        // / 32 ≈ 28.34, so bar 0 spans 28.34 to 31.34 and a 28.34 gap remains after bar 30.
        this.space = (width - this.pillarWidth * this.count) / (this.count + 1);

        /**
         * 渐变色，从上往下
         */
        LinearGradient bLinearGradient = new LinearGradient(0, startY + 0, pillarWidth, startY + pillarMaxHeight,
            bTopColor, bDownColor, Shader.TileMode.CLAMP);
        bPaint.setShader(bLinearGradient);

        /**
         * 从上到下，由浅到深
         */
        LinearGradient linearGradient = new LinearGradient(0, startY + 0, pillarWidth, startY + pillarMaxHeight,
            topColor, downColor, Shader.TileMode.CLAMP);
        paint.setShader(linearGradient);
    }

    public void setVolume(double vol) {
        this.volume = vol;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Moves the origin to the vertical middle; foreground bars grow upward with negative y and
        // background bars mirror them downward.
        canvas.translate(0, canvas.getHeight() / 2);

        /**
         * 现在的音量，柱子等比例的高度
         */
        float cHeight = (float) ((this.pillarMaxHeight / 100.0f) * this.volume) / 1.5f;
        // Height 200 with ratio 0.5 gives pillarMaxHeight 100, so volume 60 yields 100 / 100 × 60
        // / 1.5 = 40; a zero or negative result uses a fixed 100 instead.
        if (cHeight <= 0f) {
            cHeight = 100;
        }

        for (int i = 0; i < this.count; i++) {
            // Each bar's length is cHeight times its multiplier, so bar 15 at cHeight 40 reaches
            // 60 above the middle.
            canvas.drawRect(space + (pillarWidth + space) * i, -(cHeight * this.scale[i]),
                ((pillarWidth + space) * (i + 1)), 0, paint);
            canvas.drawRect(((pillarWidth + space) * i) + space, 0, ((pillarWidth + space) * (i + 1)),
                (cHeight * this.scale[i]), bPaint);
        }

        // A redraw is requested on every frame, whether or not the volume changed, spaced speed
        // milliseconds apart.
        postInvalidateDelayed(speed);
    }
}
