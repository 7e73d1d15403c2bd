/*
 * Builds the GINTO models used by Explode's effects, a table of their pixel-art clips, and the
 * helpers that turn a caster and a clip time into ready-to-draw submissions. A caller picks a look
 * (pixel or bomb) from the caster's reiatsu color, builds a frame with world or here, then calls
 * fill to turn that frame into one render state per model layer. Renderers are cached in a static
 * map keyed by model name and layer, so each pair is built once and reused across calls.
 */
package net.mcreator.bleachcraft.client.explode;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.ginto.GintoKit;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuReduxRouting;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Explode's GINTO models, their clip lengths and the frame/material helpers shared by its
 * renderers.
 */
public final class ExplodeModels {

        private ExplodeModels() {
        }

        // ---- Explode's models -----------------------------------------------

        /** The bomb — reiatsu material; parts prefixed {@code lit_} go to the lit layer. */
        public static final GintoModel BOMB = GintoModel.of("explode_bomb", null, GeckoMaterialLayers.Mode.REIATSU,
                        Map.of("lit_", GeckoMaterialLayers.Mode.LIT),
                        Set.of(GeckoMaterialLayers.Mode.REIATSU, GeckoMaterialLayers.Mode.LIT))
                        .withReiatsuDescriptor(ReiatsuReduxRouting.EXPLODE_BOMB);

        /** Pixel-art effect models (lit only). */
        public static final GintoModel BLAST = GintoModel.of("explode_blast", null, GeckoMaterialLayers.Mode.LIT,
                        Map.of(), Set.of(GeckoMaterialLayers.Mode.LIT));
        public static final GintoModel SLASH = GintoModel.of("explode_slash", null, GeckoMaterialLayers.Mode.LIT,
                        Map.of(), Set.of(GeckoMaterialLayers.Mode.LIT));
        public static final GintoModel DASH = GintoModel.of("explode_dash", null, GeckoMaterialLayers.Mode.LIT,
                        Map.of(), Set.of(GeckoMaterialLayers.Mode.LIT));
        public static final GintoModel CROSS = GintoModel.of("explode_cross", null, GeckoMaterialLayers.Mode.LIT,
                        Map.of(), Set.of(GeckoMaterialLayers.Mode.LIT));

        /**
         * Only the four lit-only effect models; BOMB is not in this list, though its clips appear
         * in PIXEL_CLIPS.
         */
        static final List<GintoModel> PIXEL_MODELS = List.of(BLAST, SLASH, DASH, CROSS);

        /** Model, clip name and clip length for every pixel-art clip. */
        static final List<Object[]> PIXEL_CLIPS = List.of(
                        new Object[] {BLAST, "explode_blast", 0.6},
                        new Object[] {BLAST, "explode_blast_pillar", 0.8},
                        new Object[] {SLASH, "explode_slash", 0.25},
                        new Object[] {DASH, "explode_dash", 0.3},
                        new Object[] {CROSS, "explode_cross", 0.35},
                        new Object[] {CROSS, "explode_cross_final", 0.9},
                        new Object[] {BOMB, "explode_bomb_form", 0.25},
                        new Object[] {BOMB, "explode_bomb_idle", 0.5});

        // ---- Clip lengths ---------------------------------------------------

        public static final double BOMB_FORM = 0.25;
        /**
         * The lengths below equal the durations in PIXEL_CLIPS (for example explode_blast 0.6 and
         * BLAST_LEN), so a change to one should be matched in the other.
         */
        public static final double BLAST_LEN = 0.6;
        public static final double PILLAR_LEN = 0.8;
        public static final double SLASH_LEN = 0.25;
        public static final double DASH_LEN = 0.3;
        public static final double CROSS_LEN = 0.35;
        public static final double CROSS_FINAL_LEN = 0.9;

        public static final float PIXEL_GLOW = 1.0f;
        public static final float LIT_TINT = 0.25f;

    /** One renderer per model and layer, created on first use. */
    private static final java.util.Map<String, GintoVfxRenderer> RENDERERS = new java.util.HashMap<>();

    static GintoVfxRenderer renderer(GintoModel model, GeckoMaterialLayers.Mode layer) {
        // The key joins model name and layer name with '#', so two models sharing a name also
        // share renderers; the lambda runs only when the key is absent.
        return RENDERERS.computeIfAbsent(model.name() + "#" + layer.name(), k -> new GintoVfxRenderer(model, layer));
    }

    /** A filled render state paired with the renderer that draws it. */
    record Submission(GintoVfxRenderer renderer, GeoRenderState state) {
    }

    /** The caster's reiatsu primary color, or a sky-blue fallback when there is no living caster. */
    static int palette(net.minecraft.client.multiplayer.ClientLevel level, int casterId) {
        // A null level or an unknown id both leave e null, which falls through to the fallback
        // color.
        net.minecraft.world.entity.Entity e = level == null ? null : level.getEntity(casterId);
        // Masking with 0xFFFFFF drops the top byte and keeps the 24-bit rgb.
        return e instanceof net.minecraft.world.entity.LivingEntity living
                        ? net.mcreator.bleachcraft.data.AppearanceVariables.get(living).getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF
                        : 0x00BFFF;
    }

    static net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot profile(
                    net.minecraft.client.multiplayer.ClientLevel level, int casterId) {
        // Looked up the same way as in palette; a caster that is not a LivingEntity passes null to
        // capture.
        net.minecraft.world.entity.Entity e = level == null ? null : level.getEntity(casterId);
        return net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot.capture(
                        e instanceof net.minecraft.world.entity.LivingEntity living
                                        ? net.mcreator.bleachcraft.data.AppearanceVariables.get(living) : null);
    }

    /** Pixel-art look: both tones are the caster palette. */
    static GeckoMaterialLayers.Look pixel(ClientLevel level, int casterId) {
        int palette = palette(level, casterId);
        // Both tones get the same palette, and the two floats are fixed for every caster.
        return new GeckoMaterialLayers.Look(palette, palette, 1.0f, 0.35f, profile(level, casterId));
    }

    /** Bomb look: the second tone mixes the caster palette with white. */
    static GeckoMaterialLayers.Look bomb(ClientLevel level, int casterId) {
        int palette = palette(level, casterId);
        // Unlike pixel, only the second tone is blended with white; the first stays the raw
        // palette.
        return new GeckoMaterialLayers.Look(palette, GeckoMaterialLayers.mix(0xFFFFFF, palette, 0.25f), 1.0f, 0.35f,
                        profile(level, casterId));
    }

    /** Adds one submission per layer of {@code model} to {@code out}. */
    static void fill(java.util.List<Submission> out, GintoModel model, GintoVfxObject object,
                                    GintoVfxRenderer.Frame frame, float partial) {
        // Passes null for skip, so no real layer is matched and every layer is drawn.
        fill(out, model, object, frame, partial, null);
    }

    /** Adds one submission per layer of {@code model} to {@code out}, leaving out the
     * layer {@code skip}. */
    static void fill(java.util.List<Submission> out, GintoModel model, GintoVfxObject object,
                                    GintoVfxRenderer.Frame frame, float partial,
                                    GeckoMaterialLayers.Mode skip) {
            // One submission per layer, in the order model.layers() gives; BOMB yields two
            // (REIATSU and LIT), the pixel models one.
            for (GeckoMaterialLayers.Mode layer : model.layers()) {
                        if (layer == skip) {
                                    continue;
                        }
                        // Cached renderer for this model and layer, created here on first use.
                        GintoVfxRenderer renderer = renderer(model, layer);
                        // The state is created and filled at once from the same object and frame,
                        // so each submission holds a complete state for its renderer.
                        out.add(new Submission(renderer,
                                    renderer.fillRenderState(object, frame, renderer.createRenderState(object, frame), partial)));
            }
    }

    /** World frame. */
    static GintoVfxRenderer.Frame world(String clip, double seconds, boolean loop, Vec3 at,
                                                            org.joml.Quaternionf rotation, Vector3f scale, GeckoMaterialLayers.Look look, double distanceSq) {
        // Negative seconds clamp to 0, so a clip asked for before its start shows its first frame.
        return new GintoVfxRenderer.Frame(clip, Math.max(0.0, seconds), loop, null, 0.0, false, at, rotation, scale,
                                                        null, look, null, 1.0f, 0xF000F0, distanceSq, null, null);
    }

    /** Frame without a position or rotation. */
    static GintoVfxRenderer.Frame here(String clip, double seconds, boolean loop, Vector3f scale,
                                                       GeckoMaterialLayers.Look look, double distanceSq) {
        // Same frame as world but with null position and rotation.
        return new GintoVfxRenderer.Frame(clip, Math.max(0.0, seconds), loop, null, 0.0, false, null, null, scale,
                                                        null, look, null, 1.0f, 0xF000F0, distanceSq, null, null);
    }

    /** Orient helper: face {@code dir}, then roll by {@code rollDeg}. */
    static org.joml.Quaternionf orient(Vec3 dir, double rollDeg) {
            // The basis's z axis points opposite dir; a near-zero dir (length squared under 1e-9)
            // falls back to +Z instead of normalizing a zero vector.
            Vec3 z = dir.lengthSqr() < 1.0e-9 ? new Vec3(0.0, 0.0, 1.0) : dir.normalize().scale(-1.0);
            // When z is within about 10 degrees of vertical, world up would be nearly parallel to
            // z and its cross product would collapse, so the X axis is used as the reference
            // instead.
            Vec3 up = Math.abs(z.y) > 0.985 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            Vec3 x = up.cross(z).normalize();
            // z and x are unit and perpendicular, so this y is unit as well and the three form an
            // orthonormal basis. Example: dir (1,0,0) gives z (-1,0,0), up (0,1,0), x (0,0,1), y
            // (0,1,0).
            Vec3 y = z.cross(x);
            org.joml.Quaternionf q = GintoKit.fromAxes(x, y, z);
            // A zero roll skips the extra rotation; otherwise the quaternion is rotated by rollDeg
            // about the local -Z axis, which points along dir.
            if (rollDeg != 0.0) {
                        q.rotateAxis((float) Math.toRadians(rollDeg), 0.0f, 0.0f, -1.0f);
            }
            return q;
    }

    static final float LIT_GLOW = 1.2f;

}
