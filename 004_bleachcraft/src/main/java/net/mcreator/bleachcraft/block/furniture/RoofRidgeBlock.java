/*
 * Defines a roof ridge cap block whose whole form comes from one VARIANT state property. On
 * placement, the clicked point is converted to 1/16 units within the cell and handed to
 * RidgeFit.nearest. When that returns nothing, a straight run along the player's facing axis is
 * used instead. The block's shape is built by compute from the variant's shape, axis, edge and
 * heights, then cached per state in a concurrent map. The codec stores only the design id plus the
 * block properties.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Roof ridge cap. Its form is picked by a single {@code variant} property.
 */
public final class RoofRidgeBlock extends Block {

	public enum Shape implements StringRepresentable {
		STRAIGHT, HIP, VERGE, JOINT, TEE, CROSS;

		@Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
	}

	/** The run axis. */
	public enum Axis implements StringRepresentable {
		X, Z, NW_SE, NE_SW;

		/**
		 * Serialized as the lower-case constant name, so NW_SE reads nw_se.
		 */
		@Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
	}

	/** Edge offset for {@code x}/{@code z} runs (block centre 8). */
	public enum Edge implements StringRepresentable {
		CENTER, NEG, POS;

		@Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }

		/**
		 * Cross-axis centre in 1/16 units: NEG sits on the cell's low face (0) and POS on the high
		 * face (16), so a box centred there is half cut away by clipped.
		 */
		double at() { return this == CENTER ? 8 : this == NEG ? 0 : 16; }
	}

	public enum End implements StringRepresentable {
		NONE, NEG, POS;

		@Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
	}

	public static final EnumProperty<RidgeVariant> VARIANT =
			EnumProperty.create("variant", RidgeVariant.class);

	/**
	 * Only the design's id is written; decoding looks the design up again through
	 * FurnitureDesign.get.
	 */
	public static final MapCodec<RoofRidgeBlock> CODEC = RecordCodecBuilder.mapCodec(
			i -> i.group(
					Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
					propertiesCodec()
			).apply(i, (design, properties) -> new RoofRidgeBlock(FurnitureDesign.get(design), properties)));

	private final FurnitureDesign design;
	/**
	 * Filled lazily by getShape; compute reads only the state, so a cached entry never goes stale.
	 */
	private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();

	public RoofRidgeBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(properties);
		this.design = design;
		// VARIANT already exists here because the superclass constructor builds the state
		// definition through createBlockStateDefinition.
		registerDefaultState(defaultBlockState().setValue(VARIANT, RidgeVariant.STRAIGHT_X_CENTER_A2));
	}

	public FurnitureDesign design() { return design; }

	@Override
	protected MapCodec<? extends Block> codec() { return CODEC; }

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(VARIANT);
	}

	public static RidgeVariant variant(BlockState state) { return state.getValue(VARIANT); }

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Fit the ridge to its surroundings at the clicked point (in 1/16 units);
		// otherwise place a plain run along the facing axis.
		BlockPos pos = context.getClickedPos();
		Vec3 hit = context.getClickLocation();
		// The hit offset is scaled to 0..16 and clamped, so a click halfway across gives 8 and a
		// point just outside the cell is pinned to 0 or 16.
		double x = Math.max(0, Math.min(16, (hit.x - pos.getX()) * 16));
		double z = Math.max(0, Math.min(16, (hit.z - pos.getZ()) * 16));
		BlockState fitted = RidgeFit.nearest(context.getLevel(), pos, defaultBlockState(), x, z);
		if (fitted != null) return fitted;
		return defaultBlockState().setValue(VARIANT,
				context.getHorizontalDirection().getAxis() == Direction.Axis.X
						? RidgeVariant.STRAIGHT_X_CENTER_A2 : RidgeVariant.STRAIGHT_Z_CENTER_A2);
	}

	/**
	 * A box clamped to the cell; empty when less than half a pixel tall remains.
	 */
	private static VoxelShape clipped(double x1, double y1, double z1, double x2, double y2, double z2) {
		y1 = Math.max(0, y1);
		y2 = Math.min(16, y2);
		// Slivers under half a pixel are dropped; for example, y1 0 (clamped from -8) and y2 -3.3
		// leave a negative height and yield empty.
		if (y2 - y1 < 0.5) return Shapes.empty();
		return Block.box(Math.max(0, x1), y1, Math.max(0, z1), Math.min(16, x2), y2, Math.min(16, z2));
	}

	private static VoxelShape compute(BlockState state) {
		RidgeVariant v = variant(state);
		double up = v.half && v.shape == Shape.STRAIGHT ? 4 : 0;
		// a and b count half blocks from one block below this cell, so a=2 gives ya=0 and a=3
		// gives ya=8, with half-height straight runs raised by 4 more.
		double ya = v.a * 8.0 - 16 + up;
		double yb = v.b * 8.0 - 16 + up;
		Axis axis = v.axis;
		VoxelShape out = Shapes.empty();
		Shape shape = v.shape;

		if (shape == Shape.STRAIGHT || shape == Shape.JOINT) {
			double c = v.edge.at();
			// A joint keeps its 9.2-wide bar inside the cell: the centres 4.7 and 11.3 put it at
			// 0.1–9.3 or 6.7–15.9.
			if (shape == Shape.JOINT)
				c = v.edge == Edge.NEG ? 4.7 : v.edge == Edge.POS ? 11.3 : 8;
			if (axis == Axis.X)
				out = clipped(0, ya, c - 4.6, 16, ya + 4.7, c + 4.6);
			else if (axis == Axis.Z)
				out = clipped(c - 4.6, ya, 0, c + 4.6, ya + 4.7, 16);
		} else if (shape == Shape.VERGE && (axis == Axis.X || axis == Axis.Z)) {
			// Sloped run: follow the pitch in four steps.
			double c = v.edge.at();
			for (int k = 0; k < 4; k++) {
				double t0 = k / 4.0, t1 = (k + 1) / 4.0;
				// Each quarter takes the pitch height at its midpoint, so ya 0 and yb 8 give steps
				// at 1, 3, 5 and 7, each box spanning y-1 to y+4.
				double y = ya + (yb - ya) * (k + 0.5) / 4.0;
				out = FurnitureDesign.or(out, axis == Axis.X
						? clipped(16 * t0, y - 1, c - 4.6, 16 * t1, y + 4, c + 4.6)
						: clipped(c - 4.6, y - 1, 16 * t0, c + 4.6, y + 4, 16 * t1));
			}
		} else if (shape == Shape.TEE || shape == Shape.CROSS) {
			// A cross always runs its bar along X with arms on both sides; a tee adds one arm from
			// the bar centre toward its edge's face.
			boolean alongX = shape == Shape.CROSS || axis == Axis.X;
			out = alongX ? clipped(0, ya, 3.4, 16, ya + 4.7, 12.6)
					: clipped(3.4, ya, 0, 12.6, ya + 4.7, 16);
			boolean neg = shape == Shape.CROSS || v.edge == Edge.NEG;
			boolean pos = shape == Shape.CROSS || v.edge == Edge.POS;
			if (alongX) {
				if (neg) out = FurnitureDesign.or(out, clipped(3.4, ya, 0, 12.6, ya + 4.7, 8));
				if (pos) out = FurnitureDesign.or(out, clipped(3.4, ya, 8, 12.6, ya + 4.7, 16));
			} else {
				if (neg) out = FurnitureDesign.or(out, clipped(0, ya, 3.4, 8, ya + 4.7, 12.6));
				if (pos) out = FurnitureDesign.or(out, clipped(8, ya, 3.4, 16, ya + 4.7, 12.6));
			}
		} else if (shape == Shape.HIP && (axis == Axis.NW_SE || axis == Axis.NE_SW)) {
			for (int k = 0; k < 4; k++) {
				double t = (k + 0.5) / 4.0;
				double y = ya + (yb - ya) * t;
				// Four 6-wide cubes step along the diagonal at 2, 6, 10 and 14 pixels; NW_SE moves
				// x with z, while NE_SW moves x against z.
				double x = axis == Axis.NW_SE ? 16 * t : 16 - 16 * t;
				double z = 16 * t;
				out = FurnitureDesign.or(out, clipped(x - 3, y - 1, z - 3, x + 3, y + 4, z + 3));
			}
		}
		// Any case that produced nothing, such as a diagonal axis on a straight piece or a run
		// clipped out below the cell, falls back to a 4x1x4 pad so the shape is never empty.
		if (out.isEmpty()) out = Block.box(6, 0, 6, 10, 1, 10);
		return out.optimize();
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return shapes.computeIfAbsent(state, RoofRidgeBlock::compute);
	}
}
