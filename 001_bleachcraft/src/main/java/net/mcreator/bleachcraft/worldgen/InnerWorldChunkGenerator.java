/*
 * Generates the blocks of a void world made of themed islands, and answers the engine's height and
 * column queries with the same rules. Both fillFromNoise and getBaseColumn look up a theme for
 * each column through InnerWorldThemeCatalog. A theme with an arena plan has its column written
 * whole by ArenaPlans. Otherwise the code computes a surface height, picks the nearest tree and
 * stacks terrain, trees, glass shards and plants through stateAt, then writes the arena boundary
 * over that. Every random roll comes from mix hashing the seed, coordinates and a salt, so both
 * paths build the same column for the same position.
 */
package net.mcreator.bleachcraft.worldgen;

import com.mojang.datafixers.util.Function3;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLayout;
import net.mcreator.bleachcraft.world.inner.InnerWorldTheme;
import net.mcreator.bleachcraft.world.inner.InnerWorldThemeCatalog;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlans;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.jspecify.annotations.Nullable;

public final class InnerWorldChunkGenerator extends ChunkGenerator {
    /**
     * Used only as the codec's fallback when the serialized data has no "seed" field.
     */
    private static final long DEFAULT_SEED = 10001000L;
    /**
     * Reads and writes three fields: the biome source, the seed (defaulting to DEFAULT_SEED) and
     * the theme string (defaulting to "islands"). The cast to Function3 selects the three-argument
     * constructor for apply.
     */
    public static final MapCodec<InnerWorldChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(BiomeSource.CODEC.fieldOf("biome_source").forGetter(generator -> generator.biomeSource), Codec.LONG.optionalFieldOf("seed", DEFAULT_SEED).forGetter(generator -> generator.seed), Codec.STRING.optionalFieldOf("theme", "islands").forGetter(generator -> generator.profileId)).apply(instance, instance.stable((Function3<BiomeSource, Long, String, InnerWorldChunkGenerator>) InnerWorldChunkGenerator::new)));
    /**
     * Height of the generated range that starts at getMinY() 0. It is returned as the generation
     * depth and caps the barrier loops, so blocks go only at y 0 to 255.
     */
    private static final int COLUMN_HEIGHT = 256;
    /**
     * Depth of solid ground under the surface block. With 5, a surface at 72 gets stone at 67 to
     * 69 and dirt at 70 and 71.
     */
    private static final int TERRAIN_THICKNESS = 5;
    /**
     * Side of the square cells used for tree placement. Each cell holds at most one candidate tree
     * center.
     */
    private static final int TREE_SPACING = 18;
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();
    private static final BlockState COARSE_DIRT = Blocks.COARSE_DIRT.defaultBlockState();
    private static final BlockState GRAVEL = Blocks.GRAVEL.defaultBlockState();
    private static final BlockState COBBLESTONE = Blocks.COBBLESTONE.defaultBlockState();
    private static final BlockState ANDESITE = Blocks.ANDESITE.defaultBlockState();
    private static final BlockState BLACKSTONE = Blocks.BLACKSTONE.defaultBlockState();
    private static final BlockState BASALT = Blocks.BASALT.defaultBlockState();
    private static final BlockState BONE_BLOCK = Blocks.BONE_BLOCK.defaultBlockState();
    private static final BlockState GRASS_BLOCK = Blocks.GRASS_BLOCK.defaultBlockState();
    private static final BlockState WHITE_TERRACOTTA = Blocks.DYED_TERRACOTTA.pick(DyeColor.WHITE).defaultBlockState();
    private static final BlockState LIGHT_GRAY_TERRACOTTA = Blocks.DYED_TERRACOTTA.pick(DyeColor.LIGHT_GRAY).defaultBlockState();
    private static final BlockState PINK_TERRACOTTA = Blocks.DYED_TERRACOTTA.pick(DyeColor.PINK).defaultBlockState();
    private static final BlockState BARRIER = Blocks.BARRIER.defaultBlockState();
    private static final BlockState GRASS = Blocks.SHORT_GRASS.defaultBlockState();
    private static final BlockState FERN = Blocks.FERN.defaultBlockState();
    private static final BlockState DEAD_BUSH = Blocks.DEAD_BUSH.defaultBlockState();
    private static final BlockState PINK_TULIP = Blocks.PINK_TULIP.defaultBlockState();
    private static final BlockState WHITE_TULIP = Blocks.WHITE_TULIP.defaultBlockState();
    private static final BlockState OXEYE_DAISY = Blocks.OXEYE_DAISY.defaultBlockState();
    private static final BlockState LILY_OF_THE_VALLEY = Blocks.LILY_OF_THE_VALLEY.defaultBlockState();
    private static final BlockState ALLIUM = Blocks.ALLIUM.defaultBlockState();
    private static final BlockState AZURE_BLUET = Blocks.AZURE_BLUET.defaultBlockState();
    private static final BlockState GLASS_PANE = Blocks.GLASS_PANE.defaultBlockState();
    private static final BlockState WHITE_GLASS_PANE = Blocks.STAINED_GLASS_PANE.pick(DyeColor.WHITE).defaultBlockState();
    private static final BlockState PINK_GLASS_PANE = Blocks.STAINED_GLASS_PANE.pick(DyeColor.PINK).defaultBlockState();
    private static final BlockState LIGHT_GRAY_GLASS_PANE = Blocks.STAINED_GLASS_PANE.pick(DyeColor.LIGHT_GRAY).defaultBlockState();
    private final long seed;
    /**
     * Stored so the codec can write back the theme string this generator was built from.
     */
    private final String profileId;

    public InnerWorldChunkGenerator(BiomeSource biomeSource, long seed, String theme) {
        super(biomeSource);
        this.seed = seed;
        // A null, empty or whitespace-only theme falls back to "islands", the same value as the
        // codec default.
        this.profileId = theme != null && !theme.trim().isEmpty() ? theme : "islands";
    }

    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /**
     * Carving, surface building, debug text and mob spawning are left empty because fillFromNoise
     * places every block itself.
     */
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk) {
    }

    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState randomState, ChunkAccess protoChunk) {
    }

    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess centerChunk) {
        ChunkPos chunkPos = centerChunk.getPos();
        int baseX = chunkPos.getMinBlockX();
        int baseZ = chunkPos.getMinBlockZ();
        // A non-null result means one theme covers the whole chunk, so the per-column theme lookup
        // below can be skipped.
        InnerWorldTheme chunkTheme = InnerWorldThemeCatalog.themeForCompleteChunk(baseX, baseZ);
        boolean completeIslandChunk = chunkTheme != null;
        // Chunks that are neither fully inside an island nor able to hold part of one are returned
        // unchanged and stay all air.
        if (!completeIslandChunk && !InnerWorldThemeCatalog.mayContainIslandInChunk(baseX, baseZ)) {
            return CompletableFuture.completedFuture(centerChunk);
        }
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // The heightmaps are fetched unprimed so that placeState can update them one block at a
        // time as the loops place blocks.
        Heightmap oceanFloor = centerChunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = centerChunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        for (int localChunkX = 0; localChunkX < 16; localChunkX++) {
            for (int localChunkZ = 0; localChunkZ < 16; localChunkZ++) {
                int worldX = baseX + localChunkX;
                int worldZ = baseZ + localChunkZ;
                // In a partial chunk each column is looked up on its own, and columns with no
                // theme are skipped and left as air.
                InnerWorldTheme theme = completeIslandChunk ? chunkTheme : InnerWorldThemeCatalog.themeAt(worldX, worldZ);
                if (theme != null) {
                    int localX = theme.toLocalX(worldX);
                    int localZ = theme.toLocalZ(worldZ);
                    InnerWorldArena arena = InnerWorldThemeCatalog.arena(theme);
                    // These copies are effectively final, which the lambdas below need. The loop
                    // counters themselves change, so the lambdas cannot capture them.
                    int cx = localChunkX;
                    int cz = localChunkZ;
                    if (arena != null) {
                        // An arena plan defines the whole column, so surface height, trees and
                        // decoration are not computed for it.
                        ArenaPlans.writeColumn(arena, localX, localZ, (y, state) -> placeState(centerChunk, oceanFloor, worldSurface, mutable, cx, y, cz, state));
                    } else {
                        int surfaceY = surfaceY(theme, worldX, worldZ, localX, localZ);
                        TreeSample tree = treeSampleAt(theme, worldX, worldZ, localX, localZ);
                        placeColumn(centerChunk, oceanFloor, worldSurface, mutable, localChunkX, localChunkZ, theme, localX, localZ, surfaceY, tree);
                        // The boundary goes in after the terrain, so its non-air states replace
                        // whatever the terrain put at those heights.
                        ArenaPlans.writeBoundary(localX, localZ, (y, state) -> placeState(centerChunk, oceanFloor, worldSurface, mutable, cx, y, cz, state));
                    }
                }
            }
        }
        return CompletableFuture.completedFuture(centerChunk);
    }

    public int getSpawnHeight(LevelHeightAccessor heightAccessor) {
        // 73 is the first block above the 72 that surfaceY returns for protected arena columns. It
        // is also the height where barrier columns begin.
        return 73;
    }

    public int getGenDepth() {
        return COLUMN_HEIGHT;
    }

    public int getSeaLevel() {
        // Together with getMinY() 0 and a depth of 256, this confines generation to y 0 to 255
        // with no sea.
        return 0;
    }

    public int getMinY() {
        return 0;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState) {
        // Builds the column with the same rules as chunk generation, so height queries agree with
        // the terrain that is actually placed.
        NoiseColumn column = getBaseColumn(x, z, heightAccessor, randomState);
        // The scan is limited to where the generator's range and the level's range overlap.
        int minY = Math.max(getMinY(), heightAccessor.getMinY());
        int maxY = Math.min(getMinY() + getGenDepth(), heightAccessor.getMaxY());
        // Scans from the top down and returns one above the first block the heightmap type treats
        // as opaque. A column with only leaves at 80 and grass at 72 gives 73 for a type that
        // ignores leaves and 81 for one that counts them. An all-air column yields getMinY().
        for (int y = maxY - 1; y >= minY; y--) {
            if (type.isOpaque().test(column.getBlock(y))) {
                return y + 1;
            }
        }
        return getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        // The array spans the level's whole height and starts as air. Its index 0 is the level's
        // minY, not y 0.
        BlockState[] states = new BlockState[heightAccessor.getHeight()];
        Arrays.fill(states, AIR);
        int minY = heightAccessor.getMinY();
        // There is no whole-chunk shortcut here, so the theme is looked up for this single column.
        InnerWorldTheme theme = InnerWorldThemeCatalog.themeAt(x, z);
        if (theme == null) {
            return new NoiseColumn(minY, states);
        }
        int localX = theme.toLocalX(x);
        int localZ = theme.toLocalZ(z);
        InnerWorldArena arena = InnerWorldThemeCatalog.arena(theme);
        if (arena != null) {
            // This mirrors the arena branch of fillFromNoise but writes into the array through
            // setColumnState.
            ArenaPlans.writeColumn(arena, localX, localZ, (y, state) -> InnerWorldChunkGenerator.setColumnState(states, minY, y, state));
            return new NoiseColumn(minY, states);
        }
        int surfaceY = surfaceY(theme, x, z, localX, localZ);
        TreeSample tree = treeSampleAt(theme, x, z, localX, localZ);
        fillColumn(states, minY, theme, localX, localZ, surfaceY, tree);
        ArenaPlans.writeBoundary(localX, localZ, (y, state) -> InnerWorldChunkGenerator.setColumnState(states, minY, y, state));
        return new NoiseColumn(minY, states);
    }

    public void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos feetPos) {
    }

    public void spawnOriginalMobs(WorldGenRegion worldGenRegion) {
    }

    /**
     * Chunk counterpart of fillColumn. It places the terrain from terrainBottom up to the surface,
     * then either a barrier stack or the blocks above the surface up to columnTopY.
     */
    private void placeColumn(ChunkAccess chunk, Heightmap oceanFloor, Heightmap worldSurface, BlockPos.MutableBlockPos mutable, int localChunkX, int localChunkZ, InnerWorldTheme theme, int localX, int localZ, int surfaceY, @Nullable TreeSample tree) {
        int terrainBottom = terrainBottom(surfaceY);
        for (int y = terrainBottom; y <= surfaceY; y++) {
            placeState(chunk, oceanFloor, worldSurface, mutable, localChunkX, y, localChunkZ, stateAt(theme, localX, y, localZ, surfaceY, tree));
        }
        // Barrier columns get barrier from 73 up to 255, and no trees, shards or plants are placed
        // above their surface.
        if (InnerWorldArenaLayout.isBarrierColumn(localX, localZ)) {
            for (int y = 73; y < COLUMN_HEIGHT; y++) {
                placeState(chunk, oceanFloor, worldSurface, mutable, localChunkX, y, localChunkZ, BARRIER);
            }
            return;
        }
        // Heights between surfaceY+1 and topY that stateAt reports as air are skipped by
        // placeState, so looping past the real top costs time but places nothing.
        int topY = columnTopY(theme, localX, localZ, surfaceY, tree);
        for (int y = surfaceY + 1; y <= topY; y++) {
            placeState(chunk, oceanFloor, worldSurface, mutable, localChunkX, y, localChunkZ, stateAt(theme, localX, y, localZ, surfaceY, tree));
        }
    }

    /**
     * Array counterpart of placeColumn. It uses the same order of steps, and the extra y <
     * COLUMN_HEIGHT bound keeps writes inside the generated range.
     */
    private void fillColumn(BlockState[] states, int minY, InnerWorldTheme theme, int localX, int localZ, int surfaceY, @Nullable TreeSample tree) {
        int terrainBottom = terrainBottom(surfaceY);
        for (int y = terrainBottom; y <= surfaceY && y < COLUMN_HEIGHT; y++) {
            setColumnState(states, minY, y, stateAt(theme, localX, y, localZ, surfaceY, tree));
        }
        if (InnerWorldArenaLayout.isBarrierColumn(localX, localZ)) {
            for (int y = 73; y < COLUMN_HEIGHT; y++) {
                setColumnState(states, minY, y, BARRIER);
            }
            return;
        }
        int topY = columnTopY(theme, localX, localZ, surfaceY, tree);
        for (int y = surfaceY + 1; y <= topY && y < COLUMN_HEIGHT; y++) {
            setColumnState(states, minY, y, stateAt(theme, localX, y, localZ, surfaceY, tree));
        }
    }

    /**
     * Returns the lowest y that holds ground. A surface at 72 gives 67, and a surface below 5 is
     * clamped to 0.
     */
    private static int terrainBottom(int surfaceY) {
        return Math.max(0, surfaceY - TERRAIN_THICKNESS);
    }

    /**
     * Converts a world y into an array index. With minY -64, y 72 lands at index 136. Out-of-range
     * heights are dropped, and air is never written, so an earlier solid state is never erased.
     */
    private static void setColumnState(BlockState[] states, int minY, int y, BlockState state) {
        int index = y - minY;
        if (index >= 0 && index < states.length && !state.isAir()) {
            states[index] = state;
        }
    }

    /**
     * Air and heights outside the chunk are ignored. Each placed block also updates both
     * heightmaps with its chunk-local x and z, which keeps them consistent without a later rescan.
     */
    private static void placeState(ChunkAccess chunk, Heightmap oceanFloor, Heightmap worldSurface, BlockPos.MutableBlockPos mutable, int x, int y, int z, BlockState state) {
        if (!state.isAir() && y >= chunk.getMinY() && y < chunk.getMaxY()) {
            mutable.set(x, y, z);
            chunk.setBlockState(mutable, state);
            oceanFloor.update(x, y, z, state);
            worldSurface.update(x, y, z, state);
        }
    }

    /**
     * Returns the highest y the placement loops must visit above the surface: one for a plant, the
     * top of a mirror shard, or the tree's topY, whichever is highest. The result is clamped to 0
     * to 255.
     */
    private int columnTopY(InnerWorldTheme theme, int localX, int localZ, int surfaceY, @Nullable TreeSample tree) {
        if (InnerWorldArenaLayout.isBarrierColumn(localX, localZ)) {
            return 255;
        }
        int top = surfaceY;
        // The decoration test only reports a plant at surfaceY+1, so checking that single height
        // is enough.
        if (!decorStateAt(theme, localX, localZ, surfaceY + 1, surfaceY).isAir()) {
            top = surfaceY + 1;
        }
        int shardHeight = mirrorShardHeightAt(theme, localX, localZ);
        if (shardHeight > 0) {
            top = Math.max(top, surfaceY + shardHeight);
        }
        if (tree != null) {
            top = Math.max(top, tree.topY());
        }
        return Mth.clamp(top, 0, 255);
    }

    /**
     * Returns the block at one height of a non-arena column. For a surface at 72: air up to 66,
     * stone at 67 to 69, dirt at 70 and 71 (coarse dirt at 71 for the "sakanade" theme), the
     * surface block at 72, and tree, shard or plant above that.
     */
    private BlockState stateAt(InnerWorldTheme theme, int localX, int y, int localZ, int surfaceY, @Nullable TreeSample tree) {
        if (InnerWorldArenaLayout.isBarrierColumn(localX, localZ) && y >= 73) {
            return BARRIER;
        }
        if (y < surfaceY - TERRAIN_THICKNESS) {
            return AIR;
        }
        if (y < surfaceY - 2) {
            return STONE;
        }
        if (y < surfaceY) {
            return isSakanade(theme) && y == surfaceY - 1 ? COARSE_DIRT : DIRT;
        }
        if (y == surfaceY) {
            return surfaceStateAt(theme, localX, localZ);
        }
        // Trees are checked first, then shards, then plants, so a log or leaf wins over a shard
        // pane or plant at the same position.
        BlockState treeState = treeStateAt(theme, localX, y, localZ, tree);
        if (!treeState.isAir()) {
            return treeState;
        }
        BlockState shardState = mirrorShardStateAt(theme, localX, y, localZ, surfaceY);
        if (!shardState.isAir()) {
            return shardState;
        }
        return decorStateAt(theme, localX, localZ, y, surfaceY);
    }

    /**
     * Returns the ground height. Protected arena columns are always flat at 72. Elsewhere, smooth
     * sine and cosine waves are scaled by blend, which is 0 up to distance 6 and 1 from distance
     * 34.
     */
    private int surfaceY(InnerWorldTheme theme, int worldX, int worldZ, int localX, int localZ) {
        if (InnerWorldArenaLayout.isProtectedArenaColumn(localX, localZ)) {
            return 72;
        }
        // Each of the three terms lies in -1 to 1, so broad lies in -3 to 3. Including the seed
        // shifts the wave phases per world.
        double broad = Math.sin((worldX + (this.seed * 0.013D)) * 0.033D) + Math.cos((worldZ - (this.seed * 0.017D)) * 0.03D) + Math.sin((worldX + worldZ) * 0.019D);
        double distance = InnerWorldArenaLayout.distanceFromPlayableInterior(localX, localZ);
        // Terrain stays flat near the playable interior and gains relief further out.
        double blend = smoothstep((distance - 6.0D) / 28.0D);
        if (!isSakanade(theme)) {
            // Example at distance 20: the blend input is 14/28 = 0.5, which smoothstep maps to
            // 0.5. With broad at 1.5 this gives floor(1.5) = 1, so the surface is 73.
            int variation = Mth.floor(broad * 2.0D * blend);
            return Mth.clamp(72 + variation, 67, 77);
        }
        double radial = Math.sqrt((localX * localX) + (localZ * localZ));
        double angle = Math.atan2(localZ, localX);
        // The radius and four-fold angle terms bend the relief into a spiral around local origin
        // 0,0.
        double spiral = Math.sin(radial * 0.065D + (angle * 4.0D) + (this.seed * 0.0007D));
        double crossfade = Math.cos((localX - localZ) * 0.028D) * 0.8D;
        double profile = (broad * 1.25D) + (spiral * 2.15D) + crossfade;
        // profile is at most about ±6.7 (3.75 + 2.15 + 0.8), so this theme gets a slightly wider
        // clamp than the 67 to 77 of other themes.
        int variation = Mth.floor(profile * blend);
        return Mth.clamp(72 + variation, 66, 78);
    }

    private BlockState surfaceStateAt(InnerWorldTheme theme, int localX, int localZ) {
        if (isSakanade(theme) && !InnerWorldArenaLayout.isProtectedArenaColumn(localX, localZ)) {
            double radial = Math.sqrt((localX * localX) + (localZ * localZ));
            double angle = Math.atan2(localZ, localX);
            double band = Math.sin(radial * 0.09D + (angle * 5.0D));
            // Integer division truncates toward zero, so local 0 covers five columns (-2 to 2)
            // while the other groups cover three. The same roll applies to the whole group, which
            // makes the terracotta patches blocky.
            int roll = hashPercent(this.seed, localX / 3, localZ / 3, 212);
            // Only strong positive bands, strong negative bands or near-zero bands can turn into
            // terracotta, and only when the roll also passes, so most of the surface stays grass.
            if (band > 0.78D && roll < 58) {
                return WHITE_TERRACOTTA;
            }
            if (band < -0.8D && roll < 46) {
                return PINK_TERRACOTTA;
            }
            if (Math.abs(band) < 0.08D && roll < 24) {
                return LIGHT_GRAY_TERRACOTTA;
            }
            return GRASS_BLOCK;
        }
        return GRASS_BLOCK;
    }

    private BlockState decorStateAt(InnerWorldTheme theme, int localX, int localZ, int y, int surfaceY) {
        // Plants exist only one block above the surface. Columns outside the island, barrier
        // columns and the clear spawn pocket get none.
        if (y != surfaceY + 1) {
            return AIR;
        }
        if (!InnerWorldArenaLayout.isInsideIsland(localX, localZ) || InnerWorldArenaLayout.isBarrierColumn(localX, localZ) || InnerWorldArenaLayout.isClearSpawnPocket(localX, localZ)) {
            return AIR;
        }
        if (isSakanade(theme)) {
            return sakanadeDecorStateAt(localX, localZ);
        }
        double distance = InnerWorldArenaLayout.distanceFromPlayableInterior(localX, localZ);
        // The chance of a plant is 12% in the playable interior, and outside it rises from 14%
        // toward 26% with distance. At distance 18, smoothstep(0.5) = 0.5 adds 6, giving 20%.
        int density = InnerWorldArenaLayout.isPlayableInterior(localX, localZ) ? 12 : 14 + Mth.floor(smoothstep(distance / 36.0D) * 12.0D);
        int roll = hashPercent(this.seed, localX, localZ, 71);
        if (roll >= density) {
            return AIR;
        }
        int choice = hashPercent(this.seed, localX, localZ, 72);
        // With a second, separately salted roll the shares are grass 36%, fern 12%, pink tulip
        // 18%, white tulip 14%, oxeye daisy 11% and lily of the valley 9%.
        if (choice < 36) {
            return GRASS;
        }
        if (choice < 48) {
            return FERN;
        }
        if (choice < 66) {
            return PINK_TULIP;
        }
        if (choice < 80) {
            return WHITE_TULIP;
        }
        if (choice < 91) {
            return OXEYE_DAISY;
        }
        return LILY_OF_THE_VALLEY;
    }

    private BlockState sakanadeDecorStateAt(int localX, int localZ) {
        double distance = InnerWorldArenaLayout.distanceFromPlayableInterior(localX, localZ);
        // Same scheme as decorStateAt with denser values: 16% inside, and 20% rising toward 35%
        // over a longer 80-block ramp.
        int density = InnerWorldArenaLayout.isPlayableInterior(localX, localZ) ? 16 : 20 + Mth.floor(smoothstep(distance / 80.0D) * 15.0D);
        int roll = hashPercent(this.seed, localX, localZ, 271);
        if (roll >= density) {
            return AIR;
        }
        int choice = hashPercent(this.seed, localX, localZ, 272);
        // Shares are pink tulip 24%, white tulip 21%, allium 16%, azure bluet 15%, lily of the
        // valley 12% and grass 12%.
        if (choice < 24) {
            return PINK_TULIP;
        }
        if (choice < 45) {
            return WHITE_TULIP;
        }
        if (choice < 61) {
            return ALLIUM;
        }
        if (choice < 76) {
            return AZURE_BLUET;
        }
        if (choice < 88) {
            return LILY_OF_THE_VALLEY;
        }
        return GRASS;
    }

    // Picks the closest tree whose jittered center lies in one of the neighbouring 18-block cells.
    @Nullable
    private TreeSample treeSampleAt(InnerWorldTheme theme, int worldX, int worldZ, int localX, int localZ) {
        // Trees grow only in columns outside the visual area that are at least 18 blocks from the
        // playable interior. The tree's own center must meet the same test further down.
        if (!InnerWorldArenaLayout.isOutsideVisualColumn(localX, localZ) || InnerWorldArenaLayout.distanceFromPlayableInterior(localX, localZ) < 18.0D) {
            return null;
        }
        int cellX = Math.floorDiv(worldX, TREE_SPACING);
        int cellZ = Math.floorDiv(worldZ, TREE_SPACING);
        TreeSample best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int cx = cellX - 1; cx <= cellX + 1; cx++) {
            for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
                // A cell holds a tree when its roll is 0 to 63, which is 64% of cells.
                if (hashPercent(this.seed, cx, cz, 101) > 63) {
                    continue;
                }
                // The center lands between cx*18-9 and cx*18+8. For cx 2 that is 27 to 44, so
                // centers can spill into neighbouring cells, which is why all nine cells around
                // the column are checked.
                int centerX = (cx * TREE_SPACING - 9) + hashRange(this.seed, cx, cz, 102, TREE_SPACING);
                int centerZ = (cz * TREE_SPACING - 9) + hashRange(this.seed, cx, cz, 103, TREE_SPACING);
                if (!theme.containsIslandColumn(centerX, centerZ)) {
                    continue;
                }
                int localCenterX = theme.toLocalX(centerX);
                int localCenterZ = theme.toLocalZ(centerZ);
                if (!InnerWorldArenaLayout.isOutsideVisualColumn(localCenterX, localCenterZ) || InnerWorldArenaLayout.distanceFromPlayableInterior(localCenterX, localCenterZ) < 18.0D) {
                    continue;
                }
                int dx = worldX - centerX;
                int dz = worldZ - centerZ;
                int distance = (dx * dx) + (dz * dz);
                // Only centers within 5 blocks (squared distance 25) count, and the nearest one
                // wins. On a tie the first cell checked, lowest cx and then lowest cz, is kept.
                if (distance > 25 || distance >= bestDistance) {
                    continue;
                }
                // The tree uses the ground height at its own center, so every column of one tree
                // shares the same trunk base even where the terrain slopes.
                int surface = surfaceY(theme, centerX, centerZ, localCenterX, localCenterZ);
                // The trunk height is 5, 6 or 7.
                int height = 5 + hashRange(this.seed, cx, cz, 104, 3);
                // The center is stored in island-local coordinates because treeStateAt compares it
                // with the column's localX and localZ.
                best = new TreeSample(localCenterX, localCenterZ, surface, height);
                bestDistance = distance;
            }
        }
        return best;
    }

    private BlockState treeStateAt(InnerWorldTheme theme, int localX, int y, int localZ, @Nullable TreeSample tree) {
        if (tree == null) {
            return AIR;
        }
        if (isSakanade(theme)) {
            return sakanadeTreeStateAt(localX, y, localZ, tree);
        }
        int dx = localX - tree.centerX;
        int dz = localZ - tree.centerZ;
        // Example with surface 72 and height 6: the log runs from 73 to 78, and leaves fill 77 to
        // 81 with radius 3 at 77 to 79 and radius 2 at 80 and 81. The log is checked first, so the
        // trunk column shows log inside the canopy.
        int trunkBase = tree.surfaceY + 1;
        int trunkTop = tree.surfaceY + tree.trunkHeight;
        if (dx == 0 && dz == 0 && y >= trunkBase && y <= trunkTop) {
            return Blocks.CHERRY_LOG.defaultBlockState();
        }
        int canopyBase = tree.surfaceY + Math.max(3, tree.trunkHeight - 1);
        int canopyTop = tree.surfaceY + tree.trunkHeight + 3;
        if (y < canopyBase || y > canopyTop) {
            return AIR;
        }
        int vertical = Math.abs(y - (tree.surfaceY + tree.trunkHeight));
        int radius = vertical == 0 ? 3 : (vertical == 1 ? 3 : 2);
        // Adding 1 to the squared radius rounds the disc outward. Radius 3 accepts dx²+dz² up to
        // 10, so an offset of (3,1) is a leaf but (3,2) is not.
        if (dx * dx + dz * dz <= radius * radius + 1) {
            return persistentLeaves(Blocks.CHERRY_LEAVES.defaultBlockState());
        }
        return AIR;
    }

    /**
     * Example with surface 72 and height 5: a 3×3 leaf skirt at 73, a log from 74 to 81, and a
     * canopy from 74 to 82 centered at 78. The canopy has radius 4 at 77 to 79, radius 3 at 76 and
     * 80, and radius 2 elsewhere.
     */
    private BlockState sakanadeTreeStateAt(int localX, int y, int localZ, TreeSample tree) {
        int dx = localX - tree.centerX;
        int dz = localZ - tree.centerZ;
        int trunkBase = tree.surfaceY + 2;
        int trunkTop = tree.surfaceY + tree.trunkHeight + 4;
        if (dx == 0 && dz == 0 && y >= trunkBase && y <= trunkTop) {
            return Blocks.PALE_OAK_LOG.defaultBlockState();
        }
        // The skirt sits one block below the trunk base, so its center leaf lies directly under
        // the log.
        if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1 && y == tree.surfaceY + 1) {
            return persistentLeaves(BleachBlocks.SILBERN_SAKURA_LEAVES.get().defaultBlockState());
        }
        int canopyCenter = tree.surfaceY + tree.trunkHeight + 1;
        int canopyBase = tree.surfaceY + 2;
        int canopyTop = tree.surfaceY + tree.trunkHeight + 5;
        if (y < canopyBase || y > canopyTop) {
            return AIR;
        }
        int vertical = Math.abs(y - canopyCenter);
        int radius = vertical <= 1 ? 4 : (vertical == 2 ? 3 : 2);
        if (dx * dx + dz * dz <= radius * radius + 1) {
            return persistentLeaves(Blocks.PALE_OAK_LEAVES.defaultBlockState());
        }
        return AIR;
    }

    private static BlockState persistentLeaves(BlockState state) {
        // Marks the leaves persistent so the game's leaf decay does not remove them. States
        // without that property are returned unchanged.
        return state.hasProperty(LeavesBlock.PERSISTENT) ? state.setValue(LeavesBlock.PERSISTENT, true) : state;
    }

    private BlockState mirrorShardStateAt(InnerWorldTheme theme, int localX, int y, int localZ, int surfaceY) {
        int height = mirrorShardHeightAt(theme, localX, localZ);
        // A pane fills each height from surfaceY+1 up to surfaceY+height of a shard column.
        if (height <= 0 || y <= surfaceY || y > surfaceY + height) {
            return AIR;
        }
        // The colour is rolled per column rather than per shard, so neighbouring panes of one
        // shard can differ. The shares are pink 36%, white 30%, light gray 20% and plain 14%.
        int choice = hashPercent(this.seed, localX, localZ, 344);
        if (choice < 36) {
            return PINK_GLASS_PANE;
        }
        if (choice < 66) {
            return WHITE_GLASS_PANE;
        }
        if (choice < 86) {
            return LIGHT_GRAY_GLASS_PANE;
        }
        return GLASS_PANE;
    }

    private int mirrorShardHeightAt(InnerWorldTheme theme, int localX, int localZ) {
        // Shards appear only in the "sakanade" theme, outside the visual area and at least 44
        // blocks from the playable interior.
        if (!isSakanade(theme) || !InnerWorldArenaLayout.isOutsideVisualColumn(localX, localZ) || InnerWorldArenaLayout.distanceFromPlayableInterior(localX, localZ) < 44.0D) {
            return 0;
        }
        int cellSize = 17;
        int cellX = Math.floorDiv(localX, cellSize);
        int cellZ = Math.floorDiv(localZ, cellSize);
        // 14% of the 17-block cells hold a shard.
        if (hashPercent(this.seed, cellX, cellZ, 331) > 13) {
            return 0;
        }
        // Keeping the center 3 to 13 blocks into its cell leaves room for the plus shape, so a
        // shard never crosses into another cell.
        int centerX = cellX * cellSize + 3 + hashRange(this.seed, cellX, cellZ, 332, cellSize - 6);
        int centerZ = cellZ * cellSize + 3 + hashRange(this.seed, cellX, cellZ, 333, cellSize - 6);
        // A Manhattan distance of at most 1 gives a plus of five columns.
        int shapeDistance = Math.abs(localX - centerX) + Math.abs(localZ - centerZ);
        if (shapeDistance > 1) {
            return 0;
        }
        // The center column is 2 to 6 blocks tall and the four arms are one block shorter.
        // Math.max keeps every column at least 1 block tall.
        return Math.max(1, 2 + hashRange(this.seed, cellX, cellZ, 334, 5) - shapeDistance);
    }

    private static boolean isSakanade(InnerWorldTheme theme) {
        // The null check lets this be called with a missing theme, which then counts as not
        // "sakanade".
        return theme != null && "sakanade".equals(theme.id());
    }

    /**
     * floorMod gives 0 to range-1 even when the hash is negative, and a non-positive range returns
     * 0. Because mix depends only on its inputs, chunk generation and column queries roll the same
     * values.
     */
    private static int hashRange(long seed, int x, int z, int salt, int range) {
        if (range <= 0) {
            return 0;
        }
        return Math.floorMod(mix(seed, x, z, salt), range);
    }

    private static int hashPercent(long seed, int x, int z, int salt) {
        // Returns 0 to 99, so a test like "< 36" passes for 36% of inputs.
        return hashRange(seed, x, z, salt, 100);
    }

    /**
     * Clamps to 0 to 1, then eases with t²(3-2t). For example, 0.25 gives 0.15625 and 0.5 gives
     * 0.5, so ramps start and end flat.
     */
    private static double smoothstep(double amount) {
        double t = Mth.clamp(amount, 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    // Deterministic 64-bit hash of seed, coordinates and salt.
    private static long mix(long seed, int x, int z, int salt) {
        long h = seed;
        // The int coordinate is widened to long before multiplying, so the product does not wrap
        // at 32 bits.
        h ^= x * 341873128712L;
        h ^= z * 132897987541L;
        h ^= salt * 42317861L;
        // The shift and multiply rounds spread every input bit across the result, so adjacent
        // coordinates or different salts give unrelated values.
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        h *= -4265267296055464877L;
        h ^= h >>> 33;
        return h;
    }

    /**
     * Holds the one tree chosen for a column. It has the center in island-local coordinates, the
     * ground height at that center and a trunk height of 5 to 7.
     */
    private static final class TreeSample {
        private final int centerX;
        private final int centerZ;
        private final int surfaceY;
        private final int trunkHeight;

        private TreeSample(int centerX, int centerZ, int surfaceY, int trunkHeight) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.surfaceY = surfaceY;
            this.trunkHeight = trunkHeight;
        }

        private int topY() {
            // This is the highest block any tree canopy uses: the sakanade canopy reaches five
            // above the trunk height, the cherry canopy three.
            return this.surfaceY + this.trunkHeight + 5;
        }
    }
}
