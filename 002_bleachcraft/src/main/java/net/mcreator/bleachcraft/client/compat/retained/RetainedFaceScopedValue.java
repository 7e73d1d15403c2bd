package net.mcreator.bleachcraft.client.compat.retained;

import java.util.Objects;

/** A thread-local value bound for the duration of one non-nested scope. */
final class RetainedFaceScopedValue<T> {
	private final ThreadLocal<T> current = new ThreadLocal<>();

	T get() {
		return current.get();
	}

	/**
	 * Throws if this thread already holds a value, and rejects null. Closing the scope removes the
	 * binding so the next open succeeds.
	 */
	Scope open(T value) {
		if (current.get() != null)
			throw new IllegalStateException("Nested retained shader metadata scope");
		current.set(Objects.requireNonNull(value));
		return current::remove;
	}

	interface Scope extends AutoCloseable {
		@Override
		void close();
	}
}
