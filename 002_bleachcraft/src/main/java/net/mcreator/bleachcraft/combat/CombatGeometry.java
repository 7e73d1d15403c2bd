/*
 * Answers spatial combat questions (overlap, distance, closest point, segment clip, aim point and
 * line of sight) while measuring multipart bosses by their part regions instead of their own
 * bounding box. owner and multipart choose the branch: ordinary entities use their collision box,
 * and any listed parent or part goes through regions. Player targets get a widened combat box, and
 * visibility is checked by ray-casting blocks between two points.
 */
package net.mcreator.bleachcraft.combat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.combat.lockon.LockOnFormGeometry;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.BawaBawaPartEntity;
import net.mcreator.bleachcraft.entity.MultipartPresence;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountRelations;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.AcidwirePart;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CombatGeometry {
	public static final double SIGHT_RANGE = 128.0;

	private CombatGeometry() {
	}

	/**
	 * Maps a part to its parent; any other entity, parents included, is its own owner.
	 */
	public static Entity owner(Entity entity) {
		return entity instanceof BawaBawaPartEntity bawaPart ? bawaPart.getParent()
				: entity instanceof AcidwirePart wirePart ? wirePart.getParent()
				: entity instanceof SpiderPart spiderPart ? spiderPart.getParent() : entity;
	}

	public static boolean multipart(Entity entity) {
		return entity instanceof SpiderHollowEntity || entity instanceof SpiderPart
				|| entity instanceof BawaBawaEntity || entity instanceof BawaBawaPartEntity
				|| entity instanceof AcidwireEntity || entity instanceof AcidwirePart;
	}

	public static List<LivingEntity> livingEntities(Level level, AABB box) {
		return livingEntities(level, box, (Predicate<LivingEntity>) entity -> true);
	}

	/**
	 * Returns false only for pairs that the mount relations mark as protected.
	 */
	public static boolean canTarget(Entity source, Entity target) {
		return !BawaMountRelations.protectedPair(source, target);
	}

	public static List<LivingEntity> livingEntities(Level level, Entity source, AABB box) {
		return livingEntities(level, source, box, entity -> true);
	}

	public static List<LivingEntity> livingEntities(Level level, Entity source, AABB box,
			Predicate<? super LivingEntity> predicate) {
		return livingEntities(level, box, (Predicate<LivingEntity>) entity -> canTarget(source, entity)
				&& predicate.test(entity));
	}

	/** Multipart entities are matched by their part regions, not by their own bounding box. */
	public static List<LivingEntity> livingEntities(Level level, AABB box,
			Predicate<? super LivingEntity> predicate) {
		List<LivingEntity> result = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box,
				entity -> !CombatGeometry.multipart(entity) && predicate.test(entity)));
		if (!MultipartPresence.COMBAT_MULTIPARTS.anyIn(level)) return result;
		LinkedHashMap<Integer, LivingEntity> owners = new LinkedHashMap<>();
		// Multipart entities are left out of the first query and gathered here as parts or
		// parents. They are deduplicated by owner id, so each boss is added at most once, and only
		// if one of its regions meets the box.
		for (Entity part : level.getEntities((Entity) null, box, CombatGeometry::multipart)) {
			LivingEntity owner = (LivingEntity) CombatGeometry.owner(part);
			owners.putIfAbsent(owner.getId(), owner);
		}
		for (LivingEntity owner : owners.values())
			if (intersects(owner, box) && predicate.test(owner)) result.add(owner);
		return result;
	}

	/**
	 * A parent returns the regions of all its parts. The boss samples its hitboxes at
	 * BawaPickingContext.partialTick() on the client and at 0 on the server. Non-multipart
	 * entities get an empty list.
	 */
	public static List<BawaBox> regions(Entity entity) {
		if (entity instanceof SpiderPart part) return part.regions();
		if (entity instanceof SpiderHollowEntity spider)
			return Arrays.stream(spider.getParts()).flatMap(part -> part.regions().stream()).toList();
		if (entity instanceof AcidwirePart part) return part.regions();
		if (entity instanceof AcidwireEntity wire)
			return Arrays.stream(wire.getParts()).flatMap(part -> part.regions().stream()).toList();
		if (entity instanceof BawaBawaPartEntity part) return List.of(part.region());
		if (entity instanceof BawaBawaEntity boss)
			return boss.hitboxes(boss.level().isClientSide() ? BawaPickingContext.partialTick() : 0);
		return List.of();
	}

	/**
	 * Only parents have parts; parts and all other entities return an empty array.
	 */
	public static Entity[] parts(Entity parent) {
		if (parent instanceof BawaBawaEntity boss) return boss.getParts();
		if (parent instanceof AcidwireEntity wire) return wire.getParts();
		if (parent instanceof SpiderHollowEntity spider) return spider.getParts();
		return new Entity[0];
	}

	public static boolean intersects(Entity entity, AABB box) {
		if (!multipart(entity)) return entity.getBoundingBox().intersects(box);
		return regions(entity).stream().anyMatch(region -> region.intersects(box));
	}

	/** Multipart entities are tested against their part regions rather than the parent's box. */
	public static boolean intersectsSphere(Entity entity, Vec3 center, double radius) {
		// Compares the box's squared distance to the center with radius squared; for example,
		// radius 2 passes when that distance is at most 4.
		if (!multipart(entity)) return entity.getBoundingBox().distanceToSqr(center) <= radius * radius;
		return regions(entity).stream().anyMatch(region -> region.intersectsSphere(center, radius));
	}

	public static double distanceToSqr(Entity entity, Vec3 point) {
		if (!multipart(entity)) return entity.getBoundingBox().distanceToSqr(point);
		// The nearest region decides; a multipart with no regions counts as infinitely far away.
		return regions(entity).stream().mapToDouble(region -> region.distanceToSqr(point)).min()
				.orElse(Double.POSITIVE_INFINITY);
	}

	public static double distanceToSqr(Entity first, Entity second) {
		// Measures from one entity's position to the other's box or regions, using the multipart
		// side's shape, so swapping the arguments can change the result.
		if (multipart(second)) return distanceToSqr(second, first.position());
		return distanceToSqr(first, second.position());
	}

	public static Vec3 closestPoint(Entity entity, Vec3 point) {
		if (!multipart(entity)) {
			AABB box = entity.getBoundingBox();
			// Clamps each axis into the box: point x 3 against box x 0..1 gives x 1, and a point
			// inside returns itself.
			return new Vec3(Math.clamp(point.x, box.minX, box.maxX), Math.clamp(point.y, box.minY, box.maxY),
					Math.clamp(point.z, box.minZ, box.maxZ));
		}
		// Falls back to the entity's position when it has no regions.
		return regions(entity).stream().map(region -> region.closestPoint(point)).min(
				Comparator.comparingDouble(point::distanceToSqr)).orElse(entity.position());
	}

	/** Tries a fixed set of points per region, nearest region first, and returns the first visible one. */
	public static Vec3 aimPoint(LivingEntity entity, Vec3 eye) {
		// For a non-multipart entity, aims at 55% of its height above the feet.
		if (!multipart(entity)) return entity.position().add(0, entity.getBbHeight() * 0.55, 0);
		for (BawaBox box : regions(entity).stream()
				.sorted(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(eye))).toList()) {
			List<Vec3> aims = new ArrayList<>();
			// When the eye is inside a region its closest point is the eye itself, so the center
			// is used instead.
			aims.add(box.distanceToSqr(eye) < 1.0e-6 ? box.center() : box.closestPoint(eye));
			aims.add(box.center());
			// Adds six near-face centers and eight corners, each inset 2% from the edges, giving
			// 16 candidates per region.
			for (double inset : new double[] { 0.02, 0.98 }) {
				aims.add(box.pointAt(inset, 0.5, 0.5));
				aims.add(box.pointAt(0.5, inset, 0.5));
				aims.add(box.pointAt(0.5, 0.5, inset));
			}
			for (double x : new double[] { 0.02, 0.98 }) for (double y : new double[] { 0.02, 0.98 })
				for (double z : new double[] { 0.02, 0.98 }) aims.add(box.pointAt(x, y, z));
			for (Vec3 aim : aims) if (visible(entity.level(), entity, eye, aim)) return aim;
		}
		// If no candidate is visible, falls back to the closest point of any region to the eye.
		return closestPoint(entity, eye);
	}

	public static Optional<Vec3> clip(Entity entity, Vec3 from, Vec3 to, double inflateTolerance) {
		if (!multipart(entity)) return entity.getBoundingBox().inflate(inflateTolerance).clip(from, to);
		// Each region clips with the tolerance, and the entry point nearest `from` is chosen.
		return regions(entity).stream().map(region -> region.clip(from, to, inflateTolerance))
				.flatMap(Optional::stream).min(Comparator.comparingDouble(from::distanceToSqr));
	}

	/** A beam starting inside the target's box makes contact at its start point. */
	public static Optional<Vec3> beamContact(Entity entity, Vec3 from, Vec3 to, double tolerance) {
		// Multipart targets skip the containment check and rely on the region clips.
		if (multipart(entity)) return clip(entity, from, to, tolerance);
		AABB box = entity.getBoundingBox().inflate(tolerance);
		return box.contains(from) ? Optional.of(from) : box.clip(from, to);
	}

	// For players, the collision box is widened to include the lock-on body box.
	public static AABB combatBox(LivingEntity entity) {
		AABB collision = entity.getBoundingBox();
		if (!(entity instanceof Player)) return collision;
		AABB body = LockOnFormGeometry.targetBox(entity);
		// Reference equality short-circuits when the lock-on box is the collision box itself;
		// otherwise the union of the two boxes is used.
		return body == collision ? collision : collision.minmax(body);
	}

	public static double combatHalfWidth(LivingEntity entity) {
		AABB box = combatBox(entity);
		// Takes half the larger horizontal side: a 0.6 by 1.0 footprint gives 0.5.
		return Math.max(box.getXsize(), box.getZsize()) * 0.5;
	}

	public static Vec3 combatCenter(LivingEntity entity) {
		AABB box = combatBox(entity);
		// Centered horizontally and 55% up vertically, matching the non-multipart aim height.
		return new Vec3((box.minX + box.maxX) * 0.5, box.minY + box.getYsize() * 0.55, (box.minZ + box.maxZ) * 0.5);
	}

	public static boolean canSee(LivingEntity perceiver, LivingEntity target) {
		if (perceiver.hasLineOfSight(target)) return true;
		// Fallback ray checks against the combat box, only within 128 blocks in the same level.
		if (perceiver.level() != target.level() || perceiver.distanceToSqr(target) > SIGHT_RANGE * SIGHT_RANGE) return false;
		// Casts rays to the box center and to a point 0.1 below its top.
		AABB box = combatBox(target);
		Vec3 eye = perceiver.getEyePosition();
		Vec3 center = box.getCenter();
		return visible(perceiver.level(), perceiver, eye, center)
				|| visible(perceiver.level(), perceiver, eye, new Vec3(center.x, box.maxY - 0.1, center.z));
	}

	public static boolean visible(Level level, Entity source, Vec3 from, Vec3 to) {
		return visible(level, source, from, to, ClipContext.Block.COLLIDER);
	}

	public static boolean visible(Level level, Entity source, Vec3 from, Vec3 to, ClipContext.Block block) {
		// Ray-casts blocks with the chosen shape context and ignores fluids.
		BlockHitResult hit = level.clipIncludingBorder(new ClipContext(from, to, block, ClipContext.Fluid.NONE, source));
		// A block hit counts as clear when it lies at or beyond `to` (within 1.0e-6 squared), so a
		// surface exactly at the target point does not block.
		return hit.getType() == HitResult.Type.MISS || from.distanceToSqr(hit.getLocation()) + 1.0e-6 >= from.distanceToSqr(to);
	}
}
