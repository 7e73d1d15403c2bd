/*
 * Carries a Hollow visual cue from the server to clients as a record whose compact constructor
 * clamps every field, so payloads built in code and payloads decoded from the network pass the
 * same checks. The codec writes the fields in a fixed order, and the buffer constructor reads them
 * back in that same order, shifting the target id by one on the wire. On receipt, handle moves
 * delivery onto the main thread and calls the client class by name.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A Hollow visual cue sent to clients: an {@link #ABILITY}, a
 * {@link #MELEE_STEP} or a {@link #MELEE_HIT}. The client handler is reached
 * reflectively because it does not exist on a dedicated server.
 */
public record HollowVfxPayload(int kind, int casterId, String effect, int targetId, Vec3 origin,
		float yaw, Vec3 target, long tick, int ticks, float size, float rings)
		implements CustomPacketPayload {

	/**
	 * Kind codes. The constructor clamps kind into 0..2, so these three are the only kinds a
	 * payload can hold.
	 */
	public static final int ABILITY = 0;
	public static final int MELEE_STEP = 1;
	public static final int MELEE_HIT = 2;

	/**
	 * Marker value outside the ranges a constructed payload can hold for both
	 * kind and target id.
	 */
	public static final int AIMED = -2;

	public static final Type<HollowVfxPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_vfx"));
	/**
	 * Encoding goes through write and decoding through the private buffer constructor, so the two
	 * must list fields in the same order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, HollowVfxPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(message, buffer) -> message.write(buffer), buffer -> new HollowVfxPayload(buffer));

	/**
	 * Sanitizes every field so a malformed packet cannot produce non-finite or
	 * out-of-range values.
	 */
	public HollowVfxPayload {
		// A decoded kind comes from a signed byte, so out-of-range values are pulled to the
		// nearest end: -5 becomes 0 and 7 becomes 2.
		kind = Math.clamp(kind, 0, 2);
		casterId = Math.max(0, casterId);
		// Cutting the string to 64 characters keeps writeUtf(effect, 64) from rejecting it and
		// matches the readUtf(64) limit on decode.
		effect = effect == null ? "" : effect.length() > 64 ? effect.substring(0, 64) : effect;
		// The floor is -1 so the +1 shift in write never produces a negative VarInt.
		targetId = Math.max(-1, targetId);
		origin = origin != null && origin.isFinite() ? origin : Vec3.ZERO;
		yaw = Float.isFinite(yaw) ? yaw : 0F;
		// Falls back on the origin already sanitized above, so this line must stay after the
		// origin line; a null or non-finite target collapses onto that point.
		target = target != null && target.isFinite() ? target : origin;
		tick = Math.max(0L, tick);
		ticks = Math.clamp(ticks, 1, 400);
		// A NaN or infinite size becomes 1, and finite values are clamped, e.g. 25 becomes 10 and
		// 0 becomes 0.1.
		size = Float.isFinite(size) ? Math.clamp(size, 0.1F, 10F) : 1F;
		rings = Float.isFinite(rings) ? Math.clamp(rings, 0.1F, 10F) : 1F;
	}

	/** Constructor using the default ring scale of 1. */
	public HollowVfxPayload(int kind, int casterId, String effect, int targetId, Vec3 origin,
			float yaw, Vec3 target, long tick, int ticks, float size) {
		this(kind, casterId, effect, targetId, origin, yaw, target, tick, ticks, size, 1F);
	}

	private HollowVfxPayload(RegistryFriendlyByteBuf buffer) {
		// Subtracting 1 undoes the shift in write, so a sent 0 comes back as -1.
		this(buffer.readByte(), buffer.readVarInt(), buffer.readUtf(64), buffer.readVarInt() - 1,
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readFloat(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readVarLong(), buffer.readVarInt(), buffer.readFloat(), buffer.readFloat());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(kind);
		buffer.writeVarInt(casterId);
		buffer.writeUtf(effect, 64);
		// Shifting by one sends -1 as 0, which keeps the VarInt non-negative and one byte long.
		buffer.writeVarInt(targetId + 1);
		buffer.writeDouble(origin.x);
		buffer.writeDouble(origin.y);
		buffer.writeDouble(origin.z);
		buffer.writeFloat(yaw);
		buffer.writeDouble(target.x);
		buffer.writeDouble(target.y);
		buffer.writeDouble(target.z);
		buffer.writeVarLong(tick);
		buffer.writeVarInt(ticks);
		buffer.writeFloat(size);
		buffer.writeFloat(rings);
	}

	public static void handle(HollowVfxPayload message, IPayloadContext context) {
		// enqueueWork runs delivery on the main thread instead of the network thread.
		context.enqueueWork(() -> {
			try {
				Class<?> type = Class.forName("net.mcreator.bleachcraft.client.hollowvfx.HollowVfxClient");
				type.getMethod("accept", HollowVfxPayload.class).invoke(null, message);
			} catch (ReflectiveOperationException unavailable) {
				// ReflectiveOperationException also covers InvocationTargetException, so an
				// exception thrown inside accept is logged here at debug level too, not only a
				// missing client class.
				BleachcraftMod.LOGGER.debug("Hollow VFX cue ignored outside a client", unavailable);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
