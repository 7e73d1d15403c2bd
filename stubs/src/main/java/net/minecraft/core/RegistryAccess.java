// Stand-in for the host (net.minecraft.core): the members the mods call; not the real library.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** The registries a server or level works with, found by their keys. */
public interface RegistryAccess extends HolderLookup.Provider {
    /** Holds no registries. */
    RegistryAccess EMPTY = new RegistryAccess() {
        @Override
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.empty();
        }
    };

    @Override
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.identifier()));
    }

    /**
     * The registries held in a registry of registries. A registry it does not hold yet (one the
     * data packs would fill, such as biomes or damage types) is made empty and added on first lookup.
     */
    @SuppressWarnings("unchecked")
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        Registry<Registry<?>> all = (Registry<Registry<?>>) registries;
        return new RegistryAccess() {
            @Override
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                synchronized (all) {
                    Registry<?> registry = all.getValue(key.identifier());
                    // A missing registry is made empty and registered here, so lookup never
                    // returns empty; the game's version returns an empty Optional instead.
                    if (registry == null) {
                        registry = new MappedRegistry<>((ResourceKey<Registry<E>>) key);
                        Registry.register(all, key.identifier(), registry);
                    }
                    return Optional.of((Registry<E>) registry);
                }
            }
        };
    }
}
