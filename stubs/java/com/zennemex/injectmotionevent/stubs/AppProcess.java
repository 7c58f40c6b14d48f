/*
 * Stand-in for Android's app_process, to run the service by hand on this machine. Under
 * Robolectric it prints logcat, points external storage at -Dsdcard, shows the PNG at -Dscreen as
 * the screen, prints each injected touch, starts InjectServer.main with -Dargs ("port width height
 * [udpPort]") and advances Robolectric's clock in real time, so the handler threads' delayed work
 * runs. It runs until stopped (Ctrl-C). Its name keeps it out of surefire's default test patterns:
 *   mvn -B -q test -Dtest=AppProcess -Dsurefire.failIfNoSpecifiedTests=false -Dargs="7000 2400 1080"
 */
package com.zennemex.injectmotionevent.stubs;

import com.zennemex.injectmotionevent.server.InjectServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppProcess {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String sdcard = System.getProperty("sdcard");
        if (sdcard != null) {
            ShadowEnvironment.setExternalStorageDirectory(new File(sdcard).getAbsoluteFile().toPath());
        }
        String screen = System.getProperty("screen");
        if (screen != null) {
            Screen.path = screen;
            Screen.install();
        }
        TouchScreen.print = true;
        final String[] args = System.getProperty("args", "7000 2400 1080").trim().split("\\s+");
        Thread main = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InjectServer.main(args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "main");
        main.start();

        long start = System.currentTimeMillis();
        long advanced = 0;
        while (main.isAlive()) {
            Thread.sleep(2);
            long due = System.currentTimeMillis() - start;
            // On a device the clock runs by itself; here Robolectric's clock moves only in these
            // steps of elapsed real time, about every 2 ms, so delayed work fires slightly late.
            ShadowSystemClock.advanceBy(Duration.ofMillis(due - advanced));
            advanced = due;
        }
    }
}
