/*
 * Carries an authoritative melee displacement from server to client: a sequence number, a delta
 * vector, and two flags named vertical and grounded. It is encoded as a varlong, three doubles and
 * two booleans, and decoded in the same order. On the main thread the handler calls the client's
 * static accept through reflection. A reflective failure is rethrown as IllegalStateException
 * rather than logged.
 */
package net.mcreator.bleachcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client authoritative melee displacement. */
public record MeleeRootMotionPayload(long sequence, Vec3 delta, boolean vertical, boolean grounded)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MeleeRootMotionPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "melee_root_motion"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MeleeRootMotionPayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buffer) -> payload.write(buffer), MeleeRootMotionPayload::new);

    /**
     * The buffer constructor is private and reached only through STREAM_CODEC's method reference.
     * delta is not checked, so NaN components are sent and received unchanged.
     */
    private MeleeRootMotionPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarLong(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readBoolean(), buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarLong(sequence);
        buffer.writeDouble(delta.x);
        buffer.writeDouble(delta.y);
        buffer.writeDouble(delta.z);
        buffer.writeBoolean(vertical);
        buffer.writeBoolean(grounded);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MeleeRootMotionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.MeleeRootMotionClient")
                        .getMethod("accept", MeleeRootMotionPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // The wrapped exception keeps the reflective failure as its cause, and it
                // propagates out of the queued task.
                throw new IllegalStateException("Cannot apply authoritative melee movement", exception);
            }
        });
    }
}
