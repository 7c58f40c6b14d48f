package com.zennemex.injectmotionevent.bean;

/**
 * A point on the screen, in pixels.
 */
public class Position {
    public float X;
    public float Y;
}
