/*
 * Draws a ring in two passes: a full-circle track, then an arc from the top whose sweep is
 * progress out of MAX_PROGRESS, in the progress paint's colour. Both setters store their value and
 * call invalidate, so the next onDraw uses it.
 */
package com.dorvono.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that shows the health score: the arc covers progress out of 10, in the band colour that
 * ReportActivity sets.
 */
public class CircularProgressView extends View {
    private static final int MAX_PROGRESS = 10;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 10 dp in pixels and both paints share it; at density 2.0 it is 20 px.
        float stroke = 10 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.parseColor("#E0E0E0"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#5c821a"));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the oval is inset by half the stroke width to keep
        // the ring inside the view. A 200 px view with a 20 px stroke gets the oval 10..190.
        float inset = progressPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        // A start angle of -90 puts the arc's start at the top. The sweep is 360f * progress / 10,
        // so progress 8 gives 288 degrees.
        canvas.drawArc(bounds, -90, 360f * progress / MAX_PROGRESS, false, progressPaint);
    }
}
