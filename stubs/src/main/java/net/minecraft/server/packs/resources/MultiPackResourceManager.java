// Stand-in for the host (net.minecraft.server.packs.resources): the members the mods call; not the real library.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/**
 * The resources of the mods on the class path, which stand as the packs: files under
 * assets/NAMESPACE/ (client resources) or data/NAMESPACE/ (server data), in folders and jars.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;

    public MultiPackResourceManager(PackType type) {
        this.type = type;
    }

    private String file(Identifier id) {
        return type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath();
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        URL url = Thread.currentThread().getContextClassLoader().getResource(file(id));
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    @Override
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new LinkedHashMap<>();
        String root = type.getDirectory() + "/";
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            for (String name : names(Path.of(entry))) {
                if (!name.startsWith(root)) {
                    continue;
                }
                String rest = name.substring(root.length());
                int slash = rest.indexOf('/');
                if (slash <= 0 || !rest.startsWith(folder + "/", slash + 1)) {
                    continue;
                }
                Identifier id = Identifier.tryBuild(rest.substring(0, slash), rest.substring(slash + 1));
                if (id != null && filter.test(id) && !found.containsKey(id)) {
                    getResource(id).ifPresent(resource -> found.put(id, resource));
                }
            }
        }
        return found;
    }

    /** The file names (with forward slashes) in a class path folder or jar. */
    private static Iterable<String> names(Path entry) {
        try {
            if (Files.isDirectory(entry)) {
                try (Stream<Path> files = Files.walk(entry)) {
                    return files.filter(Files::isRegularFile)
                            .map(p -> entry.relativize(p).toString().replace(File.separatorChar, '/')).toList();
                }
            }
            if (Files.isRegularFile(entry) && entry.toString().endsWith(".jar")) {
                try (ZipFile jar = new ZipFile(entry.toFile())) {
                    return jar.stream().filter(e -> !e.isDirectory()).map(ZipEntry::getName).toList();
                }
            }
            return java.util.List.of();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
