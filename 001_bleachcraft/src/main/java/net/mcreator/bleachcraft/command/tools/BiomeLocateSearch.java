/*
 * Searches for the first position that passes a caller-supplied test. It walks a square spiral of
 * columns spaced HORIZONTAL_STEP apart around the origin. In each column it tries heights starting
 * at the origin's Y and moving outward by VERTICAL_STEP. Each call to step takes one sample, so
 * the search can be spread over many calls, and result stays null unless a match is found.
 */
package net.mcreator.bleachcraft.command.tools;

import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

public final class BiomeLocateSearch {
	public static final int RADIUS = 6400;
	public static final int HORIZONTAL_STEP = 32;
	public static final int VERTICAL_STEP = 64;

	private final BlockPos origin;
	private final Iterator<BlockPos.MutableBlockPos> columns;
	private final int[] sampleYs;
	private final SampleMatcher matcher;
	private int x;
	private int z;
	private int nextY;
	private boolean needsColumn = true;
	private boolean finished;
	private long samples;
	private BlockPos result;

	public BiomeLocateSearch(BlockPos origin, int minY, int maxY, SampleMatcher matcher) {
		this(origin, minY, maxY, RADIUS, matcher);
	}

	BiomeLocateSearch(BlockPos origin, int minY, int maxY, int radius, SampleMatcher matcher) {
		this.origin = origin.immutable();
		this.matcher = matcher;
		// Radius is counted in columns, so 6400 / 32 gives 200 rings. The offsets are scaled back
		// to blocks in step.
		this.columns = BlockPos.spiralAround(BlockPos.ZERO, Math.floorDiv(radius, HORIZONTAL_STEP), Direction.EAST, Direction.SOUTH).iterator();
		this.sampleYs = Mth.outFromOrigin(origin.getY(), minY + 1, maxY + 1, VERTICAL_STEP).toArray();
		// With no heights in range, the search is finished before any sample.
		this.finished = sampleYs.length == 0;
	}

	/**
	 * Returns true while samples remain, and false once it has matched or run out.
	 */
	public boolean step() {
		if (finished)
			return false;
		if (needsColumn) {
			if (!columns.hasNext()) {
				finished = true;
				return false;
			}
			BlockPos column = columns.next();
			// For example, a spiral offset of (1, -2) around x 100 and z 0 gives x 132 and z -64.
			x = origin.getX() + column.getX() * HORIZONTAL_STEP;
			z = origin.getZ() + column.getZ() * HORIZONTAL_STEP;
			nextY = 0;
			needsColumn = false;
		}
		int y = sampleYs[nextY++];
		samples++;
		if (matcher.matches(x, y, z)) {
			result = new BlockPos(x, y, z);
			finished = true;
			return false;
		}
		// Finishing as soon as the last column is spent spares the caller one extra empty call.
		needsColumn = nextY == sampleYs.length;
		if (needsColumn && !columns.hasNext())
			finished = true;
		return !finished;
	}

	public BlockPos result() {
		return result;
	}

	public long samples() {
		return samples;
	}

	public boolean finished() {
		return finished;
	}

	@FunctionalInterface
	public interface SampleMatcher {
		boolean matches(int x, int y, int z);
	}
}
