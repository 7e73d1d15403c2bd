// Stand-in for the host (net.minecraft.client.renderer.feature): the members the mods call; not the real library.
package net.minecraft.client.renderer.feature;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The feature renderer of each node kind. */
public class FeatureRendererMap {
    private final Map<FeatureRendererType<?>, FeatureRenderer<?>> renderers = new LinkedHashMap<>();

    public void put(FeatureRendererType<?> type, FeatureRenderer<?> renderer) { renderers.put(type, renderer); }

    public Collection<FeatureRenderer<?>> values() { return renderers.values(); }
}
