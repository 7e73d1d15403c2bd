/*
 * Layers movement poses onto a player model after its normal animation has run. apply looks up the
 * entity's active movement entry by render-state id and game time, turns the entry's age into a
 * 0..1 weight, and hands that weight to a routine for the state. Each routine either pulls body,
 * head, arm and leg parts toward fixed angles or adds offsets on top of them. The overlay layers
 * are then copied from the base parts. The compatibility entry point returns early for every state
 * listed in isGeckoOwnedPose, and that list covers every state the switch handles, so in that mode
 * no pose routine runs.
 */
package net.mcreator.bleachcraft.client.movement;

import net.mcreator.bleachcraft.client.MovementAnimationClient;
import net.mcreator.bleachcraft.movement.MovementAnimationState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;

public final class MovementPlayerPoseClient {
    private MovementPlayerPoseClient() {
    }

    public static void apply(PlayerModel model, AvatarRenderState renderState) {
        apply(model, renderState, false);
    }

    public static void applyCompatibilityPose(PlayerModel model, AvatarRenderState renderState) {
        apply(model, renderState, true);
    }

    /**
     * Bails out quietly when there is no model, render state or client level, so it is harmless to
     * call during loading or on menus.
     */
    private static void apply(PlayerModel model, AvatarRenderState renderState, boolean skipGeckoOwnedPoses) {
        Minecraft minecraft = Minecraft.getInstance();
        if (model == null || renderState == null || minecraft.level == null) {
            return;
        }

        MovementAnimationClient.Entry entry = MovementAnimationClient.getActiveState(renderState.id, minecraft.level.getGameTime());
        if (entry == null || entry.state == MovementAnimationState.NONE) {
            return;
        }

        // In compatibility mode these states are left untouched, so the model keeps the pose it
        // already has.
        if (skipGeckoOwnedPoses && isGeckoOwnedPose(entry.state)) {
            return;
        }

        float amount = poseAmount(entry, minecraft.level.getGameTime(), renderState.partialTick);
        // Near-zero weights return before the switch, which also skips the overlay sync; the model
        // keeps whatever pose it already had.
        if (amount <= 0.001F) {
            return;
        }

        switch (entry.state) {
            case CROUCH -> applyCrouch(model, amount);
            case SLIDE_START, SLIDE_LOOP, SLIDE_END -> applySlide(model, amount);
            case JUMP -> applyJump(model, amount);
            case FALL_LOOP -> applyFall(model, amount);
            case FALL_RECOVERY -> applyFallRecovery(model, amount);
            case WALL_JUMP_FRONT, WALL_JUMP_LEFT, WALL_JUMP_RIGHT -> applyWallJump(model, entry.state, amount);
            default -> {
            }
        }

        // The pose routines only move the base parts, so without this copy the hat, jacket,
        // sleeves and pants would stay at their earlier angles and visibly separate from the body.
        syncOverlayParts(model);
    }

    /**
     * Package-private so other code in this package can make the same ownership check.
     */
    static boolean isGeckoOwnedPose(MovementAnimationState state) {
        return state == MovementAnimationState.CROUCH
                || state == MovementAnimationState.SLIDE_START
                || state == MovementAnimationState.SLIDE_LOOP
                || state == MovementAnimationState.SLIDE_END
                || state == MovementAnimationState.WALL_JUMP_FRONT
                || state == MovementAnimationState.WALL_JUMP_LEFT
                || state == MovementAnimationState.WALL_JUMP_RIGHT
                || state == MovementAnimationState.JUMP
                || state == MovementAnimationState.FALL_LOOP
                || state == MovementAnimationState.FALL_RECOVERY;
    }

    private static float poseAmount(MovementAnimationClient.Entry entry, long gameTime, float partialTick) {
        // Age is in ticks, including the fraction of the current tick; it is clamped at zero so an
        // entry whose start time lies ahead of the clock gets no weight.
        float age = Math.max(0.0F, gameTime - entry.startGameTime + partialTick);
        return poseAmount(entry.state, entry.loop, age, entry.durationTicks);
    }

    /**
     * Example: a non-looping state with durationTicks 20 at age 5 gives progress 0.25; fadeIn =
     * smooth(0.625) ≈ 0.684, and fadeOut stays 1 because progress is below 0.55, so the weight is
     * about 0.684.
     */
    static float poseAmount(MovementAnimationState state, boolean loop, float age, int durationTicks) {
        if (loop) {
            return 1.0F;
        }

        // Math.max keeps a zero or negative duration from dividing by zero; such an entry jumps
        // straight to progress 1.
        float progress = Mth.clamp(age / Math.max(1.0F, durationTicks), 0.0F, 1.0F);
        // Slide start only ramps in and slide end only ramps out, so a start → loop → end chain
        // runs 0 → 1 → 1 → 0 without a dip.
        if (state == MovementAnimationState.SLIDE_START) {
            return smooth(progress);
        }
        if (state == MovementAnimationState.SLIDE_END) {
            return 1.0F - smooth(progress);
        }

        // Other one-shot states reach full weight by 40% of their duration, hold it until 55%,
        // then fall to zero at the end.
        float fadeIn = smooth(Mth.clamp(progress * 2.5F, 0.0F, 1.0F));
        float fadeOut = 1.0F - smooth(Mth.clamp((progress - 0.55F) / 0.45F, 0.0F, 1.0F));
        return Mth.clamp(fadeIn * fadeOut, 0.0F, 1.0F);
    }

    /**
     * blend pulls a part toward an absolute angle in proportion to amount, while += adds an offset
     * to the vanilla animation; the routines below mix both.
     */
    private static void applyCrouch(PlayerModel model, float amount) {
        model.body.xRot = blend(model.body.xRot, 0.28F, amount);
        model.body.y += 0.8F * amount;
        model.rightArm.xRot -= 0.18F * amount;
        model.leftArm.xRot -= 0.18F * amount;
    }

    private static void applySlide(PlayerModel model, float amount) {
        model.body.xRot = blend(model.body.xRot, 0.78F, amount);
        model.body.y += 1.6F * amount;
        model.head.xRot -= 0.12F * amount;

        model.rightArm.xRot = blend(model.rightArm.xRot, -0.95F, amount);
        model.leftArm.xRot = blend(model.leftArm.xRot, -0.55F, amount);
        model.rightLeg.xRot = blend(model.rightLeg.xRot, -1.10F, amount);
        model.leftLeg.xRot = blend(model.leftLeg.xRot, 0.45F, amount);
    }

    private static void applyJump(PlayerModel model, float amount) {
        model.body.xRot -= 0.16F * amount;
        model.rightArm.xRot = blend(model.rightArm.xRot, -0.72F, amount);
        model.leftArm.xRot = blend(model.leftArm.xRot, -0.72F, amount);
        model.rightLeg.xRot = blend(model.rightLeg.xRot, -0.28F, amount);
        model.leftLeg.xRot = blend(model.leftLeg.xRot, -0.28F, amount);
    }

    private static void applyFall(PlayerModel model, float amount) {
        model.body.xRot = blend(model.body.xRot, 0.18F, amount);
        model.rightArm.xRot = blend(model.rightArm.xRot, 0.18F, amount);
        model.leftArm.xRot = blend(model.leftArm.xRot, 0.18F, amount);
        model.rightArm.zRot += 0.34F * amount;
        model.leftArm.zRot -= 0.34F * amount;
        model.rightLeg.xRot = blend(model.rightLeg.xRot, 0.18F, amount);
        model.leftLeg.xRot = blend(model.leftLeg.xRot, 0.18F, amount);
    }

    private static void applyFallRecovery(PlayerModel model, float amount) {
        model.body.xRot = blend(model.body.xRot, 0.42F, amount);
        model.body.y += 1.2F * amount;
        model.rightArm.xRot = blend(model.rightArm.xRot, -0.42F, amount);
        model.leftArm.xRot = blend(model.leftArm.xRot, -0.42F, amount);
        model.rightLeg.xRot = blend(model.rightLeg.xRot, -0.72F, amount);
        model.leftLeg.xRot = blend(model.leftLeg.xRot, -0.72F, amount);
    }

    private static void applyWallJump(PlayerModel model, MovementAnimationState state, float amount) {
        // Left gives -1 and right gives +1; front gives 0, so the front jump gets no yaw, body
        // roll or leg roll.
        float side = state == MovementAnimationState.WALL_JUMP_LEFT ? -1.0F : state == MovementAnimationState.WALL_JUMP_RIGHT ? 1.0F : 0.0F;
        model.body.xRot -= 0.18F * amount;
        model.body.yRot += side * 0.38F * amount;
        model.body.zRot += side * 0.28F * amount;

        model.rightArm.xRot = blend(model.rightArm.xRot, -0.92F, amount);
        model.leftArm.xRot = blend(model.leftArm.xRot, -0.92F, amount);
        model.rightLeg.xRot = blend(model.rightLeg.xRot, -0.46F, amount);
        model.leftLeg.xRot = blend(model.leftLeg.xRot, -0.46F, amount);
        model.rightLeg.zRot -= side * 0.18F * amount;
        model.leftLeg.zRot -= side * 0.18F * amount;
    }

    private static void syncOverlayParts(PlayerModel model) {
        copyPose(model.hat, model.head);
        copyPose(model.jacket, model.body);
        copyPose(model.rightSleeve, model.rightArm);
        copyPose(model.leftSleeve, model.leftArm);
        copyPose(model.rightPants, model.rightLeg);
        copyPose(model.leftPants, model.leftLeg);
    }

    /**
     * Copies position, rotation and scale, so anything a routine changes on the source also
     * reaches the overlay.
     */
    private static void copyPose(ModelPart target, ModelPart source) {
        target.x = source.x;
        target.y = source.y;
        target.z = source.z;
        target.xRot = source.xRot;
        target.yRot = source.yRot;
        target.zRot = source.zRot;
        target.xScale = source.xScale;
        target.yScale = source.yScale;
        target.zScale = source.zScale;
    }

    /**
     * amount is clamped to 0..1 so the result never goes past the target angle.
     */
    private static float blend(float current, float target, float amount) {
        return Mth.lerp(Mth.clamp(amount, 0.0F, 1.0F), current, target);
    }

    /**
     * Smoothstep 3x² − 2x³ has zero slope at 0 and 1, so pose weights ease in and out instead of
     * snapping.
     */
    private static float smooth(float value) {
        float x = Mth.clamp(value, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }
}
