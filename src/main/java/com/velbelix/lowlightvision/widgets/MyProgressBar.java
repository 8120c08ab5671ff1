/*
 * Draws a rounded grey track with a teal fill whose width follows progress from 0 to 99. start
 * posts a runnable that recomputes progress from the elapsed time every 10 ms. The fill therefore
 * sweeps across once per second and then jumps back to empty. stop removes the runnable and resets
 * progress.
 */
package com.velbelix.lowlightvision.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velbelix.lowlightvision.util.DensityUtil;

/**
 * Progress bar that fills up from empty to full once every second while running.
 */
public class MyProgressBar extends View {
    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float cornerRadius;

    private RectF trackRect = new RectF();
    private RectF progressRect = new RectF();

    private int progress;
    private long startTime;

    public MyProgressBar(Context context) {
        super(context);
        init();
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(Color.parseColor("#7f7b78"));

        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(Color.parseColor("#2fc6c3"));

        cornerRadius = DensityUtil.dpToPx(2);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The track is drawn 1 dp short of the view's right and bottom edges.
        int height = getHeight() - DensityUtil.dpToPx(1);
        int width = getWidth() - DensityUtil.dpToPx(1);

        // Integer math: progress 34 with width 200 gives dx 68.
        float dx = progress * width / 100;

        trackRect.set(0, 0, width, height);
        progressRect.set(0,0,dx, height);

        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, trackPaint);
        canvas.drawRoundRect(progressRect, cornerRadius, cornerRadius, progressPaint);
    }

    public void stop() {
        progress = 0;
        if (getHandler() != null) {
            getHandler().removeCallbacks(progressUpdater);
        }
    }

    public void start() {
        progress = 0;
        startTime = System.currentTimeMillis();
        // getHandler is null until the view is attached to a window. If start runs before that,
        // nothing is posted and the bar stays still.
        if (getHandler() != null) {
            getHandler().post(progressUpdater);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            // An elapsed time of 2345 ms leaves 345 after modulo 1000, which gives progress 34.
            progress = (int) ((now - startTime) % 1000 / 10);
            invalidate();
            if (getHandler() != null) {
                // Reposts itself until stop removes the pending callbacks or the view no longer
                // has a handler.
                getHandler().postDelayed(progressUpdater, 10);
            }
        }
    };
}
