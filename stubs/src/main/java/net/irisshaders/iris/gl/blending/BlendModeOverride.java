// Stand-in for the host (net.irisshaders.iris.gl.blending): the members the mods call; not the real library.
package net.irisshaders.iris.gl.blending;

/** A blend mode a program forces while it draws; OFF turns blending off. */
public record BlendModeOverride(boolean enabled) {
    public static final BlendModeOverride OFF = new BlendModeOverride(false);

    public void apply() {
        BlendModeStorage.overrideBlend(this);
    }

    /** Gives the game its own blend mode back. */
    public static void restore() {
        BlendModeStorage.restoreBlend();
    }
}
