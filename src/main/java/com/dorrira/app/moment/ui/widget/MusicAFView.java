/*
 * Draws an equalizer of vertical bars rising from the bottom of the view. Each bar eases toward a
 * target level and leaves a slower-falling background bar behind it. init reads count, spacing,
 * maxWave and ratio from attributes and seeds random targets. onSizeChanged sizes the bars and
 * builds both gradients, and setWave replaces the targets. onDraw advances the eased levels one
 * step per frame and schedules another draw only while some bar or background is still moving.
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

import java.util.Arrays;

public class MusicAFView extends View {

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
     * 倍数
     */
    private float ratio = 0.0f;

    /**
     * 最大声音，它的取值范围
     */
    private float maxWave = 0.0f;

    /**
     * 现在的画图的声音，目标声音
     */
    private float wave[] = null, cWave[] = null, bWave[] = null;

    public MusicAFView(Context context) {
        super(context);
        init(context, null);
    }

    public MusicAFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MusicAFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MusicAFView);

        paint = new Paint();
        bPaint = new Paint();

        this.topColor = ContextCompat.getColor(context, R.color.musicPillarTop);
        this.downColor = ContextCompat.getColor(context, R.color.musicPillarDown);
        this.bTopColor = ContextCompat.getColor(context, R.color.musicPillarBackTop);
        this.bDownColor = ContextCompat.getColor(context, R.color.musicPillarBackDown);
        // count must be positive: arrays are sized by it, and onSizeChanged divides by it.
        this.count = ta.getInt(R.styleable.MusicAFView_count, 31);
        this.speed = ta.getInt(R.styleable.MusicAFView_speed, 5);
        this.space = ta.getFloat(R.styleable.MusicAFView_space, 12.0f);
        // Level that fills a bar to pillarMaxHeight; levels are mapped linearly against it.
        this.maxWave = ta.getFloat(R.styleable.MusicAFView_maxWave, 255.0f);
        this.ratio = ta.getFloat(R.styleable.MusicAFView_ratio, 0.5f);

        ta.recycle();

        if (this.ratio <= 0f || this.ratio > 1f) {
            this.ratio = 0.5f;
        }

        // wave holds the targets, cWave the drawn levels and bWave the trailing background levels,
        // each count long.
        this.wave = new float[this.count];

        /**
         * 初始化频率数组，给与它准备好的高度
         */
        for (int i = 0; i < this.wave.length; i++) {
            // Random start targets below 0.618 × maxWave; cWave starts at zero, so the first draws
            // animate the bars upward.
            this.wave[i] = (float) (this.maxWave * 0.618 * Math.random());
        }

        /**
         * 初始化当前频率数组的目标数组
         */
        this.cWave = new float[this.count];

        /**
         * 初始化背景频率数组
         */
        this.bWave = new float[this.count];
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

        // startY is the top of the bar area and startY + pillarMaxHeight equals the view height,
        // so the bars stand on the bottom edge.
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
         * 每较高的宽度，由view的宽度除以柱子的个数，再减去空隙。
         */
        this.pillarWidth = width / this.count - this.space;
        // Integer division comes first: width 1080 and 31 bars give 1080 / 31 = 34, and
        // subtracting space 12 leaves 22, so bar i spans 12 + 34i to 34(i + 1). A result of zero
        // or less becomes 1.
        this.pillarWidth = this.pillarWidth > 0 ? this.pillarWidth : 1.0f;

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

    /**
     * 设置频率数组
     *
     * @param wave:频率
     */
    public void setWave(float[] wave) {
        // Copies at most count values; shorter input leaves the rest at zero, so with 10 values
        // bars 10 to 30 fall to nothing.
        final int l = wave.length >= this.count ? this.count : wave.length;
        Arrays.fill(this.wave, 0);
        System.arraycopy(wave, 0, this.wave, 0, l);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        /**
         * 是否需要回调重绘制
         */
        boolean isDraw = false;

        /**
         * 进行画图
         */
        for (int i = 0; i < this.count; i++) {
            /**
             * 平滑执行到最后目标值
             */
            if (this.cWave[i] < this.wave[i]) {
                isDraw = true;
                // Eased levels move 4 per frame toward the target and are clamped so they never
                // overshoot it.
                this.cWave[i] += 4.0f;
                if (this.cWave[i] > this.wave[i]) {
                    this.cWave[i] = this.wave[i];
                }
            } else if (this.cWave[i] > this.wave[i]) {
                isDraw = true;
                this.cWave[i] -= 4.0f;
                if (this.cWave[i] < this.wave[i]) {
                    this.cWave[i] = this.wave[i];
                }
            }

            /**
             * 渐变到某个区域
             */
            if (this.bWave[i] > this.cWave[i]) {
                // The background bar falls 2 per frame while it is above the eased level and is
                // drawn only then; otherwise it snaps to the eased level.
                this.bWave[i] -= 2.0f;
                float h = pillarMaxHeight * (1.0f - (this.bWave[i] / this.maxWave));
                canvas.drawRect(space + (pillarWidth + space) * i, startY + h,
                    ((pillarWidth + space) * (i + 1)),
                    startY + pillarMaxHeight, bPaint);

                isDraw = true;
            } else {
                this.bWave[i] = this.cWave[i];
            }

            // Height 400, ratio 0.5, maxWave 255 and level 127.5 give h = 200 × 0.5 = 100, so the
            // bar spans y 300 to 400.
            float h = pillarMaxHeight * (1.0f - (this.cWave[i] / this.maxWave));
            canvas.drawRect(space + (pillarWidth + space) * i, startY + h,
                ((pillarWidth + space) * (i + 1)),
                startY + pillarMaxHeight, paint);
        }

        // Once every bar is at its target and every background has caught up, no further draw is
        // scheduled here; setWave restarts the animation by invalidating.
        if (isDraw) {
            postInvalidateDelayed(speed);
        }
    }
}
