package net.mcreator.bleachcraft.client.audio;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.mixin.MusicManagerAccessor;
import net.mcreator.bleachcraft.mixin.SoundEngineAccessor;
import net.mcreator.bleachcraft.mixin.SoundManagerAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

/** Fades vanilla music tracks out and back in instead of cutting them. */
final class MusicFade {

	/**
	 * left is a one-element array so the countdown can change while the record itself stays
	 * immutable.
	 */
	private record Fading(SoundInstance sound, float from, int ticks, int[] left) {
	}

	private static final List<Fading> OUT = new ArrayList<>();
	private static SoundInstance in;
	private static int inTicks;
	private static int inElapsed;

	private MusicFade() {
	}

	/** Detaches the current track from the music manager and fades it out over the given ticks; does nothing without a current track. */
	static void fadeOutCurrent(Minecraft minecraft, int ticks) {
		MusicManagerAccessor music = (MusicManagerAccessor) minecraft.getMusicManager();
		SoundInstance current = music.bleachcraft$currentMusic();
		if (current == null)
			return;
		music.bleachcraft$setCurrentMusic(null); // detached so the music manager no longer controls it
		if (current == in)
			in = null; // a track must never fade in and out at once
		// A track that has already ended is only stopped, with nothing to fade.
		if (!minecraft.getSoundManager().isActive(current)) {
			minecraft.getSoundManager().stop(current);
			return;
		}
		// Fade lengths below one tick become one tick, so the countdown always ends and never
		// divides by zero.
		OUT.add(new Fading(current, fullVolume(minecraft, current), Math.max(1, ticks), new int[] { Math.max(1, ticks) }));
	}

	/** Starts the current track from silence and raises it to full volume over the given ticks. */
	static void fadeInCurrent(Minecraft minecraft, int ticks) {
		SoundInstance current = ((MusicManagerAccessor) minecraft.getMusicManager()).bleachcraft$currentMusic();
		if (current == null)
			return;
		in = current;
		inTicks = Math.max(1, ticks);
		inElapsed = 0;
		// Starts silent; the engine ignores this if the track has no channel yet.
		setVolume(minecraft, current, 0);
	}

	/** Stops every track still fading out and drops the fade in. */
	static void clear(Minecraft minecraft) {
		for (Fading fading : OUT)
			minecraft.getSoundManager().stop(fading.sound());
		OUT.clear();
		in = null;
	}

	static void tick(Minecraft minecraft) {
		// Walks backwards so removing an entry does not skip the next one.
		for (int i = OUT.size() - 1; i >= 0; i--) {
			Fading fading = OUT.get(i);
			// The counter drops before use, so a fade of n ticks sets n-1 lower volumes and stops
			// on the nth tick.
			int left = --fading.left()[0];
			if (left > 0 && minecraft.getSoundManager().isActive(fading.sound())) {
				setVolume(minecraft, fading.sound(), fading.from() * gain(left, fading.ticks()));
			} else {
				minecraft.getSoundManager().stop(fading.sound());
				OUT.remove(i);
			}
		}
		if (in != null) {
			SoundInstance current = ((MusicManagerAccessor) minecraft.getMusicManager()).bleachcraft$currentMusic();
			// A track that stopped or was replaced by the music manager is left at whatever volume
			// it had reached.
			if (current != in || !minecraft.getSoundManager().isActive(in)) {
				in = null; // the track changed or stopped: abandon the fade in
				return;
			}
			inElapsed++;
			// Recomputed each tick from the current music setting, so a change to that setting
			// during the fade takes effect at once.
			setVolume(minecraft, in, fullVolume(minecraft, in) * gain(inElapsed, inTicks));
			if (inElapsed >= inTicks)
				in = null;
		}
	}

	// A linear ramp from 0 to 1, clamped.
	static float gain(int done, int total) {
		// A zero or negative total counts as already complete.
		if (total <= 0)
			return 1;
		return Math.max(0, Math.min(1, (float) done / (float) total));
	}

	private static float fullVolume(Minecraft minecraft, SoundInstance sound) {
		return Math.min(1, Math.max(0, sound.getVolume()) * minecraft.options.getFinalSoundSourceVolume(SoundSource.MUSIC));
	}

	private static void setVolume(Minecraft minecraft, SoundInstance sound, float volume) {
		SoundEngine engine = ((SoundManagerAccessor) minecraft.getSoundManager()).bleachcraft$soundEngine();
		ChannelAccess.ChannelHandle handle = ((SoundEngineAccessor) engine).bleachcraft$instanceToChannel().get(sound);
		if (handle != null)
			handle.execute(channel -> channel.setVolume(volume));
	}
}
