package com.zennemex.injectmotionevent.dispatch2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;

import com.zennemex.injectmotionevent.dispatch.InputInjector;
import com.zennemex.injectmotionevent.util.BitmapUtils;
import com.zennemex.injectmotionevent.util.Logger;
import com.zennemex.injectmotionevent.util.Settings;

/**
 * 实时监控屏幕
 */
public class FightWatcher {
    private static FightWatcher instance;
    private long lastCalcTime;
    private long lastCheckTime;
    private final int fightMode=1;
    //是否战斗中
    private boolean isFighting=false;
    //X,Y
    private int[]screenXY=new int[2];
    //扫描小地图的方块边长
    private int blockSize=60;
    //地图区域
    private int mapLeft=0;
    private int mapRight=0;
    private int mapTop=0;
    private int mapBottom=0;
    private int minRedCount=30;
    private int minBlueCount=15;
    private int fightRadius=60;
    private int minMoveDistance=10;
    private Handler handler;

    /**
     * Screenshots and pixel scans run on a dedicated HandlerThread, off the main thread. Message 1
     * does work only while Settings.running is set. checkFrame and the public calls that touch the
     * fight state or the pending checks hold this instance's lock, so they never interleave.
     */
    private FightWatcher() {
        HandlerThread handlerThread = new HandlerThread("z_fps");
        handlerThread.setPriority(2);
        handlerThread.start();
        handler=new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1 && Settings.running) {
                    FightWatcher.this.checkFrame();
                }
            }
        };
    };

    public static FightWatcher getInstance() {
        if (instance == null) {
            synchronized (FightWatcher.class) {
                if (instance == null) {
                    instance = new FightWatcher();
                }
            }
        }
        return instance;
    }

    /**
     * checkFrame reschedules itself through this method. The loop therefore stops once the package
     * no longer matches or touchEnabled is cleared.
     */
    private void scheduleCheck(long delay) {

        if("com.tencent.tmgp.sgame".equals(GameManager.currentGamePackage) && Settings.touchEnabled){
            handler.sendEmptyMessageDelayed(1, delay);
        }
    }

    /**
     * Compares squared distances, so no square root is needed, and the boundary counts as inside.
     * For example, (0,0) to (3,4) with distance 5 gives 25 <= 25, which is true.
     */
    private boolean isWithinDistance(int[] pointA, int[] pointB, float distance) {
        return (Math.pow(pointA[0] - pointB[0], 2.0) + Math.pow(pointA[1] - pointB[1], 2.0)) <= Math.pow(distance, 2.0);
    }

    /**
     * Sorts each pixel into one of two coarse RGB boxes per side, then narrows the match by HSV.
     * Blue-side matches become Color.YELLOW, red-side matches become Color.RED, and every other
     * pixel becomes 0. The returned mask has the bitmap's size. With baseLevel = 170, the first box
     * accepts r from 76 to 134, g from 126 to 204, and b above 170.
     */
    private int[] extractFightColors(Bitmap bitmap) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] target = new int[width * height];
        bitmap.getPixels(target, 0, width, 0, 0, width, height);
        int count=0;
        int number=0;
        int baseLevel = 170;
        for (int i=0;i<target.length;i++) {
            int color = target[i];
            int b = color & 255;
            int g = (color >> 8) & 255;
            int r = (color >> 16) & 255;
            //蓝方
            if (r > baseLevel - 95 && r < baseLevel - 35 && g > baseLevel - 45 && g < baseLevel + 35 && b>baseLevel) {

                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);// RGB To HSV
                float hue = hsv[0];
                float saturation = hsv[1];
                float value = hsv[2];

                if (hue > 203 && hue < 213 && saturation > 0.44 && saturation < .58 && value > .67) {
                    ++number;
                    target[i] = Color.YELLOW;
                } else {
                    target[i] = 0;
                }
                ++count;

            } else if (r > 40 && r < 55 && g > 78 && g < 105 && b > 108 && b < 145) {
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);

                float hue = hsv[0];
                float saturation = hsv[1];
                float value = hsv[2];

                if (hue > 202 && hue < 210 && saturation > 0.52 && saturation < .65 && value > .42 && value < 0.56) {
                    ++number;
                    target[i] = Color.YELLOW;
                } else {
                    target[i] = 0;
                }
                ++count;

            } else if (r > baseLevel && g >= 33 && g < 100 && b > 33 && b < 100) {
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);// RGB To HSV
                float hue = hsv[0];
                float saturation = hsv[1];
                float value = hsv[2];
                // Hue wraps at 360, so a red test has to accept both ends of the range.
                if ((hue > 350 || hue < 1.15) && saturation > .51 && saturation < 0.82 && value > .67) {
                    ++number;
                    target[i] = Color.RED;
                } else {
                    target[i] = 0;
                }
                ++count;

            } else if (r > baseLevel - 70 && r < baseLevel - 32 && g > baseLevel - 145 && g < baseLevel - 125 && b > baseLevel - 145 && b < baseLevel - 120) {
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);// RGB To HSV
                float hue = hsv[0];
                float saturation = hsv[1];
                float value = hsv[2];
                if ((hue > 350 || hue < 4) && saturation > .57 && saturation < .76 && value > 0.39 && value < .54) {
                    ++number;
                    target[i] = Color.RED;
                } else {
                    target[i] = 0;
                }
                ++count;

            } else {
                target[i] = 0;
            }
        }
        Logger.logTrace("WatchFight", "-------- for spend time -- target.length -- " + target.length + " -count- " + count + " -number- " + number);
        BitmapUtils.saveDebugPixels(target, width, height, 100, "/sdcard/ztest/Log_discern/map_convert_1.png");
        return target;
    }

    /**
     * Slides a square window of blockSize over the mask in 5-pixel steps and keeps the window with
     * the most marked pixels. A window qualifies only if both counts exceed their minimums. While
     * fighting with a known point, only windows within fightRadius of that point are accepted.
     */
    private int[] locateFightPoint(int[] mask, int width, int height) {
        long currentTimeMillis = System.currentTimeMillis();
        // Example: a mask 140 pixels wide gives a window of 20.
        this.blockSize= width / 7;
        int[] result = new int[2];
        boolean haveFight = false;
        int blueNumberMax = 0;
        int redNumberMax = 0;
        int screenSum = screenXY[0] + screenXY[1];
        boolean inRange ;
        for (int x = 0; x < width - blockSize;) {
            int y = 0;
            while (y < height - blockSize) {
                int[] window = new int[blockSize * blockSize];
                int redNumber = 0;
                int blueNumber = 0;
                int windowLength = 0;
                for (int i = y; i < y + blockSize; ++i) {
                    for (int j = x; j < x + blockSize; ++j) {
                        int index = i * width + j;
                        int mark = mask[index];
                        window[windowLength++] = mark;
                        if (mark == Color.RED) {
                            ++redNumber;
                        } else if (mark == Color.YELLOW) {
                            ++blueNumber;
                        }
                    }
                }
                if(blueNumber > minBlueCount && redNumber > minRedCount){
                    float offset = blockSize ;
                    // The mask is half scale, so the window centre on screen is 2x + blockSize +
                    // mapLeft. For example, x = 10, blockSize = 20 and mapLeft = 100 give 140.
                    int[] center = {(int) (x * 2 + mapLeft+offset), (int) (y * 2 + mapTop+ offset)};
                    inRange = isWithinDistance(center, screenXY, fightRadius);
                    Logger.logEvent("event", "---- pointF[0] -- "+center[0]+" --pointF[1]-- "+center[1]+" --b-- "+inRange);
                    if((!isFighting || screenSum==0 || inRange)&&blueNumberMax + redNumberMax < blueNumber + redNumber){
                        result[0] = x;
                        result[1] = y;
                        redNumberMax=redNumber;
                        blueNumberMax=blueNumber;
                        Logger.logEvent("event", "---- b --" + result[0] + " ---- " + result[1] + " --redNumber-= " + redNumber + " --blueNumber-= " + blueNumber);
                        haveFight = true;
                    }
                }
                y += 5;
            }
            x += 5;
        }
        Logger.logEvent("event", "------ haveFight --" + haveFight + " --redNumber-= " + redNumberMax + " --blueNumber-= " + blueNumberMax );
        Logger.logTrace("WatchFight", "--- calculateScreenXY spend time --" + (System.currentTimeMillis() - currentTimeMillis) + " --redNumber-= " + redNumberMax + " --blueNumber-= " + blueNumberMax + " -x- " + result[0] + " -y- " + result[1]);
        if (!haveFight && (System.currentTimeMillis() - lastCalcTime) < 2000L) {
            // 2 秒内未发现战斗时沿用上次位置
            Logger.logEvent("event", "------ time 2000 --" + haveFight + " --screenX-="+screenXY[0]+" --screenY-= "+screenXY[1]+"\n ----------------------------");
            // Here result is the screenXY array itself, not a copy.
            result=screenXY;
        }else{
            int[] drawXY={(int) (result[0] * 2 + mapLeft+blockSize), (int) (result[1] * 2 + mapTop+blockSize)};
            Logger.logEvent("event", "---- minMoveDistance --"+isWithinDistance(drawXY, screenXY, minMoveDistance));
            // While fighting, the target stays put if nothing was found or if it moved less than
            // minMoveDistance.
            if((!haveFight || isWithinDistance(drawXY, screenXY, minMoveDistance)) && screenSum!=0 && isFighting){

            }else{
                // A window found at (0,0) is treated the same as finding none.
                if(result[0] + result[1]>0){
                    screenXY=drawXY;
                    Logger.logEvent("event", "---- 赋值 -x-"+screenXY[0]+" ---y- "+screenXY[1]);
                }else{
                    if(!isFighting){
                        screenXY[0]=0;
                        screenXY[1]=0;
                    }
                }
            }
            lastCalcTime=System.currentTimeMillis();
        }
        return result;
    }

    /**
     * Captures the screen and crops the minimap region at half scale, then marks and locates the
     * fight. While fighting, the trigger is re-sent at most once every 2000 ms. An exception skips
     * the 100 ms reschedule, and the loop then waits for startCheck.
     */
    private synchronized void checkFrame() {
        try {
            Rect rect = new Rect(0, 0, Settings.screenWidth, Settings.screenHeight);
            Bitmap screenBitmap = BitmapUtils.screenshot(rect);
            if (screenBitmap != null) {
                Matrix matrix = new Matrix();
                matrix.setScale(0.5f, 0.5f);

                // The crop rectangle comes from initMapConfig and must lie inside the screenshot.
                Bitmap compressedBitmap = Bitmap.createBitmap(screenBitmap, mapLeft, mapTop, mapRight - mapLeft, mapBottom - mapTop, matrix, true);
                BitmapUtils.saveDebugBitmap(compressedBitmap, 100, "/sdcard/ztest/Log_discern/compress.png");
                int[] pixels = extractFightColors(compressedBitmap);
                locateFightPoint(pixels, compressedBitmap.getWidth(), compressedBitmap.getHeight());

                long currentTime = System.currentTimeMillis();
                if(isFighting && screenXY[0] + screenXY[1] > 0){
                    long elapsed = currentTime - this.lastCheckTime;
                    if (elapsed > 2000) {
                        this.lastCheckTime = currentTime;
                        InputInjector.getInstance().injectTrigger(4008, MotionEvent.ACTION_MOVE, screenXY[0], screenXY[1]);
                    }
                }
            }

            scheduleCheck(100);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * When not fighting and a point is known, this starts the trigger at that point with a down.
     * When already fighting, isOpen 1 releases it.
     */
    public synchronized void moveToFighting(int isOpen) {
        Logger.logTrace("WatchFight", "------- moveToFighting state --"+isOpen);
        if(isFighting){
            if(isOpen==1){
                releaseDownAction();
            }
        }else{
            Logger.logTrace("WatchFight", "------- moveToFighting screenXY[1] --"+screenXY[1]+" -screenXY[0]- "+screenXY[0]);
            if(screenXY[1]+screenXY[0]>0){
                isFighting=true;
                InputInjector.getInstance().injectTrigger(4008, MotionEvent.ACTION_DOWN, screenXY[0], screenXY[1]);
            }
        }
    }

    public synchronized void startCheck(boolean open) {
        // Waits for a running checkFrame (which reposts itself), then clears pending checks, so
        // repeated calls never run two loops and a close stops the loop.
        handler.removeMessages(1);
        Logger.logTrace("WatchFight", "------- startCheck open --"+open+" -Config.watchFightSwitch- "+Settings.touchEnabled );
        if (open && Settings.touchEnabled) {
            initMapConfig();
            scheduleCheck(0);

        }
    }

    /**
     * Sizes are scaled from a 1080-pixel screen height. For example, on a 2400x1080 screen:
     * mapEdge = 444 and mapHeight = 355, so mapLeft = 89, mapRight = 474 and mapBottom = 375. At a
     * height of 720 the thresholds become 20, 10, 40 and 6.
     */
    public void initMapConfig() {
        int mapEdge = (int) (Settings.screenWidth / 5.4d);
        int mapHeight = (int) (Settings.screenHeight / 1080.0f * 355.0f);
        // For a tall aspect ratio below 1300 pixels high, the map height stays at 355.
        if (((float) Settings. screenHeight / (float) Settings. screenWidth) > 0.58d && Settings. screenHeight < 1300) {
            mapHeight = 355;
        }
        if (mapEdge - 15 > mapHeight) {
            mapLeft = mapEdge - mapHeight;
        } else {
            mapLeft = 0;
        }
        mapRight = mapEdge +30;
        mapTop = 0;
        mapBottom = mapHeight + 20;
        minRedCount=(int) ((Settings. screenHeight / 1080.0f) * 30);
        minBlueCount=(int) ((Settings. screenHeight / 1080.0f) * 15);
        fightRadius=(int) ((Settings. screenHeight / 1080.0f) * 60);
        minMoveDistance=(int) ((Settings. screenHeight / 1080.0f) * 10);
        isFighting=false;
        Logger.logEvent("event", "---- init -----=====-----==== -mapLeft= " + mapLeft + " -mapRight= " + mapRight + " -mapTop= " + mapTop + " -mapBottom= " + mapBottom+" --minRedCount-- "+minRedCount+" --minBlueCount-- "+minBlueCount+" --Config.screenHeight-- "+Settings. screenHeight+" --Config.screenWidth-- "+Settings. screenWidth);
    }

    /**
     * Sends an up at the current point, then clears the point and the fighting state.
     */
    public synchronized void releaseDownAction() {
        Logger.logTrace("WatchFight", "------- releaseDownAction --");
        InputInjector.getInstance().injectTrigger(4008, MotionEvent.ACTION_UP, screenXY[0], screenXY[1]);
        screenXY[0]=0;
        screenXY[1]=0;
        isFighting=false;
    }
}
