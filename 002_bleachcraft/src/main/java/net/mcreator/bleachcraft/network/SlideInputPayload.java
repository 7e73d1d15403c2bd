/*
 * A serverbound packet carrying the sender's slide request and movement axes. The constructor
 * sanitizes the axes, the codec sends a boolean and two floats, and `handle` passes the values to
 * `SmoothMovementHandler` on the main thread for server players.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.movement.SmoothMovementHandler;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SlideInputPayload(boolean wantsSlide, float forward, float strafe) implements CustomPacketPayload {

	public static final Type<SlideInputPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "slide_input"));
	public static final StreamCodec<RegistryFriendlyByteBuf, SlideInputPayload> STREAM_CODEC =
			CustomPacketPayload.codec(SlideInputPayload::write, SlideInputPayload::new);

	public SlideInputPayload(RegistryFriendlyByteBuf buf) {
		this(buf.readBoolean(), buf.readFloat(), buf.readFloat());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeBoolean(wantsSlide);
		buf.writeFloat(forward);
		buf.writeFloat(strafe);
	}

	/**
	 * Runs for decoded packets as well as locally built ones, so the server only ever sees axis
	 * values from -1 to 1.
	 */
	public SlideInputPayload {
		forward = sanitize(forward);
		strafe = sanitize(strafe);
	}

	/**
	 * Non-finite input becomes 0 and everything else is clamped. For example, NaN gives 0, 1.7
	 * gives 1 and -3 gives -1.
	 */
	private static float sanitize(float value) {
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			return 0F;
		}
		if (value > 1F) {
			return 1F;
		}
		if (value < -1F) {
			return -1F;
		}
		return value;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Any sender that is not a `ServerPlayer` is ignored.
	 */
	public static void handle(SlideInputPayload data, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player player = context.player();
			if (player instanceof ServerPlayer serverPlayer) {
				SmoothMovementHandler.handleSlideInput(serverPlayer, data.wantsSlide(), data.forward(), data.strafe());
			}
		});
	}
}
