// Stand-in for the host (com.mojang.blaze3d.pipeline): the members the mods call; not the real library.
package com.mojang.blaze3d.pipeline;

public class CompiledRenderPipeline {
}
