/*
 * Draws debug gizmos for a neutral hollow's current attack clip: a wireframe cube around the
 * sampled hand during "punch_" clips, and a straight line along the cero direction during "cero_"
 * clips. Both positions come from sampling the mob's animation pose at the partial tick. The named
 * piece is then mapped into world space using the mob's position and pose yaw. The class holds no
 * state, and any other clip draws nothing.
 */
package net.mcreator.bleachcraft.client.render.entity;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.NeutralDuoPose;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.Vec3;

public final class NeutralDuoHitboxDebug {
    private NeutralDuoHitboxDebug() {}

    public static void draw(final NeutralHollowEntity mob, final float partialTick) {
        final NumericPoseSampler.Pose pose = mob.animationPose(partialTick);
        final NumericPoseSampler pieces = NeutralDuoPose.sampler(mob.getDefinition());
        // A clip ending in "left" selects the left hand point, and any other punch clip selects
        // the right.
        if (mob.animationClip().startsWith("punch_")) {
            final var center = pieces.worldPoint(
                pose,
                NeutralDuoPose.hand(mob.getDefinition(), mob.animationClip().endsWith("left")),
                mob.position(),
                mob.poseYaw(partialTick)
            );
            final double radius = NeutralDuoPose.contactRadius(mob.getDefinition());
            // The box is red once game time has reached the contact tick and the clip time is no
            // later than 0.65 s plus rate/20. Otherwise it is yellow. For example, a rate of 2
            // closes the red window at 0.75 s.
            final int color = mob.level().getGameTime() >= mob.contactTick()
                && mob.animationSeconds(partialTick) <= 0.65D + mob.animationRate() / 20.0D
                ? 0xFFFF5050 : 0xFFFFDD40;
            final var min = center.add(-radius, -radius, -radius);
            final var max = center.add(radius, radius, radius);
            final List<Vec3> corner = new ArrayList<>(8);
            // Each bit of i picks min or max on one axis: bit 1 for x, bit 2 for y and bit 4 for
            // z. For example, i = 5 gives (max.x, min.y, max.z).
            for (int i = 0; i < 8; i++) {
                corner.add(new Vec3(
                    (i & 1) == 0 ? min.x : max.x,
                    (i & 2) == 0 ? min.y : max.y,
                    (i & 4) == 0 ? min.z : max.z
                ));
            }
            // Each corner is joined to the corner that differs in one cleared bit, so each of the
            // 12 cube edges is drawn exactly once.
            for (int index = 0; index < 8; index++) {
                for (final int bit : new int[] {1, 2, 4}) {
                    if ((index & bit) == 0) {
                        Gizmos.line(corner.get(index), corner.get(index | bit), color);
                    }
                }
            }
        } else if (mob.animationClip().startsWith("cero_")) {
            final var anchor = pieces.worldPoint(pose, "anchor_cero", mob.position(), mob.poseYaw(partialTick));
            // Combined actions draw a longer line, 32 blocks against 28.
            final double range = mob.combinedAction() ? 32.0D : 28.0D;
            Gizmos.line(anchor, anchor.add(mob.ceroDirection().scale(range)), 0xFFAA55FF);
        }
    }
}
