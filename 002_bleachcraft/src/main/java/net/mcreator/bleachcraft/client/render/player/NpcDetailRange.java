package net.mcreator.bleachcraft.client.render.player;

import net.minecraft.world.phys.Vec3;

/**
 * Distance cutoff for puppet-player detail in the humanoid renderer.
 */
final class NpcDetailRange {
    /** Detail distance, blocks. */
    static final double RANGE = 18.0D;
    /**
     * Squared once so far() compares without a square root: 18 × 18 = 324.
     */
    static final double RANGE_SQ = RANGE * RANGE;

    private NpcDetailRange() {
    }

    /** Whether a puppet lies beyond the detail range; an unknown camera counts as near. */
    static boolean far(HumanoidPlayerGeoRenderState state, Vec3 camera) {
        // Non-puppets are never far, at any distance.
        if (!state.puppet || camera == null)
            return false;
        double dx = state.x - camera.x;
        double dy = state.y - camera.y;
        double dz = state.z - camera.z;
        return dx * dx + dy * dy + dz * dz > RANGE_SQ;
    }
}
