// Stand-in for the host (net.neoforged.fml.loading): the members the mods call; not the real library.
package net.neoforged.fml.loading;

import java.util.List;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

/** The mod files found on the class path, and their mods. */
public class LoadingModList {
    private final List<ModFileInfo> files;

    LoadingModList(List<ModFileInfo> files) {
        this.files = files;
    }

    public List<ModFileInfo> getModFiles() {
        return files;
    }

    public List<ModInfo> getMods() {
        return files.stream().flatMap(file -> file.getMods().stream()).map(ModInfo.class::cast).toList();
    }
}
