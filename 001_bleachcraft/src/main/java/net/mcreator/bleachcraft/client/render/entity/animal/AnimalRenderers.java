/*
 * Registers one AnimalRenderer for every entry in BleachAnimals.TYPES when the renderer
 * registration event fires, and gives each renderer the definition that its entity type is mapped
 * to.
 */
package net.mcreator.bleachcraft.client.render.entity.animal;

import net.mcreator.bleachcraft.entity.animal.AbstractBleachAnimalEntity;
import net.mcreator.bleachcraft.entity.animal.AnimalDefinition;
import net.mcreator.bleachcraft.registry.BleachAnimals;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class AnimalRenderers {
    private AnimalRenderers() {}

    public static void register(IEventBus bus) {
        bus.addListener(AnimalRenderers::onRegisterRenderers);
    }

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        BleachAnimals.TYPES.forEach((definition, type) -> register(event, type.get(), definition));
    }

    /**
     * This generic helper captures the entity class as T, so that the EntityType and the
     * AnimalRenderer built for it share the same type parameter.
     */
    private static <T extends AbstractBleachAnimalEntity> void register(
            EntityRenderersEvent.RegisterRenderers event, EntityType<T> type, AnimalDefinition definition) {
        event.registerEntityRenderer(type, context -> new AnimalRenderer<>(context, definition));
    }
}
