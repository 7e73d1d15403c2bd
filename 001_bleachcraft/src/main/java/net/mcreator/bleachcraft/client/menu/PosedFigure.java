/*
 * Builds a small software portrait. load reads a geo model and its animations into a ClanRollGeo
 * model, and poseAt samples a clip into flat per-bone arrays. render turns that pose back into
 * bone poses, projects every cube corner through the camera and culls back faces. It then shades
 * each face by a fixed directional light and fills it as two depth-tested triangles. The head's
 * front face is remembered, so a pixel decal can be stamped over it after all geometry is drawn.
 */
package net.mcreator.bleachcraft.client.menu;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.mcreator.bleachcraft.client.clanroll.ClanRollGeo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/**
 * A cube model posed by an animation and drawn in software into a small ARGB image: the menus
 * use it for the Voice's low-resolution portrait. The model is a geo file's bones and cubes, the
 * pose each bone's rotation and offset at a moment of a clip, and the render a flat-lit
 * silhouette seen from the camera, with a decal laid over the head's front.
 */
final class PosedFigure {
	/** The Voice's mark: a question mark, lit pixels {@code #}. */
	static final String[] QUESTION = {".###.", "#...#", "....#", "...#.", "..#..", ".....", "..#.."};
	/** The figure's body colour before shading. */
	static final int BODY = 0xD6DDF0;

	/** Where the figure is seen from: turn and tilt (radians), pixels per model unit, the model point that lands on the anchor pixel, and the light's elevation in degrees. */
	record Camera(double yaw, double pitch, double scale, double[] focus, double[] anchor, double light) {}

	/** A pixel mark laid over the head's front face, inside {@code rect} = {u0, v0, u1, v1} of that face. */
	record Decal(String[] grid, int rgb, double[] rect) {}

	/**
	 * The parsed model, shared by every poseAt and render call.
	 */
	private final ClanRollGeo.Model model;

	private PosedFigure(ClanRollGeo.Model model) {
		this.model = model;
	}

	/** Reads the model and its animations; null when either cannot be read. */
	static @Nullable PosedFigure load(ResourceManager resources, Identifier geo, Identifier animation) {
		try {
			return new PosedFigure(ClanRollGeo.loadModel(read(resources, geo), read(resources, animation)));
		} catch (RuntimeException | IOException broken) {
			return null;
		}
	}

	/**
	 * Each animated bone's {rx, ry, rz, x, y, z} (degrees, model units) at {@code seconds} into the
	 * clip; a looping clip wraps, a one-shot holds its last frame. Unknown clips pose nothing.
	 */
	Map<String, double[]> poseAt(String clip, double seconds) {
		// Flattens ClanRollGeo's bone poses into six numbers each; render rebuilds them with unit
		// scale.
		Map<String, double[]> pose = new HashMap<>();
		for (Map.Entry<String, ClanRollGeo.BonePose> e : ClanRollGeo.poseAt(model, clip, seconds).entrySet()) {
			double[] r = e.getValue().rotation(), p = e.getValue().position();
			pose.put(e.getKey(), new double[] {r[0], r[1], r[2], p[0], p[1], p[2]});
		}
		return pose;
	}

	/** The posed figure as {@code cols} x {@code rows} ARGB pixels; pixels it does not cover are 0. */
	int[] render(Map<String, double[]> pose, int cols, int rows, Camera camera, @Nullable Decal decal) {
		// Pixels stay 0, fully transparent, unless a face covers them.
		int[] out = new int[cols * rows];
		double[] depth = new double[cols * rows];
		java.util.Arrays.fill(depth, Double.NEGATIVE_INFINITY);
		// The light direction for elevation e is (0.6 cos e, sin e, -0.8 cos e), which is unit
		// length for any e. At e = 0 it is (0.6, 0, -0.8), and at e = 90 it points straight up.
		double[] light = {Math.cos(Math.toRadians(camera.light())) * 0.6, Math.sin(Math.toRadians(camera.light())),
				-Math.cos(Math.toRadians(camera.light())) * 0.8};
		double[][] head = null;
		Map<String, ClanRollGeo.BonePose> posed = new HashMap<>();
		// Each pose array becomes a BonePose with scale (1, 1, 1), so poses never scale cubes
		// here.
		pose.forEach((name, v) -> posed.put(name, new ClanRollGeo.BonePose(new double[] {v[0], v[1], v[2]},
				new double[] {v[3], v[4], v[5]}, new double[] {1, 1, 1})));
		for (ClanRollGeo.Bone bone : model.bones().values()) {
			for (ClanRollGeo.Cube cube : bone.cubes()) {
				double[][] corners = new double[8][];
				for (int i = 0; i < 8; i++) {
					// The corner index bits pick the from or to value per axis: bit 0 for x, bit 1
					// for y and bit 2 for z. For example, i = 5 takes x from to, y from from and z
					// from to.
					double[] p = {(i & 1) == 0 ? cube.from()[0] : cube.to()[0], (i & 2) == 0 ? cube.from()[1] : cube.to()[1],
							(i & 4) == 0 ? cube.from()[2] : cube.to()[2]};
					corners[i] = view(ClanRollGeo.posed(model, bone, p, posed), camera);
				}
				for (int[] face : FACES) {
					double[][] q = {corners[face[0]], corners[face[1]], corners[face[2]], corners[face[3]]};
					double[] n = normal(q);
					// Back faces turn away from the viewer (the view looks down -z).
					if (n[2] <= 0)
						continue;
					// Brightness runs from 0.45 for faces turned away from the light up to 1.0 for
					// faces lit head-on, so unlit sides never go black.
					double lit = 0.45 + 0.55 * Math.max(0, n[0] * light[0] + n[1] * light[1] + n[2] * light[2]);
					int shade = 0xFF000000 | scale(BODY, lit);
					// The quad is split along its q0 to q2 diagonal into two triangles that share
					// the same shade.
					fill(out, depth, cols, rows, q[0], q[1], q[2], shade);
					fill(out, depth, cols, rows, q[0], q[2], q[3], shade);
					// A face is matched to the front by identity against FACES[FRONT]. If the head
					// bone has several cubes, the last cube's front face wins.
					if (face == FACES[FRONT] && "head".equalsIgnoreCase(bone.name()))
						head = q;
				}
			}
		}
		// The decal is laid on after all faces and writes without a depth test, so it stays on top
		// of whatever the head face was covered by.
		if (decal != null && head != null)
			stamp(out, cols, rows, head, decal);
		return out;
	}

	/** Cube corner pairs per face, wound so the normal points out; the front (north, -z) is index 0. */
	private static final int[][] FACES = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 4, 6, 2}, {1, 3, 7, 5}, {2, 6, 7, 3}, {0, 1, 5, 4}};
	private static final int FRONT = 0;

	/** Model to image space: turned and tilted about the focus, scaled, and the focus put on the anchor (y down). */
	private static double[] view(double[] p, Camera c) {
		// The point is turned about the vertical axis by yaw and then tilted by pitch, all about
		// the focus. The result is scaled, placed on the anchor with y flipped downward, and given
		// a negated z so that larger z means nearer.
		double x = p[0] - c.focus()[0], y = p[1] - c.focus()[1], z = p[2] - c.focus()[2];
		double cy = Math.cos(c.yaw()), sy = Math.sin(c.yaw());
		double x1 = x * cy + z * sy, z1 = -x * sy + z * cy;
		double cp = Math.cos(c.pitch()), sp = Math.sin(c.pitch());
		double y2 = y * cp - z1 * sp, z2 = y * sp + z1 * cp;
		return new double[] {c.anchor()[0] + x1 * c.scale(), c.anchor()[1] - y2 * c.scale(), -z2 * c.scale()};
	}

	/** Unit normal of a face in image space, with +z toward the viewer and y flipped back up. */
	private static double[] normal(double[][] q) {
		// Image z runs toward the viewer, the mirror of model z, so the corner order flips too.
		double ax = q[3][0] - q[0][0], ay = -(q[3][1] - q[0][1]), az = q[3][2] - q[0][2];
		double bx = q[1][0] - q[0][0], by = -(q[1][1] - q[0][1]), bz = q[1][2] - q[0][2];
		double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
		// A degenerate face gets a zero normal, whose z of 0 makes render cull it.
		double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
		return l < 1e-9 ? new double[3] : new double[] {nx / l, ny / l, nz / l};
	}

	/** Fills a triangle, keeping the nearest surface per pixel (larger z is nearer). */
	private static void fill(int[] out, double[] depth, int cols, int rows, double[] a, double[] b, double[] c, int argb) {
		// The triangle's bounding box is clamped to the image, so triangles partly or wholly
		// off-screen cost no out-of-range writes.
		int x0 = Math.max(0, (int) Math.floor(Math.min(a[0], Math.min(b[0], c[0]))));
		int x1 = Math.min(cols - 1, (int) Math.ceil(Math.max(a[0], Math.max(b[0], c[0]))));
		int y0 = Math.max(0, (int) Math.floor(Math.min(a[1], Math.min(b[1], c[1]))));
		int y1 = Math.min(rows - 1, (int) Math.ceil(Math.max(a[1], Math.max(b[1], c[1]))));
		// Twice the signed area of the triangle; near-zero triangles draw nothing.
		double area = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
		if (Math.abs(area) < 1e-9)
			return;
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++) {
				double px = x + 0.5, py = y + 0.5;
				// Barycentric weights are computed at pixel centres. Dividing by the signed area
				// makes them non-negative inside the triangle whichever way it is wound.
				double w0 = ((b[0] - px) * (c[1] - py) - (b[1] - py) * (c[0] - px)) / area;
				double w1 = ((c[0] - px) * (a[1] - py) - (c[1] - py) * (a[0] - px)) / area;
				double w2 = 1 - w0 - w1;
				if (w0 < 0 || w1 < 0 || w2 < 0)
					continue;
				double z = w0 * a[2] + w1 * b[2] + w2 * c[2];
				int i = y * cols + x;
				// A strictly greater test means that on an exact tie the surface drawn first keeps
				// the pixel.
				if (z > depth[i]) {
					depth[i] = z;
					out[i] = argb;
				}
			}
	}

	/** Lays the decal's lit pixels over the projected face, inside its rect of the face. */
	private static void stamp(int[] out, int cols, int rows, double[][] face, Decal decal) {
		String[] grid = decal.grid();
		double[] r = decal.rect();
		for (int gy = 0; gy < grid.length; gy++)
			for (int gx = 0; gx < grid[gy].length(); gx++) {
				if (grid[gy].charAt(gx) != '#')
					continue;
				// u and v are the centre of the grid cell, mapped into the decal rect. For
				// example, in a 5-wide grid with u running 0.2 to 0.8, column 0 lands at 0.2 + 0.6
				// * 0.5 / 5 = 0.26.
				double u = r[0] + (r[2] - r[0]) * (gx + 0.5) / grid[gy].length();
				double v = r[1] + (r[3] - r[1]) * (gy + 0.5) / grid.length;
				// Bilinear over the face as seen: its top edge (corners 1, 2) and bottom edge (0, 3),
				// each taken left to right on screen.
				double[] tl = face[1][0] <= face[2][0] ? face[1] : face[2], tr = tl == face[1] ? face[2] : face[1];
				// Left and right are chosen by screen x on each edge, so the decal reads the right
				// way round whichever way the face is turned.
				double[] bl = face[0][0] <= face[3][0] ? face[0] : face[3], br = bl == face[0] ? face[3] : face[0];
				double x = lerp(lerp(tl[0], tr[0], u), lerp(bl[0], br[0], u), v);
				double y = lerp(lerp(tl[1], tr[1], u), lerp(bl[1], br[1], u), v);
				int px = (int) Math.floor(x), py = (int) Math.floor(y);
				// Decal pixels that fall outside the image are dropped.
				if (px >= 0 && py >= 0 && px < cols && py < rows)
					out[py * cols + px] = 0xFF000000 | decal.rgb();
			}
	}

	private static double lerp(double a, double b, double f) {
		return a + (b - a) * f;
	}

	private static int scale(int rgb, double k) {
		// Each channel is multiplied and capped at 255. For example, the red of BODY, 0xD6 = 214,
		// at 0.45 brightness becomes (int) 96.3 = 96.
		int r = (int) Math.min(255, ((rgb >> 16) & 255) * k), g = (int) Math.min(255, ((rgb >> 8) & 255) * k),
				b = (int) Math.min(255, (rgb & 255) * k);
		return r << 16 | g << 8 | b;
	}

	private static String read(ResourceManager resources, Identifier id) throws IOException {
		Optional<net.minecraft.server.packs.resources.Resource> resource = resources.getResource(id);
		// A missing resource is reported as an IOException, which load turns into null.
		if (resource.isEmpty())
			throw new IOException("Missing " + id);
		try (InputStream in = resource.get().open()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
