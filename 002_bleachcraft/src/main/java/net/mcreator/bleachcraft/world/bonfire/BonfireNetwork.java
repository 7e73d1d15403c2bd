package net.mcreator.bleachcraft.world.bonfire;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/// The bonfire fast-travel network: a saved registry of waypoints per level. Arrival bonfires
/// from [ArrivalBonfire] are overlaid on it rather than stored in it.
public final class BonfireNetwork {
    private BonfireNetwork() {
    }

    /// What kind of place a bonfire sits in; sites are grouped by it.
    public enum Kind {
        /// A Seireitei division site (Sokyoku Hill shares this kind).
        DIVISION,
        /// A Silbern site.
        CITY,
        /// A generated bonfire outside any named site.
        NATURAL,
        /// An arrival bonfire.
        ARRIVAL;

        /// Stored lower-case; unknown names read back as [#NATURAL].
        static final Codec<Kind> CODEC = Codec.STRING.xmap(
                s -> {
                    try {
                        // Upper-casing with Locale.ROOT keeps the enum lookup independent of the
                        // server's default locale.
                        return valueOf(s.toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException e) {
                        // An unrecognised stored kind degrades to NATURAL instead of failing the
                        // whole save load.
                        return NATURAL;
                    }
                },
                k -> k.name().toLowerCase(Locale.ROOT));
    }

    /// One network node. [#id] is namespaced by source ("arrival/…", "seireitei/…",
    /// "silbern/…", "natural/…").
    public record Waypoint(String id, String name, Kind kind, BlockPos pos) {
        static final Codec<Waypoint> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Waypoint::id),
                Codec.STRING.fieldOf("name").forGetter(Waypoint::name),
                Kind.CODEC.fieldOf("kind").forGetter(Waypoint::kind),
                BlockPos.CODEC.fieldOf("pos").forGetter(Waypoint::pos)).apply(i, Waypoint::new));
    }

    /// The waypoint at [pos]: a registered one, else the arrival bonfire when one stands here.
    public static @Nullable Waypoint at(ServerLevel level, BlockPos pos) {
        // A registered waypoint wins over the arrival overlay at the same block.
        Waypoint wp = Data.get(level).byPos.get(pos);
        if (wp != null) return wp;
        return ArrivalBonfire.Data.get(level).bonfires().contains(pos) ? arrival(level, pos) : null;
    }

    /// Every network node: registered waypoints plus the arrival bonfires that are not registered
    /// themselves. Arrival bonfires are computed live from [ArrivalBonfire.Data], not stored.
    public static List<Waypoint> all(ServerLevel level) {
        var out = new ArrayList<>(Data.get(level).byPos.values());
        for (BlockPos bf : ArrivalBonfire.Data.get(level).bonfires()) {
            // Skips arrival bonfires already registered, so no position is listed twice.
            if (!Data.get(level).byPos.containsKey(bf)) out.add(arrival(level, bf));
        }
        return out;
    }

    private static Waypoint arrival(ServerLevel level, BlockPos pos) {
        // The id is derived from the packed position, so repeated calls for the same block yield
        // equal waypoints.
        return new Waypoint("arrival/" + pos.asLong(), "Arrival Bonfire", Kind.ARRIVAL, pos.immutable());
    }

    /// True when [pos] is a registered bonfire's block, or the block under one.
    public static boolean protects(Level level, BlockPos pos) {
        // Only server levels carry the saved network, so client-side checks never protect
        // anything.
        if (!(level instanceof ServerLevel server)) return false;
        Map<BlockPos, Waypoint> sites = Data.get(server).byPos;
        // Checking pos.above() also covers the block a bonfire stands on.
        return !sites.isEmpty() && (sites.containsKey(pos) || sites.containsKey(pos.above()));
    }

    /// Drops a registered site. No-op when unregistered.
    static void forget(ServerLevel level, BlockPos pos) {
        Data.get(level).forget(pos);
    }

    public static final class Data extends SavedData {
        /**
         * Each field defaults to empty when absent, so saves lacking any of the three keys still
         * load.
         */
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
                Waypoint.CODEC.listOf().optionalFieldOf("waypoints", List.of())
                        .forGetter(d -> List.copyOf(d.byPos.values())),
                Codec.STRING.listOf().optionalFieldOf("settled", List.of())
                        .forGetter(d -> List.copyOf(d.settled)),
                Codec.unboundedMap(Codec.STRING, BlockPos.CODEC)
                        .optionalFieldOf("targets", Map.of())
                        .forGetter(d -> Map.copyOf(d.targets))
        ).apply(i, Data::new));

        /**
         * The first access in a level starts from an empty network.
         */
        public static final SavedDataType<Data> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("bleachcraft", "bonfire_network"),
                () -> new Data(List.of(), List.of(), Map.of()),
                CODEC);

        /**
         * Keyed by position, so a block holds at most one waypoint; insertion order is kept for
         * saving and all().
         */
        private final Map<BlockPos, Waypoint> byPos = new LinkedHashMap<>();
        /// Keys that have already been settled.
        private final Set<String> settled;
        /// Key -> the chosen target position.
        private final Map<String, BlockPos> targets;

        private Data(List<Waypoint> waypoints, List<String> settled, Map<String, BlockPos> targets) {
            // If two stored waypoints share a position, the later one replaces the earlier.
            for (Waypoint w : waypoints) byPos.put(w.pos().immutable(), w);
            // Mutable copies, since the decoded lists and map may be immutable.
            this.settled = new LinkedHashSet<>(settled);
            this.targets = new LinkedHashMap<>(targets);
        }

        /// The chosen target position for [key], if one was recorded.
        public @Nullable BlockPos target(String key) {
            return targets.get(key);
        }

        void target(String key, BlockPos pos) {
            // A new target for a key replaces the old one; the stored position is immutable.
            targets.put(key, pos.immutable());
            setDirty();
        }

        public boolean settled(String key) {
            return settled.contains(key);
        }

        void settle(String key, @Nullable Waypoint placed) {
            // The key counts as settled even when nothing was placed (placed is null).
            settled.add(key);
            if (placed != null) byPos.put(placed.pos().immutable(), placed);
            setDirty();
        }

        void forget(BlockPos pos) {
            // Marks dirty only when a waypoint was actually removed.
            if (byPos.remove(pos) != null) setDirty();
        }

        public static Data get(ServerLevel level) {
            // Creates the data from TYPE's empty factory on first use in this level.
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }
}
