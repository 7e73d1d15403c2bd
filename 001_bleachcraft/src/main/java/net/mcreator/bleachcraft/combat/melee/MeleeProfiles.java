/*
 * Builds a fixed registry of melee combo profiles when the class loads, and answers lookups by
 * profile id or by animation name. Each builder method turns per-step timing, hit ticks, damage
 * multipliers, reach and knockback into MeleeProfile steps. The katana, greatsword and staff
 * builders first check their slashes against ZanpakutoRootMotion clips and throw
 * IllegalStateException on a mismatch. The static block then indexes the player profiles by id and
 * their animations by name, and snapshots the attack animation names. It separately indexes the
 * NPC profiles, keeping apart the animation names that only they use.
 */
package net.mcreator.bleachcraft.combat.melee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MeleeProfiles {
	public static final String KATANA = "bleachcraft:katana_combo";
	public static final String GREATSWORD = "bleachcraft:greatsword_combo";
	public static final String DUAL_WIELD = "bleachcraft:dualwield_combo";
	public static final String UNARMED = "bleachcraft:unarmed";
	public static final String SAKANADE = "bleachcraft:sakanade_combo";
	public static final String PANTERA = "bleachcraft:pantera_claws";
	public static final String TIBURON = "bleachcraft:tiburon_res_weapon";
	public static final String STAFF = "bleachcraft:deathdealing_staff";
	public static final String LOS_LOBOS = "bleachcraft:los_lobos_colmillo_combo";
	public static final String SENBONZAKURA_PETALS = "bleachcraft:senbonzakura_petals";
	/**
	 * The petal constants are the defaults that petalDamage, lanceReach and lanceRadius return for
	 * every profile except Kageyoshi. SENBONZAKURA_ARC_REACH is also the range of the petal
	 * profile itself.
	 */
	public static final float SENBONZAKURA_PETAL_DAMAGE = 5.5F;
	public static final double SENBONZAKURA_ARC_REACH = 4.2;
	public static final double SENBONZAKURA_LANCE_REACH = 5.9;
	public static final double SENBONZAKURA_LANCE_RADIUS = 0.75;
	public static final int SENBONZAKURA_LANCE_STEP = 3;
	public static final String SENBONZAKURA_KAGEYOSHI = "bleachcraft:senbonzakura_kageyoshi";
	/**
	 * Returned by the helper methods below only when the profile id is SENBONZAKURA_KAGEYOSHI.
	 * KAGEYOSHI_ARC_REACH is the range of that profile.
	 */
	public static final float KAGEYOSHI_DAMAGE = 7.5F;
	public static final double KAGEYOSHI_ARC_REACH = 6.4;
	public static final double KAGEYOSHI_LANCE_REACH = 8.9;
	public static final double KAGEYOSHI_LANCE_RADIUS = 1.2;
	public static final String SENBONZAKURA_SHUKEI = "bleachcraft:senbonzakura_shukei";
	/**
	 * Range of the Shukei profile, passed to profile() in senbonzakuraShukei.
	 */
	public static final double SHUKEI_REACH = 6.5;
	public static final String GRIMMJOW_BRAWL = "bleachcraft:grimmjow_brawl";
	/**
	 * Declared before the static block, so it is already filled when that block runs. The builder
	 * methods run inside this initializer, so they must not read BY_ID, ANIMATIONS or the NPC
	 * fields, which are still null at that point. Order matters, because profileOf returns the
	 * first profile that uses a given name.
	 */
	private static final List<MeleeProfile> PROFILES = List.of(katana(), greatsword(), dualWield(), unarmed(),
			sakanade(), pantera(), tiburon(), staff(), losLobos(), senbonzakuraPetals(),
			senbonzakuraKageyoshi(), senbonzakuraShukei());
	private static final Map<String, MeleeProfile> BY_ID;
	private static final Map<String, MeleeProfile.Animation> ANIMATIONS;
	/**
	 * Names of every step animation in the player profiles, frozen before recovery animations are
	 * merged into ANIMATIONS.
	 */
	private static final Set<String> ATTACK_ANIMATIONS;
	// NPC-only profiles, kept out of the player's animation maps;
	// NPC_ANIMATIONS only holds names the player profiles don't already use.
	private static final List<MeleeProfile> NPC_PROFILES;
	private static final Map<String, MeleeProfile> NPC_BY_ID;
	private static final Set<String> NPC_ANIMATIONS;
	public static final int PETAL_HIT_DELAY = 3;

	static {
		// LinkedHashMap keeps the PROFILES order, so animations() iterates in profile order and
		// then step order. If two profiles share an id, the later one replaces the earlier value
		// in BY_ID.
		var profiles = new LinkedHashMap<String, MeleeProfile>();
		var animations = new LinkedHashMap<String, MeleeProfile.Animation>();
		for (MeleeProfile profile : PROFILES) {
			profiles.put(profile.id(), profile);
			// Every alternative of every step goes through addAnimation. Two profiles may
			// therefore share an animation name only when both Animation values are equal.
			for (MeleeProfile.Step step : profile.steps())
				for (MeleeProfile.Animation animation : step.alternatives())
					addAnimation(animations, animation);
		}
		// Set.copyOf takes an immutable copy, so the recovery names added below never reach this
		// set.
		ATTACK_ANIMATIONS = Set.copyOf(animations.keySet());
		// Post-combo recoveries are supported animations, but are added
		// after the snapshot so they never count as attack animations.
		for (MeleeProfile profile : PROFILES)
			if (profile.postComboRecovery() != null)
				addAnimation(animations, profile.postComboRecovery());
		BY_ID = Collections.unmodifiableMap(profiles);
		ANIMATIONS = Collections.unmodifiableMap(animations);
		// Runs after ANIMATIONS is assigned, so the filter below sees every player animation name,
		// including the recoveries.
		NPC_PROFILES = List.of(grimmjowBrawl());
		var npcProfiles = new LinkedHashMap<String, MeleeProfile>();
		var npcAnimations = new LinkedHashSet<String>();
		for (MeleeProfile profile : NPC_PROFILES) {
			npcProfiles.put(profile.id(), profile);
			// NPC steps skip addAnimation. Names the player profiles already use, such as punch_1
			// and punch_2 from unarmed, stay out of NPC_ANIMATIONS and are not checked for
			// conflicts, while grimmjow_head_kick and grimmjow_leg_drop are added.
			for (MeleeProfile.Step step : profile.steps())
				for (MeleeProfile.Animation animation : step.alternatives())
					if (!ANIMATIONS.containsKey(animation.name()))
						npcAnimations.add(animation.name());
		}
		NPC_BY_ID = Collections.unmodifiableMap(npcProfiles);
		NPC_ANIMATIONS = Collections.unmodifiableSet(npcAnimations);
	}

	/**
	 * Holds only static state, so the constructor is private.
	 */
	private MeleeProfiles() {
	}

	/**
	 * Looks only among NPC profiles. A player id such as KATANA returns null, as does an unknown
	 * id.
	 */
	public static MeleeProfile npcProfile(String profileId) {
		return NPC_BY_ID.get(profileId);
	}

	/**
	 * True only for names used by NPC profiles alone. For example, grimmjow_head_kick returns
	 * true, but punch_1 returns false even though the Grimmjow brawl uses it.
	 */
	public static boolean isNpcAnimation(String name) {
		return name != null && NPC_ANIMATIONS.contains(name);
	}

	/**
	 * Linear search over the player profiles first and then the NPC profiles. A shared name like
	 * punch_1 therefore resolves to UNARMED, not GRIMMJOW_BRAWL. Recovery names also match, and a
	 * null or unknown name gives null.
	 */
	public static MeleeProfile profileOf(String animation) {
		if (animation == null)
			return null;
		for (MeleeProfile profile : PROFILES)
			if (supportsAnimation(profile, animation))
				return profile;
		for (MeleeProfile profile : NPC_PROFILES)
			if (supportsAnimation(profile, animation))
				return profile;
		return null;
	}

	/**
	 * Returns the immutable list in declaration order, without the NPC profiles.
	 */
	public static List<MeleeProfile> all() {
		return PROFILES;
	}

	/**
	 * Player ids only. An NPC id or an unknown id returns null.
	 */
	public static MeleeProfile get(String id) {
		return BY_ID.get(id);
	}

	public static MeleeProfile.Animation animation(String name) {
		return ANIMATIONS.get(name);
	}

	/**
	 * A name that appears only as a post-combo recovery returns false here, even though
	 * isSupportedAnimation returns true for it.
	 */
	public static boolean isAttackAnimation(String name) {
		return name != null && ATTACK_ANIMATIONS.contains(name);
	}

	public static boolean isSupportedAnimation(String name) {
		return name != null && ANIMATIONS.containsKey(name);
	}

	public static Map<String, MeleeProfile.Animation> animations() {
		return ANIMATIONS;
	}

	/**
	 * Matches the recovery name or any alternative of any step, without consulting the maps, so it
	 * also works for NPC profiles. A null profile or a null name gives false.
	 */
	public static boolean supportsAnimation(MeleeProfile profile, String animation) {
		if (profile == null || animation == null)
			return false;
		if (profile.postComboRecovery() != null && profile.postComboRecovery().name().equals(animation))
			return true;
		return profile.steps().stream()
				.flatMap(step -> step.alternatives().stream())
				.anyMatch(candidate -> candidate.name().equals(animation));
	}

	private static void addAnimation(Map<String, MeleeProfile.Animation> animations,
			MeleeProfile.Animation animation) {
		// putIfAbsent keeps the first entry. An equal duplicate is accepted silently, but the same
		// name with different content throws, which stops the class from initializing.
		var previous = animations.putIfAbsent(animation.name(), animation);
		if (previous != null && !previous.equals(animation))
			throw new IllegalStateException("Conflicting shared melee animation " + animation.name());
	}

	private static MeleeProfile katana() {
		var steps = new ArrayList<MeleeProfile.Step>();
		// Each slash must match its root-motion clip: the clip's seconds times 20 must be within
		// 0.0001 of durationTicks, and the hit tick must match exactly. For example, a 0.5 s clip
		// needs durationTicks 10. A mismatch stops class loading rather than let hit timing drift
		// from the motion.
		for (KatanaMelee.Slash slash : KatanaMelee.SLASHES) {
			var trajectory = ZanpakutoRootMotion.get(slash.clip());
			if (trajectory == null
					|| Math.abs(trajectory.duration() * 20.0 - slash.durationTicks()) > 0.0001
					|| trajectory.hitTick() != slash.hitTick())
				throw new IllegalStateException("Melee profile/trajectory mismatch: " + slash.clip());
			// Each katana step plays at speed 1.0, uses the slash's chainTicks as its cooldown,
			// has no forward advance (tick -1), and lands one full-damage hit on the clip's hit
			// tick.
			steps.add(step(slash.clip(), slash.durationTicks(), 1.0, slash.chainTicks(), 0, 0.0, 0.0,
					-1, 0.0, false, hit(slash.hitTick(), 1.0)));
		}
		// Following profile()'s parameter order, this sets cooldown 8, end-lag block start 10,
		// range 3.0, a 40 degree angle and recovery block start 5.
		return profile(KATANA, MeleeProfile.Family.KATANA, 8, 10, 0.0, false, 3.0, 40.0, steps, 5,
				null, false);
	}

	// Hit tick plus a quarter of the ticks after it, rounded up.
	static int katanaRecoveryGate(ZanpakutoRootMotion.Clip trajectory) {
		// Worked example: a 0.6 s clip gives 12 ticks. With hit tick 4, the result is 4 + (12 - 4
		// + 3) / 4 = 4 + 2 = 6, and the +3 makes the integer division round up.
		int durationTicks = (int) Math.round(trajectory.duration() * 20.0);
		int hitTick = trajectory.hitTick();
		return hitTick + ((durationTicks - hitTick + 3) / 4);
	}

	private static MeleeProfile greatsword() {
		var slashes = KatanaMelee.GREATSWORD.slashes();
		var steps = new ArrayList<MeleeProfile.Step>();
		for (int index = 0; index < slashes.size(); index++) {
			var slash = checked(slashes.get(index));
			// Only the last slash is the finisher and gets knockback 1.0. With three slashes, that
			// is index 2.
			boolean finisher = index == slashes.size() - 1;
			steps.add(step(slash.clip(), slash.durationTicks(), 1.0, slash.chainTicks(), 0, 0.0,
					finisher ? 1.0 : 0.0, -1, 0.0, false, hit(slash.hitTick(), 1.0)));
		}
		return profile(GREATSWORD, MeleeProfile.Family.GREATSWORD, 8, 12, 0.0, false,
				3.45, 40.0, steps, 5, null, false);
	}

	private static KatanaMelee.Slash checked(KatanaMelee.Slash slash) {
		var trajectory = ZanpakutoRootMotion.get(slash.clip());
		double speed = KatanaMelee.setOf(slash).speed();
		// At speed 1.0 the check is as strict as the katana one. At any other speed, both the
		// scaled duration and the scaled hit tick may be off by one tick. For example, at speed
		// 1.25 a 15-tick clip scales to 12, so durationTicks from 11 to 13 passes, and hit tick 5
		// scales to 4, so 3 to 5 passes.
		double tolerance = speed == 1.0 ? 0.0001 : 1.0;
		if (trajectory == null
				|| Math.abs(trajectory.duration() * 20.0 / speed - slash.durationTicks()) > tolerance
				|| Math.abs(trajectory.hitTick() / speed - slash.hitTick()) > (speed == 1.0 ? 0.0 : 1.0))
			throw new IllegalStateException("Melee profile/trajectory mismatch: " + slash.clip());
		return slash;
	}

	private static MeleeProfile dualWield() {
		// Each dual-wield step splits its damage into two half hits, advances 0.12 at tick 0, and
		// uses a cooldown equal to its clip length.
		return profile(DUAL_WIELD, MeleeProfile.Family.DUAL_WIELD, 8, 10, -0.45, false, 3.0, 40.0, List.of(
				step("dualwield_melee_1", 13, 1.0, 13, 13, -0.45, 0.0, 0, 0.12, false,
						hit(4, 0.5), hit(6, 0.5)),
				step("dualwield_melee_2", 15, 1.0, 15, 15, -0.45, 0.0, 0, 0.12, false,
						hit(4, 0.5), hit(9, 0.5)),
				step("dualwield_melee_3", 20, 1.0, 20, 20, -0.45, 0.0, 0, 0.12, false,
						hit(6, 0.5), hit(14, 0.5))), 0, null, false);
	}

	private static MeleeProfile unarmed() {
		// punch_4 is the finisher: a 45-tick clip with cooldown 10 and knockback 0.9. The first
		// three punches chain after 5 ticks.
		return profile(UNARMED, MeleeProfile.Family.UNARMED, 5, 10, -0.45, true, 3.0, 30.0, List.of(
				step("punch_1", 9, 1.0, 5, -1, Double.NaN, 0.0, 0, 0.1, false, hit(5, 1.0)),
				step("punch_2", 13, 1.0, 5, -1, Double.NaN, 0.0, 0, 0.1, false, hit(7, 1.0)),
				step("punch_3", 12, 1.0, 5, -1, Double.NaN, 0.0, 0, 0.1, false, hit(7, 1.0)),
				step("punch_4", 45, 1.0, 10, -1, Double.NaN, 0.9, 0, 0.1, false, hit(5, 1.0))), 0,
				null, false);
	}

	private static MeleeProfile grimmjowBrawl() {
		// Reuses punch_1 and punch_2 with the same clip lengths, but punch_2 gets a cooldown of 7
		// instead of 5. The head kick deals 1.4 damage and the leg drop 2.0 with knockback 1.0.
		// The recovery block starts at 8.
		return profile(GRIMMJOW_BRAWL, MeleeProfile.Family.UNARMED, 5, 10, -0.45, true, 3.0, 35.0, List.of(
				step("punch_1", 9, 1.0, 5, -1, Double.NaN, 0.0, 0, 0.1, false, hit(5, 1.0)),
				step("punch_2", 13, 1.0, 7, -1, Double.NaN, 0.0, 0, 0.1, false, hit(7, 1.0)),
				step("grimmjow_head_kick", 16, 1.0, 13, -1, Double.NaN, 0.0, 2, 0.25, false, hit(8, 1.4)),
				step("grimmjow_leg_drop", 22, 1.0, 22, -1, Double.NaN, 1.0, 3, 0.15, false, hit(13, 2.0))), 8,
				null, false);
	}

	private static MeleeProfile sakanade() {
		// Every clip plays at speed 1.3, and each step's advance tick equals its hit tick, so the
		// forward step and the hit land together.
		return profile(SAKANADE, MeleeProfile.Family.SAKANADE, 2, 8, -0.24, false, 3.2, 42.0, List.of(
				step("sakanadae_melee_1", 9, 1.3, 9, 9, -0.24, 0.0, 6, 0.18, false, hit(6, 1.0)),
				step("sakanadae_melee_2", 8, 1.3, 8, 8, -0.24, 0.0, 5, 0.18, false, hit(5, 1.0)),
				step("sakanade_melee_3", 6, 1.3, 6, 6, -0.24, 0.0, 4, 0.18, false, hit(4, 1.0)),
				step("sakanade_melee_4", 11, 1.3, 11, 11, -0.24, 0.0, 7, 0.18, false, hit(7, 1.0))), 0,
				null, false);
	}

	private static MeleeProfile pantera() {
		// Pantera steps advance 0.33 on every hit, with advance tick -1. Damage rises 0.6, 0.84,
		// 1.18, and the later cooldowns outlast their clips (12 after 11, 24 after 15).
		return profile(PANTERA, MeleeProfile.Family.PANTERA, 6, 12, -0.52, true, 3.25, 38.0, List.of(
				step("claws_melee_1", 11, 1.0, 11, 11, Double.NaN, 0.0, -1, 0.33, true, hit(4, 0.6)),
				step("claws_melee_2", 11, 1.0, 12, 11, Double.NaN, 0.0, -1, 0.33, true, hit(4, 0.84)),
				step("claws_melee_3", 15, 1.0, 24, 15, Double.NaN, 0.0, -1, 0.33, true, hit(6, 1.18))), 0,
				null, false);
	}

	private static MeleeProfile tiburon() {
		// Four identical 12-tick clips with slowly rising damage. The last step's cooldown of 24
		// doubles the wait before the combo can restart.
		return profile(TIBURON, MeleeProfile.Family.TIBURON, 6, 12, -0.45, false, 3.25, 40.0, List.of(
				step("tiburon_melee_1", 12, 1.0, 12, 12, -0.45, 0.0, 0, 0.12, false, hit(5, 0.55)),
				step("tiburon_melee_2", 12, 1.0, 12, 12, -0.45, 0.0, 0, 0.12, false, hit(5, 0.57)),
				step("tiburon_melee_3", 12, 1.0, 12, 12, -0.45, 0.0, 0, 0.12, false, hit(5, 0.62)),
				step("tiburon_melee_4", 12, 1.0, 24, 12, -0.45, 0.0, 0, 0.12, false, hit(5, 0.74))), 0,
				null, false);
	}

	private static MeleeProfile staff() {
		var slashes = KatanaMelee.STAFF.slashes();
		double speed = KatanaMelee.STAFF.speed();
		// Indexed by slash position, so the set may hold at most three slashes before the twirl. A
		// fourth would throw ArrayIndexOutOfBoundsException during class initialization.
		double[] damage = { 0.55, 0.55, 0.6 };
		var steps = new ArrayList<MeleeProfile.Step>();
		// Stops one short of the end so the last slash becomes the twirl. Every step, including
		// the twirl, plays at the set's speed.
		for (int index = 0; index < slashes.size() - 1; index++) {
			var slash = checked(slashes.get(index));
			steps.add(step(slash.clip(), slash.durationTicks(), speed, slash.chainTicks(), 0, 0.0, 0.0,
					-1, 0.0, false, hit(slash.hitTick(), damage[index])));
		}
		var twirl = checked(slashes.getLast());
		// Per-pass damage of the final twirl; extra passes reuse the last value.
		double[] passes = twirl.hitTicks().size() == 2 ? new double[] { 0.35, 0.6 }
				: new double[] { 0.2, 0.2, 0.25, 0.3 };
		var frames = new ArrayList<MeleeProfile.HitFrame>();
		for (int index = 0; index < twirl.hitTicks().size(); index++)
			frames.add(hit(twirl.hitTicks().get(index), passes[Math.min(index, passes.length - 1)]));
		// Built with the Step constructor because step() always sets FinalEffect.NONE. This is the
		// only step here that carries STAFF_LETHAL_DOSAGE, and it uses knockback 1.20.
		steps.add(new MeleeProfile.Step(List.of(new MeleeProfile.Animation(twirl.clip(),
				twirl.durationTicks(), speed)), List.copyOf(frames), twirl.chainTicks(), 0, 0.0, true,
				1.20, MeleeProfile.FinalEffect.STAFF_LETHAL_DOSAGE, -1, 0.0, false));
		return profile(STAFF, MeleeProfile.Family.STAFF, 4, 10, 0.0, false,
				3.2, 35.0, steps, 5, null, false);
	}

	private static MeleeProfile losLobos() {
		// The widest non-Senbonzakura cone, at 55 degrees. The third step adds knockback 0.32 and
		// waits 24 ticks after a 20-tick clip.
		return profile(LOS_LOBOS, MeleeProfile.Family.LOS_LOBOS, 7, 10, -0.48, false, 3.0, 55.0, List.of(
				step("loslobos_melee_1", 13, 1.0, 14, 13, -0.48, 0.0, 0, 0.12, false, hit(5, 0.45)),
				step("loslobos_melee_2", 15, 1.0, 16, 15, -0.50, 0.0, 0, 0.12, false, hit(7, 0.48)),
				step("loslobos_melee_3", 20, 1.0, 24, 20, -0.54, 0.32, 0, 0.12, false, hit(11, 0.55))), 0,
				null, false);
	}

	private static MeleeProfile senbonzakuraPetals() {
		// Petal steps never advance. The fourth step splits its damage into two 0.75 hits,
		// totalling 1.5, and adds knockback 0.45.
		return profile(SENBONZAKURA_PETALS, MeleeProfile.Family.SENBONZAKURA, 4, 10, 0.0, false,
				SENBONZAKURA_ARC_REACH, 60.0, List.of(
				step("senbon_petal_m1_1", 9, 1.0, 7, 0, 0.0, 0.0, -1, 0.0, false, hit(7, 1.0)),
				step("senbon_petal_m1_2", 9, 1.0, 7, 0, 0.0, 0.0, -1, 0.0, false, hit(7, 1.0)),
				step("senbon_petal_m1_3", 10, 1.0, 8, 0, 0.0, 0.0, -1, 0.0, false, hit(8, 1.1)),
				step("senbon_petal_m1_4", 13, 1.0, 13, 0, 0.0, 0.45, -1, 0.0, false,
						hit(9, 0.75), hit(11, 0.75))), 0, null, false);
	}

	private static MeleeProfile senbonzakuraKageyoshi() {
		// Same shape as the petal combo, with longer clips, a 75 degree cone and a 6.4 reach. The
		// third hit lands on tick 12 of a 13-tick clip.
		return profile(SENBONZAKURA_KAGEYOSHI, MeleeProfile.Family.SENBONZAKURA, 4, 12, 0.0,
				false, KAGEYOSHI_ARC_REACH, 75.0, List.of(
				step("senbon_kageyoshi_m1_1", 12, 1.0, 10, 0, 0.0, 0.0, -1, 0.0, false, hit(8, 1.0)),
				step("senbon_kageyoshi_m1_2", 12, 1.0, 10, 0, 0.0, 0.0, -1, 0.0, false, hit(8, 1.0)),
				step("senbon_kageyoshi_m1_3", 13, 1.0, 11, 0, 0.0, 0.0, -1, 0.0, false, hit(12, 1.15)),
				step("senbon_kageyoshi_m1_4", 16, 1.0, 16, 0, 0.0, 0.7, -1, 0.0, false,
						hit(9, 0.8), hit(11, 0.8))), 0, null, false);
	}

	private static MeleeProfile senbonzakuraShukei() {
		// The only Senbonzakura profile whose finisher moves forward: it advances 0.45 at tick 2,
		// then hits for 1.6 at tick 4 with knockback 0.8.
		return profile(SENBONZAKURA_SHUKEI, MeleeProfile.Family.SENBONZAKURA, 4, 12, 0.0, false,
				SHUKEI_REACH, 60.0, List.of(
				step("senbon_shukei_m1_1", 7, 1.0, 7, 0, 0.0, 0.0, -1, 0.0, false, hit(3, 1.0)),
				step("senbon_shukei_m1_2", 7, 1.0, 7, 0, 0.0, 0.0, -1, 0.0, false, hit(2, 1.0)),
				step("senbon_shukei_m1_3", 8, 1.0, 8, 0, 0.0, 0.0, -1, 0.0, false,
						hit(3, 1.15)),
				step("senbon_shukei_m1_4", 12, 1.0, 12, 0, 0.0, 0.8, 2, 0.45,
						false, hit(4, 1.6))), 0, null, false);
	}

	public static boolean shukei(MeleeProfile profile) {
		// Compares by id with the constant on the left, so a null id returns false instead of
		// throwing.
		return profile != null && SENBONZAKURA_SHUKEI.equals(profile.id());
	}

	public static boolean kageyoshi(MeleeProfile profile) {
		return profile != null && SENBONZAKURA_KAGEYOSHI.equals(profile.id());
	}

	// Kageyoshi uses its own values; every other profile falls back to the petal ones.
	public static float petalDamage(MeleeProfile profile) {
		return kageyoshi(profile) ? KAGEYOSHI_DAMAGE : SENBONZAKURA_PETAL_DAMAGE;
	}

	public static double lanceReach(MeleeProfile profile) {
		return kageyoshi(profile) ? KAGEYOSHI_LANCE_REACH : SENBONZAKURA_LANCE_REACH;
	}

	public static double lanceRadius(MeleeProfile profile) {
		return kageyoshi(profile) ? KAGEYOSHI_LANCE_RADIUS : SENBONZAKURA_LANCE_RADIUS;
	}

	public static int firstStroke(MeleeProfile profile) {
		// Returns 4 only for Kageyoshi, and 0 for every other profile, including null.
		return kageyoshi(profile) ? 4 : 0;
	}

	private static MeleeProfile profile(String id, MeleeProfile.Family family, int cooldown,
			int endlagBlockStart, double endlagSlow, boolean endlagRequiresInput, double range,
			double angleDegrees, List<MeleeProfile.Step> steps,
			int recoveryBlockStart, MeleeProfile.Animation recovery,
			boolean recoveryIdleAddsDelay) {
		// Steps and profile are built without any movement slow.
		List<MeleeProfile.Step> base = steps.stream().map(step -> new MeleeProfile.Step(
				step.alternatives(), step.hitFrames(), step.cooldown(), 0, 0.0,
				step.bypassHurtCooldown(), step.finalKnockback(),
				step.finalEffect(), step.advanceTick(), step.advance(),
				step.advanceOnEveryHit())).toList();
		// Keeps the profile-level endlagBlockStart but rebuilds each step with its own end-lag
		// block start set to 0. Alternatives, hit frames, cooldowns, knockback, final effect and
		// advance carry over unchanged.
		return new MeleeProfile(id, family, cooldown, endlagBlockStart, 0.0, false,
				range, angleDegrees, base, recoveryBlockStart, recovery, recoveryIdleAddsDelay);
	}

	private static MeleeProfile.Step step(String animation, int duration, double speed,
			int cooldown, int endlagBlockStart, double endlagSlow, double finalKnockback,
			int advanceTick, double advance, boolean advanceOnEveryHit,
			MeleeProfile.HitFrame... hits) {
		// Wraps one animation as the step's only alternative, always sets bypassHurtCooldown to
		// true and uses FinalEffect.NONE. Hit frames keep the order they are passed in.
		return new MeleeProfile.Step(List.of(new MeleeProfile.Animation(animation, duration, speed)),
				List.of(hits), cooldown, endlagBlockStart, endlagSlow, true, finalKnockback,
				MeleeProfile.FinalEffect.NONE, advanceTick, advance, advanceOnEveryHit);
	}

	private static MeleeProfile.HitFrame hit(int tick, double damage) {
		// Narrows the damage multiplier to float, so 0.57, for example, is stored as the nearest
		// float value.
		return new MeleeProfile.HitFrame(tick, (float) damage);
	}

}
