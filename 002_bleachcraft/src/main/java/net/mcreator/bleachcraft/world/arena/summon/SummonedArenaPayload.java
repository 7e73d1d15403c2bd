package net.mcreator.bleachcraft.world.arena.summon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The client-bound summoned-arena state: whether a wall is up and its geometry. The latest payload
 * received is kept as the client's view.
 */
public record SummonedArenaPayload(boolean up, double x, double z, double half, int floorY, int height, int tint)
        implements CustomPacketPayload {

    public static final Type<SummonedArenaPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "summoned_arena"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SummonedArenaPayload> STREAM_CODEC =
            CustomPacketPayload.codec(SummonedArenaPayload::write, SummonedArenaPayload::read);

    /** No wall. */
    public static final SummonedArenaPayload NONE = new SummonedArenaPayload(false, 0, 0, 0, 0, 0, 0);

    private static final String VERSION = "summoned-arena-1";

    private static SummonedArenaPayload read(RegistryFriendlyByteBuf buf) {
        return new SummonedArenaPayload(buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readVarInt(), buf.readVarInt(), buf.readInt());
    }

    /**
     * The write order must match read exactly. If the layout changes, VERSION should change too,
     * so a mismatched client and server refuse the channel.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(up);
        buf.writeDouble(x);
        buf.writeDouble(z);
        buf.writeDouble(half);
        // VarInt makes small values compact, but negative values always take five bytes. Tint uses
        // a fixed int because colours fill the high bits.
        buf.writeVarInt(floorY);
        buf.writeVarInt(height);
        buf.writeInt(tint);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Whether a wall is showing. */
    public boolean wallUp() {
        // A payload that says up but has a zero half shows nothing. NONE is also treated as no
        // wall.
        return up && half > 0;
    }

    // ---- the client's current view ----------------------------------------------------------------

    private static volatile SummonedArenaPayload clientView = NONE;

    /** The most recent wall state received from the server (client side), or {@link #NONE}. */
    public static SummonedArenaPayload clientView() {
        return clientView;
    }

    /** Drop the cached view. */
    public static void clearClient() {
        clientView = NONE;
    }

    /**
     * This is registered client-bound only, so the server never accepts this payload.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("bleachcraft").versioned(VERSION)
                .playToClient(TYPE, STREAM_CODEC, SummonedArenaPayload::handle);
    }

    public static void handle(SummonedArenaPayload packet, IPayloadContext context) {
        // The work is enqueued so the view is swapped on the client's main thread. The volatile
        // field makes the new view visible to other threads reading it.
        context.enqueueWork(() -> clientView = packet);
    }
}
