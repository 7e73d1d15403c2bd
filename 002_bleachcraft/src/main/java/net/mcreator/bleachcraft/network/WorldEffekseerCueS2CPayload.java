/*
 * Carries one Effekseer effect cue from server to client: an effect id, an optional anchor entity,
 * position, rotation, per-axis scale and an RGBA tint. Every construction path, including
 * decoding, passes through the compact constructor. It turns null vectors into zero and non-finite
 * floats into 1.0, and cuts the id to at most 128 characters, so write() never exceeds the length
 * readUtf accepts. Factories build detached or attached cues, and handle() hands the payload, on
 * the game thread, to a client bridge resolved by name.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WorldEffekseerCueS2CPayload(String effectId, int anchorEntityId, Vec3 position, Vec3 rotation,
        float scaleX, float scaleY, float scaleZ, float red, float green, float blue, float alpha)
        implements CustomPacketPayload {
    /**
     * Shared cap for the id on both write and read; clean() truncates to it before encoding.
     */
    private static final int MAX_EFFECT_ID_LENGTH = 128;

    /** Sentinel anchor id meaning the cue is a detached absolute-world position. */
    private static final int DETACHED_ANCHOR_ENTITY_ID = -1;

    public static final CustomPacketPayload.Type<WorldEffekseerCueS2CPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "world_effekseer_cue"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WorldEffekseerCueS2CPayload> STREAM_CODEC =
            CustomPacketPayload.codec(WorldEffekseerCueS2CPayload::write, WorldEffekseerCueS2CPayload::new);

    /**
     * Detached form: the anchor id is set to -1, so isAttached() reports false.
     */
    public WorldEffekseerCueS2CPayload(String effectId, Vec3 position, Vec3 rotation, float scaleX, float scaleY,
            float scaleZ, float red, float green, float blue, float alpha) {
        this(effectId, DETACHED_ANCHOR_ENTITY_ID, position, rotation, scaleX, scaleY, scaleZ, red, green, blue, alpha);
    }

    /**
     * Null position or rotation becomes Vec3.ZERO, and a NaN or infinite scale or colour channel
     * becomes 1.0. For example, scaleY=NaN is sent as 1.0 while scaleX=2.5 stays 2.5.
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
        // Argument order mirrors write(): id, anchor, position, rotation, the three scales, then
        // red, green, blue and alpha.
        this(buffer.readUtf(MAX_EFFECT_ID_LENGTH), buffer.readVarInt(), readVec(buffer), readVec(buffer),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    /** Factory for a detached cue with one scale on all axes and white, opaque color. */
    public static WorldEffekseerCueS2CPayload uniform(String effectId, Vec3 position, Vec3 rotation, float scale) {
        return new WorldEffekseerCueS2CPayload(effectId, position, rotation, scale, scale, scale, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** Factory for entity-attached follow cues. */
    public static WorldEffekseerCueS2CPayload attached(String effectId, int anchorEntityId, Vec3 position, Vec3 rotation,
            float scaleX, float scaleY, float scaleZ, float red, float green, float blue, float alpha) {
        // The anchor id is not checked here; a negative value yields a cue that isAttached()
        // treats as detached.
        return new WorldEffekseerCueS2CPayload(effectId, anchorEntityId, position, rotation, scaleX, scaleY, scaleZ, red,
                green, blue, alpha);
    }

    public static void handle(WorldEffekseerCueS2CPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(payload));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public boolean isAttached() {
        // Any negative id, not just -1, reads as detached.
        return this.anchorEntityId >= 0;
    }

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
            // Resolved by name for each cue. A missing class or method, or an exception thrown by
            // emit, is logged as a warning and the cue is dropped.
            Class<?> bridge = Class.forName("net.mcreator.bleachcraft.client.vfx.effekseer.WorldEffekseerBridge");
            bridge.getMethod("emit", WorldEffekseerCueS2CPayload.class).invoke(null, payload);
        } catch (ReflectiveOperationException exception) {
            BleachcraftMod.LOGGER.warn("Failed to apply world Effekseer cue payload", exception);
        }
    }

    /**
     * Three doubles, x then y then z, read back in the same order by readVec.
     */
    private static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.x);
        buffer.writeDouble(vec.y);
        buffer.writeDouble(vec.z);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        // Quote characters are removed and surrounding whitespace trimmed before truncation. For
        // example, a 140-character id loses its last 12 characters, and null becomes the empty
        // string.
        String clean = value.replace("\"", "").trim();
        return clean.length() <= MAX_EFFECT_ID_LENGTH ? clean : clean.substring(0, MAX_EFFECT_ID_LENGTH);
    }

    private static float finiteOr(float value, float fallback) {
        // Float.isFinite is false for NaN and for both infinities.
        return Float.isFinite(value) ? value : fallback;
    }
}
