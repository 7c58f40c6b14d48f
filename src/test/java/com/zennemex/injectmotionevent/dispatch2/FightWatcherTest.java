/*
 * Checks that FightWatcher finds a fight in captured frames and presses there, and that only one
 * check loop runs. The Screen stub serves Screen.bitmap as the capture. startCheck starts or stops
 * the repeated check. moveToFighting(0) presses at the place last found, and moveToFighting(1)
 * lifts. One test uses reflection to swap BitmapUtils' screenshot method for slowScreenshot. Its
 * two latches let the test start a second startCheck while a frame is still being taken.
 */
package com.zennemex.injectmotionevent.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.zennemex.injectmotionevent.TestEnv;
import com.zennemex.injectmotionevent.stubs.Screen;
import com.zennemex.injectmotionevent.util.BitmapUtils;
import com.zennemex.injectmotionevent.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FightWatcherTest {
    /**
     * Counts the captures slowScreenshot has taken, across the whole class.
     */
    private static final AtomicInteger shots = new AtomicInteger();
    private static volatile CountDownLatch taking;
    private static volatile CountDownLatch shown;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        Screen.install();
        GameManager.currentGamePackage = "com.tencent.tmgp.sgame";
        Settings.touchEnabled = true;
    }

    @After
    public void tearDown() {
        // Stops the loop, so it does not keep capturing during the next test.
        FightWatcher.getInstance().startCheck(false);
        Screen.bitmap = null;
    }

    @Test
    public void fightOnTheMinimapIsPressedResentAndReleased() throws Exception {
        // red and blue team marks side by side on the minimap, around (329, 220)
        Bitmap shot = WeaponData.blackScreen();
        WeaponData.fill(shot, 289, 200, 40, 40, 0xffdc3c3c);
        WeaponData.fill(shot, 329, 200, 40, 40, 0xff64a0dc);
        Screen.bitmap = shot;
        FightWatcher watcher = FightWatcher.getInstance();
        watcher.startCheck(true);
        // Runs the first check at the current fake time.
        TestEnv.advance(0);
        watcher.moveToFighting(0);
        String down = TestEnv.touches(1).get(0);
        assertTrue(down, down.matches("touch DOWN 0 \\(\\d+,\\d+\\)"));
        int x = Integer.parseInt(down.replaceAll(".*\\((\\d+),.*", "$1"));
        int y = Integer.parseInt(down.replaceAll(".*,(\\d+)\\)", "$1"));
        // Accepts a press within 30 px of (329, 220) on each axis, for example x from 299 to 359.
        assertTrue(down, Math.abs(x - 329) <= 30 && Math.abs(y - 220) <= 30);

        // After 100 ms the watcher sends the held press again, as a move at the same point.
        TestEnv.advance(100);
        assertEquals("touch MOVE 0 (" + x + "," + y + ")", TestEnv.touches(2).get(1));
        watcher.moveToFighting(1);
        assertEquals("touch UP 0 (" + x + "," + y + ")", TestEnv.touches(3).get(2));
    }

    /**
     * A screen capture that counts itself and waits while shown is closed.
     */
    public static Bitmap slowScreenshot(Rect crop, int width, int height, int mode) throws InterruptedException {
        shots.incrementAndGet();
        taking.countDown();
        shown.await();
        return WeaponData.blackScreen();
    }

    @Test
    public void startCheckWhileAFrameIsCheckedLeavesOneLoop() throws Exception {
        Field field = BitmapUtils.class.getDeclaredField("screenshotMethod");
        field.setAccessible(true);
        field.set(null, FightWatcherTest.class.getMethod("slowScreenshot", Rect.class, int.class, int.class, int.class));
        taking = new CountDownLatch(1);
        shown = new CountDownLatch(1);
        FightWatcher watcher = FightWatcher.getInstance();
        watcher.startCheck(true);
        assertTrue(taking.await(5, TimeUnit.SECONDS));
        // The second startCheck runs on its own thread. The loop waits until that thread is
        // blocked on a monitor held by the running check, or has already finished, before the
        // capture is released.
        Thread again = new Thread(() -> watcher.startCheck(true));
        again.start();
        while (again.getState() != Thread.State.BLOCKED && again.getState() != Thread.State.TERMINATED) {
            Thread.sleep(1);
        }
        shown.countDown();
        again.join();
        TestEnv.advance(0);
        int before = shots.get();
        // Exactly one capture in the next 100 ms shows that a single check loop survived the
        // second startCheck.
        TestEnv.advance(100);
        assertEquals(1, shots.get() - before);
    }

    @Test
    public void noMarksNoPress() throws Exception {
        Screen.bitmap = WeaponData.blackScreen();
        FightWatcher.getInstance().startCheck(true);
        TestEnv.advance(0);
        TestEnv.advance(100);
        // A black frame holds no fight, so even moveToFighting(0) injects nothing.
        FightWatcher.getInstance().moveToFighting(0);
        assertEquals(new ArrayList<String>(), TestEnv.settled());
    }
}
