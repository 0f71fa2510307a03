package unnamed;

import static org.junit.Assert.*;
import static unnamed.BattleTest.*;
import static unnamed.Emulator.*;
import static unnamed.ShopTest.answer;

import org.junit.Test;

import billing.PremiumSms;
import pl.ctsms.wojna.Resources;

/** Job 7, maneuvers ("Earn cash"): the gate, the set-up popup, a series against preset AI, prizes, summary, bonus. */
public class ManeuversTest {

    static int popupMode() {
        return read(() -> Resources.dialogs.popup == GameScreen.popup && GameScreen.popup != null ? GameScreen.popup.getMode() : -1);
    }

    @Test
    public void aRankOfSixOpensTheSetUpAtOnce() {
        startInMenu();
        run(() -> PlayerProgress.currentRank = 6);
        keys(DOWN, FIRE);
        assertEquals(8, popupMode());
    }

    @Test
    public void belowTheRankTheMinistersConsentOpensASeriesWithPrizesAndABonusTransfer() {
        App app = startInMenu();
        keys(DOWN, FIRE);
        waitForDialog("To participate in the maneuvers you need to have a minimum rank");
        PremiumSms.answerPaid(true);
        answer(0);
        waitFor("the set-up", () -> PlayerProgress.tutorialDone && Resources.dialogs.popup == GameScreen.popup);
        assertEquals(8, popupMode());
        // battles 3 -> 1 (not below), tanks 3 -> 2 (not below)
        keys(LEFT, LEFT, LEFT, DOWN, DOWN, LEFT, LEFT);
        assertEquals(1, (int) read(() -> Battle.battles));
        assertEquals(2, (int) read(() -> Battle.tankCount));
        key(SOFT_TOP);
        waitForScreen(4);
        assertEquals("the set-up is kept", 1, (int) read(() -> PlayerProgress.armyLevel));
        assertEquals(2, (int) read(() -> PlayerProgress.fleetLevel));
        assertEquals("preset AI of the level", 1, (int) read(() -> Battle.tanks[1].aiLevel));
        assertEquals("the rank's money", 1000, (long) read(() -> Battle.tanks[0].score));
        run(() -> Resources.progress.addWeapon(24, 1));
        leaveShop();
        waitForScreen(3);

        // the player's Tesla bomb (a superweapon, shields can't stop it) ends the battle
        long end = System.currentTimeMillis() + 40000;
        while (read(() -> Battle.tanks[1].health) > 0) {
            ready();
            arm(34, 1);
            aim(34, (x, y) -> toBox(1, x, y) == 0);
            fire();
            waitFor("the blast", () -> Battle.gameState != 2);
            assertTrue(System.currentTimeMillis() < end);
        }
        waitForDialog("A window summarizing the battle");
        key(FIRE);
        waitFor("the ranking", () -> popupMode() == 2);
        assertEquals("first place", 1, (int) read(() -> Battle.tanks[0].selectedItem));
        assertEquals("one kill", 1, (int) read(() -> Battle.tanks[0].deaths));
        assertEquals("points", 200, (int) read(() -> Battle.tanks[0].kills));
        assertEquals("the winner's prize", 1000 + 750, (long) read(() -> Battle.tanks[0].score));
        assertEquals("nothing for the last", 100, (int) read(() -> Battle.tanks[1].kills));

        key(SOFT_TOP);
        waitForDialog("Summary window");
        key(FIRE);
        waitFor("the summary", () -> popupMode() == 3);
        key(SOFT_TOP);
        waitForDialog("premium maneuvering");
        assertEquals(400, (long) read(() -> PlayerProgress.bonusPoints));
        long money = read(() -> Resources.progress.score);
        answer(0);
        waitForScreen(2);
        waitForDialog("The budget before the transfer");
        assertEquals("the bonus moved to the campaign", money + 400, (long) read(() -> Resources.progress.score));
        assertEquals(0, (long) read(() -> PlayerProgress.bonusPoints));
        assertEquals("nothing left to resume", 2, (int) read(() -> PlayerProgress.musicLevel));
    }
}
