/*
 * Holds renderers through weak references, so being listed does not keep them alive. add keeps
 * each renderer once by identity, and snapshot hands callers a strong copy of the live ones.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Weakly held set of renderers. Collected entries are dropped by {@link #snapshot()} and
 *  {@link #remove}. */
final class ReiatsuRendererRegistry<T> {
    private final List<WeakReference<T>> entries = new ArrayList<>();

    void add(T renderer) {
        Objects.requireNonNull(renderer);
        // Going through snapshot prunes cleared entries first; the == test means an equal but
        // distinct renderer is still added.
        for (T existing : snapshot()) {
            if (existing == renderer) {
                return;
            }
        }
        entries.add(new WeakReference<>(renderer));
    }

    void remove(T renderer) {
        // Also drops entries whose renderer was already collected.
        entries.removeIf(reference -> reference.get() == null || reference.get() == renderer);
    }

    boolean hasLive() {
        // Unlike snapshot, this scan leaves cleared references in the list.
        for (WeakReference<T> reference : entries) {
            if (reference.get() != null) {
                return true;
            }
        }
        return false;
    }

    List<T> snapshot() {
        // Example: three entries with one collected yield a two-element list, and entries shrinks
        // to two.
        List<T> live = new ArrayList<>(entries.size());
        entries.removeIf(reference -> {
            T renderer = reference.get();
            if (renderer == null) {
                return true;
            }
            live.add(renderer);
            return false;
        });
        return live;
    }
}
