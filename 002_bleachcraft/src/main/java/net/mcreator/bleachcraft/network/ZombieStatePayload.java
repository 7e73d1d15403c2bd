/*
 * Carries either a caster's or a tracker's view of zombie state to the client: the master entity
 * id, summoned and stored counts, the game time and a bounded list of per-zombie entries. Both
 * sides normalise through the canonical constructor: negatives are clamped, a null scope becomes
 * TRACKER, null entries are dropped, and the list is cut to MAX_ENTRIES and made immutable. On the
 * wire, masterId and each lifeLeft are shifted up by one so -1 goes out as varint 0, and each
 * entry's three booleans are packed into one byte.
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
 * Zombie state for the client, in one of two scopes: {@link Scope#CASTER}
 * or {@link Scope#TRACKER}. Carries the master's id, summoned and stored
 * counts, and up to {@link #MAX_ENTRIES} per-zombie entries.
 */
public record ZombieStatePayload(
		Scope scope,
		/** -1 when there is none. */
		int masterId,
		int summoned,
		int stored,
		long gameTime,
		List<Entry> entries
) implements CustomPacketPayload {

	/**
	 * Sent as its ordinal byte, so the constant order is part of the wire format.
	 */
	public enum Scope {
		CASTER,
		TRACKER
	}

	/** Most entries a payload carries; the reader refuses more. */
	public static final int MAX_ENTRIES = 16;

	public static final Type<ZombieStatePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "zombie_state"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ZombieStatePayload> STREAM_CODEC = CustomPacketPayload
			.codec(ZombieStatePayload::write, ZombieStatePayload::new);

	public ZombieStatePayload {
		scope = scope == null ? Scope.TRACKER : scope;
		masterId = Math.max(-1, masterId);
		summoned = Math.max(0, summoned);
		stored = Math.max(0, stored);
		gameTime = Math.max(0L, gameTime);
		// Null entries are skipped without counting toward the limit, so 20 entries with one null
		// among the first few keep the first 16 non-null ones.
		List<Entry> clean = new java.util.ArrayList<>();
		if (entries != null) {
			for (Entry e : entries) {
				if (clean.size() >= MAX_ENTRIES)
					break;
				if (e == null)
					continue;
				clean.add(e);
			}
		}
		entries = List.copyOf(clean);
	}

	private ZombieStatePayload(RegistryFriendlyByteBuf buffer) {
		// The arguments are evaluated left to right, which matches the order in which write emits
		// the fields.
		this(
				ZombieCuePayload.enumOf(Scope.values(), buffer.readByte(), Scope.TRACKER),
				buffer.readVarInt() - 1,
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarLong(),
				readEntries(buffer));
	}

	private static List<Entry> readEntries(RegistryFriendlyByteBuf buffer) {
		int n = buffer.readVarInt();
		// A count outside 0..16 throws, rejecting the whole payload instead of allocating for an
		// unbounded list.
		if (n < 0 || n > MAX_ENTRIES)
			throw new IllegalArgumentException("Zombie state: " + n + " entries");
		List<Entry> out = new java.util.ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			int id = buffer.readVarInt();
			int flags = buffer.readByte();
			// Bit 0 is tint, bit 1 player and bit 2 mode; lifeLeft is read after the flags and
			// shifted back down by one.
			out.add(new Entry(id, (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, buffer.readVarInt() - 1));
		}
		return out;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(scope.ordinal());
		buffer.writeVarInt(masterId + 1);
		buffer.writeVarInt(summoned);
		buffer.writeVarInt(stored);
		buffer.writeVarLong(gameTime);
		buffer.writeVarInt(entries.size());
		for (Entry e : entries) {
			buffer.writeVarInt(e.entityId());
			buffer.writeByte((e.tint() ? 1 : 0) | (e.player() ? 2 : 0) | (e.mode() ? 4 : 0));
			// A lifeLeft below -1 is raised to -1 before the shift so the varint stays
			// non-negative: -5 is sent as 0 and read back as -1.
			buffer.writeVarInt(Math.max(-1, e.lifeLeft()) + 1);
		}
	}

	public static void handle(ZombieStatePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> ZombieClientBridge.deliver(
				"net.mcreator.bleachcraft.client.zombie.ZombieClient", ZombieStatePayload.class, payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/** One zombie: its flags travel packed into one byte, lifeLeft shifted by one. */
	public record Entry(int entityId, boolean tint, boolean player, boolean mode, int lifeLeft) {
	}
}
