/*
 * Describes whether a driven player's movement is taken over, and with what facing and held keys;
 * send delivers it to that one player, and the client handler hands it by class name to
 * ZombieClientBridge. The canonical constructor clamps every field, and the byte-stream
 * constructor feeds it, so decoded values get the same cleaning as locally built ones. released
 * builds the inactive message with zero facing and no keys.
 */
package net.mcreator.bleachcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Driving state sent to a driven player: whether driving is active, until
 * when, the facing, the held movement keys as bits, and the game time.
 */
public record ZombieDrivePayload(
		boolean active,
		long until,
		float yaw,
		float pitch,
		int moveBits,
		long gameTime
) implements CustomPacketPayload {

	/**
	 * Single-bit flags combined into moveBits; all six sit in the low six bits, which is what lets
	 * write send them as one byte.
	 */
	public static final int FORWARD = 1;
	public static final int BACK = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int JUMP = 16;
	public static final int SPRINT = 32;

	public static final Type<ZombieDrivePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "zombie_drive"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ZombieDrivePayload> STREAM_CODEC = CustomPacketPayload
			.codec(ZombieDrivePayload::write, ZombieDrivePayload::new);

	public ZombieDrivePayload {
		until = Math.max(0L, until);
		yaw = Float.isFinite(yaw) ? yaw : 0F;
		// Pitch is held to -90..90 degrees; a NaN or infinite yaw or pitch becomes 0.
		pitch = Float.isFinite(pitch) ? Math.max(-90F, Math.min(90F, pitch)) : 0F;
		// Clears bits outside the six flags: 0x41 becomes 0x01 (FORWARD), and a signed byte read
		// back as -1 becomes 63.
		moveBits &= (FORWARD | BACK | LEFT | RIGHT | JUMP | SPRINT);
		gameTime = Math.max(0L, gameTime);
	}

	private ZombieDrivePayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readBoolean(), buffer.readVarLong(), buffer.readFloat(), buffer.readFloat(), buffer.readByte(),
				buffer.readVarLong());
	}

	public static ZombieDrivePayload released(long gameTime) {
		return new ZombieDrivePayload(false, 0L, 0F, 0F, 0, gameTime);
	}

	public boolean has(int bit) {
		return (moveBits & bit) != 0;
	}

	public static void send(ServerPlayer driven, ZombieDrivePayload payload) {
		// A player without a connection gets nothing, and no exception is raised.
		if (driven != null && driven.connection != null && payload != null)
			PacketDistributor.sendToPlayer(driven, payload);
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(active);
		buffer.writeVarLong(until);
		buffer.writeFloat(yaw);
		buffer.writeFloat(pitch);
		buffer.writeByte(moveBits);
		buffer.writeVarLong(gameTime);
	}

	public static void handle(ZombieDrivePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> ZombieClientBridge.deliver(
				"net.mcreator.bleachcraft.client.zombie.ZombieDriveClient", ZombieDrivePayload.class, payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
