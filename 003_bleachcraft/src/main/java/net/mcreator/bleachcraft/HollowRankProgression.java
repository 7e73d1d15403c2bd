/*
 * Builds hollow rank tiers from the RankData ladder and moves a server player onto one of them.
 * Moving to a tier resets power state left from other races, then either clears Arrancar state or
 * makes sure an Arrancar mask, release and weapon are present. Rank strings go through unwrap and
 * normalizeRankName before tier lookup, so quoted, lowercase or alias spellings reach the same
 * tier. Migration first computes a target with migratedRank, where an empty string means nothing
 * changes. The player overload of migrate also sends a move to the default rank through
 * applyUnlockedRank and cleans up hotbars.
 */
package net.mcreator.bleachcraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.ability.AbilityStateResetService;
import net.mcreator.bleachcraft.ability.hollow.DemiHollowProgressionRewards;
import net.mcreator.bleachcraft.ability.hollow.LostSoulProgressionRewards;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.data.RankData.Rank;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.stats.RaceHungerService;
import net.mcreator.bleachcraft.story.arrancar.ArrancarArc;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class HollowRankProgression {
	/**
	 * Stage given to every tier at or above Arrancar; lower tiers get 0.
	 */
	private static final int ARRANCAR_STAGE = 3;
	private static final double ARRANCAR_HIERRO_CAP_PCT = 10.0;

	private static final class HollowTier {
		final String rankName;
		final int minLevel;
		final int arrancarStage;
		final double hierroCapPct;

		HollowTier(String rankName, int minLevel, int arrancarStage, double hierroCapPct) {
			this.rankName = rankName;
			this.minLevel = minLevel;
			this.arrancarStage = arrancarStage;
			this.hierroCapPct = hierroCapPct;
		}
	}

	/**
	 * Keyed by lowercase rank name in ladder order, and filled by the static block below, so
	 * resolveTier can only return tiers for ladder ranks.
	 */
	private static final Map<String, HollowTier> TIERS = new LinkedHashMap<>();

	static {
		int arrancar = RankData.getRankIndex("hollow", "Arrancar");
		for (Rank rank : RankData.getLadder("hollow")) {
			// Uses ladder order: any rank whose index is not below Arrancar's gets stage 3 and a
			// 10% hierro cap.
			boolean arrancarRank = rank.index >= arrancar;
			register(new HollowTier(rank.name, rank.minLevel, arrancarRank ? ARRANCAR_STAGE : 0,
					arrancarRank ? ARRANCAR_HIERRO_CAP_PCT : 0.0));
		}
	}

	private HollowRankProgression() {
	}

	/**
	 * Returns false and changes nothing for null or blank input, missing variables or a name with
	 * no ladder tier; otherwise applies the tier and returns true, even when the rank is
	 * unchanged.
	 */
	public static boolean applyUnlockedRank(ServerPlayer player, String rawRank) {
		if (player == null || rawRank == null || rawRank.trim().isEmpty())
			return false;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		HollowTier tier = resolveTier(rawRank);
		if (vars == null || tier == null)
			return false;

		// Read before vars.Rank is overwritten so the unlock message below appears only on a real
		// rank change.
		String oldRank = RankData.migrateRank("hollow", vars.Rank);
		AbilityStateResetService.prepareForPowerIdentityChange(player);
		RaceHungerService.setRace(player,
				RaceStateResolver.resolveStoredHollowRace(tier.rankName, tier.arrancarStage));
		vars.Rank = tier.rankName;
		// Level is only raised: level 5 on a tier with minLevel 10 becomes 10, while level 20
		// stays 20.
		vars.Level = Math.max(vars.Level, tier.minLevel);
		vars.Shikai = false;
		// The empty marker is a two-character quoted empty string, which unwrap turns back into
		// "".
		vars.CurrentShikai = "\"\"";
		vars.Schrift = false;
		vars.CurrentSchrift = "\"\"";
		vars.VizardUnlocked = false;
		vars.VizardActive = false;
		vars.VizardTier = 0.0;
		vars.VizardActivations = 0.0;
		vars.VizardMastery = 0.0;
		vars.VizardVariant = -1.0;
		vars.Vollstandig = false;

		// Below Arrancar: all Arrancar state is cleared, the weapon is sheathed and the weapon
		// slot is emptied.
		if (tier.arrancarStage <= 0) {
			vars.ArrancarStage = 0.0;
			vars.ArrancarMask = 0.0;
			vars.ArrancarHierroCapPct = 0.0;
			vars.Resurreccion = false;
			vars.CurrentResurreccion = "\"\"";
			vars.WeaponSheathed = true;
			WeaponDrawStateManager.setSheathed(player.getUUID());
			BleachInventoryService.setWeaponSlot(player, ItemStack.EMPTY);
			RandomZanpakutoGrant.resetWeaponGrantState(player);
		} else {
			// Math.max keeps a higher stage or hierro cap that is already stored from being
			// lowered.
			vars.ArrancarStage = Math.max(vars.ArrancarStage, tier.arrancarStage);
			vars.ArrancarHierroCapPct = Math.max(vars.ArrancarHierroCapPct, tier.hierroCapPct);
			// The mask id is stored as a double and rounded before validation; an existing valid
			// mask is kept.
			if (!ArrancarMaskCatalog.isValidMaskId((int) Math.round(vars.ArrancarMask)))
				vars.ArrancarMask = ArrancarMaskCatalog.randomMaskId();
			if (!RandomZanpakutoGrant.isValidArrancarRelease(vars.CurrentResurreccion))
				vars.CurrentResurreccion = ArrancarArc.releaseForVasto(player);
			RandomZanpakutoGrant.ensureArrancarWeapon(player);
		}

		// One sync after every edit sends the whole new state at once.
		vars.syncPlayerVariables(player);
		if (!sameRank(oldRank, tier.rankName))
			player.sendSystemMessage(Component.literal("Rank unlocked: " + RankData.displayName(tier.rankName)), true);
		return true;
	}

	/**
	 * Returns the rank to store, or "" when nothing should change, including when the effective
	 * race is not hollow.
	 */
	public static String migratedRank(String race, String rank, double arrancarStage) {
		if (!"hollow".equals(RaceStateResolver.resolveEffectiveRace(race, rank, arrancarStage)))
			return "";
		String stored = unwrap(rank);
		List<Rank> ladder = RankData.getLadder("hollow");
		Rank known = RankData.getByName(stored);
		// A name already on the ladder only changes when its stored spelling differs from the
		// canonical name.
		if (known != null && ladder.contains(known))
			return known.name.equals(stored) ? "" : known.name;
		Rank legacy = RankData.getByName(RankData.migrateRank("hollow", stored));
		if (legacy != null && ladder.contains(legacy)) {
			// Legacy ranks at or above Arrancar are never assigned by migration.
			if (legacy.index >= RankData.getRankIndex("hollow", "Arrancar"))
				return "";
			return legacy.name.equals(stored) ? "" : legacy.name;
		}
		// Names that neither resolve nor migrate fall back to the hollow default rank.
		return RankData.getDefaultRank("hollow");
	}

	/**
	 * Data-only variant with no sync; returns whether Rank was rewritten.
	 */
	public static boolean migrate(BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null)
			return false;
		String target = migratedRank(vars.Race, vars.Rank, vars.ArrancarStage);
		if (target.isEmpty())
			return false;
		vars.Rank = target;
		return true;
	}

	public static boolean migrate(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return false;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return false;
		String target = migratedRank(vars.Race, vars.Rank, vars.ArrancarStage);
		if (target.isEmpty())
			return false;
		String before = unwrap(vars.Rank).toLowerCase(Locale.ROOT);
		// Only a move onto the default rank from a stored rank not starting with "demi" takes the
		// full unlock path; any other target is just written and synced.
		boolean becomesDemi = RankData.getDefaultRank("hollow").equals(target) && !before.startsWith("demi");
		if (!becomesDemi) {
			vars.Rank = target;
			vars.syncPlayerVariables(player);
			return true;
		}

		// The default rank needs a fishbone or spider form; anything else falls back to fishbone.
		AppearanceVariables appearance = AppearanceVariables.get(player);
		if (appearance != null) {
			String form = HollowFormTypes.normalize(appearance.HollowFormType);
			if (!"fishbone".equals(form) && !"spider".equals(form)) {
				appearance.HollowFormType = "fishbone";
				appearance.syncAppearance(player);
			}
		}
		// If the unlock is rejected, the target rank is still stored and synced.
		if (!applyUnlockedRank(player, target)) {
			vars.Rank = target;
			vars.syncPlayerVariables(player);
		}
		LostSoulProgressionRewards.sanitizeHotbar(player);
		DemiHollowProgressionRewards.sanitizeHotbar(player);
		return true;
	}

	/**
	 * Aliases are matched case-insensitively after unwrap; other names come back trimmed and
	 * unquoted in their original case, e.g. " adjucha " gives "Adjuchas" and "Arrancar" stays
	 * "Arrancar".
	 */
	public static String normalizeRankName(String rawRank) {
		String value = unwrap(rawRank);
		String lower = value.toLowerCase(Locale.ROOT);
		if ("primera".equals(lower))
			return "Primero";
		if ("rey".equals(lower) || "king".equals(lower) || "king of hueco mundo".equals(lower))
			return "King of Hueco Mundo";
		if ("menos".equals(lower) || "gillian".equals(lower))
			return "Menos Grande";
		if ("adjucha".equals(lower))
			return "Adjuchas";
		if ("hollow".equals(lower) || "true hollow".equals(lower) || "beast".equals(lower)
				|| "beast hollow".equals(lower))
			return "Beast Hollow";
		if ("lost soul".equals(lower) || "demi".equals(lower) || "demi hollow".equals(lower))
			return "Demi-Hollow";
		return value;
	}

	private static String unwrap(String rawRank) {
		if (rawRank == null)
			return "";
		String value = rawRank.trim();
		// Strips one pair of surrounding quotes; the length check keeps a lone quote from counting
		// as wrapped.
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1).trim();
		return value;
	}

	private static void register(HollowTier tier) {
		TIERS.put(tier.rankName.toLowerCase(Locale.ROOT), tier);
	}

	private static HollowTier resolveTier(String rawRank) {
		String canonical = normalizeRankName(rawRank);
		// A blank name becomes null instead of a map lookup on "".
		return canonical.isEmpty() ? null : TIERS.get(canonical.toLowerCase(Locale.ROOT));
	}

	private static boolean sameRank(String a, String b) {
		// Null becomes "" through unwrap, so two nulls count as the same rank.
		return normalizeRankName(a).equalsIgnoreCase(normalizeRankName(b));
	}
}
