// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** Lets mods add renderers for their picture-in-picture GUI states. */
public class RegisterPictureInPictureRenderersEvent extends RecordingRegistrationEvent {
    private final Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> renderers = new LinkedHashMap<>();

    public <T extends PictureInPictureRenderState> void register(Class<T> stateClass, Supplier<? extends PictureInPictureRenderer<T>> factory) {
        renderers.put(stateClass, factory);
        record("picture-in-picture renderer", stateClass.getName(), factory.get());
    }
}
