// Stand-in for the host (net.minecraft.server.packs.resources): the members the mods call; not the real library.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/**
 * The resources of the mods, which stand as the packs: files under assets/NAMESPACE/ (client
 * resources) or data/NAMESPACE/ (server data), in the folders and jars the mods' class loader reads.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;

    /**
     * Minecraft's manager is built from a list of packs that fixes their order. This one takes
     * only the type and reads whatever the context class loader finds. The loader's search order
     * therefore decides which copy of a file getResource returns.
     */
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
        for (String rest : names(type.getDirectory())) {
            int slash = rest.indexOf('/');
            if (slash <= 0 || !rest.startsWith(folder + "/", slash + 1)) {
                continue;
            }
            Identifier id = Identifier.tryBuild(rest.substring(0, slash), rest.substring(slash + 1));
            if (id != null && filter.test(id) && !found.containsKey(id)) {
                getResource(id).ifPresent(resource -> found.put(id, resource));
            }
        }
        return found;
    }

    /**
     * The file names (with forward slashes, below the root folder) under the root folder of every
     * folder and jar the mods' class loader reads.
     */
    private static List<String> names(String root) {
        List<String> names = new ArrayList<>();
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources(root))) {
                if (url.getProtocol().equals("file")) {
                    Path folder = Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(folder)) {
                        files.filter(Files::isRegularFile)
                                .forEach(file -> names.add(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                    }
                } else if (url.getProtocol().equals("jar")) {
                    try (JarFile jar = new JarFile(Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()).toFile())) {
                        jar.stream().filter(entry -> !entry.isDirectory() && entry.getName().startsWith(root + "/"))
                                .forEach(entry -> names.add(entry.getName().substring(root.length() + 1)));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }
}
