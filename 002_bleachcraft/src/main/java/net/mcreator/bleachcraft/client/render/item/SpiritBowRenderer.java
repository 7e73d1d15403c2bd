/*
 * Renders the spirit bow item through GeckoLib and layers a reiatsu shader pass over the ordinary
 * model for variants that use that material. captureDefaultRenderState runs first each frame and
 * stores everything later passes need under the data tickets below: a stack copy, pose, draw
 * frame, appearance profile, render context, camera distance, sparkle emitter, light anchor and
 * the Eromiel or Zombie view. adjustModelBonesForRender and submitRenderTasks only read those
 * tickets back, each with a default, so they still work when a value was never written. Eromiel
 * and Zombie bows are drawn solely by their two render layers. Other reiatsu variants get the
 * default geometry followed by a depth-tested shader node, and the remaining variants fall back to
 * plain GeckoLib rendering.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderRegistry;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSurfaceSampler;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuPackedLight;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * GeckoLib item renderer shared by every spirit bow variant, with the variant read from the item
 * at each step to choose what gets drawn.
 */
public final class SpiritBowRenderer extends GeoItemRenderer<SpiritBowItem> {
    /**
     * Packed light handed to ReiatsuPackedLight.withoutColor for reiatsu-material variants,
     * replacing the light captured from the world.
     */
    private static final int FULL_BRIGHT = 15728880;
    /**
     * Render colour returned for reiatsu-material variants instead of the superclass tint.
     */
    public static final int DEFAULT_BASE_COLOR = -11890471;
    /**
     * Holds a copy of the rendered stack, made after resolvePose has already compared the original
     * stack by identity.
     */
    private static final DataTicket<ItemStack> STACK = DataTicket.create("bleachcraft_spirit_bow_stack", ItemStack.class);
    /**
     * Draw-animation frame captured per frame; readers fall back to Frame.NONE when it is absent.
     */
    private static final DataTicket<SpiritBowDrawAnimation.Frame> DRAW_FRAME =
            DataTicket.create("bleachcraft_spirit_bow_draw_frame", SpiritBowDrawAnimation.Frame.class);
    private static final DataTicket<SpiritBowPose> POSE = DataTicket.create("bleachcraft_spirit_bow_pose", SpiritBowPose.class);
    /**
     * Appearance profile resolved at capture time, so layers and the shader pass all see the same
     * snapshot.
     */
    private static final DataTicket<ReiatsuProfileSnapshot> PROFILE = DataTicket.create("bleachcraft_spirit_bow_profile", ReiatsuProfileSnapshot.class);
    /**
     * Context captured from the display context; readers re-derive it with the override state
     * current at submit time.
     */
    private static final DataTicket<ReiatsuRenderContext> CONTEXT = DataTicket.create("bleachcraft_spirit_bow_context", ReiatsuRenderContext.class);
    /**
     * Squared distance from the item owner to the camera, or 0 when it could not be measured.
     */
    private static final DataTicket<Double> DISTANCE = DataTicket.create("bleachcraft_spirit_bow_distance", Double.class);
    private static final DataTicket<ReiatsuSparkleEmitter> SPARKLE_EMITTER =
            DataTicket.create("bleachcraft_spirit_bow_sparkle_emitter", ReiatsuSparkleEmitter.class);
    private static final DataTicket<ReiatsuLightAnchor> LIGHT_ANCHOR =
            DataTicket.create("bleachcraft_spirit_bow_light_anchor", ReiatsuLightAnchor.class);
    /**
     * Written only for the Eromiel variant; readers get View.NONE otherwise.
     */
    private static final DataTicket<EromielBowRings.View> EROMIEL_VIEW =
            DataTicket.create("bleachcraft_spirit_bow_eromiel_view", EromielBowRings.View.class);
    /**
     * Written only for the Zombie variant; readers get View.NONE otherwise.
     */
    private static final DataTicket<ZombieBowMeshes.View> ZOMBIE_VIEW =
            DataTicket.create("bleachcraft_spirit_bow_zombie_view", ZombieBowMeshes.View.class);

    /**
     * Both layers are attached to every instance and each checks the variant itself, so a layer
     * stays idle for the other variants.
     */
    public SpiritBowRenderer() {
        super(new SpiritBowModel());
        withRenderLayer(new EromielRingsLayer(this));
        withRenderLayer(new ZombieBowLayer(this));
    }

    @Override
    public int getRenderColor(
            SpiritBowItem animatable,
            GeoItemRenderer.RenderData renderData,
            float partialTick
    ) {
        // Reiatsu-material variants ignore the superclass colour and always use
        // DEFAULT_BASE_COLOR.
        return animatable.variant().usesReiatsuMaterial()
                ? DEFAULT_BASE_COLOR
                : super.getRenderColor(animatable, renderData, partialTick);
    }

    @Override
    public void captureDefaultRenderState(
            SpiritBowItem animatable,
            GeoItemRenderer.RenderData renderData,
            GeoRenderState renderState,
            float partialTick
    ) {
        // Runs after super so the full-bright value is the last one written under PACKED_LIGHT for
        // reiatsu variants.
        super.captureDefaultRenderState(animatable, renderData, renderState, partialTick);
        if (animatable.variant().usesReiatsuMaterial()) {
            renderState.addGeckolibData(
                    DataTickets.PACKED_LIGHT,
                    ReiatsuPackedLight.withoutColor(FULL_BRIGHT)
            );
        }

        ItemStack stack = renderData.itemStack();
        ItemOwner itemOwner = renderData.itemOwner();
        // While a character-selection frame exists, the owner is ignored, the pose is IDLE,
        // sparkles and the light anchor are disabled and the Eromiel view flags are false.
        boolean selectionPreview =
                SpiritBowDrawAnimation.characterSelectionFrame() != null;
        LivingEntity owner = selectionPreview ? null : livingOwner(itemOwner);
        // Without a live owner, the owner id stored on the stack is used; it may still be null.
        UUID ownerId = owner == null
                ? SpiritBowItem.ownerId(stack).orElse(null)
                : owner.getUUID();
        // Appearance comes from the live owner, else from a player in the client level matching
        // the stored id, and never from anyone in preview.
        LivingEntity appearanceOwner = selectionPreview
                ? null
                : (owner == null ? trackedOwner(ownerId) : owner);
        // resolvePose compares the owner's use item with this original stack by identity, so it
        // must see this stack and not the copy stored below.
        SpiritBowPose pose = selectionPreview
                ? SpiritBowPose.IDLE
                : resolvePose(stack, owner);
        // Profile falls back in order: appearance owner's variables, then the profile stored on
        // the stack, then capture(null).
        ReiatsuProfileSnapshot profile = appearanceOwner == null
                ? SpiritBowItem.storedProfile(stack)
                .map(ReiatsuProfileSnapshot::fromVisualProfile)
                .orElseGet(() -> ReiatsuProfileSnapshot.capture(null))
                : ReiatsuProfileSnapshot.capture(
                AppearanceVariables.get(appearanceOwner));
        ItemDisplayContext displayContext = renderData.renderPerspective();

        // The owner may be null here, as in preview or for unowned stacks, and the frame is still
        // captured.
        SpiritBowDrawAnimation.Frame drawFrame =
                SpiritBowDrawAnimation.capture(owner, stack, partialTick);
        renderState.addGeckolibData(STACK, stack.copy());
        renderState.addGeckolibData(POSE, pose);
        renderState.addGeckolibData(DRAW_FRAME, drawFrame);

        if (animatable.variant() == SpiritBowItem.Variant.EROMIEL) {
            // True only for the four first- and third-person hand contexts; GUI, ground and other
            // contexts give false.
            boolean hand = displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                    || displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                    || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
            // View carries the in-hand flag, first-person flag, draw amount narrowed to float, and
            // the owner's entity id, or -1 when there is no owner.
            renderState.addGeckolibData(
                    EROMIEL_VIEW,
                    new EromielBowRings.View(
                            hand && !selectionPreview,
                            displayContext.firstPerson()
                                    && !selectionPreview,
                            (float) SpiritBowDrawAnimation.drawAmount(
                                    drawFrame),
                            owner == null
                                    ? -1
                                    : owner.getId()
                    )
            );
        }

        if (animatable.variant() == SpiritBowItem.Variant.ZOMBIE) {
            // zombieView supplies the draw amount and arrow flag; the owner's entity id, or -1, is
            // added when the view is rebuilt.
            ZombieBowMeshes.View zombie =
                    zombieView(drawFrame, pose);
            renderState.addGeckolibData(
                    ZOMBIE_VIEW,
                    new ZombieBowMeshes.View(
                            zombie.amount(),
                            zombie.arrow(),
                            owner == null
                                    ? -1
                                    : owner.getId()
                    )
            );
        }

        renderState.addGeckolibData(PROFILE, profile);
        // Records whether an output colour texture override was active during capture; submit-time
        // readers check it again.
        renderState.addGeckolibData(CONTEXT, ReiatsuRenderContext.forItemPass(
                displayContext,
                RenderSystem.outputColorTextureOverride != null
        ));
        // Distance is squared and is 0 with no owner or no initialised camera.
        renderState.addGeckolibData(DISTANCE, distanceToCameraSq(itemOwner));
        renderState.addGeckolibData(
                SPARKLE_EMITTER,
                selectionPreview
                        ? ReiatsuSparkleEmitter.none()
                        : ReiatsuSparkleEmitter.spiritBow(
                        displayContext,
                        ownerId
                )
        );
        // No anchor in preview or without an owner; otherwise the owner's position is paired with
        // a per-hand key from lightEmitterKey.
        renderState.addGeckolibData(
                LIGHT_ANCHOR,
                selectionPreview || itemOwner == null
                        ? ReiatsuLightAnchor.none()
                        : ReiatsuLightAnchor.world(
                        itemOwner.position(),
                        lightEmitterKey(itemOwner, displayContext)
                )
        );
    }

    @Override
    public void adjustModelBonesForRender(
            RenderPassInfo<GeoRenderState> renderPassInfo,
            BoneSnapshots snapshots
    ) {
        // super runs first, then the draw animation; when apply returns true it has posed the
        // bones and the static pose below is skipped.
        super.adjustModelBonesForRender(renderPassInfo, snapshots);
        if (renderPassInfo.getOrDefaultGeckolibData(CURRENT_ITEM, null)
                instanceof SpiritBowItem bow
                && SpiritBowDrawAnimation.apply(
                bow,
                renderPassInfo.getOrDefaultGeckolibData(
                        DRAW_FRAME,
                        SpiritBowDrawAnimation.Frame.NONE
                ),
                renderPassInfo,
                snapshots
        )) {
            return;
        }

        // Reached when the current item is not a SpiritBowItem or the draw animation declined to
        // pose the bones.
        SpiritBowPose pose = renderPassInfo.getOrDefaultGeckolibData(
                POSE,
                SpiritBowPose.IDLE
        );
        // Degrees become radians, for example 45 degrees gives about 0.785; the two strings turn
        // by opposite signs to mirror each other.
        float radians = pose.stringRotationDegrees() * 0.017453292F;
        snapshots.ifPresent("LeftString", bone -> bone.setRotY(radians));
        snapshots.ifPresent("RightString", bone -> bone.setRotY(-radians));

        // Both nocks receive the same X scale from the pose.
        snapshots.ifPresent(
                "LeftNock",
                bone -> bone.setScaleX(pose.nockScaleX())
        );
        snapshots.ifPresent(
                "RightNock",
                bone -> bone.setScaleX(pose.nockScaleX())
        );
        // A hidden arrow also hides its child bones, while the Z translation is still applied
        // either way.
        snapshots.ifPresent("Arrow", bone -> bone
                .skipRender(!pose.arrowVisible())
                .skipChildrenRender(!pose.arrowVisible())
                .setTranslateZ(pose.arrowTranslationZ()));
    }

    @Override
    public void submitRenderTasks(
            RenderPassInfo<GeoRenderState> renderPassInfo,
            OrderedSubmitNodeCollector renderTasks,
            @Nullable RenderType renderType
    ) {
        // bow is null when the current item is missing or is not a spirit bow, and such passes
        // take the default path below.
        SpiritBowItem bow = renderPassInfo.getOrDefaultGeckolibData(
                        CURRENT_ITEM,
                        null
                ) instanceof SpiritBowItem spiritBow
                ? spiritBow
                : null;
        // Eromiel gets nothing here; if its model lacks a rings bone, nothing is drawn for it.
        if (bow != null && bow.variant() == SpiritBowItem.Variant.EROMIEL) {
            // Eromiel is drawn by its ring layer only.
            return;
        }
        if (bow != null && bow.variant() == SpiritBowItem.Variant.ZOMBIE) {
            // Zombie is drawn by its heart layer only.
            return;
        }
        // Default GeckoLib rendering is used whenever the shader client is inactive, the item is
        // unknown or the variant does not use the reiatsu material.
        if (!ReiatsuShaderClient.isActive()
                || bow == null
                || !bow.variant().usesReiatsuMaterial()) {
            super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
            return;
        }
        // From here on the reiatsu path needs a render type; without one nothing at all is
        // submitted.
        if (renderType == null) {
            return;
        }
        BakedGeoModel model = renderPassInfo.model();
        // A missing model gets the placeholder render rather than a shader node.
        if (model.isMissingno()) {
            submitMissingModelRender(renderPassInfo, renderTasks);
            return;
        }

        // Defaults to EMPTY when capture did not store a stack, and then the registry decides
        // whether a descriptor exists.
        ItemStack stack = renderPassInfo.getOrDefaultGeckolibData(
                STACK,
                ItemStack.EMPTY
        );
        Optional<ReiatsuShaderDescriptor> descriptor =
                ReiatsuShaderRegistry.resolve(stack);
        // Stacks with no registered shader descriptor fall back to default rendering.
        if (descriptor.isEmpty()) {
            super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
            return;
        }

        ReiatsuProfileSnapshot profile = renderPassInfo.getOrDefaultGeckolibData(
                PROFILE,
                ReiatsuProfileSnapshot.capture(null)
        );
        // Material combines the shader descriptor with the captured profile.
        ReiatsuMaterialState material = ReiatsuMaterialState.resolve(
                descriptor.get(),
                profile,
                0xBFFF
        );
        // The captured context is passed back through forItemPass together with the override state
        // at submit time.
        ReiatsuRenderContext context = ReiatsuRenderContext.forItemPass(
                renderPassInfo.getOrDefaultGeckolibData(
                        CONTEXT,
                        ReiatsuRenderContext.WORLD
                ),
                RenderSystem.outputColorTextureOverride != null
        );
        // The shader pass always uses the model's default reiatsu mask texture, whatever texture
        // the model itself uses.
        Identifier texture = SpiritBowModel.DEFAULT_REIATSU_MASK;
        int packedLight = renderPassInfo.packedLight();
        int packedOverlay = renderPassInfo.packedOverlay();
        int renderColor = renderPassInfo.renderColor();
        PoseStack poseStack = renderPassInfo.poseStack();
        ReiatsuSparkleEmitter sparkleEmitter =
                renderPassInfo.getOrDefaultGeckolibData(
                        SPARKLE_EMITTER,
                        ReiatsuSparkleEmitter.none()
                );
        // GUI renders of posed-sparkle variants never emit sparkles, overriding the captured
        // emitter.
        if (usesPosedSparkleSurface(bow.variant())
                && context == ReiatsuRenderContext.GUI) {
            sparkleEmitter = ReiatsuSparkleEmitter.none();
        }
        // Surface sampling runs only when every sparkle setting is positive and the emitter is
        // still enabled, because it means drawing the model an extra time.
        if (usesPosedSparkleSurface(bow.variant())
                && sparkleEmitter.enabled()
                && context != ReiatsuRenderContext.GUI
                && profile.outerSparkleEnabled()
                && profile.outerSparkleIntensity() > 0.0F
                && profile.outerSparkleDensity() > 0.0F
                && profile.outerSparkleSize() > 0.0F) {
            // Sample the model surface in model space to place the sparkles.
            ReiatsuSurfaceSampler sampler = new ReiatsuSurfaceSampler();
            // The pose and normal matrices are reset to identity so the sampler receives
            // model-space positions; finally restores the shared stack even if rendering throws.
            poseStack.pushPose();
            try {
                poseStack.last().pose().identity();
                poseStack.last().normal().identity();
                renderPassInfo.renderPosed(() -> model.render(
                        renderPassInfo,
                        sampler,
                        packedLight,
                        packedOverlay,
                        renderColor
                ));
            } finally {
                poseStack.popPose();
            }
            // The sampled surface turns the captured emitter into one placed on the model.
            sparkleEmitter = sampler.emitter(sparkleEmitter);
        }
        // Default geometry is submitted first and the reiatsu node is queued after it.
        super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
        // The node keeps the current pose and re-renders the model later through this callback, so
        // the shared pose stack is pushed, set to the supplied pose and popped again.
        ReiatsuSubmitNode node = new ReiatsuSubmitNode(
                poseStack.last(),
                texture,
                material,
                context,
                (pose, vertexConsumer) -> {
                    poseStack.pushPose();
                    try {
                        poseStack.last().set(pose);
                        renderPassInfo.renderPosed(() -> model.render(
                                renderPassInfo,
                                vertexConsumer,
                                packedLight,
                                packedOverlay,
                                renderColor
                        ));
                    } finally {
                        poseStack.popPose();
                    }
                },
                renderPassInfo.getOrDefaultGeckolibData(DISTANCE, 0.0D),
                texture + "|" + context + "|"
                        + descriptor.get().surfaceMode(),
                sparkleEmitter,
                ReiatsuLightSource.spiritBow(),
                renderPassInfo.getOrDefaultGeckolibData(
                        LIGHT_ANCHOR,
                        ReiatsuLightAnchor.none()
                )
        );
        // Queued in the depth-tested geometry phase.
        renderTasks.submitSpecial(
                ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                node
        );
    }

    /**
     * Draws the Eromiel bow by attaching EromielBowRings to the model's rings bone; for other
     * variants it adds nothing.
     */
    private static final class EromielRingsLayer
            extends GeoRenderLayer<SpiritBowItem, GeoItemRenderer.RenderData, GeoRenderState> {
        EromielRingsLayer(SpiritBowRenderer renderer) {
            super(renderer);
        }

        @Override
        public void addPerBoneRender(
                RenderPassInfo<GeoRenderState> pass,
                BiConsumer<GeoBone, PerBoneRender<GeoRenderState>> consumer
        ) {
            // Only Eromiel bows continue; any other current item leaves the consumer untouched.
            if (!(pass.getOrDefaultGeckolibData(GeoItemRenderer.CURRENT_ITEM, null)
                    instanceof SpiritBowItem bow
                    && bow.variant() == SpiritBowItem.Variant.EROMIEL)) {
                return;
            }
            // Every value is read from the tickets with defaults, so a missing capture still
            // yields a render call with NONE views and no anchor.
            pass.model().getBone("rings").ifPresent(anchor -> consumer.accept(
                    anchor,
                    (renderPass, bone, tasks) -> EromielBowRings.submit(
                            bone,
                            renderPass.poseStack(),
                            tasks,
                            renderPass.getOrDefaultGeckolibData(
                                    PROFILE,
                                    ReiatsuProfileSnapshot.capture(null)
                            ),
                            ReiatsuRenderContext.forItemPass(
                                    renderPass.getOrDefaultGeckolibData(
                                            CONTEXT,
                                            ReiatsuRenderContext.WORLD
                                    ),
                                    RenderSystem.outputColorTextureOverride
                                            != null
                            ),
                            renderPass.getOrDefaultGeckolibData(
                                    DISTANCE,
                                    0.0D
                            ),
                            renderPass.getOrDefaultGeckolibData(
                                    LIGHT_ANCHOR,
                                    ReiatsuLightAnchor.none()
                            ),
                            renderPass.getOrDefaultGeckolibData(
                                    EROMIEL_VIEW,
                                    EromielBowRings.View.NONE
                            )
                    )
            ));
        }
    }

    /**
     * Draws the Zombie bow by attaching ZombieBowMeshes to the model's heart bone; for other
     * variants it adds nothing.
     */
    private static final class ZombieBowLayer
            extends GeoRenderLayer<
            SpiritBowItem,
            GeoItemRenderer.RenderData,
            GeoRenderState
            > {
        ZombieBowLayer(SpiritBowRenderer renderer) {
            super(renderer);
        }

        @Override
        public void addPerBoneRender(
                RenderPassInfo<GeoRenderState> pass,
                BiConsumer<
                        GeoBone,
                        PerBoneRender<GeoRenderState>
                        > consumer
        ) {
            // Only Zombie bows continue; any other current item leaves the consumer untouched.
            if (!(pass.getOrDefaultGeckolibData(
                    GeoItemRenderer.CURRENT_ITEM,
                    null
            ) instanceof SpiritBowItem bow
                    && bow.variant()
                    == SpiritBowItem.Variant.ZOMBIE)) {
                return;
            }

            // If the model has no heart bone, nothing is drawn for the Zombie bow, since
            // submitRenderTasks also skips it.
            pass.model().getBone("heart").ifPresent(anchor ->
                    consumer.accept(
                            anchor,
                            (
                                    renderPass,
                                    bone,
                                    tasks
                            ) -> ZombieBowMeshes.submit(
                                    bone,
                                    renderPass.poseStack(),
                                    tasks,
                                    renderPass.getOrDefaultGeckolibData(
                                            PROFILE,
                                            ReiatsuProfileSnapshot
                                                    .capture(null)
                                    ),
                                    ReiatsuRenderContext
                                            .forItemPass(
                                                    renderPass
                                                            .getOrDefaultGeckolibData(
                                                                    CONTEXT,
                                                                    ReiatsuRenderContext
                                                                            .WORLD
                                                            ),
                                                    RenderSystem
                                                            .outputColorTextureOverride
                                                            != null
                                            ),
                                    renderPass.getOrDefaultGeckolibData(
                                            DISTANCE,
                                            0.0D
                                    ),
                                    renderPass.getOrDefaultGeckolibData(
                                            LIGHT_ANCHOR,
                                            ReiatsuLightAnchor.none()
                                    ),
                                    renderPass.getOrDefaultGeckolibData(
                                            ZOMBIE_VIEW,
                                            ZombieBowMeshes.View.NONE
                                    )
                            )
                    )
            );
        }
    }

    /**
     * Builds the Zombie draw amount and arrow flag from the draw animation when a clip is running,
     * else from the static pose.
     */
    static ZombieBowMeshes.View zombieView(
            SpiritBowDrawAnimation.Frame frame,
            SpiritBowPose pose
    ) {
        // Without a clip the amount is the string rotation over 45 degrees, so 22.5 degrees gives
        // 0.5, and the arrow follows the pose.
        if (frame == null || frame.clip().isEmpty()) {
            return new ZombieBowMeshes.View(
                    pose.stringRotationDegrees() / 45.0F,
                    pose.arrowVisible()
            );
        }

        // The arrow is suppressed during a character-selection aim clip even when the frame
        // reports one.
        boolean selection =
                CharacterSelectionBowAnimation.isAim(
                        frame.clip()
                );
        return new ZombieBowMeshes.View(
                (float) SpiritBowDrawAnimation.drawAmount(
                        frame
                ),
                !selection && frame.arrow()
        );
    }

    /**
     * Decides which variants sample their own posed surface to place sparkles.
     */
    static boolean usesPosedSparkleSurface(
            SpiritBowItem.Variant variant
    ) {
        return switch (variant) {
            // Only these three variants use sampled sparkles; all others keep the captured emitter
            // unchanged.
            case LONGBOW, SPIDERWEB, X_BOW -> true;
            default -> false;
        };
    }

    /**
     * Picks the pose from the owner's use ticks, or IDLE when there is no owner or the owner is
     * not using this exact stack.
     */
    static SpiritBowPose resolvePose(
            ItemStack renderedStack,
            @Nullable LivingEntity owner
    ) {
        // Identity comparison, not content equality, so a copied stack never matches.
        if (owner != null
                && owner.isUsingItem()
                && owner.getUseItem() == renderedStack) {
            return SpiritBowPose.fromUseTicks(owner.getTicksUsingItem());
        }
        return SpiritBowPose.IDLE;
    }

    /**
     * Unwraps the owner through ownerEntity and keeps it only if it is a LivingEntity.
     */
    private static @Nullable LivingEntity livingOwner(
            @Nullable ItemOwner owner
    ) {
        return owner == null || !(ownerEntity(owner) instanceof LivingEntity living)
                ? null
                : living;
    }

    /**
     * Looks up a player only, by UUID in the client level; returns null with no id, no level or no
     * such player.
     */
    private static @Nullable LivingEntity trackedOwner(
            @Nullable UUID ownerId
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        return ownerId == null || minecraft.level == null
                ? null
                : minecraft.level.getPlayerByUUID(ownerId);
    }

    /**
     * Returns 0 whenever the owner, the game renderer or an initialised main camera is missing.
     */
    private static double distanceToCameraSq(@Nullable ItemOwner owner) {
        Minecraft minecraft = Minecraft.getInstance();
        return owner == null
                || minecraft.gameRenderer == null
                || minecraft.gameRenderer.mainCamera() == null
                || !minecraft.gameRenderer.mainCamera().isInitialized()
                ? 0.0D
                : owner.position()
                .distanceToSqr(minecraft.gameRenderer.mainCamera().position());
    }

    /**
     * Builds a light key per owner and hand, so the two hands of one entity get separate keys.
     */
    private static String lightEmitterKey(
            ItemOwner owner,
            ItemDisplayContext displayContext
    ) {
        Entity entity = ownerEntity(owner);
        // No owning entity gives an empty key.
        if (entity == null) {
            return "";
        }
        String base = "spirit_bow/" + entity.getUUID();
        // Hand contexts add a side suffix, for example "/left" for both left-hand views; any other
        // context uses the bare base key.
        return switch (displayContext) {
            case FIRST_PERSON_LEFT_HAND,
                    THIRD_PERSON_LEFT_HAND -> base + "/left";
            case FIRST_PERSON_RIGHT_HAND,
                    THIRD_PERSON_RIGHT_HAND -> base + "/right";
            default -> base;
        };
    }

    /**
     * Resolves the entity behind an item owner, unwrapping OffsetFromOwner recursively and
     * otherwise asking for a living entity, which may be null.
     */
    private static @Nullable Entity ownerEntity(ItemOwner owner) {
        if (owner instanceof Entity entity) {
            return entity;
        }
        if (owner instanceof ItemOwner.OffsetFromOwner offset) {
            return ownerEntity(offset.owner());
        }
        return owner.asLivingEntity();
    }

}
