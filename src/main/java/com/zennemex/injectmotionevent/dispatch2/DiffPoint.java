package com.zennemex.injectmotionevent.dispatch2;

/**
 * One probe point of a DiffRegion. zeroExpected tells which of the two pixel states the point
 * expects (see TemplateSearch.search).
 */
public class DiffPoint {
    public int x;
    public int y;
    public boolean zeroExpected;

    public DiffPoint(int x, int y, boolean zeroExpected) {
        this.x = x;
        this.y = y;
        this.zeroExpected = zeroExpected;
    }
}
