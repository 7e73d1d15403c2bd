/*
 * Sends a snapshot of up to 32 domes for one dimension to the client. There, handle forwards it on
 * the main thread, by reflection, to a client class's static accept method. Each Dome is a flat
 * record of position, timing, colour, owner and radius values. write and read handle these in one
 * fixed field order, so adding or reordering a field needs the same change in both. The compact
 * constructor caps the list and read caps the decoded count, so a payload never holds more than
 * MAX_DOMES entries.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GiftBereichDomePayload(String dimension, List<GiftBereichDomePayload.Dome> domes) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<GiftBereichDomePayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "gift_bereich_domes"));
	public static final StreamCodec<RegistryFriendlyByteBuf, GiftBereichDomePayload> STREAM_CODEC = CustomPacketPayload
			.codec(GiftBereichDomePayload::write, GiftBereichDomePayload::read);
	/**
	 * Upper bound on domes per payload, applied both when building the record and when decoding
	 * it.
	 */
	private static final int MAX_DOMES = 32;

	public record Dome(int id, double x, double y, double z, long startTime, float yaw, int bloomColor, int reiatsu,
			int outputLevel, long outputTime, long deathTime, long endTime, UUID owner,
			long overdriveStart, long overdriveEnd, float radius) {
	}

	public GiftBereichDomePayload {
		dimension = dimension == null ? "" : dimension;
		// A null list becomes empty. Otherwise only the first 32 entries are kept, in an
		// unmodifiable copy, so a list of 40 domes carries 32.
		domes = domes == null ? List.of() : List.copyOf(domes.subList(0, Math.min(MAX_DOMES, domes.size())));
	}

	private static GiftBereichDomePayload read(RegistryFriendlyByteBuf input) {
		// The 256-character limit matches the one passed to writeUtf in write.
		String dimension = input.readUtf(256);
		// A negative decoded count makes the loop run zero times and yields no domes.
		int count = Math.min(MAX_DOMES, input.readVarInt());
		List<Dome> domes = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			// Arguments are read in Dome component order, mirroring write. The owner UUID is read
			// only when the boolean before it is true; otherwise owner is null.
			domes.add(new Dome(input.readVarInt(), input.readDouble(), input.readDouble(), input.readDouble(),
					input.readVarLong(), input.readFloat(), input.readInt(), input.readInt(), input.readVarInt(),
					input.readLong(), input.readLong(), input.readLong(), input.readBoolean() ? input.readUUID() : null,
					input.readLong(), input.readLong(), input.readFloat()));
		}
		return new GiftBereichDomePayload(dimension, domes);
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeUtf(dimension, 256);
		output.writeVarInt(domes.size());
		for (Dome dome : domes) {
			output.writeVarInt(dome.id());
			output.writeDouble(dome.x());
			output.writeDouble(dome.y());
			output.writeDouble(dome.z());
			// startTime and outputLevel are clamped at 0 before variable-length encoding, so a
			// startTime of -1 arrives as 0. The fixed-width long fields keep negative values as
			// they are.
			output.writeVarLong(Math.max(0, dome.startTime()));
			output.writeFloat(dome.yaw());
			output.writeInt(dome.bloomColor());
			output.writeInt(dome.reiatsu());
			output.writeVarInt(Math.max(0, dome.outputLevel()));
			output.writeLong(dome.outputTime());
			output.writeLong(dome.deathTime());
			output.writeLong(dome.endTime());
			// This presence flag is how a null owner round-trips as null.
			output.writeBoolean(dome.owner() != null);
			if (dome.owner() != null)
				output.writeUUID(dome.owner());
			output.writeLong(dome.overdriveStart());
			output.writeLong(dome.overdriveEnd());
			output.writeFloat(dome.radius());
		}
	}

	public static void handle(GiftBereichDomePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// The client class and its static accept method are resolved by name at delivery
				// time. Any lookup or invocation failure is logged, and the snapshot is dropped.
				Class.forName("net.mcreator.bleachcraft.client.deathdealing.GiftBereichRemoteDomes")
						.getMethod("accept", GiftBereichDomePayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					 | InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver the Gift Bereich dome snapshot", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
