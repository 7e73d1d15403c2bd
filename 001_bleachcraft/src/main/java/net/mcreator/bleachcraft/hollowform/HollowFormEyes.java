package net.mcreator.bleachcraft.hollowform;

import com.google.common.collect.MapMaker;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.entity.EntityEvent;

/**
 * Where a hollow's eyes actually are: a per-form eye height for standing and crouching players,
 * lowered under a ceiling so the eye does not end up inside a block.
 */
public final class HollowFormEyes {
    /** How far the eye is kept under overhead solid. */
    private static final double CEILING_GAP = 0.25;
    /** How far crouching lowers the eye, scaled by the player's size. */
    private static final float CROUCH_DROP = 0.35f;
    /** The override in force this tick, so a change is detected and never re-applied. */
    private static final Map<Player, Float> EYES = new MapMaker().weakKeys().makeMap();

    private HollowFormEyes() {}

    /**
     * Calls refreshDimensions only when the target moves by more than 0.001 or is cleared, so the
     * size event is not fired every tick.
     */
    public static void tick(Player player) {
        float target = target(player);
        Float current = EYES.get(player);
        if (Float.isNaN(target)) {
            if (current != null) {
                EYES.remove(player);
                player.refreshDimensions();
            }
            return;
        }
        if (current == null || Math.abs(current - target) > 1.0E-3f) {
            EYES.put(player, target);
            player.refreshDimensions();
        }
    }

    /** Applies the stored eye height to standing and crouching sizes. */
    public static void onSize(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        Pose pose = event.getPose();
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) {
            return;
        }
        Float eye = EYES.get(player);
        if (eye == null) {
            return;
        }
        EntityDimensions size = event.getNewSize();
        // Changes only the eye height; the width and height come from the event unchanged.
        event.setNewSize(size.withEyeHeight(eye));
    }

    /** The override to force, or NaN to leave the player to vanilla. */
    static float target(Player player) {
        if (player.isSpectator()) {
            return Float.NaN;
        }
        Pose pose = player.getPose();
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) {
            return Float.NaN;
        }
        HollowForm form = HollowForms.resolve(player);
        if (form == null) {
            return Float.NaN;
        }
        float eye = HollowFormView.eyeHeight(form);
        if (pose == Pose.CROUCHING) {
            eye -= CROUCH_DROP * player.getScale();
        }
        float height = player.getBbHeight();
        // An eye at least 0.1 below the top of the body needs no ceiling probe.
        if (eye <= height - 0.1f) {
            return eye; // the eye sits inside the body, so no ceiling above it needs measuring
        }
        // Probe the column above the body, up to a little past where the eye plus its gap would reach.
        double reach = player.getBbWidth() * 0.5;
        AABB above = new AABB(player.getX() - reach, player.getY() + height, player.getZ() - reach,
                player.getX() + reach, player.getY() + eye + CEILING_GAP + 0.05, player.getZ() + reach);
        double ceiling = Double.POSITIVE_INFINITY;
        for (VoxelShape solid : player.level().getBlockCollisions(player, above)) {
            if (!solid.isEmpty()) {
                ceiling = Math.min(ceiling, solid.min(Direction.Axis.Y));
            }
        }
        if (ceiling == Double.POSITIVE_INFINITY) {
            return eye;
        }
        // Duck under the ceiling, but never lower than just under the top of the body.
        float ducked = (float) (ceiling - player.getY() - CEILING_GAP);
        // The eye is lowered to keep 0.25 under the ceiling, but never below height - 0.18 unless
        // the form's own eye is already lower.
        return Math.max(Math.min(eye, ducked), Math.min(eye, height - 0.18f));
    }

    public static void forget(Player player) {
        EYES.remove(player);
    }
}
