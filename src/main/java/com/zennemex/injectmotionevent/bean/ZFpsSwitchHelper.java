package com.zennemex.injectmotionevent.bean;

import android.text.TextUtils;

/**
 * Turns what a frame showed into the aim sensitivity: the weapon's sens times the factors of the
 * sight in use and of the posture.
 */
public class ZFpsSwitchHelper {
    private static final int SCOPED = 0x40000000;

    private final WeaponsDepot depot;
    public WeaponsDepot.WeaponInfo curWeaponInfo;
    public float curFpsSens;

    public ZFpsSwitchHelper(WeaponsDepot depot) {
        this.depot = depot;
    }

    public void switchWeaponsFps(ZFpsTips tips) {
        if (TextUtils.isEmpty(tips.name)) {
            curWeaponInfo = null;
            curFpsSens = 0;
            return;
        }
        curWeaponInfo = depot.weapons[ZFpsTips.bufIndex];
        float sens = curWeaponInfo.sens;
        if ((tips.sight & SCOPED) != 0 && depot.sights != null) {
            int level = tips.sight & ~SCOPED;
            if (level >= 6 && tips.sightConvert > 0) {
                level = tips.sightConvert;
            }
            for (WeaponsDepot.AccessoryInfo sight : depot.sights) {
                if (sight != null && sight.sight == level) {
                    sens *= sight.sens;
                    break;
                }
            }
        }
        if (depot.body != null && tips.body < depot.body.length && depot.body[tips.body] != null) {
            sens *= depot.body[tips.body].sens;
        }
        curFpsSens = sens;
    }
}
