/*
 * Keeps a targetless mob near its master player, who must be in the same level. Both use checks
 * re-resolve the master and hand ZombieTargeting.follow the current distance with false when
 * starting and true while running, so the decision can depend on whether it is already following.
 * Each tick turns the look toward the master, while pathing or teleporting happens only every
 * tenth tick.
 */
package net.mcreator.bleachcraft.ability.zombie;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * With no target, a zombie piece follows its master in the same level; past
 * {@link #TELEPORT_PAST} it teleports behind the master instead of pathing.
 */
public final class ZombieFollowMasterGoal extends Goal {
    static final double SPEED = 1.2;
    /** Past this distance the piece teleports to the master. */
    static final double TELEPORT_PAST = 32.0;

    private final Mob mob;
    /**
     * Countdown to the next path or teleport decision; start sets 0, so the first tick decrements
     * to -1 and acts at once, then every 10 ticks.
     */
    private int repath;

    public ZombieFollowMasterGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Nullable
    private ServerPlayer master() {
        UUID id = ZombieRoster.masterIdOf(mob);
        if (id == null || !(mob.level() instanceof ServerLevel level)) return null;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
        // A master in another level counts as absent, which ends the goal and makes tick do
        // nothing.
        return p != null && p.level() == mob.level() ? p : null;
    }

    @Override
    public boolean canUse() {
        if (mob.getTarget() != null) return false;
        ServerPlayer m = master();
        return m != null && ZombieTargeting.follow(mob.distanceTo(m), false);
    }

    @Override
    public boolean canContinueToUse() {
        if (mob.getTarget() != null) return false;
        ServerPlayer m = master();
        return m != null && ZombieTargeting.follow(mob.distanceTo(m), true);
    }

    @Override
    public void start() { repath = 0; }

    @Override
    public void tick() {
        ServerPlayer m = master();
        if (m == null) return;
        mob.getLookControl().setLookAt(m, 10.0F, mob.getMaxHeadXRot());
        if (--repath > 0) return;
        repath = 10;
        if (mob.distanceTo(m) > TELEPORT_PAST) {
            // Two blocks behind the master, at the master's height.
            Vec3 back = m.position().add(m.getLookAngle().multiply(-2, 0, -2));
            // Y comes from the master, not the scaled look vector; facing level along +Z puts the
            // mob 2 blocks toward -Z. Stopping navigation drops the stale path.
            mob.teleportTo(back.x, m.getY(), back.z);
            mob.getNavigation().stop();
            return;
        }
        mob.getNavigation().moveTo(m, SPEED);
    }

    @Override
    public void stop() {
        // Clears the path so the mob stops walking once a target appears or following ends.
        mob.getNavigation().stop();
    }
}
