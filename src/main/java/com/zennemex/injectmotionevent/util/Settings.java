package com.zennemex.injectmotionevent.util;

import com.zennemex.injectmotionevent.dispatch2.TouchArea;

/**
 * Process-wide settings held in mutable static fields with no synchronization.
 */
public class Settings {
    public static int counter = 0;
    public static boolean interrupted = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Built once at class init, while both sizes are still 0. Later changes to screenWidth or
     * screenHeight don't update it.
     */
    public static TouchArea screenSize = new TouchArea(screenWidth, screenHeight);
    public static int frameRate = 60;
    public static float threshold = 50;
    public static float scaleX = 0;
    public static float scaleY = 0;
    public static boolean locked = false;
    public static String lastPath = "";
    public static int lastEvent = 0;
    public static int retryCount = 2;
    public static int delayMs = 50;
    public static boolean visible = false;
    public static boolean recording = false;
    public static boolean running = false;
    public static boolean paused = false;
    public static boolean enabled = true;
    public static float speed = 1;
    public static boolean touchEnabled = false;

    public static boolean loopEnabled = false;

    public static int tapDuration = 10;

    public static int swipeDuration = 10;

    public static int alphaLevel = 225;

    public static boolean vibrate = false;

    public static boolean autoStart = true;
    public static boolean stopped = false;
    public static boolean debugMode = false;

    public static boolean dirty = false;
    public static boolean fullScreen = false;

    public static int offsetX = 0;
    public static int offsetY = 0;

    /**
     * The border rectangle of the view slides: a move that reaches it re-presses at home.
     */
    public static int borderMinX = 0;
    public static int borderMaxX = 0;
    public static int borderMinY = 0;
    public static int borderMaxY = 0;

    /**
     * Only 1 and 3 make BitmapUtils.screenshot capture anything.
     */
    public static int screenshotMode=0;
    public static boolean initialized = false;


    public static  String inputText;

    public static String currentValue = "0";
}
