/*
 * Drives InjectServer end to end over TestEnv's client connection. Input lines are '#'-joined
 * commands of the form code:N^action:A^x:X^y:Y, or messages with a keymap#, set#, game#,
 * move_mouse# or release# prefix. Results are read back either as the touches the TouchScreen stub
 * recorded or as the text the server sends (showMouse#, move_mouse#, closeMouse), which goes over
 * UDP when recording is on. Code 9011 toggles the cursor: the first press shows it at the screen
 * centre and the next closes it.
 */
package com.zennemex.injectmotionevent.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.zennemex.injectmotionevent.TestEnv;
import com.zennemex.injectmotionevent.dispatch2.AppEnv;
import com.zennemex.injectmotionevent.dispatch2.GameManager;
import com.zennemex.injectmotionevent.input.MultiTouchHandler;
import com.zennemex.injectmotionevent.stubs.TouchScreen;
import com.zennemex.injectmotionevent.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InjectServerTest {
    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        TestEnv.connect();
    }

    @After
    public void tearDown() throws Exception {
        // When Settings.stopped is set, a second 9011 is sent and closeMouse is awaited, so this
        // state does not reach the next test.
        if (Settings.stopped) {
            TestEnv.send("code:9011^action:0^x:0^y:0");
            TestEnv.expect("closeMouse");
        }
    }

    @Test
    public void clientLoadsAKeyMapPressesKeysAndTogglesTheCursor() throws Exception {
        TestEnv.send("keymap#" + TestEnv.keymap());
        TestEnv.send("code:8^action:0^x:0^y:0#code:8^action:1^x:0^y:0");
        // Key 8 is bound in TestEnv.keymap to (100,200): its down and up give one DOWN and one UP
        // of pointer 0 there.
        assertEquals(Arrays.asList("touch DOWN 0 (100,200)", "touch UP 0 (100,200)"), TestEnv.touches(2));

        // A line with no known prefix and a non-numeric code are passed over; the commands after
        // them still take effect, as the asserts show.
        TestEnv.send("hello#world");
        TestEnv.send("code:abc^action:0^x:0^y:0");
        TestEnv.send("set#{\"threshold\":25,\"borderMaxX\":1850}");
        TestEnv.send("game#com.tencent.tmgp.pubgmhd");
        TestEnv.send("code:9011^action:0^x:0^y:0");
        // The cursor starts at the centre of 2400x1080.
        assertEquals("showMouse#{\"x\":1200,\"y\":540}", TestEnv.expect("showMouse#"));
        assertEquals(25f, Settings.threshold, 0f);
        assertEquals(1850, Settings.borderMaxX);
        assertEquals("com.tencent.tmgp.pubgmhd", GameManager.currentGamePackage);
        assertEquals("com.tencent.tmgp.pubgmhd", AppEnv.packageName);
        // threshold 25 halves the mouse's steps
        TestEnv.send("code:0^action:2^x:100^y:40");
        // Trace: (100,40) halved is (50,20), which is added to (1200,540).
        assertEquals("move_mouse#{\"x\":1250,\"y\":560}", TestEnv.expect("move_mouse#"));
    }

    @Test
    public void recordingModeAnswersByUdp() throws Exception {
        // The socket is bound on the loopback UDP port before recording is switched on. The 5 s
        // timeout makes a missing reply fail the test instead of hanging it.
        try (DatagramSocket udp = new DatagramSocket(TestEnv.UDP_PORT, InetAddress.getLoopbackAddress())) {
            udp.setSoTimeout(5000);
            TestEnv.send("set#{\"recording\":true}");
            TestEnv.send("code:9011^action:0^x:0^y:0");
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            udp.receive(packet);
            assertEquals("showMouse#{\"x\":1200,\"y\":540}", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            TestEnv.send("code:9011^action:0^x:0^y:0");
            udp.receive(packet);
            assertEquals("closeMouse", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void clientPutsTheCursorAtAPointAndReleasesAHeldShootKey() throws Exception {
        TestEnv.send("keymap#" + TestEnv.keymap());
        TestEnv.send("code:9011^action:0^x:0^y:0");
        TestEnv.expect("showMouse#");
        // A move_mouse# from the client sets the cursor, and the server echoes the new point.
        TestEnv.send("move_mouse#{\"x\":700,\"y\":300}");
        assertEquals("move_mouse#{\"x\":700,\"y\":300}", TestEnv.expect("move_mouse#"));
        TestEnv.send("code:9011^action:0^x:0^y:0");
        TestEnv.expect("closeMouse");

        // Key 18 goes down as a second pointer at (1800,500) while pointer 0 is already at
        // (2100,700).
        TestEnv.send("code:18^action:0^x:0^y:0");
        awaitTouch("touch POINTER_DOWN 1 (2100,700) (1800,500)");
        // After release#, the next POINTER_UP lifts index 0, the pointer at (2100,700), and 18
        // leaves pressedKeys. The later key-up of 18 then lifts the one pointer left, at x 1800.
        TestEnv.send("release#");
        awaitTouch("touch POINTER_UP 0 (2100,700) (1800,");
        assertFalse(MultiTouchHandler.getInstance().pressedKeys.contains(18));
        TestEnv.send("code:18^action:1^x:0^y:0");
        awaitTouch("touch UP 0 (1800,");
    }

    /**
     * Moves the fake clock on, 16 ms at a time, until a touch starting with prefix was injected.
     */
    private static void awaitTouch(String prefix) throws Exception {
        // Real time bounds the wait at 5 s. Each round advances the fake clock 16 ms, reads every
        // recorded line at once (await(0,0) never waits), then sleeps 10 ms so server threads can
        // run. A matching line recorded earlier also counts, since the lines are not cleared here.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; TestEnv.advance(16)) {
            for (String touch : TouchScreen.await(0, 0)) {
                if (touch.startsWith(prefix)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + prefix);
    }
}
