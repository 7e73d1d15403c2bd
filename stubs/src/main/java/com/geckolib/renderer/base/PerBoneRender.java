// Stand-in for the host (com.geckolib.renderer.base): the members the mods call; not the real library.
package com.geckolib.renderer.base;

import com.geckolib.cache.model.GeoBone;

import net.minecraft.client.renderer.SubmitNodeCollector;

/** Something a layer draws at one bone, posed at that bone. */
@FunctionalInterface
public interface PerBoneRender<R extends GeoRenderState> {
    void submitRenderTask(RenderPassInfo<R> renderPassInfo, GeoBone bone, SubmitNodeCollector renderTasks);
}
