/*
 * Holds the shape, seed, particle cap, box and optional sample points for sparkles drawn around
 * one submission, normalising every field in the compact constructor. The factories build the two
 * real shapes: a fixed bow-arc box chosen by display context, and a surface shape whose box is
 * fitted to sampled points. withSurfacePoints and ReiatsuSurfaceSampler join the two, keeping a
 * template's seed and cap while taking geometry from the samples. enabled() is the single test of
 * whether anything should be emitted, and NONE is the shared disabled instance.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.item.ItemDisplayContext;

/**
 * Immutable description of optional sparkles emitted around a submission.
 */
public record ReiatsuSparkleEmitter(ReiatsuSparkleEmitter.Shape shape, int seed, int maxParticles,
        float centerX, float centerY, float centerZ,
        float extentX, float extentY, float extentZ,
        List<ReiatsuSparkleEmitter.SurfacePoint> surfacePoints) {
    public static final int MAX_PARTICLES = 256;
    public static final int MAX_SURFACE_POINTS = 64;
    private static final ReiatsuSparkleEmitter NONE = new ReiatsuSparkleEmitter(
            Shape.NONE, 0, 0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

    /**
     * Inputs are clamped rather than rejected: a cap of 1000 becomes 256, a NaN centre becomes 0
     * and an extent of -2 becomes 0; only a null shape or too many points throws.
     */
    public ReiatsuSparkleEmitter {
        shape = Objects.requireNonNull(shape, "shape");
        maxParticles = Math.clamp(maxParticles, 0, MAX_PARTICLES);
        centerX = finite(centerX);
        centerY = finite(centerY);
        centerZ = finite(centerZ);
        extentX = Math.max(0.0F, finite(extentX));
        extentY = Math.max(0.0F, finite(extentY));
        extentZ = Math.max(0.0F, finite(extentZ));
        surfacePoints = surfacePoints == null ? List.of() : List.copyOf(surfacePoints);
        // Checked on the copy, so callers with more than 64 points must go through sampledSurface,
        // which strides them down.
        if (surfacePoints.size() > MAX_SURFACE_POINTS) {
            throw new IllegalArgumentException("Too many Reiatsu sparkle surface points");
        }
        // A NONE emitter always carries a zero cap, whatever was passed in.
        if (shape == Shape.NONE) {
            maxParticles = 0;
        }
    }

    public ReiatsuSparkleEmitter(Shape shape, int seed, int maxParticles,
            float centerX, float centerY, float centerZ,
            float extentX, float extentY, float extentZ) {
        this(shape, seed, maxParticles, centerX, centerY, centerZ, extentX, extentY, extentZ,
                List.of());
    }

    /**
     * Builds a surface emitter from up to {@link #MAX_SURFACE_POINTS} evenly strided samples,
     * centred on and sized to their bounding box.
     */
    public static ReiatsuSparkleEmitter sampledSurface(int seed, List<SurfacePoint> points) {
        if (points == null || points.isEmpty()) {
            return NONE;
        }
        int count = Math.min(MAX_SURFACE_POINTS, points.size());
        List<SurfacePoint> selected = new ArrayList<>(count);
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (int i = 0; i < count; ++i) {
            // The long cast keeps i * size from overflowing on very large lists. With 200 points
            // the count is 64 and the picks are indices 0, 3, 6, 9, 12, 15, 18, 21, 25 and so on
            // across the whole list; with 10 points all ten are taken in order.
            SurfacePoint point = points.get((int) ((long) i * points.size() / count));
            selected.add(point);
            minX = Math.min(minX, point.x()); minY = Math.min(minY, point.y());
            minZ = Math.min(minZ, point.z());
            maxX = Math.max(maxX, point.x()); maxY = Math.max(maxY, point.y());
            maxZ = Math.max(maxZ, point.z());
        }
        // Extents are half the box size, floored at 0.001 so a single point or a flat set still
        // passes the positive-extent test in enabled(); one point at (1, 2, 3) gives centre (1, 2,
        // 3) and extents of 0.001.
        return new ReiatsuSparkleEmitter(Shape.SURFACE_SAMPLES, seed, MAX_PARTICLES,
                (minX + maxX) * 0.5F, (minY + maxY) * 0.5F, (minZ + maxZ) * 0.5F,
                Math.max(0.001F, (maxX - minX) * 0.5F),
                Math.max(0.001F, (maxY - minY) * 0.5F),
                Math.max(0.001F, (maxZ - minZ) * 0.5F),
                selected);
    }

    public ReiatsuSparkleEmitter withSurfacePoints(List<SurfacePoint> points) {
        if (!enabled()) {
            return NONE;
        }
        // Only the sampled centre, extents and points are used; this emitter's seed and particle
        // cap carry over.
        ReiatsuSparkleEmitter sampled = sampledSurface(seed, points);
        if (!sampled.enabled()) {
            return NONE;
        }
        return new ReiatsuSparkleEmitter(sampled.shape(), seed, maxParticles,
                sampled.centerX(), sampled.centerY(), sampled.centerZ(),
                sampled.extentX(), sampled.extentY(), sampled.extentZ(),
                sampled.surfacePoints());
    }

    public static ReiatsuSparkleEmitter none() {
        return NONE;
    }

    /** First- and third-person spirit-bow sparkles along the bow arc. */
    public static ReiatsuSparkleEmitter spiritBow(ItemDisplayContext displayContext,
            UUID ownerId) {
        // First-person views get 192 particles, third-person views the full 256, and every other
        // context yields NONE; a null context throws from the switch.
        int capacity = switch (displayContext) {
            case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND -> 192;
            case THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND -> MAX_PARTICLES;
            default -> 0;
        };
        if (capacity == 0) {
            return NONE;
        }
        return new ReiatsuSparkleEmitter(Shape.BOW_ARC, stableSeed(ownerId, displayContext),
                capacity, 0.0F, 0.0625F, -0.10546875F,
                1.2352413F, 0.159375F, 1.0710938F);
    }

    /**
     * Besides a non-NONE shape and a positive cap, a surface shape needs at least one point and
     * the X and Z extents must be positive.
     */
    public boolean enabled() {
        return shape != Shape.NONE && maxParticles > 0
                && (shape != Shape.SURFACE_SAMPLES || !surfacePoints.isEmpty())
                && extentX > 0.0F && extentZ > 0.0F;
    }

    public enum Shape {
        NONE(0),
        BOW_ARC(1),
        SURFACE_SAMPLES(2);

        /**
         * A fixed number per shape kept apart from the ordinal, so reordering the constants does
         * not change it.
         */
        private final int shaderId;
        Shape(int shaderId) { this.shaderId = shaderId; }
        public int shaderId() { return shaderId; }
    }

    /** Local-space sample point, already offset outward along the surface normal by {@link ReiatsuSurfaceSampler}. */
    public record SurfacePoint(float x, float y, float z) {
        public SurfacePoint {
            // Rejecting here means no emitter can hold a NaN or infinite point; the sampler
            // filters such quads before building one.
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                throw new IllegalArgumentException("Non-finite Reiatsu sparkle surface point");
            }
        }
    }

    /**
     * Deterministic per owner and display context, so one player's bow sparkles keep the same
     * pattern from frame to frame while the first- and third-person views differ. A null owner
     * uses a fixed constant. The shift-and-multiply steps spread small input differences across
     * all bits, and the last line folds the high half into the low 32 bits.
     */
    private static int stableSeed(UUID ownerId, ItemDisplayContext displayContext) {
        long value = ownerId == null ? 5928225029439575379L
                : ownerId.getMostSignificantBits()
                        ^ Long.rotateLeft(ownerId.getLeastSignificantBits(), 23);
        value ^= displayContext.ordinal() * 0x9E37_79B9_7F4A_7C15L;
        value ^= value >>> 30;
        value *= 0xBF58_476D_1CE4_E5B9L;
        value ^= value >>> 27;
        value *= 0x94D0_49BB_1331_11EBL;
        value ^= value >>> 31;
        return (int) (value ^ (value >>> 32));
    }

    /**
     * Replaces NaN and infinities with 0 so later arithmetic on centres and extents stays finite.
     */
    private static float finite(float value) {
        return Float.isFinite(value) ? value : 0.0F;
    }
}
