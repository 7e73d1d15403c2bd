/*
 * Hooks into NeoForge's client-only renderer registration so the Wandering Merchant entity type is
 * drawn by the human NPC renderer, whose constructor serves as the renderer factory.
 */
package net.mcreator.bleachcraft.client.npc;

import net.mcreator.bleachcraft.merchant.WanderingMerchantRegistry;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Registers the Wandering Merchant's renderer. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class WanderingMerchantClient {

    private WanderingMerchantClient() {}

    @SubscribeEvent
    public static void registerRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        // The merchant gets no renderer of its own, so it is drawn by the same renderer class as
        // the human NPCs.
        event.registerEntityRenderer(
            WanderingMerchantRegistry.WANDERING_MERCHANT.get(),
            net.mcreator.bleachcraft.client.npc.HumanNpcRenderer::new);
    }
}
