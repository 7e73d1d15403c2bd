// Stand-in for the host (net.minecraft.server): the members the mods call; not the real library.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.tags.TagLoader;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The stand-in game server: its levels (the overworld, the nether, the end and each dimension a
 * data pack on the class path names under data/NAMESPACE/dimension/NAME.json), its players, its
 * commands and game rules, a tick count, and a queue of tasks run on the server thread at each tick.
 * The loader that starts it calls tickServer in its loop.
 */
public class MinecraftServer implements CommandSource, Executor {
    private final Path worldDirectory;
    private final long seed;
    private final RegistryAccess registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private final PlayerList playerList;
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ServerConnectionListener connection = new ServerConnectionListener();
    private final WorldData worldData;
    private final ServerClockManager clockManager = new ServerClockManager();
    private final RecipeManager recipeManager = new RecipeManager();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final long[] tickTimesNanos = new long[100];
    private final Thread serverThread;
    private GameProfile singleplayerProfile;
    private Difficulty difficulty = Difficulty.NORMAL;
    private int tickCount;
    private volatile boolean running = true;

    public MinecraftServer(Path worldDirectory, long seed) {
        this.worldDirectory = worldDirectory;
        this.seed = seed;
        this.serverThread = Thread.currentThread();
        this.worldData = new WorldData(worldDirectory.getFileName().toString());
        this.playerList = new PlayerList(this);
        try {
            Files.createDirectories(worldDirectory);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        loadTags();
        createLevels();
    }

    /** Binds the data packs' tags to the entries of every registry. */
    private static void loadTags() {
        MultiPackResourceManager data = new MultiPackResourceManager(PackType.SERVER_DATA);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            TagLoader.loadTagsForRegistry(data, registry);
        }
    }

    /** Makes the levels: the three vanilla dimensions and every dimension a data pack names. */
    protected void createLevels() {
        List<ResourceKey<Level>> keys = new ArrayList<>(List.of(Level.OVERWORLD, Level.NETHER, Level.END));
        for (Identifier id : dataPackDimensions()) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        for (ResourceKey<Level> key : keys) {
            levels.put(key, new ServerLevel(this, key, null, seed));
        }
    }

    /** The ids of data/NAMESPACE/dimension/NAME.json on the class path (folders and jars). */
    private static List<Identifier> dataPackDimensions() {
        FileToIdConverter lister = FileToIdConverter.json("dimension");
        return lister.listMatchingResources(new MultiPackResourceManager(PackType.SERVER_DATA)).keySet().stream()
                .map(lister::fileToId).toList();
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    /** The world's name, default game mode and whether commands are allowed. */
    public WorldData getWorldData() {
        return worldData;
    }

    public ServerConnectionListener getConnection() {
        return connection;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public ServerClockManager clockManager() {
        return clockManager;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    /** Where players spawn: the overworld's spawn. */
    public LevelData.RespawnData getRespawnData() {
        return overworld().getRespawnData();
    }

    /** The weather, which all levels share; the overworld keeps it. */
    public WeatherData getWeatherData() {
        return overworld().getWeatherData();
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        overworld().setWeatherParameters(clearTime, weatherTime, raining, thundering);
    }

    /** Disconnects the players the white list (when it is on) does not name. */
    public void kickUnlistedPlayers() {
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            Component refusal = playerList.whiteListRefusal(new NameAndId(player.getGameProfile()));
            if (refusal != null) {
                player.connection.disconnect(refusal);
            }
        }
    }

    public int getTickCount() {
        return tickCount;
    }

    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public long getAverageTickTimeNanos() {
        // Always divides by all 100 slots, so during the first 100 ticks the unfilled zero slots
        // pull the average down; Minecraft divides by the ticks run so far, up to 100.
        long sum = 0;
        for (long t : tickTimesNanos) {
            sum += t;
        }
        return sum / tickTimesNanos.length;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty, boolean ignoreLock) {
        // Sets the value outright and ignores ignoreLock; Minecraft changes it only when
        // ignoreLock is true or the world's difficulty is not locked, and forces hard on a
        // hardcore world.
        this.difficulty = difficulty;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    public Path getServerDirectory() {
        return Path.of("").toAbsolutePath();
    }

    public boolean isDedicatedServer() {
        return false;
    }

    public boolean usesAuthentication() {
        return false;
    }

    public String getLocalIp() {
        return "";
    }

    public void setSingleplayerProfile(GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.id().equals(profile.id());
    }

    /** What a player may do: everything for the server's own (single) player, the defaults for others. */
    public PermissionSet getProfilePermissions(GameProfile profile) {
        return isSingleplayerOwner(profile) ? LevelBasedPermissionSet.OWNER : LevelBasedPermissionSet.ALL;
    }

    /** A command source for the server console, at the overworld's origin with every permission. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, overworld, LevelBasedPermissionSet.OWNER, "Server",
                Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[server] " + message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues a task for the server thread; it runs at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        // Always queues, even when called on the server thread; Minecraft's event loop runs such a
        // task at once when it is called on its own thread outside a running task.
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (isSameThread()) {
            return CompletableFuture.completedFuture(task.get());
        }
        return CompletableFuture.supplyAsync(task, this);
    }

    /** Runs the queued tasks, including those they queue. */
    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    /** Runs queued tasks until the condition holds. */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            runAllTasks();
            Thread.onSpinWait();
        }
    }

    /**
     * One server tick: the queued tasks, then each level (its time, blocks and entities) between
     * the loader's level tick events.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        tickCount++;
        runAllTasks();
        clockManager.tick();
        for (ServerLevel level : List.copyOf(levels.values())) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, level));
            level.tick(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, level));
            if (tickCount % 20 == 0) {
                for (ServerPlayer player : level.players())
                    player.connection.send(new ClientboundSetTimePacket(level.getGameTime()));
            }
        }
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStopped() {
        return !running;
    }

    /** Asks the loop to stop. */
    public void halt(boolean waitForShutdown) {
        // Ignores waitForShutdown; Minecraft's halt, given true, also joins the server thread
        // before returning.
        running = false;
    }

    /** Saves each level's data. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        // Saves only each level's data storage, ignores all three flags and always returns true;
        // Minecraft also saves players, chunks and the world's data.
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
        }
        return true;
    }

    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        return saveEverything(suppressLogs, flush, force);
    }

    public boolean isHardcore() {
        // Fixed at false here; Minecraft reads it from the world's data.
        return false;
    }

    /** Whether the server is shown to others; the stand-in host plays alone. */
    public enum MultiplayerScope {
        OFF, LAN;

        public Component getTooltip() {
            return Component.translatable("menu.multiplayerOptions." + name().toLowerCase(Locale.ROOT) + ".tooltip");
        }
    }
}
