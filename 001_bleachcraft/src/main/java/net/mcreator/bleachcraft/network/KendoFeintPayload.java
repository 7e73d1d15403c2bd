package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.ability.kendo.KendoStrike;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The sender's feint request, delivered.
 *
 * <p>The payload carries nothing: the player it applies to is taken from the packet's
 * origin, never from bytes the client supplied about itself.
 */
public record KendoFeintPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<KendoFeintPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "kendo_feint"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KendoFeintPayload> STREAM_CODEC =
            CustomPacketPayload.codec(KendoFeintPayload::write, KendoFeintPayload::new);

    /**
     * The buffer is not read, since write emits no bytes for this payload.
     */
    public KendoFeintPayload(RegistryFriendlyByteBuf ignored) {
        this();
    }

    /** Runs server-side for the sending player. */
    public static void handle(KendoFeintPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a server-side player is handled; any other sender is ignored without error.
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Runs inside enqueueWork, so the feint request is applied on the server thread, not
            // the network thread.
            KendoStrike.serverRequestFeint(player);
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // No payload fields to write — the packet's origin already names the sender.
    private void write(RegistryFriendlyByteBuf buf) {}
}
