/*
 * Tells the server whether shoulder-cam aiming is on and where it points. The handler runs on the
 * main thread and passes the point, or null when inactive, to ShoulderAimServer.update. A missing
 * or non-finite point is replaced with Vec3.ZERO on construction, so the codec never carries NaN
 * or infinite coordinates.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.combat.ShoulderAimServer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client to server: the player's current shoulder-cam aim point. An
 *  {@code active=false} payload clears the point on the server. */
public record ShoulderAimPayload(boolean active, Vec3 point) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShoulderAimPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "shoulder_aim"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShoulderAimPayload> STREAM_CODEC = CustomPacketPayload
            .codec(ShoulderAimPayload::write, ShoulderAimPayload::new);

    public ShoulderAimPayload {
        // Applies to decoded payloads as well. A client sending NaN for any axis reaches the
        // server as (0, 0, 0).
        if (point == null || !point.isFinite())
            point = Vec3.ZERO;
    }

    private ShoulderAimPayload(RegistryFriendlyByteBuf buffer) {
        // Reads the flag and then x, y, z, exactly mirroring write.
        this(buffer.readBoolean(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    public static void handle(ShoulderAimPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a ServerPlayer sender is acted on. When active is false the stored point is
            // ignored and null is passed instead.
            if (context.player() instanceof ServerPlayer player)
                ShoulderAimServer.update(player,
                        payload.active() ? payload.point() : null);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(active);
        buffer.writeDouble(point.x);
        buffer.writeDouble(point.y);
        buffer.writeDouble(point.z);
    }
}
