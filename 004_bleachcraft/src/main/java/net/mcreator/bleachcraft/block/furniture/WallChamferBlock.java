/*
 * Holds one cell of a chamfered wall ring as block state: which corner it faces, two leg lengths
 * and which side of the cut stays. The outline and occlusion shapes are both looked up by state in
 * a ShapeTable built once per design. On placement the corner points towards the player.
 * state(Cell) and cell(...) convert between ChamferRing.Cell records and block states, and place
 * writes a whole layer of cells at once. Rotation and mirroring remap the corner and, on quarter
 * turns, swap the legs.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Chamfer cell of a wall ring: the corner it faces, the lengths of its two legs
 * and which side of the cut is kept.
 */
public final class WallChamferBlock extends Block {
	/**
	 * Corner names are two letters: the first is n or s, the second is e or w. Corner.of and
	 * mirror depend on that split.
	 */
	public static final EnumProperty<Corner> CORNER = EnumProperty.create("corner", Corner.class);
	/** Length of one leg, in pixels. 16 = reaches the neighbouring face. */
	public static final EnumProperty<Leg> A = EnumProperty.create("a", Leg.class);
	public static final EnumProperty<Leg> B = EnumProperty.create("b", Leg.class);
	public static final EnumProperty<Keep> KEEP = EnumProperty.create("keep", Keep.class);

	/**
	 * Only the design id is encoded. Decoding looks the design up again through
	 * FurnitureDesign.get, so the id must resolve there.
	 */
	public static final MapCodec<WallChamferBlock> CODEC = RecordCodecBuilder
			.mapCodec(i -> i.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()), propertiesCodec())
					.apply(i, (id, p) -> new WallChamferBlock(FurnitureDesign.get(id), p)));

	private final FurnitureDesign design;
	private final ShapeTable shapes;

	public WallChamferBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(properties);
		this.design = design;
		// The default state is an NE corner with both legs at 16 and the body kept. The shape
		// table is built afterwards from the design id and this block, and both getShape and
		// getOcclusionShape read from it.
		this.registerDefaultState(this.stateDefinition.any().setValue(CORNER, Corner.NE).setValue(A, Leg.L16)
				.setValue(B, Leg.L16).setValue(KEEP, Keep.BODY));
		this.shapes = ShapeTable.of(design.id(), this);
	}

	public FurnitureDesign design() {
		return this.design;
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(CORNER, A, B, KEEP);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		return this.shapes.shape(state);
	}

	@Override
	protected VoxelShape getOcclusionShape(BlockState state) {
		return this.shapes.occlusion(state);
	}

	@Override
	protected boolean useShapeForLightOcclusion(BlockState state) {
		// Light is blocked by the occlusion shape rather than by a full cube, so the open side of
		// the cut lets light through.
		return true;
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
		// The block stays whatever its neighbours are.
		return true;
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockPos pos = context.getClickedPos();
		// dx and dz are the player's horizontal offset from the block centre. A player at x=10.2
		// clicking block x=10 gives dx=-0.3, so the corner is "w". An offset of exactly zero
		// counts as "s" or "e".
		double dx = 0;
		double dz = 0;
		if (context.getPlayer() != null) {
			dx = context.getPlayer().getX() - (pos.getX() + 0.5D);
			dz = context.getPlayer().getZ() - (pos.getZ() + 0.5D);
		} else {
			// With no player, the negated step of the horizontal direction is used. Facing north
			// (stepZ=-1) gives dz=1, which makes the corner "s".
			dx = -context.getHorizontalDirection().getStepX();
			dz = -context.getHorizontalDirection().getStepZ();
		}
		return this.defaultBlockState().setValue(CORNER, Corner.of(dz < 0 ? "n" : "s", dx < 0 ? "w" : "e"));
	}

	public BlockState state(ChamferRing.Cell cell) {
		// cell.corner() must be a two-letter corner name such as "sw", and a and b must be lengths
		// that Leg.of accepts.
		return this.defaultBlockState().setValue(CORNER, Corner.of(cell.corner().substring(0, 1), cell.corner().substring(1)))
				.setValue(A, Leg.of(cell.a())).setValue(B, Leg.of(cell.b()))
				.setValue(KEEP, cell.tip() ? Keep.TIP : Keep.BODY);
	}

	/**
	 * Inverse of state(Cell): corner name, leg pixels and tip flag are read back from the state.
	 * dx and dz are only passed through into the record.
	 */
	public static ChamferRing.Cell cell(int dx, int dz, BlockState state) {
		return new ChamferRing.Cell(dx, dz, state.getValue(CORNER).getSerializedName(), state.getValue(A).px,
				state.getValue(B).px, state.getValue(KEEP) == Keep.TIP);
	}

	/** Whole layer as one block: chamfer cells get this block's corner fills, all others {@code full}. */
	public void place(LevelAccessor world, BlockPos centre, Map<Long, ChamferRing.Cell> cells, BlockState full, int updateFlags) {
		// Map keys are ignored. Each cell lands at centre plus (dx, 0, dz) on the same y, and full
		// cells get the given state instead of a chamfer state.
		for (ChamferRing.Cell c : cells.values())
			world.setBlock(centre.offset(c.dx(), 0, c.dz()), c.full() ? full : this.state(c), updateFlags);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		Corner corner = state.getValue(CORNER);
		// The loop count is the number of clockwise quarter turns, with COUNTERCLOCKWISE_90
		// counted as 3. NE under CLOCKWISE_90 becomes SE.
		for (int i = 0; i < switch (rotation) {
		case NONE -> 0;
		case CLOCKWISE_90 -> 1;
		case CLOCKWISE_180 -> 2;
		case COUNTERCLOCKWISE_90 -> 3;
		}; i++)
			corner = corner.clockwise();
		// Quarter turns trade the values of A and B. NONE and CLOCKWISE_180 keep them as they are.
		boolean swap = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
		return state.setValue(CORNER, corner).setValue(A, swap ? state.getValue(B) : state.getValue(A))
				.setValue(B, swap ? state.getValue(A) : state.getValue(B));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		String c = state.getValue(CORNER).getSerializedName();
		String ns = c.substring(0, 1);
		String ew = c.substring(1);
		// LEFT_RIGHT flips the n/s letter and FRONT_BACK flips the e/w letter, so NE becomes SE or
		// NW. Leg lengths and KEEP stay unchanged.
		if (mirror == Mirror.LEFT_RIGHT)
			ns = ns.equals("n") ? "s" : "n";
		if (mirror == Mirror.FRONT_BACK)
			ew = ew.equals("e") ? "w" : "e";
		return state.setValue(CORNER, Corner.of(ns, ew));
	}

	public enum Corner implements StringRepresentable {
		NE("ne"), SE("se"), SW("sw"), NW("nw");

		private final String name;

		Corner(String name) {
			this.name = name;
		}

		@Override
		public String getSerializedName() {
			return this.name;
		}

		public static Corner of(String ns, String ew) {
			// Upper-casing uses Locale.ROOT, so the enum name matches in any locale. Letters
			// outside n/s and e/w make valueOf throw IllegalArgumentException.
			return valueOf((ns + ew).toUpperCase(Locale.ROOT));
		}

		Corner clockwise() {
			return switch (this) {
			case NE -> SE;
			case SE -> SW;
			case SW -> NW;
			case NW -> NE;
			};
		}
	}

	public enum Leg implements StringRepresentable {
		L4(4), L8(8), L12(12), L16(16);

		/**
		 * Leg length in pixels. Its text form, for example "12", is also the property value.
		 */
		public final int px;

		Leg(int px) {
			this.px = px;
		}

		@Override
		public String getSerializedName() {
			return Integer.toString(this.px);
		}

		@Override
		public String toString() {
			return this.getSerializedName();
		}

		public static Leg of(int px) {
			// Index is px/4-1, so 12 maps to L12. A px that is not a multiple of 4 rounds down (6
			// gives L4), and a px below 4 or above 19 throws ArrayIndexOutOfBoundsException.
			return values()[px / 4 - 1];
		}
	}

	public enum Keep implements StringRepresentable {
		/** Keep the body side of the cell. */
		BODY("body"),
		/** Keep the tip side of the cell. */
		TIP("tip");

		private final String name;

		Keep(String name) {
			this.name = name;
		}

		@Override
		public String getSerializedName() {
			return this.name;
		}
	}
}
