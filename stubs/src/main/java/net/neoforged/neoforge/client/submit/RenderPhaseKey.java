// Stand-in for the host (net.neoforged.neoforge.client.submit): the members the mods call; not the real library.
package net.neoforged.neoforge.client.submit;

import net.minecraft.client.renderer.feature.submit.SubmitNode;

/** A point in the frame at which submitted nodes of a kind are drawn. */
public record RenderPhaseKey<T extends SubmitNode>(String name) {
}
