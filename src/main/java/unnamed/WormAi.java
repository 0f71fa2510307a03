/*
 * Plays a computer-controlled tank's turn, and separately plans what that tank buys. updateTurn is
 * a state machine that is called once per frame with the frame delta and a profile array. It
 * checks whether the muzzle is walled in, may raise a shield and drive using fuel, scores the
 * opponents and picks one, and works out an angle and power. For that it uses ballistic landing
 * estimates and a cache of earlier shots. It then picks a weapon and turns the barrel and power
 * toward the aim a step per call, returning true once they match. The aim state and the 8-group
 * shot cache are static, so every instance shares them; recordShot fills the cache, and saveCache
 * and loadCache persist it. planPurchases, buyItem and applyBudget build a shopping list against
 * the tank's score and then apply it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import pl.ctsms.wojna.M;

public final class WormAi implements Runnable {
   /**
    * Profiles of 23 entries, one per difficulty, passed to updateTurn, useRemoteDetonation and
    * applyUpgrades. The code reads them as follows. Index 0 picks the aiming method, and 1 or 2
    * the cache search mode (when not attacked, when attacked). Indexes 3, 5, 17 to 21 and 22 are
    * chances. Index 4 limits driving, and 6 is the percent of health kept while driving. Index 7
    * picks the target rule. Indexes 8 and 9 (or 10 and 11 once a hit is expected) set the weapon
    * rule and minimum damage. Indexes 12 and 13 are aim tries, 15 is a blast threshold and 16 the
    * remote detonation mode.
    */
   public static int[] profileLevel1 = new int[]{3, 0, 1, 2, 1, 1, 90, 3, 2, 0, 2, 0, 1, 2, 0, 100, 2, 0, 20, 0, 10, 10, 5};
   public static int[] profileLevel2 = new int[]{1, 0, 1, 1, 1, 4, 80, 0, 4, 0, 1, 0, 2, 3, 0, 100, 1, 10, 20, 15, 10, 10, 8};
   public static int[] profileLevel3 = new int[]{2, 1, 2, 1, 1, 1, 100, 3, 2, 0, 3, 1, 3, 5, 0, 100, 1, 5, 10, 8, 5, 5, 8};
   public static int[] profileLevel4 = new int[]{2, 2, 2, 1, 1, 1, 90, 4, 5, 0, 3, 1, 4, 7, 150, 100, 3, 1, 4, 3, 1, 3, 11};
   /**
    * Tank driven by this instance; every phase reads or writes its angle, power, cursor, state and
    * ammo.
    */
   private Tank worm;
   /**
    * Current step of updateTurn. Step 0 starts a turn, and step 8 turns the barrel and ends the
    * turn by resetting it to 0.
    */
   private int phase;
   /**
    * Per-tank target score rebuilt in phase 4 of updateTurn; the worm's own entry is 0.
    */
   private int[] scores;
   /**
    * How often recordHit reported each other tank; each count adds 100 to that tank's score in
    * phase 4.
    */
   private int[] hitCounts;
   /**
    * Set by recordHit for any tank other than the worm and cleared when phase 8 ends a turn. It
    * switches profile reads from index 1 to 2 and from 12 to 13, and lets the tank drive when
    * profile[4] is 1.
    */
   private boolean wasAttacked;
   private boolean hitSelf;
   /**
    * Aim taken from the cache by planShot, stored whenever a cache entry was found.
    */
   private int lastPower = 0;
   private float lastAngle = 0.0F;
   /**
    * Angle of the best shot known for each tank, paired with targets and lobFlags.
    */
   private float[] angles;
   /**
    * Power of the best shot known for each tank, with -1 meaning none yet; despite its name it
    * holds power, not an index.
    */
   private int[] targets;
   /**
    * Per-tank choice of landing estimate for the stored shot: true compares with
    * predictNearLanding, false with predictFarLanding.
    */
   private boolean[] lobFlags;
   /**
    * Aim being built this turn; all static, so it is shared by every instance, and phase 8 turns
    * the worm toward it.
    */
   private static float aimAngle;
   private static int aimPower;
   /**
    * Signed distance still to drive in phases 1 and 2.
    */
   private static int powerDelta;
   /**
    * Reused for two things: the x before each drive step in phase 2, and the best score so far in
    * phase 4.
    */
   private static long bestStartX;
   /**
    * Index into Battle.tanks of the tank being aimed at; static, so it keeps the last value when a
    * selection rule sets nothing.
    */
   private static int bestTarget;
   /**
    * True when a living marked opponent comes before any living marked self in tank order, as
    * worked out in phase 4; it makes phase 6 only fine-tune the current aim.
    */
   private static boolean lastShotHit;
   /**
    * Set in phase 0 when fewer than 3 of 10 probe directions from the muzzle are open; it sends
    * the turn to phase 9 and lets randomizeAim accept a blocked muzzle.
    */
   private static boolean buried;
   /**
    * Set when the current aim is expected to land within 10 pixels; it chooses profile indexes 10
    * and 11 for the weapon and allows tech weapons.
    */
   private static boolean hitReady;
   public static boolean verbose;
   public static boolean flagged;
   /**
    * Head of the projectile chain that run steps through until it is empty.
    */
   public static Projectile queueHead;
   /**
    * Tanks marked through flagTarget during the last turn; read in phase 4 and cleared at the end
    * of phase 8.
    */
   private boolean[] markedTargets;
   /**
    * Shopping list built by planPurchases. totalSpent is the sum of prices, and purchasedTypes and
    * purchasedCounts are parallel arrays of weapon id and units.
    */
   public static int totalSpent;
   public static int[] purchasedTypes;
   public static int[] purchasedCounts;
   private static int cacheSize;
   private static int minKeep;
   private static int stride;
   /**
    * Shot cache in 8 groups of cacheSize slots, with newest entries at slot 0. entryCounts is how
    * many entries are held (capped at cacheSize). usedSlots counts recordShot calls this turn and
    * is reset in phase 8. A power of -1 marks an empty slot.
    */
   private static int[] entryCounts;
   private static int[] usedSlots;
   private static int[][] cacheDx;
   private static int[][] cacheDy;
   private static int[][] cachePower;
   private static float[][] cacheAngle;
   private static float[][] cacheError;
   private static boolean[][] cacheLob;
   /**
    * Result of the last cache search: the group, slot and Manhattan distance of the best entry and
    * the angle to fire, which may be mirrored.
    */
   private static float bestAngle;
   private static int bestGroup;
   private static int bestSlot;
   private static int bestDistance;

   static {
      // The purchase list starts empty. Each cache group has 25 slots. planShot mode 1 scans at
      // least minKeep (5) slots per group and reports a hit as group * stride + slot.
      purchasedTypes = null;
      purchasedCounts = null;
      cacheSize = 25;
      minKeep = 5;
      stride = 100;
      entryCounts = new int[8];
      usedSlots = new int[8];
      cacheDx = new int[8][];
      cacheDy = new int[8][];
      cachePower = new int[8][];
      cacheAngle = new float[8][];
      cacheError = new float[8][];
      cacheLob = new boolean[8][];

      // Each of the 8 groups gets its own arrays, so a side index must stay below 8.
      for(int group = 0; group < 8; group++) {
         usedSlots[group] = 0;
         entryCounts[group] = 0;
         cacheDx[group] = new int[cacheSize];
         cacheDy[group] = new int[cacheSize];
         cachePower[group] = new int[cacheSize];
         cacheAngle[group] = new float[cacheSize];
         cacheError[group] = new float[cacheSize];
         cacheLob[group] = new boolean[cacheSize];

         for(int slot = 0; slot < cacheSize; slot++) {
            // Empty slots get power -1 so that planShot's scan stops at the first unused slot.
            cachePower[group][slot] = -1;
         }
      }
   }

   /**
    * Sizes every per-tank array from Battle.tanks, so the tank list must exist before construction
    * and keep its length while this instance is used.
    */
   public WormAi(Tank worm) {
      this.worm = worm;
      this.phase = 0;
      this.markedTargets = new boolean[Battle.tanks.length];
      this.scores = new int[Battle.tanks.length];
      this.hitCounts = new int[Battle.tanks.length];
      this.angles = new float[Battle.tanks.length];
      this.targets = new int[Battle.tanks.length];
      this.lobFlags = new boolean[Battle.tanks.length];
      this.reset();
   }

   /**
    * Forgets the stored best shot and hit count for every tank; scores and markedTargets are left
    * as they are.
    */
   public final void reset() {
      for(int index = 0; index < Battle.tanks.length; index++) {
         this.targets[index] = -1;
         this.angles[index] = 0.0F;
         this.lobFlags[index] = false;
         this.hitCounts[index] = 0;
      }
   }

   /**
    * Returns a random living opponent, with tank 0 favoured by PlayerProgress.medal. It returns 0
    * when no opponent is alive, and the only one when there is just one.
    */
   private int pickRandomTarget() {
      int lastIndex = 0;
      int aliveCount = 0;

      for(int index = 0; index < Battle.tanks.length; index++) {
         if (Battle.tanks[index] != this.worm && Battle.tanks[index].health > 0) {
            lastIndex = index;
            aliveCount++;
         }
      }

      if (aliveCount == 0) {
         return 0;
      } else if (aliveCount == 1) {
         return lastIndex;
      } else {
         int pick;
         // Outside battle mode 3, while tank 0 lives, the draw gets medal extra values that all
         // map to tank 0. With 3 opponents and medal 2, M.random(5) is called and draws of 3 or 4
         // return 0. Index 0 can also be one of the counted opponents.
         if (GameScreen.battleMode != 3 && Battle.tanks[0].health > 0) {
            pick = M.random(aliveCount + PlayerProgress.medal);
            if (pick >= aliveCount) {
               return 0;
            }
         } else {
            pick = M.random(aliveCount);
         }

         // Walks the living opponents again, counting pick down, and keeps the one reached when
         // pick is 0. So pick 1 selects the second living opponent in index order.
         for(int index = 0; index < Battle.tanks.length; index++) {
            if (Battle.tanks[index] != this.worm && Battle.tanks[index].health > 0) {
               if (pick == 0) {
                  lastIndex = index;
               }

               pick--;
            }
         }

         return lastIndex;
      }
   }

   /**
    * Nearest opponent by horizontal distance, requiring health above 1. Opponents 800 or more
    * pixels away never qualify, and when none qualify it falls back to pickRandomTarget.
    */
   private int findNearestTarget() {
      int nearest = -1;
      int nearestDistance = 800;

      for(int index = 0; index < Battle.tanks.length; index++) {
         if (Battle.tanks[index] != this.worm && Battle.tanks[index].health > 1) {
            int distance = Math.abs(((Tank)Battle.tanks[index]).posX - this.worm.posX);
            if (distance < nearestDistance) {
               nearest = index;
               nearestDistance = distance;
            }
         }
      }

      if (nearest == -1) {
         nearest = this.pickRandomTarget();
      }

      return nearest;
   }

   /**
    * Draws up to 10 random slots from the first lightWeaponCount slots. It stops at one that is
    * conventional, has nonzero ammo, passes the usable rule, does at least minCost damage and is
    * not a tech-1000 weapon unless allowSpecial is set. When attempts reaches 10 the slot of
    * weapon 1 is returned.
    */
   private int pickWeaponSlot(int minCost, boolean allowSpecial) {
      int attempts = 0;

      int slot;
      do {
         slot = M.random(this.worm.lightWeaponCount);
         attempts++;
         if (WeaponData.isConventional(this.worm.weaponIds[slot]) && this.worm.weaponAmmo[slot] != 0) {
            int weaponId = this.worm.weaponIds[slot];
            // Usable means conventional and not weapon 5 or 6. When the tank owns weapon 29,
            // weapon 4 is also excluded and weapon 3 needs weapon 4 to be owned.
            boolean usable = WeaponData.isConventional(weaponId) && weaponId != 5 && weaponId != 6 ? this.worm.indexOfWeapon(29) < 0 || weaponId != 4 && (weaponId != 3 || this.worm.indexOfWeapon(4) >= 0) : false;
            if (usable && WeaponData.getDamage(this.worm.weaponIds[slot], this.worm) >= minCost && (!WeaponData.requiresTech(this.worm.weaponIds[slot], 1000) || allowSpecial)) {
               break;
            }
         }
      } while(attempts < 10);

      if (attempts >= 10) {
         slot = this.worm.indexOfWeapon(1);
      }

      return slot;
   }

   /**
    * Checks the terrain cell at the muzzle point for the given angle; the path counts as clear
    * when that cell is 0.
    */
   private boolean isPathClear(float angle) {
      Vector2 point = Tank.muzzlePosition(this.worm, Tank.rotationVector(angle));
      return Battle.getCell((int)point.posX, (int)point.posY) == 0;
   }

   /**
    * Rough horizontal travel for a shot that lands at the given height on the way down. Time is
    * the rise to the top plus the fall time sqrt(2 * |top - height| / g), where the top is taken
    * as vy/2 * riseTime. Wind is added to vx as a constant speed. With |vy| 10, gravity 1 and
    * height 0: riseTime 10, top term 50, fall 10, time 20, so vx 5 gives 100.
    */
   private static int predictNearLanding(float angle, int power, int height) {
      Vector2 launch = Projectile.launchVector(angle, power);
      float riseTime = Math.abs(launch.posY / Battle.gravity);
      float flightTime = riseTime + (float)Math.sqrt(Math.abs(2.0F * Math.abs(launch.posY / 2.0F * riseTime - (float)height) / Battle.gravity));
      return (int)((launch.posX + Battle.wind) * flightTime);
   }

   /**
    * Travel until the shot reaches height h, solving (g/2)t^2 + vy t + h = 0 and taking the root
    * with +sqrt. It returns 0 for a negative height or a negative discriminant. With posY -10,
    * gravity magnitude 1 and height 32: discriminant 100 - 64 = 36, time (10 + 6) / 1 = 16.
    */
   private static int predictFarLanding(float angle, int power, int height) {
      if (height < 0) {
         return 0;
      } else {
         Vector2 launch = Projectile.launchVector(angle, power);
         float discriminant = launch.posY * launch.posY - 4.0F * Math.abs(Battle.gravity * (float)height / 2.0F);
         if (discriminant < 0.0F) {
            return 0;
         } else {
            float flightTime = ((float)(-launch.posY + Math.sqrt(discriminant))) / Math.abs(Battle.gravity);
            return (int)((launch.posX + Battle.wind) * flightTime);
         }
      }
   }

   /**
    * Hit test with a 10-pixel tolerance on magnitudes only, so the direction is not checked. With
    * dx -200, a landing of 195 passes, since 190 <= 195 <= 210. The far estimate is tried first
    * only when the target lies below (dy > 0); the near one is the fallback.
    */
   private static boolean canHitTarget(float angle, int power, int dx, int dy) {
      int landing;
      if (dy > 0) {
         landing = predictFarLanding(angle, power, dy);
         if (Math.abs(landing) >= Math.abs(dx) - 10 && Math.abs(landing) <= Math.abs(dx) + 10) {
            return true;
         }
      }

      landing = predictNearLanding(angle, power, dy);
      return Math.abs(landing) >= Math.abs(dx) - 10 && Math.abs(landing) <= Math.abs(dx) + 10;
   }

   /**
    * Tries the worm's current aim, then +1 degree, -1 degree, +10 power and -10 power, each
    * clamped to 0..pi or 10..999. The first that canHitTarget accepts stays in aimAngle and
    * aimPower. If none does, the current aim is restored and false is returned.
    */
   private boolean tryNearbyAim(int dx, int dy) {
      aimPower = this.worm.power;
      aimAngle = this.worm.angle;
      if (!canHitTarget(aimAngle, aimPower, dx, dy)) {
         aimAngle = this.worm.angle + 0.017453292F;
         if (aimAngle > 3.1415927F) {
            aimAngle = 3.1415927F;
         }

         if (!canHitTarget(aimAngle, aimPower, dx, dy)) {
            aimAngle = this.worm.angle - 0.017453292F;
            if (aimAngle < 0.0F) {
               aimAngle = 0.0F;
            }

            if (!canHitTarget(aimAngle, aimPower, dx, dy)) {
               aimAngle = this.worm.angle;
               aimPower = this.worm.power + 10;
               if (aimPower > 999) {
                  aimPower = 999;
               }

               if (!canHitTarget(aimAngle, aimPower, dx, dy)) {
                  aimAngle = this.worm.angle;
                  aimPower = this.worm.power - 10;
                  if (aimPower < 10) {
                     aimPower = 10;
                  }

                  if (!canHitTarget(aimAngle, aimPower, dx, dy)) {
                     aimAngle = this.worm.angle;
                     aimPower = this.worm.power;
                     return false;
                  }
               }
            }
         }
      }

      return true;
   }

   /**
    * Random search for a plausible shot. The angle is (minAngle + M.random(angleRange)) / 100
    * radians, so 0, 314 spans about 0 to pi and 78, 157 about 0.78 to 2.35. Power is 10 +
    * M.random(990). It retries up to 50 times, and if every try is rejected the last candidate
    * stays in aimAngle and aimPower.
    */
   private void randomizeAim(int target, int minAngle, int angleRange) {
      int attempts = 0;

      boolean rejected;
      do {
         rejected = false;
         aimAngle = (float)(minAngle + M.random(angleRange)) / 100.0F;
         aimPower = 10 + M.random(990);
         Vector2 launch = Projectile.launchVector(aimAngle, aimPower);
         // velocity is the same object as launch, so the checks below see the x speed with wind
         // already added.
         Vector2 velocity = launch;
         launch.posX += Battle.wind;
         // Rejects shots that drift away from the target's side of the worm.
         if (target >= 0) {
            if (((Tank)Battle.tanks[target]).posX > this.worm.posX && velocity.posX < 0.0F) {
               rejected = true;
            } else if (((Tank)Battle.tanks[target]).posX < this.worm.posX && velocity.posX > 0.0F) {
               rejected = true;
            }
         }

         // Rejects x speeds under 4. It also rejects leftward shots below 75 degrees (1.309 rad)
         // and rightward shots above 105 degrees (1.833 rad).
         if (Math.abs(velocity.posX) < 4.0F) {
            rejected = true;
         } else if ((!(velocity.posX < 0.0F) || !(aimAngle < 1.3089969F)) && (!(velocity.posX > 0.0F) || !(aimAngle > 1.8325957F))) {
            // Rejects a repeat of the current aim (same power, angle within 0.05). Unless the worm
            // is buried, it also rejects a blocked muzzle.
            if (aimPower == this.worm.power && Math.abs(aimAngle - this.worm.angle) < 0.05) {
               rejected = true;
            } else if (!buried && !this.isPathClear(aimAngle)) {
               rejected = true;
            }
         } else {
            rejected = true;
         }
      } while(rejected && ++attempts < 50);

   }

   /**
    * Looks up the shot cache for the target offset. With a match, the aim becomes the entry's
    * power and bestAngle (possibly mirrored); otherwise randomizeAim runs across the full range.
    * The mode comes from profile[1], or profile[2] once attacked.
    */
   private void planShot(int[] profile, int dx, int dy) {
      int modeIndex = this.wasAttacked ? 2 : 1;
      byte side = this.worm.side;
      int mode = profile[modeIndex];
      float wind = Battle.wind;
      bestGroup = -1;
      bestSlot = -1;
      bestDistance = 99999999;
      int group;
      int limit;
      switch(mode) {
      // Mode 0 scans only the worm's own side group, up to its entryCounts.
      case 0:
         for(int slot = 0; slot < entryCounts[side]; slot++) {
            evaluateCacheEntry(side, slot, dx, dy, wind);
         }
      default:
         break;
      // Modes 1 and 2 scan all 8 groups and stop at the first empty slot (power -1). Mode 1 scans
      // entryCounts slots but at least minKeep; mode 2 scans all cacheSize slots. Any other mode
      // scans nothing.
      case 1:
      case 2:
         for(group = 0; group < 8; group++) {
            if (mode == 2) {
               limit = cacheSize;
            } else if (entryCounts[group] < minKeep) {
               limit = minKeep;
            } else {
               limit = entryCounts[group];
            }

            for(int slot = 0; slot < limit && cachePower[group][slot] >= 0; slot++) {
               evaluateCacheEntry(group, slot, dx, dy, wind);
            }
         }
      }

      // Encodes the match as group * stride + slot, so group 2 slot 7 gives 207; -1 means no entry
      // was found.
      int found = bestGroup == -1 ? -1 : bestGroup * stride + bestSlot;
      if (bestGroup != -1) {
         int power = cachePower[bestGroup][bestSlot];
         float angle = bestAngle;
         aimPower = power;
         aimAngle = angle;
      }

      if (found < 0) {
         if (found != -2) {
            this.randomizeAim(bestTarget, 0, 314);
         }
      } else {
         this.lastPower = aimPower;
         this.lastAngle = aimAngle;
      }

   }

   /**
    * Splits the reference angle into 45-degree bands and reports whether angle lies on the band's
    * chosen side. Below pi/4 and between pi/2 and 3pi/4 it wants a larger angle; otherwise a
    * smaller one. For example, reference 1.0 (between pi/4 and pi/2) accepts only angles under
    * 1.0.
    */
   private static boolean isInAimSector(float angle, float reference) {
      if (reference < 0.7853982F) {
         return angle > reference;
      } else if (reference < 1.5707964F) {
         return angle < reference;
      } else {
         return reference < 2.3561945F ? angle > reference : angle < reference;
      }
   }

   /**
    * Raises a shield when none is active (state 0). At levels 3 and 4 it also does so when energy
    * is below half. Lower levels replace the chosen shield slot on a coin flip for each further
    * shield; levels 3 and 4 keep the one with the highest durability. The chosen weapon id becomes
    * the state, energy is refilled and one unit of ammo is used.
    */
   public final void raiseShield() {
      int chosen = 0;
      boolean needed;
      if (this.worm.aiLevel == 4 || this.worm.aiLevel == 3) {
         needed = this.worm.state == 0 || this.worm.energy < this.worm.maxEnergy / 2;
      } else {
         needed = this.worm.state == 0;
      }

      if (needed) {
         boolean found = false;

         for(int slot = 0; slot < this.worm.weaponIds.length; slot++) {
            if (this.worm.weaponAmmo[slot] != 0 && WeaponData.isShield(this.worm.weaponIds[slot])) {
               if (found) {
                  if (this.worm.aiLevel != 4 && this.worm.aiLevel != 3) {
                     if (M.random(101) < 50) {
                        chosen = slot;
                     }
                  } else if (WeaponData.getShieldDurability(this.worm.weaponIds[chosen]) < WeaponData.getShieldDurability(this.worm.weaponIds[slot])) {
                     chosen = slot;
                  }
               } else {
                  found = true;
                  chosen = slot;
               }
            }
         }

         if (found) {
            this.worm.state = this.worm.weaponIds[chosen];
            this.worm.energy = this.worm.maxEnergy;
            this.worm.weaponAmmo[chosen]--;
         }
      }

   }

   /**
    * Draws power and angle around a stored shot: power offset by M.random(2 * spread + 1) -
    * spread, and angle by M.random(21) - 10 degrees. When the target is nearer than predicted, it
    * redraws rather than add power in the angle's sector. When the target is farther, it redraws
    * rather than cut power outside it. Results are clamped to 10..999 and 0..pi.
    */
   private static void nudgeAim(float angle, int power, int predicted, int dx, int spread) {
      do {
         aimPower = power + M.random(2 * spread + 1) - spread;
         aimAngle = angle + (float)Math.toRadians(M.random(21) - 10);
      } while(aimPower > power && isInAimSector(aimAngle, angle) && Math.abs(dx) < Math.abs(predicted)
            || aimPower < power && !isInAimSector(aimAngle, angle) && Math.abs(dx) > Math.abs(predicted));

      if (aimPower > 999) {
         aimPower = 999;
      }

      if (aimPower < 10) {
         aimPower = 10;
      }

      if (aimAngle > 3.1415927F) {
         aimAngle = 3.1415927F;
      }

      if (aimAngle < 0.0F) {
         aimAngle = 0.0F;
      }
   }

   /**
    * For each living opponent, compares this turn's cache entries of the worm's side against the
    * stored best shot. The target point is the tank x + 10. With no stored shot, the first entry
    * whose dx has the same sign is taken. Otherwise an entry replaces it when its cached dx is at
    * least as close to the target as the stored shot's predicted landing. Returns whether
    * bestTarget's entry changed.
    */
   private boolean cacheHitsTargets(Vector2 origin) {
      boolean bestTargetUpdated = false;

      for(int index = 0; index < Battle.tanks.length; index++) {
         if (Battle.tanks[index] != this.worm && Battle.tanks[index].health > 0) {
            int dx = ((Tank)Battle.tanks[index]).posX + 10 - (int)origin.posX;
            int dy = ((Tank)Battle.tanks[index]).posY - (int)origin.posY;

            for(int slot = 0; slot < usedSlots[this.worm.side]; slot++) {
               int landing;
               if (this.targets[index] == -1 && cacheDx[this.worm.side][slot] * dx > 0) {
                  this.targets[index] = cachePower[this.worm.side][slot];
                  this.angles[index] = cacheAngle[this.worm.side][slot];
                  if (index == bestTarget) {
                     bestTargetUpdated = true;
                  }
               } else if (this.lobFlags[index]) {
                  landing = predictNearLanding(this.angles[index], this.targets[index], dy);
                  if (Math.abs(cacheDx[this.worm.side][slot] - dx) <= Math.abs(landing - dx)) {
                     this.targets[index] = cachePower[this.worm.side][slot];
                     this.angles[index] = cacheAngle[this.worm.side][slot];
                     this.lobFlags[index] = cacheLob[this.worm.side][slot];
                     if (index == bestTarget) {
                        bestTargetUpdated = true;
                     }
                  }
               } else {
                  landing = predictFarLanding(this.angles[index], this.targets[index], dy);
                  if (Math.abs(cacheDx[this.worm.side][slot] - dx) <= Math.abs(landing - dx)) {
                     this.targets[index] = cachePower[this.worm.side][slot];
                     this.angles[index] = cacheAngle[this.worm.side][slot];
                     this.lobFlags[index] = cacheLob[this.worm.side][slot];
                     if (index == bestTarget) {
                        bestTargetUpdated = true;
                     }
                  }
               }
            }
         }
      }

      return bestTargetUpdated;
   }

   /**
    * Scores the current aimAngle and aimPower against each living opponent's stored shot. The far
    * estimate is used only when dy > 0 and stores lobFlags false; the near estimate is always
    * checked and stores true. A tie replaces the stored shot, because the test is <=. Returns
    * whether bestTarget's entry changed.
    */
   private boolean cacheHitsAlt(Vector2 origin) {
      boolean bestTargetUpdated = false;

      for(int index = 0; index < Battle.tanks.length; index++) {
         if (Battle.tanks[index] != this.worm && Battle.tanks[index].health > 0) {
            int dx = ((Tank)Battle.tanks[index]).posX + 10 - (int)origin.posX;
            int dy = ((Tank)Battle.tanks[index]).posY - (int)origin.posY;
            if (dy > 0) {
               int farLanding = predictFarLanding(aimAngle, aimPower, dy);
               if (this.targets[index] == -1 && farLanding * dx > 0) {
                  this.targets[index] = aimPower;
                  this.angles[index] = aimAngle;
                  this.lobFlags[index] = false;
                  if (index == bestTarget) {
                     bestTargetUpdated = true;
                  }
               } else {
                  int storedLanding;
                  if (this.lobFlags[index]) {
                     storedLanding = predictNearLanding(this.angles[index], this.targets[index], dy);
                  } else {
                     storedLanding = predictFarLanding(this.angles[index], this.targets[index], dy);
                  }

                  if (Math.abs(farLanding - dx) <= Math.abs(storedLanding - dx)) {
                     this.targets[index] = aimPower;
                     this.angles[index] = aimAngle;
                     this.lobFlags[index] = false;
                     if (index == bestTarget) {
                        bestTargetUpdated = true;
                     }
                  }
               }
            }

            // Runs after the far check, so an empty slot just filled with the far result is then
            // weighed against the near landing of the same aim.
            int nearLanding = predictNearLanding(aimAngle, aimPower, dy);
            if (this.targets[index] == -1) {
               this.targets[index] = aimPower;
               this.angles[index] = aimAngle;
               this.lobFlags[index] = true;
               if (index == bestTarget) {
                  bestTargetUpdated = true;
               }
            } else {
               int storedLanding;
               if (!this.lobFlags[index]) {
                  storedLanding = predictFarLanding(this.angles[index], this.targets[index], dy);
               } else {
                  storedLanding = predictNearLanding(this.angles[index], this.targets[index], dy);
               }

               if (Math.abs(nearLanding - dx) <= Math.abs(storedLanding - dx)) {
                  this.targets[index] = aimPower;
                  this.angles[index] = aimAngle;
                  this.lobFlags[index] = true;
                  if (index == bestTarget) {
                     bestTargetUpdated = true;
                  }
               }
            }
         }
      }

      return bestTargetUpdated;
   }

   /**
    * Sets hitReady if the current aim is predicted to land. If the muzzle is blocked, it clears
    * hitReady and selects weapon 5, then 6, then 31, else 1. It returns true so that the caller
    * jumps to phase 8 and skips the weapon choice of phase 5.
    */
   private boolean retryAimIfBlocked(int dx, int dy) {
      if (!hitReady) {
         hitReady = canHitTarget(aimAngle, aimPower, dx, dy);
      }

      if (!this.isPathClear(aimAngle)) {
         hitReady = false;
         int slot = this.worm.indexOfWeapon(5);
         if (slot < 0) {
            slot = this.worm.indexOfWeapon(6);
         }

         if (slot < 0) {
            slot = this.worm.indexOfWeapon(31);
         }

         if (slot >= 0) {
            this.worm.cursor = slot;
         } else {
            this.worm.cursor = this.worm.indexOfWeapon(1);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Advances one step of the turn; it returns true only when phase 8 finishes aiming, and also
    * for any unhandled phase. The usual order is 0, 1, 2 (only while driving), 4, 6, 5, then 8.
    * Phase 9 replaces 4 to 6 when buried, and phase 4 or retryAimIfBlocked can jump straight to 8.
    */
   public final boolean updateTurn(float delta, int[] profile) {
      switch(this.phase) {
      case 0: {
         // Ten probe directions from pi/10 to pi; three open ones are enough to stop and treat the
         // worm as not enclosed.
         float[] probeAngles = new float[]{0.31415927F, 0.62831855F, 0.9424778F, 1.2566371F, 1.5707964F, 1.8849556F, 2.1991148F, 2.5132742F, 2.8274333F, 3.1415927F};
         int openCount = 0;
         boolean enclosed = true;

         for(int probe = 0; probe < probeAngles.length; probe++) {
            Vector2 point = Tank.muzzlePosition(this.worm, Tank.rotationVector(probeAngles[probe]));
            if (Battle.getCell((int)point.posX, (int)point.posY) == 0) {
               openCount++;
            }

            if (openCount == 3) {
               enclosed = false;
               break;
            }
         }

         buried = enclosed;
         // Chance rule used throughout: 1 means always, n > 1 acts only when M.random(n) returns
         // 1, and 0 skips.
         if (profile[3] == 1 || profile[3] > 1 && M.random(profile[3]) == 1) {
            this.raiseShield();
         }

         this.phase = 1;
         return false;
      }
      case 1:
         powerDelta = 0;
         // aimPower is borrowed as a health floor while driving. With health 80 and profile[6] 90,
         // driving stops once health drops below 72.
         aimPower = this.worm.health;
         // Drives only when profile[4] is not 1 or the worm was attacked or is buried, and when
         // fuel is held and the profile[5] chance passes.
         if ((profile[4] != 1 || this.wasAttacked || buried) && this.worm.fuelIndex >= 0 && this.worm.weaponAmmo[this.worm.fuelIndex] > 0
               && (profile[5] == 1 || profile[5] > 1 && M.random(profile[5]) == 1)) {
            aimPower = this.worm.health * profile[6] / 100;
            // Signed distance from M.random(2 * fuel) - fuel, so its sign picks the direction. A
            // result of 0 skips driving.
            powerDelta = M.random(this.worm.weaponAmmo[this.worm.fuelIndex] << 1) - this.worm.weaponAmmo[this.worm.fuelIndex];
         }

         if (powerDelta == 0) {
            if (buried) {
               this.phase = 9;
            } else {
               this.phase = 4;
            }
         } else {
            this.phase = 2;
         }

         return false;
      case 2: {
         // Moves at most 250 * delta per call and no farther than the distance left. It finishes
         // when health falls below the floor or the x position did not change.
         float step = delta * 250.0F;
         if (step > (float)Math.abs(powerDelta)) {
            step = (float)Math.abs(powerDelta);
         }

         if (powerDelta < 0) {
            step = -step;
         }

         bestStartX = (long)this.worm.posX;
         this.worm.moveHorizontal(step);
         boolean finished;
         if (this.worm.health < aimPower) {
            finished = true;
         } else if (this.worm.posX == bestStartX) {
            finished = true;
         } else {
            // Subtracts the distance actually covered, so powerDelta shrinks toward 0 as the worm
            // moves.
            powerDelta = (int)((long)powerDelta - ((long)this.worm.posX - bestStartX));
            Battle.centerOnTank(Battle.currentTank);
            finished = false;
         }

         if (finished) {
            Battle.finishRide();
            if (buried) {
               this.phase = 9;
            } else {
               this.phase = 4;
            }
         }

         return false;
      }
      case 4: {
         // lastShotHit becomes true for a living marked opponent, but a living marked worm met
         // first in index order stops the loop with false.
         lastShotHit = false;
         for(int index = 0; index < Battle.tanks.length; index++) {
            if (this.markedTargets[index] && Battle.tanks[index].health > 0) {
               if (Battle.tanks[index] == this.worm) {
                  lastShotHit = false;
                  break;
               }

               lastShotHit = true;
            }
         }

         // bestStartX serves here as the best score so far, starting at 0, so only positive scores
         // pick a target when profile[7] is 3.
         bestStartX = 0L;

         for(int index = 0; index < Battle.tanks.length; index++) {
            if (Battle.tanks[index] == this.worm) {
               this.scores[index] = 0;
            } else {
               // Score is health, plus shield durability, plus 800 minus x distance, plus (600
               // minus y distance) / 4, plus 100 per hit, plus 33 per kill outside battle mode 1.
               // Health 100, no shield, 300 x, 40 y, 2 hits and 1 kill gives 100 + 500 + 140 + 200
               // + 33 = 973.
               this.scores[index] = Battle.tanks[index].health;
               if (Battle.tanks[index].health != 0) {
                  if (Battle.tanks[index].state != 0) {
                     this.scores[index] += WeaponData.getShieldDurability(Battle.tanks[index].state);
                  }

                  this.scores[index] += 800 - Math.abs(((Tank)Battle.tanks[index]).posX - this.worm.posX);
                  this.scores[index] += (600 - Math.abs(((Tank)Battle.tanks[index]).posY - this.worm.posY)) / 4;
                  this.scores[index] += this.hitCounts[index] * 100;
                  if (GameScreen.battleMode != 1) {
                     this.scores[index] += Battle.tanks[index].kills * 33;
                  }

                  if (profile[7] == 3 && (long)this.scores[index] > bestStartX) {
                     bestTarget = index;
                     bestStartX = (long)this.scores[index];
                  }
               }
            }
         }

         // In battle mode 1 an even side aims at tank 0; otherwise profile[7] selects the rule.
         if (GameScreen.battleMode == 1 && this.worm.side % 2 == 0) {
            bestTarget = 0;
         } else {
            int candidate;
            int bestValue;
            selection:
            switch(profile[7]) {
            case 0:
               bestTarget = this.pickRandomTarget();
               break;
            case 1:
               bestTarget = this.findNearestTarget();
               break;
            // Rule 2 ranks by points + 200 per kill - 300 per self destruction, requiring health
            // above 1 and a nonzero value. A living tank 0 starts with 150 per medal added, unless
            // battle mode is 3. It falls back to the nearest opponent.
            case 2:
               candidate = -1;
               bestValue = 0;
               if (Battle.tanks[0].health > 0 && GameScreen.battleMode != 3) {
                  candidate = 0;
                  bestValue = Battle.tanks[0].points + Battle.tanks[0].kills * 200 - Battle.tanks[0].selfDestructions * 300 + PlayerProgress.medal * 150;
               }

               for(int index = 0; index < Battle.tanks.length; index++) {
                  int value;
                  if (Battle.tanks[index] != this.worm && Battle.tanks[index].health > 1
                        && (value = Battle.tanks[index].points + Battle.tanks[index].kills * 200 - Battle.tanks[index].selfDestructions * 300) != 0
                        && (candidate == -1 || value > bestValue)) {
                     bestValue = value;
                     candidate = index;
                  }
               }

               if (candidate == -1) {
                  candidate = this.findNearestTarget();
               }

               bestTarget = candidate;
               break;
            case 3:
               break;
            // Rules above 3: the first living opponent with aiLevel 0, else the highest score,
            // else the nearest.
            default:
               for(int index = 0; index < Battle.tanks.length; index++) {
                  if (Battle.tanks[index] != this.worm && Battle.tanks[index].health > 1 && Battle.tanks[index].aiLevel == 0) {
                     bestTarget = index;
                     break selection;
                  }
               }

               candidate = -1;
               bestValue = 0;

               for(int index = 0; index < Battle.tanks.length; index++) {
                  if (Battle.tanks[index] != this.worm && Battle.tanks[index].health > 1 && (candidate == -1 || this.scores[index] > bestValue)) {
                     bestValue = this.scores[index];
                     candidate = index;
                  }
               }

               if (candidate == -1) {
                  candidate = this.findNearestTarget();
               }

               bestTarget = candidate;
            }
         }

         if (Battle.endState != 2) {
            Battle.setAction(2, 500);
         }

         // After a miss, the profile[22] chance can give a 45-degree shot toward the target at
         // full power 999. That needs weapon 29 and weapon 4 or 3, and it goes straight to turning
         // the barrel.
         if (!lastShotHit && profile[22] > 1 && M.random(profile[22]) == 1) {
            boolean aimed = false;
            if (this.worm.indexOfWeapon(29) >= 0) {
               int slot = this.worm.indexOfWeapon(4);
               if (slot < 0) {
                  slot = this.worm.indexOfWeapon(3);
               }

               if (slot >= 0) {
                  if (((Tank)Battle.tanks[bestTarget]).posX < this.worm.posX) {
                     aimAngle = 2.3561945F;
                  } else {
                     aimAngle = 0.7853982F;
                  }

                  aimPower = 999;
                  aimed = true;
               }
            }

            if (aimed) {
               this.phase = 8;
               return false;
            }
         }

         // Rule 1 also clears the drive distance; every rule then continues with aiming in phase
         // 6.
         switch(profile[0]) {
         case 1:
            powerDelta = 0;
         default:
            this.phase = 6;
            return false;
         }
      }
      case 5: {
         int kindIndex;
         int minCostIndex;
         // Once a hit is expected, profile indexes 10 and 11 choose the weapon rule and minimum
         // damage, and tech weapons are allowed; otherwise indexes 8 and 9.
         if (hitReady) {
            kindIndex = 10;
            minCostIndex = 11;
         } else {
            kindIndex = 8;
            minCostIndex = 9;
         }

         switch(profile[kindIndex]) {
         // Redraws up to 3 times while the returned slot index is 1.
         case 1: {
            int attempts = 0;
            int choice;
            do {
               choice = this.pickWeaponSlot(profile[minCostIndex], hitReady);
            } while(++attempts < 3 && choice == 1);

            this.worm.cursor = choice;
            break;
         }
         case 2:
            this.worm.cursor = this.pickWeaponSlot(profile[minCostIndex], hitReady);
            break;
         // Up to 10 draws, keeping the largest blast power and stopping once a draw exceeds
         // profile[15]. Case 4 mirrors this, keeping the smallest and stopping once one falls
         // below profile[15].
         case 3: {
            int attempts = 0;
            int bestPower = -100;
            int bestChoice = -1;
            int choice;
            do {
               choice = this.pickWeaponSlot(profile[minCostIndex], hitReady);
               attempts++;
               if (bestPower < WeaponData.getBlastPower(this.worm.weaponIds[choice])) {
                  bestPower = WeaponData.getBlastPower(this.worm.weaponIds[choice]);
                  bestChoice = choice;
               }
            } while(attempts < 10 && WeaponData.getBlastPower(this.worm.weaponIds[choice]) <= profile[15]);

            if (bestChoice == -1) {
               bestChoice = this.worm.indexOfWeapon(1);
            }

            this.worm.cursor = bestChoice;
            break;
         }
         case 4: {
            int attempts = 0;
            int bestPower = 9999999;
            int bestChoice = -1;
            int choice;
            do {
               choice = this.pickWeaponSlot(profile[minCostIndex], hitReady);
               attempts++;
               if (bestPower > WeaponData.getBlastPower(this.worm.weaponIds[choice])) {
                  bestPower = WeaponData.getBlastPower(this.worm.weaponIds[choice]);
                  bestChoice = choice;
               }
            } while(attempts < 10 && WeaponData.getBlastPower(this.worm.weaponIds[choice]) >= profile[15]);

            if (bestChoice == -1) {
               bestChoice = this.worm.indexOfWeapon(1);
            }

            this.worm.cursor = bestChoice;
            break;
         }
         // Prefers weapon 22, then weapon 8, then weapon 1.
         case 5: {
            int slot = this.worm.indexOfWeapon(22);
            if (slot < 0) {
               slot = this.worm.indexOfWeapon(8);
            }

            if (slot < 0) {
               slot = this.worm.indexOfWeapon(1);
            }

            this.worm.cursor = slot;
            break;
         }
         default:
            this.worm.cursor = this.worm.indexOfWeapon(1);
            break;
         }

         this.phase = 8;
         return false;
      }
      case 6:
         switch(profile[0]) {
         case 1: {
            // The target point is the tank x + 10, measured from the muzzle at the current aim.
            Vector2 origin = Tank.muzzlePosition(this.worm, this.worm.aim);
            int predicted = 0;
            int dx = ((Tank)Battle.tanks[bestTarget]).posX + 10 - (int)origin.posX;
            int dy = ((Tank)Battle.tanks[bestTarget]).posY - (int)origin.posY;
            boolean cachedHit = false;
            boolean improved = false;
            hitReady = false;
            // After a hit, only small changes around the current aim are tried.
            if (lastShotHit) {
               hitReady = this.tryNearbyAim(dx, dy);
            } else {
               if (usedSlots[this.worm.side] != 0) {
                  int slot;
                  // Looks for the cache entry fired at exactly the current angle, using slot 0
                  // when none matches.
                  for(slot = 0; slot < usedSlots[this.worm.side] && this.worm.angle != cacheAngle[this.worm.side][slot]; slot++) {
                  }

                  if (usedSlots[this.worm.side] == slot) {
                     slot = 0;
                  }

                  aimPower = this.worm.power;
                  aimAngle = this.worm.angle;
                  // The current aim is kept as ready only when it is predicted to hit and that
                  // cache entry's |dx| is at most half the target's |dx|.
                  if (canHitTarget(aimAngle, aimPower, dx, dy)) {
                     if (Math.abs(cacheDx[this.worm.side][slot]) > Math.abs(dx) / 2) {
                        if (cacheDy[this.worm.side][slot] < dy) {
                        }
                     } else {
                        cachedHit = true;
                        hitReady = true;
                     }
                  } else if (this.cacheHitsTargets(origin)) {
                     improved = true;
                  }
               }

               if (!cachedHit) {
                  int tries;
                  if (this.wasAttacked) {
                     tries = profile[13];
                  } else {
                     tries = profile[12];
                  }

                  if (tries <= 0) {
                     tries = 1;
                  }

                  // -2: steep retry, -1: full random retry, otherwise the power spread around the stored shot
                  int spread;
                  // A steep stored shot at a target more above or below than sideways gets the
                  // narrow random range. A stored shot whose predicted landing lies on the
                  // target's side gets a spread of the miss distance. Anything else gets a full
                  // random search.
                  if (this.targets[bestTarget] != -1) {
                     if (Math.abs(dx) < Math.abs(dy) && (this.angles[bestTarget] < 0.7853982F || this.angles[bestTarget] > 2.3561945F)) {
                        spread = -2;
                     } else if ((predicted = predictNearLanding(this.angles[bestTarget], this.targets[bestTarget], dy)) * dx >= 0) {
                        spread = Math.abs(dx - predicted);
                     } else {
                        spread = -1;
                     }
                  } else {
                     spread = -1;
                  }

                  for(; tries > 0; tries--) {
                     if (spread == -2) {
                        this.randomizeAim(bestTarget, 78, 157);
                     } else if (spread == -1) {
                        this.randomizeAim(bestTarget, 0, 314);
                     } else {
                        // Each try draws around the stored best shot. cacheHitsAlt then keeps any
                        // draw that lands closer, and the best stored shot becomes the aim at the
                        // end.
                        nudgeAim(this.angles[bestTarget], this.targets[bestTarget], predicted, dx, spread);
                     }

                     if (this.cacheHitsAlt(origin)) {
                        improved = true;
                     }
                  }

                  if (improved) {
                     aimPower = this.targets[bestTarget];
                     aimAngle = this.angles[bestTarget];
                  }
               }

               if (this.retryAimIfBlocked(dx, dy)) {
                  this.phase = 8;
                  return false;
               }
            }

            this.phase = 5;
            return false;
         }
         case 2: {
            Vector2 origin = Tank.muzzlePosition(this.worm, this.worm.aim);
            int dx = ((Tank)Battle.tanks[bestTarget]).posX + 10 - (int)origin.posX;
            int dy = ((Tank)Battle.tanks[bestTarget]).posY - (int)origin.posY;
            boolean cachedHit = false;
            boolean improved = false;
            hitReady = false;
            if (lastShotHit) {
               hitReady = this.tryNearbyAim(dx, dy);
            } else {
               if (usedSlots[this.worm.side] != 0) {
                  int slot;
                  for(slot = 0; slot < usedSlots[this.worm.side] && this.worm.angle != cacheAngle[this.worm.side][slot]; slot++) {
                  }

                  if (usedSlots[this.worm.side] == slot) {
                     slot = 0;
                  }

                  aimPower = this.worm.power;
                  aimAngle = this.worm.angle;
                  if (canHitTarget(aimAngle, aimPower, dx, dy)) {
                     if (Math.abs(cacheDx[this.worm.side][slot]) > Math.abs(dx) / 2) {
                        if (cacheDy[this.worm.side][slot] < dy) {
                        }
                     } else {
                        cachedHit = true;
                        hitReady = true;
                     }
                  } else if (this.cacheHitsTargets(origin)) {
                     improved = true;
                  }
               }

               if (!cachedHit) {
                  // Starts from planShot's cache-based aim and records it as a candidate before
                  // the random tries.
                  this.planShot(profile, dx, dy);
                  if (this.cacheHitsAlt(origin)) {
                     improved = true;
                  }

                  int tries;
                  if (this.wasAttacked) {
                     tries = profile[13];
                  } else {
                     tries = profile[12];
                  }

                  if (tries <= 0) {
                     tries = 1;
                  }

                  int spread;
                  if (this.targets[bestTarget] != -1) {
                     if (Math.abs(dx) < Math.abs(dy) && (this.angles[bestTarget] < 0.7853982F || this.angles[bestTarget] > 2.3561945F)) {
                        spread = -2;
                     } else {
                        int predicted;
                        if ((predicted = predictNearLanding(this.angles[bestTarget], this.targets[bestTarget], dy)) * dx >= 0) {
                           spread = Math.abs(dx - predicted);
                        } else {
                           spread = -1;
                        }
                     }
                  } else {
                     spread = -1;
                  }

                  for(; tries > 0; tries--) {
                     if (spread == -2) {
                        this.randomizeAim(bestTarget, 78, 157);
                     } else if (spread == -1) {
                        this.randomizeAim(bestTarget, 0, 314);
                     } else {
                        // Same draw as nudgeAim but with no sector check, clamped to the same
                        // ranges.
                        aimPower = this.targets[bestTarget] + M.random(2 * spread + 1) - spread;
                        aimAngle = this.angles[bestTarget] + (float)Math.toRadians(M.random(21) - 10);
                        if (aimPower > 999) {
                           aimPower = 999;
                        }

                        if (aimPower < 10) {
                           aimPower = 10;
                        }

                        if (aimAngle > 3.1415927F) {
                           aimAngle = 3.1415927F;
                        }

                        if (aimAngle < 0.0F) {
                           aimAngle = 0.0F;
                        }
                     }

                     if (this.cacheHitsAlt(origin)) {
                        improved = true;
                     }
                  }

                  if (improved) {
                     aimPower = this.targets[bestTarget];
                     aimAngle = this.angles[bestTarget];
                  }
               }

               if (this.retryAimIfBlocked(dx, dy)) {
                  this.phase = 8;
                  return false;
               }
            }

            this.phase = 5;
            return false;
         }
         case 3: {
            Vector2 origin = Tank.muzzlePosition(this.worm, this.worm.aim);
            int dx = ((Tank)Battle.tanks[bestTarget]).posX + 10 - (int)origin.posX;
            int dy = ((Tank)Battle.tanks[bestTarget]).posY - (int)origin.posY;
            boolean cachedHit = false;
            hitReady = false;
            if (lastShotHit) {
               hitReady = this.tryNearbyAim(dx, dy);
            } else {
               if (usedSlots[this.worm.side] != 0) {
                  int slot;
                  for(slot = 0; slot < usedSlots[this.worm.side] && this.worm.angle != cacheAngle[this.worm.side][slot]; slot++) {
                  }

                  if (usedSlots[this.worm.side] == slot) {
                     slot = 0;
                  }

                  aimPower = this.worm.power;
                  aimAngle = this.worm.angle;
                  if (canHitTarget(aimAngle, aimPower, dx, dy)) {
                     if (Math.abs(cacheDx[this.worm.side][slot]) > Math.abs(dx) / 2) {
                        if (cacheDy[this.worm.side][slot] < dy) {
                        }
                     } else {
                        cachedHit = true;
                        hitReady = true;
                     }
                  }
               }

               if (!cachedHit) {
                  // Takes the cache aim and, if it misses, makes one correction based on whichever
                  // landing estimate is nearer the target.
                  this.planShot(profile, dx, dy);
                  if (!canHitTarget(aimAngle, aimPower, dx, dy)) {
                     int predicted = predictNearLanding(aimAngle, aimPower, dy);
                     if (dy > 0) {
                        int farLanding = predictFarLanding(aimAngle, aimPower, dy);
                        if (Math.abs(dx - predicted) > Math.abs(dx - farLanding)) {
                           predicted = farLanding;
                        }
                     }

                     int spread;
                     if (predicted * dx >= 0) {
                        spread = Math.abs(dx - predicted);
                     } else {
                        spread = -1;
                     }

                     if (spread == -2) {
                        this.randomizeAim(bestTarget, 78, 157);
                     } else if (spread == -1) {
                        this.randomizeAim(bestTarget, 0, 314);
                     } else {
                        nudgeAim(aimAngle, aimPower, predicted, dx, spread);
                     }
                  }
               }

               if (this.retryAimIfBlocked(dx, dy)) {
                  this.phase = 8;
                  return false;
               }
            }

            this.phase = 5;
            return false;
         }
         // No cache use: the best of up to profile[12] or profile[13] random shots. It keeps the
         // first one predicted to land, or else the one whose landing magnitude is closest to
         // |dx|.
         default: {
            Vector2 origin = Tank.muzzlePosition(this.worm, this.worm.aim);
            int dx = ((Tank)Battle.tanks[bestTarget]).posX + 10 - (int)origin.posX;
            int dy = ((Tank)Battle.tanks[bestTarget]).posY - (int)origin.posY;
            boolean cachedHit = false;
            hitReady = false;
            if (lastShotHit) {
               hitReady = this.tryNearbyAim(dx, dy);
            } else {
               if (usedSlots[this.worm.side] != 0) {
                  int slot;
                  for(slot = 0; slot < usedSlots[this.worm.side] && this.worm.angle != cacheAngle[this.worm.side][slot]; slot++) {
                  }

                  if (usedSlots[this.worm.side] == slot) {
                     slot = 0;
                  }

                  aimPower = this.worm.power;
                  aimAngle = this.worm.angle;
                  if (canHitTarget(aimAngle, aimPower, dx, dy)) {
                     if (Math.abs(cacheDx[this.worm.side][slot]) > Math.abs(dx) / 2) {
                        if (cacheDy[this.worm.side][slot] < dy) {
                        }
                     } else {
                        cachedHit = true;
                        hitReady = true;
                     }
                  }
               }

               if (!cachedHit) {
                  int tries;
                  if (this.wasAttacked) {
                     tries = profile[13];
                  } else {
                     tries = profile[12];
                  }

                  int closestMiss = -1;
                  int chosenPower = 0;
                  float chosenAngle = 0.0F;
                  if (tries <= 0) {
                     tries = 1;
                  }

                  for(; tries > 0; tries--) {
                     this.randomizeAim(bestTarget, 0, 314);
                     int farLanding;
                     if (dy > 0) {
                        farLanding = predictFarLanding(aimAngle, aimPower, dy);
                     } else {
                        // A large sentinel keeps the far landing out of the hit test when the
                        // target is not below the muzzle.
                        farLanding = 999999999;
                     }

                     int nearLanding;
                     if (Math.abs(nearLanding = predictNearLanding(aimAngle, aimPower, dy)) >= Math.abs(dx) - 10
                           && Math.abs(nearLanding) <= Math.abs(dx) + 10 || dy > 0
                           && Math.abs(farLanding) >= Math.abs(dx) - 10
                           && Math.abs(farLanding) <= Math.abs(dx) + 10) {
                        chosenAngle = aimAngle;
                        chosenPower = aimPower;
                        hitReady = true;
                        break;
                     }

                     if (closestMiss == -1) {
                        closestMiss = Math.abs(Math.abs(nearLanding) - Math.abs(dx));
                        chosenAngle = aimAngle;
                        chosenPower = aimPower;
                     } else if (Math.abs(Math.abs(nearLanding) - Math.abs(dx)) < closestMiss) {
                        closestMiss = Math.abs(Math.abs(nearLanding) - Math.abs(dx));
                        chosenAngle = aimAngle;
                        chosenPower = aimPower;
                     }

                     if (dy > 0 && Math.abs(Math.abs(farLanding) - Math.abs(dx)) < closestMiss) {
                        closestMiss = Math.abs(Math.abs(farLanding) - Math.abs(dx));
                        chosenAngle = aimAngle;
                        chosenPower = aimPower;
                     }
                  }

                  aimPower = chosenPower;
                  aimAngle = chosenAngle;
               }

               if (this.retryAimIfBlocked(dx, dy)) {
                  this.phase = 8;
                  return false;
               }
            }

            this.phase = 5;
            return false;
         }
         }
      case 7: {
         int slot;
         // Switches on weapon 19 when it is owned and inactive, energy is under 100 and ammo is
         // left; this refills energy and uses one unit.
         if ((slot = this.worm.indexOfWeapon(19)) >= 0 && this.worm.state != 19 && this.worm.energy < 100 && this.worm.weaponAmmo[slot] != 0) {
            this.worm.state = 19;
            this.worm.energy = this.worm.maxEnergy;
            this.worm.weaponAmmo[slot]--;
         }

         boolean aimed;
         // With weapon 19 active it fires straight up (pi/2) at power 10. Above 125 energy it uses
         // weapon 9 or 8; above 25 energy it uses weapon 2, or slot 0 when that is not owned.
         if (this.worm.state == 19) {
            if (this.worm.energy > 125 && (this.worm.indexOfWeapon(9) >= 0 || this.worm.indexOfWeapon(8) >= 0)) {
               int weaponSlot;
               if ((weaponSlot = this.worm.indexOfWeapon(9)) >= 0) {
                  this.worm.cursor = weaponSlot;
               } else {
                  this.worm.cursor = this.worm.indexOfWeapon(8);
               }

               aimAngle = 1.5707964F;
               aimPower = 10;
               aimed = true;
            } else if (this.worm.energy > 25) {
               int weaponSlot;
               if ((weaponSlot = this.worm.indexOfWeapon(2)) >= 0) {
                  this.worm.cursor = weaponSlot;
               } else {
                  this.worm.cursor = 0;
               }

               aimAngle = 1.5707964F;
               aimPower = 10;
               aimed = true;
            } else {
               aimed = false;
            }
         } else {
            aimed = false;
         }

         if (aimed) {
            this.phase = 8;
            return false;
         }

         // Fallback: slot 0 at 45 degrees and power 300, turned to 135 degrees when the target is
         // to the left.
         this.worm.cursor = 0;
         aimAngle = 0.7853982F;
         aimPower = 300;
         if (bestTarget >= 0) {
            if (((Tank)Battle.tanks[bestTarget]).posX > this.worm.posX && aimAngle > 1.5707963267948966) {
               aimAngle = (float)((double)aimAngle - 1.5707963267948966);
            } else if (((Tank)Battle.tanks[bestTarget]).posX < this.worm.posX && aimAngle < 1.5707963267948966) {
               aimAngle = (float)((double)aimAngle + 1.5707963267948966);
            }
         }

         this.phase = 8;
         return false;
      }
      case 8: {
         // Turns at most delta radians and changes power by 250 * delta (at least 1) per call,
         // snapping to the aim once within one step.
         float angleStep = delta;
         if (this.worm.angle != aimAngle) {
            if (Math.abs(this.worm.angle - aimAngle) < angleStep) {
               this.worm.angle = aimAngle;
            } else if (this.worm.angle > aimAngle) {
               this.worm.angle -= angleStep;
            } else {
               this.worm.angle += angleStep;
            }
         }

         if (this.worm.power != aimPower) {
            int powerStep = (int)(delta * 250.0F);
            if (powerStep <= 0) {
               powerStep = 1;
            }

            if (Math.abs(this.worm.power - aimPower) < powerStep) {
               this.worm.power = aimPower;
            } else if (this.worm.power > aimPower) {
               this.worm.power -= powerStep;
            } else {
               this.worm.power += powerStep;
            }
         }

         this.worm.updateAim();
         // When the aim is reached, the per-turn flags and marks are cleared and this side's shot
         // count restarts, since cacheHitsTargets reads only usedSlots entries.
         if (this.worm.power == aimPower && this.worm.angle == aimAngle) {
            this.phase = 0;
            this.hitSelf = false;
            this.wasAttacked = false;

            for(int index = 0; index < Battle.tanks.length; index++) {
               this.markedTargets[index] = false;
            }

            usedSlots[this.worm.side] = 0;
            return true;
         }

         return false;
      }
      case 9: {
         int slot;
         // Buried: prefers weapon 6, then 5, then 31, else 1. raiseShield is tried whenever 6 and
         // 5 are both missing, and the aim is random across the full range.
         if ((slot = this.worm.indexOfWeapon(6)) < 0) {
            slot = this.worm.indexOfWeapon(5);
         }

         if (slot < 0) {
            slot = this.worm.indexOfWeapon(31);
            this.raiseShield();
         }

         if (slot < 0) {
            slot = this.worm.indexOfWeapon(1);
         }

         this.worm.cursor = slot;

         this.randomizeAim(bestTarget, 0, 314);
         this.phase = 8;
         return false;
      }
      default:
         return true;
      }
   }

   /**
    * Detonates a remote shell over a living opponent. For types 3, 4 and 7 the shell x must be
    * inside the tank's 20-pixel span. Moving right (with wind), it fires past x + 5; moving left,
    * before x + 15.
    */
   private void detonateNear(int index, Projectile shell) {
      if (Battle.tanks[index].health <= 0 || Battle.tanks[index] == this.worm) {
         return;
      }

      switch(shell.type) {
      default:
         break;
      case 3:
      case 4:
      case 7:
         if (((Tank)Battle.tanks[index]).posX < shell.x && ((Tank)Battle.tanks[index]).posX + 20 > shell.x) {
            if (shell.velocity.posX + Battle.wind > 0.0F) {
               if (shell.x > ((Tank)Battle.tanks[index]).posX + 5) {
                  shell.detonate();
                  return;
               }
            } else if (shell.x < ((Tank)Battle.tanks[index]).posX + 15) {
               shell.detonate();
               return;
            }
         }
         break;
      case 23:
         // Type 23 uses a wider zone: both tank edges within 150 / 0.9, about 166.7 pixels, of the
         // shell.
         if (Math.abs(((Tank)Battle.tanks[index]).posX - shell.x) * 0.9F < 150.0F && Math.abs(((Tank)Battle.tanks[index]).posX + 20 - shell.x) * 0.9F < 150.0F) {
            if (shell.velocity.posX + Battle.wind > 0.0F) {
               if (shell.x > ((Tank)Battle.tanks[index]).posX + 5) {
                  shell.detonate();
               }
            } else if (shell.x < ((Tank)Battle.tanks[index]).posX + 15) {
               shell.detonate();
            }
         }
      }

   }

   /**
    * Only when the worm has remote detonation and profile[16] is set, and only for shells in state
    * 1. Mode 1 checks bestTarget, mode 2 every tank, and mode 3 bestTarget and tanks with aiLevel
    * 0.
    */
   public final void useRemoteDetonation(int[] profile) {
      if (this.worm.hasRemoteDetonation) {
         if (profile[16] != 0) {
            for(Projectile shell = Battle.shell; shell != null; shell = shell.next) {
               if (shell.state == 1) {
                  switch(profile[16]) {
                  case 1:
                     this.detonateNear(bestTarget, shell);
                     break;
                  case 2:
                     for(int index = 0; index < Battle.tanks.length; ++index) {
                        this.detonateNear(index, shell);
                     }
                     break;
                  case 3:
                     for(int index = 0; index < Battle.tanks.length; ++index) {
                        if (index == bestTarget || Battle.tanks[index].aiLevel == 0) {
                           this.detonateNear(index, shell);
                        }
                     }
                  }
               }
            }

         }
      }
   }

   /**
    * Each of weapons 25 to 29 is granted once on its own profile[17] to profile[21] chance.
    */
   public static void applyUpgrades(Tank tank, int[] profile) {
      if (profile[17] == 1 || profile[17] > 1 && M.random(profile[17]) == 1) {
         tank.addWeapon(25, 1);
      }

      if (profile[18] == 1 || profile[18] > 1 && M.random(profile[18]) == 1) {
         tank.addWeapon(26, 1);
      }

      if (profile[19] == 1 || profile[19] > 1 && M.random(profile[19]) == 1) {
         tank.addWeapon(27, 1);
      }

      if (profile[20] == 1 || profile[20] > 1 && M.random(profile[20]) == 1) {
         tank.addWeapon(28, 1);
      }

      if (profile[21] == 1 || profile[21] > 1 && M.random(profile[21]) == 1) {
         tank.addWeapon(29, 1);
      }

   }

   /**
    * Steps the head shell by 0.05 and moves to the next once it reaches state 5 or 6, returning
    * when the chain is empty.
    */
   public final void run() {
      while(queueHead != null) {
         queueHead.update(0.05F);
         if (queueHead.state == 5 || queueHead.state == 6) {
            queueHead = queueHead.nextShell();
         }
      }
   }

   public final void flagTarget(int index) {
      this.markedTargets[index] = true;
   }

   /**
    * A report on the worm itself only sets hitSelf; a report on any other tank marks the worm as
    * attacked and counts a hit on that tank.
    */
   public final void recordHit(int index) {
      if (Battle.tanks[index] == this.worm) {
         this.hitSelf = true;
      } else {
         this.wasAttacked = true;
         this.hitCounts[index]++;
      }

   }

   /**
    * Reads what writeState wrote, in the same order. The leading 4-byte number is read and
    * ignored. No tank count is stored, so Battle.tanks must have the same length as when the state
    * was written.
    */
   public final void readState(ByteArrayInputStream stream) {
      M.readNumber(stream, 4);

      for(int index = 0; index < Battle.tanks.length; ++index) {
         this.scores[index] = (int)M.readNumber(stream, 4);
         this.hitCounts[index] = (int)M.readNumber(stream, 4);
         // Flags are single bytes, and only the value 1 reads as true.
         this.markedTargets[index] = stream.read() == 1;
         this.angles[index] = M.readFloat(stream);
         this.targets[index] = (int)M.readNumber(stream, 4);
         this.lobFlags[index] = stream.read() == 1;
      }

      this.wasAttacked = stream.read() == 1;
      this.hitSelf = stream.read() == 1;
   }

   public final void writeState(ByteArrayOutputStream stream) {
      // A zero 4-byte header, then per tank score, hit count, mark byte, angle, power and lob
      // byte, then the attacked and self-hit bytes.
      M.writeNumber(stream, 0L, 4);

      for(int index = 0; index < Battle.tanks.length; ++index) {
         M.writeNumber(stream, (long)this.scores[index], 4);
         M.writeNumber(stream, (long)this.hitCounts[index], 4);
         if (this.markedTargets[index]) {
            stream.write(1);
         } else {
            stream.write(0);
         }

         M.writeFloat(stream, this.angles[index]);
         M.writeNumber(stream, (long)this.targets[index], 4);
         if (this.lobFlags[index]) {
            stream.write(1);
         } else {
            stream.write(0);
         }
      }

      if (this.wasAttacked) {
         stream.write(1);
      } else {
         stream.write(0);
      }

      if (this.hitSelf) {
         stream.write(1);
      } else {
         stream.write(0);
      }

   }

   /**
    * phase 4, flagTarget, recordHit, readState and writeState read these arrays, so they must not
    * run on this instance afterwards.
    */
   public final void releaseBuffers() {
      this.markedTargets = null;
      this.scores = null;
      this.hitCounts = null;
   }

   /**
    * Adds quantity packs of a weapon to the shopping list and returns their price; zero quantity
    * adds nothing. Units are quantity * pack size, merged into an existing entry for the same id.
    * Otherwise both parallel arrays grow by one at the end.
    */
   private static int buyItem(int weaponId, int quantity) {
      if (quantity == 0) {
         return 0;
      } else {
         int cost = WeaponData.getPrice(weaponId) * quantity;
         totalSpent += cost;
         int amount = quantity * WeaponData.getPackSize(weaponId);
         int[] grown;
         if (purchasedTypes != null) {
            for(int index = 0; index < purchasedTypes.length; ++index) {
               if (purchasedTypes[index] == weaponId) {
                  purchasedCounts[index] += amount;
                  return cost;
               }
            }
         }

         if (purchasedTypes == null) {
            grown = new int[1];
         } else {
            grown = new int[purchasedTypes.length + 1];
         }

         for(int index = 0; index < grown.length - 1; ++index) {
            grown[index] = purchasedTypes[index];
         }

         grown[grown.length - 1] = weaponId;
         purchasedTypes = grown;
         grown = new int[purchasedTypes.length];

         for(int index = 0; index < grown.length - 1; ++index) {
            grown[index] = purchasedCounts[index];
         }

         grown[grown.length - 1] = amount;
         purchasedCounts = grown;
         return cost;
      }
   }

   /**
    * Applies the list only when the tank's score covers totalSpent; the score is charged once and
    * each listed weapon is added with its units.
    */
   public static void applyBudget(Tank tank) {
      if (totalSpent <= tank.score) {
         if (purchasedTypes != null) {
            tank.score -= (long)totalSpent;

            for(int index = 0; index < purchasedTypes.length; ++index) {
               tank.addWeapon(purchasedTypes[index], purchasedCounts[index]);
            }

         }
      }
   }

   /**
    * Rebuilds the shopping list from scratch. budget is a local copy of the score, and the score
    * itself is charged later by applyBudget. The steps run in a fixed order: weapon 21, shields up
    * to 2, damaging ammo up to 20 units, any conventional ammo up to 50, then a top-up of weapon
    * 20.
    */
   public static void planPurchases(Tank tank, int mode) {
      purchasedTypes = null;
      purchasedCounts = null;
      totalSpent = 0;
      long budget = tank.score;
      int availableCount = 0;

      // Index 0 of WeaponData.weaponIds is skipped in both passes, so the counts and the filled
      // list match.
      for(int index = 1; index < WeaponData.weaponIds.length; ++index) {
         if (WeaponData.isAvailableToBuy(WeaponData.weaponIds[index], tank.aiLevel)) {
            ++availableCount;
         }
      }

      int[] available = new int[availableCount];
      int[] candidates = new int[availableCount];
      int filled = 0;

      for(int index = 1; index < WeaponData.weaponIds.length; ++index) {
         if (WeaponData.isAvailableToBuy(WeaponData.weaponIds[index], tank.aiLevel)) {
            available[filled++] = WeaponData.weaponIds[index];
         }
      }

      int shieldCount = 0;

      // Only slots with ammo of 0 or more count toward owned shields and damaging ammo.
      for(int slot = 0; slot < tank.weaponIds.length; ++slot) {
         if (tank.weaponAmmo[slot] >= 0 && WeaponData.isShield(tank.weaponIds[slot])) {
            shieldCount += tank.weaponAmmo[slot];
         }
      }

      int ammoCount = 0;

      for(int slot = 0; slot < tank.weaponIds.length; ++slot) {
         if (tank.weaponAmmo[slot] >= 0 && WeaponData.isConventional(tank.weaponIds[slot]) && WeaponData.getDamage(tank.weaponIds[slot], tank) > 0) {
            ammoCount += tank.weaponAmmo[slot];
         }
      }

      int slot21 = tank.indexOfWeapon(21);
      if (WeaponData.isAvailableToBuy(21, 0) && (slot21 < 0 || tank.weaponAmmo[slot21] < 3 || budget > 1500L)) {
         int amount;
         // Mode 0 tops weapon 21 up to its quantity when the budget is over 1500, or to 3
         // otherwise. Other modes buy 1 only when none is held. The amount shrinks to what the
         // budget can pay.
         if (mode == 0) {
            if (budget > 1500L) {
               amount = WeaponData.getQuantity(21, tank);
            } else {
               amount = 3;
            }

            if (slot21 >= 0) {
               amount -= tank.weaponAmmo[slot21];
            }
         } else if (slot21 >= 0 && tank.weaponAmmo[slot21] != 0) {
            amount = 0;
         } else {
            amount = 1;
         }

         if (amount > 0) {
            if (budget < (long)(amount * WeaponData.getPrice(21))) {
               amount = (int)budget / WeaponData.getPrice(21);
            }

            if (amount > 0) {
               budget -= (long)buyItem(21, amount);
            }
         }
      }

      // Shields are bought when none is held, or when fewer than 2 are held and ammo is plentiful
      // or the budget exceeds 15 of weapon 2's price. At most 8 random picks are made, priced
      // below the budget and not already held in enough ammo.
      if (shieldCount <= 0 || shieldCount < 2 && (ammoCount > 20 || budget > (long)(15 * WeaponData.getPrice(2)))) {
         int candidateCount = 0;

         for(int index = 0; index < available.length; ++index) {
            if (WeaponData.isShield(available[index]) && (long)WeaponData.getPrice(available[index]) < budget) {
               candidates[candidateCount++] = available[index];
            }
         }

         if (candidateCount > 0) {
            int attempts = 0;

            do {
               ++attempts;
               int pick = M.random(candidateCount);
               if (budget >= (long)WeaponData.getPrice(candidates[pick]) && !tank.hasEnoughAmmo(candidates[pick])) {
                  budget -= (long)buyItem(candidates[pick], 1);
                  ++shieldCount;
               }
            } while(shieldCount < 2 && attempts < 8);
         }
      }

      // Up to 80 random picks of damaging conventional weapons, each adding its pack size, until
      // 20 units are held.
      if (ammoCount < 20) {
         int candidateCount = 0;

         for(int index = 0; index < available.length; ++index) {
            if (WeaponData.isConventional(available[index]) && WeaponData.getDamage(available[index], tank) > 0 && (long)WeaponData.getPrice(available[index]) < budget) {
               candidates[candidateCount++] = available[index];
            }
         }

         if (candidateCount > 0) {
            int attempts = 0;

            do {
               ++attempts;
               int pick = M.random(candidateCount);
               if (budget >= (long)WeaponData.getPrice(candidates[pick]) && !tank.hasEnoughAmmo(candidates[pick])) {
                  budget -= (long)buyItem(candidates[pick], 1);
                  ammoCount += WeaponData.getPackSize(candidates[pick]);
               }
            } while(ammoCount < 20 && attempts < 80);
         }
      }

      // Up to 80 picks of any conventional weapon until 50 units, but only weapons the tank
      // already owns. Outside the default mode, weapons 3, 4 and 7 stop at 2 units without weapon
      // 29. Weapon 22 is skipped in mode 1 and capped at 3 in modes 2 to 4.
      if (ammoCount < 50) {
         int candidateCount = 0;

         for(int index = 0; index < available.length; ++index) {
            if (WeaponData.isConventional(available[index]) && (long)WeaponData.getPrice(available[index]) < budget) {
               candidates[candidateCount++] = available[index];
            }
         }

         if (candidateCount > 0) {
            int attempts = 0;

            do {
               ++attempts;
               int pick = M.random(candidateCount);
               if (budget >= (long)WeaponData.getPrice(candidates[pick])) {
                  int weaponId = candidates[pick];
                  boolean buy = false;
                  int slot = tank.indexOfWeapon(weaponId);
                  if (slot >= 0) {
                     int owned = tank.weaponAmmo[slot];
                     switch(mode) {
                     case 1:
                        if ((weaponId == 3 || weaponId == 4 || weaponId == 7) && tank.indexOfWeapon(29) < 0) {
                           buy = owned < 2;
                        } else if (weaponId == 22) {
                           buy = false;
                        } else {
                           buy = !tank.hasEnoughAmmo(weaponId);
                        }
                        break;
                     case 2:
                     case 3:
                     case 4:
                        if ((weaponId == 3 || weaponId == 4 || weaponId == 7) && tank.indexOfWeapon(29) < 0) {
                           buy = owned < 2;
                        } else if (weaponId == 22) {
                           buy = owned < 3;
                        } else {
                           buy = !tank.hasEnoughAmmo(weaponId);
                        }
                        break;
                     default:
                        buy = !tank.hasEnoughAmmo(weaponId);
                        break;
                     }
                  }

                  if (buy) {
                     budget -= (long)buyItem(candidates[pick], 1);
                     ammoCount += WeaponData.getPackSize(candidates[pick]);
                  }
               }
            } while(ammoCount < 50 && attempts < 80);
         }
      }

      // Tops weapon 20 up to its quantity in whole packs the budget can cover. This is the last
      // purchase, so the local budget is not reduced.
      int slot20 = tank.indexOfWeapon(20);
      if (WeaponData.isAvailableToBuy(20, tank.aiLevel) && (slot20 < 0 || tank.weaponAmmo[slot20] < WeaponData.getQuantity(20, tank))) {
         int amount = WeaponData.getQuantity(20, tank);
         if (slot20 >= 0) {
            amount -= tank.weaponAmmo[slot20];
         }

         int packs;
         if ((packs = amount / WeaponData.getPackSize(20)) > 0) {
            if (budget < (long)(packs * WeaponData.getPrice(20))) {
               packs = (int)budget / WeaponData.getPrice(20);
            }

            if (packs > 0) {
               buyItem(20, packs);
            }
         }
      }

   }

   /**
    * Only the entry counts are reset; slot data and usedSlots stay, so planShot mode 2 can still
    * read old entries.
    */
   public static void clearEntries() {
      for(int group = 0; group < 8; ++group) {
         entryCounts[group] = 0;
      }

   }

   /**
    * Stores a fired shot for a side and counts it in usedSlots. An entry with the same dx and dy,
    * error within 1 and the same lob direction is averaged instead: powers 400 and 420 become 410.
    * Otherwise every entry shifts down one slot, the oldest is dropped, and the new shot goes to
    * slot 0.
    */
   public static void recordShot(int dx, int dy, int power, float angle, float error, byte side, float direction) {
      ++usedSlots[side];

      for(int slot = 0; slot < cacheSize; ++slot) {
         if (cacheDx[side][slot] == dx && cacheDy[side][slot] == dy && Math.abs(cacheError[side][slot] - error) < 1.0F && direction < 0.0F == cacheLob[side][slot]) {
            cachePower[side][slot] = (cachePower[side][slot] + power) / 2;
            cacheAngle[side][slot] = (cacheAngle[side][slot] + angle) / 2.0F;
            cacheError[side][slot] = (cacheError[side][slot] + error) / 2.0F;
            return;
         }
      }

      for(int slot = cacheSize - 2; slot >= 0; --slot) {
         cacheDx[side][slot + 1] = cacheDx[side][slot];
         cacheDy[side][slot + 1] = cacheDy[side][slot];
         cachePower[side][slot + 1] = cachePower[side][slot];
         cacheAngle[side][slot + 1] = cacheAngle[side][slot];
         cacheError[side][slot + 1] = cacheError[side][slot];
         cacheLob[side][slot + 1] = cacheLob[side][slot];
      }

      if (entryCounts[side] < cacheSize) {
         ++entryCounts[side];
      }

      cacheDx[side][0] = dx;
      cacheDy[side][0] = dy;
      cachePower[side][0] = power;
      cacheAngle[side][0] = angle;
      cacheError[side][0] = error;
      cacheLob[side][0] = direction < 0.0F;
   }

   /**
    * Compares one cache entry with the target offset and updates the static best fields. drift is
    * the stored error plus launch vx, and scale = |dx / drift| estimates the flight time. With
    * cacheDx 200, error 1, vx 4 and wind 2, scale is 40. That gives sameSideX (2 - 1) * 40 + 200 =
    * 240 and mirroredX (2 + 1) * 40 - 200 = -80.
    */
   private static void evaluateCacheEntry(int group, int slot, int dx, int dy, float wind) {
      float drift = cacheError[group][slot] + Projectile.launchVector(cacheAngle[group][slot], cachePower[group][slot]).posX;
      if (drift == 0.0F) {
         int distance = Math.abs(Math.abs(dx - cacheDx[group][slot]) + Math.abs(dy - cacheDy[group][slot]));
         if (bestGroup == -1 || distance < bestDistance) {
            bestGroup = group;
            bestSlot = slot;
            bestDistance = distance;
            bestAngle = cacheAngle[group][slot];
         }
      }

      float scale = Math.abs((float)cacheDx[group][slot] / drift);
      int sameSideX = (int)((wind - cacheError[group][slot]) * scale) + cacheDx[group][slot];
      int mirroredX = (int)((wind + cacheError[group][slot]) * scale) - cacheDx[group][slot];
      if (!cacheLob[group][slot]) {
         predictFarLanding(cacheAngle[group][slot], cachePower[group][slot], cacheDy[group][slot]);
      } else {
         predictNearLanding(cacheAngle[group][slot], cachePower[group][slot], cacheDy[group][slot]);
      }

      if (!cacheLob[group][slot]) {
         predictFarLanding(3.1415927F - cacheAngle[group][slot], cachePower[group][slot], cacheDy[group][slot]);
      } else {
         predictNearLanding(3.1415927F - cacheAngle[group][slot], cachePower[group][slot], cacheDy[group][slot]);
      }

      // The distance is Manhattan distance to the re-projected landing. The mirrored entry
      // replaces it only when strictly closer, and its angle is fired as pi minus the stored
      // angle.
      int sameSideDistance = Math.abs(Math.abs(dx - sameSideX) + Math.abs(dy - cacheDy[group][slot]));
      if (bestGroup == -1 || sameSideDistance < bestDistance) {
         bestGroup = group;
         bestSlot = slot;
         bestDistance = sameSideDistance;
         bestAngle = cacheAngle[group][slot];
      }

      int mirroredDistance;
      if ((mirroredDistance = Math.abs(Math.abs(dx - mirroredX) + Math.abs(dy - cacheDy[group][slot]))) < bestDistance) {
         bestGroup = group;
         bestSlot = slot;
         bestDistance = mirroredDistance;
         bestAngle = 3.1415927F - cacheAngle[group][slot];
      }

   }

   /**
    * Writes format 6: the version, group count 8 and slot count, then per group its usedSlots and
    * per slot dx, dy, power, angle, error and lob byte.
    */
   public static void saveCache(ByteArrayOutputStream stream) {
      M.writeNumber(stream, 6L, 4);
      M.writeNumber(stream, 8L, 4);
      M.writeNumber(stream, (long)cacheSize, 4);

      for(int group = 0; group < 8; ++group) {
         M.writeNumber(stream, (long)usedSlots[group], 4);

         for(int slot = 0; slot < cacheSize; ++slot) {
            M.writeNumber(stream, (long)cacheDx[group][slot], 4);
            M.writeNumber(stream, (long)cacheDy[group][slot], 4);
            M.writeNumber(stream, (long)cachePower[group][slot], 4);
            M.writeFloat(stream, cacheAngle[group][slot]);
            M.writeFloat(stream, cacheError[group][slot]);
            if (cacheLob[group][slot]) {
               stream.write(1);
            } else {
               stream.write(0);
            }
         }
      }

   }

   /**
    * Reads any saved format. Format 1 is read through and discarded. From format 5 usedSlots is
    * read, and from format 4 the error is a float. Format 3 derives the error from a stored number
    * minus launch vx, and older formats use 0. The lob byte is present from format 6, so earlier
    * files leave the lob flags as they were.
    */
   public static void loadCache(ByteArrayInputStream stream) {
      int version;
      if ((version = (int)M.readNumber(stream, 4)) == 1) {
         int count = (int)M.readNumber(stream, 4);
         M.readNumber(stream, 4);

         for(int index = 0; index < count; ++index) {
            M.readNumber(stream, 4);
            M.readNumber(stream, 4);
            M.readNumber(stream, 4);
            M.readFloat(stream);
         }

         return;
      }

      int groups = (int)M.readNumber(stream, 4);
      int slots = (int)M.readNumber(stream, 4);

      for(int group = 0; group < groups; ++group) {
         if (version > 4) {
            usedSlots[group] = (int)M.readNumber(stream, 4);
         }

         for(int slot = 0; slot < slots; ++slot) {
            // Groups or slots beyond 8 by cacheSize are still read but dropped, which keeps the
            // stream aligned for the entries that follow.
            if (group < 8 && slot < cacheSize) {
               cacheDx[group][slot] = (int)M.readNumber(stream, 4);
               cacheDy[group][slot] = (int)M.readNumber(stream, 4);
               cachePower[group][slot] = (int)M.readNumber(stream, 4);
               cacheAngle[group][slot] = M.readFloat(stream);
               if (version > 3) {
                  cacheError[group][slot] = M.readFloat(stream);
               } else if (version > 2) {
                  cacheError[group][slot] = M.readNumber(stream, 4) - Projectile.launchVector(cacheAngle[group][slot], cachePower[group][slot]).posX;
               } else {
                  cacheError[group][slot] = 0.0F;
               }
               if (version > 5) {
                  cacheLob[group][slot] = stream.read() == 1;
               }
            } else {
               M.readNumber(stream, 4);
               M.readNumber(stream, 4);
               M.readNumber(stream, 4);
               M.readFloat(stream);
               if (version > 3) {
                  M.readFloat(stream);
               } else if (version > 2) {
                  M.readNumber(stream, 4);
               }

               if (version > 5) {
                  stream.read();
               }
            }
         }
      }
   }
}
