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
 * S2C cue for the Arrancar Kendo visuals, handed to the client-only handler.
 *
 * @param kind     which cue, {@code MARK} to {@code MODE}; clamped into that range.
 * @param casterId the caster's entity id.
 * @param part     the caster part index.
 * @param targetId the target's entity id.
 * @param origin   where the cue begins; non-finite becomes zero.
 * @param yaw      yaw in degrees; non-finite becomes zero.
 * @param roll     roll in degrees; non-finite becomes zero.
 * @param flags    the cue's booleans, the flag bits below.
 * @param scale    the cue's size; positive, at most 16, otherwise 1.
 * @param delay    the start delay, clamped to 0..10.
 * @param hold     the hold time, clamped to 0..120.
 * @param value    a mode's own number.
 * @param anchor   a mode's point; non-finite falls back to {@code origin}.
 */
public record ArrancarKendoPayload(
        int kind,
        int casterId,
        int part,
        int targetId,
        Vec3 origin,
        float yaw,
        float roll,
        int flags,
        float scale,
        float delay,
        float hold,
        float value,
        Vec3 anchor)
        implements CustomPacketPayload {

    /**
     * These kinds travel as one byte, and the constructor clamps kind to 0..7. Adding a kind after
     * MODE means raising that clamp too.
     */
    public static final int MARK = 0;
    public static final int STOP = 1;
    public static final int JUMP = 2;
    public static final int REEL = 3;
    public static final int PLANT = 4;
    public static final int UNPLANT = 5;
    public static final int GHOST = 6;
    public static final int MODE = 7;

    /** Mirror on X. */
    public static final int MIRROR_X = 1;
    /** Follow the caster found by {@link #casterId}. */
    public static final int FOLLOW_CASTER = 1 << 1;
    /** Follow the target found by {@link #targetId}. */
    public static final int FOLLOW_TARGET = 1 << 2;
    /** Face the camera. */
    public static final int FACE_CAMERA = 1 << 3;
    /**
     * All flags travel in one byte, so only bits 0 to 7 survive. A flag at bit 7 reads back as a
     * negative int because readByte is signed.
     */
    public static final int LINK = 1 << 4;

    public static final CustomPacketPayload.Type<ArrancarKendoPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "arrancar_kendo"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ArrancarKendoPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ArrancarKendoPayload::write, ArrancarKendoPayload::new);

    public ArrancarKendoPayload {
        // This also catches a decoded byte of 128 or more, which reads as negative and becomes
        // MARK.
        kind = Math.clamp(kind, 0, 7);
        origin = finite(origin) ? origin : Vec3.ZERO;
        // Must stay after the origin line, because the fallback is the already cleaned origin and
        // is never non-finite.
        anchor = finite(anchor) ? anchor : origin;
        yaw = Float.isFinite(yaw) ? yaw : 0.0f;
        roll = Float.isFinite(roll) ? roll : 0.0f;
        // For example, 0, -2 and NaN become 1, 40 becomes 16, and 3.5 stays 3.5.
        scale = Float.isFinite(scale) && scale > 0.0f ? Math.min(scale, 16.0f) : 1.0f;
        // For example, delay 15 becomes 10, -1 becomes 0, and NaN becomes 0.
        delay = Float.isFinite(delay) ? Math.clamp(delay, 0.0f, 10.0f) : 0.0f;
        hold = Float.isFinite(hold) ? Math.clamp(hold, 0.0f, 120.0f) : 0.0f;
        value = Float.isFinite(value) ? value : 0.0f;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private ArrancarKendoPayload(RegistryFriendlyByteBuf buffer) {
        // Read order and widths must mirror write exactly. kind and flags are signed bytes and
        // part is a signed short.
        this(
                buffer.readByte(),
                buffer.readVarInt(),
                buffer.readShort(),
                buffer.readVarInt(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readByte(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeByte(kind);
        buffer.writeVarInt(casterId);
        // Only the low 16 bits of part are sent, so values outside -32768..32767 wrap.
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

    /** True when the vector is non-null and every component is finite. */
    public static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    public static void handle(ArrancarKendoPayload payload, IPayloadContext context) {
        // The client class is named only as a string, so a dedicated server never loads it. A
        // failure, including one thrown by accept, is logged and the cue is dropped.
        context.enqueueWork(() -> {
            try {
                Class<?> client = Class.forName("net.mcreator.bleachcraft.client.vfx.ArrancarKendoClient");
                client.getMethod("accept", ArrancarKendoPayload.class).invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException e) {
                BleachcraftMod.LOGGER.warn("Failed to deliver the Arrancar Kendo cue", e);
            }
        });
    }
}
