// Stand-in for the host (net.irisshaders.iris.layer): the members the mods call; not the real library.
package net.irisshaders.iris.layer;

/** The wrapper Iris puts around entity draws: it marks the entity pass. */
public final class EntityRenderStateShard implements RenderingWrapper {
    public static final EntityRenderStateShard INSTANCE = new EntityRenderStateShard();
    private boolean active;

    private EntityRenderStateShard() {
    }

    @Override
    public void setup() {
        this.active = true;
    }

    @Override
    public void clear() {
        this.active = false;
    }

    public boolean isActive() {
        return this.active;
    }
}
