/*
 * Sends one of four Daiguren Hyorinmaru cues for a caster: release, current state with a melt
 * count, end of hold, or clear. The factories fix the fields each kind does not use, and the
 * compact constructor clamps rather than rejects, so any decoded bytes produce a usable record.
 * The client side is reached by reflection on the work queue.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-to-client cue for Daiguren Hyorinmaru. */
public record DaigurenPayload(int kind, int casterId, long tick, int melted, Vec3 origin, float yaw)
		implements CustomPacketPayload {
	/** The release of the technique. */
	public static final int RELEASE = 0;
	/** The current state, with how far it has melted. */
	public static final int STATE = 1;
	/** The hold ended. */
	public static final int END = 2;
	/** Drop whatever this caster holds now. */
	public static final int CLEAR = 3;
	/**
	 * Channel identifier shared by the server sender and client receiver.
	 */
	public static final Type<DaigurenPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "daiguren"));
	public static final StreamCodec<RegistryFriendlyByteBuf, DaigurenPayload> STREAM_CODEC = CustomPacketPayload.codec(
			DaigurenPayload::write, DaigurenPayload::new);

	public DaigurenPayload {
		// Out-of-range kinds fold to the nearest valid one: 7 becomes CLEAR and -1 becomes
		// RELEASE.
		kind = Math.clamp(kind, RELEASE, CLEAR);
		// Melt count is held to 0 through 12, which also keeps it within the single byte `write`
		// uses.
		melted = Math.clamp(melted, 0, 12);
		// A null or non-finite origin becomes Vec3.ZERO, so `write` never dereferences null.
		origin = origin != null && Double.isFinite(origin.x) && Double.isFinite(origin.y) && Double.isFinite(origin.z)
				? origin : Vec3.ZERO;
		yaw = Float.isFinite(yaw) ? yaw : 0f;
	}

	private DaigurenPayload(RegistryFriendlyByteBuf buffer) {
		// Kind and melted come back as signed bytes widened to int, then pass through the clamps
		// above.
		this(buffer.readByte(), buffer.readVarInt(), buffer.readVarLong(), buffer.readByte(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat());
	}

	public static DaigurenPayload release(int casterId, long tick, Vec3 origin, float yaw) {
		return new DaigurenPayload(RELEASE, casterId, tick, 0, origin, yaw);
	}

	/**
	 * The tick passed here is the release tick, not the current one.
	 */
	public static DaigurenPayload state(int casterId, long releaseTick, int melted, Vec3 origin, float yaw) {
		return new DaigurenPayload(STATE, casterId, releaseTick, melted, origin, yaw);
	}

	public static DaigurenPayload end(int casterId, long tick) {
		// An end cue reports the full melt count of 12 and no position.
		return new DaigurenPayload(END, casterId, tick, 12, Vec3.ZERO, 0f);
	}

	/**
	 * Clear carries only the caster id; every other field is zero.
	 */
	public static DaigurenPayload clear(int casterId) {
		return new DaigurenPayload(CLEAR, casterId, 0L, 0, Vec3.ZERO, 0f);
	}

	/**
	 * Reflection failures are logged, and the cue is dropped.
	 */
	public static void handle(DaigurenPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.DaigurenClient")
						.getMethod("accept", DaigurenPayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					 | InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver the Daiguren Hyorinmaru cue", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Field order and widths (byte, varint, varlong, byte, three doubles, float) must match the
	 * buffer constructor.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(kind);
		buffer.writeVarInt(casterId);
		buffer.writeVarLong(tick);
		buffer.writeByte(melted);
		buffer.writeDouble(origin.x);
		buffer.writeDouble(origin.y);
		buffer.writeDouble(origin.z);
		buffer.writeFloat(yaw);
	}
}
