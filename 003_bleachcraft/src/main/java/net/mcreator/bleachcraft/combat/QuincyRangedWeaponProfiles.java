/*
 * Maps item registry ids to fixed ranged-weapon profiles for Quincy bows and guns, which are built
 * once during class initialization, and answers lookup questions about held stacks. Every query
 * first reduces a stack to a lowercase registry id string through itemId, then consults the shared
 * BY_ITEM_ID map; an empty string stands for a null, empty or unregistered stack. A matching pair
 * of Glock pistols in both hands is the one case resolved outside the map, and it returns a
 * separate dual-wield profile. The map is private and is filled only by the static block, so after
 * initialization it is only read.
 */
package net.mcreator.bleachcraft.combat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class QuincyRangedWeaponProfiles {
	public static final String AMMO_NBT_KEY = "bc_quincy_ammo";
	public static final String AMMO_MAX_NBT_KEY = "bc_quincy_ammo_max";

	private static final String BOW_SOUND = "bleachcraft:spirit_bow_release";
	private static final String GUN_SHOT_SOUND = "bleachcraft:visionary_gun_barrage_shoot";
	private static final String LOS_LOBOS_GUN_SOUND = "bleachcraft:loslobos_gun_shot";
	/**
	 * Passed as the trailing color argument to each Deathdealing needle pattern; the gun patterns
	 * pass -1 in the same argument slot.
	 */
	private static final int DEATHDEALING_BEAM_COLOR = 0xB8FF5A;

	/**
	 * Keys are lowercase namespaced ids exactly as itemId produces them, so a key containing
	 * uppercase letters would never match any stack.
	 */
	private static final Map<String, QuincyRangedWeaponProfile> BY_ITEM_ID = new HashMap<>();
	/**
	 * Kept out of BY_ITEM_ID because it depends on both hands; each single Glock still has its own
	 * map entry. This initializer runs before the static block, which works because
	 * createDualGlock touches neither the map nor any non-constant field.
	 */
	private static final QuincyRangedWeaponProfile DUAL_GLOCK = createDualGlock();

	static {
		// Each bow id calls createBow separately, so the four entries hold distinct profile
		// objects built from identical arguments rather than one shared instance.
		BY_ITEM_ID.put("bleachcraft:bow_spirit_default", createBow());
		BY_ITEM_ID.put("bleachcraft:bow_spirit_longbow", createBow());
		BY_ITEM_ID.put("bleachcraft:bow_spirit_spiderweb", createBow());
		BY_ITEM_ID.put("bleachcraft:bow_spirit_x_bow", createBow());
		BY_ITEM_ID.put("bleachcraft:bow_spirit_askin", createDeathdealingBow());
		BY_ITEM_ID.put("bleachcraft:gun_quincy_ak47", createAk47());
		BY_ITEM_ID.put("bleachcraft:gun_quincy_vss", createVss());
		BY_ITEM_ID.put("bleachcraft:gun_quincy_garand", createGarand());
		BY_ITEM_ID.put("bleachcraft:gun_quincy_glock", createGlock());
		BY_ITEM_ID.put("bleachcraft:resurreccion_los_lobos_gun", createLosLobosGun());
	}

	private QuincyRangedWeaponProfiles() {
	}

	/**
	 * Checks the dual-Glock case first; otherwise only the main hand decides and the offhand is
	 * ignored. It returns null when the main hand is empty or unregistered, because itemId then
	 * yields "" and no key is empty. Example: a Glock in the main hand with a Garand in the
	 * offhand falls through to the single Glock profile.
	 */
	public static QuincyRangedWeaponProfile forStacks(ItemStack main, ItemStack offhand) {
		if (isItemId(main, "bleachcraft:gun_quincy_glock") && isItemId(offhand, "bleachcraft:gun_quincy_glock"))
			return DUAL_GLOCK;
		return BY_ITEM_ID.get(itemId(main));
	}

	/**
	 * True only for ids in the map; the dual-Glock case needs no entry of its own because a Glock
	 * is already a key.
	 */
	public static boolean isQuincyRangedStack(ItemStack stack) {
		return BY_ITEM_ID.containsKey(itemId(stack));
	}

	/**
	 * Does not consult BY_ITEM_ID, so its answer comes entirely from SpiritBowItem.
	 */
	public static boolean isQuincyBowStack(ItemStack stack) {
		return SpiritBowItem.isSpiritBow(stack);
	}

	public static boolean isQuincyGunStack(ItemStack stack) {
		// A missing profile counts as not a gun, so unregistered or empty stacks return false.
		QuincyRangedWeaponProfile profile = BY_ITEM_ID.get(itemId(stack));
		return profile != null && !profile.isBow();
	}

	public static String itemId(ItemStack stack) {
		// Null and empty stacks return "" before the registry is touched.
		if (stack == null || stack.isEmpty())
			return "";
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		// The default key is compared by reference, and an item reporting it is treated like an
		// empty stack.
		if (id == null || id == BuiltInRegistries.ITEM.getDefaultKey())
			return "";
		// Locale.ROOT keeps the lowercasing independent of the JVM's default locale, which in some
		// languages changes letters such as i.
		return id.toString().toLowerCase(Locale.ROOT);
	}

	public static boolean isItemId(ItemStack stack, String id) {
		// Lowercases the wanted id so callers may pass mixed case. A null id becomes "", so
		// isItemId(stack, null) is true for a null, empty or unregistered stack.
		return itemId(stack).equals(id == null ? "" : id.toLowerCase(Locale.ROOT));
	}

	/**
	 * The profile is assembled positionally from ShotPattern objects; the bow passes a normal
	 * pattern, null, then a finisher, and uses HoldFireMode.NONE.
	 */
	private static QuincyRangedWeaponProfile createBow() {
		QuincyRangedWeaponProfile.ShotPattern normal = new QuincyRangedWeaponProfile.ShotPattern("bow_tap", 1, 1, 1, 11.0D, 3.4D, 0.55D, 0.24F, 8, 0.45F, 0.04F, -0.07F,
				-0.34F, 0.30F, "", BOW_SOUND, 0.52F, 1.18F, 0.12F, false);
		QuincyRangedWeaponProfile.ShotPattern finisher = new QuincyRangedWeaponProfile.ShotPattern("bow_burst", 3, 4, 1, 7.6D, 2.0D, 0.60D, 0.30F, 8, 3.25F, 0.12F, -0.07F,
				-0.34F, 0.30F, "", BOW_SOUND, 0.48F, 1.28F, 0.14F, false);
		return new QuincyRangedWeaponProfile("bow", QuincyRangedWeaponProfile.Kind.BOW, 0,
				normal, null, finisher, 8, 0, 0, 7, 7, 8, 22,
				1.2F, 0.05F, 8, QuincyRangedWeaponProfile.HoldFireMode.NONE, "", 8, false);
	}

	/**
	 * Uses the longer profile constructor, which takes four patterns instead of three plus two
	 * trailing doubles, together with HoldFireMode.RELEASE_SEQUENCE; every needle pattern carries
	 * the shared beam color.
	 */
	private static QuincyRangedWeaponProfile createDeathdealingBow() {
		QuincyRangedWeaponProfile.ShotPattern needlePair = new QuincyRangedWeaponProfile.ShotPattern("deathdealing_needle_pair", 2, 2, 1, 4.5D, 1.35D, 0.14D, 0.075F,
				6, 0.35F, 0.08F, 0.08F, -0.34F, 0.30F, "", BOW_SOUND, 0.42F, 1.34F, 0.08F, true,
				QuincyRangedWeaponProfile.HitMode.STRICT, QuincyRangedWeaponProfile.AimAssistMode.LIGHT, DEATHDEALING_BEAM_COLOR);
		QuincyRangedWeaponProfile.ShotPattern preciseNeedle = new QuincyRangedWeaponProfile.ShotPattern("deathdealing_needle", 1, 1, 1, 5.0D, 3.0D, 0.13D, 0.065F,
				7, 0.25F, 0.06F, -0.07F, -0.34F, 0.30F, "", BOW_SOUND, 0.45F, 1.18F, 0.06F, false,
				QuincyRangedWeaponProfile.HitMode.STRICT, QuincyRangedWeaponProfile.AimAssistMode.LIGHT, DEATHDEALING_BEAM_COLOR);
		QuincyRangedWeaponProfile.ShotPattern fan = new QuincyRangedWeaponProfile.ShotPattern("deathdealing_needle_fan", 3, 3, 1, 3.8D, 1.40D, 0.15D, 0.075F,
				7, 1.35F, 0.12F, 0.16F, -0.34F, 0.30F, "", BOW_SOUND, 0.40F, 1.42F, 0.10F, true,
				QuincyRangedWeaponProfile.HitMode.STRICT, QuincyRangedWeaponProfile.AimAssistMode.LIGHT, DEATHDEALING_BEAM_COLOR);
		// The only Deathdealing pattern with AimAssistMode.NONE, and the only one given an extra
		// trailing float argument.
		QuincyRangedWeaponProfile.ShotPattern spreadHold = new QuincyRangedWeaponProfile.ShotPattern("deathdealing_spread_hold", 6, 0, 1, 3.8D, 0.90D, 0.13D, 0.060F,
				6, 0.20F, 0.18F, 0.18F, -0.34F, 0.30F, "", BOW_SOUND, 0.34F, 1.52F, 0.08F, true,
				QuincyRangedWeaponProfile.HitMode.STRICT, QuincyRangedWeaponProfile.AimAssistMode.NONE, DEATHDEALING_BEAM_COLOR, 60.0F);
		return new QuincyRangedWeaponProfile("deathdealing_bow", QuincyRangedWeaponProfile.Kind.BOW, 0,
				needlePair, spreadHold, preciseNeedle, fan, 8, 0, 0, 7, 7, 8, 22,
				1.4F, 0.045F, 9, QuincyRangedWeaponProfile.HoldFireMode.RELEASE_SEQUENCE, "", 8, false, -0.45D, -0.45D);
	}

	/**
	 * Both AK patterns share the ak_shoot_loop key, the profile uses the CONTINUOUS hold mode, and
	 * the third pattern slot is null.
	 */
	private static QuincyRangedWeaponProfile createAk47() {
		QuincyRangedWeaponProfile.ShotPattern burst = new QuincyRangedWeaponProfile.ShotPattern("ak_burst", 3, 4, 1, 4.5D, 1.15D, 0.16D, 0.1F, 6, 1.9F, 0.46F, -0.13F, -0.22F, 0.42F,
				"ak_shoot_loop", GUN_SHOT_SOUND, 0.34F, 1.55F, 0.1F, false, QuincyRangedWeaponProfile.HitMode.STRICT, QuincyRangedWeaponProfile.AimAssistMode.LIGHT, -1, 0.0F, 1);
		QuincyRangedWeaponProfile.ShotPattern fullAuto = new QuincyRangedWeaponProfile.ShotPattern("ak_full_auto", 1, 2, 1, 4.0D, 0.85D, 0.14D, 0.08F, 5, 3.4F, 0.82F, -0.13F, -0.22F, 0.42F,
				"ak_shoot_loop", GUN_SHOT_SOUND, 0.28F, 1.70F, 0.08F, false, QuincyRangedWeaponProfile.HitMode.STRICT, QuincyRangedWeaponProfile.AimAssistMode.NONE, -1, 0.0F, 1);
		return new QuincyRangedWeaponProfile("ak47", QuincyRangedWeaponProfile.Kind.AK47, 30,
				burst, fullAuto, null, 8, 32, 44, 12, 7, 0, 0, 9.0F, 0.028F, 16,
				QuincyRangedWeaponProfile.HoldFireMode.CONTINUOUS, "", 3, false);
	}

	/**
	 * The only profile with a non-empty string in the slot before its last integer (vss_aim) and
	 * the only one with RELEASE_CHARGE hold mode.
	 */
	private static QuincyRangedWeaponProfile createVss() {
		QuincyRangedWeaponProfile.ShotPattern tap = new QuincyRangedWeaponProfile.ShotPattern("vss_tap", 1, 1, 1, 6.0D, 4.2D, 0.16D, 0.10F, 7, 0.4F, 0.18F, -0.11F, -0.23F, 0.48F,
				"vss_shoot", GUN_SHOT_SOUND, 0.42F, 1.05F, 0.06F, false, QuincyRangedWeaponProfile.HitMode.STRICT, QuincyRangedWeaponProfile.AimAssistMode.PRECISE, -1);
		QuincyRangedWeaponProfile.ShotPattern focus = new QuincyRangedWeaponProfile.ShotPattern("vss_focus", 1, 1, 3, 6.75D, 5.8D, 0.14D, 0.09F, 9, 0.04F, 0.24F, -0.11F, -0.23F, 0.48F,
				"vss_shoot", GUN_SHOT_SOUND, 0.50F, 0.92F, 0.04F, false, QuincyRangedWeaponProfile.HitMode.STRICT, QuincyRangedWeaponProfile.AimAssistMode.PRECISE, -1);
		return new QuincyRangedWeaponProfile("vss", QuincyRangedWeaponProfile.Kind.VSS, 10,
				tap, focus, null, 10, 26, 36, 14, 22, 0, 0, 1.8F, 0.04F, 12,
				QuincyRangedWeaponProfile.HoldFireMode.RELEASE_CHARGE, "vss_aim", 1200, false);
	}

	private static QuincyRangedWeaponProfile createGarand() {
		QuincyRangedWeaponProfile.ShotPattern tap = new QuincyRangedWeaponProfile.ShotPattern("garand_tap", 1, 1, 1, 5.5D, 3.8D, 0.18D, 0.11F, 7, 0.9F, 0.25F, -0.12F, -0.23F, 0.46F,
				"garand_shoot", GUN_SHOT_SOUND, 0.44F, 1.10F, 0.06F, false, QuincyRangedWeaponProfile.HitMode.STRICT, QuincyRangedWeaponProfile.AimAssistMode.PRECISE, -1);
		// Uses the longest ShotPattern argument list in this class, with three values after the
		// color slot.
		QuincyRangedWeaponProfile.ShotPattern sweepBurst = new QuincyRangedWeaponProfile.ShotPattern("garand_sweep_burst", 4, 3, 1, 4.5D, 1.45D, 0.17D, 0.12F, 7, 1.1F, 0.48F, -0.12F, -0.23F, 0.46F,
				"garand_shoot", GUN_SHOT_SOUND, 0.42F, 1.18F, 0.06F, false, QuincyRangedWeaponProfile.HitMode.STRICT, QuincyRangedWeaponProfile.AimAssistMode.NONE, -1, 42.0F, 1, 4);
		return new QuincyRangedWeaponProfile("garand", QuincyRangedWeaponProfile.Kind.GARAND, 8,
				tap, sweepBurst, null, 10, 28, 28, 13, 12, 0, 0, 3.4F, 0.035F, 14,
				QuincyRangedWeaponProfile.HoldFireMode.THRESHOLD_SEQUENCE, "", 8, false);
	}

	/**
	 * Glock, Garand and dual Glock all share the THRESHOLD_SEQUENCE hold mode.
	 */
	private static QuincyRangedWeaponProfile createGlock() {
		QuincyRangedWeaponProfile.ShotPattern tap = new QuincyRangedWeaponProfile.ShotPattern("pistol_tap", 1, 1, 1, 3.9D, 2.1D, 0.12D, 0.055F, 5, 1.4F, 0.40F, -0.11F, -0.24F, 0.34F,
				"pistol_shoot", GUN_SHOT_SOUND, 0.34F, 1.45F, 0.10F, false, QuincyRangedWeaponProfile.HitMode.STRICT, QuincyRangedWeaponProfile.AimAssistMode.NONE, -1);
		QuincyRangedWeaponProfile.ShotPattern rapid = new QuincyRangedWeaponProfile.ShotPattern("pistol_rapid_hold", 2, 5, 1, 3.5D, 1.45D, 0.12D, 0.050F, 5, 2.8F, 0.58F, -0.11F, -0.24F, 0.34F,
				"pistol_shoot", GUN_SHOT_SOUND, 0.30F, 1.58F, 0.10F, false, QuincyRangedWeaponProfile.HitMode.STRICT, QuincyRangedWeaponProfile.AimAssistMode.NONE, -1, 0.0F, 1);
		return new QuincyRangedWeaponProfile("glock", QuincyRangedWeaponProfile.Kind.GLOCK, 12,
				tap, rapid, null, 8, 22, 28, 8, 5, 0, 0, 4.5F, 0.035F, 14,
				QuincyRangedWeaponProfile.HoldFireMode.THRESHOLD_SEQUENCE, "", 4, false);
	}

	/**
	 * Both dual patterns pass true in the boolean slot after the sound values, as do three
	 * Deathdealing patterns. The profile's final boolean argument is true only here.
	 */
	private static QuincyRangedWeaponProfile createDualGlock() {
		QuincyRangedWeaponProfile.ShotPattern tap = new QuincyRangedWeaponProfile.ShotPattern("dual_pistol_pair", 2, 5, 1, 3.5D, 1.20D, 0.12D, 0.055F, 5, 2.05F, 0.45F, 0.16F,
				-0.24F, 0.34F, "dual_pistol_shoot", GUN_SHOT_SOUND, 0.30F, 1.50F, 0.10F, true, QuincyRangedWeaponProfile.HitMode.STRICT, QuincyRangedWeaponProfile.AimAssistMode.NONE, -1);
		QuincyRangedWeaponProfile.ShotPattern volley = new QuincyRangedWeaponProfile.ShotPattern("dual_pistol_hold", 6, 4, 1, 3.25D, 0.85D, 0.12D, 0.050F, 5, 3.1F, 0.66F, 0.16F,
				-0.24F, 0.34F, "dual_pistol_shoot", GUN_SHOT_SOUND, 0.26F, 1.62F, 0.10F, true, QuincyRangedWeaponProfile.HitMode.STRICT, QuincyRangedWeaponProfile.AimAssistMode.NONE, -1, 0.0F, 2);
		return new QuincyRangedWeaponProfile("dual_glock", QuincyRangedWeaponProfile.Kind.DUAL_GLOCK, 24,
				tap, volley, null, 8, 42, 42, 9, 4, 0, 0, 5.6F, 0.032F, 15,
				QuincyRangedWeaponProfile.HoldFireMode.THRESHOLD_SEQUENCE, "", 6, true);
	}

	/**
	 * Supplies one pattern and leaves both other pattern slots null. It is the only pattern given
	 * HitMode.BEAM; the bow patterns use the shorter overload, which takes no hit mode.
	 */
	private static QuincyRangedWeaponProfile createLosLobosGun() {
		QuincyRangedWeaponProfile.ShotPattern tap = new QuincyRangedWeaponProfile.ShotPattern("loslobos_m1", 1, 1, 1, 8.0D, 5.0D, 0.35D, 0.10F, 10, 0.35F, 0.0F, -0.12F, -0.22F, 0.55F,
				"starrk_shoot", LOS_LOBOS_GUN_SOUND, 1.00F, 0.97F, 0.06F, false, QuincyRangedWeaponProfile.HitMode.BEAM, QuincyRangedWeaponProfile.AimAssistMode.LIGHT, -1, 0.0F, 1);
		return new QuincyRangedWeaponProfile("los_lobos_gun", QuincyRangedWeaponProfile.Kind.LOS_LOBOS, 4,
				tap, null, null, 8, 15, 15, 10, 10, 0, 0, 0.0F, 0.0F, 1,
				QuincyRangedWeaponProfile.HoldFireMode.NONE, "", 8, false, -0.2D, -0.2D);
	}
}
