package com.zennemex.injectmotionevent.dispatch2;

import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.gson.Gson;
import com.zennemex.injectmotionevent.bean.Mouse;
import com.zennemex.injectmotionevent.bean.MouseEvent;
import com.zennemex.injectmotionevent.bean.NormalKey;
import com.zennemex.injectmotionevent.bean.Position;
import com.zennemex.injectmotionevent.bean.WeaponsDepot;
import com.zennemex.injectmotionevent.bean.ZFpsSwitchHelper;
import com.zennemex.injectmotionevent.dispatch.InputInjector;
import com.zennemex.injectmotionevent.dispatch.MessageQueue;
import com.zennemex.injectmotionevent.input.MultiTouchHandler;
import com.zennemex.injectmotionevent.server.InjectServer;
import com.zennemex.injectmotionevent.server.UdpClient;
import com.zennemex.injectmotionevent.util.Logger;
import com.zennemex.injectmotionevent.util.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton that turns mouse input into injected touches. Fields are read and written both on the
 * handler thread and on the swipe threads without locking.
 */
public class MouseController {
    public static final MouseController INSTANCE;
    /**
     * 位置信息
     */
    private int cursorX = Settings.screenWidth / 2;
    private int cursorY = Settings.screenHeight / 2;

    private Gson serializer = new Gson();
    private MouseEvent mouseEvent = new MouseEvent(0, 0);

    private int smallStep = 4; // 小步长
    private int bigStep = 12; // 大步长

    private List<Long> downFrameTimes = new ArrayList<>();
    private List<Long> upFrameTimes = new ArrayList<>();
    private MoveState moveState = new MoveState();
    private long lastDownFrameTime;
    private long lastUpFrameTime;
    private float downSpeedFactor;
    private float upSpeedFactor;
    private int dragX;
    private int dragY;
    private int swipeUpX;
    private int swipeUpY;
    public long releaseDelay;
    private long pendingReleaseDelay;
    private double lastJoystickDistance;
    private boolean joystickArmed;
    private boolean borderPending = false;

    public static MouseController getInstance() {
        return INSTANCE;
    }

    static {
        // The steps are scaled by Settings.speed only when the screen height is already known.
        // With speed 1.5, smallStep becomes 6 and bigStep becomes 18. Because this runs once at
        // class load, a later change to Settings.speed has no effect.
        INSTANCE = new MouseController();
        if (Settings.screenHeight != 0) {
            INSTANCE.smallStep = (int) (INSTANCE.smallStep * Settings.speed);
            INSTANCE.bigStep = (int) (INSTANCE.bigStep * Settings.speed);
        }
    }

    private MouseController() {
    }

    /**
     * 更新下滑帧率
     *
     * @param reset
     */
    private void updateDownFrameRate(boolean reset) {
        if (reset) {
            this.downFrameTimes.clear();
            this.lastDownFrameTime = SystemClock.uptimeMillis();
            this.downSpeedFactor = 1.0f;
        } else if (this.downFrameTimes.size() <= 10) {
            long nowTime = SystemClock.uptimeMillis();
            long frameTime = nowTime - this.lastDownFrameTime;
            if (frameTime > 5) {
                this.lastDownFrameTime = nowTime;
                this.downFrameTimes.add(frameTime);
                int sumTime = 0;

                for (long time : this.downFrameTimes) {
                    sumTime += time;
                }

                // The speed factor is 30 divided by the average interval between repeated scroll
                // events, clamped to 1..4. Intervals of 15 ms give 30 / 15 = 2, so the big steps
                // of the running swipe double. Samples of 5 ms or less are ignored, and sampling
                // stops once the list holds 11 entries.
                this.downSpeedFactor = 30.0f / ((float) sumTime / this.downFrameTimes.size());
                if (this.downSpeedFactor < 1.0f) {
                    this.downSpeedFactor = 1.0f;
                } else if (this.downSpeedFactor > 4.0f) {
                    this.downSpeedFactor = 4.0f;
                }
            }

        }
    }

    private void handleFpsScroll(boolean down, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            // 滑动
            if (down) {
                startDownSwipe();
            } else {
                startUpSwipe();
            }
        }
    }

    private void updateUpFrameRate(boolean reset) {
        if (reset) {
            this.upFrameTimes.clear();
            this.lastUpFrameTime = SystemClock.uptimeMillis();
            this.upSpeedFactor = 1.0f;
        } else if (this.upFrameTimes.size() <= 10) {
            long nowTime = SystemClock.uptimeMillis();
            long frameTime = nowTime - this.lastUpFrameTime;
            if (frameTime > 5) {
                this.lastUpFrameTime = nowTime;
                this.upFrameTimes.add(frameTime);
                int sumTime = 0;

                for (long time : this.upFrameTimes) {
                    sumTime += time;
                }

                this.upSpeedFactor = 30.0f / ((float) sumTime / this.upFrameTimes.size());
                if (this.upSpeedFactor < 1.0f) {
                    this.upSpeedFactor = 1.0f;
                } else if (this.upSpeedFactor > 4.0f) {
                    this.upSpeedFactor = 4.0f;
                }
            }

        }
    }

    /**
     * 移动
     *
     * @param dx
     * @param dy
     */
    private void moveCursor(float dx, float dy) {
        // The delta is scaled by threshold × 0.02, so a threshold of 50 maps 1:1. The cursor is
        // then clamped to 0..size − 30 on both axes.
        cursorX = (int) (cursorX + Settings.threshold * dx * 0.02F);
        cursorY = (int) (cursorY + Settings.threshold * dy * 0.02F);

        if (cursorX < 0) {
            cursorX = 0;
        } else if (cursorX > Settings.screenWidth - 30) {
            cursorX = Settings.screenWidth - 30;
        }

        if (cursorY < 0) {
            cursorY = 0;
        } else if (cursorY > Settings.screenHeight - 30) {
            cursorY = Settings.screenHeight - 30;
        }

        sendCursorPosition();
        // The move is passed to both buttons, so a held left button drags with the cursor and a
        // held right button re-aims.
        onMouseButton(MotionEvent.ACTION_MOVE);
        onMouseButtonState(MotionEvent.ACTION_MOVE);
    }

    private void routeMouseMove(float dx, float dy) {
        if (!Settings.visible) {
            // The first held key takes the movement before the view joystick does. While
            // Settings.visible is set, movement is dropped.
            if (MultiTouchHandler.getInstance().pressedKeys.size() > 0) {
                moveNomSlide(MultiTouchHandler.getInstance().pressedKeys.get(0), dx, dy);
            } else {
                moveJoystick(dx, dy);
            }
        }
    }

    private void showCursor() {
        // Settings.stopped is the cursor-mode flag that onMouseMove and onKeyEvent test.
        Settings.stopped = true;
        mouseEvent.x = cursorX;
        mouseEvent.y = cursorY;
        if (Settings.recording) {
            UdpClient.send("showMouse#" + serializer.toJson(mouseEvent));
        } else {
            InjectServer.sendMsg("showMouse#" + serializer.toJson(mouseEvent));
        }
    }

    private Runnable releaseDownRunnable = new Runnable() {
        @Override
        public void run() {
            MultiTouchHandler.scrollDownActive = false;
            InputInjector.getInstance().postTouch(9018, MotionEvent.ACTION_UP, 0.0F, 0.0F);
        }
    };
    private Runnable releaseUpRunnable = new Runnable() {
        @Override
        public void run() {
            MultiTouchHandler.scrollUpActive = false;
            InputInjector.getInstance().postTouch(9019, MotionEvent.ACTION_UP, 0.0F, 0.0F);
        }
    };
    private Runnable releaseJoystickRunnable = new Runnable() {
        @Override
        public void run() {
            joystickArmed = false;
            MultiTouchHandler.rockerPressed = false;
            InputInjector.getInstance().postTouch(9008, MotionEvent.ACTION_UP, 0.0F, 0.0F);
        }
    };
    private Runnable slideEndRunnable = new Runnable() {
        @Override
        public void run() {
            MultiTouchHandler.viewSliding = false;
            InputInjector.getInstance().postTouch(KeyConfig.mouse.slideCode, MotionEvent.ACTION_UP, 0.0F, 0.0F);
        }
    };
    private Runnable fpsTickRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler thread and reposts itself every 16 ms while any shoot record
            // exists. Only the most recent record supplies the sensitivity. The accumulated mouse
            // deltas are zeroed after every tick, including when there are no records or an
            // exception occurs, so movement is applied once per tick.
            MoveState state = MouseController.this.moveState;
            try {
                if (state.records.size() > 0) {
                    ShootRecord lastRecord = state.records.get(state.records.size() - 1);
                    NormalKey.FpsShoot shoot = lastRecord.shoot;
                    float endX = (float) (shoot.moveSens * state.accumX) * 0.02F;
                    float factor = shoot.fpsSwitchHelper.curFpsSens;
                    float endY = (float) (shoot.moveSens * state.accumY);
                    float curX = KeyConfig.mouse.moveX + endX;
                    // Each tick adds curFpsSens × 0.12 to Y even with no mouse movement.
                    float curY = endY * 0.02F + factor * 0.12F + KeyConfig.mouse.moveY;
                    // If the next point leaves the screen, the slide pointer is lifted and pressed
                    // again at the mouse's home position, and the move continues from there. For
                    // the package named in the check, the new press is sent 60 ms late.
                    if (curX >= (float) Settings.screenWidth || curX <= 0.0F || curY >= (float) Settings.screenHeight || curY <= 0.0F) {
                        InputInjector.getInstance().postTouch(KeyConfig.mouse.slideCode, MotionEvent.ACTION_UP, 0.0F, 0.0F);
                        if (AppEnv.packageName.equals("com.tencent.tmgp.pubgmhd")) {
                            InputInjector.getInstance().postTouchDelayed(KeyConfig.mouse.slideCode, MotionEvent.ACTION_DOWN, KeyConfig.mouse.position.X, KeyConfig.mouse.position.Y, 60L);
                        } else {
                            InputInjector.getInstance().postTouch(KeyConfig.mouse.slideCode, MotionEvent.ACTION_DOWN, KeyConfig.mouse.position.X, KeyConfig.mouse.position.Y);
                        }
                        curX = KeyConfig.mouse.position.X + endX;
                        curY = KeyConfig.mouse.position.Y + endY * 0.02F;
                    }
                    InputInjector.getInstance().postTouch(KeyConfig.mouse.slideCode, MotionEvent.ACTION_MOVE, curX, curY);
                    KeyConfig.mouse.moveX = curX;
                    KeyConfig.mouse.moveY = curY;
                    // The repost sits inside the non-empty check, so the chain ends by itself when
                    // the records run out.
                    HandlerHub.getInstance().handler.postDelayed(this, 16L);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            state.accumX = 0;
            state.accumY = 0;
        }
    };
    // 越界后从鼠标初始位置重新按下
    private Runnable borderReleaseRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-presses the view slide at the mouse home position after moveJoystick lifted it at
            // the border. Clearing borderPending lets moveJoystick post moves again.
            float startX = KeyConfig.mouse.position.X;
            float startY = KeyConfig.mouse.position.Y;
            if (AppEnv.packageName.equals("com.tencent.tmgp.pubgmhd")) {
                // For this package the pointer id is moved by 200, so the new press does not reuse
                // the id whose up event was posted with a 48 ms delay.
                KeyConfig.mouse.slideCode += 200;
            }
            InputInjector.getInstance().postTouch(KeyConfig.mouse.slideCode, MotionEvent.ACTION_DOWN, startX, startY);
            borderPending = false;
        }
    };

    private void hideCursor() {
        Settings.stopped = false;
        cursorX = Settings.screenWidth / 2;
        cursorY = Settings.screenHeight / 2;
        pendingReleaseDelay = 80L;
        if (Settings.recording) {
            UdpClient.send("closeMouse");
        } else {
            InjectServer.sendMsg("closeMouse");
        }
    }

    /**
     * Only the first multi-function entry is released. Modes 0 and 1 either lift or hand over to
     * SeriesClicker. Mode 8 lifts only when the injector has nothing pending for the key.
     */
    private void releaseKey(int keyCode) {
        try {
            NormalKey mKey = KeyConfig.normalKeys.get(keyCode);
            if (mKey != null) {
                NormalKey.MultiFunctionKey mMultiKey = mKey.getMultiFunctionKeyList().get(0);
                if (mMultiKey.keyMode == 0 || mMultiKey.keyMode == 1) {
                    if (mMultiKey.seriesClickTimes > 0) {
                        SeriesClicker.getInstance().startMultiFunction(keyCode, mMultiKey);
                    } else {
                        InputInjector.getInstance().postTouch(keyCode, MotionEvent.ACTION_UP, 0.0F, 0.0F);
                    }
                } else if (mMultiKey.keyMode == 8) {
                    if (! InputInjector.getInstance().hasPendingKey(keyCode)) {
                        InputInjector.getInstance().postTouch(keyCode, MotionEvent.ACTION_UP, 0.0F, 0.0F);
                    }
                }

                // The copy key uses pointer id keyCode + 2000 and follows the same mode rules.
                if (mKey.currentSelect == 0 && mMultiKey.copyNormalKey != null) {
                    if (mMultiKey.copyNormalKey.keyMode == 0 || mMultiKey.copyNormalKey.keyMode == 1) {
                        if (mMultiKey.copyNormalKey.seriesClickTimes > 0) {
                            SeriesClicker.getInstance().startCopy(keyCode + 2000, mMultiKey.copyNormalKey);
                        } else {
                            InputInjector.getInstance().postTouch(keyCode + 2000, MotionEvent.ACTION_UP, 0.0F, 0.0F);
                        }
                    } else if (mMultiKey.copyNormalKey.keyMode == 8) {
                        if (! InputInjector.getInstance().hasPendingKey(keyCode + 2000)) {
                            InputInjector.getInstance().postTouch(keyCode + 2000, MotionEvent.ACTION_UP, 0.0F, 0.0F);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 在光标位置模拟一次向下滑动
    private void startDownSwipe() {
        // Only the first scroll event starts a swipe. Events that arrive while it runs only feed
        // updateDownFrameRate, which raises downSpeedFactor for the big steps that are still
        // pending.
        if (!MultiTouchHandler.scrollDownActive) {
            MultiTouchHandler.scrollDownActive = true;
            updateDownFrameRate(true);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dragX = cursorX;
                        dragY = cursorY;

                        try {
                            InputInjector.getInstance().injectDirect(9018, MotionEvent.ACTION_DOWN, dragX, dragY);
                            Thread.sleep(16L);
                            dragY += 1;
                            InputInjector.getInstance().injectDirect(9018, MotionEvent.ACTION_MOVE, dragX, dragY);
                            Thread.sleep(16L);
                            dragY += 2;
                            InputInjector.getInstance().injectDirect(9018, MotionEvent.ACTION_MOVE, dragX, dragY);
                            Thread.sleep(16L);
                            dragY += smallStep;
                            InputInjector.getInstance().injectDirect(9018, MotionEvent.ACTION_MOVE, dragX, dragY);
                            Thread.sleep(16L);
                            // Total travel is 1 + 2 + smallStep + 5 × bigStep × factor. With the
                            // default steps and factor 1 that is 1 + 2 + 4 + 60 = 67 px. The
                            // factor is read again at each step, so faster scrolling bends the
                            // later part of the swipe.
                            dragY = (int) (dragY + bigStep * downSpeedFactor);
                            InputInjector.getInstance().injectDirect(9018, MotionEvent.ACTION_MOVE, dragX, dragY);
                            Thread.sleep(16L);
                            dragY = (int) (dragY + bigStep * downSpeedFactor);
                            InputInjector.getInstance().injectDirect(9018, MotionEvent.ACTION_MOVE, dragX, dragY);
                            Thread.sleep(16L);
                            dragY = (int) (dragY + bigStep * downSpeedFactor);
                            InputInjector.getInstance().injectDirect(9018, MotionEvent.ACTION_MOVE, dragX, dragY);
                            Thread.sleep(16L);
                            dragY = (int) (dragY + bigStep * downSpeedFactor);
                            InputInjector.getInstance().injectDirect(9018, MotionEvent.ACTION_MOVE, dragX, dragY);
                            Thread.sleep(16L);
                            dragY = (int) (dragY + bigStep * downSpeedFactor);
                            InputInjector.getInstance().injectDirect(9018, MotionEvent.ACTION_MOVE, dragX, dragY);
                            Thread.sleep(16L);
                            InputInjector.getInstance().injectDirect(9018, MotionEvent.ACTION_UP, 0.0F, 0.0F);
                            // The flag is cleared 50 ms after the up event, so a new swipe cannot
                            // start during that gap.
                            Thread.sleep(50L);
                            MultiTouchHandler.scrollDownActive = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        Logger.logError(e.toString());
                    }

                }
            })).start();
        } else {
            updateDownFrameRate(false);
        }
    }

    // 在光标位置模拟一次向上滑动
    private void startUpSwipe() {
        // Mirror of startDownSwipe with id 9019 moving upward. Later scroll events only feed
        // updateUpFrameRate.
        if (!MultiTouchHandler.scrollUpActive) {
            MultiTouchHandler.scrollUpActive = true;
            updateUpFrameRate(true);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        swipeUpX = cursorX;
                        swipeUpY = cursorY;

                        try {
                            InputInjector.getInstance().injectDirect(9019, MotionEvent.ACTION_DOWN, swipeUpX, swipeUpY);
                            Thread.sleep(16L);
                            swipeUpY -= 1;
                            InputInjector.getInstance().injectDirect(9019, MotionEvent.ACTION_MOVE, swipeUpX, swipeUpY);
                            Thread.sleep(16L);
                            swipeUpY -= 2;
                            InputInjector.getInstance().injectDirect(9019, MotionEvent.ACTION_MOVE, swipeUpX, swipeUpY);
                            Thread.sleep(16L);
                            swipeUpY -= smallStep;
                            InputInjector.getInstance().injectDirect(9019, MotionEvent.ACTION_MOVE, swipeUpX, swipeUpY);
                            Thread.sleep(16L);
                            swipeUpY = (int) (swipeUpY - bigStep * upSpeedFactor);
                            InputInjector.getInstance().injectDirect(9019, MotionEvent.ACTION_MOVE, swipeUpX, swipeUpY);
                            Thread.sleep(16L);
                            swipeUpY = (int) (swipeUpY - bigStep * upSpeedFactor);
                            InputInjector.getInstance().injectDirect(9019, MotionEvent.ACTION_MOVE, swipeUpX, swipeUpY);
                            Thread.sleep(16L);
                            swipeUpY = (int) (swipeUpY - bigStep * upSpeedFactor);
                            InputInjector.getInstance().injectDirect(9019, MotionEvent.ACTION_MOVE, swipeUpX, swipeUpY);
                            Thread.sleep(16L);
                            swipeUpY = (int) (swipeUpY - bigStep * upSpeedFactor);
                            InputInjector.getInstance().injectDirect(9019, MotionEvent.ACTION_MOVE, swipeUpX, swipeUpY);
                            Thread.sleep(16L);
                            swipeUpY = (int) (swipeUpY - bigStep * upSpeedFactor);
                            InputInjector.getInstance().injectDirect(9019, MotionEvent.ACTION_MOVE, swipeUpX, swipeUpY);
                            Thread.sleep(16L);
                            InputInjector.getInstance().injectDirect(9019, MotionEvent.ACTION_UP, 0.0F, 0.0F);
                            Thread.sleep(50L);
                            MultiTouchHandler.scrollUpActive = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        Logger.logError(e.toString());
                    }

                }
            })).start();
        } else {
            updateUpFrameRate(false);
        }
    }

    private void sendCursorPosition() {
        mouseEvent.x = cursorX;
        mouseEvent.y = cursorY;
        if (Settings.recording) {
            UdpClient.send("move_mouse#" + serializer.toJson(mouseEvent));
        } else {
            InjectServer.sendMsg("move_mouse#" + serializer.toJson(mouseEvent));
        }

    }

    private void pressCursorButton() {
        // The flag keeps repeated down events from starting a second press on pointer 9006.
        if (!MultiTouchHandler.leftButtonPressed) {
            MultiTouchHandler.leftButtonPressed = true;
            InputInjector.getInstance().postTouch(9006, MotionEvent.ACTION_DOWN, cursorX, cursorY);
        }
    }

    private void dragCursorButton() {
        if (MultiTouchHandler.leftButtonPressed) {
            InputInjector.getInstance().postTouch(9006, MotionEvent.ACTION_MOVE, this.cursorX, this.cursorY);
        }
    }

    private void releaseCursorButton() {
        if (MultiTouchHandler.leftButtonPressed) {
            MultiTouchHandler.leftButtonPressed = false;
            InputInjector.getInstance().postTouch(9006, MotionEvent.ACTION_UP, 0.0F, 0.0F);
        }
    }

    private void releaseRightButton() {
        if (MultiTouchHandler.rightButtonPressed) {
            MultiTouchHandler.rightButtonPressed = false;
            InputInjector.getInstance().postTouch(9007, MotionEvent.ACTION_UP, 0.0F, 0.0F);
        }
    }

    /**
     * 鼠标移动：光标显示时移动光标，否则转为屏幕滑动
     */
    public void onMouseMove(float dx, float dy) {
        if (Settings.stopped) {
            moveCursor(dx, dy);
        } else {
            routeMouseMove(dx, dy);
        }
    }

    /**
     * 这是普通的按键拖动屏幕
     */
    public void moveNomSlide(int keyCode, float dx, float dy) {
        NormalKey key = KeyConfig.normalKeys.get(keyCode);
        if (key != null) {
            if (key.multiFunctionKeyList != null && key.multiFunctionKeyList.size() > 0) {
                // An index at or past the list size falls back to entry 0.
                NormalKey.MultiFunctionKey mMultiFunctionKey = key.multiFunctionKeyList.get(key.currentSelect >= key.multiFunctionKeyList.size() ? 0 : key.currentSelect);
                // Mode 7 drags the key's own pointer. Modes 12 and 14 only accumulate deltas for
                // fpsTickRunnable to apply, and other modes ignore movement.
                if (mMultiFunctionKey.keyMode != 7) {
                    if (mMultiFunctionKey.keyMode == 12 || mMultiFunctionKey.keyMode == 14) {
                        MoveState state = moveState;
                        state.accumX = (int) (state.accumX + dx);
                        state.accumY = (int) (state.accumY + dy);
                    }
                } else {
                    NormalKey.NomMoveRelateProp moveProp = mMultiFunctionKey.nomMoveRelateProp;
                    if (moveProp != null) {
                        int screenRange = moveProp.screenRange;
                        int continuity = moveProp.continuity;
                        int opposite = moveProp.opposite;
                        float speed = (float) moveProp.sensitivity;
                        int radiusSize = moveProp.radiusSize;
                        int borderRelease = moveProp.borderRelease;
                        // Step = 0.02 × delta × sensitivity. A 10-count move at sensitivity 50
                        // moves 10 px, and opposite != 0 reverses it.
                        float stepX = 0.02F * dx * speed;
                        float stepY = 0.02F * dy * speed;
                        float endPosX;
                        float endPosY;
                        if (opposite == 0) {
                            endPosX = mMultiFunctionKey.moveX + stepX;
                            endPosY = mMultiFunctionKey.moveY + stepY;
                        } else {
                            endPosX = mMultiFunctionKey.moveX - stepX;
                            endPosY = mMultiFunctionKey.moveY - stepY;
                        }
                        if (screenRange == 1) {
                            // screenRange 1 with borderRelease 1: crossing the border rectangle
                            // lifts after 48 ms, presses again at the key's position, and restarts
                            // the step from there. For the two named packages the pointer id is
                            // first moved by 200.
                            if (borderRelease == 1 && (endPosX >= (float) Settings.borderMaxX || endPosX <= (float) Settings.borderMinX || endPosY >= (float) Settings.borderMaxY || endPosY <= (float) Settings.borderMinY)) {
                                InputInjector.getInstance().postTouchDelayed(moveProp.slideCode, MotionEvent.ACTION_UP, 0.0F, 0.0F, 48L);
                                if (!AppEnv.packageName.equals("com.tencent.tmgp.pubgm") && !AppEnv.packageName.equals("com.tencent.tmgp.pubgmhd")) {
                                    InputInjector.getInstance().postTouch(moveProp.slideCode, MotionEvent.ACTION_DOWN, mMultiFunctionKey.position.X, mMultiFunctionKey.position.Y);
                                } else {
                                    moveProp.slideCode += 200;
                                    InputInjector.getInstance().postTouch(moveProp.slideCode, MotionEvent.ACTION_DOWN, mMultiFunctionKey.position.X, mMultiFunctionKey.position.Y);
                                }
                                if (opposite == 0) {
                                    endPosX = mMultiFunctionKey.position.X + stepX;
                                    endPosY = mMultiFunctionKey.position.Y + stepY;
                                } else {
                                    endPosX = mMultiFunctionKey.position.X - stepX;
                                    endPosY = mMultiFunctionKey.position.Y - stepY;
                                }
                            }

                            InputInjector.getInstance().postTouch(moveProp.slideCode, MotionEvent.ACTION_MOVE, endPosX, endPosY);
                        } else if (screenRange == 2) {
                            if (continuity == 0) {
                                // continuity 0 pins the point to the circle's edge along the same
                                // direction. With center (100,100), target (130,140) and radius
                                // 25, the distance is 50, so the point becomes (115,120). Values
                                // are truncated to int.
                                double distanceFromCenter = Math.sqrt(Math.pow((double) (endPosX - mMultiFunctionKey.position.X), 2.0) + Math.pow((double) (endPosY - mMultiFunctionKey.position.Y), 2.0));
                                if (distanceFromCenter > (double) radiusSize) {
                                    endPosX = (float) ((int) ((double) mMultiFunctionKey.position.X + (double) ((endPosX - mMultiFunctionKey.position.X) * (float) radiusSize) / distanceFromCenter));
                                    endPosY = (float) ((int) ((double) mMultiFunctionKey.position.Y + (double) ((endPosY - mMultiFunctionKey.position.Y) * (float) radiusSize) / distanceFromCenter));
                                }

                                InputInjector.getInstance().postTouch(moveProp.slideCode, MotionEvent.ACTION_MOVE, endPosX, endPosY);
                            } else {
                                // Otherwise, leaving the circle lifts the pointer and presses
                                // again at the center, and only one named package gets the +200
                                // pointer id.
                                double distanceFromCenter = Math.sqrt(Math.pow((double) (endPosX - mMultiFunctionKey.position.X), 2.0) + Math.pow((double) (endPosY - mMultiFunctionKey.position.Y), 2.0));
                                if (distanceFromCenter > (double) radiusSize) {
                                    InputInjector.getInstance().postTouchDelayed(moveProp.slideCode, MotionEvent.ACTION_UP, 0.0F, 0.0F, 48L);
                                    if (AppEnv.packageName.equals("com.tencent.tmgp.pubgm")) {
                                        moveProp.slideCode += 200;
                                        InputInjector.getInstance().postTouch(moveProp.slideCode, MotionEvent.ACTION_DOWN, mMultiFunctionKey.position.X, mMultiFunctionKey.position.Y);
                                    } else {
                                        InputInjector.getInstance().postTouch(moveProp.slideCode, MotionEvent.ACTION_DOWN, mMultiFunctionKey.position.X, mMultiFunctionKey.position.Y);
                                    }

                                    if (opposite == 0) {
                                        endPosX = mMultiFunctionKey.position.X + stepX;
                                        endPosY = mMultiFunctionKey.position.Y + stepY;
                                    } else {
                                        endPosX = mMultiFunctionKey.position.X - stepX;
                                        endPosY = mMultiFunctionKey.position.Y - stepY;
                                    }
                                }

                                InputInjector.getInstance().postTouch(moveProp.slideCode, MotionEvent.ACTION_MOVE, endPosX, endPosY);
                            }
                        }

                        // The stored move position is always updated, so the next delta starts
                        // from what was actually sent.
                        mMultiFunctionKey.updateMovePosition(endPosX, endPosY);
                    }
                }
            }
        }
    }

    class MoveState {
        int accumX;
        int accumY;
        List<ShootRecord> records = new ArrayList<>();
    }

    static class ShootRecord {
        NormalKey.FpsShoot shoot;
        int keyCode;
    }

    /**
     * 第一人称按住开镜射击
     */
    public void pressFpsShoot(int keyCode, NormalKey.FpsShoot fpsShoot, Position position) {
        if (fpsShoot.seriesClickTimes > 0) {
            SeriesClicker.ShootThread repeats = new SeriesClicker.ShootThread(keyCode, fpsShoot, position);
            repeats.start();
        } else {
            InputInjector.getInstance().postKeyEvent(keyCode, MotionEvent.ACTION_DOWN, position.X, position.Y, 16L, 0);
        }
        Mouse mMouse = KeyConfig.mouse;
        if (mMouse != null) {
            ShootRecord record = new ShootRecord();
            record.shoot = fpsShoot;
            record.keyCode = keyCode;
            moveState.records.add(record);
            HandlerHub.getInstance().handler.removeCallbacks(slideEndRunnable);
            // The view slide on 9005 is pressed once for all concurrent shoots, starting from the
            // mouse home position. Cancelling slideEndRunnable first keeps a pending lift from
            // ending it.
            if (!MultiTouchHandler.viewSliding) {
                MultiTouchHandler.viewSliding = true;
                InputInjector.getInstance().postKeyEvent(9005, MotionEvent.ACTION_DOWN, mMouse.position.X, mMouse.position.Y, 16L, 0);
                mMouse.moveX = mMouse.position.X;
                mMouse.moveY = mMouse.position.Y;
            }
        }

        // The tick is started only when the first record is added. Later presses share the same
        // running chain instead of starting a second one.
        if (moveState.records.size() == 1) {
            HandlerHub.getInstance().handler.post(fpsTickRunnable);
        }
    }

    /**
     * 第一人称按住开镜射击，松开按键
     */
    public void releaseFpsShoot(int keyCode) {
        Iterator<ShootRecord> iterator = moveState.records.iterator();

        while (iterator.hasNext()) {
            ShootRecord record = iterator.next();
            if (record.keyCode == keyCode) {
                if (record.shoot.seriesClickTimes > 0) {
                    SeriesClicker.getInstance().startFpsShoot(keyCode, record.shoot);
                } else {
                    InputInjector.getInstance().postKeyEvent(keyCode, MotionEvent.ACTION_UP, 0.0F, 0.0F, 16L, 0);
                }
                // Removing through the list while iterating is only valid because the loop breaks
                // right after. Continuing the loop would make the iterator fail.
                moveState.records.remove(record);
                break;
            }
        }

        // With no shoot left, the tick stops and the view slide is lifted 150 ms later. A new
        // press within that time cancels the lift.
        if (moveState.records.isEmpty()) {
            HandlerHub.getInstance().handler.removeCallbacks(fpsTickRunnable);
            if (MultiTouchHandler.viewSliding) {
                HandlerHub.getInstance().handler.postDelayed(slideEndRunnable, 150L);
            }
        }

    }

    public void cancelShoot(int keyCode) {
        Iterator<ShootRecord> iterator = moveState.records.iterator();

        while (iterator.hasNext()) {
            ShootRecord record = iterator.next();
            if (record.keyCode == keyCode) {
                moveState.records.remove(record);
                // This removes every pending what-44 message, which also stops slide sequences
                // that belong to other keys.
                HandlerHub.getInstance().handler.removeMessages(44);
                InputInjector.getInstance().postTouchDelayed(keyCode, MotionEvent.ACTION_UP, 0.0F, 0.0F, 16L);
                break;
            }
        }

        if (moveState.records.isEmpty()) {
            HandlerHub.getInstance().handler.removeCallbacks(fpsTickRunnable);
            if (MultiTouchHandler.viewSliding) {
                HandlerHub.getInstance().handler.postDelayed(slideEndRunnable, 150L);
            }
        }

    }

    public void fireSpreadShots(int keyCode, NormalKey.MultiFunctionKey multiFunctionKey) {
        NormalKey.NomMoveRelateProp moveProp = multiFunctionKey.nomMoveRelateProp;
        Position position = multiFunctionKey.position;
        if (moveProp != null) {
            int radiusSize = moveProp.radiusSize;
            int opposite = moveProp.opposite;
            int screenRange = moveProp.screenRange;
            float centerX = (float) (Settings.screenWidth / 2);
            float centerY = (float) (Settings.screenHeight / 2);
            // Direction from the screen center, divided by half the height, and capped at length
            // 1. With a 2400×1080 screen and the cursor at (1740,540), this gives (600/540, 0) =
            // (1.11, 0), which is capped to (1, 0). With radius 200 the last point is position.X +
            // 200.
            float dirX = ((float) cursorX - centerX) / centerY;
            float dirY = ((float) cursorY - centerY) / centerY;
            float distance = (float) Math.sqrt(Math.pow(dirX, 2.0) + Math.pow(dirY, 2.0));
            if (distance > 1.0F) {
                dirX /= distance;
                dirY /= distance;
            }

            // Full-screen range uses half the screen height as the radius.
            if (screenRange == 1) {
                radiusSize = (int) centerY;
            }

            if (opposite == 1) {
                dirY = -dirY;
                dirX = -dirX;
            }

            // Five moves at 2%, 4%, 50%, 80% and 100% of the radius, each posted with a 25 ms
            // delay.
            InputInjector.getInstance().postTouchDelayed(keyCode, MotionEvent.ACTION_MOVE, position.X + 0.02F * dirX * (float) radiusSize, position.Y + 0.02F * dirY * (float) radiusSize, 25L);
            InputInjector.getInstance().postTouchDelayed(keyCode, MotionEvent.ACTION_MOVE, position.X + 0.04F * dirX * (float) radiusSize, position.Y + 0.04F * dirY * (float) radiusSize, 25L);
            InputInjector.getInstance().postTouchDelayed(keyCode, MotionEvent.ACTION_MOVE, position.X + 0.5F * dirX * (float) radiusSize, position.Y + 0.5F * dirY * (float) radiusSize, 25L);
            InputInjector.getInstance().postTouchDelayed(keyCode, MotionEvent.ACTION_MOVE, position.X + 0.8F * dirX * (float) radiusSize, position.Y + 0.8F * dirY * (float) radiusSize, 25L);
            InputInjector.getInstance().postTouchDelayed(keyCode, MotionEvent.ACTION_MOVE, position.X + dirX * (float) radiusSize, position.Y + dirY * (float) radiusSize, 25L);
        }
    }

    /**
     * 第一人称开镜射击，此方式跟随鼠标移动
     */
    public void pressFpsSwitch(int keyCode, Position position, ZFpsSwitchHelper fpsSwitchHelper) {
        // Like pressFpsShoot, except the record gets a fresh FpsShoot that carries the mouse's
        // current move sensitivity and the switch helper used by fpsTickRunnable.
        InputInjector.getInstance().postKeyEvent(keyCode, MotionEvent.ACTION_DOWN, position.X, position.Y, 16L, 0);
        Mouse mMouse = KeyConfig.mouse;
        if (mMouse != null) {
            HandlerHub.getInstance().handler.removeCallbacks(slideEndRunnable);
            ShootRecord record = new ShootRecord();
            NormalKey.FpsShoot shoot = new NormalKey.FpsShoot();
            shoot.moveSens = (int) mMouse.mouseMoveHelper.curMoveSens;
            shoot.fpsSwitchHelper = fpsSwitchHelper;
            record.shoot = shoot;
            record.keyCode = keyCode;
            moveState.records.add(record);
            if (!MultiTouchHandler.viewSliding) {
                MultiTouchHandler.viewSliding = true;
                InputInjector.getInstance().postKeyEvent(9005, MotionEvent.ACTION_DOWN, mMouse.position.X, mMouse.position.Y, 16L, 0);
                mMouse.moveX = mMouse.position.X;
                mMouse.moveY = mMouse.position.Y;
            }
        }

        if (moveState.records.size() == 1) {
            HandlerHub.getInstance().handler.post(fpsTickRunnable);
        }

        WeaponsDepot.WeaponInfo weaponInfo = fpsSwitchHelper.curWeaponInfo;
        if (weaponInfo != null && weaponInfo.continuous > 0) {
            // Weapons with continuous > 0 start a repeating slide that begins at step 1, so the
            // first cycle skips the down event already posted above.
            runSlideStep(new HandlerHub.SlideStep(keyCode, 1, weaponInfo.continuous, position));
        }

    }

    /**
     * Four-step cycle on what-44 messages: down, move (16 ms), move (16 ms), move (2 ms), then up
     * and wait `interval` ms before step 0 again. It repeats until the what-44 messages are
     * removed, as cancelShoot does.
     */
    public void runSlideStep(HandlerHub.SlideStep slideStep) {
        Message message = Message.obtain();
        message.what = 44;
        message.obj = slideStep;
        switch (slideStep.step) {
            case 0:
                ++slideStep.step;
                InputInjector.getInstance().postTouch(slideStep.keyCode, MotionEvent.ACTION_DOWN, slideStep.position.X, slideStep.position.Y);
                HandlerHub.getInstance().handler.sendMessageDelayed(message, 16L);
                break;
            case 1:
                ++slideStep.step;
                InputInjector.getInstance().postTouch(slideStep.keyCode, MotionEvent.ACTION_MOVE, slideStep.position.X, slideStep.position.Y);
                HandlerHub.getInstance().handler.sendMessageDelayed(message, 16L);
                break;
            case 2:
                ++slideStep.step;
                InputInjector.getInstance().postTouch(slideStep.keyCode, MotionEvent.ACTION_MOVE, slideStep.position.X, slideStep.position.Y);
                HandlerHub.getInstance().handler.sendMessageDelayed(message, 2L);
                break;
            case 3:
                slideStep.step = 0;
                InputInjector.getInstance().postTouch(slideStep.keyCode, MotionEvent.ACTION_UP, 0.0F, 0.0F);
                HandlerHub.getInstance().handler.sendMessageDelayed(message, (long) slideStep.interval);
        }

    }

    public boolean handleToggleKey(int keyCode, int action) {
        boolean handled = false;
        // Key 9011 is consumed for every action, but it acts only on down. Everything held is
        // released before the cursor mode flips, so no touch stays down across the switch.
        if (keyCode == 9011) {
            if (action == MotionEvent.ACTION_DOWN) {
                releaseAllFps();
                releaseKey(9006);
                releaseKey(9007);
                releaseCursorButton();
                releaseRightButton();
                Settings.stopped = !Settings.stopped;
                if (Settings.stopped) {
                    mouseEvent.x = cursorX;
                    mouseEvent.y = cursorY;
                    if (Settings.recording) {
                        UdpClient.send("showMouse#" + serializer.toJson(mouseEvent));
                    } else {
                        InjectServer.sendMsg("showMouse#" + serializer.toJson(mouseEvent));
                    }
                } else {
                    // Leaving cursor mode recenters the cursor and makes the next view press wait
                    // 80 ms longer.
                    cursorX = Settings.screenWidth / 2;
                    cursorY = Settings.screenHeight / 2;
                    pendingReleaseDelay = 80L;
                    if (Settings.recording) {
                        UdpClient.send("closeMouse");
                    } else {
                        InjectServer.sendMsg("closeMouse");
                    }
                }
            }
            handled = true;
        }
        return handled;
    }

    public void clearPendingTasks() {
        // Cancels pending releases and the tick and drops all shoot records, without posting any
        // up events.
        HandlerHub.getInstance().handler.removeCallbacks(this.releaseDownRunnable);
        HandlerHub.getInstance().handler.removeCallbacks(this.releaseUpRunnable);
        HandlerHub.getInstance().handler.removeCallbacks(this.releaseJoystickRunnable);
        HandlerHub.getInstance().handler.removeCallbacks(this.slideEndRunnable);
        HandlerHub.getInstance().handler.removeCallbacks(this.fpsTickRunnable);
        moveState.records.clear();
    }

    /**
     * 按键事件：处理光标开关键以及光标模式下的鼠标按键，返回是否已处理
     */
    public boolean onKeyEvent(int keyCode, int action) {
        boolean handled;
        if (handleToggleKey(keyCode, action)) {
            handled = true;
        } else {
            if (Settings.stopped) {
                // In cursor mode the left button drives pointer 9006 and is consumed. The right
                // button updates aim state but returns false, so the key is still processed
                // elsewhere.
                if (keyCode == 9006) {
                    onMouseButton(action);
                    return true;
                }
                if (keyCode == 9007) {
                    onMouseButtonState(action);
                    return false;
                }
                if (keyCode == 9018) {
                    handleFpsScroll(true, action);
                    return true;
                }
                if (keyCode == 9019) {
                    handleFpsScroll(false, action);
                    return true;
                }
                if (KeyConfig.mouseSwitchKey != null) {
                    List<String> keyOne = KeyConfig.mouseSwitchKey.keyOne;
                    List<String> keyTwo = KeyConfig.mouseSwitchKey.keyTwo;
                    String keyName = KeyConfig.keyNames.get(keyCode);
                    // keyOne hides the cursor on key up while in cursor mode, and shows it on key
                    // down outside cursor mode. keyTwo acts like the 9011 toggle. A key with no
                    // name matches neither list.
                    if (keyOne != null && keyOne.contains(keyName)) {
                        if (action == MotionEvent.ACTION_UP) {
                            hideCursor();
                            return false;
                        }
                    } else if (keyTwo != null && keyTwo.contains(keyName)) {
                        handleToggleKey(9011, action);
                        return false;
                    }
                }
            } else if (KeyConfig.mouseSwitchKey != null) {
                List<String> keyOne = KeyConfig.mouseSwitchKey.keyOne;
                List<String> keyTwo = KeyConfig.mouseSwitchKey.keyTwo;
                String keyName = KeyConfig.keyNames.get(keyCode);
                if (keyOne != null && keyOne.contains(keyName)) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        showCursor();
                        return false;
                    }
                } else if (keyTwo != null && keyTwo.contains(keyName)) {
                    handleToggleKey(9011, action);
                }
            }
            handled = false;
        }
        return handled;
    }

    public void releaseQueuedKey() {
        try {
            // Releases only the first held key per call, or else the view slide. releaseDelay = 80
            // makes the next view press in moveJoystick wait 140 ms.
            if (! Settings.stopped) {
                if (MultiTouchHandler.getInstance().pressedKeys.size() > 0) {
                    int key = MultiTouchHandler.getInstance().pressedKeys.get(0);
                    MultiTouchHandler.getInstance().pressedKeys.remove(Integer.valueOf(key));
                    InputInjector.getInstance().postTouch(key, MotionEvent.ACTION_UP, 0.0F, 0.0F);
                    releaseDelay = 80L;
                } else if (MultiTouchHandler.viewSliding) {
                    MultiTouchHandler.viewSliding = false;
                    InputInjector.getInstance().postTouch(9005, MotionEvent.ACTION_UP, 0.0F, 0.0F);
                    releaseDelay = 80L;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts an absolute target to a delta. Because moveCursor scales by threshold × 0.02, the
     * cursor lands exactly on the target only when threshold is 50.
     */
    public void moveCursorTo(float x, float y) {
        onMouseMove(x - cursorX, y - cursorY);
    }

    public void onMouseButton(int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            pressCursorButton();
        } else if (action == MotionEvent.ACTION_MOVE) {
            dragCursorButton();
        } else {
            releaseCursorButton();
        }

    }

    public void moveFpsAim(int keyCode, int action) {
        // Moves are handled only while the right button is held. Down and up events always pass.
        if (action != MotionEvent.ACTION_MOVE || MultiTouchHandler.rightButtonPressed) {
            NormalKey key = KeyConfig.normalKeys.get(keyCode);
            if (key != null) {
                List<NormalKey.MultiFunctionKey> multiFunctionKeyList = key.multiFunctionKeyList;
                if (multiFunctionKeyList != null) {
                    NormalKey.MultiFunctionKey multiFunctionKey = multiFunctionKeyList.get(key.currentSelect >= multiFunctionKeyList.size() ? 0 : key.currentSelect);
                    if (multiFunctionKey != null) {
                        if (multiFunctionKey.keyMode == 7) {
                            NormalKey.NomMoveRelateProp moveProp = multiFunctionKey.nomMoveRelateProp;
                            Position position = multiFunctionKey.position;
                            if (moveProp != null) {
                                int radius = moveProp.radiusSize;
                                int opposite = moveProp.opposite;
                                int screenRange = moveProp.screenRange;
                                if (action == MotionEvent.ACTION_UP) {
                                    // On up the pointer returns to the key's center after 120 ms.
                                    InputInjector.getInstance().postTouchDelayed(keyCode, MotionEvent.ACTION_MOVE, position.X, position.Y, 120L);
                                } else {
                                    float centerX = (float) (Settings.screenWidth / 2);
                                    float centerY = (float) (Settings.screenHeight / 2);
                                    float dirX = ((float) cursorX - centerX) / centerY;
                                    float dirY = ((float) cursorY - centerY) / centerY;
                                    float distance = (float) Math.sqrt(Math.pow(dirX, 2.0) + Math.pow(dirY, 2.0));
                                    if (distance > 1.0F) {
                                        dirX /= distance;
                                        dirY /= distance;
                                    }

                                    if (screenRange == 1) {
                                        radius = (int) centerY;
                                    }

                                    if (opposite == 1) {
                                        dirX = - dirX;
                                        dirY = - dirY;
                                    }

                                    if (action == MotionEvent.ACTION_DOWN) {
                                        MessageQueue.KeyState state = MessageQueue.keyStates.get(keyCode);
                                        if (state == null) {
                                            return;
                                        }

                                        long frameTime = SystemClock.uptimeMillis() - state.lastTime;
                                        // A down event within 100 ms of the key's last recorded
                                        // time eases in through staged moves at 2%, 4%, 70% and
                                        // 100%. Otherwise it jumps straight to the edge point. A
                                        // key without a recorded state is ignored.
                                        if (frameTime <= 100L) {
                                            InputInjector.getInstance().postTouchDelayed(keyCode, MotionEvent.ACTION_MOVE, position.X + 0.02F * dirX * (float) radius, position.Y + 0.02F * dirY * (float) radius, 25L);
                                            InputInjector.getInstance().postTouchDelayed(keyCode, MotionEvent.ACTION_MOVE, position.X + 0.04F * dirX * (float) radius, position.Y + 0.04F * dirY * (float) radius, 25L);
                                            InputInjector.getInstance().postTouchDelayed(keyCode, MotionEvent.ACTION_MOVE, position.X + 0.7F * dirX * (float) radius, position.Y + 0.7F * dirY * (float) radius, 25L);
                                            InputInjector.getInstance().postTouchDelayed(keyCode, MotionEvent.ACTION_MOVE, position.X + dirX * (float) radius, position.Y + dirY * (float) radius, 25L);
                                        } else {
                                            InputInjector.getInstance().postTouch(keyCode, MotionEvent.ACTION_MOVE, position.X + dirX * (float) radius, position.Y + dirY * (float) radius);
                                        }
                                    } else {
                                        InputInjector.getInstance().postTouch(keyCode, MotionEvent.ACTION_MOVE, position.X + dirX * (float) radius, position.Y + dirY * (float) radius);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    public void releaseAllFps() {
        try {
            if (MultiTouchHandler.getInstance().pressedKeys.size() > 0) {
                // Iterates over a copy, since releaseFpsShoot and the injector run while the
                // shared list is still in use. The shared list is cleared once at the end.
                List<Integer> tempList = new ArrayList<>(MultiTouchHandler.getInstance().pressedKeys);
                Iterator<Integer> iterator = tempList.iterator();

                while (iterator.hasNext()) {
                    int fpsKey = iterator.next();
                    NormalKey key = KeyConfig.normalKeys.get(fpsKey);
                    if (key != null) {
                        NormalKey.MultiFunctionKey multiFunctionKey = key.multiFunctionKeyList.get(key.currentSelect >= key.multiFunctionKeyList.size() ? 0 : key.currentSelect);
                        if (multiFunctionKey != null) {
                            InputInjector.getInstance().postTouch(fpsKey, MotionEvent.ACTION_UP, 0.0F, 0.0F);
                            // Only mode 12 keys have a shoot record to release. Other keys just
                            // get an up event.
                            if (multiFunctionKey.keyMode == 12) {
                                releaseFpsShoot(fpsKey);
                            }
                        }
                    }
                }

                MultiTouchHandler.getInstance().pressedKeys.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onMouseButtonState(int action) {
        // Acts only while Settings.visible is false. The first held key takes the aim, and
        // otherwise the mouse joystick does.
        if (!Settings.visible) {
            if (action == MotionEvent.ACTION_DOWN) {
                MultiTouchHandler.rightButtonPressed = true;
            } else if (action == MotionEvent.ACTION_UP) {
                MultiTouchHandler.rightButtonPressed = false;
            }
            if (MultiTouchHandler.getInstance().pressedKeys.size() > 0) {
                moveFpsAim(MultiTouchHandler.getInstance().pressedKeys.get(0), action);
            } else {
                onJoystickEvent(action);
            }
        }
    }

    /**
     * 最终的移动处理方法
     */
    private void moveJoystick(float dx, float dy) {
        if (KeyConfig.mouse != null) {
            float moveSens = KeyConfig.mouse.mouseMoveHelper.curMoveSens;
            float srcX = KeyConfig.mouse.position.X;
            float srcY = KeyConfig.mouse.position.Y;
            if (! MultiTouchHandler.viewSliding) {
                MultiTouchHandler.viewSliding = true;
                KeyConfig.mouse.slideCode = 9005;
                if (pendingReleaseDelay != 0L) {
                    // The first move after the view pointer was lifted presses 9005 with a delay,
                    // so it does not collide with the preceding up event. After hideCursor the
                    // delay is 80 + 60 = 140 ms. After releaseQueuedKey it is 80 + 60 = 140 ms.
                    // Otherwise it is 60 ms. Both delays are consumed here.
                    InputInjector.getInstance().postTouchDelayed(9005, MotionEvent.ACTION_DOWN, srcX, srcY, pendingReleaseDelay + 60L);
                } else {
                    InputInjector.getInstance().postKeyEvent(9005, MotionEvent.ACTION_DOWN, srcX, srcY, releaseDelay + 60L, 0);
                }

                releaseDelay = 0L;
                pendingReleaseDelay = 0L;
                KeyConfig.mouse.updateMovePosition(srcX, srcY);
            }

            float stepX = 0.02F * dx * moveSens;
            float stepY = 0.02F * dy * moveSens;
            float endX = KeyConfig.mouse.moveX + stepX;
            float endY = KeyConfig.mouse.moveY + stepY;
            if (KeyConfig.mouse.mouseMode == 1) {
                // In border mode, crossing the configured rectangle lifts the pointer after 48 ms
                // and restarts it from the home position plus the current step. While
                // borderPending is set, moves are not posted until borderReleaseRunnable has
                // pressed again.
                if ((KeyConfig.mouse.borderRelease == 1) && (endX >= (float) Settings.borderMaxX || endX <= (float) Settings.borderMinX || endY >= (float) Settings.borderMaxY || endY <= (float) Settings.borderMinY)) {
                    InputInjector.getInstance().postTouchDelayed(KeyConfig.mouse.slideCode, MotionEvent.ACTION_UP, 0.0F, 0.0F, 48L);
                    endX = srcX + stepX;
                    endY = srcY + stepY;
                    KeyConfig.mouse.updateMovePosition(endX, endY);
                    if (this.borderPending) {
                        HandlerHub.getInstance().handler.post(this.borderReleaseRunnable);
                    } else {
                        this.borderPending = true;
                        if (AppEnv.isDelayed()) {
                            HandlerHub.getInstance().handler.postDelayed(this.borderReleaseRunnable, 100L);
                        } else {
                            HandlerHub.getInstance().handler.post(this.borderReleaseRunnable);
                        }
                    }
                }
            } else {
                // In circle mode the limit is radiusSize measured from the home position, not from
                // the screen edges.
                double distanceFromCenter = Math.sqrt(Math.pow(endX - srcX, 2.0) + Math.pow(endY - srcY, 2.0));
                if (distanceFromCenter > KeyConfig.mouse.radiusSize) {
                    InputInjector.getInstance().postTouchDelayed(KeyConfig.mouse.slideCode, MotionEvent.ACTION_UP, 0.0F, 0.0F, 48L);
                    endX = srcX + stepX;
                    endY = srcY + stepY;

                    KeyConfig.mouse.updateMovePosition(endX, endY);
                    if (this.borderPending) {
                        HandlerHub.getInstance().handler.post(this.borderReleaseRunnable);
                    } else {
                        this.borderPending = true;
                        if (AppEnv.isDelayed()) {
                            HandlerHub.getInstance().handler.postDelayed(this.borderReleaseRunnable, 100L);
                        } else {
                            HandlerHub.getInstance().handler.post(this.borderReleaseRunnable);
                        }
                    }
                }
            }

            if (! this.borderPending) {
                InputInjector.getInstance().postTouch(KeyConfig.mouse.slideCode, MotionEvent.ACTION_MOVE, endX, endY);
                KeyConfig.mouse.updateMovePosition(endX, endY);
                HandlerHub.getInstance().handler.removeCallbacks(this.slideEndRunnable);
                // Every posted move pushes slideEndRunnable 150 ms further out, so the view
                // pointer lifts after 150 ms without movement.
                HandlerHub.getInstance().handler.postDelayed(this.slideEndRunnable, 150L);
            }

        }
    }

    /**
     * 鼠标摇杆事件，在onMouseButtonState中被调用
     */
    public void onJoystickEvent(int action) {
        if (KeyConfig.mouseRocker != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                float dx = cursorX - Settings.screenWidth / 2;
                float dy = cursorY - Settings.screenHeight / 2;
                double distance = Math.sqrt(Math.pow(dx, 2.0) + Math.pow(dy, 2.0));
                int startX = (int) KeyConfig.mouseRocker.position.X;
                int startY = (int) KeyConfig.mouseRocker.position.Y;
                // The end point lies on the rocker circle, pointing the same way as the cursor
                // points from the screen center.
                float endX = (float) (dx / distance * KeyConfig.mouseRocker.radiusSize);
                float endY = (float) (dy / distance * KeyConfig.mouseRocker.radiusSize);
                HandlerHub.getInstance().handler.removeCallbacks(releaseJoystickRunnable);
                if (!MultiTouchHandler.rockerPressed) {
                    MultiTouchHandler.rockerPressed = true;
                    InputInjector.getInstance().postTouch(9008, MotionEvent.ACTION_DOWN, startX, startY);
                    // On the first press, four staged moves follow, each delayed by 100 −
                    // mouseSpeed ms. A mouseSpeed of 40 gives 60 ms. A cursor exactly at the
                    // center sends only the press.
                    if (distance != 0.0) {
                        int speed = KeyConfig.mouseRocker.mouseSpeed;
                        InputInjector.getInstance().postTouchDelayed(9008, MotionEvent.ACTION_MOVE, startX + endX * 0.02F, startY + endY * 0.02F, 100 - speed);
                        InputInjector.getInstance().postTouchDelayed(9008, MotionEvent.ACTION_MOVE, startX + endX * 0.04F, startY + endY * 0.04F, 100 - speed);
                        InputInjector.getInstance().postTouchDelayed(9008, MotionEvent.ACTION_MOVE, startX + endX * 0.7F, startY + endY * 0.7F, 100 - speed);
                        InputInjector.getInstance().postTouchDelayed(9008, MotionEvent.ACTION_MOVE, startX + endX, startY + endY, 100 - speed);
                    }
                } else if (distance != 0.0) {
                    InputInjector.getInstance().postTouch(9008, MotionEvent.ACTION_MOVE, startX + endX, startY + endY);
                }

                lastJoystickDistance = distance;
                joystickArmed = true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (MultiTouchHandler.rightButtonPressed && MultiTouchHandler.rockerPressed) {
                    float dx = cursorX - Settings.screenWidth / 2;
                    float dy = cursorY - Settings.screenHeight / 2;
                    double distance = Math.sqrt(Math.pow(dx, 2.0) + Math.pow(dy, 2.0));
                    int startX = (int) KeyConfig.mouseRocker.position.X;
                    int startY = (int) KeyConfig.mouseRocker.position.Y;
                    int moveX = (int) ((double) startX + dx / distance * (double) KeyConfig.mouseRocker.radiusSize);
                    int moveY = (int) ((double) startY + dy / distance * (double) KeyConfig.mouseRocker.radiusSize);
                    // A cursor exactly at the center has no direction, so the rocker stays put.
                    if (distance != 0.0) {
                        InputInjector.getInstance().postTouch(9008, MotionEvent.ACTION_MOVE, moveX, moveY);
                    }
                    if (joystickArmed) {
                        // The joystick stays armed only while every move keeps the cursor within 5
                        // px of its distance at press time.
                        joystickArmed = Math.abs(distance - lastJoystickDistance) < 5.0;
                    }
                }
            } else if (action == MotionEvent.ACTION_UP && MultiTouchHandler.rockerPressed) {
                if (joystickArmed) {
                    int halfScreen = Settings.screenHeight / 2;
                    // An armed joystick keeps its pointer down after release for a time
                    // proportional to the distance: distance / halfHeight × 3000 ms, capped at
                    // 3000. At half the screen height of 540 and a distance of 270, that is 1500
                    // ms. An unarmed joystick lifts immediately.
                    if (lastJoystickDistance >= halfScreen) {
                        HandlerHub.getInstance().handler.postDelayed(releaseJoystickRunnable, 3000L);
                    } else {
                        HandlerHub.getInstance().handler.postDelayed(releaseJoystickRunnable, (long) (lastJoystickDistance / halfScreen * 3000.0D));
                    }
                } else {
                    MultiTouchHandler.rockerPressed = false;
                    InputInjector.getInstance().postTouch(9008, MotionEvent.ACTION_UP, 0.0F, 0.0F);
                }
            }

        }
    }

}
