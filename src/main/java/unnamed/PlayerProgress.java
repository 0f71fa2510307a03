/*
 * Keeps the player's career in static fields shared by all instances: rank and its tasks, kill,
 * hit and travel counters, campaign settings and options, next to the Tank state it inherits. The
 * constructor and resetProfile start a profile. saveState and loadState move it through one fixed
 * field order, where a restoring flag ends a record early and a control number closes a full one.
 * checkTasksCompleted marks tasks of the current rank whose counters meet fixed thresholds,
 * getTaskProgress shows the same thresholds as text, applyTaskReward lifts counters to them and
 * grants weapons, and advanceRank moves on to the next rank's task list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.M;

/**
 * Extends Tank so the player's own tank state is written and read inside the profile record
 * through writeState and readState. Nearly all career data are static, so every instance shares
 * them, and constructing a new instance resets them for everyone.
 */
public final class PlayerProgress extends Tank {
	public static byte medal;
	/**
	 * Index of the current rank. It selects the row of taskTitles and taskDescriptions, the images
	 * named c_r plus the rank, and the case used in checkTasksCompleted and getTaskProgress. Ranks
	 * 13 and above have no task row, so resetTaskFlags gives them an empty task array.
	 */
	public static byte currentRank;
	public static Image rankImage;
	/**
	 * Set to null once the rank reaches 13, both in loadState and in advanceRank.
	 */
	public static Image nextRankImage;
	public static byte slotCount;
	public static boolean tutorialDone;
	public static long bonusPoints;
	public static String nickname;
	/**
	 * Time stamp written with each save. saveState only moves it forward, so a clock reading
	 * earlier than the stored value leaves it unchanged.
	 */
	public static long lastSaveTime;
	/**
	 * Passed as the initial text of the nickname dialog in hasNickname. No method of this class
	 * assigns it after the static initializer.
	 */
	private static String nicknameBuffer;
	public static long coinCount;
	public static boolean soundEnabled;
	/**
	 * These campaign settings are kept within the ranges enforced by clampSettings. Together with
	 * budget and creditBonus, all six are written only in full saves, not when restoring is set.
	 */
	public static int armyLevel;
	public static int fleetLevel;
	public static int reserveLevel;
	public static int maxArmyLevel;
	public static int maxFleetLevel;
	public static int maxReserveLevel;
	public static int budget;
	public static int creditBonus;
	/**
	 * The resume screens default to 2. resetProfile restores the first two but leaves
	 * friendsResumeScreen as it is.
	 */
	public static int campaignResumeScreen;
	public static int maneuversResumeScreen;
	public static int friendsResumeScreen;
	/**
	 * Eight levels, set to 2 by the constructor but not by resetProfile. Each is stored as one
	 * byte, so only values from 0 to 255 survive a save and reload.
	 */
	public static int[] weaponLevels = new int[8];
	/**
	 * One flag per task of the current rank, sized from taskTitles by resetTaskFlags. Its length
	 * is saved as a single byte.
	 */
	public static boolean[] taskCompleted;
	/**
	 * Six flags, the first set to 1 by resetProfile. loadState accepts a stored count of any size:
	 * it drops extra bytes and leaves missing entries at their reset values.
	 */
	public static byte[] slotFlags;
	public static long suicides;
	public static long enemiesKilled;
	public static long fallKills;
	public static long firstHitKills;
	/**
	 * Eight counters each. The task checks read index 1 and index 2 of killsAtOnce, and index 1 of
	 * firstHitKillsAtOnce.
	 */
	public static int[] killsAtOnce;
	public static int[] firstHitKillsAtOnce;
	/**
	 * Per-weapon counters with 35 slots, where slot i holds weapon type i + 1. The get and set
	 * methods take the type and subtract one, while the task code indexes these arrays directly by
	 * slot.
	 */
	private static long[] killsByType;
	private static long[] hitsByType;
	private static long[] specialByType;
	/**
	 * Task thresholds compare the raw value (50, 1000, 2500), while getTaskProgress shows it
	 * divided by ten. For example, 50 displays as 5.0 against a target of 5.
	 */
	public static long distanceTravelled;
	public static long victories;
	public static int crushingVictories;
	public static long battlesWithoutInjury;
	public static int victoriesWithoutInjury;
	public static boolean battleWon;
	public static long nextAwardKills;
	/**
	 * True while loadState runs. saveState writes it as the partial-record flag, then stops before
	 * the campaign settings, weapon levels, AI cache and control number.
	 */
	public static boolean restoring;
	public static boolean pendingSave;
	/**
	 * Sixteen names indexed by rank. getRankName maps any rank outside 1 to 15 to entry 0.
	 */
	private static String[] rankNames;
	/**
	 * Task titles indexed by [rank][task] for ranks 0 to 12. The row lengths set the size of
	 * taskCompleted and must match the task numbers handled in checkTasksCompleted,
	 * getTaskProgress and applyTaskReward.
	 */
	public static final String[][] taskTitles;
	/**
	 * Must stay parallel to taskTitles, row for row and entry for entry, because getTaskText reads
	 * both with the same indices.
	 */
	private static final String[][] taskDescriptions;

	static {

		// Sets only the defaults a fresh class needs before any profile exists. The constructor
		// and resetProfile overwrite most of them.
		PlayerProgress.nickname = null;
		PlayerProgress.nicknameBuffer = "";
		PlayerProgress.soundEnabled = true;
		PlayerProgress.campaignResumeScreen = 2;
		PlayerProgress.maneuversResumeScreen = 2;
		PlayerProgress.friendsResumeScreen = 2;
		PlayerProgress.slotFlags = new byte[6];
		PlayerProgress.killsAtOnce = new int[8];
		PlayerProgress.firstHitKillsAtOnce = new int[8];
		// The size 35 must match the fixed loop bounds in resetProfile, saveState, loadState and
		// advanceRank.
		PlayerProgress.killsByType = new long[35];
		PlayerProgress.hitsByType = new long[35];
		PlayerProgress.specialByType = new long[35];
		PlayerProgress.restoring = false;
		PlayerProgress.pendingSave = false;
		PlayerProgress.rankNames = new String[] { "Rookie", "Serial", "Lance", "Sergeant", "Sergeant major", "Ensign",
				"Senior Warrant Officer", "Ensign", "Lieutenant", "Captain", "Major", "Lieutenant colonel", "Colonel",
				"Brigadier general", "Emperor", "The great emperor" };
		taskTitles = new String[][] { { "Regular missile", "Shield Base", "Drive 5 km", "Kill an enemy" },
				{ "Projectile gas", "Antimatter", "Marker", "Snack", "Small cemetery" },
				{ "Use of a kr\u00eacio", "Ride", "Almost a wink", "Quartet" },
				{ "Special Weapons", "Increased bullet", "Kr\u00eacio\u00b3", "Lucky Luke", "Energy-efficient" },
				{ "Frag charge", "Trip", "50 scalps", "The first hit x3", "Shotgun" },
				{ "Gulf", "5x jumper", "10x high ball", "10 regions" },
				{ "5x spaaadek", "25x 5 missile salvo", "5x super-volley", "5x intact", "150 Dead" },
				{ "40x simple bullet", "10x super-MIRV", "Triple luck", "Bania in the forest" },
				{ "Spec from the trenches", "25x high volley", "2 enemies at once", "Large region life" },
				{ "30x jumper", "300 killed, 0 captives", "25x super-volley", "Conquer Greece" }, { "Test EMP", "Military Specialist", "25x super-MIRV", "5x large region of life" },
				{ "40x Large MIRV", "100x 1 hit", "Soldier Specialist" }, { "50x special weapon", "Conquer Ukraine" } };
		taskDescriptions = new String[][] {
				{ "The task consists in putting at least one shot with a \"Plain gun missile\".",
						"The task is to turn at least one blade of the type \"Shield basic\".",
						"The job involves driving a tank 5 km around the map - use third Baku.",
						"Eliminate at least 1 enemy tank." },
				{ "The task consists in putting at least one shot projectile \"uz gas\" weapon.",
						"The task consists in putting at least one shot of \"antimatter\" weapon.",
						"The task consists in putting at least one shot at the missile \"Marker\".",
						"Increase its holding of at least one new region.", "Destroy at least 10 enemy tanks." },
				{ "The task consists in putting at least one shot with a \"Kr\u0119cio\u0142\" gun.",
						"Move around the map in a total of at least 100 km.",
						"Eliminate at least 20 enemy tanks.",
						"Increase its holding of at least 4 new regions." },
				{ "Shoot at least once with any special weapons. Special Weapons are not available in the store, but you can get them by eliminating enemy tank.",
						"Kill the enemy tanks at least five \"enlarged sphere\" weapon.",
						"Destroy an enemy at least 5 times \"Kr\u0119cio\u0142\" weapon.",
						"Kill at least one enemy hit the first customs that take his entire life bar.",
						"Knock out all about the legs without loss of energy from the belt life." },
				{ "Five times blast the enemy with explosive \"projectile\" weapon.",
						"Wander a little map, ride at least 250 km (in total).", "Snip at least 50 tanks.",
						"3 times destroy the enemy tank in one hit.", "Complete the kill 2 enemies with one shot!" },
				{ "Kill at least 1 enemy by dropping it from a height.",
						"Five times take out the enemy with jumper weapon.",
						"At least 10 times eliminate customs hit one enemy with enlarged sphere weapon.",
						"Get at least 10 new regions." },
				{ "At least 5 times to kill an enemy by dropping it from a height.",
						"25 times eliminate the enemy tank with 5 Salwa weapon missile.",
						"At least five times get rid of the enemy first customs trafienim with weapon \"Salwa 5 missile\".",
						"At least 5 times win the battle and eliminating all without losing the energy of the belt life.",
						"Get rid of at least 150 enemy tanks!" },
				{ "Eliminate at least 40 enemies with the simple bullet.",
						"Eliminate the enemy 10 times the first customs hit with \"MIRV\" weapons.",
						"Eliminate at least 3 tanks with one shot.",
						"Take all the lands belonging to Russia and Finland." },
				{ "At least forty times, use of weapon \"Big projectile gas\".",
						"Eliminate at least 25 times the enemy tank customs first hit with weapon \"Salwa 5 large missile\".",
						"The first shot and two dead enemies. Can this be done?",
						"Win all battles in a large region (minimum 3 battle) without loss of energy from the belt life." },
				{ "Eliminate at least 30 enemies with Using \"jumper\" weapon.",
						"Your counter eliminated tanks must show the value of 300!",
						"Eliminate at least 25 times the enemy tank customs first hit with weapon \"Salwa 5 missiles\".",
						"Occupy Olympia and eliminate Greeks from the map of Europe." },
				{ "Give at least 1 shot from \"EMP\" weapons.",
						"Take advantage of all the special weapons once.",
						"Eliminate the enemy 25 times the first customs hit with weapons \"MIRV\".",
						"Win 5 times every battle in a large region (minimum 3 battle) without loss of energy from the belt life." },
				{ "Eliminate least 40 enemy tanks with weapon \"Big MIRV\".",
						"You've done it more than once, do it a hundred times! Destroy an enemy tank customs first hit.",
						"Destroy at least one enemy with special weapons : \n\u00a0\u00a0Crazy Ivan\n\u00a0\u00a0Rain MIRV\n\u00a0\u00a0Tesla Bomb" },
				{ "Using any special weapons crush at least 50 enemy tanks.",
						"Take all the regions belonging to the Ukraine and eliminate them from the game." } };
	}

	/**
	 * Runs resetProfile for the shared career state, then sets fields that resetProfile leaves
	 * alone: the tutorial flag, bonus points, coins, the third resume screen and the weapon
	 * levels. super receives 1500, the same score that resetProfile assigns.
	 */
	public PlayerProgress(final String name) {
		super(0, name, 0, 1500);
		this.resetProfile();
		PlayerProgress.tutorialDone = false;
		PlayerProgress.bonusPoints = 0L;
		PlayerProgress.armyLevel = 3;
		PlayerProgress.fleetLevel = 3;
		PlayerProgress.reserveLevel = 0;
		PlayerProgress.maxArmyLevel = 4;
		PlayerProgress.maxFleetLevel = 4;
		PlayerProgress.maxReserveLevel = 2;
		PlayerProgress.budget = 3000;
		PlayerProgress.creditBonus = 0;
		PlayerProgress.coinCount = 0L;
		PlayerProgress.campaignResumeScreen = 2;
		PlayerProgress.maneuversResumeScreen = 2;
		PlayerProgress.friendsResumeScreen = 2;
		for (int i = 0; i < 8; ++i) {
			PlayerProgress.weaponLevels[i] = 2;
		}
	}

	public final void resetProfile() {
		// Holds M.app.lock for the whole reset, so no other block synchronized on that lock can
		// run partway through it.
		synchronized (M.app.lock) {
			PlayerProgress.nickname = null;
			PlayerProgress.armyLevel = 3;
			PlayerProgress.fleetLevel = 3;
			PlayerProgress.reserveLevel = 0;
			PlayerProgress.maxArmyLevel = 4;
			PlayerProgress.maxFleetLevel = 4;
			PlayerProgress.maxReserveLevel = 2;
			PlayerProgress.budget = 3000;
			PlayerProgress.creditBonus = 0;
			// score is inherited. The value 1500 matches the one given to super in the
			// constructor.
			this.score = 1500L;
			PlayerProgress.currentRank = 0;
			PlayerProgress.slotCount = 6;
			PlayerProgress.medal = 0;
			// Must follow the rank assignment, because resetTaskFlags sizes taskCompleted from the
			// row of the rank passed in. Rank 0 gives four flags.
			resetTaskFlags(PlayerProgress.currentRank);
			PlayerProgress.rankImage = M.loadImage("c_r" + PlayerProgress.currentRank);
			PlayerProgress.nextRankImage = M.loadImage("c_r" + (PlayerProgress.currentRank + 1));
			// Stored and reloaded with the statistics, so a reload keeps the drawn value instead
			// of drawing again.
			PlayerProgress.nextAwardKills = 3 + M.random(5);
			this.resetWeapons();
			// Only the first slot starts set; the loop clears the other five.
			PlayerProgress.slotFlags[0] = 1;
			for (int i = 1; i < 6; ++i) {
				PlayerProgress.slotFlags[i] = 0;
			}
			PlayerProgress.suicides = 0L;
			PlayerProgress.enemiesKilled = 0L;
			PlayerProgress.fallKills = 0L;
			PlayerProgress.firstHitKills = 0L;
			for (int j = 0; j < 8; ++j) {
				PlayerProgress.killsAtOnce[j] = 0;
				PlayerProgress.firstHitKillsAtOnce[j] = 0;
			}
			for (int k = 0; k < 35; ++k) {
				PlayerProgress.killsByType[k] = 0L;
				PlayerProgress.hitsByType[k] = 0L;
				PlayerProgress.specialByType[k] = 0L;
			}
			PlayerProgress.distanceTravelled = 0L;
			PlayerProgress.victories = 0L;
			PlayerProgress.crushingVictories = 0;
			PlayerProgress.battlesWithoutInjury = 0L;
			PlayerProgress.victoriesWithoutInjury = 0;
			PlayerProgress.battleWon = false;
			PlayerProgress.campaignResumeScreen = 2;
			PlayerProgress.maneuversResumeScreen = 2;
			// Starts the save clock at the current time. saveState later keeps it from going
			// backwards.
			PlayerProgress.lastSaveTime = M.currentTime();
		}
	}

	/**
	 * Returns true while indexOfWeapon gives a negative result for weapon 24.
	 */
	public final boolean hasTimeLeft() {
		return this.indexOfWeapon(24) < 0;
	}

	/**
	 * True only when GameScreen.battleMode equals 1.
	 */
	public static boolean isFullVersion() {
		return GameScreen.battleMode == 1;
	}

	/**
	 * Checks the inherited name of M.progress rather than nickname. When that name is empty, it
	 * records pending action 21, opens the name dialog prefilled with nicknameBuffer and returns
	 * false, so the caller must not go on until the dialog is answered.
	 */
	public static boolean hasNickname() {
		if (M.progress.name.equals("")) {
			GameScreen.pendingAction = 21;
			M.dialogs.askName("Your nickname", PlayerProgress.nicknameBuffer);
			return false;
		}
		return true;
	}

	/**
	 * Takes a weapon type starting at 1. Type 0, or any type above 35, falls outside the array and
	 * throws ArrayIndexOutOfBoundsException; the same holds for every accessor below.
	 */
	public static long getKillsByType(final int type) {
		return PlayerProgress.killsByType[type - 1];
	}

	public static long getHitsByType(final int type) {
		return PlayerProgress.hitsByType[type - 1];
	}

	public static long getSpecialByType(final int type) {
		return PlayerProgress.specialByType[type - 1];
	}

	/**
	 * The setters overwrite rather than add. applyTaskReward uses them to lift a counter to a task
	 * threshold.
	 */
	public static void setKillsByType(final int type, final long value) {
		PlayerProgress.killsByType[type - 1] = value;
	}

	public static void setHitsByType(final int type, final long value) {
		PlayerProgress.hitsByType[type - 1] = value;
	}

	public static void setSpecialByType(final int type, final long value) {
		PlayerProgress.specialByType[type - 1] = value;
	}

	/**
	 * Clamps each campaign setting into its range independently: army 1 to 12, fleet 2 to 8,
	 * reserve 0 to 8, with the same bounds for the max fields, except that maxReserveLevel runs
	 * from 2 up to maxFleetLevel. No level is compared with its max counterpart.
	 */
	public static void clampSettings() {
		if (PlayerProgress.armyLevel <= 0) {
			PlayerProgress.armyLevel = 1;
		}
		if (PlayerProgress.armyLevel > 12) {
			PlayerProgress.armyLevel = 12;
		}
		if (PlayerProgress.fleetLevel < 2) {
			PlayerProgress.fleetLevel = 2;
		}
		if (PlayerProgress.fleetLevel > 8) {
			PlayerProgress.fleetLevel = 8;
		}
		if (PlayerProgress.reserveLevel < 0) {
			PlayerProgress.reserveLevel = 0;
		}
		if (PlayerProgress.reserveLevel > 8) {
			PlayerProgress.reserveLevel = 8;
		}
		if (PlayerProgress.maxArmyLevel <= 0) {
			PlayerProgress.maxArmyLevel = 1;
		}
		if (PlayerProgress.maxArmyLevel > 12) {
			PlayerProgress.maxArmyLevel = 12;
		}
		if (PlayerProgress.maxFleetLevel < 2) {
			PlayerProgress.maxFleetLevel = 2;
		}
		if (PlayerProgress.maxFleetLevel > 8) {
			PlayerProgress.maxFleetLevel = 8;
		}
		// maxFleetLevel is clamped first, so this bound uses its final value. For example,
		// maxFleetLevel 10 and maxReserveLevel 9 end as 8 and 8. Since maxFleetLevel is already at
		// least 2, the two bounds here never conflict.
		if (PlayerProgress.maxReserveLevel < 2) {
			PlayerProgress.maxReserveLevel = 2;
		}
		if (PlayerProgress.maxReserveLevel > PlayerProgress.maxFleetLevel) {
			PlayerProgress.maxReserveLevel = PlayerProgress.maxFleetLevel;
		}
	}

	/**
	 * Writes the profile in a fixed field order that loadState reads back one for one. Any field
	 * added, removed or resized here must change there at the same position. The version number
	 * written first lets loadState choose the layout of older records.
	 */
	public final void saveState(final ByteArrayOutputStream byteArrayOutputStream) {
		// save format version
		M.writeNumber(byteArrayOutputStream, 5L, 4);
		// Keeps the stored time monotonic: a device clock set back leaves the previous stamp in
		// place.
		if (M.currentTime() > PlayerProgress.lastSaveTime) {
			PlayerProgress.lastSaveTime = M.currentTime();
		}
		M.writeNumber(byteArrayOutputStream, PlayerProgress.lastSaveTime, 8);
		// The restoring flag is stored early so loadState knows whether the record stops after the
		// statistics.
		if (PlayerProgress.restoring) {
			byteArrayOutputStream.write(1);
		} else {
			byteArrayOutputStream.write(0);
		}
		M.writeNumber(byteArrayOutputStream, PlayerProgress.campaignResumeScreen, 4);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.maneuversResumeScreen, 4);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.friendsResumeScreen, 4);
		// loadState converts an empty nickname read back from this field into null.
		M.writeString(byteArrayOutputStream, PlayerProgress.nickname);
		byteArrayOutputStream.write(PlayerProgress.medal);
		byte elapsedDays;
		// The day count is stored in one byte, so it is capped at 20. For example, 37 days is
		// saved as 20.
		if (GameScreen.elapsedDays > 20L) {
			elapsedDays = 20;
		} else {
			elapsedDays = (byte) GameScreen.elapsedDays;
		}
		byteArrayOutputStream.write(elapsedDays);
		// The count comes before the flags, so a reader with a different array size can keep the
		// ones it has room for and skip the rest.
		M.writeNumber(byteArrayOutputStream, PlayerProgress.slotFlags.length, 4);
		for (int i = 0; i < PlayerProgress.slotFlags.length; ++i) {
			byteArrayOutputStream.write(PlayerProgress.slotFlags[i]);
		}
		M.writeNumber(byteArrayOutputStream, PlayerProgress.coinCount, 8);
		if (PlayerProgress.soundEnabled) {
			byteArrayOutputStream.write(1);
		} else {
			byteArrayOutputStream.write(0);
		}
		if (PlayerProgress.tutorialDone) {
			byteArrayOutputStream.write(1);
		} else {
			byteArrayOutputStream.write(0);
		}
		M.writeNumber(byteArrayOutputStream, PlayerProgress.bonusPoints, 8);
		// The inherited tank state sits in the middle of the record, between the options and the
		// rank data. loadState calls readState at the same point.
		super.writeState(byteArrayOutputStream, true);
		byteArrayOutputStream.write(PlayerProgress.slotCount);
		byteArrayOutputStream.write(PlayerProgress.currentRank);
		// The task count is a single byte, followed by one byte per flag.
		byteArrayOutputStream.write(PlayerProgress.taskCompleted.length);
		for (int j = 0; j < PlayerProgress.taskCompleted.length; ++j) {
			if (PlayerProgress.taskCompleted[j]) {
				byteArrayOutputStream.write(1);
			} else {
				byteArrayOutputStream.write(0);
			}
		}
		M.writeNumber(byteArrayOutputStream, PlayerProgress.nextAwardKills, 8);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.suicides, 8);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.enemiesKilled, 8);
		for (int k = 0; k < 8; ++k) {
			M.writeNumber(byteArrayOutputStream, PlayerProgress.killsAtOnce[k], 4);
			M.writeNumber(byteArrayOutputStream, PlayerProgress.firstHitKillsAtOnce[k], 4);
		}
		M.writeNumber(byteArrayOutputStream, PlayerProgress.fallKills, 8);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.firstHitKills, 8);
		// The type count is written explicitly, so loadState can read records with more types than
		// its 35 slots and discard the extra triples.
		M.writeNumber(byteArrayOutputStream, 35L, 4);
		for (int l = 0; l < 35; ++l) {
			M.writeNumber(byteArrayOutputStream, PlayerProgress.killsByType[l], 8);
			M.writeNumber(byteArrayOutputStream, PlayerProgress.hitsByType[l], 8);
			M.writeNumber(byteArrayOutputStream, PlayerProgress.specialByType[l], 8);
		}
		M.writeNumber(byteArrayOutputStream, PlayerProgress.distanceTravelled, 8);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.victories, 8);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.crushingVictories, 4);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.battlesWithoutInjury, 8);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.victoriesWithoutInjury, 4);
		if (PlayerProgress.battleWon) {
			byteArrayOutputStream.write(1);
		} else {
			byteArrayOutputStream.write(0);
		}
		// Always zero here. loadState reads and ignores this value when the version is above 2.
		M.writeNumber(byteArrayOutputStream, 0L, 4);
		// A save taken while restoring ends here, matching the partial branch in loadState.
		if (PlayerProgress.restoring) {
			return;
		}
		M.writeNumber(byteArrayOutputStream, PlayerProgress.armyLevel, 4);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.fleetLevel, 4);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.reserveLevel, 4);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.maxArmyLevel, 4);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.maxFleetLevel, 4);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.maxReserveLevel, 4);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.budget, 4);
		M.writeNumber(byteArrayOutputStream, PlayerProgress.creditBonus, 4);
		for (int i = 0; i < 8; ++i) {
			// Only the low eight bits of each level are written.
			byteArrayOutputStream.write(PlayerProgress.weaponLevels[i]);
		}
		// The AI cache must stay between the weapon levels and the control number, in step with
		// WormAi.loadCache in loadState.
		WormAi.saveCache(byteArrayOutputStream);
		// control field
		M.writeNumber(byteArrayOutputStream, 123456789L, 4);
	}

	/**
	 * Rebuilds the profile from a record written by saveState. resetProfile first clears the
	 * career state, then fields are read in saveState's order, with adjustments for older
	 * versions. Any error, including a wrong control number, leaves the profile partly loaded and
	 * is rethrown unchanged to the caller.
	 */
	public final void loadState(final ByteArrayInputStream stream) {
		try {
			// Ensures a GameScreen instance exists before any state from the record is applied.
			if (M.gameScreen == null) {
				M.gameScreen = new GameScreen();
			}
			int index = 0;
			// Set before resetProfile and cleared only after the statistics are read. If loading
			// throws first, it stays true, and a following saveState would then write a partial
			// record.
			PlayerProgress.restoring = true;
			// resetProfile does not touch coins, the tutorial flag, bonus points,
			// friendsResumeScreen or weaponLevels. Those keep their prior values until read below,
			// and weaponLevels stays unchanged when the record is partial or newer than version 5.
			this.resetProfile();
			final int version = (int) M.readNumber(stream, 4);
			// Records of version 0 or below carry no time stamp, so the current time is used and
			// no bytes are consumed.
			if (version > 0) {
				PlayerProgress.lastSaveTime = M.readNumber(stream, 8);
			} else {
				PlayerProgress.lastSaveTime = M.currentTime();
			}
			boolean partial;
			// This byte is the restoring flag written by saveState. When it is 1, the record ends
			// after the statistics.
			if (stream.read() == 1) {
				partial = true;
			} else {
				partial = false;
			}
			PlayerProgress.campaignResumeScreen = (int) M.readNumber(stream, 4);
			PlayerProgress.maneuversResumeScreen = (int) M.readNumber(stream, 4);
			PlayerProgress.friendsResumeScreen = (int) M.readNumber(stream, 4);
			PlayerProgress.nickname = M.readString(stream);
			// An empty stored nickname becomes null, the same value resetProfile uses for no
			// nickname.
			if (PlayerProgress.nickname != null && PlayerProgress.nickname.equals("")) {
				PlayerProgress.nickname = null;
			}
			PlayerProgress.medal = (byte) stream.read();
			// Read back as a signed byte. saveState caps the value at 20, so it always fits.
			GameScreen.elapsedDays = (byte) stream.read();
			final int flagCount = (int) M.readNumber(stream, 4);
			// Reads every stored flag but keeps only as many as slotFlags holds. With 8 stored
			// flags, the last 2 bytes are read and dropped; with 4, the last 2 slots keep their
			// reset values.
			for (int i = 0; i < flagCount; ++i) {
				if (i < PlayerProgress.slotFlags.length) {
					PlayerProgress.slotFlags[i] = (byte) stream.read();
				} else {
					stream.read();
				}
			}
			PlayerProgress.coinCount = M.readNumber(stream, 8);
			// Records of version 1 or below have no sound byte, so sound defaults to on without
			// reading.
			PlayerProgress.soundEnabled = (version <= 1 || stream.read() == 1);
			PlayerProgress.tutorialDone = (stream.read() == 1);
			PlayerProgress.bonusPoints = M.readNumber(stream, 8);
			super.readState(stream, true);
			// The player's tank always ends up with aiLevel 0, whatever the record holds.
			if (this.aiLevel != 0) {
				this.aiLevel = 0;
			}
			PlayerProgress.slotCount = (byte) stream.read();
			PlayerProgress.currentRank = (byte) stream.read();
			// Reallocates taskCompleted only when the stored count differs from the array
			// resetProfile built for rank 0, then fills it from the stream.
			final int taskCount = stream.read();
			if (PlayerProgress.taskCompleted == null || PlayerProgress.taskCompleted.length != taskCount) {
				PlayerProgress.taskCompleted = new boolean[taskCount];
			}
			for (int i = 0; i < PlayerProgress.taskCompleted.length; ++i) {
				PlayerProgress.taskCompleted[i] = (stream.read() == 1);
			}
			PlayerProgress.nextAwardKills = M.readNumber(stream, 8);
			PlayerProgress.suicides = M.readNumber(stream, 8);
			PlayerProgress.enemiesKilled = M.readNumber(stream, 8);
			for (int j = 0; j < 8; ++j) {
				PlayerProgress.killsAtOnce[j] = (int) M.readNumber(stream, 4);
				PlayerProgress.firstHitKillsAtOnce[j] = (int) M.readNumber(stream, 4);
			}
			PlayerProgress.fallKills = M.readNumber(stream, 8);
			PlayerProgress.firstHitKills = M.readNumber(stream, 8);
			final int typeCount = (int) M.readNumber(stream, 4);
			// Types beyond 35 are read and discarded in triples, so the stream stays aligned for
			// the fields that follow.
			for (int k = 0; k < typeCount; ++k) {
				if (k < 35) {
					PlayerProgress.killsByType[k] = M.readNumber(stream, 8);
					PlayerProgress.hitsByType[k] = M.readNumber(stream, 8);
					PlayerProgress.specialByType[k] = M.readNumber(stream, 8);
				} else {
					M.readNumber(stream, 8);
					M.readNumber(stream, 8);
					M.readNumber(stream, 8);
				}
			}
			PlayerProgress.distanceTravelled = M.readNumber(stream, 8);
			// version 4 saves stored these counters as 4-byte values
			if (version == 4) {
				PlayerProgress.victories = (int) M.readNumber(stream, 4);
				PlayerProgress.crushingVictories = (int) M.readNumber(stream, 4);
				PlayerProgress.battlesWithoutInjury = (int) M.readNumber(stream, 4);
			} else {
				PlayerProgress.victories = M.readNumber(stream, 8);
				PlayerProgress.crushingVictories = (int) M.readNumber(stream, 4);
				PlayerProgress.battlesWithoutInjury = M.readNumber(stream, 8);
			}
			PlayerProgress.victoriesWithoutInjury = (int) M.readNumber(stream, 4);
			PlayerProgress.battleWon = (stream.read() == 1);
			// Only records above version 2 contain the zero value that saveState writes after
			// battleWon.
			if (version > 2) {
				M.readNumber(stream, 4);
			}
			PlayerProgress.restoring = false;
			// A negative rank, such as the -1 a byte read past the end of the stream yields,
			// leaves no rank image. From rank 13 on, there is no next-rank image.
			if (PlayerProgress.currentRank >= 0) {
				PlayerProgress.rankImage = M.loadImage("c_r" + PlayerProgress.currentRank);
			} else {
				PlayerProgress.rankImage = null;
			}
			if (PlayerProgress.currentRank < 13) {
				PlayerProgress.nextRankImage = M.loadImage("c_r" + (PlayerProgress.currentRank + 1));
			} else {
				PlayerProgress.nextRankImage = null;
			}
			// Partial records, and versions newer than 5, end here. Campaign settings, weapon
			// levels and the AI cache then keep their reset or prior values, and the control
			// number is not checked.
			if (partial) {
				return;
			}
			if (version > 5) {
				return;
			}
			PlayerProgress.armyLevel = (int) M.readNumber(stream, 4);
			PlayerProgress.fleetLevel = (int) M.readNumber(stream, 4);
			PlayerProgress.reserveLevel = (int) M.readNumber(stream, 4);
			PlayerProgress.maxArmyLevel = (int) M.readNumber(stream, 4);
			PlayerProgress.maxFleetLevel = (int) M.readNumber(stream, 4);
			PlayerProgress.maxReserveLevel = (int) M.readNumber(stream, 4);
			PlayerProgress.budget = (int) M.readNumber(stream, 4);
			PlayerProgress.creditBonus = (int) M.readNumber(stream, 4);
			// Uses the index declared at the top of the method. Each level is read as one unsigned
			// byte, 0 to 255.
			while (index < 8) {
				PlayerProgress.weaponLevels[index] = stream.read();
				++index;
			}
			WormAi.loadCache(stream);
			// The control number must equal the one saveState writes last. Any misalignment in the
			// fields before it makes this check fail with an exception.
			if ((int) M.readNumber(stream, 4) != 123456789) {
				throw new Exception("Failed control field");
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Ranks 1 to 15 map to their own name. Zero, negatives and 16 or more return entry 0, so
	 * getRankName((byte) 20) gives the first name.
	 */
	public static final String getRankName(final byte rank) {
		if (rank > 0 && rank < 16) {
			return PlayerProgress.rankNames[rank];
		}
		return PlayerProgress.rankNames[0];
	}

	/**
	 * Ranks 13 and up get an empty array, which makes allTasksDone return false and matches no
	 * case in checkTasksCompleted.
	 */
	private static void resetTaskFlags(final int rank) {
		if (rank >= 13) {
			PlayerProgress.taskCompleted = new boolean[0];
			return;
		}
		PlayerProgress.taskCompleted = new boolean[PlayerProgress.taskTitles[rank].length];
		for (int i = 0; i < PlayerProgress.taskCompleted.length; ++i) {
			PlayerProgress.taskCompleted[i] = false;
		}
	}

	/**
	 * Moves to the next rank: updates both images, replaces taskCompleted with the new rank's
	 * flags, and lists every weapon whose required rank equals the new rank, each on its own
	 * indented line. Returns null when no weapon unlocks.
	 */
	public static String advanceRank() {
		String unlocked = "";
		++PlayerProgress.currentRank;
		PlayerProgress.rankImage = M.loadImage("c_r" + PlayerProgress.currentRank);
		if (PlayerProgress.currentRank < 13) {
			PlayerProgress.nextRankImage = M.loadImage("c_r" + (PlayerProgress.currentRank + 1));
		} else {
			PlayerProgress.nextRankImage = null;
		}
		resetTaskFlags(PlayerProgress.currentRank);
		// Loops over weapon indices 0 to 34, passing the index itself, not index plus one, to
		// WeaponData.
		for (int i = 0; i < 35; ++i) {
			if (WeaponData.getRequiredRank(i) == PlayerProgress.currentRank) {
				unlocked = unlocked + "\n   " + WeaponData.getWeaponName(i);
			}
		}
		if (unlocked.equals("")) {
			return null;
		}
		return unlocked;
	}

	/**
	 * For the current rank, checks each task not yet marked and marks it when its counter meets
	 * the threshold. Returns the titles of the tasks marked in this call, one per line, or null
	 * when none was. A task already marked is never reported again, and ranks with no case (13 and
	 * above) return null.
	 */
	public static String checkTasksCompleted() {
		String s = "";
		switch (PlayerProgress.currentRank) {
		case 0: {
			if (!PlayerProgress.taskCompleted[0] && PlayerProgress.killsByType[0] > 0L) {
				PlayerProgress.taskCompleted[0] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][0] + "\n";
			}
			if (!PlayerProgress.taskCompleted[1] && PlayerProgress.killsByType[14] > 0L) {
				PlayerProgress.taskCompleted[1] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][1] + "\n";
			}
			if (!PlayerProgress.taskCompleted[2] && PlayerProgress.distanceTravelled >= 50L) {
				PlayerProgress.taskCompleted[2] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][2] + "\n";
			}
			if (!PlayerProgress.taskCompleted[3] && PlayerProgress.enemiesKilled > 0L) {
				PlayerProgress.taskCompleted[3] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][3] + "\n";
				break;
			}
			break;
		}
		case 1: {
			if (!PlayerProgress.taskCompleted[0] && PlayerProgress.killsByType[2] > 0L) {
				PlayerProgress.taskCompleted[0] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][0] + "\n";
			}
			if (!PlayerProgress.taskCompleted[1] && PlayerProgress.killsByType[4] > 0L) {
				PlayerProgress.taskCompleted[1] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][1] + "\n";
			}
			if (!PlayerProgress.taskCompleted[2] && PlayerProgress.killsByType[21] > 0L) {
				PlayerProgress.taskCompleted[2] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][2] + "\n";
			}
			// Region tasks need M.campaign and stay open while it is null. More than five regions
			// of type 0 are needed here, matching the count minus 5 that getTaskProgress shows.
			if (!PlayerProgress.taskCompleted[3] && M.campaign != null && M.campaign.countRegionType(0) > 5) {
				PlayerProgress.taskCompleted[3] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][3] + "\n";
			}
			if (!PlayerProgress.taskCompleted[4] && PlayerProgress.enemiesKilled >= 10L) {
				PlayerProgress.taskCompleted[4] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][4] + "\n";
				break;
			}
			break;
		}
		case 2: {
			if (!PlayerProgress.taskCompleted[0] && PlayerProgress.killsByType[13] > 0L) {
				PlayerProgress.taskCompleted[0] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][0] + "\n";
			}
			if (!PlayerProgress.taskCompleted[1] && PlayerProgress.distanceTravelled >= 1000L) {
				PlayerProgress.taskCompleted[1] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][1] + "\n";
			}
			if (!PlayerProgress.taskCompleted[2] && PlayerProgress.enemiesKilled >= 20L) {
				PlayerProgress.taskCompleted[2] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][2] + "\n";
			}
			// Nine regions of type 0 show as 4/4 in getTaskProgress, which subtracts five.
			if (!PlayerProgress.taskCompleted[3] && M.campaign != null && M.campaign.countRegionType(0) >= 9) {
				PlayerProgress.taskCompleted[3] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][3] + "\n";
				break;
			}
			break;
		}
		case 3: {
			// Marks the task once any weapon that passes WeaponData.requiresTech(id, 1000) has a
			// nonzero kill counter. Each counter is read at slot id - 1.
			if (!PlayerProgress.taskCompleted[0]) {
				boolean anyUsed = false;
				for (int i = 0; i < WeaponData.weaponIds.length; ++i) {
					if (WeaponData.requiresTech(WeaponData.weaponIds[i], 1000)) {
						if (PlayerProgress.killsByType[WeaponData.weaponIds[i] - 1] > 0L) {
							anyUsed = true;
						}
					}
				}
				if (anyUsed) {
					PlayerProgress.taskCompleted[0] = true;
					s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][0] + "\n";
				}
			}
			if (!PlayerProgress.taskCompleted[1] && PlayerProgress.hitsByType[1] >= 5L) {
				PlayerProgress.taskCompleted[1] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][1] + "\n";
			}
			if (!PlayerProgress.taskCompleted[2] && PlayerProgress.hitsByType[13] >= 5L) {
				PlayerProgress.taskCompleted[2] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][2] + "\n";
			}
			if (!PlayerProgress.taskCompleted[3] && PlayerProgress.firstHitKills > 0L) {
				PlayerProgress.taskCompleted[3] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][3] + "\n";
			}
			if (!PlayerProgress.taskCompleted[4] && PlayerProgress.battlesWithoutInjury > 0L) {
				PlayerProgress.taskCompleted[4] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][4] + "\n";
				break;
			}
			break;
		}
		case 4: {
			if (!PlayerProgress.taskCompleted[0] && PlayerProgress.hitsByType[11] >= 5L) {
				PlayerProgress.taskCompleted[0] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][0] + "\n";
			}
			if (!PlayerProgress.taskCompleted[1] && PlayerProgress.distanceTravelled >= 2500L) {
				PlayerProgress.taskCompleted[1] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][1] + "\n";
			}
			if (!PlayerProgress.taskCompleted[2] && PlayerProgress.enemiesKilled >= 50L) {
				PlayerProgress.taskCompleted[2] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][2] + "\n";
			}
			if (!PlayerProgress.taskCompleted[3] && PlayerProgress.firstHitKills >= 3L) {
				PlayerProgress.taskCompleted[3] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][3] + "\n";
			}
			// Reads slot 1 of killsAtOnce. applyTaskReward sets the same slot to 1 for this task.
			if (!PlayerProgress.taskCompleted[4] && PlayerProgress.killsAtOnce[1] > 0) {
				PlayerProgress.taskCompleted[4] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][4] + "\n";
				break;
			}
			break;
		}
		case 5: {
			if (!PlayerProgress.taskCompleted[0] && PlayerProgress.fallKills > 0L) {
				PlayerProgress.taskCompleted[0] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][0] + "\n";
			}
			if (!PlayerProgress.taskCompleted[1] && PlayerProgress.hitsByType[12] >= 5L) {
				PlayerProgress.taskCompleted[1] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][1] + "\n";
			}
			if (!PlayerProgress.taskCompleted[2] && PlayerProgress.specialByType[1] >= 10L) {
				PlayerProgress.taskCompleted[2] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][2] + "\n";
			}
			// Fifteen regions of type 0 show as 10/10 in getTaskProgress.
			if (!PlayerProgress.taskCompleted[3] && M.campaign != null && M.campaign.countRegionType(0) >= 15) {
				PlayerProgress.taskCompleted[3] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][3] + "\n";
				break;
			}
			break;
		}
		case 6: {
			if (!PlayerProgress.taskCompleted[0] && PlayerProgress.fallKills >= 5L) {
				PlayerProgress.taskCompleted[0] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][0] + "\n";
			}
			if (!PlayerProgress.taskCompleted[1] && PlayerProgress.hitsByType[7] >= 25L) {
				PlayerProgress.taskCompleted[1] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][1] + "\n";
			}
			if (!PlayerProgress.taskCompleted[2] && PlayerProgress.specialByType[7] >= 5L) {
				PlayerProgress.taskCompleted[2] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][2] + "\n";
			}
			if (!PlayerProgress.taskCompleted[3] && PlayerProgress.battlesWithoutInjury >= 5L) {
				PlayerProgress.taskCompleted[3] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][3] + "\n";
			}
			if (!PlayerProgress.taskCompleted[4] && PlayerProgress.enemiesKilled >= 150L) {
				PlayerProgress.taskCompleted[4] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][4] + "\n";
				break;
			}
			break;
		}
		case 7: {
			if (!PlayerProgress.taskCompleted[0] && PlayerProgress.hitsByType[0] >= 40L) {
				PlayerProgress.taskCompleted[0] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][0] + "\n";
			}
			if (!PlayerProgress.taskCompleted[1] && PlayerProgress.specialByType[9] >= 10L) {
				PlayerProgress.taskCompleted[1] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][1] + "\n";
			}
			if (!PlayerProgress.taskCompleted[2] && PlayerProgress.killsAtOnce[2] > 0) {
				PlayerProgress.taskCompleted[2] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][2] + "\n";
			}
			// Satisfied only when both region types 18 and 2 are down to zero.
			if (!PlayerProgress.taskCompleted[3] && M.campaign != null && M.campaign.countRegionType(18) == 0 && M.campaign.countRegionType(2) == 0) {
				PlayerProgress.taskCompleted[3] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][3] + "\n";
				break;
			}
			break;
		}
		case 8: {
			if (!PlayerProgress.taskCompleted[0] && PlayerProgress.killsByType[3] >= 40L) {
				PlayerProgress.taskCompleted[0] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][0] + "\n";
			}
			if (!PlayerProgress.taskCompleted[1] && PlayerProgress.specialByType[8] >= 25L) {
				PlayerProgress.taskCompleted[1] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][1] + "\n";
			}
			if (!PlayerProgress.taskCompleted[2] && PlayerProgress.firstHitKillsAtOnce[1] > 0) {
				PlayerProgress.taskCompleted[2] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][2] + "\n";
			}
			if (!PlayerProgress.taskCompleted[3] && PlayerProgress.victoriesWithoutInjury > 0) {
				PlayerProgress.taskCompleted[3] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][3] + "\n";
				break;
			}
			break;
		}
		case 9: {
			if (!PlayerProgress.taskCompleted[0] && PlayerProgress.hitsByType[12] >= 30L) {
				PlayerProgress.taskCompleted[0] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][0] + "\n";
			}
			if (!PlayerProgress.taskCompleted[1] && PlayerProgress.enemiesKilled >= 300L) {
				PlayerProgress.taskCompleted[1] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][1] + "\n";
			}
			if (!PlayerProgress.taskCompleted[2] && PlayerProgress.specialByType[7] >= 25L) {
				PlayerProgress.taskCompleted[2] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][2] + "\n";
			}
			if (!PlayerProgress.taskCompleted[3] && M.campaign != null && M.campaign.countRegionType(9) == 0) {
				PlayerProgress.taskCompleted[3] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][3] + "\n";
				break;
			}
			break;
		}
		case 10: {
			if (!PlayerProgress.taskCompleted[0] && PlayerProgress.killsByType[22] > 0L) {
				PlayerProgress.taskCompleted[0] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][0] + "\n";
			}
			// Requires every weapon passing requiresTech(id, 1000) to have at least one kill. If
			// no weapon passes, the loop leaves allUsed true and the task is marked at once.
			if (!PlayerProgress.taskCompleted[1]) {
				boolean allUsed = true;
				for (int j = 0; j < WeaponData.weaponIds.length; ++j) {
					if (WeaponData.requiresTech(WeaponData.weaponIds[j], 1000)) {
						if (PlayerProgress.killsByType[WeaponData.weaponIds[j] - 1] < 1L) {
							allUsed = false;
						}
					}
				}
				if (allUsed) {
					PlayerProgress.taskCompleted[1] = true;
					s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][1] + "\n";
				}
			}
			if (!PlayerProgress.taskCompleted[2] && PlayerProgress.specialByType[9] >= 25L) {
				PlayerProgress.taskCompleted[2] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][2] + "\n";
			}
			if (!PlayerProgress.taskCompleted[3] && PlayerProgress.victoriesWithoutInjury >= 5) {
				PlayerProgress.taskCompleted[3] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][3] + "\n";
				break;
			}
			break;
		}
		case 11: {
			if (!PlayerProgress.taskCompleted[0] && PlayerProgress.hitsByType[10] >= 40L) {
				PlayerProgress.taskCompleted[0] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][0] + "\n";
			}
			if (!PlayerProgress.taskCompleted[1] && PlayerProgress.firstHitKills >= 100L) {
				PlayerProgress.taskCompleted[1] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][1] + "\n";
			}
			// Needs at least one hit with each of types 32, 33 and 34, held in slots 31 to 33.
			if (!PlayerProgress.taskCompleted[2]) {
				boolean allHit = true;
				if (PlayerProgress.hitsByType[33] < 1L) {
					allHit = false;
				}
				if (PlayerProgress.hitsByType[32] < 1L) {
					allHit = false;
				}
				if (PlayerProgress.hitsByType[31] < 1L) {
					allHit = false;
				}
				if (allHit) {
					PlayerProgress.taskCompleted[2] = true;
					s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][2] + "\n";
				}
			}
			break;
		}
		case 12: {
			// Adds up hits over all weapons passing requiresTech(id, 1000). For example, 20, 18
			// and 12 give 50 and complete the task.
			if (!PlayerProgress.taskCompleted[0]) {
				int total = 0;
				for (int k = 0; k < WeaponData.weaponIds.length; ++k) {
					if (WeaponData.requiresTech(WeaponData.weaponIds[k], 1000)) {
						total += (int) PlayerProgress.hitsByType[WeaponData.weaponIds[k] - 1];
					}
				}
				if (total >= 50) {
					PlayerProgress.taskCompleted[0] = true;
					s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][0] + "\n";
				}
			}
			if (!PlayerProgress.taskCompleted[1] && M.campaign != null && M.campaign.countRegionType(19) == 0) {
				PlayerProgress.taskCompleted[1] = true;
				s = s + PlayerProgress.taskTitles[PlayerProgress.currentRank][1] + "\n";
				break;
			}
			break;
		}
		}
		if (s.equals("")) {
			return null;
		}
		return s;
	}

	/**
	 * Describes progress on a task of the current rank as count/target, the word included once its
	 * flag is set, or a fixed message when the campaign is missing or the task is unknown. The
	 * task index goes into taskCompleted first, so it must be below the current rank's task count.
	 */
	public static String getTaskProgress(final int task) {
		if (PlayerProgress.taskCompleted[task]) {
			return "included";
		}
		switch (PlayerProgress.currentRank) {
		case 0: {
			switch (task) {
			case 0: {
				return PlayerProgress.killsByType[0] + "/1";
			}
			case 1: {
				return PlayerProgress.killsByType[14] + "/1";
			}
			case 2: {
				// Integer division happens before the float cast, so 57 shows as 5.0 and 4 as 0.0.
				return (float) (PlayerProgress.distanceTravelled / 10L) + "/5";
			}
			case 3: {
				return PlayerProgress.enemiesKilled + "/1";
			}
			default: {
				return "No definition of the task!";
			}
			}
		}
		case 1: {
			switch (task) {
			case 0: {
				return PlayerProgress.killsByType[2] + "/1";
			}
			case 1: {
				return PlayerProgress.killsByType[4] + "/1";
			}
			case 2: {
				return PlayerProgress.killsByType[21] + "/1";
			}
			case 3: {
				if (M.campaign == null) {
					return "The fighting, unstable situation.";
				}
				// Shows regions of type 0 minus five: 6 regions show 1/1, the point at which
				// checkTasksCompleted accepts the task.
				return M.campaign.countRegionType(0) - 5 + "/1";
			}
			case 4: {
				return PlayerProgress.enemiesKilled + "/10";
			}
			default: {
				return "No definition of the task!";
			}
			}
		}
		case 2: {
			switch (task) {
			case 0: {
				return PlayerProgress.killsByType[13] + "/1";
			}
			case 1: {
				return (float) (PlayerProgress.distanceTravelled / 10L) + "/100";
			}
			case 2: {
				return PlayerProgress.enemiesKilled + "/20";
			}
			case 3: {
				if (M.campaign == null) {
					return "The fighting, unstable situation.";
				}
				return M.campaign.countRegionType(0) - 5 + "/4";
			}
			default: {
				return "No definition of the task!";
			}
			}
		}
		case 3: {
			switch (task) {
			case 0: {
				return "0/1";
			}
			case 1: {
				return PlayerProgress.hitsByType[1] + "/5";
			}
			case 2: {
				return PlayerProgress.hitsByType[13] + "/5";
			}
			case 3: {
				return PlayerProgress.firstHitKills + "/1";
			}
			case 4: {
				return PlayerProgress.battlesWithoutInjury + "/1";
			}
			default: {
				return "No definition of the task!";
			}
			}
		}
		case 4: {
			switch (task) {
			case 0: {
				return PlayerProgress.hitsByType[11] + "/5";
			}
			case 1: {
				return (float) (PlayerProgress.distanceTravelled / 10L) + "/250";
			}
			case 2: {
				return PlayerProgress.enemiesKilled + "/50";
			}
			case 3: {
				return PlayerProgress.firstHitKills + "/3";
			}
			case 4: {
				return PlayerProgress.killsAtOnce[1] + "/1";
			}
			default: {
				return "No definition of the task!";
			}
			}
		}
		case 5: {
			switch (task) {
			case 0: {
				return PlayerProgress.fallKills + "/1";
			}
			case 1: {
				return PlayerProgress.hitsByType[12] + "/5";
			}
			case 2: {
				return PlayerProgress.specialByType[1] + "/10";
			}
			case 3: {
				if (M.campaign == null) {
					return "The fighting, unstable situation.";
				}
				return M.campaign.countRegionType(0) - 5 + "/10";
			}
			default: {
				return "No definition of the task!";
			}
			}
		}
		case 6: {
			switch (task) {
			case 0: {
				return PlayerProgress.fallKills + "/5";
			}
			case 1: {
				return PlayerProgress.hitsByType[7] + "/25";
			}
			case 2: {
				return PlayerProgress.specialByType[7] + "/5";
			}
			case 3: {
				return PlayerProgress.battlesWithoutInjury + "/5";
			}
			case 4: {
				return PlayerProgress.enemiesKilled + "/150";
			}
			default: {
				return "No definition of the task!";
			}
			}
		}
		case 7: {
			switch (task) {
			case 0: {
				return PlayerProgress.hitsByType[0] + "/40";
			}
			case 1: {
				return PlayerProgress.specialByType[9] + "/10";
			}
			case 2: {
				return PlayerProgress.killsAtOnce[2] + "/1";
			}
			case 3: {
				if (M.campaign == null) {
					return "The fighting, unstable situation.";
				}
				// Shows, after the word been, the remaining count of regions of types 18 and 2.
				// The task completes when that count reaches zero.
				return "been" + (M.campaign.countRegionType(18) + M.campaign.countRegionType(2));
			}
			default: {
				return "No definition of the task!";
			}
			}
		}
		case 8: {
			switch (task) {
			case 0: {
				return PlayerProgress.killsByType[3] + "/40";
			}
			case 1: {
				return PlayerProgress.specialByType[8] + "/25";
			}
			case 2: {
				return PlayerProgress.firstHitKillsAtOnce[1] + "/1";
			}
			case 3: {
				return PlayerProgress.victoriesWithoutInjury + "/1";
			}
			default: {
				return "No definition of the task!";
			}
			}
		}
		case 9: {
			switch (task) {
			case 0: {
				return PlayerProgress.hitsByType[12] + "/30";
			}
			case 1: {
				return PlayerProgress.enemiesKilled + "/300";
			}
			case 2: {
				return PlayerProgress.specialByType[7] + "/25";
			}
			case 3: {
				if (M.campaign == null) {
					return "The fighting, unstable situation.";
				}
				return "been" + M.campaign.countRegionType(9);
			}
			default: {
				return "No definition of the task!";
			}
			}
		}
		case 10: {
			switch (task) {
			case 0: {
				return PlayerProgress.killsByType[22] + "/1";
			}
			case 1: {
				// Counts how many of the weapons passing requiresTech(id, 1000) have a kill,
				// against how many such weapons there are.
				int used = 0;
				int total = 0;
				for (int i = 0; i < WeaponData.weaponIds.length; ++i) {
					if (WeaponData.requiresTech(WeaponData.weaponIds[i], 1000)) {
						++total;
						if (PlayerProgress.killsByType[WeaponData.weaponIds[i] - 1] > 0L) {
							++used;
						}
					}
				}
				return used + "/" + total;
			}
			case 2: {
				return PlayerProgress.specialByType[9] + "/25";
			}
			case 3: {
				return PlayerProgress.victoriesWithoutInjury + "/5";
			}
			default: {
				return "No definition of the task!";
			}
			}
		}
		case 11: {
			switch (task) {
			case 0: {
				return PlayerProgress.hitsByType[10] + "/40";
			}
			case 1: {
				return PlayerProgress.firstHitKills + "/100";
			}
			case 2: {
				// Counts the same three types as checkTasksCompleted, in a different order; the
				// result is the same.
				int count = 0;
				if (PlayerProgress.hitsByType[33] > 0L) {
					++count;
				}
				if (PlayerProgress.hitsByType[31] > 0L) {
					++count;
				}
				if (PlayerProgress.hitsByType[32] > 0L) {
					++count;
				}
				return count + "/3";
			}
			default: {
				return "No definition of the task!";
			}
			}
		}
		case 12: {
			switch (task) {
			case 0: {
				int total = 0;
				for (int k = 0; k < WeaponData.weaponIds.length; ++k) {
					if (WeaponData.requiresTech(WeaponData.weaponIds[k], 1000)) {
						total += (int) PlayerProgress.hitsByType[WeaponData.weaponIds[k] - 1];
					}
				}
				return total + "/50";
			}
			case 1: {
				if (M.campaign == null) {
					return "The fighting, unstable situation.";
				}
				return "been" + M.campaign.countRegionType(19);
			}
			default: {
				return "No definition of the task!";
			}
			}
		}
		}
		// Reached for ranks without a case, 13 and above.
		return "No definition of the tasks for the rank!";
	}

	/**
	 * The progress part is computed for currentRank, not for the rank argument, so the text only
	 * matches when rank equals currentRank.
	 */
	public static String getTaskText(final int rank, final int task) {
		return "Task:" + PlayerProgress.taskTitles[rank][task] + " (" + getTaskProgress(task) + ")\n\nOpis: "
				+ PlayerProgress.taskDescriptions[rank][task];
	}

	/**
	 * Completes a task without the play it needs: it overwrites the task's counter with the
	 * threshold checkTasksCompleted uses and, for many tasks, grants weapons through
	 * M.progress.addWeapon. The flag itself is left for the next checkTasksCompleted call. Region
	 * tasks instead ensure a campaign exists, mark a region reachable and save record 4; only they
	 * return true.
	 */
	public static boolean applyTaskReward(final int rank, final int task) {
		switch (rank) {
		case 0: {
			switch (task) {
			case 0: {
				// Types are one above the slots checkTasksCompleted reads, so type 1 here fills
				// killsByType[0].
				setKillsByType(1, 1L);
				break;
			}
			case 1: {
				setKillsByType(15, 1L);
				break;
			}
			case 2: {
				// Exactly the threshold of 50; any lower value would not satisfy the check.
				PlayerProgress.distanceTravelled = 50L;
				break;
			}
			case 3: {
				PlayerProgress.enemiesKilled = 1L;
				break;
			}
			}
			break;
		}
		case 1: {
			switch (task) {
			case 0: {
				setKillsByType(3, 1L);
				M.progress.addWeapon(3, 3);
				break;
			}
			case 1: {
				setKillsByType(5, 1L);
				M.progress.addWeapon(5, 3);
				break;
			}
			case 2: {
				setKillsByType(22, 1L);
				M.progress.addWeapon(22, 3);
				break;
			}
			case 3: {
				// Builds and loads a campaign first when none exists, because markReachable needs
				// an instance.
				if (M.campaign == null) {
					M.campaign = new CampaignScreen();
					M.loadCampaign(4);
				}
				M.campaign.markReachable(0);
				// Saved at once, and the caller is told through the true result.
				M.app.saveRecord(4);
				return true;
			}
			case 4: {
				PlayerProgress.enemiesKilled = 10L;
				break;
			}
			}
			break;
		}
		case 2: {
			switch (task) {
			case 0: {
				setKillsByType(14, 1L);
				M.progress.addWeapon(14, 3);
				break;
			}
			case 1: {
				PlayerProgress.distanceTravelled = 1000L;
				M.progress.addWeapon(20, 50);
				break;
			}
			case 2: {
				PlayerProgress.enemiesKilled = 20L;
				break;
			}
			case 3: {
				if (M.campaign == null) {
					M.campaign = new CampaignScreen();
					M.loadCampaign(4);
				}
				M.campaign.markReachable(1);
				M.app.saveRecord(4);
				return true;
			}
			}
			break;
		}
		case 3: {
			switch (task) {
			case 0: {
				setKillsByType(31, 1L);
				M.progress.addWeapon(31, 2);
				break;
			}
			case 1: {
				setHitsByType(2, 5L);
				M.progress.addWeapon(2, 5);
				break;
			}
			case 2: {
				setHitsByType(14, 5L);
				M.progress.addWeapon(14, 5);
				break;
			}
			case 3: {
				PlayerProgress.firstHitKills = 1L;
				break;
			}
			case 4: {
				PlayerProgress.battlesWithoutInjury = 1L;
				break;
			}
			}
			break;
		}
		case 4: {
			switch (task) {
			case 0: {
				setHitsByType(12, 5L);
				M.progress.addWeapon(12, 5);
				break;
			}
			case 1: {
				PlayerProgress.distanceTravelled = 2500L;
				M.progress.addWeapon(20, 50);
				break;
			}
			case 2: {
				PlayerProgress.enemiesKilled = 50L;
				break;
			}
			case 3: {
				PlayerProgress.firstHitKills = 3L;
				break;
			}
			case 4: {
				PlayerProgress.killsAtOnce[1] = 1;
				break;
			}
			}
			break;
		}
		case 5: {
			switch (task) {
			case 0: {
				PlayerProgress.fallKills = 1L;
				break;
			}
			case 1: {
				setHitsByType(13, 5L);
				M.progress.addWeapon(13, 3);
				break;
			}
			case 2: {
				setSpecialByType(2, 10L);
				M.progress.addWeapon(2, 5);
				break;
			}
			case 3: {
				if (M.campaign == null) {
					M.campaign = new CampaignScreen();
					M.loadCampaign(4);
				}
				M.campaign.markReachable(2);
				M.app.saveRecord(4);
				return true;
			}
			}
			break;
		}
		case 6: {
			switch (task) {
			case 0: {
				PlayerProgress.fallKills = 5L;
				break;
			}
			case 1: {
				setHitsByType(8, 25L);
				M.progress.addWeapon(8, 5);
				break;
			}
			case 2: {
				setSpecialByType(8, 5L);
				M.progress.addWeapon(8, 5);
				break;
			}
			case 3: {
				PlayerProgress.battlesWithoutInjury = 5L;
				break;
			}
			case 4: {
				PlayerProgress.enemiesKilled = 150L;
				break;
			}
			}
			break;
		}
		case 7: {
			switch (task) {
			case 0: {
				setHitsByType(1, 40L);
				break;
			}
			case 1: {
				setSpecialByType(10, 10L);
				M.progress.addWeapon(10, 5);
				break;
			}
			case 2: {
				PlayerProgress.killsAtOnce[2] = 1;
				break;
			}
			case 3: {
				if (M.campaign == null) {
					M.campaign = new CampaignScreen();
					M.loadCampaign(4);
				}
				M.campaign.markReachable(3);
				M.app.saveRecord(4);
				return true;
			}
			}
			break;
		}
		case 8: {
			switch (task) {
			case 0: {
				setKillsByType(4, 40L);
				M.progress.addWeapon(4, 10);
				break;
			}
			case 1: {
				setSpecialByType(9, 25L);
				M.progress.addWeapon(9, 5);
				break;
			}
			case 2: {
				PlayerProgress.firstHitKillsAtOnce[1] = 1;
				break;
			}
			case 3: {
				PlayerProgress.victoriesWithoutInjury = 1;
				break;
			}
			}
			break;
		}
		case 9: {
			switch (task) {
			case 0: {
				setHitsByType(13, 30L);
				M.progress.addWeapon(13, 10);
				break;
			}
			case 1: {
				PlayerProgress.enemiesKilled = 300L;
				break;
			}
			case 2: {
				setSpecialByType(8, 25L);
				M.progress.addWeapon(8, 15);
				break;
			}
			case 3: {
				if (M.campaign == null) {
					M.campaign = new CampaignScreen();
					M.loadCampaign(4);
				}
				M.campaign.markReachable(4);
				M.app.saveRecord(4);
				return true;
			}
			}
			break;
		}
		case 10: {
			switch (task) {
			case 0: {
				setKillsByType(23, 1L);
				M.progress.addWeapon(23, 3);
				break;
			}
			case 1: {
				// Gives one kill and two units to every weapon passing requiresTech(id, 1000) that
				// still has none, which makes the all-weapons check pass.
				for (int i = 0; i < WeaponData.weaponIds.length; ++i) {
					if (WeaponData.requiresTech(WeaponData.weaponIds[i], 1000)) {
						if (PlayerProgress.killsByType[WeaponData.weaponIds[i] - 1] == 0L) {
							setKillsByType(WeaponData.weaponIds[i], 1L);
							M.progress.addWeapon(WeaponData.weaponIds[i], 2);
						}
					}
				}
				break;
			}
			case 2: {
				setSpecialByType(10, 25L);
				M.progress.addWeapon(10, 15);
				break;
			}
			case 3: {
				PlayerProgress.victoriesWithoutInjury = 5;
				break;
			}
			}
			break;
		}
		case 11: {
			switch (task) {
			case 0: {
				setHitsByType(11, 40L);
				M.progress.addWeapon(11, 10);
				break;
			}
			case 1: {
				PlayerProgress.firstHitKills = 100L;
				break;
			}
			case 2: {
				// Fills only the missing ones among types 34, 33 and 32. Each check pairs slot n
				// with type n + 1.
				if (PlayerProgress.hitsByType[33] == 0L) {
					setHitsByType(34, 1L);
					M.progress.addWeapon(34, 3);
				}
				if (PlayerProgress.hitsByType[32] == 0L) {
					setHitsByType(33, 1L);
					M.progress.addWeapon(33, 3);
				}
				if (PlayerProgress.hitsByType[31] == 0L) {
					setHitsByType(32, 1L);
					M.progress.addWeapon(32, 3);
					break;
				}
				break;
			}
			}
			break;
		}
		case 12: {
			switch (task) {
			case 0: {
				// Sums hits exactly as the check does, and grants two units of each counted weapon
				// along the way.
				int total = 0;
				for (int k = 0; k < WeaponData.weaponIds.length; ++k) {
					if (WeaponData.requiresTech(WeaponData.weaponIds[k], 1000)) {
						total += (int) PlayerProgress.hitsByType[WeaponData.weaponIds[k] - 1];
						M.progress.addWeapon(WeaponData.weaponIds[k], 2);
					}
				}
				// Sets slot 32 (type 33) to its value plus 50 - total. With total 38 and slot 32
				// at 4, it becomes 16, bringing the sum to 50 when type 33 is among the counted
				// weapons. A total above 50 lowers the slot instead.
				setHitsByType(33, PlayerProgress.hitsByType[32] + (50 - total));
				break;
			}
			case 1: {
				if (M.campaign == null) {
					M.campaign = new CampaignScreen();
					M.loadCampaign(4);
				}
				M.campaign.markReachable(5);
				M.app.saveRecord(4);
				return true;
			}
			}
			break;
		}
		}
		return false;
	}

	/**
	 * Returns false for a null or empty array, so ranks 13 and above, whose array is empty, never
	 * count as done.
	 */
	public static boolean allTasksDone() {
		if (PlayerProgress.taskCompleted == null || PlayerProgress.taskCompleted.length <= 0) {
			return false;
		}
		for (int i = 0; i < PlayerProgress.taskCompleted.length; ++i) {
			if (!PlayerProgress.taskCompleted[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Generic rethrow: the cast to T is unchecked and erased, so any Throwable, checked or not, is
	 * thrown as it is. The RuntimeException return type only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}
}
