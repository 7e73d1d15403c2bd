// Stand-in for the host (net.minecraft.client.renderer): the members the mods call; not the real library.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.GameRenderState;

/** The renderer's state the mods read: the camera, the main render target, the lighting. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget("main", true);
    private final Lighting lighting = new Lighting();
    private final GameRenderState gameRenderState = new GameRenderState();

    public GameRenderer(Minecraft minecraft) {
        mainRenderTarget.resize(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
    }

    public Camera mainCamera() { return mainCamera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
    public Lighting lighting() { return lighting; }
    public GameRenderState gameRenderState() { return gameRenderState; }
}
