/*
 * Unit tests for the util helpers under Robolectric: the command parser, gzip unwrapping, the
 * rotating file logger, file reading, ROM detection, bitmap scaling and PNG saving, and the log
 * buffer. Files go to a TemporaryFolder that JUnit deletes after each test, and bitmaps are made
 * in memory. The only state the tests share is the static log buffer and ShadowLog, which the last
 * test clears first.
 */
package com.zennemex.injectmotionevent.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parseCommandsKeepsGoodCommandsAndSkipsBadOnes() {
        // The four '#'-separated pieces, one of them empty, come back as three entries with a null
        // in the middle. In the last piece action:x is not a number, so only that key is dropped
        // and the rest is kept.
        List<Map<String, Float>> commands = CmdParser.parseCommands("code:30^action:0^x:1.5^y:-2##code:31^action:1#code:9^action:x^x:0^y:0");
        assertEquals(3, commands.size());
        assertEquals("{code=30.0, action=0.0, x=1.5, y=-2.0}", commands.get(0).toString());
        assertNull(commands.get(1));
        assertEquals("{code=9.0, x=0.0, y=0.0}", commands.get(2).toString());
        // Empty input gives null rather than an empty list.
        assertNull(CmdParser.parseCommands(""));
    }

    @Test
    public void decompressInflatesGzipAndPassesPlainTextThrough() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write("keymap#{\"normalKeys\":[]}".getBytes(StandardCharsets.UTF_8));
        }
        // ISO-8859-1 maps each byte to one char, so the gzip bytes survive as a String. Text
        // without the gzip header comes back unchanged.
        assertEquals("keymap#{\"normalKeys\":[]}", GzipUtils.decompress(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1)));
        assertEquals("plain text", GzipUtils.decompress("plain text"));
    }

    @Test
    public void loggerWritesItsFileAndStartsAFreshOneOver2MB() throws Exception {
        File log = tmp.newFile("mapping_java.txt");
        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            // The file is one byte over 2 MiB, so the next append starts a fresh file.
            big.setLength(2 * 1024 * 1024 + 1);
        }
        // The append that rotates reports false and the next reports true. An empty message
        // reports false and adds nothing, as the text below shows.
        assertFalse(Logger.appendToFile(log.getPath(), "after rotation", true));
        assertTrue(Logger.appendToFile(log.getPath(), "second line", true));
        assertFalse(Logger.appendToFile(log.getPath(), "", true));
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.length() < 200);
        // The fresh file holds a header, then one line per message, each prefixed by two
        // space-free tokens.
        assertTrue(text.matches("(?s)\\n\\n    =======  LOG   =======\\n\\S+ \\S+ after rotation\\n\\S+ \\S+ second line\\n"));
    }

    @Test
    public void readFileJoinsLinesAndGivesEmptyForAMissingPath() throws Exception {
        File file = tmp.newFile("config.json");
        Files.write(file.toPath(), "{\"scale\":\n1.5}\n".getBytes(StandardCharsets.UTF_8));
        // Lines are joined with nothing between them and the last newline is dropped. A missing
        // path and a directory both read as "".
        assertEquals("{\"scale\":1.5}", FileUtils.readFile(file.getPath()));
        assertEquals("", FileUtils.readFile(new File(tmp.getRoot(), "missing.json").getPath()));
        assertEquals("", FileUtils.readFile(tmp.getRoot().getPath()));
    }

    @Test
    public void romFallsBackToTheManufacturerWithoutGetprop() {
        // The upper-cased manufacturer is accepted as the ROM name, and isEmui is false for
        // Robolectric's manufacturer.
        assertTrue(RomUtil.isRom(Build.MANUFACTURER.toUpperCase()));
        assertFalse(RomUtil.isEmui());
    }

    @Test
    public void scaleKeepsAMatchingBitmapAndRecyclesAResizedOne() {
        Bitmap same = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
        // Asking for the current size, or for a zero width, returns the same object untouched.
        assertSame(same, BitmapUtils.scale(same, 10, 8));
        assertSame(same, BitmapUtils.scale(same, 0, 4));
        // A real resize returns a new bitmap and recycles the input, so the caller must not touch
        // the input afterwards.
        Bitmap scaled = BitmapUtils.scale(same, 5, 4);
        assertEquals(5, scaled.getWidth());
        assertEquals(4, scaled.getHeight());
        assertTrue(same.isRecycled());
    }

    @Test
    public void saveArgbPixelsWritesAPngThatReadsBack() {
        // The colours are all opaque, so PNG's lossless round trip must give back the exact ints.
        // The file sits two missing folders deep.
        int[] pixels = {0xffffffff, 0xff000000, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xff123456};
        File png = new File(tmp.getRoot(), "deep/dir/pixels.png");
        BitmapUtils.saveArgbPixels(pixels, 3, 2, 100, png.getPath());
        Bitmap read = BitmapFactory.decodeFile(png.getPath());
        int[] back = new int[6];
        read.getPixels(back, 0, 3, 0, 0, 3, 2);
        assertArrayEquals(pixels, back);
        // A zero width writes no file at all.
        BitmapUtils.saveArgbPixels(pixels, 0, 2, 100, new File(tmp.getRoot(), "none.png").getPath());
        assertFalse(new File(tmp.getRoot(), "none.png").exists());
    }

    @Test
    public void logBufferLogsWhatWasAppendedOnce() {
        ShadowLog.clear();
        LogBuffer.append("WeaponsMgr ");
        LogBuffer.append("first");
        // Both appends come out as one message under knife_server_java. The second flush logs
        // nothing because the first emptied the buffer.
        LogBuffer.flush();
        LogBuffer.flush();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("knife_server_java");
        assertEquals(1, logs.size());
        assertEquals("WeaponsMgr first", logs.get(0).msg);
    }
}
