// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.ChatVisiblity;
import org.lwjgl.glfw.GLFW;

/** The client's settings: every option and key binding, saved to options.txt and read back from it. */
public class Options {
    /**
     * Each option is saved and read under its caption key here (options.fov, key.sneak), whereas
     * Minecraft's options.txt uses short names such as fov or toggleCrouch.
     */
    private final Map<String, OptionInstance<?>> all = new LinkedHashMap<>();
    private final Map<SoundSource, OptionInstance<Double>> soundSourceVolumes = new EnumMap<>(SoundSource.class);
    private final File optionsFile;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /**
     * pauseOnLostFocus and resourcePacks are neither saved nor read in this stub, unlike
     * Minecraft, which keeps both in options.txt.
     */
    public boolean pauseOnLostFocus = true;
    public boolean skipMultiplayerWarning;
    public String lastMpIp = "";
    /**
     * Starts at NONE and is neither saved nor read here; Minecraft starts at MOVEMENT and keeps
     * the step in options.txt.
     */
    public TutorialSteps tutorialStep = TutorialSteps.NONE;
    public List<String> resourcePacks = new ArrayList<>();

    public final KeyMapping keyUp = key("key.forward", GLFW.GLFW_KEY_W);
    public final KeyMapping keyLeft = key("key.left", GLFW.GLFW_KEY_A);
    public final KeyMapping keyDown = key("key.back", GLFW.GLFW_KEY_S);
    public final KeyMapping keyRight = key("key.right", GLFW.GLFW_KEY_D);
    public final KeyMapping keyJump = key("key.jump", GLFW.GLFW_KEY_SPACE);
    public final KeyMapping keyShift = key("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT);
    public final KeyMapping keySprint = key("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL);
    public final KeyMapping keyInventory = key("key.inventory", GLFW.GLFW_KEY_E);
    public final KeyMapping keyDrop = key("key.drop", GLFW.GLFW_KEY_Q);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, KeyMapping.Category.MISC);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, KeyMapping.Category.MISC);
    public final KeyMapping keyChat = key("key.chat", GLFW.GLFW_KEY_T);
    public final KeyMapping keyPlayerList = key("key.playerlist", GLFW.GLFW_KEY_TAB);
    public final KeyMapping keyCommand = key("key.command", GLFW.GLFW_KEY_SLASH);
    public final KeyMapping keySocialInteractions = key("key.socialInteractions", GLFW.GLFW_KEY_P);
    public final KeyMapping keyScreenshot = key("key.screenshot", GLFW.GLFW_KEY_F2);
    public final KeyMapping keyTogglePerspective = key("key.togglePerspective", GLFW.GLFW_KEY_F5);
    public final KeyMapping keySmoothCamera = key("key.smoothCamera", InputConstants.UNKNOWN.getValue());
    public final KeyMapping keyFullscreen = key("key.fullscreen", GLFW.GLFW_KEY_F11);
    public final KeyMapping keyToggleGui = key("key.toggleGui", GLFW.GLFW_KEY_F1);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;

    private final OptionInstance<Integer> fov = intRange("options.fov", 30, 110, 70);
    private final OptionInstance<Double> fovEffectScale = unit("options.fovEffectScale", 1.0);
    private final OptionInstance<Double> screenEffectScale = unit("options.screenEffectScale", 1.0);
    private final OptionInstance<Double> darknessEffectScale = unit("options.darknessEffectScale", 1.0);
    private final OptionInstance<Double> damageTiltStrength = unit("options.damageTiltStrength", 1.0);
    private final OptionInstance<Double> glintSpeed = unit("options.glintSpeed", 0.5);
    private final OptionInstance<Double> glintStrength = unit("options.glintStrength", 0.75);
    private final OptionInstance<Double> gamma = unit("options.gamma", 0.5);
    private final OptionInstance<Double> panoramaSpeed = unit("options.accessibility.panorama_speed", 1.0);
    private final OptionInstance<Double> chatOpacity = unit("options.chat.opacity", 1.0);
    private final OptionInstance<Double> textBackgroundOpacity = unit("options.accessibility.text_background_opacity", 0.5);
    private final OptionInstance<Double> chatScale = unit("options.chat.scale", 1.0);
    private final OptionInstance<Double> chatLineSpacing = unit("options.chat.line_spacing", 0.0);
    private final OptionInstance<Double> chatDelay = unit("options.chat.delay_instant", 0.0);
    private final OptionInstance<Double> chatWidth = unit("options.chat.width", 1.0);
    private final OptionInstance<Double> chatHeightFocused = unit("options.chat.height.focused", 1.0);
    private final OptionInstance<Double> chatHeightUnfocused = unit("options.chat.height.unfocused", 0.44);
    private final OptionInstance<Double> notificationDisplayTime = unit("options.notifications.display_time", 1.0);
    private final OptionInstance<Integer> renderDistance = intRange("options.renderDistance", 2, 32, 12);
    private final OptionInstance<Integer> simulationDistance = intRange("options.simulationDistance", 5, 32, 12);
    /**
     * A fixed range of 0 to 8 here; Minecraft bounds the scale by what the window size allows.
     */
    private final OptionInstance<Integer> guiScale = intRange("options.guiScale", 0, 8, 0);
    private final OptionInstance<Integer> framerateLimit = intRange("options.framerateLimit", 10, 260, 120);
    private final OptionInstance<Integer> menuBackgroundBlurriness = intRange("options.accessibility.menu_background_blurriness", 0, 10, 5);
    private final OptionInstance<Boolean> enableVsync = bool("options.vsync", true);
    private final OptionInstance<Boolean> bobView = bool("options.viewBobbing", true);
    private final OptionInstance<Boolean> hideLightningFlash = bool("options.hideLightningFlashes", false);
    private final OptionInstance<Boolean> highContrast = bool("options.accessibility.high_contrast", false);
    private final OptionInstance<Boolean> highContrastBlockOutline = bool("options.accessibility.high_contrast_block_outline", false);
    private final OptionInstance<Boolean> rotateWithMinecart = bool("options.rotateWithMinecart", false);
    private final OptionInstance<Boolean> showSubtitles = bool("options.showSubtitles", false);
    private final OptionInstance<Boolean> directionalAudio = bool("options.directionalAudio", false);
    private final OptionInstance<Boolean> toggleCrouch = bool("key.sneak", false);
    private final OptionInstance<Boolean> toggleSprint = bool("key.sprint", false);
    private final OptionInstance<Boolean> toggleAttack = bool("key.attack", false);
    private final OptionInstance<Boolean> toggleUse = bool("key.use", false);
    private final OptionInstance<Boolean> autoJump = bool("options.autoJump", false);
    private final OptionInstance<Boolean> sprintWindow = bool("options.sprintWindow", true);
    private final OptionInstance<Boolean> operatorItemsTab = bool("options.operatorItemsTab", false);
    private final OptionInstance<Boolean> chatColors = bool("options.chat.color", true);
    private final OptionInstance<Boolean> chatLinks = bool("options.chat.links", true);
    private final OptionInstance<Boolean> chatLinksPrompt = bool("options.chat.links.prompt", true);
    private final OptionInstance<Boolean> autoSuggestions = bool("options.autoSuggestCommands", true);
    private final OptionInstance<Boolean> hideMatchedNames = bool("options.hideMatchedNames", true);
    private final OptionInstance<Boolean> reducedDebugInfo = bool("options.reducedDebugInfo", false);
    private final OptionInstance<Boolean> onlyShowSecureChat = bool("options.onlyShowSecureChat", false);
    private final OptionInstance<Boolean> saveChatDrafts = bool("options.saveChatDrafts", false);
    private final OptionInstance<Boolean> backgroundForChatOnly = bool("options.accessibility.text_background", true);
    private final OptionInstance<Boolean> darkMojangStudiosBackground = bool("options.darkMojangStudiosBackgroundColor", false);
    private final OptionInstance<Boolean> hideSplashTexts = bool("options.hideSplashTexts", false);
    private final OptionInstance<Boolean> narratorHotkey = bool("options.accessibility.narrator_hotkey", true);
    private final OptionInstance<Boolean> inGameNotification = bool("options.notifications.in_game", true);
    private final OptionInstance<Boolean> sharePresence = bool("options.share_presence", true);
    private final OptionInstance<Boolean> allowServerListing = bool("options.allowServerListing", true);
    private final OptionInstance<Boolean> realmsNotifications = bool("options.realmsNotifications", true);
    private final OptionInstance<Boolean> useNativeTransport = bool("options.useNativeTransport", true);
    private final OptionInstance<CloudStatus> cloudStatus = cycle("options.renderClouds", CloudStatus.FANCY, CloudStatus.values());
    private final OptionInstance<ParticleStatus> particles = cycle("options.particles", ParticleStatus.ALL, ParticleStatus.values());
    private final OptionInstance<NarratorStatus> narrator = cycle("options.narrator", NarratorStatus.OFF, NarratorStatus.values());
    private final OptionInstance<ChatVisiblity> chatVisibility = cycle("options.chat.visibility", ChatVisiblity.FULL, ChatVisiblity.values());
    private final OptionInstance<MusicToastDisplayState> musicToast = cycle("options.musicToast", MusicToastDisplayState.NEVER, MusicToastDisplayState.values());
    private final OptionInstance<MusicManager.MusicFrequency> musicFrequency = cycle("options.music_frequency", MusicManager.MusicFrequency.DEFAULT, MusicManager.MusicFrequency.values());
    /**
     * Only the empty default is in this value set, so any device named in the file or passed to
     * set falls back to it; Minecraft lists the sound system's available devices.
     */
    private final OptionInstance<String> soundDevice = cycle("options.audioDevice", "", "");

    /**
     * Looks for options.txt in the working directory here, where Minecraft keeps it in the game
     * directory.
     */
    public Options() { this(new File("options.txt")); }

    public Options(File optionsFile) {
        this.optionsFile = optionsFile;
        for (int slot = 0; slot < 9; slot++) keyHotbarSlots[slot] = key("key.hotbar." + (slot + 1), GLFW.GLFW_KEY_1 + slot);
        // The table lacks bindings Minecraft has, such as pick block, swap offhand and
        // advancements.
        List<KeyMapping> keys = new ArrayList<>(List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift,
                keySprint, keyDrop, keyInventory, keyChat, keyPlayerList, keyCommand, keySocialInteractions, keyScreenshot,
                keyTogglePerspective, keySmoothCamera, keyFullscreen, keyToggleGui));
        keys.addAll(Arrays.asList(keyHotbarSlots));
        keyMappings = keys.toArray(KeyMapping[]::new);
        for (SoundSource source : SoundSource.values())
            soundSourceVolumes.put(source, unit("soundCategory." + source.name().toLowerCase(), 1.0));
        load();
    }

    /**
     * Every binding lands in the MISC category here, whereas Minecraft files them under movement,
     * gameplay, inventory and the like.
     */
    private static KeyMapping key(String name, int key) { return new KeyMapping(name, InputConstants.Type.KEYSYM, key, KeyMapping.Category.MISC); }

    private <T> OptionInstance<T> put(String key, OptionInstance<T> option) {
        all.put(key, option);
        return option;
    }

    private OptionInstance<Boolean> bool(String key, boolean initial) {
        return put(key, OptionInstance.createBoolean(key, OptionInstance.noTooltip(), initial, value -> { }));
    }

    private OptionInstance<Double> unit(String key, double initial) {
        return put(key, new OptionInstance<>(key, OptionInstance.noTooltip(), (caption, value) -> Component.literal(caption.getString() + ": " + value),
                OptionInstance.UnitDouble.INSTANCE, initial, value -> { }));
    }

    private OptionInstance<Integer> intRange(String key, int min, int max, int initial) {
        return put(key, new OptionInstance<>(key, OptionInstance.noTooltip(), (caption, value) -> Component.literal(caption.getString() + ": " + value),
                new OptionInstance.IntRange(min, max), initial, value -> { }));
    }

    @SafeVarargs
    private <T> OptionInstance<T> cycle(String key, T initial, T... values) {
        return put(key, new OptionInstance<>(key, OptionInstance.noTooltip(), (caption, value) -> Component.literal(caption.getString() + ": " + value),
                new OptionInstance.Enum<>(List.of(values)), initial, value -> { }));
    }

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { this.cameraType = type; }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) { return soundSourceVolumes.get(source); }
    public float getSoundSourceVolume(SoundSource source) { return soundSourceVolumes.get(source).get().floatValue(); }

    public float getFinalSoundSourceVolume(SoundSource source) {
        return source == SoundSource.MASTER ? getSoundSourceVolume(source) : getSoundSourceVolume(SoundSource.MASTER) * getSoundSourceVolume(source);
    }

    /**
     * Always the client setting here; Minecraft caps it by the view distance a server sent.
     */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }
    public int getMenuBackgroundBlurriness() { return menuBackgroundBlurriness.get(); }

    /** Sets the enabled resource packs from the repository's selection. */
    public void updateResourcePacks(PackRepository repository) {
        // Only records and saves the selection here; Minecraft also reloads resources when the
        // selection changed.
        resourcePacks = new ArrayList<>(repository.getSelectedIds());
        save();
    }

    /**
     * Reads the saved options back (none while there is no file): each key:value line sets the option, key binding
     * ({@code key_NAME:KEY}) or field of that key; a line that names none, or a value an option can't take, is left
     * out. The key table is rebuilt after.
     */
    public void load() {
        if (!optionsFile.isFile()) return;
        try {
            for (String line : Files.readAllLines(optionsFile.toPath())) {
                int colon = line.indexOf(':');
                if (colon > 0) load(line.substring(0, colon), line.substring(colon + 1));
            }
        } catch (IOException e) {
            System.err.println("[client] failed to load options: " + e);
        }
        KeyMapping.resetMapping();
    }

    private void load(String key, String value) {
        switch (key) {
            case "skipMultiplayerWarning" -> skipMultiplayerWarning = Boolean.parseBoolean(value);
            case "lastServer" -> lastMpIp = value;
            default -> {
                for (KeyMapping mapping : keyMappings)
                    if (key.equals("key_" + mapping.getName())) mapping.setKey(InputConstants.getKey(value));
                if (all.containsKey(key)) read(all.get(key), value);
            }
        }
    }

    /** Sets the option to the value written as text, read as the type of the value it has. */
    @SuppressWarnings("unchecked")
    private static <T> void read(OptionInstance<T> option, String text) {
        T current = option.get();
        try {
            // A boolean written as anything but true is read as false here, where Minecraft's
            // codec would reject it and keep the old value.
            Object value = current instanceof Boolean ? Boolean.valueOf(text) : current instanceof Integer ? Integer.valueOf(text)
                    : current instanceof Double ? Double.valueOf(text)
                    : option.values() instanceof OptionInstance.Enum<T> list
                            ? list.values().stream().filter(candidate -> String.valueOf(candidate).equals(text)).findFirst().orElse(null)
                            : null;
            if (value != null) option.set((T) value);
        } catch (NumberFormatException e) {
            System.err.println("[client] option " + option.caption.getString() + " can't be " + text);
        }
    }

    /** Writes every option, the multiplayer fields and every key binding as key:value lines. */
    public void save() {
        List<String> lines = new ArrayList<>();
        // No version line is written first, unlike Minecraft, whose file starts with the data
        // version used to upgrade old settings on load.
        all.forEach((key, option) -> lines.add(key + ":" + option.get()));
        lines.add("skipMultiplayerWarning:" + skipMultiplayerWarning);
        lines.add("lastServer:" + lastMpIp);
        for (KeyMapping mapping : keyMappings) lines.add("key_" + mapping.getName() + ":" + mapping.getKey().getName());
        try {
            Files.write(optionsFile.toPath(), lines);
        } catch (IOException e) {
            System.err.println("[client] failed to save options: " + e);
        }
    }

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Double> fovEffectScale() { return fovEffectScale; }
    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<Double> darknessEffectScale() { return darknessEffectScale; }
    public OptionInstance<Double> damageTiltStrength() { return damageTiltStrength; }
    public OptionInstance<Double> glintSpeed() { return glintSpeed; }
    public OptionInstance<Double> glintStrength() { return glintStrength; }
    public OptionInstance<Double> gamma() { return gamma; }
    public OptionInstance<Double> panoramaSpeed() { return panoramaSpeed; }
    public OptionInstance<Double> chatOpacity() { return chatOpacity; }
    public OptionInstance<Double> textBackgroundOpacity() { return textBackgroundOpacity; }
    public OptionInstance<Double> chatScale() { return chatScale; }
    public OptionInstance<Double> chatLineSpacing() { return chatLineSpacing; }
    public OptionInstance<Double> chatDelay() { return chatDelay; }
    public OptionInstance<Double> chatWidth() { return chatWidth; }
    public OptionInstance<Double> chatHeightFocused() { return chatHeightFocused; }
    public OptionInstance<Double> chatHeightUnfocused() { return chatHeightUnfocused; }
    public OptionInstance<Double> notificationDisplayTime() { return notificationDisplayTime; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> simulationDistance() { return simulationDistance; }
    public OptionInstance<Integer> guiScale() { return guiScale; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<Integer> menuBackgroundBlurriness() { return menuBackgroundBlurriness; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    public OptionInstance<Boolean> bobView() { return bobView; }
    public OptionInstance<Boolean> hideLightningFlash() { return hideLightningFlash; }
    public OptionInstance<Boolean> highContrast() { return highContrast; }
    public OptionInstance<Boolean> highContrastBlockOutline() { return highContrastBlockOutline; }
    public OptionInstance<Boolean> rotateWithMinecart() { return rotateWithMinecart; }
    public OptionInstance<Boolean> showSubtitles() { return showSubtitles; }
    public OptionInstance<Boolean> directionalAudio() { return directionalAudio; }
    public OptionInstance<Boolean> toggleCrouch() { return toggleCrouch; }
    public OptionInstance<Boolean> toggleSprint() { return toggleSprint; }
    public OptionInstance<Boolean> toggleAttack() { return toggleAttack; }
    public OptionInstance<Boolean> toggleUse() { return toggleUse; }
    public OptionInstance<Boolean> autoJump() { return autoJump; }
    public OptionInstance<Boolean> sprintWindow() { return sprintWindow; }
    public OptionInstance<Boolean> operatorItemsTab() { return operatorItemsTab; }
    public OptionInstance<Boolean> chatColors() { return chatColors; }
    public OptionInstance<Boolean> chatLinks() { return chatLinks; }
    public OptionInstance<Boolean> chatLinksPrompt() { return chatLinksPrompt; }
    public OptionInstance<Boolean> autoSuggestions() { return autoSuggestions; }
    public OptionInstance<Boolean> hideMatchedNames() { return hideMatchedNames; }
    public OptionInstance<Boolean> reducedDebugInfo() { return reducedDebugInfo; }
    public OptionInstance<Boolean> onlyShowSecureChat() { return onlyShowSecureChat; }
    public OptionInstance<Boolean> saveChatDrafts() { return saveChatDrafts; }
    public OptionInstance<Boolean> backgroundForChatOnly() { return backgroundForChatOnly; }
    public OptionInstance<Boolean> darkMojangStudiosBackground() { return darkMojangStudiosBackground; }
    public OptionInstance<Boolean> hideSplashTexts() { return hideSplashTexts; }
    public OptionInstance<Boolean> narratorHotkey() { return narratorHotkey; }
    public OptionInstance<Boolean> inGameNotification() { return inGameNotification; }
    public OptionInstance<Boolean> sharePresence() { return sharePresence; }
    public OptionInstance<Boolean> allowServerListing() { return allowServerListing; }
    public OptionInstance<Boolean> realmsNotifications() { return realmsNotifications; }
    public boolean useNativeTransport() { return useNativeTransport.get(); }
    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<NarratorStatus> narrator() { return narrator; }
    public OptionInstance<ChatVisiblity> chatVisibility() { return chatVisibility; }
    public OptionInstance<MusicToastDisplayState> musicToast() { return musicToast; }
    public OptionInstance<MusicManager.MusicFrequency> musicFrequency() { return musicFrequency; }
    public OptionInstance<String> soundDevice() { return soundDevice; }
}
