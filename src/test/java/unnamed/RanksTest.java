package unnamed;

import static unnamed.BattleTest.get;

import static org.junit.Assert.*;
import static unnamed.CampaignTest.*;
import static unnamed.Emulator.*;

import org.junit.Test;

import billing.PremiumSms;
import pl.ctsms.wojna.Resources;

/**
 * Ranks and tasks: a task passed by a shot in a campaign battle and the promotion it completes (dialog
 * with the rank image, then the new rank's task list); the rank and task list on the map and its skip-task offer
 * (SMS QUEST): unpaid grants nothing, paid passes the task and, the last one of the rank, promotes.
 */
public class RanksTest {

    @Test
    public void shotPassesTheLastTaskAndPromotionShowsTheRank() {
        startInMenu();
        // done before: a basic shield used, 5 km driven, an enemy killed; left: a shot with the regular missile
        run(() -> {
            PlayerProgress.setKillsByType(15, 1);
            PlayerProgress.distanceTravelled = 50;
            PlayerProgress.enemiesKilled = 1;
        });
        toMap();
        attack();
        // The cursor is on weapon 1, the regular missile, so FIRE makes the shot that passes the
        // last task.
        assertEquals(1, (int) read(() -> Battle.tanks[0].weaponIds[Battle.tanks[0].cursor]));
        key(FIRE);
        see("You passed the task :Regular missile");
        // The task message comes first; the rank rises only with the promotion after it.
        assertEquals(0, PlayerProgress.currentRank);
        key(FIRE);
        waitForDialog("PROMOTION!");
        assertTrue(dialogText().contains("Serial"));
        assertEquals(1, PlayerProgress.currentRank);
        // The dialog shows the very image object of the new rank.
        assertSame(PlayerProgress.rankImage, read(() -> get(Resources.dialogs.popup, "titleImage")));
        assertNotNull(PlayerProgress.rankImage);
        key(FIRE);
        waitFor("the new rank's tasks", () -> Resources.dialogs.popup == GameScreen.popup
                && GameScreen.popup.getMode() == 7);
        // The new rank's list has five rows.
        assertEquals(5, (int) read(() -> ((int[]) get(GameScreen.popup, "rowOrder")).length));
    }

    @Test
    public void skipTaskOfferGrantsNothingUnpaidAndPassesTheTaskPaid() {
        startInMenu();
        // all of the first rank's tasks but "Shield Base"
        run(() -> {
            PlayerProgress.setKillsByType(1, 1);
            PlayerProgress.distanceTravelled = 50;
            PlayerProgress.enemiesKilled = 1;
        });
        toMap();
        key(SOFT_TOP);
        waitFor("the rank and tasks", () -> Resources.dialogs.popup == GameScreen.popup
                && GameScreen.popup.getMode() == 5 && GameScreen.popup.getCursor() == 1);
        keys(UP, FIRE);
        waitForDialog("The task included!");
        key(FIRE);
        waitFor("the list again", () -> Resources.dialogs.popup == GameScreen.popup);
        keys(DOWN, FIRE);
        waitForDialog("Shield Base");
        // The skip-task offer uses the shared info options.
        assertSame(App.optionsInfo, read(() -> Resources.dialogs.popup.options));
        key(FIRE); // yes, by SMS
        waitForDialog("Failed to send SMS");
        // Unpaid, the task stays open and its counter stays 0.
        assertFalse(PlayerProgress.taskCompleted[1]);
        assertEquals(0, PlayerProgress.getKillsByType(15));
        keys(RIGHT, FIRE); // no more tries
        waitFor("the list again", () -> Resources.dialogs.popup == GameScreen.popup);

        // Paid from here on; reset at the end so later tests get unpaid answers.
        PremiumSms.answerPaid(true);
        keys(FIRE, FIRE);
        see("You passed the task: Shield Base");
        // Passing "Shield Base" by payment sets the same counter the task checks.
        assertEquals(1, PlayerProgress.getKillsByType(15));
        key(FIRE);
        see("PROMOTION!");
        assertEquals(1, PlayerProgress.currentRank);
        assertEquals(1, CampaignScreen.regionStatus[1]); // the training is over
        PremiumSms.answerPaid(false);
    }
}
