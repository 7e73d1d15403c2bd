/*
 * Aquatic animal from the SEA_SQUID definition that, on the client, emits glow particles each AI
 * step while glowingVariant() is true.
 */
package net.mcreator.bleachcraft.entity.animal;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class SeaSquidEntity extends AbstractAquaticAnimalEntity {

    public SeaSquidEntity(EntityType<? extends SeaSquidEntity> entityType, Level level) {
        super(entityType, level, AnimalDefinition.SEA_SQUID);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Particles are purely visual, so only the client side spawns them.
        if (this.level().isClientSide() && this.glowingVariant()) {
            // Spawns at a random point within 0.6 of the body width, with zero velocity.
            this.level().addParticle(ParticleTypes.GLOW, this.getRandomX(0.6D), this.getRandomY(),
                this.getRandomZ(0.6D), 0.0D, 0.0D, 0.0D);
        }
    }
}
