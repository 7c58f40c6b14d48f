package com.zennemex.injectmotionevent.dispatch2;

import android.graphics.Rect;

public class TemplateSearch extends DiffRegion {
    public int tolerance = 0;

    public TemplateSearch(int tolerance, Rect shotRect, DiffPoint... points) throws Exception {
        super(shotRect, points);
        this.tolerance = tolerance;
    }

    /**
     * Returns 1 on a hit, 0 otherwise. targetPixels is row-major, w by h, and a hit found by the
     * full scan is stored in lastHit.
     */
    public int search(int[] targetPixels, int w, int h) {
        int startX = -1;
        int startY = Integer.MAX_VALUE;
        int endX = Integer.MAX_VALUE;
        int endY = -1;
        int tx, ty;
        if (lastHit > -1) {
            // look around the last hit first
            int sx = lastHit % w;
            int sy = lastHit / w;
            startX = sx - 3;
            startY = sy - 3;
            endX = sx + 3;
            endY = sy + 3;
            // The window keeps to the positions where the whole pattern fits, as the full scan does.
            startX = startX < 0 ? 0 : startX;
            endX = endX > w - 1 - bounds.width() ? w - 1 - bounds.width() : endX;
            startY = startY < 0 ? 0 : startY;
            endY = endY > h - 1 - bounds.height() ? h - 1 - bounds.height() : endY;

            for (ty = startY; ty <= endY; ty++) {
                for (tx = startX; tx <= endX; tx++) {
                    int missed = 0;
                    for (DiffPoint p : parts) {
                        // Index of point p when the pattern's top-left corner sits at (tx, ty).
                        int pi = (ty * w + tx) + (p.y * w + p.x);
                        // A point past the end stops the whole search with no hit, not just this
                        // position.
                        if (pi >= targetPixels.length) return 0; // out of boundary
                        if (p.zeroExpected) {
                            if (targetPixels[pi] != 0) {
                                continue;
                            }

                            missed++;
                            if (missed > tolerance) {
                                break;
                            }
                        } else {
                            if (targetPixels[pi] == 0) {
                                continue;
                            }

                            missed++;
                            if (missed > tolerance) {
                                break;
                            }
                        }
                    }
                    if (missed > tolerance) {
                        continue;
                    }

                    // Counts consecutive hits inside the window. A full-scan hit resets it to 0.
                    missCount++;
                    return 1;
                }
            }

            // After five or more window hits, one window miss returns 0 without a full scan and
            // restarts the count, so the next miss drops lastHit and runs the full scan.
            if (missCount >= 5) {
                missCount = 0;
                return 0;
            }
            lastHit = -1;
        }

        int patHeight = bounds.height();
        int patWidth = bounds.width();
        for (ty = 0; ty < (h - patHeight); ty++) {
            for (tx = 0; tx < (w - patWidth); tx++) {
                // Skips the window already tried. With no lastHit, startY is MAX_VALUE and endY is
                // -1, so nothing is skipped.
                if (ty >= startY && ty <= endY && tx >= startX && tx <= endX) continue;

                int missed = 0;
                for (DiffPoint p : parts) {
                    int pi = (ty * w + tx) + (p.y * w + p.x);
                    if (pi >= targetPixels.length) return 0; // out of boundary
                    if (p.zeroExpected) {
                        if (targetPixels[pi] != 0) continue;

                        missed++;
                        if (missed > tolerance) {
                            break;
                        }
                    } else {
                        if (targetPixels[pi] == 0) continue;

                        missed++;
                        if (missed > tolerance) {
                            break;
                        }
                    }

                }
                if (missed > tolerance) {
                    continue;
                }

                lastHit = ty * w + tx;
                missCount = 0;
                return 1;
            }
        }
        return 0;
    }
}
