package net.mcreator.bleachcraft.story.npc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps a placed NPC from starting trapped. A spawn point is accepted when a body can stand there and
 * walk out; otherwise nearby columns are searched, nearest first, for a standable cell with a way out,
 * and the NPC is moved there facing its exit.
 */
public final class SpawnSpot {
	/** Past this many visited cells a room counts as open. */
	public static final int ROOM = 6000;

	/** The largest ring radius searched around the spawn point. */
	public static final int SEARCH = 32;

	/**
	 * At most this many standable candidates are tried before the search gives up. The ring order and
	 * this budget make the choice deterministic.
	 */
	static final int CANDIDATES = 160;

	private SpawnSpot() {
	}

	/**
	 * The world, reduced to the only facts the decision consults. The server answers it
	 * ({@link #terrain}); the tests hand it an array. Coordinates are block coordinates.
	 */
	public interface Terrain {
		/** The collision top of the block at this spot — 0.0 for air. */
		double top(int x, int y, int z);

		/** A door or fence gate here: a point a body can open, read as air in the walk. */
		boolean door(int x, int y, int z);

		/** Any fluid here. */
		boolean fluid(int x, int y, int z);

		/** Is the chunk holding this block column loaded? */
		boolean loaded(int x, int z);
	}

	/**
	 * @param at the position to use; unchanged when no better point was found
	 * @param moved whether {@code at} is not where the NPC already was
	 */
	public record Result(Vec3 at, float yaw, boolean moved) {
	}

	/** Space a body can pass: nothing to collide with here, or a door it can open. */
	static boolean passable(Terrain t, int x, int y, int z) {
		return t.top(x, y, z) <= 0.0 || t.door(x, y, z);
	}

	/**
	 * A body can walk here: at most half a block of collision at the feet (or a door), room for the head,
	 * and something to stand on.
	 */
	static boolean walkable(Terrain t, int x, int y, int z) {
		double feet = t.top(x, y, z);
		// low shapes such as slabs and carpets still leave room for the feet
		boolean feetOpen = feet <= 0.5 || t.door(x, y, z);
		// The head cell must be fully clear; only the feet cell accepts a low shape.
		return feetOpen && passable(t, x, y + 1, z) // head
				// the floor: this block's own low shape, or a solid block below
				&& (feet > 0.0 && !t.door(x, y, z) || t.top(x, y - 1, z) > 0.0);
	}

	/** A cell an NPC may be placed on: walkable, not in a door, and dry at feet and head. */
	public static boolean standable(Terrain t, int x, int y, int z) {
		// a door cell is not a place to stand: the spawn search must never select it either
		return walkable(t, x, y, z) && !t.door(x, y, z) && !t.fluid(x, y, z) && !t.fluid(x, y + 1, z);
	}

	/** A walk this far from its start, on either horizontal axis, counts as out. */
	public static final int ESCAPE = 24;

	/**
	 * Breadth-first walk from a cell toward {@code known} (cells already proven to lead out, shared across
	 * the whole search). It ends at a known cell, at {@link #ESCAPE} blocks out, past {@link #ROOM} visited
	 * cells, or at an unloaded neighbor, and returns that cell after adding every visited cell to
	 * {@code known}; {@code null} when the room is sealed.
	 */
	static int[] wayOut(Terrain t, int x, int y, int z, Set<Long> known) {
		ArrayDeque<int[]> queue = new ArrayDeque<>();
		Set<Long> seen = new HashSet<>();
		queue.add(new int[]{x, y, z});
		seen.add(key(x, y, z));
		int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		while (!queue.isEmpty()) {
			int[] c = queue.poll();
			long k = key(c[0], c[1], c[2]);
			// Reaching a cell an earlier walk already proved lets later candidates reuse the work
			// instead of walking again.
			if (known.contains(k)) { // this room already knows a way out: the whole trail is vouched for
				known.addAll(seen);
				return c;
			}
			// far enough away, or a room too big to be a trap
			if (Math.abs(c[0] - x) >= ESCAPE || Math.abs(c[2] - z) >= ESCAPE || seen.size() > ROOM) {
				known.addAll(seen); // vouch for the trail
				return c;
			}
			for (int[] s : sides) {
				int nx = c[0] + s[0];
				int nz = c[2] + s[1];
				if (!t.loaded(nx, nz)) {
					known.addAll(seen);
					return new int[]{nx, c[1], nz}; // leaving the loaded world is leaving the trap
				}
				// The order up, level, then down picks the first walkable height; the break stops
				// lower heights from being tried.
				for (int dy = 1; dy >= -3; dy--) { // step up a slab, level walk, or drop off a ledge
					int ny = c[1] + dy;
					// Stepping up needs room above the current head, two blocks over the feet.
					if (dy == 1 && !passable(t, c[0], c[1] + 2, c[2])) continue; // no room to climb into
					// A drop needs the neighbor column open at the current feet height, or the
					// body would pass through a wall.
					if (dy < 0 && !passable(t, nx, c[1], nz)) break; // a wall stops the drop
					if (walkable(t, nx, ny, nz)) {
						if (seen.add(key(nx, ny, nz))) queue.add(new int[]{nx, ny, nz});
						break;
					}
				}
			}
		}
		return null;
	}

	/** Finds a standable point near {@code at} with a way out, and the yaw facing that way out. */
	public static Result check(Terrain t, Vec3 at, float yaw) {
		int x = (int) Math.floor(at.x);
		// The small lift keeps a position resting exactly on a block top from flooring into the
		// block below.
		int y = (int) Math.floor(at.y + 0.01);
		int z = (int) Math.floor(at.z);
		// the point itself first, if it stands and has a way out
		Set<Long> known = new HashSet<>();
		if (standable(t, x, y, z) && wayOut(t, x, y, z, known) != null)
			return new Result(at, yaw, false);
		int walked = 0;
		for (int r = 1; r <= SEARCH; r++) {
			// every column of the ring, not a sample of it
			List<int[]> ring = new ArrayList<>();
			for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
				if (Math.max(Math.abs(dx), Math.abs(dz)) == r) ring.add(new int[]{dx, dz});
			// nearest first, in a fixed order so the choice is deterministic
			ring.sort(Comparator.comparingInt(c -> c[0] * c[0] + c[1] * c[1]));
			for (int[] cell : ring) {
				int cx = x + cell[0];
				int cz = z + cell[1];
				if (!t.loaded(cx, cz)) continue;
				// the same level first, then alternately up and down
				for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4, 5, 6}) {
				int cy = y + dy;
				if (standable(t, cx, cy, cz)) {
					// The budget counts standable cells tried, not columns; the 161st candidate
					// ends the search at the old position.
					if (walked++ >= CANDIDATES) return new Result(at, yaw, false);
					int[] out = wayOut(t, cx, cy, cz, known);
					if (out != null) {
						// face the exit; keep the old yaw when the exit is this very column
						float face = (out[0] == cx && out[2] == cz)
								? yaw
								: (float) Math.toDegrees(Math.atan2(-(out[0] - cx), out[2] - cz));
						// the center of the chosen block, at its floor
						return new Result(new Vec3(cx + 0.5, cy, cz + 0.5), face, true);
					}
				}
				}
			}
		}
		return new Result(at, yaw, false); // nothing near has a way out
	}

	private static long key(int x, int y, int z) {
		return BlockPos.asLong(x, y, z);
	}

	/** Checks against the live level. */
	public static Result check(ServerLevel level, Vec3 at, float yaw) {
		return check(terrain(level), at, yaw);
	}

	static Terrain terrain(ServerLevel level) {
		// One mutable position is shared by all four methods, so this Terrain must not be used
		// from several threads at once.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		return new Terrain() {
			@Override
			public double top(int x, int y, int z) {
				BlockState state
						= level.getBlockState(pos.set(x, y, z));
				VoxelShape shape
						= state.getCollisionShape(level, pos);
				return shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y);
			}

			@Override
			public boolean door(int x, int y, int z) {
				BlockState state
						= level.getBlockState(pos.set(x, y, z));
				// doors and fence gates; trapdoors are not counted
				return state.is(BlockTags.DOORS)
						|| state.is(BlockTags.FENCE_GATES);
			}

			@Override
			public boolean fluid(int x, int y, int z) {
				return !level.getFluidState(pos.set(x, y, z)).isEmpty();
			}

			@Override
			public boolean loaded(int x, int z) {
				// Shifting by 4 turns a block coordinate into its chunk coordinate, 16 blocks per
				// chunk; -1 becomes chunk -1.
				return level.hasChunk(x >> 4, z >> 4);
			}
		};
	}
}
