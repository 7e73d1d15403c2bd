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
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.stats.RaceHungerService;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Canonical Hollow rank tiers (level gates, Arrancar stage, hierro cap), migration, and unlock application.
 */
public final class HollowRankProgression {
	private record HollowRankTier(String rankName, int minLevel, int arrancarStage, double hierroCapPct) {}

	/**
	 * Stage given to every tier at or above Arrancar; tiers below get stage 0.
	 */
	private static final int ARRANCAR_STAGE = 3;
	private static final double ARRANCAR_HIERRO_CAP_PCT = 10.0;

	/** One tier per Hollow-ladder entry, derived from {@link RankData}. Only ranks at or above
	 *  Arrancar award the Arrancar stage and hierro cap. */
	private static final Map<String, HollowRankTier> TIERS = new LinkedHashMap<>();
	static {
		// Tiers are keyed by lower-case name; resolveTier lower-cases after alias mapping, so
		// "menos" finds "Menos Grande".
		int arrancarIndex = RankData.getRankIndex("hollow", "Arrancar");
		for (RankData.Rank rank : RankData.getLadder("hollow")) {
			boolean arrancar = rank.index >= arrancarIndex;
			register(new HollowRankTier(rank.name, rank.minLevel, arrancar ? ARRANCAR_STAGE : 0,
					arrancar ? ARRANCAR_HIERRO_CAP_PCT : 0.0));
		}
	}

	private HollowRankProgression() {}

	/**
	 * Applies a Hollow rank unlock: resets other-race power state, sets rank, level and Arrancar
	 * fields, syncs, and announces the rank when it changed.
	 */
	public static boolean applyUnlockedRank(ServerPlayer serverPlayer, String rankName) {
		if (serverPlayer == null || rankName == null || rankName.trim().isEmpty()) {
			return false;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(serverPlayer);
		HollowRankTier tier = resolveTier(rankName);
		if (vars == null || tier == null) {
			return false;
		}

		// Captured before vars.Rank is overwritten, so the announcement below fires only on a real
		// rank change.
		String oldRank = RankData.migrateRank("hollow", vars.Rank);
		// Other-race power state is cleared before race and rank are set, so the reset sees the
		// old identity.
		AbilityStateResetService.prepareForPowerIdentityChange(serverPlayer);
		RaceHungerService.setRace(serverPlayer, RaceStateResolver.resolveStoredHollowRace(tier.rankName(), tier.arrancarStage()));

		var normalizedHollowRank = tier.rankName();
		vars.Rank = normalizedHollowRank;
		// Level is only raised to the tier minimum, never lowered, so a player above the gate
		// keeps their level.
		if (vars.Level < tier.minLevel()) {
			vars.Level = tier.minLevel();
		}

		vars.Shikai = false;
		// The doubled quote marks are the stored empty value, which unwrap() reads back as an
		// empty string.
		vars.CurrentShikai = "\"\"";
		vars.Schrift = false;
		vars.CurrentSchrift = "\"\"";
		vars.VizardUnlocked = false;
		vars.VizardActive = false;
		vars.VizardTier = 0;
		vars.VizardActivations = 0;
		vars.VizardMastery = 0;
		vars.VizardVariant = -1.0;
		vars.Vollstandig = false;

		if (tier.arrancarStage() > 0) {
			// Stage and hierro cap only ever grow here, so a repeat unlock never downgrades an
			// existing Arrancar.
			vars.ArrancarStage = Math.max(vars.ArrancarStage, tier.arrancarStage());
			vars.ArrancarHierroCapPct = Math.max(vars.ArrancarHierroCapPct, tier.hierroCapPct());
			// The stored mask is a double, so it is rounded before the id check; an invalid id
			// gets a random mask.
			if (!ArrancarMaskCatalog.isValidMaskId((int) Math.round(vars.ArrancarMask))) {
				vars.ArrancarMask = ArrancarMaskCatalog.randomMaskId();
			}
			if (!RandomZanpakutoGrant.isValidArrancarRelease(vars.CurrentResurreccion)) {
				vars.CurrentResurreccion = "pantera";
			}
			RandomZanpakutoGrant.ensureArrancarWeapon(serverPlayer);
		} else {
			// Below Arrancar every Arrancar field is cleared and the weapon slot emptied, so no
			// released weapon survives a drop back down the ladder.
			vars.ArrancarStage = 0;
			vars.ArrancarMask = 0;
			vars.ArrancarHierroCapPct = 0.0;
			vars.Resurreccion = false;
			vars.CurrentResurreccion = "\"\"";
			vars.WeaponSheathed = true;
			WeaponDrawStateManager.setSheathed(serverPlayer.getUUID());
			BleachInventoryService.setWeaponSlot(serverPlayer, ItemStack.EMPTY);
			RandomZanpakutoGrant.resetWeaponGrantState(serverPlayer);
		}
		vars.syncPlayerVariables(serverPlayer);
		if (!sameRank(oldRank, tier.rankName())) {
			serverPlayer.sendSystemMessage(Component.literal(
					"Rank unlocked: " + RankData.displayName(tier.rankName())), true);
		}
		return true;
	}

	/**
	 * Returns the canonical Hollow rank if migration is needed, or empty when already canonical / not Hollow-family race.
	 */
	public static String migratedRank(String storedRace, String rawRank, double arrancarStage) {
		String effectiveRace = RaceStateResolver.resolveEffectiveRace(storedRace, rawRank, arrancarStage);
		if (!"hollow".equals(effectiveRace)) {
			return "";
		}

		String trimmed = unwrap(rawRank);
		// A Hollow rank must be a Hollow-family-ladder rank.
		List<RankData.Rank> hollowLadder = RankData.getLadder("hollow");
		RankData.Rank direct = RankData.getByName(trimmed);
		if (direct != null && hollowLadder.contains(direct)) {
			// Returns empty when the stored text is already the exact canonical name, and the
			// canonical spelling when only the case or quotes differ.
			return direct.name.equals(trimmed) ? "" : direct.name;
		}

		// Legacy names are mapped onto the Hollow ladder; anything unresolvable falls back to the default rank.
		RankData.Rank legacy = RankData.getByName(RankData.migrateRank("hollow", trimmed));
		if (legacy != null && hollowLadder.contains(legacy)) {
			// Ranks at or above Arrancar are left as stored.
			if (legacy.index >= RankData.getRankIndex("hollow", "Arrancar")) {
				return "";
			}
			return legacy.name.equals(trimmed) ? "" : legacy.name;
		}
		// An unresolvable name on a Hollow player always falls back to the default rank, so a
		// non-empty result is returned.
		return RankData.getDefaultRank("hollow");
	}

	public static boolean migrate(BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null) {
			return false;
		}
		String migrated = migratedRank(vars.Race, vars.Rank, vars.ArrancarStage);
		if (migrated.isEmpty()) {
			return false;
		}
		vars.Rank = migrated;
		return true;
	}

	public static boolean migrate(ServerPlayer serverPlayer) {
		if (serverPlayer == null || serverPlayer.level().isClientSide()) {
			return false;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(serverPlayer);
		if (vars == null) {
			return false;
		}
		String migrated = migratedRank(vars.Race, vars.Rank, vars.ArrancarStage);
		if (migrated.isEmpty()) {
			return false;
		}
		// A rank that falls back to the default rank (and was not already a Demi rank) goes
		// through the full unlock; every other migration only needs the rank swap.
		String before = unwrap(vars.Rank).toLowerCase(Locale.ROOT);
		// Only a fallback to the default rank from a non-Demi rank counts as a salvage; a Demi
		// rank mapping there needs just the rank swap.
		boolean startingRungSalvage = RankData.getDefaultRank("hollow").equals(migrated) && !before.startsWith("demi");
		if (!startingRungSalvage) {
			vars.Rank = migrated;
			vars.syncPlayerVariables(serverPlayer);
			return true;
		}
		// Keep a stored Demi form; anything else is reset to fishbone.
		AppearanceVariables appearance = AppearanceVariables.get(serverPlayer);
		if (appearance != null) {
			String form = HollowFormTypes.normalize(appearance.HollowFormType);
			// Only fishbone and spider survive; any other normalized form, including an empty one,
			// becomes fishbone.
			if (!"fishbone".equals(form) && !"spider".equals(form)) {
				appearance.HollowFormType = "fishbone";
				appearance.syncAppearance(serverPlayer);
			}
		}
		// When the full unlock refuses the rank, the rank is still written so migration does not
		// retry forever.
		if (!applyUnlockedRank(serverPlayer, migrated)) {
			vars.Rank = migrated;
			vars.syncPlayerVariables(serverPlayer);
		}
		// Rebuild the Lost Soul and Demi-Hollow hotbar items after the rank change.
		LostSoulProgressionRewards.sanitizeHotbar(serverPlayer);
		DemiHollowProgressionRewards.sanitizeHotbar(serverPlayer);
		return true;
	}

	public static String normalizeRankName(String rawRank) {
		String trimmed = unwrap(rawRank);
		String lower = trimmed.toLowerCase(Locale.ROOT);
		// Aliases for canonical Hollow rank names.
		if ("primera".equals(lower)) {
			return "Primero";
		}
		if ("rey".equals(lower) || "king".equals(lower) || "king of hueco mundo".equals(lower)) {
			return "King of Hueco Mundo";
		}
		if ("menos".equals(lower) || "gillian".equals(lower)) {
			return "Menos Grande";
		}
		if ("adjucha".equals(lower)) {
			return "Adjuchas";
		}
		if ("hollow".equals(lower) || "true hollow".equals(lower) || "beast".equals(lower) || "beast hollow".equals(lower)) {
			return "Beast Hollow";
		}
		if ("lost soul".equals(lower) || "demi".equals(lower) || "demi hollow".equals(lower)) {
			return "Demi-Hollow";
		}
		return trimmed;
	}

	private static String unwrap(String rawRank) {
		if (rawRank == null) {
			return "";
		}
		String trimmed = rawRank.trim();
		// Strips one pair of surrounding quotes, e.g. "\"Adjuchas\"" gives Adjuchas, and "\"\""
		// gives an empty string.
		if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
			trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
		}
		return trimmed;
	}

	private static void register(HollowRankTier tier) {
		TIERS.put(tier.rankName().toLowerCase(Locale.ROOT), tier);
	}

	private static HollowRankTier resolveTier(String rawRank) {
		String canonical = normalizeRankName(rawRank);
		return canonical.isEmpty() ? null : TIERS.get(canonical.toLowerCase(Locale.ROOT));
	}

	private static boolean sameRank(String left, String right) {
		return normalizeRankName(left).equalsIgnoreCase(normalizeRankName(right));
	}
}
