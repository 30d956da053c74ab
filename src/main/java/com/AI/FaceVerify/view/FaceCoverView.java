/*
 * Draws a half-white cover with a circular hole that opens outward, and a ring arc around the hole
 * whose sweep grows or shrinks. A background thread started from the constructor calls
 * updateAnimation about every 50 ms while the view is visible, stepping radius and sweepAngle and
 * posting a redraw. onMeasure supplies the center, maxRadius and arc bounds that those values are
 * clamped to and drawn with. The public control methods only set the flags and sweepAngle that the
 * thread reads.
 */
package com.AI.FaceVerify.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.AI.FaceVerify.R;

import util.DensityUtils;

public class FaceCoverView extends View {

    public final String logTag = "FaceVerifyView";

    /**
     * view is visible or not
     **/
    public boolean visible = false;

    /**
     * stops the animation thread once set
     **/
    public volatile boolean stopped = false;

    /**
     * the radius of the cleared circle
     **/
    public float radius = 0;

    /**
     * the width and height of view
     */
    public int viewWidth = 400;
    public int viewHeight = 400;

    public int margin = 5;

    /**
     * the tip text in circle
     */
    public String tipText;

    public int tipTextColor;

    public int tipTextSize;

    /**
     * paints of different position
     */
    public Paint fillPaint;
    public Paint textPaint;
    public Paint arcPaint;
    public Paint sweepPaint;

    public SweepGradient gradient;

    /**
     * the center point of the view
     */
    public Point center = new Point();

    public int maxRadius;

    public float strokeWidth;

    public RectF arcBounds = new RectF();

    public int startAngle = 270;
    public int endAngle = 330;

    public float sweepAngle = 0;
    public boolean spinning = true;
    public boolean decreasing = true;
    public int sweepStep = 6;

    public FaceCoverView(Context context) {
        this(context, null);
    }

    public FaceCoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes are read before initPaints because textPaint takes tipTextColor and
        // tipTextSize when it is created; the field's default margin of 5 is replaced by the
        // attribute or by 10.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FaceView);
        margin = ta.getDimensionPixelSize(R.styleable.FaceView_circle_margin, 10);
        tipTextColor = ta.getColor(R.styleable.FaceView_tip_text_color, 0xFFFFFFFF);
        tipTextSize = ta.getDimensionPixelSize(R.styleable.FaceView_tip_text_size, DensityUtils.spToPx(context, 12.0F));
        ta.recycle();

        initPaints(context);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only exact specs set the size; AT_MOST and UNSPECIFIED keep the previous size, which is
        // 400 at first.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(viewWidth, viewHeight);

        center.x = viewWidth / 2;
        center.y = viewHeight / 2;
        // The hole radius follows the width only: width 400 with margin 10 gives center 200 and
        // maxRadius 190.
        maxRadius = center.x - margin;

        // Widening the bounds by half the stroke puts the stroke's inner edge on maxRadius, so the
        // ring sits just outside the hole and is not cut by the hole clip.
        arcBounds.left = center.x - maxRadius - (strokeWidth / 2);
        arcBounds.top = center.y - maxRadius - (strokeWidth / 2);
        arcBounds.right = center.x + maxRadius + (strokeWidth / 2);
        arcBounds.bottom = center.y + maxRadius + (strokeWidth / 2);

        // Both gradient colors are colorPrimary, so the ring draws in one solid color.
        gradient = new SweepGradient(center.x - startAngle / 2, center.y - startAngle / 2, getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        visible = (visibility == VISIBLE);
    }

    public int getMargin() {
        return margin;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawCover(canvas);
    }

    public void setTipText(String tipText) {
        this.tipText = tipText;
    }

    public void reset() {
        // reset leaves spinning as it is, so a spinning ring grows again from 0 on the next tick.
        sweepAngle = 0;
        decreasing = false;
    }

    public void completeSweep(){
        sweepAngle = endAngle;
        decreasing = false;
    }

    public void stopSpin() {
        spinning = false;
    }

    public void startSpin() {
        spinning = true;
    }

    public void restart() {
        spinning = true;
        decreasing = true;
    }

    public void startIncreasing() {
        spinning = true;
        decreasing = false;
    }

    /**
     * Setting stopped ends the animation thread's loop, and the cleared flags freeze the sweep.
     */
    public void stop() {
        stopped = true;
        visible = false;
        spinning = false;
        decreasing = false;
    }

    public final void initPaints(Context context) {
        setKeepScreenOn(true);
        strokeWidth = DensityUtils.dpToPx(context, 15.0F);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(getResources().getColor(R.color.white));
        fillPaint.setStyle(Style.FILL);

        textPaint = new Paint();
        textPaint.setStyle(Style.FILL);
        textPaint.setStrokeWidth(8);
        textPaint.setColor(tipTextColor);
        textPaint.setTextSize(tipTextSize);
        textPaint.setTextAlign(Align.CENTER);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        sweepPaint = new Paint();
        sweepPaint.setAntiAlias(true);
        sweepPaint.setStyle(Style.STROKE);
        sweepPaint.setStrokeWidth(strokeWidth);
        sweepPaint.setStrokeCap(Paint.Cap.ROUND);

        // The loop polls visible and sleeps only after an update; it exits once stopped is set,
        // either by stop or by updateAnimation when the hole is fully open.
        new Thread(() -> {
            while (!stopped) {
                if (visible) {
                    try {
                        updateAnimation();
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public final void updateAnimation() {
        // Each tick opens the hole by 50 px up to maxRadius: with maxRadius 190 it reaches full
        // size on the fourth tick.
        radius += 50;

        if (radius > maxRadius) {
            radius = maxRadius;
        }

        if (spinning) {
            if (decreasing) {
                // The sweep moves 6 degrees per tick between 0 and endAngle 330, so a full fill
                // from 0 takes 55 ticks; with spinning false the angle holds.
                sweepAngle -= sweepStep;

                if (sweepAngle <= 0) {
                    sweepAngle = 0;
                }
            } else {
                sweepAngle += sweepStep;

                if (sweepAngle >= endAngle) {
                    sweepAngle = endAngle;
                }
            }
        }

        postInvalidate();

        // The radius != 0 check keeps the thread running while maxRadius is still 0 before
        // measuring; once the hole is full the thread ends, and sweepAngle no longer changes after
        // that.
        if (radius != 0 && radius == maxRadius) {
            stopped = true;
        }
    }

    public final void drawCover(Canvas canvas) {
        // save and restore keep the hole clip from outlasting this draw.
        canvas.save();
        drawBackground(canvas);
        drawRing(canvas);
        canvas.restore();
    }

    public final void drawBackground(Canvas canvas) {
        Path path = new Path();
        path.addCircle(center.x, center.y, radius, Path.Direction.CW);
        // The difference clip excludes the hole, so drawColor paints half_white only around it;
        // the clip must come before the fill.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.clipRect(0, 0, viewWidth, viewHeight);
        canvas.drawColor(getResources().getColor(R.color.half_white));
    }

    public final void drawRing(Canvas canvas) {
        sweepPaint.setShader(gradient);
        // The arc starts at 270 degrees, the top of the circle, and runs clockwise by sweepAngle.
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, sweepPaint);
    }

    public final void drawTipText(Canvas canvas) {
        // The band spans the top of the hole, as wide as the view minus the margins and a quarter
        // of that tall; the baseline drops a quarter of the font height below the band's center to
        // roughly center the text.
        int width = viewWidth - margin * 2;
        int top = center.y - maxRadius;
        Rect rect = new Rect(margin, top, margin + width, top + width / 4);
        canvas.drawRect(rect, fillPaint);

        FontMetrics fontMetrics = textPaint.getFontMetrics();
        float baseline = rect.centerY() + (fontMetrics.bottom - fontMetrics.top) / 4;
        canvas.drawText(tipText, rect.centerX(), baseline, textPaint);
    }

    public final void drawFaceFrame(Canvas canvas) {
        int width = viewWidth - margin * 2;
        // The square is two thirds of the inner width, inset by one sixth on the left; drawing it
        // turns fillPaint into a green stroke, which stays for later drawTipText calls.
        int left = margin + width / 6;
        int size = 2 * width / 3;
        Rect rect = new Rect(left, center.x + size / 2, left + size, center.x + size / 2 + size);
        fillPaint.setColor(Color.GREEN);
        fillPaint.setStyle(Style.STROKE);
        canvas.drawRect(rect, fillPaint);
    }
}
