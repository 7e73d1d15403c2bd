// Stand-in for the host (net.minecraft.client.sounds): the members the mods call; not the real library.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.Music;

/** The background music now playing, if any (nothing is heard). */
public class MusicManager {
    private Music current;

    public MusicManager(Minecraft minecraft) { }

    /** How often music plays. */
    public enum MusicFrequency {
        DEFAULT, FREQUENT, CONSTANT
    }

    public void startPlaying(Music music) { this.current = music; }

    public void stopPlaying() { this.current = null; }

    public boolean isPlayingMusic(Music music) { return current != null && current.equals(music); }

    public String getCurrentMusicTranslationKey() {
        return current == null ? null : "music." + current.sound().value().location().getPath();
    }
}
