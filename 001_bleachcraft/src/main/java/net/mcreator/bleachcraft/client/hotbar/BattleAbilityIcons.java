package net.mcreator.bleachcraft.client.hotbar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The battle HUD's ability icons: the manifest, move-to-icon resolution, and the tint math.
 */
public final class BattleAbilityIcons {

    /** Default icon size when the manifest names none. */
    public static final int SIZE = 24;

    /** Resource directory the icon PNGs are read from. */
    public static final String TEXTURE_ROOT = "textures/gui/battle_hud/abilities/";

    /** The icon manifest. */
    public static final String MANIFEST = "battle_hud/ability_icons.json";

    /** White, the top of the ramp and the target of the lift. */
    private static final int[] WHITE = {255, 255, 255};

    /** The aura value that makes a special icon follow the user's reiatsu. */
    public static final String AURA_REIATSU = "reiatsu";

    private BattleAbilityIcons() {
    }

    /** The tint ramp over a reiatsu colour, indexed by {@link #tone}: {@code ramp[0]} is null,
     *  then six steps from darkest to white. */
    public static int[][] ramp(final int[] reiatsu) {
        final int[] c = reiatsu;
        return new int[][]{
                null,
                {Math.round(c[0] * 0.20f + 6), Math.round(c[1] * 0.20f + 6), Math.round(c[2] * 0.20f + 6)},
                {Math.round(c[0] * 0.50f), Math.round(c[1] * 0.50f), Math.round(c[2] * 0.50f)},
                c.clone(),
                CirclePixels.mix(c, WHITE, 0.45),
                CirclePixels.mix(c, WHITE, 0.75),
                WHITE.clone(),
        };
    }

    /** One greyscale channel to its ramp tone, 1..6. */
    public static int tone(final int grey) {
        // Divides grey into 40-wide bands and clamps, e.g. grey 0 gives 1, 100 gives 3 (2.5 rounds
        // up), 255 gives 6.
        return Math.max(1, Math.min(6, (int) Math.round(grey / 40d)));
    }

    /**
     * Recolour a plain icon with its tint applied and clip it to the slot's drawn disc.
     *
     * @param plain  the icon pixels, drawn whole
     * @param tint   the greyscale tint, or null when the icon is not tinted
     * @param reiatsu the colour the tint paints; null leaves the plain pixels
     * @param liftStep 0..8 — the ease toward white, {@link #liftStep(double)}
     * @param radius the drawn disc's radius; outside it the pixel is transparent
     */
    public static int[] compose(final int[] plain, final int[] tint, final int w, final int h,
                                final int[] reiatsu, final int liftStep, final double radius) {
        final int[] out = plain.clone();
        if (tint != null && reiatsu != null) {
            final int[][] ramp = ramp(reiatsu);
            for (int i = 0; i < out.length; i++) {
                final int t = tint[i];
                // Tint pixels below half alpha keep the plain pixel; above it the output is fully
                // opaque whatever the plain alpha was.
                if ((t >>> 24) < 128) {
                    continue;
                }
                // Only the red channel of the greyscale tint is read.
                int[] col = ramp[tone(t >> 16 & 0xFF)];
                if (liftStep != 0) {
                    // At most halfway to white: liftStep 8 mixes 0.5, step 4 mixes 0.25.
                    col = CirclePixels.mix(col, WHITE, liftStep / 8.0 * 0.5);
                }
                out[i] = 0xFF_000000 | col[0] << 16 | col[1] << 8 | col[2];
            }
        }
        // Clear every pixel outside the disc.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Distance is measured from pixel centres to the image centre, e.g. a 24-wide icon
                // centres at 12.0 and pixel 0 sits at 0.5.
                if (Math.hypot(x + 0.5 - w / 2.0, y + 0.5 - h / 2.0) > radius) {
                    out[y * w + x] = 0;
                }
            }
        }
        return out;
    }

    /** The lift as a whole number of steps, quantised so nearby lifts recolour identically and
     *  share one texture. */
    public static int liftStep(final double lift) {
        // Eight steps across 0..1, e.g. lift 0.3 gives 2; lift is not clamped, so values outside
        // 0..1 give steps outside 0..8.
        return (int) Math.round(lift * 8.0);
    }

    /** One icon: a plain PNG and whatever decides its colour, found by ability id. */
    public record Icon(String id, String set, String png, String tint, String variantOf,
                       List<String> when, int frames, int ms, String slot, int size,
                       boolean special, String aura) {
        /** Whether this icon carries a tint layer to recolour by the user's reiatsu. */
        public boolean tinted() {
            return tint != null;
        }

        /** Whether this special icon's aura follows the user's reiatsu. */
        public boolean auraReiatsu() {
            return special && "reiatsu".equals(aura);
        }

        /**
         * The aura colour of a special icon: the user's reiatsu (or the fallback when it is null)
         * for a reiatsu aura, otherwise the aura's hex. Null for an icon that is not special.
         */
        public int[] auraColour(final int[] reiatsuCore) {
            if (!special) {
                return null;
            }
            if (auraReiatsu()) {
                return reiatsuCore != null ? reiatsuCore.clone() : AURA_FALLBACK.clone();
            }
            return hexRgb(aura);
        }
    }

    /**
     * Used for a reiatsu aura with no reiatsu and for any unreadable hex.
     */
    private static final int[] AURA_FALLBACK = {200, 170, 255};

    /** "#RRGGBB" to its bytes, or the fallback when a manifest ships a value this build cannot
     *  read — a mistyped colour must not crash a cast. */
    public static int[] hexRgb(final String hex) {
        // Only exactly "#" plus six hex digits parses; "#FFF" or a missing hash falls back.
        if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) {
            return AURA_FALLBACK.clone();
        }
        return new int[]{
                Integer.parseInt(hex.substring(1, 3), 16),
                Integer.parseInt(hex.substring(3, 5), 16),
                Integer.parseInt(hex.substring(5, 7), 16),
        };
    }

    /** The parsed manifest: id → icon, plus the declared aliases (ability id → icon id). */
    public static final class Library {
        private final Map<String, Icon> icons = new LinkedHashMap<>();
        private final Map<String, String> alias = new LinkedHashMap<>();
        private final Map<String, String> setColour = new LinkedHashMap<>();

        public static Library parse(final Reader json) {
            final Library lib = new Library();
            final JsonObject root = JsonParser.parseReader(json).getAsJsonObject();
            final int defaultSize = root.has("size") ? root.get("size").getAsInt() : SIZE;
            for (final var set : root.getAsJsonObject("sets").entrySet()) {
                final JsonObject s = set.getValue().getAsJsonObject();
                if (s.has("defaultColour")) {
                    lib.setColour.put(set.getKey(), s.get("defaultColour").getAsString());
                }
                for (final var e : s.getAsJsonObject("icons").entrySet()) {
                    final JsonObject o = e.getValue().getAsJsonObject();
                    final List<String> when = new ArrayList<>();
                    if (o.has("when")) {
                        final JsonElement w = o.get("when");
                        if (w.isJsonArray()) {
                            for (final JsonElement c : w.getAsJsonArray()) {
                                when.add(c.getAsString());
                            }
                        } else {
                            when.add(w.getAsString());
                        }
                    }
                    final Icon icon = new Icon(
                            e.getKey(),
                            set.getKey(),
                            o.get("png").getAsString(),
                            o.has("tint") ? o.get("tint").getAsString() : null,
                            o.has("variantOf") ? o.get("variantOf").getAsString() : null,
                            Collections.unmodifiableList(when),
                            // Frame count of the horizontal strip and milliseconds per frame.
                            o.has("frames") ? Math.max(1, o.get("frames").getAsInt()) : 1,
                            o.has("ms") ? Math.max(1, o.get("ms").getAsInt()) : 120,
                            o.has("slot") ? o.get("slot").getAsString() : null,
                            o.has("size") ? o.get("size").getAsInt() : defaultSize,
                            o.has("special") && o.get("special").getAsBoolean(),
                            o.has("aura") && !o.get("aura").isJsonNull()
                                    ? o.get("aura").getAsString() : null);
                    lib.icons.put(icon.id(), icon);
                    if (o.has("aliases")) {
                        for (final JsonElement a : o.getAsJsonArray("aliases")) {
                            // A later icon claiming the same alias overwrites the earlier mapping.
                            lib.alias.put(a.getAsString(), icon.id());
                        }
                    }
                }
            }
            return lib;
        }

        /** Every declared icon. */
        public Collection<Icon> icons() {
            return Collections.unmodifiableCollection(icons.values());
        }

        /** The declared ability-id to icon-id aliases; {@link #own} resolves through these. */
        public Map<String, String> aliases() {
            return Collections.unmodifiableMap(alias);
        }

        public Icon icon(final String id) {
            return icons.get(id);
        }

        /** The declared default colour of a set, or null. */
        public String setColour(final String set) {
            return setColour.get(set);
        }

        /** The icon id an ability draws, resolving its declared aliases; null = no art yet. */
        public String own(final String id) {
            if (id == null || id.isEmpty()) {
                return null;
            }
            // A real icon id wins over an alias of the same name.
            if (icons.containsKey(id)) {
                return id;
            }
            return alias.get(id);
        }

        /**
         * The icon an ability actually draws.
         *
         * <p>An icon may carry a {@code variantOf} and a {@code when} list: when any of its
         * conditions is present, that icon draws in place of the base it overrides.
         *
         * @param abilityId the ability id, or a manifest id
         * @param conditions the active states, tokens like {@code "shikai:2"}
         */
        public Icon resolve(final String abilityId, final Set<String> conditions) {
            final String own = own(abilityId);
            if (own == null) {
                return null;
            }
            for (final Icon v : icons.values()) {
                // Variants are tried in manifest order, so the first declared variant whose
                // condition is active wins over later ones.
                if (own.equals(v.variantOf()) && v.when().stream().anyMatch(conditions::contains)) {
                    return v;
                }
            }
            return icons.get(own);
        }

        /** The first resolvable icon among an ordered list of ability ids, or null. */
        public Icon resolveFirst(
                final Set<String> conditions, final String... candidates) {
            for (final String c : candidates) {
                final Icon icon = resolve(c, conditions);
                if (icon != null) {
                    return icon;
                }
            }
            return null;
        }
    }

    /**
     * The bare move id inside an ability string: quotes removed, trimmed, lowercased, and
     * everything up to the first colon dropped — {@code "quincy:quincy.ginto"} →
     * {@code quincy.ginto}.
     */
    public static String abilityKey(final String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
        final int colon = value.indexOf(':');
        // A trailing colon keeps the whole string, e.g. "quincy:" stays "quincy:".
        if (colon >= 0 && colon < value.length() - 1) {
            value = value.substring(colon + 1);
        }
        return value;
    }

    /**
     * A staged rail button's override id — mostly the {@code <kit>_<key>} namespace.
     * {@link BattleFormGates.Kit#NONE} gets {@code null}.
     */
    public static String railMoveId(
            final BattleFormGates.Kit kit, final BattleStagedMoveSlot slot) {
        final String key = slot.keyLabel().toLowerCase(Locale.ROOT);
        return switch (kit) {
            case VISIONARY -> "visionary_" + key;
            case EXPLODE -> "explode_" + key;
            // This kit uses fixed move names per slot instead of a kit-prefixed key.
            case DEATHDEALING -> switch (slot) {
                case R -> "gift_ball_deluxe";
                case G -> "gift_ring";
                case Z -> "gift_bad";
                case X -> "quick_gift";
                case C -> "gift_ball";
            };
            case ZANGETSU, SENBONZAKURA, HYORINMARU, NOZARASHI, SAKANADE, HOZUKIMARU, SHINSO, TIBURON, PANTERA,
                    LOS_LOBOS, TIGRE, GIRALDA, MURCIELAGO, UNDERBELLY, ZOMBIE ->
                    kit.name().toLowerCase(Locale.ROOT) + "_" + key;
            case NONE -> null;
        };
    }

    /**
     * The manifest's move token: lowercased, every non-alphanumeric run collapsed to {@code _},
     * edges trimmed — {@code "Gift Ball Deluxe"} → {@code gift_ball_deluxe}.
     */
    public static String slug(final String name) {
        if (name == null) {
            return "";
        }
        return name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_|_$", "");
    }
}
