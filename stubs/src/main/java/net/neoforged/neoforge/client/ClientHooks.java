// Stand-in for the host (net.neoforged.neoforge.client): the members the mods call; not the real library.
package net.neoforged.neoforge.client;

import net.minecraft.client.Camera;

/** Loader hooks the client calls. */
public final class ClientHooks {
    private ClientHooks() { }

    /** How far a detached (third-person) camera sits from its entity; no listener changes it here, so the distance asked for. */
    public static float getDetachedCameraDistance(Camera camera, boolean flipped, float entityScale, float distance,
            float detachedDistance, float pitch) {
        return distance;
    }
}
