package unnamed;

import static unnamed.Emulator.*;

import java.lang.reflect.Field;

import org.junit.Test;

import pl.ctsms.wojna.Resources;

public class ZzProbeBattle {
    static Object st(Class<?> c, String f) {
        try {
            Field x = c.getDeclaredField(f);
            x.setAccessible(true);
            return x.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int dlg() {
        return read(() -> Resources.dialogs.popup == null ? 0 : Resources.dialogs.popup.options == null ? 1 : 2);
    }

    @Test
    public void probe() {
        long t0 = System.currentTimeMillis();
        App app = startInMenu();
        System.out.println("menu " + (System.currentTimeMillis() - t0));
        run(() -> {
            Battle.windLevel = 0;
            GameScreen.startFreeGame(2, 2, 5000);
            Battle.battles = 1;
            Battle.battleCounter = 0;
            Battle.battleNumber = 1;
            PlayerProgress.coinCount = 1;
            app.setScreen(4);
        });
        waitForScreen(4);
        for (int i = 0; i < 40 && read(() -> app.screen) == 4; i++) {
            frames(1);
            int d = dlg();
            System.out.println("shop dlg " + d + " " + dialogText());
            key(d == 0 ? SOFT_TOP : FIRE);
        }
        waitForScreen(3);
        System.out.println("battle " + (System.currentTimeMillis() - t0));
        for (int i = 0; i < 500; i++) {
            frames(1);
            int d = dlg();
            int gs = read(() -> Battle.gameState);
            int at = (Integer) read(() -> st(Battle.class, "actionType"));
            System.out.println((System.currentTimeMillis() - t0) + " gs=" + gs + " at=" + at + " dlg=" + d + " cur=" + Battle.currentTank + " shot=" + st(Battle.class, "shotState"));
            if (d == 1) key(FIRE);
            if (gs == 1 && at == 0 && d == 0) break;
        }
        System.out.println("ready " + (System.currentTimeMillis() - t0));
        key(FIRE);
        for (int i = 0; i < 1000; i++) {
            frames(1);
            int gs = read(() -> Battle.gameState);
            int at = (Integer) read(() -> st(Battle.class, "actionType"));
            Projectile p = Battle.shell;
            System.out.println((System.currentTimeMillis() - t0) + " gs=" + gs + " at=" + at + " cur=" + Battle.currentTank + (p == null ? "" : " shell " + p.x + "," + p.y + " st=" + p.state));
            if (gs == 1 && at == 0 && i > 10) break;
        }
        System.out.println("done " + (System.currentTimeMillis() - t0));
    }
}
