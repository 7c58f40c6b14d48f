package com.zennemex.injectmotionevent.bean;

import java.util.Map;

/**
 * config.json of the weapon data: the template scale per screen size, the match threshold per
 * weapon id, and the sights.
 */
public class ZFpsConfig {
    public float scale;
    public float[] weaponsMatch;
    public Map<String, Float> scaleMap;
    public Sight[] sights;

    public static class Sight {
        public int id;
        public int sight;
        public String name;
        /**
         * Match threshold by size folder name, such as "2400x1080".
         */
        public Map<String, Float> errs;
    }
}
