/*
 * Sends a single player the mount state view, wrapped in a BawaMountStatePayload, through
 * NeoForge's packet distributor.
 */
package net.mcreator.bleachcraft.entity.bawa.mount;

import net.mcreator.bleachcraft.network.BawaMountStatePayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BawaMountNetwork {
    private BawaMountNetwork() {
    }

    public static void sendState(ServerPlayer player, BawaMountService.MountView view) {
        PacketDistributor.sendToPlayer(player, new BawaMountStatePayload(view));
    }
}
