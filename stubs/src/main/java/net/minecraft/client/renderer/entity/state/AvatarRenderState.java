// Stand-in for the host (net.minecraft.client.renderer.entity.state): the members the mods call; not the real library.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.player.PlayerSkin;

/** The render state of a player (or anything drawn as one): skin layers, cape, shoulders. */
public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public PlayerSkin skin;
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public boolean showCape = true;
    public boolean showExtraEars;
    public float fallFlyingTimeInTicks;
    public boolean shouldApplyFlyingYRot;
    public float flyingYRot;
    public int arrowCount;
    public int stingerCount;
    public boolean isSpectator;
    /** The parrot variant on each shoulder; null when none. */
    public Object parrotOnLeftShoulder;
    public Object parrotOnRightShoulder;
    public final ItemStackRenderState heldOnHead = new ItemStackRenderState();
}
