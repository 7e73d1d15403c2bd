// Stand-in for the host (the loader's class loading): not the real library.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The class loader the game, the loader and the mods run in, as the host's own does: it defines
 * their classes itself, read from its parent's class path, with the mixins of the mods' configs
 * applied once {@link MixinLaunch} has started them; the libraries come from its parent. The start
 * relaunches in one; a JVM may also make it its system class loader
 * ({@code -Djava.system.class.loader=net.neoforged.fml.loading.mixin.ModClassLoader}).
 */
public final class ModClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final List<String> OWN = List.of("net.minecraft.", "com.mojang.", "net.neoforged.", "net.mcreator.",
            "com.geckolib.", "software.bernie.", "net.irisshaders.", "net.caffeinemc.", "dev.kosmx.", "net.diebuddies.");
    private static final List<String> LIBRARIES = List.of("net.neoforged.bus.", "net.neoforged.fml.loading.mixin.");
    private static final String SYNTHETIC = "org.spongepowered.asm.synthetic.";

    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();
    private volatile IMixinTransformer transformer;

    public ModClassLoader(ClassLoader parent) {
        super("mods", parent);
    }

    static boolean own(String name) {
        return OWN.stream().anyMatch(name::startsWith) && LIBRARIES.stream().noneMatch(name::startsWith);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!own(name) && !name.startsWith(SYNTHETIC))
            return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null)
                loaded = findClass(name);
            if (resolve)
                resolveClass(loaded);
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        IMixinTransformer mixins = transformer;
        if (name.startsWith(SYNTHETIC)) {
            byte[] generated = mixins == null ? null : mixins.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (generated == null)
                throw new ClassNotFoundException(name);
            return defineClass(name, generated, 0, generated.length);
        }
        URL url = classFile(name);
        byte[] bytes = bytes(url);
        if (mixins != null)
            bytes = mixins.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length, domain(url, name));
    }

    /** The class file as its parent has it, untransformed: what the mixins are applied to. */
    byte[] originalBytes(String name) throws ClassNotFoundException {
        return bytes(classFile(name));
    }

    /** Where the parent's class path holds the class file. */
    private URL classFile(String name) throws ClassNotFoundException {
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null)
            throw new ClassNotFoundException(name);
        return url;
    }

    private static byte[] bytes(URL url) {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException("Can't read " + url, e);
        }
    }

    /** The class's code source is the folder or jar it was read from, as for the parent's own classes. */
    private ProtectionDomain domain(URL url, String name) {
        String location;
        try {
            location = url.getProtocol().equals("jar") ? ((JarURLConnection) url.openConnection()).getJarFileURL().toString()
                    : url.toString().substring(0, url.toString().length() - (name.replace('.', '/') + ".class").length());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return domains.computeIfAbsent(location, key -> {
            try {
                return new ProtectionDomain(new CodeSource(new URL(key), (Certificate[]) null), null, this, null);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
