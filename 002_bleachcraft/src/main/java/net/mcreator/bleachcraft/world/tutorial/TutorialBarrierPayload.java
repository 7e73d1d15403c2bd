/*
 * Carries the Tutorial Island barrier from server to client: write and read serialize the eight
 * fields in one fixed order, the codec built from them is registered play-to-client only, and
 * handle stores each received payload as the client's current view. That view starts as NONE and
 * clearClient puts it back to NONE. barrierUp treats a flagged barrier with a zero or negative
 * half extent as down, so NONE is never up.
 */
package net.mcreator.bleachcraft.world.tutorial;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The Tutorial Island barrier sent to the client: whether it is up, its centre, half extents,
 * floor, height and tint.
 */
public record TutorialBarrierPayload(
        boolean up,
        double x,
        double z,
        double halfX,
        double halfZ,
        int floorY,
        int height,
        int tint
) implements CustomPacketPayload {
    public static final Type<TutorialBarrierPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "tutorial_barrier"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TutorialBarrierPayload> STREAM_CODEC =
            CustomPacketPayload.codec(TutorialBarrierPayload::write, TutorialBarrierPayload::read);

    /** No barrier. */
    public static final TutorialBarrierPayload NONE = new TutorialBarrierPayload(false, 0, 0, 0, 0, 0, 0, 0);

    /** Network protocol version for this payload. */
    private static final String VERSION = "tutorial-barrier-1";

    /**
     * Last payload received; volatile so the store made in handle's queued work is seen by readers
     * on other threads.
     */
    private static volatile TutorialBarrierPayload clientView = NONE;

    private static TutorialBarrierPayload read(final RegistryFriendlyByteBuf buffer) {
        // Reads fields in exactly the order write emits them; changing one side alone shifts and
        // misreads every later field.
        return new TutorialBarrierPayload(buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readInt());
    }

    private void write(final RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(this.up);
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.z);
        buffer.writeDouble(this.halfX);
        buffer.writeDouble(this.halfZ);
        // floorY and height go as VarInts, tint as a fixed four-byte int; a negative floorY still
        // round-trips but costs five bytes.
        buffer.writeVarInt(this.floorY);
        buffer.writeVarInt(this.height);
        buffer.writeInt(this.tint);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Up only when flagged up and both half extents are positive. */
    public boolean barrierUp() {
        return this.up && this.halfX > 0.0D && this.halfZ > 0.0D;
    }

    public static TutorialBarrierPayload clientView() {
        return clientView;
    }

    public static void clearClient() {
        clientView = NONE;
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        // Registered with VERSION, so both sides need the same version string for this payload to
        // be accepted.
        event.registrar("bleachcraft")
                .versioned(VERSION)
                .playToClient(TYPE, STREAM_CODEC, TutorialBarrierPayload::handle);
    }

    /** Client-only. */
    public static void handle(final TutorialBarrierPayload payload, final IPayloadContext context) {
        // enqueueWork defers the store to the client's main thread instead of running it on the
        // network thread.
        context.enqueueWork(() -> clientView = payload);
    }
}
