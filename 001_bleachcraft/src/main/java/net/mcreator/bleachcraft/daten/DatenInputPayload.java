/*
 * Carries one book input from client to server: the codec writes the Action enum, and the buffer
 * constructor reads it back. handle queues the work onto the game thread and passes the action to
 * DatenService.handleInput.
 */
package net.mcreator.bleachcraft.daten;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DatenInputPayload(Action action) implements CustomPacketPayload {
    public static final Type<DatenInputPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "daten_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DatenInputPayload> STREAM_CODEC =
            CustomPacketPayload.codec(DatenInputPayload::write, DatenInputPayload::new);

    public enum Action { TOGGLE, OPEN, TURN, CLOSE }

    public DatenInputPayload(RegistryFriendlyByteBuf buf) {
        // Must read exactly what write writes, a single enum, or the rest of the stream is
        // misread.
        this(buf.readEnum(Action.class));
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeEnum(action);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DatenInputPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // Only a server-side player is acted on; for any other player the action is dropped.
            if (player instanceof ServerPlayer serverPlayer) {
                DatenService.handleInput(serverPlayer, payload.action());
            }
        });
    }
}
