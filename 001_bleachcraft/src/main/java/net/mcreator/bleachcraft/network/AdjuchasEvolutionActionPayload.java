/*
 * Client request naming an action code and optionally a node. On the server, handle switches on
 * the code and calls the matching AdjuchasEvolutionService method, passing nodeId only for
 * PURCHASE_NODE. The node id is normalized in the compact constructor, so both built and decoded
 * payloads hold the cleaned form.
 */
package net.mcreator.bleachcraft.network;

import java.util.Locale;

import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client request for an Adjuchas evolution action, optionally naming a node. */
public record AdjuchasEvolutionActionPayload(int action, String nodeId) implements CustomPacketPayload {
	/**
	 * These codes must match the handler's switch; any other value hits the empty default and does
	 * nothing.
	 */
	public static final int PURCHASE_NODE = 1;
	public static final int ACTIVATE_CAPSTONE = 2;
	public static final int TURN_IN_MATERIAL = 3;
	public static final int START_THRESHOLD_TRIAL = 4;

	/**
	 * The same cap is passed to writeUtf and readUtf, so a node id longer than 128 characters
	 * cannot cross the wire.
	 */
	private static final int MAX_NODE_ID_LENGTH = 128;
	public static final Type<AdjuchasEvolutionActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "adjuchas_evolution_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AdjuchasEvolutionActionPayload> STREAM_CODEC =
			CustomPacketPayload.codec(AdjuchasEvolutionActionPayload::write, AdjuchasEvolutionActionPayload::new);

	public AdjuchasEvolutionActionPayload {
		nodeId = normalize(nodeId);
	}

	public AdjuchasEvolutionActionPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readUtf(MAX_NODE_ID_LENGTH));
	}

	public static void handle(AdjuchasEvolutionActionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Only a server player is acted on; any other context drops the request.
			if (!(context.player() instanceof ServerPlayer player))
				return;
			switch (payload.action()) {
				case PURCHASE_NODE -> AdjuchasEvolutionService.purchaseNode(player, payload.nodeId());
				case ACTIVATE_CAPSTONE -> AdjuchasEvolutionService.activateCapstone(player);
				case TURN_IN_MATERIAL -> AdjuchasEvolutionService.turnInActiveHarvest(player);
				case START_THRESHOLD_TRIAL -> AdjuchasEvolutionService.startThresholdTrial(player);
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
		// Quotes are stripped, then the text is trimmed and lowercased. A namespace prefix is
		// dropped only if text follows the colon: Mod:Claw_Node wrapped in quotes becomes
		// claw_node, while mod: stays as it is.
		var normalized = value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		int colon = normalized.indexOf(':');
		if (colon >= 0 && colon < normalized.length() - 1)
			normalized = normalized.substring(colon + 1);
		return normalized;
	}
}
