package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Delivers a Kendo wielder's facing yaw, and how many ticks it applies, to
 * {@code KendoFacingClient}.
 */
public record KendoFacingPayload(int entityId, float yaw, int ticks) implements CustomPacketPayload {

    /** The longest a facing is accepted to hold, in ticks. */
    public static final int MAX_TICKS = 100;

    public static final CustomPacketPayload.Type<KendoFacingPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "kendo_facing"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KendoFacingPayload> STREAM_CODEC =
            CustomPacketPayload.codec(KendoFacingPayload::write, KendoFacingPayload::new);

    /** Decode-side trust boundary: a non-finite yaw falls back to zero, ticks are clamped. */
    public KendoFacingPayload {
        // NaN and infinite yaws become 0; finite yaws are passed through without wrapping.
        yaw = Float.isFinite(yaw) ? yaw : 0.0f;
        ticks = Math.clamp(ticks, 0, MAX_TICKS);
    }

    private KendoFacingPayload(RegistryFriendlyByteBuf buf) {
        // Read order matches write: entity id, yaw, then ticks.
        this(buf.readVarInt(), buf.readFloat(), buf.readVarInt());
    }

    /** Runs client-side; the client handler is looked up reflectively. */
    public static void handle(KendoFacingPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // Looked up by name so the network class does not load client code directly;
                // failures are logged and the cue is dropped.
                Class.forName("net.mcreator.bleachcraft.client.kendo.KendoFacingClient")
                        .getMethod("accept", KendoFacingPayload.class)
                        .invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException e) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Kendo facing", e);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeFloat(yaw);
        buf.writeVarInt(ticks);
    }
}
