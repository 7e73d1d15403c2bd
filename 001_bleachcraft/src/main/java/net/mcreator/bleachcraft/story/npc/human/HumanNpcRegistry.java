/*
 * Registers the bleachcraft:story_human entity type and its attribute set through two NeoForge
 * event handlers. register builds the type from HumanNpcEntity's constructor, and STORY_HUMAN,
 * created against the same ID, resolves to that registered type. attributes reads
 * STORY_HUMAN.get(), so it depends on the registration event having already run.
 */
package net.mcreator.bleachcraft.story.npc.human;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the single entity type shared by every story human, and its attributes.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HumanNpcRegistry {
    private HumanNpcRegistry() {}

    public static final Identifier ID = Identifier.fromNamespaceAndPath("bleachcraft", "story_human");

    public static final DeferredHolder<EntityType<?>, EntityType<HumanNpcEntity>> STORY_HUMAN = DeferredHolder.create(
            Registries.ENTITY_TYPE, ID);

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The hitbox is 0.6 wide by 1.8 tall, clients track the entity within 6 chunks, position
        // updates go out every 2 ticks, and noSummon keeps the type out of the summon command.
        event.register(
                Registries.ENTITY_TYPE,
                helper -> helper.register(
                        ID,
                        EntityType.Builder.of(HumanNpcEntity::new, MobCategory.MISC)
                                .sized(0.6F, 1.8F)
                                .clientTrackingRange(6)
                                .updateInterval(2)
                                .noSummon()
                                .build(ResourceKey.create(Registries.ENTITY_TYPE, ID))));
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(STORY_HUMAN.get(), HumanNpcEntity.createAttributes().build());
    }
}
