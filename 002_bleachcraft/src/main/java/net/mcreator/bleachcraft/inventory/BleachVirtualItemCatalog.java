/*
 * Builds one static, insertion-ordered registry of virtual inventory entries when the class loads.
 * Wearables from BleachWearableCatalog become gear entries, and a fixed list becomes physical
 * weapon entries keyed "weapon:bleachcraft:<id>". A few hand-written and soul-tier entries follow;
 * then every remaining known virtual key is added with a category, name and icon inferred from the
 * key text. Because registerInferred skips keys already present, the explicit registrations made
 * before it win over inference. Lookups go through normalizeKey, while all() and search() drop
 * weapons hidden by LegacyCreativeItemVisibility.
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
	/**
	 * Default grant count for inferred entries; only the element bag overrides it, to 1.
	 */
	public static final int CREATIVE_STACK_SIZE = 64;
	/**
	 * Shared sprite given to every gear entry; the reroll and utility sprites below are the
	 * defaults for inferred entries, and ILLUSTRATED can replace them.
	 */
	private static final Identifier SPRITE_GEAR = Identifier.fromNamespaceAndPath("bleachcraft",
			"textures/gui/inventory/sprite_inventorysquare2.png");
	private static final Identifier SPRITE_REROLL = Identifier.fromNamespaceAndPath("bleachcraft",
			"textures/gui/inventory/sprite_key.png");
	private static final Identifier SPRITE_UTILITY = Identifier.fromNamespaceAndPath("bleachcraft",
			"textures/gui/inventory/sprite_all.png");
	private static final Identifier SPRITE_ELEMENT_BAG = Identifier.fromNamespaceAndPath("bleachcraft",
			"textures/gui/inventory/sprite_element_bag.png");
	private static final Identifier SPRITE_CHARACTER_SLOT = Identifier.fromNamespaceAndPath("bleachcraft",
			"textures/gui/inventory/sprite_character_slot.png");

	// Items with their own illustrated artwork rather than a shared sprite sheet:
	// the key -> the item's own painted icon (textures/item/*.png).
	private static final Map<String, Identifier> ILLUSTRATED = Map.of(
			"item:character_customization_reroll", itemTexture("reroll_character"),
			"item:color_reroll", itemTexture("reroll_character"),
			"item:zanpakuto_customization_reroll", itemTexture("reroll_zanpakuto"),
			"item:spirit_weapon_reroll", itemTexture("reroll_spirit_weapon"),
			"item:inner_world_reroll", itemTexture("reroll_inner_world"));

	/**
	 * For example, "reroll_character" gives bleachcraft:textures/item/reroll_character.png.
	 */
	private static Identifier itemTexture(String name) {
		return Identifier.fromNamespaceAndPath("bleachcraft", "textures/item/" + name + ".png");
	}

	/**
	 * LinkedHashMap keeps registration order, which all() and search ties preserve, and a later
	 * put under the same key replaces the earlier entry. Only the static initializer writes to it,
	 * since every register method is private and called only from there.
	 */
	private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

	static {
		// Gear goes in first, so a later explicit put with the same key would overwrite it.
		for (BleachWearableCatalog.Wearable wearable : BleachWearableCatalog.all())
			registerGear(wearable);

		// Both Asauchi ids share a display name but get distinct "weapon:bleachcraft:" keys, so
		// both show up as separate entries.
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
		registerWeapon("bow_spirit_eromiel", "Quincy Bow: Eromiel", "Physical Quincy spirit weapon.");
		registerWeapon("bow_spirit_zombie", "Quincy Bow: Azhalbiora", "Physical Quincy spirit weapon.");
		registerWeapon("spiritsword_bambietta", "Spirit Sword: Bambietta", "Physical Quincy spirit weapon.");
		registerWeapon("gun_quincy_ak47", "Quincy AK-47", "Physical Quincy spirit weapon.");
		registerWeapon("gun_quincy_garand", "Quincy M1 Garand", "Physical Quincy spirit weapon.");
		registerWeapon("gun_quincy_vss", "Quincy VSS Vintorez", "Physical Quincy spirit weapon.");
		registerWeapon("gun_quincy_glock", "Quincy Glock", "Physical Quincy spirit weapon.");

		// Explicit entries carry an icon item id and a grant of 1, and are marked non-physical
		// even though they name a real item id.
		ENTRIES.put("item:denreishinki", new Entry("item:denreishinki", "Denreishinki",
				"Shinigami phone. Press N to equip or holster.", Category.SHINIGAMI, null, "bleachcraft:denreishinki",
				1, "phone", false, false));
		ENTRIES.put("item:daten", new Entry("item:daten", "Daten",
				"Quincy order book. Press N to draw or put away; right click opens it.", Category.QUINCY, null,
				"bleachcraft:daten", 1, "book", false, false));
		// Uses a sprite with no icon item id, the reverse of the two entries above.
		ENTRIES.put("item:character_slot", new Entry("item:character_slot", "Character Slot",
				"Use to unlock one more character slot. Consumed on use.", Category.UTILITY, SPRITE_CHARACTER_SLOT,
				null, 1, "", false, false));

		// Soul consumables register as virtual (not physical) entries and crush in
		// the hand on use.
		for (SoulItemTier tier : SoulItemTier.values()) {
			// Soul tiers grant 16 per claim, and their description appends fixed usage text to the
			// tier's own use line.
			ENTRIES.put(tier.virtualKey(), new Entry(tier.virtualKey(), tier.displayName(),
					tier.useLine() + ". Crushed in the hand. Shift+use: crush all you hold.", Category.UTILITY,
					null, tier.itemId(), 16, "", false, false));
		}

		// Inference must run last; containsKey in registerInferred then leaves every key
		// registered above untouched.
		for (String key : BleachInventoryKeys.ALL_KNOWN_VIRTUAL_KEYS) {
			// The bag's storage counter is not a catalog entry.
			if ("item:element_bag_storage".equals(key))
				continue;
			registerInferred(key);
		}
	}

	private BleachVirtualItemCatalog() {
	}

	/**
	 * No entry is ever registered as ALL. It exists only as a search filter value meaning "no
	 * category restriction".
	 */
	public enum Category {
		ALL("All"), GEAR("Gear"), WEAPONS("Weapons"), REROLLS("Rerolls"), PROGRESSION("Progression"),
		SHINIGAMI("Shinigami"), QUINCY("Quincy"), UTILITY("Utility");

		public final String label;

		Category(String label) {
			this.label = label;
		}
	}

	/**
	 * Immutable record of one catalog entry; the constructor is private, so only this class
	 * creates entries.
	 */
	public static final class Entry {
		private final String key;
		private final String displayName;
		private final String description;
		private final Category category;
		private final Identifier sprite;
		private final String iconItemId;
		private final int grantCount;
		private final String slotHint;
		private final boolean gear;
		private final boolean physicalItem;

		private Entry(String key, String displayName, String description, Category category, Identifier sprite,
				String iconItemId, int grantCount, String slotHint, boolean gear, boolean physicalItem) {
			this.key = key;
			this.displayName = displayName;
			this.description = description;
			this.category = category;
			this.sprite = sprite;
			this.iconItemId = iconItemId;
			// A grant count of zero or below is raised to 1; for example, 0 becomes 1.
			this.grantCount = Math.max(1, grantCount);
			// A null slot hint becomes "" so callers need no null check.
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

	/**
	 * A null or blank key returns null, as does a key with no registered entry. Unlike all(), this
	 * does not apply the legacy-weapon visibility filter.
	 */
	public static Entry get(String rawKey) {
		String key = normalizeKey(rawKey);
		return key == null ? null : ENTRIES.get(key);
	}

	/**
	 * Returns an unmodifiable snapshot in registration order; later changes to visibility rules do
	 * not alter a list already returned.
	 */
	public static Collection<Entry> all() {
		List<Entry> visible = new ArrayList<>();
		for (Entry entry : ENTRIES.values()) {
			if (isCatalogVisible(entry))
				visible.add(entry);
		}
		return Collections.unmodifiableList(visible);
	}

	/**
	 * A null query is treated as "", and an empty query matches every entry. A null or ALL
	 * category skips the category filter.
	 */
	public static List<Entry> search(Category category, String query) {
		String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		List<Entry> out = new ArrayList<>();
		for (Entry entry : ENTRIES.values()) {
			if (!isCatalogVisible(entry))
				continue;
			if (category != null && category != Category.ALL && entry.getCategory() != category)
				continue;
			// Matching is a case-insensitive substring test on the name, the key, or the
			// description. For example, query " Bow " becomes "bow" and matches "Quincy Longbow"
			// through its name.
			if (!q.isEmpty() && !entry.getDisplayName().toLowerCase(Locale.ROOT).contains(q)
					&& !entry.getKey().toLowerCase(Locale.ROOT).contains(q)
					&& !entry.getDescription().toLowerCase(Locale.ROOT).contains(q))
				continue;
			out.add(entry);
		}
		// List.sort is stable, so entries with equal names (ignoring case) keep their registration
		// order.
		out.sort(Comparator.comparing(Entry::getDisplayName, String.CASE_INSENSITIVE_ORDER));
		return out;
	}

	/**
	 * Only WEAPONS entries can be hidden, and a null entry counts as not visible.
	 */
	public static boolean isCatalogVisible(Entry entry) {
		return entry != null
				&& (entry.getCategory() != Category.WEAPONS || !LegacyCreativeItemVisibility
						.isHiddenLegacyWeaponId(entry.getKey()));
	}

	/**
	 * A progression: key counts even if the entry's category is something else.
	 */
	public static boolean isProgressionItem(Entry entry) {
		if (entry == null)
			return false;
		// A null key is treated as "" so startsWith cannot throw.
		String key = entry.getKey() == null ? "" : entry.getKey().toLowerCase(Locale.ROOT);
		return entry.getCategory() == Category.PROGRESSION || key.startsWith("progression:");
	}

	/**
	 * Trims and lowercases the key first. For example, " Item:Daten " becomes "item:daten".
	 */
	public static String normalizeKey(String rawKey) {
		if (rawKey == null)
			return null;
		String key = rawKey.trim().toLowerCase(Locale.ROOT);
		if (key.isEmpty())
			return null;
		// Keys that already carry a known prefix are returned without consulting the wearable
		// catalog.
		if (key.startsWith("gear:") || key.startsWith("weapon:") || key.startsWith("item:") || key.startsWith("progression:"))
			return key;
		String wearableKey = BleachWearableCatalog.canonicalKey(key);
		// Any other key is offered to BleachWearableCatalog.canonicalKey first. If that returns
		// null, the lowercased key is returned unprefixed and matches only an entry stored under
		// that exact text.
		if (wearableKey != null)
			return wearableKey;
		return key;
	}

	private static void registerGear(BleachWearableCatalog.Wearable wearable) {
		String key = wearable.key();
		// The slot hint is the slot id with underscores turned into spaces, so "a_b" becomes "a
		// b". Gear entries are flagged gear but not physical and have no icon item id.
		ENTRIES.put(key, new Entry(key, wearable.displayName(), wearable.description(), Category.GEAR, SPRITE_GEAR, null, 1,
				wearable.slot().id().replace('_', ' '), true, false));
	}

	/**
	 * For example, "asauchi" yields the key "weapon:bleachcraft:asauchi" with icon item
	 * "bleachcraft:asauchi". An id already containing ':' keeps its namespace, and a null or blank
	 * id registers nothing.
	 */
	private static void registerWeapon(String itemId, String displayName, String description) {
		String normalized = itemId == null ? "" : itemId.trim().toLowerCase(Locale.ROOT);
		if (normalized.isEmpty())
			return;
		if (normalized.indexOf(':') < 0)
			normalized = "bleachcraft:" + normalized;
		String key = "weapon:" + normalized;
		ENTRIES.put(key,
				new Entry(key, displayName, description, Category.WEAPONS, null, normalized, 1, "weapon", false, true));
	}

	private static void registerInferred(String key) {
		// Skipping existing keys keeps explicit registrations from being replaced by guessed
		// values.
		if (key == null || ENTRIES.containsKey(key))
			return;
		Category category = inferCategory(key);
		String name = prettify(key);
		Identifier sprite = SPRITE_UTILITY;
		String icon = iconItemIdForVirtualKey(key);
		int grant = CREATIVE_STACK_SIZE;
		String desc;
		// Reroll descriptions are chosen by exact key, and every REROLLS entry gets the key
		// sprite.
		if (category == Category.REROLLS) {
			if ("item:element_reroll".equals(key)) {
				desc = "Open it to reroll your element at random.";
			} else if ("item:inner_world_reroll".equals(key)) {
				desc = "Use it to roll a new inner world. Every world is equally likely.";
			} else {
				desc = "Virtual reroll currency.";
			}
			sprite = SPRITE_REROLL;
		} else if ("item:element_bag".equals(key)) {
			desc = "Virtual utility item.";
			sprite = SPRITE_ELEMENT_BAG;
			grant = 1;
		} else if (category == Category.UTILITY) {
			desc = "Virtual utility item.";
		} else {
			// Reached for QUINCY, SHINIGAMI and PROGRESSION keys alike.
			desc = "Virtual progression material.";
		}
		// Items with their own illustrated icon override both sprite and iconItemId.
		Identifier illustrated = ILLUSTRATED.get(key);
		// An illustrated key takes its painted texture as the sprite and drops the icon item id,
		// whatever the branches above chose.
		if (illustrated != null) {
			sprite = illustrated;
			icon = null;
		}
		ENTRIES.put(key, new Entry(key, name, desc, category, sprite, icon, grant, "", false, false));
	}

	/**
	 * Order matters. "reroll" is tested first, so any key containing it becomes REROLLS even with
	 * an item: prefix, and every other item: key becomes UTILITY before the keyword tests. The
	 * keyword lists therefore only classify non-item keys, and anything unmatched falls to
	 * PROGRESSION.
	 */
	private static Category inferCategory(String key) {
		if (key == null)
			return Category.UTILITY;
		String k = key.toLowerCase(Locale.ROOT);
		if (k.contains("reroll"))
			return Category.REROLLS;
		if (k.startsWith("item:"))
			return Category.UTILITY;
		if (containsAny(k, "quincy", "blut", "seele", "silbern", "schutzstaffel", "vollstandig", "reishi"))
			return Category.QUINCY;
		if (containsAny(k, "asauchi", "kido", "captain", "combat_evaluation", "war_simulation"))
			return Category.SHINIGAMI;
		return Category.PROGRESSION;
	}

	private static boolean containsAny(String value, String... needles) {
		for (String needle : needles) {
			if (value.contains(needle))
				return true;
		}
		return false;
	}

	/**
	 * For example, "item:color_reroll" maps to "bleachcraft:color_reroll". Among non-item keys,
	 * only the hogyoku fragment gets an icon; all others return null.
	 */
	private static String iconItemIdForVirtualKey(String key) {
		if ("progression:hogyoku_fragment".equals(key))
			return "bleachcraft:hogyoku_fragment";
		if ("item:element_bag".equals(key))
			return "bleachcraft:element_bag";
		if (key.startsWith("item:"))
			return "bleachcraft:" + key.substring("item:".length());
		return null;
	}

	private static String prettify(String raw) {
		String value = raw == null ? "" : raw;
		// The part before the first colon is dropped only when something follows the colon. A bare
		// "item:" stays whole and becomes "Item:".
		int idx = value.indexOf(':');
		if (idx >= 0 && idx + 1 < value.length())
			value = value.substring(idx + 1);
		// Fixed display names for the reroll items.
		if ("character_customization_reroll".equals(value))
			return "Character Customization Reroll";
		if ("zanpakuto_customization_reroll".equals(value))
			return "Zanpakuto Customization Reroll";
		if ("spirit_weapon_reroll".equals(value))
			return "Spirit Weapon Reroll";
		if ("inner_world_reroll".equals(value))
			return "Inner-World Reroll";
		// For example, "item:element_bag" becomes "element bag" and then "Element Bag".
		return titleCase(value.replace('_', ' '));
	}

	/**
	 * Splits on runs of whitespace, then uppercases each word's first character and lowercases the
	 * rest, joining words with single spaces.
	 */
	private static String titleCase(String input) {
		String[] parts = input.trim().split("\\s+");
		StringBuilder out = new StringBuilder();
		for (String part : parts) {
			if (part.isEmpty())
				continue;
			if (out.length() > 0)
				out.append(' ');
			out.append(Character.toUpperCase(part.charAt(0)));
			if (part.length() > 1)
				out.append(part.substring(1).toLowerCase(Locale.ROOT));
		}
		// For blank or whitespace-only input the builder stays empty, so the input is returned
		// unchanged.
		return out.isEmpty() ? input : out.toString();
	}
}
