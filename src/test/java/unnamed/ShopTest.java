/*
 * Drives the game's shop through the emulator and checks money, ammunition and dialogs after each
 * purchase. shop() prepares either a maneuvers battle or a campaign mission, opens screen 4 and
 * closes the first hint. buy() and answer() turn a tab, row or answer choice into key presses. All
 * game state is changed inside run and read back through read. PremiumSms.answerPaid is set to
 * true only around a paid order and set back to false afterwards, because later messages in the
 * same run would otherwise also be paid.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.BattleTest.*;
import static unnamed.Emulator.*;

import org.junit.Test;

import billing.PremiumSms;
import pl.ctsms.wojna.Resources;

/**
 * The shop and the store visit, the AI's shopping and an air drop in the arsenal.
 * In the weapons list (tab 0) row r is weapon r + 2.
 */
public class ShopTest {

    // the shop of a battle: maneuvers with one computer tank (money 1000), or a campaign mission, started as the game does
    static App shop(boolean campaign) {
        App app = startInMenu();
        run(() -> {
            if (campaign) {
                // The campaign mission comes from a fixed configuration array. Its money is
                // Resources.progress.score, which the campaign tests set directly.
                GameScreen.startFromConfig(new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2000, 0});
            } else {
                // Maneuvers start with the money 1000, which the first test's prices are traced
                // from.
                GameScreen.startPresetGame(2, 0, 1000);
                Battle.battles = 1;
            }
            // battleCounter 0 makes buyer() return tanks[0], the first tank to shop.
            Battle.battleCounter = 0;
            Battle.battleNumber = 1;
            // The screen is switched only after the battle is set up, so the shop opens on the
            // prepared tanks.
            app.setScreen(4);
        });
        waitForScreen(4);
        // The first-visit hint has to be closed with FIRE before keys reach the shop itself.
        waitForDialog("Before you go to the front line");
        key(FIRE);
        return app;
    }

    static Tank buyer() {
        return Battle.tanks[Battle.battleCounter];
    }

    static int ammo(int w) {
        // A weapon the tank does not hold counts as 0, so a negative indexOfWeapon result is never
        // used as an array index.
        return read(() -> buyer().indexOfWeapon(w) < 0 ? 0 : buyer().weaponAmmo[buyer().indexOfWeapon(w)]);
    }

    static int tab() {
        return read(() -> (Integer) get(Resources.gameScreen, "tabIndex"));
    }

    // moves to tab t, row r, and presses fire
    static void buy(int t, int r) {
        // At most 8 RIGHT presses are made; if tab t is not reached by then, the purchase happens
        // on whatever tab is showing.
        for (int i = 0; i < 8 && tab() != t; i++) {
            key(RIGHT);
        }
        // Moves are relative to the current row, and only one of the two loops runs. For example,
        // going from row 13 to row 18 takes 5 DOWN presses.
        int now = read(() -> (Integer) get(Resources.gameScreen, "selectedIndex"));
        for (int i = now; i < r; i++) {
            key(DOWN);
            frames(1);
        }
        for (int i = now; i > r; i--) {
            key(UP);
            frames(1);
        }
        key(FIRE);
        frames(1);
    }

    // picks answer n of the question shown
    static void answer(int n) {
        // This assumes the dialog opens on its first answer, so answer(0) is a bare FIRE and
        // answer(3) is three RIGHT presses then FIRE.
        for (int i = 0; i < n; i++) {
            key(RIGHT);
        }
        key(FIRE);
        frames(1);
    }

    @Test
    public void outsideTheCampaignTheShopSellsByRankAndMoneyOnly() {
        shop(false);
        // Row 13 is weapon 15. Buying it at 250 takes the money from 1000 to 750.
        buy(0, 13);
        assertEquals("a basic shield for 250", 750, (long) read(() -> buyer().score));
        assertEquals(1, ammo(15));
        // Row 18 is weapon 20, which comes as a pack of 10 for 10, so 750 becomes 740.
        buy(0, 18);
        assertEquals("fuel comes by 10", 10, ammo(20));
        assertEquals(740, (long) read(() -> buyer().score));
        buy(0, 0);
        assertTrue(dialogText().contains("requires a degree of"));
        assertEquals("large missile is above the rank", 0, ammo(2));
        // Each refusal dialog is closed with FIRE before the next purchase.
        key(FIRE);
        buy(0, 22);
        assertEquals("Available only in campaign mode!", dialogText());
        key(FIRE);
        // With 100 left, the 250 shield is refused and its ammunition stays at 1.
        run(() -> buyer().score = 100);
        buy(0, 13);
        assertEquals("Do you have enough money to buy this weapon!", dialogText());
        key(FIRE);
        assertEquals(1, ammo(15));
    }

    @Test
    public void inTheCampaignARefusalOffersTheBlackMarketTheBankOrTheTechnology() {
        shop(true);
        buy(0, 0);
        assertTrue(dialogText().contains("black market"));
        // Only a paid SMS lets the black-market order through, and the weapon arrives later, so
        // the test waits for it.
        PremiumSms.answerPaid(true);
        answer(0);
        waitFor("the order", () -> Resources.progress.indexOfWeapon(2) >= 0);
        assertEquals("5 from the black market", 5, ammo(2));
        PremiumSms.answerPaid(false);

        run(() -> Resources.progress.score = 100);
        buy(0, 13);
        assertTrue(dialogText().contains("extra money from the bank"));
        // Answer 3 refuses the bank offer, which leaves no dialog open.
        answer(3);
        assertNull(dialogText());

        run(() -> {
            // Rank 5 with 50000 gets row 2 (weapon 4) past the rank check to the technology
            // question. The technology costs 45000, leaving 5000, and the second attempt then buys
            // the weapon.
            PlayerProgress.currentRank = 5;
            Resources.progress.score = 50000;
        });
        buy(0, 2);
        assertTrue(dialogText().contains("invent the necessary technologies"));
        answer(0);
        assertEquals("the technology for 45 000", 1, (int) read(() -> (int) PlayerProgress.slotFlags[1]));
        assertEquals(5000, (long) read(() -> Resources.progress.score));
        buy(0, 2);
        assertEquals("then the weapon", 1, ammo(4));
    }

    @Test
    public void aDialogsAnswersAreChosenWithoutMovingTheShop() {
        shop(true);
        run(() -> Resources.progress.score = 100);
        buy(0, 13);
        // While a dialog is open, RIGHT moves between answers, so the shop's tab and row stay
        // unchanged.
        key(RIGHT);
        assertEquals("the shop stays on its tab", 0, tab());
        assertEquals(13, (int) read(() -> (Integer) get(Resources.gameScreen, "selectedIndex")));
    }

    @Test
    public void autoBuyFromTheLeaveDialogBuysWithinTheMoneyThenTheBattleStarts() {
        shop(false);
        key(SOFT_TOP);
        // In the leave dialog, answer 3 stays in the shop, answer 1 asks for a proposed list, and
        // answer 0 accepts it.
        answer(3);
        assertEquals("'No' stays in the shop", 4, (int) read(() -> app().screen));
        key(SOFT_TOP);
        answer(1);
        assertTrue(dialogText().contains("Proposed shopping list"));
        // The proposal's total and number of kinds are read before accepting, because accepting
        // starts the battle.
        int spent = read(() -> WormAi.totalSpent);
        int kinds = read(() -> WormAi.purchasedTypes.length);
        answer(0);
        waitForScreen(3);
        Tank me = read(() -> Battle.tanks[0]);
        assertTrue("spent " + spent, spent > 0 && spent <= 1000);
        assertEquals(1000 - spent, (long) read(() -> me.score));
        // The arsenal is expected to grow by exactly the proposed kinds on top of the single
        // weapon it already had.
        assertEquals("bought what was proposed", 1 + kinds, (int) read(() -> me.weaponIds.length));
    }

    @Test
    public void storeVisitOpensOnTechnologiesAndBankThenGoesBack() {
        App app = startInMenu();
        run(() -> Resources.progress.score = 50000);
        // Four DOWN presses and FIRE in the base menu open the store visit, which starts on tab 6.
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        waitForScreen(4);
        waitForDialog("Before you go");
        key(FIRE);
        assertEquals("technologies", 6, tab());
        buy(6, 1);
        assertEquals(1, (int) read(() -> (int) PlayerProgress.slotFlags[1]));
        assertEquals(5000, (long) read(() -> Resources.progress.score));
        buy(6, 1);
        assertEquals("You already have this technology :)", dialogText());
        key(FIRE);
        buy(6, 2);
        assertTrue("70 000 is too much", dialogText().contains("bank"));
        answer(3);
        assertEquals(0, (int) read(() -> (int) PlayerProgress.slotFlags[2]));
        // Tab 7 row 0 is a bank order. It fails because no SMS is answered paid.
        buy(7, 0);
        waitForDialog("Failed to send SMS");
        answer(1);
        int t = tab();
        key(RIGHT);
        // Only tabs 6 and 7 are reachable, so RIGHT swaps between them: from 6 it goes to 13 - 6 =
        // 7, and from 7 to 6.
        assertEquals("only the technologies and the bank", 13 - t, tab());
        key(LEFT);
        assertEquals(t, tab());
        key(SOFT_TOP);
        waitForScreen(2);
        // Leaving the store ends on screen 2 with no battle tanks, while the technology bought
        // stays owned.
        assertNull(read(() -> Battle.tanks));
        assertEquals(1, (int) read(() -> (int) PlayerProgress.slotFlags[1]));
    }

    //*** the AI's shopping and the arsenal

    @Test
    public void computerTankBuysItsPlannedShoppingWithinItsMoney() {
        shop(false);
        long money = read(() -> Battle.tanks[1].score);
        int[] before = read(() -> stock(Battle.tanks[1]));
        key(SOFT_TOP);
        answer(0);
        waitForScreen(3);
        Tank ai = read(() -> Battle.tanks[1]);
        int[] after = read(() -> stock(ai));
        long cost = 0;
        // Stock is compared per weapon id from 1 to 34. A change is turned into packs times price,
        // so 10 more rounds of a weapon with pack size 10 counts as one pack.
        for (int w = 1; w < 35; w++) {
            if (after[w] != before[w]) {
                assertTrue("weapon " + w + " is for its level", WeaponData.isAvailableToBuy(w, ai.aiLevel));
                cost += (after[w] - before[w]) / WeaponData.getPackSize(w) * WeaponData.getPrice(w);
            }
        }
        assertTrue("it bought something", cost > 0);
        assertEquals("paid for what it got", money - cost, (long) read(() -> ai.score));
        assertTrue("within its money", read(() -> ai.score) >= 0);
    }

    /**
     * Returns ammunition indexed by weapon id, so ids must lie between 0 and 34. A weapon the tank
     * lacks reads as 0.
     */
    static int[] stock(Tank t) {
        int[] n = new int[35];
        for (int i = 0; i < t.weaponIds.length; i++) {
            n[t.weaponIds[i]] = t.weaponAmmo[i];
        }
        return n;
    }

    @Test
    public void anAirDroppedWeaponJoinsTheArsenal() {
        shop(false);
        // The progress object gets weapon 24 before the battle starts.
        run(() -> Resources.progress.addWeapon(24, 1));
        key(SOFT_TOP);
        answer(0);
        waitForScreen(3);
        ready();
        key(SOFT_TOP);
        // SOFT_TOP, UP and FIRE open popup mode 11, the air-drop list. FIRE there sends a paid
        // order.
        key(UP);
        key(FIRE);
        assertEquals("the air-drop list", 11, (int) read(() -> GameScreen.popup.getMode()));
        PremiumSms.answerPaid(true);
        key(FIRE);
        // State 15 is awaited while the SMS is still answered paid. State 1 marks the crate
        // landing after payment is switched off again.
        waitFor("the plane", () -> Battle.gameState == 15);
        PremiumSms.answerPaid(false);
        waitFor("the crate", () -> Battle.gameState == 1);
        key(SOFT_TOP);
        assertEquals(1, (int) read(() -> GameScreen.popup.getMode()));
        String rows = read(() -> {
            StringBuilder b = new StringBuilder();
            Tank me = (Tank) get(GameScreen.popup, "currentGroup");
            for (int r : (int[]) get(GameScreen.popup, "rowOrder")) {
                // Negative row entries are appended as they are; every other entry is mapped to a
                // weapon id of the popup's current tank.
                b.append(r < 0 ? r : me.weaponIds[r]).append(' ');
            }
            return b.toString();
        });
        // Weapon 15 must appear as a whole space-separated token, either at the start or in the
        // middle of the list.
        assertTrue("the basic shield is in the arsenal: " + rows, rows.contains(" 15 ") || rows.startsWith("15 "));
        assertEquals(5, (int) read(() -> Battle.tanks[0].weaponAmmo[Battle.tanks[0].indexOfWeapon(15)]));
    }
}
