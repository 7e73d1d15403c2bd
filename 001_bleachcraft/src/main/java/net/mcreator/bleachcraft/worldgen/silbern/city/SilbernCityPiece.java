/*
 * Generates one city cell during chunk generation, and only the part of the cell that falls inside
 * the chunk being filled. It first strips listed terrain blocks from a band above the floor inside
 * radius 1533. It then lays the two floor rows at y 76 and 77 from SilbernCityLayout, and places
 * each section layer the mask enables from SilbernCitySections, loading block-entity data and
 * spawning stored entities at world positions. The cell's grid indices and mask are the piece's
 * only state, and they are saved to NBT and read back so the same cell rebuilds after a reload.
 */
package net.mcreator.bleachcraft.worldgen.silbern.city;

import com.mojang.logging.LogUtils;

import java.util.Optional;
import java.util.Set;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/** Builds one 48x48 city cell: its floor slab and every scanned section layer the mask holds. */
public final class SilbernCityPiece extends StructurePiece {
    /**
     * Receives the problems gathered while block entities and entities are loaded from stored tags
     * in postProcess.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Height of the band above the floor that is cleared of stray ground. */
    private static final int STRAY_GROUND_HEIGHT = 12;
    /** Terrain blocks removed from that band inside the wall. */
    private static final Set<Block> STRAY_GROUND = Set.of(Blocks.GRASS_BLOCK, Blocks.DIRT,
            Blocks.COARSE_DIRT, Blocks.PODZOL, Blocks.STONE, Blocks.GRAVEL, Blocks.GRANITE,
            Blocks.TUFF, Blocks.COAL_ORE, Blocks.COPPER_ORE, Blocks.IRON_ORE, Blocks.SNOW,
            Blocks.SHORT_GRASS, Blocks.MOSS_BLOCK, Blocks.MYCELIUM, Blocks.WATER);

    /**
     * Grid column of the cell. With gz it locates the cell through SilbernCityLayout and selects
     * the section data to place.
     */
    private final int gx;
    private final int gz;
    /**
     * Bits read by SilbernCityLayout to tell whether the cell has a floor and which section layers
     * to build. It also fixes how tall the bounding box is.
     */
    private final int mask;

    /**
     * Used when the structure is first laid out. The bounding box is computed from the same three
     * values the fields keep.
     */
    public SilbernCityPiece(int gx, int gz, int mask) {
        super(BleachWorldgen.SILBERN_CITY_PIECE.get(), 0, box(gx, gz, mask));
        this.gx = gx;
        this.gz = gz;
        this.mask = mask;
    }

    /**
     * Rebuilds a saved piece. A key that is absent reads as 0, which gives cell 0,0 with an empty
     * mask.
     */
    public SilbernCityPiece(CompoundTag tag) {
        super(BleachWorldgen.SILBERN_CITY_PIECE.get(), tag);
        this.gx = tag.getIntOr("GX", 0);
        this.gz = tag.getIntOr("GZ", 0);
        this.mask = tag.getIntOr("Mask", 0);
    }

    /**
     * Spans the 48x48 cell columns from y 64 upward. With no layer at all, the box stops at y 77,
     * the top floor row.
     */
    private static BoundingBox box(int gx, int gz, int mask) {
        int x = SilbernCityLayout.cellMinX(gx);
        int z = SilbernCityLayout.cellMinZ(gz);
        int top = SilbernCityLayout.topLayer(mask);
        // Each layer is 48 high from y 64, so the box reaches the top of the highest layer. With
        // topLayer 2 the top is 64 + 3 * 48 - 1 = 207.
        int maxY = top < 0 ? 77 : 64 + (top + 1) * 48 - 1;
        return new BoundingBox(x, 64, z, x + 48 - 1, maxY,
                z + 48 - 1);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // These key names must match the ones read by the tag constructor, or a reloaded piece
        // loses its cell.
        tag.putInt("GX", this.gx);
        tag.putInt("GZ", this.gz);
        tag.putInt("Mask", this.mask);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
            BoundingBox chunkBB, ChunkPos chunkPos, BlockPos referencePos) {
        // World coordinates of the cell's low x and z corner. Every floor index and section offset
        // is added to these.
        int x0 = SilbernCityLayout.cellMinX(this.gx);
        int z0 = SilbernCityLayout.cellMinZ(this.gz);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Clearing runs before anything is placed, so section blocks that happen to be stone, dirt
        // or water in the cleared band are not removed afterwards.
        clearStrayGround(level, chunkBB, x0, z0, pos);

        if (SilbernCityLayout.hasFloor(this.mask)) {
            BlockState[][] floor = SilbernCityLayout.floor(this.gx, this.gz);
            if (floor != null) {
                // Floor arrays are row-major with z as the row: index 100 is x offset 100 % 48 = 4
                // and z offset 100 / 48 = 2. Row 0 holds the y 76 block and row 1 holds the y 77
                // block.
                for (int i = 0; i < 48 * 48; i++) {
                    BlockState low = floor[0][i];
                    BlockState top = floor[1][i];
                    if (low == null && top == null) {
                        continue;
                    }
                    int x = x0 + i % 48;
                    int z = z0 + i / 48;
                    // With no upper block given, columns at or past radius 1545
                    // repeat the lower block; inside that radius the upper
                    // block is cleared to air.
                    if (top == null) {
                        // The threshold is 1545 squared, compared in doubles so squaring cannot
                        // overflow int and no square root is needed.
                        top = (x * (double) x + z * (double) z) >= 2.387025E06
                                ? low
                                : Blocks.AIR.defaultBlockState();
                    }
                    // A null lower block leaves y 76 as generated, while y 77 is still set.
                    if (low != null) {
                        setIfInside(level, chunkBB, pos.set(x, 76, z), low);
                    }
                    setIfInside(level, chunkBB, pos.set(x, 77, z), top);
                }
            }
        }

        // Block lookup handed to SilbernCitySections.get along with the cell and layer indices.
        HolderLookup<Block> blocks = level.holderLookup(Registries.BLOCK);
        // Closing the collector at the end of the try passes any gathered load problems to LOGGER.
        try (ProblemReporter.ScopedCollector problems = new ProblemReporter.ScopedCollector(SilbernCityPiece.LOGGER)) {
            // Layers 0 to 10 are tried, and the mask decides which of them exist.
            for (int gy = 0; gy < 11; gy++) {
                if (!SilbernCityLayout.hasLayer(this.mask, gy)) {
                    continue;
                }
                // A layer covers y0 to y0 + 47; layer 3, for example, spans y 208 to 255. Layers
                // wholly above or below the chunk box are skipped before their section is fetched.
                int y0 = 64 + gy * 48;
                if (y0 > chunkBB.maxY() || y0 + 48 - 1 < chunkBB.minY()) {
                    continue;
                }
                SilbernCitySections.Section section = SilbernCitySections.get(this.gx, gy, this.gz, blocks);
                // A missing section leaves that layer empty without failing generation.
                if (section == null) {
                    continue;
                }
                // Each index i names one stored block: its offsets inside the cell, a palette
                // index in states, and a key in positions used to find block-entity data.
                for (int i = 0; i < section.positions().length; i++) {
                    pos.set(x0 + section.x(i), y0 + section.y(i), z0 + section.z(i));
                    // Blocks outside the chunk box are placed when postProcess runs for the chunk
                    // that covers them.
                    if (!chunkBB.isInside(pos)) {
                        continue;
                    }
                    // setBlock returns false when nothing changed, and in that case the
                    // block-entity data is not loaded either.
                    if (!level.setBlock(pos, section.palette()[section.states()[i]], 2)) {
                        continue;
                    }
                    CompoundTag nbt = section.blockEntities().get(section.positions()[i]);
                    if (nbt != null) {
                        BlockEntity blockEntity = level.getBlockEntity(pos);
                        if (blockEntity != null) {
                            // The stored tag is loaded onto the block entity created with the new
                            // state, so its saved data applies at this spot.
                            blockEntity.loadWithComponents(
                                    TagValueInput.create(problems.forChild(blockEntity.problemPath()), level.registryAccess(), nbt));
                        }
                    }
                }
                for (CompoundTag entry : section.entities()) {
                    // Entity positions are stored relative to the layer's corner. Values that are
                    // absent read as 0.
                    ListTag local = entry.getListOrEmpty("pos");
                    Vec3 at =
                            new Vec3(x0 + local.getDoubleOr(0, 0.0D), y0 + local.getDoubleOr(1, 0.0D), z0 + local.getDoubleOr(2, 0.0D));
                    // Only the chunk whose box holds the entity's block spawns it, so an entity is
                    // not added once for every chunk the cell touches.
                    if (!chunkBB.isInside(BlockPos.containing(at))) {
                        continue;
                    }
                    entry.getCompound("nbt").ifPresent(original -> {
                        // The section's tag is copied before Pos and UUID are changed, so the
                        // stored tag itself is left untouched.
                        CompoundTag tag = original.copy();
                        ListTag posTag = new ListTag();
                        posTag.add(DoubleTag.valueOf(at.x));
                        posTag.add(DoubleTag.valueOf(at.y));
                        posTag.add(DoubleTag.valueOf(at.z));
                        tag.put("Pos", posTag);
                        // With UUID removed, the stored id is not loaded onto the new entity, so
                        // repeated spawns do not share an id.
                        tag.remove("UUID");
                        create(problems, level, tag).ifPresent(entity -> {
                            // The position is set again after creation, keeping the entity's own
                            // rotation.
                            entity.snapTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
                            level.addFreshEntityWithPassengers(entity);
                        });
                    });
                }
            }
        }
    }

    /**
     * The scan covers only the columns where the cell and the chunk box overlap in x and z.
     */
    private static void clearStrayGround(WorldGenLevel level, BoundingBox chunkBB, int x0, int z0, BlockPos.MutableBlockPos pos) {
        // Only columns inside radius 1533 are cleared, from y 78 to 89.
        double wall = 1533.0D;
        for (int x = Math.max(x0, chunkBB.minX()); x <= Math.min(x0 + 48 - 1, chunkBB.maxX()); x++) {
            for (int z = Math.max(z0, chunkBB.minZ()); z <= Math.min(z0 + 48 - 1, chunkBB.maxZ()); z++) {
                // Squared distance is compared against 1533 squared, so columns on or past that
                // radius keep their terrain.
                if ((x * (double) x + z * (double) z) >= wall * wall) {
                    continue;
                }
                for (int y = 78; y <= 89; y++) {
                    // Only blocks in STRAY_GROUND are turned to air; any other block in the band
                    // stays.
                    if (STRAY_GROUND.contains(level.getBlockState(pos.set(x, y, z)).getBlock())) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    /**
     * Writes outside the chunk box are dropped, so a piece changes only the chunk being generated.
     */
    private static void setIfInside(WorldGenLevel level, BoundingBox chunkBB, BlockPos pos, BlockState state) {
        if (chunkBB.isInside(pos)) {
            level.setBlock(pos, state, 2);
        }
    }

    /**
     * Any exception while building the entity from its tag gives an empty result, so one bad
     * entity entry is skipped and the rest of the cell still generates.
     */
    private static Optional<Entity> create(ProblemReporter reporter, WorldGenLevel level, CompoundTag tag) {
        try {
            return EntityType.create(TagValueInput.create(reporter, level.registryAccess(), tag), level.getLevel(),
                    new EntitySpawnRequest(EntitySpawnReason.STRUCTURE, false));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }
}
