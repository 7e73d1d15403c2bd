package net.mcreator.bleachcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Stack count on a target from a caster, with immune and ready flags and the
 * game time at which the stacks clear.
 */
public record ZombieStacksPayload(
		/** The target's entity id, or -1. */
		int targetId,
		/** The caster's entity id, or -1. */
		int casterId,
		int stacks,
		boolean immune,
		boolean ready,
		long clearAt
) implements CustomPacketPayload {

	public static final Type<ZombieStacksPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "zombie_stacks"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ZombieStacksPayload> STREAM_CODEC = CustomPacketPayload
			.codec(ZombieStacksPayload::write, ZombieStacksPayload::new);

	public ZombieStacksPayload {
		// Both ids floor at -1. The wire adds one to each, so -1 is sent as 0.
		targetId = Math.max(-1, targetId);
		casterId = Math.max(-1, casterId);
		// Stacks are clamped to 0..10, which keeps them within the single byte they travel as.
		stacks = Math.max(0, Math.min(10, stacks));
		clearAt = Math.max(0L, clearAt);
	}

	// ids are sent shifted by one so -1 fits a varint
	private ZombieStacksPayload(RegistryFriendlyByteBuf buffer) {
		// Argument order is the wire order and matches write below.
		this(buffer.readVarInt() - 1, buffer.readVarInt() - 1, buffer.readByte(), buffer.readBoolean(),
				buffer.readBoolean(), buffer.readVarLong());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(targetId + 1);
		buffer.writeVarInt(casterId + 1);
		buffer.writeByte(stacks);
		buffer.writeBoolean(immune);
		buffer.writeBoolean(ready);
		buffer.writeVarLong(clearAt);
	}

	public static void handle(ZombieStacksPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> ZombieClientBridge.deliver(
				"net.mcreator.bleachcraft.client.zombie.ZombieClient", ZombieStacksPayload.class, payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
