/*
 * Draws a resurreccion outfit, a separate GeckoLib model, over the player body model. When the
 * render state is extracted, an avatar modifier captures the player's outfit, cloth pose, chest
 * hiding and release-form progress into the vanilla state. transfer then copies that into the Geo
 * render state under a data ticket. addPerBoneRender attaches callbacks to the body's anchor
 * bones, and each callback submits geometry that walks the matching outfit bone tree recursively.
 * It draws either a base pass plus an optional glow pass, or a dissolve while the release form is
 * in progress, which reads the root pose stored in the shared FormRoot.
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

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class ResurreccionOutfitLayer
extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
    /**
     * Submission order for the base outfit pass; the glow pass uses ORDER + 1.
     */
    private static final int ORDER = 20;
    /**
     * Per-frame capture stored on the vanilla avatar render state; null when the player shows no
     * outfit.
     */
    private static final ContextKey<@Nullable Captured> OUTFIT = new ContextKey<Captured>(Identifier.fromNamespaceAndPath("bleachcraft", "resurreccion_outfit"));
    /**
     * Carries the same Captured value inside the GeckoLib render state once transfer has run.
     */
    private static final DataTicket<Captured> OUTFIT_TICKET = DataTicket.create("bleachcraft_resurreccion_outfit", Captured.class);
    /**
     * Body bones that may carry outfit parts, each mapped to an outfit bone by wearableAnchorName;
     * the callbacks are registered in this order.
     */
    private static final List<String> ANCHOR_BONES = List.of("bipedHead", "bipedBody", "bipedRightArm", "rightNormal", "rightSmall", "bipedLeftArm", "leftNormal", "leftSmall", "bipedLeftLeg", "bipedRightLeg");
    private static final Set<String> WEARABLE_OUTFITS = Set.of("res_grimmjow", "res_starrk", "res_harribel");

    /**
     * Null-safe membership test on base ids only, so "res_starrk" matches but "res_starrk_female"
     * does not.
     */
    public static boolean drawsWearable(@Nullable String wearableId) {
        return wearableId != null && WEARABLE_OUTFITS.contains(wearableId);
    }

    ResurreccionOutfitLayer(HumanoidPlayerGeoRenderer renderer) {
        super(renderer);
    }

    /**
     * Registers one modifier on the client bus, which then runs for each avatar whose render state
     * is extracted.
     */
    @SubscribeEvent
    public static void onRegisterRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier(){

            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                // Avatars that are not client players store null, so transfer adds nothing for
                // them.
                state.setRenderData(OUTFIT, (Object)avatar instanceof AbstractClientPlayer player ? ResurreccionOutfitLayer.capture(player, state.partialTick) : null);
            }
        });
    }

    /**
     * Must run after the modifier has filled the owner state; with no capture the ticket is never
     * added and addPerBoneRender returns early.
     */
    static void transfer(AvatarRenderState owner, HumanoidPlayerGeoRenderState geoState) {
        Captured outfit = owner.getRenderData(OUTFIT);
        if (outfit != null) {
            geoState.addGeckolibData(OUTFIT_TICKET, outfit);
        }
    }

    /**
     * Picks the outfit in this precedence: active transform, then the outfit named by the running
     * release animation, then worn gear. A form of -1 means not forming, and a worn outfit always
     * resets it to -1.
     */
    private static @Nullable Captured capture(AbstractClientPlayer player, float partialTick) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        AppearanceVariables appearance = AppearanceVariables.get(player);
        // A missing appearance, or any gender other than a case-insensitive "Female", counts as
        // male.
        boolean female = appearance != null && "Female".equalsIgnoreCase(appearance.Gender);
        Outfit outfit = variables == null || player.isSpectator() ? null : ResurreccionOutfitLayer.outfit(variables, female);
        float form = -1.0f;
        try {
            if (variables != null && !player.isSpectator()) {
                form = ResurreccionReleaseClient.outfitForm(player.getUUID(), partialTick);
                if (form >= 0.0f && outfit == null) {
                    ResurreccionReleaseClient.Run run = ResurreccionReleaseClient.run(player.getUUID());
                    String name = run == null ? null : ResurreccionReleaseClient.outfitName(run.release());
                    if (name != null) {
                        outfit = ResurreccionOutfitLayer.named(name, female, variables);
                    }
                }
                // The dissolve needs the reiatsu shader; without it the complete outfit is drawn
                // instead.
                if (form >= 0.0f && !ReiatsuShaderClient.isActive()) {
                    form = -1.0f;
                }
            }
        }
        catch (RuntimeException | LinkageError error) {
            form = -1.0f;
        }
        if (outfit == null && variables != null && appearance != null && !player.isSpectator()) {
            outfit = ResurreccionOutfitLayer.worn(appearance, variables, female);
            form = -1.0f;
        }
        // Safe to dereference, because female is only true when appearance was non-null.
        boolean chestHidden = female && appearance.ChestHidden;
        // Cloth is sampled even when there is no outfit, with a null model passed in.
        HairPhysics.ModelPose cloth = ResurreccionOutfitCloth.sample(player, outfit == null ? null : outfit.model(), female, chestHidden, partialTick);
        // Reiatsu colours are looked up only while forming.
        return outfit == null ? null : new Captured(outfit, cloth, chestHidden, form, form >= 0.0f ? DeathdealingLook.reiatsu(player) : null, new FormRoot());
    }

    /**
     * Each release yields its outfit only while it is active or its transform visuals flag is set.
     * For example, a release normalising to "tiburon" with TiburonActive false and
     * TiburonTransformVisuals true gives res_harribel.
     */
    public static @Nullable Outfit outfit(BleachcraftModVariables.PlayerVariables variables, boolean female) {
        String release = CustomZanpakutoData.normalizeElementId(variables.CurrentResurreccion);
        String name;
        if ("pantera".equals(release) && (variables.PanteraActive || variables.PanteraTransformVisuals)) {
            name = "res_grimmjow";
        } else if ("loslobos".equals(release) && (variables.LosLobosActive || variables.LosLobosTransformVisuals)) {
            name = "res_starrk";
        } else if ("tiburon".equals(release) && (variables.TiburonActive || variables.TiburonTransformVisuals)) {
            name = "res_harribel";
        } else {
            return null;
        }
        return ResurreccionOutfitLayer.named(name, female, variables);
    }

    /**
     * A wardrobe policy that hides everything suppresses worn outfits; otherwise the first parsed
     * wearable found in WEARABLE_OUTFITS wins.
     */
    static @Nullable Outfit worn(AppearanceVariables appearance, BleachcraftModVariables.PlayerVariables variables, boolean female) {
        if (HumanoidPlayerRenderSnapshot.WardrobePolicy.capture(variables).hideAll()) {
            return null;
        }
        for (HumanoidPlayerRenderSnapshot.WearableState wearable : HumanoidPlayerRenderSnapshot.parseWearables(appearance.GearType, variables.GearDamageStages)) {
            if (!ResurreccionOutfitLayer.drawsWearable(wearable.id())) continue;
            return ResurreccionOutfitLayer.named(wearable.id(), female, variables);
        }
        return null;
    }

    /**
     * For "res_starrk" and female, the model is bleachcraft:res_starrk_female and the texture is
     * bleachcraft:gear/res_starrk.png, so both genders share one texture. The damage code keyed by
     * the name lets GarmentTear supply a possibly replaced texture and a vertex wrapper.
     */
    private static Outfit named(String name, boolean female, BleachcraftModVariables.PlayerVariables variables) {
        Identifier model = Identifier.fromNamespaceAndPath("bleachcraft", name + (female ? "_female" : ""));
        Identifier texture = Identifier.fromNamespaceAndPath("bleachcraft", "gear/" + name + ".png");
        int code = GearDamageState.getCode(variables.GearDamageStages, name);
        GarmentTear.Damaged damaged = GarmentTear.damaged(texture, GarmentTear.geoPath(model), female, code, name);
        return new Outfit(model, damaged.texture(), damaged);
    }

    /**
     * Registers no callbacks when nothing was captured, the player is invisible, or the outfit
     * model is not baked or is missingno.
     */
    public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
        HumanoidPlayerGeoRenderState state = renderPassInfo.renderState();
        Captured captured = state.getGeckolibData(OUTFIT_TICKET);
        if (captured == null || state.isInvisible) {
            return;
        }
        Outfit outfit = captured.outfit();
        BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(outfit.model());
        if (model == null || model.isMissingno()) {
            return;
        }
        // Motion, cloth and the chest flag are bundled once per pass and shared by every anchor
        // callback.
        Pose pose = new Pose(ResurreccionOutfitMotion.sample(state, outfit.model(), model), captured.cloth(), captured.chestHidden());
        BakedGeoModel body = this.getDefaultBakedModel(state);
        if (captured.forming()) {
            // Remember the root pose so the forming dissolve can be placed relative to the whole body
            body.getBone("biped").ifPresent(root -> consumer.accept(root, (pass, bone, tasks) -> captured.root().pose = pass.poseStack().last().copy()));
        }
        for (String anchorName : ANCHOR_BONES) {
            // In first person only the body and legs carry outfit parts.
            if (state.firstPerson() && !ResurreccionOutfitLayer.firstPersonAnchor(anchorName)) continue;
            String outfitAnchor = HumanoidPlayerWardrobeLayer.wearableAnchorName(anchorName, name -> model.getBone(name).isPresent());
            if (outfitAnchor == null) {
                continue;
            }
            // A callback is added only when both the body anchor and its outfit bone exist.
            body.getBone(anchorName).ifPresent(anchor -> model.getBone(outfitAnchor).ifPresent(outfitBone -> consumer.accept(anchor, (pass, bone, tasks) -> ResurreccionOutfitLayer.submit(pass, bone, tasks, outfitBone, outfit, pose, captured))));
        }
    }

    static boolean firstPersonAnchor(String anchorName) {
        return switch (anchorName) {
            case "bipedBody", "bipedLeftLeg", "bipedRightLeg" -> true;
            default -> false;
        };
    }

    /**
     * The geometry lambda draws with the pose the collector hands back, pushing and then restoring
     * the pass stack around it.
     */
    private static void submit(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, GeoBone anchor, SubmitNodeCollector tasks, GeoBone outfitBone, Outfit outfit, Pose frame, Captured captured) {
        // An arm drawn from its own anchor leaves the animated forearm children to their own anchors
        boolean split = anchor.name().equals(outfitBone.name()) && ResurreccionOutfitLayer.isArmParent(anchor.name());
        SubmitNodeCollector.CustomGeometryRenderer geometry = (pose, plain) -> {
            VertexConsumer buffer = outfit.damaged() == null ? plain : outfit.damaged().wrap(plain);
            PoseStack stack = pass.poseStack();
            stack.pushPose();
            // Replaces the top matrix with the collector's pose before the anchor offset is
            // applied.
            stack.last().set(pose);
            anchor.translateAwayFromPivotPoint(stack);
            ResurreccionOutfitLayer.render(outfitBone, pass, stack, buffer, split, outfitBone.name(), frame);
            stack.popPose();
        };
        // While forming, the dissolve replaces both the base and glow passes and is placed
        // relative to the root pose stored by the biped callback.
        if (captured.forming()) {
            HassheinGearDissolve.submitFront(pass.renderState(), captured.root().pose, tasks.order(ORDER), pass.poseStack(), outfit.texture(), geometry, pass.cameraState().pos, captured.form(), ResurreccionReleaseClient.formCentre(), 1.1f, captured.reiatsu(), captured.reiatsu(), "resurreccion_outfit_form");
            return;
        }
        tasks.order(ORDER).submitCustomGeometry(pass.poseStack(), RenderTypes.entityTranslucent(outfit.texture()), geometry);
        // The glow pass is submitted only when the damage state provides a glow texture, and it
        // uses the eyes render type.
        if (outfit.damaged() != null && outfit.damaged().glow() != null) {
            tasks.order(ORDER + 1).submitCustomGeometry(pass.poseStack(), RenderTypes.eyes(outfit.damaged().glow()), geometry);
        }
    }

    /**
     * Hidden chest bones are skipped together with their children. A skinned chain from the motion
     * sample draws the bone without a push or any recursion. Otherwise the bone is posed by idle
     * motion or GeckoLib's default, drawn cloth-deformed, chest-filtered or plain, and its
     * children are visited before the pop, so they inherit its transform.
     */
    private static void render(GeoBone bone, RenderPassInfo<HumanoidPlayerGeoRenderState> pass, PoseStack stack, VertexConsumer buffer, boolean split, String splitParent, Pose frame) {
        if (frame.chestHidden() && FemaleChestVisibility.isChestBone(bone.name())) {
            return;
        }
        // Passes the bone name to GarmentTear before any geometry of this bone is emitted.
        GarmentTear.bone(bone.name());
        HairPhysics.Deformer chain = frame.sampled().skins().get(bone.name());
        if (chain != null) {
            // The chain handles the whole bone, so its children are not visited.
            HairPhysics.renderSkinned(bone, chain, stack, buffer, pass.packedLight(), pass.packedOverlay(), -1);
            return;
        }
        stack.pushPose();
        WearableIdleAnimation.Transform motion = frame.motion().get(bone.name());
        if (motion != null) {
            motion.apply(stack, bone);
        } else {
            RenderUtil.prepMatrixForBoneAndUpdateListeners(stack, bone, pass);
        }
        HairPhysics.Deformer bent = frame.cloth().skins().get(bone.name());
        if (bent != null) {
            HairPhysics.renderSkinned(bone, bent, stack, buffer, pass.packedLight(), pass.packedOverlay(), -1, frame.chestHidden() ? FemaleChestVisibility::isChestCube : null);
        } else if (frame.chestHidden()) {
            FemaleChestVisibility.renderCubes(bone, stack, buffer, pass.packedLight(), pass.packedOverlay(), -1);
        } else {
            bone.render(pass, stack, buffer, pass.packedLight(), pass.packedOverlay(), -1);
        }
        for (GeoBone child : bone.children()) {
            // Skipping these children stops forearms that are already anchored on their own from
            // being drawn twice.
            if (split && ResurreccionOutfitLayer.isAnimatedArmChild(splitParent, child.name())) continue;
            ResurreccionOutfitLayer.render(child, pass, stack, buffer, split, splitParent, frame);
        }
        stack.popPose();
    }

    private static boolean isArmParent(String boneName) {
        return "bipedRightArm".equals(boneName) || "bipedLeftArm".equals(boneName);
    }

    private static boolean isAnimatedArmChild(String parentName, String childName) {
        return switch (parentName) {
            case "bipedRightArm" -> "rightNormal".equals(childName) || "rightSmall".equals(childName);
            case "bipedLeftArm" -> "leftNormal".equals(childName) || "leftSmall".equals(childName);
            default -> false;
        };
    }

    /**
     * Per-pass bundle of the sampled motion, cloth deformers and chest flag, read by every
     * recursive render call.
     */
    private record Pose(ResurreccionOutfitMotion.Sampled sampled, HairPhysics.ModelPose cloth, boolean chestHidden) {
        Map<String, WearableIdleAnimation.Transform> motion() {
            return this.sampled.transforms();
        }
    }

    /**
     * Mutable holder written by the biped root callback and read by each forming submission; the
     * pose stays null until that callback runs.
     */
    static final class FormRoot {
        PoseStack.Pose pose;

        FormRoot() {
        }
    }

    /**
     * A negative form means not forming; reiatsu is non-null only while forming.
     */
    record Captured(Outfit outfit, HairPhysics.ModelPose cloth, boolean chestHidden, float form, float @Nullable [] reiatsu, FormRoot root) {
        boolean forming() {
            return this.form >= 0.0f;
        }
    }

    /**
     * The texture may be the damaged variant; damaged is null when GarmentTear gives no damage
     * data.
     */
    public record Outfit(Identifier model, Identifier texture, GarmentTear.@Nullable Damaged damaged) {
    }
}
