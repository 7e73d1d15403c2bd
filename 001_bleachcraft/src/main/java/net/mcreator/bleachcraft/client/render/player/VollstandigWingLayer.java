/*
 * Geckolib layer that draws Vollstandig wing props on the player model. During render-data
 * extraction it stores the player's props in the render state, plus a Hasshein wear and a cutscene
 * staff owner when any prop calls for them. During per-bone rendering it attaches a draw callback
 * to each prop's bone and hands each prop to the Hasshein, cutscene-staff or generic Ginto
 * renderer. The render instance's channel decides whether anything is drawn.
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
import net.mcreator.bleachcraft.client.vollstandig.VollstandigWingsClient;
import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Matrix4f;

/** Bone-scoped layer for Vollstandig wing props; Hasshein wings and cutscene staffs use their own renderers. */
final class VollstandigWingLayer extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
    /**
     * Raw List.class, because a ticket cannot name a generic element type.
     */
    private static final DataTicket<List<GintoProps.Prop>> WINGS =
            DataTicket.create("bleachcraft_vollstandig_wings", List.class);
    private static final DataTicket<HassheinWings.Wear> HASSHEIN =
            DataTicket.create("bleachcraft_hasshein_wings", HassheinWings.Wear.class);
    private static final DataTicket<DeathdealingCutsceneStaff.Owner> STAFF_OWNER =
            DataTicket.create("bleachcraft_vollstandig_staff_owner", DeathdealingCutsceneStaff.Owner.class);
    /**
     * Its channel gates both data extraction and drawing.
     */
    private final HumanoidPlayerRenderInstance renderInstance;
    VollstandigWingLayer(HumanoidPlayerGeoRenderer renderer, HumanoidPlayerRenderInstance renderInstance) {
        super(renderer); this.renderInstance = renderInstance;
    }
    /**
     * World renders always show props, previews only when vollstandigPreview is set, and first
     * person never.
     */
    private boolean shows(HumanoidPlayerGeoRenderState state) {
        return switch (renderInstance.channel()) {
            case WORLD -> true;
            case PREVIEW -> state.vollstandigPreview;
            case FIRST_PERSON -> false;
        };
    }
    @Override public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player,
                                        HumanoidPlayerGeoRenderState state, float partial) {
        // First-person states get no prop data, so addPerBoneRender finds nothing for them.
        if (renderInstance.channel() == HumanoidPlayerRenderInstance.Channel.FIRST_PERSON) return;
        var props = VollstandigWingsClient.props(player, partial);
        if (props.isEmpty()) return;
        state.addGeckolibData(WINGS, props);
        // Each staff prop writes the same owner, so at most one owner is stored.
        for (var prop : props) if (DeathdealingCutsceneStaff.handles(prop.model())) {
            state.addGeckolibData(STAFF_OWNER, DeathdealingCutsceneStaff.Owner.of(player));
        }
        // Only the first Hasshein prop triggers a wear lookup; a null wear stores nothing.
        for (var prop : props) if (HassheinWings.handles(prop)) {
            HassheinWings.Wear wear = HassheinWings.wear(player, partial);
            if (wear != null) state.addGeckolibData(HASSHEIN, wear);
            break;
        }
    }
    @Override public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
            BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
        HumanoidPlayerGeoRenderState state = pass.renderState();
        List<GintoProps.Prop> props = state.getGeckolibData(WINGS);
        // Also skips invisible players and first-person states, even when data was stored.
        if (props == null || state.isInvisible || state.firstPerson() || !shows(state)) return;
        HumanoidPlayerRenderSnapshot appearance = state.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
        // Without an appearance snapshot the props render as male.
        boolean female = appearance != null && appearance.female();
        HassheinWings.Wear wear = state.getGeckolibData(HASSHEIN);
        DeathdealingCutsceneStaff.Owner staffOwner = state.getGeckolibData(STAFF_OWNER);
        // Props whose bone is missing from the baked model are skipped.
        for (var prop : props) getDefaultBakedModel(state).getBone(prop.bone()).ifPresent(bone -> consumer.accept(bone, (pose, pivot, buffers) -> {
            // Copies the bone's current pose matrix into the Ginto context.
            var ginto = new GintoProps.Context(female, false, new Matrix4f(pose.poseStack().last().pose()), 0.0F);
            // Hasshein wear comes first, then the staff renderer, which returns true when it drew
            // the prop; otherwise the generic Ginto renderer draws it.
            if (wear != null && HassheinWings.handles(prop)) HassheinWings.render(prop, wear, ginto, pose.poseStack(),
                    buffers, pose.cameraState());
            else if (staffOwner != null && DeathdealingCutsceneStaff.renderProp(prop, staffOwner, ginto, pose.poseStack(),
                    buffers, pose.cameraState())) { }
            else GintoProps.render(prop, ginto, pose.poseStack(), buffers, pose.cameraState());
        }));
    }
}
