package com.zennemex.injectmotionevent.bean;

/**
 * A held key and the time it went down. Records come from a small pool; two records are equal when
 * their keycodes are.
 */
public class KeyRecord {
    private static final int MAX_POOL_SIZE = 10;
    private static final Object poolLock = new Object();
    private static KeyRecord pool;
    private static int poolSize;

    private KeyRecord next;
    public int keycode;
    public long downTime;

    public static KeyRecord obtain(int keycode, long downTime) {
        KeyRecord record = null;
        synchronized (poolLock) {
            if (pool != null) {
                record = pool;
                pool = record.next;
                record.next = null;
                poolSize--;
            }
        }
        if (record == null) {
            record = new KeyRecord();
        }
        record.keycode = keycode;
        record.downTime = downTime;
        return record;
    }

    public void recycleUnchecked() {
        keycode = 0;
        downTime = 0;
        synchronized (poolLock) {
            if (poolSize < MAX_POOL_SIZE) {
                next = pool;
                pool = this;
                poolSize++;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyRecord && ((KeyRecord) o).keycode == keycode;
    }

    @Override
    public int hashCode() {
        return keycode;
    }
}
