package net.mcreator.bleachcraft.client.maiden;

import net.mcreator.bleachcraft.story.maiden.MaidenShot;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The client camera the {@code CAMERA} cues drive. */
public final class MaidenCameraClient {

    /** The longest the eased move takes, in seconds. */
    static final float EASE = 1f;

    /**
     * OFF means no shot is running; every other field is only meaningful while shot is something
     * else.
     */
    private static MaidenShot shot = MaidenShot.OFF;

    private static int entityId;

    /**
     * Nanosecond stamp of the last shot change, from which the ease progress is measured.
     */
    private static long shotAt;

    /**
     * Cleared by nothing here, so a centre from an earlier rest lingers until the next BEGIN
     * replaces it.
     */
    private static @Nullable Vec3 fire;

    /** Where the eased camera starts from, and where it was last frame. */
    private static double @Nullable [] from;

    /**
     * The pose returned last frame, kept so a shot change can ease on from the current view rather
     * than jump.
     */
    private static double @Nullable [] last;

    /**
     * The player's camera type from before the first shot; null while no shot holds the camera.
     */
    private static @Nullable CameraType saved;

    private MaidenCameraClient() {
    }

    /** Records the camera centre the shots are framed around. */
    static void fire(@Nullable Vec3 centre) {
        fire = centre;
    }

    /**
     * Entering from OFF saves and overrides the player's camera type only once, so later shot
     * changes never overwrite the saved value with third person.
     */
    static void set(int id, MaidenShot next) {
        Minecraft minecraft = Minecraft.getInstance();
        if (next == MaidenShot.OFF) {
            stop();
            return;
        }
        if (shot == MaidenShot.OFF) {
            saved = minecraft.options.getCameraType();
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // The move always eases out of the player's own view, whatever the saved one was.
            from = null;
        } else {
            // Switching shots re-eases from wherever the camera stands now.
            from = last;
        }
        shot = next;
        entityId = id;
        // Restarting the clock on every shot change makes each switch take its own full ease.
        shotAt = System.nanoTime();
    }

    /** The maiden on this shot, or {@code 0} for none. */
    public static int subjectId() {
        return entityId;
    }

    /**
     * Safe to call repeatedly: with no shot running the saved type is left alone and only the
     * fields reset.
     */
    static void stop() {
        Minecraft minecraft = Minecraft.getInstance();
        // Third person was never the player's to keep; whatever they used before goes back.
        if (shot != MaidenShot.OFF && saved != null) {
            minecraft.options.setCameraType(saved);
        }
        saved = null;
        shot = MaidenShot.OFF;
        entityId = 0;
        from = null;
        last = null;
    }

    /** {@code true} while the camera is the maiden's to drive, self-clearing if her world is gone. */
    public static boolean active() {
        if (shot == MaidenShot.OFF) return false;
        Minecraft minecraft = Minecraft.getInstance();
        // If the world or player is gone the camera must return.
        if (minecraft.level == null || minecraft.player == null || fire == null) {
            // Restores the camera type and clears the shot, so a later call returns false without
            // work.
            stop();
            return false;
        }
        return true;
    }

    /** The maiden's camera as {@code eye x/y/z, look x/y/z}, eased into the shot; {@code null} when not active. */
    public static double @Nullable [] camera(float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        // The fire check repeats active()'s, keeping the null analysis satisfied for the frame
        // call below.
        if (!active() || fire == null) return null;
        // Id 0 means no subject; an id the level no longer knows also yields null, and the framing
        // then falls back on the fire.
        Entity subject = entityId == 0 ? null : minecraft.level.getEntity(entityId);
        Vec3 player = minecraft.player.getPosition(partial);
        Vec3 her = subject == null ? null : subject.getPosition(partial);
        double[] target = frame(shot, player, her, fire);
        // from is only null on the first frame after entering from OFF, when it is built once from
        // the player's own view.
        if (from == null) {
            Vec3 eye = minecraft.player.getEyePosition(partial);
            // The player's own view, as eye and look point, is what the entry eases from.
            Vec3 look = eye.add(minecraft.player.getViewVector(partial).scale(6));
            from = new double[] {eye.x, eye.y, eye.z, look.x, look.y, look.z};
        }
        // Seconds since the shot began over EASE, clamped to 0..1; e.g. half a second in gives k =
        // 0.5.
        float k = Mth.clamp(((System.nanoTime() - shotAt) / 1e9f) / EASE, 0f, 1f);
        // Smoothstep in both directions — a move with a start and an end, never a linear snap.
        double e = k * k * (3.0 - 2.0 * k);
        double[] now = new double[6];
        for (int i = 0; i < 6; i++) now[i] = from[i] + (target[i] - from[i]) * e;
        // Stored each frame so a switch mid-ease starts from the pose actually shown.
        last = now;
        return now;
    }

    /** The eye and look point for one shot. */
    static double[] frame(MaidenShot shot, Vec3 player, @Nullable Vec3 her, Vec3 fire) {
        // The maiden's spot, or — if she is out of sight — a point past the fire on the line from the player.
        Vec3 far = her != null ? her : fire.add(fire.subtract(player));
        // The horizontal line from the player to her is the axis the framings are built along.
        Vec3 flat = new Vec3(far.x - player.x, 0, far.z - player.z);
        // Under a millimetre apart horizontally gives no usable direction, so a fixed +Z axis
        // stands in to avoid dividing by zero.
        double length = flat.length();
        Vec3 axis = length < 1.0e-3 ? new Vec3(0, 0, 1) : flat.scale(1.0 / length);
        // The axis turned a quarter turn in the horizontal plane; it stays unit length and level.
        Vec3 side = new Vec3(-axis.z, 0, axis.x);
        Vec3 eye;
        Vec3 at;
        switch (shot) {
            case TALK -> {
                // Beside and in front of her, looking at her face.
                Vec3 subject = her != null ? her : fire;
                eye = subject.add(axis.scale(-1.45)).add(side.scale(2.1)).add(0, 1.2, 0);
                // Aims lower at the fire than at her face when she is absent.
                at = subject.add(axis.scale(-0.15)).add(0, her != null ? 0.95 : 0.5, 0);
            }
            case SIT -> {
                // From the side, onto a point a third of the way from the player to the fire.
                Vec3 mid = player.add(fire.subtract(player).scale(0.3));
                eye = mid.add(side.scale(3.4)).add(axis.scale(-0.2)).add(0, 1.3, 0);
                at = mid.add(0, 0.5, 0);
            }
            case ARRIVE -> {
                // The whole scene: from beside the midpoint between the player and her.
                Vec3 mid = new Vec3((player.x + far.x) * 0.5, (player.y + fire.y) * 0.5, (player.z + far.z) * 0.5);
                eye = mid.add(side.scale(4.6)).add(axis.scale(-0.4)).add(0, 1.45, 0);
                at = mid.add(0, 0.55, 0);
            }
            default -> {
                // From the player's head toward the fire.
                eye = player.add(0, 1.6, 0);
                at = fire;
            }
        }
        return new double[] {eye.x, eye.y, eye.z, at.x, at.y, at.z};
    }
}
