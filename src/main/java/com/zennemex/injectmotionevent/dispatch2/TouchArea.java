package com.zennemex.injectmotionevent.dispatch2;

/**
 * A width and height in pixels.
 */
public class TouchArea {
    public int width;
    public int height;

    public TouchArea(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
