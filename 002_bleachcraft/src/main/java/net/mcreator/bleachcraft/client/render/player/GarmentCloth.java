/*
 * Simulates a garment on a posed body and bends model geometry to follow it. The constructor fits
 * a rows-by-columns ring of nodes just outside the collider boxes and links each node to its
 * neighbours. Each call to advance turns the time stamp into a step (the very first call only
 * resets), measures the smoothed root motion, and builds per-node targets carried along by the
 * legs and arms. It then integrates, constrains and collides the free rows in the anchor frame,
 * or, after a still spell, lets the cloth sleep on its targets. Skin maps each model point to
 * fractional lattice coordinates through a cached Binding and rebuilds it on the smoothed drawn
 * lattice, kept off the boxes. The GPU path records points against a Frozen copy of that state,
 * with a CPU evaluation deferred into the lease.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.mcreator.bleachcraft.client.qa.HumanoidWorkAudit;
import net.mcreator.bleachcraft.client.qa.SkinAllocationAudit;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuSkinLease;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuTopology;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Verlet cloth lattice hung from the body, with a {@link Skin} that deforms model points onto it. */
final class GarmentCloth {
    /**
     * Centre of the rotating-frame terms in integrate, and the point the anchor rotation turns
     * about in boxFrames.
     */
    private static final Vector3f PIVOT = HairPhysics.HEAD_PIVOT;
    /**
     * Longest substep; a step is split into equal substeps no longer than this, so a 0.02 s step
     * becomes 3 substeps of about 0.0067 s.
     */
    private static final float SUBSTEP = 1/ 120f;
    /**
     * A time jump larger than this, or one that goes backwards, is not simulated; advance treats
     * it as a foreign time.
     */
    private static final double RESET_GAP_SECONDS = 0.25;
    /**
     * After this many foreign times in a row, advance adopts the new time base through resume
     * instead of rejecting it.
     */
    private static final int FOREIGN_CALLS_TO_ADOPT = 3;
    /** Time a reduced-rate cloth accumulates before it takes a step. */
    private static final double REDUCED_STEP_SECONDS = 0.05;

    /**
     * Per-garment feel. Gravity is scaled and turned into the anchor frame; damping plus drag sets
     * the per-substep velocity keep; iterations is the constraint loop count; shear and bend are
     * link stiffnesses, where a value of 0 or less creates no link; reach scales the distance a
     * node may stray from its target; fullness is the horizontal slack at the hem; drive is the
     * pull toward the target at the hem.
     */
    record Tuning(float gravity, float damping, float drag, int iterations, float shear, float bend,
                  float reach, float fullness, float drive, float legFollow, float armFollow) {
        /**
         * Ten-value form; armFollow of 0 turns off arm following in legTargets and in shoulder.
         */
        Tuning(float gravity, float damping, float drag, int iterations, float shear, float bend,
                  float reach, float fullness, float drive, float legFollow) {
            this(gravity, damping, drag, iterations, shear, bend, reach, fullness, drive, legFollow,
                  0f);
        }
    }

    /**
     * Lattice layout and behaviour. The top row sits at pinY, and rows run down to bottomY at
     * rowSpacing. The reach radii bend each column's ray: x sideways, y toward -z, z toward +z.
     * With closed set, the last column links back to the first. Clearance is the gap kept from the
     * boxes. Layers are extra boxes added after the colliders. Arms, drape and legClear switch on
     * shoulder following, fitting on a second collider set, and leg clearing.
     */
    record Spec(List<String> bones, float pinY, float bottomY, Vector3f reach, int columns,
                float rowSpacing, float clearance, boolean closed, Set<String> decals,
                Map<String, Set<Integer>> rigid, List<HairColliders.Box> layers,
                Tuning tuning, boolean arms, boolean drape, boolean legClear, String mesh) {
        /**
         * Leaves legClear off and mesh null.
         */
        Spec(List<String> bones, float pinY, float bottomY, Vector3f reach, int columns,
                float rowSpacing, float clearance, boolean closed, Set<String> decals,
                Map<String, Set<Integer>> rigid, List<HairColliders.Box> layers,
                Tuning tuning, boolean arms, boolean drape) {
            this(bones, pinY, bottomY, reach, columns, rowSpacing, clearance, closed, decals, rigid,
                    layers, tuning, arms, drape, false, null);
        }

        /**
         * Leaves arms, drape, legClear and mesh off.
         */
        Spec(List<String> bones, float pinY, float bottomY, Vector3f reach, int columns,
                float rowSpacing, float clearance, boolean closed, Set<String> decals,
                Map<String, Set<Integer>> rigid, List<HairColliders.Box> layers,
                Tuning tuning) {
            this(bones, pinY, bottomY, reach, columns, rowSpacing, clearance, closed, decals, rigid,
                    layers, tuning, false, false);
        }
    }

    final Spec spec;
    final int rows, columns;
    /**
     * Collider key plus the modelledOn key, in the same form that matches rebuilds, so a cloth is
     * reused only for the same collider sets.
     */
    private final String collidersKey;

    /** Rest and reference local positions, indexed {@code row*columns+column}. */
    final Vector3f[] rest, reference;
    /**
     * Row and column tangents of the reference lattice; binding reads it to give model points
     * their rest frame.
     */
    private final Vector3f[][] referenceFrame;
    /** True when the rest lattice was moved off the reference lattice. */
    final boolean draped;
    /** Per node and box, the bitmask of box faces (1 = -x, 2 = +x, 4 = -y, 8 = +y,
     * 16 = -z, 32 = +z) through which the node may be pushed out. */
    private final int[][] sides;
    /**
     * The collider boxes followed by the spec's layers. Index b here is the same index used by
     * sides, by boxFrames, by bounds and by every per-box array in a Binding.
     */
    private final List<HairColliders.Box> boxes;

    /**
     * Node index pairs, one per link; the settings arrays below share the index k.
     */
    private final int[][] links;
    /**
     * Per link: the rest length, the stiffness (the fraction of the error corrected), the stretch
     * fraction allowed, and the squash fraction allowed. Per node: the rest tether length.
     */
    private final float[] linkRest, linkStiffness, linkSlack, linkSquash, tether;
    /**
     * Link and tether lengths measured on the current targets each step, so the constraints hold
     * the posed shape rather than the rest shape.
     */
    private final float[] linkNow, tetherNow;
    /**
     * Tangents of the rest lattice, shared with referenceFrame when there is no drape.
     */
    private final Vector3f[][] restFrame;
    /**
     * Verlet state in anchor space; the implied velocity is position minus previous, per substep.
     */
    private final Vector3f[] position, previous;
    /**
     * Root position and rotation from the last step; observe differences against them.
     */
    private final Vector3f lastOrigin = new Vector3f();
    private final Quaternionf lastRotation = new Quaternionf();
    /**
     * Smoothed root velocity and acceleration, in world space.
     */
    private final Vector3f velocity = new Vector3f(), acceleration = new Vector3f();
    /**
     * Smoothed root angular velocity and its rate of change, in world space.
     */
    private final Vector3f spin = new Vector3f(), spinAcceleration = new Vector3f();
    /**
     * NaN until the first advance. After that it is the time of the last accepted step; holdAtRest
     * sets it back to NaN.
     */
    double lastSeconds = Double.NaN;
    /**
     * Time given to holdAtRest; lastSeen reports it while lastSeconds is NaN.
     */
    private double held = Double.NaN;
    /**
     * Time accepted but not yet simulated. It is used by reduced-rate cloth and cleared by every
     * step, reset and resume.
     */
    private double pending;
    /**
     * Count of consecutive out-of-range times, cleared by any accepted time.
     */
    private int foreignCalls;
    /** How far a node may be from the box's side face and still slide out through it. */
    private static final float SLIDE_REACH = 3f / 32f;
    /**
     * Face bit 16 is the -z face, the side that column 0 faces.
     */
    private static final int FRONT = 16;

    private static final float SQUASH = 0.10f;
    /**
     * A root jump larger than this within one step counts as a teleport, and observe zeroes the
     * velocity instead of reading a huge speed.
     */
    private static final float TELEPORT_BLOCKS = 4f;
    /** Cap on the observed root acceleration. */
    private static final float MAX_ACCELERATION = 120f;
    /**
     * Drag grows with the speed of the air past a node: at 8 blocks per second it doubles.
     */
    private static final float AIR_SPEED = 8f;
    /**
     * Flutter force per unit of air speed, and the frequency of its travelling wave.
     */
    private static final float FLUTTER = 0.8f;
    private static final float FLUTTER_HZ = 2.6f;
    /** Drive strength at the pinned top row; it falls to the tuned drive at the hem. */
    private static final float DRIVE_TOP = 400f;
    /**
     * Largest sampled wind speed that still counts as still.
     */
    private static final float STILL_AIR = 0.5f;
    /**
     * Optional wind field; null means only the body's own motion makes air flow.
     */
    private GarmentAir air;
    /** Thresholds below which the body counts as still. */
    private static final float STILL_SPEED = 0.4f;
    private static final float STILL_ACCELERATION = 3f;
    private static final float STILL_SPIN = 0.5f;
    private static final float STILL_SHAPE = 0.25f;
    /** Seconds the body must stay still before the cloth starts to settle. */
    private static final float SETTLE_DELAY = 0.3f;
    /** Time constant of the settling damping. */
    private static final float SETTLE_TIME = 0.15f;
    /** Cloth speed below which a settling cloth falls asleep. */
    private static final float ASLEEP_MOVE = 2f / 64f;
    /** Time constant for easing a sleeping cloth back to its rest shape. */
    private static final float EASE_TIME = 0.6f;
    /**
     * Largest target distance from rest at which a sleeping cloth starts easing back to rest.
     */
    private static final float NEAR_REST = 0.05f;
    /**
     * Largest node distance from rest at which a sleeping cloth reports atRest.
     */
    private static final float AT_REST = 0.00625f;
    /**
     * Set for closed garments pinned below 1.25 blocks. Such a garment binds points by angle, uses
     * one push face per box, and pushes along rays out of the legs.
     */
    private boolean skirt;
    /**
     * Follow band: targets stay put until the raw target moves more than 0.10 from them, with a
     * 0.05 soft zone. The band shrinks as the body moves.
     */
    static final float FOLLOW_BAND = 0.10f;
    static final float FOLLOW_SOFT = 0.05f;
    /**
     * Motion scales in followBand: at each of these values, one term adds 1 to the shrink sum.
     */
    static final float FOLLOW_SPEED = 4f / 10f;
    static final float FOLLOW_ACCELERATION = 3f;
    static final float FOLLOW_SPIN = 0.5f;
    static final float FOLLOW_SHAPE = 3f / 2f;
    /**
     * Softening scales for the acceleration, spin and spin rate passed to feel.
     */
    static final float FEEL_ACCELERATION = 1f;
    static final float FEEL_SPIN = 1f / 4f;
    static final float FEEL_SPIN_RATE = 3f / 2f;
    /**
     * Band-followed targets, and the raw targets from the last step.
     */
    private Vector3f[] followed, lastRaw;
    /**
     * Largest speed of the raw free targets, smoothed over 0.3 s; it feeds followBand.
     */
    private float rawShapeMotion;
    /**
     * Seconds spent still, and the largest speed of the followed free targets, smoothed over 0.1
     * s.
     */
    private float stillFor, shapeMotion;
    /**
     * Sleep flag and rest flag. Both are cleared by waking and by reset.
     */
    boolean asleep, atRest;
    /**
     * Targets from the last step, node offsets from the targets while asleep, and the positions at
     * the start of a settling step.
     */
    private Vector3f[] lastTarget, sleepOffset, frameStart;

    /**
     * The leg frames are band-followed with the same sizes as the targets.
     */
    static final float LEG_BAND = FOLLOW_BAND, LEG_SOFT = FOLLOW_SOFT;
    /**
     * Per leg box, the correction from the posed frame to the followed frame, and the followed
     * frame itself; entries for other boxes stay null.
     */
    private Matrix4f[] legCorrection, legFollowed;

    /** Time constant of the drawn offset catching up with the simulated one. */
    private static final float SHOW_TIME = 0.06f;
    /**
     * Node offsets from the targets as drawn, eased toward the simulated offsets.
     */
    private Vector3f[] shown;

    /** Height below which nodes start following the legs. */
    private static final float HIP_Y = 12f / 16f;
    /** Depth below {@link #HIP_Y} over which leg following reaches full strength. */
    private static final float LEG_DEPTH = 4f / 16f;
    /**
     * Half-width of the x band over which a node's leg displacement blends from the left leg to
     * the right leg.
     */
    private static final float LEG_BLEND = 4f / 16f;

    /**
     * Last time this cloth was advanced, or the held time when it was put back at rest.
     */
    double lastSeen() {
        return Double.isNaN(lastSeconds) ? held : lastSeconds;
    }

    /**
     * Builds a cloth without drape fitting.
     */
    GarmentCloth(Spec spec, HairColliders.Set colliders) {
        this(spec, colliders, null);
    }

    /**
     * Fits the lattice, links it, measures the link and tether lengths, and puts every node at
     * rest. All of this is fixed for the life of the cloth.
     */
    GarmentCloth(Spec spec, HairColliders.Set colliders, HairColliders.Set modelledOn) {
        this.spec = spec;
        // Pins below 1.25 blocks only count as a skirt when the ring is closed.
        skirt = spec.closed() && spec.pinY() < 20f / 16f;
        columns = spec.columns();
        // Enough rows to reach the hem, and at least 2 so every cell has a row below. For example,
        // pinY 1.5, bottomY 0.5 and spacing 0.25 give ceil(4) + 1 = 5 rows.
        rows = Math.max(2, (int) Math.ceil((spec.pinY() - spec.bottomY()) / spec.rowSpacing()) + 1);
        // Built the same way matches rebuilds it, so a cloth fitted on other colliders is not
        // reused.
        collidersKey = colliders.key() + (modelledOn == null ? "" : "|on:" + modelledOn.key());
        boxes = new ArrayList<>(colliders.boxes());
        boxes.addAll(spec.layers());

        int count = rows * columns;
        rest = new Vector3f[count];
        for (int row = 0; row < rows; row++) {
            float y = spec.pinY() - row * spec.rowSpacing();
            for (int column = 0; column < columns; column++) {
                // Each node is the first point, along its column's ray at the row height, that
                // clears every box by the clearance.
                rest[index(row, column)] = hull(y, direction(column), spec.clearance(), boxes);
            }
        }
        boolean differs = false;
        // With drape, the reference lattice is fitted on the modelledOn boxes. The rest lattice is
        // that shape moved out only as far as the actual boxes need.
        if (spec.drape() && modelledOn != null) {
            // The reference fit uses the modelledOn boxes plus the same layers, so layers shape
            // both lattices alike.
            List<HairColliders.Box> plain = new ArrayList<>(modelledOn.boxes());
            plain.addAll(spec.layers());
            reference = new Vector3f[count];
            for (int row = 0; row < rows; row++) {
                float y = spec.pinY() - row * spec.rowSpacing();
                for (int column = 0; column < columns; column++) {
                    int i = index(row, column);
                    reference[i] = hull(y, direction(column), spec.clearance(), plain);
                }
            }
            // The rest lattice is the reference lattice pushed outward until it clears the actual boxes.
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    int i = index(row, column);
                    rest[i] = clearAlong(reference[i], outward(reference, row, column), spec.clearance(), boxes);
                    // Any node that moved more than 1e-5 marks the cloth as draped.
                    differs |= reference[i].distance(rest[i]) > 1e-5f;
                }
            }
        } else {
            // The same array, so referenceFrame can share restFrame and binding reads the rest
            // shape.
            reference = rest;
        }
        draped = differs;

        // The faces a node may be pushed out through, worked out once from its rest position and
        // kept for every later collision and target push.
        sides = new int[count][boxes.size()];
        for (int i = 0; i < count; i++) {
            for (int b = 0; b < boxes.size(); b++) {
                HairColliders.Box box = boxes.get(b);
                // The rest node's outside faces, or its nearest face when it is inside, with
                // barred faces skipped and widened around the legs on open garments.
                sides[i][b] = exits(b, faces(rest[i], box.min(), box.max(), barred(b)));
            }
        }

        // Per node: a link to the right neighbour, a skip-one bend link, a vertical link, two
        // shear diagonals to the row below, and a two-row bend link. Links with zero stiffness are
        // dropped by link.
        List<int[]> linkList = new ArrayList<>();
        List<float[]> settings = new ArrayList<>();
        Tuning tuning = spec.tuning();
        for (int row = 0; row < rows; row++) {
            // Horizontal slack grows with depth below the pinned top row.
            float spare = tuning.fullness() * row / (rows - 1f);
            // Diagonals reach half a row lower, so they get the slack of a row and a half. With
            // fullness 0.2 and 5 rows, row 1 has spare 0.05 and spareBelow 0.075.
            float spareBelow = tuning.fullness() * (row + .5f) / (rows - 1f);
            for (int column = 0; column < columns; column++) {
                // The right neighbour wraps to column 0; on an open ring that wrap is refused by
                // openRight.
                int here = index(row, column), right = index(row, (column + 1) % columns);
                // On an open garment the last column has no right neighbour, so its horizontal and
                // shear links are skipped.
                boolean openRight = column == columns - 1 && !spec.closed();
                // Horizontal links may stretch by the row's slack and shorten by 10%.
                if (!openRight) link(linkList, settings, here, right, 1f, spare, 0.10f);
                // Skip-one bend links need a column two ahead. An open ring of 8 columns gives
                // them to columns 0 to 5 only.
                if (column + 2 < columns || spec.closed()) {
                    link(linkList, settings, here, index(row, (column + 2) % columns), tuning.bend(), spare, 0.10f);
                }
                if (row + 1 < rows) {
                    // Vertical links have no slack or squash, so solveLinks holds them at exactly
                    // the current target length.
                    link(linkList, settings, here, index(row + 1, column), 1f, 0f, 0f);
                    if (!openRight) {
                        link(linkList, settings, here, index(row + 1, (column + 1) % columns), tuning.shear(), spareBelow, 0.10f);
                        link(linkList, settings, right, index(row + 1, column), tuning.shear(), spareBelow, 0.10f);
                    }
                }
                // The two-row bend link is also held at its exact length, at bend stiffness.
                if (row + 2 < rows) link(linkList, settings, here, index(row + 2, column), tuning.bend(), 0f, 0f);
            }
        }
        // Link order matters: solveLinks corrects in this order each iteration, top rows first.
        links = linkList.toArray(new int[0][]);
        linkRest = new float[links.length];
        linkStiffness = new float[links.length];
        linkSlack = new float[links.length];
        linkSquash = new float[links.length];
        for (int k = 0; k < links.length; k++) {
            // Rest lengths come from the rest lattice; linkNow replaces them with target lengths
            // once steps run.
            linkRest[k] = rest[links[k][0]].distance(rest[links[k][1]]);
            linkStiffness[k] = settings.get(k)[0];
            linkSlack[k] = settings.get(k)[1];
            linkSquash[k] = settings.get(k)[2];
        }
        // Tether length: rest distance along the column from the pinned top node.
        tether = new float[count];
        for (int column = 0; column < columns; column++) {
            // Running sum down the column, so a row-3 node's tether is the length of the polyline
            // from the top node through rows 1 and 2.
            float length = 0f;
            for (int row = 1; row < rows; row++) {
                length += rest[index(row, column)].distance(rest[index(row - 1, column)]);
                tether[index(row, column)] = length;
            }
        }
        // Copies, so the rest lengths stay intact while advance rewrites these from the targets.
        linkNow = linkRest.clone();
        tetherNow = tether.clone();

        // Every node, the pinned top row included, starts at rest with zero velocity.
        position = new Vector3f[count];
        previous = new Vector3f[count];
        for (int i = 0; i < count; i++) {
            position[i] = new Vector3f(rest[i]);
            previous[i] = new Vector3f(rest[i]);
        }
        // referenceFrame is the restFrame object itself when there is no separate reference
        // lattice.
        restFrame = nodeFrames(rest);
        referenceFrame = reference == rest ? restFrame : nodeFrames(reference);
    }

    /**
     * True only for the identical Spec object and colliders with the same key and no modelledOn.
     */
    boolean matches(Spec spec, HairColliders.Set colliders) {
        return matches(spec, colliders, null);
    }

    boolean matches(Spec spec, HairColliders.Set colliders, HairColliders.Set modelledOn) {
        // The spec is compared by identity; the colliders are compared by rebuilding the key
        // string.
        return this.spec == spec && collidersKey.equals(
                colliders.key() + (modelledOn == null ? "" : "|on:" + modelledOn.key()));
    }

    /** Puts the cloth back at rest and forgets the time, so the next advance restarts it. */
    void holdAtRest(double seconds) {
        // Clearing lastSeconds makes the next advance call reset, which also drops the follow,
        // sleep and leg state; shown is cleared here so drawing falls back to the plain offsets.
        held = seconds;
        lastSeconds = Double.NaN;
        shown = null;
        for (int i = 0; i < rest.length; i++) {
            position[i].set(rest[i]);
            previous[i].set(rest[i]);
        }
    }

    /** Faces a node may never be pushed through: legs bar vertical faces, the body bars its bottom. */
    private int barred(int box) {
        // The masks are face bits: 12 is -y and +y, so a leg can only push sideways or through its
        // front and back. 4 is -y, so the body never pushes a node down through its bottom.
        HairColliders.Frame part = boxes.get(box).frame();
        return isLeg(box) ? 12 : part == HairColliders.Frame.BODY ? 4 : 0;
    }

    /**
     * By box index, for the boxes of this cloth.
     */
    private boolean isLeg(int box) {
        HairColliders.Frame part = boxes.get(box).frame();
        return part == HairColliders.Frame.RIGHT_LEG || part == HairColliders.Frame.LEFT_LEG;
    }

    private boolean isArm(int box) {
        HairColliders.Frame part = boxes.get(box).frame();
        return part == HairColliders.Frame.RIGHT_ARM || part == HairColliders.Frame.LEFT_ARM;
    }

    /**
     * By box, for saved boxes that are not in this cloth's list.
     */
    private static boolean leg(HairColliders.Box box) {
        return box.frame() == HairColliders.Frame.RIGHT_LEG || box.frame() == HairColliders.Frame.LEFT_LEG;
    }

    private static boolean arm(HairColliders.Box box) {
        return box.frame() == HairColliders.Frame.RIGHT_ARM || box.frame() == HairColliders.Frame.LEFT_ARM;
    }

    /** Adds the perpendicular horizontal faces to a horizontal exit, except the inner face. */
    static int aroundToo(int faces, int inner) {
        // Example: faces 16 (the front, -z) with inner 1 (the right leg's -x face). The z axis
        // matches and no x face is set, so both x faces are added, giving 19. Removing the inner
        // face leaves 18: the node may leave through the front or the outer +x side.
        int out = faces;
        for (int axis : new int[]{ 0, 2 }) {
            // Face bits for an axis: axis 0 gives 1 and 2, axis 2 gives 16 and 32.
            int low = 1 << 2 * axis, high = low << 1;
            if ((faces & (low | high)) != 0) {
                int other = axis == 0 ? 48 : 3;
                // other & -other isolates the lowest bit of the other axis's pair, and the rest is
                // the high bit.
                int lowOther = other & -other, highOther = other & ~lowOther;
                if ((faces & other) == 0) out |= lowOther | highOther;
            }
        }
        // The inner face is removed only from the added faces; a face the node was already outside
        // of is kept.
        return (out & ~inner) | faces;
    }

    /** On an open garment, a node in front of a leg may also leave around the leg's outer sides. */
    private int exits(int box, int restFaces) {
        // Only leg boxes on open garments, and only for nodes whose rest faces include the front.
        return isLeg(box) && !spec.closed() && (restFaces & 16) != 0
                ? aroundToo(restFaces, innerFace(box)) : restFaces;
    }

    /** When both x faces and a z face are allowed, drops an x face the node is too far from to slide out of. */
    private static int slideable(int allowed, Vector3f local, HairColliders.Box box, float margin) {
        // Example: box min.x -0.125 and margin 0.02 put the grown -x face at -0.145. A node at
        // local x 0 is 0.145 from it, more than 3/32, so -x is dropped and the node leaves through
        // z or +x.
        if ((allowed & 3) != 0 && (allowed & 48) != 0) {
            int out = allowed;
            if ((out & 1) != 0 && local.x - (box.min().x - margin) > SLIDE_REACH) out &= ~1;
            if ((out & 2) != 0 && box.max().x + margin - local.x > SLIDE_REACH) out &= ~2;
            return out;
        }
        return allowed;
    }

    /** The x face of a leg that faces the other leg. */
    private int innerFace(int box) {
        // Right leg's inner face is -x (bit 1), left leg's is +x (bit 2); any other box has none
        // (0).
        HairColliders.Frame part = boxes.get(box).frame();
        return part == HairColliders.Frame.RIGHT_LEG ? 1 : part == HairColliders.Frame.LEFT_LEG ? 2 : 0;
    }

    /**
     * Row-major index. Indices below columns are the pinned top row, which the solvers never move.
     */
    int index(int row, int column) {
        return row * columns + column;
    }

    /**
     * Zero or negative stiffness adds nothing, so the link and settings lists stay the same length
     * and in the same order.
     */
    private static void link(List<int[]> links, List<float[]> settings, int a, int b, float k, float slack, float squash) {
        if (k > 0f) {
            links.add(new int[]{ a, b });
            settings.add(new float[]{ k, slack, squash });
        }
    }

    /** Horizontal direction through the middle of column {@code column}; column 0 starts at -z. */
    private Vector3f direction(int column) {
        // Columns are evenly spaced by angle. With 8 columns, column 0 sits at pi/8, giving about
        // (0.383, 0, -0.924); later columns turn toward +x.
        double angle = 2 * Math.PI * (column + .5) / columns;
        return new Vector3f((float) Math.sin(angle), 0f, (float) -Math.cos(angle));
    }

    /** Outward horizontal normal of a node, perpendicular to the span between its row neighbours. */
    private Vector3f outward(Vector3f[] lattice, int row, int column) {
        // A closed ring wraps to its neighbours; an open one clamps at its ends, making a
        // one-sided difference there.
        int before = spec.closed() ? Math.floorMod(column - 1, columns) : Math.max(column - 1, 0);
        int after = spec.closed() ? (column + 1) % columns : Math.min(column + 1, columns - 1);
        Vector3f along = new Vector3f(lattice[index(row, after)]).sub(lattice[index(row, before)]);
        // A horizontal perpendicular to the row span, turned a quarter turn about y.
        Vector3f out = new Vector3f(along.z, 0f, -along.x);
        Vector3f p = lattice[index(row, column)];
        // Flipped, if needed, so it points away from the body axis.
        if (out.x * p.x + out.z * p.z < 0f) out.negate();
        // When the neighbours coincide there is no span, so the radial direction from the axis is
        // used instead.
        return out.lengthSquared() < 1e-12f ? new Vector3f(p.x, 0f, p.z).normalize() : out.normalize();
    }

    /** March {@code start} along {@code direction} until it clears every box. */
    private static Vector3f clearAlong(Vector3f start, Vector3f direction, float clearance, List<HairColliders.Box> boxes) {
        // Steps of 1/320 up to 0.5 blocks, 160 tries in all. When nothing clears, the point is
        // moved the full 0.5 anyway.
        float step = 1f / 320f;
        for (float d = 0f; d < .5f; d += step) {
            Vector3f p = new Vector3f(direction).mul(d).add(start);
            boolean clear = true;
            for (HairColliders.Box box : boxes) {
                if (inside(p, box.min(), box.max(), clearance)) {
                    clear = false;
                    break;
                }
            }
            if (clear) return p;
        }
        return new Vector3f(direction).mul(.5f).add(start);
    }

    /** First point outward from the body axis, along the spec's elliptical reach, that no box holds. */
    private Vector3f hull(float y, Vector3f unit, float clearance, List<HairColliders.Box> boxes) {
        // The ray is normalized, so the reach radii only tilt its direction; the march below sets
        // the distance.
        Vector3f ray = new Vector3f(unit.x * spec.reach().x, 0f,
                unit.z * (unit.z < 0f ? spec.reach().y : spec.reach().z)).normalize();
        float step = 1f / 320f;
        // March from 2/64 to 0.75 blocks out in 1/320 steps, stopping at the first point clear of
        // every box by the clearance.
        for (float r = 2f / 64f; r < 12f / 16f; r += step) {
            Vector3f p = new Vector3f(ray).mul(r).add(0f, y, 0f);
            boolean clear = true;
            for (HairColliders.Box box : boxes) {
                if (inside(p, box.min(), box.max(), clearance)) {
                    clear = false;
                    break;
                }
            }
            if (clear) return p;
        }
        // When no point clears, the node goes to the 0.75 limit.
        return new Vector3f(ray).mul(12f / 16f).add(0f, y, 0f);
    }

    private static boolean inside(Vector3f p, Vector3f min, Vector3f max, float margin) {
        // Strict inequalities: a point exactly on a grown face counts as outside.
        return p.x > min.x - margin && p.x < max.x + margin && p.y > min.y - margin && p.y < max.y + margin && p.z > min.z - margin && p.z < max.z + margin;
    }

    /** Faces of the box that {@code p} lies outside of; if none, the nearest one. */
    static int faces(Vector3f p, Vector3f min, Vector3f max, int barred) {
        // A gap is positive on the side where the point is outside that face.
        float[] gaps = { min.x - p.x, p.x - max.x, min.y - p.y, p.y - max.y, min.z - p.z, p.z - max.z };
        int mask = 0, nearest = -1;
        for (int f = 0; f < 6; f++) {
            if ((barred & 1 << f) != 0) continue;
            if (gaps[f] > 0f) mask |= 1 << f;
            // The largest gap is the shallowest face for a point inside the box, and barred faces
            // are never picked.
            if (nearest < 0 || gaps[f] > gaps[nearest]) nearest = f;
        }
        // Example: a point inside but nearest the +z face gets mask 32.
        return mask != 0 ? mask : 1 << nearest;
    }

    /**
     * Wind source shared with integrate and with the stillness test; null turns wind off.
     */
    void air(GarmentAir air) {
        this.air = air;
    }

    GarmentAir air() {
        return air;
    }

    /** Per box, the lattice-to-box transform and its inverse for the current pose. */
    private Matrix4f[][] boxFrames(HairPhysics.Rig rig) {
        // toBox maps a lattice point into the box's rest space. JOML applies these factors right
        // to left. The point is turned about PIVOT by the anchor and shifted by the body offset.
        // Then the part's offset is removed and its bone rotation is undone about the part's
        // pivot. The inverse maps box space back to the lattice.
        Quaternionf anchor = rig.anchor(true);
        Vector3f anchorOffset = rig.offset(HairColliders.Frame.BODY);
        Matrix4f[][] out = new Matrix4f[boxes.size()][2];
        for (int b = 0; b < boxes.size(); b++) {
            HairColliders.Box box = boxes.get(b);
            Vector3f pivot = box.frame().pivot, offset = rig.offset(box.frame());
            Matrix4f toBox = new Matrix4f().translate(pivot)
                    .rotate(new Quaternionf(rig.bone(box.frame())).conjugate()).translate(-pivot.x, -pivot.y, -pivot.z).translate(-offset.x, -offset.y, -offset.z).translate(anchorOffset).translate(PIVOT).rotate(anchor).translate(-PIVOT.x, -PIVOT.y, -PIVOT.z);
            // Slot 0 maps lattice to box and slot 1 maps box to lattice; every per-box frame array
            // in this class keeps that order.
            out[b][0] = toBox;
            out[b][1] = new Matrix4f(toBox).invert();
        }
        return out;
    }

    /** Scale of the follow band: 1 when still, shrinking as the body moves faster. */
    float followBand() {
        // Each motion adds the square of its ratio to its FOLLOW scale. A speed of 0.4 with
        // nothing else gives g = 1, so the band halves.
        float g = q(velocity.length() / FOLLOW_SPEED) + q(acceleration.length() / FOLLOW_ACCELERATION) + q(spin.length() / FOLLOW_SPIN) + q(rawShapeMotion / FOLLOW_SHAPE);
        return 1f / (1f + g);
    }

    private static float q(float x) {
        return x * x;
    }

    /** Targets that only move once the raw target leaves a soft band around them. */
    private Vector3f[] follow(Vector3f[] raw, float step) {
        float shapeSpeed = 0f;
        // Only free rows count, and the speed is the largest raw target move divided by the step.
        if (lastRaw != null) for (int i = columns; i < rest.length; i++) shapeSpeed = Math.max(shapeSpeed, raw[i].distance(lastRaw[i]) / step);
        // Eased with a 0.3 s time constant; a 0.05 s step moves it about 15% of the way.
        rawShapeMotion += (shapeSpeed - rawShapeMotion) * (1f - (float) Math.exp(-step / .30f));
        lastRaw = raw;
        // On the first call after a reset the followed targets start exactly on the raw ones.
        if (followed == null) {
            followed = new Vector3f[rest.length];
            for (int i = 0; i < rest.length; i++) followed[i] = new Vector3f(raw[i]);
        }
        // soft is kept above zero so the quadratic zone never divides by zero when the band
        // closes.
        float open = followBand(), band = FOLLOW_BAND * open, soft = Math.max(FOLLOW_SOFT * open, 1e-6f);
        Vector3f gap = new Vector3f();
        Vector3f[] out = new Vector3f[rest.length];
        for (int i = 0; i < rest.length; i++) {
            gap.set(raw[i]).sub(followed[i]);
            float e = gap.length();
            // Zero inside the band, quadratic through the soft zone, then linear, with the two
            // pieces meeting at soft/2. With band 0.1 and soft 0.05, a gap of 0.12 moves 0.004,
            // and a gap of 0.2 moves 0.075, leaving the target 0.125 behind.
            float f = e <= band ? 0f : e < band + soft ? q(e - band) / (2f * soft) : e - band - soft / 2f;
            // The followed target moves f along the gap toward the raw target.
            if (f > 0f) followed[i].add(gap.mul(f / e));
            // A copy is returned, so callers can change their targets without moving followed.
            out[i] = new Vector3f(followed[i]);
        }
        return out;
    }

    /** The same band follow for the leg frames, measured at the leg box corners. */
    private Matrix4f[][] clampLegs(Matrix4f[][] posed) {
        // Indexed by box; only the leg slots are filled.
        if (legCorrection == null) {
            legCorrection = new Matrix4f[boxes.size()];
            legFollowed = new Matrix4f[boxes.size()];
        }
        float open = followBand(), band = LEG_BAND * open, soft = Math.max(LEG_SOFT * open, 1e-6f);
        Matrix4f[][] out = posed.clone();
        for (int b = 0; b < boxes.size(); b++) {
            if (!isLeg(b)) continue;
            // On a leg's first call the followed frame starts at the posed one, so nothing lags.
            Matrix4f now = posed[b][1], was = legFollowed[b] == null ? new Matrix4f(now) : legFollowed[b];
            HairColliders.Box box = boxes.get(b);
            float e = 0f;
            // The three low bits of c pick min or max on x, y and z, covering the 8 corners.
            for (int c = 0; c < 8; c++) {
                Vector3f corner = new Vector3f((c & 1) == 0 ? box.min().x : box.max().x, (c & 2) == 0 ? box.min().y : box.max().y, (c & 4) == 0 ? box.min().z : box.max().z);
                // The error is the largest corner distance between the posed and the followed leg
                // placement.
                e = Math.max(e, now.transformPosition(new Vector3f(corner)).distance(was.transformPosition(corner)));
            }
            float f = e <= band ? 0f : e < band + soft ? q(e - band) / (2f * soft) : e - band - soft / 2f;
            Matrix4f followed = was;
            if (f > 0f) {
                // The fraction of the way from the followed frame to the posed one; the result is
                // rebuilt from a slerped rotation and a lerped translation.
                float t = Math.min(1f, f / e);
                Quaternionf turn = was.getNormalizedRotation(new Quaternionf())
                        .slerp(now.getNormalizedRotation(new Quaternionf()), t);
                Vector3f place = was.getTranslation(new Vector3f()).lerp(now.getTranslation(new Vector3f()), t);
                followed = new Matrix4f().translation(place).rotate(turn);
            }
            // Stored as a copy so the next call starts from this frame.
            legFollowed[b] = new Matrix4f(followed);
            // now inverse times followed. correctedLegs multiplies a later posed frame by it, so
            // skins built outside advance carry the same lag.
            legCorrection[b] = new Matrix4f(now).invert().mul(followed);
            // Both directions are rebuilt for the followed frame, in the slot-0-then-slot-1 order.
            out[b] = new Matrix4f[]{ new Matrix4f(followed).invert(), followed };
        }
        return out;
    }

    /** Applies the last leg corrections to a fresh pose. */
    private Matrix4f[][] correctedLegs(Matrix4f[][] posed) {
        // Before any clamp, or after a reset, the posed frames are used as they are.
        if (legCorrection == null) return posed;
        Matrix4f[][] out = posed.clone();
        for (int b = 0; b < boxes.size(); b++) {
            if (!isLeg(b) || legCorrection[b] == null) continue;
            // The posed box-to-lattice frame times the stored correction.
            Matrix4f followed = new Matrix4f(posed[b][1]).mul(legCorrection[b]);
            out[b] = new Matrix4f[]{ new Matrix4f(followed).invert(), followed };
        }
        return out;
    }

    /** Softens small magnitudes quadratically while leaving large ones almost unchanged. */
    static Vector3f feel(Vector3f v, float a) {
        // Scales by x squared over x squared plus a squared. With a = 1, a length of 0.5 is cut to
        // 0.1, while a length of 3 keeps 90%.
        float x = v.length();
        return x < 1e-9f ? v : v.mul(x * x / (x * x + a * a));
    }

    /**
     * Steps the cloth and discards the frames.
     */
    void advance(double seconds, HairPhysics.Rig rig, float scale, boolean reduced) {
        advance(seconds, rig, scale, reduced, false);
    }

    /**
     * Steps the cloth and builds a Skin. When the cloth is at rest and its lattice was never
     * draped, null is returned instead.
     */
    Skin advanceAndSkin(double seconds, HairPhysics.Rig rig, float scale, boolean reduced) {
        // The frames are only non-null from the sleeping branch; otherwise skin builds fresh ones.
        Matrix4f[][] posed = advance(seconds, rig, scale, reduced, true);
        return atRest && !draped ? null : skin(rig, scale, posed);
    }

    private Matrix4f[][] advance(double seconds, HairPhysics.Rig rig, float scale, boolean reduced, boolean prepareSkin) {
        // A zero token means auditing is off, and every audit call below is skipped.
        long audit = HumanoidWorkAudit.active()
                ? HumanoidWorkAudit.enterNested(HumanoidWorkAudit.Scope.CLOTH_ADVANCE) : 0L;
        int executedSubsteps = 0;
        try {
            // World head position and the world rotation of the anchor, both fed to observe and to
            // reset or resume.
            Vector3f origin = new Vector3f(rig.headWorld());
            Quaternionf rotation = new Quaternionf(rig.worldFromModel()).mul(rig.anchor(true));
            double dt = seconds - lastSeconds;
            // The first call after construction or holdAtRest only records the time and resets, so
            // there is no step.
            if (Double.isNaN(lastSeconds)) {
                if (audit != 0L) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.INITIAL_RESET);
                reset(seconds, origin, rotation);
                return null;
            }
            // Backwards or long gaps are rejected; the third such call in a row adopts the new
            // time, keeping the cloth's shape but dropping the body motion.
            if (dt < 0.0 || dt > RESET_GAP_SECONDS) {
                if (++foreignCalls >= FOREIGN_CALLS_TO_ADOPT) {
                    if (audit != 0L) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.FOREIGN_TIME_RESUME);
                    resume(seconds, origin, rotation);
                } else if (audit != 0L) {
                    HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.FOREIGN_TIME_REJECT);
                }
                return null;
            }
            foreignCalls = 0;
            // The same time again changes nothing.
            if (dt == 0.0) {
                if (audit != 0L) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.ZERO_DT);
                return null;
            }
            // Time is banked, so a reduced cloth that skips calls catches up in one larger step.
            pending += dt;
            lastSeconds = seconds;
            // At 60 calls per second a reduced cloth steps about every third call.
            if (reduced && pending < REDUCED_STEP_SECONDS) {
                if (audit != 0L) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.REDUCED);
                return null;
            }
            float step = (float) pending;
            pending = 0.0;
            // observe must run before the targets, since followBand in follow and clampLegs reads
            // the motion it updates.
            observe(step, origin, rotation);
            Matrix4f[][] posedFrames = boxFrames(rig);
            // Raw targets are carried by the legs and arms, then band-followed.
            Vector3f[] target = follow(legTargets(posedFrames), step);
            // The collision frames use the same band-followed legs as the targets, so nodes
            // collide with the legs where their targets put them.
            Matrix4f[][] frames = clampLegs(posedFrames);
            // With arms, the top row is moved to its targets; otherwise the pinned row stays at
            // its rest position, since no solver moves it.
            if (spec.arms()) pinToTarget(target);
            float shapeSpeed = 0f;
            // Largest speed of the followed free targets; eased over 0.1 s.
            if (lastTarget != null) for (int i = columns; i < rest.length; i++) shapeSpeed = Math.max(shapeSpeed, target[i].distance(lastTarget[i]) / step);
            shapeMotion += (shapeSpeed - shapeMotion) * (1f - (float) Math.exp(-step / .1f));
            // Kept so the settling test can subtract the target motion of this step.
            Vector3f[] previousTarget = lastTarget;
            lastTarget = target;

            // A sleeping cloth tolerates more motion before it wakes.
            float wake = asleep ? FOLLOW_SHAPE : 1f;
            // World up in anchor space, passed to the wind field.
            Vector3f upInAnchor = new Vector3f(0f, 1f, 0f).rotate(new Quaternionf(rotation).conjugate());
            float airSpeed = 0f;
            if (air != null) {
                Vector3f flowHere = new Vector3f();
                // Every 7th free node is sampled, enough to spot wind above the still threshold.
                for (int i = columns; i < rest.length; i += 7) {
                    air.at(position[i], i, seconds, upInAnchor, flowHere.zero());
                    airSpeed = Math.max(airSpeed, flowHere.length());
                }
            }
            // Every motion must be under its threshold. An asleep cloth compares against 1.5 times
            // each threshold.
            boolean still = velocity.length() < STILL_SPEED * wake && acceleration.length() < STILL_ACCELERATION * wake && spin.length() < STILL_SPIN * wake && shapeMotion < STILL_SHAPE * wake && airSpeed < STILL_AIR * wake;
            stillFor = still ? stillFor + step : 0f;
            // Any motion that breaks stillness wakes the cloth and clears atRest.
            if (!still && asleep) {
                asleep = false;
                atRest = false;
            }

            // Asleep, nodes ride on their targets plus a fixed offset, with no integration, so a
            // resting cloth costs little.
            if (asleep) {
                if (audit != 0L) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.SLEEP_FOLLOW);
                // Near rest, ease the followed targets and the sleep offsets back toward the rest shape.
                float offRest = 0f;
                for (int i = columns; i < rest.length; i++) offRest = Math.max(offRest, target[i].distance(rest[i]));
                // Only when every free target is within NEAR_REST of rest. A 0.05 s step keeps
                // about 92% of the offset.
                float ease = offRest < NEAR_REST ? (float) Math.exp(-step / EASE_TIME) : 1f;
                if (ease < 1f && followed != null) {
                    for (int i = columns; i < rest.length; i++) {
                        // The followed targets are eased toward rest too, and the targets are
                        // copied from them.
                        followed[i].sub(rest[i]).mul(ease).add(rest[i]);
                        target[i].set(followed[i]);
                    }
                }
                float off = 0f;
                for (int i = columns; i < rest.length; i++) {
                    // Offsets shrink only while easing; the velocity stays zero because previous
                    // matches position.
                    sleepOffset[i].mul(ease);
                    position[i].set(target[i]).add(sleepOffset[i]);
                    previous[i].set(position[i]);
                    off = Math.max(off, position[i].distance(rest[i]));
                }
                // atRest also needs the skirt's rest nodes to be outside every posed leg box.
                atRest = off < AT_REST && (!skirt || !legsReachRest(frames));
                updateShown(target, step);
                // The posed frames are returned so the skin is built on the same pose that just
                // ran.
                return prepareSkin ? posedFrames : null;
            }

            // Settling starts after 0.3 s of stillness, and later sends the cloth to sleep.
            boolean settling = stillFor > SETTLE_DELAY;
            if (settling) {
                if (frameStart == null) {
                    frameStart = new Vector3f[rest.length];
                    for (int i = 0; i < rest.length; i++) frameStart[i] = new Vector3f();
                }
                // Start positions, used afterward to measure how the nodes moved apart from their
                // targets.
                for (int i = 0; i < rest.length; i++) frameStart[i].set(position[i]);
            }
            // The banked step split into substeps of at most SUBSTEP; at least one runs.
            int substeps = Math.max(1, (int) Math.ceil(step / SUBSTEP));
            float h = step / substeps;
            Quaternionf toAnchor = new Quaternionf(rotation).conjugate();
            // Lattice forces are divided by the scale, with a floor of 0.05, so a half-size model
            // feels twice the acceleration in its own units.
            float perScale = 1f / Math.max(scale, .05f);
            // World gravity turned into anchor space.
            Vector3f gravity = new Vector3f(0f, -spec.tuning().gravity(), 0f).rotate(toAnchor).mul(perScale);
            // Root motion in anchor space. Small accelerations and spins are softened by feel; the
            // flow velocity is not.
            Vector3f linear = feel(new Vector3f(acceleration).rotate(toAnchor), FEEL_ACCELERATION).mul(perScale);
            Vector3f flow = new Vector3f(velocity).rotate(toAnchor).mul(perScale);
            Vector3f turn = feel(new Vector3f(spin).rotate(toAnchor), FEEL_SPIN);
            Vector3f turnRate = feel(new Vector3f(spinAcceleration).rotate(toAnchor), FEEL_SPIN_RATE);
            // Lattice-space box bounds for cheap rejection, grown by the full clearance.
            float[][] bounds = bounds(frames, spec.clearance());
            // Constraints follow the targets, so a leg lifting a hem shortens or stretches the
            // links with it.
            for (int k = 0; k < links.length; k++) linkNow[k] = target[links[k][0]].distance(target[links[k][1]]);
            // Tethers are measured down each column of targets, the same way as the rest tether.
            for (int column = 0; column < columns; column++) {
                float length = 0f;
                for (int row = 1; row < rows; row++) {
                    length += target[index(row, column)].distance(target[index(row - 1, column)]);
                    tetherNow[index(row, column)] = length;
                }
            }
            int iterations = spec.tuning().iterations();
            for (int s = 0; s < substeps; s++) {
                // The end time of substep s, placed within the banked step so the wind and flutter
                // phase keep moving.
                double at = seconds - step + h * (s + 1);
                // Wrapping at an hour keeps enough float precision in the flutter phase.
                integrate(h, gravity, linear, flow, turn, turnRate, (float) (at % 3600.0), target, at, upInAnchor);
                if (audit != 0L) executedSubsteps++;
                // Only the last node and the first free node are tested for a blow-up; either one
                // resets the cloth to rest.
                if (!position[rest.length - 1].isFinite() || !position[columns].isFinite()) {
                    if (audit != 0L) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.RESET_NONFINITE);
                    reset(seconds, origin, rotation);
                    return null;
                }
                // Per iteration: links, then tethers, then reach, with collisions on odd
                // iterations and twice on the last.
                for (int iteration = 0; iteration < iterations; iteration++) {
                    solveLinks();
                    solveTethers();
                    solveReach(target);
                    // Two collision passes on the last iteration, one on every odd one.
                    if (iteration == iterations - 1)
                        collide(frames, bounds, 2);
                    else if (iteration % 2 == 1)
                        collide(frames, bounds, 1);
                }
            }
            // Settling drains velocity by pulling previous toward position. A 0.05 s step keeps
            // about 72% of the velocity.
            if (settling && previousTarget != null) {
                float keep = (float) Math.exp(-step / SETTLE_TIME);
                float moving = 0f;
                for (int i = columns; i < rest.length; i++) {
                    previous[i].lerp(position[i], 1f - keep);
                    // Node motion this step minus the target motion, so riding along with the body
                    // does not count as moving.
                    float dx = position[i].x - frameStart[i].x - (target[i].x - previousTarget[i].x);
                    float dy = position[i].y - frameStart[i].y - (target[i].y - previousTarget[i].y);
                    float dz = position[i].z - frameStart[i].z - (target[i].z - previousTarget[i].z);
                    moving = Math.max(moving, (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / step);
                }
                // When no free node moves more than 1/32 block per second of its own accord, the
                // cloth sleeps with its current offsets kept.
                if (moving < ASLEEP_MOVE) {
                    asleep = true;
                    if (sleepOffset == null) {
                        sleepOffset = new Vector3f[rest.length];
                        for (int i = 0; i < rest.length; i++) sleepOffset[i] = new Vector3f();
                    }
                    // Every node's offset is captured, the top row included, although only free
                    // rows use it while asleep.
                    for (int i = 0; i < rest.length; i++) sleepOffset[i].set(position[i]).sub(target[i]);
                }
            }
            updateShown(target, step);
            if (audit != 0L) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.INTEGRATED);
            return null;
        } finally {
            if (audit != 0L) {
                HumanoidWorkAudit.add(HumanoidWorkAudit.Counter.SUBSTEPS, executedSubsteps);
                HumanoidWorkAudit.exit(audit);
            }
        }
    }

    /** Pins the top row to its targets. */
    private void pinToTarget(Vector3f[] target) {
        // Both are set, so the top row carries no Verlet velocity.
        for (int i = 0; i < columns; i++) {
            position[i].set(target[i]);
            previous[i].set(target[i]);
        }
    }

    /** Eases the drawn offset from the targets toward the simulated offset. */
    private void updateShown(Vector3f[] target, float step) {
        // The first call after a reset or hold takes the offsets as they are, without easing.
        if (shown == null) {
            shown = new Vector3f[rest.length];
            for (int i = 0; i < rest.length; i++) shown[i] = new Vector3f(position[i]).sub(target[i]);
            return;
        }
        // At 1/60 s steps with 0.06 s, about 24% of the gap closes each step.
        float follow = 1f - (float) Math.exp(-step / SHOW_TIME);
        Vector3f now = new Vector3f();
        for (int i = 0; i < rest.length; i++)
            shown[i].lerp(now.set(position[i]).sub(target[i]), follow);
    }

    /** Adopts a new time base, keeping the cloth's shape but forgetting the body motion. */
    private void resume(double seconds, Vector3f origin, Quaternionf rotation) {
        // Keeps positions, followed targets and sleep state; only the time base and the measured
        // root motion restart.
        lastSeconds = seconds;
        foreignCalls = 0;
        pending = 0.0;
        lastOrigin.set(origin);
        lastRotation.set(rotation);
        velocity.zero();
        acceleration.zero();
        spin.zero();
        spinAcceleration.zero();
    }

    /** Restarts the simulation from the rest shape. */
    private void reset(double seconds, Vector3f origin, Quaternionf rotation) {
        // Also clears the follow band, leg lag, smoothing and sleep, so the next step starts from
        // the rest shape.
        lastSeconds = seconds;
        pending = 0.0;
        lastOrigin.set(origin);
        lastRotation.set(rotation);
        velocity.zero();
        acceleration.zero();
        spin.zero();
        spinAcceleration.zero();
        stillFor = 0f;
        shapeMotion = 0f;
        asleep = false;
        atRest = false;
        lastTarget = null;
        shown = null;
        followed = null;
        lastRaw = null;
        rawShapeMotion = 0f;
        legCorrection = null;
        legFollowed = null;
        for (int i = 0; i < rest.length; i++) {
            position[i].set(rest[i]);
            previous[i].set(rest[i]);
        }
    }

    /** Updates the smoothed velocity, acceleration, spin and spin acceleration of the root. */
    private void observe(float dt, Vector3f origin, Quaternionf rotation) {
        // A 0.06 s time constant; at 1/60 s the new reading gets about 24% weight.
        float blend = 1f - (float) Math.exp(-dt / .06f);
        Vector3f newVelocity = new Vector3f(origin).sub(lastOrigin).div(dt);
        // A teleport zeroes both the new and the stored velocity, so the jump adds neither speed
        // nor acceleration.
        if (origin.distance(lastOrigin) > TELEPORT_BLOCKS) {
            newVelocity.zero();
            velocity.zero();
        }
        Vector3f smoothed = new Vector3f(velocity).lerp(newVelocity, blend);
        // Acceleration comes from the change in smoothed velocity, itself eased and then capped.
        Vector3f newAcceleration = new Vector3f(smoothed).sub(velocity).div(dt);
        acceleration.lerp(newAcceleration, blend);
        if (acceleration.length() > MAX_ACCELERATION) acceleration.normalize(MAX_ACCELERATION);
        velocity.set(smoothed);
        lastOrigin.set(origin);
        // The world-space turn since the last step, read by HairPhysics.rotationVector and divided
        // by dt as an angular velocity.
        Quaternionf delta = new Quaternionf(rotation).mul(new Quaternionf(lastRotation).conjugate());
        Vector3f newSpin = HairPhysics.rotationVector(delta).div(dt);
        // A non-finite reading is taken as no spin.
        if (!newSpin.isFinite()) newSpin.zero();
        Vector3f smoothedSpin = new Vector3f(spin).lerp(newSpin, blend);
        spinAcceleration.lerp(new Vector3f(smoothedSpin).sub(spin).div(dt), blend);
        spin.set(smoothedSpin);
        lastRotation.set(rotation);
    }

    /** Verlet-integrates every node below the pinned top row in the rotating anchor frame. */
    private void integrate(float h, Vector3f gravity, Vector3f linear, Vector3f flow, Vector3f turn, Vector3f turnRate, float time, Vector3f[] target, double seconds, Vector3f up) {
        Tuning tuning = spec.tuning();
        // The body flutter strength, replaced per node when wind is present.
        float flutter = FLUTTER * flow.length();
        double wave = 2 * Math.PI * FLUTTER_HZ * time;
        // One keep factor for damping plus drag. Damping 2 and drag 1 over a 1/120 s substep keep
        // about 97.5% of the velocity.
        float keep = (float) Math.exp(-(tuning.damping() + tuning.drag()) * h);
        // m is displacement per substep, so 2/h times the turn crossed with m is the 2 omega cross
        // v Coriolis term.
        float coriolis = 2f / h;
        float h2 = h * h;
        // With wind, flow becomes a per-node vector of the body flow minus the local wind.
        Vector3f wind = this.air == null ? null : new Vector3f();
        Vector3f bodyFlow = flow;
        if (wind != null) flow = new Vector3f();
        for (int i = columns; i < rest.length; i++) {
            if (wind != null) {
                this.air.at(position[i], i, seconds, up, wind.zero());
                flow.set(bodyFlow).sub(wind);
                flutter = FLUTTER * flow.length();
            }
            Vector3f p = position[i], q = previous[i];
            // Verlet velocity times h.
            float mx = p.x - q.x, my = p.y - q.y, mz = p.z - q.z;
            // Position relative to the turning pivot.
            float rx = p.x - PIVOT.x, ry = p.y - PIVOT.y, rz = p.z - PIVOT.z;
            // Velocity of the frame at this node: turn crossed with r.
            float tx = turn.y * rz - turn.z * ry;
            float ty = turn.z * rx - turn.x * rz;
            float tz = turn.x * ry - turn.y * rx;
            // Air velocity relative to the node from the frame's turn and its flow.
            float ax = tx + flow.x, ay = ty + flow.y, az = tz + flow.z;
            // Drag coefficient that grows with relative air speed through AIR_SPEED.
            float air = tuning.drag() * (1f + (float) Math.sqrt(ax * ax + ay * ay + az * az) / AIR_SPEED);
            // Gravity minus the frame's linear, angular, centrifugal and Coriolis terms, and air drag.
            float fx = gravity.x - linear.x - (turnRate.y * rz - turnRate.z * ry) - (turn.y * tz - turn.z * ty) - coriolis * (turn.y * mz - turn.z * my) - ax * air;
            float fy = gravity.y - linear.y - (turnRate.z * rx - turnRate.x * rz) - (turn.z * tx - turn.x * tz) - coriolis * (turn.z * mx - turn.x * mz) - ay * air;
            float fz = gravity.z - linear.z - (turnRate.x * ry - turnRate.y * rx) - (turn.x * ty - turn.y * tx) - coriolis * (turn.x * my - turn.y * mx) - az * air;
            // A travelling radial wave, strongest at the hem and absent at the top row.
            if (flutter > 0f) {
                int row = i / columns;
                // The phase shifts 0.9 per row and 0.7 per column so the wave ripples around and
                // down.
                float push = flutter * (float) Math.sin(wave - row * .9 - i % columns * .7) * row / (rows - 1f);
                // The push is along the horizontal radial direction; a node on the axis gets none.
                float out = (float) Math.sqrt(p.x * p.x + p.z * p.z);
                if (out > 1e-4f) {
                    fx += p.x / out * push;
                    fz += p.z / out * push;
                }
            }
            // Row fraction from integer division: row 2 of 5 rows gives 0.5.
            float down = i / columns / (rows - 1f);
            // The drive falls quadratically from 400 at the top to the tuned drive at the hem.
            // With drive 20, a node halfway down gets 20 + 380 * 0.25 = 115.
            float drive = tuning.drive() + (DRIVE_TOP - tuning.drive()) * (1f - down) * (1f - down);
            Vector3f t = target[i];
            fx += drive * (t.x - p.x);
            fy += drive * (t.y - p.y);
            fz += drive * (t.z - p.z);
            // previous takes the old position before the step, which keeps the Verlet pair
            // consistent.
            q.set(p);
            p.add(mx * keep + fx * h2, my * keep + fy * h2, mz * keep + fz * h2);
        }
    }

    /** Keeps every link between its squashed and slack lengths; top-row nodes do not move. */
    private void solveLinks() {
        // Gauss-Seidel: each correction is seen by the later links in the same pass.
        Vector3f delta = new Vector3f();
        for (int k = 0; k < links.length; k++) {
            int a = links[k][0], b = links[k][1];
            // Top-row nodes have zero weight; a link between two of them is skipped.
            float wa = a < columns ? 0f : 1f, wb = b < columns ? 0f : 1f;
            if (wa + wb == 0f) continue;
            delta.set(position[b]).sub(position[a]);
            float length = delta.length();
            if (length < 1e-7f) continue;
            // Example: linkNow 0.1, slack 0.2 and squash 0.1 let the length range from 0.09 to
            // 0.12.
            float longest = linkNow[k] * (1f + linkSlack[k]);
            float shortest = linkNow[k] * (1f - linkSquash[k]);
            float wanted = length > longest ? longest : length < shortest ? shortest : length;
            if (wanted == length) continue;
            // At length 0.15 with both ends free and stiffness 1, the correction is 0.1, so each
            // end moves 0.015 and the link ends at 0.12. With one end pinned, the free end moves
            // the whole 0.03.
            float correction = ((length - wanted) / length) * linkStiffness[k] / (wa + wb);
            position[a].add(delta.x * correction * wa, delta.y * correction * wa, delta.z * correction * wa);
            position[b].sub(delta.x * correction * wb, delta.y * correction * wb, delta.z * correction * wb);
        }
    }

    /** Largest turn the shoulder rows take from an arm. */
    private static final float ARM_FOLLOW_TURN = (float) Math.toRadians(50);
    /**
     * Arm turns smaller than this are not capped, which avoids dividing by a near-zero angle.
     */
    private static final float ARM_ANGLE_EPSILON = 1e-5f;
    private static final float ARM_FOLLOW_DEPTH = 3f / 16f;
    private static final float ARM_FROM = 3f / 16f;
    private static final float ARM_BLEND = 8f / 64f;
    private static final int SMOOTH_PASSES = 3;
    private static final float SMOOTH = 0.5f;

    /**
     * Takes the arm's pivot from the box's frame and discards the rotation.
     */
    private Vector3f followArm(Matrix4f onArm, int arm, Vector3f point, float share) {
        return followArm(onArm, arm, point, share, new Quaternionf());
    }

    private Vector3f followArm(Matrix4f onArm, int arm, Vector3f point, float share,
                               Quaternionf turnOut) {
        return followArm(onArm, boxes.get(arm).frame().pivot, point, share, turnOut);
    }

    /** Moves {@code point} by {@code share} of the arm's turn about its pivot and of the pivot's displacement. */
    private static Vector3f followArm(Matrix4f onArm, Vector3f armPivot, Vector3f point, float share,
                               Quaternionf turnOut) {
        // Copied so prepareArm and the math below cannot change the frame's pivot.
        Vector3f pivot = new Vector3f(armPivot);
        Vector3f moved = new Vector3f();
        prepareArm(onArm, pivot, share, turnOut, moved);
        // The point is turned about the arm pivot, then shifted by the share of the pivot's move.
        return new Vector3f(point).sub(pivot).rotate(turnOut).add(pivot).add(moved);
    }

    /** The share of the arm's turn, capped at {@link #ARM_FOLLOW_TURN}, and the share of the pivot's displacement. */
    private static void prepareArm(Matrix4f onArm, Vector3f pivot, float share,
                               Quaternionf turnOut, Vector3f displacement) {
        // Where the arm's pivot ends up under the frame, and the frame's rotation.
        Vector3f pivotNow = onArm.transformPosition(new Vector3f(pivot));
        Quaternionf turn = onArm.getNormalizedRotation(new Quaternionf());
        // Rotation angle from the quaternion; abs(w) takes the short way round.
        float angle = 2f * (float) Math.acos(Math.clamp(Math.abs(turn.w), 0f, 1f));
        float t = share;
        // Example: a 120 degree arm turn with share 0.6 would give 72 degrees. The slerp fraction
        // drops to 50/120, about 0.417, so exactly 50 degrees is taken.
        if (angle * share > ARM_FOLLOW_TURN && angle > ARM_ANGLE_EPSILON)
            t = ARM_FOLLOW_TURN / angle;
        Quaternionf partial = new Quaternionf().slerp(turn, t);
        turnOut.set(partial);
        // The displacement scales by share and is not capped.
        displacement.set(pivotNow).sub(pivot).mul(share);
    }

    /**
     * Shoulder deformation with this cloth's boxes and armFollow.
     */
    Vector3f shoulder(Vector3f point, Matrix4f[][] frames, Quaternionf rotationOut) {
        return shoulder(point, frames, rotationOut, boxes, spec.tuning().armFollow(), null);
    }

    private static Vector3f shoulder(Vector3f point, Matrix4f[][] frames, Quaternionf rotationOut,
                              List<HairColliders.Box> boxes, float armFollow, Vector3f[] pivots) {
        // How far past ARM_FROM the point's x is, from 0 to 1.
        float over = shoulderOver(point.x);
        int arm = -1;
        // The arm on the point's side: positive x uses RIGHT_ARM. If several boxes match, the last
        // one wins.
        for (int b = 0; b < boxes.size(); b++)
            if (boxes.get(b).frame()
                    == (point.x > 0f ? HairColliders.Frame.RIGHT_ARM : HairColliders.Frame.LEFT_ARM))
                arm = b;
        // No arm, a point in the middle, or no arm following leaves the point where it is with no
        // turn.
        if (arm < 0 || over <= 0f || armFollow <= 0f) {
            rotationOut.identity();
            return new Vector3f(point);
        }
        // Frozen callers pass their copied pivots so the deferred evaluation does not read the
        // live boxes.
        return followArm(frames[arm][1],
                pivots == null ? boxes.get(arm).frame().pivot : pivots[arm],
                point, over * armFollow, rotationOut);
    }

    /** Smoothstep from 0 at {@link #ARM_FROM} to 1 at {@link #ARM_FROM} + {@link #ARM_BLEND} of |x|. */
    private static float shoulderOver(float x) {
        // Example: |x| 0.25 gives (0.25 - 0.1875) / 0.125 = 0.5, and smoothstep keeps 0.5.
        float over = Math.clamp((Math.abs(x) - ARM_FROM) / ARM_BLEND, 0f, 1f);
        return over * over * (3f - 2f * over);
    }

    /** Smoothstep from 1 at the pinned top down to 0 at {@link #ARM_FOLLOW_DEPTH} below it. */
    private float shoulderShare(float y) {
        // Example: a point 3/32 below pinY is halfway through ARM_FOLLOW_DEPTH, giving a share of
        // 0.5.
        float down = Math.clamp((spec.pinY() - y) / ARM_FOLLOW_DEPTH, 0f, 1f);
        return 1f - down * down * (3f - 2f * down);
    }

    /** Rest shape carried along by the legs and arms, then pushed out of the other boxes. */
    private Vector3f[] legTargets(Matrix4f[][] frames) {
        // Index of each limb box, or -1 when missing. If several match, the last one wins.
        Vector3f[] target = new Vector3f[rest.length];
        int right = -1, left = -1, rightArm = -1, leftArm = -1;
        for (int b = 0; b < boxes.size(); b++) {
            HairColliders.Frame part = boxes.get(b).frame();
            if (part == HairColliders.Frame.RIGHT_LEG) right = b;
            else if (part == HairColliders.Frame.LEFT_LEG) left = b;
            else if (part == HairColliders.Frame.RIGHT_ARM) rightArm = b;
            else if (part == HairColliders.Frame.LEFT_ARM) leftArm = b;
        }
        float armFollow = spec.tuning().armFollow();
        Vector3f onRight = null, onLeft = null;
        Vector3f local = null;
        for (int i = 0; i < rest.length; i++) {
            Vector3f r = rest[i];
            // 0 at the hip height, 1 a quarter block below it. A node at 0.625 gets 0.5.
            float depth = Math.clamp((HIP_Y - r.y) / LEG_DEPTH, 0f, 1f);
            // Leg following needs both legs; arm following needs both arms, armFollow, and a node
            // outside ARM_FROM.
            boolean legs = depth > 0f && right >= 0 && left >= 0;
            boolean arms = armFollow > 0f && rightArm >= 0 && leftArm >= 0 && Math.abs(r.x) > ARM_FROM;
            boolean clearLegs = spec.legClear() && right >= 0 && left >= 0 && r.y <= HIP_Y;
            // Nodes that nothing touches keep the rest vector as their target.
            if (!legs && !arms && !clearLegs) {
                target[i] = r;
                continue;
            }
            target[i] = new Vector3f(r);
            if (legs) {
                // 0 at x = -0.25, 0.5 at the middle, 1 at x = 0.25, after smoothstep; positive x
                // leans on the right leg.
                float toRight = Math.clamp((r.x + LEG_BLEND) / (2f * LEG_BLEND), 0f, 1f);
                toRight = toRight * toRight * (3f - 2f * toRight);
                if (onRight == null) {
                    onRight = new Vector3f();
                    onLeft = new Vector3f();
                }
                // How far each leg's frame moves this rest point.
                frames[right][1].transformPosition(onRight.set(r)).sub(r);
                frames[left][1].transformPosition(onLeft.set(r)).sub(r);
                // Blend the two legs' displacements by the node's side.
                target[i].add(onRight.mul(toRight).add(onLeft.mul(1f - toRight))
                        .mul(depth * spec.tuning().legFollow()));
            }
            if (arms) {
                float over = Math.clamp((Math.abs(r.x) - ARM_FROM) / ARM_BLEND, 0f, 1f);
                // The side share is scaled by depth below the pin, so only shoulder rows follow an
                // arm.
                over = over * over * (3f - 2f * over) * shoulderShare(r.y);
                int arm = r.x > 0f ? rightArm : leftArm;
                // The arm move is applied after the leg move and builds on it.
                target[i].set(followArm(frames[arm][1], arm, target[i], over * armFollow));
            }
            if (local == null) local = new Vector3f();
            // Slightly inside the clearance, so nodes fitted at the clearance sit just outside the
            // pushing boxes.
            float margin = spec.clearance() * .95f;
            for (int b = 0; b < boxes.size(); b++) {
                HairColliders.Box box = boxes.get(b);
                // Arm boxes never push targets.
                if (b == rightArm || b == leftArm) continue;
                // Leg boxes only push targets out when the spec asks to clear the legs.
                if (!clearLegs && (b == right || b == left)) continue;
                // Into box space, pushed through the node's rest-derived faces, then back to
                // lattice space.
                frames[b][0].transformPosition(target[i], local);
                if (pushOut(local, box.min(), box.max(), margin, sides[i][b])) frames[b][1]
                        .transformPosition(local, target[i]);
            }
        }
        return target;
    }

    /** Keeps each node within a depth-dependent distance of its target. */
    private void solveReach(Vector3f[] target) {
        // The allowed distance from the target grows with the square of the row fraction. With
        // reach 0.4, a node halfway down may stray 0.1; the top row is never touched.
        float reach = spec.tuning().reach();
        for (int i = columns; i < rest.length; i++) {
            float down = i / columns / (rows - 1f);
            float limit = reach * down * down;
            Vector3f p = position[i], t = target[i];
            float dx = p.x - t.x, dy = p.y - t.y, dz = p.z - t.z;
            float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The negated tests also skip NaN lengths.
            if (!(length > limit) || !(length > 1e-7f)) continue;
            float f = limit / length;
            p.set(t.x + dx * f, t.y + dy * f, t.z + dz * f);
        }
    }

    /** Keeps each node within its column's tether length of the top-row node. */
    private void solveTethers() {
        // Each free node is pulled back onto a sphere about its column's top node when it is
        // farther than the tether along the targets.
        for (int i = columns; i < rest.length; i++) {
            Vector3f anchor = position[i % columns], p = position[i];
            float dx = p.x - anchor.x, dy = p.y - anchor.y, dz = p.z - anchor.z;
            float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (!(length > tetherNow[i]) || !(length > 1e-7f)) continue;
            float f = tetherNow[i] / length;
            p.set(anchor.x + dx * f, anchor.y + dy * f, anchor.z + dz * f);
        }
    }

    /** Lattice-space bounding box of each posed box, grown by {@code margin}. */
    private float[][] bounds(Matrix4f[][] frames, float margin) {
        // The corners are turned into lattice space, so the bounds enclose the posed box plus the
        // margin on every axis.
        float[][] out = new float[boxes.size()][];
        Vector3f corner = new Vector3f();
        for (int b = 0; b < boxes.size(); b++) {
            HairColliders.Box box = boxes.get(b);
            float[] e = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (int c = 0; c < 8; c++) {
                corner.set((c & 1) == 0 ? box.min().x : box.max().x, (c & 2) == 0 ? box.min().y : box.max().y, (c & 4) == 0 ? box.min().z : box.max().z);
                frames[b][1].transformPosition(corner);
                e[0] = Math.min(e[0], corner.x - margin);
                e[1] = Math.min(e[1], corner.y - margin);
                e[2] = Math.min(e[2], corner.z - margin);
                e[3] = Math.max(e[3], corner.x + margin);
                e[4] = Math.max(e[4], corner.y + margin);
                e[5] = Math.max(e[5], corner.z + margin);
            }
            out[b] = e;
        }
        return out;
    }

    /** Pushes free nodes out of the boxes, moving {@code previous} along so contact adds no velocity. */
    private void collide(Matrix4f[][] frames, float[][] bounds, int passes) {
        // The same 95% margin as the targets, so a node pushed out here matches the push in
        // legTargets.
        float margin = spec.clearance() * .95f;
        Vector3f local = new Vector3f();
        for (int i = columns; i < rest.length; i++) {
            Vector3f p = position[i];
            float bx = p.x, by = p.y, bz = p.z;
            // With legClear, nodes whose rest sits above the hips pass through the legs.
            boolean legsMeet = !spec.legClear() || rest[i].y <= HIP_Y;
            for (int pass = 0; pass < passes; pass++) {
                for (int b = 0; b < boxes.size(); b++) {
                    if (!legsMeet && isLeg(b)) continue;
                    float[] e = bounds[b];
                    // Outside the bounds means the node cannot be in this box, so the transform is
                    // skipped.
                    if (p.x < e[0] || p.y < e[1] || p.z < e[2] || p.x > e[3] || p.y > e[4] || p.z > e[5])
                        continue;
                    HairColliders.Box box = boxes.get(b);
                    frames[b][0].transformPosition(p, local);
                    // The node's rest faces, minus x faces it is too far from to slide out
                    // through.
                    if (pushOut(local, box.min(), box.max(), margin, slideable(sides[i][b], local, box, margin)))
                        frames[b][1].transformPosition(local, p);
                }
            }
            // The same shift to previous means the push changes position only and adds no
            // velocity.
            if (p.x != bx || p.y != by || p.z != bz) previous[i].add(p.x - bx, p.y - by, p.z - bz);
        }
    }

    /** Moves a box-local point inside the grown box onto the shallowest allowed face; false if it was outside. */
    static boolean pushOut(Vector3f local, Vector3f min, Vector3f max, float margin, int allowed) {
        // The grown box bounds on each axis.
        float x = local.x, y = local.y, z = local.z;
        float loX = min.x - margin, loY = min.y - margin, loZ = min.z - margin, hiX = max.x + margin, hiY = max.y + margin, hiZ = max.z + margin;

        // With a single allowed face, a point within the other two slabs that lies beyond the
        // opposite side is moved straight across to the allowed face.
        if (Integer.bitCount(allowed) == 1) {
            // Face bits map to axes in pairs: bit 16 is face 4, on axis 2, the low -z side.
            int face = Integer.numberOfTrailingZeros(allowed), axis = face / 2;
            boolean within = true;
            for (int other = 0; other < 3; other++) {
                float value = other == 0 ? x : other == 1 ? y : z;
                float lo = other == 0 ? loX : other == 1 ? loY : loZ;
                float hi = other == 0 ? hiX : other == 1 ? hiY : hiZ;
                within &= other == axis || value > lo && value < hi;
            }
            boolean low = (face % 2) == 0;
            // Example: with only -z allowed, a point inside the x and y slabs at z at or beyond
            // hiZ is moved to loZ, in front of the box.
            if (within) {
                if (axis >= 3)
                    throw new ArrayIndexOutOfBoundsException("Index " + axis + " out of bounds for length 3");
                float value = axis == 0 ? x : axis == 1 ? y : z;
                float lo = axis == 0 ? loX : axis == 1 ? loY : loZ;
                float hi = axis == 0 ? hiX : axis == 1 ? hiY : hiZ;
                if (low ? value >= hi : value <= lo) {
                    if (axis == 0) x = low ? lo : hi;
                    else if (axis == 1) y = low ? lo : hi;
                    else z = low ? lo : hi;
                    local.set(x, y, z);
                    return true;
                }
            }
        }

        // Otherwise the point is moved to the allowed face it is least deep behind.
        float best = Float.MAX_VALUE;
        int bestFace = -1;
        for (int f = 0; f < 6; f++) {
            int axis = f / 2;
            float value = axis == 0 ? x : axis == 1 ? y : z;
            float lo = axis == 0 ? loX : axis == 1 ? loY : loZ;
            float hi = axis == 0 ? hiX : axis == 1 ? hiY : hiZ;
            // Depth behind a face; zero or less on any axis means the point is outside the grown
            // box.
            float depth = f % 2 == 0 ? value - lo : hi - value;
            // Any face at zero or less returns false, even a face that is not allowed.
            if (depth <= 0f) return false;
            if ((allowed & 1 << f) == 0 || !(depth < best)) continue;
            best = depth;
            bestFace = f;
        }
        // Inside, but with no allowed face: the point is left where it is.
        if (bestFace < 0) return false;
        int axis = bestFace / 2;
        boolean low = (bestFace % 2) == 0;
        if (axis == 0) x = low ? loX : hiX;
        else if (axis == 1) y = low ? loY : hiY;
        else z = low ? loZ : hiZ;
        local.set(x, y, z);
        return true;
    }

    /** Deepest free node inside any box in the current pose; zero when none is inside. */
    float deepestInBody(HairPhysics.Rig rig, float scale) {
        // Measured against the bare boxes without margin, and only over free nodes; a node outside
        // all boxes adds nothing.
        Matrix4f[][] frames = boxFrames(rig);
        float worst = 0;
        for (int i = columns; i < rest.length; i++)
            for (int b = 0; b < boxes.size(); b++) {
                HairColliders.Box box = boxes.get(b);
                Vector3f p = frames[b][0].transformPosition(new Vector3f(position[i]));
                float depth = Math.min(Math.min(Math.min(p.x - box.min().x, box.max().x - p.x), Math
                        .min(p.y - box.min().y, box.max().y - p.y)),
                        Math.min(p.z - box.min().z, box.max().z - p.z));
                worst = Math.max(worst, depth);
            }
        return worst;
    }

    /** Signed depth of {@code point} in the box it is deepest in; negative when outside all. */
    float depthInBody(HairPhysics.Rig rig, Vector3f point) {
        // The smallest distance to a face, largest over all boxes.
        Matrix4f[][] frames = boxFrames(rig);
        float worst = -Float.MAX_VALUE;
        for (int b = 0; b < boxes.size(); b++) {
            HairColliders.Box box = boxes.get(b);
            Vector3f p = frames[b][0].transformPosition(new Vector3f(point));
            worst = Math.max(worst, Math.min(Math.min(Math.min(p.x - box.min().x, box.max().x - p.x),
                    Math.min(p.y - box.min().y, box.max().y - p.y)),
                    Math.min(p.z - box.min().z, box.max().z - p.z)));
        }
        return worst;
    }

    /** Mean stretch of the full-stiffness links beyond their slack length. */
    float meanStretch() {
        // Example: links at 0.132 against a slack length of 0.12 count 0.1 each.
        float sum = 0f;
        int count = 0;
        for (int k = 0; k < links.length; k++) {
            // Only links at stiffness 1 or more count: the base horizontal and vertical links, and
            // any shear or bend tuned that high.
            if (linkStiffness[k] < 1f) continue;
            sum += Math.max(0f, position[links[k][0]].distance(position[links[k][1]]) / (linkNow[k] * (1f + linkSlack[k])) - 1f);
            count++;
        }
        return count == 0 ? 0f : sum / count;
    }

    /** Description of the most stretched full-stiffness link and its endpoints. */
    String worstLink() {
        // When no link qualifies, link 0 is reported with a stretch of -1.
        float worst = -1f;
        int at = 0;
        for (int k = 0; k < links.length; k++) {
            if (linkStiffness[k] < 1f) continue;
            float s = position[links[k][0]].distance(position[links[k][1]]) / (linkNow[k] * (1f + linkSlack[k])) - 1f;
            if (s > worst) {
                worst = s;
                at = k;
            }
        }
        // Positions are printed times 16.
        int a = links[at][0], b = links[at][1];
        return String.format("link r%dc%d-r%dc%d stretch %.2f: a %s (rest %s) b %s (rest %s)",
                a / columns, a % columns, b / columns, b % columns, worst,
                new Vector3f(position[a]).mul(16f).toString(NumberFormat.getNumberInstance()), new Vector3f(rest[a]).mul(16f).toString(NumberFormat.getNumberInstance()),
                new Vector3f(position[b]).mul(16f).toString(NumberFormat.getNumberInstance()), new Vector3f(rest[b]).mul(16f).toString(NumberFormat.getNumberInstance()));
    }

    /** Largest stretch of a full-stiffness link beyond its slack length. */
    float worstStretch() {
        float worst = 0f;
        for (int k = 0; k < links.length; k++) {
            if (linkStiffness[k] < 1f) continue;
            float length = position[links[k][0]].distance(position[links[k][1]]);
            worst = Math.max(worst, length / (linkNow[k] * (1f + linkSlack[k])) - 1f);
        }
        return worst;
    }

    /** Copy of the current node positions. */
    Vector3f[] current(HairPhysics.Rig rig, float scale) {
        // Copies, so callers cannot move the simulation nodes.
        Vector3f[] out = new Vector3f[rest.length];
        for (int i = 0; i < rest.length; i++) out[i] = new Vector3f(position[i]);
        return out;
    }

    /** Drawn node positions for the rig's current pose. */
    Vector3f[] drawn(HairPhysics.Rig rig) {
        // Fresh targets shifted by the follow lag, then given the smoothed offsets.
        return smoothed(drawnReference(legTargets(boxFrames(rig))));
    }

    /** Drawn node positions on the unfollowed targets. */
    Vector3f[] liveDrawn(HairPhysics.Rig rig) {
        return smoothed(legTargets(boxFrames(rig)));
    }

    /** Applies the follower's lag to fresh targets as an offset from the last raw targets. */
    private Vector3f[] drawnReference(Vector3f[] fresh) {
        // Before the first follow, or after a reset, the fresh targets are used as they are.
        if (followed == null || lastRaw == null) return fresh;
        for (int i = 0; i < rest.length; i++)
            fresh[i].sub(lastRaw[i]).add(followed[i]);
        return fresh;
    }

    /**
     * Fresh targets without the follow lag or offsets.
     */
    Vector3f[] targets(HairPhysics.Rig rig) {
        return legTargets(boxFrames(rig));
    }

    Skin skin(HairPhysics.Rig rig, float scale) {
        return skin(rig, scale, null);
    }

    /**
     * Builds a Skin on the drawn lattice. A sleeping advance passes its own frames; otherwise the
     * rig is posed here.
     */
    private Skin skin(HairPhysics.Rig rig, float scale, Matrix4f[][] sleepPosed) {
        long audit = HumanoidWorkAudit.active()
                ? HumanoidWorkAudit.enterNested(HumanoidWorkAudit.Scope.CLOTH_SKIN) : 0L;
        try {
            Matrix4f[][] posed = sleepPosed == null ? boxFrames(rig) : sleepPosed;
            // The stored leg lag is applied, so the skin collides with the same legs as the cloth.
            Matrix4f[][] frames = correctedLegs(posed);
            // Skin bounds grow by twice the clearance, wider than the simulation's bounds.
            Skin skin = new Skin(this, smoothed(drawnReference(legTargets(posed))), frames, bounds(frames, spec.clearance() * 2f));
            if (SkinAllocationAudit.ENABLED) SkinAllocationAudit.base(skin);
            if (audit != 0L) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.SKIN_FRESH_BUILD);
            return skin;
        } finally {
            if (audit != 0L) HumanoidWorkAudit.exit(audit);
        }
    }

    /** Targets plus the node offsets, smoothed over the lattice; the top row keeps no offset. */
    private Vector3f[] smoothed(Vector3f[] target) {
        // The drawn offsets when there are any; otherwise the raw offset of each node from its
        // target.
        Vector3f[] off = new Vector3f[rest.length];
        for (int i = 0; i < rest.length; i++)
            off[i] = shown != null ? new Vector3f(shown[i]) : new Vector3f(position[i]).sub(target[i]);
        Vector3f[] next = new Vector3f[rest.length];
        for (int i = 0; i < next.length; i++) next[i] = new Vector3f();
        Vector3f sum = new Vector3f();
        for (int pass = 0; pass < SMOOTH_PASSES; pass++) {
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    int i = index(row, column);
                    // The top row is zeroed on every pass, so it pulls its neighbours below toward
                    // no offset.
                    if (row == 0) {
                        next[i].zero();
                        continue;
                    }
                    sum.zero();
                    int count = 0;
                    // Row neighbours wrap on a closed ring; on an open one the end columns have
                    // one row neighbour.
                    if (column > 0 || spec.closed()) {
                        sum.add(off[index(row, Math.floorMod(column - 1, columns))]);
                        count++;
                    }
                    if (column < columns - 1 || spec.closed()) {
                        sum.add(off[index(row, (column + 1) % columns)]);
                        count++;
                    }
                    sum.add(off[index(row - 1, column)]);
                    count++;
                    if (row + 1 < rows) {
                        sum.add(off[index(row + 1, column)]);
                        count++;
                    }
                    // Each pass moves halfway to the neighbour mean. An offset of 1 among zero
                    // neighbours drops to 0.5 after one pass.
                    next[i].set(off[i]).lerp(sum.div(count), SMOOTH);
                }
            }
            // Buffers swap, so each pass reads only the previous pass's results.
            Vector3f[] swap = off;
            off = next;
            next = swap;
        }
        // After three passes the offsets are added back onto the targets.
        for (int i = 0; i < rest.length; i++) off[i].add(target[i]);
        return off;
    }

    /** Per node, the tangent around the row and the tangent down the column. */
    private Vector3f[][] nodeFrames(Vector3f[] lattice) {
        // Central differences: row tangents across the neighbouring columns, column tangents
        // across the rows above and below. Ends use one-sided differences.
        Vector3f[][] out = new Vector3f[2][lattice.length];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int before = spec.closed() ? Math.floorMod(column - 1, columns) : Math.max(column - 1, 0);
                int after = spec.closed() ? (column + 1) % columns : Math.min(column + 1, columns - 1);
                out[0][index(row, column)] = new Vector3f(lattice[index(row, after)]).sub(lattice[index(row, before)]);
                out[1][index(row, column)] = new Vector3f(lattice[index(Math.min(row + 1, rows - 1), column)])
                        .sub(lattice[index(Math.max(row - 1, 0), column)]);
            }
        }
        return out;
    }

    /** Deforms model points onto one drawn state of the cloth. */
    static final class Skin implements HairPhysics.Deformer {
        /**
         * The deformation axis reported to HairPhysics.
         */
        private static final Vector3f DOWN = new Vector3f(0f, -1f, 0f);
        /** Outward offset of decal geometry above the cloth surface. */
        static final float DECAL_LIFT = 1f / 64f;

        private final GarmentCloth cloth;
        /**
         * Drawn lattice positions and their tangents, fixed for the life of this Skin.
         */
        private final Vector3f[] now;
        private final Vector3f[][] nowFrame;
        /**
         * Box frames, with the leg lag applied, and their lattice bounds, used to keep points off
         * the boxes.
         */
        private final Matrix4f[][] frames;
        private final float[][] bounds;
        /**
         * Extra outward offset: zero for the main skin, DECAL_LIFT for decals.
         */
        private final float lift;

        /** Cached results per binding id: position then rotation, seven floats each. */
        private float[] done = new float[0];
        /**
         * Per binding id, whether done holds a stored result.
         */
        private boolean[] has = new boolean[0];
        /**
         * The cloth's binding generation at creation; a Skin stops reading and writing its cache
         * once the cloth restarts its bindings.
         */
        private final int generation;
        /**
         * At most one lease per Skin, along with the frozen state and per-binding saves used by
         * recordGpu.
         */
        private GarmentGpuSkinLease gpuLease;
        private Frozen gpuFrozen;
        private Map<Binding, SavedBinding> gpuBindings;

        /**
         * Computes the drawn lattice's tangents once for this Skin.
         */
        Skin(GarmentCloth cloth, Vector3f[] now, Matrix4f[][] frames, float[][] bounds) {
            this(cloth, now, cloth.nodeFrames(now), frames, bounds, 0f);
        }

        private Skin(GarmentCloth cloth, Vector3f[] now, Vector3f[][] nowFrame, Matrix4f[][] frames,
                     float[][] bounds, float lift) {
            this.cloth = cloth;
            this.now = now;
            this.nowFrame = nowFrame;
            this.frames = frames;
            this.bounds = bounds;
            this.lift = lift;
            // The cache is only valid while the cloth's generation still equals this.
            generation = cloth.bindingGeneration;
        }

        /** The same deformation lifted by {@link #DECAL_LIFT}. */
        Skin decal() {
            // Shares the lattice, frames and bounds with this Skin but starts its own cache, since
            // lifted results differ.
            Skin decal = new Skin(cloth, now, nowFrame, frames, bounds, DECAL_LIFT);
            if (SkinAllocationAudit.ENABLED) SkinAllocationAudit.decal(decal, this);
            return decal;
        }

        @Override
        public Vector3f axis() {
            return DOWN;
        }

        /**
         * Points at or above the pin stay put, except on garments with arms, where they follow the
         * shoulders.
         */
        @Override
        public boolean rigidAt(Vector3f point) {
            return point.y >= cloth.spec.pinY() && !cloth.spec.arms();
        }

        /**
         * Slice counts reported to HairPhysics.
         */
        @Override
        public float slicesAlong() {
            return 8f;
        }

        @Override
        public float slicesAcross() {
            return 6f;
        }

        /**
         * True when the spec names this bone's cube as rigid.
         */
        @Override
        public boolean rigidCube(String bone, int cube) {
            Set<Integer> cubes = cloth.spec.rigid().get(bone);
            return cubes != null && cubes.contains(cube);
        }

        /**
         * Decal skins deform whole cubes.
         */
        @Override
        public boolean wholeCubes() {
            return lift > 0f;
        }

        @Override
        public Vector3f deform(Vector3f point, Quaternionf rotationOut) {
            return deform(point, rotationOut, null);
        }

        /**
         * A new emission per call, each with its own shoulder cache.
         */
        @Override
        public HairPhysics.Emission prepareEmission() {
            return new ShoulderEmission();
        }

        /** Emission that caches the shoulder preparations per arm and share. */
        private final class ShoulderEmission implements HairPhysics.Emission {
            /**
             * Created on the first shoulder point.
             */
            private ShoulderPreparation shoulders;

            @Override
            public void deform(Vector3f point, Quaternionf rotationOut, Vector3f destination) {
                // Points below the pin, or garments without arms, take the ordinary deform path.
                if (!cloth.spec.arms() || !(point.y >= cloth.spec.pinY())) {
                    Skin.this.deform(point, rotationOut, destination);
                    return;
                }
                float armFollow = cloth.spec.tuning().armFollow();
                float over = shoulderOver(point.x);
                float share = over * armFollow;
                // Zero shares, or non-finite ones, fall back to the ordinary path, which leaves
                // the point in place.
                if (over <= 0f || armFollow <= 0f || !Float.isFinite(share)) {
                    Skin.this.deform(point, rotationOut, destination);
                    return;
                }
                if (shoulders == null) shoulders = new ShoulderPreparation();
                // When the cache cannot serve the point, the ordinary path runs.
                if (!shoulders.write(point, share, rotationOut, destination))
                    Skin.this.deform(point, rotationOut, destination);
            }
        }

        /** Small direct-mapped cache of arm preparations keyed by arm and raw share bits. */
        private final class ShoulderPreparation {
            /**
             * Sixteen slots, one entry each. A key that lands in a used slot overwrites it.
             */
            private static final int SLOTS = 16;
            private final int[] arms = new int[SLOTS], shares = new int[SLOTS];
            private final boolean[] present = new boolean[SLOTS];
            private final float[] values = new float[SLOTS * 7];
            private final Quaternionf turn = new Quaternionf();
            private final Vector3f displacement = new Vector3f();
            /**
             * Last matching arm box of each side, or -1.
             */
            private final int rightArm, leftArm;

            ShoulderPreparation() {
                int right = -1, left = -1;
                for (int b = 0; b < cloth.boxes.size(); b++) {
                    if (cloth.boxes.get(b).frame() == HairColliders.Frame.RIGHT_ARM) right = b;
                    if (cloth.boxes.get(b).frame() == HairColliders.Frame.LEFT_ARM) left = b;
                }
                rightArm = right;
                leftArm = left;
            }

            boolean write(Vector3f point, float share, Quaternionf rotationOut, Vector3f destination) {
                // The arm on the point's side, as in shoulder; no arm fails over to the ordinary
                // path.
                int arm = point.x > 0f ? rightArm : leftArm;
                if (arm < 0) return false;
                // The slot mixes the arm index with the share's raw bits; the full key is checked
                // below.
                int rawShare = Float.floatToRawIntBits(share), slot =
                        (arm ^ rawShare ^ Integer.rotateLeft(rawShare, 13)) & (SLOTS - 1), k = slot * 7;
                Vector3f pivot = cloth.boxes.get(arm).frame().pivot;
                // On a miss, prepareArm is recomputed for this arm and share.
                if (!present[slot] || arms[slot] != arm || shares[slot] != rawShare) {
                    prepareArm(frames[arm][1], pivot, share, turn, displacement);
                    // Non-finite results are not cached; false sends the point down the ordinary
                    // path.
                    if (!Float.isFinite(turn.x) || !Float.isFinite(turn.y)
                            || !Float.isFinite(turn.z) || !Float.isFinite(turn.w)
                            || !displacement.isFinite()) return false;
                    values[k] = turn.x;
                    values[k + 1] = turn.y;
                    values[k + 2] = turn.z;
                    values[k + 3] = turn.w;
                    values[k + 4] = displacement.x;
                    values[k + 5] = displacement.y;
                    values[k + 6] = displacement.z;
                    arms[slot] = arm;
                    shares[slot] = rawShare;
                    present[slot] = true;
                }
                // The cached turn and displacement applied the way followArm applies them.
                rotationOut.set(values[k], values[k + 1], values[k + 2], values[k + 3]);
                destination.set(point).sub(pivot).rotate(rotationOut).add(pivot)
                        .add(values[k + 4], values[k + 5], values[k + 6]);
                return true;
            }
        }

        /**
         * Order of cases: shoulder points, then rigid points, then points bound to the lattice
         * through the cache.
         */
        private Vector3f deform(Vector3f point, Quaternionf rotationOut, Vector3f destination) {
            if (cloth.spec.arms() && point.y >= cloth.spec.pinY()) {
                Vector3f moved = cloth.shoulder(point, frames, rotationOut);
                return destination == null ? moved : destination.set(moved);
            }
            if (rigidAt(point)) {
                rotationOut.identity();
                return destination == null ? new Vector3f(point) : destination.set(point);
            }
            // Looked up by exact point value; a new point is bound and given the next id.
            Binding bound = cloth.binding(point);
            // Deferred lease evaluations may store into this cache, so pending ones run before it
            // is read.
            if (gpuLease != null) gpuLease.materializePending();
            // After the cloth restarts its bindings, ids may repeat, so this Skin neither reads
            // nor writes the cache.
            boolean cache = generation == cloth.bindingGeneration;
            // An id past the array has not been stored yet.
            if (cache && bound.id < has.length && has[bound.id]) {
                int k = bound.id * 7;
                rotationOut.set(done[k + 3], done[k + 4], done[k + 5], done[k + 6]);
                return destination == null ? new Vector3f(done[k], done[k + 1], done[k + 2]) : destination
                        .set(done[k], done[k + 1], done[k + 2]);
            }
            Vector3f moved = evaluateBound(bound, rotationOut, now, nowFrame, frames, bounds, lift,
                    cloth.boxes, cloth.skirt, cloth.shapeMotion, cloth.columns, cloth.rows,
                    cloth.spec.closed());
            // A non-finite result falls back to the undeformed point and is not cached.
            if (!moved.isFinite() || !Float.isFinite(rotationOut.w)) {
                rotationOut.identity();
                return destination == null ? new Vector3f(point) : destination.set(point);
            }
            if (cache) store(bound, moved, rotationOut);
            return destination == null ? moved : destination.set(moved);
        }

        /**
         * Writes seven floats per id. On growth the arrays start at 128 slots, or at 1024 once the
         * cloth has over 128 bindings, and then at least double.
         */
        private void store(Binding bound, Vector3f moved, Quaternionf rotationOut) {
            boolean audit = SkinAllocationAudit.ENABLED;
            boolean occupied = audit && bound.id < has.length && has[bound.id];
            int oldSlots = audit ? has.length : 0;
            int oldFloats = audit ? done.length : 0;
            int growthMinimum = 0;
            // Example: from empty, id 5 with 10 bindings gives 128. Later, id 200 with 201
            // bindings gives max(1024, 201, 256) = 1024.
            if (bound.id >= has.length) {
                growthMinimum = cloth.bindings.size() <= 128 ? 128 : 1024;
                int size = Math.max(growthMinimum,
                        Math.max(bound.id + 1, has.length * 2));
                // A jump from 128 straight to an id of 1024 or more goes to at least 2048.
                if (has.length == 128 && bound.id >= 1024) size = Math.max(bound.id + 1, 2048);
                has = Arrays.copyOf(has, size);
                done = Arrays.copyOf(done, size * 7);
            }
            int k = bound.id * 7;
            done[k] = moved.x;
            done[k + 1] = moved.y;
            done[k + 2] = moved.z;
            done[k + 3] = rotationOut.x;
            done[k + 4] = rotationOut.y;
            done[k + 5] = rotationOut.z;
            done[k + 6] = rotationOut.w;
            has[bound.id] = true;
            if (audit) SkinAllocationAudit.stored(this, bound.id, occupied, oldSlots, oldFloats,
                    has.length, done.length, growthMinimum);
        }

        /** A binding's point on the given drawn lattice, kept out of the boxes. */
        private static Vector3f evaluateBound(Binding bound, Quaternionf rotationOut, Vector3f[] now,
                Vector3f[][] nowFrame,
                Matrix4f[][] frames, float[][] bounds, float lift, List<HairColliders.Box> boxes,
                boolean skirt, float shapeMotion, int columns, int rows, boolean closed) {
            // Origin and axes of the drawn lattice at the binding's u and v; rotationOut gets the
            // turn from rest.
            Basis nowBasis = prepareBound(bound, rotationOut, now, nowFrame, columns, rows, closed);
            // The origin is pushed off the boxes first. The rest offset is then rebuilt on the new
            // axes, with the outward part raised by lift.
            Vector3f moved = keepOut(bound, nowBasis.origin, frames, bounds, boxes, skirt, shapeMotion)
                    .add(nowBasis.around.mul(bound.along)).add(nowBasis.down.mul(bound.down))
                    .add(nowBasis.out.mul(bound.out + lift));
            // The finished point gets its own pass off the legs.
            keepOffLegs(bound, moved, frames, bounds, boxes, skirt, shapeMotion);
            return moved;
        }

        private static Basis prepareBound(Binding bound, Quaternionf rotationOut, Vector3f[] now,
                                    Vector3f[][] nowFrame, int columns, int rows, boolean closed) {
            // rotationOut is the current basis rotation times the inverse rest rotation, so a
            // point turns the way its patch of lattice turned.
            Basis basis = GarmentCloth.basis(now, nowFrame, bound.u, bound.v, columns, rows, closed);
            new Matrix3f(basis.around, basis.down, basis.out).getNormalizedRotation(rotationOut)
                    .mul(bound.restTurn);
            return basis;
        }

        GarmentGpuSkinLease newGpuLease(int maxOccurrences, long maxAccountedInputBytes) {
            // A second lease throws, so each Skin has one lease.
            if (gpuLease != null)
                throw new IllegalStateException("Skin already has an occurrence lease");
            gpuLease = new GarmentGpuSkinLease(maxOccurrences, maxAccountedInputBytes);
            return gpuLease;
        }

        GarmentGpuSkinLease existingGpuLease() {
            return gpuLease;
        }

        /** Records one point for the GPU path, with a deferred CPU evaluation on frozen state. */
        GarmentGpuSkinLease.Occurrence recordGpu(GarmentGpuSkinLease lease, Vector3f point) {
            // Only this Skin's own lease is accepted.
            if (lease != gpuLease || lease == null)
                throw new IllegalArgumentException("Wrong Skin lease");
            // Capacity is checked once before any state is built.
            lease.requireCapacity(0L);
            // Points are classed the same way as in deform: shoulder, then rigid, then bound.
            boolean shoulder = cloth.spec.arms() && point.y >= cloth.spec.pinY();
            boolean rigid = !shoulder && rigidAt(point);
            Binding bound = !shoulder && !rigid ? cloth.binding(point) : null;
            boolean cache = bound != null && generation == cloth.bindingGeneration;
            boolean hostCached = cache && bound.id < has.length && has[bound.id];
            // Saved bindings are looked up by identity; an entry from an older generation is
            // dropped.
            SavedBinding prior = bound == null || gpuBindings == null ? null
                    : gpuBindings.get(bound);
            if (prior != null && prior.generation != cloth.bindingGeneration) prior = null;
            // Rigid and host-cached points need no frozen state.
            boolean withState = !rigid && !hostCached;
            float over = shoulder ? shoulderOver(point.x) : 0f;
            int side = point.x > 0f ? 1 : 0;
            // Before a Frozen exists, the arm comes from scanning the live boxes.
            int arm = shoulder && gpuFrozen != null ? side == 1 ? gpuFrozen.rightArm
                    : gpuFrozen.leftArm : -1;
            if (shoulder && gpuFrozen == null) for (int b = 0; b < cloth.boxes.size(); b++)
                if (cloth.boxes.get(b).frame() == (side == 1 ? HairColliders.Frame.RIGHT_ARM
                        : HairColliders.Frame.LEFT_ARM)) arm = b;
            // The share's raw bits are the key for prepared shoulders.
            int rawShare = Float.floatToRawIntBits(over * cloth.spec.tuning().armFollow());
            // Early means the shoulder leaves the point in place: no arm, a point in the middle,
            // or no arm following.
            boolean early = shoulder && (arm < 0 || over <= 0f
                    || cloth.spec.tuning().armFollow() <= 0f);
            // An existing preparation is looked up without creating one, so the bytes can be
            // counted first.
            GarmentGpuSkinLease.Prepared prepared = shoulder && gpuFrozen != null
                    ? gpuFrozen.findShoulder(arm, rawShare, side, early)
                    : prior == null ? null : prior.prepared;
            boolean freshPreparation = withState && prepared == null;
            // Bytes counted: binding data only when no save exists, state only before the first
            // Frozen, and 64 for a new preparation that is not an early shoulder.
            lease.requireCapacity(accountedInputBytes(prior == null ? bound : null, withState
                    && gpuFrozen == null) + (freshPreparation && (!shoulder || !early) ? 64 : 0));
            lease.requirePreparationCapacity(freshPreparation);
            GarmentGpuSkinLease.Value cached = null;
            if (hostCached) {
                int k = bound.id * 7;
                cached = new GarmentGpuSkinLease.Value(done[k], done[k + 1], done[k + 2],
                        done[k + 3], done[k + 4], done[k + 5], done[k + 6], true);
            }
            // The Frozen snapshot is taken at the first point that needs state and shared by later
            // points.
            if (withState && gpuFrozen == null) gpuFrozen = new Frozen(this);
            Frozen frozen = withState ? gpuFrozen : null;
            float shapeMotion = cloth.shapeMotion;
            GarmentGpuSkinLease.Kind kind = shoulder ? GarmentGpuSkinLease.Kind.SHOULDER
                    : rigid ? GarmentGpuSkinLease.Kind.RIGID
                    : cached != null ? GarmentGpuSkinLease.Kind.HOST_CACHED
                    : GarmentGpuSkinLease.Kind.BOUND;
            // A copy, so the deferred evaluation sees the point as recorded.
            Vector3f restPoint = new Vector3f(point);
            // The first record of a binding saves a frozen copy of it and its GPU description.
            if (bound != null && prior == null) {
                RestBinding saved = cloth.gpuRestBinding(bound);
                prior = new SavedBinding(cloth.bindingGeneration, saved.replay, saved.descriptor());
                if (gpuBindings == null) gpuBindings = new IdentityHashMap<>();
                gpuBindings.put(bound, prior);
            }
            Binding savedBound = prior == null ? null : prior.replay;
            // Shoulders are resolved again on the frozen arm indices, creating the preparation if
            // needed.
            if (shoulder) {
                arm = side == 1 ? frozen.rightArm : frozen.leftArm;
                early = arm < 0 || over <= 0f || cloth.spec.tuning().armFollow() <= 0f;
                prepared = frozen.shoulder(arm, rawShare, side, early);
            } else if (kind == GarmentGpuSkinLease.Kind.BOUND) {
                // A bound point's preparation is made once per saved binding and reused.
                if (prior.prepared == null) prior.prepared = frozen.bound(prior);
                prepared = prior.prepared;
            } else prepared = null;
            GarmentGpuSkinLease.Input input = new GarmentGpuSkinLease.Input(kind,
                    new GarmentGpuTopology.Point(point), generation, cloth.bindingGeneration,
                    cache, shapeMotion, frozen == null ? null : frozen.state,
                    prior == null ? null : prior.input, cached, prepared);
            // The CPU check is only built when GarmentGpuProof asks for one.
            GarmentGpuSkinLease.CpuReference oracle = GarmentGpuProof.requested()
                    ? (() -> evaluateFrozen(restPoint, kind, frozen, savedBound, shapeMotion,
                            input.hostCached()))
                    : null;
            // The deferred evaluation stores a successful bound result into the host cache, but
            // only while the generation is unchanged and the slot is still empty.
            return lease.record(input, () -> {
                GarmentGpuSkinLease.Value value = evaluateFrozen(restPoint, kind, frozen, savedBound,
                        shapeMotion, input.hostCached());
                if (kind == GarmentGpuSkinLease.Kind.BOUND && value.successful() && cache
                        && generation == cloth.bindingGeneration
                        && (savedBound.id >= has.length || !has[savedBound.id]))
                    store(savedBound, new Vector3f(value.x(), value.y(), value.z()),
                            new Quaternionf(value.qx(), value.qy(), value.qz(), value.qw()));
                return value;
            }, oracle);
        }

        /** CPU evaluation of a recorded point against the frozen state. */
        private static GarmentGpuSkinLease.Value evaluateFrozen(Vector3f restPoint,
                GarmentGpuSkinLease.Kind kind, Frozen frozen, Binding savedBound,
                float shapeMotion, GarmentGpuSkinLease.Value hostCached) {
            // Host-cached values are returned as they are; any other kind is evaluated on the
            // frozen state.
            if (kind == GarmentGpuSkinLease.Kind.HOST_CACHED)
                return Objects.requireNonNull(hostCached);
            Quaternionf turn = new Quaternionf();
            boolean successful = false;
            Vector3f moved;
            if (kind == GarmentGpuSkinLease.Kind.RIGID) moved = new Vector3f(restPoint);
            else if (kind == GarmentGpuSkinLease.Kind.SHOULDER)
                moved = GarmentCloth.shoulder(restPoint, frozen.frames, turn, frozen.boxes,
                        frozen.state.armFollow(), frozen.pivots);
            else {
                moved = evaluateBound(savedBound, turn, frozen.now, frozen.nowFrame, frozen.frames,
                        frozen.bounds, frozen.state.lift(), frozen.boxes, frozen.state.skirt(),
                        shapeMotion, frozen.state.columns(), frozen.state.rows(),
                        frozen.state.closed());
                // Only bound evaluations can be successful. Rigid and shoulder values carry false;
                // a failed bound value falls back to the rest point with no turn.
                successful = moved.isFinite() && Float.isFinite(turn.w);
                if (!successful) {
                    moved.set(restPoint);
                    turn.identity();
                }
            }
            return new GarmentGpuSkinLease.Value(moved.x, moved.y, moved.z, turn.x, turn.y,
                    turn.z, turn.w, successful);
        }

        /**
         * A fixed 100 bytes. State adds 4 bytes per float of the lattice, tangents, 43 floats per
         * frame entry and the bounds, plus 64 per box and 120 fixed. A binding adds its arrays
         * plus 32.
         */
        private long accountedInputBytes(Binding bound, boolean withState) {
            long bytes = 100L;
            if (withState) bytes += 4L * (3L * now.length + 3L * nowFrame[0].length
                    + 3L * nowFrame[1].length + 43L * frames.length + 6L * bounds.length)
                    + 64L * cloth.boxes.size() + 64L + 56L;
            if (bound != null) bytes += 4L * (4L + bound.allowed.length + bound.margin.length
                    + bound.legAllowed.length + bound.legMargin.length + 4L * bound.placeOut.length
                    + 4L * bound.pointOut.length) + 32L;
            return bytes;
        }

        /**
         * Copies the quaternion and every array, so the replay does not share them with the live
         * binding.
         */
        private static Binding freeze(Binding value) {
            return new Binding(value.id, value.u, value.v, value.along, value.down, value.out,
                    new Quaternionf(value.restTurn), value.allowed.clone(),
                    value.margin.clone(), value.legAllowed.clone(), value.legMargin.clone(),
                    copyNullable(value.placeOut), copyNullable(value.pointOut));
        }

        /**
         * Per-binding GPU save: generation, frozen replay, description, and a preparation filled
         * on first use.
         */
        private static final class SavedBinding {
            final int generation;
            final Binding replay;
            final GarmentGpuSkinLease.Binding input;
            GarmentGpuSkinLease.Prepared prepared;

            SavedBinding(int generation, Binding replay, GarmentGpuSkinLease.Binding input) {
                this.generation = generation;
                this.replay = replay;
                this.input = input;
            }
        }

        private record RestBinding(int generation, Binding replay,
                                   GarmentGpuSkinLease.Binding input) {
            /**
             * A new description built from the same components.
             */
            GarmentGpuSkinLease.Binding descriptor() {
                return new GarmentGpuSkinLease.Binding(input.id(), input.u(), input.v(),
                        input.along(), input.down(), input.out(), input.restTurn(),
                        input.allowed(), input.margin(), input.legAllowed(), input.legMargin(),
                        input.placeOut(), input.pointOut());
            }
        }

        /** The skinning constants handed to the GPU path. */
        private static final class GpuRules {
            /**
             * The arm and push constants of this class, with the arm frame ordinals, as the GPU
             * path's rules.
             */
            static final GarmentGpuSkinLease.RenderRules VALUE = new GarmentGpuSkinLease.RenderRules(
                    ARM_FROM, ARM_BLEND, ARM_FOLLOW_TURN, SKIN_PUSH_FULL,
                    SKIN_PUSH_NONE, LEGS_MOVING, RAY_PUSH_FULL, RAY_PUSH_NONE,
                    RAY_GROW_EPSILON, RAY_DIRECTION_EPSILON, SKIN_BASIS_EPSILON,
                    ARM_ANGLE_EPSILON, HairColliders.Frame.RIGHT_ARM.ordinal(),
                    HairColliders.Frame.LEFT_ARM.ordinal());
        }

        /**
         * restTurn goes out as four floats, and the int masks as boxed lists.
         */
        private static GarmentGpuSkinLease.Binding describe(Binding value) {
            return new GarmentGpuSkinLease.Binding(value.id, value.u, value.v, value.along, value.down, value.out,
                    words(new float[]{ value.restTurn.x, value.restTurn.y, value.restTurn.z, value.restTurn.w }),
                    Arrays.stream(value.allowed).boxed().toList(), words(value.margin),
                    Arrays.stream(value.legAllowed).boxed().toList(), words(value.legMargin),
                    wordsNullable(value.placeOut), wordsNullable(value.pointOut));
        }

        private static GarmentGpuSkinLease.Words words(float[] values) {
            return new GarmentGpuSkinLease.Words(values);
        }

        /** Four floats per entry: a presence flag, then the vector (zeros when absent). */
        private static GarmentGpuSkinLease.Words wordsNullable(Vector3f[] values) {
            // Four floats per entry; entries left null stay all zero. [null, (1, 2, 3)] becomes
            // 0,0,0,0, 1,1,2,3.
            float[] result = new float[values.length * 4];
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    int k = i * 4;
                    result[k] = 1f;
                    result[k + 1] = values[i].x;
                    result[k + 2] = values[i].y;
                    result[k + 3] = values[i].z;
                }
            }
            return words(result);
        }

        /**
         * Keeps nulls where the source has them.
         */
        private static Vector3f[] copyNullable(Vector3f[] values) {
            Vector3f[] result = new Vector3f[values.length];
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) result[i] = new Vector3f(values[i]);
            }
            return result;
        }

        /**
         * Three floats per vector, in order.
         */
        private static GarmentGpuSkinLease.Words describe(Vector3f[] values) {
            float[] result = new float[values.length * 3];
            for (int i = 0; i < values.length; i++) {
                result[i * 3] = values[i].x;
                result[i * 3 + 1] = values[i].y;
                result[i * 3 + 2] = values[i].z;
            }
            return words(result);
        }

        /** Copy of a skin's state for deferred evaluation, plus its GPU description. */
        private static final class Frozen {
            /**
             * Deep copies of the skin's lattice, tangents, frames, bounds, boxes and pivots.
             */
            final Vector3f[] now;
            final Vector3f[][] nowFrame;
            final Matrix4f[][] frames;
            final float[][] bounds;
            final List<HairColliders.Box> boxes;
            final Vector3f[] pivots;
            final GarmentGpuSkinLease.State state;
            final int rightArm;
            final int leftArm;
            // Open-addressed table of prepared shoulders; entries hold list index + 1, 0 is empty.
            private int[] shoulderArms;
            /**
             * Keys and entries of the shoulder table, all sized to its power-of-two capacity.
             */
            private int[] shoulderShares;
            private int[] shoulderModes;
            private int[] shoulderEntries;
            /**
             * Prepared shoulders in insertion order; the table entries index into it.
             */
            private final List<GarmentGpuSkinLease.Prepared> shoulders = new ArrayList<>();

            /**
             * Copies every array of the skin and packs the GPU words alongside.
             */
            Frozen(Skin skin) {
                GarmentCloth cloth = skin.cloth;
                now = copyNullable(skin.now);
                nowFrame = new Vector3f[skin.nowFrame.length][];
                for (int i = 0; i < nowFrame.length; i++) nowFrame[i] = copyNullable(skin.nowFrame[i]);
                frames = new Matrix4f[skin.frames.length][];
                bounds = new float[skin.bounds.length][];
                List<HairColliders.Box> savedBoxes = new ArrayList<>();
                List<GarmentGpuSkinLease.Collider> colliders = new ArrayList<>();
                pivots = new Vector3f[cloth.boxes.size()];
                // 34 words per box: two 4x4 frames of 16 floats, each followed by its JOML
                // properties word.
                float[] frameWords = new float[frames.length * 34];
                float[] boundWords = new float[bounds.length * 6];
                // 9 arm words per box, filled only for arm boxes.
                float[] armWords = new float[frames.length * 9];
                int right = -1, left = -1;
                for (int b = 0; b < frames.length; b++) {
                    frames[b] = new Matrix4f[skin.frames[b].length];
                    for (int j = 0; j < frames[b].length; j++) {
                        frames[b][j] = new Matrix4f(skin.frames[b][j]);
                        frames[b][j].get(frameWords, b * 34 + j * 17);
                        frameWords[b * 34 + j * 17 + 16] = frames[b][j].properties();
                    }
                    bounds[b] = skin.bounds[b].clone();
                    System.arraycopy(bounds[b], 0, boundWords, b * 6, 6);
                    HairColliders.Box box = cloth.boxes.get(b);
                    if (box.frame() == HairColliders.Frame.RIGHT_ARM) right = b;
                    if (box.frame() == HairColliders.Frame.LEFT_ARM) left = b;
                    HairColliders.Box saved = new HairColliders.Box(new Vector3f(box.min()), new Vector3f(box.max()),
                            box.gear(), box.frame());
                    savedBoxes.add(saved);
                    pivots[b] = new Vector3f(box.frame().pivot);
                    colliders.add(new GarmentGpuSkinLease.Collider(new GarmentGpuTopology.Point(saved.min()),
                            new GarmentGpuTopology.Point(saved.max()), new GarmentGpuTopology.Point(pivots[b]),
                            box.frame().ordinal(), leg(box), arm(box)));
                    // Arm setup words come from the box-to-lattice frame.
                    if (arm(saved)) describeArmSetup(frames[b][1], armWords, b * 9);
                }
                boxes = List.copyOf(savedBoxes);
                rightArm = right;
                leftArm = left;
                // The packed description of this frozen state.
                state = new GarmentGpuSkinLease.State(cloth.columns, cloth.rows, cloth.spec.closed(), cloth.skirt,
                        cloth.spec.arms(), cloth.spec.pinY(), cloth.spec.tuning().armFollow(), skin.lift,
                        describe(now), describe(nowFrame[0]), describe(nowFrame[1]),
                        words(frameWords), words(boundWords), words(armWords), colliders, GpuRules.VALUE);
            }

            /**
             * Sixteen floats: origin, the three axes, then the turn.
             */
            GarmentGpuSkinLease.Prepared bound(SavedBinding saved) {
                Quaternionf turn = new Quaternionf();
                Basis basis = prepareBound(saved.replay, turn, now, nowFrame, state.columns(), state.rows(),
                        state.closed());
                float[] p = { basis.origin.x, basis.origin.y, basis.origin.z, basis.around.x, basis.around.y,
                        basis.around.z, basis.down.x, basis.down.y, basis.down.z, basis.out.x, basis.out.y, basis.out.z,
                        turn.x, turn.y, turn.z, turn.w };
                // Non-finite preparations are returned as refused instead of bound.
                if (!finite(p)) {
                    return GarmentGpuSkinLease.Prepared.refused(GarmentGpuSkinLease.Kind.BOUND, state, saved.input, -1,
                            0, 0, "Nonfinite original bound preparation");
                }
                return GarmentGpuSkinLease.Prepared.bound(state, saved.input, words(p));
            }

            /** Linear-probing slot for the key, or the empty slot where it would go. */
            private int shoulderSlot(int arm, int share, int mode, int capacity) {
                // Start slot from mixing the key, then linear probing. An empty slot has entry 0.
                int slot = (arm * 0x9E3779B9 ^ Integer.rotateLeft(share, 13) ^ mode * 0x85EBCA6B) & (capacity - 1);
                while (shoulderEntries[slot] != 0
                        && (shoulderArms[slot] != arm || shoulderShares[slot] != share || shoulderModes[slot] != mode))
                    slot = (slot + 1) & (capacity - 1);
                return slot;
            }

            GarmentGpuSkinLease.Prepared findShoulder(int arm, int share, int side, boolean early) {
                if (shoulderEntries == null) return null;
                // Mode packs the side in bit 0 and early in bit 1; an early right shoulder is 3.
                int slot = shoulderSlot(arm, share, side | (early ? 2 : 0), shoulderEntries.length);
                return shoulderEntries[slot] == 0 ? null : shoulders.get(shoulderEntries[slot] - 1);
            }

            GarmentGpuSkinLease.Prepared shoulder(int arm, int share, int side, boolean early) {
                GarmentGpuSkinLease.Prepared old = findShoulder(arm, share, side, early);
                if (old != null) return old;
                // The table starts at 2 and doubles when adding would pass half full: 2, then 4
                // for the second entry, then 8 for the third.
                int capacity = shoulderEntries == null ? 2 : shoulderEntries.length;
                // Doubling past int range throws instead of wrapping.
                if (shoulders.size() + 1 > capacity / 2) capacity = Math.multiplyExact(capacity, 2);
                if (shoulderEntries == null || capacity != shoulderEntries.length) {
                    shoulderArms = new int[capacity];
                    shoulderShares = new int[capacity];
                    shoulderModes = new int[capacity];
                    shoulderEntries = new int[capacity];
                    // On growth, every existing entry is reinserted into the new arrays.
                    for (int i = 0; i < shoulders.size(); i++) {
                        GarmentGpuSkinLease.Prepared p = shoulders.get(i);
                        int mode = p.side() | (p.mode() == GarmentGpuSkinLease.Prepared.Mode.EARLY ? 2 : 0);
                        int slot = shoulderSlot(p.arm(), p.rawShare(), mode, capacity);
                        shoulderArms[slot] = p.arm();
                        shoulderShares[slot] = p.rawShare();
                        shoulderModes[slot] = mode;
                        shoulderEntries[slot] = i + 1;
                    }
                }
                GarmentGpuSkinLease.Prepared prepared;
                // Early shoulders need no arm math.
                if (early) {
                    prepared = GarmentGpuSkinLease.Prepared.early(state, arm, share, side);
                } else {
                    Quaternionf turn = new Quaternionf();
                    Vector3f displacement = new Vector3f();
                    // The share is recovered from its raw bits.
                    prepareArm(frames[arm][1], pivots[arm], Float.intBitsToFloat(share), turn, displacement);
                    Vector3f pivot = pivots[arm];
                    // Turn, pivot and displacement, padded with six zeros to 16 floats.
                    float[] p = { turn.x, turn.y, turn.z, turn.w, pivot.x, pivot.y, pivot.z, displacement.x,
                            displacement.y, displacement.z, 0f, 0f, 0f, 0f, 0f, 0f };
                    prepared = finite(p) ? GarmentGpuSkinLease.Prepared.shoulder(state, arm, share, side, words(p))
                            : GarmentGpuSkinLease.Prepared.refused(GarmentGpuSkinLease.Kind.SHOULDER, state, null, arm,
                            share, side, "Nonfinite original shoulder preparation");
                }
                // Inserted at the slot the lookup would reach; the entry is the list index plus 1.
                int mode = side | (early ? 2 : 0);
                int slot = shoulderSlot(arm, share, mode, capacity);
                shoulderArms[slot] = arm;
                shoulderShares[slot] = share;
                shoulderModes[slot] = mode;
                shoulderEntries[slot] = shoulders.size() + 1;
                shoulders.add(prepared);
                return prepared;
            }

            /**
             * True only when every float is finite.
             */
            private static boolean finite(float[] words) {
                for (float word : words) {
                    if (!Float.isFinite(word)) return false;
                }
                return true;
            }

            /** Arm rotation, its angle, and the slerp-from-identity terms for it. */
            private static void describeArmSetup(Matrix4f frame, float[] words, int p) {
                // Words p to p+3 hold the turn and p+4 its angle. p+6 to p+8 hold the sine
                // squared, the inverse sine and the angle from atan2.
                Quaternionf full = frame.getNormalizedRotation(new Quaternionf());
                words[p] = full.x;
                words[p + 1] = full.y;
                words[p + 2] = full.z;
                words[p + 3] = full.w;
                words[p + 4] = 2f * (float) Math.acos(Math.clamp(Math.abs(full.w), 0f, 1f));
                // Dot product with the identity rotation.
                float cosine = org.joml.Math.fma(0f, full.x,
                        org.joml.Math.fma(0f, full.y, org.joml.Math.fma(0f, full.z, full.w)));
                // When the turn is within 1e-6 of identity, the three words after it are left as
                // they were, zero in a fresh array.
                words[p + 5] = cosine;
                float absoluteCosine = Math.abs(cosine);
                if (1f - absoluteCosine > 1e-6f) {
                    float sineSquared = 1f - absoluteCosine * absoluteCosine;
                    float inverseSine = org.joml.Math.invsqrt(sineSquared);
                    words[p + 6] = sineSquared;
                    words[p + 7] = inverseSine;
                    words[p + 8] = org.joml.Math.atan2(sineSquared * inverseSine, absoluteCosine);
                }
            }
        }
    }

    /**
     * Origin and three orthonormal axes of the lattice at one point.
     */
    private record Basis(Vector3f origin, Vector3f around, Vector3f down, Vector3f out) {}

    /** A model point tied to lattice coordinates {@code u, v} with an offset in the local basis. */
    private record Binding(
        int id,
        float u,
        float v,
        float along,
        float down,
        float out,
        Quaternionf restTurn,
        int[] allowed,
        float[] margin,
        int[] legAllowed,
        float[] legMargin,
        Vector3f[] placeOut,
        Vector3f[] pointOut
    ) {}

    /**
     * Bindings keyed by point value; the key is a copy, so a caller changing its vector does not
     * corrupt the map.
     */
    private final Map<Vector3f, Binding> bindings = new HashMap<>();
    /**
     * The binding count at which all bindings are dropped and numbering restarts.
     */
    private static final int MAX_BINDINGS = 200_000;
    /**
     * Raised on each restart; Skins and saved GPU bindings compare it to tell whether their ids
     * are still valid.
     */
    private int bindingGeneration;
    /**
     * Limits on the count and logical bytes of cached GPU rest bindings.
     */
    private static final int MAX_GPU_REST_BINDINGS = 1024;
    private static final long MAX_GPU_REST_BINDING_LOGICAL_BYTES = 256L * 1024L;
    /**
     * GPU rest bindings keyed by binding identity.
     */
    private Map<Binding, Skin.RestBinding> gpuRestBindings;
    private long gpuRestBindingLogicalBytes;
    private static final float SKIN_BASIS_EPSILON = 1e-10f;
    /**
     * Largest leg margin for the point itself.
     */
    private static final float LEG_SKIN_MARGIN = 0.00625f;
    /**
     * Soft pushes up to 0.025 are applied in full; beyond that they fade, reaching zero at 0.05,
     * scaled by limb motion.
     */
    private static final float SKIN_PUSH_FULL = 0.025f;
    private static final float SKIN_PUSH_NONE = 0.05f;
    /**
     * Shape motion at which limb pushes fade fully.
     */
    private static final float LEGS_MOVING = 0.5f;
    /**
     * Ray pushes up to 0.075 are applied in full, falling smoothly to none at 0.15.
     */
    private static final float RAY_PUSH_FULL = 0.075f;
    private static final float RAY_PUSH_NONE = 0.15f;
    /**
     * The ray box is grown slightly less than the margin, and ray components at or under 1e-6 are
     * ignored.
     */
    private static final float RAY_GROW_EPSILON = 6.25e-5f;
    private static final float RAY_DIRECTION_EPSILON = 1e-6f;

    /** Frozen copy and GPU description of a binding, cached within count and byte limits. */
    private Skin.RestBinding gpuRestBinding(Binding bound) {
        // A save from an older generation is rebuilt and its bytes taken out of the total.
        Skin.RestBinding saved = gpuRestBindings == null ? null : gpuRestBindings.get(bound);
        if (saved == null || saved.generation != bindingGeneration) {
            Binding replay = Skin.freeze(bound);
            GarmentGpuSkinLease.Binding input = Skin.describe(replay);
            if (saved != null) {
                gpuRestBindings.remove(bound);
                gpuRestBindingLogicalBytes -= saved.input.accountedBytes();
            }
            saved = new Skin.RestBinding(bindingGeneration, replay, input);
            // Example: with 4 boxes, 4 * (4 + 4 + 4 + 4 + 4 + 16 + 16) + 32 = 240 bytes.
            long bytes = 4L * (4L + bound.allowed.length + bound.margin.length + bound.legAllowed.length
                    + bound.legMargin.length + 4L * bound.placeOut.length + 4L * bound.pointOut.length) + 32L;
            // Over either limit, the new save is returned but not cached.
            if (gpuRestBindingCount() < MAX_GPU_REST_BINDINGS
                    && bytes <= MAX_GPU_REST_BINDING_LOGICAL_BYTES - gpuRestBindingLogicalBytes) {
                if (gpuRestBindings == null) gpuRestBindings = new IdentityHashMap<>();
                gpuRestBindings.put(bound, saved);
                gpuRestBindingLogicalBytes += bytes;
            }
        }
        return saved;
    }

    int gpuRestBindingCount() {
        return gpuRestBindings == null ? 0 : gpuRestBindings.size();
    }

    long gpuRestBindingLogicalBytes() {
        return gpuRestBindingLogicalBytes;
    }

    private Binding binding(Vector3f point) {
        // Repeated points reuse their binding and id.
        Binding bound = bindings.get(point);
        if (bound != null) return bound;
        // Fractional row.
        float v = Math.clamp((spec.pinY() - point.y) / spec.rowSpacing(), 0f, rows - 1f);
        // Skirts find the column by angle around the ring; other garments use the nearest point on
        // the ring.
        float u = skirt ? aroundByAngle(point, v) : around(point, v);
        // Rest frame from the reference lattice, so draped garments bind as if on the modelledOn
        // body.
        Basis restBasis = basis(reference, referenceFrame, u, v);
        // Point offset from the rest origin, later split along the three axes.
        Vector3f offset = new Vector3f(point).sub(restBasis.origin);
        // Inverse of the rest rotation; prepareBound multiplies it after the current rotation.
        Quaternionf restTurn = new Matrix3f(restBasis.around, restBasis.down, restBasis.out).getNormalizedRotation(new Quaternionf()).conjugate();
        Vector3f place = restBasis.origin;
        int[] allowed = new int[boxes.size()];
        float[] margin = new float[boxes.size()];
        for (int b = 0; b < boxes.size(); b++) {
            HairColliders.Box box = boxes.get(b);
            // Allowed faces come from the basis origin's position, not the point's.
            allowed[b] = faces(place, box.min(), box.max(), barred(b));
            // A skirt keeps only the one allowed face it is farthest outside.
            if (skirt) allowed[b] = farthestFace(place, box.min(), box.max(), allowed[b]);
            float[] gaps = {box.min().x - place.x, place.x - box.max().x, box.min().y - place.y, place.y - box.max().y, box.min().z - place.z, place.z - box.max().z};
            float gap = -Float.MAX_VALUE;
            for (int f = 0; f < 6; f++)
                if ((allowed[b] & 1 << f) != 0) gap = Math.max(gap, gaps[f]);
            // The margin is the basis origin's gap to the box on its allowed faces; arms get none.
            margin[b] = gap <= 0f || isArm(b)
                    ? 0f : Math.min(gap, spec.clearance() * .95f);
        }
        int[] legAllowed = new int[boxes.size()];
        float[] legMargin = new float[boxes.size()];
        for (int b = 0; b < boxes.size(); b++) {
            if (!isLeg(b)) continue;
            HairColliders.Box box = boxes.get(b);
            // Leg faces come from the point itself.
            legAllowed[b] = faces(point, box.min(), box.max(), barred(b));
            float[] gaps = {box.min().x - point.x, point.x - box.max().x, box.min().y - point.y,
                    point.y - box.max().y, box.min().z - point.z, point.z - box.max().z};
            float gap = -Float.MAX_VALUE;
            for (int f = 0; f < 6; f++)
                if ((legAllowed[b] & 1 << f) != 0) gap = Math.max(gap, gaps[f]);
            // Capped at LEG_SKIN_MARGIN: a point 0.01 outside gets 0.00625, and one inside gets 0.
            legMargin[b] = gap <= 0f ? 0f : Math.min(gap, LEG_SKIN_MARGIN);
        }
        if (bindings.size() > MAX_BINDINGS) {
            // Start over rather than grow without bound.
            bindings.clear();
            // The next binding gets id 0 again; older Skins see the new generation and stop
            // caching.
            bindingGeneration++;
            gpuRestBindings = null;
            gpuRestBindingLogicalBytes = 0L;
        }
        // Only leg slots are filled: the horizontal direction out of each leg for the origin and
        // for the point.
        Vector3f[] placeOut = new Vector3f[boxes.size()];
        Vector3f[] pointOut = new Vector3f[boxes.size()];
        for (int b = 0; b < boxes.size(); b++)
            if (isLeg(b)) {
                placeOut[b] = outOfLeg(place, boxes.get(b));
                pointOut[b] = outOfLeg(point, boxes.get(b));
                // On a skirt, the margins become the largest axis gap outside the leg, capped as
                // usual.
                if (skirt) {
                    margin[b] = Math.min(outside(place, boxes.get(b)), spec.clearance() * .95f);
                    legMargin[b] = Math.min(outside(point, boxes.get(b)), LEG_SKIN_MARGIN);
                }
            }
        if (spec.legClear()) for (int b = 0; b < boxes.size(); b++) if (isLeg(b)) {
            // Above the hips the legs do not push the skin.
            if (place.y > HIP_Y) margin[b] = 0f;
            // With legClear, origins or points above the hips get no leg margin.
            if (point.y > HIP_Y) legMargin[b] = 0f;
        }
        // Ids count up from the map size, so they stay dense for the Skin cache arrays.
        bound = new Binding(bindings.size(), u, v, offset.dot(restBasis.around), offset.dot(restBasis.down), offset.dot(restBasis.out), restTurn, allowed, margin, legAllowed, legMargin, placeOut, pointOut);
        bindings.put(new Vector3f(point), bound);
        return bound;
    }

    /**
     * Uses this cloth's columns, rows and closure.
     */
    private Basis basis(Vector3f[] lattice, Vector3f[][] frame, float u, float v) {
        return basis(lattice, frame, u, v, columns, rows, spec.closed());
    }

    /** Bilinear origin and orthonormal frame of the lattice at {@code (u, v)}. */
    private static Basis basis(Vector3f[] lattice, Vector3f[][] frame, float u, float v, int columns, int rows, boolean closed) {
        // Cell indices. On an open ring the last cell starts at columns - 2. Example with 8
        // columns: u 7.3 closed gives c0 7, c1 0, fu 0.3; open gives c0 6 and fu clamped to 1.
        int c0 = Math.min((int) Math.floor(u), closed ? columns - 1 : columns - 2);
        int c1 = (c0 + 1) % columns, r0 = Math.min((int) Math.floor(v), rows - 2), r1 = r0 + 1;
        float fu = Math.clamp(u - c0, 0f, 1f), fv = Math.clamp(v - r0, 0f, 1f);
        int a = r0 * columns + c0, b = r0 * columns + c1, c = r1 * columns + c0, d = r1 * columns + c1;
        Vector3f o = blend(lattice, a, b, c, d, fu, fv), an = blend(frame[0], a, b, c, d, fu, fv), dn = blend(frame[1], a, b, c, d, fu, fv);
        // A degenerate column tangent falls back to straight down.
        if (dn.lengthSquared() < SKIN_BASIS_EPSILON) dn.set(0f, -1f, 0f);
        dn.normalize();
        // The row tangent is made perpendicular to down.
        an.sub(new Vector3f(dn).mul(an.dot(dn)));
        // Degenerate tangent: fall back to the horizontal tangent of the origin, then to +x.
        if (an.lengthSquared() < SKIN_BASIS_EPSILON) {
            // First fallback is the horizontal tangent around the axis at the origin; the second
            // is +x, each made perpendicular to down.
            an.set(-o.z, 0f, o.x).sub(new Vector3f(dn).mul(-o.z * dn.x + o.x * dn.z));
            if (an.lengthSquared() < SKIN_BASIS_EPSILON) an.set(1f, 0f, 0f).sub(new Vector3f(dn).mul(dn.x));
        }
        an.normalize();
        // out is around crossed with down.
        return new Basis(o, an, dn, new Vector3f(an).cross(dn).normalize());
    }

    /**
     * Lerps along u on the upper and lower rows, then lerps those along v.
     */
    private static Vector3f blend(Vector3f[] values, int a, int b, int c, int d, float fu, float fv) {
        Vector3f top = new Vector3f(values[a]).lerp(values[b], fu);
        return top.lerp(new Vector3f(values[c]).lerp(values[d], fu), fv);
    }

    /** Fractional column of the nearest point on the reference ring at row {@code v}, in the horizontal plane. */
    private float around(Vector3f point, float v) {
        // Ring at row v, blended between its two rows, in x and z only.
        int r0 = Math.min((int) Math.floor(v), rows - 2);
        float fv = Math.clamp(v - r0, 0f, 1f);
        // An open ring has one fewer segment, so no span joins its ends.
        int segments = spec.closed() ? columns : columns - 1;
        float best = Float.MAX_VALUE, u = 0f;
        for (int column = 0; column < segments; column++) {
            int next = (column + 1) % columns;
            Vector3f a = reference[index(r0, column)], b = reference[index(r0, next)];
            float ax = a.x + (reference[index(r0 + 1, column)].x - a.x) * fv;
            float az = a.z + (reference[index(r0 + 1, column)].z - a.z) * fv;
            float bx = b.x + (reference[index(r0 + 1, next)].x - b.x) * fv;
            float bz = b.z + (reference[index(r0 + 1, next)].z - b.z) * fv;
            float ex = bx - ax, ez = bz - az, span = ex * ex + ez * ez;
            // Projection onto the segment, clamped to its ends.
            float t = span < 1e-12f ? 0f : Math.clamp(((point.x - ax) * ex + (point.z - az) * ez) / span, 0f, 1f);
            float dx = ax + ex * t - point.x, dz = az + ez * t - point.z, distance = dx * dx + dz * dz;
            if (distance < best) {
                best = distance;
                // The fractional column is the segment index plus the fraction along it.
                u = column + t;
            }
        }
        return u;
    }

    /** Fractional column by angle around the ring's centroid; falls back to {@link #around}. */
    private float aroundByAngle(Vector3f point, float v) {
        // Ring positions at row v and their centroid.
        int r0 = Math.min((int) Math.floor(v), rows - 2);
        float fv = Math.clamp(v - r0, 0f, 1f);
        float[] ax = new float[columns], az = new float[columns];
        float cx = 0f, cz = 0f;
        for (int column = 0; column < columns; column++) {
            Vector3f a = reference[index(r0, column)], b = reference[index(r0 + 1, column)];
            ax[column] = a.x + (b.x - a.x) * fv;
            az[column] = a.z + (b.z - a.z) * fv;
            cx += ax[column];
            cz += az[column];
        }
        cx /= columns;
        cz /= columns;
        // The point's angle about the centroid.
        double angle = Math.atan2(point.z - cz, point.x - cx);
        for (int column = 0; column < columns; column++) {
            int next = (column + 1) % columns;
            double a0 = Math.atan2(az[column] - cz, ax[column] - cx);
            // Both angles are wrapped to plus or minus pi, so a span that crosses the seam still
            // compares correctly.
            double span = wrap(Math.atan2(az[next] - cz, ax[next] - cx) - a0), at = wrap(angle - a0);
            // The first segment whose angular span contains the point sets u.
            if (Math.abs(span) > 1e-9 && at / span >= 0 && at / span <= 1) return (float) (column + at / span);
        }
        // If no segment contains the angle, the nearest-point search is used.
        return around(point, v);
    }

    /**
     * Wraps an angle through atan2 of its sine and cosine.
     */
    private static double wrap(double a) { return Math.atan2(Math.sin(a), Math.cos(a)); }

    /** Keeps a skinned point off the legs by its own leg margins. */
    private static void keepOffLegs(Binding bound, Vector3f point, Matrix4f[][] frames, float[][] bounds, List<HairColliders.Box> boxes, boolean skirt, float shapeMotion) {
        // Only leg slots carry a leg margin, so only legs push here.
        Vector3f local = new Vector3f();
        for (int b = 0; b < boxes.size(); b++) {
            float[] e = bounds[b];
            if (bound.legMargin[b] <= 0f || point.x < e[0] || point.y < e[1] || point.z < e[2]
                    || point.x > e[3] || point.y > e[4] || point.z > e[5]) continue;
            // Skirts push along the stored ray out of the leg; other garments push through the
            // allowed faces.
            if (skirt) rayPush(point, b, bound.legMargin[b], bound.pointOut[b], frames, local, boxes);
            else softPush(point, b, bound.legMargin[b], bound.legAllowed[b], frames, local, boxes, shapeMotion);
        }
    }

    /** Pushes a point out of a box; for limbs, deep pushes fade out while the shape is moving. */
    private static void softPush(Vector3f point, int b, float margin, int allowed, Matrix4f[][] frames, Vector3f local, List<HairColliders.Box> boxes, float shapeMotion) {
        // The point is pushed in box space, and its move is then scaled.
        HairColliders.Box box = boxes.get(b);
        frames[b][0].transformPosition(point, local);
        float x = local.x, y = local.y, z = local.z;
        if (!pushOut(local, box.min(), box.max(), margin, allowed)) return;
        float depth = (float) Math.sqrt((local.x - x) * (local.x - x)
                + (local.y - y) * (local.y - y) + (local.z - z) * (local.z - z));
        // Boxes other than limbs never fade. Limbs fade fully once shape motion reaches
        // LEGS_MOVING.
        float fade = !leg(box) && !arm(box) ? 0f : Math.clamp(shapeMotion / LEGS_MOVING, 0f, 1f);
        // Example: shape motion 0.25 gives fade 0.5, and a depth of 0.0375 gives keep 0.5, so 1 -
        // 0.5 * 0.5 = 0.75 of the push is kept.
        float keep = depth <= SKIN_PUSH_FULL ? 1f
                : Math.max(0f, (SKIN_PUSH_NONE - depth) / (SKIN_PUSH_NONE - SKIN_PUSH_FULL));
        keep = 1f - fade * (1f - keep);
        local.set(x + (local.x - x) * keep, y + (local.y - y) * keep, z + (local.z - z) * keep);
        frames[b][1].transformPosition(local, point);
    }

    /** Pushes a basis origin out of the boxes; on a skirt only the legs push, along the ray out of the leg. */
    private static Vector3f keepOut(Binding bound, Vector3f place, Matrix4f[][] frames, float[][] bounds, List<HairColliders.Box> boxes, boolean skirt, float shapeMotion) {
        // Any slot with a margin pushes the origin. On a skirt only leg boxes act, along their
        // stored ray.
        Vector3f local = new Vector3f();
        for (int b = 0; b < boxes.size(); b++) {
            float[] e = bounds[b];
            if (bound.margin[b] <= 0f || place.x < e[0] || place.y < e[1] || place.z < e[2]
                    || place.x > e[3] || place.y > e[4] || place.z > e[5]) continue;
            if (skirt) {
                if (leg(boxes.get(b))) rayPush(place, b, bound.margin[b], bound.placeOut[b], frames, local, boxes);
            } else softPush(place, b, bound.margin[b], bound.allowed[b], frames, local, boxes, shapeMotion);
        }
        return place;
    }

    /**
     * Smoothstep, clamped to the 0 to 1 range.
     */
    private static float smooth(float t) {
        t = Math.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** The allowed face the point lies farthest outside of. */
    private static int farthestFace(Vector3f place, Vector3f min, Vector3f max, int allowed) {
        // The largest gap among the allowed faces.
        float[] gaps = {min.x - place.x, place.x - max.x, min.y - place.y, place.y - max.y, min.z - place.z, place.z - max.z};
        int best = -1;
        for (int f = 0; f < 6; f++)
            if ((allowed & 1 << f) != 0 && (best < 0 || gaps[f] > gaps[best])) best = f;
        // With no allowed face, the mask is returned unchanged.
        return best < 0 ? allowed : 1 << best;
    }

    /** Whether any posed leg box contains a free rest node. */
    private boolean legsReachRest(Matrix4f[][] frames) {
        // Without frames, nothing reaches rest.
        if (frames == null) return false;
        Vector3f local = new Vector3f();
        // Zero margin: a free rest node counts only when strictly inside a bare leg box.
        float margin = 0f;
        for (int b = 0; b < boxes.size(); b++) {
            if (!isLeg(b)) continue;
            HairColliders.Box box = boxes.get(b);
            for (int i = columns; i < rest.length; i++) {
                frames[b][0].transformPosition(rest[i], local);
                if (local.x > box.min().x - margin && local.x < box.max().x + margin && local.y > box.min().y - margin && local.y < box.max().y + margin && local.z > box.min().z - margin && local.z < box.max().z + margin)
                    return true;
            }
        }
        return false;
    }

    /** Largest axis gap of a point outside the box, zero inside it. */
    private static float outside(Vector3f p, HairColliders.Box box) {
        // The largest axis gap outside the box; zero or less inside becomes 0.
        float dx = Math.max(box.min().x - p.x, p.x - box.max().x);
        float dy = Math.max(box.min().y - p.y, p.y - box.max().y);
        float dz = Math.max(box.min().z - p.z, p.z - box.max().z);
        return Math.max(0f, Math.max(dx, Math.max(dy, dz)));
    }

    /** Horizontal direction from the leg box's vertical axis to the point. */
    private static Vector3f outOfLeg(Vector3f point, HairColliders.Box box) {
        // Away from the leg box's vertical centre line; a point on that line goes toward -z.
        float cx = (box.min().x + box.max().x) / 2f, cz = (box.min().z + box.max().z) / 2f;
        Vector3f out = new Vector3f(point.x - cx, 0f, point.z - cz);
        return out.lengthSquared() < 1e-12f ? new Vector3f(0f, 0f, -1f) : out.normalize();
    }

    /** Pushes a point inside the grown box along {@code out} to the box surface; long pushes fade out. */
    private static void rayPush(Vector3f point, int b, float margin, Vector3f out, Matrix4f[][] frames, Vector3f local, List<HairColliders.Box> boxes) {
        // A slot without a stored ray does not push.
        if (out == null) return;
        HairColliders.Box box = boxes.get(b);
        frames[b][0].transformPosition(point, local);
        float[] p = {local.x, local.y, local.z};
        float grow = Math.max(0f, margin - RAY_GROW_EPSILON);
        float[] lo = {box.min().x - grow, box.min().y - grow, box.min().z - grow};
        float[] hi = {box.max().x + grow, box.max().y + grow, box.max().z + grow};
        // Only a point strictly inside the grown box is pushed.
        for (int k = 0; k < 3; k++) if (p[k] <= lo[k] || p[k] >= hi[k]) return;
        float[] d = {out.x, out.y, out.z};
        float t = Float.MAX_VALUE;
        // Distance along the ray to the first exit face; tiny ray components are skipped.
        for (int k = 0; k < 3; k++) {
            if (!(Math.abs(d[k]) > RAY_DIRECTION_EPSILON)) continue;
            t = Math.min(t, ((d[k] > 0f ? hi[k] : lo[k]) - p[k]) / d[k]);
        }
        // No usable exit leaves the point where it is.
        if (t == Float.MAX_VALUE || t <= 0f) return;
        float depth = Float.MAX_VALUE;
        for (int k = 0; k < 3; k++) {
            depth = Math.min(depth, Math.min(p[k] - lo[k], hi[k] - p[k]));
        }
        // The push is capped at twice the shallowest face depth.
        t = Math.min(t, 2f * depth);
        // Example: t 0.1125 is halfway between 0.075 and 0.15; smoothstep gives 0.5, so the point
        // moves 0.05625.
        float keep = t <= RAY_PUSH_FULL ? 1f
                : t >= RAY_PUSH_NONE ? 0f
                        : 1f - smooth((t - RAY_PUSH_FULL) / (RAY_PUSH_NONE - RAY_PUSH_FULL));
        t *= keep;
        local.add(out.x * t, out.y * t, out.z * t);
        frames[b][1].transformPosition(local, point);
    }

}
