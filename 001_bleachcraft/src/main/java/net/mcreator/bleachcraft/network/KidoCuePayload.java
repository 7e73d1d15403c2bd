/*
 * Carries one cue of a Kido cast from server to client: its kind, caster, spell name, start tick,
 * origin and aim, target, seed and up to eight float values. The compact constructor bounds every
 * field, so factory-built and decoded cues share the same limits, and write and the buffer
 * constructor agree on one field order. handle gives CAST and CANCEL cues to an aim client and
 * then every cue to a VFX client, each found by name.
 */
package net.mcreator.bleachcraft.network;

import java.util.Arrays;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C cue for a Kido cast, carrying its start tick, aim and up to
 * {@link #MAX_VALUES} extra values.
 */
public record KidoCuePayload(
        int kind,
        int casterId,
        String spell,
        long startTick,
        Vec3 origin,
        float yaw,
        float pitch,
        Vec3 aim,
        int targetId,
        int seed,
        float[] values) implements CustomPacketPayload {

    /**
     * Kinds run from CHARGE to CANCEL without gaps; the constructor clamps any other number into
     * that range.
     */
    public static final int CHARGE = 0;
    public static final int CAST = 1;
    public static final int AIM = 2;
    public static final int HIT = 3;
    public static final int CANCEL = 4;
    /**
     * Also the cap on how many values are kept, written and read.
     */
    public static final int MAX_VALUES = 8;

    public static final Type<KidoCuePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "kido_cue"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KidoCuePayload> STREAM_CODEC = CustomPacketPayload
            .codec(KidoCuePayload::write, KidoCuePayload::new);

    public KidoCuePayload {
        kind = Math.clamp(kind, CHARGE, CANCEL);
        casterId = Math.max(0, casterId);
        // 48 matches the limit passed to writeUtf and readUtf, so a longer name is cut here rather
        // than failing to encode; a null name becomes empty.
        spell = spell == null ? "" : spell.length() > 48 ? spell.substring(0, 48) : spell;
        // A negative start tick becomes 0.
        startTick = Math.max(0L, startTick);
        origin = origin == null || !origin.isFinite() ? Vec3.ZERO : origin;
        yaw = Float.isFinite(yaw) ? yaw : 0F;
        pitch = Float.isFinite(pitch) ? pitch : 0F;
        // Origin has already been repaired above, so a bad aim falls back to a finite point.
        aim = aim == null || !aim.isFinite() ? origin : aim;
        targetId = Math.max(-1, targetId);
        // Null becomes an empty array, longer arrays are cut to their first eight entries, and
        // non-finite entries are set to 0 in place.
        if (values == null) {
            values = new float[0];
        }
        if (values.length > MAX_VALUES) {
            values = Arrays.copyOf(values, MAX_VALUES);
        }
        for (int i = 0; i < values.length; i++) {
            if (!Float.isFinite(values[i])) {
                values[i] = 0F;
            }
        }
    }

    private KidoCuePayload(RegistryFriendlyByteBuf buf) {
        // Reads fields in write's order; the target varint is shifted back by one, and the values
        // come last.
        this(buf.readByte(), buf.readVarInt(), buf.readUtf(48), buf.readVarLong(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readFloat(), buf.readFloat(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readVarInt() - 1, buf.readInt(), readValues(buf));
    }

    public static KidoCuePayload cast(
            int caster,
            String spell,
            long start,
            Vec3 origin,
            float yaw,
            float pitch,
            Vec3 aim,
            int target,
            int seed) {
        // Cast cues carry no extra values.
        return new KidoCuePayload(CAST, caster, spell, start, origin, yaw, pitch, aim, target, seed, new float[0]);
    }

    /**
     * An index that is negative, or at or past the array length, reads as 0 instead of throwing.
     */
    public float value(int index) {
        return index >= 0 && index < values.length ? values[index] : 0F;
    }

    private static float[] readValues(RegistryFriendlyByteBuf buf) {
        // A count above eight is cut to eight.
        int count = Math.min(MAX_VALUES, buf.readByte());
        float[] out = new float[count];
        for (int i = 0; i < out.length; i++) {
            out[i] = buf.readFloat();
        }
        return out;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.writeVarInt(casterId);
        buf.writeUtf(spell, 48);
        buf.writeVarLong(startTick);
        buf.writeDouble(origin.x);
        buf.writeDouble(origin.y);
        buf.writeDouble(origin.z);
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);
        buf.writeDouble(aim.x);
        buf.writeDouble(aim.y);
        buf.writeDouble(aim.z);
        // The target goes out shifted by one, so -1 (no target) is sent as 0.
        buf.writeVarInt(targetId + 1);
        buf.writeInt(seed);
        // The count fits one byte because the constructor keeps at most eight values.
        buf.writeByte(values.length);
        for (float value : values) {
            buf.writeFloat(value);
        }
    }

    public static void handle(KidoCuePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // CAST and CANCEL reach the aim client first and the VFX client after. The two calls
            // sit in separate try blocks, so a failure in the first does not stop the second.
            if (payload.kind() == CAST || payload.kind() == CANCEL) {
                // Cast and cancel cues are also handed to the aim client.
                try {
                    Class.forName("net.mcreator.bleachcraft.client.kido.aim.KidoAimClient")
                            .getMethod("onCue", KidoCuePayload.class)
                            .invoke(null, payload);
                } catch (ReflectiveOperationException error) {
                    // Failures are logged at debug level only, and the aim step is skipped.
                    BleachcraftMod.LOGGER.debug("Kido aim cue ignored outside a client", error);
                }
            }
            try {
                Class.forName("net.mcreator.bleachcraft.client.kido.KidoVfxClient")
                        .getMethod("accept", KidoCuePayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException error) {
                // A failed lookup or call drops the cue after a debug log line.
                BleachcraftMod.LOGGER.debug("Kido cue ignored outside a client", error);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
