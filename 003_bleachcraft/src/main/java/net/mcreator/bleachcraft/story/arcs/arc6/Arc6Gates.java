/*
 * Caps each faction's rank level until the matching rank offer is accepted, and reads or sets the
 * story flags for the arc-6 milestones. The boolean overloads apply the cap, and the player
 * overloads feed them an acceptance flag read from StoryState. adminUnlock writes flags first and
 * then pays skip rewards along the player's faction order.
 */
package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.List;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.story.arcs.SkipRewards;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.minecraft.server.level.ServerPlayer;

/** Rank ceilings and the admin unlock. */
public final class Arc6Gates {
    public static final int LIEUTENANT_LEVEL = 50;
    public static final int SCHUTZSTAFFEL_LEVEL = 55;

    private Arc6Gates() {}

    /**
     * Holds the level at 49 once it reaches 50 without acceptance: level 62 unaccepted gives 49,
     * accepted gives 62, and level 40 passes through either way.
     */
    public static int shinigamiRankLevel(int level, boolean accepted) {
        return level >= LIEUTENANT_LEVEL && !accepted ? LIEUTENANT_LEVEL - 1 : level;
    }

    /**
     * Same cap at the Schutzstaffel threshold, so level 55 or above gives 54 until the offer is
     * accepted.
     */
    public static int quincyRankLevel(int level, boolean accepted) {
        return level >= SCHUTZSTAFFEL_LEVEL && !accepted ? SCHUTZSTAFFEL_LEVEL - 1 : level;
    }

    public static int shinigamiRankLevel(ServerPlayer player, int level) {
        return shinigamiRankLevel(level, flag(player, "shinigami.lieutenant.accepted"));
    }

    public static int quincyRankLevel(ServerPlayer player, int level) {
        return quincyRankLevel(level, flag(player, "quincy.schutzstaffel.accepted"));
    }

    public static boolean bankaiEarned(ServerPlayer player) {
        return flag(player, "shinigami.bankai.subjugated");
    }

    public static boolean vollstandigEarned(ServerPlayer player) {
        return flag(player, "quincy.vollstandig.awakened");
    }

    /**
     * Sets the Bankai and Vollstandig flags. With {@code offers} both rank offers are accepted and the
     * player's whole arc-6 line is paid; otherwise it is paid through the Tenshintai or Vollstandig step.
     */
    public static void adminUnlock(ServerPlayer player, boolean offers) {
        if (player == null) return;
        StoryState state = StoryState.of(player);
        state.setFlag("shinigami.bankai.subjugated", true);
        state.setFlag("quincy.vollstandig.awakened", true);
        // Accepting also clears both declined flags, so neither offer stays marked as refused.
        if (offers) {
            state.setFlag("shinigami.lieutenant.accepted", true);
            state.setFlag("quincy.schutzstaffel.accepted", true);
            state.setFlag("shinigami.lieutenant.declined", false);
            state.setFlag("quincy.schutzstaffel.declined", false);
        }
        // Any main faction other than Quincy gets the Shinigami order.
        boolean quincy = Factions.ofPlayer(player).main() == FactionIdentity.Faction.QUINCY;
        java.util.List<String> arc = quincy ? Arc6Flags.QUINCY_ORDER : Arc6Flags.SHINIGAMI_ORDER;
        // With offers the whole order is paid; otherwise payment stops at the named step of that
        // order.
        if (offers) SkipRewards.pay(player, arc);
        else SkipRewards.payThrough(player, arc, quincy ? "quincy_vollstandig/shadows" : "shinigami_tenshintai/blade");
    }

    /**
     * A null player reads as false, so the rank methods then apply the cap.
     */
    private static boolean flag(ServerPlayer player, String flag) {
        return player != null && StoryState.of(player).flag(flag);
    }
}
