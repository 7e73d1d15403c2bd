/*
 * Registers every inner-world client handler once. The inner-world water block gets the vanilla
 * water tint on the mod bus. Game-bus listeners drive the per-tick barrier and atmosphere updates,
 * the set-piece extract/submit/renderer hooks, the after-level overlays, and the fog handlers.
 * Logout clears cached client state.
 */
package net.mcreator.bleachcraft.client.inner;

import java.util.List;

import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLocator;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSources;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client entry for the inner world visuals: the water tint, the set-piece layer, the edge
 *  fog bank, the hex barrier batch, and per-arena fog/weather/Distant Horizons (atmosphere). */
public final class InnerWorldClient {
    /**
     * Guards against a second register() call adding every listener twice.
     */
    private static boolean registered;

    private InnerWorldClient() {
    }

    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;

        // Inner world water uses the vanilla water tint.
        modBus.addListener((RegisterColorHandlersEvent.BlockTintSources e) ->
                e.register(List.of(BlockTintSources.water()),
                        BleachBlocks.INNER_WORLD_WATER.get()));

        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            // Both tick steps need the client level, so nothing runs without a loaded world.
            if (mc.level != null) {
                HexBarrierBatch.tick(mc.level);
                InnerWorldAtmosphereClient.tick(mc.level);
            }
        });
        bus.addListener(SetPieceLayer::extract);
        bus.addListener(SetPieceLayer::submit);
        bus.addListener(SetPieceLayer::registerRenderer);
        bus.addListener((RenderLevelStageEvent.AfterLevel event) -> {
            MoonlitSkyLayer.afterLevel(event);
            EdgeFogBank.afterLevel(event);
            HexBarrierBatch.afterLevel(event);
        });
        bus.addListener(InnerWorldAtmosphereClient::onRenderFog);
        bus.addListener(InnerWorldAtmosphereClient::onFogColor);
        // On logout, cached set pieces, barrier data, the client arena lookup and any Distant
        // Horizons override are cleared, so the next world starts without them.
        bus.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            SetPieceLayer.clear();
            HexBarrierBatch.clear();
            InnerWorldArenaLocator.clearClient();
            InnerWorldAtmosphereClient.restore();
        });
    }
}
