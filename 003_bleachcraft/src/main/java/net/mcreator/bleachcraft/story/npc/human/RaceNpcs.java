/*
 * Spawns story human NPCs by archetype and links shinigami into squads led by a lieutenant. Every
 * public entry point goes through spawn, which creates the entity, moves the point off water,
 * finds a foothold and adds it to the world, returning null on any failure. Squad links are made
 * with follow and measured by squadSize, which counts living NPCs within 48 blocks whose leaderId
 * equals the lieutenant's UUID. joinNearestLieutenant and adoptLeaderless search a 24-block box
 * and use that count to keep each squad to six followers.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.mcreator.bleachcraft.story.quest.SiteGround;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Спавн расовых НПС: одиночные синигами, отряды лейтенантов, враги по набору, Плюсы и НПС из яиц.
 */
public final class RaceNpcs {
    /** Доля рядовых в свите лейтенанта; остальные — стажёры. */
    static final double SQUAD_UNSEATED_SHARE = 0.6;

    /**
     * Rank accepted by spawnShinigami; RaceNpcArchetype.of turns it into the archetype that is
     * actually spawned.
     */
    public enum ShinigamiRank { TRAINEE, UNSEATED, LIEUTENANT }

    private RaceNpcs() {}

    // ===== Синигами =====

    /** Одиночный синигами заданного ранга, без свиты; отряд — {@link #spawnShinigamiSquad}. */
    @Nullable
    public static HumanNpcEntity spawnShinigami(ServerLevel level, ShinigamiRank rank, Vec3 at, float yaw, long seed) {
        return spawn(level, RaceNpcArchetype.of(rank), at, yaw, seed);
    }

    /** Лейтенант плюс 0–6 подчинённых клином. Не встал лейтенант — пустой список. */
    public static List<HumanNpcEntity> spawnShinigamiSquad(ServerLevel level, Vec3 at, int followers, RandomSource random) {
        // One random yaw in [-180, 180) is shared by the leader and every follower, so the wedge
        // offsets are laid out relative to the leader's facing.
        float yaw = random.nextFloat() * 360f - 180f;
        HumanNpcEntity leader = spawn(level, RaceNpcArchetype.SHINIGAMI_LIEUTENANT, at, yaw, random.nextLong());
        if (leader == null) return List.of();

        List<HumanNpcEntity> squad = new ArrayList<>();
        squad.add(leader);
        // The follower count is clamped to 0..6, so 9 gives six followers and -2 gives none.
        for (int i = 0, count = Math.clamp(followers, 0, 6); i < count; i++) {
            double[] offset = ShinigamiSquadPlanner.wedgeOffset(i, yaw);
            // Each follower rolls independently: a roll below 0.6 gives an unseated shinigami,
            // otherwise a trainee, so about 60% are unseated on average.
            RaceNpcArchetype archetype = random.nextDouble() < SQUAD_UNSEATED_SHARE
                    ? RaceNpcArchetype.SHINIGAMI_UNSEATED : RaceNpcArchetype.SHINIGAMI_TRAINEE;
            HumanNpcEntity follower = spawn(level, archetype, at.add(offset[0], 0, offset[1]), yaw, random.nextLong());
            // If the wedge point has no foothold, the follower is retried at the leader's own
            // point with a fresh seed. If that also fails it is skipped, so the squad can be
            // smaller than requested.
            if (follower == null) follower = spawn(level, archetype, at, yaw, random.nextLong());
            if (follower != null) {
                follower.follow(leader);
                squad.add(follower);
            }
        }
        return squad;
    }

    // ===== Враги =====

    /** Враг по архетипу набора. Архетипы, не являющиеся врагами, не спавнятся. */
    @Nullable
    public static HumanNpcEntity spawnEnemy(ServerLevel level, ShinigamiKit kit, Vec3 at, float yaw, long seed) {
        // A null kit, an id with no archetype, or a non-enemy archetype all end in null with
        // nothing spawned.
        RaceNpcArchetype archetype = kit == null ? null : RaceNpcArchetype.byId(kit.id());
        return archetype != null && archetype.enemy() ? spawn(level, archetype, at, yaw, seed) : null;
    }

    // ===== Плюс =====

    @Nullable
    public static HumanNpcEntity spawnPlus(ServerLevel level, Vec3 at, boolean child, long seed) {
        // Yaw comes from the seed: floorMod keeps it in 0..359 even for negative seeds, then it is
        // shifted to -180..179; seed -1 gives 359, which becomes 179.
        float yaw = Math.floorMod(seed, 360L) - 180f;
        return spawn(level, child ? RaceNpcArchetype.PLUS_CHILD : RaceNpcArchetype.PLUS_SOUL, at, yaw, seed);
    }

    /**
     * Спавн из яйца. Лейтенант забирает ближайших синигами без командира, остальные синигами идут
     * в свиту ближайшему лейтенанту.
     */
    @Nullable
    public static HumanNpcEntity spawnFromEgg(ServerLevel level, RaceNpcArchetype archetype, Vec3 at, float yaw) {
        HumanNpcEntity npc = spawn(level, archetype, at, yaw, level.getRandom().nextLong());
        if (npc == null) return null;

        // Archetypes that are not shinigami get no squad link at all.
        if (archetype == RaceNpcArchetype.SHINIGAMI_LIEUTENANT) adoptLeaderless(level, npc);
        else if (archetype.shinigami()) joinNearestLieutenant(level, npc);
        return npc;
    }

    // ===== Общее =====

    /** Спавн по архетипу в стоячей точке вне воды. Без мира, архетипа или точки — null. */
    @Nullable
    static HumanNpcEntity spawn(ServerLevel level, RaceNpcArchetype archetype, Vec3 at, float yaw, long seed) {
        if (level == null || archetype == null || at == null) return null;

        HumanNpcEntity npc = HumanNpcRegistry.STORY_HUMAN.get().create(level, EntitySpawnReason.EVENT);
        if (npc == null) return null;

        npc.setupGenerated(archetype, seed);
        // The point is first moved off water by SiteGround.offWater (passed 16), then standable
        // picks the foothold; a null foothold aborts before the entity is added.
        at = SiteGround.offWater(level, at, 16);
        Vec3 stand = npc.standable(level, at);
        if (stand == null) return null;

        // Position, head and body rotation all take the same yaw so the NPC appears facing one
        // way, and the foothold becomes its home.
        npc.snapTo(stand.x, stand.y, stand.z, yaw, 0f);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        npc.setHome(stand);
        // If the world refuses the entity, callers see null exactly as for any other failed spawn.
        return level.addFreshEntity(npc) ? npc : null;
    }

    /** К ближайшему живому лейтенанту если место в свите есть. */
    static void joinNearestLieutenant(ServerLevel level, HumanNpcEntity follower) {
        List<HumanNpcEntity> lieutenants = level.getEntitiesOfClass(HumanNpcEntity.class, area(follower.position()),
                entity -> entity != follower && entity.isAlive()
                        && entity.archetype() == RaceNpcArchetype.SHINIGAMI_LIEUTENANT);
        // Lieutenants are tried nearest first; the first with fewer than six counted followers
        // takes this one, and if all are full it stays leaderless.
        lieutenants.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(follower)));
        for (HumanNpcEntity lieutenant : lieutenants) {
            if (squadSize(level, lieutenant) >= 6) continue;
            follower.follow(lieutenant);
            return;
        }
    }

    /** Лейтенант забирает ближайших синигами без командира, пока в свите есть место. */
    static void adoptLeaderless(ServerLevel level, HumanNpcEntity lieutenant) {
        List<HumanNpcEntity> leaderless = level.getEntitiesOfClass(HumanNpcEntity.class, area(lieutenant.position()),
                entity -> entity != lieutenant && entity.isAlive()
                        && entity.archetype() != null && entity.archetype().shinigami()
                        && entity.archetype() != RaceNpcArchetype.SHINIGAMI_LIEUTENANT
                        && !entity.followsAnyone());
        leaderless.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(lieutenant)));

        // Room is six minus the current count; with 4 followers room is 2, so the two nearest
        // leaderless shinigami follow. A full or overfull squad gives zero or negative room and
        // the loop does not run.
        int room = 6 - squadSize(level, lieutenant);
        for (int i = 0; i < Math.min(room, leaderless.size()); i++) leaderless.get(i).follow(lieutenant);
    }

    /**
     * Counts inside the lieutenant's box inflated by 48, wider than the 24-block search box, so
     * followers that have wandered off still fill the squad.
     */
    static int squadSize(ServerLevel level, HumanNpcEntity lieutenant) {
        return level.getEntitiesOfClass(HumanNpcEntity.class, lieutenant.getBoundingBox().inflate(48),
                entity -> entity.isAlive() && lieutenant.getUUID().equals(entity.leaderId())).size();
    }

    /**
     * Cube reaching 24 blocks along each axis from the point.
     */
    private static AABB area(Vec3 at) {
        return new AABB(at, at).inflate(24);
    }
}
