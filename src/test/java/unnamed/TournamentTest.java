/*
 * Plays a whole "Play with friends" round in the emulator. It rents a ground with a paid SMS,
 * changes the settings and the player list in popup modes 9 and 10, and lets each human shop in
 * turn with their own money. It then fights the battle and checks the ranking, prize money and
 * used rental. The paid flag is on only for the rental, so no later message is paid.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.BattleTest.*;
import static unnamed.Emulator.*;
import static unnamed.ManeuversTest.popupMode;
import static unnamed.ShopTest.answer;

import org.junit.Test;

import billing.PremiumSms;
import pl.ctsms.wojna.Resources;

/** "Play with friends": the rented ground, set-up and player list, shopping in turn, the battle and ranking. */
public class TournamentTest {

    @Test
    public void aRentedGroundOpensTheSetUpPlayersShopInTurnAndTheWinnerIsRanked() {
        startInMenu();
        keys(DOWN, DOWN, FIRE);
        waitForDialog("hire a testing ground");
        PremiumSms.answerPaid(true);
        answer(0);
        // A paid rental leaves coinCount at 10 and opens the settings popup, mode 9.
        waitFor("the set-up", () -> PlayerProgress.coinCount == 10 && popupMode() == 9);
        PremiumSms.answerPaid(false);
        // battles 4 -> 1, money 3000 -> 4000, tanks 4 -> 3, players 2
        keys(LEFT, LEFT, LEFT, LEFT, DOWN, RIGHT, DOWN, LEFT);
        assertEquals(1, (int) read(() -> Battle.battles));
        assertEquals(4000, (int) read(() -> Battle.itemBudget));
        key(SOFT_TOP);
        assertEquals("the player list", 10, popupMode());
        // With 3 tanks and 2 players, tanks 0 and 1 are humans at level 0 and tank 2 is a computer
        // at level 2. Pressing past either end stops at 4 and at 1.
        assertEquals("2 humans, 1 computer", "0 0 2", read(() -> Battle.tanks[0].aiLevel + " " + Battle.tanks[1].aiLevel
                + " " + Battle.tanks[2].aiLevel));
        keys(DOWN, DOWN, RIGHT, RIGHT, RIGHT);
        assertEquals("AI level up to 4", 4, (int) read(() -> Battle.tanks[2].aiLevel));
        keys(LEFT, LEFT, LEFT, LEFT);
        assertEquals("and down to 1", 1, (int) read(() -> Battle.tanks[2].aiLevel));
        key(SOFT_BOTTOM);
        assertEquals("back to the settings", 9, popupMode());
        assertEquals("the level is kept", 1, (int) read(() -> PlayerProgress.weaponLevels[0]));
        keys(DOWN, DOWN, LEFT, SOFT_TOP);
        assertEquals(10, popupMode());
        // DOWN, DOWN, LEFT in the settings lowers the tanks to 2, so only the two humans remain.
        assertEquals(2, (int) read(() -> Battle.tanks.length));
        key(FIRE);
        enterText("Ann");
        assertEquals("renamed", "Ann", read(() -> Battle.tanks[0].name));

        key(SOFT_TOP);
        waitForScreen(4);
        waitForDialog("Before you go");
        key(FIRE);
        waitForDialog("Now shopping done");
        assertTrue(dialogText().contains("Ann"));
        key(FIRE);
        ShopTest.buy(0, 13);
        key(SOFT_TOP);
        answer(0);
        waitForDialog("Now shopping done");
        assertTrue(dialogText().contains("Player2"));
        // Ann paid 250 for the shield out of 4000, giving 3750. Player2 bought nothing and keeps
        // 4000.
        assertEquals("each with his own money", "3750 4000", read(() -> Battle.tanks[0].score + " " + Battle.tanks[1].score));
        key(FIRE);
        key(SOFT_TOP);
        answer(0);
        waitForScreen(3);
        // Starting the battle uses one rental, so 10 becomes 9.
        assertEquals("one rented tournament used", 9, (long) read(() -> PlayerProgress.coinCount));

        ready();
        int me = read(() -> Battle.currentTank);
        // w is the expected winner: this tank when teslaAt(1 - me, 2) holds, otherwise the other
        // one.
        int w = teslaAt(1 - me, 2) ? me : 1 - me;
        waitForDialog("A window summarizing the battle");
        key(FIRE);
        waitFor("the ranking", () -> popupMode() == 2);
        assertEquals("the survivor first", "1 2", read(() -> Battle.tanks[w].place + " " + Battle.tanks[1 - w].place));
        // The winner gets 2000 on top of what it had: 3750 + 2000 if it is Ann, otherwise 4000 +
        // 2000.
        assertEquals("the winner's 2000", (w == 0 ? 3750 : 4000) + 2000, (long) read(() -> Battle.tanks[w].score));
        assertEquals("nothing for the other", w == 0 ? 4000 : 3750, (long) read(() -> Battle.tanks[1 - w].score));
        key(SOFT_TOP);
        waitForDialog("Summary window");
        key(FIRE);
        waitFor("the summary", () -> popupMode() == 3);
        key(SOFT_TOP);
        waitForScreen(2);
        // friendsResumeScreen 2 means the finished tournament leaves nothing to resume.
        assertEquals("nothing left to resume", 2, (int) read(() -> PlayerProgress.friendsResumeScreen));
    }
}
