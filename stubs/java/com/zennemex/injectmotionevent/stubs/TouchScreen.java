/*
 * Stand-in for the device's touchscreen: a Robolectric shadow of InputManager.injectInputEvent
 * (registered in src/test/resources/robolectric.properties). It keeps a copy of each injected
 * MotionEvent as a line "touch ACTION index (x,y) ...", the pointers in event order, for tests, and
 * prints that line too while print is set.
 */
package com.zennemex.injectmotionevent.stubs;

import android.hardware.input.InputManager;
import android.view.InputEvent;
import android.view.MotionEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;

import java.util.ArrayList;
import java.util.List;

@Implements(InputManager.class)
public class TouchScreen extends ShadowInputManager {
    public static volatile boolean print;
    private static final List<String> lines = new ArrayList<>();

    @Implementation
    @Override
    protected boolean injectInputEvent(InputEvent event, int mode) {
        // Only motion events are recorded. A key event returns false here, where InputManager
        // would inject it, and every motion event reports success.
        if (!(event instanceof MotionEvent)) {
            return false;
        }
        MotionEvent motion = (MotionEvent) event;
        StringBuilder line = new StringBuilder("touch ")
                .append(MotionEvent.actionToString(motion.getActionMasked()).replaceAll("ACTION_|\\(.*", ""))
                .append(' ').append(motion.getActionIndex());
        for (int i = 0; i < motion.getPointerCount(); i++) {
            line.append(" (").append(Math.round(motion.getX(i))).append(',').append(Math.round(motion.getY(i))).append(')');
        }
        synchronized (lines) {
            lines.add(line.toString());
            lines.notifyAll();
        }
        if (print) {
            System.out.println(line);
        }
        return true;
    }

    /**
     * The lines of the events injected so far, waiting up to timeoutMs for at least count of them.
     */
    public static List<String> await(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            while (lines.size() < count && System.currentTimeMillis() < end) {
                lines.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(lines);
        }
    }

    public static void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }
}
