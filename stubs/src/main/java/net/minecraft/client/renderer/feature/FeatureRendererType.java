// Stand-in for the host (net.minecraft.client.renderer.feature): the members the mods call; not the real library.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.feature.submit.SubmitNode;

/** Names a kind of submitted node, which one feature renderer draws. */
public final class FeatureRendererType<T extends SubmitNode> {
    private final String name;

    private FeatureRendererType(String name) { this.name = name; }

    public static <T extends SubmitNode> FeatureRendererType<T> create(String name) { return new FeatureRendererType<>(name); }

    @Override
    public String toString() { return name; }
}
