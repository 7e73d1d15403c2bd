/*
 * Turns the shared animal base into a flyer by swapping in a flying move controller and air
 * navigation and switching gravity off.
 */
package net.mcreator.bleachcraft.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public final class OwlEntity extends AbstractBleachAnimalEntity {

    public OwlEntity(EntityType<? extends OwlEntity> entityType, Level level) {
        super(entityType, level, AnimalDefinition.OWL);
        // Flying control with a maximum turn of 20 per tick; true lets it hover in place.
        this.moveControl = new FlyingMoveControl(this, 20, true);
        // Without gravity the owl stays aloft when the controller stops pushing.
        this.setNoGravity(true);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Plans paths through open air.
        return new FlyingPathNavigation(this, level);
    }
}
