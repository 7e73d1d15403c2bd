/*
 * Builds, once in a static initializer, an insertion-ordered map from virtual key to Entry for
 * each virtual inventory item. Wearables come first, then weapons, the two tool items, the
 * character slot and the soul tiers, and finally every remaining known virtual key with an
 * inferred category, name, sprite and icon. Registration order matters because registerInferred
 * skips keys already present, so the explicit entries override inferred ones. Lookups pass through
 * normalizeKey, so callers may use untrimmed or mixed-case keys. all and search drop weapon
 * entries hidden as legacy; search also filters by category and text and sorts by display name.
 */
package net.mcreator.bleachcraft.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.item.LegacyCreativeItemVisibility;
import net.mcreator.bleachcraft.souls.SoulItemTier;
import net.minecraft.resources.Identifier;

public final class BleachVirtualItemCatalog {
	public static final int CREATIVE_STACK_SIZE = 64;
	private static final Identifier SPRITE_GEAR = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/inventory/sprite_inventorysquare2.png");
	private static final Identifier SPRITE_REROLL = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/inventory/sprite_key.png");
	private static final Identifier SPRITE_UTILITY = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/inventory/sprite_all.png");
	private static final Identifier SPRITE_ELEMENT_BAG = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/inventory/sprite_element_bag.png");
	private static final Identifier SPRITE_CHARACTER_SLOT = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/inventory/sprite_character_slot.png");
	/**
	 * Filled only during class initialisation by the static block and the private register
	 * methods; afterwards it is only read. The insertion order is the order all() returns.
	 */
	private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

	/**
	 * ALL is a filter value only: search treats it as "any category", and no entry is registered
	 * with it.
	 */
	public enum Category {
		ALL("All"),
		GEAR("Gear"),
		WEAPONS("Weapons"),
		REROLLS("Rerolls"),
		PROGRESSION("Progression"),
		SHINIGAMI("Shinigami"),
		QUINCY("Quincy"),
		HOLLOW_ARRANCAR("Hollow/Arrancar"),
		UTILITY("Utility");

		public final String label;

		Category(String label) {
			this.label = label;
		}
	}

	public static final class Entry {
		private final String key;
		private final String displayName;
		private final String description;
		private final Category category;
		private final Identifier sprite;
		private final String iconItemId;
		private final int grantCount;
		private final String slotHint;
		/**
		 * gear is set only by registerGear and physicalItem only by registerWeapon; all other
		 * entries have both false.
		 */
		private final boolean gear;
		private final boolean physicalItem;

		private Entry(
				String key,
				String displayName,
				String description,
				Category category,
				Identifier sprite,
				String iconItemId,
				int grantCount,
				String slotHint,
				boolean gear,
				boolean physicalItem
		) {
			this.key = key;
			this.displayName = displayName;
			this.description = description;
			this.category = category;
			this.sprite = sprite;
			this.iconItemId = iconItemId;
			// A zero or negative count becomes 1, so getGrantCount is always at least 1.
			this.grantCount = Math.max(1, grantCount);
			this.slotHint = slotHint == null ? "" : slotHint;
			this.gear = gear;
			this.physicalItem = physicalItem;
		}

		public String getKey() {
			return key;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getDescription() {
			return description;
		}

		public Category getCategory() {
			return category;
		}

		public Identifier getSprite() {
			return sprite;
		}

		public String getIconItemId() {
			return iconItemId;
		}

		public int getGrantCount() {
			return grantCount;
		}

		public String getSlotHint() {
			return slotHint;
		}

		public boolean isGear() {
			return gear;
		}

		public boolean isPhysicalItem() {
			return physicalItem;
		}
	}

	static {
		// Wearable keys are used exactly as BleachWearableCatalog returns them, without
		// normalisation.
		for (BleachWearableCatalog.Wearable wearable : BleachWearableCatalog.all()) {
			registerGear(wearable);
		}

		// Each call registers under "weapon:" plus the namespaced id, e.g.
		// weapon:bleachcraft:asauchi, with that namespaced id as the icon.
		registerWeapon("asauchi", "Asauchi", "Physical Zanpakuto weapon.");
		registerWeapon("asauchi_zangetsu", "Asauchi", "Physical Zanpakuto weapon.");
		registerWeapon("zanpakuto_nozarashi", "Sealed Zanpakuto: Nozarashi", "Physical sealed Zanpakuto weapon.");
		registerWeapon("zanpakuto_pantera", "Sealed Zanpakuto: Pantera", "Physical sealed Zanpakuto weapon.");
		registerWeapon("zanpakuto_sakanade", "Sealed Zanpakuto: Sakanade", "Physical sealed Zanpakuto weapon.");
		registerWeapon("zanpakuto_senbonzakura", "Sealed Zanpakuto: Senbonzakura", "Physical sealed Zanpakuto weapon.");
		registerWeapon("zanpakuto_hyorinmaru", "Sealed Zanpakuto: Hyorinmaru", "Physical sealed Zanpakuto weapon.");
		registerWeapon("zanpakuto_los_lobos", "Sealed Zanpakuto: Los Lobos", "Physical sealed Zanpakuto weapon.");
		registerWeapon("zanpakuto_arrogante", "Sealed Zanpakuto: Arrogante", "Physical sealed Zanpakuto weapon.");
		registerWeapon("zanpakuto_custom", "Sealed Zanpakuto", "Physical custom Zanpakuto weapon.");
		registerWeapon("shikai_zangetsu", "Shikai: Zangetsu", "Physical Shikai weapon.");
		registerWeapon("shikai_nozarashi", "Shikai: Nozarashi", "Physical Shikai weapon.");
		registerWeapon("shikai_sakanade", "Shikai: Sakanade", "Physical Shikai weapon.");
		registerWeapon("shikai_senbonzakura_bladed", "Shikai: Senbonzakura Bladed", "Physical Shikai weapon.");
		registerWeapon("shikai_senbonzakura_unbladed", "Shikai: Senbonzakura Unbladed", "Physical Shikai weapon.");
		registerWeapon("shikai_hyorinmaru", "Shikai: Hyorinmaru", "Physical Shikai weapon.");
		registerWeapon("bankai_nozarashi", "Bankai: Nozarashi", "Physical Bankai weapon.");
		registerWeapon("bankai_sakanade", "Bankai: Sakanade", "Physical Bankai weapon.");
		registerWeapon("bankai_senbonzakura", "Bankai: Senbonzakura", "Physical Bankai weapon.");
		registerWeapon("bankai_senbonzakura_invis", "Bankai: Senbonzakura Invisible", "Physical Bankai weapon.");
		registerWeapon("bankai_hyorinmaru", "Bankai: Hyorinmaru", "Physical Bankai weapon.");
		registerWeapon("bankai_zangetsu", "Bankai: Zangetsu", "Physical Bankai weapon.");
		registerWeapon("resurreccion_los_lobos_gun", "Los Lobos Sidearm", "Physical Resurreccion weapon.");
		registerWeapon("colmillo_los_lobos_sword", "Colmillo Los Lobos Sword", "Physical Resurreccion weapon.");
		registerWeapon("tiburon_res_weapon", "Tiburon Blade", "Physical Resurreccion weapon.");
		registerWeapon("deathdealing_staff", "Hasshein Staff of Lethal Poison", "Physical Quincy weapon.");
		registerWeapon("bow_spirit_default", "Quincy Bow", "Physical Quincy spirit weapon.");
		registerWeapon("bow_spirit_longbow", "Quincy Longbow", "Physical Quincy spirit weapon.");
		registerWeapon("bow_spirit_spiderweb", "Quincy Spiderweb Bow", "Physical Quincy spirit weapon.");
		registerWeapon("bow_spirit_x_bow", "Quincy X Bow", "Physical Quincy spirit weapon.");
		registerWeapon("bow_spirit_askin", "Quincy Bow: Deathdealing", "Physical Quincy spirit weapon.");
		registerWeapon("spiritsword_bambietta", "Spirit Sword: Bambietta", "Physical Quincy spirit weapon.");
		registerWeapon("gun_quincy_ak47", "Quincy AK-47", "Physical Quincy spirit weapon.");
		registerWeapon("gun_quincy_garand", "Quincy M1 Garand", "Physical Quincy spirit weapon.");
		registerWeapon("gun_quincy_vss", "Quincy VSS Vintorez", "Physical Quincy spirit weapon.");
		registerWeapon("gun_quincy_glock", "Quincy Glock", "Physical Quincy spirit weapon.");

		// Bleach tool items (phone, order book).
		ENTRIES.put("item:denreishinki", new Entry("item:denreishinki", "Denreishinki",
				"Shinigami phone. Press N to equip or holster.", Category.SHINIGAMI, null, "bleachcraft:denreishinki", 1, "phone", false, false));
		ENTRIES.put("item:daten", new Entry("item:daten", "Daten",
				"Quincy order book. Press N to draw or put away; right click opens it.", Category.QUINCY, null, "bleachcraft:daten", 1, "book", false, false));
		// Consumable use items: character slot and soul items.
		ENTRIES.put("item:character_slot", new Entry("item:character_slot", "Character Slot",
				"Use to unlock one more character slot. Consumed on use.", Category.UTILITY, SPRITE_CHARACTER_SLOT, null, 1, "", false, false));
		// Soul tiers use each tier's own virtual key and item id, with a grant count of 16.
		for (SoulItemTier tier : SoulItemTier.values()) {
			ENTRIES.put(tier.virtualKey(), new Entry(tier.virtualKey(), tier.displayName(),
					tier.useLine() + ". Crushed in the hand; Shift uses the stack.",
					Category.UTILITY, null, tier.itemId(), 16, "", false, false));
		}

		// element_bag_storage gets no entry at all. Any known key already registered above keeps
		// its explicit entry, because registerInferred returns early on existing keys.
		for (String key : BleachInventoryKeys.ALL_KNOWN_VIRTUAL_KEYS) {
			if ("item:element_bag_storage".equals(key)) {
				continue;
			}
			registerInferred(key);
		}
	}

	private BleachVirtualItemCatalog() {
	}

	/**
	 * Returns null for a null or blank key, or when no entry has the normalised key.
	 */
	public static Entry get(String rawKey) {
		String key = normalizeKey(rawKey);
		return key == null ? null : ENTRIES.get(key);
	}

	/**
	 * Builds a fresh filtered list on each call and wraps it read-only, in registration order.
	 */
	public static Collection<Entry> all() {
		List<Entry> visible = new ArrayList<>();
		for (Entry entry : ENTRIES.values()) {
			if (isCatalogVisible(entry)) {
				visible.add(entry);
			}
		}
		return Collections.unmodifiableList(visible);
	}

	/**
	 * A null query means no text filter, and a null or ALL category means any category. The query
	 * "Bow" becomes "bow" and matches weapon:bleachcraft:bow_spirit_default through its key and
	 * its name "Quincy Bow". Because List.sort is stable, names that tie ignoring case keep
	 * registration order.
	 */
	public static List<Entry> search(Category category, String query) {
		String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		List<Entry> out = new ArrayList<>();
		for (Entry entry : ENTRIES.values()) {
			if (!isCatalogVisible(entry)) {
				continue;
			}
			if (category != null && category != Category.ALL && entry.getCategory() != category) {
				continue;
			}
			if (!q.isEmpty()
					&& !entry.getDisplayName().toLowerCase(Locale.ROOT).contains(q)
					&& !entry.getKey().toLowerCase(Locale.ROOT).contains(q)
					&& !entry.getDescription().toLowerCase(Locale.ROOT).contains(q)) {
				continue;
			}
			out.add(entry);
		}
		out.sort(Comparator.comparing(Entry::getDisplayName, String.CASE_INSENSITIVE_ORDER));
		return out;
	}

	/**
	 * Only WEAPONS entries are checked, using the full key such as weapon:bleachcraft:asauchi.
	 * Entries in every other category are visible whenever they are non-null.
	 */
	public static boolean isCatalogVisible(Entry entry) {
		return entry != null
				&& (entry.getCategory() != Category.WEAPONS || !LegacyCreativeItemVisibility.isHiddenLegacyWeaponId(entry.getKey()));
	}

	/**
	 * The prefix check matters because inferCategory can place progression: keys elsewhere. For
	 * example, progression:mask_shard contains "mask" and is categorised HOLLOW_ARRANCAR, yet it
	 * still counts as progression here.
	 */
	public static boolean isProgressionItem(Entry entry) {
		if (entry == null) {
			return false;
		}
		String key = entry.getKey() == null ? "" : entry.getKey().toLowerCase(Locale.ROOT);
		return entry.getCategory() == Category.PROGRESSION || key.startsWith("progression:");
	}

	/**
	 * A prefixed key is only trimmed and lower-cased, so " Item:Daten " becomes item:daten. An
	 * unprefixed key is tried as a wearable alias, and otherwise it is returned lower-cased. A
	 * bare "asauchi" that is not a wearable alias therefore stays "asauchi" and does not match
	 * weapon:bleachcraft:asauchi.
	 */
	public static String normalizeKey(String rawKey) {
		if (rawKey == null) {
			return null;
		}
		String key = rawKey.trim().toLowerCase(Locale.ROOT);
		if (key.isEmpty()) {
			return null;
		}
		if (key.startsWith("gear:")
				|| key.startsWith("weapon:")
				|| key.startsWith("item:")
				|| key.startsWith("progression:")) {
			return key;
		}

		String wearableKey = BleachWearableCatalog.canonicalKey(key);
		if (wearableKey != null) {
			return wearableKey;
		}

		return key;
	}

	/**
	 * The slot hint is the slot id with underscores turned into spaces. Gear uses the shared gear
	 * sprite and has no icon item.
	 */
	private static void registerGear(BleachWearableCatalog.Wearable wearable) {
		String key = wearable.key();
		ENTRIES.put(key, new Entry(
				key,
				wearable.displayName(),
				wearable.description(),
				Category.GEAR,
				SPRITE_GEAR,
				null,
				1,
				wearable.slot().id().replace('_', ' '),
				true,
				false
		));
	}

	/**
	 * Null or blank ids are ignored. An id without a colon gets the bleachcraft namespace, and an
	 * id that already has one keeps it.
	 */
	private static void registerWeapon(String itemId, String displayName, String description) {
		String normalized = itemId == null ? "" : itemId.trim().toLowerCase(Locale.ROOT);
		if (normalized.isEmpty()) {
			return;
		}
		if (normalized.indexOf(':') < 0) {
			normalized = "bleachcraft:" + normalized;
		}
		String key = "weapon:" + normalized;
		ENTRIES.put(key, new Entry(
				key,
				displayName,
				description,
				Category.WEAPONS,
				null,
				normalized,
				1,
				"weapon",
				false,
				true
		));
	}

	/**
	 * The default grant is 64. Only item:element_bag drops to 1.
	 */
	private static void registerInferred(String key) {
		if (key == null || ENTRIES.containsKey(key)) {
			return;
		}
		Category category = inferCategory(key);
		String name = prettify(key);
		String desc;
		Identifier sprite = SPRITE_UTILITY;
		String icon = iconItemIdForVirtualKey(key);
		int grant = 64;
		// Category is checked before the element_bag key, so any key containing "reroll" gets the
		// reroll sprite and text, even when it starts with item:.
		if (category == Category.REROLLS) {
			desc = "item:element_reroll".equals(key)
					? "Open it to reroll your element at random."
					: "Virtual reroll currency.";
			sprite = SPRITE_REROLL;
		} else if ("item:element_bag".equals(key)) {
			desc = "Virtual utility item.";
			sprite = SPRITE_ELEMENT_BAG;
			grant = 1;
		} else if (category == Category.UTILITY) {
			desc = "Virtual utility item.";
		} else {
			desc = "Virtual progression material.";
		}
		ENTRIES.put(key, new Entry(key, name, desc, category, sprite, icon, grant, "", false, false));
	}

	/**
	 * The first match wins, in this order: reroll, the item: prefix, Quincy terms, Hollow terms,
	 * Shinigami terms, then PROGRESSION. For example, progression:broken_asauchi has no Quincy or
	 * Hollow term, hits "asauchi" and becomes SHINIGAMI.
	 */
	private static Category inferCategory(String key) {
		if (key == null) {
			return Category.UTILITY;
		}
		String k = key.toLowerCase(Locale.ROOT);
		if (k.contains("reroll")) {
			return Category.REROLLS;
		}
		if (k.startsWith("item:")) {
			return Category.UTILITY;
		}
		if (containsAny(k, "quincy", "blut", "seele", "silbern", "schutzstaffel", "vollstandig", "reishi")) {
			return Category.QUINCY;
		}
		if (containsAny(k, "hollow", "menos", "adjuchas", "vasto", "arrancar", "espada", "mask", "gillian", "devoured", "apex")) {
			return Category.HOLLOW_ARRANCAR;
		}
		if (containsAny(k, "asauchi", "kido", "captain", "combat_evaluation", "war_simulation")) {
			return Category.SHINIGAMI;
		}
		return Category.PROGRESSION;
	}

	private static boolean containsAny(String value, String... needles) {
		for (String needle : needles) {
			if (value.contains(needle)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * After the listed exact keys, an item: key maps to bleachcraft plus the rest of the key, and
	 * any other progression: key falls back to the mask, asauchi or hogyoku_fragment icon, with
	 * hogyoku_fragment as the default. Keys with any other prefix get null.
	 */
	private static String iconItemIdForVirtualKey(String key) {
		if ("progression:mask_shard".equals(key)) {
			return "bleachcraft:arrancarmask_helmet";
		}
		if ("progression:hunting_grounds_mask_shard".equals(key)) {
			return "bleachcraft:arrancarmask_helmet";
		}
		if ("progression:broken_asauchi".equals(key)) {
			return "bleachcraft:asauchi";
		}
		if ("progression:arrancar_insignia".equals(key)) {
			return "bleachcraft:arrancarmask_helmet";
		}
		if ("progression:hogyoku_fragment".equals(key)) {
			return "bleachcraft:hogyoku_fragment";
		}
		if ("item:element_bag".equals(key)) {
			return "bleachcraft:element_bag";
		}
		if (key.startsWith("item:")) {
			return "bleachcraft:" + key.substring("item:".length());
		}
		if (key.startsWith("progression:")) {
			String id = key.substring("progression:".length());
			if (id.contains("mask") || id.contains("insignia")) {
				return "bleachcraft:arrancarmask_helmet";
			}
			if (id.contains("asauchi")) {
				return "bleachcraft:asauchi";
			}
			if (id.contains("hogyoku")) {
				return "bleachcraft:hogyoku_fragment";
			}
			return "bleachcraft:hogyoku_fragment";
		}
		return null;
	}

	/**
	 * Everything up to the first colon is dropped only if something follows it:
	 * progression:hogyoku_fragment becomes "Hogyoku Fragment", while a bare "item:" stays whole
	 * and comes out as "Item:".
	 */
	private static String prettify(String raw) {
		String value = raw == null ? "" : raw;
		int idx = value.indexOf(':');
		if (idx >= 0 && idx + 1 < value.length()) {
			value = value.substring(idx + 1);
		}
		if ("character_customization_reroll".equals(value)) {
			return "Character Customization Reroll";
		}
		if ("zanpakuto_customization_reroll".equals(value)) {
			return "Zanpakuto Customization Reroll";
		}
		if ("spirit_weapon_reroll".equals(value)) {
			return "Spirit Weapon Reroll";
		}
		return titleCase(value.replace('_', ' '));
	}

	/**
	 * The first letter of each word is upper-cased and the rest lower-cased, so "element BAG"
	 * becomes "Element Bag". A blank input such as "   " yields no parts, and the original string
	 * is returned unchanged.
	 */
	private static String titleCase(String input) {
		String[] parts = input.trim().split("\\s+");
		StringBuilder out = new StringBuilder();
		for (String part : parts) {
			if (part.isEmpty()) {
				continue;
			}
			if (out.length() > 0) {
				out.append(' ');
			}
			out.append(Character.toUpperCase(part.charAt(0)));
			if (part.length() > 1) {
				out.append(part.substring(1).toLowerCase(Locale.ROOT));
			}
		}
		return out.isEmpty() ? input : out.toString();
	}
}
