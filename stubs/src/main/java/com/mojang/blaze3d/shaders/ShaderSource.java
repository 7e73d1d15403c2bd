// Stand-in for the host (com.mojang.blaze3d.shaders): the members the mods call; not the real library.
package com.mojang.blaze3d.shaders;

import net.minecraft.resources.Identifier;

/** Gives the source of a shader by id and stage, or null when there is none. */
@FunctionalInterface
public interface ShaderSource {
    String get(Identifier id, ShaderType type);
}
