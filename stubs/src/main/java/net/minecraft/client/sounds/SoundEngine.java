// Stand-in for the host (net.minecraft.client.sounds): the members the mods call; not the real library.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;

/** The engine that plays sound instances on channels; the mod reads its channels by field name. */
public class SoundEngine {
    /**
     * This map stays empty here; the game's engine adds each sound it plays, with its channel.
     */
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
}
