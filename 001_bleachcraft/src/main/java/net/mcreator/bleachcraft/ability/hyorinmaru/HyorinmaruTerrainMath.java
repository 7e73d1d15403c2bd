package net.mcreator.bleachcraft.ability.hyorinmaru;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.mcreator.bleachcraft.combat.terrain.DestructionProfile;

/**
 * The geometry and selection math of the Hyorinmaru freeze sweep.
 *
 * <h3>Shape (normalized distance {@code norm})</h3>
 * Every shape reports {@code norm} where {@code <= 1} is the footprint
 * proper and the band up to {@link #RIM} only receives snow. Columns with
 * {@code norm > RIM} are never part of any shape. Shapes are defined in the
 * XZ plane; directional shapes take the horizontal facing {@code (fx, fz)}.
 *
 * <h3>Determinism</h3>
 * {@link #noise} is a pure function of {@code (seed, x, z, salt)} via
 * {@link DestructionProfile#mix}; {@link #choose} is a pure function of its
 * inputs.
 */
public final class HyorinmaruTerrainMath {

	/** Furthest normalized distance at which a column is still kept. */
	public static final double RIM = 1.3;

	/** Normalized distance up to which a dry column always freezes. */
	public static final double CORE = 0.5;

	/** Freeze chance left at the edge of the footprint ({@code norm == 1}). */
	public static final double EDGE_CHANCE = 0.15;

	/** Heat above which a frozen stone/soil column becomes blue ice
	 *  (heat carries [-0.1,0.1] deterministic noise). */
	public static final double BLUE_HEAT = 0.72;

	/** Heat above which a water column freezes to packed ice;
	 *  weaker water columns become regular ice. */
	public static final double PACKED_WATER_HEAT = 0.5;

	/** Intensity from which frozen soil columns in the middle band may
	 *  become powder snow. */
	public static final double POWDER_INTENSITY = 0.8;

	/** Cap on the number of columns returned by {@link #columns}. */
	public static final int COLUMN_LIMIT = 2400;

	private HyorinmaruTerrainMath() {
	}

	/**
	 * One ground column of a shape footprint: its offset from the origin
	 * block, its normalized distance, its sort key and its progress along
	 * the sweep.
	 */
	public record Column(int dx, int dz, double norm, double key, double along) {
	}

	/**
	 * A deterministic footprint. {@code key} orders the columns (distance
	 * from the center for a disc or cross, forward progress for paths and
	 * fans).
	 */
	public interface Shape {
		/** Normalized distance from the shape axis/center; {@code > RIM} = outside. */
		double norm(double x, double z);

		/** Non-negative ordering key, see the interface comment. */
		double key(double x, double z);

		/** Normalized progress along the sweep axis in [0,1];
		 *  0 for stationary shapes (disc, cross). */
		double along(double x, double z);

		/** Conservative support radius for column enumeration. */
		double bound();
	}

	/** Horizontal disc of the given radius. */
	public static Shape disc(double radius) {
		// The 0.5 floor keeps the divisor positive, so a zero or negative radius still gives a
		// finite norm instead of infinity or NaN.
		final double r = Math.max(0.5, radius);
		return new Shape() {
			@Override public double norm(double x, double z) {
				return Math.hypot(x, z) / r;
			}

			@Override public double key(double x, double z) {
				return Math.hypot(x, z);
			}

			@Override public double along(double x, double z) {
				return 0.0;
			}

			@Override public double bound() {
				// Columns are kept up to norm RIM, so enumeration must reach r*RIM; the extra
				// block covers the half-block center offset.
				return r * RIM + 1.0;
			}
		};
	}

	/**
	 * Thrust-style footprint: a segment from the origin (0,0) to
	 * {@code (tx, tz)}, widened perpendicular. {@code along} is the
	 * clamped projection divided by the length.
	 */
	public static Shape path(double tx, double tz, double halfWidth) {
		final double length = Math.hypot(tx, tz);
		final double w = Math.max(0.5, halfWidth);
		// A near-zero target has no direction, so the path falls back to +x and degenerates to a
		// disc of radius w around the origin.
		final double fx = length < 1.0e-6 ? 1.0 : tx / length;
		final double fz = length < 1.0e-6 ? 0.0 : tz / length;
		return new Shape() {
			private double clampAlong(double x, double z) {
				// Clamping the projection to [0, length] makes the shape a capsule: points behind
				// the origin or past the tip measure distance to the nearest endpoint.
				return Math.max(0.0, Math.min(length, x * fx + z * fz));
			}

			@Override public double norm(double x, double z) {
				double a = clampAlong(x, z);
				return Math.hypot(x - fx * a, z - fz * a) / w;
			}

			@Override public double key(double x, double z) {
				return clampAlong(x, z);
			}

			@Override public double along(double x, double z) {
				return length < 1.0e-6 ? 0.0 : clampAlong(x, z) / length;
			}

			@Override public double bound() {
				return length + w * RIM + 1.0;
			}
		};
	}

	/**
	 * Forward cone: starts {@code start} blocks ahead of the origin, runs
	 * {@code length} more, and widens linearly from {@code w0} to {@code w1}
	 * along the way. {@code along} is forward progress over the fan length.
	 */
	public static Shape fan(double fx, double fz, double start, double length, double w0, double w1) {
		final double len = Math.max(0.5, length);
		return new Shape() {
			@Override public double norm(double x, double z) {
				// f is forward distance past the start and s is signed sideways offset; both
				// assume (fx, fz) is a unit vector.
				double f = x * fx + z * fz - start;
				double s = -x * fz + z * fx;
				// The half-block slack lets the fan's square ends pick up block centers that fall
				// just outside [0, len].
				if (f < -0.5 || f > len + 0.5) {
					return Double.POSITIVE_INFINITY;
				}
				double u = Math.max(0.0, Math.min(1.0, f / len));
				// Example: w0 = 2, w1 = 6, u = 0.5 gives a half-width of 4; the 0.5 floor guards
				// negative or zero widths.
				double hw = Math.max(0.5, w0 + (w1 - w0) * u);
				// The 0.8*u floor raises the norm toward the far end of the fan.
				return Math.max(Math.abs(s) / hw, 0.8 * u);
			}

			@Override public double key(double x, double z) {
				return Math.max(0.0, x * fx + z * fz - start);
			}

			@Override public double along(double x, double z) {
				return Math.max(0.0, Math.min(1.0, (x * fx + z * fz - start) / len));
			}

			@Override public double bound() {
				return start + len + Math.max(w0, w1) * RIM + 1.0;
			}
		};
	}

	/**
	 * Origin-centered cross: two rectangular arms (along and across the
	 * facing) of the given half-length and half-width, joined with a solid
	 * disc heart.
	 */
	public static Shape cross(double fx, double fz, double arm, double halfWidth, double heart) {
		final double a = Math.max(1.0, arm);
		final double w = Math.max(0.5, halfWidth);
		final double h = Math.max(0.5, heart);
		return new Shape() {
			@Override public double norm(double x, double z) {
				double f = x * fx + z * fz;
				double s = -x * fz + z * fx;
				// norm for the arm along the facing: long axis scaled by a, short axis by w, as a
				// rectangle's max-norm.
				double along = Math.max(Math.abs(f) / a, Math.abs(s) / w);
				double across = Math.max(Math.abs(s) / a, Math.abs(f) / w);
				double core = Math.hypot(x, z) / h;
				// The minimum of the three makes the union of both arms and the heart disc.
				return Math.min(core, Math.min(along, across));
			}

			@Override public double key(double x, double z) {
				return Math.hypot(x, z);
			}

			@Override public double along(double x, double z) {
				return 0.0;
			}

			@Override public double bound() {
				// The arm corners reach about a*RIM forward and w sideways, so both are added
				// rather than using the larger.
				return Math.max(a, h) * RIM + w + 1.0;
			}
		};
	}

	/** All integer columns whose norm lies within the rim band, ordered by
	 *  (key, norm, dx, dz). The search radius is clamped to 48 blocks. */
	public static List<Column> columns(Shape shape, double ox, double oz) {
		// The 48-block cap bounds the loop to at most 97x97 cells whatever the shape reports.
		int bound = (int) Math.ceil(Math.min(48.0, shape.bound()));
		List<Column> out = new ArrayList<>();
		for (int dx = -bound; dx <= bound; dx++) {
			for (int dz = -bound; dz <= bound; dz++) {
				// ox and oz are sub-block offsets of the shape origin; sampling block centers
				// keeps footprints symmetric around a centered origin.
				double x = dx + 0.5 - ox; // block center relative to shape origin
				double z = dz + 0.5 - oz;
				double norm = shape.norm(x, z);
				if (norm <= RIM) {
					out.add(new Column(dx, dz, norm, shape.key(x, z), shape.along(x, z)));
				}
			}
		}
		// dx and dz break ties, so equal keys still give a fixed order and the truncation below
		// always drops the same columns.
		out.sort(Comparator.comparingDouble(Column::key)
				.thenComparingDouble(Column::norm)
				.thenComparingInt(Column::dx)
				.thenComparingInt(Column::dz));
		// The cut keeps the lowest keys, so a truncated sweep loses its far or outer columns,
		// never the ones near the origin.
		return out.size() > COLUMN_LIMIT ? new ArrayList<>(out.subList(0, COLUMN_LIMIT)) : out;
	}

	/** Ground classes a column can belong to. */
	public enum Ground {STONE, SOIL, WATER, OTHER}

	/** Ice block a column may turn into. */
	public enum Ice {NONE, ICE, PACKED_ICE, BLUE_ICE, POWDER_SNOW}

	/** Resolved edit for one ground column: the ice to place and a number
	 *  of snow layers. */
	public record Choice(Ice ice, int snow) {
		public static final Choice NOTHING = new Choice(Ice.NONE, 0);
	}

	/**
	 * Deterministic freeze-chance curve for a column at normalized distance
	 * {@code norm}: 1.0 through the core, a smooth (Hermite) falloff to
	 * {@link #EDGE_CHANCE} at {@code norm == 1}, 0 beyond.
	 */
	public static double freezeChance(double norm) {
		if (norm <= CORE) {
			return 1.0;
		}
		if (norm > 1.0) {
			return 0.0;
		}
		double u = (norm - CORE) / (1.0 - CORE);
		// Smoothstep: u = 0.5 (norm 0.75) gives s = 0.5 and a chance of 0.575.
		double s = u * u * (3.0 - 2.0 * u);
		return 1.0 - (1.0 - EDGE_CHANCE) * s;
	}

	/**
	 * Snow-scatter chance: 0.8 inside the footprint, falling linearly to 0
	 * at {@link #RIM}.
	 */
	public static double snowChance(double norm) {
		if (norm <= 1.0) {
			return 0.8;
		}
		if (norm >= RIM) {
			return 0.0;
		}
		// Linear from 0.8 at norm 1 to 0 at RIM; norm 1.15 gives 0.4.
		return 0.8 * (RIM - norm) / (RIM - 1.0);
	}

	/**
	 * Resolve one column. Inside the footprint water always freezes, and
	 * stone/soil freeze when the noise falls below {@link #freezeChance}.
	 * Heat rises toward the center with intensity, plus a small
	 * deterministic perturbation, and picks blue or packed ice. Columns
	 * that do not freeze may receive one to three snow layers.
	 */
	public static Choice choose(Ground ground, double norm, double intensity, long seed, int x, int z) {
		// Written negated so a NaN norm, which fails every comparison, returns NOTHING too.
		if (!(norm <= RIM)) {
			return Choice.NOTHING; // also rejects NaN
		}
		double n1 = noise(seed, x, z, 1);
		double n2 = noise(seed, x, z, 2);
		double n3 = noise(seed, x, z, 3);
		// Heat is at most intensity at the center and drops to the noise term alone (±0.1) at norm
		// 1 and beyond.
		double heat = intensity * (1.0 - Math.min(1.0, norm)) + (n2 - 0.5) * 0.2;
		// Zero or negative intensity skips freezing entirely; such columns can still get snow
		// below.
		if (intensity > 0.0 && norm <= 1.0) {
			if (ground == Ground.WATER) {
				return new Choice(heat > PACKED_WATER_HEAT ? Ice.PACKED_ICE : Ice.ICE, 0);
			}
			if ((ground == Ground.STONE || ground == Ground.SOIL) && n1 < freezeChance(norm)) {
				if (heat > BLUE_HEAT) {
					return new Choice(Ice.BLUE_ICE, 0);
				}
				if (ground == Ground.STONE) {
					return new Choice(Ice.PACKED_ICE, 0);
				}
				if (intensity >= POWDER_INTENSITY && norm > 0.55 && norm < 0.95 && n3 < 0.1) {
					return new Choice(Ice.POWDER_SNOW, 0);
				}
				return new Choice(Ice.ICE, 0);
			}
		}
		// Water gets no snow, and frozen columns returned earlier, so only unfrozen dry columns or
		// rim-band columns reach this.
		if (ground != Ground.WATER && !(n3 >= snowChance(norm))) {
			double depth = Math.max(0.0, 1.0 - norm / RIM);
			return new Choice(Ice.NONE,
					Math.max(1, Math.min(3, 1 + (int) (depth * 3.0 * noise(seed, x, z, 4) + depth))));
		}
		return Choice.NOTHING;
	}

	/**
	 * Pure (seed, x, z, salt) noise in [0,1): the salt keeps the separate
	 * draws for the same column independent.
	 */
	public static double noise(long seed, int x, int z, int salt) {
		long bits = DestructionProfile.mix(seed
				^ x * 341873128712L ^ z * 132897987541L ^ salt * -7046029254386353131L);
		// The top 53 bits scaled by 2^-53 fill the double mantissa exactly, so the result is
		// uniform in [0,1) and never reaches 1.
		return (bits >>> 11) * 0x1.0p-53;
	}

	/** Seed derivation: mixes the caster bits and cast tick, then scales by
	 *  1000 and adds the index. */
	public static long seed(long casterBits, long castTick, int index) {
		// Multiplying by 1000 leaves room for per-index seeds; indices 1000 apart, or overflow of
		// the product, can collide.
		return DestructionProfile.mix(casterBits ^ castTick * 31L) * 1000L + index;
	}
}
