/*
 * Finds multipart parts near a source and works out which of them a segment from `from` to `to`
 * touches. candidates expands any parent found in the box into its parts and removes duplicates by
 * entity id. nearest and hits clip the segment against those parts through CombatGeometry. They
 * can accept near misses within a tolerance when no block is in the way, and can credit a contact
 * to the part's parent instead of the part.
 */
package net.mcreator.bleachcraft.combat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class BawaProjectileGeometry {
	private BawaProjectileGeometry() {
	}

	/**
	 * Only projectile sources run the mount-protection check by default.
	 */
	public static List<Entity> candidates(Level level, Entity source, AABB box, Predicate<Entity> matches) {
		return candidates(level, source, box, matches, source instanceof Projectile);
	}

	public static List<Entity> candidates(Level level, Entity source, AABB box, Predicate<Entity> matches,
			boolean offensive) {
		LinkedHashMap<Integer, Entity> result = new LinkedHashMap<>();
		for (Entity part : level.getEntities(source, box, CombatGeometry::multipart)) {
			Entity owner = CombatGeometry.owner(part);
			// A projectile source drops owners the predicate rejects, even when a part on its own
			// would match.
			if (offensive && !CombatGeometry.canTarget(source, owner)
					|| source instanceof Projectile && !matches.test(owner))
				continue;
			// A part found directly is kept on its own; a parent found in the box is replaced by
			// all of its parts, each tested against the predicate.
			if (CombatGeometry.owner(part) != part) {
				if (owner.isAlive() && (matches.test(owner) || matches.test(part)))
					result.put(part.getId(), part);
				continue;
			}
			for (Entity regionPart : CombatGeometry.parts(owner))
				if (owner.isAlive() && (matches.test(owner) || matches.test(regionPart)))
					result.put(regionPart.getId(), regionPart);
		}
		// The returned list cannot be modified and keeps the order in which parts were first
		// found.
		return List.copyOf(result.values());
	}

	public static Optional<EntityHitResult> nearest(List<Entity> candidates, Vec3 from, Vec3 to, double missTolerance,
			boolean attributeToOwner) {
		// With a positive tolerance, a contact counts only if the part's closest point to it is
		// visible from it. With zero tolerance the plain clip is accepted. The contact nearest
		// `from` wins, or the result is empty.
		return candidates.stream().flatMap(part -> CombatGeometry.clip(part, from, to, missTolerance)
				.filter(point -> missTolerance <= 0
						|| CombatGeometry.visible(part.level(), part, point,
								CombatGeometry.closestPoint(part, point)))
				.map(point -> new EntityHitResult(attributeToOwner ? CombatGeometry.owner(part) : part, point))
				.stream())
				.min(Comparator.comparingDouble(hit -> from.distanceToSqr(hit.getLocation())));
	}

	public static List<EntityHitResult> hits(List<Entity> candidates, Vec3 from, Vec3 to, double missTolerance,
			boolean attributeToOwner) {
		// Defaults to collider block shapes and to allowing parts the segment already starts
		// touching.
		return hits(candidates, from, to, missTolerance, attributeToOwner, ClipContext.Block.COLLIDER, true);
	}

	public static List<EntityHitResult> hits(List<Entity> candidates, Vec3 from, Vec3 to, double missTolerance,
			boolean attributeToOwner, ClipContext.Block blockReference, boolean forgiveStartingContact) {
		LinkedHashMap<Integer, EntityHitResult> result = new LinkedHashMap<>();
		for (Entity part : candidates) {
			// A squared distance of 1.0e-12 means the start point lies within 1.0e-6 blocks of the
			// part.
			if (!forgiveStartingContact && CombatGeometry.distanceToSqr(part, from) < 1.0e-12)
				continue;
			Optional<Vec3> hit = CombatGeometry.clip(part, from, to, 0);
			// A near miss is kept only if an exact clip from the inflated contact toward the
			// part's closest point lands, and that short segment is clear under blockReference.
			if (hit.isEmpty() && missTolerance > 0)
				hit = CombatGeometry.clip(part, from, to, missTolerance).flatMap(nearbyPoint -> CombatGeometry
						.clip(part, nearbyPoint, CombatGeometry.closestPoint(part, nearbyPoint), 0)
						.filter(point -> CombatGeometry.visible(part.level(), part, nearbyPoint, point, blockReference)));
			if (hit.isEmpty())
				continue;
			Entity target = attributeToOwner ? CombatGeometry.owner(part) : part;
			var contact = new EntityHitResult(target, hit.get());
			// Keeps one result per target id, so with owner attribution several parts of one
			// parent collapse to the contact nearest `from`; the entry keeps its first-seen
			// position.
			EntityHitResult previous = result.get(target.getId());
			if (previous == null || from.distanceToSqr(contact.getLocation()) < from.distanceToSqr(previous.getLocation()))
				result.put(target.getId(), contact);
		}
		return new ArrayList<>(result.values());
	}
}
