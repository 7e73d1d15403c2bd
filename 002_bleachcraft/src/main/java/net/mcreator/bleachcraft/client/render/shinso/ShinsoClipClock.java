/*
 * Works out, on the client, which clip a living entity is playing and where it is played. It
 * checks three sources in turn: a recorded client cast, then a visionary animation cue, then a
 * melee action, and a later source wins only if it started on a strictly later tick. The elapsed
 * ticks become shown seconds scaled by speed. The cast frame comes from the recorded cast's origin
 * and yaw, or else from the entity's interpolated body pose. The aim point and the target's chest
 * are then expressed in that frame and packed into a Playing record.
 */
package net.mcreator.bleachcraft.client.render.shinso;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.shinso.ShinsoCastBlade;
import net.mcreator.bleachcraft.ability.shinso.ShinsoClientCasts;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMoves;
import net.mcreator.bleachcraft.ability.shinso.ShinsoState;
import net.mcreator.bleachcraft.ability.shinso.ShinsoTracks;
import net.mcreator.bleachcraft.ability.shinso.ShinsoUtils;
import net.mcreator.bleachcraft.client.MeleeCombatClient;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.vfx.ShinsoClientHandler;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * <p>Works out which shinso clip an entity is playing right now, how far into it, and where the clip's frame sits in
 * the world.</p>
 */
public final class ShinsoClipClock {

    /**
     * <p>Share of a target's bounding box height at which its chest is aimed.</p>
     */
    public static final double CHEST_SHARE = 0.72;

    /**
     * <p>Extra seconds a clip still counts as playing after its track and tail end.</p>
     */
    private static final double GRACE = 0.25;

    /**
     * <p>Ticks within which an NPC's animation cue is taken to be the same cast.</p>
     */
    private static final long NPC_CUE_SLACK = 4L;

    private ShinsoClipClock() {
    }

    /**
     * <p>A clip being played, its shown time, live aim data and the frame it is played in.</p>
     */
    public record Playing(
            ShinsoMoves.Clip clip,
            double shown,
            ShinsoCastBlade.Live live,
            Vec3 castOrigin,
            float castYaw) {

        /**
         * Rebuilds the remapped clock from the shot schedule on every call, and clipSeconds and
         * blade each call it again.
         */
        public ShinsoCastBlade.Clock clock() {
            return ShinsoCastBlade.remap(shown, live.shots());
        }

        public double clipSeconds() {
            return clock().c();
        }

        public ShinsoTracks.Track track() {
            return ShinsoTracks.track(clip.name());
        }

        /**
         * Null when the clip name has no track.
         */
        public ShinsoCastBlade.Now blade() {
            ShinsoTracks.Track track = track();
            return track == null ? null : ShinsoCastBlade.atClip(clip, track, clock(), live);
        }

        public Vec3 toWorld(double[] p) {
            return ShinsoCastBlade.toWorld(p, castOrigin, castYaw);
        }
    }

    /**
     * Returns null when there is no entity or level, when no source is playing, or when the
     * winning name has no ShinsoMoves clip. Adding the partial tick gives sub-tick time, so game
     * time 100 with pt 0.5 gives exact 100.5.
     */
    public static Playing now(final LivingEntity entity, final float pt) {
        if (entity == null || entity.level() == null) return null;
        long gt = entity.level().getGameTime();
        double exact = gt + pt;

        String name = null;
        long started = Long.MIN_VALUE;
        double speed = 1.0;
        ShinsoClientCasts.Cast recCast = null;

        // A recorded cast is always tested at speed 1.0.
        ShinsoClientCasts.Cast c = ShinsoClientCasts.live(entity.getId(), gt);
        if (c != null && playing(c.clip(), c.startTick(), 1.0, exact)) {
            name = c.clip();
            started = c.startTick();
            recCast = c;
        }

        VisionaryAnimationClient.Entry v = VisionaryAnimationClient.getActiveState(entity.getId(), gt);
        if (v != null) {
            String vn = clean(v.animationName);
            // A non-positive cue speed falls back to 1.0.
            double vs = v.animationSpeed > 0.0f ? v.animationSpeed : 1.0;
            // On an NPC body, a cue for the same clip that starts at most 4 ticks after the
            // recorded cast counts as that cast, so the cast's frame is kept. A cast at tick 200
            // and a cue at 203 give dup.
            boolean dup = recCast != null && npcBody(entity)
                    && vn.equals(recCast.clip()) && v.startGameTime - started <= NPC_CUE_SLACK;
            if (v.startGameTime > started && !dup && playing(vn, v.startGameTime, vs, exact)) {
                name = vn;
                started = v.startGameTime;
                speed = vs;
                // Clearing recCast makes the frame, aim and target fall back to body pose and
                // stored-cast lookups.
                recCast = null;
            }
        }

        // Melee actions are looked up by UUID, not by numeric id.
        MeleeCombatClient.Action act = MeleeCombatClient.action(entity.getUUID());
        if (act != null) {
            String mn = clean(act.name());
            double ms = act.speed() > 0.0 ? act.speed() : 1.0;
            if (act.startGameTime() > started && playing(mn, act.startGameTime(), ms, exact)) {
                name = mn;
                started = act.startGameTime();
                speed = ms;
                recCast = null;
            }
        }

        if (name == null) return null;
        ShinsoMoves.Clip clip = ShinsoMoves.clip(name);
        if (clip == null) return null;
        // With started 100, exact 130.5 and speed 1.5, this gives 30.5 * 1.5 / 20 = 2.2875
        // seconds. The max keeps time from going negative.
        double shown = (Math.max(0.0, exact - started) * speed) / 20.0;
        List<ShinsoCastBlade.WindowShot> shots = shots(entity.getId(), name, started);

        Vec3 castOrigin;
        float castYaw;
        // Upper-body clips ignore the recorded cast's frame and follow the body.
        if (recCast != null && !clip.upper()) {
            castOrigin = recCast.origin();
            castYaw = recCast.yaw();
            double scale = ShinsoClientHandler.travelScale(entity.getId());
            // For a travel scale away from 1, the origin slides along the cast's forward (-Z) axis
            // by (travel + blink) * (scale - 1). For example, 3 * 0.5 gives 1.5.
            if (Math.abs(scale - 1.0) > 1.0E-6) {
                double at = ShinsoCastBlade.remap(shown, shots).c();
                double heaped = (ShinsoMoves.travelAt(clip, at) + ShinsoMoves.blinkAt(clip, at)) * (scale - 1.0);
                Vec3 fwd = ShinsoCastBlade.dirToWorld(new double[]{0.0, 0.0, -1.0}, castYaw);
                castOrigin = castOrigin.add(fwd.scale(heaped));
            }
        } else {
            // The track's root offset at this time is subtracted, rotated by yaw, so that the root
            // sampled from the track lands back on the entity's position.
            castYaw = Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot);
            Vec3 pos = entity.getPosition(pt);
            ShinsoTracks.Track track = ShinsoTracks.track(name);
            double[] root = track == null ? null : track.sample(ShinsoCastBlade.remap(shown, shots).c()).root();
            if (root != null) {
                pos = pos.subtract(ShinsoCastBlade.toWorld(new double[]{root[0], root[1], root[2]}, Vec3.ZERO, castYaw));
            }
            castOrigin = pos;
        }

        double[] point = null;
        ShinsoClientCasts.Cast aimCast = recCast;
        // Without a recorded cast, the stored cast still supplies aim, but only if its start tick
        // and clip match this playback.
        if (aimCast == null) {
            ShinsoClientCasts.Cast r = ShinsoClientCasts.get(entity.getId());
            if (r != null && r.startTick() == started && name.equals(r.clip())) aimCast = r;
        }
        if (aimCast != null && aimCast.aimPoint() != null) {
            // This is a reference check on the origin. It holds only when the cast's own Vec3 was
            // kept unshifted, and then the aim point is already in this frame. Otherwise the point
            // is sent through world space into the new frame.
            point = aimCast.origin() == castOrigin && aimCast.yaw() == castYaw
                    ? aimCast.aimPoint()
                    : ShinsoCastBlade.toFrame(
                    ShinsoCastBlade.toWorld(aimCast.aimPoint(), aimCast.origin(), aimCast.yaw()), castOrigin, castYaw);
        } else if (aimCast == null && ShinsoCastBlade.facesCrosshair(clip)) {
            point = ShinsoCastBlade.toFrame(
                    swingAim(entity, clip, started, pt), castOrigin, castYaw);
        }

        double[] chest = null;
        // A target id of -1 means there is no target.
        int target = recCast != null ? recCast.targetId() : -1;
        if (target < 0) {
            ShinsoClientCasts.Cast r = ShinsoClientCasts.get(entity.getId());
            if (r != null && r.startTick() == started && name.equals(r.clip())) target = r.targetId();
        }
        if (clip.aim() != null && target >= 0) {
            Entity tgt = entity.level().getEntity(target);
            if (tgt != null && tgt.isAlive()) {
                // With a bounding box height of 1.8, the chest sits 1.8 * 0.72 = 1.296 above the
                // target's feet.
                Vec3 world = tgt.getPosition(pt).add(0.0, tgt.getBbHeight() * CHEST_SHARE, 0.0);
                chest = ShinsoCastBlade.toFrame(world, castOrigin, castYaw);
            }
        }
        return new Playing(clip, shown, new ShinsoCastBlade.Live(point, chest, shots), castOrigin, castYaw);
    }

    public static double clipSeconds(final int id, final String name, final long started, final double shown) {
        // Non-clip names, or a swing with no shot schedule, return the shown time unchanged.
        if (!ShinsoUtils.isClip(name)) return shown;
        List<ShinsoCastBlade.WindowShot> shots = shots(id, name, started);
        return shots.isEmpty() ? shown : ShinsoCastBlade.remap(shown, shots).c();
    }

    /**
     * <p>The shot schedule of the client swing that started at the given tick with the given clip, or an empty list.</p>
     */
    public static List<ShinsoCastBlade.WindowShot> shots(final int id, final String name, final long started) {
        ShinsoState.Swing s = ShinsoState.clientSwing(id);
        return s != null && s.startTick() == started && s.clip().equals(name) ? s.shots() : List.of();
    }

    private record SwingAim(String clip, long start, Vec3 point) {
    }

    /**
     * Holds at most one aim per entity id, and the whole map is cleared once it passes 256
     * entries.
     */
    private static final Map<Integer, SwingAim> SWING_AIMS = new ConcurrentHashMap<>();

    /**
     * <p>The point the entity looked at when the swing began, kept for the rest of that swing.</p>
     */
    private static Vec3 swingAim(final LivingEntity entity, ShinsoMoves.Clip clip, final long started, float pt) {
        SwingAim held = SWING_AIMS.get(entity.getId());
        // The point held from the swing's first frame is reused while the start tick and clip name
        // match.
        if (held != null && held.start() == started && held.clip().equals(clip.name())) return held.point();
        Vec3 eye = entity.getEyePosition(pt);
        Vec3 view = entity.getViewVector(pt);
        Vec3 point = eye.add(view.scale(ShinsoCastBlade.aimRange(clip)));
        // The ray runs from the eye along the view for the clip's aim range and stops at the first
        // block collider. Fluids are ignored.
        BlockHitResult hit = entity.level().clip(new ClipContext(
                eye, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (hit.getType() != HitResult.Type.MISS) point = hit.getLocation();
        if (SWING_AIMS.size() > 256) SWING_AIMS.clear();
        SWING_AIMS.put(entity.getId(), new SwingAim(clip.name(), started, point));
        return point;
    }

    /**
     * Any non-player counts as an NPC body, and a player counts only as a client puppet.
     */
    private static boolean npcBody(final LivingEntity entity) {
        if (!(entity instanceof Player)) return true;
        return entity instanceof AbstractClientPlayer player && HumanoidNpcPuppets.isPuppet(player);
    }

    /**
     * <p>Whether the clip started at the given tick is still within its track length plus tail and grace.</p>
     */
    private static boolean playing(final String name, final long start, final double speed, final double now) {
        if (!ShinsoUtils.isClip(name) || now < start) return false;
        ShinsoTracks.Track track = ShinsoTracks.track(name);
        if (track == null) return false;
        // The window is track length + 0.4 tail + 0.25 grace, in seconds. A 1.0 s track at speed 1
        // stays playing for 33 ticks after the start.
        return (now - start) * speed / 20.0 <= track.length() + 0.4 + GRACE;
    }

    /**
     * Null becomes "", and the name is trimmed with a leading "animation." removed.
     */
    private static String clean(final String name) {
        if (name == null) return "";
        String out = name.trim();
        return out.startsWith("animation.") ? out.substring("animation.".length()) : out;
    }
}
