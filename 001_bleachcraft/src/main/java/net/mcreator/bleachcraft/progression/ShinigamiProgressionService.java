/*
 * Moves a shinigami or vizard player up the shinigami rank ladder and grants the unlocks their
 * level allows. reconcile is the single entry point: it updates the rank, then checks shikai at
 * 30, bankai at 50, the captain cloak at 60 and lesser vizard at 60. Each unlock is guarded by a
 * flag or a persistent key, so a repeated reconcile makes no change. One sync follows all edits.
 * grantAdvancement and normalizeAssignedElement are also used by UnlockEverything.
 */
package net.mcreator.bleachcraft.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.reroll.RerollElementPoolConfig;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Gates;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Owns shinigami ranking and the level-gated abilities that flow from it.
 */
public final class ShinigamiProgressionService {
	public static final String CAPTAIN_CLOAK_KEY = "bc_shinigami_captain_cloak_granted";
	public static final int SHIKAI_LEVEL = 30;
	public static final int BANKAI_LEVEL = 50;
	public static final int CAPTAIN_LEVEL = 60;
	public static final int VIZARD_LEVEL = 60;
	public static final String SHIKAI_NAMED_FLAG = "shinigami.shikai.named";

	private ShinigamiProgressionService() {}

	/** Returns the exact current-rank gain, or "" when rank does not advance. */
	public static String earnedRank(String currentRank, int level) {
		String followed = RaceProgression.followedRank("shinigami", currentRank, level);
		// Say the stored rank is a legacy spelling at the same ladder index as the earned rank.
		// followedRank then returns the ladder's current name, which differs from the stored one,
		// so a non-empty rename is returned.
		return followed.equals(currentRank) ? "" : followed;
	}

	public static boolean reconcile(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return false;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (!isShinigami(vars))
			return false;
		boolean changed = false;
		int level = Math.max(0, (int) Math.floor(vars.Level));

		// The rank uses the level as adjusted by Arc6Gates, while the unlock checks below use the
		// raw floored level.
		String earnedRank = earnedRank(vars.Rank, Arc6Gates.shinigamiRankLevel(player, level));
		if (!earnedRank.isEmpty()) {
			// The rank is still overwritten when this is false, such as a rename at the same
			// index, but the unlock message is only sent on a real rise in index.
			boolean promoted = RankData.getRankIndex("shinigami", earnedRank)
					> RaceProgression.ladderIndex("shinigami", vars.Rank);
			vars.Rank = earnedRank;
			if (promoted)
				player.sendSystemMessage(Component.literal("Rank unlocked: " + RankData.displayName(earnedRank)), true);
			changed = true;
		}

		if (level >= SHIKAI_LEVEL) {
			// Once shikai is set, this only repairs a missing or "none" element. Before that, the
			// unlock waits for the story flag that marks shikai as named.
			boolean needsShikai = vars.Shikai
					? normalizeAssignedElement(vars.CurrentShikai).isEmpty()
					: StoryState.of(player).flag(SHIKAI_NAMED_FLAG);
			if (needsShikai)
				changed |= unlockShikai(player, vars);
		}
		// ModeUnlocked guards against a repeat, and the Arc6 gate must also be met besides the
		// level.
		if (level >= BANKAI_LEVEL && !vars.ModeUnlocked && Arc6Gates.bankaiEarned(player)) {
			vars.ModeUnlocked = true;
			grantAdvancement(player, "bankai_unlocked");
			player.sendSystemMessage(Component.literal("Bankai unlocked."), true);
			changed = true;
		}
		if (level >= CAPTAIN_LEVEL)
			changed |= grantCaptainCloakOnce(player, vars.Squad);
		if (level >= VIZARD_LEVEL && !vars.VizardUnlocked) {
			VizardSystem.unlockLesserVizard(player);
			player.sendSystemMessage(Component.literal("Lesser Vizard unlocked."), true);
			changed = true;
		}
		// Every branch above only marks the change, so the client gets one sync for all of them.
		if (changed)
			vars.syncPlayerVariables(player);
		return changed;
	}

	public static boolean isShinigami(BleachcraftModVariables.PlayerVariables variables) {
		return variables != null && isShinigami(variables.Race);
	}

	public static boolean isShinigami(String race) {
		String resolved = RaceStateResolver.normalizeRace(race);
		// Vizard counts as shinigami, so vizards also follow this ladder.
		return "shinigami".equals(resolved) || "vizard".equals(resolved);
	}

	private static boolean unlockShikai(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
		// This is captured before vars.Shikai is set below, so the advancement and message fire
		// only on the first unlock and not on an element repair.
		boolean newlyUnlocked = !vars.Shikai;
		String element = normalizeAssignedElement(vars.CurrentShikai);
		ItemStack weapon = BleachInventoryService.getWeaponSlot(player);
		// The element is chosen from a fallback chain: the stored shikai first, then the weapon
		// slot's element, then a random pick from the shinigami reroll pool.
		if (element.isEmpty())
			element = normalizeAssignedElement(CustomZanpakutoData.getElementId(weapon));
		if (element.isEmpty()) {
			RerollElementPoolConfig.Pick pick = RerollElementPoolConfig.pick("shinigami", ThreadLocalRandom.current());
			if (pick != null)
				element = normalizeAssignedElement(pick.id);
		}
		// If nothing yields an element, Shikai is left untouched and reconcile will try again on
		// its next call.
		if (element.isEmpty())
			return false;

		vars.CurrentShikai = element;
		ItemStack drawn = WeaponDrawStateManager.getDrawnWeapon(player.getUUID());
		// The drawn weapon is a separate stack held by the draw-state manager, so it is copied,
		// given the new element and stored back in the same slot.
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
		// An element that normalizes to "none" counts as unassigned.
		return "none".equals(normalized) ? "" : normalized;
	}

	private static boolean grantCaptainCloakOnce(ServerPlayer player, int division) {
		// A non-blank key means a cloak was already recorded, so nothing more is granted.
		if (!player.getPersistentData().getStringOr(CAPTAIN_CLOAK_KEY, "").isBlank())
			return false;
		for (String existing : GoteiDivisions.ALL_CAPTAIN_CLOAKS) {
			// If the player already owns any captain cloak, that cloak is recorded and counted as
			// a change, but no new cloak or message is given.
			if (BleachInventoryService.getVirtualItemCount(player, existing) > 0) {
				player.getPersistentData().putString(CAPTAIN_CLOAK_KEY, existing);
				return true;
			}
		}
		String cloak = GoteiDivisions.captainCloak(division);
		// A division that maps to no cloak grants nothing, and the key stays unset.
		if (cloak.isEmpty())
			return false;
		BleachInventoryService.setVirtualItemCount(player, cloak, 1);
		// The key is written only after the item count is confirmed, so a grant that did not take
		// is retried on a later reconcile.
		if (BleachInventoryService.getVirtualItemCount(player, cloak) < 1)
			return false;
		player.getPersistentData().putString(CAPTAIN_CLOAK_KEY, cloak);
		player.sendSystemMessage(Component.literal("Captain cloak unlocked."), true);
		return true;
	}

	static void grantAdvancement(ServerPlayer player, String path) {
		AdvancementHolder advancement = player.level().getServer().getAdvancements()
				.get(Identifier.fromNamespaceAndPath("bleachcraft", path));
		if (advancement == null)
			return;
		AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
		// The remaining criteria are copied into a list first, because awarding each criterion
		// changes the progress being iterated. An advancement id that is not registered is skipped
		// silently.
		List<String> remaining = new ArrayList<>();
		progress.getRemainingCriteria().forEach(remaining::add);
		for (String criterion : remaining)
			player.getAdvancements().award(advancement, criterion);
	}
}
