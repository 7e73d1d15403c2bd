package net.mcreator.bleachcraft.souls;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: the player's Souls total and the latest gain, for the HUD. */
public record SoulsHudPayload(long total, long gained) implements CustomPacketPayload {

    public static final Type<SoulsHudPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "souls_hud"));

    /**
     * The codec writes total then gained as varlongs, and the buffer constructor reads them in
     * that same order. Both sides must change together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SoulsHudPayload> STREAM_CODEC =
            CustomPacketPayload.codec(SoulsHudPayload::write, SoulsHudPayload::new);

    /** Clamp on construction so the client HUD never shows a negative Souls total. */
    public SoulsHudPayload {
        // Decoded packets also pass through here, because the buffer constructor delegates to this
        // canonical constructor.
        total = Math.max(0L, total);
        gained = Math.max(0L, gained);
    }

    private SoulsHudPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readVarLong(), buf.readVarLong());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarLong(total);
        buf.writeVarLong(gained);
    }

    // The client-only handler is loaded by name so this payload class stays safe on a dedicated
    // server. A direct call would load the client class there.
    public static void handle(SoulsHudPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // The method must be static, since invoke gets a null target. An exception thrown
                // inside accept arrives wrapped in InvocationTargetException and is logged.
                Class.forName("net.mcreator.bleachcraft.client.souls.SoulsHudClient")
                        .getMethod("accept", long.class, long.class)
                        .invoke(null, payload.total(), payload.gained());
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // A missing or changed client method shouldn't crash the connection -- drop the update.
                BleachcraftMod.LOGGER.warn("Failed to deliver the souls HUD update", e);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
