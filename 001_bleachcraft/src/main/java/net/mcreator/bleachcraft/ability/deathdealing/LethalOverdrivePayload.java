/*
 * Carries the timeline of one caster's Lethal Overdrive to clients: start and end times, yaw, a
 * giant burst time and point, and up to 32 balls, each with size, launch point and time, target
 * id, and burst point and time. Received payloads are kept in a map by caster id, where latest
 * reads them and forget removes them. A newer payload for the same caster replaces the old one.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LethalOverdrivePayload(int casterId, long startTime, long endTime, float yaw, long giantBurstTime, double gx, double gy, double gz, List<Ball> balls) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<LethalOverdrivePayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "lethal_overdrive"));
	public static final StreamCodec<RegistryFriendlyByteBuf, LethalOverdrivePayload> STREAM_CODEC =
			CustomPacketPayload.codec(LethalOverdrivePayload::write, LethalOverdrivePayload::read);
	/**
	 * The ball cap is applied both when a payload is built and when a count is read from the
	 * buffer.
	 */
	private static final int MAX_BALLS = 32;
	private static final Map<Integer, LethalOverdrivePayload> LATEST = new ConcurrentHashMap<>();

	public record Ball(int index, float size, long launchTime, double ax, double ay, double az,
			int targetId, long burstTime, double bx, double by, double bz) {}

	public LethalOverdrivePayload {
		// A null list becomes empty; a longer list keeps only its first 32 balls, copied into an
		// unmodifiable list.
		balls = balls == null ? List.of() : List.copyOf(balls.subList(0, Math.min(MAX_BALLS, balls.size())));
	}

	public static LethalOverdrivePayload latest(int casterId) { return LATEST.get(casterId); }
	public static void forget(int casterId) { LATEST.remove(casterId); }

	private static LethalOverdrivePayload read(RegistryFriendlyByteBuf b) {
		int entity = b.readVarInt(); long start = b.readLong(), end = b.readLong();
		float yaw = b.readFloat(); long giant = b.readLong(); double gx = b.readDouble(), gy = b.readDouble(), gz = b.readDouble();
		// The count read from the buffer is capped at 32 before the list is sized and filled.
		int count = Math.min(MAX_BALLS, b.readVarInt()); List<Ball> balls = new ArrayList<>(count);
		for (int i = 0; i < count; i++)
			balls.add(new Ball(b.readVarInt(), b.readFloat(), b.readLong(), b.readDouble(), b.readDouble(), b.readDouble(), b.readInt(), b.readLong(), b.readDouble(), b.readDouble(), b.readDouble()));
		return new LethalOverdrivePayload(entity, start, end, yaw, giant, gx, gy, gz, balls);
	}

	private void write(RegistryFriendlyByteBuf b) {
		b.writeVarInt(casterId); b.writeLong(startTime); b.writeLong(endTime); b.writeFloat(yaw);
		b.writeLong(giantBurstTime); b.writeDouble(gx); b.writeDouble(gy); b.writeDouble(gz); b.writeVarInt(balls.size());
		for (Ball v : balls) {
			b.writeVarInt(v.index()); b.writeFloat(v.size()); b.writeLong(v.launchTime());
			b.writeDouble(v.ax()); b.writeDouble(v.ay()); b.writeDouble(v.az()); b.writeInt(v.targetId());
			b.writeLong(v.burstTime()); b.writeDouble(v.bx()); b.writeDouble(v.by()); b.writeDouble(v.bz());
		}
	}

	public static void handle(LethalOverdrivePayload payload, IPayloadContext context) {
		// The store is queued work, and the concurrent map lets it be read safely from other
		// threads.
		context.enqueueWork(() -> LATEST.put(payload.casterId(), payload));
	}

	@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
