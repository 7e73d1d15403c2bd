/*
 * Carries the bonfire waypoints of one dimension from server to client, cut down to at most 512
 * entries. It encodes and decodes through a stream codec, and on arrival hands the packet to
 * BonfireTravelNet.client on the main thread.
 */
package net.mcreator.bleachcraft.world.bonfire;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Bonfire waypoints in the client's dimension. */
public record BonfireWaypointsPayload(String dimension, List<BonfireTravelEntry> entries) implements CustomPacketPayload {
	public static final Type<BonfireWaypointsPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "bonfire_waypoints"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BonfireWaypointsPayload> STREAM_CODEC = CustomPacketPayload
			.codec(BonfireWaypointsPayload::write, BonfireWaypointsPayload::new);

	/**
	 * Null inputs become "" and an empty list. Longer lists keep only their first 512 entries, so
	 * 600 entries become 512, and List.copyOf leaves an unmodifiable copy.
	 */
	public BonfireWaypointsPayload {
		dimension = dimension == null ? "" : dimension;
		entries = entries == null ? List.of()
				: List.copyOf(entries.subList(0, Math.min(entries.size(), 512)));
	}

	private BonfireWaypointsPayload(RegistryFriendlyByteBuf buf) {
		// Decoding runs through the compact constructor, so received packets get the same null
		// handling and 512-entry cap.
		this(buf.readUtf(128), BonfireTravelListPayload.readEntries(buf));
	}

	private void write(RegistryFriendlyByteBuf buf) {
		// Reading and writing share the 128-character limit, so both sides agree on the dimension
		// string's bounds.
		buf.writeUtf(dimension, 128);
		BonfireTravelListPayload.writeEntries(buf, entries);
	}

	public static void handle(BonfireWaypointsPayload packet, IPayloadContext context) {
		context.enqueueWork(() -> BonfireTravelNet.client("waypoints", BonfireWaypointsPayload.class, packet));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
