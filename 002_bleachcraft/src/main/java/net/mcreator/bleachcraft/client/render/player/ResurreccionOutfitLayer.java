/*
 * Draws a player's Resurreccion outfit as a GeckoLib layer over the humanoid player model. A
 * NeoForge render-state modifier runs capture once per frame per avatar and stores the result in a
 * Captured record: the outfit (from the active release, a release still forming, or a worn
 * wearable), cloth and braid poses, the Tigre frame, forming progress and Ulquiorra's wing timing.
 * transfer copies that record from the vanilla avatar state into the GeckoLib state.
 * addPerBoneRender reads it back, resolves the baked model and samples its motion, then hooks
 * callbacks onto the player's anchor bones. Those callbacks submit the outfit geometry either
 * normally or through a dissolve while forming; without a prior transfer the layer draws nothing.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.arrancar.ResurreccionReleaseClient;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingLook;
import net.mcreator.bleachcraft.client.garment.GarmentTear;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.gear.GearDamageState;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.jspecify.annotations.Nullable;

@EventBusSubscriber(value = Dist.CLIENT, modid = "bleachcraft")
public final class ResurreccionOutfitLayer
        extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
    /**
     * Submit order for the outfit geometry; the glow pass uses ORDER + 1 so it is queued after the
     * base texture.
     */
    private static final int ORDER = 20;
    /**
     * Carries the captured record on the vanilla avatar render state; OUTFIT_TICKET below carries
     * the same record on the GeckoLib render state after transfer.
     */
    private static final ContextKey<Captured> OUTFIT = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "resurreccion_outfit"));
    private static final DataTicket<Captured> OUTFIT_TICKET = DataTicket.create(
            "bleachcraft_resurreccion_outfit", Captured.class);

    // Player bones the outfit attaches to, each arm before its sleeve bones.
    private static final List<String> ANCHOR_BONES = List.of(
            "bipedHead", "bipedBody", "bipedRightArm", "rightNormal",
            "rightSmall", "bipedLeftArm", "leftNormal", "leftSmall",
            "bipedLeftLeg", "bipedRightLeg");

    /**
     * Bones that still carry the outfit in first person: the body and the legs.
     */
    static boolean firstPersonAnchor(String bone) {
        // Any other name, including the head, the arms and their sleeve bones, gives false, so
        // anchor skips those bones in first person.
        return switch (bone) {
            case "bipedBody", "bipedLeftLeg", "bipedRightLeg" -> true;
            default -> false;
        };
    }

    /** Resurreccion outfits that can also be worn as wearables. */
    private static final Set<String> WEARABLE_OUTFITS = Set.of(
            "res_grimmjow", "res_starrk", "res_harribel", "res_ggio", "res_dordoni");

    /**
     * True when the wearable with this id is drawn by this layer.
     */
    public static boolean drawsWearable(@Nullable String wearableId) {
        // The null check comes first because a set built by Set.of throws on contains(null); ids
        // must match exactly.
        return wearableId != null && WEARABLE_OUTFITS.contains(wearableId);
    }

    /** An outfit of one sex: which model and which texture to draw, and its damage. */
    public record Outfit(Identifier model, Identifier texture, GarmentTear.Damaged damaged) {
    }

    /**
     * One frame's snapshot. form is negative when not forming, reiatsu is non-null only while
     * forming, root is filled later during rendering, and wings is -1 outside Ulquiorra's deploy.
     */
    record Captured(Outfit outfit, HairPhysics.ModelPose cloth, boolean chestHidden, float form,
            float[] reiatsu, FormRoot root, TigreLook.Frame tigre, HairPhysics.ModelPose braid, double wings) {
        /**
         * A form of exactly 0 already counts as forming, so the first frame of a release is drawn
         * through the dissolve.
         */
        boolean forming() {
            return form >= 0.0f;
        }
    }

    /** The root bone's pose for this frame; set by the root bone's per-bone render, read while forming. */
    static final class FormRoot {
        /**
         * Null until the root bone's callback runs; submit passes it to the dissolve while
         * forming.
         */
        PoseStack.Pose pose;
    }

    ResurreccionOutfitLayer(HumanoidPlayerGeoRenderer renderer) {
        super(renderer);
    }

    @SubscribeEvent
    public static void onRegisterRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
        // The modifier runs for every avatar; anything that is not an AbstractClientPlayer stores
        // null, so the layer draws nothing for it.
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                state.setRenderData(OUTFIT,
                        avatar instanceof AbstractClientPlayer player
                                ? capture(player, state.partialTick) : null);
            }
        });
    }

    /** True while the outfit drawn here is Ggio's Tigre set. */
    static boolean wearsGgioMask(HumanoidPlayerGeoRenderState state) {
        // Reads the GeckoLib copy, so this stays false until transfer has stored a record for the
        // frame.
        Captured outfit = state.getGeckolibData(OUTFIT_TICKET);
        return outfit != null && TigreLook.isOutfit(outfit.outfit().model());
    }

    static void transfer(AvatarRenderState avatarState, HumanoidPlayerGeoRenderState geckoState) {
        Captured outfit = avatarState.getRenderData(OUTFIT);
        // A null capture leaves the ticket unset rather than storing null; addPerBoneRender treats
        // both the same way.
        if (outfit != null) {
            geckoState.addGeckolibData(OUTFIT_TICKET, outfit);
        }
    }

    private static @Nullable Captured capture(AbstractClientPlayer player, float partialTick) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        AppearanceVariables appearance = AppearanceVariables.get(player);
        // Gender is compared case-insensitively; without appearance data the male models are used.
        boolean female = appearance != null && "Female".equalsIgnoreCase(appearance.Gender);
        // Spectators and players without variables start with no outfit.
        Outfit outfit = vars != null && !player.isSpectator() ? outfit(vars, female) : null;

        // Forming progress of a running release; negative when the outfit is not forming. Any
        // failure leaves it unformed.
        float form = -1.0f;
        try {
            // While a release is forming before the variables name an outfit, take it from the
            // run's release.
            if (vars != null && !player.isSpectator()) {
                form = ResurreccionReleaseClient.outfitForm(player.getUUID(), partialTick);
                // The outfit named by the variables wins; the running release's outfit is used
                // only when the variables name none.
                if (form >= 0.0f && outfit == null) {
                    ResurreccionReleaseClient.Run run = ResurreccionReleaseClient.run(player.getUUID());
                    String releaseOutfit = run == null ? null
                            : ResurreccionReleaseClient.outfitName(run.release());
                    if (releaseOutfit != null) {
                        outfit = named(releaseOutfit, female, vars);
                    }
                }
                // Forming needs the reiatsu shader.
                if (form >= 0.0f
                        && !ReiatsuShaderClient.isActive()) {
                    form = -1.0f;
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // LinkageError is caught as well, so a failure anywhere in the release or shader calls
            // leaves the outfit drawn unformed instead of failing the frame.
            form = -1.0f;
        }

        // Otherwise the outfit worn as a wearable, drawn without forming.
        if (outfit == null && vars != null && appearance != null && !player.isSpectator()) {
            outfit = worn(appearance, vars, female);
            form = -1.0f;
        }
        // female is true only when appearance is non-null, so reading ChestHidden here cannot hit
        // a null appearance.
        boolean chestHidden = female && appearance.ChestHidden;
        // Cloth is sampled even without an outfit, with a null model, before the null result is
        // decided below.
        HairPhysics.ModelPose cloth = ResurreccionOutfitCloth.sample(player,
                outfit == null ? null : outfit.model(), female, chestHidden, partialTick);
        // Ggio's outfit plays its own Tigre frame; every other outfit rests.
        boolean ggio = outfit != null && TigreLook.isOutfit(outfit.model());
        TigreLook.Frame tigre = ggio
                ? TigreLook.frame(player.getId(), HumanoidPlayerGeoRenderer.animationTime(player, partialTick))
                : TigreLook.Frame.REST;
        // Ggio's braid is simulated; without his outfit the braid state is dropped.
        HairPhysics.ModelPose braid = HairPhysics.ModelPose.NONE;
        if (ggio) {
            braid = HairPhysics.braid(player, partialTick);
        } else {
            // Runs on every frame in which Ggio's outfit is not captured, including frames with no
            // outfit at all.
            HairPhysics.dropBraid(player.getId(), HumanoidPlayerGeoRenderer.animationTime(player, partialTick));
        }
        // Ulquiorra's wing deploy, timed from the murcielago run's start tick; -1 outside it.
        double wings = -1.0;
        if (outfit != null && outfit.model().getPath().startsWith("res_ulquiorra")) {
            ResurreccionReleaseClient.Run run = ResurreccionReleaseClient.run(player.getUUID());
            if (run != null && "murcielago".equals(run.release()) && player.level() != null) {
                // Elapsed ticks since the run started, including the partial tick: game time 1000,
                // partialTick 0.5 and run tick 990 give t = 10.5, kept only if run.ticks() is at
                // least 10.5.
                double t = player.level().getGameTime() + partialTick - run.tick();
                if (t >= 0.0 && t <= run.ticks()) {
                    wings = t;
                }
            }
        }
        // Without an outfit the whole capture is null and the cloth and braid work is discarded;
        // reiatsu is only fetched while forming.
        return outfit == null ? null
                : new Captured(outfit, cloth, chestHidden, form, form >= 0.0f ? DeathdealingLook.reiatsu(player) : null,
                new FormRoot(), tigre, braid, wings);
    }

    /** The outfit of the player's current Resurreccion release, or null without one.
     * {@code female} picks the female model.
     */
    public static @Nullable Outfit outfit(BleachcraftModVariables.PlayerVariables vars, boolean female) {
        // Only an active or transforming release shows its outfit.
        String element = CustomZanpakutoData.normalizeElementId(vars.CurrentResurreccion);
        String name;
        // Each branch needs the matching element and one of its two flags; a matching element with
        // both flags false falls through to null.
        if ("pantera".equals(element) && (vars.PanteraActive || vars.PanteraTransformVisuals)) {
            name = "res_grimmjow";
        } else if ("loslobos".equals(element) && (vars.LosLobosActive || vars.LosLobosTransformVisuals)) {
            name = "res_starrk";
        } else if ("tiburon".equals(element) && (vars.TiburonActive || vars.TiburonTransformVisuals)) {
            name = "res_harribel";
        } else if ("tigre".equals(element) && (vars.TigreActive || vars.TigreTransformVisuals)) {
            name = "res_ggio";
        } else if ("giralda".equals(element) && (vars.GiraldaActive || vars.GiraldaTransformVisuals)) {
            name = "res_dordoni";
        } else if ("murcielago".equals(element)
                && (vars.MurcielagoActive || vars.MurcielagoTransformVisuals)) {
            name = "res_ulquiorra";
        } else {
            return null;
        }
        return named(name, female, vars);
    }

    /** The first worn wearable that is a Resurreccion outfit. Null when the wardrobe hides
     * everything or no such wearable is worn.
     */
    static @Nullable Outfit worn(AppearanceVariables appearance,
            BleachcraftModVariables.PlayerVariables variables, boolean female) {
        // A wardrobe that hides everything returns before any wearable is parsed.
        if (HumanoidPlayerRenderSnapshot.WardrobePolicy.capture(variables).hideAll()) {
            return null;
        }
        // The order that parseWearables yields decides which outfit wins when several are worn.
        for (HumanoidPlayerRenderSnapshot.WearableState wearable
                : HumanoidPlayerRenderSnapshot.parseWearables(appearance.GearType,
                variables.GearDamageStages)) {
            if (drawsWearable(wearable.id())) {
                return named(wearable.id(), female, variables);
            }
        }
        return null;
    }

    private static Outfit named(String name, boolean female, BleachcraftModVariables.PlayerVariables variables) {
        // Only the model carries the sex: res_starrk for a female player becomes
        // bleachcraft:res_starrk_female, while both sexes share the texture gear/res_starrk.png.
        Identifier model = Identifier.fromNamespaceAndPath("bleachcraft", name + (female ? "_female" : ""));
        // The texture is torn according to the outfit's stored damage code.
        Identifier texture = Identifier.fromNamespaceAndPath("bleachcraft", "gear/" + name + ".png");
        // The damage code is looked up by the outfit name, so both sexes share one damage state.
        int damage = GearDamageState.getCode(variables.GearDamageStages, name);
        GarmentTear.Damaged damaged = GarmentTear.damaged(texture,
                GarmentTear.geoPath(model), female, damage, name);
        // The Outfit keeps the texture returned by GarmentTear, not the plain gear path.
        return new Outfit(model, damaged.texture(), damaged);
    }

    public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
            BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> perBone) {
        HumanoidPlayerGeoRenderState state = pass.renderState();
        Captured captured = state.getGeckolibData(OUTFIT_TICKET);
        // Invisible players draw no outfit.
        if (captured == null || state.isInvisible) {
            return;
        }
        Outfit outfit = captured.outfit();
        var baked = GeckoLibResources.getBakedModels().getModel(outfit.model());
        // A missing female model falls back to its male sibling.
        if ((baked == null || baked.isMissingno()) && outfit.model().getPath().endsWith("_female")) {
            // Strips the suffix, so bleachcraft:res_harribel_female falls back to
            // bleachcraft:res_harribel.
            Identifier male = Identifier.fromNamespaceAndPath(outfit.model().getNamespace(),
                    outfit.model().getPath().substring(0, outfit.model().getPath().length() - "_female".length()));
            baked = GeckoLibResources.getBakedModels().getModel(male);
        }
        if (baked == null || baked.isMissingno()) {
            // No drawable model: draw nothing.
            return;
        }
        BakedGeoModel model = baked;
        // Motion is sampled with the requested id even when the geometry is the male fallback.
        ResurreccionOutfitMotion.Sampled sampled = ResurreccionOutfitMotion.sample(
                state, outfit.model(), model, captured.tigre(), captured.braid());
        // During the wing deploy the wings follow its timing.
        if (captured.wings() >= 0.0) {
            sampled = ResurreccionOutfitMotion.murcielagoWings(sampled, model,
                    captured.wings(), state);
        } else if (outfit.model().getPath().startsWith("res_ulquiorra")) {
            // Otherwise Ulquiorra's wings follow the player's movement.
            sampled = ResurreccionOutfitMotion.murcielagoMoveWings(sampled, model, state);
        }
        // Uses the five-argument constructor, so the forearm cut comes from the render state.
        Pose frame = new Pose(sampled, captured.cloth(), captured.chestHidden(),
                TigreLook.outfitColour(captured.tigre().form()), state.murcielagoForearmCut);
        BakedGeoModel player = getDefaultBakedModel(state);
        if (captured.forming()) {
            // While forming, a callback on the player's root bone copies its current pose into the
            // shared FormRoot. The copy keeps that pose after the stack moves on, and submit hands
            // it to the dissolve.
            player.getBone("biped").ifPresent(root -> perBone.accept(root,
                    (renderPass, bone, tasks) -> captured.root().pose = renderPass.poseStack().last().copy()));
        }
        anchor(state, player, model, outfit, frame, captured, captured.forming(), perBone);
        if (captured.tigre().sable()) {
            // When the Tigre frame shows the sable, it is drawn as a second model.
            var sable = GeckoLibResources.getBakedModels().getModel(TigreLook.SABLE_MODEL);
            if (sable != null && !sable.isMissingno()) {
                // The sable frame has no cloth, never hides the chest, uses colour -1 and takes
                // NaN as its forearm cut through the four-argument constructor.
                Pose parts = new Pose(new ResurreccionOutfitMotion.Sampled(
                        TigreLook.sableMotion(captured.tigre()), Map.of()),
                                HairPhysics.ModelPose.NONE, false, -1);
                // The sable has no damage, so it skips the tear wrapper and the glow pass, and it
                // is always drawn unformed.
                anchor(state, player, sable, new Outfit(TigreLook.SABLE_MODEL,
                        TigreLook.SABLE_TEXTURE, null), parts, captured, false, perBone);
            }
        }
    }

    /** Draws one model over the player's anchor bones. An anchor the model has no part for is
     * skipped.
     */
    private static void anchor(HumanoidPlayerGeoRenderState state, BakedGeoModel player,
            BakedGeoModel model, Outfit outfit, Pose frame, Captured captured, boolean forming,
            BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> perBone) {
        // Anchors are visited in ANCHOR_BONES order, which puts each arm before its sleeve bones.
        for (String anchor : ANCHOR_BONES) {
            // In first person only the anchors named by firstPersonAnchor carry the outfit.
            if (state.firstPerson() && !firstPersonAnchor(anchor)) {
                continue;
            }
            // Resolves which part of the outfit model belongs on this anchor, testing candidate
            // names against the bones the model actually has; null means there is none.
            String part = HumanoidPlayerWardrobeLayer.wearableAnchorName(anchor,
                    name -> model.getBone(name).isPresent());
            if (part == null) {
                continue;
            }
            // Both the player bone and the outfit part must exist. The callback hangs on the
            // player bone, so the outfit part is drawn with that bone's transform.
            player.getBone(anchor).ifPresent(bone -> model.getBone(part).ifPresent(outfitBone -> perBone
                    .accept(bone, (renderPass, originBone, tasks) ->
                            submit(renderPass, originBone, tasks, outfitBone, outfit, frame, captured, forming))));
        }
    }

    private record Pose(ResurreccionOutfitMotion.Sampled sampled,
            HairPhysics.ModelPose cloth, boolean chestHidden, int colour, double forearmCut) {
        Pose(ResurreccionOutfitMotion.Sampled sampled, HairPhysics.ModelPose cloth, boolean chestHidden,
                int colour) {
            // NaN stands for no forearm cut in frames built without one.
            this(sampled, cloth, chestHidden, colour, Double.NaN);
        }

        Map<String, WearableIdleAnimation.Transform> motion() {
            return sampled.transforms();
        }
    }

    private static void submit(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, GeoBone bone,
            SubmitNodeCollector tasks, GeoBone outfitBone, Outfit outfit, Pose frame,
            Captured captured, boolean forming) {
        // An arm drawn on its own anchor leaves its sleeve children to their own anchors.
        boolean split = bone.name().equals(outfitBone.name()) && isArmParent(bone.name());
        // Runs later, when the collector renders; it rebuilds the pose from the one handed in at
        // that time.
        var geometry = (SubmitNodeCollector.CustomGeometryRenderer) (poseStack, vertexConsumer) -> {
            // Damaged outfits draw through GarmentTear's wrapper; undamaged ones write straight to
            // the buffer.
            VertexConsumer buffer = outfit.damaged() == null ? vertexConsumer
                    : outfit.damaged().wrap(vertexConsumer);
            PoseStack stack = pass.poseStack();
            stack.pushPose();
            // Copies the collector's pose onto the pass stack, so render can push and pop freely;
            // the popPose below restores the stack.
            stack.last().set(poseStack);
            bone.translateAwayFromPivotPoint(stack);
            render(outfitBone, pass, stack, buffer, split, outfitBone.name(), frame);
            stack.popPose();
        };
        if (forming) {
            // While forming, the outfit dissolves in around the form centre.
            HassheinGearDissolve.submitFront(pass.renderState(), captured.root().pose,
                    tasks.order(ORDER), pass.poseStack(), outfit.texture(), geometry,
                    pass.cameraState().pos, captured.form(),
                    ResurreccionReleaseClient.formCentre(), 1.1f,
                    captured.reiatsu(), captured.reiatsu(), "resurreccion_outfit_form");
        } else {
            // The normal path draws the geometry once with a translucent entity render type on the
            // outfit texture.
            tasks.order(ORDER).submitCustomGeometry(pass.poseStack(),
                    RenderTypes.entityTranslucent(outfit.texture()), geometry);
            if (outfit.damaged() != null && outfit.damaged().glow() != null) {
                // Damage with a glow texture draws the same geometry a second time with the eyes
                // render type.
                tasks.order(ORDER + 1).submitCustomGeometry(pass.poseStack(),
                        RenderTypes.eyes(outfit.damaged().glow()), geometry);
            }
        }
    }

    /** Draws an outfit bone and its children with the sampled motion, cloth, forearm cut and chest
     * hiding applied.
     */
    private static void render(GeoBone bone, RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
            PoseStack poseStack, VertexConsumer consumer, boolean split, String splitParent,
            Pose frame) {
        // Hidden chest bones draw nothing.
        if (frame.chestHidden() && FemaleChestVisibility.isChestBone(bone.name())) {
            // Returning here also skips all children of a hidden chest bone.
            return;
        }
        GarmentTear.bone(bone.name());
        HairPhysics.Deformer chain = frame.sampled().skins().get(bone.name());
        if (chain != null) {
            // A skinned chain draws the bone on its own and skips its children; it returns before
            // the push, so there is nothing to pop.
            HairPhysics.renderSkinned(bone, chain, poseStack, consumer,
                    pass.packedLight(), pass.packedOverlay(), frame.colour());
            return;
        }
        poseStack.pushPose();
        // Sampled motion replaces the bone's own animation where there is one.
        var motion = frame.motion().get(bone.name());
        if (motion != null) {
            // Sampled motion is applied in place of GeckoLib's own bone matrix preparation.
            motion.apply(poseStack, bone);
        } else {
            RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, bone, pass);
        }
        HairPhysics.Deformer garment = frame.cloth().skins().get(bone.name());
        // Murcielago's forearm cut clips the bone's geometry.
        var cut = MurcielagoForearmCut.cuts(bone.name(), frame.forearmCut())
                ? new MurcielagoForearmCut.Clipper(consumer, poseStack.last().pose(), frame.forearmCut())
                : null;
        // The forearm cut takes priority: when it applies, any cloth skin for this bone is
        // ignored.
        if (cut != null) {
            if (frame.chestHidden()) {
                FemaleChestVisibility.renderCubes(bone, poseStack, cut, pass.packedLight(),
                        pass.packedOverlay(), frame.colour());
            } else {
                bone.render(pass, poseStack, cut, pass.packedLight(), pass.packedOverlay(), frame.colour());
            }
            // The clipper is flushed after drawing, before the children are drawn.
            cut.flush();
        } else if (garment != null) {
            // Cloth-skinned bones pass the chest-cube test only when the chest is hidden.
            HairPhysics.renderSkinned(bone, garment, poseStack, consumer,
                    pass.packedLight(), pass.packedOverlay(), frame.colour(),
                    frame.chestHidden() ? FemaleChestVisibility::isChestCube : null);
        } else if (frame.chestHidden()) {
            // Draws the bone without its chest cubes.
            FemaleChestVisibility.renderCubes(bone, poseStack, consumer, pass.packedLight(),
                    pass.packedOverlay(), frame.colour());
        } else {
            bone.render(pass, poseStack, consumer, pass.packedLight(),
                    pass.packedOverlay(), frame.colour());
        }
        // Children are drawn inside this bone's pushed pose, so they inherit its transform before
        // it is popped.
        for (var child : bone.children()) {
            if (split && isAnimatedArmChild(splitParent, child.name())) {
                continue;
            }
            render(child, pass, poseStack, consumer, split, splitParent, frame);
        }
        poseStack.popPose();
    }

    private static boolean isArmParent(String name) {
        return "bipedRightArm".equals(name) || "bipedLeftArm".equals(name);
    }

    /**
     * Only the matching side's sleeve bones count; any other parent gives false, so nothing is
     * skipped.
     */
    private static boolean isAnimatedArmChild(String parent, String name) {
        return switch (parent) {
            case "bipedRightArm" -> "rightNormal".equals(name) || "rightSmall".equals(name);
            case "bipedLeftArm" -> "leftNormal".equals(name) || "leftSmall".equals(name);
            default -> false;
        };
    }

}
