// Stand-in for the host (net.minecraft.world.entity.ai.navigation): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

/**
 * Where a mob is heading. The stand-in searches no paths: a path is the single node at the target, and
 * following it hands the next node to the mob's move control.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected int tick;
    protected long timeLastRecompute;
    protected boolean hasDelayedRecomputation;
    protected float maxDistanceToWaypoint = 0.5F;
    protected NodeEvaluator nodeEvaluator;
    private float maxVisitedNodesMultiplier = 1.0F;
    private BlockPos targetPos;
    private final PathFinder pathFinder;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        // The node limit is fixed at 16 here; the game scales it by the mob's follow range.
        this.pathFinder = createPathFinder(16);
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    /**
     * Has no effect here, since no search runs.
     */
    public void setMaxVisitedNodesMultiplier(float multiplier) { this.maxVisitedNodesMultiplier = multiplier; }
    public void resetMaxVisitedNodesMultiplier() { this.maxVisitedNodesMultiplier = 1.0F; }
    public BlockPos getTargetPos() { return targetPos; }

    public Path createPath(BlockPos target, int accuracy) {
        if (target == null) return null;
        if (path != null && !path.isDone() && target.equals(targetPos)) return path;
        this.targetPos = target;
        return new Path(List.of(new Node(target.getX(), target.getY(), target.getZ())), target, true);
    }
    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }
    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }
    public boolean moveTo(Entity entity, double speed) { return moveTo(createPath(entity, 1), speed); }
    public boolean moveTo(Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        return true;
    }

    public Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    /**
     * Always false here; the game reports a mob whose path made no headway.
     */
    public boolean isStuck() { return false; }
    public void stop() { this.path = null; }
    protected boolean canUpdatePath() { return true; }
    protected Vec3 getTempMobPos() { return mob.position(); }

    public void recomputePath() {
        if (targetPos != null && level.getGameTime() - timeLastRecompute > 20) {
            this.path = null;
            this.path = createPath(targetPos, 1);
            this.timeLastRecompute = level.getGameTime();
            this.hasDelayedRecomputation = false;
        } else {
            this.hasDelayedRecomputation = true;
        }
    }

    public void tick() {
        tick++;
        if (hasDelayedRecomputation) recomputePath();
        if (isDone()) return;
        followThePath();
        if (!isDone()) {
            Vec3 next = path.getNextEntityPos(mob);
            mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
        }
    }

    /** Passes the next node once the mob is within reach of it. */
    protected void followThePath() {
        Vec3 at = getTempMobPos();
        Vec3 next = path.getNextEntityPos(mob);
        double dx = Math.abs(mob.getX() - next.x);
        double dz = Math.abs(mob.getZ() - next.z);
        if (dx < maxDistanceToWaypoint && dz < maxDistanceToWaypoint && Math.abs(at.y - next.y) < 1.0) path.advance();
        doStuckDetection(at);
    }

    /**
     * Empty here; the game drops or times out a path the mob makes no progress on.
     */
    protected void doStuckDetection(Vec3 at) {}
}
