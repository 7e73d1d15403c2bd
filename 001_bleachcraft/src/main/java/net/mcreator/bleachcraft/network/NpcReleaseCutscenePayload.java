/*
 * Builds, bounds and transmits the start or cancel cue for an NPC release cutscene. Payloads come
 * from start or cancel, or from the buffer constructor on receipt. Every path runs through the
 * compact constructor, so the client handler only sees a clamped kind, a pattern-checked id and a
 * finite origin and yaw. handle queues delivery on the main thread and passes the whole record to
 * the client's accept method.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Pattern;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Cue that starts or cancels an NPC's release cutscene on the client.
 *
 * The client handler is reached by reflection, so this class does not touch client-only code
 * and stays loadable on a dedicated server.
 */
public record NpcReleaseCutscenePayload(
        int kind,
        String cutscene,
        int npcId,
        long tick,
        Vec3 origin,
        float yaw
) implements CustomPacketPayload {

    /** Start the cutscene. */
    public static final int START = 0;
    /** Cancel the cutscene. */
    public static final int CANCEL = 1;

    /** Allowed cutscene ids. */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]{1,32}");

    /**
     * kind is clamped, so 7 becomes CANCEL and -3 becomes START. A cutscene id that fails the
     * pattern, such as one with uppercase letters or a space, is replaced with an empty string.
     * Any non-finite origin component resets the whole origin to Vec3.ZERO.
     */
    public NpcReleaseCutscenePayload {
        kind = Math.clamp(kind, START, CANCEL);
        if (cutscene == null || !ID.matcher(cutscene).matches()) cutscene = "";
        origin = origin == null || !Double.isFinite(origin.x) || !Double.isFinite(origin.y)
                || !Double.isFinite(origin.z) ? Vec3.ZERO : origin;
        yaw = Float.isFinite(yaw) ? yaw : 0f;
    }

    public static final Type<NpcReleaseCutscenePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "npc_release_cutscene"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NpcReleaseCutscenePayload> STREAM_CODEC =
            CustomPacketPayload.codec(NpcReleaseCutscenePayload::write, NpcReleaseCutscenePayload::new);

    /**
     * Reads in the same order that write emits; kind travels as one byte and tick as a varlong.
     * The 32-character string limit matches the pattern's upper bound.
     */
    private NpcReleaseCutscenePayload(RegistryFriendlyByteBuf buf) {
        this(
                buf.readByte(), buf.readUtf(32), buf.readVarInt(), buf.readVarLong(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readFloat());
    }

    public static NpcReleaseCutscenePayload start(
            String cutscene, int npcId, long tick, Vec3 origin, float yaw) {
        return new NpcReleaseCutscenePayload(START, cutscene, npcId, tick, origin, yaw);
    }

    /**
     * Fills the fields a cancel does not use with zeros, so write always has a value for every
     * slot.
     */
    public static NpcReleaseCutscenePayload cancel(int npcId) {
        return new NpcReleaseCutscenePayload(CANCEL, "", npcId, 0L, Vec3.ZERO, 0f);
    }

    public static void handle(NpcReleaseCutscenePayload payload, IPayloadContext context) {
        // Reflection failures, including exceptions thrown by accept itself, are logged and the
        // cue is dropped.
        context.enqueueWork(() -> {
            try {
                Class<?> client = Class.forName(
                        "net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient");
                client.getMethod("accept", NpcReleaseCutscenePayload.class)
                        .invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to deliver an NPC's release cutscene", exception);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.writeUtf(cutscene, 32);
        buf.writeVarInt(npcId);
        buf.writeVarLong(tick);
        buf.writeDouble(origin.x);
        buf.writeDouble(origin.y);
        buf.writeDouble(origin.z);
        buf.writeFloat(yaw);
    }
}
