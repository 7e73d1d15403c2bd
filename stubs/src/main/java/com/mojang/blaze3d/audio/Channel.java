// Stand-in for the host (com.mojang.blaze3d.audio): the members the mods call; not the real library.
package com.mojang.blaze3d.audio;

/** An audio channel: playing, paused, and its volume. No audio device is opened, so nothing is heard. */
public class Channel {
    private boolean paused;
    private float volume = 1.0F;

    public void pause() { paused = true; }
    public void unpause() { paused = false; }
    public boolean isPaused() { return paused; }
    public void setVolume(float volume) { this.volume = volume; }
    public float getVolume() { return volume; }
}
