/*
 * Snapshot of the client's Air Walk keys, sprint flag and movement axes. The server decodes it and
 * passes it unchanged to AirWalkHandler.handleInput on the game thread for the sending server
 * player. Nothing here clamps or checks the two axes.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.movement.AirWalkHandler;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client Air Walk input: jump/descend key edges and held state, sprint and movement axes. */
public record AirWalkInputPayload(
		boolean jumpDown,
		boolean descendDown,
		boolean jumpPressed,
		boolean jumpReleased,
		boolean descendPressed,
		boolean descendReleased,
		boolean sprinting,
		float forward,
		float strafe
) implements CustomPacketPayload {
	public static final Type<AirWalkInputPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "air_walk_input"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AirWalkInputPayload> STREAM_CODEC =
			CustomPacketPayload.codec(AirWalkInputPayload::write, AirWalkInputPayload::new);

	public AirWalkInputPayload(RegistryFriendlyByteBuf buffer) {
		// The seven booleans are positional on the wire, so this read order must mirror write
		// exactly; swapping two lines in either would silently swap flags.
		this(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
				buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readFloat(), buffer.readFloat());
	}

	public static void handle(AirWalkInputPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// A context without a ServerPlayer drops the input.
			if (!(context.player() instanceof ServerPlayer player))
				return;
			// Arguments follow the record's component order, which must match handleInput's
			// parameter order.
			AirWalkHandler.handleInput(player, payload.jumpDown(), payload.descendDown(),
					payload.jumpPressed(), payload.jumpReleased(),
					payload.descendPressed(), payload.descendReleased(),
					payload.sprinting(), payload.forward(), payload.strafe());
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		// Each boolean takes one byte and each float four, so the body is 7 + 8 = 15 bytes.
		buffer.writeBoolean(jumpDown);
		buffer.writeBoolean(descendDown);
		buffer.writeBoolean(jumpPressed);
		buffer.writeBoolean(jumpReleased);
		buffer.writeBoolean(descendPressed);
		buffer.writeBoolean(descendReleased);
		buffer.writeBoolean(sprinting);
		buffer.writeFloat(forward);
		buffer.writeFloat(strafe);
	}
}
