/*
 * Defines the appearance-editor tabs, each tied to a camera framing, and groups them into
 * categories. It picks which categories a race sees and remaps a tab when the race changes.
 * forRace builds the category list, and categoryOf and reconcile rebuild that list on every call
 * to locate or substitute a tab. Race strings are trimmed and lower-cased, and null counts as an
 * empty race.
 */
package net.mcreator.bleachcraft.client.customization;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CustomizationSections {
    /**
     * Each tab carries a display title and the framing used to preview it. A tab may sit in more
     * than one category: SHEATHE is in both weapon categories.
     */
    public enum Tab {
        GENDER("Body Frame", Framing.BODY),
        SKIN("Skin Color & Tone", Framing.BUST),
        HAIR("Primary Hair", Framing.HEAD),
        HAIR_COLOR("Hair Color", Framing.HEAD),
        HAIR2("Secondary Hair", Framing.HEAD),
        HAIR2_COLOR("Hair 2 Color", Framing.HEAD),
        EYES("Eye Style", Framing.FACE),
        EYE_COLOR("Eye Color", Framing.FACE),
        FACE("Nose & Mouth", Framing.FACE),
        MARKINGS("Face Markings", Framing.FACE),
        REIATSU("Reiatsu Color", Framing.BUST),
        ZANPAKUTO("Zanpakuto", Framing.BODY),
        SPIRIT_WEAPON("Spirit Weapon", Framing.BODY),
        SHEATHE("Sheathe", Framing.BODY),
        HOLLOW_MASK("Mask Fragment", Framing.HEAD),
        HOLLOW_HOLE("Hollow Hole", Framing.BUST);

        private final String title;
        private final Framing framing;

        Tab(String title, Framing framing) {
            this.title = title;
            this.framing = framing;
        }

        public String title() {
            return title;
        }

        public Framing framing() {
            return framing;
        }
    }

    /**
     * Holds separate zoom and focus pairs for the main preview and for tiles; zoom and tileZoom
     * both rise from BODY to FACE.
     */
    public enum Framing {
        BODY(1.0F, 0.0F, 1.0F, 0.0F),
        BUST(2.5F, 0.66F, 2.28F, 0.37F),
        HEAD(4.0F, 0.9F, 5.98F, 0.9F),
        FACE(6.0F, 0.8F, 8.8F, 0.95F);

        private final float zoom;
        private final float focus;
        private final float tileZoom;
        private final float tileFocus;

        Framing(float zoom, float focus, float tileZoom, float tileFocus) {
            this.zoom = zoom;
            this.focus = focus;
            this.tileZoom = tileZoom;
            this.tileFocus = tileFocus;
        }

        public float tileZoom() {
            return tileZoom;
        }

        public float tileFocus() {
            return tileFocus;
        }

        public float zoom() {
            return zoom;
        }

        public float focus() {
            return focus;
        }
    }

    public record Category(String id, String label, List<Tab> tabs) {
        /**
         * Copying makes the category's list immutable even if the caller's list changes, and
         * List.copyOf rejects null tabs.
         */
        public Category {
            tabs = List.copyOf(tabs);
        }
    }

    private static final Category BODY = new Category(
            "body", "Body", List.of(Tab.GENDER, Tab.SKIN));
    private static final Category HEAD_HAIR = new Category(
            "hair", "Head & Hair", List.of(Tab.HAIR, Tab.HAIR_COLOR, Tab.HAIR2, Tab.HAIR2_COLOR)
    );
    private static final Category FACE = new Category(
            "face", "Facial Features", List.of(Tab.EYES, Tab.EYE_COLOR, Tab.FACE, Tab.MARKINGS)
    );
    private static final Category SPIRIT = new Category(
            "spirit", "Reiatsu", List.of(Tab.REIATSU)
    );
    private static final Category HOLLOW = new Category(
            "hollow", "Hollow", List.of(Tab.HOLLOW_MASK, Tab.HOLLOW_HOLE)
    );
    private static final Category WEAPON = new Category(
            "weapon", "Weapon", List.of(Tab.ZANPAKUTO, Tab.SHEATHE)
    );
    /**
     * Shares the id "weapon" with WEAPON, which lets reconcile map ZANPAKUTO to SPIRIT_WEAPON for
     * a quincy.
     */
    private static final Category QUINCY_WEAPON = new Category(
            "weapon", "Weapon", List.of(Tab.SPIRIT_WEAPON, Tab.SHEATHE)
    );
    /**
     * This order drives reconcile's fallback search, so the first listed category containing a tab
     * decides which id is matched.
     */
    private static final List<Category> ALL_CATEGORIES = List.of(
            BODY, HEAD_HAIR, FACE, HOLLOW, SPIRIT, WEAPON, QUINCY_WEAPON
    );
    private static final List<String> ZANPAKUTO_RACES = List.of(
            "shinigami", "hollow", "arrancar");

    private CustomizationSections() {
    }

    /**
     * BODY, HEAD_HAIR, FACE and SPIRIT are always present. Quincy is tested first because
     * hasWeaponSection is also true for "quincy", and only one weapon category may appear. "
     * Arrancar " yields six categories with HOLLOW before SPIRIT; an unlisted race such as "human"
     * yields four.
     */
    public static List<Category> forRace(String race) {
        List<Category> sections = new ArrayList<>(List.of(BODY, HEAD_HAIR, FACE));
        if (isArrancar(race)) {
            sections.add(HOLLOW);
        }
        sections.add(SPIRIT);
        if (isQuincy(race)) {
            sections.add(QUINCY_WEAPON);
        } else if (hasWeaponSection(race)) {
            sections.add(WEAPON);
        }
        return List.copyOf(sections);
    }

    public static boolean hasWeaponSection(String race) {
        String normalizedRace = normalizeRace(race);

        return ZANPAKUTO_RACES.contains(normalizedRace) || "quincy".equals(normalizedRace);
    }

    /**
     * This is a substring test, unlike the exact match in hasWeaponSection, so a race string
     * merely containing "arrancar" gets HOLLOW but no WEAPON.
     */
    public static boolean isArrancar(String race) {
        return normalizeRace(race).contains("arrancar");
    }

    public static boolean isQuincy(String race) {
        return "quincy".equals(normalizeRace(race));
    }

    /**
     * Returns the first visible category holding the tab, or BODY when none does, so the result is
     * never null.
     */
    public static Category categoryOf(String race, Tab tab) {
        List<Category> grid = forRace(race);

        for (Category section : grid) {
            if (section.tabs().contains(tab)) {
                return section;
            }
        }
        return grid.getFirst();
    }

    /**
     * A null tab maps to GENDER. Example: ZANPAKUTO for "quincy" is absent from the grid; WEAPON
     * holds it with id "weapon", QUINCY_WEAPON matches that id, so SPIRIT_WEAPON is returned.
     */
    public static Tab reconcile(String race, Tab tab) {
        List<Category> grid = forRace(race);

        if (tab == null) {
            return grid.getFirst().tabs().getFirst();
        }
        for (Category section : grid) {
            if (section.tabs().contains(tab)) {
                return tab;
            }
        }
        // The tab is not available for this race: fall back to the first tab of a visible category with the same id
        for (Category section : ALL_CATEGORIES) {
            if (!section.tabs().contains(tab)) {
                continue;
            }
            for (Category survivor : grid) {
                if (survivor.id().equals(section.id())) {
                    return survivor.tabs().getFirst();
                }
            }
        }
        // Reached when no visible category shares an id with the tab, e.g. HOLLOW_MASK for a
        // shinigami.
        return grid.getFirst().tabs().getFirst();
    }

    private static String normalizeRace(String race) {
        // Locale.ROOT keeps lower-casing independent of the user's locale, so matches against the
        // lower-case race literals are stable.
        return race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
    }
}
