/*
 * Implements a furniture gate made of sixteen cells, two columns by eight sections, that share one
 * block type and differ only in their state properties. Placement picks the pocket side and fills
 * the other cells, and a gate placed next to a closed one may flip that neighbour so the two
 * leaves slide apart. Using any cell toggles OPEN on every cell of the gate and its mate and
 * schedules ticks. Each tick then steps STAGE one unit toward 0 or OPEN_STAGE, and the shape,
 * cached per state, follows STAGE. A cell that no longer finds its expected neighbour turns to
 * air, and that spreads through the whole gate.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A gate two cells wide and eight tall whose leaf slides toward its pocket side when opened.
 *
 * <p>The cell at column 0, section 0 is the root; the other cells are placed with it and removed
 * with it. A second gate placed against the far side of a closed one pairs with it, so both
 * leaves open and close together, sliding apart.
 */
public final class SlidingGateBlock extends Block {
	/**
	 * HEIGHT and WIDTH set the cell grid; SECTION's range and all the fill and check loops use
	 * them.
	 */
	public static final int HEIGHT = 8;
	/** cells per side */
	public static final int WIDTH = 2;

	/**
	 * Which end of the gate's axis the pocket lies on: NEGATIVE is west or north and POSITIVE is
	 * east or south, as pocketDir maps it.
	 */
	public enum Pocket implements StringRepresentable {
		NEGATIVE, POSITIVE;

		@Override
		public String getSerializedName() {
			return this == NEGATIVE ? "negative" : "positive";
		}

		/**
		 * setPlacedBy uses this to turn a neighbouring gate around, and leaves uses it to
		 * recognise a mate that slides the other way.
		 */
		Pocket other() {
			return this == NEGATIVE ? POSITIVE : NEGATIVE;
		}
	}

	public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
	public static final EnumProperty<Pocket> POCKET = EnumProperty.create("pocket", Pocket.class);
	/** 0 = the column on the pocket side (holds the root), 1 = the column beside it */
	public static final IntegerProperty COLUMN = IntegerProperty.create("column", 0, 1);
	public static final IntegerProperty SECTION = IntegerProperty.create("section", 0, HEIGHT - 1);
	/**
	 * Shared with SlidingDoorBlock; here it indexes OFFSET, so only stages 0 to OPEN_STAGE are
	 * reached.
	 */
	public static final IntegerProperty STAGE = SlidingDoorBlock.STAGE;
	public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
	/**
	 * Stage of a fully open leaf. tick steps STAGE toward it while OPEN is true and toward 0
	 * otherwise. It is also the last index of OFFSET.
	 */
	public static final int OPEN_STAGE = 7;

	/**
	 * How far, in pixels, the leaf has slid toward the pocket at each stage. At stage 7 the
	 * 32-pixel leaf is shifted by 30, so only a 2-pixel strip stays in column 0.
	 */
	static final int[] OFFSET = { 0, 4, 8, 13, 18, 22, 26, 30 };
	// Leaf depth within the cell, in pixels.
	static final double LEAF_Z0 = 6, LEAF_Z1 = 10;

	/**
	 * Saves the block's design by its id and rebuilds it through FurnitureDesign.get when decoded.
	 */
	public static final MapCodec<SlidingGateBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
			propertiesCodec()).apply(i, (id, p) -> new SlidingGateBlock(FurnitureDesign.get(id), p)));

	private final FurnitureDesign design;
	/**
	 * Keyed on the full state, so each combination of column, section, stage and facing is built
	 * once by getShape.
	 */
	private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();

	public SlidingGateBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(properties);
		this.design = design;
		// The default is only a template: getStateForPlacement sets axis, pocket and column, and
		// setPlacedBy sets column and section on the other cells.
		registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X)
				.setValue(POCKET, Pocket.NEGATIVE).setValue(COLUMN, 0).setValue(SECTION, 0)
				.setValue(STAGE, 0).setValue(OPEN, false));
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
		builder.add(AXIS, POCKET, COLUMN, SECTION, STAGE, OPEN);
	}

	/** World direction the leaf slides toward when opening. */
	public static Direction pocketDir(BlockState state) {
		// X-axis gates open west or east, and Z-axis gates open north or south.
		boolean neg = state.getValue(POCKET) == Pocket.NEGATIVE;
		return state.getValue(AXIS) == Direction.Axis.X
				? (neg ? Direction.WEST : Direction.EAST)
				: (neg ? Direction.NORTH : Direction.SOUTH);
	}

	/**
	 * Inverse of pocketDir: stores a horizontal direction as AXIS plus POCKET, so rotate and
	 * mirror can work on directions.
	 */
	private static BlockState withPocket(BlockState state, Direction dir) {
		return state.setValue(AXIS, dir.getAxis()).setValue(POCKET,
				dir.getAxisDirection() == Direction.AxisDirection.NEGATIVE ? Pocket.NEGATIVE : Pocket.POSITIVE);
	}

	/**
	 * Finds the root from any cell by going down SECTION steps, then toward the pocket COLUMN
	 * steps. Example: section 3, column 1 and pocket east give pos three down and one east.
	 */
	public static BlockPos root(BlockPos pos, BlockState state) {
		return pos.below(state.getValue(SECTION)).relative(pocketDir(state), state.getValue(COLUMN));
	}

	/**
	 * Inverse of root: column steps away from the pocket and section steps up, so cell(root(p, s),
	 * s, COLUMN, SECTION) gives back p.
	 */
	public static BlockPos cell(BlockPos root, BlockState state, int column, int section) {
		return root.relative(pocketDir(state).getOpposite(), column).above(section);
	}

	/** Shape of one cell in local pixels, before rotating to the gate's facing: the part of
	 * the leaf inside this column at the given stage, plus the bottom or top rail. */
	private static VoxelShape local(int column, int section, int stage) {
		VoxelShape s = Shapes.empty();
		int d = OFFSET[stage];
		// The leaf spans -d..32-d across both columns; clip it to this column.
		double a = Math.max(16 * column, -d);
		double b = Math.min(16 * column + 16, 32 - d);
		// The leaf stops short of the bottom and top rails.
		double y0 = section == 0 ? 1 : 0, y1 = section == HEIGHT - 1 ? 15 : 16;
		// An empty overlap leaves only the rails. Example at stage 3 (d = 13): column 0 keeps
		// 0..16, and column 1 keeps 16..19, which is 0..3 locally; at stage 7 column 1 gets no
		// leaf.
		if (b - a > 1.0E-6)
			s = Block.box(a - 16 * column, y0, LEAF_Z0, b - 16 * column, y1, LEAF_Z1);
		if (section == 0) // bottom rail
			s = FurnitureDesign.or(s, Block.box(0, 0, 5, 16, 1, 11));
		if (section == HEIGHT - 1) // top rail
			s = FurnitureDesign.or(s, Block.box(0, 15, 5, 16, 16, 11));
		return s.optimize();
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// In local pixels the pocket lies toward negative x, where column 0 sits. The shape is
		// turned by FurnitureDesign.rotate with the pocket's counter-clockwise direction and kept
		// in the cache.
		return shapes.computeIfAbsent(state, s -> FurnitureDesign.rotate(local(s.getValue(COLUMN),
				s.getValue(SECTION), s.getValue(STAGE)), pocketDir(s).getCounterClockWise()));
	}

	@Override
	protected boolean isPathfindable(BlockState state, PathComputationType type) {
		// Walkable only once fully open.
		return type == PathComputationType.LAND && state.getValue(OPEN) && state.getValue(STAGE) == OPEN_STAGE;
	}

	/**
	 * True when the bottom cell at `at` belongs to a gate on the same axis that can pair with a
	 * new gate whose pocket is `pocket`. Either its column 0 touches and its pocket matches, which
	 * setPlacedBy will flip, or its column 1 touches and it already points the other way.
	 */
	private boolean partner(LevelReader level, BlockPos at, Direction.Axis axis, Pocket pocket) {
		BlockState s = level.getBlockState(at);
		if (!s.is(this) || s.getValue(AXIS) != axis || s.getValue(SECTION) != 0)
			return false;
		return s.getValue(COLUMN) == 0 ? s.getValue(POCKET) == pocket : s.getValue(POCKET) != pocket;
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		Level level = context.getLevel();
		BlockPos pos = context.getClickedPos();
		// The clicked cell is the left column as the player sees it; the second column goes one
		// step to the player's right.
		Direction right = context.getHorizontalDirection().getClockWise();
		// Every cell of both columns must be free.
		for (int c = 0; c < WIDTH; c++)
			for (int y = 0; y < HEIGHT; y++) {
				BlockPos at = pos.relative(right, c).above(y);
				if (level.isOutsideBuildHeight(at) || !level.getBlockState(at).canBeReplaced(context))
					return null;
			}
		Direction pocket;
		// A gate on either side decides the pocket, so this leaf slides away from it; our column 1
		// then lies against that neighbour.
		if (partner(level, pos.relative(right.getOpposite()), right.getAxis(), withPocket(defaultBlockState(), right).getValue(POCKET)))
			pocket = right;
		else if (partner(level, pos.relative(right, WIDTH), right.getAxis(), withPocket(defaultBlockState(), right.getOpposite()).getValue(POCKET)))
			pocket = right.getOpposite();
		else {
			// With no neighbouring gate, the pocket goes left unless only the right side is a full
			// solid block. For example, a wall on the right and air on the left puts it right,
			// while walls on both sides or on neither leave it left.
			BlockPos l = pos.relative(right.getOpposite()), r = pos.relative(right, WIDTH);
			boolean lSolid = level.getBlockState(l).isCollisionShapeFullBlock(level, l);
			boolean rSolid = level.getBlockState(r).isCollisionShapeFullBlock(level, r);
			pocket = !rSolid || lSolid ? right.getOpposite() : right;
		}
		// Column 0 always sits on the pocket side, so the clicked cell is column 1 when the pocket
		// is to the right.
		return withPocket(defaultBlockState(), pocket).setValue(COLUMN, pocket == right ? 1 : 0);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		// Runs after the clicked cell already holds the placement state. Every other cell gets the
		// same axis and pocket with its own column and section.
		BlockPos root = root(pos, state);
		for (int y = 0; y < HEIGHT; y++)
			for (int c = 0; c < WIDTH; c++) {
				BlockPos at = cell(root, state, c, y);
				if (!at.equals(pos))
					level.setBlock(at, state.setValue(COLUMN, c).setValue(SECTION, y), Block.UPDATE_ALL);
			}
		// A closed gate right beyond this one with the same pocket gets flipped, so the two
		// leaves slide apart as a pair.
		Direction away = pocketDir(state).getOpposite();
		// This is the cell just beyond column 1, on the side away from the pocket. Only a closed,
		// stage-0 gate whose column 0 touches here with the same pocket is flipped, so a moving or
		// open leaf is left alone.
		BlockPos against = cell(root, state, 1, 0).relative(away);
		BlockState other = level.getBlockState(against);
		if (other.is(this) && other.getValue(AXIS) == state.getValue(AXIS) && other.getValue(SECTION) == 0
				&& other.getValue(POCKET) == state.getValue(POCKET) && other.getValue(COLUMN) == 0
				&& other.getValue(STAGE) == 0 && !other.getValue(OPEN)) {
			// Positions are gathered from the unflipped state first, because flipping swaps POCKET
			// and COLUMN and so changes what root and cell would compute.
			BlockPos otherRoot = root(against, other);
			ArrayList<BlockPos> cells = new ArrayList<>();
			for (int y = 0; y < HEIGHT; y++)
				for (int c = 0; c < WIDTH; c++)
					cells.add(cell(otherRoot, other, c, y));
			for (BlockPos at : cells) {
				BlockState s = level.getBlockState(at);
				// UPDATE_KNOWN_SHAPE keeps neighbours from running updateShape against
				// half-flipped cells, where the part checks would fail and break the gate.
				if (s.is(this))
					level.setBlock(at, s.setValue(POCKET, s.getValue(POCKET).other()).setValue(COLUMN, 1 - s.getValue(COLUMN)), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
			}
		}
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		// The gate needs no support; its cells stay together through updateShape instead.
		return true;
	}

	/**
	 * True when `other` is the cell of the same gate at the given column and section, with the
	 * same block, axis and pocket.
	 */
	private boolean part(BlockState other, BlockState state, int column, int section) {
		return other.is(this) && other.getValue(AXIS) == state.getValue(AXIS)
				&& other.getValue(POCKET) == state.getValue(POCKET)
				&& other.getValue(COLUMN) == column && other.getValue(SECTION) == section;
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
			BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		// Only the neighbour in `direction` is checked, and only where the grid expects a cell. A
		// missing or mismatched part turns this cell to air, which then reaches the next cells.
		int sec = state.getValue(SECTION), col = state.getValue(COLUMN);
		Direction pocket = pocketDir(state);
		boolean ok = true;
		if (direction == Direction.DOWN && sec > 0)
			ok = part(neighbour, state, col, sec - 1);
		else if (direction == Direction.UP && sec < HEIGHT - 1)
			ok = part(neighbour, state, col, sec + 1);
		// Column 1 lies away from the pocket, column 0 toward it.
		else if (direction == pocket.getOpposite() && col < WIDTH - 1)
			ok = part(neighbour, state, col + 1, sec);
		else if (direction == pocket && col > 0)
			ok = part(neighbour, state, col - 1, sec);
		return ok ? state : Blocks.AIR.defaultBlockState();
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// Breaking a non-root cell breaks the root, which drops items unless the player is in
		// creative mode; the other cells then fall away through updateShape.
		if (!level.isClientSide() && (state.getValue(SECTION) != 0 || state.getValue(COLUMN) != 0)) {
			BlockPos root = root(pos, state);
			if (level.getBlockState(root).is(this))
				level.destroyBlock(root, !player.isCreative(), player);
		}
		return super.playerWillDestroy(level, pos, state, player);
	}

	/** The root of this gate, plus the root of a paired gate beyond it if there is one. */
	public List<BlockPos> leaves(LevelReader level, BlockPos root, BlockState rootState) {
		ArrayList<BlockPos> out = new ArrayList<>();
		out.add(root);
		Direction away = pocketDir(rootState).getOpposite();
		// A mate is a gate whose column-1 bottom cell touches ours from the far side and whose
		// pocket points the other way, the layout that placement produces.
		BlockPos mate = cell(root, rootState, 1, 0).relative(away);
		BlockState m = level.getBlockState(mate);
		if (m.is(this) && m.getValue(AXIS) == rootState.getValue(AXIS) && m.getValue(POCKET) == rootState.getValue(POCKET).other()
				&& m.getValue(COLUMN) == 1 && m.getValue(SECTION) == 0)
			out.add(root(mate, m));
		return out;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (level.isClientSide())
			return InteractionResult.SUCCESS;
		// Any cell can be used, but the action is driven from the root; PASS is returned if the
		// root is gone.
		BlockPos root = root(pos, state);
		BlockState rootState = level.getBlockState(root);
		if (!rootState.is(this))
			return InteractionResult.PASS;
		// The new value comes from this root alone and is written to every cell of both leaves, so
		// a mate is brought in line even if it differed.
		boolean open = !rootState.getValue(OPEN);
		for (BlockPos leaf : leaves(level, root, rootState)) {
			BlockState leafState = level.getBlockState(leaf);
			for (int y = 0; y < HEIGHT; y++)
				for (int c = 0; c < WIDTH; c++) {
					BlockPos at = cell(leaf, leafState, c, y);
					BlockState s = level.getBlockState(at);
					if (s.is(this)) {
						level.setBlock(at, s.setValue(OPEN, open), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
						// The first STAGE step runs one tick later; after that, tick reschedules
						// itself.
						level.scheduleTick(at, this, 1);
					}
				}
		}
		level.playSound(null, root, open ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.6f, 0.55f);
		level.gameEvent(player, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, root);
		return InteractionResult.SUCCESS;
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// Moves STAGE one step every 2 ticks until it reaches the target. Example: opening from 0
		// needs 7 steps, the last one 1 + 6 × 2 = 13 ticks after use. Toggling midway reverses the
		// direction from the current stage.
		int stage = state.getValue(STAGE);
		int target = state.getValue(OPEN) ? OPEN_STAGE : 0;
		if (stage == target)
			return;
		int next = stage + (target > stage ? 1 : -1);
		level.setBlock(pos, state.setValue(STAGE, next), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		if (next != target)
			level.scheduleTick(pos, this, 2);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// Only the pocket direction turns; COLUMN and SECTION are measured from it, so they stay
		// as they are.
		return withPocket(state, rotation.rotate(pocketDir(state)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// As in rotate, only the pocket direction is mapped.
		return withPocket(state, mirror.mirror(pocketDir(state)));
	}
}
