package com.mobile.bizo.slowmotion;

/**
 * State of the preview kept by FilterActivity; it holds nothing yet.
 */
public class PreviewState {
}
