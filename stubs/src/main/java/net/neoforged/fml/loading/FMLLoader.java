// Stand-in for the host (net.neoforged.fml.loading): the members the mods call; not the real library.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.ModLoadingException;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.mixin.MixinLaunch;
import net.neoforged.fml.loading.mixin.ModClassLoader;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.client.loading.ClientModLoader;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The stand-in host's loader and its start. {@code main(server)} or {@code main(client)}: finds
 * the mods on the class path by their META-INF/neoforge.mods.toml, constructs them, fires the
 * loading and registration events, then runs a server with one player and a console, or the
 * client's registration events and the game loop from the title screen, with the console as the
 * player's keyboard and mouse ({@code --quickPlaySingleplayer WORLD} opens that world at once).
 * The game folder is the one the program runs in, or --gameDir's.
 */
public class FMLLoader {
    private static FMLLoader current;

    private final Dist dist;
    private final Path gameDir;
    private final LoadingModList loadingModList;

    private FMLLoader(Dist dist, Path gameDir, LoadingModList loadingModList) {
        this.dist = dist;
        this.gameDir = gameDir;
        this.loadingModList = loadingModList;
    }

    public static void main(String[] args) throws IOException {
        if (!(FMLLoader.class.getClassLoader() instanceof ModClassLoader)) {
            relaunch(args);
            return;
        }
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2)
            options.put(args[i], args[i + 1]);
        Dist dist = args.length == 0 || args.length % 2 == 0 ? null
                : args[0].equals("client") ? Dist.CLIENT : args[0].equals("server") ? Dist.DEDICATED_SERVER : null;
        if (dist == null || !List.of("--gameDir", "--quickPlaySingleplayer").containsAll(options.keySet())
                || !dist.isClient() && options.containsKey("--quickPlaySingleplayer")) {
            System.err.println("usage: FMLLoader server|client [--gameDir DIR] [--quickPlaySingleplayer WORLD (client)]");
            System.exit(2);
        }
        current = new FMLLoader(dist, Path.of(options.getOrDefault("--gameDir", "")).toAbsolutePath(), new LoadingModList(ModFileInfo.discover(FMLLoader.class.getClassLoader())));
        current.getLoadingModList().getMods().forEach(mod -> System.out.println("Found mod " + mod.getModId() + " " + mod.getVersion()));
        MixinLaunch.start(FMLLoader.class.getClassLoader(), dist.isClient() ? "CLIENT" : "SERVER",
                current.getLoadingModList().getModFiles().stream().flatMap(file -> file.getMixinConfigs().stream()).toList());

        try {
            ModLoader.construct(current.getLoadingModList(), dist);
        } catch (ModLoadingException e) {
            System.err.println("Mod loading failed: " + e.getMessage());
            System.exit(1);
        }
        registerAll();
        ModLoader.loadConfigs(ModConfig.Type.STARTUP, FMLPaths.CONFIGDIR.get());
        ModLoader.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        if (dist.isClient())
            ModLoader.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        ModLoader.dispatch(FMLCommonSetupEvent::new);
        ModLoader.postEvent(new RegisterPayloadHandlersEvent());
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        ModLoader.postEvent(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        ModLoader.postEvent(new RegisterSpawnPlacementsEvent());

        if (dist.isClient()) {
            ClientModLoader.load();
            for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
                tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
                System.out.println("[client] creative tab " + BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab) + ": "
                        + tab.getDisplayItems().size() + " items");
            }
            ClientModLoader.runGame(options.get("--quickPlaySingleplayer"));
        } else
            ServerLifecycleHooks.runServer(current.getGameDir().resolve("world"), System.in);
    }

    /** Runs the start again in a {@link ModClassLoader}, which applies the mods' mixins to the classes it loads. */
    private static void relaunch(String[] args) throws IOException {
        ClassLoader mods = new ModClassLoader(FMLLoader.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(mods);
        try {
            Class.forName(FMLLoader.class.getName(), true, mods).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException io)
                throw io;
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't relaunch the start", e);
        }
    }

    /** Posts each registry's RegisterEvent, items and creative tabs last as they use what the others hold. */
    private static void registerAll() {
        List<Registry<?>> registries = new ArrayList<>();
        NeoForgeRegistries.ATTACHMENT_TYPES.key();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        List<?> last = List.of(Registries.ITEM, Registries.CREATIVE_MODE_TAB);
        registries.sort(Comparator.comparingInt(registry -> last.indexOf(registry.key())));
        for (Registry<?> registry : registries)
            ModLoader.postEvent(new RegisterEvent(registry.key(), registry));
    }

    public static FMLLoader getCurrent() {
        if (current == null)
            throw new IllegalStateException("The loader has not started");
        return current;
    }

    public static FMLLoader getCurrentOrNull() {
        return current;
    }

    public Dist getDist() {
        return dist;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public LoadingModList getLoadingModList() {
        return loadingModList;
    }
}
