/*
 * Draws the held soul campfire item with the bonfire's own model, texture and animation resources,
 * reusing ReishiBonfireLook's bone-to-layer mapping. On each frame it walks every bone, hides
 * zero-scaled bones together with their subtrees, and shows only bones that map to a layer other
 * than HALO. Bones named with the "ember_" prefix are hidden along with everything under them. All
 * visible bones draw in one cutout pass.
 */
package net.mcreator.bleachcraft.client.bonfire;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfireLook;
import net.mcreator.bleachcraft.world.bonfire.SoulCampfireItem;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Held soul-campfire model: the Reishi bonfire model drawn without its halo
 * and ember bones.
 */
public final class SoulCampfireItemRenderer extends GeoItemRenderer<SoulCampfireItem> {
    public SoulCampfireItemRenderer() {
        super(new Model());
    }

    // Layer per bone name, resolved once from the bone or its nearest mapped ancestor.
    private final Map<String, ReishiBonfireLook.Layer> layers = new HashMap<>();

    private ReishiBonfireLook.Layer layerOf(final GeoBone bone) {
        return layers.computeIfAbsent(bone.name(), name -> {
            for (GeoBone owner = bone; owner != null; owner = owner.parent()) {
                // The second argument is a function that returns null for any input.
                final ReishiBonfireLook.Layer layer = ReishiBonfireLook.layerOf(owner.name(), ignored -> null);
                if (layer != null) {
                    return layer;
                }
            }
            return null;
        });
    }

    /**
     * The whole item draws in a single cutout type on the bonfire texture.
     */
    public RenderType getRenderType(final GeoRenderState state, final Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }

    /**
     * Hides zero-scaled bones, unmapped and halo bones, and ember bones with
     * their children.
     */
    @Override
    public void adjustModelBonesForRender(final RenderPassInfo<GeoRenderState> pass, final BoneSnapshots snapshots) {
        for (final GeoBone bone : pass.model().boneLookup().get().values()) {
            final BoneSnapshot snapshot = snapshots.get(bone);
            if (snapshot == null) {
                continue;
            }
            // Zero-scaled bones hide their whole subtree before any layer check.
            if (GeckoMaterialLayers.hidden(snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ())) {
                snapshot.skipRender(true).skipChildrenRender(true);
                continue;
            }
            final ReishiBonfireLook.Layer layer = layerOf(bone);
            // The prefix is checked on the bone's own name only.
            final boolean ember = bone.name().startsWith("ember_");
            // Hiding a HALO or unmapped bone still lets its children draw, while an ember bone
            // hides its subtree. For example, a LIT child under "ember_0" stays hidden, but a LIT
            // child under a HALO bone is drawn.
            snapshot.skipRender(layer == null || layer == ReishiBonfireLook.Layer.HALO || ember).skipChildrenRender(ember);
        }
    }

    /**
     * Points at the resources in ReishiBonfireRenderer, so changing those identifiers changes the
     * item as well.
     */
    private static final class Model extends GeoModel<SoulCampfireItem> {
        @Override
        public Identifier getModelResource(final GeoRenderState state) {
            return ReishiBonfireRenderer.MODEL;
        }

        public Identifier getTextureResource(final GeoRenderState state) {
            return ReishiBonfireRenderer.TEXTURE;
        }

        @Override
        public Identifier getAnimationResource(final SoulCampfireItem animatable) {
            return ReishiBonfireRenderer.MODEL;
        }
    }
}
