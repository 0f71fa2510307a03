package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.RIGHT;

import org.junit.After;
import org.junit.Test;

import billing.PremiumSms;
import pl.ctsms.wojna.Resources;

/** SMS purchases: a bank order in the store visit is granted only when the SMS is paid. */
public class SmsTest {

    @After
    public void end() {
        // The paid flag is static and would otherwise carry into later tests.
        PremiumSms.answerPaid(false);
        Emulator.kill();
    }

    @Test
    public void bankOrderGrantsMoneyOnlyWhenPaid() {
        Emulator.startInMenu();
        Emulator.keys(DOWN, DOWN, DOWN, DOWN, FIRE);           // "Go to store": shop on the technology tab
        Emulator.waitForScreen(4);
        Emulator.waitForDialog("Purchasing in the shop");
        long money = Emulator.read(() -> Resources.progress.score);
        Emulator.keys(FIRE, RIGHT, DOWN, FIRE);                // close the hint, bank tab, "15 000 zł"
        Emulator.waitForDialog("Failed to send SMS");
        // Unpaid by default, so the failed order leaves the money as it was.
        assertEquals(money, (long) Emulator.read(() -> Resources.progress.score));
        PremiumSms.answerPaid(true);
        Emulator.key(FIRE);                                    // "Yes": try again
        Emulator.waitForDialog("Received 15,000");
        // The 15000 is granted only after the retry is answered paid.
        assertEquals(money + 15000, (long) Emulator.read(() -> Resources.progress.score));
    }
}
