package com.zennemex.injectmotionevent.dispatch2;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Blocking queue of fixed size under one lock. One slot always stays empty, so equal indexes mean
 * empty and at most capacity - 1 items are held.
 */
public class RingBuffer {
    private final Lock lock = new ReentrantLock();
    private final Condition notFull = lock.newCondition();
    private final Condition notEmpty = lock.newCondition();
    private Object[] items;
    private int capacity;
    private int writeIndex;
    private int readIndex;

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        this.items = new Object[capacity];
    }

    public Object take() {
        this.lock.lock();
        Object x = null;
        try {
            // Loop, not if, because await can wake spuriously. An interrupt lands in the catch
            // below, which restores the thread's interrupt status, and take then returns null.
            while (this.writeIndex == this.readIndex) {
                this.notEmpty.await();
            }
            x = this.items[this.readIndex];
            ++this.readIndex;
            if (this.readIndex >= this.capacity) {
                this.readIndex = 0;
            }
            this.notFull.signal();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        return x;
    }

    public void put(Object x) {
        this.lock.lock();
        try {
            // Full when the next write slot is the read slot: with capacity 4, three items fit.
            // With capacity 1 this is always true, so put never proceeds.
            while ((this.writeIndex + 1) % this.capacity == this.readIndex) {
                this.notFull.await();
            }
            // If await is interrupted, the catch below restores the thread's interrupt status and
            // x is dropped without being stored.
            this.items[this.writeIndex] = x;
            ++this.writeIndex;
            if (this.writeIndex == this.capacity) {
                this.writeIndex = 0;
            }
            this.notEmpty.signal();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }
}
