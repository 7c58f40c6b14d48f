package com.zennemex.injectmotionevent.dispatch;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;

import com.zennemex.injectmotionevent.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the held touches by the ids callers give them and injects one multi-touch MotionEvent per
 * change through the hidden InputManager.injectInputEvent. Each touch takes the lowest free pointer
 * id. Action 0 presses (or moves an id already held), 2 moves a held id, 1 lifts a held id at its
 * last point; any other action, or a move or lift of an id not held, is ignored.
 */
public class InputInjector {
    private static final InputInjector instance = new InputInjector();

    private final List<Touch> touches = new ArrayList<>();
    private long downTime;
    private Object inputManager;
    private Method injectMethod;

    private static class Touch {
        int id;
        int pointerId;
        float x;
        float y;
    }

    private InputInjector() {
        try {
            Class<?> cls = Class.forName("android.hardware.input.InputManager");
            inputManager = cls.getMethod("getInstance").invoke(null);
            injectMethod = cls.getMethod("injectInputEvent", InputEvent.class, int.class);
        } catch (Exception e) {
            Logger.logError("InputInjector " + e);
        }
    }

    public static InputInjector getInstance() {
        return instance;
    }

    /**
     * Injects at once, on the caller's thread.
     */
    public synchronized void injectDirect(int id, int action, float x, float y) {
        int index = indexOf(id);
        if (action == MotionEvent.ACTION_DOWN && index < 0) {
            Touch touch = new Touch();
            touch.id = id;
            touch.pointerId = lowestFreePointerId();
            touch.x = x;
            touch.y = y;
            index = 0;
            while (index < touches.size() && touches.get(index).pointerId < touch.pointerId) {
                index++;
            }
            touches.add(index, touch);
            if (touches.size() == 1) {
                downTime = SystemClock.uptimeMillis();
                inject(MotionEvent.ACTION_DOWN);
            } else {
                inject(MotionEvent.ACTION_POINTER_DOWN | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
            }
        } else if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && index >= 0) {
            touches.get(index).x = x;
            touches.get(index).y = y;
            inject(MotionEvent.ACTION_MOVE);
        } else if (action == MotionEvent.ACTION_UP && index >= 0) {
            if (touches.size() == 1) {
                inject(MotionEvent.ACTION_UP);
            } else {
                inject(MotionEvent.ACTION_POINTER_UP | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
            }
            touches.remove(index);
        }
    }

    public void postTouch(int id, int action, float x, float y) {
        MessageQueue.post(id, action, x, y, 0);
    }

    public void postTouchDelayed(int id, int action, float x, float y, long delay) {
        MessageQueue.post(id, action, x, y, delay);
    }

    /**
     * postTouchDelayed that also records the key's time in MessageQueue.keyStates.
     */
    public void postKeyEvent(int id, int action, float x, float y, long delay, int metaState) {
        MessageQueue.recordKey(id);
        MessageQueue.post(id, action, x, y, delay);
    }

    /**
     * Whether a delayed touch of that id still waits.
     */
    public boolean hasPendingKey(int id) {
        return MessageQueue.isPending(id);
    }

    public void injectTrigger(int code, int action, float x, float y) {
        postTouch(code, action, x, y);
    }

    private int indexOf(int id) {
        for (int i = 0; i < touches.size(); i++) {
            if (touches.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    private int lowestFreePointerId() {
        int pointerId = 0;
        for (Touch touch : touches) {
            if (touch.pointerId == pointerId) {
                pointerId++;
            }
        }
        return pointerId;
    }

    private void inject(int action) {
        int count = touches.size();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            Touch touch = touches.get(i);
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = touch.pointerId;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = touch.x;
            coords[i].y = touch.y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        try {
            injectMethod.invoke(inputManager, event, 0);
        } catch (Exception e) {
            Logger.logError("inject " + e);
        } finally {
            event.recycle();
        }
    }
}
