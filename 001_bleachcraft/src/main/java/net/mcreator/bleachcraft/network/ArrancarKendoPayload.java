/*
 * Carries one visual cue with a kind, caster and target ids, a part index, position, rotation,
 * flag bits, timing values and an anchor point. The compact constructor clamps or defaults the
 * kind and every vector and float, so built and decoded payloads hold finite, bounded values.
 * handle then passes the payload by reflection to ArrancarKendoClient.accept and logs lookup or
 * call failures.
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
 * {@code kind} selects the cue ({@code MARK}..{@code MODE}) and {@code flags} combines the
 * {@code MIRROR_X}..{@code LINK} bits.
 */
public record ArrancarKendoPayload(int kind, int casterId, int part, int targetId, Vec3 origin,
		float yaw, float roll, int flags, float scale, float delay, float hold, float value,
		Vec3 anchor) implements CustomPacketPayload {

	public static final int MARK = 0;
	public static final int STOP = 1;
	public static final int JUMP = 2;
	public static final int REEL = 3;
	public static final int PLANT = 4;
	public static final int UNPLANT = 5;
	public static final int GHOST = 6;
	public static final int MODE = 7;

	public static final int MIRROR_X = 1;
	public static final int FOLLOW_CASTER = 2;
	public static final int FOLLOW_TARGET = 4;
	public static final int FACE_CAMERA = 8;
	public static final int LINK = 16;

	public static final Type<ArrancarKendoPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "arrancar_kendo"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ArrancarKendoPayload> STREAM_CODEC =
			CustomPacketPayload.codec(ArrancarKendoPayload::write, ArrancarKendoPayload::new);

	public ArrancarKendoPayload {
		// An out-of-range kind snaps to the nearest end: 9 becomes MODE and -2 becomes MARK.
		kind = Math.clamp(kind, MARK, MODE);
		origin = finite(origin) ? origin : Vec3.ZERO;
		// The anchor falls back to origin after origin has been cleaned, so this line must stay
		// below the one above it.
		anchor = finite(anchor) ? anchor : origin;
		yaw = Float.isFinite(yaw) ? yaw : 0.0f;
		roll = Float.isFinite(roll) ? roll : 0.0f;
		// Non-positive or non-finite scale becomes 1, and large values are capped: 40 becomes 16,
		// -2 becomes 1, and 0.5 stays.
		scale = Float.isFinite(scale) && scale > 0.0f ? Math.min(scale, 16.0f) : 1.0f;
		// Delay is held to 0..10 and hold to 0..120 on the next line; NaN or infinite values
		// become 0.
		delay = Float.isFinite(delay) ? Math.clamp(delay, 0.0f, 10.0f) : 0.0f;
		hold = Float.isFinite(hold) ? Math.clamp(hold, 0.0f, 120.0f) : 0.0f;
		value = Float.isFinite(value) ? value : 0.0f;
	}

	private ArrancarKendoPayload(RegistryFriendlyByteBuf buffer) {
		// Read order mirrors write. kind and flags travel as single bytes and part as a 16-bit
		// short, so part only survives if it lies in -32768..32767.
		this(buffer.readByte(), buffer.readVarInt(), buffer.readShort(), buffer.readVarInt(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readFloat(), buffer.readFloat(), buffer.readByte(), buffer.readFloat(),
				buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
	}

	/**
	 * Null counts as not finite, so callers can test an unchecked vector in one step.
	 */
	public static boolean finite(Vec3 v) {
		return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	public static void handle(ArrancarKendoPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.ArrancarKendoClient")
						.getMethod("accept", ArrancarKendoPayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					 | InvocationTargetException e) {
				BleachcraftMod.LOGGER.warn("Failed to deliver the Arrancar Kendo cue", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(kind);
		buffer.writeVarInt(casterId);
		buffer.writeShort(part);
		buffer.writeVarInt(targetId);
		buffer.writeDouble(origin.x);
		buffer.writeDouble(origin.y);
		buffer.writeDouble(origin.z);
		buffer.writeFloat(yaw);
		buffer.writeFloat(roll);
		buffer.writeByte(flags);
		buffer.writeFloat(scale);
		buffer.writeFloat(delay);
		buffer.writeFloat(hold);
		buffer.writeFloat(value);
		buffer.writeDouble(anchor.x);
		buffer.writeDouble(anchor.y);
		buffer.writeDouble(anchor.z);
	}
}
