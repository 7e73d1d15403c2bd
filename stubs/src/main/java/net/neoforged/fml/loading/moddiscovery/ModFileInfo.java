// Stand-in for the host (net.neoforged.fml.loading.moddiscovery): the members the mods call; not the real library.
package net.neoforged.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import net.neoforged.fml.jarcontents.JarContents;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

/** A class path root (a folder or a jar) that holds META-INF/neoforge.mods.toml, and what that file says. */
public class ModFileInfo implements IModFileInfo, IModFile, JarContents {
    private final Path filePath;
    private final Path root;
    private final List<IModInfo> mods = new ArrayList<>();
    private final List<String> mixinConfigs = new ArrayList<>();

    public ModFileInfo(Path filePath) throws IOException {
        this.filePath = filePath;
        this.root = Files.isDirectory(filePath) ? filePath : FileSystems.newFileSystem(filePath).getPath("/");
        // Only the [[mods]], [modproperties] and [[mixins]] tables are read; the loader also
        // requires fields such as license and rejects a file that lacks them.
        TomlParseResult toml = Toml.parse(root.resolve("META-INF/neoforge.mods.toml"));
        if (toml.hasErrors())
            throw new IOException("Bad neoforge.mods.toml in " + filePath + ": " + toml.errors());
        TomlArray entries = toml.getArrayOrEmpty("mods");
        for (int i = 0; i < entries.size(); i++) {
            TomlTable entry = entries.getTable(i);
            // An entry without modId is kept here with a null id, while the loader's own parsing
            // rejects such a file.
            String modId = entry.getString("modId");
            TomlTable properties = toml.getTable(List.of("modproperties", modId));
            mods.add(new ModInfo(this, modId, entry.getString("displayName", () -> modId), entry.getString("version", () -> "0"),
                    properties == null ? Map.of() : properties.toMap()));
        }
        TomlArray mixins = toml.getArrayOrEmpty("mixins");
        for (int i = 0; i < mixins.size(); i++)
            mixinConfigs.add(mixins.getTable(i).getString("config"));
    }

    /** The class path roots of the loader that hold a META-INF/neoforge.mods.toml. */
    public static List<ModFileInfo> discover(ClassLoader loader) throws IOException {
        List<ModFileInfo> files = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            try {
                Path root = url.getProtocol().equals("jar")
                        ? Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())
                        : Path.of(url.toURI()).getParent().getParent();
                files.add(new ModFileInfo(root));
            } catch (URISyntaxException e) {
                throw new IOException("Can't locate " + url, e);
            }
        }
        return files;
    }

    @Override
    public IModFile getFile() {
        return this;
    }

    @Override
    public List<IModInfo> getMods() {
        return mods;
    }

    public List<String> getMixinConfigs() {
        return mixinConfigs;
    }

    @Override
    public Path getFilePath() {
        return filePath;
    }

    @Override
    public JarContents getContents() {
        return this;
    }

    /** The folder or jar root the mod's classes and resources stand in. */
    public Path getRoot() {
        return root;
    }

    @Override
    public InputStream openFile(String relativePath) throws IOException {
        Path file = root.resolve(relativePath);
        return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
    }
}
