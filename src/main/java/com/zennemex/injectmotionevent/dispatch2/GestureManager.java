package com.zennemex.injectmotionevent.dispatch2;

import android.view.MotionEvent;

import com.zennemex.injectmotionevent.bean.NormalKey;
import com.zennemex.injectmotionevent.bean.Position;
import com.zennemex.injectmotionevent.dispatch.InputInjector;

/**
 * Gesture keys (mode 3): a press that traces the function's gesture points and holds at the last.
 */
public class GestureManager {
    private static final GestureManager instance = new GestureManager();

    public static GestureManager getInstance() {
        return instance;
    }

    /**
     * ACTION_DOWN presses at the position and moves through the gesture points 16 ms apart;
     * ACTION_UP lifts.
     */
    public void startMultiFunctionKey(int keycode, int action, NormalKey.MultiFunctionKey multiFunctionKey) {
        if (action == MotionEvent.ACTION_DOWN) {
            InputInjector.getInstance().postTouch(keycode, MotionEvent.ACTION_DOWN, multiFunctionKey.position.X, multiFunctionKey.position.Y);
            if (multiFunctionKey.gesturePoints != null) {
                long delay = 0;
                for (Position point : multiFunctionKey.gesturePoints) {
                    delay += 16;
                    InputInjector.getInstance().postTouchDelayed(keycode, MotionEvent.ACTION_MOVE, point.X, point.Y, delay);
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            InputInjector.getInstance().postTouch(keycode, MotionEvent.ACTION_UP, 0.0f, 0.0f);
        }
    }
}
