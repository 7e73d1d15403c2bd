/*
 * Delivers the player's soul count, chosen outfit and preview flag to a client, where the payload
 * is handed on the main thread to a client class's accept method found by reflection.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: Halloween reward state (souls, selected outfit, preview flag). */
public record HalloweenRewardsPayload(long souls, String outfit, boolean preview) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<HalloweenRewardsPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "halloween_rewards"));
	public static final StreamCodec<RegistryFriendlyByteBuf, HalloweenRewardsPayload> STREAM_CODEC = CustomPacketPayload
			.codec(HalloweenRewardsPayload::write, HalloweenRewardsPayload::new);

	public HalloweenRewardsPayload {
		// A null outfit becomes the empty string, so write always has a string to encode.
		outfit = outfit == null ? "" : outfit;
	}

	private HalloweenRewardsPayload(RegistryFriendlyByteBuf in) {
		// Fields are read in the order write emits them; readUtf uses the same 96-character limit
		// as writeUtf, so a longer outfit cannot cross the wire.
		this(in.readVarLong(), in.readUtf(96), in.readBoolean());
	}

	private void write(RegistryFriendlyByteBuf out) {
		out.writeVarLong(souls);
		out.writeUtf(outfit, 96);
		out.writeBoolean(preview);
	}

	public static void handle(HalloweenRewardsPayload payload, final IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.halloween.HalloweenClient")
						.getMethod("accept", HalloweenRewardsPayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException e) {
				// A missing class or method, or an exception inside accept, is logged as a warning
				// and the rewards are not shown.
				BleachcraftMod.LOGGER.warn("Failed to open the Halloween rewards", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
