package net.mcreator.bleachcraft.story.arcs.inner;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The Inner World entry cutscene, server -&gt; one client: a zoom, a swirl and a whiteout that hides the
 * dimension swap, then a fade once the arrival packet lands (or the timeout passes). The client reads the
 * clock and interpolates the constants here.
 */
public record InnerWorldEntryPayload(boolean arrived, int rgb) implements CustomPacketPayload {

    /** The zoom runs over this many seconds, closing the view by {@link #ZOOM_DEPTH}. */
    public static final double ZOOM_S = 2D;
    public static final double ZOOM_DEPTH = 0.45D;
    /** Swirl and whiteout ramps, in seconds; the whiteout rises while the swirl is still ramping. */
    public static final double SWIRL_IN_S = 0.2D;
    public static final double SWIRL_FULL_S = 1.9D;
    public static final double WHITE_IN_S = 1.3D;
    public static final double WHITE_FULL_S = 1.9D;
    public static final double ARRIVED_HOLD_S = 0.2D;
    public static final double WHITE_OUT_S = 1.0D;
    /** The clear starts after this long even if no arrival packet came. */
    public static final double TIMEOUT_S = 10D;
    public static final int SWAP_TICKS = 40;

    public static final Type<InnerWorldEntryPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "inner_world_entry"));

    public static final StreamCodec<RegistryFriendlyByteBuf, InnerWorldEntryPayload> STREAM_CODEC =
            CustomPacketPayload.codec(InnerWorldEntryPayload::write, InnerWorldEntryPayload::read);

    private static volatile boolean clientActive;
    private static volatile int clientRgb;
    private static volatile long clientStartNanos;
    /** {@code -1} until the arrival packet lands. */
    private static volatile long clientArrivedNanos = -1L;

    public static InnerWorldEntryPayload start(int rgb) {
        // Only the low 24 bits are kept, e.g. 0xFF5AA0FF becomes 0x5AA0FF.
        return new InnerWorldEntryPayload(false, rgb & 0xFFFFFF);
    }

    public static InnerWorldEntryPayload arrival() {
        // handle returns before reading rgb on arrival, so the 0 here never reaches clientRgb.
        return new InnerWorldEntryPayload(true, 0);
    }

    private static InnerWorldEntryPayload read(RegistryFriendlyByteBuf buffer) {
        // The read order must match write: boolean first, then int.
        return new InnerWorldEntryPayload(buffer.readBoolean(), buffer.readInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(arrived);
        buffer.writeInt(rgb);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // --- The channels, pure functions of seconds elapsed. {@code since >= 0} means the arrival
    // packet landed.

    private static double span(double t, double a, double b) {
        // This is a linear 0..1 ramp over [a, b], e.g. t 1.6 over [1.3, 1.9] gives 0.5. When a
        // equals b it jumps without dividing.
        return t <= a ? 0D : t >= b ? 1D : (t - a) / (b - a);
    }

    private static double ease(double k) {
        // This is a smoothstep curve: ease(0.25) = 0.15625 and ease(0.5) = 0.5, and the ends stay
        // at 0 and 1.
        return k * k * (3D - 2D * k);
    }

    /** Camera distance factor: eases from 1 down to {@code 1 - ZOOM_DEPTH}; 1 once arrived. */
    public static double zoom(double t, double since) {
        if (since >= 0D) return 1D;
        // At t 1 s: span 0.5, ease 0.5, so the factor is 1 - 0.225 = 0.775.
        return 1D - ZOOM_DEPTH * ease(span(t, 0D, ZOOM_S));
    }

    /** Swirl strength: eases up to full and holds; 0 once arrived. */
    public static double swirl(double t, double since) {
        if (since >= 0D) return 0D;
        return ease(span(t, SWIRL_IN_S, SWIRL_FULL_S));
    }

    /** The whiteout: ramps up, holds until arrival or timeout, then clears. */
    public static double white(double t, double since) {
        double in = span(t, WHITE_IN_S, WHITE_FULL_S);
        if (since < 0D && t < TIMEOUT_S) return in;
        // After the timeout the clear is timed from 10 s, so it ends at t 11.2 s.
        double after = since < 0D ? t - TIMEOUT_S : since; // packet late / timed out: start the clear now
        // Scaled by the ramp, so an arrival before WHITE_IN_S keeps the whiteout at 0.
        return in * (1D - span(after, ARRIVED_HOLD_S, ARRIVED_HOLD_S + WHITE_OUT_S));
    }

    /** True once the clear after arrival (or timeout) has finished. */
    public static boolean done(double t, double since) {
        double after = since < 0D ? t - TIMEOUT_S : since;
        // Finished once 1.2 s (hold plus fade) have passed after arrival or after the timeout.
        return (since >= 0D || t >= TIMEOUT_S) && after >= ARRIVED_HOLD_S + WHITE_OUT_S;
    }

    public static boolean clientActive() {
        return clientActive;
    }

    public static int clientRgb() {
        return clientRgb;
    }

    public static double clientSeconds() {
        // nanoTime is only meaningful as a difference, which is why a start stamp is kept.
        return (System.nanoTime() - clientStartNanos) / 1_000_000_000D;
    }

    /** Seconds since the arrival packet landed, or {@code -1} while we're still waiting on the server. */
    public static double clientSinceArrival() {
        long arrived = clientArrivedNanos;
        return arrived < 0L ? -1D : (System.nanoTime() - arrived) / 1_000_000_000D;
    }

    /** Ends the client cutscene state. */
    public static void clearClient() {
        clientActive = false;
        clientArrivedNanos = -1L;
    }

    public static void handle(InnerWorldEntryPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (payload.arrived()) {
                // An arrival with no active cutscene, or a second arrival, is ignored, so the fade
                // cannot restart.
                if (clientActive && clientArrivedNanos < 0L) clientArrivedNanos = System.nanoTime();
                return;
            }
            // These are enqueued to the main thread of the receiving side.
            clientRgb = payload.rgb();
            clientStartNanos = System.nanoTime();
            // The old arrival stamp is cleared before activation so a new start never inherits a
            // finished fade.
            clientArrivedNanos = -1L;
            // Written last: a thread that reads clientActive as true also sees the rgb and start
            // time written above it.
            clientActive = true;
        });
    }
}
