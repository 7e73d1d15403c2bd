/*
 * Turns an evolution-panel request from a client into a call on the service for the player's
 * current hollow rank. The payload is an action plus a short text argument, sent as the action's
 * ordinal and a string of at most 64 characters. handle runs apply on the game thread, and only
 * for server players. apply refuses everything while a Name reveal is pending, then switches on
 * rank and action. Each path returns whether the request went through, and refusals also show the
 * player a message.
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
import net.mcreator.bleachcraft.hollowform.HollowBodyReroll;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.hollowform.HollowNameReveal;
import net.mcreator.bleachcraft.progression.HollowProgressionService;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The evolution panel's buttons send an ACTION, and the server turns it into the right service for the
 * body the player is actually wearing.
 */
public record HollowEvolutionPayload(Action action, String argument) implements CustomPacketPayload {

	/** What the player asked to happen. The server decides which body's rules that means. */
	public enum Action {
		PURCHASE, // buy a node on this body's own tree, named in the argument
		CAPSTONE, // activate this body's capstone
		EVOLVE,   // advance to the next rank
		REROLL,   // reroll the body
		TURN_IN,  // turn in this body's active harvest
		START_TRIAL // start this body's own trial
	}

	public static final Type<HollowEvolutionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_evolution"));
	public static final StreamCodec<RegistryFriendlyByteBuf, HollowEvolutionPayload> STREAM_CODEC =
			CustomPacketPayload.codec(HollowEvolutionPayload::write, HollowEvolutionPayload::new);

	public HollowEvolutionPayload {
		// A missing action becomes PURCHASE, and the argument is cut to 64 characters to match the
		// limit readUtf enforces on decode.
		action = action == null ? Action.PURCHASE : action;
		argument = argument == null ? "" : argument.length() > 64 ? argument.substring(0, 64) : argument;
	}

	private HollowEvolutionPayload(RegistryFriendlyByteBuf buffer) {
		this(actionOf(buffer.readByte()), buffer.readUtf(64));
	}

	/**
	 * Actions travel as ordinals, so reordering the constants changes which action a given byte
	 * means. Unknown ordinals such as 9 or -1 decode as PURCHASE.
	 */
	private static Action actionOf(int ordinal) {
		Action[] values = Action.values();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Action.PURCHASE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(action.ordinal());
		buffer.writeUtf(argument, 64);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(HollowEvolutionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				apply(player, payload.action(), payload.argument());
			}
		});
	}

	/**
	 * Dispatches the action to the evolution service of the player's current hollow rank.
	 */
	public static boolean apply(ServerPlayer player, Action action, String argument) {
		// a pending Name reveal blocks every action
		if (HollowNameReveal.pending(player)) {
			return refuse(player, "A Name is revealed to you. Take it first.");
		}
		int rank = HollowForms.rankIndex(player);
		// Each inner switch names every Action, so a new constant needs a case in all four before
		// this compiles. Ranks outside 0 to 4 fall through to the default refusal.
		return switch (rank) {
			case 0 -> action == Action.REROLL
					? HollowBodyReroll.buy(player, rank)
					: refuse(player, "This body has no evolution tree.");

			case 1 -> switch (action) {
				case PURCHASE -> BeastEvolutionService.purchaseNode(player, argument);
				case CAPSTONE -> BeastEvolutionService.activateCapstone(player);
				// The || short-circuits, so becomeMenos runs only when the beast progress is not
				// already marked ready for Menos.
				case EVOLVE -> evolve(player, rank, beastReady(player) || BeastEvolutionService.becomeMenos(player));
				case REROLL -> HollowBodyReroll.buy(player, rank);
				case TURN_IN -> BeastEvolutionService.turnInActiveHarvest(player);
				case START_TRIAL -> BeastEvolutionService.startMoltTrial(player);
			};

			case 2 -> switch (action) {
				case PURCHASE -> MenosEvolutionService.purchaseNode(player, argument);
				case CAPSTONE -> MenosEvolutionService.activateCapstone(player);
				case EVOLVE -> evolve(player, rank, MenosEvolutionService.openAdjuchasPath(player));
				case REROLL -> refuse(player, "A Menos cannot reroll its body.");
				case TURN_IN -> MenosEvolutionService.turnInActiveHarvest(player);
				case START_TRIAL -> MenosEvolutionService.startWillTrial(player);
			};

			case 3 -> switch (action) {
				case PURCHASE -> AdjuchasEvolutionService.purchaseNode(player, argument);
				case CAPSTONE -> AdjuchasEvolutionService.activateCapstone(player);
				case EVOLVE -> evolve(player, rank, AdjuchasEvolutionService.openVastoPath(player));
				case REROLL -> HollowBodyReroll.buy(player, rank);
				case TURN_IN -> AdjuchasEvolutionService.turnInActiveHarvest(player);
				case START_TRIAL -> AdjuchasEvolutionService.startThresholdTrial(player);
			};

			case 4 -> switch (action) {
				case PURCHASE -> VastoEvolutionService.purchaseNode(player, argument);
				case CAPSTONE -> VastoEvolutionService.activateCapstone(player);
				// Rank 4 never evolves through this payload, while every other action still
				// reaches the Vasto service.
				case EVOLVE -> refuse(player, "The mask tears on its own at level 35.");
				case REROLL -> HollowBodyReroll.buy(player, rank);
				case TURN_IN -> VastoEvolutionService.turnInActiveHarvest(player);
				case START_TRIAL -> VastoEvolutionService.startPressureTrial(player);
			};

			default -> refuse(player, "This body has no evolution tree.");
		};
	}

	private static boolean beastReady(ServerPlayer player) {
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		// A missing progress record counts as not ready.
		return progress != null && progress.readyForMenos;
	}

	/**
	 * Evolves once the path is open and the player has reached the next rank's minimum level.
	 */
	private static boolean evolve(ServerPlayer player, int rank, boolean opened) {
		if (!opened) {
			return refuse(player, "Wake the capstone first.");
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		List<RankData.Rank> ladder = RankData.getLadder("hollow");
		// Takes the minimum level of the next rung on the hollow ladder; for rank 1 that is
		// ladder.get(2).minLevel. At the top rung there is no next rung, and Integer.MAX_VALUE
		// means no lower level passes the check below.
		int need = rank + 1 < ladder.size() ? ladder.get(rank + 1).minLevel : Integer.MAX_VALUE;
		// Fails without a message; the path-opening call passed in as opened has already run by
		// this point.
		if (vars == null) {
			return false;
		}
		// The request still returns true because the path is open. The later callback compares
		// against the rank captured here, so a player who has since changed rank gets no message.
		if (vars.Level < need) {
			// level too low: tell the player later, if they are still at this rank
			HollowMissions.later(player, 10, protagonist -> {
				if (HollowForms.rankIndex(protagonist) == rank) {
					refuse(protagonist, "The body is ready. It evolves at level " + need + ".");
				}
			});
			return true;
		}
		// At or above the minimum level, the result of reconcile decides success.
		return HollowProgressionService.reconcile(player);
	}

	private static boolean refuse(ServerPlayer player, String message) {
		// The true flag shows the text as an overlay rather than a chat line. Returning false lets
		// each refusal double as the failure result of apply.
		player.sendSystemMessage(Component.literal(message), true);
		return false;
	}
}
