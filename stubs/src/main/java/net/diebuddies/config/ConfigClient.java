// Stand-in for the host (net.diebuddies.config): the members the mods call; not the real library.
package net.diebuddies.config;

/** The physics mod's client settings. */
public final class ConfigClient {
    /** Whether capes and cloth are simulated. */
    public static boolean capePhysics = true;

    private ConfigClient() {
    }
}
