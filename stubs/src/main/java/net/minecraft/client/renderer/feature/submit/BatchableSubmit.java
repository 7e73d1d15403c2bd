// Stand-in for the host (net.minecraft.client.renderer.feature.submit): the members the mods call; not the real library.
package net.minecraft.client.renderer.feature.submit;

/** A submitted node that can be drawn in one batch with others of its kind. */
public interface BatchableSubmit extends SubmitNode {
}
