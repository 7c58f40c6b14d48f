package com.zennemex.injectmotionevent.dispatch2;

import android.view.MotionEvent;

import com.zennemex.injectmotionevent.bean.NormalKey;
import com.zennemex.injectmotionevent.bean.Position;
import com.zennemex.injectmotionevent.dispatch.InputInjector;
import com.zennemex.injectmotionevent.input.MultiTouchHandler;
import com.zennemex.injectmotionevent.util.Settings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Turns a mapped key's down and up into touches by the key mode of its current function (the
 * two-key pairs are GroupKeyDispatcher's). Touches of a mode 2 or 6 function are steered by its
 * rocker keys while it is held.
 */
public class KeyDispatcher {
    private static final KeyDispatcher instance = new KeyDispatcher();

    private final Set<Integer> heldKeys = new HashSet<>();
    /**
     * The touches that rocker keys steer, by touch id.
     */
    private final Map<Integer, NormalKey.MultiFunctionKey> rockerBindings = new HashMap<>();
    private final Random random = new Random();

    public static KeyDispatcher getInstance() {
        return instance;
    }

    private KeyDispatcher() {}

    /**
     * Records the key as held or released and returns its current function (entry 0 when
     * currentSelect is out of range); null when the key is unmapped or steered a bound rocker.
     */
    private NormalKey.MultiFunctionKey track(int keycode, boolean down) {
        if (down) {
            heldKeys.add(keycode);
        } else {
            heldKeys.remove(keycode);
        }
        NormalKey key = KeyMapManager.normalKeys.get(keycode);
        if (steerBoundRockers(keycode) || key == null) {
            return null;
        }
        return key.multiFunctionKeyList.get(key.currentSelect >= key.multiFunctionKeyList.size() ? 0 : key.currentSelect);
    }

    /**
     * A rocker key of a bound touch moves that touch; returns whether the key was one.
     */
    private boolean steerBoundRockers(int keycode) {
        boolean steered = false;
        for (Map.Entry<Integer, NormalKey.MultiFunctionKey> binding : rockerBindings.entrySet()) {
            int[] rockerKeys = binding.getValue().rockerKeys;
            for (int rockerKey : rockerKeys) {
                if (rockerKey == keycode) {
                    moveRockerKeys(binding.getKey(), binding.getValue());
                    steered = true;
                    break;
                }
            }
        }
        return steered;
    }

    public void onKeyDown(int keycode) {
        NormalKey.MultiFunctionKey multiFunctionKey = track(keycode, true);
        if (multiFunctionKey == null) {
            return;
        }
        Position position = multiFunctionKey.position;
        switch (multiFunctionKey.keyMode) {
            case 0:
            case 1:
                if (multiFunctionKey.seriesClickTimes > 0) {
                    new MultiKeySeriesClickThread(keycode, multiFunctionKey, false).start();
                } else {
                    InputInjector.getInstance().postKeyEvent(keycode, MotionEvent.ACTION_DOWN, position.X, position.Y, 0L, 0);
                }
                if (multiFunctionKey.isCopy == 1) {
                    dispatchCopyKeyEvent(keycode + 2000, MotionEvent.ACTION_DOWN, multiFunctionKey.copyNormalKey, false, multiFunctionKey);
                }
                break;
            case 2:
            case 6:
                // As a pair key's rocker function: other touches on the same rocker keys go first,
                // and two games take the press late.
                long delay = 0L;
                if (GameManager.currentGamePackage.equals("com.tencent.tmgp.pubgm")) {
                    delay = 60L;
                } else if (GameManager.currentGamePackage.equals("com.tencent.tmgp.pubgmhd")) {
                    delay = 45L;
                }
                releaseRelatedRockers(multiFunctionKey);
                InputInjector.getInstance().postKeyEvent(keycode, MotionEvent.ACTION_DOWN, position.X, position.Y, delay, 0);
                bindRelatedRocker(keycode, multiFunctionKey);
                moveRockerKeys(keycode, multiFunctionKey);
                break;
            case 3:
                GestureManager.getInstance().startMultiFunctionKey(keycode, MotionEvent.ACTION_DOWN, multiFunctionKey);
                break;
            case 7:
                MultiTouchHandler.getInstance().pressedKeys.add(keycode);
                InputInjector.getInstance().postKeyEvent(slideId(keycode, multiFunctionKey), 0, position.X, position.Y, 0L, 0);
                if (Settings.stopped) {
                    MouseController.getInstance().fireSpreadShots(keycode, multiFunctionKey);
                }
                multiFunctionKey.updateMovePosition(position.X, position.Y);
                break;
            case 8:
                InputInjector.getInstance().postKeyEvent(keycode, MotionEvent.ACTION_DOWN, position.X, position.Y, 0L, 0);
                break;
            case 10:
                startRangeClick(keycode, position.X, position.Y, multiFunctionKey.rangeClickProp);
                break;
            case 11:
                startDirectionKeyMove(keycode, position.X, position.Y, multiFunctionKey.getDirectionKey());
                break;
            case 12:
                MultiTouchHandler.getInstance().pressedKeys.add(keycode);
                multiFunctionKey.fpsShoot.fpsSwitchHelper = WeaponsMgr.getInstance().switchHelper;
                MouseController.getInstance().pressFpsShoot(keycode, multiFunctionKey.fpsShoot, position);
                break;
            case 14:
                MultiTouchHandler.getInstance().pressedKeys.add(keycode);
                MouseController.getInstance().pressFpsSwitch(keycode, position, WeaponsMgr.getInstance().switchHelper);
                break;
            default:
                break;
        }
    }

    public void onKeyUp(int keycode) {
        NormalKey.MultiFunctionKey multiFunctionKey = track(keycode, false);
        if (multiFunctionKey == null) {
            return;
        }
        switch (multiFunctionKey.keyMode) {
            case 0:
            case 1:
                if (multiFunctionKey.seriesClickTimes > 0) {
                    stopMultiKeySeriesClick(keycode, multiFunctionKey);
                } else {
                    InputInjector.getInstance().postKeyEvent(keycode, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0L, 0);
                }
                if (multiFunctionKey.isCopy == 1) {
                    dispatchCopyKeyEvent(keycode + 2000, MotionEvent.ACTION_UP, multiFunctionKey.copyNormalKey, false, multiFunctionKey);
                }
                break;
            case 2:
            case 6:
                unbindRelatedRocker(keycode, multiFunctionKey);
                InputInjector.getInstance().postKeyEvent(keycode, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0L, 0);
                break;
            case 3:
                GestureManager.getInstance().startMultiFunctionKey(keycode, MotionEvent.ACTION_UP, multiFunctionKey);
                break;
            case 7:
                MultiTouchHandler.getInstance().pressedKeys.remove(Integer.valueOf(keycode));
                InputInjector.getInstance().postKeyEvent(slideId(keycode, multiFunctionKey), 1, 0.0f, 0.0f, 0L, 0);
                break;
            case 8:
                if (!InputInjector.getInstance().hasPendingKey(keycode)) {
                    InputInjector.getInstance().postKeyEvent(keycode, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0L, 0);
                }
                break;
            case 12:
                MultiTouchHandler.getInstance().pressedKeys.remove(Integer.valueOf(keycode));
                MouseController.getInstance().releaseFpsShoot(keycode);
                break;
            case 14:
                MultiTouchHandler.getInstance().pressedKeys.remove(Integer.valueOf(keycode));
                MouseController.getInstance().cancelShoot(keycode);
                break;
            default:
                break;
        }
    }

    /**
     * A mode 7 key drags its slide touch, or in cursor mode a touch under its own keycode.
     */
    private static int slideId(int keycode, NormalKey.MultiFunctionKey multiFunctionKey) {
        return Settings.stopped || multiFunctionKey.nomMoveRelateProp == null ? keycode : multiFunctionKey.nomMoveRelateProp.slideCode;
    }

    /**
     * Clicks repeatedly at the function's position, or with copy at its copy's, at its rate.
     */
    public static class MultiKeySeriesClickThread extends SeriesClicker.ShootThread {
        public MultiKeySeriesClickThread(int keycode, NormalKey.MultiFunctionKey multiFunctionKey, boolean copy) {
            super(keycode, (copy ? multiFunctionKey.copyNormalKey : multiFunctionKey).seriesClickTimes,
                    (copy ? multiFunctionKey.copyNormalKey : multiFunctionKey).position);
        }
    }

    public void stopMultiKeySeriesClick(int keycode, NormalKey.MultiFunctionKey multiFunctionKey) {
        SeriesClicker.getInstance().startMultiFunction(keycode, multiFunctionKey);
    }

    /**
     * Presses (ACTION_DOWN) or lifts the copy's own touch by the copy's mode. A mode 8 copy lifts
     * only when nothing of it is pending, or when suspendAutoCombatKey says its original was lifted.
     */
    public void dispatchCopyKeyEvent(int id, int action, NormalKey.MultiFunctionKey copyKey, boolean suspendAutoCombatKey, NormalKey.MultiFunctionKey multiFunctionKey) {
        if (copyKey == null) {
            return;
        }
        boolean series = (copyKey.keyMode == 0 || copyKey.keyMode == 1) && copyKey.seriesClickTimes > 0;
        if (action == MotionEvent.ACTION_DOWN) {
            if (series) {
                new MultiKeySeriesClickThread(id, multiFunctionKey, true).start();
            } else {
                InputInjector.getInstance().postKeyEvent(id, MotionEvent.ACTION_DOWN, copyKey.position.X, copyKey.position.Y, 0L, 0);
            }
        } else if (series) {
            SeriesClicker.getInstance().startCopy(id, copyKey);
        } else if (copyKey.keyMode != 8 || suspendAutoCombatKey || !InputInjector.getInstance().hasPendingKey(id)) {
            InputInjector.getInstance().postKeyEvent(id, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0L, 0);
        }
    }

    public void bindRelatedRocker(int keycode, NormalKey.MultiFunctionKey multiFunctionKey) {
        if (multiFunctionKey.rockerKeys != null) {
            rockerBindings.put(keycode, multiFunctionKey);
        }
    }

    public void unbindRelatedRocker(int keycode, NormalKey.MultiFunctionKey multiFunctionKey) {
        rockerBindings.remove(keycode);
    }

    /**
     * Lifts and unbinds every touch bound to the same rocker keys as the function.
     */
    public void releaseRelatedRockers(NormalKey.MultiFunctionKey multiFunctionKey) {
        if (multiFunctionKey.rockerKeys == null) {
            return;
        }
        Iterator<Map.Entry<Integer, NormalKey.MultiFunctionKey>> iterator = rockerBindings.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, NormalKey.MultiFunctionKey> binding = iterator.next();
            if (Arrays.equals(binding.getValue().rockerKeys, multiFunctionKey.rockerKeys)) {
                InputInjector.getInstance().postTouch(binding.getKey(), MotionEvent.ACTION_UP, 0.0f, 0.0f);
                iterator.remove();
            }
        }
    }

    /**
     * Moves the touch to rockerRadius from the function's position toward the held rocker keys (up,
     * down, left, right), or back to the position when none is held.
     */
    public void moveRockerKeys(int keycode, NormalKey.MultiFunctionKey multiFunctionKey) {
        int[] rockerKeys = multiFunctionKey.rockerKeys;
        if (rockerKeys == null || rockerKeys.length < 4) {
            return;
        }
        int dx = (heldKeys.contains(rockerKeys[3]) ? 1 : 0) - (heldKeys.contains(rockerKeys[2]) ? 1 : 0);
        int dy = (heldKeys.contains(rockerKeys[1]) ? 1 : 0) - (heldKeys.contains(rockerKeys[0]) ? 1 : 0);
        float x = multiFunctionKey.position.X;
        float y = multiFunctionKey.position.Y;
        if (dx != 0 || dy != 0) {
            double length = Math.sqrt(dx * dx + dy * dy);
            x += (float) (dx / length * multiFunctionKey.rockerRadius);
            y += (float) (dy / length * multiFunctionKey.rockerRadius);
        }
        InputInjector.getInstance().postTouch(keycode, MotionEvent.ACTION_MOVE, x, y);
    }

    /**
     * Taps the given times at random points within radius of (x, y), a tap every 32 ms.
     */
    public void startRangeClick(int keycode, float x, float y, NormalKey.RangeClickProp prop) {
        for (int i = 0; i < prop.times; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            double distance = Math.sqrt(random.nextDouble()) * prop.radius;
            float tapX = (float) (x + Math.cos(angle) * distance);
            float tapY = (float) (y + Math.sin(angle) * distance);
            InputInjector.getInstance().postTouchDelayed(keycode, MotionEvent.ACTION_DOWN, tapX, tapY, i * 32L);
            InputInjector.getInstance().postTouchDelayed(keycode, MotionEvent.ACTION_UP, 0.0f, 0.0f, i * 32L + 16L);
        }
    }

    /**
     * Swipes from (x, y) by the direction's (dx, dy) in four 16 ms steps, then lifts.
     */
    public void startDirectionKeyMove(int keycode, float x, float y, NormalKey.DirectionKey directionKey) {
        InputInjector.getInstance().postTouch(keycode, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 4; step++) {
            InputInjector.getInstance().postTouchDelayed(keycode, MotionEvent.ACTION_MOVE, x + directionKey.dx * step / 4f, y + directionKey.dy * step / 4f, step * 16L);
        }
        InputInjector.getInstance().postTouchDelayed(keycode, MotionEvent.ACTION_UP, 0.0f, 0.0f, 80L);
    }
}
