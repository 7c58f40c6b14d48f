package com.zennemex.injectmotionevent.dispatch2;

import android.view.MotionEvent;

import com.zennemex.injectmotionevent.bean.NormalKey;
import com.zennemex.injectmotionevent.bean.Position;
import com.zennemex.injectmotionevent.dispatch.InputInjector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The click loop of keys that click repeatedly while held. One loop runs per key; ending it lifts
 * the key's touch.
 */
public class SeriesClicker {
    private static final SeriesClicker instance = new SeriesClicker();

    private final Map<Integer, ShootThread> loops = new ConcurrentHashMap<>();

    public static SeriesClicker getInstance() {
        return instance;
    }

    /**
     * Clicks at the position the given times a second until its key's loop is ended. Each click is
     * lifted by the loop itself, so ending it never leaves a touch down.
     */
    public static class ShootThread extends Thread {
        private final int keyCode;
        private final long period;
        private final Position position;

        public ShootThread(int keyCode, NormalKey.FpsShoot shoot, Position position) {
            this(keyCode, shoot.seriesClickTimes, position);
        }

        ShootThread(int keyCode, int clicksPerSecond, Position position) {
            super("series_click_" + keyCode);
            this.keyCode = keyCode;
            this.period = 1000L / Math.max(1, clicksPerSecond);
            this.position = position;
            instance.loops.put(keyCode, this);
        }

        @Override
        public void run() {
            try {
                while (instance.loops.get(keyCode) == this) {
                    InputInjector.getInstance().postTouch(keyCode, MotionEvent.ACTION_DOWN, position.X, position.Y);
                    Thread.sleep(period / 2);
                    InputInjector.getInstance().postTouch(keyCode, MotionEvent.ACTION_UP, 0.0f, 0.0f);
                    Thread.sleep(period - period / 2);
                }
            } catch (InterruptedException e) {
                InputInjector.getInstance().postTouch(keyCode, MotionEvent.ACTION_UP, 0.0f, 0.0f);
            }
        }
    }

    private void end(int keyCode) {
        loops.remove(keyCode);
        InputInjector.getInstance().postTouch(keyCode, MotionEvent.ACTION_UP, 0.0f, 0.0f);
    }

    public void startFpsShoot(int keyCode, NormalKey.FpsShoot shoot) {
        end(keyCode);
    }

    public void startMultiFunction(int keyCode, NormalKey.MultiFunctionKey multiFunctionKey) {
        end(keyCode);
    }

    public void startCopy(int keyCode, NormalKey.MultiFunctionKey copyKey) {
        end(keyCode);
    }
}
