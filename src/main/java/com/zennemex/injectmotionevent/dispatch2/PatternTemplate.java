package com.zennemex.injectmotionevent.dispatch2;

@SuppressWarnings("WeakerAccess")
public class PatternTemplate {
    private int[] pixels;
    public int width;
    public int height;
    public float threshold;
    private int missBudget;
    private String name;

    public PatternTemplate(int[] pixels, int width, int height, float threshold, String name) {
        this.name = name;
        setup(pixels, width, height, threshold);
    }

    private void setup(int[] pixels, int width, int height, float threshold) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.threshold = threshold;
        // Truncated, e.g. threshold 0.9 over 205 pixels gives 20.
        missBudget = (int) ((1 - threshold) * pixels.length);
    }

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
                        // Zero pixels act as wildcards yet stay in the divisor, so with 50 of 100
                        // pixels zero the score never falls below 0.5.
                        if (p == 0) continue;
                        // Row-major index of the target pixel under template pixel (px, py).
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

        return 1 - minMissed/(float)pixels.length;
    }
}
