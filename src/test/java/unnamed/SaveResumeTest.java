package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.LEFT;
import static unnamed.Emulator.RIGHT;
import static unnamed.Emulator.SOFT_BOTTOM;
import static unnamed.Emulator.SOFT_TOP;

import org.junit.After;
import org.junit.Test;

import pl.ctsms.wojna.Resources;

/**
 * Save and resume: a maneuvers battle left with "Save and exit", and the campaign map left by closing the
 * MIDlet after a battle, are resumed after a new start.
 */
public class SaveResumeTest {

    @After
    public void end() {
        // Each test starts from a fresh emulator.
        Emulator.kill();
    }

    @Test
    public void battleLeftWithSaveIsResumedAfterRestart() {
        Emulator.startInMenu();
        // With the tutorial marked done, the set-up popup opens without the minimum-rank dialog.
        Emulator.run(() -> PlayerProgress.tutorialDone = true);
        Emulator.keys(DOWN, FIRE);                             // "Earn cash": the set-up popup
        Emulator.keys(DOWN, DOWN, LEFT, SOFT_TOP);             // 2 tanks, start
        Emulator.waitForScreen(4);
        Emulator.waitForDialog("Purchasing in the shop");
        Emulator.keys(FIRE, SOFT_TOP);                         // close the shop hint, leave the shop
        Emulator.waitForDialog("Do you want to leave the store?");
        Emulator.key(FIRE);                                    // "Yes"
        Emulator.waitForScreen(3);
        Emulator.waitForDialog("Get behind the control console");
        Emulator.key(FIRE);
        BattleTest.ready();
        // Tank count and positions, to compare with the resumed battle.
        int[] tanks = Emulator.read(() -> new int[] {Battle.tanks.length, Battle.tanks[0].posX, Battle.tanks[1].posX});
        assertEquals(2, tanks[0]);
        Emulator.keys(SOFT_BOTTOM, SOFT_BOTTOM, SOFT_BOTTOM, FIRE); // mode menu: Aim -> Riding -> Camera -> Exit
        Emulator.waitForDialog("Break in battle?");
        Emulator.keys(RIGHT, FIRE);                            // "Save and exit"
        Emulator.waitForScreen(2);

        App app = Emulator.restart();
        Emulator.toMenu();
        // 3 is the battle screen the resume goes back to.
        assertEquals(3, PlayerProgress.maneuversResumeScreen);            // "Earn cash (Resume)"
        Emulator.keys(DOWN, FIRE);
        Emulator.waitForScreen(3);
        // A few frames let the restored battle settle before it is read.
        Emulator.frames(3);
        assertEquals(3, app.screen);
        assertArrayEquals(tanks, Emulator.read(() -> new int[] {Battle.tanks.length, Battle.tanks[0].posX, Battle.tanks[1].posX}));
    }

    @Test
    public void mapLeftAfterABattleIsResumedWithoutItsStart() {
        Emulator.startInMenu();
        CampaignTest.toMap();
        CampaignTest.attack();
        Emulator.keys(SOFT_BOTTOM, LEFT, LEFT, FIRE);          // mode menu: Exit
        Emulator.waitForDialog("Break in battle?");
        Emulator.keys(RIGHT, RIGHT, FIRE);                     // "Surrender"
        Emulator.waitForDialog("Do you really want to surrender?");
        Emulator.keys(RIGHT, FIRE);
        // Back on the campaign map (screen 5) after the surrender.
        CampaignTest.until(5);
        CampaignTest.orders();
        Emulator.keys(SOFT_BOTTOM, FIRE);                      // Camera
        // menuCommand 1 is the camera; it must survive the restart.
        Emulator.waitFor("the camera", () -> (Byte) BattleTest.get(Resources.campaign, "menuCommand") == 1);

        // No kill first: closing happens on the map, and the restart must still find it.
        Emulator.restart();
        Emulator.toMenu();
        // The resume goes to the map (screen 5), not to the battle that preceded it.
        assertEquals(5, PlayerProgress.campaignResumeScreen);            // "Campaign (Resume)"
        Emulator.key(FIRE);
        Emulator.waitForScreen(5);
        // The map comes back in the camera mode it was left in.
        assertEquals(1, (byte) Emulator.read(() -> (Byte) BattleTest.get(Resources.campaign, "menuCommand")));
    }
}
