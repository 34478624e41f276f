/*
 * A view that draws an open white arc and spins it around its centre. start and stop control the
 * spin and do not touch the drawing. Only the view's animation is changed; the drawing itself
 * stays the same.
 */
package com.obsazo.binnm.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * The focus spinner: an open arc that turns while focusing.
 */
public class MyProgressBar extends View
{

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public MyProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // The 6 px stroke is centred on the arc's path, so half of it lies outside the oval.
        paint.setStrokeWidth(6);
    }

    public void start()
    {
        // If an animation is already attached, calling start again returns early and does not
        // restart it.
        if (getAnimation() != null)
            return;
        RotateAnimation rotation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        // One full turn per second, repeated until stop is called, at a steady speed.
        startAnimation(rotation);
    }

    public void stop()
    {
        clearAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The 3 px inset is half the stroke, so the outer edge of the arc is not clipped by the
        // view's bounds.
        oval.set(3, 3, getWidth() - 3, getHeight() - 3);
        // The arc starts at the 3 o'clock position and sweeps 270 degrees clockwise, leaving a
        // quarter open.
        canvas.drawArc(oval, 0, 270, false, paint);
    }
}
