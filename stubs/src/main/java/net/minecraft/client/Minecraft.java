// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
// The game client as one object: no window opens and nothing draws. It has no level or player until
// the client start sets them.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import com.mojang.blaze3d.platform.Window;

public class Minecraft implements java.util.concurrent.Executor {
    private static final Minecraft INSTANCE = new Minecraft();

    private final Window window = new Window();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    /** The game folder of the run (the loader's), where options.txt and the screenshots are kept. */
    public final File gameDirectory = FMLLoader.getCurrentOrNull() == null ? new File(".") : FMLLoader.getCurrent().getGameDir().toFile();
    public final Options options = new Options(new File(gameDirectory, "options.txt"));
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final Font font = new Font();
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final net.minecraft.client.renderer.LevelExtractor levelExtractor = new net.minecraft.client.renderer.LevelExtractor();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private final TextureManager textureManager = new TextureManager();
    private final net.minecraft.client.resources.MapTextureManager mapTextureManager = new net.minecraft.client.resources.MapTextureManager(textureManager);
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(itemModelResolver);
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final BlockColors blockColors = new BlockColors();
    private final GameNarrator narrator = new GameNarrator();
    private final com.mojang.realmsclient.gui.RealmsDataFetcher realmsDataFetcher = new com.mojang.realmsclient.gui.RealmsDataFetcher();
    private final net.minecraft.client.gui.screens.social.PlayerSocialManager playerSocialManager = new net.minecraft.client.gui.screens.social.PlayerSocialManager();
    private final net.minecraft.client.multiplayer.chat.report.ReportingContext reportingContext = new net.minecraft.client.multiplayer.chat.report.ReportingContext();
    private final LanguageManager languageManager = new LanguageManager();
    private final FramerateLimitTracker framerateLimitTracker = new FramerateLimitTracker();
    private final PackRepository resourcePackRepository = new PackRepository();
    private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private Entity cameraEntity;
    private boolean paused;
    private boolean running = true;

    public static Minecraft getInstance() { return INSTANCE; }

    /** One client tick, as the game loop runs twenty a second: the tick events on the game bus. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Runs a task on the client thread: the stand-in client has one thread, so at once. */
    @Override
    public void execute(Runnable task) { task.run(); }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public Window getWindow() { return window; }
    public boolean isPaused() { return paused; }
    public void stop() { running = false; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public net.minecraft.client.resources.MapTextureManager getMapTextureManager() { return mapTextureManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    public ModelManager getModelManager() { return modelManager; }
    public AtlasManager getAtlasManager() { return atlasManager; }
    public BlockColors getBlockColors() { return blockColors; }
    public GameNarrator getNarrator() { return narrator; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public FramerateLimitTracker getFramerateLimitTracker() { return framerateLimitTracker; }
    public PackRepository getResourcePackRepository() { return resourcePackRepository; }
    public Path getResourcePackDirectory() { return gameDirectory.toPath().resolve("resourcepacks"); }
    public CompletableFuture<Void> reloadResourcePacks() { return CompletableFuture.completedFuture(null); }
    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public void setSingleplayerServer(IntegratedServer server) { this.singleplayerServer = server; }
    public boolean isLocalServer() { return singleplayerServer != null; }
    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
    public ServerData getCurrentServer() { return currentServer; }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity entity) { this.cameraEntity = entity; }

    public void disconnectFromWorld(net.minecraft.network.chat.Component reason) {
        level = null;
        player = null;
        cameraEntity = null;
        connection = null;
    }

    public boolean isWindowActive() { return true; }

    /** Leaves the world (saving it first when it is local). */
    public void disconnectWithSavingScreen() { disconnectFromWorld(net.minecraft.network.chat.Component.translatable("menu.savingLevel")); }
    public com.mojang.realmsclient.gui.RealmsDataFetcher realmsDataFetcher() { return realmsDataFetcher; }
    public net.minecraft.client.gui.screens.social.PlayerSocialManager getPlayerSocialManager() { return playerSocialManager; }
    public net.minecraft.client.multiplayer.chat.report.ReportingContext getReportingContext() { return reportingContext; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public static boolean hasShiftDown() { return false; }
    public boolean allowsMultiplayer() { return true; }
    public boolean allowsTelemetry() { return false; }
    public boolean isNameBanned() { return false; }
    /** The ban of this account from multiplayer; the sign-in service is not reached, so none. */
    public com.mojang.authlib.minecraft.BanDetails multiplayerBan() { return null; }
    /** Draws a frame; nothing draws here. */
    public void renderFrame(boolean advanceGameTime) { }

    /** Pauses the game by opening the pause menu (or the plain paused screen), when no screen is open. */
    public void pauseGame(boolean pauseOnly) {
        if (gui.screen() == null) gui.setScreen(new net.minecraft.client.gui.screens.PauseScreen(!pauseOnly));
    }
    public boolean isEnforceUnicode() { return false; }
    public boolean isDemo() { return false; }
    public void resizeGui() { }
    public int getFps() { return 0; }
}
