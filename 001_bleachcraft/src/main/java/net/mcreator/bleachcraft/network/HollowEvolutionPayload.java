/*
 * Takes one evolution-tree request from a client and applies it on the server to the player's
 * current Hollow body. The compact constructor normalises the fields, write sends the action as
 * one ordinal byte plus the argument, and handle queues apply on the game thread. apply refuses
 * while a Name reveal is pending, then picks the body from HollowForms.rankIndex and hands the
 * action to that body's service. EVOLVE also goes through evolve, which checks the player's level
 * before calling HollowProgressionService.reconcile.
 */
package net.mcreator.bleachcraft.network;

import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.hollowform.HollowNameReveal;
import net.mcreator.bleachcraft.progression.HollowProgressionService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One evolution-tree request for the player's current Hollow body, routed to the service of that body.
 */
public record HollowEvolutionPayload(HollowEvolutionPayload.Action action, String argument) implements CustomPacketPayload {
	/**
	 * The order of these constants is the wire format: write sends ordinal() and actionOf maps the
	 * byte back by index, so reordering them changes what each byte means.
	 */
	public enum Action { PURCHASE, CAPSTONE, EVOLVE, REROLL, TURN_IN, START_TRIAL }

	public static final CustomPacketPayload.Type<HollowEvolutionPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "hollow_evolution"));

	public static final StreamCodec<RegistryFriendlyByteBuf, HollowEvolutionPayload> STREAM_CODEC =
			CustomPacketPayload.codec(HollowEvolutionPayload::write, HollowEvolutionPayload::new);

	public HollowEvolutionPayload {
		// A null action becomes PURCHASE and a null argument the empty string; a longer argument
		// is cut to 64 characters so write stays within the limit readUtf(64) enforces.
		action = action == null ? Action.PURCHASE : action;
		argument = argument == null ? "" : argument.length() > 64 ? argument.substring(0, 64) : argument;
	}

	private HollowEvolutionPayload(RegistryFriendlyByteBuf buffer) {
		this(actionOf(buffer.readByte()), buffer.readUtf(64));
	}

	/**
	 * Out-of-range bytes, including negative ones, yield PURCHASE instead of throwing: with six
	 * constants, byte 5 gives START_TRIAL and byte 6 gives PURCHASE.
	 */
	private static Action actionOf(int ordinal) {
		var actions = Action.values();
		return ordinal >= 0 && ordinal < actions.length ? actions[ordinal] : Action.PURCHASE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(action.ordinal());
		buffer.writeUtf(argument, 64);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(HollowEvolutionPayload message, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Requests without a server-side player are dropped.
			if (context.player() instanceof ServerPlayer player)
				apply(player, message.action(), message.argument());
		});
	}

	/**
	 * Returns whether the request took effect. Each body's switch covers all six actions, so only
	 * an unknown body index reaches the default refusal.
	 */
	static boolean apply(ServerPlayer player, Action action, String argument) {
		if (HollowNameReveal.pending(player)) return refuse(player, "A Name is revealed to you. Take it first.");
		int body = HollowForms.rankIndex(player);
		// 1 Beast, 2 Menos, 3 Adjuchas, 4 Vasto
		return switch (body) {
			case 1 -> switch (action) {
				case PURCHASE -> BeastEvolutionService.purchaseNode(player, argument);
				case CAPSTONE -> BeastEvolutionService.activateCapstone(player);
				// If readyForMenos is already set, the || skips becomeMenos.
				case EVOLVE -> evolve(player, body, beastReady(player) || BeastEvolutionService.becomeMenos(player));
				case REROLL -> BeastEvolutionService.resetEvolution(player);
				case TURN_IN -> BeastEvolutionService.turnInActiveHarvest(player);
				case START_TRIAL -> BeastEvolutionService.startMoltTrial(player);
			};
			case 2 -> switch (action) {
				case PURCHASE -> MenosEvolutionService.purchaseNode(player, argument);
				case CAPSTONE -> MenosEvolutionService.activateCapstone(player);
				case EVOLVE -> evolve(player, body, MenosEvolutionService.openAdjuchasPath(player));
				case REROLL -> refuse(player, "A Menos cannot reroll its body.");
				case TURN_IN -> MenosEvolutionService.turnInActiveHarvest(player);
				case START_TRIAL -> MenosEvolutionService.startWillTrial(player);
			};
			case 3 -> switch (action) {
				case PURCHASE -> AdjuchasEvolutionService.purchaseNode(player, argument);
				case CAPSTONE -> AdjuchasEvolutionService.activateCapstone(player);
				case EVOLVE -> evolve(player, body, AdjuchasEvolutionService.openVastoPath(player));
				case REROLL -> AdjuchasEvolutionService.resetEvolution(player);
				case TURN_IN -> AdjuchasEvolutionService.turnInActiveHarvest(player);
				case START_TRIAL -> AdjuchasEvolutionService.startThresholdTrial(player);
			};
			case 4 -> switch (action) {
				case PURCHASE -> VastoEvolutionService.purchaseNode(player, argument);
				case CAPSTONE -> VastoEvolutionService.activateCapstone(player);
				case EVOLVE -> refuse(player, "The mask tears on its own at level 35.");
				case REROLL -> VastoEvolutionService.resetEvolution(player);
				case TURN_IN -> VastoEvolutionService.turnInActiveHarvest(player);
				case START_TRIAL -> VastoEvolutionService.startPressureTrial(player);
			};
			default -> refuse(player, "This body has no evolution tree.");
		};
	}

	private static boolean beastReady(ServerPlayer player) {
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		return progress != null && progress.readyForMenos;
	}

	/**
	 * Once the path is open, need is the minLevel of the hollow ladder entry at index body + 1, or
	 * Integer.MAX_VALUE if the ladder is shorter. For example, body 2 reads entry 3; a Level below
	 * its minLevel, or missing variables, refuses with that number, otherwise reconcile's result
	 * is returned.
	 */
	private static boolean evolve(ServerPlayer player, int body, boolean opened) {
		if (!opened) return refuse(player, "Wake the capstone first.");
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		List<RankData.Rank> ladder = RankData.getLadder("hollow");
		int need = body + 1 < ladder.size() ? ladder.get(body + 1).minLevel : Integer.MAX_VALUE;
		return vars == null || vars.Level < need
				? refuse(player, "The body is ready. It evolves at level " + need + ".")
				: HollowProgressionService.reconcile(player);
	}

	/**
	 * Sends the message with the overlay flag set and always returns false, so callers can return
	 * its result directly.
	 */
	private static boolean refuse(ServerPlayer player, String message) {
		player.sendSystemMessage(Component.literal(message), true);
		return false;
	}
}
