package net.mcreator.bleachcraft.client.render.player;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Sway of the bones that hang from the limbs. Each limb's lower end is tracked in world space; its
 * smoothed acceleration, together with gravity, drives a damped spring in the limb's own frame. The
 * spring's displacement is exposed as shear deformers for the bones listed in the {@link Spec}.
 */
final class LimbSway {

    /**
     * The four limbs that sway. The {@code frame} bone rotates the limb; {@code top} and
     * {@code bottom} are the heights (model units) between which the shear fades in.
     */
    enum Limb {
        /**
         * Heights are in model pixels and divided by 16 in the constructor; for example 20 becomes
         * 1.25 model units and 12 becomes 0.75.
         */
        RIGHT_ARM(HairColliders.Frame.RIGHT_ARM, 20, 12),
        LEFT_ARM(HairColliders.Frame.LEFT_ARM, 20, 12),
        RIGHT_LEG(HairColliders.Frame.RIGHT_LEG, 10, 0),
        LEFT_LEG(HairColliders.Frame.LEFT_LEG, 10, 0);

        final HairColliders.Frame frame;
        final float top, bottom;

        /**
         * Both heights are stored in model units, not pixels.
         */
        Limb(HairColliders.Frame frame, float topAbove, float bottomBelow) {
            this.frame = frame;
            this.top = topAbove / 16f;
            this.bottom = bottomBelow / 16f;
        }

        /**
         * Throws for any key other than the four listed.
         */
        static Limb named(String key) {
            return switch (key) {
                case "right_arm" -> RIGHT_ARM;
                case "left_arm" -> LEFT_ARM;
                case "right_leg" -> RIGHT_LEG;
                case "left_leg" -> LEFT_LEG;
                default -> throw new IllegalArgumentException("no limb " + key);
            };
        }
    }

    /**
     * How this character presents the reaction:
     *
     * <ul>
     * <li>{@code bones} — bone → the limb it follows (only bones listed here are sheared);</li>
     * <li>{@code fitted} — bone → the cube ids that stay rigid;</li>
     * <li>{@code room} — limb → the largest shift shown (only limbs listed here sway);</li>
     * <li>{@code span} — bone → its own top and bottom heights, overriding the limb's.</li>
     * </ul>
     */
    record Spec(Map<String, Limb> bones, Map<String, Set<Integer>> fitted, Map<Limb, Float> room, boolean female,
            Map<String, float[]> span) {
    }

    /** Spring stiffness and damping of the sway. */
    private static final float SPRING = 90f, DAMPING = 9f;
    /**
     * Downward acceleration on the tip, in world units per second squared.
     */
    private static final float GRAVITY = 30f;
    /**
     * Share of the tip's acceleration felt as force; 0.35 means a tip accelerating at 100 adds an
     * opposing push of 35.
     */
    private static final float INERTIA = 0.35f;
    /** Cap on the length of the tip's acceleration estimate. */
    private static final float MAX_ACCELERATION = 150f;
    /** Below this shift the limb counts as at rest and gets no deformer. */
    private static final float STILL_SHIFT = 0.000625f;

    /** Largest integration substep, and the time gap after which the state is re-seeded. */
    private static final float SUBSTEP = 1 / 120f;
    /**
     * Steps longer than this, or running backwards, are not integrated.
     */
    private static final double RESET_GAP_SECONDS = 0.25;
    /**
     * A bad time step is only accepted as the new clock after three such calls in a row, so one
     * stray call leaves the state untouched.
     */
    private static final int FOREIGN_CALLS_TO_ADOPT = 3;

    final Spec spec;
    /**
     * per limb: {sx, sz, vx, vz} — sway displacement and velocity in limb-local units.
     */
    private final Map<Limb, float[]> state = new EnumMap<>(Limb.class);
    private final Map<Limb, Vector3f> lastEnd = new EnumMap<>(Limb.class);
    /** Smoothed tip velocity and its rate of change, in world space. */
    private final Map<Limb, Vector3f> endVelocity = new EnumMap<>(Limb.class);
    private final Map<Limb, Vector3f> endAcceleration = new EnumMap<>(Limb.class);
    /**
     * NaN marks "never advanced"; the first advance only seeds the tips.
     */
    double lastSeconds = Double.NaN;
    private int foreignCalls;

    LimbSway(Spec spec) {
        this.spec = spec;
        // Only limbs that have room get state, so limbs without room never sway.
        for (Limb limb : spec.room().keySet()) {
            state.put(limb, new float[4]);
            lastEnd.put(limb, new Vector3f());
            endVelocity.put(limb, new Vector3f());
            endAcceleration.put(limb, new Vector3f());
        }
    }

    /** The limb's rotation in world space. */
    private static Quaternionf worldTurn(HairPhysics.Rig rig, Limb limb) {
        return new Quaternionf(rig.worldFromModel()).mul(rig.bone(limb.frame));
    }

    /**
     * The limb's lower end in world space: the rest point below the pivot, turned with the limb bone,
     * then placed relative to the head and scaled into the world.
     */
    private static Vector3f endInWorld(HairPhysics.Rig rig, Limb limb, float scale) {
        Vector3f pivot = limb.frame.pivot;
        Vector3f at = new Vector3f(pivot.x, limb.bottom, 0).sub(pivot).rotate(rig.bone(limb.frame)).add(pivot)
                .add(rig.offset(limb.frame));
        return at.sub(HairPhysics.HEAD_PIVOT).mul(scale).rotate(rig.worldFromModel()).add(rig.headWorld());
    }

    void advance(double seconds, HairPhysics.Rig rig, float scale) {
        double step = seconds - lastSeconds;
        boolean firstTime = Double.isNaN(lastSeconds);
        // A backwards or overlong step integrates nothing; it only counts toward re-anchoring.
        if (firstTime || step < 0 || step > RESET_GAP_SECONDS) {
            // On the first call, or after several calls in a row with a backwards or too large time
            // step, re-anchor the tracked tips so the next real step reads no motion.
            if (firstTime || ++foreignCalls >= FOREIGN_CALLS_TO_ADOPT) {
                lastSeconds = seconds;
                foreignCalls = 0;
                for (Limb limb : state.keySet()) {
                    // Sway state is cleared only on the first call; an adopted clock keeps the
                    // current displacement and resets only the tip estimates.
                    if (firstTime) Arrays.fill(state.get(limb), 0f);
                    lastEnd.get(limb).set(endInWorld(rig, limb, scale));
                    endVelocity.get(limb).zero();
                    endAcceleration.get(limb).zero();
                }
            }
            return;
        }
        foreignCalls = 0;
        // A zero step would divide by zero below.
        if (step == 0) return;
        lastSeconds = seconds;

        float dt = (float) step;
        // Exponential blend with a time constant of 0.05 s; at dt = 1/60 s this is about 0.28, so
        // the estimate is independent of frame rate.
        float estimateBlend = 1f - (float) Math.exp(-dt / 0.05f);
        // Converts world force back into limb units; the 0.05 floor keeps a tiny scale from
        // inflating the force.
        float toLocal = 1f / Math.max(scale, 0.05f);
        for (var entry : state.entrySet()) {
            Limb limb = entry.getKey();
            float[] s = entry.getValue();
            Vector3f end = endInWorld(rig, limb, scale);
            Vector3f raw = new Vector3f(end).sub(lastEnd.get(limb)).div(dt);
            // A jump this large is a teleport, not motion: drop the velocity estimate.
            boolean teleported = end.distance(lastEnd.get(limb)) > 4f;
            if (teleported) {
                raw.zero();
                endVelocity.get(limb).zero();
            }
            // Velocity is smoothed before it is differentiated, and the acceleration estimate is
            // smoothed and capped as well.
            Vector3f speed = new Vector3f(endVelocity.get(limb)).lerp(raw, estimateBlend);
            // Acceleration comes from the change of the smoothed velocity, not the raw one, which
            // keeps single-frame jitter out of it.
            endAcceleration.get(limb).lerp(new Vector3f(speed).sub(endVelocity.get(limb)).div(dt), estimateBlend);
            if (endAcceleration.get(limb).length() > MAX_ACCELERATION) {
                endAcceleration.get(limb).normalize(MAX_ACCELERATION);
            }
            endVelocity.get(limb).set(speed);
            lastEnd.get(limb).set(end);

            // The felt force is gravity minus a share of the tip's acceleration, turned into the
            // limb's frame.
            Quaternionf toLimb = worldTurn(rig, limb).conjugate();
            // With the tip at rest this is just gravity turned into the limb frame, so a tilted
            // limb settles with a steady lean.
            Vector3f forceLocal = new Vector3f(0, -GRAVITY, 0)
                    .sub(new Vector3f(endAcceleration.get(limb)).mul(INERTIA)).rotate(toLimb).mul(toLocal);

            // Splits dt into substeps of at most 1/120 s to keep the stiff spring stable; for
            // example dt = 0.05 runs 6 substeps of about 0.0083 s.
            int substeps = Math.max(1, (int) Math.ceil(dt / SUBSTEP));
            float h = dt / substeps;
            for (int i = 0; i < substeps; i++) {
                float ax = forceLocal.x - SPRING * s[0] - DAMPING * s[2];
                float az = forceLocal.z - SPRING * s[1] - DAMPING * s[3];
                // Semi-implicit Euler: velocity is updated first and the new velocity moves the
                // position.
                s[2] += ax * h;
                s[3] += az * h;
                s[0] += s[2] * h;
                s[1] += s[3] * h;
            }
            // A non-finite state would never recover; reset the limb instead.
            if (!Float.isFinite(s[0] + s[1] + s[2] + s[3])) Arrays.fill(s, 0f);
        }
    }

    /** The tip's horizontal shift for this limb (limb-local), softly limited to the limb's room by
     *  a tanh curve. */
    Vector3f shift(Limb limb) {
        float[] s = state.get(limb);
        float room = spec.room().getOrDefault(limb, 0f);
        if (s == null || room <= 0f) return new Vector3f();
        // Only the horizontal x and z displacement matters; tanh keeps the shown radius under room
        // while staying close to the raw value for small swings.
        float radius = (float) Math.sqrt(s[0] * s[0] + s[1] * s[1]);
        // A near-zero radius returns no shift rather than dividing by it.
        if (radius < 1e-7f) return new Vector3f();
        float shown = room * (float) Math.tanh(radius / room);
        return new Vector3f(s[0] / radius * shown, 0, s[1] / radius * shown);
    }

    Map<String, HairPhysics.Deformer> deformers() {
        Map<Limb, Shear> shears = new EnumMap<>(Limb.class);
        for (Limb limb : state.keySet()) {
            Vector3f shift = shift(limb);
            // Shifts under 0.000625 are treated as rest, so those limbs produce no deformer.
            if (shift.length() > STILL_SHIFT) shears.put(limb, new Shear(limb, shift, spec));
        }
        Map<String, HairPhysics.Deformer> out = new HashMap<>();
        spec.bones().forEach((bone, limb) -> {
            Shear shear = shears.get(limb);
            if (shear != null) {
                // A bone with its own span fades the shear between its own top and bottom.
                float[] own = spec.span().get(bone);
                // A span array is read as {top, bottom} in model units.
                out.put(bone, own == null ? shear : new Shear(limb, shear.shift(), spec, own[0], own[1]));
            }
        });
        return out;
    }

    /**
     * Translates points by the limb's shift, weighted by
     * {@code smoothstep((top - y) / (top - bottom))}: no push at or above {@code top}, the full shift
     * at or below {@code bottom}. A point outside the limb's box whose move would enter the box is
     * stopped where it meets it.
     */
    record Shear(Limb limb, Vector3f shift, Spec spec, float top, float bottom) implements HairPhysics.Deformer {
        private static final Vector3f DOWN = new Vector3f(0, -1, 0);
        /** Padding added to each side of the limb box. */
        private static final float MARGIN = 0.003125f;

        Shear(Limb limb, Vector3f shift, Spec spec) {
            this(limb, shift, spec, limb.top, limb.bottom);
        }

        @Override
        public Vector3f deform(Vector3f point, Quaternionf rotationOut) {
            rotationOut.identity();
            // top must differ from bottom or this divides by zero; with top 1.25 and bottom 0.75 a
            // point at y = 1.0 gets falloff 0.5 and weight 0.5.
            float falloff = Math.clamp((top - point.y) / (top - bottom), 0f, 1f);
            float t = falloff * falloff * (3 - 2 * falloff);
            Vector3f moved = new Vector3f(shift).mul(t);
            // Segment-vs-box slab test from the point along the move: if the start lies outside
            // the limb box and the segment enters it, the move is cut at the entry.
            float[] lo = {0, 0, 0}, hi = {0, 0, 0};
            limbBox(limb, spec.female(), lo, hi);
            float[] start = {point.x, point.y, point.z}, dir = {moved.x, moved.y, moved.z};
            boolean outside = false;
            for (int a = 0; a < 3; a++) {
                lo[a] -= MARGIN;
                hi[a] += MARGIN;
                outside |= start[a] <= lo[a] || start[a] >= hi[a];
            }
            if (outside) {
                float entry = 0, exit = 1;
                for (int a = 0; a < 3 && entry <= exit; a++) {
                    if (Math.abs(dir[a]) < 1e-9f) {
                        if (start[a] <= lo[a] || start[a] >= hi[a]) exit = -1;
                        continue;
                    }
                    float e0 = (lo[a] - start[a]) / dir[a], e1 = (hi[a] - start[a]) / dir[a];
                    entry = Math.max(entry, Math.min(e0, e1));
                    exit = Math.min(exit, Math.max(e0, e1));
                }
                // entry is the fraction of the move before the box is hit; a move that never
                // reaches the box keeps its full length.
                if (entry <= exit && entry < 1) moved.mul(Math.max(0f, entry));
            }
            return moved.add(point);
        }

        /**
         * The box of this limb in model pixels, converted to model units; the arms are narrower on
         * the female body.
         */
        static void limbBox(Limb limb, boolean fitVariant, float[] lo, float[] hi) {
            // Arm width in pixels: 3 for the fitted variant, 4 otherwise.
            float w = fitVariant ? 3 : 4;
            float[][] corners = switch (limb) {
                case RIGHT_ARM -> new float[][]{{4, 12, -2}, {4 + w, 24, 2}};
                case LEFT_ARM -> new float[][]{{-4 - w, 12, -2}, {-4, 24, 2}};
                // The legs are shifted by 0.1 pixel so the two leg boxes overlap slightly at the
                // middle.
                case RIGHT_LEG -> new float[][]{{0f - 0.1f, 0, -2}, {4f - 0.1f, 12, 2}};
                case LEFT_LEG -> new float[][]{{-4f + 0.1f, 0, -2}, {0f + 0.1f, 12, 2}};
            };
            for (int a = 0; a < 3; a++) {
                lo[a] = corners[0][a] / 16f;
                hi[a] = corners[1][a] / 16f;
            }
        }

        @Override
        public boolean rigidCube(String bone, int cube) {
            Set<Integer> own = spec.fitted().get(bone);
            return own != null && own.contains(cube);
        }

        @Override
        public Vector3f axis() {
            return DOWN;
        }

        @Override
        public boolean rigidAt(Vector3f pointInLimbFrame) {
            // Points at or above top get zero shear weight, so they can be treated as rigid.
            return pointInLimbFrame.y >= top;
        }

        @Override
        public float slicesAlong() {
            return 4f;
        }
    }
}
