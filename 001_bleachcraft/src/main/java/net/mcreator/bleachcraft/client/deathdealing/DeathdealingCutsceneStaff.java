package net.mcreator.bleachcraft.client.deathdealing;

import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.ginto.GintoProps;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Renders the cutscene staff (and other models routed through {@link #renderModel}) with the
 * deathdealing galaxy material through a {@link HassheinGalaxyRenderer}, and submits its
 * outline through {@link HassheinPartOutline}.
 */
public final class DeathdealingCutsceneStaff {
    /** Name of the model this class takes over. */
    public static final String MODEL = "vollstandig_dd_staff";

    /** Glow strength passed to the galaxy material. */
    private static final float GLOW = 0.75f;

    /**
     * Renderers are cached per model name and jobs per model and caller key; both live for the
     * whole session.
     */
    private static final Map<String, HassheinGalaxyRenderer> RENDERERS =
            new HashMap<>();
    private static final Map<String, HassheinGalaxyRenderer.Job> JOBS =
            new HashMap<>();

    private DeathdealingCutsceneStaff() {
    }

    /**
     * The entity id and reiatsu colour the material is tinted with.
     */
    public record Owner(int id, float[] reiatsu) {
        public static Owner of(Entity entity) {
            return new Owner(entity == null ? -1 : entity.getId(), DeathdealingLook.reiatsu(entity));
        }
    }

    /** Whether the given model is the cutscene staff. */
    public static boolean handles(GintoModel model) {
        return model != null && MODEL.equals(model.name());
    }

    /**
     * Replaces the generic prop pass for the cutscene staff.
     *
     * @return false when the caller should render the prop itself
     */
    public static boolean renderProp(GintoProps.Prop prop, Owner owner, GintoProps.Context context,
                                     PoseStack stack, SubmitNodeCollector tasks,
                                     CameraRenderState camera) {
        // False hands the prop back to the caller; true means it was dealt with here, even if
        // nothing was drawn.
        if (prop == null || !handles(prop.model())) {
            return false;
        }
        // Without the shader the caller falls back to its normal prop rendering.
        if (!available()) {
            return false;
        }
        GintoVfxRenderer.Frame frame = prop.frame().apply(context);
        if (frame == null) {
            // A null frame means there is nothing to draw this tick, and the caller must not draw
            // the prop either.
            return true;
        }
        return render(prop.model(), prop.object(), frame, context.partial(), owner,
                "arm|" + owner.id(), stack, tasks, camera);
    }

    /** True when the reiatsu shader is active and the world pass is being rendered. */
    public static boolean available() {
        return ReiatsuShaderClient.isActive()
                && DeathdealingRender.context() == ReiatsuRenderContext.WORLD;
    }

    /**
     * Renders the model as the {@code "staff"} layer at rest scale 1.
     *
     * @return false when the material is unavailable and the caller should render normally
     */
    public static boolean render(GintoModel model, GintoVfxObject object, GintoVfxRenderer.Frame frame, float partial,
                                 Owner owner, String key, PoseStack stack,
                                 SubmitNodeCollector tasks,
                                 CameraRenderState camera) {
        return renderModel(model, object, frame, partial, owner, key, "staff", 1f, stack, tasks, camera);
    }

    /**
     * Records the model's geometry and submits it with the galaxy material and an outline.
     *
     * @param layer the layer name the geometry is recorded and submitted under
     * @param restScale scale passed to the rest-pose replay
     * @return false when the material is unavailable and the caller should render normally
     */
    public static boolean renderModel(GintoModel model, GintoVfxObject object, GintoVfxRenderer.Frame frame, float partial,
                                      Owner owner, String key, String layer, float restScale, PoseStack stack,
                                      SubmitNodeCollector tasks,
                                      CameraRenderState camera) {
        if (!available()) {
            return false;
        }
        if (!ReiatsuRenderBridge.shouldRender()
                || SenbonzakuraMaterials.renderingShadowPass()) {
            // Returning true here stops the caller from drawing the plain model during shadow
            // passes or when the bridge says to skip.
            return true;
        }
        HassheinGalaxyRenderer renderer = RENDERERS.computeIfAbsent(model.name(),
                k -> new HassheinGalaxyRenderer(model));
        HassheinGalaxyRenderer.Job job = JOBS.computeIfAbsent(model.name() + "|" + key,
                k -> new HassheinGalaxyRenderer.Job());
        // Keeps the job pool bounded by dropping it entirely once it grows past 64 keys.
        if (JOBS.size() > 64) {
            JOBS.clear();
        }
        job.reset();
        job.layerOf = n -> layer;
        job.hide = n -> false;
        job.adjust = null;
        // The renderer reads the job during the pass; finally clears it so a throwing render does
        // not leave it set for a later call.
        renderer.job = job;
        try {
            GeoRenderState state = renderer.fillRenderState(object, frame,
                    renderer.createRenderState(object, frame), partial);
            PoseStack copy = new PoseStack();
            // The caller's stack is copied so the render pass cannot change its pose.
            copy.last().set(stack.last());
            renderer.performRenderPass(state, copy, tasks, camera);
        } finally {
            renderer.job = null;
        }
        var g = job.geometry;
        var r = job.rest;
        Identifier atlas = model.reiatsuMask() != null ? model.reiatsuMask() : model.texture();
        int count = g.count;
        // Fewer than four vertices cannot make a single quad, so nothing is submitted.
        if (count < 4) {
            return true;
        }
        boolean rest = job.hasRest;
        float time = DeathdealingRender.clock(Minecraft.getInstance().level, partial);
        float ox = 0, oy = 0, oz = 0;
        // Without a rest pose the first recorded vertex is used as the material origin.
        if (!rest) {
            ox = g.xyz[0];
            oy = g.xyz[1];
            oz = g.xyz[2];
        }
        // When the frame has no distance, the squared distance of the first vertex from the origin
        // is used for sorting.
        double distanceSq = frame.distanceSq() > 0.0
                ? frame.distanceSq()
                : (double) g.xyz[0] * g.xyz[0] + g.xyz[1] * g.xyz[1] + g.xyz[2] * g.xyz[2];
        DeathdealingMaterial material =
                DeathdealingLook.galaxy((pose, consumer) -> {
                    if (rest) {
                        DeathdealingRender.replayRest(consumer, g.xyz, g.uv, g.normal,
                                r.xyz, restScale, 0, count, 0xFFFFFFFF);
                    } else {
                        DeathdealingRender.replay(consumer, g.xyz, g.uv, g.normal, 0, count, 0xFFFFFFFF);
                    }
                }, atlas, 0, time, 1f, 1f, ox, oy, oz, 0.0f,
                new float[]{0f, 0f, 0f}, GLOW, false, owner.reiatsu(),
                new float[]{1f, 1f, 1f}, 0.0f)
                .writesSceneDepth(true)
                .bridgeDepthPrepass(true)
                .build();
        float[] glow = DeathdealingLook.tinted("HASSHEIN_LOOK", "outline_glow", owner.reiatsu());
        tasks.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                new ReiatsuSubmitNode(
                        DeathdealingRender.identity(), atlas,
                        DeathdealingRender.state(glow),
                        ReiatsuRenderContext.WORLD,
                        material, distanceSq,
                        "deathdealing_cutscene_" + layer));
        // The outline is only submitted while the outline pass is taking parts.
        if (HassheinPartOutline.accepting()) {
            HassheinPartOutline.submit(owner.id(), layer, atlas, g.xyz, g.uv, 0, count, glow, distanceSq);
        }
        return true;
    }

}
