package net.mcreator.bleachcraft.client.menu;

import java.util.Objects;

import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

/** The menu's UI sounds. */
public final class MenuSounds {
	/**
	 * Nanoseconds between two hover blips. Sweeping the cursor down a column is many crossings
	 * in a short time, and a peep every time becomes a drone.
	 */
	private static final long HOVER_INTERVAL_NS = 30_000_000L;

	/**
	 * A nanoTime reading, only ever compared by difference.
	 */
	private static long lastHover;

	private MenuSounds() {
	}

	static void press() {
		play(BleachSounds.UI_BUTTON_MINOR.get());
	}

	static void major() {
		play(BleachSounds.TITLE_BUTTON.get());
	}

	/**
	 * Hover sounds closer together than 30 ms are dropped, not queued.
	 */
	static void hover() {
		long now = System.nanoTime();
		if (now - lastHover < HOVER_INTERVAL_NS)
			return;
		lastHover = now;
		play(BleachSounds.UI_HOVER_TICK.get());
	}

	/** The dialogue ticker, played at half volume. */
	static void letter() {
		Minecraft.getInstance().getSoundManager().play(
				SimpleSoundInstance.forUI(BleachSounds.STORY_TEXT_BLIP.get(), 1f, 0.5f));
	}

	/**
	 * Pitch 1 and volume 1.
	 */
	private static void play(SoundEvent sound) {
		Minecraft.getInstance().getSoundManager().play(
				SimpleSoundInstance.forUI(sound, 1f, 1f));
	}

	/**
	 * Hover, as the player feels it: one peep when the selection under the cursor changes, and
	 * none for the first selection seen.
	 */
	static final class Hover {
		/**
		 * Held per instance, so each user tracks its own selection.
		 */
		private Object last;
		private boolean seen;

		/** The id under the cursor this frame, or null on empty ground. */
		void track(Object selection) {
			// The first call only records. A move to or from null counts as a change.
			if (seen && !Objects.equals(selection, last))
				MenuSounds.hover();
			last = selection;
			seen = true;
		}
	}

	public static void inventoryOpen() {
		play(BleachSounds.UI_INVENTORY_OPEN.get());
	}

	static void inventoryClose() {
		play(BleachSounds.UI_INVENTORY_CLOSE.get());
	}

	/** A refused action. */
	static void deny() {
		play(BleachSounds.UI_DENY.get());
	}
}
