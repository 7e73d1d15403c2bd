/*
 * Holds one order in the form the book displays it, replacing missing text fields with empty
 * strings on construction. It also tests the order's state string and maps server kind names to
 * the book's own kinds and their display labels.
 */
package net.mcreator.bleachcraft.client.daten.book;

import java.util.List;

/**
 * An order, as the book shows it.
 */
public record DatenOrder(
        String id,
        String kind,
        String difficulty,
        String priority,
        String title,
        String place,
        DatenSender from,
        String goal,
        int have,
        int need,
        double secondsLeft,
        int distance,
        double bearing,
        List<String> rewards,
        String souls,
        String standing,
        String state,
        String brief,
        int shared) {

    /**
     * Nulls become empty strings or an empty list, and rewards is copied into an unmodifiable
     * list. Kind, difficulty, priority, state and id stay as given and may be null.
     */
    public DatenOrder {
        rewards = rewards == null ? List.of() : List.copyOf(rewards);
        from = from == null ? DatenSender.of("") : from;
        title = title == null ? "" : title;
        brief = brief == null ? "" : brief;
        goal = goal == null ? "" : goal;
        place = place == null ? "" : place;
        souls = souls == null ? "" : souls;
        standing = standing == null ? "" : standing;
    }

    /**
     * Comparing from the constant side makes a null state read as not offered instead of throwing.
     */
    public boolean offered() {
        return "offered".equals(state);
    }

    public boolean active() {
        return "active".equals(state);
    }

    /**
     * The book's kind for an engine kind; unknown or missing kinds become "hollow".
     */
    public static String bookKind(String engineKind) {
        // The null check comes first because a switch on a null string throws.
        if (engineKind == null) return "hollow";
        return switch (engineKind) {
            case "breach", "emergency", "menos" -> "menos";
            case "pack", "hunt" -> "pack";
            case "incursion", "patrol" -> "incursion";
            case "konso", "collect" -> "collect";
            case "scout", "investigate" -> "scout";
            default -> "hollow";
        };
    }

    /** The display label for a book kind. */
    public static String kindLabel(String kind) {
        // The kind must not be null. Any unmatched kind, "hollow" included, gets "Hollow purge";
        // for example, bookKind("hunt") gives "pack", which is labelled "Hunt".
        return switch (kind) {
            case "scout" -> "Reconnaissance";
            case "collect" -> "Collection";
            case "pack" -> "Hunt";
            case "incursion" -> "Incursion";
            case "menos" -> "Breach";
            default -> "Hollow purge";
        };
    }
}
