/*
 * Server-side code for twelve beast-form Hollow moves, three for each of four forms, each with its
 * own Reiryoku cost, cooldown length, windup, range and damage. tryUse validates the player,
 * spends Reiryoku and dispatches to a use* method. That method plays the animation and cast
 * effects, locks the caster, and schedules charge callbacks and a delayed release through
 * KendoScheduler. Each release re-checks eligibility, picks a target with a forward raycast, deals
 * damage through hitWithSignature, then applies control, effects and knockback. Combo moves pass
 * state through timed markers in the target's persistent data, and live ocular-lock beams sit in a
 * static map keyed by player UUID.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.cero.CeroStyle;
import net.mcreator.bleachcraft.ability.cero.CeroVfx;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.hollowform.HollowBrace;
import net.mcreator.bleachcraft.hollowform.HollowVfx;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members. Every move runs from tryUse through scheduled callbacks on the
 * caster's ServerLevel, so no per-instance state exists.
 */
public final class BeastHollowSignatureAbility {
	/**
	 * Public ability ids. tryUse, cooldownTicks and reiCost switch on these exact lowercase
	 * strings after normalize, and CATALOG lists each one, so a new move needs an entry in all
	 * four places.
	 */
	public static final String MINDLESS_LUNGE_ID = "beast_mindless_lunge";
	public static final String MINDLESS_CRUSHING_GRAB_ID = "beast_mindless_crushing_grab";
	public static final String MINDLESS_RAVENOUS_SLAM_ID = "beast_mindless_ravenous_slam";
	public static final String SCORPION_VENOM_SHOT_ID = "beast_scorpion_venom_shot";
	public static final String SCORPION_VENOM_PIN_ID = "beast_scorpion_venom_pin";
	public static final String SCORPION_PINCER_EXECUTION_ID = "beast_scorpion_pincer_execution";
	public static final String MOSQUITO_SIPHON_ID = "beast_mosquito_siphon";
	public static final String MOSQUITO_BLOOD_SCENT_NEEDLE_ID = "beast_mosquito_blood_scent_needle";
	public static final String MOSQUITO_SWARM_PIERCE_ID = "beast_mosquito_swarm_pierce";
	public static final String CYCLOPS_EYE_BURST_ID = "beast_cyclops_eye_burst";
	public static final String CYCLOPS_OCULAR_LOCK_ID = "beast_cyclops_ocular_lock";
	public static final String CYCLOPS_FOCUSED_CERO_ID = "beast_cyclops_focused_cero";

	/**
	 * Reiryoku charged by tryUse before the move starts. The charge stands even when the later
	 * release finds no target or is cancelled by its guard.
	 */
	private static final double MINDLESS_LUNGE_REI_COST = 8.0;
	private static final double MINDLESS_CRUSHING_GRAB_REI_COST = 12.0;
	private static final double MINDLESS_RAVENOUS_SLAM_REI_COST = 16.0;
	private static final double SCORPION_VENOM_SHOT_REI_COST = 12.0;
	private static final double SCORPION_VENOM_PIN_REI_COST = 10.0;
	private static final double SCORPION_PINCER_EXECUTION_REI_COST = 16.0;
	private static final double MOSQUITO_SIPHON_REI_COST = 8.0;
	private static final double MOSQUITO_BLOOD_SCENT_NEEDLE_REI_COST = 6.0;
	private static final double MOSQUITO_SWARM_PIERCE_REI_COST = 14.0;
	private static final double CYCLOPS_EYE_BURST_REI_COST = 12.0;
	private static final double CYCLOPS_OCULAR_LOCK_REI_COST = 16.0;
	private static final double CYCLOPS_FOCUSED_CERO_REI_COST = 20.0;

	/**
	 * Cooldown lengths in server ticks, at 20 per second, so 320 is 16 seconds. cooldownTicks only
	 * reports these values; tryUse neither checks nor starts a cooldown.
	 */
	public static final int MINDLESS_LUNGE_COOLDOWN_TICKS = 320;
	public static final int MINDLESS_CRUSHING_GRAB_COOLDOWN_TICKS = 440;
	public static final int MINDLESS_RAVENOUS_SLAM_COOLDOWN_TICKS = 560;
	public static final int SCORPION_VENOM_SHOT_COOLDOWN_TICKS = 520;
	public static final int SCORPION_VENOM_PIN_COOLDOWN_TICKS = 560;
	public static final int SCORPION_PINCER_EXECUTION_COOLDOWN_TICKS = 480;
	public static final int MOSQUITO_SIPHON_COOLDOWN_TICKS = 400;
	public static final int MOSQUITO_BLOOD_SCENT_NEEDLE_COOLDOWN_TICKS = 440;
	public static final int MOSQUITO_SWARM_PIERCE_COOLDOWN_TICKS = 520;
	public static final int CYCLOPS_EYE_BURST_COOLDOWN_TICKS = 480;
	public static final int CYCLOPS_OCULAR_LOCK_COOLDOWN_TICKS = 680;
	public static final int CYCLOPS_FOCUSED_CERO_COOLDOWN_TICKS = 840;

	/**
	 * Delay in ticks between the cast and the scheduled release; charge callbacks are spread over
	 * this window. The DASH constants give how many of the last windup ticks push the caster
	 * forward.
	 */
	private static final int MINDLESS_LUNGE_WINDUP_TICKS = 6;
	private static final int MINDLESS_CRUSHING_GRAB_WINDUP_TICKS = 8;
	private static final int MINDLESS_RAVENOUS_SLAM_WINDUP_TICKS = 22;
	private static final int SCORPION_VENOM_WINDUP_TICKS = 16;
	private static final int SCORPION_VENOM_PIN_WINDUP_TICKS = 13;
	private static final int SCORPION_PINCER_WINDUP_TICKS = 9;
	private static final int SCORPION_PINCER_DASH_TICKS = 4;
	private static final int MOSQUITO_SIPHON_WINDUP_TICKS = 8;
	private static final int MOSQUITO_BLOOD_SCENT_NEEDLE_WINDUP_TICKS = 10;
	private static final int MOSQUITO_SWARM_PIERCE_WINDUP_TICKS = 7;
	private static final int MOSQUITO_SWARM_PIERCE_DASH_TICKS = 5;
	private static final int CYCLOPS_EYE_BURST_WINDUP_TICKS = 8;
	private static final int CYCLOPS_OCULAR_LOCK_WINDUP_TICKS = 12;
	private static final int CYCLOPS_OCULAR_LOCK_CHANNEL_TICKS = 50;
	private static final int CYCLOPS_OCULAR_LOCK_SAMPLE_INTERVAL_TICKS = 2;
	private static final int CYCLOPS_FOCUSED_CERO_WINDUP_TICKS = 22;

	/**
	 * Client animation keys and their lengths, sent by playBeastAnimation. Some lengths also drive
	 * locks: Cyclops Eye Burst locks movement and abilities for its 34-tick animation, and Ocular
	 * Lock uses its 66 ticks for the brace and both locks.
	 */
	private static final String MINDLESS_LUNGE_ANIMATION = "beast_mindless_lunge_anim";
	private static final String MINDLESS_CRUSHING_GRAB_ANIMATION = "beast_mindless_crushing_grab_anim";
	private static final String MINDLESS_CRUSHING_GRAB_TOSS_ANIMATION = "beast_mindless_crushing_grab_toss_anim";
	private static final String MINDLESS_RAVENOUS_SLAM_ANIMATION = "beast_mindless_ravenous_slam_anim";
	private static final String SCORPION_VENOM_SHOT_ANIMATION = "beast_scorpion_venom_shot_anim";
	private static final String SCORPION_VENOM_PIN_ANIMATION = "beast_scorpion_venom_pin_anim";
	private static final String SCORPION_PINCER_EXECUTION_ANIMATION = "beast_scorpion_pincer_execution_anim";
	private static final String MOSQUITO_SIPHON_ANIMATION = "beast_mosquito_siphon_anim";
	private static final String MOSQUITO_BLOOD_SCENT_NEEDLE_ANIMATION = "beast_mosquito_blood_scent_needle_anim";
	private static final String MOSQUITO_SWARM_PIERCE_ANIMATION = "beast_mosquito_swarm_pierce_anim";
	private static final String CYCLOPS_EYE_BURST_ANIMATION = "beast_cyclops_eye_burst_anim";
	private static final String CYCLOPS_OCULAR_LOCK_ANIMATION = "beast_cyclops_ocular_lock_anim";
	private static final String CYCLOPS_FOCUSED_CERO_ANIMATION = "beast_cyclops_focused_cero_anim";
	private static final int MINDLESS_LUNGE_ANIMATION_TICKS = 32;
	private static final int MINDLESS_CRUSHING_GRAB_ANIMATION_TICKS = 20;
	private static final int MINDLESS_CRUSHING_GRAB_TOSS_ANIMATION_TICKS = 18;
	private static final int MINDLESS_RAVENOUS_SLAM_ANIMATION_TICKS = 46;
	private static final int SCORPION_VENOM_SHOT_ANIMATION_TICKS = 24;
	private static final int SCORPION_VENOM_PIN_ANIMATION_TICKS = 23;
	private static final int SCORPION_PINCER_EXECUTION_ANIMATION_TICKS = 21;
	private static final int MOSQUITO_SIPHON_ANIMATION_TICKS = 20;
	private static final int MOSQUITO_BLOOD_SCENT_NEEDLE_ANIMATION_TICKS = 18;
	private static final int MOSQUITO_SWARM_PIERCE_ANIMATION_TICKS = 20;
	private static final int CYCLOPS_EYE_BURST_ANIMATION_TICKS = 34;
	private static final int CYCLOPS_OCULAR_LOCK_ANIMATION_TICKS = 66;
	private static final int CYCLOPS_FOCUSED_CERO_ANIMATION_TICKS = 36;

	/**
	 * Ranges are in blocks and go through scaleSignatureRange before raycasting. Hit radii widen
	 * the ray and, for most moves, go through scaleSignatureArea. Knockback values multiply a unit
	 * horizontal direction to give the new velocity.
	 */
	private static final double MINDLESS_LUNGE_RANGE = 8.75;
	private static final double MINDLESS_LUNGE_HIT_RADIUS = 1.05;
	private static final double MINDLESS_CRUSHING_GRAB_RANGE = 3.35;
	private static final double MINDLESS_CRUSHING_GRAB_HIT_RADIUS = 1.08;
	private static final double MINDLESS_CRUSHING_GRAB_TOSS_KNOCKBACK = 2.25;
	private static final double MINDLESS_CRUSHING_GRAB_TOSS_UPWARD = 0.42;
	private static final double MINDLESS_RAVENOUS_SLAM_RANGE = 3.6;
	private static final double MINDLESS_RAVENOUS_SLAM_HIT_RADIUS = 1.22;
	private static final double MINDLESS_RAVENOUS_SLAM_AOE_RADIUS = 3.2;
	private static final double MINDLESS_RAVENOUS_SLAM_CONE_DOT = 0.42;
	private static final double MINDLESS_RAVENOUS_SLAM_KNOCKBACK = 0.54;
	private static final double MINDLESS_RAVENOUS_SLAM_MARKED_KNOCKBACK = 0.82;
	private static final double SCORPION_VENOM_RANGE = 24.0;
	private static final double SCORPION_VENOM_HIT_RADIUS = 0.9;
	private static final double SCORPION_VENOM_PIN_RANGE = 20.0;
	private static final double SCORPION_VENOM_PIN_HIT_RADIUS = 0.92;
	private static final double SCORPION_PINCER_RANGE = 4.45;
	private static final double SCORPION_PINCER_HIT_RADIUS = 1.1;
	private static final double SCORPION_PINCER_KNOCKBACK = 0.36;
	private static final double SCORPION_PINCER_BURST_RADIUS = 3.2;
	private static final double MOSQUITO_SIPHON_RANGE = 5.5;
	private static final double MOSQUITO_SIPHON_HIT_RADIUS = 0.95;
	private static final double MOSQUITO_BLOOD_SCENT_NEEDLE_RANGE = 22.0;
	private static final double MOSQUITO_BLOOD_SCENT_NEEDLE_HIT_RADIUS = 0.66;
	private static final double MOSQUITO_SWARM_PIERCE_RANGE = 8.5;
	private static final double MOSQUITO_SWARM_PIERCE_HIT_RADIUS = 1.05;
	private static final double CYCLOPS_EYE_BURST_RANGE = 24.0;
	private static final double CYCLOPS_EYE_BURST_HIT_RADIUS = 0.78;
	private static final double CYCLOPS_OCULAR_LOCK_RANGE = 24.0;
	private static final double CYCLOPS_OCULAR_LOCK_HIT_RADIUS = 0.62;
	private static final double CYCLOPS_FOCUSED_CERO_RANGE = 34.0;
	private static final double CYCLOPS_FOCUSED_CERO_HIT_RADIUS = 0.95;
	private static final double CYCLOPS_FOCUSED_CERO_KNOCKBACK = 0.62;
	private static final double CYCLOPS_FOCUSED_CERO_MARKED_KNOCKBACK = 0.88;
	private static final double CYCLOPS_FOCUSED_CERO_SHOCKWAVE_RADIUS = 3.0;

	/**
	 * Base damage before applyBeastDamage scaling. A MARKED value replaces the base when the
	 * target carries this caster's matching combo marker. Multipliers are fractions of a base
	 * value.
	 */
	private static final float MINDLESS_LUNGE_DAMAGE = 14.0F;
	private static final float MINDLESS_CRUSHING_GRAB_DAMAGE = 11.0F;
	private static final float MINDLESS_RAVENOUS_SLAM_DAMAGE = 18.0F;
	private static final float MINDLESS_RAVENOUS_SLAM_MARKED_DAMAGE = 26.0F;
	private static final float MINDLESS_RAVENOUS_SLAM_AOE_DAMAGE_MULTIPLIER = 0.45F;
	private static final float SCORPION_VENOM_DAMAGE = 11.0F;
	private static final float SCORPION_VENOM_PIN_DAMAGE = 7.0F;
	private static final float SCORPION_PINCER_DAMAGE = 12.0F;
	private static final float SCORPION_PINCER_MARKED_DAMAGE = 18.0F;
	private static final float MOSQUITO_SIPHON_DAMAGE = 9.5F;
	private static final float MOSQUITO_BLOOD_SCENT_NEEDLE_DAMAGE = 5.5F;
	private static final float MOSQUITO_SWARM_PIERCE_DAMAGE = 12.0F;
	private static final float MOSQUITO_SWARM_PIERCE_MARKED_DAMAGE = 17.0F;
	private static final float MOSQUITO_SWARM_PIERCE_HEAL_MULTIPLIER = 0.13F;
	private static final float MOSQUITO_SWARM_PIERCE_MARKED_HEAL_MULTIPLIER = 0.24F;
	private static final float CYCLOPS_EYE_BURST_DAMAGE = 8.0F;
	private static final float CYCLOPS_OCULAR_LOCK_DAMAGE_PER_PULSE = 1.2F;
	private static final float CYCLOPS_FOCUSED_CERO_DAMAGE = 26.0F;
	private static final float CYCLOPS_FOCUSED_CERO_MARKED_DAMAGE = 35.0F;
	private static final float CYCLOPS_FOCUSED_CERO_SHOCKWAVE_DAMAGE_MULTIPLIER = 0.4F;

	/**
	 * Durations in ticks, passed through scaleDebuffDuration before use. MARK_TICKS set how long a
	 * combo marker stays readable. HARD_CC ticks drive both the movement lock and the hitstun of a
	 * marked hit.
	 */
	private static final int MINDLESS_LUNGE_HITSTUN_TICKS = 8;
	private static final int MINDLESS_CRUSHING_GRAB_ROOT_TICKS = 15;
	private static final int MINDLESS_MAW_GRIP_MARK_TICKS = 130;
	private static final int MINDLESS_RAVENOUS_SLAM_HITSTUN_TICKS = 10;
	private static final int MINDLESS_RAVENOUS_SLAM_MARKED_HARD_CC_TICKS = 18;
	private static final int MINDLESS_RAVENOUS_SLAM_AOE_HITSTUN_TICKS = 6;
	private static final int SCORPION_VENOM_HITSTUN_TICKS = 5;
	private static final int SCORPION_POISON_TICKS = 70;
	private static final int SCORPION_SLOW_TICKS = 20;
	private static final int SCORPION_VENOM_PIN_ROOT_TICKS = 40;
	private static final int SCORPION_VENOM_PIN_MARK_TICKS = 90;
	private static final int SCORPION_VENOM_PIN_SLOW_AMPLIFIER = 5;
	private static final int SCORPION_PINCER_HITSTUN_TICKS = 6;
	private static final int SCORPION_PINCER_MARKED_HARD_CC_TICKS = 14;
	private static final int MOSQUITO_WEAKEN_TICKS = 50;
	private static final int MOSQUITO_SIPHON_HITSTUN_TICKS = 5;
	private static final int MOSQUITO_BLOOD_SCENT_NEEDLE_HITSTUN_TICKS = 4;
	private static final int MOSQUITO_BLOOD_SCENT_MARK_TICKS = 110;
	private static final int MOSQUITO_BLOOD_SCENT_REVEAL_TICKS = 95;
	private static final int MOSQUITO_SWARM_PIERCE_HITSTUN_TICKS = 6;
	private static final int CYCLOPS_HITSTUN_TICKS = 4;
	private static final int CYCLOPS_OCULAR_LOCK_HITSTUN_TICKS = 4;
	private static final int CYCLOPS_OCULAR_LOCK_MARK_TICKS = 140;
	private static final int CYCLOPS_OCULAR_LOCK_CONTROL_TICKS = 55;
	private static final int CYCLOPS_FOCUSED_CERO_HITSTUN_TICKS = 10;
	private static final int CYCLOPS_FOCUSED_CERO_MARKED_HARD_CC_TICKS = 16;
	private static final int CYCLOPS_FOCUSED_CERO_SHOCKWAVE_HITSTUN_TICKS = 6;

	private static final String SOURCE_MINDLESS = "beast_mindless_lunge";
	private static final String SOURCE_MINDLESS_GRAB = "beast_mindless_crushing_grab";
	private static final String SOURCE_MINDLESS_SLAM = "beast_mindless_ravenous_slam";
	private static final String SOURCE_SCORPION = "beast_scorpion_venom_shot";
	private static final String SOURCE_SCORPION_PIN = "beast_scorpion_venom_pin";
	private static final String SOURCE_SCORPION_PINCER = "beast_scorpion_pincer_execution";
	private static final String SOURCE_MOSQUITO = "beast_mosquito_siphon";
	private static final String SOURCE_MOSQUITO_BLOOD_SCENT = "beast_mosquito_blood_scent_needle";
	private static final String SOURCE_MOSQUITO_SWARM_PIERCE = "beast_mosquito_swarm_pierce";
	private static final String SOURCE_CYCLOPS = "beast_cyclops_eye_burst";
	private static final String SOURCE_CYCLOPS_OCULAR_LOCK = "beast_cyclops_ocular_lock";
	private static final String SOURCE_CYCLOPS_FOCUSED_CERO = "beast_cyclops_focused_cero";

	/**
	 * Persistent-data keys for the four combo markers. Each marker is a pair: the owner key holds
	 * the caster's UUID as a string, and the until key holds the last game tick at which the
	 * marker still counts. One key pair per kind means a target carries at most one marker of each
	 * kind, owned by whoever set it last.
	 */
	private static final String VENOM_PIN_MARK_OWNER_KEY = "bc_beast_scorpion_venom_pin_owner";
	private static final String VENOM_PIN_MARK_UNTIL_KEY = "bc_beast_scorpion_venom_pin_until";
	private static final String BLOOD_SCENT_MARK_OWNER_KEY = "bc_beast_mosquito_blood_scent_owner";
	private static final String BLOOD_SCENT_MARK_UNTIL_KEY = "bc_beast_mosquito_blood_scent_until";
	private static final String OCULAR_LOCK_MARK_OWNER_KEY = "bc_beast_cyclops_ocular_lock_owner";
	private static final String OCULAR_LOCK_MARK_UNTIL_KEY = "bc_beast_cyclops_ocular_lock_until";
	private static final String MAW_GRIP_MARK_OWNER_KEY = "bc_beast_mindless_maw_grip_owner";
	private static final String MAW_GRIP_MARK_UNTIL_KEY = "bc_beast_mindless_maw_grip_until";

	/**
	 * Catalog scanned by info. requiredPhase is 0, 2 or 3 within each form, and every entry is
	 * flagged implemented, so isAbilityId and isImplementedAbilityId give the same answer for
	 * these entries.
	 */
	private static final AbilityInfo[] CATALOG = {
			new AbilityInfo(MINDLESS_LUNGE_ID, "Mindless Lunge", "beast_mindless", 0, true),
			new AbilityInfo(MINDLESS_CRUSHING_GRAB_ID, "Crushing Grab", "beast_mindless", 2, true),
			new AbilityInfo(MINDLESS_RAVENOUS_SLAM_ID, "Ravenous Slam", "beast_mindless", 3, true),
			new AbilityInfo(SCORPION_VENOM_SHOT_ID, "Scorpion Venom Shot", "beast_scorpion", 0, true),
			new AbilityInfo(SCORPION_VENOM_PIN_ID, "Venom Pin", "beast_scorpion", 2, true),
			new AbilityInfo(SCORPION_PINCER_EXECUTION_ID, "Pincer Execution", "beast_scorpion", 3, true),
			new AbilityInfo(MOSQUITO_SIPHON_ID, "Mosquito Siphon", "beast_mosquito", 0, true),
			new AbilityInfo(MOSQUITO_BLOOD_SCENT_NEEDLE_ID, "Blood Scent Needle", "beast_mosquito", 2, true),
			new AbilityInfo(MOSQUITO_SWARM_PIERCE_ID, "Swarm Pierce", "beast_mosquito", 3, true),
			new AbilityInfo(CYCLOPS_EYE_BURST_ID, "Cyclops Eye Burst", "beast_cyclops", 0, true),
			new AbilityInfo(CYCLOPS_OCULAR_LOCK_ID, "Ocular Lock", "beast_cyclops", 2, true),
			new AbilityInfo(CYCLOPS_FOCUSED_CERO_ID, "Focused Cero", "beast_cyclops", 3, true)
	};

	/**
	 * Static utility; no instances.
	 */
	private BeastHollowSignatureAbility() {
	}

	/**
	 * True when the normalized id appears in CATALOG, whatever its implemented flag and whoever
	 * the player is.
	 */
	public static boolean isAbilityId(String value) {
		return info(value) != null;
	}

	/**
	 * An unknown id fails the null check before implemented() is read.
	 */
	public static boolean isImplementedAbilityId(String value) {
		AbilityInfo info = info(value);
		return info != null && info.implemented();
	}

	/**
	 * Adds the form service's per-player check, which decides whether this player may use the
	 * move, to the catalog check.
	 */
	public static boolean canAssign(ServerPlayer player, String abilityId) {
		return isImplementedAbilityId(abilityId) && BeastHollowFormService.isEligibleForAbility(player, abilityId);
	}

	/**
	 * Same result as canAssign. Every release callback calls it again after the windup, so a
	 * player who loses eligibility during the delay gets no effect.
	 */
	public static boolean isEligible(ServerPlayer player, String abilityId) {
		return canAssign(player, abilityId);
	}

	/**
	 * Unknown ids get a generic label, so any string can be displayed.
	 */
	public static String displayName(String abilityId) {
		AbilityInfo info = info(abilityId);
		return info == null ? "Beast Hollow move" : info.title();
	}

	/**
	 * Linear scan over the twelve entries after normalize, so "mod:Beast Mosquito Siphon" and
	 * "beast_mosquito_siphon" resolve to the same entry; returns null when nothing matches.
	 */
	public static AbilityInfo info(String abilityId) {
		String id = normalize(abilityId);
		for (AbilityInfo info : CATALOG) {
			if (info.id().equals(id)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Unknown ids yield 0 ticks. The switch sees the normalized form, so prefixed, quoted or
	 * spaced ids still resolve.
	 */
	public static int cooldownTicks(String abilityId) {
		return switch (normalize(abilityId)) {
			case MINDLESS_LUNGE_ID -> MINDLESS_LUNGE_COOLDOWN_TICKS;
			case MINDLESS_CRUSHING_GRAB_ID -> MINDLESS_CRUSHING_GRAB_COOLDOWN_TICKS;
			case MINDLESS_RAVENOUS_SLAM_ID -> MINDLESS_RAVENOUS_SLAM_COOLDOWN_TICKS;
			case SCORPION_VENOM_SHOT_ID -> SCORPION_VENOM_SHOT_COOLDOWN_TICKS;
			case SCORPION_VENOM_PIN_ID -> SCORPION_VENOM_PIN_COOLDOWN_TICKS;
			case SCORPION_PINCER_EXECUTION_ID -> SCORPION_PINCER_EXECUTION_COOLDOWN_TICKS;
			case MOSQUITO_SIPHON_ID -> MOSQUITO_SIPHON_COOLDOWN_TICKS;
			case MOSQUITO_BLOOD_SCENT_NEEDLE_ID -> MOSQUITO_BLOOD_SCENT_NEEDLE_COOLDOWN_TICKS;
			case MOSQUITO_SWARM_PIERCE_ID -> MOSQUITO_SWARM_PIERCE_COOLDOWN_TICKS;
			case CYCLOPS_EYE_BURST_ID -> CYCLOPS_EYE_BURST_COOLDOWN_TICKS;
			case CYCLOPS_OCULAR_LOCK_ID -> CYCLOPS_OCULAR_LOCK_COOLDOWN_TICKS;
			case CYCLOPS_FOCUSED_CERO_ID -> CYCLOPS_FOCUSED_CERO_COOLDOWN_TICKS;
			default -> 0;
		};
	}

	/**
	 * Entry point for casting. Checks run in this order: the player must exist on a server level,
	 * the id must be implemented, the player must be eligible, combat control must allow a generic
	 * ability, and Reiryoku must be spent. Only then does it dispatch. A true result means the
	 * cast started, not that anything was hit.
	 */
	public static boolean tryUse(ServerPlayer player, String abilityId) {
		if (player == null || !(player.level() instanceof ServerLevel)) {
			return false;
		}
		// Normalized once here. The helpers normalize again, which leaves an already normalized
		// catalog id unchanged.
		String id = normalize(abilityId);
		if (!isImplementedAbilityId(id) || !isEligible(player, id)) {
			return false;
		}
		// Refuses to cast while combat control blocks generic abilities, which includes the
		// ability locks these moves put on the caster.
		if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) {
			return false;
		}
		// On failure the cost is shown on the action bar, because the second argument is true. The
		// int cast truncates, so 8.0 shows as 8.
		if (!AbilityUtils.spendRei(player, reiCost(id))) {
			player.sendSystemMessage(Component.literal("Not enough Reiryoku (" + (int) reiCost(id) + " needed)."), true);
			return false;
		}
		// Each use* method returns true once its release is scheduled, so false from this switch
		// only comes from the default branch.
		return switch (id) {
			case MINDLESS_LUNGE_ID -> useMindlessLunge(player);
			case MINDLESS_CRUSHING_GRAB_ID -> useMindlessCrushingGrab(player);
			case MINDLESS_RAVENOUS_SLAM_ID -> useMindlessRavenousSlam(player);
			case SCORPION_VENOM_SHOT_ID -> useScorpionVenomShot(player);
			case SCORPION_VENOM_PIN_ID -> useScorpionVenomPin(player);
			case SCORPION_PINCER_EXECUTION_ID -> useScorpionPincerExecution(player);
			case MOSQUITO_SIPHON_ID -> useMosquitoSiphon(player);
			case MOSQUITO_BLOOD_SCENT_NEEDLE_ID -> useMosquitoBloodScentNeedle(player);
			case MOSQUITO_SWARM_PIERCE_ID -> useMosquitoSwarmPierce(player);
			case CYCLOPS_EYE_BURST_ID -> useCyclopsEyeBurst(player);
			case CYCLOPS_OCULAR_LOCK_ID -> useCyclopsOcularLock(player);
			case CYCLOPS_FOCUSED_CERO_ID -> useCyclopsFocusedCero(player);
			default -> false;
		};
	}

	/**
	 * Cost table that mirrors cooldownTicks. It returns 0.0 for unknown ids, but tryUse rejects
	 * those before asking.
	 */
	private static double reiCost(String abilityId) {
		return switch (normalize(abilityId)) {
			case MINDLESS_LUNGE_ID -> MINDLESS_LUNGE_REI_COST;
			case MINDLESS_CRUSHING_GRAB_ID -> MINDLESS_CRUSHING_GRAB_REI_COST;
			case MINDLESS_RAVENOUS_SLAM_ID -> MINDLESS_RAVENOUS_SLAM_REI_COST;
			case SCORPION_VENOM_SHOT_ID -> SCORPION_VENOM_SHOT_REI_COST;
			case SCORPION_VENOM_PIN_ID -> SCORPION_VENOM_PIN_REI_COST;
			case SCORPION_PINCER_EXECUTION_ID -> SCORPION_PINCER_EXECUTION_REI_COST;
			case MOSQUITO_SIPHON_ID -> MOSQUITO_SIPHON_REI_COST;
			case MOSQUITO_BLOOD_SCENT_NEEDLE_ID -> MOSQUITO_BLOOD_SCENT_NEEDLE_REI_COST;
			case MOSQUITO_SWARM_PIERCE_ID -> MOSQUITO_SWARM_PIERCE_REI_COST;
			case CYCLOPS_EYE_BURST_ID -> CYCLOPS_EYE_BURST_REI_COST;
			case CYCLOPS_OCULAR_LOCK_ID -> CYCLOPS_OCULAR_LOCK_REI_COST;
			case CYCLOPS_FOCUSED_CERO_ID -> CYCLOPS_FOCUSED_CERO_REI_COST;
			default -> 0.0;
		};
	}

	/**
	 * Lunge captures the flat look at cast time, runs charge callbacks on ticks 0, 2, 4 and 6, and
	 * releases on tick 6. Abilities stay locked for 6 + 14 = 20 ticks, while movement is left
	 * free.
	 */
	private static boolean useMindlessLunge(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 look = BeastHollowAbilitySupport.flatLook(player);
		playBeastAnimation(player, MINDLESS_LUNGE_ANIMATION, MINDLESS_LUNGE_ANIMATION_TICKS);
		castVfx(player, "mindless_lunge", MINDLESS_LUNGE_RANGE);
		CombatControlService.lockAbilities(player, MINDLESS_LUNGE_WINDUP_TICKS + 14);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.HOLLOW_ROAR.get(), SoundSource.PLAYERS, 0.82F, 0.72F);
		// The loop counter is copied into delay because the lambda must capture an effectively
		// final value.
		for (int tick = 0; tick <= MINDLESS_LUNGE_WINDUP_TICKS; tick += 2) {
			int delay = tick;
			KendoScheduler.runLater(level, delay, () -> emitMindlessCharge(level, player, look));
		}
		KendoScheduler.runLater(level, MINDLESS_LUNGE_WINDUP_TICKS, () -> releaseMindlessLunge(level, player, look));
		return true;
	}

	/**
	 * Runs after the windup, by which time the player may have died, changed level or left the
	 * form; any of these cancels the lunge.
	 */
	private static void releaseMindlessLunge(ServerLevel level, ServerPlayer player, Vec3 look) {
		if (!isEligible(player, MINDLESS_LUNGE_ID) || player.level() != level || !player.isAlive()) {
			return;
		}
		// A near-zero captured direction falls back to the player's current flat look instead of
		// normalizing a zero vector.
		Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : look.normalize();
		// Adds 1.25 per unit of direction horizontally and 0.08 upward to the existing velocity.
		// Setting hurtMarked makes the server send the changed velocity to the player's client.
		player.setDeltaMovement(player.getDeltaMovement().add(direction.x * 1.25, 0.08, direction.z * 1.25));
		player.hurtMarked = true;
		Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.2));
		Vec3 end = start.add(direction.scale(MINDLESS_LUNGE_RANGE));
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RAVAGER_ATTACK, SoundSource.PLAYERS, 0.78F, 0.82F);
		// The raycast range is scaled by evolution; the 1.05 hit radius is used as is for this
		// move.
		LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, BeastEvolutionService.scaleSignatureRange(player, MINDLESS_LUNGE_RANGE), MINDLESS_LUNGE_HIT_RADIUS);
		if (target == null) {
			return;
		}
		// Hitstun, push and sound follow only a hurt that hitWithSignature confirms.
		if (hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, MINDLESS_LUNGE_DAMAGE), MINDLESS_LUNGE_ID)) {
			BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, MINDLESS_LUNGE_HITSTUN_TICKS), MINDLESS_LUNGE_ID);
			BeastHollowAbilitySupport.pushAway(player, target, 0.7, 0.14);
			Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.45, 0.0);
			level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.84F, 0.72F);
		}
	}

	/**
	 * Crushing Grab locks abilities for 30 ticks and the caster's own movement for 14, so the grab
	 * comes from a fixed spot. Charge callbacks run on ticks 0 to 8 in steps of 2, and the release
	 * is on tick 8.
	 */
	private static boolean useMindlessCrushingGrab(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 look = BeastHollowAbilitySupport.flatLook(player);
		playBeastAnimation(player, MINDLESS_CRUSHING_GRAB_ANIMATION, MINDLESS_CRUSHING_GRAB_ANIMATION_TICKS);
		castVfx(player, "mindless_crushing_grab", MINDLESS_CRUSHING_GRAB_RANGE);
		CombatControlService.lockAbilities(player, MINDLESS_CRUSHING_GRAB_WINDUP_TICKS + 22);
		CombatControlService.lockMovement(player, MINDLESS_CRUSHING_GRAB_WINDUP_TICKS + 6, MINDLESS_CRUSHING_GRAB_ID);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RAVAGER_ATTACK, SoundSource.PLAYERS, 0.64F, 0.66F);
		for (int tick = 0; tick <= MINDLESS_CRUSHING_GRAB_WINDUP_TICKS; tick += 2) {
			int delay = tick;
			KendoScheduler.runLater(level, delay, () -> emitMindlessCharge(level, player, look));
		}
		KendoScheduler.runLater(level, MINDLESS_CRUSHING_GRAB_WINDUP_TICKS, () -> releaseMindlessCrushingGrab(level, player, look));
		return true;
	}

	private static void releaseMindlessCrushingGrab(ServerLevel level, ServerPlayer player, Vec3 look) {
		// The guard has the same purpose as the lunge's: a dead, moved or ineligible caster gets
		// no grab.
		if (!isEligible(player, MINDLESS_CRUSHING_GRAB_ID) || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : look.normalize();
		double range = BeastEvolutionService.scaleSignatureRange(player, MINDLESS_CRUSHING_GRAB_RANGE);
		// Range and hit radius are both scaled. The ray ends at the target's eyes on a hit,
		// otherwise at full scaled range.
		LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, BeastEvolutionService.scaleSignatureArea(player, MINDLESS_CRUSHING_GRAB_HIT_RADIUS));
		Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.22)).add(0.0, -0.16, 0.0);
		Vec3 end = target == null ? start.add(direction.scale(range)) : target.getEyePosition();
		level.playSound(null, start.x, start.y, start.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.78F, 0.58F);
		// A missing target or a rejected hit ends the grab before any root, marker or toss.
		if (target == null || !hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, MINDLESS_CRUSHING_GRAB_DAMAGE), MINDLESS_CRUSHING_GRAB_ID)) {
			return;
		}
		// One scaled duration drives both the movement lock and the hitstun, so the target is held
		// for the whole grip: 15 ticks if scaling leaves it unchanged.
		int rootTicks = BeastEvolutionService.scaleDebuffDuration(player, MINDLESS_CRUSHING_GRAB_ROOT_TICKS);
		CombatControlService.lockMovement(player, target, rootTicks, MINDLESS_CRUSHING_GRAB_ID);
		BeastHollowAbilitySupport.applyHitstun(player, target, rootTicks, MINDLESS_CRUSHING_GRAB_ID);
		// Sets the Maw Grip marker, 130 ticks before scaling, which Ravenous Slam reads for its
		// marked bonus. It lasts far longer than the slam's 22-tick windup, so the two can be
		// chained.
		setMarker(level, player, target, MAW_GRIP_MARK_OWNER_KEY, MAW_GRIP_MARK_UNTIL_KEY, BeastEvolutionService.scaleDebuffDuration(player, MINDLESS_MAW_GRIP_MARK_TICKS));
		// Clears the mob's navigation so it does not keep following a path set before the grab.
		BeastHollowAbilitySupport.clearMobNavigation(target);
		Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.48, 0.0);
		level.playSound(null, center.x, center.y, center.z, SoundEvents.IRON_GOLEM_ATTACK, SoundSource.PLAYERS, 0.7F, 0.72F);
		// The toss runs 7 ticks later, while the 15-tick root is still active, using the direction
		// captured at cast.
		KendoScheduler.runLater(level, 7,
				() -> tossMindlessCrushingGrabTarget(level, player, target, direction));
	}

	/**
	 * Also checks the target, since it may have died or left the level during the 7-tick delay.
	 * Eligibility is not re-checked here.
	 */
	private static void tossMindlessCrushingGrabTarget(ServerLevel level, ServerPlayer player, LivingEntity target, Vec3 direction) {
		if (level == null || player == null || target == null || player.level() != level || target.level() != level || !player.isAlive() || !target.isAlive()) {
			return;
		}
		playBeastAnimation(player, MINDLESS_CRUSHING_GRAB_TOSS_ANIMATION, MINDLESS_CRUSHING_GRAB_TOSS_ANIMATION_TICKS);
		Vec3 push = direction.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : direction.normalize();
		// Velocity is replaced, not added: 2.25 along the push direction horizontally, and
		// vertically the larger of the current y speed and 0.42, so a target already rising faster
		// keeps its speed.
		target.setDeltaMovement(push.x * MINDLESS_CRUSHING_GRAB_TOSS_KNOCKBACK, Math.max(target.getDeltaMovement().y, MINDLESS_CRUSHING_GRAB_TOSS_UPWARD), push.z * MINDLESS_CRUSHING_GRAB_TOSS_KNOCKBACK);
		target.hurtMarked = true;
		// Resets accumulated fall distance before the throw, so earlier falling does not add to
		// the landing.
		target.fallDistance = 0.0;
		BeastHollowAbilitySupport.clearMobNavigation(target);
		Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.38, 0.0);
		level.playSound(null, center.x, center.y, center.z, SoundEvents.RAVAGER_ATTACK, SoundSource.PLAYERS, 0.58F, 0.8F);
	}

	/**
	 * Ravenous Slam roots the caster for the whole 22-tick windup and locks abilities for 40.
	 * Charge callbacks run on ticks 4, 8, 12, 16 and 20, all strictly before the release tick.
	 */
	private static boolean useMindlessRavenousSlam(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 look = BeastHollowAbilitySupport.flatLook(player);
		playBeastAnimation(player, MINDLESS_RAVENOUS_SLAM_ANIMATION, MINDLESS_RAVENOUS_SLAM_ANIMATION_TICKS);
		castVfx(player, "mindless_ravenous_slam", MINDLESS_RAVENOUS_SLAM_RANGE);
		CombatControlService.lockAbilities(player, MINDLESS_RAVENOUS_SLAM_WINDUP_TICKS + 18);
		CombatControlService.lockMovement(player, MINDLESS_RAVENOUS_SLAM_WINDUP_TICKS, MINDLESS_RAVENOUS_SLAM_ID);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 0.62F, 0.66F);
		for (int tick = 4; tick < MINDLESS_RAVENOUS_SLAM_WINDUP_TICKS; tick += 4) {
			int delay = tick;
			KendoScheduler.runLater(level, delay, () -> emitMindlessSlamCharge(level, player, look));
		}
		KendoScheduler.runLater(level, MINDLESS_RAVENOUS_SLAM_WINDUP_TICKS, () -> releaseMindlessRavenousSlam(level, player, look));
		return true;
	}

	private static void releaseMindlessRavenousSlam(ServerLevel level, ServerPlayer player, Vec3 look) {
		// Cancels the slam if the caster is dead, moved or ineligible when the windup ends.
		if (!isEligible(player, MINDLESS_RAVENOUS_SLAM_ID) || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : look.normalize();
		// Picks the direct target with a forward raycast. A Maw Grip marker on it, owned by this
		// caster and unexpired, makes the whole slam count as marked.
		LivingEntity direct = BeastHollowAbilitySupport.raypickTargetForward(player, BeastEvolutionService.scaleSignatureRange(player, MINDLESS_RAVENOUS_SLAM_RANGE),
				BeastEvolutionService.scaleSignatureArea(player, MINDLESS_RAVENOUS_SLAM_HIT_RADIUS));
		boolean marked = direct != null && hasMawGripMarker(level, player, direct);
		// Area radius is 3.2, multiplied by 1.18 when marked and the player has Ravenous Momentum
		// (3.2 × 1.18 = 3.776), then scaled by area.
		double radius = BeastEvolutionService.scaleSignatureArea(player, MINDLESS_RAVENOUS_SLAM_AOE_RADIUS * (marked && BeastEvolutionService.hasMindlessRavenousMomentum(player) ? 1.18 : 1.0));
		Vec3 origin = player.position().add(0.0, 0.1, 0.0);
		// The impact point sits 0.58 of the radius ahead of the feet, for example 1.856 blocks at
		// radius 3.2.
		Vec3 center = origin.add(direction.scale(radius * 0.58));
		level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.66F, 0.72F);
		// Terrain is broken only when a ground point is found near the impact. The crater size is
		// the radius times 0.8, clamped to 2.5–3.5, so radius 3.2 gives 2.56.
		Vec3 ground = MoveDestruction.ground(level, center, 3);
		if (ground != null) {
			MoveDestruction.slam(level, player, "beast_ravenous_slam", level.getGameTime(), ground,
					Math.max(2.5, Math.min(3.5, radius * 0.8)), 2, 3, radius * 1.1);
		}
		// The direct target is handled first and is excluded from the area pass, so it is damaged
		// at most once.
		if (direct != null) {
			damageMindlessRavenousSlamTarget(level, player, direct, direction, marked, true);
		}
		damageMindlessRavenousSlamArea(level, player, origin, direction, radius, direct, marked);
	}

	/**
	 * Shared damage path for the direct hit and the area hits. The 26 marked base applies only
	 * when the slam is marked and this is the direct target. Area targets take the scaled 18 times
	 * 0.45 with a floor of 1, for example 8.1 if scaling leaves 18 unchanged.
	 */
	private static void damageMindlessRavenousSlamTarget(ServerLevel level, ServerPlayer player, LivingEntity target, Vec3 direction, boolean marked, boolean direct) {
		float damage = BeastEvolutionService.applyBeastDamage(player, marked && direct ? MINDLESS_RAVENOUS_SLAM_MARKED_DAMAGE : MINDLESS_RAVENOUS_SLAM_DAMAGE);
		if (!direct) {
			damage = Math.max(1.0F, damage * MINDLESS_RAVENOUS_SLAM_AOE_DAMAGE_MULTIPLIER);
		}
		if (!hitWithSignature(level, player, target, damage, MINDLESS_RAVENOUS_SLAM_ID)) {
			return;
		}
		// The marker is consumed only after a successful hit, so a rejected hit leaves it for
		// another try. Hard control locks movement and stuns for the same scaled 18 ticks.
		if (marked && direct) {
			consumeMawGripMarker(target);
			int control = BeastEvolutionService.scaleDebuffDuration(player, MINDLESS_RAVENOUS_SLAM_MARKED_HARD_CC_TICKS);
			CombatControlService.lockMovement(player, target, control, MINDLESS_RAVENOUS_SLAM_ID);
			BeastHollowAbilitySupport.applyHitstun(player, target, control, MINDLESS_RAVENOUS_SLAM_ID);
		} else {
			// Unmarked direct hits get 10 ticks of hitstun and area hits get 6, both before
			// scaling.
			BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, direct ? MINDLESS_RAVENOUS_SLAM_HITSTUN_TICKS : MINDLESS_RAVENOUS_SLAM_AOE_HITSTUN_TICKS), MINDLESS_RAVENOUS_SLAM_ID);
		}
		// The direct target flies along the slam direction. Area targets, and any target when the
		// direction is zero, are pushed along the horizontal line from the player to the target.
		Vec3 push = direct && direction.lengthSqr() > 1.0E-6 ? new Vec3(direction.x, 0.0, direction.z).normalize() : BeastHollowAbilitySupport.horizontalAway(player, target);
		double strength = marked && direct ? MINDLESS_RAVENOUS_SLAM_MARKED_KNOCKBACK : MINDLESS_RAVENOUS_SLAM_KNOCKBACK;
		// Horizontal velocity is replaced. Vertical keeps the larger of the current value and the
		// lift, which is 0.18 whenever the slam was marked, area targets included, and 0.10
		// otherwise.
		target.setDeltaMovement(push.x * strength, Math.max(target.getDeltaMovement().y, marked ? 0.18 : 0.10), push.z * strength);
		target.hurtMarked = true;
		BeastHollowAbilitySupport.clearMobNavigation(target);
		Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.42, 0.0);
	}

	/**
	 * The area pass gathers living entities in a box, keeps those inside a forward sector and in
	 * line of sight, and damages each through the shared target path.
	 */
	private static void damageMindlessRavenousSlamArea(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 direction, double radius, LivingEntity directTarget, boolean markedDirect) {
		// The box spans from the origin to the origin plus direction times radius, then grows by
		// the radius on both horizontal axes and by 1.8 vertically, so it contains the whole
		// sector whatever the direction.
		AABB box = new AABB(origin, origin.add(direction.scale(radius))).inflate(radius, 1.8, radius);
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, box,
				entity -> entity != directTarget && entity != player && entity.isAlive() && !entity.isSpectator())) {
			Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.35, 0.0);
			// Multipart entities are tested part by part against the sector within the box's
			// height band. Other entities are tested by their centre, with the reach extended by
			// 35% of their width, for example 0.21 for a 0.6-wide mob.
			boolean inside = CombatGeometry.multipart(target)
					? CombatGeometry.regions(target).stream().anyMatch(region -> region.intersectsHorizontalSector(origin, direction, radius, MINDLESS_RAVENOUS_SLAM_CONE_DOT, box.minY, box.maxY))
					: isInsideForwardCone(origin, direction, targetCenter, radius + target.getBbWidth() * 0.35, MINDLESS_RAVENOUS_SLAM_CONE_DOT);
			if (!inside) {
				continue;
			}
			// Multipart entities use a visibility trace from the eyes to an aim point on them;
			// others use the vanilla line-of-sight check.
			if (CombatGeometry.multipart(target)
					? CombatGeometry.visible(player.level(), player, player.getEyePosition(), CombatGeometry.aimPoint(target, player.getEyePosition()))
					: player.hasLineOfSight(target)) {
				damageMindlessRavenousSlamTarget(level, player, target, direction, markedDirect, false);
			}
		}
	}

	/**
	 * Venom Shot aims with the full look, not a flattened one. It locks movement and abilities for
	 * 24 ticks and runs charge callbacks on even ticks 0 to 16.
	 */
	private static boolean useScorpionVenomShot(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 look = BeastHollowAbilitySupport.aimLook(player);
		playBeastAnimation(player, SCORPION_VENOM_SHOT_ANIMATION, SCORPION_VENOM_SHOT_ANIMATION_TICKS);
		castVfx(player, "scorpion_venom_shot", SCORPION_VENOM_RANGE);
		CombatControlService.lockMovement(player, SCORPION_VENOM_WINDUP_TICKS + 8, "scorpion_venom_shot_cast");
		CombatControlService.lockAbilities(player, SCORPION_VENOM_WINDUP_TICKS + 8);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 0.9F, 0.62F);
		for (int tick = 0; tick <= SCORPION_VENOM_WINDUP_TICKS; tick += 2) {
			int delay = tick;
			KendoScheduler.runLater(level, delay, () -> emitScorpionCharge(level, player));
		}
		KendoScheduler.runLater(level, SCORPION_VENOM_WINDUP_TICKS, () -> releaseScorpionVenom(level, player, look));
		// Double Sacs adds a second release 6 ticks after the first, on tick 22, using the same
		// cast-time aim. Each release raycasts and hits on its own, so both can strike the same
		// target.
		if (BeastEvolutionService.hasScorpionDoubleSacs(player)) {
			KendoScheduler.runLater(level, SCORPION_VENOM_WINDUP_TICKS + 6, () -> releaseScorpionVenom(level, player, look));
		}
		return true;
	}

	private static void releaseScorpionVenom(ServerLevel level, ServerPlayer player, Vec3 look) {
		// Each release re-checks the caster, so the second shot is dropped if the caster died or
		// left the form after the first.
		if (!isEligible(player, SCORPION_VENOM_SHOT_ID) || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.aimLook(player) : look.normalize();
		Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.35)).add(0.0, -0.18, 0.0);
		double range = BeastEvolutionService.scaleSignatureRange(player, SCORPION_VENOM_RANGE);
		Vec3 end = start.add(direction.scale(range));
		// The hit radius is used as is for this shot, while Venom Pin scales its own by area.
		LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, SCORPION_VENOM_HIT_RADIUS);
		if (target != null) {
			end = target.getEyePosition();
		}
		level.playSound(null, start.x, start.y, start.z, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.82F, 0.66F);
		if (target != null && hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, SCORPION_VENOM_DAMAGE), SCORPION_VENOM_SHOT_ID)) {
			// Both effects use amplifier 0 and hide particles but show the icon (ambient false,
			// visible false, showIcon true); the player is passed as the effect source. Poison
			// lasts 70 ticks and slowness 20, both before scaling.
			target.addEffect(new MobEffectInstance(MobEffects.POISON, BeastEvolutionService.scaleDebuffDuration(player, SCORPION_POISON_TICKS), 0, false, false, true), player);
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, BeastEvolutionService.scaleDebuffDuration(player, SCORPION_SLOW_TICKS), 0, false, false, true), player);
			BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, SCORPION_VENOM_HITSTUN_TICKS), SCORPION_VENOM_SHOT_ID);
			Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.45, 0.0);
		}
	}

	/**
	 * Venom Pin locks movement and abilities for 23 ticks, runs charge callbacks every 3 ticks (0,
	 * 3, 6, 9, 12) and releases on tick 13.
	 */
	private static boolean useScorpionVenomPin(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 look = BeastHollowAbilitySupport.aimLook(player);
		playBeastAnimation(player, SCORPION_VENOM_PIN_ANIMATION, SCORPION_VENOM_PIN_ANIMATION_TICKS);
		castVfx(player, "scorpion_venom_pin", SCORPION_VENOM_PIN_RANGE);
		CombatControlService.lockMovement(player, SCORPION_VENOM_PIN_WINDUP_TICKS + 10, "scorpion_venom_pin_cast");
		CombatControlService.lockAbilities(player, SCORPION_VENOM_PIN_WINDUP_TICKS + 10);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 0.78F, 0.86F);
		for (int tick = 0; tick <= SCORPION_VENOM_PIN_WINDUP_TICKS; tick += 3) {
			int delay = tick;
			KendoScheduler.runLater(level, delay, () -> emitScorpionCharge(level, player));
		}
		KendoScheduler.runLater(level, SCORPION_VENOM_PIN_WINDUP_TICKS, () -> releaseScorpionVenomPin(level, player, look));
		return true;
	}

	private static void releaseScorpionVenomPin(ServerLevel level, ServerPlayer player, Vec3 look) {
		// A dead, moved or ineligible caster gets no pin.
		if (!isEligible(player, SCORPION_VENOM_PIN_ID) || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.aimLook(player) : look.normalize();
		double range = BeastEvolutionService.scaleSignatureRange(player, SCORPION_VENOM_PIN_RANGE);
		Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.34)).add(0.0, -0.16, 0.0);
		LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, BeastEvolutionService.scaleSignatureArea(player, SCORPION_VENOM_PIN_HIT_RADIUS));
		Vec3 end = target == null ? start.add(direction.scale(range)) : target.getEyePosition();
		level.playSound(null, start.x, start.y, start.z, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.78F, 0.92F);
		if (target == null || !hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, SCORPION_VENOM_PIN_DAMAGE), SCORPION_VENOM_PIN_ID)) {
			return;
		}
		// One scaled trap duration drives both the movement lock and the slowness. Amplifier 5 is
		// Slowness VI.
		int trapTicks = BeastEvolutionService.scaleDebuffDuration(player, SCORPION_VENOM_PIN_ROOT_TICKS);
		CombatControlService.lockMovement(player, target, trapTicks, SCORPION_VENOM_PIN_ID);
		target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, trapTicks, SCORPION_VENOM_PIN_SLOW_AMPLIFIER, false, false, true), player);
		// Hitstun is capped at 10 ticks even when the trap runs for 40.
		BeastHollowAbilitySupport.applyHitstun(player, target, Math.min(trapTicks, 10), SCORPION_VENOM_PIN_ID);
		// Sets the Venom Pin marker, 90 ticks before scaling, which Pincer Execution reads for its
		// marked bonus.
		setMarker(level, player, target, VENOM_PIN_MARK_OWNER_KEY, VENOM_PIN_MARK_UNTIL_KEY, BeastEvolutionService.scaleDebuffDuration(player, SCORPION_VENOM_PIN_MARK_TICKS));
		BeastHollowAbilitySupport.clearMobNavigation(target);
		Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.50, 0.0);
	}

	/**
	 * Pincer Execution pushes the caster forward on ticks 5 to 8, adding 0.34 per tick, then
	 * strikes on tick 9. The dash start is 9 − 4 = 5, clamped to at least 1. Abilities are locked
	 * for 21 ticks, and movement stays free so the dash can carry the player.
	 */
	private static boolean useScorpionPincerExecution(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 look = BeastHollowAbilitySupport.flatLook(player);
		playBeastAnimation(player, SCORPION_PINCER_EXECUTION_ANIMATION, SCORPION_PINCER_EXECUTION_ANIMATION_TICKS);
		castVfx(player, "scorpion_pincer_execution", SCORPION_PINCER_RANGE);
		CombatControlService.lockAbilities(player, SCORPION_PINCER_WINDUP_TICKS + 12);
		int dashStart = Math.max(1, SCORPION_PINCER_WINDUP_TICKS - SCORPION_PINCER_DASH_TICKS);
		for (int tick = dashStart; tick < SCORPION_PINCER_WINDUP_TICKS; tick++) {
			int delay = tick;
			KendoScheduler.runLater(level, delay, () -> dashPlayer(level, player, look, 0.34, ParticleTypes.WITCH));
		}
		KendoScheduler.runLater(level, SCORPION_PINCER_WINDUP_TICKS, () -> releaseScorpionPincerExecution(level, player, look));
		return true;
	}

	private static void releaseScorpionPincerExecution(ServerLevel level, ServerPlayer player, Vec3 look) {
		// Dash impulses have already been applied by now, so a cancelled release leaves the
		// movement but deals no hit.
		if (!isEligible(player, SCORPION_PINCER_EXECUTION_ID) || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : look.normalize();
		double range = BeastEvolutionService.scaleSignatureRange(player, SCORPION_PINCER_RANGE);
		// The raycast runs after the dash, from wherever the caster ended up.
		LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, BeastEvolutionService.scaleSignatureArea(player, SCORPION_PINCER_HIT_RADIUS));
		Vec3 center = player.position().add(0.0, player.getBbHeight() * 0.35, 0.0);
		level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.70F, 0.74F);
		LivingEntity activeTarget = target;
		if (activeTarget == null) {
			return;
		}
		// The marker is checked before damage so the base can be 18 instead of 12; it is cleared
		// only after the hit lands.
		boolean marked = hasVenomPinMarker(level, player, activeTarget);
		float damage = BeastEvolutionService.applyBeastDamage(player, marked ? SCORPION_PINCER_MARKED_DAMAGE : SCORPION_PINCER_DAMAGE);
		if (!hitWithSignature(level, player, activeTarget, damage, SCORPION_PINCER_EXECUTION_ID)) {
			return;
		}
		Vec3 hitCenter = activeTarget.position().add(0.0, activeTarget.getBbHeight() * 0.48, 0.0);
		// A marked hit gets 14 ticks of hard control and 45 more ticks of poison before scaling,
		// with no push. An unmarked hit gets 6 ticks of hitstun and a light push of 0.36 with 0.08
		// lift.
		if (marked) {
			consumeVenomPinMarker(activeTarget);
			int control = BeastEvolutionService.scaleDebuffDuration(player, SCORPION_PINCER_MARKED_HARD_CC_TICKS);
			CombatControlService.lockMovement(player, activeTarget, control, SCORPION_PINCER_EXECUTION_ID);
			BeastHollowAbilitySupport.applyHitstun(player, activeTarget, control, SCORPION_PINCER_EXECUTION_ID);
			activeTarget.addEffect(new MobEffectInstance(MobEffects.POISON, BeastEvolutionService.scaleDebuffDuration(player, 45), 0, false, false, true), player);
			double soundRadius = BeastEvolutionService.scaleSignatureArea(player, SCORPION_PINCER_BURST_RADIUS);
			level.playSound(null, hitCenter.x, hitCenter.y, hitCenter.z, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.78F, 0.58F);
		} else {
			BeastHollowAbilitySupport.applyHitstun(player, activeTarget, BeastEvolutionService.scaleDebuffDuration(player, SCORPION_PINCER_HITSTUN_TICKS), SCORPION_PINCER_EXECUTION_ID);
			BeastHollowAbilitySupport.pushAway(player, activeTarget, SCORPION_PINCER_KNOCKBACK, 0.08);
		}
		BeastHollowAbilitySupport.clearMobNavigation(activeTarget);
	}

	/**
	 * Siphon locks movement and abilities for 20 ticks, runs charge callbacks on even ticks 0 to
	 * 8, and releases on tick 8. The release raycasts with the player's aim at that moment, not
	 * the cast-time look.
	 */
	private static boolean useMosquitoSiphon(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 look = BeastHollowAbilitySupport.aimLook(player);
		playBeastAnimation(player, MOSQUITO_SIPHON_ANIMATION, MOSQUITO_SIPHON_ANIMATION_TICKS);
		castVfx(player, "mosquito_siphon", MOSQUITO_SIPHON_RANGE);
		CombatControlService.lockMovement(player, MOSQUITO_SIPHON_WINDUP_TICKS + 12, "mosquito_siphon_cast");
		CombatControlService.lockAbilities(player, MOSQUITO_SIPHON_WINDUP_TICKS + 12);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEE_LOOP, SoundSource.PLAYERS, 0.38F, 1.35F);
		for (int tick = 0; tick <= MOSQUITO_SIPHON_WINDUP_TICKS; tick += 2) {
			int delay = tick;
			KendoScheduler.runLater(level, delay, () -> emitMosquitoCharge(level, player, look));
		}
		KendoScheduler.runLater(level, MOSQUITO_SIPHON_WINDUP_TICKS, () -> releaseMosquitoSiphon(level, player));
		return true;
	}

	private static void releaseMosquitoSiphon(ServerLevel level, ServerPlayer player) {
		// A dead, moved or ineligible caster neither drains nor heals.
		if (!isEligible(player, MOSQUITO_SIPHON_ID) || player.level() != level || !player.isAlive()) {
			return;
		}
		LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, BeastEvolutionService.scaleSignatureRange(player, MOSQUITO_SIPHON_RANGE), MOSQUITO_SIPHON_HIT_RADIUS);
		Vec3 start = player.getEyePosition(1.0F);
		Vec3 end = target == null ? start.add(BeastHollowAbilitySupport.aimLook(player).scale(BeastEvolutionService.scaleSignatureRange(player, MOSQUITO_SIPHON_RANGE))) : target.getEyePosition();
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.70F, 1.28F);
		if (target == null || !hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, MOSQUITO_SIPHON_DAMAGE), MOSQUITO_SIPHON_ID)) {
			return;
		}
		target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, BeastEvolutionService.scaleDebuffDuration(player, MOSQUITO_WEAKEN_TICKS), 0, false, false, true), player);
		BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, MOSQUITO_SIPHON_HITSTUN_TICKS), MOSQUITO_SIPHON_ID);
		// The heal is 22% of the base damage with a floor of 1 (9.5 × 0.22 = 2.09), then scaled by
		// evolution. It is based on the base 9.5, not on the damage dealt.
		player.heal(BeastEvolutionService.scaleDirectSiphonHeal(player, Math.max(1.0F, MOSQUITO_SIPHON_DAMAGE * 0.22F)));
		// Splash around the first target is enabled by a positive radius from evolution; 0 turns
		// it off.
		double spill = BeastEvolutionService.getMosquitoSiphonAoeRadius(player);
		if (spill > 0.0) {
			LivingEntity first = target;
			// Splash candidates sit in the first target's bounding box inflated by the radius,
			// excluding the caster, the first target and entities allied to the caster.
			for (LivingEntity near : CombatGeometry.livingEntities(level, player, first.getBoundingBox().inflate(spill),
					entity -> entity != player && entity != first && entity.isAlive() && !entity.isSpectator() && !entity.isAlliedTo(player))) {
				// Each splash hit deals half the scaled damage and heals max(0.5, 9.5 × 0.11 =
				// 1.045) before scaling, so three splash hits add about 3.1.
				if (hitWithSignature(level, player, near, BeastEvolutionService.applyBeastDamage(player, MOSQUITO_SIPHON_DAMAGE) * 0.5F, MOSQUITO_SIPHON_ID)) {
					player.heal(BeastEvolutionService.scaleDirectSiphonHeal(player, Math.max(0.5F, MOSQUITO_SIPHON_DAMAGE * 0.11F)));
				}
			}
		}
		Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
	}

	/**
	 * Blood Scent Needle locks movement and abilities for 18 ticks, runs charge callbacks on even
	 * ticks 0 to 10, and releases on tick 10.
	 */
	private static boolean useMosquitoBloodScentNeedle(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 look = BeastHollowAbilitySupport.aimLook(player);
		playBeastAnimation(player, MOSQUITO_BLOOD_SCENT_NEEDLE_ANIMATION, MOSQUITO_BLOOD_SCENT_NEEDLE_ANIMATION_TICKS);
		castVfx(player, "mosquito_blood_scent", MOSQUITO_BLOOD_SCENT_NEEDLE_RANGE);
		CombatControlService.lockMovement(player, MOSQUITO_BLOOD_SCENT_NEEDLE_WINDUP_TICKS + 8, "mosquito_blood_scent_cast");
		CombatControlService.lockAbilities(player, MOSQUITO_BLOOD_SCENT_NEEDLE_WINDUP_TICKS + 8);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEE_LOOP, SoundSource.PLAYERS, 0.34F, 1.7F);
		for (int tick = 0; tick <= MOSQUITO_BLOOD_SCENT_NEEDLE_WINDUP_TICKS; tick += 2) {
			int delay = tick;
			KendoScheduler.runLater(level, delay, () -> emitMosquitoCharge(level, player, look));
		}
		KendoScheduler.runLater(level, MOSQUITO_BLOOD_SCENT_NEEDLE_WINDUP_TICKS, () -> releaseMosquitoBloodScentNeedle(level, player, look));
		return true;
	}

	private static void releaseMosquitoBloodScentNeedle(ServerLevel level, ServerPlayer player, Vec3 look) {
		// A dead, moved or ineligible caster fires no needle.
		if (!isEligible(player, MOSQUITO_BLOOD_SCENT_NEEDLE_ID) || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.aimLook(player) : look.normalize();
		double range = BeastEvolutionService.scaleSignatureRange(player, MOSQUITO_BLOOD_SCENT_NEEDLE_RANGE);
		Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.30)).add(0.0, -0.08, 0.0);
		LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, BeastEvolutionService.scaleSignatureArea(player, MOSQUITO_BLOOD_SCENT_NEEDLE_HIT_RADIUS));
		Vec3 end = target == null ? start.add(direction.scale(range)) : target.getEyePosition();
		level.playSound(null, start.x, start.y, start.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.58F, 1.66F);
		if (target == null || !hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, MOSQUITO_BLOOD_SCENT_NEEDLE_DAMAGE), MOSQUITO_BLOOD_SCENT_NEEDLE_ID)) {
			return;
		}
		// On a hit the target gets a short hitstun, then weakness for 70 ticks and glowing for 95
		// ticks (both before scaling), then a 110-tick Blood Scent marker that Swarm Pierce reads.
		BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, MOSQUITO_BLOOD_SCENT_NEEDLE_HITSTUN_TICKS), MOSQUITO_BLOOD_SCENT_NEEDLE_ID);
		target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, BeastEvolutionService.scaleDebuffDuration(player, 70), 0, false, false, true), player);
		target.addEffect(new MobEffectInstance(MobEffects.GLOWING, BeastEvolutionService.scaleDebuffDuration(player, MOSQUITO_BLOOD_SCENT_REVEAL_TICKS), 0, false, false, true), player);
		setMarker(level, player, target, BLOOD_SCENT_MARK_OWNER_KEY, BLOOD_SCENT_MARK_UNTIL_KEY, BeastEvolutionService.scaleDebuffDuration(player, MOSQUITO_BLOOD_SCENT_MARK_TICKS));
		BeastHollowAbilitySupport.clearMobNavigation(target);
		Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
	}

	/**
	 * Swarm Pierce dashes on ticks 2 to 6 (7 − 5 = 2), adding 0.48 per tick, and strikes on tick
	 * 7. Abilities are locked for 20 ticks and movement stays free.
	 */
	private static boolean useMosquitoSwarmPierce(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 look = BeastHollowAbilitySupport.flatLook(player);
		playBeastAnimation(player, MOSQUITO_SWARM_PIERCE_ANIMATION, MOSQUITO_SWARM_PIERCE_ANIMATION_TICKS);
		castVfx(player, "mosquito_swarm_pierce", MOSQUITO_SWARM_PIERCE_RANGE);
		CombatControlService.lockAbilities(player, MOSQUITO_SWARM_PIERCE_WINDUP_TICKS + 13);
		int dashStart = Math.max(1, MOSQUITO_SWARM_PIERCE_WINDUP_TICKS - MOSQUITO_SWARM_PIERCE_DASH_TICKS);
		for (int tick = dashStart; tick < MOSQUITO_SWARM_PIERCE_WINDUP_TICKS; tick++) {
			int delay = tick;
			KendoScheduler.runLater(level, delay, () -> dashPlayer(level, player, look, 0.48, ParticleTypes.CRIT));
		}
		KendoScheduler.runLater(level, MOSQUITO_SWARM_PIERCE_WINDUP_TICKS, () -> releaseMosquitoSwarmPierce(level, player, look));
		return true;
	}

	private static void releaseMosquitoSwarmPierce(ServerLevel level, ServerPlayer player, Vec3 look) {
		// The dash has already moved the caster by now; failing this guard drops only the strike.
		if (!isEligible(player, MOSQUITO_SWARM_PIERCE_ID) || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : look.normalize();
		double range = BeastEvolutionService.scaleSignatureRange(player, MOSQUITO_SWARM_PIERCE_RANGE);
		LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, BeastEvolutionService.scaleSignatureArea(player, MOSQUITO_SWARM_PIERCE_HIT_RADIUS));
		Vec3 center = player.position().add(0.0, player.getBbHeight() * 0.48, 0.0);
		level.playSound(null, center.x, center.y, center.z, SoundEvents.BEE_STING, SoundSource.PLAYERS, 0.72F, 1.28F);
		LivingEntity activeTarget = target;
		if (activeTarget == null) {
			return;
		}
		// The marker is checked before damage so the base can be 17 instead of 12, and it is
		// cleared only after the hit lands.
		boolean marked = hasBloodScentMarker(level, player, activeTarget);
		float damage = BeastEvolutionService.applyBeastDamage(player, marked ? MOSQUITO_SWARM_PIERCE_MARKED_DAMAGE : MOSQUITO_SWARM_PIERCE_DAMAGE);
		if (!hitWithSignature(level, player, activeTarget, damage, MOSQUITO_SWARM_PIERCE_ID)) {
			return;
		}
		if (marked) {
			consumeBloodScentMarker(activeTarget);
		}
		BeastHollowAbilitySupport.applyHitstun(player, activeTarget, BeastEvolutionService.scaleDebuffDuration(player, MOSQUITO_SWARM_PIERCE_HITSTUN_TICKS), MOSQUITO_SWARM_PIERCE_ID);
		activeTarget.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, BeastEvolutionService.scaleDebuffDuration(player, marked ? 85 : MOSQUITO_WEAKEN_TICKS), marked ? 1 : 0, false, false, true), player);
		// The heal uses the damage actually passed to the hit: 13% unmarked and 24% marked, with a
		// floor of 1. With unscaled damage, 12 × 0.13 = 1.56 and 17 × 0.24 = 4.08.
		float heal = Math.max(1.0F, damage * (marked ? MOSQUITO_SWARM_PIERCE_MARKED_HEAL_MULTIPLIER : MOSQUITO_SWARM_PIERCE_HEAL_MULTIPLIER));
		player.heal(BeastEvolutionService.scaleDirectSiphonHeal(player, heal));
		// Winged Hunter adds a forward push of 0.7 horizontally and 0.08 upward, only on a marked
		// hit.
		if (marked && BeastEvolutionService.hasMosquitoWingedHunter(player)) {
			player.setDeltaMovement(player.getDeltaMovement().add(direction.x * 0.7, 0.08, direction.z * 0.7));
			player.hurtMarked = true;
		}
		BeastHollowAbilitySupport.clearMobNavigation(activeTarget);
		Vec3 hitCenter = activeTarget.position().add(0.0, activeTarget.getBbHeight() * 0.54, 0.0);
	}

	/**
	 * Eye Burst locks movement and abilities for the full 34-tick animation, and Monolith Frame
	 * braces the caster for 8 ticks. Charge callbacks run on even ticks 0 to 8, alongside the cero
	 * charge visual over the same 8-tick windup.
	 */
	private static boolean useCyclopsEyeBurst(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 look = BeastHollowAbilitySupport.aimLook(player);
		playBeastAnimation(player, CYCLOPS_EYE_BURST_ANIMATION, CYCLOPS_EYE_BURST_ANIMATION_TICKS);
		if (BeastEvolutionService.hasCyclopsMonolithFrame(player)) {
			HollowBrace.brace(player, 8);
		}
		CombatControlService.lockMovement(player, CYCLOPS_EYE_BURST_ANIMATION_TICKS, "cyclops_eye_burst_cast");
		CombatControlService.lockAbilities(player, CYCLOPS_EYE_BURST_ANIMATION_TICKS);
		level.playSound(null, player.getX(), player.getY() + player.getEyeHeight(), player.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.62F, 1.55F);
		for (int tick = 0; tick <= CYCLOPS_EYE_BURST_WINDUP_TICKS; tick += 2) {
			int delay = tick;
			KendoScheduler.runLater(level, delay, () -> emitCyclopsCharge(level, player, look));
		}
		CeroVfx.charge(player, CeroStyle.CYCLOPS_EYE_BURST, player.getEyePosition(1.0F).add(look.scale(0.2)), look, CYCLOPS_EYE_BURST_WINDUP_TICKS, 1.0F);
		// Three pulses follow the windup, on ticks 16, 24 and 32, each a separate raycast and hit,
		// so one target can be struck up to three times.
		int[] impactTicks = {8, 16, 24};
		for (int impactTick : impactTicks) {
			KendoScheduler.runLater(level, CYCLOPS_EYE_BURST_WINDUP_TICKS + impactTick,
					() -> releaseCyclopsPulse(level, player, look));
		}
		return true;
	}

	private static void releaseCyclopsPulse(ServerLevel level, ServerPlayer player, Vec3 look) {
		// Each pulse re-checks the caster, so later pulses stop if the caster dies or loses the
		// form mid-burst.
		if (!isEligible(player, CYCLOPS_EYE_BURST_ID) || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.aimLook(player) : look.normalize();
		Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.18));
		LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, BeastEvolutionService.scaleSignatureRange(player, CYCLOPS_EYE_BURST_RANGE), CYCLOPS_EYE_BURST_HIT_RADIUS);
		// The beam visual runs from the eye to the target's eyes on a hit, or to full scaled range
		// on a miss; its direction is recomputed from these two points.
		Vec3 end = target == null
				? start.add(direction.scale(BeastEvolutionService.scaleSignatureRange(player, CYCLOPS_EYE_BURST_RANGE)))
				: target.getEyePosition();
		CeroSkills.showStyled(player, CeroStyle.CYCLOPS_EYE_BURST, start, end.subtract(start).normalize(),
				start.distanceTo(end), 0, 1.0F);
		level.playSound(null, start.x, start.y, start.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.70F, 0.72F);
		if (target == null || !hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, CYCLOPS_EYE_BURST_DAMAGE), CYCLOPS_EYE_BURST_ID)) {
			return;
		}
		BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, CYCLOPS_HITSTUN_TICKS), CYCLOPS_EYE_BURST_ID);
		Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.48, 0.0);
	}

	/**
	 * Active Ocular Lock beam per caster, keyed by player UUID. The first channel sample creates
	 * it, later samples move it, and the last sample drops the entry.
	 */
	private static final Map<UUID, CeroEntity> OCULAR_BEAMS = new HashMap<>();

	/**
	 * Ocular Lock braces, locks and animates for 66 ticks. A 12-tick windup with charge callbacks
	 * on even ticks is followed by a 50-tick channel sampled every 2 ticks, from tick 12 to tick
	 * 62: 26 samples in all.
	 */
	private static boolean useCyclopsOcularLock(ServerPlayer player) {
		ServerLevel level = player.level();
		int lockTicks = CYCLOPS_OCULAR_LOCK_ANIMATION_TICKS;
		playBeastAnimation(player, CYCLOPS_OCULAR_LOCK_ANIMATION, CYCLOPS_OCULAR_LOCK_ANIMATION_TICKS);
		if (BeastEvolutionService.hasCyclopsMonolithFrame(player)) {
			HollowBrace.brace(player, lockTicks);
		}
		CombatControlService.lockAbilities(player, lockTicks);
		CombatControlService.lockMovement(player, lockTicks, CYCLOPS_OCULAR_LOCK_ID);
		level.playSound(null, player.getX(), player.getY() + player.getEyeHeight(), player.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.50F, 1.56F);
		for (int tick = 0; tick <= CYCLOPS_OCULAR_LOCK_WINDUP_TICKS; tick += 2) {
			int delay = tick;
			// The look is read when each callback is scheduled, all within this call, so every
			// charge callback gets the same direction.
			Vec3 look = BeastHollowAbilitySupport.aimLook(player);
			KendoScheduler.runLater(level, delay, () -> emitCyclopsCharge(level, player, look));
		}
		Vec3 lockLook = BeastHollowAbilitySupport.aimLook(player);
		CeroVfx.charge(player, CeroStyle.CYCLOPS_OCULAR_LOCK, player.getEyePosition(1.0F).add(lockLook.scale(0.2)),
				lockLook, CYCLOPS_OCULAR_LOCK_WINDUP_TICKS, 1.0F);
		// Samples use elapsed values 0, 2, …, 50; tickCyclopsOcularLock uses elapsed to create,
		// move and retire the beam.
		for (int tick = 0; tick <= CYCLOPS_OCULAR_LOCK_CHANNEL_TICKS; tick += CYCLOPS_OCULAR_LOCK_SAMPLE_INTERVAL_TICKS) {
			int elapsed = tick;
			KendoScheduler.runLater(level, CYCLOPS_OCULAR_LOCK_WINDUP_TICKS + elapsed,
					() -> tickCyclopsOcularLock(level, player, elapsed));
		}
		return true;
	}

	/**
	 * One channel sample. It re-reads the current aim each time, so the beam and its hits follow
	 * where the player looks.
	 */
	private static void tickCyclopsOcularLock(ServerLevel level, ServerPlayer player, int elapsedTicks) {
		if (!isEligible(player, CYCLOPS_OCULAR_LOCK_ID) || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 direction = BeastHollowAbilitySupport.aimLook(player);
		Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.18));
		double range = BeastEvolutionService.scaleSignatureRange(player, CYCLOPS_OCULAR_LOCK_RANGE);
		LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, BeastEvolutionService.scaleSignatureArea(player, CYCLOPS_OCULAR_LOCK_HIT_RADIUS));
		Vec3 end = target == null ? start.add(direction.scale(range)) : target.getEyePosition();
		// Falls back to the raw aim when start and end coincide, so a zero-length vector is not
		// normalized.
		Vec3 aim = end.subtract(start).lengthSqr() < 1.0E-6 ? direction : end.subtract(start).normalize();
		// The first sample spawns the beam with a lifetime of 52 ticks (the channel plus 2) so it
		// outlasts the final sample; later samples move the stored beam to the new start and aim.
		if (elapsedTicks == 0) {
			OCULAR_BEAMS.put(player.getUUID(), CeroVfx.beam(player, CeroStyle.CYCLOPS_OCULAR_LOCK,
					start, aim, range, CYCLOPS_OCULAR_LOCK_CHANNEL_TICKS + 2, 0, 1.0F));
		} else {
			CeroVfx.follow(OCULAR_BEAMS.get(player.getUUID()), start, aim);
		}
		// True only on the last sample: at elapsed 50, 50 + 2 > 50, while at 48 the sum is 50,
		// which is not greater.
		if (elapsedTicks + CYCLOPS_OCULAR_LOCK_SAMPLE_INTERVAL_TICKS > CYCLOPS_OCULAR_LOCK_CHANNEL_TICKS) {
			OCULAR_BEAMS.remove(player.getUUID());
		}
		// Plays the ambient sound on samples 0, 10, 20, 30, 40 and 50.
		if (elapsedTicks == 0 || elapsedTicks % 10 == 0) {
			level.playSound(null, start.x, start.y, start.z, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.36F, 1.60F);
		}
		// Each sample that hits deals 1.2 base damage, so up to 26 pulses, 31.2 before scaling,
		// land over one channel.
		if (target == null || !hitWithSignature(level, player, target, BeastEvolutionService.applyBeastDamage(player, CYCLOPS_OCULAR_LOCK_DAMAGE_PER_PULSE), CYCLOPS_OCULAR_LOCK_ID)) {
			return;
		}
		BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, CYCLOPS_OCULAR_LOCK_HITSTUN_TICKS), CYCLOPS_OCULAR_LOCK_ID);
		int controlTicks = BeastEvolutionService.scaleDebuffDuration(player, CYCLOPS_OCULAR_LOCK_CONTROL_TICKS);
		target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, controlTicks, 1, false, false, true), player);
		target.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, controlTicks, 0, false, false, true), player);
		setMarker(level, player, target, OCULAR_LOCK_MARK_OWNER_KEY, OCULAR_LOCK_MARK_UNTIL_KEY, BeastEvolutionService.scaleDebuffDuration(player, CYCLOPS_OCULAR_LOCK_MARK_TICKS));
		BeastHollowAbilitySupport.clearMobNavigation(target);
		Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.52, 0.0);
	}

	/**
	 * Focused Cero locks movement and abilities for 36 ticks (22 + 14), and Monolith Frame braces
	 * only during the 22-tick windup. Charge callbacks run on even ticks 0 to 20, strictly before
	 * the release.
	 */
	private static boolean useCyclopsFocusedCero(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 look = BeastHollowAbilitySupport.aimLook(player);
		int lockTicks = CYCLOPS_FOCUSED_CERO_WINDUP_TICKS + 14;
		playBeastAnimation(player, CYCLOPS_FOCUSED_CERO_ANIMATION, CYCLOPS_FOCUSED_CERO_ANIMATION_TICKS);
		if (BeastEvolutionService.hasCyclopsMonolithFrame(player)) {
			HollowBrace.brace(player, CYCLOPS_FOCUSED_CERO_WINDUP_TICKS);
		}
		CombatControlService.lockAbilities(player, lockTicks);
		CombatControlService.lockMovement(player, lockTicks, CYCLOPS_FOCUSED_CERO_ID);
		level.playSound(null, player.getX(), player.getY() + player.getEyeHeight(), player.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.58F, 1.20F);
		for (int tick = 0; tick < CYCLOPS_FOCUSED_CERO_WINDUP_TICKS; tick += 2) {
			int delay = tick;
			KendoScheduler.runLater(level, delay, () -> emitCyclopsCharge(level, player, look));
		}
		CeroVfx.charge(player, CeroStyle.CYCLOPS_FOCUSED, player.getEyePosition(1.0F).add(look.scale(0.22)),
				look, CYCLOPS_FOCUSED_CERO_WINDUP_TICKS, 1.0F);
		KendoScheduler.runLater(level, CYCLOPS_FOCUSED_CERO_WINDUP_TICKS, () -> releaseCyclopsFocusedCero(level, player, look));
		return true;
	}

	private static void releaseCyclopsFocusedCero(ServerLevel level, ServerPlayer player, Vec3 look) {
		// A dead, moved or ineligible caster fires no beam.
		if (!isEligible(player, CYCLOPS_FOCUSED_CERO_ID) || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.aimLook(player) : look.normalize();
		double range = BeastEvolutionService.scaleSignatureRange(player, CYCLOPS_FOCUSED_CERO_RANGE);
		Vec3 start = player.getEyePosition(1.0F).add(direction.scale(0.22));
		LivingEntity target = BeastHollowAbilitySupport.raypickTargetForward(player, range, BeastEvolutionService.scaleSignatureArea(player, CYCLOPS_FOCUSED_CERO_HIT_RADIUS));
		// Blocks are traced only on a miss; a hit ends the beam at the target's eyes.
		Vec3 blockHit = target == null ? MoveDestruction.firstBlock(level, player, start, direction, range) : null;
		Vec3 end = target != null ? target.getEyePosition() : (blockHit != null ? blockHit : start.add(direction.scale(range)));
		// The beam width factor is the scaled hit radius divided by 0.95, which equals the
		// evolution area multiplier.
		CeroSkills.showStyled(player, CeroStyle.CYCLOPS_FOCUSED, start, end.subtract(start).normalize(),
				start.distanceTo(end), 0, (float) (BeastEvolutionService.scaleSignatureArea(player, CYCLOPS_FOCUSED_CERO_HIT_RADIUS) / CYCLOPS_FOCUSED_CERO_HIT_RADIUS));
		level.playSound(null, start.x, start.y, start.z, BleachSounds.CERO_BASIC.get(), SoundSource.PLAYERS, 0.92F, 0.78F);
		// A miss that reaches a block bores terrain along the beam; a miss into open air does
		// nothing more.
		if (target == null) {
			if (blockHit != null) {
				MoveDestruction.beamImpact(level, player, "beast_focused_cero_bore", level.getGameTime(),
						start, direction, range, 0.9, 2.5, 1.8);
			}
			return;
		}
		applyCyclopsFocusedCero(level, player, target, direction);
	}

	/**
	 * A marked hit uses a 35 base instead of 26, consumes the marker, applies 16 ticks of hard
	 * control and a shockwave around the target. An unmarked hit gets 10 ticks of hitstun. Both
	 * then take knockback along the flat beam direction.
	 */
	private static void applyCyclopsFocusedCero(ServerLevel level, ServerPlayer player, LivingEntity target, Vec3 direction) {
		boolean marked = hasOcularLockMarker(level, player, target);
		float damage = BeastEvolutionService.applyBeastDamage(player, marked ? CYCLOPS_FOCUSED_CERO_MARKED_DAMAGE : CYCLOPS_FOCUSED_CERO_DAMAGE);
		if (!hitWithSignature(level, player, target, damage, CYCLOPS_FOCUSED_CERO_ID)) {
			return;
		}
		if (marked) {
			consumeOcularLockMarker(target);
			int control = BeastEvolutionService.scaleDebuffDuration(player, CYCLOPS_FOCUSED_CERO_MARKED_HARD_CC_TICKS);
			CombatControlService.lockMovement(player, target, control, CYCLOPS_FOCUSED_CERO_ID);
			BeastHollowAbilitySupport.applyHitstun(player, target, control, CYCLOPS_FOCUSED_CERO_ID);
			applyCyclopsFocusedShockwave(level, player, target, direction);
		} else {
			BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, CYCLOPS_FOCUSED_CERO_HITSTUN_TICKS), CYCLOPS_FOCUSED_CERO_ID);
		}
		Vec3 push = direction.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.horizontalAway(player, target) : new Vec3(direction.x, 0.0, direction.z).normalize();
		double strength = marked ? CYCLOPS_FOCUSED_CERO_MARKED_KNOCKBACK : CYCLOPS_FOCUSED_CERO_KNOCKBACK;
		// Replaces horizontal velocity (0.88 marked, 0.62 otherwise) and keeps the larger of the
		// current y speed and 0.16 marked or 0.10 otherwise.
		target.setDeltaMovement(push.x * strength, Math.max(target.getDeltaMovement().y, marked ? 0.16 : 0.10), push.z * strength);
		target.hurtMarked = true;
		BeastHollowAbilitySupport.clearMobNavigation(target);
		Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.48, 0.0);
	}

	/**
	 * Shockwave of a marked Focused Cero: hits other living entities within a sphere around the
	 * main target that the caster can see.
	 */
	private static void applyCyclopsFocusedShockwave(ServerLevel level, ServerPlayer player, LivingEntity mainTarget, Vec3 direction) {
		// Radius is 3.0, or 3.75 with Prism Lens, then scaled by area.
		double radius = BeastEvolutionService.scaleSignatureArea(player, CYCLOPS_FOCUSED_CERO_SHOCKWAVE_RADIUS
				* (BeastEvolutionService.hasCyclopsPrismLens(player) ? 1.25 : 1.0));
		Vec3 center = mainTarget.position().add(0.0, mainTarget.getBbHeight() * 0.48, 0.0);
		AABB box = mainTarget.getBoundingBox().inflate(radius, 1.7, radius);
		// Shock damage comes from the unmarked 26: times 0.4 gives 10.4, or times 0.55 with Prism
		// Lens gives 14.3, before beast scaling.
		float shockDamage = BeastEvolutionService.applyBeastDamage(player, CYCLOPS_FOCUSED_CERO_DAMAGE
				* (BeastEvolutionService.hasCyclopsPrismLens(player) ? 0.55F : CYCLOPS_FOCUSED_CERO_SHOCKWAVE_DAMAGE_MULTIPLIER));
		// Terrain impact size is the radius times 0.8, clamped to 2.0–3.2, for example 2.4 at
		// radius 3.0.
		MoveDestruction.impact(level, player, "beast_focused_cero", level.getGameTime(), center,
				Math.max(2.0, Math.min(3.2, radius * 0.8)), 2);
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, box,
				entity -> entity != mainTarget && entity != player && entity.isAlive() && !entity.isSpectator())) {
			Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.48, 0.0);
			// Non-multipart entities count as inside when their centre is within the radius plus
			// 45% of their width, for example 3.27 for a 0.6-wide mob at radius 3.0.
			boolean inside = CombatGeometry.multipart(target)
					? CombatGeometry.intersectsSphere(target, center, radius)
					: !(targetCenter.distanceTo(center) > radius + target.getBbWidth() * 0.45);
			if (!inside) {
				continue;
			}
			if (CombatGeometry.multipart(target)
					? CombatGeometry.visible(player.level(), player, player.getEyePosition(), CombatGeometry.aimPoint(target, player.getEyePosition()))
					: player.hasLineOfSight(target)) {
				// Shockwave victims get 6 ticks of hitstun before scaling and a push of 0.42 with
				// 0.08 lift, only after a successful hit.
				if (hitWithSignature(level, player, target, shockDamage, CYCLOPS_FOCUSED_CERO_ID)) {
					BeastHollowAbilitySupport.applyHitstun(player, target, BeastEvolutionService.scaleDebuffDuration(player, CYCLOPS_FOCUSED_CERO_SHOCKWAVE_HITSTUN_TICKS), CYCLOPS_FOCUSED_CERO_ID);
					BeastHollowAbilitySupport.pushAway(player, target, 0.42, 0.08);
				}
			}
		}
	}

	/**
	 * Damage gate for every hit in this class. Evolution records the hit only when hurt reports
	 * success, and callers skip their follow-ups on false.
	 */
	private static boolean hitWithSignature(ServerLevel level, ServerPlayer player, LivingEntity target, float damage, String abilityId) {
		boolean hurt = BeastHollowAbilitySupport.hurt(level, player, target, damage);
		if (hurt) {
			BeastEvolutionService.recordSignatureHit(player, target, abilityId);
		}
		return hurt;
	}

	/**
	 * The cast effect aims at whatever a raycast over the scaled range, with a fixed 1.20 radius,
	 * finds, which may be null when nothing is ahead.
	 */
	private static void castVfx(ServerPlayer player, String effect, double range) {
		LivingEntity aim = BeastHollowAbilitySupport.raypickTargetForward(player, BeastEvolutionService.scaleSignatureRange(player, range), 1.20);
		HollowVfx.ability(player, effect, aim, null);
	}

	/**
	 * Sends the animation to the caster and to every player tracking them, then forces an arm
	 * swing.
	 */
	private static void playBeastAnimation(ServerPlayer player, String animation, int durationTicks) {
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, animation, durationTicks, false, 1.0F);
		AbilityUtils.forceSwing(player);
	}

	private static void emitMindlessCharge(ServerLevel level, ServerPlayer player, Vec3 look) {
		// Charge callbacks run up to a full windup after the cast; the guard stops them for a
		// null, dead or moved player.
		if (player == null || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 center = player.position().add(look.normalize().scale(0.7)).add(0.0, 0.18, 0.0);
	}

	private static void emitMindlessSlamCharge(ServerLevel level, ServerPlayer player, Vec3 look) {
		// Same guard as the other charge callbacks, for the slam windup.
		if (player == null || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : look.normalize();
		Vec3 center = player.position().add(direction.scale(0.65)).add(0.0, 0.12, 0.0);
	}

	private static void emitScorpionCharge(ServerLevel level, ServerPlayer player) {
		// Same guard, for the scorpion windups.
		if (player == null || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 center = player.getEyePosition(1.0F).add(0.0, -0.25, 0.0);
	}

	private static void emitMosquitoCharge(ServerLevel level, ServerPlayer player, Vec3 look) {
		// Same guard, for the mosquito windups.
		if (player == null || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 center = player.getEyePosition(1.0F).add(look.normalize().scale(0.35));
	}

	private static void emitCyclopsCharge(ServerLevel level, ServerPlayer player, Vec3 look) {
		// Same guard, for the three cyclops windups.
		if (player == null || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 center = player.getEyePosition(1.0F).add(look.normalize().scale(0.2));
	}

	/**
	 * One dash step: adds the step along the flat direction plus 0.02 lift to the current velocity
	 * and syncs it. It runs once per dash tick, so the impulses stack over the dash.
	 */
	private static void dashPlayer(ServerLevel level, ServerPlayer player, Vec3 look, double step, ParticleOptions particle) {
		if (level == null || player == null || player.level() != level || !player.isAlive()) {
			return;
		}
		Vec3 direction = look.lengthSqr() < 1.0E-6 ? BeastHollowAbilitySupport.flatLook(player) : look.normalize();
		player.setDeltaMovement(player.getDeltaMovement().add(direction.x * step, 0.02, direction.z * step));
		player.hurtMarked = true;
		Vec3 center = player.position().add(direction.scale(0.45)).add(0.0, 0.20, 0.0);
	}

	/**
	 * Horizontal sector test on the XZ plane only. It rejects missing inputs, a non-positive range
	 * or a zero horizontal direction. A point that passes must be within range, and the unit flat
	 * offset's dot product with forward must reach minDot.
	 */
	private static boolean isInsideForwardCone(Vec3 origin, Vec3 direction, Vec3 point, double range, double minDot) {
		if (origin == null || direction == null || point == null || range <= 0.0) {
			return false;
		}
		Vec3 forward = new Vec3(direction.x, 0.0, direction.z);
		if (forward.lengthSqr() < 1.0E-6) {
			return false;
		}
		forward = forward.normalize();
		Vec3 offset = point.subtract(origin);
		Vec3 flat = new Vec3(offset.x, 0.0, offset.z);
		double distance = flat.length();
		// One branch covers two cases: beyond range returns false, and a point at the origin
		// returns true.
		if (distance > range || distance < 1.0E-6) {
			return distance <= range;
		}
		// Example with minDot 0.42: a point 2 ahead and 2 to the side gives a dot of 0.707,
		// inside; a point straight to the side gives 0, outside.
		return flat.normalize().dot(forward) >= minDot;
	}

	/**
	 * Writes the owner's UUID string and an absolute expiry tick. A new marker of the same kind
	 * overwrites any existing one, including one set by another caster. Non-positive durations
	 * write nothing.
	 */
	private static void setMarker(ServerLevel level, ServerPlayer player, LivingEntity target, String ownerKey, String untilKey, int ticks) {
		if (level == null || player == null || target == null || ticks <= 0) {
			return;
		}
		target.getPersistentData().putString(ownerKey, player.getUUID().toString());
		target.getPersistentData().putLong(untilKey, level.getGameTime() + ticks);
	}

	/**
	 * A marker counts only when this player owns it and its until tick is at least the current
	 * tick. Set at tick 1000 for 90 ticks, it is readable through tick 1090 and cleared on the
	 * first check at 1091.
	 */
	private static boolean hasMarker(ServerLevel level, ServerPlayer player, LivingEntity target, String ownerKey, String untilKey) {
		if (level == null || player == null || target == null) {
			return false;
		}
		// Missing keys read as defaults that match no player, so an unmarked target fails here.
		String owner = target.getPersistentData().getStringOr(ownerKey, "");
		if (!player.getUUID().toString().equals(owner)) {
			return false;
		}
		long until = target.getPersistentData().getLongOr(untilKey, 0L);
		if (until < level.getGameTime()) {
			// Expired markers are removed here when checked, not on a timer.
			clearMarker(target, ownerKey, untilKey);
			return false;
		}
		return true;
	}

	/**
	 * Removes both keys of the pair, so a later check finds no owner.
	 */
	private static void clearMarker(LivingEntity target, String ownerKey, String untilKey) {
		if (target == null) {
			return;
		}
		target.getPersistentData().remove(ownerKey);
		target.getPersistentData().remove(untilKey);
	}

	/**
	 * Thin wrappers bind each marker kind to its key pair. The consume variants run only after a
	 * successful marked hit.
	 */
	private static boolean hasVenomPinMarker(ServerLevel level, ServerPlayer player, LivingEntity target) {
		return hasMarker(level, player, target, VENOM_PIN_MARK_OWNER_KEY, VENOM_PIN_MARK_UNTIL_KEY);
	}

	private static void consumeVenomPinMarker(LivingEntity target) {
		clearMarker(target, VENOM_PIN_MARK_OWNER_KEY, VENOM_PIN_MARK_UNTIL_KEY);
	}

	private static boolean hasBloodScentMarker(ServerLevel level, ServerPlayer player, LivingEntity target) {
		return hasMarker(level, player, target, BLOOD_SCENT_MARK_OWNER_KEY, BLOOD_SCENT_MARK_UNTIL_KEY);
	}

	private static void consumeBloodScentMarker(LivingEntity target) {
		clearMarker(target, BLOOD_SCENT_MARK_OWNER_KEY, BLOOD_SCENT_MARK_UNTIL_KEY);
	}

	private static boolean hasOcularLockMarker(ServerLevel level, ServerPlayer player, LivingEntity target) {
		return hasMarker(level, player, target, OCULAR_LOCK_MARK_OWNER_KEY, OCULAR_LOCK_MARK_UNTIL_KEY);
	}

	private static void consumeOcularLockMarker(LivingEntity target) {
		clearMarker(target, OCULAR_LOCK_MARK_OWNER_KEY, OCULAR_LOCK_MARK_UNTIL_KEY);
	}

	private static boolean hasMawGripMarker(ServerLevel level, ServerPlayer player, LivingEntity target) {
		return hasMarker(level, player, target, MAW_GRIP_MARK_OWNER_KEY, MAW_GRIP_MARK_UNTIL_KEY);
	}

	private static void consumeMawGripMarker(LivingEntity target) {
		clearMarker(target, MAW_GRIP_MARK_OWNER_KEY, MAW_GRIP_MARK_UNTIL_KEY);
	}

	/**
	 * Makes ids comparable: strips double quotes, trims, lowercases with the root locale, drops a
	 * prefix up to the first colon, and turns spaces into underscores. Example: "\"mod:Beast
	 * Cyclops Eye Burst\"" becomes "beast_cyclops_eye_burst".
	 */
	private static String normalize(String raw) {
		// A null id is treated as unknown and matches no catalog entry.
		if (raw == null) {
			return "";
		}
		String value = raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		int colon = value.indexOf(':');
		// The prefix is dropped only when something follows the colon, so "beast:" stays "beast:"
		// and matches nothing.
		if (colon >= 0 && colon < value.length() - 1) {
			value = value.substring(colon + 1);
		}
		return value.replace(' ', '_');
	}

	/**
	 * Catalog row: id, display title, form key, required phase within the form, and whether tryUse
	 * dispatches the move.
	 */
	public record AbilityInfo(String id, String title, String form, int requiredPhase, boolean implemented) {
	}
}
