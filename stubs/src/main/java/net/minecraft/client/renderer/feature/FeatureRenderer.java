// Stand-in for the host (net.minecraft.client.renderer.feature): the members the mods call; not the real library.
package net.minecraft.client.renderer.feature;

import java.util.List;
import net.minecraft.client.renderer.feature.submit.SubmitNode;

/** Draws the submitted nodes of one kind, group by group. */
public interface FeatureRenderer<T extends SubmitNode> extends AutoCloseable {
    void prepareGroup(FeatureFrameContext context, List<T> submits, boolean sorted);

    void executeGroup(FeatureFrameContext context, int group, List<T> submits, boolean sorted);

    default void finishExecute(FeatureFrameContext context) { }

    @Override
    default void close() { }
}
