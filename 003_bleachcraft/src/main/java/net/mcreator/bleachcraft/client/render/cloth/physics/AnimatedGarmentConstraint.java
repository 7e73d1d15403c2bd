/*
 * Drives a garment's Verlet points through one simulation step so that the points follow an
 * animated pose while staying clear of body boxes. prepare turns the previous and new pose into
 * per-point start and end targets, per-point travel allowances, edge rest lengths and swept box
 * colliders, all relative to a simulation origin. The simulation then calls updateBefore, then
 * preSubStep and subStep with a rising alpha, then updateAfter. Across these calls, locked points
 * are pinned to the interpolated target, free points are clamped into their envelope, and
 * triangles and points are pushed out of the boxes. updateAfter runs validateFrame, which sets
 * ready and a diagnostic string that callers read back, together with contact and timing counters.
 */
package net.mcreator.bleachcraft.client.render.cloth.physics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.diebuddies.physics.verlet.VerletHelper;
import net.diebuddies.physics.verlet.VerletPoint;
import net.diebuddies.physics.verlet.VerletSimulation;
import net.diebuddies.physics.verlet.constraints.VerletConstraint;
import net.mcreator.bleachcraft.client.render.cloth.ClothContactGeometry;
import net.mcreator.bleachcraft.client.render.cloth.ClothContactManifold;
import net.mcreator.bleachcraft.client.render.cloth.ClothPose;
import net.mcreator.bleachcraft.client.render.cloth.ClothPose.BodyBox;
import net.mcreator.bleachcraft.client.render.cloth.ClothProfile;
import net.mcreator.bleachcraft.client.render.cloth.ClothProfile.Binding;
import net.mcreator.bleachcraft.client.render.cloth.ClothProfile.Edge;
import net.mcreator.bleachcraft.client.render.cloth.ClothProfile.Face;
import net.mcreator.bleachcraft.client.render.cloth.ClothProfile.Vertex;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

final class AnimatedGarmentConstraint implements VerletConstraint {
    /**
     * Tolerance added to each travel allowance when validateFrame and readyFor check the distance
     * to the target, so a point resting exactly on its envelope still passes.
     */
    private static final double CONTACT_CLEARANCE = 2e-6;
    /**
     * Per-step budget of contact nodes for ClothContactManifold.solve. updateBefore resets it, and
     * every triangle solve subtracts the nodes that solve visited.
     */
    private static final int CONTACT_NODES_PER_STEP = 65_536;
    private final ClothProfile profile;
    private final List<VerletPoint> points;
    /**
     * startTargets, endTargets and travel are indexed like points and profile.vertices(), which
     * the constructor assumes to be the same length and order.
     */
    private final Vector3d[] startTargets;
    private final Vector3d[] endTargets;
    /**
     * Envelope radius per point: the vertex maxDistance scaled by the largest axis scale of its
     * binding transform in the new pose.
     */
    private final double[] travel;
    private final List<Collider> colliders = new ArrayList<>();
    private final VerletHelper collisionHelper = new VerletHelper();
    private final Vector3d target = new Vector3d();
    private final Vector3d previous = new Vector3d();
    /**
     * Scratch vectors shared by most helpers; each helper overwrites them, so a value left in
     * local or aLocal is only valid until the next helper call.
     */
    private final Vector3d local = new Vector3d(), aLocal = new Vector3d(), bLocal = new Vector3d(), cLocal = new Vector3d();
    private final ClothContactManifold.Workspace contactWorkspace = new ClothContactManifold.Workspace();
    private final ClothContactManifold.Result contactResult = new ClothContactManifold.Result();
    /**
     * One entry per collider, in collider order. Each entry is the collider's own contactBox, so
     * Collider.interpolate updates what the contact solver sees in place.
     */
    private ClothContactManifold.Box[] contactBoxes = new ClothContactManifold.Box[0];
    /**
     * The pose and baseline from the last prepare or seedBaseline; the next prepare uses them as
     * the alpha 0 end of the interpolation.
     */
    private ClothPose previousPose;
    private float[] previousBaseline;
    private final double[] restLengths;
    private double rootScale = 1;
    private boolean ready;
    private int remainingContactNodes;
    /**
     * Running totals across steps, updated in updateAfter and exposed through the getters.
     */
    private volatile long contactNodes;
    private volatile long contactBudgetExhaustions;
    private long solverStartedNanos;
    private long solverNanos;
    private String diagnostic = "fitting garment";

    AnimatedGarmentConstraint(ClothProfile profile, List<VerletPoint> points, ClothPose pose,
            Vector3d origin) {
        this.profile = profile;
        this.points = points;
        this.previousPose = pose;
        this.startTargets = new Vector3d[points.size()];
        this.endTargets = new Vector3d[points.size()];
        this.travel = new double[points.size()];
        this.restLengths = new double[profile.edges().size()];
        for (int i = 0; i < points.size(); i++) {
            startTargets[i] = new Vector3d();
            endTargets[i] = new Vector3d();
            points.get(i).locked = profile.vertices().get(i).maxDistance() == 0;
        }
        // previousPose equals pose and previousBaseline is still null here, so the first start and
        // end targets coincide and nothing is swept.
        prepare(pose, origin, skinnedBaseline(profile, pose));
    }

    void prepare(ClothPose pose, Vector3d origin) {
        prepare(pose, origin, skinnedBaseline(profile, pose));
    }

    /**
     * Replaces the interpolation start used by the next prepare. The array is cloned, so later
     * edits to the caller's array do not shift the start targets.
     */
    void seedBaseline(ClothPose pose, float[] baseline) {
        previousPose = pose;
        previousBaseline = baseline.clone();
    }

    /**
     * Rebuilds the target envelope, rest lengths and colliders for a new pose.
     * Point positions are left untouched, so existing secondary motion carries
     * over.
     */
    void prepare(ClothPose pose, Vector3d origin, float[] baseline) {
        // Baseline is flat x,y,z per vertex; ten points need thirty floats.
        if (baseline.length != points.size() * 3) {
            throw new IllegalArgumentException("Incomplete fitted baseline");
        }
        final Matrix4d startRoot = new Matrix4d(previousPose.modelToSimulation());
        final Matrix4d endRoot = new Matrix4d(pose.modelToSimulation());
        // Both root transforms have the origin taken off their translation, so start and end
        // targets share the simulation frame of the points.
        relativeTo(startRoot, origin);
        relativeTo(endRoot, origin);
        final Map<Binding, Matrix4d> endBones = bindingTransforms(pose, origin);
        for (int i = 0; i < points.size(); i++) {
            Vertex vertex = profile.vertices().get(i);
            Matrix4d end = endBones.get(vertex.binding());
            int offset = i * 3;
            // With no earlier baseline the start targets use the new baseline, so the whole step
            // has no target motion.
            float[] start = previousBaseline == null ? baseline : previousBaseline;
            startRoot.transformPosition(startTargets[i].set(start[offset], start[offset + 1], start[offset + 2]));
            endRoot.transformPosition(endTargets[i].set(baseline[offset], baseline[offset + 1], baseline[offset + 2]));
            if (!startTargets[i].isFinite() || !endTargets[i].isFinite()) {
                throw new IllegalArgumentException("Invalid fitted cloth target");
            }
            end.getScale(local);
            // Example: maxDistance 0.1 on a binding scaled (1, 2, 1) gives travel 0.2. A
            // maxDistance of 0 gives travel 0, which matches the locked points.
            travel[i] = vertex.maxDistance() * Math.max(local.x, Math.max(local.y, local.z));
        }
        final Matrix4d root = new Matrix4d(pose.modelToSimulation());
        root.getScale(local);
        // rootScale widens the stretch tolerance in validateFrame. Removing the origin only
        // changes translation, so the un-shifted root is enough here.
        rootScale = Math.max(local.x, Math.max(local.y, local.z));
        for (int i = 0; i < restLengths.length; i++) {
            Edge edge = profile.edges().get(i);
            Vertex a = profile.vertices().get(edge.a());
            Vertex b = profile.vertices().get(edge.b());
            // An edge inside one binding takes that bone's transform, and an edge spanning two
            // bindings takes the root. transformDirection ignores translation, so the result is
            // the model-space edge length under that transform's rotation and scale.
            Matrix4d transform = a.binding().equals(b.binding()) ? endBones.get(a.binding()) : root;
            restLengths[i] = transform.transformDirection(local.set(a.x() - b.x(), a.y() - b.y(), a.z() - b.z())).length();
        }
        colliders.clear();
        List<BodyBox> previousBoxes = previousPose.boxes();
        List<BodyBox> currentBoxes = pose.boxes();
        for (int i = 0; i < currentBoxes.size(); i++) {
            BodyBox box = currentBoxes.get(i);
            Matrix4d end = boxTransform(pose, box, origin);
            // When the box count differs from the previous pose, boxes cannot be matched by index.
            // Start is then a copy of end, which makes the collider stationary.
            Matrix4d start = previousBoxes.size() == currentBoxes.size()
                ? boxTransform(previousPose, previousBoxes.get(i), origin)
                : new Matrix4d(end);
            colliders.add(new Collider(box, start, end, profile.collisionMargin()));
        }
        contactBoxes = colliders.stream().map(collider -> collider.contactBox)
            .toArray(ClothContactManifold.Box[]::new);
        // The new pose becomes the next start, and ready is cleared so no frame counts as valid
        // until updateAfter validates it.
        previousPose = pose;
        previousBaseline = baseline.clone();
        ready = false;
    }

    @Override
    public void updateBefore(double dt, VerletSimulation simulation) {
        solverStartedNanos = System.nanoTime();
        solverNanos = 0L;
        // Refilling the budget here limits contact work to CONTACT_NODES_PER_STEP for each whole
        // step, shared by all substeps and the final passes.
        remainingContactNodes = CONTACT_NODES_PER_STEP;
        for (int i = 0; i < points.size(); i++) {
            VerletPoint point = points.get(i);
            if (point.softRestriction != null) {
                // Points with a soft restriction get the end-of-step target, not an interpolated
                // one.
                point.softRestriction.set(endTargets[i]);
            }
        }
    }

    @Override
    public void preSubStep(double alpha, VerletSimulation simulation) {
        for (int i = 0; i < points.size(); i++) {
            VerletPoint point = points.get(i);
            if (point.locked) {
                // lerp writes straight into position. Matching prevPosition gives the locked point
                // zero velocity at this substep.
                startTargets[i].lerp(endTargets[i], alpha, point.position);
                point.prevPosition.set(point.position);
            }
        }
        // Colliders move to the same alpha as the targets, so contact in subStep tests against the
        // body where it is at this substep.
        for (Collider collider : colliders) collider.interpolate(alpha);
    }

    @Override
    public void subStep(double alpha, VerletSimulation simulation) {
        for (int i = 0; i < points.size(); i++) {
            VerletPoint point = points.get(i);
            startTargets[i].lerp(endTargets[i], alpha, target);
            if (point.locked) {
                point.position.set(target);
                point.prevPosition.set(target);
            } else {
                // Free points are clamped to a sphere of radius travel around the interpolated
                // target. Locked points were handled above.
                constrainToEnvelope(point, travel[i]);
            }
        }
        // Triangle contact runs on the envelope-constrained positions, then
        // any point still inside a box is pushed out.
        projectTriangles();
        projectPoints();
    }

    /**
     * Pushes free points out of the colliders, up to eight passes. The previous
     * position is shifted by the same amount, so the correction carries over
     * as velocity.
     */
    private boolean projectPoints() {
        boolean any = false;
        // Each pass walks every free point against every collider. The loop ends early after a
        // pass that moved nothing, with at most eight passes.
        for (int pass = 0; pass < 8; pass++) {
            boolean touched = false;
            for (VerletPoint point : points) {
                for (Collider collider : colliders) {
                    if (point.locked) continue;
                    collider.simulationToBox.transformPosition(local.set(point.position));
                    if (!collider.inside(local)) continue;
                    previous.set(point.position);
                    // When the helper reports a move, local holds the corrected box-space
                    // position, which is mapped back into simulation space.
                    if (collisionHelper.movePointOutOfBox(local, collider.minX, collider.minY, collider.minZ,
                            collider.maxX, collider.maxY, collider.maxZ)) {
                        collider.boxToSimulation.transformPosition(local, point.position);
                        // Adding the same delta to prevPosition keeps position minus prevPosition
                        // unchanged, so the push does not alter the Verlet velocity.
                        point.prevPosition.add(local.set(point.position).sub(previous));
                        touched = true;
                    }
                }
            }
            any |= touched;
            if (!touched) break;
        }
        return any;
    }

    /**
     * Resolves triangle/box contact face by face until the per-step contact
     * budget runs out.
     */
    private boolean projectTriangles() {
        boolean touched = false;
        for (Face face : profile.faces()) {
            // Once the budget is spent, the remaining faces in profile order get no triangle
            // contact for the rest of the step; projectPoints still runs.
            if (remainingContactNodes <= 0) break;
            touched |= projectTriangle(face.a(), face.b(), face.c());
            // A face with c equal to d is a triangle. Otherwise it is a quad, split into triangles
            // (a, b, c) and (a, c, d), and the same split is used in every face loop here.
            if (face.c() != face.d()) touched |= projectTriangle(face.a(), face.c(), face.d());
        }
        return touched;
    }

    /**
     * Read-only test. The three corners are moved into the collider's box space and tested against
     * its margin-inflated bounds.
     */
    private boolean intersects(int a, int b, int c, Collider collider) {
        collider.simulationToBox.transformPosition(aLocal.set(points.get(a).position));
        collider.simulationToBox.transformPosition(bLocal.set(points.get(b).position));
        collider.simulationToBox.transformPosition(cLocal.set(points.get(c).position));
        return ClothContactGeometry.intersectsTriangle(aLocal, bLocal, cLocal,
                collider.minX, collider.minY, collider.minZ,
                collider.maxX, collider.maxY, collider.maxZ);
    }

    private boolean projectTriangle(int a, int b, int c) {
        if (remainingContactNodes <= 0) return false;
        // The solver gets the remaining budget and reports nodesVisited. A false result applies no
        // corner moves but still charges the visited nodes.
        boolean resolved = ClothContactManifold.solve(points.get(a).position, points.get(b).position,
                points.get(c).position, contactBoxes, contactBoxes.length, contactWorkspace, contactResult,
                remainingContactNodes);
        remainingContactNodes -= contactResult.nodesVisited;
        if (!resolved) return false;
        boolean changed = applyContact(points.get(a), contactResult.a);
        changed |= applyContact(points.get(b), contactResult.b);
        changed |= applyContact(points.get(c), contactResult.c);
        return changed;
    }

    /**
     * Moves shorter than 1e-12 (squared 1e-24) count as no change, so the pass loops can stop once
     * contact results settle.
     */
    private boolean applyContact(VerletPoint point, Vector3d resolved) {
        if (point.locked) return false;
        local.set(resolved).sub(point.position);
        if (local.lengthSquared() < 1e-24) return false;
        point.position.set(resolved);
        point.prevPosition.add(local);
        return true;
    }

    /**
     * Uses the colliders at their last interpolated pose, which is the end pose after updateAfter.
     * The 1e-7 inset treats points on the surface as outside.
     */
    private boolean insideCollider(Vector3d position) {
        for (Collider collider : colliders) {
            collider.simulationToBox.transformPosition(local.set(position));
            if (local.x > collider.minX + 1e-7 && local.x < collider.maxX - 1e-7
                    && local.y > collider.minY + 1e-7 && local.y < collider.maxY - 1e-7
                    && local.z > collider.minZ + 1e-7 && local.z < collider.maxZ - 1e-7) return true;
        }
        return false;
    }

    /**
     * Example: the target is at the origin, the point is 0.5 away and maxDistance is 0.2. The
     * offset is scaled by 0.4, leaving the point 0.2 away. prevPosition shifts by the same delta.
     */
    private void constrainToEnvelope(VerletPoint point, double maxDistance) {
        double distance = point.position.distance(target);
        if (distance > maxDistance) {
            previous.set(point.position);
            point.position.sub(target).mul(maxDistance / distance).add(target);
            point.prevPosition.add(local.set(point.position).sub(previous));
        }
    }

    @Override
    public void updateAfter(double dt, VerletSimulation simulation) {
        // Colliders and locked points are set to the exact end pose before the final passes and
        // validation, independent of the last substep alpha.
        for (Collider collider : colliders) collider.interpolate(1.0);
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).locked) {
                points.get(i).position.set(endTargets[i]);
                points.get(i).prevPosition.set(endTargets[i]);
            }
        }

        // Up to four passes toward an overlap-free state.
        for (int pass = 0; pass < 4; pass++) {
            boolean changed = projectTriangles();
            changed |= projectPoints();
            if (!changed) break;
        }
        // Non-finite positions throw instead of failing validation, so such results never reach
        // the next frame.
        for (VerletPoint point : points) {
            if (!point.position.isFinite() || !point.prevPosition.isFinite())
                throw new IllegalStateException("Invalid Physics Mod cloth result: " + profile.id());
        }
        ready = validateFrame();
        // Work is the budget minus what is left. An exhaustion is counted only when the remainder
        // is exactly zero.
        contactNodes += CONTACT_NODES_PER_STEP - remainingContactNodes;
        if (remainingContactNodes == 0) contactBudgetExhaustions++;
        // Clamped at zero so a nanoTime difference below zero never shows as negative time.
        solverNanos = Math.max(0L, System.nanoTime() - solverStartedNanos);
    }

    /**
     * Checks run in a fixed order: envelope, point inside a box, collapsed triangle, lost area,
     * triangle against box, edge stretch. The first failure sets diagnostic and returns false.
     */
    private boolean validateFrame() {
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).position.distance(endTargets[i]) > travel[i] + CONTACT_CLEARANCE) {
                diagnostic = "secondary motion exceeds authored allowance";
                return false;
            }
            if (insideCollider(points.get(i).position)) {
                diagnostic = "resolving body contact";
                return false;
            }
        }
        for (Face face : profile.faces()) {
            // Collapsed triangles are rejected before the area and contact checks.
            if (degenerate(face.a(), face.b(), face.c())
                    || (face.c() != face.d() && degenerate(face.a(), face.c(), face.d()))) {
                diagnostic = "resolving collapsed fabric";
                return false;
            }
            if (lostArea(face.a(), face.b(), face.c())
                    || (face.c() != face.d() && lostArea(face.a(), face.c(), face.d()))) {
                diagnostic = "garment surface lost area";
                return false;
            }
            for (Collider collider : colliders) {
                if (intersects(face.a(), face.b(), face.c(), collider)
                        || (face.c() != face.d() && intersects(face.a(), face.c(), face.d(), collider))) {
                    diagnostic = "resolving surface contact";
                    return false;
                }
            }
        }
        for (int i = 0; i < restLengths.length; i++) {
            Edge edge = profile.edges().get(i);
            // Example: rest length 0.1 with rootScale 1 allows up to 0.1 × 1.5 + 0.035 = 0.185.
            if (points.get(edge.a()).position.distance(points.get(edge.b()).position)
                    > restLengths[i] * 1.5 + .035 * rootScale) {
                diagnostic = "settling garment tension";
                return false;
            }
        }
        diagnostic = "ready";
        return true;
    }

    /**
     * Whether the last solver step produced a valid frame. Stays false after
     * prepare until the next solver step.
     */
    boolean ready() { return ready; }

    String diagnostic() {
        // The suffix appears only when the step ended with exactly zero budget left and the frame
        // did not validate.
        return diagnostic + (remainingContactNodes == 0 && !ready ? " (contact work limit)" : "");
    }
    long contactNodes() { return contactNodes; }
    long contactBudgetExhaustions() { return contactBudgetExhaustions; }
    long solverNanos() { return solverNanos; }

    /** The skinned model-space vertex positions for the given pose. */
    private static float[] skinnedBaseline(ClothProfile profile, ClothPose pose) {
        // Positions stay in model space, using only the binding deltas; prepare applies the root
        // transform and origin later.
        float[] positions = new float[profile.vertices().size() * 3];
        final Map<Binding, Matrix4f> transforms = pose.bindingDeltas(profile);
        final Vector3f point = new Vector3f();
        for (int i = 0; i < profile.vertices().size(); i++) {
            Vertex vertex = profile.vertices().get(i);
            transforms.get(vertex.binding()).transformPosition(point.set(vertex.x(), vertex.y(), vertex.z()));
            positions[i * 3] = point.x;
            positions[i * 3 + 1] = point.y;
            positions[i * 3 + 2] = point.z;
        }
        return positions;
    }

    /**
     * Checks whether the last validated frame also fits the given pose. If that pose has the same
     * geometry as the last prepared one, the stored result holds. Otherwise the points are tested
     * directly against that pose's targets and boxes, with no interpolation.
     */
    boolean readyFor(ClothPose pose, Vector3d origin) {
        if (!ready) return false;
        if (pose.sameGeometry(previousPose)) {
            diagnostic = "ready";
            return true;
        }

        // Compare against the binding-space targets of the given pose.
        final Map<Binding, Matrix4d> attachments = bindingTransforms(pose, origin);
        for (int i = 0; i < points.size(); i++) {
            Vertex vertex = profile.vertices().get(i);
            Matrix4d transform = attachments.get(vertex.binding());
            transform.transformPosition(target.set(vertex.x(), vertex.y(), vertex.z()));
            transform.getScale(local);
            double allowance = vertex.maxDistance() * Math.max(local.x, Math.max(local.y, local.z));
            if (points.get(i).position.distance(target) > allowance + CONTACT_CLEARANCE) {
                diagnostic = "awaiting current animation fit";
                return false;
            }
        }
        for (BodyBox box : pose.boxes()) {
            Matrix4d transform = boxTransform(pose, box, origin);
            // The start and end transforms are the same, so the collider is stationary.
            // interpolate(1.0) is still needed to fill simulationToBox before the inside test.
            Collider collider = new Collider(box, transform, transform, profile.collisionMargin());
            collider.interpolate(1.0);
            for (VerletPoint point : points) {
                collider.simulationToBox.transformPosition(local.set(point.position));
                if (collider.inside(local)) {
                    diagnostic = "awaiting current body clearance";
                    return false;
                }
            }
            for (Face face : profile.faces()) {
                if (intersects(face.a(), face.b(), face.c(), collider)
                        || (face.c() != face.d() && intersects(face.a(), face.c(), face.d(), collider))) {
                    diagnostic = "awaiting current surface clearance";
                    return false;
                }
            }
        }
        diagnostic = "ready";
        return true;
    }

    private boolean degenerate(int a, int b, int c) {
        aLocal.set(points.get(b).position).sub(points.get(a).position);
        bLocal.set(points.get(c).position).sub(points.get(a).position);
        // The squared cross-product length is four times the squared area, so the 1e-24 limit
        // flags triangles whose area is at most 5e-13. Non-finite values also count as degenerate.
        double areaSquared = aLocal.cross(bLocal, cLocal).lengthSquared();
        return !Double.isFinite(areaSquared) || areaSquared <= 1e-24;
    }

    private boolean lostArea(int a, int b, int c) {
        aLocal.set(points.get(b).position).sub(points.get(a).position);
        bLocal.set(points.get(c).position).sub(points.get(a).position);
        double area = aLocal.cross(bLocal, cLocal).lengthSquared();
        aLocal.set(endTargets[b]).sub(endTargets[a]);
        bLocal.set(endTargets[c]).sub(endTargets[a]);
        double reference = aLocal.cross(bLocal, cLocal).lengthSquared();
        // Squared values: true when less than a quarter of the target area is left.
        return !Double.isFinite(reference) || reference <= 1e-24
                || area < reference * .25 * .25;
    }

    /**
     * Builds a single vertex target from a caller-supplied root and that vertex's binding delta.
     * Unlike the instance helpers, it does not subtract an origin.
     */
    static Vector3d target(Vertex vertex, ClothPose pose, Matrix4d modelToSimulation) {
        Matrix4d transform = new Matrix4d(modelToSimulation).mul(new Matrix4d(pose.bindingDelta(vertex)));
        return transform.transformPosition(new Vector3d(vertex.x(), vertex.y(), vertex.z()));
    }

    /** Every binding transform of the pose, made relative to the simulation origin. */
    private Map<Binding, Matrix4d> bindingTransforms(ClothPose pose, Vector3d origin) {
        // Each binding delta is applied after the root, so a model-space vertex maps through delta
        // and then root, and the result is shifted by the origin.
        final Matrix4d modelToSimulation = new Matrix4d(pose.modelToSimulation());
        final Map<Binding, Matrix4d> transforms = new HashMap<>();
        pose.bindingDeltas(profile).forEach((name, delta) -> {
            Matrix4d transform = new Matrix4d(modelToSimulation).mul(new Matrix4d(delta));
            relativeTo(transform, origin);
            transforms.put(name, transform);
        });
        return transforms;
    }

    /**
     * Box space to model space, then model space to simulation space, with the translation made
     * relative to the origin.
     */
    private static Matrix4d boxTransform(ClothPose pose, BodyBox box, Vector3d origin) {
        Matrix4d transform = new Matrix4d(pose.modelToSimulation())
            .mul(new Matrix4d(box.boxToModel()));
        relativeTo(transform, origin);
        return transform;
    }

    private static void relativeTo(Matrix4d transform, Vector3d origin) {
        // m30 to m32 hold the translation in a JOML Matrix4d. Only these change, so rotation and
        // scale stay the same.
        transform.m30(transform.m30() - origin.x);
        transform.m31(transform.m31() - origin.y);
        transform.m32(transform.m32() - origin.z);
    }

    /**
     * A body box inflated by the collision margin, swept from a start transform to an end
     * transform. interpolate sets its current box-to-simulation transform, the inverse and the
     * shared contactBox.
     */
    private static final class Collider {
        private final Matrix4d start;
        private final Matrix4d end;
        private final Matrix4d boxToSimulation = new Matrix4d();
        private final Matrix4d simulationToBox = new Matrix4d();
        private final float minX, minY, minZ, maxX, maxY, maxZ;
        private final boolean stationary;
        private final ClothContactManifold.Box contactBox;

        private Collider(BodyBox box, Matrix4d start, Matrix4d end, float margin) {
            this.start = start;
            this.end = end;
            // Equal matrices make interpolate skip blending and always use end.
            this.stationary = start.equals(end);
            this.minX = box.minX() - margin;
            this.minY = box.minY() - margin;
            this.minZ = box.minZ() - margin;
            this.maxX = box.maxX() + margin;
            this.maxY = box.maxY() + margin;
            this.maxZ = box.maxZ() + margin;
            // Starts out at the end pose. Each interpolate call overwrites it with that alpha's
            // inverse.
            this.contactBox = new ClothContactManifold.Box(new Matrix4d(end).invert(),
                    minX, minY, minZ, maxX, maxY, maxZ);
        }

        private void interpolate(double alpha) {
            if (stationary || alpha >= 1.0) {
                boxToSimulation.set(end);
            } else if (alpha <= 0.0) {
                boxToSimulation.set(start);
            } else {
                // Blending goes through float matrices via ClothPose.interpolateMatrix, so
                // intermediate poses have float precision.
                boxToSimulation.set(ClothPose.interpolateMatrix(new Matrix4f(start),
                    new Matrix4f(end), (float) alpha));
            }
            // A near-singular blend falls back to end so that the inversion below has a
            // well-conditioned matrix to work on.
            if (Math.abs(boxToSimulation.determinant()) < 1e-8) boxToSimulation.set(end);
            boxToSimulation.invert(simulationToBox);
            contactBox.set(simulationToBox, minX, minY, minZ, maxX, maxY, maxZ);
        }

        /**
         * Strict interior test in box space with a 1e-7 inset, matching insideCollider.
         */
        private boolean inside(Vector3d p) {
            return p.x > minX + 1e-7 && p.x < maxX - 1e-7
                && p.y > minY + 1e-7 && p.y < maxY - 1e-7
                && p.z > minZ + 1e-7 && p.z < maxZ - 1e-7;
        }
    }
}
