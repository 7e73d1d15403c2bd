package net.mcreator.bleachcraft.client.menu;

import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.SelectMusicEvent;

/**
 * The title screen's two sounds: the login theme, played once, and the button press, which fades the theme
 * out. While either still sounds, and until {@link #release}, the vanilla music selection is held off.
 */
public final class TitleAudio {
    private static final int FADE_TICKS = 28;
    private static LoginMusic music;
    private static SoundInstance press;
    private static boolean released;

    private TitleAudio() {}

    /** A fresh login theme from the start, after stopping any earlier theme and press sound. */
    static void startMusic(Minecraft minecraft) {
        // Stopping the old theme first keeps two themes from playing over one another on a
        // restart.
        if (music != null) minecraft.getSoundManager().stop(music);
        if (press != null) {
            minecraft.getSoundManager().stop(press);
            press = null;
        }
        released = false;
        music = new LoginMusic();
        // Vanilla music is stopped before the theme plays; sounding then keeps it from being
        // selected again.
        minecraft.getMusicManager().stopPlaying();
        minecraft.getSoundManager().play(music);
    }

    /** Every press: the button sound over the theme, the theme carried out by the quick fade. */
    static void press(Minecraft minecraft) {
        press = SimpleSoundInstance.forUI(BleachSounds.TITLE_BUTTON.get(), 1, 1);
        // A press after release takes the hold back, so vanilla music waits for the press sound
        // too.
        released = false;
        minecraft.getSoundManager().play(press);
        if (music != null) music.fadeOut();
    }

    /** From here on the title sounds no longer hold off the vanilla music. */
    public static void release() {
        released = true;
    }

    public static boolean sounding() {
        Minecraft minecraft = Minecraft.getInstance();
        // The theme counts only until it stops or leaves the sound manager; release overrides
        // both.
        return !released
                && ((music != null && !music.isStopped() && minecraft.getSoundManager().isActive(music))
                        || (press != null && minecraft.getSoundManager().isActive(press)));
    }

    static void onSelectMusic(SelectMusicEvent event) {
        // Overriding with null keeps vanilla music silent while the title sounds play.
        if (sounding()) event.overrideMusic(null);
    }

    private static final class LoginMusic extends AbstractTickableSoundInstance {
        /** Ticks left of the fade while it is running, −1 before the press. */
        private int fading = -1;

        LoginMusic() {
            super(BleachSounds.TITLE_LOGIN_MUSIC.get(), SoundSource.MUSIC, SoundInstance.createUnseededRandom());
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.looping = false;
        }

        void fadeOut() {
            // Repeated presses do not restart a fade already running.
            if (fading < 0) fading = FADE_TICKS;
        }

        @Override
        public void tick() {
            if (fading < 0) return;
            --fading;
            // Volume falls linearly over FADE_TICKS ticks, 28 ticks being 1.4 seconds at 20 ticks
            // a second, and the theme stops at zero.
            volume = Math.max(0, fading / (float) FADE_TICKS);
            if (fading <= 0) stop();
        }
    }
}
