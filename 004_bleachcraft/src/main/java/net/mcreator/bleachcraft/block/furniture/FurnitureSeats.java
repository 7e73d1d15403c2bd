package net.mcreator.bleachcraft.block.furniture;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Furniture seat geometry: which furniture a cell belongs to, where a body sits
 * on it, and which way it faces.
 *
 * <p>Seats come from the design's declared seats, rotated by the furniture's
 * facing around its root cell.</p>
 */
public final class FurnitureSeats {
	private FurnitureSeats() {
	}

	/**
	 * A clicked cell resolved to the furniture behind it. {@code root} is the
	 * cell the body sits over; for single-cell furniture it is the clicked cell.
	 */
	public record Anchor(BlockPos root, FurnitureDesign design, Direction facing) {
	}

	/**
	 * The furniture under {@code pos}, or {@code null} if there is no furniture
	 * there or it has nowhere to sit.
	 */
	public static @Nullable Anchor anchor(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof FacingFurnitureBlock block)) {
			if (!(state.getBlock() instanceof ConnectedFurnitureBlock connected)
					|| connected.design().seats().isEmpty())
				return null;
			// Connected furniture has no facing of its own, so it sits facing south.
			return new Anchor(pos, connected.design(), Direction.SOUTH);
		}
		if (block.design().seats().isEmpty())
			return null;
		Direction facing = state.getValue(FacingFurnitureBlock.FACING);
		// Multi-cell furniture sits over its root cell; the extension half of a
		// twin block resolves to its companion.
		BlockPos root = pos;
		if (block instanceof MultiFurnitureBlock multi)
			root = multi.root(pos, facing);
		else if (block instanceof TwinFurnitureBlock twin
				&& state.getValue(TwinFurnitureBlock.PART) == TwinFurnitureBlock.Part.EXTENSION)
			root = twin.companion(state, pos);
		return new Anchor(root, block.design(), facing);
	}

	/**
	 * A seat's world position: the declared offset (in sixteenths, in the
	 * block's own south-facing frame) rotated by {@code facing} about the root
	 * cell's centre.
	 */
	public static Vec3 point(Anchor a, FurnitureDesign.Seat s) {
		// Offsets become block units measured from the cell centre. For example, a seat at x=8,
		// z=4 gives x=0, z=-0.25.
		double x = s.x() / 16.0 - 0.5, z = s.z() / 16.0 - 0.5;
		double rx, rz;
		// Each case turns the south-frame offset to match the facing. For example, the offset (0,
		// 0.25) becomes (0.25, 0) facing east and (0, -0.25) facing north.
		switch (a.facing()) {
			case EAST -> {
				rx = z;
				rz = -x;
			}
			case NORTH -> {
				rx = -x;
				rz = -z;
			}
			case WEST -> {
				rx = -z;
				rz = x;
			}
			default -> {
				rx = x;
				rz = z;
			}
		}
		return new Vec3(a.root().getX() + 0.5 + rx,
				a.root().getY() + s.y() / 16.0,
				a.root().getZ() + 0.5 + rz);
	}

	/** Whether {@code root} still carries this exact piece. */
	static boolean stillSeat(Level level, BlockPos root, String design) {
		Anchor a = anchor(level, root);
		// The root check fails when the cell now resolves to a different root, for example when it
		// is no longer a multi-cell piece's root.
		return a != null && a.design().id().equals(design) && a.root().equals(root);
	}

	private static boolean occupied(Level level, Vec3 at) {
		// A seat counts as taken only if a seat entity within 0.3 of the point has a passenger.
		// Empty seat entities never block a spot.
		return !level.getEntitiesOfClass(FurnitureSeat.class,
				new AABB(at, at).inflate(0.3), Entity::isVehicle).isEmpty();
	}

	/**
	 * Sit {@code sitter} on the piece under {@code anyCell}. {@code near} picks
	 * between seats; null means the seat nearest the sitter. Returns whether
	 * anyone was seated.
	 */
	public static boolean seat(Entity sitter, Level level, BlockPos anyCell, @Nullable Vec3 near) {
		if (level.isClientSide())
			return false;
		Anchor a = anchor(level, anyCell);
		if (a == null)
			return false;
		Vec3 target = near != null ? near : sitter.position();
		// Pillows raise every seat on the piece.
		double lift = PillowBlock.lift(level.getBlockState(a.root()));
		// Nearest free seat, so a second sitter takes another spot instead of
		// stacking onto an occupied one.
		Vec3 best = a.design().seats().stream()
				.map(s -> point(a, s).add(0, lift, 0))
				.filter(p -> !occupied(level, p))
				.min(Comparator.comparingDouble(p -> p.distanceToSqr(target)))
				.orElse(null);
		if (best == null)
			return false;
		// The sitter is unmounted first, so it leaves whatever it rode before.
		if (sitter.isPassenger())
			sitter.stopRiding();
		FurnitureSeat seat = new FurnitureSeat(FurnitureSeat.TYPE.get(), level);
		seat.setPos(best);
		seat.bind(a.root(), a.design().id(), a.facing());
		if (!level.addFreshEntity(seat))
			return false;
		// The seat was already added to the level, so a failed mount must remove it. Otherwise an
		// empty seat stays behind.
		if (!sitter.startRiding(seat, true, true)) {
			seat.discard();
			return false;
		}
		// The body faces the way the seat does; a turnchair uses the angle it
		// was turned to.
		BlockState rootState = level.getBlockState(a.root());
		float yaw = rootState.getBlock() instanceof TurnChairBlock
				? TurnChairBlock.yaw(rootState) : a.facing().toYRot();
		sitter.setYRot(yaw);
		sitter.setYHeadRot(yaw);
		return true;
	}

	/** Sit at the free seat nearest the sitter. */
	public static boolean seat(Entity sitter, Level level, BlockPos anyCell) {
		return seat(sitter, level, anyCell, null);
	}
}
