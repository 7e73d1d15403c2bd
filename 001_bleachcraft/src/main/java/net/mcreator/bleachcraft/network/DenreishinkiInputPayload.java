/*
 * Tells the server that the player pressed a Denreishinki control, sent as one enum constant; the
 * server-side handler passes the sending player and the action to DenreishinkiService.handleInput.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.phone.DenreishinkiService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DenreishinkiInputPayload(Action action) implements CustomPacketPayload {
    /**
     * writeEnum sends the constant's ordinal, so reordering or inserting constants changes what an
     * existing value means on the other side.
     */
    public enum Action {
        TOGGLE,
        USE
    }

    public static final Type<DenreishinkiInputPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "denreishinki_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DenreishinkiInputPayload> STREAM_CODEC = CustomPacketPayload
            .codec(DenreishinkiInputPayload::write, DenreishinkiInputPayload::new);

    public DenreishinkiInputPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readEnum(Action.class));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeEnum(action);
    }

    public static void handle(DenreishinkiInputPayload payload, IPayloadContext context) {
        // Acts only when the context player is a ServerPlayer, on the main thread via enqueueWork;
        // otherwise the payload is ignored.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer serverPlayer)
                DenreishinkiService.handleInput(serverPlayer, payload.action());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
