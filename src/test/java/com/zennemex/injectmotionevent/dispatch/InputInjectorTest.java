/*
 * Checks how InputInjector turns posted touches into the pointer events that the TouchScreen stub
 * records. postTouch takes an id, an action and a point. As the expected lists show, action 0
 * presses, 2 moves and 1 lifts, and each held id gets a pointer slot; the multi-touch events list
 * the points in slot order. postKeyEvent adds a delay. MouseController's FPS switch is checked
 * here too, since its repeated shots come out through the same injector. The fake clock is stepped
 * through TestEnv, so delays and repeats are timed exactly.
 */
package com.zennemex.injectmotionevent.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennemex.injectmotionevent.TestEnv;
import com.zennemex.injectmotionevent.bean.Position;
import com.zennemex.injectmotionevent.bean.WeaponsDepot;
import com.zennemex.injectmotionevent.bean.ZFpsSwitchHelper;
import com.zennemex.injectmotionevent.dispatch2.KeyMapManager;
import com.zennemex.injectmotionevent.dispatch2.MouseController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputInjectorTest {
    /**
     * A singleton shared across tests, which is why setUp resets the process-wide state first.
     */
    private final InputInjector injector = InputInjector.getInstance();

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    @Test
    public void twoTouchesPressMoveAndLift() throws Exception {
        injector.postTouch(1, 0, 100, 200);
        injector.postTouch(2, 0, 300, 400);
        // A move of id 2 lists both pointers, with only the second point changed.
        injector.postTouch(2, 2, 310, 420);
        injector.postTouch(1, 1, 0, 0);
        injector.postTouch(2, 1, 0, 0);
        assertEquals(Arrays.asList(
                "touch DOWN 0 (100,200)",
                "touch POINTER_DOWN 1 (100,200) (300,400)",
                "touch MOVE 0 (100,200) (310,420)",
                "touch POINTER_UP 0 (100,200) (310,420)",
                "touch UP 0 (310,420)"), TestEnv.touches(5));
    }

    @Test
    public void liftedIdFreesItsPointerForTheNextPress() throws Exception {
        injector.postTouch(1, 0, 10, 10);
        injector.postTouch(2, 0, 20, 20);
        // Lifting id 1 frees slot 0, so id 3 takes slot 0 next while id 2 keeps slot 1.
        injector.postTouch(1, 1, 0, 0);
        injector.postTouch(3, 0, 30, 30);
        injector.postTouch(3, 0, 35, 35);
        injector.postTouch(2, 1, 0, 0);
        injector.postTouch(3, 1, 0, 0);
        assertEquals(Arrays.asList(
                "touch DOWN 0 (10,10)",
                "touch POINTER_DOWN 1 (10,10) (20,20)",
                "touch POINTER_UP 0 (10,10) (20,20)",
                "touch POINTER_DOWN 0 (30,30) (20,20)",
                "touch MOVE 0 (35,35) (20,20)",
                "touch POINTER_UP 1 (35,35) (20,20)",
                "touch UP 0 (35,35)"), TestEnv.touches(7));
    }

    @Test
    public void moveOrLiftOfAnIdNotHeldInjectsNothing() throws Exception {
        // Id 7 was never pressed, so its move and its lift inject nothing, and action 5 injects
        // nothing either.
        injector.postTouch(7, 2, 50, 50);
        injector.postTouch(7, 1, 0, 0);
        injector.postTouch(7, 5, 50, 50);
        assertEquals(new ArrayList<String>(), TestEnv.settled());
    }

    @Test
    public void delayedTouchWaitsForItsDelay() throws Exception {
        // Key 8 at (40,60); the 50 is its delay, as the clock steps show. It stays pending at 49
        // ms. At 50 ms it is pressed and enters MessageQueue.keyStates.
        injector.postKeyEvent(8, 0, 40, 60, 50, 0);
        assertTrue(injector.hasPendingKey(8));
        TestEnv.advance(49);
        assertEquals(new ArrayList<String>(), TestEnv.settled());
        assertTrue(injector.hasPendingKey(8));
        TestEnv.advance(1);
        assertEquals(Arrays.asList("touch DOWN 0 (40,60)"), TestEnv.touches(1));
        assertFalse(injector.hasPendingKey(8));
        assertTrue(MessageQueue.keyStates.containsKey(8));
        // Lifts key 8 and waits for the lift, so no pressed key carries over to the next test.
        injector.postTouch(8, 1, 0, 0);
        TestEnv.touches(2);
    }

    @Test
    public void semiAutomaticWeaponRepeatsTheShotUntilCancelled() throws Exception {
        // Loads a mouse whose home is (1800,500), so the shots can slide the view from there.
        KeyMapManager.load("{\"mouse\":{\"position\":{\"X\":1800,\"Y\":500},\"slideCode\":9005,"
                + "\"mouseMoveHelper\":{\"curMoveSens\":50}}}");
        ZFpsSwitchHelper helper = new ZFpsSwitchHelper(new WeaponsDepot());
        helper.curWeaponInfo = new WeaponsDepot.WeaponInfo();
        // With continuous at 100, the shot repeats every 100 ms of fake time, as the clock steps
        // below show.
        helper.curWeaponInfo.continuous = 100;
        Position position = new Position();
        position.X = 2000;
        position.Y = 800;
        MouseController.getInstance().pressFpsSwitch(60, position, helper);
        // After the first frame and 2 ms more, three things happen: the shot is pressed in slot 0,
        // the view touch joins as slot 1, and the shot is lifted. The view touch stays held.
        TestEnv.advance(16);
        TestEnv.advance(2);
        assertEquals(Arrays.asList("DOWN 0", "POINTER_DOWN 1", "POINTER_UP 0"), shots(TestEnv.settled()));
        // For 99 ms after that nothing new is pressed. The 100th ms and the frames after it press
        // and lift the shot again, now in slot 0 beside the held view touch.
        TestEnv.advance(99);
        assertEquals(3, shots(TestEnv.settled()).size());
        TestEnv.advance(1);
        TestEnv.advance(16);
        TestEnv.advance(16);
        TestEnv.advance(2);
        assertEquals(Arrays.asList("DOWN 0", "POINTER_DOWN 1", "POINTER_UP 0", "POINTER_DOWN 0", "POINTER_UP 0"),
                shots(TestEnv.settled()));
        TestEnv.advance(100);
        // After the cancel, the expected list ends with one more shot and the final lift of the
        // view touch. The following 300 ms bring no further press.
        MouseController.getInstance().cancelShoot(60);
        TestEnv.advance(300);
        List<String> after = shots(TestEnv.settled());
        assertEquals(Arrays.asList("DOWN 0", "POINTER_DOWN 1", "POINTER_UP 0", "POINTER_DOWN 0", "POINTER_UP 0",
                "POINTER_DOWN 0", "POINTER_UP 0", "UP 0"), after);
    }

    /**
     * The presses and lifts, without the view slide's moves.
     */
    private static List<String> shots(List<String> touches) {
        List<String> shots = new ArrayList<>();
        for (String touch : touches) {
            if (!touch.startsWith("touch MOVE")) {
                // Keeps only the action and the slot. For example, "touch POINTER_DOWN 1 (1,2)
                // (3,4)" becomes "POINTER_DOWN 1".
                shots.add(touch.replaceAll("touch (\\S+ \\d+).*", "$1"));
            }
        }
        return shots;
    }
}
