// Stand-in for the host (net.minecraft.client.sounds): the members the mods call; not the real library.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.function.Consumer;

/** The audio channels of the sound engine. */
public class ChannelAccess {
    /** A channel that plays one sound; work on it runs on the sound thread (here, at once). */
    public static class ChannelHandle {
        private final Channel channel;

        public ChannelHandle(Channel channel) { this.channel = channel; }

        public void execute(Consumer<Channel> task) { task.accept(channel); }
    }
}
