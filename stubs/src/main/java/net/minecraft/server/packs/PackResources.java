// Stand-in for the host (net.minecraft.server.packs): the members the mods call; not the real library.
package net.minecraft.server.packs;

import java.io.InputStream;
import net.minecraft.server.packs.resources.IoSupplier;

/** The files of one pack. */
public interface PackResources extends AutoCloseable {
    /** A file at the pack's root, or null when it has none. */
    IoSupplier<InputStream> getRootResource(String... path);

    String packId();

    @Override
    void close();
}
