package com.zennemex.injectmotionevent.bean;

import java.util.List;

/**
 * Key names that show or hide the cursor (keyOne) or toggle it (keyTwo).
 */
public class MouseSwitchKey {
    public List<String> keyOne;
    public List<String> keyTwo;
}
