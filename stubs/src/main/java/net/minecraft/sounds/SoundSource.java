// Stand-in for the host (net.minecraft.sounds): the members the mods call; not the real library.
package net.minecraft.sounds;

import java.util.Locale;

/** The volume channel a sound plays on. */
public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE, UI;

    public String getName() {
        // Gives records, blocks and players where the game gives record, block and player.
        return name().toLowerCase(Locale.ROOT);
    }
}
