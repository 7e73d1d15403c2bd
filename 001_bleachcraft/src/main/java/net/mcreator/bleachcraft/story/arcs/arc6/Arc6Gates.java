/*
 * Works out arc-6 progression gates from StoryState flags. It holds a player's rank level just
 * below a threshold until they accept the promotion, and it reports whether the Bankai and
 * Vollstandig flags are set. The int/boolean overloads are pure arithmetic. The ServerPlayer
 * overloads read the acceptance flag and pass it in. adminUnlock sets those same flags directly
 * and force-completes one quest.
 */
package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.List;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.server.level.ServerPlayer;

public final class Arc6Gates {

    /**
     * This class reads only its own two thresholds, 50 and 55, and not the level constants in
     * Arc6Flags.
     */
    public static final int LIEUTENANT_LEVEL    = 50;

    public static final int SCHUTZSTAFFEL_LEVEL = 55;

    private Arc6Gates() {
    }

    /* -------- pure gate logic -------- */

    public static int shinigamiRankLevel(int level, boolean lieutenantAccepted) {
        // The level is held at one below the threshold until acceptance: 57 without acceptance
        // gives 49, 57 with acceptance gives 57, and 45 gives 45 either way.
        return level >= LIEUTENANT_LEVEL && !lieutenantAccepted
                ? LIEUTENANT_LEVEL - 1 : level;
    }

    public static int quincyRankLevel(int level, boolean schutzstaffelAccepted) {
        // Works the same way with a threshold of 55: 60 without acceptance gives 54, and 54 or
        // below passes through unchanged.
        return level >= SCHUTZSTAFFEL_LEVEL && !schutzstaffelAccepted
                ? SCHUTZSTAFFEL_LEVEL - 1 : level;
    }


    public static int shinigamiRankLevel(ServerPlayer player, int level) {
        // A null player reads as not accepted, so any level of 50 or more comes back as 49.
        return shinigamiRankLevel(level, flag(player, "shinigami.lieutenant.accepted"));
    }

    public static int quincyRankLevel(ServerPlayer player, int level) {
        return quincyRankLevel(level, flag(player, "quincy.schutzstaffel.accepted"));
    }

    /* -------- soft gates -------- */

    public static boolean bankaiEarned(ServerPlayer player) {
        return flag(player, "shinigami.bankai.subjugated");
    }

    public static boolean vollstandigEarned(ServerPlayer player) {
        return flag(player, "quincy.vollstandig.awakened");
    }

    /* -------- admin unlock: grants both power flags; with "offer" it also accepts
     * both rank offers and clears their declines. Then force-completes the power
     * quest of the player's main faction. -------- */

    public static void adminUnlock(ServerPlayer player, boolean offer) {
        // A null player leaves all state untouched.
        if (player == null) return;
        StoryState s = StoryState.of(player);
        s.setFlag("shinigami.bankai.subjugated", true);
        s.setFlag("quincy.vollstandig.awakened", true);
        if (offer) {
            s.setFlag("shinigami.lieutenant.accepted", true);
            s.setFlag("quincy.schutzstaffel.accepted", true);
            // Clearing the declines alongside the acceptances stops a player from holding both an
            // accepted and a declined flag for the same rank.
            s.setFlag("shinigami.lieutenant.declined", false);
            s.setFlag("quincy.schutzstaffel.declined", false);
        }
        boolean quincy = Factions.ofPlayer(player).main() == FactionIdentity.Faction.QUINCY;
        // Q_SHADOWS is used when the main faction is QUINCY, and S_BLADE is used for every other
        // faction; the single-element list means the loop body runs once.
        for (String q : List.of(quincy ? Arc6Flags.Q_SHADOWS : Arc6Flags.S_BLADE)) {
            // Quests that are already complete are skipped, so forceComplete runs only for a quest
            // not yet finished.
            if (QuestService.state(player, q) != QuestConditions.State.COMPLETE) {
                QuestService.forceComplete(player, q);
            }
        }
    }

    private static boolean flag(ServerPlayer player, String key) {
        // Returns false for a null player instead of calling StoryState.of.
        return player != null && StoryState.of(player).flag(key);
    }
}
