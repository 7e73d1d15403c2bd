/*
 * Starts or stops a Dangai portal transit effect on the client. An active payload passes a target
 * label and duration to `start`, and an inactive one calls `stop`. The constructor substitutes
 * "Senkaimon" for a missing label and floors the duration at zero.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DangaiPortalTransitPayload(boolean active, String targetLabel, int durationTicks)
        implements CustomPacketPayload {
    private static final int MAX_LABEL_LENGTH = 64;
    public static final Type<DangaiPortalTransitPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "dangai_portal_transit"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DangaiPortalTransitPayload> STREAM_CODEC = CustomPacketPayload.codec(DangaiPortalTransitPayload::write, DangaiPortalTransitPayload::new);

    /**
     * Negative durations become 0.
     */
    public DangaiPortalTransitPayload {
        targetLabel = clean(targetLabel);
        durationTicks = Math.max(0, durationTicks);
    }

    public DangaiPortalTransitPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readBoolean(), buffer.readUtf(MAX_LABEL_LENGTH), buffer.readVarInt());
    }

    public static void handle(DangaiPortalTransitPayload payload, IPayloadContext context) {
        // Copies the fields out so the reflective call receives plain values.
        context.enqueueWork(() -> applyOnClient(payload.active(), payload.targetLabel(), payload.durationTicks()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(active);
        buffer.writeUtf(targetLabel, MAX_LABEL_LENGTH);
        buffer.writeVarInt(durationTicks);
    }

    private static void applyOnClient(boolean active, String targetLabel, int durationTicks) {
        try {
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.portal.DangaiPortalTransitClient");
            // Active selects `start(String, int)`; inactive selects the no-argument `stop`,
            // ignoring the label and duration.
            if (active) {
                client.getMethod("start", String.class, int.class).invoke(null, targetLabel, durationTicks);
            } else {
                client.getMethod("stop").invoke(null);
            }
        } catch (ReflectiveOperationException e) {
            BleachcraftMod.LOGGER.warn("Failed to apply Dangai portal transit payload", e);
        }
    }

    /**
     * Null or whitespace-only input gives "Senkaimon"; other input loses its quotes, is trimmed,
     * and is cut to 64 characters.
     */
    private static String clean(String value) {
        if (value == null || value.trim().isEmpty()) return "Senkaimon";
        String clean = value.replace("\"", "").trim();
        return clean.length() <= MAX_LABEL_LENGTH ? clean : clean.substring(0, MAX_LABEL_LENGTH);
    }
}
