package com.zennemex.injectmotionevent.bean;

/**
 * What one frame showed: the weapon in hand, the sight level (0x40000000 set while scoped in) and the
 * posture (0 standing, 1 squatting, 2 lying).
 */
public class ZFpsTips {
    public static int bufIndex;

    public int id;
    public String name;
    public boolean isFirstWeapon;
    public int sight;
    public int body;
    public int sightConvert;

    @Override
    public String toString() {
        return "ZFpsTips{id=" + id + ", name=" + name + ", isFirstWeapon=" + isFirstWeapon
                + ", sight=0x" + Integer.toHexString(sight) + ", body=" + body
                + ", sightConvert=" + sightConvert + ", bufIndex=" + bufIndex + "}";
    }
}
