package net.mcreator.bleachcraft.ability.visionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.network.VisionaryCuePayload;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Visionary {@code G} - space pocket. Opens a pocket on the ground at the chosen point, pulls nearby
 * enemies toward its core, holds and damages those that reach it, and releases them when it closes.
 * A {@code rip} event tears debris blocks from a ring of ground around the pocket.
 */
final class VisionarySpaceCast extends VisionaryCast {
	// Pocket timing and pull.
	static final int OPEN = 26, LIFE = 200, EVERY = 3, CC = 6;
	static final double PULL_RADIUS = 24.0, PULL_STRENGTH = 0.25, PULL_MAX = 0.9;
	// Core radius that holds foes, and damage per pulse.
	static final double LOCK = 3.25, LOCK_ENHANCED = 4.25, DAMAGE = 0.9, DAMAGE_ENHANCED = 1.15;
	private final Vec3 ground, centre;
	private boolean open;
	// Debris ring: active ticks, blocks per tick and ring radii.
	private int ripFrom = -1, ripUntil = -1, ripPerTick;
	private double ripInner, ripOuter = PULL_RADIUS - 2.0;
	// Seeded sampling of ring columns.
	private Random ripRandom;
	// Enemies held at the core, released when the pocket closes.
	private final List<LivingEntity> held = new ArrayList<>();

	VisionarySpaceCast(LivingEntity caster, LivingEntity owner, int slot, boolean enhanced, LivingEntity target, Vec3 point) {
		// Anchor the pocket on the ground below the chosen point.
		super(caster, owner, slot, 'G', enhanced, true, target, point != null ? point : caster.position());
		Vec3 p = cueTargetFeet;
		// The pocket is fixed at ground height under the point, and the cue position and last
		// target position are overwritten to match.
		ground = new Vec3(p.x, VisionaryReworkServer.groundY(level, p), p.z);
		cueTargetFeet = ground;
		lastTargetFeet = ground;
		centre = ground.add(0, 1.6, 0);
	}

	@Override boolean busy(int age) { return age < 30; }

	@Override void start() { lockCaster(30, true); super.start(); }

	@Override int cueTargetId() { return -1; }

	@Override Vec3 targetFeet() { return ground; }

	@Override void refreshTarget() { } // the pocket stays where it was cast

	@Override Vec3 soundAt(String key) { return caster.position().add(0, 1, 0); }

	@Override void onEvent(VisionaryTimelines.Event e, int rel) {
		switch (e.type()) {
			case "damage" -> open = true;
			case "rip" -> {
				ripFrom = rel;
				ripUntil = (int) e.num("until", 238);
				// Blocks per tick are clamped to 0..16. A value of 0 disables ripping.
				ripPerTick = Math.max(0, Math.min(MAX_RIP_PER_TICK, (int) e.num("per_tick", 8)));
				// The ring radii are overridden only when the event gives exactly two values.
				// Otherwise the inner radius stays 0 and the outer 22.
				if (e.json().has("ring") && e.json().get("ring").isJsonArray()
						&& e.json().getAsJsonArray("ring").size() == 2) {
					ripInner = e.json().getAsJsonArray("ring").get(0).getAsDouble();
					ripOuter = e.json().getAsJsonArray("ring").get(1).getAsDouble();
				}
				// Mixing the cast seed with the event seed makes the chosen columns repeatable for
				// the same cast.
				ripRandom = new Random(seed ^ (long) e.num("seed", 23246));
			}
			default -> { }
		}
	}

	static final int MAX_RIP_PER_TICK = 16;

	@Override boolean step(int age, int rel) {
		// Pulling begins only after a damage event has opened the pocket, and runs for LIFE ticks
		// from rel 26. At rel 226 or later the pocket closes once.
		if (open && rel >= OPEN && rel < OPEN + LIFE) hold(rel);
		if (open && rel >= OPEN + LIFE) closeSpace();
		if (ripFrom >= 0 && rel >= ripFrom && rel <= ripUntil) rip();
		return rel >= (timeline != null ? timeline.length() : OPEN + LIFE + 34);
	}

	/**
	 * Pulls enemies toward the core. Those within the lock radius are held there and hurt every few
	 * ticks; the rest gain capped inward velocity.
	 */
	private void hold(int rel) {
		double lock = enhanced ? LOCK_ENHANCED : LOCK;
		// The core sits just below the pocket centre.
		Vec3 core = centre.add(0, -0.9, 0);
		// Damage and control pulse every third tick counted from the opening, at rel 26, 29, 32
		// and so on.
		boolean pulse = (rel - OPEN) % EVERY == 0;
		for (LivingEntity n : enemiesNear(centre, PULL_RADIUS)) {
			Vec3 in = core.subtract(n.position());
			double d = in.length();
			if (d <= lock) {
				// Held foes are driven 35% of the way to the core each tick.
				VisionaryReworkServer.drive(n, n.position().add(in.scale(0.35)));
				if (!held.contains(n)) held.add(n);
				if (pulse) { damage(n, enhanced ? DAMAGE_ENHANCED : DAMAGE); if (n.isAlive()) control(n, CC, false); }
				continue;
			}
			// This check is reachable only if the lock radius is below 0.001. It avoids dividing
			// by d.
			if (d <= 1e-3) continue;
			// The pull adds a fixed 0.25 blocks per tick toward the core regardless of distance,
			// and total speed is capped at 0.9.
			Vec3 v = n.getDeltaMovement().add(in.scale(PULL_STRENGTH / d));
			double s = v.length();
			if (s > PULL_MAX) v = v.scale(PULL_MAX / s);
			n.resetFallDistance();
			VisionaryReworkServer.push(n, v);
		}
	}

	private void closeSpace() {
		open = false;
		for (LivingEntity n : held) release(n);
		held.clear();
	}

	// Tears random ground blocks from the ring and sends them out as debris.
	private void rip() {
		if (ripPerTick <= 0 || ripRandom == null) return;
		List<Vec3> origins = new ArrayList<>();
		List<Float> ids = new ArrayList<>();
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		int gy = (int) Math.floor(ground.y);
		for (int i = 0; i < ripPerTick; i++) {
			// Taking the square root of a uniform value spreads samples evenly over the ring's
			// area instead of bunching them near the inner edge.
			double radius = ripInner + (ripOuter - ripInner) * Math.sqrt(ripRandom.nextDouble());
			double angle = ripRandom.nextDouble() * Math.PI * 2d;
			int x = (int) Math.floor(ground.x + Math.cos(angle) * radius);
			int z = (int) Math.floor(ground.z + Math.sin(angle) * radius);
			// Scan down from above the ground for the top solid block of the column.
			for (int y = gy + 6; y >= gy - 8; --y) {
				p.set(x, y, z);
				if (!level.isLoaded(p)) break;
				BlockState s = level.getBlockState(p);
				if (s.isAir() || !s.getFluidState().isEmpty()) continue;
				BlockPos at = p.immutable();
				if (CombatTerrainDestructionService.takeAsDebris(level, caster, at, s)) {
					origins.add(Vec3.atCenterOf(at));
					ids.add((float) Block.getId(s));
				}
				break;
			}
		}
		if (!origins.isEmpty()) cue(VisionaryCuePayload.Kind.RIP, centre, origins, ids);
	}

	@Override Vec3 shakeAt() { return centre; }

	@Override void cancel() {
		// Calling again after the cast has ended does nothing.
		if (ended) return;
		// Held foes are dropped without a release.
		held.clear();
		super.cancel();
	}
}
