/*
 * Draws a spinner of 12 radial line segments that either spins or shows determinate progress.
 * Native code pushes settings through doAISync or syncHourglassAI. setAnimating starts or stops a
 * main-looper loop in which run fades every segment, lights the next one and turns the wheel by a
 * shrinking step every 50 ms. onDraw paints each segment with its own alpha from segmentAlphas,
 * and pendingDraw keeps run from advancing until the first frame after a start has been drawn.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

public class UIActivityIndicator extends UIView implements Runnable {
    public float strokeWidth;
    public int color;
    public boolean reversed;
    public boolean spinning;
    public float progress;
    /**
     * Starts at 1, so the progress divisions have a non-zero divisor before the first sync.
     */
    public float progressMax = 1;

    public int activeIndex;
    public float angleOffset;
    public float angleStep;
    public boolean pendingDraw;
    public Handler handler;

    private static final int SEGMENTS = 12;
    /**
     * Alpha from 0 to 255 for each segment; segment 0 starts fully opaque.
     */
    public int[] segmentAlphas = new int[SEGMENTS];
    /**
     * Shared by all indicators and created lazily in doAISync; onDraw sets its width and colour on
     * every draw.
     */
    public static Paint strokePaint;

    @Keep
    public UIActivityIndicator(long nativePtr) {
        this.nativeHandle = nativePtr;
        segmentAlphas[0] = 255;
    }

    @Keep
    public static IView create(long nativePtr) {
        return new UIActivityIndicator(nativePtr);
    }

    /**
     * Removes any pending run before posting again, so only one loop is active. Each start resets
     * rotation to PI when reversed, or to 0 otherwise.
     */
    public void setAnimating(boolean animating) {
        spinning = animating;

        if (animating) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            } else {
                handler.removeCallbacks(this);
            }

            handler.postDelayed(this, 50);

            activeIndex = 0;
            angleOffset = reversed ? (float) Math.PI : 0;
            // The step shrinks by PI/720 per tick, so it reaches zero after 24 ticks (1.2 s) and
            // the wheel stops turning.
            angleStep = (float) Math.PI / 30;
            pendingDraw = true;
        } else {
            if (handler != null) {
                handler.removeCallbacks(this);
                handler = null;
            }

            angleOffset = reversed ? (float) Math.PI : 0;
            // Stopping also blanks every segment.
            angleStep = 0;
            for (int i = 0; i < segmentAlphas.length; i++) {
                segmentAlphas[i] = 0;
            }
        }
    }

    @Keep
    public void doAISync(boolean updateStrokeWidth, float strokeWidth, boolean updateProgress, float progress,
        float progressMax, boolean updateAnimating, boolean animating, boolean updateReversed, boolean reversed,
        boolean updateColor, int color) {

        if (strokePaint == null) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
        }

        if (updateStrokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        if (updateColor) {
            this.color = color;
        }

        if (updateReversed) {
            this.reversed = reversed;
        }

        if (updateAnimating) {
            setAnimating(animating);
        }

        if (updateProgress) {
            this.progress = progress;
            this.progressMax = progressMax;
            // When not spinning, progress 0.5 of 1 gives (int)(0.5*11)=5, so segments 0 to 5
            // become opaque.
            if (!spinning) {
                // Every segment up to the progress is drawn, also after a jump of several.
                int index = (int) (progress * (SEGMENTS - 1) / progressMax);
                for (int i = 0; i <= index; i++)
                    segmentAlphas[i] = 255;
            } else if (progress <= 0) {
                segmentAlphas[0] = 255;
            }
        }

        invalidate();
    }

    @Keep
    public void syncHourglassAI(boolean updateSpinnerState, boolean spinning) {
        if (updateSpinnerState) {
            setAnimating(spinning);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float circleSize = Math.min(viewWidth, viewHeight);
        // Lines run from radius to twice the radius from the centre: a 100-pixel view with stroke
        // 4 gives radius 24, so lines run from 24 to 48.
        float radius = (circleSize - strokeWidth) / 4;
        float radius2 = radius * 2;
        float cx = viewWidth / 2.0F;
        float cy = viewHeight / 2.0F;
        int rgb = color & 0xffffff;
        // When not spinning, progress 0.5 of 1 draws (int)(5.5)+1 = 6 segments.
        int count = spinning ? SEGMENTS : (int) (progress * (SEGMENTS - 1) / progressMax) + 1;

        strokePaint.setStrokeWidth(strokeWidth);
        for (int i = 0; i < count; i++) {
            // Segments are 30 degrees apart, and angles run clockwise from the top, since x adds
            // sin and y subtracts cos.
            double angle = i * (float) (Math.PI / 6) + angleOffset;
            color = (segmentAlphas[i] << 24) + rgb;
            strokePaint.setColor(color);
            canvas.drawLine((float) Math.sin(angle) * radius + cx, cy - (float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius2 + cx, cy - (float) Math.cos(angle) * radius2, strokePaint);
        }

        pendingDraw = false;
    }

    @Override
    public void run() {
        // A segment fades by 20 per tick, so a fully lit one reaches 0 after 13 ticks.
        if (!pendingDraw) {
            for (int i = 0; i < SEGMENTS; i++) {
                segmentAlphas[i] = Math.max(0, segmentAlphas[i] - 20);
            }

            segmentAlphas[activeIndex] = 255;
            activeIndex = (activeIndex + 1) % SEGMENTS;
            angleOffset += angleStep;
            angleStep = Math.max(0, angleStep - (float) (Math.PI / 720));

            postInvalidate();
        }

        // setAnimating(false) nulls the handler, which ends the loop here.
        if (handler != null) {
            handler.postDelayed(this, 50);
        }
    }

    @Override
    public void removeFromParent() {
        super.removeFromParent();
        // Stops the animation loop once the view is detached.
        setAnimating(false);
    }
}
