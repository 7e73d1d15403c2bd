/*
 * Turns a cloth profile into indexed data that the renderer and presentation steps use each frame.
 * It builds a triangle list with parent faces, dense binding group indices, rest edge vectors, and
 * frames that place each render vertex on a face of the coarse simulation mesh. When the profile
 * has a simulation mesh, a second instance is built for that mesh and held as the coarse domain.
 * Otherwise the instance is its own coarse domain, and reconstruction is a plain copy. Coarse
 * positions pass through reconstruct or addEmbedded to yield render positions, while
 * writeCanonicalVertices overrides the vertices that have explicit support weights.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Precomputed render topology, binding groups and coarse-mesh embedding frames.
 * Quads are split into the triangles (a, b, c) and (a, c, d); each triangle keeps
 * its parent face. Embedded vertices are rebuilt from the current coarse positions
 * on every reconstruction.
 */
public final class ClothPreparedGeometry {
    /**
     * Placement of one render vertex on a coarse triangle. The position is a*sum + u*renderB +
     * v*renderC, with u = b - a and v = c - a, which equals the blend aWeight*a + bWeight*b +
     * cWeight*c plus the in-plane offset. restArea is |u × v| at rest, and restValid is false when
     * the rest edge length or height is below 1e-12.
     */
    private record EmbeddingFrame(
            int a,
            int b,
            int c,
            float aWeight,
            float bWeight,
            float cWeight,
            double sum,
            double renderB,
            double renderC,
            float normalOffset,
            double restArea,
            boolean restValid
    ) {}

    private final ClothProfile profile;
    /**
     * Prepared geometry of the simulation mesh, or this same instance when the profile has none;
     * every coarse-domain array size is checked against coarse.profile.
     */
    private final ClothPreparedGeometry coarse;
    /**
     * Flat vertex indices, three per triangle.
     */
    private final int[] triangles;
    private final int[] triangleParents;
    /**
     * Indexed by coarse face; true where a render vertex with non-empty support weights is
     * embedded in that face, so reconstruct checks those faces before building positions.
     */
    private final boolean[] canonicalEmbeddingFaces;
    private final boolean hasParents;
    private final boolean hasSupports;
    /**
     * Dense group index per render vertex, pointing into bindings.
     */
    private final int[] vertexBindings;
    private final List<ClothProfile.Binding> bindings;
    /**
     * Group index shared by both endpoints of an edge, or -1 when the endpoints belong to
     * different groups.
     */
    private final int[] edgeBindings;
    /**
     * Rest vector a - b of each edge, three floats per edge.
     */
    private final float[] restEdges;
    private final EmbeddingFrame[] embeddings;

    public ClothPreparedGeometry(ClothProfile profile) {
        this.profile = Objects.requireNonNull(profile);
        coarse = profile.hasSimulationMesh() ? new ClothPreparedGeometry(profile.simulationProfile()) : this;
        int triangleCount = 0;
        // A face whose c and d indices match is a triangle and yields one triangle; a quad yields
        // two.
        for (ClothProfile.Face face : profile.faces()) triangleCount += face.c() == face.d() ? 1 : 2;
        triangles = new int[triangleCount * 3];
        triangleParents = new int[triangleCount];
        Arrays.fill(triangleParents, -1);
        int next = 0, faceIndex = 0;
        boolean anyParent = false;
        for (ClothProfile.Face face : profile.faces()) {
            // Parent faces are read in face order; an empty list leaves every triangle at -1 and
            // hasParents false.
            int parent = profile.renderParentFaces().isEmpty() ? -1 : profile.renderParentFaces().get(faceIndex++);
            // next / 3 is the index of the triangle about to be written.
            triangleParents[next / 3] = parent;
            anyParent |= parent >= 0;
            triangles[next++] = face.a();
            triangles[next++] = face.b();
            triangles[next++] = face.c();
            if (face.c() != face.d()) {
                triangleParents[next / 3] = parent;
                triangles[next++] = face.a();
                triangles[next++] = face.c();
                triangles[next++] = face.d();
            }
        }
        hasParents = anyParent;
        canonicalEmbeddingFaces = new boolean[coarse.profile.faces().size()];
        boolean anySupport = false;
        // Render supports and embeddings are read by the same index, so the two lists line up
        // vertex by vertex.
        for (int i = 0; i < profile.renderSupports().size(); i++) {
            if (!profile.renderSupports().get(i).weights().isEmpty()) {
                canonicalEmbeddingFaces[profile.embeddings().get(i).face()] = true;
                anySupport = true;
            }
        }
        hasSupports = anySupport;
        var groups = new LinkedHashMap<ClothProfile.Binding, Integer>();
        vertexBindings = new int[profile.vertices().size()];
        for (int i = 0; i < vertexBindings.length; i++) {
            var binding = profile.vertices().get(i).binding();
            // computeIfAbsent runs the lambda before inserting, so groups.size() is the next free
            // index: bindings seen in the order X, Y, X get indices 0, 1, 0.
            vertexBindings[i] = groups.computeIfAbsent(binding, ignored -> groups.size());
        }
        // The map's insertion order keeps list positions equal to the indices stored in
        // vertexBindings.
        bindings = List.copyOf(groups.keySet());
        edgeBindings = new int[profile.edges().size()];
        restEdges = new float[edgeBindings.length * 3];
        for (int i = 0; i < edgeBindings.length; i++) {
            ClothProfile.Edge edge = profile.edges().get(i);
            var a = profile.vertices().get(edge.a());
            var b = profile.vertices().get(edge.b());
            edgeBindings[i] = vertexBindings[edge.a()] == vertexBindings[edge.b()] ? vertexBindings[edge.a()] : -1;
            restEdges[i * 3] = a.x() - b.x();
            restEdges[i * 3 + 1] = a.y() - b.y();
            restEdges[i * 3 + 2] = a.z() - b.z();
        }
        embeddings = new EmbeddingFrame[profile.embeddings().size()];
        for (int i = 0; i < embeddings.length; i++) {
            var embedding = profile.embeddings().get(i);
            ClothProfile.Face face = coarse.profile.faces().get(embedding.face());
            var a = coarse.profile.vertices().get(face.a());
            var b = coarse.profile.vertices().get(face.b());
            var c = coarse.profile.vertices().get(face.c());
            // u and v span the coarse face. restAlong is v projected onto u, and restAcross is the
            // height of c over the line a-b, since restArea = |u × v| is twice the triangle area.
            double ux = b.x() - a.x(), uy = b.y() - a.y(), uz = b.z() - a.z();
            double vx = c.x() - a.x(), vy = c.y() - a.y(), vz = c.z() - a.z();
            double restLength = Math.sqrt(ux * ux + uy * uy + uz * uz);
            double restAlong = (ux * vx + uy * vy + uz * vz) / restLength;
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            double restArea = Math.sqrt(nx * nx + ny * ny + nz * nz);
            double restAcross = restArea / restLength;
            // Rewrites the tangent and bitangent offsets, given along the unit edge direction and
            // its in-plane perpendicular, as multiples of u and v. Example: a=(0,0,0), b=(2,0,0),
            // c=(0,1,0) give restLength 2, restAlong 0, restArea 2 and restAcross 1, so tangent 1
            // and bitangent 0.5 become along 0.5 and across 0.5.
            double along = embedding.tangentOffset() / restLength
                    - embedding.bitangentOffset() * restAlong / (restLength * restAcross);
            double across = embedding.bitangentOffset() / restAcross;
            // A zero rest edge or height makes along and across non-finite; restValid records this
            // so reconstruct rejects the frame instead of using them.
            embeddings[i] = new EmbeddingFrame(face.a(), face.b(), face.c(), embedding.aWeight(),
                    embedding.bWeight(), embedding.cWeight(), embedding.aWeight() + embedding.bWeight() + embedding.cWeight(),
                    embedding.bWeight() + along, embedding.cWeight() + across, embedding.normalOffset(),
                    restArea, restLength > 1e-12 && restAcross > 1e-12);
        }
    }

    public ClothProfile profile() { return profile; }
    public ClothPreparedGeometry coarse() { return coarse; }
    public int bindingIndex(int vertex) { return vertexBindings[vertex]; }
    public ClothProfile.Binding binding(int vertex) { return bindings.get(vertexBindings[vertex]); }
    public int bindingCount() { return bindings.size(); }
    public boolean hasParentContactMetadata() { return hasParents; }
    boolean hasCanonicalSupports() { return hasSupports; }

    /**
     * Returns one fresh matrix per binding group, in group index order. A group with zero
     * secondary weight uses the primary bone delta alone; otherwise the two deltas are blended by
     * that weight.
     */
    public Matrix4f[] bindingTransforms(ClothPose pose) {
        var result = new Matrix4f[bindings.size()];
        for (int i = 0; i < result.length; i++) {
            var binding = bindings.get(i);
            var primary = pose.boneDelta(binding.primary(), new Matrix4f());
            result[i] = binding.secondaryWeight() == 0f ? primary
                    : ClothPose.interpolateMatrix(primary, pose.boneDelta(binding.secondary(), new Matrix4f()),
                    binding.secondaryWeight());
        }
        return result;
    }

    int triangleIndexCount() { return triangles.length; }
    int triangleIndex(int offset) { return triangles[offset]; }
    int triangleParent(int triangle) { return triangleParents[triangle]; }
    /**
     * Returns null unless the profile carries parent faces and coarse display positions were
     * supplied.
     */
    ClothParentContactCertificate contactCertificate(ClothPose pose, float[] displayedPositions, float[] displayedCoarsePositions) {
        return hasParents && displayedCoarsePositions != null
                ? ClothParentContactCertificate.create(this, pose, displayedPositions, displayedCoarsePositions)
                : null;
    }

    /**
     * Overwrites only the render vertices with non-empty support weights, computing each axis from
     * the coarse positions; other entries of destination keep their values.
     */
    void writeCanonicalVertices(float[] coarsePositions, float[] destination) {
        if (coarsePositions.length != coarse.profile.vertices().size() * 3
                || destination.length != profile.vertices().size() * 3) {
            throw new IllegalArgumentException("Cloth domain mismatch");
        }
        for (int i = 0; i < profile.renderSupports().size(); i++) {
            var support = profile.renderSupports().get(i);
            if (support.weights().isEmpty()) continue;
            for (int axis = 0; axis < 3; axis++) destination[i * 3 + axis] = support.coordinate(coarsePositions, axis);
        }
    }

    /**
     * Upper bound on an edge's length. The rest vector is moved by its group's transform when both
     * endpoints share a group (transformDirection ignores translation), then its length is scaled
     * by 1.5 and 0.035 is added. A rest length of 0.1 under an identity transform gives 0.185.
     */
    double edgeLimit(int edge, Matrix4f[] transforms, Vector3f scratch) {
        scratch.set(restEdges[edge * 3], restEdges[edge * 3 + 1], restEdges[edge * 3 + 2]);
        if (edgeBindings[edge] >= 0) transforms[edgeBindings[edge]].transformDirection(scratch);
        return scratch.length() * 1.5 + 0.035;
    }

    /**
     * Without a simulation mesh, render and coarse vertices coincide; otherwise the coarse travel
     * is blended with the vertex's barycentric weights.
     */
    double secondaryLimit(int vertex, double[] coarseTravel) {
        if (!profile.hasSimulationMesh()) return coarseTravel[vertex];
        EmbeddingFrame e = embeddings[vertex];
        return e.aWeight * coarseTravel[e.a] + e.bWeight * coarseTravel[e.b] + e.cWeight * coarseTravel[e.c];
    }

    float[] reconstruct(float[] coarsePositions) {
        if (coarsePositions.length != coarse.profile.vertices().size() * 3)
            throw new IllegalArgumentException("Cloth domain mismatch");
        if (!profile.hasSimulationMesh()) return coarsePositions.clone();
        var result = new float[profile.vertices().size() * 3];
        var a = new Vector3d();
        var u = new Vector3d();
        var v = new Vector3d();
        var n = new Vector3d();
        // Every face used by a support vertex is checked first, so a collapsed or non-finite face
        // throws before any vertex is built.
        for (int faceIndex = 0; faceIndex < canonicalEmbeddingFaces.length; faceIndex++) {
            if (!canonicalEmbeddingFaces[faceIndex]) continue;
            ClothProfile.Face face = coarse.profile.faces().get(faceIndex);
            ClothSurface.read(coarsePositions, face.a(), a);
            ClothSurface.read(coarsePositions, face.b(), u).sub(a);
            ClothSurface.read(coarsePositions, face.c(), v).sub(a);
            double area = u.cross(v, n).length();
            if (!(area > 1e-12D) || !Double.isFinite(area)) throw new IllegalArgumentException("collapsed coarse embedding frame");
        }
        for (int index = 0; index < embeddings.length; index++) {
            // Vertices without support weights are placed through their frame; the others come
            // from their support.
            if (profile.renderSupports().isEmpty() || profile.renderSupports().get(index).weights().isEmpty()) {
                EmbeddingFrame e = embeddings[index];
                ClothSurface.read(coarsePositions, e.a, a);
                ClothSurface.read(coarsePositions, e.b, u).sub(a);
                ClothSurface.read(coarsePositions, e.c, v).sub(a);
                u.cross(v, n);
                double area = n.length();
                if (!e.restValid || !(area > 1e-12D) || !Double.isFinite(area))
                    throw new IllegalArgumentException("collapsed coarse embedding frame");
                // n = u × v has a length equal to the current area, so scaling it by normalOffset
                // / sqrt(area * restArea) gives an offset of length normalOffset * sqrt(area /
                // restArea). The offset is unchanged at rest and doubles when the face grows to
                // four times its rest area.
                double normal = e.normalOffset / Math.sqrt(area * e.restArea);
                ClothSurface.put(result, index, a.x * e.sum + u.x * e.renderB + v.x * e.renderC + n.x * normal,
                        a.y * e.sum + u.y * e.renderB + v.y * e.renderC + n.y * normal,
                        a.z * e.sum + u.z * e.renderB + v.z * e.renderC + n.z * normal);
            } else {
                var support = profile.renderSupports().get(index);
                for (int axis = 0; axis < 3; axis++) result[index * 3 + axis] = support.coordinate(coarsePositions, axis);
            }
        }
        return result;
    }

    /**
     * Adds a coarse displacement field to render positions. Displacements are linear, so frame
     * vertices use only their barycentric weights, without the in-plane and normal offsets that
     * reconstruct applies to positions.
     */
    void addEmbedded(float[] coarseDisplacement, float[] destination) {
        if (coarseDisplacement.length != coarse.profile.vertices().size() * 3
                || destination.length != profile.vertices().size() * 3) {
            throw new IllegalArgumentException("Cloth domain mismatch");
        }
        // With identical domains, the displacement is added element by element.
        if (!profile.hasSimulationMesh()) {
            for (int i = 0; i < destination.length; i++) destination[i] += coarseDisplacement[i];
            return;
        }
        for (int i = 0; i < embeddings.length; i++) {
            if (!profile.renderSupports().isEmpty() && !profile.renderSupports().get(i).weights().isEmpty()) {
                var support = profile.renderSupports().get(i);
                for (int axis = 0; axis < 3; axis++) destination[i * 3 + axis] += support.coordinate(coarseDisplacement, axis);
                continue;
            }
            EmbeddingFrame e = embeddings[i];
            for (int axis = 0; axis < 3; axis++) {
                destination[i * 3 + axis] += e.aWeight * coarseDisplacement[e.a * 3 + axis]
                        + e.bWeight * coarseDisplacement[e.b * 3 + axis]
                        + e.cWeight * coarseDisplacement[e.c * 3 + axis];
            }
        }
    }

    float[] normals(float[] positions) { return ClothSurface.normals(positions, this); }
}
