/*
 * Draws Vollstandig wing props and their extras on the GeckoLib humanoid player model. While the
 * render state is built, addRenderData fetches props, ring and bone frames, Hasshein wear and a
 * staff owner for the player and stores them as data tickets on the state. addPerBoneRender later
 * reads those tickets back and registers per-bone draw callbacks. The props ticket acts as the
 * gate: when it is absent nothing is drawn, so first-person states and players without props
 * render no extras.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.List;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.deathdealing.DeathdealingCutsceneStaff;
import net.mcreator.bleachcraft.client.deathdealing.HassheinWings;
import net.mcreator.bleachcraft.client.ginto.GintoProps;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.client.vollstandig.UnderbellyRings;
import net.mcreator.bleachcraft.client.vollstandig.VollstandigWingsClient;
import net.mcreator.bleachcraft.client.vollstandig.ZombieBones;
import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Matrix4f;

final class VollstandigWingLayer
        extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {

    /**
     * List.class goes through a raw Class cast to fit the generic List<Prop> ticket type.
     */
    private static final DataTicket<List<GintoProps.Prop>> WINGS =
            DataTicket.create("bleachcraft_vollstandig_wings", (Class) List.class);
    private static final DataTicket<HassheinWings.Wear> HASSHEIN =
            DataTicket.create("bleachcraft_hasshein_wings", HassheinWings.Wear.class);
    private static final DataTicket<DeathdealingCutsceneStaff.Owner> STAFF_OWNER =
            DataTicket.create("bleachcraft_vollstandig_staff_owner", DeathdealingCutsceneStaff.Owner.class);
    private static final DataTicket<UnderbellyRings.Frame> RINGS =
            DataTicket.create("bleachcraft_underbelly_rings", UnderbellyRings.Frame.class);
    private static final DataTicket<ZombieBones.Frame> BONES =
            DataTicket.create("bleachcraft_zombie_bones", ZombieBones.Frame.class);

    /**
     * Supplies the render channel that decides which views draw props.
     */
    private final HumanoidPlayerRenderInstance renderInstance;

    VollstandigWingLayer(HumanoidPlayerGeoRenderer renderer, HumanoidPlayerRenderInstance renderInstance) {
        super(renderer);
        this.renderInstance = renderInstance;
    }

    private boolean shows(HumanoidPlayerGeoRenderState state) {
        return switch (renderInstance.channel()) {
            // The WORLD entity keeps the attached props; the FIRST_PERSON
            // channel drops them.
            case WORLD -> true;
            // Preview entities draw props only when their state flag asks for it.
            case PREVIEW -> state.vollstandigPreview;
            case FIRST_PERSON -> false;
        };
    }

    @Override
    public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player,
            HumanoidPlayerGeoRenderState state, float partialTick) {
        // First-person states never get tickets, so addPerBoneRender finds no props and returns.
        if (renderInstance.channel() == HumanoidPlayerRenderInstance.Channel.FIRST_PERSON) {
            return;
        }
        List<GintoProps.Prop> props = VollstandigWingsClient.props(player, partialTick);
        // Empty props leave every ticket unset; rings, bones, wear and owner are only gathered for
        // a player who has props.
        if (props.isEmpty()) {
            return;
        }
        state.addGeckolibData(WINGS, props);
        UnderbellyRings.Frame rings = VollstandigWingsClient.rings(player, partialTick);
        if (rings != null) {
            state.addGeckolibData(RINGS, rings);
        }
        ZombieBones.Frame bones = VollstandigWingsClient.bones(player, partialTick);
        if (bones != null) {
            state.addGeckolibData(BONES, bones);
        }
        // Any prop the staff renderer handles attaches the player as owner; a repeated match
        // stores it again.
        for (GintoProps.Prop prop : props) {
            if (DeathdealingCutsceneStaff.handles(prop.model())) {
                state.addGeckolibData(STAFF_OWNER, DeathdealingCutsceneStaff.Owner.of(player));
            }
        }
        // The wear state is looked up once, at the first Hasshein prop.
        for (GintoProps.Prop prop : props) {
            if (!HassheinWings.handles(prop)) {
                continue;
            }
            HassheinWings.Wear wear = HassheinWings.wear(player, partialTick);
            if (wear != null) {
                state.addGeckolibData(HASSHEIN, wear);
            }
            // The loop breaks even when wear is null, so a later Hasshein prop does not trigger a
            // second lookup.
            break;
        }
    }

    public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
            BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
        HumanoidPlayerGeoRenderState state = pass.renderState();
        List<GintoProps.Prop> props = state.getGeckolibData(WINGS);
        // Visibility is rechecked here because the state may be invisible or may belong to a
        // channel that hides props.
        if (props == null || state.isInvisible || state.firstPerson() || !shows(state)) {
            return;
        }
        HumanoidPlayerRenderSnapshot appearance = state.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
        // Without an appearance snapshot, props are drawn with female set to false.
        boolean female = appearance != null && appearance.female();
        HassheinWings.Wear wear = state.getGeckolibData(HASSHEIN);
        DeathdealingCutsceneStaff.Owner staffOwner = state.getGeckolibData(STAFF_OWNER);
        UnderbellyRings.Frame rings = state.getGeckolibData(RINGS);
        // Rings and bones are drawn from a callback on the bipedBody bone, using the camera
        // distance read now; if the model lacks that bone they are skipped.
        if (rings != null) {
            double distanceSq = state.distanceToCameraSq;
            getDefaultBakedModel(state).getBone("bipedBody")
                    .ifPresent(body -> consumer.accept(body, (renderPass, bone, tasks) ->
                            UnderbellyRings.submit(rings, renderPass.poseStack(), tasks, distanceSq)));
        }
        ZombieBones.Frame bones = state.getGeckolibData(BONES);
        if (bones != null) {
            double distanceSq = state.distanceToCameraSq;
            getDefaultBakedModel(state).getBone("bipedBody")
                    .ifPresent(body -> consumer.accept(body, (renderPass, bone, tasks) ->
                            ZombieBones.submit(bones, renderPass.poseStack(), tasks, distanceSq)));
        }
        // A prop whose anchor bone is missing from the model is skipped silently.
        for (GintoProps.Prop prop : props) {
            getDefaultBakedModel(state).getBone(prop.bone()).ifPresent(anchor ->
                    consumer.accept(anchor, (renderPass, bone, tasks) -> {
                        // The pose matrix is copied so the context keeps the anchor pose even as
                        // the stack changes while drawing.
                        GintoProps.Context context = new GintoProps.Context(
                                female, false, new Matrix4f(renderPass.poseStack().last().pose()), 0.0F);
                        // Dispatch order is Hasshein wings when wear was stored, then the staff
                        // renderer when an owner exists. If the staff renderer returns false, the
                        // generic prop renderer draws the prop.
                        if (wear != null && HassheinWings.handles(prop)) {
                            HassheinWings.render(prop, wear, context, renderPass.poseStack(), tasks, renderPass.cameraState());
                        } else if (staffOwner == null
                                || !DeathdealingCutsceneStaff.renderProp(prop, staffOwner, context, renderPass.poseStack(), tasks, renderPass.cameraState())) {
                            GintoProps.render(prop, context, renderPass.poseStack(), tasks, renderPass.cameraState());
                        }
                    }));
        }
    }

}
