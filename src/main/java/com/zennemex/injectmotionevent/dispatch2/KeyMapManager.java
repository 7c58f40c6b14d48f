package com.zennemex.injectmotionevent.dispatch2;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zennemex.injectmotionevent.bean.GroupKeyData;
import com.zennemex.injectmotionevent.bean.Mouse;
import com.zennemex.injectmotionevent.bean.MouseRocker;
import com.zennemex.injectmotionevent.bean.MouseSwitchKey;
import com.zennemex.injectmotionevent.bean.NormalKey;
import com.zennemex.injectmotionevent.bean.WeaponsDepot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loaded key map: the mapped keys by keycode, the key pairs by the key that completes them, and
 * the weapons.
 */
public class KeyMapManager {
    public static final Map<Integer, NormalKey> normalKeys = new ConcurrentHashMap<>();
    public static final Map<Integer, List<GroupKeyData>> groupKeys = new ConcurrentHashMap<>();
    public static WeaponsDepot weaponsDepot;

    /**
     * Replaces the key map with the one in json, a JSON object with the members normalKeys,
     * groupKeys, mouse, mouseRocker, mouseSwitchKey, keyNames and weaponsDepot.
     */
    public static void load(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        Gson gson = new Gson();

        normalKeys.clear();
        NormalKey[] keys = gson.fromJson(root.get("normalKeys"), NormalKey[].class);
        if (keys != null) {
            for (NormalKey key : keys) {
                normalKeys.put(key.keycode, key);
            }
        }
        groupKeys.clear();
        GroupKeyData[] groups = gson.fromJson(root.get("groupKeys"), GroupKeyData[].class);
        if (groups != null) {
            for (GroupKeyData group : groups) {
                groupKeys.computeIfAbsent(group.keycode, k -> new ArrayList<>()).add(group);
            }
        }

        KeyConfig.mouse = gson.fromJson(root.get("mouse"), Mouse.class);
        KeyConfig.mouseRocker = gson.fromJson(root.get("mouseRocker"), MouseRocker.class);
        KeyConfig.mouseSwitchKey = gson.fromJson(root.get("mouseSwitchKey"), MouseSwitchKey.class);
        Map<Integer, String> names = gson.fromJson(root.get("keyNames"), new TypeToken<Map<Integer, String>>() {}.getType());
        KeyConfig.keyNames = names != null ? names : new HashMap<>();
        weaponsDepot = gson.fromJson(root.get("weaponsDepot"), WeaponsDepot.class);

        MouseController.getInstance().clearPendingTasks();
        WeaponsMgr.getInstance().initDepot();
    }
}
