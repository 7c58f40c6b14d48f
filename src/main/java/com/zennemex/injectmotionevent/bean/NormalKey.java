package com.zennemex.injectmotionevent.bean;

import java.util.List;

/**
 * One mapped key of the key map. It holds one or more functions; currentSelect is the one in use.
 */
public class NormalKey {
    public int keycode;
    public int currentSelect;
    public List<MultiFunctionKey> multiFunctionKeyList;

    public List<MultiFunctionKey> getMultiFunctionKeyList() {
        return multiFunctionKeyList;
    }

    public void setCurrentSelect(int currentSelect) {
        this.currentSelect = currentSelect;
    }

    public static class MultiFunctionKey {
        public int keyMode;
        public Position position;
        /**
         * Clicks a second while the key is held; 0 presses once.
         */
        public int seriesClickTimes;
        public int isCopy;
        /**
         * A second touch pressed together with this key.
         */
        public MultiFunctionKey copyNormalKey;
        public NomMoveRelateProp nomMoveRelateProp;
        public float moveX;
        public float moveY;
        public RangeClickProp rangeClickProp;
        public DirectionKey directionKey;
        public FpsShoot fpsShoot;
        public List<Position> gesturePoints;
        /**
         * Keycodes of the keys that steer this touch: up, down, left, right.
         */
        public int[] rockerKeys;
        public int rockerRadius;

        public void updateMovePosition(float x, float y) {
            moveX = x;
            moveY = y;
        }

        public DirectionKey getDirectionKey() {
            return directionKey;
        }
    }

    public static class NomMoveRelateProp {
        public int screenRange;
        public int continuity;
        public int opposite;
        public int sensitivity;
        public int radiusSize;
        public int borderRelease;
        public int slideCode;
    }

    public static class RangeClickProp {
        public int radius;
        public int times;
    }

    public static class DirectionKey {
        public int dx;
        public int dy;
    }

    public static class FpsShoot {
        public int seriesClickTimes;
        public int moveSens;
        public transient ZFpsSwitchHelper fpsSwitchHelper;
    }
}
