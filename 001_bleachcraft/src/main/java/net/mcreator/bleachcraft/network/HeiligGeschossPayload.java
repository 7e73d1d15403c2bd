/*
 * Carries one Heilig Geschoss cue for a single orb of a caster: the phase, orb index, game time, a
 * target id and point, and three flight numbers. The compact constructor cleans every field except
 * gameTime, which write clamps instead, and decoding passes through that constructor again. handle
 * defers a reflective call into a client class and logs a warning if delivery fails.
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

/** One Heilig Geschoss cue for a single orb. */
public record HeiligGeschossPayload(int casterId, Phase phase, int orb, long gameTime,
                                    int targetId, Vec3 point, float flightSeconds,
                                    float apex, float side) implements CustomPacketPayload {
    /**
     * Orb indices are clamped to 0..ORBS-1, which is 0 through 3.
     */
    public static final int ORBS = 4;

    public enum Phase { SUMMON, LAUNCH, IMPACT, FADE, CLEAR }

    public static final Type<HeiligGeschossPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "heilig_geschoss"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HeiligGeschossPayload> STREAM_CODEC =
            CustomPacketPayload.codec((p, b) -> p.write(b), b -> new HeiligGeschossPayload(b));

    public HeiligGeschossPayload {
        casterId = Math.max(0, casterId);
        phase = phase == null ? Phase.CLEAR : phase;
        orb = Math.clamp(orb, 0, ORBS - 1);
        targetId = Math.max(-1, targetId);
        point = point == null || !point.isFinite() ? Vec3.ZERO : point;
        // Non-finite numbers become 0, and finite ones are held in fixed ranges; for example, a
        // flightSeconds of 3.5 becomes 2, apex stays within 0..8 and side within -2..2.
        flightSeconds = Float.isFinite(flightSeconds) ? Math.clamp(flightSeconds, 0F, 2F) : 0F;
        apex = Float.isFinite(apex) ? Math.clamp(apex, 0F, 8F) : 0F;
        side = Float.isFinite(side) ? Math.clamp(side, -2F, 2F) : 0F;
    }

    private HeiligGeschossPayload(RegistryFriendlyByteBuf b) {
        // The orb arrives as a signed byte that the constructor clamps, and the target id is
        // shifted back by one to undo write.
        this(b.readVarInt(), phaseOf(b.readByte()), b.readByte(), b.readVarLong(),
                b.readVarInt() - 1, new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                b.readFloat(), b.readFloat(), b.readFloat());
    }

    private static Phase phaseOf(int ordinal) {
        Phase[] values = Phase.values();
        // Unknown or negative ordinals decode as CLEAR.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Phase.CLEAR;
    }

    public static void handle(HeiligGeschossPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.heilig.HeiligGeschossClient")
                        .getMethod("accept", HeiligGeschossPayload.class).invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Heilig Geschoss cue", exception);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(casterId);
        b.writeByte(phase.ordinal());
        b.writeByte(orb);
        // gameTime is not clamped in the constructor, so a negative value is sent, and therefore
        // decoded, as 0.
        b.writeVarLong(Math.max(0L, gameTime));
        b.writeVarInt(targetId + 1);
        b.writeDouble(point.x);
        b.writeDouble(point.y);
        b.writeDouble(point.z);
        b.writeFloat(flightSeconds);
        b.writeFloat(apex);
        b.writeFloat(side);
    }
}
