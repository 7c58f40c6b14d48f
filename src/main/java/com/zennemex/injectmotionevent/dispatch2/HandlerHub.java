package com.zennemex.injectmotionevent.dispatch2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.zennemex.injectmotionevent.bean.Position;

/**
 * The handler thread for the mouse's timed work. Message 44 carries a SlideStep.
 */
public class HandlerHub {
    private static final HandlerHub instance = new HandlerHub();
    public final Handler handler;

    private HandlerHub() {
        HandlerThread thread = new HandlerThread("handler_hub");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 44) {
                    MouseController.getInstance().runSlideStep((SlideStep) msg.obj);
                }
            }
        };
    }

    public static HandlerHub getInstance() {
        return instance;
    }

    /**
     * The state of a repeating press: the step it is at and the ms to wait between cycles.
     */
    public static class SlideStep {
        public int keyCode;
        public int step;
        public int interval;
        public Position position;

        public SlideStep(int keyCode, int step, int interval, Position position) {
            this.keyCode = keyCode;
            this.step = step;
            this.interval = interval;
            this.position = position;
        }
    }
}
