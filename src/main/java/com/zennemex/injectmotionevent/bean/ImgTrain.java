package com.zennemex.injectmotionevent.bean;

/**
 * A train# message, both ways: what the client asks for (status) and what the service reports.
 */
public class ImgTrain {
    private int status;
    private String name;
    private int weaponIndex;
    private IRect weapon1Rect;
    private IRect weapon2Rect;
    private float luminance;
    private float scale;
    private float black;
    private float white;
    private int[][] cropPos;
    private int matchId;
    private float match;

    public static class IRect {
        private int x;
        private int y;
        private int w;
        private int h;

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getW() {
            return w;
        }

        public int getH() {
            return h;
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWeaponIndex() {
        return weaponIndex;
    }

    public void setWeaponIndex(int weaponIndex) {
        this.weaponIndex = weaponIndex;
    }

    public IRect getWeapon1Rect() {
        return weapon1Rect;
    }

    public IRect getWeapon2Rect() {
        return weapon2Rect;
    }

    public float getLuminance() {
        return luminance;
    }

    public float getScale() {
        return scale;
    }

    public float getBlack() {
        return black;
    }

    public float getWhite() {
        return white;
    }

    public int[][] getCropPos() {
        return cropPos;
    }

    public int getMatchId() {
        return matchId;
    }

    public void setMatchId(int matchId) {
        this.matchId = matchId;
    }

    public void setMatch(float match) {
        this.match = match;
    }
}
