package net.mcreator.bleachcraft.client.render.reiatsu;

import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.neoforged.neoforge.client.submit.RenderPhaseKey;
import net.neoforged.neoforge.client.submit.RenderPhaseKeys;

/** Render phase keys used by reiatsu geometry. */
public final class ReiatsuRenderPhases {
    /** Depth-tested reiatsu geometry renders in the translucent custom-geometry phase. */
    public static final RenderPhaseKey<SubmitNode> DEPTH_TESTED_GEOMETRY =
            RenderPhaseKeys.TRANSLUCENT_CUSTOM_GEOMETRY;

    /**
     * Holds only constants and is never instantiated.
     */
    private ReiatsuRenderPhases() {}
}
