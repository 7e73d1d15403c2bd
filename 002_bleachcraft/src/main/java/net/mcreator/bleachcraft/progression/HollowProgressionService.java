package net.mcreator.bleachcraft.progression;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.HollowRankProgression;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowFormService;
import net.mcreator.bleachcraft.ability.hollow.DemiHollowProgressionRewards;
import net.mcreator.bleachcraft.ability.hollow.LostSoulProgressionRewards;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.hollowform.HollowNameReveal;
import net.mcreator.bleachcraft.story.arrancar.ArrancarGates;
import net.mcreator.bleachcraft.story.hollow.HollowMaskTear;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Owner of the Hollow ladder climb — the {@link ShinigamiProgressionService} of the Hollow
 * side. Each rung needs its level bar; Menos Grande, Adjuchas and Vasto Lorde also need their
 * evolution gate ({@link BeastEvolutionProgress}, {@link MenosEvolutionProgress},
 * {@link AdjuchasEvolutionProgress}), and Arrancar needs {@link #MASK_TEAR_LEVEL}.
 * Promotion runs through {@link HollowRankProgression#applyUnlockedRank}, and each new rank
 * fires its evolution service's unlock.
 */
public final class HollowProgressionService {

	/** Level at which the mask can be torn and the Arrancar rung reached. */
	public static final int MASK_TEAR_LEVEL = 35;

	/** Level at which an Arrancar earns Resurreccion, together with
	 *  {@link ArrancarGates#resurreccionEarned}. */
	public static final int RESURRECCION_LEVEL = 45;

	/** Last level seen by {@link #reconcile(ServerPlayer)}, per player; the level-change
	 *  rewards run only when it moves or something changed. */
	private static final Map<UUID, Integer> LAST_LEVEL = new ConcurrentHashMap<>();

	private HollowProgressionService() {}

	/**
	 * Each evolution service's "gate open" flag, gathered so the ladder logic stays pure.
	 */
	public record EvolutionGates(
			boolean beastReadyForMenos,
			boolean menosReadyForAdjuchas,
			boolean adjuchasReadyForVasto) {
		public static final EvolutionGates OPEN = new EvolutionGates(true, true, true);
		public static final EvolutionGates CLOSED = new EvolutionGates(false, false, false);
	}

	// --- Pure decision logic ---

	/**
	 * The rank to climb to at this level given these gates, or "" when the current rank stays.
	 * A missing gate holds the climb at the current rung; missing gates count as closed.
	 */
	public static String nextRank(String currentRank, int level, EvolutionGates g) {
		// Legacy rank names are migrated before the ladder lookup.
		int current = RankData.getRankIndex("hollow", RankData.migrateRank("hollow", currentRank));
		if (current < 0) {
			current = 0; // unknown rank: resume the climb from the bottom
		}
		List<RankData.Rank> ladder = RankData.getLadder("hollow");
		// Already on the top rung: nothing to climb to.
		if (current + 1 >= ladder.size()) {
			return "";
		}
		RankData.Rank next = ladder.get(current + 1);
		// Only the next rung's minLevel is checked, so one call moves at most one rung.
		if (level < next.minLevel) {
			return "";
		}
		EvolutionGates gates = g == null ? EvolutionGates.CLOSED : g;
		return switch (next.name) {
			case "Menos Grande" -> gates.beastReadyForMenos() ? next.name : "";
			case "Adjuchas" -> gates.menosReadyForAdjuchas() ? next.name : "";
			case "Vasto Lorde" -> gates.adjuchasReadyForVasto() ? next.name : "";
			// Arrancar needs the mask-tear level.
			case "Arrancar" -> level >= MASK_TEAR_LEVEL ? next.name : "";
			// Rungs without a gate climb on level alone.
			default -> next.name;
		};
	}

	/** Whether an Arrancar at this level is due Resurreccion (its story gate is checked
	 *  separately). */
	public static boolean earnsResurreccion(String effectiveRace, int level) {
		// Only an "arrancar" race qualifies; a "hollow" at level 45 does not.
		return "arrancar".equals(effectiveRace) && level >= RESURRECCION_LEVEL;
	}

	// --- Server-side climb ---

	/**
	 * Bring a Hollow or Arrancar's applied rank up to what its level and gates justify
	 * this pass, and report whether anything changed.
	 */
	public static boolean reconcile(ServerPlayer player) {
		if (player == null || player.level().isClientSide()) {
			return false;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null) {
			return false;
		}
		String effectiveRace = RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
		if (!"hollow".equals(effectiveRace) && !"arrancar".equals(effectiveRace)) {
			// Leaving the Hollow races drops the stored level, so rewards run again on return.
			LAST_LEVEL.remove(player.getUUID());
			return false;
		}

		// Migrate first and re-read vars, so the climb starts from the migrated rank.
		boolean changed = HollowRankProgression.migrate(player);
		vars = BleachcraftModVariables.get(player);
		// The level is floored and clamped at 0: 34.9 becomes 34, and -2 becomes 0.
		int level = Math.max(0, (int) Math.floor(vars.Level));

		// Climb one rung at a time, re-reading the gates after each rung, since a rung's
		// unlock may change the next gate. The cap bounds the loop.
		for (int i = 0; i < 10; i++) {
			String next = nextRank(vars.Rank, level, gatesFor(player));
			// Stops when nothing is due or the rank could not be applied.
			if (next.isEmpty() || !HollowRankProgression.applyUnlockedRank(player, next)) {
				break;
			}
			changed = true;
			onRankReached(player, next);
			// Re-read so the next pass starts from the rank just applied.
			vars = BleachcraftModVariables.get(player);
		}
		// The climb may have made the player an Arrancar, so the race is read again.
		String postClimbRace = RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);

		// Set once and never reset here, so the unlock message and advancement fire only once.
		if (!vars.Resurreccion && earnsResurreccion(postClimbRace, level) && ArrancarGates.resurreccionEarned(player)) {
			vars.Resurreccion = true;
			ShinigamiProgressionService.grantAdvancement(player, "resurreccion_unlocked");
			player.sendSystemMessage(
					Component.literal("Resurreccion unlocked. Press J to release."), true);
			vars.syncPlayerVariables(player);
			changed = true;
		}

		// Level-change rewards run only when the level moved or something changed.
		Integer previousLvl = LAST_LEVEL.put(player.getUUID(), level);
		if (changed || previousLvl == null || previousLvl.intValue() != level) {
			LostSoulProgressionRewards.onLevelChanged(player);
			DemiHollowProgressionRewards.onLevelChanged(player);
		}

		return changed;
	}

	/**
	 * Forget a player's stored reconcile level.
	 */
	public static void forget(UUID playerId) {
		if (playerId != null) {
			LAST_LEVEL.remove(playerId);
		}
	}

	/**
	 * The effects of reaching each new rank.
	 */
	private static void onRankReached(ServerPlayer player, String rank) {
		switch (rank) {
			// Entering Demi-Hollow sheathes the weapon and cleans the hotbar.
			case "Demi-Hollow" -> {
				WeaponDrawStateManager.setSheathed(player.getUUID());
				DemiHollowProgressionRewards.sanitizeHotbar(player);
			}
			case "Beast Hollow" -> BeastHollowFormService.onBeastUnlocked(player);
			case "Menos Grande" -> MenosEvolutionService.onMenosUnlocked(player);
			case "Adjuchas" -> {
				AdjuchasEvolutionService.onAdjuchasUnlocked(player);
				HollowNameReveal.onAdjuchas(player);
			}
			case "Vasto Lorde" -> VastoEvolutionService.onVastoUnlocked(player);
			// Arrancar ranks keep no Vasto moves.
			case "Arrancar", "Fraccion", "Espada", "Primero", "King of Hueco Mundo" ->
					VastoEvolutionService.clearVastoMovesIfArrancar(player);
			default -> { }
		}
		// Runs after the switch, so Arrancar gets both the Vasto-move clear and the mask tear.
		if ("Arrancar".equals(rank)) {
			HollowMaskTear.onTorn(player);
		}
		// Missions hear of every rank reached, including ranks the switch ignores.
		HollowMissions.onRankReached(player, rank);
	}

	/**
	 * Read each evolution service's gate flag off its capability; a missing capability
	 * counts as not ready.
	 */
	private static EvolutionGates gatesFor(ServerPlayer player) {
		BeastEvolutionProgress beast = BeastEvolutionCapability.get(player);
		MenosEvolutionProgress menos = MenosEvolutionCapability.get(player);
		AdjuchasEvolutionProgress adjuchas = AdjuchasEvolutionCapability.get(player);
		// Only a variant with an Adjuchas evolution tree is held back by its Vasto gate.
		AppearanceVariables look = AppearanceVariables.get(player);
		// With no appearance data there is no tree, so the Vasto gate counts as open.
		boolean adjuchasTree = look != null && AdjuchasEvolutionRegistry.isSupportedVariant(look.HollowFormType);
		return new EvolutionGates(
				beast != null && beast.readyForMenos,
				menos != null && menos.readyForAdjuchas,
				!adjuchasTree || (adjuchas != null && adjuchas.readyForChapter6));
	}
}
