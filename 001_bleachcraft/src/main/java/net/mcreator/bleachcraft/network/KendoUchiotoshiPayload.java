/*
 * Carries one server-to-client cue of the Uchi-otoshi move, its kind chosen from eight constants
 * running from TELL through END. Fields are repaired in the compact constructor, the static
 * factories fill defaults for cues that need less data, and write and the buffer constructor share
 * one field order. handle runs on the game thread and passes the cue to a client class found by
 * name, logging any failure.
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
 * S2C: every client-visible step of Uchi-otoshi.
 *
 * <p>A numeric cue kind tells the client which phase to render. The reflective
 * renderer handoff mirrors {@link KendoThrustPayload}, so client-only classes
 * never load during common/server setup.
 */
public record KendoUchiotoshiPayload(
        int entityId,
        int kind,
        Vec3 from,
        Vec3 direction,
        int ticks,
        int targetId) implements CustomPacketPayload {

    /**
     * The constructor clamps any other number to the nearest end, so these values must stay
     * contiguous from TELL to END.
     */
    public static final int TELL = 0;
    public static final int SWEEP = 1;
    public static final int LAUNCH = 2;
    public static final int HOLD = 3;
    public static final int LEAP = 4;
    public static final int RELEASE = 5;
    public static final int BROKEN = 6;
    public static final int END = 7;

    /**
     * Upper bound on ticks; a request for 300 is sent as 200.
     */
    public static final int MAX_TICKS = 200;

    public static final Type<KendoUchiotoshiPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "kendo_uchiotoshi"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KendoUchiotoshiPayload> STREAM_CODEC = CustomPacketPayload
            .codec(KendoUchiotoshiPayload::write, KendoUchiotoshiPayload::new);

    public KendoUchiotoshiPayload {
        // Null or non-finite vectors become zero, ticks lie in [0, MAX_TICKS], and any target id
        // below -1 is raised to -1, the no-target value.
        kind = Math.clamp(kind, TELL, END);
        from = from != null && from.isFinite() ? from : Vec3.ZERO;
        direction = direction != null && direction.isFinite() ? direction : Vec3.ZERO;
        ticks = Math.clamp(ticks, 0, MAX_TICKS);
        targetId = Math.max(-1, targetId);
    }

    /** STREAM_CODEC decode path — {@link #write} is the single authoritative encoder. */
    private KendoUchiotoshiPayload(RegistryFriendlyByteBuf buf) {
        // The target is read back with 1 subtracted, undoing the shift in write; the varints must
        // be read in the order they are written.
        this(buf.readVarInt(), buf.readByte(), readVec(buf), readVec(buf), buf.readVarInt(),
                buf.readVarInt() - 1);
    }

    public static KendoUchiotoshiPayload of(int id, int kind, Vec3 from, Vec3 direction, int ticks, int targetId) {
        return new KendoUchiotoshiPayload(id, kind, from, direction, ticks, targetId);
    }

    /**
     * Same as the six-argument form, but with no target.
     */
    public static KendoUchiotoshiPayload of(int id, int kind, Vec3 from, Vec3 direction, int ticks) {
        return new KendoUchiotoshiPayload(id, kind, from, direction, ticks, -1);
    }

    /**
     * A release names the target but carries no position, direction or duration.
     */
    public static KendoUchiotoshiPayload release(int id, int targetId) {
        return new KendoUchiotoshiPayload(id, RELEASE, Vec3.ZERO, Vec3.ZERO, 0, targetId);
    }

    /**
     * Broken and end cues carry only the caster id.
     */
    public static KendoUchiotoshiPayload broken(int id) {
        return new KendoUchiotoshiPayload(id, BROKEN, Vec3.ZERO, Vec3.ZERO, 0, -1);
    }

    public static KendoUchiotoshiPayload end(int id) {
        return new KendoUchiotoshiPayload(id, END, Vec3.ZERO, Vec3.ZERO, 0, -1);
    }

    /** Reflective handoff so dedicated servers never link to client renderer classes. */
    public static void handle(KendoUchiotoshiPayload p, IPayloadContext ctx) {
        // Runs on the game thread. A missing client class or accept method, an access failure or
        // an exception thrown by accept is logged as a warning, and the cue is dropped.
        ctx.enqueueWork(() -> {
            try {
                Class<?> client = Class.forName("net.mcreator.bleachcraft.client.vfx.KendoUchiotoshiClient");
                java.lang.reflect.Method accept = client.getMethod("accept", KendoUchiotoshiPayload.class);
                accept.invoke(null, p);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException e) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Kendo Uchiotoshi cue", e);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Canonical encoder — called only from {@link #STREAM_CODEC}. */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeByte(kind);
        writeVec(buf, from);
        writeVec(buf, direction);
        buf.writeVarInt(ticks);
        // Shifted by one so the no-target value -1 goes out as 0, a one-byte varint, instead of a
        // negative value, which a varint stores in five bytes. Target 41 is written as 42 and
        // decoded back to 41.
        buf.writeVarInt(targetId + 1);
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
