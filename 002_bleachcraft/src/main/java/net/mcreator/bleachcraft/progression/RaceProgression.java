package net.mcreator.bleachcraft.progression;

import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.RankData;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The player-facing door into race progression: reconcile a player's race state to their
 * level. {@link ShinigamiProgressionService}, {@link QuincyProgressionService} and
 * {@link HollowProgressionService} each act only on their own race and run in that order.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class RaceProgression {
	private RaceProgression() {}

	/**
	 * Level every applicable player-owned race once. Returns whether anything changed.
	 */
	public static boolean reconcile(ServerPlayer player) {
		if (player == null || player.level().isClientSide()) {
			return false;
		}
		// |= always calls each owner, so every owner runs even after an earlier one reports a
		// change. The order is Shinigami, Quincy, Hollow.
		boolean changed = ShinigamiProgressionService.reconcile(player);
		changed |= QuincyProgressionService.reconcile(player);
		changed |= HollowProgressionService.reconcile(player);
		return changed;
	}

	/**
	 * Post-switch hook; currently only reconciles.
	 */
	public static boolean onCharacterChanged(ServerPlayer player) {
		return reconcile(player);
	}

	/**
	 * Set a Shinigami or Quincy rank to the exact rank for its level after an admin Level set,
	 * then reconcile.
	 */
	public static boolean afterAdminLevelSet(ServerPlayer player) {
		if (player == null || player.level().isClientSide()) return false;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		boolean changed = false;
		if (vars != null) {
			String ladder = ShinigamiProgressionService.isShinigami(vars) ? "shinigami"
					: QuincyProgressionService.isQuincy(vars) ? "quincy" : "";
			if (!ladder.isEmpty()) {
				// Unlike followedRank, this can lower the stored rank to the level's rank.
				String exact = RankData.getRankName(ladder, Math.max(0, (int) Math.floor(vars.Level)));
				if (!exact.isEmpty() && !exact.equals(vars.Rank)) {
					vars.Rank = exact;
					SpecialRanks.grantThrough(player, ladder, exact);
					changed = true;
				}
			}
		}
		// Re-run every owner now that the rank and level agree.
		changed |= reconcile(player);
		// Sync only on change, and only when vars exist.
		if (changed && vars != null) vars.syncPlayerVariables(player);
		return changed;
	}

	/**
	 * The rank a level entitles on the ladder, keeping the stored rank when it is already at
	 * or above that rank. With no rank for the level, the stored rank stays.
	 */
	public static String followedRank(String ladder, String currentRank, int level) {
		String followed = RankData.getRankName(ladder, Math.max(0, level));
		if (followed.isEmpty()) {
			return currentRank == null ? "" : currentRank;
		}
		int cur = ladderIndex(ladder, currentRank);
		int followedIndex = RankData.getRankIndex(ladder, followed);
		// A stored rung at or above the level's rung is kept and returned under its ladder name,
		// so a legacy spelling comes back canonical. Stored rung 5 with level rung 3 gives rung 5.
		if (cur >= followedIndex) return RankData.getLadder(ladder).get(cur).name;
		return followed;
	}

	/** Rank index on a ladder — tolerates a legacy stored rank; -1 when unknown. */
	public static int ladderIndex(String ladder, String storedRank) {
		if (storedRank == null || storedRank.isBlank()) return -1;
		RankData.Rank byName = RankData.getByName(storedRank);
		// A name found in the global lookup is used as is; otherwise it is migrated within this
		// ladder.
		String canonical = byName != null ? byName.name : RankData.migrateRank(ladder, storedRank);
		List<RankData.Rank> ladderRanks = RankData.getLadder(ladder);
		for (int i = 0; i < ladderRanks.size(); i++) {
			if (ladderRanks.get(i).name.equals(canonical)) return i;
		}
		return -1;
	}


	/**
	 * LOW priority runs after handlers at normal priority for the same event.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) reconcile(sp);
	}


	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) reconcile(sp);
	}
}
