/*
 * Forwards the slide key and two movement axes to SmoothMovementHandler.handleSlideInput on the
 * server thread. The compact constructor runs sanitize on both axes. It does so for payloads built
 * in code and for those decoded by the buffer constructor, so the handler never receives values
 * outside the clamped range. On the wire the payload is one boolean followed by two floats, and
 * reading and writing must keep that order.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.movement.SmoothMovementHandler;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client to server: the slide key state together with the raw movement
 * input, each axis clamped to [-1, 1] (non-finite values become 0).
 */
public record SlideInputPayload(boolean wantsSlide, float forward, float strafe) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SlideInputPayload> TYPE = new CustomPacketPayload.Type<>(Identifier
            .fromNamespaceAndPath("bleachcraft", "slide_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SlideInputPayload> STREAM_CODEC = CustomPacketPayload
            .codec(SlideInputPayload::write, SlideInputPayload::new);

    public SlideInputPayload {
        // Runs before the record fields are assigned, so the accessors only ever return sanitized
        // values.
        forward = sanitize(forward);
        strafe = sanitize(strafe);
    }

    public SlideInputPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readBoolean(), buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(SlideInputPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Skips anything not sent by a ServerPlayer.
            if (context.player() instanceof ServerPlayer player)
                SmoothMovementHandler.handleSlideInput(player, payload.wantsSlide(), payload.forward(),
                        payload.strafe());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(wantsSlide);
        buffer.writeFloat(forward);
        buffer.writeFloat(strafe);
    }

    /**
     * Clamps to [-1, 1]: 1.7 becomes 1.0, -3 becomes -1.0 and 0.4 stays 0.4.
     */
    private static float sanitize(float value) {
        // NaN must be caught here because every comparison with NaN is false, so the range check
        // below would let it through unchanged.
        if (Float.isNaN(value) || Float.isInfinite(value))
            return 0.0F;
        return value > 1.0F ? 1.0F : value < -1.0F ? -1.0F : value;
    }
}
