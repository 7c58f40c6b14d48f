package com.zennemex.injectmotionevent.dispatch;

import android.os.SystemClock;

import com.zennemex.injectmotionevent.dispatch2.HandlerHub;
import com.zennemex.injectmotionevent.dispatch2.RingBuffer;
import com.zennemex.injectmotionevent.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The queue between posting a touch and injecting it: a RingBuffer drained by one injecting
 * thread. A delayed touch waits on HandlerHub's thread and enters the ring when it is due.
 */
public class MessageQueue {
    /**
     * The last time each key was posted through InputInjector.postKeyEvent.
     */
    public static final Map<Integer, KeyState> keyStates = new ConcurrentHashMap<>();

    private static final RingBuffer ring = new RingBuffer(1024);
    private static final Map<Integer, Integer> pending = new HashMap<>();

    static {
        Thread injecting = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Touch touch = (Touch) ring.take();
                    try {
                        InputInjector.getInstance().injectDirect(touch.id, touch.action, touch.x, touch.y);
                    } catch (Exception e) {
                        Logger.logError("inject " + e);
                    }
                }
            }
        }, "injector");
        injecting.setDaemon(true);
        injecting.start();
    }

    public static class KeyState {
        public long lastTime;
    }

    private static class Touch {
        final int id;
        final int action;
        final float x;
        final float y;

        Touch(int id, int action, float x, float y) {
            this.id = id;
            this.action = action;
            this.x = x;
            this.y = y;
        }
    }

    static void recordKey(int id) {
        keyStates.computeIfAbsent(id, k -> new KeyState()).lastTime = SystemClock.uptimeMillis();
    }

    static void post(int id, int action, float x, float y, long delay) {
        final Touch touch = new Touch(id, action, x, y);
        if (delay <= 0) {
            ring.put(touch);
            return;
        }
        synchronized (pending) {
            pending.merge(id, 1, Integer::sum);
        }
        HandlerHub.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (pending) {
                    pending.computeIfPresent(touch.id, (k, n) -> n > 1 ? n - 1 : null);
                }
                ring.put(touch);
            }
        }, delay);
    }

    static boolean isPending(int id) {
        synchronized (pending) {
            return pending.containsKey(id);
        }
    }
}
