package com.zennemex.injectmotionevent.dispatch2;

import com.zennemex.injectmotionevent.bean.Mouse;
import com.zennemex.injectmotionevent.bean.MouseRocker;
import com.zennemex.injectmotionevent.bean.MouseSwitchKey;
import com.zennemex.injectmotionevent.bean.NormalKey;

import java.util.HashMap;
import java.util.Map;

/**
 * The mouse part of the loaded key map; KeyMapManager.load fills it.
 */
public class KeyConfig {
    public static Mouse mouse;
    public static MouseRocker mouseRocker;
    public static MouseSwitchKey mouseSwitchKey;
    public static Map<Integer, String> keyNames = new HashMap<>();
    public static final Map<Integer, NormalKey> normalKeys = KeyMapManager.normalKeys;
}
