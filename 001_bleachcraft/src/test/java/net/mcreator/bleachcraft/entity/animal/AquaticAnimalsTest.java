package net.mcreator.bleachcraft.entity.animal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.mcreator.bleachcraft.registry.BleachAnimals;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.junit.jupiter.api.Test;

class AquaticAnimalsTest {
    @Test
    void fishSharksAndSquidsSwimOnWaterPathsAndBreatheUnderWater() throws Exception {
        IEventBus bus = BusBuilder.builder().build();
        BleachAnimals.ENTITY_TYPES.register(bus);
        bus.post(new RegisterEvent(Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE));
        ServerLevel level = new MinecraftServer(Files.createTempDirectory("bleachcraft_animals"), 0).overworld();
        for (AnimalDefinition definition : AnimalDefinition.values()) {
            AbstractBleachAnimalEntity animal = BleachAnimals.TYPES.get(definition).get().create(level, EntitySpawnReason.COMMAND);
            if (definition.aquatic()) {
                assertInstanceOf(WaterBoundPathNavigation.class, animal.getNavigation(), definition.name());
                assertTrue(animal.canBreatheUnderwater(), definition.name());
            } else {
                assertFalse(animal.canBreatheUnderwater(), definition.name());
            }
        }
        assertInstanceOf(GroundPathNavigation.class,
                BleachAnimals.BEAR.get().create(level, EntitySpawnReason.COMMAND).getNavigation());
    }
}
