// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

/** Client-side smoothing of an entity's moves; the stand-in keeps the length and has nothing pending. */
public class InterpolationHandler {
    private final Entity entity;
    private int interpolationLength;
    private int steps;

    public InterpolationHandler(Entity entity) {
        this(entity, 3);
    }

    public InterpolationHandler(Entity entity, int interpolationLength) {
        this.entity = entity;
        this.interpolationLength = interpolationLength;
    }

    public void setInterpolationLength(int length) { this.interpolationLength = length; }
    public void cancel() { steps = 0; }
    public void interpolate() { if (steps > 0) steps--; }
}
