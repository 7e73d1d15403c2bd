package net.mcreator.bleachcraft.world.bonfire;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The name a bonfire has been given, kept by each player for himself.
 * <p>
 * It lives on the player rather than on the bonfire, so naming one here names it for no one
 * else. Names are gathered per dimension.
 * <p>
 * Names are only shown while the {@code BONFIRE_RECALL} game rule is on. The names already
 * kept are not taken, only kept back.
 */
public final class BonfireNames {
    /** Where the names are kept, on the player. */
    public static final String KEY = "bc_bonfire_names";
    /** The longest name kept, in characters. */
    public static final int MAX_LENGTH = 24;

    private BonfireNames() {}

    /** Whether the system is live. */
    static boolean enabled(ServerLevel level) {
        return level.getGameRules().get(BleachcraftGameRules.BONFIRE_RECALL.get());
    }

    /**
     * The name a player gave a bonfire, or the fallback when there is none or names are off.
     */
    static String display(ServerPlayer player, ServerLevel level, BlockPos pos, String fallback) {
        if (!enabled(level)) return fallback;
        // Missing tags read as empty, and an empty string counts as no name.
        String name = player.getPersistentData()
                .getCompoundOrEmpty(KEY)
                .getCompoundOrEmpty(BonfireTravel.dimensionId(level))
                .getStringOr(Long.toString(pos.asLong()), "");
        return name.isEmpty() ? fallback : name;
    }

    /**
     * Names a bonfire for a player, or takes its name back off it when given nothing.
     * A new name is only kept while the player has fewer than 512 in the dimension.
     */
    static void set(ServerPlayer player, ServerLevel level, BlockPos pos, String raw) {
        String dimension = BonfireTravel.dimensionId(level);
        // Names are keyed per dimension by the packed position written as a decimal string.
        String key = Long.toString(pos.asLong());
        String name = clean(raw);
        CompoundTag all = player.getPersistentData().getCompoundOrEmpty(KEY);
        CompoundTag names = all.getCompoundOrEmpty(dimension);
        // A name that is empty after cleaning removes the entry.
        if (name.isEmpty()) {
            names.remove(key);
        } else if (names.contains(key) || names.size() < 512) {
            names.putString(key, name);
        }
        // The tags are written back so tags made fresh for missing entries are kept.
        all.put(dimension, names);
        player.getPersistentData().put(KEY, all);
    }

    /**
     * Whether a character may be in a name: printable ASCII only.
     */
    public static boolean allowed(int codePoint) {
        // The allowed range runs from space through '~'.
        return codePoint >= 0x20 && codePoint < 0x7F;
    }

    /**
     * A null input gives an empty name.
     */
    static String clean(String raw) {
        StringBuilder out = new StringBuilder();
        if (raw != null) {
            raw.codePoints().filter(BonfireNames::allowed).forEach(out::appendCodePoint);
        }
        // Runs of spaces collapse to one space, so "  a   b " becomes "a b".
        String name = out.toString().trim().replaceAll(" +", " ");
        // A name longer than 24 characters is cut to 24, and any space left at the cut is dropped.
        return name.length() > MAX_LENGTH ? name.substring(0, MAX_LENGTH).stripTrailing() : name;
    }
}
