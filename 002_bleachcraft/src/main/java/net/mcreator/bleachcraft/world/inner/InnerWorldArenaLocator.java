/*
 * Resolves which arena a point belongs to, in one of two ways chosen by dimension. In the inner
 * world, `at` asks the theme catalog for the theme at the floored block coordinates and builds a
 * `PlacedArena` from that theme's island centre. In any other level, it scans the list announced
 * for that dimension, taken from the server or the client table according to
 * `level.isClientSide()`. `containing` then narrows that horizontal match down to the arena's 3D
 * footprint. The setters store immutable copies, and an empty list deletes the entry so
 * `hasArenas` turns false.
 */
package net.mcreator.bleachcraft.world.inner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Finds the arena at an X/Z position.
 * <p>
 * Two position sources:
 * <p>
 * <b>Inner world itself</b> - coordinates come from
 * {@link InnerWorldThemeCatalog}.
 * <p>
 * <b>Any other level</b> - placed arena centres announced per dimension.
 * Server and client hold separate tables (client arenas arrive via an
 * S2C packet).
 */
public final class InnerWorldArenaLocator {
    /** Horizontal reach around an announced arena's centre. */
    public static final int QA_REACH = 448;

    private static final Map<ResourceKey<Level>, List<PlacedArena>> SERVER_QA = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, List<PlacedArena>> CLIENT_QA = new ConcurrentHashMap<>();

    private InnerWorldArenaLocator() {
    }

    public static boolean isInnerWorld(@Nullable Level level) {
        return level != null && BleachDimensions.INNER_WORLD.equals(level.dimension());
    }

    /** Whether arena protection applies in this level. */
    public static boolean hasArenas(@Nullable Level level) {
        // The inner world counts even when no list is stored for it; any other level counts only
        // once a non-empty list is stored for its dimension on this side.
        return isInnerWorld(level) || !qa(level).isEmpty();
    }

    public static @Nullable PlacedArena at(@Nullable Level level, double x, double z) {
        if (level == null) {
            return null;
        }
        if (isInnerWorld(level)) {
            // Flooring instead of casting keeps negative positions on the right block: x = -0.5
            // gives -1, where `(int)` would give 0.
            InnerWorldTheme theme = InnerWorldThemeCatalog.themeAt(
                    (int) Math.floor(x), (int) Math.floor(z));
            return theme == null ? null
                    : new PlacedArena(theme.id(), theme.islandCenterX(), theme.islandCenterZ());
        }
        // The test is an inclusive square, not a circle: a point 448 blocks off on both axes still
        // matches. When squares overlap, the first arena in list order wins.
        for (PlacedArena arena : qa(level)) {
            if (Math.abs(x - arena.centerX()) <= QA_REACH
                    && Math.abs(z - arena.centerZ()) <= QA_REACH) {
                return arena;
            }
        }
        return null;
    }

    public static @Nullable PlacedArena at(@Nullable Level level, BlockPos pos) {
        // The lookup uses the block's centre, so block (3, y, -2) is tested at (3.5, -1.5).
        return at(level, pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    /** Arena whose 3D footprint contains the point. */
    public static @Nullable PlacedArena containing(@Nullable Level level, double x, double y, double z) {
        PlacedArena arena = at(level, x, z);
        // A point inside the reach square but outside the footprint gives null here, while `at`
        // still returns the arena.
        return arena != null && arena.contains(x, y, z) ? arena : null;
    }

    public static List<PlacedArena> all(Level level) {
        // A fresh list is built on each call, with the regular themes first and the boss themes
        // after them. Other levels return the stored immutable list.
        if (isInnerWorld(level)) {
            List<PlacedArena> out = new ArrayList<>();
            for (InnerWorldTheme theme : InnerWorldThemeCatalog.themes()) {
                out.add(new PlacedArena(theme.id(), theme.islandCenterX(), theme.islandCenterZ()));
            }
            for (InnerWorldTheme theme : InnerWorldThemeCatalog.bossThemes()) {
                out.add(new PlacedArena(theme.id(), theme.islandCenterX(), theme.islandCenterZ()));
            }
            return out;
        }
        return qa(level);
    }

    public static List<PlacedArena> qa(@Nullable Level level) {
        if (level == null) {
            return List.of();
        }
        List<PlacedArena> list = (level.isClientSide() ? CLIENT_QA : SERVER_QA).get(level.dimension());
        return list == null ? List.of() : list;
    }

    static void setServerQa(ResourceKey<Level> dimension, List<PlacedArena> arenas) {
        // `List.copyOf` keeps later edits to the caller's list out of the table.
        if (arenas.isEmpty()) {
            SERVER_QA.remove(dimension);
        } else {
            SERVER_QA.put(dimension, List.copyOf(arenas));
        }
    }

    /** Client copy, fed by {@link InnerWorldPayloads.Arenas}. */
    public static void setClientQa(ResourceKey<Level> dimension, List<PlacedArena> arenas) {
        if (arenas.isEmpty()) {
            CLIENT_QA.remove(dimension);
        } else {
            CLIENT_QA.put(dimension, List.copyOf(arenas));
        }
    }

    public static void clearServer() {
        SERVER_QA.clear();
    }

    public static void clearClient() {
        CLIENT_QA.clear();
    }
}
