/*
 * Client request asking the server to change the sender's Adjuchas evolution progress. The wire
 * form is a varint action code followed by a node id of at most 128 characters. The compact
 * constructor normalizes the id both when built locally and when decoded, so the handler never
 * sees null. The handler runs on the main thread, acts only for a server player, and dispatches to
 * AdjuchasEvolutionService; unknown codes do nothing, and only PURCHASE_NODE uses the id.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client request payload. Authority is always the current server-side player. */
public record AdjuchasEvolutionActionPayload(int action, String nodeId)
		implements CustomPacketPayload {
	public static final int PURCHASE_NODE = 1;
	public static final int ACTIVATE_CAPSTONE = 2;
	public static final int TURN_IN_MATERIAL = 3;
	public static final int START_THRESHOLD_TRIAL = 4;
	/**
	 * Shared limit for readUtf and writeUtf; a longer id makes encoding or decoding fail.
	 */
	private static final int MAX_NODE_ID_LENGTH = 128;
	public static final CustomPacketPayload.Type<AdjuchasEvolutionActionPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "adjuchas_evolution_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AdjuchasEvolutionActionPayload> STREAM_CODEC = CustomPacketPayload.codec((payload, buffer) -> payload.write(buffer), buffer -> new AdjuchasEvolutionActionPayload(buffer));

	/**
	 * Runs for both direct construction and the buffer constructor.
	 */
	public AdjuchasEvolutionActionPayload {
		nodeId = normalize(nodeId);
	}

	public AdjuchasEvolutionActionPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readUtf(MAX_NODE_ID_LENGTH));
	}

	public static void handle(AdjuchasEvolutionActionPayload payload, IPayloadContext context) {
		// enqueueWork moves the dispatch onto the main thread; a context without a server player
		// is ignored.
		context.enqueueWork(() -> {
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
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(action);
		buffer.writeUtf(nodeId == null ? "" : nodeId, MAX_NODE_ID_LENGTH);
	}

	/** Strips quotes and any namespace prefix from a node id and lower-cases it. */
	private static String normalize(String value) {
		if (value == null)
			return "";
		String normalized = value.replace("\"", "").trim().toLowerCase(java.util.Locale.ROOT);
		int colon = normalized.indexOf(':');
		// Only text after the first colon is kept, and only if the colon is not the last
		// character. Example: "\"Bleachcraft:Fang_Node\"" becomes "fang_node", while "abc:" stays
		// "abc:".
		if (colon >= 0 && colon < normalized.length() - 1)
			normalized = normalized.substring(colon + 1);
		return normalized;
	}
}
