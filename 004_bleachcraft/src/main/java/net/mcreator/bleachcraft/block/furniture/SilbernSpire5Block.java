/*
 * Builds a 91-block stepped spire on a 5×5 footprint, seven cells tall, where each cell's state
 * records its column (PART) and height band (SECTION) relative to the base centre. Part.top
 * decides how high each column reaches, and used, cells, footprint and the placement and removal
 * code all walk the same section-then-part order through it. Placing the base centre checks every
 * other cell and then fills them. Removing any cell clears the rest, with drops coming only from
 * the base. Collision outlines for every state are computed once in the constructor from a linear
 * taper and looked up per state.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A five-by-five spire of seven sections, tapering to a single core at the tip.
 */
public final class SilbernSpire5Block extends Block implements LightOnlyOcclusion, PlacementFootprint {

	/** Horizontal grid of the footprint, origin at the center. */
	public enum Part implements StringRepresentable {
		X0Z0, X1Z0, X2Z0, X3Z0, X4Z0,
		X0Z1, X1Z1, X2Z1, X3Z1, X4Z1,
		X0Z2, X1Z2, X2Z2, X3Z2, X4Z2,
		X0Z3, X1Z3, X2Z3, X3Z3, X4Z3,
		X0Z4, X1Z4, X2Z4, X3Z4, X4Z4;

		/**
		 * Row-major offsets from the centre: X0Z0 is (-2,-2), X2Z2 is (0,0) and X4Z3 is (2,1).
		 */
		public final int dx = ordinal() % 5 - 2;
		public final int dz = ordinal() / 5 - 2;

		@Override
		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}

		static Part at(int dx, int dz) {
			// Inverse of dx/dz, for example at(1,-2) gives index 3, X3Z0; both arguments must stay
			// in -2..2, which rotation and mirroring keep because they only swap or negate
			// offsets.
			return values()[(dz + 2) * 5 + dx + 2];
		}

		/** Topmost section index this column reaches. */
		int top() {
			int hi = Math.max(Math.abs(dx), Math.abs(dz));
			int lo = Math.min(Math.abs(dx), Math.abs(dz));
			// The centre reaches TIP (6), the four side neighbours reach 5, and the diagonals
			// reach 4. The outer ring reaches 2, except its corners, which stop at BASE (0). That
			// gives 7+24+20+36+4 = 91 cells.
			return hi == 0 ? 6 : hi == 1 ? lo == 0 ? 5 : 4 : lo == 2 ? 0 : 2;
		}
	}

	/** Height band, bottom up. */
	public enum Section implements StringRepresentable {
		BASE,
		LOWER,
		LOWER_2,
		MIDDLE,
		UPPER,
		UPPER_2,
		TIP;

		@Override
		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
	public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);

	public static final MapCodec<SilbernSpire5Block> CODEC = simpleCodec(SilbernSpire5Block::new);

	static final double A0 = 38.0;
	static final double HEIGHT = 112.0;
	static final double DRIP_A = 39.0;
	static final double DRIP_H = 1.5;
	static final double CENTRE = 40.0;
	/**
	 * Identity keys work because block states are single shared instances. All 175 PART×SECTION
	 * combinations get an entry, and unused ones map to an empty shape.
	 */
	private final Map<BlockState, VoxelShape> shapes = new IdentityHashMap<>();

	public SilbernSpire5Block(Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(PART, Part.X2Z2).setValue(SECTION, Section.BASE));
		for (BlockState state : stateDefinition.getPossibleStates())
			shapes.put(state, outline(state.getValue(PART), state.getValue(SECTION)));
	}

	/** Cell (part, section) is in the shape iff section ≤ top(part). */
	public static boolean used(Part part, Section section) {
		return section.ordinal() <= part.top();
	}

	public static List<BlockPos> cells(BlockPos root) {
		ArrayList<BlockPos> out = new ArrayList<>();
		for (Section section : Section.values())
			for (Part part : Part.values())
				if (used(part, section))
					out.add(root.offset(part.dx, section.ordinal(), part.dz));
		return out;
	}

	static BlockPos root(BlockPos pos, BlockState state) {
		Part part = state.getValue(PART);
		// Undoes the cell's own offset, so every cell of one spire resolves to the same
		// base-centre position.
		return pos.offset(-part.dx, -state.getValue(SECTION).ordinal(), -part.dz);
	}

	/** This cell's slice of the tapering stack, cut in four 4-pixel steps. */
	static VoxelShape outline(Part part, Section section) {
		if (!used(part, section)) return Shapes.empty();
		VoxelShape out = Shapes.empty();
		double ox = (part.dx + 2) * 16;
		double oy = section.ordinal() * 16;
		double oz = (part.dz + 2) * 16;
		for (int k = 0; k < 4; k++) {
			double y = oy + 4 * k;
			// Pixel coordinates span the whole 80-wide spire, centred at 40. Only the very first
			// slice (y=0) uses the wider 39. At y=4 the radius is 38×(1−4/112) ≈ 36.6, so the
			// square spans about 3.4..76.6 before it is clipped to this cell's 16-pixel range.
			double r = y < DRIP_H ? DRIP_A : A0 * (1 - y / HEIGHT);
			double x0 = Math.max(ox, CENTRE - r);
			double x1 = Math.min(ox + 16, CENTRE + r);
			double z0 = Math.max(oz, CENTRE - r);
			double z1 = Math.min(oz + 16, CENTRE + r);
			// Slices that clip to nothing or to a sliver are dropped, so upper slices of outer
			// columns can be empty.
			if (x1 - x0 > 0.01 && z1 - z0 > 0.01)
				out = FurnitureDesign.or(out, box(x0 - ox, 4 * k, z0 - oz, x1 - ox, 4 * k + 4, z1 - oz));
		}
		return out.optimize();
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(PART, SECTION);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return shapes.get(state);
	}

	@Override
	protected boolean useShapeForLightOcclusion(BlockState state) {
		return true;
	}

	/** Occludes nothing here; light blocking comes from {@link #lightFace}. */
	@Override
	protected VoxelShape getOcclusionShape(BlockState state) {
		return Shapes.empty();
	}

	/** Only the underside of the base section blocks light. */
	@Override
	public VoxelShape lightFace(BlockState state, Direction side) {
		return side == Direction.DOWN && state.getValue(SECTION) == Section.BASE ? Shapes.block() : Shapes.empty();
	}

	@Override
	protected boolean propagatesSkylightDown(BlockState state) {
		return false;
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	/** All-or-nothing: every other cell of the spire must be inside the world and replaceable. */
	@Override
	@Nullable
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		Level level = context.getLevel();
		for (BlockPos at : cells(context.getClickedPos())) {
			// The clicked cell becomes the base centre and is skipped; any other cell above the
			// build limit or not replaceable refuses placement.
			if (!at.equals(context.getClickedPos())
					&& (level.isOutsideBuildHeight(at)
					|| !level.getBlockState(at).canBeReplaced(context))) return null;
		}
		return defaultBlockState();
	}

	/** Every cell the spire will occupy, with its state. */
	@Override
	public List<PlacementFootprint.Cell> footprint(BlockPlaceContext context, BlockState placed) {
		ArrayList<PlacementFootprint.Cell> out = new ArrayList<>();
		BlockPos root = context.getClickedPos();
		for (Section section : Section.values())
			for (Part part : Part.values())
				if (used(part, section))
					out.add(new PlacementFootprint.Cell(root.offset(part.dx, section.ordinal(), part.dz),
							defaultBlockState().setValue(PART, part).setValue(SECTION, section)));
		return out;
	}

	@Override
	public BlockState blockedState(BlockPlaceContext context) {
		return defaultBlockState();
	}

	/** The placed base builds the rest of the spire, or breaks again if any cell is blocked. */
	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity entity, ItemStack item) {
		// Only the base centre builds the spire, so the cells it places do not start further
		// builds.
		if (state.getValue(PART) != Part.X2Z2 || state.getValue(SECTION) != Section.BASE) return;
		for (BlockPos at : cells(pos))
			if (!at.equals(pos) && !level.getBlockState(at).canBeReplaced()) {
				// The check is repeated here without the placement context; if anything is
				// blocked, the just-placed base breaks and drops.
				level.destroyBlock(pos, true);
				return;
			}
		for (Section section : Section.values())
			for (Part part : Part.values())
				if (used(part, section) && (part != Part.X2Z2 || section != Section.BASE))
					level.setBlock(pos.offset(part.dx, section.ordinal(), part.dz),
							defaultBlockState().setValue(PART, part).setValue(SECTION, section), Block.UPDATE_ALL);
	}

	/**
	 * Set while a spire is being cleared, so the removal callbacks fired for cells this code sets
	 * to air return at once instead of starting nested clears.
	 */
	private static final ThreadLocal<Boolean> CLEARING = ThreadLocal.withInitial(() -> false);

	/** Removing any cell clears the rest of the spire; the base is destroyed with drops. */
	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
		super.affectNeighborsAfterRemoval(state, level, pos, moved);
		// The state is also skipped when the position still holds this block, for example after a
		// state change rather than a removal.
		if (CLEARING.get() || level.getBlockState(pos).is(this)) return;
		BlockPos root = root(pos, state);
		CLEARING.set(true);
		try {
			for (Section section : Section.values())
				for (Part part : Part.values()) {
					if (!used(part, section)) continue;
					BlockPos at = root.offset(part.dx, section.ordinal(), part.dz);
					if (at.equals(pos)) continue;
					BlockState other = level.getBlockState(at);
					// Positions holding a different block, or a cell of another spire with a
					// mismatched part or section, are left alone.
					if (!other.is(this) || other.getValue(PART) != part || other.getValue(SECTION) != section) continue;
					// Only the base drops, so the item comes back once.
					if (part == Part.X2Z2 && section == Section.BASE) level.destroyBlock(at, true);
					else level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
				}
		} finally {
			CLEARING.set(false);
		}
	}

	/** Breaking any other cell breaks the base, which drops only outside creative. */
	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		if (!level.isClientSide() && (state.getValue(PART) != Part.X2Z2 || state.getValue(SECTION) != Section.BASE)) {
			BlockPos root = root(pos, state);
			BlockState at = level.getBlockState(root);
			// Breaking the base triggers affectNeighborsAfterRemoval, which clears the remaining
			// cells.
			if (at.is(this) && at.getValue(PART) == Part.X2Z2 && at.getValue(SECTION) == Section.BASE)
				level.destroyBlock(root, !player.isCreative());
		}
		return super.playerWillDestroy(level, pos, state, player);
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		return true;
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		Part part = state.getValue(PART);
		int dx = part.dx;
		int dz = part.dz;
		for (int i = 0; i < switch (rotation) {
			case CLOCKWISE_90 -> 1;
			case CLOCKWISE_180 -> 2;
			case COUNTERCLOCKWISE_90 -> 3;
			default -> 0;
		}; i++) {
			// Each quarter turn maps (dx,dz) to (-dz,dx): X4Z2 (2,0) turned clockwise becomes
			// (0,2), X2Z4. SECTION is unchanged.
			int rx = -dz;
			dz = dx;
			dx = rx;
		}
		return state.setValue(PART, Part.at(dx, dz));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		Part part = state.getValue(PART);
		return switch (mirror) {
			// LEFT_RIGHT negates dz and FRONT_BACK negates dx; for example, X1Z0 (-1,-2) mirrored
			// LEFT_RIGHT becomes X1Z4.
			case LEFT_RIGHT -> state.setValue(PART, Part.at(part.dx, -part.dz));
			case FRONT_BACK -> state.setValue(PART, Part.at(-part.dx, part.dz));
			default -> state;
		};
	}
}
