/*
 * Carries an architect's tool action from client to server. On the client, send wraps the three
 * values in a payload and passes it to SENDER. On the server, handle hands the decoded payload and
 * its player to ArchitectsToolItem.handle.
 */
package net.mcreator.bleachcraft.block.furniture;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client to server: an action for the architect's tool, with a string argument and an
 * integer value.
 */
public record ArchitectPayload(String action, String arg, int value) implements CustomPacketPayload {

    /**
     * The payload's id, built by FurnitureBlockFactory.id from "architect_tool".
     */
    public static final CustomPacketPayload.Type<ArchitectPayload> TYPE =
            new CustomPacketPayload.Type<>(FurnitureBlockFactory.id("architect_tool"));
    /**
     * Writes action (at most 32 characters), then arg (at most 64), then value as a VarInt.
     * Decoding reads them back in the same order.
     */
    public static final StreamCodec<ByteBuf, ArchitectPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(32), ArchitectPayload::action,
                    ByteBufCodecs.stringUtf8(64), ArchitectPayload::arg,
                    ByteBufCodecs.VAR_INT, ArchitectPayload::value,
                    ArchitectPayload::new);

    /** Delivers payloads from {@link #send}; does nothing until replaced. */
    public static Consumer<ArchitectPayload> SENDER = p -> {};

    @Override public CustomPacketPayload.Type<ArchitectPayload> type() { return TYPE; }

    public static void send(String action, String arg, int value) {
        SENDER.accept(new ArchitectPayload(action, arg, value));
    }

    /**
     * Called with the player who sent the payload.
     */
    public void handle(ServerPlayer player) {
        ArchitectsToolItem.handle(player, this);
    }
}
