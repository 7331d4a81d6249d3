package com.mobile.bizo.common;

/**
 * Maps a progress bar's 0..max to min..max values, linearly on each half: the middle of the bar is
 * the mid value (e.g. 0.125..1..8 puts 1 in the middle).
 */
public class LinearProgressFloatConverter {
    protected final float minValue;
    protected final float midValue;
    protected final float maxValue;

    public LinearProgressFloatConverter(float minValue, float midValue, float maxValue) {
        this.minValue = minValue;
        this.midValue = midValue;
        this.maxValue = maxValue;
    }

    public float progressToValue(int progress, int maxProgress) {
        float position = Math.max(0f, Math.min(1f, progress / (float) maxProgress));
        if (position <= 0.5f) {
            return minValue + (midValue - minValue) * (position * 2f);
        } else {
            return midValue + (maxValue - midValue) * ((position - 0.5f) * 2f);
        }
    }

    public int valueToProgress(float value, int maxProgress) {
        float clamped = Math.max(minValue, Math.min(maxValue, value));
        float position;
        if (clamped <= midValue) {
            position = midValue == minValue ? 0.5f : (clamped - minValue) / (midValue - minValue) * 0.5f;
        } else {
            position = 0.5f + (maxValue == midValue ? 0f : (clamped - midValue) / (maxValue - midValue) * 0.5f);
        }
        return Math.round(position * maxProgress);
    }
}
