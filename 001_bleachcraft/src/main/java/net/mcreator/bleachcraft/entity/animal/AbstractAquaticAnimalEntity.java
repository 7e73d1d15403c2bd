/*
 * Makes water-bound animals by replacing the base animal's movement and navigation. The
 * constructor installs a smooth swimming move control, navigation is created so that it plans
 * paths through water only, and underwater breathing is always on. Subclasses only supply their
 * entity type, level and AnimalDefinition.
 */
package net.mcreator.bleachcraft.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.level.Level;

/**
 * Base for the mod's fish, sharks and squids: they breathe under water, steer with a swimming
 * controller and plan paths through water only.
 */
public abstract class AbstractAquaticAnimalEntity extends AbstractBleachAnimalEntity {

    protected AbstractAquaticAnimalEntity(EntityType<? extends AbstractAquaticAnimalEntity> entityType, Level level,
                                          AnimalDefinition definition) {
        super(entityType, level, definition);
        // Turns of at most 85 degrees of pitch and 10 of yaw a tick, full speed in water and a
        // tenth of it when stranded.
        this.moveControl = new SmoothSwimmingMoveControl(this, 85, 10, 1.0F, 0.1F, true);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new WaterBoundPathNavigation(this, level);
    }

    @Override
    public boolean canBreatheUnderwater() {
        // Returning true means these animals never run out of air while submerged.
        return true;
    }
}
