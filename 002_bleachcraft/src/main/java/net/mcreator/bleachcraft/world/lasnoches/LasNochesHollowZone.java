package net.mcreator.bleachcraft.world.lasnoches;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesCityLayout;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * The Hollow-free zone of Las Noches in Hueco Mundo, answered from {@link LasNochesCityLayout}.
 */
public final class LasNochesHollowZone {
    private LasNochesHollowZone() {
    }

    /** Padding kept around the palace when placing sites. */
    public static final double SITE_PAD = 24.0D;

    /** Directions tried per ring when searching for a way out. */
    static final int WAYS = 16;

    /** Ring spacing of the way-out search, and the farthest ring tried. */
    static final double STEP = 8.0D;
    /**
     * At most 1600 / 8 = 200 rings of 16 directions, 3200 points, each costing up to nine layout
     * tests.
     */
    static final double LOOK = 1600.0D;

    /** Minimum ticks between two held messages to the same player. */
    static final long TELL_GAP = 200L;

    /**
     * Keyed by player UUID; an entry stays until forget is called.
     */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();

    /** Whether the level is Hueco Mundo and Las Noches is present. */
    public static boolean active(final Level level) {
        // Depends only on the dimension and the layout, not on any position.
        return level != null
                && BleachDimensions.HUECO_MUNDO.equals(level.dimension())
                && LasNochesCityLayout.present();
    }

    /** Whether the point lies in the Hollow-free part of Las Noches. */
    public static boolean at(final Level level, final double x, final double y, final double z) {
        return level != null
                && BleachDimensions.HUECO_MUNDO.equals(level.dimension())
                && LasNochesCityLayout.hollowFree(x, y, z);
    }

    /** Block variant, tested at the centre of the block's footprint. */
    public static boolean at(final Level level, final BlockPos feet) {
        // Only x and z are centred; y is the block's own.
        return at(level, feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D);
    }

    /**
     * Tested at the entity's position, which is its feet.
     */
    public static boolean inside(final Entity entity) {
        return entity != null && at(entity.level(), entity.getX(), entity.getY(), entity.getZ());
    }

    /** Whether the player stands inside the zone. */
    public static boolean holds(final Entity player) {
        return inside(player);
    }

    /** Whether a site at the point, widened by {@code pad}, would touch the zone. */
    public static boolean siteBlocked(final Level level, final double x, final double z, final double pad) {
        return active(level) && blocked(x, z, pad);
    }

    /**
     * The first point outside the zone found on growing rings around the given point, or the point
     * itself if it is not blocked or nothing is found.
     */
    public static double[] nearestOutside(final double x, final double z, final double pad) {
        // If there is no layout or the point is clear, the input comes back unchanged, which
        // callers read as distance zero.
        if (!LasNochesCityLayout.present() || !blocked(x, z, pad)) {
            return new double[]{x, z};
        }
        for (double r = LasNochesHollowZone.STEP; r <= LasNochesHollowZone.LOOK; r += LasNochesHollowZone.STEP) {
            for (int i = 0; i < LasNochesHollowZone.WAYS; i++) {
                // Sixteen directions, 22.5 degrees apart.
                final double angle = i * Math.PI * 2.0D / LasNochesHollowZone.WAYS;
                final double px = x + Math.cos(angle) * r;
                final double pz = z + Math.sin(angle) * r;
                if (!blocked(px, pz, pad)) {
                    return new double[]{px, pz};
                }
            }
        }
        return new double[]{x, z};
    }

    /**
     * A point is blocked if it or any of eight points at distance pad around it (45 degrees apart)
     * is in the zone.
     */
    private static boolean blocked(final double x, final double z, final double pad) {
        if (LasNochesCityLayout.hollowFree(x, z)) {
            return true;
        }
        // A pad of zero or less tests the centre only.
        if (pad <= 0.0D) {
            return false;
        }
        for (int i = 0; i < 8; i++) {
            final double angle = i * Math.PI / 4.0D;
            if (LasNochesCityLayout.hollowFree(x + Math.cos(angle) * pad, z + Math.sin(angle) * pad)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs {@code place} up to {@code tries} times (at least once) until the mob ends up outside the zone.
     */
    public static boolean placedOutside(final Mob mob, final Runnable place, final int tries) {
        // Zero or negative tries still make one attempt.
        for (int i = 0; i < Math.max(1, tries); i++) {
            place.run();
            if (!inside(mob)) {
                return true;
            }
        }
        return false;
    }

    /** What is held back while the player stays in Las Noches. */
    public enum Held {
        HUNT,
        TRIAL,
        FIGHT
    }

    /** Tells the player why something waits, at most once per {@link #TELL_GAP} ticks. */
    public static void tellHeld(final ServerPlayer player, final Held why) {
        final long now = player.level().getGameTime();
        final Long last = LasNochesHollowZone.TOLD.get(player.getUUID());
        // With last at 1000, a call at 1150 is silent and one at 1200 is sent; a game time earlier
        // than last also sends.
        if (last != null && now - last < LasNochesHollowZone.TELL_GAP && now >= last) {
            return;
        }
        LasNochesHollowZone.TOLD.put(player.getUUID(), now);
        final Component line = switch (why) {
            case HUNT -> Component.translatableWithFallback("bleachcraft.las_noches.hunt_held",
                    "No Hollows come inside Las Noches. Head out past the palace to hunt.");
            case TRIAL -> Component.translatableWithFallback("bleachcraft.las_noches.trial_held",
                    "Your trial waits while you are in Las Noches. Step out past the palace to go on.");
            case FIGHT -> Component.translatableWithFallback("bleachcraft.las_noches.fight_held",
                    "Your fight waits outside Las Noches. Head out past the palace.");
        };
        // true shows the line in the action bar instead of the chat log.
        player.sendSystemMessage(line.copy().withStyle(ChatFormatting.GOLD), true);
    }

    /** Drops the message cooldown kept for the player. */
    public static void forget(final UUID player) {
        LasNochesHollowZone.TOLD.remove(player);
    }
}
