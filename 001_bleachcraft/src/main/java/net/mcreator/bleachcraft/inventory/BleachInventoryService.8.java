package net.mcreator.bleachcraft.inventory;

import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.SheatheRegistry;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class BleachInventoryService {
	private static final String SLOT_HEAD = BleachWearableCatalog.Slot.HEAD.id();
	private static final String SLOT_FACE = BleachWearableCatalog.Slot.FACE.id();
	private static final String SLOT_BACK = BleachWearableCatalog.Slot.BACK.id();
	private static final String SLOT_TORSO = BleachWearableCatalog.Slot.TORSO.id();
	private static final String SLOT_TORSO_OUTER = BleachWearableCatalog.Slot.TORSO_OUTER.id();
	private static final String SLOT_LEGS = BleachWearableCatalog.Slot.LEGS.id();
	private static final Set<String> VALID_SLOTS = Set.of(SLOT_HEAD, SLOT_FACE, SLOT_TORSO, SLOT_TORSO_OUTER,
			SLOT_BACK, SLOT_LEGS);
	// Slots that may still hold gear while an outfit covers torso and legs
	private static final Set<String> ALLOWED_WITH_OUTFIT = Set.of(SLOT_HEAD, SLOT_FACE, SLOT_TORSO_OUTER, SLOT_BACK);

	static void syncLiveDrawnWeapon(UUID playerId, ItemStack weapon, int fallbackSlot) {
		if (playerId == null || weapon == null || weapon.isEmpty() || !WeaponDrawStateManager.isDrawn(playerId))
			return;
		// The slot already stored in the drawn state is kept when it is valid. The fallback slot
		// is used only when that stored slot is negative.
		int slot = WeaponDrawStateManager.getDrawnSlot(playerId);
		WeaponDrawStateManager.setDrawn(playerId, weapon.copy(), slot >= 0 ? slot : fallbackSlot);
	}

	private static String serializeSpiritWeaponSwapState(ServerPlayer player, ItemStack main, ItemStack offhand) {
		CompoundTag tag = new CompoundTag();
		if (player == null)
			return "";
		if (main != null && !main.isEmpty())
			tag.put("main", stackToTag(player.registryAccess(), main));
		if (offhand != null && !offhand.isEmpty())
			tag.put("offhand", stackToTag(player.registryAccess(), offhand));
		// Returns "" when there is no player or neither hand holds an item.
		return tag.isEmpty() ? "" : tag.toString();
	}

	private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack) {
		if (stack == null || stack.isEmpty() || registries == null)
			return new CompoundTag();
		DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
		// Encoding failures and non-compound results give an empty tag.
		return encoded instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
	}

	private static void consumeHogyokuFragments(BleachInventoryData data, int amount) {
		int fragments = getVirtualCount(data, "progression:hogyoku_fragment");
		// The amount is clamped to 0..fragments, so the count never goes negative. For example,
		// with 3 fragments, consuming 5 leaves 0.
		setVirtualCount(data, "progression:hogyoku_fragment", fragments - Math.min(Math.max(0, amount), fragments));
	}

	private static boolean isShinigami(BleachcraftModVariables.PlayerVariables vars) {
		return "shinigami".equals(getPlayerRace(vars));
	}

	private static int getVirtualCount(BleachInventoryData data, String itemId) {
		if (data == null || itemId == null || itemId.isEmpty())
			return 0;
		return Math.max(0, data.getVirtualItems().getOrDefault(itemId, 0));
	}

	private static void setVirtualCount(BleachInventoryData data, String itemId, int count) {
		if (data == null || itemId == null || itemId.isEmpty())
			return;
		// A zero or negative count removes the key, so the map never holds non-positive entries.
		if (count <= 0)
			data.getVirtualItems().remove(itemId);
		else
			data.getVirtualItems().put(itemId, count);
	}

	private static String safeItemId(ItemStack stack) {
		Identifier id = BleachInventoryWhitelist.itemId(stack);
		return id == null ? "unknown" : id.toString();
	}

	/**
	 * Maps aliases to one stored key. Specific aliases are checked first, then known virtual keys,
	 * either in full or by the text after ':', then wearable keys. An unrecognised id is returned
	 * normalised rather than rejected. Null or blank input gives null.
	 */
	private static String canonicalVirtualItemId(String raw) {
		String normalized = normalizeVirtualItemId(raw);
		if (normalized == null) {
			return null;
		}
		if (matchesVirtualKey(normalized, "item:color_reroll", "color_reroll")) {
			return "item:character_customization_reroll";
		}
		if (matchesVirtualKey(normalized, "item:zanpakuto_reroll", "zanpakuto_reroll")
				|| "zanpakuto_customization".equals(normalized)
				|| matchesVirtualKey(normalized, "item:zanpakuto_customization_reroll", "zanpakuto_customization_reroll")) {
			return "item:zanpakuto_customization_reroll";
		}
		if ("element_bag".equals(normalized) || "item:element_bag".equals(normalized)) {
			return "item:element_bag";
		}
		if ("element_bag_storage".equals(normalized) || "item:element_bag_storage".equals(normalized)) {
			return "item:element_bag_storage";
		}
		for (String key : BleachInventoryKeys.ALL_KNOWN_VIRTUAL_KEYS) {
			if (matchesVirtualKey(normalized, key, virtualKeyTail(key))) {
				return key;
			}
		}
		String wearableKey = BleachWearableCatalog.canonicalKey(normalized);
		if (wearableKey != null) {
			return wearableKey;
		}
		return normalized;
	}

	private static String normalizeVirtualItemId(String raw) {
		if (raw == null) {
			return null;
		}
		String trimmed = raw.trim().toLowerCase(Locale.ROOT);
		if (trimmed.isEmpty()) {
			return null;
		}
		return trimmed.replace('-', '_').replace(' ', '_');
	}

	private static boolean matchesVirtualKey(String normalized, String key, String bareKey) {
		if (normalized == null) {
			return false;
		}
		return normalized.equals(key) || normalized.equals(bareKey);
	}

	private static String virtualKeyTail(String key) {
		if (key == null) {
			return "";
		}
		int index = key.indexOf(':');
		// A key without ':', or one ending in ':', is returned whole. For example, "item:x" gives
		// "x" and "item:" gives "item:".
		return index >= 0 && index + 1 < key.length() ? key.substring(index + 1) : key;
	}

	public static boolean isOutfit(String gearId) {
		return BleachWearableCatalog.isOutfit(gearId);
	}

	/**
	 * Builds the appearance string "slots|slot=id;slot=id". When an outfit is set, it is written
	 * first as both torso and legs, and only the slots in ALLOWED_WITH_OUTFIT are appended from
	 * gear. With nothing equipped the result is "".
	 */
	public static String resolveLegacyGearTypeValue(BleachInventoryData data) {
		if (data == null) {
			return "";
		}
		String[] orderedSlots = {
				SLOT_HEAD,
				SLOT_FACE,
				SLOT_TORSO,
				SLOT_TORSO_OUTER,
				SLOT_BACK,
				SLOT_LEGS
		};
		StringBuilder builder = new StringBuilder();
		String outfit = normalizeGearIdValue(data.getOutfitEquipped());
		if (outfit != null && !outfit.isEmpty()) {
			builder.append(SLOT_TORSO).append('=').append(outfit);
			builder.append(';').append(SLOT_LEGS).append('=').append(outfit);
		}
		for (String slot : orderedSlots) {
			if (outfit != null && !outfit.isEmpty() && !ALLOWED_WITH_OUTFIT.contains(slot)) {
				continue;
			}
			String gear = normalizeGearIdValue(data.getGearSlots().get(slot));
			if (gear == null || gear.isEmpty()) {
				continue;
			}
			if (!builder.isEmpty()) {
				builder.append(';');
			}
			builder.append(slot).append('=').append(gear);
		}
		return builder.isEmpty() ? "" : "slots|" + builder;
	}

	private static void syncLegacyGearType(ServerPlayer player, BleachInventoryData data) {
		if (player == null) {
			return;
		}
		String resolved = resolveLegacyGearTypeValue(data);
		AppearanceVariables appearance = AppearanceVariables.get(player);
		// The appearance is written and synced only when the value changes, which avoids redundant
		// syncs.
		if (appearance != null && !resolved.equals(appearance.GearType)) {
			appearance.GearType = resolved;
			appearance.syncAppearance(player);
		}
	}

	public static void syncWardrobeAppearance(ServerPlayer player, BleachInventoryData data) {
		syncLegacyGearType(player, data);
	}

	private static String normalizeSlot(String raw) {
		BleachWearableCatalog.Slot slot = BleachWearableCatalog.Slot.from(raw);
		// OUTFIT is not a gear slot, so it normalises to null.
		return slot != null && slot != BleachWearableCatalog.Slot.OUTFIT && VALID_SLOTS.contains(slot.id())
				? slot.id()
				: null;
	}

	private static String normalizeGearIdValue(String raw) {
		return BleachWearableCatalog.canonicalId(raw);
	}

	private static boolean isOutfitBlockingSlot(BleachInventoryData data, String slot) {
		String outfit = data == null ? null : normalizeGearIdValue(data.getOutfitEquipped());
		return outfit != null && !outfit.isEmpty() && !ALLOWED_WITH_OUTFIT.contains(slot);
	}

	/**
	 * Moves every gear piece an outfit blocks out of its slot and into owned virtual items, adding
	 * one each. Removal happens after the loop so the slot map is not modified while it is being
	 * iterated.
	 */
	private static void unequipGearBlockedByOutfit(BleachInventoryData data) {
		if (data == null) {
			return;
		}
		List<String> blockedSlots = new ArrayList<>();
		for (Map.Entry<String, String> entry : data.getGearSlots().entrySet()) {
			String slot = normalizeSlot(entry.getKey());
			String gear = normalizeGearIdValue(entry.getValue());
			if (slot == null || ALLOWED_WITH_OUTFIT.contains(slot) || gear == null || gear.isEmpty()) {
				continue;
			}
			setVirtualCount(data, "gear:" + gear, getVirtualCount(data, "gear:" + gear) + 1);
			blockedSlots.add(slot);
		}
		for (String slot : blockedSlots) {
			data.getGearSlots().remove(slot);
		}
	}

	private static String requiredSlotForGear(String gearId) {
		BleachWearableCatalog.Slot slot = BleachWearableCatalog.requiredSlot(gearId);
		return slot == null || slot == BleachWearableCatalog.Slot.OUTFIT ? null : slot.id();
	}

	private static String normalizeGearIdAlias(String gearId) {
		String canonical = BleachWearableCatalog.canonicalId(gearId);
		return canonical == null ? "" : canonical;
	}

	/**
	 * Moves every owned-wearable entry whose key is an alias or a bundle onto one canonical
	 * "gear:<id>" key per piece, and returns whether any key was rewritten. A key that already
	 * equals its single canonical form is left as it is, so a second run changes nothing.
	 */
	private static boolean reconcileOwnedWearables(BleachInventoryData data) {
		// Iterates over a snapshot because entries are removed from and added to the live map
		// inside the loop.
		Map<String, Integer> original = new LinkedHashMap<>(data.getVirtualItems());
		boolean changed = false;
		for (Map.Entry<String, Integer> entry : original.entrySet()) {
			String rawKey = entry.getKey();
			int count = Math.max(0, entry.getValue() == null ? 0 : entry.getValue());
			List<String> equippedIds = BleachWearableCatalog.canonicalEquippedIds(rawKey);
			if (equippedIds.isEmpty()) {
				continue;
			}
			// A bundle that expands to several ids has no single canonical key, so it is always
			// split into its pieces.
			String canonicalKey = equippedIds.size() == 1 ? "gear:" + equippedIds.getFirst() : null;
			if (canonicalKey != null && canonicalKey.equals(rawKey)) {
				continue;
			}
			data.getVirtualItems().remove(rawKey);
			for (String id : equippedIds) {
				// Each piece inherits the full count of the bundle entry, so a bundle owned twice
				// gives two of every piece.
				addOwnedWearable(data, id, count);
			}
			changed = true;
		}
		return changed;
	}

	/**
	 * Rebuilds the equipped slots and the outfit into canonical form. Anything displaced during
	 * the rebuild goes back to owned items, so pieces are never lost. Returns true only when the
	 * stored slots or outfit actually differ afterwards.
	 */
	private static boolean reconcileEquippedWearables(BleachInventoryData data) {
		Map<String, String> originalSlots = new LinkedHashMap<>(data.getGearSlots());
		String originalOutfit = data.getOutfitEquipped() == null ? "" : data.getOutfitEquipped();
		Map<String, String> canonicalSlots = new LinkedHashMap<>();
		Map<String, String> unknownSlots = new LinkedHashMap<>();
		String canonicalOutfit = null;
		Set<String> encounteredMisplacedOutfits = new LinkedHashSet<>();
		List<String> outfitIds = BleachWearableCatalog.canonicalEquippedIds(originalOutfit);
		// Only a single id that is an outfit stays as the outfit. A bundle stored in the outfit
		// field is split into slot pieces instead.
		if (outfitIds.size() == 1 && BleachWearableCatalog.isOutfit(outfitIds.getFirst())) {
			canonicalOutfit = outfitIds.getFirst();
		} else if (!outfitIds.isEmpty()) {
			for (String id : outfitIds) {
				putMigratedPiece(data, canonicalSlots, id);
			}
		}
		for (Map.Entry<String, String> entry : originalSlots.entrySet()) {
			BleachWearableCatalog.Slot persistedSlot = BleachWearableCatalog.Slot.from(entry.getKey());
			List<String> ids = BleachWearableCatalog.canonicalEquippedIds(entry.getValue());
			// Unreadable slot keys or values are carried over untouched rather than dropped.
			// Canonical slots are added after them, so a canonical slot wins on a key clash.
			if (persistedSlot == null || ids.isEmpty()) {
				unknownSlots.put(entry.getKey(), entry.getValue());
				continue;
			}
			for (String id : ids) {
				if (BleachWearableCatalog.isOutfit(id)) {
					// Repeats of the same misplaced outfit are counted once. The first one becomes
					// the outfit if none is set, and other distinct outfits are returned to
					// ownership.
					if (!encounteredMisplacedOutfits.add(id)) {
						continue;
					}
					if (canonicalOutfit == null) {
						canonicalOutfit = id;
					} else if (!canonicalOutfit.equals(id)) {
						addOwnedWearable(data, id, 1);
					}
					continue;
				}
				putMigratedPiece(data, canonicalSlots, id);
			}
		}
		// An equipped outfit covers torso and legs, so any piece placed there goes back to
		// ownership.
		if (canonicalOutfit != null) {
			returnBlockedSlotToOwnership(data, canonicalSlots, SLOT_TORSO);
			returnBlockedSlotToOwnership(data, canonicalSlots, SLOT_LEGS);
		}
		Map<String, String> reconciledSlots = new LinkedHashMap<>(unknownSlots);
		reconciledSlots.putAll(canonicalSlots);
		// An outfit value that was not recognised at all is kept verbatim. One that was recognised
		// but was not a single outfit is cleared, because its pieces were already migrated.
		String reconciledOutfit = canonicalOutfit != null
				? canonicalOutfit
				: outfitIds.isEmpty() && !originalOutfit.isBlank() ? originalOutfit : "";
		boolean changed = !originalSlots.equals(reconciledSlots) || !originalOutfit.equals(reconciledOutfit);
		if (changed) {
			data.getGearSlots().clear();
			data.getGearSlots().putAll(reconciledSlots);
			data.setOutfitEquipped(reconciledOutfit);
		}
		return changed;
	}

	/**
	 * Places a piece in its required slot. On a clash, the previous occupant is returned to
	 * ownership. If the same id lands twice, the extra copy is returned to ownership instead.
	 */
	private static void putMigratedPiece(BleachInventoryData data, Map<String, String> slots, String id) {
		BleachWearableCatalog.Slot slot = BleachWearableCatalog.requiredSlot(id);
		if (slot == null || slot == BleachWearableCatalog.Slot.OUTFIT) {
			return;
		}
		String displaced = slots.put(slot.id(), id);
		if (displaced != null && !displaced.equals(id)) {
			addOwnedWearable(data, displaced, 1);
		} else if (displaced != null) {
			addOwnedWearable(data, id, 1);
		}
	}

	private static void returnBlockedSlotToOwnership(BleachInventoryData data, Map<String, String> slots, String slot) {
		String displaced = slots.remove(slot);
		if (displaced != null) {
			addOwnedWearable(data, displaced, 1);
		}
	}

	/**
	 * Counts are clamped at Integer.MAX_VALUE. For example, current MAX_VALUE - 1 plus amount 5 is
	 * computed as a long and stored as MAX_VALUE. Negative stored counts are treated as 0.
	 */
	private static void addOwnedWearable(BleachInventoryData data, String rawId, int amount) {
		String key = BleachWearableCatalog.canonicalKey(rawId);
		if (key == null || amount <= 0) {
			return;
		}
		int current = Math.max(0, data.getVirtualItems().getOrDefault(key, 0));
		long next = (long) current + amount;
		data.getVirtualItems().put(key, (int) Math.min(Integer.MAX_VALUE, next));
	}

	private static void syncCurrentElementFromCustomWeapon(ServerPlayer player, ItemStack stack) {
		if (player == null || stack == null || stack.isEmpty()) {
			return;
		}
		if (!CustomZanpakutoData.isCustomItem(stack) && !CustomZanpakutoData.isCustomEncoded(stack)) {
			return;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null) {
			return;
		}
		String race = getPlayerRace(vars);
		// Quincy elements are not taken from a custom weapon.
		if (race != null && "quincy".equalsIgnoreCase(race.trim())) {
			return;
		}
		String elementId = CustomZanpakutoData.normalizeElementId(CustomZanpakutoData.getElementId(stack));
		if (elementId.isEmpty()) {
			return;
		}
		setCurrentElementId(vars, race, elementId);
		vars.syncPlayerVariables(player);
	}

	/**
	 * Order matters: "vizard" is checked before "hollow" so it maps to shinigami, and "arrancar"
	 * before "hollow". Unmatched races are returned lowercased as they are.
	 */
	private static String getPlayerRace(BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null || variables.Race == null) {
			return "";
		}
		String race = variables.Race.trim().toLowerCase(Locale.ROOT);
		if (race.contains("vizard")) {
			return "shinigami";
		}
		if (race.contains("arrancar")) {
			return "arrancar";
		}
		if (race.contains("hollow")) {
			return "hollow";
		}
		if (race.contains("quincy")) {
			return "quincy";
		}
		if (race.contains("shinigami") || race.contains("soul")) {
			return "shinigami";
		}
		return race;
	}

	private static String getCurrentElementId(BleachcraftModVariables.PlayerVariables variables, String race) {
		if (variables == null || race == null) {
			return "";
		}
		return switch (race.toLowerCase(Locale.ROOT)) {
			case "shinigami" -> cleanElementId(variables.CurrentShikai);
			case "quincy" -> cleanElementId(variables.CurrentSchrift);
			case "arrancar", "hollow" -> cleanElementId(variables.CurrentResurreccion);
			default -> "";
		};
	}

	private static void setCurrentElementId(BleachcraftModVariables.PlayerVariables variables, String race, String elementId) {
		if (variables == null || race == null || elementId == null) {
			return;
		}
		// An empty element is stored as a quoted empty string
		String value = elementId.isEmpty() ? "\"\"" : elementId;
		switch (race.toLowerCase(Locale.ROOT)) {
			case "shinigami" -> variables.CurrentShikai = value;
			case "quincy" -> variables.CurrentSchrift = value;
			case "hollow", "arrancar" -> variables.CurrentResurreccion = value;
			default -> {
			}
		}
	}

	/**
	 * Strips one pair of surrounding quotes, so the stored "\"\"" reads back as an empty element.
	 */
	private static String cleanElementId(String raw) {
		if (raw == null) {
			return "";
		}
		String value = raw.trim();
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}
		return value.trim().toLowerCase(Locale.ROOT);
	}

	@FunctionalInterface
	private interface ZanpakutoCheck {
		boolean test(ItemStack stack, String elementId);
	}

	@FunctionalInterface
	private interface ZanpakutoEdit {
		void apply(ItemStack stack, String elementId);
	}

	public static final class Result {
		private final CompoundTag snapshot;
		private final String message;

		public Result(CompoundTag snapshot, String message) {
			// A null snapshot becomes an empty tag, and getSnapshot returns a copy so callers
			// cannot change the stored tag.
			this.snapshot = snapshot != null ? snapshot : new CompoundTag();
			this.message = message;
		}

		public CompoundTag getSnapshot() {
			return snapshot.copy();
		}

		public String getMessage() {
			return message;
		}
	}

	public record CharacterRerollCharge(boolean consumed, int remaining) {
	}

	private record QuincySpiritWeaponOutcome(Identifier mainItemId, boolean akimbo) {
		boolean matches(ItemStack main, ItemStack offhand) {
			if (!isItem(main, mainItemId)) {
				return false;
			}
			return !akimbo || isAkimboQuincyGlock(main, offhand);
		}
	}

	private static SheatheRegistry.Definition nextSheatheDefinition(List<SheatheRegistry.Definition> options, String current) {
		if (options == null || options.isEmpty()) {
			return null;
		}
		String normalized = SheatheRegistry.normalizeId(current);
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).getId().equals(normalized)) {
				// Cycles to the next option, wrapping from the last back to the first. An unknown
				// current id starts at the first option.
				return options.get((i + 1) % options.size());
			}
		}
		return options.get(0);
	}
}
