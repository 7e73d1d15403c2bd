/*
 * Renders a player as the GeckoLib model of their Hollow form. addRenderData picks the form:
 * forcedForm first, then the player's resolved form, then FISHBONE. It stores that form in the
 * shared Animatable, the State and the FORM ticket, and samples a numeric pose. Model reads the
 * ticket to choose model and texture, and the animatable's form to choose animations. During the
 * pass, adjustRenderPose raises hovering forms, scaleModelForRender rescales the model, and
 * adjustModelBonesForRender overwrites bone snapshots with the sampled pose and hides skipped
 * bones.
 */
package net.mcreator.bleachcraft.client.hollowform;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoReplacedEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.GeckoLibUtil;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

/**
 * Renders a player's Hollow body through GeckoLib. Sampled rig poses are imposed through
 * {@linkplain #adjustModelBonesForRender}; the active form supplies the model, texture
 * and animation resources.
 */
final class HollowFormGeoRenderer
        extends GeoReplacedEntityRenderer<HollowFormGeoRenderer.Animatable, AbstractClientPlayer, HollowFormGeoRenderer.State> {
    /**
     * Carries the chosen form inside each render state, so Model can pick resources from the state
     * rather than from the shared animatable.
     */
    static final DataTicket<HollowForm> FORM = DataTicket.create("bleachcraft_hollow_form", HollowForm.class);

    /**
     * The same instance is passed to the superclass; addRenderData overwrites its form on each
     * call, so it holds the form of the last player prepared.
     */
    private final Animatable bodyAnimatable;
    /** Form rendered instead of the player's resolved form, when set. */
    HollowForm forcedForm;
    /** Render color used instead of the default when non-zero. */
    int previewTint;
    /** Passed to the animator when sampling the pose. */
    boolean preview;

    static final class Animatable implements GeoAnimatable {
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);
        HollowForm form = HollowForm.FISHBONE;

        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }
    }

    static final class State extends LivingEntityRenderState implements GeoRenderState {
        HollowForm form = HollowForm.FISHBONE;
        /**
         * When null, no bone override is applied and the snapshots keep their animated values.
         */
        NumericPoseSampler.Pose pose;
        /**
         * Vertical bob offset between -0.05 and 0.05, and 0 for forms without hover.
         */
        float hoverBob;
        /**
         * Multiplier applied to both the hover height and the model scale; it stays 1.0 unless set
         * from outside this class.
         */
        float fit = 1.0F;
        List<String> skipped = List.of();
        /**
         * Keyed by identity, which works because each ticket, such as FORM, is a single static
         * instance.
         */
        private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

        @Override
        public <D> void addGeckolibData(DataTicket<D> ticket, D value) {
            this.data.put(ticket, value);
        }

        public boolean hasGeckolibData(DataTicket<?> ticket) {
            return this.data.containsKey(ticket);
        }

        public Map<DataTicket<?>, Object> getDataMap() {
            return this.data;
        }
    }

    static final class Model extends GeoModel<Animatable> {
        /**
         * Filled lazily, once per form; the entries are 0 model, 1 texture, 2 animation.
         */
        private static final Map<HollowForm, Identifier[]> IDS = new EnumMap<>(HollowForm.class);

        private static Identifier[] ids(HollowForm form) {
            return IDS.computeIfAbsent(form, f -> new Identifier[] {
                    Identifier.fromNamespaceAndPath("bleachcraft", f.model),
                    Identifier.fromNamespaceAndPath("bleachcraft", f.texture),
                    Identifier.fromNamespaceAndPath("bleachcraft", f.animation)
            });
        }

        private static HollowForm formOf(GeoRenderState state) {
            HollowForm form = state.getGeckolibData(FORM);
            // Falls back to FISHBONE when no FORM ticket was added to the state.
            return form == null ? HollowForm.FISHBONE : form;
        }

        @Override
        public Identifier getModelResource(GeoRenderState renderState) {
            return ids(formOf(renderState))[0];
        }

        public Identifier getTextureResource(GeoRenderState renderState) {
            return ids(formOf(renderState))[1];
        }

        @Override
        public Identifier getAnimationResource(Animatable animatable) {
            return ids(animatable.form)[2];
        }
    }

    HollowFormGeoRenderer(EntityRendererProvider.Context context) {
        this(context, new Animatable());
    }

    private HollowFormGeoRenderer(EntityRendererProvider.Context context, Animatable animatable) {
        super(context, new Model(), animatable);
        this.bodyAnimatable = animatable;
        this.shadowRadius = 0.0F;
    }

    @Override
    public State createRenderState(Animatable animatable, AbstractClientPlayer player) {
        // Returns an empty state; addRenderData fills it afterwards.
        return new State();
    }

    @Override
    public void addRenderData(
            Animatable animatable,
            AbstractClientPlayer player,
            State state,
            float partialTick
    ) {
        // A non-null forcedForm overrides the resolved form for every player this renderer draws.
        HollowForm form = this.forcedForm != null ? this.forcedForm : HollowForms.resolve(player);
        if (form == null) {
            form = HollowForm.FISHBONE;
        }
        this.bodyAnimatable.form = form;
        state.form = form;
        state.addGeckolibData(FORM, form);
        state.pose = HollowFormAnimator.pose(player, form, partialTick, this.preview);
        // The sine has a period of 2π/0.25, about 25.1 ticks; at a game time plus partial tick of
        // about 6.28 it gives sin(1.57) * 0.05 = 0.05.
        state.hoverBob = form.hover > 0.0F
                ? (float) Math.sin((player.level().getGameTime() + partialTick) * 0.25D) * 0.05F
                : 0.0F;
    }

    @Override
    public int getRenderColor(Animatable animatable, AbstractClientPlayer player, float partialTick) {
        return this.previewTint != 0 ? this.previewTint : super.getRenderColor(animatable, player, partialTick);
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<State> pass) {
        super.adjustRenderPose(pass);
        State state = pass.renderState();
        if (state.form.hover > 0.0F) {
            // The lift is (hover + hoverBob) * fit; for example (0.5 + 0.05) * 1.0 raises the
            // model by 0.55.
            pass.poseStack().translate(0.0F, (state.form.hover + state.hoverBob) * state.fit, 0.0F);
        }
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<State> pass, float widthScale, float heightScale) {
        // An entity scale of 0.001 or less is treated as 1, which avoids dividing by zero or a
        // near-zero value.
        float entityScale = pass.renderState().scale > 1.0E-3F ? pass.renderState().scale : 1.0F;
        // For example, with renderScale 1.2, entity scale 2 and fit 1, both scale factors are
        // multiplied by 0.6.
        float scale = pass.renderState().form.renderScale / entityScale * pass.renderState().fit;
        super.scaleModelForRender(pass, widthScale * scale, heightScale * scale);
    }

    public void adjustModelBonesForRender(RenderPassInfo<State> pass, BoneSnapshots snapshots) {
        NumericPoseSampler.Pose pose = pass.renderState().pose;
        if (pose != null) {
            // Each posed bone gets its translation, rotation and scale overwritten; names that the
            // model lacks are ignored by ifPresent.
            pose.bones().forEach((boneName, bone) -> snapshots.ifPresent(
                    boneName,
                    snapshot -> snapshot.setTranslation(
                            (float) bone.translation().x,
                            (float) bone.translation().y,
                            (float) bone.translation().z
                    ).setRotation(
                            (float) bone.rotation().x,
                            (float) bone.rotation().y,
                            (float) bone.rotation().z
                    ).setScale(
                            (float) bone.scale().x,
                            (float) bone.scale().y,
                            (float) bone.scale().z
                    )
            ));
        }
        // Runs after the pose loop, so a skipped bone is hidden even when the pose also sets it.
        for (String name : pass.renderState().skipped) {
            snapshots.ifPresent(name, snapshot -> snapshot.skipRender(true));
        }
    }
}
