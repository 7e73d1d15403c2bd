/*
 * Tracks one flying attack as a phase machine and supplies the collision tests that decide whether
 * a takeoff, corridor or dive path is open. An instance holds the current Phase, the tick the
 * flight began, the tick the current phase began, the retreat and landing points, an optional dive
 * plan and the armor damage taken. Callers drive it with start or requestBreakout, then enter or
 * dive as the flight moves on, and reset once grounded. The static checks sample BawaPose regions
 * along a path and pass each sample to clearRegions, which logs the first obstruction through
 * CombatTactics.audit. In breakout mode the launch checks only require loaded space inside the
 * border, so the body may pass through blocks.
 */
package net.mcreator.bleachcraft.entity.bawa;

import java.util.List;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatGroundNavigation;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.entity.hollow.combat.SweptContact;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BawaCombatFlight {
    public static final int COOLDOWN = 200;
    /**
     * Normal flights last 180 - 80 = 100 ticks; expired switches to the full 180 only when
     * extendedFlight is set.
     */
    public static final int MAX_AIR_TICKS = BawaCombatTuning.MAX_FLIGHT_TICKS - 80;
    public static final int TELEGRAPH_TICKS = 20;
    public static final int DIVE_TICKS = 10;
    public static final int RECOVERY = 30;

    public enum Phase {
        GROUNDED, TAKEOFF, RETREAT, TELEGRAPH, DIVE, LAND, WAITING, RECOVERY, LIFT
    }

    /**
     * GROUNDED means no flight in progress, and active() is false only in this phase.
     */
    private Phase phase = Phase.GROUNDED;
    /**
     * Starting tick of the flight window, read by expired; phaseStart below is reset by every
     * enter call and feeds elapsed, divePosition and divePitch.
     */
    private long started;
    private long phaseStart;
    private Vec3 retreat = Vec3.ZERO;
    private Vec3 landing = Vec3.ZERO;
    private Vec3 diveStart = Vec3.ZERO;
    /**
     * Summed by damage and cleared by start, both dive overloads and reset.
     */
    private double armorDamage;
    private boolean breakout;
    private boolean extendedFlight;
    /**
     * Copied from breakout in start, so requestBreakout must come first for a breakout takeoff to
     * pass through blocks; cleared by finishLaunchPhasing, removeProtection and reset.
     */
    private boolean launchPhasing;
    /**
     * Curved dive plan; null selects the straight DIVE_TICKS lerp in divePosition and divePitch.
     */
    private BawaDive dive;

    public Phase phase() {
        return this.phase;
    }

    public boolean active() {
        return this.phase != Phase.GROUNDED;
    }

    public long elapsed(long time) {
        return time - this.phaseStart;
    }

    /**
     * Measured from started rather than phaseStart, so entering new phases does not extend the
     * limit.
     */
    public boolean expired(long time) {
        return time - this.started >= (this.extendedFlight ? BawaCombatTuning.MAX_FLIGHT_TICKS : MAX_AIR_TICKS);
    }

    public boolean breakout() {
        return this.breakout;
    }

    public boolean phasesLaunchBlocks() {
        return this.breakout && this.launchPhasing && (this.phase == Phase.LIFT || this.phase == Phase.TAKEOFF || this.phase == Phase.RETREAT);
    }

    public void finishLaunchPhasing() {
        this.launchPhasing = false;
    }

    /**
     * With breakout set, protection covers waiting, lift, takeoff, retreat, telegraph and the
     * first HEADBUTT_RECOIL_TICKS + 6 = 12 ticks of a dive; the && in the dive term binds before
     * the ||s. Without breakout the result is false.
     */
    public boolean protectedPhase(long time) {
        return this.breakout && (this.phase == Phase.WAITING || this.phase == Phase.LIFT || this.phase == Phase.TAKEOFF || this.phase == Phase.RETREAT || this.phase == Phase.TELEGRAPH || this.phase == Phase.DIVE && this.elapsed(time) <= BawaCombatTuning.HEADBUTT_RECOIL_TICKS + 6L);
    }

    /**
     * Enters WAITING with the longer limit and restarts the flight clock; a following start call
     * restarts it again and copies breakout into launchPhasing.
     */
    public void requestBreakout(long time) {
        this.extendedFlight = true;
        this.breakout = true;
        this.started = time;
        this.enter(Phase.WAITING, time);
    }

    public void removeProtection() {
        this.breakout = false;
        this.launchPhasing = false;
    }

    public Vec3 retreat() {
        return this.retreat;
    }

    public Vec3 landing() {
        return this.landing;
    }

    /**
     * Clears armor damage but keeps the breakout and extendedFlight flags, so a breakout requested
     * before takeoff stays in force.
     */
    public void start(long time, Vec3 retreatTarget, Vec3 target) {
        this.started = time;
        this.retreat = retreatTarget;
        this.landing = target;
        this.armorDamage = 0.0;
        this.launchPhasing = this.breakout;
        this.enter(Phase.TAKEOFF, time);
    }

    public void enter(Phase next, long time) {
        this.phase = next;
        this.phaseStart = time;
    }

    public void dive(long time, Vec3 start, Vec3 target) {
        this.dive = null;
        this.diveStart = start;
        this.landing = target;
        this.armorDamage = 0.0;
        this.enter(Phase.DIVE, time);
    }

    /**
     * The straight overload sets dive to null, so the plan has to be stored after that call, not
     * before.
     */
    public void dive(long time, BawaDive plan) {
        this.dive(time, plan.start(), plan.ground());
        this.dive = plan;
    }

    /**
     * Straight dives move linearly from diveStart to landing over DIVE_TICKS: 5 ticks in gives the
     * midpoint, and the clamp holds the landing point from tick 10 on.
     */
    public Vec3 divePosition(long time) {
        if (this.dive == null) {
            return this.diveStart.lerp(this.landing, Math.clamp(this.elapsed(time) / (double) DIVE_TICKS, 0.0, 1.0));
        }
        return this.dive.position(this.elapsed(time));
    }

    public float divePitch(long time) {
        // Straight dives pitch from 8 down to 0 over DIVE_TICKS, e.g. 4.0 at tick 5, and stay at 0
        // afterwards.
        return this.dive == null ? (float) Math.max(0.0, 8.0 * (1.0 - this.elapsed(time) / (double) DIVE_TICKS)) : this.dive.pitch(this.elapsed(time));
    }

    /**
     * Negative amounts count as zero; returns true once the total since the last start, dive or
     * reset reaches 12, e.g. after hits of 5, 4 and 3.
     */
    public boolean damage(double amount) {
        this.armorDamage += Math.max(0.0, amount);
        return this.armorDamage >= 12.0;
    }

    /**
     * Leaves retreat, landing and the tick fields as they are; the next start or dive overwrites
     * them.
     */
    public void reset() {
        this.phase = Phase.GROUNDED;
        this.dive = null;
        this.armorDamage = 0.0;
        this.launchPhasing = false;
        this.extendedFlight = false;
        this.breakout = false;
    }

    /**
     * Checks only that the moved body and each target region lie inside the height limits, the
     * world border and loaded chunks, and that the root block is entity-ticking; blocks are not
     * tested, which lets breakout paths go through terrain.
     */
    public static boolean launchBounds(ServerLevel level, BawaBawaEntity bawa, List<BawaBox> target, Vec3 root) {
        AABB body = bawa.getBoundingBox().move(root.subtract(bawa.position()));
        if (!ready(level, body) || !level.isPositionEntityTicking(BlockPos.containing(root))) {
            return false;
        }
        for (var obb : target) {
            if (!ready(level, obb.bounds())) {
                return false;
            }
        }
        return true;
    }

    public static boolean diveClear(ServerLevel level, BawaBawaEntity bawa, BawaDive dive) {
        // Samples 101 points a quarter game tick apart, covering 25 ticks (1.25 s) of the
        // headbutt_from_fly clip; the start pose is fully replaced by the clip after 0.15 s, game
        // tick 3. Every sample must clear, with ground tolerated up to one step above the dive's
        // ground point.
        var pose = bawa.animationPose(0.0F);
        for (int tick = 0; tick <= 100; tick++) {
            double game = tick / 4.0;
            double seconds = game / 20.0;
            var animation = BawaPose.INSTANCE.sample("headbutt_from_fly", seconds);
            var blended = BawaPose.INSTANCE.blend(pose, animation, Math.min(1.0, seconds / 0.15));
            var regions = BawaPose.INSTANCE.worldRegions(blended, dive.position(game), new BawaPose.Orientation(dive.yaw(), dive.pitch(game), 0.0F));
            if (!clearRegions(level, bawa, regions, dive.position(game), dive.ground().y + bawa.maxUpStep(), null)) {
                return false;
            }
        }
        return true;
    }

    public static boolean supported(ServerLevel level, BawaBawaEntity bawa, Vec3 root) {
        var ground = CombatGroundNavigation.groundPosition(bawa, root);
        // Supported means ground is found within 0.2 blocks of the root's height, above or below.
        return ground != null && Math.abs(ground.y - root.y) < 0.2;
    }

    public static boolean clear(ServerLevel level, BawaBawaEntity bawa, String name, double time, Vec3 root, BawaPose.Orientation orientation) {
        // Only a supported root tolerates ground up to one step height; an airborne root gets
        // negative infinity, so no ground is tolerated.
        double ground = supported(level, bawa, root) ? root.y + bawa.maxUpStep() : Double.NEGATIVE_INFINITY;
        return clear(level, bawa, name, time, root, orientation, ground);
    }

    public static boolean clear(ServerLevel level, BawaBawaEntity bawa, String name, double time, Vec3 root, BawaPose.Orientation orientation, double ground) {
        var regions = BawaPose.INSTANCE.worldRegions(name, time, root, orientation);
        return clearRegions(level, bawa, regions, root, ground, null);
    }

    public static boolean clearRegions(ServerLevel level, BawaBawaEntity bawa, List<BawaBox> regions, Vec3 root, double ground, List<BawaBox> previous) {
        return clearRegions(level, bawa, regions, root, ground, previous, null);
    }

    public static boolean clearRegions(ServerLevel level, BawaBawaEntity bawa, List<BawaBox> regions, Vec3 root, double ground, List<BawaBox> previous, List<BawaBox> embeddedSource) {
        // The body box is moved to root and shrunk by 0.025 so faces that merely touch blocks
        // don't count as collisions.
        var body = bawa.getBoundingBox().move(root.subtract(bawa.position())).deflate(0.025);
        if (!ready(level, body) || !level.isPositionEntityTicking(BlockPos.containing(root)) || !level.noCollision(bawa, body) || level.containsAnyLiquid(body)) {
            CombatTactics.audit(bawa, "flight_path", "root clearance failed at " + root);
            return false;
        }
        // regions, previous and embeddedSource are read by the same index, so the lists must have
        // the same length and order.
        for (int index = 0; index < regions.size(); index++) {
            var region = regions.get(index);
            var bounds = region.bounds().deflate(0.025);
            if (!ready(level, bounds)) {
                CombatTactics.audit(bawa, "flight_path", region.name() + " outside loaded bounds or in liquid: " + bounds);
                return false;
            }
            // A region whose surroundings, padded by one block, lie in all-air sections cannot hit
            // anything and skips the block scan.
            if (emptySections(level, bounds.inflate(1.0))) {
                continue;
            }
            if (level.containsAnyLiquid(bounds)) {
                return false;
            }
            // getBlockCollisions works on the axis-aligned bounds; region.intersects below then
            // tolerates obstacles that miss the region box itself.
            for (var shape : level.getBlockCollisions(bawa, bounds)) {
                for (var obstacle : shape.toAabbs()) {
                    // Ground below the plane, blocks the body started inside, and blocks being moved away from are tolerated
                    if (obstacle.maxY <= ground + 0.025 || !region.intersects(obstacle.deflate(0.025)) || embeddedSource != null && embeddedGround(level, embeddedSource.get(index).bounds(), obstacle, bawa.maxUpStep()) || previous != null && previous.get(index).intersects(obstacle) && separating(previous.get(index).bounds(), region.bounds(), obstacle)) {
                        continue;
                    }
                    // Any other obstacle fails the whole check at once, so only the first one
                    // found is logged.
                    CombatTactics.audit(bawa, "flight_path", region.name() + " obstructed at " + obstacle + " root=" + root + " box=" + region.bounds());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Accepts an obstacle as ground the source region was already buried in: it must overlap the
     * source horizontally and rise above the source top plus step, and the block column at the
     * centre of that overlap must be solid and fluid-free from the source bottom to the obstacle
     * top. Example: source minY 64.3 and obstacle maxY 70.0 check y 64 through 69; the 1e-6 keeps
     * an exact top of 70 from adding block 70.
     */
    private static boolean embeddedGround(ServerLevel level, AABB source, AABB obstacle, double step) {
        if (obstacle.maxY <= source.maxY + step || obstacle.maxX <= source.minX || obstacle.minX >= source.maxX
                || obstacle.maxZ <= source.minZ || obstacle.minZ >= source.maxZ) {
            return false;
        }
        int x = (int) Math.floor((Math.max(source.minX, obstacle.minX) + Math.min(source.maxX, obstacle.maxX)) * 0.5);
        int z = (int) Math.floor((Math.max(source.minZ, obstacle.minZ) + Math.min(source.maxZ, obstacle.maxZ)) * 0.5);
        int from = (int) Math.floor(source.minY);
        int to = (int) Math.floor(obstacle.maxY - 1.0e-6);
        // Columns taller than 17 blocks are refused rather than scanned.
        if (to - from > 16) {
            return false;
        }
        for (int y = from; y <= to; y++) {
            var position = new BlockPos(x, y, z);
            var state = level.getBlockState(position);
            if (!state.getFluidState().isEmpty() || state.getCollisionShape(level, position).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the obstacle's overlap volume did not grow from before to after, e.g. 0.5 down to
     * 0.3, with 1e-8 slack for rounding.
     */
    public static boolean separating(AABB before, AABB after, AABB obstacle) {
        return overlap(after, obstacle) <= overlap(before, obstacle) + 1.0e-8;
    }

    /**
     * Product of the three per-axis overlaps, each clamped at zero, so boxes apart on any axis
     * give 0.
     */
    private static double overlap(AABB left, AABB right) {
        return Math.max(0.0, Math.min(left.maxX, right.maxX) - Math.max(left.minX, right.minX))
                * Math.max(0.0, Math.min(left.maxY, right.maxY) - Math.max(left.minY, right.minY))
                * Math.max(0.0, Math.min(left.maxZ, right.maxZ) - Math.max(left.minZ, right.minZ));
    }

    public static boolean takeoffClear(ServerLevel level, BawaBawaEntity bawa, Vec3 retreatTarget, String retreatClip, BawaPose.Orientation direction) {
        return takeoffClear(level, bawa, retreatTarget, retreatClip, direction, false);
    }

    /**
     * Raises the held pose straight up by LIFT_HEIGHT in 48 steps of 0.25 blocks, then moves to
     * retreatTarget in 48 more while the pose blends into retreatClip over 0.15 s, clip time
     * reaching 48 / 40 = 1.2 s. Both loops start at index 1 because the body already stands at the
     * start. previous carries across both loops, so separating compares each sample with the one
     * before it.
     */
    public static boolean takeoffClear(ServerLevel level, BawaBawaEntity bawa, Vec3 retreatTarget, String retreatClip, BawaPose.Orientation direction, boolean breakout) {
        var start = bawa.position();
        // The starting hitboxes are the embedded source for the lift loop only; the retreat loop
        // does not pass them.
        var previous = bawa.hitboxes(0.0F);
        var takeoffSource = previous;
        var pose = bawa.animationPose(0.0F);
        var high = start.add(0.0, BawaCombatTuning.LIFT_HEIGHT, 0.0);
        for (int index = 1; index <= 48; index++) {
            var root = start.lerp(high, index / 48.0);
            var target = BawaPose.INSTANCE.worldRegions(pose, root, direction);
            if (breakout ? !launchBounds(level, bawa, target, root) : !clearRegions(level, bawa, target, root, start.y + bawa.maxUpStep(), previous, takeoffSource)) {
                return false;
            }
            previous = target;
        }
        for (int index = 1; index <= 48; index++) {
            double time = index / 40.0;
            var root = high.lerp(retreatTarget, index / 48.0);
            var target = BawaPose.INSTANCE.sample(retreatClip, time);
            var blended = BawaPose.INSTANCE.blend(pose, target, Math.min(1.0, time / 0.15));
            var bounds = BawaPose.INSTANCE.worldRegions(blended, root, direction);
            if (breakout ? !launchBounds(level, bawa, bounds, root) : !clearRegions(level, bawa, bounds, root, start.y + bawa.maxUpStep(), previous)) {
                return false;
            }
            previous = bounds;
        }
        return true;
    }

    public static boolean breakoutCorridor(ServerLevel level, BawaBawaEntity bawa, Vec3 start, Vec3 end, BawaPose.Orientation direction) {
        // Samples about every half block: a 10-block path gives 20 steps and 21 samples; paths
        // needing more than 256 steps, over 128 blocks, are refused.
        int steps = Math.max(1, (int) Math.ceil(start.distanceTo(end) * 2.0));
        if (steps > 256) {
            return false;
        }
        // Blocks may be passed through until the path first comes clear; after that it must stay clear
        boolean launching = true;
        for (int index = 0; index <= steps; index++) {
            double fraction = (double) index / steps;
            var root = start.lerp(end, fraction);
            var target = BawaPose.INSTANCE.worldRegions("fly", fraction * 2.4, root, direction);
            boolean clear = clearRegions(level, bawa, target, root, Double.NEGATIVE_INFINITY, null);
            if (launching && clear) {
                launching = false;
            }
            if (launching ? !launchBounds(level, bawa, target, root) : !clear) {
                return false;
            }
        }
        // Fails if no sample ever came clear; otherwise every sample after the first clear one,
        // the last included, was clear too.
        return !launching;
    }

    public static boolean corridor(ServerLevel level, BawaBawaEntity bawa, Vec3 start, Vec3 end, BawaPose.Orientation direction) {
        // The max(1, steps) guards below keep a zero-length path from producing a 0/0 fraction, so
        // its single point is checked twice.
        int steps = (int) Math.ceil(start.distanceTo(end) * 2.0);
        if (steps > 256) {
            return false;
        }
        // Ground tolerance comes from the start if it is supported, else from the end, else there
        // is none.
        double ground = supported(level, bawa, start) ? start.y + bawa.maxUpStep() : supported(level, bawa, end) ? end.y + bawa.maxUpStep() : Double.NEGATIVE_INFINITY;
        for (int index = 0; index <= Math.max(1, steps); index++) {
            double fraction = (double) index / Math.max(1, steps);
            // The fly clip time runs from 0 to 2.4 along the path whatever its length.
            if (!clear(level, bawa, "fly", fraction * 2.4, start.lerp(end, fraction), direction, ground)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Also fails when any chunk the box touches is not loaded, since getChunkNow returns null for
     * those without loading them.
     */
    private static boolean ready(ServerLevel level, AABB box) {
        if (box.minY < level.getMinY() || box.maxY > level.getMaxY() || !level.getWorldBorder().isWithinBounds(box)) {
            return false;
        }
        // Flooring before >> 4 maps negative coordinates to the right chunk: -0.5 floors to -1,
        // giving chunk -1.
        for (int x = (int) Math.floor(box.minX) >> 4; x <= (int) Math.floor(box.maxX) >> 4; x++) {
            for (int z = (int) Math.floor(box.minZ) >> 4; z <= (int) Math.floor(box.maxZ) >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true only if every section in the range in every chunk holds only air; an unloaded
     * chunk or an index outside the section array counts as not empty, sending the caller to the
     * full scan.
     */
    private static boolean emptySections(ServerLevel level, AABB box) {
        int startY = level.getSectionIndex((int) Math.floor(box.minY));
        int endY = level.getSectionIndex((int) Math.floor(box.maxY));
        for (int x = (int) Math.floor(box.minX) >> 4; x <= (int) Math.floor(box.maxX) >> 4; x++) {
            for (int z = (int) Math.floor(box.minZ) >> 4; z <= (int) Math.floor(box.maxZ) >> 4; z++) {
                var chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) {
                    return false;
                }
                var sections = chunk.getSections();
                for (int y = startY; y <= endY; y++) {
                    if (y < 0 || y >= sections.length || !sections[y].hasOnlyAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Tests the head's movement from the before box to the current box against the hitbox through
     * SweptContact.
     */
    public static boolean sweptHead(BawaBox before, BawaBox current, AABB hitbox) {
        return SweptContact.intersects(before, current, hitbox);
    }
}
