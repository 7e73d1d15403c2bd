/*
 * Builds small meshes on the CPU every frame and queues each one as its own render pass. A caller
 * creates a Draw with draw, sets palette, strength, time and numbered parameters, then hands a
 * list of draws and their orders to submit. For each draw, submit takes a pooled pass, picks
 * pipelines from the blend and glow flag, and builds the geometry through build, grid, quad,
 * vertex and shade. It then queues the pass, or finishes it when no vertices came out. A placement
 * is the ten-double array from compose, read back by vertex. init registers the four pipelines
 * once.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Optional;

/**
 * Small solid and glowing meshes placed in the cast frame: spheres, tubes,
 * discs, walls and rocks. A {@link Draw} names the mesh, the look its
 * vertices are shaded with and the placement ({@link #compose}); the looks
 * read the draw's palette, strength, time and numbered parameters. Meshes are
 * built on the CPU each frame in camera space and drawn through one
 * {@link HollowArtsMeshPass} per draw.
 */
final class HollowArtsMeshes {
	private HollowArtsMeshes() {
	}

	/** SOLID draws opaque with depth, ADD adds light, OVER lays a dark film. */
	enum Blend {
		SOLID, ADD, OVER
	}

	// Mesh ids.
	static final int ROCK = 0, SPHERE = 2, WALL = 3, TUBE = 4, DISC = 5;
	// Looks.
	static final int BEAM_CORE = 3, BEAM_RIM = 4, SHELL = 5, CORONA = 6, CRATER_WALL = 7, POOL = 8,
			SCORCH = 9, STONE = 10;

	/**
	 * The no-turn quaternion in (x, y, z, w) order, for compose.
	 */
	static final double[] IDENTITY_Q = {0, 0, 0, 1};

	/**
	 * Each vertex carries a three-float position and a four-float colour; shade already bakes in
	 * the look, so no normals reach the GPU.
	 */
	private static final VertexFormat FORMAT = VertexFormat.builder(0)
			.addAttribute("Position", GpuFormat.RGB32_FLOAT)
			.addAttribute("Color", GpuFormat.RGBA32_FLOAT)
			.build();
	/**
	 * One uniform block, filled per pass by submit with time and strength.
	 */
	private static final BindGroupLayout U = BindGroupLayout.builder()
			.withUniform("HollowMesh", UniformType.UNIFORM_BUFFER).build();
	/**
	 * SOLID runs in the solid phase with no blend mode; the other three run in the FX or GLOW
	 * phases with additive or premultiplied blending.
	 */
	static final RenderPipeline SOLID = HollowArtsMeshPass.pipeline("hollow_mesh_solid", "hollow_mesh",
			HollowArtsPass.Phase.SOLID, Optional.empty(), true, 0b0111, 0f, 0f, FORMAT, List.of(), U);
	static final RenderPipeline ADD = HollowArtsMeshPass.pipeline("hollow_mesh_add", "hollow_mesh",
			HollowArtsPass.Phase.FX, Optional.of(HollowArtsVfxBatch.BLEND_ADD), false, 0b1111, 0f, 0f, FORMAT,
			List.of(), U);
	static final RenderPipeline OVER = HollowArtsMeshPass.pipeline("hollow_mesh_over", "hollow_mesh",
			HollowArtsPass.Phase.FX, Optional.of(HollowArtsMeshPass.PREMULTIPLIED), false, 0b1111, 0f, 0f, FORMAT,
			List.of(), U);
	static final RenderPipeline GLOW = HollowArtsMeshPass.pipeline("hollow_mesh_glow", "hollow_mesh",
			HollowArtsPass.Phase.GLOW, Optional.of(HollowArtsVfxBatch.BLEND_ADD), false, 0b1111, 0f, 0f, FORMAT,
			List.of(), U);

	/**
	 * Passes come from a shared pool instead of being created per draw.
	 */
	private static final HollowArtsMeshPass.Pool POOL_OF_PASSES = new HollowArtsMeshPass.Pool();
	/**
	 * Guarded by the synchronized init so the pipelines register only once.
	 */
	private static boolean registered;

	/** Registers the mesh pipelines once. */
	static synchronized void init() {
		if (registered)
			return;
		registered = true;
		HollowArtsVfxBatch.registerPipelines(SOLID, ADD, OVER, GLOW);
	}

	/** One mesh placed in the frame, with its look's inputs. */
	static final class Draw {
		final HollowArtsDraw target;
		final int mesh, look;
		final Blend blend;
		final boolean glow;
		final double[] place;
		/**
		 * Default palette for draws that never call palette(); shade reads stops at offsets 3 and
		 * 6.
		 */
		double[] palette = HollowArtsStrips.palette(0xFF2A3A);
		double k = 1.0, time;
		/**
		 * Numbered parameters: TUBE reads 4, 5, 7, 8 and 9, the looks read 11, 12 and 20 to 22;
		 * unset slots stay 0.
		 */
		final double[] p = new double[24];

		Draw(HollowArtsDraw target, int mesh, int look, Blend blend, boolean glow, double[] place) {
			this.target = target;
			this.mesh = mesh;
			this.look = look;
			this.blend = blend;
			this.glow = glow;
			this.place = place;
		}

		Draw palette(double[] v) {
			palette = v;
			return this;
		}

		/** The look's strength. */
		Draw k(double v) {
			k = v;
			return this;
		}

		/** Seconds, for the looks that flicker. */
		Draw time(double v) {
			time = v;
			return this;
		}

		/** Numbered look parameter {@code i}. */
		Draw p(int i, double v) {
			p[i] = v;
			return this;
		}
	}

	/**
	 * A draw of {@code mesh} shaded by {@code look}, blended by {@code blend}, also lighting the
	 * bloom when {@code glow}, at {@code place} from {@link #compose}.
	 */
	static Draw draw(HollowArtsDraw target, int mesh, int look, Blend blend, boolean glow, double[] place) {
		return new Draw(target, mesh, look, blend, glow, place);
	}

	/** A placement: scale by (sx, sy, sz), turn by {@code q}, then move to {@code pos}. */
	static double[] compose(double[] pos, double[] q, double sx, double sy, double sz) {
		// Layout read by vertex: 0 to 2 position, 3 to 6 quaternion, 7 to 9 scale on each local
		// axis.
		return new double[] {pos[0], pos[1], pos[2], q[0], q[1], q[2], q[3], sx, sy, sz};
	}

	/** The rotation about X, then Y, then Z by the given radians. */
	static double[] fromEuler(double x, double y, double z) {
		double[] qx = HollowCeroXMath.axisAngle(new double[] {1, 0, 0}, x);
		double[] qy = HollowCeroXMath.axisAngle(new double[] {0, 1, 0}, y);
		double[] qz = HollowCeroXMath.axisAngle(new double[] {0, 0, 1}, z);
		// Multiplied as qz * (qy * qx), so the X turn applies first and Z last.
		return HollowCeroXMath.qmul(qz, HollowCeroXMath.qmul(qy, qx));
	}

	static double[] fromUnitVectors(double[] from, double[] to) {
		return HollowCeroXMath.fromUnitVectors(from, to);
	}

	/** Queues every draw as its own pass, at the matching order. */
	static void submit(HollowArtsDraw target, List<Draw> draws, List<Double> orders) {
		for (int i = 0; i < draws.size(); i++) {
			Draw d = draws.get(i);
			// Draws beyond the orders list fall back to order 7.0.
			double order = i < orders.size() ? orders.get(i) : 7.0;
			// Solid draws get only the solid pipeline, ADD and OVER draws the matching FX one, and
			// a glow draw also gets the bloom pipeline.
			HollowArtsMeshPass pass = POOL_OF_PASSES.take().setup(
					d.blend == Blend.SOLID ? SOLID : null,
					d.blend == Blend.ADD ? ADD : d.blend == Blend.OVER ? OVER : null,
					d.glow ? GLOW : null, "HollowMesh", 7, order);
			build(d, pass);
			// Uniform vector: time, strength, then two zeros.
			pass.uniforms(new float[] {(float) d.time, (float) d.k, 0, 0});
			// A mesh id that build does not know yields no vertices, so nothing is queued and the
			// pass is finished.
			if (pass.vn > 0)
				target.pass(pass);
			else
				pass.finish();
		}
	}

	// ── geometry ────────────────────────────────────────────────────────────

	/** Appends the draw's mesh to the pass, placed, shaded and in camera space. */
	private static void build(Draw d, HollowArtsMeshPass pass) {
		switch (d.mesh) {
			case ROCK -> {
				// A cube with each corner pushed in a little, flat shaded per face.
				int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
				double[][] c = new double[8][];
				for (int i = 0; i < 8; i++) {
					// Each corner sits between 0.8 and 1.0 from the centre, set by its index
					// alone; corner 5 (bits 101) lands at (+j, -j, +j).
					double j = 0.8 + 0.2 * HollowCeroXMath.hash(i * 7.3);
					c[i] = new double[] {((i & 1) * 2 - 1) * j, ((i >> 1 & 1) * 2 - 1) * j, ((i >> 2 & 1) * 2 - 1) * j};
				}
				for (int[] f : faces)
					quad(d, pass, c[f[0]], c[f[1]], c[f[2]], c[f[3]]);
			}
			case SPHERE -> grid(d, pass, 12, 16, (a, b) -> {
				// a from 0 to 1 sweeps latitude from the bottom pole to the top, b a full turn of
				// longitude, on a unit sphere.
				double lat = Math.PI * (a - 0.5), lon = 2 * Math.PI * b;
				return new double[] {Math.cos(lat) * Math.cos(lon), Math.sin(lat), Math.cos(lat) * Math.sin(lon)};
			});
			// An open cylinder of radius 1 from y = 0 up to y = 1.
			case WALL -> grid(d, pass, 4, 24, (a, b) -> new double[] {Math.cos(2 * Math.PI * b), a, Math.sin(2 * Math.PI * b)});
			case TUBE -> {
				// The beam from s0 to s1 of its length along -Z, radius scaled by p9.
				double length = d.p[4], radius = d.p[5] * (d.p[9] == 0 ? 1 : d.p[9]);
				// s0 and s1 are fractions of the length: length 10 with p7 = 0.2 and p8 = 0.5 runs
				// from z = -2 to z = -5.
				double s0 = d.p[7] * length, s1 = d.p[8] * length;
				grid(d, pass, 8, 16, (a, b) -> new double[] {Math.cos(2 * Math.PI * b) * radius,
						Math.sin(2 * Math.PI * b) * radius, -(s0 + (s1 - s0) * a)});
			}
			// A flat unit disc in the XZ plane, with a as the radius from centre to rim.
			case DISC -> grid(d, pass, 4, 24, (a, b) -> new double[] {Math.cos(2 * Math.PI * b) * a, 0, Math.sin(2 * Math.PI * b) * a});
			default -> {
			}
		}
	}

	private interface Surface {
		double[] at(double a, double b);
	}

	/** A rows x columns grid over the surface, two triangles per cell. */
	private static void grid(Draw d, HollowArtsMeshPass pass, int rows, int cols, Surface s) {
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) {
				double a0 = r / (double) rows, a1 = (r + 1) / (double) rows;
				double b0 = c / (double) cols, b1 = (c + 1) / (double) cols;
				// Corners in the order a0b0, a0b1, a1b1, a1b0, which sets the winding quad uses
				// for its normal and triangles.
				quad(d, pass, s.at(a0, b0), s.at(a0, b1), s.at(a1, b1), s.at(a1, b0));
			}
	}

	private static void quad(Draw d, HollowArtsMeshPass pass, double[] a, double[] b, double[] c, double[] e) {
		// One normal from two edges at the first corner, shared by all four corners, so every quad
		// shades flat; a collapsed quad gets the zero vector from norm.
		double[] n = HollowCeroXMath.norm(HollowCeroXMath.cross(HollowCeroXMath.sub(b, a), HollowCeroXMath.sub(e, a)));
		// Each quad adds four vertices of its own; none are shared with its neighbours.
		int i0 = vertex(d, pass, a, n), i1 = vertex(d, pass, b, n), i2 = vertex(d, pass, c, n), i3 = vertex(d, pass, e, n);
		pass.tri(i0, i1, i2);
		pass.tri(i0, i2, i3);
	}

	private static int vertex(Draw d, HollowArtsMeshPass pass, double[] local, double[] normal) {
		// Local points are scaled, then turned, then moved, in that order.
		double[] q = {d.place[3], d.place[4], d.place[5], d.place[6]};
		double[] scaled = {local[0] * d.place[7], local[1] * d.place[8], local[2] * d.place[9]};
		double[] p = HollowCeroXMath.add(HollowCeroXMath.rotate(q, scaled), new double[] {d.place[0], d.place[1], d.place[2]});
		// The normal is turned by the same rotation, but not scaled.
		double[] n = HollowCeroXMath.rotate(q, normal);
		// Shading happens in world space, against the eye position, before the point is moved into
		// camera space.
		float[] c = shade(d, local, p, n);
		float[] cam = d.target.toCamera(p);
		return pass.vertex(cam[0], cam[1], cam[2], c[0], c[1], c[2], c[3]);
	}

	/** The look's colour at a vertex, premultiplied by alpha. */
	private static float[] shade(Draw d, double[] local, double[] p, double[] n) {
		double[] view = HollowCeroXMath.norm(HollowCeroXMath.sub(d.target.eye(), p));
		// 1 face-on and 0 edge-on; the absolute value makes back faces count like front faces.
		double facing = Math.abs(HollowCeroXMath.dot(n, view));
		// Ranges from 0.84 to 1.0 and shifts with time and position, so the shimmer crawls across
		// the mesh.
		double flicker = 0.92 + 0.08 * Math.sin(d.time * 17.0 + p[0] * 3.1 + p[1] * 2.3 + p[2] * 1.7);
		double[] pal = d.palette;
		// Distance from the local Y axis: 0 at a disc's centre, 1 at its rim and on the wall.
		double r = Math.sqrt(local[0] * local[0] + local[2] * local[2]);
		return switch (d.look) {
			// Near-black and opaque, fading out as p11 goes toward 1.
			case BEAM_CORE, SHELL -> rgba(0.02, 0.01, 0.03, 1 - d.p[11]);
			// Brightest at the silhouette, where facing falls toward 0.
			case BEAM_RIM -> glow(pal, 3, d.k * (1 - d.p[11]) * (1 - facing) * flicker);
			case CORONA -> glow(pal, 6, d.k * Math.pow(1 - facing, 2) * flicker);
			case CRATER_WALL -> glow(pal, 3, d.k * (1 - local[1]) * flicker);
			case POOL -> glow(pal, 6, d.k * (1 - r) * flicker);
			case SCORCH -> rgba(0, 0, 0, d.p[12] * (1 - r * r));
			case STONE -> {
				// Lit from the direction in p20 to p22, never darker than 0.4 of full.
				double lit = 0.4 + 0.6 * Math.max(0, HollowCeroXMath.dot(n, HollowCeroXMath.norm(new double[] {d.p[20], d.p[21], d.p[22]})));
				yield rgba(0.12 * lit, 0.11 * lit, 0.10 * lit, 1);
			}
			default -> glow(pal, 3, d.k);
		};
	}

	/** The palette stop at {@code offset} (3 body, 6 hot) scaled by {@code k}, as light. */
	private static float[] glow(double[] pal, int offset, double k) {
		double a = Math.max(0, k);
		// Alpha is 0, so with additive or premultiplied blending the colour only adds light and
		// never covers what lies behind.
		return new float[] {(float) (pal[offset] * a), (float) (pal[offset + 1] * a), (float) (pal[offset + 2] * a), 0f};
	}

	private static float[] rgba(double r, double g, double b, double a) {
		// Alpha is clamped to 0..1 and the colour is premultiplied by it.
		double k = Math.max(0, Math.min(1, a));
		return new float[] {(float) (r * k), (float) (g * k), (float) (b * k), (float) k};
	}
}
