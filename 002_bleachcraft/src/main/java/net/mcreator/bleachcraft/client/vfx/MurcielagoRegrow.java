package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Regrowing Murcielago lance: the cut/regrow parameters, the per-texel quad geometry of the lance box
 * (x -1..x1, y -10..elbow, z -2..2 in arm-local pixels), and the right-arm frame read from the animation file.
 */
public final class MurcielagoRegrow {

	private MurcielagoRegrow() {
	}

	// === Part A — GEOMETRY ===

	public static final double ELBOW_Y = 18.0;
	public static final double TIP_Y = 12.0;
	public static final double PIVOT_Y = 22.0;
	public static final double BAND = 1;
	public static final double STRANDS = 3;
	public static final double X0 = -1;
	public static final double X1 = 3;
	public static final double Y0 = -10;
	public static final double Y1 = 2;
	public static final double Z0 = -2;
	public static final double Z1 = 2;
	public static final double AXIS_X = 1.0;
	public static final double AXIS_Z = 0.0;

	public static double elbow() { // arm-local height of the elbow
		return -4;
	}

	public static double tips() { // arm-local height just past the tips
		return -10.8;
	}

	public static record Params(
			double front, double band, double str, double shim, double elbow, double time, double x1, double axis) {
	}

	/**
	 * Cut progress p: below 0 untouched, 0..1 the cut front travels from the elbow to past the tips with the
	 * band and strands, 1..2 only the shimmer drains. NaN or p >= 2 returns null.
	 * The female variant uses the narrower arm (x1 = 2, axis at x = 0.5).
	 */
	public static Params params(double p, double time) {
		return params(p, time, false);
	}

	public static Params params(double p, double time, boolean female) {
		if (Double.isNaN(p) || p >= 2.0)
			return null;
		// The arm-local elbow is at -4 and the tips at -10.8. The female arm is one texel
		// narrower, with its strand axis centred at x = 0.5.
		double el = elbow(), ti = tips(), x1 = female ? 2.0 : X1, ax = female ? 0.5 : AXIS_X;
		if (p < 0.0)
			return new Params(el, 0, 0, 0, el, time, x1, ax);
		if (p <= 1.0) { // front eases from the elbow toward the tips
			double q = Math.max(0.0, Math.min(1.0, p));
			// A blend of 35% smoothstep and 65% linear. q = 0.25 gives s ≈ 0.217, q = 0.5 gives s
			// = 0.5, and q = 1 puts the front at -10.8.
			double s = q * q * (3.0 - 2.0 * q) * 0.35 + q * 0.65;
			// Strand reach shrinks from 3 at q = 0 to 1.5 at q = 1. Shimmer is full from q = 0.25
			// on.
			return new Params(el + (ti - el) * s, BAND, 3.0 * (1.0 - 0.5 * q), Math.min(1.0, q * 4.0), el, time, x1, ax);
		}
		// past the cut: no band or strands, shimmer drains
		return new Params(ti - 4.0, 0, 0, 2.0 - p, el, time, x1, ax);
	}

	/** cut front height for progress p, NaN when there is no cut */
	public static double cut(double p) {
		Params q = params(p, 0);
		return q == null ? Double.NaN : q.front();
	}

	static double fract(double v) {
		return v - Math.floor(v);
	}

	static double hash(double x, double y, double z) {
		double px = fract(x * 0.3183099 + 0.71) * 17.0, py = fract(y * 0.3183099 + 0.113) * 17.0,
				pz = fract(z * 0.3183099 + 0.419) * 17.0;
		// Cheap hash in [0, 1). The same inputs always give the same value, so the pattern is
		// stable from frame to frame.
		return fract(px * py * pz * (px + py + pz));
	}

	static double bayer(double px, double py) {
		int[] m = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
		int i = Math.floorMod((int) Math.floor(px), 4), j = Math.floorMod((int) Math.floor(py), 4);
		// 4x4 ordered-dither threshold. The values (k + 0.5) / 16 lie strictly inside (0, 1), so
		// "< 0.5" keeps exactly half of each 4x4 block.
		return (m[i + j * 4] + 0.5) / 16.0;
	}

	/**
	 * Palette level of the texel at (qx, qy, qz); 0 or less means no texel. Below the cut front only the
	 * band edge and the strands show; above it the band fades 6, 5, dithered 4, strands, then the shimmer.
	 */
	public static int level(double qx, double qy, double qz, Params u) {
		// hash * 2.99 stays below 3, so jag is -1, 0 or 1 and is fixed per (x, z) column.
		double jag = Math.floor(hash(qx, 3.7, qz) * 2.99) - 1; // jitter of the cut edge
		double e = Math.floor(qy - u.front()) + jag;

		double dx = qx - u.axis(), dz = qz - AXIS_Z;
		// The angle around the lance axis is in turns times 6, so the strand pattern repeats six
		// times per turn. The guard avoids atan2 at the axis itself.
		double a = ((dx * dx + dz * dz > 1e-6 ? Math.atan2(dz, dx) : 0.0) / (2.0 * Math.PI)) * 6.0;
		// strands step at 12 frames per second
		double tick = Math.floor(u.time() * 12.0) / 12.0;
		double s1 = Math.abs(fract(a + qy * 0.25 + tick * 0.3) - 0.5);
		double s2 = Math.abs(fract(a - qy * 0.25 - tick * 0.3 + 0.25) - 0.5);
		boolean strand = Math.min(s1, s2) < 0.09;
		// With str = 3 the reach is 2 or 3 texels. It is picked per twelfth of a turn, because
		// floor(a * 2) steps every 1/12 turn.
		double reach = Math.floor(u.str() * (0.5 + 0.5 * hash(Math.floor(a * 2.0), 2.7, 0.0)) + 0.5);

		// A negative e means the texel is below the cut front. -1 means no texel.
		if (e < 0) {
			int lv = -1;
			if (u.band() > 0 && e >= -1)
				lv = 1; // band edge
			if (u.str() > 0 && strand && e >= -reach)
				lv = e >= -reach * 0.5 ? 4 : 3; // strands reaching past the front
			return lv;
		}
		if (u.band() > 0) {
			if (e < 1)
				return 6;
			if (e < 2)
				return 5;
			if (e < 3 && bayer(qx + qz, qy) < 0.5)
				return 4; // dithered seam
			if (e < 5 && strand)
				return 4;
		}
		// shimmer flecks below the elbow
		if (u.shim() > 0 && qy < u.elbow() + 0.5
				&& hash(qx + Math.floor(u.time() * 6.0), qy + Math.floor(u.time() * 6.0),
						qz + Math.floor(u.time() * 6.0)) > 1.0 - 0.18 * u.shim())
			return 5;
		return 0;
	}

	/**
	 * One quad per live texel on the lance's sides, front/back and tip, each standing 0.35 off the box.
	 * Adds the quad corners and levels to the lists and returns how many quads were added.
	 */
	public static int texels(Params u, List<float[]> corners, List<Integer> levels) {
		if (u == null)
			return 0;
		int before = corners.size();
		// round(-4 - (-10)) = 6 rows, from the tip row at y = -10 up to the elbow.
		int rows = (int) Math.round(elbow() - Y0); // rows from the tip up to the elbow
		for (int i = 0; i < rows; i++) {
			double y = Y0 + i;
			double yc = y + 0.5;
			// side faces (x = x1 and x = X0)
			for (double z = Z0; z < Z1 - 1e-6; z += 1.0) {
				// Each face is sampled 0.3 inside the box and snapped to the texel centre, e.g. x1
				// - 0.3 = 2.7 becomes 2.5. The quad itself stands 0.35 outside. The opposite face
				// starts at z + 1 and runs along -z, so its corners go round the other way.
				face(u, u.x1() - 0.3, yc, z + 0.5, new double[] { u.x1() + 0.35, y, z }, new double[] { 0, 0, 1 },
						new double[] { 0, 1, 0 }, corners, levels);
				face(u, X0 + 0.3, yc, z + 0.5, new double[] { X0 - 0.35, y, z + 1 }, new double[] { 0, 0, -1 },
						new double[] { 0, 1, 0 }, corners, levels);
			}
			// front/back faces (z = ±2)
			for (double x = X0; x < u.x1() - 1e-6; x += 1.0) {
				face(u, x + 0.5, yc, Z1 - 0.5, new double[] { x + 1, y, Z1 + 0.35 }, new double[] { -1, 0, 0 },
						new double[] { 0, 1, 0 }, corners, levels);
				face(u, x + 0.5, yc, Z0 + 0.5, new double[] { x, y, Z0 - 0.35 }, new double[] { 1, 0, 0 },
						new double[] { 0, 1, 0 }, corners, levels);
			}
		}
		// the tip cap
		for (double x = X0; x < u.x1() - 1e-6; x += 1.0)
			for (double z = Z0; z < Z1 - 1e-6; z += 1.0)
				face(u, x + 0.5, Y0 + 0.5, z + 0.5, new double[] { x, Y0 - 0.35, z }, new double[] { 1, 0, 0 },
						new double[] { 0, 0, 1 }, corners, levels);
		return corners.size() - before;
	}

	private static int face(Params u, double cx, double cy, double cz, double[] c0, double[] du, double[] dv,
			List<float[]> corners, List<Integer> levels) {
		// Only x and z need snapping, because cy is already a row centre (y + 0.5).
		int lv = level(snap(cx), cy, snap(cz), u);
		if (lv <= 0)
			return 0;
		// 4 corners × xyz. Corner k is (u, v) = (0,0), (1,0), (1,1), (0,1) in that order.
		float[] q = new float[12];
		for (int k = 0; k < 4; k++) {
			double su = (k == 1 || k == 2) ? 1.0 : 0.0, sv = k >= 2 ? 1.0 : 0.0;
			q[k * 3] = (float) (c0[0] + du[0] * su + dv[0] * sv);
			q[k * 3 + 1] = (float) (c0[1] + du[1] * su + dv[1] * sv);
			q[k * 3 + 2] = (float) (c0[2] + du[2] * su + dv[2] * sv);
		}
		// corners and levels stay index-aligned: one entry each per quad.
		corners.add(q);
		levels.add(lv);
		return 1;
	}

	private static double snap(double v) {
		return Math.floor(v) + 0.5;
	}

	// === Part B — ANIMATION: bipedRightArm and biped channels parsed to timed tracks (missing channels are
	// empty and read as zero), composed into an arm-local -> model mapping. Linear keys, constant array
	// channels and vector/post key objects are supported. ===

	static record Track(double[] t, double[][] v) {
		double[] at(double time) {
			if (t.length == 0)
				return new double[3];
			// Expects t sorted ascending with one v per t, as track() builds them. Before the
			// first key the first value is held.
			if (time <= t[0])
				return v[0].clone();
			for (int i = 1; i < t.length; i++)
				if (time <= t[i]) {
					// The floor on the gap keeps duplicate key times from dividing by zero.
					double k = (time - t[i - 1]) / Math.max(1e-9, t[i] - t[i - 1]);
					return new double[] { v[i - 1][0] + (v[i][0] - v[i - 1][0]) * k, v[i - 1][1] + (v[i][1] - v[i - 1][1]) * k,
							v[i - 1][2] + (v[i][2] - v[i - 1][2]) * k };
				}
			return v[v.length - 1].clone(); // hold past the end
		}
	}

	public static record ArmClip(Track armRot, Track armPos, Track rootRot, Track rootPos) {
	}

	private static final Map<String, ArmClip> CLIPS = new HashMap<>();

	/**
	 * Parse the animation block: bipedRightArm (the lance arm) and biped (the root) rotation and position
	 * per clip. A missing file or block leaves no clips.
	 */
	public static void read(JsonObject file) {
		// A reload drops every clip of the previous file, even if the new file has none.
		CLIPS.clear();
		if (file == null || !file.has("animations"))
			return;
		for (var e : file.getAsJsonObject("animations").entrySet()) {
			JsonObject bones = e.getValue().getAsJsonObject().getAsJsonObject("bones");
			if (bones == null)
				continue;
			JsonObject arm = bones.has("bipedRightArm") ? bones.getAsJsonObject("bipedRightArm") : null;
			JsonObject root = bones.has("biped") ? bones.getAsJsonObject("biped") : null;
			CLIPS.put(e.getKey(), new ArmClip(track(arm, "rotation"), track(arm, "position"),
					track(root, "rotation"), track(root, "position")));
		}
	}

	public static boolean loaded() {
		return !CLIPS.isEmpty();
	}

	private static Track track(JsonObject bone, String channel) {
		if (bone == null || !bone.has(channel))
			return new Track(new double[0], new double[0][]);
		JsonElement ch = bone.get(channel);
		List<double[]> keys = new ArrayList<>();
		// Only the first three array entries are read.
		if (ch.isJsonArray()) { // constant channel (one key at t=0)
			keys.add(new double[] { 0, ch.getAsJsonArray().get(0).getAsDouble(), ch.getAsJsonArray().get(1).getAsDouble(),
					ch.getAsJsonArray().get(2).getAsDouble() });
		} else {
			for (var k : ch.getAsJsonObject().entrySet()) {
				JsonElement val = k.getValue();
				JsonArray vec = val.isJsonArray() ? val.getAsJsonArray()
						: val.getAsJsonObject().getAsJsonArray(val.getAsJsonObject().has("vector") ? "vector" : "post");
				// Key names are seconds. A non-numeric key throws NumberFormatException.
				keys.add(new double[] { Double.parseDouble(k.getKey()), vec.get(0).getAsDouble(), vec.get(1).getAsDouble(),
						vec.get(2).getAsDouble() });
			}
		}
		// JSON member order is not time order. at() needs ascending times.
		keys.sort((a, b) -> Double.compare(a[0], b[0]));
		double[] t = new double[keys.size()];
		double[][] v = new double[keys.size()][];
		for (int i = 0; i < t.length; i++) {
			t[i] = keys.get(i)[0];
			v[i] = new double[] { keys.get(i)[1], keys.get(i)[2], keys.get(i)[3] };
		}
		return new Track(t, v);
	}

	// rest pivot of bipedRightArm in model space
	public static final double[] PIVOT = { 5.0, 22.0, 0.0 };
	public static final double OUT = 0.35, PX = 0.05859375;

	/**
	 * Arm frame of the clip at the given time: 3 translation values followed by a column-major 3x3 matrix.
	 * The arm's rotation and position are composed under the root's rotation, then the root position is added.
	 */
	public static double[] armFrame(String clip, double seconds) {
		// An unknown or null clip gives the identity rotation with the translation at PIVOT.
		ArmClip c = clip == null ? null : CLIPS.get(clip);
		double[] ar = c == null ? new double[3] : c.armRot().at(seconds), ap = c == null ? new double[3] : c.armPos().at(seconds),
				rr = c == null ? new double[3] : c.rootRot().at(seconds), rp = c == null ? new double[3] : c.rootPos().at(seconds);
		double[] ra = rotation(-ar[0], -ar[1], ar[2]), rb = rotation(-rr[0], -rr[1], rr[2]);
		double[] armAt = { PIVOT[0] - ap[0], PIVOT[1] + ap[1], PIVOT[2] + ap[2] }; // x is mirrored
		double[] o = mul(rb, armAt);
		double[] m = mulM(rb, ra);
		// Layout: [0..2] translation, [3..5] the image of arm x, [6..8] of arm y, [9..11] of arm
		// z. Root x is subtracted, like the mirrored arm x.
		return new double[] { o[0] - rp[0], o[1] + rp[1], o[2] + rp[2], m[0], m[1], m[2], m[3], m[4] ,m[5], m[6], m[7], m[8] };
	}

	public static double[] toModel(double[] frame, double x, double y, double z) {
		return new double[] { frame[0] + frame[3] * x + frame[6] * y + frame[9] * z,
				frame[1] + frame[4] * x + frame[7] * y + frame[10] * z,
				frame[2] + frame[5] * x + frame[8] * y + frame[11] * z };
	}

	/** Rz * Ry * Rx from angles in degrees, column-major. */
	static double[] rotation(double xDeg, double yDeg, double zDeg) {
		double x = Math.toRadians(xDeg), y = Math.toRadians(yDeg), z = Math.toRadians(zDeg), cx = Math.cos(x), sx = Math.sin(x),
				cy = Math.cos(y), sy = Math.sin(y), cz = Math.cos(z), sz = Math.sin(z);
		double[] rx = { 1, 0, 0, 0, cx, sx, 0, -sx, cx }, ry = { cy, 0, -sy, 0, 1, 0, sy, 0, cy }, rz = { cz, sz, 0, -sz, cz, 0, 0, 0, 1 };
		// Rx is applied first, then Ry, then Rz.
		return mulM(rz, mulM(ry, rx));
	}

	static double[] mulM(double[] a, double[] b) { // column-major 3x3
		double[] o = new double[9];
		for (int c = 0; c < 3; c++)
			for (int r = 0; r < 3; r++)
				o[c * 3 + r] = a[r] * b[c * 3] + a[3 + r] * b[c * 3 + 1] + a[6 + r] * b[c * 3 + 2];
		return o;
	}

	static double[] mul(double[] m, double[] v) {
		return new double[] { m[0] * v[0] + m[3] * v[1] + m[6] * v[2], m[1] * v[0] + m[4] * v[1] + m[7] * v[2],
				m[2] * v[0] + m[5] * v[1] + m[8] * v[2] };
	}
}
