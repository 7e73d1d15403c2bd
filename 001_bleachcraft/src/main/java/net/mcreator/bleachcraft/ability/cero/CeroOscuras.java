/*
 * Implements the Cero Oscuras ability, a charged beam attack with four firing paths chosen by a
 * path id string. A use request is checked for race and Reiryoku, then one start method roots the
 * caster, spawns a charge visual and schedules the shot through KendoScheduler; every later effect
 * runs as a delayed callback that rechecks that the caster is alive. The sustained and slash paths
 * damage along a line traced from the caster each tick, while the full-power path steps its own
 * projectile state tick by tick until it hits a block, runs out of range or ages out. The public
 * query methods give other code the same timing and damage figures that the start methods use.
 */
package net.mcreator.bleachcraft.ability.cero;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CeroOscuras {
	public static final int CHARGE_TICKS = 75;
	public static final int FIRE_TICKS = 40;
	public static final int AOE_INTERVAL_TICKS = 5;
	public static final int TRIPLE_CHARGE_TICKS = 60;
	public static final int TRIPLE_BURST_TICKS = 12;
	public static final int TRIPLE_SHOT_COUNT = 3;
	public static final int TRIPLE_RECHARGE_GAP_TICKS = 20;
	public static final int SLASH_CHARGE_TICKS = 60;
	public static final int SLASH_FIRE_TICKS = 30;
	public static final int FULL_POWER_CHARGE_TICKS = 120;
	public static final double REI_COST = 28.0;
	public static final float RANGE = 64.0F;
	public static final float BEAM_RADIUS = 2.4F;
	public static final float DAMAGE_PER_TICK = 1.25F;
	public static final float NORMAL_TOTAL_DAMAGE = 50.0F;
	public static final double IMPACT_AOE_RADIUS = 8.0;
	public static final float IMPACT_AOE_DAMAGE = 4.0F;
	public static final float TRIPLE_TOTAL_DAMAGE_PER_SHOT = 30.000002F;
	public static final float SLASH_DAMAGE = 40.0F;
	public static final float FULL_POWER_DAMAGE = 75.0F;
	public static final float FULL_POWER_BEAM_RADIUS = 3.25F;
	public static final float FULL_POWER_PROJECTILE_SPEED = 1.05F;
	public static final double FULL_POWER_IMPACT_AOE_RADIUS = 10.0;
	public static final float FULL_POWER_IMPACT_AOE_DAMAGE = 5.0F;
	/**
	 * Doubles as the NORMAL path id and as the source tag passed to rootAndSilence on every path.
	 */
	private static final String SOURCE = "cero_oscuras";
	private static final double FULL_POWER_LENGTH = 9.0;
	/**
	 * Works out to max(6, ceil(64 / 1.05) + 3) = max(6, 61 + 3) = 64 ticks, a few ticks more than
	 * the 61 steps the projectile needs to cover RANGE.
	 */
	private static final int FULL_POWER_ACTIVE_TICKS = Math.max(6, (int) Math.ceil(64.0F / Math.max(0.1F, 1.05F)) + 3);

	private CeroOscuras() {
	}

	/**
	 * Maps the selectable path ids to the four firing modes.
	 */
	enum OscurasPath {
		NORMAL(SOURCE),
		TRIPLE_BURST("cero_oscuras_triple_burst"),
		SLASH("cero_oscuras_slash"),
		FULL_POWER("cero_oscuras_full_power");

		final String id;

		OscurasPath(String id) {
			this.id = id;
		}

		/**
		 * Matching ignores case and surrounding spaces; null and any unknown id fall back to
		 * NORMAL, so every caller always gets a valid path.
		 */
		static OscurasPath byId(String id) {
			String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
			for (OscurasPath path : values())
				if (path.id.equals(normalized))
					return path;
			return NORMAL;
		}
	}

	public static boolean tryUse(ServerPlayer player) {
		return tryUse(player, SOURCE);
	}

	/**
	 * Returns false without spending anything unless the caster is on a server level and is an
	 * Arrancar or a Vizard with the mask active; a failed Reiryoku spend also returns false. True
	 * means only that the shot was scheduled, not that it will land.
	 */
	public static boolean tryUse(ServerPlayer player, String selectedPathId) {
		if (player == null || !(player.level() instanceof ServerLevel level))
			return false;
		BleachcraftModVariables.PlayerVariables variables = CeroAbilityUtils.vars(player);
		boolean arrancar = CeroSkills.isArrancar(variables);
		boolean vizardWithMask = CeroSkills.isVizard(variables) && CeroAbilityUtils.isVizardMaskActive(player);
		if (!arrancar && !vizardWithMask)
			return false;
		if (!CeroAbilityUtils.spendRei(player, REI_COST, "Not enough Reiryoku for Cero Oscuras."))
			return false;
		switch (OscurasPath.byId(selectedPathId)) {
			case NORMAL -> startNormal(level, player);
			case TRIPLE_BURST -> startTripleBurst(level, player);
			case SLASH -> startSlash(level, player);
			case FULL_POWER -> startFullPower(level, player);
		}
		return true;
	}

	private static void startNormal(ServerLevel level, ServerPlayer player) {
		// The lock covers charge plus fire, 75 + 40 = 115 ticks, so the caster stays rooted for
		// the whole beam.
		CeroAbilityUtils.rootAndSilence(player, CHARGE_TICKS + FIRE_TICKS, SOURCE);
		CeroAbilityUtils.playCeroCharge(player);
		scheduleChargeVisual(level, player, CHARGE_TICKS, 0.62, 2.25);
		KendoScheduler.runLater(level, CHARGE_TICKS, () -> fireSustainedBeam(player, FIRE_TICKS, BEAM_RADIUS, NORMAL_TOTAL_DAMAGE, IMPACT_AOE_RADIUS, IMPACT_AOE_DAMAGE, 0));
	}

	private static void startTripleBurst(ServerLevel level, ServerPlayer player) {
		CeroAbilityUtils.rootAndSilence(player, totalLockTicks(OscurasPath.TRIPLE_BURST.id), SOURCE);
		CeroAbilityUtils.playCeroCharge(player);
		scheduleChargeVisual(level, player, TRIPLE_CHARGE_TICKS, 0.62, 2.25);
		for (int shot = 0; shot < TRIPLE_SHOT_COUNT; shot++) {
			int shotIndex = shot;
			// Shots start at ticks 60, 92 and 124 (60 + shot * 32); each later shot begins a
			// 20-tick recharge at 72 and 104, and the last burst ends at 136, matching
			// totalLockTicks.
			int burstStart = TRIPLE_CHARGE_TICKS + shot * (TRIPLE_BURST_TICKS + TRIPLE_RECHARGE_GAP_TICKS);
			if (shot > 0) {
				int rechargeStart = burstStart - TRIPLE_RECHARGE_GAP_TICKS;
				KendoScheduler.runLater(level, rechargeStart, () -> {
					CeroAbilityUtils.playCeroCharge(player);
					scheduleChargeVisual(level, player, TRIPLE_RECHARGE_GAP_TICKS, 0.54, 2.05);
				});
			}
			// Each shot uses a narrower beam (0.82 of BEAM_RADIUS) and a smaller impact blast
			// (0.75 radius, 0.6 damage) than the normal path.
			KendoScheduler.runLater(level, burstStart, () -> fireSustainedBeam(player, TRIPLE_BURST_TICKS, BEAM_RADIUS * 0.82F, TRIPLE_TOTAL_DAMAGE_PER_SHOT, IMPACT_AOE_RADIUS * 0.75, IMPACT_AOE_DAMAGE * 0.6F, shotIndex));
		}
	}

	private static void startSlash(ServerLevel level, ServerPlayer player) {
		CeroAbilityUtils.rootAndSilence(player, totalLockTicks(OscurasPath.SLASH.id), SOURCE);
		CeroAbilityUtils.playCeroCharge(player);
		scheduleChargeVisual(level, player, SLASH_CHARGE_TICKS, 0.66, 2.30);
		KendoScheduler.runLater(level, SLASH_CHARGE_TICKS, () -> fireSlash(player));
	}

	private static void startFullPower(ServerLevel level, ServerPlayer player) {
		// Only the charge is locked; the projectile flies after the caster is free to move.
		CeroAbilityUtils.rootAndSilence(player, FULL_POWER_CHARGE_TICKS, SOURCE);
		CeroAbilityUtils.playCeroCharge(player);
		scheduleChargeVisual(level, player, FULL_POWER_CHARGE_TICKS, 0.95, 2.75);
		KendoScheduler.runLater(level, FULL_POWER_CHARGE_TICKS, () -> fireFullPower(player));
	}

	/**
	 * Splits totalDamage evenly over the pulses: 40 ticks gives 9 pulses at 50 / 9 ≈ 5.56 each,
	 * and a 12-tick burst gives 3 pulses at 10 each. The beam entity lives durationTicks + 1 so it
	 * covers the inclusive last tick.
	 */
	private static void fireSustainedBeam(ServerPlayer player, int durationTicks, double radius, float totalDamage,
			double impactRadius, float impactDamage, int shotIndex) {
		if (player == null || !(player.level() instanceof ServerLevel level) || !player.isAlive())
			return;
		CeroAbilityUtils.playCeroFire(player);
		int pulseCount = pulseCount(durationTicks, AOE_INTERVAL_TICKS);
		float damagePerPulse = totalDamage / Math.max(1, pulseCount);
		CeroEntity beam = CeroVfx.beam(player, CeroStyle.CERO_OSCURAS, CeroAbilityUtils.fingerOrigin(player),
				CeroAbilityUtils.look(player), RANGE, durationTicks + 1, 0, (float) (radius / BEAM_RADIUS));
		// Adding shotIndex gives each triple-burst shot its own terrain-destruction sequence.
		long sequence = level.getGameTime() * 64L + shotIndex;
		// This loop runs ticks 0, 5, …, durationTicks, the same count that pulseCount returns, so
		// the per-pulse split adds up to totalDamage.
		for (int tick = 0; tick <= durationTicks; tick += AOE_INTERVAL_TICKS)
			KendoScheduler.runLater(level, tick,
					() -> beamPulse(player, radius, damagePerPulse, impactRadius, impactDamage, beam));
		// Terrain destruction is scheduled every tick with progress rising from 0 to 1 and reads
		// the caster's current aim, unlike damage, which only lands on pulses.
		for (int tick = 0; tick <= durationTicks; tick++) {
			double progress = tick / (double) Math.max(1, durationTicks);
			KendoScheduler.runLater(level, tick, () -> {
				if (player == null || !(player.level() instanceof ServerLevel current) || !player.isAlive())
					return;
				MoveDestruction.beamHold(current, player, "oscuras_beam", sequence, progress, CeroAbilityUtils.fingerOrigin(player),
						CeroAbilityUtils.look(player), RANGE, radius * 0.60, radius * 1.60, radius * 1.90);
			});
		}
	}

	/**
	 * A null hit set lets the same target be hit on every pulse. Line damage stops at the first
	 * block, then a separate area blast lands at the traced impact point.
	 */
	private static void beamPulse(ServerPlayer player, double radius, float lineDamage, double impactRadius,
			float impactDamage, CeroEntity beam) {
		if (player == null || !(player.level() instanceof ServerLevel level) || !player.isAlive()) {
			CeroVfx.stop(beam);
			return;
		}
		Vec3 origin = CeroAbilityUtils.fingerOrigin(player);
		Vec3 direction = CeroAbilityUtils.look(player);
		Vec3 end = blockLimitedEnd(level, player, origin, direction, RANGE);
		CeroVfx.follow(beam, origin, direction);
		damageLine(level, player, origin, end, radius, lineDamage, null);
		CeroAbilityUtils.LineTrace trace = CeroAbilityUtils.trace(level, player, origin, direction, RANGE, radius);
		CeroAbilityUtils.damageAround(level, player, trace.impact(), impactRadius, null, impactDamage);
	}

	/**
	 * The base direction is captured once at fire time, so the sweep keeps its heading while the
	 * origin follows the caster. One shared hit set means each target takes SLASH_DAMAGE at most
	 * once per slash.
	 */
	private static void fireSlash(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level) || !player.isAlive())
			return;
		Vec3 baseDirection = CeroAbilityUtils.look(player);
		Set<UUID> hitTargets = new HashSet<>();
		long sequence = level.getGameTime() * 64L;
		CeroAbilityUtils.playCeroFire(player);
		CeroEntity beam = CeroVfx.beam(player, CeroStyle.CERO_OSCURAS_SLASH, CeroAbilityUtils.fingerOrigin(player),
				rotateYaw(baseDirection, slashAngleDegrees(0)), RANGE, SLASH_FIRE_TICKS, 0, 1.0F);
		for (int tick = 0; tick < SLASH_FIRE_TICKS; tick++) {
			int slashTick = tick;
			KendoScheduler.runLater(level, slashTick,
					() -> slashTick(player, baseDirection, slashTick, hitTargets, beam, sequence));
		}
	}

	private static void slashTick(ServerPlayer player, Vec3 baseDirection, int tick, Set<UUID> hitTargets,
			CeroEntity beam, long sequence) {
		if (player == null || !(player.level() instanceof ServerLevel level) || !player.isAlive()) {
			CeroVfx.stop(beam);
			return;
		}
		Vec3 origin = CeroAbilityUtils.fingerOrigin(player);
		Vec3 direction = rotateYaw(baseDirection, slashAngleDegrees(tick));
		Vec3 end = blockLimitedEnd(level, player, origin, direction, RANGE);
		CeroVfx.follow(beam, origin, direction);
		damageLine(level, player, origin, end, BEAM_RADIUS * 0.74, SLASH_DAMAGE, hitTargets);
		// Progress reaches exactly 1 on the last tick, 29, matching the sweep angle.
		MoveDestruction.beamHold(level, player, "oscuras_slash", sequence, tick / (double) (SLASH_FIRE_TICKS - 1),
				origin, direction, RANGE, 1.4, 1.8, 2.2);
	}

	private static void fireFullPower(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level) || !player.isAlive())
			return;
		Vec3 origin = CeroAbilityUtils.fingerOrigin(player);
		Vec3 direction = CeroAbilityUtils.look(player);
		CeroAbilityUtils.playCeroFire(player);
		CeroVfx.bolt(player, CeroStyle.CERO_OSCURAS, origin, direction, RANGE, FULL_POWER_PROJECTILE_SPEED, 1.3541666F, true);
		// The bolt is visual only; damage and impact come from the runtime stepped below.
		tickFullPower(level, new FullPowerRuntime(player.getUUID(), origin, direction));
	}

	/**
	 * Each step moves the tail 1.05 blocks and traces a 9-block body ahead of it. Hitting a block
	 * damages up to the hit point and ends with a struck impact. Travel reaching RANGE ends after
	 * 61 steps, and age reaching 64 ends at the head position. If the owner is gone, has changed
	 * level or is dead, the projectile ends with no impact.
	 */
	private static void tickFullPower(ServerLevel level, FullPowerRuntime projectile) {
		ServerPlayer owner = level.getServer().getPlayerList().getPlayer(projectile.ownerId);
		if (owner == null || owner.level() != level || !owner.isAlive())
			return;
		// Post-increment means the check fails on the 65th call at the earliest, so in practice
		// the range check ends flight first.
		if (projectile.age++ >= FULL_POWER_ACTIVE_TICKS) {
			impactFullPower(level, owner, projectile.position.add(projectile.direction.scale(FULL_POWER_LENGTH)), null, false);
			return;
		}
		Vec3 tail = projectile.position;
		Vec3 nextTail = tail.add(projectile.direction.scale(FULL_POWER_PROJECTILE_SPEED));
		Vec3 traceEnd = nextTail.add(projectile.direction.scale(FULL_POWER_LENGTH));
		BlockHitResult block = level.clip(new ClipContext(tail, traceEnd, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, owner));
		Vec3 damageEnd = block.getType() == HitResult.Type.MISS ? traceEnd : block.getLocation();
		damageLine(level, owner, tail, damageEnd, FULL_POWER_BEAM_RADIUS, FULL_POWER_DAMAGE,
				projectile.hitTargets);
		if (block.getType() != HitResult.Type.MISS) {
			impactFullPower(level, owner, block.getLocation(), null, true);
			return;
		}
		projectile.position = nextTail;
		projectile.traveled += FULL_POWER_PROJECTILE_SPEED;
		if (projectile.traveled >= RANGE) {
			impactFullPower(level, owner, damageEnd, null, false);
			return;
		}
		KendoScheduler.runLater(level, 1, () -> tickFullPower(level, projectile));
	}

	/**
	 * A slam happens when ground is found within 4.5 blocks below the impact; otherwise a blast
	 * happens only if a block was struck, and a mid-air expiry only deals the area damage.
	 */
	private static void impactFullPower(ServerLevel level, ServerPlayer owner, Vec3 impact, LivingEntity exclude,
			boolean struck) {
		CeroAbilityUtils.damageAround(level, owner, impact, FULL_POWER_IMPACT_AOE_RADIUS, exclude,
				FULL_POWER_IMPACT_AOE_DAMAGE);
		long sequence = level.getGameTime() * 64L;
		Vec3 ground = MoveDestruction.ground(level, impact.add(0.0, 0.6, 0.0), 6);
		if (ground != null && impact.y - ground.y <= 4.5)
			MoveDestruction.slam(level, owner, "oscuras_full", sequence, ground, 6.0, 3, 6, 8.0, 1);
		else if (struck)
			MoveDestruction.blast(level, owner, "oscuras_full_blast", sequence, impact, 5.0, 0.85);
	}

	public static int chargeTicks(String selectedPathId) {
		return switch (OscurasPath.byId(selectedPathId)) {
			case NORMAL -> CHARGE_TICKS;
			case TRIPLE_BURST -> TRIPLE_CHARGE_TICKS;
			case SLASH -> SLASH_CHARGE_TICKS;
			case FULL_POWER -> FULL_POWER_CHARGE_TICKS;
		};
	}

	/**
	 * Full power reports zero fire ticks because its damage comes from the projectile, not a held
	 * beam.
	 */
	public static int fireTicks(String selectedPathId) {
		return switch (OscurasPath.byId(selectedPathId)) {
			case NORMAL -> FIRE_TICKS;
			case TRIPLE_BURST -> TRIPLE_BURST_TICKS;
			case SLASH -> SLASH_FIRE_TICKS;
			case FULL_POWER -> 0;
		};
	}

	public static int shotCount(String selectedPathId) {
		return OscurasPath.byId(selectedPathId) == OscurasPath.TRIPLE_BURST ? TRIPLE_SHOT_COUNT : 1;
	}

	public static int shotGapTicks(String selectedPathId) {
		return OscurasPath.byId(selectedPathId) == OscurasPath.TRIPLE_BURST ? TRIPLE_RECHARGE_GAP_TICKS : 0;
	}

	public static int totalLockTicks(String selectedPathId) {
		return switch (OscurasPath.byId(selectedPathId)) {
			case NORMAL -> CHARGE_TICKS + FIRE_TICKS;
			case TRIPLE_BURST -> TRIPLE_CHARGE_TICKS
					+ TRIPLE_SHOT_COUNT * TRIPLE_BURST_TICKS
					+ Math.max(0, TRIPLE_SHOT_COUNT - 1) * TRIPLE_RECHARGE_GAP_TICKS;
			case SLASH -> SLASH_CHARGE_TICKS + SLASH_FIRE_TICKS;
			case FULL_POWER -> FULL_POWER_CHARGE_TICKS;
		};
	}

	/**
	 * The triple path reports one shot's damage, not the total across its three shots.
	 */
	public static float totalDirectDamage(String selectedPathId) {
		return switch (OscurasPath.byId(selectedPathId)) {
			case NORMAL -> NORMAL_TOTAL_DAMAGE;
			case TRIPLE_BURST -> TRIPLE_TOTAL_DAMAGE_PER_SHOT;
			case SLASH -> SLASH_DAMAGE;
			case FULL_POWER -> FULL_POWER_DAMAGE;
		};
	}

	// Smoothstep sweep from -30 to +30 degrees over the slash duration.
	public static double slashAngleDegrees(int tick) {
		// Example: tick 0 gives -30, tick 29 gives +30, and tick 14 gives t ≈ 0.483, smooth ≈
		// 0.474, about -1.6 degrees.
		double t = tick / (double) (SLASH_FIRE_TICKS - 1);
		t = Math.max(0.0, Math.min(1.0, t));
		double smooth = t * t * (3.0 - 2.0 * t);
		return -30.0 + 60.0 * smooth;
	}

	/**
	 * The visual scale is normalised so the normal path gets 1.0; full power gets 0.95 / 0.62 *
	 * 2.75 / 2.25 ≈ 1.87 and a triple recharge ≈ 0.79. The orb is repositioned every second tick
	 * while the caster is alive on the same level.
	 */
	private static void scheduleChargeVisual(ServerLevel level, ServerPlayer player, int chargeTicks, double orbRadius,
			double intensity) {
		CeroEntity charge = CeroVfx.charge(player, CeroStyle.CERO_OSCURAS, CeroAbilityUtils.fingerOrigin(player),
				CeroAbilityUtils.look(player), chargeTicks, (float) (orbRadius / 0.62 * intensity / 2.25));
		for (int tick = 2; tick <= chargeTicks; tick += 2) {
			KendoScheduler.runLater(level, tick, () -> {
				if (player.level() == level && player.isAlive())
					CeroVfx.follow(charge, CeroAbilityUtils.fingerOrigin(player), CeroAbilityUtils.look(player));
			});
		}
	}

	/**
	 * The box around the segment, grown by radius + 1, is a coarse filter; the exact test projects
	 * each target's centre onto the segment. Multipart targets use their clipped contact point,
	 * and others use a point at 55% of their height.
	 */
	private static void damageLine(ServerLevel level, ServerPlayer caster, Vec3 start, Vec3 end,
			double radius, float damage, Set<UUID> hitTargets) {
		Vec3 segment = end.subtract(start);
		double length = segment.length();
		if (length < 0.01 || damage <= 0.0F)
			return;
		Vec3 direction = segment.normalize();
		AABB box = new AABB(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
				Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)).inflate(radius + 1.0);
		for (LivingEntity target : CombatGeometry.livingEntities(level, caster, box,
				entity -> CeroAbilityUtils.canDamage(caster, entity) && (hitTargets == null || !hitTargets.contains(entity.getUUID())))) {
			Vec3 center = CombatGeometry.multipart(target)
					? CombatGeometry.clip(target, start, end, radius).orElse(null)
					: target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
			if (center == null)
				continue;
			double along = center.subtract(start).dot(direction);
			if (along < 0.0 || along > length)
				continue;
			Vec3 closest = start.add(direction.scale(along));
			// Example: radius 2.4 and a 0.6-wide target allow up to 2.748 blocks from the line.
			double allowed = radius + target.getBbWidth() * 0.58;
			if (center.distanceToSqr(closest) > allowed * allowed)
				continue;
			// Targets are recorded only when the hurt succeeds, so a blocked or immune hit can
			// still land on a later tick.
			if (target.hurtServer(level, caster.damageSources().playerAttack(caster), damage)) {
				target.hurtMarked = true;
				if (hitTargets != null)
					hitTargets.add(target.getUUID());
			}
		}
	}

	private static Vec3 blockLimitedEnd(ServerLevel level, ServerPlayer caster, Vec3 start, Vec3 direction,
			double range) {
		// A near-zero direction falls back to the caster's look vector; fluids do not stop the
		// trace.
		Vec3 dir = direction.lengthSqr() < 1.0e-6 ? CeroAbilityUtils.look(caster) : direction.normalize();
		Vec3 end = start.add(dir.scale(range));
		BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, caster));
		return blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();
	}

	/**
	 * Rotates about the vertical axis, keeping the y component; a zero input is treated as +Z.
	 */
	private static Vec3 rotateYaw(Vec3 direction, double degrees) {
		Vec3 dir = direction.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
		double radians = Math.toRadians(degrees);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		double x = dir.x * cos - dir.z * sin;
		double z = dir.x * sin + dir.z * cos;
		Vec3 rotated = new Vec3(x, dir.y, z);
		return rotated.lengthSqr() < 1.0e-6 ? dir : rotated.normalize();
	}

	/**
	 * Counts pulses at ticks 0 through durationTicks inclusive, and returns at least one.
	 */
	private static int pulseCount(int durationTicks, int intervalTicks) {
		if (intervalTicks <= 0)
			return 1;
		return Math.max(1, durationTicks / intervalTicks + 1);
	}

	/**
	 * Mutable flight state carried between scheduled ticks. The hit set makes each target take
	 * FULL_POWER_DAMAGE at most once per projectile.
	 */
	private static final class FullPowerRuntime {
		private final UUID ownerId;
		private final Vec3 direction;
		private final Set<UUID> hitTargets = new HashSet<>();
		private Vec3 position;
		private double traveled;
		private int age;

		private FullPowerRuntime(UUID ownerId, Vec3 position, Vec3 direction) {
			this.ownerId = ownerId;
			this.position = position;
			// A zero direction becomes +Z so the step arithmetic never scales a zero vector.
			this.direction = direction.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
		}
	}
}
