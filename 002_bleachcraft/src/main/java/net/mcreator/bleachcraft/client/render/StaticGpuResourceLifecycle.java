package net.mcreator.bleachcraft.client.render;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Release bookkeeping for static GPU resources, free of client types. Any thread may
 * register owners and request a release; the release itself runs on the release thread.
 * Failures are reported, and a retired resource whose close fails is kept for a later
 * release.
 */
public final class StaticGpuResourceLifecycle {
	private final Runnable assertReleaseThread;
	private final BiConsumer<String, Throwable> reportFailure;
	private record Owner(String name, Consumer<StaticGpuResourceLifecycle> release) {}

	private record Resource(Object identity, String name, Runnable close) {}

	/**
	 * IdentityHashMap matches by reference, not equals; the owners list keeps registration order
	 * for release.
	 */
	private final IdentityHashMap<Object, Owner> registered = new IdentityHashMap<>();
	private final List<Owner> owners = new ArrayList<>();
	private final IdentityHashMap<Object, Resource> retired = new IdentityHashMap<>();
	private final List<Resource> retirementOrder = new ArrayList<>();
	private boolean requested;

	public StaticGpuResourceLifecycle(Runnable assertReleaseThread, BiConsumer<String, Throwable> reportFailure) {
		this.assertReleaseThread = Objects.requireNonNull(assertReleaseThread);
		this.reportFailure = Objects.requireNonNull(reportFailure);
	}

	/**
	 * Registers an owner once per identity; safe from any thread. Owners are released in
	 * registration order.
	 */
	public synchronized void register(Object identity, String name, Consumer<StaticGpuResourceLifecycle> release) {
		Objects.requireNonNull(identity);
		Objects.requireNonNull(name);
		Objects.requireNonNull(release);
		if (registered.containsKey(identity)) {
			return;
		}
		Owner owner = new Owner(name, release);
		registered.put(identity, owner);
		owners.add(owner);
	}

	/** Safe from any thread: it only raises the flag; {@link #drainRequested()} acts on it. */
	public synchronized void requestRelease() {
		requested = true;
	}

	/** Release-thread drain of a pending request; does nothing when none is pending. */
	public void drainRequested() {
		assertReleaseThread.run();
		// The flag is cleared before the release runs, so a request raised during the release
		// survives until the next drain.
		synchronized (this) {
			if (!requested) {
				return;
			}
			requested = false;
		}
		releaseOwners();
	}

	/** Releases at once on the release thread, clearing any pending request. */
	public void releaseNow() {
		assertReleaseThread.run();
		synchronized (this) {
			requested = false;
		}
		releaseOwners();
	}

	/**
	 * Records a resource removed from its live owner and keeps its close for the next
	 * release. A resource is retired once per identity.
	 */
	public void retire(Object identity, String name, Runnable close) {
		// Retired state is touched only on the release thread, so it is not synchronized.
		assertReleaseThread.run();
		Objects.requireNonNull(identity);
		Objects.requireNonNull(name);
		Objects.requireNonNull(close);
		if (retired.containsKey(identity)) {
			return;
		}
		Resource resource = new Resource(identity, name, close);
		retired.put(identity, resource);
		retirementOrder.add(resource);
	}

	private void releaseOwners() {
		List<Owner> snapshot;
		synchronized (this) {
			// Working from a snapshot means owners registered during a release neither disturb
			// this loop nor run until the next release.
			snapshot = List.copyOf(owners);
		}
		for (Owner owner : snapshot) {
			try {
				// Resources an owner retires here are closed by the loop below in the same pass.
				owner.release().accept(this);
			} catch (RuntimeException | LinkageError failure) {
				reportFailure.accept(owner.name(), failure);
			}
		}
		// The copy allows successful closes to remove entries during the loop; a failed close
		// stays retired and is retried on the next release.
		for (Resource resource : List.copyOf(retirementOrder)) {
			try {
				resource.close().run();
				retired.remove(resource.identity());
				retirementOrder.remove(resource);
			} catch (RuntimeException | LinkageError failure) {
				reportFailure.accept(resource.name(), failure);
			}
		}
	}
}
