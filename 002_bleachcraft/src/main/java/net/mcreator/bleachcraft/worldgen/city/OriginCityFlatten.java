package net.mcreator.bleachcraft.worldgen.city;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * The terrain half of an Origin City: a density function that flattens the wrapped argument to a
 * floor inside the city's footprint and blends back to the argument across {@code ramp} blocks
 * outside it. With {@code height} set it yields a surface height instead of a density.
 */
public abstract class OriginCityFlatten implements DensityFunction {
	private final DensityFunction argument;
	private final int floorTop;
	private final boolean height;
	private final double ramp;
	private final Optional<Integer> depth;

	protected OriginCityFlatten(DensityFunction argument, int floorTop, boolean height, double ramp,
			Optional<Integer> depth) {
		this.argument = argument;
		this.floorTop = floorTop;
		this.height = height;
		this.ramp = ramp;
		this.depth = depth;
	}

	public static <F extends OriginCityFlatten> MapCodec<F> codec(Factory<F> factory) {
		// ramp is at least 1, so past / ramp never divides by zero.
		return RecordCodecBuilder.mapCodec(instance -> instance.group(
				DensityFunction.CODEC.fieldOf("argument").forGetter(f -> f.argument()),
				Codec.INT.fieldOf("floor_top").forGetter(f -> f.floorTop()),
				Codec.BOOL.optionalFieldOf("height", false).forGetter(f -> f.height()),
				Codec.doubleRange(1.0D, 1024.0D).fieldOf("ramp").forGetter(f -> f.ramp()),
				Codec.intRange(1, 1024).optionalFieldOf("depth").forGetter(f -> f.depth())).apply(instance,
						factory::create));
	}

	/** The city this function reads the footprint from, supplied by the subclass. */
	protected abstract OriginCity city();

	/** A copy of this function over a new argument, used by {@link #mapChildren}. */
	protected abstract OriginCityFlatten copy(DensityFunction argument);

	public DensityFunction argument() {
		return this.argument;
	}

	public int floorTop() {
		return this.floorTop;
	}

	public boolean height() {
		return this.height;
	}

	public double ramp() {
		return this.ramp;
	}

	public Optional<Integer> depth() {
		return this.depth;
	}

	@Override
	public double compute(DensityFunction.FunctionContext context) {
		OriginCity origin = this.city();
		if (!origin.present()) {
			return this.argument.compute(context);
		}
		double past = origin.past(context.blockX(), context.blockZ());
		// At or beyond the ramp the argument passes through untouched.
		if (past >= this.ramp) {
			return this.argument.compute(context);
		}
		// Deeper than depth below the floor, the argument is left unchanged.
		if (!this.height && this.depth.isPresent() && context.blockY() < this.floorTop - this.depth.get()) {
			return this.argument.compute(context);
		}
		double flat = this.ground(context.blockY(), this.floorTop);
		if (past <= 0.0D) {
			return flat;
		}
		// Example: ramp 16 and past 4 give smooth(0.25) = 0.15625, so keep = 0.84375 of the floor.
		double keep = 1.0D - smooth(past / this.ramp);
		double natural = this.argument.compute(context);
		double blended = flat * keep + natural * (1.0D - keep);
		// Within the first half of the ramp, keep a footing that sinks up to six blocks below the floor
		// as it fades out, so the blend never drops below it.
		double footing = 1.0D - smooth(past / (this.ramp * 0.5D));
		return footing > 0.0D
				? Math.max(blended, this.ground(context.blockY(), this.floorTop - 6.0D * (1.0D - footing)))
				: blended;
	}

	private double ground(int y, double top) {
		// As a height: one above the floor top. As a density: solid below the floor top, air above,
		// clamped to [-1, 1].
		return this.height ? top + 1.0D : Math.max(-1.0D, Math.min(1.0D, (top + 0.5D - y) * 2.0D));
	}

	private static double smooth(double t) {
		if (t <= 0.0D) {
			return 0.0D;
		}
		if (t >= 1.0D) {
			return 1.0D;
		}
		return t * t * (3.0D - 2.0D * t);
	}

	@Override
	public void fillArray(double[] values, DensityFunction.ContextProvider contextProvider) {
		// No vectorised path: each point is computed through compute.
		contextProvider.fillAllDirectly(values, this);
	}

	@Override
	public DensityFunction mapChildren(DensityFunction.Visitor visitor) {
		return this.copy(this.argument.mapAll(visitor));
	}

	@Override
	public double minValue() {
		// floorTop - 5 is the lowest footing height, since the footing sinks six blocks and ground
		// adds one.
		return Math.min(this.argument.minValue(), this.height ? this.floorTop - 5.0D : -1.0D);
	}

	@Override
	public double maxValue() {
		return Math.max(this.argument.maxValue(), this.height ? this.floorTop + 1.0D : 1.0D);
	}

	@Override
	public boolean equals(Object other) {
		// The class is compared so that subclasses, which supply different cities, never count as
		// equal.
		return other instanceof OriginCityFlatten o && this.getClass() == o.getClass()
				&& this.argument.equals(o.argument) && this.floorTop == o.floorTop && this.height == o.height
				&& Double.compare(this.ramp, o.ramp) == 0 && this.depth.equals(o.depth);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.getClass(), this.argument, this.floorTop, this.height, this.ramp, this.depth);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[argument=" + this.argument + ", floorTop=" + this.floorTop
				+ ", height=" + this.height + ", ramp=" + this.ramp + ", depth=" + this.depth + "]";
	}

	@FunctionalInterface
	public interface Factory<F extends OriginCityFlatten> {
		F create(DensityFunction argument, int floorTop, boolean height, double ramp, Optional<Integer> depth);
	}
}
