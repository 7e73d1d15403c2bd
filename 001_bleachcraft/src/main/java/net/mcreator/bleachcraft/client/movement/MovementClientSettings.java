/*
 * Keeps one boolean, auto run, in a static cache that is filled lazily from a properties file in
 * the loader's config directory. isAutoRunEnabled reads the file only on its first call.
 * toggleAutoRun flips the cached value and rewrites the file, carrying over any other keys already
 * in it. Read and write failures are logged rather than thrown; a failed read gives false.
 */
package net.mcreator.bleachcraft.client.movement;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The player's movement choices kept on this client: auto run, saved in the config folder so it
 * survives a restart.
 */
public final class MovementClientSettings {
	private static final String FILE = "bleachcraft-movement.properties";
	private static final String AUTO_RUN = "autoRun";

	/** Read on first use; null until then. */
	private static Boolean autoRun;

	private MovementClientSettings() {
	}

	public static boolean isAutoRunEnabled() {
		if (autoRun == null)
			autoRun = read();
		// The cache can't still be null here, because read returns a primitive, so the unboxing
		// never meets null.
		return autoRun;
	}

	/** Flips auto run, saves it and returns the new state. */
	public static boolean toggleAutoRun() {
		boolean next = !isAutoRunEnabled();
		// Cached before saving, so a failed save still applies for this session.
		autoRun = next;
		write(next);
		return next;
	}

	private static Path file() {
		return FMLPaths.CONFIGDIR.get().resolve(FILE);
	}

	/** A missing or unreadable file gives false; only "true" turns auto run on. */
	private static boolean read() {
		Properties properties = new Properties();
		try {
			if (Files.isRegularFile(file()))
				try (Reader reader = Files.newBufferedReader(file())) {
					properties.load(reader);
				}
			// Trimming and ignoring case make " TRUE " count as on; any other text, such as "yes"
			// or "1", counts as off.
			return "true".equalsIgnoreCase(properties.getProperty(AUTO_RUN, "false").trim());
		} catch (IOException | IllegalArgumentException exception) {
			BleachcraftMod.LOGGER.warn("Using the default auto run setting: {}", exception.toString());
			return false;
		}
	}

	private static void write(boolean value) {
		Properties properties = new Properties();
		try {
			// The existing file is loaded first so that store rewrites every key it held, not just
			// autoRun.
			if (Files.isRegularFile(file()))
				try (Reader reader = Files.newBufferedReader(file())) {
					properties.load(reader);
				}
			properties.setProperty(AUTO_RUN, Boolean.toString(value));
			// This creates the config folder when it is missing and does nothing when it already
			// exists.
			Files.createDirectories(file().getParent());
			try (Writer writer = Files.newBufferedWriter(file())) {
				properties.store(writer, "BleachCraft movement: " + AUTO_RUN + " keeps sprinting forward");
			}
		} catch (IOException | IllegalArgumentException exception) {
			BleachcraftMod.LOGGER.warn("Could not save the auto run setting: {}", exception.toString());
		}
	}
}
