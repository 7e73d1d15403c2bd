package net.mcreator.bleachcraft.story.arcs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.story.arrancar.ArrancarArc;
import net.mcreator.bleachcraft.story.arrancar.ArrancarFlags;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestSaveRepair;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
import net.minecraft.server.level.ServerPlayer;

/// Repairs an already-saved story: runs the quest save repair rules against a snapshot of one player's level, proven
/// abilities, story order, foreign chains and saved sites, and saves and logs whatever it changed.
public final class StoryRepairs {
    private StoryRepairs() {}

    public static boolean run(ServerPlayer player) {
        if (player == null || player.level().getServer() == null) {
            return false;
        }
        QuestLog log = QuestService.log(player);
        // An unreadable log is left alone.
        if (!log.writable()) {
            return false;
        }
        StoryState state = StoryState.of(player);
        List<String> changes = QuestSaveRepair.repair(log, state, facts(player), player.level().getGameTime());
        // Nothing is saved or logged when no rule changed anything, so running this on every login
        // costs no write.
        if (changes.isEmpty()) {
            return false;
        }
        // Saved through the quest service, not by swapping fields.
        QuestService.saveRepaired(player, log);
        for (String change : changes) {
            BleachcraftMod.LOGGER.info("Story repair for {}: {}", player.getGameProfile().name(), change);
        }
        return true;
    }

    static QuestSaveRepair.Facts facts(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // A fractional level counts as the whole level below it, as in the arc step gates.
        int level = vars == null ? 0 : (int) Math.floor(vars.Level);
        Set<String> proven = new HashSet<>();
        // Abilities the player already holds prove the quests that grant them.
        if (vars != null && vars.Shikai) {
            proven.add("shinigami_hear/worthy");
        }
        if (vars != null && vars.Schrift) {
            proven.add("quincy_hear/blood");
        }
        if (vars != null && vars.Vollstandig) {
            proven.add("quincy_vollstandig/shadows");
        }
        // A release only counts for an arrancar.
        if (vars != null && vars.Resurreccion && ArrancarArc.arrancar(player)) {
            proven.add("arrancar_resurreccion/release");
        }
        List<String> own = SkipQuest.order(player);
        return new QuestSaveRepair.Facts(
                level, own, SkipQuest.BRANCHES, SkipQuest.NOT_OPENED, SkipQuest.CODE_FLAGS, proven,
                QuestRegistry::get,
                StoryRepairs::siteValid,
                foreign(Factions.ofPlayer(player).main())
        );
    }

    /// The chains this soul never walks, so [QuestSaveRepair] clears them. A soul with no faction gets none.
    static List<String> foreign(FactionIdentity.Faction main) {
        // A soul with no faction gets no foreign chains, so none of its quests are cleared.
        if (main == null) {
            return List.of();
        }
        return switch (main) {
            // Shinigami clears the chain from SkipQuest.order(true) plus the Arrancar chain;
            // Quincy clears the one from order(false) plus the Arrancar chain.
            case SHINIGAMI -> withArrancar(SkipQuest.order(true));
            case QUINCY -> withArrancar(SkipQuest.order(false));
            // A hollow walks neither chain.
            case HOLLOW -> {
                // A hollow clears both chains but not the Arrancar chain, which it may still walk.
                List<String> both = new ArrayList<>(SkipQuest.order(false));
                both.addAll(SkipQuest.order(true));
                yield both;
            }
            default -> List.of();
        };
    }

    /// The given chain plus the Arrancar chain.
    static List<String> withArrancar(List<String> lines) {
        List<String> out = new ArrayList<>(lines);
        out.addAll(ArrancarFlags.ORDER);
        return out;
    }

    /// A saved Schatten point is valid only in Silbern and within [#SITE_SLACK] blocks of a capture spot; every other
    /// quest's sites are accepted.
    static boolean siteValid(String questId, QuestMarkers.Marker marker) {
        if (!"quincy_disappearance/schatten_points".equals(questId)) {
            return true;
        }
        // The dimension is compared as a plain id string, so a Schatten point saved in any other
        // dimension fails.
        if (!"bleachcraft:silbern".equals(marker.dimension())) {
            return false;
        }
        for (SilbernSpots.Spot[] pair : SilbernSpots.CAPTURE_PAIRS) {
            for (SilbernSpots.Spot spot : pair) {
                // A per-axis square of half-width 24 around each spot, not a circle: a point 24
                // blocks off on both x and z is still valid. Height is ignored.
                if (Math.abs(spot.x() - marker.x()) <= SITE_SLACK && Math.abs(spot.z() - marker.z()) <= SITE_SLACK) {
                    return true;
                }
            }
        }
        return false;
    }

    /// The quest whose saved sites are checked against Silbern's capture spots.
    static final String SCHATTEN_POINTS = "quincy_disappearance/schatten_points";

    /// How far, per axis, a saved Schatten point may sit from a capture spot.
    static final int SITE_SLACK = 24;
}
