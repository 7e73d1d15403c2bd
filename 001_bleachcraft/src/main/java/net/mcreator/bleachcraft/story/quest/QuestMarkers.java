package net.mcreator.bleachcraft.story.quest;

import java.util.List;

import net.mcreator.bleachcraft.story.core.StoryState;

import org.jspecify.annotations.Nullable;

/**
 * A marker is a {@code StoryState} counter set: a flag under the marker's name
 * plus counters for its coordinates and dimension.
 */
public final class QuestMarkers {

    /** What dimension a marker belongs in, as a number that fits a counter.
     *  A reorder corrupts every saved marker. */
    public static final List<String> DIMENSIONS = List.of(
            "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end",
            "bleachcraft:soul_society", "bleachcraft:hueco_mundo", "bleachcraft:silbern",
            "bleachcraft:dangai", "bleachcraft:inner_world", "bleachcraft:tutorial_island");

    /**
     * An empty dimension means one that was not recognised or not saved.
     */
    public record Marker(String dimension, int x, int y, int z) {}

    private QuestMarkers() {}

    private static String base(String name) {
        return "marker." + name;
    }

    public static void set(StoryState state, String name, String dimension, int x, int y, int z) {
        if (state == null || name == null || name.isBlank()) return;
        String base = base(name);
        // An unknown or null dimension gives -1, which is stored as 0.
        int dim = DIMENSIONS.indexOf(dimension == null ? "" : dimension);
        state.set(base + ".x", x);
        state.set(base + ".y", y);
        state.set(base + ".z", z);
        // Stored 1-based, so "no dimension" (0) can round-trip to one that is
        // simply unknown instead of silently meaning "the Overworld".
        state.set(base + ".d", dim + 1);
        state.setFlag(base, true);
    }

    public static void clear(StoryState state, String name) {
        if (state == null || name == null) return;
        String base = base(name);
        for (String suffix : new String[] {".x", ".y", ".z", ".d"}) {
            // Counters are zeroed instead of removed, and the cleared flag is what makes get()
            // return null.
            state.set(base + suffix, 0);
        }
        state.setFlag(base, false);
    }

    /** The marker, or null when the story has not said where it is. */
    public static @Nullable Marker get(@Nullable StoryState state, @Nullable String name) {
        if (state == null || name == null || name.isBlank()) return null;
        String base = base(name);
        // The flag, not the counters, decides whether a marker exists, since a marker at 0,0,0 is
        // valid.
        if (!state.flag(base)) return null;
        // The stored value is shifted back down by one; for example, a stored 4 maps to index 3,
        // "bleachcraft:soul_society".
        int d = state.counter(base + ".d") - 1;
        String dim = d >= 0 && d < DIMENSIONS.size() ? DIMENSIONS.get(d) : "";
        return new Marker(dim,
                state.counter(base + ".x"),
                state.counter(base + ".y"),
                state.counter(base + ".z"));
    }
}
