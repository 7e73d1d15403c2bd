/*
 * Places one occupied grid cell of the imported city during chunk generation. The constructor
 * sizes the bounding box from the cell's footprint and its highest occupied layer. The tag
 * constructor and addAdditionalSaveData carry the cell's grid x, grid z and layer mask through
 * saves. postProcess runs for each chunk the box touches and writes only inside that chunk's box.
 * It first clears natural blocks above the floor within the wall. Then, for each occupied layer,
 * it copies the stored section's blocks, loads their block entity data, and spawns stored entities
 * shifted into world coordinates.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety.seireitei;

import com.mojang.logging.LogUtils;

import java.util.Optional;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.tags.BlockTags;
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

/**
 * Lays one grid cell's sections into the chunk being generated, clipped to the
 * chunk, restoring their blocks, block entities and entities.
 */
public final class SeireiteiCityPiece extends StructurePiece {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** How far above the floor natural growth is cleared. */
    private static final int CLEAR_HEIGHT = 40;

    private final int gx;
    private final int gz;
    /**
     * Bit gy set means layer gy of this column holds a section; postProcess only looks at bits
     * below LAYERS.
     */
    private final int mask;

    public SeireiteiCityPiece(int gx, int gz, int mask) {
        super(BleachWorldgen.SEIREITEI_CITY_PIECE.get(), 0, box(gx, gz, mask));
        this.gx = gx;
        this.gz = gz;
        this.mask = mask;
    }

    /**
     * A missing key reads as 0, so a tag without Mask gives a piece that places no layers and only
     * clears natural growth.
     */
    public SeireiteiCityPiece(CompoundTag tag) {
        super(BleachWorldgen.SEIREITEI_CITY_PIECE.get(), tag);
        this.gx = tag.getIntOr("GX", 0);
        this.gz = tag.getIntOr("GZ", 0);
        this.mask = tag.getIntOr("Mask", 0);
    }

    private static BoundingBox box(int gx, int gz, int mask) {
        int x = SeireiteiCityLayout.cellMinX(gx);
        int z = SeireiteiCityLayout.cellMinZ(gz);
        // For an empty mask topLayer returns -1, which is raised to 0 so the box still spans the
        // first layer.
        int top = Math.max(SeireiteiCityLayout.topLayer(mask), 0);
        // The box always reaches at least the cleared band. For example, top layer 0 gives max(64
        // + 48 - 1 = 111, 77 + 40 = 117) = 117, while top layer 1 gives 159.
        int maxY = Math.max(SeireiteiCityLayout.BASE_Y + (top + 1) * SeireiteiCityLayout.CELL - 1,
                SeireiteiCityLayout.FLOOR_TOP_Y + CLEAR_HEIGHT);
        return new BoundingBox(x, SeireiteiCityLayout.BASE_Y, z, x + SeireiteiCityLayout.CELL - 1, maxY,
                z + SeireiteiCityLayout.CELL - 1);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("GX", gx);
        tag.putInt("GZ", gz);
        tag.putInt("Mask", mask);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBB, ChunkPos chunkPos, BlockPos referencePos) {
        // Section coordinates are offsets from this minimum corner of the cell.
        int x0 = SeireiteiCityLayout.cellMinX(gx);
        int z0 = SeireiteiCityLayout.cellMinZ(gz);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // 1. Clear natural growth above the floor inside the wall.
        clearNatural(level, chunkBB, x0, z0, pos);

        // 2. The blocks, with the block entities they carried.
        HolderLookup<Block> lookup = level.holderLookup(Registries.BLOCK);
        // The collector gathers problems from block entity and entity loading across the whole
        // pass and reports them through LOGGER when the try block closes.
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(LOGGER)) {
            for (int gy = 0; gy < SeireiteiCityLayout.LAYERS; gy++) {
                if (!SeireiteiCityLayout.hasLayer(mask, gy)) {
                    continue;
                }
                int y0 = SeireiteiCityLayout.BASE_Y + gy * SeireiteiCityLayout.CELL;
                // Skips a layer whose 48-block vertical span misses this chunk's box; for example,
                // layer 2 spans y 160 to 207.
                if (y0 > chunkBB.maxY() || y0 + SeireiteiCityLayout.CELL - 1 < chunkBB.minY()) {
                    continue;
                }
                SeireiteiCitySections.Section section = SeireiteiCitySections.get(gx, gy, gz, lookup);
                if (section == null) {
                    continue;
                }
                // Index i names one stored block: x(i), y(i) and z(i) are offsets within the cell,
                // states()[i] indexes the palette, and positions()[i] keys its block entity data.
                for (int i = 0; i < section.positions().length; i++) {
                    pos.set(x0 + section.x(i), y0 + section.y(i), z0 + section.z(i));
                    // Blocks outside this chunk are left to the pass for the chunk that contains
                    // them.
                    if (!chunkBB.isInside(pos)) {
                        continue;
                    }
                    // Flag 2 sends the change to clients without neighbour block updates.
                    if (!level.setBlock(pos, section.palette()[section.states()[i]], 2)) {
                        // When setBlock reports no change, the block entity data for that position
                        // is skipped as well.
                        continue;
                    }
                    CompoundTag blockEntityTag = section.blockEntities().get(section.positions()[i]);
                    if (blockEntityTag != null) {
                        // The block entity is read back from the level after placement, so the
                        // stored data is loaded only when the placed block actually has one.
                        BlockEntity blockEntity = level.getBlockEntity(pos);
                        if (blockEntity != null) {
                            blockEntity.loadWithComponents(TagValueInput.create(
                                    reporter.forChild(blockEntity.problemPath()),
                                    level.registryAccess(), blockEntityTag));
                        }
                    }
                }
                // Stored entity positions are relative to the cell corner and the layer base, and
                // only the pass whose chunk box contains the entity spawns it.
                for (CompoundTag entry : section.entities()) {
                    // A missing pos entry defaults to 0.0, which puts the entity on the cell
                    // corner or the layer base along that axis.
                    ListTag local = entry.getListOrEmpty("pos");
                    Vec3 at = new Vec3(x0 + local.getDoubleOr(0, 0.0),
                            y0 + local.getDoubleOr(1, 0.0),
                            z0 + local.getDoubleOr(2, 0.0));
                    if (!chunkBB.isInside(BlockPos.containing(at))) {
                        continue;
                    }
                    entry.getCompound("nbt").ifPresent(original -> {
                        // The tag is copied so the stored entry itself is not changed by the edits
                        // below.
                        CompoundTag tag = original.copy();
                        ListTag posTag = new ListTag();
                        posTag.add(DoubleTag.valueOf(at.x));
                        posTag.add(DoubleTag.valueOf(at.y));
                        posTag.add(DoubleTag.valueOf(at.z));
                        // Pos is replaced with the shifted world position so the entity is created
                        // where it will be placed.
                        tag.put("Pos", posTag);
                        // Drop the stored UUID so every copy gets a fresh one.
                        tag.remove("UUID");
                        create(reporter, level, tag).ifPresent(entity -> {
                            // snapTo sets the position again, keeping the rotations the entity was
                            // created with.
                            entity.snapTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
                            level.addFreshEntityWithPassengers(entity);
                        });
                    });
                }
            }
        }
    }

    /**
     * Clears only the columns of this cell that fall in the chunk box and lie strictly inside the
     * wall's outer radius. It covers y 78 through 117, one block above the floor up to
     * CLEAR_HEIGHT, and turns matching blocks into air.
     */
    private static void clearNatural(WorldGenLevel level, BoundingBox chunkBB, int x0, int z0,
                                     BlockPos.MutableBlockPos pos) {
        for (int x = Math.max(x0, chunkBB.minX()); x <= Math.min(x0 + SeireiteiCityLayout.CELL - 1, chunkBB.maxX()); x++) {
            for (int z = Math.max(z0, chunkBB.minZ()); z <= Math.min(z0 + SeireiteiCityLayout.CELL - 1, chunkBB.maxZ()); z++) {
                // A distance of 0 or more is on or outside the wall face, so ground outside the
                // city is left untouched.
                if (SeireiteiCityLayout.pastWall(x, z) >= 0) {
                    continue;
                }
                for (int y = SeireiteiCityLayout.FLOOR_TOP_Y + 1;
                        y <= SeireiteiCityLayout.FLOOR_TOP_Y + CLEAR_HEIGHT; y++) {
                    if (natural(level.getBlockState(pos.set(x, y, z)))) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /** Blocks counted as natural terrain or growth that may be cleared. */
    private static boolean natural(BlockState state) {
        // Air returns false first, so it is never rewritten.
        if (state.isAir()) {
            return false;
        }
        return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.REPLACEABLE)
                || state.is(BlockTags.FLOWERS) || state.is(BlockTags.DIRT) || state.is(Blocks.STONE)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.SAND) || state.is(Blocks.SNOW)
                || state.is(Blocks.WATER) || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.PUMPKIN)
                || state.is(Blocks.MELON) || state.is(Blocks.MOSS_CARPET) || state.is(Blocks.BIG_DRIPLEAF)
                || state.is(Blocks.SMALL_DRIPLEAF);
    }

    /**
     * Any exception while reading the tag yields an empty result, so that entity is skipped and
     * the rest of the cell is still placed.
     */
    private static Optional<Entity> create(ProblemReporter reporter, WorldGenLevel level, CompoundTag tag) {
        try {
            return EntityType.create(TagValueInput.create(reporter, level.registryAccess(), tag),
                    level.getLevel(), new EntitySpawnRequest(EntitySpawnReason.STRUCTURE, false));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }
}
