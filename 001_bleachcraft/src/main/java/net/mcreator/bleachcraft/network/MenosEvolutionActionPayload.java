/*
 * Carries a Menos Evolution request from client to server as an integer action code plus a node
 * id. The compact constructor normalizes the id on every construction path, decoding included. The
 * handler runs on the main thread and, when the sender is a ServerPlayer, calls the
 * MenosEvolutionService method that matches the code. Only node purchase uses the id.
 */
package net.mcreator.bleachcraft.network;

import java.util.Locale;

import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client-to-server transaction for Menos Evolution. */
public record MenosEvolutionActionPayload(int action, String nodeId) implements CustomPacketPayload {
	/**
	 * Codes start at 1, so 0 and any value outside 1 to 4 reach the empty default and do nothing.
	 */
	public static final int PURCHASE_NODE = 1;
	public static final int ACTIVATE_CAPSTONE = 2;
	public static final int TURN_IN_MATERIAL = 3;
	public static final int START_WILL_TRIAL = 4;

	/**
	 * The same bound is used by writeUtf and readUtf, keeping encoder and decoder in agreement.
	 */
	private static final int MAX_NODE_ID_LENGTH = 128;

	public static final Type<MenosEvolutionActionPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "menos_evolution_action"));

	public static final StreamCodec<RegistryFriendlyByteBuf, MenosEvolutionActionPayload> STREAM_CODEC =
			CustomPacketPayload.codec(MenosEvolutionActionPayload::write, MenosEvolutionActionPayload::new);

	public MenosEvolutionActionPayload {
		// The buffer constructor also passes through here, so ids read from the wire are
		// normalized on the server as well.
		nodeId = normalize(nodeId);
	}

	public MenosEvolutionActionPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readUtf(MAX_NODE_ID_LENGTH));
	}

	public static void handle(MenosEvolutionActionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)) {
				return;
			}
			switch (payload.action()) {
				case PURCHASE_NODE -> MenosEvolutionService.purchaseNode(player, payload.nodeId());
				case ACTIVATE_CAPSTONE -> MenosEvolutionService.activateCapstone(player);
				case TURN_IN_MATERIAL -> MenosEvolutionService.turnInActiveHarvest(player);
				case START_WILL_TRIAL -> MenosEvolutionService.startWillTrial(player);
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
		if (value == null) {
			return "";
		}
		// Example: the input "\"Bleachcraft:Cero_Path\" " loses its quotes, is trimmed and
		// lowercased to "bleachcraft:cero_path", and the prefix check below then leaves
		// "cero_path".
		String normalized = value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		int separator = normalized.indexOf(':');
		// Only text after the first colon survives, so "a:b:c" becomes "b:c". A trailing colon, as
		// in "abc:", leaves the string whole because nothing follows it.
		if (separator >= 0 && separator < normalized.length() - 1) {
			normalized = normalized.substring(separator + 1);
		}
		return normalized;
	}
}
