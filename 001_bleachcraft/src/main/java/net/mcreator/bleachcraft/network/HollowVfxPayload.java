/*
 * Carries one Hollow-form visual effect cue from server to client: kind selects ability, melee
 * step or melee hit, and the other fields place, size and time the effect. The compact constructor
 * normalises every field, write and the buffer constructor share one field order, and handle
 * passes the decoded cue to the client class found by reflection.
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
 * The server's cue for one client-side Hollow-form effect.
 *
 * <p>{@code targetId} is {@code -1} when there is no target entity. A missing or non-finite
 * {@code origin} becomes the zero vector, and a missing or non-finite {@code target} falls back to the origin.
 */
public record HollowVfxPayload (int kind, int casterId, String effect, int targetId, Vec3 origin, float yaw,
		Vec3 target, long tick, int ticks, float size) implements CustomPacketPayload {
	public static final int ABILITY = 0;
	public static final int MELEE_STEP = 1;
	public static final int MELEE_HIT = 2;
	/**
	 * This value lies outside the 0..2 range the constructor clamps kind to, so a constructed
	 * payload never holds it as its kind.
	 */
	public static final int AIMED = -2;

	public static final CustomPacketPayload.Type<HollowVfxPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "hollow_vfx"));

	public static final StreamCodec<RegistryFriendlyByteBuf, HollowVfxPayload> STREAM_CODEC = CustomPacketPayload
			.codec(HollowVfxPayload::write, HollowVfxPayload::new);

	/** Clamp every wire-supplied value before any client can index or scale by it. */
	public HollowVfxPayload {
		// A kind of 7 becomes MELEE_HIT and -2 becomes ABILITY.
		kind = Math.clamp(kind, ABILITY, MELEE_HIT);
		casterId = Math.max(0, casterId);
		effect = effect == null ? "" : effect.length() > 64 ? effect.substring(0, 64) : effect;
		targetId = Math.max(-1, targetId);
		origin = origin != null && origin.isFinite() ? origin : Vec3.ZERO;
		yaw = Float.isFinite(yaw) ? yaw : 0;
		// Falls back to origin, which is already normalised, so this line must stay after the
		// origin line; a bad target with a bad origin yields the zero vector.
		target = target != null && target.isFinite() ? target : origin;
		tick = Math.max(0, tick);
		ticks = Math.clamp(ticks, 1, 400);
		// A non-finite size becomes 1; a finite one is clamped to 0.1..10.
		size = Float.isFinite(size) ? Math.clamp(size, 0.1F, 10F) : 1;
	}

	private HollowVfxPayload(RegistryFriendlyByteBuf buffer) {
		// The stored id is decremented, undoing the +1 in write, so -1 (no target) travels as 0
		// instead of a negative var-int.
		this(buffer.readByte(), buffer.readVarInt(), buffer.readUtf(64), buffer.readVarInt() - 1,
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readVarLong(),
				buffer.readVarInt(), buffer.readFloat());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(kind);
		buffer.writeVarInt(casterId);
		buffer.writeUtf(effect, 64);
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
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(HollowVfxPayload message, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.hollowvfx.HollowVfxClient")
						.getMethod("accept", HollowVfxPayload.class).invoke(null, message);
			} catch (ReflectiveOperationException cause) {
				// Any reflective failure, including an exception thrown inside accept, is logged
				// at debug level and the cue is dropped.
				BleachcraftMod.LOGGER.debug("Hollow VFX cue ignored outside a client", cause);
			}
		});
	}
}
