/*
 * Server-to-client packet that starts the burning-text overlay. The variant goes over the wire as
 * a varint ordinal. On the client, handle stores a start time and the variant in static volatile
 * fields for a renderer to poll, and clearClient ends the overlay by nulling the variant.
 */
package net.mcreator.bleachcraft.story.arcs.arc6;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells the client to play the burning-text overlay for a variant. The packet carries only the
 * variant; the timing is fixed by the constants below.
 */
public record BurnTextPayload(Variant variant) implements CustomPacketPayload {

    public enum Variant { BLADE, WORSHIP, SOUL }

    public BurnTextPayload {
        // A null variant becomes BLADE, so write never dereferences null.
        variant = variant == null ? Variant.BLADE : variant;
    }

    // Timing of the overlay, in seconds.
    public static final double SMOKE_IN_S = 0.80;
    public static final double WORD_IN_S = 0.60;
    public static final double HOLD_S = 5.0;
    public static final double OUT_S = 5.0;
    public static final double SMOKE_OUT_S = 1.2;
    public static final int WORDS = 4;

    /**
     * 0.8 + 0.6 × 4 + 5 + 5 + 1.2 = 14.4 seconds, and TOTAL_TICKS is that times 20 ticks per
     * second, rounded up.
     */
    public static final double TOTAL_S = SMOKE_IN_S + WORD_IN_S * WORDS + HOLD_S + OUT_S + SMOKE_OUT_S;
    public static final int TOTAL_TICKS = (int) Math.ceil(TOTAL_S * 20);

    public static final Type<BurnTextPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "burn_text"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BurnTextPayload> STREAM_CODEC =
            CustomPacketPayload.codec(BurnTextPayload::write, BurnTextPayload::read);

    private static BurnTextPayload read(RegistryFriendlyByteBuf buffer) {
        // floorMod keeps any incoming number in range: 3 maps to BLADE and -1 to SOUL.
        return new BurnTextPayload(Variant.values()[Math.floorMod(buffer.readVarInt(), Variant.values().length)]);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // Sends the ordinal, so both sides must declare the enum constants in the same order.
        buffer.writeVarInt(variant.ordinal());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // Client render state.
    private static volatile Variant clientVariant;
    private static volatile long clientStartNanos;

    public static Variant clientVariant() {
        return clientVariant;
    }

    public static long clientStartNanos() {
        return clientStartNanos;
    }

    /**
     * Only the variant is reset; the old start time stays until the next packet.
     */
    public static void clearClient() {
        clientVariant = null;
    }

    public static void handle(BurnTextPayload payload, IPayloadContext context) {
        // enqueueWork defers the writes to the client's main thread.
        context.enqueueWork(() -> {
            // The start time is written before the volatile variant, so a reader that sees the new
            // variant and then reads the start time gets one at least that recent.
            clientStartNanos = System.nanoTime();
            clientVariant = payload.variant;
        });
    }
}
