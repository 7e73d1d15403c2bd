// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;

/** Lets mods add render pipelines, so the device compiles them before the first frame. */
public class RegisterRenderPipelinesEvent extends RecordingRegistrationEvent {
    private final List<RenderPipeline> pipelines = new ArrayList<>();

    public void registerPipeline(RenderPipeline pipeline) {
        pipelines.add(pipeline);
        record("render pipeline", pipeline.getLocation(), null);
    }

    public List<RenderPipeline> pipelines() { return List.copyOf(pipelines); }
}
