/*
 * Turns a Giralda ability press, a released-form start or a reported M1 hit into a Run and
 * advances every Run one clip tick at a time on the server tick. Each step moves the caster along
 * the clip, fires the hits due on that tick and applies their reactions. Shared static state ties
 * the parts together. RUNS holds the casts, RECASTS the open second-press windows, and RIGS the
 * side-beak runtimes that schedule() fills and stepRig() plays at 120 samples a second. BLADES
 * holds Baron blades in flight, BODIES the entities a reaction has caught, and HELD_UP the casters
 * whose gravity a clip has switched off. onServerTick advances runs, then rigs, then blades, then
 * bodies, so carried bodies follow hand, mouth and beak positions computed earlier in the same
 * tick. Clients learn of casts, aims, hits and body events only through GiraldaMovePayload cues.
 */
package net.mcreator.bleachcraft.ability.arrancar.giralda;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.DodgeRule;
import net.mcreator.bleachcraft.combat.control.AirHoldService;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.combat.scaling.DamageScaling;
import net.mcreator.bleachcraft.combat.scaling.ReleaseDamage;
import net.mcreator.bleachcraft.combat.status.BleachStatusRequest;
import net.mcreator.bleachcraft.combat.status.BleachStatusService;
import net.mcreator.bleachcraft.combat.status.BleachStatusType;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.GiraldaMovePayload;
import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptationEffects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server coordinator for Giralda's actives, their two re-casts, and the M1.
 *
 * Hit times, damage, blinks and reactions are read from {@link GiraldaMoves};
 * this class runs the casts tick by tick, moves the caster, strikes, and
 * carries the bodies the moves catch.
 */
public final class GiraldaMovesServer {
	/**
	 * Cooldowns in ticks for the five keyed actives, returned by cooldownTicks(Move); at 20 ticks
	 * a second CD_C is 12 seconds and CD_R 50 seconds.
	 */
	public static final int CD_C = 240;
	public static final int CD_X = 200;
	public static final int CD_Z = 240;
	public static final int CD_G = 400;
	public static final int CD_R = 1000;
	/**
	 * Reiryoku spent in tryUse before the run starts; the refusal message prints the cost
	 * truncated to an int.
	 */
	public static final double COST_C = 14.0;
	public static final double COST_X = 12.0;
	public static final double COST_Z = 12.0;
	public static final double COST_G = 16.0;
	public static final double COST_R = 24.0;
	/**
	 * Crosshair range for the Picotear, the double peck, the Ave and the fallback re-cast pick; it
	 * is also the furthest an unprovoked Baron blade will still aim at the cast's target.
	 */
	public static final double C_RANGE = 12.0;
	/**
	 * Cone range used to pick the Baron's target.
	 */
	public static final double R_RANGE = 12.0;
	/**
	 * Pick radius of the crosshair ray; strictCrosshairTarget widens it to half the body width
	 * plus 0.4 for wide bodies.
	 */
	public static final double PICK = 1.0;
	public static final double X_RANGE = 8.0;
	public static final double CONE_DEG = 30.0;
	/**
	 * Horizontal distance within which a re-cast keeps the first cast's target instead of picking
	 * again.
	 */
	public static final double RECAST_RANGE = 12.0;
	public static final double RELEASE_RANGE = 8.0;
	/**
	 * How far ahead the Ave aims when nothing is under the crosshair.
	 */
	public static final double R_POINT = 7.0;
	/**
	 * A target farther than this, measured flat, when a blink begins is dropped and the blink
	 * lands relative to the aim point instead.
	 */
	public static final double BLINK_RANGE = 14.0;
	/**
	 * Hard cap on a blink's horizontal distance; longer destinations are scaled back along the
	 * same direction.
	 */
	public static final double MAX_BLINK = 16.0;
	/**
	 * Height above ground, in blocks, past which rootMotion counts the caster as held in the air,
	 * and the most lost height it recovers in one tick.
	 */
	static final double LIFT_SLACK = 0.02;
	static final double LIFT_CATCH_UP = 0.15;
	/**
	 * Base radius of the Baron's guard around the chest; scanProjectiles adds half the
	 * projectile's largest dimension.
	 */
	public static final double COUNTER_RADIUS = 1.5;
	/**
	 * Provoked and unprovoked Baron blade ranges in blocks; block hits shorten either.
	 */
	public static final double BLADE_REACH = 8.0;
	public static final double BLADE_REACH_UNPROVOKED = 5.0;
	/**
	 * Blade speed in blocks per second; tickBlades advances a blade at most this times 0.05, about
	 * 2.35 blocks, per tick, and fireBlade uses it to tell clients the arrival time.
	 */
	public static final double BLADE_SPEED = 47.05882352941176;
	/**
	 * Radius added to every body's box when testing a blade, and the distance ahead of the hip
	 * where the blade starts.
	 */
	public static final double BLADE_RADIUS = 0.6;
	/**
	 * Flat damage of an unprovoked blade; a provoked blade takes the clip's first damage entry
	 * instead.
	 */
	public static final float BLADE_DAMAGE_UNPROVOKED = 12.0F;
	/**
	 * Seconds after the clip's kick at which a provoked blade leaves.
	 */
	public static final double BLADE_AFTER_KICK = 0.06;
	/**
	 * An attacker farther than this is not aimed at directly; the blade goes back along the
	 * attack's direction.
	 */
	public static final double COUNTER_AIM = 24.0;
	/**
	 * Reach, hit radius and client flight time of the Ave's short wind blade.
	 */
	public static final double AVE_BLADE_REACH = 2.5;
	public static final double AVE_BLADE_RADIUS = 1.0;
	public static final double AVE_BLADE_FLIGHT = 0.08;
	/**
	 * Distance from the right hand within which a gust strikes a body's box.
	 */
	public static final double GUST_REACH = 2.6;
	/**
	 * Radius of the cero beam's line when finding the first body on it.
	 */
	public static final double CERO_RADIUS = 0.6;
	/**
	 * Half-width in seconds of the window sampled around a kick's hit time, and how close a
	 * sampled leg point must come to a body's box.
	 */
	public static final double KICK_WINDOW = 0.06;
	public static final double KICK_MARGIN = 0.4;
	/**
	 * Extra kick margin for a body the run aimed at or is carrying.
	 */
	public static final double TARGET_LEEWAY = 0.4;
	/**
	 * How close a beak's mouth must come to a box to touch it.
	 */
	public static final double BEAK_TOUCH = 0.4;
	/**
	 * Sample rate of the side beaks and of kick sampling: six samples per 20-tick-a-second server
	 * tick.
	 */
	public static final double BEAK_HZ = 120.0;
	/**
	 * How close the left hand must be to a body's box for the Cuello grab to take it.
	 */
	public static final double GRAB_REACH = 1.2;
	/**
	 * Height above ground past which a body that is not on the ground counts as airborne, which
	 * turns a Paso into its air variant.
	 */
	public static final double AIRBORNE_ABOVE = 0.25;
	/**
	 * How long a wall-splatted body sticks, then the gravity and starting downward speed of its
	 * slide down the wall.
	 */
	public static final double SPLAT_SECONDS = 0.32;
	public static final double SLIDE_G = 14.0;
	public static final double SLIDE_SPEED = 0.5;
	/**
	 * Hitstun in seconds given to a hard-thrown body when it lands.
	 */
	public static final double LAND_STUN = 0.4;
	/**
	 * A carried or flying body that ends up more than this many blocks from where it should be is
	 * let go.
	 */
	public static final double LOST = 6.0;
	/**
	 * A flying body is let go after this many ticks; predictFlight simulates no longer than this.
	 */
	public static final int MAX_FLIGHT_TICKS = 80;
	/**
	 * Gravity modifier id for caught bodies, kept apart from ROOT_HOLD on the caster so that
	 * letting a body go never restores the caster's gravity or the reverse.
	 */
	static final Identifier BODY_HOLD = Identifier.fromNamespaceAndPath("bleachcraft", "giralda_body_hold");
	/**
	 * Source tags passed to the control and status services so each hold can be told apart and
	 * cleared by its own source.
	 */
	private static final String SRC = "giralda";
	private static final String SRC_BITE = "giralda_bite";
	private static final String SRC_GRAB = "giralda_grab";
	private static final String SRC_SEIZE = "giralda_seize";
	private static final String SRC_HANG = "giralda_hang";
	private static final String SRC_SLAM = "giralda_slam";
	private static final String SRC_LAUNCH = "giralda_launch";
	private static final String SRC_POP = "giralda_pop";
	/**
	 * Both side-beak sides, iterated where each side's drives are stepped or pruned.
	 */
	private static final char[] SIDES = { 'L', 'R' };
	/**
	 * Cast ids start at 1 and rise for every Run, so clients can match later events to the cast
	 * that made them.
	 */
	private static final AtomicInteger CAST_IDS = new AtomicInteger(1);
	/**
	 * Live runs in start order; every lookup scans from the end so the newest run of a caster
	 * wins.
	 */
	private static final List<Run> RUNS = new ArrayList<>();
	/**
	 * One beak runtime per caster, kept across casts until the caster ends or changes dimension.
	 */
	private static final Map<UUID, Rig> RIGS = new HashMap<>();
	/**
	 * Caught bodies keyed by the caught entity's UUID, so an entity is held by at most one record
	 * and a new reaction replaces the old.
	 */
	private static final Map<UUID, Body> BODIES = new HashMap<>();
	private static final List<Blade> BLADES = new ArrayList<>();
	/**
	 * Seconds of lash samples a rig keeps for lashShapes and lashMotion.
	 */
	static final double LASH_KEEP = 0.75;
	public static final double LASH_WINDOW = 0.06;
	/**
	 * A lash sample counts for lashShapes only while its beak's on() is above this.
	 */
	public static final double LASH_ON = 0.3;
	public static final double LASH_NECK_SCALE = 0.92;
	/**
	 * Points sampled along a lashing neck, and the first index kept, so a lash shape carries 17
	 * points and radii.
	 */
	public static final int LASH_NECK_N = 20;
	public static final int LASH_NECK_FROM = 4;

	private GiraldaMovesServer() {
	}

	public static boolean isImplemented(String abilityId) {
		return GiraldaSkills.isGiraldaAbility(abilityId);
	}

	/**
	 * An id with no Giralda move gives no cooldown.
	 */
	public static int cooldownTicks(String abilityId) {
		var move = moveFor(abilityId);
		return move == null ? 0 : cooldownTicks(move);
	}

	/**
	 * Re-cast moves, the release and M1 swings fall to the default and carry no cooldown of their
	 * own.
	 */
	public static int cooldownTicks(GiraldaMoves.Move move) {
		return switch (move) {
			case PICOTEAR -> CD_C;
			case PASO, PASO_AIR -> CD_X;
			case BARON -> CD_Z;
			case CERO -> CD_G;
			case AVE_MELLIZOS -> CD_R;
			default -> 0;
		};
	}

	/**
	 * Re-casts and the release cost nothing through this switch; PASO_AIR costs the same as PASO.
	 */
	public static double cost(GiraldaMoves.Move move) {
		return switch (move) {
			case PICOTEAR -> COST_C;
			case PASO, PASO_AIR -> COST_X;
			case BARON -> COST_Z;
			case CERO -> COST_G;
			case AVE_MELLIZOS -> COST_R;
			default -> 0.0;
		};
	}

	/**
	 * Null for an unknown id, and also when the skill has no move.
	 */
	static GiraldaMoves.Move moveFor(String id) {
		GiraldaSkills.Skill skill = GiraldaSkills.byId(id);
		return skill == null ? null : skill.move;
	}

	/** Whether a second press would be taken as a re-cast while the first cast's window is open. */
	public static boolean isCooldownBypassAllowed(ServerPlayer player, String abilityId) {
		GiraldaMoves.Move move = moveFor(abilityId);
		// The null check comes first because openRecast reads the player; only the Picotear and
		// Paso open re-cast windows.
		return player != null
				&& (move == GiraldaMoves.Move.PICOTEAR || move == GiraldaMoves.Move.PASO)
				&& openRecast(player, move.key) != null
				&& released(player);
	}

	/**
	 * A re-cast is checked before canUse and before any cost, so a timed second press is never
	 * charged. Otherwise the target is picked per move, the yaw is turned to it, Reiryoku is spent
	 * and the run is started; the result reports the final move's cooldown and the run's guard
	 * ticks.
	 */
	public static CastResult tryUse(ServerPlayer player, int slot, String abilityId) {
		var move = moveFor(abilityId);
		// An empty message tells the caller there is nothing to show.
		if (move == null || player == null || !(player.level() instanceof ServerLevel level))
			return CastResult.fail("");

		// A re-cast is earned by timing it.
		if (move == GiraldaMoves.Move.PICOTEAR || move == GiraldaMoves.Move.PASO) {
			Recast recast = openRecast(player, move.key);
			if (recast != null)
				return recast(level, player, slot, recast);
		}

		// canUse already put any reason on the action bar, so the failure carries no message.
		if (!canUse(player))
			return CastResult.fail("");
		if (move.facts() == null)
			return CastResult.fail("Giralda's move data is missing.");

		// The yaw the caster control reports, which the target pick may then turn.
		float yaw = CasterControl.yaw(player);
		LivingEntity target = null;
		Vec3 aim = null;

		switch (move) {
			case PICOTEAR -> {
				// Without a target, the aim point is lowered by the mouth height so the beak
				// reaches toward the point the player looked at rather than past it.
				target = strictCrosshairTarget(player, C_RANGE, PICK);
				aim = target != null ? target.position() : rayEnd(player, C_RANGE).subtract(0.0, mouthOffset(move.facts()), 0.0);
			}
			case PASO -> {
				// The cone falls back to nothing when neither the crosshair nor the 30-degree cone
				// finds a body in range with a clear line.
				target = coneTarget(player, X_RANGE, CONE_DEG);
				aim = target != null ? target.position() : rayEnd(player, X_RANGE);
				// An airborne target turns the Paso into its air variant.
				if (target != null && airborne(level, target))
					move = GiraldaMoves.Move.PASO_AIR;
			}
			case BARON -> {
				// With no target the Baron aims at the clip's authored target distance ahead, or 8
				// blocks.
				target = coneTarget(player, R_RANGE, CONE_DEG);
				aim = target != null ? target.position() : player.position().add(ahead(yaw).scale(labTarget(move.facts(), 8.0)));
			}
			case CERO -> {
				// The Cero picks in a shorter and wider cone than the other actives, 4.6 blocks at
				// 45 degrees; without a target it aims where the view ray meets a block within the
				// beam's reach.
				target = coneTarget(player, 4.6, 45.0);
				aim = target != null ? target.position() : rayEnd(player, ceroReach(move.facts()));
			}
			case AVE_MELLIZOS -> {
				target = strictCrosshairTarget(player, C_RANGE, PICK);
				aim = target != null ? target.position() : player.position().add(ahead(yaw).scale(R_POINT));
			}
			default -> {}
		}
		// yawTo keeps the current yaw when the target stands on the caster's own position.
		if (target != null)
			yaw = GiraldaFrame.yawTo(player.position(), target.position(), yaw);

		// The cost and cooldown come from the move after the Paso may have become PASO_AIR.
		double cost = cost(move);
		if (!AbilityUtils.spendRei(player, cost)) {
			sendActionBar(player, "Giralda needs " + (int) cost + " Reiryoku.");
			return CastResult.fail("");
		}

		// start cuts any live run of this caster before the new one begins.
		Run run = start(level, player, move, yaw, target, aim, slot);
		return CastResult.success(cooldownTicks(move), run.guardTicks);
	}

	/**
	 * The release needs no Reiryoku and skips canUse; it is not faced or locked by start and gets
	 * slot -1 because it has no hotbar slot.
	 */
	public static void startRelease(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level) || GiraldaMoves.Move.RELEASE.facts() == null)
			return;
		// Whatever was still running is ended before the release plays.
		end(player);
		// The release's beak drives aim at this target when there is one.
		var target = strictCrosshairTarget(player, RELEASE_RANGE, PICK);
		start(level, player, GiraldaMoves.Move.RELEASE, CasterControl.yaw(player), target,
				target == null ? null : target.position(), -1);
	}

	/**
	 * Drops every run, window, rig, blade and body this player owns.
	 */
	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null)
			return;
		end(player);
	}

	/** When this caster's live cast of the move began, or {@link Long#MIN_VALUE} if there is none. */
	public static long runStart(UUID actor, GiraldaMoves.Move move) {
		// Newest first, so after a re-cue or restart the latest matching run is the one reported.
		for (int i = RUNS.size() - 1; i >= 0; i--) {
			Run run = RUNS.get(i);
			if (run.caster.equals(actor) && run.move == move && !run.ended)
				return run.startTick;
		}
		return Long.MIN_VALUE;
	}

	/** Is this body being carried by this caster? */
	public static boolean holds(LivingEntity caster, LivingEntity e) {
		// Only the carrying kinds count; tweens, hangs and flights caused by the caster are not
		// holds.
		if (caster == null || e == null || BODIES.isEmpty())
			return false;
		Body b = BODIES.get(e.getUUID());
		return b != null && b.caster.equals(caster.getUUID())
				&& (b.kind == Kind.BITE || b.kind == Kind.GRAB || b.kind == Kind.SEIZE);
	}

	/**
	 * Whether an M1 may cut the planting move that is running: only a planted
	 * move past its cancel point, while the movement lock is still the cast's own.
	 */
	public static boolean m1CutsPlant(ServerPlayer player) {
		// Only the caster's newest live run with a clip decides; any move other than the four
		// listed makes the answer false.
		if (player == null || RUNS.isEmpty() || !released(player))
			return false;
		// World tick at which the movement lock ends, read from the combat control's persistent
		// data.
		long lockUntil = player.getPersistentData().getLongOr("bc_cc_movement_lock_until", 0L);
		for (int i = RUNS.size() - 1; i >= 0; i--) {
			Run run = RUNS.get(i);
			if (!run.caster.equals(player.getUUID()) || run.ended || run.clip == null)
				continue;
			if (run.move != GiraldaMoves.Move.PICOTEAR && run.move != GiraldaMoves.Move.PICOTEAR_DOBLE
					&& run.move != GiraldaMoves.Move.BARON && run.move != GiraldaMoves.Move.CERO)
				return false;
			double cancel = run.clip.cancel();
			// The run must have stepped past its cancel tick, and the lock must not end later than
			// the clip's own plant plus one tick; with a start at 1000 and a 30-tick clip, a lock
			// that runs past 1031 means something else has rooted the caster and the M1 may not
			// cut.
			return Double.isFinite(cancel) && run.lastTick >= GiraldaMoves.tick(cancel)
					&& lockUntil <= run.startTick + run.clipTicks + 1L;
		}
		return false;
	}

	/**
	 * An M1 run is registered and its beak drives scheduled, but it is not faced, locked or
	 * planted, and its tick step does nothing; its hits come through m1Hit.
	 */
	public static void m1Swing(ServerPlayer player, GiraldaMoves.Move move, LivingEntity target) {
		if (player == null || move == null || !move.m1() || move.facts() == null
				|| !(player.level() instanceof ServerLevel level))
			return;
		if (!released(player))
			return;

		// A swing cuts whatever this caster was still running.
		cut(level, player, true);

		float yaw = target != null ? GiraldaFrame.yawTo(player.position(), target.position(), player.getYRot()) : player.getYRot();
		// Slot -1 because an M1 has no hotbar slot.
		Run run = new Run(level, player, move, yaw, target, target == null ? null : target.position(), -1);
		RUNS.add(run);
		cue(player, GiraldaMovePayload.cast(player.getId(), run.castId, move.ordinal(), run.startTick, run.start, yaw,
				run.aim == null ? GiraldaMovePayload.NONE : run.aim, run.targetEntityId));
		schedule(level, player, run);
	}

	/**
	 * A hit reported for an M1 swing: the beat's push direction and client event are worked out
	 * here and the clip's reactions at that hit time are applied; no damage is dealt in this
	 * method.
	 */
	public static void m1Hit(ServerPlayer player, LivingEntity target, GiraldaMoves.Move move, int hitIndex, Vec3 point) {
		if (player == null || target == null || move == null || !move.m1() || !(player.level() instanceof ServerLevel level))
			return;
		GiraldaMoves.Clip clip = move.facts();
		// A hit index outside the clip's hit list is ignored.
		if (clip == null || hitIndex < 0 || hitIndex >= clip.hits().length)
			return;

		Run run = latestRun(player.getUUID(), move);
		if (run == null) {
			// No swing was registered for this hit; start one here.
			float yaw = GiraldaFrame.yawTo(player.position(), target.position(), player.getYRot());
			run = new Run(level, player, move, yaw, target, target.position(), -1);
			RUNS.add(run);
			cue(player, GiraldaMovePayload.cast(player.getId(), run.castId, move.ordinal(), run.startTick,
					run.start, yaw, run.aim, run.targetEntityId));
		}

		double h = clip.hits()[hitIndex];
		// A clip without a by list is treated as struck by the right foot.
		String by = clip.by() == null ? "right" : clip.by()[hitIndex];
		// sideOf maps names such as "left", "kneeL" or "lashL" to 'L' and everything else to 'R'.
		char side = sideOf(by);
		long now = level.getGameTime();
		// M1_5's first beat is the leg drop, driven by the right foot.
		boolean legDrop = move == GiraldaMoves.Move.M1_5 && hitIndex == 0;
		// A lash beat pushes along the beak's travel, when it can be read.
		Vec3 dir = by.startsWith("lash") && !legDrop ? lashMotion(player, run, side, h) : null;
		if (dir == null)
			dir = run.track == null ? ahead(run.yaw) : footMotion(run.track, legDrop ? 'R' : side, h, run.yaw);

		// The point defaults to the body's centre; the last flag marks the leg drop's event as a
		// reiatsu hit.
		hitEvent(player, run, now, target, point == null ? centreOf(target) : point, dir, h, m1Size(move, hitIndex),
				partOf(by), -1, move == GiraldaMoves.Move.M1_5 && hitIndex == 0);
		// Same "index:uuid" key as the tick-driven strikes, recording this body as struck by this
		// beat.
		run.struck.add(hitIndex + ":" + target.getUUID());

		// NaN as the release time gives a bite its default 30-tick hold.
		for (GiraldaMoves.React r : clip.reactsAt(h))
			react(level, player, run, target, r, h, Double.NaN);
	}

	public static boolean released(ServerPlayer player) {
		return player != null && GiraldaUtils.hasGiralda(player) && GiraldaResurreccionServer.isActive(player);
	}

	/**
	 * A refusal always has zero cooldown and guard and a non-null message.
	 */
	public record CastResult(boolean cast, int cooldownTicks, int guardTicks, String message) {
		public static CastResult success(int cooldownTicks, int guardTicks) {
			return new CastResult(true, cooldownTicks, guardTicks, "");
		}

		public static CastResult fail(String message) {
			return new CastResult(false, 0, 0, message == null ? "" : message);
		}
	}

	/**
	 * Checks run from cheapest to the combat control: unlocked, released, not transforming or
	 * blocked, then allowed to act.
	 */
	private static boolean canUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel) || player.level().isClientSide())
			return false;
		if (!GiraldaUtils.hasGiralda(player)) {
			sendActionBar(player, "Giralda Resurreccion is not unlocked.");
			return false;
		}
		if (!GiraldaResurreccionServer.isActive(player)) {
			sendActionBar(player, "Giralda is not released.");
			return false;
		}
		// Transforming or blocked refuses without a message.
		if (GiraldaResurreccionServer.isTransforming(player)
				|| GiraldaResurreccionServer.isMovesBlocked(player))
			return false;
		var variables = BleachcraftModVariables.get(player);
		if (variables != null && variables.GiraldaTransforming)
			return false;
		if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) {
			sendActionBar(player, "Cannot use Giralda right now.");
			return false;
		}
		return true;
	}

	// --- Re-casts ---------------------------------------------------------------

	private record RecastKey(UUID caster, char which) {
	}

	/**
	 * A pending second press: the open and close world ticks, the first cast's target, the
	 * dimension it was cast in and the move that opened it.
	 */
	private record Recast(long from, long until, UUID primary, ResourceKey<Level> dimension,
			GiraldaMoves.Move first) {
	}

	/**
	 * Concurrent map keyed by caster and move key, so each caster has at most one window per move;
	 * expired entries are swept by onServerTick and on lookup.
	 */
	private static final Map<RecastKey, Recast> RECASTS = new ConcurrentHashMap<>();

	/** When a recast window opens and closes, in world ticks, from when the first cast began. */
	public static long[] recastWindow(long startTick, double[] recast) {
		// Offsets are seconds from the first cast's start converted to ticks; offsets of 8 and 24
		// ticks on a cast started at 1000 give a window of 1008 to 1024.
		return new long[] { startTick + GiraldaMoves.tick(recast[0]), startTick + GiraldaMoves.tick(recast[1]) };
	}

	/**
	 * Both ends are inclusive.
	 */
	public static boolean recastOpen(long from, long until, long gameTime) {
		return gameTime >= from && gameTime <= until;
	}

	private static Recast openRecast(ServerPlayer player, char key) {
		RecastKey k = new RecastKey(player.getUUID(), key);
		Recast recast = RECASTS.get(k);
		if (recast == null)
			return null;
		long now = player.level().getGameTime();
		// A window past its end or opened in another dimension is removed on lookup; one that has
		// not opened yet stays stored and returns null.
		if (now > recast.until() || recast.dimension() != player.level().dimension()) {
			RECASTS.remove(k);
			return null;
		}
		return recastOpen(recast.from(), recast.until(), now) ? recast : null;
	}

	private static CastResult recast(ServerLevel level, ServerPlayer player, int slot, Recast recast) {
		// It is spent the moment it is used, whether or not the move then refuses.
		RECASTS.remove(new RecastKey(player.getUUID(), recast.first().key));

		// The Picotear's re-cast is the double peck and the Paso's is the Cuello.
		GiraldaMoves.Move move = recast.first() == GiraldaMoves.Move.PICOTEAR
				? GiraldaMoves.Move.PICOTEAR_DOBLE : GiraldaMoves.Move.CUELLO;
		// The window is already spent here, so a refusal by canUse still loses the re-cast.
		if (!canUse(player) || move.facts() == null)
			return CastResult.fail("");

		// The double peck goes after whatever the left beak still holds.
		LivingEntity target = null;
		// Target order: whatever the left beak is biting, then the first cast's target if still
		// valid within RECAST_RANGE flat, then a fresh pick (cone for the Cuello, crosshair for
		// the double peck).
		if (move == GiraldaMoves.Move.PICOTEAR_DOBLE) {
			Body held = biteOf(player.getUUID(), 'L');
			target = held == null ? null : living(level, held.id);
		}
		if (target == null && recast.primary() != null) {
			LivingEntity first = living(level, recast.primary());
			if (first != null && valid(player, first) && horizontal(first.position().subtract(player.position())).length() <= RECAST_RANGE)
				target = first;
		}
		if (target == null)
			target = move == GiraldaMoves.Move.CUELLO
					? coneTarget(player, X_RANGE, CONE_DEG) : strictCrosshairTarget(player, C_RANGE, PICK);

		float yaw = CasterControl.yaw(player);
		Vec3 aim;
		if (target != null) {
			yaw = GiraldaFrame.yawTo(player.position(), target.position(), yaw);
			aim = target.position();
		} else {
			// Without a target the aim point is the clip's authored target distance ahead, or 3
			// blocks.
			aim = player.position().add(ahead(yaw).scale(labTarget(move.facts(), 3.0)));
		}

		Run run = start(level, player, move, yaw, target, aim, slot);
		// A re-cast costs nothing and sets no cooldown.
		return CastResult.success(0, run.guardTicks);
	}

	/**
	 * How long the abilities stay locked after a cast: until the clip's cancel
	 * point, else its chain point, else its full length, and never past the
	 * opening of its re-cast window.
	 */
	public static int guardTicks(GiraldaMoves.Clip clip) {
		// No clip gives a fixed 10-tick guard.
		if (clip == null)
			return 10;
		double until = Double.isFinite(clip.cancel()) ? clip.cancel()
				: Double.isFinite(clip.chain()) ? clip.chain() : clip.length();
		// A clip with a cancel point at 0.6 s and a re-cast opening at 0.4 s guards until 0.4 s,
		// so the second press is never locked out.
		if (clip.hasRecast())
			until = Math.min(until, clip.recast()[0]);
		// At least one tick even when the chosen time rounds to zero.
		return Math.max(1, GiraldaMoves.tick(until));
	}

	// --- Runs -------------------------------------------------------------------

	private static final class Run {
		final UUID caster;
		final boolean npc;
		final ResourceKey<Level> dimension;
		final int castId;
		final int slot;
		final GiraldaMoves.Move move;
		final GiraldaMoves.Clip clip;
		final GiraldaTracks.Track track;
		final int clipTicks;
		final int guardTicks;
		long startTick;
		/**
		 * The last clip tick stepped, -1 before the first; tickRuns steps every tick after it up
		 * to the elapsed time.
		 */
		int lastTick = -1;
		/**
		 * The last tick whose sound cues were played, so a tick stepped again never replays them.
		 */
		int sfxTick = -1;
		boolean ended;
		float yaw;
		final float startYaw;
		final Vec3 start;
		/**
		 * Ground height under the start and the start's height above it, clamped at zero; blink
		 * landings and the height curve are measured from these.
		 */
		final double groundY;
		final double y0;
		final boolean moves;
		/**
		 * Forward travel applied so far, used to turn the clip's cumulative travel curve into a
		 * per-tick step.
		 */
		double stepped;
		UUID targetId;
		int targetEntityId = -1;
		Vec3 aim;
		Vec3 aimedFeet;
		/**
		 * Per-blink displacement, fixed when each blink begins and spread over its duration by
		 * rootMotion.
		 */
		final double[] dispX;
		final double[] dispY;
		final double[] dispZ;
		final float[] blinkYaw;
		final Vec3[] blinkFrom;
		final boolean[] blinkStarted;
		final boolean[] blinkLanded;
		/**
		 * Beats already reached; hits use their index, standalone reactions -100 minus their
		 * index, the cero fire -1 and side-beak hits 1000 plus the index, so the ranges never
		 * collide.
		 */
		final Set<Integer> done = new HashSet<>();
		/**
		 * Keys of the form "index:uuid" or "blade:uuid", so a beat strikes each body at most once.
		 */
		final Set<String> struck = new HashSet<>();
		/**
		 * Baron state: whether the counter window has resolved, whether an attack provoked it, and
		 * whether the blade has left.
		 */
		boolean triggered;
		boolean provoked;
		boolean fired;
		UUID attackerId;
		int attackerEntityId = -1;
		Vec3 bladeDir;
		Vec3 ceroFrom;
		Vec3 ceroDir;
		double ceroReach;
		GiraldaBeaks.Frame aveAnchor;
		Vec3 seizeFeet;
		Vec3 grabFeet;
		/**
		 * For each authored lash side, L then R, the side of the rig that actually lashes, or '\0'
		 * when none does.
		 */
		final char[] lashTo = { '\0', '\0' };

		Run(ServerLevel level, LivingEntity caster, GiraldaMoves.Move move, float yaw, LivingEntity target, Vec3 aim, int slot) {
			this.caster = caster.getUUID();
			this.npc = !(caster instanceof ServerPlayer);
			this.dimension = level.dimension();
			this.castId = CAST_IDS.getAndIncrement();
			this.slot = slot;
			this.move = move;
			this.clip = move.facts();
			this.track = GiraldaTracks.track(move.clip);
			this.startTick = level.getGameTime();
			// A run without a clip still lasts 20 ticks; a clip is at least one tick long.
			this.clipTicks = clip == null ? 20 : Math.max(1, clip.lengthTicks());
			this.guardTicks = GiraldaMovesServer.guardTicks(clip);
			this.yaw = yaw;
			this.startYaw = yaw;
			this.start = caster.position();
			// Probes up to 24 blocks down; with no ground found the start height is the ground and
			// the take-off height is zero.
			double ground = groundBelow(level, caster, start, 24.0);
			this.groundY = Double.isFinite(ground) ? ground : start.y;
			this.y0 = Math.max(0.0, start.y - groundY);
			this.moves = movesHim(move);
			// One slot per authored blink; none without a clip.
			int n = clip == null ? 0 : clip.blink().size();
			this.dispX = new double[n];
			this.dispY = new double[n];
			this.dispZ = new double[n];
			this.blinkYaw = new float[n];
			this.blinkFrom = new Vec3[n];
			this.blinkStarted = new boolean[n];
			this.blinkLanded = new boolean[n];
			setTarget(target, aim);
		}

		/**
		 * aimedFeet is the target's position when there is a target, else the point itself.
		 */
		void setTarget(LivingEntity target, Vec3 point) {
			aim = point;
			aimedFeet = target != null ? target.position() : point;
			targetId = target == null ? null : target.getUUID();
			targetEntityId = target == null ? -1 : target.getId();
		}

		/** True the first time a beat is reached. */
		boolean once(int beat) {
			return done.add(beat);
		}

		/**
		 * Seconds since startTick at 20 ticks a second; 30 ticks after the start gives 1.5.
		 */
		double clipTime(long gameTime) {
			return (gameTime - startTick) / 20.0;
		}
	}

	/** The moves whose clip carries the caster around. */
	static boolean movesHim(GiraldaMoves.Move move) {
		return move == GiraldaMoves.Move.PASO || move == GiraldaMoves.Move.PASO_AIR || move == GiraldaMoves.Move.CUELLO
				|| move == GiraldaMoves.Move.AVE_MELLIZOS;
	}

	/**
	 * Order matters: the previous run is cut before this one is added, abilities are locked for
	 * the guard, the caster's movement is held according to the move, and only then are the
	 * animation, the cast cue and the beak drives sent.
	 */
	private static Run start(ServerLevel level, ServerPlayer player, GiraldaMoves.Move move, float yaw,
							 LivingEntity target, Vec3 aim, int slot) {
		// Something already running is cut: two casts never stack.
		cut(level, player, false);
		if (move != GiraldaMoves.Move.RELEASE)
			face(player, yaw);

		Run run = new Run(level, player, move, yaw, target, aim, slot);
		RUNS.add(run);

		if (move != GiraldaMoves.Move.RELEASE) {
			CombatControlService.lockAbilities(player, run.guardTicks);
			switch (move) {
				// Planted moves hold the caster for the whole clip, the Cero roots only until it
				// fires, and every other move freezes the caster for the clip.
				case PICOTEAR, BARON, PICOTEAR_DOBLE -> CasterControl.plant(player, run.clipTicks, SRC);
				case CERO -> CasterControl.root(player, ceroFireTick(run), SRC);
				default -> CasterControl.freeze(player, run.clipTicks, run.clipTicks);
			}
		}

		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, move.clip, run.clipTicks, false, 1.0F);
		cue(player, GiraldaMovePayload.cast(player.getId(), run.castId, move.ordinal(), run.startTick, run.start, yaw,
				aim == null ? GiraldaMovePayload.NONE : aim, run.targetEntityId));
		schedule(level, player, run);

		// The window stores the target chosen at cast time for the re-cast to reuse.
		if ((move == GiraldaMoves.Move.PICOTEAR || move == GiraldaMoves.Move.PASO) && run.clip.hasRecast()) {
			long[] w = recastWindow(run.startTick, run.clip.recast());
			RECASTS.put(new RecastKey(player.getUUID(), move.key),
					new Recast(w[0], w[1], run.targetId, run.dimension, move));
		}
		return run;
	}

	// --- Runtime ----------------------------------------------------------------

	public static void onServerTick(ServerTickEvent.Post event) {
		// Windows are expired against the overworld's game time.
		MinecraftServer server = event.getServer();
		if (!RECASTS.isEmpty()) {
			long now = server.overworld().getGameTime();
			RECASTS.values().removeIf(r -> now > r.until());
		}
		// Nothing to step when every runtime collection is empty.
		if (RUNS.isEmpty() && BODIES.isEmpty() && BLADES.isEmpty() && RIGS.isEmpty())
			return;
		// Runs first, so rigs read this tick's yaw and run state and bodies follow the grab and
		// seize points just computed.
		tickRuns(server);
		tickRigs(server);
		tickBlades(server);
		tickBodies(server);
	}

	private static void tickRuns(MinecraftServer server) {
		if (RUNS.isEmpty())
			return;
		// Stepping can cut or add runs, so the loop walks a copy and skips runs removed meanwhile.
		for (Run run : new ArrayList<>(RUNS)) {
			if (run.ended || !RUNS.contains(run))
				continue;
			ServerLevel level = server.getLevel(run.dimension);
			LivingEntity caster = caster(server, level, run);
			// A player's run keeps going only while Giralda stays released, except the release
			// itself; an NPC only needs to be alive in the run's level.
			boolean live = caster != null && caster.isAlive() && level != null && caster.level() == level
					&& (run.move == GiraldaMoves.Move.RELEASE || run.npc || released((ServerPlayer) caster));
			if (!live || run.clip == null) {
				abort(level, caster, run);
				continue;
			}
			try {
				// Catch up on every clip tick that has passed since the last step.
				while (!run.ended) {
					long now = level.getGameTime();
					int elapsed = (int) (now - run.startTick);
					if (run.lastTick >= elapsed)
						break;
					int t = run.lastTick + 1;
					run.lastTick = t;
					step(level, caster, run, t);
					// The final step runs at t equal to clipTicks before the run finishes;
					// rootMotion ignores that tick.
					if (!run.ended && run.lastTick >= run.clipTicks) {
						finish(caster, run);
						break;
					}
				}
			} catch (RuntimeException exception) {
				// One bad move must not stop the rest of the server.
				abort(level, caster, run);
				BleachcraftMod.LOGGER.warn("Giralda move {} failed at tick {}", run.move.id, run.lastTick, exception);
			}
		}
	}

	private static void step(ServerLevel level, LivingEntity caster, Run run, int t) {
		// M1 swings are driven by m1Hit, not by the tick.
		if (run.move.m1())
			return;
		sounds(level, caster, run, t);
		if (run.move == GiraldaMoves.Move.RELEASE)
			return;
		// True means a counter has just re-cued the run, so the rest of this tick is skipped and
		// the loop resumes from the new lastTick.
		if (run.move == GiraldaMoves.Move.BARON && baron(level, caster, run, t))
			return;

		rootMotion(level, caster, run, t);

		if (run.move == GiraldaMoves.Move.CUELLO)
			run.grabFeet = grabFeet(caster, run, t / 20.0);
		if (run.move == GiraldaMoves.Move.AVE_MELLIZOS)
			aveTick(level, caster, run, t);

		// The beam's line is fixed on its fire tick; beam() fires it early if a hit comes first.
		if (run.move == GiraldaMoves.Move.CERO && t == ceroFireTick(run))
			ceroFire(level, caster, run, t);
		beats(level, caster, run, t);
		standaloneReacts(level, caster, run, t);
	}

	/** Plays the clip's sound cues that fall on this tick. */
	private static void sounds(ServerLevel level, LivingEntity caster, Run run, int t) {
		// A tick at or below the last one played never plays its cues again.
		if (t <= run.sfxTick)
			return;
		run.sfxTick = t;
		var cues = GiraldaSfx.cues().clip(run.move.clip);
		if (cues.isEmpty())
			return;
		Vec3 at = caster.position().add(0, 1, 0);
		for (var cue : cues)
			if (cue.tick() == t)
				GiraldaSfx.play(level, at, cue, run.npc);
	}

	/** The clip has played out. */
	private static void finish(LivingEntity caster, Run run) {
		// Unlike abort, no end cue is sent and the caster control is not released, since those
		// holds were timed to the clip's length.
		run.ended = true;
		RUNS.remove(run);
		holdUp(caster, false);
		caster.resetFallDistance();
	}

	/** The cast is killed outright. */
	private static void abort(ServerLevel level, LivingEntity caster, Run run) {
		// Removed first, so a later lookup never finds a run half torn down.
		run.ended = true;
		RUNS.remove(run);
		if (caster == null)
			return;
		long tick = level != null ? level.getGameTime() : caster.level().getGameTime();
		cue(caster, GiraldaMovePayload.end(caster.getId(), run.castId, run.move.ordinal(), tick));
		holdUp(caster, false);
		caster.resetFallDistance();
		// A clip that had not finished is stopped, and the caster let go.
		if (caster instanceof ServerPlayer player && run.lastTick < run.clipTicks && !run.move.m1()) {
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0F);
			if (run.move != GiraldaMoves.Move.RELEASE)
				CasterControl.release(player);
		}
	}

	/**
	 * Cuts every live run of this caster except the release. With
	 * {@code clearClip} the animation of a cut clip that had not finished is
	 * stopped as well.
	 */
	private static void cut(ServerLevel level, LivingEntity caster, boolean clearClip) {
		// The release is never cut, so it plays through any cast started during it.
		boolean clipOff = false;
		for (Run run : new ArrayList<>(RUNS)) {
			if (!run.caster.equals(caster.getUUID()) || run.ended || run.move == GiraldaMoves.Move.RELEASE)
				continue;
			run.ended = true;
			RUNS.remove(run);
			cue(caster, GiraldaMovePayload.cut(caster.getId(), run.castId, run.move.ordinal(), level.getGameTime()));
			// A beak drive it had not reached does not happen.
			dropUnbegun(caster, run, level.getGameTime() / 20.0);
			if (!run.move.m1() && caster instanceof ServerPlayer player)
				CasterControl.release(player);
			// Records whether any cut clip was non-M1 and unfinished, so its animation is cleared
			// only when asked.
			clipOff |= !run.move.m1() && run.lastTick < run.clipTicks;
		}
		holdUp(caster, false);
		if (clearClip && clipOff && caster instanceof ServerPlayer player)
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0F);
	}

	private static LivingEntity caster(MinecraftServer server, ServerLevel level, Run run) {
		// Players are found through the player list by UUID; NPCs only in the run's level.
		if (!run.npc)
			return server.getPlayerList().getPlayer(run.caster);
		return level != null && level.getEntity(run.caster) instanceof LivingEntity e && !e.isRemoved() ? e : null;
	}

	/** The caster, by id alone, for state that outlives the cast that made it. */
	private static LivingEntity casterOf(MinecraftServer server, ServerLevel level, UUID id) {
		// Tries the player list first, then the level, so blades, rigs and bodies outlive the run
		// that made them.
		if (server == null || id == null)
			return null;
		ServerPlayer player = server.getPlayerList().getPlayer(id);
		if (player != null)
			return player;
		return level != null && level.getEntity(id) instanceof LivingEntity e && !e.isRemoved() ? e : null;
	}

	private static Run liveRun(UUID caster) {
		for (int i = RUNS.size() - 1; i >= 0; i--) {
			Run run = RUNS.get(i);
			if (run.caster.equals(caster) && !run.ended)
				return run;
		}
		return null;
	}

	private static Run latestRun(UUID caster, GiraldaMoves.Move move) {
		for (int i = RUNS.size() - 1; i >= 0; i--) {
			Run run = RUNS.get(i);
			if (run.caster.equals(caster) && run.move == move && !run.ended)
				return run;
		}
		return null;
	}

	// --- Height -----------------------------------------------------------------

	/** How far through its blink the clip is at clip time {@code c}, 0 to 1. */
	public static double blinkU(GiraldaMoves.Blink b, double c) {
		// A blink at 0.5 s lasting 0.2 s is halfway at clip time 0.6: (0.6 - 0.5) / 0.2 = 0.5.
		return GiraldaMoves.clamp01((c - b.t()) / b.dur());
	}

	/**
	 * The caster's height above the ground at clip time {@code c}: the take-off
	 * height plus each blink's vertical displacement and the clip's lift curve,
	 * eased down over the landing when the clip has one.
	 */
	public static double heightAt(GiraldaMoves.Clip clip, double y0, double[] dispY, double c) {
		// Without a clip the caster stays at the take-off height.
		if (clip == null)
			return y0;
		double base = y0;
		boolean airOrPast = false;
		List<GiraldaMoves.Blink> blinks = clip.blink();
		for (int i = 0; i < blinks.size(); i++) {
			GiraldaMoves.Blink b = blinks.get(i);
			// An "air" or "past" blink means the clip means to end up off the ground, which turns
			// off the settle below.
			if ("air".equals(b.to()) || "past".equals(b.to())) airOrPast = true;
			// A take-off height of 0 with one blink raising 2 blocks gives a base of 1 halfway
			// through that blink.
			if (dispY != null && i < dispY.length) base += dispY[i] * blinkU(b, c);
		}
		double lift = clip.lift() == null ? 0.0 : GiraldaMoves.keysAt(clip.lift(), c);
		double[] land = clip.land();
		// A landing window eases both the base and the lift curve to zero, so the clip ends on the
		// ground.
		if (land != null && land.length == 2) {
			double k = 1.0 - GiraldaMoves.ease((c - land[0]) / (land[1] - land[0]));
			return base * k + lift * k;
		}
		// Started off the ground with nothing to hold it up: settle over the first 0.3 s.
		if (clip.lift() == null && base > 0.01 && !airOrPast)
			base *= 1.0 - GiraldaMoves.ease(c / 0.3);
		return base + lift;
	}

	// --- Blink ------------------------------------------------------------------

	/**
	 * Where a blink lands, with {@code here} the take-off point, {@code target}
	 * the target's feet (y relative to the ground) or null, and {@code fwd} the
	 * caster's flat facing.
	 */
	public static double[] sonidoTo(GiraldaMoves.Blink b, double[] here, double[] target, double[] fwd) {
		// The flat direction runs from the take-off point to the aimed point. From (0,0,0) at a
		// target (5,0,0) with reach 2, "behind" lands at (7,0,0) on the ground, "front" at (3,0,0)
		// at the target's height, and "past" at (7,0,0) 0.05 below the target, never under the
		// ground. "air" lands 1.05 short and 0.55 above the target, and any other kind goes reach
		// blocks straight ahead from the take-off point.
		double[] da = sonidoAim(here, target, fwd);
		double[] dd = target != null ? flatDir(here, da, fwd) : fwd;
		double blocks = b.reach();
		return switch (b.to()) {
			case "behind" -> new double[] { da[0] + dd[0] * blocks, 0, da[2] + dd[2] * blocks };
			case "front" -> new double[] { da[0] - dd[0] * blocks, da[1], da[2] - dd[2] * blocks };
			case "air" -> new double[] { da[0] - dd[0] * 1.05, Math.max(0, da[1] + 0.55), da[2] - dd[2] * 1.05 };
			case "past" -> new double[] { da[0] + dd[0] * blocks, Math.max(0, da[1] - 0.05), da[2] + dd[2] * blocks };
			default -> new double[] { here[0] + fwd[0] * blocks, here[1], here[2] + fwd[2] * blocks };
		};
	}

	/** The point a blink is aimed at: the target, or 3 blocks ahead when there is none. */
	public static double[] sonidoAim(double[] here, double[] target, double[] fwd) {
		// Heights in both arrays are relative to the run's ground.
		return target != null
				? target
				: new double[] { here[0] + fwd[0] * 3.0, here[1], here[2] + fwd[2] * 3.0 };
	}

	/** The yaw from the landing point to the aimed point. */
	public static float sonidoYaw(double[] to, double[] aimedAt, float otherwise) {
		// Heights are ignored; only the flat bearing matters.
		return GiraldaFrame.yawTo(new Vec3(to[0], 0, to[2]), new Vec3(aimedAt[0], 0, aimedAt[2]), otherwise);
	}

	// --- Root motion ------------------------------------------------------------

	/** Moves the caster along the clip's travel, blinks and height for one tick. */
	private static void rootMotion(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Only moves that carry the caster use root motion, and nothing is moved on the last tick.
		if (!run.moves || t >= run.clipTicks)
			return;

		double c0 = t / 20.0;
		double c1 = (t + 1) / 20.0;

		List<GiraldaMoves.Blink> blinks = run.clip.blink();
		// A blink begins on the tick its progress first turns positive at the tick's end, which
		// fixes its destination from the caster's position then.
		for (int i = 0; i < blinks.size(); i++)
			if (!run.blinkStarted[i] && blinkU(blinks.get(i), c1) > 0)
				blinkStart(level, caster, run, i);

		LivingEntity target = living(level, run.targetId);
		Vec3 fwd0 = ahead(run.startYaw);

		// The authored travel is cumulative, so only its growth since the last tick is applied.
		double step = GiraldaMoves.travelAt(run.clip, c1);
		// The forward travel stops just short of the target and never passes it.
		if (target != null && step > 0) {
			Vec3 to = target.position().subtract(run.start);
			// Travel is capped at the target's distance along the starting facing minus 0.95 and
			// never goes below what was already stepped; with a target 3 blocks ahead and a step
			// of 4, travel stops at 2.05.
			step = Math.min(step, Math.max(run.stepped, to.x * fwd0.x + to.z * fwd0.z - 0.95));
		}
		double dF = step - run.stepped;
		run.stepped = step;
		Vec3 flat = fwd0.scale(dF);
		// Each started blink adds the share of its displacement covered between the two clip
		// times.
		for (int i = 0; i < blinks.size(); i++)
			if (run.blinkStarted[i]) {
				double du = blinkU(blinks.get(i), c1) - blinkU(blinks.get(i), c0);
				flat = flat.add(run.dispX[i] * du, 0, run.dispZ[i] * du);
			}

		double h0 = heightAt(run.clip, run.y0, run.dispY, c0);
		double h1 = heightAt(run.clip, run.y0, run.dispY, c1);
		double dY = h1 - h0;

		// Held up while the clip keeps him in the air; a height lost to the world
		// is caught up a little each tick.
		boolean up = h1 > LIFT_SLACK || (run.clip.lift() != null && (run.clip.land() == null || c1 < run.clip.land()[1]));
		holdUp(caster, up);
		if (up && t > 0) {
			// Expected height relative to the start minus the actual height; if collisions left
			// the caster 0.5 short, 0.15 is added this tick and the rest in later ticks.
			double lost = run.start.y + h0 - heightAt(run.clip, run.y0, run.dispY, 0) - caster.getY();
			if (lost > LIFT_SLACK)
				dY += Math.min(LIFT_CATCH_UP, lost);
		}

		// Up first, then across, then down.
		if (Math.abs(dY) > 1e-6 || flat.lengthSqr() > 1e-12) {
			if (dY > 1e-6)
				travel(caster, new Vec3(0, dY, 0), 0);
			if (flat.lengthSqr() > 1e-12)
				travel(caster, flat, 0.6);
			if (dY < -1e-6)
				travel(caster, new Vec3(0, dY, 0), 0);
			caster.resetFallDistance();
		}

		// A blink lands on the tick its progress reaches 1.
		for (int i = 0; i < blinks.size(); i++)
			if (run.blinkStarted[i] && !run.blinkLanded[i] && blinkU(blinks.get(i), c1) >= 1.0)
				blinkLand(caster, run, i, t);
	}

	/**
	 * Fixes one blink's displacement and landing yaw from where the caster stands when it begins.
	 */
	private static void blinkStart(ServerLevel level, LivingEntity caster, Run run, int i) {
		GiraldaMoves.Blink b = run.clip.blink().get(i);
		run.blinkStarted[i] = true;

		Vec3 here = caster.position();
		run.blinkFrom[i] = here;

		// The destination is fixed once, when the blink begins. A target out of reach is dropped.
		LivingEntity target = living(level, run.targetId);
		// A target that turned invalid or stands more than BLINK_RANGE away flat is dropped, and
		// the landing falls back to the aim point or straight ahead.
		if (target != null && (!valid(caster, target) || horizontal(target.position().subtract(here)).length() > BLINK_RANGE))
			target = null;

		// The predicted height at the blink's start: take-off height plus the lift there plus all
		// earlier blinks' vertical displacement.
		double hereY = run.y0 + (run.clip.lift() == null ? 0.0 : GiraldaMoves.keysAt(run.clip.lift(), b.t()));
		for (int j = 0; j < i; j++)
			hereY += run.dispY[j];

		double[] at = null;
		if (target != null) {
			// Target heights are made relative to the run's ground, as sonidoTo expects; the run's
			// aim is also moved to the target.
			at = new double[] { target.getX(), target.getY() - run.groundY, target.getZ() };
			run.setTarget(target, target.position());
		} else if (run.aim != null) {
			at = new double[] { run.aim.x, run.aim.y - run.groundY, run.aim.z };
		}
		Vec3 f = ahead(run.startYaw);
		double[] fwd = { f.x, 0, f.z };
		double[] from = { here.x, hereY, here.z };
		double[] to = sonidoTo(b, from, at, fwd);

		double dx = to[0] - here.x;
		double dz = to[2] - here.z;
		double len = Math.hypot(dx, dz);
		// A landing 12 across and 16 forward is 20 blocks away, so both are scaled by 0.8 to 9.6
		// and 12.8.
		if (len > MAX_BLINK) {
			dx *= MAX_BLINK / len;
			dz *= MAX_BLINK / len;
			to = new double[] { here.x + dx, to[1], here.z + dz };
		}

		run.dispX[i] = dx;
		run.dispZ[i] = dz;
		// Vertical displacement is measured from the predicted height, not the caster's actual
		// height.
		run.dispY[i] = to[1] - hereY;

		// Only blinks marked to turn change the facing; the others keep the run's yaw.
		run.blinkYaw[i] = b.turn() ? sonidoYaw(to, sonidoAim(from, at, fwd), run.yaw) : run.yaw;
	}

	private static void blinkLand(LivingEntity caster, Run run, int i, int t) {
		GiraldaMoves.Blink b = run.clip.blink().get(i);
		run.blinkLanded[i] = true;

		Vec3 feet = caster.position();
		float old = run.yaw;
		float yaw = run.blinkYaw[i];
		// The turn is the old yaw minus the new one, wrapped to plus or minus 180 degrees.
		float turn = Mth.wrapDegrees(old - yaw);
		Vec3 from = run.blinkFrom[i] != null ? run.blinkFrom[i] : feet;

		long tick = run.startTick + t;
		// Event kind 11 carries the blink's start, duration and take-off point with the turn and
		// new yaw.
		cue(caster, GiraldaMovePayload.event(caster.getId(), run.castId, run.move.ordinal(), tick,
				11, feet, new int[0],
				(float) b.t(), (float) b.dur(), (float) from.x, (float) from.y, (float) from.z, turn, yaw));

		run.yaw = yaw;
		cue(caster, GiraldaMovePayload.aim(caster.getId(), run.castId, run.move.ordinal(), tick, feet, yaw,
				run.aim == null ? GiraldaMovePayload.NONE : run.aim, run.targetEntityId));

		// A turn over half a degree is held for the rest of the clip; past 90 degrees the player's
		// camera is turned as well.
		if (Math.abs(turn) > 0.5f)
			holdFacing(caster, yaw, run.clipTicks - t, Math.abs(turn) > 90, false);
	}

	/** Turns the caster and holds that facing for the given ticks. */
	private static void holdFacing(LivingEntity caster, float yaw, int ticks, boolean camera, boolean planted) {
		// Ticks of zero or less only set the facing.
		face(caster, yaw);
		if (caster instanceof ServerPlayer player) {
			if (camera)
				player.forceSetRotation(yaw, false, 0f, true);
			if (ticks <= 0)
				return;
			// A second hold replaces the first.
			CasterControl.release(player);
			face(player, yaw);
			if (planted)
				CasterControl.plant(player, ticks, SRC);
			else
				CasterControl.freeze(player, ticks, ticks);
		}
	}

	// --- Holding the caster up --------------------------------------------------

	static final Identifier ROOT_HOLD = Identifier.fromNamespaceAndPath("bleachcraft", "giralda_root_hold");

	/** Every caster whose gravity is switched off by a clip. */
	private static final Set<UUID> HELD_UP = new HashSet<>();

	private static void holdUp(LivingEntity caster, boolean up) {
		if (caster == null)
			return;
		if (up) {
			// On the first hold the modifier is added, the new gravity is sent to the client at
			// once, and vertical speed is zeroed.
			if (HELD_UP.add(caster.getUUID())) {
				gravity(caster, ROOT_HOLD, true);
				if (caster instanceof ServerPlayer player && caster.getAttribute(Attributes.GRAVITY) != null) {
					player.connection.send(new ClientboundUpdateAttributesPacket(
							player.getId(), List.of(caster.getAttribute(Attributes.GRAVITY))));
					Vec3 m = caster.getDeltaMovement();
					caster.setDeltaMovement(m.x, 0, m.z);
					caster.hurtMarked = true;
				}
			}
			// Any vertical speed left over would act the moment the hold ends.
			var m = caster.getDeltaMovement();
			if (Math.abs(m.y) > 1e-3) {
				caster.setDeltaMovement(m.x, 0, m.z);
				caster.hurtMarked = true;
			}
		} else if (HELD_UP.remove(caster.getUUID())) {
			gravity(caster, ROOT_HOLD, false);
		}
	}

	// --- Moving bodies ----------------------------------------------------------

	private static Vec3 travel(LivingEntity caster, Vec3 step, double stepUp) {
		if (caster instanceof ServerPlayer player)
			return RootMotionMover.move(player, step, stepUp);
		if (caster.isPassenger() || step.lengthSqr() < 1e-12)
			return Vec3.ZERO;
		Vec3 safe = RootMotionMover.resolve(caster, caster.getBoundingBox(), step, caster.onGround() ? stepUp : 0.0);
		if (safe.lengthSqr() > 1e-12)
			caster.setPos(caster.position().add(safe));
		caster.hurtMarked = true;
		return safe;
	}

	/** Moves someone else's body as far as collision allows. */
	private static Vec3 shove(ServerLevel level, LivingEntity e, Vec3 step, double stepUp) {
		// Steps under 1e-5 blocks are not attempted.
		if (step.lengthSqr() < 1e-10)
			return Vec3.ZERO;
		Vec3 moved;
		if (e instanceof ServerPlayer player) {
			moved = RootMotionMover.move(player, step, stepUp);
			// When the move gets nothing through, resolve the step directly and teleport.
			if (moved.lengthSqr() < 1e-8) {
				moved = RootMotionMover.resolve(player, player.getBoundingBox(), step, stepUp);
				if (moved.lengthSqr() > 1e-8) {
					Vec3 at = player.position().add(moved);
					// The teleport keeps the player's rotation by marking both rotations relative
					// with zero change.
					player.teleportTo(level, at.x, at.y, at.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0f, 0f, false);
				}
			}
		} else {
			moved = RootMotionMover.resolve(e, e.getBoundingBox(), step, stepUp);
			if (moved.lengthSqr() > 1e-8) {
				e.setPos(e.position().add(moved));
				e.needsSync = true;
			}
			// Its own pathing would walk it straight back.
			if (e instanceof Mob mob)
				mob.getNavigation().stop();
		}
		// Velocity is cleared after the move so the body keeps only the placed position.
		e.setDeltaMovement(Vec3.ZERO);
		e.resetFallDistance();
		e.hurtMarked = true;
		return moved;
	}

	// --- Beats ------------------------------------------------------------------

	/** Resolves the clip's hits that fall on this tick, by the body part that deals them. */
	private static void beats(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Each hit fires once, on the tick its time converts to, dispatched by the part that deals
		// it.
		double[] hits = run.clip.hits();
		String[] by = run.clip.by();
		if (by == null)
			return;
		for (int k = 0; k < hits.length && k < by.length; k++) {
			String part = by[k];
			// Side beaks strike through the rig.
			if ("beakL".equals(part) || "beakR".equals(part))
				continue;
			// The Baron's wind is its counter blade, fired from baron().
			if ("wind".equals(part) && run.move == GiraldaMoves.Move.BARON)
				continue;
			if (t != GiraldaMoves.tick(hits[k]))
				continue;
			if (!run.once(k))
				continue;
			switch (part) {
				case "right", "left", "kneeR", "kneeL" -> kickHit(level, caster, run, k, t);
				case "gust" -> gust(level, caster, run, k, t);
				case "cero" -> beam(level, caster, run, k, t);
				case "wind" -> aveBlade(level, caster, run, k, t);
				default -> {
					// A name such as "beak3" strikes with Ave beak 3; a name whose tail is not a
					// number is ignored.
					if (part.startsWith("beak"))
						try {
							aveBeak(level, caster, run, k, t, Integer.parseInt(part.substring(4)));
						} catch (NumberFormatException ignored) {
						}
				}
			}
		}
	}

	/** Reactions that do not hang off a hit; today that is the grab. */
	private static void standaloneReacts(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Reactions authored off every hit time fire once on their own tick; only the grab is
		// acted on.
		List<GiraldaMoves.React> reacts = run.clip.react();
		for (int i = 0; i < reacts.size(); i++) {
			GiraldaMoves.React r = reacts.get(i);
			if (GiraldaMoves.tick(r.t()) != t || onHit(run.clip, r.t()) || !run.once(-100 - i))
				continue;
			if ("grab".equals(r.type()))
				grab(level, caster, run, r, t);
		}
	}

	/** Whether a reaction falls on a hit, and so is resolved with it. */
	static boolean onHit(GiraldaMoves.Clip clip, double t) {
		// Times within a millisecond count as the same.
		for (double h : clip.hits())
			if (Math.abs(h - t) < 1e-3)
				return true;
		return false;
	}

	// --- Strikes ----------------------------------------------------------------

	/** A kick: every body the leg sweeps near around the hit time is struck. */
	private static void kickHit(ServerLevel level, LivingEntity caster, Run run, int k, int t) {
		// Every valid body near the caster is struck by the leg point closest to its box if that
		// point is within KICK_MARGIN, or within 0.8 for a body this run owns.
		if (run.track == null)
			return;
		double h = run.clip.hits()[k];
		String part = run.clip.by()[k];

		Vec3 feet = caster.position();
		float yaw = run.yaw;
		List<Vec3> pts = new ArrayList<>();
		for (double[] p : kickPoints(run.track, run.clip, h, part))
			pts.add(GiraldaFrame.toWorld(p, feet, yaw));
		if (pts.isEmpty())
			return;
		Vec3 dir = footMotion(run.track, sideOf(part), h, yaw);

		for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
				caster.getBoundingBox().inflate(4.0, 3.0, 4.0), x -> valid(caster, x))) {
			double margin = KICK_MARGIN + (own(run, e) ? TARGET_LEEWAY : 0.0);
			AABB box = e.getBoundingBox();
			Vec3 best = null;
			double bestD = Double.MAX_VALUE;
			for (Vec3 q : pts) {
				double d = closest(box, q).distanceTo(q);
				if (d < bestD) {
					bestD = d;
					best = q;
				}
			}
			// The body is marked struck before the damage is tried, so a refused strike is not
			// retried on this beat.
			if (best == null || bestD > margin || !run.struck.add(k + ":" + e.getUUID()))
				continue;
			if (strike(level, caster, run, e, damage(run, k), ArrancarAdaptationEffects.Source.RELEASE)) {
				hitEvent(caster, run, run.startTick + t, e, closest(box, best), dir, h, kickSize(run.move, k), partOf(part), -1, false);
				for (GiraldaMoves.React r : run.clip.reactsAt(h))
					react(level, caster, run, e, r, h, Double.NaN);
			}
		}
	}

	/**
	 * The leg's points sampled around the hit time, at {@link #BEAK_HZ}. The
	 * window never reaches back before the end of a blink that landed before the hit.
	 */
	public static List<double[]> kickPoints(GiraldaTracks.Track track, GiraldaMoves.Clip clip, double h, String part) {
		// With a hit at 1.0 s and a blink ending at 0.97 s, the window runs from 0.97 to 1.06,
		// about 11 samples at 120 Hz, each giving up to seven points.
		double from = h - KICK_WINDOW;
		double to = Math.min(clip.length(), h + KICK_WINDOW);
		for (var b : clip.blink()) {
			double end = b.t() + b.dur();
			if (end <= h)
				from = Math.max(from, end);
		}
		List<double[]> out = new ArrayList<>();
		// A window that would start before the clip is clipped at zero.
		for (double c = Math.max(0.0, from); c <= to + 1e-9; c += 1.0 / BEAK_HZ)
			out.addAll(strikePoints(track.sample(c), part));
		return out;
	}

	/** The points along the striking part of a leg in one sample: the shin, or for a knee the thigh-to-foot line. */
	public static List<double[]> strikePoints(GiraldaTracks.Sample s, String part) {
		// At most seven points; a missing knee or foot gives none.
		List<double[]> out = new ArrayList<>(7);
		char side = sideOf(part);
		if (part != null && part.startsWith("knee")) {
			double[] kneeP = s.knee(side);
			double[] footP = s.foot(side);
			if (kneeP == null || footP == null)
				return out;
			// The hip is the foot mirrored through the knee, so the points from 0.3 to 0.66 along
			// hip to foot sit around the knee, which lies at 0.5.
			double[] hip = lerp(kneeP, footP, -1.0);
			for (int j = 0; j <= 6; j++)
				out.add(lerp(hip, footP, 0.3 + j * 0.06));
			return out;
		}
		for (int j = 0; j <= 6; j++) {
			// Shin parameters run from 0.4 to 1.12 in steps of 0.12; null samples are skipped.
			double[] p = s.shin(side, 0.4 + j * 0.12);
			if (p != null)
				out.add(p);
		}
		return out;
	}

	/** A body this run aimed at or is carrying. */
	private static boolean own(Run run, LivingEntity e) {
		// Owned means the run's target or any body this run's caster is holding.
		if (e.getUUID().equals(run.targetId))
			return true;
		Body b = BODIES.get(e.getUUID());
		return b != null && b.caster.equals(run.caster);
	}

	/** A gust from the right hand: strikes bodies near the hand in front of the caster. */
	private static void gust(ServerLevel level, LivingEntity caster, Run run, int k, int t) {
		// The hand point is sampled at the hit time; without a track or hand it is 1.2 up and 0.6
		// ahead of the feet.
		double h = run.clip.hits()[k];
		Vec3 feet = caster.position();
		double[] handP = run.track == null ? null : run.track.sample(h).hand('R');
		Vec3 hand = handP == null ? feet.add(0, 1.2, 0).add(ahead(run.yaw).scale(0.6))
				: GiraldaFrame.toWorld(handP, feet, run.yaw);
		// The hand's own travel around the hit gives the hit direction.
		Vec3 sweep = run.track == null ? ahead(run.yaw) : motion(run.track, s -> s.hand('R'), h, run.yaw);

		Vec3 fwd = ahead(run.yaw);
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
				new AABB(hand, hand).inflate(GUST_REACH + 1.5), x -> valid(caster, x))) {
			AABB box = e.getBoundingBox();
			Vec3 on = closest(box, hand);
			if (on.distanceTo(hand) > GUST_REACH)
				continue;
			// Only bodies in front of the caster.
			if (horizontal(centreOf(e).subtract(feet)).dot(fwd) < 0)
				continue;
			if (!run.struck.add(k + ":" + e.getUUID()))
				continue;
			if (strike(level, caster, run, e, damage(run, k), ArrancarAdaptationEffects.Source.RELEASE)) {
				// Size 0.8 and part id 7 mark a gust hit for clients.
				hitEvent(caster, run, run.startTick + t, e, on, sweep, h, 0.8F, 7, -1, false);
				for (GiraldaMoves.React r : run.clip.reactsAt(h))
					react(level, caster, run, e, r, h, Double.NaN);
			}
		}
	}

	// --- Cero -------------------------------------------------------------------

	private static int ceroFireTick(Run run) {
		GiraldaMoves.Cero c = run.clip == null ? null : run.clip.cero();
		// Without an authored fire time the beam fires on tick 14.
		return c != null && Double.isFinite(c.fire()) ? GiraldaMoves.tick(c.fire()) : 14;
	}

	private static double ceroReach(GiraldaMoves.Clip clip) {
		// Without an authored reach the beam reaches 20 blocks.
		return clip != null && clip.cero() != null && Double.isFinite(clip.cero().reach())
				? clip.cero().reach() : 20.0;
	}

	/** Fixes the beam's line at the fire tick, along the player's view, and tells the viewers. */
	private static void ceroFire(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Beat -1 makes the beam's line be fixed once, whether the fire tick or an earlier beam()
		// call gets here first.
		if (!run.once(-1))
			return;

		double fireT = run.clip.cero() != null ? run.clip.cero().fire() : t / 20.0;

		Vec3 look;
		if (caster instanceof ServerPlayer player) {
			// A player's aim is re-read at the fire moment, the yaw updated and the caster planted
			// for the rest of the clip.
			float yaw = CasterControl.yaw(player);
			look = safeLook(player);
			run.yaw = yaw;
			face(player, yaw);
			CasterControl.plant(player, run.clipTicks - t, SRC);
		} else {
			look = ahead(run.yaw);
		}
		// It leaves from between the hands when the track has them, else from the eyes.
		Vec3 feet = caster.position();
		Vec3 fwd = ahead(run.yaw);
		Vec3 from = caster.getEyePosition();
		if (run.track != null) {
			GiraldaTracks.Sample s = run.track.sample(fireT);
			double[] r = s.hand('R');
			double[] l = s.hand('L');
			if (r != null && l != null)
				from = GiraldaFrame.toWorld(lerp(r, l, 0.5), feet, run.yaw).add(fwd.scale(0.35));
		}

		double reach = ceroReach(run.clip);
		Vec3 end = from.add(look.scale(reach));
		BlockHitResult block = level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, caster));
		// A block on the line shortens the reach to where it was hit.
		if (block.getType() == HitResult.Type.BLOCK) {
			reach = block.getLocation().distanceTo(from);
			end = block.getLocation();
		}

		run.ceroFrom = from;
		run.ceroDir = look;
		run.ceroReach = reach;
		LivingEntity first = firstOnLine(level, caster, from, look, reach, CERO_RADIUS);
		long tick = run.startTick + t;
		// The first body on the line becomes the run's target; with none the aim is the line's
		// end.
		run.setTarget(first, first != null ? first.position() : end);

		cue(caster, GiraldaMovePayload.aim(caster.getId(), run.castId, run.move.ordinal(), tick, feet, run.yaw,
				end, run.targetEntityId));
		// The client's hit time is the second hit, or 0.04 s after firing.
		double hitT = run.clip.hits().length > 1 ? run.clip.hits()[1] : fireT + 0.04;
		// Event kind 10 carries the fire time, the hit time and the beam's length.
		cue(caster, GiraldaMovePayload.event(caster.getId(), run.castId, run.move.ordinal(), tick,
				10, end, first == null ? new int[0] : new int[] { first.getId() },
				(float) fireT, 1.0f, (float) hitT, (float) reach, 0.0f));
	}

	/** The cero's hit: strikes the first body on the beam's line. */
	private static void beam(ServerLevel level, LivingEntity caster, Run run, int k, int t) {
		// The line is fixed at hit time if the fire tick has not come; if it still cannot be
		// fixed, nothing is struck.
		if (run.ceroFrom == null)
			ceroFire(level, caster, run, t);
		if (run.ceroFrom == null)
			return;
		double h = run.clip.hits()[k];
		// The line is the one fixed at firing; only the body on it is looked up again at the hit.
		LivingEntity e = firstOnLine(level, caster, run.ceroFrom, run.ceroDir, run.ceroReach, CERO_RADIUS);
		if (e == null || !run.struck.add(k + ":" + e.getUUID()))
			return;
		if (!strike(level, caster, run, e, damage(run, k), ArrancarAdaptationEffects.Source.RELEASE))
			return;
		Vec3 on = closest(e.getBoundingBox(), nearestOnLine(run.ceroFrom, run.ceroDir, centreOf(e)));
		hitEvent(caster, run, run.startTick + t, e, on, run.ceroDir, h, 1.8F, 8, -1, true);
		GiraldaSfx.oneShot(level, on, "cero_hit", run.npc);
		for (GiraldaMoves.React r : run.clip.reactsAt(h))
			react(level, caster, run, e, r, h, Double.NaN);
	}

	// --- Baron ------------------------------------------------------------------

	/** The counter window in clip ticks, or {-1, -1} when the clip has none. */
	public static int[] counterTicks(GiraldaMoves.Clip clip) {
		// Both ends are seconds converted to ticks.
		if (clip == null || !clip.hasCounter())
			return new int[] { -1, -1 };
		return new int[] { GiraldaMoves.tick(clip.counter()[0]), GiraldaMoves.tick(clip.counter()[1]) };
	}

	public static boolean counterOpen(GiraldaMoves.Clip clip, int t) {
		int[] w = counterTicks(clip);
		// Inclusive on both ends; a clip without a window never counts as open.
		return w[0] >= 0 && t >= w[0] && t <= w[1];
	}

	/** The start tick that puts the clip's kick at {@code now}. */
	public static long recueStart(long now, double kick) {
		// A kick authored at 12 ticks re-cued at world tick 2000 gives a start of 1988.
		return now - GiraldaMoves.tick(kick);
	}

	/**
	 * Returns true only when a projectile counter has just re-cued the run this tick.
	 */
	private static boolean baron(ServerLevel level, LivingEntity caster, Run run, int t) {
		int[] w = counterTicks(run.clip);

		// Projectiles are scanned only while the window is open and nothing has triggered it yet.
		if (!run.triggered && w[0] >= 0 && t >= w[0] && t <= w[1] && scanProjectiles(level, caster, run))
			return true;

		// The window closed without an attack: the blade goes out unprovoked.
		if (!run.triggered && w[1] >= 0 && t >= w[1]) {
			run.triggered = true;
			run.provoked = false;
		}

		if (run.triggered && !run.fired) {
			// A provoked blade leaves just after the kick; an unprovoked one at the window's end.
			int at = run.provoked ? GiraldaMoves.tick(run.clip.kick() + BLADE_AFTER_KICK) : w[1];
			if (t >= at)
				fireBlade(level, caster, run, t);
		}
		return false;
	}

	/** Counters the first projectile that is at, or about to cross, the caster's guard. */
	private static boolean scanProjectiles(ServerLevel level, LivingEntity caster, Run run) {
		// Guard centre 1.1 above the feet, searched in a 4.5-block box.
		Vec3 chest = caster.position().add(0, 1.1, 0);
		AABB shell = new AABB(chest, chest).inflate(4.5);
		List<Entity> all = level.getEntities(caster, shell, x -> counterable(x, caster));
		for (Entity p : all) {
			Vec3 a = p.position().add(0, p.getBbHeight() * 0.5, 0);
			Vec3 v = p.getDeltaMovement();
			// An arrow about 0.5 across gives a guard radius of 1.75; the projectile counts if its
			// centre is inside or its next tick's path passes inside.
			double r = COUNTER_RADIUS + Math.max(p.getBbWidth(), p.getBbHeight()) * 0.5;
			if (a.distanceTo(chest) > r && segmentDistance(chest, a, a.add(v)) > r)
				continue;

			Entity owner = p instanceof TraceableEntity traceable ? traceable.getOwner() : null;
			// Only a living owner other than the caster is taken as the attacker.
			LivingEntity attacker = owner instanceof LivingEntity shooter && shooter != caster ? shooter : null;
			// Back along the projectile's flight, else from the chest toward it, else the run's
			// facing.
			Vec3 back = v.lengthSqr() > 1e-6 ? v.normalize().scale(-1)
					: a.distanceToSqr(chest) > 1e-6 ? a.subtract(chest).normalize() : ahead(run.yaw);

			Vec3 from = a.add(back.scale(2.0));
			splitProjectile(p);
			// Only the first projectile found is countered.
			counter(level, caster, run, attacker, from, bladeAim(caster, attacker, back), true);
			return true;
		}
		return false;
	}

	/** Whether an entity is a projectile the Baron can counter. */
	private static boolean counterable(Entity x, LivingEntity caster) {
		// Living entities, the caster and the caster's own shots never count.
		if (x == null || !x.isAlive() || x instanceof LivingEntity || x == caster)
			return false;
		if (x instanceof TraceableEntity traceable && traceable.getOwner() == caster)
			return false;
		if (x instanceof Projectile)
			return true;
		// Modded shots that do not extend the vanilla class, judged by their id.
		var id = BuiltInRegistries.ENTITY_TYPE.getKey(x.getType());
		if (id == null)
			return false;
		String path = id.getPath().toLowerCase(Locale.ROOT);
		// Entity ids whose path names a projectile, arrow or shot count even outside the
		// Projectile class.
		return path.contains("projectile") || path.contains("arrow") || path.contains("shot");
	}

	/** Stops a trident in place; removes anything else. */
	private static void splitProjectile(Entity p) {
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(p.getType());
		// A trident is stopped in place; every other counterable shot is removed.
		if (id != null && "trident".equals(id.getPath())) {
			p.setDeltaMovement(Vec3.ZERO);
			p.hurtMarked = true;
		} else {
			p.discard();
		}
	}

	/** The exact attacker when we know them; otherwise the way the attack came. */
	private static Vec3 bladeAim(LivingEntity caster, LivingEntity attacker, Vec3 back) {
		// Aimed from 1.1 above the caster's feet.
		Vec3 hip = caster.position().add(0, 1.1, 0);
		if (attacker != null && attacker.isAlive() && attacker.distanceTo(caster) <= COUNTER_AIM) {
			Vec3 d = centreOf(attacker).subtract(hip);
			if (d.lengthSqr() > 1e-6)
				return d.normalize();
		}
		// With no usable back direction the blade goes along the caster's controlled yaw.
		return back != null && back.lengthSqr() > 1e-6 ? back.normalize() : ahead(CasterControl.yaw(caster));
	}

	/**
	 * The counter: re-cues the clip so its kick falls on this tick, turns to the
	 * attack, retimes the guard, and tells the viewers.
	 */
	private static void counter(ServerLevel level, LivingEntity caster, Run run, LivingEntity attacker,
								Vec3 from, Vec3 dir, boolean projectile) {
		// Marking triggered first keeps the tick scan and the damage event from countering again.
		run.triggered = true;
		run.provoked = true;

		GiraldaSfx.oneShot(level, caster.position().add(0, 1.1, 0), "baron_counter", run.npc);

		run.attackerId = attacker == null ? null : attacker.getUUID();
		run.attackerEntityId = attacker == null ? -1 : attacker.getId();
		run.bladeDir = dir == null || dir.lengthSqr() < 1e-6 ? ahead(run.yaw) : dir.normalize();

		long now = level.getGameTime();
		int kick = GiraldaMoves.tick(run.clip.kick());
		// The guard's old end is taken before the start moves, so retimeGuard can tell whether the
		// lock was extended by anything else.
		long castGuardEnd = run.startTick + run.guardTicks;
		run.startTick = recueStart(now, run.clip.kick());
		// The next step in tickRuns will be the kick tick.
		run.lastTick = kick - 1;
		if (caster instanceof ServerPlayer player)
			retimeGuard(player, run, now, castGuardEnd);

		Vec3 flat = horizontal(run.bladeDir);
		float yaw = flat.lengthSqr() > 1e-6 ? GiraldaFrame.yawTo(Vec3.ZERO, flat, run.yaw) : run.yaw;
		run.yaw = yaw;
		run.setTarget(attacker, attacker != null ? attacker.position() : from);

		// The rest of the clip after the kick, at least one tick, is held planted facing the
		// attack and played again as the animation.
		int rest = Math.max(1, run.clipTicks - kick);
		holdFacing(caster, yaw, rest, false, true);

		if (caster instanceof ServerPlayer player)
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, run.move.clip, rest, false, 1.0f);

		// The cast cue is sent again with the new start so clients re-sync the clip to the kick.
		cue(caster, GiraldaMovePayload.cast(caster.getId(), run.castId, run.move.ordinal(), run.startTick,
				caster.position(), yaw, run.aim == null ? GiraldaMovePayload.NONE : run.aim, run.targetEntityId));
		// Event kind 9 carries the kick time and whether a projectile was countered.
		cue(caster, GiraldaMovePayload.event(caster.getId(), run.castId, run.move.ordinal(), now,
				9, from, attacker == null ? new int[0] : new int[] { attacker.getId() },
				(float) run.clip.kick(), projectile ? 1.0f : 0.0f));
	}

	/**
	 * Re-times the ability lock and the cast guard to the re-cued clip. The lock
	 * is only replaced when nothing else extended it past the cast's own guard.
	 */
	private static void retimeGuard(ServerPlayer player, Run run, long now, long castGuardEnd) {
		// Ticks left of the guard measured from the new start; with a kick at tick 12 and a
		// 10-tick guard the start is 12 ticks ago and the rest is clamped to 1.
		int rest = (int) Math.max(1L, run.startTick + run.guardTicks - now);

		long lock = player.getPersistentData().getLongOr("bc_cc_ability_lock_until", 0L);
		// The lock is replaced only if it does not end later than the cast's own guard.
		if (lock <= castGuardEnd) {
			CombatControlService.clearAbilityLock(player);
			CombatControlService.lockAbilities(player, rest);
		}

		// The Baron's hotbar guard is restarted with the new length.
		String key = AbilityCastKeys.hotbar("arrancar_giralda", "giralda_z");
		AbilityCastGateService.endActiveGuard(player, key);
		AbilityCastGateService.beginTimedGuard(player, key, rest);

		BattleHotbarGlobalBuffer.start(player, rest);
	}

	// --- The blade --------------------------------------------------------------

	/**
	 * Fires the blade: at the attacker when provoked, otherwise at the target or
	 * along the caster's yaw, stopped by blocks.
	 */
	private static void fireBlade(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Marked fired first so the blade leaves once.
		run.fired = true;
		double c = t / 20.0;
		Vec3 hip = caster.position().add(0, 1.1, 0);

		Vec3 dir;
		LivingEntity aimed;
		if (run.provoked) {
			dir = run.bladeDir;
			aimed = living(level, run.attackerId);
		} else {
			aimed = living(level, run.targetId);
			// An unprovoked blade ignores a target that turned invalid or is farther than C_RANGE.
			if (aimed != null && (!valid(caster, aimed) || aimed.distanceTo(caster) > C_RANGE))
				aimed = null;
			// With no target the blade goes along the facing, tilted up by 0.12 before
			// normalizing.
			Vec3 d = aimed != null ? centreOf(aimed).subtract(hip) : ahead(run.yaw).add(0, 0.12, 0);
			dir = d.lengthSqr() > 1e-6 ? d.normalize() : ahead(run.yaw);
		}

		double reach = run.provoked ? BLADE_REACH : BLADE_REACH_UNPROVOKED;
		Vec3 from = hip.add(dir.scale(BLADE_RADIUS));
		Vec3 end = from.add(dir.scale(reach));

		BlockHitResult block = level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		if (block.getType() == HitResult.Type.BLOCK) {
			reach = block.getLocation().distanceTo(from);
			end = block.getLocation();
		}

		// Provoked blades deal the clip's first damage entry; unprovoked ones a flat amount.
		float damage = run.provoked ? damage(run, 0) : BLADE_DAMAGE_UNPROVOKED;
		BLADES.add(new Blade(caster, run, from, dir, reach, damage));

		long tick = run.startTick + t;
		cue(caster, GiraldaMovePayload.event(caster.getId(), run.castId, run.move.ordinal(), tick,
				10, end, aimed == null ? new int[0] : new int[] { aimed.getId() },
				(float) c, 0.0f, (float) (c + reach / BLADE_SPEED), (float) reach, run.provoked ? 1.0f : 0.0f));
	}

	/**
	 * A blade in flight: its position, direction, remaining distance and damage, and the run whose
	 * struck set and reactions it uses.
	 */
	private static final class Blade {
		final UUID caster;
		final ResourceKey<Level> dimension;
		final Run run;
		final Vec3 dir;
		final float damage;
		Vec3 at;
		double left;

		Blade(LivingEntity caster, Run run, Vec3 from, Vec3 dir, double left, float damage) {
			this.caster = caster.getUUID();
			this.dimension = run.dimension;
			this.run = run;
			this.at = from;
			this.dir = dir;
			this.left = left;
			this.damage = damage;
		}
	}

	/**
	 * Each blade advances by one tick's travel and strikes the nearest valid body crossed on that
	 * segment; a blade whose caster is gone is dropped.
	 */
	private static void tickBlades(MinecraftServer server) {
		if (BLADES.isEmpty())
			return;
		BLADES.removeIf(b -> {
			ServerLevel level = server.getLevel(b.dimension);
			LivingEntity caster = level == null ? null : casterOf(server, level, b.caster);
			if (caster == null)
				return true;

			// The last step is shortened to what reach remains.
			double stepLen = Math.min(b.left, BLADE_SPEED * 0.05);
			Vec3 next = b.at.add(b.dir.scale(stepLen));

			// The nearest thing on the segment we crossed, not the first in the list.
			LivingEntity hit = null;
			double best = Double.MAX_VALUE;
			for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
					new AABB(b.at, next).inflate(1.6), x -> valid(caster, x))) {
				AABB box = e.getBoundingBox().inflate(BLADE_RADIUS);
				Optional<Vec3> p = box.clip(b.at, next);
				// A body whose inflated box already contains the blade counts at distance zero.
				double d = p.isPresent() ? p.get().distanceTo(b.at) : (box.contains(b.at) ? 0.0 : Double.MAX_VALUE);
				if (d < best) {
					best = d;
					hit = e;
				}
			}

			if (hit != null) {
				Run run = b.run;
				long now = level.getGameTime();
				double c = run.clipTime(now);
				// Reactions are looked up at the clip's first hit time, while the event carries
				// the current clip time.
				double h = run.clip.hits().length > 0 ? run.clip.hits()[0] : c;
				// The blade is removed on its first contact even if the strike is refused or the
				// body was already struck by it.
				if (run.struck.add("blade:" + hit.getUUID())
						&& strike(level, caster, run, hit, b.damage, ArrancarAdaptationEffects.Source.RELEASE)) {
					hitEvent(caster, run, now, hit, closest(hit.getBoundingBox(), b.at.add(b.dir.scale(best))),
							b.dir, c, 1.4F, 6, -1, false);
					GiraldaSfx.oneShot(level, centreOf(hit), "blade_hit", run.npc);
					for (GiraldaMoves.React r : run.clip.reactsAt(h))
						react(level, caster, run, hit, r, c, Double.NaN);
				}
				return true;
			}

			b.at = next;
			b.left -= stepLen;
			// The blade expires once its reach is spent.
			return b.left <= 1e-6;
		});
	}

	// --- Grab -------------------------------------------------------------------

	/** Where a body held in the left hand stands. */
	private static Vec3 grabFeet(LivingEntity caster, Run run, double c) {
		// Without a track the held body stands 0.8 ahead of the caster.
		if (run.track == null)
			return caster.position().add(ahead(run.yaw).scale(0.8));
		double[] hand = run.track.sample(c).hand('L');
		if (hand == null)
			return null;
		// Feet sit 1.33 below the left hand's world position.
		return GiraldaFrame.toWorld(hand, caster.position(), run.yaw).add(0, -1.33, 0);
	}

	private static void grab(ServerLevel level, LivingEntity caster, Run run, GiraldaMoves.React r, int t) {
		LivingEntity e = living(level, run.targetId);
		if (e == null || !valid(caster, e) || run.grabFeet == null)
			return;
		// The hand is rebuilt from the stored feet by adding 1.33 back.
		Vec3 hand = run.grabFeet.add(0, 1.33, 0);
		if (closest(e.getBoundingBox(), hand).distanceTo(hand) > GRAB_REACH)
			return;

		detach(level, e);
		// Hard control lasts until the next reaction that lets go, plus 2 ticks, and at least 2
		// ticks.
		int ticks = Math.max(2, GiraldaMoves.tick(nextDetach(run.clip, r.t()) - r.t()) + 2);
		CombatControlService.applyHardCc(caster, e, ticks, true, SRC_GRAB);
		// If the control service refused the hard hold, the body is not taken.
		if (!CombatControlService.isHardCc(e))
			return;

		body(e, caster, run, Kind.GRAB);
		// Its own gravity would fight the carry every tick.
		gravity(e, BODY_HOLD, true);
		// Event kind 3 marks the grab.
		event(caster, run, run.startTick + t, 3, run.grabFeet, new int[] { e.getId() }, (float) r.t());
	}

	/** The time of the first reaction after {@code t} that lets go of the body. */
	static double nextDetach(GiraldaMoves.Clip clip, double t) {
		// A grab at 0.3 s followed by a pop at 0.9 s gives 0.9; with no letting-go reaction after
		// it, the clip's length.
		double out = clip.length();
		for (GiraldaMoves.React r : clip.react()) {
			if (r.t() <= t + 1e-6)
				continue;
			switch (r.type()) {
				case "pop", "drop", "hang", "slam", "spike", "launch", "seize" -> out = Math.min(out, r.t());
				default -> {
				}
			}
		}
		return out;
	}

	/** When the lift curve first reaches its peak, or 0 where nothing is lifted. */
	static double riseEnd(GiraldaMoves.Clip clip) {
		// Lift keys are time and height pairs; keys (0,0), (0.4,3), (0.8,3) reach their peak first
		// at 0.4.
		if (clip == null || clip.lift() == null || clip.lift().length == 0)
			return 0;
		double max = 0;
		for (double[] k : clip.lift())
			max = Math.max(max, k[1]);
		for (double[] k : clip.lift())
			if (k[1] >= max - 1e-6)
				return k[0];
		return 0;
	}

	/** The Ave takes no damage while it rises. */
	private static boolean armoured(Run run, int t) {
		// From the first tick until the rise ends, incoming damage to the Ave's caster is
		// cancelled.
		return run.move == GiraldaMoves.Move.AVE_MELLIZOS && !run.ended && t >= 0
				&& t <= GiraldaMoves.tick(riseEnd(run.clip));
	}

	// --- Ave Mellizos -----------------------------------------------------------

	private static void aveTick(ServerLevel level, LivingEntity caster, Run run, int t) {
		GiraldaMoves.Ave ave = run.clip.ave();
		if (ave == null)
			return;
		double c = t / 20.0;
		anchor(caster, run, c);
		// While the seizing pair holds, the seized body stands between their mouths.
		if (ave.seizeBeaks() != null && ave.seizeBeaks().length == 2 && Double.isFinite(ave.seizeFrom())
				&& c >= ave.seizeFrom() - 1e-9 && c <= ave.seizeRelease() + 0.05) {
			GiraldaBeaks.Beak[] beaks = aveBeaks(level, caster, run, c);
			GiraldaBeaks.Beak a = beaks[ave.seizeBeaks()[0]];
			GiraldaBeaks.Beak b = beaks[ave.seizeBeaks()[1]];
			// Either beak hidden or without a mouth clears the point, which makes tickBodies drop
			// the seized body.
			run.seizeFeet = a.shown() && b.shown() && a.mouth() != null && b.mouth() != null
					? GiraldaFrame.vec(GiraldaBeaks.seizedFeet(a, b)) : null;
		} else {
			run.seizeFeet = null;
		}
	}

	/** The frame the beaks are laid out from, kept until the first blink. */
	private static void anchor(LivingEntity caster, Run run, double c) {
		// A clip without blinks keeps refreshing until 99 s, which is effectively always.
		double blinkT = run.clip.blink().isEmpty() ? 99.0 : run.clip.blink().get(0).t();
		// The anchor follows the caster until 0.01 s before the first blink and is then frozen, so
		// the beak columns stay where they started.
		if (run.aveAnchor == null || c < blinkT - 0.01)
			run.aveAnchor = GiraldaBeaks.Frame.mc(GiraldaFrame.arr(caster.position()), run.yaw);
	}

	private static GiraldaBeaks.Beak[] aveBeaks(ServerLevel level, LivingEntity caster, Run run, double c) {
		Rig rig = rig(caster);
		anchor(caster, run, c);
		// The current frame follows the caster, while the columns come from the frozen anchor.
		GiraldaBeaks.Frame frame = GiraldaBeaks.Frame.mc(GiraldaFrame.arr(caster.position()), run.yaw);
		double[][] cols = GiraldaBeaks.columns(run.aveAnchor);
		double[] feet = GiraldaFrame.arr(caster.position());
		return GiraldaBeaks.stepAve(rig.rt, run.clip.ave(),
				new GiraldaBeaks.AveCtx(c, frame, cols[0], cols[1], feet, feet, feet, feet, targetFeet(level, run)));
	}

	/** One of the Ave's beaks bites: it strikes what is under its mouth. */
	private static void aveBeak(ServerLevel level, LivingEntity caster, Run run, int k, int t, int index) {
		// Indices outside 0 to 11 are ignored.
		if (run.clip.ave() == null || index < 0 || index >= 12)
			return;
		double h = run.clip.hits()[k];

		// Beaks are computed at the hit time, not at the current tick.
		GiraldaBeaks.Beak b = aveBeaks(level, caster, run, h)[index];
		// A beak that is not out has no mouth to bite with.
		if (b == null || b.mouth() == null || !b.shown())
			return;

		// The aimed body may be struck from up to 16 blocks away; other bodies only where the
		// mouth touches them.
		List<LivingEntity> struck = mouthBodies(level, caster, run, b.mouth(),
				living(level, run.targetId), 16.0, run.aimedFeet);

		Vec3 mouth = GiraldaFrame.vec(b.mouth());
		for (LivingEntity e : struck) {
			if (!run.struck.add(k + ":" + e.getUUID()))
				continue;
			if (strike(level, caster, run, e, damage(run, k), ArrancarAdaptationEffects.Source.RELEASE)) {
				hitEvent(caster, run, run.startTick + t, e, closest(e.getBoundingBox(), mouth),
						GiraldaFrame.vec(b.dir()), h, 1.1F, 5, index, false);
				for (GiraldaMoves.React r : run.clip.reactsAt(h))
					react(level, caster, run, e, r, h, Double.NaN);
			}
		}
	}

	/** The Ave's wind kick: a short blade ahead that also strikes every seized body. */
	private static void aveBlade(ServerLevel level, LivingEntity caster, Run run, int k, int t) {
		// Aims at the target when it is valid and within 5 blocks, flat, and otherwise along the
		// facing; the direction is tilted up by 0.12 before normalizing.
		double h = run.clip.hits()[k];
		Vec3 hip = caster.position().add(0, 1.1, 0);
		LivingEntity target = living(level, run.targetId);
		Vec3 flat = target != null && valid(caster, target) && target.distanceTo(caster) < 5.0
				? horizontal(target.position().subtract(caster.position())) : ahead(run.yaw);
		if (flat.lengthSqr() < 1e-6)
			flat = ahead(run.yaw);
		Vec3 dir = flat.normalize().add(0, 0.12, 0).normalize();
		Vec3 end = hip.add(dir.scale(AVE_BLADE_REACH));
		long tick = run.startTick + t;
		// The client cue is sent before any strike, whether or not anything is hit.
		cue(caster, GiraldaMovePayload.event(caster.getId(), run.castId, run.move.ordinal(), tick,
				10, end, target == null ? new int[0] : new int[] { target.getId() },
				(float) h, 0.0f, (float) (h + AVE_BLADE_FLIGHT), (float) AVE_BLADE_REACH, 0.0f));

		List<LivingEntity> struck = new ArrayList<>();
		// Bodies this run has seized are always struck, wherever they are.
		for (Body b : BODIES.values())
			if (b.kind == Kind.SEIZE && b.run == run) {
				LivingEntity e = living(level, b.id);
				if (e != null)
					struck.add(e);
			}
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, new AABB(hip, end).inflate(2.0),
				x -> valid(caster, x))) {
			if (struck.contains(e))
				continue;
			Vec3 on = closest(e.getBoundingBox(), nearestOnSegment(hip, end, centreOf(e)));
			// Other bodies are struck when their box comes within AVE_BLADE_RADIUS of the blade's
			// segment.
			if (on.distanceTo(nearestOnSegment(hip, end, on)) <= AVE_BLADE_RADIUS)
				struck.add(e);
		}

		Vec3 kick = run.track == null ? dir : footMotion(run.track, 'R', h, run.yaw);
		for (LivingEntity e : struck) {
			if (!run.struck.add(k + ":" + e.getUUID()))
				continue;
			if (strike(level, caster, run, e, damage(run, k), ArrancarAdaptationEffects.Source.RELEASE)) {
				hitEvent(caster, run, tick, e, closest(e.getBoundingBox(), hip), kick, h, 2.0F, 6, -1, false);
				for (GiraldaMoves.React r : run.clip.reactsAt(h))
					react(level, caster, run, e, r, h, Double.NaN);
			}
		}
	}

	// --- Side beaks (rig) -------------------------------------------------------

	private static final class Rig {
		final UUID caster;
		final ResourceKey<Level> dimension;
		final GiraldaBeaks.Runtime rt = new GiraldaBeaks.Runtime();
		final Map<GiraldaBeaks.Drive, DriveInfo> info = new IdentityHashMap<>();
		double lastT = Double.NaN;
		double busyUntil = Double.NEGATIVE_INFINITY;
		final ArrayDeque<LashStep> lashes = new ArrayDeque<>();
		Run spinRun;
		String prevSpinClip;
		double prevSpinStart = Double.NaN;

		Rig(LivingEntity caster) {
			this.caster = caster.getUUID();
			this.dimension = caster.level().dimension();
		}
	}

	/** What a scheduled beak drive strikes for: its run, hit index, target and reach. */
	private record DriveInfo(Run run, int hit, UUID target, Vec3 aimed, double reach) {
	}

	/**
	 * One sample of a lashing beak at world time t, kept for LASH_KEEP seconds.
	 */
	private record LashStep(double t, char side, Run run, GiraldaBeaks.Beak beak, double ground) {
	}

	/**
	 * A lash beak's neck points, radii and mouth at clip time c.
	 */
	public record LashShape(double c, double[][] pts, double[] radii, double[] mouth) {
	}

	private static Rig rig(LivingEntity caster) {
		// A rig from another dimension is replaced by a fresh one.
		Rig rig = RIGS.get(caster.getUUID());
		if (rig == null || rig.dimension != caster.level().dimension()) {
			rig = new Rig(caster);
			RIGS.put(caster.getUUID(), rig);
		}
		return rig;
	}

	/**
	 * How far from the caster a beak's aimed body may be and still be struck without touching it.
	 */
	static double beakReach(GiraldaMoves.Move move) {
		return switch (move) {
			case PICOTEAR -> 14.0;
			case PICOTEAR_DOBLE -> 6.0;
			case RELEASE -> 10.0;
			default -> 4.0;
		};
	}

	/** Schedules the clip's beak drives on the caster's rig and records what each one strikes for. */
	private static void schedule(ServerLevel level, LivingEntity caster, Run run) {
		if (run.clip == null)
			return;
		// The Ave's beaks are started on the rig before any side drive is scheduled.
		if (run.move == GiraldaMoves.Move.AVE_MELLIZOS)
			rig(caster).rt.startAve();
		if (run.clip.beaks().isEmpty())
			return;
		Rig rig = rig(caster);
		double segStart = run.startTick / 20.0;
		char[] sides = new char[run.clip.beaks().size()];
		// Lash sides are read before scheduling, while the rig is in the state the drive will
		// start from.
		for (int i = 0; i < sides.length; i++) {
			GiraldaMoves.BeakDrive d = run.clip.beaks().get(i);
			sides[i] = GiraldaBeaks.lashSide(rig.rt, d);
			if (d.lash())
				run.lashTo[d.b() == 'L' ? 0 : 1] = sides[i];
		}
		// Snapshots by identity so the drives this clip adds can be found afterward.
		List<GiraldaBeaks.Drive> beforeL = new ArrayList<>(rig.rt.left.drives());
		List<GiraldaBeaks.Drive> beforeR = new ArrayList<>(rig.rt.right.drives());
		GiraldaBeaks.schedule(rig.rt, run.clip, segStart);
		List<GiraldaBeaks.Drive> addedL = added(rig.rt.left.drives(), beforeL);
		List<GiraldaBeaks.Drive> addedR = added(rig.rt.right.drives(), beforeR);
		int li = 0;
		int ri = 0;
		// The i-th clip drive for a side is paired with the i-th drive added on that side; drives
		// with no side are skipped without using an added slot.
		for (int i = 0; i < sides.length; i++) {
			GiraldaMoves.BeakDrive d = run.clip.beaks().get(i);
			if (sides[i] == '\0')
				continue;
			List<GiraldaBeaks.Drive> list = sides[i] == 'L' ? addedL : addedR;
			int idx = sides[i] == 'L' ? li++ : ri++;
			if (idx < list.size()) {
				GiraldaBeaks.Drive drive = list.get(idx);
				rig.info.put(drive, new DriveInfo(run, beakHitIndex(run.clip, d), run.targetId, run.aimedFeet,
						beakReach(run.move)));
				// The rig stays busy until the later of each drive's return and its release.
				rig.busyUntil = Math.max(rig.busyUntil,
						Math.max(drive.back, Double.isFinite(drive.release) ? drive.release : drive.back));
			}
		}
		// A rig that was idle starts stepping 0.05 s before this clip.
		if (!Double.isFinite(rig.lastT))
			rig.lastT = segStart - 0.05;
	}

	/** Drops this run's beak drives that have not begun by {@code t}. */
	private static void dropUnbegun(LivingEntity caster, Run run, double t) {
		Rig rig = RIGS.get(caster.getUUID());
		if (rig == null)
			return;
		for (char s : SIDES)
			rig.rt.side(s).drives().removeIf(d -> {
				DriveInfo info = rig.info.get(d);
				// Only drives owned by this run that start after t are removed, with their info.
				boolean drop = d.from > t && info != null && info.run() == run;
				if (drop)
					rig.info.remove(d);
				return drop;
			});
	}

	/** The drives in {@code now} that were not in {@code before}, by identity. */
	private static List<GiraldaBeaks.Drive> added(List<GiraldaBeaks.Drive> now, List<GiraldaBeaks.Drive> before) {
		// Compared by identity, not equals, so equal-looking drives already present are not
		// mistaken for new ones.
		List<GiraldaBeaks.Drive> out = new ArrayList<>();
		for (GiraldaBeaks.Drive d : now) {
			boolean old = false;
			for (GiraldaBeaks.Drive b : before)
				if (b == d) {
					old = true;
					break;
				}
			if (!old)
				out.add(d);
		}
		return out;
	}

	/** The index of the clip hit a beak drive delivers, or -1. */
	static int beakHitIndex(GiraldaMoves.Clip clip, GiraldaMoves.BeakDrive d) {
		// No by list, a drive without a hit time or a free drive gives -1.
		if (clip.by() == null || !Double.isFinite(d.hit()) || "free".equals(d.kind()))
			return -1;
		String part = "beak" + d.b();
		// Matches the part named "beak" plus the drive's side and a hit time equal within 1e-6.
		for (int k = 0; k < clip.hits().length && k < clip.by().length; k++)
			if (part.equals(clip.by()[k]) && Math.abs(clip.hits()[k] - d.hit()) < 1e-6)
				return k;
		return -1;
	}

	/** Whether a drive's hit time falls in (prevT, t]. */
	public static boolean crossesHit(GiraldaBeaks.Drive d, double prevT, double t) {
		// A hit at 1.005 s is crossed by the step from 1.000 to about 1.0083 and not by the next
		// one, so it fires on exactly one sample.
		return d != null && !d.free() && Double.isFinite(d.hit) && prevT < d.hit && d.hit <= t + 1e-9;
	}

	private static boolean rigBusy(Rig rig, double t) {
		// Busy for half a second after the last drive, or while either beak is biting a body.
		if (t <= rig.busyUntil + 0.5)
			return true;
		return biteOf(rig.caster, 'L') != null || biteOf(rig.caster, 'R') != null;
	}

	private static void tickRigs(MinecraftServer server) {
		if (RIGS.isEmpty())
			return;
		for (Rig rig : new ArrayList<>(RIGS.values())) {
			ServerLevel level = server.getLevel(rig.dimension);
			if (level == null)
				continue;
			double now = level.getGameTime() / 20.0;
			// An idle rig forgets its last time, so it does not integrate the idle gap when it
			// wakes.
			if (!rigBusy(rig, now)) {
				rig.lastT = Double.NaN;
				continue;
			}
			LivingEntity caster = casterOf(server, level, rig.caster);
			if (caster != null && caster.level() == level)
				stepRig(level, caster, rig, now);
		}
	}

	/** Steps both side beaks from the last step up to {@code now}, at {@link #BEAK_HZ}. */
	private static void stepRig(ServerLevel level, LivingEntity caster, Rig rig, double now) {
		// Steps from the last time when it lies within the last second and is not ahead; otherwise
		// from 0.05 s back.
		double from = Double.isFinite(rig.lastT) && now - rig.lastT < 1.0 && now >= rig.lastT ? rig.lastT : now - 0.05;
		// One tick of 0.05 s gives six samples.
		int n = (int) Math.round((now - from) * BEAK_HZ);
		Run live = liveRun(rig.caster);
		// The live run's yaw, else the player's controlled yaw, else the entity's own.
		float yaw = live != null ? live.yaw : caster instanceof ServerPlayer p ? CasterControl.yaw(p) : caster.getYRot();
		// How grown the side beaks are at the live run's clip time; fully grown with no run.
		double grown = live != null && live.clip != null
				? GiraldaMoves.sideBeaksAt(live.clip,
						Math.min(live.clip.length(), Math.max(0.0, live.clipTime(level.getGameTime()))))
				: 1.0;
		// The frame is built once from the current feet and used for every sample of this step.
		double[] feet = GiraldaFrame.arr(caster.position());
		GiraldaBeaks.Frame frame = GiraldaBeaks.Frame.mc(feet, yaw);
		double ground = live != null ? live.groundY : Double.NEGATIVE_INFINITY;
		// When the live run changes, the previous one's clip and start are kept for the spin.
		if (live != rig.spinRun) {
			rig.prevSpinClip = rig.spinRun != null ? rig.spinRun.move.clip : null;
			rig.prevSpinStart = rig.spinRun != null ? rig.spinRun.startTick / 20.0 : Double.NaN;
			rig.spinRun = live;
		}
		for (int i = 1; i <= n; i++) {
			double t = from + i / BEAK_HZ;
			double prev = t - 1.0 / BEAK_HZ;
			double[][] pts = rigPoints(live, t, frame);
			GiraldaBeaks.Frame body = bodyFrame(rig, live, t, feet, yaw);
			for (char s : SIDES) {
				GiraldaBeaks.Side side = rig.rt.side(s);
				// The drive whose info supplies the target is the last one begun by this sample.
				GiraldaBeaks.Drive next = latest(side, t);
				DriveInfo info = next == null ? null : rig.info.get(next);
				int k = s == 'L' ? 0 : 1;
				GiraldaBeaks.Beak b = GiraldaBeaks.stepSide(rig.rt, s,
						new GiraldaBeaks.SideCtx(t, frame, pts[k], pts[2 + k], driveTarget(level, info),
								biteOf(rig.caster, s) != null, grown, ground, body));
				GiraldaBeaks.Drive cur = side.current();
				// A side beak's strike happens on the sample whose interval crosses the current
				// drive's hit.
				if (crossesHit(cur, prev, t))
					beakHit(level, caster, rig, s, cur, b);
				// Lash samples are kept only for drives with a known owning run.
				if (cur != null && cur.lash()) {
					DriveInfo owner = rig.info.get(cur);
					if (owner != null)
						rig.lashes.addLast(new LashStep(t, s, owner.run(), b, ground));
				}
			}
		}
		// Samples older than LASH_KEEP are dropped.
		while (!rig.lashes.isEmpty() && rig.lashes.peekFirst().t() < now - LASH_KEEP)
			rig.lashes.removeFirst();
		rig.lastT = now;
		// Drives before the current one are done with.
		for (char s : SIDES) {
			GiraldaBeaks.Side side = rig.rt.side(s);
			// Drives before the current one are removed along with their info, so neither list
			// grows across casts.
			int idx = side.drives().indexOf(side.current());
			if (idx > 0) {
				List<GiraldaBeaks.Drive> old = side.drives().subList(0, idx);
				for (GiraldaBeaks.Drive d : old)
					rig.info.remove(d);
				old.clear();
			}
		}
	}

	/** The last drive on this side that has begun by {@code t}. */
	private static GiraldaBeaks.Drive latest(GiraldaBeaks.Side side, double t) {
		// The drive list is read in order, so the last one begun wins.
		GiraldaBeaks.Drive out = null;
		for (GiraldaBeaks.Drive d : side.drives())
			if (d.from <= t)
				out = d;
		return out;
	}

	/** The spouts and feet the beaks grow from: {spoutL, spoutR, footL, footR}. */
	static double[][] rigPoints(Run live, double t, GiraldaBeaks.Frame frame) {
		// Without a live track the idle track is used; if that is missing too, all four points are
		// the frame's position.
		GiraldaTracks.Track track = live != null && live.track != null ? live.track
				: GiraldaTracks.track("giralda_idle");
		if (track == null) {
			double[] p = frame.pos();
			return new double[][] { p, p, p, p };
		}
		double c;
		if (live != null && live.track != null) {
			c = Math.max(0.0, Math.min(track.length(), t - live.startTick / 20.0));
		} else {
			// The idle track loops.
			double len = Math.max(0.001, track.length());
			// The idle time wraps into the track's length even for negative times: -0.5 on a
			// 2-second track gives 1.5.
			c = (t % len + len) % len;
		}
		GiraldaTracks.Sample s = track.sample(c);
		return new double[][] { framePoint(frame, s.spout('L')), framePoint(frame, s.spout('R')),
				framePoint(frame, s.foot('L')), framePoint(frame, s.foot('R')) };
	}

	private static double[] framePoint(GiraldaBeaks.Frame frame, double[] p) {
		// A missing point falls back to a copy of the frame's position.
		return p == null ? frame.pos().clone() : frame.at(p);
	}

	/** The body's frame turned by the clip's spin, or null when it does not spin. */
	private static GiraldaBeaks.Frame bodyFrame(Rig rig, Run live, double t, double[] feet, float yaw) {
		if (live == null || live.clip == null)
			return null;
		double c = t - live.startTick / 20.0;
		double spin = GiraldaMoves.spinDeg(live.move.clip, c, rig.prevSpinClip, t - rig.prevSpinStart);
		// No spin gives null, and the caller uses the plain frame.
		return spin == 0.0 ? null : GiraldaBeaks.Frame.mc(feet, (float) (yaw + spin));
	}

	/** The player's rig, stepped up to now. */
	private static Rig rigNow(ServerPlayer player) {
		Rig rig = RIGS.get(player.getUUID());
		if (rig == null || rig.dimension != player.level().dimension() || !(player.level() instanceof ServerLevel level))
			return null;
		double now = level.getGameTime() / 20.0;
		// Steps the rig first when it is busy and has not reached now; a NaN last time also steps.
		if (rigBusy(rig, now) && !(rig.lastT >= now))
			stepRig(level, player, rig, now);
		return rig;
	}

	/** The shapes of a lash beat's beak between clip times {@code from} and {@code to}. */
	public static List<LashShape> lashShapes(ServerPlayer player, GiraldaMoves.Move move, int hitIndex, double from,
			double to) {
		// Shapes exist only for an M1 lash beat of the player's latest run of that move.
		if (player == null || move == null || !move.m1() || to < from)
			return List.of();
		Run run = latestRun(player.getUUID(), move);
		if (run == null || run.clip == null || run.clip.by() == null || hitIndex < 0
				|| hitIndex >= run.clip.by().length)
			return List.of();
		String by = run.clip.by()[hitIndex];
		if (by == null || !by.startsWith("lash"))
			return List.of();
		// The authored side is turned into the side the rig actually lashed with.
		char side = run.lashTo[by.endsWith("L") ? 0 : 1];
		Rig rig = rigNow(player);
		if (side == '\0' || rig == null)
			return List.of();
		// Clip times become world seconds, widened by 1e-9 so samples at the exact bounds count.
		double t0 = run.startTick / 20.0 + from - 1e-9;
		double t1 = run.startTick / 20.0 + to + 1e-9;
		List<LashShape> out = new ArrayList<>();
		for (LashStep st : rig.lashes)
			if (st.side() == side && st.run() == run && !(st.t() < t0) && !(st.t() > t1) && st.beak().on() > LASH_ON)
				out.add(lashShape(st.beak(), st.ground(), st.t() - run.startTick / 20.0));
		return out;
	}

	public static LashShape lashShape(GiraldaBeaks.Beak b, double ground, double c) {
		// Indices LASH_NECK_FROM to LASH_NECK_N are kept, 17 points, each with the neck radius at
		// k / LASH_NECK_N.
		GiraldaBeaks.Neck neck = GiraldaBeaks.neckCurve(b, LASH_NECK_N, ground);
		int n = LASH_NECK_N - LASH_NECK_FROM + 1;
		double[][] pts = new double[n][];
		double[] radii = new double[n];
		for (int k = LASH_NECK_FROM; k <= LASH_NECK_N; k++) {
			pts[k - LASH_NECK_FROM] = neck.pts()[k];
			radii[k - LASH_NECK_FROM] = GiraldaWind.neckRadius(k / (double) LASH_NECK_N, LASH_NECK_SCALE);
		}
		return new LashShape(c, pts, radii, b.mouth());
	}

	/** The direction the lashing beak's head travels at hit time, or null. */
	private static Vec3 lashMotion(ServerPlayer player, Run run, char authored, double h) {
		Rig rig = RIGS.get(player.getUUID());
		char side = run.lashTo[authored == 'L' ? 0 : 1];
		if (rig == null || side == '\0')
			return null;
		// Head positions 0.02 s before and 0.01 s after the hit, in world seconds.
		double[] a = lashHeadAt(rig, run, side, run.startTick / 20.0 + h - 0.02);
		double[] b = lashHeadAt(rig, run, side, run.startTick / 20.0 + h + 0.01);
		if (a == null || b == null)
			return null;
		Vec3 v = new Vec3(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
		return v.lengthSqr() > 1e-8 ? v.normalize() : null;
	}

	private static double[] lashHeadAt(Rig rig, Run run, char side, double t) {
		LashStep best = null;
		for (LashStep st : rig.lashes)
			if (st.side() == side && st.run() == run && (best == null || Math.abs(st.t() - t) < Math.abs(best.t() - t)))
				best = st;
		// Only a sample within 0.0125 s, about one and a half samples at 120 Hz, counts; otherwise
		// null.
		return best != null && Math.abs(best.t() - t) <= 0.0125 ? best.beak().head() : null;
	}

	/**
	 * Player drives follow the target's live position; NPC drives and any lost target go to the
	 * point aimed at when the drive was scheduled.
	 */
	private static double[] driveTarget(ServerLevel level, DriveInfo info) {
		if (info == null)
			return null;
		if (!info.run().npc) {
			LivingEntity e = living(level, info.target());
			if (e != null)
				return GiraldaFrame.arr(e.position());
		}
		return info.aimed() == null ? null : GiraldaFrame.arr(info.aimed());
	}

	/** A side beak reaches its hit time: strike what its mouth touches. */
	private static void beakHit(ServerLevel level, LivingEntity caster, Rig rig, char side, GiraldaBeaks.Drive drive,
			GiraldaBeaks.Beak beak) {
		DriveInfo info = rig.info.get(drive);
		// Drives with no info, an ended run, no hit index or no mouth strike nothing.
		if (info == null || info.run().ended || info.hit() < 0 || beak.mouth() == null)
			return;
		Run run = info.run();
		int k = info.hit();
		// Beat 1000 plus the hit index keeps each side-beak hit to one firing.
		if (!run.once(1000 + k))
			return;
		double h = run.clip.hits()[k];
		LivingEntity aimed = living(level, info.target());
		List<LivingEntity> struck = mouthBodies(level, caster, run, beak.mouth(), aimed, info.reach(), info.aimed());
		Vec3 mouth = GiraldaFrame.vec(beak.mouth());
		long tick = level.getGameTime();
		// M1 beak hits count as melee and are scaled by the caster's melee scaling; others as
		// release hits.
		ArrancarAdaptationEffects.Source source = run.move.m1()
				? ArrancarAdaptationEffects.Source.M1
				: ArrancarAdaptationEffects.Source.RELEASE;
		float dmg = run.move.m1() ? (float) (damage(run, k) * DamageScaling.meleeFor(caster)) : damage(run, k);
		// One beak bites one body.
		boolean bitten = false;
		for (LivingEntity e : struck) {
			if (!run.struck.add(k + ":" + e.getUUID()) || !strike(level, caster, run, e, dmg, source))
				continue;
			hitEvent(caster, run, tick, e, closest(e.getBoundingBox(), mouth), GiraldaFrame.vec(beak.dir()), h,
					1.1F, side == 'L' ? 3 : 4, -1, false);
			for (GiraldaMoves.React r : run.clip.reactsAt(h)) {
				if ("bite".equals(r.type())) {
					if (bitten)
						continue;
					bitten = true;
				}
				// The drive's release time sets how long a bite holds.
				react(level, caster, run, e, r, h, drive.releaseAt());
			}
		}
	}

	/**
	 * The bodies a beak's mouth strikes: the aimed body when touched or still in
	 * reach, and every other body the mouth touches.
	 */
	private static List<LivingEntity> mouthBodies(ServerLevel level, LivingEntity caster, Run run, double[] mouth,
			LivingEntity aimed, double reach, Vec3 aimedAt) {
		// The aimed body is struck when the mouth touches it or it is within reach of the caster;
		// for an NPC the reach case also needs DodgeRule to find it still where it was aimed.
		// Every other body the mouth touches within a 2.4-block box is struck too.
		Vec3 m = GiraldaFrame.vec(mouth);
		List<LivingEntity> out = new ArrayList<>();
		if (aimed != null && valid(caster, aimed) && (beakTouches(mouth, aimed.getBoundingBox(), BEAK_TOUCH)
				|| aimed.distanceTo(caster) <= reach && (!run.npc || DodgeRule.stillThere(aimed, aimedAt))))
			out.add(aimed);
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, new AABB(m, m).inflate(2.4),
				x -> valid(caster, x)))
			if (!out.contains(e) && beakTouches(mouth, e.getBoundingBox(), BEAK_TOUCH))
				out.add(e);
		return out;
	}

	public static boolean beakTouches(double[] p, AABB box, double margin) {
		return boxDistance(p, box) <= margin;
	}

	/**
	 * Distance from a point to the nearest point of a box, zero inside; the point (2, 0.5, 0)
	 * against the box 0 to 1 on each axis is 1 away.
	 */
	public static double boxDistance(double[] p, AABB box) {
		double dx = Math.max(Math.max(box.minX - p[0], 0.0), p[0] - box.maxX);
		double dy = Math.max(Math.max(box.minY - p[1], 0.0), p[1] - box.maxY);
		double dz = Math.max(Math.max(box.minZ - p[2], 0.0), p[2] - box.maxZ);
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	// --- Reactions --------------------------------------------------------------

	public enum Reaction {
		PUSH,
		FLINCH,
		POP,
		BITE,
		GRAB,
		HANG,
		SEIZE,
		SLAM,
		SPIKE,
		LAUNCH,
		DROP,
		NONE
	}

	/**
	 * Unknown and null types give NONE; react() has no case for GRAB, which only standaloneReacts
	 * handles.
	 */
	public static Reaction reaction(String type) {
		if (type == null)
			return Reaction.NONE;
		return switch (type) {
			case "push" -> Reaction.PUSH;
			case "flinch" -> Reaction.FLINCH;
			case "pop" -> Reaction.POP;
			case "bite" -> Reaction.BITE;
			case "grab" -> Reaction.GRAB;
			case "hang" -> Reaction.HANG;
			case "seize" -> Reaction.SEIZE;
			case "slam" -> Reaction.SLAM;
			case "spike" -> Reaction.SPIKE;
			case "launch" -> Reaction.LAUNCH;
			case "drop" -> Reaction.DROP;
			default -> Reaction.NONE;
		};
	}

	/** How long a launch over {@code blocks} stays in the air. */
	public static double launchSeconds(double blocks) {
		// A 4-block launch stays up 0.26 + 0.18 = 0.44 s.
		return 0.26 + blocks * 0.045;
	}

	/** {horizontal speed, vertical speed, gravity} for a launch over {@code blocks} peaking at {@code height}. */
	public static double[] launchFlight(double blocks, double height) {
		// Peaks at h halfway through: 4 blocks at 0.5 high takes 0.44 s, giving about 9.09 across,
		// 4.55 up and a gravity of 20.7.
		double dur = launchSeconds(blocks);
		double h = Math.max(0.2, height);
		return new double[] { blocks / dur, 4.0 * h / dur, 8.0 * h / (dur * dur) };
	}

	/** {ticks to the peak, ticks in the air} for a pop of {@code height}. */
	public static int[] popTicks(double height) {
		// Time to the peak under a gravity of 20 blocks per second squared; a 1.5-block pop rises
		// for 8 ticks and stays up 15.
		double up = Math.sqrt(2.0 * Math.max(0.1, height) / 20.0);
		return new int[] { Math.max(1, (int) Math.round(up * 20.0)), Math.max(2, (int) Math.round(2.0 * up * 20.0)) };
	}

	public static boolean airborne(boolean held, boolean onGround, double above) {
		// A held body is always airborne; a free one only when off the ground and above the
		// threshold.
		return held || !onGround && above > AIRBORNE_ABOVE;
	}

	private static boolean airborne(ServerLevel level, LivingEntity e) {
		Body b = BODIES.get(e.getUUID());
		// Held by another service or by any body record other than a plain tween; a tween on its
		// way to a hang counts.
		boolean held = AirHoldService.isHeld(e) || b != null && (b.kind != Kind.TWEEN || b.then == Then.HANG);
		double ground = groundBelow(level, e, e.position(), 6.0);
		// No ground within 6 blocks is treated as 6 above.
		return airborne(held, e.onGround(), Double.isFinite(ground) ? e.getY() - ground : 6.0);
	}

	private static void react(ServerLevel level, LivingEntity caster, Run run, LivingEntity e, GiraldaMoves.React r,
			double c, double releaseAt) {
		if (e == null || !e.isAlive())
			return;
		// Reactions push along the flat line from the caster to the body, or the run's facing when
		// they overlap.
		Vec3 dir = flatDir(caster.position(), e.position(), ahead(run.yaw));
		double a = r.a();
		double b = r.b();
		Reaction kind = reaction(r.type());
		switch (kind) {
			// Defaults when the clip gives none: a 0.3-block push over 0.12 s, a 1.5-block pop, a
			// 0.3-block hang held 0.45 s, a 0.6 s slam, a 4-block launch 0.5 high.
			case PUSH -> push(e, caster, run, dir, Double.isFinite(a) ? a : 0.3, 0.12, false);
			case FLINCH -> push(e, caster, run, dir, 0.12, 0.08, true);
			case POP -> pop(level, caster, run, e, Double.isFinite(a) ? a : 1.5, c);
			case BITE -> bite(level, caster, run, e, r.side() == '\0' ? 'L' : r.side(), c, releaseAt);
			case HANG -> hang(level, caster, run, e, dir, Double.isFinite(a) ? a : 0.3, Double.isFinite(b) ? b : 0.45);
			case SEIZE -> seize(level, caster, run, e, c);
			case SLAM, SPIKE -> slam(level, caster, run, e, dir, Double.isFinite(a) ? a : 0.6, kind == Reaction.SPIKE, c);
			case LAUNCH -> launch(level, caster, run, e, dir, Double.isFinite(a) ? a : 4.0, Double.isFinite(b) ? b : 0.5, c);
			case DROP -> {
				detach(level, e);
				fall(e, caster, run, false);
			}
			default -> {
			}
		}
	}

	/** Slides a free body a short way; a body already in flight only gets its speed bent. */
	private static void push(LivingEntity e, LivingEntity caster, Run run, Vec3 dir, double d, double seconds,
			boolean flinch) {
		// A body held by another service is left alone; one already caught only has a flight's
		// velocity bent, by twice the push distance.
		Body b = BODIES.get(e.getUUID());
		if (AirHoldService.isHeld(e))
			return;
		if (b != null) {
			if (!flinch && b.kind == Kind.FLIGHT)
				b.vel = b.vel.add(dir.scale(d * 2.0));
			return;
		}
		Body t = body(e, caster, run, Kind.TWEEN);
		t.from = e.position();
		t.to = e.position().add(dir.scale(d));
		t.t0 = e.level().getGameTime();
		// The slide lasts at least one tick and ends standing.
		t.ticks = Math.max(1, GiraldaMoves.tick(seconds));
		t.then = Then.STAND;
	}

	private static void pop(ServerLevel level, LivingEntity caster, Run run, LivingEntity e, double h, double c) {
		detach(level, e);
		int[] tk = popTicks(h);
		// The event is sent only if the other service took the launch.
		if (AirHoldService.launch(caster, e, h, tk[0], tk[1], SRC_POP, null))
			event(caster, run, level.getGameTime(), 5, e.position(), new int[] { e.getId() }, (float) c, (float) h);
	}

	/** The beak takes the body and holds it until its drive releases. */
	private static void bite(ServerLevel level, LivingEntity caster, Run run, LivingEntity e, char side, double c,
			double releaseAt) {
		GiraldaSfx.oneShot(level, centreOf(e), "beak_bite", run.npc);
		detach(level, e);
		double now = level.getGameTime() / 20.0;
		// The hold covers the time until the drive releases plus 4 ticks, at least 4; a release
		// 0.5 s away gives 14 ticks, and no release time gives 30.
		int ticks = Double.isFinite(releaseAt) ? Math.max(4, (int) Math.ceil((releaseAt - now) * 20.0) + 4) : 30;
		CombatControlService.lockMovement(caster, e, ticks, SRC_BITE);
		// A refused movement lock leaves the body free and uncaught.
		if (!CombatControlService.isMovementLocked(e))
			return;
		BleachStatusService.apply(e, BleachStatusRequest.root(ticks).visible(true).source(SRC_BITE)
				.displayName("Bitten").icon("textures/mob_effect/fallback_texture.png").color(10275058).build());
		Body b = body(e, caster, run, Kind.BITE);
		b.side = side;
		b.lockUntil = level.getGameTime() + ticks;
		gravity(e, BODY_HOLD, true);
		// Event kind 1 with 0 for the left beak and 1 for the right.
		event(caster, run, level.getGameTime(), 1, e.position(), new int[] { e.getId() }, (float) c,
				side == 'L' ? 0.0F : 1.0F);
	}

	/** Knocks the body back a little and holds it in the air for {@code s} seconds. */
	private static void hang(ServerLevel level, LivingEntity caster, Run run, LivingEntity e, Vec3 dir, double d,
			double s) {
		detach(level, e);
		// Two ticks of knockback, then the hold; hitstun covers both plus 2 ticks.
		int knock = 2;
		int hold = Math.max(1, GiraldaMoves.tick(s));
		if (!hitstun(caster, e, knock + hold + 2, SRC_HANG))
			return;
		Body b = body(e, caster, run, Kind.TWEEN);
		b.from = e.position();
		b.to = e.position().add(dir.scale(d));
		b.t0 = level.getGameTime();
		b.ticks = knock;
		b.then = Then.HANG;
		b.until = level.getGameTime() + hold;
		b.hard = true;
		gravity(e, BODY_HOLD, true);
	}

	/** The Ave's pair of beaks holds the body until the seize releases. */
	private static void seize(ServerLevel level, LivingEntity caster, Run run, LivingEntity e, double c) {
		if (run.clip.ave() == null)
			return;
		detach(level, e);
		// No authored release holds half a second; the control lasts until then plus 4 ticks.
		double release = Double.isFinite(run.clip.ave().seizeRelease()) ? run.clip.ave().seizeRelease() : c + 0.5;
		int ticks = Math.max(2, GiraldaMoves.tick(release - c) + 4);
		CombatControlService.applyHardCc(caster, e, ticks, true, SRC_SEIZE);
		if (!CombatControlService.isHardCc(e))
			return;
		body(e, caster, run, Kind.SEIZE);
		gravity(e, BODY_HOLD, true);
		event(caster, run, level.getGameTime(), 4, e.position(), new int[] { e.getId() }, (float) c);
	}

	/** Drives the body down to the ground and stuns it there for {@code s} seconds. */
	private static void slam(ServerLevel level, LivingEntity caster, Run run, LivingEntity e, Vec3 dir, double s,
			boolean spike, double c) {
		detach(level, e);
		double ground = groundBelow(level, e, e.position(), 24.0);
		// The body is driven to the ground below it, 0.15 along the push; with no ground within 24
		// blocks it stays where it is.
		Vec3 to = Double.isFinite(ground) ? new Vec3(e.getX(), ground, e.getZ()).add(dir.scale(0.15)) : e.position();
		// From more than 0.6 above the ground the drive takes 0.08 s, otherwise 0.05 s.
		int drive = Double.isFinite(ground) && e.getY() - ground > 0.6 ? GiraldaMoves.tick(0.08)
				: GiraldaMoves.tick(0.05);
		if (!hitstun(caster, e, drive + GiraldaMoves.tick(s), SRC_SLAM))
			return;
		Body b = body(e, caster, run, Kind.TWEEN);
		b.from = e.position();
		b.to = to;
		b.t0 = level.getGameTime();
		b.ticks = Math.max(1, drive);
		b.then = Then.STUN;
		event(caster, run, level.getGameTime(), 6, to, new int[] { e.getId() }, (float) c, (float) s, spike ? 1.0F : 0.0F);
	}

	/** Throws the body {@code d} blocks along {@code dir}, peaking at {@code h}. */
	private static void launch(ServerLevel level, LivingEntity caster, Run run, LivingEntity e, Vec3 dir, double d,
			double h, double c) {
		detach(level, e);
		double[] v = launchFlight(d, h);
		// Hitstun covers the flight, the landing stun and 4 more ticks.
		int flight = (int) Math.ceil(launchSeconds(d) * 20.0);
		if (!hitstun(caster, e, flight + GiraldaMoves.tick(LAND_STUN) + 4, SRC_LAUNCH))
			return;
		Body b = body(e, caster, run, Kind.FLIGHT);
		b.pos = e.position();
		b.vel = dir.scale(v[0]).add(0, v[1], 0);
		b.g = v[2];
		b.hard = true;
		b.since = level.getGameTime();
		gravity(e, BODY_HOLD, true);
		// The predicted landing and whether it ends on a wall go to clients with the launch event.
		Vec3[] end = predictFlight(level, e, b.pos, b.vel, b.g);
		event(caster, run, level.getGameTime(), 7, end[0], new int[] { e.getId() }, (float) c, (float) h,
				(float) end[1].x, end[1].y > 0.0 ? 1.0F : 0.0F);
	}

	/**
	 * Where a thrown body will stop: {landing point, (seconds, 1 if it hits a
	 * wall else 0, 0)}.
	 */
	private static Vec3[] predictFlight(ServerLevel level, LivingEntity e, Vec3 start, Vec3 vel, double g) {
		// Simulated in 0.05 s steps: a chest-height ray stops at a wall face, and a feet-height
		// ray stops on a floor once falling.
		double mid = e.getBbHeight() * 0.5;
		double dt = 0.05;
		Vec3 p = start;
		Vec3 v = vel;
		for (int i = 1; i <= MAX_FLIGHT_TICKS; i++) {
			v = v.add(0, -g * dt, 0);
			Vec3 q = p.add(v.scale(dt));
			BlockHitResult hit = level.clip(new ClipContext(p.add(0, mid, 0), q.add(0, mid, 0),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
			if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection().getAxis().isHorizontal())
				return new Vec3[] { hit.getLocation(), new Vec3(i * dt, 1.0, 0.0) };
			BlockHitResult down = level.clip(new ClipContext(p, q, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
			if (v.y < 0.0 && down.getType() == HitResult.Type.BLOCK)
				return new Vec3[] { down.getLocation(), new Vec3(i * dt, 0.0, 0.0) };
			p = q;
		}
		// No contact within MAX_FLIGHT_TICKS returns the last simulated point.
		return new Vec3[] { p, new Vec3(MAX_FLIGHT_TICKS * dt, 0.0, 0.0) };
	}

	private static boolean hitstun(LivingEntity caster, LivingEntity e, int ticks, String source) {
		CombatControlService.apply(caster, e, CombatControlRequest.hitstun(Math.max(1, ticks)).source(source).build());
		// True only if hitstun actually took hold; callers catch nothing otherwise.
		return CombatControlService.isControlled(e, CombatControlType.HITSTUN);
	}

	/** Lets the body fall from where it is. */
	private static void fall(LivingEntity e, LivingEntity caster, Run run, boolean hard) {
		// A plain fall under 20 blocks per second squared from rest.
		Body b = body(e, caster, run, Kind.FLIGHT);
		b.pos = e.position();
		b.vel = Vec3.ZERO;
		b.g = 20.0;
		b.hard = hard;
		b.since = e.level().getGameTime();
		gravity(e, BODY_HOLD, true);
	}

	// --- Caught bodies ----------------------------------------------------------

	private enum Kind {
		BITE,
		GRAB,
		SEIZE,
		TWEEN,
		HANG,
		FLIGHT,
		SPLAT
	}

	/** What a tween does once it arrives. */
	private enum Then {
		STAND,
		STUN,
		HANG
	}

	/**
	 * A caught entity's record: which caster and cast it belongs to, its kind, and the fields that
	 * kind uses (tween from, to, t0 and ticks; flight pos, vel, g and since; hang and splat
	 * positions; bite side and lock end).
	 */
	private static final class Body {
		final UUID id;
		final UUID caster;
		final int casterId;
		final ResourceKey<Level> dimension;
		final int castId;
		final int move;
		final long castStart;
		Kind kind;
		char side;
		final Run run;
		Vec3 from;
		Vec3 to;
		Vec3 pos;
		Vec3 vel;
		long t0;
		long until;
		long since;
		long lockUntil;
		int ticks;
		Then then;
		double g;
		boolean hard;

		Body(LivingEntity e, LivingEntity caster, Run run, Kind kind) {
			this.id = e.getUUID();
			this.caster = caster.getUUID();
			this.casterId = caster.getId();
			this.dimension = e.level().dimension();
			this.castId = run.castId;
			this.move = run.move.ordinal();
			this.castStart = run.startTick;
			this.kind = kind;
			this.run = run;
		}

		/**
		 * Copies the cast identity and run of an earlier record, so events for the new kind still
		 * reach the right cast.
		 */
		Body(LivingEntity e, Body from, Kind kind) {
			this.id = e.getUUID();
			this.caster = from.caster;
			this.casterId = from.casterId;
			this.dimension = e.level().dimension();
			this.castId = from.castId;
			this.move = from.move;
			this.castStart = from.castStart;
			this.kind = kind;
			this.run = from.run;
		}
	}

	private static Body body(LivingEntity e, LivingEntity caster, Run run, Kind kind) {
		Body b = new Body(e, caster, run, kind);
		// Replaces any record for this entity without letting it go; callers detach first.
		BODIES.put(e.getUUID(), b);
		return b;
	}

	private static Body biteOf(UUID caster, char side) {
		for (Body b : BODIES.values())
			if (b.kind == Kind.BITE && b.side == side && b.caster.equals(caster))
				return b;
		return null;
	}

	/** Frees a body from whatever held it before a new reaction takes it. */
	private static void detach(ServerLevel level, LivingEntity e) {
		// Earlier hold effects are undone before the record goes, and any hold by the other air
		// service is released too.
		Body old = BODIES.remove(e.getUUID());
		if (old != null)
			let(level, e, old);
		if (AirHoldService.isHeld(e))
			AirHoldService.release(e);
	}

	/** Gives the body its gravity back; a bitten body also loses its root and lock. */
	private static void let(ServerLevel level, LivingEntity e, Body b) {
		// Gravity comes back and fall distance is cleared for every kind; the rest applies only to
		// bites.
		gravity(e, BODY_HOLD, false);
		e.resetFallDistance();
		if (b.kind != Kind.BITE)
			return;
		BleachStatusService.clear(e, BleachStatusType.ROOT, SRC_BITE);
		long now = level == null ? e.level().getGameTime() : level.getGameTime();
		// Only clear the lock if nothing extended it past the bite's own.
		if (b.lockUntil > now && CombatControlService.getControlUntil(e, CombatControlType.SOFT_CC) <= b.lockUntil) {
			CombatControlService.clearType(e, CombatControlType.SOFT_CC);
			CombatControlService.clearMovementLock(e);
		}
		// Event kind 2 with the side, timed from the cast's start.
		bodyEvent(level, b, e, 2, e.position(), (float) ((now - b.castStart) / 20.0), b.side == 'L' ? 0.0F : 1.0F);
	}

	private static void tickBodies(MinecraftServer server) {
		if (BODIES.isEmpty())
			return;
		// Records replaced during the loop, such as a drop turning a hold into a flight, are
		// skipped by checking the map still holds the same one.
		for (Body b : new ArrayList<>(BODIES.values())) {
			if (BODIES.get(b.id) != b)
				continue;
			ServerLevel level = server.getLevel(b.dimension);
			LivingEntity e = living(level, b.id);
			// A body no longer alive in its level is forgotten without further cleanup.
			if (e == null) {
				BODIES.remove(b.id);
				continue;
			}
			try {
				stepBody(server, level, e, b);
			} catch (RuntimeException exception) {
				// A failing body is let go, logged, and the other bodies keep stepping.
				BODIES.remove(b.id);
				let(level, e, b);
				BleachcraftMod.LOGGER.warn("Giralda's caught body ({}) failed", b.kind, exception);
			}
		}
	}

	private static void stepBody(MinecraftServer server, ServerLevel level, LivingEntity e, Body b) {
		long now = level.getGameTime();
		switch (b.kind) {
			case BITE -> {
				Rig rig = RIGS.get(b.caster);
				GiraldaBeaks.Beak st = rig == null ? null : rig.rt.side(b.side).state();
				// A bite follows the beak while it holds and has a mouth; otherwise the body drops
				// softly.
				if (st != null && st.holding() && st.mouth() != null)
					carry(level, e, b, GiraldaFrame.vec(st.heldFeet()));
				else
					drop(level, e, b, false);
			}
			case GRAB -> {
				Run run = b.run;
				if (run != null && !run.ended && run.grabFeet != null)
					carry(level, e, b, run.grabFeet);
				else
					drop(level, e, b, false);
			}
			case SEIZE -> {
				Run run = b.run;
				if (run != null && !run.ended && run.seizeFeet != null)
					carry(level, e, b, run.seizeFeet);
				else
					drop(level, e, b, true);
			}
			case TWEEN -> {
				// Progress over the tween's ticks, eased out; at the end a hang stays put and
				// anything else is let go.
				double u = GiraldaMoves.clamp01((double) (now - b.t0) / Math.max(1, b.ticks));
				Vec3 want = b.from.add(b.to.subtract(b.from).scale(GiraldaMoves.easeOut(u)));
				place(level, e, want, 0.04);
				if (u >= 1.0) {
					if (b.then == Then.HANG) {
						b.kind = Kind.HANG;
						b.to = e.position();
					} else {
						BODIES.remove(b.id);
						let(level, e, b);
					}
				}
			}
			case HANG -> {
				place(level, e, b.to, 0.05);
				// A hang ends in a hard drop.
				if (now >= b.until)
					drop(level, e, b, true);
			}
			case FLIGHT -> fly(server, level, e, b, now);
			case SPLAT -> {
				place(level, e, b.to, 0.05);
				// After the splat it slides down the wall.
				if (now - b.since >= GiraldaMoves.tick(SPLAT_SECONDS)) {
					b.kind = Kind.FLIGHT;
					b.pos = e.position();
					b.vel = new Vec3(0, -SLIDE_SPEED, 0);
					b.g = SLIDE_G;
					b.hard = true;
					b.since = now;
				}
			}
		}
	}

	/** Keeps a held body at {@code want}; it is let go when it ends up too far away. */
	private static void carry(ServerLevel level, LivingEntity e, Body b, Vec3 want) {
		// Too far from where it should be, the body is let go in place.
		if (want.distanceTo(e.position()) > LOST) {
			BODIES.remove(b.id);
			let(level, e, b);
			return;
		}
		place(level, e, want, 0.05);
	}

	/** Lets go of a held body and lets it fall. */
	private static void drop(ServerLevel level, LivingEntity e, Body b, boolean hard) {
		// let restores gravity and the new flight switches it back off, since the flight record
		// does its own falling.
		BODIES.remove(b.id);
		let(level, e, b);
		Body n = new Body(e, b, Kind.FLIGHT);
		n.pos = e.position();
		n.vel = Vec3.ZERO;
		n.g = 20.0;
		n.hard = hard;
		n.since = level.getGameTime();
		BODIES.put(e.getUUID(), n);
		gravity(e, BODY_HOLD, true);
	}

	/** One tick of a thrown or falling body; a hard throw splats on walls and stuns on landing. */
	private static void fly(MinecraftServer server, ServerLevel level, LivingEntity e, Body b, long now) {
		// Four substeps of 0.0125 s each; velocity is updated before position.
		int sub = 4;
		double dt = 0.05 / sub;
		Vec3 p = b.pos;
		Vec3 v = b.vel;
		for (int i = 0; i < sub; i++) {
			v = v.add(0, -b.g * dt, 0);
			p = p.add(v.scale(dt));
		}
		Vec3 step = p.subtract(e.position());
		// A step longer than LOST or a flight past MAX_FLIGHT_TICKS ends the hold without a
		// landing stun.
		if (step.length() > LOST || now - b.since > MAX_FLIGHT_TICKS) {
			BODIES.remove(b.id);
			let(level, e, b);
			return;
		}
		Vec3 moved = shove(level, e, step, 0.0);
		double hReq = Math.hypot(step.x, step.z);
		double hGot = Math.hypot(moved.x, moved.z);
		// Landed when moving down and collision stopped part of the drop; a wall when less than
		// half of a horizontal step over 0.05 got through.
		boolean landed = step.y < -1e-4 && moved.y > step.y + 1e-4 && v.y < 0.0;
		boolean wall = hReq > 0.05 && hGot < hReq * 0.5;
		b.pos = e.position();
		b.vel = v;
		// Only a hard flight that hits a wall without landing splats.
		if (wall && b.hard && !landed) {
			splat(server, level, e, b, step, now);
			return;
		}
		if (landed) {
			BODIES.remove(b.id);
			let(level, e, b);
			// A hard landing adds LAND_STUN of hitstun.
			if (b.hard)
				hitstun(casterOf(server, level, b.caster), e, GiraldaMoves.tick(LAND_STUN), SRC_LAUNCH);
		}
	}

	/** A hard-thrown body hits a wall: it sticks there, stunned. */
	private static void splat(MinecraftServer server, ServerLevel level, LivingEntity e, Body b, Vec3 step, long now) {
		Vec3 flat = new Vec3(step.x, 0, step.z);
		// With no horizontal travel the wall is looked for along +z.
		Vec3 way = flat.lengthSqr() > 1e-8 ? flat.normalize() : new Vec3(0, 0, 1);
		Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
		// Looks 0.8 past half the body's width for the wall.
		BlockHitResult hit = level.clip(new ClipContext(mid, mid.add(way.scale(e.getBbWidth() * 0.5 + 0.8)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
		Vec3 at = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : mid.add(way.scale(e.getBbWidth() * 0.5));
		Vec3 normal = hit.getType() == HitResult.Type.BLOCK
				? new Vec3(hit.getDirection().getStepX(), hit.getDirection().getStepY(), hit.getDirection().getStepZ())
				: way.scale(-1.0);
		b.kind = Kind.SPLAT;
		b.to = e.position();
		b.since = now;
		// Only a fifth of any downward speed is kept.
		b.vel = new Vec3(0, Math.min(0.0, b.vel.y) * 0.2, 0);
		LivingEntity by = casterOf(server, level, b.caster);
		// Hitstun covers the stick plus 20 ticks.
		hitstun(by, e, GiraldaMoves.tick(SPLAT_SECONDS) + 20, SRC_LAUNCH);
		// Event kind 8 carries the wall's normal.
		bodyEvent(level, b, e, 8, at, (float) ((now - b.castStart) / 20.0), (float) normal.x, (float) normal.y,
				(float) normal.z);
		GiraldaSfx.oneShot(level, at, "wall_splat", by != null && !(by instanceof ServerPlayer));
	}

	private static void place(ServerLevel level, LivingEntity e, Vec3 want, double slack) {
		if (want == null)
			return;
		Vec3 off = want.subtract(e.position());
		// Farther than slack the body is shoved toward the point; within it, its velocity and
		// pathing are stopped instead.
		if (off.lengthSqr() > slack * slack) {
			shove(level, e, off, 0.0);
		} else {
			e.setDeltaMovement(Vec3.ZERO);
			if (e instanceof Mob mob)
				mob.getNavigation().stop();
		}
		e.resetFallDistance();
	}

	/** An event about a caught body, sent through its caster when there still is one. */
	private static void bodyEvent(ServerLevel level, Body b, LivingEntity e, int kind, Vec3 point, float... data) {
		// Sent through the caster's broadcast when the caster is still present; otherwise to
		// players tracking the body.
		long now = level == null ? e.level().getGameTime() : level.getGameTime();
		GiraldaMovePayload payload = GiraldaMovePayload.event(b.casterId, b.castId, b.move, now, kind, point,
				new int[] { e.getId() }, data);
		LivingEntity caster = level == null ? null : casterOf(level.getServer(), level, b.caster);
		if (caster != null)
			GiraldaMovePayload.broadcast(caster, payload);
		else if (!e.level().isClientSide())
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(e, payload);
	}

	// --- Facts ------------------------------------------------------------------

	/** The tick each hit of the move lands on; side beaks round up. */
	public static int[] hitTicks(GiraldaMoves.Move move) {
		GiraldaMoves.Clip clip = move.facts();
		if (clip == null)
			return new int[0];
		int[] out = new int[clip.hits().length];
		for (int i = 0; i < out.length; i++) {
			String by = clip.by() == null ? "" : clip.by()[i];
			// Side-beak hits round up with beakTick; other hits use the shared tick conversion.
			out[i] = !"beakL".equals(by) && !"beakR".equals(by) ? GiraldaMoves.tick(clip.hits()[i])
					: beakTick(clip.hits()[i]);
		}
		return out;
	}

	public static int beakTick(double hit) {
		// 0.51 s gives 10.2 and rounds up to 11; the small bias keeps an exact 0.5 s at 10 rather
		// than 11 from float error.
		return (int) Math.ceil(hit * 20.0 - 1e-9);
	}

	public static double labTarget(GiraldaMoves.Clip clip, double otherwise) {
		// Only a finite positive authored target counts.
		return clip != null && Double.isFinite(clip.target()) && clip.target() > 0.0 ? clip.target() : otherwise;
	}

	/** The height of the first beak mouth in the clip, or 1.3. */
	static double mouthOffset(GiraldaMoves.Clip clip) {
		// Returns the height of the first beak drive whose mouth has three coordinates.
		if (clip != null)
			for (GiraldaMoves.BeakDrive d : clip.beaks())
				if (d.mouth() != null && d.mouth().length == 3)
					return d.mouth()[1];
		return 1.3;
	}

	static char sideOf(String part) {
		if (part == null)
			return 'R';
		// "left" or any name ending in L is the left side; null and everything else are the right.
		return !"left".equals(part) && !part.endsWith("L") ? 'R' : 'L';
	}

	/** The body part id carried in hit events. */
	static int partOf(String part) {
		// Part ids for hit events: 0 right foot or unknown, 1 left foot, 2 knee, 3 and 4 left and
		// right side beaks or lashes, 5 Ave beaks, 6 wind, 7 gust, 8 cero.
		if (part == null)
			return 0;
		return switch (part) {
			case "left" -> 1;
			case "kneeR", "kneeL" -> 2;
			case "beakL", "lashL" -> 3;
			case "beakR", "lashR" -> 4;
			case "wind" -> 6;
			case "gust" -> 7;
			case "cero" -> 8;
			default -> part.startsWith("beak") ? 5 : 0;
		};
	}

	static float kickSize(GiraldaMoves.Move move, int k) {
		return switch (move) {
			case PASO, PASO_AIR -> 1.1F;
			// The Cuello's three hits grow from 0.8 to 1.3.
			case CUELLO -> k == 0 ? 0.8F : k == 1 ? 1.0F : 1.3F;
			default -> 1.0F;
		};
	}

	static float m1Size(GiraldaMoves.Move move, int k) {
		return move == GiraldaMoves.Move.M1_5 && k == 0 ? 1.2F : 1.0F;
	}

	private static float damage(Run run, int k) {
		double[] dmg = run.clip.dmg();
		// An index past the list uses the last entry: damages {6, 8} give 8 for hit 3; no list
		// deals 0.
		return dmg != null && dmg.length != 0 ? (float) dmg[Math.min(k, dmg.length - 1)] : 0.0F;
	}

	private static Vec3 footMotion(GiraldaTracks.Track track, char side, double h, float yaw) {
		return motion(track, s -> s.foot(side), h, yaw);
	}

	/** The world direction a tracked point moves in around {@code h}. */
	private static Vec3 motion(GiraldaTracks.Track track, Function<GiraldaTracks.Sample, double[]> point, double h,
			float yaw) {
		// Samples 0.02 s before and 0.01 s after the time, turns the difference to world space by
		// the yaw, and falls back to straight ahead when a point is missing or it does not move.
		double[] a = point.apply(track.sample(Math.max(0.0, h - 0.02)));
		double[] b = point.apply(track.sample(h + 0.01));
		if (a == null || b == null)
			return ahead(yaw);
		double[] d = { b[0] - a[0], b[1] - a[1], b[2] - a[2] };
		Vec3 w = GiraldaFrame.dirToWorld(d, yaw);
		return w.lengthSqr() > 1e-8 ? w.normalize() : ahead(yaw);
	}

	static double[] flatDir(double[] from, double[] to, double[] otherwise) {
		double dx = to[0] - from[0];
		double dz = to[2] - from[2];
		double l = Math.hypot(dx, dz);
		// Points closer than 1e-6 flat give the fallback.
		return l > 1e-6 ? new double[] { dx / l, 0.0, dz / l } : otherwise;
	}

	private static Vec3 flatDir(Vec3 from, Vec3 to, Vec3 otherwise) {
		double dx = to.x - from.x;
		double dz = to.z - from.z;
		double l = Math.hypot(dx, dz);
		return l > 1e-6 ? new Vec3(dx / l, 0.0, dz / l) : otherwise;
	}

	private static double[] lerp(double[] a, double[] b, double u) {
		return new double[] { a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u, a[2] + (b[2] - a[2]) * u };
	}

	static double segmentDistance(Vec3 p, Vec3 a, Vec3 b) {
		return p.distanceTo(nearestOnSegment(a, b, p));
	}

	private static Vec3 nearestOnSegment(Vec3 a, Vec3 b, Vec3 p) {
		Vec3 ab = b.subtract(a);
		double l2 = ab.lengthSqr();
		if (l2 < 1e-12)
			return a;
		// The projection is clamped to the segment's ends.
		double u = Math.clamp(p.subtract(a).dot(ab) / l2, 0.0, 1.0);
		return a.add(ab.scale(u));
	}

	private static Vec3 nearestOnLine(Vec3 from, Vec3 dir, Vec3 p) {
		// A ray from the origin: points behind it map to the origin, and there is no far end.
		double u = Math.max(0.0, p.subtract(from).dot(dir));
		return from.add(dir.scale(u));
	}

	// --- Damage -----------------------------------------------------------------

	/** Deals the damage without changing the target's motion; the reactions move it. */
	private static boolean strike(ServerLevel level, LivingEntity caster, Run run, LivingEntity target, float damage,
			ArrancarAdaptationEffects.Source source) {
		// Dead, invalid or friendly bodies and zero damage are refused.
		if (target == null || !target.isAlive() || !valid(caster, target) || damage <= 0.0F)
			return false;
		// Cleared so each beat of a multi-hit move can land inside the usual invulnerability
		// frames.
		target.invulnerableTime = 0;
		Vec3 motion = target.getDeltaMovement();
		boolean hit;
		if (caster instanceof ServerPlayer player) {
			// A player's release move is scaled by ReleaseDamage before the adaptation effects
			// apply it; NPCs scale by their own damage scale and hurt with the sound muted.
			float scaled = source == ArrancarAdaptationEffects.Source.RELEASE && !run.move.m1()
					? ReleaseDamage.scale(player, SRC, releaseKey(run.move), damage) : damage;
			hit = ArrancarAdaptationEffects.hit(player, target, scaled, source,
					amount -> target.hurtServer(level, player.damageSources().playerAttack(player), amount));
		} else {
			DamageSource src = KendoCaster.damageSource(caster);
			float dealt = damage * damageScale(caster);
			hit = AbilityHurtSound.muted(() -> target.hurtServer(level, src, dealt));
		}
		// Motion is restored after the hurt, so knockback from the damage never moves the body.
		target.setDeltaMovement(motion);
		target.hurtMarked = true;
		if (hit)
			target.getPersistentData().putString("bc_last_giralda_hit", run.move.id);
		return hit;
	}

	private static String releaseKey(GiraldaMoves.Move move) {
		return switch (move) {
			case PICOTEAR, PICOTEAR_DOBLE -> "picotear";
			case PASO, PASO_AIR, CUELLO -> "paso";
			case BARON -> "baron_puntapies";
			case CERO -> "cero";
			case AVE_MELLIZOS -> "ave_mellizos";
			case RELEASE -> "release";
			default -> move.id;
		};
	}

	private static void hitEvent(LivingEntity caster, Run run, long tick, LivingEntity e, Vec3 at, Vec3 dir, double c,
			float size, int part, int ave, boolean reiatsu) {
		// Event kind 0 carries the clip time, the normalized direction, size, part id, Ave beak
		// index and the reiatsu flag.
		Vec3 d = dir != null && !(dir.lengthSqr() < 1e-8) ? dir.normalize() : ahead(run.yaw);
		cue(caster, GiraldaMovePayload.event(caster.getId(), run.castId, run.move.ordinal(), tick, 0, at,
				new int[] { e.getId() }, (float) c, (float) d.x, (float) d.y, (float) d.z, size, part, ave,
				reiatsu ? 1.0F : 0.0F));
	}

	private static void event(LivingEntity caster, Run run, long tick, int kind, Vec3 point, int[] ids, float... data) {
		cue(caster, GiraldaMovePayload.event(caster.getId(), run.castId, run.move.ordinal(), tick, kind, point, ids, data));
	}

	private static float damageScale(LivingEntity caster) {
		// Only an NPC caster that is not a player has a scale.
		return caster instanceof KendoCaster.Npc npc && !(caster instanceof ServerPlayer) ? npc.abilityDamageScale()
				: 1.0F;
	}

	// --- Targeting --------------------------------------------------------------

	/** The nearest body along a line of the given radius. */
	private static LivingEntity firstOnLine(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 dir, double reach,
			double radius) {
		// Bodies are tested with boxes inflated by the radius; a box that already holds the start
		// counts at distance zero.
		Vec3 end = from.add(dir.scale(reach));
		LivingEntity best = null;
		double bestAlong = Double.MAX_VALUE;
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, new AABB(from, end).inflate(radius + 1.0),
				x -> valid(caster, x))) {
			AABB box = e.getBoundingBox().inflate(radius);
			Optional<Vec3> p = box.clip(from, end);
			if (p.isEmpty() && !box.contains(from))
				continue;
			double along = p.map(v -> v.distanceTo(from)).orElse(0.0);
			if (along < bestAlong) {
				bestAlong = along;
				best = e;
			}
		}
		return best;
	}

	/** The nearest body under the crosshair, with a clear line to it. */
	private static LivingEntity strictCrosshairTarget(ServerPlayer caster, double range, double pickRadius) {
		ServerLevel level = caster.level();
		Vec3 start = caster.getEyePosition(1.0F);
		Vec3 look = safeLook(caster);
		Vec3 end = start.add(look.scale(range));
		AABB query = new AABB(start, end).inflate(pickRadius, pickRadius, pickRadius);
		LivingEntity best = null;
		double bestForward = Double.MAX_VALUE;
		for (LivingEntity candidate : CombatGeometry.livingEntities(level, caster, query,
				entity -> valid(caster, entity))) {
			// Multipart bodies use the nearest point where the ray meets them; others use their
			// centre.
			Vec3 center = CombatGeometry.multipart(candidate)
					? CombatGeometry.clip(candidate, start, end, pickRadius).orElse(null) : centreOf(candidate);
			if (center == null)
				continue;
			double forward = center.subtract(start).dot(look);
			// The point must lie ahead and within range along the view.
			if (forward < 0.0 || forward > range)
				continue;
			Vec3 closest = start.add(look.scale(forward));
			// A point must be within the pick radius of the ray, or half the body's width plus 0.4
			// if that is wider, with no block in between; the nearest along the view wins.
			double threshold = Math.max(pickRadius, candidate.getBbWidth() * 0.5 + 0.4);
			if (center.distanceTo(closest) > threshold || !clear(level, caster, start, center) || !(forward < bestForward))
				continue;
			bestForward = forward;
			best = candidate;
		}
		return best;
	}

	/** The crosshair target, or else the nearest body in a cone ahead with a clear line to it. */
	private static LivingEntity coneTarget(ServerPlayer caster, double range, double coneDeg) {
		LivingEntity strict = strictCrosshairTarget(caster, range, PICK);
		if (strict != null)
			return strict;
		ServerLevel level = caster.level();
		Vec3 eye = caster.getEyePosition(1.0F);
		Vec3 look = safeLook(caster);
		// A 30-degree cone accepts a direction whose cosine with the view is at least about 0.866.
		double cos = Math.cos(Math.toRadians(coneDeg));
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, caster.getBoundingBox().inflate(range + 1.0),
				x -> valid(caster, x))) {
			Vec3 d = centreOf(e).subtract(eye);
			double dist = horizontal(e.position().subtract(caster.position())).length();
			// Range is measured flat from the feet, widened by half the body's width.
			if (dist > range + e.getBbWidth() * 0.5 || d.lengthSqr() < 1e-6 || d.normalize().dot(look) < cos)
				continue;
			// The flat-nearest body with a clear line from the eyes wins.
			if (clear(level, caster, eye, centreOf(e)) && dist < bestDistance) {
				bestDistance = dist;
				best = e;
			}
		}
		return best;
	}

	/** Where the view ray ends: the first block, or {@code range} ahead. */
	private static Vec3 rayEnd(ServerPlayer caster, double range) {
		Vec3 eye = caster.getEyePosition(1.0F);
		Vec3 end = eye.add(safeLook(caster).scale(range));
		BlockHitResult hit = caster.level()
				.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;
	}

	/** The ground height below a point, or NaN when none is within {@code maxDown}. */
	private static double groundBelow(Level level, Entity e, Vec3 at, double maxDown) {
		// The ray starts 0.05 above the point so a body standing exactly on a block still finds
		// it.
		BlockHitResult hit = level.clip(new ClipContext(at.add(0, 0.05, 0), at.subtract(0, maxDown, 0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
		return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y : Double.NaN;
	}

	private static boolean clear(Level level, Entity caster, Vec3 from, Vec3 to) {
		// True only when no block collider lies on the segment.
		return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster))
				.getType() == HitResult.Type.MISS;
	}

	private static double[] targetFeet(ServerLevel level, Run run) {
		LivingEntity e = living(level, run.targetId);
		if (e != null)
			return GiraldaFrame.arr(e.position());
		return run.aim == null ? null : GiraldaFrame.arr(run.aim);
	}

	// --- Events -----------------------------------------------------------------

	/**
	 * Damage to a caster mid-cast: the rising Ave ignores it, and the Baron's
	 * open counter window cancels it and counters.
	 */
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Nothing to check without live runs, or for cancelled or zero damage.
		if (RUNS.isEmpty() || event == null || event.isCanceled() || event.getAmount() <= 0.0F)
			return;
		LivingEntity e = event.getEntity();
		if (e == null || !(e.level() instanceof ServerLevel level))
			return;
		DamageSource source = event.getSource();
		// Damage tagged to bypass invulnerability is never cancelled or countered.
		if (source == null || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
			return;
		long now = level.getGameTime();
		for (Run run : new ArrayList<>(RUNS)) {
			if (run.ended || !run.caster.equals(e.getUUID()))
				continue;
			int t = (int) (now - run.startTick);
			// While the Ave rises, the damage is cancelled and nothing else is checked.
			if (armoured(run, t)) {
				event.setCanceled(true);
				return;
			}
			// Only a Baron with an open, untriggered window counters.
			if (run.move != GiraldaMoves.Move.BARON || run.triggered || !counterOpen(run.clip, t))
				continue;
			Entity attacker = source.getEntity();
			Entity direct = source.getDirectEntity();
			// Damage with no source entity, or dealt by the caster itself, is not countered.
			if (attacker == null && direct == null || attacker == e)
				continue;
			event.setCanceled(true);
			LivingEntity hitter = attacker instanceof LivingEntity living ? living : null;
			// A direct entity different from the attacker is taken as a projectile: the blade
			// starts 2 blocks back along its flight and a counterable shot is split.
			boolean projectile = direct != null && direct != attacker;
			Vec3 chest = e.position().add(0, 1.1, 0);
			Vec3 back;
			Vec3 from;
			if (projectile) {
				Vec3 v = direct.getDeltaMovement();
				back = v.lengthSqr() > 1e-6 ? v.normalize().scale(-1) : direct.position().subtract(chest);
				from = direct.position().add(back.lengthSqr() > 1e-6 ? back.normalize().scale(2.0) : Vec3.ZERO);
				if (counterable(direct, e))
					splitProjectile(direct);
			} else {
				// In melee the attack comes from the attacker's centre, or the direct entity's
				// position.
				Entity by = attacker != null ? attacker : direct;
				from = by instanceof LivingEntity body ? centreOf(body) : by.position();
				back = from.subtract(chest);
			}
			counter(level, e, run, hitter, from, bladeAim(e, hitter, back), projectile);
			return;
		}
	}

	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Leaving ends every run and hold of the player and frees the player if something held
		// them.
		if (event.getEntity() instanceof ServerPlayer player) {
			end(player);
			forgetBody(player);
		}
	}

	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			end(player);
			forgetBody(player);
		}
	}

	public static void onDeath(LivingDeathEvent event) {
		// A cancelled death changes nothing.
		LivingEntity dead = event != null && !event.isCanceled() ? event.getEntity() : null;
		if (dead == null || dead.level().isClientSide())
			return;
		// A dead player's casts end; any body record for the dead entity is let go.
		if (dead instanceof ServerPlayer player)
			end(player);
		forgetBody(dead);
	}

	public static void onServerStopped(ServerStoppedEvent event) {
		// Everything is cleared at once without undoing holds, since the server has stopped.
		RUNS.clear();
		RECASTS.clear();
		RIGS.clear();
		BODIES.clear();
		BLADES.clear();
		HELD_UP.clear();
	}

	/** Ends everything this player has running: casts, re-casts, rig, blades and held bodies. */
	private static void end(ServerPlayer player) {
		UUID id = player.getUUID();
		// Windows go first so no re-cast opens while the runs are aborted.
		RECASTS.keySet().removeIf(k -> k.caster().equals(id));
		ServerLevel level = player.level() instanceof ServerLevel l ? l : null;
		for (Run run : new ArrayList<>(RUNS))
			if (run.caster.equals(id))
				abort(level, player, run);
		RIGS.remove(id);
		BLADES.removeIf(blade -> blade.caster.equals(id));
		MinecraftServer server = level == null ? null : level.getServer();
		// Every body this player held is let go in its own dimension, even one outside the
		// player's level.
		for (Body b : new ArrayList<>(BODIES.values())) {
			if (!b.caster.equals(id))
				continue;
			BODIES.remove(b.id);
			ServerLevel bodyLevel = server == null ? null : server.getLevel(b.dimension);
			LivingEntity e = living(bodyLevel, b.id);
			if (e != null)
				let(bodyLevel, e, b);
		}
		// The caster's own gravity hold ends last.
		holdUp(player, false);
		player.resetFallDistance();
	}

	private static void forgetBody(LivingEntity e) {
		Body b = BODIES.remove(e.getUUID());
		if (b != null)
			let(e.level() instanceof ServerLevel l ? l : null, e, b);
	}

	// --- Helpers ----------------------------------------------------------------

	private static LivingEntity living(ServerLevel level, UUID id) {
		if (id == null || level == null)
			return null;
		Entity entity = level.getEntity(id);
		// Only alive entities still in the level count.
		return entity instanceof LivingEntity living && living.isAlive() && !living.isRemoved() ? living : null;
	}

	/** Whether the caster may strike this entity. */
	private static boolean valid(LivingEntity caster, LivingEntity entity) {
		// Without a caster, any living non-spectator counts; otherwise marker stands, teammates,
		// bodies KendoCaster forbids and creative players are excluded.
		if (entity == null || entity == caster || !entity.isAlive() || entity.isSpectator())
			return false;
		if (caster == null)
			return true;
		if (entity instanceof ArmorStand stand && stand.isMarker())
			return false;
		if (caster instanceof ServerPlayer player ? ExplodeUtils.isSameTeamOrSelf(player, entity)
				: ExplodeUtils.isSameTeamOrSelf(caster, entity))
			return false;
		if (!KendoCaster.mayHit(caster, entity))
			return false;
		return !(entity instanceof ServerPlayer other) || !other.isCreative();
	}

	private static void face(LivingEntity caster, float yaw) {
		// Sets the body, head and view yaw together so none lags behind.
		caster.setYRot(yaw);
		caster.setYHeadRot(yaw);
		caster.setYBodyRot(yaw);
	}

	private static Vec3 ahead(float yawDeg) {
		// Yaw 0 points to +z and yaw 90 to -x.
		double r = Math.toRadians(yawDeg);
		return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
	}

	private static Vec3 horizontal(Vec3 v) {
		return new Vec3(v.x, 0.0, v.z);
	}

	private static Vec3 centreOf(LivingEntity entity) {
		// The height point at 52 percent of the box, used as the body's centre.
		return entity.position().add(0.0, entity.getBbHeight() * 0.52, 0.0);
	}

	private static Vec3 closest(AABB box, Vec3 p) {
		// Each coordinate clamped into the box, giving the box's nearest point.
		return new Vec3(Math.clamp(p.x, box.minX, box.maxX), Math.clamp(p.y, box.minY, box.maxY),
				Math.clamp(p.z, box.minZ, box.maxZ));
	}

	private static Vec3 safeLook(ServerPlayer player) {
		Vec3 look = CasterControl.look(player);
		// A zero look vector falls back to +z.
		return look.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : look.normalize();
	}

	/** Switches the entity's gravity off ({@code off}) or back on, under the given modifier id. */
	private static void gravity(LivingEntity entity, Identifier id, boolean off) {
		// A multiplier of -1 on the total removes all gravity; the id is checked first so the
		// modifier is added only once.
		if (entity == null)
			return;
		AttributeInstance g = entity.getAttribute(Attributes.GRAVITY);
		if (g == null)
			return;
		if (off) {
			if (!g.hasModifier(id))
				g.addTransientModifier(new AttributeModifier(id, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		} else {
			g.removeModifier(id);
		}
	}

	private static void cue(LivingEntity caster, GiraldaMovePayload payload) {
		GiraldaMovePayload.broadcast(caster, payload);
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		// The flag shows the text on the action bar rather than in chat; empty messages are not
		// sent.
		if (player != null && message != null && !message.isEmpty())
			player.sendSystemMessage(Component.literal(message), true);
	}
}
