package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.function.BiPredicate;

import org.junit.Test;

import pl.ctsms.wojna.Resources;

/**
 * Job 11, the battle, and issue 9, driven through a real battle: keys, the game's own shot (Projectile) from a
 * tank, and the state the frames leave. Shots are aimed with the game's own dry-run shell (an AI simulation).
 */
public class BattleTest {

    //*** helpers shared by the job tests

    // a private field's value (static when o is a class)
    static Object get(Object o, String name) {
        try {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // 0 no dialog, 1 a message without answers, 2 a question
    static int dialog() {
        return read(() -> Resources.dialogs.popup == null ? 0 : Resources.dialogs.popup.options == null ? 1 : 2);
    }

    // the tank whose turn it is (under the lock)
    static Tank tank() {
        return Battle.tanks[Battle.currentTank];
    }

    // "Play with friends" with n human tanks at that wind level, started the way its set-up popup starts it, via the shop
    static App friendsBattle(int n, int wind) {
        App app = startInMenu();
        run(() -> {
            Battle.windLevel = wind;
            GameScreen.startFreeGame(n, n, 5000);
            Battle.battles = 1;
            Battle.battleCounter = 0;
            Battle.battleNumber = 1;
            PlayerProgress.coinCount = 1;
            app.setScreen(4);
        });
        waitForScreen(4);
        leaveShop();
        waitForScreen(3);
        ready();
        return app;
    }

    // every shopper leaves the shop: messages closed, -7, "Yes"
    static void leaveShop() {
        for (int i = 0; i < 60 && read(() -> app().screen) == 4; i++) {
            frames(1);
            key(dialog() == 0 ? SOFT_TOP : FIRE);
        }
    }

    // waits for a living human's aiming turn, closing messages on the way
    static void ready() {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            frames(1);
            int d = dialog();
            if (d == 1) {
                key(FIRE);
            } else if (d == 0 && read(() -> Battle.gameState == 1 && (Integer) get(Battle.class, "actionType") == 0
                    && !Battle.battleStarted && tank().aiLevel == 0 && tank().health > 0)) {
                return;
            }
            assertTrue("a human's turn", System.currentTimeMillis() < end);
        }
    }

    // gives the current tank n of weapon w and chooses it in the arsenal popup (-7, rows, fire)
    static void arm(int w, int n) {
        int row = read(() -> {
            tank().addWeapon(w, n);
            tank().refreshWeapons();
            return tank().indexOfWeapon(w);
        });
        key(SOFT_TOP);
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
        assertEquals(w, (int) read(() -> tank().weaponIds[tank().cursor]));
    }

    private static final int[] DEGREES = {70, 60, 75, 65, 55, 50, 80, 45, 40, 35, 85, 30};

    // aims the current tank: the first angle/power whose dry-run shell (the AI's simulation) hits where ok says; the impact
    static int[] aim(int w, BiPredicate<Integer, Integer> ok) {
        long t0 = System.currentTimeMillis();
        int[] hit = read(() -> {
            Tank t = tank();
            for (int deg : DEGREES) {
                for (int side = 0; side < 2; side++) {
                    float angle = (float) Math.toRadians(side == 0 ? deg : 180 - deg);
                    Vector2 m = Tank.muzzlePosition(t, Tank.rotationVector(angle));
                    for (int power = 20; power <= 999; power++) {
                        Projectile p = new Projectile(w, angle, power, (int) m.posX, (int) m.posY, true, false);
                        for (int i = 0; i < 5000 && p.state < 5; i++) {
                            p.update(0.02f);
                        }
                        if (p.state == 5 && ok.test(p.x, p.y)) {
                            t.angle = angle;
                            t.power = power;
                            t.exactPower = power;
                            t.updateAim();
                            return new int[] {p.x, p.y};
                        }
                    }
                }
            }
            return null;
        });
        System.out.println("DBG aim ms " + (System.currentTimeMillis() - t0));
        assertNotNull("a shot that hits there", hit);
        return hit;
    }

    static void fire() {
        key(FIRE);
        waitFor("the shot", () -> Battle.gameState == 2);
    }

    // waits until the head shell explodes; returns what probe reads at that moment (under the lock)
    static <T> T atBlast(java.util.function.Supplier<T> probe) {
        Object[] seen = new Object[1];
        waitFor("the blast", () -> {
            Projectile p = Battle.shell;
            if (p != null && p.state == 4) {
                seen[0] = probe.get();
                return true;
            }
            return false;
        });
        @SuppressWarnings("unchecked")
        T t = (T) seen[0];
        return t;
    }

    static int solidAround(int cx, int cy, int r) {
        int n = 0;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int y = cy - r; y <= cy + r; y++) {
                byte c = Battle.getCell(x, y);
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r && (c == 1 || c == 4)) {
                    n++;
                }
            }
        }
        return n;
    }

    //*** aiming

    @Test
    public void arrowsTurnTheBarrelAndSetThePowerByTapsAndHeldKeys() {
        friendsBattle(2, 0);
        float a = read(() -> tank().angle);
        int p = read(() -> tank().power);
        key(LEFT);
        assertEquals(a + Math.toRadians(1), read(() -> tank().angle), 1e-4);
        keys(RIGHT, RIGHT);
        assertEquals(a - Math.toRadians(1), read(() -> tank().angle), 1e-4);
        frames(2);
        assertEquals(Math.cos(a - Math.toRadians(1)), read(() -> tank().aim.posX), 1e-3);
        assertEquals(-Math.sin(a - Math.toRadians(1)), read(() -> tank().aim.posY), 1e-3);
        keys(UP, UP, DOWN);
        assertEquals(p + 1, (int) read(() -> tank().power));
        press(UP);
        frames(50);
        release(UP);
        assertTrue("held up raises the power ~100/s", read(() -> tank().power) >= p + 30);
        run(() -> {
            tank().exactPower = 999;
            tank().power = 999;
            tank().angle = (float) Math.PI;
        });
        keys(UP, LEFT);
        assertEquals(999, (int) read(() -> tank().power));
        assertEquals(Math.PI, read(() -> tank().angle), 1e-4);
    }

    //*** issue 9

    @Test
    public void largeMissileLeavesACraterAndHurtsLessThroughABasicShield() {
        friendsBattle(3, 0);
        int target = read(() -> (Battle.currentTank + 1) % 3);
        arm(2, 2);
        // the ground 2 px off the target's near side
        int near = read(() -> Battle.tanks[target].posX < tank().posX ? Battle.tanks[target].posX + 21
                : Battle.tanks[target].posX - 2);
        int[] at = aim(2, (x, y) -> Math.abs(x - near) <= 1);
        int before = read(() -> solidAround(at[0], at[1], 18));
        fire();
        int[] blast = atBlast(() -> new int[] {Battle.shell.x, Battle.shell.y, Battle.tanks[target].health,
                solidAround(at[0], at[1], 18)});
        int hurt = 100 - blast[2];
        System.out.println("DBG target " + read(() -> Battle.tanks[target].posX + "," + Battle.tanks[target].posY) + " near=" + near + " at=" + at[0] + "," + at[1] + " blast=" + blast[0] + "," + blast[1] + " hp=" + blast[2]);
        assertTrue("blast hurts the tank beside it: " + hurt, hurt >= 80);
        assertTrue("a crater: " + before + " -> " + blast[3], blast[3] < before - 200);
        assertEquals("the ground under the impact is gone", 0, (int) read(() -> (int) Battle.getCell(blast[0], blast[1] - 10)));

        ready();
        int shielded = read(() -> {
            int k = (Battle.currentTank + 1) % 3 == target ? (Battle.currentTank + 2) % 3 : (Battle.currentTank + 1) % 3;
            Tank t = Battle.tanks[k];
            t.state = 15;
            t.energy = t.maxEnergy;
            Battle.refreshColumns();
            return k;
        });
        arm(2, 2);
        int cx = read(() -> Battle.tanks[shielded].posX + 10);
        int cy = read(() -> Battle.tanks[shielded].posY + 10);
        aim(2, (x, y) -> (x - cx) * (x - cx) + (y - cy) * (y - cy) <= 16 * 16);
        fire();
        int[] after = atBlast(() -> new int[] {Battle.tanks[shielded].health, Battle.tanks[shielded].energy});
        int hurt2 = 100 - after[0];
        assertTrue("through the basic shield: " + hurt2 + " < " + hurt, hurt2 > 0 && hurt2 < hurt);
        assertEquals("the shield took 50", 150, after[1]);
    }
}
