package net.mcreator.bleachcraft.block.furniture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * The wire connector points on host blocks and the shape of the wire hanging
 * between two of them.
 */
public final class WireCurve {
	/** Longest horizontal span of a wire, in blocks. */
	public static final int MAX_SPAN = 32;

	/** Largest height difference between the ends of a wire, in blocks. */
	public static final int MAX_RISE = 12;

	/** Sag per block of horizontal span: sag = clamp(SAG_K * hspan, SAG_MIN, SAG_MAX). */
	public static final double SAG_K = 0.035;

	/** Sag floor. */
	public static final double SAG_MIN = 0.15;

	/** Sag ceiling. */
	public static final double SAG_MAX = 1.6;

	/** A communication line sags this much more than a power line. */
	public static final double COMM_SAG = 1.3;

	/** The two line kinds. */
	public static final String POWER = "power", COMM = "comm";

	/** Connector points in model pixels, by block, section and name. */
	private static final Map<String, Map<String, Map<String, double[]>>> BASE = new LinkedHashMap<>();
	/** The same points turned for each horizontal facing. */
	private static final Map<String, Map<String, Map<Direction, Map<String, Vec3>>>> TURNED = new LinkedHashMap<>();

	private static void base(String block, String section, String name, double x, double y, double z) {
		BASE.computeIfAbsent(block, k -> new LinkedHashMap<>()).computeIfAbsent(section, k -> new LinkedHashMap<>())
				.put(name, new double[] { x, y, z });
	}

	/** Turns a point about the block centre for a facing, rounded to four decimals. */
	private static Vec3 turn(double[] p, Direction facing) {
		// Points are in pixels, 0 to 16, so they turn about the centre, 8.
		double x = p[0] - 8.0, z = p[2] - 8.0;
		int steps = switch (facing) {
			case WEST -> 1;
			case NORTH -> 2;
			case EAST -> 3;
			default -> 0;
		};
		for (int i = 0; i < steps; i++) {
			double t = x;
			x = -z;
			z = t;
		}
		// Height is unchanged. Rounding to four decimals keeps turned points exact, for example
		// 12.5 staying 12.5 and not drifting.
		return new Vec3(Math.round((x + 8) * 10000) / 10000.0, p[1], Math.round((z + 8) * 10000) / 10000.0);
	}

	private WireCurve() {
	}

	static {
		// The left and right tips sit 14.5 pixels either side of 8, past the block's edges. The
		// two swap under mirrorName.
		base("karakura_utility_pole", "crossarm", "left", -6.5, 14.2, 12.5);
		base("karakura_utility_pole", "crossarm", "centre", 8, 14.2, 12.5);
		base("karakura_utility_pole", "crossarm", "right", 22.5, 14.2, 12.5);
		base("karakura_utility_pole", "shaft", "comm", 8, 9.7, 1.4);
		base("karakura_utility_pole", "top", "top", 8, 15.7, 8);

		/* The transformer's two drop terminals, mirrored across the face. */
		base("karakura_utility_pole", "transformer", "drop_a", 6.6, 15.3, 15.2);
		base("karakura_utility_pole", "transformer", "drop_b", 9.4, 15.3, 15.2);
		base("karakura_wire_anchor", "default", "tip", 8, 11.3, 3.4);

		// Built once for all four horizontal facings. The innermost maps are immutable copies.
		BASE.forEach((block, sections) -> sections.forEach((section, points) -> {
			for (var facing : Direction.Plane.HORIZONTAL) {
				var out = new LinkedHashMap<String, Vec3>();
				points.forEach((name, p) -> out.put(name, turn(p, facing)));
				TURNED.computeIfAbsent(block, k -> new LinkedHashMap<>())
						.computeIfAbsent(section, k -> new LinkedHashMap<>()).put(facing, Map.copyOf(out));
			}
		}));
	}

	/** Connector points by block, section and facing, in model pixels. */
	public static Map<String, Map<String, Map<Direction, Map<String, Vec3>>>> table() {
		return TURNED;
	}

	/** Connector points in block units; empty for an unknown block, section or facing. */
	public static Map<String, Vec3> connectors(String id, String section, Direction facing) {
		var sections = TURNED.get(id);
		var byFacing = sections == null ? null : sections.get(section);
		var points = byFacing == null ? null : byFacing.get(facing);
		if (points == null)
			return Map.of();
		var out = new LinkedHashMap<String, Vec3>();
		// Scales by 1/16 to turn pixels into blocks. Each call returns a new map.
		points.forEach((name, p) -> out.put(name, p.scale(0.0625)));
		return out;
	}

	/** The connector name on a mirrored host. */
	public static String mirrorName(String name) {
		return switch (name) {
			case "left" -> "right";
			case "right" -> "left";
			case "drop_a" -> "drop_b";
			case "drop_b" -> "drop_a";
			default -> name;
		};
	}

	/** A link is a communication line if either end is the comm connector. */
	public static String kind(String c, String tc) {
		return (c.equals(COMM) || tc.equals(COMM)) ? COMM : POWER;
	}

	/** The sag of a link: the clamped span sag, times COMM_SAG for a communication line. */
	public static double sag(double hspan, String kind) {
		// 10 blocks give 0.35. Below about 4.3 blocks the 0.15 floor applies. At MAX_SPAN, 32
		// blocks give 1.12, so the ceiling only matters beyond that. A comm line at 10 blocks sags
		// 0.455.
		double s = Math.min(SAG_MAX, Math.max(SAG_MIN, SAG_K * hspan));
		return kind.equals(COMM) ? s * COMM_SAG : s;
	}

	/** Horizontal span of the direct segment. */
	public static double hspan(Vec3 a, Vec3 b) {
		return Math.hypot(b.x - a.x, b.z - a.z);
	}

	/** A point on the curve at t - the straight chord minus a parabolic drop
	 * that reaches {@code sag} at mid-span. */
	public static Vec3 point(Vec3 a, Vec3 b, double sag, double t) {
		// 4t(1-t) is 0 at both ends and 1 at t = 0.5, so the ends stay fixed and the dip at
		// mid-span is exactly sag.
		return new Vec3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t - 4 * sag * t * (1 - t),
				a.z + (b.z - a.z) * t);
	}

	/**
	 * Two segments per block of distance, at least one.
	 */
	public static int segments(Vec3 a, Vec3 b) {
		// 3.2 blocks give ceil(6.4) = 7. Even a zero distance gives 1, so curve never divides by
		// zero.
		return Math.max(1, (int) Math.ceil(a.distanceTo(b) * 2.0));
	}

	/** Whether the ends are within the span and rise limits. */
	public static boolean inRange(Vec3 a, Vec3 b) {
		// The 1e-9 lets a span of exactly 32 pass despite rounding.
		return hspan(a, b) <= MAX_SPAN + 1e-9 && Math.abs(b.y - a.y) <= MAX_RISE + 1e-9;
	}

	/** Whether {@code a} comes first: lower anchor first, ties broken on x then z
	 * so the order is deterministic. */
	public static boolean lowerFirst(Vec3 a, Vec3 b) {
		if (a.y != b.y)
			return a.y < b.y;
		if (a.x != b.x)
			return a.x < b.x;
		// For identical points this returns true whichever way round they are passed.
		return a.z <= b.z;
	}

	/**
	 * The points along the wire from {@code a} to {@code b}.
	 */
	public static Vec3[] curve(Vec3 a, Vec3 b, String kind) {
		int n = segments(a, b);
		double sag = sag(hspan(a, b), kind);
		var out = new Vec3[n + 1];
		// n segments need n + 1 points, from a to b inclusive.
		for (int i = 0; i <= n; i++)
			out[i] = point(a, b, sag, (double) i / n);
		return out;
	}

}
