// Stand-in for the host (net.minecraft.server.dedicated): the members the mods call; not the real library.
package net.minecraft.server.dedicated;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.WhiteListCommand;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The server of the server start: a dedicated server in the game folder that holds its world, set up by the folder's
 * server.properties (server-ip, online-mode, white-list; their defaults where the file or a key is absent), with the
 * dedicated server's /whitelist command.
 */
public class DedicatedServer extends MinecraftServer {
    private final Properties properties = new Properties();

    public DedicatedServer(Path worldDirectory, long seed) {
        super(worldDirectory, seed);
        Path file = getServerDirectory().resolve("server.properties");
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(in);
            } catch (IOException e) {
                // An unreadable file stops construction here, where the game's dedicated server
                // logs the failure and starts with default settings.
                throw new UncheckedIOException(e);
            }
        }
        getPlayerList().setUsingWhiteList(Boolean.parseBoolean(properties.getProperty("white-list", "false")));
        WhiteListCommand.register(getCommands().getDispatcher());
    }

    /** The game folder: the one that holds the world's folder. */
    @Override
    public Path getServerDirectory() {
        return getWorldPath(LevelResource.ROOT).toAbsolutePath().getParent();
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }

    @Override
    public boolean usesAuthentication() {
        return Boolean.parseBoolean(properties.getProperty("online-mode", "true"));
    }

    @Override
    public String getLocalIp() {
        return properties.getProperty("server-ip", "");
    }
}
