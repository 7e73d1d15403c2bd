/*
 * Decides, per entity and per frame, whether the zombie bow draws solid, hidden, burning away or
 * forming back in, and draws the two animated phases itself. frame() picks the state from the
 * zombie client, then the installed source, then the clip playing in VisionaryAnimationClient
 * timed against BEATS through forClip(). submitted() turns that state into a skip signal for the
 * caller's own quad, or submits replacement geometry. The replacement is a flat translucent fade
 * when the reiatsu shader is off, otherwise a shader material fed by emitRest(). Each part is a
 * float[][] of xyz positions, xyz normals and, for the fallback, uv pairs.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingRender;
import net.mcreator.bleachcraft.client.zombie.ZombieClient;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Burn/form dissolve of the zombie bow's parts, timed by per-clip beats.
 *
 * <p>{@link #frame} asks the zombie client and the installed
 * {@link EromielBowDissolve.Source} first and only then falls back to the
 * clip playing in {@link VisionaryAnimationClient}. Clips without beats leave
 * the bow solid.
 */
public final class ZombieBowDissolve {
    private ZombieBowDissolve() {
    }

    /**
     * Volatile so a source installed from another thread is seen by the render thread; frame()
     * reads it once into a local so the null check and the call use the same instance.
     */
    private static volatile EromielBowDissolve.@Nullable Source source;

    private static final double NONE = Double.NaN;

    /** Beat times per clip, in clip seconds; NaN where the clip has none. */
    static final Map<String, EromielBowDissolve.Beats> BEATS = Map.of(
            "zombie_severance", new EromielBowDissolve.Beats(0.15, 0.8),
            "zombie_munchy_conjure", new EromielBowDissolve.Beats(0.16, Double.NaN),
            "zombie_munchy_fly", new EromielBowDissolve.Beats(Double.NaN, Double.NaN),
            "zombie_munchy_bite", new EromielBowDissolve.Beats(Double.NaN, 0.46),
            "zombie_ddbc_shake", new EromielBowDissolve.Beats(0.22, 0.95));

    /**
     * Passing null removes the installed source, leaving only the zombie client and the clip
     * beats.
     */
    public static void setSource(EromielBowDissolve.@Nullable Source next) {
        source = next;
    }

    /**
     * Whether this clip has dissolve beats for the bow.
     */
    public static boolean hasBeats(@Nullable String clip) {
        return clip != null && BEATS.containsKey(clip);
    }

    /** Pure beat evaluation: burn before the arm-up beat, form after the release beat. */
    public static EromielBowDissolve.Frame forClip(@Nullable String clip, double clipSeconds) {
        EromielBowDissolve.Beats beats = clip == null ? null : BEATS.get(clip);
        // Written as a negated >= so a NaN time is rejected along with negative times.
        if (beats == null || !(clipSeconds >= 0.0)) {
            return EromielBowDissolve.Frame.SOLID;
        }
        if (!beats.startsHidden()) {
            // The burn starts 0.15 s before the arm-up beat, clamped at zero: for
            // zombie_severance, armUp 0.15 gives burnAt 0.0.
            double burnAt = Math.max(0.0, beats.armUp() - 0.15);
            if (clipSeconds < burnAt) {
                return EromielBowDissolve.Frame.SOLID;
            }
            // With burnAt 0.0, a time of 0.05 s yields burn(0.05 / 0.15), about one third of the
            // way through.
            if (clipSeconds < burnAt + 0.15) {
                return EromielBowDissolve.Frame.burn((clipSeconds - burnAt) / 0.15);
            }
        }
        // A NaN release means the bow never re-forms in this clip, so it stays hidden once burned.
        if (!Double.isNaN(beats.release()) && !(clipSeconds < beats.release())) {
            // The form lasts 0.3 s: with release 0.8, a time of 0.95 gives progress 0.5, and from
            // 1.1 on the bow is solid again.
            double formProgress = (clipSeconds - beats.release()) / 0.3;
            return formProgress >= 1.0
                    ? EromielBowDissolve.Frame.SOLID
                    : EromielBowDissolve.Frame.form(formProgress);
        }
        // Reached between the end of the burn and the release beat, or for the whole rest of a
        // clip with no release.
        return EromielBowDissolve.Frame.HIDDEN;
    }

    public static EromielBowDissolve.Frame frame(int entityId, double exactGameTime) {
        // Any RuntimeException from either lookup drops through to the animation clock rather than
        // breaking the render.
        try {
            // The zombie client's frame first, then the installed source.
            EromielBowDissolve.Frame kitFrame = ZombieClient.bowFrame(entityId, exactGameTime);
            if (kitFrame != null) {
                return kitFrame;
            }
            EromielBowDissolve.Source wave = source;
            EromielBowDissolve.Frame waved = wave == null ? null : wave.bowDissolve(entityId, exactGameTime);
            if (waved != null) {
                return waved;
            }
        } catch (RuntimeException failure) {
            // Best-effort: a failing source falls back to the animation clock.
        }
        // The active-state lookup takes whole ticks, so the partial tick is floored away here but
        // kept for the clip time below.
        VisionaryAnimationClient.Entry visionary = VisionaryAnimationClient.getActiveState(
                entityId, (long) Math.floor(exactGameTime));
        if (visionary != null && BEATS.containsKey(visionary.animationName)) {
            // A zero or negative speed is treated as normal speed.
            double rate = visionary.animationSpeed > 0.0F ? visionary.animationSpeed : 1.0;
            // Ticks to clip seconds at 20 ticks a second: 30 ticks at speed 1.0 is 1.5 s.
            double clipSeconds = (exactGameTime - visionary.startGameTime) * rate / 20.0;
            return forClip(visionary.animationName, clipSeconds);
        }
        // No source and no clip with beats leaves the bow drawn normally.
        return EromielBowDissolve.Frame.SOLID;
    }

    /** Submit the dissolve. Returns true when the caller should SKIP its vanilla quad. */
    public static boolean submitted(int entityId, PoseStack stack, SubmitNodeCollector tasks,
                                    net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext context,
                                    double distanceSq, List<float[][]> parts) {
        // Negative ids, GUI renders and empty part lists keep the caller's quad, so no dissolve
        // shows in inventory views.
        if (entityId < 0 || context == net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext.GUI
                || parts == null || parts.isEmpty()) {
            return false;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) {
            return false;
        }
        // Partial tick added so the dissolve moves smoothly between game ticks.
        double exactGameTime = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        EromielBowDissolve.Frame f = frame(entityId, exactGameTime);
        // False tells the caller to draw its own quad as usual.
        if (f.phase() == EromielBowDissolve.Phase.SOLID) {
            return false;
        }
        if (f.phase() == EromielBowDissolve.Phase.HIDDEN) {
            return true; // skip the caller's quad, draw nothing in its place
        }
        if (!net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient.isActive()) {
            // Without the shader: a flat navy fade through the mask texture.
            int alpha = Math.round(255.0F * f.opacity()) << 24;
            // Opacity 0.5 gives round(127.5) = 128 in the alpha byte over the fixed RGB.
            int tint = FALLBACK_RGB | alpha; // navy
            tasks.submitCustomGeometry(stack,
                    net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(MASK),
                    (pose, buffer) -> emit(pose, buffer, parts, tint));
            return true;
        }
        net.minecraft.world.entity.Entity owner = mc.level.getEntity(entityId);
        // An unloaded owner falls back to NAVY, the same colour as FALLBACK_RGB in 0..1 floats.
        float[] reiatsu = owner == null
                ? NAVY
                : net.mcreator.bleachcraft.client.deathdealing.DeathdealingLook.reiatsu(owner);
        // Game time wrapped at 24000 ticks, then in seconds, so the float shader time stays small.
        float time = (mc.level.getGameTime() % 24000L) / 20.0F;
        boolean burn = f.phase() == EromielBowDissolve.Phase.BURN;
        // Capped below 1 so the sweep front never reaches its far end.
        float sweep = Math.clamp(f.front(), 0.0f, 0.999f);
        float scale = frontScale(parts);
        // Slot 2 carries the front reach, negated during the burn so the sweep runs the other way.
        // Scene depth is written only for in-world renders.
        net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial disintegration =
                net.mcreator.bleachcraft.client.deathdealing.DeathdealingLook
                        .galaxy((p, b) -> emitRest(p, b, parts, scale),
                                TEXTURE, 6, time, 1f, sweep,
                                0f, 0f, 0f, 0f, ZombieBowDissolve.ORIGIN, 1f, false,
                                reiatsu, ZombieBowDissolve.WHITE, 0f)
                        .set(2, 0f, 0f, 0f, burn ? -FRONT_REACH : FRONT_REACH)
                        .rgb(3, reiatsu, 0f)
                        .writesSceneDepth(context == net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext.WORLD)
                        .bridgeDepthPrepass(true)
                        .build();
        // The pose is copied because the stack may move on before the node runs; the key string
        // separates burn from form and one context from another.
        tasks.submitSpecial(net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                new net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode(
                        stack.last().copy(), TEXTURE,
                        net.mcreator.bleachcraft.client.deathdealing.DeathdealingRender.state(reiatsu),
                        context, disintegration, distanceSq,
                        "zombie_bow_dissolve|" + (burn ? "burn" : "form") + "|" + context));
        // The caller skips its quad because the shader geometry replaces it.
        return true;
    }

    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/white.png");

    /** Texture of the flat fallback when the shader is off. */
    private static final Identifier MASK = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/zombie_bow_mask.png");

    private static final int FALLBACK_RGB = 0x1C2A63;
    private static final float UNIT = 12.0f;
    private static final int MODE_TINTED = 6;

    /** Fallback reiatsu colour when the holder is not loaded. */
    private static final float[] NAVY = {0.10980392f, 0.16470589f, 0.3882353f};

    /** WHITE body: no tint over the interior. */
    private static final float[] WHITE = {1f, 1f, 1f};
    /** Shader-space origin. */
    private static final float[] ORIGIN = {0f, 0f, 0f};

    /** Reach the farthest vertex is scaled to by {@link #frontScale}. */
    static final float FRONT_HALF = 1.6f;
    /** Front-sweep reach; negated for the burn phase. */
    static final float FRONT_REACH = 1.78f;

    /**
     * Emit the parts with their scaled rest position packed into the overlay
     * and light channels.
     */
    private static void emitRest(PoseStack.Pose pose, VertexConsumer buffer, List<float[][]> parts, float toModel) {
        // Positions go through the full pose and normals through its normal matrix; the rest
        // coordinates below use the untransformed positions.
        var m = labToModel(pose.pose());
        var n = m.normal(new org.joml.Matrix3f());
        var p = new org.joml.Vector3f();
        var nq = new org.joml.Vector3f();
        for (float[][] part : parts) {
            float[] pos = part[0], nor = part[1];
            // Steps one xyz triple at a time; a trailing incomplete triple is ignored.
            for (int i = 0, len = pos.length; i + 2 < len; i += 3) {
                m.transformPosition(pos[i], pos[i + 1], pos[i + 2], p);
                n.transform(nor[i], nor[i + 1], nor[i + 2], nq);
                // Only normals with real length are normalised, avoiding a divide by zero on
                // degenerate input.
                if (nq.lengthSquared() > 1e-12f) {
                    nq.normalize();
                }
                // Colour -1 is opaque white and uv is unused; overlay and light instead carry the
                // vertex's rest position scaled by frontScale() for the shader.
                buffer.addVertex(p.x, p.y, p.z, -1, 0f, 0f,
                        DeathdealingRender.restOverlay(pos[i] * toModel, pos[i + 1] * toModel),
                        DeathdealingRender.restLight(pos[i + 2] * toModel),
                        nq.x, nq.y, nq.z);
            }
        }
    }

    /**
     * Works on a copy so the caller's pose is not changed; the bow is shrunk to 0.75 and turned
     * half a turn about Y.
     */
    private static Matrix4f labToModel(Matrix4f itemPose) {
        return new Matrix4f(itemPose)
                .scale(0.75f)
                .rotateY(3.1415927f);
    }

    /**
     * Scale that maps the farthest vertex of the parts onto {@link #FRONT_HALF}.
     */
    static float frontScale(List<float[][]> parts) {
        // Starting above zero keeps the division finite: empty parts, or parts all at the origin,
        // give 1.6 / sqrt(0.001), about 50.6.
        double far2 = 1e-3;
        for (float[][] part : parts) {
            float[] pos = part[0];
            for (int i = 0, len = pos.length; i + 2 < len; i += 3) {
                far2 = Math.max(far2,
                        pos[i] * pos[i]
                                + pos[i + 1] * pos[i + 1]
                                + pos[i + 2] * pos[i + 2]);
            }
        }
        // A farthest vertex at distance 0.8 gives a scale of 2.0, putting it at 1.6 in rest space.
        return (float) (FRONT_HALF / Math.sqrt(far2));
    }

    /**
     * Draws the fallback fade: same transform as emitRest() but with real uvs, a flat tint, no
     * overlay and full-bright light.
     */
    private static void emit(PoseStack.Pose pose, VertexConsumer buffer, List<float[][]> parts, int argb) {
        var m = labToModel(pose.pose());
        var n = m.normal(new org.joml.Matrix3f());
        var p = new org.joml.Vector3f();
        var nq = new org.joml.Vector3f();
        for (float[][] part : parts) {
            float[] pos = part[0], nor = part[1], uv = part[2];
            // t walks the uv pairs, two floats for every three position floats.
            for (int i = 0, t = 0, len = pos.length; i + 2 < len; i += 3, t += 2) {
                m.transformPosition(pos[i], pos[i + 1], pos[i + 2], p);
                n.transform(nor[i], nor[i + 1], nor[i + 2], nq);
                // Normalise only when the normal is not degenerate.
                if (nq.lengthSquared() > 1e-12f) {
                    nq.normalize();
                }
                buffer.addVertex(p.x, p.y, p.z)
                      .setColor(argb)
                      .setUv(uv[t], uv[t + 1])
                      .setOverlay(OverlayTexture.NO_OVERLAY)
                      .setLight(15728880)
                      .setNormal(nq.x, nq.y, nq.z);
            }
        }
    }
}
