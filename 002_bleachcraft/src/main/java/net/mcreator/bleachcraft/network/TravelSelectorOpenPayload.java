package net.mcreator.bleachcraft.network;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: a travel selector screen should open for the listed destinations.
 *
 * <p>The screen itself lives in client code (never resolved on a dedicated server);
 * it is opened reflectively from {@link #handle(TravelSelectorOpenPayload,IPayloadContext)}.
 *
 * @param token    id sent back in the reply
 * @param portal   the portal the player used
 * @param segments destinations, in screen order
 * @param places   number of places
 */
public record TravelSelectorOpenPayload(int token, int portal,
		List<Segment> segments, int places) implements CustomPacketPayload {

	/** A destination's state: open / locked / the one you are at. */
	public static final int OPEN = 0, LOCKED = 1, HERE = 2;

	/**
	 * One destination: its id and state, an optional lang key and rendered text for the
	 * reason it is locked, and its bonfire.
	 */
	public record Segment(String id, int state, String needKey,
			String needText, String bonfire) {}

	public static final Type<TravelSelectorOpenPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "travel_selector_open"));

	public static final StreamCodec<RegistryFriendlyByteBuf, TravelSelectorOpenPayload> STREAM_CODEC =
			CustomPacketPayload.codec(TravelSelectorOpenPayload::write, TravelSelectorOpenPayload::new);

	/**
	 * Shared by reader and writer. Segments past the eighth are dropped on write, not sent.
	 */
	private static final int MAX_SEGMENTS = 8;

	private TravelSelectorOpenPayload(RegistryFriendlyByteBuf buf) {
		// Wire order is token, portal, segment count and segments, then places. It must match
		// write.
		this(buf.readVarInt(), buf.readVarInt(), readSegments(buf), buf.readVarInt());
	}

	private static List<Segment> readSegments(RegistryFriendlyByteBuf buf) {
		// GOTCHA: segment counts are clamped on read too, so a hostile count cannot force
		// an unbounded allocation.
		int n = Math.min(MAX_SEGMENTS, buf.readVarInt());
		List<Segment> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			out.add(new Segment(buf.readUtf(32), buf.readVarInt(),
					buf.readUtf(96), buf.readUtf(64), buf.readUtf(96)));
		return List.copyOf(out);
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(token);
		buf.writeVarInt(portal);
		// GOTCHA: the writer clamps at the same bound as the reader.
		int n = Math.min(MAX_SEGMENTS, segments.size());
		buf.writeVarInt(n);
		for (int i = 0; i < n; i++) {
			Segment s = segments.get(i);
			// id has no null fallback, unlike the three optional strings below.
			buf.writeUtf(s.id(), 32);
			buf.writeVarInt(s.state());
			// A null optional string goes out as "", so the client reads "" where the server had
			// null. Each length bound here must equal the one in readSegments.
			buf.writeUtf(s.needKey() == null ? "" : s.needKey(), 96);
			buf.writeUtf(s.needText() == null ? "" : s.needText(), 64);
			buf.writeUtf(s.bonfire() == null ? "" : s.bonfire(), 96);
		}
		buf.writeVarInt(places);
	}

	public static void handle(TravelSelectorOpenPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// The client class is looked up by name at run time. A failure inside accept
				// arrives as InvocationTargetException, which is a ReflectiveOperationException,
				// and is logged.
				Class.forName("net.mcreator.bleachcraft.client.travel.TravelSelectorClient")
						.getMethod("accept", TravelSelectorOpenPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException e) {
				BleachcraftMod.LOGGER.warn("Failed to open the travel selector", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
