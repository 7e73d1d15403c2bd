// Stand-in for the host (net.neoforged.fml): the members the mods call; not the real library.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

/** The mods the loader found, each with its container. */
public class ModList {
    private static ModList instance = new ModList(List.of());

    private final List<ModContainer> containers;

    private ModList(List<ModContainer> containers) {
        this.containers = containers;
    }

    public static ModList get() {
        return instance;
    }

    /** Set by the loader once it has found the mods. */
    public static void set(List<ModContainer> containers) {
        instance = new ModList(List.copyOf(containers));
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(container -> container.getModId().equals(modId)).findFirst();
    }

    public IModFileInfo getModFileById(String modId) {
        return getModContainerById(modId).map(container -> container.getModInfo().getOwningFile()).orElse(null);
    }

    public List<IModInfo> getMods() {
        return containers.stream().map(ModContainer::getModInfo).toList();
    }

    public List<ModContainer> getContainers() {
        return containers;
    }
}
