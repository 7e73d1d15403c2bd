/*
 * Asks clients to play a Quincy ranged animation, named by a string key, on one entity. The key is
 * trimmed and cut to 64 characters when the record is built, and the same limit bounds both
 * writeUtf and readUtf. handle runs applyOnClient on the main thread, which calls a client class's
 * static handleAnimationPacket(int, String) by reflection.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: play a Quincy ranged animation on an entity.
 * <p>
 * {@code animation} is an animation key; it is trimmed and capped at
 * {@link #MAX_ANIMATION_LENGTH} characters.
 */
public record QuincyRangedAnimPayload(int entityId, String animation) implements CustomPacketPayload {

    private static final int MAX_ANIMATION_LENGTH = 64;

    public static final CustomPacketPayload.Type<QuincyRangedAnimPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "quincy_ranged_anim"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuincyRangedAnimPayload> STREAM_CODEC =
            CustomPacketPayload.codec(QuincyRangedAnimPayload::write, QuincyRangedAnimPayload::new);

    public QuincyRangedAnimPayload {
        entityId = Math.max(0, entityId);
        animation = cleanAnimation(animation);
    }

    public QuincyRangedAnimPayload(RegistryFriendlyByteBuf buffer) {
        // readUtf rejects strings longer than the limit rather than truncating them.
        this(buffer.readVarInt(), buffer.readUtf(MAX_ANIMATION_LENGTH));
    }

    public static void handle(QuincyRangedAnimPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(payload.entityId(), payload.animation()));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
        // The key cannot exceed the limit here because the constructor has already truncated it.
        buffer.writeUtf(animation, MAX_ANIMATION_LENGTH);
    }

    private static void applyOnClient(int entityId, String animation) {
        try {
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.QuincyRangedAnimationClient");
            client.getMethod("handleAnimationPacket", int.class, String.class).invoke(null, entityId, animation);
        } catch (ReflectiveOperationException exception) {
            BleachcraftMod.LOGGER.warn("Failed to apply Quincy ranged animation payload", exception);
        }
    }

    private static String cleanAnimation(String value) {
        // A null key becomes the empty string, "  walk " becomes "walk", and a 70-character key
        // keeps its first 64 characters.
        String cleaned = value == null ? "" : value.trim();
        return cleaned.length() <= MAX_ANIMATION_LENGTH ? cleaned : cleaned.substring(0, MAX_ANIMATION_LENGTH);
    }
}
