/*
 * Draws a calibration status mark with one orange stroke paint. loadLoading starts an endless,
 * linear, one-second animation that turns the start angle of a 270-degree arc and redraws each
 * frame. loadSuccess cancels the animation and sets the success flag. The flag alone picks what
 * onDraw draws: the spinning arc or a circle with a tick.
 */
package com.elvitro.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Status mark of the calibration: a turning arc while loading, a circled tick on success.
 */
public class CustomStatusView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    private float mStartAngle;
    private boolean mSuccess;

    public CustomStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6);
        mPaint.setColor(Color.parseColor("#FF8030"));
    }

    /**
     * Clears success first, so a call after loadSuccess goes back to the spinning arc.
     */
    public void loadLoading() {
        mSuccess = false;
        mAnimator = ValueAnimator.ofFloat(0, 360);
        mAnimator.setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(animation -> {
            mStartAngle = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    public void loadSuccess() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mSuccess = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each shape is inset by the full stroke width, which keeps the stroke, centred on its
        // path, inside the view. In a 100 by 100 view with width 6, the circle has radius 44.
        float w = getWidth(), h = getHeight(), inset = mPaint.getStrokeWidth();
        if (mSuccess) {
            canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2 - inset, mPaint);
            Path tick = new Path();
            // The tick's points are fractions of the view's size, so the mark scales with the
            // view.
            tick.moveTo(w * 0.28f, h * 0.52f);
            tick.lineTo(w * 0.45f, h * 0.68f);
            tick.lineTo(w * 0.74f, h * 0.36f);
            canvas.drawPath(tick, mPaint);
        } else {
            // The arc covers 270 of the 360 degrees, and the gap shows the turn as the start angle
            // runs from 0 to 360.
            canvas.drawArc(inset, inset, w - inset, h - inset, mStartAngle, 270, false, mPaint);
        }
    }
}
