package net.mcreator.bleachcraft.client.network;

import net.mcreator.bleachcraft.network.ClientPlayReceiverOwnership;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-only helper that resolves the receiving player for attachment sync payloads.
 */
public final class ClientAttachmentSyncReceiver {

    private ClientAttachmentSyncReceiver() {
    }

    /**
     * Resolve the local client player whose attachment this sync frame targets, or
     * {@code null} (drop) when the payload did not arrive on a client play listener, there
     * is no local player, or {@link ClientPlayReceiverOwnership} cannot prove the receiver.
     */
    public static Player resolve(IPayloadContext context) {
        // Any listener other than the client play listener yields null, so the frame is dropped.
        if (!(context.listener() instanceof ClientPacketListener clientListener))
            return null;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null)
            return null;
        // Both the listener's and the player's connection and level are passed separately so
        // ClientPlayReceiverOwnership can compare them. This method checks only the listener type
        // and that a player exists.
        return ClientPlayReceiverOwnership.resolve(clientListener, player.connection, player, minecraft.level,
                player.level(), clientListener.getLevel(), clientListener.getConnection().isConnected());
    }
}
