package com.zennemex.injectmotionevent.bean;

/**
 * The mouse's view slide: its home position, the last point sent, and how it re-presses.
 */
public class Mouse {
    public Position position;
    public float moveX;
    public float moveY;
    public int slideCode;
    /**
     * 1 re-presses at the border rectangle, otherwise at radiusSize from the home position.
     */
    public int mouseMode;
    public int borderRelease;
    public int radiusSize;
    public MouseMoveHelper mouseMoveHelper;

    public void updateMovePosition(float x, float y) {
        moveX = x;
        moveY = y;
    }

    public static class MouseMoveHelper {
        public float curMoveSens;
    }
}
