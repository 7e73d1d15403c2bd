// Stand-in for the host (net.neoforged.neoforgespi.locating): the members the mods call; not the real library.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;
import net.neoforged.fml.jarcontents.JarContents;

/** A mod file: a jar or a class folder on the class path. */
public interface IModFile {
    Path getFilePath();

    JarContents getContents();
}
