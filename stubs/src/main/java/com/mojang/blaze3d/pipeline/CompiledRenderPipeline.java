// Stand-in for the host (com.mojang.blaze3d.pipeline): the members the mods call; not the real library.
package com.mojang.blaze3d.pipeline;

/** A pipeline after the device compiled it. */
public interface CompiledRenderPipeline {
    boolean isValid();
}
