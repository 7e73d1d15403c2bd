// Stand-in for the host (net.minecraft.client.sounds): the members the mods call; not the real library.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundSource;

/** The background music now playing, if any, as a sound of the sound manager (nothing is heard). */
public class MusicManager {
    private final Minecraft minecraft;
    private Music current;
    private SoundInstance currentMusic;

    public MusicManager(Minecraft minecraft) { this.minecraft = minecraft; }

    /** How often music plays. */
    public enum MusicFrequency {
        DEFAULT, FREQUENT, CONSTANT
    }

    /** Plays the music's track as a sound of the music source, in place of the track playing. */
    public void startPlaying(Music music) {
        stopPlaying();
        current = music;
        currentMusic = new SimpleSoundInstance(music.sound().value().location(), SoundSource.MUSIC, 1.0F, 1.0F,
                SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        minecraft.getSoundManager().play(currentMusic);
    }

    public void stopPlaying() {
        if (currentMusic != null) minecraft.getSoundManager().stop(currentMusic);
        currentMusic = null;
        current = null;
    }

    public boolean isPlayingMusic(Music music) { return current != null && current.equals(music); }

    public String getCurrentMusicTranslationKey() {
        return current == null ? null : "music." + current.sound().value().location().getPath();
    }
}
