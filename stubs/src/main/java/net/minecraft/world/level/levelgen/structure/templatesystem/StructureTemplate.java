// Stand-in for the host (net.minecraft.world.level.levelgen.structure.templatesystem): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A saved box of blocks, read from the structure file format: "size" [x, y, z], a "palette" of block states and
 * "blocks" each with a "pos" [x, y, z] and a palette index "state". Block entity data is not restored.
 */
public class StructureTemplate {
    private final Vec3i size;
    private final List<BlockPos> positions = new ArrayList<>();
    private final List<BlockState> states = new ArrayList<>();

    StructureTemplate(CompoundTag tag) {
        ListTag size = tag.getListOrEmpty("size");
        this.size = new Vec3i(size.getIntOr(0, 0), size.getIntOr(1, 0), size.getIntOr(2, 0));
        // Only the single "palette" list is read; Minecraft's template also reads a "palettes"
        // list of alternative palettes and picks one when placing.
        ListTag paletteTag = tag.getListOrEmpty("palette");
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(BlockState.CODEC.parse(NbtOps.INSTANCE, paletteTag.getCompoundOrEmpty(i)).result()
                    .orElse(Blocks.AIR.defaultBlockState()));
        }
        // Saved "entities" are not read in this stub, where Minecraft's template keeps them and
        // adds them when placing.
        ListTag blocks = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompoundOrEmpty(i);
            ListTag pos = block.getListOrEmpty("pos");
            int state = block.getIntOr("state", 0);
            if (state >= 0 && state < palette.size()) {
                positions.add(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)));
                states.add(palette.get(state));
            }
        }
    }

    public Vec3i getSize() {
        return size;
    }

    /** Sets the template's blocks, turned by the settings' rotation about the pivot, at the position. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos position, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        Rotation rotation = settings.getRotation();
        for (int i = 0; i < positions.size(); i++) {
            BlockPos local = positions.get(i);
            int x = local.getX();
            int z = local.getZ();
            int px = pivot.getX() - position.getX();
            int pz = pivot.getZ() - position.getZ();
            int rx = switch (rotation) {
                case NONE -> x;
                case CLOCKWISE_90 -> px + pz - z;
                case CLOCKWISE_180 -> px + px - x;
                case COUNTERCLOCKWISE_90 -> px - pz + z;
            };
            int rz = switch (rotation) {
                case NONE -> z;
                case CLOCKWISE_90 -> pz - px + x;
                case CLOCKWISE_180 -> pz + pz - z;
                case COUNTERCLOCKWISE_90 -> px + pz - x;
            };
            level.setBlock(position.offset(rx, local.getY(), rz), states.get(i).rotate(rotation), flags);
        }
        return !positions.isEmpty();
    }
}
