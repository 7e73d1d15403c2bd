/*
 * Models the submarine cabin lamps as point lights in the submarine's local frame and turns their
 * reach into an exposure from 0 to 0.8 at a given point. Local callers test the point against the
 * lamp list directly. World callers first project the point into the local frame from a base
 * position and a yaw, pitch and bank pose, and can pass a visibility test for each lamp. The
 * exposure either raises block light and adds grey color to a packed light word through
 * boostPackedLight, or fills a per-block grey radiance map through build.
 */
package net.mcreator.bleachcraft.client.render.reiatsu.light;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.submarine.SubmarinePose;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SubmarineInteriorLight {
	/**
	 * A lamp is a lens position in local coordinates, the direction it faces, and its reach in
	 * blocks.
	 */
	public record Lamp(String id, Vec3 localLens, Vec3 localNormal, double range) {
		public Vec3 localOrigin() {
			// The light origin sits 0.025 blocks in front of the lens, along the normal.
			return localLens.add(localNormal.scale(0.025));
		}

		public Vec3 origin(Vec3 base, float yaw, float pitch, float bank) {
			return base.add(SubmarinePose.transform(localOrigin(), yaw, pitch, bank));
		}
	}

	/**
	 * One ceiling lamp and eight wall lamps, built once into an immutable list.
	 */
	public static final List<Lamp> LAMPS = lamps();
	public static final Vec3 RIDER_PROBE = SubmarinePose.SEAT.add(0.0, 0.65, 0.0);
	/**
	 * The cabin interior in local block units; exposure falls to zero outside it.
	 */
	private static final AABB CABIN = new AABB(-1.25, 5.0 / 16.0, -1.6875, 1.25, 45.0 / 16.0, 1.6875);
	/**
	 * World lookups fade exposure out over 0.125 blocks inside the cabin walls.
	 */
	private static final double EDGE_FADE = 8.0 / 64.0;

	private SubmarineInteriorLight() {}

	private static List<Lamp> lamps() {
		var lamps = new ArrayList<Lamp>();
		lamps.add(new Lamp("ceiling", new Vec3(0, 2.550625, -0.546875), new Vec3(0, -1, 0), 2.5));
		// Wall lamps sit on the plane z = 26.4/16 and face -z, at four x columns and two heights
		// given in sixteenths. Their ids run from wall_1 to wall_8 because the ceiling lamp is
		// already in the list.
		for (double x : new double[] {-18.6, -10.6, 10.6, 18.6})
			for (double y : new double[] {8.825, 42.825})
				lamps.add(new Lamp("wall_" + lamps.size(), new Vec3(x / 16.0, y / 16.0, 26.4 / 16.0), new Vec3(0, 0, -1), 1.5));
		return List.copyOf(lamps);
	}

	public static float exposureLocal(Vec3 point) {
		return localExposure(point, lamp -> true, false);
	}

	public static int applyLocal(int packed, Vec3 localPoint) {
		return boostPackedLight(packed, exposureLocal(localPoint));
	}

	private static float localExposure(Vec3 point, Predicate<Lamp> visible, boolean feather) {
		// This is the signed distance to the nearest cabin face: positive inside, negative
		// outside.
		double edge = Math.min(Math.min(point.x - CABIN.minX, CABIN.maxX - point.x), Math.min(Math.min(point.y - CABIN.minY, CABIN.maxY - point.y), Math.min(point.z - CABIN.minZ, CABIN.maxZ - point.z)));
		// A tiny negative tolerance lets points on the walls through, except when feathering,
		// which needs a point strictly inside.
		if (!Double.isFinite(edge) || edge < -1.0e-5 || (feather && edge <= 0.0))
			return 0.0F;
		double total = 0.0;
		for (Lamp lamp : LAMPS) {
			// Because the origin sits 0.025 in front of the lens, points on the lens plane give a
			// dot of -0.025, and the -0.02501 cutoff keeps them.
			Vec3 offset = point.subtract(lamp.localOrigin());
			// Skip points behind the lamp lens
			if (offset.dot(lamp.localNormal()) < -0.02501)
				continue;
			double fraction = 1.0 - offset.length() / lamp.range();
			if (fraction <= 0.0 || !visible.test(lamp))
				continue;
			// Lamps do not add up; the brightest one wins. Example: 0.5 blocks from the ceiling
			// lamp (range 2.5) gives a fraction of 0.8, smooth 0.896, and 0.806 after the 0.9
			// factor.
			total = Math.max(total, 0.9 * smooth(fraction));
		}
		// The 0.8 cap turns the 0.806 above into 0.8. With feathering, a point 0.0625 from a wall
		// keeps smooth(0.5), which is half of that.
		return (float) (Math.min(0.8, total) * (feather ? smooth(Math.min(1.0, edge / EDGE_FADE)) : 1.0));
	}

	/** Cabin lamp exposure at a world point for the given submarine pose. */
	public static float exposure(Vec3 base, float yaw, float pitch, float bank, Vec3 point) {
		return exposure(base, yaw, pitch, bank, point, (source, receiver) -> true);
	}

	private static float exposure(Vec3 base, float yaw, float pitch, float bank, Vec3 point, BiPredicate<Vec3, Vec3> visible) {
		Vec3 offset = point.subtract(base);
		// The world offset is dotted with the pose's rotated unit axes to give local coordinates.
		Vec3 local = new Vec3(offset.dot(SubmarinePose.transform(new Vec3(1, 0, 0), yaw, pitch, bank)), offset.dot(SubmarinePose.transform(new Vec3(0, 1, 0), yaw, pitch, bank)), offset.dot(SubmarinePose.transform(new Vec3(0, 0, 1), yaw, pitch, bank)));
		// The visibility test receives each lamp's world origin and the original world point.
		return localExposure(local, lamp -> visible.test(lamp.origin(base, yaw, pitch, bank), point), true);
	}

	static Map<Long, ReiatsuColoredLightEngine.Radiance> build(Vec3 base, float yaw, float pitch, float bank, BiPredicate<Vec3, Vec3> visible) {
		AABB bounds = null;
		for (int corner = 0; corner < 8; corner++) {
			// Corner bits 0, 1 and 2 pick min or max on x, y and z, so the eight corners cover the
			// box, and their transformed points bound the posed cabin.
			Vec3 point = base.add(SubmarinePose.transform(new Vec3((corner & 1) == 0 ? CABIN.minX : CABIN.maxX, (corner & 2) == 0 ? CABIN.minY : CABIN.maxY, (corner & 4) == 0 ? CABIN.minZ : CABIN.maxZ), yaw, pitch, bank));
			var singleton = new AABB(point, point);
			bounds = bounds == null ? singleton : bounds.minmax(singleton);
		}
		var result = new HashMap<Long, ReiatsuColoredLightEngine.Radiance>();
		for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ), BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) {
			float amount = exposure(base, yaw, pitch, bank, Vec3.atCenterOf(pos), visible);
			// Exposure at or below 1/255 is left out of the map.
			if (amount > 1.0F / 255.0F)
				result.put(pos.asLong(), new ReiatsuColoredLightEngine.Radiance(amount, amount, amount));
		}
		return Map.copyOf(result);
	}

	/** Raises block light and adds a grey color according to the exposure. */
	public static int boostPackedLight(int packed, float exposure) {
		if (!Float.isFinite(exposure) || exposure <= 0.0F)
			return packed;
		// Exposure becomes a light level, rounded and capped at 12: 0.8 gives 12, and 0.5 gives 8.
		int level = Math.clamp(Math.round(exposure * 15.0F), 0, 12);
		// Block light is only ever raised, never lowered, and is stored as the level times 16; all
		// other bits pass through.
		int result = (packed & ~0xFF) | Math.max(packed & 0xFF, level << 4);
		// A level of 0 gives black, which leaves the existing color as it is.
		return ReiatsuPackedLight.maxColor(result, new ReiatsuPackedLight.Rgb(level, level, level));
	}

	public static int applyRider(Entity entity, float partialTick, int packed) {
		if (!(entity.getVehicle() instanceof SubmarineEntity submarine) || !submarine.lightsEnabled() || submarine.isRemoved() || submarine.isInvisible())
			return packed;
		float yaw = submarine.poseYaw(partialTick);
		float pitch = submarine.visualPitch(partialTick);
		float bank = submarine.visualBank(partialTick);
		// Subtracting the posed seat offset from the seat's world position recovers the base that
		// the local frame is anchored to.
		Vec3 base = submarine.seatWorldPosition(partialTick).subtract(SubmarinePose.transform(SubmarinePose.SEAT, yaw, pitch, bank));
		Vec3 point = base.add(SubmarinePose.transform(RIDER_PROBE, yaw, pitch, bank));
		float amount = exposure(base, yaw, pitch, bank, point, (source, receiver) -> {
			// Each ray runs from a lamp to the probe and is tested against block colliders,
			// ignoring fluids, with the submarine as the context entity.
			BlockHitResult hit = entity.level().clip(new ClipContext(source, receiver, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, submarine));
			// A hit on the probe's own block still counts as visible.
			return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(BlockPos.containing(receiver));
		});
		return boostPackedLight(packed, amount);
	}

	private static double smooth(double value) {
		// The smoothstep polynomial gives 0 at 0, 0.5 at 0.5 and 1 at 1, with flat ends.
		return value * value * (3.0 - 2.0 * value);
	}
}
