/*
 * Turns a bonfire rename request into bytes on the client and back into a record on the server,
 * then runs the rename in game logic. The reading constructor and write must handle origin, target
 * and name in the same order. The record keeps no state of its own beyond the three fields.
 */
package net.mcreator.bleachcraft.world.bonfire;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/// Client -> server request to rename a bonfire: [origin] is where the player stands, [target]
/// is the bonfire to rename, [name] is the proposed name (at most 64 characters on the wire).
/// Handled by [BonfireTravel#rename].
public record BonfireRenamePayload(BlockPos origin, BlockPos target, String name) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BonfireRenamePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "bonfire_rename"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BonfireRenamePayload> STREAM_CODEC = CustomPacketPayload.codec(
            BonfireRenamePayload::write, BonfireRenamePayload::new);

    /**
     * Null positions become BlockPos.ZERO and a null name becomes "", and positions are made
     * immutable, so the handler never sees null or mutable values.
     */
    public BonfireRenamePayload {
        origin = origin == null ? BlockPos.ZERO : origin.immutable();
        target = target == null ? BlockPos.ZERO : target.immutable();
        name = name == null ? "" : name;
    }

    private BonfireRenamePayload(RegistryFriendlyByteBuf buffer) {
        // The 64-character cap here must stay equal to the one write uses, or valid names could
        // fail to decode.
        this(buffer.readBlockPos(), buffer.readBlockPos(), buffer.readUtf(64));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(origin);
        buffer.writeBlockPos(target);
        buffer.writeUtf(name, 64);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BonfireRenamePayload payload, IPayloadContext context) {
        // enqueueWork moves the rename from the network thread onto the main server thread, where
        // world data may be changed.
        context.enqueueWork(() -> {
            Player p = context.player();
            if (p instanceof ServerPlayer sp) {
                BonfireTravel.rename(sp, payload.origin(), payload.target(), payload.name());
            }
        });
    }
}
