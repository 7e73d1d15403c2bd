/*
 * Carries a single jump press from client to server, with an omni-sprint flag and forward and
 * strafe inputs. The compact constructor clamps both inputs whether the record is built in code or
 * decoded from the network, so the server only sees values in [-1, 1]. The handler runs on the
 * main thread and passes them to SmoothMovementHandler for server players.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.movement.SmoothMovementHandler;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One-shot jump input sent by a client to the server.
 *
 * <p>The forward and strafe inputs are clamped to [-1, 1]; the server handles the jump in
 * {@link SmoothMovementHandler#handleJumpInput}.
 */
public record MovementJumpPayload(boolean wantsOmniSprintJump, float forward, float strafe)
        implements CustomPacketPayload {

    public static final Type<MovementJumpPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "movement_jump"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MovementJumpPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MovementJumpPayload::write, MovementJumpPayload::new);

    public MovementJumpPayload {
        // Also applies to the decoding constructor, so a packet carrying 5.0 or NaN arrives as 1.0
        // or 0.0.
        forward = sanitize(forward);
        strafe = sanitize(strafe);
    }

    public MovementJumpPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(MovementJumpPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a server-side player is acted on; for any other player type the packet does
            // nothing.
            if (player instanceof ServerPlayer serverPlayer) {
                // Jump input is ignored while riding a Bawa Bawa.
                if (serverPlayer.getVehicle() instanceof BawaBawaEntity) return;
                SmoothMovementHandler.handleJumpInput(serverPlayer,
                        payload.wantsOmniSprintJump(), payload.forward(), payload.strafe());
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Writes the boolean and then the two floats, the order the buffer constructor reads them
     * back.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(wantsOmniSprintJump);
        buf.writeFloat(forward);
        buf.writeFloat(strafe);
    }

    private static float sanitize(float value) {
        // This check must come first: NaN fails both range comparisons below and would otherwise
        // be returned unchanged.
        if (Float.isNaN(value) || Float.isInfinite(value)) return 0.0F;
        if (value > 1.0F) return 1.0F;
        // Example: 1.7 gives 1.0, -2.5 gives -1.0, and 0.3 stays 0.3.
        if (value < -1.0F) return -1.0F;
        return value;
    }
}
