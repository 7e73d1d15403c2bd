// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
// The game client as one object: no window opens and nothing draws. Its loop runs on the client thread: twenty
// ticks a second, a frame after each (the open screen and the HUD layers extract what they would draw), and the
// tasks handed to it. It has a level and a player while a world is open on its integrated server.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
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
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import com.mojang.blaze3d.platform.Window;

public class Minecraft implements java.util.concurrent.Executor {
    private static final Minecraft INSTANCE = new Minecraft();
    private static final long TICK_NANOS = 50_000_000L;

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
    /** The signed-in player; there is no sign-in service, so the player is Dev. */
    private final GameProfile gameProfile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    /** The client thread: the one the client is made on (the start's), which runs the game loop. */
    private volatile Thread gameThread = Thread.currentThread();
    private volatile boolean loadingWorld;
    private volatile IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private Entity cameraEntity;
    /** Set at each client tick; the integrated server reads it on its own thread and holds its ticks while it is set. */
    private volatile boolean paused;
    private volatile boolean running = true;
    /** The last failure of the loop that was reported. */
    private String lastFailure;

    public static Minecraft getInstance() { return INSTANCE; }

    public GameProfile getGameProfile() { return gameProfile; }

    /**
     * The game loop, on this thread from now on (the client thread): the tasks handed to the client as they come,
     * twenty ticks a second with a frame after each, until the game stops; an open world is left (and saved) then.
     */
    public void run() {
        gameThread = Thread.currentThread();
        long next = System.nanoTime();
        while (running) {
            long wait = next - System.nanoTime();
            Runnable task;
            try {
                task = wait > 0 ? tasks.poll(wait, TimeUnit.NANOSECONDS) : tasks.poll();
            } catch (InterruptedException e) {
                break;
            }
            if (task != null) {
                report("a task", task);
                continue;
            }
            if (System.nanoTime() < next) continue;
            next = Math.max(next + TICK_NANOS, System.nanoTime() - 10 * TICK_NANOS);
            // Every tick is followed by exactly one frame, with a delta of one tick and a partial
            // tick of 0, unlike the real client, which draws frames between ticks with fractional
            // partial ticks.
            deltaTracker.advance(1.0F, 0.0F);
            // A failing tick or frame is only printed and the loop goes on, whereas the real
            // client stops with a crash report.
            report("a tick", this::tick);
            report("a frame", () -> renderFrame(true));
        }
        if (level != null) disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
    }

    /** Runs one step of the loop; what it throws is reported (once while it repeats) and the game goes on. */
    private void report(String what, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | LinkageError e) {
            if (!e.toString().equals(lastFailure)) {
                System.err.println("[client] " + what + " failed:");
                e.printStackTrace();
            }
            lastFailure = e.toString();
        }
    }

    /**
     * One client tick, between the tick events on the game bus (whose listeners read the mods' key mappings): what the
     * player looks at, the open screen's tick, the game's own keys while no screen is open, and the level with its
     * entities, whose end the server is told, unless a pause screen holds the single-player game.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        Screen screen = gui.screen();
        // Whether the world is open to LAN does not matter here; the real client does not pause a
        // published single-player world.
        paused = singleplayerServer != null && screen != null && screen.isPauseScreen();
        if (level != null && getCameraEntity() != null) pick();
        if (screen != null) screen.tick();
        if (gui.screen() == null && player != null) handleKeybinds();
        if (level != null && !paused) {
            level.tickEntities();
            level.tick();
            if (player != null) player.connection.send(ServerboundClientTickEndPacket.INSTANCE);
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** What the camera looks at, within the player's reach. */
    private void pick() {
        hitResult = LocalPlayer.pick(getCameraEntity(), player.blockInteractionRange(), player.entityInteractionRange(), 1.0F);
        crosshairPickEntity = hitResult instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
    }

    /** The game's keys: the hotbar slots, the inventory, then the attack and use buttons. */
    private void handleKeybinds() {
        // Only these keys are handled here; the real client also handles chat, dropping, swapping
        // hands, the perspective key and others, and repeats attack and use while their keys are
        // held.
        for (int slot = 0; slot < 9; slot++) {
            if (options.keyHotbarSlots[slot].consumeClick()) {
                player.getInventory().setSelectedSlot(slot);
                connection.send(new ServerboundSetCarriedItemPacket(slot));
            }
        }
        while (options.keyInventory.consumeClick()) gui.setScreen(new InventoryScreen(player));
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
    }

    /** A left click on what the player looks at: the loader's key event may stop it; an entity is attacked, a block hit. */
    private void startAttack() {
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
        // No miss delay is checked or set here, unlike the real client, which ignores attacks
        // during its miss delay and sets one after a miss outside creative mode.
        if (!event.isCanceled()) {
            if (hitResult instanceof EntityHitResult entityHit) gameMode.attack(player, entityHit.getEntity());
            else if (hitResult instanceof BlockHitResult blockHit && hitResult.getType() == HitResult.Type.BLOCK
                    && !level.getBlockState(blockHit.getBlockPos()).isAir())
                gameMode.startDestroyBlock(blockHit.getBlockPos(), blockHit.getDirection());
            else player.resetAttackStrengthTicker();
        }
        if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
    }

    /** A right click on what the player looks at, with each hand in turn until one does something. */
    private void startUseItem() {
        // No use delay is set, so each click of use is handled at once; the real client waits four
        // ticks between uses and skips use while a block is being destroyed.
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) player.swing(hand);
                return;
            }
            InteractionResult result = InteractionResult.PASS;
            if (hitResult instanceof EntityHitResult entityHit) result = gameMode.interact(player, entityHit.getEntity(), entityHit, hand);
            else if (hitResult instanceof BlockHitResult blockHit && hitResult.getType() == HitResult.Type.BLOCK)
                result = gameMode.useItemOn(player, hand, blockHit);
            if (!result.consumesAction() && !player.getItemInHand(hand).isEmpty()) result = gameMode.useItem(player, hand);
            if (result.consumesAction()) {
                if (event.shouldSwingHand()) player.swing(hand);
                return;
            }
        }
    }

    /** Runs a task on the client thread: at once when called there, else at the loop's next turn. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) task.run();
        else tasks.add(task);
    }

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }

    /**
     * Whether a world is opening: from its load until the server has logged the player in (or the load failed), and
     * while the level loading screen shows after.
     */
    public boolean isLoadingWorld() { return loadingWorld || gui.screen() instanceof net.minecraft.client.gui.screens.LevelLoadingScreen; }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public Window getWindow() { return window; }
    public boolean isPaused() { return paused; }
    /** Ends the game loop (from any thread). */
    public void stop() {
        running = false;
        tasks.add(() -> { });
    }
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
    /**
     * Nothing is reloaded and the future is already complete; the real client reloads its packs
     * and completes the future afterwards.
     */
    public CompletableFuture<Void> reloadResourcePacks() { return CompletableFuture.completedFuture(null); }
    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public void setSingleplayerServer(IntegratedServer server) { this.singleplayerServer = server; }
    public boolean isLocalServer() { return singleplayerServer != null; }
    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
        loadingWorld = false;
    }
    public ServerData getCurrentServer() { return currentServer; }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity entity) { this.cameraEntity = entity; }

    /**
     * Opens a world folder of saves/ on a new integrated server, with the settings of a new world (null: as saved),
     * while the loading screen shows; Dev joins it over a connection in this process and the level opens when the
     * server logs him in.
     */
    public void doWorldLoad(String levelId, net.minecraft.world.level.LevelSettings settings, long seed) {
        Path worldDir = gameDirectory.toPath().resolve("saves").resolve(levelId);
        Connection clientEnd = new Connection(PacketFlow.CLIENTBOUND);
        Connection serverEnd = new Connection(PacketFlow.SERVERBOUND);
        Connection.pair(clientEnd, serverEnd);
        clientEnd.setListener(new ClientPacketListener(this, clientEnd), this);
        loadingWorld = true;
        System.out.println("[client] opening world " + levelId + " on an integrated server");
        ServerLifecycleHooks.startIntegratedServer(() -> {
            IntegratedServer server = new IntegratedServer(worldDir, seed);
            if (settings != null) {
                server.setWorldGameType(settings.gameType());
                server.setWorldAllowCommands(settings.allowCommands());
            }
            singleplayerServer = server;
            return server;
        }, worldDir, gameProfile, serverEnd);
    }

    /**
     * Leaves the world: the loader's logout event, the connection closed, the integrated server saved and stopped
     * while the saving screen shows, then the title screen (or the server list after a server of others).
     */
    public void disconnectFromWorld(net.minecraft.network.chat.Component reason) {
        boolean local = singleplayerServer != null;
        loadingWorld = false;
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player, connection.getConnection()));
        if (connection != null) connection.getConnection().disconnect(reason);
        if (local) {
            gui.setScreen(new GenericMessageScreen(Component.translatable("menu.savingLevel")));
            IntegratedServer server = singleplayerServer;
            server.halt(false);
            try {
                server.getRunningThread().join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            singleplayerServer = null;
        }
        if (level != null) level.disconnect(reason);
        level = null;
        player = null;
        gameMode = null;
        cameraEntity = null;
        connection = null;
        System.out.println("[client] left the world: " + reason.getString());
        gui.setScreen(local ? new TitleScreen() : new JoinMultiplayerScreen(new TitleScreen()));
    }

    /**
     * Always true, unlike the real client, which reports whether its window has focus.
     */
    public boolean isWindowActive() { return true; }

    /** Leaves the world (saving it first when it is local). */
    public void disconnectWithSavingScreen() { disconnectFromWorld(net.minecraft.network.chat.Component.translatable("menu.savingLevel")); }
    public com.mojang.realmsclient.gui.RealmsDataFetcher realmsDataFetcher() { return realmsDataFetcher; }
    public net.minecraft.client.gui.screens.social.PlayerSocialManager getPlayerSocialManager() { return playerSocialManager; }
    public net.minecraft.client.multiplayer.chat.report.ReportingContext getReportingContext() { return reportingContext; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    /**
     * Always false, even with shift down in the window's key state; the real client reads the
     * shift keys.
     */
    public static boolean hasShiftDown() { return false; }
    public boolean allowsMultiplayer() { return true; }
    public boolean allowsTelemetry() { return false; }
    public boolean isNameBanned() { return false; }
    /** The ban of this account from multiplayer; the sign-in service is not reached, so none. */
    public com.mojang.authlib.minecraft.BanDetails multiplayerBan() { return null; }
    /**
     * One frame: nothing reaches a screen, but the HUD layers (with a level open) and then the open screen extract what
     * they would draw into a render state, between the loader's frame and screen render events.
     */
    public void renderFrame(boolean advanceGameTime) {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(deltaTracker));
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(new GuiRenderState(), window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (level != null) gui.extractRenderState(graphics, deltaTracker);
        Screen screen = gui.screen();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        int mouseX = (int) (mouseHandler.xpos() / window.getGuiScale());
        int mouseY = (int) (mouseHandler.ypos() / window.getGuiScale());
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, partialTick)).isCanceled()) {
            screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partialTick));
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(deltaTracker));
    }

    /** Pauses the game by opening the pause menu (or the plain paused screen), when no screen is open. */
    public void pauseGame(boolean pauseOnly) {
        // pauseOnly is used for any world here; the real client shows the full pause menu unless
        // the world is single-player and not open to LAN.
        if (gui.screen() == null) gui.setScreen(new net.minecraft.client.gui.screens.PauseScreen(!pauseOnly));
    }
    /**
     * Always false, unlike the real client, which follows the option that forces the Unicode font.
     */
    public boolean isEnforceUnicode() { return false; }
    public boolean isDemo() { return false; }
    /**
     * Does nothing here; the real client recomputes the GUI scale and resizes the open screen.
     */
    public void resizeGui() { }
    /**
     * Always 0; the real client counts the frames drawn each second.
     */
    public int getFps() { return 0; }
}
