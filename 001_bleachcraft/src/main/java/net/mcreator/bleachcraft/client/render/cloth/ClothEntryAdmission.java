/*
 * Builds an entry from a prepared value and a newly admitted coordinator handle. The handle is
 * closed if assembly throws or returns null, so its slot is released by later pumps.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/** Assembles an entry, closing the admitted handle if assembly does not complete. */
final class ClothEntryAdmission {
	private ClothEntryAdmission() {}

	static <P, E> E create(
		Supplier<P> prepare,
		Supplier<ClothCoordinator.Handle> admit,
		BiFunction<P, ClothCoordinator.Handle, E> assemble) {
		// Preparation runs before admission, so a failing preparation never holds a handle.
		P prepared = prepare.get();
		ClothCoordinator.Handle handle = admit.get();
		boolean transferred = false;
		try {
			E entry = Objects.requireNonNull(assemble.apply(prepared, handle));
			transferred = true;
			return entry;
		} finally {
			if (!transferred) handle.close();
		}
	}
}
