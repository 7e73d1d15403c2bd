// Stand-in for the host (com.geckolib.event.entity): the members the mods call; not the real library.
package com.geckolib.event.entity;

import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.neoforged.bus.api.Event;

/** Posted on the game bus before a GeckoLib entity renderer submits a render pass. */
public class GeoEntityPreRenderEvent extends Event {
    private final RenderPassInfo<?> renderPassInfo;
    private final SubmitNodeCollector renderTasks;

    public GeoEntityPreRenderEvent(RenderPassInfo<?> renderPassInfo, SubmitNodeCollector renderTasks) {
        this.renderPassInfo = renderPassInfo;
        this.renderTasks = renderTasks;
    }

    public Object getRenderState() {
        return this.renderPassInfo.renderState();
    }

    public PoseStack getPoseStack() {
        return this.renderPassInfo.poseStack();
    }

    public SubmitNodeCollector getRenderTasks() {
        return this.renderTasks;
    }

    public CameraRenderState getCameraState() {
        return this.renderPassInfo.cameraState();
    }
}
