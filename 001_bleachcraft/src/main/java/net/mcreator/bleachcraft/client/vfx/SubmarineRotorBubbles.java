/*
 * Emits bubble particles from a submarine's rotor blades on the client. Callers push per-entity
 * pose snapshots through capture into a per-level concurrent map, which keeps one frame per entity
 * id. The client tick handler runs at most once per game tick. It drops snapshots that are stale
 * or beyond 48 blocks of the camera and walks the rest nearest-first. For each matching live
 * submarine, samples turns the blade points into world positions and velocities through
 * SubmarinePose, and only points in water are spawned, until a shared budget of 48 bubbles per
 * tick runs out. A level change replaces the map and resets the tick gate.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.submarine.SubmarinePose;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class SubmarineRotorBubbles {
	/**
	 * Rotor hub in submarine-local space; blade points are rotated around it before the pose
	 * transform.
	 */
	static final Vec3 ROTOR_PIVOT = new Vec3(0.0D, 1.5D, 3.25D);
	static final double REAR_OFFSET = 0.05D;
	static final double TIER_3_BLADE_SCALE = 1.17D;
	/**
	 * Extra rearward shift, on top of REAR_OFFSET, applied only to the second blade plane that
	 * tier 3 rotors get.
	 */
	static final double TIER_3_REAR_PLANE_OFFSET = 0.2639062499999998D;
	/**
	 * The second plane's blade pattern is turned by this angle relative to the first.
	 */
	static final double TIER_3_REAR_PLANE_ROTATION = Math.toRadians(-22.5D);
	/**
	 * Blade points relative to the pivot, lying in the rotor plane (z is 0); each gives one
	 * candidate bubble per plane, so tier 3 yields 12 and other tiers 6.
	 */
	static final List<Vec3> BLADE_POINTS = List.of(
			new Vec3(-0.03125D, 0.65625D, 0.0D), new Vec3(0.59375D, 0.21875D, 0.0D),
			new Vec3(0.59375D, -0.34375D, 0.0D), new Vec3(0.09375D, -0.65625D, 0.0D),
			new Vec3(-0.65625D, -0.21875D, 0.0D), new Vec3(-0.46875D, 0.46875D, 0.0D));
	private static final double MAX_DISTANCE_SQUARED = 48.0D * 48.0D;
	static final int MAX_BUBBLES_PER_TICK = 48;
	private static final TickGate TICKS = new TickGate();
	/**
	 * Replaced as a whole on a level change rather than cleared, so a capture aimed at the old
	 * level fails the level check in capture and is dropped.
	 */
	private static volatile Captures activeCaptures = new Captures(null, new ConcurrentHashMap<>());

	private record Captures(ClientLevel level, ConcurrentMap<Integer, Frame> frames) {
	}

	public record Frame(int entityId, UUID entityUuid, long gameTick, Vec3 origin,
			float yaw, float pitch, float bank, float speed, double rotorAngle, int rotorTier) {

		/**
		 * Clamps the tier to 1..3, so 0 becomes 1 and 5 becomes 3; samples treats only tier 3
		 * specially.
		 */
		public Frame {
			rotorTier = Math.clamp(rotorTier, 1, 3);
		}

		public Frame(int entityId, UUID entityUuid, long gameTick, Vec3 origin,
				float yaw, float pitch, float bank, float speed, double rotorAngle) {
			this(entityId, entityUuid, gameTick, origin, yaw, pitch, bank, speed, rotorAngle, 1);
		}

		public Frame withRotorAngle(double angle) {
			return new Frame(entityId, entityUuid, gameTick, origin, yaw, pitch, bank, speed, angle, rotorTier);
		}

		public Frame withRotorTier(int tier) {
			return new Frame(entityId, entityUuid, gameTick, origin, yaw, pitch, bank, speed, rotorAngle, tier);
		}
	}

	public record Bubble(Vec3 position, Vec3 velocity) {
	}

	private SubmarineRotorBubbles() {
	}

	public static void capture(ClientLevel level, Frame frame) {
		Minecraft minecraft = Minecraft.getInstance();
		Captures captures = activeCaptures;
		// The level must also be the one the tick handler last registered, so frames sent before
		// the first tick in a new level are ignored.
		if (level == null || level != minecraft.level || level != captures.level) {
			return;
		}
		if (minecraft.isPaused()) {
			captures.frames.clear();
			return;
		}
		if (valid(frame)) {
			// An incoming frame from the same or a later tick replaces the stored one; an older
			// frame is discarded.
			captures.frames.compute(frame.entityId, (id, previous) -> previous == null
					|| frame.gameTick >= previous.gameTick ? frame : previous);
		}
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post ignored) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		// Runs before the null check so that leaving a world also discards old captures.
		Captures captures = ensureLevel(level);
		if (level == null) {
			return;
		}
		if (minecraft.isPaused() || minecraft.getCameraEntity() == null) {
			captures.frames.clear();
			return;
		}
		long now = level.getGameTime();
		// If several client ticks see the same game time, only the first one emits bubbles.
		if (!TICKS.claim(now)) {
			return;
		}
		Vec3 camera = minecraft.getCameraEntity().position();
		// Keeps only the current tick and the two before it, within 48 blocks (squared distance
		// compared with 2304).
		captures.frames.values().removeIf(frame -> !fresh(frame.gameTick, now)
				|| frame.origin.distanceToSqr(camera) > MAX_DISTANCE_SQUARED);
		// Sorting nearest-first makes the shared budget favour the submarines closest to the
		// camera.
		List<Frame> nearest = captures.frames.values().stream()
				.sorted(Comparator.comparingDouble(frame -> frame.origin.distanceToSqr(camera))).toList();
		int budget = MAX_BUBBLES_PER_TICK;
		for (Frame frame : nearest) {
			if (budget <= 0) {
				break;
			}
			// The UUID check rejects an entity that now holds a reused id.
			if (level.getEntity(frame.entityId) instanceof SubmarineEntity submarine
					&& submarine.getUUID().equals(frame.entityUuid)
					&& !submarine.isRemoved() && !submarine.isInvisible()
					&& !level.tickRateManager().isEntityFrozen(submarine)) {
				// Passing the remaining budget caps this submarine's output so the total stays at
				// most 48.
				for (Bubble bubble : boundedUnderwaterSamples(frame, point -> inWater(level, point), budget)) {
					budget--;
					Vec3 point = bubble.position;
					Vec3 velocity = bubble.velocity;
					level.addParticle(ParticleTypes.BUBBLE, point.x, point.y, point.z,
							velocity.x, velocity.y, velocity.z);
				}
			}
		}
	}

	private static Captures ensureLevel(ClientLevel level) {
		Captures captures = activeCaptures;
		if (captures.level == level) {
			return captures;
		}
		activeCaptures = new Captures(level, new ConcurrentHashMap<>());
		TICKS.reset();
		return activeCaptures;
	}

	private static boolean inWater(ClientLevel level, Vec3 point) {
		BlockPos block = BlockPos.containing(point);
		FluidState fluid = level.getFluidState(block);
		return submerged(fluid.is(FluidTags.WATER), point.y, block.getY(), fluid.getHeight(level, block));
	}

	static boolean submerged(boolean water, double pointY, int blockY, double fluidHeight) {
		// Only the filled part of a water block counts: with blockY 64 and height 0.5, y 64.2
		// passes and y 64.6 fails, and the 0.001 margin excludes the exact surface.
		return water && fluidHeight > 0.0D && pointY >= blockY && pointY < blockY + fluidHeight - 0.001D;
	}

	static boolean fresh(long sampleTick, long now) {
		// With now at 100, ticks 98 to 100 pass, while 97 and the future tick 101 fail.
		return sampleTick <= now && now - sampleTick <= 2L;
	}

	private static boolean valid(Frame frame) {
		return frame != null && frame.entityUuid != null && frame.origin != null && frame.origin.isFinite()
				&& Float.isFinite(frame.yaw) && Float.isFinite(frame.pitch) && Float.isFinite(frame.bank)
				&& Float.isFinite(frame.speed) && frame.speed > 0.05F && Double.isFinite(frame.rotorAngle);
	}

	static List<Bubble> underwaterSamples(Frame frame, Predicate<Vec3> water) {
		return boundedUnderwaterSamples(frame, water, MAX_BUBBLES_PER_TICK);
	}

	static List<Bubble> boundedUnderwaterSamples(Frame frame, Predicate<Vec3> water, int remainingBudget) {
		// Water is filtered before the limit, so only bubbles that will spawn use up budget; a
		// negative budget gives none and one above 48 is capped.
		return samples(frame).stream().filter(bubble -> water.test(bubble.position))
				.limit(Math.clamp(remainingBudget, 0, MAX_BUBBLES_PER_TICK)).toList();
	}

	public static List<Bubble> samples(Frame frame) {
		if (!valid(frame)) {
			return List.of();
		}
		// With speed clamped to 0..2.1, the tangential push ranges from 0.015 to 0.036 and the
		// rearward drift from 0.07 to 0.1435.
		double speed = Math.clamp(frame.speed, 0.0D, 2.1D);
		int planes = frame.rotorTier == 3 ? 2 : 1;
		double scale = frame.rotorTier == 3 ? TIER_3_BLADE_SCALE : 1.0D;
		ArrayList<Bubble> result = new ArrayList<>(BLADE_POINTS.size() * planes);
		for (int plane = 0; plane < planes; plane++) {
			double angle = frame.rotorAngle + (plane == 1 ? TIER_3_REAR_PLANE_ROTATION : 0.0D);
			double sin = Math.sin(angle), cos = Math.cos(angle);
			double rear = REAR_OFFSET + (plane == 1 ? TIER_3_REAR_PLANE_OFFSET : 0.0D);
			for (Vec3 authored : BLADE_POINTS) {
				// Rotates each blade point about local z by the rotor angle, scaling it by 1.17
				// for tier 3.
				Vec3 radial = new Vec3((authored.x * cos - authored.y * sin) * scale,
						(authored.x * sin + authored.y * cos) * scale, 0.0D);
				Vec3 point = ROTOR_PIVOT.add(radial).add(0.0D, 0.0D, rear);
				// Counter-clockwise tangent in the rotor plane; its length depends on speed only,
				// not on how far the point is from the hub.
				Vec3 tangent = new Vec3(-radial.y, radial.x, 0.0D).normalize().scale(0.015D + 0.01D * speed);
				Vec3 velocity = tangent.add(0.0D, 0.0D, 0.07D + 0.035D * speed);
				// Position is transformed and then offset by the origin, while velocity is only
				// rotated.
				result.add(new Bubble(frame.origin.add(SubmarinePose.transform(point, frame.yaw,
						frame.pitch, frame.bank)), SubmarinePose.transform(velocity, frame.yaw, frame.pitch, frame.bank)));
			}
		}
		return List.copyOf(result);
	}

	/**
	 * Only an exact repeat of the last tick is refused, so an earlier tick, such as after time is
	 * set back, is still claimed.
	 */
	static final class TickGate {
		private long last = Long.MIN_VALUE;

		boolean claim(long tick) {
			if (tick == last) {
				return false;
			}
			last = tick;
			return true;
		}

		void reset() {
			last = Long.MIN_VALUE;
		}
	}
}
