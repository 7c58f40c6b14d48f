/*
 * Gives every Robolectric test the same starting state and one way to talk to the service. reset
 * puts the shared static settings and input state back to a 2400x1080 screen with nothing pressed.
 * advance steps Robolectric's fake clock between two rounds of running every looper's due work.
 * touches and settled read what the TouchScreen stub has recorded. connect starts InjectServer
 * once per JVM on its own thread, connects a socket to it and leaves a daemon thread that queues
 * every line the server writes back, which expect then searches. All this state is static, so
 * reset must run before each test.
 */
package com.zennemex.injectmotionevent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennemex.injectmotionevent.dispatch2.AppEnv;
import com.zennemex.injectmotionevent.dispatch2.GameManager;
import com.zennemex.injectmotionevent.input.MultiTouchHandler;
import com.zennemex.injectmotionevent.server.InjectServer;
import com.zennemex.injectmotionevent.stubs.TouchScreen;
import com.zennemex.injectmotionevent.util.Settings;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the Robolectric tests share: a fixed external storage folder, a 2400x1080 screen, the
 * process-wide state reset, the fake clock, and one client of a running InjectServer.
 */
public final class TestEnv {
    /**
     * Resolved against the working directory, so every run started from the project root uses the
     * same folder.
     */
    public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
    /**
     * Both ports are picked once, when the class loads, and are then shared by every test in the
     * JVM. connect passes them to InjectServer.
     */
    public static final int PORT = freePort();
    public static final int UDP_PORT = freePort();
    /**
     * Filled by the listener thread that connect starts and drained by expect. reset empties it,
     * so a line from one test never answers another.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Non-null once connect has finished, which makes later connect calls return at once.
     */
    private static OutputStream toServer;

    /**
     * The tests' key map, src/test/resources/keymap.json, on one line.
     */
    public static String keymap() throws Exception {
        return new String(Files.readAllBytes(new File("src/test/resources/keymap.json").toPath()), StandardCharsets.UTF_8)
                .replace("\n", "");
    }

    public static void reset() {
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        Settings.screenWidth = 2400;
        Settings.screenHeight = 1080;
        Settings.running = true;
        Settings.stopped = false;
        Settings.visible = false;
        Settings.recording = false;
        Settings.touchEnabled = false;
        Settings.retryCount = 2;
        Settings.threshold = 50;
        Settings.borderMinX = Settings.borderMaxX = Settings.borderMinY = Settings.borderMaxY = 0;
        Settings.screenshotMode = 1;
        Settings.inputText = "";
        GameManager.currentGamePackage = "";
        AppEnv.packageName = "";
        // The multi-touch handler is a process-wide singleton. Keys and buttons left held by the
        // last test would otherwise change the next test's touches.
        MultiTouchHandler.getInstance().pressedKeys.clear();
        MultiTouchHandler.leftButtonPressed = MultiTouchHandler.rightButtonPressed = MultiTouchHandler.rockerPressed = false;
        MultiTouchHandler.viewSliding = false;
        TouchScreen.clear();
        received.clear();
    }

    /**
     * Lets every handler thread finish what it has begun, moves the fake clock on and lets them
     * run what is due.
     */
    public static void advance(long ms) {
        // The first idle runs what was posted before the clock moves, so it happens at the old
        // time. The second idle runs whatever the new time has made due. For example, advance(50)
        // on a touch delayed 50 ms injects it in the second idle.
        idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        idle();
    }

    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    public static List<String> touches(int count) throws InterruptedException {
        // Waits up to 5 s for count touches on the TouchScreen stub.
        return TouchScreen.await(count, 5000);
    }

    /**
     * The touches once the injecting thread has had time to inject what is queued.
     */
    public static List<String> settled() throws InterruptedException {
        // A real pause, not an advance of the fake clock. await is then called with a count and a
        // timeout of 0.
        Thread.sleep(150);
        return TouchScreen.await(0, 0);
    }

    private static int freePort() {
        // Port 0 lets the OS choose a free port. The socket closes at once and only the number is
        // kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the service once, as app_process would, and connects to it.
     */
    public static synchronized void connect() throws Exception {
        // The server runs for the rest of the JVM, so only the first call starts it.
        if (toServer != null) {
            return;
        }
        Thread server = new Thread(() -> {
            try {
                // The arguments are the port, the screen size that reset also sets, and the UDP
                // port.
                InjectServer.main(new String[] {"" + PORT, "2400", "1080", "" + UDP_PORT});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "inject_server");
        // Daemon threads, so neither the server nor the listener keeps the JVM alive after the
        // tests.
        server.setDaemon(true);
        server.start();
        Socket socket = null;
        // Retries every 50 ms while the server is still starting. The failure at i = 101, about 5
        // s in, is rethrown.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", PORT);
            } catch (Exception e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        // Polls InjectServer's private static field out until the server has set it, so nothing is
        // sent before then.
        java.lang.reflect.Field out = InjectServer.class.getDeclaredField("out");
        out.setAccessible(true);
        while (out.get(null) == null) {
            Thread.sleep(10);
        }
        toServer = socket.getOutputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread listener = new Thread(() -> {
            try {
                // Queues each line until the connection ends. Any read error just ends the thread.
                for (String line; (line = reader.readLine()) != null; ) {
                    received.add(line);
                }
            } catch (Exception ignored) {
            }
        }, "test_client");
        listener.setDaemon(true);
        listener.start();
    }

    public static void send(String line) throws Exception {
        toServer.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        toServer.flush();
    }

    /**
     * The next line from the server that starts with prefix; null after 5 s without one.
     */
    public static String expect(String prefix) throws InterruptedException {
        // One deadline covers the whole call, so skipped lines do not extend the 5 s. Lines with
        // another prefix are discarded. poll returns null at once when the time left is zero or
        // less.
        long end = System.currentTimeMillis() + 5000;
        for (String line; (line = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }
}
