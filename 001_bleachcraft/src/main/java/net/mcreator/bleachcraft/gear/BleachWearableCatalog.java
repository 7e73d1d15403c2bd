/*
 * Builds a fixed, registration-ordered catalog of wearable gear and compound sets once, in the
 * static initializer, and answers lookups against it. Every lookup normalizes its input (trim,
 * lowercase, strip surrounding quotes, hyphens and spaces to underscores), drops an optional gear:
 * prefix, maps aliases through ALIASES, and accepts only ids present in BY_ID. The static block
 * must register wearables before sets, because set() resolves its member names through that same
 * lookup and skips any that fail. StatBonus values add with plus and are limited with capped.
 * Callers choose which piece bonuses and active sets to add up. Card texture paths and card sizes
 * come from the id and the accessory flag.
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
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Canonical wearable registry for Bleach armor, clothing, and accessories.
 *
 * <p>This class owns normalized keys, slot rules, card metadata, bonuses, and
 * compound sets.</p>
 */
public final class BleachWearableCatalog {

    /** Prefix of canonical gear keys. */
    public static final String KEY_PREFIX = "gear:";

    /** Equipment/armor button cards are 512x512. */
    public static final int LARGE_CARD_SOURCE_SIZE = 512;

    /** Accessory cards are 64x64. */
    public static final int ACCESSORY_CARD_SOURCE_SIZE = 64;

    /**
     * Upper bounds used by StatBonus.capped, one per stat; the lower bound is always 0, so a rei
     * total of 30 becomes 25 and a negative total becomes 0.
     */
    public static final double MAX_REI_BONUS = 25.0;
    public static final double MAX_DEFENSE_BONUS = 6.0;
    public static final double MAX_ZANJUTSU_BONUS = 6.0;
    public static final double MAX_KIDO_BONUS = 6.0;
    public static final double MAX_SPEED_BONUS = 4.0;

    /**
     * Shared all-zero bonus used wherever a bonus is null; StatBonus.plus returns its receiver
     * unchanged when given this value, so adding it creates no new object.
     */
    public static final StatBonus ZERO_BONUS = new StatBonus(0, 0, 0, 0, 0);

    /**
     * Body slots a wearable can occupy; id is the lowercase token that from matches, and
     * displayName is only label text.
     */
    public enum Slot {
        HEAD("head", "Head"),
        FACE("face", "Face"),
        TORSO("torso", "Torso"),
        TORSO_OUTER("torso_outer", "Torso Outer"),
        BACK("back", "Back"),
        LEGS("legs", "Legs"),
        OUTFIT("outfit", "Outfit");

        private final String id;
        private final String displayName;

        Slot(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String id() {
            return id;
        }

        public String displayName() {
            return displayName;
        }

        /**
         * Normalizes the input the same way catalog ids are, so "Torso Outer", "torso-outer" and
         * "TORSO_OUTER" all reach TORSO_OUTER; only ids are compared, never display names, and
         * null, blank or unknown input returns null.
         */
        public static Slot from(String raw) {
            String normalized = normalizeToken(raw);
            for (Slot slot : values()) {
                if (slot.id.equals(normalized)) return slot;
            }
            return null;
        }
    }

    /**
     * Five additive stat bonuses carried by pieces and sets; every component is finite once
     * constructed.
     */
    public record StatBonus(double rei, double defense, double zanjutsu, double kido, double speed) {
        /**
         * Replaces NaN and infinities with 0 so later sums and clamps only see finite numbers; for
         * example b(Double.NaN, 1, 0, 0, 0) stores rei as 0.
         */
        public StatBonus {
            rei = finite(rei);
            defense = finite(defense);
            zanjutsu = finite(zanjutsu);
            kido = finite(kido);
            speed = finite(speed);
        }

        /**
         * Adds component by component and returns this unchanged for a null or all-zero argument,
         * so chains of plus over bonus-less pieces reuse one instance; the sum is not capped, e.g.
         * rei 5 plus rei 10 gives 15.
         */
        public StatBonus plus(StatBonus other) {
            if (other == null || other.isZero()) return this;
            return new StatBonus(
                    rei + other.rei,
                    defense + other.defense,
                    zanjutsu + other.zanjutsu,
                    kido + other.kido,
                    speed + other.speed
            );
        }

        /**
         * Clamps each component on its own to the range from zero to its MAX_ constant. Example:
         * Oetsu kimono (5,1,2,0,0) plus Oetsu hakama (0,0,1,0,1) plus the oetsu_shihakusho set
         * (10,1,2,0,1) plus the Squad 0 puffer (10,1,2,0,1) sums to rei 25, defense 3, zanjutsu 7,
         * kido 0, speed 3, and capped lowers only zanjutsu, to 6.
         */
        public StatBonus capped() {
            return new StatBonus(
                    clamp(rei, 0.0, MAX_REI_BONUS),
                    clamp(defense, 0.0, MAX_DEFENSE_BONUS),
                    clamp(zanjutsu, 0.0, MAX_ZANJUTSU_BONUS),
                    clamp(kido, 0.0, MAX_KIDO_BONUS),
                    clamp(speed, 0.0, MAX_SPEED_BONUS)
            );
        }

        /**
         * Uses exact comparison; -0.0 counts as zero because -0.0 == 0.0 holds in Java.
         */
        public boolean isZero() {
            return rei == 0.0 && defense == 0.0 && zanjutsu == 0.0 && kido == 0.0 && speed == 0.0;
        }
    }

    /**
     * One catalog entry: canonical id, slot, accessory flag, the bonus the piece gives alone, a
     * setHint bonus, and its alias tokens. Nothing in this class checks setHint against the
     * WearableSet bonuses, which are written separately in the static block; for example the
     * Gremmy pieces carry setHint (5,0,0,1,0), the same values given to the gremmy_uniform set.
     */
    public record Wearable(
            String id,
            String displayName,
            String description,
            Slot slot,
            boolean accessory,
            StatBonus pieceBonus,
            StatBonus setHint,
            Set<String> aliases
    ) {
        /**
         * Normalizes id again so that a record built directly, outside wearable(), still holds an
         * id in the form lookups produce; null text fields become empty strings and null bonuses
         * become ZERO_BONUS.
         */
        public Wearable {
            id = normalizeToken(id);
            displayName = displayName == null ? "" : displayName;
            description = description == null ? "" : description;
            // Slot is the one required field; a null slot aborts construction, and inside the
            // static block that would fail class initialization with ExceptionInInitializerError.
            if (slot == null) throw new IllegalArgumentException("Wearable slot is required for " + id);
            pieceBonus = pieceBonus == null ? ZERO_BONUS : pieceBonus;
            setHint = setHint == null ? ZERO_BONUS : setHint;
            // Copies aliases into an unmodifiable LinkedHashSet, which keeps registration order
            // and stops later changes to the caller's set from reaching the record.
            aliases = aliases == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(aliases));
        }

        /**
         * canonicalId strips this prefix off again, so get(w.key()) returns the entry for w.
         */
        public String key() {
            return KEY_PREFIX + id;
        }

        public boolean outfit() {
            return slot == Slot.OUTFIT;
        }

        /**
         * Returns the authored card texture for this wearable. Normal canonical
         * gear uses the id directly; default per-gender uniforms point at an
         * explicit male/female card while keeping one canonical identity.
         */
        public Identifier cardTexture(boolean female) {
            // Only the two academy uniform ids get a gender suffix; trainee_hakama with female
            // false resolves to bleachcraft:textures/gui/inventory/gear/trainee_hakama_male.png,
            // while every other id maps straight to its own id plus .png.
            String stem = id;
            if ("trainee_kimono".equals(id) || "trainee_hakama".equals(id)) {
                stem += female ? "_female" : "_male";
            }
            return Identifier.fromNamespaceAndPath(
                    "bleachcraft",
                    "textures/gui/inventory/gear/" + stem + ".png"
            );
        }

        /**
         * Accessories use the 64-pixel card, and everything else, outfits and back gear included,
         * uses the 512-pixel card; e.g. quincy_hat gives 64 and senjumaru_arms gives 512.
         */
        public int cardSourceSize() {
            return accessory ? ACCESSORY_CARD_SOURCE_SIZE : LARGE_CARD_SOURCE_SIZE;
        }
    }

    /**
     * A named group of canonical piece ids with one bonus that applies when all of them are worn
     * at once.
     */
    public record WearableSet(String id, Set<String> members, StatBonus bonus) {
        public WearableSet {
            id = normalizeToken(id);
            // Members arrive already resolved by set(); copying them into an unmodifiable
            // LinkedHashSet keeps their order and drops duplicates.
            members = members == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(members));
            bonus = bonus == null ? ZERO_BONUS : bonus;
        }

        /**
         * Needs every member in the collection, compared as canonical ids without the gear:
         * prefix, so callers should pass ids from canonicalId or canonicalEquippedIds; extra
         * pieces and duplicates make no difference, null gives false, and a set whose members came
         * out empty is active for any non-null collection.
         */
        public boolean active(Collection<String> equippedIds) {
            return equippedIds != null && equippedIds.containsAll(members);
        }
    }

    /**
     * Canonical id to entry, in registration order; written only by wearable() during static
     * initialization and read by every lookup.
     */
    private static final Map<String, Wearable> BY_ID = new LinkedHashMap<>();
    /**
     * Maps every accepted token, each canonical id included, to its canonical id; if a token is
     * registered twice, the last mapping stays because put overwrites.
     */
    private static final Map<String, String> ALIASES = new LinkedHashMap<>();
    /**
     * Compound sets in registration order, appended only by set().
     */
    private static final List<WearableSet> SETS = new ArrayList<>();

    private BleachWearableCatalog() {
    }

    /**
     * Returns an unmodifiable snapshot in registration order.
     */
    public static List<Wearable> all() {
        return List.copyOf(BY_ID.values());
    }

    /**
     * Accepts a raw id, an alias or a gear: key, and returns null when the token does not resolve.
     */
    public static Wearable get(String rawIdOrKey) {
        String id = canonicalId(rawIdOrKey);
        return id == null ? null : BY_ID.get(id);
    }

    /**
     * Resolves in order: normalize, strip the gear: prefix, map through ALIASES, then require a
     * BY_ID entry. Trace: " GEAR:Askin Shirt " normalizes to gear:askin_shirt, loses the prefix to
     * become askin_shirt, and the alias table maps that to askin_uniform_shirt. The prefix check
     * runs after lowercasing, so GEAR: in any case is accepted.
     */
    public static String canonicalId(String rawIdOrKey) {
        String id = normalizeToken(rawIdOrKey);
        if (id.startsWith(KEY_PREFIX)) id = id.substring(KEY_PREFIX.length());
        // Null input, blank input or a bare gear: prefix all end here as null.
        if (id.isEmpty()) return null;
        String canonical = ALIASES.getOrDefault(id, id);
        // The BY_ID check rejects unknown tokens that passed through getOrDefault unchanged.
        return BY_ID.containsKey(canonical) ? canonical : null;
    }

    public static String canonicalKey(String rawIdOrKey) {
        String id = canonicalId(rawIdOrKey);
        return id == null ? null : KEY_PREFIX + id;
    }

    /** Compound ids expand to their pieces; regular ids are one piece. */
    public static List<String> canonicalEquippedIds(String rawIdOrKey) {
        // Strips the prefix here because the compound names below are not catalog entries and
        // would fail canonicalId; e.g. gear:askin expands to the Askin shirt and pants ids.
        String normalized = normalizeToken(rawIdOrKey);
        if (normalized.startsWith(KEY_PREFIX)) {
            normalized = normalized.substring(KEY_PREFIX.length());
        }
        return switch (normalized) {
            case "askin" -> List.of("askin_uniform_shirt", "askin_uniform_pants");
            case "gremmy" -> List.of("gremmy_uniform_shirt", "gremmy_uniform_pants");
            case "bambietta" -> List.of("bambietta_uniform_shirt", "bambietta_uniform_pants");
            case "quincy_default" -> List.of("quincy_trainee_kimono", "quincy_trainee_legs");
            case "shihakusho_yayahara" -> List.of("shihakusho_yayahara_kimono", "shihakusho_yayahara_hakama");
            // Any other input resolves as a single piece, or to an empty list when it is unknown,
            // null or blank.
            default -> {
                String canonical = canonicalId(normalized);
                yield canonical == null ? List.of() : List.of(canonical);
            }
        };
    }

    /**
     * Returns null for unresolvable input, which callers must tell apart from a real slot.
     */
    public static Slot requiredSlot(String rawIdOrKey) {
        Wearable wearable = get(rawIdOrKey);
        return wearable == null ? null : wearable.slot();
    }

    /**
     * Returns false for unresolvable input instead of failing; isAccessory below behaves the same
     * way.
     */
    public static boolean isOutfit(String rawIdOrKey) {
        Wearable wearable = get(rawIdOrKey);
        return wearable != null && wearable.outfit();
    }

    public static boolean isAccessory(String rawIdOrKey) {
        Wearable wearable = get(rawIdOrKey);
        return wearable != null && wearable.accessory();
    }

    /**
     * Snapshot copy, so callers cannot add or remove sets.
     */
    public static List<WearableSet> sets() {
        return List.copyOf(SETS);
    }

    /**
     * Scans SETS in order and keeps those whose members include the resolved id; e.g.
     * quincy_trainee_kimono returns quincy_trainee and quincy_trainee_hat, and shihakusho_hakama
     * returns standard_shihakusho plus its sleeveless and open-chest pairings.
     */
    public static List<WearableSet> setsFor(String rawIdOrKey) {
        String id = canonicalId(rawIdOrKey);
        if (id == null) return List.of();
        return SETS.stream().filter(set -> set.members().contains(id)).toList();
    }

    static {
        // Uniforms. Cang Du has no set bonus.
        wearable("cangdu_uniform_shirt", "Cang Du Uniform: Shirt", "Torso gear.", Slot.TORSO, false, ZERO_BONUS, ZERO_BONUS, "cangdu_shirt", "cang_du_shirt");
        wearable("cangdu_uniform_pants", "Cang Du Uniform: Pants", "Leg gear.", Slot.LEGS, false, ZERO_BONUS, ZERO_BONUS, "cangdu_pants", "cang_du_pants");
        // Askin piece bonuses sum to rei 5, defense 1, kido 2 across shirt and pants, and the
        // askin_uniform set adds rei 5 on top when both are worn.
        wearable("askin_uniform_shirt", "Askin Uniform: Shirt", "Torso gear.", Slot.TORSO, false, b(5, 1, 0, 1, 0), b(5, 0, 0, 0, 0), "askin_shirt", "askin_torso");
        wearable("askin_uniform_pants", "Askin Uniform: Pants", "Leg gear.", Slot.LEGS, false, b(0, 0, 0, 1, 0), b(5, 0, 0, 0, 0), "askin_pants", "askin_legs");
        wearable("gremmy_uniform_shirt", "Gremmy Uniform: Shirt", "Torso gear.", Slot.TORSO, false, b(5, 0, 0, 1, 0), b(5, 0, 0, 1, 0), "gremmy_shirt", "gremmy_torso");
        wearable("gremmy_uniform_pants", "Gremmy Uniform: Pants", "Leg gear.", Slot.LEGS, false, b(0, 0, 0, 0, 1), b(5, 0, 0, 1, 0), "gremmy_pants", "gremmy_legs");
        // This entry holds one record for both genders; within this class only cardTexture takes a
        // gender flag, and it branches only for the academy trainee ids.
        wearable("bambietta_uniform_shirt", "Bambietta Uniform: Shirt", "Torso gear. Male players render the Quincy trainee gear.", Slot.TORSO, false, b(3, 0, 1, 1, 0), b(5, 0, 1, 1, 0), "bambietta_shirt", "bambietta_torso");
        wearable("bambietta_uniform_pants", "Bambietta Uniform: Pants", "Leg gear. Male players render the Quincy trainee gear.", Slot.LEGS, false, b(2, 0, 0, 1, 1), b(5, 0, 1, 1, 0), "bambietta_pants", "bambietta_legs");
        // Bazz-B pieces carry zero bonuses, and no set lists them.
        wearable("bazzb_uniform_shirt", "Bazz-B Uniform: Shirt", "Torso gear.", Slot.TORSO, false, ZERO_BONUS, ZERO_BONUS);
        wearable("bazzb_uniform_pants", "Bazz-B Uniform: Pants", "Leg gear.", Slot.LEGS, false, ZERO_BONUS, ZERO_BONUS);
        wearable("lillebarro_uniform_shirt", "Lille Barro Uniform: Shirt", "Torso gear.", Slot.TORSO, false, b(5, 0, 0, 2, 0), b(5, 0, 0, 1, 0), "lillebarro_shirt", "lillebarro_torso");
        wearable("lillebarro_uniform_pants", "Lille Barro Uniform: Pants", "Leg gear.", Slot.LEGS, false, b(0, 0, 0, 1, 1), b(5, 0, 0, 1, 0), "lillebarro_pants", "lillebarro_legs");
        wearable("najahkoop_uniform_shirt", "Najahkoop Uniform: Shirt", "Torso gear.", Slot.TORSO, false, b(5, 0, 0, 1, 1), b(5, 0, 0, 1, 0), "najahkoop_shirt", "najahkoop_torso");
        wearable("najahkoop_uniform_pants", "Najahkoop Uniform: Pants", "Leg gear.", Slot.LEGS, false, b(0, 0, 0, 1, 1), b(5, 0, 0, 1, 0), "najahkoop_pants", "najahkoop_legs");
        wearable("uryu_uniform_shirt", "Uryu Uniform: Shirt", "Torso gear.", Slot.TORSO, false, b(5, 0, 0, 2, 0), b(5, 0, 0, 1, 1), "uryu_shirt", "uryu_torso");
        wearable("uryu_uniform_pants", "Uryu Uniform: Pants", "Leg gear.", Slot.LEGS, false, b(0, 0, 0, 0, 1), b(5, 0, 0, 1, 1), "uryu_pants", "uryu_legs");

        // Shinigami / Academy / Quincy trainee gear.
        wearable("shihakusho_kimono", "Shihakusho Kimono: Standard", "Torso gear.", Slot.TORSO, false, b(0, 1, 0, 0, 0), b(0, 0, 1, 0, 0));
        wearable("shihakusho_hakama", "Shihakusho Hakama: Standard", "Leg gear.", Slot.LEGS, false, b(0, 0, 0, 0, 1), b(0, 0, 1, 0, 0));
        wearable("shihakusho_sleeveless", "Shihakusho Kimono: Sleeveless", "Torso gear.", Slot.TORSO, false, b(0, 0, 2, 0, 0), b(0, 0, 0, 0, 1));
        wearable("shihakusho_open_chest", "Shihakusho Kimono: Open Chest", "Torso gear.", Slot.TORSO, false, b(0, 0, 1, 0, 1), b(5, 0, 0, 0, 0));
        wearable("shihakusho_soifon_kimono", "Shihakusho Kimono: Soifon", "Torso gear.", Slot.TORSO, false, b(0, 0, 1, 0, 1), b(0, 0, 0, 0, 1), "soifon_shihakusho_kimono");
        wearable("shihakusho_soifon_hakama", "Shihakusho Hakama: Soifon", "Leg gear.", Slot.LEGS, false, b(0, 0, 0, 0, 1), b(0, 0, 0, 0, 1), "soifon_shihakusho_hakama");
        wearable("shihakusho_yayahara_kimono", "Shihakusho Kimono: Yayahara", "Torso gear.", Slot.TORSO, false, b(0, 0, 0, 2, 0), b(5, 0, 0, 0, 0), "yayahara_shihakusho_kimono");
        wearable("shihakusho_yayahara_hakama", "Shihakusho Hakama: Yayahara", "Leg gear.", Slot.LEGS, false, b(0, 0, 0, 0, 1), b(5, 0, 0, 0, 0), "yayahara_shihakusho_hakama");
        wearable("shihakusho_oetsu_kimono", "Shihakusho Kimono: Oetsu", "Legendary torso gear.", Slot.TORSO, false, b(5, 1, 2, 0, 0), b(10, 1, 2, 0, 1), "oetsu_shihakusho_kimono");
        wearable("shihakusho_oetsu_hakama", "Shihakusho Hakama: Oetsu", "Legendary leg gear.", Slot.LEGS, false, b(0, 0, 1, 0, 1), b(10, 1, 2, 0, 1), "oetsu_shihakusho_hakama");
        // trainee_kimono and trainee_hakama are the two ids that cardTexture gives gendered card
        // files.
        wearable("trainee_kimono", "Academy Kimono: Trainee", "Torso gear.", Slot.TORSO, false, b(0, 0, 1, 0, 0), b(5, 0, 0, 0, 0));
        wearable("trainee_hakama", "Academy Hakama: Trainee", "Leg gear.", Slot.LEGS, false, b(0, 0, 0, 0, 1), b(5, 0, 0, 0, 0));
        // These two pieces are what canonicalEquippedIds yields for the compound name
        // quincy_default.
        wearable("quincy_trainee_kimono", "Quincy Uniform: Trainee", "Torso gear.", Slot.TORSO, false, b(0, 0, 0, 1, 0), b(5, 0, 0, 0, 0));
        wearable("quincy_trainee_legs", "Quincy Uniform Pants: Trainee", "Leg gear.", Slot.LEGS, false, b(0, 0, 0, 0, 1), b(5, 0, 0, 0, 0));

        // shihakusho_set is a single OUTFIT entry with its own piece bonus, separate from the
        // two-piece standard_shihakusho set built from the kimono and hakama.
        wearable("shihakusho_set", "Shihakusho Set: Standard", "Full shihakusho outfit.", Slot.OUTFIT, false, b(0, 1, 1, 0, 1), ZERO_BONUS);
        wearable("royal_ichigo_outfit", "Royal Ichigo Outfit", "Full shihakusho outfit.", Slot.OUTFIT, false, ZERO_BONUS, ZERO_BONUS);
        wearable("renji_halloween_outfit", "Renji Halloween Outfit", "Full Halloween costume outfit.", Slot.OUTFIT, false, ZERO_BONUS, ZERO_BONUS, "renji_halloween");
        wearable("uryu_vampire_costume", "Uryu Vampire Costume", "Full Halloween costume outfit.", Slot.OUTFIT, false, ZERO_BONUS, ZERO_BONUS, "uryu_vampire", "uryu_halloween_outfit");
        wearable("gin_halloween_outfit", "Gin Halloween Outfit", "Full Halloween costume outfit.", Slot.OUTFIT, false, ZERO_BONUS, ZERO_BONUS, "gin_halloween");
        wearable("grimmjow_halloween_outfit", "Grimmjow Halloween Outfit", "Full Halloween costume outfit.", Slot.OUTFIT, false, ZERO_BONUS, ZERO_BONUS, "grimmjow_halloween");

        // Released-form cosmetic outfits.
        wearable("res_grimmjow", "Resurreccion Outfit: Pantera", "Full released-form costume outfit.", Slot.OUTFIT, false, ZERO_BONUS, ZERO_BONUS, "pantera_outfit");
        wearable("res_starrk", "Resurreccion Outfit: Los Lobos", "Full released-form costume outfit.", Slot.OUTFIT, false, ZERO_BONUS, ZERO_BONUS, "los_lobos_outfit");
        wearable("res_harribel", "Resurreccion Outfit: Tiburon", "Full released-form costume outfit.", Slot.OUTFIT, false, ZERO_BONUS, ZERO_BONUS, "tiburon_outfit");

        // Quincy hat and captain cloaks.
        wearable("quincy_hat", "Quincy Hat: Standard", "Head gear.", Slot.HEAD, true, b(0, 0, 0, 1, 0), b(0, 0, 0, 1, 0));
        // Captain cloaks use the TORSO_OUTER slot rather than TORSO, and no set lists any of them.
        wearable("fifth_div_captain", "Captain Cloak: 5th Division", "Torso outer gear.", Slot.TORSO_OUTER, false, b(0, 1, 0, 2, 0), ZERO_BONUS);
        wearable("sixth_div_captain", "Captain Cloak: 6th Division", "Torso outer gear.", Slot.TORSO_OUTER, false, b(0, 1, 2, 0, 0), ZERO_BONUS);
        wearable("eleventh_div_captain", "Captain Cloak: 11th Division", "Torso outer gear.", Slot.TORSO_OUTER, false, ZERO_BONUS, ZERO_BONUS);

        wearable("clothing_urahara_master_shirt", "Urahara Master Clothing: Shirt", "Torso gear.", Slot.TORSO, false, ZERO_BONUS, ZERO_BONUS, "urahara_shirt", "urahara_master_shirt");
        wearable("clothing_urahara_master_jacket", "Urahara Master Clothing: Jacket", "Torso outer gear.", Slot.TORSO_OUTER, false, ZERO_BONUS, ZERO_BONUS, "urahara_jacket", "urahara_master_jacket");
        wearable("clothing_urahara_master_pants", "Urahara Master Clothing: Pants", "Leg gear.", Slot.LEGS, false, ZERO_BONUS, ZERO_BONUS, "urahara_pants", "urahara_master_pants");
        wearable("floral_shirt_blue", "Floral Shirt: Blue", "Torso gear.", Slot.TORSO, false, ZERO_BONUS, ZERO_BONUS);
        wearable("floral_shirt_green", "Floral Shirt: Green", "Torso gear.", Slot.TORSO, false, ZERO_BONUS, ZERO_BONUS);
        wearable("floral_shirt_purple", "Floral Shirt: Purple", "Torso gear.", Slot.TORSO, false, ZERO_BONUS, ZERO_BONUS);
        wearable("floral_shirt_grey", "Floral Shirt: Grey", "Torso gear.", Slot.TORSO, false, ZERO_BONUS, ZERO_BONUS, "floral_shirt_gray");
        wearable("black_trousers", "Black Trousers", "Leg gear.", Slot.LEGS, false, ZERO_BONUS, ZERO_BONUS);

        // Worked total for the full Aizen set: shirt (5,1,0,2,0), pants (0,0,0,1,1), eyepatch
        // (5,1,0,2,0) and the aizen_sealed bonus (10,1,0,2,0) sum to rei 20, defense 3, kido 7,
        // speed 1, and capped lowers kido to 6.
        wearable("clothing_aizen_sealed_shirt", "Aizen Sealed Clothing: Shirt", "Legendary torso gear.", Slot.TORSO, false, b(5, 1, 0, 2, 0), b(10, 1, 0, 2, 0), "aizen_shirt", "aizen_torso", "aizen_sealed_shirt", "aizen_sealed_torso");
        wearable("clothing_aizen_sealed_pants", "Aizen Sealed Clothing: Pants", "Legendary leg gear.", Slot.LEGS, false, b(0, 0, 0, 1, 1), b(10, 1, 0, 2, 0), "aizen_pants", "aizen_legs", "aizen_sealed_pants", "aizen_sealed_legs");
        // The eyepatch is a FACE-slot accessory, so it uses the 64-pixel card, yet it is still one
        // of the three members aizen_sealed requires.
        wearable("clothing_aizen_eyepatch", "Aizen Eyepatch", "Legendary face gear.", Slot.FACE, true, b(5, 1, 0, 2, 0), b(10, 1, 0, 2, 0), "aizen_eyepatch");

        wearable("clothing_ryuken_master_shirt", "Ryuken Master Clothing: Shirt", "Torso gear.", Slot.TORSO, false, b(5, 0, 0, 2, 0), b(5, 0, 0, 1, 0), "ryuken_shirt", "ryuken_torso", "ryuken_master_shirt", "ryuken_master_torso");
        wearable("clothing_ryuken_master_jacket", "Ryuken Master Clothing: Jacket", "Torso outer gear.", Slot.TORSO_OUTER, false, b(5, 1, 0, 1, 0), b(5, 0, 0, 1, 0), "ryuken_jacket", "ryuken_master_jacket");
        wearable("clothing_ryuken_master_pants", "Ryuken Master Clothing: Pants", "Leg gear.", Slot.LEGS, false, b(0, 0, 0, 0, 1), b(5, 0, 0, 1, 0), "ryuken_pants", "ryuken_legs", "ryuken_master_pants", "ryuken_master_legs");
        // Its rei of 10 is twice that of any other single piece, and since no set lists it, the
        // bonus comes only from the piece itself.
        wearable("oetsu_puffer_squad0", "Oetsu Puffer: Squad 0", "Legendary torso outer gear.", Slot.TORSO_OUTER, false, b(10, 1, 2, 0, 1), ZERO_BONUS, "oetsu_puffer", "oetsu_puffer_squad_zero");
        wearable("clothing_white_puffer", "White Puffer", "Torso outer gear.", Slot.TORSO_OUTER, false, b(5, 1, 0, 0, 0), ZERO_BONUS, "white_puffer");

        // Aliases are normalized on registration, and an alias equal to the canonical id is not
        // stored.
        wearable("clothing_white_bandana", "White Bandana", "Head gear.", Slot.HEAD, true, b(0, 0, 0, 0, 1), ZERO_BONUS, "bandana", "white_bandana", "clothing_bandana");
        wearable("clothing_oetsu_glasses", "Oetsu Glasses", "Face gear.", Slot.FACE, true, b(0, 0, 0, 1, 0), ZERO_BONUS, "oetsu_glasses", "glasses_oetsu", "clothing_glasses_oetsu");
        wearable("clothing_goggles_najahkoop", "Najahkoop Goggles", "Face gear.", Slot.FACE, true, b(0, 0, 0, 1, 0), ZERO_BONUS, "najahkoop_goggles", "goggles_najahkoop");
        wearable("clothing_goggles_tosen", "Tosen Goggles", "Face gear.", Slot.FACE, true, b(0, 0, 0, 1, 0), ZERO_BONUS, "tosen_goggles", "goggles_tosen");
        wearable("hat_shunsui", "Shunsui Hat", "Head gear.", Slot.HEAD, true, ZERO_BONUS, ZERO_BONUS);
        wearable("hat_rukia_headscarf", "Rukia Headscarf", "Head gear.", Slot.HEAD, true, ZERO_BONUS, ZERO_BONUS);
        wearable("hat_mask_masculine", "Mask de Masculine Mask", "Head gear.", Slot.HEAD, true, ZERO_BONUS, ZERO_BONUS);
        // Each of several spellings gets its own ALIASES entry pointing at hat_kisuke.
        wearable("hat_kisuke", "Kisuke Hat", "Head gear.", Slot.HEAD, true, ZERO_BONUS, ZERO_BONUS, "clothing_hat_urahara", "urahara_hat", "hat_urahara");
        // The only entry in the BACK slot; it is not an accessory, so it uses the 512-pixel card.
        wearable("senjumaru_arms", "Senjumaru Arms", "Back gear.", Slot.BACK, false, ZERO_BONUS, ZERO_BONUS);

        wearable("arrancar_garb_starrk_torso", "Arrancar Garb: Starrk Torso", "Torso gear.", Slot.TORSO, false, b(5, 0, 0, 1, 0), b(0, 0, 0, 1, 0), "starrk_torso", "starrk_garb_torso");
        wearable("arrancar_garb_starrk_pants", "Arrancar Garb: Starrk Pants", "Leg gear.", Slot.LEGS, false, b(0, 0, 0, 0, 1), b(0, 0, 0, 1, 0), "starrk_pants", "starrk_garb_pants");
        wearable("arrancar_garb_harribel_torso", "Arrancar Garb: Harribel Torso", "Torso gear.", Slot.TORSO, false, b(0, 1, 0, 1, 0), b(5, 0, 0, 0, 0), "harribel_torso", "harribel_garb_torso");
        wearable("arrancar_garb_harribel_pants", "Arrancar Garb: Harribel Pants", "Leg gear.", Slot.LEGS, false, b(0, 0, 0, 0, 1), b(5, 0, 0, 0, 0), "harribel_pants", "harribel_garb_pants");
        wearable("arrancar_garb_grimmjow_torso", "Arrancar Garb: Grimmjow Torso", "Torso gear.", Slot.TORSO, false, b(0, 0, 2, 0, 0), b(0, 0, 1, 0, 0), "grimmjow_torso", "grimmjow_garb_torso");
        wearable("arrancar_garb_grimmjow_pants", "Arrancar Garb: Grimmjow Pants", "Leg gear.", Slot.LEGS, false, b(0, 0, 0, 0, 1), b(0, 0, 1, 0, 0), "grimmjow_pants", "grimmjow_garb_pants");
        wearable("clothing_shinji_shirt", "Shinji Clothing: Shirt", "Torso gear.", Slot.TORSO, false, b(0, 0, 0, 1, 0), b(0, 0, 0, 1, 0), "shinji_shirt");
        wearable("clothing_shinji_jacket", "Shinji Clothing: Jacket", "Torso outer gear.", Slot.TORSO_OUTER, false, b(0, 0, 0, 1, 1), b(0, 0, 0, 1, 0), "shinji_jacket");
        // With the jacket, these form the three-piece shinji_clothing set, and wearing only shirt
        // and pants does not activate it.
        wearable("clothing_shinji_pants", "Shinji Clothing: Pants", "Leg gear.", Slot.LEGS, false, b(0,0,0,0,1), b(0,0,0,1,0), "shinji_pants");

        // Compound sets.
        set("urahara_master", ZERO_BONUS, "clothing_urahara_master_shirt", "clothing_urahara_master_pants", "clothing_urahara_master_jacket");
        set("academy", b(5, 0, 0, 0, 0), "trainee_kimono", "trainee_hakama");
        set("standard_shihakusho", b(0, 0, 1, 0, 0), "shihakusho_kimono", "shihakusho_hakama");
        // Sleeveless and open-chest kimonos form a set with any shihakusho hakama.
        String[] shihakushoLegs = {"shihakusho_hakama", "shihakusho_soifon_hakama", "shihakusho_yayahara_hakama", "shihakusho_oetsu_hakama"};
        // Builds two sets per hakama, eight in all, with ids such as
        // sleeveless_shihakusho_oetsu_hakama; a hakama id that did not resolve would be skipped by
        // set(), leaving a one-member set.
        for (String legs : shihakushoLegs) {
            set("sleeveless_" + legs, b(0, 0, 0, 0, 1), "shihakusho_sleeveless", legs);
            set("open_chest_" + legs, b(5, 0, 0, 0, 0), "shihakusho_open_chest", legs);
        }
        set("soifon_shihakusho", b(0, 0, 0, 0, 1), "shihakusho_soifon_kimono", "shihakusho_soifon_hakama");
        set("yayahara_shihakusho", b(5, 0, 0, 0, 0), "shihakusho_yayahara_kimono", "shihakusho_yayahara_hakama");
        set("shinji_clothing", b(0, 0, 0, 1, 0), "clothing_shinji_shirt", "clothing_shinji_pants", "clothing_shinji_jacket");
        set("oetsu_shihakusho", b(10, 1, 2, 0, 1), "shihakusho_oetsu_kimono", "shihakusho_oetsu_hakama");
        // The Quincy hat adds a second set on top of the trainee uniform.
        set("quincy_trainee", b(5, 0, 0, 0, 0), "quincy_trainee_kimono", "quincy_trainee_legs");
        set("quincy_trainee_hat", b(0, 0, 0, 1, 0), "quincy_trainee_kimono", "quincy_trainee_legs", "quincy_hat");

        // Character uniforms and garbs.
        set("askin_uniform", b(5, 0, 0, 0, 0), "askin_uniform_shirt", "askin_uniform_pants");
        set("gremmy_uniform", b(5, 0, 0, 1, 0), "gremmy_uniform_shirt", "gremmy_uniform_pants");
        set("bambietta_uniform", b(5, 0, 1, 1, 0), "bambietta_uniform_shirt", "bambietta_uniform_pants");
        set("lillebarro_uniform", b(5, 0, 0, 1, 0), "lillebarro_uniform_shirt", "lillebarro_uniform_pants");
        set("najahkoop_uniform", b(5, 0, 0, 1, 0), "najahkoop_uniform_shirt", "najahkoop_uniform_pants");
        set("uryu_uniform", b(5, 0, 0, 1, 1), "uryu_uniform_shirt", "uryu_uniform_pants");
        set("aizen_sealed", b(10, 1, 0, 2, 0), "clothing_aizen_sealed_shirt", "clothing_aizen_sealed_pants", "clothing_aizen_eyepatch");
        set("ryuken_master", b(5, 0, 0, 1, 0), "clothing_ryuken_master_shirt", "clothing_ryuken_master_pants", "clothing_ryuken_master_jacket");
        set("starrk_garb", b(0, 0, 0, 1, 0), "arrancar_garb_starrk_torso", "arrancar_garb_starrk_pants");
        set("harribel_garb", b(5, 0, 0, 0, 0), "arrancar_garb_harribel_torso", "arrancar_garb_harribel_pants");
        set("grimmjow_garb", b(0, 0, 1, 0, 0), "arrancar_garb_grimmjow_torso", "arrancar_garb_grimmjow_pants");
    }

    /**
     * Registers one entry: normalizes the id and aliases, drops blank aliases and any equal to the
     * id, then writes BY_ID and ALIASES. A repeated id replaces the earlier Wearable, and an alias
     * shared by two entries points at whichever was registered last.
     */
    private static void wearable(String id, String displayName, String description, Slot slot, boolean accessory,
                                 StatBonus pieceBonus, StatBonus setHint, String... aliases) {
        String canonical = normalizeToken(id);
        LinkedHashSet<String> normalizedAliases = new LinkedHashSet<>();
        if (aliases != null) {
            for (String alias : aliases) {
                String normalized = normalizeToken(alias);
                if (!normalized.isEmpty() && !normalized.equals(canonical)) normalizedAliases.add(normalized);
            }
        }
        Wearable wearable = new Wearable(canonical, displayName, description, slot, accessory, pieceBonus, setHint, normalizedAliases);
        BY_ID.put(canonical, wearable);
        // Mapping the id to itself keeps it resolving to its own entry even if an earlier entry
        // listed the same token as an alias, since getOrDefault would otherwise find that older
        // mapping.
        ALIASES.put(canonical, canonical);
        for (String alias : normalizedAliases) ALIASES.put(alias, canonical);
    }

    /**
     * Resolves each member through canonicalId, so members may be given as aliases or keys;
     * unknown members are skipped without error, which is why every set() call in the static block
     * comes after the wearable() calls.
     */
    private static void set(String id, StatBonus bonus, String... members) {
        LinkedHashSet<String> canonicalMembers = new LinkedHashSet<>();
        if (members != null) {
            for (String member : members) {
                String canonical = canonicalId(member);
                if (canonical != null) canonicalMembers.add(canonical);
            }
        }
        // The set id is normalized by the WearableSet constructor, not here.
        SETS.add(new WearableSet(id, canonicalMembers, bonus));
    }

    private static StatBonus b(double rei, double defense, double zanjutsu, double kido, double speed) {
        return new StatBonus(rei, defense, zanjutsu, kido, speed);
    }

    /**
     * Token form shared by every lookup. Trace: the input "Floral Shirt-Gray" wrapped in double
     * quotes trims and lowercases with the quotes kept, loses the quote pair, and becomes
     * floral_shirt_gray, which ALIASES maps to floral_shirt_grey.
     */
    private static String normalizeToken(String raw) {
        if (raw == null) return "";
        String value = raw.trim().toLowerCase(Locale.ROOT);
        // Strip any number of surrounding double-quote pairs.
        while (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        // Only hyphens and spaces become underscores, one for one, so two spaces in a row give two
        // underscores and will not match a catalog id; other punctuation, such as the colon in
        // gear:, stays.
        return value.replace('-', '_').replace(' ', '_');
    }

    /**
     * Maps NaN and infinities to 0 for the StatBonus constructor.
     */
    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    /**
     * Checks the minimum first, then the upper cap; with a minimum of zero, a negative total
     * becomes 0, and 7 against a maximum of 6 becomes 6.
     */
    private static double clamp(double value, double minimum, double maximum) {
        if (value < minimum) return minimum;
        return Math.min(value, maximum);
    }
}
