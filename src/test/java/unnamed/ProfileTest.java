/*
 * Checks that a profile saved to memory loads back unchanged. Money, rank, two weapons and every
 * statistic get distinct values inside the emulator. saveState writes them to a byte stream,
 * loadState reads them into a new PlayerProgress, and the two text renderings are compared. Most
 * counters are static, so both renderings read the same fields, and the second one shows what
 * loading wrote into them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import pl.ctsms.wojna.Resources;

/** The profile record keeps money, rank, inventory and statistics. */
public class ProfileTest {

    /**
     * Stops the emulator after each test, so the next test starts from a fresh one.
     */
    @After
    public void end() {
        Emulator.kill();
    }

    @Test
    public void savedProfileReadsBackTheSame() {
        Emulator.start();
        Emulator.run(() -> {
            PlayerProgress p = Resources.progress;
            // Each field gets its own value (23456, 7, then 11 to 22), so two fields swapped or
            // shifted in the record show up as a mismatch.
            p.score = 23456;
            PlayerProgress.currentRank = 7;
            p.addWeapon(3, 4);
            p.addWeapon(14, 2);
            PlayerProgress.suicides = 11;
            PlayerProgress.enemiesKilled = 12;
            PlayerProgress.fallKills = 13;
            PlayerProgress.firstHitKills = 14;
            PlayerProgress.killsAtOnce[2] = 15;
            PlayerProgress.firstHitKillsAtOnce[3] = 16;
            PlayerProgress.setKillsByType(5, 17);
            PlayerProgress.distanceTravelled = 18;
            PlayerProgress.victories = 19;
            PlayerProgress.crushingVictories = 20;
            PlayerProgress.battlesWithoutInjury = 21;
            PlayerProgress.victoriesWithoutInjury = 22;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p.saveState(out);
            // Rendered before loading, because loadState into q rewrites the static counters that
            // describe also reads.
            String saved = describe(p);
            PlayerProgress q = new PlayerProgress("");
            q.loadState(new ByteArrayInputStream(out.toByteArray()));
            assertEquals(saved, describe(q));
        });
    }

    /**
     * Joins every saved field into one string, so a single assertEquals reports any difference; of
     * the kills by type, only type 5 is included.
     */
    private static String describe(PlayerProgress p) {
        return p.score + " rank " + PlayerProgress.currentRank + " " + Arrays.toString(p.weaponIds)
                + Arrays.toString(p.weaponAmmo) + " " + PlayerProgress.suicides + " " + PlayerProgress.enemiesKilled
                + " " + PlayerProgress.fallKills + " " + PlayerProgress.firstHitKills + " "
                + Arrays.toString(PlayerProgress.killsAtOnce) + Arrays.toString(PlayerProgress.firstHitKillsAtOnce) + " "
                + PlayerProgress.getKillsByType(5) + " " + PlayerProgress.distanceTravelled + " "
                + PlayerProgress.victories + " " + PlayerProgress.crushingVictories + " " + PlayerProgress.battlesWithoutInjury + " "
                + PlayerProgress.victoriesWithoutInjury;
    }
}
