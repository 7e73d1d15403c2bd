// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision queries over blocks (and, where the getter holds them, entities). */
public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    /** The shapes of entities that a moving entity collides with; none for a getter without entities. */
    default List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        return List.of();
    }

    /** The collision shapes, in world coordinates, of the blocks the box touches. */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        int minX = (int) Math.floor(box.minX - 1.0E-7) - 1;
        int minY = (int) Math.floor(box.minY - 1.0E-7) - 1;
        int minZ = (int) Math.floor(box.minZ - 1.0E-7) - 1;
        int maxX = (int) Math.floor(box.maxX + 1.0E-7) + 1;
        int maxY = (int) Math.floor(box.maxY + 1.0E-7) + 1;
        int maxZ = (int) Math.floor(box.maxZ + 1.0E-7) + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = Math.max(minY, getMinY()); y <= Math.min(maxY, getMaxY()); y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    VoxelShape shape = state.getCollisionShape(this, pos, context);
                    if (shape.isEmpty()) {
                        continue;
                    }
                    VoxelShape moved = shape.move(x, y, z);
                    if (moved.toAabbs().stream().anyMatch(box::intersects)) {
                        shapes.add(moved);
                    }
                }
            }
        }
        return shapes;
    }

    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    default boolean noCollision(Entity entity, AABB box) {
        // The world border is not checked here; Minecraft also counts a moving entity meeting the
        // border as a collision.
        return !getBlockCollisions(entity, box).iterator().hasNext() && noEntityCollision(entity, box);
    }

    /** Whether no other entity takes the entity's space. */
    default boolean isUnobstructed(Entity entity) {
        return noEntityCollision(entity, entity.getBoundingBox());
    }

    default boolean noEntityCollision(Entity entity, AABB box) {
        return getEntityCollisions(entity, box).isEmpty();
    }
}
