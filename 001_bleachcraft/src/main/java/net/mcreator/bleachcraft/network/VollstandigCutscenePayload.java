/*
 * Describes a Vollstandig cutscene cue for clients: the caster entity, a START, STOP or WATCH
 * phase, a start tick, a world anchor point, a yaw and a short text tag. The start, watch and stop
 * factories build cues, and the compact constructor sanitizes every field, including on decode. On
 * receipt the whole payload goes to the client cutscene class, which is resolved by name on the
 * client work queue.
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

public record VollstandigCutscenePayload(
    int casterId,
    Phase phase,
    long startTick,
    Vec3 anchor,
    float yaw,
    String schrift
) implements CustomPacketPayload {
    public static final double CUE_RADIUS = 128.0;
    /**
     * The wire form is the ordinal, so START=0, STOP=1, WATCH=2; reordering these constants
     * changes the byte sent and must be matched in phase(byte).
     */
    public enum Phase { START, STOP, WATCH }

    public static final Type<VollstandigCutscenePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "vollstandig_cutscene"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VollstandigCutscenePayload> STREAM_CODEC =
            CustomPacketPayload.codec(VollstandigCutscenePayload::write, VollstandigCutscenePayload::new);

    /**
     * A null phase becomes STOP, and a null or non-finite anchor becomes Vec3.ZERO. A NaN or
     * infinite yaw becomes 0, and a negative caster id or start tick becomes 0. Schrift is cut to
     * its first 8 characters, matching the limit used when writing and reading it.
     */
    public VollstandigCutscenePayload {
        casterId = Math.max(0, casterId);
        phase = phase == null ? Phase.STOP : phase;
        startTick = Math.max(0L, startTick);
        anchor = anchor == null || !anchor.isFinite() ? Vec3.ZERO : anchor;
        yaw = Float.isFinite(yaw) ? yaw : 0.0F;
        schrift = schrift == null ? "" : schrift.length() > 8 ? schrift.substring(0, 8) : schrift;
    }

    /**
     * The order is caster varint, phase byte, start tick varlong, anchor x, y, z as doubles, yaw
     * float, then schrift with a maximum of 8.
     */
    private VollstandigCutscenePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt(), phase(buffer.readByte()), buffer.readVarLong(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readFloat(), buffer.readUtf(8));
    }

    public static VollstandigCutscenePayload start(int casterId, long startTick, Vec3 anchor, float yaw, String schrift) {
        return new VollstandigCutscenePayload(casterId, Phase.START, startTick, anchor, yaw, schrift);
    }

    public static VollstandigCutscenePayload watch(int casterId, long startTick, Vec3 anchor, float yaw, String schrift) {
        return new VollstandigCutscenePayload(casterId, Phase.WATCH, startTick, anchor, yaw, schrift);
    }

    /**
     * A stop cue identifies only the caster; every other field is a zero default.
     */
    public static VollstandigCutscenePayload stop(int casterId) {
        return new VollstandigCutscenePayload(casterId, Phase.STOP, 0L, Vec3.ZERO, 0.0F, "");
    }

    /**
     * Any byte other than 0 or 2 decodes as STOP, so an unknown phase value ends a cutscene rather
     * than starting one.
     */
    private static Phase phase(byte value) {
        return value == 0 ? Phase.START : value == 2 ? Phase.WATCH : Phase.STOP;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.casterId);
        buffer.writeByte(this.phase.ordinal());
        buffer.writeVarLong(this.startTick);
        buffer.writeDouble(this.anchor.x);
        buffer.writeDouble(this.anchor.y);
        buffer.writeDouble(this.anchor.z);
        buffer.writeFloat(this.yaw);
        buffer.writeUtf(this.schrift, 8);
    }

    public static void handle(VollstandigCutscenePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> clazz = Class.forName("net.mcreator.bleachcraft.client.vollstandig.VollstandigCutsceneClient");
                // Calls the static accept(VollstandigCutscenePayload). Failures to find or invoke
                // it, including exceptions thrown inside it, are logged and not rethrown.
                clazz.getMethod("accept", VollstandigCutscenePayload.class).invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to apply Vollstandig cutscene payload", exception);
            }
        });
    }
}
