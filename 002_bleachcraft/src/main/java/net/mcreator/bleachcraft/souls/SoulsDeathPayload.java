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
 * Server to client: "you just died and this much of you is lying where you fell."
 *
 * <p>Sent on every death, also when nothing was lost, so the client never has to infer "nothing was
 * dropped" from a missing message.</p>
 */
public record SoulsDeathPayload(long dropped) implements CustomPacketPayload {

	/** Protocol version of this payload's registrar. */
	private static final String VERSION = "souls-death-1";

	public static final Type<SoulsDeathPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "souls_death"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SoulsDeathPayload> STREAM_CODEC = CustomPacketPayload.codec((value, buffer) -> value.write(buffer),
			SoulsDeathPayload::new);

	public SoulsDeathPayload {
		// Negative amounts are sent as 0.
		dropped = Math.max(0, dropped);
	}

	private SoulsDeathPayload(RegistryFriendlyByteBuf buffer) {
		// Reads back exactly what write() writes: one variable-length long.
		this(buffer.readVarLong());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarLong(dropped);
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Client and server must register the same version string. Change VERSION whenever the
		// wire format changes.
		event.registrar("bleachcraft").versioned(VERSION).playToClient(TYPE, STREAM_CODEC,
				(payload, context) -> handle(payload, context));
	}

	public static void send(ServerPlayer player, long dropped) {
		// Without a connection nothing is sent.
		if (player == null || player.connection == null) return;
		PacketDistributor.sendToPlayer(player, new SoulsDeathPayload(dropped));
	}

	/** Hands the amount to the client-side death line, looked up reflectively so this class loads on a
	 *  dedicated server. */
	public static void handle(SoulsDeathPayload payload, IPayloadContext context) {
		// The client line runs on the main thread, not the network thread.
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.souls.SoulsDeathLine")
						.getMethod("accept", long.class).invoke(null, payload.dropped());
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					 | InvocationTargetException exception) {
				// Errors thrown inside accept arrive as InvocationTargetException and are logged,
				// not rethrown.
				BleachcraftMod.LOGGER.warn("Failed to deliver the souls death line", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
