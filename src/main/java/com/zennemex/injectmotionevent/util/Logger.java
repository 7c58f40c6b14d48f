package com.zennemex.injectmotionevent.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One FileWriter stays open across calls. Access is not synchronized.
 */
public class Logger {
    private static FileWriter writer;

    public static String getTimestamp() {

        Date date = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String output = sdf.format(date);
        return output;

    }

    static public void ensureParentDir(File file) {
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (!parent.exists() || !parent.isDirectory()) {
                parent.mkdirs();
            }
        }
    }


    public static void logError(String msg) {
        Log.e("knife_server_java", msg);
        appendToFile("/sdcard/dortabex/Log/mapping_java.txt", msg, true);
    }

    /**
     * Switched off: logs nothing and returns false.
     */
    public static boolean logEvent(String tag, String msg) {
        return false;
    }

    /**
     * Returns false for empty output, or when the file can't be opened or written. reset is
     * FileWriter's append flag and only matters when the writer is opened.
     */
    public static boolean appendToFile(String filepath, String output, boolean reset) {
        if (TextUtils.isEmpty(output)) {
            return false;
        }


        File check = new File(filepath);
        // Above 2*1024*1024 = 2097152 bytes the file is deleted and the message goes into a fresh
        // file. This returns false even when that write succeeds.
        if (check.length() > 2 * 1024 * 1024)
        {
            //2M
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                writer = null;
            }
            check.delete();
            appendToFile(filepath, output, reset);
            return false;
        }

        if (writer == null) {
            try {
                File file = new File(filepath);
                ensureParentDir(file);

                writer = new FileWriter(filepath, reset);
                // Written every time the writer is opened, so it marks a new session or a
                // rotation.
                writer.write("\n\n    =======  LOG   =======\n");
            } catch (IOException e) {
                Log.i("knife_server_java", e.toString());
            }
        }
        // The log file could not be opened
        if (writer == null) {
            return false;
        }
        boolean written = true;
        try {
            writer.write(getTimestamp());
            writer.write(" ");
            writer.write(output);
            writer.write("\n");
            writer.flush();
        } catch (IOException e) {
            Log.i("knife_server_java", e.toString());
            // Closing and dropping the writer makes the next call reopen the file.
            try {
                writer.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            writer = null;
            written = false;

        }
        return written;
    }

    public static void logInfo(String msg) {
        Log.i("knife_server_java", msg);
        appendToFile("/sdcard/dortabex/Log/mapping_java.txt", msg, true);
    }


    /**
     * Switched off: logs nothing and returns false.
     */
    public static boolean logTrace(String tag, String msg) {
        return false;
    }

    /**
     * Goes to logcat only, never to the file.
     */
    public static void logDebug(String msg) {
        Log.i("knife_server_java", msg);
    }

}
