package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Toon splashes for Tiburón's moves, built from baked meshes loaded from
 * vfx/tiburon_toon_mesh.json: a bowl, a ground sheet and a flat glow quad,
 * followed by a second, wider and flatter wave at the same spot.
 */
final class TiburonToonSplash {

	/** Scale factors applied to the normalized mesh radius / height. */
	static final double WIDTH = 1.0;
	static final double HEIGHT = 1.0;
	/** Ground sheet radius relative to the splash radius. */
	static final double GROUND = 1.35;
	static final double LEVEL = 0.42;
	/** Glow intensity and size relative to the ground sheet radius. */
	static final double GLOW_LEVEL = 1.40;
	static final double GLOW_SIZE = 3.2;
	/** Second wave. */
	static final double RAST = 1.0;
	/** Life fraction at which the second wave starts. */
	static final double RAST_AT = 0.30;
	static final double RAST_WIDTH = 1.35;
	static final double RAST_HEIGHT = 0.60;
	/** Radius and height of the baked meshes, used to normalize them. */
	private static final double MESH_R = 4.06;
	private static final double MESH_H = 1.88;

	/**
	 * All splashes share one mesh file, loaded lazily on first use.
	 */
	private static final Identifier MESH = Identifier.fromNamespaceAndPath("bleachcraft", "vfx/tiburon_toon_mesh.json");
	private static Mesh bowl, ground;
	/**
	 * Once loading fails it is never retried, which avoids a load attempt and a warning on every
	 * frame.
	 */
	private static boolean failed;

	private TiburonToonSplash() {
	}

	record Mesh(float[] p, float[] uv, float[] n, int[] index) {
	}

	interface Sink {
		int vertex(int part, double[] pos, float u, float v, double[] normal, float w, float clock, float speed);

		void triangle(int part, int a, int b, int c);
	}

	static boolean ready() {
		// bowl is set only after a successful load, so a non-null bowl means both meshes are
		// ready.
		if (bowl != null)
			return true;
		if (failed)
			return false;
		try (Reader reader = new InputStreamReader(Minecraft.getInstance().getResourceManager().open(MESH),
				StandardCharsets.UTF_8)) {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			ground = mesh(root.getAsJsonObject("ground"));
			bowl = mesh(root.getAsJsonObject("bowl"));
			return true;
		} catch (Exception | LinkageError e) {
			failed = true;
			BleachcraftMod.LOGGER.warn("Tiburon toon splash meshes not loaded (no splashes drawn): {}", e.toString());
			return false;
		}
	}

	private static Mesh mesh(JsonObject o) {
		return new Mesh(floats(o.getAsJsonArray("position")), floats(o.getAsJsonArray("uv")),
				floats(o.getAsJsonArray("normal")), ints(o.getAsJsonArray("index")));
	}

	private static float[] floats(JsonArray a) {
		float[] f = new float[a.size()];
		for (int i = 0; i < f.length; i++)
			f[i] = a.get(i).getAsFloat();
		return f;
	}

	private static int[] ints(JsonArray a) {
		int[] f = new int[a.size()];
		for (int i = 0; i < f.length; i++)
			f[i] = a.get(i).getAsInt();
		return f;
	}

	/** Emits geometry for every splash event into the sink. */
	static void emit(List<TiburonMovesMotion.Splash> events, Sink out) {
		if (events.isEmpty() || !ready())
			return;
		for (TiburonMovesMotion.Splash e : events) {
			double g = clamp01(e.grow);
			double k = clamp01(e.k);
			// Dividing by MESH_R normalizes the baked mesh to unit radius. The splash starts at
			// 60% of r1 and reaches full size at g = 1.
			double r = e.r1 * (0.6 + 0.4 * g) * WIDTH / MESH_R;
			double hs = e.height * HEIGHT / MESH_H;
			// Seeded spin so neighbouring splashes don't line up.
			double yaw = e.turn + (e.seed * 2.399) % (2 * Math.PI);
			Vector3d up = new Vector3d(e.up[0], e.up[1], e.up[2]).normalize();
			// Align local +Y with the event's up vector, then spin around it.
			Quaterniond q = new Quaterniond().rotationTo(new Vector3d(0, 1, 0), up)
					.mul(new Quaterniond().rotationY(yaw));
			double rg = wave(out, e, e.seed, q, g, k, r, hs, 1.0, 1.0);
			glow(out, e, q, rg * GLOW_SIZE, GLOW_LEVEL * (0.4 + 0.6 * g) * (1 - k));
			// Second wave at the same spot, starting once the first is RAST_AT through its life.
			double life = 0.5 * g + 0.5 * k;
			double span = Math.max(0.05, 1 - RAST_AT);
			double rl = (life - RAST_AT) / span;
			if (rl > 0) {
				double rgw = clamp01(rl / 0.45);
				double rk = clamp01((rl - 0.45) / 0.55);
				// A 0.6 rad extra spin keeps the second wave's features from lining up with the
				// first's.
				Quaterniond rq = new Quaterniond(q).mul(new Quaterniond().rotationY(0.6));
				double rgR = wave(out, e, e.seed + 17, rq, rgw, rk, r, hs, RAST_WIDTH, RAST_HEIGHT);
				glow(out, e, rq, rgR * GLOW_SIZE, GLOW_LEVEL * (0.4 + 0.6 * rgw) * (1 - rk));
			}
		}
	}

	/**
	 * Draws the bowl and ground sheet of one wave; sw/sh scale its width and
	 * height. Returns the ground sheet radius.
	 */
	private static double wave(Sink out, TiburonMovesMotion.Splash e, int seed, Quaterniond q,
			double g, double k, double r, double hs, double sw, double sh) {
		double rb = r * sw * (0.55 + 0.45 * g + 0.15 * k);
		// Height has a floor so the bowl never scales to zero height.
		double by = Math.max(0.001, hs * sh * (0.25 + 0.75 * g) * (1 + 0.25 * k));
		double rgr = r * sw * GROUND * (0.5 + 0.5 * g + 0.35 * k);
		boolean live = g > 0.001;
		// Derived from the seed so that neighbouring waves animate out of phase.
		float clock = (float) (seed * 0.37);
		// Opacity of bowl and ground sheet, fading with k.
		double wb = live ? LEVEL * (0.7 + 0.3 * g) * Math.pow(1 - k, 1.3) : 0;
		// The ground sheet starts fading only after k passes 0.10, so it outlasts the bowl.
		double wg = live ? LEVEL * (0.8 + 0.25 * g) * Math.pow(1 - Math.max(0, k - 0.10) / 0.90, 1.1) : 0;
		if (wb > 0.01)
			place(out, 0, bowl, e.c, q, rb, by, rb, (float) wb, clock, 1.0f);
		// Ground sheet slightly raised along the up vector.
		double[] gc = {e.c[0] + e.up[0] * 0.30, e.c[1] + e.up[1] * 0.30, e.c[2] + e.up[2] * 0.30};
		if (wg > 0.01)
			place(out, 1, ground, gc, q, rgr, 1, rgr, (float) wg, clock, 0.6f);
		return rgr;
	}

	/** Emits one mesh part scaled, rotated by q and translated to c. */
	private static void place(Sink out, int part, Mesh m, double[] c, Quaterniond q,
			double sx, double sy, double sz, float w, float clock, float speed) {
		int n = m.p.length / 3;
		int[] at = new int[n];
		Vector3d p = new Vector3d(), nn = new Vector3d();
		for (int i = 0; i < n; i++) {
			q.transform(p.set(m.p[3 * i] * sx, m.p[3 * i + 1] * sy, m.p[3 * i + 2] * sz));
			// Normals use the same scale as positions and are renormalized afterwards; a
			// zero-length result is left as is.
			q.transform(nn.set(m.n[3 * i] * sx, m.n[3 * i + 1] * sy, m.n[3 * i + 2] * sz));
			double l = nn.length();
			if (l > 1.0e-9)
				nn.div(l);
			at[i] = out.vertex(part, new double[] {c[0] + p.x, c[1] + p.y, c[2] + p.z},
					m.uv[2 * i], m.uv[2 * i + 1], new double[] {nn.x, nn.y, nn.z}, w, clock, speed);
		}
		// Mesh indices are local, so they are remapped to the ids the sink returned for each
		// vertex.
		for (int t = 0; t < m.index.length; t += 3)
			out.triangle(part, at[m.index[t]], at[m.index[t + 1]], at[m.index[t + 2]]);
	}

	/** Base glow (part 2): a flat quad on the local XZ plane of the splash. */
	private static void glow(Sink out, TiburonMovesMotion.Splash e, Quaterniond q,
			double size, double inten) {
		if (inten <= 0.01 || size <= 0.01)
			return;
		double[] c = {e.c[0] + e.up[0] * 0.15, e.c[1] + e.up[1] * 0.15, e.c[2] + e.up[2] * 0.15};
		double[][] corners = {{-1, 1}, {1, 1}, {1, -1}, {-1, -1}};
		int[] at = new int[4];
		Vector3d p = new Vector3d();
		// The glow quad's normal is the splash's rotated local +Y axis.
		Vector3d nn = q.transform(new Vector3d(0, 1, 0));
		for (int i = 0; i < 4; i++) {
			q.transform(p.set(corners[i][0] * size, 0, corners[i][1] * size));
			at[i] = out.vertex(2, new double[] {c[0] + p.x, c[1] + p.y, c[2] + p.z},
					(float) ((corners[i][0] + 1) / 2), (float) ((1 - corners[i][1]) / 2),
					new double[] {nn.x, nn.y, nn.z}, (float) inten, e.seed, 1.0f);
		}
		out.triangle(2, at[0], at[1], at[2]);
		out.triangle(2, at[0], at[2], at[3]);
	}

	private static double clamp01(double x) {
		return Math.max(0, Math.min(1, x));
	}
}
