// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

/** Fired when the level's render state is extracted, so mods can add their own render data to it. */
public class ExtractLevelRenderStateEvent extends Event {
    private final ClientLevel level;
    private final Camera camera;
    private final Frustum frustum;
    private final LevelRenderState renderState;
    private final DeltaTracker deltaTracker;

    public ExtractLevelRenderStateEvent(ClientLevel level, Camera camera, Frustum frustum, LevelRenderState renderState, DeltaTracker deltaTracker) {
        this.level = level;
        this.camera = camera;
        this.frustum = frustum;
        this.renderState = renderState;
        this.deltaTracker = deltaTracker;
    }

    public ClientLevel getLevel() { return level; }
    public Camera getCamera() { return camera; }
    public Frustum getFrustum() { return frustum; }
    public LevelRenderState getRenderState() { return renderState; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
}
