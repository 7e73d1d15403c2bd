package net.mcreator.bleachcraft.story.quest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.FactionLoyalty;

import org.jspecify.annotations.Nullable;

/**
 * Authored quest content. Definitions are immutable.
 */
public record QuestDefinition(
        String id,
        String title,
        String summary,
        String giver,
        String turnIn,
        String category,
        String questline,
        List<QuestCondition> prerequisites,
        List<Objective> objectives,
        Rewards rewards,
        boolean repeatable,
        /* The standing-order extension; null for quests that are not orders. */
        @Nullable OrderSpec order
) {
    /**
     * List.copyOf rejects a null list or null elements, so prerequisites and objectives must be
     * non-null. An empty turn-in falls back to the giver.
     */
    public QuestDefinition {
        prerequisites = List.copyOf(prerequisites);
        objectives = List.copyOf(objectives);
        if (turnIn == null || turnIn.isEmpty()) turnIn = giver;
    }

    /** Constructor for quests that are not orders. */
    public QuestDefinition(String id, String title, String summary, String giver, String turnIn,
                           String category, String questline, List<QuestCondition> prerequisites,
                           List<Objective> objectives, Rewards rewards, boolean repeatable) {
        // The order is null here, so isOrder() is false.
        this(id, title, summary, giver, turnIn, category, questline, prerequisites,
                objectives, rewards, repeatable, null);
    }

    public boolean isOrder() {
        return order != null;
    }

    /**
     * What a standing order demands and where it happens.
     *
     * @param faction      the faction issuing the order; defaults to Shinigami
     * @param senderPool   senders one may be drawn from; empty keeps {@link #sender}
     * @param place        the order's place id; empty falls back to the first stop
     * @param dimension    the order's dimension id (empty = none)
     * @param stops        the order's stops in order; more than one makes it a pursuit
     */
    public record OrderSpec(
            String kind, String difficulty, String priority, int timerSeconds,
            String sender, String brief, String goal,
            int minDistance, int maxDistance, double siteRadius,
            int minLevel, int maxLevel, int weight,
            List<Spawn> spawns, int failStanding, FactionIdentity.Faction faction,
            List<String> senderPool, String place, String dimension,
            List<String> stops
    ) {
        /**
         * These are the recognised kind ids. Only "world_boss" changes a rule in the code here: it
         * waives expiry, declining and dropping.
         */
        public static final List<String> KINDS = List.of(
                "konso", "hollow",
                "pack", "menos", "patrol", "collect", "investigate",
                "horde", "elite", "boss", "raid", "intruders",
                "spar", "duel", "pursuit",
                "world_boss");
        /**
         * The index order here selects entries from OrderRules' four-entry tables: KIT_HEALTH,
         * PLAYER_SHARE, HIT, BURST_CAP and LEVEL_PAY. Adding a difficulty needs a matching entry
         * in each table.
         */
        public static final List<String> DIFFICULTIES = List.of("easy", "medium", "hard", "impossible");
        /**
         * OrderRules.expired keys on "urgent" and "emergency". Any other priority expires at no
         * cost.
         */
        public static final List<String> PRIORITIES = List.of("routine", "urgent", "emergency");

        public OrderSpec {
            // Spawns must be non-null, while a null sender pool, place, dimension or stops is
            // accepted and emptied.
            spawns = List.copyOf(spawns);
            faction = faction == null ? FactionIdentity.Faction.SHINIGAMI : faction;
            senderPool = senderPool == null ? List.of() : List.copyOf(senderPool);
            place = place == null ? "" : place;
            dimension = dimension == null ? "" : dimension;
            stops = stops == null ? List.of() : List.copyOf(stops);
            // This runs after stops is normalised, so a pursuit without a place takes its first
            // stop.
            if (place.isEmpty() && !stops.isEmpty()) place = stops.getFirst();
        }

        /** Form without stops. */
        public OrderSpec(String kind, String difficulty, String priority, int timerSeconds,
                         String sender, String brief, String goal,
                         int minDistance, int maxDistance, double siteRadius,
                         int minLevel, int maxLevel, int weight,
                         List<Spawn> spawns, int failStanding, FactionIdentity.Faction faction,
                         List<String> senderPool, String place, String dimension) {
            this(kind, difficulty, priority, timerSeconds, sender, brief, goal,
                    minDistance, maxDistance, siteRadius, minLevel, maxLevel, weight,
                    spawns, failStanding, faction, senderPool, place, dimension, List.of());
        }

        /**
         * 15-argument form — Shinigami, no sender pool, no place, dimension or stops.
         */
        public OrderSpec(String kind, String difficulty, String priority, int timerSeconds,
                         String sender, String brief, String goal,
                         int minDistance, int maxDistance, double siteRadius,
                         int minLevel, int maxLevel, int weight,
                         List<Spawn> spawns, int failStanding) {
            this(kind, difficulty, priority, timerSeconds, sender, brief, goal,
                    minDistance, maxDistance, siteRadius, minLevel, maxLevel, weight,
                    spawns, failStanding, FactionIdentity.Faction.SHINIGAMI, List.of(), "", "");
        }

        /** 17-argument form — no place, dimension or stops. */
        public OrderSpec(String kind, String difficulty, String priority, int timerSeconds,
                         String sender, String brief, String goal,
                         int minDistance, int maxDistance, double siteRadius,
                         int minLevel, int maxLevel, int weight,
                         List<Spawn> spawns, int failStanding, FactionIdentity.Faction faction,
                         List<String> senderPool) {
            this(kind, difficulty, priority, timerSeconds, sender, brief, goal,
                    minDistance, maxDistance, siteRadius, minLevel, maxLevel, weight,
                    spawns, failStanding, faction, senderPool, "", "");
        }

        /** The number of fighters spawned — only lines with a kit count. */
        public int fighters() {
            int n = 0;
            // Only enemy: and spar: lines count. NPC and node lines never add fighters.
            for (Spawn s : spawns) if (s.kit() != null) n += s.count();
            return n;
        }

        public boolean emergency() {
            // The priority must be non-null.
            return priority.equals("emergency");
        }

        public boolean worldBoss() {
            // The kind must be non-null.
            return kind.equals("world_boss");
        }

        /** Stops the order has: 1 for single-site orders. */
        public int stopCount() { return Math.max(1, stops.size()); }

        /** An order over more than one stop. */
        public boolean pursuit() { return stops.size() > 1; }

        /** A stop's place id — from {@link #stops} where they exist, {@link #place} otherwise. */
        public String stopPlace(int stop) {
            if (stops.isEmpty()) return place;
            // An out-of-range stop clamps to the nearest end, so -1 gives the first stop and 10
            // gives the last.
            return stops.get(Math.clamp(stop, 0, stops.size() - 1));
        }

        /** Fighters per stop (floor division, at least one) for pursuits; all fighters otherwise. */
        public int perStop() {
            // For 7 fighters over 3 stops, floor division gives 2 per stop. A pursuit with no
            // fighters still gets 1, so stopFor never divides by zero.
            return pursuit() ? Math.max(1, fighters() / stopCount()) : fighters();
        }

        /** {@link #faction} as a lowercase id. */
        public String factionId() {
            // Locale.ROOT keeps the id independent of the default locale's casing rules.
            return faction.name().toLowerCase(Locale.ROOT);
        }

        /** Total bodies spawned for one role. */
        public int spawned(Spawn.Role role) {
            int n = 0;
            // This sums size(), not count, so each npc:shinigami_squad line contributes one body
            // more than its count.
            for (Spawn s : spawns) if (s.role() == role) n += s.size();
            return n;
        }
    }

    /**
     * One spawn line, {@code "<kind>:<name>"}: {@code enemy:<kit>} or
     * {@code spar:<kit>} for fighters, {@code npc:<role>} for NPCs,
     * {@code node:<kind>} for nodes.
     */
    public record Spawn(String entity, int count, String item) {
        public static final String ENEMY = "enemy:";
        /** A fighter line for sparring. */
        public static final String SPAR = "spar:";

        /** What a spawn line stands for. */
        public enum Role { TARGET, SOUL, NODE }

        /**
         * These are the NPC ids a spawn line may name.
         */
        public static final List<String> NPCS = List.of("plus", "plus_child",
                "shinigami_squad", "shinigami_trainee",
                "shinigami_unseated", "shinigami_lieutenant"
        );
        public static final List<String> NODES = List.of("sample", "clue");
        /** Null fields are normalised to empty strings. */
        public Spawn { entity = entity == null ? "" : entity; item = item == null ? "" : item; }

        /** Spawn without an item. */
        public Spawn(String entity, int count) { this(entity, count, ""); }

        public Role role() {
            // The "npc:plus" prefix matches both plus and plus_child. Every other npc: line, and
            // every enemy: and spar: line, is a TARGET.
            if (entity.startsWith("npc:plus")) return Role.SOUL;
            if (entity.startsWith("node:")) return Role.NODE;
            return Role.TARGET;
        }

        /** The kit this line spawns, or null for NPCs and nodes. */
        public @Nullable String kit() {
            // "enemy:hollow" gives "hollow". A bare "enemy:" gives an empty but non-null kit,
            // which still counts as a fighter.
            if (entity.startsWith(ENEMY)) return entity.substring(ENEMY.length());
            if (entity.startsWith(SPAR)) return entity.substring(SPAR.length());
            return null;
        }

        public boolean spar() {
            return entity.startsWith(SPAR);
        }

        /** Bodies one line spawns — a Shinigami squad line adds one. */
        public int size() { return entity.equals("npc:shinigami_squad") ? count + 1 : count; }
    }

    public @Nullable Objective objective(int index) {
        // An out-of-range index returns null instead of throwing.
        return index >= 0 && index < objectives.size() ? objectives.get(index) : null;
    }

    public int indexOf(String objectiveId) {
        for (int i = 0; i < objectives.size(); i++) {
            // The first objective with a matching id wins. -1 means none matched.
            if (objectives.get(i).id().equals(objectiveId)) return i;
        }
        return -1;
    }

    /**
     * One quest goal. Count is at least one, the time limit at least zero, and
     * null strings become empty.
     */
    public record Objective(String id, ObjectiveType type, int count, String text,
                            @Nullable KillTarget kill, String item, boolean consume,
                            String npc, boolean auto, @Nullable Area area,
                            String key, int timeLimit, String inTimeFlag) {
        public Objective {
            // A count below one is raised to 1, and a negative time limit is treated as none.
            count = Math.max(1, count);
            item = item == null ? "" : item;
            npc = npc == null ? "" : npc;
            key = key == null ? "" : key;
            timeLimit = Math.max(0, timeLimit);
            inTimeFlag = inTimeFlag == null ? "" : inTimeFlag;
        }

        /** Objective without a key, time limit or in-time flag. */
        public Objective(String id, ObjectiveType type, int count, String text,
                         @Nullable KillTarget kill, String item, boolean consume,
                         String npc, boolean auto, @Nullable Area area) {
            this(id, type, count, text, kill, item, consume, npc, auto, area, "", 0, "");
        }
    }

    public record KillTarget(List<String> entities, FactionIdentity.@Nullable Faction faction,
                             FactionIdentity.@Nullable SubFaction sub,
                             String npc, boolean hostileOnly, boolean orderOwned, String tag) {
        public KillTarget {
            // Entities must be non-null, while faction and sub may be null.
            entities = List.copyOf(entities);
            npc = npc == null ? "" : npc;
            tag = tag == null ? "" : tag;
        }

        public KillTarget(List<String> entities, FactionIdentity.@Nullable Faction faction,
                          FactionIdentity.@Nullable SubFaction sub,
                          String npc, boolean hostileOnly, boolean orderOwned) {
            // This form gets no tag.
            this(entities, faction, sub, npc, hostileOnly, orderOwned, "");
        }

        public KillTarget(List<String> entities, FactionIdentity.@Nullable Faction faction,
                          FactionIdentity.@Nullable SubFaction sub,
                          String npc, boolean hostileOnly) {
            // This form gets no tag and orderOwned set to false.
            this(entities, faction, sub, npc, hostileOnly, false, "");
        }
    }

    /**
     * An area in the world. The radius is at least 0.5 and null strings become
     * empty.
     */
    public record Area(String dimension, boolean hasPosition, double x, double y, double z, double radius,
                       String biome, String block, boolean site, String marker) {
        public Area {
            dimension = dimension == null ? "" : dimension;
            biome = biome == null ? "" : biome;
            block = block == null ? "" : block;
            // Any smaller or negative radius becomes 0.5.
            radius = Math.max(0.5, radius);
            marker = marker == null ? "" : marker;
        }

        /** Area without a marker. */
        public Area(String dimension, boolean hasPosition, double x, double y, double z, double radius,
                    String biome, String block, boolean site) {
            this(dimension, hasPosition, x, y, z, radius, biome, block, site, "");
        }

        /** Non-site area without a marker. */
        public Area(String dimension, boolean hasPosition, double x, double y, double z, double radius,
                    String biome, String block) {
            this(dimension, hasPosition, x, y, z, radius, biome, block, false, "");
        }
    }

    /**
     * Quest payout. Souls are never negative and a null loyalty becomes
     * {@link FactionLoyalty#ZERO}.
     */
    public record Rewards(long souls, Map<String, Integer> items, FactionLoyalty loyalty,
                          List<String> flags) {
        public static final Rewards NONE = new Rewards(0L, Map.of(), FactionLoyalty.ZERO, List.of());

        public Rewards {
            souls = Math.max(0L, souls);
            // The copy keeps the source map's order and does not see its later changes.
            items = Collections.unmodifiableMap(new LinkedHashMap<>(items));
            loyalty = loyalty == null ? FactionLoyalty.ZERO : loyalty;
            flags = List.copyOf(flags);
        }

        /** The same rewards with a different souls amount. */
        public Rewards withSouls(long paidSouls) {
            // This goes through the compact constructor, so a negative amount becomes 0.
            return new Rewards(paidSouls, items, loyalty, flags);
        }
    }
}
