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
 * The networking wire for Kendo Kaeshi cues.
 *
 * <p>Four cues, one type, distinguished by {@link #kind}; {@link #entityId} names the
 * source entity directly.
 *
 * <p>Bounds-clamped on decode (see the canonical constructor): non-finite vectors fall
 * back to {@link Vec3#ZERO}, and {@link #kind} and {@link #ticks} are clamped to their
 * valid ranges.
 */
public record KendoKaeshiPayload(int entityId, int kind, Vec3 from, Vec3 direction, int ticks)
        implements CustomPacketPayload {

    public static final int WINDUP = 0;
    public static final int VANISH = 1;
    public static final int ARRIVE = 2;
    /** Ends the current cue — carries no position. */
    public static final int BROKEN = 3;

    /** The longest a single cue is accepted to hold, in ticks. */
    public static final int MAX_TICKS = 40;

    public static final CustomPacketPayload.Type<KendoKaeshiPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "kendo_kaeshi"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KendoKaeshiPayload> STREAM_CODEC =
            CustomPacketPayload.codec(KendoKaeshiPayload::write, KendoKaeshiPayload::new);

    /** Decode-side trust boundary: every constructor, including the buffer reader, passes through here. */
    public KendoKaeshiPayload {
        // A kind above BROKEN decodes as BROKEN and a negative one as WINDUP.
        kind = Math.clamp(kind, WINDUP, BROKEN);
        from = from != null && from.isFinite() ? from : Vec3.ZERO;
        direction = direction != null && direction.isFinite() ? direction : Vec3.ZERO;
        ticks = Math.clamp(ticks, 0, MAX_TICKS);
    }

    private KendoKaeshiPayload(RegistryFriendlyByteBuf buf) {
        // Read order matches write: entity id, kind byte, from, direction, ticks.
        this(buf.readVarInt(), buf.readByte(), readVec(buf), readVec(buf), buf.readVarInt());
    }

    public static KendoKaeshiPayload of(int entityId, int kind, Vec3 from, Vec3 direction, int ticks) {
        // The kind passes through unchecked here; the canonical constructor clamps it, so 9
        // becomes BROKEN.
        return new KendoKaeshiPayload(entityId, kind, from, direction, ticks);
    }

    public static KendoKaeshiPayload broken(int entityId) {
        return new KendoKaeshiPayload(entityId, BROKEN, Vec3.ZERO, Vec3.ZERO, 0);
    }

    /** Runs client-side; the client handler is looked up reflectively. */
    public static void handle(KendoKaeshiPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // Resolved by name at call time on the main thread; a missing class or method is
                // logged and the cue dropped.
                Class.forName("net.mcreator.bleachcraft.client.vfx.KendoKaeshiClient")
                        .getMethod("accept", KendoKaeshiPayload.class)
                        .invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException e) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Kendo Kaeshi cue", e);
            }
        });
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        // Only the low eight bits are written, enough since kind is clamped to 0..3.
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
