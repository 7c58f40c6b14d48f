package com.zennemex.injectmotionevent.util;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

public class GzipUtils {
    /**
     * Expects gzip bytes carried one per char; ISO-8859-1 maps chars 0–255 back to the same byte
     * values. The output is decoded with the default charset. Empty input, or any failure, returns
     * the input unchanged.
     */
    public static String decompress(String target) {
        if (!TextUtils.isEmpty(target)) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(target.getBytes("ISO-8859-1"));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPInputStream gzip = new GZIPInputStream(bais);
                byte[] buf = new byte[1024];
                int num = -1;
                while ((num = gzip.read(buf)) != -1) {
                    baos.write(buf, 0, num);
                }
                gzip.close();
                bais.close();
                baos.close();
                return new String(baos.toByteArray());
            } catch (Exception e) {

            }
        }
        return target;
    }
}
