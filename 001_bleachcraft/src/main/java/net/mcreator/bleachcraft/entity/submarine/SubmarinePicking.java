package net.mcreator.bleachcraft.entity.submarine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.SubmarinePartEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Ray picking against the oriented colliders of submarines. */
public final class SubmarinePicking {
	private SubmarinePicking() {
	}

        /** Whether the entity is a submarine or one of its parts. */
        public static boolean submarine(Entity entity) {
                return entity instanceof SubmarineEntity || entity instanceof SubmarinePartEntity;
        }

        /** Expands candidates to include every collider of every real vehicle that may be selected. */
        public static List<SubmarinePartEntity> candidates(Level level, Entity shooter, AABB search, Predicate<Entity> selectable) {
                // Keyed by entity id in insertion order, so a vehicle reached through several of
                // its parts is listed once and the earliest-found vehicle comes first.
                LinkedHashMap<Integer, SubmarineEntity> vehicles = new LinkedHashMap<>();
                for (Entity entity : level.getEntities(shooter, search, SubmarinePicking::submarine)) {
                        // A hit on any part is resolved to its parent vehicle, so all of that
                        // vehicle's colliders become candidates, including parts lying outside the
                        // search box.
                        SubmarineEntity vehicle = entity instanceof SubmarinePartEntity part
                                        ? part.getParent()
                                        : (SubmarineEntity) entity;
                        // Removed vehicles are dropped here, so their parts never reach ray
                        // picking.
                        if (!vehicle.isRemoved())
                                vehicles.putIfAbsent(vehicle.getId(), vehicle);
                }
                ArrayList<SubmarinePartEntity> result = new ArrayList<>();
                for (SubmarineEntity vehicle : vehicles.values()) {
                        // Projectiles only consider vehicles that are selectable as a whole.
                        if (shooter instanceof Projectile && !selectable.test(vehicle))
                                continue;
                        // A part is eligible when either the whole vehicle or that part passes the
                        // predicate; the shooter itself is never its own candidate.
                        for (SubmarinePartEntity part : vehicle.getParts())
                                if (part != shooter && (selectable.test(vehicle) || selectable.test(part)))
                                        result.add(part);
                }
                return result;
        }

        /**
        * Finds the nearest part hit by the ray.
        *
        * <p>With {@code forFirearm} every part is considered with the given margin and the hit
        * reports the whole submarine; otherwise the hit reports the part itself.</p>
        */
        public static Optional<EntityHitResult> nearest(List<SubmarinePartEntity> parts, Entity shooter, Vec3 from, Vec3 to, double pickBonus, boolean forFirearm) {
                return parts.stream().flatMap(part -> {
                        // Firearms widen every box by the same bonus, while other rays use each
                        // part's own pick radius.
                        double expansion = forFirearm ? pickBonus : part.getPickRadius();
                        BawaBox region = part.region();
                        // Parts containing the ray start are skipped unless pickable from inside;
                        // riders only reach the parts they are allowed to interact with.
                        if (!forFirearm && region.contains(from) && !part.canBePickedFromInside())
                                return Optional.<EntityHitResult>empty().stream();
                        // A ray starting outside the part from a rider of the same vehicle is
                        // blocked unless the part allows rider interaction.
                        if (!forFirearm && !region.contains(from)
                                        && part.getParent().isPassengerOfSameVehicle(shooter)
                                        && !part.canRiderInteract())
                                return Optional.<EntityHitResult>empty().stream();
                        // The nearest hit by squared distance from the ray start wins; an empty
                        // part list yields an empty result.
                        return region.clip(from, to, expansion)
                                .map(hit -> new EntityHitResult(forFirearm ? part.getParent() : part, hit))
                                .stream();
                }).min(Comparator.comparingDouble(hit -> from.distanceToSqr(hit.getLocation())));
        }

        /**
        * Finds every submarine collider intersected by a swept trajectory.
        *
        * <p>One result is retained per vehicle, at the nearest of its parts.</p>
        */
        public static List<EntityHitResult> hits(List<SubmarinePartEntity> parts, Entity shooter, Vec3 from, Vec3 to, double margin, ClipContext.Block style, boolean blocksFromInside) {
                LinkedHashMap<Integer, EntityHitResult> result = new LinkedHashMap<>();
                for (SubmarinePartEntity part : parts) {
                        BawaBox region = part.region();
                        // With blocksFromInside false, a trajectory starting inside a collider
                        // does not hit it.
                        if (!blocksFromInside && region.contains(from))
                                continue;
                        Optional<Vec3> hit = region.clip(from, to);
                        // The margin is tried only after an exact clip misses, so an exact hit is
                        // never moved to the surface.
                        if (hit.isEmpty() && margin > 0)
                                hit = region.clip(from, to, margin).flatMap(candidate -> {
                                        // The widened hit is projected onto the box surface, and
                                        // that surface point is reported.
                                        Vec3 surface = region.closestPoint(candidate);
                                        BlockHitResult block = shooter.level().clipIncludingBorder(
                                                        new ClipContext(candidate, surface, style, ClipContext.Fluid.NONE, shooter));
                                        // A block between the widened hit and the hull surface stops the hit.
                                        if (block.getType() != HitResult.Type.MISS
                                                        && candidate.distanceToSqr(block.getLocation()) + 1.0e-6 < candidate.distanceToSqr(surface))
                                                return Optional.empty();
                                        return Optional.of(surface);
                                });
                        if (hit.isEmpty())
                                continue;
                        EntityHitResult candidate = new EntityHitResult(part.getParent(), hit.get());
                        EntityHitResult previous = result.get(part.getParent().getId());
                        // Keeps only the nearest part hit per vehicle; ties keep the earlier part.
                        if (previous == null || from.distanceToSqr(candidate.getLocation()) < from.distanceToSqr(previous.getLocation()))
                                result.put(part.getParent().getId(), candidate);
                }
                // Order follows the first part of each vehicle that was hit, not distance.
                return new ArrayList<>(result.values());
        }
}
