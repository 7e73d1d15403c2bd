package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactService;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.combat.terrain.DestructionProfile;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Letzt Stil: a timed mode paid from the mode meter. While active, the caster
 * may fire one arrow per mode that sweeps a trench along its line and
 * detonates on first contact or at full range. With terrain destruction on,
 * absorbable blocks around the caster are torn on a schedule.
 */
public final class GintoLetztStil {

    static final String CAST_CLIP = "ginto_letzt_stil_cast";
    // Bow-draw clips: charge, release, and the return to idle.
    static final String CHARGE_CLIP = "ginto_letzt_stil_charge";
    static final String RELEASE_CLIP = "ginto_letzt_stil_release";
    static final String END_CLIP = "ginto_letzt_stil_end";
    static final String ROOT_SOURCE = "quincy_letzt_stil";
    public static final String ACTIVE_FLAG = "bc_letzt_stil_active";
    // Clip plays sent with the END cue.
    public static final int END_CLIP_PLAYS = 1;
    public static final int BLAST_TRENCH_FROM = 2;
    // Blocks the mode may absorb; the set is left to data through the tag.
    public static final TagKey<Block> ABSORBABLE = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("bleachcraft", "letzt_stil_absorbable"));

    static final String SKILL = "letzt_stil";
    // Mode length for NPC casters, in seconds.
    public static final double NPC_END = 180.65;
    // Damage multiplier applied to the NPC arrow.
    public static final double NPC_ARROW_DAMAGE = 0.55;

    private static final Map<UUID, Mode> ACTIVE = new ConcurrentHashMap<>();

    private GintoLetztStil() {
    }

    /** Enters the mode; while it is active, the same input recasts the arrow
     *  instead of ending the mode. */
    public static boolean tryUse(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        Mode mode = ACTIVE.get(player.getUUID());
        if (mode != null) {
            return recast(player, level, mode, null);
        }
        return activate(player, level);
    }

    public static boolean isActive(Entity entity) {
        // Client-side entities always read as inactive, since the map is only filled on the
        // server.
        return entity instanceof LivingEntity living && !living.level().isClientSide() && ACTIVE.containsKey(living.getUUID());
    }

    /** Post-cast buffs (doubled arrow damage, adjusted Hirenkyaku cooldown). */
    public static boolean buffsActive(Entity entity) {
        if (!(entity instanceof LivingEntity living) || living.level().isClientSide()) {
            return false;
        }
        var mode = ACTIVE.get(living.getUUID());
        return mode != null && mode.buffs(living.level().getGameTime());
    }

    /** Arrow damage multiplier while the buffs are active. */
    public static float arrowMultiplier(Entity shooter) {
        return buffsActive(shooter) ? 2.0F : 1.0F;
    }

    /** Hirenkyaku cooldown, adjusted while the buffs are active. */
    public static int hirenkyakuCooldown(Entity player, int baseTicks) {
        return GintoLetztStilMath.hirenkyakuCooldown(baseTicks, buffsActive(player));
    }

    static boolean activate(ServerPlayer player, ServerLevel level) {
        if (TransformationModeService.isMajorModeActiveOrTransforming(player)) {
            GintoServer.actionBar(player, "Letzt Stil cannot start during another mode.");
            return false;
        }
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null) {
            return false;
        }
        double meter = variables.ModeMeter;
        if (!GintoLetztStilMath.canActivate(meter, false)) {
            GintoServer.actionBar(player, "Letzt Stil needs 375 mode meter: " + (int) Math.round(meter) + "/500.");
            return false;
        }
        variables.ModeMeter = GintoLetztStilMath.meterAfterActivation(meter);
        variables.syncPlayerVariables(player);

        // Players get a 300.65-second mode, with the cap set to the meter left after payment.
        begin(player, level, variables.ModeMeter, 300.65, false);
        GintoServer.actionBar(player, "Letzt Stil.");
        return true;
    }

    /** NPC entry: starts the mode and keeps the NPC busy through the cast. */
    public static boolean startNpc(LivingEntity caster) {
        if (!GintoServer.npcCaster(caster) || ACTIVE.containsKey(caster.getUUID())) {
            return false;
        }
        Mode mode = begin(caster, (ServerLevel) caster.level(), 0.0, NPC_END, true);
        // Keeps the NPC busy until the 1.4-second cast is over.
        GintoServer.npcBusy(caster, SKILL, mode.start + GintoKitMath.ticks(1.4));
        return true;
    }

    /** NPC recast of the arrow during its own active mode. */
    public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
        if (!GintoServer.npcCaster(caster)) {
            return false;
        }
        Mode mode = ACTIVE.get(caster.getUUID());
        if (mode == null || !mode.npc || mode.level != caster.level()) {
            return false;
        }
        if (!recast(caster, mode.level, mode, target)) {
            return false;
        }
        // Keeps the NPC busy until 0.75 seconds after the arrow's release tick.
        GintoServer.npcBusy(caster, SKILL, mode.shot.releaseTick + GintoKitMath.ticks(0.75));
        return true;
    }

    /** Whether a non-player caster has the mode active. */
    public static boolean npcMode(LivingEntity caster) {
        return caster != null && !(caster instanceof ServerPlayer) && isActive(caster);
    }

    /** Whether an NPC may fire the arrow: past the cast, before the mode ends,
     *  and with no arrow still in flight. */
    public static boolean npcArrowReady(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) {
            return false;
        }
        Mode mode = ACTIVE.get(caster.getUUID());
        if (mode == null || !mode.npc) {
            return false;
        }
        double s = mode.seconds(caster.level().getGameTime());
        // Mirrors recast's NPC conditions, so a true result means useNpc will fire unless the
        // level has changed.
        return s >= 1.4 && s < mode.end
                && (mode.shot == null || mode.shot.arrived);
    }

    /** Whether the NPC is busy with the cast or with an unreleased arrow. */
    public static boolean npcActive(LivingEntity caster) {
        if (caster == null) {
            return false;
        }
        if (GintoServer.npcBusy(caster, SKILL)) {
            return true;
        }
        Mode mode = ACTIVE.get(caster.getUUID());
        return mode != null && mode.npc && mode.shot != null && !mode.shot.released;
    }

    /** Drops an NPC's mode. */
    public static void npcClear(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) {
            return;
        }
        GintoServer.npcFree(caster, SKILL);
        // Removed before end runs, so the tick loop never sees the mode again. With no mode, only
        // the stray flag is cleared.
        Mode mode = ACTIVE.remove(caster.getUUID());
        if (mode != null) {
            end(caster, mode, false);
        } else {
            caster.getPersistentData().remove(ACTIVE_FLAG);
        }
    }

    static Mode begin(LivingEntity caster, ServerLevel level, double meterCap, double end, boolean npc) {
        long start = level.getGameTime();
        // Mixes the caster's UUID low bits with the start tick, then masks to a non-negative int,
        // so two casters starting on the same tick still get different seeds.
        int seed = (int) (DestructionProfile.mix(caster.getUUID().getLeastSignificantBits() ^ start * 31L) & 0x7fffffffL);
        Vec3 feet = caster.position();
        float yaw = (float) GintoKitMath.wrapDeg(caster.getYRot());

        boolean tearing = CombatImpactConfig.destructionEnabled(level);
        Mode mode = new Mode(level, start, seed, feet, yaw, meterCap, tearing, end, npc);
        ACTIVE.put(caster.getUUID(), mode);
        // Flag mirrored in persistent data while the mode runs.
        caster.getPersistentData().putBoolean(ACTIVE_FLAG, true);
        GintoServer.rootSelf(caster, GintoKitMath.ticks(1.1), ROOT_SOURCE);
        GintoServer.animate(caster, CAST_CLIP, GintoKitMath.ticks(1.4));
        GintoServer.cue(caster, startCue(caster, mode, start));
        // Absorbed-block sites are picked up front from the seed and the
        // surroundings, then torn one by one on schedule.
        if (tearing) {
            BlockPos f = BlockPos.containing(feet);
            List<GintoLetztStilMath.Face> cands = GintoLetztStilMath.candidates(f.getX(), f.getY(), f.getZ(), (x, y, z) -> solid(level, new BlockPos(x, y, z)));
            List<GintoLetztStilMath.Face> sites =
                    GintoLetztStilMath.destroySites(cands, seed, feet, (x, y, z) -> absorbable(level, new BlockPos(x, y, z), feet), 14, GintoLetztStilMath.SITE_RADIUS, 1000);
            for (int i = 0; i < sites.size(); i++) {
                GintoLetztStilMath.Face c = sites.get(i);
                mode.sites.add(new Site(i, new BlockPos(c.x(), c.y(), c.z()), start + GintoKitMath.ticks(GintoLetztStilMath.siteTime(i)),
                        GintoLetztStilMath.bowlSeed(seed, i), GintoLetztStilMath.SITE_BOWL, feet));
            }
        }
        return mode;
    }

    /** Cue that starts the mode on clients. */
    static GintoCuePayload startCue(LivingEntity player, Mode mode, long gameTime) {
        // Aux values: seed, whether the arrow was used, whether tearing is on.
        return new GintoCuePayload(
                player.getId(), GintoCuePayload.Spell.LETZT_STIL, GintoCuePayload.Phase.START, mode.start, gameTime, mode.feet, mode.yaw, mode.feet, -1, List.of(), List.of(),
                List.of((float) mode.seed, mode.arrowUsed ? 1.0F : 0.0F, mode.tearing ? 1.0F : 0.0F));
    }

    /** Loaded and with a full-block collision shape. */
    public static boolean solid(BlockGetter level, BlockPos pos) {
        // Unloaded positions count as not solid, so site picking never loads chunks.
        if (level instanceof LevelReader reader && !reader.hasChunkAt(pos)) {
            return false;
        }
        return level.getBlockState(pos).isCollisionShapeFullBlock(level, pos);
    }

    /** Tagged, without fluid or block entity, and with hardness from 0 to 3. */
    public static boolean absorbable(BlockGetter level, BlockPos pos, BlockState state) {
        if (!state.is(ABSORBABLE) || !state.getFluidState().isEmpty() || level.getBlockEntity(pos) != null) {
            return false;
        }
        float hardness = state.getDestroySpeed(level, pos);
        return hardness >= 0.0F && hardness <= 3.0F;
    }

    /** Loaded, absorbable, and not within 2.5 blocks horizontally of the caster's feet. */
    static boolean absorbable(ServerLevel level, BlockPos pos, Vec3 feet) {
        // Blocks whose centre lies within 2.5 blocks horizontally of the given feet are never
        // absorbed, keeping the ground under the caster.
        if (!level.hasChunkAt(pos) || Math.hypot(pos.getX() + 0.5 - feet.x, pos.getZ() + 0.5 - feet.z) < 2.5) {
            return false;
        }
        return absorbable(level, pos, level.getBlockState(pos));
    }

    /** Tears one site: a bowl of absorbable columns below the surface, each
     *  checked block by block before it goes into the destruction pipeline. */
    static void tear(LivingEntity player, ServerLevel level, Mode mode, Site site) {
        Vec3 caster = player.position();
        List<Vec3> blocks = new ArrayList<>();
        for (GintoLetztStilMath.Column c : GintoLetztStilMath.bowlColumns(site.profile, site.seed)) {
            BlockPos top = CombatTerrainDestructionService.surface(level, site.centre.offset(c.dx(), 0, c.dz()), 3, 6);
            if (top == null) {
                continue;
            }
            // A column stops at its first non-absorbable block, so no tear reaches below a
            // protected layer. The block limit is shared across all columns of the site.
            for (int d = 0; d < c.depth() && blocks.size() < site.profile.blockLimit(); d++) {
                BlockPos pos = top.below(d);
                if (!absorbable(level, pos, caster)) {
                    break;
                }
                blocks.add(Vec3.atCenterOf(pos));
            }
            if (blocks.size() >= site.profile.blockLimit()) {
                break;
            }
        }
        // A site with nothing to absorb sends no cue and submits nothing.
        if (blocks.isEmpty()) {
            return;
        }

        // The cue carries the absorbed block positions.
        GintoServer.cue(player, new GintoCuePayload(
                player.getId(), GintoCuePayload.Spell.LETZT_STIL, GintoCuePayload.Phase.PULSE, mode.start, level.getGameTime(),
                Vec3.atCenterOf(site.centre), mode.yaw, Vec3.atCenterOf(site.centre), -1, List.of(), blocks, List.of((float) site.index)));
        CombatTerrainDestructionService.submit(level, new CombatTerrainDestructionService.Request(
                player, new CombatTerrainDestructionService.AttackId(player.getUUID(), "ginto_letzt_stil_tear", mode.start * 1024L + site.index),
                Vec3.atCenterOf(site.centre), site.seed, site.profile, (pos, state) -> absorbable(level, pos, caster)));
    }

    /** Adds one more site around the caster's current position; when none is
     *  found, nothing happens. */
    static void trickle(LivingEntity player, ServerLevel level, Mode mode, int j) {
        Vec3 feet = player.position();
        BlockPos f = BlockPos.containing(feet);
        List<GintoLetztStilMath.Face> cands = GintoLetztStilMath.candidates(f.getX(), f.getY(), f.getZ(), (x, y, z) -> solid(level, new BlockPos(x, y, z)));
        List<GintoLetztStilMath.Face> one = GintoLetztStilMath.destroySites(
                cands, mode.seed + j, feet, (x, y, z) -> absorbable(level, new BlockPos(x, y, z), feet), 1, GintoLetztStilMath.TRICKLE_SITE_RADIUS, 2000 + j);
        if (one.isEmpty()) {
            return;
        }
        GintoLetztStilMath.Face c = one.getFirst();
        // Trickle indices start at 14, after the up-front sites, so they do not repeat the indices
        // 0 to 13 used by those sites. The 500 offset keeps their bowl seeds apart from the
        // up-front ones.
        mode.sites.add(new Site(14 + j, new BlockPos(c.x(), c.y(), c.z()), level.getGameTime(),
                GintoLetztStilMath.bowlSeed(mode.seed, 500 + j), GintoLetztStilMath.TRICKLE_BOWL, feet));
    }

    /** Fires the arrow once the cast is over. A {@code target} turns the aim
     *  toward it; the shot then keeps its recorded line. */
    static boolean recast(LivingEntity player, ServerLevel level, Mode mode, @Nullable LivingEntity target) {
        long now = level.getGameTime();
        // Nothing fires during the first 1.4 seconds, which is the length of the cast clip.
        if (mode.seconds(now) < 1.4) {
            return false;
        }
        if (mode.npc) {
            // NPCs fire until the mode ends, one arrow in flight at a time.
            if (mode.seconds(now) >= mode.end || mode.shot != null && !mode.shot.arrived) {
                return false;
            }
        } else {
            if (!GintoLetztStilMath.recastAllowed(mode.seconds(now), mode.arrowUsed)) {
                if (mode.arrowUsed && player instanceof ServerPlayer sp) {
                    GintoServer.actionBar(sp, "The Letzt Stil arrow is spent until the next mode.");
                }
                return false;
            }
        }
        mode.arrowUsed = true;
        Vec3 feet = player.position();
        // Face the target when there is one, otherwise keep the caster's yaw.
        float yaw = (float) GintoKitMath.wrapDeg(target == null ? player.getYRot() : Math.toDegrees(Math.atan2(-(target.getX() - feet.x), target.getZ() - feet.z)));
        double px = 0.05859375;
        Vec3 grip = GintoKitMath.casterPoint(feet, yaw, GintoLetztStilMath.GRIP_PX[0] * px, GintoLetztStilMath.GRIP_PX[1] * px, GintoLetztStilMath.GRIP_PX[2] * px);
        // Aim along the look vector, or from the grip at the target's centre.
        Vec3 aim = target == null ? GintoServer.look(player) : GintoServer.centreOf(target).subtract(grip);
        // A near-zero aim, such as a target centred on the grip, falls back to the flat look along
        // the yaw.
        aim = aim.lengthSqr() < 1.0E-6 ? GintoKitMath.lookFlat(yaw) : aim.normalize();

        // The release comes 1.8 seconds after the recast. The shot number increments, so each shot
        // gets its own salt.
        mode.shot = new Shot(now + GintoKitMath.ticks(1.8), yaw, aim, grip, mode.shots++);
        // The root outlasts the charge clip.
        GintoServer.rootSelf(player, GintoKitMath.ticks(2.05), ROOT_SOURCE);
        // Two extra ticks past the release keep the charge clip from ending just before the
        // release clip begins.
        GintoServer.animate(player, CHARGE_CLIP, GintoKitMath.ticks(1.8) + 2);
        GintoServer.cue(player, new GintoCuePayload(
                player.getId(), GintoCuePayload.Spell.LETZT_STIL, GintoCuePayload.Phase.STRIKE, mode.start, now, feet, yaw, grip, -1, List.of(), List.of(grip, grip.add(aim)), List.of()));
        return true;
    }

    /** Releases the arrow: plans the trench bowls and smoke bursts on the
     *  ground along its line; they fire later as the arrow reaches them. */
    static void release(LivingEntity player, ServerLevel level, Mode mode, Shot shot) {
        shot.released = true;
        double range = 48.0;
        for (GintoLetztStilMath.Bowl bowl : GintoLetztStilMath.trenchBowls(mode.seed, range)) {
            Vec3 p = shot.grip.add(shot.aim.scale(bowl.distance()));
            // Bowls with no ground within 3.5 blocks of the line are dropped, so no trench is cut
            // in mid-air.
            double ground = GintoServer.groundAt(level, p.x, p.z, p.y + 0.5, 3.5);
            if (!Double.isNaN(ground)) {
                shot.bowls.add(new Point(bowl.index(), bowl.distance(), new Vec3(p.x, ground, p.z), bowl.seed()));
            }
        }
        // A smoke burst every 3 blocks, at most 40.
        for (int j = 0, s = 3; s <= range + 1e-9 && shot.bursts.size() < 40; s += 3, j++) {
            Vec3 p = shot.grip.add(shot.aim.scale(s));
            double ground = GintoServer.groundAt(level, p.x, p.z, p.y + 0.5, 3.5);
            if (!Double.isNaN(ground)) {
                shot.bursts.add(new Point(j, s, new Vec3(p.x, ground, p.z), 0L));
            }
        }
        // Points: grip, far end, then the burst positions; values: range, then
        // the burst distances.
        Vec3 far = shot.grip.add(shot.aim.scale(range));
        // The far end of the cue always lies at full range, even when the arrow will stop earlier.
        List<Vec3> points = new ArrayList<>(List.of(shot.grip, far));
        List<Float> values = new ArrayList<>(List.of((float) range));
        for (Point b : shot.bursts) {
            points.add(b.at);
            values.add((float) b.distance);
        }
        GintoServer.animate(player, RELEASE_CLIP, GintoKitMath.ticks(0.5));
        GintoServer.cue(player, new GintoCuePayload(
                player.getId(), GintoCuePayload.Spell.LETZT_STIL, GintoCuePayload.Phase.BLAST, mode.start, shot.releaseTick, shot.grip, shot.yaw, far, -1, List.of(), points, values));
    }

    /** What the arrow meets at a point; unloaded chunks count as blocks, and
     *  a solid block only counts inside its collision bounds. */
    static GintoLetztStilMath.Hit hitAt(ServerLevel level, Vec3 p) {
        BlockPos pos = BlockPos.containing(p);
        // Unloaded chunks stop the arrow, so it never flies into unloaded terrain.
        if (!level.hasChunkAt(pos)) {
            return GintoLetztStilMath.Hit.BLOCK;
        }
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return GintoLetztStilMath.Hit.AIR;
        }
        // Only fluid with no collision shape counts as FLUID; a waterlogged solid block falls
        // through to the later checks.
        if (!state.getFluidState().isEmpty() && state.getCollisionShape(level, pos).isEmpty()) {
            return GintoLetztStilMath.Hit.FLUID;
        }
        if (state.is(BlockTags.LEAVES)) {
            return GintoLetztStilMath.Hit.LEAVES;
        }
        if (state.is(BlockTags.REPLACEABLE) || state.getCollisionShape(level, pos).isEmpty()) {
            return GintoLetztStilMath.Hit.PLANT;
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        // A partial block stops the arrow only inside its collision bounds, widened by 0.001 so
        // samples on a face still count.
        return shape.bounds().move(pos).inflate(1.0E-3).contains(p) ? GintoLetztStilMath.Hit.BLOCK : GintoLetztStilMath.Hit.AIR;
    }

    /** Advances the arrow each tick, sweeping the new stretch in 0.25 steps.
     *  Bowls and bursts fire up to the distance reached; the arrow detonates
     *  on a hit or at full range. */
    static void flight(LivingEntity player, ServerLevel level, Mode mode, Shot shot, long now) {
        // Seconds since release. The head moves 120 blocks per second from 1.2, capped at 48. At 5
        // ticks, s = 0.25 and the head is at 31.2; it reaches 48 after about 0.39 s, so roughly 8
        // ticks.
        double s = (now - shot.releaseTick) / 20.0;
        double head = Math.min(48.0, 1.2 + s * 120.0);
        double from = shot.swept;

        List<GintoLetztStilMath.Sample> samples = new ArrayList<>();
        // Resumes at the previous head, so each tick samples only the new stretch (one boundary
        // point is repeated). The sweep stops at the first sample that does not pass through, so
        // at most one block sample is kept per tick.
        for (double d = Math.max(1.2, from); d <= head + 1e-9; d += 0.25) {
            GintoLetztStilMath.Hit hit = hitAt(level, shot.grip.add(shot.aim.scale(d)));
            if (!GintoLetztStilMath.passesThrough(hit)) {
                samples.add(new GintoLetztStilMath.Sample(d, hit));
                break;
            }
        }
        // The entity check covers the same stretch as the block sweep, starting no nearer than
        // 0.6, and widens it by 1.5 around the segment.
        Vec3 a = shot.grip.add(shot.aim.scale(Math.max(0.6, from)));
        Vec3 b = shot.grip.add(shot.aim.scale(head));
        for (LivingEntity target : GintoServer.enemies(level, player, new AABB(a, b).inflate(2.5), e -> true)) {
            if (distanceToBox(a, b, target.getBoundingBox()) <= 1.5) {
                double along = target.getBoundingBox().getCenter().subtract(shot.grip).dot(shot.aim);
                // The hit distance is the target centre projected on the aim, clamped into this
                // tick's stretch. A target behind or ahead of it still detonates within the swept
                // range.
                samples.add(new GintoLetztStilMath.Sample(Math.max(from, Math.min(head, along)), GintoLetztStilMath.Hit.ENTITY));
            }
        }
        GintoLetztStilMath.Detonation det = GintoLetztStilMath.detonationDistance(samples);
        // The shot ends on any hit short of 48, or when the head has reached full range. The
        // 47.999999999 threshold absorbs rounding in 1.2 + s * 120.
        boolean stops = det.d() < 48.0 || head >= 47.999999999;
        // Bowls and bursts fire only up to the detonation point, not past a wall the arrow stopped
        // at.
        double reach = stops ? Math.min(head, det.d()) : head;
        // Saved before the bowls fire, so the next tick resumes from this head even when nothing
        // was hit.
        shot.swept = head;
        // Only the stretch actually travelled fires its bowls and bursts.
        while (shot.nextBowl < shot.bowls.size() && shot.bowls.get(shot.nextBowl).distance <= reach + 1e-9) {
            Point p = shot.bowls.get(shot.nextBowl++);
            CombatTerrainDestructionService.submit(level, new CombatTerrainDestructionService.Request(
                    player, new CombatTerrainDestructionService.AttackId(player.getUUID(), "ginto_letzt_stil_trench",
                            mode.start * 64L + p.index + shot.salt()),
                    p.at, p.seed, GintoLetztStilMath.TRENCH_PROFILE));
        }
        while (shot.nextBurst < shot.bursts.size() && shot.bursts.get(shot.nextBurst).distance <= reach + 1e-9) {
            Point p = shot.bursts.get(shot.nextBurst++);
            CombatImpactService.impact(level, player, "ginto_letzt_stil_trench_smoke", mode.start * 64L + p.index + shot.salt(), p.at, 2.0, GintoSmoke.LETZT_STIL_TRENCH);
        }
        if (stops) {
            // At full range with no hit, detonates at 48 as AIR, so the HIT cue always carries a
            // distance and a kind.
            detonate(player, level, mode, shot, det.d() < 48.0 ? det : new GintoLetztStilMath.Detonation(48.0, GintoLetztStilMath.Hit.AIR));
        }
    }

    static void detonate(LivingEntity player, ServerLevel level, Mode mode, Shot shot, GintoLetztStilMath.Detonation det) {
        shot.arrived = true;
        Vec3 point = shot.grip.add(shot.aim.scale(det.d()));
        for (LivingEntity target : GintoServer.enemies(level, player, new AABB(point, point).inflate(10.0), e -> true)) {
            double damage = GintoLetztStilMath.arrowDamageAt(distanceToBox(point, point, target.getBoundingBox()));
            double dealt = mode.npc ? damage * NPC_ARROW_DAMAGE : damage;
            // Targets outside the damage falloff, or whose damage call fails, get no hit event and
            // no push.
            if (damage <= 0 || !GintoServer.damage(level, player, target, dealt)) {
                continue;
            }
            GintoHitEvent.post(player, target, SKILL);
            if (target.isAlive()) {
                // Knockback scales with the undiscounted damage, so the NPC damage multiplier does
                // not shrink the push. At 80 damage the push is 0.96 horizontally and 0.42 upward.
                double k = damage / 80.0;
                // Push away from the impact point; too close to it, along the
                // shot's flat direction instead.
                Vec3 away = target.position().subtract(point);
                away = new Vec3(away.x, 0, away.z);
                // Within 0.5 blocks horizontally of the impact, the away vector is unreliable, so
                // the shot's flat direction is used instead.
                away = away.lengthSqr() < 0.25 ? new Vec3(shot.aim.x, 0, shot.aim.z) : away;
                // A straight-down shot has no flat direction; the push is then purely vertical.
                away = away.lengthSqr() < 1.0E-6 ? Vec3.ZERO : away.normalize();
                GintoServer.push(target, away.scale(0.96 * k).add(0, 0.42 * k, 0));
            }
        }
        double ground = GintoServer.groundAt(level, point.x, point.z, point.y + 0.5, 3.5);
        if (!Double.isNaN(ground)) {
            CombatTerrainDestructionService.submit(level, new CombatTerrainDestructionService.Request(
                    player, new CombatTerrainDestructionService.AttackId(player.getUUID(), "ginto_letzt_stil_crater", mode.start + shot.salt()),
                    new Vec3(point.x, ground - 0.5, point.z), mode.seed + shot.no, GintoLetztStilMath.CRATER));
        }
        CombatImpactService.impact(level, player, "ginto_letzt_stil_impact", mode.start + shot.salt(), point, 9.0, GintoSmoke.LETZT_STIL_IMPACT);
        GintoServer.cue(player, new GintoCuePayload(
                player.getId(), GintoCuePayload.Spell.LETZT_STIL, GintoCuePayload.Phase.HIT, mode.start, level.getGameTime(), shot.grip, shot.yaw, point, -1, List.of(), List.of(),
                List.of((float) det.d(), (float) det.by().ordinal())));
    }

    static double distanceToBox(Vec3 a, Vec3 b, AABB box) {
        Vec3 c = box.getCenter();
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // Takes the segment point nearest the box centre, then measures from that point to the box
        // surface. When a equals b this is the point-to-box distance, and it is 0 for a point
        // inside the box.
        double t = len2 < 1.0E-9 ? 0 : Math.max(0, Math.min(1, c.subtract(a).dot(ab) / len2));
        Vec3 p = a.add(ab.scale(t));
        double dx = Math.max(Math.max(box.minX - p.x, 0), p.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - p.y, 0), p.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - p.z, 0), p.z - box.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Mode>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Mode> entry = it.next();
            Mode mode = entry.getValue();
            LivingEntity player = GintoServer.caster(server, mode.level, entry.getKey());
            // A missing caster gets no END cue, since there is no entity to send it for. A caster
            // that changed level or died is ended without the timeout message.
            if (player == null || player.level() != mode.level || !player.isAlive()) {
                it.remove();
                if (player != null) {
                    end(player, mode, false);
                }
                continue;
            }
            long now = mode.level.getGameTime();
            long age = now - mode.start;
            // A negative age (game time behind the start) also ends the mode, as does running past
            // its length.
            if (age < 0 || age >= GintoKitMath.ticks(mode.end)) {
                it.remove();
                end(player, mode, true);
                continue;
            }
            if (player instanceof ServerPlayer sp) {
                pauseMeterGain(sp, mode);
            }

            Shot shot = mode.shot;
            if (shot != null && !shot.arrived) {
                if (!shot.released && now >= shot.releaseTick) {
                    release(player, mode.level, mode, shot);
                }
                if (shot.released) {
                    flight(player, mode.level, mode, shot, now);
                }
            }
            // Scheduled trickle sites and tears, while terrain destruction is on.
            if (mode.tearing && CombatImpactConfig.destructionEnabled(mode.level)) {
                // At most one trickle site is added per tick, each once its scheduled age is
                // reached.
                if (mode.nextTrickle < GintoLetztStilMath.trickleSites() && age >= GintoKitMath.ticks(GintoLetztStilMath.trickleSiteTime(mode.nextTrickle))) {
                    trickle(player, mode.level, mode, mode.nextTrickle++);
                }
                // Only the head of the deque is checked, so at most one site is torn per tick and
                // later sites wait behind it. Trickle sites are appended with the current tick and
                // fire once every earlier site is done.
                if (!mode.sites.isEmpty() && now >= mode.sites.peekFirst().tick) {
                    tear(player, mode.level, mode, mode.sites.removeFirst());
                }
            }
        }
    }

    /** Keeps the mode meter from rising above the cap while the mode runs; a
     *  meter below the cap lowers the cap to it. */
    static void pauseMeterGain(ServerPlayer player, Mode mode) {
        var variables = BleachcraftModVariables.get(player);
        if (variables == null) {
            return;
        }
        // The meter can only fall during the mode. Any rise above the cap is pulled back, and a
        // drop lowers the cap so it cannot climb back up.
        if (variables.ModeMeter > mode.meterCap + 1.0e-6D) {
            variables.ModeMeter = mode.meterCap;
            variables.syncPlayerVariables(player);
        } else {
            mode.meterCap = variables.ModeMeter;
        }
    }

    /** Discards only the runtime mode; the saved meter stays. */
    public static void clearRuntimeState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        Mode mode = ACTIVE.remove(player.getUUID());
        if (mode != null) {
            end(player, mode, false);
        } else {
            player.getPersistentData().remove(ACTIVE_FLAG);
        }
    }

    static void end(LivingEntity player, Mode mode, boolean onTime) {
        // The flag and the root are always cleared, whatever the caster's state.
        player.getPersistentData().remove(ACTIVE_FLAG);
        GintoServer.releaseSelf(player, ROOT_SOURCE);
        // The end clip only plays for a living caster still in the mode's level.
        boolean clip = player.isAlive() && player.level() == mode.level;
        if (clip) {
            GintoServer.animate(player, END_CLIP, GintoKitMath.ticks(0.8));
        }
        long now = player.level().getGameTime();
        GintoServer.cue(player, GintoCuePayload.of(
                player.getId(), GintoCuePayload.Spell.LETZT_STIL, GintoCuePayload.Phase.END, mode.start, now, player.position(), (float) GintoKitMath.wrapDeg(player.getYRot()), player.position(),
                clip ? END_CLIP_PLAYS : -1));
        if (onTime && player instanceof ServerPlayer sp) {
            GintoServer.actionBar(sp, "Letzt Stil faded.");
        }
    }

    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer) || !(event.getTarget() instanceof LivingEntity caster)) {
            return;
        }
        Mode mode = ACTIVE.get(caster.getUUID());
        if (mode != null && caster.level() == mode.level) {
            // A player who starts tracking mid-mode gets the start cue with the current time, so
            // clients can place it within the running mode.
            PacketDistributor.sendToPlayer(viewer, startCue(caster, mode, mode.level.getGameTime()));
        }
    }

    static final class Mode {
        final ServerLevel level;
        final long start;
        final int seed;
        final Vec3 feet;
        final float yaw;
        final boolean tearing;
        final double end;
        final boolean npc;
        // Sites to tear, in schedule order.
        final ArrayDeque<Site> sites = new ArrayDeque<>();
        // Ceiling for the mode meter while the mode runs.
        double meterCap;
        boolean arrowUsed;
        int nextTrickle;
        int shots;
        Shot shot;

        Mode(ServerLevel level, long start, int seed, Vec3 feet, float yaw, double meterCap, boolean tearing, double end, boolean npc) {
            this.level = level;
            this.start = start;
            this.seed = seed;
            this.feet = feet;
            this.yaw = yaw;
            this.meterCap = meterCap;
            this.tearing = tearing;
            this.end = end;
            this.npc = npc;
        }

        double seconds(long now) {
            return (now - start) / 20.0;
        }

        boolean buffs(long now) {
            double t = seconds(now);
            return GintoLetztStilMath.modeActive(t) && t < end;
        }
    }

    /** One scheduled tear site with the destruction profile it uses. */
    record Site(int index, BlockPos centre, long tick, long seed, DestructionProfile profile, Vec3 feet) {
    }

    static final class Shot {
        final long releaseTick;
        final float yaw;
        final Vec3 aim;
        final Vec3 grip;
        final List<Point> bowls = new ArrayList<>();
        final List<Point> bursts = new ArrayList<>();
        final Set<UUID> hit = new HashSet<>();
        double swept;
        boolean released;
        boolean arrived;
        int nextBowl;
        int nextBurst;
        final int no;

        Shot(long releaseTick, float yaw, Vec3 aim, Vec3 grip, int no) {
            this.releaseTick = releaseTick;
            this.yaw = yaw;
            this.aim = aim;
            this.grip = grip;
            this.no = no;
        }

        long salt() {
            return (long) no << 40;
        }
    }

    record Point(int index, double distance, Vec3 at, long seed) {
    }
}
