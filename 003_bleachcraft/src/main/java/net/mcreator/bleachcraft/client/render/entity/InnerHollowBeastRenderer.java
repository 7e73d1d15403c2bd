package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.mcreator.bleachcraft.client.npc.NpcLookApplier;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.story.boss.InnerHollowBeastEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;

/**
 * GeckoLib renderer for the Inner Hollow beast. Model, texture and animation are
 * chosen from the entity's Hollow form, and the model is scaled by the entity's
 * render scale.
 *
 * <p>While the entity is hidden the model is drawn fully transparent; otherwise it
 * is drawn opaque, tinted with the entity's tint colour.
 */
public final class InnerHollowBeastRenderer
        extends GeoEntityRenderer<InnerHollowBeastEntity, EntityRenderState> {

    public InnerHollowBeastRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        this.shadowRadius = 1.0F;
    }

    @Override
    public int getRenderColor(InnerHollowBeastEntity animatable, Void relatedObject, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client level there is no game time to test, so the beast is then treated as
        // visible.
        boolean hidden = minecraft.level != null && animatable.hidden(minecraft.level.getGameTime());
        // ARGB colour: alpha 0 with white RGB makes the model fully transparent; otherwise alpha
        // is forced to 0xFF over the tint's RGB, so a tint of 0x336699 becomes 0xFF336699.
        return hidden ? 0x00FFFFFF : (0xFF000000 | animatable.tint());
    }

    @Override
    public void scaleModelForRender(RenderPassInfo renderPassInfo,
            float widthScale, float heightScale) {
        // The passed width and height scales are ignored; one scale stored by
        // addAdditionalStateData is used on both axes, with 1.0 when none was stored.
        float renderScale = renderPassInfo.getOrDefaultGeckolibData(Model.SCALE, 1.0F);
        super.scaleModelForRender(renderPassInfo, renderScale, renderScale);
    }

    static final class Model extends GeoModel<InnerHollowBeastEntity> {

        static final DataTicket<Integer> FORM =
                DataTickets.create("bleachcraft_inner_hollow_form", Integer.class);
        static final DataTicket<Float> SCALE =
                DataTickets.create("bleachcraft_inner_hollow_scale", Float.class);

        /** Form stored on the render state, falling back to the default Adjuchas form. */
        private static HollowForm form(GeoRenderState state) {
            // The form travels as an ordinal, so its meaning depends on HollowForm's constant
            // order; a missing entry falls back to the default form's ordinal.
            HollowForm form = HollowForm.byOrdinal(state.getOrDefaultGeckolibData(FORM, HollowForm.ADJUCHAS_DEFAULT.ordinal()));
            // An ordinal that byOrdinal cannot map yields the default form, so model and texture
            // always resolve.
            return form == null ? HollowForm.ADJUCHAS_DEFAULT : form;
        }

        @Override
        public Identifier getModelResource(GeoRenderState renderState) {
            return Identifier.fromNamespaceAndPath("bleachcraft", form(renderState).model);
        }

        public Identifier getTextureResource(GeoRenderState renderState) {
            return Identifier.fromNamespaceAndPath("bleachcraft", form(renderState).texture);
        }

        @Override
        public Identifier getAnimationResource(InnerHollowBeastEntity animatable) {
            // Read from the live entity, unlike model and texture, which come from the render
            // state.
            return Identifier.fromNamespaceAndPath("bleachcraft", animatable.form().animation);
        }

        @Override
        public void addAdditionalStateData(InnerHollowBeastEntity animatable, Object relatedObject,
                GeoRenderState renderState) {
            // Reapply the Reiatsu look once every 20 ticks.
            if (animatable.tickCount % 20 == 1) {
                // With tickCount % 20 == 1 this runs on ticks 1, 21, 41 and so on, not tick 0.
                NpcLookApplier.applyReiatsu(animatable, animatable.reiatsuRgb());
            }
            // Form and scale are copied onto the render state here because the model, texture and
            // scale lookups see only the state.
            renderState.addGeckolibData(FORM, animatable.form().ordinal());
            renderState.addGeckolibData(SCALE, animatable.renderScale());
        }
    }
}
