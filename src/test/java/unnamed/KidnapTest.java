package unnamed;

import static org.junit.Assert.*;
import static unnamed.CampaignTest.*;
import static unnamed.Emulator.*;

import org.junit.Test;

import pl.ctsms.wojna.Resources;

/**
 * Kidnapping and ransom: days without playing cost a life per two days, once; when they cost all the
 * lives the ransom is offered, and refusing it starts the profile and the campaign from scratch.
 */
public class KidnapTest {

    // the game was last saved that many days ago, and is started again
    static void away(int days) {
        run(() -> {
            byte[] profile = Resources.readRecord(0);
            // The long literal keeps the product in long; in int, 25 days (2,160,000,000 ms) would
            // overflow. 13 days is 1,123,200,000 ms.
            long then = System.currentTimeMillis() - days * 86400000L;
            // Writes the time big-endian into bytes 4 to 11, most significant byte first (shift 56
            // at i = 0, down to 0).
            for (int i = 0; i < 8; i++) {
                profile[4 + i] = (byte) (then >> (56 - 8 * i)); // after the format version
            }
            Resources.writeRecord(0, profile);
        });
        // The rewritten record counts only through a fresh start, which reads it again.
        kill();
        restart();
        toMenu();
    }

    @Test
    public void daysAwayCostALifePerTwoDaysOnce() {
        startInMenu();
        toMap(); // a campaign going
        leaveMap();
        away(5);
        waitForDialog("You fall victim2\u00a0coup/s.");
        // Five days cost two of the six lives: 5 / 2 = 2.
        assertEquals(4, PlayerProgress.slotCount);
        key(FIRE);

        // A second start with the same save time must cost nothing more.
        kill();
        restart();
        toMenu();
        frames(5);
        assertNull(dialogText());
        assertEquals(4, PlayerProgress.slotCount);
    }

    @Test
    public void ransomRefusedRestartsProfileAndCampaign() {
        startInMenu();
        toMap();
        run(() -> {
            Resources.campaign.regionStates[8] = 2;
            Resources.progress.score = 50000;
        });
        leaveMap();

        away(13); // six times two days: as many as the lives
        waitForDialog("pay the kidnappers?");
        assertEquals(0, PlayerProgress.slotCount);
        assertEquals(50000, Resources.progress.score);
        key(FIRE); // yes, by SMS
        waitForDialog("Failed to send SMS");
        assertEquals(0, PlayerProgress.slotCount);
        keys(RIGHT, FIRE); // no more tries: no ransom
        frames(1);
        assertEquals(6, PlayerProgress.slotCount);
        assertEquals(1500, Resources.progress.score);
        toMap();
        // The region set to 2 is back at its starting state.
        assertEquals(20, Resources.campaign.regionStates[8]);
    }
}
