/*
 * Hit-testing helpers that let combat code treat entities built from several part entities as one
 * target. Multipart entities are found by type, mapped back to their owner, and measured against
 * the BawaBox regions their parts report, while other entities use their plain bounding box. Area
 * queries, distances, closest points, ray clips and aim points all branch on that test, and
 * visibility uses block collision rays.
 */
package net.mcreator.bleachcraft.combat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.BawaBawaPartEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountRelations;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.AcidwirePart;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CombatGeometry {
	private CombatGeometry() {
	}

	/**
	 * Maps a part to its owner; owners and non-part entities come back unchanged.
	 */
	public static Entity owner(Entity entity) {
		return entity instanceof BawaBawaPartEntity part ? part.getParent() : entity instanceof AcidwirePart part ? part.getParent() : entity instanceof SpiderPart part ? part.getParent() : entity;
	}

	/**
	 * True for owners and parts alike, so the methods below use region tests for both.
	 */
	public static boolean multipart(Entity entity) {
		return entity instanceof SpiderHollowEntity || entity instanceof SpiderPart || entity instanceof BawaBawaEntity || entity instanceof BawaBawaPartEntity || entity instanceof AcidwireEntity || entity instanceof AcidwirePart;
	}

	public static List<LivingEntity> livingEntities(Level level, AABB box) {
		return livingEntities(level, box, entity -> true);
	}

	/**
	 * A candidate is excluded only when BawaMountRelations marks the pair as protected.
	 */
	public static boolean canTarget(Entity source, Entity candidate) {
		return !BawaMountRelations.protectedPair(source, candidate);
	}

	public static List<LivingEntity> livingEntities(Level level, Entity source, AABB box) {
		return livingEntities(level, source, box, entity -> true);
	}

	public static List<LivingEntity> livingEntities(Level level, Entity source, AABB box, Predicate<? super LivingEntity> predicate) {
		return livingEntities(level, box, entity -> canTarget(source, entity) && predicate.test(entity));
	}

	/**
	 * Ordinary living entities come straight from the box query with multipart ones filtered out.
	 * Every multipart part or owner in the box is then mapped to its owner. Keying by id adds an
	 * owner touched by several parts once, in first-seen order. Each owner must still pass the
	 * region-accurate intersects test and the predicate, since the coarse query can report parts
	 * whose regions miss the box.
	 */
	public static List<LivingEntity> livingEntities(Level level, AABB box, Predicate<? super LivingEntity> predicate) {
		List<LivingEntity> result = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box, entity -> !multipart(entity) && predicate.test(entity)));
		LinkedHashMap<Integer, LivingEntity> owners = new LinkedHashMap<>();
		for (Entity part : level.getEntities((Entity) null, box, CombatGeometry::multipart)) {
			// Each multipart type's owner must be a LivingEntity for this cast to hold.
			LivingEntity living = (LivingEntity) owner(part);
			owners.putIfAbsent(living.getId(), living);
		}
		for (LivingEntity living : owners.values())
			if (intersects(living, box) && predicate.test(living))
				result.add(living);
		return result;
	}

	/**
	 * Parts yield their own regions and owners the flattened regions of their parts. The BawaBawa
	 * owner builds hitboxes at the client's partial tick, or at 0 on the server. Plain entities
	 * get an empty list.
	 */
	public static List<BawaBox> regions(Entity entity) {
		if (entity instanceof SpiderPart part)
			return part.regions();
		if (entity instanceof SpiderHollowEntity spider)
			return Arrays.stream(spider.getParts()).flatMap(part -> part.regions().stream()).toList();
		if (entity instanceof AcidwirePart part)
			return part.regions();
		if (entity instanceof AcidwireEntity acid)
			return Arrays.stream(acid.getParts()).flatMap(part -> part.regions().stream()).toList();
		if (entity instanceof BawaBawaPartEntity part)
			return List.of(part.region());
		if (entity instanceof BawaBawaEntity bawa)
			return bawa.hitboxes(entity.level().isClientSide() ? BawaPickingContext.partialTick() : 0.0f);
		return List.of();
	}

	public static Entity[] parts(Entity owner) {
		if (owner instanceof BawaBawaEntity bawa)
			return bawa.getParts();
		if (owner instanceof AcidwireEntity acid)
			return acid.getParts();
		if (owner instanceof SpiderHollowEntity spider)
			return spider.getParts();
		return new Entity[0];
	}

	public static boolean intersects(Entity entity, AABB box) {
		if (!multipart(entity))
			return entity.getBoundingBox().intersects(box);
		return regions(entity).stream().anyMatch(region -> region.intersects(box));
	}

	/**
	 * Box distance is zero inside and the squared gap outside, so this is a box-sphere overlap
	 * test.
	 */
	public static boolean intersectsSphere(Entity entity, Vec3 center, double radius) {
		if (!multipart(entity))
			return entity.getBoundingBox().distanceToSqr(center) <= radius * radius;
		return regions(entity).stream().anyMatch(region -> region.intersectsSphere(center, radius));
	}

	public static double distanceToSqr(Entity entity, Vec3 point) {
		if (!multipart(entity))
			return entity.getBoundingBox().distanceToSqr(point);
		return regions(entity).stream().mapToDouble(region -> region.distanceToSqr(point)).min().orElse(Double.POSITIVE_INFINITY);
	}

	/**
	 * A multipart target is measured from the source's position; otherwise the source's box is
	 * measured to the target's position.
	 */
	public static double distanceToSqr(Entity source, Entity target) {
		return multipart(target) ? distanceToSqr(target, source.position()) : distanceToSqr(source, target.position());
	}

	public static Vec3 closestPoint(Entity entity, Vec3 point) {
		if (!multipart(entity)) {
			AABB box = entity.getBoundingBox();
			// Clamping each axis gives the nearest point, e.g. (5, 0.5, -2) against a unit box at
			// the origin gives (1, 0.5, 0).
			return new Vec3(Math.clamp(point.x, box.minX, box.maxX), Math.clamp(point.y, box.minY, box.maxY), Math.clamp(point.z, box.minZ, box.maxZ));
		}
		return regions(entity).stream().map(region -> region.closestPoint(point)).min(Comparator.comparingDouble(point::distanceToSqr)).orElse(entity.position());
	}

	public static Vec3 aimPoint(LivingEntity entity, Vec3 source) {
		// Plain entities are aimed at 55% of their height.
		if (!multipart(entity))
			return entity.position().add(0.0, entity.getBbHeight() * 0.55, 0.0);
		// Regions are tried nearest first, each with 16 points in order: nearest point, center,
		// six points 2% or 98% along each axis through the center, eight near-corners. The first
		// point with a clear line wins.
		for (BawaBox region : regions(entity).stream().sorted(Comparator.comparingDouble(region -> region.distanceToSqr(source))).toList()) {
			List<Vec3> points = new ArrayList<>();
			// From inside the region the closest point is the source itself, so the center is
			// used.
			points.add(region.distanceToSqr(source) < 1.0e-6 ? region.center() : region.closestPoint(source));
			points.add(region.center());
			for (double a : new double[]{0.02, 0.98}) {
				points.add(region.pointAt(a, 0.5, 0.5));
				points.add(region.pointAt(0.5, a, 0.5));
				points.add(region.pointAt(0.5, 0.5, a));
			}
			for (double du : new double[]{0.02, 0.98})
				for (double dv : new double[]{0.02, 0.98})
					for (double dw : new double[]{0.02, 0.98})
						points.add(region.pointAt(du, dv, dw));
			for (Vec3 point : points)
				if (visible(entity.level(), entity, source, point))
					return point;
		}
		// With nothing visible, the nearest point is returned anyway.
		return closestPoint(entity, source);
	}

	public static Optional<Vec3> clip(Entity entity, Vec3 from, Vec3 to, double radius) {
		if (!multipart(entity))
			return entity.getBoundingBox().inflate(radius).clip(from, to);
		// The hit nearest to from wins, or empty if no region is hit.
		return regions(entity).stream().map(region -> region.clip(from, to, radius)).flatMap(Optional::stream).min(Comparator.comparingDouble(from::distanceToSqr));
	}

	public static boolean visible(Level level, Entity context, Vec3 from, Vec3 to) {
		return visible(level, context, from, to, ClipContext.Block.COLLIDER);
	}

	public static boolean visible(Level level, Entity context, Vec3 from, Vec3 to, ClipContext.Block blocks) {
		BlockHitResult clip = level.clipIncludingBorder(new ClipContext(from, to, blocks, ClipContext.Fluid.NONE, context));
		// A hit at or beyond the target still counts as clear, with 1e-6 of slack; fluids never
		// block.
		return clip.getType() == HitResult.Type.MISS || from.distanceToSqr(clip.getLocation()) + 1.0e-6 >= from.distanceToSqr(to);
	}
}
