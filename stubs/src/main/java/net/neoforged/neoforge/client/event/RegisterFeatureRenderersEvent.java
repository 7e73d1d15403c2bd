// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererType;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.neoforged.bus.api.Event;

/** Lets mods add renderers for their own kinds of submitted nodes; posted on the game bus, where the mods listen for it. */
public class RegisterFeatureRenderersEvent extends Event {
    private final List<String> registered = new ArrayList<>();

    public <T extends SubmitNode> void register(FeatureRendererType<T> type, FeatureRenderer<T> renderer) {
        registered.add("feature renderer " + type + " -> " + renderer.getClass().getName());
    }

    /** One line per registration, in the order they were made. */
    public List<String> registered() { return List.copyOf(registered); }
}
