/*
 * Checks TemplateSearch, which looks in a frame of pixels for a pattern of lit and unlit points,
 * and the whole-template scores of PatternTemplate and ScoredTemplate. The search tests use 20x20
 * frames and a pattern of three DiffPoints: lit at the anchor, unlit 2 px to its right, and lit 2
 * px below. search returns 1 or 0 and records the anchor's index in lastHit. It tries a window
 * around that hit before a full scan, with missCount tracking the window's run.
 */
package com.zennemex.injectmotionevent.dispatch2;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.zennemex.injectmotionevent.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
    private static final int W = 20;
    private static final int H = 20;

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    /**
     * A 20x20 frame with the search pattern's two lit points at (x, y) and (x, y + 2).
     */
    private static int[] frame(int x, int y) {
        int[] pixels = new int[W * H];
        // The index is y * W + x; for (5,5) that is 105, the lastHit asserted afterwards.
        pixels[y * W + x] = 0xffffffff;
        pixels[(y + 2) * W + x] = 0xffffffff;
        return pixels;
    }

    @Test
    public void searchFindsThePatternAndLooksAroundTheLastHitFirst() throws Exception {
        TemplateSearch search = new TemplateSearch(0, new Rect(0, 0, 10, 10),
                new DiffPoint(0, 0, true), new DiffPoint(2, 0, false), new DiffPoint(0, 2, true));
        assertEquals(0, search.search(new int[W * H], W, H));
        assertEquals(1, search.search(frame(5, 5), W, H));
        assertEquals(5 * W + 5, search.lastHit);
        // near the last hit: found by the window, which counts its hits
        assertEquals(1, search.search(frame(7, 6), W, H));
        assertEquals(1, search.missCount);
        // far away: the window misses and the full scan finds it again
        assertEquals(1, search.search(frame(15, 14), W, H));
        assertEquals(14 * W + 15, search.lastHit);
        assertEquals(0, search.missCount);
        // after five window hits a window miss gives up without a full scan, once
        for (int i = 0; i < 5; i++) {
            assertEquals(1, search.search(frame(15, 14), W, H));
        }
        assertEquals(0, search.search(frame(2, 2), W, H));
        assertEquals(1, search.search(frame(2, 2), W, H));
    }

    @Test
    public void theWindowAroundALastHitAtTheBottomEdgeFallsBackToTheFullScan() throws Exception {
        TemplateSearch search = new TemplateSearch(0, new Rect(0, 0, 10, 10),
                new DiffPoint(0, 0, true), new DiffPoint(2, 0, false), new DiffPoint(0, 2, true));
        assertEquals(1, search.search(frame(5, 17), W, H));
        // a lone lit pixel in the window's rows below the last place the pattern fits
        int[] pixels = frame(15, 5);
        // The lone pixel at (5,18) is lit like the anchor, but a pattern there would need row 20.
        // The search must pass over it and find (15,5) by the full scan, which leaves lastHit at
        // 115.
        pixels[18 * W + 5] = 0xffffffff;
        assertEquals(1, search.search(pixels, W, H));
        assertEquals(5 * W + 15, search.lastHit);
    }

    @Test
    public void searchStopsAtALitPointWhereItExpectsNone() throws Exception {
        TemplateSearch search = new TemplateSearch(0, new Rect(0, 0, 10, 10),
                new DiffPoint(0, 0, true), new DiffPoint(2, 0, false), new DiffPoint(0, 2, true));
        int[] pixels = frame(5, 5);
        // Lights (7,5), the point the pattern needs unlit. A tolerance of 1 lets that single
        // mismatch pass.
        pixels[5 * W + 7] = 0xffffffff;
        assertEquals(0, search.search(pixels, W, H));
        search.tolerance = 1;
        assertEquals(1, search.search(pixels, W, H));
    }

    @Test
    public void templatesScoreTheBestPositionWithZeroPixelsAsWildcards() {
        int b = 0xff000000;
        int w = 0xffffffff;
        int[] template = {w, w, 0, b};
        int[] target = {
                b, b, b, b, b,
                b, b, w, w, b,
                b, b, w, b, b,
                b, b, b, b, b};
        PatternTemplate pattern = new PatternTemplate(template, 2, 2, 0.9f, "m4");
        ScoredTemplate scored = new ScoredTemplate(template, 2, 2, 0.9f, 8, "8x");
        // Zero template cells count as matches, so the template fits exactly at (2,1). After
        // target[8], at (3,1), turns black, 3 of the 4 cells match, giving 0.75.
        assertEquals(1f, pattern.match(target, 5, 4), 0f);
        assertEquals(1f, scored.match(target, 5, 4), 0f);
        target[8] = b;
        assertEquals(0.75f, pattern.match(target, 5, 4), 0f);
        assertEquals(0.75f, scored.match(target, 5, 4), 0f);
        // the bottom-right corner, and a target of the template's own size, are positions too
        int[] corner = new int[20];
        Arrays.fill(corner, b);
        // Indices 13 and 14 are (3,2) and (4,2). The only fit is therefore at x 3 and y 2, the
        // last position in a 5x4 target.
        corner[13] = corner[14] = w;
        assertEquals(1f, pattern.match(corner, 5, 4), 0f);
        assertEquals(1f, scored.match(corner, 5, 4), 0f);
        assertEquals(1f, pattern.match(template, 2, 2), 0f);
        assertEquals(1f, scored.match(template, 2, 2), 0f);
    }
}
