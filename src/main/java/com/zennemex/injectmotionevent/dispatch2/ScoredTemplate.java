package com.zennemex.injectmotionevent.dispatch2;

@SuppressWarnings("WeakerAccess")
public class ScoredTemplate extends BaseKey {
    public float threshold;
    public int width;
    public int height;
    private int[] pixels;
    public String name;

    public ScoredTemplate(int[] pixels, int width, int height, float threshold, int mode, String name) {
        this.mode = mode;
        this.name = name;

        setup(pixels, width, height, threshold);
    }

    private void setup(int[] pixels, int width, int height, float threshold) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.threshold = threshold;
    }

    /**
     * Returns 1 minus the best position's miss fraction, e.g. 10 misses of 100 pixels gives 0.9.
     * If the target is smaller than the template either way, no position is tried and the result
     * is negative.
     */
    public float match(int[] targetPixels, int w, int h) {
        int tw = width;
        int th = height;

        int minMissed = Integer.MAX_VALUE;
        for (int ty = 0; ty <= (h - th); ty++) {
            for (int tx = 0; tx <= (w - tw); tx++) {

                int missed = 0;
                for (int py = 0; py < height; py++) {
                    for (int px = 0; px < width; px++) {

                        int p = pixels[py * width + px];
                        // Zero template pixels are ignored but still count in the divisor below.
                        if (p == 0) continue;
                        if (p != targetPixels[tx + px + (ty + py) * w]) {
                            missed++;
                        }

                    }
                }
                if (missed < minMissed) {
                    minMissed = missed;
                }
            }
        }

        return 1 - minMissed / (float)pixels.length;
    }
}
