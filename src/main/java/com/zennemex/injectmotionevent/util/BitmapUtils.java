package com.zennemex.injectmotionevent.util;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Bitmap helpers. The screenshot method is looked up once, by reflection, in the static block
 * below, and which signature it uses depends on the SDK level.
 */
public  class BitmapUtils {
    private static Method screenshotMethod;
    private static Paint paint = new Paint();

    /**
     * Returns the input unchanged when the size already matches or either target is 0. Otherwise
     * it returns a new bitmap and recycles the input, so callers must stop using the original.
     */
    public static Bitmap scale(Bitmap bitmap, int dstWidth, int dstHeight) {
        if (bitmap.getWidth() == dstWidth && bitmap.getHeight() == dstHeight) {
            return bitmap;
        }
        if (dstWidth == 0 || dstHeight == 0)
            return bitmap;
        Bitmap newMap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
        bitmap.recycle();
        return newMap;
    }
    /**
     * Captures only when Settings.screenshotMode is 1 or 3, and passes the mode on as the last
     * argument. Any other mode, or any failure, returns null.
     */
    public static Bitmap screenshot(Rect rect) {
        Bitmap displayBitmap = null;
        int mode = Settings.screenshotMode;
        if (mode == 1 || mode == 3) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    // The argument count must match the signature resolved in the static block for
                    // the same SDK level.
                    displayBitmap = (Bitmap) screenshotMethod.invoke(null, rect, rect.width(), rect.height(), Settings.screenshotMode);
                } else {
                    displayBitmap = (Bitmap) screenshotMethod.invoke(null, rect, rect.width(), rect.height(), 0, 0, false, Settings.screenshotMode);
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // HARDWARE is read by reflection. A hardware bitmap's pixels can't be read
                    // directly, so it is copied to a software ARGB_8888 bitmap and the hardware
                    // one is recycled.
                    if (displayBitmap.getConfig() == (Bitmap.Config) (Bitmap.Config.class.getField("HARDWARE").get(null))) {
                        Bitmap b = displayBitmap.copy(Bitmap.Config.ARGB_8888, false);
                        displayBitmap.recycle();
                        displayBitmap = b;
                    }
                }
            } catch (Exception e) {
                Logger.logError("shot err "+e);
            }
        }
        return displayBitmap;
    }

    static {

        // If the lookup fails, screenshotMethod stays null. screenshot() then logs the resulting
        // exception and returns null.
        try {
            Class<?> cls = Class.forName("android.view.SurfaceControl");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                screenshotMethod = cls.getMethod("screenshot", Rect.class, int.class, int.class,int.class);
            } else {
                screenshotMethod = cls.getMethod("screenshot", Rect.class, int.class, int.class, int.class, int.class, boolean.class, int.class);
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
            Logger.logError("BitmapUtils" +tr.toString());

        }

        // Saturation 0 makes the shared paint draw in grayscale.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * Does nothing for an empty path and creates missing parent directories. Errors are printed,
     * not thrown. The bitmap is not recycled here, unlike in saveArgbPixels.
     */
    public static void saveBitmap(Bitmap bitmap, int quality, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        FileOutputStream fos = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * pixels must hold at least w*h pixels in row order. The temporary bitmap is always recycled.
     */
    public static void saveArgbPixels(int[] pixels, int w, int h, int quality, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if(w<=0 || h<=0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        FileOutputStream fos = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switched off: saves nothing.
     */
    public static void saveDebugBitmap(Bitmap bmp, int quality, String filename) {
    }

    /**
     * Switched off: saves nothing.
     */
    public static void saveDebugPixels(int[] pixels, int width, int height, int quality, String filename) {
    }


}
