// Stand-in for the host (net.neoforged.fml.jarcontents): the members the mods call; not the real library.
package net.neoforged.fml.jarcontents;

import java.io.IOException;
import java.io.InputStream;

/** The files inside a mod file. */
public interface JarContents {
    /** Opens the file at this path inside the mod file, or returns null when there is none. */
    InputStream openFile(String relativePath) throws IOException;
}
