/*
 * Pushes a small patch of cloth vertices out of boxes while every other vertex stays where it is.
 * solve checks its input and takes a seed triangle, either the one given or the one firstContact
 * finds. It builds a one-ring patch with preparePatch and runs search, and tries a two-ring patch
 * if that fails. search expands states that each add one chosen (guard triangle, box, plane)
 * triple; project turns those choices into positions through ClothHalfspaceProjection, score ranks
 * them, and validTerminal decides whether one is accepted. All working memory lives in instance
 * fields reused by every call, so calls on one instance must not overlap.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.Arrays;
import java.util.Objects;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Fixed-capacity solver that moves a small cloth patch out of one or more
 * frozen collider boxes.
 *
 * <p>The patch is the seed triangle's vertices grown by one vertex ring and,
 * if that does not succeed, by two rings; vertices outside the patch stay
 * fixed. A small best-first search over box planes projects the patch
 * vertices onto the selected half-spaces, smoothing the displacement over
 * neighboring patch vertices. A terminal state is accepted only if it is
 * finite, keeps its triangle areas and edge lengths within bounds, and
 * intersects none of the boxes. Self-intersections are not checked.</p>
 */
public final class ClothContactPatch {
    /**
     * Size caps: a patch is given up if it passes 48 vertices or 128 touching triangles. A state
     * holds at most 32 chosen triples, and at most 64 states are expanded in total across both
     * ring attempts.
     */
    public static final int MAX_VERTICES = 48;
    public static final int MAX_GUARD_TRIANGLES = 128;
    public static final int MAX_SELECTED_PAIRS = 32;
    public static final int MAX_EXPANDED_STATES = 64;

    /**
     * The frontier holds at most 8 states sorted by score. The two extra state slots hold the
     * state being expanded and one candidate being built.
     */
    private static final int BEAM_WIDTH = 8;
    /**
     * SHAPE_SWEEPS is the number of smoothing passes in project, and SHAPE_WEIGHT sets how hard a
     * vertex is pulled along by its neighbors' movement. PLANE_EPSILON is the slack allowed when
     * testing that a fixed vertex already lies inside a half-space.
     */
    private static final int SHAPE_SWEEPS = 4;
    private static final double SHAPE_WEIGHT = 4.0;
    private static final double PLANE_EPSILON = 1.0e-10;

    private final int vertexCount;
    /**
     * Triangle corners (ta, tb, tc) and edge endpoints (ea, eb) are indexed by triangle and edge
     * number. A quad face a,b,c,d is split into triangles (a,b,c) and (a,c,d).
     */
    private final int[] ta, tb, tc, ea, eb;
    /**
     * Areas measured on the profile coordinates. validTerminal multiplies them by scale squared.
     */
    private final double[] sourceAreas;
    private final int[][] incidentTriangles, incidentEdges;
    /**
     * localOfVertex maps a mesh vertex to its patch index, or -1 if the vertex is fixed. localIds
     * is the reverse map for the first localCount entries.
     */
    private final int[] localOfVertex, localIds = new int[MAX_VERTICES];
    /**
     * guardIds lists every triangle that touches the patch. The triangle values stored in State,
     * unresolvedTriangle and the argument of fixedCornersSatisfy are positions in this list, not
     * triangle numbers.
     */
    private final int[] guardIds = new int[MAX_GUARD_TRIANGLES], edgeIds;
    private final boolean[] triangleSeen, edgeSeen;
    private final double[] originalAreas = new double[MAX_GUARD_TRIANGLES];
    /**
     * originalLengths are the patch edge lengths at the moment the patch is built, and
     * maximumLengths are the caps checked by validTerminal and score.
     */
    private final double[] originalLengths, maximumLengths;
    /**
     * Patch vertex positions at patch build time, indexed by patch index. Both the movement cap
     * and score measure against these.
     */
    private final Vector3d[] original = vectors(MAX_VERTICES);
    private final State[] states = new State[BEAM_WIDTH + 2];
    private final boolean[] occupied = new boolean[states.length];
    private final int[] frontier = new int[BEAM_WIDTH];
    /**
     * Scratch space for up to 16 distinct plane normals and their offsets for one vertex in
     * projectVertex.
     */
    private final double[] nx = new double[16], ny = new double[nx.length], nz = new double[nx.length],
            offsets = new double[nx.length];
    private final ClothHalfspaceProjection.Workspace projectionWork = new ClothHalfspaceProjection.Workspace();
    private final ClothHalfspaceProjection.Result projection = new ClothHalfspaceProjection.Result();
    private final ClothContactManifold.Workspace contactWork = new ClothContactManifold.Workspace();
    private final Vector3d desired = new Vector3d();

    private Vector3dc[] input;
    private ClothContactManifold.Box[] boxes;
    /**
     * visited counts candidates spent against budget, and expanded counts states popped across
     * both ring attempts. Neither counter is reset between rings.
     */
    private int boxCount, localCount, guardCount, edgeCount, frontierCount, visited, budget, expanded;
    private int unresolvedTriangle, unresolvedBox;
    /**
     * maximumCorrectionSquared is the squared limit on how far any patch vertex may move from its
     * original position.
     */
    private double rootScale, maximumCorrectionSquared;
    private boolean exhausted;

    /**
     * Builds the triangle, edge and adjacency tables once from the profile, and sizes the per-call
     * marks and edge arrays to match.
     */
    public ClothContactPatch(ClothProfile profile) {
        Objects.requireNonNull(profile, "profile");
        vertexCount = profile.vertices().size();
        int triangles = 0;
        // Counts first so the arrays can be sized exactly: a face with c equal to d counts as one
        // triangle, any other face as two.
        for (ClothProfile.Face face : profile.faces()) triangles += face.c() == face.d() ? 1 : 2;
        ta = new int[triangles];
        tb = new int[triangles];
        tc = new int[triangles];
        sourceAreas = new double[triangles];
        int index = 0;
        for (ClothProfile.Face face : profile.faces()) {
            ta[index] = face.a(); tb[index] = face.b(); tc[index++] = face.c();
            if (face.c() != face.d()) {
                ta[index] = face.a(); tb[index] = face.c(); tc[index++] = face.d();
            }
        }
        {
            Vector3d a = new Vector3d(), b = new Vector3d(), c = new Vector3d();
            for (int i = 0; i < triangles; i++) {
                ClothProfile.Vertex va = profile.vertices().get(ta[i]);
                ClothProfile.Vertex vb = profile.vertices().get(tb[i]);
                ClothProfile.Vertex vc = profile.vertices().get(tc[i]);
                sourceAreas[i] = area(a.set(va.x(), va.y(), va.z()), b.set(vb.x(), vb.y(), vb.z()),
                        c.set(vc.x(), vc.y(), vc.z()));
            }
        }
        ea = new int[profile.edges().size()];
        eb = new int[ea.length];
        for (int i = 0; i < ea.length; i++) {
            ea[i] = profile.edges().get(i).a();
            eb[i] = profile.edges().get(i).b();
        }
        incidentTriangles = adjacency(vertexCount, ta, tb, tc);
        incidentEdges = adjacency(vertexCount, ea, eb);
        localOfVertex = new int[vertexCount];
        triangleSeen = new boolean[triangles];
        edgeSeen = new boolean[ea.length];
        edgeIds = new int[ea.length];
        originalLengths = new double[ea.length];
        maximumLengths = new double[ea.length];
        for (int i = 0; i < states.length; i++) states[i] = new State();
    }

    /**
     * Caller-owned output. The first count entries of indices and positions are the moved
     * vertices. candidatesVisited and budgetExhausted are written on every return from solve,
     * including failures.
     */
    public static final class Result {
        public final int[] indices = new int[MAX_VERTICES];
        public final Vector3d[] positions = ClothContactPatch.vectors(MAX_VERTICES);
        public int count;
        public int candidatesVisited;
        public boolean budgetExhausted;
    }

    /** @return first intersecting triangle, -1 if none intersects, or -2 for malformed input */
    public int firstContact(Vector3dc[] points, ClothContactManifold.Box[] contactBoxes, int count) {
        // Triangles are tested in index order, and boxes in order within each triangle, so the
        // result is the lowest-numbered triangle that touches any box.
        if (!validInputs(points, contactBoxes, count)) return -2;
        for (int triangle = 0; triangle < ta.length; triangle++)
            for (int box = 0; box < count; box++)
                if (contactBoxes[box].intersects(points[ta[triangle]], points[tb[triangle]], points[tc[triangle]],
                        contactWork)) return triangle;
        return -1;
    }

    /**
     * Attempts one bounded patch repair within the given candidate budget.
     * Moved vertices are written to the result only when a valid
     * intersection-free state is found.
     */
    public boolean solve(Vector3dc[] points, ClothContactManifold.Box[] contactBoxes, int count,
                         double[] restEdgeLengths, double scale, int seedTriangle, Result result,
                         int remainingCandidateBudget) {
        // The result is cleared before validation, so a rejected call reports zero moved vertices.
        if (result == null) return false;
        result.candidatesVisited = 0;
        result.count = 0;
        result.budgetExhausted = false;
        if (!validInputs(points, contactBoxes, count) || restEdgeLengths == null || restEdgeLengths.length < ea.length ||
                !Double.isFinite(scale) || scale <= 0.0 || remainingCandidateBudget < 0 ||
                seedTriangle < -1 || seedTriangle >= ta.length) return false;
        // Every result vector must exist and must not be the same object as an input point, so
        // that publishing cannot write into the caller's points.
        for (Vector3d destination : result.positions) {
            if (destination == null) return false;
            for (int i = 0; i < vertexCount; i++) if (destination == points[i]) return false;
        }
        for (int i = 0; i < ea.length; i++) {
            // Rest lengths must be finite and non-negative.
            if (!Double.isFinite(restEdgeLengths[i]) || restEdgeLengths[i] < 0.0) return false;
        }
        this.input = points; this.boxes = contactBoxes; this.boxCount = count; this.rootScale = scale;
        // With scale 1.0, each patch vertex may move at most 0.12 units, which is 0.0144 squared.
        this.maximumCorrectionSquared = Math.pow(0.12 * scale, 2.0);
        expanded = 0; visited = 0; this.budget = remainingCandidateBudget; exhausted = false;
        try {
            // A seed of -1 means no triangle was given. firstContact has already passed
            // validInputs here, so it returns either a triangle or -1.
            int seed = seedTriangle < 0 ? firstContact(points, contactBoxes, count) : seedTriangle;
            // No triangle touches any box: the call succeeds with nothing moved.
            if (seed == -1) return true;
            if (seed < 0) return false;
            // Use the immediate ring before spending extra resources on the
            // fixed two-ring fallback patch.
            for (int ring = 1; ring <= 2; ring++) {
                if (!preparePatch(seed, ring, restEdgeLengths)) { exhausted = true; break; }
                // The first ring may expand up to 32 states and the second up to 64. Because
                // expanded carries over, the second ring gets only what the first left: if ring 1
                // used 20, ring 2 gets 44.
                int accepted = search(ring == 1 ? MAX_SELECTED_PAIRS : MAX_EXPANDED_STATES);
                if (accepted >= 0) { publish(states[accepted], result); return true; }
                // There is no point trying the larger patch once the candidate budget or the total
                // expansion cap is used up.
                if (visited >= budget || expanded >= MAX_EXPANDED_STATES) break;
            }
            return false;
        } finally {
            // This runs on every path, so the counters are always reported and the caller's arrays
            // are not held after the call.
            result.candidatesVisited = visited;
            result.budgetExhausted = exhausted;
            input = null; boxes = null;
        }
    }

    private boolean validInputs(Vector3dc[] points, ClothContactManifold.Box[] contactBoxes, int count) {
        // count may not exceed 16, and every point the profile uses must be finite.
        if (points == null || points.length < vertexCount || contactBoxes == null || count < 0 ||
                count > contactBoxes.length || count > 16) return false;
        for (int i = 0; i < vertexCount; i++) if (!finite(points[i])) return false;
        for (int i = 0; i < count; i++) if (contactBoxes[i] == null || !contactBoxes[i].valid()) return false;
        return true;
    }

    private boolean preparePatch(int seed, int rings, double[] restEdgeLengths) {
        // Clears every mark from the previous patch before growing a new one.
        Arrays.fill(localOfVertex, -1);
        Arrays.fill(triangleSeen, false);
        Arrays.fill(edgeSeen, false);
        edgeCount = 0; guardCount = 0; localCount = 0;
        if (!addVertex(ta[seed]) || !addVertex(tb[seed]) || !addVertex(tc[seed])) return false;
        for (int ring = 0; ring < rings; ring++) {
            // Only vertices present at the start of a ring are grown from in that ring. Vertices
            // added during the ring are grown in the next one.
            int previousCount = localCount;
            for (int i = 0; i < previousCount; i++) {
                for (int triangle : incidentTriangles[localIds[i]])
                    if (!addVertex(ta[triangle]) || !addVertex(tb[triangle]) || !addVertex(tc[triangle]))
                        return false;
            }
        }
        // Takes the starting positions and marks every triangle and edge touching a patch vertex,
        // including those with fixed corners, because moving one corner changes their shape.
        for (int i = 0; i < localCount; i++) {
            int vertex = localIds[i];
            original[i].set(input[vertex]);
            for (int triangle : incidentTriangles[vertex]) triangleSeen[triangle] = true;
            for (int edge : incidentEdges[vertex]) edgeSeen[edge] = true;
        }
        for (int i = 0; i < triangleSeen.length; i++) if (triangleSeen[i]) {
            // Too many touching triangles: the patch is given up, and solve counts this as budget
            // exhaustion.
            if (guardCount == MAX_GUARD_TRIANGLES) return false;
            guardIds[guardCount] = i;
            originalAreas[guardCount++] = area(input[ta[i]], input[tb[i]], input[tc[i]]);
        }
        for (int i = 0; i < edgeSeen.length; i++) if (edgeSeen[i]) {
            double length = distance(input[ea[i]], input[eb[i]]);
            edgeIds[edgeCount] = i;
            originalLengths[edgeCount] = length;
            // An edge may stretch to the larger of its current length and 1.5 times its rest
            // length plus 0.035 × scale. With rest 0.1, scale 1.0 and current length 0.12, the cap
            // is max(0.12, 0.185) = 0.185.
            maximumLengths[edgeCount++] = Math.max(length,
                    1.50 * restEdgeLengths[i] + 0.035 * rootScale);
        }
        return true;
    }

    private boolean addVertex(int vertex) {
        // A vertex already in the patch is accepted again without using a slot.
        if (localOfVertex[vertex] >= 0) return true;
        if (localCount == MAX_VERTICES) return false;
        localOfVertex[vertex] = localCount;
        localIds[localCount++] = vertex;
        return true;
    }

    private int search(int expansionLimit) {
        // Starts from slot 0 alone, holding no chosen triples and the original positions.
        Arrays.fill(occupied, false);
        frontierCount = 1; frontier[0] = 0; occupied[0] = true;
        State initial = states[0];
        initial.count = 0; initial.score = 0.0;
        for (int i = 0; i < localCount; i++) initial.points[i].set(original[i]);
        while (frontierCount > 0 && expanded < expansionLimit) {
            // The frontier is kept sorted from lowest score, so index 0 is the best state.
            // Shifting the rest down keeps that order.
            int currentIndex = frontier[0];
            System.arraycopy(frontier, 1, frontier, 0, --frontierCount);
            State current = states[currentIndex];
            expanded++;
            // A state with no remaining contact ends the search if it passes validTerminal.
            // Otherwise it is discarded without being expanded.
            if (!findContact(current)) {
                if (validTerminal(current)) return currentIndex;
                occupied[currentIndex] = false;
                continue;
            }
            int triangle = unresolvedTriangle, box = unresolvedBox;
            // If the same triple turns up again, projecting onto its planes did not clear that
            // contact, so the state is dropped. A state with 32 triples cannot grow further, which
            // counts as exhaustion.
            if (current.count == MAX_SELECTED_PAIRS || alreadySelected(current, triangle, box)) {
                if (current.count == MAX_SELECTED_PAIRS) exhausted = true;
                occupied[currentIndex] = false;
                continue;
            }
            // Each of the box's six planes costs one budget unit. The current state stays occupied
            // during this loop, so freeState cannot hand out its slot as a candidate.
            for (int plane = 0; plane < 6 && spend(); plane++) {
                // A plane is only worth trying if the triangle's fixed corners already lie on its
                // inner side, because those corners cannot move.
                if (!fixedCornersSatisfy(triangle, boxes[box], plane)) continue;
                // At most 8 frontier states plus the current one are occupied, which leaves at
                // least one of the 10 slots free.
                int slot = freeState();
                State candidate = states[slot];
                candidate.copy(current, localCount);
                candidate.triangle[candidate.count] = triangle;
                candidate.box[candidate.count] = box;
                candidate.plane[candidate.count++] = plane;
                if (project(candidate)) {
                    candidate.score = score(candidate);
                    // A candidate that is rejected or not offered leaves its slot unoccupied, so
                    // the next plane reuses it.
                    if (Double.isFinite(candidate.score)) offer(slot);
                }
            }
            occupied[currentIndex] = false;
        }
        // Hitting the expansion limit with states still waiting counts as exhaustion.
        if (frontierCount > 0) exhausted = true;
        return -1;
    }

    private boolean spend() {
        if (visited >= budget) { exhausted = true; return false; }
        visited++;
        return true;
    }

    private boolean alreadySelected(State state, int triangle, int box) {
        for (int i = 0; i < state.count; i++) if (state.triangle[i] == triangle && state.box[i] == box) return true;
        return false;
    }

    /**
     * guard is a position in guardIds, not a triangle number.
     */
    private boolean fixedCornersSatisfy(int guard, ClothContactManifold.Box box, int plane) {
        int triangle = guardIds[guard];
        return fixedSatisfies(ta[triangle], box, plane) && fixedSatisfies(tb[triangle], box, plane) &&
                fixedSatisfies(tc[triangle], box, plane);
    }

    private boolean fixedSatisfies(int vertex, ClothContactManifold.Box box, int plane) {
        // Patch vertices always pass because projection will move them. A fixed vertex must
        // satisfy n·p ≥ offset − PLANE_EPSILON.
        return localOfVertex[vertex] >= 0 || box.planeX(plane) * input[vertex].x() +
                box.planeY(plane) * input[vertex].y() + box.planeZ(plane) * input[vertex].z() >=
                box.planeOffset(plane) - PLANE_EPSILON;
    }

    private boolean project(State state) {
        // First pass: each vertex is pulled toward its original position and projected into its
        // half-spaces.
        for (int i = 0; i < localCount; i++) if (!projectVertex(state, i, original[i])) return false;
        for (int sweep = 0; sweep < SHAPE_SWEEPS; sweep++) {
            for (int i = 0; i < localCount; i++) {
                int vertex = localIds[i];
                desired.set(original[i]);
                double dx = 0.0, dy = 0.0, dz = 0.0;
                // Adds up the movement of patch neighbors; fixed neighbors add nothing. Neighbors
                // handled earlier in the same sweep already count with their updated positions.
                for (int edge : incidentEdges[vertex]) {
                    int neighbor = ea[edge] == vertex ? eb[edge] : ea[edge];
                    int local = localOfVertex[neighbor];
                    if (local >= 0) {
                        dx += state.points[local].x - original[local].x;
                        dy += state.points[local].y - original[local].y;
                        dz += state.points[local].z - original[local].z;
                    }
                }
                // With 4 incident edges the weight is 4/17 ≈ 0.235. If four neighbors each moved
                // 0.1 in y, the sum is 0.4 and the target shifts by about 0.094.
                double weight = SHAPE_WEIGHT / (1.0 + SHAPE_WEIGHT * incidentEdges[vertex].length);
                desired.add(dx * weight, dy * weight, dz * weight);
                if (!projectVertex(state, i, desired)) return false;
            }
        }
        return true;
    }

    private boolean projectVertex(State state, int local, Vector3dc target) {
        int count = 0;
        int vertex = localIds[local];
        for (int i = 0; i < state.count; i++) {
            int triangle = guardIds[state.triangle[i]];
            // Only triples whose triangle has this vertex as a corner constrain the vertex.
            if (ta[triangle] != vertex && tb[triangle] != vertex && tc[triangle] != vertex) continue;
            ClothContactManifold.Box box = boxes[state.box[i]];
            int plane = state.plane[i];
            int duplicate = -1;
            double x = box.planeX(plane), y = box.planeY(plane), z = box.planeZ(plane), d = box.planeOffset(plane);
            // Normals that match within 1e-12 are merged, keeping the larger offset, which is the
            // stricter bound under n·p ≥ offset.
            for (int j = 0; j < count; j++)
                if (Math.abs(nx[j] - x) <= 1.0e-12 && Math.abs(ny[j] - y) <= 1.0e-12 &&
                        Math.abs(nz[j] - z) <= 1.0e-12) { duplicate = j; break; }
            if (duplicate >= 0) offsets[duplicate] = Math.max(offsets[duplicate], d);
            else {
                // More than 16 distinct normals cannot be stored, so the state fails and the call
                // is marked exhausted.
                if (count == nx.length) { exhausted = true; return false; }
                nx[count] = x; ny[count] = y; nz[count] = z; offsets[count++] = d;
            }
        }
        // The projection can spend only what is left of the shared budget, and whatever it spends
        // is added to visited.
        boolean found = ClothHalfspaceProjection.solve(target, nx, ny, nz, offsets, count,
                projectionWork, projection, budget - visited);
        visited += projection.candidatesVisited;
        exhausted |= projection.budgetExhausted;
        // A projected position farther from the original than the movement cap rejects the whole
        // state. The tolerance grows with scale squared.
        if (!found || projection.position.distanceSquared(original[local]) >
                maximumCorrectionSquared + 1.0e-12 * rootScale * rootScale) {
            return false;
        }
        state.points[local].set(projection.position);
        return true;
    }

    private boolean findContact(State state) {
        // Reports the first (guard, box) pair in order. point reads state positions for patch
        // vertices and input positions for fixed ones.
        for (int guard = 0; guard < guardCount; guard++) {
            int triangle = guardIds[guard];
            Vector3dc a = point(state, ta[triangle]), b = point(state, tb[triangle]), c = point(state, tc[triangle]);
            for (int box = 0; box < boxCount; box++) if (boxes[box].intersects(a, b, c, contactWork)) {
                unresolvedTriangle = guard; unresolvedBox = box; return true;
            }
        }
        return false;
    }

    private boolean validTerminal(State state) {
        // Every patch vertex must be finite and within the movement cap.
        for (int i = 0; i < localCount; i++)
            if (!finite(state.points[i]) || state.points[i].distanceSquared(original[i]) >
                    maximumCorrectionSquared + 1.0e-12 * rootScale * rootScale) return false;
        for (int guard = 0; guard < guardCount; guard++) {
            int triangle = guardIds[guard];
            double current = area(point(state, ta[triangle]), point(state, tb[triangle]), point(state, tc[triangle]));
            // A triangle may shrink to a quarter of its scaled profile area, or to its starting
            // area if that is smaller. For example, profile area 0.02 and scale 2.0 give 0.02;
            // with a starting area of 0.015, the floor is 0.015.
            double minimum = Math.min(0.25 * sourceAreas[triangle] * rootScale * rootScale, originalAreas[guard]);
            // Near-zero areas always fail. The tolerance is the smaller of 1e-12 × scale squared
            // and one millionth of the floor.
            if (!Double.isFinite(current) || current <= 5.0e-13 ||
                    current + Math.min(1.0e-12 * rootScale * rootScale, minimum * 1.0e-6) < minimum) return false;
        }
        for (int i = 0; i < edgeCount; i++) {
            int edge = edgeIds[i];
            // No patch edge may be longer than its cap plus 1e-9 × scale.
            if (distance(point(state, ea[edge]), point(state, eb[edge])) > maximumLengths[i] + 1.0e-9 * rootScale)
                return false;
        }
        // The contact check comes last because it is the most costly of these tests.
        return !findContact(state);
    }

    private double score(State state) {
        // The score adds squared movement, squared change in each edge length, and 16 times the
        // squared overshoot past the cap. A length of 0.2 against an original of 0.18 and a cap of
        // 0.185 adds 0.0004 + 16 × 0.000225 = 0.004.
        double score = 0.0;
        for (int i = 0; i < localCount; i++) score += state.points[i].distanceSquared(original[i]);
        for (int i = 0; i < edgeCount; i++) {
            int edge = edgeIds[i];
            double length = distance(point(state, ea[edge]), point(state, eb[edge]));
            double difference = length - originalLengths[i];
            double excess = Math.max(0.0, length - maximumLengths[i]);
            score += difference * difference + 16.0 * excess * excess;
        }
        return score;
    }

    private Vector3dc point(State state, int vertex) {
        // Fixed vertices are read from the caller's points, so they never move.
        int local = localOfVertex[vertex];
        return local < 0 ? input[vertex] : state.points[local];
    }

    private int freeState() {
        // Returns the lowest unoccupied slot.
        for (int i = 0; i < occupied.length; i++) if (!occupied[i]) return i;
        throw new IllegalStateException("Cloth patch frontier exceeded its fixed workspace");
    }

    private void offer(int slot) {
        double cost = states[slot].score;
        // When the frontier is full, a candidate no better than the worst is dropped. Otherwise
        // the worst state is evicted and its slot freed.
        if (frontierCount == BEAM_WIDTH) {
            if (cost >= states[frontier[frontierCount - 1]].score) return;
            occupied[frontier[--frontierCount]] = false;
        }
        int index = frontierCount;
        while (index > 0 && cost < states[frontier[index - 1]].score) frontier[index] = frontier[--index];
        frontier[index] = slot;
        frontierCount++;
        occupied[slot] = true;
    }

    private void publish(State state, Result result) {
        // Only vertices that moved at all, compared exactly, are written out. There are never more
        // than 48, so they fit in the result arrays.
        for (int i = 0; i < localCount; i++) if (state.points[i].distanceSquared(original[i]) != 0.0) {
            int slot = result.count++;
            result.indices[slot] = localIds[i];
            result.positions[slot].set(state.points[i]);
        }
    }

    /**
     * A search state: its chosen (guard index, box, plane) triples in order, and positions for the
     * patch vertices by patch index.
     */
    private static final class State {
        final int[] triangle = new int[MAX_SELECTED_PAIRS], box = new int[MAX_SELECTED_PAIRS],
                plane = new int[MAX_SELECTED_PAIRS];
        final Vector3d[] points = ClothContactPatch.vectors(MAX_VERTICES);
        int count;
        double score;

        /**
         * Copies only the filled part of the triple arrays and only the first localCount
         * positions.
         */
        void copy(State other, int localCount) {
            count = other.count; score = other.score;
            System.arraycopy(other.triangle, 0, triangle, 0, count);
            System.arraycopy(other.box, 0, box, 0, count);
            System.arraycopy(other.plane, 0, plane, 0, count);
            for (int i = 0; i < localCount; i++) points[i].set(other.points[i]);
        }
    }

    /**
     * Builds, for each vertex, the list of rows (triangles or edges) that use it. The first pass
     * counts rows per vertex, the second fills them. Triangle 5 with corners (2,7,9) is listed
     * under vertices 2, 7 and 9, and a row that repeats a vertex is listed twice for it.
     */
    private static int[][] adjacency(int vertices, int[]... corners) {
        int[] counts = new int[vertices];
        for (int[] column : corners)
            for (int vertex : column) counts[vertex]++;
        int[][] result = new int[vertices][];
        for (int i = 0; i < vertices; i++) {
            result[i] = new int[counts[i]];
            counts[i] = 0;
        }
        // All columns have the same length, so the first column's length gives the row count.
        for (int i = 0; i < corners[0].length; i++)
            for (int[] column : corners)
                result[column[i]][counts[column[i]]++] = i;
        return result;
    }

    private static Vector3d[] vectors(int count) {
        Vector3d[] result = new Vector3d[count];
        for (int i = 0; i < count; i++) result[i] = new Vector3d();
        return result;
    }

    private static boolean finite(Vector3dc v) {
        return v != null && Double.isFinite(v.x()) && Double.isFinite(v.y()) && Double.isFinite(v.z());
    }

    private static double distance(Vector3dc a, Vector3dc b) {
        double x = b.x() - a.x(), y = b.y() - a.y(), z = b.z() - a.z();
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Half the length of the cross product of the two edges from a.
     */
    private static double area(Vector3dc a, Vector3dc b, Vector3dc c) {
        double x = b.x() - a.x(), y = b.y() - a.y(), z = b.z() - a.z();
        double u = c.x() - a.x(), v = c.y() - a.y(), w = c.z() - a.z();
        double nx = y * w - z * v, ny = z * u - x * w, nz = x * v - y * u;
        return 0.5 * Math.sqrt(nx * nx + ny * ny + nz * nz);
    }
}
