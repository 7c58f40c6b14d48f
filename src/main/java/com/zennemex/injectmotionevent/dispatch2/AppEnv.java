package com.zennemex.injectmotionevent.dispatch2;

/**
 * The package of the game in front, set together with GameManager.currentGamePackage.
 */
public class AppEnv {
    public static String packageName = "";

    /**
     * True unless the game re-presses at the border under a new pointer id instead of waiting out
     * the lift.
     */
    public static boolean isDelayed() {
        return !"com.tencent.tmgp.pubgmhd".equals(packageName);
    }
}
