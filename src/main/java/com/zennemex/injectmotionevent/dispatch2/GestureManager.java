package com.zennemex.injectmotionevent.dispatch2;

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
     * Action 0 presses at the position and moves through the gesture points 16 ms apart; action 1
     * lifts.
     */
    public void startMultiFunctionKey(int keycode, int action, NormalKey.MultiFunctionKey multiFunctionKey) {
        if (action == 0) {
            InputInjector.getInstance().postTouch(keycode, 0, multiFunctionKey.position.X, multiFunctionKey.position.Y);
            if (multiFunctionKey.gesturePoints != null) {
                long delay = 0;
                for (Position point : multiFunctionKey.gesturePoints) {
                    delay += 16;
                    InputInjector.getInstance().postTouchDelayed(keycode, 2, point.X, point.Y, delay);
                }
            }
        } else if (action == 1) {
            InputInjector.getInstance().postTouch(keycode, 1, 0.0f, 0.0f);
        }
    }
}
