/*
 * Forwards each tempo bar change to the activity's setTempo, mapping the bar's progress to a tempo
 * value with the converter passed in.
 */
package com.zallatix.crossexample;

import android.widget.SeekBar;

import com.mobile.bizo.common.LinearProgressFloatConverter;

/**
 * Sets the native player's tempo to the value the converter gives for the tempo bar's progress.
 */
public class TempoSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final MainActivity activity;
    private final LinearProgressFloatConverter converter;

    public TempoSeekListener(MainActivity activity, LinearProgressFloatConverter converter) {
        this.activity = activity;
        this.converter = converter;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This runs on every change, including ones made in code, because fromUser is not checked;
        // getMax is passed so the mapping follows the bar's current range.
        activity.setTempo(converter.progressToValue(progress, seekBar.getMax()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
