/*
 * Carries a jump request with an omni-sprint flag and a forward/strafe input pair, and on receipt
 * passes it to SmoothMovementHandler.handleJumpInput on the main thread. Input values are bounded
 * in the compact constructor, so both decoded and locally built payloads reach the handler already
 * clamped. The handler acts only when the context player is a ServerPlayer that is not riding a
 * BawaBawaEntity.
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

public record MovementJumpPayload(
        boolean wantsOmniSprintJump,
        float forward,
        float strafe
) implements CustomPacketPayload {
    public static final Type<MovementJumpPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "movement_jump"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MovementJumpPayload> STREAM_CODEC = CustomPacketPayload.codec(
    MovementJumpPayload::write,
    MovementJumpPayload::new);

    public MovementJumpPayload {
        forward = sanitize(forward);
        strafe = sanitize(strafe);
    }

    public MovementJumpPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readBoolean(), buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(MovementJumpPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                // While the player rides a BawaBawaEntity the jump input is dropped, and
                // handleJumpInput is never called.
                if (player.getVehicle() instanceof BawaBawaEntity) return;
                SmoothMovementHandler.handleJumpInput(
                        player,
                        payload.wantsOmniSprintJump(),
                        payload.forward(),
                        payload.strafe()
                );
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(wantsOmniSprintJump);
        buffer.writeFloat(forward);
        buffer.writeFloat(strafe);
    }

    /**
     * NaN or infinite input becomes 0; finite input is clamped to [-1, 1], so 2.5 becomes 1.0 and
     * -0.3 stays -0.3.
     */
    private static float sanitize(float value) {
        if (!Float.isNaN(value) && !Float.isInfinite(value)) {
            return Math.clamp(value, -1.0F, 1.0F);
        }
        return 0.0F;
    }
}
