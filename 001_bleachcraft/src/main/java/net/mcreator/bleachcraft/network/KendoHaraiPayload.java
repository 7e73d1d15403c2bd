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
 * The networking wire for Kendo Harai cues.
 *
 * <p>One type carries all six cues, distinguished by {@link #kind}, like
 * {@link KendoDebanaPayload} but without a target field.
 *
 * <p>Bounds-clamped on decode (see the canonical constructor): non-finite vectors fall
 * back to {@link Vec3#ZERO}, and {@link #kind} and {@link #ticks} are clamped to their
 * valid ranges.
 */
public record KendoHaraiPayload(int entityId, int kind, Vec3 from, Vec3 direction, int ticks)
        implements CustomPacketPayload {

    public static final int VANISH = 0;
    public static final int ARRIVE = 1;
    public static final int MARK = 2;
    public static final int SLAM = 3;
    public static final int IMPACT = 4;
    /** Ends the current cue — carries no position. */
    public static final int BROKEN = 5;

    /** The longest a single cue is accepted to hold, in ticks. */
    public static final int MAX_TICKS = 100;

    public static final CustomPacketPayload.Type<KendoHaraiPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "kendo_harai"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KendoHaraiPayload> STREAM_CODEC =
            CustomPacketPayload.codec(KendoHaraiPayload::write, KendoHaraiPayload::new);

    /** Decode-side trust boundary: every constructor, including the buffer reader, passes through here. */
    public KendoHaraiPayload {
        // A kind above BROKEN decodes as BROKEN and a negative one as VANISH.
        kind = Math.clamp(kind, VANISH, BROKEN);
        from = from != null && from.isFinite() ? from : Vec3.ZERO;
        direction = direction != null && direction.isFinite() ? direction : Vec3.ZERO;
        ticks = Math.clamp(ticks, 0, MAX_TICKS);
    }

    private KendoHaraiPayload(RegistryFriendlyByteBuf buf) {
        // Read order matches write: entity id, kind byte, from, direction, ticks.
        this(buf.readVarInt(), buf.readByte(), readVec(buf), readVec(buf), buf.readVarInt());
    }

    public static KendoHaraiPayload vanish(int entityId, Vec3 from, Vec3 toward) {
        // A vanish carries no hold time; the second vector is the heading, not a destination.
        return new KendoHaraiPayload(entityId, VANISH, from, toward, 0);
    }

    public static KendoHaraiPayload arrive(int entityId, Vec3 feet, Vec3 direction, int holdTicks) {
        // The hold time is clamped to MAX_TICKS by the constructor, so 250 arrives as 100.
        return new KendoHaraiPayload(entityId, ARRIVE, feet, direction, holdTicks);
    }

    public static KendoHaraiPayload mark(int entityId, Vec3 centre, Vec3 direction, int ticks) {
        return new KendoHaraiPayload(entityId, MARK, centre, direction, ticks);
    }

    public static KendoHaraiPayload slam(int entityId, Vec3 landing, Vec3 up) {
        // The up vector rides in the direction field; a non-finite one becomes Vec3.ZERO.
        return new KendoHaraiPayload(entityId, SLAM, landing, up, 0);
    }

    public static KendoHaraiPayload impact(int entityId, Vec3 at, Vec3 direction) {
        return new KendoHaraiPayload(entityId, IMPACT, at, direction, 0);
    }

    public static KendoHaraiPayload broken(int entityId) {
        return new KendoHaraiPayload(entityId, BROKEN, Vec3.ZERO, Vec3.ZERO, 0);
    }

    /** Runs client-side; the client handler is looked up reflectively. */
    public static void handle(KendoHaraiPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // Resolved by name at call time on the main thread; a missing class or method is
                // logged rather than thrown.
                Class.forName("net.mcreator.bleachcraft.client.vfx.KendoHaraiClient")
                        .getMethod("accept", KendoHaraiPayload.class)
                        .invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException e) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Kendo Harai cue", e);
            }
        });
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        // Only the low eight bits are written, which the clamp to 0..5 keeps sufficient.
        buf.writeByte(kind);
        writeVec(buf, from);
        writeVec(buf, direction);
        buf.writeVarInt(ticks);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
