package com.draviria.kendang.free.utils;

import android.view.animation.Interpolator;

/**
 * A damped oscillation that settles at 1: the amplitude sets how fast the bounce dies out, the
 * frequency how often it swings.
 */
public class MyBounceInterpolator implements Interpolator {

    private final double mAmplitude;
    private final double mFrequency;

    public MyBounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) * Math.cos(mFrequency * time) + 1);
    }
}
