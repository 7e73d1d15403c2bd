package net.mcreator.bleachcraft.story.lasnoches;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.effect.SpiritualPressureEffectService;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A hollow below Vasto Lorde who walks into the Las Noches hub is pressed by spiritual pressure and
 * then told it is unworthy. It triggers on entering the hub, not while staying in it, and at most
 * once per {@link #COOLDOWN_TICKS} per player.
 * <p>
 * Rank is compared by index in {@link RankData}'s hollow ladder against Vasto Lorde rather than by
 * a list of rank names.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class LasNochesPressure {

    /** How often, in ticks, players are checked. */
    static final int CHECK_TICKS = 10;

    /** Duration of the pressure effect, in ticks. */
    static final int PRESSURE_TICKS = 100;

    /** Strength of the pressure effect. */
    static final float PRESSURE_STRENGTH = 1.0F;

    /** Delay before the dialogue opens, so the pressure lands first. */
    static final int LINE_DELAY = 30;

    /** Game ticks before the same player can be pressed again. */
    static final int COOLDOWN_TICKS = 3600;

    /** Horizontal radius of the hub around its centre. */
    static final double HUB_RADIUS = 62;

    /**
     * Blocks below the hub centre's height that still count as in the hub.
     */
    static final int HUB_BELOW = 2;

    /**
     * Blocks above the hub centre's height that still count as in the hub. With the centre at y
     * 116 the band is y 114 to 156.
     */
    static final int HUB_ABOVE = 40;

    /** The dialogue opened after the pressure. */
    static final String DIALOGUE = "las_noches_unworthy";

    /**
     * Set once the dialogue has opened, and persisted, so later visits start at its "again" part.
     */
    static final String WARNED_FLAG = "las_noches.unworthy_warned";

    /**
     * Whether each player was in the hub at the last check, so that only the step from outside to
     * inside triggers a press.
     */
    private static final Map<UUID, Boolean> IN_HUB = new ConcurrentHashMap<>();

    /**
     * Game time of each player's last press. It is read against the overworld clock, the same
     * clock onServerTick uses.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    private LasNochesPressure() {
    }

    /**
     * Measured from the centre of the hub block, so a point 62 blocks east at the hub's height
     * still counts.
     */
    static boolean inHub(double x, double y, double z) {
        LasNochesSpots.Spot hub = LasNochesSpots.HUB;
        double dx = x - (hub.x() + 0.5);
        double dz = z - (hub.z() + 0.5);
        return dx * dx + dz * dz <= HUB_RADIUS * HUB_RADIUS
                && y >= hub.y() - HUB_BELOW
                && y <= hub.y() + HUB_ABOVE;
    }

    /**
     * Whether the player is effectively a hollow ranked below {@code Vasto Lorde} on the hollow
     * ladder of {@code RankData}. Unknown ranks are not counted as weak.
     */
    static boolean weakHollow(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) {
            return false;
        }
        String race = RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
        if (!"hollow".equals(race)) {
            return false;
        }

        int rank = RankData.getRankIndex("hollow", vars.Rank);
        int vasto = RankData.getRankIndex("hollow", "Vasto Lorde");
        // A rank or ladder that RankData does not know gives -1, and that counts as not weak.
        return rank >= 0 && vasto >= 0 && rank < vasto;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        long now = event.getServer().overworld().getGameTime();
        // Entry is noticed up to CHECK_TICKS - 1 ticks late.
        if (now % CHECK_TICKS != 0) {
            return;
        }

        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            boolean inside = player.level() instanceof ServerLevel level
                    && LasNochesStage.palaceLevel(level)
                    && inHub(player.getX(), player.getY(), player.getZ());
            // The state is recorded before the other checks. A player who enters while skipped
            // (dead, not weak, in a dialogue, cooling down) is not pressed until they leave and
            // enter again.
            boolean was = Boolean.TRUE.equals(IN_HUB.put(id, inside));
            if (!inside || was) {
                continue;
            }

            if (!player.isAlive() || player.isSpectator() || !weakHollow(player)) {
                continue;
            }

            // Only in a world where the hub spot actually has floor.
            if (!LasNochesStage.at(player.level(), LasNochesSpots.HUB)) {
                continue;
            }

            Long last = LAST.get(id);
            if (last != null && now - last < COOLDOWN_TICKS) {
                continue;
            }

            if (Dialogues.active(player) || CharacterFlowService.isOpen(player)
                    || CharacterFlowService.inTutorial(player)) {
                continue;
            }

            // The cooldown starts only when a press actually happens.
            LAST.put(id, now);
            press(player);
        }
    }

    /**
     * Applies the pressure and, after {@link #LINE_DELAY} ticks, opens the dialogue. A player who
     * has already heard it starts at its "again" part.
     */
    static void press(ServerPlayer player) {
        SpiritualPressureEffectService.trigger(player, PRESSURE_TICKS, PRESSURE_STRENGTH, true, 2, null, null);

        // This is read at the press and not when the delayed task runs, so the log and the start
        // part both reflect the state at entry.
        boolean warned = StoryState.of(player).flag(WARNED_FLAG);
        HollowMissions.later(player, LINE_DELAY, p -> {
            // If the player died or opened another dialogue during the delay, nothing opens and
            // the flag stays unset, but the cooldown already counts.
            if (!p.isAlive() || Dialogues.active(p)) {
                return;
            }
            Dialogues.Options options = warned ? Dialogues.Options.DEFAULT.startAt("again") : Dialogues.Options.DEFAULT;
            if (Dialogues.open(p, DIALOGUE, null, options)) {
                // The flag is set only when the dialogue really opened.
                StoryState.of(p).setFlag(WARNED_FLAG, true);
            }
        });

        BleachcraftMod.LOGGER.info("[LasNochesPressure] {} (rank {}) entered the hub: pressed{}",
                player.getGameProfile().name(),
                BleachcraftModVariables.get(player).Rank,
                warned ? " (again)" : "");
    }

    /** Whether the hub would press this player at all. */
    public static boolean weighsOn(ServerPlayer player) {
        return player != null && weakHollow(player);
    }

    /** Game time of the last press for this player, or -1. */
    public static long lastPressed(ServerPlayer player) {
        Long last = player == null ? null : LAST.get(player.getUUID());
        return last == null ? -1L : last;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the hub state is dropped, so a player who logs back in inside the hub counts as
        // entering. LAST is kept, so relogging does not reset the cooldown.
        IN_HUB.remove(event.getEntity().getUUID());
    }
}
