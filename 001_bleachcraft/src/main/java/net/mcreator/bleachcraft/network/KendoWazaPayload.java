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
 * S2C: every client-visible step of an Empowered Waza ultimate (kind in {@link
 * #ACTIVATE}, {@link #HIT}, {@link #DRAIN}, {@link #END}, {@link #RESUME}).
 *
 * <p>This payload is a plain data record plus the client dispatch handoff,
 * built the same way as {@link KendoUchiotoshiPayload}.
 */
public record KendoWazaPayload(
        int entityId,
        int kind,
        Vec3 from,
        Vec3 direction,
        int ticks,
        int targetId) implements CustomPacketPayload {

    public static final int ACTIVATE = 0;
    public static final int HIT = 1;
    public static final int DRAIN = 2;
    public static final int END = 3;
    public static final int RESUME = 4;

    /**
     * Tick counts above 1200 are clamped down before encoding.
     */
    public static final int MAX_TICKS = 1200;

    // ACTIVATE clip timing.
    public static final int ACTIVATE_CLIP_TICKS = 18;
    public static final int ACTIVATE_CLICK_TICKS = 13;
    public static final float ACTIVATE_BURST_SECONDS = 0.58F;

    public static final Type<KendoWazaPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "kendo_waza"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KendoWazaPayload> STREAM_CODEC = CustomPacketPayload
            .codec(KendoWazaPayload::write, KendoWazaPayload::new);

    public KendoWazaPayload {
        kind = Math.clamp(kind, ACTIVATE, RESUME);
        from = from != null && from.isFinite() ? from : Vec3.ZERO;
        direction = direction != null && direction.isFinite() ? direction : Vec3.ZERO;
        ticks = Math.clamp(ticks, 0, MAX_TICKS);
        // Negative target ids become -1, which write encodes as 0.
        targetId = Math.max(-1, targetId);
    }

    /** STREAM_CODEC decode path — {@link #write} is the single authoritative encoder. */
    private KendoWazaPayload(RegistryFriendlyByteBuf buf) {
        // Field order mirrors write; the final varint is shifted back down by one.
        this(buf.readVarInt(), buf.readByte(), readVec(buf), readVec(buf), buf.readVarInt(),
                buf.readVarInt() - 1);
    }

    /**
     * @param id        the caster
     * @param kind      {@link #ACTIVATE} / {@link #HIT} / {@link #DRAIN} / {@link #END} / {@link #RESUME}
     * @param ticks     clamped to [0, {@link #MAX_TICKS}]
     * @param targetId  the target entity; -1 when absent
     */
    public static KendoWazaPayload of(int id, int kind, Vec3 from, Vec3 direction, int ticks, int targetId) {
        return new KendoWazaPayload(id, kind, from, direction, ticks, targetId);
    }

    /** Minecraft network handler. Reflective delivery keeps the record loadable on dedicated servers. */
    public static void handle(KendoWazaPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            try {
                Class<?> client = Class.forName("net.mcreator.bleachcraft.client.vfx.KendoWazaClient");
                java.lang.reflect.Method accept = client.getMethod("accept", KendoWazaPayload.class);
                accept.invoke(null, p);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException e) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Kendo Empowered Waza cue", e);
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
        // The +1 offset keeps "no target" (-1) encoded as 0.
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
