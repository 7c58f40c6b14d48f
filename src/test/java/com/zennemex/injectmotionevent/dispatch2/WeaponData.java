/*
 * Builds the weapon recognition files under external storage and the synthetic 2400x1080
 * screenshots that the dispatch2 tests hand to WeaponsMgr through the fake screen. write() lays
 * down config.json and four PNG templates made by saveTemplate, each a black field with a white
 * rectangle. The screenshot helpers start from blackScreen and paint white rectangles with fill at
 * the spots the templates and key map expect. In scoped mode, weaponShot reads WeaponsMgr's own
 * sightMatcher by reflection, so its result depends on the state of that shared instance.
 */
package com.zennemex.injectmotionevent.dispatch2;

import android.graphics.Bitmap;

import com.zennemex.injectmotionevent.TestEnv;
import com.zennemex.injectmotionevent.util.BitmapUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The weapon data the tests make under external storage, the key map that names it, and the
 * screenshots the tests show, for a 2400x1080 screen.
 */
final class WeaponData {
    /**
     * All templates, and the train folder that WeaponsMgrTest uses, live under this directory
     * inside TestEnv.SDCARD.
     */
    static final File BASE = new File(TestEnv.SDCARD, "dortabex/weaponsX2/com.tencent.tmgp.pubgmh");
    static final int BLACK = 0xff000000;
    static final int WHITE = 0xffffffff;

    /**
     * config.json, a template per weapon (M4: a 40x20 bar, AKM: a 20x20 square) and two bag sight
     * templates (8x: a wide bar, 6x: a square), each with a ring of don't-care pixels.
     */
    static void write() throws Exception {
        BASE.mkdirs();
        Files.write(new File(BASE, "config.json").toPath(), ("{\"scaleMap\":{\"1080x2400\":1.0},"
                + "\"sights\":[{\"id\":1,\"sight\":8,\"name\":\"8x\"},{\"id\":2,\"sight\":6,\"name\":\"6x\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        // Weapon 1 template: a 60x30 black image with a white 40x20 bar at (10,5). With ring 0 the
        // near rectangle equals the inner one, so no pixel is 0.
        saveTemplate(60, 30, 10, 5, 40, 20, 0, "1080x2312/1.png");
        saveTemplate(60, 30, 20, 5, 20, 20, 0, "1080x2312/2.png");
        // Sight 1: 80x28 with a 56x12 white bar at (12,8). Ring 4 makes x 8..71 and y 4..23 zero
        // outside the bar, leaving black only along the edges.
        saveTemplate(80, 28, 12, 8, 56, 12, 4, "2400x1080/sight1.png");
        saveTemplate(40, 30, 10, 5, 20, 20, 4, "2400x1080/sight2.png");
    }

    /**
     * Saves a black w x h template, white in the given rectangle and 0 in a ring of the given width
     * around it.
     */
    private static void saveTemplate(int w, int h, int left, int top, int width, int height, int ring, String name) {
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean inner = x >= left && x < left + width && y >= top && y < top + height;
                boolean near = x >= left - ring && x < left + width + ring && y >= top - ring && y < top + height + ring;
                // inner is tested first, so the white rectangle wins over the ring. A pixel of 0
                // is fully transparent black, which keeps it apart from opaque BLACK.
                pixels[y * w + x] = inner ? WHITE : near ? 0 : BLACK;
            }
        }
        // UtilTest shows that saveArgbPixels makes missing folders and that the PNG reads back
        // pixel for pixel.
        BitmapUtils.saveArgbPixels(pixels, w, h, 100, new File(BASE, name).getPath());
    }

    static Bitmap blackScreen() {
        Bitmap shot = Bitmap.createBitmap(2400, 1080, Bitmap.Config.ARGB_8888);
        shot.eraseColor(BLACK);
        return shot;
    }

    /**
     * Paints the rectangle pixel by pixel with no clipping. setPixel throws if any point falls
     * outside the bitmap, so callers keep the rectangle on screen.
     */
    static void fill(Bitmap shot, int left, int top, int width, int height, int color) {
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                shot.setPixel(x, y, color);
            }
        }
    }

    /**
     * The M4 in the first weapon slot; with scoped, the scope mark in the sight status region, as
     * WeaponsMgr's own sight pattern has it.
     */
    static Bitmap weaponShot(boolean scoped) throws Exception {
        Bitmap shot = blackScreen();
        // The bar has the same 40x20 size as template 1.png and sits where WeaponsMgrTest's
        // weapon1Rect points, (150,130).
        fill(shot, 150, 130, 40, 20, WHITE);
        if (scoped) {
            // sightMatcher is private, so it is read by reflection; the mark then follows whatever
            // pattern WeaponsMgr holds rather than a copy kept here.
            Field field = WeaponsMgr.class.getDeclaredField("sightMatcher");
            field.setAccessible(true);
            for (DiffPoint p : ((TemplateSearch) field.get(WeaponsMgr.getInstance())).parts) {
                if (p.zeroExpected) {
                    // Only points marked zeroExpected get this colour, each shifted by (810,110)
                    // from the pattern's origin; the rest of that area stays black.
                    shot.setPixel(810 + p.x, 110 + p.y, 0xffe6dc64);
                }
            }
        }
        return shot;
    }

    /**
     * The bag screen: the 8x mark in the first weapon's sight slot, the 6x mark in the second's.
     */
    static Bitmap bagShot() {
        Bitmap shot = blackScreen();
        // Each mark is its slot corner plus an offset: the 8x bar is 90x24 at (1715,132), and the
        // 6x square is 36x36 at (1715,546).
        fill(shot, 1685 + 30, 120 + 12, 90, 24, WHITE);
        fill(shot, 1685 + 30, 540 + 6, 36, 36, WHITE);
        return shot;
    }
}
