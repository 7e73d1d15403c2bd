package net.mcreator.bleachcraft.story.quest;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Named pools of starter hollows. An entity written as "pool:name" is resolved to one member of that pool, picked from a
 * roll and an index so the same inputs always give the same hollow.
 */
public final class StarterHollows {

    public static final String PREFIX = "pool:";
    public static final List<String> DEMI = List.of(
        "bleachcraft:hollow_demi_mindless",
        "bleachcraft:hollow_fishbone_d",
        "bleachcraft:hollow_spider");
    public static final List<String> BEAST = List.of(
        "bleachcraft:hollow_scorpion",
        "bleachcraft:hollow_mosquito",
        "bleachcraft:hollow_cyclops");

    private StarterHollows() {}

    /** null for a name that isn't a pool: resolve then passes the entity through unchanged. */
    public static @Nullable List<String> pool(@Nullable String name) {
        // Names are matched exactly and with case, without the "pool:" prefix.
        return name == null ? null : switch (name) {
            case "demi" -> DEMI;
            case "beast" -> BEAST;
            default -> null;
        };
    }

    public static boolean isPool(@Nullable String entity) {
        return entity != null && entity.startsWith(PREFIX);
    }

    /** The member for this slot: the roll picks where in the pool the rotation starts, each index one further along. */
    public static String pick(List<String> pool, int index, double roll) {
        // The clamp keeps a roll of 1.0 or more inside the pool. Example: roll 0.5 on a pool of 3
        // starts at index 1.
        int start = (int) Math.floor(Math.clamp(roll, 0.0, 0.999999) * pool.size());
        // floorMod keeps a negative index in range and wraps past the end of the pool.
        return pool.get(Math.floorMod(start + index, pool.size()));
    }

    /** A pool name becomes a concrete id here, anything else passes through untouched. */
    public static String resolve(String entity, int index, double roll) {
        if (!isPool(entity)) return entity;
        List<String> pool = pool(entity.substring(PREFIX.length()));
        // An unknown pool name such as "pool:other" is kept as written.
        return pool == null ? entity : pick(pool, index, roll);
    }
}
