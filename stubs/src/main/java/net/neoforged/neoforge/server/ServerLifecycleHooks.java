// Stand-in for the host (net.neoforged.neoforge.server): the members the mods call; not the real library.
package net.neoforged.neoforge.server;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server that runs now, if any, and the stand-in server itself: its levels, its configs and
 * data, one player who logs in unless the server's white list refuses him, twenty ticks a second. The
 * dedicated server's console is typed by that player: a line starting with "/" is a command, any other
 * line is said in chat; with nobody on, it is the server's own console. "stop", the end of input or a
 * crash in a tick stops it. The client's integrated server runs the same way,
 * its player joined over a connection to the client, until the client halts it; it holds its ticks while the
 * single-player game is paused.
 */
public class ServerLifecycleHooks {
    private static final long TICK_NANOS = 50_000_000L;
    /**
     * NeoForge's ServerLifecycleHooks runs no server of its own. It only keeps this field, which
     * hooks called by the game's server set and clear as it starts and stops. In this stub, serve
     * sets it when it makes the server and clears it at the very end.
     */
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** The id of Dev, the player who logs in and whom the console types as. */
    private static final UUID DEV = UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8));

    /** Runs the dedicated server on its own thread until it stops; the calling thread reads the console. */
    public static void runServer(Path worldDir, InputStream console) {
        GameProfile profile = new GameProfile(DEV, "Dev");
        Thread serverThread = new Thread(() -> serve(() -> new DedicatedServer(worldDir, 0L), worldDir, profile,
                new Connection(PacketFlow.SERVERBOUND)), "Server thread");
        serverThread.start();
        Thread reader = new Thread(() -> readConsole(console), "Server console");
        reader.setDaemon(true);
        reader.start();
        try {
            serverThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts the client's integrated server for the world folder on a thread of its own; the player joins it over the
     * server's end of a connection to the client.
     */
    public static void startIntegratedServer(Supplier<IntegratedServer> create, Path worldDir, GameProfile profile,
            Connection connection) {
        new Thread(() -> {
            try {
                serve(create, worldDir, profile, connection);
            } finally {
                connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
            }
        }, "Server thread").start();
    }

    /**
     * A server's life on this thread: it is made, its configs and data loaded and its start events posted; the player
     * joins through the connection and is told so over it; it ticks until it halts; then its stop events are posted
     * and its data saved.
     */
    private static void serve(Supplier<? extends MinecraftServer> create, Path worldDir, GameProfile profile, Connection connection) {
        MinecraftServer server = create.get();
        currentServer = server;
        ModLoader.loadConfigs(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
        ResourceManager data = new MultiPackResourceManager(PackType.SERVER_DATA);
        NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent()).getListeners().values().forEach(listener -> listener.reload(data));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                server instanceof IntegratedServer ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED,
                CommandBuildContext.simple(server.registryAccess())));
        for (ServerLevel level : server.getAllLevels())
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        // The login: an enforced white list that does not name him refuses him, before he would own the server (and
        // pass it as its operator); nobody is on then, and the console runs as the server's own.
        Component refusal = server.getPlayerList().whiteListRefusal(new NameAndId(profile));
        if (refusal != null) {
            connection.disconnect(refusal);
            System.out.println("Disconnecting " + profile.name() + ": " + refusal.getString());
            System.out.println("Nobody is on; the console runs as the server: type commands, \"stop\" to stop");
        } else {
            server.setSingleplayerProfile(profile);
            ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
            player.gameMode.changeGameModeForPlayer(server.getWorldData().getGameType());
            server.getPlayerList().placeNewPlayer(connection, player, CommonListenerCookie.createInitial(profile, false));
            System.out.println("Dev joined; type /commands or chat, \"stop\" to stop");
        }

        try {
            long next = System.nanoTime();
            while (server.isRunning()) {
                long deadline = next + TICK_NANOS;
                BooleanSupplier haveTime = () -> System.nanoTime() < deadline;
                // While the single-player game is paused the server runs no tick (nor its tick events), only the
                // tasks and packets handed to it, and goes on from the same tick when the game resumes.
                if (server instanceof IntegratedServer integrated && integrated.isPaused()) {
                    server.runAllTasks();
                } else {
                    NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, server));
                    server.tickServer(haveTime);
                    NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, server));
                }
                // A dead player whose client was told of his death waits until it asks to respawn; others come back at once.
                for (ServerPlayer dead : server.getPlayerList().getPlayers())
                    if (dead.isDeadOrDying() && !dead.isAwaitingRespawn())
                        server.getPlayerList().respawn(dead, false, Entity.RemovalReason.KILLED);
                for (ServerPlayer kicked : server.getPlayerList().getPlayers())
                    if (!kicked.connection.getConnection().isConnected())
                        server.getPlayerList().remove(kicked);
                // Each tick is due one tick length after the previous deadline, not after the
                // moment the tick ran. So a server that falls behind runs its ticks back to back
                // until it catches up. For example, if one tick takes 120 ms, the next one starts
                // at once. The game's own server loop skips ahead once it falls far enough behind;
                // this loop never drops a tick.
                next = deadline;
                long wait = next - System.nanoTime();
                if (wait > 0)
                    LockSupport.parkNanos(wait);
            }
        } catch (RuntimeException | Error crash) {
            System.err.println("The server crashed and stops:");
            crash.printStackTrace();
        }

        connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
        try {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            for (ServerPlayer online : server.getPlayerList().getPlayers())
                server.getPlayerList().remove(online);
            server.saveEverything(false, true, true);
            for (ServerLevel level : server.getAllLevels())
                NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            ModLoader.unloadConfigs(ModConfig.Type.SERVER);
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        } catch (RuntimeException | Error failure) {
            System.err.println("Exception stopping the server:");
            failure.printStackTrace();
        } finally {
            currentServer = null;
        }
    }

    /** Hands each console line to the server thread, as the player typing it; stops the server at "stop" or end of input. */
    private static void readConsole(InputStream console) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(console, StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
                String typed = line.strip();
                MinecraftServer server = awaitServer();
                if (!typed.isEmpty())
                    server.execute(() -> type(server, typed));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // At end of input the server halts here, just as it does on "stop". The game's own
        // dedicated-server console reader just stops reading at end of input and leaves the server
        // running.
        MinecraftServer server = awaitServer();
        server.execute(() -> server.halt(false));
    }

    /**
     * The console types as Dev, wherever he stands in the player list (a respawned player is added at its end); while
     * he is not on, it is the server's own console, where each line is a command, its slash optional.
     */
    private static void type(MinecraftServer server, String line) {
        ServerPlayer player = server.getPlayerList().getPlayer(DEV);
        if (player == null)
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        else if (line.startsWith("/"))
            player.connection.handleChatCommand(new ServerboundChatCommandPacket(line.substring(1)));
        else
            player.connection.handleChat(new ServerboundChatPacket(line));
    }

    private static MinecraftServer awaitServer() {
        while (currentServer == null)
            LockSupport.parkNanos(TICK_NANOS);
        return currentServer;
    }
}
