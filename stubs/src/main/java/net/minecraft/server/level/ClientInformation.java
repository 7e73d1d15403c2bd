// Stand-in for the host (net.minecraft.server.level): the members the mods call; not the real library.
package net.minecraft.server.level;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.ChatVisiblity;

/** The options a client sends when it joins. */
public record ClientInformation(String language, int viewDistance, ChatVisiblity chatVisibility, boolean chatColors,
        int modelCustomisation, HumanoidArm mainHand, boolean textFilteringEnabled, boolean allowsListing,
        ParticleStatus particleStatus) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, ChatVisiblity.FULL, true, 0, HumanoidArm.RIGHT, false, false, ParticleStatus.ALL);
    }
}
