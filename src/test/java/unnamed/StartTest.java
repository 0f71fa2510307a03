/*
 * Checks how the MIDlet starts in the emulator and how it handles a damaged saved profile. Each
 * test kills the emulator afterwards, so the next test starts from nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import pl.ctsms.wojna.Resources;

/** The start of the MIDlet. */
public class StartTest {

    @After
    public void end() {
        Emulator.kill();
    }

    @Test
    public void progressScreenThenSplashThenBaseMenu() {
        Emulator.startInMenu();
        // The first three screens shown must be the progress screen and then GameCanvas modes 1
        // and 2, with no dialog open in the menu.
        assertEquals(Arrays.asList("ProgressScreen", "GameCanvas:1", "GameCanvas:2"),
                Emulator.shown().subList(0, 3));
        assertEquals(null, Emulator.dialogText());
    }

    @Test
    public void damagedProfileShowsTheApologyAfterTheSplash() {
        Emulator.startInMenu();
        // Record 0 is overwritten with five bytes. The next start, after the kill and restart,
        // must load it and apologise on reaching the menu.
        Emulator.run(() -> Resources.writeRecord(0, new byte[] {0, 0, 0, 1, 7}));
        Emulator.kill();
        App app = Emulator.restart();
        Emulator.waitFor("the base menu", () -> app.screen == 2);
        assertTrue(Emulator.dialogText(), Emulator.dialogText().startsWith("Read the complete profile of the game was impossible"));
        assertTrue(Emulator.shown().contains("GameCanvas:1"));
    }
}
