/*
 * GeckoLib renderer for animals described by an AnimalDefinition. It wraps an AnimalModel, copies
 * the swim pitch into AnimalRenderState at capture time, tilts the pose by that pitch before
 * drawing, and lets the definition adjust block light. Visible animals render with a translucent
 * type, and the angler fish also gets a lure layer whose texture follows its variant.
 */
package net.mcreator.bleachcraft.client.render.entity.animal;

import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.TextureLayerGeoLayer;
import com.mojang.math.Axis;

import net.mcreator.bleachcraft.client.render.entity.AuthoredDeathGeoRenderer;
import net.mcreator.bleachcraft.entity.animal.AbstractBleachAnimalEntity;
import net.mcreator.bleachcraft.entity.animal.AnimalDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class AnimalRenderer<T extends AbstractBleachAnimalEntity> extends AuthoredDeathGeoRenderer<T, AnimalRenderState> {
    public AnimalRenderer(EntityRendererProvider.Context context, AnimalDefinition definition) {
        super(context, new AnimalModel<>(definition));
        // The shadow size comes from the definition; only the angler fish gets the lure layer.
        this.shadowRadius = definition.shadow();
        if (definition == AnimalDefinition.ANGLER_FISH) {
            this.withRenderLayer(new AnglerLureLayer<>(this));
        }
    }

    @Override
    public RenderType getRenderType(AnimalRenderState state, Identifier texture) {
        // Invisible animals keep the superclass's render type; visible ones use a translucent type
        // so that alpha in the texture shows.
        return state.isInvisible
                ? super.getRenderType(state, texture)
                : RenderTypes.entityTranslucent(texture);
    }

    @Override
    public AnimalRenderState createRenderState(T animal, Void related) {
        return new AnimalRenderState();
    }

    @Override
    public void captureDefaultRenderState(T animal, Void related, AnimalRenderState state, float partialTick) {
        super.captureDefaultRenderState(animal, related, state, partialTick);
        // Only aquatic animals that are in water get a pitch, interpolated between the last tick
        // and the current one. For example, xRotO 10, getXRot 30 and partialTick 0.5 give 20
        // degrees. Land animals and animals out of water get 0, so the rotation below does nothing
        // for them.
        state.swimPitch = animal.definition().aquatic() && animal.isInWater()
                ? Mth.lerp(partialTick, animal.xRotO, animal.getXRot())
                : 0.0f;
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<AnimalRenderState> pass) {
        super.adjustRenderPose(pass);
        // This runs after super's pose adjustments, so the pitch is applied on top of them.
        pass.poseStack().mulPose(Axis.XP.rotationDegrees(pass.renderState().swimPitch));
    }

    @Override
    protected int getBlockLightLevel(T animal, BlockPos pos) {
        int worldLight = super.getBlockLightLevel(animal, pos);
        // The definition receives the variant, the dark tick count and the world's light level,
        // and returns the level actually used for rendering.
        return animal.definition().blockLight(animal.variant(), animal.darkTicks(), worldLight);
    }

    private static final class AnglerLureLayer<T extends AbstractBleachAnimalEntity>
            extends TextureLayerGeoLayer<T, Void, AnimalRenderState> {
        AnglerLureLayer(AnimalRenderer<T> renderer) {
            super(renderer,
                    AnimalDefinition.id("textures/entity/animals/animal_angler_fish_black_lure.png"),
                    RenderTypes::eyes);
        }

        @Override
        protected Identifier getTextureResource(AnimalRenderState state) {
            // Reads the same VARIANT ticket as the model and defaults to black, so a missing
            // variant resolves to textures/entity/animals/animal_angler_fish_black_lure.png.
            String variant = state.getOrDefaultGeckolibData(AnimalModel.VARIANT, "black");
            return AnimalDefinition.id(
                    "textures/entity/animals/animal_angler_fish_" + variant + "_lure.png");
        }

        @Override
        protected RenderType getRenderType(AnimalRenderState state) {
            // Returns no render type while the animal is invisible; otherwise it returns the eyes
            // type on the variant's lure texture, which Minecraft draws at full brightness.
            return state.isInvisible
                    ? null
                    : RenderTypes.eyes(this.getTextureResource(state));
        }
    }
}
