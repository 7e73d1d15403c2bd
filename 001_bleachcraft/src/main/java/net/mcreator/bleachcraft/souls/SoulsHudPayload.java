package net.mcreator.bleachcraft.souls;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server→client sync of the soul wallet:
 * {@link #total} is the banked balance, {@link #gained} the souls just
 * added this update (0 for a plain resync).
 * <p>
 * The handler runs client-side — the client class is resolved reflectively so
 * nothing from it loads on a dedicated server.
 */
public record SoulsHudPayload(long total, long gained) implements CustomPacketPayload {
    public static final Type<SoulsHudPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "souls_hud"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SoulsHudPayload> STREAM_CODEC =
            CustomPacketPayload.codec(SoulsHudPayload::write, SoulsHudPayload::new);

    public SoulsHudPayload {
        total = Math.max(0L, total);
        // Both clamped at 0, so a negative value is never written to the buffer.
        gained = Math.max(0L, gained);
    }

    private SoulsHudPayload(RegistryFriendlyByteBuf buffer) {
        // Fields are read in the order write emits them: total, then gained.
        this(buffer.readVarLong(), buffer.readVarLong());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarLong(total);
        buffer.writeVarLong(gained);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Runs on the client thread through enqueueWork; a failed reflective call is logged, never
     * thrown.
     */
    public static void handle(SoulsHudPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.souls.SoulsHudClient")
                        .getMethod("accept", long.class, long.class)
                        .invoke(null, payload.total(), payload.gained());
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | java.lang.reflect.InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to deliver the souls HUD update", exception);
            }
        });
    }
}
