package net.mcreator.bleachcraft.client.daten.book;

import java.util.Locale;
import java.util.Map;

/**
 * Who sends an order: the full name, a short name, and the mark stamped
 * beside it.
 */
public record DatenSender(
        String name,
        String shortName,
        String mark) {

    private static final Map<String, DatenSender> KNOWN = Map.ofEntries(
            Map.entry("jagdarmee", new DatenSender("Jagdarmee Command", "Jagdarmee", "J")),
            Map.entry("brandt", new DatenSender("Feldwebel Brandt", "Jagdarmee", "J")),
            Map.entry("berenice", new DatenSender("Sternritter Q - Berenice", "Sternritter Q", "Q")),
            Map.entry("schutzstaffel", new DatenSender("Schutzstaffel", "Schutzstaffel", "S")),
            Map.entry("kaiser", new DatenSender("His Majesty's Will", "His Majesty", "cross")),
            Map.entry("sternritter_e", new DatenSender("Sternritter E - Bambietta", "Sternritter E", "E")),
            Map.entry("sternritter_t", new DatenSender("Sternritter T - Candice", "Sternritter T", "T")),
            Map.entry("sternritter_g", new DatenSender("Sternritter G - Liltotto", "Sternritter G", "G")),
            Map.entry("sternritter_d", new DatenSender("Sternritter D - Askin", "Sternritter D", "D")),
            Map.entry("sternritter_j", new DatenSender("Sternritter J - Quilge", "Sternritter J", "J")),
            Map.entry("sternritter_b", new DatenSender("Sternritter B - Haschwalth", "Sternritter B", "B"))
    );

    /**
     * shortName falls back to the full name, which is already non-null here, and an empty mark
     * becomes "J".
     */
    public DatenSender {
        name = name == null ? "" : name;
        shortName = shortName == null || shortName.isEmpty() ? name : shortName;
        mark = mark == null || mark.isEmpty() ? "J" : mark;
    }

    public static DatenSender of(String key) {
        String id = id(key);
        DatenSender known = KNOWN.get(id);
        if (known != null) return known;
        // Unknown senders get a name built from the id, capitalised, with
        // underscores as spaces.
        String name = id.isEmpty()
                ? "Jagdarmee Command"
                : Character.toUpperCase(id.charAt(0)) + id.substring(1).replace('_', ' ');
        return new DatenSender(name, name, name.substring(0, 1).toUpperCase(Locale.ROOT));
    }

    /** The sender for a key, using the translated name when one is given. */
    public static DatenSender of(String key, String translatedName) {
        DatenSender base = of(key);
        // A translation equal to the key itself is treated as missing, so the derived name stays.
        if (translatedName == null || translatedName.isEmpty()
                || translatedName.equals(key)) return base;
        // Known senders keep their short name and mark; others derive them
        // from the translated name.
        boolean known = KNOWN.containsKey(id(key));
        String shortName = known ? base.shortName() : translatedName;
        // translatedName is non-empty at this point, so substring(0, 1) cannot fail.
        String mark = known ? base.mark() : translatedName.substring(0, 1).toUpperCase(Locale.ROOT);
        return new DatenSender(translatedName, shortName, mark);
    }

    /** Sender key to identifier: trimmed, lower case, prefix removed, '.' and '-' as '_'. */
    static String id(String key) {
        if (key == null) return "";
        String k = key.trim().toLowerCase(Locale.ROOT);
        String prefix = "order.bleachcraft.sender.";
        // The prefix is removed once and after lower-casing, so a key in any letter case matches.
        if (k.startsWith(prefix)) k = k.substring(prefix.length());
        return k.replace('.', '_').replace('-', '_');
    }
}
