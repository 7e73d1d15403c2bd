/*
 * Furniture block that records, in four boolean state properties, which horizontal neighbours it
 * joins, and looks up a collision shape from a table of all 16 combinations. The shapes are built
 * once from the design, which is asked for each named side whether it is connected. On placement
 * and on every neighbour update, connect recomputes all four sides: it joins the same block,
 * certain council-table pieces by design id, and any design listed in the design's joins. Rotation
 * and mirroring move the side values along with the block, and designs with seats seat the player
 * on a plain use.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A furniture block that connects to matching horizontal neighbours.
 *
 * The connections are carried in the blockstate and the matching shape is
 * built for every combination up front.
 */
public class ConnectedFurnitureBlock extends Block {
	public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
	public static final BooleanProperty EAST = BlockStateProperties.EAST;
	public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
	public static final BooleanProperty WEST = BlockStateProperties.WEST;

	public static final Map<Direction, BooleanProperty> SIDES = Map.of(Direction.NORTH, NORTH, Direction.EAST, EAST, Direction.SOUTH, SOUTH, Direction.WEST, WEST);

	/**
	 * The block is serialised by its design id and rebuilt through FurnitureDesign.get.
	 */
	public static final MapCodec<ConnectedFurnitureBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()), propertiesCodec()).apply(instance, (id, p) -> new ConnectedFurnitureBlock(FurnitureDesign.get(id), p)));

	protected final FurnitureDesign design;
	/**
	 * Indexed by the 4-bit side mask from mask(), so entries 0 to 15 cover every combination.
	 */
	private final VoxelShape[] shapes = new VoxelShape[16];

	public ConnectedFurnitureBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(properties);
		this.design = design;
		registerDefaultState(stateDefinition.any().setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false).setValue(WEST, false));
		for (int mask = 0; mask < 16; mask++) {
			final int bits = mask;
			// The design is asked about each side by name; a name that is not a direction reads as
			// unconnected. For mask 5 (north 1 + south 4), only north and south count as joined.
			shapes[mask] = design.shape(null, null, name -> {
				Direction d = Direction.byName(name);
				return d != null && (bits & bit(d)) != 0;
			});
		}
	}

	public FurnitureDesign design() {
		return design;
	}

	private static int bit(Direction direction) {
		return switch (direction) {
			case NORTH -> 1;
			case EAST -> 2;
			case SOUTH -> 4;
			case WEST -> 8;
			// Up and down add nothing to a mask.
			default -> 0;
		};
	}

	/**
	 * For a state with north and west true, this gives 1 | 8 = 9, so shapes[9] is used.
	 */
	private static int mask(BlockState state) {
		int bits = 0;
		for (var side : SIDES.entrySet())
			if (state.getValue(side.getValue()))
				bits |= bit(side.getKey());
		return bits;
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(NORTH, EAST, SOUTH, WEST);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return shapes[mask(state)];
	}

	/** Does the block at {@code at} connect to this one? */
	protected boolean joins(LevelReader level, BlockPos at) {
		BlockState adjacent = level.getBlockState(at);
		if (adjacent.is(this)) return true;
		// Other furniture only joins when the design's join list names that block's design id.
		if (!design.joins().isEmpty()) {
			if (adjacent.getBlock() instanceof FacingFurnitureBlock f && design.joins().contains(f.design().id()))
				return true;
			if (adjacent.getBlock() instanceof ConnectedFurnitureBlock c && design.joins().contains(c.design().id()))
				return true;
		}
		return false;
	}

	protected BlockState connect(BlockState state, LevelReader level, BlockPos pos) {
		for (var side : SIDES.entrySet()) {
			BlockState adjacent = level.getBlockState(pos.relative(side.getKey()));
			// A square council table also connects towards a round-end piece of the multi-block
			// table.
			boolean cap = design.id().equals("las_noches_council_table_square") && adjacent.getBlock() instanceof MultiFurnitureBlock m && m.design().id().equals("las_noches_council_table_round_end");
			// For the v2 square table, a v2 round end or v2 centre beside it counts as connected.
			if (design.id().equals("las_noches_v2_council_table_square") && adjacent.getBlock() instanceof FacingFurnitureBlock f)
				cap = f.design().id().equals("las_noches_v2_council_table_round_end") || f.design().id().equals("las_noches_v2_council_table_center");
			if (!design.joins().isEmpty()) {
				if (adjacent.getBlock() instanceof FacingFurnitureBlock f && design.joins().contains(f.design().id())) cap = true;
				if (adjacent.getBlock() instanceof ConnectedFurnitureBlock c && design.joins().contains(c.design().id())) cap = true;
			}
			// Each side is written fresh, so a neighbour that has gone away clears its connection.
			state = state.setValue(side.getValue(), adjacent.is(this) || cap);
		}
		return state;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// On a design with seats, a use without sneaking seats the player on the server; a
		// sneaking use falls through to the default behaviour.
		if (!design.seats().isEmpty() && !player.isSecondaryUseActive()) {
			if (!level.isClientSide())
				FurnitureSeats.seat(player, level, pos, hit.getLocation());
			return InteractionResult.SUCCESS;
		}
		return super.useWithoutItem(state, level, pos, player, hit);
	}

	@Override
	@Nullable
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		return connect(defaultBlockState(), context.getLevel(), context.getClickedPos());
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		// The block needs no support, so it is never broken for lack of one.
		return true;
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		// All four sides are rechecked, not only the side that changed.
		return connect(state, level, pos);
	}

	/** Drop the faces that lie against a neighbour of the same block. */
	@Override
	protected boolean skipRendering(BlockState state, BlockState adjacent, Direction direction) {
		// Only horizontal faces against the same block are hidden; faces against joined blocks of
		// other designs still render.
		return (direction.getAxis().isHorizontal() && adjacent.is(this)) || super.skipRendering(state, adjacent, direction);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		BlockState result = state;
		for (var side : SIDES.entrySet())
			result = result.setValue(SIDES.get(rotation.rotate(side.getKey())), state.getValue(side.getValue()));
		return result;
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		BlockState result = state;
		for (var side : SIDES.entrySet())
			result = result.setValue(SIDES.get(mirror.mirror(side.getKey())), state.getValue(side.getValue()));
		return result;
	}
}
