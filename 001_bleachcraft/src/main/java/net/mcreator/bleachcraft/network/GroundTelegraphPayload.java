/*
 * Carries one ground-telegraph message to the client: either a SHOW with a full TelegraphShape,
 * tier, start tick and windup and active durations, or a CANCEL that names only the telegraph id.
 * The show and cancel factories build each kind. The compact constructor clamps the fields and
 * turns a SHOW without a shape into a CANCEL. write and the private buffer constructor form
 * STREAM_CODEC, with a presence flag before the optional shape, and decoding re-enters the same
 * constructor. handle queues reflective delivery to a client class and logs only at debug level
 * when that delivery fails.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The ground-telegraph wire message. It carries a whole {@link TelegraphShape}
 * when showing a telegraph, and only the id when cancelling one.
 */
public record GroundTelegraphPayload(int action, long id, int sourceId, int tier,
                                     /* null on cancel */ TelegraphShape shape,
                                     long startTick, int windupTicks, int activeTicks)
        implements CustomPacketPayload {

    /** Put a region on the ground and let it run its own windup. */
    public static final int SHOW = 0;
    /** Tear one down early, by id. */
    public static final int CANCEL = 1;

    public static final Type<GroundTelegraphPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "ground_telegraph"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GroundTelegraphPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            buffer -> new GroundTelegraphPayload(buffer));

    public GroundTelegraphPayload {
        // Any action outside 0..1 snaps to the nearer of SHOW or CANCEL; this runs before the
        // shape check, so the clamped value is the one tested.
        action = Math.clamp(action, SHOW, CANCEL);
        sourceId = Math.max(-1, sourceId);
        // Keeps tier a valid Tier ordinal, which lets tierValue index the array without its own
        // bounds check.
        tier = Math.clamp(tier, 0, GroundTelegraph.Tier.values().length - 1);
        if (action == SHOW && shape == null) action = CANCEL;
        startTick = Math.max(0L, startTick);
        // Windup is held to 0..600 ticks and active time to 0..1200; for example, a windup of 900
        // becomes 600.
        windupTicks = Math.clamp(windupTicks, 0, 600);
        activeTicks = Math.clamp(activeTicks, 0, 1200);
    }

    private GroundTelegraphPayload(RegistryFriendlyByteBuf buffer) {
        // Field order mirrors write; sourceId is shifted back by one, and action and tier come
        // from single signed bytes that the constructor then clamps.
        this(buffer.readByte(), buffer.readVarLong(), buffer.readVarInt() - 1,
                buffer.readByte(), readShape(buffer), buffer.readVarLong(),
                buffer.readVarInt(), buffer.readVarInt());
    }

    public static GroundTelegraphPayload show(long id, int sourceId, GroundTelegraph.Tier tier, TelegraphShape shape,
                                               long startTick, int windupTicks, int activeTicks) {
        return new GroundTelegraphPayload(SHOW, id, sourceId, tier.ordinal(), shape, startTick, windupTicks, activeTicks);
    }

    public static GroundTelegraphPayload cancel(long id) {
        // A cancel sends a null shape, no source and zeroed timing, so only the id identifies the
        // telegraph.
        return new GroundTelegraphPayload(CANCEL, id, -1, 0, null, 0L, 0, 0);
    }

    public GroundTelegraph.Tier tierValue() {
        return GroundTelegraph.Tier.values()[tier];
    }

    private static TelegraphShape readShape(RegistryFriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) return null;
        TelegraphShape.Kind[] kinds = TelegraphShape.Kind.values();
        // An out-of-range kind byte is clamped to the first or last Kind rather than rejected.
        TelegraphShape.Kind kind = kinds[Math.clamp(buffer.readByte(), 0, kinds.length - 1)];
        Vec3 origin = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        // The arguments follow write's float order: yaw, radius, inner, halfWidth, start, length,
        // halfAngleDeg.
        return new TelegraphShape(kind, origin, buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeByte(action);
        buffer.writeVarLong(id);
        buffer.writeVarInt(sourceId + 1); // entity ids are non-negative; shift so "no source" encodes too
        buffer.writeByte(tier);
        buffer.writeBoolean(shape != null);
        if (shape != null) {
            buffer.writeByte(shape.kind().ordinal());
            buffer.writeDouble(shape.origin().x);
            buffer.writeDouble(shape.origin().y);
            buffer.writeDouble(shape.origin().z);
            buffer.writeFloat(shape.yaw());
            // Shape dimensions are narrowed to float on the wire, while the origin stays at double
            // precision.
            buffer.writeFloat((float) shape.radius());
            buffer.writeFloat((float) shape.inner());
            buffer.writeFloat((float) shape.halfWidth());
            buffer.writeFloat((float) shape.start());
            buffer.writeFloat((float) shape.length());
            buffer.writeFloat((float) shape.halfAngleDeg());
        }
        buffer.writeVarLong(startTick);
        buffer.writeVarInt(windupTicks);
        buffer.writeVarInt(activeTicks);
    }

    public static void handle(GroundTelegraphPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.telegraph.GroundTelegraphClient")
                        .getMethod("accept", GroundTelegraphPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // No client class available here; an undrawn telegraph is only logged at debug level.
                BleachcraftMod.LOGGER.debug("Ground telegraph ignored outside a client", exception);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
