package com.zallatix.crossexample;

/** Reads the state kept by the AudioTempo stand-in (stubs/native/AudioTempo.c). */
final class AudioTempoState {
    private AudioTempoState() {
    }

    static native String get();
}
