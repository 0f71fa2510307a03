/*
 * Tank keeps one tank's battle state: its position on the terrain, aim angle and power, health and
 * shield energy, and an inventory held as two parallel arrays of weapon ids and ammo counts.
 * Movement and landing read the static terrain in Battle (terrainColumns where a column has cell
 * data, terrainHeights otherwise) and the positions of the other living tanks, and firing places a
 * new Projectile in Battle.shell. Tanks with aiLevel 1 to 4 pass their turn logic to a WormAi
 * controller along with that level's profile. loadImages must run before draw, startTurn repacks
 * the inventory each turn, and writeState and readState share one field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.M;

public class Tank {
	byte side;
	public String name;
	public long score;
	public int place;
	public int points;
	public int kills;
	public int selfDestructions;
	/**
	 * Static, so all tanks share one value; every writeState writes it and every readState
	 * overwrites it.
	 */
	public static int gameTime;
	/**
	 * Each index pairs with the same index in weaponAmmo, and every method that adds, removes or
	 * reorders entries changes both arrays together. An ammo value of -1 never reaches 0, because
	 * fireWeapon only decrements positive counts.
	 */
	public int[] weaponIds;
	public int[] weaponAmmo;
	public int aiLevel = 0;
	public WormAi controller = null;
	int posX, posY;
	float angle; // in radians; 0 = pointing right
	float exactPower;
	int power;
	unnamed.Vector2 aim;
	int health;
	int maxHealth;
	/**
	 * 0 means no special state; reduceEnergy returns to 0 when energy runs out, draw shows a ring
	 * for values 15 to 19, and muzzlePosition uses a longer barrel offset for any non-zero value.
	 */
	int state;
	int energy;
	int maxEnergy;
	int damageTaken;
	boolean hasParachute;
	/**
	 * Index of weapon 20 in the arrays, or -1; that entry's ammo is the fuel spent by
	 * moveHorizontal, so moveWeaponToFront and addWeapon keep it pointing at the right slot.
	 */
	int fuelIndex;
	boolean hasRemoteDetonation;
	boolean hasStrongerC4;
	Image img;
	private Image armorImage;
	static Image deadImg = null;
	static Image parachuteImage = null;
	private static Image gunImage = null;
	public int fallHeight;
	public int cursor;
	public int lastCursor;
	/**
	 * Carryable weapons are packed into slots 0 to lightWeaponCount-1 by refreshWeapons, and
	 * previousWeapon and removeWeapon only use that range.
	 */
	public int lightWeaponCount;
	public boolean moving = false;

	private static final String[] nicknames = { "Rex", "May", "Bolek", "Lenny", "Scooby", "Shaggy", "Fred", "Velma", "Daphne", "Gucio" };
	private static final String[] tanknames = { "Track-suit", "Skate", "Menel", "Barabbas", "Janosik", "Tuchajbej", "Hercules", "Spartacus", "Samson", "Achilles" };
	private static final String[] ainames = { "Gargamel", "Evaporation", "Perszing", "Tiger", "Concrete", "Shark", "Corsair", "Scorpio", "Falcon", "Cheetah" };
	private static final String[] titles = { "Killer", "Doda", "Mother in law", "Apprentice", "Predator", "Hitman", "Enzo", "Combatant", "\u0141amignat", "BigHead" };

	/**
	 * Vertical distance from the tank's drawn top to its name label: 6 pixels plus one line of the
	 * small font.
	 */
	private static final int labelOffset = 6 + BitmapFont.fontSmall.charHeight;

	/**
	 * An aiLevel of 1 to 4 applies that level's WormAi profile on top of the freshly reset
	 * inventory; any other level gets no upgrades.
	 */
	public Tank(int side, String name, int aiLevel, int score) {
		this.aim = new unnamed.Vector2(0, 0);
		this.side = (byte) side;
		this.controller = null;
		this.name = name;
		this.aiLevel = aiLevel;
		this.damageTaken = 0;
		this.score = score;
		this.points = 0;
		this.kills = 0;
		this.selfDestructions = 0;
		this.place = -1;
		resetWeapons();
		switch (aiLevel) {
		case 0:
			break;

		case 1:
			WormAi.applyUpgrades(this, WormAi.profileLevel1);
			break;

		case 2:
			WormAi.applyUpgrades(this, WormAi.profileLevel2);
			break;

		case 3:
			WormAi.applyUpgrades(this, WormAi.profileLevel3);
			break;

		case 4:
			WormAi.applyUpgrades(this, WormAi.profileLevel4);
		}
	}

	/**
	 * The inventory becomes a single entry, WeaponData.weaponIds[0] with ammo -1, so that weapon
	 * can be fired without limit.
	 */
	public final void resetWeapons() {
		this.weaponIds = new int[1];
		this.weaponAmmo = new int[1];
		for (int i = 0; i <= 0; i++) {
			this.weaponIds[i] = WeaponData.weaponIds[i];
			this.weaponAmmo[i] = -1;
		}
		if (!PlayerProgress.soundEnabled)
			addWeapon(24, 1);
	}

	/**
	 * c picks the image set by the suffix c+1. Holding weapon 25 raises maxHealth to 180 and adds
	 * an armor overlay, otherwise 100. The parachute, dead and gun images are static and shared,
	 * so they load only while still null.
	 */
	public final void loadImages(int c, boolean preserve) {
		if (indexOfWeapon(25) >= 0) {
			this.armorImage = M.loadImage("b_armor" + (c + 1));
			this.maxHealth = 180;
		} else {
			this.armorImage = null;
			this.maxHealth = 100;
		}

		this.img = M.loadImage("b_czolg" + (c + 1));

		if (gunImage == null)
			gunImage = M.loadImage("b_generator");

		if (parachuteImage == null)
			parachuteImage = M.loadImage("b_spadochron");

		if (deadImg == null)
			deadImg = M.loadImage("b_dead");
		// With preserve false the tank starts fresh: full health, power 494, and an angle of pi/2,
		// which is straight up because 0 points right; updateAim then rebuilds aim from that
		// angle.
		if (!preserve) {
			this.health = this.maxHealth;
			this.moving = false;
			this.aim = new unnamed.Vector2(0, 1.0f);
			this.power = 494;
			this.exactPower = power;
			this.angle = 1.5707964F;
			this.updateAim();
			this.lastCursor = 0;
			this.cursor = 0;
		}
		// A preserved AI tank keeps an existing controller and its state; otherwise it gets a new
		// one.
		if (this.aiLevel != 0) {
			if (this.controller == null || !preserve)
				this.controller = new WormAi(this);
		}
	}

	/**
	 * Clears the static images shared by every tank as well as this tank's own, so no tank can be
	 * drawn again until a loadImages call reloads them. aim becomes null, so updateAim fails until
	 * loadImages sets it again.
	 */
	public final void release() {
		this.img = null;
		this.armorImage = null;
		parachuteImage = null;
		gunImage = null;
		deadImg = null;
		this.aim = null;
		if (this.controller != null)
			this.controller.releaseBuffers();
		this.controller = null;
		System.gc();
	}

	/**
	 * Clears the shield state and energy at the start of each turn, then repacks the inventory
	 * through refreshWeapons.
	 */
	public final void startTurn() {
		this.state = 0;
		this.energy = 0;
		if (!PlayerProgress.soundEnabled && this.aiLevel == 0 && this.indexOfWeapon(24) < 0) {
			this.addWeapon(24, 1);
		}
		this.refreshWeapons();
	}

	/**
	 * Moves every carryable entry into the front block by swapping it into slot lightWeaponCount.
	 * Example: carryable flags N,Y,N,Y give Y1,N0,N2,Y3 after index 1 and Y1,Y3,N2,N0 after index
	 * 3, with a count of 2. The order of the other entries is not kept.
	 */
	public final void refreshWeapons() {
		this.lightWeaponCount = 0;

		int i = 0;
		int j;
		for (; i < weaponIds.length; i++) {
			if (WeaponData.isCarryable(weaponIds[i])) {
				if (i != lightWeaponCount) {
					j = weaponIds[i];
					weaponIds[i] = weaponIds[lightWeaponCount];
					weaponIds[lightWeaponCount] = j;
					j = weaponAmmo[i];
					weaponAmmo[i] = weaponAmmo[lightWeaponCount];
					weaponAmmo[lightWeaponCount] = j;
				}
				lightWeaponCount++;
			}
		}

		// Swapping changes indices, so fuelIndex and the two flags are looked up again here;
		// weapon 1 is then moved to slot 0, and moveWeaponToFront sets cursor to 0.
		fuelIndex = indexOfWeapon(20);
		hasRemoteDetonation = indexOfWeapon(29) < 0 ? false : true;
		hasStrongerC4 = indexOfWeapon(30) < 0 ? false : true;
		cursor = indexOfWeapon(1);
		moveWeaponToFront(cursor);
		lastCursor = cursor;
	}

	/**
	 * A column with cell data gives the first index from 0 whose cell is not type 1 or 4, or 600
	 * if there is none. Other columns use terrainHeights. The result is the largest value over the
	 * 20 columns posX to posX+19, so posX must be at most 780; setPosX enforces this.
	 */
	public final int surfaceHeight() {
		int height;

		if (Battle.terrainColumns[posX] != null) {
			height = 600;
			for (int i = 0; i < 600; i++) {
				if (Battle.terrainColumns[posX][i] == 1 || Battle.terrainColumns[posX][i] == 4) {
					continue;
				}
				height = i;
				break;
			}
		} else
			height = Battle.terrainHeights[posX];

		for (int i = 1; i < 20; i++) {
			if (Battle.terrainColumns[posX + i] != null) {
				for (int j = 0; j < 600; j++) {
					if (Battle.terrainColumns[posX + i][j] == 1 || Battle.terrainColumns[posX + i][j] == 4) {
						continue;
					}
					if (height < j) {
						height = j;
					}
					break;
				}
			} else if (height < Battle.terrainHeights[posX + i]) {
				height = Battle.terrainHeights[posX + i];
			}
		}
		return height;
	}

	/**
	 * Raises a candidate height so the tank rests on any living tank it overlaps. A shielded tank
	 * spans posX-4 to posX+24 with half-height 14, otherwise posX to posX+20 with 10. Example,
	 * both unshielded, other posY 200, height 195: the spans overlap, 195<=220, 215>=200 and
	 * 200<205, so the result is 220. Tanks are checked once in array order, so a raise is never
	 * rechecked against earlier tanks.
	 */
	public final int adjustHeight(int height) {
		int tx1, tx2, w;
		int adjHeight = height;

		if (WeaponData.isFullCoverageShield(state)) {
			tx1 = posX + 10;
			tx2 = tx1 + 14;
			tx1 -= 14;
			w = 14;
		} else {
			tx1 = posX;
			tx2 = tx1 + 20;
			w = 10;
		}

		for (int i = 0; i < Battle.tanks.length; i++) {
			if (Battle.tanks[i] == this || Battle.tanks[i].health <= 0) {
				continue;
			}
			int ox1, ox2, ow;
			if (WeaponData.isFullCoverageShield(Battle.tanks[i].state)) {
				ox1 = Battle.tanks[i].posX + 10;
				ox2 = ox1 + 14;
				ox1 -= 14;
				ow = w + 14;
			} else {
				ox1 = Battle.tanks[i].posX;
				ox2 = ox1 + 20;
				ow = w + 10;
			}
			if (tx1 <= ox2 && tx2 >= ox1
					&& adjHeight <= Battle.tanks[i].posY + ow
					&& adjHeight + ow >= Battle.tanks[i].posY
					&& Battle.tanks[i].posY < adjHeight + 10) {
				adjHeight = Battle.tanks[i].posY + ow;
			}
		}
		return adjHeight;
	}

	/**
	 * Tanks are 20 pixels wide, so x is capped at 780 to fit the 800-pixel field; the tank then
	 * drops onto the surface under it and its fall counter is cleared.
	 */
	public final void setPosX(int x) {
		if (x + 20 > 800) {
			x = 780;
		}
		posX = x;
		posY = surfaceHeight();
		fallHeight = 0;
	}

	/**
	 * Same rotation as updateAim, but returns a new vector instead of changing aim.
	 */
	public static unnamed.Vector2 rotationVector(float angle) {
		unnamed.Vector2 dir = new unnamed.Vector2(1.0f, 0);
		dir.rotate(-angle);
		return dir;
	}

	/**
	 * Rewrites the existing aim object in place, so aim must not be null.
	 */
	public final void updateAim() {
		this.aim.posX = 1.0f;
		this.aim.posY = 0;
		this.aim.rotate(-angle);
	}

	public final void planPurchases() {
		WormAi.planPurchases(this, this.aiLevel);
	}

	public final void applyBudget() {
		WormAi.applyBudget(this);
	}

	/**
	 * Calls through to the controller without a null check, so only a tank that has a controller
	 * may use it.
	 */
	public final void raiseShield() {
		this.controller.raiseShield();
	}

	/**
	 * Human tanks and levels outside 1 to 4 do nothing; each AI level passes its own profile.
	 */
	public final void useRemoteDetonation() {
		switch (this.aiLevel) {
		case 0:
			return;

		case 1:
			this.controller.useRemoteDetonation(WormAi.profileLevel1);
			break;

		case 2:
			this.controller.useRemoteDetonation(WormAi.profileLevel2);
			break;

		case 3:
			this.controller.useRemoteDetonation(WormAi.profileLevel3);
			break;

		case 4:
			this.controller.useRemoteDetonation(WormAi.profileLevel4);
			break;
		}
	}

	/**
	 * Levels 3 and 4 double the weapon's air-drop chance. Example: a chance of 15 succeeds when
	 * M.random(100) is below 15 at levels 1 and 2 and below 30 at levels 3 and 4. Humans and any
	 * other level always get false.
	 */
	public final boolean rollAirDrop(int weaponId) {
		switch (this.aiLevel) {
		default:
			return false;

		case 1:
			if (M.random(100) < WeaponData.getAirDropChance(weaponId))
				return true;
			return false;

		case 2:
			if (M.random(100) < WeaponData.getAirDropChance(weaponId))
				return true;
			return false;

		case 3:
			if (M.random(100) < WeaponData.getAirDropChance(weaponId) << 1)
				return true;
			return false;

		case 4:
			if (M.random(100) < WeaponData.getAirDropChance(weaponId) << 1)
				return true;
			return false;
		}
	}

	/**
	 * Returns the controller's result for AI levels 1 to 4 and false for everyone else.
	 */
	public final boolean updateTurn(float delta) {
		switch (this.aiLevel) {
		case 0:
			return false;

		case 1:
			return this.controller.updateTurn(delta, WormAi.profileLevel1);

		case 2:
			return this.controller.updateTurn(delta, WormAi.profileLevel2);

		case 3:
			return this.controller.updateTurn(delta, WormAi.profileLevel3);

		case 4:
			return this.controller.updateTurn(delta, WormAi.profileLevel4);
		}
		return false;
	}

	/**
	 * Dropped for humans and for AI tanks that have no controller yet.
	 */
	public final void flagTarget(int target) {
		if (this.aiLevel == 0) return;

		if (this.controller != null)
			this.controller.flagTarget(target);
		return;
	}

	public final void recordHit(int shooter) {
		if (this.aiLevel == 0) return;

		if (this.controller != null)
			this.controller.recordHit(shooter);
		return;
	}

	/**
	 * Starts from the tank's centre (posX+10, posY+10) and moves 16 pixels along direction, or 19
	 * when state is non-zero. The y component is subtracted. The non-zero case also cuts each
	 * offset to an int.
	 */
	public static unnamed.Vector2 muzzlePosition(Tank tank, unnamed.Vector2 direction) {
		if (tank.state == 0) {
			return new unnamed.Vector2(tank.posX + 10 + direction.posX * 16.0f, tank.posY + 10 - direction.posY * 16.0f);
		} else {
			return new unnamed.Vector2(tank.posX + 10 + (int) (direction.posX * 19.0f), tank.posY + 10 - (int) (direction.posY * 19.0f));
		}
	}

	/**
	 * Steps backward through the carryable block, wrapping from 0 to lightWeaponCount-1, until a
	 * slot holds a conventional weapon with ammo other than 0. Unlimited entries (-1) count as
	 * available.
	 */
	private void previousWeapon() {
		do {
			cursor--;
			if (cursor < 0) {
				cursor = lightWeaponCount - 1;
			}
		} while (weaponAmmo[cursor] == 0 || !WeaponData.isConventional(weaponIds[cursor]));
	}

	/**
	 * An AI tank whose selected slot is empty switches weapon first; a human just gets no shot.
	 */
	public final void fireWeapon() {
		if (this.aiLevel != 0 && weaponAmmo[cursor] == 0) {
			previousWeapon();
		}

		if (weaponAmmo[cursor] == 0 || !WeaponData.isConventional(weaponIds[cursor])) {
			return;
		}
		// The projectile starts at the muzzle with the current angle and power, and it replaces
		// whatever is in Battle.shell.
		unnamed.Vector2 direction = muzzlePosition(this, this.aim);
		Projectile shell = new Projectile(weaponIds[cursor], angle, power, (int) direction.posX, (int) direction.posY, false, true);
		Battle.shell = shell;

		if (weaponAmmo[cursor] > 0) {
			weaponAmmo[cursor]--;
			// In battleMode 3 an emptied slot is left at once for the previous usable weapon.
			if (weaponAmmo[cursor] == 0 && GameScreen.battleMode == 3) {
				previousWeapon();
			}
		}
	}

	/**
	 * Returns true only for the hit that kills. The floating text shows the total damage taken so
	 * far, not this hit. Example: damageTaken 30, health 50, dmg 20 gives health 30 and "-50". A
	 * lethal hit adds only the health that was left, so the total counts health actually lost.
	 */
	public final boolean takeDamage(int dmg) {
		if (health <= 0 || dmg <= 0) {
			return false;
		}
		if (health > dmg) {
			health -= dmg;
			damageTaken += dmg;
			M.battle.showFloatingText(side, 0, (byte) 2, "-" + damageTaken, 2000);
			return false;
		}
		damageTaken += health;
		M.battle.showFloatingText(side, 0, (byte) 2, "-" + damageTaken, 2000);
		health = 0;
		Battle.battleStarted = true;
		return true;
	}

	/**
	 * Checks whether the tank may step into the given leading column. It needs fuel, no type 1 or
	 * 4 cell from posY+20 down to posY+5, or a plain height no more than 4 above posY. It must
	 * also not overlap a living tank, using a 4-pixel vertical margin.
	 */
	private boolean canStandAt(int column) {
		if (this.getFuel() <= 0) {
			return false;
		}
		if (Battle.terrainColumns[column] != null) {
			for (int i = posY + 20; i > posY + 4; i--) {
				byte cellType = Battle.getCell(column, i);
				if (cellType == 1 || cellType == 4) {
					return false;
				}
			}
		} else if (Battle.terrainHeights[column] > posY + 4) {
			return false;
		}
		for (int i = 0; i < Battle.tanks.length; i++) {
			if (Battle.tanks[i] == this || Battle.tanks[i].health <= 0) {
				continue;
			}
			int boost;
			int ox1, ox2;
			if (WeaponData.isFullCoverageShield(Battle.tanks[i].state)) {
				ox1 = Battle.tanks[i].posX + 10;
				ox2 = ox1 + 14;
				ox1 -= 14;
			} else {
				ox1 = Battle.tanks[i].posX;
				ox2 = ox1 + 20;
			}
			boost = 4;
			if (column < ox1 || column > ox2 || Battle.tanks[i].posY + 20 < posY - boost
					|| posY + 20 + boost < Battle.tanks[i].posY) {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * A non-zero move smaller than one pixel is rounded away from zero to 1, so small input still
	 * moves. The target is clamped to 0 to 779.
	 */
	public final void moveHorizontal(float dx) {
		int target, h, i;

		if (Math.abs(dx) < 1.0f && Math.abs(dx) > 0.0f) {
			dx = dx < 0.0f ? -1.0f : 1.0f;
		}
		target = posX + (int) dx;
		if (target < 0) {
			target = 0;
		}
		if (target > 800 - 21) {
			target = 800 - 21;
		}
		// The checked column is the tank's leading edge: i+20 when moving right, i when moving
		// left. Each pixel costs one unit of fuel. With no fuel entry canStandAt fails at once, so
		// the loop never indexes slot -1.
		if (target > posX) {
			for (i = posX + 1; i <= target && canStandAt(i + 20); i++) {
				weaponAmmo[fuelIndex]--;
				if (this == Battle.tanks[0] && PlayerProgress.isFullVersion()) {
					PlayerProgress.distanceTravelled++;
				}
				posX++;
				// If the ground under the new position is within 8 of posY, the tank snaps to it
				// and the call ends after one pixel. Otherwise Battle.gameState is set to 7, posY
				// stays as it is, and the loop goes on.
				if (Math.abs((h = adjustHeight(surfaceHeight())) - posY) <= 8) {
					posY = h;
					return;
				} else {
					Battle.gameState = 7;
				}
			}
		} else {
			for (i = posX - 1; i >= target && canStandAt(i); i--) {
				weaponAmmo[fuelIndex]--;
				if (this == Battle.tanks[0] && PlayerProgress.isFullVersion()) {
					PlayerProgress.distanceTravelled++;
				}
				posX--;
				if (Math.abs((h = adjustHeight(surfaceHeight())) - posY) <= 8) {
					posY = h;
					return;
				} else {
					Battle.gameState = 7;
				}
			}
		}
	}

	/**
	 * Returns true when energy runs out; at that point energy is clamped to 0 and the state goes
	 * back to 0.
	 */
	public final boolean reduceEnergy(int amount) {
		energy -= amount;
		if (energy <= 0) {
			energy = 0;
			state = 0;
			return true;
		}
		return false;
	}

	/**
	 * Returns true if a parachute is already open or one unit of weapon 21 could be used. An entry
	 * with ammo -1 cannot open one, since only positive counts qualify.
	 */
	public final boolean openParachute() {
		int idx;

		if (hasParachute) {
			return true;
		}

		if ((idx = indexOfWeapon(21)) >= 0 && weaponAmmo[idx] > 0) {
			hasParachute = true;
			weaponAmmo[idx]--;
			if (this == M.progress && PlayerProgress.isFullVersion()) {
				PlayerProgress.setHitsByType(21, PlayerProgress.getHitsByType(21) + 1);
			}
			// A human tank using up its last parachute outside battleMode 3 flags the progress for
			// saving.
			if (GameScreen.battleMode != 3 && weaponAmmo[idx] == 0 && this.aiLevel == 0) {
				PlayerProgress.pendingSave = true;
			}
			Battle.setAction(2, 500);
			return true;
		} else {
			return false;
		}
	}

	public final int getFuel() {
		if (fuelIndex < 0) {
			return 0;
		}
		return weaponAmmo[fuelIndex];
	}

	/**
	 * Reads the writeState layout, so both sides must pass the same noAI. maxHealth and maxEnergy
	 * are worked out again from weapons 25 and 27, not read. If the AI flag byte is not 1, the
	 * controller is left as it was.
	 */
	public final void readState(ByteArrayInputStream stream, boolean noAI) {
		int cnt;
		this.name = M.readString(stream);
		this.score = M.readNumber(stream, 8);
		cnt = (int) M.readNumber(stream, 4);
		this.weaponIds = new int[cnt];
		this.weaponAmmo = new int[cnt];
		for (int i = 0; i < cnt; i++) {
			this.weaponIds[i] = (int) M.readNumber(stream, 4);
			this.weaponAmmo[i] = (int) M.readNumber(stream, 4);
		}
		if (indexOfWeapon(25) >= 0) {
			this.maxHealth = 180;
		} else {
			this.maxHealth = 100;
		}
		if (indexOfWeapon(27) >= 0) {
			this.maxEnergy = 300;
		} else {
			this.maxEnergy = 200;
		}

		this.place = (int) M.readNumber(stream, 4);
		this.points = (int) M.readNumber(stream, 4);
		this.kills = (int) M.readNumber(stream, 4);
		this.selfDestructions = (int) M.readNumber(stream, 4);
		gameTime = (int) M.readNumber(stream, 4);
		if (noAI) {
			this.aiLevel = 0;
			return;
		}
		this.aiLevel = (int) M.readNumber(stream, 4);
		if (this.aiLevel != 0) {
			if (stream.read() != 1)
				return;
			this.controller = new WormAi(this);
			this.controller.readState(stream);
		}
	}

	/**
	 * Layout: name, an 8-byte score, a 4-byte count, then id and ammo pairs, place, points, kills,
	 * selfDestructions and the shared gameTime. Unless noAI is set, aiLevel follows, and for AI
	 * tanks a byte that is 1 when controller state comes next and 0 when there is none.
	 */
	public final void writeState(ByteArrayOutputStream stream, boolean noAI) {
		M.writeString(stream, this.name);
		M.writeNumber(stream, this.score, 8);
		M.writeNumber(stream, this.weaponIds.length, 4);
		for (int i = 0; i < this.weaponIds.length; i++) {
			M.writeNumber(stream, this.weaponIds[i], 4);
			M.writeNumber(stream, this.weaponAmmo[i], 4);
		}
		M.writeNumber(stream, this.place, 4);
		M.writeNumber(stream, this.points, 4);
		M.writeNumber(stream, this.kills, 4);
		M.writeNumber(stream, this.selfDestructions, 4);
		M.writeNumber(stream, gameTime, 4);
		if (noAI)
			return;
		M.writeNumber(stream, this.aiLevel, 4);
		if (this.aiLevel == 0)
			return;
		if (this.controller == null) {
			stream.write(0);
			return;
		}
		stream.write(1);
		this.controller.writeState(stream);
	}

	/**
	 * After this the weapon arrays are null, so any inventory method fails until readState or
	 * resetWeapons builds them again.
	 */
	public final void releaseAll() {
		release();
		this.weaponIds = null;
		this.weaponAmmo = null;
	}

	/**
	 * Returns the first matching index, or -1.
	 */
	public final int indexOfWeapon(int wId) {
		for (int i = 0; i < this.weaponIds.length; i++) {
			if (this.weaponIds[i] == wId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Shifts entries 0 to index-1 up by one and puts the chosen entry in slot 0. cursor and
	 * fuelIndex follow their entries: pointing at the moved slot gives 0, pointing below it adds
	 * 1, and higher indices stay. Example: index 3, cursor 1 gives cursor 2.
	 */
	public final void moveWeaponToFront(int index) {
		int ammo;

		if (index >= this.weaponIds.length) {
			return;
		}
		int wId = this.weaponIds[index];
		ammo = this.weaponAmmo[index];
		for (int i = index; i > 0; i--) {
			this.weaponIds[i] = this.weaponIds[i - 1];
			this.weaponAmmo[i] = this.weaponAmmo[i - 1];
		}
		this.weaponIds[0] = wId;
		this.weaponAmmo[0] = ammo;
		if (cursor == index) {
			cursor = 0;
		} else if (cursor < index) {
			cursor++;
		}
		if (fuelIndex == index) {
			fuelIndex = 0;
			return;
		}
		if (fuelIndex < index) {
			fuelIndex++;
			return;
		}
	}

	/**
	 * Id 0 is ignored. Weapons that WeaponData.requiresTech(id, 900) marks are held at most once,
	 * so a second grant adds nothing. A known id only gains ammo; a new one is added at the end
	 * until refreshWeapons repacks the arrays.
	 */
	public final void addWeapon(int weaponId, int ammo) {
		if (weaponId == 0) {
			return;
		}
		int idx = indexOfWeapon(weaponId);

		if (WeaponData.requiresTech(weaponId, 900) && idx >= 0) {
			return;
		}

		if (idx >= 0) {
			this.weaponAmmo[idx] += ammo;
			return;
		}

		int[] newIds = this.weaponIds;
		this.weaponIds = new int[newIds.length + 1];
		this.weaponIds[newIds.length] = weaponId;
		for (int i = 0; i < newIds.length; i++) {
			this.weaponIds[i] = newIds[i];
		}

		int[] newAmmo = this.weaponAmmo;
		this.weaponAmmo = new int[newAmmo.length + 1];
		this.weaponAmmo[newAmmo.length] = ammo;
		for (int i = 0; i < newAmmo.length; i++) {
			this.weaponAmmo[i] = newAmmo[i];
		}

		if (weaponId == 20) {
			fuelIndex = newAmmo.length;
		}
		this.hasRemoteDetonation |= weaponId == 29;
		this.hasStrongerC4 |= weaponId == 30;
		return;
	}

	/**
	 * Raises the ammo to at least the given amount and never lowers it. Example: holding 2, a
	 * grant of 5 adds 3; holding 7, nothing changes.
	 */
	public final void grantWeapon(int weaponId, int ammo) {
		int idx;

		if ((idx = indexOfWeapon(weaponId)) == -1) {
			addWeapon(weaponId, ammo);
			return;
		}
		if (this.weaponAmmo[idx] < ammo) {
			addWeapon(weaponId, ammo - this.weaponAmmo[idx]);
			return;
		}
		return;
	}

	/**
	 * Only indices inside the carryable block are removed; both arrays are rebuilt one shorter,
	 * with the entry left out.
	 */
	public final void removeWeapon(int idx) {
		if (idx >= lightWeaponCount) return;

		int[] newAmmo = new int[weaponAmmo.length - 1];
		for (int i = 0; i < weaponAmmo.length; i++) {
			if (i < idx) {
				newAmmo[i] = weaponAmmo[i];
			} else if (i > idx) {
				newAmmo[i - 1] = weaponAmmo[i];
			}
		}

		weaponAmmo = newAmmo;

		int[] newIds = new int[weaponIds.length - 1];
		for (int i = 0; i < weaponIds.length; i++) {
			if (i < idx) {
				newIds[i] = weaponIds[i];
			} else if (i > idx) {
				newIds[i - 1] = weaponIds[i];
			}
		}

		weaponIds = newIds;
		lightWeaponCount--;
	}		

	/**
	 * Requires at least WeaponData.getQuantity units. An unlimited entry stores -1, so it fails
	 * whenever the quantity is 0 or more.
	 */
	public final boolean hasEnoughAmmo(int weaponId) {
		int i;

		if ((i = indexOfWeapon(weaponId)) < 0) {
			return false;
		}
		if (weaponAmmo[i] < WeaponData.getQuantity(weaponId, this)) {
			return false;
		}
		return true;
	}

	/**
	 * Any level outside 0 to 4 gives "AI Error".
	 */
	public static String levelName(int level) {
		switch (level) {
		default:
			return "AI Error";
		case 0:
			return "Man";
		case 1:
			return "Easy";
		case 2:
			return "Normal";
		case 3:
			return "\u0141amignat";
		case 4:
			return "Murderer";
		}
	}

	/**
	 * Draws random names up to 100 times until one is not already used by tanks 0 to tankId-1. The
	 * check uses ==, so it matches only the same String object from these arrays. An empty array,
	 * or running out of draws, gives "Enemy" plus tankId+1.
	 */
	public static String pickName(String[] values, int tankId) {
		int r;
		boolean dupe = true;
		int count = 0;
		int index = 0;

		if (values.length > 0) {
			while (dupe && count++ < 100) {
				dupe = false;
				index = M.random(values.length);
				for (r = 0; r < tankId; r++) {
					if (Battle.tanks[r].name == values[index]) {
						dupe = true;
						break;
					}
				}
			}
			if (count < 100) {
				return values[index];
			}
		}
		return "Enemy" + (tankId + 1);
	}

	/**
	 * Mode 0 numbers human players; modes 1 to 4 choose a name list, and any other mode uses the
	 * nicknames.
	 */
	public static String getName(int mode, int tankId) {
		if (mode == 0) {
			return "Player" + (tankId + 1);
		}

		String[] values;

		switch (mode) {
		case 1:
			values = nicknames;
			break;

		case 2:
			values = tanknames;
			break;

		case 3:
			values = ainames;
			break;

		case 4:
			values = titles;
			break;

		default:
			values = nicknames;
			break;
		}
		return pickName(values, tankId);
	}

	/**
	 * Images are drawn at -y with y = posY+20, so the drawing's vertical axis runs opposite to
	 * posY. A dead tank shows only the dead image.
	 */
	public final void draw(Graphics gfx, boolean showName) {
		int x, y;
		x = posX;
		y = posY + 20;

		if (health <= 0) {
			gfx.drawImage(deadImg, x, -y, 0 );
			return;
		}

		// The parachute is drawn before the body so the tank image covers part of it.
		if (hasParachute) {
			gfx.drawImage(parachuteImage, x+2, -(y +11), 0 );
		}

		gfx.drawImage(img, x, -y, 0 );
		if (armorImage != null) {
			gfx.drawImage(armorImage, x, -y, 0);
		}

		gfx.setColor(0); // pure black

		// Integer division gives the barrel line length. Example: power 494 gives 5+4 = 9 pixels
		// along aim.
		float power2 = 5 + power/100;
		gfx.drawLine(x+7, -(y-9), x+7+(int)(aim.posX*power2), -(y-9-(int)(aim.posY*power2)));

		if (showName) {
			gfx.setColor(0);
			int flen = BitmapFont.fontSmall.stringWidth(name);
			// While a shield is up and posY is below 24, the label moves 4 pixels further out to
			// clear the ring.
			if (state != 0 && posY < 24) {
				gfx.fillRect(x + 10 - flen / 2, -(y + labelOffset + 4), flen + 1, BitmapFont.fontSmall.charHeight);
			} else {
				gfx.fillRect(x + 10 - flen / 2, -(y + labelOffset), flen + 1, BitmapFont.fontSmall.charHeight);
			}
		}

		if (showName) {
			if (this.state != 0 && posY < 24)
				BitmapFont.fontSmall.drawAligned(gfx, name, x + 10, -(y + labelOffset + 4), 2);
			else
				BitmapFont.fontSmall.drawAligned(gfx, name, x + 10, -(y + labelOffset), 2);
		}

		// Values 15 to 19 each have a ring colour; 18 draws only a 90-degree arc from 45 degrees.
		// Any other non-zero state draws no ring but still shows both bars.
		if (state != 0) {
			switch (state) {
			default: 
				break;
			case 15:
				gfx.setColor(192, 192, 192);
				gfx.drawArc(this.posX-4, -(posY+24), 28, 28, 0, 360);
				gfx.setColor(255, 255, 255);
				gfx.drawArc(this.posX-4+1, -(posY+24-1), 26, 26, 0, 360);
				break;
			case 16: 
				gfx.setColor(255, 255, 255);
				gfx.drawArc(this.posX-4, -(posY+24), 28, 28, 0, 360);
				gfx.drawArc(this.posX-4+1, -(posY+24-1), 26, 26, 0, 360);
				break;
			case 17: 
				gfx.setColor(255, 210, 0);
				gfx.drawArc(this.posX-4, -(posY+24), 28, 28, 0, 360);
				gfx.drawArc(this.posX-4+1, -(posY+24-1), 26, 26, 0, 360);
				break;
			case 18: 
				gfx.setColor(255, 210, 0);
				gfx.drawArc(this.posX-4, -(posY+24), 28, 28, 45, 90);
				gfx.drawArc(this.posX-4+1, -(posY+24-1), 26, 26, 45, 90);
				break;
			case 19: 
				gfx.setColor(51, 128, 255);
				gfx.drawArc(this.posX-4, -(posY+24), 28, 28, 0, 360);
				gfx.drawArc(this.posX-4+1, -(posY+24-1), 26, 26, 0, 360);
				break;
			}

			// Each bar's width is its share of 22 pixels. Example: health 50 of 100 gives 11. The
			// bar block switches side when posY is below 24.
			if (posY < 24) {
				gfx.setColor(0, 0, 0);
				gfx.drawRect(x-3, -(y+9), 25, 8 );
				gfx.setColor(255, 255, 255);
				gfx.fillRect(x-3+1, -(y+9-1), 24, 7 );
				float barWidth = ((float)health / (float)maxHealth) * 22f;
				gfx.setColor(188, 0, 0);
				gfx.fillRect(x-3+2, -(y+9-5), (int)barWidth, 2 );
				barWidth = ((float)energy / (float)maxEnergy) * 22f;
				gfx.setColor(9, 133, 134);
				gfx.fillRect(x-3+2, -(y+9-2), (int)barWidth, 2 );
			} else {
				gfx.setColor(0, 0, 0);
				gfx.drawRect(x-3, -(y-22), 25, 8 );
				gfx.setColor(255, 255, 255);
				gfx.fillRect(x-3+1, -(y-22-1), 24, 7 );
				float barWidth = ((float)health / (float)maxHealth) * 22f;
				gfx.setColor(188, 0, 0);
				gfx.fillRect(x-3+2, -(y-22-5), (int)barWidth, 2 );
				barWidth = ((float)energy / (float)maxEnergy) * 22f;
				gfx.setColor(9, 133, 134);
				gfx.fillRect(x-3+2, -(y-22-2), (int)barWidth, 2 );
			}
		} else if (posY < 24) {
			gfx.setColor(0, 0, 0);
			gfx.drawRect(x-3, -(y+6), 25, 5 );
			gfx.setColor(255, 255, 255);
			gfx.fillRect(x-3+1, -(y+6-1), 24, 4 );
			float barWidth = ((float)health / (float)maxHealth) * 22f;
			gfx.setColor(255, 0, 0);
			gfx.fillRect(x-3+2, -(y+6-2), (int)barWidth, 2 );
		} else {
			gfx.setColor(0, 0, 0);
			gfx.drawRect(x-3, -(y-22), 25, 5 );
			gfx.setColor(255, 255, 255);
			gfx.fillRect(x-3+1, -(y-22-1), 24, 4 );
			float barWidth = ((float)health / (float)maxHealth) * 22f;
			gfx.setColor(255, 0, 0);
			gfx.fillRect(x-3+2, -(y-22-2), (int)barWidth, 2 );
		}
	}
}
