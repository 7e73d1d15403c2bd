// Stand-in for the host (net.minecraft.client.renderer.block.dispatch): the members the mods call; not the real library.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.util.TriState;

/** One part of a block's model: its quads by side (null for unculled ones). */
public interface BlockStateModelPart {
    List<BakedQuad> getQuads(Direction side);

    boolean useAmbientOcclusion();

    Material.Baked particleMaterial();

    int materialFlags();

    default TriState ambientOcclusion() { return useAmbientOcclusion() ? TriState.DEFAULT : TriState.FALSE; }
}
