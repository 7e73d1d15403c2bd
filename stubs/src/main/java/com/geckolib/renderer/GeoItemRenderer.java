// Stand-in for the host (com.geckolib.renderer): the members the mods call; not the real library.
package com.geckolib.renderer;

import com.geckolib.GeckoLibConstants;
import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Renders a GeckoLib item, one stack at a time; each stack animates on its own. */
public class GeoItemRenderer<T extends Item & GeoAnimatable> implements GeoRenderer<T, GeoItemRenderer.RenderData, GeoRenderState> {
    /** The item being rendered. */
    public static final DataTicket<Item> CURRENT_ITEM = DataTicket.create("current_item", Item.class);

    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T, RenderData, GeoRenderState>> renderLayers = new ArrayList<>();

    /** The stack being rendered and where: its vanilla state, the display context, the level and the holder. */
    public record RenderData(ItemStack itemStack, ItemStackRenderState vanillaRenderState, ItemDisplayContext renderPerspective,
            Level level, ItemOwner itemOwner) {
    }

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return this.model;
    }

    @Override
    public List<GeoRenderLayer<T, RenderData, GeoRenderState>> getRenderLayers() {
        return this.renderLayers;
    }

    public GeoItemRenderer<T> withRenderLayer(GeoRenderLayer<T, RenderData, GeoRenderState> layer) {
        this.renderLayers.add(layer);
        return this;
    }

    @Override
    public GeoRenderState createRenderState(T animatable, RenderData renderData) {
        return new GeoRenderState.Impl(new HashMap<>());
    }

    /** The stack's animatable id, given to it on first render. */
    @Override
    public long getInstanceId(T animatable, RenderData renderData) {
        return GeckoLibConstants.getOrAssignId(renderData.itemStack());
    }

    @Override
    public double getAnimatableAge(T animatable, RenderData renderData, float partialTick) {
        return renderData.level() == null ? 0 : renderData.level().getGameTime() + partialTick;
    }

    @Override
    public void captureDefaultRenderState(T animatable, RenderData renderData, GeoRenderState renderState, float partialTick) {
        GeoRenderer.super.captureDefaultRenderState(animatable, renderData, renderState, partialTick);
        renderState.addGeckolibData(CURRENT_ITEM, renderData.itemStack().getItem());
        renderState.addGeckolibData(DataTickets.ITEM_RENDER_PERSPECTIVE, renderData.renderPerspective());
        // This stub's render pass never reads the glint flag, so a foil stack is drawn without its
        // shimmer; the library's item rendering adds the enchantment glint for such a stack.
        renderState.addGeckolibData(DataTickets.HAS_GLINT, renderData.itemStack().hasFoil());
    }

    /** Runs a render pass of the filled state at the given light. */
    public void submit(GeoRenderState renderState, PoseStack poseStack, SubmitNodeCollector collector, int packedLight) {
        renderState.addGeckolibData(DataTickets.PACKED_LIGHT, packedLight);
        performRenderPass(renderState, poseStack, collector, new CameraRenderState());
    }
}
