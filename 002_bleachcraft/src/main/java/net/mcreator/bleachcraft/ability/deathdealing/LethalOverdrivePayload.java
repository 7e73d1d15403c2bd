/*
 * Carries one caster's overdrive start and end, yaw, giant burst time and point, and up to 32
 * cascade balls from the server to clients. The codec writes and reads the fields in one fixed
 * order, and the compact constructor bounds the ball list for both sides. On receipt, handle
 * stores the payload in LATEST under the caster's entity id, where latest returns it until forget
 * or clearAll removes it.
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

/**
 * Overdrive state of a caster for client-side rendering. Clients keep only the latest payload per
 * caster; a new one replaces the previous entry.
 */
public record LethalOverdrivePayload(int casterId, long startTime, long endTime, float yaw,
		long giantBurstTime, double gx, double gy, double gz,
		List<Ball> balls) implements CustomPacketPayload {
	public static final Type<LethalOverdrivePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "lethal_overdrive"));
	public static final StreamCodec<RegistryFriendlyByteBuf, LethalOverdrivePayload> STREAM_CODEC = CustomPacketPayload
			.codec((payload, buffer) -> payload.write(buffer), LethalOverdrivePayload::read);
	/**
	 * Cap on balls kept or read; a longer list is cut to its first 32.
	 */
	private static final int MAX_BALLS = 32;
	/**
	 * Latest payload per caster entity id, filled on the game thread by handle; the concurrent map
	 * lets other threads read whole entries.
	 */
	private static final Map<Integer, LethalOverdrivePayload> LATEST = new ConcurrentHashMap<>();

	/**
	 * One ball of the cascade: its launch time and point, target entity, and burst time and point.
	 */
	public record Ball(int index, float size, long launchTime, double ax, double ay, double az,
			int targetId, long burstTime, double bx, double by, double bz) {
	}

	/**
	 * Turns null into an empty list and keeps an immutable copy of at most the first MAX_BALLS
	 * balls, so write never emits more than 32.
	 */
	public LethalOverdrivePayload {
		balls = balls == null ? List.of() : List.copyOf(balls.subList(0, Math.min(MAX_BALLS, balls.size())));
	}

	public static LethalOverdrivePayload latest(int casterId) {
		return LATEST.get(casterId);
	}

	public static void forget(int casterId) {
		LATEST.remove(casterId);
	}

	private static LethalOverdrivePayload read(RegistryFriendlyByteBuf buffer) {
		int caster = buffer.readVarInt();
		long start = buffer.readLong();
		long end = buffer.readLong();
		float yaw = buffer.readFloat();
		long giantBurst = buffer.readLong();
		double gx = buffer.readDouble();
		double gy = buffer.readDouble();
		double gz = buffer.readDouble();
		// The count is capped at MAX_BALLS before any ball entry is read.
		int count = Math.min(MAX_BALLS, buffer.readVarInt());
		List<Ball> balls = new ArrayList<>(count);
		for (int i = 0; i < count; i++)
			balls.add(new Ball(buffer.readVarInt(), buffer.readFloat(), buffer.readLong(),
					buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
					buffer.readInt(), buffer.readLong(),
					buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
		return new LethalOverdrivePayload(caster, start, end, yaw, giantBurst, gx, gy, gz, balls);
	}

	/**
	 * The field order here must match read exactly; ball indices use var-ints while target ids go
	 * as fixed ints.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(casterId);
		buffer.writeLong(startTime);
		buffer.writeLong(endTime);
		buffer.writeFloat(yaw);
		buffer.writeLong(giantBurstTime);
		buffer.writeDouble(gx);
		buffer.writeDouble(gy);
		buffer.writeDouble(gz);
		buffer.writeVarInt(balls.size());
		for (Ball b : balls) {
			buffer.writeVarInt(b.index());
			buffer.writeFloat(b.size());
			buffer.writeLong(b.launchTime());
			buffer.writeDouble(b.ax());
			buffer.writeDouble(b.ay());
			buffer.writeDouble(b.az());
			buffer.writeInt(b.targetId());
			buffer.writeLong(b.burstTime());
			buffer.writeDouble(b.bx());
			buffer.writeDouble(b.by());
			buffer.writeDouble(b.bz());
		}
	}

	public static void handle(LethalOverdrivePayload payload, IPayloadContext context) {
		// Replaces any earlier payload for the caster; the entry stays until forget or clearAll.
		context.enqueueWork(() -> LATEST.put(payload.casterId(), payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/** Drops all stored payloads. */
	public static void clearAll() {
		LATEST.clear();
	}
}
