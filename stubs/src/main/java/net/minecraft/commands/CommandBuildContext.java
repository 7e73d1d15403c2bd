// Stand-in for the host (net.minecraft.commands): the members the mods call; not the real library.
package net.minecraft.commands;

import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/** The registries that command arguments read ids against while the command tree is built. */
public interface CommandBuildContext extends HolderLookup.Provider {
    static CommandBuildContext simple(HolderLookup.Provider provider) {
        return new CommandBuildContext() {
            @Override
            public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(
                    ResourceKey<? extends Registry<? extends T>> registry) {
                // Lookups pass through unfiltered here; the game's version also takes feature
                // flags and hides disabled entries.
                return provider.lookup(registry);
            }
        };
    }
}
