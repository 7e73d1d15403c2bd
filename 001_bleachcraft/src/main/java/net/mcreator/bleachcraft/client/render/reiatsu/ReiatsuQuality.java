package net.mcreator.bleachcraft.client.render.reiatsu;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Reiatsu shader quality preset (Low, Medium, High). HIGH is the default; MEDIUM and LOW use fewer
 * blur passes with a wider step and fewer sparkles over a tighter range.
 *
 * <p>The level is stored in bleachcraft-video.properties in the config directory.</p>
 */
public final class ReiatsuQuality {
    public static final int LOW = 0;
    public static final int MEDIUM = 1;
    public static final int HIGH = 2;
    private static final String KEY = "reiatsuQuality";
    /** Blur passes, indexed by level. */
    private static final int[] BLUR_PASSES = {4, 8, 16};
    /** Sparkle count multiplier, indexed by level. */
    private static final float[] SPARKLE_SCALE = {0.2f, 0.5f, 1.0f};
    /** Sampled sparkle range fraction, indexed by level. */
    private static final float[] SPARKLE_RANGE = {0.5f, 0.75f, 1.0f};

    /**
     * Volatile, so a level written by set() is seen by the render thread without locking.
     */
    private static volatile int level = -1; // -1 until first read from the file
    private static OptionInstance<Integer> option; // created once and reused

    private ReiatsuQuality() {}

    /** 0..2; read from the settings file on first use. */
    public static int level() {
        // The first read is unsynchronized, so two threads may both read the file. Both get the
        // same value, so the race does no harm.
        int value = level;
        if (value < 0) {
            value = read();
            level = value;
        }
        return value;
    }

    /** Blur pass count for the current level; HIGH uses 16. */
    static int blurPasses() { return BLUR_PASSES[level()]; }

    /** Widens the blur step so fewer passes reach about as far as 16 would. */
    static float blurStepScale() { return (float) Math.sqrt(16.0 / blurPasses()); }

    /** Multiplier on the sparkle count; HIGH keeps 1.0. */
    static float sparkleScale() { return SPARKLE_SCALE[level()]; }

    /** Fraction of the sparkle range that is sampled; full at HIGH. */
    static float sparkleRange() { return SPARKLE_RANGE[level()]; }

    /**
     * The options-screen control for the quality level (Low/Medium/High). Changes apply at once and
     * are saved to bleachcraft-video.properties.
     */
    public static synchronized OptionInstance<Integer> option() {
        // Created lazily, because the initial value calls level() and so reads the settings file.
        if (option == null) {
            option = new OptionInstance<>(
                    "bleachcraft.options.reiatsu_quality",
                    OptionInstance.cachedConstantTooltip(Component.translatable("bleachcraft.options.desc.reiatsu_quality")),
                    (caption, value) -> Component.translatable("bleachcraft.options.reiatsu_quality."
                            + switch (value) {
                        case LOW -> "low";
                        case MEDIUM -> "medium";
                        default -> "high";
                    }),
                    new OptionInstance.IntRange(LOW, HIGH),
                    level(),
                    value -> set(value));
        }
        return option;
    }

    static synchronized void set(int value) {
        // Clamped before storing, so the array lookups indexed by level() never go out of bounds.
        level = Math.clamp(value, LOW, HIGH);
        write();
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("bleachcraft-video.properties");
    }

    /** HIGH unless the file says otherwise; an absent, unreadable or garbled file gives HIGH. */
    private static int read() {
        Properties properties = new Properties();
        try {
            if (Files.isRegularFile(file())) {
                try (Reader reader = Files.newBufferedReader(file())) {
                    properties.load(reader);
                }
            }
            // A missing key defaults to HIGH. Surrounding whitespace is allowed, and out-of-range
            // numbers are clamped rather than rejected.
            int stored = Integer.parseInt(properties.getProperty(KEY, Integer.toString(HIGH)).trim());
            return Math.clamp(stored, LOW, HIGH);
        } catch (IOException | NumberFormatException ignored) {
            return HIGH;
        }
    }

    private static void write() {
        Properties properties = new Properties();
        // Only this key is written, so any other entries in the file are dropped on save.
        properties.setProperty(KEY, Integer.toString(level()));
        try {
            Files.createDirectories(file().getParent());
            try (Writer writer = Files.newBufferedWriter(file())) {
                properties.store(writer, "BleachCraft video: reiatsuQuality 0 Low, 1 Medium, 2 High (the shipped look)");
            }
        } catch (IOException exception) {
            // The level still applies for this session; it is just not remembered.
            BleachcraftMod.LOGGER.warn("Could not save the video settings: {}", exception.toString());
        }
    }
}
