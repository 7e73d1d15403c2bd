/*
 * Sends one boolean from client to server when Toggle Awaken is pressed. The codec writes and
 * reads only that flag. On receipt, handle queues work that takes the sender from the context and
 * passes the flag to AwakenServerHandler.onAwakenPressed, but only after the ZombieConversion
 * check passes.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.ability.zombie.ZombieConversion;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: the player pressed Toggle Awaken, with or without shift. Input from a player whose
 * input {@link ZombieConversion} drops is ignored; otherwise the server handler decides.
 */
public record AwakenTogglePayload(boolean shift) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AwakenTogglePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "awaken_toggle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AwakenTogglePayload> STREAM_CODEC =
            CustomPacketPayload.codec(AwakenTogglePayload::write, AwakenTogglePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public AwakenTogglePayload(RegistryFriendlyByteBuf buffer) {
        // The whole wire format is this single boolean, matching write.
        this(buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(shift);
    }

    public static void handle(AwakenTogglePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The pattern match drops any sender that is null or not a ServerPlayer; &&
            // short-circuits, so dropsInput only runs for a ServerPlayer.
            Player sender = context.player();
            if (sender instanceof ServerPlayer player && !ZombieConversion.dropsInput(player)) {
                AwakenServerHandler.onAwakenPressed(player, payload.shift());
            }
        });
    }
}
