// Stand-in for the host (the loader's mixin service): not the real library; Mixin itself is the served sponge-mixin.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * Mixin's service in the stand-in host, found by Mixin through META-INF/services: the mods'
 * classes come from the {@link ModClassLoader}, and {@link #start} applies the mods' mixin configs
 * to every class it defines from then on. The stand-in is not the game: a mixin whose target a
 * stand-in lacks is logged and skipped, not fatal, whatever its config requires.
 */
public final class MixinLaunch implements IMixinService, IClassProvider, IClassBytecodeProvider {
    private static volatile ModClassLoader loader;
    private static volatile String side = "UNKNOWN";
    private static IMixinTransformerFactory factory;

    private final ReEntranceLock lock = new ReEntranceLock(1);

    /** Starts Mixin on the loader for one side ("CLIENT" or "SERVER") with the mods' configs; a second call does nothing. */
    public static synchronized void start(ClassLoader modLoader, String dist, List<String> configs) {
        if (loader != null || !(modLoader instanceof ModClassLoader mods))
            return;
        loader = mods;
        side = dist;
        // Every config is taken as not required: a mixin that finds no target in a stand-in is reported, not fatal.
        System.setProperty("mixin.ignoreRequired", "true");
        MixinBootstrap.init();
        configs.forEach(Mixins::addConfiguration);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't start Mixin", e);
        }
        mods.setTransformer(factory.createTransformer());
    }

    @Override
    public String getName() {
        return "stand-in host";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void prepare() {
    }

    @Override
    public MixinEnvironment.Phase getInitialPhase() {
        return MixinEnvironment.Phase.PREINIT;
    }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory offered)
            factory = offered;
    }

    @Override
    public void init() {
    }

    @Override
    public void beginPhase() {
    }

    @Override
    public void checkEnv(Object bootSource) {
    }

    @Override
    public ReEntranceLock getReEntranceLock() {
        return lock;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return List.of();
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader.getResourceAsStream(name);
    }

    @Override
    public String getSideName() {
        return side;
    }

    @Override
    public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() {
        return MixinEnvironment.CompatibilityLevel.JAVA_8;
    }

    @Override
    public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() {
        return MixinEnvironment.CompatibilityLevel.JAVA_21;
    }

    @Override
    public ILogger getLogger(String name) {
        return new Log(name);
    }

    @Override
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader.getParent());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        ClassNode node = new ClassNode();
        // runTransformers is ignored, so the node always comes from the untransformed bytes.
        // Mixin's bytecode provider interface asks for the other transformers' output when it is
        // true.
        new ClassReader(loader.originalBytes(name.replace('/', '.'))).accept(node, readerFlags);
        return node;
    }

    /** Mixin's warnings and errors on the console, one line each. */
    private static final class Log extends LoggerAdapterAbstract {
        Log(String name) {
            super(name);
        }

        @Override
        public String getType() {
            return "console";
        }

        @Override
        public void catching(Level level, Throwable thrown) {
        }

        @Override
        public void log(Level level, String message, Object... parameters) {
            if (level == Level.WARN || level == Level.ERROR || level == Level.FATAL) {
                StringBuilder line = new StringBuilder();
                int from = 0;
                for (Object parameter : parameters) {
                    int at = message.indexOf("{}", from);
                    if (at < 0)
                        break;
                    line.append(message, from, at).append(parameter);
                    from = at + 2;
                }
                System.err.println("[mixin] " + level + " " + line.append(message.substring(from)));
            }
        }

        @Override
        public void log(Level level, String message, Throwable thrown) {
            log(level, message);
        }

        @Override
        public <T extends Throwable> T throwing(T thrown) {
            return thrown;
        }
    }
}
