package com.zennemex.injectmotionevent.bean;

/**
 * A two-key combination: pressing keycode while keycode2 is held advances groupKeycode's function.
 */
public class GroupKeyData {
    public int keycode;
    public int keycode2;
    public int groupKeycode;

    public int getKeycode() {
        return keycode;
    }

    public int getKeycode2() {
        return keycode2;
    }

    public int getGroupKeycode() {
        return groupKeycode;
    }
}
