package unnamed;

import static unnamed.BattleTest.get;

import static org.junit.Assert.*;
import static unnamed.CampaignTest.*;
import static unnamed.Emulator.*;

import org.junit.Test;

import pl.ctsms.wojna.Resources;

/**
 * The trophies (statistics tabs, rows, explanations), and the kills of a campaign battle counted
 * under the right rows.
 */
public class TrophiesTest {

    // the explanation of the chosen row, closed again
    static String explain() {
        // FIRE opens the explanation and a second FIRE must close it, or the next keys go to the
        // dialog.
        key(FIRE);
        frames(1);
        String text = dialogText();
        assertNotNull(text);
        key(FIRE);
        frames(1);
        assertNull(dialogText());
        return text;
    }

    // from the base menu to the trophies, the first-visit note closed
    static void toTrophies() {
        keys(DOWN, DOWN, DOWN, FIRE);
        waitForScreen(6);
        waitForDialog("Military Archives");
        key(FIRE);
        frames(1);
    }

    @Test
    public void tabsRowsAndExplanations() {
        App app = startInMenu();
        run(() -> {
            PlayerProgress.enemiesKilled = 7;
            PlayerProgress.firstHitKills = 5;
            // The distance is kept in tenths: 123 is shown as 12.3 miles.
            PlayerProgress.distanceTravelled = 123;
            // Index 2 counts three players killed at once, shown on the third row.
            PlayerProgress.killsAtOnce[2] = 4;
        });
        toTrophies();
        assertTrue(explain().startsWith("For now killed7\u00a0enemies."));
        keys(DOWN, DOWN);
        assertTrue(explain().contains("killed5\u00a0enemies customs first hit"));
        // Three presses up from the third row wrap round to the last row.
        keys(UP, UP, UP); // from the first row round to the last
        assertTrue(explain().contains("covered12.3\u00a0miles"));

        key(RIGHT); // multi-kills, first row
        frames(1);
        keys(DOWN, DOWN);
        assertTrue(explain().contains("committed4\u00a0murders3 players at once"));

        // Two presses left from the multi-kill tab wrap past the first tab to the weapons tab.
        keys(LEFT, LEFT); // weapons, round from the first tab to the last
        frames(1);
        key(UP); // the last weapon row
        frames(1);
        // The last weapon row is weapon 34.
        assertTrue(explain().contains(WeaponData.getWeaponName(34)));

        key(SOFT_TOP);
        waitForScreen(2);
        // The base menu comes back with the trophies entry, index 3, selected.
        assertEquals(3, get(Resources.gameScreen, "selectedIndex"));
    }

    @Test
    public void campaignMultiKillCountsUnderTheRightRows() {
        startInMenu();
        toMap();
        run(() -> Resources.campaign.setRegionLevel(26, 2)); // "Defense borders": two enemy tanks
        attack();
        run(() -> {
            Battle.tanks[2].health = 40; // hit in an earlier round
            // one shot of the player's kills both: the first one at its first hit
            Battle.tanks[1].takeDamage(1000);
            Battle.tanks[2].takeDamage(1000);
        });
        until(5);
        orders();
        leaveMap();
        toTrophies();

        assertTrue(explain().startsWith("For now killed2\u00a0enemies."));
        keys(DOWN, DOWN);
        // Only tank 1 died at its first hit, as tank 2 had been hit before.
        assertTrue(explain().startsWith("For now killed1\u00a0enemies customs first hit"));
        key(RIGHT);
        frames(1);
        // The single-kill row gets no kill, yet counts one quick kill.
        assertEquals("For now committed0\u00a0murders1 player. 1\u00a0the murders were carried out quickly (1 customs hit).",
                explain());
        key(DOWN);
        // Both kills fall under the two-player row.
        assertEquals("For now committed1\u00a0murders2 players at a time. 0\u00a0the murders were carried out quickly (1 customs hit).",
                explain());
    }
}
