/*
 * Client-to-server packet for Hollow evolution screen actions, plus the server logic that carries
 * them out. Decoding bounds the action ordinal and the argument length, and handle moves the work
 * to the main thread. apply picks a service by the player's Hollow rank index (1 to 4) and by the
 * action, so the same Action means different work at each rank. evolve is shared by the EVOLVE
 * branches: it checks the next rank's minimum level on the hollow ladder before calling
 * progression reconcile.
 */
package net.mcreator.bleachcraft.network;

import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.data.RankData;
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
 * C→S: player actions on the Hollow evolution screen. The server re-checks every gate.
 */
public record HollowEvolutionPayload(HollowEvolutionPayload.Action action, String argument) implements CustomPacketPayload {
	/**
	 * Sent as its ordinal in one byte, so reordering or inserting constants changes what the bytes
	 * on the wire mean.
	 */
	public enum Action { PURCHASE, CAPSTONE, EVOLVE, REROLL, TURN_IN, START_TRIAL }

	public static final Type<HollowEvolutionPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "hollow_evolution"));

	public static final StreamCodec<RegistryFriendlyByteBuf, HollowEvolutionPayload> STREAM_CODEC =
			CustomPacketPayload.codec(HollowEvolutionPayload::write, HollowEvolutionPayload::new);

	public HollowEvolutionPayload {
		action = action == null ? Action.PURCHASE : action;
		// Null becomes an empty string, and anything over 64 characters is cut to its first 64.
		// This matches the 64 limit that writeUtf and readUtf enforce.
		argument = argument == null ? "" : (argument.length() > 64 ? argument.substring(0, 64) : argument);
	}

	private HollowEvolutionPayload(RegistryFriendlyByteBuf buf) {
		this(actionOf(buf.readByte()), buf.readUtf(64));
	}

	private static Action actionOf(int ordinal) {
		Action[] values = Action.values();
		// A negative ordinal, or one past the last constant, falls back to PURCHASE instead of
		// failing the decode.
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Action.PURCHASE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeByte(action.ordinal());
		buf.writeUtf(argument, 64);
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

	/** Applies one evolution screen action for {@code player}, re-checking every gate
	 * server-side. */
	public static boolean apply(ServerPlayer player, Action action, String argument) {
		// A pending Name reveal blocks every action at every rank.
		if (HollowNameReveal.pending(player)) {
			return refuse(player, "A Name is revealed to you. Take it first.");
		}
		int rank = HollowForms.rankIndex(player);
		// Rank indexes outside 1 to 4 fall to default and are refused. Each inner switch covers
		// all six actions, so a new Action needs a case in every branch.
		return switch (rank) {
			case 1 -> switch (action) {
				case PURCHASE -> BeastEvolutionService.purchaseNode(player, argument);
				case CAPSTONE -> BeastEvolutionService.activateCapstone(player);
				// The OR short-circuits: becomeMenos is called only when readyForMenos is not
				// already set, and its result then decides whether the path counts as opened.
				case EVOLVE -> evolve(player, rank, beastReady(player)
						|| BeastEvolutionService.becomeMenos(player));
				case REROLL -> BeastEvolutionService.resetEvolution(player);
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
		var progress = BeastEvolutionCapability.get(player);
		return progress != null && progress.readyForMenos;
	}

	/** Advances one tier once the path is opened. Below the next rank's level it succeeds
	 * without evolving and tells the player the required level a few ticks later; otherwise
	 * progression is reconciled. */
	private static boolean evolve(ServerPlayer player, int rank, boolean opened) {
		if (!opened) {
			return refuse(player, "Wake the capstone first.");
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		List<RankData.Rank> ladder = RankData.getLadder("hollow");
		// The next rank is the ladder entry at rank + 1; for example, rank 2 reads the minLevel at
		// index 3. If the ladder has no such entry, need is Integer.MAX_VALUE, which only that
		// exact Level could reach.
		int need = rank + 1 < ladder.size() ? ladder.get(rank + 1).minLevel : Integer.MAX_VALUE;
		if (vars == null) {
			// Missing player variables fail without sending a message.
			return false;
		}
		if (vars.Level < need) {
			// The callback re-reads the rank when it runs, so the message is skipped if the
			// player's rank changed in between.
			HollowMissions.later(player, 10, p -> {
				if (HollowForms.rankIndex(p) == rank) {
					refuse(p, "The body is ready. It evolves at level " + need + ".");
				}
			});
			// Reports success even though nothing evolved.
			return true;
		}
		return HollowProgressionService.reconcile(player);
	}

	private static boolean refuse(ServerPlayer player, String message) {
		// The overlay flag shows the text on the action bar. Because refuse always returns false,
		// the switch branches can use it directly as their result.
		player.sendSystemMessage(Component.literal(message), true);
		return false;
	}
}
