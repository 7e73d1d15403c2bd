// Stand-in for the host (net.minecraft.client.gui.components): the members the mods call; not the real library.
package net.minecraft.client.gui.components;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar as the client shows it, its progress eased towards the server's. */
public class LerpingBossEvent extends BossEvent {
    public LerpingBossEvent(UUID id, Component name, float progress, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
        // There is no easing in this stub: the progress is set at once.
        setProgress(progress);
    }
}
