/*
 * Hooks three ProjectileUtil entity ray queries at return. When the level holds combat multiparts,
 * they swap vanilla's multipart hits for hits on exact part regions. The single-hit variants
 * re-run vanilla's search with multiparts filtered out, then keep whichever of that result and the
 * nearest region hit lies closer to the ray start. The many-hit variant removes multipart hits
 * from vanilla's list and appends every region hit.
 */
package net.mcreator.bleachcraft.mixin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.combat.BawaProjectileGeometry;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.entity.MultipartPresence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * After vanilla's entity ray checks, multipart entities are re-tested
 * against their exact part regions: vanilla hits on multiparts are dropped
 * and replaced by the nearest region hit, if it is closer than the best
 * remaining vanilla hit.
 */
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ProjectileUtil.class)
abstract class BawaProjectileUtilMixin {
	@Inject(method =
			"getEntityHitResult(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;"
				+ "Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;D)"
				+ "Lnet/minecraft/world/phys/EntityHitResult;",
			at = @At("RETURN"), cancellable = true)
	private static void bleachcraft$pickRegions(Entity source, Vec3 from, Vec3 to,
			AABB box, Predicate<Entity> matching, double maxDistanceSqr,
			CallbackInfoReturnable<EntityHitResult> cir) {
		// Fast path: a world without any combat multipart needs no extra
		// intersection work.
		if (!MultipartPresence.COMBAT_MULTIPARTS.anyIn(source.level()))
			return;
		// Region candidates come from BawaProjectileGeometry using the same search box and
		// predicate.
		List<Entity> parts = BawaProjectileGeometry.candidates(
				source.level(), source, box, matching);
		// With no candidates and no multipart in vanilla's answer there is nothing to replace, so
		// vanilla's result stands.
		if (parts.isEmpty()
				&& (cir.getReturnValue() == null
					|| !CombatGeometry.multipart(cir.getReturnValue().getEntity())))
			return;

		// Re-queries vanilla with multiparts excluded, so best holds the closest ordinary hit;
		// this call passes through this injector again.
		EntityHitResult best = ProjectileUtil.getEntityHitResult(source, from, to, box,
				matching.and(entity -> !CombatGeometry.multipart(entity)),
				maxDistanceSqr);
		Optional<EntityHitResult> exact = BawaProjectileGeometry.nearest(
				parts, from, to, 0.0, false);
		// A region hit must lie within maxDistanceSqr and be strictly closer than best. A region
		// hit at squared distance 4 beats a vanilla hit at 9, while a tie keeps the vanilla hit.
		if (exact.isPresent() && from.distanceToSqr(exact.get().getLocation())
				<= maxDistanceSqr && (best == null
					|| from.distanceToSqr(exact.get().getLocation())
						< from.distanceToSqr(best.getLocation())))
			best = exact.get();
		// From here the return is always overridden, and it may become null when neither search
		// found anything in range.
		cir.setReturnValue(best);
	}

	/** Projectile variant: region hits are tested with the projectile's margin. */
	@Inject(method =
			"getEntityHitResult(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;"
				+ "Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;"
				+ "Ljava/util/function/Predicate;F)"
				+ "Lnet/minecraft/world/phys/EntityHitResult;",
			at = @At("RETURN"), cancellable = true)
	private static void bleachcraft$projectileRegions(Level level, Entity source,
			Vec3 from, Vec3 to, AABB box, Predicate<Entity> matching, float margin,
			CallbackInfoReturnable<EntityHitResult> cir) {
		if (!MultipartPresence.COMBAT_MULTIPARTS.anyIn(level))
			return;
		List<Entity> parts = BawaProjectileGeometry.candidates(
				level, source, box, matching, true);
		if (parts.isEmpty()
				&& (cir.getReturnValue() == null
					|| !CombatGeometry.multipart(cir.getReturnValue().getEntity())))
			return;
		EntityHitResult best = ProjectileUtil.getEntityHitResult(level, source, from,
				to, box, matching.and(entity -> !CombatGeometry.multipart(entity)),
				margin);
		Optional<EntityHitResult> exact = BawaProjectileGeometry.nearest(
				parts, from, to, margin, true);
		// Unlike the ray variant, the region hit is not range-checked here; it wins whenever no
		// ordinary hit exists or it is strictly closer.
		if (exact.isPresent() && (best == null
				|| from.distanceToSqr(exact.get().getLocation())
					< from.distanceToSqr(best.getLocation())))
			best = exact.get();
		cir.setReturnValue(best);
	}

	/**
	 * Many-hit variant: keeps vanilla's non-multipart hits and adds region hits found with the
	 * margin, clip type and includeFrom flag.
	 */
	@Inject(method =
			"getManyEntityHitResult(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;"
				+ "Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;"
				+ "Ljava/util/function/Predicate;FLnet/minecraft/world/level/ClipContext$Block;Z)"
				+ "Ljava/util/Collection;",
			at = @At("RETURN"), cancellable = true)
	private static void bleachcraft$manyRegions(Level level, Entity source, Vec3 from,
			Vec3 to, AABB box, Predicate<Entity> matching, float margin,
			ClipContext.Block clipType, boolean includeFrom,
			CallbackInfoReturnable<Collection<EntityHitResult>> cir) {
		if (!MultipartPresence.COMBAT_MULTIPARTS.anyIn(level))
			return;
		List<Entity> parts = BawaProjectileGeometry.candidates(
				level, source, box, matching, true);
		if (parts.isEmpty() && cir.getReturnValue().stream().noneMatch(
				hit -> CombatGeometry.multipart(hit.getEntity())))
			return;
		// Copied into a new list so the vanilla collection is not modified; the result lists
		// ordinary hits first, then region hits, without sorting.
		List<EntityHitResult> hits = new ArrayList<>(cir.getReturnValue());
		hits.removeIf(hit -> CombatGeometry.multipart(hit.getEntity()));
		hits.addAll(BawaProjectileGeometry.hits(
				parts, from, to, margin, true, clipType, includeFrom));
		cir.setReturnValue(hits);
	}
}
