package net.mcreator.bleachcraft.hollowform;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Opt-in "brace for a heavy impact" window. {@link #brace} raises a brief per-player flag and
 * {@link #braced} reports whether it is still active.
 */
public final class HollowBrace {
    /** Server tick at which each player's brace stops applying. Absent = not braced. */
    private static final Map<UUID, Long> UNTIL = new HashMap<>();

    /**
     * Static holder only.
     */
    private HollowBrace() {}

    /** Opens (or extends) a brace window of {@code ticks} starting now. */
    public static void brace(ServerPlayer player, int ticks) {
        if (player == null || ticks <= 0) {
            return;
        }
        // merge with max means a later, shorter brace never cuts an active window short. Bracing
        // for 10 at tick 100 and then for 2 at tick 105 keeps 110.
        UNTIL.merge(player.getUUID(), player.level().getGameTime() + ticks, Math::max);
    }

    /** True while the player is braced; an expired window is cleared on the way. */
    public static boolean braced(ServerPlayer player) {
        Long until = player == null ? null : UNTIL.get(player.getUUID());
        if (until == null) {
            return false;
        }
        // The end tick is exclusive. brace(p, 1) at tick 100 stores 101, so the player is braced
        // at tick 100 and not at 101.
        if (until <= player.level().getGameTime()) {
            UNTIL.remove(player.getUUID());
            return false;
        }
        return true;
    }

    /**
     * Entries are otherwise removed only when an expired window is read, so a player who leaves
     * mid-window keeps an entry until this is called.
     */
    public static void forget(UUID player) {
        UNTIL.remove(player);
    }
}
