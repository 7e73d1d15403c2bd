/*
 * Carries a numbered evolution action, with an optional node id, from the client and runs it on
 * the server. The codec writes the action as a varint and the id as a string of at most 128
 * characters. The handler maps each known action number to one service call and ignores any other
 * number.
 */
package net.mcreator.bleachcraft.network;

import java.util.Locale;

import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VastoEvolutionActionPayload(int action, String nodeId) implements CustomPacketPayload {

	/**
	 * These numbers are the wire values, so client and server must agree on them.
	 */
	public static final int PURCHASE_NODE = 1;
	public static final int ACTIVATE_CAPSTONE = 2;
	public static final int TURN_IN_MATERIAL = 3;
	public static final int START_PRESSURE_TRIAL = 4;
	public static final int RESET_EVOLUTION = 5;
	private static final int MAX_NODE_ID_LENGTH = 128;

	public static final Type<VastoEvolutionActionPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "vasto_evolution_action"));

	public static final StreamCodec<RegistryFriendlyByteBuf, VastoEvolutionActionPayload> STREAM_CODEC =
			CustomPacketPayload.codec(VastoEvolutionActionPayload::write, VastoEvolutionActionPayload::new);

	/**
	 * The id is cleaned on every construction, decoding included, so the service only ever
	 * receives a normalized id.
	 */
	public VastoEvolutionActionPayload {
		nodeId = normalize(nodeId);
	}

	public VastoEvolutionActionPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readUtf(MAX_NODE_ID_LENGTH));
	}

	public static void handle(VastoEvolutionActionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			// Only a server player is acted on; on the client this returns.
			if (!(contextPlayer instanceof ServerPlayer player))
				return;
			switch (payload.action()) {
				// Only node purchase uses the id; the other actions ignore it.
				case PURCHASE_NODE -> VastoEvolutionService.purchaseNode(player, payload.nodeId());
				case ACTIVATE_CAPSTONE -> VastoEvolutionService.activateCapstone(player);
				case TURN_IN_MATERIAL -> VastoEvolutionService.turnInActiveHarvest(player);
				case START_PRESSURE_TRIAL -> VastoEvolutionService.startPressureTrial(player);
				case RESET_EVOLUTION -> VastoEvolutionService.resetEvolution(player);
				// Unknown action numbers, such as 0 or 6, do nothing.
				default -> {
				}
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(action);
		buffer.writeUtf(nodeId == null ? "" : nodeId, MAX_NODE_ID_LENGTH);
	}

	private static String normalize(String value) {
		if (value == null)
			return "";
		String normalized = value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		int colon = normalized.indexOf(':');
		// A namespace prefix is dropped, so 'Bleachcraft:Node_A' becomes 'node_a'. A colon as the
		// last character leaves the string unchanged, so 'foo:' stays 'foo:'.
		if (colon >= 0 && colon < normalized.length() - 1)
			normalized = normalized.substring(colon + 1);
		return normalized;
	}
}
