/*
 * Stand-in for the device's screen capture. SurfaceControl.screenshot is gone on SDK 35, so
 * BitmapUtils finds no screenshot method; install() sets this class's screenshot into that field
 * by reflection. It returns a fresh copy (callers recycle it) of the given bitmap, or else of the
 * PNG at the given path, read at each call.
 */
package com.zennemex.injectmotionevent.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.zennemex.injectmotionevent.util.BitmapUtils;

import java.lang.reflect.Field;

public class Screen {
    public static volatile Bitmap bitmap;
    public static volatile String path;

    /**
     * crop, width, height and mode are ignored here: the picture comes back uncropped at its own
     * size.
     */
    public static Bitmap screenshot(Rect crop, int width, int height, int mode) {
        Bitmap shown = bitmap;
        if (shown != null) {
            return shown.copy(Bitmap.Config.ARGB_8888, true);
        }
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    public static void install() throws ReflectiveOperationException {
        Field field = BitmapUtils.class.getDeclaredField("screenshotMethod");
        field.setAccessible(true);
        field.set(null, Screen.class.getMethod("screenshot", Rect.class, int.class, int.class, int.class));
    }
}
