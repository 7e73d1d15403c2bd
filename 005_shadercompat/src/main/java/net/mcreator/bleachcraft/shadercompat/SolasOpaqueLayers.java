/*
 * Returns entity cutout for a texture when the policy accepts it, and entity translucent
 * otherwise.
 */
package net.mcreator.bleachcraft.shadercompat;

import net.irisshaders.iris.vertices.ImmediateState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** Picks the entity render type for a texture layer according to {@link SolasOpaqueLayerPolicy}. */
public final class SolasOpaqueLayers {
	private SolasOpaqueLayers() {}

	/**
	 * The policy receives whether the current pack handles opaque layers, the Iris immediate
	 * bypass flag, and the texture's namespace and path.
	 */
	public static RenderType material(Identifier texture, boolean hairOnly, int color) {
		return SolasOpaqueLayerPolicy.useCutout(PackMaterialLighting.handlesCurrentOpaqueLayerPack(),
				ImmediateState.bypass, texture.getNamespace(), texture.getPath(), hairOnly, color)
				? RenderTypes.entityCutout(texture)
				: RenderTypes.entityTranslucent(texture);
	}
}
