/*
 * Carries a portal id from the client to the server as a single VarInt. On arrival, the handler
 * passes that id and the sending server player to DangaiPortalService.tryCompleteStaticPortalUse,
 * so the service decides whether the use goes through.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.world.DangaiPortalService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DangaiPortalUsePayload(int portalId) implements CustomPacketPayload {
    public static final Type<DangaiPortalUsePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "dangai_portal_use"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DangaiPortalUsePayload> STREAM_CODEC = CustomPacketPayload
            .codec(DangaiPortalUsePayload::write, DangaiPortalUsePayload::new);

    /**
     * Reads exactly the one VarInt that write emits; any extra field would have to be added to
     * both in the same order.
     */
    public DangaiPortalUsePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt());
    }

    /**
     * Runs on the main thread through enqueueWork; when the context player is not a ServerPlayer,
     * as on a client receiver, nothing happens.
     */
    public static void handle(DangaiPortalUsePayload message, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer serverPlayer)
                DangaiPortalService.tryCompleteStaticPortalUse(serverPlayer, message.portalId());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.portalId);
    }
}
