/*
 * Holds the player's crosshair choice (style, colour, size) in static fields and draws it onto the
 * HUD. The three fields stay null until the first getter call, which loads all of them at once
 * from a properties file in the config directory, so callers never read them directly. Each change
 * through cycleStyle, cycleColour or setSize rewrites the whole file. The size is also offered
 * through a slider option whose callback routes back into setSize.
 */
package net.mcreator.bleachcraft.client.overlay;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Player-chosen crosshair: a {@link Style} (CROSS/DOT/CROSS_DOT/BRACKETS/OFF), a {@link Colour} (WHITE/REIATSU), and a size in
 * quarters (4 = 100%). Drawn directly onto the HUD graphics. Stored in a local {@code bleachcraft-crosshair.properties}, written on
 * every change; the size is exposed as an {@link OptionInstance} percent slider.
 */
public final class CrosshairSettings {
	/**
	 * Sizes count quarters of the base size, so this range runs from 50% to 300%.
	 */
	public static final int MIN_SIZE = 2;

	public static final int MAX_SIZE = 12;

	public static final int DEFAULT_SIZE = 4;

	public enum Style {
		CROSS, DOT, CROSS_DOT, BRACKETS, OFF
	}

	public enum Colour {
		WHITE, REIATSU
	}

	private static final String FILE = "bleachcraft-crosshair.properties";

	private static final int OUTLINE = 0xFF0A0A0C;

	private static final int WHITE = 0xE6DEDEDE;

	private static Style style;

	private static Colour colour;

	/**
	 * Boxed so that null can mark settings not yet loaded.
	 */
	private static Integer size;

	/**
	 * Built once, so its starting value is the size at the moment of first use.
	 */
	private static OptionInstance<Integer> sizeOption;

	private CrosshairSettings() {
	}

	public static synchronized Style style() {
		if (style == null)
			load();
		return style;
	}

	public static synchronized Colour colour() {
		if (colour == null)
			load();
		return colour;
	}

	public static synchronized int size() {
		if (size == null)
			load();
		return size;
	}

	public static synchronized void cycleStyle(int direction) {
		Style[] all = Style.values();
		// floorMod wraps in both directions: with five styles, OFF (4) plus 1 gives 0 (CROSS), and
		// CROSS minus 1 gives 4 (OFF).
		style = all[Math.floorMod(style().ordinal() + direction, all.length)];
		save();
	}

	public static synchronized void cycleColour(int direction) {
		Colour[] all = Colour.values();
		colour = all[Math.floorMod(colour().ordinal() + direction, all.length)];
		save();
	}

	public static Component styleName() {
		return Component.translatable("bleachcraft.options.crosshair_style." + style().name().toLowerCase(Locale.ROOT));
	}

	public static Component colourName() {
		return Component.translatable("bleachcraft.options.crosshair_colour." + colour().name().toLowerCase(Locale.ROOT));
	}

	/**
	 * The crosshair-size slider, rendered as a percentage (4 = 100%); moving it saves the local file and applies live.
	 * Built lazily on first use.
	 */
	public static synchronized OptionInstance<Integer> sizeOption() {
		if (sizeOption == null)
			sizeOption = new OptionInstance<>(
					"bleachcraft.options.crosshair_size",
					OptionInstance.noTooltip(),
					(caption, value) -> Component.literal(value * 25 + "%"),
					new OptionInstance.IntRange(MIN_SIZE, MAX_SIZE),
					size(),
					newValue -> setSize(newValue));
		return sizeOption;
	}

	static synchronized void setSize(int value) {
		// Out-of-range input is clamped rather than rejected, so 20 becomes 12.
		size = Math.clamp(value, MIN_SIZE, MAX_SIZE);
		save();
	}

	/**
	 * Draws the chosen style as a dark-outlined core centred on the given point, sized by {@code size / 4}. With
	 * {@link Colour#REIATSU} and a player the core takes the player's HUD colour; the outline stays dark for contrast.
	 */
	static void draw(GuiGraphicsExtractor graphics, int cx, int cy, LocalPlayer player) {
		Style style = style();
		if (style == Style.OFF)
			return;
		// Every dimension scales with the quarter count: size 4 gives half 1, gap 2 and len 4,
		// while size 12 gives 3, 6 and 12. The Math.max floors keep each piece at least one pixel
		// at the smallest size.
		float s = size() / 4.0F;
		int half = Math.max(1, Math.round(s));
		int gap = Math.max(1, Math.round(2.0F * s));
		int len = Math.max(1, Math.round(4.0F * s));

		// Falls back to the fixed white core when there is no player, even if REIATSU is chosen.
		int core = colour() == Colour.REIATSU && player != null
				? QuincyHudColors.light(player, 235)
				: WHITE;

		// The outline pass must run first, one pixel larger on every side, so that the core pass
		// covers its inside and leaves only a dark rim.
		for (int pass = 0; pass < 2; pass++) {
			int grow = pass == 0 ? 1 : 0;
			int c = pass == 0 ? OUTLINE : core;
			if (style == Style.CROSS || style == Style.CROSS_DOT) {
				fill(graphics, cx - half, cy - gap - len, cx + half, cy - gap, grow, c); // top
				fill(graphics, cx - half, cy + gap, cx + half, cy + gap + len, grow, c); // bottom
				fill(graphics, cx - gap - len, cy - half, cx - gap, cy + half, grow, c); // left
				fill(graphics, cx + gap, cy - half, cx + gap + len, cy + half, grow, c); // right
			}
			if (style == Style.DOT || style == Style.CROSS_DOT) {
				// CROSS_DOT uses a dot half the arm thickness. With half 1, half / 2 is 0, so the
				// floor keeps it at 1.
				int d = style == Style.DOT ? half : Math.max(1, half / 2);
				fill(graphics, cx - d, cy - d, cx + d, cy + d, grow, c);
			}
			if (style == Style.BRACKETS) {
				// Each bracket corner sits r away from the centre on both axes. At size 4 this
				// gives r 6, arm 3 and thickness 1.
				int r = gap + len;
				int arm = Math.max(2, len / 2 + half);
				int t = Math.max(1, half);
				for (int sx = -1; sx <= 1; sx += 2) {
					for (int sy = -1; sy <= 1; sy += 2) {
						int x = cx + sx * r;
						int y = cy + sy * r;
						// The min and max make each arm run from the corner back toward the
						// centre. The t-thick bar lies on the inner side of y, below it for top
						// corners and above it for bottom ones.
						fill(graphics, Math.min(x, x - sx * arm), sy < 0 ? y : y - t, Math.max(x, x - sx * arm), sy < 0 ? y + t : y, grow, c);
						fill(graphics, sx < 0 ? x : x - t, Math.min(y, y - sy * arm), sx < 0 ? x + t : x, Math.max(y, y - sy * arm), grow, c);
					}
				}
			}
		}
	}

	private static void fill(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int grow, int color) {
		// grow widens the rectangle on every side, which is how the outline pass gets its extra
		// pixel.
		graphics.fill(x0 - grow, y0 - grow, x1 + grow, y1 + grow, color);
	}

	private static Path file() {
		return FMLPaths.CONFIGDIR.get().resolve(FILE);
	}

	/**
	 * A missing file leaves the properties empty, and a read error is logged, so either way the
	 * defaults below apply.
	 */
	private static void load() {
		Properties properties = new Properties();
		try {
			if (Files.isRegularFile(file()))
				try (Reader reader = Files.newBufferedReader(file())) {
					properties.load(reader);
				}
		} catch (IOException exception) {
			BleachcraftMod.LOGGER.warn("Using the default crosshair: {}", exception.toString());
		}
		style = parse(Style.class, properties.getProperty("style"), Style.CROSS);
		colour = parse(Colour.class, properties.getProperty("colour"), Colour.WHITE);
		try {
			// A missing key reads as 4, a non-number falls back to DEFAULT_SIZE, and a value such
			// as 99 is clamped to 12.
			size = Math.clamp(Integer.parseInt(properties.getProperty("size", "4").trim()), MIN_SIZE, MAX_SIZE);
		} catch (NumberFormatException exception) {
			size = DEFAULT_SIZE;
		}
	}

	private static <E extends Enum<E>> E parse(Class<E> type, String raw, E fallback) {
		if (raw == null)
			return fallback;
		try {
			// Trimmed and upper-cased, so " dot " matches DOT, while an unknown name gets the
			// fallback.
			return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException exception) {
			return fallback;
		}
	}

	/** Best-effort: a failed write keeps the in-memory values, so the crosshair still works for the session. */
	private static void save() {
		Properties properties = new Properties();
		// All three values are written each time, so the file always holds a complete set.
		properties.setProperty("style", style().name());
		properties.setProperty("colour", colour().name());
		properties.setProperty("size", Integer.toString(size()));
		try {
			// Creates the config directory first in case it does not exist yet.
			Files.createDirectories(file().getParent());
			try (Writer writer = Files.newBufferedWriter(file())) {
				properties.store(writer, "BleachCraft crosshair: style CROSS/DOT/CROSS_DOT/BRACKETS/OFF, colour WHITE/REIATSU, size in quarters (4 = 100%)");
			}
		} catch (IOException exception) {
			BleachcraftMod.LOGGER.warn("Could not save the crosshair settings: {}", exception.toString());
		}
	}
}
