// Stand-in for the host (net.minecraft.client.renderer.state.level): the members the mods call; not the real library.
package net.minecraft.client.renderer.state.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.context.ContextKey;

/** What the level renderer draws this frame, with extra data by key (the loader's render data). */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public int cloudColor;
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    public <T> void setRenderData(ContextKey<T> key, T value) {
        if (value == null) renderData.remove(key);
        else renderData.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) { return (T) renderData.get(key); }
}
