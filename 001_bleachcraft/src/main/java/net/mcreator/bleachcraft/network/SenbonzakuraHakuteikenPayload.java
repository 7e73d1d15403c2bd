/*
 * Carries one Hakuteiken cue from server to client as a record written and read in one fixed field
 * order. Senders build it through cue or strike, and the compact constructor clamps the ints and
 * replaces bad vectors and yaw with zero. STREAM_CODEC pairs write with the buffer constructor,
 * and handle passes the decoded record on the main thread to a client class found by name.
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

/**
 * S2C: Hakuteiken cue; `kind` picks the cue: {@link #MODE}, {@link #STRIKE}
 * (one strike from `origin` towards `to`, with an optional `hit` point),
 * {@link #END} or {@link #SHATTER}. The handler forwards the payload to the
 * client-side receiver by reflection.
 */
public record SenbonzakuraHakuteikenPayload(int kind, int casterId, int castId, long tick, int at, Vec3 origin,
		float yaw, Vec3 to, Vec3 hit, boolean hasHit) implements CustomPacketPayload {

	/**
	 * The compact constructor clamps any other int into MODE..SHATTER, so 7 becomes SHATTER and -1
	 * becomes MODE.
	 */
	public static final int MODE = 0, STRIKE = 1, END = 2, SHATTER = 3;

	public static final CustomPacketPayload.Type<SenbonzakuraHakuteikenPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "senbonzakura_hakuteiken"));
	/**
	 * Encodes through write and decodes through the private buffer constructor, so both must keep
	 * the same field order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, SenbonzakuraHakuteikenPayload> STREAM_CODEC = CustomPacketPayload
			.codec((v, buf) -> v.write(buf), SenbonzakuraHakuteikenPayload::new);

	public SenbonzakuraHakuteikenPayload {
		kind = Math.clamp(kind, MODE, SHATTER);
		// A negative at becomes 0, and finite swaps a null vector or one with a NaN or infinite
		// part for Vec3.ZERO, so write never meets null.
		at = Math.max(0, at);
		origin = finite(origin);
		yaw = Float.isFinite(yaw) ? yaw : 0f;
		to = finite(to);
		hit = finite(hit);
	}

	private SenbonzakuraHakuteikenPayload(RegistryFriendlyByteBuf buf) {
		// Reads in write's order, and the result still passes through the compact constructor, so
		// decoded values are clamped the same way.
		this(buf.readByte(), buf.readVarInt(), buf.readInt(), buf.readVarLong(), buf.readVarInt(), readVec(buf),
				buf.readFloat(), readVec(buf), readVec(buf), buf.readBoolean());
	}

	public static SenbonzakuraHakuteikenPayload cue(int kind, int casterId, int castId, long tick, int at,
			Vec3 origin, float yaw) {
		// Non-strike cues send zero to and hit vectors with hasHit false.
		return new SenbonzakuraHakuteikenPayload(kind, casterId, castId, tick, at, origin, yaw, Vec3.ZERO, Vec3.ZERO,
				false);
	}

	public static SenbonzakuraHakuteikenPayload strike(int casterId, int castId, long tick, int at, Vec3 origin,
			float yaw, Vec3 to, Vec3 hit) {
		// A null hit becomes Vec3.ZERO with hasHit false, so hasHit, not hit, tells whether a hit
		// point exists.
		return new SenbonzakuraHakuteikenPayload(STRIKE, casterId, castId, tick, at, origin, yaw, to,
				hit == null ? Vec3.ZERO : hit, hit != null);
	}

	private static Vec3 finite(Vec3 v) {
		return v == null || !Double.isFinite(v.x) || !Double.isFinite(v.y) || !Double.isFinite(v.z)
				? Vec3.ZERO : v;
	}
	private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
		return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}
	private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 v) {
		buf.writeDouble(v.x);
		buf.writeDouble(v.y);
		buf.writeDouble(v.z);
	}

	public static void handle(SenbonzakuraHakuteikenPayload msg, IPayloadContext context) {
		// Runs on the main thread through enqueueWork. The client class is looked up by name, and
		// a missing class or method, or an exception thrown by accept, is logged rather than
		// rethrown.
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.SenbonzakuraHakuteikenClient")
						.getMethod("accept", SenbonzakuraHakuteikenPayload.class).invoke(null, msg);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException ex) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Hakuteiken cue", ex);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeByte(kind);
		buf.writeVarInt(casterId);
		buf.writeInt(castId);
		buf.writeVarLong(tick);
		buf.writeVarInt(at);
		writeVec(buf, origin);
		buf.writeFloat(yaw);
		writeVec(buf, to);
		writeVec(buf, hit);
		buf.writeBoolean(hasHit);
	}
}
