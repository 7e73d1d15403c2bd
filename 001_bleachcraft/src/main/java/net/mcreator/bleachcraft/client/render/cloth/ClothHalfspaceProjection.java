package net.mcreator.bleachcraft.client.render.cloth;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Deterministic nearest point in an intersection of up to {@link #MAX_PLANES}
 * linear halfspaces.
 *
 * <p>
 * Every solve has an explicit caller budget of candidates. When the budget runs
 * out, {@code budgetExhausted} is set and the best candidate found so far, if
 * any, is published. A {@code false} return means no feasible candidate was
 * published.
 *
 * <p>
 * Normals are unit vectors and rows use a {@code dot(normal, x) >= offset}
 * halfspace; the returned projection position is {@link Result#position}.
 * Only the best candidate is stored. The best uses {@code < bestCost}
 * replacement, so any later candidate with equal cost is ignored.
 *
 * <p>
 * Each row must be finite and have squared Euclidean norm within
 * {@link #UNIT_NORMAL_SQUARED_TOLERANCE} of exactly {@code 1.0}; a single
 * out-of-contract row makes the solve return {@code false}. The original point
 * is feasible when every right-hand-side margin
 * {@code offset - dot(normal, original)} is no greater than
 * {@link #FEASIBILITY_EPSILON}; residual checks for singleton, edge, and apex
 * candidates all use the same bound.
 */
public final class ClothHalfspaceProjection {

	public static final int MAX_PLANES = 16;
	/**
	 * Counts every singleton, pair and triple of rows: 16 + 120 + 560 = 696 candidates for a full
	 * solve.
	 */
	public static final int MAX_CANDIDATES = MAX_PLANES
			+ MAX_PLANES * (MAX_PLANES - 1) / 2 + MAX_PLANES * (MAX_PLANES - 1) * (MAX_PLANES - 2) / 6;
	/**
	 * Right-hand-side margins up to this value still count as satisfied, both for the original
	 * point and for every candidate.
	 */
	public static final double FEASIBILITY_EPSILON = 1.0e-10D;
	/**
	 * Bound on |x*x + y*y + z*z - 1| for a row normal; a row outside it fails the whole solve.
	 */
	public static final double UNIT_NORMAL_SQUARED_TOLERANCE = 1.0e-8D;

	private ClothHalfspaceProjection() {
	}

	/**
	 * Reusable scratch space for {@link #solve}.
	 */
	public static final class Workspace {
		/**
		 * Margins offset - dot(normal, original), filled once per solve and reused by every
		 * candidate formula.
		 */
		private final double[] rhs = new double[MAX_PLANES];
		private double originalX;
		private double originalY;
		private double originalZ;
		private double bestX;
		private double bestY;
		private double bestZ;
		/**
		 * Squared displacement of the best accepted candidate; positive infinity means none has
		 * been accepted yet.
		 */
		private double bestCost;
	}

	/**
	 * Destination state. {@link #candidatesVisited} and {@link #budgetExhausted}
	 * are reset at every {@link #solve} call.
	 */
	public static final class Result {
		public final Vector3d position = new Vector3d();
		public double squaredDisplacement;

		/** Number of candidates charged against the budget. */
		public int candidatesVisited;
		public boolean budgetExhausted;
	}

	/**
	 * Projects {@code original} onto the intersection of the first {@code rows}
	 * halfspaces, evaluating at most {@code remainingBudget} candidates.
	 */
	public static boolean solve(
			final Vector3dc original,
			final double[] normalX, final double[] normalY, final double[] normalZ,
			final double[] offsets, final int rows, final Workspace work,
			final Result result, final int remainingBudget) {
		if (result == null) {
			return false;
		}
		// Reset before any validation, so even a rejected call reports zero visits and no
		// exhaustion.
		result.candidatesVisited = 0;
		result.budgetExhausted = false;
		if (work == null || original == null || normalX == null || normalY == null
				|| normalZ == null || offsets == null || rows < 0 || rows > MAX_PLANES
				|| rows > normalX.length || rows > normalY.length || rows > normalZ.length
				|| rows > offsets.length || remainingBudget < 0) {
			return false;
		}
		if (!Double.isFinite(original.x()) || !Double.isFinite(original.y())
				|| !Double.isFinite(original.z())) {
			return false;
		}
		work.originalX = original.x();
		work.originalY = original.y();
		work.originalZ = original.z();
		work.bestCost = Double.POSITIVE_INFINITY;
		boolean feasible = true;
		for (int row = 0; row < rows; row++) {
			double normalSquared = normalX[row] * normalX[row]
					+ normalY[row] * normalY[row] + normalZ[row] * normalZ[row];
			if (!Double.isFinite(normalSquared) || !Double.isFinite(offsets[row])
					|| Math.abs(normalSquared - 1.0D) > UNIT_NORMAL_SQUARED_TOLERANCE) {
				return false;
			}
			work.rhs[row] = offsets[row] - normalX[row] * work.originalX
					- normalY[row] * work.originalY - normalZ[row] * work.originalZ;
			if (!Double.isFinite(work.rhs[row])) {
				return false;
			}
			// Keeps going after the first violated row so that every rhs entry is filled and every
			// row is checked.
			feasible &= work.rhs[row] <= FEASIBILITY_EPSILON;
		}
		// A feasible original is returned without charging the budget, so a zero budget still
		// succeeds here.
		if (feasible) {
			// The original point already satisfies every row within tolerance.
			result.position.set(original);
			result.squaredDisplacement = 0.0D;
			return true;
		}
		// An aliased output returns false and leaves the destination untouched.
		if (original == result.position) {
			return false;
		}

		// Singleton candidates: the projection onto each row's plane alone, at displacement normal
		// * rhs.
		for (int row = 0; row < rows; row++) {
			// Each candidate is charged before it is evaluated, so a skipped parallel pair or
			// degenerate triple still uses budget.
			if (!reserve(result, remainingBudget)) {
				return publish(work, result);
			}
			double normalLengthSquared = normalX[row] * normalX[row]
					+ normalY[row] * normalY[row] + normalZ[row] * normalZ[row];
			double scale = work.rhs[row] / normalLengthSquared;
			candidate(normalX[row] * scale, normalY[row] * scale, normalZ[row] * scale,
					normalX, normalY, normalZ, offsets, rows, work);
		}
		for (int first = 0; first < rows; first++) {
			for (int second = first + 1; second < rows; second++) {
				if (!reserve(result, remainingBudget)) {
					return publish(work, result);
				}
				// Closest point on the line where both rows are active; parallel
				// rows have no such line and are skipped.
				double axisX = normalY[first] * normalZ[second] - normalZ[first] * normalY[second];
				double axisY = normalZ[first] * normalX[second] - normalX[first] * normalZ[second];
				double axisZ = normalX[first] * normalY[second] - normalY[first] * normalX[second];
				double denominator = axisX * axisX + axisY * axisY + axisZ * axisZ;
				// Zero squared cross product means parallel normals; the pair is charged but
				// yields no candidate.
				if (denominator > 0.0D) {
					double firstScale = work.rhs[first] / denominator;
					double secondScale = work.rhs[second] / denominator;
					double dx = firstScale * (normalY[second] * axisZ - normalZ[second] * axisY)
							+ secondScale * (axisY * normalZ[first] - axisZ * normalY[first]);
					double dy = firstScale * (normalZ[second] * axisX - normalX[second] * axisZ)
							+ secondScale * (axisZ * normalX[first] - axisX * normalZ[first]);
					double dz = firstScale * (normalX[second] * axisY - normalY[second] * axisX)
							+ secondScale * (axisX * normalY[first] - axisY * normalX[first]);
					candidate(dx, dy, dz, normalX, normalY, normalZ, offsets, rows, work);
				}
			}
		}
		for (int first = 0; first < rows; first++) {
			for (int second = first + 1; second < rows; second++) {
				for (int third = second + 1; third < rows; third++) {
					if (!reserve(result, remainingBudget)) {
						return publish(work, result);
					}
					// Point where all three rows are active (Cramer's rule).
					double axisX = normalY[second] * normalZ[third] - normalZ[second] * normalY[third];
					double axisY = normalZ[second] * normalX[third] - normalX[second] * normalZ[third];
					double axisZ = normalX[second] * normalY[third] - normalY[second] * normalX[third];
					double determinant = normalX[first] * axisX + normalY[first] * axisY + normalZ[first] * axisZ;
					// Only an exact zero is skipped; nearly dependent triples give huge offsets
					// that candidate() discards as non-finite or infeasible.
					if (determinant == 0.0D) {
						continue;
					}
					double firstScale = work.rhs[first] / determinant;
					double secondScale = work.rhs[second] / determinant;
					double thirdScale = work.rhs[third] / determinant;
					double dx = firstScale * axisX
							+ secondScale * (normalY[third] * normalZ[first] - normalZ[third] * normalY[first])
							+ thirdScale * (normalY[first] * normalZ[second] - normalZ[first] * normalY[second]);
					double dy = firstScale * axisY
							+ secondScale * (normalZ[third] * normalX[first] - normalX[third] * normalZ[first])
							+ thirdScale * (normalZ[first] * normalX[second] - normalX[first] * normalZ[second]);
					double dz = firstScale * axisZ
							+ secondScale * (normalX[third] * normalY[first] - normalY[third] * normalX[first])
							+ thirdScale * (normalX[first] * normalY[second] - normalY[first] * normalX[second]);
					candidate(dx, dy, dz, normalX, normalY, normalZ, offsets, rows, work);
				}
			}
		}
		// Order is singletons, then pairs, then triples; with strict improvement, the earliest
		// candidate wins a tie in cost.
		return publish(work, result);
	}

	/**
	 * Charges one candidate, or marks exhaustion once the visit count reaches the budget; a budget
	 * of 0 exhausts at once.
	 */
	private static boolean reserve(final Result result, final int budget) {
		if (result.candidatesVisited >= budget) {
			result.budgetExhausted = true;
			return false;
		}
		result.candidatesVisited++;
		return true;
	}

	/**
	 * Accepts original + d only if it is finite, strictly cheaper than the current best, and
	 * within FEASIBILITY_EPSILON on every row.
	 */
	private static void candidate(double dx, double dy, double dz,
			final double[] normalX, final double[] normalY, final double[] normalZ,
			final double[] offsets, final int rows, final Workspace work) {
		double x = work.originalX + dx;
		double y = work.originalY + dy;
		double z = work.originalZ + dz;
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
			return;
		}
		// Rounding can itself cross a row. Re-evaluate the exact published
		// position before accepting any candidate.
		dx = x - work.originalX;
		dy = y - work.originalY;
		dz = z - work.originalZ;
		double squaredDisplacement = dx * dx + dy * dy + dz * dz;
		// The cost check runs before the feasibility loop, so more expensive candidates skip the
		// per-row work.
		if (!Double.isFinite(squaredDisplacement) || squaredDisplacement >= work.bestCost) {
			return;
		}
		for (int row = 0; row < rows; row++) {
			double residual = offsets[row] - normalX[row] * x - normalY[row] * y - normalZ[row] * z;
			if (!Double.isFinite(residual) || residual > FEASIBILITY_EPSILON) {
				return;
			}
		}
		work.bestX = x;
		work.bestY = y;
		work.bestZ = z;
		work.bestCost = squaredDisplacement;
	}

	/**
	 * Returns false when no candidate was accepted, leaving the result's position and displacement
	 * unchanged.
	 */
	private static boolean publish(final Workspace work, final Result result) {
		if (!Double.isFinite(work.bestCost)) {
			return false;
		}
		result.position.set(work.bestX, work.bestY, work.bestZ);
		result.squaredDisplacement = work.bestCost;
		return true;
	}
}
