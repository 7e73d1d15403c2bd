package net.mcreator.bleachcraft.world.bonfire;

import com.mojang.datafixers.util.Pair;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.seireitei.SeireiteiSpots;
import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesCityLayout;
import net.mcreator.bleachcraft.worldgen.soulsociety.seireitei.SeireiteiCityLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Finds places to build travel bonfires near players and lights them.
 * <p>The fixed bonfires are set out in {@link BonfireSites#FIXED}. In Soul Society the
 * Sokyoku Hill bonfire stands on the highest ground of the nearest Sokyoku Highlands, found
 * by a search off the main thread. Natural bonfires get one candidate spot per cell, and are
 * never built inside a city.
 * <p>A spot is only judged once it is near a player and the chunks around it are loaded,
 * and every spot is settled once, whether or not a bonfire could be lit there.
 */
public final class BonfireKeeper {
    /** How often the keeper looks, in ticks. */
    private static final int CHECK_EVERY = 100;
    /** How near a spot has to be before the keeper considers building there, in blocks. */
    private static final int NEAR = 160;
    /** How far from a natural candidate spot to search for room, in blocks. */
    private static final int NATURAL_SEARCH = 24;

    /** The biome of the Sokyoku Highlands. */
    private static final ResourceKey<Biome> SOKYOKU_HIGHLANDS = ResourceKey.create(Registries.BIOME,
            Identifier.fromNamespaceAndPath("bleachcraft", "sokyoku_highlands"));
    /** How far from the origin to look for the Sokyoku Highlands, in blocks. */
    private static final int SOKYOKU_RADIUS = 8000;

    /** Keys whose search is running, so each search is started only once. */
    private static final Set<String> SEARCHING = ConcurrentHashMap.newKeySet();

    private BonfireKeeper() {}

    /** A search still running at a stop never reports back, so it may start again next time. */
    public static void onServerStopping(ServerStoppingEvent event) {
        SEARCHING.clear();
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The keeper works once every 100 ticks, which is every 5 seconds at 20 ticks per second.
        if (server.getTickCount() % CHECK_EVERY != 0) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // A failure for one player is logged, and the other players are still handled.
            try {
                // Spectators never cause building, but their waypoints are still synced.
                if (player.level() instanceof ServerLevel level && !player.isSpectator()) {
                    keep(level, player);
                }
                BonfireTravel.syncWaypoints(player, false);
            } catch (RuntimeException e) {
                BleachcraftMod.LOGGER.warn("[ReishiBonfire] Keeper failed near {}",
                        player.getGameProfile().name(), e);
            }
        }
    }

    private static void keep(ServerLevel level, ServerPlayer player) {
        String dim = level.dimension().identifier().toString();
        BonfireNetwork.Data data = BonfireNetwork.Data.get(level);
        int px = player.getBlockX();
        int pz = player.getBlockZ();

        // The fixed bonfires of this dimension near the player.
        for (BonfireSites.Site site : BonfireSites.FIXED) {
            if (!site.dimension().equals(dim)) continue;
            // Settled keys are skipped before the costlier checks.
            if (data.settled(site.key())) continue;
            if (!near(px, pz, site.x(), site.z())) continue;
            // Only judged once the chunks around the spot are loaded, so the ground is real.
            if (!ready(level, site.x(), site.z())) continue;
            // A null result is settled as well, so a site without room is never tried again.
            data.settle(site.key(), placeFixed(level, site));
        }

        // The Sokyoku Hill bonfire.
        if ("bleachcraft:soul_society".equals(dim)) {
            sokyoku(level, data, px, pz);
        }

        // Natural bonfires, one candidate spot per cell near the player.
        if (BonfireSites.naturalDimension(dim)) {
            long seed = level.getSeed();
            // The cells cover the square within NEAR of the player. near() then narrows this to a
            // circle.
            for (int cx = BonfireSites.cellOf(px - NEAR); cx <= BonfireSites.cellOf(px + NEAR); cx++) {
                for (int cz = BonfireSites.cellOf(pz - NEAR); cz <= BonfireSites.cellOf(pz + NEAR); cz++) {
                    String key = BonfireSites.naturalKey(cx, cz);
                    if (data.settled(key)) continue;
                    int[] at = BonfireSites.naturalCandidate(seed, dim, cx, cz);
                    if (!near(px, pz, at[0], at[1])) continue;
                    if (!ready(level, at[0], at[1])) continue;
                    data.settle(key, placeNatural(level, dim, key, at[0], at[1],
                            BonfireSites.naturalName(seed, dim, cx, cz)));
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Fixed places

    /** Builds a fixed bonfire, or returns null when there is no room for it. */
    private static BonfireNetwork.@Nullable Waypoint placeFixed(ServerLevel level, BonfireSites.Site site) {
        BlockPos anchor = new BlockPos(site.x(), site.y(), site.z());
        // An exact site is taken as given when a bonfire fits there, otherwise the nearest
        // fitting place around it.
        BlockPos pos;
        if (site.exact()) {
            pos = BonfirePlacement.fits(ArrivalBonfire.sampler(level), site.x(), site.y(), site.z(), false)
                    ? anchor : choose(level, anchor, site.yaw());
        } else {
            // A division's site is searched from the feet height of its Seireitei spot.
            int feetY = site.y();
            if (site.kind() == BonfireNetwork.Kind.DIVISION) {
                Vec3 feet = SeireiteiSpots.feet(level,
                        new SeireiteiSpots.Spot(site.x(), site.z(), site.yaw(), site.y()));
                // With no feet height, the site's own y is used.
                if (feet != null) feetY = (int) Math.floor(feet.y);
            }
            pos = choose(level, new BlockPos(site.x(), feetY, site.z()), site.yaw());
        }
        // The bonfire faces the site's anchor.
        if (pos != null && place(level, pos, anchor)) {
            return new BonfireNetwork.Waypoint(site.key(), site.name(), site.kind(), pos.immutable());
        }
        BleachcraftMod.LOGGER.warn("[ReishiBonfire] No room for the {} bonfire near {}", site.name(), anchor);
        return null;
    }

    /** The nearest place around {@code feet} a bonfire fits, firepit centre at the returned block. */
    private static @Nullable BlockPos choose(ServerLevel level, BlockPos feet, float yaw) {
        Optional<BonfirePlacement.Spot> spot = BonfirePlacement.choose(
                ArrivalBonfire.sampler(level), feet.getX(), feet.getY(), feet.getZ(), yaw);
        return spot.map(s -> new BlockPos(s.x(), s.y(), s.z())).orElse(null);
    }

    /**
     * The Sokyoku Hill bonfire. Until the top of the hill is known a search for it is
     * started; once known, the bonfire is placed there when a player is near.
     */
    private static void sokyoku(ServerLevel level, BonfireNetwork.Data data, int px, int pz) {
        String key = "seireitei/sokyoku_hill";
        if (data.settled(key)) return;
        BlockPos top = data.target(key);
        if (top == null) {
            // add() fails while a search is running, so only one search runs per key. The top is
            // stored later on the server thread.
            if (SEARCHING.add(key)) searchSokyoku(level);
            return;
        }
        if (!near(px, pz, top.getX(), top.getZ())) return;
        if (!ready(level, top.getX(), top.getZ())) return;
        // The search starts from the surface height at the top.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, top.getX(), top.getZ());
        // The nearest place within eight blocks of the top where a bonfire fits.
        BlockPos pos = openNear(level, top.getX(), y, top.getZ(), 8);
        // Settled even when nothing is lit, so it is not tried again.
        BonfireNetwork.Waypoint placed = pos != null && place(level, pos, pos.relative(Direction.SOUTH))
                ? new BonfireNetwork.Waypoint(key, "Sokyoku Hill", BonfireNetwork.Kind.DIVISION, pos)
                : null;
        data.settle(key, placed);
    }

    /**
     * Finds the Sokyoku Highlands nearest the origin, then the highest ground around them,
     * read off the generator's surface height.
     */
    private static void searchSokyoku(ServerLevel level) {
        // The generator and random state are read here, on the server thread. The background task
        // only uses them.
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        CompletableFuture.supplyAsync(() -> {
            Pair<BlockPos, Holder<Biome>> found =
                    generator.getBiomeSource().findClosestBiome3d(new BlockPos(0, 160, 0), SOKYOKU_RADIUS, 32, 64,
                            biome -> biome.is(SOKYOKU_HIGHLANDS), randomState.sampler(), level);
            if (found == null) return null;
            // Coarse first within 192 blocks of the biome, then fine around the best spot.
            BlockPos at = found.getFirst();
            int bestX = at.getX(), bestZ = at.getZ();
            int bestY = Integer.MIN_VALUE;
            // There are two passes. The first steps 8 blocks within 192 of the biome hit, up to
            // 49×49 points. The second steps 2 blocks within 12 of the best point, 13×13 points.
            for (int step : new int[] {8, 2}) {
                int r = step == 8 ? 192 : 12;
                // Each pass is centred on the best point found so far.
                int cx = bestX, cz = bestZ;
                for (int x = cx - r; x <= cx + r; x += step) {
                    for (int z = cz - r; z <= cz + r; z += step) {
                        // Only the coarse pass is cut to a circle, measured from the biome hit.
                        // The fine pass tests its whole square.
                        if (step == 8 && (x - at.getX()) * (x - at.getX()) + (z - at.getZ()) * (z - at.getZ()) > r * r) {
                            continue;
                        }
                        int y = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
                        // A strict comparison keeps the first of several equally high points.
                        if (y > bestY) { bestY = y; bestX = x; bestZ = z; }
                    }
                }
            }
            return new BlockPos(bestX, bestY, bestZ);
        }, Util.backgroundExecutor()).whenComplete((top, failure) -> {
            // Saved data is changed only on the server thread.
            level.getServer().execute(() -> {
                SEARCHING.remove("seireitei/sokyoku_hill");
                BonfireNetwork.Data data = BonfireNetwork.Data.get(level);
                // If no highlands are found or the search fails, the key is settled empty and
                // never searched again.
                if (failure != null || top == null) {
                    BleachcraftMod.LOGGER.warn("[ReishiBonfire] No Sokyoku Highlands within {} of Seireitei", SOKYOKU_RADIUS, failure);
                    data.settle("seireitei/sokyoku_hill", null);
                } else {
                    data.target("seireitei/sokyoku_hill", top);
                    BleachcraftMod.LOGGER.info("[ReishiBonfire] Sokyoku Hill's top found at {}", top);
                }
            });
        });
    }

    // ---------------------------------------------------------------------------------------
    // Found places

    private static BonfireNetwork.@Nullable Waypoint placeNatural(
            ServerLevel level, String dim, String key, int x, int z, String name) {
        // The city test runs before the costlier room search.
        if (inCity(dim, x, z)) return null; // no natural bonfires inside a city
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos pos = openNear(level, x, y, z, NATURAL_SEARCH);
        // The search may have moved the spot into the city.
        if (pos == null || inCity(dim, pos.getX(), pos.getZ())) return null;
        if (place(level, pos, pos.relative(Direction.SOUTH))) {
            return new BonfireNetwork.Waypoint(key, name, BonfireNetwork.Kind.NATURAL, pos.immutable());
        }
        return null;
    }

    /**
     * Whether a position lies in or near the city of its dimension, Seireitei in Soul Society
     * or Las Noches in Hueco Mundo.
     */
    private static boolean inCity(String dim, int x, int z) {
        if ("bleachcraft:soul_society".equals(dim)) {
            // Both cities use the same margin of 96.
            return SeireiteiCityLayout.CITY.past(x, z) < 96;
        }
        if ("bleachcraft:hueco_mundo".equals(dim)) {
            return LasNochesCityLayout.CITY.past(x, z) < 96;
        }
        return false;
    }

    /** The nearest place around (x, y, z) where a bonfire fits, searched outwards a square at a time. */
    private static @Nullable BlockPos openNear(ServerLevel level, int x, int y, int z, int radius) {
        BonfirePlacement.Sampler sampler = ArrivalBonfire.sampler(level);
        if (BonfirePlacement.fits(sampler, x, y, z, true)) return new BlockPos(x, y, z);
        // The search tests square rings 4 blocks apart, with r = 4, 8, … up to radius. Each ring
        // has 2r points, so a radius of 24 tests 168 spots. Ring spots use their own surface
        // height, while the centre keeps the given y.
        for (int r = 4; r <= radius; r += 4) {
            for (int dx = -r; dx <= r; dx += 4) {
                for (int dz = -r; dz <= r; dz += 4) {
                    // Only points on the ring's edge are tested, because inner points belong to
                    // smaller rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int cx = x + dx;
                    int cz = z + dz;
                    int cy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
                    if (BonfirePlacement.fits(sampler, cx, cy, cz, true)) return new BlockPos(cx, cy, cz);
                }
            }
        }
        return null;
    }

    /**
     * Lights a bonfire at {@code pos}, facing {@code lookAt}.
     */
    private static boolean place(ServerLevel level, BlockPos pos, BlockPos lookAt) {
        // An existing bonfire counts as placed, and its facing is left as it is.
        if (level.getBlockState(pos).is(ReishiBonfires.BLOCK.get())) {
            return true; // already standing
        }
        // Only the horizontal offset to lookAt sets the facing.
        Direction facing = Direction.getApproximateNearest(
                lookAt.getX() - pos.getX(), 0, lookAt.getZ() - pos.getZ());
        if (facing.getAxis().isVertical()) facing = Direction.NORTH; // lookAt directly above or below
        BlockState state = ReishiBonfires.BLOCK.get().defaultBlockState()
                .setValue(ReishiBonfireBlock.FACING, facing);
        // If setBlock refuses, no bonfire is lit and the caller treats the spot as having no room.
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) return false;
        clearFoliage(level, pos);
        BleachcraftMod.LOGGER.info("[ReishiBonfire] Travel bonfire placed at {} in {}", pos, level.dimension().identifier());
        return true;
    }

    /**
     * Clears plants and other replaceable, non-colliding blocks round a bonfire. Blocks
     * holding fluid and snow layers are left alone.
     */
    private static void clearFoliage(ServerLevel level, BlockPos bonfire) {
        // The area covers a 7×7 square at the bonfire's level and one level above.
        for (BlockPos pos : BlockPos.betweenClosed(bonfire.offset(-3, 0, -3), bonfire.offset(3, 1, 3))) {
            if (pos.equals(bonfire)) continue;
            // The horizontal squared distance keeps this roughly round. Offset (3,1) gives 10 and
            // is kept. Offset (3,2) gives 13 and corners give 18, so they are skipped.
            if (pos.distSqr(new BlockPos(bonfire.getX(), pos.getY(), bonfire.getZ())) > 10) continue;
            BlockState state = level.getBlockState(pos);
            // Only dry, non-air blocks that have no collision are considered.
            if (state.isAir() || !state.getFluidState().isEmpty() || !state.getCollisionShape(level, pos).isEmpty()) continue;
            if (state.getBlock() instanceof SnowLayerBlock) continue;
            if (state.canBeReplaced()
                    || state.getBlock() instanceof VegetationBlock) {
                // Blocks are broken without drops.
                level.destroyBlock(pos, false);
            }
        }
    }

    private static boolean near(int px, int pz, int x, int z) {
        // Long arithmetic keeps the squares from overflowing at far coordinates.
        long dx = x - px;
        long dz = z - pz;
        return dx * dx + dz * dz <= (long) NEAR * NEAR;
    }

    /**
     * Whether the chunk holding {@code (x, z)} and the eight around it are loaded, so that
     * placement is judged on the real ground. Nothing is loaded here.
     */
    private static boolean ready(ServerLevel level, int x, int z) {
        // Shifting right by 4 floors, so negative coordinates map to the right chunk.
        int cx = x >> 4;
        int cz = z >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // getChunkNow never loads a chunk. Null means the chunk is not ready yet.
                if (level.getChunkSource().getChunkNow(cx + dx, cz + dz) == null) return false;
            }
        }
        return true;
    }
}
