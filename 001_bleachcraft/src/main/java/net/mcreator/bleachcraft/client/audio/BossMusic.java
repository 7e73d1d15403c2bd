package net.mcreator.bleachcraft.client.audio;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.hollow.DondochakkaEntity;
import net.mcreator.bleachcraft.entity.hollow.PescheEntity;
import net.mcreator.bleachcraft.registry.BleachMusicRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Boss encounters with their own tracks: finds aggressive bosses near the
 * player and keeps the active encounter for a grace period after they stop
 * being engaged.
 */
final class BossMusic {
    /** Scan radius around the player, in blocks. */
    static final double RANGE = 64.0;
    /** Ticks an encounter stays active once nothing of it is engaged. */
    static final int GRACE_TICKS = 6 * 20;
    /** Client ticks between scans. */
    static final int SCAN_INTERVAL = 5;

    /** A boss encounter and the tracks it plays. */
    enum Encounter {
        NONE,
        HOLLOW_DUO(new Track(BleachMusicRegistry.Group.HUECO_MUNDO, "principio-de-lucha"),
                   new Track(BleachMusicRegistry.Group.GAME, "battle-ignition")),
        BAWA_BAWA(new Track(BleachMusicRegistry.Group.HUECO_MUNDO, "raw-breath-of-danger"),
                new Track(BleachMusicRegistry.Group.HUECO_MUNDO, "enemy-unseen"));

        final Track[] tracks;

        Encounter(Track... tracks) {
            this.tracks = tracks;
        }
    }

    record Track(BleachMusicRegistry.Group group, String name) {}

    /**
     * Stickiness: the active encounter stays while any of its members is
     * engaged, otherwise the nearest engaged encounter takes over; with none
     * engaged it ends once the grace period runs out.
     */
    static final class State {
        private Encounter active = Encounter.NONE;
        private int grace;

        /**
         * @param engaged    encounters with at least one member currently in range
         * @param nearest    the encounter whose member is closest
         * @param ticksSinceLastUpdate ticks elapsed since the previous call
         *
         * @return the single active encounter: NONE or exactly one track.
         */
        Encounter update(Set<Encounter> engaged, Encounter nearest, int ticksSinceLastUpdate) {
            // Stickiness comes first: while the current encounter is still engaged, a closer
            // different boss does not take over.
            if (active != Encounter.NONE && engaged.contains(active)) {
                // Present members keep the fight alive.
                grace = GRACE_TICKS;
            } else if (nearest != Encounter.NONE) {
                // Any engaged encounter means nearest is not NONE, so this branch switches to the
                // closest one when the active one is no longer engaged.
                active = nearest;
                grace = GRACE_TICKS;
            } else if (active != Encounter.NONE) {
                // Decrements by elapsed ticks, not calls; with tick() passing SCAN_INTERVAL = 5,
                // the 120-tick grace ends after 24 empty scans.
                grace -= ticksSinceLastUpdate;
                if (grace <= 0) {
                    // Reached only when nothing is engaged and grace has run out.
                    active = Encounter.NONE;
                }
            }
            return active;
        }

        Encounter active() {
            return active;
        }

        void reset() {
            active = Encounter.NONE;
            grace = 0;
        }
    }

    private static final State STATE = new State();
    private static int scanCountdown;

    private BossMusic() {}

    /** A boss kind's encounter, NONE for everything else. */
    static Encounter of(Entity entity) {
        if (entity instanceof BawaBawaEntity) return Encounter.BAWA_BAWA;
        if (entity instanceof DondochakkaEntity || entity instanceof PescheEntity) {
            return Encounter.HOLLOW_DUO;
        }
        return Encounter.NONE;
    }

    /**
     * Called every client tick: scans each SCAN_INTERVAL ticks,
     * between scans returns the current active encounter.
     */
    static Encounter tick(Minecraft minecraft) {
        Player player = minecraft.player;
        // Leaving the world clears the encounter so it does not linger into the next one.
        if (minecraft.level == null || player == null) {
            STATE.reset();
            return Encounter.NONE;
        }
        // scanCountdown starts at 0, so the first tick after a reset scans at once.
        if (--scanCountdown > 0) {
            return STATE.active();
        }
        scanCountdown = SCAN_INTERVAL;
        Set<Encounter> engaged = EnumSet.noneOf(Encounter.class);
        Encounter nearest = Encounter.NONE;
        double best = Double.MAX_VALUE;
        List<Mob> mobs = minecraft.level.getEntitiesOfClass(Mob.class,
            player.getBoundingBox().inflate(RANGE), mob -> of(mob) != Encounter.NONE);
        for (Mob mob : mobs) {
            if (!mob.isAlive() || !mob.isAggressive()) {
                continue;
            }
            // The box reaches past RANGE at its corners; keep the sphere only.
            double distanceSq = mob.distanceToSqr(player);
            // For example, a mob at (60, 0, 60) from the player lies inside the inflated box but
            // is about 84.9 blocks away, so it is dropped.
            if (distanceSq > RANGE * RANGE) {
                continue;
            }
            Encounter encounter = of(mob);
            // A boss that is engaged but farther away still keeps its encounter alive in update().
            engaged.add(encounter);
            if (distanceSq < best) {
                best = distanceSq;
                nearest = encounter;
            }
        }
        // Passes SCAN_INTERVAL because that many ticks have passed since the previous scan.
        return STATE.update(engaged, nearest, SCAN_INTERVAL);
    }

    static void reset() {
        STATE.reset();
        scanCountdown = 0;
    }

    static Encounter active() {
        return STATE.active();
    }
}
