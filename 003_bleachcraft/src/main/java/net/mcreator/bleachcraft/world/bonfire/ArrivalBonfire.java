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
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Lights a Reishi Bonfire near where a character arrives.
 *
 * <p>Arrival bonfires are remembered per level in {@link Data}. A remembered bonfire that is close
 * enough to the landing ({@link BonfirePlacement#reusable}) and still stands is reused; otherwise a
 * new one is placed at a spot chosen by {@link BonfirePlacement#choose}.</p>
 */
public final class ArrivalBonfire {

    /** Shown to the player the first time an arrival bonfire is found for them. */
    public static final String MESSAGE = "A Reishi Bonfire burns nearby. Rest at it.";

    /** Per-player persistent flag: the arrival message has already been shown. */
    public static final String TOLD_KEY = "bc_bonfire_arrival_told";

    /**
     * Ensures a bonfire near the player's landing and tells them about it once. Never throws into
     * the caller: a failed bonfire spawn is only logged.
     */
    public static void afterArrival(ServerPlayer player) {
        try {
            // Only a server level holds saved data and can place blocks; on a client level nothing
            // is done or told.
            if (!(player.level() instanceof ServerLevel level)) return;
            Optional<BlockPos> bonfire = ensureNear(level, player.blockPosition(), player.getYRot());
            if (bonfire.isEmpty()) return; // no spot found: nothing to tell
            // The flag is checked only after a bonfire exists, so a landing without a spot leaves
            // the message pending for a later arrival.
            if (player.getPersistentData().getBooleanOr(TOLD_KEY, false)) return;
            // Set before sending, so a failure while sending cannot lead to the message being
            // shown twice.
            player.getPersistentData().putBoolean(TOLD_KEY, true);
            var message = Component.literal(MESSAGE);
            player.sendSystemMessage(message);
            player.sendOverlayMessage(message);
        } catch (RuntimeException ex) {
            BleachcraftMod.LOGGER.warn(
                    "[ReishiBonfire] Arrival bonfire failed for {}", player.getGameProfile().name(), ex);
        }
    }

    /**
     * A bonfire within reuse distance of the landing -- a remembered one that still stands, otherwise
     * a newly placed one -- or empty when no spot exists or placing fails.
     */
    public static Optional<BlockPos> ensureNear(ServerLevel level, BlockPos feet, float yaw) {
        Data data = Data.get(level);

        // Reuse a remembered bonfire only if it is close to this landing.
        for (BlockPos known : List.copyOf(data.bonfires)) {
            if (!BonfirePlacement.reusable(feet.getX(), feet.getY(), feet.getZ(),
                    known.getX(), known.getY(), known.getZ())) continue;
            // A standing remembered bonfire wins even if a newer one lies closer; the list is
            // walked in insertion order.
            if (level.getBlockState(known).is(ReishiBonfires.BLOCK.get())) return Optional.of(known);
            // The remembered bonfire is gone: forget it and keep looking.
            data.forget(known);
        }

        // Reached when no remembered bonfire is both close and standing, including the first
        // arrival in a level.
        Optional<BonfirePlacement.Spot> spot = BonfirePlacement.choose(
                sampler(level), feet.getX(), feet.getY(), feet.getZ(), yaw);
        if (spot.isEmpty()) {
            BleachcraftMod.LOGGER.warn(
                    "[ReishiBonfire] No spot for an arrival bonfire near {} in {}",
                    feet, level.dimension().identifier());
            return Optional.empty();
        }
        BlockPos pos = new BlockPos(spot.get().x(), spot.get().y(), spot.get().z());

        // Face the bonfire toward the arriving character.
        Direction facing = Direction.getApproximateNearest(
                feet.getX() - pos.getX(), 0, feet.getZ() - pos.getZ());
        // With x and z known but y fixed at 0, a vertical result can only come when the landing is
        // the bonfire column itself (both deltas zero); FACING takes horizontal values, so fall
        // back to north.
        if (facing.getAxis().isVertical()) facing = Direction.NORTH;

        BlockState state = ReishiBonfires.BLOCK.get().defaultBlockState()
                .setValue(ReishiBonfireBlock.FACING, facing);
        // Flag 3 updates neighbours and sends the change to clients. A refused placement is not
        // remembered, so a later arrival tries again.
        if (!level.setBlock(pos, state, 3)) return Optional.empty();
        // Foliage is cleared only after the bonfire is in place, so a failed placement leaves the
        // surroundings untouched.
        clearFoliage(level, pos);
        // Remembered last, so only a bonfire that was actually set is reused later.
        data.remember(pos);
        BleachcraftMod.LOGGER.info(
                "[ReishiBonfire] Arrival bonfire placed at {} in {}", pos, level.dimension().identifier());
        return Optional.of(pos);
    }

    /**
     * Breaks, without drops, the non-solid blocks around a bonfire: blocks without collision and
     * without fluid that are either replaceable or {@link VegetationBlock}s, within a horizontal
     * radius of about three blocks, at the bonfire's height and one above.
     */
    static void clearFoliage(ServerLevel level, BlockPos bonfire) {
        // The box spans dy 0..1, so only the bonfire's height and the block above are touched.
        for (BlockPos pos : BlockPos.betweenClosed(bonfire.offset(-3, 0, -3), bonfire.offset(3, 1, 3))) {
            if (pos.equals(bonfire)) continue;
            // Horizontal distance only.
            if (pos.distSqr(new BlockPos(bonfire.getX(), pos.getY(), bonfire.getZ())) > 10) continue;
            var state = level.getBlockState(pos);
            // Waterlogged plants and fluids are left alone so no water or lava source is
            // destroyed.
            if (state.isAir() || !state.getFluidState().isEmpty()) continue;
            // Anything with a collision shape stays, which keeps walls and solid ground intact.
            if (!state.getCollisionShape(level, pos).isEmpty()) continue;
            if (!state.canBeReplaced() && !(state.getBlock() instanceof VegetationBlock)) continue;
            level.destroyBlock(pos, false); // no drops
        }
    }

    /** Terrain reads against the level for the placement search. */
    static BonfirePlacement.Sampler sampler(ServerLevel level) {
        return new BonfirePlacement.Sampler() {
            @Override public boolean sturdy(int x, int y, int z) {
                BlockPos p = new BlockPos(x, y, z);
                // Outside the build height counts as neither sturdy nor open, so no spot is chosen
                // there.
                if (!level.isInWorldBounds(p)) return false;
                var s = level.getBlockState(p);
                // The top face must hold up a block; a fluid-filled block is rejected even if its
                // face is sturdy.
                return s.getFluidState().isEmpty() && s.isFaceSturdy(level, p, Direction.UP);
            }

            @Override public boolean open(int x, int y, int z) {
                BlockPos p = new BlockPos(x, y, z);
                if (!level.isInWorldBounds(p)) return false;
                var s = level.getBlockState(p);
                // Blocks with a block entity are never counted as open, so containers and the like
                // are never overwritten.
                return s.canBeReplaced() && s.getFluidState().isEmpty() && !s.hasBlockEntity();
            }

            @Override public boolean sky(int x, int y, int z) {
                return level.canSeeSky(new BlockPos(x, y, z));
            }
        };
    }

    /**
     * The level's first remembered arrival bonfire; otherwise a bonfire ensured near the level's
     * arrival point (or the server respawn point), falling back to that point itself.
     */
    public static BlockPos anchor(ServerLevel level) {
        List<BlockPos> known = Data.get(level).bonfires();
        // Returns the oldest remembered bonfire without checking whether it still stands.
        if (!known.isEmpty()) return known.getFirst();
        BlockPos arrival = null;
        // Best-effort arrival resolution; the respawn point is the fallback.
        try {
            // A null third argument; any runtime failure here is swallowed and the respawn point
            // is used.
            arrival = DimensionTravelHelper.resolveTargetPos(level, level.dimension(), null);
        } catch (RuntimeException ignored) {
        }
        if (arrival == null) arrival = level.getServer().getRespawnData().pos();
        // Chunk coordinates are block coordinates shifted right by 4, e.g. x = 37 lies in chunk 2.
        level.getChunk(arrival.getX() >> 4, arrival.getZ() >> 4); // load the landing chunk before placing
        // Yaw 0 is passed because no arrival direction is known; if no bonfire can be placed, the
        // bare arrival point is returned.
        return ensureNear(level, arrival, 0).orElse(arrival);
    }

    /** Arrival bonfire positions remembered per level. */
    public static final class Data extends SavedData {

        /**
         * A missing "bonfires" field decodes as an empty list, so old or fresh saves load without
         * error.
         */
        public static final Codec<Data> CODEC =
                BlockPos.CODEC.listOf().optionalFieldOf("bonfires", java.util.List.of()).xmap(
                        Data::new,
                        data -> List.copyOf(data.bonfires)).codec();

        public static final SavedDataType<Data> TYPE =
                new SavedDataType<>(
                        Identifier.fromNamespaceAndPath("bleachcraft", "arrival_bonfires"),
                        () -> new Data(List.of()),
                        CODEC);

        private final List<BlockPos> bonfires;

        private Data(List<BlockPos> bonfires) {
            // Positions are made immutable so mutable positions passed in cannot change stored
            // entries; kept as a mutable list for remember and forget.
            this.bonfires = new ArrayList<>(bonfires.stream().map(BlockPos::immutable).toList());
        }

        void remember(BlockPos pos) {
            // Lists allow duplicates, so the contains check keeps each position once; setDirty
            // only on a change so the save stays as is otherwise.
            if (!bonfires.contains(pos)) {
                bonfires.add(pos.immutable());
                setDirty();
            }
        }

        void forget(BlockPos pos) {
            if (bonfires.remove(pos)) setDirty();
        }

        public java.util.List<BlockPos> bonfires() {
            // Callers get a snapshot; changes go only through remember and forget so setDirty is
            // never missed.
            return List.copyOf(bonfires);
        }

        public static Data get(ServerLevel level) {
            // Creates and registers an empty Data the first time a level asks.
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    private ArrivalBonfire() {
    }
}
