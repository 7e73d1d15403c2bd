/*
 * Delivers a single hit's damage readout: amount, display type, critical flag, and the target's
 * name, health and dummy flag. The compact constructor clamps the numbers and cleans the name for
 * both sent and decoded payloads. The client overlay receives it through a reflective call on the
 * work queue.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DamageFeedbackS2CPayload(
        int targetEntityId,
        float damage,
        int displayTypeId,
        boolean critical,
        String targetName,
        float targetHp,
        float targetMaxHp,
        boolean targetDummy
) implements CustomPacketPayload {
    private static final int MAX_TARGET_NAME_LENGTH = 128;

    public static final Type<DamageFeedbackS2CPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "damage_feedback"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DamageFeedbackS2CPayload> STREAM_CODEC = CustomPacketPayload.codec(DamageFeedbackS2CPayload::write, DamageFeedbackS2CPayload::new);

    /**
     * Order matters: max health is floored at 1 first, then health is clamped into [0, max];
     * health 50 with max 0 ends as 1 of 1, and health -3 becomes 0.
     */
    public DamageFeedbackS2CPayload {
        damage = Math.max(0f, damage);
        targetName = clean(targetName, MAX_TARGET_NAME_LENGTH);
        targetMaxHp = Math.max(1f, targetMaxHp);
        targetHp = Math.max(0f, Math.min(targetHp, targetMaxHp));
    }

    public DamageFeedbackS2CPayload(RegistryFriendlyByteBuf buffer) {
        // Reads follow the exact order and types of `write`.
        this(buffer.readVarInt(), buffer.readFloat(), buffer.readVarInt(), buffer.readBoolean(), buffer.readUtf(MAX_TARGET_NAME_LENGTH), buffer.readFloat(), buffer.readFloat(), buffer.readBoolean());
    }

    public static void handle(DamageFeedbackS2CPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(targetEntityId);
        buffer.writeFloat(damage);
        buffer.writeVarInt(displayTypeId);
        buffer.writeBoolean(critical);
        buffer.writeUtf(targetName, MAX_TARGET_NAME_LENGTH);
        buffer.writeFloat(targetHp);
        buffer.writeFloat(targetMaxHp);
        buffer.writeBoolean(targetDummy);
    }

    /**
     * Calls the overlay state's `onDamagePacket`; reflection failures are only logged.
     */
    private static void applyOnClient(DamageFeedbackS2CPayload payload) {
        try {
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.render.overlay.DamageFeedbackClientState");
            client.getMethod("onDamagePacket", DamageFeedbackS2CPayload.class).invoke(null, payload);
        } catch (ReflectiveOperationException e) {
            BleachcraftMod.LOGGER.warn("Failed to apply damage feedback payload", e);
        }
    }

    /**
     * Null gives an empty name with no fallback; otherwise quotes are removed, the text is trimmed
     * and cut to 128 characters.
     */
    private static String clean(String value, int maxLength) {
        if (value == null) return "";
        String clean = value.replace("\"", "").trim();
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }
}
