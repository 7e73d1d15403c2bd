package net.mcreator.bleachcraft.world.bonfire;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player, per-dimension Reishi-bonfire fast-travel knowledge: a discovered bonfire stays a
 * travel point. The server-trusted list behind the travel menu.
 *
 * <p>Stored in the player's persistent data as one long array of packed positions per dimension
 * id.
 */
public final class BonfireVisits {
    /** Persistent-data key of the per-dimension lists. */
    public static final String KEY = "bc_bonfire_visited";

    /** Guard against an oversized list ballooning the NBT and the travel packet. */
    static final int MAX_PER_DIMENSION = 512;

    private BonfireVisits() {
    }

    /** The player's visited bonfires in one dimension (empty when none yet). */
    public static Set<BlockPos> visited(ServerPlayer player, String dimensionId) {
        // Positions come back in stored order, which is discovery order.
        return decode(player.getPersistentData().getCompoundOrEmpty(KEY)
                .getLongArray(dimensionId).orElse(new long[0]));
    }

    public static boolean has(ServerPlayer player, String dimensionId, BlockPos pos) {
        // Linear scan over at most MAX_PER_DIMENSION packed positions.
        long key = pos.asLong();
        for (long l : player.getPersistentData().getCompoundOrEmpty(KEY)
                .getLongArray(dimensionId).orElse(new long[0]))
            if (l == key)
                return true;
        return false;
    }

    /** Record a discovery. Returns true only when the bonfire was new for that list; a full list
     *  reads as "nothing new". */
    public static boolean add(ServerPlayer player, String dimensionId, BlockPos pos) {
        // When the key is missing, this tag may not be attached to the player data, hence the
        // explicit put below.
        CompoundTag all = player.getPersistentData().getCompoundOrEmpty(KEY);
        long[] before = all.getLongArray(dimensionId).orElse(new long[0]);
        long[] after = with(before, pos.asLong());
        // with returns the same array when nothing changed, so a reference comparison is enough.
        if (after == before)
            return false;
        all.putLongArray(dimensionId, after);
        player.getPersistentData().put(KEY, all);
        return true;
    }

    /** Append the key unless present or the list is full; returns the same array when unchanged. */
    static long[] with(long[] list, long key) {
        for (long l : list)
            if (l == key)
                return list; // already known — no allocation
        // A full list drops new discoveries silently, and add reports false.
        if (list.length >= MAX_PER_DIMENSION)
            return list; // full: drop, never grow the NBT
        // Example: 3 stored keys become a 4-long array with the new key last.
        long[] out = Arrays.copyOf(list, list.length + 1);
        out[list.length] = key;
        return out;
    }

    static Set<BlockPos> decode(long[] list) {
        Set<BlockPos> out = new LinkedHashSet<>();
        for (long l : list)
            out.add(BlockPos.of(l));
        return out;
    }
}
