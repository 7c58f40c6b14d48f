package com.zennemex.injectmotionevent.dispatch2;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.zennemex.injectmotionevent.bean.GroupKeyData;
import com.zennemex.injectmotionevent.bean.KeyRecord;
import com.zennemex.injectmotionevent.bean.NormalKey;
import com.zennemex.injectmotionevent.dispatch.InputInjector;
import com.zennemex.injectmotionevent.util.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Turns two-key combinations into mapped touches. keyRecords holds the keys currently held, newest
 * first. activeGroupKeys holds the combinations that fired and stay active until either of their
 * keys is released.
 */
public class GroupKeyDispatcher {
    private static final GroupKeyDispatcher instance = new GroupKeyDispatcher();

    private List<KeyRecord> keyRecords = new ArrayList<>();

    private List<GroupKeyData> activeGroupKeys = new ArrayList<>();


    public static GroupKeyDispatcher getInstance() {
        return instance;
    }


    private GroupKeyDispatcher() {}

    /**
     * Any equal record is dropped before the new one goes to the head, so each key is listed once
     * and the list stays ordered newest first.
     */
    private void addKeyRecord(int keycode, long downTime) {
        KeyRecord record = KeyRecord.obtain(keycode, downTime);
        if (keyRecords.contains(record)) {
            keyRecords.remove(record);
        }
        keyRecords.add(0, record);
    }

    /**
     * When retryCount is 1, this first releases whatever the held partner key (keycode) was doing
     * on its own. It then steps the group key to its next function and starts that function.
     * Exceptions are caught so a bad mapping cannot break key dispatch.
     */
    private void advanceMultiFunctionKey(NormalKey normalKey, int inputKeycode, int keycode, int groupKeycode) {
        try {
            boolean suspendAutoCombatKey = false;
            if (Settings.retryCount == 1) {
                NormalKey oldKey = KeyMapManager.normalKeys.get(keycode);
                if (oldKey != null) {
                    // A currentSelect past the end of the list falls back to 0. For example, a
                    // list shrunk to 2 entries while currentSelect is 2 reads entry 0.
                    NormalKey.MultiFunctionKey multiFunctionKey = oldKey.multiFunctionKeyList.get((oldKey.currentSelect >= oldKey.multiFunctionKeyList.size()) ? 0 : oldKey.currentSelect);
                    if (multiFunctionKey.keyMode == 3) {
                        GestureManager.getInstance().startMultiFunctionKey(keycode, MotionEvent.ACTION_UP, multiFunctionKey);
                    } else if (multiFunctionKey.keyMode == 1 || multiFunctionKey.keyMode == 0) {
                        if (multiFunctionKey.seriesClickTimes > 0) {
                            KeyDispatcher.getInstance().stopMultiKeySeriesClick(keycode, multiFunctionKey);
                        } else {
                            InputInjector.getInstance().postTouchDelayed(keycode, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0L);
                        }
                    } else if (multiFunctionKey.keyMode == 2 || multiFunctionKey.keyMode == 6) {
                        KeyDispatcher.getInstance().unbindRelatedRocker(keycode, multiFunctionKey);
                        InputInjector.getInstance().postTouchDelayed(keycode, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0L);
                    } else if (multiFunctionKey.keyMode == 8) {
                        if (!InputInjector.getInstance().hasPendingKey(keycode)) {
                            InputInjector.getInstance().postTouch(keycode, MotionEvent.ACTION_UP, 0.0f, 0.0f);
                            suspendAutoCombatKey = true;
                        }
                    }
                    if (oldKey.currentSelect == 0 && multiFunctionKey.isCopy == 1) {
                        // The copy key is offset by 2000 so its touch does not share an id with
                        // the original key's touch.
                        KeyDispatcher.getInstance().dispatchCopyKeyEvent(keycode + 2000, MotionEvent.ACTION_UP, multiFunctionKey.copyNormalKey, suspendAutoCombatKey, multiFunctionKey);
                    }
                }
            } else {
                InputInjector.getInstance().hasPendingKey(keycode + 3000);
            }
            // The selection wraps around. With 3 functions it runs 0, 1, 2, 0, and so on.
            normalKey.setCurrentSelect((normalKey.currentSelect >= normalKey.multiFunctionKeyList.size() - 1) ? 0 : (normalKey.currentSelect + 1));
            NormalKey.MultiFunctionKey nextFunctionKey = normalKey.multiFunctionKeyList.get(normalKey.currentSelect);
            if (nextFunctionKey.keyMode == 3) {
                GestureManager.getInstance().startMultiFunctionKey(groupKeycode, MotionEvent.ACTION_DOWN, nextFunctionKey);
            } else if (nextFunctionKey.keyMode == 1 || nextFunctionKey.keyMode == 0) {
                if (nextFunctionKey.seriesClickTimes > 0) {
                    new KeyDispatcher.MultiKeySeriesClickThread(groupKeycode, nextFunctionKey, false).start();
                } else {
                    InputInjector.getInstance().postTouch(groupKeycode, MotionEvent.ACTION_DOWN, (int) nextFunctionKey.position.X, (int) nextFunctionKey.position.Y);
                }
            } else if (nextFunctionKey.keyMode == 2 || nextFunctionKey.keyMode == 6) {
                // The delay depends on the current game package. Related rockers are always
                // released before the new touch goes down.
                long delay;
                if (GameManager.currentGamePackage.equals("com.tencent.tmgp.pubgm")) {
                    KeyDispatcher.getInstance().releaseRelatedRockers(nextFunctionKey);
                    delay = 60L;
                } else if (GameManager.currentGamePackage.equals("com.tencent.tmgp.pubgmhd")) {
                    KeyDispatcher.getInstance().releaseRelatedRockers(nextFunctionKey);
                    delay = 45L;
                } else {
                    KeyDispatcher.getInstance().releaseRelatedRockers(nextFunctionKey);
                    delay = 0L;
                }
                InputInjector.getInstance().postTouchDelayed(groupKeycode, MotionEvent.ACTION_DOWN, (int) nextFunctionKey.position.X, (int) nextFunctionKey.position.Y, delay);
                // The rocker is bound only after the touch is queued, so its movement follows the
                // new press.
                KeyDispatcher.getInstance().bindRelatedRocker(groupKeycode, nextFunctionKey);
                KeyDispatcher.getInstance().moveRockerKeys(groupKeycode, nextFunctionKey);
            } else if (nextFunctionKey.keyMode == 10) {
                KeyDispatcher.getInstance().startRangeClick(groupKeycode, nextFunctionKey.position.X, nextFunctionKey.position.Y, nextFunctionKey.rangeClickProp);
            } else if (nextFunctionKey.keyMode == 11) {
                KeyDispatcher.getInstance().startDirectionKeyMove(groupKeycode, nextFunctionKey.position.X, nextFunctionKey.position.Y, nextFunctionKey.getDirectionKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeKeyRecords(int keycode) {
        Iterator<KeyRecord> iterator = keyRecords.iterator();
        while (iterator.hasNext()) {
            KeyRecord next = iterator.next();
            if (next.keycode == keycode) {
                iterator.remove();
                // The record is recycled as soon as it is removed and must not be used after this
                // point.
                next.recycleUnchecked();
            }
        }
    }

    private void releaseMultiFunctionKey(int keycode) {
        try {
            NormalKey oldKey = KeyMapManager.normalKeys.get(keycode);
            if (oldKey != null) {
                // Same out-of-range fallback to entry 0 as in advanceMultiFunctionKey.
                NormalKey.MultiFunctionKey multiFunctionKey = oldKey.multiFunctionKeyList.get((oldKey.currentSelect > oldKey.multiFunctionKeyList.size() - 1) ? 0 : oldKey.currentSelect);
                if (multiFunctionKey != null) {
                    if (multiFunctionKey.keyMode == 3) {
                        GestureManager.getInstance().startMultiFunctionKey(keycode, MotionEvent.ACTION_UP, multiFunctionKey);
                    } else if (multiFunctionKey.keyMode == 1 || multiFunctionKey.keyMode == 0) {
                        if (multiFunctionKey.seriesClickTimes > 0) {
                            KeyDispatcher.getInstance().stopMultiKeySeriesClick(keycode, multiFunctionKey);
                        } else {
                            InputInjector.getInstance().postTouch(keycode, MotionEvent.ACTION_UP, 0.0f, 0.0f);
                        }
                    } else if (multiFunctionKey.keyMode == 2 || multiFunctionKey.keyMode == 6) {
                        KeyDispatcher.getInstance().unbindRelatedRocker(keycode, multiFunctionKey);
                        InputInjector.getInstance().postTouch(keycode, MotionEvent.ACTION_UP, 0.0f, 0.0f);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasGroupKeys(int keycode) {
        // These two codes always count as group keys, even with no mapping.
        if (keycode == -10001 || keycode == -10002) {
            return true;
        }
        List<GroupKeyData> groupKeyDataList = KeyMapManager.groupKeys.get(keycode);

        return groupKeyDataList != null && !groupKeyDataList.isEmpty();
    }

    /**
     * Pairs the new key with every held key that a mapping lists as its partner. With retryCount
     * 2, only partners pressed less than 50 ms earlier count. Returns true if any combination
     * fired.
     */
    public boolean onGroupKeyDown(int keycode) {
        boolean consumed = false;
        List<GroupKeyData> groupKeyDataList = KeyMapManager.groupKeys.get(keycode);
        long downTime = SystemClock.uptimeMillis();

        if (groupKeyDataList != null) {
            for (KeyRecord keyRecord : keyRecords) {
                for (GroupKeyData groupKeyData : groupKeyDataList) {
                    int keycode2 = groupKeyData.getKeycode2();
                    if (keyRecord.keycode == keycode2) {
                        if (Settings.retryCount == 2) {
                            // only keys pressed together within 50 ms form a group
                            if (Math.abs(downTime - keyRecord.downTime) < 50) {
                                activeGroupKeys.add(groupKeyData);
                                Integer groupKeycode = groupKeyData.getGroupKeycode();
                                advanceMultiFunctionKey(KeyMapManager.normalKeys.get(groupKeycode), keycode, keycode2, groupKeycode);
                                consumed = true;
                            }
                        } else {
                            activeGroupKeys.add(groupKeyData);
                            Integer groupKeycode = groupKeyData.getGroupKeycode();
                            advanceMultiFunctionKey(KeyMapManager.normalKeys.get(groupKeycode), keycode, keycode2, groupKeycode);
                            consumed = true;
                        }
                    }
                }
            }
        }

        // The key is recorded after the scan, so it never pairs with itself. It is recorded even
        // with no mapping, so later keys can pair with it.
        addKeyRecord(keycode, downTime);

        return consumed;
    }

    /**
     * Releasing either key of a combination ends it and releases the group key's current function.
     */
    public boolean onGroupKeyUp(int keycode) {
        boolean consumed = false;

        Iterator<GroupKeyData> iterator = activeGroupKeys.iterator();
        while (iterator.hasNext()) {
            GroupKeyData activeKey = iterator.next();
            if (activeKey.getKeycode() == keycode || activeKey.getKeycode2() == keycode) {
                releaseMultiFunctionKey(activeKey.getGroupKeycode());
                iterator.remove();
                consumed = true;
            }
        }

        removeKeyRecords(keycode);

        return consumed;
    }

}
