// Stand-in for the host (net.neoforged.neoforgespi.language): the members the mods call; not the real library.
package net.neoforged.neoforgespi.language;

import java.util.List;
import net.neoforged.neoforgespi.locating.IModFile;

/** A mod file's neoforge.mods.toml: the mods it declares and the file itself. */
public interface IModFileInfo {
    IModFile getFile();

    List<IModInfo> getMods();
}
