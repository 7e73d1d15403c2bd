package net.mcreator.bleachcraft.client.heilig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * A client-side override of one mob's facing, applied at draw time to its render
 * state. A hold is either fixed (a set yaw and pitch) or tracking (it follows the
 * entity's live rotation), eases in when created and eases out after it ends.
 */
public final class AbilityFacingHold {

    /**
     * Cap on simultaneous holds. When full, expired holds are pruned first and then
     * the hold closest to expiring is evicted to make room.
     */
    static final int MAX_HOLDS = 64;

    /** Blend-out length after a hold ends, in ticks. */
    static final double RELEASE_BLEND_TICKS = 4.0;

    /** Blend-in length for a freshly created hold, in ticks. */
    static final double ENGAGE_BLEND_TICKS = 2.0;

    /**
     * A re-hold within this many degrees of where the hold is drawn eases from there;
     * a larger change snaps to the new rotation.
     */
    static final float SNAP_DEGREES = 45.0F;

    /**
     * Keyed by entity id and only touched on the client thread; no locking is done here.
     */
    private static final Map<Integer, Hold> HOLDS = new HashMap<>();

    /**
     * Entity ids carry no world identity, so the map is dropped whenever the client
     * level changes.
     */
    private static net.minecraft.client.multiplayer.ClientLevel activeLevel;
    private static boolean registered;

    private AbilityFacingHold() {
    }

    /** A requested facing in degrees, with the blend weight toward it. */
    public record Facing(float yaw, float pitch, float weight) {
    }

    /** The displayed facing after {@link #substitute}: absolute body yaw, head yaw relative to it, pitch. */
    public record Pose(float bodyYaw, float headYaw, float pitch) {
    }

    /** Hold {@code entityId} at a fixed facing until {@code untilGameTime}. */
    public static void hold(int entityId, float yawDeg, float pitchDeg, long untilGameTime) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        ensureRegistered();
        ensureLevel(level);
        hold(entityId, yawDeg, pitchDeg, untilGameTime, level.getGameTime());
    }

    /**
     * Hold {@code entityId} on its own live facing until {@code untilGameTime}, seeded
     * from its current head yaw and pitch.
     */
    public static void track(int entityId, long untilGameTime) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        ensureRegistered();
        ensureLevel(level);
        float yaw = 0.0F;
        float pitch = 0.0F;
        // An unknown or non-living entity starts the track at yaw 0 and pitch 0.
        if (level.getEntity(entityId) instanceof LivingEntity living) {
            yaw = living.getYHeadRot();
            pitch = living.getXRot();
        }
        track(entityId, yaw, pitch, untilGameTime, level.getGameTime());
    }

    /** End the hold on {@code entityId} now and start its release blend. */
    public static void release(int entityId) {
        ClientLevel level = Minecraft.getInstance().level;
        // A hold from another level is only removed, with no release blend and no body seeding.
        if (level != null && level == activeLevel) {
            Hold hold = HOLDS.get(entityId);
            if (hold == null) {
                return;
            }
            double now = level.getGameTime();
            release(entityId, now);
            // Seeding after the release makes the body face the held yaw, so the release blend
            // eases from it.
            seedBody(level, entityId, hold, now);
            return;
        }
        // Not in the world the holds belong to: just drop the entry.
        HOLDS.remove(entityId);
    }

    /**
     * Replace the head and body rotations in {@code state} with the blend toward the
     * active hold's facing. Returns whether anything was written.
     */
    public static boolean apply(LivingEntityRenderState state, int entityId, double gameTime) {
        if (state == null || HOLDS.isEmpty()) {
            return false;
        }
        // A tracking hold first picks up the live facing from the state.
        follow(entityId, state.bodyRot + state.yRot, state.xRot, gameTime);
        Facing facing = active(entityId, gameTime);
        if (facing == null) {
            return false;
        }
        Pose pose = substitute(facing, state.bodyRot, state.yRot, state.xRot);
        state.bodyRot = pose.bodyYaw();
        state.yRot = pose.headYaw();
        state.xRot = pose.pitch();
        return true;
    }

    /**
     * Blend the live body yaw, absolute head yaw and pitch toward {@code facing} by its
     * weight. The body is returned absolute and the head relative to the blended body.
     */
    static Pose substitute(Facing facing, float liveBody, float liveHead, float livePitch) {
        float w = Mth.clamp(facing.weight(), 0.0F, 1.0F);
        // wrapDegrees picks the short way round: a body at 170 toward a yaw of -170 turns 20
        // degrees, not 340.
        float body = liveBody + Mth.wrapDegrees(facing.yaw() - liveBody) * w;
        float liveHeadAbs = liveBody + liveHead;
        float headAbs = liveHeadAbs + Mth.wrapDegrees(facing.yaw() - liveHeadAbs) * w;
        float pitch = livePitch + (facing.pitch() - livePitch) * w;
        // The head is re-expressed relative to the blended body, matching how the render state
        // stores it.
        return new Pose(body, Mth.wrapDegrees(headAbs - body), pitch);
    }

    /**
     * Set a fixed hold. Re-placing one for a live id updates it in place: a small change
     * eases from where the hold is currently drawn, while a lapsed hold or a change
     * beyond {@link #SNAP_DEGREES} starts at the new rotation.
     */
    static void hold(int id, float yawDeg, float pitchDeg, long untilGameTime, double now) {
        // Non-finite input is ignored, so an existing hold stays as it was.
        if (!Float.isFinite(yawDeg) || !Float.isFinite(pitchDeg)) {
            return;
        }

        float yaw = Mth.wrapDegrees(yawDeg);
        float pitch = Mth.clamp(pitchDeg, -90.0F, 90.0F);

        Hold previous = HOLDS.get(id);
        if (previous == null) {
            // When full, a new id is admitted only after evictOne frees a slot; a re-hold of a
            // known id never evicts.
            if (HOLDS.size() >= MAX_HOLDS && !evictOne(now)) {
                return;
            }
            HOLDS.put(id, new Hold(yaw, pitch, now));
        } else {
            Facing held = previous.heldAt(now);
            // A hold past its end, or a jump over SNAP_DEGREES on either axis, starts at the new
            // rotation with no ease.
            boolean freshEngage = !previous.holding(now)
                    || Math.abs(Mth.wrapDegrees(yaw - held.yaw())) > SNAP_DEGREES
                    || Math.abs(pitch - held.pitch()) > SNAP_DEGREES;

            previous.fromYaw = freshEngage ? yaw : held.yaw();
            previous.fromPitch = freshEngage ? pitch : held.pitch();
            previous.yaw = yaw;
            previous.pitch = pitch;
            // A re-hold clears any release and lets the body be seeded again when this hold ends.
            previous.releasedAt = Double.NaN;
            previous.seeded = false;
        }

        // A (re-)hold is a fixed facing.
        previous = HOLDS.get(id);
        previous.tracking = false;
        previous.updatedAt = now;
        previous.until = untilGameTime;
    }

    /**
     * Set a tracking hold: {@code yawDeg}/{@code pitchDeg} are only the starting facing,
     * after which {@link #follow} keeps the hold on the entity's live rotation.
     */
    static void track(int id, float yawDeg, float pitchDeg, long untilGameTime, double now) {
        hold(id, yawDeg, pitchDeg, untilGameTime, now);

        Hold hold = HOLDS.get(id);
        if (hold == null) {
            return;
        }
        hold.tracking = true;
        // A tracking hold has no earlier endpoint to ease from.
        hold.fromYaw = hold.yaw;
        hold.fromPitch = hold.pitch;
    }

    /**
     * Carry a tracking hold to the given live facing. A no-op for a fixed hold, for a
     * hold that has ended, and for non-finite rotations.
     */
    static void follow(int entityId, float liveYawDeg, float livePitchDeg, double gameTime) {
        Hold hold = HOLDS.get(entityId);
        if (hold == null || !hold.tracking || !hold.holding(gameTime)) {
            return;
        }
        if (!Float.isFinite(liveYawDeg) || !Float.isFinite(livePitchDeg)) {
            return;
        }

        // Both ends are set so heldAt never eases between two live readings.
        hold.yaw = hold.fromYaw = Mth.wrapDegrees(liveYawDeg);
        hold.pitch = hold.fromPitch = Mth.clamp(livePitchDeg, -90.0F, 90.0F);
    }

    /** Mark a still-active hold as released at {@code gameTime}; the release blend starts then. */
    static void release(int entityId, double gameTime) {
        Hold previous = HOLDS.get(entityId);
        // Releasing an ended or unknown hold does nothing, so an earlier end time is never pushed
        // later.
        if (previous != null && previous.holding(gameTime)) {
            previous.releasedAt = gameTime;
        }
    }

    /** Drop every hold whose release blend has finished. */
    static void prune(double gameTime) {
        HOLDS.values().removeIf(h -> h.gone(gameTime));
    }

    static int size() {
        return HOLDS.size();
    }

    static void clear() {
        HOLDS.clear();
        activeLevel = null;
    }

    /**
     * The facing to draw for {@code entityId} at {@code gameTime}, eased in and out,
     * or {@code null} for an unknown entity or one past its release blend.
     */
    public static Facing active(int entityId, long gameTime) {
        return active(entityId, (double) gameTime);
    }

    public static Facing active(int entityId, double gameTime) {
        Hold hold = HOLDS.get(entityId);
        return hold == null ? null : hold.sample(gameTime);
    }

    /** Whether {@code entityId} has a fixed (non-tracking) hold that is still active. */
    public static boolean fixedHeld(int entityId, double gameTime) {
        Hold hold = HOLDS.get(entityId);
        return hold != null && !hold.tracking && hold.holding(gameTime);
    }

    /** Smoothstep of {@code t} clamped to 0..1. */
    private static double smooth(double t) {
        double x = Math.clamp(t, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    private static boolean evictOne(double now) {
        prune(now);
        // Pruning alone freed a slot, so no active hold was removed.
        if (HOLDS.size() < MAX_HOLDS) {
            return true; // An expiry freed the slot; nothing was torn off early.
        }

        Integer victim = null;
        double sooner = Double.POSITIVE_INFINITY;
        for (Map.Entry<Integer, Hold> e : HOLDS.entrySet()) {
            double end = e.getValue().end();
            // Strict less-than keeps the first of equal ends; holds that never expire have an
            // infinite end and are picked only if all are infinite.
            if (end < sooner) {
                sooner = end;
                victim = e.getKey();
            }
        }
        // Evict the hold closest to expiring so the new one can be admitted.
        if (victim == null) {
            return false;
        }
        HOLDS.remove(victim);
        return true;
    }

    /**
     * Once per hold, set the entity's body yaw to the held yaw so the release blend
     * starts from a body that already faces that way.
     */
    private static void seedBody(net.minecraft.client.multiplayer.ClientLevel level, int entityId, Hold hold, double now) {
        // The seeded flag keeps the body from being reset every tick during the release blend.
        if (hold.seeded) {
            return;
        }
        hold.seeded = true;

        if (!(level.getEntity(entityId) instanceof net.minecraft.world.entity.LivingEntity living)) {
            return;
        }
        float yaw = hold.heldAt(now).yaw();
        // Both current and previous body yaw are set so the interpolated body does not sweep from
        // the old angle.
        living.yBodyRot = yaw;
        living.yBodyRotO = yaw;
    }

    /** Event listeners are added lazily on first use. */
    private static void ensureRegistered() {
        if (registered) {
            return;
        }
        // Set before adding listeners; every caller runs on the client thread, so there is no race
        // here.
        registered = true;

        NeoForge.EVENT_BUS.addListener(AbilityFacingHold::tick);
        NeoForge.EVENT_BUS.addListener(AbilityFacingHold::logout);
        NeoForge.EVENT_BUS.addListener(AbilityFacingHold::entityLeave);
    }

    /**
     * A hold is keyed by entity id, which is not a stable identity across a level change,
     * so every hold is dropped when the level object changes.
     */
    private static void ensureLevel(net.minecraft.client.multiplayer.ClientLevel level) {
        if (level != activeLevel) {
            HOLDS.clear();
            activeLevel = level;
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // No world: none of the stored ids mean anything any more.
            clear();
            return;
        }
        ensureLevel(level);

        if (HOLDS.isEmpty()) {
            return;
        }
        double now = level.getGameTime();

        Iterator<Map.Entry<Integer, Hold>> it = HOLDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Hold> e = it.next();
            Hold hold = e.getValue();
            Entity entity = level.getEntity(e.getKey());
            // Holds whose entity has gone or whose release blend is over are removed here, through
            // the iterator so the loop is not broken.
            if (entity == null || entity.isRemoved() || hold.gone(now)) {
                it.remove();
                continue;
            }
            // Once the hold has ended, seat the body at the held yaw for the release blend.
            if (!hold.holding(now)) {
                seedBody(level, e.getKey(), hold, now);
            }
        }
    }

    /** Nothing here survives leaving the server. */
    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void entityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            HOLDS.remove(event.getEntity().getId());
        }
    }

    /** One hold; updated in place by a re-hold - see {@link #hold}. */
    private static final class Hold {
        final double createdAt;
        double updatedAt;
        long until;
        /** Game time of an explicit release, or {@code NaN} if there was none. */
        double releasedAt = Double.NaN;
        float yaw;
        float pitch;
        float fromYaw;
        float fromPitch;
        boolean seeded;

        /** Whether {@link #follow} keeps this hold on the entity's live facing. */
        boolean tracking;

        Hold(float yaw, float pitch, double now) {
            this.createdAt = now;
            this.fromYaw = yaw;
            this.yaw = yaw;
            this.fromPitch = pitch;
            this.pitch = pitch;
        }

        /**
         * Game time the hold ends: one tick past {@code until}, or earlier if released.
         * An {@code until} of {@code Long.MAX_VALUE - 1} or more never expires.
         */
        double end() {
            // Long.MAX_VALUE - 1 and up counts as forever, so until + 1.0 can never round past the
            // limit.
            double expiry = until >= Long.MAX_VALUE - 1 ? Double.POSITIVE_INFINITY : until + 1.0;
            return Double.isNaN(releasedAt) ? expiry : Math.min(expiry, releasedAt);
        }

        boolean holding(double t) {
            return t < end();
        }

        boolean gone(double t) {
            // A hold ending at 100 is dropped from 104 on, after the four-tick release blend.
            return t >= end() + RELEASE_BLEND_TICKS;
        }

        Facing heldAt(double time) {
            // Ease from the previous rotation to the current one over one tick after
            // the last update.
            float f = (float) Math.clamp(time - updatedAt, 0.0, 1.0);
            return new Facing(fromYaw + Mth.wrapDegrees(yaw - fromYaw) * f, Mth.lerp(f, fromPitch, pitch), 1.0F);
        }

        Facing sample(double time) {
            if (!Double.isFinite(time)) {
                return null;
            }

            double end = end();
            // The facing stays frozen at the end time, so the release blend fades the weight but
            // never moves the angle.
            Facing held = heldAt(Math.min(time, end));

            // Ease in from creation; after the end, ease out over the release blend.
            double engage = smooth((time - createdAt) / ENGAGE_BLEND_TICKS);
            // The minimum keeps a hold released during its engage blend from jumping to a higher
            // weight.
            double weight = time < end ? engage : Math.min(engage, 1.0 - smooth((time - end) / RELEASE_BLEND_TICKS));
            if (time >= end + RELEASE_BLEND_TICKS) {
                return null;
            }
            // At full weight the held facing is returned as is.
            return weight >= 1.0 ? held : new Facing(held.yaw(), held.pitch(), (float) weight);
        }
    }
}
