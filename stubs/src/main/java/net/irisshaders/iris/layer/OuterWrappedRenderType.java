// Stand-in for the host (net.irisshaders.iris.layer): the members the mods call; not the real library.
package net.irisshaders.iris.layer;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

/** A render type Iris wraps with extra state (its "extra" wrapper) around each draw. */
public class OuterWrappedRenderType extends RenderType {
    private final RenderingWrapper extra;

    public OuterWrappedRenderType(String name, RenderSetup setup, RenderingWrapper extra) {
        super(name, setup);
        // Stored but never run here; Iris runs its setup and clear around each draw.
        this.extra = extra;
    }
}
