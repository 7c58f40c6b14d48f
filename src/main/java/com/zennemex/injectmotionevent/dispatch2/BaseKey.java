package com.zennemex.injectmotionevent.dispatch2;

/**
 * A recognised template; mode is the level it stands for, such as a sight's zoom.
 */
public class BaseKey {
    public int mode;
}
