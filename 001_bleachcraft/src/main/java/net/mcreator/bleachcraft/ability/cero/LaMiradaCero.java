/*
 * Runs the server side of the La Mirada cero ability in four variants: twin sustained beams, an
 * alternating gatling volley, three sweeping slice passes, and a pair of slow full-power
 * projectiles. tryUse spends Reiryoku and stores a per-cast serial in the player's persistent
 * data. It then calls a start method that roots the caster, shows charge visuals and schedules the
 * firing phase through KendoScheduler after the charge delay. Scheduled beam, gatling and slice
 * callbacks re-check the stored serial, so a newer cast or clearRuntimeState stops their pending
 * work. Every variant damages through damageLine, a capsule test along a block-limited segment,
 * and the public query methods derive each variant's timing and damage totals from the same
 * constants.
 */
package net.mcreator.bleachcraft.ability.cero;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LaMiradaCero {
	/**
	 * Normal path timing is 60 ticks of charge, then 60 ticks of firing with a damage pulse every
	 * 2 ticks, which gives NORMAL_HITS_PER_BEAM = 30 pulses per beam.
	 */
	public static final int CHARGE_TICKS = 60;
	public static final int FIRE_TICKS = 60;
	public static final int HIT_INTERVAL_TICKS = 2;
	public static final int NORMAL_BEAM_COUNT = 2;
	public static final int NORMAL_HITS_PER_BEAM = FIRE_TICKS / HIT_INTERVAL_TICKS;

	/**
	 * Gatling fires one shot every 2 ticks for 100 ticks, so GATLING_SHOT_COUNT is 50, alternating
	 * between the two side origins.
	 */
	public static final int GATLING_CHARGE_TICKS = 100;
	public static final int GATLING_FIRE_TICKS = 100;
	public static final int GATLING_SHOT_INTERVAL_TICKS = 2;
	public static final int GATLING_SHOT_COUNT = GATLING_FIRE_TICKS / GATLING_SHOT_INTERVAL_TICKS;

	/**
	 * The slice path has three passes of 20 ticks separated by 5-tick gaps, so passes start at
	 * ticks 0, 25 and 50 after the charge and firing spans 70 ticks.
	 */
	public static final int SLICE_CHARGE_TICKS = 80;
	public static final int SLICE_COUNT = 3;
	public static final int SLICE_TICKS = 20;
	public static final int SLICE_GAP_TICKS = 5;

	public static final int FULL_POWER_CHARGE_TICKS = 180;
	/**
	 * Reiryoku is spent once per cast whatever the path; RANGE caps every beam, trace and
	 * projectile, in blocks.
	 */
	public static final double REI_COST = 26.0;
	public static final float RANGE = 55.0F;

	public static final float BEAM_RADIUS = 0.34F;
	/**
	 * Each normal pulse hits with two side beams at half damage each, so a target on both lines
	 * takes 1.4 per pulse and NORMAL_TOTAL_DAMAGE is 1.4 × 30 = 42.
	 */
	public static final float DAMAGE_PER_HIT = 1.4F;
	public static final float DAMAGE_PER_BEAM_HIT = DAMAGE_PER_HIT / 2.0F;
	public static final float NORMAL_TOTAL_DAMAGE = DAMAGE_PER_HIT * NORMAL_HITS_PER_BEAM;

	/**
	 * Gatling direct damage is 1.5 × 42 = 63, spread over 50 shots at 1.26 per shot, with separate
	 * splash around each impact.
	 */
	public static final float GATLING_TOTAL_DIRECT_DAMAGE = NORMAL_TOTAL_DAMAGE * 1.5F;
	public static final float GATLING_DIRECT_DAMAGE_PER_SHOT = GATLING_TOTAL_DIRECT_DAMAGE
			/ GATLING_SHOT_COUNT;
	public static final float GATLING_SPLASH_RADIUS = 2.0F;
	public static final float GATLING_SPLASH_DAMAGE = 0.44099998F;
	public static final float GATLING_PROJECTILE_SPEED = 3.2F;

	/**
	 * Each slice pass deals 42 / 3 × 1.5 = 21 once per target, so the three passes total 63, which
	 * matches totalDirectDamage for SLICE.
	 */
	public static final float SLICE_DAMAGE = NORMAL_TOTAL_DAMAGE / SLICE_COUNT * 1.5F;
	public static final double SLICE_HALF_ANGLE_DEGREES = 48.0;
	public static final double SLICE_VERTICAL_OFFSET = 0.18;
	public static final float SLICE_DAMAGE_RADIUS = 0.629F;

	/**
	 * Full power doubles the normal total to 84, split as 42 per projectile; each projectile hits
	 * a given target at most once.
	 */
	public static final float FULL_POWER_TOTAL_DAMAGE = NORMAL_TOTAL_DAMAGE * 2.0F;
	public static final float FULL_POWER_DAMAGE_PER_BEAM = FULL_POWER_TOTAL_DAMAGE / NORMAL_BEAM_COUNT;
	public static final float FULL_POWER_BEAM_RADIUS = 2.72F;
	public static final float FULL_POWER_PROJECTILE_LENGTH = 10.0F;
	public static final float FULL_POWER_PROJECTILE_SPEED = 1.05F;

	private static final String SOURCE = "la_mirada";
	private static final String NBT_SERIAL = "bc_la_mirada_serial";
	/**
	 * Lifetime cap for a full-power projectile is ceil(55 / 1.05) + 3 = 56 ticks, slightly more
	 * than the 53 steps needed to cover RANGE, so the age check acts as a backstop behind the
	 * range check.
	 */
	private static final int FULL_POWER_ACTIVE_TICKS = Math.max(6,
			(int) Math.ceil(RANGE / Math.max(0.1F, FULL_POWER_PROJECTILE_SPEED)) + 3);

	private LaMiradaCero() {
	}

	/**
	 * Selectable variants, keyed by the path id string passed to tryUse and to the query methods.
	 */
	enum MiradaPath {
		NORMAL(SOURCE),
		GATLING("la_mirada_gatling"),
		SLICE("la_mirada_slice"),
		FULL_POWER("la_mirada_full_power");

		final String id;

		MiradaPath(String id) {
			this.id = id;
		}

		/**
		 * Trims and lower-cases the id; null, blank or unrecognized ids fall back to NORMAL rather
		 * than failing.
		 */
		static MiradaPath byId(String id) {
			String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
			for (MiradaPath path : values())
				if (path.id.equals(normalized))
					return path;
			return NORMAL;
		}
	}

	public static boolean tryUse(ServerPlayer player) {
		return tryUse(player, SOURCE);
	}

	/**
	 * Returns false with no side effects if the player is missing or not on a server level, and
	 * false if spendRei refuses; otherwise the cast has started and it returns true.
	 */
	public static boolean tryUse(ServerPlayer player, String selectedPathId) {
		if (player == null || !(player.level() instanceof ServerLevel level))
			return false;
		if (!CeroAbilityUtils.spendRei(player, REI_COST, "Not enough Reiryoku for La Mirada."))
			return false;
		// The serial ties scheduled callbacks to this cast; a newer cast invalidates older ones.
		long serial = level.getGameTime() ^ player.getUUID().getMostSignificantBits();
		// Writing the serial overwrites any earlier cast's value; isSameSequence reads it back and
		// clearRuntimeState removes it. XOR with the fixed UUID bits gives the same player
		// different serials in different ticks.
		player.getPersistentData().putLong(NBT_SERIAL, serial);
		switch (MiradaPath.byId(selectedPathId)) {
			case NORMAL -> startNormal(level, player, serial);
			case GATLING -> startGatling(level, player, serial);
			case SLICE -> startSlice(level, player, serial);
			case FULL_POWER -> startFullPower(level, player, serial);
		}
		return true;
	}

	/**
	 * Removing the serial makes isSameSequence fail for pending beam, gatling and slice callbacks,
	 * which then stop at their next run; full-power projectiles track the owner by UUID and are
	 * not affected.
	 */
	public static void clearRuntimeState(ServerPlayer player) {
		if (player != null)
			player.getPersistentData().remove(NBT_SERIAL);
	}

	/**
	 * Roots and silences for charge plus fire (120 ticks) so the caster stays locked until the
	 * beam ends, then begins firing after the 60-tick charge.
	 */
	private static void startNormal(ServerLevel level, ServerPlayer player, long serial) {
		CeroAbilityUtils.rootAndSilence(player, CHARGE_TICKS + FIRE_TICKS, SOURCE);
		CeroAbilityUtils.playCeroCharge(player);
		scheduleChargeVisual(level, player, CHARGE_TICKS, 0.48);
		KendoScheduler.runLater(level, CHARGE_TICKS, () -> startBeam(player, serial));
	}

	private static void startGatling(ServerLevel level, ServerPlayer player, long serial) {
		// Lock length comes from totalLockTicks: 200 ticks for gatling, covering both the charge
		// and the volley.
		CeroAbilityUtils.rootAndSilence(player, totalLockTicks("la_mirada_gatling"), SOURCE);
		CeroAbilityUtils.playCeroCharge(player);
		scheduleChargeVisual(level, player, GATLING_CHARGE_TICKS, 0.38);
		KendoScheduler.runLater(level, GATLING_CHARGE_TICKS, () -> startGatlingFire(player, serial));
	}

	private static void startSlice(ServerLevel level, ServerPlayer player, long serial) {
		// Slice lock is 80 charge ticks plus the 70-tick firing span from totalSliceFireTicks, 150
		// in all.
		CeroAbilityUtils.rootAndSilence(player, totalLockTicks("la_mirada_slice"), SOURCE);
		CeroAbilityUtils.playCeroCharge(player);
		scheduleChargeVisual(level, player, SLICE_CHARGE_TICKS, 0.52);
		KendoScheduler.runLater(level, SLICE_CHARGE_TICKS, () -> startSliceSequence(player, serial));
	}

	private static void startFullPower(ServerLevel level, ServerPlayer player, long serial) {
		// Only the charge is locked; once fired, the projectiles travel on their own and the
		// caster is free.
		CeroAbilityUtils.rootAndSilence(player, FULL_POWER_CHARGE_TICKS, SOURCE);
		CeroAbilityUtils.playCeroCharge(player);
		scheduleChargeVisual(level, player, FULL_POWER_CHARGE_TICKS, 0.72);
		KendoScheduler.runLater(level, FULL_POWER_CHARGE_TICKS, () -> fireFullPower(player, serial));
	}

	/**
	 * Schedules the whole firing phase up front: 30 damage pulses, 60 per-tick terrain updates and
	 * a final cleanup, each callback re-checking the serial.
	 */
	private static void startBeam(ServerPlayer player, long serial) {
		if (!isCasterActive(player, serial))
			return;
		ServerLevel level = player.level();
		CeroAbilityUtils.playCeroFire(player);
		// One terrain sequence id shared by every beamHold call of this firing phase, derived from
		// the game time when firing starts.
		long sequence = level.getGameTime() * 64L;
		for (int tick = 0; tick < FIRE_TICKS; tick += HIT_INTERVAL_TICKS) {
			// Visuals play only on every other pulse (ticks 0, 4, 8, …), while damage still runs
			// every 2 ticks.
			boolean visual = tick % (HIT_INTERVAL_TICKS * 2) == 0;
			KendoScheduler.runLater(level, tick, () -> {
				if (!isCasterActive(player, serial))
					return;
				beamSidePulse(player, -1, visual);
				beamSidePulse(player, 1, visual);
			});
		}
		for (int tick = 0; tick < FIRE_TICKS; tick++) {
			// Progress runs from 0 at tick 0 to 1 at tick 59; the max guard avoids dividing by
			// zero when FIRE_TICKS is 1.
			double progress = tick / (double) Math.max(1, FIRE_TICKS - 1);
			KendoScheduler.runLater(level, tick, () -> {
				// Eye position and look are re-read each tick, so the terrain effect follows the
				// player's current aim.
				if (isCasterActive(player, serial))
					MoveDestruction.beamHold(
							player.level(),
							player, "mirada_beam", sequence, progress,
							player.getEyePosition(1.0F), CeroAbilityUtils.look(player),
							RANGE, 0.8, 1.6, 2.0);
			});
		}
		// Clears the serial two ticks after firing ends, but only if no newer cast has replaced
		// it.
		KendoScheduler.runLater(level, FIRE_TICKS + 2, () -> {
			if (isSameSequence(player, serial))
				clearRuntimeState(player);
		});
	}

	/**
	 * One damage pulse for one side beam: the line stops at the first solid block, and damageLine
	 * runs with no hit set, so the same target can be hurt on every pulse.
	 */
	private static void beamSidePulse(ServerPlayer player, int side, boolean visual) {
		if (player == null || !(player.level() instanceof ServerLevel level))
			return;
		Vec3 origin = CeroAbilityUtils.miradaSideOrigin(player, side);
		Vec3 direction = CeroAbilityUtils.look(player);
		Vec3 end = blockLimitedEnd(level, player, origin, direction, RANGE);
		if (visual)
			CeroVfx.pulse(player, CeroStyle.LA_MIRADA, origin, direction, RANGE, 1.0F);
		damageLine(level, player, origin, end, BEAM_RADIUS, DAMAGE_PER_BEAM_HIT, null);
	}

	private static void startGatlingFire(ServerPlayer player, long serial) {
		if (!isCasterActive(player, serial))
			return;
		ServerLevel level = player.level();
		CeroAbilityUtils.playCeroFire(player);
		for (int shot = 0; shot < GATLING_SHOT_COUNT; shot++) {
			int shotIndex = shot;
			KendoScheduler.runLater(level, shotIndex * GATLING_SHOT_INTERVAL_TICKS,
					() -> fireGatlingShot(player, serial, shotIndex));
		}
		KendoScheduler.runLater(level, GATLING_FIRE_TICKS + 2,
				() -> {
					if (isSameSequence(player, serial))
						clearRuntimeState(player);
				});
	}

	private static void fireGatlingShot(ServerPlayer player, long serial, int shotIndex) {
		if (!isCasterActive(player, serial))
			return;
		ServerLevel level = player.level();
		// Even shot indices fire from the left origin (side -1) and odd ones from the right, so
		// consecutive shots alternate.
		int side = (shotIndex & 1) == 0 ? -1 : 1;
		Vec3 origin = CeroAbilityUtils.miradaSideOrigin(player, side);
		Vec3 direction = CeroAbilityUtils.look(player);
		// The trace supplies both the impact point and any living entity hit first; the visual
		// pulse is drawn to that impact plus 0.2 blocks.
		CeroAbilityUtils.LineTrace trace = CeroAbilityUtils.trace(level, player, origin, direction, RANGE, 0.15);
		CeroVfx.pulse(player, CeroStyle.LA_MIRADA, origin, direction, origin.distanceTo(trace.impact()) + 0.2, 0.55F);
		LivingEntity direct = trace.directTarget();
		// hurtMarked is set only when the direct hit actually lands.
		if (direct != null && CeroAbilityUtils.canDamage(player, direct)
				&& direct.hurtServer(level, player.damageSources().playerAttack(player),
						GATLING_DIRECT_DAMAGE_PER_SHOT))
			direct.hurtMarked = true;
		CeroAbilityUtils.damageAround(level, player, trace.impact(), GATLING_SPLASH_RADIUS, direct, GATLING_SPLASH_DAMAGE);
	}

	/**
	 * Schedules the three passes at ticks 0, 25 and 50, then clears the serial at tick 72, two
	 * ticks after the 70-tick span.
	 */
	private static void startSliceSequence(ServerPlayer player, long serial) {
		if (!isCasterActive(player, serial))
			return;
		ServerLevel level = player.level();
		for (int slice = 0; slice < SLICE_COUNT; slice++) {
			int sliceIndex = slice;
			int sliceStart = sliceIndex * (SLICE_TICKS + SLICE_GAP_TICKS);
			KendoScheduler.runLater(level, sliceStart, () -> startSlicePass(player, serial, sliceIndex));
		}
		KendoScheduler.runLater(level, totalSliceFireTicks() + 2,
				() -> {
					if (isSameSequence(player, serial))
						clearRuntimeState(player);
				});
	}

	private static void startSlicePass(ServerPlayer player, long serial, int sliceIndex) {
		if (!isCasterActive(player, serial))
			return;
		ServerLevel level = player.level();
		// The base direction is captured once per pass, so the fan sweeps relative to where the
		// caster aimed at its start, while origins still follow the player.
		Vec3 baseDirection = CeroAbilityUtils.look(player);
		// One hit set per pass, shared by both side beams, so each target takes SLICE_DAMAGE at
		// most once per pass but can be hit again by the next pass.
		Set<UUID> hitTargets = new HashSet<>();
		CeroAbilityUtils.playCeroFire(player);
		// Both visual beams are spawned once per pass with their tick-0 direction and a 20-tick
		// life; sliceTick re-aims them every tick.
		CeroEntity[] beams = new CeroEntity[] {
				CeroVfx.beam(player, CeroStyle.LA_MIRADA_SLICE, miradaSliceOrigin(player, -1, sliceIndex),
						sliceDirection(baseDirection, -1, sliceIndex, 0), RANGE, SLICE_TICKS, 0, 1.0F),
				CeroVfx.beam(player, CeroStyle.LA_MIRADA_SLICE, miradaSliceOrigin(player, 1, sliceIndex),
						sliceDirection(baseDirection, 1, sliceIndex, 0), RANGE, SLICE_TICKS, 0, 1.0F) };
		for (int tick = 0; tick < SLICE_TICKS; tick++) {
			int sliceTick = tick;
			KendoScheduler.runLater(level, sliceTick,
					() -> sliceTick(player, serial, baseDirection, sliceIndex, sliceTick, hitTargets, beams));
		}
	}

	private static void sliceTick(ServerPlayer player, long serial, Vec3 baseDirection, int sliceIndex, int tick,
			Set<UUID> hitTargets, CeroEntity[] beams) {
		// If the cast was replaced or the caster died, both visual beams are stopped early instead
		// of running out their 20 ticks.
		if (!isCasterActive(player, serial)) {
			CeroVfx.stop(beams[0]);
			CeroVfx.stop(beams[1]);
			return;
		}
		updateSliceSide(player, baseDirection, -1, sliceIndex, tick, hitTargets, beams[0]);
		updateSliceSide(player, baseDirection, 1, sliceIndex, tick, hitTargets, beams[1]);
	}

	/**
	 * The origin follows the player each tick, but the direction is the fixed base direction
	 * turned by the eased sweep angle for this tick.
	 */
	private static void updateSliceSide(ServerPlayer player, Vec3 baseDirection, int side, int sliceIndex, int tick,
			Set<UUID> hitTargets, CeroEntity beam) {
		ServerLevel level = player.level();
		Vec3 origin = miradaSliceOrigin(player, side, sliceIndex);
		Vec3 direction = sliceDirection(baseDirection, side, sliceIndex, tick);
		Vec3 end = blockLimitedEnd(level, player, origin, direction, RANGE);
		CeroVfx.follow(beam, origin, direction);
		damageLine(level, player, origin, end, SLICE_DAMAGE_RADIUS, SLICE_DAMAGE, hitTargets);
	}

	/**
	 * Launches both projectiles from the current side origins and aim, then clears the serial at
	 * once; tickFullPower identifies the owner by UUID and never checks the serial.
	 */
	private static void fireFullPower(ServerPlayer player, long serial) {
		if (!isCasterActive(player, serial))
			return;
		ServerLevel level = player.level();
		Vec3 direction = CeroAbilityUtils.look(player);
		CeroAbilityUtils.playCeroFire(player);
		for (int side = -1; side <= 1; side += 2)
			CeroVfx.bolt(player, CeroStyle.LA_MIRADA, CeroAbilityUtils.miradaSideOrigin(player, side), direction, RANGE,
					FULL_POWER_PROJECTILE_SPEED, FULL_POWER_BEAM_RADIUS / CeroStyle.LA_MIRADA.beamRadius, true);
		// The two projectiles use consecutive ids, sequence and sequence + 1, for their terrain
		// impacts.
		long sequence = level.getGameTime() * 64L;
		tickFullPower(level, new FullPowerRuntime(player.getUUID(),
				CeroAbilityUtils.miradaSideOrigin(player, -1), direction, sequence));
		tickFullPower(level, new FullPowerRuntime(player.getUUID(),
				CeroAbilityUtils.miradaSideOrigin(player, 1), direction, sequence + 1));
		clearRuntimeState(player);
	}

	/**
	 * Advances one projectile per tick. It sweeps from the current tail through the next tail plus
	 * the 10-block body and damages along that segment. It stops on a block hit, on reaching
	 * RANGE, when the age cap is passed, or if the owner is offline, dead or in another level.
	 */
	private static void tickFullPower(ServerLevel level, FullPowerRuntime projectile) {
		ServerPlayer owner = level.getServer().getPlayerList().getPlayer(projectile.ownerId);
		if (owner == null || owner.level() != level || !owner.isAlive())
			return;
		// Post-increment: the projectile keeps running only while its age before this call is
		// below 56.
		if (projectile.age++ >= FULL_POWER_ACTIVE_TICKS)
			return;
		Vec3 tail = projectile.position;
		Vec3 nextTail = tail.add(projectile.direction.scale(FULL_POWER_PROJECTILE_SPEED));
		Vec3 traceEnd = nextTail.add(projectile.direction.scale(FULL_POWER_PROJECTILE_LENGTH));
		BlockHitResult block = level.clip(new ClipContext(tail, traceEnd, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, owner));
		// The damage segment is cut at the first block; for example, a wall 4 blocks ahead limits
		// damage to tail-to-wall and triggers the impact this same tick.
		Vec3 damageEnd = block.getType() == HitResult.Type.MISS ? traceEnd : block.getLocation();
		damageLine(level, owner, tail, damageEnd, FULL_POWER_BEAM_RADIUS, FULL_POWER_DAMAGE_PER_BEAM,
				projectile.hitTargets);
		if (block.getType() != HitResult.Type.MISS) {
			MoveDestruction.impact(level, owner, "mirada_full",
					projectile.sequence, block.getLocation(), 3.5, 3);
			return;
		}
		// At 1.05 blocks per step, traveled is 54.6 after 52 steps and 55.65 after 53, so with no
		// block in the way the projectile stops after 53 moves.
		projectile.position = nextTail;
		projectile.traveled += FULL_POWER_PROJECTILE_SPEED;
		if (projectile.traveled >= RANGE)
			return;
		KendoScheduler.runLater(level, 1, () -> tickFullPower(level, projectile));
	}

	/**
	 * The query methods report a path's timing and damage without starting a cast, each mapping
	 * unknown ids to NORMAL through byId.
	 */
	public static int chargeTicks(String selectedPathId) {
		return switch (MiradaPath.byId(selectedPathId)) {
			case NORMAL -> CHARGE_TICKS;
			case GATLING -> GATLING_CHARGE_TICKS;
			case SLICE -> SLICE_CHARGE_TICKS;
			case FULL_POWER -> FULL_POWER_CHARGE_TICKS;
		};
	}

	public static int fireTicks(String selectedPathId) {
		return switch (MiradaPath.byId(selectedPathId)) {
			case NORMAL -> FIRE_TICKS;
			case GATLING -> GATLING_FIRE_TICKS;
			case SLICE -> totalSliceFireTicks();
			// Full power reports 0 firing ticks, consistent with totalLockTicks locking that
			// caster only for the charge.
			case FULL_POWER -> 0;
		};
	}

	/**
	 * Non-gatling paths count as a single shot with a 0-tick interval.
	 */
	public static int shotCount(String selectedPathId) {
		return MiradaPath.byId(selectedPathId) == MiradaPath.GATLING ? GATLING_SHOT_COUNT : 1;
	}

	public static int shotIntervalTicks(String selectedPathId) {
		return MiradaPath.byId(selectedPathId) == MiradaPath.GATLING ? GATLING_SHOT_INTERVAL_TICKS : 0;
	}

	/**
	 * Non-slice paths report one slice and no gap; sliceVisualEntityCount is 6 for slice, two beam
	 * entities per pass.
	 */
	public static int sliceCount(String selectedPathId) {
		return MiradaPath.byId(selectedPathId) == MiradaPath.SLICE ? SLICE_COUNT : 1;
	}

	public static int sliceGapTicks(String selectedPathId) {
		return MiradaPath.byId(selectedPathId) == MiradaPath.SLICE ? SLICE_GAP_TICKS : 0;
	}

	public static int sliceVisualEntityCount(String selectedPathId) {
		return MiradaPath.byId(selectedPathId) == MiradaPath.SLICE ? SLICE_COUNT * 2 : 0;
	}

	/**
	 * Totals are NORMAL 120, GATLING 200, SLICE 150 and FULL_POWER 180 ticks, the same durations
	 * the start methods pass to rootAndSilence.
	 */
	public static int totalLockTicks(String selectedPathId) {
		return switch (MiradaPath.byId(selectedPathId)) {
			case NORMAL -> CHARGE_TICKS + FIRE_TICKS;
			case GATLING -> GATLING_CHARGE_TICKS + GATLING_FIRE_TICKS;
			case SLICE -> SLICE_CHARGE_TICKS + totalSliceFireTicks();
			case FULL_POWER -> FULL_POWER_CHARGE_TICKS;
		};
	}

	public static float totalDirectDamage(String selectedPathId) {
		return switch (MiradaPath.byId(selectedPathId)) {
			case NORMAL -> NORMAL_TOTAL_DAMAGE;
			case GATLING -> GATLING_TOTAL_DIRECT_DAMAGE;
			// 1.5 × 42 = 63, equal to SLICE_DAMAGE × SLICE_COUNT.
			case SLICE -> NORMAL_TOTAL_DAMAGE * 1.5F;
			case FULL_POWER -> FULL_POWER_TOTAL_DAMAGE;
		};
	}

	/**
	 * Overload for slice index 0, the even, non-reversed sweep.
	 */
	public static double sliceHorizontalAngleDegrees(int side, int tick) {
		return sliceHorizontalAngleDegrees(side, 0, tick);
	}

	public static double sliceHorizontalAngleDegrees(int side, int sliceIndex, int tick) {
		// t runs from 0 to 1 as tick / 19 and is clamped, so later ticks stay at the end angle.
		// For the left beam of slice 0, tick 0 gives -48°, tick 10 gives t ≈ 0.526, smooth ≈ 0.539
		// and angle ≈ 3.8°, and tick 19 gives +48°.
		double t = tick / (double) Math.max(1, SLICE_TICKS - 1);
		t = Math.max(0.0, Math.min(1.0, t));
		// Smoothstep easing of the sweep; odd slices sweep in the opposite direction.
		double smooth = t * t * (3.0 - 2.0 * t);
		// Left (side < 0) starts at -48° and right at +48°, each sweeping to the opposite sign, so
		// the two beams cross midway through the pass.
		double start = side < 0 ? -SLICE_HALF_ANGLE_DEGREES : SLICE_HALF_ANGLE_DEGREES;
		double end = -start;
		if ((sliceIndex & 1) == 1) {
			double tmp = start;
			start = end;
			end = tmp;
		}
		return start + (end - start) * smooth;
	}

	public static double sliceVerticalOffset(int side, int tick) {
		return sliceVerticalOffset(side, 0, tick);
	}

	/**
	 * The vertical tilt is constant within a pass and does not depend on tick: left is +0.18 and
	 * right -0.18 on even slices, swapped on odd ones.
	 */
	public static double sliceVerticalOffset(int side, int sliceIndex, int tick) {
		double start = side < 0 ? SLICE_VERTICAL_OFFSET : -SLICE_VERTICAL_OFFSET;
		return (sliceIndex & 1) == 1 ? -start : start;
	}

	/**
	 * Scale is relative to the normal path's 0.48 radius: normal 1.0, gatling about 0.79, slice
	 * about 1.08, full power 1.5.
	 */
	private static void scheduleChargeVisual(ServerLevel level, ServerPlayer player, int chargeTicks,
			double radius) {
		float scale = (float) (radius / 0.48);
		CeroEntity left = CeroVfx.charge(player, CeroStyle.LA_MIRADA, CeroAbilityUtils.miradaSideOrigin(player, -1),
				CeroAbilityUtils.look(player), chargeTicks, scale);
		CeroEntity right = CeroVfx.charge(player, CeroStyle.LA_MIRADA, CeroAbilityUtils.miradaSideOrigin(player, 1),
				CeroAbilityUtils.look(player), chargeTicks, scale);
		// Re-aims both charge visuals every 3 ticks until the charge ends; these callbacks check
		// only that the player is alive and still in the starting level.
		for (int tick = 3; tick <= chargeTicks; tick += 3) {
			KendoScheduler.runLater(level, tick, () -> {
				if (player.level() != level || !player.isAlive())
					return;
				Vec3 look = CeroAbilityUtils.look(player);
				CeroVfx.follow(left, CeroAbilityUtils.miradaSideOrigin(player, -1), look);
				CeroVfx.follow(right, CeroAbilityUtils.miradaSideOrigin(player, 1), look);
			});
		}
	}

	/**
	 * Capsule hit test: a target is hit when its reference point projects inside the segment and
	 * lies within radius plus 0.58 of its width from the line.
	 */
	private static void damageLine(ServerLevel level, ServerPlayer caster, Vec3 start, Vec3 end, double radius,
			float damage, Set<UUID> hitTargets) {
		Vec3 segment = end.subtract(start);
		double length = segment.length();
		// Segments shorter than 0.01 blocks and non-positive damage do nothing.
		if (length < 0.01 || damage <= 0.0F)
			return;
		Vec3 direction = segment.normalize();
		// Broad-phase box around the segment, padded by radius + 1 so wide targets near the line
		// are still considered.
		AABB box = new AABB(
				Math.min(start.x, end.x),
				Math.min(start.y, end.y),
				Math.min(start.z, end.z),
				Math.max(start.x, end.x),
				Math.max(start.y, end.y),
				Math.max(start.z, end.z)).inflate(radius + 1.0);
		for (LivingEntity target : CombatGeometry.livingEntities(level, caster, box,
				entity -> CeroAbilityUtils.canDamage(caster, entity)
						&& (hitTargets == null || !hitTargets.contains(entity.getUUID())))) {
			// Multipart entities use the clipped point against the segment and are skipped if the
			// clip finds none; others use a point 55% up their bounding box.
			Vec3 center = CombatGeometry.multipart(target)
					? CombatGeometry.clip(target, start, end, radius).orElse(null)
					: target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
			if (center == null)
				continue;
			double along = center.subtract(start).dot(direction);
			if (along < 0.0 || along > length)
				continue;
			Vec3 closest = start.add(direction.scale(along));
			// With BEAM_RADIUS 0.34 and a 0.6-wide target, the allowed distance from the line is
			// 0.34 + 0.348 = 0.688 blocks.
			double allowed = radius + target.getBbWidth() * 0.58;
			if (center.distanceToSqr(closest) > allowed * allowed)
				continue;
			// Without a hit set every pulse is meant to land, so the standard hit cooldown is reset.
			if (hitTargets == null)
				target.invulnerableTime = 0;
			if (!target.hurtServer(level, caster.damageSources().playerAttack(caster), damage))
				continue;
			target.hurtMarked = true;
			if (hitTargets != null)
				hitTargets.add(target.getUUID());
		}
	}

	private static int totalSliceFireTicks() {
		// 20 + 2 × (20 + 5) = 70, since the last pass starts at tick 50 and runs 20 ticks; the max
		// guards a SLICE_COUNT of 0.
		return SLICE_TICKS + Math.max(0, SLICE_COUNT - 1) * (SLICE_TICKS + SLICE_GAP_TICKS);
	}

	private static Vec3 miradaSliceOrigin(ServerPlayer player, int side, int sliceIndex) {
		// Splits the two slice origins vertically by 0.1: left up and right down on even slices,
		// swapped on odd ones, matching the flip in sliceVerticalOffset.
		double y = side < 0 ? 0.1 : -0.1;
		return CeroAbilityUtils.miradaSideOrigin(player, side).add(0.0, (sliceIndex & 1) == 1 ? -y : y, 0.0);
	}

	private static Vec3 sliceDirection(Vec3 baseDirection, int side, int sliceIndex, int tick) {
		Vec3 horizontal = rotateYaw(baseDirection, sliceHorizontalAngleDegrees(side, sliceIndex, tick));
		Vec3 angled = horizontal.add(0.0, sliceVerticalOffset(side, sliceIndex, tick), 0.0);
		// Falls back to the flat rotated direction when the tilted vector is near zero.
		return angled.lengthSqr() < 1.0E-6 ? horizontal : angled.normalize();
	}

	private static Vec3 blockLimitedEnd(ServerLevel level, ServerPlayer caster, Vec3 start, Vec3 direction,
			double range) {
		// A near-zero direction falls back to the caster's look. The end is the first solid block
		// collider along the ray, ignoring fluids, or the full range if nothing is hit.
		Vec3 dir = direction.lengthSqr() < 1.0E-6 ? CeroAbilityUtils.look(caster) : direction.normalize();
		Vec3 end = start.add(dir.scale(range));
		BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, caster));
		return blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();
	}

	private static Vec3 rotateYaw(Vec3 direction, double degrees) {
		Vec3 dir = direction.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
		double radians = Math.toRadians(degrees);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		// Rotates about the vertical axis in the x-z plane and keeps y, so pitch survives before
		// renormalizing; for example, (0, 0, 1) rotated 90° becomes (-1, 0, 0).
		Vec3 rotated = new Vec3(dir.x * cos - dir.z * sin, dir.y, dir.x * sin + dir.z * cos);
		return rotated.lengthSqr() < 1.0E-6 ? dir : rotated.normalize();
	}

	private static boolean isCasterActive(ServerPlayer player, long serial) {
		// True only while the player exists, is on a server level, is alive and still holds this
		// cast's serial.
		return player != null && player.level() instanceof ServerLevel && player.isAlive()
				&& isSameSequence(player, serial);
	}

	private static boolean isSameSequence(ServerPlayer player, long serial) {
		if (player == null)
			return false;
		CompoundTag tag = player.getPersistentData();
		// A missing tag is read as 0L and compared like any stored value.
		return tag.getLong(NBT_SERIAL).orElse(0L) == serial;
	}

	/**
	 * Per-projectile state for full power: the owner is looked up by UUID each tick, position and
	 * traveled advance every step, and hitTargets limits each target to one hit per projectile.
	 */
	private static final class FullPowerRuntime {
		private final UUID ownerId;
		private final Vec3 direction;
		private final long sequence;
		private final Set<UUID> hitTargets = new HashSet<>();
		private Vec3 position;
		private double traveled;
		private int age;

		private FullPowerRuntime(UUID ownerId, Vec3 position, Vec3 direction, long sequence) {
			this.ownerId = ownerId;
			this.sequence = sequence;
			this.position = position;
			// Direction is normalized so each step moves exactly FULL_POWER_PROJECTILE_SPEED
			// blocks; a near-zero vector falls back to +Z.
			this.direction = direction.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
		}
	}
}
