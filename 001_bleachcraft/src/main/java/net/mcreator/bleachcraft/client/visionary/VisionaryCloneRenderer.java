package net.mcreator.bleachcraft.client.visionary;

import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.entity.VisionaryCloneEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/// The clone figure, drawn with the player renderer through a [VisionaryClonePuppet] that
/// carries the owner's look.
///
/// On top of that:
/// - **Materialise** — in cutscene mode the reveal fades in with a decaying positional jitter,
///   and early on a faint offset ghost trails the figure.
/// - **Bomb build** — in bomb mode the bomb model is drawn at the clone's hands, playing the clip
///   from [VisionaryClient] or an idle clip when none is announced.
public final class VisionaryCloneRenderer extends EntityRenderer<VisionaryCloneEntity, VisionaryCloneRenderer.State> {
    /// Scale of the bomb rig relative to the figure.
    static final float RIG_SCALE = 0.9375F;

    /**
     * Mount offsets in model pixels; 16 pixels make one block before RIG_SCALE is applied.
     */
    static final float BODY_PIVOT_PX = 24F;
    static final float MOUNT_DOWN_PX = 5F;
    static final float MOUNT_BACK_PX = 2F;

    /// Peak positional jitter, in blocks, at the start of the materialise.
    static final float PHASE_JITTER = 0.08F;

    /// Peak ghost opacity, and the materialise progress at which the ghost has faded out.
    static final float GHOST_ALPHA = 0.18F;
    /**
     * The ghost fades from GHOST_ALPHA at u = 0 down to zero at u = 0.35.
     */
    static final float GHOST_UNTIL = 0.35F;

    /// Figure opacity at the start of the materialise.
    static final float PHASE_FROM = 0.25F;

    /**
     * Weak keys let an unloaded clone's bomb object and profile be collected without explicit
     * cleanup.
     */
    private static final Map<VisionaryCloneEntity, GintoVfxObject> BOMBS = new WeakHashMap<>();

    /// Each clone's owner profile, captured the first time its bomb is built.
    private static final Map<VisionaryCloneEntity, ReiatsuProfileSnapshot> PROFILES = new WeakHashMap<>();

    public VisionaryCloneRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.5F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(VisionaryCloneEntity clone, State state, float partial) {
        super.extractRenderState(clone, state, partial);
        // The state object is reused between frames, so every field is reset before any early
        // return can leave old values behind.
        state.avatar = null;
        state.ghost = null;
        state.renderer = null;
        state.bomb = null;
        state.alpha = 1F;
        state.ghostAlpha = 0F;
        state.jitter = Vec3.ZERO;
        state.ghostOffset = Vec3.ZERO;

        if (!(clone.level() instanceof ClientLevel level)) {
            return;
        }
        // Partial ticks are added so the fade and jitter run smoothly between ticks.
        double now = level.getGameTime() + partial;
        if (clone.mode() == VisionaryCloneEntity.Mode.CUTSCENE) {
            if (clone.isInvisible() || now < clone.appearTick()) {
                return;
            }
            // Kept at 1 or more, so an appearTick equal to or past solidTick snaps to solid with
            // no division by zero.
            double span = Math.max(1, clone.solidTick() - clone.appearTick());
            float u = (float) Mth.clamp((now - clone.appearTick()) / span, 0.0, 1.0);
            if (u < 1F) {
                // A rapid positional jitter that decays as the figure solidifies.
                double amp = PHASE_JITTER * Math.pow(1F - u, 1.5);
                // Works out to 190 radians per second of game time.
                double w = (now / 20.0) * 190.0;
                Vec3 jit = new Vec3(
                        Math.sin(w) * amp,
                        Math.sin(w * 1.37 + 1.1) * amp * 0.5,
                        Math.sin(w * 0.83 + 2.3) * amp);
                state.jitter = jit;
                // Opacity rises linearly from 0.25 at u = 0 to 1 at u = 1; from u = 1 on, alpha
                // stays at 1 and there is no jitter.
                state.alpha = PHASE_FROM + (1F - PHASE_FROM) * u;

                // A faint ghost offset against the jitter, fading out early in the reveal.
                if (u < GHOST_UNTIL) {
                    // For example, at u = 0.175, halfway to GHOST_UNTIL, the ghost opacity is
                    // 0.09.
                    state.ghostAlpha = GHOST_ALPHA * (1F - u / GHOST_UNTIL);
                    state.ghostOffset = new Vec3(-jit.x * 1.8 + 0.06, -jit.y, -jit.z * 1.8);
                }
            }
        } else {
            if (clone.isInvisible() || now < clone.hiddenUntil()) {
                return;
            }
        }

        VisionaryClonePuppet puppet = VisionaryClonePuppet.of(clone);
        if (puppet == null) {
            return;
        }
        // Posed here as well as in tickAll so the figure matches this frame even before the next
        // tick.
        puppet.pose(clone);
        AvatarRenderer<AbstractClientPlayer> renderer = entityRenderDispatcher.getPlayerRenderer(puppet);
        AvatarRenderState avatar = renderer.createRenderState(puppet, partial);
        // Name and score are cleared so the clone never shows the owner's name tag.
        avatar.nameTag = null;
        avatar.scoreText = null;
        state.avatar = avatar;
        state.renderer = renderer;
        state.cloneId = clone.getId();

        // A second, faint pose drawn only while the ghost is visible.
        if (state.ghostAlpha > 0.003F) {
            AvatarRenderState ghost = renderer.createRenderState(puppet, partial);
            ghost.nameTag = null;
            ghost.scoreText = null;
            state.ghost = ghost;
        }

        if (clone.mode() == VisionaryCloneEntity.Mode.BOMB) {
            // Null when the bomb model is missing, and then only the figure is drawn.
            state.bomb = bomb(level, clone, partial, now, state.distanceToCameraSq);
        }
    }

    /// The clone's bomb layers, or `null` when the bomb model is not loaded. The clip and its
    /// timing come from [VisionaryClient], falling back to the looping idle clip.
    private static List<Submission> bomb(ClientLevel level, VisionaryCloneEntity clone, float partial,
            double now, double distanceSq) {
        VisionaryModels.Vfx model = VisionaryModels.get("visionary_clone_bomb");
        if (model == null) {
            return null; // no bomb model loaded
        }
        GintoVfxObject object = BOMBS.computeIfAbsent(clone, c -> new GintoVfxObject());
        VisionaryClient.MountClip clip = VisionaryClient.bombClip(clone.ownerEntityId(), clone.bombIndex(), now);
        String name = clip != null ? clip.clip() : "visionary_clone_bomb_idle";
        double seconds = clip != null
                ? clip.seconds()
                : VisionaryModels.clipTime(VisionaryModels.clip("visionary_clone_bomb_idle"), (clone.tickCount + partial) / 20.0);
        boolean loop = clip != null ? clip.loop() : true;

        // Mount the bomb relative to the interpolated body rotation.
        float body = Mth.rotLerp(partial, clone.yBodyRotO, clone.yBodyRot);
        double phi = Math.toRadians(body);
        // Turns the body yaw into a model frame; the extra half turn below makes the bomb face the
        // same way as the body.
        Quaternionf frame = new Quaternionf().rotateY((float) (Math.PI - phi));
        Vector3f offset = frame.transform(new Vector3f(
                0F,
                (BODY_PIVOT_PX - MOUNT_DOWN_PX) / 16F * RIG_SCALE,
                MOUNT_BACK_PX / 16F * RIG_SCALE));
        Quaternionf rotation = new Quaternionf(frame).rotateY((float) Math.PI);
        GintoVfxRenderer.Mount mount = new GintoVfxRenderer.Mount(offset, rotation, RIG_SCALE);

        int palette = VisionaryModels.palette(level, clone.ownerEntityId());
        ReiatsuProfileSnapshot profile =
                PROFILES.computeIfAbsent(clone, c -> VisionaryModels.profile(level, c.ownerEntityId()));
        int light = VisionaryClient.worldLight(level, clone.position().add(0, 1, 0));

        List<Submission> out = new ArrayList<>();
        {
            VisionaryModels.Clip info = VisionaryModels.clip(name);
            double bakeLength = VisionaryModels.holdLength(info);
            Vec3 world = clone.getPosition(partial).add(offset.x, offset.y, offset.z);
            Vector3f scale = new Vector3f(RIG_SCALE, RIG_SCALE, RIG_SCALE);

            boolean batch = ExplodeParticleBridge.batchEnabled();
            for (VisionaryModels.Part p : model.parts()) {
                if (p.glows()) {
                    // Baked for the full hold length of the clip before either drawing path can
                    // use it.
                    ExplodeParticleBridge.prebake(p.model(), name, bakeLength);
                }
                GeckoMaterialLayers.Look look = VisionaryModels.look(p.tint(), palette, profile);
                GintoVfxRenderer.Frame vfxFrame = new GintoVfxRenderer.Frame(
                        name, Math.max(0, seconds), loop, null, 0, false, null, null, null, mount,
                        look, null, 1F, light, distanceSq, null, null);
                for (GeckoMaterialLayers.Mode layer : p.model().layers()) {
                    if (batch && layer == GeckoMaterialLayers.Mode.LIT && p.glows()) {
                        // Glowing lit layers go through the particle batch when it takes them.
                        if (ExplodeParticleBridge.drawGlowing(p.model(), name, bakeLength, loop, seconds, world,
                                rotation, scale, p.batchRgb(palette), p.batchGlow(), p.batchMode())) {
                            // Skipped only when the batch accepts the layer; otherwise it falls
                            // back to the normal GeckoLib submission.
                            continue;
                        }
                    }
                    GintoVfxRenderer renderer = VisionaryModels.renderer(p.model(), layer);
                    out.add(new Submission(renderer, renderer.fillRenderState(
                            object, vfxFrame, renderer.createRenderState(object, vfxFrame), partial)));
                }
            }
        }

        return out;
    }

    /// Draws the ghost, then the figure, then the bomb layers.
    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.avatar == null || state.renderer == null) {
            return;
        }

        try {
            if (state.ghost != null) {
                // The figure alpha is keyed by id, so the ghost and the figure set it in turn
                // before each submit.
                HumanoidNpcPuppets.setFigureAlpha(state.cloneId, state.ghostAlpha);
                poseStack.pushPose();
                poseStack.translate(state.ghostOffset.x, state.ghostOffset.y, state.ghostOffset.z);
                state.renderer.submit(state.ghost, poseStack, collector, camera);
                poseStack.popPose();
            }

            HumanoidNpcPuppets.setFigureAlpha(state.cloneId, state.alpha);
            poseStack.pushPose();
            poseStack.translate(state.jitter.x, state.jitter.y, state.jitter.z);
            state.renderer.submit(state.avatar, poseStack, collector, camera);
            poseStack.popPose();
        } finally {
            // Restore full opacity for this id.
            HumanoidNpcPuppets.setFigureAlpha(state.cloneId, 1F);
        }

        if (state.bomb != null) {
            for (Submission submission : state.bomb) {
                // Bomb layers are drawn after the try block, so they never take the figure's fade.
                submission.renderer().performRenderPass(submission.state(), poseStack, collector, camera);
            }
        }
    }

    @Override
    public Vec3 getRenderOffset(State state) {
        return state.avatar != null && state.renderer != null
                ? state.renderer.getRenderOffset(state.avatar)
                : super.getRenderOffset(state);
    }

    @Override
    protected float getShadowRadius(State state) {
        // No shadow while the figure is hidden or not yet revealed.
        return state.avatar == null ? 0F : super.getShadowRadius(state);
    }

    record Submission(GintoVfxRenderer renderer, GeoRenderState state) {
    }

    public static final class State extends EntityRenderState {
        @Nullable
        AvatarRenderState avatar;
        @Nullable
        AvatarRenderState ghost;
        @Nullable
        AvatarRenderer<AbstractClientPlayer> renderer;
        @Nullable
        List<Submission> bomb;

        int cloneId;
        float alpha = 1F;
        float ghostAlpha;
        Vec3 jitter = Vec3.ZERO;
        Vec3 ghostOffset = Vec3.ZERO;
    }
}
