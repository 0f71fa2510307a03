/*
 * Holds the fixed per-item tables for the game's weapons, shields, consumables and upgrade
 * components, each identified by an int id from 0 to 34. Most methods are independent switch
 * lookups that return a name, image key, price, rank, damage, shield figure, category or flag for
 * one id. The tech-slot mapping in requiresTech is the hub: isSpecialWeapon, getQuantity,
 * getFullDescription and getTechDescription all query it. Availability and description text also
 * read shared player state from PlayerProgress (rank, developed tech slots, kill counts) and, for
 * components, the current tank in Battle.tanks. weaponIds supplies the iteration order wherever
 * every item is listed.
 */
package unnamed;

import pl.ctsms.wojna.Resources;

/**
 * Every member is static and the class holds no mutable state of its own, so results depend only
 * on the id plus whatever PlayerProgress, Battle or the passed Tank hold at call time.
 */
public final class WeaponData
{
	/**
	 * Ids run contiguously from 0 to 34 and are matched by value in every switch below. A new id
	 * must be added to each table by hand: an id missing from a switch gets that method's
	 * fallback, and the fallbacks differ (0, false, true, 127, -100, "w_none" or "Error").
	 */
	private static final int WEAPON_NO_WEAPON = 0;
	private static final int WEAPON_SMALL_MISSILE = 1;
	private static final int WEAPON_LARGE_MISSILE = 2;
	private static final int WEAPON_EARTH_BOMB = 3;
	private static final int WEAPON_LARGE_EARTH_BOMB = 4;
	private static final int WEAPON_ANTIMATER = 5;
	private static final int WEAPON_D_ANTIMATER = 6;
	private static final int WEAPON_WALL_OF_EARTH = 7;
	private static final int WEAPON_5_MISSILE_SALVA = 8;
	private static final int WEAPON_5_LARGE_MISSILE_SALVA = 9;
	private static final int WEAPON_MIRV = 10;
	private static final int WEAPON_LARGE_MIRV = 11;
	private static final int WEAPON_EXPLOSIVE_BOMB = 12;
	private static final int WEAPON_JUMPER = 13;
	private static final int WEAPON_KRECIOL = 14;
	private static final int WEAPON_TARCZA_ZWYKLA = 15;
	private static final int WEAPON_TARCZA_PELNA = 16;
	private static final int WEAPON_TARCZA_ODBIJAJACA = 17;
	private static final int WEAPON_TARCZA_ZALAMUJACA = 18;
	private static final int WEAPON_TARCZA_TELEPORTUJACA = 19;
	private static final int WEAPON_PALIWO = 20;
	private static final int WEAPON_PARACHUTE = 21;
	private static final int WEAPON_MARKER = 22;
	private static final int WEAPON_EMP = 23;
	private static final int WEAPON_ELEKTRONIKA = 24;
	private static final int WEAPON_PANCERZ = 25;
	private static final int WEAPON_ZBIORNIK = 26;
	private static final int WEAPON_GENERATOR_TARCZ = 27;
	private static final int WEAPON_AUTODEFENSE = 28;
	private static final int WEAPON_REMOTE_DETONATION = 29;
	private static final int WEAPON_PROCH = 30;
	private static final int WEAPON_TELEPORTACJA = 31;
	private static final int WEAPON_CRAZY_IVAN = 32;
	private static final int WEAPON_MIRV_RAIN = 33;
	private static final int WEAPON_TESLOWICA = 34;

	/**
	 * These values are only ever returned by getCategory; CATEGORY_ZERO serves both for the four
	 * ids that requiresTech assigns to tech 1000 and for any unknown id.
	 */
	private static final int CATEGORY_ZERO = 0;
	private static final int CATEGORY_STANDARD = 1;
	private static final int CATEGORY_MULTI = 2;
	private static final int CATEGORY_SHIELD = 3;
	private static final int CATEGORY_AREA = 4;
	private static final int CATEGORY_COMPONENTS = 5;

	/**
	 * Lists ids 1 to 34 in ascending order and leaves out 0. getFullDescription and
	 * getTechDescription walk this array, so its order is the order in which weapon names appear
	 * in their lists, and an id left out here never appears there.
	 */
	public static final int[] weaponIds = {
		WeaponData.WEAPON_SMALL_MISSILE,
		WeaponData.WEAPON_LARGE_MISSILE,
		WeaponData.WEAPON_EARTH_BOMB,
		WeaponData.WEAPON_LARGE_EARTH_BOMB,
		WeaponData.WEAPON_ANTIMATER,
		WeaponData.WEAPON_D_ANTIMATER,
		WeaponData.WEAPON_WALL_OF_EARTH,
		WeaponData.WEAPON_5_MISSILE_SALVA,
		WeaponData.WEAPON_5_LARGE_MISSILE_SALVA,
		WeaponData.WEAPON_MIRV,
		WeaponData.WEAPON_LARGE_MIRV,
		WeaponData.WEAPON_EXPLOSIVE_BOMB,
		WeaponData.WEAPON_JUMPER,
		WeaponData.WEAPON_KRECIOL,
		WeaponData.WEAPON_TARCZA_ZWYKLA,
		WeaponData.WEAPON_TARCZA_PELNA,
		WeaponData.WEAPON_TARCZA_ODBIJAJACA,
		WeaponData.WEAPON_TARCZA_ZALAMUJACA,
		WeaponData.WEAPON_TARCZA_TELEPORTUJACA,
		WeaponData.WEAPON_PALIWO,
		WeaponData.WEAPON_PARACHUTE,
		WeaponData.WEAPON_MARKER,
		WeaponData.WEAPON_EMP,
		WeaponData.WEAPON_ELEKTRONIKA,
		WeaponData.WEAPON_PANCERZ,
		WeaponData.WEAPON_ZBIORNIK,
		WeaponData.WEAPON_GENERATOR_TARCZ,
		WeaponData.WEAPON_AUTODEFENSE,
		WeaponData.WEAPON_REMOTE_DETONATION,
		WeaponData.WEAPON_PROCH,
		WeaponData.WEAPON_TELEPORTACJA,
		WeaponData.WEAPON_CRAZY_IVAN,
		WeaponData.WEAPON_MIRV_RAIN,
		WeaponData.WEAPON_TESLOWICA
	};

	/**
	 * Maps an id to an image resource key. Id 0 and every unknown id share the fallback key
	 * "w_none", which getTechImageName also returns for unknown technologies.
	 */
	public static String getWeaponImageName(final int weapon)
	{
		switch(weapon)
		{
			case WEAPON_SMALL_MISSILE : return "w_zwykla";
			case WEAPON_LARGE_MISSILE : return "w_duza";
			case WEAPON_EARTH_BOMB : return "w_ziemny";
			case WEAPON_LARGE_EARTH_BOMB : return "w_ziemnyduzy";
			case WEAPON_ANTIMATER : return "w_antymateria";
			case WEAPON_D_ANTIMATER : return "w_antymateriaduza";
			case WEAPON_WALL_OF_EARTH : return "w_sciana";
			case WEAPON_5_MISSILE_SALVA : return "w_5xzwykla";
			case WEAPON_5_LARGE_MISSILE_SALVA : return "w_5xduza";
			case WEAPON_MIRV : return "w_MIRV";
			case WEAPON_LARGE_MIRV : return "w_MIRVduzy";
			case WEAPON_EXPLOSIVE_BOMB : return "w_odlamkowy";
			case WEAPON_JUMPER : return "w_skoczek";
			case WEAPON_KRECIOL : return "w_kreciol";
			case WEAPON_TARCZA_ZWYKLA : return "w_tzwykla";
			case WEAPON_TARCZA_PELNA : return "w_tpelna";
			case WEAPON_TARCZA_ODBIJAJACA : return "w_todbijajaca";
			case WEAPON_TARCZA_ZALAMUJACA : return "w_tzalamujaca";
			case WEAPON_TARCZA_TELEPORTUJACA : return "w_tteleportujaca";
			case WEAPON_PALIWO : return "w_paliwo";
			case WEAPON_PARACHUTE : return "w_spadochron";
			case WEAPON_MARKER : return "w_marker";
			case WEAPON_EMP : return "w_EMP";
			case WEAPON_ELEKTRONIKA : return "w_elektro";
			case WEAPON_PANCERZ : return "w_pancerz";
			case WEAPON_ZBIORNIK : return "w_bak";
			case WEAPON_GENERATOR_TARCZ : return "w_generatortarcz";
			case WEAPON_AUTODEFENSE : return "w_autodefense";
			case WEAPON_REMOTE_DETONATION : return "w_remotedetonation";
			case WEAPON_PROCH : return "w_proch";
			case WEAPON_TELEPORTACJA : return "w_teleportation";
			case WEAPON_CRAZY_IVAN : return "w_crazyIvan";
			case WEAPON_MIRV_RAIN : return "w_MIRVrain";
			case WEAPON_TESLOWICA : return "w_tesla";
		}

		return "w_none";
	}

	/**
	 * Accepts 20 ids. It rejects the five shield ids, fuel (20), parachute (21), the seven
	 * components 24 to 30, id 0 and any unknown id.
	 */
	public static boolean isConventional(final int weapon)
	{
		switch(weapon)
		{
			case WEAPON_SMALL_MISSILE :
			case WEAPON_LARGE_MISSILE :
			case WEAPON_EARTH_BOMB :
			case WEAPON_LARGE_EARTH_BOMB :
			case WEAPON_ANTIMATER :
			case WEAPON_D_ANTIMATER :
			case WEAPON_WALL_OF_EARTH :
			case WEAPON_5_MISSILE_SALVA :
			case WEAPON_5_LARGE_MISSILE_SALVA :
			case WEAPON_MIRV :
			case WEAPON_LARGE_MIRV :
			case WEAPON_EXPLOSIVE_BOMB :
			case WEAPON_JUMPER :
			case WEAPON_KRECIOL :
			case WEAPON_MARKER :
			case WEAPON_EMP :
			case WEAPON_TELEPORTACJA :
			case WEAPON_CRAZY_IVAN :
			case WEAPON_MIRV_RAIN :
			case WEAPON_TESLOWICA :
				return true;
		}

		return false;
	}

	/**
	 * True only for ids 15 to 19, the same five ids that getCategory maps to CATEGORY_SHIELD and
	 * getShieldStrength gives a non-zero value.
	 */
	public static boolean isShield(final int weapon)
	{
		switch(weapon)
		{
			case WEAPON_TARCZA_ZWYKLA :
			case WEAPON_TARCZA_PELNA :
			case WEAPON_TARCZA_ODBIJAJACA :
			case WEAPON_TARCZA_ZALAMUJACA :
			case WEAPON_TARCZA_TELEPORTUJACA :
				return true;
		}

		return false;
	}

	/**
	 * Works as a deny list: id 0, fuel, parachute and the seven components return false, and every
	 * other int returns true, including ids outside 0 to 34.
	 */
	public static boolean isPurchasable(final int weapon)
	{
		switch(weapon)
		{
			case WEAPON_NO_WEAPON :
			case WEAPON_PALIWO :
			case WEAPON_PARACHUTE :
			case WEAPON_ELEKTRONIKA :
			case WEAPON_PANCERZ :
			case WEAPON_ZBIORNIK :
			case WEAPON_GENERATOR_TARCZ :
			case WEAPON_AUTODEFENSE :
			case WEAPON_REMOTE_DETONATION :
			case WEAPON_PROCH :
				return false;
		}

		return true;
	}

	/**
	 * Same deny list as isPurchasable except that the parachute (21) is not in it. That one id is
	 * carryable but not purchasable.
	 */
	public static boolean isCarryable(final int weapon)
	{
		switch(weapon)
		{
			case WEAPON_NO_WEAPON :
			case WEAPON_PALIWO :
			case WEAPON_ELEKTRONIKA :
			case WEAPON_PANCERZ :
			case WEAPON_ZBIORNIK :
			case WEAPON_GENERATOR_TARCZ :
			case WEAPON_AUTODEFENSE :
			case WEAPON_REMOTE_DETONATION :
			case WEAPON_PROCH :
				return false;
		}

		return true;
	}

	/**
	 * The boosted value applies when the given tank has hasStrongerC4 set. A null tank is treated
	 * as having no boost, so callers may pass null. Most pairs differ by a factor of 1.25, such as
	 * 40 to 50 or 120 to 150, but the 110 tier is raised to 140.
	 */
	public static int getDamage(final int weapon, final Tank tank)
	{
		boolean hasDouble = false;

		if(tank != null)
			hasDouble = tank.hasStrongerC4;

		switch(weapon)
		{
			case WEAPON_SMALL_MISSILE : return (hasDouble) ? 50 : 40;
			case WEAPON_LARGE_MISSILE : return (hasDouble) ? 140 : 110;
			// The earth, antimatter and wall ids, the marker, EMP and teleportation return 0 here.
			// So do shields, consumables, components and unknown ids, which reach the final
			// return.
			case WEAPON_EARTH_BOMB : return 0;
			case WEAPON_LARGE_EARTH_BOMB : return 0;
			case WEAPON_ANTIMATER : return 0;
			case WEAPON_D_ANTIMATER : return 0;
			case WEAPON_WALL_OF_EARTH : return 0;
			case WEAPON_5_MISSILE_SALVA : return (hasDouble) ? 50 : 40;
			case WEAPON_5_LARGE_MISSILE_SALVA : return (hasDouble) ? 140 : 110;
			case WEAPON_MIRV : return (hasDouble) ? 50 : 40;
			case WEAPON_LARGE_MIRV : return (hasDouble) ? 140 : 110;
			case WEAPON_EXPLOSIVE_BOMB : return (hasDouble) ? 50 : 40;
			case WEAPON_JUMPER : return (hasDouble) ? 70 : 56;
			case WEAPON_KRECIOL : return (hasDouble) ? 60 : 48;
			case WEAPON_MARKER : return 0;
			case WEAPON_EMP : return 0;
			case WEAPON_TELEPORTACJA : return 0;
			case WEAPON_CRAZY_IVAN : return (hasDouble) ? 140 : 110;
			case WEAPON_MIRV_RAIN : return (hasDouble) ? 140 : 110;
			case WEAPON_TESLOWICA : return (hasDouble) ? 150 : 120;
		}

		return 0;
	}

	/**
	 * getFullDescription uses this list to build the "Affects" section shown for the
	 * remote-detonation component (id 29).
	 */
	public static boolean isRemoteDetonatable(final int weapon)
	{
		switch(weapon)
		{
			case WEAPON_EARTH_BOMB :
			case WEAPON_LARGE_EARTH_BOMB :
			case WEAPON_WALL_OF_EARTH :
			case WEAPON_5_MISSILE_SALVA :
			case WEAPON_5_LARGE_MISSILE_SALVA :
			case WEAPON_MIRV :
			case WEAPON_LARGE_MIRV :
			case WEAPON_CRAZY_IVAN :
			case WEAPON_MIRV_RAIN :
			case WEAPON_EMP :
				return true;
		}

		return false;
	}

	/**
	 * Only the five shield ids have a strength. Every other id returns 0, so a non-zero result
	 * also identifies a shield.
	 */
	public static int getShieldStrength(final int weapon)
	{
		switch(weapon)
		{
			case WEAPON_TARCZA_ZWYKLA : return 50;
			case WEAPON_TARCZA_PELNA : return 40;
			case WEAPON_TARCZA_ODBIJAJACA : return 50;
			case WEAPON_TARCZA_ZALAMUJACA : return 30;
			case WEAPON_TARCZA_TELEPORTUJACA : return 25;
		}

		return 0;
	}

	/**
	 * Covers four of the five shield ids. Id 18 is the exception, and it is also the only shield
	 * whose description text says it protects from the top only.
	 */
	public static boolean isFullCoverageShield(final int weapon)
	{
		switch(weapon)
		{
			case WEAPON_TARCZA_ZWYKLA :
			case WEAPON_TARCZA_PELNA :
			case WEAPON_TARCZA_ODBIJAJACA :
			case WEAPON_TARCZA_TELEPORTUJACA :
				return true;
		}

		return false;
	}

	/**
	 * True for ids 16, 18 and 19. These are also the three shields for which getShieldReduction
	 * returns 0.0.
	 */
	public static boolean isShieldSpecial(final int weapon)
	{
		switch(weapon)
		{
			case WEAPON_TARCZA_ZWYKLA : return false;
			case WEAPON_TARCZA_PELNA : return true;
			case WEAPON_TARCZA_ODBIJAJACA : return false;
			case WEAPON_TARCZA_ZALAMUJACA : return true;
			case WEAPON_TARCZA_TELEPORTUJACA : return true;
		}

		return false;
	}

	/**
	 * Only id 15 (0.4) and id 17 (0.2) reduce anything. The other shields and all non-shield ids
	 * return 0.0.
	 */
	public static float getShieldReduction(final int weapon)
	{
		switch(weapon)
		{
			case WEAPON_TARCZA_ZWYKLA : return 0.4f;
			case WEAPON_TARCZA_PELNA : return 0.0f;
			case WEAPON_TARCZA_ODBIJAJACA : return 0.2f;
			case WEAPON_TARCZA_ZALAMUJACA : return 0.0f;
			case WEAPON_TARCZA_TELEPORTUJACA : return 0.0f;
		}

		return 0.0f;
	}

	/**
	 * Returns a byte rank that isAvailableToBuy and getFullDescription compare against
	 * PlayerProgress.currentRank. Ids with no case, which are 0, the components 24 to 30 and
	 * unknown ids, get 127, the largest byte. For example, a component with currentRank 12 fails
	 * the check 12 < 127 in isAvailableToBuy.
	 */
	public static byte getRequiredRank(final int weapon)
	{
		switch(weapon)
		{
			case WEAPON_SMALL_MISSILE : return 0;
			case WEAPON_LARGE_MISSILE : return 3;
			case WEAPON_EARTH_BOMB : return 1;
			case WEAPON_LARGE_EARTH_BOMB : return 5;
			case WEAPON_ANTIMATER : return 1;
			case WEAPON_D_ANTIMATER : return 5;
			case WEAPON_WALL_OF_EARTH : return 6;
			case WEAPON_5_MISSILE_SALVA : return 4;
			case WEAPON_5_LARGE_MISSILE_SALVA : return 8;
			case WEAPON_MIRV : return 7;
			case WEAPON_LARGE_MIRV : return 11;
			case WEAPON_EXPLOSIVE_BOMB : return 4;
			case WEAPON_JUMPER : return 5;
			case WEAPON_KRECIOL : return 2;
			case WEAPON_TARCZA_ZWYKLA : return 0;
			case WEAPON_TARCZA_PELNA : return 9;
			case WEAPON_TARCZA_ODBIJAJACA : return 2;
			case WEAPON_TARCZA_ZALAMUJACA : return 6;
			case WEAPON_TARCZA_TELEPORTUJACA : return 12;
			case WEAPON_PALIWO : return 0;
			case WEAPON_PARACHUTE : return 3;
			case WEAPON_MARKER : return 1;
			case WEAPON_EMP : return 10;

			case WEAPON_TELEPORTACJA :
			case WEAPON_CRAZY_IVAN :
			case WEAPON_MIRV_RAIN :
			case WEAPON_TESLOWICA :
				return 0;
		}

		return 127;
	}

	// technologies 0-5 are slots; 900 marks components bought via SMS, 1000 special weapons
	public static boolean requiresTech(final int weapon, final int tech)
	{
		// Because default shares the branch with id 0 and every case returns, no statement is
		// needed after the switch. Any id outside the table requires no technology.
		switch(weapon)
		{
			default :
			case WEAPON_NO_WEAPON : return false;

			case WEAPON_SMALL_MISSILE : return (tech == 0);
			case WEAPON_LARGE_MISSILE : return (tech == 1);
			case WEAPON_EARTH_BOMB : return (tech == 0);
			case WEAPON_LARGE_EARTH_BOMB : return (tech == 1);
			case WEAPON_ANTIMATER : return (tech == 0);
			case WEAPON_D_ANTIMATER : return (tech == 1);
			case WEAPON_WALL_OF_EARTH : return (tech == 4);
			case WEAPON_5_MISSILE_SALVA : return (tech == 2);
			// Ids 9 and 11 are the only ones tied to two slots, so they are treated as requiring
			// both slot 1 and slot 2. isSpecialWeapon and the description's technology list check
			// each slot separately.
			case WEAPON_5_LARGE_MISSILE_SALVA : return (tech == 1) || (tech == 2);
			case WEAPON_MIRV : return (tech == 2);
			case WEAPON_LARGE_MIRV : return (tech == 1) || (tech == 2);
			case WEAPON_EXPLOSIVE_BOMB : return (tech == 3);
			case WEAPON_JUMPER : return (tech == 3);
			case WEAPON_KRECIOL : return (tech == 3);

			case WEAPON_TARCZA_ZWYKLA : return (tech == 0);
			case WEAPON_TARCZA_PELNA :
			case WEAPON_TARCZA_ODBIJAJACA :
			case WEAPON_TARCZA_ZALAMUJACA :
			// The four non-basic shields share slot 5. The basic shield (15) needs only slot 0.
			case WEAPON_TARCZA_TELEPORTUJACA : return (tech == 5);

			case WEAPON_PALIWO : return (tech == 0);
			case WEAPON_PARACHUTE : return (tech == 4);
			case WEAPON_MARKER : return (tech == 0);
			case WEAPON_EMP : return (tech == 4);
			case WEAPON_ELEKTRONIKA : return (tech == 900);
			case WEAPON_PANCERZ : return (tech == 900);
			case WEAPON_ZBIORNIK : return (tech == 900);
			case WEAPON_GENERATOR_TARCZ : return (tech == 900);
			case WEAPON_AUTODEFENSE : return (tech == 900);
			case WEAPON_REMOTE_DETONATION : return (tech == 900);
			case WEAPON_PROCH : return (tech == 900);

			case WEAPON_TELEPORTACJA :
			case WEAPON_CRAZY_IVAN :
			case WEAPON_MIRV_RAIN :
			case WEAPON_TESLOWICA :
				return (tech == 1000);
		}
	}

	/**
	 * An id counts as special when it belongs to the 1000 or 900 group, or needs any slot 0 to 5
	 * whose PlayerProgress.slotFlags entry is not 1. For example, id 11 with slotFlags[1] == 1 and
	 * slotFlags[2] == 0 passes i = 1 and returns true at i = 2. Id 0 and unknown ids need no tech
	 * and return false.
	 */
	public static boolean isSpecialWeapon(final int weapon)
	{
		if(requiresTech(weapon, 1000)) return true;
		if(requiresTech(weapon, 900)) return true;

		// The loop reads slotFlags[0] to slotFlags[5], so that array must hold at least six
		// entries.
		for(int i = 0; i < 6; i++)
			if((requiresTech(weapon, i)) && (PlayerProgress.slotFlags[i] != 1)) return true;

		return false;
	}

	/**
	 * result picks the rank rule. With 0 the current rank must reach the required rank. With 1 to
	 * 4 one rank short is enough, so currentRank 6 passes id 10 (rank 7) because 6 + 1 < 7 is
	 * false. Any other value skips the rank check. A special weapon then returns false whatever
	 * the rank.
	 */
	public static boolean isAvailableToBuy(final int weapon, final int result)
	{
		switch(result)
		{
			case 0 :
				{
					if(PlayerProgress.currentRank < getRequiredRank(weapon)) return false;
				}
				break;

			case 1 :
			case 2 :
				{
					if(PlayerProgress.currentRank + 1 < getRequiredRank(weapon)) return false;
				}
				break;

			case 3 :
			case 4 :
				{
					if(PlayerProgress.currentRank + 1 < getRequiredRank(weapon)) return false;
				}
				break;
		}

		// This check runs after the rank check, so an item can pass on rank and still be refused
		// because a needed slot is undeveloped or it belongs to the 900 or 1000 group.
		if(isSpecialWeapon(weapon)) return false;

		return true;
	}

	/**
	 * Unknown ids fall back to 0, the same price as id 0 and the small missile. The components
	 * return 999999999 and the four tech-1000 weapons return 999999.
	 */
	public static int getPrice(final int weapon)
	{
		switch(weapon)
		{
			case WEAPON_NO_WEAPON : return 0;
			case WEAPON_SMALL_MISSILE : return 0;
			case WEAPON_LARGE_MISSILE : return 80;
			case WEAPON_EARTH_BOMB : return 25;
			case WEAPON_LARGE_EARTH_BOMB : return 40;
			case WEAPON_ANTIMATER : return 25;
			case WEAPON_D_ANTIMATER : return 40;
			case WEAPON_WALL_OF_EARTH : return 150;
			case WEAPON_5_MISSILE_SALVA : return 110;
			case WEAPON_5_LARGE_MISSILE_SALVA : return 400;
			case WEAPON_MIRV : return 130;
			case WEAPON_LARGE_MIRV : return 400;
			case WEAPON_EXPLOSIVE_BOMB : return 110;
			case WEAPON_JUMPER : return 90;
			case WEAPON_KRECIOL : return 70;
			case WEAPON_TARCZA_ZWYKLA : return 250;
			case WEAPON_TARCZA_PELNA : return 600;
			case WEAPON_TARCZA_ODBIJAJACA : return 350;
			case WEAPON_TARCZA_ZALAMUJACA : return 100;
			case WEAPON_TARCZA_TELEPORTUJACA : return 550;
			case WEAPON_PALIWO : return 10;
			case WEAPON_PARACHUTE : return 400;
			case WEAPON_MARKER : return 10;
			case WEAPON_EMP : return 125;
			case WEAPON_ELEKTRONIKA : return 999999999;
			case WEAPON_PANCERZ : return 999999999;
			case WEAPON_ZBIORNIK : return 999999999;
			case WEAPON_GENERATOR_TARCZ : return 999999999;
			case WEAPON_AUTODEFENSE : return 999999999;
			case WEAPON_REMOTE_DETONATION : return 999999999;
			case WEAPON_PROCH : return 999999999;
			case WEAPON_TELEPORTACJA : return 999999;
			case WEAPON_CRAZY_IVAN : return 999999;
			case WEAPON_MIRV_RAIN : return 999999;
			case WEAPON_TESLOWICA : return 999999;
		}

		return 0;
	}

	/**
	 * The 900 group always yields 1 and the 1000 group yields 6, before the per-id switch is
	 * reached. These checks come first because neither group has a case below, and both would
	 * otherwise get the default of 20.
	 */
	public static int getQuantity(final int weapon, final Tank tank)
	{
		if(requiresTech(weapon, 900)) return 1;
		if(requiresTech(weapon, 1000)) return 6;

		switch(weapon)
		{
			case WeaponData.WEAPON_TARCZA_ZWYKLA :
			case WeaponData.WEAPON_TARCZA_PELNA :
			case WeaponData.WEAPON_TARCZA_ODBIJAJACA :
			case WeaponData.WEAPON_TARCZA_ZALAMUJACA :
			case WeaponData.WEAPON_TARCZA_TELEPORTUJACA :
			case WeaponData.WEAPON_EMP:
				return 5;

			// Only the fuel branch dereferences tank, so tank may be null for every other id but
			// must be non-null here. Holding the component id 26 anywhere in the tank's inventory
			// doubles the amount from 150 to 300.
			case WeaponData.WEAPON_PALIWO :
				if(tank.indexOfWeapon(WeaponData.WEAPON_ZBIORNIK) >= 0) return 300;
				return 150;
		}

		return 20;
	}

	/**
	 * The category comes from this table alone and is not derived from the other predicates. For
	 * example, fuel and the parachute map to CATEGORY_AREA, the marker to CATEGORY_MULTI, and EMP
	 * to CATEGORY_STANDARD.
	 */
	public static int getCategory(final int weapon)
	{
		switch(weapon)
		{
			case WEAPON_SMALL_MISSILE : return CATEGORY_STANDARD;
			case WEAPON_LARGE_MISSILE : return CATEGORY_STANDARD;
			case WEAPON_EARTH_BOMB : return CATEGORY_AREA;
			case WEAPON_LARGE_EARTH_BOMB : return CATEGORY_AREA;
			case WEAPON_ANTIMATER : return CATEGORY_AREA;
			case WEAPON_D_ANTIMATER : return CATEGORY_AREA;
			case WEAPON_WALL_OF_EARTH : return CATEGORY_AREA;
			case WEAPON_5_MISSILE_SALVA : return CATEGORY_MULTI;
			case WEAPON_5_LARGE_MISSILE_SALVA : return CATEGORY_MULTI;
			case WEAPON_MIRV : return CATEGORY_MULTI;
			case WEAPON_LARGE_MIRV : return CATEGORY_MULTI;
			case WEAPON_EXPLOSIVE_BOMB : return CATEGORY_STANDARD;
			case WEAPON_JUMPER : return CATEGORY_STANDARD;
			case WEAPON_KRECIOL : return CATEGORY_STANDARD;
			case WEAPON_TARCZA_ZWYKLA : return CATEGORY_SHIELD;
			case WEAPON_TARCZA_PELNA : return CATEGORY_SHIELD;
			case WEAPON_TARCZA_ODBIJAJACA : return CATEGORY_SHIELD;
			case WEAPON_TARCZA_ZALAMUJACA : return CATEGORY_SHIELD;
			case WEAPON_TARCZA_TELEPORTUJACA : return CATEGORY_SHIELD;
			case WEAPON_PALIWO : return CATEGORY_AREA;
			case WEAPON_PARACHUTE : return CATEGORY_AREA;
			case WEAPON_MARKER : return CATEGORY_MULTI;
			case WEAPON_EMP : return CATEGORY_STANDARD;
			case WEAPON_ELEKTRONIKA :
			case WEAPON_PANCERZ :
			case WEAPON_ZBIORNIK :
			case WEAPON_GENERATOR_TARCZ :
			case WEAPON_AUTODEFENSE :
			case WEAPON_REMOTE_DETONATION :
			case WEAPON_PROCH :
				return CATEGORY_COMPONENTS;

			case WEAPON_TELEPORTACJA :
			case WEAPON_CRAZY_IVAN :
			case WEAPON_MIRV_RAIN :
			case WEAPON_TESLOWICA :
				return CATEGORY_ZERO;
		}

		return CATEGORY_ZERO;
	}

	/**
	 * Returns a per-id number. The default branch gives 0 to id 0, the small missile, the
	 * components and unknown ids, and the two earth bombs return 0 explicitly as well. No case is
	 * missing a return, so the method needs none after the switch.
	 */
	public static int getAirDropChance(final int weapon)
	{
		switch(weapon)
		{
			default : return 0;
			case WEAPON_LARGE_MISSILE : return 17;
			case WEAPON_EARTH_BOMB : return 0;
			case WEAPON_LARGE_EARTH_BOMB : return 0;
			case WEAPON_ANTIMATER : return 21;
			case WEAPON_D_ANTIMATER : return 22;
			case WEAPON_WALL_OF_EARTH : return 5;
			case WEAPON_5_MISSILE_SALVA : return 23;
			case WEAPON_5_LARGE_MISSILE_SALVA : return 23;
			case WEAPON_MIRV : return 23;
			case WEAPON_LARGE_MIRV : return 23;
			case WEAPON_EXPLOSIVE_BOMB : return 16;
			case WEAPON_JUMPER : return 16;
			case WEAPON_KRECIOL : return 16;
			case WEAPON_TARCZA_ZWYKLA : return 5;
			case WEAPON_TARCZA_PELNA : return 15;
			case WEAPON_TARCZA_ODBIJAJACA : return 16;
			case WEAPON_TARCZA_ZALAMUJACA : return 8;
			case WEAPON_TARCZA_TELEPORTUJACA : return 21;
			case WEAPON_PALIWO : return 10;
			case WEAPON_PARACHUTE : return 25;
			case WEAPON_MARKER : return 10;
			case WEAPON_EMP : return 10;
			case WEAPON_TELEPORTACJA : return 20;
			case WEAPON_CRAZY_IVAN : return 20;
			case WEAPON_MIRV_RAIN : return 20;
			case WEAPON_TESLOWICA : return 20;
		}
	}

	/**
	 * Fuel is the only item with a pack size other than 1.
	 */
	public static int getPackSize(final int weapon)
	{
		switch(weapon)
		{
			case WeaponData.WEAPON_PALIWO : return 10;
		}

		return 1;
	}

	/**
	 * Id 0 and unknown ids have separate fallbacks ("Lack" and "Error"), so a caller can tell them
	 * apart by the returned name.
	 */
	public static String getWeaponName(final int weapon)
	{
		switch(weapon)
		{
			case WEAPON_NO_WEAPON : return "Lack";
			case WEAPON_SMALL_MISSILE : return "Small missile";
			case WEAPON_LARGE_MISSILE : return "Large missile";
			case WEAPON_EARTH_BOMB : return "Projectile gas";
			case WEAPON_LARGE_EARTH_BOMB : return "D. bullet gas";
			case WEAPON_ANTIMATER : return "Antimatter";
			case WEAPON_D_ANTIMATER : return "Large Antimatter";
			case WEAPON_WALL_OF_EARTH : return "The wall of earth";
			case WEAPON_5_MISSILE_SALVA : return "Salwa 5 missiles";
			case WEAPON_5_LARGE_MISSILE_SALVA : return "5 Large missiles";
			case WEAPON_MIRV : return "MIRV";
			case WEAPON_LARGE_MIRV : return "Large MIRV";
			case WEAPON_EXPLOSIVE_BOMB : return "Explosive Bomb";
			case WEAPON_JUMPER : return "Jumper";
			case WEAPON_KRECIOL : return "Kr\u00eacio\u00b3";
			case WEAPON_TARCZA_ZWYKLA : return "Shield Base";
			case WEAPON_TARCZA_PELNA : return "Shield full";
			case WEAPON_TARCZA_ODBIJAJACA : return "Reflective Shield";
			case WEAPON_TARCZA_ZALAMUJACA : return "Shield refractive";
			case WEAPON_TARCZA_TELEPORTUJACA : return "Shield teleporting";
			case WEAPON_PALIWO : return "Fuel";
			case WEAPON_PARACHUTE : return "Parachute";
			case WEAPON_MARKER : return "Tags";
			case WEAPON_EMP : return "Electro-magnetics";
			case WEAPON_ELEKTRONIKA : return "New electronics";
			case WEAPON_PANCERZ : return "Heavy armor";
			case WEAPON_ZBIORNIK : return "Large tank";
			case WEAPON_GENERATOR_TARCZ : return "Better shield generator";
			case WEAPON_AUTODEFENSE : return "Auto-Defense";
			case WEAPON_REMOTE_DETONATION : return "Remote detonation";
			case WEAPON_PROCH : return "Stronger C4";
			case WEAPON_TELEPORTACJA : return "Bomb teleporting";
			case WEAPON_CRAZY_IVAN : return "Crazy Ivan";
			case WEAPON_MIRV_RAIN : return "Rain MIRV";
			case WEAPON_TESLOWICA : return "Tesla Bomb";
		}

		return "Error";
	}

	/**
	 * Works as a deny list of 12 ids, and every other int returns true, including the components
	 * and unknown ids. Its result does not match getCategory's CATEGORY_STANDARD, which covers a
	 * different set.
	 */
	public static boolean isStandardWeapon(final int weapon)
	{
		switch(weapon)
		{
			case WeaponData.WEAPON_ANTIMATER :
			case WeaponData.WEAPON_D_ANTIMATER :
			case WeaponData.WEAPON_WALL_OF_EARTH :
			case WeaponData.WEAPON_TARCZA_ZWYKLA :
			case WeaponData.WEAPON_TARCZA_PELNA :
			case WeaponData.WEAPON_TARCZA_ODBIJAJACA :
			case WeaponData.WEAPON_TARCZA_ZALAMUJACA :
			case WeaponData.WEAPON_TARCZA_TELEPORTUJACA :
			case WeaponData.WEAPON_PARACHUTE :
			case WeaponData.WEAPON_MARKER :
			case WeaponData.WEAPON_EMP :
			case WeaponData.WEAPON_TELEPORTACJA :
				return false;
		}

		return true;
	}

	/**
	 * Builds the multi-line text in three parts: a header that depends on whether the id is in the
	 * 900 group, a description chosen by id, and, for id 29 only, a list of affected weapons.
	 */
	public static String getFullDescription(final int weapon)
	{
		String text;

		if(requiresTech(weapon, 900))
		{
			String status = "Order";
			// Reads the tank at Battle.battleCounter, so Battle.tanks must be populated and that
			// index valid whenever a 900-group id is described. The status reads "Have" once the
			// current tank holds the component.
			if(Battle.tanks[Battle.battleCounter].indexOfWeapon(weapon) >= 0) status = "Have";

			text = new StringBuffer("Name :")
			.append(getWeaponName(weapon))
			.append("\n")
			.append("Status : ").append(status)
			.toString();
		}
		else
		{
			String status = "Available";
			// Uses the strict rank rule (result 0), so one rank short already shows the
			// requirement message. A tech-1000 weapon lands in this branch with rank 0 and no slot
			// 0 to 5, yet still shows that message because isSpecialWeapon is true for it.
			if(isAvailableToBuy(weapon, 0) == false) status = "Do not meet the requirements!";

			text = new StringBuffer("Name :")
			.append(getWeaponName(weapon))
			.append("\n")
			.append("Dinner:").append(getPrice(weapon)).append("z\u0142")
			.append("\n")
			.append("Status : ").append(status)
			.toString();

			text += "\nRequired class :";
			text += PlayerProgress.getRankName(getRequiredRank(weapon));

			// Repeats the rank comparison on its own because the status line above can also fail
			// for tech reasons, and this suffix is meant to flag the rank alone.
			if(getRequiredRank(weapon) > PlayerProgress.currentRank) text += "\u00a0- You need a promotion!";

			text += "\nRequired technologies:";

			// Only slots 0 to 5 are listed, so the 1000 group shows an empty technology list. Ids
			// 9 and 11 list both slot 1 and slot 2, each with its own developed flag.
			for(int i = 0; i < 6; i++)
			{
				if(WeaponData.requiresTech(weapon, i))
				{
					text += "\n   " + getTechName(i);

					if(PlayerProgress.slotFlags[i] == 1) text += "\u00a0- Developed";
					else text += "\u00a0- For the invention of";
				}
			}
		}

		text += "\nDescription:";

		switch(weapon)
		{
			// The default branch shares the fallback text with id 0, so an unknown id still gets a
			// description line instead of an error.
			default :
			case WEAPON_NO_WEAPON : text += "None"; break;
			case WEAPON_SMALL_MISSILE : text += "Basic bullets. Got a dime a dozen, but inflict little damage."; break;
			case WEAPON_LARGE_MISSILE : text += "Enlarged balls with increased express one."; break;
			case WEAPON_EXPLOSIVE_BOMB : text += "Explosive bomb. Once you hit the target breaks up into a number of smaller ones."; break;
			case WEAPON_JUMPER : text += "Bouncing bomb, capable of up to 5 reflections from the ground. Explodes on contact with the tank or 6 hitting the ground."; break;
			case WEAPON_KRECIOL : text += "The bomb rolled up. Once you hit the ground does not explode, but it rolls down the slope. Explodes on contact with the tank or the lowest achievable given area."; break;
			case WEAPON_EARTH_BOMB : text += "Bomb earthy mound elevation allows him or overwhelm the enemy."; break;
			case WEAPON_LARGE_EARTH_BOMB : text += "Enlarged version Bombs earth."; break;
			case WEAPON_ANTIMATER : text += "The bomb containing the anti-land. Removes ground in the area of \u200b\u200bits destruction without causing damage to the tanks."; break;
			case WEAPON_D_ANTIMATER : text += "An enlarged version of the anti-land."; break;
			case WEAPON_WALL_OF_EARTH : text += "Wall sand. In place of hitting arises tall and thin wall."; break;
			case WEAPON_5_MISSILE_SALVA : text += "Spheres consisting of five fragments departing from the barrel at the same time. Weapons with high firepower."; break;
			case WEAPON_5_LARGE_MISSILE_SALVA : text += "Popularity full set of 5 debris flying out of the barrel at the same time. The strong arms of a large area of \u200b\u200bdestruction."; break;
			case WEAPON_MIRV : text += "MIRV missile tearing to pieces the drop-down. Razi area over which explodes."; break;
			case WEAPON_LARGE_MIRV : text += "An enlarged version of the MIRV Missile"; break;
			case WEAPON_TARCZA_ZWYKLA : text += "Basic shield. Detonates the missiles before dolec\u00b1 to target and absorbs a large part of explosion."; break;
			case WEAPON_TARCZA_PELNA : text += "Full shield that protects the tank from all directions."; break;
			case WEAPON_TARCZA_ODBIJAJACA : text += "Reflective Shield missiles flying toward the tank, further dissipates a substantial part of the force of explosion."; break;
			case WEAPON_TARCZA_ZALAMUJACA : text += "Shield ochylaj\u00b1ca flight path of incoming missiles from above. Only protects the tank from the top."; break;
			case WEAPON_TARCZA_TELEPORTUJACA : text += "Shield teleporting tank missiles from the environment in a random point in the map. It protects the tank from all sides."; break;
			case WEAPON_PALIWO : text += "The fuel required to move around the map."; break;
			case WEAPON_PARACHUTE : text += "Single parachute that protects the tank against sudden falls."; break;
			case WEAPON_MARKER : text += "Marker to help select the optimum angle of the shot."; break;
			case WEAPON_EMP : text += "Electromagnetic pulse that destroys enabled electronics. Well suited to the removal of discs enemy vehicles."; break;
			case WEAPON_ELEKTRONIKA : text += "The new computer sight mounted in place of the old and unreliable (eliminates the time-out)."; break;
			case WEAPON_PANCERZ : text += "Heavy armor. Increases resistance to damage."; break;
			case WEAPON_ZBIORNIK : text += "Additional fuel tank. This increases the amount of fuel that can take on board."; break;
			case WEAPON_GENERATOR_TARCZ : text += "Improved shield generator. This reduces the amount of energy consumed by shields."; break;
			case WEAPON_AUTODEFENSE : text += "Defense system allows the inclusion shields before battle."; break;
			case WEAPON_REMOTE_DETONATION : text += "Remote detonation allows him to neutralize part of the missile to reach."; break;
			case WEAPON_PROCH : text += "Improvement of explosives. Increases of 25% of the damage done by exploding shells."; break;
			case WEAPON_TELEPORTACJA : text += "Super weapons teleporting fragment of space in a random point in the map. Arts and effective."; break;
			case WEAPON_CRAZY_IVAN : text += "Super weapons of mad Russian constructors. Developed by proven principles 'on Wine' - what nawin\u00ea\u00b3o the arm, it went inside. MIRV missile like tears from the ground into smaller balls of random type. Weapons surprising, spectacular and often very effective."; break;
			case WEAPON_MIRV_RAIN : text += "Super weapons popping up at a certain height and Pot filling area hail of bullets. Almost completely burnt stricken area."; break;
			case WEAPON_TESLOWICA : text += "Super weapon containing a powerful charge of electricity, which no target is not able to stop."; break;
		}

		// Walks weaponIds in order and appends every name that isRemoteDetonatable accepts, which
		// gives 10 lines beginning with the two earth bombs.
		if(weapon == WEAPON_REMOTE_DETONATION)
		{
			text += "\nAffects:";

			for(int i = 0; i < weaponIds.length; i++)
			{
				if(isRemoteDetonatable(weaponIds[i])) text += "\n   " + getWeaponName(weaponIds[i]);
			}
		}

		return text;
	}

	/**
	 * Returns -100 for id 0, the parachute and every id without a case, including fuel, EMP, the
	 * components and id 34. Shields, the marker, the wall of earth and id 31 return 0. No path
	 * reaches past the switch.
	 */
	public static int getBlastPower(final int weapon)
	{
		switch(weapon)
		{
			default : return -100;
			case WEAPON_NO_WEAPON : return -100;
			case WEAPON_SMALL_MISSILE : return 1;
			case WEAPON_LARGE_MISSILE : return 25;
			case WEAPON_EARTH_BOMB : return 1;
			case WEAPON_LARGE_EARTH_BOMB : return 25;
			case WEAPON_ANTIMATER : return 1;
			case WEAPON_D_ANTIMATER : return 25;
			case WEAPON_WALL_OF_EARTH : return 0;

			case WEAPON_KRECIOL : return 80;

			case WEAPON_MIRV : return 102;
			case WEAPON_LARGE_MIRV : return 149;

			case WEAPON_JUMPER : return 26;
			case WEAPON_5_MISSILE_SALVA : return 101;
			case WEAPON_5_LARGE_MISSILE_SALVA : return 150;
			case WEAPON_TARCZA_ZWYKLA :
			case WEAPON_TARCZA_PELNA :
			case WEAPON_TARCZA_ODBIJAJACA :
			case WEAPON_TARCZA_ZALAMUJACA :
			case WEAPON_TARCZA_TELEPORTUJACA :
			case WEAPON_MARKER :
			case WEAPON_TELEPORTACJA :
				return 0;

			case WEAPON_PARACHUTE : return -100;
			case WEAPON_CRAZY_IVAN : return 200;
			case WEAPON_MIRV_RAIN : return 200;
			case WEAPON_EXPLOSIVE_BOMB : return 133;
		}
	}

	/**
	 * Only the shields and the wall of earth (25) return a positive value. The -100 default covers
	 * id 0, fuel, the marker, EMP, the components, id 34 and unknown ids.
	 */
	public static int getShieldDurability(final int weapon)
	{
		switch(weapon)
		{
			default : return -100;
			case WEAPON_NO_WEAPON : return -100;
			case WEAPON_SMALL_MISSILE : return 0;
			case WEAPON_LARGE_MISSILE : return 0;
			case WEAPON_EARTH_BOMB : return 0;
			case WEAPON_LARGE_EARTH_BOMB : return 0;
			case WEAPON_ANTIMATER : return 0;
			case WEAPON_D_ANTIMATER : return 0;
			case WEAPON_WALL_OF_EARTH : return 25;
			case WEAPON_5_MISSILE_SALVA : return 0;
			case WEAPON_5_LARGE_MISSILE_SALVA : return 0;
			case WEAPON_MIRV : return 0;
			case WEAPON_LARGE_MIRV : return 0;

			case WEAPON_EXPLOSIVE_BOMB :
			case WEAPON_JUMPER :
			case WEAPON_KRECIOL :
				return 0;

			case WEAPON_TARCZA_ZWYKLA : return 6;
			case WEAPON_TARCZA_PELNA : return 10;
			case WEAPON_TARCZA_ODBIJAJACA : return 12;
			case WEAPON_TARCZA_ZALAMUJACA : return 13;
			case WEAPON_TARCZA_TELEPORTUJACA : return 16;

			case WEAPON_PARACHUTE : return -100;
			case WEAPON_TELEPORTACJA :
			case WEAPON_CRAZY_IVAN :
			case WEAPON_MIRV_RAIN :
				return 0;
		}
	}

	/**
	 * Draws one of the four tech-1000 weapons and redraws while the tank already holds it or
	 * PlayerProgress records kills with it. After 35 draws the loop stops and returns the last
	 * draw even if it is owned or used. tank must be non-null.
	 */
	public static int pickRandomWeapon(final Tank tank)
	{
		int count = 0;
		int weapon = WEAPON_NO_WEAPON;

		do
		{
			count++;

			// Results 1, 2 and 3 pick specific weapons, and every other result from
			// Resources.random(5) falls to default. So any result outside 1 to 3 yields id 33.
			switch(Resources.random(5))
			{
				case 1 : weapon = WEAPON_TELEPORTACJA; break;
				case 2 : weapon = WEAPON_CRAZY_IVAN; break;
				case 3 : weapon = WEAPON_TESLOWICA; break;
				default : weapon = WEAPON_MIRV_RAIN; break;
			}
		}
		while((count < 35) && ((tank.indexOfWeapon(weapon) >= 0) || (PlayerProgress.getKillsByType(weapon) > 0L)));

		return weapon;
	}

	/**
	 * Besides slots 0 to 5 it names the two pseudo-technologies 900 and 1000 used by requiresTech.
	 * Every other value returns "Error".
	 */
	public static String getTechName(final int technology)
	{
		switch (technology)
		{
			case 0 : return "Basic";
			case 1 : return "Enlarged";
			case 2 : return "Multi\t\t";
			case 3 : return "Excuses";
			case 4 : return "Protection";
			case 5 : return "Discs";

			case 1000 : return "Special Weapon.";
			case 900 : return "Weapons purchased via SMS.";
		}

		return "Error";
	}

	/**
	 * Only slots 0 to 5 have images. 900, 1000 and any other value get "w_none".
	 */
	public static String getTechImageName(final int technology)
	{
		switch (technology)
		{
			case 0 : return "tech_podstawowa";
			case 1 : return "tech_powiekszona";
			case 2 : return "tech_multi";
			case 3 : return "tech_wykrety";
			case 4 : return "tech_ochronna";
			case 5 : return "tech_tarcze";
		}

		return "w_none";
	}

	/**
	 * tech indexes PlayerProgress.slotFlags directly, so a value outside that array, such as 900
	 * or 1000, throws ArrayIndexOutOfBoundsException. Pass only slot numbers.
	 */
	public static String getTechDescription(final int tech)
	{
		String text = new StringBuffer("Name :").append(getTechName(tech)).toString();
		text += "\nStatus : ";

		if(PlayerProgress.slotFlags[tech] == 1) text += "Developed";
		else text += "To invent";

		text += "\nDinner:" + getTechPrice(tech) + "z\u0142";

		text += "\n\nWymagana do: ";
		// Lists each id whose requiresTech accepts this slot, in weaponIds order. For tech 1 that
		// gives ids 2, 4, 6, 9 and 11.
		for(int w = 0; w < weaponIds.length; w++)
		{
			if(WeaponData.requiresTech(weaponIds[w], tech)) text += "\n   " + WeaponData.getWeaponName(weaponIds[w]);
		}

		return text;
	}

	/**
	 * Slot 0 costs 0 and 900 or 1000 cost 10000000. Any other value, such as 6 or -1, falls to the
	 * default 10000 instead of an error value.
	 */
	public static int getTechPrice(final int id)
	{
		switch(id)
		{
			case 0 : return 0;
			case 1 : return 45000;
			case 2 : return 70000;
			case 3 : return 25000;
			case 4 : return 20000;
			case 5 : return 99000;
			case 1000 : return 10000000;
			case 900 : return 10000000;
			default : return 10000;
		}
	}
}
