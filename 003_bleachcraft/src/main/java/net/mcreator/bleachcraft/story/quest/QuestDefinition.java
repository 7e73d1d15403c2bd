package net.mcreator.bleachcraft.story.quest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.FactionLoyalty;

import org.jspecify.annotations.Nullable;

/**
 * One quest definition: who gives and takes it, what must hold before it is
 * offered, its objectives and rewards, and, for orders, the order details.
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
        @Nullable OrderSpec order
) {
    public QuestDefinition {
        // Lists are copied, so later changes to the caller's lists do not reach the definition.
        prerequisites = List.copyOf(prerequisites);
        objectives = List.copyOf(objectives);
        // An optional turn-in defaults to the giver — the same-NPC handoff is
        // the common case and it should not have to be written down twice.
        if (turnIn == null || turnIn.isEmpty()) turnIn = giver;
    }

    /** A non-order quest: same invariants, no order details. */
    public QuestDefinition(String id, String title, String summary, String giver, String turnIn,
    String category, String questline, List<QuestCondition> prerequisites,
    List<Objective> objectives, Rewards rewards, boolean repeatable) {
        // Delegates so the turn-in default and copies still apply.
        this(id, title, summary, giver, turnIn, category, questline, prerequisites, objectives, rewards, repeatable, null);
    }

    public boolean isOrder() { return order != null; }

    /**
     * The order a quest hands out: its kind, difficulty and priority, timer,
     * sender and texts, the distance band for its site, the level band, its
     * weight, the spawned cast, the standing lost on failure, the posting
     * faction and an optional pool of sender names.
     */
    public record OrderSpec(
            String kind,
            String difficulty,
            String priority,
            int timerSeconds,
            String sender,
            String brief,
            String goal,
            int minDistance,
            int maxDistance,
            double siteRadius,
            int minLevel,
            int maxLevel,
            int weight,
            List<Spawn> spawns,
            int failStanding,
            /** The faction that posts this order. */
            net.mcreator.bleachcraft.faction.FactionIdentity.Faction faction,
            /** Names the order may be sent under; empty when none are given. */
            List<String> senderPool) {

        /** The order kinds. */
        public static final List<String> KINDS = List.of("konso", "hollow", "pack",
                "menos", "patrol", "collect", "investigate", "horde", "elite", "boss");
        public static final List<String> DIFFICULTIES = List.of("easy", "medium", "hard", "impossible");
        public static final List<String> PRIORITIES = List.of("routine", "urgent", "emergency");

        public OrderSpec {
            // Copied so the cast cannot change after the order is built; spawned() counts over it.
            spawns = List.copyOf(spawns);
            // A missing faction defaults to the shinigami.
            faction = faction == null ? net.mcreator.bleachcraft.faction.FactionIdentity.Faction.SHINIGAMI : faction;
            // A null pool becomes an empty list, so callers never need a null check.
            senderPool = senderPool == null ? List.of() : List.copyOf(senderPool);
        }

        /** A shinigami order with no sender pool. */
        public OrderSpec(String kind, String difficulty, String priority, int timerSeconds,
                String sender, String brief, String goal, int minDistance, int maxDistance,
                double siteRadius, int minLevel, int maxLevel, int weight,
                List<Spawn> spawns, int failStanding) {
            this(kind, difficulty, priority, timerSeconds, sender, brief, goal, minDistance,
                    maxDistance, siteRadius, minLevel, maxLevel, weight, spawns, failStanding,
                    net.mcreator.bleachcraft.faction.FactionIdentity.Faction.SHINIGAMI, List.of());
        }

        public boolean emergency() { return priority.equals("emergency"); }

        /** The faction's lower-case id. */
        public String factionId() { return faction.name().toLowerCase(java.util.Locale.ROOT); }

        /** How many entities the rows of one role spawn in total. */
        public int spawned(Spawn.Role role) {
            int total = 0;
            // Sums size(), not count, so squad rows add their extra member; for example a squad
            // row of 3 and a plus row of 2 give TARGET 4 and SOUL 2.
            for (Spawn spawn : spawns) if (spawn.role() == role) total += spawn.size();
            return total;
        }
    }

    /** One row of an order's cast; {@code item} is empty when not given. */
    public record Spawn(String entity, int count, String item) {
        public enum Role { TARGET, SOUL, NODE }

        /** The NPC stems an order row can name. */
        public static final List<String> NPCS = List.of("plus", "plus_child",
                "shinigami_squad", "shinigami_trainee", "shinigami_unseated",
                "shinigami_lieutenant");

        /** The node stems an order row can name. */
        public static final List<String> NODES = List.of("sample", "clue");

        public Spawn {
            // Defaulted to empty because role() and size() call methods on entity.
            entity = entity == null ? "" : entity;
            item = item == null ? "" : item;
        }

        public Spawn(String entity, int count) { this(entity, count, ""); }

        /** Plus souls are souls, node rows are nodes, everything else is a target. */
        public Role role() {
            // The prefix also matches "npc:plus_child", so child souls count as souls.
            if (entity.startsWith("npc:plus")) return Role.SOUL;
            if (entity.startsWith("node:")) return Role.NODE;
            return Role.TARGET;
        }

        /** Emitted count: a shinigami squad row spawns one more than its count. */
        public int size() {
            // Only the exact id gets the extra one; a squad row of count 3 spawns 4.
            return entity.equals("npc:shinigami_squad") ? count + 1 : count;
        }
    }

    /** The objective at this index, or {@code null} when the quest has none there. */
    public @Nullable Objective objective(int index) {
        // Out-of-range indexes, negative ones included, give null instead of throwing.
        return index >= 0 && index < objectives.size() ? objectives.get(index) : null;
    }

    /** Index of the objective with this id, or {@code -1}. */
    public int indexOf(String objectiveId) {
        for (int i = 0; i < objectives.size(); i++) {
            if (objectives.get(i).id().equals(objectiveId)) return i;
        }
        return -1;
    }

    public record Objective(
            String id,
            ObjectiveType type,
            int count,
            String text,
            @Nullable KillTarget kill,
            String item,
            boolean consume,
            String npc,
            boolean auto,
            @Nullable Area area,
            String key,
            int timeLimit,
            String inTimeFlag
    ) {
        public Objective {
            // A count of zero or less becomes 1, so an objective always needs at least one unit.
            count = Math.max(1, count);
            item = item == null ? "" : item;
            npc = npc == null ? "" : npc;
            key = key == null ? "" : key;
            // Negative limits become 0.
            timeLimit = Math.max(0, timeLimit);
            inTimeFlag = inTimeFlag == null ? "" : inTimeFlag;
        }

        public Objective(String id, ObjectiveType type, int count, String text,
                @Nullable KillTarget kill, String item, boolean consume, String npc,
                boolean auto, @Nullable Area area) {
            this(id, type, count, text, kill, item, consume, npc, auto, area, "", 0, "");
        }
    }

    /**
     * What a kill objective counts: entity ids, faction and subfaction, an NPC
     * id, whether only hostiles or only order-owned mobs count, and a tag.
     */
    public record KillTarget(List<String> entities,
            FactionIdentity.@Nullable Faction faction,
            FactionIdentity.@Nullable SubFaction sub,
            String npc, boolean hostileOnly, boolean orderOwned, String tag) {
        public KillTarget {
            entities = List.copyOf(entities);
            npc = npc == null ? "" : npc;
            tag = tag == null ? "" : tag;
        }

        public KillTarget(List<String> entities, FactionIdentity.@Nullable Faction faction,
            FactionIdentity.@Nullable SubFaction sub,
            String npc, boolean hostileOnly, boolean orderOwned) {
            this(entities, faction, sub, npc, hostileOnly, orderOwned, "");
        }

        /** Shorthand that defaults {@code orderOwned} to {@code false}. */
        public KillTarget(List<String> entities, FactionIdentity.@Nullable Faction faction,
            FactionIdentity.@Nullable SubFaction sub,
            String npc, boolean hostileOnly) {
            this(entities, faction, sub, npc, hostileOnly, false, "");
        }
    }

    /** Where a reach is: a ball, optionally gated to the named biome. */
    public record Area(String dimension, boolean hasPosition, double x, double y, double z,
        double radius, String biome, String block, boolean site, String marker) {
        public Area {
            dimension = dimension == null ? "" : dimension;
            biome = biome == null ? "" : biome;
            block = block == null ? "" : block;
            // The radius never drops below 0.5, so a zero or negative radius still leaves a small
            // ball.
            radius = Math.max(0.5, radius);
            marker = marker == null ? "" : marker;
        }

        public Area(String dimension, boolean hasPosition, double x, double y, double z,
            double radius, String biome, String block, boolean site) {
            this(dimension, hasPosition, x, y, z, radius, biome, block, site, "");
        }

        public Area(String dimension, boolean hasPosition, double x, double y, double z,
            double radius, String biome, String block) {
            this(dimension, hasPosition, x, y, z, radius, biome, block, false, "");
        }
    }

    /** What completing the quest pays: souls, items, loyalty and flags. */
    public record Rewards(long souls, Map<String, Integer> items, FactionLoyalty loyalty,
                          List<String> flags) {
        public static final Rewards NONE =
                new Rewards(0L, Map.of(), FactionLoyalty.ZERO, List.of());

        public Rewards {
            // Negative souls become 0; items keep their insertion order in an unmodifiable copy.
            souls = Math.max(0, souls);
            items = Collections.unmodifiableMap(new LinkedHashMap<>(items));
            loyalty = loyalty == null ? FactionLoyalty.ZERO : loyalty;
            flags = List.copyOf(flags);
        }
    }
}
