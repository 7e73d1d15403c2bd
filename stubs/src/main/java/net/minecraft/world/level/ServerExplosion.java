// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * An explosion on the server. It breaks (if its interaction does) the blocks within its radius whose explosion
 * resistance is below the blast left at their distance, and hurts and pushes the entities within twice its radius;
 * the detonate event may take entities and blocks off both lists first. Every entity counts as in full view; no fire is
 * lit.
 */
public class ServerExplosion implements Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final Vec3 center;
    private final float radius;
    private final BlockInteraction blockInteraction;

    public ServerExplosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator, Vec3 center,
            float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, source);
        this.damageCalculator = damageCalculator != null ? damageCalculator : new ExplosionDamageCalculator();
        this.center = center;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    @Override
    public Vec3 center() {
        return center;
    }

    @Override
    public float radius() {
        return radius;
    }

    @Override
    public Entity getDirectSourceEntity() {
        return source;
    }

    public Level level() {
        return level;
    }

    /** Runs the explosion unless the start event cancels it. */
    public void explode() {
        if (EventHooks.onExplosionStart(level, this)) {
            return;
        }
        List<BlockPos> blocks = blockInteraction == BlockInteraction.DESTROY ? calculateExplodedPositions() : new ArrayList<>();
        hurtEntities(blocks);
        for (BlockPos pos : blocks) {
            if (level instanceof ServerLevel server) {
                level.getBlockState(pos).onExplosionHit(server, pos, this, (stack, at) -> Block.popResource(server, at, stack));
            } else {
                level.destroyBlock(pos, true, source);
            }
        }
    }

    private List<BlockPos> calculateExplodedPositions() {
        List<BlockPos> blocks = new ArrayList<>();
        int reach = (int) Math.ceil(radius);
        BlockPos origin = BlockPos.containing(center.x, center.y, center.z);
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    BlockPos pos = origin.offset(x, y, z);
                    double distance = Vec3.atCenterOf(pos).distanceTo(center);
                    BlockState state = level.getBlockState(pos);
                    // Each block is judged alone and without randomness. The game instead casts
                    // rays from the centre, and every block a ray passes weakens it, so blocks
                    // behind resistant ones can survive there but not here.
                    if (distance <= radius && !state.isAir() && state.getBlock().getExplosionResistance() < (radius - distance) * 4.0) {
                        blocks.add(pos);
                    }
                }
            }
        }
        return blocks;
    }

    private void hurtEntities(List<BlockPos> blocks) {
        double reach = radius * 2.0;
        List<Entity> entities = new ArrayList<>(level.getEntities(source, new AABB(center, center).inflate(reach + 1.0)));
        entities.removeIf(entity -> entity.distanceToSqr(center) > reach * reach || !damageCalculator.shouldDamageEntity(this, entity));
        EventHooks.onExplosionDetonate(level, this, entities, blocks);
        for (Entity entity : entities) {
            if (level instanceof ServerLevel server) {
                entity.hurtServer(server, damageSource, damageCalculator.getEntityDamageAmount(this, entity, 1.0F));
            }
            Vec3 away = entity.position().subtract(center);
            // Knockback falls off linearly over twice the radius. The game also scales it by how
            // much of the entity the blast sees and by a living entity's explosion knockback
            // resistance, and aims it at the eyes rather than the feet.
            double strength = (1.0 - Math.sqrt(entity.distanceToSqr(center)) / reach) * damageCalculator.getKnockbackMultiplier(entity);
            if (away.lengthSqr() > 1.0E-8) {
                entity.push(away.normalize().scale(strength));
            }
        }
    }
}
