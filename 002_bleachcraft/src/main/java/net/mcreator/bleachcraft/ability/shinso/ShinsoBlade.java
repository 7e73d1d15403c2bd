/*
 * Models Shinso's blade as a line through an item-local frame, with all the vector math done on
 * plain double[3] arrays. A Frame maps item pixels to the wielder's frame in blocks. line() turns
 * an extension in blocks into the item height the edge reaches, and Line then computes base, top
 * and tip points, optionally bent by an Arc. Shape keeps the item heights fixed, and the extension
 * only moves the part of the blade past y1.
 */
package net.mcreator.bleachcraft.ability.shinso;

/**
 * Shinso's blade as geometry. The sword item runs along its local +y in item pixels: the grip at
 * {@link Shape#gripY}, the edge from {@link Shape#y0} to {@link Shape#y1}, the point at
 * {@link Shape#tipY}. A {@link Frame} places the item in the wielder's frame (blocks), and a
 * {@link Line} is the blade there, extended by Shinso's reach and bent by an optional
 * {@link Arc}.
 */
public final class ShinsoBlade {
	/** Blocks per item pixel at the held scale; a frame's axes are this long. */
	public static final double UNIT = 0.05859375;

	private ShinsoBlade() {
	}

	/** The blade's item-local heights: edge start, edge end (the extension grows from here), tip, grip. */
	public record Shape(double y0, double y1, double tipY, double gripY) {
		/**
		 * The unextended blade spans tipY minus y0, which is 16 pixels, or 16 × 0.05859375 =
		 * 0.9375 blocks.
		 */
		public static final Shape DEFAULT = new Shape(4.0, 17.0, 20.0, 1.5);

		/** The unextended blade, edge start to tip, in blocks. */
		public double bladeBlocks() {
			return (tipY - y0) * UNIT;
		}
	}

	/** A bend: the blade curves toward unit {@code n} with curvature {@code k} (per item pixel). */
	public record Arc(double[] n, double k) {
	}

	/** The item's origin and its three axes (each {@link #UNIT} long) in the wielder's frame. */
	public record Frame(double[] origin, double[] x, double[] y, double[] z) {
		/** The point at item coordinates (pixels). */
		public double[] at(double ix, double iy, double iz) {
			// origin + x·ix + y·iy + z·iz. Because the axes are UNIT long, the result is in
			// blocks.
			return add(origin, add(mul(x, ix), add(mul(y, iy), mul(z, iz))));
		}

		/** Blocks per item pixel. */
		public double unit() {
			// Only the y axis's length is read, so the axes are assumed to share one scale.
			return len(y);
		}

		/** An item-local direction in the wielder's frame, unit length. */
		public double[] dirOf(double[] n) {
			return norm(add(mul(x, n[0]), add(mul(y, n[1]), mul(z, n[2]))));
		}

		/** A direction of the wielder's frame in item-local terms, unit length. */
		public double[] itemDirOf(double[] d) {
			// Projecting onto axes UNIT long gives components scaled by UNIT. Normalizing removes
			// that scale, so no division is needed.
			return norm(new double[] {dot(d, x), dot(d, y), dot(d, z)});
		}

		/** The frame turned by an item-local quaternion (x, y, z, w) about the grip at {@code gripY}. */
		public Frame turnedByItemQuat(double[] q, double gripY) {
			// The quaternion turns the item's own unit axes. The three combinations below then
			// express those turned axes in the wielder's frame through the current x, y and z.
			double[] nx = turnedAxis(q, 1, 0, 0), ny = turnedAxis(q, 0, 1, 0), nz = turnedAxis(q, 0, 0, 1);
			double[] grip = at(0, gripY, 0);
			double[] ax = add(mul(x, nx[0]), add(mul(y, nx[1]), mul(z, nx[2])));
			double[] ay = add(mul(x, ny[0]), add(mul(y, ny[1]), mul(z, ny[2])));
			double[] az = add(mul(x, nz[0]), add(mul(y, nz[1]), mul(z, nz[2])));
			// The origin is chosen so that at(0, gripY, 0) on the new frame lands on the old grip
			// point, which makes the turn pivot on the grip.
			return new Frame(sub(grip, mul(ay, gripY)), ax, ay, az);
		}

		private static double[] turnedAxis(double[] q, double vx, double vy, double vz) {
			double qx = q[0], qy = q[1], qz = q[2], qw = q[3];
			// v + 2w(q×v) + 2q×(q×v)
			double cx = qy * vz - qz * vy, cy = qz * vx - qx * vz, cz = qx * vy - qy * vx;
			double ccx = qy * cz - qz * cy, ccy = qz * cx - qx * cz, ccz = qx * cy - qy * cx;
			return new double[] {vx + 2 * (qw * cx + ccx), vy + 2 * (qw * cy + ccy), vz + 2 * (qw * cz + ccz)};
		}
	}

	/**
	 * The blade in the wielder's frame: {@code base} at the edge start, {@code top} at the edge end,
	 * {@code tip} at the point; {@code run} is the item height the edge now reaches (y1 plus the
	 * extension), after which the point follows.
	 */
	public static final class Line {
		public final Shape shape;
		public final Frame frame;
		public final double run;
		public final Arc arc;
		public final boolean curved;
		public final double[] base;
		public final double[] top;
		public final double[] tip;

		Line(Shape shape, Frame frame, double run, Arc arc) {
			this.shape = shape;
			this.frame = frame;
			this.run = run;
			this.arc = arc;
			// A curvature at or below 1e-6 is treated as straight, which skips the bend terms in
			// point and tangent.
			this.curved = arc != null && Math.abs(arc.k()) > 1e-6;
			this.base = point(shape.y0());
			this.top = point(shape.y1());
			// The point sits as far past run as tipY is past y1, which is 3 pixels for DEFAULT.
			// With ext of 0.5 blocks, run is 17 + 0.5/0.05859375 ≈ 25.53 and the tip is at ≈
			// 28.53.
			this.tip = point(run + (shape.tipY() - shape.y1()));
		}

		/** The blade point at item height {@code s}; a bent blade leaves its axis by k·d²/2. */
		public double[] point(double s) {
			double[] p = frame.at(0, s, 0);
			if (!curved) return p;
			// The bend starts at the edge start y0. Heights below it, such as the grip, stay on
			// the straight axis.
			double d = Math.max(0, s - shape.y0());
			// The offset is worked out in pixels and scaled to blocks by frame.unit().
			return add(p, mul(arc.n(), arc.k() * d * d / 2 * frame.unit()));
		}

		/** The blade's unit direction at item height {@code s}. */
		public double[] tangent(double s) {
			double[] along = frame.y();
			if (curved) {
				double d = Math.max(0, s - shape.y0());
				// k·d is the derivative of the point offset k·d²/2, so this stays the true
				// direction of the curved blade.
				along = add(along, mul(arc.n(), arc.k() * d * frame.unit()));
			}
			return norm(along);
		}

		/** How far the edge reaches past its own end, in blocks. */
		public double extension() {
			return (run - shape.y1()) * frame.unit();
		}

		/** {@code pieces + 1} points from the base to the tip. */
		public double[][] points(int pieces) {
			// pieces below 1 are treated as 1, which gives just the base and the tip.
			int n = Math.max(1, pieces);
			double end = run + (shape.tipY() - shape.y1());
			double[][] out = new double[n + 1][];
			for (int i = 0; i <= n; i++) out[i] = point(shape.y0() + (end - shape.y0()) * i / n);
			return out;
		}
	}

	/** The blade of {@code shape} held in {@code frame}, its edge extended by {@code ext} blocks. */
	public static Line line(Shape shape, Frame frame, double ext, Arc arc) {
		// A lower bound on unit, so a degenerate frame cannot cause a division by zero.
		double unit = Math.max(1e-9, frame.unit());
		// A negative extension is clamped to 0, so run never falls below y1.
		return new Line(shape, frame, shape.y1() + Math.max(0, ext) / unit, arc);
	}

	// ── vectors ─────────────────────────────────────────────────────────

	public static double[] add(double[] a, double[] b) {
		return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
	}

	public static double[] sub(double[] a, double[] b) {
		return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
	}

	public static double[] mul(double[] a, double s) {
		return new double[] {a[0] * s, a[1] * s, a[2] * s};
	}

	public static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	public static double[] cross(double[] a, double[] b) {
		return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	public static double len(double[] a) {
		return Math.sqrt(dot(a, a));
	}

	public static double[] norm(double[] a) {
		double l = len(a);
		// A near-zero vector returns a zero vector rather than NaNs.
		return l < 1e-12 ? new double[3] : mul(a, 1 / l);
	}
}
