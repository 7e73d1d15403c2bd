/*
 * Creates one animal of each definition on the overworld without adding it to the level. It then
 * checks the animal's navigation and breathing against the definition's aquatic flag.
 */
package net.mcreator.bleachcraft.entity.animal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.registry.BleachAnimals;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;

import org.junit.jupiter.api.Test;

class AquaticAnimalsTest {
    @Test
    void fishSharksAndSquidsSwimOnWaterPathsAndBreatheUnderWater() {
        ServerHost host = ServerHost.get();
        host.onServer(() -> check(host.overworld()));
    }

    private static void check(ServerLevel level) {
        for (AnimalDefinition definition : AnimalDefinition.values()) {
            AbstractBleachAnimalEntity animal = BleachAnimals.TYPES.get(definition).get().create(level, EntitySpawnReason.COMMAND);
            // Aquatic animals must have water-bound navigation and must breathe underwater. The
            // others must only not breathe underwater; their navigation is not checked animal by
            // animal.
            if (definition.aquatic()) {
                assertInstanceOf(WaterBoundPathNavigation.class, animal.getNavigation(), definition.name());
                assertTrue(animal.canBreatheUnderwater(), definition.name());
            } else {
                assertFalse(animal.canBreatheUnderwater(), definition.name());
            }
        }
        // The bear alone is checked for ground navigation, as the land counterpart of the
        // water-bound check above.
        assertInstanceOf(GroundPathNavigation.class,
                BleachAnimals.BEAR.get().create(level, EntitySpawnReason.COMMAND).getNavigation());
    }
}
