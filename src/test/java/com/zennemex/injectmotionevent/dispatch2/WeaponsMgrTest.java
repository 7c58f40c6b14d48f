/*
 * Exercises WeaponsMgr through the fake screen. Each test puts a bitmap in Screen.bitmap, calls
 * recognizeFrame or sends a training message, and then checks the shared switchHelper, the sight
 * levels or the replies TestEnv collected. setUp runs in a fixed order: the environment is reset
 * and connected, the weapon files are written, the fake screenshot is installed, and then the key
 * map loads and the singleton is fetched. TestEnv.advance moves Robolectric's clock so that
 * delayed training work runs.
 */
package com.zennemex.injectmotionevent.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.zennemex.injectmotionevent.TestEnv;
import com.zennemex.injectmotionevent.bean.ZFpsSwitchHelper;
import com.zennemex.injectmotionevent.stubs.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WeaponsMgrTest {
    private WeaponsMgr weapons;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        TestEnv.connect();
        WeaponData.write();
        Screen.install();
        KeyMapManager.load(TestEnv.keymap());
        weapons = WeaponsMgr.getInstance();
        // getInstance hands back one WeaponsMgr that outlives each test, so levels read from one
        // test's bag screen would otherwise carry into the next.
        weapons.resetLevels();
    }

    @After
    public void tearDown() {
        // A bitmap left here would let the next test's screenshots show this test's picture.
        Screen.bitmap = null;
    }

    @Test
    public void recognizedWeaponSetsTheAimSensitivity() throws Exception {
        ZFpsSwitchHelper helper = weapons.switchHelper;
        Screen.bitmap = WeaponData.weaponShot(true);
        weapons.recognizeFrame();
        assertEquals("M4", helper.curWeaponInfo.name);
        // the M4's 2.0, times 0.5 for the sight in use while scoped in, times 0.8 standing
        assertEquals(0.8f, helper.curFpsSens, 1e-6f);

        Screen.bitmap = WeaponData.weaponShot(false);
        weapons.recognizeFrame();
        // Unscoped, the sight factor drops out: 2.0 x 0.8 = 1.6.
        assertEquals(1.6f, helper.curFpsSens, 1e-6f);

        Screen.bitmap = WeaponData.blackScreen();
        weapons.recognizeFrame();
        // With nothing recognised, the weapon is cleared and the sensitivity falls to 0.
        assertNull(helper.curWeaponInfo);
        assertEquals(0f, helper.curFpsSens, 0f);

        // a screenshot shorter than the screen moves every region up with it, the magnification too
        KeyMapManager.weaponsDepot.bags.timesMirror = new Rect(1000, 1000, 1060, 1060);
        // initDepot re-reads the depot after timesMirror has changed. The crop below is 40 rows
        // short of 1080.
        weapons.initDepot();
        Screen.bitmap = Bitmap.createBitmap(WeaponData.weaponShot(false), 0, 0, 2400, 1040);
        weapons.recognizeFrame();
        assertNotNull(weapons.switchHelper.curWeaponInfo);
        assertEquals("M4", weapons.switchHelper.curWeaponInfo.name);
    }

    @Test
    public void nextSightLevelCyclesFromTheLevelsTheBagShowed() throws Exception {
        Screen.bitmap = WeaponData.bagShot();
        weapons.recognizeFrame();
        // The bag screen recorded 8x for the first weapon and 6x for the second. Stepping forward
        // gives 6, 4, 8, and stepping back from there gives 4, 3, 6.
        assertEquals(6, weapons.nextSightLevel(true));
        assertEquals(4, weapons.nextSightLevel(true));
        assertEquals(8, weapons.nextSightLevel(true));
        assertEquals(4, weapons.nextSightLevel(false));
        assertEquals(3, weapons.nextSightLevel(false));
        assertEquals(6, weapons.nextSightLevel(false));
    }

    @Test
    public void trainingSamplesSavesResetsAndReportsMatches() throws Exception {
        File train = new File(WeaponData.BASE, "train");
        Screen.bitmap = WeaponData.weaponShot(false);
        // Status 0 opens training with both weapon rectangles (the first matches weaponShot's
        // bar), the scale, three thresholds and three crop offsets.
        weapons.onTrainMessage("{\"status\":0,\"weaponIndex\":0,\"weapon1Rect\":{\"x\":150,\"y\":130,\"w\":40,\"h\":20},"
                + "\"weapon2Rect\":{\"x\":150,\"y\":330,\"w\":40,\"h\":20},\"scale\":1.0,\"luminance\":0.5,"
                + "\"black\":0.5,\"white\":0.5,\"cropPos\":[[0,0],[20,0],[0,16]]}");
        // Status 2 starts sampling. The first reply names the sight image, and 300 ms on the fake
        // clock yield sampled frames up to Sampling15.png.
        weapons.onTrainMessage("{\"status\":2}");
        assertTrue(TestEnv.expect("train#").contains(new File(train, "Sampling_sight.png").getPath()));
        TestEnv.advance(300);
        String sampled = TestEnv.expect("train#{\"status\":0,\"name\":\"" + new File(train, "Sampling0.png").getPath());
        assertNotNull(sampled);
        assertTrue(new File(train, "Sampling15.png").isFile());

        // Status 3 stops sampling. The files' times are pinned to 10000 and the screen is changed,
        // so any further sampling in the next 600 ms would rewrite them.
        weapons.onTrainMessage("{\"status\":3}");
        TestEnv.advance(0);
        File sights = new File(train, "Sampling_sight.png");
        File samples = new File(train, "Sampling0.png");
        sights.setLastModified(10000);
        samples.setLastModified(10000);
        Screen.bitmap = WeaponData.blackScreen();
        WeaponData.fill(Screen.bitmap, 150, 130, 20, 20, WeaponData.WHITE);
        TestEnv.advance(600);
        assertEquals(10000, sights.lastModified());
        assertEquals(10000, samples.lastModified());

        // A name that climbs out with .. must not write outside.png in BASE. A plain name saves
        // sight_red_dot.png in train, and a reply with status 0 and weaponIndex follows.
        weapons.onTrainMessage("{\"status\":4,\"name\":\"a/../../outside\"}");
        weapons.onTrainMessage("{\"status\":4,\"name\":\"red_dot\"}");
        assertNotNull(TestEnv.expect("train#{\"status\":0,\"weaponIndex\""));
        assertTrue(new File(train, "sight_red_dot.png").isFile());
        assertFalse(new File(WeaponData.BASE, "outside.png").exists());

        // Status 5 answers with nine status-0 replies whose name is empty.
        weapons.onTrainMessage("{\"status\":5}");
        for (int i = 0; i < 9; i++) {
            assertNotNull(TestEnv.expect("train#{\"status\":0,\"name\":\"\""));
        }

        // Status 6 arms a match for template 1 on weapon 0; the next recognised M4 frame reports
        // matchId 101 with a score of 1.0.
        weapons.onTrainMessage("{\"status\":6,\"matchId\":1,\"weaponIndex\":0}");
        TestEnv.advance(0);
        Screen.bitmap = WeaponData.weaponShot(false);
        weapons.recognizeFrame();
        assertTrue(TestEnv.expect("train#").contains("\"matchId\":101,\"match\":1.0"));
    }
}
