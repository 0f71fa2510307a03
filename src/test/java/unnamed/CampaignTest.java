package unnamed;

import static unnamed.BattleTest.get;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;


import org.junit.Test;

import pl.ctsms.wojna.Resources;

/**
 * The campaign map: the map's mode menu, an attack through the shop into a battle, the
 * battle's result on the map (regions, story, lives) and what is saved of it, and choosing regions left/right.
 */
public class CampaignTest {

    //*** helpers shared by the campaign, ranks, trophies and kidnapping tests

    // from the base menu's first box to the campaign map, waiting for orders
    static void toMap() {
        // The base menu's first box opens the campaign map (screen 5).
        key(FIRE);
        waitForScreen(5);
        // The map can open with messages before it takes orders, so they are answered here.
        orders();
    }

    // leaves the map by its mode menu's Exit, "Yes": the base menu
    static void leaveMap() {
        keys(SOFT_BOTTOM, LEFT, LEFT, FIRE);
        waitForDialog("Are you sure you want to leave");
        keys(RIGHT, FIRE);
        waitForScreen(2);
    }

    // answers the dialog on show, if any: paid offers "No", messages OK
    static void answer() {
        // The options are read before the text. A dialog with no text block still yields "", not
        // null, so it is still answered.
        String[] options = read(() -> Resources.dialogs.popup == null ? null : Resources.dialogs.popup.options);
        if (dialogText() == null) {
            return;
        }
        // On a two-choice dialog whose second choice is "No", RIGHT moves onto it before FIRE. Any
        // other dialog gets FIRE on its current choice.
        if (options != null && options.length > 1 && options[1].equals("No")) {
            key(RIGHT);
        }
        key(FIRE);
    }

    // answers the map's messages until it waits for orders
    static void orders() {
        // Each round moves the map's clock 0.1 s back so its timed steps come due at once. The
        // round cap of 500 fails the test rather than hanging it.
        for (int i = 0; !read(() -> (Boolean) get(Resources.campaign, "dialogPending")); i++) {
            assertTrue("the map waits for orders", i < 500);
            run(() -> Resources.campaign.lastFrameTime -= 100);
            frames(1);
            answer();
        }
    }

    // answers dialogs until one with part shows (a battle's clock runs faster meanwhile)
    static void see(String part) {
        // Dialogs without part are answered, and the one with part is left showing for the caller.
        for (int i = 0; dialogText() == null || !dialogText().contains(part); i++) {
            assertTrue("a dialog with " + part, i < 1000);
            later();
            if (dialogText() != null && !dialogText().contains(part)) {
                answer();
            }
        }
    }

    // the regions the map offers to attack, the chosen one first
    static int[] regions() {
        return read(() -> {
            // Example: {26, 26} means region 26 is chosen and is the only one offered. A negative
            // selectedIndex gives -1 first.
            byte[] r = (byte[]) get(Resources.campaign, "selectedRegions");
            int[] out = new int[r.length + 1];
            out[0] = (Integer) get(Resources.campaign, "selectedIndex") < 0 ? -1
                    : r[(Integer) get(Resources.campaign, "selectedIndex")];
            for (int i = 0; i < r.length; i++) {
                out[i + 1] = r[i];
            }
            return out;
        });
    }

    // attacks the chosen region: the shop, left with "Yes", then the battle up to the player's aiming turn
    static void attack() {
        key(FIRE);
        waitForScreen(4);
        // With no dialog showing, SOFT_TOP asks to leave the shop. The question that follows is
        // answered with FIRE on its current choice.
        for (int i = 0; read(() -> app().screen) == 4; i++) {
            assertTrue("the shop is left", i < 50);
            frames(1);
            key(dialogText() == null ? SOFT_TOP : FIRE);
        }
        waitForScreen(3);
        // All five must hold at once: aiming state, tank 0 to move, the battle not yet started, no
        // action picked and no dialog open.
        for (int i = 0; !read(() -> Battle.gameState == 1 && Battle.currentTank == 0 && !Battle.battleStarted
                && (Integer) get(Battle.class, "actionType") == 0 && Resources.dialogs.popup == null); i++) {
            assertTrue("the player's turn", i < 1500);
            later();
            answer();
        }
    }

    // one frame of the battle with its clock 0.1 s on: its messages, pauses and shots go by faster
    static void later() {
        run(() -> Battle.lastFrameTime -= 100);
        frames(1);
    }

    // plays on to screen id: result lists go on (-7), task lists close (-6), other dialogs answered
    static void until(int id) {
        for (int i = 0; read(() -> app().screen) != id; i++) {
            assertTrue("screen " + id, i < 1500);
            later();
            MessageBox box = read(() -> Resources.dialogs.popup);
            if (box == null) {
                continue;
            }
            // GameScreen.popup's mode picks the key: below 4, SOFT_TOP goes on; 4 and above,
            // SOFT_BOTTOM closes.
            if (box == GameScreen.popup) {
                int mode = read(() -> GameScreen.popup.getMode());
                key(mode < 4 ? SOFT_TOP : SOFT_BOTTOM);
                if (mode == 3) {
                    break; // the summary leaves the battle: what follows is the next screen's
                }
            } else {
                answer();
            }
        }
        // After a break, the loop has not yet seen the new screen, so this waits for it.
        waitForScreen(id);
    }

    //*** tests

    @Test
    public void wonBattleMovesTheFrontAndIsSaved() {
        startInMenu();
        // the training tasks done: a missile fired, a basic shield used, 5 km driven, an enemy killed
        run(() -> {
            // Kills are counted by type: type 1 and type 15 each get one.
            PlayerProgress.setKillsByType(1, 1);
            PlayerProgress.setKillsByType(15, 1);
            PlayerProgress.distanceTravelled = 50;
            PlayerProgress.enemiesKilled = 1;
        });
        key(FIRE);
        waitForScreen(5);
        see("PROMOTION");
        orders();
        assertEquals(1, PlayerProgress.currentRank);
        assertArrayEquals(new int[] {26, 26}, regions());

        attack();
        run(() -> Battle.tanks[1].takeDamage(1000)); // the trainer's tank destroyed, as by the player's shot
        until(5);
        waitForDialog("you finish training");
        orders();
        // The won battle shows on the map: region 1's status, region 8's state, and region 27
        // chosen and offered in place of 26.
        assertEquals(1, CampaignScreen.regionStatus[1]);
        assertEquals(2, Resources.campaign.regionStates[8]);
        assertArrayEquals(new int[] {27, 27}, regions());
        // The campaign is what the next start resumes, and six lives are left.
        assertEquals(5, PlayerProgress.campaignResumeScreen);
        assertEquals(6, PlayerProgress.slotCount);

        kill(); // no save at the end: what the map saved on the way is what there is
        restart();
        toMenu();
        toMap();
        assertEquals(1, CampaignScreen.regionStatus[1]);
        assertEquals(2, Resources.campaign.regionStates[8]);
        assertArrayEquals(new int[] {27, 27}, regions());
    }

    @Test
    public void battleLostWithTheLastLifeOffersRansomAndRefusingRestarts() {
        startInMenu();
        toMap();
        run(() -> {
            Resources.campaign.setRegionLevel(26, 2); // the "Defense borders" mission
            // One life left and a score to check what refusing the ransom does to it.
            PlayerProgress.slotCount = 1;
            Resources.progress.score = 50000;
            CampaignScreen.regionStatus[1] = 1;
        });
        attack();
        keys(SOFT_BOTTOM, LEFT, LEFT, FIRE); // mode menu: Exit
        waitForDialog("Break in battle?");
        // Leaving a battle takes two questions, each answered off its first choice.
        keys(RIGHT, RIGHT, FIRE);
        waitForDialog("Lose a life");
        keys(RIGHT, FIRE);
        until(5);
        see("ransom");
        // The last life is gone before the ransom is offered.
        assertEquals(0, PlayerProgress.slotCount);
        assertSame(App.optionsRansom, read(() -> Resources.dialogs.popup.options));

        keys(RIGHT, FIRE); // no ransom
        waitForScreen(2);
        // Refusing starts over: 6 lives, the score from 50000 down to 1500, region 1's status 0
        // and no current region.
        assertEquals(6, PlayerProgress.slotCount);
        assertEquals(1500, Resources.progress.score);
        toMap();
        assertEquals(0, CampaignScreen.regionStatus[1]);
        assertEquals(-1, CampaignScreen.currentRegion);
    }

    @Test
    public void modeMenuCameraTasksSituationAndExit() {
        App app = startInMenu();
        toMap();
        keys(SOFT_BOTTOM, FIRE); // Camera
        // The camera moves only while RIGHT is held, so ten frames pass between press and release.
        press(RIGHT);
        frames(10);
        release(RIGHT);
        assertTrue((Integer) read(() -> get(Resources.campaign, "cameraX")) > 0);
        assertEquals(26, regions()[0]); // the arrows move the map, not the choice
        key(FIRE); // back over the chosen region
        frames(1);
        // Leaving the camera puts it back at x 0.
        assertEquals(0, read(() -> get(Resources.campaign, "cameraX")));
        keys(SOFT_BOTTOM, FIRE); // from Camera on to Tasks
        waitFor("the task list", () -> Resources.dialogs.popup == GameScreen.popup && GameScreen.popup.getMode() == 4);
        key(SOFT_BOTTOM); // back to the menu, on Tasks
        frames(1);
        keys(RIGHT, FIRE);
        waitForDialog("By 2057");
        key(FIRE);
        frames(1);
        keys(RIGHT, FIRE); // from Situation to Exit
        waitForDialog("Are you sure you want to leave");
        key(FIRE); // No
        frames(1);
        assertEquals(5, app.screen);
        key(FIRE); // the menu is still on Exit
        waitForDialog("Are you sure you want to leave");
        keys(RIGHT, FIRE);
        waitForScreen(2);
        assertEquals(2, PlayerProgress.campaignResumeScreen);
    }

    @Test
    public void rightChoosesTheRegionNextToTheRight() {
        startInMenu();
        toMap();
        // fronts at x 138 (26, chosen), 294 (6), 15 (51), 165 (18), 111 (31)
        run(() -> {
            Resources.campaign.setRegionLevel(6, 3);
            Resources.campaign.setRegionLevel(51, 4);
            Resources.campaign.setRegionLevel(18, 5);
            Resources.campaign.setRegionLevel(31, 6);
        });
        // RIGHT takes the next front by x, wrapping around: 138 (26) → 165 (18) → 294 (6) → 15
        // (51) → 111 (31) → 138 (26). LEFT from 138 gives 111 (31).
        int[] next = {18, 6, 51, 31, 26};
        for (int region : next) {
            press(RIGHT);
            frames(2);
            release(RIGHT);
            assertEquals(region, regions()[0]);
        }
        press(LEFT);
        frames(2);
        release(LEFT);
        assertEquals(31, regions()[0]);
    }
}
