/*
 * Carries a travel-menu request from client to server: an action plus the origin and target
 * bonfire positions. The handler only routes the request; BonfireTravel.open and travel redo every
 * server-side check, such as reach, combat and visited state.
 */
package net.mcreator.bleachcraft.world.bonfire;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: the travel menu's verbs. {@code OPEN} requests the list for the origin
 * bonfire; {@code TRAVEL} asks to warp from the origin to the target bonfire.
 */
public record BonfireTravelPayload(
        Action action,
        BlockPos origin,
        BlockPos target) implements CustomPacketPayload {

    /**
     * The order matters because write sends the ordinal, so OPEN is 0 and TRAVEL is 1.
     */
    public enum Action {OPEN, TRAVEL}

    public static final CustomPacketPayload.Type<BonfireTravelPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath("bleachcraft", "bonfire_travel"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BonfireTravelPayload> STREAM_CODEC =
            CustomPacketPayload.codec(BonfireTravelPayload::write, BonfireTravelPayload::new);

    /**
     * Nulls fall back to OPEN and BlockPos.ZERO. Positions are made immutable, so a mutable
     * position passed in cannot change the payload afterwards.
     */
    public BonfireTravelPayload {
        action = action == null ? Action.OPEN : action;
        origin = origin == null ? BlockPos.ZERO : origin.immutable();
        target = target == null ? BlockPos.ZERO : target.immutable();
    }

    /**
     * Only byte 1 decodes as TRAVEL; 0 or any other value reads as OPEN.
     */
    private BonfireTravelPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readByte() == 1 ? Action.TRAVEL : Action.OPEN,
                buffer.readBlockPos(), buffer.readBlockPos());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeByte(action.ordinal());
        buffer.writeBlockPos(origin);
        buffer.writeBlockPos(target);
    }

    public static void handle(BonfireTravelPayload payload, IPayloadContext context) {
        // Runs on the server thread; a context without a server player drops the request.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player))
                return;
            if (payload.action() == Action.TRAVEL)
                BonfireTravel.travel(player, payload.origin(), payload.target());
            else
                BonfireTravel.open(player, payload.origin());
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
