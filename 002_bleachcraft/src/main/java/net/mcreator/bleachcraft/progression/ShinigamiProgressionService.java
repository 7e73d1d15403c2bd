/*
 * Derives a Shinigami or Vizard player's rank and power unlocks on the server from their level,
 * story flags and inventory. reconcile first runs the one-time special-rank migration, then bounds
 * the floored level by the Arc 6 and trial gates to choose the rank. It unlocks Shikai and Bankai
 * from the raw level, and grants the captain cloak once the rank reaches Captain. State is read
 * from and written to the player variables, story flags and persistent data. The variables are
 * synced only when some step reports a change.
 */
package net.mcreator.bleachcraft.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.reroll.RerollElementPoolConfig;
import net.mcreator.bleachcraft.reroll.RetiredElements;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Gates;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Idempotently derives Shinigami rank promotions and unlocks Shikai, Bankai and the captain cloak. */
public final class ShinigamiProgressionService {
	/**
	 * Persistent-data key holding the cloak id that was recorded; any non-blank value blocks every
	 * later grant.
	 */
	public static final String CAPTAIN_CLOAK_KEY = "bc_shinigami_captain_cloak_granted";
	/**
	 * These thresholds are compared against the floored raw level, not the gate-capped level used
	 * for rank.
	 */
	public static final int SHIKAI_LEVEL = 30;
	public static final int BANKAI_LEVEL = 50;
	public static final int CAPTAIN_LEVEL = 60;
	public static final int VIZARD_LEVEL = 60;

	/** StoryState flag that marks the Shikai name as earned. */
	public static final String SHIKAI_NAMED_FLAG = "shinigami.shikai.named";

	private ShinigamiProgressionService() {}

	/** The rank the ladder promotes to at this level, or "" when it stays the same. */
	public static String earnedRank(String currentRank, int level) {
		String followed = RaceProgression.followedRank("shinigami", currentRank, level);
		// Returning "" instead of the unchanged rank lets callers detect "no change" with isEmpty.
		return followed.equals(currentRank) ? "" : followed;
	}

	public static boolean reconcile(ServerPlayer player) {
		// Client copies never mutate progression; only the server reconciles.
		if (player == null || player.level().isClientSide()) return false;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (!isShinigami(vars)) return false;
		boolean changed = false;
		// Migrate once, then bound the raw level by the Arc 6 and special-rank gates.
		int level = Math.max(0, (int) Math.floor(vars.Level));
		changed |= SpecialRanks.migrate(player, vars, "shinigami");
		// The rank uses the capped level, so a player at level 60 without the Captain trial flag
		// stays below Captain even though Bankai checks see 60.
		String earnedRank = earnedRank(vars.Rank, SpecialRanks.cap(player, "shinigami",
				Arc6Gates.shinigamiRankLevel(player, level)));
		if (!earnedRank.isEmpty()) {
			// A capped rank can be lower than the stored one; it is still written and marked
			// changed, but only a higher index announces a promotion.
			boolean promoted = RankData.getRankIndex("shinigami", earnedRank)
					> RaceProgression.ladderIndex("shinigami", vars.Rank);
			vars.Rank = earnedRank;
			if (promoted) {
				player.sendSystemMessage(Component.literal("Rank unlocked: " + RankData.displayName(earnedRank)), true);
			}
			changed = true;
		}
		if (level >= SHIKAI_LEVEL) {
			// Held Shikai without an assigned element is repaired; otherwise Shikai
			// unlocks once the named flag has been set.
			boolean needsUnlock = vars.Shikai ? normalizeAssignedElement(vars.CurrentShikai).isEmpty()
					: StoryState.of(player).flag(SHIKAI_NAMED_FLAG);
			if (needsUnlock) {
				changed |= unlockShikai(player, vars);
			}
		}
		// The ModeUnlocked guard makes the advancement and message fire once.
		if (level >= BANKAI_LEVEL && !vars.ModeUnlocked && Arc6Gates.bankaiEarned(player)) {
			vars.ModeUnlocked = true;
			grantAdvancement(player, "bankai_unlocked");
			player.sendSystemMessage(Component.literal("Bankai unlocked."), true);
			changed = true;
		}
		if (RankData.getRankIndex("shinigami", vars.Rank) >= RankData.getRankIndex("shinigami", "Captain")) {
			changed |= grantCaptainCloakOnce(player, vars.Squad);
		}
		// Syncing only on change avoids a packet on every call.
		if (changed) vars.syncPlayerVariables(player);
		return changed;
	}

	public static boolean isShinigami(BleachcraftModVariables.PlayerVariables vars) {
		return vars != null && isShinigami(vars.Race);
	}

	public static boolean isShinigami(String race) {
		String normalized = RaceStateResolver.normalizeRace(race);
		return "shinigami".equals(normalized) || "vizard".equals(normalized);
	}

	private static boolean unlockShikai(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
		// Captured before vars.Shikai is set, so the repair path for an already held Shikai gives
		// no second advancement or message.
		boolean newlyUnlocked = !vars.Shikai;
		String element = normalizeAssignedElement(vars.CurrentShikai);
		ItemStack weapon = BleachInventoryService.getWeaponSlot(player);
		// Element fallback order: the assigned element, then the weapon's element if
		// RetiredElements still allows it, then a random pick from the Shinigami pool.
		if (element.isEmpty()) element = normalizeAssignedElement(RetiredElements.allowedOrEmpty(CustomZanpakutoData.getElementId(weapon)));
		if (element.isEmpty()) {
			RerollElementPoolConfig.Pick pick = RerollElementPoolConfig.pick("shinigami", ThreadLocalRandom.current());
			if (pick != null) element = normalizeAssignedElement(pick.id);
		}
		// With no element found, Shikai stays locked and nothing is reported as changed.
		if (element.isEmpty()) return false;
		vars.CurrentShikai = element;
		ItemStack drawn = WeaponDrawStateManager.getDrawnWeapon(player.getUUID());
		// The drawn copy is replaced with an updated copy so the drawn-weapon state carries the
		// new element.
		if (!drawn.isEmpty() && (CustomZanpakutoData.isCustomItem(drawn) || CustomZanpakutoData.isCustomEncoded(drawn))) {
			ItemStack updated = drawn.copy();
			CustomZanpakutoData.setElementId(updated, element);
			CustomZanpakutoData.enforceElementPresetLocks(updated);
			WeaponDrawStateManager.setDrawn(player.getUUID(), updated, WeaponDrawStateManager.getDrawnSlot(player.getUUID()));
		}
		BleachInventoryService.syncCustomZanpakutoElementTag(player);
		vars.Shikai = true;
		if (newlyUnlocked) {
			grantAdvancement(player, "shikai_unlocked");
			player.sendSystemMessage(Component.literal("Shikai unlocked."), true);
		}
		return true;
	}

	static String normalizeAssignedElement(String raw) {
		String normalized = CustomZanpakutoData.normalizeElementId(raw);
		// "none" counts as unassigned, so it triggers the fallbacks above.
		return "none".equals(normalized) ? "" : normalized;
	}

	private static boolean grantCaptainCloakOnce(ServerPlayer player, int division) {
		String existingGrant = player.getPersistentData().getStringOr(CAPTAIN_CLOAK_KEY, "");
		if (!existingGrant.isBlank()) return false;
		// A cloak already held is only recorded: the method returns true without adding another
		// cloak or sending a message.
		for (String vanilla : GoteiDivisions.ALL_CAPTAIN_CLOAKS) {
			if (BleachInventoryService.getVirtualItemCount(player, vanilla) > 0) {
				player.getPersistentData().putString(CAPTAIN_CLOAK_KEY, vanilla);
				return true;
			}
		}
		existingGrant = GoteiDivisions.captainCloak(division);
		if (existingGrant.isEmpty()) return false;
		BleachInventoryService.setVirtualItemCount(player, existingGrant, 1);
		// The count is re-read after setting it; if the grant did not stick, the key stays unset
		// and a later reconcile retries.
		if (BleachInventoryService.getVirtualItemCount(player, existingGrant) < 1) return false;
		player.getPersistentData().putString(CAPTAIN_CLOAK_KEY, existingGrant);
		player.sendSystemMessage(Component.literal("Captain cloak unlocked."), true);
		return true;
	}

	static void grantAdvancement(ServerPlayer player, String path) {
		AdvancementHolder advancement = player.level().getServer().getAdvancements()
				.get(Identifier.fromNamespaceAndPath("bleachcraft", path));
		// An advancement missing from the server is skipped silently.
		if (advancement == null) return;
		AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
		// Snapshot the remaining criteria before awarding any of them.
		List<String> remaining = new ArrayList<>();
		progress.getRemainingCriteria().forEach(remaining::add);
		// award changes this same progress, so the loop walks the copied list and completes every
		// remaining criterion.
		for (String criterion : remaining) {
			player.getAdvancements().award(advancement, criterion);
		}
	}
}
