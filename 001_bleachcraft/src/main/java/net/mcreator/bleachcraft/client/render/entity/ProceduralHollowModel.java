/*
 * Chooses GeckoLib assets for procedural hollows by variant. During state extraction the entity's
 * variant and render scale are copied into the render state under two tickets. The model and
 * texture getters read the variant from the state, falling back to GILLIAN, while the animation
 * getter reads it from the entity. resources maps each variant to three asset paths, and
 * HollowResources turns those paths into identifiers.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.minecraft.resources.Identifier;

public final class ProceduralHollowModel extends GeoModel<ProceduralHollowEntity.CustomEntity> {
    static final DataTicket<ProceduralHollowEntity.HollowVariant> HOLLOW_VARIANT =
        DataTickets.create("bleachcraft_hollow_variant", ProceduralHollowEntity.HollowVariant.class);
    /**
     * ProceduralHollowRenderer.scaleModelForRender reads this value to scale the model uniformly.
     */
    static final DataTicket<Float> HOLLOW_RENDER_SCALE =
        DataTickets.create("bleachcraft_hollow_render_scale", Float.class);

    @Override
    public Identifier getModelResource(final GeoRenderState renderState) {
        return resources(getVariant(renderState)).model();
    }

    public Identifier getTextureResource(final GeoRenderState renderState) {
        return resources(getVariant(renderState)).texture();
    }

    @Override
    public Identifier getAnimationResource(final ProceduralHollowEntity.CustomEntity animatable) {
        return resources(animatable.getVariant()).animation();
    }

    @Override
    public void addAdditionalStateData(
        final ProceduralHollowEntity.CustomEntity animatable,
        final Object relatedObject,
        final GeoRenderState renderState
    ) {
        renderState.addGeckolibData(HOLLOW_VARIANT, animatable.getVariant());
        renderState.addGeckolibData(HOLLOW_RENDER_SCALE, animatable.getRenderScale());
    }

    private static ProceduralHollowEntity.HollowVariant getVariant(final GeoRenderState renderState) {
        // States with no stored variant fall back to GILLIAN.
        return renderState.getOrDefaultGeckolibData(HOLLOW_VARIANT, ProceduralHollowEntity.HollowVariant.GILLIAN);
    }

    static HollowResources resources(final ProceduralHollowEntity.HollowVariant variant) {
        // This switch expression has no default, so it compiles only while every variant constant
        // has a case.
        return switch (variant) {
            case GILLIAN -> new HollowResources(
                "geo/hollow_gillian.geo.json",
                "textures/hollows/hollow_gillian.png",
                "animations/hollow_gillian.animation.json"
            );
            case ADJUCHAS_DEFAULT -> new HollowResources(
                "geo/hollow_adjuchas_default.geo.json",
                "textures/hollows/hollow_adjuchas_default.png",
                "animations/hollow_adjuchas_default.animation.json"
            );
            case ADJUCHAS_FISHBONE -> new HollowResources(
                "geo/hollow_adjuchas_fishbone.geo.json",
                "textures/hollows/hollow_adjuchas_fishbone.png",
                "animations/hollow_adjuchas_fishbone.animation.json"
            );
            // These file names differ from the variant name and are used exactly as written.
            case FISHBONE -> new HollowResources(
                "geo/hollow_fishboned.geo.json",
                "textures/hollows/hollow_fishbone_d.png",
                "animations/fishbone.animation.json"
            );
            case SPIDER -> new HollowResources(
                "geo/hollow_spider.geo.json",
                "textures/hollows/hollow_spider.png",
                "animations/spiderhollow.animation.json"
            );
            case VASTO_WHITE -> new HollowResources(
                "geo/vastolorde_white.geo.json",
                "textures/hollows/vastolorde_white.png",
                "animations/vastolorde_white.animation.json"
            );
            // This variant has its own geometry and texture but reuses the vastolorde_white
            // animation file.
            case VASTO_WATER -> new HollowResources(
                "geo/vastolorde_water.geo.json",
                "textures/hollows/vastolorde_water.png",
                "animations/vastolorde_white.animation.json"
            );
        };
    }

    /**
     * Holds full asset paths. model() and animation() strip the folder prefix and the suffix, for
     * example "geo/hollow_spider.geo.json" becomes bleachcraft:hollow_spider. texture() keeps the
     * whole path, giving bleachcraft:textures/hollows/hollow_spider.png.
     */
    record HollowResources(String modelPath, String texturePath, String animationPath) {
        Identifier model() {
            return Identifier.fromNamespaceAndPath(
                "bleachcraft",
                this.modelPath.substring("geo/".length()).replace(".geo.json", "")
            );
        }
        private Identifier texture() {
            return Identifier.fromNamespaceAndPath("bleachcraft", this.texturePath);
        }
        Identifier animation() {
            return Identifier.fromNamespaceAndPath(
                "bleachcraft",
                this.animationPath.substring("animations/".length()).replace(".animation.json", "")
            );
        }
    }
}
