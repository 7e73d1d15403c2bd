// Stand-in for the host (net.minecraft.client.model): the members the mods call; not the real library.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/** A model: a tree of parts posed from a render state. */
public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) { this.root = root; }

    public final ModelPart root() { return root; }

    /**
     * Resets only the root here; the game resets every part of the tree.
     */
    public void setupAnim(S state) { resetPose(root); }

    private static void resetPose(ModelPart part) { part.resetPose(); }
}
