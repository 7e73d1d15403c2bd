/*
 * Lists the stored zombie records a caster can choose from, with each record's name, face string,
 * health and cooldown, plus the summoned count and reopenTicks. The server builds it, and send
 * delivers it to that one player; on the client the handler passes it by class name to
 * ZombieClientBridge. Both the record and each Entry clamp their fields in their canonical
 * constructors, and the reader caps the entry count and string lengths, so a decoded payload keeps
 * the same bounds as a built one.
 */
package net.mcreator.bleachcraft.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The entries of a caster's zombie wheel, composed on the server and sent
 * to that caster alone.
 */
public record ZombieWheelPayload(
		List<Entry> entries,
		int summoned,
		int reopenTicks
) implements CustomPacketPayload {

	/** The wire reads this many and refuses a mouthful past it. */
	public static final int MAX_ENTRIES = 10;

	public static final Type<ZombieWheelPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "zombie_wheel"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ZombieWheelPayload> STREAM_CODEC = CustomPacketPayload
			.codec(ZombieWheelPayload::write, ZombieWheelPayload::new);

	/**
	 * Entries with a null recordId are skipped because write reads its bits; once ten are kept,
	 * the rest are dropped.
	 */
	public ZombieWheelPayload {
		List<Entry> clean = new java.util.ArrayList<>();
		if (entries != null) {
			for (Entry e : entries) {
				if (clean.size() >= MAX_ENTRIES)
					break;
				if (e == null || e.recordId() == null)
					continue;
				clean.add(e);
			}
		}
		entries = List.copyOf(clean);
		summoned = Math.max(0, summoned);
		reopenTicks = Math.max(0, reopenTicks);
	}

	private ZombieWheelPayload(RegistryFriendlyByteBuf buffer) {
		// Entries come first, then summoned and reopenTicks, matching write's order; writing them
		// in any other order would misread every field.
		this(readEntries(buffer), buffer.readVarInt(), buffer.readVarInt());
	}

	private static List<Entry> readEntries(RegistryFriendlyByteBuf buffer) {
		int n = buffer.readVarInt();
		// A count outside 0..10 throws and fails the decode of the whole packet.
		if (n < 0 || n > MAX_ENTRIES)
			throw new IllegalArgumentException("Zombie wheel: " + n + " entries");
		List<Entry> out = new java.util.ArrayList<>(n);
		for (int i = 0; i < n; i++)
			out.add(new Entry(new UUID(buffer.readLong(), buffer.readLong()),
					buffer.readUtf(Entry.MAX_NAME), buffer.readUtf(Entry.MAX_FACE),
					buffer.readFloat(), buffer.readFloat(), buffer.readVarInt()));
		return out;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entries.size());
		for (Entry e : entries) {
			buffer.writeLong(e.recordId().getMostSignificantBits());
			buffer.writeLong(e.recordId().getLeastSignificantBits());
			buffer.writeUtf(e.name(), Entry.MAX_NAME);
			buffer.writeUtf(e.face(), Entry.MAX_FACE);
			buffer.writeFloat(e.hp());
			buffer.writeFloat(e.maxHp());
			buffer.writeVarInt(e.cooldownTicks());
		}
		buffer.writeVarInt(summoned);
		buffer.writeVarInt(reopenTicks);
	}

	public static void send(ServerPlayer caster, ZombieWheelPayload payload) {
		if (caster != null && caster.connection != null && payload != null)
			PacketDistributor.sendToPlayer(caster, payload);
	}

	public static void handle(ZombieWheelPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> ZombieClientBridge.deliver(
				"net.mcreator.bleachcraft.client.zombie.ZombieWheelScreen", ZombieWheelPayload.class, payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * One wheel slot; its constructor turns null strings into empty ones and NaN, infinite or
	 * negative health into 0.
	 */
	public record Entry(
			UUID recordId,
			String name,
			String face,
			float hp,
			float maxHp,
			int cooldownTicks
	) {
		/** Clipped to the same bounds {@code readUtf} enforces. */
		public static final int MAX_NAME = 64;
		public static final int MAX_FACE = 512;

		public Entry {
			name = clip(name, MAX_NAME);
			face = clip(face, MAX_FACE);
			hp = Float.isFinite(hp) ? Math.max(0F, hp) : 0F;
			maxHp = Float.isFinite(maxHp) ? Math.max(0F, maxHp) : 0F;
			// A negative cooldown becomes 0, so the varint written for it is never negative.
			cooldownTicks = Math.max(0, cooldownTicks);
		}
	}

	/**
	 * Cuts by UTF-16 char count, so a 70-char name keeps its first 64 chars; this keeps the
	 * strings within the lengths that writeUtf and readUtf are given.
	 */
	private static String clip(String s, int max) {
		String v = s == null ? "" : s;
		return v.length() > max ? v.substring(0, max) : v;
	}
}
