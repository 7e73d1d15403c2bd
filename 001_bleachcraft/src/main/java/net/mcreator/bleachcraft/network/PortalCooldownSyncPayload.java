/*
 * Sends a single non-negative tick count to a client HUD state class. The compact constructor
 * clamps the value and the codec writes it as one VarInt. handle() queues a reflective
 * setCooldownTicks call on the main thread and logs any reflective failure as a warning.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Remaining portal cooldown ticks for the client portal HUD.
 */
public record PortalCooldownSyncPayload(int ticksRemaining) implements CustomPacketPayload {
    public static final Type<PortalCooldownSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "portal_cooldown_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PortalCooldownSyncPayload> STREAM_CODEC =
            CustomPacketPayload.codec(PortalCooldownSyncPayload::write, PortalCooldownSyncPayload::new);

    public PortalCooldownSyncPayload {
        // Negative values are clamped to zero, so -20 arrives as 0, and the VarInt never needs the
        // five bytes a negative number takes.
        ticksRemaining = Math.max(0, ticksRemaining);
    }

    public PortalCooldownSyncPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt());
    }

    public static void handle(PortalCooldownSyncPayload payload, IPayloadContext context) {
        // enqueueWork defers the HUD update from the network thread to the main thread.
        context.enqueueWork(() -> applyOnClient(payload.ticksRemaining()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(ticksRemaining);
    }

    private static void applyOnClient(int ticksRemaining) {
        try {
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.portal.PortalHudState");
            // int.class matches a method declared with a primitive int parameter, and the boxed
            // value passed to invoke is unboxed for that call.
            client.getMethod("setCooldownTicks", int.class).invoke(null, ticksRemaining);
        } catch (ReflectiveOperationException exception) {
            BleachcraftMod.LOGGER.warn("Failed to apply portal cooldown payload", exception);
        }
    }
}
