package com.zennemex.injectmotionevent.util;

public class LogBuffer {
    private static StringBuilder buffer = new StringBuilder();

    public static void append(String s) {
        buffer.append(s);
    }

    /**
     * Logs the buffered text once and empties the buffer; does nothing when it is empty.
     */
    public static void  flush(){
        if (buffer.length() > 0) {
            Logger.logInfo(buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }
}
