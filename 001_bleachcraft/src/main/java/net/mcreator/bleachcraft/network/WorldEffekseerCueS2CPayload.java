/*
 * Describes one visual effect cue for the client: an effect id, an optional anchor entity,
 * position, rotation, per-axis scale and an RGBA tint. Senders build cues through the factories:
 * uniform gives a detached cue with equal scale on every axis and a 1.0 tint, and attached ties
 * the cue to an entity id. The compact constructor normalises every field, so hand-built payloads
 * and decoded ones end up with the same sanitised values. handle queues applyOnClient, which finds
 * the bridge class by name and passes it the whole payload through its static emit method.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WorldEffekseerCueS2CPayload(
		String effectId,
		int anchorEntityId,
		Vec3 position,
		Vec3 rotation,
		float scaleX,
		float scaleY,
		float scaleZ,
		float red,
		float green,
		float blue,
		float alpha
) implements CustomPacketPayload {

	private static final int MAX_EFFECT_ID_LENGTH = 128;
	/**
	 * Marks a cue with no anchor entity. isAttached treats any negative id as detached, not just
	 * this value.
	 */
	private static final int DETACHED_ANCHOR_ENTITY_ID = -1;

	public static final Type<WorldEffekseerCueS2CPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "world_effekseer_cue"));

	public static final StreamCodec<RegistryFriendlyByteBuf, WorldEffekseerCueS2CPayload> STREAM_CODEC = CustomPacketPayload.codec(WorldEffekseerCueS2CPayload::write, WorldEffekseerCueS2CPayload::new);

	/**
	 * Builds a detached cue; the anchor id is always -1.
	 */
	public WorldEffekseerCueS2CPayload(String effectId, Vec3 position, Vec3 rotation,
		float scaleX, float scaleY, float scaleZ, float red, float green, float blue, float alpha) {
		this(effectId, DETACHED_ANCHOR_ENTITY_ID, position, rotation, scaleX, scaleY, scaleZ,
			red, green, blue, alpha);
	}

	/**
	 * A null vector becomes Vec3.ZERO. Any NaN or infinite scale or colour becomes 1.0; for
	 * example, scaleY=NaN gives 1.0 while the other axes are kept.
	 */
	public WorldEffekseerCueS2CPayload {
		effectId = clean(effectId);
		position = position == null ? Vec3.ZERO : position;
		rotation = rotation == null ? Vec3.ZERO : rotation;
		scaleX = finiteOr(scaleX, 1.0F);
		scaleY = finiteOr(scaleY, 1.0F);
		scaleZ = finiteOr(scaleZ, 1.0F);
		red = finiteOr(red, 1.0F);
		green = finiteOr(green, 1.0F);
		blue = finiteOr(blue, 1.0F);
		alpha = finiteOr(alpha, 1.0F);
	}

	public WorldEffekseerCueS2CPayload(RegistryFriendlyByteBuf buffer) {
		// The read order mirrors write. The 128-character read limit matches what clean lets
		// through, so any string this record writes can be read back.
		this(
				buffer.readUtf(MAX_EFFECT_ID_LENGTH),
				buffer.readVarInt(),
				readVec(buffer),
				readVec(buffer),
				buffer.readFloat(),
				buffer.readFloat(),
				buffer.readFloat(),
				buffer.readFloat(),
				buffer.readFloat(),
				buffer.readFloat(),
				buffer.readFloat()
		);
	}

	/**
	 * Uses the same scale on all three axes and a tint of 1.0 for red, green, blue and alpha.
	 */
	public static WorldEffekseerCueS2CPayload uniform(String effectId, Vec3 position, Vec3 rotation, float scale) {
		return new WorldEffekseerCueS2CPayload(effectId, position, rotation, scale, scale, scale, 1.0F, 1.0F, 1.0F, 1.0F);
	}

	/**
	 * Keeps the anchor id as given. Passing a negative id gives a cue that isAttached reports as
	 * detached.
	 */
	public static WorldEffekseerCueS2CPayload attached(String effectId, int anchorEntityId, Vec3 localPosition, Vec3 rotation,
		float scaleX, float scaleY, float scaleZ, float red, float green, float blue, float alpha) {
		return new WorldEffekseerCueS2CPayload(effectId, anchorEntityId, localPosition, rotation, scaleX, scaleY, scaleZ,
			red, green, blue, alpha);
	}

	public static void handle(WorldEffekseerCueS2CPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public boolean isAttached() {
		return this.anchorEntityId >= 0;
	}

	/**
	 * The order here must match the buffer constructor: string, varint anchor, two vectors of
	 * three doubles, then seven floats.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUtf(this.effectId, MAX_EFFECT_ID_LENGTH);
		buffer.writeVarInt(this.anchorEntityId);
		writeVec(buffer, this.position);
		writeVec(buffer, this.rotation);
		buffer.writeFloat(this.scaleX);
		buffer.writeFloat(this.scaleY);
		buffer.writeFloat(this.scaleZ);
		buffer.writeFloat(this.red);
		buffer.writeFloat(this.green);
		buffer.writeFloat(this.blue);
		buffer.writeFloat(this.alpha);
	}

	private static void applyOnClient(WorldEffekseerCueS2CPayload payload) {
		try {
			Class<?> klass = Class.forName("net.mcreator.bleachcraft.client.vfx.effekseer.WorldEffekseerBridge");
			klass.getMethod("emit", WorldEffekseerCueS2CPayload.class).invoke(null, payload);
		} catch (ReflectiveOperationException ex) {
			BleachcraftMod.LOGGER.warn("Failed to apply world Effekseer cue payload", ex);
		}
	}

	/**
	 * Writes the three components as doubles, x first, which is the order readVec expects.
	 */
	private static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 vec) {
		buffer.writeDouble(vec.x);
		buffer.writeDouble(vec.y);
		buffer.writeDouble(vec.z);
	}

	private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	/**
	 * Removes every double quote and trims whitespace, then cuts the result to 128 characters. A
	 * 130-character id keeps its first 128, so writeUtf never exceeds its limit. A null id becomes
	 * an empty string.
	 */
	private static String clean(String value) {
		if (value == null) return "";
		String clean = value.replace("\"", "").trim();
		return clean.length() <= MAX_EFFECT_ID_LENGTH ? clean : clean.substring(0, MAX_EFFECT_ID_LENGTH);
	}

	/**
	 * Lets through only finite values, so NaN and both infinities are replaced by the fallback.
	 */
	private static float finiteOr(float value, float fallback) {
		return Float.isFinite(value) ? value : fallback;
	}
}
