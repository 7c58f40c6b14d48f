/*
 * Checks that RingBuffer hands 500 numbers from a producer thread to the test thread in order.
 * With room for only 3, put and take must wait on each other many times over. Any lost, doubled or
 * reordered item fails the final loop.
 */
package com.zennemex.injectmotionevent.dispatch2;

import static org.junit.Assert.assertEquals;


import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RingBufferTest {
    @Test
    public void itemsCrossThreadsInOrderThroughASmallBuffer() throws Exception {
        RingBuffer ring = new RingBuffer(3);
        Thread producer = new Thread(() -> {
            for (int i = 0; i < 500; i++) {
                ring.put(i);
            }
        });
        producer.start();
        List<Object> taken = new ArrayList<>();
        for (int i = 0; i < 500; i++) {
            taken.add(ring.take());
        }
        producer.join();
        for (int i = 0; i < 500; i++) {
            assertEquals(i, taken.get(i));
        }
    }
}
