package net.mcreator.bleachcraft.client.kido;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Third-person cinematic shots for the large kidou — Goryūtenmetsu, Kurohitsugi and
 * Itto Kaso.
 *
 * The camera moves are read once from /assets/bleachcraft/kido_vfx/cinematic_cameras.json
 * as keyed takes per spell.
 *
 * Everything is placed around the caster's cast facing, never the world axes. The
 * hand-built frame below is the fallback for a spell that has no take in the file.
 */
public final class KidoCinematicCamera {
    /** Whether a spell has a cinematic shot. */
    static boolean covers(String s) {
        return Shot.of(s) != null;
    }

    private enum Shot {
        GORYUTENMETSU("goryutenmetsu", 4.1),
        KUROHITSUGI("kurohitsugi", 6.0),
        ITTO_KASO("itto_kaso", 4.0);

        final String spell;
        final double fallbackHold;

        Shot(String s, double h) {
            spell = s;
            fallbackHold = h;
        }

        /** The authored hold when the take has one, otherwise the fallback. */
        double hold() {
            Move m = moves().get(spell);
            // A hold from the file overrides the built-in hold for that spell.
            return m != null ? m.hold : fallbackHold;
        }

        static Shot of(String spell) {
            for (Shot s : values()) {
                if (s.spell.equals(spell))
                    return s;
            }
            return null;
        }
    }

    /** Ease-in and ease-out durations in seconds. */
    private static final double EASE_IN = 0.7;
    private static final double EASE_OUT = 1.0;
    /** Distance from the player's eye beyond which the view switches to third person. */
    private static final double BODY_CLEAR = 0.9;

    /** The take-authored motion: key columns [t, azimuth, elevation, distance, focus]. */
    private record Move(double hold, double[][] keys) {}

    private static Map<String, Move> moves;

    private static Map<String, Move> moves() {
        if (moves != null)
            return moves;
        Map<String, Move> out = new HashMap<>();
        try (InputStream in = KidoCinematicCamera.class
                .getResourceAsStream("/assets/bleachcraft/kido_vfx/cinematic_cameras.json")) {
            if (in != null) {
                JsonObject spells = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("spells");
                for (String id : spells.keySet()) {
                    JsonObject m = spells.getAsJsonObject(id);
                    JsonArray keys = m.getAsJsonArray("keys");
                    double[][] cols = new double[5][keys.size()];
                    String[] names = {"t", "az", "el", "dist", "focus"};
                    for (int i = 0; i < keys.size(); i++) {
                        JsonObject k = keys.get(i).getAsJsonObject();
                        for (int c = 0; c < 5; c++)
                            cols[c][i] = k.get(names[c]).getAsDouble();
                    }
                    // Takes with fewer than two keys are dropped. A malformed entry throws, which
                    // stops loading, but takes already read are kept.
                    if (keys.size() >= 2)
                        out.put(id, new Move(m.get("hold").getAsDouble(), cols));
                }
            }
        } catch (Exception e) {
            BleachcraftMod.LOGGER.warn("[Kido] cinematic_cameras.json unreadable: {}", e.toString());
        }
        // The result is cached even when empty, so a missing or broken file is read only once and
        // then falls back to the hand-built frames.
        moves = out;
        return out;
    }

    private static Shot shot;
    private static ClientLevel level;
    private static long startTick;
    private static Vec3 origin, aim, forward;
    /** Seconds into the shot at which the ease-out begins. */
    private static double releaseAt;
    /** The camera type the player had before the shot; null between shots. */
    private static CameraType saved;
    /** True while the view has been switched to third person for the shot. */
    private static boolean switched;

    private KidoCinematicCamera() {
    }

    static void start(String spell, Vec3 castOrigin, float yaw, Vec3 castAim) {
        Minecraft mc = Minecraft.getInstance();
        Shot next = Shot.of(spell);
        if (next == null || mc.level == null || mc.player == null)
            return;
        // Remember the view the player came from, not one left over from a shot still playing.
        if (shot == null) {
            saved = mc.options.getCameraType();
            switched = false;
        }
        shot = next;
        level = mc.level;
        startTick = mc.level.getGameTime();
        origin = castOrigin;
        aim = castAim;
        // Forward sampled once, as a horizontal unit, so the frame never spins while aiming.
        Vec3 flat = new Vec3(castAim.x - castOrigin.x, 0, castAim.z - castOrigin.z);
        double r = Math.toRadians(yaw);
        // The aim point must lie more than 0.5 blocks away horizontally (squared length above
        // 0.25). Otherwise forward falls back to the yaw, using Minecraft's convention (-sin,
        // cos).
        forward = flat.lengthSqr() > 0.25 ? flat.normalize() : new Vec3(-Math.sin(r), 0, Math.cos(r));
        releaseAt = next.hold();
    }

    static void cancel(String spell) {
        if (shot == null || !(spell.isEmpty() || shot.spell.equals(spell)))
            return;
        // An empty spell id cancels any shot. Pulling the release point to now starts the
        // one-second ease-out from the current moment, and min keeps a release that is already
        // earlier.
        releaseAt = Math.min(releaseAt, seconds(0));
    }

    static void tick() {
        if (shot == null)
            return;
        Minecraft mc = Minecraft.getInstance();
        // The shot ends when the level changes, the player is gone or dead, or the ease-out has
        // finished.
        if (mc.level == null || mc.level != level || mc.player == null || !mc.player.isAlive()
                || seconds(0) > releaseAt + EASE_OUT) {
            reset();
        }
    }

    static void reset() {
        Minecraft mc = Minecraft.getInstance();
        // Restore the view the player had.
        if (shot != null && saved != null && mc.options != null)
            mc.options.setCameraType(saved);
        shot = null;
        level = null;
        saved = null;
        switched = false;
    }

    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        return shot != null && mc.level != null && mc.level == level && mc.player != null;
    }

    private static double seconds(float partial) {
        Minecraft mc = Minecraft.getInstance();
        // There are 20 game ticks per second, and the partial tick keeps motion smooth between
        // ticks.
        return mc.level == null ? 0 : (mc.level.getGameTime() + partial - startTick) / 20.0;
    }

    private static double smooth(double u) {
        u = Math.clamp(u, 0, 1);
        // This is smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return u * u * (3 - 2 * u);
    }

    /**
     * Camera position, yaw and pitch for the live frame, or null when no shot is showing.
     * The blend weight is the smaller of the ease-in and the ease-out, so a cancel lowers
     * the release point and the shot eases back out.
     */
    public static double[] camera(float partial, Vec3 nativePos, float nativeYaw, float nativePitch) {
        if (!active())
            return null;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        double s = seconds(partial);
        // The weight is the smaller of the ease-in and the ease-out. For example, at s = 0.35 the
        // ease-in gives smooth(0.5) = 0.5; with a hold of 4.1 and s = 4.6 the ease-out gives 1 -
        // smooth(0.5) = 0.5.
        double w = Math.min(smooth(s / EASE_IN), 1.0 - smooth((s - releaseAt) / EASE_OUT));
        // At s = 0 the weight is also 0, but a pose is still returned; with w = 0 it equals the
        // starting pose.
        if (w <= 0 && s > 0)
            return null;
        // In first person blend from the player's eye; otherwise from the native camera pose.
        Vec3 from = nativePos;
        float fromYaw = nativeYaw;
        float fromPitch = nativePitch;
        if (saved != null && saved.isFirstPerson()) {
            from = player.getEyePosition(partial);
            fromYaw = player.getViewYRot(partial);
            fromPitch = player.getViewXRot(partial);
        }
        double[] shotNow = frame(player, partial, s);
        Vec3 eye = new Vec3(shotNow[0], shotNow[1], shotNow[2]);
        Vec3 at = new Vec3(shotNow[3], shotNow[4], shotNow[5]);
        Vec3 d = at.subtract(eye);
        // The yaw and pitch follow Minecraft's convention: yaw 0 looks toward +z, and positive
        // pitch looks down.
        float toYaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float toPitch = (float) Math.toDegrees(Math.atan2(-d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        Vec3 p = from.lerp(eye, w);
        // Once the camera leaves the player's head, switch to third person so the player's
        // body is drawn; switch back when it returns. Client-side view only.
        if (saved != null && saved.isFirstPerson()) {
            boolean clear = p.distanceTo(player.getEyePosition(partial)) > BODY_CLEAR;
            if (clear && !switched) {
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                switched = true;
            } else if (!clear && switched) {
                mc.options.setCameraType(saved);
                switched = false;
            }
        }
        // Yaw through the shortest arc; pitch clamped so the blend never flips over the pole.
        return new double[] {p.x, p.y, p.z, Mth.rotLerp((float) w, fromYaw, toYaw),
                Mth.lerp((float) w, Mth.clamp(fromPitch, -89F, 89F), Mth.clamp(toPitch, -89F, 89F))};
    }

    /** Camera and focus in world units: [0..2] eye, [3..5] target. */
    private static double[] frame(LocalPlayer player, float partial, double s) {
        Vec3 up = new Vec3(0, 1, 0);
        // Right is forward rotated a quarter turn about the vertical axis.
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        // Reach is at least 1, so a very short cast still gives positive spacing.
        double reach = Math.max(1.0, Math.hypot(aim.x - origin.x, aim.z - origin.z));
        // Per spell: the point framed, the radius to fit on screen, and the fallback direction.
        Vec3 centre;
        double radius;
        Vec3 dir;
        switch (shot) {
            case GORYUTENMETSU -> {
                // The midpoint sits halfway along the reach less 7.2. The radius grows with reach
                // but never drops below 26.
                Vec3 mid = origin.add(forward.scale((reach - 7.2) * 0.5));
                centre = new Vec3(mid.x, (origin.y + aim.y) * 0.5 + 10.0, mid.z);
                radius = Math.max(26.0, (reach + 7.2) * 0.6 + 10.0);
                dir = forward.scale(-0.75).add(right.scale(0.5)).add(up.scale(0.55));
            }
            case KUROHITSUGI -> {
                // Framed between the caster and the target, high above the target.
                Vec3 caster = player.getPosition(partial);
                // The framing point lies 68% of the way from the caster toward the aim point.
                Vec3 mid = caster.lerp(aim, 0.68);
                double apart = Math.hypot(aim.x - caster.x, aim.z - caster.z);
                centre = new Vec3(mid.x, aim.y + 15.0, mid.z);
                radius = Math.max(26.0, apart * 0.50 + 10.0);
                dir = forward.scale(-0.80).add(right.scale(0.55)).add(up.scale(0.30));
            }
            default -> {
                Vec3 mid = origin.add(forward.scale(13.0));
                centre = new Vec3(mid.x, origin.y + 6.0, mid.z);
                radius = 28.0;
                dir = right.scale(0.85).add(forward.scale(-0.5)).add(up.scale(0.4));
            }
        }
        // Fit the framing radius to the live vertical FOV.
        Minecraft mc = Minecraft.getInstance();
        // The FOV is clamped to 30–70 degrees. For example, radius 26 at FOV 70 gives 26 /
        // tan(35°) ≈ 37.1, which stays inside the 14–48 clamp.
        double halfFov = Math.toRadians(Math.clamp(mc.options.fov().get(), 30, 70) * 0.5);
        double fitted = Math.clamp(radius / Math.tan(halfFov), 14.0, 48.0);

        // The authored move when the take has one, otherwise the hand-built direction above.
        Move move = moves().get(shot.spell);
        double az, el, dist, focusK;
        if (move != null) {
            az = Math.toRadians(sample(move.keys, 1, s));
            el = Math.toRadians(sample(move.keys, 2, s));
            dist = sample(move.keys, 3, s);
            focusK = sample(move.keys, 4, s);
        } else {
            Vec3 flat = new Vec3(dir.dot(forward), 0, dir.dot(right));
            // An azimuth of 0 means behind the caster, matching the orbit below, where az = 0
            // gives -forward.
            az = Math.atan2(flat.z, -flat.x);
            el = Math.atan2(dir.y, Math.hypot(flat.x, flat.z));
            dist = 1;
            focusK = 1;
        }
        Vec3 chest = player.getPosition(partial).add(0, 1.2, 0);
        // A focusK of 0 frames the chest and 1 frames the spell centre. Values in between blend
        // the two, and values above 1 overshoot.
        Vec3 focus = chest.add(centre.subtract(chest).scale(focusK));
        // Orbit relative to the cast facing, not the world.
        Vec3 flatDir = forward.scale(-Math.cos(az)).add(right.scale(Math.sin(az)));
        dir = flatDir.scale(Math.cos(el)).add(up.scale(Math.sin(el))).normalize();
        // Distance is floored at 0.05 of the fitted range, so the eye never collapses onto the
        // focus.
        Vec3 eye = focus.add(dir.scale(fitted * Math.max(0.05, dist)));
        // Pull the camera in front of any block between the focus and the eye.
        BlockHitResult hit = player.level().clip(new ClipContext(focus, eye, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() == HitResult.Type.BLOCK)
            eye = hit.getLocation().subtract(dir.scale(0.6));
        // Aim slightly below the focus point.
        return new double[] {eye.x, eye.y, eye.z, focus.x, focus.y - 1.5 * Math.min(1.0, focusK), focus.z};
    }

    /** Catmull-Rom sample of column c at time s; column 0 holds the key times. */
    private static double sample(double[][] keys, int c, double s) {
        double[] t = keys[0];
        double[] v = keys[c];
        int n = t.length;
        // Before the first key and after the last, the value is held rather than extrapolated.
        if (s <= t[0])
            return v[0];
        if (s >= t[n - 1])
            return v[n - 1];
        int i = 0;
        // This finds the segment [t[i], t[i+1]] containing s. Because the loop stops at n - 2, i +
        // 1 is always a valid key.
        while (i < n - 2 && s > t[i + 1])
            i++;
        // Keys with equal times would divide by zero, so the span is floored at 1e-6.
        double u = (s - t[i]) / Math.max(1e-6, t[i + 1] - t[i]);
        // At the first and last segments the end key is repeated in place of the missing
        // neighbour.
        double p0 = v[Math.max(0, i - 1)];
        double p1 = v[i];
        double p2 = v[i + 1];
        double p3 = v[Math.min(n - 1, i + 2)];
        double u2 = u * u;
        double u3 = u2 * u;
        return 0.5 * (2 * p1 + (-p0 + p2) * u + (2 * p0 - 5 * p1 + 4 * p2 - p3) * u2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * u3);
    }
}
