// Stand-in for the host (net.neoforged.neoforge.client.submit): the members the mods call; not the real library.
package net.neoforged.neoforge.client.submit;

import net.minecraft.client.renderer.feature.submit.SubmitNode;

/** The loader's render phases. */
public final class RenderPhaseKeys {
    public static final RenderPhaseKey<SubmitNode> SOLID = new RenderPhaseKey<>("solid");
    public static final RenderPhaseKey<SubmitNode> AFTER_TERRAIN = new RenderPhaseKey<>("after_terrain");
    public static final RenderPhaseKey<SubmitNode> TRANSLUCENT_CUSTOM_GEOMETRY = new RenderPhaseKey<>("translucent_custom_geometry");

    private RenderPhaseKeys() { }
}
