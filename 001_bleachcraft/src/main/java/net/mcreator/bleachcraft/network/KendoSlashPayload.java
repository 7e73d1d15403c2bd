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
 * Delivers one Kendo slash effect to the client: where, which way, its roll, its scale,
 * and whether it is mirrored.
 *
 * <p>No kind, no stage, no entity id: a slash is a single-kind effect.
 */
public record KendoSlashPayload(Vec3 origin, Vec3 direction, float rollDegrees, float scale, boolean mirror)
        implements CustomPacketPayload {

    /** The largest scale a decode accepts. */
    public static final float MAX_SCALE = 3.0f;

    public static final CustomPacketPayload.Type<KendoSlashPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "kendo_slash"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KendoSlashPayload> STREAM_CODEC =
            CustomPacketPayload.codec(KendoSlashPayload::write, KendoSlashPayload::new);

    /**
     * Decode-side trust boundary: a non-finite origin falls back to zero, the direction
     * is normalized, the roll is wrapped below 360 degrees and the scale is clamped.
     */
    public KendoSlashPayload {
        origin = origin != null && origin.isFinite() ? origin : Vec3.ZERO;
        // Any direction is sent as unit length; a vector with squared length of 1e-8 or less, or a
        // non-finite one, is replaced rather than normalised.
        direction = direction != null && direction.isFinite() && direction.lengthSqr() > 1.0e-8
                ? direction.normalize()
                // Degenerate: default to straight out +Z
                : new Vec3(0, 0, 1);
        // The Java remainder keeps the sign, so -450 wraps to -90, not 270; the result lies
        // strictly between -360 and 360.
        rollDegrees = Float.isFinite(rollDegrees) ? rollDegrees % 360.0f : 0.0f;
        // Scale is bounded to 0.25..3.0, so 0 decodes as 0.25 and 5 as 3.0; a non-finite scale
        // becomes 1.0 instead.
        scale = Float.isFinite(scale) ? Math.clamp(scale, 0.25f, MAX_SCALE) : 1.0f;
    }

    private KendoSlashPayload(RegistryFriendlyByteBuf buf) {
        // Read order matches write: origin, direction, roll, scale, mirror flag.
        this(readVec(buf), readVec(buf), buf.readFloat(), buf.readFloat(), buf.readBoolean());
    }

    /** Runs client-side; the client handler is looked up reflectively. */
    public static void handle(KendoSlashPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // Resolved by name at call time on the main thread; a missing class or method is
                // logged, not thrown.
                Class.forName("net.mcreator.bleachcraft.client.vfx.KendoSlashClient")
                        .getMethod("accept", KendoSlashPayload.class)
                        .invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException e) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Kendo slash", e);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        writeVec(buf, origin);
        writeVec(buf, direction);
        buf.writeFloat(rollDegrees);
        buf.writeFloat(scale);
        buf.writeBoolean(mirror);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 vector) {
        buf.writeDouble(vector.x);
        buf.writeDouble(vector.y);
        buf.writeDouble(vector.z);
    }
}
