package net.mcreator.bleachcraft.story.npc.human;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Caches the current focus target so the lookup runs at most once per
 * {@link #REFRESH} ticks while the held target stays valid.
 *
 * <p>Generic over the holder type: the cache only stores and tests values.</p>
 *
 * <p>A null lookup result is stored as well, but since only a non-null value
 * is returned from the cache, the next call runs the lookup again.</p>
 */
public final class SpiritFoeCache<T> {

  /** Ticks a cached value is reused before the lookup runs again. */
  public static final int REFRESH = 20;

  private @Nullable T cached;
  /**
   * Starts far in the past so the first get always looks up. Halving keeps now − cachedAt from
   * overflowing.
   */
  private long cachedAt = Long.MIN_VALUE / 2;
  /**
   * Number of lookups run since construction. Not reset by {@link #clear}.
   */
  private int lookups;

  /**
   * Return the cached value when it is non-null, younger than {@link #REFRESH}
   * ticks and still passes {@code valid}; otherwise run {@code lookup}, store
   * and return its result.
   */
  public @Nullable T get(
      long now,
      java.util.function.Predicate<T> valid,
      java.util.function.Supplier<@Nullable T> lookup) {
    T held = cached;
    // A value 19 ticks old is reused and one 20 ticks old is refreshed. valid is never called with
    // null.
    if (held != null && now - cachedAt < REFRESH && valid.test(held)) return held;
    cached = lookup.get();
    cachedAt = now;
    // Lookups that return null are counted too.
    lookups++;
    return cached;
  }

  /** The currently cached value. {@code null} on a fresh cache. */
  public @Nullable T cached() {
    return cached;
  }

  /** Forget the held value so the next {@link #get} runs the lookup. */
  public void clear() {
    cached = null;
    // The age is reset as well, so a value stored later gets a full REFRESH.
    cachedAt = Long.MIN_VALUE / 2;
  }

  /** Total lookups since construction. */
  public int lookups() {
    return lookups;
  }
}
