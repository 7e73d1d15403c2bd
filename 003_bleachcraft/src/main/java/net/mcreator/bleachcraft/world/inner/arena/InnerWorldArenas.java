/*
 * Builds, once at class load, a read-only map from each arena's theme id to the arena, keeping
 * registration order so all() iterates in that order.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class InnerWorldArenas {

	/** themeId → recipe, in a stable order. */
	private static final Map<String, InnerWorldArena> BY_THEME = create();

	private InnerWorldArenas() {
	}

	private static Map<String, InnerWorldArena> create() {
		Map<String, InnerWorldArena> map = new LinkedHashMap<>();
		for (InnerWorldArena arena : new InnerWorldArena[]{
				new SnowDesertArena(),
				new TreeAndMillArena(),
				new YachiruForestArena(),
				new DarkSwampArena(),
				new InfiniteOceanArena(),
				new HorizontalCityArena(),
				new HuecoDunesArena(),
				new HuecoMenosForestArena(),
				new HuecoLasNochesArena()
		}) {
			// A repeated theme id would replace the earlier arena but keep that arena's position
			// in the order.
			map.put(arena.themeId(), arena);
		}
		return Collections.unmodifiableMap(map);
	}

	/** Recipe for a theme id, or {@code null} if the id is null or unknown. */
	public static @Nullable InnerWorldArena forTheme(@Nullable String themeId) {
		return themeId == null ? null : BY_THEME.get(themeId);
	}

	public static Collection<InnerWorldArena> all() {
		// Returns a view that cannot be changed, so callers can't add or remove arenas through it.
		return BY_THEME.values();
	}
}
