package net.mcreator.bleachcraft.story.academy.site;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The field site's QA camera spots: named position-sets over a site
 * established near the position, framing the site from above, the gate,
 * the open centre, a shed interior and an edge (ground always from the
 * heightmap).
 *
 * Each spot is a batch of plain {@code time set} and {@code tp} commands.
 */
public final class FieldSiteQa {
	/** Spot names in run order. */
	public static final List<String> SHOTS = List.of(
			"overview_day", "overview_dusk", "overview_night",
			"plan_day", "gate_night", "centre_night",
			"shed_interior_day", "edge_day");

	private FieldSiteQa() {
	}

	/** One camera set-piece: pose, ambient time and the game commands
	 *  that bring them about. */
	public record Shot(String name, double x, double y, double z,
			float yaw, float pitch, long time) {
		/**
		 * Runs time before teleport; %.2f with Locale.ROOT keeps a dot decimal separator whatever
		 * the server locale, so the command parser reads it.
		 */
		public List<String> commands() {
			return List.of(
					String.format(Locale.ROOT, "time set %d", time),
					String.format(Locale.ROOT, "tp @a %.2f %.2f %.2f %.2f %.2f",
							x, y, z, yaw, pitch));
		}
	}

	/**
	 * The spots for the site near {@code centre} (within 4 blocks, see
	 * {@link FieldSiteRecord#near}), framed against the deterministically
	 * regenerated layout; empty when no site is there.
	 */
	public static List<Shot> shots(ServerLevel level, BlockPos centre) {
		// Radius 4 is horizontal only, so a site is found even when centre sits at a different
		// height.
		FieldSiteRecord.Site site = FieldSiteRecord.get(level).near(level, centre, 4);
		if (site == null)
			return List.of();
		// The layout is rebuilt from the stored seed alone, so the same seed must always give the
		// same layout for these poses to match what was built.
		FieldSiteLayout layout = FieldSiteLayout.generate(site.seed());
		int x0 = centre.getX();
		int z0 = centre.getZ();
		// One below centre, which the shots treat as pad level; yBase + 1 is the walking surface
		// the edge check compares against.
		int yBase = centre.getY() - 1;
		int half = layout.half;
		FieldSiteLayout.Side gate = layout.gate;
		FieldSiteLayout.Side along = gate.clockwise();

		List<Shot> shots = new ArrayList<>();

		// Canted back from the gate corner so the inward marks stay in frame.
		double cx = x0 + gate.dx * (half - 3) + along.dx * (half - 3);
		double cz = z0 + gate.dz * (half - 3) + along.dz * (half - 3);
		// Capped at 184 so a high site cannot push the camera far above the terrain it frames.
		double cy = Math.min(yBase + 36, 184);
		double ax = x0 - gate.dx * 6.0;
		double az = z0 - gate.dz * 6.0;
		shots.add(look("overview_day", cx, cy, cz, ax, yBase, az, 6000L));
		shots.add(look("overview_dusk", cx, cy, cz, ax, yBase, az, 12700L));
		shots.add(look("overview_night", cx, cy, cz, ax, yBase, az, 18000L));

		// The plan from high above the gate side: the whole pad in one picture.
		shots.add(look("plan_day",
				x0 + gate.dx * 14.0, Math.min(yBase + 56, 184), z0 + gate.dz * 14.0,
				x0 - gate.dx * 3.0, yBase, z0 - gate.dz * 3.0,
				6000L));

		// Gate: from outside the gate at night, looking at the centre.
		int[] gxz = FieldSiteLayout.xz(gate, layout.gateCentre, half + 4);
		int gx = x0 + gxz[0];
		int gz = z0 + gxz[1];
		// Taken from the heightmap because the spot lies half + 4 blocks outside the pad, where
		// ground can differ from the pad.
		int gY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz);
		shots.add(look("gate_night", gx + 0.5, gY + 0.2, gz + 0.5,
				x0 + 0.5, yBase + 2.5, z0 + 0.5, 18000L));

		// Centre at night, from the side opposite the gate.
		double kx = x0 + 0.5 - gate.dx * 17.0;
		double kz = z0 + 0.5 - gate.dz * 17.0;
		shots.add(look("centre_night", kx, yBase + 3.5, kz,
				x0 + 0.5 + gate.dx * 8.0, yBase + 1, z0 + 0.5 + gate.dz * 8.0, 18000L));

		// Shed interior: stand just inside the doorway, look to the far wall.
		FieldSiteLayout.Shed shed = layout.sheds.stream()
				.filter(s -> !s.flatRoof() && s.holeRadius() > 0)
				.findFirst().orElse(layout.sheds.getFirst());
		// A docked shed stands one block higher, so both eye and target rise by one.
		int plat = shed.dock() ? 1 : 0;
		int[] door;
		// The door lies on the front wall: a north or south front fixes z to that wall edge and x
		// to doorAt, otherwise the reverse.
		if (shed.front().runsAlongX())
			door = new int[] { shed.doorAt(),
					shed.front() == FieldSiteLayout.Side.NORTH ? shed.rect().z0() : shed.rect().z1() };
		else
			door = new int[] { shed.front() == FieldSiteLayout.Side.WEST ? shed.rect().x0() : shed.rect().x1(),
					shed.doorAt() };
		FieldSiteLayout.Side in = shed.front().opposite();
		// Two blocks inward from the doorway, the opposite of the front side, puts the camera
		// inside the walls.
		double ix = x0 + door[0] + in.dx * 2 + 0.5;
		double iz = z0 + door[1] + in.dz * 2 + 0.5;
		boolean shedAlongX = shed.rect().alongX();
		// Picks the end of the shed's long axis farthest from the door as the look target; the
		// other axis uses the shed's centre line.
		int deep = shedAlongX
				? (Math.abs(door[0] - shed.rect().x0()) > Math.abs(door[0] - shed.rect().x1())
						? shed.rect().x0() : shed.rect().x1())
				: (Math.abs(door[1] - shed.rect().z0()) > Math.abs(door[1] - shed.rect().z1())
						? shed.rect().z0() : shed.rect().z1());
		double ixEnd = x0 + (shedAlongX ? deep : shed.rect().centreX()) + 0.5;
		double izEnd = z0 + (shedAlongX ? shed.rect().centreZ() : deep) + 0.5;
		shots.add(look("shed_interior_day", ix, yBase + plat + 1.6, iz,
				ixEnd, yBase + plat + 2.5, izEnd, 6000L));

		// Edge: the non-gate side whose ground differs most from the pad.
		FieldSiteLayout.Side farSide = null;
		// Starts at -1 so the first non-gate side always wins even at a zero height difference,
		// which keeps farSide non-null.
		int farDelta = -1;
		for (FieldSiteLayout.Side s : FieldSiteLayout.Side.values()) {
			if (s == gate)
				continue;
			// Samples 13 blocks beyond the pad edge on each side's midline.
			int[] p = FieldSiteLayout.xz(s, 0, half + 10 + 3);
			int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x0 + p[0], z0 + p[1]);
			if (Math.abs(h - (yBase + 1)) > farDelta) {
				farDelta = Math.abs(h - (yBase + 1));
				farSide = s;
			}
		}
		int[] camRel = FieldSiteLayout.xz(farSide, half - 1, half + 2);
		// Looks back across the pad from just outside it toward a point 8 blocks beyond the edge
		// on the far side.
		int[] lookRel = FieldSiteLayout.xz(farSide, -half / 3, half + 10 - 2);
		int wx = x0 + camRel[0];
		int wz = z0 + camRel[1];
		int lx = x0 + lookRel[0];
		int lz = z0 + lookRel[1];
		int camY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
		int lookY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
		shots.add(look("edge_day", wx + 0.5, camY + 5, wz + 0.5,
				lx + 0.5, lookY, lz + 0.5, 6000L));
		return shots;
	}

	/** A pose looking at a world point, facing computed the way the server
	 *  reads yaw/pitch. */
	private static Shot look(String name, double playerX, double playerY, double playerZ,
			double atX, double atY, double atZ, long time) {
		double dx = atX - playerX;
		// The tp pose is the feet; 1.62 is the standing eye height, so the aim is computed from
		// the eyes.
		double dy = atY - (playerY + 1.62); // eye height
		double dz = atZ - playerZ;
		// Minecraft yaw is 0 facing +z and increases clockwise, hence atan2(-dx, dz); pitch is
		// positive looking down.
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
		return new Shot(name, playerX, playerY, playerZ, yaw, pitch, time);
	}
}
