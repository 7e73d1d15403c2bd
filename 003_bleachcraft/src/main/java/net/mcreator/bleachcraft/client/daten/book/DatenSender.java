package net.mcreator.bleachcraft.client.daten.book;

import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The originator of a dispatch: a display name plus the short key of the seal drawn for it
 * ({@link DatenSprites}'s {@code sender_*}).
 *
 * <p>Holds the chapter's known originators and a fallback for everything else.
 *
 * @param name      full originator line
 * @param shortName shorter form of the originator, e.g. "Jagdarmee" rather than the full name
 * @param mark      sprite name of the seal, or a single letter when there is no seal
 */
public record DatenSender(String name, String shortName, String mark) {

    /**
     * Nulls are folded here so every instance has non-null fields: an empty short name falls back
     * to the full name, and an empty mark becomes the letter "J".
     */
    public DatenSender {
        name = name == null ? "" : name;
        // This runs after the name is normalised, so a null name with a null short name yields ""
        // for both rather than null.
        shortName = shortName == null || shortName.isEmpty() ? name : shortName;
        mark = mark == null || mark.isEmpty() ? "J" : mark;
    }

    /** The chapter's known originators. */
    private static final Map<String, DatenSender> KNOWN = Map.ofEntries(
            Map.entry("jagdarmee", new DatenSender("Jagdarmee Command", "Jagdarmee", "sender_jagdarmee")),
            Map.entry("brandt", new DatenSender("Feldwebel Brandt", "Jagdarmee", "sender_brandt")),
            Map.entry("berenice", new DatenSender("Sternritter Q - Berenice", "Sternritter Q", "sender_berenice")),
            Map.entry("schutzstaffel", new DatenSender("Schutzstaffel", "Schutzstaffel", "sender_schutzstaffel")),
            Map.entry("kaiser", new DatenSender("His Majesty's Will", "His Majesty", "cross")),
            Map.entry("sternritter_e", new DatenSender("Sternritter E - Bambietta", "Sternritter E",
                    "sender_sternritter_e")),
            Map.entry("sternritter_t", new DatenSender("Sternritter T - Candice", "Sternritter T",
                    "sender_sternritter_t")),
            Map.entry("sternritter_g", new DatenSender("Sternritter G - Liltotto", "Sternritter G",
                    "sender_sternritter_g")),
            Map.entry("sternritter_d", new DatenSender("Sternritter D - Askin", "Sternritter D",
                    "sender_sternritter_d")),
            Map.entry("sternritter_j", new DatenSender("Sternritter J - Quilge", "Sternritter J",
                    "sender_sternritter_j")),
            Map.entry("sternritter_b", new DatenSender("Sternritter B - Haschwalth", "Sternritter B",
                    "sender_sternritter_b"))
    );

    /**
     * A known originator, or the unmarked fallback: the key, capitalised, with its own first letter
     * as the mark.
     */
    public static DatenSender of(@Nullable String issuedBy) {
        // Lookup goes through id() so "Brandt", " brandt " and "order.bleachcraft.sender.brandt"
        // all find the same entry.
        String key = id(issuedBy);
        DatenSender known = KNOWN.get(key);
        if (known != null) {
            return known;
        }
        // The fallback for an unknown key capitalises only the first letter and turns underscores
        // into spaces, e.g. "hollow_king" gives "Hollow king" with mark "H". A null or blank
        // sender becomes "Jagdarmee Command".
        String name = key.isEmpty()
                ? "Jagdarmee Command"
                : Character.toUpperCase(key.charAt(0)) + key.substring(1).replace('_', ' ');
        // name is never empty here, because an empty key was replaced above, so substring(0, 1)
        // always has a character to take.
        return new DatenSender(name, name, name.substring(0, 1).toUpperCase(Locale.ROOT));
    }

    /**
     * Resolve with a translated display name in hand. A known originator keeps its short name and
     * mark; an unknown one takes both from the translation. A missing translation, or one equal to
     * the key itself, leaves the base result.
     */
    public static DatenSender of(@Nullable String issuedBy, @Nullable String originDisplay) {
        DatenSender base = of(issuedBy);
        // The comparison is with the raw issuedBy, not the normalised key. A translation layer
        // that echoes back its untranslated key therefore falls through to the base result.
        if (originDisplay == null || originDisplay.isEmpty() || originDisplay.equals(issuedBy)) {
            return base;
        }
        // Known senders keep their drawn seal even when renamed. Unknown ones get a one-letter
        // mark from the translated text, e.g. "Wandenreich" gives "W".
        boolean known = KNOWN.containsKey(id(issuedBy));
        String shortName = known ? base.shortName() : originDisplay;
        String mark = known ? base.mark() : originDisplay.substring(0, 1).toUpperCase(Locale.ROOT);
        return new DatenSender(originDisplay, shortName, mark);
    }

    /** Reduces a raw or translation-key sender to one key space. */
    static String id(@Nullable String issuedBy) {
        if (issuedBy == null) {
            return "";
        }
        // Dots and hyphens are folded to underscores, so "sternritter.e" and "Sternritter-E" both
        // reach the "sternritter_e" entry.
        String key = issuedBy.trim().toLowerCase(Locale.ROOT);
        String prefix = "order.bleachcraft.sender.";
        if (key.startsWith(prefix)) {
            key = key.substring(prefix.length());
        }
        return key.replace('.', '_').replace('-', '_');
    }
}
