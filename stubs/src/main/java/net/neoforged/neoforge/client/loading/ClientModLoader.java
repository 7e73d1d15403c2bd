// Stand-in for the host (net.neoforged.neoforge.client.loading): the members the mods call; not the real library.
package net.neoforged.neoforge.client.loading;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.VersionChecker;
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
        print(ModLoader.postEvent(new RegisterKeyMappingsEvent()));

        EntityRenderersEvent.RegisterRenderers renderers = print(ModLoader.postEvent(new EntityRenderersEvent.RegisterRenderers()));
        createEntityRenderers(renderers.entityRenderers());
        print(ModLoader.postEvent(new EntityRenderersEvent.AddLayers(minecraft.getEntityRenderDispatcher())));

        print(ModLoader.postEvent(new RegisterMenuScreensEvent()));
        print(ModLoader.postEvent(new RegisterGuiLayersEvent()));
        print(ModLoader.postEvent(new RegisterParticleProvidersEvent()));
        RegisterRenderPipelinesEvent pipelines = print(ModLoader.postEvent(new RegisterRenderPipelinesEvent()));
        for (RenderPipeline pipeline : pipelines.pipelines()) RenderSystem.getDevice().precompilePipeline(pipeline);
        print(ModLoader.postEvent(new RegisterPictureInPictureRenderersEvent()));
        print(ModLoader.postEvent(new RegisterSpecialModelRendererEvent()));
        RegisterFeatureRenderersEvent features = NeoForge.EVENT_BUS.post(new RegisterFeatureRenderersEvent());
        print("RegisterFeatureRenderersEvent", features.registered());
        print(ModLoader.postEvent(new RegisterColorHandlersEvent.BlockTintSources(minecraft.getBlockColors())));
        print(ModLoader.postEvent(new RegisterRenderStateModifiersEvent()));
        print(ModLoader.postEvent(new ModelEvent.RegisterStandalone()));
        print(ModLoader.postEvent(new ModelEvent.ModifyBakingResult(minecraft.getModelManager())));

        AddClientReloadListenersEvent reload = print(ModLoader.postEvent(new AddClientReloadListenersEvent()));
        reload.listeners().forEach((id, listener) -> listener.reload(minecraft.getResourceManager()));
        NeoForge.EVENT_BUS.post(new ClientResourceLoadFinishedEvent(true));

        RegisterClientCommandsEvent commands = NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(new CommandDispatcher<CommandSourceStack>()));
        commands.getDispatcher().getRoot().getChildren()
                .forEach(node -> System.out.println("[client] RegisterClientCommandsEvent: client command " + node.getName()));
    }

    /** Makes each registered entity renderer; a renderer that cannot be made is reported and left out. */
    private static void createEntityRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        providers.forEach((type, provider) -> {
            try {
                dispatcher.setRenderer(type, provider.create(dispatcher.context()));
            } catch (RuntimeException e) {
                System.out.println("[client] entity renderer for " + type + " could not be made: " + e);
            }
        });
    }

    private static <T extends RecordingRegistrationEvent> T print(T event) {
        print(event.getClass().getName().substring(event.getClass().getPackageName().length() + 1).replace('$', '.'), event.registered());
        return event;
    }

    private static void print(String name, List<String> registered) {
        System.out.println("[client] " + name + ": " + registered.size() + " registered");
        registered.forEach(line -> System.out.println("[client]   " + line));
    }
}
