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
 * The networking wire for Kendo Debana cues.
 *
 * <p>One type carries every cue, distinguished by {@link #kind}. Only {@link #DRAIN}
 * names a {@link #targetId}; every other factory passes {@code -1}. The target is sent
 * shifted up by one so that "no target" encodes as zero.
 *
 * <p>Bounds-clamped on decode (see the canonical constructor): non-finite vectors fall
 * back to {@link Vec3#ZERO}, and {@link #kind} and {@link #ticks} are clamped to their
 * valid ranges.
 */
public record KendoDebanaPayload(int entityId, int kind, Vec3 from, Vec3 direction, int ticks, int targetId)
        implements CustomPacketPayload {

    public static final int CHARGE = 0;
    public static final int SLASH = 1;
    public static final int STAB = 2;
    public static final int DRAIN = 3;
    public static final int ABSORB = 4;
    /** Ends the current cue — carries no position or target. */
    public static final int END = 5;

    /** The longest a single cue is accepted to hold, in ticks. */
    public static final int MAX_TICKS = 100;

    public static final CustomPacketPayload.Type<KendoDebanaPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "kendo_debana"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KendoDebanaPayload> STREAM_CODEC =
            CustomPacketPayload.codec(KendoDebanaPayload::write, KendoDebanaPayload::new);

    /** Decode-side trust boundary: every constructor, including the buffer reader, passes through here. */
    public KendoDebanaPayload {
        // Out-of-range kinds collapse to the nearest end, so a value above 5 decodes as END and a
        // negative one as CHARGE.
        kind = Math.clamp(kind, CHARGE, END);
        from = from != null && from.isFinite() ? from : Vec3.ZERO;
        direction = direction != null && direction.isFinite() ? direction : Vec3.ZERO;
        ticks = Math.clamp(ticks, 0, MAX_TICKS);
    }

    private KendoDebanaPayload(RegistryFriendlyByteBuf buf) {
        // Fields are read in the exact order write emits them; reordering either side
        // desynchronises every following field. The target comes back shifted down by one, so a
        // wire zero becomes -1.
        this(buf.readVarInt(), buf.readByte(), readVec(buf), readVec(buf), buf.readVarInt(),
                buf.readVarInt() - 1);
    }

    /** Any cue without a target. */
    public static KendoDebanaPayload of(int entityId, int kind, Vec3 from, Vec3 direction, int ticks) {
        return new KendoDebanaPayload(entityId, kind, from, direction, ticks, -1);
    }

    /**
     * The only factory that carries a target; ticks are fixed at zero for a drain.
     */
    public static KendoDebanaPayload drain(int entityId, int targetId, Vec3 from, Vec3 direction) {
        return new KendoDebanaPayload(entityId, DRAIN, from, direction, 0, targetId);
    }

    public static KendoDebanaPayload end(int entityId) {
        return new KendoDebanaPayload(entityId, END, Vec3.ZERO, Vec3.ZERO, 0, -1);
    }

    /** Runs client-side; the client handler is looked up reflectively. */
    public static void handle(KendoDebanaPayload payload, IPayloadContext context) {
        // The lookup runs on the main thread inside enqueueWork, so the client handler never runs
        // on the network thread.
        context.enqueueWork(() -> {
            try {
                // Resolved by name at call time so this class loads without the client class
                // present; a missing class or method is logged, not thrown.
                Class.forName("net.mcreator.bleachcraft.client.vfx.KendoDebanaClient")
                        .getMethod("accept", KendoDebanaPayload.class)
                        .invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException e) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Kendo Debana cue", e);
            }
        });
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        // writeByte keeps only the low eight bits, which is enough because the constructor has
        // already clamped kind to 0..5.
        buf.writeByte(kind);
        writeVec(buf, from);
        writeVec(buf, direction);
        buf.writeVarInt(ticks);
        // Any target below -1 is sent as "no target": -7 and -1 both become zero, and target 12
        // goes out as 13.
        buf.writeVarInt(Math.max(-1, targetId) + 1);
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
