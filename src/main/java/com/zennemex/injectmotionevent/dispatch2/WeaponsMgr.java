package com.zennemex.injectmotionevent.dispatch2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.zennemex.injectmotionevent.bean.ImgTrain;
import com.zennemex.injectmotionevent.bean.WeaponsDepot;
import com.zennemex.injectmotionevent.bean.ZFpsConfig;
import com.zennemex.injectmotionevent.bean.ZFpsSwitchHelper;
import com.zennemex.injectmotionevent.bean.ZFpsTips;
import com.zennemex.injectmotionevent.server.InjectServer;
import com.zennemex.injectmotionevent.util.BitmapUtils;
import com.zennemex.injectmotionevent.util.FileUtils;
import com.zennemex.injectmotionevent.util.LogBuffer;
import com.zennemex.injectmotionevent.util.Logger;
import com.zennemex.injectmotionevent.util.RomUtil;
import com.zennemex.injectmotionevent.util.Settings;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class WeaponsMgr {
    public ZFpsSwitchHelper switchHelper;

    private static final ThreadLocal<double[]> tlsBuffer = new ThreadLocal<>();

    private static String baseDir;

    private ZFpsConfig config;

    //枪模
    private WeaponsDepot depot;

    //当前是否是第一把枪
    private boolean isFirstWeapon;
    public int matchId = -1;
    private int matchWeaponIndex = 0;

    private int bagHeight;

    private float sightScale = 1f;

    private int sightScaleW;
    private int mirrorWidth;

    private File tmpDir;

    private File configFile;

    private File templateDir;

    //静态图比例
    private float weaponWScale;
    private float weaponHScale;

    static {
        if (Build.VERSION.SDK_INT >= 30) {
            baseDir = "dortabex/weaponsX2/com.tencent.tmgp.pubgmh";
        } else {
            baseDir = "Android/data/com.dortabex.center/files/weapons/com.tencent.tmgp.pubgmhd";
        }
    }

    private TemplateVariant[] weaponTemplates = new TemplateVariant[8];
    private ScoredTemplate[] sightTemplates = new ScoredTemplate[8];

    private ScoredTemplate[] mirrorTemplates = new ScoredTemplate[9];

    private File sightsDir;

    private Handler handler;

    private WeaponsMgr() {
        tmpDir = new File(FileUtils.getExternalStoragePath(), baseDir + "/tmp");

        templateDir = new File(FileUtils.getExternalStoragePath(), baseDir + "/1080x2312");

        configFile = new File(FileUtils.getExternalStoragePath(), baseDir + "/config.json");

        HandlerThread handlerThread = new HandlerThread("z_fps");
        handlerThread.setPriority(2);
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0x28 && Settings.running) {
                    recognizeFrame();
                }
            }
        };
    }

    private static class Holder {
        private static WeaponsMgr instance = new WeaponsMgr();
    }

    public static WeaponsMgr getInstance() {
        return Holder.instance;
    }

    public void scheduleFps(long delayMillis) {
        //前台应用包名
        boolean shouldRecognize = "com.tencent.tmgp.pubgmhd".equals(GameManager.currentGamePackage);
        boolean supportedDevice = Settings.counter == 1 || Settings.inputText.contains("BETOP E1")
                || Settings.inputText.contains("BETOP EA") || Settings.inputText.contains("BETOP E2");
        shouldRecognize = shouldRecognize && supportedDevice;

        if (Settings.fullScreen && shouldRecognize) {
            handler.removeMessages(0x28);
            handler.sendEmptyMessageDelayed(0x28, delayMillis);
        }
    }

    public void adjustLayout(Bitmap screenshot) {
        if (screenshot != null) {
            int shotHeight = screenshot.getHeight();
            if (shotHeight > 0 && shotHeight < bagHeight) {
                int offset;
                int topY;

                int width = screenshot.getWidth();

                offset = bagHeight - shotHeight;
                int d = offset / 2;

                depot.bagsConvert[0].first.offset(0, -d);
                depot.bagsConvert[0].second.offset(0, -d);
                depot.bagsConvert[0].squat.offset(0, -d);
                depot.bagsConvert[0].ambush.offset(0, -d);
                depot.bagsConvert[0].sightStatus.offset(0, -d);
                depot.bagsConvert[0].timesMirror.offset(0, -d);

                depot.bagsConvert[0].first = clampToSize(depot.bagsConvert[0].first, width, shotHeight);
                depot.bagsConvert[0].second = clampToSize(depot.bagsConvert[0].second, width, shotHeight);
                depot.bagsConvert[0].squat = clampToSize(depot.bagsConvert[0].squat, width, shotHeight);
                depot.bagsConvert[0].ambush = clampToSize(depot.bagsConvert[0].ambush, width, shotHeight);
                depot.bagsConvert[0].sightStatus = clampToSize(depot.bagsConvert[0].sightStatus, width, shotHeight);
                depot.bagsConvert[0].timesMirror = clampToSize(depot.bagsConvert[0].timesMirror, width, shotHeight);
                bagHeight = shotHeight;

                float wh = (float) Settings.screenHeight / Settings.screenWidth;

                float scale = bagHeight / 1080f;
                if (wh == 0.5625) {
                    offset = 0;
                } else {
                    offset = 80;
                }

                int left = (int) (Settings.screenWidth - (offset + 625) * scale);
                topY = (int) (115 * scale);
                int right = (int) ((offset + 100) * scale + left);
                float h = 48 * scale;
                depot.bagsConvert[0].sightFirst = clampRect(left, topY, right, (int) (topY + h));

                topY = (int) (scale * 535);
                depot.bagsConvert[0].sightSecond = clampRect(left, topY, right, (int) (topY + h));

                scale = 32 / (float) depot.bagsConvert[0].sightFirst.height();
                sightScaleW = (int) (scale * depot.bagsConvert[0].sightFirst.width());

                Logger.logInfo("bag sight scale w=" + sightScaleW + " h=" + 32);
            }
        }
    }

    private int[] cropPixelsSaved(Bitmap screenshot, Rect region, String file) {
        Bitmap bmp = Bitmap.createBitmap(screenshot, region.left, region.top, region.width(), region.height());
        bmp = BitmapUtils.scale(bmp, sightScaleW, 32);
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] values = new int[w * h];
        bmp.getPixels(values, 0, w, 0, 0, w, h);

        BitmapUtils.saveBitmap(bmp, 100, file);
        bmp.recycle();

        return values;
    }

    private int[] cropScaledPixels(Bitmap screenshot, Rect region, String path) {
        Bitmap bmp = Bitmap.createBitmap(screenshot, region.left, region.top, region.width(), region.height());
        bmp = BitmapUtils.scale(bmp, mirrorWidth, mirrorWidth);
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] values = new int[w * h];
        bmp.getPixels(values, 0, w, 0, 0, w, h);

        BitmapUtils.saveBitmap(bmp, 100, path);
        bmp.recycle();

        return values;
    }

    // scales the weapon region by the config scale and binarizes it by luminance; null when the share of
    // bright, low-saturation, reddish pixels is out of range
    private int[] cropBinarized(Bitmap screenshot, Rect region, int[] outSize, String path) {
        int width = region.width();
        int height = region.height();
        Bitmap bmp = Bitmap.createBitmap(screenshot, region.left, region.top, width, height);
        int w = (int) (width * weaponWScale);
        int h = (int) (height * weaponHScale);
        outSize[0] = w;
        outSize[1] = h;
        Bitmap scaled = BitmapUtils.scale(bmp, w, h);
        int[] values = new int[w * h];
        scaled.getPixels(values, 0, w, 0, 0, w, h);

        float whiteCount = 0;
        for (int i = 0; i < values.length; i++) {
            float[] hsv = new float[3];
            Color.colorToHSV(values[i], hsv);
            if (hsv[2] >= 0.9f && hsv[1] <= 0.1171875f && hsv[0] <= 22f) {
                whiteCount++;
            }
            float lu;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                lu = Color.luminance(values[i]);
            } else {
                lu = (float) relativeLuminance(values[i]);
            }
            if (lu > 0.25f) {
                values[i] = 0xffffffff;
            } else {
                values[i] = 0xff000000;
            }
        }
        float ratio = whiteCount / values.length;
        scaled.recycle();
        return ratio < 0.01f || ratio > 0.25 ? null : values;
    }

    private WeaponsDepot.WeaponInfo loadWeaponTemplate(WeaponsDepot.WeaponInfo src) {
        if (config != null && templateDir != null && src != null) {
            try {
                File file = new File(templateDir, src.id + ".png");

                if (file.exists() && file.isFile()) {
                    //从文件加载bitmap
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int[] values = new int[width * height];
                    bitmap.getPixels(values, 0, width, 0, 0, width, height);

                    WeaponsDepot.WeaponInfo dst = new WeaponsDepot.WeaponInfo(src);
                    float threshold = 0.95f;
                    if (config.weaponsMatch != null && src.id < config.weaponsMatch.length) {
                        threshold = config.weaponsMatch[src.id];
                    }
                    dst.diffWeaponX = new PatternTemplate(values, width, height, threshold, src.name);
                    bitmap.recycle();
                    return dst;
                }
            } catch (Exception e) {
                Logger.logError("WeaponsMgr " + e.toString());
            }
        }
        return null;
    }

    private BaseKey matchBagPattern(TemplateVariant[] weaponTemplates, int[] values, int width, int height, String debugFile, boolean firstWeapon) {
        BaseKey match = null;

        int[] binaryValues = new int[values.length];
        int whiteCount = 0;
        for (int i = 0; i < values.length; i++) {
            float[] hsv = new float[3];
            Color.colorToHSV(values[i], hsv);
            if (hsv[0] > 300 || hsv[2] < 0.5) {
                values[i] = 0xff000000;
            } else {
                values[i] = 0xffffffff;
            }
            if (hsv[0] > 300 || hsv[1] > 0.25 || hsv[2] < 0.25) {
                binaryValues[i] = 0xff000000;
            } else {
                binaryValues[i] = 0xffffffff;
                whiteCount++;
            }
        }

        float whiteRatio = (float) whiteCount / binaryValues.length;
        if (whiteRatio < 0.11f || whiteRatio > 0.38f) {
            return null;
        }

        //搜索
        float bestMatch = 0;
        for (int i = 0; i < 7; i++) {
            if (sightTemplates[i] != null) {
                float result = sightTemplates[i].match(values, width, height);
                if (result > bestMatch && result >= sightTemplates[i].threshold) {
                    bestMatch = result;
                    match = sightTemplates[i];
                }
            }
        }

        if (sightTemplates[7] != null) {
            float binaryResult = sightTemplates[7].match(binaryValues, width, height);
            if (binaryResult > bestMatch && binaryResult >= sightTemplates[7].threshold) {
                match = sightTemplates[7];
            }
        }

        return match;
    }

    private BaseKey matchSight(int[] values, int width) {
        double luminanceSum = 0;
        float whiteCount = 0;
        float brightCount = 0;
        for (int i = 0; i < values.length; i++) {
            //灰度
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                luminanceSum += Color.luminance(values[i]);
            } else {
                luminanceSum += (float) relativeLuminance(values[i]);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (Color.luminance(values[i]) > 0.25) {
                    int brightRed = Color.red(values[i]);
                    int brightGreen = Color.green(values[i]);
                    int brightBlue = Color.blue(values[i]);
                    if (brightRed > 140 && brightGreen > 140 && brightBlue > 140) {
                        float[] hsv = new float[3];
                        Color.colorToHSV(values[i], hsv);
                        if (hsv[2] >= 0.75f && hsv[1] <= 0.1f && hsv[0] <= 240) {
                            whiteCount++;
                        }
                        brightCount++;
                    }
                }
            } else {
                if ((float) relativeLuminance(values[i]) > 0.25) {
                    int brightRed = Color.red(values[i]);
                    int brightGreen = Color.green(values[i]);
                    int brightBlue = Color.blue(values[i]);
                    if (brightRed > 140 && brightGreen > 140 && brightBlue > 140) {
                        float[] hsv = new float[3];
                        Color.colorToHSV(values[i], hsv);
                        if (hsv[2] >= 0.75f && hsv[1] <= 0.1f && hsv[0] <= 240) {
                            whiteCount++;
                        }

                        brightCount++;
                    }
                }
            }
        }

        float whiteRatio = whiteCount / values.length;
        float brightRatio = brightCount / values.length;
        double meanLuminance = luminanceSum / values.length;
        //按亮度分别取饱和亮度阈值，暗下把阈值拉低
        float valueThreshold = 0.74f;
        if (meanLuminance < 0.49) {
            if (meanLuminance > 0.4) {
                valueThreshold = 0.72f;
            } else if (meanLuminance > 0.3) {
                valueThreshold = 0.68f;
            } else if (meanLuminance > 0.15) {
                valueThreshold = 0.63f;
            } else {
                valueThreshold = 0.5f;
            }
        }

        for (int i = 0; i < values.length; i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (Color.luminance(values[i]) > 0.25) {
                    int brightRed = Color.red(values[i]);
                    int brightGreen = Color.green(values[i]);
                    int brightBlue = Color.blue(values[i]);

                    if (brightRed > 140 && brightGreen > 140 && brightBlue > 140) {
                        if ((whiteRatio > 0.0193 && meanLuminance > 0.2) || brightRatio > 0.12) {
                            float[] hsv = new float[3];
                            Color.colorToHSV(values[i], hsv);
                            if (hsv[2] >= valueThreshold && hsv[1] <= 0.15f) {
                                values[i] = 0xffffffff;
                            } else {
                                values[i] = 0xff000000;
                            }
                        } else {
                            values[i] = 0xffffffff;
                        }
                    } else {
                        values[i] = 0xff000000;
                    }
                } else {
                    values[i] = 0xff000000;
                }
            } else {
                if ((float) relativeLuminance(values[i]) > 0.25) {
                    int brightRed = Color.red(values[i]);
                    int brightGreen = Color.green(values[i]);
                    int brightBlue = Color.blue(values[i]);
                    if (brightRed > 140 && brightGreen > 140 && brightBlue > 140) {
                        if ((whiteRatio > 0.0193 && meanLuminance > 0.2) || brightRatio > 0.12) {
                            float[] hsv = new float[3];
                            Color.colorToHSV(values[i], hsv);
                            if (hsv[2] >= valueThreshold && hsv[1] <= 0.15f) {
                                values[i] = 0xffffffff;
                            } else {
                                values[i] = 0xff000000;
                            }
                        } else {
                            values[i] = 0xffffffff;
                        }
                    } else {
                        values[i] = 0xff000000;
                    }
                } else {
                    values[i] = 0xff000000;
                }
            }
        }

        float bestMatch = 0;
        BaseKey bestMirror = null;

        for (int i = 0; i < mirrorTemplates.length; i++) {
            if (mirrorTemplates[i] != null) {
                float result = mirrorTemplates[i].match(values, width, width);
                if (result > bestMatch && result >= mirrorTemplates[i].threshold) {
                    bestMatch = result;
                    bestMirror = mirrorTemplates[i];
                }
            }
        }

        return bestMirror;
    }


    private TemplateSearch sightMatcher;
    private TemplateSearch ambushMatcher;
    private TemplateSearch squatMatcher;

    public static class PixelGrid {
        int[] values;
        int width;
        int height;
    }

    private void initSamples(ImgTrain imgTrain) {
        imageTrain = imgTrain;
        for (int i = 0; i < sampleSightColors.length; i++) {
            sampleSightColors[i] = new SparseArray<>();
        }
        for (int i = 0; i < sampleSights.length; i++) {
            sampleSights[i] = new PixelGrid();
            sampleSights[i].height = 32;
            sampleSights[i].width = (int) (32f / sightSampleTopRegion.height() * sightSampleTopRegion.width());
            sampleSights[i].values = new int[sampleSights[i].width * sampleSights[i].height];
        }
        ImgTrain.IRect weaponRect = imgTrain.getWeaponIndex() == 0 ? imgTrain.getWeapon1Rect() : imgTrain.getWeapon2Rect();
        for (int i = 0; i < weaponSamples.length; i++) {
            weaponSamples[i] = new SparseArray<>();
            sampleWeaponColors[i] = new PixelGrid();
            sampleWeaponColors[i].width = (int) (weaponRect.getW() * imgTrain.getScale());
            sampleWeaponColors[i].height = (int) (weaponRect.getH() * imgTrain.getScale());
            sampleWeaponColors[i].values = new int[sampleWeaponColors[i].width * sampleWeaponColors[i].height];
        }
    }

    public void startSampling(ImgTrain imgTrain) {
        isFirstWeapon = (imgTrain.getWeaponIndex() == 0);
        stopSampling();
        captureSamples();

        sampling = true;
        handler.postDelayed(mSampling, 300);
        weaponSampling = true;
        handler.postDelayed(mWeaponSampling, 300);
    }

    private void sampleWeapon(ImgTrain imgTrain) {
        if (imageTrain == null) {
            return;
        }

        int index = imgTrain.getWeaponIndex();
        imageTrain.setWeaponIndex(index);

        //第一第二把枪识别区
        ImgTrain.IRect weaponRect;
        if (index == 0) {
            weaponRect = imageTrain.getWeapon1Rect();
        } else {
            weaponRect = imageTrain.getWeapon2Rect();
        }

        Bitmap fullShot = BitmapUtils.screenshot(new Rect(0, 0, Settings.screenWidth, Settings.screenHeight));
        if (fullShot != null) {
            Logger.logInfo("WeaponsMgr imgSampling x" + weaponRect.getX() + ", y" + weaponRect.getY() + ", w" + weaponRect.getW() + ", h" + weaponRect.getH() + ", lu" + imageTrain.getLuminance());

            int cmpWeaponHeight = (int) (weaponRect.getH() * imageTrain.getScale());
            int cmpWeaponWidth = (int) (weaponRect.getW() * imageTrain.getScale());

            int[] cmpWeaponColors = new int[cmpWeaponWidth * cmpWeaponHeight];
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    //遍历偏移取值去除噪点
                    Bitmap bmp = Bitmap.createBitmap(fullShot, weaponRect.getX() - x, weaponRect.getY() - y, weaponRect.getW(), weaponRect.getH());
                    bmp = BitmapUtils.scale(bmp, cmpWeaponWidth, cmpWeaponHeight);
                    bmp.getPixels(cmpWeaponColors, 0, cmpWeaponWidth, 0, 0, cmpWeaponWidth, cmpWeaponHeight);
                    bmp.recycle();

                    if (y == 0 && x == 0) {
                        if (lastSample != null) {
                            boolean skip = true;
                            for (int i = 0; i < cmpWeaponColors.length; i++) {
                                if (cmpWeaponColors[i] != lastSample[i]) {
                                    skip = false;
                                    break;
                                }
                            }
                            if (skip) {
                                return;
                            }
                        }
                        lastSample = cmpWeaponColors.clone();
                    }

                    int nonZeroCount = 0;
                    for (int i = 0; i < cmpWeaponColors.length; i++) {
                        float lu = 255;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            lu = (float) Color.luminance(cmpWeaponColors[i]);
                        } else {
                            lu = (float) relativeLuminance(cmpWeaponColors[i]);
                        }
                        if (lu > imageTrain.getLuminance()) {
                            cmpWeaponColors[i] = Color.WHITE;
                        } else {
                            cmpWeaponColors[i] = Color.BLACK;
                            nonZeroCount++;
                        }
                    }

                    if ((float) nonZeroCount / cmpWeaponColors.length > 0.975f) {
                        return;
                    }

                    int offsetIndex = y * 4 + x;
                    PixelGrid grid = sampleWeaponColors[offsetIndex];
                    for (int i = 0; i < cmpWeaponColors.length; i++) {
                        //两两比较，不同的像素置0
                        Integer value = weaponSamples[offsetIndex].get(i);
                        if (value == null) {
                            weaponSamples[offsetIndex].put(i, cmpWeaponColors[i]);
                        } else if (value != cmpWeaponColors[i]) {
                            cmpWeaponColors[i] = 0;
                            weaponSamples[offsetIndex].put(i, cmpWeaponColors[i]);
                        }

                        if (cmpWeaponColors[i] == Color.WHITE) {
                            grid.values[i]++;
                        }
                    }

                    {
                        File sampleFile = new File(FileUtils.getExternalStoragePath(), baseDir + "/train/Sampling" + offsetIndex + ".png");
                        BitmapUtils.saveArgbPixels(cmpWeaponColors, cmpWeaponWidth, cmpWeaponHeight, 100, sampleFile.getAbsolutePath());
                        if (offsetIndex == 0) {
                            ImgTrain trainImage = new ImgTrain();
                            trainImage.setName(sampleFile.getAbsolutePath());
                            InjectServer.sendMsg("train#" + new Gson().toJson(trainImage));
                        }
                    }
                }
            }
            sampleFrames++;

            fullShot.recycle();
        }
    }

    private ImgTrain imageTrain;
    private PixelGrid[] sampleWeaponColors = new PixelGrid[16];
    private int[] lastSample;
    private int sampleFrames;

    private PixelGrid[] sampleSights = new PixelGrid[9];
    private SparseArray<Integer>[] sampleSightColors = new SparseArray[9];
    private int sampleCount;
    private Rect sightSampleBottomRegion = new Rect(1298, 592, 1394, 640);
    private Rect sightSampleTopRegion = new Rect(1866, 136, 1866 + 100, 136 + 48);
    private boolean sampling;
    private boolean weaponSampling;
    private Runnable mSampling = new Runnable() {
        @Override
        public void run() {
            if (sampling) {
                captureSamples();
                handler.postDelayed(this, 300);
            }
        }
    };

    private Runnable mWeaponSampling = new Runnable() {
        @Override
        public void run() {
            if (weaponSampling) {
                sampleWeapon(imageTrain);
                handler.postDelayed(this, 300);
            }
        }
    };

    // samples the sight region at 3x3 pixel offsets and accumulates the white pixels per offset
    private void captureSamples() {
        try {
            Bitmap bitmap = BitmapUtils.screenshot(new Rect(0, 0, Settings.screenWidth, Settings.screenHeight));
            if (bitmap == null) {
                return;
            }
            int scaleWidth = sampleSights[0].width;
            int scaleHeight = sampleSights[0].height;

            int side = (int) Math.sqrt(sampleSights.length);
            Rect region = sightSampleTopRegion;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    int posIndex = y * side + x;

                    //区域
                    Bitmap bmp = Bitmap.createBitmap(bitmap, region.left - x, region.top - y, region.width(), region.height());

                    int[] values = new int[scaleWidth * scaleHeight];
                    Bitmap scaled = BitmapUtils.scale(bmp, scaleWidth, scaleHeight);
                    scaled.getPixels(values, 0, scaleWidth, 0, 0, scaleWidth, scaleHeight);
                    scaled.recycle();
                    bmp.recycle();

                    for (int i = 0; i < values.length; i++) {
                        float[] hsv = new float[3];
                        Color.colorToHSV(values[i], hsv);
                        if (hsv[0] > 300 || hsv[1] > 0.25 || hsv[2] < 0.25) {
                            values[i] = 0xff000000;
                        } else {
                            values[i] = 0xffffffff;
                            sampleSights[posIndex].values[i]++;
                        }

                        Integer previous = sampleSightColors[posIndex].get(i);
                        if (previous == null) {
                            sampleSightColors[posIndex].put(i, values[i]);
                        } else if (previous != values[i]) {
                            values[i] = 0;
                            sampleSightColors[posIndex].put(i, values[i]);
                        }
                    }

                    if (x == 0 && y == 0) {
                        File sampleFile = new File(FileUtils.getExternalStoragePath(), baseDir + "/train/Sampling_sight.png");
                        BitmapUtils.saveArgbPixels(values, scaleWidth, scaleHeight, 100, sampleFile.getAbsolutePath());

                        ImgTrain sampleImage = new ImgTrain();
                        sampleImage.setName(sampleFile.getAbsolutePath());
                        InjectServer.sendMsg("train#" + new Gson().toJson(sampleImage));
                    }
                }
            }

            sampleCount++;
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    private void saveSightImage(ImgTrain trainImage) {
        if (imageTrain == null) {
            return;
        }

        float lo = 1 - imageTrain.getBlack();
        float hi = imageTrain.getWhite();
        if (lo < 0 || lo > 1 || hi < 0 || hi > 1) {
            return;
        }

        if (imageTrain.getCropPos() == null || imageTrain.getCropPos().length <= 0) {
            return;
        }
        int[][] cropPos = imageTrain.getCropPos();
        int topLeftX = cropPos[0][0];
        int topLeftY = cropPos[0][1];
        int topRightX = cropPos[1][0];
        int bottomLeftY = cropPos[2][1];
        Rect zoomArea = new Rect(topLeftX, topLeftY, topRightX, bottomLeftY);

        int[] values = null;

        //提取对比数据
        for (int index = 0; index < sampleSights.length; index++) {
            int[] binaryValues = new int[sampleSights[index].values.length];
            for (int v = 0; v < binaryValues.length; v++) {
                float share = (float) sampleSights[index].values[v] / sampleCount;

                if (share < lo) {
                    binaryValues[v] = 0xff000000;
                } else if (share > hi) {
                    binaryValues[v] = 0xffffffff;
                } else {
                    binaryValues[v] = 0;
                }
            }

            File tmpFile = new File(FileUtils.getExternalStoragePath(), baseDir + "/train/sight_tmp_" + index + ".png");
            BitmapUtils.saveArgbPixels(binaryValues, sampleSights[index].width, sampleSights[index].height, 100, tmpFile.getAbsolutePath());

            if (index == 0) {
                Bitmap tmpBmp = Bitmap.createBitmap(binaryValues, sampleSights[index].width * zoomArea.top + zoomArea.left, sampleSights[index].width, zoomArea.width(), zoomArea.height(), Bitmap.Config.ARGB_8888);
                values = new int[zoomArea.width() * zoomArea.height()];
                tmpBmp.getPixels(values, 0, zoomArea.width(), 0, 0, zoomArea.width(), zoomArea.height());

                File zoomFile = new File(FileUtils.getExternalStoragePath(), baseDir + "/train/sight_tmp_x.png");
                BitmapUtils.saveArgbPixels(values, zoomArea.width(), zoomArea.height(), 100, zoomFile.getAbsolutePath());
            } else {
                int sampleWidth = sampleSights[index].width;
                int sampleHeight = sampleSights[index].height;

                int zoomWidth = zoomArea.width();
                int zoomHeight = zoomArea.height();

                int endX = sampleWidth - zoomArea.width();
                int endY = sampleHeight - zoomArea.height();

                int minDiff = Integer.MAX_VALUE;

                int bestDY = 0;
                int bestDX = 0;

                for (int y = zoomArea.top; y < endY; y++) {
                    for (int x = zoomArea.left; x < endX; x++) {
                        int diff = 0;
                        //逐像素比较，统计不同的像素个数
                        for (int j = 0; j < zoomHeight; j++) {
                            for (int k = 0; k < zoomWidth; k++) {
                                int zoomPixel = values[j * zoomWidth + k];
                                if (zoomPixel != 0 && zoomPixel != binaryValues[(y + j) * sampleWidth + x + k]) {
                                    diff++;
                                }
                            }
                        }

                        if (diff < minDiff) {
                            minDiff = diff;
                            bestDX = x;
                            bestDY = y;
                        }
                    }
                }

                Logger.logInfo("imgSightSave index " + index + ", smallX " + bestDX + ", smallY " + bestDY);

                int smallX = bestDX - zoomArea.left;
                int smallY = bestDY - zoomArea.top;

                for (int j = 0; j < sampleHeight - smallY; j++) {
                    for (int k = 0; k < sampleWidth - smallX; k++) {
                        sampleSights[0].values[k + j * sampleWidth] += sampleSights[index].values[k + smallX + (j + smallY) * sampleWidth];
                    }
                }
            }
        }

        int[] binaryValues = new int[sampleSights[0].values.length];
        float div = sampleCount * sampleSights.length;
        for (int i = 0; i < binaryValues.length; i++) {
            float share = sampleSights[0].values[i] / div;

            if (share < lo) {
                binaryValues[i] = 0xff000000;
            } else if (share > hi) {
                binaryValues[i] = 0xffffffff;
            } else {
                binaryValues[i] = 0;
            }
        }
        Logger.logInfo("imgSightSave save start");

        Bitmap tmpBmp = Bitmap.createBitmap(binaryValues, zoomArea.left + zoomArea.top * sampleSights[0].width, sampleSights[0].width, zoomArea.width(), zoomArea.height(), Bitmap.Config.ARGB_8888);
        File trainDir = new File(FileUtils.getExternalStoragePath(), baseDir + "/train");
        File sightFile = new File(FileUtils.getExternalStoragePath(), baseDir + "/train/sight_" + trainImage.getName() + ".png");
        if (!isInsideDir(trainDir, sightFile)) {
            Logger.logError("imgSightSave invalid name " + trainImage.getName());
            tmpBmp.recycle();
            return;
        }
        BitmapUtils.saveBitmap(tmpBmp, 100, sightFile.getAbsolutePath());


        ImgTrain doneImage = new ImgTrain();
        doneImage.setStatus(0);

        InjectServer.sendMsg("train#" + new Gson().toJson(doneImage));
        Logger.logInfo("imgSightSave save end");
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void stopSampling() {
        if (sampling) {
            sampling = false;
            handler.removeCallbacks(mSampling);
            weaponSampling = false;
            handler.removeCallbacks(mWeaponSampling);
        }
    }

    private double relativeLuminance(int color) {
        double[] outXyz = tlsBuffer.get();
        if (outXyz == null) {
            outXyz = new double[3];
            tlsBuffer.set(outXyz);
        }
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        if (outXyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
        }

        double sr = r / 255.0;
        sr = sr < 0.04045 ? sr / 12.92 : Math.pow((sr + 0.055) / 1.055, 2.4);
        double sg = g / 255.0;
        sg = sg < 0.04045 ? sg / 12.92 : Math.pow((sg + 0.055) / 1.055, 2.4);
        double sb = b / 255.0;
        sb = sb < 0.04045 ? sb / 12.92 : Math.pow((sb + 0.055) / 1.055, 2.4);

        outXyz[0] = (0.1805 * sb + 0.3576 * sg + 0.4124 * sr) * 100;
        outXyz[1] = (0.0722 * sb + 0.7152 * sg + 0.2126 * sr) * 100;
        outXyz[2] = (sr * 0.0193 + (sg * 0.1192 + sb * 0.9505)) * 100;
        return outXyz[1] / 100;
    }


    public void setFpsEnabled(boolean enabled) {
        handler.removeMessages(0x28);
        if (enabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                scheduleFps(0);
            }
        } else {
            Settings.fullScreen = false;
        }
    }

    private int[] cropPixelsChecked(Bitmap bitmap, Rect region, String path) {
        int[] values = null;
        try {

            int w = region.width();
            int h = region.height();
            values = new int[w * h];
            Bitmap bmp = Bitmap.createBitmap(bitmap, region.left, region.top, w, h);
            bmp.getPixels(values, 0, w, 0, 0, w, h);

            BitmapUtils.saveBitmap(bmp, 100, path);
            bmp.recycle();
        } catch (Exception e) {
            Logger.logError("path=" + path + "rect=" + region + ", sw=" + bitmap.getWidth() + ", sh=" + bitmap.getHeight() + "    " + e.toString());
            throw e;
        }
        return values;
    }

    private Rect clampRect(int left, int top, int right, int bottom) {
        return clampRectTo(left, top, right, bottom, Settings.screenWidth, Settings.screenHeight);
    }

    private Rect clampRectTo(int left, int top, int right, int bottom, int maxWidth, int maxHeight) {
        int width = right - left;
        int height = bottom - top;
        if (left < 0) {
            left = 0;
        } else if (left > maxWidth - width) {
            left = maxWidth - width;
        }
        if (top < 0) {
            top = 0;
        } else if (top > maxHeight - height) {
            top = maxHeight - height;
        }
        return new Rect(left, top, left + width, top + height);
    }

    private Rect clampToScreen(Rect rect) {
        return clampRectTo(rect.left, rect.top, rect.right, rect.bottom, Settings.screenWidth, Settings.screenHeight);
    }

    private Rect clampToSize(Rect rect, int maxWidth, int maxHeight) {
        return clampRectTo(rect.left, rect.top, rect.right, rect.bottom, maxWidth, maxHeight);
    }

    private SparseArray<Integer>[] weaponSamples = new SparseArray[16];

    private boolean isSpecialScreen() {
        return Settings.screenWidth == 2560 && Settings.screenHeight == 1600
                && !"MRR-W29".equals(Build.MODEL) && !"DBY-W09".equals(Build.MODEL) && !"MRR-W09".equals(Build.MODEL)
                && !"VRD-W09".equals(Build.MODEL) && !"SCM-W09".equals(Build.MODEL)
                || Settings.screenWidth == 2000 && Settings.screenHeight == 1200 && "KJR-W09".equals(Build.MODEL)
                || Settings.screenWidth == 1920 && Settings.screenHeight == 1200 && "JDN2-W09".equals(Build.MODEL);
    }

    private boolean isHonorKjr() {
        return "HONOR".equals(Build.MANUFACTURER) && "KJR-W09".equals(Build.MODEL);
    }

    public int matchTemplate(int[] values, int width, int height, int minH, int maxH, float minS, float maxS, float minV, float maxV, TemplateSearch search, String name) {
        int outside = 0;

        //去除瞄具背景亮度(暗、亮)
        for (int i = 0; i < values.length; i++) {
            int color = values[i];
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            int gray = (int) (r * 0.299 + g * 0.587 + 0.114 * b);
            if (gray > 140 && gray <= 250) {
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                if (hsv[0] < minH || hsv[0] > maxH || hsv[1] < minS || hsv[1] > maxS || hsv[2] < minV || hsv[2] > maxV) {
                    values[i] = 0;
                } else {
                    outside++;
                }
            } else {
                values[i] = 0;
            }
        }

        int matchResult = search.search(values, width, height);
        if ("sight".equals(name) && outside > 900 && isHonorKjr() && matchResult == 1) {
            matchResult = 0;
        }

        return matchResult;
    }

    public WeaponsDepot.WeaponInfo matchWeapon(int[] values, int w, int h, boolean prebuf) {
        WeaponsDepot.WeaponInfo best = null;
        if (values != null) {
            WeaponsDepot.WeaponInfo[] weapons = depot.weapons;
            float bestMatch = 0;
            for (WeaponsDepot.WeaponInfo weapon : weapons) {
                if (weapon != null && weapon.diffWeaponX != null) {
                    float match = weapon.diffWeaponX.match(values, w, h);

                    if (imageTrain != null && weapon.id == matchId && ((matchWeaponIndex == 0) == prebuf)) {
                        ImgTrain trainImage = new ImgTrain();
                        trainImage.setMatchId(matchId + 100);
                        trainImage.setMatch(match);
                        InjectServer.sendMsg("train#" + new Gson().toJson(trainImage));
                    }

                    if (match > bestMatch && match >= weapon.diffWeaponX.threshold) {
                        bestMatch = match;
                        best = weapon;
                    }
                }
            }
        }

        return best;
    }

    public void resetLevels() {
        firstSightLevel = 0;
        secondSightLevel = 0;
    }

    private int firstSightLevel;
    private int secondSightLevel;

    private int weaponSlot;

    public void loadSightTemplates() {
        if (sightsDir == null || config == null) {
            return;
        }
        if (config.sights == null || config.sights.length <= 0) {
            return;
        }

        int sightCount = 0, mirrorCount = 0;
        for (ZFpsConfig.Sight sight : config.sights) {
            if (sight != null) {
                File file = new File(sightsDir, "sight" + sight.id + ".png");
                if (file.exists() && file.isFile() && sightCount < sightTemplates.length) {
                    //从文件加载bitmap
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int[] values = new int[width * height];
                    bitmap.getPixels(values, 0, width, 0, 0, width, height);

                    float threshold = 0.94f;
                    if (sizeDirName != null && sight.errs != null) {
                        Float value = sight.errs.get(sizeDirName);
                        if (value != null) {
                            threshold = value;
                        }
                    }

                    sightTemplates[sightCount] = new ScoredTemplate(values, width, height, threshold, sight.sight, sight.name);
                    bitmap.recycle();
                    sightCount++;
                }

                file = new File(sightsDir, "mirror" + sight.id + ".png");
                if (file.exists() && file.isFile() && mirrorCount < mirrorTemplates.length) {
                    //从文件加载bitmap
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int[] values = new int[width * height];
                    bitmap.getPixels(values, 0, width, 0, 0, width, height);

                    float threshold = 0.94f;
                    if (sizeDirName != null && sight.errs != null) {
                        Float value = sight.errs.get(sizeDirName);
                        if (value != null) {
                            threshold = value;
                        }
                    }

                    mirrorTemplates[mirrorCount] = new ScoredTemplate(values, width, height, threshold, sight.sight, sight.name);
                    bitmap.recycle();
                    mirrorCount++;
                }
            }
        }
    }

    private String sizeDirName;

    // picks the "WxH" sub directory closest to the (normalized) screen size
    public void locateSightsDir() {
        sightsDir = null;
        sizeDirName = null;
        File baseFolder = new File(FileUtils.getExternalStoragePath(), baseDir);
        if (baseFolder.exists()) {
            String[] files = baseFolder.list();
            if (files != null) {
                String path = null;
                int selectWidth = 0;
                int selectHeight = 0;

                int targetWidth = Settings.screenWidth;
                int targetHeight = Settings.screenHeight;
                if (Settings.screenHeight <= 960) {
                    targetHeight = (int) (Settings.screenHeight * 1.5f);
                    targetWidth = (int) (Settings.screenWidth * 1.5f);
                } else if (Settings.screenHeight >= 1440) {
                    targetHeight = (int) (Settings.screenHeight * 0.75f);
                    targetWidth = (int) (Settings.screenWidth * 0.75f);
                }

                for (String file : files) {
                    String[] wh = file.split("x");
                    if (wh.length != 2) {
                        continue;
                    }
                    try {
                        int width = Integer.parseInt(wh[0]);
                        int height = Integer.parseInt(wh[1]);
                        if (width <= height) {
                            int tmp = width;
                            width = height;
                            height = tmp;
                        }

                        if (width == targetWidth && width == 1920 && height == targetHeight && height == 1080) {
                            path = file;
                            selectWidth = width;
                            selectHeight = height;
                            break;
                        }
                        boolean closer;
                        if (targetHeight == 1080) {
                            closer = height == 1080 && Math.abs(targetWidth - width) < Math.abs(targetWidth - selectWidth);
                        } else {
                            closer = Math.abs(targetHeight - height) + Math.abs(targetWidth - width)
                                    < Math.abs(targetHeight - selectHeight) + Math.abs(targetWidth - selectWidth);
                        }
                        if (closer) {
                            path = file;
                            selectWidth = width;
                            selectHeight = height;
                        }
                    } catch (Exception e) {
                        Logger.logError(e.toString());
                    }
                }

                if ("JAD-AL50".equals(Build.MODEL)) {
                    path = "1200x1920";
                }
                Logger.logInfo("readSightsConfigurationSizeDir selectWidth=" + selectWidth + ", selectHeight=" + selectHeight + ", sizeDir=" + path);
                if (!TextUtils.isEmpty(path)) {
                    sizeDirName = path;
                    sightsDir = new File(baseFolder, path);
                    Logger.logInfo("sights path=" + sightsDir.getAbsolutePath());
                }
            }
        }
    }

    private int wideScreen;

    private int firstSightConvert;
    private int secondSightConvert;

    private void loadConfig() {
        try {
            weaponWScale = weaponHScale = 0;

            String content = FileUtils.readFile(configFile.getAbsolutePath());
            config = new Gson().fromJson(content, ZFpsConfig.class);
            float factor;
            if (Settings.screenHeight <= 960) {
                factor = 1.5f;
            } else if (Settings.screenHeight >= 1440 && Settings.screenHeight < 1750) {
                factor = 0.75f;
            } else {
                factor = 1.0f;
            }

            int targetHeight = (int) (Settings.screenHeight * factor);
            int targetWidth = (int) (Settings.screenWidth * factor);

            int bestHeight = 0, bestWidth = 0;
            if (config.scaleMap != null) {
                for (Map.Entry<String, Float> entry : config.scaleMap.entrySet()) {
                    String[] split = entry.getKey().split("x");
                    if (split.length == 2) {
                        Float scale = entry.getValue();
                        int configHeight = Integer.parseInt(split[0]);
                        int configWidth = Integer.parseInt(split[1]);

                        if (targetHeight == 1080) {
                            if (configHeight == 1080) {
                                if (Math.abs(targetWidth - configWidth) < Math.abs(targetWidth - bestWidth)) {
                                    bestWidth = configWidth;
                                    bestHeight = configHeight;
                                    config.scale = 0.25f / scale;
                                    weaponHScale = weaponWScale = scale * factor;
                                }
                            }
                        } else {
                            if (Math.abs(targetHeight - configHeight) + Math.abs(targetWidth - configWidth) < Math.abs(targetHeight - bestHeight) + Math.abs(targetWidth - bestWidth)) {
                                bestWidth = configWidth;
                                bestHeight = configHeight;
                                config.scale = 0.25f / scale;
                                weaponHScale = weaponWScale = scale * factor;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }

        Logger.logInfo("weaponHScale=" + weaponHScale + ", weaponWScale=" + weaponWScale);
    }

    public ZFpsConfig getConfig() {
        return config;
    }

    public void initDepot() {
        try {
            depot = new WeaponsDepot();
            WeaponsDepot ref = KeyMapManager.weaponsDepot;
            if (ref != null) {
                depot.bagsConvert = new WeaponsDepot.BagInfo[2];
                depot.bagsConvert[0] = new WeaponsDepot.BagInfo();
                depot.bagsConvert[1] = new WeaponsDepot.BagInfo();

                float wh = (float) Settings.screenHeight / Settings.screenWidth;
                float factor = Settings.screenHeight / 1080f;

                wideScreen = wh >= 0.5625 ? 1 : 0;

                locateSightsDir();
                loadConfig();
                loadSightTemplates();

                if (ref.bags != null) {
                    depot.bagsConvert[0].first = clampToScreen(ref.bags.first);
                    depot.bagsConvert[0].second = clampToScreen(ref.bags.second);
                    depot.bagsConvert[0].squat = clampToScreen(ref.bags.squat);
                    depot.bagsConvert[0].ambush = clampToScreen(ref.bags.ambush);
                    depot.bagsConvert[0].sightStatus = clampToScreen(ref.bags.sightStatus);
                    depot.bagsConvert[0].timesMirror = clampToScreen(ref.bags.timesMirror);

                    if (wh > 0.5625) {
                        float scaleFitH2;
                        if (Settings.screenHeight <= 960) {
                            scaleFitH2 = 0.6666667f;
                        } else if (Settings.screenHeight >= 1440 && Settings.screenHeight < 1750) {
                            scaleFitH2 = 1.3333334f;
                        } else if (Settings.screenHeight >= 1750) {
                            scaleFitH2 = 1.4814814f;
                        } else {
                            scaleFitH2 = 1.0f;
                        }

                        int left = (int) (Settings.screenWidth - 630 * scaleFitH2);
                        if (isSpecialScreen()) {
                            left -= 50;
                        }
                        int y;
                        y = (int) (117 * scaleFitH2);
                        int right = (int) (left + 149 * scaleFitH2);
                        float h = 48 * scaleFitH2;
                        depot.bagsConvert[0].sightFirst = clampRect(left, y, right, (int) (y + h));

                        y = (int) (scaleFitH2 * 600);
                        depot.bagsConvert[0].sightSecond = clampRect(left, y, right, (int) (y + h));
                    } else {
                        int offset = wh == 0.5625 ? 0 : 80;
                        int left = (int) (Settings.screenWidth - (offset + 635) * factor);
                        String tag = Settings.screenWidth + "x" + Settings.screenHeight;
                        int y = (!tag.equals("2772x1344") && (!tag.equals("2400x1176") || !RomUtil.isEmui())) ? (int) (120 * factor) : (int) (135 * factor);
                        offset += 105;
                        int right = (int) (offset * factor + left);
                        float h = 48 * factor;
                        depot.bagsConvert[0].sightFirst = clampRect(left, y, right, (int) (y + h));
                        y = (int) (540 * factor);
                        depot.bagsConvert[0].sightSecond = clampRect(left, y, right, (int) (y + h));
                    }

                    float scale = 32 / (float) depot.bagsConvert[0].sightFirst.height();
                    sightScaleW = (int) (depot.bagsConvert[0].sightFirst.width() * scale);
                    mirrorWidth = (int) (scale * depot.bagsConvert[0].timesMirror.width());

                    Logger.logInfo("bag sight scale w=" + sightScaleW + " h=" + 32 + ", whPercent=" + wh);
                    Logger.logInfo("bag sight first=" + depot.bagsConvert[0].sightFirst + " second=" + depot.bagsConvert[0].sightSecond);

                    sightMatcher = new TemplateSearch(3, depot.bagsConvert[0].first,
                            new DiffPoint(89, 26, false), new DiffPoint(51, 27, false), new DiffPoint(71, 28, true),
                            new DiffPoint(53, 33, true), new DiffPoint(92, 35, true),
                            new DiffPoint(40, 45, true), new DiffPoint(33, 47, false), new DiffPoint(71, 47, false), new DiffPoint(103, 48, true),
                            new DiffPoint(109, 48, false), new DiffPoint(56, 52, false), new DiffPoint(82, 54, false),
                            new DiffPoint(35, 63, true), new DiffPoint(106, 63, true), new DiffPoint(53, 64, false), new DiffPoint(70, 64, true),
                            new DiffPoint(88, 64, false), new DiffPoint(83, 75, false), new DiffPoint(59, 76, false), new DiffPoint(33, 78, false),
                            new DiffPoint(71, 79, false), new DiffPoint(102, 80, true), new DiffPoint(108, 80, false), new DiffPoint(40, 82, true),
                            new DiffPoint(89, 94, true), new DiffPoint(54, 95, true), new DiffPoint(51, 99, false), new DiffPoint(71, 99, true),
                            new DiffPoint(91, 99, false));

                    if (isHonorKjr()) {
                        sightMatcher.tolerance = 8;
                    }


                    ambushMatcher = new TemplateSearch(3, depot.bagsConvert[0].first, new DiffPoint(64, 46, false), new DiffPoint(64, 51, true),
                            new DiffPoint(56, 53, false), new DiffPoint(42, 55, false), new DiffPoint(60, 55, true), new DiffPoint(67, 55, true), new DiffPoint(72, 55, false), new DiffPoint(105, 57, false),
                            new DiffPoint(21, 59, false), new DiffPoint(36, 59, true), new DiffPoint(52, 59, true), new DiffPoint(75, 59, true), new DiffPoint(101, 59, true),
                            new DiffPoint(87, 61, false), new DiffPoint(62, 62, true), new DiffPoint(42, 64, false), new DiffPoint(89, 65, true), new DiffPoint(118, 65, false),
                            new DiffPoint(97, 66, false), new DiffPoint(112, 66, true), new DiffPoint(74, 67, true), new DiffPoint(46, 68, true), new DiffPoint(43, 71, false),
                            new DiffPoint(53, 71, false), new DiffPoint(111, 72, false), new DiffPoint(81, 73, true), new DiffPoint(98, 73, true), new DiffPoint(62, 74, true),
                            new DiffPoint(62, 78, false), new DiffPoint(81, 78, false), new DiffPoint(96, 78, false));


                    squatMatcher = new TemplateSearch(3, depot.bagsConvert[0].first, new DiffPoint(75, 28, false), new DiffPoint(76, 33, true),
                            new DiffPoint(66, 36, false), new DiffPoint(71, 36, true), new DiffPoint(79, 38, true), new DiffPoint(84, 39, false), new DiffPoint(62, 40, true),
                            new DiffPoint(56, 42, false), new DiffPoint(55, 47, true), new DiffPoint(73, 48, true), new DiffPoint(90, 48, true), new DiffPoint(97, 49, false),
                            new DiffPoint(51, 50, false), new DiffPoint(85, 55, true), new DiffPoint(65, 56, true), new DiffPoint(60, 59, false), new DiffPoint(77, 60, true),
                            new DiffPoint(96, 60, true), new DiffPoint(71, 63, false), new DiffPoint(100, 63, false), new DiffPoint(69, 69, true), new DiffPoint(92, 72, true),
                            new DiffPoint(85, 74, true), new DiffPoint(73, 76, true), new DiffPoint(79, 76, false), new DiffPoint(95, 77, false), new DiffPoint(64, 78, false),
                            new DiffPoint(99, 81, true), new DiffPoint(105, 84, false), new DiffPoint(96, 89, false), new DiffPoint(100, 89, true), new DiffPoint(84, 90, true),
                            new DiffPoint(62, 91, true), new DiffPoint(73, 91, true), new DiffPoint(81, 94, false), new DiffPoint(67, 95, false));

                }

                if (ref.sights != null) {
                    depot.sights = new WeaponsDepot.AccessoryInfo[6];

                    for (WeaponsDepot.AccessoryInfo sight : ref.sights) {
                        if (sight.id >= 0 && sight.id < depot.sights.length) {
                            depot.sights[sight.id] = new WeaponsDepot.AccessoryInfo(sight);
                        }
                    }
                }

                if (ref.body != null) {
                    depot.body = new WeaponsDepot.AccessoryInfo[ref.body.length];
                    for (int i = 0; i < ref.body.length; i++) {
                        depot.body[i] = new WeaponsDepot.AccessoryInfo(ref.body[i]);
                    }
                }

                depot.weapons = null;
                WeaponsDepot.WeaponInfo thermalImaging = null;

                bagHeight = Settings.screenHeight;

                if (ref.weapons != null) {
                    depot.weapons = new WeaponsDepot.WeaponInfo[ref.weapons.length];
                    int count = 0;

                    for (WeaponsDepot.WeaponInfo weapon : ref.weapons) {
                        weapon = loadWeaponTemplate(weapon);
                        if (weapon != null) {
                            //id 13 goes to the end of the list
                            if (weapon.id == 13) {
                                thermalImaging = weapon;
                            } else {
                                depot.weapons[count] = weapon;
                                weapon.bufIndex = count;
                                count++;
                            }
                        }
                    }
                    if (thermalImaging != null) {
                        depot.weapons[count] = thermalImaging;
                        thermalImaging.bufIndex = count;
                    }
                }
            }

            switchHelper = new ZFpsSwitchHelper(depot);
        } catch (Exception e) {
            Log.e("WeaponsMgr ", "", e);
        }
    }

    public void recognizeFrame() {
        Bitmap fullShot = null;
        try {
            if (depot == null || depot.weapons == null) {
                Logger.logInfo("WeaponsMgr weaponsDepot null");
                return;
            }

            long time = SystemClock.uptimeMillis();
            fullShot = BitmapUtils.screenshot(new Rect(0, 0, Settings.screenWidth, Settings.screenHeight));

            adjustLayout(fullShot);

            BitmapUtils.saveBitmap(fullShot, 100, tmpDir + "/fullScreen.png");

            Rect first = new Rect(depot.bagsConvert[0].sightFirst);
            Rect second = new Rect(depot.bagsConvert[0].sightSecond);

            int[] firstValues = cropPixelsSaved(fullShot, first, tmpDir + "/bagSight1.png");
            int[] secondValues = cropPixelsSaved(fullShot, second, tmpDir + "/bagSight2.png");
            BaseKey match1 = matchBagPattern(weaponTemplates, firstValues, sightScaleW, 32, "bagSight1_1.png", true);
            BaseKey match2 = matchBagPattern(weaponTemplates, secondValues, sightScaleW, 32, "bagSight2_1.png", false);

            if (match1 == null && match2 == null) {
                LogBuffer.append("WeaponsMgr ");
                ZFpsTips tips = new ZFpsTips();
                int[] wh = new int[2];
                if (weaponSlot == 0) {
                    WeaponsDepot.WeaponInfo matchWeapon = matchWeapon(cropBinarized(fullShot, new Rect(depot.bagsConvert[0].first), wh, tmpDir + "/first.png"), wh[0], wh[1], true);
                    if (matchWeapon != null) {
                        LogBuffer.append("first ");
                        tips.id = matchWeapon.id;
                        tips.name = matchWeapon.name;
                        ZFpsTips.bufIndex = matchWeapon.bufIndex;
                        tips.isFirstWeapon = true;
                    } else {
                        matchWeapon = matchWeapon(cropBinarized(fullShot, new Rect(depot.bagsConvert[0].second), wh, tmpDir + "/second.png"), wh[0], wh[1], false);
                        if (matchWeapon != null) {
                            LogBuffer.append("second");
                            weaponSlot = 1;
                            tips.id = matchWeapon.id;
                            tips.name = matchWeapon.name;
                            ZFpsTips.bufIndex = matchWeapon.bufIndex;
                            tips.isFirstWeapon = false;
                        }
                    }
                } else {
                    WeaponsDepot.WeaponInfo matchWeapon = matchWeapon(cropBinarized(fullShot, new Rect(depot.bagsConvert[0].second), wh, tmpDir + "/second.png"), wh[0], wh[1], false);
                    if (matchWeapon != null) {
                        LogBuffer.append("second");
                        tips.id = matchWeapon.id;
                        tips.name = matchWeapon.name;
                        ZFpsTips.bufIndex = matchWeapon.bufIndex;
                        tips.isFirstWeapon = false;
                    } else {
                        matchWeapon = matchWeapon(cropBinarized(fullShot, new Rect(depot.bagsConvert[0].first), wh, tmpDir + "/first.png"), wh[0], wh[1], true);
                        if (matchWeapon != null) {
                            LogBuffer.append("first");
                            weaponSlot = 0;
                            tips.id = matchWeapon.id;
                            tips.name = matchWeapon.name;
                            ZFpsTips.bufIndex = matchWeapon.bufIndex;
                            tips.isFirstWeapon = true;
                        }
                    }
                }

                if (!TextUtils.isEmpty(tips.name)) {
                    Rect region = new Rect(depot.bagsConvert[0].sightStatus);
                    int match = matchTemplate(cropPixelsChecked(fullShot, region, tmpDir + "/sight.png"), region.width(), region.height(),
                            33, 60,
                            0.366f, 0.7f,
                            0.7f, 1f,
                            sightMatcher, "sight");
                    if (match == 1) {
                        tips.sight |= 0x40000000;
                    }

                    region = new Rect(depot.bagsConvert[0].squat);
                    match = matchTemplate(cropPixelsChecked(fullShot, region, tmpDir + "/squat.png"), region.width(), region.height(),
                            45, 60,
                            0.129f, 0.67f,
                            0.7f, 1f,
                            squatMatcher, "");
                    if (match == 1) {
                        tips.body = 1;
                    } else {
                        region = new Rect(depot.bagsConvert[0].ambush);
                        match = matchTemplate(cropPixelsChecked(fullShot, region, tmpDir + "/ambush.png"), region.width(), region.height(),
                                19, 60,
                                0.129f, 0.67f,
                                0.7f, 1f,
                                ambushMatcher, "");
                        if (match == 1) {
                            tips.body = 2;
                        } else {
                            tips.body = 0;
                        }
                    }

                    BaseKey mirror = matchSight(cropScaledPixels(fullShot, new Rect(depot.bagsConvert[0].timesMirror), tmpDir + "/timesMirror.png"), mirrorWidth);
                    if (mirror != null) {
                        if (tips.isFirstWeapon) {
                            if (mirror.mode >= 6 && (firstSightConvert == 0 || mirror.mode != firstSightLevel)) {
                                firstSightConvert = mirror.mode;
                            }
                            firstSightLevel = mirror.mode;
                        } else {
                            if (mirror.mode >= 6 && (secondSightConvert == 0 || mirror.mode != secondSightLevel)) {
                                secondSightConvert = mirror.mode;
                            }
                            secondSightLevel = mirror.mode;
                        }
                    }

                    tips.sight |= weaponSlot == 0 ? firstSightLevel : secondSightLevel;
                }

                tips.sightConvert = tips.isFirstWeapon ? firstSightConvert : secondSightConvert;

                LogBuffer.append(tips.toString());
                LogBuffer.append(" time: " + (SystemClock.uptimeMillis() - time));

                LogBuffer.flush();

                switchHelper.switchWeaponsFps(tips);
            } else {
                //背包界面：记录两把枪的镜头
                if (match1 == null) {
                    firstSightLevel = 0;
                } else {
                    if (match1.mode >= 6 && (firstSightConvert == 0 || match1.mode != firstSightLevel)) {
                        firstSightConvert = match1.mode;
                    }
                    firstSightLevel = match1.mode;
                }
                if (match2 == null) {
                    secondSightLevel = 0;
                } else {
                    if (match2.mode >= 6 && (secondSightConvert == 0 || match2.mode != secondSightLevel)) {
                        secondSightConvert = match2.mode;
                    }
                    secondSightLevel = match2.mode;
                }

                ZFpsTips tips = new ZFpsTips();
                switchHelper.switchWeaponsFps(tips);
            }
            fullShot.recycle();
        } catch (Exception e) {
            Log.e("knife_server_java", "WeaponsMgr", e);
            LogBuffer.flush();
            if (fullShot != null) {
                fullShot.recycle();
            }
        }

        scheduleFps(10);
    }

    public int nextSightLevel(boolean isFirstWeapon) {
        if (isFirstWeapon) {
            if (firstSightLevel == 8) {
                if (firstSightConvert == 8) {
                    firstSightConvert = 6;
                } else if (firstSightConvert == 6) {
                    firstSightConvert = 4;
                } else {
                    firstSightConvert = 8;
                }
            } else if (firstSightLevel == 6) {
                if (firstSightConvert == 6) {
                    firstSightConvert = 4;
                } else if (firstSightConvert == 4) {
                    firstSightConvert = 3;
                } else {
                    firstSightConvert = 6;
                }

            }

            return firstSightConvert;
        } else {
            if (secondSightLevel == 8) {
                if (secondSightConvert == 8) {
                    secondSightConvert = 6;
                } else if (secondSightConvert == 6) {
                    secondSightConvert = 4;
                } else {
                    secondSightConvert = 8;
                }
            } else if (secondSightLevel == 6) {
                if (secondSightConvert == 6) {
                    secondSightConvert = 4;
                } else if (secondSightConvert == 4) {
                    secondSightConvert = 3;
                } else {
                    secondSightConvert = 6;
                }

            }
            return secondSightConvert;
        }
    }

    public void onTrainMessage(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("WeaponsMgr train " + msg);

                //处理train请求
                ImgTrain trainImage = new Gson().fromJson(msg, ImgTrain.class);
                switch (trainImage.getStatus()) {
                    case 0:
                        initSamples(trainImage);
                        break;

                    case 1:
                        captureSamples();
                        break;

                    case 2:
                        startSampling(trainImage);
                        break;

                    case 3:
                        stopSampling();
                        break;

                    case 4:
                        saveSightImage(trainImage);
                        break;

                    case 5:
                        resetSamples();
                        break;

                    case 6:
                        matchId = trainImage.getMatchId();
                        matchWeaponIndex = trainImage.getWeaponIndex();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    private void resetSamples() {
        ImgTrain trainImage = new ImgTrain();
        for (int i = 0; i < sampleSightColors.length; i++) {
            if (sampleSightColors[i].size() > 0) {
                sampleSightColors[i].clear();
                trainImage.setStatus(0);
            } else {
                trainImage.setStatus(1);
            }
            trainImage.setName("");
            InjectServer.sendMsg("train#" + new Gson().toJson(trainImage));
        }
        sampleCount = 0;
        for (PixelGrid grid : sampleSights) {
            if (grid != null) {
                Arrays.fill(grid.values, 0);
            }
        }
    }
}
