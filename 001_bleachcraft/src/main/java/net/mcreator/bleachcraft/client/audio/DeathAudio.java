package net.mcreator.bleachcraft.client.audio;

import net.mcreator.bleachcraft.mixin.MusicManagerAccessor;
import net.mcreator.bleachcraft.mixin.SoundEngineAccessor;
import net.mcreator.bleachcraft.mixin.SoundManagerAccessor;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.SelectMusicEvent;

/** Takes over the music while the death screen is open: fades out the vanilla track, loops the death theme, and fades the theme out once the screen closes. */
public final class DeathAudio {

	private static final int TRACK_FADE_TICKS = 10; // half a second
	private static final int THEME_FADE_TICKS = 16;

	private static boolean dead; // whether the death screen has been seen since it last closed
	private static SoundInstance fadingTrack; // the vanilla track taken from the music manager while the death screen owns the music
	private static float fadingFrom; // its volume when the death screen took over
	private static int trackFade;
	private static DeathTheme theme; // the death screen's own loop, replacing the vanilla track while the screen is up

	private DeathAudio() {
	}

	public static boolean onDeathScreen(Minecraft minecraft) {
		return minecraft.gui.screen() instanceof DeathScreen;
	}

	/**
	 * Expected to run every client tick; the fade lengths are counted in these ticks.
	 */
	static void tick(Minecraft minecraft) {
		if (onDeathScreen(minecraft)) {
			enter(minecraft);
		} else if (dead) { // the death screen just closed
			dead = false;
			if (theme != null) {
				theme.fadeOut();
				theme = null;
			}
		}
		if (fadingTrack != null)
			fadeTrack(minecraft);
		// Only after the vanilla track has gone, so the theme never overlaps it; a death screen
		// with no music playing starts the theme on the same tick.
		if (dead && fadingTrack == null && theme == null) {
			theme = new DeathTheme();
			minecraft.getSoundManager().play(theme); // starts once the vanilla track has faded out
		}
	}

	// While the death screen is open, no vanilla music is selected.
	public static void onSelectMusic(SelectMusicEvent event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (onDeathScreen(minecraft)) {
			enter(minecraft);
			// Without this the music manager would start a fresh vanilla track over the death
			// theme.
			event.setMusic(null);
		}
	}

	private static void enter(Minecraft minecraft) {
		// Entry runs once per visit to the death screen, so the track is taken only once even
		// though both tick and music selection call this.
		if (dead)
			return;
		dead = true;
		takeTrack(minecraft);
	}

	private static void takeTrack(Minecraft minecraft) {
		MusicManagerAccessor music = (MusicManagerAccessor) minecraft.getMusicManager();
		SoundInstance current = music.bleachcraft$currentMusic();
		if (current == null || !minecraft.getSoundManager().isActive(current))
			return;
		music.bleachcraft$setCurrentMusic(null); // detached from the music manager so it can be faded here
		fadingTrack = current;
		// The engine plays at the instance volume times the music setting, so the fade starts from
		// that product, capped at 1; a track at 0.8 with music at 50% starts at 0.4.
		fadingFrom = Math.min(1, current.getVolume() * minecraft.options.getFinalSoundSourceVolume(SoundSource.MUSIC));
		trackFade = TRACK_FADE_TICKS;
	}

	private static void fadeTrack(Minecraft minecraft) {
		trackFade--;
		if (trackFade > 0 && minecraft.getSoundManager().isActive(fadingTrack)) {
			// Linear ramp down: with 10 ticks the first step sets 0.9 of the start, the ninth 0.1,
			// and the tenth stops the track.
			float volume = fadingFrom * trackFade / (float) TRACK_FADE_TICKS;
			SoundEngine engine = ((SoundManagerAccessor) minecraft.getSoundManager()).bleachcraft$soundEngine();
			// Without a channel for the sound this tick the volume is left as it is and the fade
			// still counts down.
			ChannelAccess.ChannelHandle handle = ((SoundEngineAccessor) engine).bleachcraft$instanceToChannel().get(fadingTrack);
			if (handle != null)
				handle.execute(channel -> channel.setVolume(volume));
			return;
		}
		// Runs on the last tick or when the track ended early, so a detached track is always
		// stopped and released here.
		minecraft.getSoundManager().stop(fadingTrack);
		fadingTrack = null;
	}

	/** The death screen's own loop, played on the music source so the music volume setting applies to it. */
	private static final class DeathTheme extends AbstractTickableSoundInstance {
		private int fading = -1; // ticks left of the fade out, -1 while it plays normally

		DeathTheme() {
			super(BleachSounds.DEATH_SCREEN_THEME.get(), SoundSource.MUSIC, SoundInstance.createUnseededRandom());
			this.relative = true;
			this.attenuation = Attenuation.NONE;
			this.looping = true;
		}

		void fadeOut() {
			if (fading < 0)
				fading = THEME_FADE_TICKS;
		}

		@Override
		public void tick() {
			// Only the fade out changes the volume; before it the loop plays at its set volume.
			if (fading < 0)
				return;
			fading--;
			// Steps 15/16 down to 0; the sound stops on the tick it reaches 0.
			this.volume = Math.max(0, fading / (float) THEME_FADE_TICKS);
			if (fading <= 0) {
				stop();
			}
		}
	}
}
