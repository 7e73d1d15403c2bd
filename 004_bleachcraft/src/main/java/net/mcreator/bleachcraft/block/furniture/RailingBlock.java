/*
 * Defines a railing block whose four state properties are chosen when it is placed, from the
 * clicked face, the look direction and the hit point. corner() then corrects them on placement and
 * again on every neighbour update. Outline and collision shapes are built once per horizontal
 * facing in the static block and looked up by side and facing. The sloped variants are used only
 * for collision. The codec stores just the design id and the block properties, and rotate and
 * mirror keep FACING and SIDE consistent with each other.
 */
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A railing strip placed along one edge ({@code SIDE=left/right}) or the middle ({@code SIDE=center})
 * of a block, facing {@code FACING}. {@code SLOPED} marks a rail placed against a bottom stair, which
 * gets a taller stepped collision shape. {@code CORNER} marks an edge rail that joins an inward
 * neighbouring rail running along the other axis; it is recomputed on placement and neighbour updates.
 */
public final class RailingBlock extends Block {
    public enum Side implements StringRepresentable {
	LEFT, RIGHT, CENTER;

	@Override
	public String getSerializedName() {
	    // Locale.ROOT keeps the serialized values "left", "right" and "center" independent of the
	    // default locale's case rules.
	    return name().toLowerCase(Locale.ROOT);
	}
    }

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Side> SIDE = EnumProperty.create("side", Side.class);
    public static final BooleanProperty SLOPED = BooleanProperty.create("sloped");
    public static final BooleanProperty CORNER = BooleanProperty.create("corner");

    /**
     * Decoding rebuilds the block through FurnitureDesign.get, so every stored design id must
     * resolve there.
     */
    public static final MapCodec<RailingBlock> CODEC = RecordCodecBuilder
	.mapCodec(i -> i.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
		propertiesCodec())
	    .apply(i, (id, p) -> new RailingBlock(FurnitureDesign.get(id), p)));

    private final FurnitureDesign design;
    private final RailStyle style;

    public RailingBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
	super(properties);
	this.design = design;
	// When the id has no underscore, indexOf gives -1 and the whole id is passed to RailStyle.of;
	// an id "a_b_c" gives "b_c".
	var id = design.id();
	// The style name follows the first underscore of the design id.
	this.style = RailStyle.of(id.substring(id.indexOf('_') + 1));
	// Placement overrides every one of these values, so this default only matters where no
	// placement context is used.
	registerDefaultState(stateDefinition.any().setValue(FACING, Direction.EAST).setValue(SIDE, Side.LEFT)
	    .setValue(SLOPED, false).setValue(CORNER, false));
    }

    public FurnitureDesign design() {
	return design;
    }

    public RailStyle style() {
	return style;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
	return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
	builder.add(FACING, SIDE, SLOPED, CORNER);
    }

    // Base shapes for a north-facing rail; right-side variants are mirrored, all are turned per facing.
    private static final VoxelShape NORTH_EDGE = Block.box(0, 0, 0, 16, 24, 2);
    /**
     * Units are sixteenths of a block. The plain edge strip is 2 thick and 24 high, which is 1.5
     * blocks. The sloped one steps from 32 on the west half to 40 on the east half, so the
     * collision rises along the stair.
     */
    private static final VoxelShape NORTH_EDGE_SLOPED = FurnitureDesign.or(Block.box(0, 0, 0, 8, 32, 2),
	Block.box(8, 0, 0, 16, 40, 2));
    /**
     * A 2-thick strip across the middle of the block, spanning z 7 to 9.
     */
    private static final VoxelShape MIDDLE = Block.box(0, 0, 7, 16, 24, 9);
    /**
     * A full-depth strip on the east edge, used only to close the L of a corner shape.
     */
    private static final VoxelShape EAST_EDGE = Block.box(14, 0, 0, 16, 24, 16);
    private static final VoxelShape MIDDLE_SLOPED = FurnitureDesign.or(Block.box(0, 0, 7, 8, 32, 9),
	Block.box(8, 0, 7, 16, 40, 9));

    /**
     * Each map is filled only for the four horizontal facings, which is every value FACING can
     * hold.
     */
    private static final Map<Direction, VoxelShape> LEFT = new EnumMap<>(Direction.class);
    private static final Map<Direction, VoxelShape> RIGHT = new EnumMap<>(Direction.class);
    private static final Map<Direction, VoxelShape> LEFT_SLOPED = new EnumMap<>(Direction.class);
    private static final Map<Direction, VoxelShape> RIGHT_SLOPED = new EnumMap<>(Direction.class);
    private static final Map<Direction, VoxelShape> CENTER = new EnumMap<>(Direction.class);
    private static final Map<Direction, VoxelShape> CENTER_SLOPED = new EnumMap<>(Direction.class);
    private static final Map<Direction, VoxelShape> LEFT_CORNER = new EnumMap<>(Direction.class);
    private static final Map<Direction, VoxelShape> RIGHT_CORNER = new EnumMap<>(Direction.class);
    static {
	for (var f : Direction.Plane.HORIZONTAL) {
	    LEFT.put(f, BleachStairBlock.turn(NORTH_EDGE, f));
	    RIGHT.put(f, BleachStairBlock.turn(BleachStairBlock.mirrorZ(NORTH_EDGE), f));
	    LEFT_SLOPED.put(f, BleachStairBlock.turn(NORTH_EDGE_SLOPED, f));
	    RIGHT_SLOPED.put(f, BleachStairBlock.turn(BleachStairBlock.mirrorZ(NORTH_EDGE_SLOPED), f));
	    CENTER.put(f, BleachStairBlock.turn(MIDDLE, f));
	    CENTER_SLOPED.put(f, BleachStairBlock.turn(MIDDLE_SLOPED, f));
	    // A corner is the north edge strip joined to the east strip, then turned like the others.
	    LEFT_CORNER.put(f, BleachStairBlock.turn(Shapes.or(NORTH_EDGE, EAST_EDGE), f));
	    RIGHT_CORNER.put(f, BleachStairBlock.turn(Shapes.or(BleachStairBlock.mirrorZ(NORTH_EDGE), EAST_EDGE),
		f));
	}
    }

    /**
     * A corner shape is chosen only when cornerEdge is non-null, which means CORNER is set, the
     * rail is not sloped and it is not centred. A centre rail therefore never reaches the corner
     * tables. The outline never uses the sloped tables.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
	return cornerEdge(state) != null
	    ? (state.getValue(SIDE) == Side.LEFT ? LEFT_CORNER : RIGHT_CORNER).get(state.getValue(FACING))
	    : (switch (state.getValue(SIDE)) {
		case LEFT -> LEFT;
		case RIGHT -> RIGHT;
		case CENTER -> CENTER;
	    }).get(state.getValue(FACING));
    }

    /**
     * Because cornerEdge ignores sloped rails, a sloped rail never takes a corner collision shape.
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
	if (!state.getValue(SLOPED))
	    return getShape(state, level, pos, context);
	return (switch (state.getValue(SIDE)) {
	    case LEFT -> LEFT_SLOPED;
	    case RIGHT -> RIGHT_SLOPED;
	    case CENTER -> CENTER_SLOPED;
	}).get(state.getValue(FACING));
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
	// Mobs treat the railing as impassable for every path computation type.
	return false;
    }

    /** The SIDE a rail facing {@code facing} has when its edge points {@code toward}. */
    static Side sideOf(Direction facing, Direction toward) {
	// Any direction other than the counter-clockwise one, including facing itself, gives RIGHT.
	// For example, facing NORTH toward WEST gives LEFT, and toward EAST gives RIGHT.
	return toward == facing.getCounterClockWise() ? Side.LEFT : Side.RIGHT;
    }

    /** The direction of the edge this rail sits on, or null for a centre rail. */
    public static @Nullable Direction edge(BlockState state) {
	return switch (state.getValue(SIDE)) {
	    // This is the inverse of sideOf: a north-facing LEFT rail sits on the WEST edge.
	    case LEFT -> state.getValue(FACING).getCounterClockWise();
	    case RIGHT -> state.getValue(FACING).getClockWise();
	    case CENTER -> null;
	};
    }

    /** The facing of a corner rail, or null when the rail is no corner (or sloped or centred). */
    public static @Nullable Direction cornerEdge(BlockState state) {
	// In this class the result is only tested for null, in getShape.
	return state.getValue(CORNER) && !state.getValue(SLOPED) && state.getValue(SIDE) != Side.CENTER
	    ? state.getValue(FACING)
	    : null;
    }

    /**
     * Recompute the corner state from the inward neighbouring railing, returning {@code state}
     * untouched when nothing changes.
     */
    static BlockState corner(BlockState state, BlockGetter level, BlockPos pos) {
	// Sloped and centre rails have no edge to join, so they only have CORNER cleared.
	var own = state.getValue(SLOPED) ? (Direction) null : edge(state);
	if (own == null)
	    return state.getValue(CORNER) ? state.setValue(CORNER, false) : state;
	// This reads the block on the far side from this rail's edge. For a rail whose edge is WEST,
	// that is the block to the east.
	var inward = level.getBlockState(pos.relative(own.getOpposite()));
	var other = inward.getBlock() instanceof RailingBlock && !inward.getValue(SLOPED)
	    ? edge(inward)
	    : null;
	// The rail is re-expressed with the neighbour's edge as its FACING, which keeps its own edge
	// unchanged. For example, with own WEST and other NORTH, sideOf(NORTH, WEST) is LEFT, and
	// edge(NORTH, LEFT) is WEST again. The turned corner shape then lines up with the neighbour.
	if (other != null && other.getAxis() != own.getAxis())
	    return state.setValue(FACING, other).setValue(SIDE, sideOf(other, own)).setValue(CORNER, true);
	// The same instance is returned when CORNER is already false, so an unchanged rail yields an
	// identical state.
	return state.getValue(CORNER) ? state.setValue(CORNER, false) : state;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
	Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
	// This runs for a change from any direction, but only the inward neighbour affects the result.
	// A neighbour update can therefore change this rail's FACING.
	return corner(state, level, pos);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
	var state = placement(context);
	// A null placement (none is produced here) would pass straight through. Otherwise the corner
	// check sees the neighbours already in the level.
	return state == null ? null : corner(state, context.getLevel(), context.getClickedPos());
    }

    private @Nullable BlockState placement(BlockPlaceContext context) {
	var face = context.getClickedFace();
	Level level = context.getLevel();
	var pos = context.getClickedPos();
	// Sloped rail: clicked on the side of a bottom stair across its facing — the rail follows the stair.
	if (face.getAxis().isHorizontal()) {
	    // The clicked position is where the rail will go, so stepping back through the face
	    // reaches the block that was clicked.
	    var against = level.getBlockState(pos.relative(face.getOpposite()));
	    if (against.getBlock() instanceof StairBlock && against.getValue(StairBlock.HALF) == Half.BOTTOM
		&& against.getValue(StairBlock.FACING).getAxis() != face.getAxis()) {
		var facing = against.getValue(StairBlock.FACING);
		// The edge points back at the stair. For a stair facing NORTH clicked on its east face,
		// face.getOpposite() is WEST, and sideOf(NORTH, WEST) gives LEFT, so the edge is WEST,
		// next to the stair.
		return defaultBlockState().setValue(FACING, facing).setValue(SIDE, sideOf(facing, face.getOpposite()))
		    .setValue(SLOPED, true);
	    }
	}

	var look = context.getHorizontalDirection();
	// Left, which is facing counter-clockwise, equals look. So lateral is the hit offset along the
	// look direction, ranging from -0.5 to 0.5, and a positive value means the far half of the
	// block.
	var facing = look.getClockWise();
	var hit = context.getClickLocation().subtract(Vec3.atCenterOf(pos));
	var left = facing.getCounterClockWise();
	var lateral = hit.x * left.getStepX() + hit.z * left.getStepZ();
	if (face.getAxis().isHorizontal())
	    lateral = face.getOpposite() == left ? 1 : face.getOpposite() == left.getOpposite() ? -1 : lateral;
	// Centre is possible only from the top face, within 0.15 of the middle line. A value of
	// exactly 0 outside that case picks LEFT.
	var side = face == Direction.UP && Math.abs(lateral) < 0.15 ? Side.CENTER
	    : lateral >= 0 ? Side.LEFT : Side.RIGHT;
	return defaultBlockState().setValue(FACING, facing).setValue(SIDE, side).setValue(SLOPED, false);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
	// SIDE is relative to FACING, so rotating FACING alone carries the edge round with it, and
	// CORNER stays valid.
	return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
	if (mirror == Mirror.NONE)
	    return state;
	// Mirroring reverses handedness, so LEFT and RIGHT swap while CENTER stays the same. CORNER is
	// kept as it is.
	return state.setValue(FACING, mirror.mirror(state.getValue(FACING)))
	    .setValue(SIDE, switch (state.getValue(SIDE)) {
		case LEFT -> Side.RIGHT;
		case RIGHT -> Side.LEFT;
		case CENTER -> Side.CENTER;
	    });
    }
}
