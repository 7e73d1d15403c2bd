/*
 * Registry of every arena, keyed by themeId and built once when the class initialises. The map
 * keeps the listed order, so all() yields arenas in that order, and it is wrapped as unmodifiable
 * so callers can only read it.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class InnerWorldArenas {

  private static final Map<String, InnerWorldArena> BY_THEME = create();

  private InnerWorldArenas() {}

  private static Map<String, InnerWorldArena> create() {
    Map<String, InnerWorldArena> map = new LinkedHashMap<>();
    for (InnerWorldArena arena :
        new InnerWorldArena[] {
          new SnowDesertArena(),
          new TreeAndMillArena(),
          new YachiruForestArena(),
          new DarkSwampArena(),
          new InfiniteOceanArena(),
          new HorizontalCityArena(),
          new HuecoDunesArena(),
          new HuecoMenosForestArena(),
          new HuecoLasNochesArena(),
          new SakuraGardenArena(),
          new PersimmonFieldArena(),
          new LanternCanyonArena(),
          new HallowsRestArena(),
          new PumpkinHollowArena(),
          new InvertedWorldArena(),
          new MoonlitNecropolisArena()
        }) {
      // A repeated themeId would replace the earlier arena but keep its original position in the
      // order.
      map.put(arena.themeId(), arena);
    }
    return Collections.unmodifiableMap(map);
  }

  @Nullable
  public static InnerWorldArena forTheme(@Nullable String themeId) {
    // Both a null id and an unknown id return null.
    return themeId == null ? null : BY_THEME.get(themeId);
  }

  public static Collection<InnerWorldArena> all() {
    // A read-only view of the unmodifiable map.
    return BY_THEME.values();
  }
}
