// Stand-in for the host (net.minecraft.server.packs.repository): the members the mods call; not the real library.
package net.minecraft.server.packs.repository;

import java.util.function.Supplier;
import net.minecraft.server.packs.PackResources;

/** A resource or data pack the repository knows. */
public class Pack {
    private final String id;
    private final Supplier<PackResources> resources;

    public Pack(String id, Supplier<PackResources> resources) {
        this.id = id;
        this.resources = resources;
    }

    public String getId() {
        return id;
    }

    public PackResources open() {
        return resources.get();
    }

    /** Where a pack goes in the load order. */
    public enum Position {
        TOP, BOTTOM
    }
}
