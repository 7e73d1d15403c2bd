/*
 * Restores a QA world directory to a snapshot taken on the first reset while the static pristine
 * map is unset, so later runs start from identical files. reset requires the world to equal the
 * expected path and the template and world to lie outside each other. Both must carry a JSON
 * marker naming the session, and the server must be stopped with session.lock free. The first call
 * copies the world into a new template, keeps per-file SHA-256 hashes in pristine and writes a
 * manifest beside the template. Each call rehashes the template, empties the world except its root
 * and marker, copies the template back and compares hashes. Walking, copying and hashing share one
 * deadline and file-count and byte limits.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.combat.terrain.TerrainRebuildService;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

final class FightPerfSceneReset {
    private static final String MARKER = ".bleachcraft-fightperf-qa";
    /**
     * 8 GiB, or 8,589,934,592 bytes, counted across one copy or hash pass.
     */
    private static final long MAX_BYTES = 8L << 30;
    private static final int MAX_FILES = 50_000;
    /**
     * 150 seconds expressed in nanoseconds.
     */
    private static final long MAX_NS = 150_000_000_000L;
    /**
     * Maps a slash-separated relative path to its hex SHA-256; each reset compares both the
     * template and the restored world against it.
     */
    private static Map<String, String> pristine;
    private FightPerfSceneReset() {}
    // True only when the server has stopped and the world's session.lock is absent or can be acquired.
    static boolean stoppedAndUnlocked(MinecraftServer server, Path world) throws Exception {
        // A null server is treated the same as one still running.
        if (server == null || !server.isStopped()) return false;
        Path lock = world.resolve("session.lock");
        if (!Files.exists(lock)) return true;
        // tryLock returns null when another process holds the lock; OverlappingFileLockException
        // covers a lock held in this JVM. try-with-resources releases any lock taken here.
        try (FileChannel channel = FileChannel.open(lock, StandardOpenOption.WRITE);
                FileLock held = channel.tryLock()) {
            return held != null;
        } catch (OverlappingFileLockException | IOException busy) { return false; }
    }
    static Map<String, Object> reset(Path world, Path expected, Path template,
            String session, MinecraftServer stoppedServer) throws Exception {
        // The deadline is an absolute nanoTime value shared by every bounded step below.
        long deadline = System.nanoTime() + MAX_NS;
        world = world.toAbsolutePath().normalize(); expected = expected.toAbsolutePath().normalize();
        template = template.toAbsolutePath().normalize();
        // Example: world /a/w with template /a/w/t is rejected because the template lies inside
        // the world.
        if (!world.equals(expected) || template.startsWith(world) || world.startsWith(template))
            throw new IllegalStateException("World/template scope mismatch");
        ownership(world, session);
        if (!stoppedAndUnlocked(stoppedServer, world))
            throw new IllegalStateException("Owned server is still running or world is locked");
        boolean captured = pristine == null;
        if (captured) {
            if (Files.exists(template)) throw new IllegalStateException("Refusing an existing scene template");
            Files.createDirectories(template);
            // The marker goes in before the copy; copy then overwrites it with the same bytes from
            // the world.
            Files.write(template.resolve(MARKER), Files.readAllBytes(world.resolve(MARKER)));
            // pristine is hashed from the template, so it describes the copy rather than the live
            // world.
            copy(world, template, deadline); pristine = hashes(template, deadline);
            Files.writeString(template.getParent().resolve("scene-template-manifest.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(Map.of("session", session,
                    "world", world.toString(), "template", template.toString(), "files", pristine)));
        }
        ownership(template, session);
        Map<String, String> source = hashes(template, deadline);
        // Catches any edit to the template between calls.
        if (!source.equals(pristine)) throw new IllegalStateException("Pristine scene snapshot changed");
        // The lock is checked again because hashing the template can take long enough for another
        // process to open the world.
        if (!stoppedAndUnlocked(stoppedServer, world))
            throw new IllegalStateException("World lock became busy before restore");
        ownership(world, session); Path realRoot = world.toRealPath();
        // Reverse path order deletes children before their parent directories; the root and marker stay.
        for (Path entry : entries(world, deadline).reversed()) {
            check(deadline);
            // Each entry's real path must stay under the world's real root, and a link aborts the
            // reset even midway through the deletion.
            if (!entry.toRealPath().startsWith(realRoot) || Files.isSymbolicLink(entry))
                throw new IllegalStateException("Unsafe owned-world entry: " + entry);
            // The marker is kept so the ownership check after the copy still passes.
            if (!entry.equals(world) && !entry.equals(world.resolve(MARKER))) Files.delete(entry);
        }
        // copy skips session.lock and uses REPLACE_EXISTING, so the retained marker is overwritten
        // by the template's copy.
        copy(template, world, deadline); ownership(world, session);
        Map<String, String> restored = hashes(world, deadline);
        if (!restored.equals(pristine)) throw new IllegalStateException("Restored scene does not match pristine snapshot");
        // deadline minus MAX_NS is the start time, so a reset that began at t=0 and ends at 12e9
        // ns reports 12.0 seconds.
        return Map.of("templateCaptured", captured, "template", template.toString(),
                "restoredWorld", world.toString(), "manifest", template.getParent()
                .resolve("scene-template-manifest.json").toString(), "fileCount",
                restored.size(), "sha256", aggregate(restored), "verified", true,
                "durationSeconds", (MAX_NS + System.nanoTime() - deadline) / 1_000_000_000d);
    }
    /**
     * Fails if terrain rebuild work is pending or if any Collection value in
     * CombatTerrainDestructionService's private static QUEUES map, read by reflection, is
     * non-empty; values that are not Collections are ignored.
     */
    static void verifyRuntimeQueues(ServerLevel level) throws Exception {
        if (TerrainRebuildService.pending(level) != 0)
            throw new IllegalStateException("Pristine scene contains pending terrain rebuild state");
        Field field = CombatTerrainDestructionService.class.getDeclaredField("QUEUES");
        field.setAccessible(true); Map<?, ?> queues = (Map<?, ?>) field.get(null);
        for (Object queue : queues.values())
            if (queue instanceof Collection<?> collection && !collection.isEmpty())
                throw new IllegalStateException("Destruction queue survived world reset");
    }
    private static void ownership(Path root, String session) throws Exception {
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(root))
            throw new IllegalStateException("Missing/linked owned-world root: " + root);
        // The marker must parse as a JSON object with string owner and session fields; a missing
        // field makes get return null and the check throws.
        JsonObject marker = JsonParser.parseString(Files.readString(root.resolve(MARKER))).getAsJsonObject();
        if (!"FightPerfClientAudit".equals(marker.get("owner").getAsString()) ||
                !session.equals(marker.get("session").getAsString()))
            throw new IllegalStateException("World ownership mismatch");
    }
    private static List<Path> entries(Path root, long deadline) throws Exception {
        try (Stream<Path> stream = Files.walk(root)) {
            // The walk stops at MAX_FILES + 1 entries so an overflow can be detected, and sorting
            // by path string puts each directory before its descendants (w, w/a, w/a/b).
            List<Path> paths = stream.limit(MAX_FILES + 1L)
                    .sorted(Comparator.comparing(Path::toString)).toList();
            check(deadline); if (paths.size() > MAX_FILES)
                throw new IllegalStateException("Scene exceeds file-count bound");
            return paths;
        }
    }
    private static void copy(Path source, Path destination, long deadline) throws Exception {
        // The root's real path is resolved once and used for every containment check.
        Path real = source.toRealPath(); long bytes = 0L;
        for (Path file : entries(source, deadline)) { check(deadline);
            if (Files.isSymbolicLink(file) || !file.toRealPath().startsWith(real))
                throw new IllegalStateException("Scene has linked paths");
            Path relative = source.relativize(file);
            // Only the lock file at the top of the root is skipped.
            if (relative.toString().equals("session.lock")) continue;
            Path target = destination.resolve(relative).normalize();
            // After normalization the target must stay under the destination root.
            if (!target.startsWith(destination)) throw new IllegalStateException("Scene target escaped its root");
            // The sorted order creates each directory before the files inside it are copied.
            if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) Files.createDirectories(target);
            else { bytes += Files.size(file); if (bytes > MAX_BYTES)
                    throw new IllegalStateException("Scene exceeds size bound");
                Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
    private static Map<String, String> hashes(Path root, long deadline) throws Exception {
        Map<String, String> result = new LinkedHashMap<>(); long bytes = 0L;
        // Directories and the top-level session.lock are skipped, so only regular files are
        // hashed.
        for (Path file : entries(root, deadline)) { if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) ||
                root.relativize(file).toString().equals("session.lock")) continue;
            if (Files.isSymbolicLink(file) || !file.toRealPath().startsWith(root.toRealPath()))
                throw new IllegalStateException("Linked scene hash path");
            bytes += Files.size(file); if (bytes > MAX_BYTES) throw new IllegalStateException("Scene exceeds size bound");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[65536]; int read;
                // The deadline is checked after each 64 KiB read.
                while ((read = input.read(buffer)) != -1) { check(deadline); digest.update(buffer, 0, read); }
            }
            // Backslashes become forward slashes so the same tree yields equal keys on every
            // platform.
            result.put(root.relativize(file).toString().replace('\\', '/'), HexFormat.of().formatHex(digest.digest()));
        }
        return result;
    }
    private static String aggregate(Map<String, String> files) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (var entry : files.entrySet())
            digest.update((entry.getKey() + "\0" + entry.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest.digest());
    }
    private static void check(long deadline) {
        if (System.nanoTime() > deadline) throw new IllegalStateException("Scene reset exceeded 150 second IO deadline");
    }
}
