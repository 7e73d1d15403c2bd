package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A ridge tile: two slopes meeting along a ridge that runs along {@link #AXIS}.
 * <p>
 * Its surface height is given by {@link #height}; the ridge stands {@code rise} quarter-blocks
 * above a base set by {@code level} and {@code LIFT}. Pieces marked {@code CUSTOM} carry a
 * {@link RoofFillBlockEntity} for their fill.
 */
public final class RoofPeakBlock extends Block implements EntityBlock, LightOnlyOcclusion {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    /** Ridge height above the base, in quarter-blocks. */
    public static final IntegerProperty RISE = IntegerProperty.create("rise", 1, 4);

    /** Base height, in half-blocks. */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 2);

    /**
     * Only the design's id is stored; decoding looks it up again with FurnitureDesign.get.
     */
    public static final MapCodec<RoofPeakBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()).apply(i, (id, p) -> new RoofPeakBlock(FurnitureDesign.get(id), p)));

    private final FurnitureDesign design;
    /**
     * Shapes are built lazily, once per state, in separate caches for the unfilled and filled
     * forms.
     */
    private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();
    private final Map<BlockState, VoxelShape> filledShapes = new ConcurrentHashMap<>();

    public RoofPeakBlock(FurnitureDesign design, Properties properties) {
        super(properties);
        this.design = design;
        registerDefaultState(stateDefinition.any()
                .setValue(AXIS, Direction.Axis.Z)
                .setValue(RISE, 2)
                .setValue(LEVEL, 2)
                .setValue(RoofTileBlock.LIFT, false)
                .setValue(RoofTileBlock.CUSTOM, false));
    }

    public FurnitureDesign design() {
        return design;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS, RISE, LEVEL, RoofTileBlock.LIFT, RoofTileBlock.CUSTOM);
    }

    /** The upper surface's height, in pixels, at a block-local point: the base from {@code level}
     *  and {@code LIFT}, plus the ridge's rise falling off linearly across the ridge axis. */
    public static double height(BlockState s, double x, double z) {
        // In pixels: 8 per LEVEL step and 8 more for LIFT; e.g. LEVEL 2 with LIFT gives 24.
        double base = s.getValue(LEVEL) * 8 + (s.getValue(RoofTileBlock.LIFT) ? 8 : 0);
        // A ridge along Z varies across x, and a ridge along X varies across z.
        double across = s.getValue(AXIS) == Direction.Axis.Z ? x : z;
        // Each RISE step adds 4 pixels at the ridge line (8). This falls to 0 at both edges; e.g.
        // RISE 2 and LEVEL 1 give 16 at the ridge and 8 at the edges.
        return base + 4.0 * s.getValue(RISE) * (1.0 - Math.abs(across - 8.0) / 8.0);
    }

    /** "verge" for a side along the ridge axis, "eave" otherwise. */
    public static String edgeKind(BlockState s, Direction side) {
        return side.getAxis() == s.getValue(AXIS) ? "verge" : "eave";
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The ridge runs along the axis the player faces.
        return defaultBlockState().setValue(AXIS, context.getHorizontalDirection().getAxis());
    }

    /** A 4x4 grid of columns, each topped at the highest sampled surface height rounded up to half
     *  a pixel; {@code fill} extends the columns down to the floor. */
    private VoxelShape build(BlockState s, boolean fill) {
        VoxelShape shape = Shapes.empty();
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                double x0 = i * 4;
                double z0 = j * 4;
                double top = 0;
                // 99 is above any reachable height; the largest is 24 + 16 = 40.
                double low = 99;
                // the apex lives at a cell's centre, not only its corners
                for (double[] p : new double[][]{{x0, z0}, {x0 + 4, z0}, {x0, z0 + 4},
                        {x0 + 4, z0 + 4}, {x0 + 2, z0 + 2}}) {
                    double h = height(s, p[0], p[1]);
                    top = Math.max(top, h);
                    low = Math.min(low, h);
                }
                top = Math.ceil(top * 2) / 2;
                // Without fill, each column is a 2-pixel-thick slab below the lowest sample,
                // clamped at the floor and kept at least half a pixel below the capped top.
                double bottom = fill ? 0 : Math.max(0, Math.min(low - 2, Math.min(24, top) - 0.5));
                if (top - bottom < 0.5) top = bottom + 0.5; // keep every column at least half a pixel tall
                // Tops are capped at 24 pixels, a block and a half.
                shape = FurnitureDesign.or(shape,
                        Block.box(x0, bottom, z0, x0 + 4, Math.min(24, top), z0 + 4));
            }
        }
        return shape.optimize();
    }

    /** The cached shape for a state, with or without fill. */
    public VoxelShape shape(BlockState state, boolean fill) {
        return fill ? filledShapes.computeIfAbsent(state, s -> build(s, true))
                : shapes.computeIfAbsent(state, s -> build(s, false));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Whether the block is filled is read from the world at pos, which is why hasDynamicShape
        // returns true.
        return shape(state, RoofTileBlock.filled(level, pos));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return RoofTileBlock.filledCollision(getShape(state, level, pos, context), level, pos);
    }

    @Override
    public boolean hasDynamicShape() {
        return true;
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        return true;
    }

    /** No occlusion shape; light blocking comes from {@link #lightFace}. */
    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        return Shapes.empty();
    }

    @Override
    public VoxelShape lightFace(BlockState state, Direction side) {
        return RoofTileBlock.lightFloor(side);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return false;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only CUSTOM pieces get a block entity.
        return state.getValue(RoofTileBlock.CUSTOM) ? new RoofFillBlockEntity(pos, state) : null;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                          BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.getItem() instanceof BlockItem item) {
            BlockState copied = item.getBlock().defaultBlockState();
            // A block that can't be used as a fill falls through to the item's normal use.
            if (!RoofTileBlock.fillable(copied, level, pos)) return InteractionResult.TRY_WITH_EMPTY_HAND;
            // Only the server changes the fill; the client still reports success.
            if (!level.isClientSide()) RoofTileBlock.setFill(level, pos, state, copied);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
}
