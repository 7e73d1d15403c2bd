/*
 * Client-only smoke for a vent. Each entity builds a fixed plume profile from its position when it
 * is constructed. particleTick, run every tick, spawns that profile's particles only on ticks the
 * profile fires, when some player is within 32 blocks and water lies above. A per-level budget
 * shared by every vent caps smoke at 32 particles per game tick.
 */
package net.mcreator.bleachcraft.block;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.registry.BleachOceanFeatures;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class HydrothermalVentBlockEntity extends BlockEntity {
    /**
     * Keyed weakly by level, so a budget does not keep an unloaded level alive.
     */
    private static final Map<Level, ParticleBudget> CLIENT_BUDGETS = new WeakHashMap<>();
    private final HydrothermalVentPlume.Profile plume;

    public HydrothermalVentBlockEntity(BlockPos pos, BlockState state) {
        super(BleachOceanFeatures.VENT_ENTITY.get(), pos, state);
        // The profile depends only on position, so a reloaded vent keeps the same rhythm and
        // direction.
        this.plume = HydrothermalVentPlume.forPosition(pos.asLong());
    }

    public static void particleTick(
            Level level,
            BlockPos pos,
            BlockState state,
            HydrothermalVentBlockEntity entity
    ) {
        long tick = level.getGameTime();
        if (!level.isClientSide() || !entity.plume.emitsAt(tick)) {
            return;
        }
        boolean visible = level.players().stream()
                .anyMatch(player -> player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5) <= 1024.0);
        if (!visible || !level.getFluidState(pos.above()).is(FluidTags.WATER)) {
            return;
        }
        // Vents ticking in the same game tick draw from one counter, so vents processed later may
        // get no particles.
        ParticleBudget budget = CLIENT_BUDGETS.computeIfAbsent(level, ignored -> new ParticleBudget());
        for (HydrothermalVentPlume.Emission emission : entity.plume.emissions(tick)) {
            // Stops at the first refusal, because the budget stays empty for the rest of this
            // tick.
            if (!budget.take(tick)) {
                break;
            }
            level.addParticle(
                    ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    pos.getX() + 0.5 + emission.offsetX(),
                    pos.getY() + 1.08,
                    pos.getZ() + 0.5 + emission.offsetZ(),
                    emission.velocityX(),
                    emission.velocityY(),
                    emission.velocityZ()
            );
        }
    }

    static final class ParticleBudget {
        /**
         * Starting at Long.MIN_VALUE makes the first call reset the count for its tick.
         */
        private long tick = Long.MIN_VALUE;
        private int emitted;

        boolean take(long now) {
            if (now != this.tick) {
                this.tick = now;
                this.emitted = 0;
            }
            // Post-increment lets calls 1 to 32 in a tick succeed and refuses the 33rd onward.
            return this.emitted++ < 32;
        }
    }
}
