package net.mcreator.bleachcraft.ability.deathdealing;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.flashstep.FlashstepBlitzPath;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Enhanced Hirenkyaku: a short zig-zag of teleports toward a destination, one
 * scheduled hop per point, each landing with an alternating ding and an
 * arrival animation.
 */
public final class EnhancedHirenkyaku {
    /** Seconds between hops. */
    public static final float HOP_SECONDS = 0.05F;
    public static final float AIR_SECONDS = 0.015F;

    /** Blocks of flat travel per hop. */
    private static final double STEP = 3.6;
    private static final int MIN_HOPS = 2;
    private static final int RUN_MAX_HOPS = 4;
    /** Sideways offset of each middle point from the straight line. */
    private static final double SIDE = 1.4;
    private static final int MAX_HOPS = 7;
    private static final String CLIP_FIRST = "deathdealing_hirenkyaku_first_teleport";
    private static final String CLIP_ARRIVE = "deathdealing_hirenkyaku_arrive";
    /** Animation length of the first teleport and the middle arrivals. */
    private static final int CHAIN_TICKS = 4;
    /** Animation length of the final arrival. */
    private static final int LAST_TICKS = 10;

    private EnhancedHirenkyaku() {
    }

    /**
     * Requires both the Deathdealing ability and the Vollstandig flag; missing variables count as
     * not applying.
     */
    public static boolean applies(ServerPlayer player) {
        if (player == null || !GiftBallAbility.hasDeathdealing(player)) return false;
        var vars = net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
        return vars != null && vars.Vollstandig;
    }

    /**
     * The yaw of the held movement keys relative to the look yaw; the look yaw
     * itself when no input is known or no direction is held.
     */
    public static float inputYaw(ServerPlayer player) {
        float look = player.getYRot();
        Input input = player.getLastClientInput();
        if (input == null) return look;
        // Opposing keys cancel: forward plus backward gives f = 0.
        int f = (input.forward() ? 1 : 0) - (input.backward() ? 1 : 0);
        int s = (input.left() ? 1 : 0) - (input.right() ? 1 : 0);
        if (f == 0 && s == 0) return look;
        double up = f, left = s;
        double angle = Math.toRadians(look);
        // Rotates the local input vector by the look yaw; with f = 1 and s = 0 the result equals
        // the look yaw.
        double worldX = -Math.sin(angle) * up + Math.cos(angle) * left;
        double worldZ = Math.cos(angle) * up + Math.sin(angle) * left;
        return (float) Math.toDegrees(Math.atan2(-worldX, worldZ));
    }

    /** Tick, counted from the start, on which the given hop lands. */
    static int landTick(int beat) {
        // With 0.05 s per hop each hop lands one tick after the last: beat 3 lands on tick 3.
        return Math.round(beat * HOP_SECONDS * 20);
    }

    /**
     * Sends the payload and schedules one teleport per zig-zag point toward the
     * destination in the input direction.
     *
     * @param range      how far the destination may lie
     * @param fits       clearance check for candidate points
     * @param beforeMove optional action run once the move is committed
     * @return total chain length in server ticks, or {@code -1} when there is
     *         less than half a block of flat travel
     */
    public static int start(ServerPlayer player, ServerLevel level, Vec3 origin, double range,
                            Predicate<Vec3> fits, Runnable beforeMove) {
        Vec3 site = FlashstepBlitzPath.destination(origin, inputYaw(player), range, fits);
        Vec3 leg = site.subtract(origin);
        // Checked before beforeMove runs, so a too-short move leaves no side effects; this also
        // keeps zigzag() from returning null here.
        if (Math.hypot(leg.x, leg.z) < 0.5) return -1;
        if (beforeMove != null) beforeMove.run();
        List<Vec3> points = zigzag(origin, site, fits);
        float yaw = player.getYRot();
        int tint = AppearanceVariables.get(player).getReiatsuVisualProfile().primaryColor().rgb();
        // The start tick lets clients line the trail up with the scheduled hops.
        long origin0 = level.getGameTime();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new EnhancedHirenkyakuPayload(player.getId(), origin0, yaw, points, tint));
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, CLIP_FIRST, CHAIN_TICKS, false, 1.0F);
        player.fallDistance = 0;
        DeathdealingSounds.play(level, player, origin, DeathdealingSounds.HIRENKYAKU_START,
                1.0F, 1.0F);
        // The origin plays take 0; scheduled hops start at 1, so the dings alternate across the
        // whole chain.
        playDing(level, player, origin, 0);
        for (int i = 1; i < points.size(); i++) {
            int idx = i;
            boolean last = i == points.size() - 1;
            KendoScheduler.runLater(level, landTick(i),
                    () -> hop(player, level, points.get(idx), idx, last));
        }
        // Two ticks of slack past the last landing; for 4 hops this gives 4 + 2 = 6.
        return landTick(points.size() - 1) + 2;
    }

    /**
     * Splits the flat travel into 2-4 hops. Each middle point is pushed
     * {@link #SIDE} blocks to alternating sides of the straight line; when that
     * doesn't fit, half the offset is tried, then the point on the line itself.
     * The last point is exactly {@code site}. Null when the flat travel is under
     * half a block.
     */
    static List<Vec3> zigzag(Vec3 origin, Vec3 site, Predicate<Vec3> fits) {
        Vec3 leg = site.subtract(origin);
        double distance = Math.hypot(leg.x, leg.z);
        if (distance < 0.5) return null;
        // For example 10 blocks / 3.6 rounds to 3 hops; anything past 12.6 blocks is capped at 4.
        int hops = Math.clamp(Math.round(distance / STEP),
                MIN_HOPS,
                Math.min(RUN_MAX_HOPS, MAX_HOPS));
        // Unit normal to the straight line in the horizontal plane.
        double nx = leg.z / distance, nz = -leg.x / distance;
        List<Vec3> path = new ArrayList<>(hops + 1);
        path.add(origin);
        for (int h = 1; h < hops; h++) {
            Vec3 base = origin.add(leg.scale((double) h / hops));
            double side = (h % 2 == 1) ? SIDE : -SIDE;
            Vec3 point = base.add(nx * side, 0, nz * side);
            // Fallback to half offset, then to the straight line, which is used even if it does
            // not fit either.
            if (!fits.test(point)) {
                point = base.add(nx * side * 0.5, 0, nz * side * 0.5);
                if (!fits.test(point)) point = base;
            }
            path.add(point);
        }
        // The destination is added untested; start() takes it from FlashstepBlitzPath with the
        // same fits check.
        path.add(site);
        return path;
    }

    /**
     * The NPC variant: same zig-zag, payload, sounds and arrival animations,
     * but the caster is not moved here. False when the caster is no NPC caster,
     * an end is missing, or there is too little flat travel.
     */
    public static boolean npcRun(LivingEntity caster, Vec3 from, Vec3 to) {
        if (!GintoServer.npcCaster(caster) || from == null || to == null) return false;
        // The cast is sound because npcRun is reached only after npcCaster() succeeds, as use()
        // checks that first.
        ServerLevel level = (ServerLevel) caster.level();
        EntityDimensions size = caster.getDimensions(caster.getPose());
        // Clearance uses the caster's current pose box at each point.
        List<Vec3> points = zigzag(from, to, p -> level.noCollision(caster, size.makeBoundingBox(p)));
        if (points == null) return false;
        long origin0 = level.getGameTime();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new EnhancedHirenkyakuPayload(caster.getId(), origin0, caster.getYRot(), points, 0));
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, CLIP_FIRST, CHAIN_TICKS, false, 1.0F);
        DeathdealingSounds.play(level, null, from, DeathdealingSounds.HIRENKYAKU_START, 1.0F, 1.0F);
        DeathdealingSounds.play(level, null, from, DeathdealingSounds.ding(0), 1.0F, dingPitch(0));
        for (int i = 1; i < points.size(); i++) {
            int idx = i;
            Vec3 at = points.get(i);
            boolean last = i == points.size() - 1;
            KendoScheduler.runLater(level, landTick(i), () -> {
                // Dead, removed or moved casters skip the remaining cues, though tasks already
                // scheduled still fire.
                if (!caster.isAlive() || caster.isRemoved() || caster.level() != level) return;
                DeathdealingSounds.play(level, null, at, DeathdealingSounds.ding(idx), 1.0F, dingPitch(idx));
                BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, CLIP_ARRIVE,
                        last ? LAST_TICKS : CHAIN_TICKS, false, 1.0F);
            });
        }
        return true;
    }

    /** One scheduled hop: teleports the player keeping their look, drops the
     *  vertical velocity, clears fall distance and plays the arrival cue. */
    private static void hop(ServerPlayer player, ServerLevel level, Vec3 to, int index, boolean last) {
        // Each hop re-validates the player, since they may die, switch dimension or spectate
        // between hops.
        if (player == null || !player.isAlive() || player.isSpectator()
                || player.level() != level || player.isRemoved()) return;
        player.teleportTo(level, to.x, to.y, to.z, Set.of(), player.getYRot(), player.getXRot(), false);
        // Keeps horizontal momentum but zeroes vertical, so hops don't build falling speed.
        player.setDeltaMovement(player.getDeltaMovement().multiply(1, 0, 1));
        // Forces a velocity sync so the client sees the changed motion.
        player.hurtMarked = true;
        player.fallDistance = 0;
        playDing(level, player, to, index);
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, CLIP_ARRIVE,
                last ? LAST_TICKS : CHAIN_TICKS, false, 1.0F);
    }

    private static void playDing(ServerLevel level, ServerPlayer player, Vec3 at, int index) {
        DeathdealingSounds.play(level, player, at, DeathdealingSounds.ding(index),
                1.0F, dingPitch(index));
    }

    /** Ding pitch: a configured base raised by a configured step per hop. */
    static float dingPitch(int index) {
        // With defaults hop 4 plays at 1.0 + 0.005 × 4 = 1.02.
        return DeathdealingLayout.num("HIRENKYAKU_DING", "base", 1.0F)
                + DeathdealingLayout.num("HIRENKYAKU_DING", "step", 0.005F) * index;
    }

}
