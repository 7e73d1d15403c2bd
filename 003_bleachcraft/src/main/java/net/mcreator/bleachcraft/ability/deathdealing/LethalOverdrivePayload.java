/*
 * Carries one Lethal Overdrive cast from sender to receiver: caster entity id, time window, yaw,
 * the giant burst time and position, and up to 32 balls, each with a size, launch time and anchor,
 * target id, burst time and burst position. write and read handle the fields in the same fixed
 * order, and any change to one must be mirrored in the other. On receipt, handle stores the
 * payload in LATEST on the main thread, replacing any earlier one for that caster. latest, forget
 * and clearAll let the receiving side query and drop what is stored.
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

/** Snapshot of one Lethal Overdrive cast; the latest one per caster is kept on the receiving side. */
public record LethalOverdrivePayload(int casterId, long startTime, long endTime, float yaw,
		long giantBurstTime, double gx, double gy, double gz,
		List<Ball> balls) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<LethalOverdrivePayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "lethal_overdrive"));

	public static final StreamCodec<RegistryFriendlyByteBuf, LethalOverdrivePayload> STREAM_CODEC =
			CustomPacketPayload.codec(LethalOverdrivePayload::write, LethalOverdrivePayload::read);

	/**
	 * Caps both the constructor and the decoded count, so write never sends more balls than read
	 * will accept.
	 */
	private static final int MAX_BALLS = 32;
	private static final Map<Integer, LethalOverdrivePayload> LATEST = new ConcurrentHashMap<>();

	public record Ball(int index, float size, long launchTime, double ax, double ay, double az,
			int targetId, long burstTime, double bx, double by, double bz) {
	}

	/**
	 * A null list becomes empty, and a longer list is cut to its first 32 and copied into an
	 * immutable list, so balls.size() in write matches what follows.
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
		int casterId = buffer.readVarInt();
		long start = buffer.readLong();
		long end = buffer.readLong();
		float yaw = buffer.readFloat();
		long giant = buffer.readLong();
		double gx = buffer.readDouble();
		double gy = buffer.readDouble();
		double gz = buffer.readDouble();
		// The count is a VarInt, matching writeVarInt(balls.size()) in write.
		int count = Math.min(MAX_BALLS, buffer.readVarInt());
		List<Ball> balls = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Java evaluates arguments left to right, so these reads follow the Ball parameter
			// order, which is also the order write uses. targetId is a fixed 4-byte int to match
			// writeInt.
			balls.add(new Ball(buffer.readVarInt(), buffer.readFloat(), buffer.readLong(),
					buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
					buffer.readInt(), buffer.readLong(),
					buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
		}
		return new LethalOverdrivePayload(casterId, start, end, yaw, giant, gx, gy, gz, balls);
	}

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
		// enqueueWork moves the store onto the main thread. A newer payload for the same caster id
		// overwrites the old one.
		context.enqueueWork(() -> LATEST.put(payload.casterId(), payload));
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void clearAll() {
		LATEST.clear();
	}
}
