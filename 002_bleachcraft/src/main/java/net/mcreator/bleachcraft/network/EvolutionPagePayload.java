/*
 * Signal-only packet that tells the client to open the Evolution page. It has no fields, so write
 * emits nothing and the buffer constructor reads nothing. register attaches it to the bleachcraft
 * registrar under its own version string as a play-to-client payload. send skips null players and
 * players without a connection, and handle calls the client opener by reflection on the main
 * thread.
 */
package net.mcreator.bleachcraft.network;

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

/** Server -> client: opens the Evolution page. */
public record EvolutionPagePayload() implements CustomPacketPayload {
	/**
	 * Version string passed to versioned() in register; both sides must register this channel with
	 * the same string to connect.
	 */
	private static final String VERSION = "evolution-page-1";

	public static final Type<EvolutionPagePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "evolution_page"));
	public static final StreamCodec<RegistryFriendlyByteBuf, EvolutionPagePayload> STREAM_CODEC =
			CustomPacketPayload.codec(EvolutionPagePayload::write, EvolutionPagePayload::new);

	private EvolutionPagePayload(RegistryFriendlyByteBuf buffer) {
		this();
	}

	private void write(RegistryFriendlyByteBuf buffer) {
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		event.registrar("bleachcraft").versioned(VERSION).playToClient(TYPE, STREAM_CODEC,
				EvolutionPagePayload::handle);
	}

	public static void send(ServerPlayer player) {
		// A null player, or one whose connection is null, gets nothing sent.
		if (player != null && player.connection != null)
			PacketDistributor.sendToPlayer(player, new EvolutionPagePayload());
	}

	public static void handle(EvolutionPagePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// Calls the static no-argument open method. Any of the four reflective failures is
				// logged as a warning, not thrown.
				Class.forName("net.mcreator.bleachcraft.client.evolution.EvolutionPageOpener")
						.getMethod("open").invoke(null);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to open the Evolution page", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
