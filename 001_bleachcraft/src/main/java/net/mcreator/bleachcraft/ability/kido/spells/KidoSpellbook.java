/*
 * Casts Kido spells on the server. tryUse and castHeld normalize a spell id and send it to a
 * per-spell method. That method spends Rei, picks a target or aim point, fires presentation cues
 * and schedules the delayed hit, bind or movement steps on KendoScheduler, then returns a
 * CastResult carrying a cooldown in ticks. Multi-step spells keep state between calls in two
 * places: static maps keyed by caster UUID (Horin's pending recast and the Kuyo Shibari,
 * Rikujokoro, Senju Koten Taiho combo) and keys on entity persistent data (Fushibi trap, Enkosen
 * and Danku shields, Tozansho trap, Hyapporankan hover). Scheduled tasks hold a serial, deadline
 * or UUID captured at cast time and do nothing once the stored value differs, so a recast or a
 * clear orphans earlier tasks. onIncomingDamage, fed from the incoming-damage event, lets traps
 * and shields cancel hits, and clearTransientState wipes every kind of state for one caster.
 */
package net.mcreator.bleachcraft.ability.kido.spells;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.kido.KidoAim;
import net.mcreator.bleachcraft.ability.kido.KidoBakudoHit;
import net.mcreator.bleachcraft.ability.kido.KidoCues;
import net.mcreator.bleachcraft.ability.kido.KidoDamageScaling;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Holds only static members; spell state lives in the static collections below or on entities'
 * persistent data, never on an instance.
 */
public final class KidoSpellbook {
	/**
	 * Immutable outcome of a cast attempt: whether the spell went off, a cooldown in ticks clamped
	 * to zero or more, and a message that is never null. For example a cooldown of -5 becomes 0,
	 * and a null message becomes the empty string.
	 */
	public static final class CastResult {
		/**
		 * Shared failure with an empty message; fail(String) is used instead where a reason string
		 * is attached, such as Horin's missing second target.
		 */
		public static final CastResult FAIL = new CastResult(false, 0, "");
		public final boolean cast;
		public final int cooldownTicks;
		public final String message;
		private CastResult(boolean cast, int cd, String m) {
			this.cast = cast;
			// Negative cooldowns are stored as 0.
			this.cooldownTicks = Math.max(0, cd);
			this.message = m == null ? "" : m;
		}
		private static CastResult success(int cd) {
			return new CastResult(true, cd, "");
		}
		private static CastResult fail(String m) {
			return new CastResult(false, 0, m);
		}
	}

	/**
	 * Pending Horin grabs keyed by caster UUID. An entry is created on the first cast and read by
	 * the recast. It is removed when the grab fails, the target turns invalid, the window ends or
	 * the recast starts; getActiveHorinState also drops stale entries when it reads them.
	 */
	private static final Map<UUID, HorinState> HORIN_STATES = new ConcurrentHashMap<>();
	/**
	 * Kuyo Shibari combo progress keyed by caster UUID: stage 1 waits for Rikujokoro, stage 2 for
	 * Senju Koten Taiho. currentKuyoComboStage removes entries whose window has passed or whose
	 * target is no longer valid.
	 */
	private static final Map<UUID, KuyoComboState> KUYO_COMBO_STATES = new ConcurrentHashMap<>();
	/**
	 * Cast serials of Horin slams whose second grab failed; every scheduled slam tick checks this
	 * set, and the last tick removes the serial.
	 */
	private static final Set<Long> HORIN_ABORTED = ConcurrentHashMap.newKeySet();
	/**
	 * Ids accepted by isKnown, compared after normalize trims and lower-cases the input, so " Sho
	 * " matches "sho".
	 */
	private static final Set<String> KNOWN = new HashSet<>(Arrays.asList("sho", "byakurai", "fushibi", "shakkaho", "sokatsui", "haien", "tenran", "zangerin", "senju_koten_taiho", "sai", "hainawa", "horin", "sekienton", "shitotsu_sansen", "enkosen", "rikujokoro", "hyapporankan", "tozansho", "kuyo_shibari", "danku",
			"kurohitsugi", "itto_kaso", "goryutenmetsu"));
	/**
	 * Server ticks per second; each CD_ value below is seconds times this, e.g. CD_SHO = 14 * 20 =
	 * 280 ticks.
	 */
	private static final int TICKS = 20;

	private static final int CD_SHO = 14 * TICKS;
	private static final int CD_BYAKURAI = 20 * TICKS;
	private static final int CD_FUSHIBI_DETONATE = 28 * TICKS;
	private static final int CD_SHAKKAHO = 16 * TICKS;
	private static final int CD_SOKATSUI = 28 * TICKS;
	private static final int CD_HAIEN = 30 * TICKS;
	private static final int CD_TENRAN = 36 * TICKS;
	private static final int CD_ZANGERIN = 45 * TICKS;
	private static final int CD_SENJU_KOTEN_TAIHO = 75 * TICKS;
	private static final int CD_SEKIENTON = 28 * TICKS;
	private static final int CD_RIKUJOKORO = 44 * TICKS;
	private static final int CD_SAI = 22 * TICKS;
	private static final int CD_HAINAWA = 24 * TICKS;
	private static final int CD_HORIN_FINISH = 30 * TICKS;
	private static final int CD_SHITOTSU_SANSEN = 38 * TICKS;
	private static final int CD_TOZANSHO = 44 * TICKS;
	private static final int CD_ENKOSEN = 32 * TICKS;
	private static final int CD_DANKU = 42 * TICKS;
	private static final int CD_KUYO_SHIBARI = 48 * TICKS;
	/**
	 * Sho lands SHO_CHARGE_TICKS + SHO_TRAVEL_TICKS = 11 ticks after the cast and stuns for 20
	 * ticks; SHO_HIT_RADIUS is the line tolerance used by findShoHit.
	 */
	private static final int SHO_CHARGE_TICKS = 8;
	private static final int SHO_TRAVEL_TICKS = 3;
	private static final int SHO_STUN_TICKS = 20;
	private static final double SHO_RANGE = 12.0D;
	private static final double SHO_HIT_RADIUS = 0.55D;
	private static final float SHO_DAMAGE = 10.0F;
	private static final double BYAKURAI_RANGE = 6.0D;
	private static final double BYAKURAI_LANE_RADIUS = 0.85D;
	private static final double BYAKURAI_OVERPENETRATION = 4.0D;
	private static final double BYAKURAI_DASH_SPEED = 1.55D;
	private static final int BYAKURAI_DASH_TICKS = 4;
	private static final int BYAKURAI_CHARGE_TICKS = 6;
	private static final int BYAKURAI_STUN_TICKS = 20;
	private static final float BYAKURAI_DAMAGE = 8.0F;
	private static final int FUSHIBI_CHARGE_TICKS = 20;
	private static final int FUSHIBI_ACTIVE_TICKS = 100;
	/**
	 * Fushibi slows every 5 ticks inside FUSHIBI_RADIUS of the trap and deals FUSHIBI_DAMAGE
	 * inside the same radius when it blows.
	 */
	private static final int FUSHIBI_PULSE_INTERVAL = 5;
	private static final double FUSHIBI_RADIUS = 12.0D;
	private static final float FUSHIBI_DAMAGE = 14.0F;
	private static final String FUSHIBI_CHARGING = "bc_kido_fushibi_charging";
	private static final String FUSHIBI_CHARGE_UNTIL = "bc_kido_fushibi_charge_until";
	/**
	 * Cast tick and yaw of the current trap, read back by detonateFushibiNow so an early
	 * detonation uses the same terrain impact ids and orientation as the automatic one.
	 */
	private static final String FUSHIBI_CAST_TICK = "bc_kido_fushibi_cast_tick";
	private static final String FUSHIBI_YAW = "bc_kido_fushibi_yaw";

	// Fushibi timeline marks, in seconds of the cast animation.
	private static final double FUSHIBI_LAB_NET = 1.00D;
	/**
	 * The net mark starts the slow pulses, the recast mark plays the detonation warning, the
	 * ignite mark ends the pulses and the blast mark detonates; KidoAim.tick turns each into a
	 * tick delay.
	 */
	private static final double FUSHIBI_LAB_RECAST = 3.00D;
	private static final double FUSHIBI_LAB_IGNITE = 3.18D;
	private static final double FUSHIBI_LAB_BLAST = 3.32D;
	/**
	 * Armed flag, deadline (game tick of the automatic blast), serial and trap position.
	 * isFushibiSerial compares the stored serial, so tasks from an older or early-detonated trap
	 * do nothing.
	 */
	private static final String FUSHIBI_ACTIVE = "bc_kido_fushibi_active";
	private static final String FUSHIBI_UNTIL = "bc_kido_fushibi_until";
	private static final String FUSHIBI_SERIAL = "bc_kido_fushibi_serial";
	private static final String FUSHIBI_X = "bc_kido_fushibi_x";
	private static final String FUSHIBI_Y = "bc_kido_fushibi_y";
	private static final String FUSHIBI_Z = "bc_kido_fushibi_z";
	private static final int SHAKKAHO_CHARGE_TICKS = 16;
	private static final int SHAKKAHO_TRAVEL_TICKS = 8;
	private static final double SHAKKAHO_RANGE = 12.0D;
	private static final float SHAKKAHO_DAMAGE = 10.0F;
	/**
	 * Sokatsui fires one beam step per tick for 10 ticks, and each step deals
	 * SOKATSUI_TOTAL_DAMAGE / 10 = 1.6 before scaling, so a target caught in every step takes 16.
	 */
	private static final int SOKATSUI_CHARGE_TICKS = 40;
	private static final int SOKATSUI_ACTIVE_TICKS = 10;
	private static final int SOKATSUI_FADE_TICKS = 7;
	private static final double SOKATSUI_RANGE = 14.0D;
	private static final double SOKATSUI_BEAM_RADIUS = 2.6D;
	private static final float SOKATSUI_TOTAL_DAMAGE = 16.0F;
	/**
	 * Haien's arc is sampled in 7 chords. The flame zone then lasts 80 ticks and burns at ticks 0,
	 * 10, ... 80, which is nine pulses of 2 damage.
	 */
	private static final int HAIEN_TRAVEL_TICKS = 7;
	private static final double HAIEN_RANGE = 16.0D;
	private static final double HAIEN_HIT_RADIUS = 0.80D;
	private static final float HAIEN_DIRECT_DAMAGE = 12.0F;
	private static final double HAIEN_FLAME_RADIUS = 3.0D;
	private static final int HAIEN_FLAME_TICKS = 80;
	private static final int HAIEN_FLAME_INTERVAL = 10;
	private static final float HAIEN_FLAME_DAMAGE = 2.0F;
	private static final int TENRAN_CHARGE_TICKS = 18;
	private static final double TENRAN_RANGE = 12.0D;
	private static final float TENRAN_DAMAGE = 24.0F;
	/**
	 * Tenran's cone radius grows from 1.875 at the hand to 5.025 at full range, following the
	 * square root of the distance fraction.
	 */
	private static final double TENRAN_START_RADIUS = 1.875D;
	private static final double TENRAN_END_RADIUS = 5.025D;
	private static final double TENRAN_KNOCKBACK = 2.25D;
	private static final double TENRAN_LIFT = 0.92D;
	/**
	 * Zangerin's slash runs for ticks 0 to 12 after the slash mark; damage, knockback and lift
	 * land once per target.
	 */
	private static final int ZANGERIN_ACTIVE_TICKS = 12;
	private static final double ZANGERIN_LAB_DASH = 0.30D;
	private static final double ZANGERIN_LAB_SLASH = 0.44D;
	private static final double ZANGERIN_DASH_SPEED = 1.15D;
	private static final double ZANGERIN_RADIUS = 8.0D;
	private static final float ZANGERIN_DAMAGE = 28.0F;
	private static final double ZANGERIN_KNOCKBACK = 0.62D;
	private static final double ZANGERIN_LIFT = 0.18D;
	private static final int SENJU_CHARGE_TICKS = 60;
	/**
	 * Senju Koten Taiho releases ten orbs, each dealing 3.5 within SENJU_IMPACT_RADIUS of the
	 * impact point.
	 */
	private static final int SENJU_ORB_COUNT = 10;
	private static final int SENJU_RELEASE_WINDOW_TICKS = 8;
	private static final double SENJU_RANGE = 32.0D;
	private static final double SENJU_HIT_RADIUS = 1.05D;
	private static final double SENJU_IMPACT_RADIUS = 2.50D;
	private static final double SENJU_BLOCK_IMPACT_RADIUS = 4.50D;
	private static final float SENJU_ORB_DAMAGE = 3.5F;
	/**
	 * Sai holds the caster for 6 ticks and resolves the bind on tick 7; the bind is dropped if the
	 * target is beyond SAI_RANGE + 1.5 = 4.5 blocks by then.
	 */
	private static final int SAI_WINDUP_TICKS = 6;
	private static final int SAI_BIND_TICK = 7;
	private static final int SAI_STUN_TICKS = 60;
	private static final double SAI_RANGE = 3.0D;
	private static final double HAINAWA_RANGE = 12.0D;
	private static final double HAINAWA_TARGET_FORGIVENESS = 1.30D;
	private static final float HAINAWA_DAMAGE = 5.0F;
	/**
	 * Hainawa's rope acts from tick 34 to tick 50 after the cast. The first pull task, at tick 34,
	 * is the one that lands the hit.
	 */
	private static final int HAINAWA_PULLBACK_TICKS = 34;
	private static final int HAINAWA_PULL_START_TICKS = HAINAWA_PULLBACK_TICKS;
	private static final int HAINAWA_PULL_END_TICKS = 50;
	private static final int HAINAWA_STUN_TICKS = 10;
	private static final double HAINAWA_COMBO_DISTANCE = 1.05D;
	private static final double HAINAWA_PULL_SPEED = 1.15D;
	private static final double HAINAWA_INITIAL_PULL_SPEED = 1.45D;
	private static final double HORIN_RANGE = 14.0D;
	private static final double HORIN_TARGET_FORGIVENESS = 1.50D;
	/**
	 * Horin timeline: the first grab resolves 19 ticks after the cast and the recast window lasts
	 * 50 ticks after that, so the stored deadline is cast + 69.
	 */
	private static final int HORIN_RECAST_TICKS = 50;
	private static final int HORIN_GRAB_TICK = 19;
	/**
	 * Tick of the recast cue that the slam replays from; also used to size the hard CC on both
	 * targets.
	 */
	private static final int HORIN_LAB_RECAST_TICK = 36;
	private static final int HORIN_SECOND_GRAB_TICK = 6;
	private static final int HORIN_ROPE_DRAWBACK_TICKS = 19;
	private static final int HORIN_ROPE_FLING_TICKS = 4;
	private static final int HORIN_ROPE_WRAP_TICKS = 5;
	/**
	 * Slam tasks idle for the first 12 ticks after the recast, then pull for HORIN_SLAM_TICKS,
	 * hit, and keep the targets airborne for HORIN_AIR_TICKS: 12 + 5 + 30 = 47 ticks in all.
	 */
	private static final int HORIN_ROPE_ANIMATION_TICKS = 12;
	private static final int HORIN_TARGET_DRAWBACK_TICKS = 0;
	private static final int HORIN_SLAM_TICKS = 5;
	private static final int HORIN_AIR_TICKS = 30;
	private static final int HORIN_FINAL_VFX_TICKS = 51;
	private static final int HORIN_CONTROL_TICKS = 51;
	private static final int HORIN_TARGET_CONTROL_TICKS = 19;
	private static final float HORIN_DAMAGE = 8.0F;
	private static final double HORIN_TARGET_DRAWBACK_DISTANCE = 3.00D;
	private static final double HORIN_TARGET_DRAWBACK_SPEED = 1.35D;
	private static final double HORIN_SLAM_PULL_SPEED = 2.85D;
	private static final double HORIN_LAUNCH_POWER = 1.05D;
	/**
	 * Sekienton's smoke starts 25 ticks after the cast and then suppresses targeting every 5 ticks
	 * for 200 ticks, 41 pulses in all.
	 */
	private static final int SEKIENTON_BURST_TICK = 25;
	private static final double SEKIENTON_THROW_SPEED = 0.75D;
	private static final double SEKIENTON_THROW_LIFT = 0.22D;
	private static final double SEKIENTON_GRAVITY = 0.05D;
	private static final int SEKIENTON_SMOKE_TICKS = 200;
	private static final int SEKIENTON_SMOKE_STEP_TICKS = 5;
	private static final double SEKIENTON_SMOKE_RADIUS = 5.4D;
	private static final double SEKIENTON_SMOKE_HEIGHT = 3.0D;
	private static final int CD_HYAPPORANKAN = 40 * TICKS;
	private static final int RIKUJOKORO_CONJURE_TICKS = 10;
	private static final int RIKUJOKORO_BEAM_TRAVEL_TICKS = 10;
	private static final int RIKUJOKORO_STUN_TICKS = 100;
	private static final double RIKUJOKORO_RANGE = 12.0D;
	private static final double RIKUJOKORO_TARGET_FORGIVENESS = 1.10D;
	/**
	 * Rod indices run from 0 to 31, but isHyapporankanRealRod lets only five of them resolve.
	 */
	private static final int HYAPPORANKAN_ROD_COUNT = 32;
	/**
	 * The caster hovers until tick 20 and the rods launch from there; each target hit is bound for
	 * 40 ticks.
	 */
	private static final int HYAPPORANKAN_HOVER_TICKS = 20;
	private static final int HYAPPORANKAN_BIND_TICKS = 40;
	private static final double HYAPPORANKAN_ZONE_RADIUS = 6.0D;
	private static final double HYAPPORANKAN_HOVER_HEIGHT = 12.0D;
	private static final double HYAPPORANKAN_LEAP_VELOCITY = 2.45D;
	private static final double HYAPPORANKAN_MAX_TRAVEL = 64.0D;
	private static final double HYAPPORANKAN_AIM_FORGIVENESS = 0.85D;
	private static final double HYAPPORANKAN_HIT_RADIUS = 0.92D;
	private static final float HYAPPORANKAN_DAMAGE = 5.0F;
	private static final String HYAPPORANKAN_HOVER_UNTIL = "bc_kido_hyapporankan_hover_until";
	private static final double SHITOTSU_SANSEN_RANGE = 12.0D;
	private static final double SHITOTSU_SANSEN_TARGET_FORGIVENESS = 1.35D;
	private static final int SHITOTSU_SANSEN_DRAW_TICKS = 20;
	private static final int SHITOTSU_SANSEN_SOLIDIFY_TICKS = 8;
	private static final int SHITOTSU_SANSEN_FLIGHT_TICKS = 8;
	/**
	 * Impact tick = draw 20 + solidify 8 + flight 8 = 36; the caster is held for 28 of those
	 * ticks.
	 */
	private static final int SHITOTSU_SANSEN_IMPACT_TICKS = SHITOTSU_SANSEN_DRAW_TICKS + SHITOTSU_SANSEN_SOLIDIFY_TICKS + SHITOTSU_SANSEN_FLIGHT_TICKS;
	private static final int SHITOTSU_SANSEN_STUN_TICKS = 100;
	private static final float SHITOTSU_SANSEN_DAMAGE = 4.0F;
	private static final int ENKOSEN_DURATION_TICKS = 120;
	private static final double ENKOSEN_SHIELD_OFFSET = 1.35D;
	private static final int TOZANSHO_DURATION_TICKS = 160;
	private static final double TOZANSHO_RANGE = 10.0D;
	private static final double TOZANSHO_TARGET_FORGIVENESS = 1.50D;
	private static final double TOZANSHO_EXTRA_LIFT = 4.0D;
	private static final int TOZANSHO_REACH_TICK = 6;
	private static final double KUYO_RANGE = 24.0D;
	private static final double KUYO_TARGET_FORGIVENESS = 1.45D;
	/**
	 * Kuyo's projectile homes at 0.42 blocks per tick for at most 105 ticks, so it covers at most
	 * about 44 blocks before giving up.
	 */
	private static final double KUYO_PROJECTILE_SPEED = 0.42D;
	private static final double KUYO_HIT_RADIUS = 0.95D;
	private static final int KUYO_CHARGE_TICKS = 20;
	private static final int KUYO_PROJECTILE_MAX_TICKS = 105;
	// Kuyo Shibari's bind; a Rikujokoro follow-up extends it up to
	// KUYO_RIKUJOKORO_TOTAL_STUN_TICKS counted from the Kuyo hit.
	private static final int KUYO_STUN_TICKS = 60;
	/**
	 * Ticks after the Kuyo hit in which a Rikujokoro cast keeps the combo; moving to stage 2 opens
	 * another window of the same length for Senju.
	 */
	private static final int KUYO_COMBO_WINDOW_TICKS = 60;
	/**
	 * Upper bound of the Kuyo plus Rikujokoro bind, measured from the Kuyo hit. bakudoRikujokoro
	 * sets the remaining stun so it ends at hitTime + 120, with a 20-tick floor.
	 */
	private static final int KUYO_RIKUJOKORO_TOTAL_STUN_TICKS = 120;
	private static final int KUYO_COMBO_SENJU_CHARGE_TICKS = 20;
	/**
	 * Tozansho keys live on the trapped target, not the caster: the trap deadline and the anchor
	 * point the target is held at.
	 */
	private static final String TOZANSHO_UNTIL = "bc_kido_tozansho_until";
	private static final String TOZANSHO_X = "bc_kido_tozansho_x";
	private static final String TOZANSHO_Y = "bc_kido_tozansho_y";
	private static final String TOZANSHO_Z = "bc_kido_tozansho_z";
	/**
	 * Enkosen keys on the caster: the shield deadline and the flat direction it faced when cast.
	 * The deadline value also identifies the cast to its scheduled tasks.
	 */
	private static final String ENKOSEN_UNTIL = "bc_kido_enkosen_until";
	private static final String ENKOSEN_X = "bc_kido_enkosen_x";
	private static final String ENKOSEN_Y = "bc_kido_enkosen_y";
	private static final String ENKOSEN_Z = "bc_kido_enkosen_z";
	/**
	 * Danku conjures for 30 ticks, then the wall holds for 100 ticks; while the wall is up, all
	 * damage to the caster is cancelled.
	 */
	private static final int DANKU_CONJURE_TICKS = 30;
	private static final int DANKU_ACTIVE_TICKS = 100;
	private static final double DANKU_WALL_WIDTH = 7.0D;
	private static final double DANKU_WALL_HEIGHT = 8.0D;
	private static final double DANKU_WALL_OFFSET = 2.2D;
	private static final String DANKU_UNTIL = "bc_kido_danku_until";
	/**
	 * Danku conjure and wall state on the caster. The cast serial and its deadline identify a
	 * running conjure, the interrupted serial marks a conjure broken by damage, and the active
	 * serial identifies the raised wall to its per-tick tasks.
	 */
	private static final String DANKU_CAST_SERIAL = "bc_kido_danku_cast_serial";
	private static final String DANKU_CAST_UNTIL = "bc_kido_danku_cast_until";
	private static final String DANKU_INTERRUPTED_SERIAL = "bc_kido_danku_interrupted_serial";
	private static final String DANKU_ACTIVE_SERIAL = "bc_kido_danku_active_serial";
	private static final String DANKU_X = "bc_kido_danku_x";
	private static final String DANKU_Y = "bc_kido_danku_y";
	private static final String DANKU_Z = "bc_kido_danku_z";
	private static final String DANKU_CENTER_X = "bc_kido_danku_center_x";
	private static final String DANKU_CENTER_Y = "bc_kido_danku_center_y";
	private static final String DANKU_CENTER_Z = "bc_kido_danku_center_z";
	/**
	 * The caster's invulnerability flag from before the wall, restored by clearDankuDefense.
	 */
	private static final String DANKU_PREV_INVULN = "bc_kido_danku_prev_invuln";

	private KidoSpellbook() {
	}

	/**
	 * Twelve horizontal (x, z) offsets in blocks around the trap centre; detonateFushibi rotates
	 * each by the cast yaw and places a terrain impact there.
	 */
	private static final double[][] FUSHIBI_ANCHORS = {{10.86, 0.23}, {9.03, 5.46}, {4.70, 9.42}, {0.13, 10.38}, {-4.91, 9.96}, {-9.58, 4.92}, {-10.43, -0.14}, {-9.71, -5.67}, {-5.33, -9.07}, {-0.26, -10.87}, {5.13, -9.97},
			{9.36, -4.63}};

	/**
	 * True only for a non-null id that is in KNOWN after normalize.
	 */
	public static boolean isKnown(String id) {
		return id != null && KNOWN.contains(normalize(id));
	}

	/**
	 * Reports whether pressing this spell again would act on an existing cast instead of starting
	 * a new one: a live Horin grab or an armed Fushibi trap. Other ids and a null player give
	 * false.
	 */
	public static boolean isActiveRecast(LivingEntity player, String rawId) {
		if (player == null) {
			return false;
		}
		return switch (normalize(rawId)) {
		case "horin" -> getActiveHorinState(player) != null;
		case "fushibi" -> isFushibiArmed(player);
		default -> false;
		};
	}

	/**
	 * Drops every kind of per-caster spell state: the Horin entry, the Kuyo combo, the Fushibi
	 * trap, the Hyapporankan hover, the Enkosen shield and any Danku conjure or wall. A Danku
	 * serial of 0 clears whatever serial is stored, and pending tasks then fail their identity
	 * checks.
	 */
	public static void clearTransientState(LivingEntity caster) {
		if (caster == null) {
			return;
		}
		HORIN_STATES.remove(caster.getUUID());
		clearKuyoCombo(caster);
		clearFushibi(caster);
		clearHyapporankanHover(caster);
		clearEnkosenDefense(caster, true);
		clearDankuConjure(caster, 0L);
		clearDankuDefense(caster, 0L, false);
	}

	/**
	 * Server-side damage hook. It cancels every hit on a target held in Tozansho, breaks a Danku
	 * conjure on any hit, cancels all damage while a Danku wall is up, and cancels a hit from in
	 * front while Enkosen is up, which uses up the shield.
	 */
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		LivingEntity target = event.getEntity();
		if (target == null || target.level().isClientSide() || !(target.level() instanceof ServerLevel sl)) {
			return;
		}
		long now = sl.getGameTime();
		// Checked first and returned early, so a trapped target's Danku conjure is not interrupted
		// either.
		if (isTozanshoTrapped(target, now)) {
			event.setCanceled(true);
			return;
		}
		// Runs before the wall check. While conjuring, no wall deadline exists yet, so the hit
		// goes through and the conjure ends.
		interruptDankuConjure(target, now);
		CompoundTag data = target.getPersistentData();
		// The direct entity, such as a projectile, is preferred over its owner, so the facing test
		// uses where the hit physically comes from.
		Entity source = incomingSource(event.getSource());
		if (getLong(data, DANKU_UNTIL) > now) {
			event.setCanceled(true);
			return;
		}
		// Without a source entity a hit cannot be placed in front or behind, so Enkosen lets it
		// through. One blocked hit ends the shield.
		if (source != null && getLong(data, ENKOSEN_UNTIL) > now && isAttackInCurrentFront(target, source)) {
			event.setCanceled(true);
			shatterEnkosen(target, 0.90F, 1.05F);
		}
	}

	/**
	 * Instant-cast entry with no hotbar slot; -1 is passed on and ends up in Horin's state.
	 */
	public static CastResult tryUse(LivingEntity caster, String rawId) {
		return tryUse(caster, rawId, -1);
	}

	/**
	 * Main entry; fails on the client or without a caster. A Fushibi press while the trap is armed
	 * detonates it. Hold spells are aimed from the current view and handed to castHeld. The rest
	 * go to their instant-cast method, and the switch's result, failed or not, is posted as a
	 * KidoCastEvent.
	 */
	public static CastResult tryUse(LivingEntity caster, String rawId, int hotbarSlot1to9) {
		CastResult result;
		if (caster == null || !(caster.level() instanceof ServerLevel) || caster.level().isClientSide()) {
			return CastResult.FAIL;
		} else {
			String id = normalize(rawId);
			// Any id other than the one the Kuyo combo waits for breaks the combo before the spell
			// runs.
			clearKuyoComboIfUnexpectedUse(caster, id);
			// Checked before hold-spell routing, so a second Fushibi press becomes an early
			// detonation rather than a new trap.
			if ("fushibi".equals(id) && isFushibiArmed(caster)) {
				return detonateFushibiNow(caster);
			}
			if (KidoAim.isHoldSpell(id)) {
				return castHeld(caster, id, aimNow(caster, id));
			}
			result = switch (id) {
			case "sho" -> hadoSho(caster);
			case "byakurai" -> hadoByakurai(caster);
			case "tenran" -> hadoTenran(caster);
			case "sai" -> bakudoSai(caster);
			case "hainawa" -> bakudoHainawa(caster);
			case "horin" -> bakudoHorin(caster, hotbarSlot1to9);
			case "sekienton" -> bakudoSekienton(caster);
			case "shitotsu_sansen" -> bakudoShitotsuSansen(caster);
			case "enkosen" -> bakudoEnkosen(caster);
			case "rikujokoro" -> bakudoRikujokoro(caster);
			case "hyapporankan" -> bakudoHyapporankan(caster);
			case "tozansho" -> bakudoTozansho(caster);
			case "kuyo_shibari" -> bakudoKuyoShibari(caster);
			case "danku" -> bakudoDanku(caster);
			// A null or blank id normalizes to the empty string and fails silently; any other
			// unmatched id fails with a message.
			case "" -> CastResult.FAIL;
			default -> CastResult.fail("This Kido is not implemented yet.");
			};
			KidoCastEvent.post(caster, id, result);
			return result;
		}
	}

	public static CastResult tryUse(LivingEntity caster, String rawId, LivingEntity preferredTarget) {
		return tryUse(caster, rawId);
	}

	/**
	 * Hold-cast entry with a precomputed aim. Ids without a case here fall back to tryUse, which
	 * posts the event itself, so the event is posted here only for ids this switch handles.
	 */
	public static CastResult castHeld(LivingEntity caster, String rawId, KidoAim.Aim aim) {
		CastResult r;
		if (caster == null || aim == null) {
			r = CastResult.FAIL;
		} else if (!(caster.level() instanceof ServerLevel) || caster.level().isClientSide()) {
			r = CastResult.FAIL;
		} else {
			String id = normalize(rawId);
			clearKuyoComboIfUnexpectedUse(caster, id);
			r = switch (id) {
			case "fushibi" -> hadoFushibi(caster, aim);
			case "shakkaho" -> hadoShakkaho(caster, aim);
			case "sokatsui" -> hadoSokatsui(caster, aim);
			case "haien" -> hadoHaien(caster, aim);
			case "zangerin" -> hadoZangerin(caster, aim);
			case "senju_koten_taiho" -> hadoSenjuKotenTaiho(caster, aim);
			// Rei is spent before the spell's own cast method runs; if that method returns false,
			// the result is FAIL with no cooldown. The cooldowns are 180 s = 3600 ticks here, then
			// 120 s = 2400 and 90 s = 1800 for the next two.
			case "kurohitsugi" -> spend(caster, 20.0D) ? (KidoKurohitsugi.cast(caster, aim) ? CastResult.success(180 * TICKS) : CastResult.FAIL) : CastResult.FAIL;
			case "itto_kaso" -> spend(caster, 25.0D) ? (KidoIttoKaso.cast(caster, aim) ? CastResult.success(120 * TICKS) : CastResult.FAIL) : CastResult.FAIL;
			case "goryutenmetsu" -> spend(caster, 25.0D) ? (KidoGoryutenmetsu.cast(caster, aim) ? CastResult.success(90 * TICKS) : CastResult.FAIL) : CastResult.FAIL;
			default -> null;
			};
			if (r == null) {
				return tryUse(caster, id);
			}
			KidoCastEvent.post(caster, id, r);
		}
		return r;
	}

	// Resolves the aim of a hold-cast spell from the caster's current view.
	// Returns null for any spell without an aim spec.
	public static KidoAim.Aim aimNow(LivingEntity caster, String id) {
		KidoAim.Spec spec = KidoAim.spec(id);
		if (spec == null) {
			return null;
		}
		// Feet position, eye position and a normalized look are passed to KidoAim.resolve together
		// with the spell's spec.
		return KidoAim.resolve(caster.level(), caster, caster.position(), caster.getEyePosition(1.0F), safeLook(caster), spec);
	}

	/**
	 * Sho picks its target along a 12-block line from the hand at cast time, then resolves the hit
	 * 11 ticks later without a further range or line-of-sight check.
	 */
	private static CastResult hadoSho(LivingEntity caster) {
		if (!spend(caster, 2.0D)) {
			return CastResult.FAIL;
		} else {
			ServerLevel level = (ServerLevel) caster.level();
			Vec3 look = safeLook(caster);
			Vec3 origin = hand(caster);
			double range = 12.0D;
			ShoHit hit = findShoHit(caster, origin, blockAwareEndFrom(caster, origin, look, range));
			KidoCues.castFromCaster(caster, "sho", groundUnder(caster, hit.point()), hit.target());
			KidoCues.clip(caster, "kido_sho", 18, 0);
			// The hit is skipped if the caster or target is gone by then; the cast has already
			// been reported as a success.
			KendoScheduler.runLater(level, SHO_CHARGE_TICKS + SHO_TRAVEL_TICKS, () -> {
				if (isCasterActive(caster) && hit.target() != null && hit.target().isAlive()) {
					LivingEntity t = hit.target();
					damage(caster, t, SHO_DAMAGE);
					KidoHitEvent.post(caster, t, "sho");
					CombatControlService.applyHardCc(t, SHO_STUN_TICKS, true, "kido_sho");
					// Knockback points away from the caster's current position in the horizontal
					// plane and falls back to the cast look when the two overlap: 0.85 outward
					// plus 0.18 upward.
					Vec3 push = flatDirection(t.position().subtract(caster.position()), look);
					t.setDeltaMovement(t.getDeltaMovement().add(push.x * 0.85D, 0.18D, push.z * 0.85D));
					t.fallDistance = 0.0F;
					t.hurtMarked = true;
				}
			});
			return CastResult.success(CD_SHO);
		}
	}

	/**
	 * Byakurai needs a target within 0.85 of a 6-block eye line before any Rei is spent, so a miss
	 * costs nothing.
	 */
	private static CastResult hadoByakurai(LivingEntity caster) {
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 look = safeLook(caster);
		Vec3 eye = caster.getEyePosition(1.0F);
		double range = 6.0D;
		Vec3 blockAware = blockAwareEndFrom(caster, eye, look, range);
		LivingEntity target = findTargetInLine(caster, eye, blockAware, 0.85D);
		if (target != null && spend(caster, 4.0D)) {
			Vec3 dashDirection = flatDirection(look, look);
			// 11 ticks: charge 6 + dash 4 + 1. The caster freeze and self-CC last two ticks longer
			// (13), and the target is held 30 ticks, covering the dash and the impact.
			int impactDelay = BYAKURAI_CHARGE_TICKS + BYAKURAI_DASH_TICKS + 1;
			CasterControl.freeze(caster, impactDelay + 2, impactDelay + 2);
			CombatControlService.applyHardCc(caster, impactDelay + 2, true, "kido_byakurai");
			CombatControlService.applyHardCc(target, 30, true, "kido_byakurai_dash");
			// A one-time horizontal impulse of 1.55 is added to the current motion along the
			// flattened look.
			caster.setDeltaMovement(caster.getDeltaMovement().add(dashDirection.x * 1.55D, 0.0D, dashDirection.z * 1.55D));
			caster.hurtMarked = true;
			KidoCues.castFromCaster(caster, "byakurai", target.position(), target);
			KidoCues.clip(caster, "kido_byakurai", impactDelay + 15, 0);
			KendoScheduler.runLater(level, impactDelay, () -> {
				if (isCasterActive(caster) && target.isAlive()) {
					damage(caster, target, BYAKURAI_DAMAGE);
					KidoHitEvent.post(caster, target, "byakurai");
					CombatControlService.applyHardCc(target, BYAKURAI_STUN_TICKS, true, "kido_byakurai_impact");
				}
			});
			return CastResult.success(CD_BYAKURAI);
		} else {
			return CastResult.FAIL;
		}
	}

	/**
	 * Fushibi places a trap at the aim origin, pulses slowness around it, warns at the recast mark
	 * and detonates at the blast mark. Any of these steps is skipped once an early detonation or a
	 * newer trap has changed the stored serial.
	 */
	private static CastResult hadoFushibi(LivingEntity caster, KidoAim.Aim aim) {
		if (!spend(caster, 6.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		KidoAim.Spec spec = KidoAim.spec("fushibi");
		// Wipes any previous trap first; that trap's pending tasks then see a different serial and
		// do nothing.
		clearFushibi(caster);
		CompoundTag data = caster.getPersistentData();
		long now = level.getGameTime();
		// The serial combines the game tick and the entity id, e.g. tick 1000 and id 7 give 31007.
		long serial = now * 31L + caster.getId();
		Vec3 placed = aim.origin();
		data.putBoolean(FUSHIBI_ACTIVE, true);
		// The armed window ends at the blast mark; isFushibiArmed compares the game time against
		// this value.
		data.putLong(FUSHIBI_UNTIL, now + KidoAim.tick(spec, FUSHIBI_LAB_BLAST)); // new bind = fresh clock, old blast orphaned
		data.putLong(FUSHIBI_SERIAL, serial);
		data.putLong(FUSHIBI_CAST_TICK, now);
		data.putDouble(FUSHIBI_X, placed.x);
		data.putDouble(FUSHIBI_Y, placed.y);
		data.putDouble(FUSHIBI_Z, placed.z);
		data.putFloat(FUSHIBI_YAW, aim.yaw());
		KidoCues.cast(caster, "fushibi", aim, null);
		clipFromShift(caster, "kido_fushibi_cast", 32, spec);
		// Pulse slowness around the trap from the net mark until it ignites.
		int firstMark = KidoAim.tick(spec, FUSHIBI_LAB_NET);
		int lastMark = KidoAim.tick(spec, FUSHIBI_LAB_IGNITE);
		for (int tick = firstMark; tick < lastMark; tick += FUSHIBI_PULSE_INTERVAL) {
			KendoScheduler.runLater(level, tick, () -> {
				if (isFushibiSerial(caster, serial)) {
					// The slow centre is raised 0.9 blocks, the same offset detonateFushibi uses
					// for its damage sphere.
					applyFushibiSlow(caster, placed.add(0.0D, 0.9D, 0.0D));
				}
			});
		}
		// Both marks are delays from now. The warning only replays the detonate clip. The blast
		// clears state first, so isFushibiArmed is already false when damage is dealt.
		int warnTick = KidoAim.tick(spec, FUSHIBI_LAB_RECAST);
		int detonateTick = KidoAim.tick(spec, FUSHIBI_LAB_BLAST);
		KendoScheduler.runLater(level, warnTick, () -> {
			if (isFushibiSerial(caster, serial)) {
				KidoCues.clip(caster, "kido_fushibi_detonate", 15, 0);
			}
		});
		KendoScheduler.runLater(level, detonateTick, () -> {
			if (isFushibiSerial(caster, serial)) {
				clearFushibi(caster);
				detonateFushibi(caster, placed, now, aim.yaw());
			}
		});
		return CastResult.success(CD_FUSHIBI_DETONATE);
	}

	/**
	 * Armed means the active flag is set and the blast deadline has not passed; a caster outside a
	 * server level is never armed.
	 */
	public static boolean isFushibiArmed(LivingEntity caster) {
		if (caster == null || !(caster.level() instanceof ServerLevel level)) {
			return false;
		}
		CompoundTag data = caster.getPersistentData();
		return getBoolean(data, FUSHIBI_ACTIVE) && getLong(data, FUSHIBI_UNTIL) > level.getGameTime();
	}

	/**
	 * Early detonation on recast. It reuses the stored trap centre, yaw and cast tick, falling
	 * back to the caster's own position and rotation when a key is missing. It schedules the blast
	 * after the gap between the recast and blast marks.
	 */
	private static CastResult detonateFushibiNow(LivingEntity caster) {
		ServerLevel level = (ServerLevel) caster.level();
		CompoundTag data = caster.getPersistentData();
		KidoAim.Spec spec = KidoAim.spec("fushibi");
		long serial = getLong(data, FUSHIBI_SERIAL);
		long castTick = getLong(data, FUSHIBI_CAST_TICK);
		Vec3 center = new Vec3(getDouble(data, FUSHIBI_X, caster.getX()), getDouble(data, FUSHIBI_Y, caster.getY()), getDouble(data, FUSHIBI_Z, caster.getZ()));
		float yaw = data.getFloat(FUSHIBI_YAW).orElse(caster.getYRot());
		data.putLong(FUSHIBI_SERIAL, serial + 1L); // orphan the pending auto-blast
		// Setting the deadline to now disarms the trap, so a further press counts as a new cast.
		// The active flag stays set, so the serial check below still passes.
		data.putLong(FUSHIBI_UNTIL, level.getGameTime());
		// Replay the cue from the recast mark so the detonation starts now.
		KidoCues.cast(caster, "fushibi", center, yaw, 0F, center, null,
				(int) Math.round((FUSHIBI_LAB_RECAST - KidoAim.exportShift("fushibi")) * 20.0D));
		KidoCues.clip(caster, "kido_fushibi_detonate", 15, 0);
		// Matches the serial just stored, so only this early blast passes isFushibiSerial; a trap
		// cast in the meantime replaces it.
		long warningSerial = serial + 1L;
		KendoScheduler.runLater(level, KidoAim.tick(spec, FUSHIBI_LAB_BLAST) - KidoAim.tick(spec, FUSHIBI_LAB_RECAST), () -> {
			if (isFushibiSerial(caster, warningSerial)) {
				clearFushibi(caster);
				// Uses the original cast tick, so the terrain impact ids match the ones the
				// automatic blast would have used.
				detonateFushibi(caster, center, castTick, yaw);
			}
		});
		return CastResult.success(CD_FUSHIBI_DETONATE);
	}

	/**
	 * Scheduled Fushibi tasks run only while the caster is alive on a server level, the trap is
	 * still flagged active and its serial is unchanged.
	 */
	private static boolean isFushibiSerial(LivingEntity caster, long serial) {
		return isCasterActive(caster) && getBoolean(caster.getPersistentData(), FUSHIBI_ACTIVE) && getLong(caster.getPersistentData(), FUSHIBI_SERIAL) == serial;
	}

	/**
	 * Shakkaho traces a ball from in front of the body toward 1.15 blocks above the aim point and
	 * fixes the impact at cast time. After the 1.22 s mark it damages every hostile within the
	 * spec radius that has line of sight from the impact.
	 */
	private static CastResult hadoShakkaho(LivingEntity caster, KidoAim.Aim aim) {
		if (!spend(caster, 5.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		KidoAim.Spec spec = KidoAim.spec("shakkaho");
		// The ball is shot from in front of the caster's body.
		Vec3 origin = bodyFront(caster, aim.look());
		// Radius 1.0 lets a body near the flight line stop the ball; otherwise the ball ends at
		// the first block or at the raised aim point.
		ShoHit hit = traceProjectile(caster, origin, aim.point().add(0.0D, 1.15D, 0.0D), 1.0D);
		Vec3 impact = hit.point();
		KidoCues.cast(caster, "shakkaho", aimTo(aim, groundUnder(caster, impact)), hit.target());
		clipFromShift(caster, "kido_shakkaho", SHAKKAHO_CHARGE_TICKS + 12, spec);
		long age = level.getGameTime();
		KendoScheduler.runLater(level, KidoAim.tick(spec, 1.22D), () -> {
			if (!isCasterActive(caster)) {
				return;
			}
			for (LivingEntity target : targetsAround(level, caster, impact, spec.radius())) {
				damage(caster, target, SHAKKAHO_DAMAGE);
				KidoHitEvent.post(caster, target, "shakkaho");
				Vec3 push = flatDirection(target.position().subtract(caster.position()), aim.look());
				addMotion(target, push.x * 0.55D, 0.22D, push.z * 0.55D);
			}
			// The impact id is the cast tick times 64; other spells add small offsets to the same
			// scheme for their separate sub-impacts.
			MoveDestruction.impact(level, caster, "kido_shakkaho", age * 64L, impact, 2.0D, 1);
		});
		return CastResult.success(CD_SHAKKAHO);
	}

	/**
	 * Sokatsui fixes a beam from 1.2 blocks up and 0.6 ahead of the aim origin toward the raised
	 * aim point and plants the caster. From the 2.0 s mark it fires one beam step per tick for 10
	 * ticks.
	 */
	private static CastResult hadoSokatsui(LivingEntity caster, KidoAim.Aim aim) {
		if (!spend(caster, 10.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		KidoAim.Spec spec = KidoAim.spec("sokatsui");
		Vec3 origin = aim.origin().add(0.0D, 1.2D, 0.0D).add(aim.forward().scale(0.6D));
		Vec3 target = aim.point().add(0.0D, 1.1D, 0.0D);
		Vec3 normal = safeNormalize(target.subtract(origin), aim.look());
		// The beam runs past the aim point by spec.far() blocks; each step still stops at the
		// first block.
		double length = origin.distanceTo(target) + spec.far();
		CasterControl.plant(caster, KidoAim.tick(spec, 2.85D) + 1, "kido_sokatsui");
		KidoCues.cast(caster, "sokatsui", aim, null);
		clipFromShift(caster, "kido_sokatsui", 66, spec);
		long age = level.getGameTime();
		int firstDamage = KidoAim.tick(spec, 2.0D);
		// All steps share this set, so knockback and the hit event happen once per target while
		// damage applies on every step.
		Set<UUID> pushed = new HashSet<>();
		for (int tick = 0; tick < SOKATSUI_ACTIVE_TICKS; tick++) {
			int step = tick;
			KendoScheduler.runLater(level, firstDamage + tick, () -> fireSokatsuiBeam(caster, age, step, origin, normal, length, pushed));
		}
		return CastResult.success(CD_SOKATSUI);
	}

	/**
	 * Haien's shot follows a curved path from the hand toward 1 block above the aim point. At the
	 * 0.67 s mark it damages and ignites a body it hit directly, breaks terrain at the contact
	 * point and starts a flame zone on the ground below.
	 */
	private static CastResult hadoHaien(LivingEntity caster, KidoAim.Aim aim) {
		if (!spend(caster, 7.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		KidoAim.Spec spec = KidoAim.spec("haien");
		Vec3 origin = hand(caster);
		HaienHit hit = findHaienHit(caster, origin, aim.point().add(0.0D, 1.0D, 0.0D));
		Vec3 impact = hit.point();
		// The flame zone sits on the ground under the contact point, found once at cast time.
		Vec3 flame = groundUnder(caster, impact);
		KidoCues.cast(caster, "haien", aimTo(aim, flame), hit.target());
		clipFromShift(caster, "kido_haien", 22, spec);
		long age = level.getGameTime();
		KendoScheduler.runLater(level, KidoAim.tick(spec, 0.67D), () -> {
			if (!isCasterActive(caster)) {
				return;
			}
			// Direct damage applies only when a body was found on the arc; a block hit still
			// produces the crater and the flame zone.
			if (hit.target() != null && hit.target().isAlive()) {
				damage(caster, hit.target(), HAIEN_DIRECT_DAMAGE);
				ignite(hit.target(), 4.0F);
				KidoHitEvent.post(caster, hit.target(), "haien");
			}
			MoveDestruction.impact(level, caster, "kido_haien", age * 64L, hit.point(), 2.0D, 1);
			scheduleHaienFlameZone(level, caster, flame);
		});
		return CastResult.success(CD_HAIEN);
	}

	/**
	 * Tenran fixes the look at cast time, but the cone's origin and end are recomputed from the
	 * caster's hand when it fires 18 ticks later, so moving during the charge shifts the cone.
	 */
	private static CastResult hadoTenran(LivingEntity caster) {
		if (!spend(caster, 6.0D)) {
			return CastResult.FAIL;
		} else {
			ServerLevel level = (ServerLevel) caster.level();
			Vec3 look = safeLook(caster);
			Vec3 eye = caster.getEyePosition(1.0F);
			// Used only for the cue's ground point; damage uses the end recomputed at impact.
			Vec3 aimEnd = blockAwareEndFrom(caster, eye, look, TENRAN_RANGE);
			int impactTick = TENRAN_CHARGE_TICKS;
			CombatControlService.lockAbilities(caster, impactTick);
			CasterControl.freeze(caster, 0, impactTick + 4);
			KidoCues.castFromCaster(caster, "tenran", groundUnder(caster, aimEnd), null);
			KidoCues.clip(caster, "kido_tenran", impactTick + 18, 0);
			KendoScheduler.runLater(level, impactTick, () -> {
				if (!isCasterActive(caster)) {
					return;
				}
				Vec3 origin = hand(caster);
				Vec3 end = blockAwareEndFrom(caster, origin, look, TENRAN_RANGE);
				for (LivingEntity target : tenranTargets(level, caster, origin, end, look)) {
					damage(caster, target, TENRAN_DAMAGE);
					// Knockback uses the raw look, so its horizontal part shrinks when the caster
					// aims up or down; the lift is a flat 0.92.
					addMotion(target, look.x * TENRAN_KNOCKBACK, TENRAN_LIFT, look.z * TENRAN_KNOCKBACK);
					KidoHitEvent.post(caster, target, "tenran");
				}
			});
			return CastResult.success(CD_TENRAN);
		}
	}

	/**
	 * Zangerin dashes the caster 2.5 blocks forward over four ticks from the dash mark. From the
	 * slash mark it sweeps a growing, widening arc around the aim point for 13 ticks, hitting each
	 * target once and cratering three rings.
	 */
	private static CastResult hadoZangerin(LivingEntity caster, KidoAim.Aim aim) {
		if (!spend(caster, 8.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		KidoAim.Spec spec = KidoAim.spec("zangerin");
		Set<UUID> hit = new HashSet<>();
		Vec3 look = aim.forward();
		Vec3 dashTarget = aim.point();
		int dashTick = KidoAim.tick(spec, ZANGERIN_LAB_DASH);
		int impactTick = KidoAim.tick(spec, ZANGERIN_LAB_SLASH);
		CombatControlService.lockAbilities(caster, impactTick + ZANGERIN_ACTIVE_TICKS);
		CasterControl.freeze(caster, impactTick + 4, impactTick + 4);
		KidoCues.cast(caster, "zangerin", aim, null);
		clipFromShift(caster, "kido_zangerin", 22, spec);
		Vec3 origin = caster.position();
		// Ease-out dash positions: t = 0.25, 0.5, 0.75 and 1 give e = 0.4375, 0.75, 0.9375 and 1,
		// about 1.09, 1.88, 2.34 and 2.5 blocks from the start. carryTarget skips a step that
		// would collide.
		for (int k = 0; k <= 3; k++) {
			double t = (k + 1) / 4.0D, e = 1 - (1 - t) * (1 - t);
			KendoScheduler.runLater(level, dashTick + k, () -> {
				if (isCasterActive(caster)) {
					carryTarget(caster, new Vec3(origin.x + look.x * 2.5D * e, caster.getY(), origin.z + look.z * 2.5D * e));
				}
			});
		}
		long age = level.getGameTime();
		boolean[] craters = new boolean[3];
		for (int tick = 0; tick <= ZANGERIN_ACTIVE_TICKS; tick++) {
			int elapsed = tick;
			KendoScheduler.runLater(level, impactTick + tick, () -> {
				if (!isCasterActive(caster)) {
					return;
				}
				double animSec = elapsed / 20.0D;
				// u reaches 1 after 0.5 s (10 ticks); s reaches 1 after 0.22 s, so within five
				// ticks the arc opens to every direction.
				double u = Math.min(1.0D, animSec / 0.50D), s = easeOut(Math.min(1.0D, animSec / 0.22D));
				// wave = 0.8 + 11.2 * (1 - (1 - u)^2): 0.8 on the first tick, 9.2 at tick 5 and 12
				// from tick 10 on. arc is the largest allowed angle from forward.
				double wave = 0.80D + 11.20D * (1 - (1 - u) * (1 - u)), arc = Math.PI * s;
				AABB zone = new AABB(dashTarget, dashTarget).inflate(wave + 1.0D, 2.5D, wave + 1.0D);
				for (LivingEntity target : CombatGeometry.livingEntities(level, caster, zone, entity -> isHostileTarget(caster, entity))) {
					Vec3 offset = target.position().subtract(dashTarget);
					double distance = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
					// A target counts while its centre is within the wave radius plus half its
					// width and within 2.5 blocks vertically of the aim point.
					if (distance > wave + target.getBbWidth() * 0.5D || Math.abs(target.getY() - dashTarget.y) > 2.5D) {
						continue;
					}
					// Angle between the flat offset and the look, with 0.1 rad of tolerance; the
					// 0.0001 floor avoids dividing by zero for a target right at the centre.
					double angle = Math.acos(Math.clamp((offset.x * look.x + offset.z * look.z) / Math.max(0.0001D, distance), -1.0D, 1.0D));
					if (angle > arc + 0.10D) {
						continue;
					}
					// The shared set makes damage and knockback land once per target across all 13
					// ticks.
					if (hit.add(target.getUUID())) {
						damage(caster, target, ZANGERIN_DAMAGE);
						KidoHitEvent.post(caster, target, "zangerin");
						Vec3 push = flatDirection(offset, look);
						addMotion(target, push.x * ZANGERIN_KNOCKBACK, ZANGERIN_LIFT, push.z * ZANGERIN_KNOCKBACK);
					}
				}
				// Rings at 4, 8 and 12 blocks each fire once, when the wave first reaches them.
				// Ring k gets 6 + 5k shards, giving 6, 11 and 16 blasts.
				for (int ring = 0; ring < craters.length; ring++) {
					double ringR = 4.0D * (ring + 1);
					if (craters[ring] || wave < ringR) {
						continue;
					}
					craters[ring] = true;
					int shards = 6 + ring * 5;
					for (int i = 0; i < shards; i++) {
						double ang = 6.283185307179586D * i / shards;
						Vec3 p = dashTarget.add(Math.cos(ang) * ringR, 1.0D, Math.sin(ang) * ringR);
						MoveDestruction.blast(level, caster, "kido_zangerin", age * 64L + ring * 21L + i, p, 0.9D, 1.4D);
					}
				}
			});
		}
		return CastResult.success(CD_ZANGERIN);
	}

	/**
	 * When the Kuyo combo is at stage 2 and its target is still valid, Senju Koten Taiho aims the
	 * orbs at that target's centre regardless of the aim. Otherwise a projectile trace from the
	 * eye decides the impact. Ten orbs then strike the fixed impact point in sequence.
	 */
	private static CastResult hadoSenjuKotenTaiho(LivingEntity caster, KidoAim.Aim aim) {
		// Read before spending, so a failed spend can still break the combo.
		KuyoComboState primed = currentKuyoComboStage(caster) == 2 ? getKuyoComboState(caster, 2) : null;
		if (!spend(caster, 16.0D)) {
			if (primed != null) {
				clearKuyoCombo(caster);
			}
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		KidoAim.Spec spec = KidoAim.spec("senju_koten_taiho");
		LivingEntity knownTarget = primed == null ? null : entityByUuid(level, primed.targetId());
		if (primed != null) {
			clearKuyoCombo(caster);
		}
		Vec3 impact;
		Vec3 impactDirection;
		LivingEntity impactTarget;
		boolean blockImpact;
		KidoAim.Aim placed = aim;
		// Combo path: no line trace, and the impact counts as a body hit.
		if (knownTarget != null && isKuyoTargetValid(caster, knownTarget)) {
			impact = targetCenter(knownTarget);
			impactDirection = safeNormalize(impact.subtract(caster.getEyePosition(1.0F)), aim.look());
			impactTarget = knownTarget;
			blockImpact = false;
			placed = aimTo(aim, knownTarget.position());
		} else {
			Vec3 origin = caster.getEyePosition(1.0F);
			ShoHit hit = traceProjectile(caster, origin, aim.point().add(0.0D, 1.15D, 0.0D), 1.05D);
			impact = hit.point();
			impactDirection = safeNormalize(impact.subtract(origin), aim.look());
			impactTarget = hit.target();
			blockImpact = impactTarget == null;
			placed = aimTo(aim, groundUnder(caster, impact));
		}
		KidoCues.cast(caster, "senju_koten_taiho", placed, impactTarget);
		clipFromShift(caster, "kido_senju_koten_taiho", 88, spec);
		// Orbs hit the impact point chosen now; a later move by the target does not redirect them.
		launchSenjuOrbs(level, caster, spec, impact, impactDirection, blockImpact);
		return CastResult.success(CD_SENJU_KOTEN_TAIHO);
	}

	/**
	 * Plays a clip from part-way in, shortened by the spec's shift. A 32-tick clip with a 10-tick
	 * shift plays 22 ticks from offset 10, and at least 4 ticks are always kept.
	 */
	private static void clipFromShift(LivingEntity caster, String clip, int lengthTicks, KidoAim.Spec spec) {
		int shift = KidoAim.tick(null, spec.shift());
		KidoCues.clip(caster, clip, Math.max(4, lengthTicks - shift), shift);
	}

	/**
	 * Copy of an aim with only the target point replaced, so cues point at the actual impact.
	 */
	private static KidoAim.Aim aimTo(KidoAim.Aim base, Vec3 point) {
		return new KidoAim.Aim(base.origin(), base.yaw(), base.pitch(), point, base.look());
	}

	/**
	 * Ground below a point, found by KidoAim.ground starting from the point's own height.
	 */
	private static Vec3 groundUnder(LivingEntity caster, Vec3 point) {
		return KidoAim.ground(caster.level(), caster, point, point.y);
	}

	/**
	 * Clips the path at the first block, then takes the nearest hostile within the radius of that
	 * shortened line. The returned point is the body centre, or the clipped contact for multipart
	 * bodies. With no body, the point is where the path ended.
	 */
	private static ShoHit traceProjectile(LivingEntity caster, Vec3 origin, Vec3 preferredEnd, double radius) {
		ServerLevel level = (ServerLevel) caster.level();
		BlockHitResult block = level.clip(new ClipContext(origin, preferredEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		Vec3 end = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : preferredEnd;
		LivingEntity target = findTargetInLine(caster, origin, end, radius);
		if (target == null) {
			return new ShoHit(null, end);
		}
		Vec3 point = CombatGeometry.multipart(target) ? CombatGeometry.clip(target, origin, end, radius).orElse(targetCenter(target)) : targetCenter(target);
		return new ShoHit(target, point);
	}

	/**
	 * Returns every hostile whose bounding box, or nearest part, is within the radius of the
	 * centre and that has line of sight from the centre. The search box is padded 0.5 beyond the
	 * radius.
	 */
	private static List<LivingEntity> targetsAround(ServerLevel level, LivingEntity caster, Vec3 center, double radius) {
		List<LivingEntity> result = new ArrayList<>();
		AABB area = new AABB(center, center).inflate(radius + 0.5D);
		for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, area, candidate -> isHostileTarget(caster, candidate))) {
			if (distanceSqToTarget(entity, center) > radius * radius) {
				continue;
			}
			if (hasLine(level, caster, center, CombatGeometry.multipart(entity) ? CombatGeometry.aimPoint(entity, center) : targetCenter(entity))) {
				result.add(entity);
			}
		}
		return result;
	}

	/**
	 * Sai is a short-range bind. It needs a target within 3 blocks before Rei is spent, lands on
	 * tick 7 for no damage and stuns for 60 ticks.
	 */
	private static CastResult bakudoSai(LivingEntity caster) {
		LivingEntity target = findTarget(caster, SAI_RANGE, 1.0D);
		if (target == null || !spend(caster, 2.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		CombatControlService.applyHardCc(caster, SAI_WINDUP_TICKS, true, "kido_sai_cast");
		KidoCues.castFromCaster(caster, "sai", target.position(), target);
		KidoCues.clip(caster, "kido_sai", 22, 0);
		KendoScheduler.runLater(level, SAI_BIND_TICK, () -> {
			// Range is rechecked at bind time with 1.5 blocks of slack.
			if (!isTargetValid(caster, target, SAI_RANGE + 1.5D)) {
				return;
			}
			if (KidoBakudoHit.land(caster, target, targetCenter(target), 0.0F)) {
				CombatControlService.applyHardCc(target, SAI_STUN_TICKS, true, "kido_sai");
				KidoHitEvent.post(caster, target, "sai");
			}
		});
		return CastResult.success(CD_SAI);
	}

	/**
	 * Hainawa ropes a target up to 12 blocks away. At tick 34 the hit lands for 5 damage and holds
	 * the target; over the following ticks the target is dragged halfway toward the caster, then
	 * stunned 10 ticks.
	 */
	private static CastResult bakudoHainawa(LivingEntity caster) {
		LivingEntity target = findTarget(caster, HAINAWA_RANGE, HAINAWA_TARGET_FORGIVENESS);
		if (target == null || !spend(caster, 4.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		// Shared by all pull tasks: complete stops later tasks once the pull ends or fails, and
		// rope records where the target stood when the pull began.
		boolean[] complete = {false};
		final Vec3[] rope = new Vec3[1];
		KidoCues.castFromCaster(caster, "hainawa", target.position(), target);
		KidoCues.clip(caster, "kido_hainawa", HAINAWA_PULLBACK_TICKS + 4 + HAINAWA_STUN_TICKS + 10, 0);
		for (int tick = HAINAWA_PULL_START_TICKS; tick <= HAINAWA_PULL_END_TICKS; tick++) {
			int localTick = tick;
			KendoScheduler.runLater(level, localTick, () -> {
				if (complete[0]) {
					return;
				}
				// The rope breaks if the target dies, leaves the level, joins the caster's team or
				// moves beyond 16 blocks, or if the caster is under hard CC.
				if (!canContinueHainawa(caster, target, HAINAWA_RANGE + 4.0D)) {
					complete[0] = true;
					return;
				}
				if (localTick == HAINAWA_PULL_START_TICKS) {
					if (!KidoBakudoHit.land(caster, target, targetCenter(target), HAINAWA_DAMAGE) || !target.isAlive()) {
						complete[0] = true;
						return;
					}
					// The hold covers the pull window: 50 - 34 + 2 = 18 ticks.
					CombatControlService.applyHardCc(target, HAINAWA_PULL_END_TICKS - HAINAWA_PULL_START_TICKS + 2, true, "kido_hainawa_rope");
					KidoHitEvent.post(caster, target, "hainawa");
				}
				if (rope[0] == null) {
					rope[0] = target.position();
				}
				int elapsed = localTick - HAINAWA_PULL_START_TICKS + 1;
				// Smoothstep over 13 ticks. Elapsed 1 gives about 0.017; elapsed 13 (tick 46)
				// gives 1 and ends the pull, so the tasks at ticks 47 to 50 stay idle.
				double t = Math.min(1.0D, elapsed / 13.0D);
				t = t * t * (3.0D - 2.0D * t);
				// The target is moved to a point between the anchor and the caster's current
				// position, covering half the gap when t is 1, and keeps its own height.
				Vec3 ropePoint = rope[0].add(new Vec3(caster.getX() - rope[0].x, 0.0D, caster.getZ() - rope[0].z).scale(0.5D * t));
				carryTarget(target, new Vec3(ropePoint.x, target.getY(), ropePoint.z));
				boolean arrived = t >= 1.0D;
				// Tick 50 also ends the pull in case t has not reached 1.
				if (arrived || localTick >= HAINAWA_PULL_END_TICKS) {
					finishHainawaPull(target);
					CombatControlService.applyHardCc(target, HAINAWA_STUN_TICKS, true, "kido_hainawa");
					complete[0] = true;
				}
			});
		}
		return CastResult.success(CD_HAINAWA);
	}

	/**
	 * Horin's first cast grabs a target and stores a pending state. Pressing again after the grab
	 * has resolved, and within the window, is the recast that grabs a second target and slams
	 * both.
	 */
	private static CastResult bakudoHorin(LivingEntity caster, int hotbarSlot1to9) {
		HorinState active = getActiveHorinState(caster);
		if (active != null) {
			// The first grab is checked at untilTick - HORIN_RECAST_TICKS; no recast before it.
			if (((ServerLevel) caster.level()).getGameTime() <= active.untilTick() - HORIN_RECAST_TICKS) {
				return CastResult.FAIL;
			}
			// The second target, the slam and the cooldown are handled in finishHorinRecast.
			return finishHorinRecast(caster, active);
		}
		LivingEntity target = findHorinTarget(caster, null);
		if (target == null || !spend(caster, 5.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		long serial = level.getGameTime() * 31L + caster.getId();
		// Deadline = now + 19 + 50; the hotbar slot is kept with the state.
		HORIN_STATES.put(caster.getUUID(), new HorinState(target.getUUID(), serial, level.getGameTime() + HORIN_GRAB_TICK + HORIN_RECAST_TICKS, hotbarSlot1to9));
		KidoCues.castFromCaster(caster, "horin", target.position(), target);
		KidoCues.clip(caster, "kido_horin_grab", HORIN_GRAB_TICK + 9, 0);
		// The grab checks the serial so it never acts on a newer Horin cast's state. A failed grab
		// removes the state and cancels the cue.
		KendoScheduler.runLater(level, HORIN_GRAB_TICK, () -> {
			HorinState state = HORIN_STATES.get(caster.getUUID());
			if (state == null || state.serial() != serial) {
				return;
			}
			if (!isHorinTargetValid(caster, target) || !KidoBakudoHit.land(caster, target, targetCenter(target), 0.0F)) {
				HORIN_STATES.remove(caster.getUUID());
				KidoCues.cancel(caster, "horin");
				return;
			}
			// The first target is held for the whole 50-tick recast window.
			CombatControlService.applyHardCc(target, HORIN_RECAST_TICKS, true, "kido_horin_recast");
		});
		// A watchdog runs every 4 ticks from tick 19 to tick 67 and removes the state if the
		// grabbed target becomes invalid or the deadline passes.
		for (int tick = HORIN_GRAB_TICK; tick <= HORIN_GRAB_TICK + HORIN_RECAST_TICKS; tick += 4) {
			KendoScheduler.runLater(level, tick, () -> {
				HorinState state = HORIN_STATES.get(caster.getUUID());
				if (state == null || state.serial() != serial) {
					return;
				}
				LivingEntity grabbed = entityByUuid(level, state.targetId());
				if (!isHorinTargetValid(caster, grabbed) || level.getGameTime() >= state.untilTick()) {
					HORIN_STATES.remove(caster.getUUID());
				}
			});
		}
		// Both the first cast and the recast return CD_HORIN_FINISH.
		return CastResult.success(CD_HORIN_FINISH);
	}

	/**
	 * Sekienton predicts where a thrown smoke ball lands and starts the smoke there 25 ticks
	 * later. The smoke runs whether or not the caster is still alive, as long as the caster has
	 * not changed level.
	 */
	private static CastResult bakudoSekienton(LivingEntity caster) {
		if (!spend(caster, 4.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 smokeAnchor = sekientonLanding(caster);
		KidoCues.castFromCaster(caster, "sekienton", groundUnder(caster, smokeAnchor), null);
		KidoCues.clip(caster, "kido_sekienton", SEKIENTON_BURST_TICK + 5, 0);
		KendoScheduler.runLater(level, SEKIENTON_BURST_TICK, () -> {
			if (caster.level() != level) {
				return;
			}
			scheduleSekientonSmoke(level, caster, groundUnder(caster, smokeAnchor));
		});
		return CastResult.success(CD_SEKIENTON);
	}

	/**
	 * Steps a ballistic path from the hand. The starting velocity is look * 0.75 plus 0.22 up, and
	 * each step multiplies it by 0.99 and lowers it by 0.05. The path stops at the first hostile
	 * body within 0.6 of a step, at the first block or fluid surface, or after 60 steps.
	 */
	private static Vec3 sekientonLanding(LivingEntity caster) {
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 velocity = safeLook(caster).scale(SEKIENTON_THROW_SPEED).add(0.0D, SEKIENTON_THROW_LIFT, 0.0D);
		Vec3 cursor = hand(caster);
		for (int i = 0; i < 60; i++) {
			Vec3 next = cursor.add(velocity);
			// Fluid.ANY makes a water or lava surface stop the ball as well.
			BlockHitResult block = level.clip(new ClipContext(cursor, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, caster));
			Vec3 end = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : next;
			LivingEntity body = findTargetInLine(caster, cursor, end, 0.60D);
			if (body != null) {
				return body.position();
			}
			if (block.getType() == HitResult.Type.BLOCK) {
				return end;
			}
			cursor = next;
			velocity = velocity.scale(0.99D).subtract(0.0D, SEKIENTON_GRAVITY, 0.0D);
		}
		return cursor;
	}

	private static CastResult bakudoEnkosen(LivingEntity caster) {
		if (!spend(caster, 6.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 direction = flatDirection(safeLook(caster), new Vec3(0.0D, 0.0D, 1.0D));
		long until = level.getGameTime() + ENKOSEN_DURATION_TICKS;
		// Replacing an existing shield gives it a new deadline, which the tasks below compare
		// against.
		clearEnkosenDefense(caster, true);
		storeDefense(caster, ENKOSEN_UNTIL, ENKOSEN_X, ENKOSEN_Y, ENKOSEN_Z, until, direction);
		// The caster stays under hard CC for the whole 120-tick shield.
		CombatControlService.applyHardCc(caster, ENKOSEN_DURATION_TICKS, true, "kido_enkosen");
		KidoCues.castFromCaster(caster, "enkosen", caster.position().add(direction.scale(8.0D)), null);
		KidoCues.clip(caster, "kido_enkosen", ENKOSEN_DURATION_TICKS - 110, 0);
		// After the 10-tick raise clip, a 110-tick hold loop plays, but only if this same shield
		// is still up.
		KendoScheduler.runLater(level, ENKOSEN_DURATION_TICKS - 110, () -> {
			if (isCasterActive(caster) && getLong(caster.getPersistentData(), ENKOSEN_UNTIL) == until) {
				KidoCues.loopClip(caster, "kido_enkosen_hold", 110);
			}
		});
		// Expiry ends the shield only if it is still the one cast here.
		KendoScheduler.runLater(level, ENKOSEN_DURATION_TICKS, () -> {
			if (isCasterActive(caster) && getLong(caster.getPersistentData(), ENKOSEN_UNTIL) == until) {
				shatterEnkosen(caster, 0.72F, 1.02F);
			}
		});
		return CastResult.success(CD_ENKOSEN);
	}

	/**
	 * Rikujokoro normally binds a target on the aim line for 100 ticks. At Kuyo combo stage 1 it
	 * uses the combo target at any distance instead, stretches the bind so it ends 120 ticks after
	 * the Kuyo hit, and moves the combo to stage 2.
	 */
	private static CastResult bakudoRikujokoro(LivingEntity caster) {
		boolean expectedCombo = currentKuyoComboStage(caster) == 1;
		KuyoComboState combo = expectedCombo ? getKuyoComboState(caster, 1) : null;
		LivingEntity target = combo == null ? findTarget(caster, RIKUJOKORO_RANGE, RIKUJOKORO_TARGET_FORGIVENESS) : entityByUuid((ServerLevel) caster.level(), combo.targetId());
		if (target == null || !spend(caster, 8.0D)) {
			// A failed combo follow-up ends the combo.
			if (expectedCombo) {
				clearKuyoCombo(caster);
			}
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		boolean combatCombo = combo != null;
		// Movement lock of 10 + 10 - 8 = 12 ticks; the hit lands at tick 20.
		CombatControlService.lockMovement(caster, RIKUJOKORO_CONJURE_TICKS + RIKUJOKORO_BEAM_TRAVEL_TICKS - 8, "kido_rikujokoro_conjure");
		KidoCues.castFromCaster(caster, "rikujokoro", target.position(), target);
		KidoCues.clip(caster, "kido_rikujokoro", RIKUJOKORO_CONJURE_TICKS + RIKUJOKORO_BEAM_TRAVEL_TICKS + 10, 0);
		KendoScheduler.runLater(level, RIKUJOKORO_CONJURE_TICKS + RIKUJOKORO_BEAM_TRAVEL_TICKS, () -> {
			if (!isRikujokoroTargetValid(caster, target)) {
				if (combatCombo) {
					clearKuyoCombo(caster);
				}
				return;
			}
			if (KidoBakudoHit.land(caster, target, targetCenter(target), 0.0F)) {
				if (combatCombo) {
					// Example: a Kuyo hit at T and a Rikujokoro landing at T + 50 give T + 120 -
					// (T + 50) = 70 ticks; any result under 20 becomes 20.
					int totalFromBind = (int) Math.max(20L, combo.hitTime() + KUYO_RIKUJOKORO_TOTAL_STUN_TICKS - level.getGameTime());
					CombatControlService.applyHardCc(target, totalFromBind, true, "kido_kuyo_rikujokoro_combo");
					advanceKuyoCombo(caster, target, 2);
				} else {
					CombatControlService.applyHardCc(target, RIKUJOKORO_STUN_TICKS, true, "kido_rikujokoro");
				}
				KidoHitEvent.post(caster, target, "rikujokoro");
			} else if (combatCombo) {
				clearKuyoCombo(caster);
			}
		});
		return CastResult.success(CD_RIKUJOKORO);
	}

	/**
	 * The Hyapporankan caster leaps and hovers for 20 ticks. The zone is then re-aimed from the
	 * caster's look at that moment, and five rods strike at staggered ticks, binding each target
	 * once.
	 */
	private static CastResult bakudoHyapporankan(LivingEntity caster) {
		if (!spend(caster, 8.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 look = safeLook(caster);
		Vec3 forward = flatDirection(look, new Vec3(0.0D, 0.0D, 1.0D));
		Vec3 area = hyapporankanZoneCenter(caster, look, forward);
		Vec3 hoverOrigin = hyapporankanHoverOrigin(caster, forward);
		// One-element arrays let the re-aim task replace the forward direction, the zone and the
		// launch point that the rod tasks read later.
		Vec3[] strikeForward = {forward};
		Vec3[] strikeArea = {area};
		Vec3[] strikeHoverOrigin = {hoverOrigin};
		Set<UUID> hitTargets = new HashSet<>();
		CombatControlService.lockAbilities(caster, HYAPPORANKAN_HOVER_TICKS + 4);
		beginHyapporankanHover(caster);
		KidoCues.castFromCaster(caster, "hyapporankan", groundUnder(caster, area), null);
		KidoCues.clip(caster, "kido_hyapporankan", HYAPPORANKAN_HOVER_TICKS + 24, 0);
		// Runs before any rod task, since every rod's delay is at least 20 + 0 + 8 ticks.
		KendoScheduler.runLater(level, HYAPPORANKAN_HOVER_TICKS, () -> {
			if (!isCasterActive(caster)) {
				return;
			}
			Vec3 finalLook = safeLook(caster);
			Vec3 finalForward = flatDirection(finalLook, strikeForward[0]);
			strikeForward[0] = finalForward;
			strikeArea[0] = hyapporankanZoneCenter(caster, finalLook , finalForward);
			strikeHoverOrigin[0] = hyapporankanHoverOrigin(caster, finalForward);
		});
		for (int row = 0; row < HYAPPORANKAN_ROD_COUNT; row++) {
			if (!isHyapporankanRealRod(row)) {
				continue;
			}
			int rodIndex = row;
			int rodFlightTicks = hyapporankanRodFlightTicks(rodIndex);
			// Rod 1 strikes at tick 28 and rod 3 at tick 32; the others strike between 20 + 3 + 8
			// = 31 and 20 + 13 + 16 = 49.
			KendoScheduler.runLater(level, HYAPPORANKAN_HOVER_TICKS + hyapporankanRodDelayTicks(rodIndex) + rodFlightTicks, () -> {
				if (!isCasterActive(caster)) {
					return;
				}
				resolveHyapporankanRodImpact(caster, strikeHoverOrigin[0], strikeArea[0], strikeForward[0], rodIndex, hitTargets);
			});
		}
		return CastResult.success(CD_HYAPPORANKAN);
	}

	/**
	 * Shitotsu Sansen targets up to 12 blocks ahead and resolves 36 ticks later if the target is
	 * still within 16 blocks. It deals 4, stuns for 100 ticks and shoves the target 1.55 blocks
	 * away from the caster over two ticks.
	 */
	private static CastResult bakudoShitotsuSansen(LivingEntity caster) {
		LivingEntity target = findTarget(caster, SHITOTSU_SANSEN_RANGE, SHITOTSU_SANSEN_TARGET_FORGIVENESS);
		if (target == null || !spend(caster, 7.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		CombatControlService.applyHardCc(caster, SHITOTSU_SANSEN_IMPACT_TICKS - 8, true, "kido_shitotsu_sansen_caster");
		KidoCues.castFromCaster(caster, "shitotsu_sansen", target.position(), target);
		KidoCues.clip(caster, "kido_shitotsu_sansen", SHITOTSU_SANSEN_IMPACT_TICKS + 10, 0);
		KendoScheduler.runLater(level, SHITOTSU_SANSEN_DRAW_TICKS + SHITOTSU_SANSEN_SOLIDIFY_TICKS + SHITOTSU_SANSEN_FLIGHT_TICKS, () -> {
			if (!isTargetValid(caster, target, SHITOTSU_SANSEN_RANGE + 4.0D)) {
				return;
			}
			if (KidoBakudoHit.land(caster, target, targetCenter(target), SHITOTSU_SANSEN_DAMAGE)) {
				CombatControlService.applyHardCc(target, SHITOTSU_SANSEN_STUN_TICKS, true, "kido_shitotsu_sansen");
				Vec3 direction = flatDirection(target.position().subtract(caster.position()), safeLook(caster));
				// Flat direction from the caster to the target, falling back to the look; 60 % of
				// the shove happens now and the rest on the next tick. carryTarget skips either
				// step if it would collide.
				Vec3 piercedPosition = target.position().add(direction.scale(1.55D));
				carryTarget(target, target.position().lerp(piercedPosition, 0.60D));
				KendoScheduler.runLater(level, 1, () -> {
					if (target.isAlive()) {
						carryTarget(target, piercedPosition);
					}
				});
				KidoHitEvent.post(caster, target, "shitotsu_sansen");
			}
		});
		return CastResult.success(CD_SHITOTSU_SANSEN);
	}

	/**
	 * Tozansho targets up to 10 blocks ahead. Six ticks later, if the target is still within 14
	 * blocks and the bind lands, it is lifted into a 160-tick trap during which it takes no
	 * damage.
	 */
	private static CastResult bakudoTozansho(LivingEntity caster) {
		LivingEntity target = findTarget(caster, TOZANSHO_RANGE, TOZANSHO_TARGET_FORGIVENESS);
		if (target == null || !spend(caster, 9.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		KidoCues.castFromCaster(caster, "tozansho", target.position(), target);
		KidoCues.clip(caster, "kido_tozansho", 48, 0);
		KendoScheduler.runLater(level, TOZANSHO_REACH_TICK, () -> {
			if (!isTargetValid(caster, target, TOZANSHO_RANGE + 4.0D)) {
				return;
			}
			if (KidoBakudoHit.land(caster, target, targetCenter(target), 0.0F)) {
				beginTozanshoTrap(level, target, tozanshoTrapCenter(target));
				KidoHitEvent.post(caster, target, "tozansho");
			}
		});
		return CastResult.success(CD_TOZANSHO);
	}

	/**
	 * Kuyo Shibari charges for 20 ticks, then a homing projectile leaves the hand toward a target
	 * up to 24 blocks away; a hit stuns for 60 ticks and opens combo stage 1.
	 */
	private static CastResult bakudoKuyoShibari(LivingEntity caster) {
		LivingEntity target = findTarget(caster, KUYO_RANGE, KUYO_TARGET_FORGIVENESS);
		if (target == null || !spend(caster, 12.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		// A new Kuyo cast always restarts the combo.
		clearKuyoCombo(caster);
		CombatControlService.lockAbilities(caster, KUYO_CHARGE_TICKS + 4);
		KidoCues.castFromCaster(caster, "kuyo_shibari", target.position(), target);
		KidoCues.clip(caster, "kido_kuyo_shibari", KUYO_CHARGE_TICKS + 20, 0);
		KendoScheduler.runLater(level, KUYO_CHARGE_TICKS, () -> {
			if (!isKuyoTargetValid(caster, target)) {
				return;
			}
			// The release point is taken when the charge ends, so it follows the caster's movement
			// during the charge.
			Vec3 start = kuyoReleasePoint(caster);
			scheduleKuyoProjectile(level, caster, target, start);
		});
		return CastResult.success(CD_KUYO_SHIBARI);
	}

	/**
	 * Danku conjures for 30 ticks with the caster frozen, then raises a wall for 100 ticks. Damage
	 * during the conjure cancels it through onIncomingDamage; the serial ties the per-tick tasks
	 * to this cast.
	 */
	private static CastResult bakudoDanku(LivingEntity caster) {
		if (!spend(caster, 10.0D)) {
			return CastResult.FAIL;
		}
		ServerLevel level = (ServerLevel) caster.level();
		// Ends any earlier wall and, because the serial is 0, any earlier conjure.
		clearDankuDefense(caster, 0L, false);
		// Game tick plus entity id, e.g. tick 1000 and id 7 give 1007.
		long serial = level.getGameTime() + caster.getId();
		beginDankuConjure(caster, serial);
		CombatControlService.applyHardCc(caster, DANKU_CONJURE_TICKS, true, "kido_danku_conjure");
		KidoCues.castFromCaster(caster, "danku", caster.position().add(flatDirection(safeLook(caster), new Vec3(0.0D, 0.0D, 1.0D)).scale(9.0D)), null);
		KidoCues.clip(caster, "kido_danku", DANKU_CONJURE_TICKS + 2, 0);
		UUID casterId = caster.getUUID();
		// Each task looks the caster up by UUID, so it acts on whatever entity is registered under
		// that UUID on its tick.
		for (int tick = 1; tick <= DANKU_CONJURE_TICKS; tick++) {
			int conjureTick = tick;
			KendoScheduler.runLater(level, conjureTick, () -> {
				LivingEntity current = entityByUuid(level, casterId);
				if (current == null) {
					return;
				}
				// Once the conjure is broken, every task returns; the last one clears any leftover
				// conjure keys.
				if (!canContinueDankuConjure(current, serial)) {
					if (conjureTick >= DANKU_CONJURE_TICKS) {
						clearDankuConjure(current, serial);
					}
					return;
				}
				// Holds the caster in place on every tick of the conjure.
				current.setDeltaMovement(0.0D, 0.0D, 0.0D);
				current.fallDistance = 0.0F;
				current.hurtMarked = true;
				if (conjureTick >= DANKU_CONJURE_TICKS) {
					activateDanku(current, serial);
					KidoCues.loopClip(current, "kido_danku_hold", 100); // held for the full 5s wall
				}
			});
		}
		return CastResult.success(CD_DANKU);
	}

	/**
	 * One Sokatsui step. The beam end is re-clipped against blocks each tick and terrain along the
	 * beam is updated. Every hostile in the beam takes 1.6, bypassing hit immunity; the push and
	 * the hit event happen only on a target's first step.
	 */
	private static void fireSokatsuiBeam(LivingEntity caster, long age, int tick, Vec3 origin, Vec3 normal, double length, Set<UUID> hit) {
		if (!isCasterActive(caster)) {
			return;
		}
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 end = blockAwareEndFrom(caster, origin, normal, length);
		MoveDestruction.beamHold(level, caster, "kido_sokatsui", age * 64L, tick, SOKATSUI_ACTIVE_TICKS, origin, normal, length, 1.0D, SOKATSUI_BEAM_RADIUS - 0.4D, 1.5D);
		for (LivingEntity target : findTargetsInBeam(level, caster, origin, end, SOKATSUI_BEAM_RADIUS)) {
			damageBypassingImmunityFrames(caster, target, SOKATSUI_TOTAL_DAMAGE / SOKATSUI_ACTIVE_TICKS);
			if (hit.add(target.getUUID())) {
				KidoHitEvent.post(caster, target, "sokatsui");
				addMotion(target, normal.x * 0.9D, 0.2D, normal.z * 0.9D);
			}
			target.hurtMarked = true;
		}
	}

	/**
	 * Samples the quadratic curve from origin to desiredEnd at t = 1/7 to 1. Each chord is checked
	 * for the nearest hostile body first and then for blocks; the first hit wins and its step
	 * index is kept. With no hit, the curve's end is returned.
	 */
	private static HaienHit findHaienHit(LivingEntity caster, Vec3 origin, Vec3 desiredEnd) {
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 direction = safeNormalize(desiredEnd.subtract(origin), safeLook(caster));
		// A control point 2.2 blocks above the midpoint bends the path into an arc.
		Vec3 control = origin.add(desiredEnd.subtract(origin).scale(0.5D)).add(0.0D, 2.2D, 0.0D);
		Vec3 previous = origin;
		for (int i = 1; i <= HAIEN_TRAVEL_TICKS; i++) {
			double t = i / (double) HAIEN_TRAVEL_TICKS;
			Vec3 current = bezier(origin, control, desiredEnd, t);
			BlockHitResult block = level.clip(new ClipContext(previous, current, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
			Vec3 end = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : current;
			ShoHit entityHit = findHaienEntityHit(level, caster, previous, end);
			if (entityHit.target() != null) {
				return new HaienHit(entityHit.target(), entityHit.point(), safeNormalize(entityHit.point().subtract(previous), direction), i);
			}
			if (block.getType() == HitResult.Type.BLOCK) {
				return new HaienHit(null, end, safeNormalize(end.subtract(previous), direction), i);
			}
			previous = current;
		}
		return new HaienHit(null, desiredEnd, direction, HAIEN_TRAVEL_TICKS);
	}

	/**
	 * Picks the hostile closest to the chord start whose hit point is within 0.8 + 0.45 * width of
	 * the chord and visible from the chord start.
	 */
	private static ShoHit findHaienEntityHit(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end) {
		AABB search = new AABB(start, end).inflate(HAIEN_HIT_RADIUS + 0.4D);
		LivingEntity best = null;
		Vec3 bestPoint = end;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, search, candidate -> isHostileTarget(caster, candidate))) {
			Vec3 point = CombatGeometry.multipart(entity) ? CombatGeometry.clip(entity, start, end, HAIEN_HIT_RADIUS).orElse(null) : targetCenter(entity);
			if (point == null) {
				continue;
			}
			double allowed = HAIEN_HIT_RADIUS + entity.getBbWidth() * 0.45D;
			double distance = distanceSqToSegment(point, start, end);
			if (distance > allowed * allowed || !hasLine(level, caster, start, point)) {
				continue;
			}
			double startDistance = point.distanceToSqr(start);
			if (startDistance < bestDistance) {
				bestDistance = startDistance;
				best = entity;
				bestPoint = point;
			}
		}
		return new ShoHit(best, bestPoint);
	}

	/**
	 * Every 5 ticks, each mob inside the smoke loses its target, and each mob within 24 blocks of
	 * the smoke whose target stands inside loses that target. The zone reaches 5.4 blocks
	 * horizontally from the origin and spans 1.5 below to 4.5 above it; it is not limited to the
	 * caster's enemies.
	 */
	private static void scheduleSekientonSmoke(ServerLevel level, LivingEntity caster, Vec3 origin) {
		for (int tick = 0; tick <= SEKIENTON_SMOKE_TICKS; tick += SEKIENTON_SMOKE_STEP_TICKS) {
			KendoScheduler.runLater(level, tick, () -> {
				AABB zone = new AABB(origin, origin).inflate(SEKIENTON_SMOKE_RADIUS, SEKIENTON_SMOKE_HEIGHT, SEKIENTON_SMOKE_RADIUS).move(0.0D, 1.5D, 0.0D);
				for (LivingEntity trapped : level.getEntitiesOfClass(LivingEntity.class, zone,
						entity -> entity.isAlive() && isWithinHorizontalRadius(entity, origin, SEKIENTON_SMOKE_RADIUS))) {
					if (trapped instanceof Mob mob) {
						mob.setTarget(null);
					}
				}
				for (Mob mob : level.getEntitiesOfClass(Mob.class, zone.inflate(24.0D), candidate -> candidate.getTarget() != null)) {
					LivingEntity target = mob.getTarget();
					if (target != null && zone.contains(target.position()) && isWithinHorizontalRadius(target, origin, SEKIENTON_SMOKE_RADIUS)) {
						mob.setTarget(null);
					}
				}
			});
		}
	}

	/**
	 * Homing flight: each tick the projectile moves up to 0.42 blocks toward the target's current
	 * centre, snapping onto it when closer than that. A block in the step cancels the cue and ends
	 * the flight. Touching the target lands the bind; otherwise the flight continues until tick
	 * 105.
	 */
	private static void scheduleKuyoProjectile(ServerLevel level, LivingEntity caster, LivingEntity target, Vec3 start) {
		Vec3[] current = {start};
		boolean[] completed = {false};
		for (int tick = 1; tick <= KUYO_PROJECTILE_MAX_TICKS; tick++) {
			int flightTick = tick;
			KendoScheduler.runLater(level, flightTick, () -> {
				if (completed[0]) {
					return;
				}
				if (!isKuyoTargetValid(caster, target)) {
					completed[0] = true;
					return;
				}
				Vec3 targetPoint = targetCenter(target);
				Vec3 toTarget = targetPoint.subtract(current[0]);
				double distance = toTarget.length();
				// The 0.001 floor guards the division when the projectile sits on the target.
				Vec3 next = distance <= KUYO_PROJECTILE_SPEED ? targetPoint : current[0].add(toTarget.scale(KUYO_PROJECTILE_SPEED / Math.max(0.001D, distance)));
				BlockHitResult block = level.clip(new ClipContext(current[0], next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
				if (block.getType() == HitResult.Type.BLOCK) {
					completed[0] = true;
					KidoCues.cancel(caster, "kuyo_shibari");
					return;
				}
				if (kuyoProjectileHitsTarget(target, current[0], next)) {
					completed[0] = true;
					if (KidoBakudoHit.land(caster, target, next, 0.0F)) {
						finishKuyoHit(caster, target);
					}
					return;
				}
				current[0] = next;
				if (flightTick >= KUYO_PROJECTILE_MAX_TICKS) {
					completed[0] = true;
				}
			});
		}
	}

	/**
	 * A hit when the step segment passes within 0.95 + half the width of the target centre, or
	 * when the step's end is within 0.95 of the bounding box; multipart bodies use their own clip
	 * test.
	 */
	private static boolean kuyoProjectileHitsTarget(LivingEntity target, Vec3 start, Vec3 end) {
		if (CombatGeometry.multipart(target)) {
			return CombatGeometry.clip(target, start, end, KUYO_HIT_RADIUS).isPresent();
		}
		double allowed = KUYO_HIT_RADIUS + target.getBbWidth() * 0.5D;
		return distanceSqToSegment(targetCenter(target), start, end) <= allowed * allowed || distanceSqToTarget(target, end) <= 0.95D * 0.95D;
	}

	/**
	 * Re-validates before the stun because the target may have died or changed team during the
	 * flight.
	 */
	private static void finishKuyoHit(LivingEntity caster, LivingEntity target) {
		if (!isKuyoTargetValid(caster, target)) {
			return;
		}
		CombatControlService.applyHardCc(target, KUYO_STUN_TICKS, true, "kido_kuyo_shibari");
		KidoHitEvent.post(caster, target, "kuyo_shibari");
		beginKuyoCombo(caster, target);
	}

	/**
	 * Schedules the ten orbs on the spell timeline. Orb n strikes at 3.0 + 0.04n + (7 +
	 * round(7n/9)) / 20 s, e.g. orb 0 at 3.35 s and orb 9 at 4.06 s, before KidoAim.tick converts
	 * the times.
	 */
	private static void launchSenjuOrbs(ServerLevel level, LivingEntity caster, KidoAim.Spec spec, Vec3 impact, Vec3 fallbackDirection, boolean blockTarget) {
		long age = level.getGameTime();
		for (int orbIndex = 0; orbIndex < SENJU_ORB_COUNT; orbIndex++) {
			int orb = orbIndex;
			KendoScheduler.runLater(level, KidoAim.tick(spec, 3.0D + orb * 0.04D + (7 + Math.round(orb * 7 / 9.0F)) / 20.0D), () -> {
				if (!isCasterActive(caster)) {
					return;
				}
				applySenjuImpact(level, caster, impact, fallbackDirection, orb, SENJU_IMPACT_RADIUS, age, blockTarget);
			});
		}
	}

	private static void applySenjuImpact(ServerLevel level, LivingEntity caster, Vec3 impact, Vec3 direction, int orb, double radius, long age, boolean blockTarget) {
		// growth runs from 0 to 1 across the orbs, so the terrain radius grows from 2.5 to 7.5 and
		// the strength from 2 to 5.
		double growth = orb / (double) Math.max(1, SENJU_ORB_COUNT - 1), blockRadius = SENJU_IMPACT_RADIUS + 5.0D * growth;
		MoveDestruction.impact(level, caster, "kido_senju", age * 64L + orb, impact, blockRadius, 2 + (int) Math.round(growth * 3.0D));
		// Only the last orb may slam the ground. It does so only if ground lies within 5 blocks
		// below the impact and the caster stands more than 5 blocks away horizontally; the slam
		// radius is that distance minus 2, capped at 8.
		if (orb == SENJU_ORB_COUNT - 1) {
			Vec3 ground = MoveDestruction.ground(level, impact.add(0.0D, 0.6D, 0.0D), 6);
			double horizontal = Math.hypot(caster.getX() - impact.x, caster.getZ() - impact.z) - 2.0D;
			if (ground != null && impact.y - ground.y <= 5.0D && horizontal > 3.0D) {
				MoveDestruction.slam(level, caster, "kido_senju", age * 64L + 16L, ground, Math.min(8.0D, horizontal), 5, 7, 12.0D, 1);
			}
		}
		AABB zone = new AABB(impact, impact).inflate(radius + 0.35D);
		for (LivingEntity target : CombatGeometry.livingEntities(level, caster, zone, entity -> isHostileTarget(caster, entity))) {
			if (distanceSqToTarget(target, impact) > radius * radius) {
				continue;
			}
			if (hasLine(level, caster, impact, CombatGeometry.multipart(target) ? CombatGeometry.aimPoint(target, impact) : targetCenter(target))) {
				// Each orb ignores hit immunity, so a target caught by all ten takes 10 hits of
				// 3.5 before scaling.
				damageBypassingImmunityFrames(caster, target, SENJU_ORB_DAMAGE);
				// The hit event is posted only for targets struck by the first orb.
				if (orb == 0) {
					KidoHitEvent.post(caster, target, "senju_koten_taiho");
				}
				Vec3 push = flatDirection(targetCenter(target).subtract(impact), direction);
				addMotion(target, push.x * 0.18D, 0.08D, push.z * 0.18D);
			}
		}
	}

	/**
	 * The Rei cost applies only to server players; any other caster always succeeds.
	 */
	private static boolean spend(LivingEntity caster, double rei) {
		if (caster instanceof ServerPlayer player) {
			return AbilityUtils.spendRei(player, rei);
		} else {
			return true;
		}
	}

	/**
	 * Damage goes through KidoDamageScaling with the caster's mob-attack source, run inside
	 * AbilityHurtSound.muted; nothing happens off the server.
	 */
	private static void damage(LivingEntity caster, LivingEntity target, float amount) {
		if (target.level() instanceof ServerLevel level) {
			AbilityHurtSound.muted(() -> target.hurtServer(level, caster.damageSources().mobAttack(caster), KidoDamageScaling.scaleDamage(caster, amount)));
		}
	}

	/**
	 * Clears hit immunity before and after the hit, so this hit and the next one both land
	 * regardless of timing; used for per-tick beam and orb damage.
	 */
	private static void damageBypassingImmunityFrames(LivingEntity caster, LivingEntity target, float amount) {
		target.invulnerableTime = 0;
		damage(caster, target, amount);
		target.invulnerableTime = 0;
	}

	/**
	 * Returns the nearest hostile along the eye line, up to range or the first block, within
	 * radius of the line.
	 */
	private static LivingEntity findTarget(LivingEntity caster, double range, double radius) {
		Vec3 start = caster.getEyePosition(1.0F);
		Vec3 look = safeLook(caster);
		Vec3 planned = blockAwareEndFrom(caster, start, look, range);
		return findTargetInLine(caster, start, planned, radius);
	}

	/**
	 * Returns all hostiles along the segment, not just the nearest. A point counts when it
	 * projects onto the segment, lies within radius + 0.58 * width of it and has no block between
	 * the start and the point.
	 */
	private static List<LivingEntity> findTargetsInBeam(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end, double radius) {
		List<LivingEntity> targets = new ArrayList<>();
		Vec3 delta = end.subtract(start);
		double length = delta.length();
		// A segment shorter than 0.01 hits nothing.
		if (length < 0.01D) {
			return targets;
		} else {
			Vec3 dir = delta.normalize();
			// The radius is never below 0.35.
			double beamRadius = Math.max(0.35D, radius);
			AABB search = new AABB(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z), Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)).inflate(beamRadius + 1.0D);
			for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, search, candidate -> isHostileTarget(caster, candidate))) {
				Vec3 point = CombatGeometry.multipart(entity) ? CombatGeometry.clip(entity, start, end, beamRadius).orElse(null) : targetCenter(entity);
				if (point == null) {
					continue;
				}
				Vec3 rel = point.subtract(start);
				double proj = rel.dot(dir);
				if (proj < 0.0D || proj > length) {
					continue;
				}
				Vec3 nearest = start.add(dir.scale(proj));
				double allowed = beamRadius + entity.getBbWidth() * 0.58D;
				if (point.distanceToSqr(nearest) <= allowed * allowed) {
					BlockHitResult blockHit = level.clip(new ClipContext(start, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
					if (blockHit.getType() == HitResult.Type.MISS) {
						targets.add(entity);
					}
				}
			}
			return targets;
		}
	}

	/**
	 * Returns the nearest hostile by distance along the line. Its point must project past the
	 * start and no further than the end, lie within radius of the line with no width allowance,
	 * and be visible from the start.
	 */
	private static LivingEntity findTargetInLine(LivingEntity caster, Vec3 start, Vec3 end, double radius) {
		if (!(caster.level() instanceof ServerLevel level)) {
			return null;
		} else {
			Vec3 dir = safeNormalize(end.subtract(start), safeLook(caster));
			double length = start.distanceTo(end);
			// Search box: the caster's box grown by the line length horizontally and 2 vertically,
			// shifted half the length along the flat direction so it covers the whole line.
			AABB search = caster.getBoundingBox().inflate(length, 2.0D, length).move(dir.x * length * 0.5D, 0.0D, dir.z * length * 0.5D);
			LivingEntity best = null;
			double bestProj = Double.POSITIVE_INFINITY;
			for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, search, candidate -> isHostileTarget(caster, candidate))) {
				Vec3 point = CombatGeometry.multipart(entity) ? CombatGeometry.clip(entity, start, end, radius).orElse(null) : targetCenter(entity);
				if (point == null) {
					continue;
				}
				Vec3 delta = point.subtract(start);
				double proj = delta.dot(dir);
				if (proj > 0.0D && proj <= length) {
					if (delta.subtract(dir.scale(proj)).lengthSqr() <= radius * radius) {
						BlockHitResult blockHit = level.clip(new ClipContext(start, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
						if (blockHit.getType() == HitResult.Type.MISS && proj < bestProj) {
							bestProj = proj;
							best = entity;
						}
					}
				}
			}
			return best;
		}
	}

	/**
	 * Line hit without its own block clip; the caller supplies a block-aware end. For a multipart
	 * body the contact point falls back to the line end.
	 */
	private static ShoHit findShoHit(LivingEntity caster, Vec3 start, Vec3 end) {
		LivingEntity target = findTargetInLine(caster, start, end, SHO_HIT_RADIUS);
		return new ShoHit(target, target == null ? end : CombatGeometry.multipart(target) ? CombatGeometry.clip(target, start, end, SHO_HIT_RADIUS).orElse(end) : targetCenter(target));
	}

	/**
	 * End point of a ray of the given range, shortened to the first block collider; fluids do not
	 * stop it.
	 */
	private static Vec3 blockAwareEndFrom(LivingEntity caster, Vec3 start, Vec3 look, double range) {
		if (caster.level() instanceof ServerLevel level) {
			Vec3 planned = start.add(look.scale(range));
			BlockHitResult blockHit = level.clip(new ClipContext(start, planned, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
			return blockHit.getType() == HitResult.Type.MISS ? planned : blockHit.getLocation();
		} else {
			return start.add(look.scale(range));
		}
	}

	/**
	 * A point 62 % up the body and 0.7 blocks ahead along look.
	 */
	private static Vec3 bodyFront(LivingEntity caster, Vec3 look) {
		return caster.position().add(0.0D, caster.getBbHeight() * 0.62D, 0.0D).add(look.scale(0.70D));
	}

	/**
	 * A point 0.45 blocks in front of the eyes and 0.18 lower.
	 */
	private static Vec3 hand(LivingEntity caster) {
		Vec3 look = safeLook(caster);
		return caster.getEyePosition(1.0F).add(look.scale(0.45D)).add(0.0D, -0.18D, 0.0D);
	}

	private static Vec3 kuyoReleasePoint(LivingEntity caster) {
		return hand(caster).add(safeLook(caster).scale(0.22D));
	}

	/**
	 * 55 % of the height above the feet; the aim point for ordinary bodies throughout.
	 */
	private static Vec3 targetCenter(LivingEntity target) {
		return target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
	}

	/**
	 * Look vector, or +Z when it is too short to normalize.
	 */
	private static Vec3 safeLook(LivingEntity caster) {
		return safeNormalize(caster.getLookAngle(), new Vec3(0.0D, 0.0D, 1.0D));
	}

	/**
	 * Null values and vectors shorter than 0.001 (squared 1e-6) return the fallback as given,
	 * without normalizing it.
	 */
	private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
		return value != null && !(value.lengthSqr() < 1.0E-6D) ? value.normalize() : fallback;
	}

	/**
	 * Horizontal unit vector of value; if that is near zero, of fallback; if both are, +Z. A
	 * straight-down look therefore takes the fallback's heading.
	 */
	private static Vec3 flatDirection(Vec3 value, Vec3 fallback) {
		Vec3 flat = new Vec3(value.x, 0.0D, value.z);
		if (flat.lengthSqr() < 1.0E-6D) {
			flat = new Vec3(fallback.x, 0.0D, fallback.z);
		}
		return flat.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.normalize();
	}

	/**
	 * Alive and in a server level; most scheduled tasks check this first.
	 */
	private static boolean isCasterActive(LivingEntity caster) {
		return caster != null && caster.isAlive() && caster.level() instanceof ServerLevel;
	}

	/**
	 * Target is alive, not the caster, not a spectator, in the same level and not on the caster's
	 * team according to ExplodeUtils.
	 */
	private static boolean isHostileTarget(LivingEntity caster, LivingEntity target) {
		return caster != null && target != null && target != caster && target.isAlive() && !target.isSpectator() && target.level() == caster.level() && !ExplodeUtils.isSameTeamOrSelf(caster, target);
	}

	/**
	 * Caster active, target alive, not on the caster's team, in the same level and within
	 * maxDistance of the caster as measured by CombatGeometry.
	 */
	private static boolean isTargetValid(LivingEntity caster, LivingEntity target, double maxDistance) {
		return isCasterActive(caster) && target != null && target.isAlive() && !ExplodeUtils.isSameTeamOrSelf(caster, target) && target.level() == caster.level() && CombatGeometry.distanceToSqr(target, caster) <= maxDistance * maxDistance;
	}

	/**
	 * Same checks as the Kuyo and Horin validity tests, with no distance limit.
	 */
	private static boolean isRikujokoroTargetValid(LivingEntity caster, LivingEntity target) {
		return isCasterActive(caster) && target != null && target.isAlive() && !target.isSpectator() && !ExplodeUtils.isSameTeamOrSelf(caster, target) && target.level() == caster.level();
	}

	private static boolean isKuyoTargetValid(LivingEntity caster, LivingEntity target) {
		return isCasterActive(caster) && target != null && target.isAlive() && !target.isSpectator() && !ExplodeUtils.isSameTeamOrSelf(caster, target) && target.level() == caster.level();
	}

	/**
	 * Cone hits. An ordinary body's centre must project between -0.4 and length + 0.8 along the
	 * axis, its box must lie within the cone radius at that point, and the hand must see it.
	 * Multipart bodies test each region against a disk swept with the same radius law.
	 */
	private static List<LivingEntity> tenranTargets(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end, Vec3 look) {
		List<LivingEntity> result = new ArrayList<>();
		Vec3 delta = end.subtract(start);
		// At least 0.5, so a point-blank block does not collapse the cone.
		double length = Math.max(0.5D, delta.length());
		Vec3 direction = safeNormalize(delta, look);
		AABB search = new AABB(start, end).inflate(TENRAN_END_RADIUS + 0.75D, TENRAN_END_RADIUS, TENRAN_END_RADIUS + 0.75D);
		for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, search, candidate -> isHostileTarget(caster, candidate))) {
			if (CombatGeometry.multipart(entity)) {
				if (CombatGeometry.regions(entity).stream()
						.anyMatch(region -> region.intersectsDiskSweep(start, direction, 0.0D, length, progress -> TENRAN_START_RADIUS + (TENRAN_END_RADIUS - TENRAN_START_RADIUS) * Math.sqrt(progress / length)))
						&& hasLine(level, caster, start, CombatGeometry.aimPoint(entity, start))) {
					result.add(entity);
				}
				continue;
			}
			Vec3 from = targetCenter(entity).subtract(start);
			double proj = from.dot(direction);
			if (proj < -0.4D || proj > length + 0.8D) {
				continue;
			}
			// Example: halfway along, ratio 0.5 gives 1.875 + 3.15 * 0.707, about 4.10 blocks.
			double ratio = Math.max(0.0D, Math.min(1.0D, proj / length));
			Vec3 nearest = start.add(direction.scale(proj));
			double radius = TENRAN_START_RADIUS + (TENRAN_END_RADIUS - TENRAN_START_RADIUS) * Math.sqrt(ratio);
			if (distanceSqToTarget(entity, nearest) <= radius * radius && hasLine(level, caster, start, targetCenter(entity))) {
				result.add(entity);
			}
		}
		return result;
	}

	/**
	 * Returns the pending Horin state if it is still valid; an expired deadline or an invalid
	 * target removes the entry and returns null.
	 */
	private static HorinState getActiveHorinState(LivingEntity caster) {
		if (caster == null || !(caster.level() instanceof ServerLevel level)) {
			return null;
		} else {
			HorinState state = HORIN_STATES.get(caster.getUUID());
			if (state == null) {
				return null;
			} else if (state.untilTick() < level.getGameTime()) {
				HORIN_STATES.remove(caster.getUUID());
				return null;
			} else {
				LivingEntity target = entityByUuid(level, state.targetId());
				if (!isHorinTargetValid(caster, target)) {
					HORIN_STATES.remove(caster.getUUID());
					return null;
				} else {
					return state;
				}
			}
		}
	}

	/**
	 * Resolves a UUID in this level to a living entity, or null.
	 */
	private static LivingEntity entityByUuid(ServerLevel level, UUID id) {
		if (level == null || id == null) {
			return null;
		} else {
			Entity entity = level.getEntity(id);
			return entity instanceof LivingEntity living ? living : null;
		}
	}

	/**
	 * Stage 1 expects rikujokoro and stage 2 expects senju_koten_taiho; any other id clears the
	 * combo. Any other stage number expects nothing and always clears.
	 */
	private static void clearKuyoComboIfUnexpectedUse(LivingEntity caster, String id) {
		int stage = currentKuyoComboStage(caster);
		if (stage <= 0) {
			return;
		}
		String expected = stage == 1 ? "rikujokoro" : stage == 2 ? "senju_koten_taiho" : "";
		if (!expected.equals(id)) {
			clearKuyoCombo(caster);
		}
	}

	/**
	 * Current combo stage, 0 when there is none; expired windows and invalid targets are removed
	 * here.
	 */
	private static int currentKuyoComboStage(LivingEntity caster) {
		if (caster == null || !(caster.level() instanceof ServerLevel level)) {
			return 0;
		}
		KuyoComboState state = KUYO_COMBO_STATES.get(caster.getUUID());
		if (state == null) {
			return 0;
		}
		LivingEntity target = entityByUuid(level, state.targetId());
		if (state.untilTick() <= level.getGameTime() || !isKuyoTargetValid(caster, target)) {
			KUYO_COMBO_STATES.remove(caster.getUUID());
			return 0;
		}
		return state.stage();
	}

	/**
	 * Returns the state only when its stage matches, running the validity check again.
	 */
	private static KuyoComboState getKuyoComboState(LivingEntity caster, int stage) {
		return currentKuyoComboStage(caster) == stage ? KUYO_COMBO_STATES.get(caster.getUUID()) : null;
	}

	/**
	 * Starts stage 1 with a 60-tick window and the hit time set to now.
	 */
	private static void beginKuyoCombo(LivingEntity caster, LivingEntity target) {
		if (caster == null || !(caster.level() instanceof ServerLevel level) || target == null) {
			return;
		}
		long now = level.getGameTime();
		KUYO_COMBO_STATES.put(caster.getUUID(), new KuyoComboState(target.getUUID(), 1, now + KUYO_COMBO_WINDOW_TICKS, now));
	}

	/**
	 * Keeps the original Kuyo hit time so later stages measure from it; a missing or zero hit time
	 * is replaced by now.
	 */
	private static void advanceKuyoCombo(LivingEntity caster, LivingEntity target, int stage) {
		if (caster == null || !(caster.level() instanceof ServerLevel level) || target == null) {
			return;
		}
		KuyoComboState previous = KUYO_COMBO_STATES.get(caster.getUUID());
		long hitTime = previous != null && previous.hitTime() > 0L ? previous.hitTime() : level.getGameTime();
		KUYO_COMBO_STATES.put(caster.getUUID(), new KuyoComboState(target.getUUID(), stage, level.getGameTime() + KUYO_COMBO_WINDOW_TICKS, hitTime));
	}

	private static void clearKuyoCombo(LivingEntity caster) {
		if (caster != null) {
			KUYO_COMBO_STATES.remove(caster.getUUID());
		}
	}

	/**
	 * Horin's target picker looks along the 14-block eye line, skipping ignored. A candidate's
	 * point must project between 0.2 and 14 blocks, lie within 1.5 + half its width of the line
	 * and be visible; the lowest score wins.
	 */
	private static LivingEntity findHorinTarget(LivingEntity caster, LivingEntity ignored) {
		if (caster.level() instanceof ServerLevel level) {
			Vec3 eye = caster.getEyePosition(1.0F);
			Vec3 look = safeLook(caster);
			Vec3 end = blockAwareEndFrom(caster, eye, look, HORIN_RANGE);
			AABB search = new AABB(eye, end).inflate(2.5D, 2.0D, 2.5D);
			LivingEntity best = null;
			double bestScore = Double.POSITIVE_INFINITY;
			for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, search, candidate -> candidate != ignored && isHostileTarget(caster, candidate))) {
				Vec3 point = CombatGeometry.multipart(entity) ? CombatGeometry.clip(entity, eye, end, HORIN_TARGET_FORGIVENESS).orElse(null) : targetCenter(entity);
				if (point == null) {
					continue;
				}
				Vec3 delta = point.subtract(eye);
				double proj = delta.dot(look);
				if (proj < 0.2D || proj > HORIN_RANGE) {
					continue;
				}
				Vec3 nearest = eye.add(look.scale(proj));
				double allowed = HORIN_TARGET_FORGIVENESS + entity.getBbWidth() * 0.5D;
				double lineScore = point.distanceToSqr(nearest);
				if (lineScore > allowed * allowed || !hasLine(level, caster, eye, point)) {
					continue;
				}
				// Distance from the line dominates: a body 1 block off the line at 10 blocks
				// scores 8.6, while one on the line at 14 blocks scores 0.84.
				double score = lineScore * 8.0D + proj * 0.06D;
				if (score < bestScore) {
					bestScore = score;
					best = entity;
				}
			}
			return best;
		} else {
			return null;
		}
	}

	/**
	 * The recast needs the first target still valid and a second, different target. It then clears
	 * the pending state, starts the slam cue from the recast mark, holds the caster for 51 ticks,
	 * grabs the second target after 6 ticks and schedules the slam.
	 */
	private static CastResult finishHorinRecast(LivingEntity caster, HorinState state) {
		ServerLevel level = (ServerLevel) caster.level();
		LivingEntity first = entityByUuid(level, state.targetId());
		if (!isHorinTargetValid(caster, first)) {
			HORIN_STATES.remove(caster.getUUID());
			return CastResult.FAIL;
		}
		LivingEntity second = findHorinTarget(caster, first);
		if (second == null || second == first) {
			// The pending state is kept, so the caster can aim again within the window.
			return CastResult.fail("Horin needs a second target.");
		}
		HORIN_STATES.remove(caster.getUUID());
		// The extra 17 keeps the slam serial apart from a first-cast serial made on the same tick
		// by the same caster.
		long castSerial = level.getGameTime() * 31L + caster.getId() + 17L;
		KidoCues.cast(caster, "horin", caster.position(), caster.getYRot(), caster.getXRot(), second.position(), second, HORIN_LAB_RECAST_TICK);
		KidoCues.clip(caster, "kido_horin_slam", HORIN_LAB_RECAST_TICK + 2, 0);
		beginHorinCasterControl(caster, castSerial, HORIN_CONTROL_TICKS);
		// First target held for 36 - 19 + 2 = 19 ticks.
		CombatControlService.applyHardCc(first, HORIN_LAB_RECAST_TICK - HORIN_GRAB_TICK + 2, true, "kido_horin_link");
		KendoScheduler.runLater(level, HORIN_SECOND_GRAB_TICK, () -> {
			if (!isHorinTargetValid(caster, second) || !KidoBakudoHit.land(caster, second, targetCenter(second), 0.0F)) {
				// Marks the slam as aborted; every slam task from here on returns early.
				HORIN_ABORTED.add(castSerial);
				KidoCues.cancel(caster, "horin");
				return;
			}
			// Second target held for 51 - 36 - 2 = 13 ticks.
			CombatControlService.applyHardCc(second, HORIN_CONTROL_TICKS - HORIN_LAB_RECAST_TICK - 2, true, "kido_horin_link");
		});
		scheduleHorinSlam(level, caster, first, second, castSerial);
		return CastResult.success(CD_HORIN_FINISH);
	}

	private static boolean isHorinTargetValid(LivingEntity caster, LivingEntity target) {
		return isCasterActive(caster) && target != null && target.isAlive() && !target.isSpectator() && !ExplodeUtils.isSameTeamOrSelf(caster, target) && target.level() == caster.level();
	}

	/**
	 * Holds the caster still and invulnerable on every tick for the given length. The
	 * invulnerability flag is captured at the start and restored on the last tick.
	 */
	private static void beginHorinCasterControl(LivingEntity caster, long serial, int ticks) {
		if (ticks <= 0 || !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		UUID casterId = caster.getUUID();
		boolean previousInvulnerability = caster.isInvulnerable();
		CombatControlService.applyHardCc(caster, ticks, true, "kido_horin_caster");
		for (int tick = 1; tick <= ticks; tick++) {
			int controlTick = tick;
			KendoScheduler.runLater(level, controlTick, () -> {
				LivingEntity current = entityByUuid(level, casterId);
				if (current == null || !current.isAlive()) {
					// If the caster cannot be found on the last tick, the flag is restored on the
					// captured entity object.
					if (controlTick >= ticks) {
						caster.setInvulnerable(previousInvulnerability);
					}
					return;
				}
				// Hold the caster still and invulnerable through the slam,
				// restoring the previous invulnerability on the last tick.
				current.setInvulnerable(true);
				current.setDeltaMovement(0.0D, 0.0D, 0.0D);
				current.fallDistance = 0.0F;
				current.hurtMarked = true;
				if (controlTick >= ticks) {
					current.setInvulnerable(previousInvulnerability);
					current.fallDistance = 0.0F;
				}
			});
		}
	}

	/**
	 * Per-tick slam driver for ticks 0 to 47 after the recast. It idles while the rope animates,
	 * then pulls both targets for five ticks toward a point 68 % of the way from the caster to
	 * their midpoint, then lands the impact, then reinforces the launch for four ticks.
	 */
	private static void scheduleHorinSlam(ServerLevel level, LivingEntity caster, LivingEntity first, LivingEntity second, long castSerial) {
		final Vec3[] firstDrawback = new Vec3[1];
		final Vec3[] secondDrawback = new Vec3[1];
		final Vec3[] slamFromCaster = new Vec3[1];
		// slamStart = 12 + 0 = 12 and finalTick = 12 + 5 + 30 = 47.
		int slamStart = HORIN_ROPE_ANIMATION_TICKS + HORIN_TARGET_DRAWBACK_TICKS;
		int finalTick = slamStart + HORIN_SLAM_TICKS + HORIN_AIR_TICKS;
		for (int tick = 0; tick <= finalTick; tick++) {
			int slamTick = tick;
			KendoScheduler.runLater(level, slamTick, () -> {
				// The final task removes the aborted serial from the set.
				if (HORIN_ABORTED.contains(castSerial)) {
					if (slamTick >= finalTick) {
						HORIN_ABORTED.remove(castSerial);
					}
					return;
				}
				// If either target becomes invalid, the remaining ticks do nothing.
				if (!isHorinTargetValid(caster, first) || !isHorinTargetValid(caster, second)) {
					return;
				}
				Vec3 hand = hand(caster);
				if (slamTick < HORIN_ROPE_ANIMATION_TICKS) {
					first.fallDistance = 0.0F;
					second.fallDistance = 0.0F;
					return;
				}
				int actionTick = slamTick - HORIN_ROPE_ANIMATION_TICKS;
				Vec3 center = targetCenter(first).add(targetCenter(second)).scale(0.5D);
				if (actionTick < HORIN_TARGET_DRAWBACK_TICKS) {
					if (firstDrawback[0] == null || secondDrawback[0] == null) {
						setHorinDrawbackPoints(caster, first, second, firstDrawback, secondDrawback);
					}
					pullHorinTargetToward(first, firstDrawback[0], HORIN_TARGET_DRAWBACK_SPEED, 0.45D, 0.55D);
					pullHorinTargetToward(second, secondDrawback[0], HORIN_TARGET_DRAWBACK_SPEED, 0.45D, 0.55D);
					return;
				}
				int slamPullTick = actionTick - HORIN_TARGET_DRAWBACK_TICKS;
				// Fixed on the first pull tick from the caster's feet and the targets' midpoint at
				// that moment, at the midpoint's height.
				if (slamFromCaster[0] == null) {
					Vec3 player = caster.position();
					slamFromCaster[0] = new Vec3(player.x + (center.x - player.x) * 0.68D, center.y, player.z + (center.z - player.z) * 0.68D);
				}
				if (slamPullTick < HORIN_SLAM_TICKS) {
					pullHorinTargetToward(first, slamFromCaster[0]);
					pullHorinTargetToward(second, slamFromCaster[0]);
					return;
				}
				// Impact tick, 17 ticks after the recast: both targets are placed side by side at
				// the slam point, take 8 each and are launched.
				if (slamPullTick == HORIN_SLAM_TICKS) {
					settleHorinImpactTargets(first, second, slamFromCaster[0]);
					damage(caster, first, HORIN_DAMAGE);
					damage(caster, second, HORIN_DAMAGE);
					launchHorinTarget(first, slamFromCaster[0]);
					launchHorinTarget(second, slamFromCaster[0]);
					return;
				}
				first.fallDistance = 0.0F;
				second.fallDistance = 0.0F;
				// Four follow-up ticks stop the upward speed from decaying too fast.
				if (slamPullTick > HORIN_SLAM_TICKS && slamPullTick <= HORIN_SLAM_TICKS + 4) {
					reinforceHorinLaunch(first, slamPullTick - HORIN_SLAM_TICKS);
					reinforceHorinLaunch(second, slamPullTick - HORIN_SLAM_TICKS);
				}
			});
		}
	}

	/**
	 * Hainawa continues only while the target is valid within maxDistance and the caster is not
	 * under hard CC.
	 */
	private static boolean canContinueHainawa(LivingEntity caster, LivingEntity target, double maxDistance) {
		return isTargetValid(caster, target, maxDistance) && !CombatControlService.isHardCc(caster);
	}

	private static boolean pullHainawaTarget(LivingEntity caster, LivingEntity target, int elapsedTicks) {
		Vec3 combatPoint = hainawaComboPoint(caster, target);
		Vec3 toCaster = combatPoint.subtract(target.position());
		double horizontalDistanceSq = toCaster.x * toCaster.x + toCaster.z * toCaster.z;
		double arrivalDistance = Math.max(0.48D, target.getBbWidth() * 0.24D + 0.28D);
		if (horizontalDistanceSq <= arrivalDistance * arrivalDistance) {
			target.setDeltaMovement(0.0D, target.getDeltaMovement().y, 0.0D);
			target.hurtMarked = true;
			target.fallDistance = 0.0F;
			return true;
		}

		Vec3 horizontal = flatDirection(toCaster, safeLook(caster));
		double distance = Math.sqrt(horizontalDistanceSq);
		boolean inRopeYank = elapsedTicks <= 4;
		double maxSpeed = inRopeYank ? HAINAWA_INITIAL_PULL_SPEED : HAINAWA_PULL_SPEED;
		double minSpeed = inRopeYank ? 0.78D : 0.54D;
		double distanceGain = inRopeYank ? 0.72D : 0.54D;
		double horizontalSpeed = Math.min(maxSpeed, Math.max(minSpeed, distance * distanceGain));
		// Keep the target's own vertical motion unless the height gap is large.
		double verticalSpeed = target.getDeltaMovement().y;
		double heightDelta = combatPoint.y - target.getY();
		if (Math.abs(heightDelta) > 0.45D) {
			verticalSpeed = Math.max(-0.16D, Math.min(0.22D, heightDelta * 0.12D));
		} else if (target.onGround()) {
			verticalSpeed = Math.max(verticalSpeed, 0.035D);
		}
		target.setDeltaMovement(horizontal.x * horizontalSpeed, verticalSpeed, horizontal.z * horizontalSpeed);
		target.hurtMarked = true;
		target.fallDistance = 0.0F;
		return false;
	}

	private static Vec3 hainawaComboPoint(LivingEntity caster, LivingEntity target) {
		Vec3 look = flatDirection(safeLook(caster), new Vec3(0.0D, 0.0D, 1.0D));
		double distance = Math.max(1.05D, Math.min(1.45D, 1.05D + target.getBbWidth() * 0.32D));
		return caster.position().add(look.scale(distance));
	}

	/**
	 * Stops the target dead at the end of the pull.
	 */
	private static void finishHainawaPull(LivingEntity target) {
		target.setDeltaMovement(0.0D, 0.0D, 0.0D);
		target.hurtMarked = true;
		target.fallDistance = 0.0F;
	}

	private static void setHorinDrawbackPoints(LivingEntity caster, LivingEntity first, LivingEntity second, Vec3[] firstDrawback, Vec3[] secondDrawback) {
		Vec3 firstCenter = targetCenter(first);
		Vec3 secondCenter = targetCenter(second);
		Vec3 fallback = rightVector(safeLook(caster));
		Vec3 direction = flatDirection(firstCenter.subtract(secondCenter), fallback);
		firstDrawback[0] = firstCenter.add(direction.scale(HORIN_TARGET_DRAWBACK_DISTANCE));
		secondDrawback[0] = secondCenter.subtract(direction.scale(HORIN_TARGET_DRAWBACK_DISTANCE));
	}

	/**
	 * Places the two targets on either side of the impact along their current axis. The separation
	 * is 0.18 of their summed widths, clamped to 0.18..0.45, so two 0.6-wide bodies sit 0.216 from
	 * the centre; neither is moved below its current height.
	 */
	private static void settleHorinImpactTargets(LivingEntity first, LivingEntity second, Vec3 impact) {
		Vec3 axis = flatDirection(first.position().subtract(second.position()), new Vec3(1.0D, 0.0D, 0.0D));
		double separation = Math.max(0.18D, Math.min(0.45D, (first.getBbWidth() + second.getBbWidth()) * 0.18D));
		Vec3 firstPosition = impact.add(axis.scale(separation));
		Vec3 secondPosition = impact.subtract(axis.scale(separation));
		first.teleportTo(firstPosition.x, Math.max(first.getY(), firstPosition.y - first.getBbHeight() * 0.52D), firstPosition.z);
		second.teleportTo(secondPosition.x, Math.max(second.getY(), secondPosition.y - second.getBbHeight() * 0.52D), secondPosition.z);
		first.setDeltaMovement(Vec3.ZERO);
		second.setDeltaMovement(Vec3.ZERO);
		first.hurtMarked = true;
		second.hurtMarked = true;
		first.fallDistance = 0.0F;
		second.fallDistance = 0.0F;
	}

	/**
	 * Slam pull with a maximum of 2.85, a minimum of 0.70 and a gain of 0.55 per tick.
	 */
	private static void pullHorinTargetToward(LivingEntity target, Vec3 destination) {
		pullHorinTargetToward(target, destination, HORIN_SLAM_PULL_SPEED, 0.70D, 0.55D);
	}

	/**
	 * Moves the target's centre toward destination by min(distance, clamp(distance * gain, min,
	 * max)), so the last step lands exactly, and within 0.18 it only stops horizontal motion. The
	 * vertical step is clamped to -0.12..0.36. Example: 4 blocks away gives 2.2, and 0.5 away
	 * gives 0.5.
	 */
	private static void pullHorinTargetToward(LivingEntity target, Vec3 destination, double maxSpeed, double minSpeed, double distanceGain) {
		Vec3 toDestination = destination.subtract(targetCenter(target));
		double distance = toDestination.length();
		if (distance < 0.18D) {
			target.setDeltaMovement(0.0D, Math.max(target.getDeltaMovement().y, 0.03D), 0.0D);
			target.hurtMarked = true;
			target.fallDistance = 0.0F;
			return;
		}
		Vec3 direction = safeNormalize(toDestination, Vec3.ZERO);
		double speed = Math.min(distance, Math.min(maxSpeed, Math.max(minSpeed, distance * distanceGain)));
		Vec3 next = new Vec3(direction.x * speed, Math.max(-0.12D, Math.min(0.36D, direction.y * speed)), direction.z * speed);
		carryTarget(target, target.position().add(next));
	}

	/**
	 * Moves an entity straight to destination in one step, then zeroes its motion and clears fall
	 * distance. Players are teleported; other entities get setPos.
	 */
	private static void carryTarget(LivingEntity target, Vec3 destination) {
		if (target == null || !target.isAlive() || !(target.level() instanceof ServerLevel level)) {
			return;
		}
		AABB nextBox = target.getBoundingBox().move(destination.subtract(target.position()));
		if (!level.noCollision(target, nextBox)) {
			return; // Kido stops before terrain instead of displacing the target through a wall.
		}
		// Relative X_ROT and Y_ROT with zero deltas leave the player's view angles unchanged.
		if (target instanceof ServerPlayer player) {
			player.teleportTo(level, destination.x, destination.y, destination.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0F, 0.0F, false);
		} else {
			target.setPos(destination.x, destination.y, destination.z);
		}
		target.setDeltaMovement(Vec3.ZERO);
		target.hurtMarked = true;
		target.fallDistance = 0.0F;
	}

	/**
	 * The launch goes mostly straight up at 1.05, with 0.16 horizontally away from the impact.
	 */
	private static void launchHorinTarget(LivingEntity target, Vec3 impactCenter) {
		if (!target.isAlive()) {
			return;
		}
		releaseHorinTargetForLaunch(target);
		Vec3 horizontal = flatDirection(target.position().subtract(impactCenter), new Vec3(0.0D, 0.0D, 1.0D));
		target.setDeltaMovement(horizontal.x * 0.16D, HORIN_LAUNCH_POWER, horizontal.z * 0.16D);
		target.hurtMarked = true;
		target.fallDistance = 0.0F;
	}

	/**
	 * Removes hard CC and movement locks before launch velocity is set, and locks abilities for 30
	 * ticks.
	 */
	private static void releaseHorinTargetForLaunch(LivingEntity target) {
		CombatControlService.clearType(target, CombatControlType.HARD_CC);
		CombatControlService.clearMovementLock(target);
		CombatControlService.lockAbilities(target, 30);
	}

	/**
	 * Raises the upward speed to max(0.34, 1.05 - 0.16 * tick) when it has fallen below that:
	 * 0.89, 0.73, 0.57 and 0.41 for ticks 1 to 4.
	 */
	private static void reinforceHorinLaunch(LivingEntity target, int tick) {
		if (target == null || !target.isAlive()) {
			return;
		}
		releaseHorinTargetForLaunch(target);
		Vec3 motion = target.getDeltaMovement();
		double desiredUpward = Math.max(0.34D, HORIN_LAUNCH_POWER - tick * 0.16D);
		if (motion.y < desiredUpward) {
			target.setDeltaMovement(motion.x, desiredUpward, motion.z);
			target.hurtMarked = true;
		}
		target.fallDistance = 0.0F;
	}

	/**
	 * Removes the trap keys; once the active flag is gone, isFushibiArmed and isFushibiSerial both
	 * return false.
	 */
	private static void clearFushibi(LivingEntity caster) {
		if (caster == null) {
			return;
		}
		CompoundTag data = caster.getPersistentData();
		data.remove(FUSHIBI_CHARGING);
		data.remove(FUSHIBI_CHARGE_UNTIL);
		data.remove(FUSHIBI_ACTIVE);
		data.remove(FUSHIBI_UNTIL);
		data.remove(FUSHIBI_SERIAL);
		data.remove(FUSHIBI_X);
		data.remove(FUSHIBI_Y);
		data.remove(FUSHIBI_Z);
	}

	/**
	 * The blast places twelve rotated terrain impacts around the trap centre. Then every hostile
	 * within 12 blocks of the centre raised 0.9, widened by half the target's width, takes 14
	 * damage and an outward push.
	 */
	private static void detonateFushibi(LivingEntity caster, Vec3 center, long castTick, float yaw) {
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 hitCenter = center.add(0.0D, 0.9D, 0.0D);
		// The rotation angle is 180 - yaw, in radians.
		double rad = Math.toRadians(180.0D - yaw), cos = Math.cos(rad), sin = Math.sin(rad);
		for (int i = 0; i < FUSHIBI_ANCHORS.length; i++) { // knot anchors rotated by the cast yaw
			double x = FUSHIBI_ANCHORS[i][0], z = FUSHIBI_ANCHORS[i][1];
			// Each anchor gets its own id: cast tick * 64 + 1 + index.
			MoveDestruction.impact(level, caster, "kido_fushibi", castTick * 64L + 1L + i, center.add(x * cos + z * sin, 0.0D, -x * sin + z * cos), 2.2D, 2);
		}
		AABB area = new AABB(hitCenter, hitCenter).inflate(FUSHIBI_RADIUS, 6.0D, FUSHIBI_RADIUS);
		for (LivingEntity target : CombatGeometry.livingEntities(level, caster, area, entity -> isHostileTarget(caster, entity))) {
			if (CombatGeometry.multipart(target)
					? !CombatGeometry.intersectsSphere(target, hitCenter, FUSHIBI_RADIUS)
					: targetCenter(target).distanceToSqr(hitCenter) > (FUSHIBI_RADIUS + target.getBbWidth() * 0.5D) * (FUSHIBI_RADIUS + target.getBbWidth() * 0.5D)) {
				continue;
			}
			damage(caster, target, FUSHIBI_DAMAGE);
			Vec3 push = flatDirection(target.position().subtract(hitCenter), safeLook(caster));
			addMotion(target, push.x * 0.7D, 0.25D, push.z * 0.7D);
		}
	}

	private static void applyFushibiSlow(LivingEntity caster, Vec3 center) {
		ServerLevel level = (ServerLevel) caster.level();
		AABB area = new AABB(center, center).inflate(FUSHIBI_RADIUS, 6.0D, FUSHIBI_RADIUS);
		for (LivingEntity target : CombatGeometry.livingEntities(level, caster, area, entity -> isHostileTarget(caster, entity))) {
			if (CombatGeometry.multipart(target)
					? CombatGeometry.intersectsSphere(target, center, FUSHIBI_RADIUS)
					: targetCenter(target).distanceToSqr(center) <= (FUSHIBI_RADIUS + target.getBbWidth() * 0.5D) * (FUSHIBI_RADIUS + target.getBbWidth() * 0.5D)) {
				target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, FUSHIBI_PULSE_INTERVAL + 8, 0, false, false, true), caster);
			}
		}
	}

	/**
	 * Returns the direct entity if present, otherwise the attributed entity, or null when there is
	 * neither.
	 */
	private static Entity incomingSource(DamageSource source) {
		if (source == null) {
			return null;
		}
		Entity direct = source.getDirectEntity();
		return direct != null ? direct : source.getEntity();
	}

	/**
	 * Stores a deadline and a normalized facing under the given keys.
	 */
	private static void storeDefense(LivingEntity defender, String untilKey, String xKey, String yKey, String zKey, long until, Vec3 direction) {
		CompoundTag data = defender.getPersistentData();
		Vec3 front = safeNormalize(direction, safeLook(defender));
		data.putLong(untilKey, until);
		data.putDouble(xKey, front.x);
		data.putDouble(yKey, front.y);
		data.putDouble(zKey, front.z);
	}

	/**
	 * An attack is in front when the source's mid-height point, seen from the defender's feet and
	 * flattened, has a dot product above 0.05 with the defender's current flat look, about 87
	 * degrees to either side. The stored cast direction is used only when the current look is
	 * vertical. A source at the defender's own position counts as in front.
	 */
	private static boolean isAttackInCurrentFront(LivingEntity defender, Entity source) {
		Vec3 front = flatDirection(safeLook(defender), storedDir(defender.getPersistentData(), ENKOSEN_X, ENKOSEN_Y, ENKOSEN_Z));
		Vec3 toSource = source.position().add(0.0D, source.getBbHeight() * 0.5D, 0.0D).subtract(defender.position());
		if (toSource.lengthSqr() < 0.001D) {
			return true;
		}
		return flatDirection(toSource, front).dot(front) > 0.05D;
	}

	private static Vec3 enkosenShieldCenter(LivingEntity defender, Vec3 direction) {
		Vec3 front = safeNormalize(direction, safeLook(defender));
		return defender.position().add(0.0D, defender.getBbHeight() * 0.62D, 0.0D).add(front.scale(ENKOSEN_SHIELD_OFFSET));
	}

	/**
	 * Ends the shield and plays its end clip.
	 */
	private static void shatterEnkosen(LivingEntity defender, float volume, float pitch) {
		if (defender == null || !(defender.level() instanceof ServerLevel level)) {
			return;
		}
		CompoundTag data = defender.getPersistentData();
		flatDirection(safeLook(defender), storedDir(data, ENKOSEN_X, ENKOSEN_Y, ENKOSEN_Z));
		clearEnkosenDefense(defender, false);
		KidoCues.clip(defender, "kido_enkosen_end", 9, 0);
	}

	/**
	 * Removes the shield deadline and direction, so onIncomingDamage and the scheduled hold and
	 * expiry tasks stop acting on it.
	 */
	private static void clearEnkosenDefense(LivingEntity defender, boolean withParticles) {
		if (defender == null) {
			return;
		}
		CompoundTag data = defender.getPersistentData();
		data.remove(ENKOSEN_UNTIL);
		data.remove(ENKOSEN_X);
		data.remove(ENKOSEN_Y);
		data.remove(ENKOSEN_Z);
	}

	/**
	 * Starts a conjure: stores the serial and a deadline of now + 30, and clears any interrupted
	 * mark.
	 */
	private static void beginDankuConjure(LivingEntity caster, long serial) {
		CompoundTag data = caster.getPersistentData();
		data.putLong(DANKU_CAST_SERIAL, serial);
		data.putLong(DANKU_CAST_UNTIL, ((ServerLevel) caster.level()).getGameTime() + DANKU_CONJURE_TICKS);
		data.remove(DANKU_INTERRUPTED_SERIAL);
	}

	/**
	 * The conjure continues while the caster is active, the serial matches, the deadline has not
	 * passed and this serial has not been interrupted.
	 */
	private static boolean canContinueDankuConjure(LivingEntity caster, long serial) {
		if (!isCasterActive(caster)) {
			return false;
		}
		CompoundTag data = caster.getPersistentData();
		long now = ((ServerLevel) caster.level()).getGameTime();
		return getLong(data, DANKU_CAST_SERIAL) == serial && getLong(data, DANKU_CAST_UNTIL) >= now && getLong(data, DANKU_INTERRUPTED_SERIAL) != serial;
	}

	/**
	 * Called for every incoming hit. If a conjure is running and within its deadline, it marks the
	 * serial interrupted, lifts the freeze and ability lock that end by the deadline, and clears
	 * the conjure.
	 */
	private static void interruptDankuConjure(LivingEntity caster, long now) {
		if (caster == null || caster.level().isClientSide()) {
			return;
		}
		CompoundTag data = caster.getPersistentData();
		long serial = getLong(data, DANKU_CAST_SERIAL);
		long until = getLong(data, DANKU_CAST_UNTIL);
		// A missing serial reads as 0, which means no conjure is running.
		if (serial == 0L || until < now) {
			return;
		}
		data.putLong(DANKU_INTERRUPTED_SERIAL, serial);
		releaseDankuFreeze(caster, until);
		// Taking damage while conjuring cancels the wall and frees the caster.
		clearDankuConjure(caster, serial);
	}

	/**
	 * Serial 0 clears unconditionally; any other serial clears only the keys that still belong to
	 * it.
	 */
	private static void clearDankuConjure(LivingEntity caster, long expectedSerial) {
		if (caster == null || caster.level().isClientSide()) {
			return;
		}
		CompoundTag data = caster.getPersistentData();
		if (expectedSerial == 0L || getLong(data, DANKU_CAST_SERIAL) == expectedSerial) {
			data.remove(DANKU_CAST_SERIAL);
			data.remove(DANKU_CAST_UNTIL);
		}
		if (expectedSerial == 0L || getLong(data, DANKU_INTERRUPTED_SERIAL) == expectedSerial) {
			data.remove(DANKU_INTERRUPTED_SERIAL);
		}
	}

	/**
	 * Turns a completed conjure into the wall. It stores the facing, the wall centre, a deadline
	 * of now + 100 and the previous invulnerability, then makes the caster invulnerable, holds it
	 * with hard CC and schedules the per-tick maintenance.
	 */
	private static void activateDanku(LivingEntity caster, long serial) {
		if (!canContinueDankuConjure(caster, serial)) {
			clearDankuConjure(caster, serial);
			return;
		}
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 front = flatDirection(safeLook(caster), new Vec3(0.0D, 0.0D, 1.0D));
		Vec3 center = dankuWallCenter(caster, front);
		long until = level.getGameTime() + DANKU_ACTIVE_TICKS;
		CompoundTag data = caster.getPersistentData();
		// Conjure keys are cleared before the wall keys are written; from here the active serial
		// is the identity.
		clearDankuConjure(caster, serial);
		data.putLong(DANKU_ACTIVE_SERIAL, serial);
		data.putLong(DANKU_UNTIL, until);
		data.putDouble(DANKU_X, front.x);
		data.putDouble(DANKU_Y, front.y);
		data.putDouble(DANKU_Z, front.z);
		data.putDouble(DANKU_CENTER_X, center.x);
		data.putDouble(DANKU_CENTER_Y, center.y);
		data.putDouble(DANKU_CENTER_Z, center.z);
		data.putBoolean(DANKU_PREV_INVULN, caster.isInvulnerable());
		caster.setInvulnerable(true);
		CombatControlService.applyHardCc(caster, DANKU_ACTIVE_TICKS, true, "kido_danku_active");
		scheduleDankuActiveControl(level, caster.getUUID(), serial);
	}

	/**
	 * On ticks 1 to 100, keeps the caster invulnerable and still while the active serial matches.
	 * The last tick, or a passed deadline, ends the wall with its end clip.
	 */
	private static void scheduleDankuActiveControl(ServerLevel level, UUID casterId, long serial) {
		for (int tick = 1; tick <= DANKU_ACTIVE_TICKS; tick++) {
			int stage = tick;
			KendoScheduler.runLater(level, stage, () -> {
				LivingEntity caster = entityByUuid(level, casterId);
				if (caster == null) {
					return;
				}
				CompoundTag data = caster.getPersistentData();
				if (getLong(data, DANKU_ACTIVE_SERIAL) != serial) {
					return;
				}
				if (getLong(data, DANKU_UNTIL) <= level.getGameTime() || stage >= DANKU_ACTIVE_TICKS) {
					clearDankuDefense(caster, serial, true);
					return;
				}
				caster.setInvulnerable(true);
				caster.setDeltaMovement(0.0D, 0.0D, 0.0D);
				caster.fallDistance = 0.0F;
				caster.hurtMarked = true;
				if (stage % 5 == 0) {
					storedDir(data, DANKU_X, DANKU_Y, DANKU_Z);
				}
			});
		}
	}

	/**
	 * Ends a wall; a non-zero serial ends only that wall. It restores the saved invulnerability,
	 * releases freezes that end by the wall deadline, removes all wall keys, then clears conjure
	 * keys for the same serial (all of them when the serial is 0).
	 */
	private static void clearDankuDefense(LivingEntity caster, long expectedSerial, boolean withParticles) {
		if (caster == null || caster.level().isClientSide()) {
			return;
		}
		CompoundTag data = caster.getPersistentData();
		if (expectedSerial != 0L && getLong(data, DANKU_ACTIVE_SERIAL) != expectedSerial) {
			return;
		}
		long until = getLong(data, DANKU_UNTIL);
		// wasActive decides whether the end clip plays.
		boolean wasActive = until > 0L || getLong(data, DANKU_ACTIVE_SERIAL) != 0L;
		if (withParticles && wasActive) {
			KidoCues.clip(caster, "kido_danku_end", 8, 0);
		}
		if (data.contains(DANKU_PREV_INVULN)) {
			caster.setInvulnerable(getBoolean(data, DANKU_PREV_INVULN));
		}
		if (until > 0L) {
			releaseDankuFreeze(caster, until);
		}
		data.remove(DANKU_UNTIL);
		data.remove(DANKU_ACTIVE_SERIAL);
		data.remove(DANKU_X);
		data.remove(DANKU_Y);
		data.remove(DANKU_Z);
		data.remove(DANKU_CENTER_X);
		data.remove(DANKU_CENTER_Y);
		data.remove(DANKU_CENTER_Z);
		data.remove(DANKU_PREV_INVULN);
		clearDankuConjure(caster, expectedSerial);
	}

	/**
	 * Clears hard CC and the ability lock only if they end at or before expectedUntil, so longer
	 * control from other sources survives. With an end of 1100, hard CC to 1100 is cleared but
	 * hard CC to 1200 stays.
	 */
	private static void releaseDankuFreeze(LivingEntity caster, long expectedUntil) {
		if (caster == null) {
			return;
		}
		long hardCcUntil = CombatControlService.getControlUntil(caster, CombatControlType.HARD_CC);
		if (hardCcUntil > 0L && hardCcUntil <= expectedUntil) {
			CombatControlService.clearType(caster, CombatControlType.HARD_CC);
		}
		long abilityUntil = CombatControlService.getAbilityLockUntil(caster);
		if (abilityUntil > 0L && abilityUntil <= expectedUntil) {
			CombatControlService.clearAbilityLock(caster);
		}
	}

	/**
	 * A point 4 blocks above the feet and 2.2 blocks ahead horizontally.
	 */
	private static Vec3 dankuWallCenter(LivingEntity caster, Vec3 front) {
		Vec3 direction = flatDirection(front, new Vec3(0.0D, 0.0D, 1.0D));
		return caster.position().add(0.0D, 4.0D, 0.0D).add(direction.scale(DANKU_WALL_OFFSET));
	}

	private static Vec3 storedDankuCenter(LivingEntity caster, CompoundTag data, Vec3 front) {
		if (data.contains(DANKU_CENTER_X) && data.contains(DANKU_CENTER_Y) && data.contains(DANKU_CENTER_Z)) {
			return new Vec3(getDouble(data, DANKU_CENTER_X, caster.getX()), getDouble(data, DANKU_CENTER_Y, caster.getY() + 4.0D), getDouble(data, DANKU_CENTER_Z, caster.getZ()));
		}
		return dankuWallCenter(caster, front);
	}

	/**
	 * The stored direction, with missing components read as (0, 0, 1), normalized with +Z as the
	 * fallback.
	 */
	private static Vec3 storedDir(CompoundTag data, String xKey, String yKey, String zKey) {
		return safeNormalize(new Vec3(getDouble(data, xKey, 0.0D), getDouble(data, yKey, 0.0D), getDouble(data, zKey, 1.0D)), new Vec3(0.0D, 0.0D, 1.0D));
	}

	/**
	 * The anchor is raised 2.06 + 0.52 * height above the feet. maintainTozanshoTrap subtracts the
	 * 0.52 * height again, so the feet end up 2.06 blocks higher than at the hit; a 1.8-tall
	 * target gets an anchor about 3.0 above its feet.
	 */
	private static Vec3 tozanshoTrapCenter(LivingEntity target) {
		return target.position().add(0.0D, 2.06D + target.getBbHeight() * 0.52D, 0.0D);
	}

	/**
	 * Stores the deadline and anchor on the target, applies hard CC for the full 160 ticks and
	 * schedules maintenance on every tick from 0 to 160.
	 */
	private static void beginTozanshoTrap(ServerLevel level, LivingEntity target, Vec3 center) {
		long until = level.getGameTime() + TOZANSHO_DURATION_TICKS;
		CompoundTag data = target.getPersistentData();
		data.putLong(TOZANSHO_UNTIL, until);
		data.putDouble(TOZANSHO_X, center.x);
		data.putDouble(TOZANSHO_Y, center.y);
		data.putDouble(TOZANSHO_Z, center.z);
		CombatControlService.applyHardCc(target, TOZANSHO_DURATION_TICKS, true, "kido_tozansho");
		for (int tick = 0; tick <= TOZANSHO_DURATION_TICKS; tick++) {
			int stage = tick;
			KendoScheduler.runLater(level, stage, () -> maintainTozanshoTrap(level, target, until, stage));
		}
	}

	private static void maintainTozanshoTrap(ServerLevel level, LivingEntity target, long until, int tick) {
		if (target == null || target.level() != level) {
			return;
		}
		CompoundTag data = target.getPersistentData();
		// A newer trap has a different deadline, so this trap's tasks stop.
		if (getLong(data, TOZANSHO_UNTIL) != until) {
			return;
		}
		// Death or the deadline clears the trap keys.
		if (!target.isAlive() || level.getGameTime() >= until) {
			clearTozanshoTrap(data);
			return;
		}
		Vec3 center = new Vec3(getDouble(data, TOZANSHO_X, target.getX()), getDouble(data, TOZANSHO_Y, target.getY() + TOZANSHO_EXTRA_LIFT), getDouble(data, TOZANSHO_Z, target.getZ()));
		// Ease the target up to the anchor for the first ticks, then pin it there.
		double pinY = center.y - target.getBbHeight() * 0.52D;
		// Moving 34 % of the gap per tick for 12 ticks leaves about 0.66^12 of it, under 1 %; from
		// tick 12 the target is placed exactly.
		double lerp = tick < 12 ? 0.34D : 1.0D;
		double dx = (center.x - target.getX()) * lerp;
		double dy = (pinY - target.getY()) * lerp;
		double dz = (center.z - target.getZ()) * lerp;
		target.setDeltaMovement(0.0D, 0.0D, 0.0D);
		target.teleportTo(target.getX() + dx, target.getY() + dy, target.getZ() + dz);
		target.hurtMarked = true;
		target.fallDistance = 0.0F;
	}

	/**
	 * True while the deadline is in the future; an expired trap's keys are removed on the first
	 * check after it ends.
	 */
	private static boolean isTozanshoTrapped(LivingEntity target, long now) {
		CompoundTag data = target.getPersistentData();
		long until = getLong(data, TOZANSHO_UNTIL);
		if (until > now) {
			return true;
		}
		if (until > 0L) {
			clearTozanshoTrap(data);
		}
		return false;
	}

	private static void clearTozanshoTrap(CompoundTag data) {
		data.remove(TOZANSHO_UNTIL);
		data.remove(TOZANSHO_X);
		data.remove(TOZANSHO_Y);
		data.remove(TOZANSHO_Z);
	}

	/**
	 * Zone centre: the centre of the first hostile within 0.85 of a 64-block eye ray, or else the
	 * point where the ray hits a block or ends.
	 */
	private static Vec3 hyapporankanZoneCenter(LivingEntity caster, Vec3 look, Vec3 forward) {
		Vec3 eye = caster.getEyePosition(1.0F);
		Vec3 direction = safeNormalize(look, forward);
		Vec3 planned = eye.add(direction.scale(HYAPPORANKAN_MAX_TRAVEL));
		Vec3 blockSafe = blockAwareEndFrom(caster, eye, direction, HYAPPORANKAN_MAX_TRAVEL);
		LivingEntity target = findTargetInLine(caster, eye, blockSafe, HYAPPORANKAN_AIM_FORGIVENESS);
		return target == null ? blockSafe : targetCenter(target);
	}

	/**
	 * A point 12 blocks above 72 % of the caster's height and 0.45 behind along forward.
	 */
	private static Vec3 hyapporankanHoverOrigin(LivingEntity caster, Vec3 forward) {
		return caster.position().add(0.0D, caster.getBbHeight() * 0.72D + HYAPPORANKAN_HOVER_HEIGHT, 0.0D).subtract(forward.scale(0.45D));
	}

	/**
	 * The leap sets vertical speed to 2.45 and cuts horizontal motion to 10 %. From tick 5 to tick
	 * 20 gravity is off and motion is zeroed each tick, and tick 21 restores gravity. The stored
	 * hover deadline identifies this hover to its tasks.
	 */
	private static void beginHyapporankanHover(LivingEntity caster) {
		if (!(caster.level() instanceof ServerLevel level)) {
			return;
		}
		caster.setDeltaMovement(caster.getDeltaMovement().x * 0.10D, HYAPPORANKAN_LEAP_VELOCITY, caster.getDeltaMovement().z * 0.10D);
		caster.hurtMarked = true;
		caster.fallDistance = 0.0F;
		long until = level.getGameTime() + HYAPPORANKAN_HOVER_TICKS;
		caster.getPersistentData().putLong(HYAPPORANKAN_HOVER_UNTIL, until);
		UUID casterId = caster.getUUID();
		for (int tick = 5; tick <= HYAPPORANKAN_HOVER_TICKS; tick++) {
			int hoverTick = tick;
			KendoScheduler.runLater(level, hoverTick, () -> {
				LivingEntity current = entityByUuid(level, casterId);
				if (current == null || getLong(current.getPersistentData(), HYAPPORANKAN_HOVER_UNTIL) != until) {
					return;
				}
				current.setNoGravity(true);
				current.setDeltaMovement(0.0D, 0.0D, 0.0D);
				current.hurtMarked = true;
				current.fallDistance = 0.0F;
			});
		}
		KendoScheduler.runLater(level, HYAPPORANKAN_HOVER_TICKS + 1, () -> {
			LivingEntity current = entityByUuid(level, casterId);
			if (current != null && getLong(current.getPersistentData(), HYAPPORANKAN_HOVER_UNTIL) == until) {
				clearHyapporankanHover(current);
			}
		});
	}

	/**
	 * Does nothing without the hover key, so gravity is left alone for a caster that was not
	 * hovering.
	 */
	private static void clearHyapporankanHover(LivingEntity caster) {
		if (caster == null) {
			return;
		}
		CompoundTag data = caster.getPersistentData();
		if (!data.contains(HYAPPORANKAN_HOVER_UNTIL)) {
			return;
		}
		caster.setNoGravity(false);
		caster.fallDistance = 0.0F;
		data.remove(HYAPPORANKAN_HOVER_UNTIL);
	}

	/**
	 * One rod. Every hostile near the segment from the rod's start to its impact point takes the
	 * bind hit with 5 damage. A target's first landed bind also adds a 40-tick hard CC and the hit
	 * event, while later rods still call land on an already bound target.
	 */
	private static void resolveHyapporankanRodImpact(LivingEntity caster, Vec3 hoverOrigin, Vec3 zoneCenter, Vec3 forward, int rodIndex, Set<UUID> boundTargets) {
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 start = hyapporankanRodStart(hoverOrigin, forward, rodIndex);
		Vec3 impact = hyapporankanRodImpactPoint(level, caster, start, zoneCenter, forward, rodIndex);
		AABB search = new AABB(start, impact).inflate(HYAPPORANKAN_HIT_RADIUS + 0.35D);
		for (LivingEntity target : CombatGeometry.livingEntities(level, caster, search, entity -> isHostileTarget(caster, entity))) {
			// Ordinary bodies count within max(0.92, half width + 0.22) of the segment.
			double targetRadius = Math.max(HYAPPORANKAN_HIT_RADIUS, target.getBbWidth() * 0.5D + 0.22D);
			boolean struck = CombatGeometry.multipart(target)
					? CombatGeometry.clip(target, start, impact, HYAPPORANKAN_HIT_RADIUS).isPresent()
					: distanceSqToSegment(targetCenter(target), start, impact) <= targetRadius * targetRadius;
			if (!struck) {
				continue;
			}
			Vec3 hitPoint = CombatGeometry.multipart(target) ? impact : targetCenter(target);
			boolean bound = KidoBakudoHit.land(caster, target, hitPoint, HYAPPORANKAN_DAMAGE);
			if (!bound || !target.isAlive() || !boundTargets.add(target.getUUID())) {
				continue;
			}
			CombatControlService.applyHardCc(target, HYAPPORANKAN_BIND_TICKS, true, "kido_hyapporankan");
			KidoHitEvent.post(caster, target, "hyapporankan");
		}
	}

	// A rod stops at the first hostile body or block on its path to its point in the zone.
	private static Vec3 hyapporankanRodImpactPoint(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 zoneCenter, Vec3 forward, int rodIndex) {
		Vec3 desired = zoneCenter.add(hyapporankanRodOffset(forward, rodIndex));
		safeNormalize(desired.subtract(start), forward);

		// First the straight path to the rod's point in the zone is tried: a body on it wins, then
		// a block.
		HyapporankanBlockImpact directMiss = hyapporankanTraceBlockImpact(level, caster, start, desired);
		Vec3 directEntity = hyapporankanRodEntityImpact(level, caster, start, directMiss.point());
		if (directEntity != null) {
			return directEntity;
		}
		if (directMiss.blockImpact()) {
			return directMiss.point();
		}

		// The path ended in the air: aim the rod at the ground below its point instead.
		Vec3 floor = hyapporankanGroundImpact(level, caster, desired);
		if (floor == null) {
			return directMiss.point();
		}
		// Second try toward the floor below the point, in the same body-then-block order; if the
		// path reaches the floor unobstructed, the floor point is used.
		HyapporankanBlockImpact groundMiss = hyapporankanTraceBlockImpact(level, caster, start, floor);
		Vec3 groundEntity = hyapporankanRodEntityImpact(level, caster, start, groundMiss.point());
		if (groundEntity != null) {
			return groundEntity;
		}
		return groundMiss.blockImpact() ? groundMiss.point() : floor;
	}

	/**
	 * Block clip from start to planned: returns the block hit point and true, or planned and
	 * false.
	 */
	private static HyapporankanBlockImpact hyapporankanTraceBlockImpact(ServerLevel level, Entity collider, Vec3 start, Vec3 planned) {
		BlockHitResult block = level.clip(new ClipContext(start, planned, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, collider));
		return block.getType() == HitResult.Type.BLOCK ? new HyapporankanBlockImpact(block.getLocation(), true) : new HyapporankanBlockImpact(planned, false);
	}

	/**
	 * Returns the body on the segment closest to its start, measured by projection ratio; bodies
	 * projecting behind the start are ignored. The tolerance is 0.92 + 0.65 * width.
	 */
	private static Vec3 hyapporankanRodEntityImpact(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 impact) {
		AABB search = new AABB(start, impact).inflate(HYAPPORANKAN_HIT_RADIUS + 0.55D);
		Vec3 result = null;
		double bestRatio = Double.POSITIVE_INFINITY;
		Vec3 segment = impact.subtract(start);
		double segmentLengthSq = Math.max(1.0E-6D, segment.lengthSqr());
		for (LivingEntity target : CombatGeometry.livingEntities(level, caster, search, entity -> isHostileTarget(caster, entity))) {
			Vec3 point = CombatGeometry.multipart(target) ? CombatGeometry.clip(target, start, impact, HYAPPORANKAN_HIT_RADIUS).orElse(null) : targetCenter(target);
			if (point == null) {
				continue;
			}
			double allowed = HYAPPORANKAN_HIT_RADIUS + target.getBbWidth() * 0.65D;
			if (distanceSqToSegment(point, start, impact) > allowed * allowed) {
				continue;
			}
			double ratio = point.subtract(start).dot(segment) / segmentLengthSq;
			if (ratio >= 0.0D && ratio < bestRatio) {
				bestRatio = ratio;
				result = point;
			}
		}
		return result;
	}

	/**
	 * Floor under the desired point: a downward ray from 2 blocks above to 80 below; null if it
	 * meets no block.
	 */
	private static Vec3 hyapporankanGroundImpact(ServerLevel level, Entity collider, Vec3 desired) {
		Vec3 aboveTop = desired.add(0.0D, 2.0D, 0.0D);
		Vec3 belowBottom = desired.add(0.0D, -80.0D, 0.0D);
		HyapporankanBlockImpact floor = hyapporankanTraceBlockImpact(level, collider, aboveTop, belowBottom);
		return floor.blockImpact() ? floor.point() : null;
	}

	/**
	 * Block trace result: the end point and whether a block stopped the trace.
	 */
	private record HyapporankanBlockImpact(Vec3 point, boolean blockImpact) {
	}

	/** Start point of a rod, placed behind and around the hover origin. */
	private static Vec3 hyapporankanRodStart(Vec3 hoverOrigin, Vec3 forward, int rodIndex) {
		// Rods 1 and 3 have fixed starts; the others are spread by index.
		Vec3 right = hyapporankanRightVector(forward);
		if (rodIndex == 1) {
			return hoverOrigin.subtract(forward.scale(2.4D)).add(0.0D, 0.15D, 0.0D);
		}
		if (rodIndex == 3) {
			return hoverOrigin.subtract(forward.scale(3.2D)).add(right.scale(0.48D)).add(0.0D, -0.25D, 0.0D);
		}

		// Other rods get a deterministic spread from their index.
		double depth = 1.8D + deterministic01(rodIndex, 3.3D) * 6.2D;
		double side = deterministicSigned(rodIndex * 11.4D + 2.1D) * 5.8D;
		double height = deterministicSigned(rodIndex * 5.1D + 6.7D) * 1.85D;
		return hoverOrigin.subtract(forward.scale(depth)).add(right.scale(side)).add(0.0D, height, 0.0D);
	}

	/** Offset of a rod's landing point from the zone centre. */
	private static Vec3 hyapporankanRodOffset(Vec3 forward, int rodIndex) {
		Vec3 right = hyapporankanRightVector(forward);
		if (rodIndex == 1) {
			return Vec3.ZERO;
		}
		if (rodIndex == 3) {
			return forward.scale(0.45D).add(right.scale(0.72D));
		}

		// Golden-angle spiral with a small deterministic jitter, within the zone radius.
		double angle = rodIndex * 2.399963229728653D + deterministicSigned(rodIndex * 8.17D + 0.4D) * 0.32D;
		// The square root of a uniform value spreads the points evenly by area over the 6-block
		// disk.
		double radius = Math.sqrt(deterministic01(rodIndex, 4.7D)) * HYAPPORANKAN_ZONE_RADIUS;
		return forward.scale(Math.cos(angle) * radius).add(right.scale(Math.sin(angle) * radius));
	}

	/**
	 * up × flat forward; for forward +Z this gives +X.
	 */
	private static Vec3 hyapporankanRightVector(Vec3 forward) {
		Vec3 flatForward = flatDirection(forward, new Vec3(0.0D, 0.0D, 1.0D));
		Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).cross(flatForward);
		return safeNormalize(right, new Vec3(1.0D, 0.0D, 0.0D));
	}
	
	/**
	 * Only indices 1, 3, 10, 19 and 27 resolve impacts.
	 */
	private static boolean isHyapporankanRealRod(int rodIndex) {
		return rodIndex == 1 || rodIndex == 3 || rodIndex == 10 || rodIndex == 19 || rodIndex == 27;
	}

	private static int hyapporankanRodDelayTicks(int rodIndex) {
		if (rodIndex == 1) {
			return 0;
		}
		if (rodIndex == 3) {
			return 2;
		}
		// Between 3 and 13 ticks after the hover.
		return 3 + (int) Math.round(deterministic01(rodIndex, 52.4D) * 10.0D);
	}

	/**
	 * 8 ticks for rod 1, 10 for rod 3 and 8 to 16 otherwise.
	 */
	private static int hyapporankanRodFlightTicks(int rodIndex) {
		if (rodIndex == 1) {
			return 8;
		}
		if (rodIndex == 3) {
			return 10;
		}
		return 8 + (int) Math.round(deterministic01(rodIndex, 55.8D) * 8.0D);
	}

	/**
	 * Repeatable pseudo-random value in [0, 1): the fractional part of a scaled sine of the index
	 * and salt, so the same inputs always give the same value.
	 */
	private static double deterministic01(int rodIndex, double salt) {
		double value = Math.sin(rodIndex * 12.9898D + salt * 78.233D) * 43758.5453D;
		return value - Math.floor(value);
	}
	
	/**
	 * The same hash on a single input, mapped to [-1, 1).
	 */
	private static double deterministicSigned(double input) {
		double value = Math.sin(input * 12.9898D + 78.233D) * 43758.5453D;
		return (value - Math.floor(value)) * 2.0D - 1.0D;
	}

	/**
	 * Flame tasks run every 2 ticks for 80 ticks; only ticks divisible by 10 deal damage, nine
	 * times in all (0 to 80).
	 */
	private static void scheduleHaienFlameZone(ServerLevel level, LivingEntity caster, Vec3 center) {
		for (int tick = 0; tick <= HAIEN_FLAME_TICKS; tick += 2) {
			int forced = tick;
			KendoScheduler.runLater(level, forced, () -> {
				float progress = forced / (float) HAIEN_FLAME_TICKS;
				if (forced % HAIEN_FLAME_INTERVAL == 0) {
					applyHaienFlameDamage(level, caster, center);
				}
			});
		}
	}

	/**
	 * Deals 2 damage and 2 s of fire to hostiles within 3 blocks horizontally, plus half their
	 * width, and 1.65 vertically.
	 */
	private static void applyHaienFlameDamage(ServerLevel level, LivingEntity caster, Vec3 center) {
		AABB area = new AABB(center, center).inflate(HAIEN_FLAME_RADIUS, 1.65D, HAIEN_FLAME_RADIUS);
		for (LivingEntity target : CombatGeometry.livingEntities(level, caster, area, entity -> isHostileTarget(caster, entity))) {
			if (!isWithinHorizontalRadius(target, center, HAIEN_FLAME_RADIUS)) {
				continue;
			}
			damage(caster, target, HAIEN_FLAME_DAMAGE);
			ignite(target, 2.0F);
		}
	}

	/**
	 * Null becomes the empty string; otherwise the id is trimmed and lower-cased with Locale.ROOT,
	 * so the result does not depend on the server locale.
	 */
	private static String normalize(String id) {
		return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Line of sight means no block collider between the points; fluids do not block it.
	 */
	private static boolean hasLine(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end) {
		BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		return hit.getType() == HitResult.Type.MISS;
	}

	/**
	 * Squared distance to the nearest point on the segment, with the projection clamped to the
	 * ends; (1,1,0) against (0,0,0)-(2,0,0) gives 1. A degenerate segment uses the start.
	 */
	private static double distanceSqToSegment(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 line = end.subtract(start);
		double lengthSq = line.lengthSqr();
		if (lengthSq < 1.0E-6D) {
			return point.distanceToSqr(start);
		}
		double projection = Math.max(0.0D, Math.min(1.0D, point.subtract(start).dot(line) / lengthSq));
		return point.distanceToSqr(start.add(line.scale(projection)));
	}

	/**
	 * Squared distance from the point to the nearest point of the bounding box, 0 when inside;
	 * multipart bodies use their own measure.
	 */
	private static double distanceSqToTarget(LivingEntity target, Vec3 point) {
		if (CombatGeometry.multipart(target)) {
			return CombatGeometry.distanceToSqr(target, point);
		}
		AABB bb = target.getBoundingBox();
		double x = Math.max(bb.minX, Math.min(point.x, bb.maxX));
		double y = Math.max(bb.minY, Math.min(point.y, bb.maxY));
		double z = Math.max(bb.minZ, Math.min(point.z, bb.maxZ));
		return point.distanceToSqr(x, y, z);
	}

	/**
	 * Horizontal distance from the entity's position, within radius plus half its width; height is
	 * ignored.
	 */
	private static boolean isWithinHorizontalRadius(LivingEntity target, Vec3 center, double radius) {
		if (CombatGeometry.multipart(target)) {
			return CombatGeometry.regions(target).stream().anyMatch(region -> region.horizontalDistanceToSqr(center) <= radius * radius);
		}
		double dx = target.getX() - center.x;
		double dz = target.getZ() - center.z;
		double fat = radius + target.getBbWidth() * 0.5D;
		return dx * dx + dz * dz <= fat * fat;
	}

	/**
	 * Quadratic Bézier point at progress.
	 */
	private static Vec3 bezier(Vec3 start, Vec3 control, Vec3 end, double progress) {
		double inverse = 1.0D - progress;
		return start.scale(inverse * inverse).add(control.scale(2.0D * inverse * progress)).add(end.scale(progress * progress));
	}

	/**
	 * Cubic ease-out with the input clamped to 0..1; 0.5 gives 0.875.
	 */
	private static double easeOut(double value) {
		double clamped = Math.max(0.0D, Math.min(1.0D, value));
		double inverse = 1.0D - clamped;
		return 1.0D - inverse * inverse * inverse;
	}

	/**
	 * Adds to the current motion, clears fall distance and sets hurtMarked so the new motion is
	 * sent to clients.
	 */
	private static void addMotion(LivingEntity target, double x, double y, double z) {
		target.setDeltaMovement(target.getDeltaMovement().add(x, y, z));
		target.fallDistance = 0.0F;
		target.hurtMarked = true;
	}

	private static void ignite(LivingEntity target, float seconds) {
		target.igniteForSeconds(seconds);
	}

	private static boolean getBoolean(CompoundTag tag, String key) {
		return tag != null && tag.getBoolean(key).orElse(false);
	}

	/**
	 * Tag getters return Optionals, so a missing key gives false, 0 or the fallback. A stored 0
	 * and a missing key look the same, and the serial checks treat 0 as none.
	 */
	private static long getLong(CompoundTag tag, String key) {
		return tag == null ? 0L : tag.getLong(key).orElse(0L);
	}

	private static double getDouble(CompoundTag tag, String key, double fallback) {
		return tag == null ? fallback : tag.getDouble(key).orElse(fallback);
	}


	private static Vec3 rightVector(Vec3 look) {
		Vec3 flat = flatDirection(look, new Vec3(0.0D, 0.0D, 1.0D));
		Vec3 side = new Vec3(-flat.z, 0.0D, flat.x);
		return side.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : side.normalize();
	}

	/**
	 * Line or projectile result: target is null for a miss, and point is where the path stopped.
	 */
	private record ShoHit(LivingEntity target, Vec3 point) {
	}

	/**
	 * Haien result; the compact constructor clamps contactTick to 1..7.
	 */
	private record HaienHit(LivingEntity target, Vec3 point, Vec3 direction, int contactTick) {
		private HaienHit {
			contactTick = Math.max(1, Math.min(HAIEN_TRAVEL_TICKS, contactTick));
		}
	}

	/**
	 * Pending Horin state: the first target, the cast serial, the deadline of the recast window
	 * and the hotbar slot it was cast from (-1 when none).
	 */
	private record HorinState(UUID targetId, long serial, long untilTick, int hotbarSlot1to9) {
	}

	/**
	 * Kuyo combo state: the target, the stage, the window deadline and the tick of the original
	 * Kuyo hit.
	 */
	private record KuyoComboState(UUID targetId, int stage, long untilTick, long hitTime) {
	}
}
