package com.zennemex.injectmotionevent.bean;

/**
 * The rocker that the right mouse button drives in cursor mode.
 */
public class MouseRocker {
    public Position position;
    public int radiusSize;
    public int mouseSpeed;
}
