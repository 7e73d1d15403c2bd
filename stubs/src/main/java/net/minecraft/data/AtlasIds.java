// Stand-in for the host (net.minecraft.data): the members the mods call; not the real library.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

/** The ids of the texture atlases. */
public final class AtlasIds {
    public static final Identifier PARTICLES = Identifier.withDefaultNamespace("particles");

    private AtlasIds() {
    }
}
