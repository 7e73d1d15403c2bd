/*
 * Carries one server-to-client Senbonzakura visual cue: an effect kind, an optional anchoring
 * entity id, a world position, a direction and a small magnitude. The compact constructor clamps
 * kind and value, lowers stray entity ids to -1 and replaces null or non-finite vectors with zero.
 * write and the buffer constructor share one field order through STREAM_CODEC, and handle queues
 * the record on the payload context and passes it to a client class found by name, logging a
 * warning on failure.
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
 * The server-authored Senbonzakura visual cue: {@code kind} selects the effect;
 * {@code entityId} names the anchoring entity ({@code -1} for none);
 * {@code at} anchors the effect in world space; {@code direction} is a
 * heading (or zero where none applies); {@code value} carries a small
 * magnitude, clamped to 0..1000.
 */
public record SenbonzakuraFxPayload(int kind, int entityId, Vec3 at,
                                    Vec3 direction, int value) implements CustomPacketPayload {

    // ── kinds ────────────────────────────────────────────────────────
    public static final int BLEED = 0;
    /**
     * Kinds are consecutive integers from BLEED to SCATTER, and the constructor clamps to that
     * span, so a kind added past SCATTER also needs the clamp bound changed.
     */
    public static final int HEMORRHAGE = 1;
    public static final int SHRED = 2;
    public static final int SCATTER = 3;

    public static final Type<SenbonzakuraFxPayload> TYPE = new Type(
            Identifier.fromNamespaceAndPath("bleachcraft", "senbonzakura_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SenbonzakuraFxPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (msg, buf) -> msg.write(buf), buf -> new SenbonzakuraFxPayload(buf));

    public SenbonzakuraFxPayload {
        // An out-of-range kind is folded to the nearest end: 7 becomes SCATTER and -2 becomes
        // BLEED.
        kind = Math.clamp(kind, BLEED, SCATTER);
        entityId = Math.max(-1, entityId); // -1 = no entity anchor
        at = at != null && at.isFinite() ? at : Vec3.ZERO;
        direction = direction != null && direction.isFinite() ? direction : Vec3.ZERO;
        // Values above 1000 cap there, so 1500 becomes 1000; negatives become 0.
        value = Math.clamp(value, 0, 1000);
    }

    private SenbonzakuraFxPayload(RegistryFriendlyByteBuf buf) {
        // The kind byte is read signed, which is harmless since only 0..3 are written; the minus
        // one undoes write's shift, turning wire 0 into -1.
        this(buf.readByte(), buf.readVarInt() - 1,
                vec(buf), vec(buf), buf.readVarInt());
    }

    /**
     * Reflection failures and exceptions thrown inside accept are logged rather than propagated.
     */
    public static void handle(SenbonzakuraFxPayload msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                var c = Class.forName("net.mcreator.bleachcraft.client.vfx.SenbonzakuraFxClient");
                c.getMethod("accept", SenbonzakuraFxPayload.class).invoke(null, msg);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Senbonzakura cue", e);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeByte(kind);
        // The +1 shift encodes the no-entity value -1 as 0, keeping the VarInt non-negative.
        buf.writeVarInt(entityId + 1);
        writeVec(buf, at);
        writeVec(buf, direction);
        buf.writeVarInt(value);
    }

    private static Vec3 vec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }
}
