package net.mcreator.bleachcraft.client.qa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowGuard;
import net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Beobachtet alle zehn Ticks die Hollows im Umkreis des Spielers in Hueco Mundo und notiert
 * jeden Neuankömmling mit seinem Abstand vom Spieler, dazu den ersten nahen Hollow und die
 * erste Beute des Spielers.
 */
public final class LasNochesSpawnProbe {
    /** Umkreis um den Spieler, in dem Hollows beobachtet werden. */
    static final double SEEN = 160.0;

    /** Abstand, bis zu dem ein Hollow als nah am Spieler gilt. */
    static final double NEAR = 48.0;

    private static boolean registered;
    private static volatile Probe active;

    private LasNochesSpawnProbe() {}

    /** Ein vom Test platzierter Kandidat, mit dem Tick seiner Platzierung. */
    private static final class Planted {
        final String name;
        final long at;
        long outAt = -1;
        long goneAt = -1;
        int targetedInside;

        Planted(String name, long at) {
            this.name = name;
            this.at = at;
        }
    }

    private static final class Probe {
        final UUID player;
        final Consumer<String> log;
        final Map<UUID, String> seen = new HashMap<>();
        final Map<UUID, Planted> planted = new HashMap<>();
        final Map<String, int[]> counts = new HashMap<>();
        final List<String> phases = new ArrayList<>();
        String phase = "";
        long tick;
        long phaseStart;
        long firstNear = -1;
        long firstPrey = -1;

        Probe(UUID player, Consumer<String> log) {
            this.player = player;
            this.log = log;
        }

        void line(String s) {
            log.accept(String.format(Locale.ROOT, "las_noches_spawns [%5.1fs] %s", tick / 20.0, s));
        }
    }

    public static void start(ServerPlayer player, Consumer<String> log) {
        // The listener is added only once. A later start() just replaces the probe and drops all
        // earlier state.
        if (!registered) {
            registered = true;
            NeoForge.EVENT_BUS.addListener(LasNochesSpawnProbe::onServerTick);
        }
        active = new Probe(player.getUUID(), log);
    }

    /** Setzt eine neue Phase an und friert den aktuellen Bestand als Grundlinie ein. */
    public static void phase(ServerPlayer player, String name) {
        Probe probe = active;
        if (probe == null) return;
        probe.phase = name;
        probe.phases.add(name);
        probe.phaseStart = probe.tick;
        // Reusing a phase name zeroes its counts. Newcomers seen under the old run stay in seen
        // and are not counted again.
        probe.counts.put(name, new int[4]);
        probe.line("phase " + name + " at " + player.blockPosition().toShortString()
                + ", inside Las Noches " + LasNochesHollowZone.holds(player));
        if (player.level() instanceof ServerLevel level) {
            // putIfAbsent keeps a label from an earlier phase. Hollows already present become
            // baseline and are never counted as newcomers.
            for (Entity e : hollows(level, player)) probe.seen.putIfAbsent(e.getUUID(), "before " + name);
        }
    }

    /** Meldet einen vom Test platzierten Mob an; er zählt nicht als Neuankömmling. */
    public static void plant(Mob mob, String name) {
        Probe probe = active;
        if (probe == null) return;
        probe.seen.put(mob.getUUID(), "planted");
        probe.planted.put(mob.getUUID(), new Planted(name, probe.tick));
    }

    /**
     * Was aus einem platzierten Kandidaten wurde: Ticks bis zum Verlassen der Zone, Ticks bis
     * zum Verschwinden (je `-1` für nie) und wie oft er den Spieler in der Zone anvisierte.
     */
    public static long[] planted(String name) {
        Probe probe = active;
        if (probe == null) return new long[]{-1, -1, -1};
        for (Planted p : probe.planted.values()) {
            if (!p.name.equals(name)) continue;
            // The first entry with a matching name wins. With duplicate names, HashMap order
            // decides which one that is.
            return new long[]{p.outAt < 0 ? -1 : p.outAt - p.at,
                    p.goneAt < 0 ? -1 : p.goneAt - p.at, p.targetedInside};
        }
        return new long[]{-1, -1, -1};
    }

    /** Neuankömmlinge einer Phase: [alle, in der Zone, wild in der Zone, Beute des Spielers]. */
    public static int[] counts(String phase) {
        Probe probe = active;
        // The clone keeps callers from altering the stored tallies.
        return probe == null ? new int[4] : probe.counts.getOrDefault(phase, new int[4]).clone();
    }

    /** Sekunden seit Beginn der Phase "outside" bis zum ersten Hollow in Spielernähe, sonst -1. */
    public static double firstNearSeconds() {
        Probe probe = active;
        return probe == null || probe.firstNear < 0 ? -1 : probe.firstNear / 20.0;
    }

    /** Sekunden seit Beginn der Phase "outside" bis zur ersten Beute des Spielers, sonst -1. */
    public static double firstPreySeconds() {
        Probe probe = active;
        return probe == null || probe.firstPrey < 0 ? -1 : probe.firstPrey / 20.0;
    }

    public static void stop() {
        active = null;
    }

    /** Jeder lebende Hollow im Umkreis SEEN um den Spieler. */
    private static List<Entity> hollows(ServerLevel level, ServerPlayer player) {
        return level.getEntities((Entity) null, player.getBoundingBox().inflate(SEEN),
                e -> e.isAlive() && BleachServerConfig.isHollowMob(e));
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Read once, so a concurrent stop() cannot null the probe halfway through this tick.
        Probe probe = active;
        if (probe == null) return;
        ServerPlayer player = event.getServer().getPlayerList().getPlayer(probe.player);
        if (player == null || !(player.level() instanceof ServerLevel level)
                || !BleachDimensions.HUECO_MUNDO.equals(level.dimension())) return;
        // Hält den Spieler während der Messung am Leben und satt.
        player.setHealth(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);

        // The probe's clock advances only on ticks where the player is found in Hueco Mundo, so
        // every time it reports excludes ticks spent elsewhere or offline. At 20 ticks per second,
        // t = 130 prints as 6.5 s.
        long t = probe.tick++;
        // Sampling happens every tenth tick, so times resolve to 0.5 s. Before the first phase()
        // call there is no counts row to fill, so nothing is sampled.
        if (t % 10 != 0 || probe.phase.isEmpty()) return;
        boolean playerInside = LasNochesHollowZone.holds(player);
        String me = player.getUUID().toString();

        for (Entity e : hollows(level, player)) {
            boolean inside = LasNochesHollowZone.inside(e);
            Planted planted = probe.planted.get(e.getUUID());
            if (planted != null) {
                // Counts sampled ticks, not distinct targetings. Five samples in a row add 5,
                // which is roughly 2.5 s of targeting while the player stands in the zone.
                if (e instanceof Mob mob && mob.getTarget() == player && playerInside) planted.targetedInside++;
                // Only the first exit is recorded. Re-entering and leaving again does not move
                // outAt.
                if (!inside && planted.outAt < 0) {
                    planted.outAt = t;
                    probe.line(String.format(Locale.ROOT, "planted %s stands outside the zone again after %.1f s"
                            + " at %s", planted.name, (t - planted.at) / 20.0, e.blockPosition().toShortString()));
                }
                continue;
            }
            if (probe.seen.containsKey(e.getUUID())) continue;
            // The owner is compared as a UUID string. The empty default never equals a UUID
            // string, so a hollow without an owner is not prey.
            boolean prey = me.equals(e.getPersistentData().getStringOr("bc_hollow_prey_owner", ""));
            boolean wild = LasNochesHollowGuard.wild(e);
            probe.seen.put(e.getUUID(), probe.phase);
            int[] c = probe.counts.get(probe.phase);
            c[0]++;
            if (inside) c[1]++;
            if (inside && wild) c[2]++;
            if (prey) c[3]++;
            double distance = e.distanceTo(player);
            probe.line(String.format(Locale.ROOT, "appeared %s %.0f blocks off at %s (%s%s%s)",
                    name(e), distance, e.blockPosition().toShortString(),
                    inside ? "INSIDE the zone" : "outside",
                    wild ? ", wild" : ", a mission's",
                    prey ? ", the player's prey" : ""));
        }

        for (Map.Entry<UUID, Planted> entry : probe.planted.entrySet()) {
            Planted p = entry.getValue();
            Entity e = level.getEntity(entry.getKey());
            // This reads as (e != null && e.isAlive()) || goneAt >= 0. A planted mob that is dead
            // or not found in this level is marked gone once, and never again.
            if (e != null && e.isAlive() || p.goneAt >= 0) continue;
            p.goneAt = t;
            probe.line(String.format(Locale.ROOT, "planted %s gone after %.1f s", p.name, (t - p.at) / 20.0));
        }

        if (probe.phase.equals("outside")) {
            long since = t - probe.phaseStart;
            for (Entity e : hollows(level, player)) {
                if (probe.planted.containsKey(e.getUUID())) continue;
                // This covers every hollow in range, baseline ones included, but not planted ones.
                // Each value is set once and not reset by a later "outside" phase.
                if (probe.firstNear < 0 && e.distanceTo(player) <= NEAR) {
                    probe.firstNear = since;
                    probe.line(String.format(Locale.ROOT, "first Hollow within %.0f: %s after %.1f s",
                            NEAR, name(e), since / 20.0));
                }
                if (probe.firstPrey < 0
                        && me.equals(e.getPersistentData().getStringOr("bc_hollow_prey_owner", ""))) {
                    probe.firstPrey = since;
                    probe.line(String.format(Locale.ROOT, "first prey: %s after %.1f s", name(e), since / 20.0));
                }
            }
        }
    }

    private static String name(Entity e) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
    }
}
