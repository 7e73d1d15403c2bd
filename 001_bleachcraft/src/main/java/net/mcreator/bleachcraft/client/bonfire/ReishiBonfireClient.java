/*
 * Hooks the Reishi Bonfire into client rendering. register binds the bonfire block entity type to
 * ReishiBonfireRenderer, registers the glow materials and adds lights as a point-light provider.
 * The light engine then calls lights for a level, and lights emits one flickering point light for
 * each loaded bonfire in that level.
 */
package net.mcreator.bleachcraft.client.bonfire;

import java.util.function.Consumer;

import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine;
import net.mcreator.bleachcraft.client.vfx.VfxGlowMaterials;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfireBlockEntity;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfireLook;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfires;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client-only Reishi Bonfire registrations and near-field lighting. */
public final class ReishiBonfireClient {
    private ReishiBonfireClient() {}

    public static void register(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerBlockEntityRenderer(ReishiBonfires.BLOCK_ENTITY.get(), ReishiBonfireRenderer::new));
        VfxGlowMaterials.register(modBus);
        ReiatsuColoredLightEngine.addPointLightProvider(ReishiBonfireClient::lights);
    }

    static void lights(ClientLevel level, Consumer<ReiatsuColoredLightEngine.PointLight> out) {
        int rgb = 0x4FE0FF;
        // Each channel is one byte of the packed 0xRRGGBB value scaled to 0..1; for example, the
        // top byte 0x4F = 79 gives r = 79/255 ≈ 0.31.
        float r = ((rgb >> 16) & 255) / 255F;
        float g = ((rgb >> 8) & 255) / 255F;
        float b = (rgb & 255) / 255F;
        // Game time counts ticks, so dividing by 20 gives seconds at the normal tick rate.
        double seconds = level.getGameTime() / 20.0;
        for (ReishiBonfireBlockEntity bonfire : ReishiBonfireBlockEntity.CLIENT_LOADED) {
            // Removed bonfires and bonfires from another level are skipped, so only live bonfires
            // in the queried level emit light.
            if (bonfire.isRemoved() || bonfire.getLevel() != level) continue;
            // The low six bits of the packed position add one of 64 steps of 0.37 s (10 gives a
            // 3.7 s shift). The light sits 0.75 above the block's base at its centre, and its id
            // includes the packed position so each bonfire keeps a separate light.
            BlockPos pos = bonfire.getBlockPos();
            // Per-position phase offset so neighbouring bonfires don't flicker in sync
            out.accept(new ReiatsuColoredLightEngine.PointLight(
                    new Vec3(pos.getX() + 0.5, pos.getY() + 0.75, pos.getZ() + 0.5),
                    r, g, b,
                    ReishiBonfireLook.lightIntensity(seconds + (pos.asLong() & 63) * 0.37),
                    6.3F,
                    "reishi_bonfire/" + pos.asLong()));
        }
    }
}
