/*
 * Groups values under keys compared by identity, keeping each bucket sorted by the order in which
 * each value was first registered. register and unregister build a fresh map from the current
 * snapshot under the instance lock and publish it through the volatile field, while in and isEmpty
 * read whatever map was last published. members records each value's key and order number, which
 * lets a value move to another bucket without losing its place.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Identity-keyed buckets in first-registration order. Changes are made under the lock and published
 * as immutable snapshots, so reads need no locking.
 */
final class IdentityOrderedBuckets<K, V> {
	private record Membership<K>(K key, long order) {
	}

	private final IdentityHashMap<V, Membership<K>> members = new IdentityHashMap<>();
	private volatile Map<K, List<V>> snapshot = Collections.emptyMap();
	/**
	 * Grows by one for each value never seen before; a value keeps its number when it changes key.
	 */
	private long nextOrder;

	List<V> in(K key) {
		return snapshot.getOrDefault(key, List.of());
	}

	boolean isEmpty() {
		return snapshot.isEmpty();
	}

	synchronized void register(K key, V value) {
		Membership<K> old = members.get(value);
		if (old != null && old.key() == key)
			return;
		IdentityHashMap<K, List<V>> next = new IdentityHashMap<>(snapshot);
		if (old != null)
			removeFrom(next, old.key(), value);
		long order = old == null ? nextOrder++ : old.order();
		members.put(value, new Membership<>(key, order));
		ArrayList<V> values = new ArrayList<>(next.getOrDefault(key, List.of()));
		int pos = values.size();
		// Scans back past entries with a later order, so a value moving keys slots in by its
		// original order, while a new value, holding the highest number, lands at the end.
		while (pos > 0 && members.get(values.get(pos - 1)).order() > order)
			pos--;
		values.add(pos, value);
		next.put(key, List.copyOf(values));
		snapshot = Collections.unmodifiableMap(next);
	}

	synchronized void unregister(V value) {
		Membership<K> old = members.remove(value);
		if (old == null)
			return;
		IdentityHashMap<K, List<V>> next = new IdentityHashMap<>(snapshot);
		removeFrom(next, old.key(), value);
		snapshot = Collections.unmodifiableMap(next);
	}

	private void removeFrom(IdentityHashMap<K, List<V>> next, K key, V value) {
		ArrayList<V> values = new ArrayList<>(next.get(key));
		values.removeIf(v -> v == value);
		if (values.isEmpty())
			next.remove(key);
		else
			next.put(key, List.copyOf(values));
	}
}
