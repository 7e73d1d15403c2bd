package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A sloped roof cell. Four corner heights (0..2, in half blocks) and a split diagonal define a
 * piecewise-planar surface. A cell marked {@link #CUSTOM} carries a {@link RoofFillBlockEntity}
 * holding a copied fill block and per-edge and soffit overrides.
 */
public final class RoofTileBlock extends Block implements EntityBlock, LightOnlyOcclusion {

	/** Which diagonal the two triangles of a cell are split along. */
	public enum Fold implements StringRepresentable {
		NW_SE("nw_se"),
		NE_SW("ne_sw");

		private final String name;

		Fold(String name) {
			this.name = name;
		}

		@Override
		public String getSerializedName() {
			return name;
		}

		public Fold other() {
			return this == NW_SE ? NE_SW : NW_SE;
		}
	}

	public static final IntegerProperty NW = IntegerProperty.create("nw", 0, 2);
	public static final IntegerProperty NE = IntegerProperty.create("ne", 0, 2);
	public static final IntegerProperty SE = IntegerProperty.create("se", 0, 2);
	public static final IntegerProperty SW = IntegerProperty.create("sw", 0, 2);
	public static final EnumProperty<Fold> SPLIT = EnumProperty.create("split", Fold.class);
	public static final BooleanProperty LIFT = BooleanProperty.create("lift");
	public static final BooleanProperty CUSTOM = BooleanProperty.create("custom");

	public static final List<Direction> SIDES = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

	/**
	 * Thickness, in 1/16 units, kept under the lowest sampled surface point in unfilled shapes.
	 */
	public static final double SHELL = 2.0;
	/** The roof fill block entity type, supplied once it is registered. */
	public static Supplier<BlockEntityType<RoofFillBlockEntity>> FILL_TYPE =
			() -> {
				throw new IllegalStateException("Roof fill not registered");
			};

	/**
	 * The design is stored by its id string and looked up again when decoded.
	 */
	public static final MapCodec<RoofTileBlock> CODEC =
			RecordCodecBuilder.mapCodec(i -> i.group(
					Codec.STRING
							.fieldOf("design")
							.forGetter(b -> b.design.id()),
					propertiesCodec()
			).apply(i, (id, p) -> new RoofTileBlock(FurnitureDesign.get(id), p)));

	private final FurnitureDesign design;
	/**
	 * Fill data is not part of the block state, so filled and unfilled shapes are cached in
	 * separate maps keyed by state.
	 */
	private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();
	private final Map<BlockState, VoxelShape> filledShapes = new ConcurrentHashMap<>();

	public RoofTileBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(properties);
		this.design = design;
		registerDefaultState(stateDefinition
				.any()
				.setValue(NW, 0)
				.setValue(NE, 0)
				.setValue(SE, 0)
				.setValue(SW, 0)
				.setValue(SPLIT, Fold.NW_SE)
				.setValue(LIFT, false)
				.setValue(CUSTOM, false));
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
		builder.add(NW, NE, SE, SW, SPLIT, LIFT, CUSTOM);
	}

	/** True for either roof block type. */
	public static boolean isRoof(BlockState s) {
		return s.getBlock() instanceof RoofTileBlock || s.getBlock() instanceof RoofPeakBlock;
	}

	/** Surface height of either roof block type at local (x, z). */
	public static double surface(BlockState s, double x, double z) {
		return s.getBlock() instanceof RoofPeakBlock ? RoofPeakBlock.height(s, x, z) : height(s, x, z);
	}

	/** Surface height (units of 1/16) at local (x, z) ∈ [0, 16]². */
	public static double height(BlockState s, double x, double z) {
		// Corner values 0..2 become 0, 8 or 16 units. LIFT adds 8 more, so heights run from 0 to
		// 24.
		double nw = 8.0 * s.getValue(NW);
		double ne = 8.0 * s.getValue(NE);
		double se = 8.0 * s.getValue(SE);
		double sw = 8.0 * s.getValue(SW);
		double base;
		// Each branch is the plane through the three corners of one triangle. For NW=0, NE=2,
		// SE=2, SW=0 on NW_SE, point (8, 4) lies in the x >= z triangle: 0 + 16*8/16 + 0 = 8.
		if (s.getValue(SPLIT) == Fold.NW_SE) {
			base = x >= z ? nw + (ne - nw) * x / 16.0 + (se - ne) * z / 16.0 : nw + (sw - nw) * z / 16.0 + (se - sw) * x / 16.0;
		} else {
			// The far triangle is written from the SE corner. At (0, 16) it gives se - (se - sw) =
			// sw.
			base = x + z <= 16.0 ? nw + (ne - nw) * x / 16.0 + (sw - nw) * z / 16.0 : se + (se - sw) * (x - 16.0) / 16.0 + (se - ne) * (z - 16.0) / 16.0;
		}
		return base + (s.getValue(LIFT) ? 8.0 : 0.0);
	}

	private VoxelShape build(BlockState s, boolean fill) {
		VoxelShape shape = Shapes.empty();
		// A 4x4 grid of 4-unit columns. Each column samples its four corners and its centre.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				double x0 = 4.0 * i;
				double z0 = 4.0 * j;
				double top = 0.0;
				// Starts above the largest possible height of 24.
				double low = 99;
				for (var p : new double[][]{{ x0, z0 }, { x0 + 4, z0 }, { x0, z0 + 4 }, { x0 + 4, z0 + 4 }, { x0 + 2, z0 + 2 }}) {
					double h = height(s, p[0], p[1]);
					top = Math.max(top, h);
					low = Math.min(low, h);
				}
				// Rounds up to half units, e.g. 7.3 becomes 7.5.
				top = Math.ceil(top * 2) / 2.0;
				// Filled cells reach down to the floor. Others are a shell SHELL units thick,
				// never below 0.
				double bottom = fill ? 0.0 : Math.max(0.0, low - SHELL);
				// Every column stays at least half a unit thick, even where the surface is at 0.
				if (top - bottom < 0.5) {
					top = bottom + 0.5;
				}
				// The shape may reach up to 1.5 blocks but is capped at 24.
				shape = FurnitureDesign.or(shape, Block.box(x0, bottom, z0, x0 + 4, Math.min(24.0, top), z0 + 4));
			}
		}
		return shape.optimize();
	}

	public VoxelShape shape(BlockState state, boolean fill) {
		return (fill ? filledShapes : shapes).computeIfAbsent(state, s -> build(s, fill));
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return shape(state, filled(level, pos));
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return filledCollision(getShape(state, level, pos, context), level, pos);
	}

	/** A filled cell's collision extends downward by the cell's fill depth. */
	static VoxelShape filledCollision(VoxelShape shape, BlockGetter level, BlockPos pos) {
		if (!filled(level, pos)) return shape;
		int depth = fillDepth(level, pos);
		// The extra box reaches below the cell into the air above the supporting block. A depth of
		// 2 spans -32 to 0.
		return depth == 0 ? shape : FurnitureDesign.or(shape, Block.box(0, -16.0 * depth, 0, 16, 0, 16));
	}

	/** The shape depends on the cell's fill data, not only on its state. */
	@Override
	public boolean hasDynamicShape() {
		return true;
	}

	@Override
	protected boolean useShapeForLightOcclusion(BlockState state) {
		return true;
	}

	/** Occludes no neighbouring faces. */
	@Override
	protected VoxelShape getOcclusionShape(BlockState state) {
		return Shapes.empty();
	}

	@Override
	public VoxelShape lightFace(BlockState state, Direction side) {
		return lightFloor(side);
	}

	/** Skylight does not pass down through the roof. */
	@Override
	protected boolean propagatesSkylightDown(BlockState state) {
		return false;
	}

	/** Only the bottom face blocks light. */
	static VoxelShape lightFloor(Direction side) {
		return side == Direction.DOWN ? Shapes.block() : Shapes.empty();
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	/** The cell's roof data; null unless the cell is a roof marked {@link #CUSTOM}.
	 * Data on an unmarked cell is ignored. */
	public static @Nullable RoofFillBlockEntity data(BlockGetter level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (!isRoof(state) || !state.getValue(CUSTOM)) return null;
		return level.getBlockEntity(pos) instanceof RoofFillBlockEntity be ? be : null;
	}

	/** A cell is filled once its entity carries a block. */
	public static boolean filled(BlockGetter level, BlockPos pos) {
		RoofFillBlockEntity data = data(level, pos);
		return data != null && data.fill() != null;
	}

	/** The cell's data store, marking the cell and creating the entity if needed. */
	static RoofFillBlockEntity ensure(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (!isRoof(state)) throw new IllegalStateException("not a roof cell at " + pos + ": " + state);
		// The state is marked first and then re-read, so a newly built entity gets the marked
		// state. The entity may already exist after setBlock.
		if (!state.getValue(CUSTOM)) level.setBlock(pos, state.setValue(CUSTOM, true), Block.UPDATE_ALL);
		if (level.getBlockEntity(pos) instanceof RoofFillBlockEntity be) return be;
		RoofFillBlockEntity be = new RoofFillBlockEntity(pos, level.getBlockState(pos));
		level.setBlockEntity(be);
		return be;
	}

	/** Unmarks the cell and removes its entity once its data is empty. */
	static void tidy(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		RoofFillBlockEntity data = data(level, pos);
		// Acts only on a marked roof whose entity holds nothing. The mark and the entity are
		// removed together.
		if (data != null && data.empty()) {
			level.setBlock(pos, state.setValue(CUSTOM, false), Block.UPDATE_ALL);
			level.removeBlockEntity(pos);
		}
	}

	public static void setEdge(Level level, BlockPos pos, Direction side, @Nullable Boolean open) {
		// Clearing an override on a cell without data does nothing, so no entity is created only
		// to be removed.
		if (!isRoof(level.getBlockState(pos)) || open == null && data(level, pos) == null) return;
		ensure(level, pos).setEdge(side, open);
		// Clearing the last override through ensure leaves an empty entity, which tidy removes.
		tidy(level, pos);
	}

	/** Removes the cell's edge overrides. */
	public static void clearEdges(Level level, BlockPos pos) {
		RoofFillBlockEntity data = data(level, pos);
		if (data == null) return;
		data.clearEdges();
		tidy(level, pos);
	}

	public static void setSoffit(Level level, BlockPos pos, @Nullable Boolean on) {
		if (!isRoof(level.getBlockState(pos)) || on == null && data(level, pos) == null) return;
		ensure(level, pos).setSoffit(on);
		tidy(level, pos);
	}

	/** The two corners on {@code side}, followed by the two opposite ones. */
	private static IntegerProperty[] edgeCorners(Direction side) {
		return switch (side) {
			case NORTH -> new IntegerProperty[]{ NW, NE, SW, SE };
			case EAST -> new IntegerProperty[]{ NE, SE, NW, SW };
			case SOUTH -> new IntegerProperty[]{ SW, SE, NW, NE };
			default -> new IntegerProperty[]{ NW, SW, NE, SE };
		};
	}

	/** Whether the cell's {@code side} edge is open: the cell's override if set, otherwise {@link #rule}. */
	public static boolean open(BlockState tile, BlockGetter level, BlockPos pos, Direction side) {
		RoofFillBlockEntity data = data(level, pos);
		Boolean override = data == null ? null : data.edge(side);
		return override != null ? override : rule(tile, level, pos, side);
	}

	/** Default edge rule: with no roof beside (level, one below or one above), open unless the neighbour is a
	 * full block; otherwise open when this surface lies higher than the neighbour's along the shared edge. */
	public static boolean rule(BlockState tile, BlockGetter level, BlockPos pos, Direction side) {
		BlockPos beside = pos.relative(side);
		BlockState other = null;
		BlockPos otherPos = null;
		// The same level is tried first, then one below, then one above. The first roof found is
		// used.
		for (int dy : new int[]{ 0, -1, 1 }) {
			BlockPos at = beside.above(dy);
			BlockState s = level.getBlockState(at);
			if (isRoof(s)) {
				other = s;
				otherPos = at;
				break;
			}
		}
		// With no roof beside, the edge is closed only against a full-cube collision block.
		if (other == null) return !level.getBlockState(beside).isCollisionShapeFullBlock(level, beside);
		boolean same = true;
		boolean higher = false;
		// Samples both ends and the middle of the shared edge. The neighbour's point is mirrored
		// across the edge, e.g. z=0 here pairs with z=16 there.
		for (double t : new double[]{ 0, 0.5, 1 }) {
			double x, z, ox, oz;
			switch (side) {
				case NORTH -> {
					x = 16 * t; z = 0;
					ox = x; oz = 16;
				}
				case SOUTH -> {
					x = 16 * t; z = 16;
					ox = x; oz = 0;
				}
				case WEST -> {
					x = 0; z = 16 * t;
					ox = 16; oz = z;
				}
				default -> {
					x = 16; z = 16 * t;
					ox = 0; oz = z;
				}
			}
			// Compares absolute heights in 1/16 units. A tile at y=10 with height 16 meets a
			// neighbour at y=11 with height 0: 176 - 176 = 0.
			double d = pos.getY() * 16.0 + surface(tile, x, z) - (otherPos.getY() * 16.0 + surface(other, ox, oz));
			if (Math.abs(d) > 1e-6) same = false;
			if (d > 1e-6) higher = true;
		}
		// A surface that continues across the edge stays closed. Any sample higher than the
		// neighbour opens it.
		return same ? false : higher;
	}

	/** Whether the cell shows a soffit: the cell's override if set, otherwise {@link #soffitRule}. */
	public static boolean soffit(BlockState tile, BlockGetter level, BlockPos pos) {
		RoofFillBlockEntity data = data(level, pos);
		if (data != null && data.soffit() != null) return data.soffit();
		return soffitRule(tile, level, pos);
	}

	/** Default soffit rule: air below and at least one open eave edge. */
	public static boolean soffitRule(BlockState tile, BlockGetter level, BlockPos pos) {
		// Needs air directly below, whatever the edges say.
		if (!level.getBlockState(pos.below()).isAir()) return false;
		for (Direction side : SIDES) {
			if (!edgeKind(tile, side).equals("eave") || !open(tile, level, pos, side)) continue;
			return true;
		}
		return false;
	}

	/** Number of air blocks between the cell and a full block within three blocks below it;
	 * 0 if the first non-air block is not a full block or none is found. */
	public static int fillDepth(BlockGetter level, BlockPos pos) {
		for (int k = 1; k <= 3; k++) {
			BlockPos at = pos.below(k);
			BlockState s = level.getBlockState(at);
			// The result is the count of air cells above the support: a full block directly below
			// gives 0, and one air cell gives 1. At most 2.
			if (!s.isAir()) return s.isCollisionShapeFullBlock(level, at) ? k - 1 : 0;
		}
		return 0;
	}

	/** Whether a solid-rendering block sits above the cell. */
	public static boolean fillCapped(BlockGetter level, BlockPos pos) {
		return level.getBlockState(pos.above()).isSolidRender();
	}

	/** Local top of the fill at (x, z): just under the roof surface, kept within the block when capped. */
	public static double fillTop(BlockState tile, Direction side, boolean open, double x, double z, boolean capped) {
		double top = RoofTileBlock.surface(tile, x, z) - 2.0;
		return capped ? Math.min(16.0, top) : top;
	}

	/** Classifies an edge by the slope toward it: eave where the roof falls toward the side, ridge where it
	 * rises, verge otherwise; every edge of a flat tile is an eave. */
	public static String edgeKind(BlockState tile, Direction side) {
		if (tile.getBlock() instanceof RoofPeakBlock) return RoofPeakBlock.edgeKind(tile, side);
		double nw = tile.getValue(NW);
		double ne = tile.getValue(NE);
		double se = tile.getValue(SE);
		double sw = tile.getValue(SW);
		// Average slope in corner units. A positive gx means the east side is higher.
		double gx = (ne + se - (nw + sw)) / 2.0;
		double gz = (sw + se - (nw + ne)) / 2.0;
		if (Math.abs(gx) < 1e-9 && Math.abs(gz) < 1e-9) return "eave";
		// Fall is the drop toward the side. NW=0, NE=2, SE=2, SW=0 gives gx=2: west is an eave,
		// east a ridge, north and south verges.
		double fall = -(gx * side.getStepX() + gz * side.getStepZ());
		return fall > 0.25 ? "eave" : fall < -0.25 ? "ridge" : "verge";
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Only marked cells get an entity. This matches data(), which ignores unmarked cells.
		return state.getValue(CUSTOM) ? new RoofFillBlockEntity(pos, state) : null;
	}

	/** A block can fill a cell if it is a full-cube model block without a block entity and not a roof tile. */
	public static boolean fillable(BlockState copied, BlockGetter level, BlockPos pos) {
		// The full-cube check uses the copied state's collision shape at this cell's position.
		return !(copied.getBlock() instanceof EntityBlock) && !(copied.getBlock() instanceof RoofTileBlock)
				&& copied.getRenderShape() == RenderShape.MODEL
				&& copied.isCollisionShapeFullBlock(level, pos);
	}

	/** Sets or clears the cell's fill block. The cell is first replaced by {@code tile} if it differs,
	 * keeping the CUSTOM mark only when the block stays the same. */
	public static void setFill(Level level, BlockPos pos, BlockState tile, @Nullable BlockState copied) {
		BlockState here = level.getBlockState(pos);
		// Block states are shared instances, so identity compares them. CUSTOM is ignored so only
		// a real change of tile replaces the block.
		if (here.getBlock() != tile.getBlock() || here.setValue(CUSTOM, false) != tile.setValue(CUSTOM, false)) {
			level.setBlock(pos, tile.setValue(CUSTOM, here.getBlock() == tile.getBlock() && here.getValue(CUSTOM)), Block.UPDATE_ALL);
		}
		// Clearing goes through data() rather than ensure, so an unmarked cell is not marked just
		// to clear it.
		if (copied == null) {
			RoofFillBlockEntity data = data(level, pos);
			if (data != null) data.setFill(null);
			tidy(level, pos);
		} else {
			ensure(level, pos).setFill(copied);
		}
		// Neighbours are notified even when no block state changed, because the fill lives only in
		// the entity.
		level.updateNeighborsAt(pos, tile.getBlock());
	}

	/** Using a fillable block item on the tile fills the cell with that block. */
	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// Non-block items and unfillable blocks fall through to the empty-hand interaction.
		if (!(stack.getItem() instanceof BlockItem item)) return InteractionResult.TRY_WITH_EMPTY_HAND;
		BlockState copied = item.getBlock().defaultBlockState();
		if (!fillable(copied, level, pos)) return InteractionResult.TRY_WITH_EMPTY_HAND;
		// Only the server changes the cell. The client just reports success.
		if (!level.isClientSide()) setFill(level, pos, state, copied);
		return InteractionResult.SUCCESS;
	}

}
