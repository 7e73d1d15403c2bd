package net.mcreator.bleachcraft.world.bonfire;

import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Where the Reishi Bonfires stand, per level, with lookups for the nearest standing one.
 *
 * <p>Positions are kept in world saved data together with the arrival bonfires of
 * {@link ArrivalBonfire}. A position in an unloaded chunk counts as standing; a position in a
 * loaded chunk without the bonfire block is dropped from this index.</p>
 */
public final class BonfireIndex {

    /** Score penalty for bonfires in another level, so bonfires in the player's own level are preferred. */
    private static final double OTHER_DIMENSION = 1_000_000_000_000d;

    /** World saved data: bonfire positions per level. */
    public static final class Data extends SavedData {

        public static final Codec<Data> CODEC =
                BlockPos.CODEC.listOf().optionalFieldOf("bonfires", java.util.List.of()).xmap(
                        Data::new,
                        data -> List.copyOf(data.bonfires)).codec();

        public static final SavedDataType<Data> TYPE =
                new SavedDataType<>(
                        Identifier.fromNamespaceAndPath("bleachcraft", "reishi_bonfires"),
                        () -> new Data(List.of()),
                        CODEC);

        /**
         * A LinkedHashSet drops duplicates and keeps insertion order, so iteration and saved order
         * stay stable.
         */
        private final Set<BlockPos> bonfires;

        private Data(List<BlockPos> bonfires) {
            this.bonfires = new LinkedHashSet<>(bonfires.stream().map(BlockPos::immutable).toList());
        }

        void remember(BlockPos pos) {
            // Set.add reports whether the position was new, so re-indexing an existing bonfire
            // does not mark the data dirty.
            if (bonfires.add(pos.immutable())) setDirty();
        }

        void forget(BlockPos pos) {
            if (bonfires.remove(pos)) setDirty();
        }

        public java.util.Set<BlockPos> bonfires() {
            return Collections.unmodifiableSet(bonfires);
        }

        public static Data get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    /** A bonfire's level and position. */
    public record Found(ServerLevel level, BlockPos pos) {
    }

    private BonfireIndex() {
    }

    /** Records a bonfire position in the level's index. */
    static void loaded(ServerLevel level, BlockPos pos) {
        Data.get(level).remember(pos);
    }

    /** Drops a bonfire position from the level's index. */
    static void removed(ServerLevel level, BlockPos pos) {
        Data.get(level).forget(pos);
    }

    /** The nearest standing bonfire to the player across ALL dimensions, or none. */
    @Nullable
    public static Found nearest(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel here)) return null;
        Found best = null;
        double bestScore = Double.MAX_VALUE;
        for (ServerLevel level : here.getServer().getAllLevels()) {
            double away = level == here ? 0 : OTHER_DIMENSION;
            for (BlockPos pos : known(level)) {
                // For another level the player's coordinates are still measured against that
                // level's positions; the penalty dominates either way.
                double d = away + pos.distToCenterSqr(player.position());
                // The cheap score test comes first so standing, which may forget entries, runs
                // only for candidates that would improve the result.
                if (d >= bestScore || !standing(level, pos)) continue;
                bestScore = d;
                best = new Found(level, pos);
            }
        }
        return best;
    }

    /**
     * The nearest standing bonfire within one level, or none. For a level other than the player's
     * own, bonfires are ranked by their distance to the world origin.
     */
    @Nullable
    public static Found nearestIn(ServerPlayer player, ServerLevel level) {
        boolean same = level == player.level();
        Found best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos pos : known(level)) {
            // Without a shared frame between levels, the distance to the origin gives a fixed
            // order instead of one tied to the player.
            double d = same ? pos.distToCenterSqr(player.position()) : pos.distSqr(BlockPos.ZERO);
            if (d >= bestScore || !standing(level, pos)) continue;
            bestScore = d;
            best = new Found(level, pos);
        }
        return best;
    }

    /** Arrival bonfires plus indexed bonfires of the level. */
    private static java.util.Set<BlockPos> known(ServerLevel level) {
        // Arrival bonfires come first in iteration, so they win ties with equal score.
        java.util.Set<BlockPos> all = new LinkedHashSet<>(ArrivalBonfire.Data.get(level).bonfires());
        all.addAll(Data.get(level).bonfires());
        return all;
    }

    /** True unless the position is loaded and the bonfire block is missing there. */
    private static boolean standing(ServerLevel level, BlockPos pos) {
        // An unloaded position is kept and counted, so a result may name a bonfire that later
        // proves gone.
        if (!level.isLoaded(pos)) return true; // unknown, not absent
        if (level.getBlockState(pos).is(ReishiBonfires.BLOCK.get())) return true;
        // Only the index entry is forgotten; a missing arrival bonfire stays in
        // ArrivalBonfire.Data until the next arrival near it.
        Data.get(level).forget(pos); // the block is gone
        return false;
    }
}
