// Stand-in for the host (net.neoforged.fml): the members the mods call; not the real library.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLConstructModEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforgespi.language.IModInfo;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * Loads the mods of the mod files found: reads their classes with ASM to find each @Mod and
 * @EventBusSubscriber class without loading it, constructs the mods meant for this dist, registers
 * their subscribers, and posts the loading events on the mods' buses.
 */
public final class ModLoader {
    private static final String MOD = Type.getDescriptor(net.neoforged.fml.common.Mod.class);
    private static final String SUBSCRIBER = Type.getDescriptor(net.neoforged.fml.common.EventBusSubscriber.class);
    private static final List<ModContainer> loaded = new ArrayList<>();

    private ModLoader() {
    }

    /** Constructs every mod of the files whose entry class is meant for the dist, then posts FMLConstructModEvent to each. */
    public static void construct(LoadingModList mods, Dist dist) {
        List<ModContainer> containers = new ArrayList<>();
        for (ModFileInfo file : mods.getModFiles())
            for (IModInfo info : file.getMods())
                containers.add(new ModContainer(info));
        ModList.set(containers);
        for (ModFileInfo file : mods.getModFiles()) {
            List<ClassNode> classes = scan(file.getRoot());
            for (IModInfo info : file.getMods()) {
                ModContainer container = ModList.get().getModContainerById(info.getModId()).orElseThrow();
                ClassNode entry = classes.stream().filter(node -> info.getModId().equals(value(annotation(node, MOD), "value")))
                        .findFirst().orElse(null);
                if (entry == null || !forDist(annotation(entry, MOD), "dist", dist))
                    continue;
                construct(load(entry), container, dist);
                for (ClassNode node : classes) {
                    AnnotationNode subscriber = annotation(node, SUBSCRIBER);
                    Object modId = value(subscriber, "modid");
                    boolean ours = modId == null || "".equals(modId) ? file.getMods().get(0) == info : info.getModId().equals(modId);
                    if (subscriber != null && ours && forDist(subscriber, "value", dist))
                        subscribe(load(node), container.getEventBus());
                }
                loaded.add(container);
            }
        }
        dispatch(FMLConstructModEvent::new);
    }

    /** Posts a mod-bus event on the bus of each mod loaded, in load order. */
    public static <T extends Event & IModBusEvent> T postEvent(T event) {
        for (ModContainer container : loaded)
            container.getEventBus().post(event);
        return event;
    }

    /** Posts a new loading event to each mod and runs the work its listeners queued; what that work throws stops loading. */
    public static void dispatch(Supplier<? extends ParallelDispatchEvent> factory) {
        // Each mod's listeners and then its queued work run on this thread before the next mod
        // gets its own event. NeoForge instead runs a parallel dispatch event's listeners for all
        // mods concurrently, and runs the queued work only after every mod has seen the event.
        for (ModContainer container : loaded) {
            ParallelDispatchEvent event = factory.get();
            container.getEventBus().post(event);
            event.runEnqueuedWork();
        }
    }

    /** Loads each config of this type from its file in the folder, and tells its mod. */
    public static void loadConfigs(ModConfig.Type type, Path folder) {
        forConfigs(type, (container, config) -> {
            config.getSpec().load(folder.resolve(config.getFileName()));
            container.getEventBus().post(new ModConfigEvent.Loading(config));
        });
    }

    public static void unloadConfigs(ModConfig.Type type) {
        forConfigs(type, (container, config) -> {
            config.getSpec().unload();
            container.getEventBus().post(new ModConfigEvent.Unloading(config));
        });
    }

    private static void forConfigs(ModConfig.Type type, BiConsumer<ModContainer, ModConfig> action) {
        for (ModContainer container : loaded)
            for (ModConfig config : container.getConfigs())
                if (config.getType() == type)
                    action.accept(container, config);
    }

    /** Calls the entry class's public constructor, handing each parameter it asks for: the mod's bus, its container, the dist. */
    private static void construct(Class<?> modClass, ModContainer container, Dist dist) {
        Constructor<?> constructor = modClass.getConstructors()[0];
        Map<Class<?>, Object> available = Map.of(IEventBus.class, container.getEventBus(), ModContainer.class, container, Dist.class, dist);
        Object[] arguments = Stream.of(constructor.getParameterTypes()).map(type -> {
            if (!available.containsKey(type))
                throw new IllegalStateException(modClass + " asks for a " + type + " in its constructor");
            return available.get(type);
        }).toArray();
        try {
            constructor.newInstance(arguments);
        } catch (InvocationTargetException e) {
            // A runtime exception from the mod's constructor is rethrown unwrapped, so
            // FMLLoader.main's catch of ModLoadingException does not see it. NeoForge wraps a
            // construction failure in a ModLoadingException naming the mod.
            throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't construct " + modClass, e);
        }
    }

    /** Adds each static @SubscribeEvent method to the bus its event belongs to. */
    private static void subscribe(Class<?> subscriber, IEventBus modBus) {
        for (Method method : subscriber.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null)
                continue;
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1)
                throw new IllegalStateException(method + " must be static and take one event");
            @SuppressWarnings("unchecked")
            Class<Event> type = (Class<Event>) method.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), type, event -> invoke(method, event));
        }
    }

    private static void invoke(Method method, Event event) {
        try {
            method.invoke(null, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException cause)
                throw cause;
            if (e.getCause() instanceof Error error)
                throw error;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> load(ClassNode node) {
        try {
            return Class.forName(node.name.replace('/', '.'), true, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the annotations of every class in the mod file, without loading any. */
    private static List<ClassNode> scan(Path root) {
        try (Stream<Path> files = Files.walk(root)) {
            List<ClassNode> classes = new ArrayList<>();
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    ClassNode node = new ClassNode();
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    classes.add(node);
                }
            }
            return classes;
        } catch (IOException e) {
            throw new UncheckedIOException("Can't read the classes of " + root, e);
        }
    }

    private static AnnotationNode annotation(ClassNode node, String descriptor) {
        return node.visibleAnnotations == null ? null
                : node.visibleAnnotations.stream().filter(annotation -> annotation.desc.equals(descriptor)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode annotation, String name) {
        if (annotation == null || annotation.values == null)
            return null;
        for (int i = 0; i < annotation.values.size(); i += 2)
            if (annotation.values.get(i).equals(name))
                return annotation.values.get(i + 1);
        return null;
    }

    /** Whether the annotation's list of dists (all of them when absent) holds this one. */
    private static boolean forDist(AnnotationNode annotation, String name, Dist dist) {
        Object dists = value(annotation, name);
        return !(dists instanceof List<?> list) || list.stream().anyMatch(entry -> ((String[]) entry)[1].equals(dist.name()));
    }
}
