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
import net.mcreator.bleachcraft.story.hollow.HollowMaskTear;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Hollow career engine.
 *
 * <p>{@link RankData} owns the rank ladder and its level floors, and
 * {@link HollowRankProgression} owns the Hollow rank migration and applying a
 * rank. This class applies the ranks the level and the evolution gates have
 * earned, forward only — nothing here demotes.
 */
public final class HollowProgressionService {
	/** Level at which the Arrancar rung (the mask tear) opens. */
	public static final int MASK_TEAR_LEVEL = 35;
	/** Level at which an Arrancar earns Resurreccion. */
	public static final int RESURRECCION_LEVEL = 45;

	private HollowProgressionService() {
	}

	/** Which evolution gates are open for the next rung. */
	public record EvolutionGates(
			boolean beastReadyForMenos,
			boolean menosReadyForAdjuchas,
			boolean adjuchasReadyForVasto) {

		/** Every gate open. */
		public static final EvolutionGates OPEN = new EvolutionGates(true, true, true);
		/** Every gate closed; used when no gate data is given. */
		public static final EvolutionGates CLOSED = new EvolutionGates(false, false, false);
	}


	/**
	 * The rank this level earns beyond the one held, or "" if none. Climbs at most
	 * one rung; {@link #reconcile} calls it repeatedly.
	 *
	 * <p>The Menos, Adjuchas and Vasto Lorde rungs are evolution sites and are
	 * reached only when their gate is open — level alone never grants them.
	 * The Arrancar rung also needs the mask-tear level.
	 *
	 * @param gates the evolution gate state, or null to treat every gate as closed
	 */
	public static String nextRank(String currentRank, int skillLevel, EvolutionGates gates) {
		// Migrate first: a stored old rank name must read as its current rung,
		// never as rung zero (RankData.migrateRank).
		int currentIndex = RankData.getRankIndex("hollow", RankData.migrateRank("hollow", currentRank));
		// An unknown rank is treated as the bottom rung, so climbing starts from rung zero.
		if (currentIndex < 0) {
			currentIndex = 0;
		}
		List<RankData.Rank> ladder = RankData.getLadder("hollow");
		// Already at the top rung: nothing further to earn.
		if (currentIndex + 1 >= ladder.size()) {
			return "";
		}
		RankData.Rank next = ladder.get(currentIndex + 1);
		if (skillLevel < next.minLevel) {
			return "";
		}
		// A null gates argument closes every evolution rung, so only the level-based rungs can be
		// reached.
		EvolutionGates g = gates == null ? EvolutionGates.CLOSED : gates;
		return switch (next.name) {
			case "Menos Grande" -> g.beastReadyForMenos() ? next.name : "";
			case "Adjuchas" -> g.menosReadyForAdjuchas() ? next.name : "";
			case "Vasto Lorde" -> g.adjuchasReadyForVasto() ? next.name : "";
			// Arrancar needs MASK_TEAR_LEVEL (35) on top of the ladder's own minLevel for that
			// rung.
			case "Arrancar" -> skillLevel >= MASK_TEAR_LEVEL ? next.name : "";
			default -> next.name;
		};
	}

	/**
	 * Resurreccion is earned by an Arrancar at {@link #RESURRECCION_LEVEL}.
	 */
	public static boolean earnsResurreccion(String effectiveRace, int skillLevel) {
		return "arrancar".equals(effectiveRace) && skillLevel >= RESURRECCION_LEVEL;
	}

	/**
	 * Migrate the Hollow rank, apply every rank the level has earned (up to ten
	 * rungs per call) and unlock Resurreccion when earned.
	 *
	 * <p>Idempotent: a second call reads the rank it already wrote and finds no
	 * further step.
	 *
	 * @return true if anything changed this call
	 */
	public static boolean reconcile(ServerPlayer serverPlayer) {
		if (serverPlayer == null || serverPlayer.level().isClientSide) {
			return false;
		}
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(serverPlayer);
		if (variables == null) {
			return false;
		}
		String effectiveRace = RaceStateResolver.resolveEffectiveRace(
				variables.Race, variables.Rank, variables.ArrancarStage);
		if (!"hollow".equals(effectiveRace) && !"arrancar".equals(effectiveRace)) {
			// A player who is no longer Hollow or Arrancar loses the remembered level, so rewards
			// fire again on return.
			LAST_LEVEL.remove(serverPlayer.getUUID());
			return false;
		}

		boolean changed = HollowRankProgression.migrate(serverPlayer);
		// Re-read after migrate because migration may have replaced the stored variables.
		variables = BleachcraftModVariables.get(serverPlayer);
		int skillLevel = Math.max(0, (int) Math.floor(variables.Level));

		// Climb rung by rung, at most ten steps per call.
		for (int step = 0; step < 10; step++) {
			// The gates are recomputed each step because reaching a rank runs its unlock hooks,
			// which may change the evolution records.
			String earned = nextRank(variables.Rank, skillLevel, gatesFor(serverPlayer));
			// A refused apply ends the climb too, so a rank that cannot be applied is not retried
			// in a loop this call.
			if (earned.isEmpty() || !HollowRankProgression.applyUnlockedRank(serverPlayer, earned)) {
				break;
			}
			changed = true;
			onRankReached(serverPlayer, earned);
			// Re-read after the rank hooks, which may have changed the stored variables.
			variables = BleachcraftModVariables.get(serverPlayer);
		}

		// Resurreccion once the Arrancar reaches its level.
		effectiveRace = RaceStateResolver.resolveEffectiveRace(
				variables.Race, variables.Rank, variables.ArrancarStage);
		// The race is resolved again after climbing, since reaching Arrancar within this call can
		// earn Resurreccion at once.
		if (!variables.Resurreccion && earnsResurreccion(effectiveRace, skillLevel)) {
			variables.Resurreccion = true;
			ShinigamiProgressionService.grantAdvancement(serverPlayer, "resurreccion_unlocked");
			serverPlayer.sendSystemMessage(Component.literal("Resurreccion unlocked. Press J to release."), true);
			variables.syncPlayerVariables(serverPlayer);
			changed = true;
		}

		// Level rewards run only when something changed or the level differs
		// from the one seen on the last call.
		Integer previous = LAST_LEVEL.put(serverPlayer.getUUID(), skillLevel);
		// A null previous means the first call for this player, so the rewards run once even with
		// no change.
		if (changed || previous == null || previous != skillLevel) {
			LostSoulProgressionRewards.onLevelChanged(serverPlayer);
			DemiHollowProgressionRewards.onLevelChanged(serverPlayer);
		}
		return changed;
	}

	/** Drop a player's remembered level. */
	public static void forget(UUID id) {
		if (id != null) {
			LAST_LEVEL.remove(id);
		}
	}

	/** Last level seen by {@link #reconcile}, per player. */
	private static final Map<UUID, Integer> LAST_LEVEL = new ConcurrentHashMap<>();

	/**
	 * Side effects of reaching {@code newRank}.
	 */
	private static void onRankReached(ServerPlayer serverPlayer, String newRank) {
		switch (newRank) {
			case "Demi-Hollow" -> {
				WeaponDrawStateManager.setSheathed(serverPlayer.getUUID());
				DemiHollowProgressionRewards.sanitizeHotbar(serverPlayer);
			}
			case "Beast Hollow" -> BeastHollowFormService.onBeastUnlocked(serverPlayer);
			case "Menos Grande" -> MenosEvolutionService.onMenosUnlocked(serverPlayer);
			case "Adjuchas" -> {
				AdjuchasEvolutionService.onAdjuchasUnlocked(serverPlayer);
				HollowNameReveal.onAdjuchas(serverPlayer);
			}
			case "Vasto Lorde" -> VastoEvolutionService.onVastoUnlocked(serverPlayer);
			default -> {
			}
		}
		// Kept outside the switch, which has no Arrancar case, so the mask tear runs in addition
		// to the default arm.
		if ("Arrancar".equals(newRank)) {
			HollowMaskTear.onTorn(serverPlayer);
		}
		// Mission hooks run for every rank reached, including ones with no case above.
		HollowMissions.onRankReached(serverPlayer, newRank);
	}

	/** Current evolution gates: the beast record, the Menos record and the
	 *  Adjuchas record — the Adjuchas chapter 6 trial is required only for a
	 *  variant with a supported Adjuchas tree. */
	private static EvolutionGates gatesFor(ServerPlayer serverPlayer) {
		BeastEvolutionProgress beast = BeastEvolutionCapability.get(serverPlayer);
		MenosEvolutionProgress menos = MenosEvolutionCapability.get(serverPlayer);
		AdjuchasEvolutionProgress adj = AdjuchasEvolutionCapability.get(serverPlayer);
		AppearanceVariables appearance = AppearanceVariables.get(serverPlayer);
		boolean adjuchasTree = appearance != null
				&& AdjuchasEvolutionRegistry.isSupportedVariant(appearance.HollowFormType);
		return new EvolutionGates(
				beast != null && beast.readyForMenos,
				menos != null && menos.readyForAdjuchas,
				// Fail-closed only for a tree that owns the trial: an unreadable
				// record blocks the gate. Other variants never depend on it.
				!adjuchasTree || adj != null && adj.readyForChapter6);
	}
}
