// Stand-in for the host (net.minecraft.world.level.chunk): the members the mods call; not the real library.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.material.FluidState;

/** A column of sections holding a chunk's blocks and block entities. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor heightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Heightmap.Types, Heightmap> heightmaps = new java.util.EnumMap<>(Heightmap.Types.class);
    private boolean unsaved;
    private Holder<Biome>[] biomes;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = chunkPos;
        this.heightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[Math.max(1, (heightAccessor.getHeight() + 15) / 16)];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    /** The start of a structure in the chunk; the stand-in generates no structures, so none. */
    public net.minecraft.world.level.levelgen.structure.StructureStart getStartForStructure(
            net.minecraft.world.level.levelgen.structure.Structure structure) {
        return null;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    @Override
    public int getMinY() {
        return heightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return heightAccessor.getHeight();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        return index < 0 || index >= sections.length ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()
                : sections[index].getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Sets a block and returns the state that stood there, or null when nothing changed or the position is outside. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) {
            return null;
        }
        // Only the section changes here; the game also updates the heightmaps, block entities and
        // lighting for the new state.
        BlockState old = sections[index].setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (old == state) {
            return null;
        }
        unsaved = true;
        return old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    /** The saved data of the block entity at a position, if one stands there. */
    public CompoundTag getBlockEntityNbt(BlockPos pos) {
        BlockEntity entity = getBlockEntity(pos);
        return entity == null ? null : entity.saveWithFullMetadata(net.minecraft.core.RegistryAccess.EMPTY);
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return heightmaps.containsKey(type);
    }

    /** Sets the biome of each 4x4x4 cell of the chunk from the resolver. */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int cells = sections.length * 4;
        biomes = new Holder[4 * cells * 4];
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < cells; y++) {
                for (int z = 0; z < 4; z++) {
                    biomes[(y * 4 + z) * 4 + x] = resolver.getNoiseBiome((chunkPos.getMinBlockX() >> 2) + x, (getMinY() >> 2) + y,
                            (chunkPos.getMinBlockZ() >> 2) + z, sampler);
                }
            }
        }
        unsaved = true;
    }

    /** The biome set for the cell at quarter-block coordinates, or null if the chunk's biomes were never filled. */
    public Holder<Biome> storedBiome(int quartX, int quartY, int quartZ) {
        int y = quartY - (getMinY() >> 2);
        return biomes == null || y < 0 || y >= sections.length * 4 ? null : biomes[(y * 4 + (quartZ & 3)) * 4 + (quartX & 3)];
    }

    public java.util.Set<BlockPos> getBlockEntitiesPos() {
        return blockEntities.keySet();
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, key -> new Heightmap(this, key));
    }

    /** The y of the highest block the type counts at local x and z, scanning down from the top; one below the bottom if none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int index = sections.length - 1; index >= 0; index--) {
            if (sections[index].hasOnlyAir() && !type.isOpaque().test(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState())) {
                continue;
            }
            int base = getSectionYFromSectionIndex(index) << 4;
            for (int y = base + 15; y >= base; y--) {
                // Scans the blocks on every call, where the game reads its stored heightmap
                // (priming it first if absent) and returns its first free y minus one.
                if (type.isOpaque().test(getBlockState(pos.set(chunkPos.getMinBlockX() + (x & 15), y, chunkPos.getMinBlockZ() + (z & 15))))) {
                    return y;
                }
            }
        }
        return getMinY() - 1;
    }

    public net.minecraft.world.level.chunk.status.ChunkStatus getHighestGeneratedStatus() {
        // Always FULL in this stub, whereas the game reports the status the chunk has actually
        // reached.
        return net.minecraft.world.level.chunk.status.ChunkStatus.FULL;
    }

    public void markUnsaved() {
        unsaved = true;
    }

}
