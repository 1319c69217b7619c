/*
 * Holds a fixed width, height and scale.
 */
package com.seldalia.play68appsdk.classes;

public class SizeSpec {
    private final int width;
    private final int height;
    private final float scale;


    public SizeSpec(int w, int h, float s) {
        width = w;
        height = h;
        scale = s;
    }


    /**
     * A zero or negative scale reads as 1, so callers can multiply by it unchecked.
     */
    public float getScale() {
        return scale > 0f ? scale : 1f;
    }


    public int getHeight() {
        return height;
    }


    public int getWidth() {
        return width;
    }
}
