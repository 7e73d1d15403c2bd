/*
 * Sends a list of entity ids paired with fractions from server to client, where handle passes them
 * to a client meter class named by string. Both the network decoder and direct construction go
 * through the compact constructor, which drops null entries, stops after MAX_ENTRIES and rebuilds
 * each entry with its fraction clamped; entity ids are not checked.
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
 * Rei fractions per entity id, sent to the client meter. Fractions are
 * clamped to [0, 1], and at most {@link #MAX_ENTRIES} entries are kept.
 */
public record UnderbellyReiPayload(List<Entry> entries) implements CustomPacketPayload {

	public record Entry(int entityId, float fraction) {
	}

	public static final int MAX_ENTRIES = 32;

	public static final CustomPacketPayload.Type<UnderbellyReiPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "underbelly_rei"));

	public static final StreamCodec<RegistryFriendlyByteBuf, UnderbellyReiPayload> STREAM_CODEC = CustomPacketPayload.codec(
			UnderbellyReiPayload::write, UnderbellyReiPayload::new);

	public UnderbellyReiPayload {
		List<Entry> clean = new ArrayList<>();
		if (entries != null)
			for (Entry e : entries) {
				if (clean.size() >= MAX_ENTRIES)
					break;
				if (e == null)
					continue;
				// NaN and infinities become 0, and finite values are clamped, so 1.4 becomes 1 and
				// -0.2 becomes 0.
				float f = Float.isFinite(e.fraction()) ? Math.max(0, Math.min(1, e.fraction())) : 0f;
				clean.add(new Entry(e.entityId(), f));
			}
		entries = List.copyOf(clean);
	}

	private UnderbellyReiPayload(RegistryFriendlyByteBuf buffer) {
		this(readEntries(buffer));
	}

	private static List<Entry> readEntries(RegistryFriendlyByteBuf buffer) {
		int n = buffer.readVarInt();
		// The count is validated before the list is allocated or any entry is read, so a bad count
		// fails decoding outright.
		if (n < 0 || n > MAX_ENTRIES)
			throw new IllegalArgumentException("Underbelly Rei: " + n + " entries");
		List<Entry> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			out.add(new Entry(buffer.readVarInt(), buffer.readFloat()));
		return out;
	}

	public static void handle(UnderbellyReiPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> UnderbellyClientBridge.deliver(
				"net.mcreator.bleachcraft.client.underbelly.UnderbellyReiMeter",
				net.mcreator.bleachcraft.network.UnderbellyReiPayload.class, payload));
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entries.size());
		for (Entry e : entries) {
			buffer.writeVarInt(e.entityId());
			buffer.writeFloat(e.fraction());
		}
	}
}
