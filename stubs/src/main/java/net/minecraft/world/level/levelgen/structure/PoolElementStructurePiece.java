// Stand-in for the host (net.minecraft.world.level.levelgen.structure): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A piece that places a pool element at a position with a rotation. */
public class PoolElementStructurePiece extends StructurePiece {
    private final StructureTemplateManager templateManager;
    private final StructurePoolElement element;
    private final BlockPos position;
    private final Rotation rotation;
    private final LiquidSettings liquidSettings;

    public PoolElementStructurePiece(StructureTemplateManager templateManager, StructurePoolElement element, BlockPos position, int genDepth,
            Rotation rotation, BoundingBox boundingBox, LiquidSettings liquidSettings) {
        // The piece type is null here, where the game passes its jigsaw piece type.
        super(null, genDepth, boundingBox);
        this.templateManager = templateManager;
        this.element = element;
        this.position = position;
        this.rotation = rotation;
        this.liquidSettings = liquidSettings;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public StructurePoolElement getElement() {
        return element;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Saves only position and rotation, where the game also saves the element, ground level
        // delta, junctions and liquid settings.
        tag.putInt("PosX", position.getX());
        tag.putInt("PosY", position.getY());
        tag.putInt("PosZ", position.getZ());
        tag.putString("rotation", rotation.name());
    }

    /** Places the element's template at the position, within the box being generated. */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
            BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        // Hands the element no random source, pivot or jigsaw-keeping flag, which the game's call
        // passes on.
        element.place(templateManager, level, position, rotation, box, liquidSettings);
    }
}
