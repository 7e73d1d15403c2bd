/*
 * Sends a list of slot numbers and a tick value from server to client. The compact constructor,
 * shared by the of factory and the decoder, drops null and out-of-range slots and floors until at
 * 0; write sends the count, each slot, then until, and the buffer constructor reads them back in
 * that order.
 */
package net.mcreator.bleachcraft.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Locked slots sent to the client, together with the time the lock lasts
 * until. Only slots 1 to 14 are kept, at most {@link #MAX_SLOTS} of them.
 */
public record UnderbellyLockPayload(List<Integer> slots, long until) implements CustomPacketPayload {

	public static final int MAX_SLOTS = 16;

	public static final CustomPacketPayload.Type<UnderbellyLockPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "underbelly_lock"));

	public static final StreamCodec<RegistryFriendlyByteBuf, UnderbellyLockPayload> STREAM_CODEC = CustomPacketPayload.codec(
			UnderbellyLockPayload::write, UnderbellyLockPayload::new);

	public UnderbellyLockPayload {
		List<Integer> clean = new ArrayList<>();
		// Rejected slots do not count toward MAX_SLOTS and duplicates are kept, so [0, 3, 20, 5,
		// 3] becomes [3, 5, 3].
		if (slots != null)
			for (Integer s : slots) {
				if (clean.size() >= MAX_SLOTS)
					break;
				if (s == null || s < 1 || s > 14)
					continue;
				clean.add(s);
			}
		slots = List.copyOf(clean);
		until = Math.max(0, until);
	}

	private UnderbellyLockPayload(RegistryFriendlyByteBuf buffer) {
		// readSlots must run before readVarLong because write puts the count and slots ahead of
		// until.
		this(readSlots(buffer), buffer.readVarLong());
	}

	public static UnderbellyLockPayload of(int[] slots, long until) {
		List<Integer> list = new ArrayList<>();
		if (slots != null)
			for (int s : slots)
				list.add(s);
		return new UnderbellyLockPayload(list, until);
	}

	private static List<Integer> readSlots(RegistryFriendlyByteBuf buffer) {
		int n = buffer.readVarInt();
		// A count above MAX_SLOTS fails decoding before any slot is read; a count within it may
		// still shrink once the constructor drops bad slots.
		if (n < 0 || n > MAX_SLOTS)
			throw new IllegalArgumentException("Underbelly lock: " + n + " slots");
		List<Integer> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			out.add(buffer.readVarInt());
		return out;
	}

	public static void handle(UnderbellyLockPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> UnderbellyClientBridge.deliver(
				"net.mcreator.bleachcraft.client.underbelly.UnderbellyLockClient",
				net.mcreator.bleachcraft.network.UnderbellyLockPayload.class, payload));
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(slots.size());
		for (int s : slots)
			buffer.writeVarInt(s);
		buffer.writeVarLong(until);
	}
}
