/*
 * Prebakes a GeckoLib model made only of cuboid bones into flat per-face arrays, then renders it
 * by walking the bone tree and writing every visible vertex into one reused float buffer. Packing
 * happens once through tryPack: each cube's own pivot rotation is baked into its quad positions
 * and normals, and each quad gets a tangent basis and a UV centre. At render time only the
 * per-bone pose is applied. The filled buffer is offered first to a FloraVertexBridge provider
 * that wants prepared tangents, then to any provider's plain push, and only then emitted vertex by
 * vertex.
 */
package net.mcreator.bleachcraft.client.render.flora;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class FloraPackedBoneModel extends BakedGeoModel {
    /**
     * Per-thread scratch arrays reused across frames; buffer grows them by doubling and keeps the
     * larger array for that thread.
     */
    private static final ThreadLocal<float[]> VERTICES = ThreadLocal.withInitial(() -> new float[1024]);
    private static final ThreadLocal<float[]> TANGENTS = ThreadLocal.withInitial(() -> new float[256]);
    /**
     * One packed tree per top-level bone, in the same order as the source's topLevelBones.
     */
    private final PackedBone[] packedBones;
    /**
     * Vertex total across all bones, used to size the buffers; hidden bones only make the real
     * count smaller.
     */
    private final int maxVertexCount;

    private FloraPackedBoneModel(final BakedGeoModel source) {
        // The source's bones, locators, properties and lookup are reused, so bone animation drives
        // the same GeoBone objects that the packed bones refer to.
        super(source.topLevelBones(), source.locators(), source.properties(), source.boneLookup());
        this.packedBones = new PackedBone[source.topLevelBones().length];
        for (int i = 0; i < this.packedBones.length; i++) {
            this.packedBones[i] = pack(source.topLevelBones()[i]);
        }
        int count = 0;
        for (final PackedBone bone : this.packedBones) {
            count += bone.subtreeVertexCount;
        }
        this.maxVertexCount = count;
    }

    /**
     * Returns null instead of throwing when source.isMissingno() holds or when pack meets a bone,
     * cube or face it cannot flatten, so a null result means the model cannot be packed.
     */
    static FloraPackedBoneModel tryPack(final BakedGeoModel source) {
        if (source.isMissingno()) {
            return null;
        }
        try {
            return new FloraPackedBoneModel(source);
        } catch (final UnsupportedOperationException incompatible) {
            return null;
        }
    }

    /**
     * Packs children first, then this bone's faces; a non-cuboid bone anywhere in the subtree
     * throws and aborts the whole pack.
     */
    private static PackedBone pack(final GeoBone bone) {
        if (!(bone instanceof CuboidGeoBone cuboid)) {
            throw new UnsupportedOperationException("Non-cuboid Gecko bone");
        }
        final PackedBone[] children = new PackedBone[bone.children().length];
        for (int i = 0; i < children.length; i++) {
            children[i] = pack(bone.children()[i]);
        }
        final ArrayList<PackedFace> faces = new ArrayList<>();
        int vertexCount = 0;
        for (final GeoCube cube : cuboid.cubes) {
            // A zero extent on any axis rejects the whole model rather than packing the degenerate
            // cube.
            if (cube.size().x() == 0.0f || cube.size().y() == 0.0f || cube.size().z() == 0.0f) {
                throw new UnsupportedOperationException("Flat Gecko cube");
            }
            // A fresh stack holds only the cube's rotation about its pivot, so positions and
            // normals are stored already rotated and render applies bone matrices alone.
            final PoseStack cubePose = new PoseStack();
            cube.translateToPivotPoint(cubePose);
            cube.rotate(cubePose);
            cube.translateAwayFromPivotPoint(cubePose);
            final Matrix4f positions = cubePose.last().pose();
            final Matrix3f normals = cubePose.last().normal();
            for (final GeoQuad quad : cube.quads()) {
                // Absent faces are skipped and add nothing to vertexCount.
                if (quad == null) {
                    continue;
                }
                if (quad.vertices().length != 4) {
                    throw new UnsupportedOperationException("Non-quad Gecko face");
                }
                final Vector3f normal = quad.normalVec();
                normals.transform(normal);
                // Five floats per vertex: x, y, z, u, v. quadBasis reads these offsets, for
                // example the second vertex's position at indices 5 to 7 and its UV at 8 and 9.
                final float[] vertices = new float[quad.vertices().length * 5];
                for (int i = 0; i < quad.vertices().length; i++) {
                    final GeoVertex vertex = quad.vertices()[i];
                    // w = 1 so the matrix translation is included.
                    final Vector4f position = positions.transform(new Vector4f(vertex.posX(), vertex.posY(), vertex.posZ(), 1.0f));
                    final int offset = i * 5;
                    vertices[offset] = position.x;
                    vertices[offset + 1] = position.y;
                    vertices[offset + 2] = position.z;
                    vertices[offset + 3] = vertex.texU();
                    vertices[offset + 4] = vertex.texV();
                }
                faces.add(new PackedFace(normal.x, normal.y, normal.z, vertices, quadBasis(vertices)));
                vertexCount += quad.vertices().length;
            }
        }
        // Own vertices plus every descendant's, so the top-level sums give the buffer bound.
        int subtreeVertexCount = vertexCount;
        for (final PackedBone child : children) {
            subtreeVertexCount += child.subtreeVertexCount;
        }
        return new PackedBone(bone, faces.toArray(PackedFace[]::new), children, subtreeVertexCount);
    }

    /**
     * Derives a per-quad tangent and bitangent from the first three vertices' position edges and
     * UV deltas, solving e1 = du1*T + dv1*B and e2 = du2*T + dv2*B. With UVs (0,0), (1,0), (0,1)
     * the determinant is 1, giving T = e1 and B = e2. The last two entries are the mean UV of all
     * four vertices.
     */
    private static float[] quadBasis(final float[] v) {
        final float e1x = v[5] - v[0];
        final float e1y = v[6] - v[1];
        final float e1z = v[7] - v[2];
        final float e2x = v[10] - v[0];
        final float e2y = v[11] - v[1];
        final float e2z = v[12] - v[2];
        final float du1 = v[8] - v[3];
        final float dv1 = v[9] - v[4];
        final float du2 = v[13] - v[3];
        final float dv2 = v[14] - v[4];
        final float determinant = du1 * dv2 - du2 * dv1;
        // A zero determinant (repeated or collinear UVs) uses scale 1 instead of dividing by zero,
        // leaving the edge combination unscaled.
        final float r = determinant == 0.0f ? 1.0f : 1.0f / determinant;
        return new float[] {
            r * (dv2 * e1x - dv1 * e2x),
            r * (dv2 * e1y - dv1 * e2y),
            r * (dv2 * e1z - dv1 * e2z),
            r * (-du2 * e1x + du1 * e2x),
            r * (-du2 * e1y + du1 * e2y),
            r * (-du2 * e1z + du1 * e2z),
            (v[3] + v[8] + v[13] + v[18]) * 0.25f,
            (v[4] + v[9] + v[14] + v[19]) * 0.25f
        };
    }

    @Override
    public <R extends GeoRenderState> void render(final RenderPassInfo<R> pass,
        final VertexConsumer vertices, final int light, final int overlay, final int color) {
        final PoseStack stack = pass.poseStack();
        // Eight floats per vertex: position, UV, normal. The buffer is sized as if every bone were
        // visible.
        final float[] data = buffer(VERTICES, this.maxVertexCount * 8);
        final boolean prepared = FloraVertexBridge.wantsPreparedTangents(vertices);
        // Tangent data is filled only when the provider asks for it; a null array makes
        // PackedFace.write skip that work. Two floats per vertex equal eight per four-vertex quad.
        final float[] quadData = prepared ? buffer(TANGENTS, this.maxVertexCount * 2) : null;
        int offset = 0;
        for (final PackedBone bone : this.packedBones) {
            offset = appendBone(bone, pass, stack, data, quadData, offset);
        }
        // offset counts floats written, so dividing by 8 gives the vertices actually produced; it
        // is zero when every bone is hidden.
        final int vertexCount = offset / 8;
        if (vertexCount == 0) {
            return;
        }
        // Each bridge call returns false when no provider is installed or the provider declines,
        // and control then falls through to the next path.
        if (prepared && FloraVertexBridge.pushPrepared(vertices, data, quadData, vertexCount, light, overlay, color)) {
            return;
        }
        if (FloraVertexBridge.push(vertices, data, vertexCount, light, overlay, color)) {
            return;
        }
        // Fallback: one addVertex call per vertex with the shared color, overlay and light.
        for (int i = 0; i < offset; i += 8) {
            vertices.addVertex(data[i], data[i + 1], data[i + 2], color, data[i + 3], data[i + 4],
                overlay, light, data[i + 5], data[i + 6], data[i + 7]);
        }
    }

    /**
     * Depth-first walk that applies this bone's animated transform on top of its parent's, appends
     * its faces and returns the new float offset; the try/finally keeps push and pop balanced even
     * if a write throws.
     */
    private static int appendBone(final PackedBone packed, final RenderPassInfo<?> pass,
        final PoseStack stack, final float[] data, final float[] quadData, int offset) {
        stack.pushPose();
        try {
            final GeoBone bone = packed.bone;
            RenderUtil.prepMatrixForBoneAndUpdateListeners(stack, bone, pass);
            // A null snapshot counts as visible. Hiding a bone skips only its own faces; its
            // children are checked separately below.
            if (bone.frameSnapshot == null || !bone.frameSnapshot.isHidden()) {
                final Matrix4f pose = stack.last().pose();
                final Matrix3f normalPose = stack.last().normal();
                for (final PackedFace face : packed.faces) {
                    offset = face.write(pose, normalPose, data, quadData, offset);
                }
            }
            if (bone.frameSnapshot == null || !bone.frameSnapshot.areChildrenHidden()) {
                for (final PackedBone child : packed.children) {
                    offset = appendBone(child, pass, stack, data, quadData, offset);
                }
            }
            return offset;
        } finally {
            stack.popPose();
        }
    }

    /**
     * Returns the cached array if it is large enough; otherwise doubles from the current length
     * until it fits, e.g. 1024 with 3000 required becomes 4096, and stores it for later calls.
     * Contents are not cleared, so callers read only what they wrote.
     */
    private static float[] buffer(final ThreadLocal<float[]> cache, final int required) {
        final float[] current = cache.get();
        if (current.length >= required) {
            return current;
        }
        int capacity = current.length;
        while (capacity < required) {
            capacity *= 2;
        }
        final float[] larger = new float[capacity];
        cache.set(larger);
        return larger;
    }

    private record PackedBone(GeoBone bone, PackedFace[] faces, PackedBone[] children, int subtreeVertexCount) {}

    /**
     * One quad in cube-rotated bone space: its normal, 20 floats of position and UV, and the
     * eight-float basis from quadBasis.
     */
    private record PackedFace(float nx, float ny, float nz, float[] data, float[] basis) {
        int write(final Matrix4f pose, final Matrix3f normalPose, final float[] output,
            final float[] quadData, int offset) {
            // Four vertices take 32 floats of output and 8 floats of quad data, so the quad slot
            // is offset / 4; the third quad starts at output 64 and at quad data 16.
            if (quadData != null) {
                final int quadOffset = offset / 4;
                final float tx = this.basis[0];
                final float ty = this.basis[1];
                final float tz = this.basis[2];
                final float bx = this.basis[3];
                final float by = this.basis[4];
                final float bz = this.basis[5];
                // Tangent and bitangent go through the pose's 3x3 part only, without translation
                // or renormalisation; the UV centre is copied unchanged.
                quadData[quadOffset] = pose.m00() * tx + pose.m10() * ty + pose.m20() * tz;
                quadData[quadOffset + 1] = pose.m01() * tx + pose.m11() * ty + pose.m21() * tz;
                quadData[quadOffset + 2] = pose.m02() * tx + pose.m12() * ty + pose.m22() * tz;
                quadData[quadOffset + 3] = pose.m00() * bx + pose.m10() * by + pose.m20() * bz;
                quadData[quadOffset + 4] = pose.m01() * bx + pose.m11() * by + pose.m21() * bz;
                quadData[quadOffset + 5] = pose.m02() * bx + pose.m12() * by + pose.m22() * bz;
                quadData[quadOffset + 6] = this.basis[6];
                quadData[quadOffset + 7] = this.basis[7];
            }
            // The face normal is transformed once by the bone's normal matrix and shared by all
            // four vertices.
            final float transformedNx = normalPose.m00() * this.nx + normalPose.m10() * this.ny + normalPose.m20() * this.nz;
            final float transformedNy = normalPose.m01() * this.nx + normalPose.m11() * this.ny + normalPose.m21() * this.nz;
            final float transformedNz = normalPose.m02() * this.nx + normalPose.m12() * this.ny + normalPose.m22() * this.nz;
            for (int i = 0; i < this.data.length; i += 5) {
                final float x = this.data[i];
                final float y = this.data[i + 1];
                final float z = this.data[i + 2];
                // Column-major pose times (x, y, z, 1); UVs pass through unchanged.
                output[offset++] = pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30();
                output[offset++] = pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31();
                output[offset++] = pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32();
                output[offset++] = this.data[i + 3];
                output[offset++] = this.data[i + 4];
                output[offset++] = transformedNx;
                output[offset++] = transformedNy;
                output[offset++] = transformedNz;
            }
            return offset;
        }
    }
}
