// Stand-in for the host (net.minecraft.world.entity.player): the members the mods call; not the real library.
package net.minecraft.world.entity.player;

/** What a player may do: fly, build at once, take no damage. */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;

    public void setFlyingSpeed(float speed) { this.flyingSpeed = speed; }
}
