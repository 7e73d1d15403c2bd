/*
 * Network payload that carries one of two variants of a timed text effect, sent on the wire as a
 * single VarInt ordinal. It also publishes the effect's phase durations. When a payload arrives,
 * handle stores the variant and the receive time in static volatile fields. The accessors read
 * those fields, and clearClient resets the variant to null.
 */
package net.mcreator.bleachcraft.story.arcs.arc6;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BurnTextPayload(Variant variant) implements CustomPacketPayload {

    public enum Variant { BLADE, WORSHIP }

    public static final double SMOKE_IN_S = 0.8, WORD_IN_S = 0.6, HOLD_S = 5.0, OUT_S = 5.0, SMOKE_OUT_S = 1.2;
    public static final int WORDS = 4;
    /**
     * Adds 0.8 + 4 × 0.6 + 5.0 + 5.0 + 1.2, which is 14.4 seconds in exact arithmetic; at 20 ticks
     * per second that is 288 ticks, and Math.ceil rounds any fractional tick up rather than down.
     */
    public static final double TOTAL_S = SMOKE_IN_S + WORDS * WORD_IN_S + HOLD_S + OUT_S + SMOKE_OUT_S;
    public static final int TOTAL_TICKS = (int) Math.ceil(TOTAL_S * 20);

    public static final Type<BurnTextPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "burn_text"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BurnTextPayload> STREAM_CODEC =
            CustomPacketPayload.codec(BurnTextPayload::write, BurnTextPayload::read);

    public BurnTextPayload {
        // A null variant becomes BLADE, so write never dereferences null.
        variant = variant == null ? Variant.BLADE : variant;
    }

    private static BurnTextPayload read(RegistryFriendlyByteBuf buf) {
        Variant[] v = Variant.values();
        // floorMod maps any value read, including negative or out-of-range ones, onto a valid
        // index: 2 gives BLADE and -1 gives WORSHIP.
        return new BurnTextPayload(v[Math.floorMod(buf.readVarInt(), v.length)]);
    }

    /**
     * Because the ordinal is sent, both sides must share the same enum order; reordering or
     * inserting constants changes what an existing number means.
     */
    private void write(RegistryFriendlyByteBuf buf) { buf.writeVarInt(variant.ordinal()); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Only one effect is tracked at a time, and each new payload overwrites the previous variant
     * and start time.
     */
    private static volatile Variant clientVariant;
    private static volatile long clientStartNanos;

    public static Variant clientVariant() { return clientVariant; }
    public static long clientStartNanos() { return clientStartNanos; }
    /**
     * Only the variant is reset; the start time keeps its old value until the next payload
     * arrives.
     */
    public static void clearClient() { clientVariant = null; }

    public static void handle(BurnTextPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The start time is written before the volatile variant, so a reader that sees the new
            // variant also sees the matching start time.
            clientStartNanos = System.nanoTime();
            clientVariant = payload.variant();
        });
    }
}
