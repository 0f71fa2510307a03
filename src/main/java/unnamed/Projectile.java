/*
 * Simulates a fired shell and the shells linked behind it through next, on a world with y pointing
 * up. The head's update steps every shell of the chain through small sub-steps of wind and
 * gravity, tests each against tank shields, tank boxes and solid cells, and turns a hit into a
 * bounce, a roll, a marker or an explosion that reshapes the ground and deals damage. Battle's
 * static tanks, wind, gravity and cell grid are read and changed throughout, and damageDealt holds
 * the figures of the latest blast. paint draws the chain, and save and load write and rebuild it
 * in chain order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.Resources;

/**
 * A shell in flight and the chain of shells fired with it (salvo, MIRV pieces, fragments).
 * World coordinates, y up. States: 1 flying, 2 bouncing, 3 rolling, 4 exploding, 5 done, 6 done without blast.
 */
public final class Projectile {

    // Damage dealt to each tank by the last explosion
    public static int[] damageDealt;

    // Per weapon id: shell sprite (Battle.projectileFrames), explosion (Battle.explosionFrames, -1 none), blast radius
    private static final byte[] SPRITE = {1, 1, 2, 3, 4, 5, 6, 3, 1, 2, 9, 9, 2, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 8, 1, 1, 1, 1, 1, 1, 1, 11, 10, 9, 7};
    /**
     * Indexed by type and the same length as SPRITE and RADIUS; -1 means the explosion has no
     * animation and ends at once as state 6, while any other value picks both an entry of
     * Battle.explosionFrames and its frame count in FRAMES.
     */
    private static final byte[] BLAST = {-1, 1, 0, 3, 4, 5, 6, 3, 1, 0, 1, 0, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 2, -1, -1, -1, -1, -1, -1, -1, 6, 0, 0, 2};
    /**
     * Used both to change the terrain and as the reach of the damage falloff; with radius 0 no
     * tank can be within reach, so the blast deals no damage.
     */
    private static final int[] RADIUS = {0, 10, 20, 10, 20, 10, 20, 0, 10, 20, 10, 20, 10, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 150, 0, 0, 0, 0, 0, 0, 0, 20, 20, 20, 20};
    // Frame counts of the explosion animations
    private static final int[] FRAMES = {10, 8, 4, 7, 9, 6, 6};
    // What a Crazy Ivan bursts into
    private static final int[] IVAN = {1, 2, 3, 4, 5, 6, 7, 12, 13, 14, 23};
    /**
     * Explosion frames advance at 15 per second, so a 10-frame animation keeps the shell in state
     * 4 for about 0.67 s.
     */
    private static final float FPS = 15.0f;
    /**
     * A rolling shell moves one pixel every 1/40 s, and its velocity.posX is set to plus or minus
     * this value, whose sign alone gives the direction of roll.
     */
    private static final float ROLL_SPEED = 40.0f;

    /**
     * Truncations of fx and fy, refreshed after every move; paint draws at -y.
     */
    int x, y;
    int startX, startY;
    /**
     * Stay -1 until a marker hits, which then sets them to the launch point.
     */
    int focusX = -1, focusY = -1;
    int state = 1;
    int type;
    /**
     * Holds no wind: Battle.wind is added to posX at each sub-step and taken off again after a
     * shield deflection.
     */
    Vector2 velocity;
    Projectile next;

    private float fx, fy;
    private int origin;      // weapon the tank fired (statistics, remote detonation)
    private int owner;       // index of the shooting tank
    private int power;
    private float angle;
    /**
     * Reused by state: flight time for sprite frames, time since the blast, or the roll
     * accumulator.
     */
    private float timer;
    private int bounces;     // jumper: ground hits; roller: flat steps
    private boolean tracked; // the aimed path, not yet landed: teaches the AI
    private boolean simulated;

    // simulated: an AI dry run (only reports the landing); fire: a real launch (salvo, AI learning)
    public Projectile(int weaponId, float angle, int power, int x, int y, boolean simulated, boolean fire) {
        // type can change later through a salvo or a split, while origin keeps the weapon as fired
        // for statistics and remote detonation.
        type = origin = weaponId;
        this.angle = angle;
        this.power = power;
        this.x = startX = x;
        this.y = startY = y;
        fx = x;
        fy = y;
        this.simulated = simulated;
        // The owner is the tank whose turn it is when the shell is built, also for pieces created
        // later.
        owner = Battle.currentTank;
        velocity = launchVector(angle, power);
        if (fire) {
            tracked = true;
            // Salvo weapons 8 and 9 become a single shell of type 1 or 2 plus four more with power
            // shifted by k*power/25; at power 100 the extra shells get 92, 96, 104 and 108. The
            // extra ones pass fire as false, so they add no shells of their own and stay
            // untracked.
            if (weaponId == 8 || weaponId == 9) {
                type = weaponId - 7;
                for (int k = -2; k <= 2; k++) {
                    if (k != 0) {
                        append(new Projectile(type, angle, power + k * power / 25, x, y, simulated, false));
                    }
                }
            }
        }
    }

    // Start velocity, y up, wind not included
    static Vector2 launchVector(float angle, int power) {
        // Angle in radians and power scaled by 0.2: angle 0 at power 100 gives (20, 0).
        return new Vector2((float) Math.cos(angle) * power * 0.2f, (float) Math.sin(angle) * power * 0.2f);
    }

    /**
     * Walks to the tail, so each append costs the length of the chain; origin and owner are copied
     * so every piece counts as the original weapon of the original shooter.
     */
    private void append(Projectile p) {
        Projectile last = this;
        while (last.next != null) {
            last = last.next;
        }
        last.next = p;
        p.origin = origin;
        p.owner = owner;
    }

    // ---- Chain ----

    public void update(float dt) {
        // Gives the tank whose turn it is a chance at remote detonation on each real update.
        if (!simulated) {
            // AI remote detonation
            Battle.tanks[Battle.currentTank].useRemoteDetonation();
        }
        // The tail is found before any shell moves, so pieces appended during this update by a
        // split or a fragmentation blast first move on the next one.
        Projectile last = this;
        while (last.next != null) {
            last = last.next;
        }
        for (Projectile p = this; ; p = p.next) {
            p.advance(dt);
            if (p == last) {
                break;
            }
        }
        // drop finished shells behind the head
        for (Projectile p = this; p.next != null; ) {
            if (p.next.state >= 5) {
                p.next = p.next.next;
            } else {
                p = p.next;
            }
        }
    }

    /**
     * Returns the first shell after this one that is not in state 5 or 6, or null when none
     * remains.
     */
    public Projectile nextShell() {
        Projectile p = next;
        while (p != null && p.state >= 5) {
            p = p.next;
        }
        return p;
    }

    public boolean canDetonate() {
        for (Projectile p = this; p != null; p = p.next) {
            // Tests origin, not type, so salvo and split pieces count as the weapon that was
            // fired.
            if (p.state == 1 && WeaponData.isRemoteDetonatable(p.origin)) {
                return true;
            }
        }
        return false;
    }

    // Player's remote detonation
    public void detonateAll() {
        for (Projectile p = this; p != null; p = p.next) {
            if (p.state == 1 && WeaponData.isRemoteDetonatable(p.origin)) {
                p.detonate();
            }
        }
    }

    /**
     * Acts only in flight; clearing tracked marks the shell as no longer on its aimed path.
     */
    public void detonate() {
        if (state == 1) {
            tracked = false;
            explode();
        }
    }

    // ---- Motion ----

    private void advance(float dt) {
        if (state == 4) {
            timer += dt;
            // Shells without a blast animation finish at once as state 6, the others as state 5
            // once their frames have played.
            if (BLAST[type] < 0 || timer >= FRAMES[BLAST[type]] / FPS) {
                state = BLAST[type] < 0 ? 6 : 5;
            }
            return;
        }
        if (state == 3) {
            timer += dt;
            // Several roll steps may run in one frame; the loop stops as soon as a step explodes
            // or leaves the map.
            while (state == 3 && timer >= 1 / ROLL_SPEED) {
                timer -= 1 / ROLL_SPEED;
                roll();
            }
            return;
        }
        while (dt > 0 && (state == 1 || state == 2)) {
            float vx = velocity.posX + Battle.wind;
            // about 1 px per step, so thin walls are not skipped
            float h = 1 / (Math.abs(vx) + Math.abs(velocity.posY) + 50);
            if (h > dt) {
                h = dt;
            }
            dt -= h;
            timer += h;
            float px = fx;
            float py = fy;
            fx += vx * h;
            // Constant-acceleration update, so the arc does not depend on how dt is cut into
            // sub-steps.
            fy += velocity.posY * h + Battle.gravity * h * h / 2;
            velocity.posY += Battle.gravity * h;
            x = (int) fx;
            y = (int) fy;
            collide(px, py);
            // Only real shells split, so an AI dry run follows the unsplit path.
            if (state == 1 && !simulated) {
                // Types 10, 11 and 32 open once vertical speed stops rising, and type 33 once
                // solid ground lies within 100 px below; piece() never returns any of these, so a
                // shell splits at most once.
                if ((type == 10 || type == 11 || type == 32) && velocity.posY <= 0) {
                    split(2, 12.0f); // MIRV opens at the top
                } else if (type == 33 && velocity.posY < 0 && isSolid(x, y - 100)) {
                    split(4, 15.0f); // MIRV rain opens near the ground
                }
            }
        }
    }

    private void collide(float px, float py) {
        // Leaving x range 0 to 799 or dropping below y 0 ends the shell as state 6, with no blast.
        if (fx < 0 || fx >= 800 || fy < 0) {
            state = 6;
            return;
        }
        // Dome of radius 14 around the tank centre (posX+10, posY+10); a partial shield counts
        // only for a falling shell inside a 45-degree cone above the centre.
        for (int i = 0; i < Battle.tanks.length; i++) {
            Tank t = Battle.tanks[i];
            if (t.health <= 0) {
                continue;
            }
            float dx = fx - (t.posX + 10);
            float dy = fy - (t.posY + 10);
            int shield = t.state;
            // dome r 14; the refractive shield covers only the top arc; the Tesla bomb passes
            if (shield != 0 && type != 34 && dx * dx + dy * dy < 196
                    && (WeaponData.isFullCoverageShield(shield) || dy > 0 && Math.abs(dx) <= dy && velocity.posY < 0)) {
                // A dry run and shields 15 and 16 treat the dome like a tank hit.
                if (simulated || shield == 15 || shield == 16) {
                    hit(false, px, py);
                    return;
                }
                // A deflected shell is no longer the aimed path, so its landing is not recorded
                // for the AI.
                tracked = false;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                // A shell at the exact centre gets an upward normal instead of a division by zero.
                if (d < 0.01f) {
                    dx = 0;
                    dy = d = 1;
                }
                dx /= d;
                dy /= d;
                float vx = velocity.posX + Battle.wind;
                float vy = velocity.posY;
                if (shield == 17) {
                    // mirror on the dome
                    float dot = vx * dx + vy * dy;
                    // Reflects only a shell moving inward (dot < 0) about the dome's normal.
                    if (dot < 0) {
                        vx -= 2 * dot * dx;
                        vy -= 2 * dot * dy;
                    }
                } else if (shield == 18) {
                    // bent aside and up
                    float speed = (float) Math.sqrt(vx * vx + vy * vy) * 0.7f;
                    // The shell keeps 70 percent of its speed, sent away horizontally on the side
                    // it struck and upward by the same amount.
                    vx = dx < 0 ? -speed : speed;
                    vy = speed;
                } else {
                    // teleported to a random point of the map
                    dx = 20 + Resources.random(760) - (t.posX + 10);
                    // Offset from the tank centre to a point with x in 20 to 779 and y in 300 to
                    // 599; shield 19 then places the shell exactly there.
                    dy = 300 + Resources.random(300) - (t.posY + 10);
                }
                velocity.posX = vx - Battle.wind;
                velocity.posY = vy;
                // Outside branch 19 the shell is put 15 px out along the normal, just past the 14
                // px dome, so the next sub-step does not meet the dome again.
                fx = t.posX + 10 + dx * (shield == 19 ? 1 : 15);
                fy = t.posY + 10 + dy * (shield == 19 ? 1 : 15);
                x = (int) fx;
                y = (int) fy;
                // Each deflection drains shield energy; Battle.refreshColumns runs when
                // reduceEnergy returns true.
                if (t.reduceEnergy(WeaponData.getShieldStrength(shield))) {
                    Battle.refreshColumns();
                }
                return;
            }
        }
        // Tank boxes are checked before terrain, and a tank hit passes ground as false, so it
        // never bounces or rolls.
        if (tankAt(x, y) >= 0) {
            hit(false, px, py);
        } else if (isSolid(x, y)) {
            hit(true, px, py);
        }
    }

    private void hit(boolean ground, float px, float py) {
        // The landing offset from the launch point is reported once, and only for a shell still on
        // its aimed path.
        if (tracked) {
            tracked = false;
            WormAi.recordShot(x - startX, y - startY, power, angle, Battle.wind, Battle.tanks[owner].side, velocity.posY);
        }
        // Dry runs stop here as state 5, so they never explode or deal damage.
        if (simulated) {
            state = 5;
            return;
        }
        // Jumper and roller step back to their last point outside the ground before deciding how
        // to move on.
        if (ground && (type == 13 || type == 14)) {
            int hx = x;
            int hy = y;
            fx = px;
            fy = py;
            x = (int) px;
            y = (int) py;
            if (type == 14) {
                // roller: roll towards the lower side
                int left = rest(x - 3, y);
                int right = rest(x + 3, y);
                y = rest(x, y);
                fy = y;
                boolean toRight = left == right ? velocity.posX + Battle.wind >= 0 : right < left;
                velocity.posX = toRight ? ROLL_SPEED : -ROLL_SPEED;
                velocity.posY = 0;
                timer = 0;
                bounces = 0;
                state = 3;
                return;
            }
            // Five bounces are allowed; the sixth ground hit falls through to the explosion.
            if (bounces < 5) {
                // jumper: bounce, the 6th ground hit explodes
                bounces++;
                state = 2;
                boolean floor = isSolid(x, hy);
                boolean wall = isSolid(hx, y);
                // Solid below the old x flips vertical speed, solid beside the old y flips
                // horizontal speed; a corner, where both or neither are solid, flips both, and
                // each kept speed drops to 60 percent.
                if (floor || !wall) {
                    velocity.posY = -velocity.posY * 0.6f;
                }
                if (wall || !floor) {
                    velocity.posX = -velocity.posX * 0.6f;
                }
                return;
            }
        }
        if (type == 22) {
            // marker: no blast; Battle blinks the start-impact line while the camera pans back
            state = 4;
            timer = 0;
            focusX = startX;
            focusY = startY;
            Battle.setAction(4, 1);
            return;
        }
        explode();
    }

    private void roll() {
        // Moves one pixel in the direction set by velocity.posX; leaving the map ends the shell as
        // state 6.
        int nx = velocity.posX < 0 ? x - 1 : x + 1;
        if (nx < 0 || nx >= 800) {
            state = 6;
            return;
        }
        int ny = rest(nx, y);
        // A higher next resting point means uphill, so the shell explodes at the lowest point; the
        // flat counter resets on each downhill step, and after 11 flat steps in a row the next
        // step explodes.
        if (ny > y || bounces > 10) {
            // uphill or a long flat: the lowest point is reached
            explode();
            return;
        }
        bounces = ny == y ? bounces + 1 : 0;
        x = nx;
        y = ny;
        fx = x;
        fy = y;
        // Rolling into a tank box explodes at once.
        if (tankAt(x, y) >= 0) {
            explode();
        }
    }

    // Resting height on column cx near cy
    private static int rest(int cx, int cy) {
        // First climbs out of solid ground, up to y 600, then drops while the cell below is empty,
        // down to 0; with solid cells up to y 99, a start at 95 ends at 100.
        while (cy < 600 && isSolid(cx, cy)) {
            cy++;
        }
        while (cy > 0 && !isSolid(cx, cy - 1)) {
            cy--;
        }
        return cy;
    }

    private static boolean isSolid(int cx, int cy) {
        byte cell = Battle.getCell(cx, cy);
        // Only cell values 1 and 4 count as ground for flight, bouncing and rolling.
        return cell == 1 || cell == 4;
    }

    private static int tankAt(int px, int py) {
        for (int i = 0; i < Battle.tanks.length; i++) {
            Tank t = Battle.tanks[i];
            // Each tank box spans posX to posX+19 and posY to posY+19; the first living tank found
            // wins.
            if (t.health > 0 && px >= t.posX && px < t.posX + 20 && py >= t.posY && py < t.posY + 20) {
                return i;
            }
        }
        return -1;
    }

    // This shell becomes the middle piece, 2n more fly apart
    private void split(int n, float spread) {
        for (int k = -n; k <= n; k++) {
            if (k != 0) {
                // Every piece starts at the exact fx and fy with horizontal speed shifted by
                // k*spread: with n 2 and spread 12 the shifts are -24, -12, 12 and 24.
                Projectile p = new Projectile(piece(), angle, power, x, y, simulated, false);
                p.fx = fx;
                p.fy = fy;
                p.velocity.posX = velocity.posX + k * spread;
                p.velocity.posY = velocity.posY;
                append(p);
            }
        }
        // Set after the loop, so each piece() call above still sees the parent type; for type 32
        // every piece draws its own random type.
        type = piece();
    }

    private int piece() {
        switch (type) {
            case 11:
                return 2;
            case 32:
                // Each call picks afresh from IVAN, none of whose entries split again.
                return IVAN[Resources.random(IVAN.length)];
            default:
                return 1;
        }
    }

    // ---- Explosion ----

    private void explode() {
        // State and timer change first, so the animation starts even for types that change no
        // terrain.
        state = 4;
        timer = 0;
        int r = RADIUS[type];
        switch (type) {
            case 3:
            case 4:
                Battle.fillCircle(x, y, r, (byte) 1);
                break;
            case 7:
                Battle.drawLine(x, y - 10, x, y + 70);
                break;
            case 22:
                break;
            case 23: {
                // EMP: shields in range go down
                boolean changed = false;
                for (int i = 0; i < Battle.tanks.length; i++) {
                    Tank t = Battle.tanks[i];
                    int dx = t.posX + 10 - x;
                    int dy = t.posY + 10 - y;
                    if (t.health > 0 && t.state != 0 && dx * dx + dy * dy < r * r) {
                        t.state = 0;
                        t.energy = 0;
                        changed = true;
                    }
                }
                if (changed) {
                    Battle.refreshColumns();
                }
                break;
            }
            case 31:
                // The second circle's centre stays r from the map edges: x in r to 799-r and y in
                // r to 599-r.
                Battle.swapCircle(x, y, r + Resources.random(800 - 2 * r), r + Resources.random(600 - 2 * r), r);
                break;
            case 12:
                // fragmentation bomb: four small bombs fly off
                for (int k = -2; k <= 2; k++) {
                    if (k != 0) {
                        // Launched 2 px above the blast with speeds of plus or minus 22 or 44
                        // across and 40 or 30 up; being appended, they start moving on the next
                        // update.
                        Projectile p = new Projectile(1, angle, power, x, y + 2, simulated, false);
                        p.velocity.posX = k * 22.0f;
                        p.velocity.posY = 50.0f - Math.abs(k) * 10.0f;
                        append(p);
                    }
                }
                // fall through
            default:
                Battle.fillCircle(x, y, r, (byte) 0);
                break;
        }
        damage(r);
    }

    private void damage(int r) {
        Tank shooter = Battle.tanks[owner];
        int cost = WeaponData.getDamage(type, shooter);
        // With no damage, damageDealt keeps the figures of an earlier blast.
        if (cost <= 0) {
            return;
        }
        // Reallocated when the tank count changes, so indexes always match Battle.tanks.
        if (damageDealt == null || damageDealt.length != Battle.tanks.length) {
            damageDealt = new int[Battle.tanks.length];
        }
        for (int i = 0; i < Battle.tanks.length; i++) {
            Tank t = Battle.tanks[i];
            // distance from the blast to the 20x20 tank box
            int dx = Math.max(Math.max(t.posX - x, x - t.posX - 19), 0);
            int dy = Math.max(Math.max(t.posY - y, y - t.posY - 19), 0);
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // Linear falloff: cost 40, radius 20 and distance 5 give 40*15/20 = 30; dead tanks and
            // tanks out of reach get 0.
            damageDealt[i] = t.health > 0 && d < r ? (int) (cost * (r - d) / r) : 0;
            if (damageDealt[i] <= 0) {
                continue;
            }
            t.recordHit(owner);
            shooter.flagTarget(i);
            int dmg = damageDealt[i];
            int shield = t.state;
            // Full-coverage shields scale the damage and lose energy, except against type 34.
            if (type != 34 && WeaponData.isFullCoverageShield(shield)) {
                dmg = (int) (dmg * WeaponData.getShieldReduction(shield));
                if (t.reduceEnergy(WeaponData.getShieldStrength(shield))) {
                    Battle.refreshColumns();
                }
            }
            // Statistics count only when the human-controlled tank 0 hits another tank in the full
            // version and takeDamage returns true; the counters are kept per weapon fired.
            if (t.takeDamage(dmg) && owner == 0 && i != 0 && shooter.aiLevel == 0 && PlayerProgress.isFullVersion()) {
                PlayerProgress.setHitsByType(origin, PlayerProgress.getHitsByType(origin) + 1);
                if (t.damageTaken == t.maxHealth) {
                    PlayerProgress.setSpecialByType(origin, PlayerProgress.getSpecialByType(origin) + 1);
                }
            }
        }
    }

    // ---- Paint (world space) ----

    public void paint(Graphics g) {
        Battle battle = Resources.battle;
        Image[][] sprites = battle == null ? null : battle.projectileFrames;
        Image[][] blasts = battle == null ? null : battle.explosionFrames;
        for (Projectile p = this; p != null; p = p.next) {
            if (p.state > 4) {
                continue;
            }
            Image img;
            // The explosion animation plays once at 15 fps and holds its last frame; the type 14
            // sprite changes every 4 px of x, and other sprites loop at 10 fps.
            if (p.state == 4 && BLAST[p.type] >= 0) {
                img = frame(blasts, BLAST[p.type], (int) (p.timer * FPS), false);
            } else if (p.type == 14) {
                img = frame(sprites, 0, p.x >> 2, true);
            } else {
                img = frame(sprites, SPRITE[p.type], (int) (p.timer * 10), true);
            }
            if (img != null) {
                g.drawImage(img, p.x, -p.y, Graphics.HCENTER | Graphics.VCENTER);
            } else if (p.state != 4) {
                g.setColor(0);
                g.fillRect(p.x - 1, -p.y - 1, 3, 3);
            }
        }
    }

    private static Image frame(Image[][] set, int k, int f, boolean loop) {
        // Returns null for a missing set; looping frames wrap, others clamp to the last frame.
        if (set == null || k >= set.length || set[k] == null || set[k].length == 0) {
            return null;
        }
        if (loop) {
            f %= set[k].length;
        } else if (f >= set[k].length) {
            f = set[k].length - 1;
        }
        return set[k][f];
    }

    // ---- Save / load of the whole chain ----

    public void save(ByteArrayOutputStream out) {
        // Writes the count, then for each shell ten 4-byte ints, six floats and one byte, 65 bytes
        // each, in the order load reads them.
        int count = 0;
        for (Projectile p = this; p != null; p = p.next) {
            count++;
        }
        Resources.writeNumber(out, count, 4);
        for (Projectile p = this; p != null; p = p.next) {
            Resources.writeNumber(out, p.type, 4);
            Resources.writeNumber(out, p.origin, 4);
            Resources.writeNumber(out, p.state, 4);
            Resources.writeNumber(out, p.owner, 4);
            Resources.writeNumber(out, p.startX, 4);
            Resources.writeNumber(out, p.startY, 4);
            Resources.writeNumber(out, p.focusX, 4);
            Resources.writeNumber(out, p.focusY, 4);
            Resources.writeNumber(out, p.power, 4);
            Resources.writeNumber(out, p.bounces, 4);
            Resources.writeFloat(out, p.angle);
            Resources.writeFloat(out, p.fx);
            Resources.writeFloat(out, p.fy);
            Resources.writeFloat(out, p.velocity.posX);
            Resources.writeFloat(out, p.velocity.posY);
            Resources.writeFloat(out, p.timer);
            out.write(p.tracked ? 1 : 0);
        }
    }

    public void load(ByteArrayInputStream in) {
        int count = (int) Resources.readNumber(in, 4);
        Projectile p = this;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                // The head is reused and each further shell is built with placeholder values,
                // every one overwritten below; fire is false, so no salvo pieces are added.
                p = p.next = new Projectile(1, 0.0f, 0, 0, 0, false, false);
            }
            p.type = (int) Resources.readNumber(in, 4);
            p.origin = (int) Resources.readNumber(in, 4);
            p.state = (int) Resources.readNumber(in, 4);
            p.owner = (int) Resources.readNumber(in, 4);
            p.startX = (int) Resources.readNumber(in, 4);
            p.startY = (int) Resources.readNumber(in, 4);
            p.focusX = (int) Resources.readNumber(in, 4);
            p.focusY = (int) Resources.readNumber(in, 4);
            p.power = (int) Resources.readNumber(in, 4);
            p.bounces = (int) Resources.readNumber(in, 4);
            p.angle = Resources.readFloat(in);
            p.fx = Resources.readFloat(in);
            p.fy = Resources.readFloat(in);
            p.velocity.posX = Resources.readFloat(in);
            p.velocity.posY = Resources.readFloat(in);
            p.timer = Resources.readFloat(in);
            p.tracked = in.read() == 1;
            // x and y are derived from fx and fy, as in flight.
            p.x = (int) p.fx;
            p.y = (int) p.fy;
        }
        // Cuts off any chain this head held before, also when the count is 0.
        p.next = null;
    }
}
