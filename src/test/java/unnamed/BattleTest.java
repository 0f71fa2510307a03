/*
 * Drives real battles in the emulator, pressing keys and reading or changing the game's statics
 * through read and run, which the helpers use for every world access. friendsBattle and
 * maneuversBattle seed the game's shared Random, start a game, open the shop screen and leave it;
 * friendsBattle then calls ready to reach a human's aiming turn, while maneuversBattle leaves that
 * to its callers. A test then arms a weapon through the arsenal popup, has aim search angles and
 * powers with a dry-run Projectile and set them on the tank, calls fire, and inspects the world
 * with atBlast or followToEnd. The needed order is: start a battle, ready, arm, aim, fire, then
 * wait for the blast.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.function.BiPredicate;

import org.junit.Test;

import pl.ctsms.wojna.Resources;

/**
 * A real battle: keys, the game's own shot (Projectile) from a
 * tank, and the state the frames leave. Shots are aimed with the game's own dry-run shell (an AI simulation).
 */
public class BattleTest {

    //*** helpers shared by the tests

    // a private field's value (static when o is a class)
    static Object get(Object o, String name) {
        // A Class argument means a static field; getDeclaredField finds only fields declared on
        // that exact class, not inherited ones.
        try {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // Static fields are read with a null receiver, so the same helper serves both cases.
            return f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test at once instead of surfacing as a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    // 0 no dialog, 1 a message without answers, 2 a question
    static int dialog() {
        // Reads the dialog under the lock; a popup whose options array is null counts as a plain
        // message.
        return read(() -> Resources.dialogs.popup == null ? 0 : Resources.dialogs.popup.options == null ? 1 : 2);
    }

    // the tank whose turn it is (under the lock)
    static Tank tank() {
        // Reads shared statics without the lock, so it is called only inside read or run lambdas,
        // as every caller here does.
        return Battle.tanks[Battle.currentTank];
    }

    // "Play with friends" with n human tanks at that wind level, started the way its set-up popup starts it, via the shop
    static App friendsBattle(int n, int wind) {
        App app = startInMenu();
        run(() -> {
            // one map for every run: on a few random maps a far tank is out of range, and the shots aimed here fail
            ((java.util.Random) get(Resources.class, "random")).setSeed(n);
            Battle.windLevel = wind;
            GameScreen.startFreeGame(n, n, 5000);
            Battle.battles = 1;
            Battle.battleCounter = 0;
            Battle.battleNumber = 1;
            PlayerProgress.coinCount = 1;
            // Screen 4 is the shop that leaveShop loops on; the battle runs on screen 3, which is
            // reached only after every shopper has left.
            app.setScreen(4);
        });
        waitForScreen(4);
        leaveShop();
        waitForScreen(3);
        // ready returns on a living human's aiming turn, so callers can press keys straight away.
        ready();
        return app;
    }

    // maneuvers against one computer tank (level 0: no wind), started as its set-up popup starts it, via the shop; the
    // player owns "TIME FOREVER", so the aiming timer stays out of the way
    static App maneuversBattle() {
        App app = startInMenu();
        run(() -> {
            // one map for every run, as among friends: on it the player's earth bomb can bury the computer's tank
            ((java.util.Random) get(Resources.class, "random")).setSeed(2);
            GameScreen.startPresetGame(2, 0, 5000);
            Battle.battles = 1;
            Battle.battleCounter = 0;
            Battle.battleNumber = 1;
            // The item goes to the profile before the shop opens, not to a battle tank.
            Resources.progress.addWeapon(24, 1);
            app.setScreen(4);
        });
        waitForScreen(4);
        leaveShop();
        waitForScreen(3);
        // Unlike friendsBattle there is no ready here: callers wait for the turn themselves.
        return app;
    }

    // every shopper leaves the shop: messages closed, -7, "Yes"
    static void leaveShop() {
        // Each frame, FIRE closes any open dialog or takes a question's selected answer, and
        // SOFT_TOP opens the leave question when none is up; with several human shoppers the cycle
        // repeats for each. It stops at 60 presses, and the caller's waitForScreen(3) then fails
        // if the shop is still open.
        for (int i = 0; i < 60 && read(() -> app().screen) == 4; i++) {
            frames(1);
            key(dialog() == 0 ? SOFT_TOP : FIRE);
        }
    }

    // waits for a living human's aiming turn, closing messages on the way
    static void ready() {
        // A wall-clock deadline of 30 seconds, checked after each frame.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            frames(1);
            int d = dialog();
            // Only answerless messages are closed; a question is not answered here, so it keeps
            // the loop running until the deadline.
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
        // Checks that the arsenal selection really landed on w, which depends on the popup rows
        // matching the tank's weapon order.
        pick(w, n);
        assertEquals(w, (int) read(() -> tank().weaponIds[tank().cursor]));
    }

    /**
     * Unlike arm it does not check the cursor afterwards; the shield test calls it and checks the
     * tank's state instead.
     */
    static void pick(int w, int n) {
        // The ammo is added and the list refreshed under the lock, so the row index matches the
        // list the popup will show.
        int row = read(() -> {
            tank().addWeapon(w, n);
            tank().refreshWeapons();
            return tank().indexOfWeapon(w);
        });
        // SOFT_TOP opens the arsenal popup, whose mode is 1 as the arsenal test asserts; the
        // cursor starts on the first row, so row DOWN presses reach the weapon.
        key(SOFT_TOP);
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /**
     * Tried in this order, so the first matching angle nearest the middle values wins; each is
     * used to the right and mirrored to the left.
     */
    private static final int[] DEGREES = {30, 35, 40, 25, 45, 50, 20, 55, 60, 65, 70, 75, 80, 85};

    // aims the current tank: the first angle/power whose dry-run shell (the AI's simulation) hits where ok says; the impact
    static int[] aim(int w, BiPredicate<Integer, Integer> ok) {
        // Fails the test when no angle and power from the search lands where ok asks.
        int[] hit = aimOrNull(w, ok);
        assertNotNull("a shot that hits there", hit);
        return hit;
    }

    // as aim; null when no shot hits there whatever the frame times (the flight is checked at three frame rates)
    static int[] aimOrNull(int w, BiPredicate<Integer, Integer> ok) {
        // The whole search runs in one locked read, so the battle cannot advance while up to 14 x
        // 2 x 980 = 27,440 angle/power pairs are simulated.
        return read(() -> {
            Tank t = tank();
            for (int deg : DEGREES) {
                for (int side = 0; side < 2; side++) {
                    // Side 1 mirrors the angle: 30 degrees becomes 150 degrees.
                    float angle = (float) Math.toRadians(side == 0 ? deg : 180 - deg);
                    // Powers run from 20 up to 999, the ceiling the arrow test shows the keys
                    // cannot pass.
                    for (int power = 20; power <= 999; power++) {
                        int[] hit = dryRun(w, angle, power, 0.02f);
                        // A hit counts only if runs with frame steps of 0.013 and 0.031 land
                        // within 2 px of the 0.02 run, so the real frame rate cannot move the
                        // impact.
                        if (hit != null && ok.test(hit[0], hit[1]) && sameHit(hit, dryRun(w, angle, power, 0.013f))
                                && sameHit(hit, dryRun(w, angle, power, 0.031f))) {
                            // Setting both power fields and calling updateAim keeps the aim vector
                            // in step with the angle, as straightUp does too.
                            t.angle = angle;
                            t.power = power;
                            t.exactPower = power;
                            t.updateAim();
                            return hit;
                        }
                    }
                }
            }
            return null;
        });
    }

    // where the current tank's shell would first hit (the AI's simulation), null if it leaves the map
    static int[] dryRun(int w, float angle, int power, float dt) {
        // The shell starts at the barrel's muzzle for this angle, as a fired shell would.
        Vector2 m = Tank.muzzlePosition(tank(), Tank.rotationVector(angle));
        Projectile p = new Projectile(w, angle, power, (int) m.posX, (int) m.posY, true, false);
        // At most 5000 steps, which at a 0.02 step is 100 simulated seconds; any state of 5 or
        // above ends the loop.
        for (int i = 0; i < 5000 && p.state < 5; i++) {
            p.update(dt);
        }
        // Only state 5 gives an impact; a later state or hitting the step cap yields null.
        return p.state == 5 ? new int[] {p.x, p.y} : null;
    }

    static boolean sameHit(int[] a, int[] b) {
        // Within 2 px on each axis; a null second run never matches.
        return b != null && Math.abs(a[0] - b[0]) <= 2 && Math.abs(a[1] - b[1]) <= 2;
    }

    static void fire() {
        key(FIRE);
        // gameState 2 marks the shot in flight; the key alone does not guarantee the state has
        // changed by the next read.
        waitFor("the shot", () -> Battle.gameState == 2);
    }

    // waits until the head shell explodes; returns what probe reads at that moment (under the lock)
    static <T> T atBlast(java.util.function.Supplier<T> probe) {
        // A one-element array lets the lambda hand the probe's value back out.
        Object[] seen = new Object[1];
        waitFor("the blast", () -> {
            Projectile p = Battle.shell;
            // The probe runs in the same predicate call that sees state 4, so it reads the world
            // at that frame, before later frames change it.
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

    /**
     * Counts ground cells (the same 1 or 4 test as ground) inside a disc: the square is scanned
     * and corners outside radius r are skipped; r = 14 covers about 615 cells.
     */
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

    // true when (x,y) is 45 px or more from every tank
    static boolean far(int x, int y) {
        for (int k = 0; k < Battle.tanks.length; k++) {
            // Distance is to the tank's 20x20 box, so 45 px is measured from its edge, not its
            // centre.
            if (toBox(k, x, y) < 45) {
                return false;
            }
        }
        return true;
    }

    // arms w and shoots it at the ground away from every tank
    static int[] shootFar(int w) {
        // Three units, so the shot leaves some ammo of w.
        arm(w, 3);
        int[] at = aim(w, (x, y) -> ground(x, y) && far(x, y));
        fire();
        return at;
    }

    // the current tank, given that many Tesla bombs, fires one (no shield stops it) into the middle of tank k, or, when k
    // is out of reach, onto itself; the shot ends. True when aimed at k
    static boolean teslaAt(int k, int units) {
        arm(34, units);
        // The impact must be inside tank k's box, within 6 px of its centre column posX + 10, and
        // at least 4 px above its posY.
        boolean reach = aimOrNull(34, (x, y) -> toBox(k, x, y) == 0 && Math.abs(x - Battle.tanks[k].posX - 10) <= 6
                && y >= Battle.tanks[k].posY + 4) != null;
        if (!reach) {
            // Fired straight up, the shell falls back on the shooter, so the shot still ends.
            straightUp(200);
        }
        fire();
        // The shot has ended once gameState leaves 2.
        waitFor("the blast", () -> Battle.gameState != 2);
        return reach;
    }

    // aims the current tank straight up: the shell comes down on it
    static void straightUp(int power) {
        run(() -> {
            // PI/2 points straight up; the aim vector (cos a, -sin a) becomes (0, -1).
            tank().angle = (float) (Math.PI / 2);
            tank().power = power;
            tank().exactPower = power;
            tank().updateAim();
        });
    }

    static int chain() {
        int n = 0;
        // Shells in flight form a linked list from Battle.shell through next.
        for (Projectile p = Battle.shell; p != null; p = p.next) {
            n++;
        }
        return n;
    }

    // the types of the shells in flight, head first
    static String types() {
        StringBuilder b = new StringBuilder();
        for (Projectile p = Battle.shell; p != null; p = p.next) {
            b.append(p.type).append(' ');
        }
        return b.toString().trim();
    }

    // the highest ground row of column x
    static int top(int x) {
        // Scans down from row 599, so it returns the largest ground y; y grows upward here, as the
        // roller test treats a smaller y as downhill. It returns 0 when the column has no ground
        // above row 0.
        int y = 599;
        while (y > 0 && !ground(x, y)) {
            y--;
        }
        return y;
    }

    //*** aiming

    @Test
    public void arrowsTurnTheBarrelAndSetThePowerByTapsAndHeldKeys() {
        // Two human tanks and no wind.
        friendsBattle(2, 0);
        float a = read(() -> tank().angle);
        int p = read(() -> tank().power);
        // LEFT turns the barrel 1 degree counter-clockwise; two RIGHTs then leave it 1 degree the
        // other way.
        key(LEFT);
        assertEquals(a + Math.toRadians(1), read(() -> tank().angle), 1e-4);
        keys(RIGHT, RIGHT);
        assertEquals(a - Math.toRadians(1), read(() -> tank().angle), 1e-4);
        // Two frames let the aim vector catch up with the angle: (cos a, -sin a).
        frames(2);
        assertEquals(Math.cos(a - Math.toRadians(1)), read(() -> tank().aim.posX), 1e-3);
        assertEquals(-Math.sin(a - Math.toRadians(1)), read(() -> tank().aim.posY), 1e-3);
        // Two UPs and one DOWN net +1 power.
        keys(UP, UP, DOWN);
        assertEquals(p + 1, (int) read(() -> tank().power));
        // 50 frames of a held UP must add at least 30.
        press(UP);
        frames(50);
        release(UP);
        assertTrue("held up raises the power ~100/s", read(() -> tank().power) >= p + 30);
        run(() -> {
            tank().exactPower = 999;
            tank().power = 999;
            tank().angle = (float) Math.PI;
        });
        // At 999 power and PI radians, UP and LEFT change nothing: both values are clamped.
        keys(UP, LEFT);
        assertEquals(999, (int) read(() -> tank().power));
        assertEquals(Math.PI, read(() -> tank().angle), 1e-4);
    }

    //*** the arsenal

    @Test
    public void amongFriendsTheArsenalListsEachWeaponOnceAndNoAirDrop() {
        friendsBattle(2, 0);
        run(() -> {
            // Adds the large missile (2); the arsenal must still list it once next to the small
            // one.
            tank().addWeapon(2, 1);
            tank().refreshWeapons();
        });
        key(SOFT_TOP);
        assertEquals(1, (int) read(() -> GameScreen.popup.getMode()));
        // The popup's private rowOrder is cloned under the lock, so later frames cannot change
        // what is compared.
        int[] rows = read(() -> ((int[]) get(GameScreen.popup, "rowOrder")).clone());
        assertEquals("small and large missile", "[0, 1]", java.util.Arrays.toString(rows));
    }

    @Test
    public void aShieldFromTheArsenalGoesUpAndLosesEnergyEachRound() {
        friendsBattle(2, 0);
        int me = read(() -> Battle.currentTank);
        // The shield goes up as soon as it is chosen: state 15, energy 200, one of the two units
        // left.
        pick(15, 2);
        assertEquals("up", "15 200 1", read(() -> tank().state + " " + tank().energy + " "
                + tank().weaponAmmo[tank().indexOfWeapon(15)]));
        // With two tanks, two shots and two readies bring the turn back to the shielded tank after
        // one full round.
        shootFar(1);
        ready();
        shootFar(1);
        ready();
        assertEquals(me, (int) read(() -> Battle.currentTank));
        // One round costs the shield 25 energy: 200 becomes 175.
        assertEquals("25 a round", 175, (int) read(() -> tank().energy));
    }

    //*** shots and weapons

    // distance from (x,y) to tank k's 20x20 box (0 inside), as the blast measures it
    static double toBox(int k, int x, int y) {
        Tank t = Battle.tanks[k];
        // The box spans posX to posX + 19; for posX = 100 and x = 125, dx = 125 - 100 - 19 = 6.
        int dx = Math.max(Math.max(t.posX - x, x - t.posX - 19), 0);
        int dy = Math.max(Math.max(t.posY - y, y - t.posY - 19), 0);
        return Math.sqrt(dx * dx + dy * dy);
    }

    // aims w at the ground at most d px beside another tank, the nearest first: the impact and that tank
    static int[] besideATank(int w, int d) {
        // Passing -1 skips no extra tank, so every living opponent is tried, nearest first.
        for (int k : read(() -> others(-1))) {
            // Outside the tank's box (distance above 0) but no more than d px from it.
            int[] at = aimOrNull(w, (x, y) -> ground(x, y) && toBox(k, x, y) > 0 && toBox(k, x, y) <= d);
            if (at != null) {
                return new int[] {at[0], at[1], k};
            }
        }
        throw new AssertionError("no shot beside a tank");
    }

    // the living tanks other than the current one and skip, nearest first
    static int[] others(int skip) {
        // The caller must hold the lock: this reads every tank and the current one; the sort is by
        // horizontal distance only.
        return java.util.stream.IntStream.range(0, Battle.tanks.length)
                .filter(k -> k != Battle.currentTank && k != skip && Battle.tanks[k].health > 0).boxed()
                .sorted(java.util.Comparator.comparingInt(k -> Math.abs(Battle.tanks[k].posX - tank().posX)))
                .mapToInt(k -> k).toArray();
    }

    static boolean ground(int x, int y) {
        // Cells 1 and 4 both count as ground for every terrain check in these tests.
        byte c = Battle.getCell(x, y);
        return c == 1 || c == 4;
    }

    @Test
    public void largeMissileLeavesACraterAndHurtsLessThroughABasicShield() {
        // Three tanks, so a second, unhit tank remains for the shielded shot.
        friendsBattle(3, 0);
        arm(2, 2);
        int[] at = besideATank(2, 4);
        int hit = at[2];
        // More than 100 ground cells in the radius-14 disc before the shot, so an empty disc later
        // shows a crater.
        assertTrue("ground there", read(() -> solidAround(at[0], at[1], 14)) > 100);
        fire();
        int[] blast = atBlast(() -> new int[] {Battle.tanks[hit].health, solidAround(at[0], at[1], 14)});
        // Tanks here start at 100 health, so 100 minus the health is the damage.
        int hurt = 100 - blast[0];
        assertTrue("the blast hurts the tank beside it: " + hurt, hurt >= 80);
        assertEquals("a crater", 0, blast[1]);

        ready();
        int shielded = read(() -> others(hit)[0]);
        // The nearest living opponent other than the first victim gets basic shield 15 at its full
        // 200 energy.
        shield(shielded, 15);
        arm(2, 2);
        aimAtShield(2, 15);
        fire();
        int[] after = atBlast(() -> new int[] {Battle.tanks[shielded].health, Battle.tanks[shielded].energy});
        int hurt2 = 100 - after[0];
        assertTrue("through the basic shield: " + hurt2 + " < " + hurt, hurt2 > 0 && hurt2 < hurt);
        // The basic shield absorbs 50 energy: 200 becomes 150.
        assertEquals("the shield took 50", 150, after[1]);
    }

    //*** Projectile, per weapon, fired from a tank in a real battle

    @Test
    public void salvoLeavesTheBarrelAsFiveShellsForOneRound() {
        friendsBattle(2, 0);
        arm(8, 3);
        aim(8, (x, y) -> ground(x, y) && far(x, y));
        fire();
        // Weapon 8 leaves the barrel as five type-1 shells right after firing.
        assertEquals("1 1 1 1 1", read(() -> types()));
        // One unit used for all five: 3 becomes 2.
        assertEquals(2, (int) read(() -> tank().weaponAmmo[tank().cursor]));
    }

    // arms w and fires it steeply up, towards the middle of the map
    static void lob(int w) {
        arm(w, 1);
        run(() -> {
            // 80 degrees from the left half of the 800 px map, 100 from the right, so the shell
            // rises toward the middle.
            tank().angle = (float) Math.toRadians(tank().posX < 400 ? 80 : 100);
            tank().power = 350;
            tank().exactPower = 350;
            tank().updateAim();
        });
        fire();
    }

    @Test
    public void mirvSplitsIntoFiveAtTheTopOfItsFlight() {
        friendsBattle(2, 0);
        lob(10);
        assertEquals("10", read(() -> types()));
        waitFor("the split", () -> chain() > 1);
        assertEquals("1 1 1 1 1", read(() -> types()));
        // With y upward, a vertical velocity at or below zero means the shell has stopped
        // climbing.
        assertTrue("at the top", read(() -> Battle.shell.velocity.posY) <= 0);
        // The fragments' horizontal speeds differ, so they spread rather than fly together.
        assertTrue("fanned out", read(() -> Battle.shell.next.velocity.posX != Battle.shell.next.next.velocity.posX));
    }

    @Test
    public void crazyIvanBurstsIntoShellsOfRandomKinds() {
        friendsBattle(2, 0);
        lob(32);
        waitFor("the burst", () -> chain() > 1);
        String[] kinds = read(() -> types()).split(" ");
        assertEquals(5, kinds.length);
        for (String k : kinds) {
            // Each fragment's type must be in this list; the padding spaces stop partial matches
            // such as 1 inside 12.
            assertTrue(k, " 1 2 3 4 5 6 7 12 13 14 23 ".contains(" " + k + " "));
        }
        assertNotEquals("not just small missiles", "1 1 1 1 1", String.join(" ", kinds));
    }

    @Test
    public void mirvRainOpensIntoNineNearTheGround() {
        friendsBattle(2, 0);
        arm(33, 1);
        // it comes down over its own tank
        straightUp(600);
        int ground = read(() -> top(tank().posX + 10));
        fire();
        int[] seen = new int[2];
        // Count and height are captured in the frame the chain first grows, so the split height is
        // exact.
        waitFor("the rain", () -> {
            seen[0] = chain();
            seen[1] = Battle.shell.y;
            return seen[0] > 1;
        });
        assertEquals(9, seen[0]);
        // The split must happen 95 to 101 px above the ground at the tank's centre column.
        assertTrue("100 px over the ground: " + seen[1] + " over " + ground, seen[1] - ground <= 101);
        assertTrue("not before", seen[1] - ground >= 95);
    }

    @Test
    public void fragmentationBombThrowsFourBombsWhenItHits() {
        friendsBattle(2, 0);
        shootFar(12);
        // At the blast the bomb (12) is still the head, followed by four type-1 bombs.
        assertEquals("12 1 1 1 1", atBlast(() -> types()));
    }

    // follows the head shell frame by frame until it explodes or is gone; its last position and state (6: gone)
    static int[] followToEnd() {
        // Returned unchanged when no shell exists at the start: position -1, -1 and state 6.
        int[] last = {-1, -1, 6};
        for (int i = 0; i < 1000; i++) {
            // Copied under the lock so x, y and state come from one frame.
            int[] now = read(() -> Battle.shell == null ? null : new int[] {Battle.shell.x, Battle.shell.y, Battle.shell.state});
            if (now == null) {
                last[2] = 6;
                break;
            }
            last = now;
            // State 4 or above ends the follow: exploded or gone.
            if (now[2] >= 4) {
                break;
            }
            // Stops after 1000 frames at most; the last seen state may then still be below 4.
            frames(1);
        }
        return last;
    }

    @Test
    public void jumperBouncesBeforeItExplodes() {
        friendsBattle(2, 0);
        shootFar(13);
        // State 2 with upward velocity marks the shell coming off the ground.
        waitFor("a bounce off the ground", () -> Battle.shell.state == 2 && Battle.shell.velocity.posY > 0);
        assertTrue("then it ends (or leaves the map)", followToEnd()[2] >= 4);
    }

    @Test
    public void rollerRollsDownhillUntilItStops() {
        friendsBattle(2, 0);
        arm(14, 3);
        // a slope whose lower side keeps going down
        aim(14, (x, y) -> ground(x, y) && far(x, y) && (top(x - 3) - top(x + 3) >= 3 && top(x + 10) <= top(x + 3) - 3
                || top(x + 3) - top(x - 3) >= 3 && top(x - 10) <= top(x - 3) - 3));
        fire();
        // State 3 marks rolling; the start position is taken at that point.
        waitFor("rolling", () -> Battle.shell.state == 3);
        int[] first = read(() -> new int[] {Battle.shell.x, Battle.shell.y});
        int[] last = followToEnd();
        assertTrue("rolled", last[0] != first[0]);
        // A smaller y is lower ground, so the roller ended downhill.
        assertTrue("downhill: " + first[1] + " -> " + last[1], last[1] < first[1]);
    }

    @Test
    public void earthBombRaisesGroundAndAntimatterDigsWithoutHarm() {
        friendsBattle(3, 0);
        arm(3, 2);
        aim(3, (x, y) -> ground(x, y) && far(x, y));
        // the whole world: it counts wherever the shell lands
        int before = read(() -> solidAround(400, 300, 500));
        fire();
        int after = atBlast(() -> solidAround(400, 300, 500));
        assertTrue("a mound: " + before + " -> " + after, after > before + 50);

        ready();
        arm(5, 2);
        // Antimatter landing within 8 px of a tank, whose health must stay at 100.
        int[] h = besideATank(5, 8);
        fire();
        int[] blast = atBlast(() -> new int[] {Battle.tanks[h[2]].health, solidAround(h[0], h[1], 7)});
        assertEquals("antimatter hurts nobody", 100, blast[0]);
        assertEquals("but digs", 0, blast[1]);
    }

    @Test
    public void wallOfEarthStandsUpWhereItLands() {
        friendsBattle(2, 0);
        shootFar(7);
        int[] x = atBlast(() -> new int[] {Battle.shell.x, Battle.shell.y});
        // The column is ground from 10 px below the impact to 70 px above it.
        for (int k = -10; k <= 70; k++) {
            int y = x[1] + k;
            assertTrue("wall at " + k, read(() -> ground(x[0], y)));
        }
    }

    @Test
    public void teleportBombSwapsADiscOfTheWorld() {
        friendsBattle(2, 0);
        arm(31, 2);
        int[] at = aim(31, (x, y) -> ground(x, y) && far(x, y));
        byte[][] before = read(() -> {
            // A full 800x600 bitmap of ground taken before the shot, under the lock.
            byte[][] c = new byte[800][600];
            for (int x = 0; x < 800; x++) {
                for (int y = 0; y < 600; y++) {
                    c[x][y] = (byte) (ground(x, y) ? 1 : 0);
                }
            }
            return c;
        });
        fire();
        int[] seen = atBlast(() -> {
            int changed = 0;
            int total = 0;
            for (int x = 0; x < 800; x++) {
                for (int y = 0; y < 600; y++) {
                    boolean g = ground(x, y);
                    // Net change of ground cells over the whole world; a swap keeps it near zero.
                    total += (g ? 1 : 0) - before[x][y];
                    // Cells inside radius 15 of the impact whose ground state changed.
                    if ((x - at[0]) * (x - at[0]) + (y - at[1]) * (y - at[1]) <= 15 * 15 && g != (before[x][y] == 1)) {
                        changed++;
                    }
                }
            }
            return new int[] {changed, total};
        });
        assertTrue("the disc at the impact changed", seen[0] > 0);
        assertTrue("swapped, not blown away or piled up: " + seen[1], Math.abs(seen[1]) < 100);
    }

    @Test
    public void markerMakesNoBlastAndBlinksItsLine() {
        friendsBattle(2, 0);
        arm(22, 2);
        int[] at = aim(22, (x, y) -> ground(x, y) && far(x, y));
        int before = read(() -> solidAround(at[0], at[1], 12));
        fire();
        // actionType 4 is read in the blast frame together with the terrain and both tanks'
        // health.
        int[] seen = atBlast(() -> new int[] {solidAround(at[0], at[1], 12), (Integer) get(Battle.class, "actionType"),
                Battle.tanks[0].health + Battle.tanks[1].health});
        assertEquals("no crater", before, seen[0]);
        assertEquals("the start-impact line blinks", 4, seen[1]);
        // Both tanks still at full health: 100 + 100.
        assertEquals(200, seen[2]);
    }

    //*** shields

    // gives tank k shield s at full energy, as the arsenal does
    static void shield(int k, int s) {
        run(() -> {
            Battle.tanks[k].state = s;
            // Full energy is taken from maxEnergy; refreshColumns runs in the same locked step as
            // the change.
            Battle.tanks[k].energy = Battle.tanks[k].maxEnergy;
            Battle.refreshColumns();
        });
    }

    // the nearest living tank other than the current one, with shield s if s > 0, that the current tank can hit on its
    // dome (on its top for the reflective and refractive shields)
    static int aimAtShield(int w, int s) {
        // For shields 17 and 18 the impact must be at least 6 px above the centre and inside a
        // cone: at cy + 10 it may be up to 7 px to either side.
        boolean top = s == 17 || s == 18;
        for (int t : read(() -> others(-1))) {
            // With s == 0 any opponent qualifies; otherwise only tanks whose state is s.
            if (s == 0 || read(() -> Battle.tanks[t].state) == s) {
                int cx = read(() -> Battle.tanks[t].posX + 10);
                int cy = read(() -> Battle.tanks[t].posY + 10);
                // A successful aimOrNull has already set the angle and power on the shooter, so
                // the caller can fire at once.
                if (aimOrNull(w, (x, y) -> (!top || y - cy >= 6 && Math.abs(x - cx) <= y - cy - 3)
                        && (x - cx) * (x - cx) + (y - cy) * (y - cy) < 14 * 14) != null) {
                    return t;
                }
            }
        }
        throw new AssertionError("no shielded tank to aim at");
    }

    // a battle of three in which both other tanks have shield s
    static void shieldedBattle(int s) {
        friendsBattle(3, 0);
        int me = read(() -> Battle.currentTank);
        // With three tanks these are the two others: for me = 2 they are 0 and 1.
        shield((me + 1) % 3, s);
        shield((me + 2) % 3, s);
    }

    @Test
    public void fullShieldStopsTheMissileButNotTheTeslaBomb() {
        shieldedBattle(16);
        arm(2, 1);
        int t = aimAtShield(2, 16);
        int energy = read(() -> Battle.tanks[t].energy);
        fire();
        int[] seen = atBlast(() -> new int[] {Battle.tanks[t].health, Battle.tanks[t].energy});
        assertEquals("no harm through the full shield", 100, seen[0]);
        // The full shield (16) takes 40 energy from the missile.
        assertEquals(energy - 40, seen[1]);

        ready();
        arm(34, 1);
        int t2 = aimAtShield(34, 16);
        int energy2 = read(() -> Battle.tanks[t2].energy);
        fire();
        int[] seen2 = atBlast(() -> new int[] {Battle.tanks[t2].health, Battle.tanks[t2].energy});
        assertTrue("the Tesla bomb goes through", seen2[0] < 100);
        // The Tesla bomb's hit leaves the shield's energy unchanged.
        assertEquals(energy2, seen2[1]);
    }

    // the shell's state, position from tank t's centre, velocity (with wind) and t's energy, once the shell meets t's shield
    static float[] shieldHit(int t) {
        int energy = read(() -> Battle.tanks[t].energy);
        fire();
        // A drop in the target's energy marks the moment the shell meets the shield.
        waitFor("the shield hit", () -> Battle.tanks[t].energy < energy);
        // Indices: 0 state, 1 and 2 offset from the tank's centre, 3 horizontal velocity plus
        // wind, 4 vertical velocity, 5 energy spent, 6 health, 7 shell y.
        return read(() -> new float[] {Battle.shell.state, Battle.shell.x - Battle.tanks[t].posX - 10,
                Battle.shell.y - Battle.tanks[t].posY - 10, Battle.shell.velocity.posX + Battle.wind,
                Battle.shell.velocity.posY, energy - Battle.tanks[t].energy, Battle.tanks[t].health, Battle.shell.y});
    }

    @Test
    public void reflectiveShieldSendsTheShellBack() {
        shieldedBattle(17);
        arm(2, 1);
        float[] v = shieldHit(aimAtShield(2, 17));
        assertEquals("still flying", 1, v[0], 0);
        // A positive dot product of offset and velocity means the shell moves away from the dome's
        // centre.
        assertTrue("bounced away from the dome", v[1] * v[3] + v[2] * v[4] > 0);
        assertEquals(50, v[5], 0);
        assertEquals(100, v[6], 0);
    }

    @Test
    public void teleportingShieldMovesTheShellFarAway() {
        shieldedBattle(19);
        arm(2, 1);
        float[] v = shieldHit(aimAtShield(2, 19));
        assertEquals("still flying", 1, v[0], 0);
        // y grows upward, so 290 or more is high on the 600 px map.
        assertTrue("somewhere high on the map: " + v[7], v[7] >= 290);
        assertEquals(25, v[5], 0);
        assertEquals(100, v[6], 0);
    }

    @Test
    public void refractiveShieldTurnsAShellFromAboveUpwards() {
        shieldedBattle(18);
        arm(2, 1);
        float[] v = shieldHit(aimAtShield(2, 18));
        assertEquals("still flying", 1, v[0], 0);
        // A positive vertical velocity is upward.
        assertTrue("turned upwards", v[4] > 0);
        assertEquals(30, v[5], 0);
    }

    @Test
    public void empTakesShieldsDownWithoutHarm() {
        shieldedBattle(16);
        arm(23, 1);
        int t = aimAtShield(23, 16);
        fire();
        int[] seen = atBlast(() -> new int[] {Battle.tanks[t].state, Battle.tanks[t].energy, Battle.tanks[t].health});
        // Weapon 23 leaves the shielded tank with state 0, energy 0 and health 100.
        assertArrayEquals("shield down, no harm", new int[] {0, 0, 100}, seen);
    }

    //*** the rest of the battle

    @Test
    public void remoteDetonationNeedsItsComponentAndBlowsTheShellInTheAir() {
        friendsBattle(2, 0);
        arm(3, 2);
        run(() -> {
            // A steep, strong shot of the earth bomb, still in the air 40 frames later.
            tank().angle = (float) Math.toRadians(80);
            tank().power = 500;
            tank().exactPower = 500;
            tank().updateAim();
        });
        fire();
        frames(40);
        key(SOFT_BOTTOM);
        frames(2);
        // State 1 means still flying: the detonation key did nothing without weapon 29.
        assertEquals("without the component nothing happens", 1, (int) read(() -> Battle.shell.state));
        run(() -> tank().addWeapon(29, 1));
        key(SOFT_BOTTOM);
        // The blast happens with no ground 15 px below the shell, so it went off in the air.
        assertTrue("blown in the air", atBlast(() -> !ground(Battle.shell.x, Battle.shell.y - 15)));
    }

    @Test
    public void fallsHurtByTheirHeightUnlessAParachuteOpens() {
        friendsBattle(3, 0);
        int me = read(() -> Battle.currentTank);
        int plain = (me + 1) % 3;
        int chute = (me + 2) % 3;
        // Lowers terrainHeights under the two target tanks by 40 (not below 0), from posX - 2 to
        // posX + 21, so each hangs above its surface.
        int[] drop = read(() -> {
            int[] d = new int[2];
            for (int i = 0; i < 2; i++) {
                Tank t = Battle.tanks[i == 0 ? plain : chute];
                for (int x = Math.max(0, t.posX - 2); x < Math.min(800, t.posX + 22); x++) {
                    Battle.terrainHeights[x] = Math.max(0, Battle.terrainHeights[x] - 40);
                }
                // The drop is posY minus the surface height under the tank.
                d[i] = t.posY - t.surfaceHeight();
            }
            Battle.tanks[chute].addWeapon(21, 2);
            return d;
        });
        assertTrue(drop[0] > 8 && drop[1] > 8);
        // A marker shot makes no blast, so only the falls cause damage before the next turn.
        shootFar(22);
        ready();
        // The plain tank loses one health per pixel fallen.
        assertEquals("the fall's height in damage", 100 - drop[0], (int) read(() -> Battle.tanks[plain].health));
        assertEquals("no damage under a parachute", 100, (int) read(() -> Battle.tanks[chute].health));
        assertEquals("one parachute used", 1, (int) read(() -> Battle.tanks[chute].weaponAmmo[Battle.tanks[chute].indexOfWeapon(21)]));
    }

    @Test
    public void drivingBurnsAFuelUnitPerPixelAndNothingMovesWhenDry() {
        friendsBattle(2, 0);
        run(() -> {
            tank().addWeapon(20, 30);
            tank().refreshWeapons();
        });
        // Holding SOFT_BOTTOM while pressing FIRE selects the driving mode (controlMode 2).
        press(SOFT_BOTTOM);
        key(FIRE);
        release(SOFT_BOTTOM);
        assertEquals("riding", 2, (int) read(() -> (Integer) get(Resources.battle, "controlMode")));
        int x = read(() -> tank().posX);
        // Drives toward the map's middle, away from its edge.
        int dir = x < 400 ? RIGHT : LEFT;
        press(dir);
        frames(10);
        release(dir);
        int moved = Math.abs(read(() -> tank().posX) - x);
        assertTrue("moved", moved > 0);
        // Each pixel moved costs one fuel unit.
        assertEquals(30 - moved, (int) read(() -> tank().getFuel()));
        ready();
        int x2 = read(() -> tank().posX);
        // Empties the fuel slot directly, for whichever tank has the turn after ready.
        run(() -> tank().weaponAmmo[tank().fuelIndex] = 0);
        press(dir);
        frames(10);
        release(dir);
        assertEquals("no fuel, no move", x2, (int) read(() -> tank().posX));
        assertEquals("and no air supply among friends", 0, dialog());
    }

    @Test
    public void zeroCyclesTheViewSevenOrMShowsTheMapAndCameraModeScrolls() {
        friendsBattle(3, 0);
        // Key code 48 is the '0' character.
        key(48);
        // The expected view is tank 1's x minus 160, clamped to 0..509.
        int expect = read(() -> Math.max(0, Math.min(509, Battle.tanks[1].posX - 160)));
        assertEquals("the view goes to tank 2", expect, (int) read(() -> (Integer) get(Battle.class, "targetX")));

        // Key 55 is '7'; it turns on the private freeLookMode map view.
        key(55);
        assertTrue(read(() -> (Boolean) get(Resources.battle, "freeLookMode")));
        key(FIRE);
        frames(10);
        assertEquals("no shot while the map is up", 1, (int) read(() -> Battle.gameState));
        // The private exceptionCount stays 0 while the map is drawn.
        assertEquals("the map paints", 0, (int) read(() -> (Integer) get(Battle.class, "exceptionCount")));
        // Key 109 is 'm'; it closes the map view.
        key(109);
        assertFalse(read(() -> (Boolean) get(Resources.battle, "freeLookMode")));

        // SOFT_BOTTOM held with RIGHT and FIRE picks camera mode (controlMode 3).
        press(SOFT_BOTTOM);
        key(RIGHT);
        key(FIRE);
        release(SOFT_BOTTOM);
        assertEquals("camera", 3, (int) read(() -> (Integer) get(Resources.battle, "controlMode")));
        // Sixty frames let the view settle before its scroll is read.
        frames(60);
        int sx = read(() -> (Integer) get(Battle.class, "scrollX"));
        float angle = read(() -> tank().angle);
        int dir = sx < 250 ? RIGHT : LEFT;
        press(dir);
        frames(25);
        release(dir);
        // 25 frames of a held arrow must move scrollX by at least 20.
        assertTrue("scrolled", Math.abs(read(() -> (Integer) get(Battle.class, "scrollX")) - sx) >= 20);
        assertEquals("arrows don't aim", angle, read(() -> tank().angle), 0);
        key(FIRE);
        int back = read(() -> Math.max(0, Math.min(509, tank().posX - 160)));
        assertEquals("fire brings the view back", back, (int) read(() -> (Integer) get(Battle.class, "targetX")));
    }

    @Test
    public void windCarriesTheShell() throws Exception {
        friendsBattle(2, 0);
        int x = read(() -> tank().posX + 10);
        // The wind blows toward the map's middle from the tank's side.
        int wind = x < 400 ? 30 : -30;
        run(() -> Battle.wind = wind);
        straightUp(300);
        fire();
        // the phone pauses the MIDlet: the shell waits until it is started again
        org.microemu.MIDletAccess phone = org.microemu.MIDletBridge.getMIDletAccess(app());
        // MicroEmulator's pauseApp pauses the MIDlet as a phone would; the shell's height must not
        // change while paused.
        phone.pauseApp();
        int y = read(() -> Battle.shell.y);
        frames(10);
        assertEquals("paused", y, (int) read(() -> Battle.shell.y));
        phone.startApp();
        int bx = atBlast(() -> Battle.shell.x);
        // Positive only when the drift has the wind's sign; with wind 30, the blast must land more
        // than 10 px downwind of the barrel.
        assertTrue("carried downwind: " + x + " -> " + bx, (bx - x) * wind > 10 * 30);
    }

    @Test
    public void computerTankTakesItsTurnAndFires() {
        maneuversBattle();
        long end = System.currentTimeMillis() + 30000;
        boolean fired = false;
        while (!fired) {
            frames(1);
            if (dialog() == 1) {
                key(FIRE);
            }
            // The computer has fired once tank 1 has a shell in flight.
            fired = read(() -> Battle.currentTank == 1 && Battle.gameState == 2 && Battle.shell != null);
            if (read(() -> Battle.currentTank == 0 && Battle.gameState == 1 && (Integer) get(Battle.class, "actionType") == 0)
                    && dialog() == 0) {
                // the player's turn first: a short drop beside the barrel
                run(() -> {
                    // Angle 0 or PI with power 10 points level toward the map's middle, so the
                    // shell drops just beside the barrel.
                    tank().angle = tank().posX < 400 ? 0 : (float) Math.PI;
                    tank().power = 10;
                    tank().exactPower = 10;
                    tank().updateAim();
                });
                fire();
            }
            assertTrue("the computer fires", System.currentTimeMillis() < end);
        }
        ready();
        // After the computer's shot the turn returns to tank 0.
        assertEquals("then it is the player's turn", 0, (int) read(() -> Battle.currentTank));
    }

    @Test
    public void aBuriedComputerTankFiresItsAntimatterToDigOut() {
        maneuversBattle();
        ready();
        // The computer tank gets one large antimatter before being buried.
        run(() -> Battle.tanks[1].addWeapon(6, 1));
        arm(4, 2);
        // Weapon 4 is aimed into tank 1's box within 3 px of its centre column.
        aim(4, (x, y) -> toBox(1, x, y) == 0 && Math.abs(x - Battle.tanks[1].posX - 10) <= 3);
        fire();
        long end = System.currentTimeMillis() + 30000;
        while (!read(() -> Battle.currentTank == 1 && Battle.gameState == 2 && Battle.shell != null)) {
            frames(1);
            if (dialog() == 1) {
                key(FIRE);
            }
            assertTrue("the computer fires", System.currentTimeMillis() < end);
        }
        // The computer's first shot after being buried is that antimatter (type 6).
        assertEquals("large antimatter", "6", read(() -> types()));
    }

    //*** a superweapon's last unit

    @Test
    public void theLastOfASuperweaponGetsALastChanceAirDropWhenTheBattleEnds() {
        maneuversBattle();
        ready();
        arm(34, 1);
        // The last Tesla unit falls back on the player's own tank.
        straightUp(200);
        fire();
        waitForDialog("last chance to order supplies from the air");
        // Answer 1 declines the air drop; the battle summary follows.
        ShopTest.answer(1);
        waitForDialog("A window summarizing the battle");
        // Declined, the weapon is no longer in the tank's list.
        assertTrue("declined: gone", read(() -> Battle.tanks[0].indexOfWeapon(34) < 0));
    }

    @Test
    public void aPaidLastChanceDropComesBeforeTheRankingNotANewTurn() {
        maneuversBattle();
        ready();
        arm(34, 1);
        straightUp(200);
        fire();
        waitForDialog("last chance to order supplies from the air");
        // The premium SMS is set to succeed before answer 0 accepts the drop.
        billing.PremiumSms.answerPaid(true);
        ShopTest.answer(0);
        // gameState 14 while the plane delivers.
        waitFor("the plane", () -> Battle.gameState == 14);
        boolean turn = false;
        long end = System.currentTimeMillis() + 20000;
        while (dialogText() == null || !dialogText().contains("A window summarizing the battle")) {
            // Records whether any aiming turn (gameState 1) starts before the summary appears.
            turn |= read(() -> Battle.gameState == 1);
            frames(1);
            assertTrue("the ranking", System.currentTimeMillis() < end);
        }
        assertFalse("no turn after the battle's end", turn);
        // The paid drop restocks the weapon to 6 units.
        assertEquals("restocked", 6, (int) read(() -> Battle.tanks[0].weaponAmmo[Battle.tanks[0].indexOfWeapon(34)]));
    }
}
