package com.zennemex.injectmotionevent.bean;

import android.graphics.Rect;

import com.zennemex.injectmotionevent.dispatch2.PatternTemplate;

/**
 * The weapons, sights and postures of the key map, with the screen regions where they show.
 */
public class WeaponsDepot {
    public BagInfo bags;
    public BagInfo[] bagsConvert;
    public WeaponInfo[] weapons;
    public AccessoryInfo[] sights;
    public AccessoryInfo[] body;

    public static class BagInfo {
        public Rect first;
        public Rect second;
        public Rect squat;
        public Rect ambush;
        public Rect sightStatus;
        public Rect timesMirror;
        public Rect sightFirst;
        public Rect sightSecond;
    }

    public static class WeaponInfo {
        public int id;
        public String name;
        /**
         * Milliseconds between the shots of a semi-automatic weapon; 0 for none.
         */
        public int continuous;
        public int bufIndex;
        public float sens;
        public transient PatternTemplate diffWeaponX;

        public WeaponInfo() {
        }

        public WeaponInfo(WeaponInfo src) {
            id = src.id;
            name = src.name;
            continuous = src.continuous;
            bufIndex = src.bufIndex;
            sens = src.sens;
        }
    }

    public static class AccessoryInfo {
        public int id;
        /**
         * The sight level this entry applies to.
         */
        public int sight;
        public float sens;

        public AccessoryInfo() {
        }

        public AccessoryInfo(AccessoryInfo src) {
            id = src.id;
            sight = src.sight;
            sens = src.sens;
        }
    }
}
