/*
 * Wraps game window creation so an OpenGL 4.3 context is asked for only when it is requested,
 * OpenGL is in use and no early window exists. create stores a per-thread Attempt while the
 * wrapped creation runs, and afterWindowHints, when called during that creation, reads it and sets
 * 4.3 version hints. If creation fails with OPENGL_MISSING while 4.3 was requested, the request is
 * dropped and creation runs once more. Afterwards the hints are reset and the enclosing Attempt,
 * if any, is put back, so nested calls on one thread unwind in order.
 */
package net.mcreator.bleachcraft.client.render.garment;

import com.mojang.blaze3d.systems.BackendCreationException;

/**
 * Requests an OpenGL 4.3 context while the game window is created, retries once with the default hints when OpenGL
 * is reported missing, and restores the version hints afterwards.
 */
public final class GarmentGpuContextNegotiation {
    /**
     * Being thread-local lets the hint hook find the attempt of the creation running on its own
     * thread.
     */
    private static final ThreadLocal<Attempt> CURRENT = new ThreadLocal<>();

    private GarmentGpuContextNegotiation() {
    }

    @FunctionalInterface
    public interface Creation {
        long create() throws BackendCreationException;
    }

    @FunctionalInterface
    public interface VersionHints {
        void set(int major, int minor);
    }

    public static long create(boolean requested, boolean openGl, boolean existingEarlyWindow,
                              Creation original, VersionHints hints) throws BackendCreationException {
        Attempt previous = CURRENT.get();
        boolean request43 = requested && openGl && !existingEarlyWindow;
        Attempt attempt = new Attempt(request43);
        CURRENT.set(attempt);
        try {
            return original.create();
        } catch (BackendCreationException failure) {
            if (attempt.request43 && failure.getReason() == BackendCreationException.Reason.OPENGL_MISSING) {
                // 4.3 is unavailable: retry once without requesting it
                attempt.request43 = false;
                return original.create();
            }
            throw failure;
        } finally {
            try {
                // Hints are reset only if this attempt changed them or an enclosing attempt
                // requested 4.3. Example: with no enclosing attempt they go back to 3.3; under an
                // enclosing 4.3 request they return to 4.3.
                if (attempt.changedHints || (openGl && previous != null && previous.request43)) {
                    hints.set(previous != null && previous.request43 ? 4 : 3,
                            previous != null && previous.request43 ? 3 : 3);
                }
            } finally {
                if (previous == null) {
                    CURRENT.remove();
                } else {
                    CURRENT.set(previous);
                }
            }
        }
    }

    public static void afterWindowHints(VersionHints hints) {
        Attempt attempt = CURRENT.get();
        if (attempt != null && attempt.request43) {
            attempt.changedHints = true;
            hints.set(4, 3);
        }
    }

    private static final class Attempt {
        private boolean request43;
        private boolean changedHints;

        private Attempt(boolean request43) {
            this.request43 = request43;
        }
    }
}
