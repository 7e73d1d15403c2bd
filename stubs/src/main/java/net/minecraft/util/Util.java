// Stand-in for the host (net.minecraft.util): the members the mods call; not the real library.
package net.minecraft.util;

import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

/** The game's general helpers: the clock, worker pools, the platform. */
public final class Util {
    /**
     * Both pools here are unbounded cached pools of daemon threads, unlike the game, whose
     * background executor is a fork-join pool sized from the processor count.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(daemon("Worker"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(daemon("IO-Worker"));

    private Util() {
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static ExecutorService ioPool() {
        return IO;
    }

    /** The function, remembering its result for each argument. */
    public static <T, R> Function<T, R> memoize(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return key -> cache.computeIfAbsent(key, function);
    }

    public static String makeDescriptionId(String kind, Identifier id) {
        return id == null ? kind + ".unregistered_sadface" : kind + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return OS.WINDOWS;
        }
        if (name.contains("mac")) {
            return OS.OSX;
        }
        if (name.contains("linux") || name.contains("unix")) {
            return OS.LINUX;
        }
        return OS.UNKNOWN;
    }

    /** The operating system; opening a file or link is only reported, as the stand-in host has no desktop. */
    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        public void openUri(URI uri) {
            // This only prints the link, while the game hands it to the system so it opens in a
            // browser or file manager.
            System.out.println("[open] " + uri);
        }

        public void openUri(String uri) {
            openUri(URI.create(uri));
        }

        public void openPath(Path path) {
            openUri(path.toUri());
        }
    }
}
