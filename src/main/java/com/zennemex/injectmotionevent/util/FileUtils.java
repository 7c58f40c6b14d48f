package com.zennemex.injectmotionevent.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public  class FileUtils {
    protected static char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * Falls back to the fixed path when the platform call throws or returns null.
     */
    public static String getExternalStoragePath() {
        String res = null;
        try {
            res = Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Exception e) {
        } catch (Throwable e) {
        }
        if (res == null) {
            res = "/storage/emulated/0";
        }
        return res;
    }
    /**
     * Returns "" when the path is not a readable file or reading fails. Line breaks are dropped,
     * so lines come back joined together.
     */
    public static String readFile(String path) {
        StringBuffer content = new StringBuffer();
        File file = new File(path);
        if (!file.isFile() || !file.canRead() || !file.exists()) {
            return content.toString();
        }
        FileInputStream fi = null;
        InputStreamReader fs = null;
        BufferedReader br = null;
        try {
            fi = new FileInputStream(file);
            fs = new InputStreamReader(fi);
            br = new BufferedReader(fs);
            String line = null;
            while ((line = br.readLine()) != null) {
                content.append(line);
            }
        } catch (Exception e) {
            // Discards partial content so a failed read looks the same as a missing file.
            content.setLength(0);
            e.printStackTrace();
        }finally {
            // Closing the reader also closes the streams it wraps; the later calls are then
            // harmless.
            closeQuietly(br);
            closeQuietly(fs);
            closeQuietly(fi);
        }
        return content.toString();
    }
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null && closeable instanceof Closeable) {
                closeable.close();
            }
        } catch (IOException ioe) {
        }
    }
}
