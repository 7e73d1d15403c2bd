/*
 * Sends a death notice from server to client and shows it there. SoulsDeath calls send with the
 * dropped count, the stream codec writes it as a single var-long, and handle on the client looks
 * up the death-line class by name and calls its static accept(long). register must run while
 * payload handlers are being registered, so the type, codec and handler are bound before any send.
 */
package net.mcreator.bleachcraft.souls;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server→client notice after a death: carries the souls left in the
 * remnant (0 when none), and the client shows the death line locally.
 * The client class is resolved reflectively.
 */
public record SoulsDeathPayload(long dropped) implements CustomPacketPayload {
    private static final String VERSION = "souls-death-1";
    public static final Type<SoulsDeathPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "souls_death"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SoulsDeathPayload> STREAM_CODEC =
            CustomPacketPayload.codec(SoulsDeathPayload::write, SoulsDeathPayload::new);

    /**
     * Every way of building the record, wire decoding included, passes through here, so dropped is
     * never negative; a value of -5 arrives as 0, the same as no remnant.
     */
    public SoulsDeathPayload {
        dropped = Math.max(0L, dropped);
    }

    private SoulsDeathPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarLong());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarLong(dropped);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same VERSION string for this channel.
        event.registrar("bleachcraft").versioned(VERSION)
                .playToClient(TYPE, STREAM_CODEC, SoulsDeathPayload::handle);
    }

    /** Sends the death notice; skipped without a player or connection. */
    public static void send(ServerPlayer player, long dropped) {
        if (player == null || player.connection == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new SoulsDeathPayload(dropped));
    }

    public static void handle(SoulsDeathPayload payload, IPayloadContext context) {
        // The work is queued onto the client's main thread; an exception thrown inside accept
        // comes out as InvocationTargetException and is logged by the catch below instead of
        // propagating.
        context.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.souls.SoulsDeathLine")
                        .getMethod("accept", long.class)
                        .invoke(null, payload.dropped());
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | java.lang.reflect.InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to deliver the souls death line", exception);
            }
        });
    }
}
