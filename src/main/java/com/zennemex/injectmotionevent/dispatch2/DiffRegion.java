package com.zennemex.injectmotionevent.dispatch2;

import android.graphics.Rect;

import com.zennemex.injectmotionevent.bean.ZFpsConfig;
import com.zennemex.injectmotionevent.util.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 差异检测点组
 */
public class DiffRegion {
    public Rect bounds;
    public int margin = 3;
    public int lastHit = -1;
    public int missCount;
    public int anchor = -1;
    public List<DiffPoint> parts = new ArrayList<>();

    /**
     * -1 marks bounds as unset until the first point.
     */
    public DiffRegion(Rect shotRect, DiffPoint... points) throws Exception {
        this.bounds = new Rect(-1, -1, -1, -1);
        layoutParts(margin, shotRect, points);
    }

    private void layoutParts(int margin, Rect shotRect, DiffPoint... points) throws Exception {
        // scale point position.
        float scale = Settings.screenHeight / 1080f;
        float ratio = (float)Settings.screenHeight / Settings.screenWidth;
        // Height/width above 0.5625 (1080/1920) switches to the configured scale, stepped by
        // screen height.
        if (ratio > 0.5625) {
            ZFpsConfig config = WeaponsMgr.getInstance().getConfig();
            if (Settings.screenHeight <= 960) scale = 2 / 3f * config.scale;
            else if (Settings.screenHeight >= 1440) scale = 4 / 3f * config.scale;
            else scale = config.scale;
        }
        // The caller's points are scaled and shifted in place, so passing the same points again
        // transforms them twice.
        for (DiffPoint p : points) {
            p.x = (int)(p.x * scale);
            p.y = (int)(p.y * scale);
            parts.add(p);

            if (bounds.left == -1) {
                bounds.left = bounds.right = p.x;
            } else {
                if (p.x < bounds.left) bounds.left = p.x;
                else if (p.x > bounds.right) bounds.right = p.x;
            }

            if (bounds.top == -1) {
                bounds.top = bounds.bottom = p.y;
            } else {
                if (p.y < bounds.top) bounds.top = p.y;
                else if (p.y > bounds.bottom) bounds.bottom = p.y;
            }
        }
        // Points become offsets from the bounds' top-left, while bounds keeps screen coordinates.
        for (DiffPoint p : parts) {
            p.x -= bounds.left;
            p.y -= bounds.top;
        }

        // Only the width is checked against shotRect.
        if (bounds.width() > shotRect.width()) {
            throw new Exception("WeaponDiff err!  diff area > shot area ???");
        }

    }
}
