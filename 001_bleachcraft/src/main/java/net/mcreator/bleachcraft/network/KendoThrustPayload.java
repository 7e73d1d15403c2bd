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
 * S2C: a laid-flat Kendo thrust. A receiver only needs the geometry (origin,
 * horizontal dir, reach) to paint the thrust trail. The client-only handler
 * is reached by a reflective {@code Class.forName} (never a direct ref).
 */
public record KendoThrustPayload(int entityId, Vec3 from, Vec3 direction, float distance)
        implements CustomPacketPayload {
    /**
     * Upper bound on the encoded reach; larger values are clamped down and non-finite ones become
     * 0.
     */
    public static final float MAX_DISTANCE = 9.0F;

    public static final Type<KendoThrustPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "kendo_thrust"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KendoThrustPayload> STREAM_CODEC = CustomPacketPayload
            .codec(KendoThrustPayload::write, KendoThrustPayload::new);

    /**
     * Runs on both the sending and the decoding side, so a receiver never sees a null, infinite or
     * over-long field.
     */
    public KendoThrustPayload {
        from = sanitizeSource(from);
        direction = sanitizeDirection(direction);
        distance = Float.isFinite(distance) ? Math.clamp(distance, 0.0F, MAX_DISTANCE) : 0.0F;
    }

    /** STREAM_CODEC decode path — {@link #write} is the single authoritative encoder. */
    private KendoThrustPayload(RegistryFriendlyByteBuf buf) {
        // Read order must match write exactly: varint id, from, direction, float distance.
        this(buf.readVarInt(), readVec(buf), readVec(buf), buf.readFloat());
    }

    /** Minecraft network handler. Reflective delivery keeps the record loadable on dedicated servers. */
    public static void handle(KendoThrustPayload p, IPayloadContext ctx) {
        // Deferred to the main thread; the handler itself runs on the network thread.
        ctx.enqueueWork(() -> {
            try {
                // Looked up by name so the client class is only resolved when a packet actually
                // arrives.
                Class<?> client = Class.forName("net.mcreator.bleachcraft.client.vfx.KendoThrustClient");
                java.lang.reflect.Method accept = client.getMethod("accept", KendoThrustPayload.class);
                accept.invoke(null, p);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException e) {
                // A missing client class or a throwing accept is logged and the cue dropped, never
                // rethrown.
                BleachcraftMod.LOGGER.warn("Failed to deliver Kendo thrust", e);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static Vec3 sanitizeSource(Vec3 value) {
        return value == null || !value.isFinite()
                ? Vec3.ZERO
                : value;
    }

    /** Flattens onto the horizontal plane; a missing or degenerate direction falls back to +Z. */
    private static Vec3 sanitizeDirection(Vec3 value) {
        // The Y component is discarded before normalizing, so (3, 5, 4) becomes (0.6, 0, 0.8).
        Vec3 flat = value == null || !value.isFinite()
                ? Vec3.ZERO
                : new Vec3(value.x, 0.0, value.z);
        // A near-vertical or zero input leaves no usable horizontal length; normalizing it would
        // divide by about zero.
        return flat.lengthSqr() > 1.0E-8
                ? flat.normalize()
                : new Vec3(0.0, 0.0, 1.0);
    }

    /** Canonical encoder — called only from {@link #STREAM_CODEC}. */
    private void write(RegistryFriendlyByteBuf buf) {
        // Field order here is the wire format; the decoding constructor reads it back in the same
        // sequence.
        buf.writeVarInt(entityId);
        writeVec(buf, from);
        writeVec(buf, direction);
        buf.writeFloat(distance);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }
}
