/*
 * Reconciles a server player's rank and level-gated unlocks by running the shinigami, quincy and
 * hollow services in turn. It runs on login, on respawn, on character change and after an admin
 * level change. followedRank and ladderIndex hold the shared rank rule, in which a higher stored
 * rank is kept over the rank earned at the current level.
 */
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
 * Thin entry point that reconciles every race ladder. Race-specific grants and
 * repairs live in their owning service classes.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class RaceProgression {
	private RaceProgression() {}

	public static boolean reconcile(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return false;
		// The later calls use |= rather than ||, so every service still runs after an earlier one
		// reports a change.
		boolean changed = ShinigamiProgressionService.reconcile(player);
		changed |= QuincyProgressionService.reconcile(player);
		changed |= HollowProgressionService.reconcile(player);
		return changed;
	}

	public static boolean onCharacterChanged(ServerPlayer player) {
		return reconcile(player);
	}

	/**
	 * First sets the shinigami or quincy ladder's displayed rank to the exact
	 * rank for the current level, then reconciles every ladder.
	 */
	public static boolean afterAdminLevelSet(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return false;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		boolean changed = false;
		if (vars != null) {
			// Shinigami, which includes vizard, is checked before quincy, and any other race
			// leaves the ladder empty and goes straight to reconcile.
			String ladder = ShinigamiProgressionService.isShinigami(vars) ? "shinigami"
					: QuincyProgressionService.isQuincy(vars) ? "quincy" : "";
			if (!ladder.isEmpty()) {
				// Unlike followedRank, this writes the exact rank for the level even when the
				// stored rank is higher, so lowering the level demotes. A level of 12.7 floors to
				// 12, and a negative level clamps to 0.
				String exact = RankData.getRankName(ladder, Math.max(0, (int) Math.floor(vars.Level)));
				if (!exact.isEmpty() && !exact.equals(vars.Rank)) {
					vars.Rank = exact;
					changed = true;
				}
			}
		}
		changed |= reconcile(player);
		// Syncs only once here, after both the exact-rank write and the reconcile pass.
		if (changed && vars != null)
			vars.syncPlayerVariables(player);
		return changed;
	}

	/** Keeps a higher stored rank, otherwise returns the rank earned at this level. */
	public static String followedRank(String ladder, String currentRank, int level) {
		// Suppose the stored rank sits at ladder index 5 and the level earns index 3: the ladder's
		// own name at index 5 is returned. Suppose instead the stored rank is unknown: its index
		// is -1, so the earned rank wins.
		String earned = RankData.getRankName(ladder, Math.max(0, level));
		if (earned.isEmpty())
			return currentRank == null ? "" : currentRank;
		int current = ladderIndex(ladder, currentRank);
		return current >= RankData.getRankIndex(ladder, earned)
				? RankData.getLadder(ladder).get(current).name : earned;
	}

	public static int ladderIndex(String ladder, String storedRank) {
		if (storedRank == null || storedRank.isBlank())
			return -1;
		RankData.Rank known = RankData.getByName(storedRank);
		// A name that is not found directly is passed through migrateRank before the ladder is
		// scanned, so older stored names can still match an entry.
		String name = known != null ? known.name : RankData.migrateRank(ladder, storedRank);
		List<RankData.Rank> ranks = RankData.getLadder(ladder);
		for (int i = 0; i < ranks.size(); i++) {
			if (ranks.get(i).name.equals(name))
				return i;
		}
		return -1;
	}

	/**
	 * LOW priority runs this after handlers at normal priority for the same login event.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			reconcile(player);
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			reconcile(player);
	}
}
