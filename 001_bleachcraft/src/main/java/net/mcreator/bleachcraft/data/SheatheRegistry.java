/*
 * Keeps an ordered table of sheathe appearance definitions keyed by canonical id, plus an alias
 * map that turns loose spellings into those ids; the static block fills both once. Every lookup
 * passes through normalizeId, which tidies the raw text and then checks ids before aliases. The
 * context methods add rules on top of the table. forcedForContext first picks a sheathe dictated
 * by race and sealed weapon. Otherwise a requested or cycled choice survives only if
 * Definition.isAllowedForContext accepts it, and the fallback is defaultForContext. Weapon checks
 * read custom zanpakuto data when the stack has it, and otherwise the item id path.
 */
package net.mcreator.bleachcraft.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.inventory.BleachInventoryWhitelist;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Stable ids for sheathe appearances, with their models, aliases and the races and sealed
 * weapons they are allowed for.
 */
public final class SheatheRegistry {
    /**
     * Family strings choose which rule branch Definition.isAllowedForContext applies, so a new
     * family needs a branch there or it is never allowed.
     */
    public static final String FAMILY_KATANA = "katana";
    public static final String FAMILY_GREATSWORD = "greatsword";
    public static final String FAMILY_TIBURON = "tiburon";
    public static final String FAMILY_QUINCY = "quincy";
    public static final String ID_WAIST_FRONT_KATANA = "sheathe_waist_front_katana";
    public static final String ID_BACK_KATANA = "sheathe_back_katana";
    public static final String ID_BACK_HARRIBEL = "sheathe_back_harribel";
    public static final String ID_BACK_GREATSWORD = "sheathe_back_greatsword";
    public static final String ID_NONE = "none";
    public static final String ID_BOW = "bow";
    public static final String ID_ASKIN = "askin";
    public static final String ID_CANDICE = "candice";

    /**
     * Built through id(), so the path sits under the bleachcraft namespace.
     */
    public static final Identifier MASTER_MODEL = id("geo/zanpakuto_sheathes_master.geo.json");
    public static final Identifier MASTER_TEXTURE = id("gear/zanpakuto_sheathe_default.png");
    /** Master rig used by the legacy Quincy bow sheathe. */
    public static final Identifier QUINCY_MASTER_MODEL = id("geo/quincy_sheathes_master.geo.json");

    private static final Set<String> ZANPAKUTO_RACES = Set.of(
            "shinigami", "hollow", "arrancar");
    private static final Set<String> SHINIGAMI_ONLY = Set.of("shinigami");
    private static final Set<String> QUINCY_ONLY = Set.of("quincy");
    /**
     * Insertion order of this LinkedHashMap fixes the order of all() and of every selection cycle,
     * so reordering the register calls changes what next() steps to.
     */
    private static final Map<String, Definition> DEFINITIONS = new LinkedHashMap<>();
    /**
     * Maps each normalized alias, and each canonical id, to its canonical id; a repeated alias key
     * keeps the last registration.
     */
    private static final Map<String, String> ALIASES = new LinkedHashMap<>();

    static {
        // Constructor argument order is id, name, model, texture, root bone, family, required
        // base, layout, races, visible weapon, accessory tint, zanpakuto, selectable; the
        // resulting cycle order is waist katana, back katana, Harribel, back greatsword, none,
        // bow, Askin, Candice.
        register(new Definition(ID_WAIST_FRONT_KATANA, "Waist Katana", MASTER_MODEL, MASTER_TEXTURE,
                ID_WAIST_FRONT_KATANA, FAMILY_KATANA, "", "waist",
                ZANPAKUTO_RACES, true, false, true, true),
                "waist_front_katana", "waist_katana", "sheathe waist front katana");
        register(new Definition(ID_BACK_KATANA, "Back Katana", MASTER_MODEL, MASTER_TEXTURE,
                ID_BACK_KATANA, FAMILY_KATANA, "", "back", ZANPAKUTO_RACES,
                true, true, true, true), "back_katana", "sheathe back katana");
        // Not selectable, so it never appears in a cycle; it is reached only by forcing or by an
        // explicit request that passes the tiburon check.
        register(new Definition(ID_BACK_HARRIBEL, "Harribel", MASTER_MODEL, MASTER_TEXTURE,
                ID_BACK_HARRIBEL, FAMILY_TIBURON, FAMILY_TIBURON, "back",
                ZANPAKUTO_RACES, true, true, true, false), "back_harribel", "harribel", "sheathe back harribel");
        register(new Definition(ID_BACK_GREATSWORD, "Back Greatsword", MASTER_MODEL, MASTER_TEXTURE,
                ID_BACK_GREATSWORD, FAMILY_GREATSWORD, "", "back",
                SHINIGAMI_ONLY, true, false, true, false), "back_greatsword", "sheathe back greatsword");
        // Has no model, no texture and an empty root bone, and no aliases, so only the exact token
        // "none" resolves to it; it is the Quincy default and the forced result for the listed
        // bows.
        register(new Definition(ID_NONE, "None", null, null, "", FAMILY_QUINCY, "",
                "waist", QUINCY_ONLY, false, false, false, true));
        // Not selectable, so only an explicit id or alias such as "spirit_bow" reaches it.
        register(new Definition(ID_BOW, "Bow (Legacy)", QUINCY_MASTER_MODEL,
                id("textures/items/spiritbow_default.png"), "stowed_defaultbow", FAMILY_QUINCY, "",
                "waist", QUINCY_ONLY, true, false, false, false),
                "spirit_bow", "default_bow");
        register(new Definition(ID_ASKIN, "Askin", id("geo/sheathe_askin.geo.json"),
                id("gear/sheathe_askin.png"), "rightItem", FAMILY_QUINCY, "deathdealing",
                "waist", QUINCY_ONLY, true, true, false, true),
                "deathdealing", "askin_stow");
        register(new Definition(ID_CANDICE, "Candice", id("geo/sheathe_candice.geo.json"),
                id("gear/sheathe_candice.png"), "heart", FAMILY_QUINCY, "candice",
                "waist", QUINCY_ONLY, true, false, false, true),
                "candice_stow");
    }

    private SheatheRegistry() {}

    /**
     * Read-only view over the live map, iterated in registration order.
     */
    public static Collection<Definition> all() {
        return Collections.unmodifiableCollection(DEFINITIONS.values());
    }

    /**
     * Unknown, blank or null input normalizes to "" and yields null rather than a default.
     */
    public static Definition get(String rawId) {
        String id = normalizeId(rawId);
        return id.isEmpty() ? null : DEFINITIONS.get(id);
    }

    public static Definition defaultKatana(boolean back) {
        return DEFINITIONS.get(back ? ID_BACK_KATANA : ID_WAIST_FRONT_KATANA);
    }

    public static Definition defaultKatana(String layout) {
        return defaultKatana("back".equals(
                SheatheAppearancePolicy.normalizeLayout(layout)));
    }

    /**
     * Registered ids and aliases win first; blank, "base" and "classic" fall back to the layout's
     * default katana, and any other unknown token returns null. For example, "Classic" normalizes
     * to "classic", so it becomes defaultKatana(layout).
     */
    public static Definition resolveForRender(String rawType, String layout) {
        Definition definition = get(rawType);
        if (definition != null) {
            return definition;
        }
        String type = normalizeToken(rawType);
        if (!type.isEmpty() && !"base".equals(type) && !"classic".equals(type)) {
            return null;
        }
        return defaultKatana(layout);
    }

    /** Deterministic cycle for the active race only. */
    public static List<Definition> selectableForRace(String race) {
        List<Definition> out = new ArrayList<>();
        for (Definition definition : DEFINITIONS.values()) {
            if (definition.isSelectable() && definition.isAllowedForRace(race)) {
                out.add(definition);
            }
        }
        return List.copyOf(out);
    }

    /** Race cycle filtered by the sealed weapon; a forced sheathe is the only option. */
    public static List<Definition> selectableForContext(String race, ItemStack sealedWeapon) {
        Definition forced = forcedForContext(race, sealedWeapon);
        if (forced != null) {
            return List.of(forced);
        }
        List<Definition> out = new ArrayList<>();
        for (Definition definition : selectableForRace(race)) {
            if (definition.isAllowedForContext(race, sealedWeapon)) {
                out.add(definition);
            }
        }
        return List.copyOf(out);
    }

    public static Definition nextSelectableForRace(String current, String race) {
        return next(selectableForRace(race), current);
    }

    public static Definition nextSelectableForContext(String current, String race, ItemStack sealedWeapon) {
        return next(selectableForContext(race, sealedWeapon), current);
    }

    /**
     * Steps one place past the current entry and wraps around. With options [waist katana, back
     * katana] and current "back_katana", the index is 1 and (1+1)%2 = 0, giving the waist katana.
     * A current value that is unknown or absent from the list gives the first option; an empty
     * list gives null.
     */
    private static Definition next(List<Definition> options, String current) {
        if (options.isEmpty()) {
            return null;
        }
        String normalized = normalizeId(current);
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).id.equals(normalized)) {
                return options.get((i + 1) % options.size());
            }
        }
        return options.get(0);
    }

    /** Resolve a rendered/equipped value while enforcing race and deterministic item constraints. */
    public static Definition resolveForContext(String rawType, String layout, String race, ItemStack sealedWeapon) {
        Definition forced = forcedForContext(race, sealedWeapon);
        if (forced != null) {
            return forced;
        }
        Definition requested = resolveForRender(rawType, layout);
        if (requested != null && requested.isAllowedForContext(race, sealedWeapon)) {
            return requested;
        }
        return defaultForContext(race, sealedWeapon);
    }

    public static Definition defaultForContext(String race, ItemStack sealedWeapon) {
        Definition forced = forcedForContext(race, sealedWeapon);
        if (forced != null) {
            return forced;
        }
        // Quincy races get "none"; every other race gets the waist katana.
        return SheatheAppearancePolicy.isQuincyRace(race) ? DEFINITIONS.get(ID_NONE) : defaultKatana(false);
    }

    /** Sheathe dictated by the race and sealed weapon, or null when the choice is free. */
    public static Definition forcedForContext(String race, ItemStack sealedWeapon) {
        // Checks run in a fixed order: a Quincy bow first, then a tiburon weapon, then a Shinigami
        // greatsword. A tiburon weapon forces Harribel only for the races Harribel allows; for
        // example, a Quincy holding one gets null, which leaves the choice free.
        String normalizedRace = SheatheAppearancePolicy.normalizeRace(race);
        if ("quincy".equals(normalizedRace) && SheatheRegistry.isUnsheathedQuincyBow(sealedWeapon)) {
            return DEFINITIONS.get(ID_NONE);
        }
        if (isTiburonSealedBase(sealedWeapon)) {
            Definition definition = DEFINITIONS.get(ID_BACK_HARRIBEL);
            return definition.isAllowedForRace(normalizedRace) ? definition : null;
        }
        if ("shinigami".equals(normalizedRace) && isSealedGreatsword(sealedWeapon)) {
            return DEFINITIONS.get(ID_BACK_GREATSWORD);
        }
        return null;
    }

    public static boolean isUnsheathedQuincyBow(ItemStack stack) {
        return isUnsheathedQuincyBow(BleachInventoryWhitelist.itemId(stack));
    }

    /**
     * Only the three listed bleachcraft paths count; null or any other namespace gives false.
     */
    public static boolean isUnsheathedQuincyBow(Identifier item) {
        if (item == null || !"bleachcraft".equals(item.getNamespace())) {
            return false;
        }
        return switch (item.getPath()) {
            case "bow_spirit_longbow", "bow_spirit_spiderweb", "bow_spirit_x_bow" -> true;
            default -> false;
        };
    }

    /**
     * Normalizes the id first, so an alias of the forced entry also matches.
     */
    public static boolean isForcedForContext(String id, String race, ItemStack sealedWeapon) {
        Definition forced = forcedForContext(race, sealedWeapon);
        return forced != null && forced.id.equals(normalizeId(id));
    }

    /**
     * For example, " Waist-Katana" trims, lowercases and swaps the hyphen to give "waist_katana",
     * which the alias map turns into "sheathe_waist_front_katana"; anything unmatched returns "".
     */
    public static String normalizeId(String rawId) {
        String id = normalizeToken(rawId);
        if (DEFINITIONS.containsKey(id)) {
            return id;
        }
        return ALIASES.getOrDefault(id, "");
    }

    public static boolean isRegistered(String id) {
        return get(id) != null;
    }

    public static boolean isAllowedForRace(String id, String race) {
        Definition definition = get(id);
        return definition != null && definition.isAllowedForRace(race);
    }

    /**
     * A custom zanpakuto is judged only by its sealed type. Otherwise shikai_zangetsu counts, as
     * does any item path containing "greatsword" in any namespace.
     */
    public static boolean isSealedGreatsword(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (CustomZanpakutoData.isCustomItem(stack) || CustomZanpakutoData.isCustomEncoded(stack)) {
            return SheatheRegistry.FAMILY_GREATSWORD.equals(
                    CustomZanpakutoData.getType(stack, "sealed"));
        }
        Identifier id = BleachInventoryWhitelist.itemId(stack);
        if (id != null && "bleachcraft".equals(id.getNamespace()) && "shikai_zangetsu".equals(id.getPath())) {
            return true;
        }
        return id != null && id.getPath().toLowerCase(Locale.ROOT).contains(SheatheRegistry.FAMILY_GREATSWORD);
    }

    /**
     * A custom item must have the sealed type katana and a sealed guard whose normalized name
     * starts with "tiburon_". Other items match when their id path contains "tiburon".
     */
    public static boolean isTiburonSealedBase(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (CustomZanpakutoData.isCustomItem(stack) || CustomZanpakutoData.isCustomEncoded(stack)) {
            return SheatheRegistry.FAMILY_KATANA.equals(CustomZanpakutoData.getType(stack, "sealed"))
                    && normalizeToken(CustomZanpakutoData.getGuard(stack, "sealed"))
                    .startsWith("tiburon_");
        }
        Identifier id = BleachInventoryWhitelist.itemId(stack);
        return id != null && id.getPath().toLowerCase(Locale.ROOT).contains(SheatheRegistry.FAMILY_TIBURON);
    }

    /**
     * The canonical id is also stored as an alias of itself. Aliases are normalized at
     * registration, so an alias written with spaces, such as "sheathe back katana", lands on the
     * same key as its id.
     */
    private static void register(Definition definition, String... aliases) {
        DEFINITIONS.put(definition.id, definition);
        ALIASES.put(definition.id, definition.id);
        if (aliases != null) {
            for (String alias : aliases) {
                ALIASES.put(normalizeToken(alias), definition.id);
            }
        }
    }

    /**
     * Null becomes "", which every caller treats as unregistered.
     */
    private static String normalizeToken(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

    /**
     * Immutable entry whose private constructor is called only from register in the static block;
     * model and texture may be null, as with "none".
     */
    public static final class Definition {
        private final String id;
        private final String displayName;
        private final Identifier modelLocation;
        private final Identifier textureLocation;
        private final String rootBoneName;
        private final String family;
        private final String requiredBase;
        private final String layout;
        private final Set<String> allowedRaces;
        private final boolean supportsVisibleWeapon;
        private final boolean supportsAccessoryTint;
        private final boolean zanpakutoDefinition;
        private final boolean selectable;

        private Definition(String id, String displayName, Identifier modelLocation, Identifier textureLocation,
                           String rootBoneName, String family, String requiredBase, String layout,
                           Set<String> allowedRaces, boolean supportsVisibleWeapon, boolean supportsAccessoryTint,
                           boolean zanpakutoDefinition, boolean selectable) {
            this.id = id;
            this.displayName = displayName;
            this.modelLocation = modelLocation;
            this.textureLocation = textureLocation;
            // Null strings become "", so the string getters never return null.
            this.rootBoneName = rootBoneName == null ? "" : rootBoneName;
            this.family = family == null ? "" : family;
            this.requiredBase = requiredBase == null ? "" : requiredBase;
            this.layout = SheatheAppearancePolicy.normalizeLayout(layout);
            // The race set is copied. An empty set means every race passes isAllowedForRace.
            this.allowedRaces = allowedRaces == null ? Set.of() : Set.copyOf(allowedRaces);
            this.supportsVisibleWeapon = supportsVisibleWeapon;
            this.supportsAccessoryTint = supportsAccessoryTint;
            this.zanpakutoDefinition = zanpakutoDefinition;
            this.selectable = selectable;
        }

        public String getId() { return id; }
        public String getDisplayName() { return displayName; }
        public Identifier getModelLocation() { return modelLocation; }
        public Identifier getTextureLocation() { return textureLocation; }
        public String getRootBoneName() { return rootBoneName; }
        public String getFamily() { return family; }
        public String getRequiredBase() { return requiredBase; }
        public String getLayout() { return layout; }
        public boolean supportsVisibleWeapon() { return supportsVisibleWeapon; }
        public boolean supportsAccessoryTint() { return supportsAccessoryTint; }
        public boolean isZanpakutoDefinition() { return zanpakutoDefinition; }
        public boolean isSelectable() { return selectable; }

        /**
         * Normalizes the caller's race before matching it against the stored set.
         */
        public boolean isAllowedForRace(String race) {
            return allowedRaces.isEmpty() || allowedRaces.contains(SheatheAppearancePolicy.normalizeRace(race));
        }

        /**
         * Race comes first, then the family rule. Greatsword needs a Shinigami with a sealed
         * greatsword; tiburon needs a tiburon weapon; katana is refused when the weapon is either
         * of those; Quincy needs a Quincy race; any other family is never allowed.
         */
        public boolean isAllowedForContext(String race, ItemStack sealedWeapon) {
            if (!isAllowedForRace(race)) return false;
            if (FAMILY_GREATSWORD.equals(family)) {
                return "shinigami".equals(SheatheAppearancePolicy.normalizeRace(race))
                        && SheatheRegistry.isSealedGreatsword(sealedWeapon);
            }
            if (FAMILY_TIBURON.equals(family)) {
                return SheatheRegistry.isTiburonSealedBase(sealedWeapon);
            }
            if (FAMILY_KATANA.equals(family)) {
                return !SheatheRegistry.isSealedGreatsword(sealedWeapon)
                        && !SheatheRegistry.isTiburonSealedBase(sealedWeapon);
            }
            return FAMILY_QUINCY.equals(family) && SheatheAppearancePolicy.isQuincyRace(race);
        }
    }
}
