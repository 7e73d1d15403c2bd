/*
 * Works out the stat bonus a player gets from worn custom gear and turns it into effective stat
 * values and tooltip text. Server players read stored inventory data, and the result is cached per
 * player against the exact persistent tag it came from. Client players read synced gear-type
 * strings, and the result is cached in one shared record keyed by those strings. Worn gear becomes
 * a slot-to-id map, then piece bonuses are summed with an outfit counted once, active set bonuses
 * are added, and the total is capped. The effective-stat helpers add that bonus to the player's
 * base variables and clamp the sum.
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
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.stats.StatCaps;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Live Rei, Zanjutsu, Kido, Speed, and defensive gear totals.
 *
 * Tooltips and effective stat formulas read the same outfit-aware StatBonus.
 */
public final class GearStatBonusService {
	public static final double MAX_REI_BONUS = 25.0;
	public static final double MAX_DEFENSE_BONUS = 6.0;
	public static final double MAX_ZANJUTSU_BONUS = 6.0;
	public static final double MAX_KIDO_BONUS = 6.0;
	public static final double MAX_SPEED_BONUS = 4.0;
	/**
	 * Marks the encoded form "slots|slot=ids;slot=ids"; a string without it is read as a plain
	 * list of ids.
	 */
	private static final String GEAR_ENCODED_PREFIX = "slots|";
	/**
	 * Holds the tag instance the bonus was computed from, so a later call can tell whether the
	 * stored data was swapped out.
	 */
	private record CachedBonus(Tag source, BleachWearableCatalog.StatBonus bonus) {
	}

	/**
	 * Weak keys let an entry go once its ServerPlayer is no longer reachable elsewhere, and the
	 * synchronized wrapper allows access from more than one thread.
	 */
	private static final Map<ServerPlayer, CachedBonus> SERVER_BONUS_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Holds one entry only, for whichever client player was asked about last; volatile makes a
	 * newly stored record visible to other threads.
	 */
	private static volatile ClientCachedBonus clientBonusCache;
	private GearStatBonusService() {
	}

	public static BleachWearableCatalog.StatBonus getBonus(Player player) {
		return getBonus(player, null);
	}

	/**
	 * Returns the worn custom-gear bonus for a player.
	 *
	 * Server-side players read the stored inventory data.
	 * Client code prefers the AppearanceVariables GearType and falls back to the PlayerVariables GearType string.
	 */
	public static BleachWearableCatalog.StatBonus getBonus(Player player,
			BleachcraftModVariables.PlayerVariables variables) {
		if (player == null)
			return BleachWearableCatalog.ZERO_BONUS;
		// Server players use stored inventory data; every other Player goes through the synced
		// strings.
		if (player instanceof ServerPlayer serverPlayer)
			return cachedServerBonus(serverPlayer);
		return cachedClientBonus(player, variables);
	}

	/**
	 * The client bonus depends only on these two strings, so matching both is enough to reuse the
	 * bonus.
	 */
	private record ClientCachedBonus(String appearanceGear, String variablesGear,
			BleachWearableCatalog.StatBonus bonus) {
	}

	private static BleachWearableCatalog.StatBonus cachedClientBonus(Player player,
			BleachcraftModVariables.PlayerVariables variables) {
		var appearance = AppearanceVariables.get(player);
		String appearanceGear = appearance == null ? null : appearance.GearType;
		BleachcraftModVariables.PlayerVariables resolved = variables != null ? variables
				: BleachcraftModVariables.get(player);
		String variablesGear = resolved == null ? null : resolved.GearType;
		// Read the volatile field once so the comparison and the return use the same record.
		ClientCachedBonus cached = clientBonusCache;
		if (cached != null && Objects.equals(cached.appearanceGear(), appearanceGear)
				&& Objects.equals(cached.variablesGear(), variablesGear))
			return cached.bonus();
		BleachWearableCatalog.StatBonus bonus = bonusForEquipped(equippedCustomGear(player, variables));
		clientBonusCache = new ClientCachedBonus(appearanceGear, variablesGear, bonus);
		return bonus;
	}

	private static BleachWearableCatalog.StatBonus cachedServerBonus(ServerPlayer player) {
		CompoundTag persistent = player.getPersistentData();
		Tag before = persistent.get("bc_inv_data");
		// With no stored tag there is nothing to compare against, so the cache is bypassed.
		CachedBonus cached = before == null ? null : SERVER_BONUS_CACHE.get(player);
		// Compared by reference: a different tag instance under the key forces a recompute, while
		// the same instance reuses the cached bonus.
		if (cached != null && cached.source() == before)
			return cached.bonus();
		BleachWearableCatalog.StatBonus bonus = getBonus(BleachInventoryStorage.loadOrCreate(player));

		// Read the tag again after loading, because the key may now hold a different instance than
		// before; caching against this one lets the next call hit.
		Tag after = persistent.get("bc_inv_data");
		// If the tag is still absent, nothing is cached and the next call computes again.
		if (after != null)
			SERVER_BONUS_CACHE.put(player, new CachedBonus(after, bonus));
		return bonus;
	}

	public static BleachWearableCatalog.StatBonus getBonus(BleachInventoryData data) {
		return bonusForEquipped(equippedCustomGear(data));
	}

	/**
	 * Returns 0 when variables is null; otherwise the base MaxReiryoku plus the gear Rei goes
	 * through the Reiryoku total clamp.
	 */
	public static double getEffectiveMaxReiryoku(Player player, BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null)
			return 0.0D;
		return StatCaps.clampTotal(StatCaps.Capped.REIRYOKU,
				variables.MaxReiryoku + getBonus(player, variables).rei());
	}

	/**
	 * Scales catalog Zanjutsu into the units of variables.Zanjutsu so getEffectiveZanjutsu can add
	 * the two.
	 */
	public static double gearZanjutsu(Player player, BleachcraftModVariables.PlayerVariables variables) {
		return getBonus(player, variables).zanjutsu() * StatCaps.Capped.ZANJUTSU.legacyToStored();
	}

	public static double gearKido(Player player, BleachcraftModVariables.PlayerVariables variables) {
		return getBonus(player, variables).kido() * StatCaps.Capped.KIDO.legacyToStored();
	}

	/** Converts catalog Zanjutsu and Kido magnitudes into stored stat units. */
	public static BleachWearableCatalog.StatBonus inStatUnits(BleachWearableCatalog.StatBonus bonus) {
		if (bonus == null)
			return BleachWearableCatalog.ZERO_BONUS;
		// Rei, defense and speed pass through unchanged; only the two scaled stats are converted.
		return new BleachWearableCatalog.StatBonus(bonus.rei(), bonus.defense(),
				bonus.zanjutsu() * StatCaps.Capped.ZANJUTSU.legacyToStored(),
				bonus.kido() * StatCaps.Capped.KIDO.legacyToStored(), bonus.speed());
	}

	/**
	 * Has no null check on variables, unlike its neighbours, because getBonus looks the variables
	 * up itself when they are null.
	 */
	public static double getEffectiveDefenseBonusPct(Player player, BleachcraftModVariables.PlayerVariables variables) {
		return getBonus(player, variables).defense();
	}

	public static double getEffectiveZanjutsu(Player player, BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null)
			return 0.0D;
		return StatCaps.clampTotal(StatCaps.Capped.ZANJUTSU, variables.Zanjutsu + gearZanjutsu(player, variables));
	}

	public static double getEffectiveKido(Player player, BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null)
			return 0.0D;
		return StatCaps.clampTotal(StatCaps.Capped.KIDO, variables.Kido + gearKido(player, variables));
	}

	public static double getZanjutsuPower(Player player, BleachcraftModVariables.PlayerVariables variables) {
		// The effective stat is clamped first, then mapped to a power value by the Zanjutsu output
		// curve.
		return StatCaps.output(StatCaps.Capped.ZANJUTSU, getEffectiveZanjutsu(player, variables));
	}

	public static double getKidoPower(Player player, BleachcraftModVariables.PlayerVariables variables) {
		return StatCaps.output(StatCaps.Capped.KIDO, getEffectiveKido(player, variables));
	}

	public static double getEffectiveSpeed(Player player, BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null)
			return 0.0D;
		final double MIN_SPEED = 0.0D;
		final double MAX_SPEED = 24.0D;
		// Base plus gear is held to 0..24, so Speed 22 with a +4 gear bonus gives 24, and a
		// negative sum gives 0.
		return BleachStatService.clamp(variables.Speed + getBonus(player, variables).speed(), MIN_SPEED,
				MAX_SPEED);
	}

	public static double getEffectiveKendoStat(Player player, BleachcraftModVariables.PlayerVariables variables) {
		// Scales the Zanjutsu power by five, so a power of 2 gives 10.
		return getZanjutsuPower(player, variables) * 5.0D;
	}

	public static double getEffectiveKidoStat(Player player, BleachcraftModVariables.PlayerVariables variables) {
		return getKidoPower(player, variables) * 5.0D;
	}

	public static double getEffectiveShunpoSpeedMultiplier(Player player,
			BleachcraftModVariables.PlayerVariables variables) {
		final double MAX_SPEED = 24.0D;
		// With the 0..24 range, the multiplier runs from 1.0 to 1.12; for example, speed 10 gives
		// 1.05, and null variables give speed 0 and so 1.0.
		double speed = BleachStatService.clamp(getEffectiveSpeed(player, variables), 0.0D, MAX_SPEED);
		return 1.0D + speed * 0.005D;
	}

	public static BleachWearableCatalog.StatBonus getBonusForGearId(String gearId) {
		BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(gearId);
		// An id the catalog does not know gives a zero bonus rather than null.
		return wearable == null ? BleachWearableCatalog.ZERO_BONUS : wearable.pieceBonus();
	}

	public static BleachWearableCatalog.StatBonus getSetHintForGearId(String gearId) {
		BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(gearId);
		return wearable == null ? BleachWearableCatalog.ZERO_BONUS : wearable.setHint();
	}

	/**
	 * Piece lines come first and "Set: " lines follow; set lines appear here whether or not the
	 * set is active, and the returned list cannot be modified.
	 */
	public static List<String> tooltipLinesForGearId(String gearId) {
		var lines = new ArrayList<String>();
		addTooltipLines(lines, getBonusForGearId(gearId), "");
		addTooltipLines(lines, getSetHintForGearId(gearId), "Set: ");
		return List.copyOf(lines);
	}

	public static List<TooltipLine> tooltipLineDataForGearId(String gearId, Player player,
			BleachcraftModVariables.PlayerVariables variables) {
		return tooltipLineDataForGearId(gearId, equippedCustomGear(player, variables));
	}

	/**
	 * Like the plain version, but each line is tagged, and set lines are marked active or inactive
	 * against the given equipped gear.
	 */
	public static List<TooltipLine> tooltipLineDataForGearId(String gearId, Map<String, String> equippedGear) {
		List<TooltipLine> lines = new ArrayList<>();
		addTooltipLineData(lines, getBonusForGearId(gearId), "", TooltipLine.Type.PIECE);
		BleachWearableCatalog.StatBonus hint = getSetHintForGearId(gearId);
		// A zero hint adds nothing, so the active-set check is skipped.
		if (!hint.isZero()) {
			TooltipLine.Type type = isSetHintActiveForGearId(gearId, equippedGear) ? TooltipLine.Type.SET_ACTIVE
					: TooltipLine.Type.SET_INACTIVE;
			addTooltipLineData(lines, hint, "Set: ", type);
		}
		return List.copyOf(lines);
	}

	/**
	 * Returns one canonical item id per custom slot.
	 * An equipped outfit fills the torso and legs slots and overrides any gear stored there.
	 */
	public static Map<String, String> equippedCustomGear(BleachInventoryData data) {
		if (data == null)
			return Map.of();
		// Insertion order keeps the outfit slots first, followed by the gear slots in the order
		// the data returns them.
		var out = new LinkedHashMap<String, String>();
		String outfit = BleachWearableCatalog.canonicalId(data.getOutfitEquipped());
		// The outfit only fills torso and legs when its canonical id is an outfit in the catalog.
		if (outfit != null && BleachWearableCatalog.isOutfit(outfit)) {
			out.put(BleachWearableCatalog.Slot.TORSO.id(), outfit);
			out.put(BleachWearableCatalog.Slot.LEGS.id(), outfit);
		}
		for (var slot : data.getGearSlots().entrySet()) {
			var cosmeticSlot = BleachWearableCatalog.Slot.from(slot.getKey());
			var canonical = BleachWearableCatalog.canonicalId(slot.getValue());
			// An entry is kept only if its slot is recognised, is not the outfit slot, and its id
			// canonicalises; while an outfit id is present, stored torso and legs gear is skipped
			// so the outfit wins.
			if (cosmeticSlot != null && cosmeticSlot != BleachWearableCatalog.Slot.OUTFIT && canonical != null
					&& (outfit == null || (cosmeticSlot != BleachWearableCatalog.Slot.TORSO
							&& cosmeticSlot != BleachWearableCatalog.Slot.LEGS)))
				out.put(cosmeticSlot.id(), canonical);
		}
		return Collections.unmodifiableMap(out);
	}

	public static Map<String, String> parseGearType(String raw) {
		var out = new LinkedHashMap<String, String>();
		// The input is trimmed, lower-cased and stripped of surrounding quotes, so null or blank
		// input returns an empty map.
		String value = clean(raw);
		if (value.isEmpty())
			return out;
		if (!value.startsWith(GEAR_ENCODED_PREFIX)) {
			List<String> ids = BleachWearableCatalog.canonicalEquippedIds(value);
			if (ids.isEmpty())
				return out;
			// Outfits fill both torso and legs; a later id for the same slot overwrites an earlier
			// one.
			for (String id : ids) {
				var wearable = BleachWearableCatalog.get(id);
				if (wearable.outfit()) {
					out.put(BleachWearableCatalog.Slot.TORSO.id(), id);
					out.put(BleachWearableCatalog.Slot.LEGS.id(), id);
				} else {
					out.put(wearable.slot().id(), id);
				}
			}
			return out;
		}
		String payload = value.substring(GEAR_ENCODED_PREFIX.length());
		for (String entry : payload.split(";")) {
			int equal = entry.indexOf('=');
			// An entry needs a key and a value: "a=b" is kept, while "a=", "=b" and "ab" are
			// skipped.
			if (equal <= 0 || equal >= entry.length() - 1)
				continue;
			var slot = BleachWearableCatalog.Slot.from(entry.substring(0, equal));
			List<String> ids = BleachWearableCatalog.canonicalEquippedIds(entry.substring(equal + 1));
			if (slot == null || slot == BleachWearableCatalog.Slot.OUTFIT || ids.isEmpty())
				continue;
			// A single id goes to the slot named in the entry, even if the catalog lists it for
			// another slot.
			if (ids.size() == 1) {
				out.put(slot.id(), ids.getFirst());
				continue;
			}
			// Several ids in one entry go to their own slots; outfits are skipped.
			for (String id : ids) {
				var wearable = BleachWearableCatalog.get(id);
				if (wearable != null && !wearable.outfit())
					out.put(wearable.slot().id(), id);
			}
		}
		return out;
	}

	/**
	 * An outfit sits in both torso and legs, so it appears twice among the values; appliedOutfits
	 * makes sure its piece bonus is added once. For example, outfit O in both slots plus hat H
	 * gives O + H before sets are added.
	 */
	private static BleachWearableCatalog.StatBonus bonusForEquipped(Map<String, String> equippedGear) {
		if (equippedGear == null || equippedGear.isEmpty())
			return BleachWearableCatalog.ZERO_BONUS;
		var total = BleachWearableCatalog.ZERO_BONUS;
		var equippedIds = new LinkedHashSet<String>();
		var appliedOutfits = new LinkedHashSet<String>();
		for (String rawId : equippedGear.values()) {
			String id = BleachWearableCatalog.canonicalId(rawId);
			var wearable = BleachWearableCatalog.get(id);
			if (wearable == null)
				continue;
			// Every recognised id, duplicates included, goes into the set used for the set checks,
			// even when its piece bonus is skipped.
			equippedIds.add(id);
			if (wearable.outfit() && !appliedOutfits.add(id))
				continue;
			total = total.plus(wearable.pieceBonus());
		}
		for (BleachWearableCatalog.WearableSet set : BleachWearableCatalog.sets())
			if (set.active(equippedIds))
				total = total.plus(set.bonus());
		// Capping comes after the set bonuses, so they count toward the same limits as piece
		// bonuses.
		return total.capped();
	}

	/**
	 * Appearance gear wins whenever it parses to a non-empty map; an empty or unparsable value
	 * falls back to the PlayerVariables string.
	 */
	private static Map<String, String> equippedCustomGear(Player player,
			BleachcraftModVariables.PlayerVariables variables) {
		if (player == null)
			return Map.of();
		var appearance = AppearanceVariables.get(player);
		var synced = appearance == null ? Map.<String, String>of() : parseGearType(appearance.GearType);
		if (!synced.isEmpty())
			return synced;
		BleachcraftModVariables.PlayerVariables resolvedVars = variables != null ? variables
				: BleachcraftModVariables.get(player);
		return resolvedVars == null ? Map.of() : parseGearType(resolvedVars.GearType);
	}

	/**
	 * Hard-coded pairings are checked first, exact ids before prefixes, and any id not matched
	 * here falls back to the catalog sets that contain it.
	 */
	private static boolean isSetHintActiveForGearId(String gearId, Map<String, String> gear) {
		String id = BleachWearableCatalog.canonicalId(gearId);
		if (id == null || gear == null || gear.isEmpty())
			return false;

		// Canonicalising the values lets alias ids match the names below.
		Set<String> equipped = canonicalValues(gear.values());
		if ("trainee_kimono".equals(id) || "trainee_hakama".equals(id))
			return hasAll(equipped, "trainee_kimono", "trainee_hakama");
		if ("shihakusho_kimono".equals(id) || "shihakusho_hakama".equals(id))
			return hasAll(equipped, "shihakusho_kimono", "shihakusho_hakama");
		// These tops count only when the top itself is worn and any one of the listed hakama is
		// worn with it.
		if ("shihakusho_sleeveless".equals(id) || "shihakusho_open_chest".equals(id))
			return equipped.contains(id) && hasAny(equipped, "shihakusho_hakama", "shihakusho_soifon_hakama",
					"shihakusho_yayahara_hakama", "shihakusho_oetsu_hakama");
		if (id.startsWith("shihakusho_soifon_"))
			return hasAll(equipped, "shihakusho_soifon_kimono", "shihakusho_soifon_hakama");
		if (id.startsWith("shihakusho_yayahara_"))
			return hasAll(equipped, "shihakusho_yayahara_kimono", "shihakusho_yayahara_hakama");
		if (id.startsWith("clothing_shinji_"))
			return hasAll(equipped, "clothing_shinji_shirt", "clothing_shinji_pants", "clothing_shinji_jacket");
		if (id.startsWith("shihakusho_oetsu_"))
			return hasAll(equipped, "shihakusho_oetsu_kimono", "shihakusho_oetsu_hakama");
		if ("quincy_hat".equals(id))
			return hasAll(equipped, "quincy_trainee_kimono", "quincy_trainee_legs", "quincy_hat");
		if (id.startsWith("quincy_trainee_"))
			return hasAll(equipped, "quincy_trainee_kimono", "quincy_trainee_legs");

		return BleachWearableCatalog.setsFor(id).stream().anyMatch(set -> set.active(equipped));
	}

	private static Set<String> canonicalValues(Collection<String> values) {
		var out = new LinkedHashSet<String>();
		for (String value : values) {
			String id = BleachWearableCatalog.canonicalId(value);
			if (id != null)
				out.add(id);
		}
		return out;
	}

	private static boolean hasAll(Set<String> values, String... required) {
		for (String id : required)
			if (!values.contains(id))
				return false;
		return true;
	}

	private static boolean hasAny(Set<String> values, String... candidates) {
		for (String id : candidates)
			if (values.contains(id))
				return true;
		return false;
	}

	/**
	 * Zanjutsu and Kido are converted to stat units before formatting, so tooltips show the same
	 * scale as stored stats; zero fields produce no line, and the order is fixed.
	 */
	private static void addTooltipLines(List<String> lines, BleachWearableCatalog.StatBonus raw, String prefix) {
		if (raw == null || raw.isZero())
			return;
		var bonus = inStatUnits(raw);
		if (bonus.rei() != 0.0D)
			lines.add(prefix + "+" + format(bonus.rei()) + " Rei");
		if (bonus.defense() != 0.0D)
			lines.add(prefix + "+" + format(bonus.defense()) + " Def");
		if (bonus.zanjutsu() != 0.0D)
			lines.add(prefix + "+" + format(bonus.zanjutsu()) + " Zan");
		if (bonus.kido() != 0.0D)
			lines.add(prefix + "+" + format(bonus.kido()) + " Kido");
		if (bonus.speed() != 0.0D)
			lines.add(prefix + "+" + format(bonus.speed()) + " Spd");
	}

	/**
	 * Builds the text through addTooltipLines, then tags each resulting line with the given type.
	 */
	private static void addTooltipLineData(List<TooltipLine> lines, BleachWearableCatalog.StatBonus bonus, String prefix,
			TooltipLine.Type type) {
		List<String> summaries = new ArrayList<>();
		addTooltipLines(summaries, bonus, prefix);
		for (String summary : summaries)
			lines.add(new TooltipLine(summary, type));
	}

	/**
	 * Values within 0.000001 of a whole number print without decimals, so 3.0000001 prints "3" and
	 * 1.5 prints "1.5"; Locale.ROOT keeps the decimal point a dot.
	 */
	private static String format(double value) {
		return Math.abs(value - Math.rint(value)) < 0.000001D ? String.valueOf((long) Math.rint(value))
				: String.format(Locale.ROOT, "%.1f", value);
	}

	private static String clean(String raw) {
		if (raw == null)
			return "";
		String value = raw.trim().toLowerCase(Locale.ROOT);
		// Strips nested pairs of wrapping quotes, so ""abc"" becomes abc.
		while (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1).trim();
		return "\"\"".equals(value) ? "" : value;
	}

	/**
	 * A tooltip line and whether it comes from the piece itself or from an active or inactive set.
	 */
	public record TooltipLine(String text, Type type) {
		/**
		 * A null text becomes an empty string, and a null type defaults to PIECE.
		 */
		public TooltipLine {
			text = text == null ? "" : text;
			type = type == null ? Type.PIECE : type;
		}

		public enum Type {
			PIECE,
			SET_ACTIVE,
			SET_INACTIVE
		}
	}
}
