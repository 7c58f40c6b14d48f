/*
 * Checks the key modes of the test key map through KeyDispatcher and GroupKeyDispatcher, by the
 * touches they leave on the TouchScreen stub. Each test resets the shared state, loads
 * src/test/resources/keymap.json, presses and releases key codes from it, and compares the
 * touches. Keys that move on their own are stepped in 16 ms frames with TestEnv.advance, while the
 * clicking key runs on real time. The asserted positions come from that key map.
 */
package com.zennemex.injectmotionevent.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennemex.injectmotionevent.TestEnv;
import com.zennemex.injectmotionevent.util.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyDispatcherTest {
    private final KeyDispatcher keys = KeyDispatcher.getInstance();
    private final GroupKeyDispatcher pairs = GroupKeyDispatcher.getInstance();

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        KeyMapManager.load(TestEnv.keymap());
    }

    @Test
    public void tapKeyTapsAtItsPositionAndItsCopyWithIt() throws Exception {
        // Key 8 taps once at its own point. Key 10 presses its point and its copy as two pointers
        // and lifts them in the same order.
        keys.onKeyDown(8);
        keys.onKeyUp(8);
        keys.onKeyDown(10);
        keys.onKeyUp(10);
        assertEquals(Arrays.asList(
                "touch DOWN 0 (100,200)",
                "touch UP 0 (100,200)",
                "touch DOWN 0 (300,300)",
                "touch POINTER_DOWN 1 (300,300) (700,700)",
                "touch POINTER_UP 0 (300,300) (700,700)",
                "touch UP 0 (700,700)"), TestEnv.touches(6));
    }

    @Test
    public void seriesKeyClicksUntilReleased() throws Exception {
        keys.onKeyDown(9);
        // Real time, not the fake clock, drives these clicks, so the count is only bounded: at
        // least two clicks and never half a click.
        Thread.sleep(200);
        keys.onKeyUp(9);
        List<String> clicks = TestEnv.settled();
        assertTrue(clicks.toString(), clicks.size() >= 4 && clicks.size() % 2 == 0);
        for (int i = 0; i < clicks.size(); i++) {
            assertEquals(i % 2 == 0 ? "touch DOWN 0 (150,250)" : "touch UP 0 (150,250)", clicks.get(i));
        }
        // Another 100 ms after the release adds nothing, so releasing stops the clicks.
        Thread.sleep(100);
        assertEquals(clicks, TestEnv.settled());
    }

    @Test
    public void pairAdvancesTheGroupKeyOnlyWithin50ms() throws Exception {
        // Key 20 alone is not consumed. Key 21 pressed with it taps (410,420) and moves key 11's
        // currentSelect to 1.
        assertFalse(pairs.onGroupKeyDown(20));
        assertTrue(pairs.onGroupKeyDown(21));
        assertTrue(pairs.onGroupKeyUp(20));
        assertFalse(pairs.onGroupKeyUp(21));
        assertEquals(Arrays.asList("touch DOWN 0 (410,420)", "touch UP 0 (410,420)"), TestEnv.touches(2));
        assertEquals(1, KeyMapManager.normalKeys.get(11).currentSelect);

        pairs.onGroupKeyDown(20);
        // 60 ms apart is past the 50 ms window, so the second press is not consumed. The list
        // still holds only the two touches of the first tap.
        TestEnv.advance(60);
        assertFalse(pairs.onGroupKeyDown(21));
        pairs.onGroupKeyUp(21);
        pairs.onGroupKeyUp(20);
        assertEquals(2, TestEnv.settled().size());
    }

    @Test
    public void gestureRangeAndDirectionKeysMoveOnTheirOwn() throws Exception {
        keys.onKeyDown(12);
        // Key 12 moves by frame: by (10,20) to (510,520), then by (20,40) to (530,560). It lifts
        // where it ended.
        TestEnv.advance(16);
        TestEnv.advance(16);
        keys.onKeyUp(12);
        assertEquals(Arrays.asList("touch DOWN 0 (500,500)", "touch MOVE 0 (510,520)", "touch MOVE 0 (530,560)",
                "touch UP 0 (530,560)"), TestEnv.touches(4));

        TestEnv.reset();
        // In five frames key 13 taps three times. Each tap lifts where it pressed, no more than 21
        // px from (600,600).
        keys.onKeyDown(13);
        for (int i = 0; i < 5; i++) {
            TestEnv.advance(16);
        }
        keys.onKeyUp(13);
        List<String> taps = TestEnv.touches(6);
        assertEquals(6, taps.size());
        for (int i = 0; i < 6; i += 2) {
            assertTrue(taps.get(i).startsWith("touch DOWN 0 "));
            assertEquals(taps.get(i).replace("DOWN", "UP"), taps.get(i + 1));
            String[] xy = taps.get(i).replaceAll(".*\\((.*)\\)", "$1").split(",");
            assertTrue(taps.get(i), Math.hypot(Integer.parseInt(xy[0]) - 600, Integer.parseInt(xy[1]) - 600) <= 21);
        }

        TestEnv.reset();
        // Key 14 moves 25 px right and 10 px up per move, from (800,400) to (900,360) after four
        // moves.
        keys.onKeyDown(14);
        for (int i = 0; i < 5; i++) {
            TestEnv.advance(16);
        }
        keys.onKeyUp(14);
        assertEquals(Arrays.asList("touch DOWN 0 (800,400)", "touch MOVE 0 (825,390)", "touch MOVE 0 (850,380)",
                "touch MOVE 0 (875,370)", "touch MOVE 0 (900,360)", "touch UP 0 (900,360)"), TestEnv.touches(6));
    }

    @Test
    public void rockerKeysSteerTheirKeyWhileItIsHeld() throws Exception {
        // Key 15 presses the rocker's centre (300,800) and moves once in place. Key 51 steers it
        // 100 px up. Key 32 together with 51 steers it to (371,729), about 71 px on each axis and
        // so 100 px out. Releasing 51 leaves it at (400,800), and releasing 32 returns it to the
        // centre. After key 15 is released, key 51 injects nothing.
        keys.onKeyDown(15);
        keys.onKeyDown(51);
        keys.onKeyDown(32);
        keys.onKeyUp(51);
        keys.onKeyUp(32);
        keys.onKeyUp(15);
        keys.onKeyDown(51);
        keys.onKeyUp(51);
        assertEquals(Arrays.asList("touch DOWN 0 (300,800)", "touch MOVE 0 (300,800)", "touch MOVE 0 (300,700)",
                "touch MOVE 0 (371,729)", "touch MOVE 0 (400,800)", "touch MOVE 0 (300,800)", "touch UP 0 (300,800)"),
                TestEnv.touches(7));
    }

    @Test
    public void heldShootKeyAimsTheViewByTheMouseAndTheWeapon() throws Exception {
        WeaponsMgr.getInstance().switchHelper.curFpsSens = 5;
        // Key 18 presses (2100,700), and the view touch joins as slot 1 at the mouse's home
        // (1800,500). The mouse's moves then shift only slot 1, up to (1810,522).
        keys.onKeyDown(18);
        TestEnv.advance(16);
        MouseController.getInstance().onMouseMove(10, 20);
        TestEnv.advance(16);
        // past the screen's edge the view touch starts again from the mouse's home position
        MouseController.getInstance().onMouseMove(600, 15);
        TestEnv.advance(16);
        // Releasing key 18 lifts it first. The view touch is left as slot 0 until it too is
        // lifted, at (2400,515).
        keys.onKeyUp(18);
        TestEnv.advance(16);
        TestEnv.advance(150);
        assertEquals(Arrays.asList(
                "touch DOWN 0 (2100,700)",
                "touch POINTER_DOWN 1 (2100,700) (1800,500)",
                "touch MOVE 0 (2100,700) (1800,501)",
                "touch MOVE 0 (2100,700) (1810,522)",
                "touch POINTER_UP 1 (2100,700) (1810,522)",
                "touch POINTER_DOWN 1 (2100,700) (1800,500)",
                "touch MOVE 0 (2100,700) (2400,515)",
                "touch POINTER_UP 0 (2100,700) (2400,515)",
                "touch UP 0 (2400,515)"), TestEnv.touches(9));
    }

    @Test
    public void heldDragKeyFollowsTheMouseAndRepressesAtTheBorderOrCircle() throws Exception {
        AppEnv.packageName = "com.tencent.tmgp.pubgm";
        Settings.borderMinX = 100;
        Settings.borderMaxX = 1600;
        Settings.borderMinY = 100;
        Settings.borderMaxY = 1000;
        MouseController mouse = MouseController.getInstance();
        // Key 16 presses (1500,600), and a 50 px move takes it to 1550. The next 60 px would reach
        // 1610, past borderMaxX 1600. So a second pointer is pressed at (1500,600) and moved those
        // 60 px to 1560, and the first is lifted.
        keys.onKeyDown(16);
        mouse.onMouseMove(50, 0);
        mouse.onMouseMove(60, 0);
        TestEnv.advance(48);
        keys.onKeyUp(16);
        // Key 17 repeats the press again after 30 + 30 px, although 1560 is inside the border. So
        // its own limit, not the border, set this one off, and the new pointer ends at 1500 + 30.
        keys.onKeyDown(17);
        mouse.onMouseMove(30, 0);
        mouse.onMouseMove(30, 0);
        TestEnv.advance(48);
        keys.onKeyUp(17);
        assertEquals(Arrays.asList(
                "touch DOWN 0 (1500,600)",
                "touch MOVE 0 (1550,600)",
                "touch POINTER_DOWN 1 (1550,600) (1500,600)",
                "touch MOVE 0 (1550,600) (1560,600)",
                "touch POINTER_UP 0 (1550,600) (1560,600)",
                "touch UP 0 (1560,600)",
                "touch DOWN 0 (1500,600)",
                "touch MOVE 0 (1530,600)",
                "touch POINTER_DOWN 1 (1530,600) (1500,600)",
                "touch MOVE 0 (1530,600) (1530,600)",
                "touch POINTER_UP 0 (1530,600) (1530,600)",
                "touch UP 0 (1530,600)"), TestEnv.touches(12));
    }
}
