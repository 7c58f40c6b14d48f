package com.zennemex.injectmotionevent.dispatch2;

/**
 * The game in front, as the client names it with game#; "" until then.
 */
public class GameManager {
    public static String currentGamePackage = "";
}
