/*
 * An empty server-to-client message that `DecreeWall.use` sends when a player who receives decrees
 * clicks the wall. Receiving it opens the decree board on the client: the handler queues its work
 * with `enqueueWork`, then looks up the client screen class by name.
 */
package net.mcreator.bleachcraft.story.lasnoches;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tells the client to open the decree board from the wall. */
public record DecreeWallPayload() implements CustomPacketPayload {
	public static final Type<DecreeWallPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "decree_wall"));
	/**
	 * The record has no fields, so the codec writes no bytes and reading just builds a new
	 * instance.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, DecreeWallPayload> STREAM_CODEC = CustomPacketPayload
			.codec((payload, buffer) -> {
			}, buffer -> new DecreeWallPayload());

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(DecreeWallPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// The client class is found by name at run time, so this class has no compile-time
				// reference to it. A missing class or method, or an exception thrown inside
				// `open`, is logged rather than thrown.
				Class.forName("net.mcreator.bleachcraft.client.decree.DecreeWallClient").getMethod("open")
						.invoke(null);
			} catch (ReflectiveOperationException exception) {
				BleachcraftMod.LOGGER.warn("Failed to open the decree board from the wall", exception);
			}
		});
	}
}
