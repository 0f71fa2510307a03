package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.LEFT;
import static unnamed.Emulator.RIGHT;
import static unnamed.Emulator.SOFT_TOP;
import static unnamed.Emulator.UP;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import pl.ctsms.wojna.Resources;

/** The base menu, its help sub-menu and hints, exit, start from scratch. */
public class BaseMenuTest {

    @After
    public void end() {
        // Each test starts its own emulator through startInMenu, so the one left from the previous
        // test is ended here.
        Emulator.kill();
    }

    // Arrows move between the 8 boxes (both ways, wrapping), fire and the top soft key open them
    @Test
    public void arrowsAndFireOpenTheBoxes() {
        Emulator.startInMenu();
        // Boxes are numbered 0 to 7. DOWN steps three boxes from 0 here, to box 3.
        Emulator.keys(DOWN, DOWN, DOWN, FIRE);                 // box 3 "See trophies"
        Emulator.waitForScreen(6);
        Emulator.keys(FIRE, SOFT_TOP);                         // close the archives hint, back to the base
        Emulator.waitForScreen(2);
        Emulator.keys(RIGHT, SOFT_TOP);                        // box 4 "Go to store"
        Emulator.waitForScreen(4);
        assertEquals(4, GameScreen.battleMode);
        Emulator.waitForDialog("Purchasing in the shop");
        Emulator.keys(FIRE, SOFT_TOP);                         // close the shop hint, leave the store
        Emulator.waitForScreen(2);
        Emulator.keys(DOWN, FIRE, FIRE);                       // box 5 "Other", its item "Info"
        Emulator.waitForDialog("To read the rules");
        Emulator.keys(RIGHT, RIGHT, FIRE);                     // "Update": the website goes to the phone, it closes
        assertEquals("http://www.rules.example", Emulator.requested);
        assertNull(Emulator.dialogText());
        // An empty message must still go through layout, drawing and closing without a dialog
        // text.
        Emulator.run(() -> Resources.dialogs.show(""));        // a message with no text is laid out, drawn, closed
        Emulator.frames(2);
        // The popup must be centred vertically within 1 px. For example, with a screen height of
        // 320 the target is 160, and offsetY 100 with height 121 gives 100 + 60 = 160.
        assertEquals(App.screenHeight >> 1, (int) Emulator.read(() -> Resources.dialogs.popup.offsetY
                + (Resources.dialogs.popup.height >> 1)), 1);
        Emulator.key(FIRE);
        assertNull(Emulator.dialogText());
        Emulator.keys(DOWN, DOWN, FIRE);                       // "Back"
        Emulator.keys(LEFT, LEFT, LEFT, LEFT, LEFT, UP, FIRE); // 5 -> 0 -> wraps to 7 "Start from scratch"
        Emulator.waitForDialog("Restart the game is irreversible");
        Emulator.key(FIRE);                                    // "No"
        assertNull(Emulator.dialogText());
        Emulator.keys(RIGHT, FIRE);                            // 7 wraps to 0 "Return to campaign"
        Emulator.waitForScreen(5);
    }

    // The maneuvers gate, reached from the base menu: rank below 6 without the Minister's consent asks for it
    @Test
    public void maneuversNeedRankOrConsent() {
        Emulator.startInMenu();
        Emulator.keys(DOWN, FIRE);
        Emulator.waitForDialog("To participate in the maneuvers you need to have a minimum rank");
        Emulator.keys(RIGHT, FIRE);                            // "No"
        // With tutorialDone set, the same selected box opens the maneuvers set-up (popup mode 8)
        // instead of asking for consent.
        Emulator.run(() -> PlayerProgress.tutorialDone = true);
        Emulator.key(FIRE);
        Emulator.waitFor("the maneuvers set-up", () -> Resources.dialogs.popup == GameScreen.popup
                && GameScreen.popup != null && GameScreen.popup.getMode() == 8);
    }

    // "Other games" in the help sub-menu; the trophies hint (bit 0x10) shows on the first visit only,
    // also after a restart
    @Test
    public void otherGamesAndAOneTimeHint() {
        App app = Emulator.startInMenu();
        Emulator.keys(UP, UP, UP, FIRE, DOWN, FIRE);           // 0 -> 7 -> 6 -> 5 "Other", "Other games"
        Emulator.waitForDialog("No other games are offered.");
        Emulator.keys(FIRE, DOWN, FIRE, UP, UP, FIRE);         // close, "Back" (box 5), box 3 "See trophies"
        Emulator.waitForScreen(6);
        Emulator.waitForDialog("Military Archives");
        Emulator.keys(FIRE, SOFT_TOP);
        Emulator.waitForScreen(2);
        // No key moves the selection here, because the trophies box is still selected after
        // returning from the archives.
        Emulator.key(FIRE);                                    // trophies again (the box stays selected)
        Emulator.waitForScreen(6);
        Emulator.frames(2);
        // A second visit in the same run shows no hint.
        assertNull(Emulator.dialogText());
        app = Emulator.restart();
        Emulator.toMenu();
        // Bit 0x10 of menuFlags survives the restart, so the hint stays seen across runs.
        assertEquals(0x10, app.menuFlags & 0x10);
        Emulator.keys(DOWN, DOWN, DOWN, FIRE);
        Emulator.waitForScreen(6);
        Emulator.frames(2);
        assertNull(Emulator.dialogText());
    }

    // "Exit the game" saves the profile and ends the MIDlet
    @Test
    public void exitSavesAndEnds() {
        Emulator.startInMenu();
        // The score is changed just before exiting. Reading it back after a restart proves that
        // the exit saved it.
        Emulator.run(() -> Resources.progress.score = 4321);
        Emulator.keys(UP, UP, FIRE);
        Emulator.waitFor("the MIDlet's end", Emulator::destroyed);
        Emulator.restart();
        Emulator.toMenu();
        assertEquals(4321, (long) Emulator.read(() -> Resources.progress.score));
    }

    // Start from scratch resets the profile after a confirm and asks the name again
    @Test
    public void startFromScratchResetsAndAsksTheName() {
        App app = Emulator.startInMenu();
        Emulator.run(() -> {
            Resources.progress.score = 99999;
            PlayerProgress.currentRank = 5;
        });
        Emulator.keys(UP, FIRE, RIGHT, FIRE);                  // box 7, "Yes"
        Emulator.waitFor("the name entry", () -> Emulator.current() instanceof TextBox);
        // After the reset, the score is back to 1500 and the rank to 0.
        assertEquals(1500, (long) Emulator.read(() -> Resources.progress.score));
        assertEquals(0, PlayerProgress.currentRank);
        // A name of only spaces counts as empty. The warning shows on the canvas, not over the
        // TextBox.
        Emulator.enterText("  ");
        Emulator.waitForDialog("The nickname can not be empty.");
        assertSame(app.canvas, Emulator.current());
        Emulator.key(FIRE);
        Emulator.waitFor("the name entry again", () -> Emulator.current() instanceof TextBox);
        Emulator.enterText("Zenon");
        assertSame(app.canvas, Emulator.current());
        Emulator.restart();
        Emulator.toMenu();
        assertEquals("Zenon", Emulator.read(() -> Resources.progress.name));
        // Once the name is saved, a later start never asks for it again.
        assertTrue(Emulator.shown().indexOf("TextBox") < 0);
    }
}
