/*
 * Remembers, per holder entity id, where a held blade's base and tip were last drawn, stored as
 * offsets from the holder's interpolated feet turned into the holder's body-yaw frame, so the line
 * can be rebuilt after the holder moves or turns. want opens a window up to a game tick, and
 * measure records only inside that window. measured returns the line for at most FRESH_TICKS after
 * its stamp, and wanted expires both the window and the stored line once game time passes it. Both
 * maps are concurrent.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Tracks the rendered blade's base and tip relative to the holder's body. */
public final class HeldBladeLine {
    /**
     * A line stamped at 100.5 is still returned at 103.5 but not at 103.6.
     */
    static final double FRESH_TICKS = 3.0;

    private static final Map<Integer, Double> WANTED = new ConcurrentHashMap<>();
    private static final Map<Integer, Line> LINES = new ConcurrentHashMap<>();

    private HeldBladeLine() {}

    /**
     * Merging with max means a shorter request never cuts an existing longer window.
     */
    public static void want(int holder, double keepUntilTick) {
        WANTED.merge(holder, keepUntilTick, Math::max);
    }

    public static boolean wanted(int holder) {
        Double until = WANTED.get(holder);
        ClientLevel level = Minecraft.getInstance().level;
        if (until == null || level == null) return false;
        // Expiry happens only here, when a caller checks; measure and measured never remove
        // entries.
        if (level.getGameTime() > until) {
            WANTED.remove(holder);
            LINES.remove(holder);
            return false;
        }
        return true;
    }

    /** Stores endpoints as offsets from the holder's feet, rotated into the holder's body yaw. */
    public static void measure(int holder, Vec3 base, Vec3 tip) {
        Minecraft mc = Minecraft.getInstance();
        // Holders never passed to want are not recorded.
        if (mc.level == null || base == null || tip == null || !WANTED.containsKey(holder)) return;
        Entity entity = mc.level.getEntity(holder);
        if (entity == null) return;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 anchor = entity.getPosition(partial);
        float yaw = bodyYaw(entity, partial);
        // The stamp adds the partial tick, so freshness in measured is counted in fractional
        // ticks.
        LINES.put(holder, new Line(
                toLocal(base.subtract(anchor), yaw),
                toLocal(tip.subtract(anchor), yaw),
                mc.level.getGameTime() + partial));
    }

    /** Returns the last measured endpoints while they are still fresh, otherwise null. */
    public static Measured measured(Entity holder, float partial) {
        Line line = holder == null ? null : LINES.get(holder.getId());
        ClientLevel level = Minecraft.getInstance().level;
        if (line == null || level == null) return null;
        double now = level.getGameTime() + partial;
        if (now - line.tick > FRESH_TICKS) return null;
        return new Measured(line.base, line.tip, line.tick);
    }

    /** Holder body anchor: interpolated position and body yaw. */
    public static Body body(Entity holder, float partial) {
        return new Body(holder.getPosition(partial), bodyYaw(holder, partial));
    }

    public record Body(Vec3 feet, float yaw) {
        public Vec3 toLocal(Vec3 world) {
            return HeldBladeLine.toLocal(world.subtract(feet), yaw);
        }

        public Vec3 toWorld(Vec3 localOffset) {
            return feet.add(HeldBladeLine.toWorld(localOffset, yaw));
        }
    }

    public record Measured(Vec3 base, Vec3 tip, double stamp) {}
    private record Line(Vec3 base, Vec3 tip, double tick) {}

    static void clear() {
        WANTED.clear();
        LINES.clear();
    }

    private static float bodyYaw(Entity holder, float partial) {
        // Living entities use their body rotation, interpolated with wrap-around by rotLerp; other
        // entities fall back to their own yaw.
        return holder instanceof LivingEntity living
                ? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot)
                : holder.getYRot(partial);
    }

    /**
     * toLocal and toWorld rotate about Y by opposite angles, so each undoes the other.
     */
    private static Vec3 toLocal(Vec3 world, float bodyYaw) {
        return world.yRot((float) Math.toRadians(bodyYaw));
    }

    private static Vec3 toWorld(Vec3 local, float bodyYaw) {
        return local.yRot((float) -Math.toRadians(bodyYaw));
    }
}
