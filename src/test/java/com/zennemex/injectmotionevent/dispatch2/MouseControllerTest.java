/*
 * Checks MouseController's cursor mode, its right button and its view slide, against the touches
 * and against the lines the service sends to the connected client. setUp connects to InjectServer,
 * since cursor mode reports showMouse, move_mouse and closeMouse to the client, and then loads the
 * test key map. Settings.stopped marks cursor mode. tearDown presses 9011 once more when a test
 * leaves it on, so the next test starts outside cursor mode.
 */
package com.zennemex.injectmotionevent.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennemex.injectmotionevent.TestEnv;
import com.zennemex.injectmotionevent.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MouseControllerTest {
    private MouseController mouse;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        TestEnv.connect();
        KeyMapManager.load(TestEnv.keymap());
        mouse = MouseController.getInstance();
    }

    @After
    public void tearDown() {
        if (Settings.stopped) {
            mouse.onKeyEvent(9011, 0);
        }
    }

    @Test
    public void cursorModeMovesTheCursorAndTapsDragsAndSwipesAtIt() throws Exception {
        // Both the press and the release of 9011 are consumed. Cursor mode starts with the cursor
        // at the centre of the 2400x1080 screen, (1200,540).
        assertTrue(mouse.onKeyEvent(9011, 0));
        assertTrue(mouse.onKeyEvent(9011, 1));
        assertTrue(Settings.stopped);
        assertEquals("showMouse#{\"x\":1200,\"y\":540}", TestEnv.expect("showMouse#"));
        // (100,-50) moves the cursor to (1300,490). A move of 5000 on each axis stops 30 px inside
        // the edges, at (2370,1050). (-2070,-750) then brings it to (300,300).
        mouse.onMouseMove(100, -50);
        assertEquals("move_mouse#{\"x\":1300,\"y\":490}", TestEnv.expect("move_mouse#"));
        mouse.onMouseMove(5000, 5000);
        assertEquals("move_mouse#{\"x\":2370,\"y\":1050}", TestEnv.expect("move_mouse#"));
        mouse.onMouseMove(-2070, -750);

        // 9006 presses at the cursor, follows the 10 px move and lifts at (310,300).
        assertTrue(mouse.onKeyEvent(9006, 0));
        mouse.onMouseMove(10, 0);
        assertTrue(mouse.onKeyEvent(9006, 1));
        TestEnv.touches(3);
        // 9018 swipes down from the cursor in steps of 1, 2 and 4 px, then five steps of 12 px,
        // from y 300 to 367.
        assertTrue(mouse.onKeyEvent(9018, 0));
        List<String> touches = TestEnv.touches(13);
        assertEquals(Arrays.asList(
                "touch DOWN 0 (300,300)", "touch MOVE 0 (310,300)", "touch UP 0 (310,300)",
                "touch DOWN 0 (310,300)", "touch MOVE 0 (310,301)", "touch MOVE 0 (310,303)", "touch MOVE 0 (310,307)",
                "touch MOVE 0 (310,319)", "touch MOVE 0 (310,331)", "touch MOVE 0 (310,343)", "touch MOVE 0 (310,355)",
                "touch MOVE 0 (310,367)", "touch UP 0 (310,367)"), touches);

        // A further press of 9011 leaves cursor mode and closes the cursor.
        assertTrue(mouse.onKeyEvent(9011, 0));
        assertFalse(Settings.stopped);
        assertEquals("closeMouse", TestEnv.expect("closeMouse"));
    }

    @Test
    public void rightButtonDrivesTheRockerOrAimsAHeldDragKeyAtTheCursor() throws Exception {
        mouse.onKeyEvent(9011, 0);
        mouse.onMouseMove(540, 0);
        assertFalse(mouse.onKeyEvent(9007, 0));
        TestEnv.advance(60);
        mouse.onMouseMove(0, 510);
        mouse.onKeyEvent(9007, 1);
        // The rocker at (400,700) moves out and stays within 100 px of it. (500,700) is 100 px to
        // the right, and (472,768) is about 99 px away.
        assertEquals(Arrays.asList("touch DOWN 0 (400,700)", "touch MOVE 0 (402,700)", "touch MOVE 0 (404,700)",
                "touch MOVE 0 (470,700)", "touch MOVE 0 (500,700)", "touch MOVE 0 (472,768)", "touch UP 0 (472,768)"),
                TestEnv.touches(7));

        TestEnv.reset();
        // With stopped set directly, the right button works on the held drag key 16 instead of the
        // rocker.
        Settings.stopped = true;
        mouse.onMouseMove(0, -510);
        KeyDispatcher.getInstance().onKeyDown(16);
        TestEnv.advance(25);
        mouse.onKeyEvent(9007, 0);
        TestEnv.advance(25);
        mouse.onMouseMove(0, 270);
        mouse.onKeyEvent(9007, 1);
        TestEnv.advance(120);
        KeyDispatcher.getInstance().onKeyUp(16);
        // The drag touch twice runs from (1500,600) out to (2040,600), 540 px to the right. The
        // second time it then swings to (1983,841), still about 540 px from the start. It returns
        // to (1500,600) before the lift.
        List<String> aim = TestEnv.touches(13);
        assertEquals(Arrays.asList("touch DOWN 0 (1500,600)", "touch MOVE 0 (1511,600)", "touch MOVE 0 (1522,600)",
                "touch MOVE 0 (1770,600)", "touch MOVE 0 (1932,600)", "touch MOVE 0 (2040,600)",
                "touch MOVE 0 (1511,600)", "touch MOVE 0 (1522,600)", "touch MOVE 0 (1878,600)", "touch MOVE 0 (2040,600)",
                "touch MOVE 0 (1983,841)", "touch MOVE 0 (1500,600)", "touch UP 0 (1500,600)"), aim);
    }

    @Test
    public void viewSlideFollowsTheMouseRepressesAtTheBorderOrCircleAndLiftsWhenIdle() throws Exception {
        Settings.borderMinX = 100;
        Settings.borderMaxX = 1850;
        Settings.borderMinY = 100;
        Settings.borderMaxY = 1000;
        // The mouse's home is (1800,500). The first two moves add up to (30,10) and show as one
        // move to (1830,510). The next 30 px would reach 1860, past borderMaxX 1850, so the touch
        // is lifted and pressed again at home. The 30 and 10 px that follow then take it to
        // (1840,500).
        mouse.onMouseMove(10, 0);
        TestEnv.advance(140);
        mouse.onMouseMove(20, 10);
        mouse.onMouseMove(30, 0);
        TestEnv.advance(48);
        TestEnv.advance(52);
        mouse.onMouseMove(10, 0);
        KeyConfig.mouse.mouseMode = 0;
        mouse.onMouseMove(100, 0);
        TestEnv.advance(48);
        TestEnv.advance(52);
        TestEnv.advance(49);
        assertEquals(Arrays.asList(
                "touch DOWN 0 (1800,500)", "touch MOVE 0 (1830,510)", "touch UP 0 (1830,510)",
                "touch DOWN 0 (1800,500)", "touch MOVE 0 (1840,500)", "touch UP 0 (1840,500)",
                "touch DOWN 0 (1800,500)"), TestEnv.touches(7));
        // For 149 ms after the last press nothing is lifted. The next 1 ms lifts the idle view
        // touch, 150 ms after it was pressed.
        TestEnv.advance(1);
        assertEquals("touch UP 0 (1800,500)", TestEnv.touches(8).get(7));
    }
}
