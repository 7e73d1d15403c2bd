// Stand-in for the host (net.neoforged.neoforge.client.loading): the members the mods call; not the real library.
package net.neoforged.neoforge.client.loading;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.quickplay.QuickPlay;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.VersionChecker;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RecordingRegistrationEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterFeatureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client's part of mod loading: posts the client registration events to every loaded mod, hands
 * what they registered to the client (renderers, tints, models, reload listeners, commands) and prints,
 * for each event, what was registered through it.
 */
public final class ClientModLoader {
    private ClientModLoader() { }

    /** The update check of the mods; no update source is consulted by the stand-in, so nothing is newer. */
    public static VersionChecker.Status checkForUpdates() { return VersionChecker.Status.UP_TO_DATE; }

    /** Runs the client registration; called by the loader's client start once the mods are constructed. */
    public static void load() {
        Minecraft minecraft = Minecraft.getInstance();
        post(new RegisterKeyMappingsEvent());
        // The options were read when the client was made; read again, the mods' key mappings get their saved keys too.
        minecraft.options.load();

        EntityRenderersEvent.RegisterRenderers renderers = post(new EntityRenderersEvent.RegisterRenderers());
        createEntityRenderers(renderers.entityRenderers());
        addLayers(new EntityRenderersEvent.AddLayers(minecraft.getEntityRenderDispatcher()));

        MenuScreens.register(post(new RegisterMenuScreensEvent()).screens());
        minecraft.gui.setLayers(post(new RegisterGuiLayersEvent()).layers());
        post(new RegisterParticleProvidersEvent());
        RegisterRenderPipelinesEvent pipelines = post(new RegisterRenderPipelinesEvent());
        for (RenderPipeline pipeline : pipelines.pipelines()) RenderSystem.getDevice().precompilePipeline(pipeline);
        post(new RegisterPictureInPictureRenderersEvent());
        post(new RegisterSpecialModelRendererEvent());
        RegisterFeatureRenderersEvent features = NeoForge.EVENT_BUS.post(new RegisterFeatureRenderersEvent());
        print("RegisterFeatureRenderersEvent", features.registered());
        post(new RegisterColorHandlersEvent.BlockTintSources(minecraft.getBlockColors()));
        post(new RegisterRenderStateModifiersEvent());
        post(new ModelEvent.RegisterStandalone());
        post(new ModelEvent.ModifyBakingResult(minecraft.getModelManager()));

        AddClientReloadListenersEvent reload = post(new AddClientReloadListenersEvent());
        // Each listener is called here directly with the current resource manager, whereas
        // NeoForge adds these listeners to the client's resource reload.
        reload.listeners().forEach((id, listener) -> listener.reload(minecraft.getResourceManager()));
        NeoForge.EVENT_BUS.post(new ClientResourceLoadFinishedEvent(true));

        RegisterClientCommandsEvent commands = NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(new CommandDispatcher<CommandSourceStack>()));
        commands.getDispatcher().getRoot().getChildren()
                .forEach(node -> System.out.println("[client] RegisterClientCommandsEvent: client command " + node.getName()));
        ClientCommandHandler.setDispatcher(commands.getDispatcher());
    }

    /**
     * The game, once loaded: the title screen opens (the mods may put their own menu in its place), the quick-play world
     * (if one is named) opens, and the game loop runs with the console as the player's keyboard and mouse until it stops.
     */
    public static void runGame(String quickPlaySingleplayer) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.setScreen(new TitleScreen());
        if (quickPlaySingleplayer != null) QuickPlay.connect(minecraft, quickPlaySingleplayer);
        ClientConsole.start(System.in);
        minecraft.run();
    }

    /** Posts the event on each mod's bus in turn and prints what each mod registered through it. */
    private static <T extends RecordingRegistrationEvent> T post(T event) {
        List<String> lines = new ArrayList<>();
        for (ModContainer container : ModList.get().getContainers()) {
            int before = event.registered().size();
            container.getEventBus().post(event);
            List<String> registered = event.registered();
            registered.subList(before, registered.size()).forEach(line -> lines.add(container.getModId() + ": " + line));
        }
        print(event.getClass().getName().substring(event.getClass().getPackageName().length() + 1).replace('$', '.'), lines);
        return event;
    }

    /** Posts AddLayers on each mod's bus in turn and prints the layers each mod added to the player renderers. */
    private static void addLayers(EntityRenderersEvent.AddLayers event) {
        List<String> lines = new ArrayList<>();
        for (ModContainer container : ModList.get().getContainers()) {
            Map<PlayerModelType, Integer> before = new EnumMap<>(PlayerModelType.class);
            event.getSkins().forEach(skin -> before.put(skin, event.getPlayerRenderer(skin).layers().size()));
            container.getEventBus().post(event);
            before.forEach((skin, count) -> {
                List<?> layers = event.getPlayerRenderer(skin).layers();
                layers.subList(count, layers.size()).forEach(layer ->
                        lines.add(container.getModId() + ": layer " + layer.getClass().getName() + " on player renderer " + skin));
            });
        }
        print("EntityRenderersEvent.AddLayers", lines);
    }

    /** Makes each registered entity renderer; a renderer that cannot be made is reported and left out. */
    private static void createEntityRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        providers.forEach((type, provider) -> {
            try {
                dispatcher.setRenderer(type, provider.create(dispatcher.context()));
            } catch (RuntimeException e) {
                // Vanilla stops with an exception when an entity renderer fails to build; here the
                // failure is printed and the remaining entity types still get their renderers.
                System.out.println("[client] entity renderer for " + type + " could not be made: " + e);
            }
        });
    }

    private static void print(String name, List<String> registered) {
        System.out.println("[client] " + name + ": " + registered.size() + " registered");
        registered.forEach(line -> System.out.println("[client]   " + line));
    }
}
