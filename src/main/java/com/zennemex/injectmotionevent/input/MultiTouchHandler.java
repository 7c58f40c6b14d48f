package com.zennemex.injectmotionevent.input;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the mouse-driven touches: the held keys that take mouse movement, oldest first, and
 * which buttons, rocker, wheel swipes and view slide are down.
 */
public class MultiTouchHandler {
    private static final MultiTouchHandler instance = new MultiTouchHandler();

    public static boolean leftButtonPressed;
    public static boolean rightButtonPressed;
    public static boolean rockerPressed;
    public static boolean scrollDownActive;
    public static boolean scrollUpActive;
    public static boolean viewSliding;

    public final List<Integer> pressedKeys = new ArrayList<>();

    public static MultiTouchHandler getInstance() {
        return instance;
    }
}
