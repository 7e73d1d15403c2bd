package net.mcreator.bleachcraft.story.quest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.FactionLoyalty;

import org.jspecify.annotations.Nullable;

/**
 * A quest, as authored in JSON. This is pure data: no Minecraft types, no runtime
 * state.
 */
public record QuestDefinition(
        String id,
        String title,
        String summary,
        String giver,
        /** The NPC the quest is turned in to. Empty means the {@link #giver}. */
        String turnIn,
        String category,
        String questline,
        List<QuestCondition> prerequisites,
        List<Objective> objectives,
        Rewards rewards,
        boolean repeatable,
        /** Non-null makes this an {@linkplain OrderSpec order}. */
        @Nullable OrderSpec order) {

    /**
     * The copies make the lists immutable and reject nulls. An empty or null turnIn is replaced by
     * giver, so turnIn always equals giver when none was authored.
     */
    public QuestDefinition {
        prerequisites = List.copyOf(prerequisites);
        objectives = List.copyOf(objectives);
        if (turnIn == null || turnIn.isEmpty()) {
            turnIn = giver;
        }
    }

    /** A quest that is not an order. */
    public QuestDefinition(String id, String title, String summary, String giver, String turnIn,
                           String category, String questline, List<QuestCondition> prerequisites,
                           List<Objective> objectives, Rewards rewards, boolean repeatable) {
        this(id, title, summary, giver, turnIn, category, questline, prerequisites, objectives,
                rewards, repeatable, null);
    }

    /** True when this quest carries an order. */
    public boolean isOrder() {
        return order != null;
    }

    /**
     * What makes an order different from a quest.
     *
     * @param kind            one of {@code konso}/{@code hollow}/{@code pack}/
     *                        {@code menos}/{@code patrol}/{@code collect}/{@code investigate}
     * @param difficulty      easy/medium/hard/impossible
     * @param priority        routine/urgent/emergency
     * @param spawns          what the order spawns
     * @param faction         who sends it; Shinigami when null
     * @param senderPool      named senders; empty when null
     */
    public record OrderSpec(String kind, String difficulty, String priority, int timerSeconds, String sender,
                            String brief, String goal, int minDistance, int maxDistance, double siteRadius,
                            int minLevel, int maxLevel, int weight, List<Spawn> spawns, int failStanding,
                            FactionIdentity.Faction faction, List<String> senderPool) {

        public static final List<String> KINDS =
                List.of("konso", "hollow", "pack", "menos", "patrol", "collect", "investigate");
        public static final List<String> DIFFICULTIES = List.of("easy", "medium", "hard", "impossible");
        public static final List<String> PRIORITIES = List.of("routine", "urgent", "emergency");

        public OrderSpec {
            spawns = List.copyOf(spawns);
            // A null faction becomes SHINIGAMI and a null sender pool becomes an empty list, so
            // factionId and pool lookups never see null.
            faction = faction == null ? FactionIdentity.Faction.SHINIGAMI : faction;
            senderPool = senderPool == null ? List.of() : List.copyOf(senderPool);
        }

        /** A Shinigami order with no sender pool. */
        public OrderSpec(String kind, String difficulty, String priority, int timerSeconds, String sender,
                         String brief, String goal, int minDistance, int maxDistance, double siteRadius,
                         int minLevel, int maxLevel, int weight, List<Spawn> spawns, int failStanding) {
            this(kind, difficulty, priority, timerSeconds, sender, brief, goal, minDistance, maxDistance,
                    siteRadius, minLevel, maxLevel, weight, spawns, failStanding,
                    FactionIdentity.Faction.SHINIGAMI, List.of());
        }

        public boolean emergency() {
            // priority must not be null or this throws; only the exact lower-case string
            // "emergency" matches.
            return priority.equals("emergency");
        }

        /** Lower-case name of the sending faction. */
        public String factionId() {
            return faction.name().toLowerCase(java.util.Locale.ROOT);
        }

        /** {@linkplain Spawn#size() size} of every spawn in {@code role}. */
        public int spawned(Spawn.Role role) {
            // Sums size, not count, so squad spawns add their extra member; two plain targets of
            // count 3 plus one npc:shinigami_squad of count 2 give 9 TARGET.
            int total = 0;
            for (Spawn spawn : spawns) {
                if (spawn.role() == role) {
                    total += spawn.size();
                }
            }
            return total;
        }
    }

    /**
     * One thing an order spawns. The {@code entity} prefix decides its role:
     * {@code npc:plus} is a soul, {@code node:} a node, anything else a target.
     *
     * @param entity what to spawn
     * @param count  how many
     * @param item   for a collection order, the artifact it drops
     */
    public record Spawn(String entity, int count, String item) {

        /** Which part of an order a spawn plays. */
        public enum Role {
            TARGET,
            SOUL,
            NODE
        }

        /** The NPC ids an order may name. */
        public static final List<String> NPCS = List.of("plus", "plus_child",
                "shinigami_squad", "shinigami_trainee",
                "shinigami_unseated", "shinigami_lieutenant");

        /** The sample/clue entity ids. */
        public static final List<String> NODES = List.of("sample", "clue");

        public Spawn {
            entity = entity == null ? "" : entity;
            item = item == null ? "" : item;
        }

        public Spawn(String entity, int count) {
            this(entity, count, "");
        }

        /** Which role this spawn plays, read from its prefix. */
        public Role role() {
            // Prefix order matters: npc:plus_child also starts with npc:plus and is therefore a
            // SOUL, while other npc: ids such as squads fall through to TARGET.
            if (entity.startsWith("npc:plus")) {
                return Role.SOUL;
            }
            if (entity.startsWith("node:")) {
                return Role.NODE;
            }
            return Role.TARGET;
        }

        /** Count actually spawned — a squad spawns one more than its count. */
        public int size() {
            // Only the exact id npc:shinigami_squad gets the extra member; count 4 yields 5.
            return entity.equals("npc:shinigami_squad") ? count + 1 : count;
        }
    }

    /** The objective at {@code stage}, or null when {@code stage} is out of range. */
    @Nullable
    public Objective objective(int stage) {
        // Returns null instead of throwing for a negative stage or one past the end, which is how
        // callers can detect that every objective is done.
        return stage >= 0 && stage < objectives.size() ? objectives.get(stage) : null;
    }

    /** Index of the objective with id {@code objectiveId}, or -1 when absent. */
    public int indexOf(String objectiveId) {
        // The first objective with a matching id wins if ids repeat.
        for (int i = 0; i < objectives.size(); i++) {
            if (objectives.get(i).id().equals(objectiveId)) {
                return i;
            }
        }
        return -1;
    }

    /** One step of a quest. The count is at least 1 and the time limit never negative. */
    public record Objective(String id, ObjectiveType type, int count, String text, @Nullable KillTarget kill,
                            String item, boolean consume, String npc, boolean auto, @Nullable Area area,
                            String key, int timeLimit, String inTimeFlag) {

        public Objective {
            // A count of 0 or less becomes 1 and a negative time limit becomes 0, so 0 stands for
            // no limit.
            count = Math.max(1, count);
            item = item == null ? "" : item;
            npc = npc == null ? "" : npc;
            key = key == null ? "" : key;
            timeLimit = Math.max(0, timeLimit);
            inTimeFlag = inTimeFlag == null ? "" : inTimeFlag;
        }

        /** An objective without key, time limit or in-time flag. */
        public Objective(String id, ObjectiveType type, int count, String text, @Nullable KillTarget kill,
                         String item, boolean consume, String npc, boolean auto, @Nullable Area area) {
            this(id, type, count, text, kill, item, consume, npc, auto, area, "", 0, "");
        }
    }

    /**
     * A kill target: an explicit entity id list and/or a faction.
     */
    public record KillTarget(List<String> entities, FactionIdentity.@Nullable Faction faction,
                             FactionIdentity.@Nullable SubFaction sub, String npc, boolean hostileOnly,
                             boolean orderOwned, String tag) {

        public KillTarget {
            entities = List.copyOf(entities);
            npc = npc == null ? "" : npc;
            tag = tag == null ? "" : tag;
        }

        public KillTarget(List<String> entities, FactionIdentity.@Nullable Faction faction,
                          FactionIdentity.@Nullable SubFaction sub, String npc, boolean hostileOnly,
                          boolean orderOwned) {
            this(entities, faction, sub, npc, hostileOnly, orderOwned, "");
        }

        public KillTarget(List<String> entities, FactionIdentity.@Nullable Faction faction,
                          FactionIdentity.@Nullable SubFaction sub, String npc, boolean hostileOnly) {
            this(entities, faction, sub, npc, hostileOnly, false, "");
        }
    }

    /**
     * Where an objective takes place: a dimension, an optional position within
     * {@link #radius}, a biome, a block, a site or a marker.
     */
    public record Area(String dimension, boolean hasPosition, double x, double y, double z,
                       double radius, String biome, String block, boolean site, String marker) {

        public Area {
            dimension = dimension == null ? "" : dimension;
            biome = biome == null ? "" : biome;
            block = block == null ? "" : block;
            // The radius is raised to at least 0.5 so a zero or negative authored radius cannot
            // make the area impossible to enter.
            radius = Math.max(0.5, radius);
            marker = marker == null ? "" : marker;
        }

        /** An area without a {@code marker}. */
        public Area(String dimension, boolean hasPosition, double x, double y, double z,
                    double radius, String biome, String block, boolean site) {
            this(dimension, hasPosition, x, y, z, radius, biome, block, site, "");
        }

        /** An area with neither {@code site} nor {@code marker}. */
        public Area(String dimension, boolean hasPosition, double x, double y, double z,
                    double radius, String biome, String block) {
            this(dimension, hasPosition, x, y, z, radius, biome, block, false, "");
        }
    }

    public record Rewards(long souls, Map<String, Integer> items, FactionLoyalty loyalty, List<String> flags) {
        public static final Rewards NONE = new Rewards(0, Map.of(), FactionLoyalty.ZERO, List.of());

        public Rewards {
            // Negative souls clamp to 0. Items are copied into an insertion-ordered map so rewards
            // keep their authored order, and a null loyalty becomes ZERO.
            souls = Math.max(0, souls);
            items = Collections.unmodifiableMap(new java.util.LinkedHashMap<>(items));
            loyalty = loyalty == null ? FactionLoyalty.ZERO : loyalty;
            flags = List.copyOf(flags);
        }
    }
}
