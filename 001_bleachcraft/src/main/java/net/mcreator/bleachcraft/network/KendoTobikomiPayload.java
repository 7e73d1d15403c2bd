/*
 * Carries one server-to-client cue of the Tobikomi move, one of four kinds picked by the DASH,
 * CUT, BLINK or FINALE constants. The compact constructor clamps and repairs every field, so cues
 * built by the factories and cues decoded from the wire keep the same ranges. write and the buffer
 * constructor must keep one field order: id, kind, from, to, direction, size, pass. On arrival,
 * handle moves the work onto the game thread and calls a client class looked up by name.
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
 * S2C: every client-visible step of Kendo Tobikomi.
 *
 * <p>A numeric cue kind tells the client which phase to render. The client-only
 * renderer is reached reflectively, so a dedicated server never loads client
 * renderer classes.
 */
public record KendoTobikomiPayload(
        int entityId,
        int kind,
        Vec3 from,
        Vec3 to,
        Vec3 direction,
        float size,
        int pass) implements CustomPacketPayload {

    public static final int DASH = 0;
    public static final int CUT = 1;
    public static final int BLINK = 2;
    public static final int FINALE = 3;

    public static final float MAX_SIZE = 3.0F;

    public static final Type<KendoTobikomiPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "kendo_tobikomi"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KendoTobikomiPayload> STREAM_CODEC = CustomPacketPayload
            .codec(KendoTobikomiPayload::write, KendoTobikomiPayload::new);

    public KendoTobikomiPayload {
        // Kind clamps to 0..3, so a decoded byte outside the known cues becomes DASH or FINALE
        // rather than an unknown value.
        kind = Math.clamp(kind, DASH, FINALE);
        // From is repaired before to, so the distance test below measures against the repaired
        // start.
        from = finite(from);
        // A missing, non-finite or far-off end point collapses onto the start.
        to = to != null && to.isFinite() && to.distanceToSqr(from) < 1024.0 ? to : from;
        direction = finite(direction);
        // A non-finite size becomes 1; any other size lands in [0.5, MAX_SIZE], so a cut length of
        // 5 is sent as 3.
        size = Float.isFinite(size) ? Math.clamp(size, 0.5F, MAX_SIZE) : 1.0F;
        // The range includes -1, which survives the wire because the pass byte is read back
        // signed.
        pass = Math.clamp(pass, -1, 2);
    }

    private static Vec3 finite(Vec3 vec) {
        return vec == null || !vec.isFinite() ? Vec3.ZERO : vec;
    }

    private KendoTobikomiPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readByte(),
                readVec(buf), readVec(buf), readVec(buf),
                buf.readFloat(), buf.readByte());
    }

    /**
     * Direction is the raw difference of the given points, taken before the constructor may
     * collapse to onto from, so it keeps its heading even then.
     */
    public static KendoTobikomiPayload dash(int id, Vec3 from, Vec3 to, int pass) {
        return new KendoTobikomiPayload(id, DASH, from, to, to.subtract(from), 1.0F, pass);
    }

    public static KendoTobikomiPayload cut(int id, Vec3 chest, Vec3 direction, float length, int pass) {
        // The cut sits at one point, with chest as both ends; its length travels in size and is
        // clamped there.
        return new KendoTobikomiPayload(id, CUT, chest, chest, direction, length, pass);
    }

    public static KendoTobikomiPayload blink(int id, Vec3 from, Vec3 to, Vec3 facing, int pass) {
        return new KendoTobikomiPayload(id, BLINK, from, to, facing, 1.0F, pass);
    }

    public static KendoTobikomiPayload finale(int id, Vec3 chest, Vec3 facing, float length) {
        // The finale always reports pass 2, the top of the pass range.
        return new KendoTobikomiPayload(id, FINALE, chest, chest, facing, length, 2);
    }

    /** Minecraft network handler. Reflective delivery keeps the record loadable on dedicated servers. */
    public static void handle(KendoTobikomiPayload p, IPayloadContext ctx) {
        // The lookup runs on the game thread and is repeated for every cue. A missing class or
        // method, an access failure or an exception thrown inside accept is logged as a warning
        // and not rethrown.
        ctx.enqueueWork(() -> {
            try {
                Class<?> client = Class.forName("net.mcreator.bleachcraft.client.vfx.KendoTobikomiClient");
                java.lang.reflect.Method accept = client.getMethod("accept", KendoTobikomiPayload.class);
                accept.invoke(null, p);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException e) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Kendo Tobikomi cue", e);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Mirrors the buffer constructor; kind and pass each fit one byte because the constructor has
     * clamped them.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeByte(kind);
        writeVec(buf, from);
        writeVec(buf, to);
        writeVec(buf, direction);
        buf.writeFloat(size);
        buf.writeByte(pass);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 value) {
        buf.writeDouble(value.x);
        buf.writeDouble(value.y);
        buf.writeDouble(value.z);
    }
}
