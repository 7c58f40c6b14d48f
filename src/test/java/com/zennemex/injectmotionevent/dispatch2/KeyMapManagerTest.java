/*
 * Checks that KeyMapManager.load hands each part of a key map to the class that uses it, and that
 * a second load replaces all of it. setUp writes the weapon data that load reads through
 * initDepot. The test then loads the shared key map and checks KeyConfig, GroupKeyDispatcher and
 * the weapon match. Finally it loads a map with a single key and checks that the rest is cleared.
 */
package com.zennemex.injectmotionevent.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zennemex.injectmotionevent.TestEnv;
import com.zennemex.injectmotionevent.bean.WeaponsDepot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyMapManagerTest {
    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        WeaponData.write();
    }

    @Test
    public void loadHandsTheKeysPairsMouseAndWeaponsToTheirUsers() throws Exception {
        KeyMapManager.load(TestEnv.keymap());

        // assertSame shows that KeyConfig holds the manager's map itself, not a copy.
        assertSame(KeyMapManager.normalKeys, KeyConfig.normalKeys);
        assertEquals(400f, KeyConfig.normalKeys.get(11).multiFunctionKeyList.get(0).position.X, 0f);
        assertTrue(GroupKeyDispatcher.getInstance().hasGroupKeys(21));
        assertFalse(GroupKeyDispatcher.getInstance().hasGroupKeys(20));
        assertEquals(9005, KeyConfig.mouse.slideCode);
        assertEquals(50f, KeyConfig.mouse.mouseMoveHelper.curMoveSens, 0f);
        assertEquals(40, KeyConfig.mouseRocker.mouseSpeed);
        assertEquals("Tab", KeyConfig.keyNames.get(61));
        assertTrue(KeyConfig.mouseSwitchKey.keyOne.contains("Alt"));

        // the AKM's template, loaded by initDepot, finds the AKM in a frame that holds it
        int[] frame = new int[100 * 50];
        java.util.Arrays.fill(frame, WeaponData.BLACK);
        for (int y = 20; y < 40; y++) {
            for (int x = 40; x < 60; x++) {
                frame[y * 100 + x] = WeaponData.WHITE;
            }
        }
        WeaponsDepot.WeaponInfo weapon = WeaponsMgr.getInstance().matchWeapon(frame, 100, 50, true);
        assertEquals("AKM", weapon.name);
        assertEquals(1, weapon.bufIndex);
        Object helper = WeaponsMgr.getInstance().switchHelper;
        assertNotNull(helper);

        // Only key 8 is given, so the group key, key 11 and the mouse from the first load must be
        // gone, and the weapon switch helper must be a new one.
        KeyMapManager.load("{\"normalKeys\":[{\"keycode\":8,\"multiFunctionKeyList\":[{\"keyMode\":0}]}]}");
        assertFalse(GroupKeyDispatcher.getInstance().hasGroupKeys(21));
        assertNull(KeyConfig.normalKeys.get(11));
        assertNull(KeyConfig.mouse);
        assertNotSame(helper, WeaponsMgr.getInstance().switchHelper);
    }
}
