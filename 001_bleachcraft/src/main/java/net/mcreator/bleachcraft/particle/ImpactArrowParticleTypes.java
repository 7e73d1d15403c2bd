/*
 * Defines a particle type built with the override-limiter flag false, which BleachParticleTypes
 * registers as impact_arrow.
 */
package net.mcreator.bleachcraft.particle;

import net.minecraft.core.particles.SimpleParticleType;

/**
 * Holds the impact arrow particle type.
 */
public final class ImpactArrowParticleTypes {

    public static final SimpleParticleType IMPACT_ARROW =
            new SimpleParticleType(false);

    private ImpactArrowParticleTypes() {
    }
}
