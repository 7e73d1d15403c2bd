/*
 * Stores the player's choice between classic and cube faces. The choice is read lazily from a
 * properties file in the config directory and written back each time it is cycled. The style field
 * is read and changed only under the class lock, through the synchronized style() and cycle(). A
 * missing or unreadable file, or an unknown value, gives CLASSIC.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

public final class FaceStyle {
	public enum Style {
		CLASSIC,
		CUBE
	}

	private static final String FILE = "bleachcraft-faces.properties";
	/**
	 * Stays null until the first call to style() loads it.
	 */
	private static Style style;

	private FaceStyle() {
	}

	public static synchronized Style style() {
		if (style == null)
			load();
		return style;
	}

	public static boolean cube() {
		return style() == Style.CUBE;
	}

	public static synchronized void cycle(int direction) {
		Style[] all = Style.values();
		// floorMod keeps a negative direction in range. For example, from CLASSIC (ordinal 0) with
		// direction -1, floorMod(-1, 2) is 1, which gives CUBE.
		style = all[Math.floorMod(style().ordinal() + direction, all.length)];
		// save() calls style() again while this method holds the lock. This works because Java
		// monitors are reentrant.
		save();
	}

	public static Component styleName() {
		// For example, CUBE gives the key bleachcraft.options.face_style.cube.
		return Component.translatable("bleachcraft.options.face_style."
				+ style().name().toLowerCase(java.util.Locale.ROOT));
	}

	private static Path file() {
		return FMLPaths.CONFIGDIR.get().resolve(FILE);
	}

	private static void load() {
		Properties properties = new Properties();
		try {
			// An absent file is not treated as an error. The default below applies instead.
			if (Files.isRegularFile(file())) {
				try (Reader reader = Files.newBufferedReader(file())) {
					properties.load(reader);
				}
			}
		} catch (IOException exception) {
			BleachcraftMod.LOGGER.warn("Using the classic faces: {}", exception.toString());
		}
		try {
			// Trimming and uppercasing let " cube" load as CUBE. Any other unknown text throws and
			// falls back to CLASSIC.
			style = Style.valueOf(properties.getProperty("style", "CLASSIC")
					.trim().toUpperCase(java.util.Locale.ROOT));
		} catch (IllegalArgumentException exception) {
			style = Style.CLASSIC;
		}
	}

	private static void save() {
		Properties properties = new Properties();
		properties.setProperty("style", style().name());
		try {
			Files.createDirectories(file().getParent());
			try (Writer writer = Files.newBufferedWriter(file())) {
				properties.store(writer, "BleachCraft faces: style CLASSIC (traced meshes)"
						+ " or CUBE (cube head faces)");
			}
		} catch (IOException exception) {
			// A failed save is only logged, and the in-memory style keeps its new value.
			BleachcraftMod.LOGGER.warn("Could not save the face style: {}", exception.toString());
		}
	}
}
