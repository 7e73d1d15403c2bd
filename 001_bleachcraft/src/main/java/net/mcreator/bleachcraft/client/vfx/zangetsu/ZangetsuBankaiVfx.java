package net.mcreator.bleachcraft.client.vfx.zangetsu;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.cutscene.ZangetsuBankaiFx;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingRender;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.render.reiatsu.ZangetsuBankaiMaterial;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class ZangetsuBankaiVfx {
	private static final Identifier GEO = Identifier.fromNamespaceAndPath("bleachcraft", "zangetsu_bankai_vfx");
	static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/zangetsu_bankai_vfx.png");
	private static final String CLIP = "rest";
	private static final int FULL_BRIGHT = 0xF000F0;
	private static final int SMOKE_ORDER = 44;
	private static final int GLOW_ORDER = 45;
	private static final float[] SMOKE = new float[]{0.42f, 0.38f, 0.35f};
	private static final PoseStack.Pose IDENTITY = new PoseStack().last();

	private static final Map<String, Carrier> CARRIERS = new HashMap<>();
	private static final Set<String> INVALID = new HashSet<>();

	record Carrier(float[] pos, float[] uv, int vertices) {
	}

	private ZangetsuBankaiVfx() {
	}

	static void clear() {
		CARRIERS.clear();
		INVALID.clear();
	}

	private static DeathdealingBakedClips.Source source(String bone) {
		return new DeathdealingBakedClips.Source("zangetsu_bankai_" + bone, GEO, TEXTURE, GEO, b -> b.name().equals(bone));
	}

	static Carrier carrier(String bone) {
		Carrier c = CARRIERS.get(bone);
		// A bone already found bad is served null from INVALID without baking again; a null bake
		// is not remembered, so the next call tries again.
		if (c != null || INVALID.contains(bone))
			return c;
		DeathdealingBakedClips.Baked baked = DeathdealingBakedClips.get(source(bone), CLIP, 0.0);
		if (baked == null)
			return null;
		c = build(bone, baked);
		if (c == null)
			INVALID.add(bone);
		else
			CARRIERS.put(bone, c);
		return c;
	}

	private static Carrier build(String bone, DeathdealingBakedClips.Baked baked) {
		if (baked.vertices() < 4 || baked.steps().length == 0) {
			BleachcraftMod.LOGGER.warn("Tensa Zangetsu VFX: the carrier {} baked empty", bone);
			return null;
		}
		// Walk the rest pose quad by quad; quads sharing the same centre are
		// kept only once
		float[] src = baked.steps()[0];
		Set<Long> seen = new HashSet<>();
		float[] pos = new float[src.length];
		// Sized for every source vertex with two uv floats each; build trims both arrays to the n
		// vertices kept once the walk ends.
		float[] uv = new float[src.length / 3 * 2];
		int n = 0;
		ZangetsuBankaiFx fx = ZangetsuBankaiFx.get();
		// Only whole quads are read: with 10 vertices, q runs 0 and 4, and vertices 8 and 9 are
		// ignored.
		for (int q = 0; q + 3 < baked.vertices(); q += 4) {
			double cx = 0, cy = 0, cz = 0;
			for (int k = 0; k < 4; k++) {
				cx += src[(q + k) * 3] / 4.0;
				cy += src[(q + k) * 3 + 1] / 4.0;
				cz += src[(q + k) * 3 + 2] / 4.0;
			}
			// The centre is rounded to 1/1000 of a unit and the three axes are hashed with large
			// multipliers, so quads whose centres agree to about a thousandth count as duplicates.
			// Hash collisions between different centres also drop a quad.
			long key = Math.round(cx * 1000.0) * 73856093L ^ Math.round(cy * 1000.0) * 19349663L
					^ Math.round(cz * 1000.0) * 83492791L;
			if (!seen.add(key))
				continue;
			double[][] corners = new double[4][];
			for (int k = 0; k < 4; k++)
				corners[k] = new double[]{src[(q + k) * 3], src[(q + k) * 3 + 1], src[(q + k) * 3 + 2]};
			double[][] uvs = uvs(bone, fx, corners, cx, cy, cz);
			if (uvs == null) {
				// A quad off the expected shape invalidates the whole carrier
				BleachcraftMod.LOGGER.warn("Tensa Zangetsu VFX: the carrier {} does not match the lab's shape (at {}, {}, {}); left out", bone, cx, cy, cz);
				return null;
			}
			for (int k = 0; k < 4; k++) {
				pos[n * 3] = (float) corners[k][0];
				pos[n * 3 + 1] = (float) corners[k][1];
				pos[n * 3 + 2] = (float) corners[k][2];
				uv[n * 2] = (float) uvs[k][0];
				uv[n * 2 + 1] = (float) uvs[k][1];
				n++;
			}
		}
		return new Carrier(Arrays.copyOf(pos, n * 3), Arrays.copyOf(uv, n * 2), n);
	}

	private static double wrap(double a) {
		// Folds an angle into [-PI, PI): e.g. 3.5 gives 3.5 - TAU * floor(6.64 / 6.28) = 3.5 -
		// 6.28 = -2.78. Adding wrap(a - ac) to ac keeps all four corners on the same side of the
		// seam as the quad centre, so a quad crossing +-PI gets no u jump of almost 1.
		return a - Math.TAU * Math.floor((a + Math.PI) / Math.TAU);
	}

	// Per-shape UV maps: columns and shells share one cylindrical map
	// (angle / TAU x, profile height y), ribbons run along their spiral,
	// the dome is angle x height over radius, flat strips keep their own x/y.
	// Returns null when a quad does not lie on the shape the map expects
	static double[][] uvs(String bone, ZangetsuBankaiFx fx, double[][] p, double cx, double cy, double cz) {
		double[][] out = new double[4][2];
		if (bone.equals("column") || bone.startsWith("smoke_")) {
			// The radius is interpolated from bottom to top along the height
			double height, foot, top, bottom;
			if (bone.equals("column")) {
				height = fx.columnHeight;
				foot = 0.0;
				top = fx.columnTop;
				bottom = fx.columnBottom;
			} else {
				ZangetsuBankaiFx.Shell s = fx.shells[Integer.parseInt(bone.substring(6))];
				height = s.height();
				foot = -fx.smokeSink;
				top = s.radius();
				bottom = s.radius() * fx.smokeFlare;
			}
			double ac = Math.atan2(cx, cz);
			for (int k = 0; k < 4; k++) {
				double r = Math.hypot(p[k][0], p[k][2]);
				double v = (p[k][1] - foot) / height;
				double want = bottom + (top - bottom) * v;
				// A corner passes when its radius is within 8% of the radius the height calls for,
				// or within 0.08 when that radius is under 1. E.g. want 3.0 allows |r - 3| up to
				// 0.24.
				if (Math.abs(r - want) > 0.08 * Math.max(1.0, want))
					return null;
				// u is angle / TAU, kept continuous around the quad centre, so it may fall a
				// little outside [0, 1) near the seam.
				out[k][0] = (ac + wrap(Math.atan2(p[k][0], p[k][2]) - ac)) / Math.TAU;
				out[k][1] = v;
			}
		} else if (bone.equals("ground")) {
			// Flat decal at ground height, mapped across its edge length
			double half = fx.groundSize / 2.0;
			for (int k = 0; k < 4; k++) {
				if (Math.abs(p[k][1]) > 0.2)
					return null;
				out[k][0] = (p[k][0] + half) / fx.groundSize;
				out[k][1] = (half - p[k][2]) / fx.groundSize;
			}
		} else if (bone.startsWith("swirl_")) {
			// A ribbon spirals around y while it climbs: the quad's angle must
			// match the angle expected at its height
			ZangetsuBankaiFx.Ribbon rb = fx.ribbons[Integer.parseInt(bone.substring(6))];
			// The 0.1 here must match the height the ribbon's climb starts from, or whole ribbons
			// fail the angle test below.
			double uc = (cy - 0.1) / rb.height();
			double span = rb.turns() * Math.TAU;
			double want = rb.start() + uc * span;
			// The centre may lie at most 0.25 rad off the spiral's expected angle at that height;
			// otherwise the carrier is rejected.
			if (Math.abs(wrap(Math.atan2(cz, cx) - want)) > 0.25)
				return null;
			for (int k = 0; k < 4; k++) {
				double a = want + wrap(Math.atan2(p[k][2], p[k][0]) - want);
				out[k][0] = (a - rb.start()) / span;
				// v is a 0 or 1 edge flag: corners above the quad centre take the top edge of the
				// ribbon texture.
				out[k][1] = p[k][1] > cy ? 1 : 0;
			}
		} else if (bone.equals("dome")) {
			// Only outward-facing quads on the dome's radius, upper half
			double len = Math.sqrt(cx * cx + cy * cy + cz * cz);
			double[] e1 = sub(p[1], p[0]), e2 = sub(p[3], p[0]);
			double nx = e1[1] * e2[2] - e1[2] * e2[1];
			double ny = e1[2] * e2[0] - e1[0] * e2[2];
			double nz = e1[0] * e2[1] - e1[1] * e2[0];
			double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
			// Keeps only quads whose centre lies within 0.1 of domeRadius, whose normal is within
			// about 8 degrees of the radial line (|cos| >= 0.99, either winding) and whose centre
			// is not below y = 0. The len and nl guards stop division by zero.
			if (len < 1e-6 || nl < 1e-9 || Math.abs(len - fx.domeRadius) > 0.1 || Math.abs((nx * cx + ny * cy + nz * cz) / (nl * len)) < 0.99 || cy < 0)
				return null;
			double ac = Math.atan2(cz, cx);
			for (int k = 0; k < 4; k++) {
				double l = Math.sqrt(p[k][0] * p[k][0] + p[k][1] * p[k][1] + p[k][2] * p[k][2]);
				// u is left in radians, not divided by TAU, unlike the cylinder and ribbon maps; v
				// is the sine of elevation, from 0 at the rim to 1 at the top.
				out[k][0] = ac + wrap(Math.atan2(p[k][2], p[k][0]) - ac);
				out[k][1] = p[k][1] / l;
			}
		} else {
			// Flat strip in the x/y plane: x spans [0, 1], y spans [-0.5, 0.5]
			for (int k = 0; k < 4; k++) {
				// The 0.01 margins allow for rounding in the baked positions; u and v are taken
				// straight from x and y + 0.5.
				if (p[k][0] < -0.01 || p[k][0] > 1.01 || Math.abs(p[k][1]) > 0.51 || Math.abs(p[k][2]) > 0.01)
					return null;
				out[k][0] = p[k][0];
				out[k][1] = p[k][1] + 0.5;
			}
		}
		return out;
	}

	private static double[] sub(double[] a, double[] b) {
		return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
	}

	/**
	 * right and behind are used only through their x and z parts, so y stays upright and only a
	 * yaw rotation is allowed. local() assumes the two form an orthonormal pair in the ground
	 * plane.
	 */
	private record Frame(double ox, double oy, double oz, Vec3 right, Vec3 behind) {
		// Rotate + translate a carrier point straight out of the loader's
		// buffers — no per-frame geometry lists, no Vec3 per corner
		double x(double lx, double lz) {
			return ox + right.x * lx + behind.x * lz;
		}

		double y(double ly) {
			return oy + ly;
		}

		double z(double lx, double lz) {
			return oz + right.z * lx + behind.z * lz;
		}

		// Inverse map: world offset (e.g. the camera's) into the frame's
		// local coords — orthonormal, so the transpose undoes the rotation
		double[] local(double cx, double cy, double cz) {
			double dx = cx - ox, dy = cy - oy, dz = cz - oz;
			// Undoes x() and z() by dotting with each axis; dy passes through because y() only
			// translates.
			return new double[]{dx * right.x + dz * right.z, dy, dx * behind.x + dz * behind.z};
		}
	}

	// Per-corner deformation of the carrier's LOCAL position — writes the
	// resolved coords into out[3], so one callback drives every vertex
	// with no allocation
	@FunctionalInterface
	public interface Local {
		void apply(double x, double y, double z, double[] out);
	}

	// Draws every layer of a bankai run whose strength at time t is visible
	static void draw(SubmitNodeCollector collector, Vec3 camera, ZangetsuBankaiClient.Run run, double t, int rgb) {
		if (!ReiatsuShaderClient.isActive())
			return;
		ZangetsuBankaiFx fx = ZangetsuBankaiFx.get();
		Vec3 o = run.origin().subtract(camera);
		Frame f = new Frame(o.x, o.y, o.z, run.right(), run.behind());
		double distSq = o.lengthSqr();
		// Splits 0xRRGGBB into 0..1 floats, e.g. 0xFF8000 gives {1.0, 0.50, 0.0}.
		float[] tint = new float[]{(rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f};
		float time = (float) t;
		// Keys carry the caster id so separate runs batch apart; each layer adds its own suffix.
		String key = "zangetsu_bankai_" + run.casterId() + "_";

		double smoke = fx.at("smoke", t);
		// Layers at strength 0.005 or below are skipped, the same cut-off the public draw methods
		// use.
		if (smoke > 0.005)
			for (int i = 0; i < fx.shells.length; i++) {
				Carrier c = carrier("smoke_" + i);
				if (c != null)
					submit(collector, c, f, null, ZangetsuBankaiMaterial.Mode.SMOKE, time, (float) smoke,
							(float) fx.shells[i].spin(), tint, distSq, key + "smoke_" + i, SMOKE_ORDER);
			}

		double column = fx.at("column", t);
		if (column > 0.005) {
			Carrier c = carrier("column");
			if (c != null)
				submit(collector, c, f, null, ZangetsuBankaiMaterial.Mode.COLUMN, time, (float) column,
						(float) Math.min(1.0, fx.at("veil", t)), tint, distSq, key + "column", GLOW_ORDER);
		}

		double ground = fx.at("ground", t);
		if (ground > 0.005) {
			Carrier c = carrier("ground");
			if (c != null)
				submit(collector, c, f, null, ZangetsuBankaiMaterial.Mode.GROUND, time, (float) ground,
						0.0f, tint, distSq, key + "ground", GLOW_ORDER);
		}

		double swirl = fx.at("swirl", t);
		if (swirl > 0.005) {
			// Each ribbon spins about y at its own rate
			Carrier[] ribbons = new Carrier[fx.ribbons.length];
			boolean any = false;
			for (int i = 0; i < ribbons.length; i++) {
				ribbons[i] = carrier("swirl_" + i);
				any |= ribbons[i] != null;
			}
			if (any) {
				// The swirl tightens and shortens as its strength drains
				double sh = 0.8 + 0.2 * swirl;
				double sv = 0.7 + 0.3 * swirl;
				submitGeometry(collector, (pose, buffer) -> {
					for (int i = 0; i < ribbons.length; i++) {
						if (ribbons[i] == null)
							continue;
						// Spin is t times the ribbon's rate, so the angle grows with time and is
						// never wrapped; cos and sin are worked out once per ribbon, not once per
						// vertex.
						double a = t * fx.ribbons[i].spin();
						final double cs = Math.cos(a), sn = Math.sin(a);
						emit(buffer, pose, ribbons[i], f, (x, y, z, out) -> {
							double px = x * sh, pz = z * sh;
							out[0] = px * cs + pz * sn;
							out[1] = y * sv;
							out[2] = -px * sn + pz * cs;
						});
					}
				}, ZangetsuBankaiMaterial.Mode.RIBBON, time, (float) swirl, 0.0f, tint, f, distSq, key + "swirl", GLOW_ORDER);
			}
		}

		double blade = fx.at("blade", t);
		// fx.blade is only asked for when the layer is visible; a null result also skips the
		// blade.
		double[][] sword = blade > 0.005 ? fx.blade(t) : null;
		if (sword != null) {
			Carrier c = carrier("blade");
			if (c != null)
				drawBlade(collector, c, f, sword, camera, time, (float) blade, tint, distSq, key + "blade");
		}

		double dome = fx.at("dome", t);
		if (dome > 0.005) {
			Carrier c = carrier("dome");
			double spread = fx.at("domeSpread", t);
			if (c != null) {
				// Full spread widens the dome 3.4x across and 2.2x in height.
				double sh = 1.0 + 2.4 * spread, sv = 1.0 + 1.2 * spread;
				submit(collector, c, f, (x, y, z, out) -> {
					out[0] = x * sh;
					out[1] = y * sv;
					out[2] = z * sh;
				}, ZangetsuBankaiMaterial.Mode.DOME, time, (float) dome, (float) spread, tint, distSq, key + "dome", GLOW_ORDER);
			}
		}

		double wisps = fx.at("wisps", t);
		if (wisps > 0.005)
			drawWisps(collector, fx, f, camera, t, (float) wisps, tint, distSq, key + "wisps");
	}

	/** Where a lab carrier lands in the world: position plus the frame's
	 *  ground axes. */
	public record Place(Vec3 origin, Vec3 right, Vec3 behind) {
	}

	/** One emitted corner: local position, uv, alpha, an extra value
	 *  carried in the red channel, and the overlay seed (0 = no overlay). */
	@FunctionalInterface
	public interface Corner {
		void put(double x, double y, double z, float u, float v, int alpha, float extra, int seed);
	}

	private static Frame frame(Vec3 camera, Place place) {
		Vec3 o = place.origin().subtract(camera);
		return new Frame(o.x, o.y, o.z, place.right(), place.behind());
	}

	/** Emit ANY lab carrier through the full vertex + material pipeline,
	 *  positioned by `place`. Returns false only when the carrier is
	 *  missing; when the shader is inactive or k is too small nothing is
	 *  drawn and true is returned. */
	public static boolean drawCarrier(SubmitNodeCollector collector, Vec3 camera, Place place, String bone, ZangetsuBankaiMaterial.Mode mode, float time, float k, float param, float extra, float[] tint, float[] smoke, int seed, Local local, String batchKey, int order) {
		// Returns true when nothing is drawn because the shader is off or k is small, so callers
		// can tell a missing carrier apart from a deliberate skip.
		if (!ReiatsuShaderClient.isActive() || k <= 0.005f)
			return true;
		Carrier c = carrier(bone);
		if (c == null)
			return false;
		Frame f = frame(camera, place);
		double distSq = f.ox() * f.ox() + f.oy() * f.oy() + f.oz() * f.oz();
		submitGeometry(collector, (pose, buffer) -> {
			// One scratch array per submit, reused for every vertex, so the Local callback must
			// fill all three slots each call.
			double[] l = new double[3];
			for (int v = 0; v < c.vertices(); v++) {
				double x = c.pos()[v * 3], y = c.pos()[v * 3 + 1], z = c.pos()[v * 3 + 2];
				if (local != null) {
					local.apply(x, y, z, l);
					x = l[0];
					y = l[1];
					z = l[2];
				}
				vertex(buffer, pose, f.x(x, z), f.y(y), f.z(x, z), c.uv()[v * 2], c.uv()[v * 2 + 1], 255, seed);
			}
		}, mode, time, k, param, extra, tint, smoke, f, distSq, batchKey, order);
		return true;
	}

	/** The cylinder spec behind a column/shell carrier:
	 *  {bottom radius, top radius, height, foot}; returns null for a bone
	 *  that carries no cylinder. */
	public static double[] cylinderShape(String bone) {
		ZangetsuBankaiFx fx = ZangetsuBankaiFx.get();
		if (bone.equals("column"))
			return new double[]{fx.columnBottom, fx.columnTop, fx.columnHeight, 0.0};
		if (bone.startsWith("smoke_")) {
			ZangetsuBankaiFx.Shell s = fx.shells[Integer.parseInt(bone.substring(6))];
			return new double[]{s.radius() * fx.smokeFlare, s.radius(), s.height(), -fx.smokeSink};
		}
		return null;
	}

	/** The ground decal's edge length. */
	public static double groundSize() {
		return ZangetsuBankaiFx.get().groundSize;
	}

	/** The number of smoke shells. */
	public static int smokeShells() {
		return ZangetsuBankaiFx.get().shells.length;
	}

	/** Sends caller-built quads through the frame transform and the given
	 *  material mode. The caller emits the corners itself, in local
	 *  coords of `place`. */
	public static void drawQuads(SubmitNodeCollector collector, Vec3 camera, Place place, ZangetsuBankaiMaterial.Mode mode, float time, float k, float param, float[] tint, float[] smoke, String batchKey, int order, java.util.function.Consumer<Corner> build) {
		if (!ReiatsuShaderClient.isActive() || k <= 0.005f)
			return;
		Frame f = frame(camera, place);
		double distSq = f.ox() * f.ox() + f.oy() * f.oy() + f.oz() * f.oz();
		submitGeometry(collector, (pose, buffer) -> build.accept((x, y, z, u, v, alpha, extra, seed) ->
				buffer.addVertex(pose, (float) f.x(x, z), (float) f.y(y), (float) f.z(x, z))
						.setColor(Math.round(Math.clamp(extra, 0f, 1f) * 255f), 255, 255, Math.clamp(alpha, 0, 255))
						.setUv(u, v)
						.setOverlay(seed == 0 ? OverlayTexture.NO_OVERLAY : seed & 32767)
						.setLight(FULL_BRIGHT)
						.setNormal(pose, 0, 1, 0)),
				mode, time, k, param, 0.0f, tint, smoke, f, distSq, batchKey, order);
	}

	/** Where the rendering camera sits in this place's local coords. */
	public static double[] cameraLocal(Vec3 camera, Place place) {
		// The origin of camera-relative space is the camera, so mapping (0, 0, 0) into the frame
		// gives the camera's local position.
		return frame(camera, place).local(0.0, 0.0, 0.0);
	}

	/** Draws the wisp strands at `place`. `scale` sizes the strands and
	 *  their paths about the place's origin. */
	public static void drawWisps(SubmitNodeCollector collector, Vec3 camera, Place place, double t, float k, float[] tint, double scale, String batchKey) {
		if (!ReiatsuShaderClient.isActive() || k <= 0.005f)
			return;
		Frame f = frame(camera, place);
		double distSq = f.ox() * f.ox() + f.oy() * f.oy() + f.oz() * f.oz();
		ZangetsuBankaiFx fx = ZangetsuBankaiFx.get();
		// The strips turn to face the camera, so its position is needed in
		// local coords
		double[] cam = f.local(0, 0, 0);
		int segs = fx.wispSegments;
		submitGeometry(collector, (pose, buffer) -> {
			// scratch arrays belong to this submit only
			double[][] pts = new double[segs + 1][];
			double[][] left = new double[segs + 1][];
			double[][] right = new double[segs + 1][];
		for (int w = 0; w < fx.wisps; w++) {
			double p = fx.wispPhase(w, t);
			double fade = Math.sin(Math.PI * p);
			double width = ZangetsuBankaiFx.wispWidth(w) * scale;
			int alpha = (int) Math.round(Math.clamp(fade, 0.0, 1.0) * 255);
			if (alpha <= 0)
				continue;
			// Seeds are kept at 1 or more, because 0 would switch the overlay off in vertex().
			int seed = Math.max(1, (int) Math.round(ZangetsuBankaiFx.wispSeed(w) * 30000.0));
			for (int j = 0; j <= segs; j++)
				pts[j] = scale(ZangetsuBankaiFx.wispAt(w, p - fx.wispTrail * (1.0 - (double) j / segs)), scale);
			for (int j = 0; j <= segs; j++) {
				// End samples use a one-sided difference; inner samples take the central one.
				double[] tan = sub(pts[Math.min(segs, j + 1)], pts[Math.max(0, j - 1)]);
				double[] side = cross(tan, sub(cam, pts[j]));
				double sl = Math.sqrt(dot(side, side));
				// Half-width grows from 40% at the tail (j = 0) to 100% at the head (j = segs).
				side = sl > 1e-6 ? scale(side, width * (0.4 + 0.6 * j / segs) / sl) : new double[3];
				left[j] = sub(pts[j], side);
				right[j] = new double[]{pts[j][0] + side[0], pts[j][1] + side[1], pts[j][2] + side[2]};
			}
			for (int j = 0; j < segs; j++) {
				float u0 = (float) j / segs, u1 = (float) (j + 1) / segs;
				wispVertex(buffer, pose, f, left[j], u0, 0.0f, alpha, seed);
				wispVertex(buffer, pose, f, right[j], u0, 1.0f, alpha, seed);
				wispVertex(buffer, pose, f, right[j + 1], u1, 1.0f, alpha, seed);
				wispVertex(buffer, pose, f, left[j + 1], u1, 0.0f, alpha, seed);
			}
		}
	}, ZangetsuBankaiMaterial.Mode.WISP, (float) t, k, 0.0f, tint, f, distSq, batchKey, GLOW_ORDER);
	}

	// Emits the carrier's vertices through the frame transform, optionally
	// deformed in local space first
	private static void emit(VertexConsumer buffer, PoseStack.Pose pose, Carrier c, Frame f, Local local) {
		double[] l = new double[3];
		for (int v = 0; v < c.vertices(); v++) {
			double x = c.pos()[v * 3], y = c.pos()[v * 3 + 1], z = c.pos()[v * 3 + 2];
			if (local != null) {
				local.apply(x, y, z, l);
				x = l[0];
				y = l[1];
				z = l[2];
			}
			vertex(buffer, pose, f.x(x, z), f.y(y), f.z(x, z), c.uv()[v * 2], c.uv()[v * 2 + 1], 255, 0);
		}
	}

	private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, double x, double y, double z, float u, float v, int alpha, int seed) {
		buffer.addVertex(pose, (float) x, (float) y, (float) z)
				.setColor(255, 255, 255, alpha)
				.setUv(u, v)
				.setOverlay(seed == 0 ? OverlayTexture.NO_OVERLAY : seed & 32767)
				.setLight(FULL_BRIGHT)
				.setNormal(pose, 0, 1, 0);
	}

	private static void submit(SubmitNodeCollector collector, Carrier c, Frame f, Local local, ZangetsuBankaiMaterial.Mode mode, float time, float k, float param, float[] tint, double distSq, String batchKey, int order) {
		submitGeometry(collector, (pose, buffer) -> emit(buffer, pose, c, f, local), mode, time, k, param, tint, f, distSq, batchKey, order);
	}

	private static void submitGeometry(SubmitNodeCollector collector, BiConsumer<PoseStack.Pose, VertexConsumer> geometry, ZangetsuBankaiMaterial.Mode mode, float time, float k, float param, float[] tint, Frame f, double distSq, String batchKey, int order) {
		// The short overload passes extra 0 and the default SMOKE colour.
		submitGeometry(collector, geometry, mode, time, k, param, 0.0f, tint, SMOKE, f, distSq, batchKey, order);
	}

	// The material gets the frame's origin relative to the camera along
	// with the mode's parameters; the short overload above passes the
	// default `extra` and `smoke` values
	private static void submitGeometry(SubmitNodeCollector collector, BiConsumer<PoseStack.Pose, VertexConsumer> geometry, ZangetsuBankaiMaterial.Mode mode, float time, float k, float param, float extra, float[] tint, float[] smoke, Frame f, double distSq, String batchKey, int order) {
		// The material receives the frame origin relative to the camera as floats; vertices
		// already hold camera-relative positions, which is why the pose is IDENTITY.
		ZangetsuBankaiMaterial.Frame frame = new ZangetsuBankaiMaterial.Frame(mode, time, k, param, tint, (float) f.ox(), (float) f.oy(), (float) f.oz(), smoke, 1, 1, extra);
		ZangetsuBankaiMaterial material = new ZangetsuBankaiMaterial(geometry, frame);
		collector.order(order).submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
				new ReiatsuSubmitNode(IDENTITY, TEXTURE, DeathdealingRender.state(tint), ReiatsuRenderContext.WORLD, material, distSq, batchKey));
	}

	// Lays the blade carrier along the sword: x runs from base to tip, y
	// runs across the sword facing the camera. The blade fades out as the
	// camera looks along the sword
	private static void drawBlade(SubmitNodeCollector collector, Carrier c, Frame f, double[][] sword, Vec3 camera, float time, float k, float[] tint, double distSq, String batchKey) {
		double[] cam = f.local(0, 0, 0);
		double[] b = sword[0], tip = sword[1];
		double[] along = sub(tip, b);
		double len = Math.sqrt(dot(along, along));
		if (len < 1e-4)
			return;
		double[] ax = scale(along, 1.0 / len);
		double[] view = sub(cam, b);
		double vl = Math.sqrt(dot(view, view));
		if (vl < 1e-4)
			return;
		view = scale(view, 1.0 / vl);
		double[] across = cross(ax, view);
		double al = Math.sqrt(dot(across, across));
		// Fade is 0 when |across| is 0.25 or less (camera looking along the blade within about 14
		// degrees) and 1 when it reaches 0.6, linear in between.
		float fade = (float) Math.clamp((al - 0.25) / 0.35, 0.0, 1.0);
		// The al guard stops the divide by al below from blowing up.
		if (fade * k < 0.005 || al < 1e-6)
			return;
		// The carrier's x from 0 to 1 covers 1.25 times the sword length, and y from -0.5 to 0.5
		// covers 0.55 units in total; the carrier's z is ignored.
		double[] xAxis = scale(ax, len * 1.25);
		double[] yAxis = scale(across, 0.55 / al);
		// starts slightly behind the base
		double[] at = {b[0] - ax[0] * 0.05, b[1] - ax[1] * 0.05, b[2] - ax[2] * 0.05};
		submitGeometry(collector, (pose, buffer) -> {
			for (int v = 0; v < c.vertices(); v++) {
				double x = c.pos()[v * 3], y = c.pos()[v * 3 + 1];
				double lx = at[0] + xAxis[0] * x + yAxis[0] * y;
				double ly = at[1] + xAxis[1] * x + yAxis[1] * y;
				double lz = at[2] + xAxis[2] * x + yAxis[2] * y;
				vertex(buffer, pose, f.x(lx, lz), f.y(ly), f.z(lx, lz), c.uv()[v * 2], c.uv()[v * 2 + 1], 255, 0);
			}
		}, ZangetsuBankaiMaterial.Mode.BLADE, time, k * fade, 0.0f, tint, f, distSq, batchKey, GLOW_ORDER);
	}

	// The run's wisps: each strand is a strip along its trail, turned to
	// face the camera and tapering toward its tail
	private static void drawWisps(SubmitNodeCollector collector, ZangetsuBankaiFx fx, Frame f, Vec3 camera, double t, float k, float[] tint, double distSq, String batchKey) {
		double[] cam = f.local(0, 0, 0);
		int segs = fx.wispSegments;
		submitGeometry(collector, (pose, buffer) -> {
			// scratch arrays belong to this submit only
			double[][] pts = new double[segs + 1][];
			double[][] left = new double[segs + 1][];
			double[][] right = new double[segs + 1][];
		for (int w = 0; w < fx.wisps; w++) {
			double p = fx.wispPhase(w, t);
			double fade = Math.sin(Math.PI * p);
			double wWidth = ZangetsuBankaiFx.wispWidth(w);
			int alpha = (int) Math.round(Math.clamp(fade, 0.0, 1.0) * 255);
			if (alpha <= 0)
				continue;
			int seed = Math.max(1, (int) Math.round(ZangetsuBankaiFx.wispSeed(w) * 30000.0));
			// samples along the trail, from its tail up to the head
			for (int j = 0; j <= segs; j++)
				pts[j] = ZangetsuBankaiFx.wispAt(w, p - fx.wispTrail * (1.0 - (double) j / segs));
			for (int j = 0; j <= segs; j++) {
				double[] tan = sub(pts[Math.min(segs, j + 1)], pts[Math.max(0, j - 1)]);
				double[] side = cross(tan, sub(cam, pts[j]));
				double sl = Math.sqrt(dot(side, side));
				// a degenerate side collapses the strip to zero width there
				side = sl > 1e-6 ? scale(side, wWidth * (0.4 + 0.6 * j / segs) / sl) : new double[3];
				left[j] = sub(pts[j], side);
				right[j] = new double[]{pts[j][0] + side[0], pts[j][1] + side[1], pts[j][2] + side[2]};
			}
			for (int j = 0; j < segs; j++) {
				float u0 = (float) j / segs, u1 = (float) (j + 1) / segs;
				wispVertex(buffer, pose, f, left[j], u0, 0.0f, alpha, seed);
				wispVertex(buffer, pose, f, right[j], u0, 1.0f, alpha, seed);
				wispVertex(buffer, pose, f, right[j + 1], u1, 1.0f, alpha, seed);
				wispVertex(buffer, pose, f, left[j + 1], u1, 0.0f, alpha, seed);
			}
		}
	}, ZangetsuBankaiMaterial.Mode.WISP, (float) t, k, 0.0f, tint, f, distSq, batchKey, GLOW_ORDER);
	}

	private static void wispVertex(VertexConsumer buffer, PoseStack.Pose pose, Frame f, double[] p, float u, float v, int alpha, int seed) {
		vertex(buffer, pose, f.x(p[0], p[2]), f.y(p[1]), f.z(p[0], p[2]), u, v, alpha, seed);
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	private static double[] scale(double[] a, double k) {
		return new double[]{a[0] * k, a[1] * k, a[2] * k};
	}

}
