package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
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
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A parapet cap that joins neighbouring caps of the same block and cuts its corners
 * where an open side meets a diagonal cap resting on a block.
 */
public final class ParapetCapBlock extends Block {
	/** What the cap rests on: a wall or any other block. */
	public static final EnumProperty<Seat> SEAT = EnumProperty.create("seat", Seat.class);

	/** Which sides join a neighbouring cap, and which corners are cut. */
	public static final EnumProperty<Shape> SHAPE = EnumProperty.create("shape", Shape.class);

	/**
	 * Only the design id is stored; decoding looks the design up again by id through
	 * FurnitureDesign.get.
	 */
	public static final MapCodec<ParapetCapBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			Codec.STRING.fieldOf("design").forGetter(block -> block.design.id()),
			propertiesCodec()).apply(instance, (design, properties) -> new ParapetCapBlock(FurnitureDesign.get(design), properties)));

	/**
	 * Index i here is bit i of Shape.arms, so a cap to the north and one to the west give arms
	 * 0b1001, the shape NW.
	 */
	private static final Direction[] NESW = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

	private final FurnitureDesign design;
	private final ShapeTable shapes;

	public ParapetCapBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(properties);
		this.design = design;
		// A fresh cap rests on a block with no arms and no cuts until fitted sets both values.
		registerDefaultState(stateDefinition.any().setValue(SEAT, Seat.BLOCK).setValue(SHAPE, Shape.O));
		// Built once per block; getShape only looks a shape up by state.
		this.shapes = ShapeTable.of(design.id(), this);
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
		builder.add(SEAT, SHAPE);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return shapes.shape(state);
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		// The cap never breaks for lack of support; the block below only decides the seat.
		return true;
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		// Read the real neighbours rather than per-side blockstate properties, so
		// placement matches updateShape's maintenance bit for bit.
		return fitted(defaultBlockState(), context.getLevel(), context.getClickedPos());
	}

	/**
	 * A cap on a wall block (or anything tagged as a wall) sits on a wall; anything
	 * else counts as a block.
	 */
	public static Seat seatOn(BlockState below) {
		return below.getBlock() instanceof WallBlock || below.is(BlockTags.WALLS) ? Seat.WALL : Seat.BLOCK;
	}

	/**
	 * What a cap should be here: its seat, its arms towards neighbours that are caps
	 * too, and its cut corners. Placement and neighbour updates both go through here.
	 */
	public BlockState fitted(BlockState state, BlockGetter level, BlockPos pos) {
		int arms = 0;
		int cuts = 0;
		for (int i = 0; i < 4; i++) {
			// Only caps of this very block join, so caps of other designs leave the side open.
			if (level.getBlockState(pos.relative(NESW[i])).is(this))
				arms |= 1 << i;
		}
		// A corner is cut where the east or west side is open and the diagonal cap
		// beyond it rests on a block.
		Direction[] sides = {Direction.EAST, Direction.WEST};
		Direction[] ends = {Direction.NORTH, Direction.SOUTH};
		for (int s = 0; s < 2; s++) {
			// East is arm bit 0b0010 and west is 0b1000. A joined side gets no corner cuts, which
			// is why every result of fitted has a Shape entry.
			if ((arms & (s == 0 ? 0b0010 : 0b1000)) != 0)
				continue; // no open side to turn
			for (int e = 0; e < 2; e++) {
				// With s = 0 and e = 1 this is the south-east cell, and a cut there sets bit 2 * 0
				// + 1, the es corner 0b0010.
				BlockState diag = level.getBlockState(pos.relative(sides[s]).relative(ends[e]));
				// Reading SEAT is valid here because diag is known to be this block.
				if (diag.is(this) && diag.getValue(SEAT) == Seat.BLOCK)
					cuts |= 1 << (2 * s + e);
			}
		}
		// The seat follows only the block directly below.
		return state.setValue(SEAT, seatOn(level.getBlockState(pos.below())))
				.setValue(SHAPE, Shape.of(arms, cuts));
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		Shape shape = state.getValue(SHAPE);
		int turns = switch (rotation) {
		case NONE -> 0;
		case CLOCKWISE_90 -> 1;
		case CLOCKWISE_180 -> 2;
		case COUNTERCLOCKWISE_90 -> 3;
		};
		// This return also keeps the cuts for NONE; without it they would be cleared, since they
		// survive only when turns is 2.
		if (turns == 0)
			return state;
		// A clockwise quarter turn moves each bit one place up and wraps west into north. NE
		// 0b0011 becomes ES 0b0110, and a half turn makes it SW 0b1100.
		int arms = ((shape.arms << turns) | (shape.arms >> (4 - turns))) & 0b1111;
		// Cuts are carried over only for a half turn; quarter turns drop them.
		int cuts = turns == 2
				? ((shape.cuts & 1) << 3) | ((shape.cuts & 2) << 1) | ((shape.cuts & 4) >> 1) | ((shape.cuts & 8) >> 3)
				: 0;
		// A half turn maps en to ws and es to wn, so cuts 0b0001 become 0b1000. East and west arms
		// swap as well, so the cuts still sit on an open side.
		return state.setValue(SHAPE, fit(arms, cuts));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// Swaps the mirrored arms and corner cuts; fit falls back to no cuts where the
		// result has no shape.
		Shape shape = state.getValue(SHAPE);
		// FRONT_BACK swaps east and west, and LEFT_RIGHT swaps north and south. Under FRONT_BACK
		// en trades with wn and es with ws, so E_WN (0b0010, 0b0100) becomes W_EN (0b1000,
		// 0b0001).
		return switch (mirror) {
		case NONE -> state;
		case FRONT_BACK -> state.setValue(SHAPE, fit(
				(shape.arms & 0b0101) | ((shape.arms & 0b0010) << 2) | ((shape.arms & 0b1000) >> 2),
				((shape.cuts & 1) << 2) | ((shape.cuts & 4) >> 2) | ((shape.cuts & 2) << 2) | ((shape.cuts & 8) >> 2)));
		case LEFT_RIGHT -> state.setValue(SHAPE, fit(
				(shape.arms & 0b1010) | ((shape.arms & 1) << 2) | ((shape.arms & 4) >> 2),
				((shape.cuts & 1) << 1) | ((shape.cuts & 2) >> 1) | ((shape.cuts & 4) << 1) | ((shape.cuts & 8) >> 1)));
		};
	}

	/**
	 * Never null, because every arms nibble from 0 to 15 has a shape without cuts.
	 */
	private static Shape fit(int arms, int cuts) {
		Shape shape = Shape.of(arms, cuts);
		return shape != null ? shape : Shape.of(arms, 0);
	}

	/** Refits the cap on every neighbour change except from above. */
	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
			Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		// Ignoring UP loses nothing, because fitted reads only the four sides, the diagonals and
		// the block below.
		return direction == Direction.UP ? state : fitted(state, level, pos);
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
		// Diagonal caps read only whether this cell is a cap and what its seat is, so a change of
		// SHAPE alone does not refit them.
		super.onPlace(state, level, pos, old, moved);
		// Diagonal caps get no shape update, so refit them when this cap appears or
		// its seat changes.
		if (!old.is(this) || old.getValue(SEAT) != state.getValue(SEAT))
			refitDiagonals(level, pos);
	}

	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
		// Runs on the server only. The removed cap no longer counts, so cuts made against it are
		// undone.
		super.affectNeighborsAfterRemoval(state, level, pos, moved);
		// Diagonal caps may have had corners cut against this one.
		refitDiagonals(level, pos);
	}

	private void refitDiagonals(Level level, BlockPos pos) {
		// These are the four diagonal cells on the same level, with dx and dz each -1 or 1.
		for (int dx = -1; dx <= 1; dx += 2)
			for (int dz = -1; dz <= 1; dz += 2) {
				BlockPos at = pos.offset(dx, 0, dz);
				BlockState s = level.getBlockState(at);
				if (s.is(this)) {
					BlockState next = fitted(s, level, at);
					// Block states are shared instances, so identity shows whether the refit
					// changed anything. Unchanged caps are not rewritten and cause no further
					// updates.
					if (next != s)
						level.setBlock(at, next, Block.UPDATE_ALL);
				}
			}
	}

	/**
	 * The serialized names are stored in block states, so renaming one changes saved data.
	 */
	public enum Seat implements StringRepresentable {
		BLOCK("block"), WALL("wall");

		private final String name;

		Seat(String name) {
			this.name = name;
		}

		@Override
		public String getSerializedName() {
			return name;
		}
	}

	/**
	 * Every valid combination of arms and corner cuts, keyed by the two nibbles so a
	 * state is found without a loop.
	 */
	public enum Shape implements StringRepresentable {
		/**
		 * There are 100 shapes. East cuts (en, es) exist only without an east arm and west cuts
		 * (wn, ws) only without a west arm, so four arms give 1 shape and no arms give 16.
		 */
		O("o", 0b0000, 0b0000),
		O_WS("o_ws", 0b0000, 0b1000),
		O_WN("o_wn", 0b0000, 0b0100),
		O_WN_WS("o_wn_ws", 0b0000, 0b1100),
		O_ES("o_es", 0b0000, 0b0010),
		O_ES_WS("o_es_ws", 0b0000, 0b1010),
		O_ES_WN("o_es_wn", 0b0000, 0b0110),
		O_ES_WN_WS("o_es_wn_ws", 0b0000, 0b1110),
		O_EN("o_en", 0b0000, 0b0001),
		O_EN_WS("o_en_ws", 0b0000, 0b1001),
		O_EN_WN("o_en_wn", 0b0000, 0b0101),
		O_EN_WN_WS("o_en_wn_ws", 0b0000, 0b1101),
		O_EN_ES("o_en_es", 0b0000, 0b0011),
		O_EN_ES_WS("o_en_es_ws", 0b0000, 0b1011),
		O_EN_ES_WN("o_en_es_wn", 0b0000, 0b0111),
		O_EN_ES_WN_WS("o_en_es_wn_ws", 0b0000, 0b1111),
		W("w", 0b1000, 0b0000),
		W_ES("w_es", 0b1000, 0b0010),
		W_EN("w_en", 0b1000, 0b0001),
		W_EN_ES("w_en_es", 0b1000, 0b0011),
		S("s", 0b0100, 0b0000),
		S_WS("s_ws", 0b0100, 0b1000),
		S_WN("s_wn", 0b0100, 0b0100),
		S_WN_WS("s_wn_ws", 0b0100, 0b1100),
		S_ES("s_es", 0b0100, 0b0010),
		S_ES_WS("s_es_ws", 0b0100, 0b1010),
		S_ES_WN("s_es_wn", 0b0100, 0b0110),
		S_ES_WN_WS("s_es_wn_ws", 0b0100, 0b1110),
		S_EN("s_en", 0b0100, 0b0001),
		S_EN_WS("s_en_ws", 0b0100, 0b1001),
		S_EN_WN("s_en_wn", 0b0100, 0b0101),
		S_EN_WN_WS("s_en_wn_ws", 0b0100, 0b1101),
		S_EN_ES("s_en_es", 0b0100, 0b0011),
		S_EN_ES_WS("s_en_es_ws", 0b0100, 0b1011),
		S_EN_ES_WN("s_en_es_wn", 0b0100, 0b0111),
		S_EN_ES_WN_WS("s_en_es_wn_ws", 0b0100, 0b1111),
		SW("sw", 0b1100, 0b0000),
		SW_ES("sw_es", 0b1100, 0b0010),
		SW_EN("sw_en", 0b1100, 0b0001),
		SW_EN_ES("sw_en_es", 0b1100, 0b0011),
		E("e", 0b0010, 0b0000),
		E_WS("e_ws", 0b0010, 0b1000),
		E_WN("e_wn", 0b0010, 0b0100),
		E_WN_WS("e_wn_ws", 0b0010, 0b1100),
		EW("ew", 0b1010, 0b0000),
		ES("es", 0b0110, 0b0000),
		ES_WS("es_ws", 0b0110, 0b1000),
		ES_WN("es_wn", 0b0110, 0b0100),
		ES_WN_WS("es_wn_ws", 0b0110, 0b1100),
		ESW("esw", 0b1110, 0b0000),
		N("n", 0b0001, 0b0000),
		N_WS("n_ws", 0b0001, 0b1000),
		N_WN("n_wn", 0b0001, 0b0100),
		N_WN_WS("n_wn_ws", 0b0001, 0b1100),
		N_ES("n_es", 0b0001, 0b0010),
		N_ES_WS("n_es_ws", 0b0001, 0b1010),
		N_ES_WN("n_es_wn", 0b0001, 0b0110),
		N_ES_WN_WS("n_es_wn_ws", 0b0001, 0b1110),
		N_EN("n_en", 0b0001, 0b0001),
		N_EN_WS("n_en_ws", 0b0001, 0b1001),
		N_EN_WN("n_en_wn", 0b0001, 0b0101),
		N_EN_WN_WS("n_en_wn_ws", 0b0001, 0b1101),
		N_EN_ES("n_en_es", 0b0001, 0b0011),
		N_EN_ES_WS("n_en_es_ws", 0b0001, 0b1011),
		N_EN_ES_WN("n_en_es_wn", 0b0001, 0b0111),
		N_EN_ES_WN_WS("n_en_es_wn_ws", 0b0001, 0b1111),
		NW("nw", 0b1001, 0b0000),
		NW_ES("nw_es", 0b1001, 0b0010),
		NW_EN("nw_en", 0b1001, 0b0001),
		NW_EN_ES("nw_en_es", 0b1001, 0b0011),
		NS("ns", 0b0101, 0b0000),
		NS_WS("ns_ws", 0b0101, 0b1000),
		NS_WN("ns_wn", 0b0101, 0b0100),
		NS_WN_WS("ns_wn_ws", 0b0101, 0b1100),
		NS_ES("ns_es", 0b0101, 0b0010),
		NS_ES_WS("ns_es_ws", 0b0101, 0b1010),
		NS_ES_WN("ns_es_wn", 0b0101, 0b0110),
		NS_ES_WN_WS("ns_es_wn_ws", 0b0101, 0b1110),
		NS_EN("ns_en", 0b0101, 0b0001),
		NS_EN_WS("ns_en_ws", 0b0101, 0b1001),
		NS_EN_WN("ns_en_wn", 0b0101, 0b0101),
		NS_EN_WN_WS("ns_en_wn_ws", 0b0101, 0b1101),
		NS_EN_ES("ns_en_es", 0b0101, 0b0011),
		NS_EN_ES_WS("ns_en_es_ws", 0b0101, 0b1011),
		NS_EN_ES_WN("ns_en_es_wn", 0b0101, 0b0111),
		NS_EN_ES_WN_WS("ns_en_es_wn_ws", 0b0101, 0b1111),
		NSW("nsw", 0b1101, 0b0000),
		NSW_ES("nsw_es", 0b1101, 0b0010),
		NSW_EN("nsw_en", 0b1101, 0b0001),
		NSW_EN_ES("nsw_en_es", 0b1101, 0b0011),
		NE("ne", 0b0011, 0b0000),
		NE_WS("ne_ws", 0b0011, 0b1000),
		NE_WN("ne_wn", 0b0011, 0b0100),
		NE_WN_WS("ne_wn_ws", 0b0011, 0b1100),
		NEW("new", 0b1011, 0b0000),
		NES("nes", 0b0111, 0b0000),
		NES_WS("nes_ws", 0b0111, 0b1000),
		NES_WN("nes_wn", 0b0111, 0b0100),
		NES_WN_WS("nes_wn_ws", 0b0111, 0b1100),
		NESW("nesw", 0b1111, 0b0000);

		/**
		 * 16 arm values times 16 cut values; keys with no listed shape stay null.
		 */
		private static final Shape[] BY_KEY = new Shape[256];

		static {
			for (Shape s : values())
				BY_KEY[(s.arms << 4) | s.cuts] = s;
		}

		private final String name;
		/** Bit per joined side: north, east, south, west. */
		public final int arms;
		/** Bit per cut corner: en, es, wn, ws. */
		public final int cuts;

		Shape(String name, int arms, int cuts) {
			this.name = name;
			this.arms = arms;
			this.cuts = cuts;
		}

		@Override
		public String getSerializedName() {
			return name;
		}

		/** Null where the two nibbles name no shape. */
		public static @Nullable Shape of(int arms, int cuts) {
			// Both values must be in 0 to 15. Arms 0b0101 with cuts 0b0010 give key 82, NS_ES,
			// while larger values run past the array or into another shape's slot.
			return BY_KEY[(arms << 4) | cuts];
		}
	}
}
