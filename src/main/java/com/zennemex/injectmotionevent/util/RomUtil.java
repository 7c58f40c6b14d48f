package com.zennemex.injectmotionevent.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The detected name is cached in romName after the first call. romVersion holds the property value
 * that matched, or Build.DISPLAY.
 */
public class RomUtil {
    private static String romName;
    private static String romVersion;

    public static boolean isEmui() {
        return isRom("EMUI");
    }

    /**
     * Only the first call runs getprop subprocesses; later calls compare with the cache.
     * Properties are tried in order and the first non-empty one wins.
     */
    public static boolean isRom(String rom) {
        boolean result = false;

        if (romName != null) {
            result = romName.equals(rom);
        } else {
            // The assignment inside the condition leaves the last property read in romVersion.
            if (!TextUtils.isEmpty(romVersion = getProp("ro.miui.ui.version.name"))) {
                romName = "MIUI";
            } else if (!TextUtils.isEmpty(romVersion = getProp("ro.build.version.emui"))) {
                romName = "EMUI";
            } else if (!TextUtils.isEmpty(romVersion = getProp("ro.build.version.opporom"))) {
                romName = "OPPO";
            } else if (!TextUtils.isEmpty(romVersion = getProp("ro.vivo.os.version"))) {
                if ("IQOO".equals(getProp("ro.vivo.product.series"))
                        || "vivo iQOO".equals(getProp("ro.vivo.market.name"))) {
                    romName = "IQOO";
                } else {
                    romName = "VIVO";
                }
            } else if (!TextUtils.isEmpty(romVersion = getProp("ro.smartisan.version"))) {
                romName = "SMARTISAN";
            } else if (!TextUtils.isEmpty(romVersion = getProp("ro.lenovo.lvp.version"))) {
                romName = "LENOVO";
            } else if (!TextUtils.isEmpty(romVersion = getProp("ro.letv.eui"))) {
                romName = "LETV";
            } else {
                String model = Build.MODEL.toUpperCase();
                String manufacturer = Build.MANUFACTURER.toUpperCase();
                String fingerprint = Build.FINGERPRINT.toUpperCase();
                romVersion = Build.DISPLAY;
                // BRAND is compared case-sensitively, unlike the upper-cased manufacturer.
                if ("OnePlus".equals(Build.BRAND)) {
                    romName = "OnePlus";
                } else if ("ZUK".equals(manufacturer)) {
                    romName = "ZUK";
                } else if ("QIKU".equals(manufacturer) || "360".equals(manufacturer)) {
                    romName = "QIKU";
                } else if (manufacturer.contains("NUBIA")
                        || manufacturer.contains("ZTE")
                        || !TextUtils.isEmpty(fingerprint)
                        && (fingerprint.contains("NUBIA") || fingerprint.contains("ZTE"))) {
                    romName = "ZTE";
                } else if (!TextUtils.isEmpty(model) && model.contains("COOLPAD")
                        || !TextUtils.isEmpty(fingerprint) && fingerprint.contains("COOLPAD")) {
                    romName = "COOLPAD";
                } else {
                    // Falls back to the upper-cased manufacturer, so callers must pass names in
                    // upper case to match it.
                    romName = manufacturer;
                }
            }
            result = romName.equals(rom);
        }

        return result;
    }
    /**
     * Returns the first line the command prints. Returns null on IOException or when there is no
     * output.
     */
    public static String getProp(String propName) {
        String value = null;
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            value = input.readLine();
            input.close();
        } catch (IOException ex) {
            Log.e("RomUtil", "Unable to read prop " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i("RomUtil", "getProp: " + value);
        return value;
    }
}
