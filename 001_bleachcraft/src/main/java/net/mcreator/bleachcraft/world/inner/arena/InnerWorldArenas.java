/*
 * Builds a fixed, read-only map of the six arena instances, keyed by each one's themeId, once when
 * the class loads; forTheme looks an arena up and all returns every arena in registration order.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Registry of per-zanpakuto Inner World arenas, keyed by theme id.
 */
public final class InnerWorldArenas {

    private static final Map<String, InnerWorldArena> BY_THEME = create();

    private InnerWorldArenas() {
    }

    private static Map<String, InnerWorldArena> create() {
        Map<String, InnerWorldArena> m = new LinkedHashMap<>();
        for (InnerWorldArena a : new InnerWorldArena[]{
                new SnowDesertArena(),
                new TreeAndMillArena(),
                new YachiruForestArena(),
                new DarkSwampArena(),
                new InfiniteOceanArena(),
                new HorizontalCityArena()
        }) {
            // If two arenas reported the same theme id, the later one would replace the earlier
            // entry.
            m.put(a.themeId(), a);
        }
        return Collections.unmodifiableMap(m);
    }

    public static @Nullable InnerWorldArena forTheme(@Nullable String themeId) {
        // A null id returns null without touching the map, and an unknown id also gives null.
        return themeId == null ? null : BY_THEME.get(themeId);
    }

    public static Collection<InnerWorldArena> all() {
        return BY_THEME.values();
    }
}
