package net.mcreator.bleachcraft.client.menu;

import java.util.Objects;

import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

/**
 * The menu's UI cues: open, close, hover, press and the story text blip.
 *
 * <p>Hover debounces to one cue per 30 ms, so a fast cursor sweep does not
 * stack up ticks.
 */
public final class MenuSounds {
    /** Hover floor, nanoseconds: one cue per 30 ms. */
    private static final long HOVER_INTERVAL = 30_000_000L;

    /**
     * Time of the last hover cue in nanoTime. It is shared by every hover caller, so the debounce
     * applies across all widgets.
     */
    private static long lastHover;

    private MenuSounds() {}

    /** Plays the screen-open cue. */
    public static void inventoryOpen() {
        play(BleachSounds.UI_INVENTORY_OPEN.get());
    }

    /** Plays the screen-close cue. */
    static void inventoryClose() {
        play(BleachSounds.UI_INVENTORY_CLOSE.get());
    }

    /** Plays the button-press cue. */
    static void press() {
        play(BleachSounds.UI_BUTTON_MINOR.get());
    }

    /** A main option is chosen — the same cue as the title's button. */
    static void major() {
        play(BleachSounds.TITLE_BUTTON.get());
    }

    /** The cursor changed selection — debounced. */
    static void hover() {
        long now = System.nanoTime();
        // The difference is taken as a subtraction so that it stays correct if nanoTime wraps;
        // while lastHover is still 0 the check depends on nanoTime's arbitrary origin.
        if (now - lastHover < HOVER_INTERVAL) {
            return;
        }
        lastHover = now;
        play(BleachSounds.UI_HOVER_TICK.get());
    }

    /** Plays one letter's blip of typed-out story text. */
    static void letter() {
        // This plays at pitch 0.5, unlike the other cues.
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(BleachSounds.STORY_TEXT_BLIP.get(), 1.0F, 0.5F));
    }

    private static void play(SoundEvent sound) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, 1.0F, 1.0F));
    }

    /**
     * A per-widget hover watcher: counts a selection change only once it has seen
     * a first one, so a screen entering with the cursor already over a widget does
     * not tick.
     */
    static final class Hover {
        private Object last;
        private boolean seen;

        /** Records {@code selection}, playing the hover cue when it changed. */
        void track(Object selection) {
            // The first call only records the selection. Objects.equals lets null stand as a
            // selection of its own.
            if (seen && !Objects.equals(selection, last)) {
                hover();
            }
            last = selection;
            seen = true;
        }
    }
}
