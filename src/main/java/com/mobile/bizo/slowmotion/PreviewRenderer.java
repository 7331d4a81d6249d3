package com.mobile.bizo.slowmotion;

/**
 * Renderer of the filtered preview, for FilterActivity; it has no members yet.
 */
public class PreviewRenderer {
}
