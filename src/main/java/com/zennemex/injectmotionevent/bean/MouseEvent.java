package com.zennemex.injectmotionevent.bean;

/**
 * The cursor position sent to the client.
 */
public class MouseEvent {
    public int x;
    public int y;

    public MouseEvent(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
