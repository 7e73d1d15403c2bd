package net.mcreator.bleachcraft.racetag;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The roster of online players and their server-resolved {@link RaceTag}. The server pushes it when
 * the roster changes and to a player on join; the client keeps the latest copy.
 */
public record RaceRosterPayload(Map<UUID, RaceTag> tags) implements CustomPacketPayload {
	public static final Type<RaceRosterPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "race_roster"));

	public static final StreamCodec<RegistryFriendlyByteBuf, RaceRosterPayload> STREAM_CODEC =
			CustomPacketPayload.codec(RaceRosterPayload::write, RaceRosterPayload::read);

	/** Upper bound on the number of entries read from the wire. */
	private static final int MAX_PLAYERS = 4096;

	public RaceRosterPayload {
		// A null map becomes empty. Map.copyOf makes the roster immutable, so it can be shared
		// across threads and read without locking, and it throws on null keys or values.
		tags = tags == null ? Map.of() : Map.copyOf(tags);
	}

	private static RaceRosterPayload read(RegistryFriendlyByteBuf buffer) {
		// The count is capped so a corrupt or oversized length cannot pre-size a huge map or drive
		// a long loop.
		int count = Math.min(MAX_PLAYERS, buffer.readVarInt());
		Map<UUID, RaceTag> tags = new HashMap<>(count);
		for (int i = 0; i < count; i++) {
			UUID id = UUIDUtil.STREAM_CODEC.decode(buffer);
			// One signed byte per tag, so ordinals of 128 or more read back negative. byOrdinal
			// turns any out-of-range value into LOST_SOUL.
			tags.put(id, RaceTag.byOrdinal(buffer.readByte()));
		}
		return new RaceRosterPayload(tags);
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		// The field order here (count, then uuid and tag pairs) must match read.
		buffer.writeVarInt(tags.size());
		tags.forEach((id, tag) -> {
			UUIDUtil.STREAM_CODEC.encode(buffer, id);
			buffer.writeByte(tag.ordinal());
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/** The client's current roster. Empty until the first packet lands. */
	private static volatile Map<UUID, RaceTag> clientView = Map.of();

	public static Map<UUID, RaceTag> clientView() {
		return clientView;
	}

	/** Client receive handler: swap in the server's roster. */
	public static void handle(RaceRosterPayload payload, IPayloadContext context) {
		// The swap runs on the main thread. The volatile field lets other threads see the new
		// immutable map at once.
		context.enqueueWork(() -> clientView = payload.tags());
	}

	/** Drop the roster so a stale view never carries over. */
	public static void clearClient() {
		clientView = Map.of();
	}
}
