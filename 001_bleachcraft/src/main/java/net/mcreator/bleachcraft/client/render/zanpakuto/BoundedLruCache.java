/*
 * Keeps at most maximumSize entries in access order and passes every value it drops to the
 * disposer: a replaced value on put, the least recently used entries once put exceeds the bound,
 * and all values on clear. All methods but maximumSize lock the cache, and the disposer runs while
 * that lock is held.
 */
package net.mcreator.bleachcraft.client.render.zanpakuto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

/** Small size-bounded LRU cache for keys whose values must be disposed when evicted. */
final class BoundedLruCache<K, V> {

	private final int maximumSize;

	private final BiConsumer<K, V> disposer;

	/**
	 * The true access-order flag makes get and put move a key to the end, so iteration starts at
	 * the least recently used entry.
	 */
	private final LinkedHashMap<K, V> values = new LinkedHashMap<>(16, 0.75F, true);

	BoundedLruCache(int maximumSize, BiConsumer<K, V> disposer) {
		if (maximumSize < 1)
			throw new IllegalArgumentException("maximumSize must be positive");
		this.maximumSize = maximumSize;
		this.disposer = Objects.requireNonNull(disposer, "disposer");
	}

	synchronized V get(K key) {
		return values.get(key);
	}

	synchronized void put(K key, V value) {
		var replaced = values.put(key, value);
		// Putting the same instance again only refreshes its position and does not dispose it.
		if (replaced != null && replaced != value)
			disposer.accept(key, replaced);
		while (values.size() > maximumSize) {
			Map.Entry<K, V> eldest = values.entrySet().iterator().next();
			values.remove(eldest.getKey());
			disposer.accept(eldest.getKey(), eldest.getValue());
		}
	}

	synchronized void clear() {
		values.forEach(disposer);
		values.clear();
	}

	synchronized int size() {
		return values.size();
	}

	int maximumSize() {
		return maximumSize;
	}
}
