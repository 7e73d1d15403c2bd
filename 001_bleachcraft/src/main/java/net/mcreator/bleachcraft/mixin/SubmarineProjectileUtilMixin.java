/*
 * Post-processes three vanilla entity-picking methods so traces hit individual submarine part
 * bodies rather than whole submarine entities. Each injection runs after the vanilla result is
 * computed and skips all work when the level has no submarines. It leaves the vanilla answer
 * untouched unless there are part candidates in the search box or the vanilla answer is a
 * submarine. Otherwise it recomputes the vanilla pick with submarines excluded and merges in the
 * part hits found by SubmarinePicking.
 */
package net.mcreator.bleachcraft.mixin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.entity.MultipartPresence;
import net.mcreator.bleachcraft.entity.SubmarinePartEntity;
import net.mcreator.bleachcraft.entity.submarine.SubmarinePicking;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets projectile and point-trace picking hit submarine part bodies instead of
 * the submarine entities themselves.
 */
@Mixin(ProjectileUtil.class)
abstract class SubmarineProjectileUtilMixin {

	/**
	 * Single-hit variant bounded by a squared distance. A part hit replaces the non-submarine hit
	 * only if it lies within that bound and is strictly closer to the start.
	 */
	@Inject(
			method = "getEntityHitResult(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;"
					+ "Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;D)Lnet/minecraft/world/phys/EntityHitResult;",
			at = @At("RETURN"),
			cancellable = true)
	private static void bleachcraft$pickSubmarine(Entity source, Vec3 from, Vec3 to, AABB box,
			Predicate<Entity> matching, double maxDistanceSqr, CallbackInfoReturnable<EntityHitResult> cir) {
		if (!MultipartPresence.SUBMARINES.anyIn(source.level())) return;
		List<SubmarinePartEntity> parts = SubmarinePicking.candidates(source.level(), source, box, matching);
		// Nothing submarine-related is near the trace, so the vanilla result stands as is.
		if (parts.isEmpty() && (cir.getReturnValue() == null || !SubmarinePicking.submarine(cir.getReturnValue().getEntity())))
			return;
		// The nested call also passes through this same injection, now with submarines filtered
		// out by the predicate.
		EntityHitResult best = ProjectileUtil.getEntityHitResult(
				source, from, to, box, matching.and(entity -> !SubmarinePicking.submarine(entity)), maxDistanceSqr);
		Optional<EntityHitResult> exact = SubmarinePicking.nearest(parts, source, from, to, 0.0, false);
		// Example: a part hit 3 blocks away (9 squared) with maxDistanceSqr 16 beats a
		// non-submarine hit 4 blocks away (16 squared); at 5 blocks (25) it would be dropped by
		// the bound.
		if (exact.isPresent() && from.distanceToSqr(exact.get().getLocation()) <= maxDistanceSqr && (best == null
				|| from.distanceToSqr(exact.get().getLocation()) < from.distanceToSqr(best.getLocation()))) best = exact.get();
		cir.setReturnValue(best);
	}

	/**
	 * Projectile variant: parts are tested with the projectile's margin and no distance bound is
	 * applied, so the nearer of the two hits wins.
	 */
	@Inject(
			method = "getEntityHitResult(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;"
					+ "Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;"
					+ "Ljava/util/function/Predicate;F)Lnet/minecraft/world/phys/EntityHitResult;",
			at = @At("RETURN"),
			cancellable = true)
	private static void bleachcraft$projectileSubmarine(Level level, Entity source, Vec3 from, Vec3 to, AABB box,
			Predicate<Entity> matching, float margin, CallbackInfoReturnable<EntityHitResult> cir) {
		if (!MultipartPresence.SUBMARINES.anyIn(level)) return;
		List<SubmarinePartEntity> parts = SubmarinePicking.candidates(level, source, box, matching);
		if (parts.isEmpty() && (cir.getReturnValue() == null || !SubmarinePicking.submarine(cir.getReturnValue().getEntity())))
			return;
		EntityHitResult best = ProjectileUtil.getEntityHitResult(level, source, from, to, box,
				matching.and(entity -> !SubmarinePicking.submarine(entity)), margin);
		Optional<EntityHitResult> exact = SubmarinePicking.nearest(parts, source, from, to, margin, true);
		if (exact.isPresent() && (best == null
				|| from.distanceToSqr(exact.get().getLocation()) < from.distanceToSqr(best.getLocation()))) best = exact.get();
		cir.setReturnValue(best);
	}

	@Inject(
			method = "getManyEntityHitResult(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;"
					+ "Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;"
					+ "Ljava/util/function/Predicate;FLnet/minecraft/world/level/ClipContext$Block;Z)Ljava/util/Collection;",
			at = @At("RETURN"),
			cancellable = true)
	private static void bleachcraft$manySubmarine(Level level, Entity source, Vec3 from, Vec3 to, AABB box,
			Predicate<Entity> matching, float margin, ClipContext.Block clipType, boolean includeFrom,
			CallbackInfoReturnable<Collection<EntityHitResult>> cir) {
		if (!MultipartPresence.SUBMARINES.anyIn(level)) return;
		List<SubmarinePartEntity> parts = SubmarinePicking.candidates(level, source, box, matching);
		// Here the vanilla result is a collection, so the check is whether any returned hit is a
		// submarine.
		if (parts.isEmpty() && cir.getReturnValue().stream().noneMatch(hit -> SubmarinePicking.submarine(hit.getEntity())))
			return;
		// Copies into a list this code owns before removing the whole-submarine hits and appending
		// the part hits from SubmarinePicking.hits.
		ArrayList<EntityHitResult> hits = new ArrayList<>(cir.getReturnValue());
		hits.removeIf(hit -> SubmarinePicking.submarine(hit.getEntity()));
		hits.addAll(SubmarinePicking.hits(parts, source, from, to, margin, clipType, includeFrom));
		cir.setReturnValue(hits);
	}
}
