package net.mcreator.bleachcraft.worldgen.silbern.city;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Levels the terrain around the city floor into a plateau and fades it back to the natural
 * terrain over the outskirts.
 *
 * One term, two shapes, chosen by {@code height}:
 * <ul>
 *   <li>{@code height} true: values are ground heights, pinned to the floor top near the city.</li>
 *   <li>{@code height} false: values are densities, pinned solid at and below the floor top near
 *       the city.</li>
 * </ul>
 * Both fade to the untouched argument over {@code ramp} blocks past the corridor. Beyond
 * {@code outskirtsWidth} past the wall the argument is returned unchanged.
 *
 * Over the outskirts a rolling hill relief raises the minimum ground, and near the outer edge of
 * the outskirts the minimum ground drops back down.
 */
public record SilbernCityFlatten(
        DensityFunction argument,
        int floorTop,
        boolean height,
        double corridor,
        double ramp,
        double outskirtsWidth,
        double hillHeight)
        implements DensityFunction {
    public static final MapCodec<SilbernCityFlatten> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    DensityFunction.CODEC.fieldOf("argument").forGetter(SilbernCityFlatten::argument),
                    Codec.INT.fieldOf("floor_top").forGetter(SilbernCityFlatten::floorTop),
                    Codec.BOOL.optionalFieldOf("height", false).forGetter(SilbernCityFlatten::height),
                    Codec.doubleRange(0, 64).fieldOf("corridor").forGetter(SilbernCityFlatten::corridor),
                    Codec.doubleRange(1, 512).fieldOf("ramp").forGetter(SilbernCityFlatten::ramp),
                    Codec.doubleRange(160, 4096)
                            .fieldOf("outskirts_width")
                            .forGetter(SilbernCityFlatten::outskirtsWidth),
                    Codec.doubleRange(0, 128)
                            .fieldOf("hill_height")
                            .forGetter(SilbernCityFlatten::hillHeight))
            .apply(i, SilbernCityFlatten::new));
    public static final KeyDispatchDataCodec<SilbernCityFlatten> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

    /** Width of the band at the outer edge of the outskirts over which the minimum ground drops. */
    private static final double HANDOVER = 150.0;

    /** How far the minimum ground drops over that band. */
    private static final double HANDOVER_DROP = 40.0;

    /** Strength of the compression of natural terrain above the floor, at the corridor edge. */
    private static final double COMPRESS_SLOPE = 0.6;

    /** Distance past the corridor over which that compression fades out. */
    private static final double COMPRESS_DISTANCE = 320.0;

    /** Slope factor used when compressing heights above the floor. */
    private static final double NATURAL_SLOPE = 0.15;

    @Override
    public double compute(FunctionContext context) {
        int x = context.blockX(), z = context.blockZ();
        double past = Math.sqrt((double) x * x + (double) z * z) - SilbernCityLayout.WALL_OUTER_RADIUS;
        if (past >= this.outskirtsWidth) return this.argument.compute(context);
        int y = context.blockY();
        double flat = this.ground(y, this.floorTop);
        // d is 0 inside the wall. Outside it, d is the nearer of the wall distance and the path
        // distance, so paths carry the plateau outward too.
        var d = past <= 0.0 ? 0.0 : Math.min(past, SilbernCityLayout.pathDistance(x, z));
        if (d <= this.corridor) return flat;
        // t runs from 0 at the corridor edge to 1 at ramp blocks past it. With corridor 10 and
        // ramp 40, d = 30 gives t = 0.5, and smooth(0.5) is 0.5, so keep is 0.5.
        double t = (d - this.corridor) / this.ramp;
        double keep = 1.0 - SilbernCityFlatten.smooth(t);
        double natural = this.compressed(this.argument.compute(context), y, d);
        // Once keep reaches 0 the flat term is skipped, which leaves just the compressed natural
        // value.
        double v = keep <= 0.0 ? natural : flat * keep + natural * (1.0 - keep);
        // Hills start 8 blocks past the corridor and reach full height over the next 72 blocks.
        var rise = this.hillHeight * SilbernCityFlatten.hills(x, z)
                * SilbernCityFlatten.smooth((d - this.corridor - 8.0) / 72.0);
        // Near the outer edge of the outskirts the minimum ground comes back down.
        double handover = SilbernCityFlatten.smooth((past - (this.outskirtsWidth - HANDOVER)) / HANDOVER);
        double drop = HANDOVER_DROP * handover;
        // The result is only ever raised: terrain below the plateau-plus-hills floor is filled,
        // while higher natural terrain stays. The fill fades out across the handover band.
        return v + (1.0 - handover) * (Math.max(v, this.ground(y, this.floorTop + rise - drop)) - v);
    }

    /**
     * Flattens natural terrain above the floor top, strongest at the corridor edge and fading out
     * {@link #COMPRESS_DISTANCE} blocks past it. Terrain at or below the floor top is left as is.
     */
    private double compressed(double value, int y, double d) {
        // p is 0.6 at the corridor edge and falls to 0 over the next 320 blocks.
        double p = COMPRESS_SLOPE * (1.0 - SilbernCityFlatten.smooth((d - this.corridor) / COMPRESS_DISTANCE));
        if (p <= 0.0) return value;
        // In height mode, heights above floorTop + 1 are scaled by 0.15 / (0.15 + p). At p = 0.6
        // that is 0.2, so a peak 50 blocks above the floor ends up 10 above.
        if (this.height)
            return value <= this.floorTop + 1.0
                    ? value
                    : this.floorTop + 1.0 + (value - this.floorTop - 1.0) * NATURAL_SLOPE / (NATURAL_SLOPE + p);
        // In density mode, density is lowered by p per block above the floor top, which thins
        // terrain the higher it sits.
        return y <= this.floorTop ? value : value - p * (y - this.floorTop);
    }

    /** The ground height for `height`, or a density clamped to [-1, 1] around the top otherwise. */
    private double ground(int y, double top) {
        // In density mode, the value is 1 at and below the top, -1 from one block above, and it
        // crosses 0 at top + 0.5.
        return this.height ? top + 1.0 : Math.max(-1.0, Math.min(1.0, (top + 0.5 - y) * 2.0));
    }

    /**
     * This is the cubic smoothstep clamped to [0, 1]. Its slope is zero at both ends, so the ramps
     * join without visible creases.
     */
    private static double smooth(double t) {
        if (t <= 0.0) return 0.0;
        if (t >= 1.0) return 1.0;
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * A deterministic rolling relief in [0, 1], computed from position alone so adjacent chunks
     * agree.
     */
    static double hills(int x, int z) {
        // The weights sum to 1, so n stays within about [-1, 1] before it is rescaled.
        var n = 0.6 * SilbernCityFlatten.valueNoise(x / 120.0, z / 120.0, 0x5111)
                + 0.3 * SilbernCityFlatten.valueNoise(x / 45.0, z / 45.0, 0x5222)
                + 0.1 * SilbernCityFlatten.valueNoise(x / 17.0, z / 17.0, 0x5333);
        // Raised to a power above 1 so low values flatten out while crests stay.
        var t = Math.max(0.0, Math.min(1.0, n * 1.3 + 0.25));
        return Math.pow(t, 1.4);
    }

    /** Smooth 2D value noise in about [-1, 1]; the lattice is hashed, not `Random`. */
    private static double valueNoise(double x, double z, int seed) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        var sx = fx * fx * (3 - 2 * fx);
        var sz = fz * fz * (3 - 2 * fz);
        var a = SilbernCityFlatten.lattice(x0, z0, seed);
        var b = SilbernCityFlatten.lattice(x0 + 1, z0, seed);
        var c = SilbernCityFlatten.lattice(x0, z0 + 1, seed);
        var d = SilbernCityFlatten.lattice(x0 + 1, z0 + 1, seed);
        // This is bilinear interpolation of the four corner values, using smoothstepped fractions.
        return (a + (b - a) * sx) + ((c + (d - c) * sx) - (a + (b - a) * sx)) * sz;
    }

    private static double lattice(int x, int z, int seed) {
        // Integer overflow is intended here, since multiply and xor-shift rounds mix the
        // coordinates and the seed into a 32-bit hash.
        int h = x * 0x27D4EB2D ^ z * 0x165667B1 ^ seed * 0x5BD1E995;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        h ^= h >>> 15;
        // The low 24 bits cover 0..16777215, and dividing by 8388607 and subtracting 1 maps them
        // to about [-1, 1].
        return (h & 0xFFFFFF) / 8388607.0 - 1.0;
    }

    @Override
    public void fillArray(double[] values, ContextProvider provider) {
        // Every point is computed directly, because the value depends on each block's own x, z and
        // y.
        provider.fillAllDirectly(values, this);
    }

    @Override
    public DensityFunction mapChildren(Visitor visitor) {
        return new SilbernCityFlatten(
                this.argument.mapAll(visitor),
                this.floorTop,
                this.height,
                this.corridor,
                this.ramp,
                this.outskirtsWidth,
                this.hillHeight);
    }

    @Override
    public double minValue() {
        // The bounds have to cover every possible output. In height mode the lowest is floorTop +
        // 1 - 40 from the full handover drop; density is clamped to [-1, 1].
        return Math.min(this.argument.minValue(), this.height ? this.floorTop + 1 - HANDOVER_DROP : -1);
    }

    @Override
    public double maxValue() {
        // In height mode the highest minimum ground is floorTop + 1 plus the full hill height.
        return Math.max(
                this.argument.maxValue(), this.height ? this.floorTop + 1.0 + this.hillHeight : 1);
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
