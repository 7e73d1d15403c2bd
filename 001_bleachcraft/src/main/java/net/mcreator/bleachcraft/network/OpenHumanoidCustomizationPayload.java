/*
 * Carries the request to open the humanoid customization screen: whether this is the first join,
 * which screen to return to, and a session nonce passed through untouched. The return destination
 * travels as its enum ordinal and is mapped back by fromOrdinal, with NONE standing in for null or
 * unknown values. handle queues applyOnClient on the main thread, which finds the client's open
 * method by name and invokes it.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.Method;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client request to open the humanoid customization screen.
 */
public record OpenHumanoidCustomizationPayload(
        boolean firstJoin,
        OpenHumanoidCustomizationPayload.ReturnDestination returnDestination,
        long sessionNonce
) implements CustomPacketPayload {
    public static final Type<OpenHumanoidCustomizationPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "open_humanoid_customization"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenHumanoidCustomizationPayload> STREAM_CODEC = CustomPacketPayload.codec(
    OpenHumanoidCustomizationPayload::write,
    OpenHumanoidCustomizationPayload::new);

    /**
     * Replacing null with NONE here means write can always read an ordinal.
     */
    public OpenHumanoidCustomizationPayload {
        returnDestination = returnDestination == null ? ReturnDestination.NONE : returnDestination;
    }

    public OpenHumanoidCustomizationPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readBoolean(),
                ReturnDestination.fromOrdinal(buffer.readVarInt()),
                buffer.readLong()
        );
    }

    public static void handle(OpenHumanoidCustomizationPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(
                payload.firstJoin(),
                payload.returnDestination(),
                payload.sessionNonce()
        ));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(firstJoin);
        // Sends the position, not the name, so both sides must share the constant order; inserting
        // a constant before HOLLOW_NAME would shift what the later ordinals mean.
        buffer.writeVarInt(returnDestination.ordinal());
        buffer.writeLong(sessionNonce);
    }

    private static void applyOnClient(
            boolean firstJoin,
            ReturnDestination destination,
            long sessionNonce
    ) {
        // A missing class or method, or an error inside open, is logged as a warning, and the
        // screen is not opened.
        try {
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.customization.HumanoidCustomizationClient");
            Method method = client.getMethod("open", boolean.class, ReturnDestination.class, long.class);
            method.invoke(null, firstJoin, destination, sessionNonce);
        } catch (ReflectiveOperationException exception) {
            BleachcraftMod.LOGGER.warn("Failed to open humanoid customization on the client.", exception);
        }
    }

    public enum ReturnDestination {
        NONE,
        INVENTORY,
        CHARACTER_FLOW,
        HOLLOW_NAME;

        /**
         * Out-of-range ordinals fall back to NONE instead of throwing: 2 gives CHARACTER_FLOW,
         * while 4 or -1 gives NONE.
         */
        static ReturnDestination fromOrdinal(int ordinal) {
            ReturnDestination[] destinations = values();
            return ordinal >= 0 && ordinal < destinations.length ? destinations[ordinal] : NONE;
        }
    }
}
