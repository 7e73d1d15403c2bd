/*
 * Wires the Halloween client features into the mod and game event buses, and opens the rewards
 * screen when a rewards payload arrives. register adds renderer and GUI-layer listeners on the mod
 * bus. It then adds game-bus listeners that draw the portal glow after the level, tick the loot
 * crate and critter helpers after each client tick, and reset all three helpers on logout.
 */
package net.mcreator.bleachcraft.client.halloween;

import net.mcreator.bleachcraft.client.menu.HalloweenRewardsScreen;
import net.mcreator.bleachcraft.client.vfx.VfxGlowMaterials;
import net.mcreator.bleachcraft.network.HalloweenRewardsPayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client bootstrap for the Halloween entities, GUI layer and portal effects. */
public final class HalloweenClient {

    /**
     * Guards register so that a second call adds no duplicate listeners; nothing resets it, so
     * registration happens at most once per run.
     */
    private static boolean registered;

    private HalloweenClient() {
    }

    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;

        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            // The raw EntityType casts let each registry entry be paired with its renderer
            // constructor.
            event.registerEntityRenderer((EntityType) BleachEntities.HALLOWEEN_PORTAL.get(), HalloweenPortalRenderer::new);
            event.registerEntityRenderer((EntityType) BleachEntities.QUINCY_LOOT_CRATE.get(), LootCrateRenderer::new);
            event.registerEntityRenderer((EntityType) BleachEntities.PORTAL_CRITTER.get(), PortalCritterRenderer::new);
        });

        modBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAboveAll(LootCrateClient.LAYER, LootCrateClient::render));
        VfxGlowMaterials.register(modBus);

        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterLevel event) -> HalloweenPortalGlow.afterLevel(event));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> LootCrateClient.tick());
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> PortalCritters.tick());
        // On logout the glow's GPU buffers are released and the critter and loot-crate state is
        // dropped, so the next world starts empty.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            HalloweenPortalGlow.close();
            PortalCritters.clear();
            LootCrateClient.logout();
        });
    }

    public static void accept(HalloweenRewardsPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Without a local player the payload is ignored and no screen opens.
        if (mc.player == null) {
            return;
        }
        mc.gui.setScreen(new HalloweenRewardsScreen(payload.souls(), payload.outfit(), payload.preview()));
    }
}
