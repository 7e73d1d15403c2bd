package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.explode.ExplodeVfxBatch;
import net.mcreator.bleachcraft.network.FieldBarrierPayload;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of the ground-hugging barrier lattice.
 *
 * <p>For every angular step around the circumference a run of thin quads is raised from the
 * ground up to the current fill height. The impressions inside appear row by row from the
 * bottom up, so the barrier visibly fills as it rises and empties as it sinks. A slow upward
 * drift of reishi motes runs along the wall while it is mostly present.
 */
public final class FieldBarrierClient {
	/**
	 * Atlas sampled by every quad and shard; U selects one of four impression bands, V uses the
	 * middle half.
	 */
	static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/field_barrier.png");

	static final int PALETTE = 0x7FD8FF;
	static final float GLOW = 0.65F;

	/** One cracked-stone "cell" is this square in world units. */
	static final double CELL = 0.375;

	/** Height of the ground seam strip under each column. */
	static final double SEAM = CELL * 0.5;

	/** Vertical cells per column: 4.5 blocks of wall. */
	static final int ROWS = 12;

	/**
	 * RISE, GRACE and SINK are in game ticks because presence compares them with game time plus
	 * partial tick.
	 */
	static final int MOTES = 90;
	static final double RISE = 24.0;
	static final double GRACE = 30.0;
	static final double SINK = 16.0;
	static final double DRAW_REACH = 112.0;

	private FieldBarrierClient() {
	}

	private static Barrier barrier;
	private static ClientLevel activeLevel;
	private static boolean registered;

	/** Live render state for one barrier: its circumference mesh plus presence. */
	private static final class Barrier {
		final Vec3 centre;
		final double radius;
		final double born;
		double lastSeen;
		final int columns;
		/** Ground Y per column, sampled lazily. */
		final double[] base;

		/**
		 * Column count keeps each column about one cell wide; radius 3 gives round(2π·3/0.375) =
		 * 50, and small radii are raised to the floor of 24.
		 */
		Barrier(Vec3 centre, double radius, double now) {
			this.centre = centre;
			this.radius = radius;
			this.born = now;
			this.lastSeen = now;
			this.columns = Math.max(24, (int) Math.round(2.0 * Math.PI * radius / CELL));
			this.base = new double[columns];
			// NaN marks a column whose ground height has not been sampled yet; base() fills it in.
			Arrays.fill(base, Double.NaN);
		}

		/**
		 * The half-step offset centres each column between the angles i and i+1.
		 */
		double angle(int i) {
			return 2.0 * Math.PI * (i + 0.5) / columns;
		}

		/** Full filling amount 0..1 at `now`; steady while packets flow. */
		double presence(double now) {
			// Fades in over RISE ticks from birth and out over SINK ticks once GRACE ticks pass
			// without a packet; e.g. 8 ticks after birth gives smooth(1/3) ≈ 0.26.
			double rise = smooth((now - born) / RISE);
			double sink = smooth((now - lastSeen - GRACE) / SINK);
			return rise * (1.0 - sink);
		}

		/** Presence is gone; it can be released. */
		boolean gone(double now) {
			// Matches the point where the sink term in presence() reaches 1.
			return now - lastSeen > GRACE + SINK;
		}
	}

	public static synchronized void accept(FieldBarrierPayload p) {
		Minecraft mc = Minecraft.getInstance();
		if (p == null || mc.level == null) {
			return;
		}

		// A new level instance drops the barrier so its centre and cached ground heights from the
		// old world are not reused.
		if (mc.level != activeLevel) {
			barrier = null;
			activeLevel = mc.level;
		}

		if (!registered) {
			registered = true;
			ExplodeParticleBridge.registerLive(SOURCE);
		}

		// Includes the partial tick so a barrier born mid-frame starts rising from the same clock
		// that write() draws with.
		double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

		if (p.shatter()) {
			// Backdating birth by RISE gives a fully risen barrier, so a shatter arriving with no
			// live barrier still breaks a complete wall.
			Barrier b = barrier != null ? barrier : new Barrier(p.centre(), p.radius(), now - RISE);
			shatter(mc.level, b, now);
			barrier = null;
			return;
		}

		// Recentring beyond 0.5 blocks or changing the radius rebuilds the mesh, because column
		// count and ground cache depend on both.
		if (barrier == null || barrier.centre.distanceToSqr(p.centre()) > 0.25
				|| Math.abs(barrier.radius - p.radius()) > 0.01) {
			barrier = new Barrier(p.centre(), p.radius(), now);
		}
		// Each packet keeps the barrier alive.
		barrier.lastSeen = now;

		// Without the batch renderer the quads are never drawn, so each packet emits particles
		// instead.
		if (!ExplodeParticleBridge.batchEnabled()) {
			fallback(mc.level, barrier);
		}
	}

	private static final ExplodeVfxBatch.LiveSource SOURCE = new ExplodeVfxBatch.LiveSource() {
		@Override
		public boolean active() {
			synchronized (FieldBarrierClient.class) {
				return barrier != null;
			}
		}

		@Override
		public Identifier texture() {
			return TEXTURE;
		}

		@Override
		public int write(VertexConsumer out, boolean warp, double now, Vec3 cam) {
			// The barrier draws nothing in the warp pass.
			if (warp) {
				return 0;
			}
			synchronized (FieldBarrierClient.class) {
				Minecraft mc = Minecraft.getInstance();
				if (barrier == null) {
					return 0;
				}
				// Release happens here on the render side, since packets stop arriving once the
				// barrier ends.
				if (mc.level == null || mc.level != activeLevel || barrier.gone(now)) {
					barrier = null;
					return 0;
				}
				// Measured from the centre, so the whole ring is culled only once the camera is
				// DRAW_REACH beyond its far edge.
				double reach = barrier.radius + DRAW_REACH;
				if (barrier.centre.distanceToSqr(cam) > reach * reach) {
					return 0;
				}
				return draw(out, mc.level, barrier, now, cam);
			}
		}
	};

	private static int draw(VertexConsumer out, ClientLevel level, Barrier b, double now, Vec3 cam) {
		double p = b.presence(now);
		if (p <= 0.0) {
			return 0;
		}
		double t = now / 20.0;
		int argb = PixelDebris.color(PALETTE, GLOW);
		int vertices = 0;
		// Half of one column's arc length, so neighbouring quads meet edge to edge around the
		// circle.
		double half = Math.PI * b.radius / b.columns;

		for (int i = 0; i < b.columns; i++) {
			double base = base(level, b, i);
			double a = b.angle(i);
			double cx = b.centre.x + Math.cos(a) * b.radius;
			double cz = b.centre.z + Math.sin(a) * b.radius;
			double tx = -Math.sin(a) * half;
			double tz = Math.cos(a) * half;

			// Bedrock seam, so the column reads as rooted in the ground.
			double seamTop = base + SEAM * Math.min(1.0, p * 3.0);
			vertices += cell(out, cam, cx, cz, tx, tz, base, seamTop, 0, argb);

			// Rows appear bottom-up as the filling crosses them. A few columns also carry
			// an animated streak whose height oscillates over time.
			double streak = hash(i, 7, 3);
			// About 7% of columns carry a streak, spanning roughly 35% to 80% of ROWS as it
			// oscillates.
			int streakTop = streak > 0.93
					? (int) Math.round(ROWS * (0.35 + 0.45 * (0.5 + 0.5 * Math.sin(t * 2.2 + streak * 40.0))))
					: 0;

			// Ceil shows the first row as soon as presence is above zero; presence 0.5 shows 6 of
			// 12 rows.
			int rows = (int) Math.ceil(ROWS * p);
			for (int j = 0; j < rows; j++) {
				double y0 = base + SEAM + j * CELL;
				int band;
				// Streak rows bypass the noise, so they show even where band() would leave a gap.
				if (j < streakTop) {
					// Lit head at the top of the streak, medium trail below it.
					band = j == streakTop - 1 ? 0 : 1;
				} else {
					band = band(cx, cz, j, t, p);
				}
				if (band < 0) {
					continue;
				}
				vertices += cell(out, cam, cx, cz, tx, tz, y0, y0 + CELL, band, argb);
			}
		}

		if (p > 0.5) {
			vertices += motes(out, level, b, t, cam, argb);
		}
		return vertices;
	}

	/** Impression thickness on the lattice: 0 normal, 1 medium, 2 thick, 3 deep; -1 none. */
	static int band(double x, double z, int j, double t, double presence) {
		double h = j / (double) ROWS;
		double n = noise(x * 0.55, z * 0.55, j * 0.42 - t * 1.6);
		// Higher rows and lower presence need stronger noise to show; the bottom row gets a 0.12
		// bonus so the wall stays anchored.
		double threshold = 0.52 + 0.40 * Math.pow(h, 1.3) + (1.0 - presence) * 0.8 - (j == 0 ? 0.12 : 0.0);
		if (n < threshold) {
			return -1;
		}
		// The 0.05 floor avoids dividing by zero or a negative when the threshold reaches or
		// passes 1.
		double over = (n - threshold) / Math.max(0.05, 1.0 - threshold);
		return over > 0.75 ? 0 : over > 0.5 ? 1 : over > 0.25 ? 2 : 3;
	}

	private static int motes(VertexConsumer out, ClientLevel level, Barrier b, double t, Vec3 cam, int argb) {
		int vertices = 0;
		double top = SEAM + ROWS * CELL + 1.5;
		double size = CELL * 0.5;
		for (int k = 0; k < MOTES; k++) {
			// The trailing modulo keeps the index in range should the product round up to columns.
			int i = (int) (hash(k, 11, 5) * b.columns) % b.columns;
			double speed = 0.6 + 0.6 * hash(k, 13, 5);
			double life = top / speed;
			// Per-mote phase offset so motes do not all rise in step; age wraps back to the ground
			// every life seconds.
			double age = (t + hash(k, 17, 5) * life) % life;
			double y = base(level, b, i) + age * speed;
			double a = b.angle(i) + (hash(k, 19, 5) - 0.5) * 0.004 * Math.sin(t * 2.0 + k);
			double cx = b.centre.x + Math.cos(a) * b.radius;
			double cz = b.centre.z + Math.sin(a) * b.radius;
			double tx = -Math.sin(a) * size * 0.5;
			double tz = Math.cos(a) * size * 0.5;
			// Motes switch to the medium band for the last 40% of their climb.
			int band = age / life < 0.6 ? 0 : 1;
			vertices += cell(out, cam, cx, cz, tx, tz, y, y + size, band, argb);
		}
		return vertices;
	}

	/**
	 * Emit one upright quad: tangential half-extents (x/z) place it around the circle,
	 * vertical runs from y0 to y1 sampling V 0.25..0.75, and the U span selects one of the
	 * four impression bands.
	 */
	private static int cell(VertexConsumer out, Vec3 cam, double cx, double cz, double tx, double tz,
			double y0, double y1, int band, int argb) {
		// Empty or inverted spans emit nothing, which is what keeps a zero-presence seam from
		// producing a quad.
		if (y1 <= y0) {
			return 0;
		}
		float u0 = (band * 4 + 1) / 16.0F;
		float u1 = (band * 4 + 3) / 16.0F;
		float v0 = 4.0F / 16.0F;
		float v1 = 12.0F / 16.0F;

		// Vertices are camera-relative so float precision holds far from the world origin.
		float x0 = (float) (cx - tx - cam.x);
		float z0 = (float) (cz - tz - cam.z);
		float x1 = (float) (cx + tx - cam.x);
		float z1 = (float) (cz + tz - cam.z);
		float bottom = (float) (y0 - cam.y);
		float top = (float) (y1 - cam.y);

		out.addVertex(x0, top, z0).setUv(u0, v0).setColor(argb).setUv2(0, 0);
		out.addVertex(x0, bottom, z0).setUv(u0, v1).setColor(argb).setUv2(0, 0);
		out.addVertex(x1, bottom, z1).setUv(u1, v1).setColor(argb).setUv2(0, 0);
		out.addVertex(x1, top, z1).setUv(u1, v0).setColor(argb).setUv2(0, 0);
		return 4;
	}

	/**
	 * Ground height under a column, cached once its chunk is loaded. If the heightmap is more
	 * than 10 blocks from the barrier centre's height it is ignored and the centre height used
	 * instead.
	 */
	private static double base(ClientLevel level, Barrier b, int i) {
		double y = b.base[i];
		if (!Double.isNaN(y)) {
			return y;
		}
		double a = b.angle(i);
		int x = (int) Math.floor(b.centre.x + Math.cos(a) * b.radius);
		int z = (int) Math.floor(b.centre.z + Math.sin(a) * b.radius);
		// Without a loaded chunk the centre height is returned uncached, so a later call samples
		// again once the chunk arrives.
		if (!level.hasChunk(x >> 4, z >> 4)) {
			return b.centre.y;
		}
		double surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
		y = Math.abs(surface - b.centre.y) <= 10.0 ? surface : b.centre.y;
		b.base[i] = y;
		return y;
	}

	/**
	 * The lattice breaks into shards thrown outward and upward, keeping the banding and colour
	 * of the wall.
	 */
	private static void shatter(ClientLevel level, Barrier b, double now) {
		double t = now / 20.0;
		List<PixelDebris.Piece> pieces = new ArrayList<>();
		int argb = PixelDebris.color(PALETTE, 0.78000003F);
		// Every other column only, halving the shard count.
		for (int i = 0; i < b.columns; i += 2) {
			double base = base(level, b, i);
			double a = b.angle(i);
			double ox = Math.cos(a);
			double oz = Math.sin(a);
			double cx = b.centre.x + ox * b.radius;
			double cz = b.centre.z + oz * b.radius;
			for (int j = 0; j < ROWS; j++) {
				// The bottom row always shatters, and presence 1 makes the noise threshold as low
				// as it gets.
				int band = j == 0 ? 0 : band(cx, cz, j, t, 1.0);
				if (band < 0) {
					continue;
				}
				double r1 = hash(i, j, 21);
				double r2 = hash(i, j, 22);
				double r3 = hash(i, j, 23);
				double out = 1.5 + 4.0 * r1;
				double up = 1.0 + 3.5 * r2;
				// Outward speed along the radius plus a random tangential sideways kick of up to
				// ±1.
				Vec3 v = new Vec3(ox * out - oz * (r3 - 0.5) * 2.0, up, oz * out + ox * (r3 - 0.5) * 2.0);
				Vec3 p = new Vec3(cx, base + SEAM + (j + 0.5) * CELL, cz);
				float u0 = (band * 4 + 1) / 16.0F;
				float u1 = (band * 4 + 3) / 16.0F;
				pieces.add(new PixelDebris.Piece(t + r3 * 0.08, 0.9 + 0.9 * r1, p, v, (float) (CELL * (0.6 + 0.4 * r2)),
						u0, 4.0F / 16.0F, u1, 12.0F / 16.0F, 0, argb, PixelDebris.Motion.THROWN, (float) (r3 * 6.28)));
			}
		}
		PixelDebris.add(TEXTURE, pieces);

		// A ring of bursts around the circle, plus a particle ring when batching is off.
		for (int k = 0; k < 8; k++) {
			double a = 2.0 * Math.PI * k / 8.0 + 0.3;
			// Column nearest this burst angle, used to seat the burst on the ground.
			int i = (int) (a / (2.0 * Math.PI) * b.columns) % b.columns;
			Vec3 at = new Vec3(b.centre.x + Math.cos(a) * b.radius, base(level, b, i) + 1.2, b.centre.z + Math.sin(a) * b.radius);
			ExplodeParticleBridge.burst(level, at, 1.4, 4, 6, PALETTE, 0, k * 0.75);
		}
		if (!ExplodeParticleBridge.batchEnabled()) {
			int step = particleStep();
			// A step of 0 at minimal particle settings skips the ring.
			for (int k = 0; step > 0 && k < 48; k += step) {
				double a = 2.0 * Math.PI * k / 48.0;
				level.addParticle(BleachParticleTypes.REISHI_IMPACT, b.centre.x + Math.cos(a) * b.radius,
						b.centre.y + 1.5, b.centre.z + Math.sin(a) * b.radius, Math.cos(a) * 0.2, 0.15, Math.sin(a) * 0.2);
			}
		}
	}

	private static int particleStep() {
		return switch (Minecraft.getInstance().options.particles().get()) {
			case ALL -> 1;
			case DECREASED -> 2;
			case MINIMAL -> 0;
		};
	}

	private static void fallback(ClientLevel level, Barrier b) {
		int step = particleStep();
		for (int k = 0; step > 0 && k < 64; k += step) {
			double a = 2.0 * Math.PI * k / 64.0;
			int i = (int) (a / (2.0 * Math.PI) * b.columns) % b.columns;
			level.addParticle(BleachParticleTypes.REISHI_PARTICLE, b.centre.x + Math.cos(a) * b.radius,
					base(level, b, i) + 0.3 + 2.5 * hash(k, 3, 9), b.centre.z + Math.sin(a) * b.radius, 0.0, 0.04, 0.0);
		}
	}

	/** Stateless 3D integer-lattice hash looking like noise in 0..1. */
	static double hash(int x, int y, int z) {
		// Int overflow is intended: multiplication wraps, mixing the bits.
		int h = x * 374761393 + y * 668265263 + z * 1274126177;
		h = (h ^ (h >>> 13)) * 1274126177;
		h ^= h >>> 16;
		// The sign bit is masked off so the result lies in [0, 1).
		return (h & 0x7FFFFFFF) / 2147483648.0;
	}

	static double noise(double x, double y, double z) {
		int ix = (int) Math.floor(x);
		int iy = (int) Math.floor(y);
		int iz = (int) Math.floor(z);
		// Smoothstep weights remove visible creases at lattice cell boundaries.
		double fx = fade(x - ix);
		double fy = fade(y - iy);
		double fz = fade(z - iz);
		double a = lerp(fx, hash(ix, iy, iz), hash(ix + 1, iy, iz));
		double b = lerp(fx, hash(ix, iy + 1, iz), hash(ix + 1, iy + 1, iz));
		double c = lerp(fx, hash(ix, iy, iz + 1), hash(ix + 1, iy, iz + 1));
		double d = lerp(fx, hash(ix, iy + 1, iz + 1), hash(ix + 1, iy + 1, iz + 1));
		return lerp(fz, lerp(fy, a, b), lerp(fy, c, d));
	}

	private static double fade(double t) {
		return t * t * (3.0 - 2.0 * t);
	}

	private static double lerp(double t, double a, double b) {
		return a + (b - a) * t;
	}

	private static double smooth(double t) {
		// Clamping makes times before the start return 0 and times after the end return 1.
		t = Math.clamp(t, 0.0, 1.0);
		return t * t * (3.0 - 2.0 * t);
	}
}
