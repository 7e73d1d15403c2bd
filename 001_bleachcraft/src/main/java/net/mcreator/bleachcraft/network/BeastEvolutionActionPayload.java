/*
 * Sends one beast-evolution command as an integer action code plus a node id. The handler runs on
 * the main thread and, for a server-side sender, switches on the code to a single
 * BeastEvolutionService call. The compact constructor normalizes nodeId on every construction
 * path, decoding included, so the id is never null once the payload is built.
 */
package net.mcreator.bleachcraft.network;

import java.util.Locale;

import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BeastEvolutionActionPayload(int action, String nodeId) implements CustomPacketPayload {
	/**
	 * Wire values for action; any code other than 1 to 6 reaches the empty default and is ignored.
	 */
	public static final int PURCHASE_NODE = 1;
	public static final int ACTIVATE_CAPSTONE = 2;
	public static final int RESET_EVOLUTION = 3;
	public static final int BECOME_MENOS = 4;
	public static final int TURN_IN_MATERIAL = 5;
	public static final int START_MOLT_TRIAL = 6;
	/**
	 * Caps the UTF length on both write and read; the cap applies to the normalized id, not to the
	 * raw input.
	 */
	private static final int MAX_NODE_ID_LENGTH = 128;

	public static final Type<BeastEvolutionActionPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "beast_evolution_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BeastEvolutionActionPayload> STREAM_CODEC = CustomPacketPayload
			.codec(BeastEvolutionActionPayload::write, BeastEvolutionActionPayload::new);

	public BeastEvolutionActionPayload {
		nodeId = normalize(nodeId);
	}

	public BeastEvolutionActionPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readUtf(MAX_NODE_ID_LENGTH));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(action);
		buffer.writeUtf(nodeId == null ? "" : nodeId, MAX_NODE_ID_LENGTH);
	}

	public static void handle(BeastEvolutionActionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player entity = context.player();
			if (!(entity instanceof ServerPlayer serverPlayer))
				return;
			switch (payload.action()) {
				// Only this action reads nodeId; the other cases ignore whatever id was sent.
				case PURCHASE_NODE -> BeastEvolutionService.purchaseNode(serverPlayer, payload.nodeId());
				case ACTIVATE_CAPSTONE -> BeastEvolutionService.activateCapstone(serverPlayer);
				case RESET_EVOLUTION -> BeastEvolutionService.resetEvolution(serverPlayer);
				case BECOME_MENOS -> BeastEvolutionService.becomeMenos(serverPlayer);
				case TURN_IN_MATERIAL -> BeastEvolutionService.turnInActiveHarvest(serverPlayer);
				case START_MOLT_TRIAL -> BeastEvolutionService.startMoltTrial(serverPlayer);
				default -> {
				}
			}
		});
	}

	// Strips quotes, lower-cases, and drops any "namespace:" prefix.
	private static String normalize(String value) {
		// Null becomes the empty string, which is also what write sends for null.
		if (value == null)
			return "";
		String normalized = value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		int colon = normalized.indexOf(':');
		// Only the first colon counts, and a trailing colon is kept: "Bleach:Claw" becomes "claw",
		// "a:b:c" becomes "b:c", and "ns:" stays "ns:".
		if (colon >= 0 && colon < normalized.length() - 1)
			normalized = normalized.substring(colon + 1);
		return normalized;
	}
}
