/*
 * Reads and writes three client cloth settings (enabled flag, remote player count, remote
 * distance) in a properties file under the loader's config directory. load must run first: it sets
 * the file path, parses each key with its default, clamps the numbers and writes a defaults file
 * when none exists. save writes the current field values back.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.neoforged.fml.loading.FMLPaths;

final class ClothClientConfig {
	boolean enabled = true;
	int remotePlayers = 8;
	double remoteDistance = 32.0D;
	private Path file;

	void load() {
		file = FMLPaths.CONFIGDIR.get().resolve("bleachcraft-cloth.properties");
		Properties properties = new Properties();
		try {
			if (Files.isRegularFile(file)) {
				try (Reader reader = Files.newBufferedReader(file)) {
					properties.load(reader);
				}
			}
			enabled = Boolean.parseBoolean(properties.getProperty("enabled", "true"));
			// Out-of-range counts are pulled into 0 to 8, so "12" becomes 8 and "-3" becomes 0.
			remotePlayers = Math.clamp(Integer.parseInt(properties.getProperty("remotePlayers", "8")), 0, 8);
			remoteDistance = Math.clamp(Double.parseDouble(properties.getProperty("remoteDistance", "32")), 0.0D, 32.0D);
			// A NaN entry comes out of Math.clamp still NaN, so it is reset to 32 here.
			if (!Double.isFinite(remoteDistance)) {
				remoteDistance = 32.0D;
			}
			// Write the defaults out on first run
			if (!Files.exists(file)) {
				save();
			}
		} catch (IOException | NumberFormatException exception) {
			BleachcraftMod.LOGGER.warn("Using default cloth settings: {}", exception.toString());
		}
	}

	void save() {
		// Until load has resolved the path, save does nothing.
		if (file == null)
			return;
		Properties properties = new Properties();
		properties.setProperty("enabled", Boolean.toString(enabled));
		properties.setProperty("remotePlayers", Integer.toString(remotePlayers));
		properties.setProperty("remoteDistance", Double.toString(remoteDistance));
		try {
			Files.createDirectories(file.getParent());
			try (Writer writer = Files.newBufferedWriter(file)) {
				properties.store(writer, "BleachCraft client cloth: optional Physics Mod Pro v185g; distance in blocks");
			}
		} catch (IOException exception) {
			BleachcraftMod.LOGGER.warn("Could not save cloth settings: {}", exception.toString());
		}
	}
}
