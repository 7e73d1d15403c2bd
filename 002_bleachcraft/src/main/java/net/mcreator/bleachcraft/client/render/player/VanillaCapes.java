/*
 * Reads the vanillaCapes switch once from bleachcraft-client.properties in the config directory
 * and caches it; a missing file is created holding false.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.neoforged.fml.loading.FMLPaths;

public final class VanillaCapes {

    /**
     * Null until the first enabled() call loads it; later edits to the file are not picked up.
     */
    private static Boolean enabled;

    private VanillaCapes() {
    }

    public static boolean enabled() {
        if (enabled == null) {
            enabled = load();
        }
        return enabled;
    }

    private static boolean load() {
        Path file = FMLPaths.CONFIGDIR.get().resolve("bleachcraft-client.properties");
        Properties properties = new Properties();
        try {
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            } else {
                // No file yet: write one holding the default.
                properties.setProperty("vanillaCapes", "false");
                try (Writer writer = Files.newBufferedWriter(file)) {
                    properties.store(writer, "BleachCraft client options. vanillaCapes: draw Mojang/OptiFine capes (default false)");
                }
            }
        } catch (IOException exception) {
            // After a read or write error the properties may be empty, so the default below
            // applies.
            BleachcraftMod.LOGGER.warn("Using default client options: {}", exception.toString());
        }
        // parseBoolean gives true only for "true" in any letter case; any other value or an absent
        // key disables capes.
        return Boolean.parseBoolean(properties.getProperty("vanillaCapes", "false"));
    }
}
