/*
 * Drives the emulated game through the maneuvers mode with key presses and checks the state each
 * step reaches. One test raises the rank to six so that the set-up popup opens with no gate, then
 * goes to the shop and back to it. The other passes the gate with a paid SMS and lowers the
 * battles and tanks. It then fights one battle ended by a Tesla bomb and follows the ranking, the
 * summary and the bonus transfer. Game state is always touched through read and run.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.BattleTest.*;
import static unnamed.Emulator.*;
import static unnamed.ShopTest.answer;

import org.junit.Test;

import billing.PremiumSms;
import pl.ctsms.wojna.Resources;

/** Maneuvers ("Earn cash"): the gate, the set-up popup, a series against preset AI, prizes, summary, bonus. */
public class ManeuversTest {

    /**
     * Gives -1 unless the shown dialog is the game screen's popup, so another dialog on top never
     * counts as a mode; the tests expect 8 for the set-up, 2 for the ranking and 3 for the
     * summary.
     */
    static int popupMode() {
        return read(() -> Resources.dialogs.popup == GameScreen.popup && GameScreen.popup != null ? GameScreen.popup.getMode() : -1);
    }

    @Test
    public void aRankOfSixOpensTheSetUpAtOnceAndTheShopCanGoBackToIt() {
        startInMenu();
        run(() -> PlayerProgress.currentRank = 6);
        keys(DOWN, FIRE);
        assertEquals(8, popupMode());
        key(SOFT_TOP);
        waitForScreen(4);
        waitForDialog("Before you go");
        key(FIRE);
        key(SOFT_TOP);
        answer(2);
        waitForScreen(2);
        waitFor("the set-up again", () -> popupMode() == 8);
    }

    @Test
    public void belowTheRankTheMinistersConsentOpensASeriesWithPrizesAndABonusTransfer() {
        App app = startInMenu();
        keys(DOWN, FIRE);
        waitForDialog("To participate in the maneuvers you need to have a minimum rank");
        // Marks the next SMS as paid before the answer, so choosing option 0 passes the rank gate.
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
        // Adds one of weapon 24 before the shop is left, so the player has the Tesla bomb used in
        // the battle below.
        run(() -> Resources.progress.addWeapon(24, 1));
        leaveShop();
        waitForScreen(3);
        // Keeps each tank's money from before the battle, so the prize is checked as a difference:
        // a winner starting at 1000 must end at 1750.
        long[] money = read(() -> new long[] {Battle.tanks[0].score, Battle.tanks[1].score});

        // the player's Tesla bomb (shields can't stop it) ends the battle: the computer's end, or the player's own
        ready();
        boolean won = teslaAt(1, 2);
        // w is the survivor's index: 0 if the bomb killed the computer, 1 if it destroyed the
        // player.
        int w = won ? 0 : 1;
        waitForDialog("A window summarizing the battle");
        key(FIRE);
        waitFor("the ranking", () -> popupMode() == 2);
        assertEquals("the survivor first", 1, (int) read(() -> Battle.tanks[w].place));
        assertEquals("a kill or a suicide counted", 1, (int) read(() -> won ? Battle.tanks[0].kills : Battle.tanks[0].selfDestructions));
        // With two tanks the first place gets 200 points and the last gets 100.
        assertEquals("points", 200, (int) read(() -> Battle.tanks[w].points));
        assertEquals(100, (int) read(() -> Battle.tanks[1 - w].points));
        assertEquals("the winner's prize", money[w] + 750, (long) read(() -> Battle.tanks[w].score));
        assertEquals("nothing for the last", money[1 - w], (long) read(() -> Battle.tanks[1 - w].score));

        key(SOFT_TOP);
        waitForDialog("Summary window");
        key(FIRE);
        waitFor("the summary", () -> popupMode() == 3);
        key(SOFT_TOP);
        waitForDialog("premium maneuvering");
        // The bonus is the player's points doubled: 400 after a win, 200 after a loss.
        assertEquals("twice the player's points", 2 * (won ? 200 : 100), (long) read(() -> PlayerProgress.bonusPoints));
        long bonus = read(() -> PlayerProgress.bonusPoints);
        long cash = read(() -> Resources.progress.score);
        answer(0);
        waitForScreen(2);
        waitForDialog("The budget before the transfer");
        // Answer 0 moves the whole bonus into the campaign money and sets bonusPoints back to
        // zero.
        assertEquals("the bonus moved to the campaign", cash + bonus, (long) read(() -> Resources.progress.score));
        assertEquals(0, (long) read(() -> PlayerProgress.bonusPoints));
        assertEquals("nothing left to resume", 2, (int) read(() -> PlayerProgress.maneuversResumeScreen));
    }
}
