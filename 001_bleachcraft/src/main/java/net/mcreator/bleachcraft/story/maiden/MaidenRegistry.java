/*
 * Registers the maiden entity type, its attributes and its two network payloads, each through a
 * static event-bus handler. MAIDEN is a deferred holder bound to MAIDEN_ID, and register()
 * supplies the actual type under that same id. attributes() reads MAIDEN.get(), so it relies on
 * that type already being registered. payloads() wires one server-to-client cue message and one
 * client-to-server action message to their static handlers.
 */
package net.mcreator.bleachcraft.story.maiden;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class MaidenRegistry {

    public static final Identifier MAIDEN_ID =
            Identifier.fromNamespaceAndPath("bleachcraft", "maiden");

    /**
     * The holder is filled in only after register() runs. Calling get() before then has nothing to
     * resolve, so read MAIDEN only from later events or gameplay code.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MaidenEntity>> MAIDEN =
            DeferredHolder.create(Registries.ENTITY_TYPE, MAIDEN_ID);

    static final String PROTOCOL = "1";

    private MaidenRegistry() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The entity is a 0.6 wide, 1.8 tall miscellaneous mob. It is tracked within 8 chunks and
        // resynced every tick, cannot be spawned with the summon command, and is immune to fire.
        event.register(Registries.ENTITY_TYPE, helper -> helper.register(MAIDEN_ID,
                EntityType.Builder.of(MaidenEntity::new, MobCategory.MISC)
                        .sized(0.6f, 1.8f)
                        .clientTrackingRange(8)
                        .updateInterval(1)
                        .noSummon()
                        .fireImmune()
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, MAIDEN_ID))));
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Every living entity type needs an attribute set before it can spawn. The set comes from
        // MaidenEntity.createAttributes().
        event.put(MAIDEN.get(), MaidenEntity.createAttributes().build());
    }

    @SubscribeEvent
    public static void payloads(RegisterPayloadHandlersEvent event) {
        // Every payload registered below through this registrar carries the version string "1".
        PayloadRegistrar registrar = event.registrar("1");
        // Cues travel from the server to the client.
        registrar.playToClient(
                MaidenCuePayload.TYPE,
                MaidenCuePayload.STREAM_CODEC,
                (payload, context) -> MaidenCuePayload.handle(payload, context));
        // Actions travel from the client back to the server, which handles them in
        // MaidenActionPayload.handle.
        registrar.playToServer(
                MaidenActionPayload.TYPE,
                MaidenActionPayload.STREAM_CODEC,
                (payload, context) -> MaidenActionPayload.handle(payload, context));
    }
}
