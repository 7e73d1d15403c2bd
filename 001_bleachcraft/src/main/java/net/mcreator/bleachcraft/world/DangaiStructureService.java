/*
 * Defines the Dangai corridor layout constants and builds the two paths a cleaner follows as lists
 * of x/z waypoints. getCleanerMainRoute walks the corridor from z = MIN_Z through each bend.
 * getCleanerBranchSweepRoute visits the same corners in reverse order, adds an out-and-back detour
 * into each side branch, and ends back at the start. Both lists are unmodifiable, and consecutive
 * duplicate points are dropped as they are built.
 */
package net.mcreator.bleachcraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.level.Level;

public final class DangaiStructureService {
	private DangaiStructureService() {
	}

	public static final int MIN_Z = -96;
	public static final int FIRST_CORRIDOR_LENGTH_BLOCKS = 993;
	public static final int FLOOR_SURFACE_Y = 65;

	public static final class CleanerRoutePoint {
		public final double x;
		public final double z;

		private CleanerRoutePoint(double x, double z) {
			this.x = x;
			this.z = z;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof CleanerRoutePoint other))
				return false;
			// Compares exactly through Double.compare, so 0.0 and -0.0 differ. hashCode mixes the
			// same raw bits, which keeps the two consistent.
			return Double.compare(other.x, this.x) == 0 && Double.compare(other.z, this.z) == 0;
		}

		@Override
		public int hashCode() {
			long xBits = Double.doubleToLongBits(this.x);
			long zBits = Double.doubleToLongBits(this.z);
			return (int) (xBits ^ (xBits >>> 32) ^ zBits ^ (zBits >>> 32));
		}
	}

	private static final int ROUTE_START_Z = MIN_Z;
	/**
	 * This is 993 blocks past -96, so the first bend sits at z 897.
	 */
	private static final int FIRST_BEND_Z = FIRST_CORRIDOR_LENGTH_BLOCKS + ROUTE_START_Z;

	public static final int CLEANER_BRANCH_REVERSE_DISTANCE = 24;

	public static final double CLEANER_WIDTH = 56.0D;
	public static final double CLEANER_HEIGHT = 39.0D;
	public static final double CLEANER_DEPTH = 42.0D;

	public static final int CLEANER_ROUTE_TURN_RADIUS = 100;

	public static List<CleanerRoutePoint> getCleanerBranchSweepRoute() {
		List<CleanerRoutePoint> points = new ArrayList<>();

		// Starts at the main route's last point (1110, 1047), since 947 + 100 = 1047. The other
		// +100 corners likewise equal main-route corners; for example, 1527 + 100 = 1627.
		routePoint(points, 1110.0D, 947.0D + CLEANER_ROUTE_TURN_RADIUS);
		routePoint(points, 910.0D, 947.0D + CLEANER_ROUTE_TURN_RADIUS);
		routePoint(points, 910.0D, 1200.0D + CLEANER_ROUTE_TURN_RADIUS);
		// Each detour end lies within a block of a DangaiPortalRegistry marker. Here x 1210 sits
		// beside the marker at 1209, 1300.
		branchDetour(points, 910.0D, 1200.0D + CLEANER_ROUTE_TURN_RADIUS, 1210.0D,
				1200.0D + CLEANER_ROUTE_TURN_RADIUS);
		routePoint(points, 910.0D, 1427.0D + CLEANER_ROUTE_TURN_RADIUS);
		routePoint(points, 230.0D, 1427.0D + CLEANER_ROUTE_TURN_RADIUS);
		routePoint(points, 230.0D, 1000.0D + CLEANER_ROUTE_TURN_RADIUS);
		branchDetour(points, 230.0D, 1000.0D + CLEANER_ROUTE_TURN_RADIUS, 510.0D,
				1000.0D + CLEANER_ROUTE_TURN_RADIUS);
		routePoint(points, 230.0D, 827.0D + CLEANER_ROUTE_TURN_RADIUS);
		routePoint(points, -270.0D, 827.0D + CLEANER_ROUTE_TURN_RADIUS);
		routePoint(points, -270.0D, 1120.0D + CLEANER_ROUTE_TURN_RADIUS);
		branchDetour(points, -270.0D, 1120.0D + CLEANER_ROUTE_TURN_RADIUS, -550.0D,
				1120.0D + CLEANER_ROUTE_TURN_RADIUS);
		routePoint(points, -270.0D, 1527.0D + CLEANER_ROUTE_TURN_RADIUS);
		routePoint(points, 330.0D, 1527.0D + CLEANER_ROUTE_TURN_RADIUS);
		routePoint(points, 330.0D, 1180.0D + CLEANER_ROUTE_TURN_RADIUS);
		branchDetour(points, 330.0D, 1180.0D + CLEANER_ROUTE_TURN_RADIUS, 610.0D,
				1180.0D + CLEANER_ROUTE_TURN_RADIUS);
		routePoint(points, 330.0D, 797.0D + CLEANER_ROUTE_TURN_RADIUS);
		routePoint(points, 0.0D, 797.0D + CLEANER_ROUTE_TURN_RADIUS);
		routePoint(points, 0.0D, 320.0D + CLEANER_ROUTE_TURN_RADIUS);
		branchDetour(points, 0.0D, 320.0D + CLEANER_ROUTE_TURN_RADIUS, -220.0D,
				320.0D + CLEANER_ROUTE_TURN_RADIUS);
		// Ends at the corridor start, which is the main route's first point.
		routePoint(points, 0.0D, ROUTE_START_Z);

		return Collections.unmodifiableList(points);
	}

	public static List<CleanerRoutePoint> getCleanerMainRoute() {
		List<CleanerRoutePoint> points = new ArrayList<>();

		routePoint(points, 0.0D, ROUTE_START_Z);
		routePoint(points, 0.0D, FIRST_BEND_Z);
		routePoint(points, 330.0D, FIRST_BEND_Z);
		routePoint(points, 330.0D, 1627.0D);
		routePoint(points, -270.0D, 1627.0D);
		routePoint(points, -270.0D, 927.0D);
		routePoint(points, 230.0D, 927.0D);
		routePoint(points, 230.0D, 1527.0D);
		routePoint(points, 910.0D, 1527.0D);
		routePoint(points, 910.0D, 1047.0D);
		routePoint(points, 1110.0D, 1047.0D);

		return Collections.unmodifiableList(points);
	}

	private static void routePoint(List<CleanerRoutePoint> points, double x, double z) {
		CleanerRoutePoint point = new CleanerRoutePoint(x, z);
		// Skips a point equal to the previous one, so repeated corners never produce zero-length
		// segments.
		if (points.isEmpty() || !points.get(points.size() - 1).equals(point))
			points.add(point);
	}

	// Adds an out-and-back detour toward a branch end, turning back
	// CLEANER_BRANCH_REVERSE_DISTANCE blocks before reaching it.
	private static void branchDetour(List<CleanerRoutePoint> points, double startX, double startZ,
			double endX, double endZ) {
		CleanerRoutePoint start = new CleanerRoutePoint(startX, startZ);
		if (points.isEmpty() || !points.get(points.size() - 1).equals(start))
			points.add(start);

		double dx = endX - startX;
		double dz = endZ - startZ;
		double length = Math.sqrt(dx * dx + dz * dz);
		// A branch no longer than 24 blocks gets no detour; only its start is recorded.
		if (length <= CLEANER_BRANCH_REVERSE_DISTANCE)
			return;

		// Backs off 24 blocks from the end along the unit direction. For example, start (910,
		// 1300) and end (1210, 1300) give dx 300 and length 300, so the stop is (1186, 1300). The
		// start is then added again, so the route comes back before continuing.
		double stopX = endX - dx / length * CLEANER_BRANCH_REVERSE_DISTANCE;
		double stopZ = endZ - dz / length * CLEANER_BRANCH_REVERSE_DISTANCE;
		points.add(new CleanerRoutePoint(stopX, stopZ));
		points.add(start);
	}

	public static boolean isDangai(Level level) {
		return level != null && BleachDimensions.DANGAI.equals(level.dimension());
	}
}
