/*
 * Registers the merchant's entity type under one identifier when the registry event fires, and
 * later gives that type the human NPC attribute set so entities of it can be created. The holder
 * below only resolves once the registration has run.
 */
package net.mcreator.bleachcraft.merchant;

import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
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
 * Registers the wandering merchant entity type and its attributes.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class WanderingMerchantRegistry {

    /**
     * Shared by the holder and the registration call, so both name the same registry entry.
     */
    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("bleachcraft", "wandering_merchant");

    /**
     * Bound lazily to the type registered below; calling get before registration has bound it
     * fails.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WanderingMerchantEntity>> WANDERING_MERCHANT =
            DeferredHolder.create(Registries.ENTITY_TYPE, ID);

    private WanderingMerchantRegistry() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The 0.6 by 1.8 size matches the body box that the spawner's standable check tests.
        // noSummon keeps the type out of the summon command, so merchants arrive only through the
        // spawner's own code.
        event.register(Registries.ENTITY_TYPE, helper -> helper.register(ID,
                EntityType.Builder.of(WanderingMerchantEntity::new, MobCategory.MISC)
                        .sized(0.6f, 1.8f)
                        .clientTrackingRange(6)
                        .updateInterval(2)
                        .noSummon()
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, ID))));
    }

    /** The entity's attributes, so {@code create} can build one. */
    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Reuses the human NPC attribute set; by the time this event fires, registration has
        // already bound the holder.
        event.put(WANDERING_MERCHANT.get(), HumanNpcEntity.createAttributes().build());
    }
}
