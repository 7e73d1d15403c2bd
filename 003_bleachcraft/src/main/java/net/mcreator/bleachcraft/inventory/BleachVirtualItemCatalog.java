/*
 * Builds a fixed, ordered table of inventory entries once, in the static initializer, and then
 * answers lookups, filtered listings and text searches against it. Registration runs in a set
 * order: wearables from the gear catalog, then hand-listed weapons, then a few hand-written tool,
 * utility and soul-tier entries, then every remaining known virtual key with an inferred category,
 * name, sprite and icon. Callers pass raw keys through normalizeKey (via get) and lists through
 * isCatalogVisible, so hidden legacy weapons never show up. The table is written only during class
 * initialization and only read afterwards.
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

/**
 * Catalog of inventory entries (gear, weapons, rerolls, progression and utility items),
 * searchable by category and text.
 */
public final class BleachVirtualItemCatalog {
    /**
     * Default grant count for inferred entries; explicit entries use their own counts.
     */
    public static final int CREATIVE_STACK_SIZE = 64;

    // GUI sprite textures used for entries without a dedicated icon item.
    private static final Identifier SPRITE_GEAR = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/inventory/sprite_inventorysquare2.png");
    /**
     * Default sprite for inferred reroll entries, unless ILLUSTRATED supplies one.
     */
    private static final Identifier SPRITE_REROLL = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/inventory/sprite_key.png");
    /**
     * Starting sprite for every inferred entry before the reroll, element-bag and illustration
     * overrides.
     */
    private static final Identifier SPRITE_UTILITY = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/inventory/sprite_all.png");
    private static final Identifier SPRITE_ELEMENT_BAG = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/inventory/sprite_element_bag.png");
    /**
     * Only sprite for the character slot entry, which has no icon item.
     */
    private static final Identifier SPRITE_CHARACTER_SLOT = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/inventory/sprite_character_slot.png");

    /**
     * Builds a bleachcraft texture path under textures/item, e.g. "reroll_zanpakuto" becomes
     * textures/item/reroll_zanpakuto.png.
     */
    private static Identifier itemTexture(String name) {
        return Identifier.fromNamespaceAndPath("bleachcraft", "textures/item/" + name + ".png");
    }

    /**
     * Must be declared above the static block, since static initializers run in textual order and
     * registerInferred reads it. It is consulted only by registerInferred, so it affects only keys
     * not already registered earlier. Map.of rejects duplicate keys at class load.
     */
    private static final Map<String, Identifier> ILLUSTRATED = Map.of(
        "progression:mask_shard", itemTexture("progression_mask_shard"),
        "progression:hollow_mask", itemTexture("progression_hollow_mask"),
        "progression:arrancar_insignia", itemTexture("progression_arrancar_insignia"),
        "progression:espada_crest", itemTexture("progression_espada_crest"),
        "item:character_customization_reroll", itemTexture("reroll_character"),
        "item:color_reroll", itemTexture("reroll_character"),
        "item:zanpakuto_customization_reroll", itemTexture("reroll_zanpakuto"),
        "item:spirit_weapon_reroll", itemTexture("reroll_spirit_weapon")
    );

    /**
     * Insertion order is kept, so all() returns entries in registration order; putting an existing
     * key again replaces its value but keeps its first position.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    static {
        // Wearables go in first; their keys come from the wearable catalog unchanged.
        for (BleachWearableCatalog.Wearable wearable : BleachWearableCatalog.all()) registerGear(wearable);

        // Weapons.
        registerWeapon("asauchi", "Asauchi", "Physical Zanpakuto weapon.");
        // Has the same display name as the plain asauchi entry but a different key, so both are
        // stored and both appear in results.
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

        // Starter tools.
        ENTRIES.put("item:denreishinki", new Entry("item:denreishinki", "Denreishinki", "Shinigami phone. Press N to equip or holster.", Category.SHINIGAMI, null, "bleachcraft:denreishinki", 1, "phone", false, false));
        ENTRIES.put("item:daten", new Entry("item:daten", "Daten", "Quincy order book. Press N to draw or put away; right click opens it.", Category.QUINCY, null, "bleachcraft:daten", 1, "book", false, false));

        // Uses only a sprite with no icon item, a grant of 1, and an empty slot hint.
        ENTRIES.put("item:character_slot", new Entry("item:character_slot", "Character Slot", "Use to unlock one more character slot. Consumed on use.", Category.UTILITY, SPRITE_CHARACTER_SLOT, null, 1, "", false, false));

        // Soul item tiers, granted 16 at a time.
        for (SoulItemTier tier : SoulItemTier.values()) {
            // Each tier's key, name and item id come from the tier itself; the description adds
            // the crush hint to its use line, and the grant count is 16.
            ENTRIES.put(tier.virtualKey(), new Entry(tier.virtualKey(), tier.displayName(), tier.useLine() + ". Crushed in the hand; Shift uses the stack.", Category.UTILITY, null, tier.itemId(), 16, "", false, false));
        }

        // Catch-all for remaining known virtual-key strings that haven't been catalogued yet.
        // element_bag_storage is left out of the searchable catalog entirely.
        for (String key : BleachInventoryKeys.ALL_KNOWN_VIRTUAL_KEYS) {
            // Because it is skipped here, this loop never creates an entry for that key.
            if ("item:element_bag_storage".equals(key)) continue;
            // Keys already registered by the steps above are left untouched.
            registerInferred(key);
        }
    }

    /**
     * Static-only class; no instances.
     */
    private BleachVirtualItemCatalog() {}

    /**
     * ALL is a filter value, never an entry category: search treats it like null and applies no
     * category filter.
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

        /**
         * Text shown for the category.
         */
        public final String label;
        Category(String label) {
            this.label = label;
        }
    }

    /**
     * Immutable record of one catalog row; only this class constructs it.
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

        private Entry(String key, String displayName, String description, Category category,
                      Identifier sprite, String iconItemId, int grantCount, String slotHint,
                      boolean gear, boolean physicalItem) {
            this.key = key;
            this.displayName = displayName;
            this.description = description;
            this.category = category;
            this.sprite = sprite;
            this.iconItemId = iconItemId;
            // Clamps the grant to at least 1, so 0 or a negative count becomes 1.
            this.grantCount = Math.max(1, grantCount);
            // A null hint becomes an empty string, so getSlotHint never returns null.
            this.slotHint = slotHint == null ? "" : slotHint;
            this.gear = gear;
            this.physicalItem = physicalItem;
        }

        public String getKey() { return key; }
        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
        public Category getCategory() { return category; }
        public Identifier getSprite() { return sprite; }
        public String getIconItemId() { return iconItemId; }
        public int getGrantCount() { return grantCount; }
        public String getSlotHint() { return slotHint; }
        public boolean isGear() { return gear; }
        public boolean isPhysicalItem() { return physicalItem; }
    }

    /**
     * Returns null for null or blank input as well as for unknown keys, e.g. "
     * Weapon:BleachCraft:Asauchi " normalizes to weapon:bleachcraft:asauchi before the lookup.
     */
    public static Entry get(String rawKey) {
        String key = normalizeKey(rawKey);
        return key == null ? null : ENTRIES.get(key);
    }

    /**
     * Returns a read-only snapshot in registration order with hidden legacy weapons removed; it is
     * rebuilt on every call.
     */
    public static Collection<Entry> all() {
        List<Entry> visible = new ArrayList<>();
        for (Entry entry : ENTRIES.values()) {
            if (isCatalogVisible(entry)) visible.add(entry);
        }
        return Collections.unmodifiableList(visible);
    }

    /**
     * A null or blank query matches everything, and a null category or ALL matches every category.
     * Otherwise the lower-cased query must be a substring of the name, key or description. For
     * example, "bow" with WEAPONS matches every Quincy bow by name, while "physical" matches every
     * weapon through its description.
     */
    public static List<Entry> search(Category category, String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Entry> out = new ArrayList<>();
        for (Entry entry : ENTRIES.values()) {
            if (!isCatalogVisible(entry)) continue;
            if (category != null && category != Category.ALL && entry.getCategory() != category) continue;
            if (!q.isEmpty()) {
                String name = entry.getDisplayName().toLowerCase(Locale.ROOT);
                String key = entry.getKey().toLowerCase(Locale.ROOT);
                String desc = entry.getDescription().toLowerCase(Locale.ROOT);
                if (!name.contains(q) && !key.contains(q) && !desc.contains(q)) continue;
            }
            out.add(entry);
        }
        // Results are sorted case-insensitively by display name, not in registration order like
        // all(); the two Asauchi entries tie and keep their relative order because List.sort is
        // stable.
        out.sort(Comparator.comparing(Entry::getDisplayName, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * Only WEAPONS entries can be hidden; their full key, e.g. weapon:bleachcraft:asauchi, is what
     * gets checked. Null entries count as not visible.
     */
    public static boolean isCatalogVisible(Entry entry) {
        return entry != null
            && (entry.getCategory() != Category.WEAPONS || !LegacyCreativeItemVisibility.isHiddenLegacyWeaponId(entry.getKey()));
    }

    /**
     * The prefix test catches keys whose inferred category is not PROGRESSION:
     * progression:espada_crest is filed under HOLLOW_ARRANCAR because it contains "espada", yet it
     * still counts here.
     */
    public static boolean isProgressionItem(Entry entry) {
        if (entry == null) return false;
        String key = entry.getKey() == null ? "" : entry.getKey().toLowerCase(Locale.ROOT);
        return entry.getCategory() == Category.PROGRESSION || key.startsWith("progression:");
    }

    /**
     * Prefixed keys are returned lower-cased and trimmed as they are. Bare keys are first offered
     * to the wearable catalog's canonical form, and if that yields nothing the lower-cased key is
     * returned so that get can still try it directly.
     */
    public static String normalizeKey(String rawKey) {
        if (rawKey == null) return null;
        String key = rawKey.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return null;
        if (key.startsWith("gear:") || key.startsWith("weapon:") || key.startsWith("item:") || key.startsWith("progression:")) return key;
        String wearableKey = BleachWearableCatalog.canonicalKey(key);
        if (wearableKey != null) return wearableKey;
        return key;
    }

    private static void registerGear(BleachWearableCatalog.Wearable wearable) {
        String key = wearable.key();
        // Gear entries are flagged as gear but not as physical items, and the slot id turns
        // underscores into spaces for the hint.
        ENTRIES.put(key, new Entry(key, wearable.displayName(), wearable.description(), Category.GEAR, SPRITE_GEAR, null, 1, wearable.slot().id().replace('_', ' '), true, false));
    }

    /**
     * Builds keys of the form weapon:namespace:id, e.g. "zanpakuto_pantera" becomes
     * weapon:bleachcraft:zanpakuto_pantera with icon item bleachcraft:zanpakuto_pantera. Null or
     * blank ids are ignored, and ids that already contain a colon keep their own namespace.
     */
    private static void registerWeapon(String itemId, String displayName, String description) {
        String normalized = itemId == null ? "" : itemId.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return;
        if (normalized.indexOf(':') < 0) normalized = "bleachcraft:" + normalized;
        String key = "weapon:" + normalized;
        ENTRIES.put(key, new Entry(key, displayName, description, Category.WEAPONS, null, normalized, 1, "weapon", false, true));
    }

    /**
     * Fills in defaults for a key with no hand-written entry. For example, item:color_reroll
     * becomes a REROLLS entry named "Color Reroll" with grant 64. It first gets the reroll sprite,
     * and then ILLUSTRATED swaps in the reroll_character texture and drops the icon item.
     */
    private static void registerInferred(String key) {
        if (key == null || ENTRIES.containsKey(key)) return;
        Category category = inferCategory(key);
        String name = prettify(key);
        Identifier sprite = SPRITE_UTILITY;
        String icon = iconItemIdForVirtualKey(key);
        int grant = CREATIVE_STACK_SIZE;
        String desc;
        // The reroll test comes before the element-bag and utility branches, so
        // item:element_reroll gets its own reroll description.
        if (category == Category.REROLLS) {
            desc = "item:element_reroll".equals(key) ? "Open it to reroll your element at random." : "Virtual reroll currency.";
            sprite = SPRITE_REROLL;
        } else if ("item:element_bag".equals(key)) {
            desc = "Virtual utility item.";
            sprite = SPRITE_ELEMENT_BAG;
            // The element bag is granted one at a time instead of a full stack.
            grant = 1;
        } else if (category == Category.UTILITY) {
            desc = "Virtual utility item.";
        } else {
            desc = "Virtual progression material.";
        }
        // Swap in an illustration for the core progression/reroll items.
        Identifier illustrated = ILLUSTRATED.get(key);
        // Clearing the icon leaves the illustration as the only image for the entry.
        if (illustrated != null) { sprite = illustrated; icon = null; }
        ENTRIES.put(key, new Entry(key, name, desc, category, sprite, icon, grant, "", false, false));
    }

    /**
     * Checks run in priority order and the first hit wins. Any "reroll" key is REROLLS, and any
     * other item: key is UTILITY whatever words it contains. After that, the Quincy words beat the
     * Hollow words, which beat the Shinigami words, and PROGRESSION is the fallback. For example,
     * progression:broken_asauchi becomes SHINIGAMI and progression:hunting_grounds_mask_shard
     * becomes HOLLOW_ARRANCAR.
     */
    private static Category inferCategory(String key) {
        if (key == null) return Category.UTILITY;
        String k = key.toLowerCase(Locale.ROOT);
        if (k.contains("reroll")) return Category.REROLLS;
        if (k.startsWith("item:")) return Category.UTILITY;
        if (containsAny(k, "quincy", "blut", "seele", "silbern", "schutzstaffel", "vollstandig", "reishi")) return Category.QUINCY;
        if (containsAny(k, "hollow", "menos", "adjuchas", "vasto", "arrancar", "espada", "mask", "gillian", "devoured", "apex")) return Category.HOLLOW_ARRANCAR;
        if (containsAny(k, "asauchi", "kido", "captain", "combat_evaluation", "war_simulation")) return Category.SHINIGAMI;
        return Category.PROGRESSION;
    }

    /**
     * Plain substring checks against an already lower-cased value; returns true on the first
     * needle found.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) if (value.contains(needle)) return true;
        return false;
    }

    /**
     * Expects a non-null key (registerInferred screens out null). Listed keys map to fixed icons
     * first. Other item: keys use the same-named bleachcraft item, progression: keys pick an icon
     * by keyword and fall back to the hogyoku fragment, and keys with any other prefix get no
     * icon.
     */
    private static String iconItemIdForVirtualKey(String key) {
        if ("progression:mask_shard".equals(key)) return "bleachcraft:arrancarmask_helmet";
        if ("progression:hunting_grounds_mask_shard".equals(key)) return "bleachcraft:arrancarmask_helmet";
        if ("progression:broken_asauchi".equals(key)) return "bleachcraft:asauchi";
        if ("progression:arrancar_insignia".equals(key)) return "bleachcraft:arrancarmask_helmet";
        if ("progression:hogyoku_fragment".equals(key)) return "bleachcraft:hogyoku_fragment";
        if ("item:element_bag".equals(key)) return "bleachcraft:element_bag";
        // Other item keys use the BleachCraft item of the same name as their icon.
        if (key.startsWith("item:")) {
            return "bleachcraft:" + key.substring("item:".length());
        }
        if (key.startsWith("progression:")) {
            String id = key.substring("progression:".length());
            if (id.contains("mask") || id.contains("insignia")) return "bleachcraft:arrancarmask_helmet";
            if (id.contains("asauchi")) return "bleachcraft:asauchi";
            if (id.contains("hogyoku")) return "bleachcraft:hogyoku_fragment";
            return "bleachcraft:hogyoku_fragment";
        }
        return null;
    }

    /**
     * Drops everything up to the first colon unless nothing follows it, then title-cases the
     * words. For example, progression:hollow_mask becomes "Hollow Mask", while "item:" stays whole
     * and becomes "Item:".
     */
    private static String prettify(String raw) {
        String value = raw == null ? "" : raw;
        int idx = value.indexOf(':');
        if (idx >= 0 && idx + 1 < value.length()) value = value.substring(idx + 1);
        if ("character_customization_reroll".equals(value)) return "Character Customization Reroll";
        if ("zanpakuto_customization_reroll".equals(value)) return "Zanpakuto Customization Reroll";
        if ("spirit_weapon_reroll".equals(value)) return "Spirit Weapon Reroll";
        return titleCase(value.replace('_', ' '));
    }

    /**
     * Each whitespace-separated word gets an upper-case first letter and a lower-cased rest, so
     * "ESPADA crest" becomes "Espada Crest". If there are no words, e.g. an empty string, the
     * input is returned as it is.
     */
    private static String titleCase(String input) {
        String[] parts = input.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) out.append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.isEmpty() ? input : out.toString();
    }
}
