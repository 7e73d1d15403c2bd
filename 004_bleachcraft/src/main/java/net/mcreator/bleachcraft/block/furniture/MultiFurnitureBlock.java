package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * One voxel of a multi-block piece. Each voxel of the assembly gets its own block, placed at its
 * offset from the anchor and turned with the piece's facing.
 *
 * <p>Voxel 0 is the ANCHOR: only it is placed directly, and a satellite carries only enough to
 * find it again ({@link #root}). Removing any voxel clears the rest of the piece through the
 * ordinary block lifecycle.
 */
public class MultiFurnitureBlock extends FacingFurnitureBlock {

    /**
     * A voxel block is rebuilt from its design id and part index.
     */
    public static final MapCodec<MultiFurnitureBlock> CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
                            Codec.INT.fieldOf("part").forGetter(b -> b.part),
                            propertiesCodec())
                    .apply(
                            i,
                            (id, part, p) -> new MultiFurnitureBlock(FurnitureDesign.get(id), part, p)));

    /**
     * Index into the assembly; 0 is the anchor.
     */
    private final int part;
    private final FurnitureAssemblies.Assembly assembly;
    /** Shape, one per facing, so turning the piece turns its footprint with it */
    private final EnumMap<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public MultiFurnitureBlock(FurnitureDesign design, int part, BlockBehaviour.Properties p) {
        super(design, p);
        this.part = part;
        this.assembly = FurnitureAssemblies.get(design.id());
        // This voxel's own share of the design's shape, turned for each facing
        VoxelShape shape = design.shape(Integer.toString(part), null, k -> false);
        // Only horizontal facings get a shape, so FACING is expected to be horizontal.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            shapes.put(facing, FurnitureDesign.rotate(shape, facing));
        }
    }

    public int part() {
        return part;
    }

    public FurnitureAssemblies.Assembly assembly() {
        return assembly;
    }

    /** The anchor cell of the piece this voxel belongs to */
    public BlockPos root(BlockPos pos, Direction facing) {
        // The voxel's offset, turned to the facing, is taken back off its position to reach the
        // anchor.
        return pos.subtract(FurnitureAssemblies.rotate(assembly.offset(part), facing));
    }

    /** The block that owns the given voxel index */
    public Block block(int index) {
        // Ids are paths in the "bleachcraft" namespace, indexed the same way as the assembly
        // offsets.
        return BuiltInRegistries.BLOCK.getValue(
                Identifier.fromNamespaceAndPath("bleachcraft", assembly.ids().get(index)));
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.block.Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter level, BlockPos pos, CollisionContext c) {
        return shapes.get(s.getValue(FACING));
    }

    /** Any voxel picks the anchor's item */
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData, Player player) {
        // Every voxel picks the same item, the anchor's.
        return new ItemStack(block(0).asItem());
    }

    /** The shifted placement's cursor facing wins */
    public Direction placementFacing(BlockPlaceContext c) {
        if (c instanceof FurnitureBlockItem.Shifted shifted && shifted.facing() != null) {
            return shifted.facing();
        }
        // ...otherwise a wall piece faces out from the wall it was clicked on
        if (design.mount().equals("wall") && c.getClickedFace().getAxis().isHorizontal()) {
            return c.getClickedFace();
        }
        return c.getHorizontalDirection().getOpposite();
    }

    /** The blockstate a given voxel carries - the root's facing */
    public BlockState partState(int index, BlockState root) {
        // All voxels carry the root's facing; updateShape and clearing only recognise voxels whose
        // facing matches.
        return block(index).defaultBlockState().setValue(FACING, root.getValue(FACING));
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext c) {
        // Only the anchor is placed directly; the rest follow in setPlacedBy
        if (part != 0) return null;
        BlockState s = super.getStateForPlacement(c);
        if (s == null) return null;
        Level level = c.getLevel();
        Direction facing = placementFacing(c);
        s = s.setValue(FACING, facing);
        // The whole footprint must have room, or nothing is placed
        for (int i = 1; i < assembly.count(); i++) {
            BlockPos at = c.getClickedPos().offset(FurnitureAssemblies.rotate(assembly.offset(i), facing));
            if (level.isOutsideBuildHeight(at) || !level.getBlockState(at).canBeReplaced(c))
                return null;
        }
        return s;
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState s, @Nullable LivingEntity entity, ItemStack item) {
        if (part != 0) return;
        Direction facing = s.getValue(FACING);
        // If another voxel's spot is taken by now, drop the anchor rather than leave half a
        // piece, and do not overwrite the occupied spot
        for (int i = 1; i < assembly.count(); i++) {
            if (!level.getBlockState(pos.offset(FurnitureAssemblies.rotate(assembly.offset(i), facing))).canBeReplaced()) {
                level.destroyBlock(pos, true);
                return;
            }
        }
        // All voxels are set before any neighbour is notified.
        for (int i = 1; i < assembly.count(); i++) {
            level.setBlock(pos.offset(FurnitureAssemblies.rotate(assembly.offset(i), facing)), partState(i, s), Block.UPDATE_ALL);
        }
        // Notify the neighbours of every voxel once the whole piece is in place
        for (int i = 0; i < assembly.count(); i++) {
            level.updateNeighborsAt(pos.offset(FurnitureAssemblies.rotate(assembly.offset(i), facing)), block(i));
        }
    }

    @Override
    protected BlockState updateShape(
            BlockState s,
            LevelReader level,
            ScheduledTickAccess ticks,
            BlockPos pos,
            Direction direction,
            BlockPos np,
            BlockState neighbor,
            RandomSource random) {
        // A neighbour in the piece's footprint that is not the expected block facing the same
        // way means the piece is broken here
        Direction facing = s.getValue(FACING);
        // Turns the neighbour's world position into assembly coordinates: this voxel's offset plus
        // the unturned step to it. A neighbour outside the footprint gives a negative index.
        BlockPos local =
                assembly.offset(part).offset(FurnitureAssemblies.unrotate(np.subtract(pos), facing));
        int index = assembly.index(local.getX(), local.getY(), local.getZ());
        // A wrong block or wrong facing in the footprint turns this voxel to air, and the same
        // check then spreads the removal to its own neighbours.
        if (index >= 0 && (!neighbor.is(block(index)) || neighbor.getValue(FACING) != facing)) {
            return Blocks.AIR.defaultBlockState();
        }
        return s;
    }

    /** Clears the rest of the piece once one of its voxels has been removed. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState s, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(s, level, pos, moved);
        // The removals made below come back through here; the flag stops them from starting
        // another clear.
        if (CLEARING.get()) {
            return;
        }
        // The same block still stands here, so nothing of the piece was removed
        if (level.getBlockState(pos).is(this)) {
            return;
        }
        Direction facing = s.getValue(FACING);
        // The facing comes from the removed state, since the cell no longer holds it.
        BlockPos root = root(pos, facing);
        CLEARING.set(true);
        try {
            for (int i = 0; i < assembly.count(); i++) {
                BlockPos at = root.offset(FurnitureAssemblies.rotate(assembly.offset(i), facing));
                if (at.equals(pos)) continue;
                BlockState other = level.getBlockState(at);
                // The SAME block facing the SAME way is ours; anything else is someone else's
                // build standing in the space the piece vacated
                if (!other.is(block(i)) || other.getValue(FACING) != facing) continue;
                if (i == 0) {
                    // The anchor drops the piece's loot; the other voxels just vanish
                    level.destroyBlock(at, true);
                } else {
                    level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        } finally {
            // Reset in finally so an exception cannot leave clearing switched on for this thread.
            CLEARING.set(false);
        }
    }

    /** Set while this thread clears a piece, so the removals it causes do not clear again */
    private static final ThreadLocal<Boolean> CLEARING = ThreadLocal.withInitial(() -> false);

    /** Breaking any voxel breaks the piece: the anchor goes first, which cascades to the rest */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState s, Player player) {
        // Server only. The anchor is destroyed only if it still stands, and drops loot only when
        // the player is not in creative.
        if (!level.isClientSide() && part != 0) {
            BlockPos anchor = root(pos, s.getValue(FACING));
            if (level.getBlockState(anchor).is(block(0))) {
                level.destroyBlock(anchor, !player.isCreative());
            }
        }
        return super.playerWillDestroy(level, pos, s, player);
    }
}
