package net.mcreator.bleachcraft.world.bonfire;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Finds reishi bonfires without scanning the world.
 * <p>
 * A bonfire is remembered when its block enters a level and forgotten when it is removed.
 * The remembered positions are saved per dimension and indexed by chunk. A remembered
 * bonfire in a loaded chunk whose block has gone is forgotten when it is looked at.
 */
public final class BonfireIndex {
    /** A bonfire in another dimension costs as much to reach as stepping into one. */
    private static final double OTHER_DIMENSION = 1.0e12;

    private BonfireIndex() {}

    /** Remembers a bonfire that has entered the world. */
    static void loaded(ServerLevel level, BlockPos pos) {
        Data.get(level).remember(pos);
    }

    /**
     * Forgets a bonfire whose block has left the world. A position that was never remembered
     * changes nothing.
     */
    static void removed(ServerLevel level, BlockPos pos) {
        Data.get(level).forget(pos);
    }

    /**
     * The nearest known, intact bonfire, by squared distance. Bonfires in other dimensions
     * carry a large penalty, so one in the player's own dimension is preferred.
     */
    public static @Nullable Found nearest(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel here)) return null;
        Found best = null;
        double bestScore = Double.MAX_VALUE;
        for (ServerLevel level : here.getServer().getAllLevels()) {
            // The penalty is added to a squared distance, so it equals a straight-line distance of
            // 1,000,000 blocks. Any bonfire in the player's own dimension nearer than that beats
            // every other dimension.
            double away = level == here ? 0 : OTHER_DIMENSION;
            for (BlockPos pos : known(level)) {
                double dist = away + pos.distToCenterSqr(player.position());
                // The cheap distance test comes first, so only a possible new best costs a block
                // lookup in standing().
                if (dist >= bestScore) continue;
                // standing() may forget the position, but known() hands back a fresh set, so the
                // loop is not disturbed.
                if (!standing(level, pos)) continue;
                bestScore = dist;
                best = new Found(level, pos);
            }
        }
        return best;
    }

    /**
     * The nearest intact bonfire in the given level: to the player when the player is in
     * it, otherwise to the world origin.
     */
    public static @Nullable Found nearestIn(ServerPlayer player, ServerLevel level) {
        boolean here = level == player.level();
        Found best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos pos : known(level)) {
            // Outside the player's level this measures from block corners to the origin, not from
            // centres.
            double dist = here ? pos.distToCenterSqr(player.position()) : pos.distSqr(BlockPos.ZERO);
            if (dist >= bestScore) continue;
            if (!standing(level, pos)) continue;
            bestScore = dist;
            best = new Found(level, pos);
        }
        return best;
    }

    public record Found(ServerLevel level, BlockPos pos) {
    }

    /**
     * The nearest intact bonfire within {@code radius} of a point, in this level only.
     */
    public static @Nullable BlockPos nearestWithin(ServerLevel level, Vec3 at, double radius) {
        // The arrival bonfires of this level…
        BlockPos best = null;
        // The bound is inclusive, so a bonfire exactly at the radius counts.
        double bestSqr = radius * radius;
        for (BlockPos pos : ArrivalBonfire.Data.get(level).bonfires()) {
            double sqr = pos.distToCenterSqr(at);
            // Arrival bonfires are not chunk-indexed, so all of them are scanned.
            if (sqr <= bestSqr) { bestSqr = sqr; best = pos; }
        }
        // …and the indexed bonfires of the chunks around the point.
        Data data = Data.get(level);
        if (!data.bonfires.isEmpty()) {
            // Shifting right by 4 floors toward negative infinity, so negative coordinates land in
            // the right chunk. The extra block below keeps every block whose centre is in range.
            // For example, at.x = -5 and radius 10 give chunks -1 to 0.
            int minX = Mth.floor(at.x() - radius - 1) >> 4;
            int maxX = Mth.floor(at.x() + radius) >> 4;
            int minZ = Mth.floor(at.z() - radius - 1) >> 4;
            int maxZ = Mth.floor(at.z() + radius) >> 4;
            for (int cx = minX; cx <= maxX; cx++) {
                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (BlockPos pos : data.inChunk(cx, cz)) {
                        double sqr = pos.distToCenterSqr(at);
                        if (sqr <= bestSqr) { bestSqr = sqr; best = pos; }
                    }
                }
            }
        }
        // Only the single best is checked for standing. If it has gone, it is forgotten and null
        // is returned, not the next nearest.
        return best != null && standing(level, best) ? best : null;
    }

    /** The remembered bonfires of a level, arrival bonfires and indexed ones together. */
    private static Set<BlockPos> known(ServerLevel level) {
        // Arrival bonfires come first and duplicates are dropped. The copy lets callers forget
        // positions while iterating.
        Set<BlockPos> all = new LinkedHashSet<>(ArrivalBonfire.Data.get(level).bonfires());
        all.addAll(Data.get(level).bonfires());
        return all;
    }

    /**
     * A remembered bonfire in an unloaded chunk is taken as still standing. In a loaded chunk
     * the block has to be there, otherwise the bonfire is forgotten.
     */
    private static boolean standing(ServerLevel level, BlockPos pos) {
        // An unloaded chunk is never loaded just to check the block.
        if (!level.isLoaded(pos)) return true;
        if (level.getBlockState(pos).is(ReishiBonfires.BLOCK.get())) return true;
        // Only this index forgets the position. The arrival bonfire data is left as it is.
        Data.get(level).forget(pos);
        return false;
    }

    /** The indexed bonfires of one dimension, saved with the level. */
    public static final class Data extends SavedData {
        /**
         * A save without the field loads as empty. The set is written back as a list in insertion
         * order.
         */
        public static final Codec<Data> CODEC = BlockPos.CODEC.listOf()
                .optionalFieldOf("bonfires", List.of())
                .xmap(Data::new, d -> List.copyOf(d.bonfires))
                .codec();
        public static final SavedDataType<Data> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("bleachcraft", "reishi_bonfires"),
                () -> new Data(List.of()),
                CODEC
        );

        private final Set<BlockPos> bonfires;
        /** bonfires by the chunk they stand in, so a search touches only what is near. */
        private final Map<Long, List<BlockPos>> byChunk = new HashMap<>();

        private Data(List<BlockPos> bonfires) {
            // Positions are stored immutable and deduplicated, so each key is stable in the set
            // and the chunk map.
            this.bonfires = new LinkedHashSet<>(bonfires.stream().map(BlockPos::immutable).toList());
            for (BlockPos pos : this.bonfires) index(pos);
        }

        void remember(BlockPos pos) {
            // A repeat is ignored and does not mark the data dirty.
            if (bonfires.contains(pos)) return;
            BlockPos fixed = pos.immutable();
            bonfires.add(fixed);
            index(fixed);
            setDirty();
        }

        void forget(BlockPos pos) {
            if (!bonfires.remove(pos)) return;
            // The key is built as in index() and inChunk(), so the right cell is found.
            long key = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
            List<BlockPos> cell = byChunk.get(key);
            if (cell != null && cell.remove(pos) && cell.isEmpty()) byChunk.remove(key);
            setDirty();
        }

        private void index(BlockPos pos) {
            byChunk.computeIfAbsent(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4), k -> new ArrayList<>(2)).add(pos);
        }

        List<BlockPos> inChunk(int chunkX, int chunkZ) {
            List<BlockPos> cell = byChunk.get(ChunkPos.pack(chunkX, chunkZ));
            // The live cell is returned, so callers must not change it.
            return cell == null ? List.of() : cell;
        }

        public Set<BlockPos> bonfires() {
            return Collections.unmodifiableSet(bonfires);
        }

        public static Data get(ServerLevel level) {
            // Created empty the first time a level asks for it.
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }
}
