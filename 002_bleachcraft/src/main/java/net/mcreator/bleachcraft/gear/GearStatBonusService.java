/*
 * Turns a player's equipped wearables into one capped stat bonus, folds it into effective
 * Reiryoku, Zanjutsu, Kido and Speed values, and builds tooltip text for single pieces. On a
 * server player the equipment comes from the inventory data, cached per player and keyed on the
 * identity of the persistent "bc_inv_data" tag. Any other player's equipment is parsed from
 * gear-type strings in appearance data or player variables, with one shared cache entry keyed on
 * those two strings. Both paths end in bonusForEquipped, which sums piece bonuses, adds each
 * catalog set's bonus and caps the total. Zanjutsu and Kido bonuses are in legacy units and are
 * scaled by legacyToStored before they meet trained values.
 */
package net.mcreator.bleachcraft.gear;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptations;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.stats.StatCaps;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Computes the stat bonuses of equipped Bleach gear.
 *
 * The summed piece and set bonuses are capped before callers add them to the
 * saved stat value.
 */
public final class GearStatBonusService {
	public static final double MAX_REI_BONUS = 25.0;
	public static final double MAX_DEFENSE_BONUS = 6.0;
	public static final double MAX_ZANJUTSU_BONUS = 6.0;
	public static final double MAX_KIDO_BONUS = 6.0;
	public static final double MAX_SPEED_BONUS = 4.0;
	/**
	 * Marks the slot-encoded gear-tag form. parseGearType strips it and splits the rest on ';'
	 * into slot=ids entries.
	 */
	private static final String GEAR_ENCODED_PREFIX = "slots|";

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private GearStatBonusService() {
	}

	/**
	 * Gear bonus last computed for a server player, together with the inventory
	 * tag instance it was read from.
	 */
	private record CachedBonus(Tag source, BleachWearableCatalog.StatBonus bonus) {
	}

	/**
	 * Weak keys let an entry go once its player object is no longer reachable elsewhere. The
	 * synchronized wrapper guards the map because WeakHashMap has no locking of its own.
	 */
	private static final Map<ServerPlayer, CachedBonus> SERVER_BONUS_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

	public static BleachWearableCatalog.StatBonus getBonus(Player player) {
		return getBonus(player, null);
	}

	/**
	 * A null player yields the zero bonus. A server player ignores the variables argument and
	 * reads inventory data. Any other player takes the client path, where variables only saves a
	 * lookup.
	 */
	public static BleachWearableCatalog.StatBonus getBonus(Player player, BleachcraftModVariables.PlayerVariables variables) {
		if (player == null)
			return BleachWearableCatalog.ZERO_BONUS;
		// The authoritative server source is the canonical player inventory data.
		// Only trust cosmetic/persistent slot tags on the client.
		if (player instanceof ServerPlayer sp)
			return cachedServerBonus(sp);
		return cachedClientBonus(player, variables);
	}

	/**
	 * Gear tags a client-side bonus was last computed from. Both count: the
	 * appearance tag is read first and the variables tag only fills in when that
	 * one is empty.
	 */
	private record ClientCachedBonus(String appearanceGear, String variablesGear,
			BleachWearableCatalog.StatBonus bonus) {
	}

	/**
	 * One entry shared by every non-server player, not one per player. That holds because the
	 * bonus depends only on the two gear tags it is keyed by. Volatile lets each reader see a
	 * fully built record.
	 */
	private static volatile ClientCachedBonus clientBonusCache;

	/**
	 * Client-side bonus from the appearance gear tag, falling back to the
	 * player-variables tag; reused while both tags stay the same.
	 */
	private static BleachWearableCatalog.StatBonus cachedClientBonus(Player player,
			BleachcraftModVariables.PlayerVariables variables) {
		AppearanceVariables appearance = AppearanceVariables.get(player);
		String appearanceGear = appearance == null ? null : appearance.GearType;
		BleachcraftModVariables.PlayerVariables vars = variables != null ? variables : BleachcraftModVariables.get(player);
		String variablesGear = vars == null ? null : vars.GearType;
		// The volatile field is read once into a local so the tag check and the returned bonus
		// come from the same entry.
		ClientCachedBonus cached = clientBonusCache;
		if (cached != null && Objects.equals(cached.appearanceGear(), appearanceGear)
				&& Objects.equals(cached.variablesGear(), variablesGear))
			return cached.bonus();
		// On a miss, equippedCustomGear reads the same two tags again and prefers the appearance
		// one.
		BleachWearableCatalog.StatBonus bonus = bonusForEquipped(equippedCustomGear(player, variables));
		// A single entry, keyed only by the gear tags the bonus depends on.
		clientBonusCache = new ClientCachedBonus(appearanceGear, variablesGear, bonus);
		return bonus;
	}

	/**
	 * Server-side bonus from the player's inventory data, reused while the
	 * persistent "bc_inv_data" tag is still the same instance.
	 */
	private static BleachWearableCatalog.StatBonus cachedServerBonus(ServerPlayer player) {
		CompoundTag persist = player.getPersistentData();
		Tag before = persist.get("bc_inv_data");
		// With no tag present the cache is not consulted, so each such call recomputes the bonus.
		CachedBonus cached = before == null ? null : SERVER_BONUS_CACHE.get(player);
		// Comparison is by reference. Storing a new tag instance, even with equal content, forces
		// a recompute.
		if (cached != null && cached.source() == before)
			return cached.bonus();
		BleachWearableCatalog.StatBonus bonus = getBonus(BleachInventoryStorage.loadOrCreate(player));
		// Only cache when there is a tag to key the entry on.
		Tag after = persist.get("bc_inv_data");
		if (after != null)
			SERVER_BONUS_CACHE.put(player, new CachedBonus(after, bonus));
		return bonus;
	}

	public static BleachWearableCatalog.StatBonus getBonus(BleachInventoryData data) {
		return bonusForEquipped(equippedCustomGear(data));
	}

	/** Max Reiryoku including gear and Arrancar adaptation bonuses, clamped to the total cap. */
	public static double getEffectiveMaxReiryoku(Player player, BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null)
			return 0.0;
		// The Rei bonus is added unscaled, unlike Zanjutsu and Kido. The saved max, gear bonus and
		// Arrancar adaptation bonus are summed before one clamp to the total cap.
		return StatCaps.clampTotal(StatCaps.Capped.REIRYOKU,
				vars.MaxReiryoku + getBonus(player, vars).rei() + ArrancarAdaptations.maxReiryokuBonus(vars));
	}

	public static double gearZanjutsu(Player player, BleachcraftModVariables.PlayerVariables vars) {
		// The catalog Zanjutsu bonus is converted to stored units so it can be added directly to
		// vars.Zanjutsu.
		return getBonus(player, vars).zanjutsu() * StatCaps.Capped.ZANJUTSU.legacyToStored();
	}

	public static double gearKido(Player player, BleachcraftModVariables.PlayerVariables vars) {
		return getBonus(player, vars).kido() * StatCaps.Capped.KIDO.legacyToStored();
	}

	/**
	 * Converts the legacy gear bonus vector into the same stored-value space used by
	 * trained Zanjutsu and Kido.
	 */
	public static BleachWearableCatalog.StatBonus inStatUnits(BleachWearableCatalog.StatBonus bonus) {
		if (bonus == null)
			return BleachWearableCatalog.ZERO_BONUS;
		return new BleachWearableCatalog.StatBonus(bonus.rei(), bonus.defense(),
				bonus.zanjutsu() * StatCaps.Capped.ZANJUTSU.legacyToStored(),
				bonus.kido() * StatCaps.Capped.KIDO.legacyToStored(), bonus.speed());
	}

	public static double getEffectiveDefenseBonusPct(Player player, BleachcraftModVariables.PlayerVariables vars) {
		return getBonus(player, vars).defense();
	}

	public static double getEffectiveZanjutsu(Player player, BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null)
			return 0.0;
		// Trained value plus scaled gear bonus, clamped as a whole, so gear cannot push the total
		// past the Zanjutsu cap.
		return StatCaps.clampTotal(StatCaps.Capped.ZANJUTSU, vars.Zanjutsu + gearZanjutsu(player, vars));
	}

	public static double getEffectiveKido(Player player, BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null)
			return 0.0;
		return StatCaps.clampTotal(StatCaps.Capped.KIDO, vars.Kido + gearKido(player, vars));
	}

	public static double getZanjutsuPower(Player player, BleachcraftModVariables.PlayerVariables vars) {
		return StatCaps.output(StatCaps.Capped.ZANJUTSU, getEffectiveZanjutsu(player, vars));
	}

	public static double getKidoPower(Player player, BleachcraftModVariables.PlayerVariables vars) {
		return StatCaps.output(StatCaps.Capped.KIDO, getEffectiveKido(player, vars));
	}

	public static double getEffectiveSpeed(Player player, BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null)
			return 0.0;
		// Fixed ceiling for total Speed. For example, Speed 22 plus a gear bonus of 4 gives 26,
		// which clamps to 24.
		double maxTotal = 24.0;
		return BleachStatService.clamp(vars.Speed + getBonus(player, vars).speed(), 0.0, maxTotal);
	}

	/** Effective Kendo score with gear-enhanced Zanjutsu. */
	public static double getEffectiveKendoStat(Player player, BleachcraftModVariables.PlayerVariables vars) {
		// Fetches the bonus once and hands it to effectiveKendoStat. Callers that already hold a
		// bonus can call that method directly and skip the lookup.
		return effectiveKendoStat(vars, getBonus(player, vars));
	}

	/** Effective Kido score with gear-enhanced Kido. */
	public static double getEffectiveKidoStat(Player player, BleachcraftModVariables.PlayerVariables vars) {
		return effectiveKidoStat(vars, getBonus(player, vars));
	}

	/** Kendo score from an already computed gear bonus. */
	public static double effectiveKendoStat(BleachcraftModVariables.PlayerVariables vars, BleachWearableCatalog.StatBonus bonus) {
		if (vars == null)
			return 0.0;
		// Mirrors getEffectiveZanjutsu but takes a given bonus, where null counts as no gear.
		double zanjutsu = StatCaps.clampTotal(StatCaps.Capped.ZANJUTSU,
				vars.Zanjutsu + (bonus == null ? 0.0 : bonus.zanjutsu()) * StatCaps.Capped.ZANJUTSU.legacyToStored());
		// The capped stat's output value times 5 gives the score.
		return StatCaps.output(StatCaps.Capped.ZANJUTSU, zanjutsu) * 5.0;
	}

	/** Kido score from an already computed gear bonus. */
	public static double effectiveKidoStat(BleachcraftModVariables.PlayerVariables vars, BleachWearableCatalog.StatBonus bonus) {
		if (vars == null)
			return 0.0;
		// Same scaling and clamp as getEffectiveKido, with a null bonus treated as zero.
		double kido = StatCaps.clampTotal(StatCaps.Capped.KIDO, vars.Kido + (bonus == null ? 0.0 : bonus.kido()) * StatCaps.Capped.KIDO.legacyToStored());
		return StatCaps.output(StatCaps.Capped.KIDO, kido) * 5.0;
	}

	/** Effective Shunpo speed multiplier with gear-enhanced Speed. */
	public static double getEffectiveShunpoSpeedMultiplier(Player player, BleachcraftModVariables.PlayerVariables vars) {
		// Each Speed point adds 0.5%. Speed 24 gives 1.12 and Speed 0 gives 1.0.
		double spd = BleachStatService.clamp(getEffectiveSpeed(player, vars), 0.0, 24.0);
		return 1.0 + spd * 0.005;
	}

	public static BleachWearableCatalog.StatBonus getBonusForGearId(String gearId) {
		BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(gearId);
		// An unknown gear id gives the zero bonus rather than null.
		return wearable == null ? BleachWearableCatalog.ZERO_BONUS : wearable.pieceBonus();
	}

	public static BleachWearableCatalog.StatBonus getSetHintForGearId(String gearId) {
		BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(gearId);
		return wearable == null ? BleachWearableCatalog.ZERO_BONUS : wearable.setHint();
	}

	/** Plain text tooltip lines: the piece bonus, then the first set's tiers containing this piece. */
	public static List<String> tooltipLinesForGearId(String gearId) {
		// Only the first set containing the piece is listed. Every tier that includes the piece
		// adds lines, but a zero-bonus tier adds none because addTooltipLines skips it.
		List<String> lines = new ArrayList<>();
		addTooltipLines(lines, getBonusForGearId(gearId), "");
		String id = BleachWearableCatalog.canonicalId(gearId);
		List<BleachWearableCatalog.WearableSet> sets = BleachWearableCatalog.setsFor(id);
		if (!sets.isEmpty()) {
			for (BleachWearableCatalog.SetTier tier : sets.getFirst().tiers()) {
				if (tier.members().contains(id))
					addTooltipLines(lines, tier.bonus(), tier.label() + ": ");
			}
		}
		return List.copyOf(lines);
	}

	public static List<TooltipLine> tooltipLineDataForGearId(String gearId, Player player, BleachcraftModVariables.PlayerVariables vars) {
		return tooltipLineDataForGearId(gearId, equippedCustomGear(player, vars));
	}

	/** Tooltip lines that mark set tiers as active or inactive for the equipped gear. */
	public static List<TooltipLine> tooltipLineDataForGearId(String gearId, Map<String, String> equippedGear) {
		List<TooltipLine> lines = new ArrayList<>();
		addTooltipLineData(lines, getBonusForGearId(gearId), "", TooltipLine.Type.PIECE);
		String id = BleachWearableCatalog.canonicalId(gearId);
		// An id the catalog cannot resolve gets only its piece lines.
		if (id == null)
			return List.copyOf(lines);
		// Equipped values are canonicalized so they match the canonical id of the hovered piece.
		Set<String> equipped = equippedGear == null ? Set.of() : canonicalValues(equippedGear.values());
		boolean worn = equipped.contains(id);
		List<BleachWearableCatalog.WearableSet> sets = BleachWearableCatalog.setsFor(id);
		boolean anyOn = false;
		// Each set is listed in full when the hovered piece is worn and at least one of that set's
		// bonus tiers containing it is active. Inactive tiers in such a set are still shown,
		// marked inactive.
		for (var set : sets)
			if (worn && tierOnFor(set, id, equipped)) {
				anyOn = true;
				addSetLines(lines, set, id, equipped);
			}
		// Not worn, or no tier active: show the first set's tiers instead.
		if (!anyOn && !sets.isEmpty())
			addSetLines(lines, sets.getFirst(), id, worn ? equipped : Set.of());
		return List.copyOf(lines);
	}

	/** Whether any active tier of this set with a bonus contains the given member. */
	private static boolean tierOnFor(BleachWearableCatalog.WearableSet set, String id, Set<String> equipped) {
		// Zero-bonus tiers are ignored, so a tier with nothing to grant never makes a set count as
		// active.
		for (BleachWearableCatalog.SetTier tier : set.tiers())
			if (tier.members().contains(id) && !tier.bonus().isZero() && tier.active(equipped))
				return true;
		return false;
	}

	private static void addSetLines(List<TooltipLine> lines, BleachWearableCatalog.WearableSet set, String id, Set<String> equipped) {
		for (BleachWearableCatalog.SetTier tier : set.tiers()) {
			if (tier.members().contains(id) && !tier.bonus().isZero()) {
				TooltipLine.Type type = tier.active(equipped) ? TooltipLine.Type.SET_ACTIVE : TooltipLine.Type.SET_INACTIVE;
				addTooltipLineData(lines, tier.bonus(), tier.label() + ": ", type);
			}
		}
	}

	/**
	 * An outfit counts only if the catalog marks it as one, and it is then recorded under both
	 * torso and legs.
	 */
	public static Map<String, String> equippedCustomGear(BleachInventoryData data) {
		if (data == null)
			return Map.of();
		Map<String, String> equipped = new LinkedHashMap<>();
		String outfit = BleachWearableCatalog.canonicalId(data.getOutfitEquipped());
		if (outfit != null && BleachWearableCatalog.isOutfit(outfit)) {
			equipped.put(BleachWearableCatalog.Slot.TORSO.id(), outfit);
			equipped.put(BleachWearableCatalog.Slot.LEGS.id(), outfit);
		}
		for (Map.Entry<String, String> entry : data.getGearSlots().entrySet()) {
			BleachWearableCatalog.Slot slot = BleachWearableCatalog.Slot.from(entry.getKey());
			String id = BleachWearableCatalog.canonicalId(entry.getValue());
			// Entries with an unknown slot, the outfit slot key, or an id that does not resolve
			// are dropped.
			if (slot == null || slot == BleachWearableCatalog.Slot.OUTFIT || id == null)
				continue;
			// Whenever the outfit field resolves to any id, torso and legs slot entries are
			// skipped, so they never overwrite the outfit.
			if (outfit != null && (slot == BleachWearableCatalog.Slot.TORSO || slot == BleachWearableCatalog.Slot.LEGS))
				continue;
			equipped.put(slot.id(), id);
		}
		// Insertion order is kept: outfit slots first, then gear slots in their map order.
		return Collections.unmodifiableMap(equipped);
	}

	/**
	 * Parses a gear tag: either a plain list of equipped ids, or
	 * "slots|slot=ids;slot=ids" with the ids equipped per slot.
	 */
	public static Map<String, String> parseGearType(String raw) {
		// Returns a mutable map that is empty for null, blank or quoted-empty input.
		Map<String, String> equipped = new LinkedHashMap<>();
		String value = clean(raw);
		if (value.isEmpty())
			return equipped;
		if (!value.startsWith(GEAR_ENCODED_PREFIX)) {
			List<String> ids = BleachWearableCatalog.canonicalEquippedIds(value);
			if (ids.isEmpty())
				return equipped;
			// In the plain form each id goes to its catalog slot, so a later id in the same slot
			// overwrites an earlier one. An outfit takes both torso and legs.
			for (String id : ids) {
				BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(id);
				if (wearable.outfit()) {
					equipped.put(BleachWearableCatalog.Slot.TORSO.id(), id);
					equipped.put(BleachWearableCatalog.Slot.LEGS.id(), id);
					continue;
				}
				equipped.put(wearable.slot().id(), id);
			}
			return equipped;
		}
		String payload = value.substring(GEAR_ENCODED_PREFIX.length());
		for (String entry : payload.split(";")) {
			int separator = entry.indexOf('=');
			// Entries need text on both sides of '='. For example, "k=v" has the separator at 1,
			// which is below length 3 minus 1, and is kept. "=v" and "k=" are skipped.
			if (separator <= 0 || separator >= entry.length() - 1)
				continue;
			BleachWearableCatalog.Slot slot = BleachWearableCatalog.Slot.from(entry.substring(0, separator));
			List<String> ids = BleachWearableCatalog.canonicalEquippedIds(entry.substring(separator + 1));
			if (slot == null || slot == BleachWearableCatalog.Slot.OUTFIT || ids.isEmpty())
				continue;
			// A lone id is stored under the slot named in the entry, whatever slot the catalog
			// gives it.
			if (ids.size() == 1) {
				equipped.put(slot.id(), ids.getFirst());
			} else {
				// Several ids in one slot entry: place each non-outfit piece in its own slot.
				for (String id : ids) {
					BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(id);
					if (wearable != null && !wearable.outfit())
						equipped.put(wearable.slot().id(), id);
				}
			}
		}
		return equipped;
	}

	/**
	 * Null or empty input returns the zero bonus without touching the set catalog.
	 */
	public static BleachWearableCatalog.StatBonus bonusForEquipped(Map<String, String> equippedGear) {
		if (equippedGear == null || equippedGear.isEmpty())
			return BleachWearableCatalog.ZERO_BONUS;
		BleachWearableCatalog.StatBonus total = BleachWearableCatalog.ZERO_BONUS;
		Set<String> equippedIds = new LinkedHashSet<>();
		Set<String> appliedOutfits = new LinkedHashSet<>();
		for (String rawId : equippedGear.values()) {
			String id = BleachWearableCatalog.canonicalId(rawId);
			BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(id);
			if (wearable == null) continue;
			equippedIds.add(id);
			// An outfit fills both torso and legs, so appliedOutfits makes its piece bonus count
			// once. For example, one outfit in both slots adds its bonus once, not twice.
			// Non-outfit ids are not deduplicated here.
			if (wearable.outfit() && !appliedOutfits.add(id))
				continue;
			total = total.plus(wearable.pieceBonus());
		}
		// Every catalog set is evaluated against the deduplicated equipped ids. The cap is applied
		// only after the piece and set bonuses are summed.
		for (BleachWearableCatalog.WearableSet set : BleachWearableCatalog.sets())
			total = total.plus(set.bonusFor(equippedIds));
		return total.capped();
	}

	private static Map<String, String> equippedCustomGear(Player player, BleachcraftModVariables.PlayerVariables fallback) {
		if (player == null) return Map.of();
		AppearanceVariables appearance = AppearanceVariables.get(player);
		// The appearance tag wins. The variables tag is parsed only when the appearance tag yields
		// no gear.
		Map<String, String> current = appearance == null ? Map.of() : parseGearType(appearance.GearType);
		if (!current.isEmpty()) return current;
		BleachcraftModVariables.PlayerVariables vars = fallback != null ? fallback : BleachcraftModVariables.get(player);
		return vars == null ? Map.of() : parseGearType(vars.GearType);
	}

	/**
	 * Drops ids that do not resolve, and collapses duplicates such as an outfit listed under two
	 * slots.
	 */
	private static Set<String> canonicalValues(Collection<String> values) {
		Set<String> canonical = new LinkedHashSet<>();
		for (String value : values) {
			String id = BleachWearableCatalog.canonicalId(value);
			if (id != null)
				canonical.add(id);
		}
		return canonical;
	}

	private static void addTooltipLines(List<String> lines, BleachWearableCatalog.StatBonus raw, String prefix) {
		if (raw == null || raw.isZero())
			return;
		// Catalog bonuses are authored in legacy units; show Zanjutsu/Kido in stat units.
		BleachWearableCatalog.StatBonus bonus = inStatUnits(raw);
		// Writes one line per nonzero field, in the fixed order Rei, Def, Zan, Kido, Spd, each
		// with the prefix in front.
		if (bonus.rei() != 0.0) lines.add(prefix + "+" + format(bonus.rei()) + " Rei");
		if (bonus.defense() != 0.0) lines.add(prefix + "+" + format(bonus.defense()) + " Def");
		if (bonus.zanjutsu() != 0.0) lines.add(prefix + "+" + format(bonus.zanjutsu()) + " Zan");
		if (bonus.kido() != 0.0) lines.add(prefix + "+" + format(bonus.kido()) + " Kido");
		if (bonus.speed() != 0.0) lines.add(prefix + "+" + format(bonus.speed()) + " Spd");
	}

	/**
	 * Builds the plain text through addTooltipLines, then tags each line with the same type.
	 */
	private static void addTooltipLineData(List<TooltipLine> lines, BleachWearableCatalog.StatBonus bonus, String prefix, TooltipLine.Type type) {
		List<String> summaries = new ArrayList<>();
		addTooltipLines(summaries, bonus, prefix);
		for (String summary : summaries)
			lines.add(new TooltipLine(summary, type));
	}

	private static String format(double value) {
		// Values within 1e-6 of a whole number print without decimals, so 3.0 shows as "3". Others
		// get one decimal under the root locale, so 2.04 shows as "2.0" and 1.5 as "1.5".
		return Math.abs(value - Math.rint(value)) < 0.000001 ? String.valueOf((long) Math.rint(value)) : String.format(Locale.ROOT, "%.1f", value);
	}

	private static String clean(String raw) {
		if (raw == null) return "";
		String value = raw.trim().toLowerCase(Locale.ROOT);
		// Strips repeated wrapping quotes. For example, ` ""Abc"" ` trims and lowercases to
		// `""abc""`, then becomes `"abc"` and finally `abc`.
		while (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1).trim();
		return "\"\"".equals(value) ? "" : value;
	}

	public record TooltipLine(String text, Type type) {
		/**
		 * Null text becomes an empty string and a null type becomes PIECE, so consumers never see
		 * null fields.
		 */
		public TooltipLine {
			text = text == null ? "" : text;
			type = type == null ? Type.PIECE : type;
		}
		public enum Type { PIECE, SET_ACTIVE, SET_INACTIVE }
	}
}
