package net.mcreator.bleachcraft.client.trialfx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.explode.ExplodeVfxBatch;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Voxel instance renderer for the trial effects: cubes, light cards, flat
 * emitters, angular boxes and smoke puffs collect here each frame and draw in
 * one batch through the shared {@link ExplodeParticleBridge} live source.
 *
 * <p>Per cube (17 floats): world center (3), size (3), yaw cos/sin (2), srgb
 * rgb (3), glow factor (1), mode (1), take-over fade (1) and the raw material
 * rgb (3).
 */
final class TrialFxVoxels implements ExplodeVfxBatch.LiveSource {

    static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/trial_cell.png");
    static final int MAX = 12_000;
    private static final int STRIDE = 17;
    /**
     * Fixed capacity, allocated once: 12,000 cubes × 17 floats = 204,000 floats. Overflow is
     * dropped, never grown.
     */
    private static final float[] CUBES = new float[MAX * STRIDE];
    private static int count;

    /** Additive light cards, drawn by {@link #writeLight}. */
    static final int HALO_MAX = 2_500;
    private static final int HALO_STRIDE = 9;    // center (3), size (1), yaw cs (2), hdr rgb (3)
    private static final float[] HALOS = new float[HALO_MAX * HALO_STRIDE];
    private static int halos;

    /** Flat emitters, drawn by {@link #writeLight} after the halos. */
    static final int LIGHT_MAX = 12_000;
    private static final int LIGHT_STRIDE = 11;   // center (3), size (3), cs/sn (2), hdr rgb (3)
    private static final float[] LIGHTS = new float[LIGHT_MAX * LIGHT_STRIDE];
    private static int lights;

    /** Angular-detail boxes with per-face shade. */
    static final int BOX_MAX = 1_024;
    private static final int BOX_STRIDE = 21;    // center (3), 3×half-axis (9), srgb rgb (3), raw rgb (3), emit rgb (3)
    private static final float[] BOXES = new float[BOX_MAX * BOX_STRIDE];
    private static int boxes;

    /** Alpha-blended smoke puffs, drawn as rotated billboards by {@link #writeBlend}. */
    static final int PUFF_MAX = 3_000;
    private static final int PUFF_STRIDE = 11;   // center (3), size (1), srgb rgb (3), alpha (1), tile seed (1), spin (1), top-solid (1)
    private static final float[] PUFFS = new float[PUFF_MAX * PUFF_STRIDE];
    private static int puffs;

    private static final TrialFxVoxels SOURCE = new TrialFxVoxels();
    private static boolean registered;

    private TrialFxVoxels() {
    }

    /** Clear the frame and (re)attach to the registry; call once per frame. */
    static synchronized void begin() {
        count = 0;
        puffs = 0;
        halos = 0;
        lights = 0;
        boxes = 0;
        // Registration is retried every frame until batching is enabled, then happens once;
        // registered is never reset, and clear() does not detach.
        if (!registered && ExplodeParticleBridge.batchEnabled()) {
            ExplodeParticleBridge.registerLive(SOURCE);
            registered = true;
        }
    }

    /** Queue one yawed cube. Silently dropped past {@link #MAX} or when fully faded. */
    static synchronized void add(TrialFxKit kit,
            float lx, float ly, float lz, float sx, float sy, float sz,
            float[] u0, float glow, int mode, float fade) {
        // A fade at or above 0.999 counts as fully taken over, so nothing is queued.
        if (count >= MAX || fade >= 0.999f) return;
        int i = count++ * STRIDE;
        // The local offset is yawed about +Y: x = lx·c − lz·s, z = lx·s + lz·c. Example: c = 0, s
        // = 1 turns local (1, 0, 0) into world offset (0, 0, 1). Every queue method uses the same
        // rotation.
        CUBES[i] = (float) (kit.o.x + lx * kit.c - lz * kit.s);
        CUBES[i + 1] = (float) (kit.o.y + ly);
        CUBES[i + 2] = (float) (kit.o.z + lx * kit.s + lz * kit.c);
        CUBES[i + 3] = sx;
        CUBES[i + 4] = sy;
        CUBES[i + 5] = sz;
        CUBES[i + 6] = kit.c;
        CUBES[i + 7] = kit.s;
        // srgb clamps to [0, 1], so the raw values are stored separately for the glow pass, which
        // needs them above 1.
        for (int k = 0; k < 3; k++) CUBES[i + 8 + k] = srgb(u0[k]);
        CUBES[i + 11] = glow;
        CUBES[i + 12] = mode;
        CUBES[i + 13] = fade;
        CUBES[i + 14] = u0[0];                     // raw material rgb (may exceed 1) for
        CUBES[i + 15] = u0[1];                     // the glow pass
        CUBES[i + 16] = u0[2];
    }

    /** Queue one light card. {@code colour} may exceed 1 (up to 4× is packed by
     *  {@link #hdr}); {@code strength} scales it, and cards at or below 0.002
     *  are dropped. */
    static synchronized void halo(TrialFxKit kit,
            float lx, float ly, float lz, float size, float[] colour, float strength) {
        // Strength is premultiplied into the stored colour, so the card keeps no separate
        // intensity.
        if (halos >= HALO_MAX || strength <= 0.002f) return;
        int i = halos++ * HALO_STRIDE;
        HALOS[i] = (float) (kit.o.x + lx * kit.c - lz * kit.s);
        HALOS[i + 1] = (float) (kit.o.y + ly);
        HALOS[i + 2] = (float) (kit.o.z + lx * kit.s + lz * kit.c);
        HALOS[i + 3] = size;
        HALOS[i + 4] = kit.c;
        HALOS[i + 5] = kit.s;
        for (int k = 0; k < 3; k++) HALOS[i + 6 + k] = colour[k] * strength;
    }

    /** Queue one solid angular-detail box. Its camera-facing faces each get one
     *  flat colour ({@code albedo · (0.74 + 0.26 · faceUp)} with a softer
     *  0.74 + 0.19 · faceDown underside). {@code emit}, if given, is added on
     *  every face. */
    static synchronized void box(TrialFxKit kit, float[] o,
            float[] ux, float[] uy, float[] uz, float[] u0, float[] emit) {
        if (boxes >= BOX_MAX) return;
        int i = boxes++ * BOX_STRIDE;
        BOXES[i] = (float) (kit.o.x + o[0] * kit.c - o[2] * kit.s);
        BOXES[i + 1] = (float) (kit.o.y + o[1]);
        BOXES[i + 2] = (float) (kit.o.z + o[0] * kit.s + o[2] * kit.c);
        float[][] ax = {ux, uy, uz};
        // The half-axes are yawed about +Y like the center, and their heights stay unchanged.
        for (int a = 0; a < 3; a++) {      // rotate yaw about +Y, keep height
            BOXES[i + 3 + a * 3] = ax[a][0] * kit.c - ax[a][2] * kit.s;
            BOXES[i + 4 + a * 3] = ax[a][1];
            BOXES[i + 5 + a * 3] = ax[a][0] * kit.s + ax[a][2] * kit.c;
        }
        for (int k = 0; k < 3; k++) {
            BOXES[i + 12 + k] = srgb(u0[k]);
            BOXES[i + 15 + k] = u0[k];       // raw rgb for the
            BOXES[i + 18 + k] = emit == null ? 0f : emit[k]; // emissive shading
        }
    }

    /** Queue one flat emitter; dropped at or below strength 0.002. */
    static synchronized void light(TrialFxKit kit,
            float lx, float ly, float lz, float sx, float sy, float sz,
            float[] colour, float strength) {
        if (lights >= LIGHT_MAX || strength <= 0.002f) return;
        int i = lights++ * LIGHT_STRIDE;
        LIGHTS[i] = (float) (kit.o.x + lx * kit.c - lz * kit.s);
        LIGHTS[i + 1] = (float) (kit.o.y + ly);
        LIGHTS[i + 2] = (float) (kit.o.z + lx * kit.s + lz * kit.c);
        LIGHTS[i + 3] = sx;
        LIGHTS[i + 4] = sy;
        LIGHTS[i + 5] = sz;
        LIGHTS[i + 6] = kit.c;
        LIGHTS[i + 7] = kit.s;
        for (int k = 0; k < 3; k++) LIGHTS[i + 8 + k] = colour[k] * strength;
    }

    /** Queue one smoke puff; dropped when nearly transparent or sizeless. */
    static synchronized void puff(TrialFxKit kit,
            float lx, float ly, float lz, float size, float[] colourwork,
            float alpha, float seed, float spin, float top) {
        // At alpha 0.004 the stored byte would already round to only 1 of 255; below that the puff
        // is not queued.
        if (puffs >= PUFF_MAX || alpha < 0.004f || size <= 0f) return;
        int i = puffs++ * PUFF_STRIDE;
        PUFFS[i] = (float) (kit.o.x + lx * kit.c - lz * kit.s);
        PUFFS[i + 1] = (float) (kit.o.y + ly);
        PUFFS[i + 2] = (float) (kit.o.z + lx * kit.s + lz * kit.c);
        PUFFS[i + 3] = size;
        for (int k = 0; k < 3; k++) PUFFS[i + 4 + k] = srgb(colourwork[k]);
        PUFFS[i + 7] = alpha;
        PUFFS[i + 8] = seed;
        PUFFS[i + 9] = spin;   // billboard rotation angle
        PUFFS[i + 10] = top;   // top-solid bias (0..1)
    }

    /** Number of cubes queued this frame. */
    static synchronized int count() {
        return count;
    }

    /**
     * The same reset as begin(), without touching registration.
     */
    static synchronized void clear() {
        count = 0;
        puffs = 0;
        halos = 0;
        lights = 0;
        boxes = 0;
    }

    private static float srgb(float x) {
        x = Math.clamp(x, 0f, 1f);
        // Standard sRGB encode applied after clamping; for example 0.5 becomes about 0.735.
        return x <= 0.0031308f ? 12.92f * x : 1.055f * (float) Math.pow(x, 1.0 / 2.4) - 0.055f;
    }

    @Override
    public boolean active() {
        // An instance method, but the queues are static and written under the class lock, so it
        // locks the class rather than this.
        synchronized (TrialFxVoxels.class) {
            return count > 0 || halos > 0 || lights > 0 || boxes > 0 || puffs > 0;
        }
    }

    @Override
    public Identifier texture() {
        return TEXTURE;
    }

    @Override
    public int write(VertexConsumer out, boolean warp, double now, Vec3 cam) {
        // The warp pass draws nothing from this source.
        if (warp) return 0;
        int n = 0;
        synchronized (TrialFxVoxels.class) {
            for (int j = 0; j < count; j++) {
                int i = j * STRIDE;
                float cx = (float) (CUBES[i] - cam.x);
                float cy = (float) (CUBES[i + 1] - cam.y);
                float cz = (float) (CUBES[i + 2] - cam.z);
                float hx = CUBES[i + 3] * 0.5f;
                float hy = CUBES[i + 4] * 0.5f;
                float hz = CUBES[i + 5] * 0.5f;
                float cs = CUBES[i + 6];
                float sn = CUBES[i + 7];
                float r = CUBES[i + 8], g = CUBES[i + 9], b = CUBES[i + 10];
                // Offset by 16 so a solid cube's uv2 never carries the 0 sent by boxes and by the
                // emission passes; the cast truncates toward zero.
                int mode = (int) CUBES[i + 12] + 16;
                int fade = Math.round(Math.clamp(CUBES[i + 13], 0f, 1f) * 255f);
                // The solid pass writes a zero alpha byte; the take-over fade travels in uv2
                // instead.
                int alpha = 0;

                // ±x / ±z side faces (rotated) and the cap, front-facing only.
                float nx = cs * hx, nz = sn * hx, tx = -sn * hz, tz = cs * hz;
                // The camera sits at the origin in this space, so d ≥ 0 means the face on the
                // +cs/+sn axis points toward it. Only that face of each pair is emitted, giving
                // three quads per cube instead of six.
                float d = -(cx * cs + cz * sn);
                float px = cx + nx * (d >= 0f ? 1f : -1f);
                float pz = cz + nz * (d >= 0f ? 1f : -1f);
                n += face(out, px, cy, pz, tx, 0f, tz, 0f, hy, 0f, argb(alpha, r, g, b, 0.80f), mode, fade);
                d = -(-cx * sn + cz * cs);
                px = cx + tx * (d >= 0f ? 1f : -1f);
                pz = cz + tz * (d >= 0f ? 1f : -1f);
                n += face(out, px, cy, pz, nx, 0f, nz, 0f, hy, 0f, argb(alpha, r, g, b, 0.68f), mode, fade);
                // up = -cy is positive when the camera is above the center: then the top cap is
                // drawn at full shade, otherwise the underside at 0.55.
                float up = -cy;
                n += face(out, cx, cy + (up >= 0f ? hy : -hy), cz, nx, 0f, nz, tx, 0f, tz, argb(alpha, r, g, b, up >= 0f ? 1f : 0.55f), mode, fade);
            }
            // Solid angular-detail boxes: one flat colour per face, shaded by
            // how far the face normal points up.
            for (int bx = 0; bx < boxes; bx++) {
                int b = bx * BOX_STRIDE;
                float bcx = (float) (BOXES[b] - cam.x);
                float bcy = (float) (BOXES[b + 1] - cam.y);
                float bcz = (float) (BOXES[b + 2] - cam.z);
                for (int f = 0; f < 3; f++) {
                    int fu = b + 3 + f * 3;
                    int fv = b + 3 + ((f + 1) % 3) * 3;
                    int fw = b + 3 + ((f + 2) % 3) * 3;
                    // camera-facing half only
                    float nx = BOXES[fu], ny = BOXES[fu + 1], nz = BOXES[fu + 2];
                    float between = bcx * nx + bcy * ny + bcz * nz;
                    // side is +1 when the +axis face looks at the camera. The face center is the
                    // box center pushed by the full axis vector, so the stored axes are
                    // half-extents and the other two axes span the face.
                    float side = -between >= 0f ? 1f : -1f;
                    // sky dot → per-face level (up brightest, underside dimmest)
                    float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                    float up = side * ny / Math.max(len, 1e-6f);
                    // Shade runs from 1.0 for a face pointing straight up, through 0.74 for a
                    // vertical face, down to 0.55 for one pointing straight down.
                    float face = up >= 0f ? 0.74f + 0.26f * up : 0.74f + 0.19f * up;
                    int argb;
                    // Only a positive emission sum takes the emissive path; a null emit stored
                    // zeros, so those boxes use the plain branch.
                    if (BOXES[b + 18] + BOXES[b + 19] + BOXES[b + 20] > 0f) {
                        // emissive materials: linear shade (face^2.2) on the raw
                        // rgb plus the emission, then back to srgb
                        float lit = (float) Math.pow(face, 2.2);
                        argb = argb(0,
                                srgb(BOXES[b + 15] * lit + BOXES[b + 18]),
                                srgb(BOXES[b + 16] * lit + BOXES[b + 19]),
                                srgb(BOXES[b + 17] * lit + BOXES[b + 20]), 1f);
                    } else {
                        // Plain boxes multiply the already-srgb colour by the shade, so this
                        // branch does not shade in linear space.
                        argb = argb(0, BOXES[b + 12], BOXES[b + 13], BOXES[b + 14], face);
                    }
                    n += face(out, bcx + nx * side, bcy + ny * side, bcz + nz * side,
                            BOXES[fv], BOXES[fv + 1], BOXES[fv + 2],
                            BOXES[fw], BOXES[fw + 1], BOXES[fw + 2], argb, 0, 0);
                }
            }
        }
        return n;
    }

    /** Whether the light passes (halos, lights, glowing cubes) will draw anything this frame. */
    static synchronized boolean glowing() {
        return halos > 0 || lights > 0 || glowCubes() > 0;
    }

    private static int glowCubes() {
        int n = 0;
        // Not synchronized itself; it relies on the caller holding the class lock, as glowing()
        // does.
        for (int j = 0; j < count; j++) if (CUBES[j * STRIDE + 11] > 0f) n++;
        return n;
    }

    /** Emission pass for the cubes carrying glow: the raw material rgb × glow,
     *  packed HDR, on the same side/cap faces as {@link #write}. */
    static int writeGlow(VertexConsumer out, Vec3 cam) {
        int n = 0;
        synchronized (TrialFxVoxels.class) {
            for (int j = 0; j < count; j++) {
                int i = j * STRIDE;
                float glow = CUBES[i + 11];
                if (glow <= 0f) continue;
                float cx = (float) (CUBES[i] - cam.x);
                float cy = (float) (CUBES[i + 1] - cam.y);
                float cz = (float) (CUBES[i + 2] - cam.z);
                float hx = CUBES[i + 3] * 0.5f;
                float hy = CUBES[i + 4] * 0.5f;
                float hz = CUBES[i + 5] * 0.5f;
                float cs = CUBES[i + 6];
                float sn = CUBES[i + 7];
                // Glow multiplies the raw material rgb, so values above 1 survive into the HDR
                // pack.
                int argb = hdr(CUBES[i + 14] * glow, CUBES[i + 15] * glow, CUBES[i + 16] * glow);
                int fade = Math.round(Math.clamp(CUBES[i + 13], 0f, 1f) * 255f);
                float nx = cs * hx, nz = sn * hx, tx = -sn * hz, tz = cs * hz;
                float d = -(cx * cs + cz * sn);
                float px = cx + nx * (d >= 0f ? 1f : -1f);
                float pz = cz + nz * (d >= 0f ? 1f : -1f);
                n += face(out, px, cy, pz, tx, 0f, tz, 0f, hy, 0f, argb, 0, fade);
                d = -(-cx * sn + cz * cs);
                px = cx + tx * (d >= 0f ? 1f : -1f);
                pz = cz + tz * (d >= 0f ? 1f : -1f);
                n += face(out, px, cy, pz, nx, 0f, nz, 0f, hy, 0f, argb, 0, fade);
                float up = -cy;
                n += face(out, cx, cy + (up >= 0f ? hy : -hy), cz, nx, 0f, nz, tx, 0f, tz, argb, 0, fade);
            }
        }
        return n;
    }

    /** Pack an HDR colour (channels up to 4×) into one ARGB int: alpha is the
     *  scale in quarters and the rgb the chroma-preserving [0,1] remainder. */
    private static int hdr(float r, float g, float b) {
        // The scale m is the brightest channel clamped to [1, 4], so colours at or below 1 keep
        // their rgb and get alpha 64, and channels past 4 saturate. Example: (2, 1, 0.5) gives m =
        // 2, alpha = round(2/4 · 255) = 128 and rgb srgb(1), srgb(0.5), srgb(0.25).
        float m = Math.clamp(Math.max(r, Math.max(g, b)), 1f, 4f);
        return argb(Math.round(m / 4f * 255f), srgb(r / m), srgb(g / m), srgb(b / m), 1f);
    }

    /** Emission pass for the light cards and flat emitters. */
    static int writeLight(VertexConsumer out, Vec3 cam) {
        int n = 0;
        synchronized (TrialFxVoxels.class) {
            for (int j = 0; j < halos; j++) {
                int i = j * HALO_STRIDE;
                float cx = (float) (HALOS[i] - cam.x);
                float cy = (float) (HALOS[i + 1] - cam.y);
                float cz = (float) (HALOS[i + 2] - cam.z);
                float h = HALOS[i + 3] * 0.5f;
                float cs = HALOS[i + 4];
                float sn = HALOS[i + 5];
                int argb = hdr(HALOS[i + 6], HALOS[i + 7], HALOS[i + 8]);
                // the same side/cap faces as the cubes
                float nx = cs * h, nz = sn * h, tx = -sn * h, tz = cs * h;
                float d = -(cx * cs + cz * sn);
                float px = cx + nx * (d >= 0f ? 1f : -1f);
                float pz = cz + nz * (d >= 0f ? 1f : -1f);
                n += face(out, px, cy, pz, tx, 0f, tz, 0f, h, 0f, argb, 0, 0);
                d = -(-cx * sn + cz * cs);
                px = cx + tx * (d >= 0f ? 1f : -1f);
                pz = cz + tz * (d >= 0f ? 1f : -1f);
                n += face(out, px, cy, pz, nx, 0f, nz, 0f, h, 0f, argb, 0, 0);
                float up = -cy;
                n += face(out, cx, cy + (up >= 0f ? h : -h), cz, nx, 0f, nz, tx, 0f, tz, argb, 0, 0);
            }
            for (int j = 0; j < lights; j++) {
                int i = j * LIGHT_STRIDE;
                float cx = (float) (LIGHTS[i] - cam.x);
                float cy = (float) (LIGHTS[i + 1] - cam.y);
                float cz = (float) (LIGHTS[i + 2] - cam.z);
                float hx = LIGHTS[i + 3] * 0.5f;
                float hy = LIGHTS[i + 4] * 0.5f;
                float hz = LIGHTS[i + 5] * 0.5f;
                float cs = LIGHTS[i + 6];
                float sn = LIGHTS[i + 7];
                int ai = hdr(LIGHTS[i + 8], LIGHTS[i + 9], LIGHTS[i + 10]);
                float nx = cs * hx, nz = sn * hx, tx = -sn * hz, tz = cs * hz;
                float d = -(cx * cs + cz * sn);
                float px = cx + nx * (d >= 0f ? 1f : -1f);
                float pz = cz + nz * (d >= 0f ? 1f : -1f);
                n += face(out, px, cy, pz, tx, 0f, tz, 0f, hy, 0f, ai, 0, 0);
                d = -(-cx * sn + cz * cs);
                px = cx + tx * (d >= 0f ? 1f : -1f);
                pz = cz + tz * (d >= 0f ? 1f : -1f);
                n += face(out, px, cy, pz, nx, 0f, nz, 0f, hy, 0f, ai, 0, 0);
                float up = -cy;
                n += face(out, cx, cy + (up >= 0f ? hy : -hy), cz, nx, 0f, nz, tx, 0f, tz, ai, 0, 0);
            }
        }
        return n;
    }

    @Override
    public int writeBlend(VertexConsumer out, double now, Vec3 cam, Vector3f right, Vector3f up) {
        // Smoke puffs: a camera-facing quad per puff, rotated by its spin
        // around the view axis, uv = face-space offset + 0.5 ∈ [0,1]² and
        // uv2 = (tile seed, top-solid bias).
        int n = 0;
        synchronized (TrialFxVoxels.class) {
            for (int j = 0; j < puffs; j++) {
                int i = j * PUFF_STRIDE;
                float cx = (float) (PUFFS[i] - cam.x);
                float cy = (float) (PUFFS[i + 1] - cam.y);
                float cz = (float) (PUFFS[i + 2] - cam.z);
                float size = PUFFS[i + 3];
                int alpha = Math.round(Math.clamp(PUFFS[i + 7], 0f, 1f) * 255f);
                // Puff rgb is already srgb in [0, 1], so it needs no clamp before packing. Here
                // the top byte is real opacity, unlike the cube passes.
                int argb = alpha << 24
                        | (Math.round(PUFFS[i + 4] * 255f)) << 16
                        | (Math.round(PUFFS[i + 5] * 255f)) << 8
                        | (Math.round(PUFFS[i + 6] * 255f));
                // The seed is clamped to [0, 1] and spread over 0..30,000 integer steps; the
                // top-solid bias maps to 0..255.
                int seed = Math.round(Math.clamp(PUFFS[i + 8], 0f, 1f) * 30_000f);
                int tu = Math.round(Math.clamp(PUFFS[i + 10], 0f, 1f) * 255f); // top-solid bias
                // spin is an angle in radians.
                float cs = (float) Math.cos(PUFFS[i + 9]), sn = (float) Math.sin(PUFFS[i + 9]);
                for (int corner = 0; corner < 4; corner++) {
                    // Corners run (−,−), (+,−), (+,+), (−,+), so the four vertices go round the
                    // quad in order.
                    float du = corner == 0 || corner == 3 ? -0.5f : 0.5f;
                    float dv = corner < 2 ? -0.5f : 0.5f;
                    float ru = (cs * du - sn * dv) * size;
                    float rv = (sn * du + cs * dv) * size;
                    out.addVertex(cx + right.x * ru + up.x * rv, cy + right.y * ru + up.y * rv,
                                    cz + right.z * ru + up.z * rv)
                            .setUv(du + 0.5f, dv + 0.5f)
                            .setColor(argb)
                            .setUv2(seed, tu);
                }
                n += 4;
            }
        }
        return n;
    }

    /** One flat quad spanning ±u / ±v around p; uv2 carries the mode value and
     *  the take-over fade. */
    private static int face(VertexConsumer out, float px, float py, float pz,
            float ux, float uy, float uz, float vx, float vy, float vz, int argb, int u2, int fadeA) {
        // Corners go p−u−v, p−u+v, p+u+v, p+u−v with uv (0,0), (0,1), (1,1), (1,0). Because u and
        // v are half-extents, the quad spans 2u by 2v.
        out.addVertex(px - ux - vx, py - uy - vy, pz - uz - vz).setUv(0f, 0f).setColor(argb).setUv2(u2, fadeA);
        out.addVertex(px - ux + vx, py - uy + vy, pz - uz + vz).setUv(0f, 1f).setColor(argb).setUv2(u2, fadeA);
        out.addVertex(px + ux + vx, py + uy + vy, pz + uz + vz).setUv(1f, 1f).setColor(argb).setUv2(u2, fadeA);
        out.addVertex(px + ux - vx, py + uy - vy, pz + uz - vz).setUv(1f, 0f).setColor(argb).setUv2(u2, fadeA);
        return 4;
    }

    /**
     * The shade is applied before clamping, so a product over 1 saturates at 255. a is shifted
     * unmasked and must stay in 0..255.
     */
    private static int argb(int a, float r, float g, float b, float shade) {
        int cr = Math.round(Math.clamp(r * shade, 0f, 1f) * 255f);
        int cg = Math.round(Math.clamp(g * shade, 0f, 1f) * 255f);
        int cb = Math.round(Math.clamp(b * shade, 0f, 1f) * 255f);
        return a << 24 | cr << 16 | cg << 8 | cb;
    }
}
