package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Furniture that stands on a surface. The {@link Surface} state is the height
 * of the top of the block underneath and selects the matching shape. When
 * placed it fits itself to the block under it.
 */
public class SurfaceFurnitureBlock extends FacingFurnitureBlock {

    /** Supported support heights, in 1/16 block units. */
    public enum Surface implements StringRepresentable {
        /**
         * The ordinal of each constant indexes the per-facing shape arrays. H12_75 shows that
         * heights need not be whole units, which is why heights are compared with a tolerance
         * rather than exact equality.
         */
        H05(5), H06(6), H08(8), H10(10), H12(12), H12_75(12.75), H14(14), H16(16);

        public final double units;

        Surface(double units) {
            this.units = units;
        }

        @Override
        public String getSerializedName() {
            // The lowercase constant name, such as "h12_75", is both the saved block state value
            // and the key passed to design.shape, so renaming a constant changes both.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Surface> SURFACE = EnumProperty.create("surface", Surface.class);

    public static final MapCodec<SurfaceFurnitureBlock> CODEC = RecordCodecBuilder.mapCodec(
            inst -> inst.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()), propertiesCodec())
                    .apply(inst, (id, p) -> new SurfaceFurnitureBlock(FurnitureDesign.get(id), p)));

    private final Map<Direction, VoxelShape[]> shapes = new EnumMap<>(Direction.class);

    public SurfaceFurnitureBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
        // Full-block height is the default until placement fits the block to its support.
        registerDefaultState(defaultBlockState().setValue(SURFACE, Surface.H16));
        // Shapes precomputed from the rotated design shapes, one per (facing, surface).
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape[] list = new VoxelShape[Surface.values().length];
            for (Surface surface : Surface.values())
                list[surface.ordinal()] = FurnitureDesign.rotate(
                        design.shape(null, surface.getSerializedName(), k -> false), facing);
            shapes.put(facing, list);
        }
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(SURFACE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each array is sized from Surface.values(), so every surface value has a shape for every
        // horizontal facing.
        return shapes.get(state.getValue(FACING))[state.getValue(SURFACE).ordinal()];
    }

    /** The supporting block's top surface height if the block under {@code pos} is a real support. */
    private @Nullable Surface support(LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState state = level.getBlockState(below);
        // A support counts only if its top face is sturdy, or if it is furniture whose design is
        // marked as a surface.
        boolean allowed = state.isFaceSturdy(level, below, Direction.UP)
                || (state.getBlock() instanceof FacingFurnitureBlock f && f.design().surface())
                || (state.getBlock() instanceof ConnectedFurnitureBlock c && c.design().surface());
        if (!allowed)
            return null;
        VoxelShape shape = state.getCollisionShape(level, below);
        if (shape.isEmpty())
            return null;
        // The collision top is in blocks and is scaled to 1/16 units, so a bottom slab with a top
        // of 0.5 gives 8, which is H08.
        double height = shape.max(Direction.Axis.Y) * 16;
        if (state.getBlock() instanceof FacingFurnitureBlock f && f.design().surface()) {
            // Surface furniture supports by its design's surface height, not its collision top.
            // The extension part of a vertical twin sits one block higher.
            height = f.design().surfaceHeight();
            // The surface height is measured from the root block, so the extension one block up
            // subtracts 16. For example, 28 becomes 12, which is H12.
            if (f instanceof TwinFurnitureBlock && state.getValue(TwinFurnitureBlock.PART) == TwinFurnitureBlock.Part.EXTENSION
                    && f.design().axis().equals("y"))
                height -= 16;
        } else if (state.getBlock() instanceof ConnectedFurnitureBlock c && c.design().surface())
            height = c.design().surfaceHeight();
        // A height that matches no constant gives null, just as an unsupported block does.
        for (Surface surface : Surface.values())
            if (Math.abs(surface.units - height) < 1e-5)
                return surface;
        return null;
    }

    /**
     * Never returns null; H16 is the last resort.
     */
    private Surface fit(LevelReader level, BlockPos pos) {
        Surface surface = support(level, pos);
        if (surface != null)
            return surface;
        /*
         * No valid support: match the collision top of the block below if it is one
         * of the known heights, otherwise fall back to a full block.
         */
        BlockPos below = pos.below();
        VoxelShape shape = level.getBlockState(below).getCollisionShape(level, below);
        if (!shape.isEmpty()) {
            // Unlike support, this uses any non-empty collision shape, even one whose top face is
            // not sturdy.
            double height = shape.max(Direction.Axis.Y) * 16;
            for (Surface s : Surface.values())
                if (Math.abs(s.units - height) < 1e-5)
                    return s;
        }
        return Surface.H16;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(SURFACE, fit(context.getLevel(), context.getClickedPos()));
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The block stays even when what is under it changes.
        return true;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Follow the support below; without a valid support the current height is kept.
        if (direction != Direction.DOWN)
            return state;
        Surface surface = support(level, pos);
        return surface == null ? state : state.setValue(SURFACE, surface);
    }
}
