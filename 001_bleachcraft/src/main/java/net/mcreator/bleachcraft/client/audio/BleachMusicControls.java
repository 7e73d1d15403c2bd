package net.mcreator.bleachcraft.client.audio;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.BleachKeyCategory;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side music transport controls: three key mappings (unbound by
 * default) and, on Windows, the keyboard's media keys. Commands from both are
 * queued and handed to the music controller on the client tick. The media-key
 * toggle is stored in a properties file in the config directory.
 */
public final class BleachMusicControls {
    private static final KeyMapping.Category CATEGORY = BleachKeyCategory.MAIN;
    private static final KeyMapping PLAY_PAUSE = unbound("key.bleachcraft.music_play_pause");
    private static final KeyMapping NEXT = unbound("key.bleachcraft.music_next");
    private static final KeyMapping PREVIOUS = unbound("key.bleachcraft.music_previous");

    /**
     * Commands from key mappings, media keys and requests; thread-safe, drained
     * and executed on the client thread each tick.
     */
    private static final Queue<Command> PENDING = new ConcurrentLinkedQueue<>();

    /** The media-key toggle (persisted). */
    private static boolean mediaKeys = true;

    private static boolean installAttempted;
    private static Path file;
    private static OptionInstance<Boolean> option;

    private BleachMusicControls() {}

    /** A key mapping with no default key. */
    private static KeyMapping unbound(String name) {
        // The key code -1 leaves the mapping unbound, so it only fires once the player assigns a
        // key in the controls screen.
        return new KeyMapping(name, InputConstants.Type.KEYSYM, -1, CATEGORY);
    }

    /**
     * Call during mod construction with the mod event bus: loads the settings,
     * registers the key mappings and the client tick listener.
     */
    public static void register(IEventBus modBus) {
        // Settings are loaded before anything else so that mediaKeys holds the saved value when
        // the first tick decides whether to install the handler.
        load();
        modBus.addListener(BleachMusicControls::onRegisterKeyMappings);
        NeoForge.EVENT_BUS.addListener(BleachMusicControls::onClientTick);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(PLAY_PAUSE);
        event.register(NEXT);
        event.register(PREVIOUS);
    }

    /** Whether media keys can be handled on this platform — Windows only. */
    public static boolean mediaKeysSupported() {
        return Util.getPlatform() == Util.OS.WINDOWS;
    }

    /**
     * Whether media keys are enabled, the handler is installed and the music
     * controller can currently take commands.
     */
    public static boolean mediaKeysReady() {
        // All three must hold; an installed handler alone does not mean commands will be acted on.
        return mediaKeys && WindowsMediaKeys.installed() && BleachMusicController.controllable();
    }

    /** Queues a command as if it came from a key; runs on the next client tick. */
    public static void request(Command command) {
        PENDING.add(command);
    }

    /** The media-key toggle for the options screen; changes are saved at once. */
    public static OptionInstance<Boolean> mediaKeysOption() {
        if (option == null) {
            // The option is built once and cached, and its initial value is mediaKeys at that
            // moment; later direct changes to mediaKeys are not reflected in an instance already
            // built.
            option = OptionInstance.createBoolean(
                "bleachcraft.options.music_media_keys",
                OptionInstance.cachedConstantTooltip(Component.translatable("bleachcraft.options.desc.music_media_keys")),
                mediaKeys,
                value -> {
                    mediaKeys = value;
                    // Saving in the callback persists the toggle at once rather than waiting for
                    // the options screen to close.
                    save();
                }
            );
        }
        return option;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();

        // Install the media-key handler once the window exists; the toggle and
        // the controller's state decide whether it is active.
        if (!installAttempted && mediaKeys && mediaKeysSupported() && minecraft.getWindow() != null) {
            // The flag is set before install so a failing or partial install is never retried on
            // later ticks.
            installAttempted = true;
            WindowsMediaKeys.install(minecraft.getWindow().handle(), PENDING::add);
        }
        // Runs every tick, so turning the toggle off or losing controllability mutes the handler
        // without uninstalling it.
        WindowsMediaKeys.setActive(mediaKeys && BleachMusicController.controllable());

        // Unbound (the default) these mappings never fire.
        while (PLAY_PAUSE.consumeClick()) {
            PENDING.add(Command.PLAY_PAUSE);
        }
        while (NEXT.consumeClick()) {
            PENDING.add(Command.NEXT);
        }
        while (PREVIOUS.consumeClick()) {
            PENDING.add(Command.PREVIOUS);
        }

        Command command;
        // Commands from the key mappings, media keys and request() are all drained here on the
        // client thread, in the order they were queued; the controller never sees a command from
        // another thread.
        while ((command = PENDING.poll()) != null) {
            BleachMusicController.command(minecraft, command);
        }
    }

    private static void load() {
        file = FMLPaths.CONFIGDIR.get().resolve("bleachcraft-music.properties");
        Properties properties = new Properties();
        try {
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            }
            // A missing file or key reads as "true", so media keys start enabled.
            mediaKeys = Boolean.parseBoolean(properties.getProperty("mediaKeys", "true"));
            // First run: write the defaults.
            if (!Files.exists(file)) {
                save();
            }
        } catch (IOException e) {
            // On a read failure mediaKeys keeps whatever value it had, which before any load is
            // true.
            BleachcraftMod.LOGGER.warn("Using default music settings: {}", e.toString());
        }
    }

    private static void save() {
        // Guards calls made before load() has set the path.
        if (file == null) {
            return;
        }
        Properties properties = new Properties();
        properties.setProperty("mediaKeys", Boolean.toString(mediaKeys));
        try {
            // The config directory may not exist yet on a fresh install.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                properties.store(writer, "BleachCraft client music: mediaKeys lets the keyboard's media keys control it (Windows)");
            }
        } catch (IOException e) {
            BleachcraftMod.LOGGER.warn("Could not save music settings: {}", e.toString());
        }
    }

    /** The transport commands sent to the music controller. */
    public enum Command { PLAY_PAUSE, PLAY, PAUSE, NEXT, PREVIOUS }
}
