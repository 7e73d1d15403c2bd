/*
 * Builds procedural meshes once as separate position, UV and normal arrays, then draws many
 * transformed copies of them as instances collected in batches. A caller picks a Mesh (a shared
 * constant or one from the torus, sphere or sprite builders) and fills a Batch with per-instance
 * position, 3×3 matrix, scale, fade and atlas cell through put or billboard. Batches may be merged
 * in a Group and paired with a material builder from poison. submit then either builds and
 * prepares the material and queues a depth-tested special node that later calls accept, or uses a
 * plain additive render type where the geometry paints itself through emitFallback with a
 * premultiplied colour. The descriptor, resolved material state and identity pose are static and
 * shared by every submit call.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.vfx.VfxGlowMaterials;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Khung rendering của cụm deathdealing: hình học dựng PROCEDURAL (mesh tách mảng
 * positions/uvs/normals) + batch instance, vẽ qua material {@code deathdealing}
 * khi shader bật, hoặc pass additive phẳng trên {@code DeathdealingMaterial.PIXEL_ATLAS}
 * khi shader tắt.
 */
public final class DeathdealingDraw {

    /** Sáng tối đa (block + sky light = 15). */
    public static final int FULL_BRIGHT = 15728880;
    /** Order mặc định trong batch thế giới. */
    public static final int WORLD_ORDER = 45;

    /** Additive overlay, màu cố định trắng, chỉ test depth. */
    private static final ReiatsuShaderDescriptor DESCRIPTOR = new ReiatsuShaderDescriptor(
            ReiatsuShaderDescriptor.ColorSource.FIXED,
            ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY, true, false, true,
            1.0F, 0.0F, 2.5F,
            0.0F, ReiatsuShaderDescriptor.OutlineMode.INTERNAL, 0.0F,
            ReiatsuShaderDescriptor.DepthPolicy.TEST_ONLY,
            16777215);
    /**
     * Resolved once at class load from the fixed descriptor and a white parity colour, then reused
     * by every shader-path node, so changing the descriptor changes all deathdealing draws at
     * once.
     */
    private static final ReiatsuMaterialState STATE = ReiatsuMaterialState.resolve(
            DESCRIPTOR, ReiatsuProfileSnapshot.parityColor(16777215),
            16777215);
    /**
     * No transform is applied at submit time: Batch.emit writes each instance position directly
     * into the vertex, so coordinates passed to put must already be in the space the collector
     * draws in.
     */
    private static final PoseStack.Pose IDENTITY = new PoseStack().last();
    /** UV cố định trong atlas cho đỉnh fallback không có cell. */
    private static final float FALLBACK_U = 0.1328125F;
    private static final float FALLBACK_V = 0.390625F;
    /**
     * Mode ids passed to poison and written into the z component of uniform slot 0.
     */
    public static final int MODE_GIFT_BAD = 3;
    public static final int MODE_RING = 4;
    public static final int MODE_PIXEL = 5;
    public static final int MODE_HIREN_GLOW = 6;
    public static final int MODE_HIREN_BEAM = 7;
    public static final int MODE_AFTERIMAGE = 8;

    private DeathdealingDraw() {
    }

    /** Thời gian animation (giây) từ game time, wrap 72000 tick. Không có level ⇒ chỉ còn partial. */
    public static float time(float partial) {
        // Without a level the tick count is taken as 0. Example: tick 72005 with partial 0.5 gives
        // (5 + 0.5) / 20 = 0.275 seconds, so the clock restarts every hour of game time.
        ClientLevel level = Minecraft.getInstance().level;
        long ticks = level == null ? 0L : level.getGameTime();
        return (ticks % 72000L + partial) / 20.0F;
    }

    public static boolean shaderActive() {
        return ReiatsuShaderClient.isActive();
    }

    /** Băm tất định (FNV-1a trên các giá trị ×1000) −> [0,1). */
    public static float hash(double... parts) {
        // Each part is scaled by 1000 and floored before mixing, so inputs that differ by less
        // than 0.001 can hash alike; for example 0.0123 and 0.0129 both feed 12. The unsigned
        // result modulo 100000 gives steps of 0.00001 in [0, 1).
        int h = 0x811C9DC5;
        for (double p : parts) {
            h = (h ^ (int) Math.floor(p * 1000.0)) * 0x01000193;
        }
        return (float) ((Integer.toUnsignedLong(h) % 100000L) / 100000.0);
    }

    /** Smoothstep trên [0,1]. */
    public static float ease(float t) {
        // Input is clamped first, so values outside [0,1] return 0 or 1. Example: t = 0.25 gives
        // 0.0625 × 2.5 = 0.15625, and t = 0.5 gives 0.5.
        t = Math.clamp(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /** Material độc với layout uniform chuẩn (S0 time·alpha·mode·k,
     *  S1 tâm·bán kính). Caller ghi thêm các slot khác theo nhu cầu. */
    public static DeathdealingMaterial.Builder poison(Geometry geometry, int mode, float time,
                                                      float alpha, float k,
                                                      double cx, double cy, double cz, float radius) {
        // Returns the builder unbuilt, so the caller can add more slots before submit builds it.
        // Alpha is written both through alpha() and into slot 0, next to time, mode and k; slot 1
        // carries the centre narrowed to float plus the radius.
        return DeathdealingMaterial.builder(DeathdealingMaterial.Block.POISON, geometry)
                .alpha(alpha)
                .set(0, time, alpha, mode, k)
                .set(1, (float) cx, (float) cy, (float) cz, radius)
                .set(2, 0.0F, 1.0F, 0.0F, 1.0F)
                .set(8, 1.0F, 1.0F, 1.0F, 1.0F)
                .set(11, 1.0F, 1.0F, 0.0F, 0.0F);
    }

    /** Submit dual-mode: shader bật ⇒ build + prepare + node đặc biệt; shader tắt ⇒
     *  pass additive phẳng với màu {@code fallbackArgb}. Bỏ qua khi geometry rỗng,
     *  khi prepare thất bại, hoặc khi fallback-alpha ≤ 2. */
    public static void submit(SubmitNodeCollector collector, DeathdealingMaterial.Builder builder,
                              Geometry geometry, double distanceSq, String key, int fallbackArgb) {
        // Convenience overload that queues at WORLD_ORDER.
        submit(collector, builder, geometry, distanceSq, key, fallbackArgb, WORLD_ORDER);
    }

    /**
     * The geometry is checked for emptiness before anything else, so an empty Batch or Group costs
     * no material build. The builder is built only on the shader path; on the fallback path it is
     * never touched, and the material's uniform layout has no effect there.
     */
    public static void submit(SubmitNodeCollector collector, DeathdealingMaterial.Builder builder,
                              Geometry geometry, double distanceSq, String key, int fallbackArgb,
                              int order) {
        if (geometry == null || geometry.isEmpty()) {
            return;
        }
        if (shaderActive()) {
            DeathdealingMaterial material = builder.build();
            // A material that fails prepare is dropped for this frame with no fallback draw.
            if (!material.prepare()) {
                return;
            }
            // The node holds the geometry through the material and receives distanceSq and key
            // along with the shared state and atlas.
            collector.order(order).submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                    new ReiatsuSubmitNode(IDENTITY, DeathdealingMaterial.PIXEL_ATLAS, STATE,
                            ReiatsuRenderContext.WORLD, material, distanceSq, key));
        } else if ((fallbackArgb >>> 24) > 2) {
            // Alpha 2 or below in fallbackArgb skips the draw; for example 0x02FFFFFF is skipped
            // and 0x03FFFFFF is drawn. Colours made by argb always carry alpha 0xFF, so they
            // always pass.
            final RenderType fallback = VfxGlowMaterials.additive(DeathdealingMaterial.PIXEL_ATLAS);
            collector.order(order).submitCustomGeometry(new PoseStack(), fallback,
                    (pose, buffer) -> geometry.emitFallback(pose, buffer, fallbackArgb));
        }
    }

    /** Mesh đỉnh tách mảng: pos {@code x,y,z}, uv {@code u,v}, nor {@code nx,ny,nz}. */
    public static final class Mesh {

        /**
         * Fields are package-visible so Batch.emit, tori and inflated read the arrays directly.
         * pos and nor hold 3 floats per vertex, uv holds 2, and vertices is the count that bounds
         * every loop over them.
         */
        final float[] pos;
        final float[] uv;
        final float[] nor;
        final int vertices;

        Mesh(float[] pos, float[] uv, float[] nor, int vertices) {
            this.pos = pos;
            this.uv = uv;
            this.nor = nor;
            this.vertices = vertices;
        }

        public int vertices() {
            return vertices;
        }

        /** Dữ liệu THÔ (không sao chép) cho các layer tự dựng lại hình học. */
        public float[] positions() {
            return pos;
        }

        public float[] uvs() {
            return uv;
        }

        public float[] normals() {
            return nor;
        }

        /** Mesh từ các quad 4 đỉnh; pháp tuyến phẳng mỗi quad tính từ 3 đỉnh đầu
         *  (quad suy biến ⇒ +Y). */
        public static Mesh fromQuads(float[] pos, float[] uv, int vertices) {
            // Vertices are taken four at a time as quads. Vertices after the last full group of
            // four keep the zero normals the new array starts with. The normal is the cross
            // product of the edges a→b and a→c, so winding order decides which side it faces.
            float[] nor = new float[vertices * 3];
            for (int q = 0; q + 3 < vertices; q += 4) {
                int a = q * 3;
                int b = (q + 1) * 3;
                int c = (q + 2) * 3;
                float ux = pos[b] - pos[a];
                float uy = pos[b + 1] - pos[a + 1];
                float uz = pos[b + 2] - pos[a + 2];
                float vx = pos[c] - pos[a];
                float vy = pos[c + 1] - pos[a + 1];
                float vz = pos[c + 2] - pos[a + 2];
                float nx = uy * vz - uz * vy;
                float ny = uz * vx - ux * vz;
                float nz = ux * vy - uy * vx;
                float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A near-zero cross product means the first three points are collinear or
                // coincide; +Y is used instead of dividing by almost zero.
                if (l < 1e-9F) {
                    nx = 0;
                    ny = 1;
                    nz = 0;
                } else {
                    nx /= l;
                    ny /= l;
                    nz /= l;
                }
                for (int k = 0; k < 4; k++) {
                    nor[(q + k) * 3] = nx;
                    nor[(q + k) * 3 + 1] = ny;
                    nor[(q + k) * 3 + 2] = nz;
                }
            }
            return new Mesh(pos, uv, nor, vertices);
        }
    }

    /** Builder đỉnh tự mở rộng (nhân đôi dung lượng khi đầy). */
    private static final class MeshBuilder {

        /**
         * All three arrays start with room for 256 vertices and always grow together, so checking
         * pos alone in v is enough to keep uv and nor in step.
         */
        float[] pos = new float[256 * 3];
        float[] uv = new float[256 * 2];
        float[] nor = new float[256 * 3];
        int n;

        /**
         * Capacity doubles when the next vertex would overflow pos, so appends stay amortised
         * constant-time. Example: the 257th vertex grows pos from 768 to 1536 floats.
         */
        void v(float x, float y, float z, float u, float t, float nx, float ny, float nz) {
            if ((n + 1) * 3 > pos.length) {
                pos = java.util.Arrays.copyOf(pos, pos.length * 2);
                nor = java.util.Arrays.copyOf(nor, nor.length * 2);
                uv = java.util.Arrays.copyOf(uv, uv.length * 2);
            }
            pos[n * 3] = x;
            pos[n * 3 + 1] = y;
            pos[n * 3 + 2] = z;
            nor[n * 3] = nx;
            nor[n * 3 + 1] = ny;
            nor[n * 3 + 2] = nz;
            uv[n * 2] = u;
            uv[n * 2 + 1] = t;
            n++;
        }

        /**
         * Trims copies to exactly n vertices, so the Mesh never carries the spare capacity of the
         * builder.
         */
        Mesh build() {
            return new Mesh(java.util.Arrays.copyOf(pos, n * 3),
                    java.util.Arrays.copyOf(uv, n * 2), java.util.Arrays.copyOf(nor, n * 3), n);
        }
    }

    /** Geometry pass additive: {@code accept} = pass shader, {@code emitFallback} = pass
     *  phẳng tô màu {@code argb}. */
    public interface Geometry extends BiConsumer<PoseStack.Pose, VertexConsumer> {

        /**
         * True when drawing would emit no vertices; submit checks it before building any material.
         */
        boolean isEmpty();

        void emitFallback(PoseStack.Pose pose, VertexConsumer consumer, int argb);
    }

    /** Nhiều {@link Batch} gộp thành MỘT geometry; batch null/rỗng bị bỏ qua. */
    public static final class Group implements Geometry {

        /**
         * Batches are kept in insertion order, and both passes draw them in that order.
         */
        private final List<Batch> batches = new ArrayList<>();

        /**
         * Returns this so calls can be chained; empty batches are left out, so a Group is empty
         * only when none of its added batches had instances.
         */
        public Group add(Batch batch) {
            if (batch != null && !batch.isEmpty()) {
                batches.add(batch);
            }
            return this;
        }

        @Override
        public boolean isEmpty() {
            return batches.isEmpty();
        }

        @Override
        public void accept(PoseStack.Pose pose, VertexConsumer consumer) {
            for (Batch b : batches) {
                b.accept(pose, consumer);
            }
        }

        @Override
        public void emitFallback(PoseStack.Pose pose, VertexConsumer consumer, int argb) {
            for (Batch b : batches) {
                b.emitFallback(pose, consumer, argb);
            }
        }
    }

    /**
     * Holds up to max instances of one mesh as flat float records, and emits every mesh vertex
     * once per instance with the instance's matrix, scale, fade and atlas cell applied.
     */
    public static final class Batch implements Geometry {

        /** Mỗi instance: 3 pos + ma trận 3×3 (9) + 3 scale + fade + cell = 17. */
        private static final int STRIDE = 17;

        private final Mesh mesh;
        private final int max;
        /**
         * Starts with room for 8 instances and grows on demand in put, never past max instances.
         */
        private float[] data = new float[8 * STRIDE];
        private int count;

        public Batch(Mesh mesh, int max) {
            this.mesh = mesh;
            this.max = max;
        }

        @Override
        public boolean isEmpty() {
            // Also empty when there is no mesh or the mesh has no vertices, even if instances were
            // put.
            return count == 0 || mesh == null || mesh.vertices == 0;
        }

        public int count() {
            return count;
        }

        public boolean full() {
            return count >= max;
        }

        /** Quay quanh trục Y ({@code yaw} rad). */
        public void put(double x, double y, double z, float sx, float sy, float sz,
                        float yaw, float fade, int cell) {
            // Builds the row-major rotation with rows [c,0,s], [0,1,0], [-s,0,c]. Example: yaw =
            // π/2 gives c = 0, s = 1, so local +X ends up along world −Z and local +Z along world
            // +X.
            float c = (float) Math.cos(yaw);
            float s = (float) Math.sin(yaw);
            put(x, y, z, c, 0, s, 0, 1, 0, -s, 0, c, sx, sy, sz, fade, cell);
        }

        /** Ma trận TỔNG QUÁT (hàng-chính). Bỏ qua (không throw) khi batch ĐẦY hoặc
         *  fade đã tàn. */
        public void put(double x, double y, double z,
                        float m00, float m01, float m02, float m10, float m11, float m12,
                        float m20, float m21, float m22,
                        float sx, float sy, float sz, float fade, int cell) {
            // Instances past max or with fade ≤ 0.004 are dropped without notice, so callers that
            // need to know can check full() first. Fade above 1 is stored as 1.
            if (count >= max || fade <= 0.004F) {
                return;
            }
            // Grows to roughly double (count × 2 + 2 records) but never past max. Example with max
            // 20: at count 8 the array grows to 18 records, and at count 18 to 20.
            if ((count + 1) * STRIDE > data.length) {
                data = java.util.Arrays.copyOf(data, Math.min(max, count * 2 + 2) * STRIDE);
            }
            int o = count * STRIDE;
            data[o] = (float) x;
            data[o + 1] = (float) y;
            data[o + 2] = (float) z;
            data[o + 3] = m00;
            data[o + 4] = m01;
            data[o + 5] = m02;
            data[o + 6] = m10;
            data[o + 7] = m11;
            data[o + 8] = m12;
            data[o + 9] = m20;
            data[o + 10] = m21;
            data[o + 11] = m22;
            data[o + 12] = sx;
            data[o + 13] = sy;
            data[o + 14] = sz;
            data[o + 15] = Math.min(1.0F, fade);
            data[o + 16] = cell;
            count++;
        }

        /** Phẳng MẶT CAMERA: 3 trục view làm cột ma trận + một cỡ uniform. */
        public void billboard(double x, double y, double z, float size, float fade, float[] side,
                               float[] up, float[] dir) {
            // side, up and dir go in as matrix columns, so local X, Y and Z map onto them, and a
            // quad in the XY plane such as BILLBOARD faces along dir. Cell −1 keeps the mesh's own
            // UVs in the shader pass.
            put(x, y, z, side[0], up[0], dir[0], side[1], up[1], dir[1], side[2], up[2], dir[2],
                    size, size, size, fade, -1);
        }

        @Override
        public void accept(PoseStack.Pose pose, VertexConsumer vc) {
            emit(pose, vc, false, 0);
        }

        @Override
        public void emitFallback(PoseStack.Pose pose, VertexConsumer vc, int argb) {
            emit(pose, vc, true, argb);
        }

        /**
         * Shared by both passes: solid selects fallback colouring, and argb is ignored when solid
         * is false. Each vertex is scaled per axis, rotated by the instance matrix and offset by
         * the instance position.
         */
        private void emit(PoseStack.Pose pose, VertexConsumer vc, boolean solid, int argb) {
            if (mesh == null) {
                return;
            }
            float[] p = mesh.pos;
            float[] uv = mesh.uv;
            float[] nor = mesh.nor;
            // Fallback colour channels are unpacked once per call, outside the instance loop.
            int fr = (argb >> 16) & 0xFF;
            int fg = (argb >> 8) & 0xFF;
            int fb = argb & 0xFF;
            int fa = argb >>> 24;
            for (int i = 0; i < count; i++) {
                int o = i * STRIDE;
                float cx = data[o];
                float cy = data[o + 1];
                float cz = data[o + 2];
                float q00 = data[o + 3];
                float q01 = data[o + 4];
                float q02 = data[o + 5];
                float q10 = data[o + 6];
                float q11 = data[o + 7];
                float q12 = data[o + 8];
                float q20 = data[o + 9];
                float q21 = data[o + 10];
                float q22 = data[o + 11];
                float sx = data[o + 12];
                float sy = data[o + 13];
                float sz = data[o + 14];
                float fade = data[o + 15];
                int cell = (int) data[o + 16];
                // Shader-pass alpha comes from fade alone; for example fade 0.5 gives round(127.5)
                // = 128.
                int alpha = Math.clamp(Math.round(fade * 255), 0, 255);
                // The cell index picks column cell % 4 and row cell / 4 of the atlas grid.
                // Example: cell 5 is column 1, row 1.
                float cx4 = cell < 0 ? 0 : (cell % 4);
                float cyr = cell < 0 ? 0 : (cell / 4);
                for (int v = 0; v < mesh.vertices; v++) {
                    float px = p[v * 3] * sx;
                    float py = p[v * 3 + 1] * sy;
                    float pz = p[v * 3 + 2] * sz;
                    float nx = nor[v * 3];
                    float ny = nor[v * 3 + 1];
                    float nz = nor[v * 3 + 2];
                    float u = uv[v * 2];
                    float t = uv[v * 2 + 1];
                    // cell ≥ 0: chọn ô trong lưới atlas 4×2 (v lật);
                    // cell < 0: giữ UV của mesh (fallback dùng UV cố định).
                    if (cell >= 0) {
                        // Continuing cell 5 with mesh UV (0.5, 0.25): u = (1 + 0.5) / 4 = 0.375
                        // and t = (1 + 0.75) / 2 = 0.875.
                        u = (cx4 + u) / 4.0F;
                        t = (cyr + (1.0F - t)) / 2.0F;
                    }
                    // Position is rotated by the instance matrix after per-axis scaling, then
                    // offset by the instance centre.
                    var vertex = vc.addVertex(pose,
                            cx + q00 * px + q01 * py + q02 * pz,
                            cy + q10 * px + q11 * py + q12 * pz,
                            cz + q20 * px + q21 * py + q22 * pz);
                    if (solid) {
                        // The fallback premultiplies colour by fade and the fallback alpha and
                        // writes alpha 255. Under additive blending a fainter instance is
                        // therefore a darker colour. Example: red 200, fade 0.5, fa 255 gives 100.
                        float k = fade * (fa / 255.0F);
                        vertex.setColor(Math.round(fr * k), Math.round(fg * k), Math.round(fb * k), 255)
                                .setUv(cell >= 0 ? u : FALLBACK_U, cell >= 0 ? t : FALLBACK_V);
                    } else {
                        // The shader pass sends white and lets the material colour it; only alpha
                        // carries the fade.
                        vertex.setColor(255, 255, 255, alpha).setUv(u, t);
                    }
                    // Normals get the rotation but not the scale, so non-uniform scale leaves them
                    // as the unscaled mesh normals rotated.
                    vertex.setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT)
                            .setNormal(pose,
                                    q00 * nx + q01 * ny + q02 * nz,
                                    q10 * nx + q11 * ny + q12 * nz,
                                    q20 * nx + q21 * ny + q22 * nz);
                }
            }
        }
    }

    /* ---------------- Layout accessors + builder hình học ---------------- */

    public static float num(String export, String path, float fallback) {
        // Forwards to the layout store with the caller's fallback value.
        return DeathdealingLayout.num(export, path, fallback);
    }

    public static float[] nums(String export, String path, float... fallback) {
        return DeathdealingLayout.nums(export, path, fallback);
    }

    public static float[] rgb(String export, String path, int fallback) {
        return DeathdealingLayout.rgb(export, path, fallback);
    }

    /**
     * Fade is baked into the RGB channels and alpha is always 0xFF. Example: rgb {1, 0.5, 0} with
     * fade 0.5 gives r = 128, g = 64, b = 0, packed as 0xFF804000.
     */
    public static int argb(float[] rgb, float fade) {
        int r = Math.clamp(Math.round(rgb[0] * fade * 255), 0, 255);
        int g = Math.clamp(Math.round(rgb[1] * fade * 255), 0, 255);
        int b = Math.clamp(Math.round(rgb[2] * fade * 255), 0, 255);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Quad dẹt nằm ngang (mặt phẳng XZ) {@code [-.5,.5]}, pháp tuyến +Y. */
    public static final Mesh FLAT = flat();

    /** Hình chữ X (2 mặt phẳng đứng quanh trục Y). */
    public static final Mesh CROSSED = crossed(2);

    /** Quad đứng (mặt phẳng XY) {@code [-.5,.5]}, UV đầy, pháp tuyến +Z. */
    public static final Mesh BILLBOARD = billboardQuad();

    /** Cầu UV lat/long bán kính 1. */
    public static final Mesh SPHERE = sphere(12, 16);

    /**
     * Four vertices form one quad; u runs along X and v runs from +Z to −Z.
     */
    private static Mesh flat() {
        MeshBuilder b = new MeshBuilder();
        b.v(-0.5F, 0, 0.5F, 0, 0, 0, 1, 0);
        b.v(0.5F, 0, 0.5F, 1, 0, 0, 1, 0);
        b.v(0.5F, 0, -0.5F, 1, 1, 0, 1, 0);
        b.v(-0.5F, 0, -0.5F, 0, 1, 0, 1, 0);
        return b.build();
    }

    /**
     * Plane i is rotated by i·π/planes, so the planes are spread over half a turn; two planes give
     * angles 0 and π/2, a cross seen from above.
     */
    private static Mesh crossed(int planes) {
        MeshBuilder b = new MeshBuilder();
        for (int i = 0; i < planes; i++) {
            // Each plane spans length 1 along (cos, sin) in XZ and height 1 along Y; the normal
            // (−sin, 0, cos) is perpendicular to that direction.
            double ang = i * Math.PI / planes;
            float cx = (float) (Math.cos(ang) * 0.5);
            float cz = (float) (Math.sin(ang) * 0.5);
            float nx = (float) -Math.sin(ang);
            float nz = (float) Math.cos(ang);
            // Corner x in {−1, 1} is scaled by the half-width components, and y goes straight into
            // height; UV maps x to u = (x+1)/2 and y to v = y + 0.5.
            float[][] quad = {{-1, -0.5F}, {1, -0.5F}, {1, 0.5F}, {-1, 0.5F}};
            for (float[] corner : quad) {
                b.v(cx * corner[0], corner[1], cz * corner[0],
                        (corner[0] + 1) / 2, corner[1] + 0.5F, nx, 0, nz);
            }
        }
        return b.build();
    }

    /**
     * Same layout as spriteQuad(0, 1, 1, 0): v = 0 at the bottom edge.
     */
    private static Mesh billboardQuad() {
        MeshBuilder b = new MeshBuilder();
        b.v(-0.5F, -0.5F, 0, 0, 0, 0, 0, 1);
        b.v(0.5F, -0.5F, 0, 1, 0, 0, 0, 1);
        b.v(0.5F, 0.5F, 0, 1, 1, 0, 0, 1);
        b.v(-0.5F, 0.5F, 0, 0, 1, 0, 0, 1);
        return b.build();
    }

    /** Torus quanh trục Y: bán kính vòng {@code ring}, bán kính ống {@code tube}. */
    public static Mesh torus(float ring, float tube, int radial, int tubular) {
        // Every quad writes its four vertices separately, with none shared, so the mesh has radial
        // × tubular × 4 vertices; for example torus(1, 0.1, 8, 16) has 512.
        MeshBuilder b = new MeshBuilder();
        for (int j = 0; j < tubular; j++) {
            for (int i = 0; i < radial; i++) {
                int[][] quad = {{j, i}, {j + 1, i}, {j + 1, i + 1}, {j, i + 1}};
                for (int[] c : quad) {
                    // u is the angle around the ring (tubular steps) and v the angle around the
                    // tube (radial steps); the last step lands back on angle 2π, closing the seam
                    // with UV 1.
                    double u = c[0] * Math.PI * 2 / tubular;
                    double v = c[1] * Math.PI * 2 / radial;
                    double cu = Math.cos(u);
                    double su = Math.sin(u);
                    double cv = Math.cos(v);
                    double sv = Math.sin(v);
                    float x = (float) ((ring + tube * cv) * cu);
                    float z = (float) ((ring + tube * cv) * su);
                    float y = (float) (tube * sv);
                    // The normal (cos v·cos u, sin v, cos v·sin u) is the unit vector from the
                    // tube centre line to the vertex, so it needs no normalising.
                    b.v(x, y, z, (float) c[0] / tubular, (float) c[1] / radial,
                            (float) (cv * cu), (float) sv, (float) (cv * su));
                }
            }
        }
        return b.build();
    }

    /** Quad đứng {@code [-.5,.5]} với miền UV {@code [u0,v0]–[u1,v1]} (v0 ở trên). */
    public static Mesh spriteQuad(float u0, float v0, float u1, float v1) {
        // The bottom vertices take v1 and the top take v0, so with v0 < v1 the sprite is upright
        // in a top-down atlas.
        MeshBuilder b = new MeshBuilder();
        b.v(-0.5F, -0.5F, 0, u0, v1, 0, 0, 1);
        b.v(0.5F, -0.5F, 0, u1, v1, 0, 0, 1);
        b.v(0.5F, 0.5F, 0, u1, v0, 0, 0, 1);
        b.v(-0.5F, 0.5F, 0, u0, v0, 0, 0, 1);
        return b.build();
    }

    /** Gộp nhiều torus ({@code {ring,tube,yOffset}} mỗi tầng). */
    public static Mesh tori(float[][] spec, int radial, int tubular) {
        // Each spec row is expanded into a full torus, shifted up by its third value and appended;
        // normals are unchanged by the shift. Every row must hold at least three values.
        MeshBuilder b = new MeshBuilder();
        for (float[] ring : spec) {
            Mesh m = torus(ring[0], ring[1], radial, tubular);
            for (int v = 0; v < m.vertices; v++) {
                // Reads the temporary mesh's arrays directly, which the package-visible fields
                // allow.
                b.v(m.pos[v * 3], m.pos[v * 3 + 1] + ring[2], m.pos[v * 3 + 2],
                        m.uv[v * 2], m.uv[v * 2 + 1],
                        m.nor[v * 3], m.nor[v * 3 + 1], m.nor[v * 3 + 2]);
            }
        }
        return b.build();
    }

    /**
     * Latitude steps run from the +Y pole (θ = 0) to the −Y pole (θ = π), so the quads touching
     * the poles collapse to triangles. SPHERE, with 12 × 16 quads, has 768 vertices.
     */
    private static Mesh sphere(int lat, int lon) {
        MeshBuilder b = new MeshBuilder();
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                int[][] quad = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                for (int[] c : quad) {
                    double th = c[0] * Math.PI / lat;
                    double ph = c[1] * Math.PI * 2 / lon;
                    float x = (float) (Math.sin(th) * Math.cos(ph));
                    float y = (float) Math.cos(th);
                    float z = (float) (Math.sin(th) * Math.sin(ph));
                    // On a unit sphere the position is already the outward unit normal, so it is
                    // passed as both. u follows longitude and v follows latitude.
                    b.v(x, y, z, (float) c[1] / lon, (float) c[0] / lat, x, y, z);
                }
            }
        }
        return b.build();
    }

    /** Bản sao mesh với mỗi đỉnh đẩy theo pháp tuyến {@code d} khối; uv/nor dùng chung. */
    public static Mesh inflated(Mesh mesh, float d) {
        // A null mesh yields null rather than throwing, so the result may feed Batch, whose emit
        // skips a null mesh.
        if (mesh == null) {
            return null;
        }
        // Only positions are cloned before being moved. Example: SPHERE inflated by 0.1 has radius
        // 1.1; a quad mesh with flat normals moves each face outward as a whole.
        float[] pos = mesh.pos.clone();
        for (int v = 0; v < mesh.vertices; v++) {
            pos[v * 3] += mesh.nor[v * 3] * d;
            pos[v * 3 + 1] += mesh.nor[v * 3 + 1] * d;
            pos[v * 3 + 2] += mesh.nor[v * 3 + 2] * d;
        }
        return new Mesh(pos, mesh.uv, mesh.nor, mesh.vertices);
    }
}
