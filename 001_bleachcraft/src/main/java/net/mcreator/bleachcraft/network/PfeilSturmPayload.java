/*
 * Carries one Pfeil Sturm cue: a caster entity id, a phase, a game time, an index, a target id,
 * two vectors, a yaw and a flag. The buffer constructor and write() mirror each other field by
 * field, and every decoded value passes through the compact constructor before use. handle()
 * queues delivery on the main thread, where a client class's accept method is called by
 * reflection, and failures are logged as warnings.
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
 * Pfeil Sturm cue delivered to the client. Malformed values are repaired
 * on construction.
 */
public record PfeilSturmPayload(
        int casterId,
        Phase phase,
        long gameTime,
        int index,
        int targetId,
        Vec3 point,
        Vec3 vector,
        float yaw,
        boolean flag
) implements CustomPacketPayload {
    /**
     * This is the upper bound for index: the compact constructor clamps index into 0 to 255, so
     * 300 becomes 255 and -4 becomes 0.
     */
    public static final int MAX_INDEX = 255;

    /**
     * The ordinal is the value sent on the wire as a byte, so reordering the constants changes how
     * existing values decode.
     */
    public enum Phase {
        CHARGE, FIRE, IMPACT, MISS, STEP, ARROW, HIT, END, CANCEL, CLEAR
    }

    public static final Type<PfeilSturmPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "pfeil_sturm"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PfeilSturmPayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buffer) -> payload.write(buffer), PfeilSturmPayload::new);

    public PfeilSturmPayload {
        casterId = Math.max(0, casterId);
        phase = phase == null ? Phase.CLEAR : phase;
        gameTime = Math.max(0L, gameTime);
        index = Math.clamp(index, 0, MAX_INDEX);
        // -1 is the lowest accepted target id, and anything below it becomes -1.
        targetId = Math.max(-1, targetId);
        // Null or non-finite vectors, such as one with a NaN coordinate, become Vec3.ZERO, so
        // writeVec never receives null.
        point = point == null || !point.isFinite() ? Vec3.ZERO : point;
        vector = vector == null || !vector.isFinite() ? Vec3.ZERO : vector;
        yaw = Float.isFinite(yaw) ? yaw : 0F;
    }

    /**
     * Fields are read in write()'s order, and one is subtracted from the target id to undo the
     * offset added when writing.
     */
    private PfeilSturmPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readVarInt(),
                phaseOf(buffer.readByte()),
                buffer.readVarLong(),
                buffer.readVarInt(),
                buffer.readVarInt() - 1,
                readVec(buffer),
                readVec(buffer),
                buffer.readFloat(),
                buffer.readBoolean()
        );
    }

    /**
     * readByte returns a signed byte, so both negative values and values past the last constant
     * fall back to CLEAR.
     */
    private static Phase phaseOf(int ordinal) {
        Phase[] values = Phase.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Phase.CLEAR;
    }

    public static void handle(PfeilSturmPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.heilig.PfeilSturmClient")
                        .getMethod("accept", PfeilSturmPayload.class)
                        .invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Pfeil Sturm cue", exception);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(casterId);
        buffer.writeByte(phase.ordinal());
        buffer.writeVarLong(gameTime);
        buffer.writeVarInt(index);
        // Adding one sends the lowest target id, -1, as 0, which takes one VarInt byte instead of
        // the five a negative VarInt needs. The reader subtracts one again, so 7 is sent as 8 and
        // read back as 7.
        buffer.writeVarInt(targetId + 1);
        writeVec(buffer, point);
        writeVec(buffer, vector);
        buffer.writeFloat(yaw);
        buffer.writeBoolean(flag);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 vector) {
        buffer.writeDouble(vector.x);
        buffer.writeDouble(vector.y);
        buffer.writeDouble(vector.z);
    }
}
