package net.mcreator.bleachcraft.world.bonfire;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Keeps a Reishi Bonfire near where players arrive in a dimension: a known
 * fire close enough is reused, otherwise one is built at a spot chosen by
 * {@link BonfirePlacement}. Known fires are remembered per dimension.
 */
public final class ArrivalBonfire {

    public static final String MESSAGE = "A Reishi Bonfire burns nearby. Rest at it.";
    public static final String TOLD_KEY = "bc_bonfire_arrival_told";

    private ArrivalBonfire() {}

    public static void afterArrival(ServerPlayer player) {
        try {
            if (!(player.level() instanceof ServerLevel level)) return;
            Optional<BlockPos> bonfire = ArrivalBonfire.ensureNear(
                    level, player.blockPosition(), player.getYRot());
            if (bonfire.isEmpty()) return;
            // The message goes out at most once per player, and only when a bonfire exists.
            if (player.getPersistentData().getBooleanOr(TOLD_KEY, false)) return;
            player.getPersistentData().putBoolean(TOLD_KEY, true);
            Component msg = Component.literal(MESSAGE);
            player.sendSystemMessage(msg);
            player.sendOverlayMessage(msg);
        } catch (RuntimeException e) {
            BleachcraftMod.LOGGER.warn("[ReishiBonfire] Arrival bonfire failed for {}",
                    player.getGameProfile().name(), e);
        }
    }

    /**
     * The bonfire a soul arriving at {@code feet} should use, building one if
     * none known is close enough. Returns the existing fire when a known one
     * is near enough.
     */
    public static Optional<BlockPos> ensureNear(ServerLevel level, BlockPos feet, float yaw) {
        Data data = Data.get(level);
        // Reuse a known fire close enough to the feet.
        for (BlockPos known : List.copyOf(data.bonfires)) {
            if (!BonfirePlacement.reusable(feet.getX(), feet.getY(), feet.getZ(),
                    known.getX(), known.getY(), known.getZ())) continue;
            if (level.getBlockState(known).is(ReishiBonfires.BLOCK.get())) return Optional.of(known);
            // A remembered fire whose block is gone is dropped so it is not offered again.
            data.forget(known); // no longer there
        }
        Optional<BonfirePlacement.Spot> spot = BonfirePlacement.choose(
                sampler(level), feet.getX(), feet.getY(), feet.getZ(), yaw);
        if (spot.isEmpty()) {
            BleachcraftMod.LOGGER.warn("[ReishiBonfire] No spot for an arrival bonfire near {} in {}",
                    feet, level.dimension().identifier());
            return Optional.empty();
        }
        BlockPos pos = new BlockPos(spot.get().x(), spot.get().y(), spot.get().z());
        Direction facing = Direction.getApproximateNearest(
                feet.getX() - pos.getX(), 0, feet.getZ() - pos.getZ());
        // A vertical result, such as from a zero horizontal offset, falls back to north because
        // the fire only faces sideways.
        if (facing.getAxis().isVertical()) facing = Direction.NORTH;
        BlockState state = ReishiBonfires.BLOCK.get().defaultBlockState()
                .setValue(ReishiBonfireBlock.FACING, facing);
        // A rejected setBlock leaves nothing to remember, so no position is recorded.
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) return Optional.empty();
        clearFoliage(level, pos);
        data.remember(pos);
        BleachcraftMod.LOGGER.info("[ReishiBonfire] Arrival bonfire placed at {} in {}",
                pos, level.dimension().identifier());
        return Optional.of(pos);
    }

    /**
     * Build a fire at an exact position, facing {@code lookAt}. Returns false
     * only when the block could not be set.
     */
    public static boolean placeExact(ServerLevel level, BlockPos pos, BlockPos lookAt) {
        Data data = Data.get(level);
        // An existing fire keeps its current facing and is only recorded.
        if (level.getBlockState(pos).is(ReishiBonfires.BLOCK.get())) {
            data.remember(pos);
            return true;
        }
        Direction facing = Direction.getApproximateNearest(
                lookAt.getX() - pos.getX(), 0, lookAt.getZ() - pos.getZ());
        if (facing.getAxis().isVertical()) facing = Direction.NORTH;
        BlockState state = ReishiBonfires.BLOCK.get().defaultBlockState()
                .setValue(ReishiBonfireBlock.FACING, facing);
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) return false;
        clearFoliage(level, pos);
        data.remember(pos);
        BleachcraftMod.LOGGER.info("[ReishiBonfire] Fixed bonfire placed at {} in {}",
                pos, level.dimension().identifier());
        return true;
    }

    /**
     * The fire a journey at {@code found} should use, built if it has none.
     * Walks down the column to the lowest stacked fire, places the fire there
     * and removes any fires stacked above it, so one fire serves the column.
     */
    public static BlockPos placeShared(ServerLevel level, BlockPos found, BlockPos lookAt) {
        BlockPos pos = found;
        // Walks down first so the fire ends up at the bottom of the stack; found itself may be
        // removed below.
        while (level.getBlockState(pos.below()).is(ReishiBonfires.BLOCK.get())) {
            pos = pos.below();
        }
        placeExact(level, pos, lookAt);
        // Remove the fires stacked above it.
        BlockPos up = pos.above();
        while (level.getBlockState(up).is(ReishiBonfires.BLOCK.get())) {
            level.removeBlock(up, false);
            // Each removed fire is also forgotten so no stale position is offered for reuse.
            ArrivalBonfire.Data.get(level).forget(up);
            up = up.above();
        }
        return pos;
    }

    /** Clears replaceable, collision-free plants in a small area around the fire. */
    static void clearFoliage(ServerLevel level, BlockPos bonfire) {
        for (BlockPos p : BlockPos.betweenClosed(
                bonfire.offset(-3, 0, -3), bonfire.offset(3, 1, 3))) {
            // Keeps only cells with dx² + dz² ≤ 10: offset (3, 1) is cleared, (3, 2) at 13 is not.
            if (p.equals(bonfire) || p.distSqr(new BlockPos(bonfire.getX(), p.getY(), bonfire.getZ()))
                    > 10.0) continue;
            BlockState s = level.getBlockState(p);
            // Waterlogged or fluid-holding plants are left in place.
            if (s.isAir() || !s.getFluidState().isEmpty()) continue;
            if (!s.getCollisionShape(level, p).isEmpty()) continue;
            if (s.canBeReplaced() || s.getBlock() instanceof VegetationBlock) {
                // Destroyed without drops.
                level.destroyBlock(p, false);
            }
        }
    }

    /** The world as {@link BonfirePlacement} needs to see it. */
    static BonfirePlacement.Sampler sampler(ServerLevel level) {
        return new BonfirePlacement.Sampler() {
            @Override public boolean sturdy(int x, int y, int z) {
                BlockPos p = new BlockPos(x, y, z);
                // Positions outside the build height read as neither sturdy nor open, so a spot is
                // never chosen there.
                if (!level.isInWorldBounds(p)) return false;
                BlockState s = level.getBlockState(p);
                return s.getFluidState().isEmpty() && s.isFaceSturdy(level, p, Direction.UP);
            }
            @Override public boolean open(int x, int y, int z) {
                BlockPos p = new BlockPos(x, y, z);
                if (!level.isInWorldBounds(p)) return false;
                BlockState s = level.getBlockState(p);
                // Open means replaceable, dry and holding no block entity.
                return s.canBeReplaced() && s.getFluidState().isEmpty() && !s.hasBlockEntity();
            }
            @Override public boolean sky(int x, int y, int z) {
                return level.canSeeSky(new BlockPos(x, y, z));
            }
        };
    }

    /**
     * The first known bonfire of the dimension; otherwise one ensured near the
     * arrival point, falling back to the arrival point itself.
     */
    public static BlockPos anchor(ServerLevel level) {
        List<BlockPos> known = Data.get(level).bonfires();
        if (!known.isEmpty()) return known.getFirst();
        BlockPos arrival = null;
        try {
            arrival = DimensionTravelHelper.resolveTargetPos(
                    level, level.dimension(), null);
        } catch (RuntimeException ignored) { }
        if (arrival == null) arrival = level.getServer().getRespawnData().pos();
        // Loads the arrival chunk before ensureNear reads blocks around it.
        level.getChunk(arrival.getX() >> 4, arrival.getZ() >> 4);
        // With no spot found, the arrival point itself is the anchor.
        return ensureNear(level, arrival, 0.0F).orElse(arrival);
    }

    /** Which bonfires this dimension has, so none is built twice. */
    public static final class Data extends SavedData {

        /**
         * A missing field reads as no fires; saving writes a snapshot of the list.
         */
        public static final Codec<Data> CODEC = BlockPos.CODEC.listOf()
                .optionalFieldOf("bonfires", List.of())
                .xmap(Data::new, data -> List.copyOf(data.bonfires))
                .codec();

        public static final SavedDataType<Data> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("bleachcraft", "arrival_bonfires"),
                () -> new Data(List.of()), CODEC);

        private final List<BlockPos> bonfires;

        private Data(List<BlockPos> bonfires) {
            // Copied into a mutable list of immutable positions, so remember and forget can edit
            // it and stored positions never shift.
            this.bonfires = new ArrayList<>(bonfires.stream().map(BlockPos::immutable).toList());
        }

        void remember(BlockPos pos) {
            // Positions are kept unique, and the data is marked dirty only when something changes.
            if (!bonfires.contains(pos)) {
                bonfires.add(pos.immutable());
                setDirty();
            }
        }

        void forget(BlockPos pos) {
            if (bonfires.remove(pos)) setDirty();
        }

        public List<BlockPos> bonfires() {
            // Callers get a copy and cannot edit the saved list.
            return List.copyOf(bonfires);
        }

        public static Data get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }
}
