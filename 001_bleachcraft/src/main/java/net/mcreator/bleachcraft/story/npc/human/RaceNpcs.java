package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Спавн NPC рода: синигами, отряды, враги, Плюсы и яйца. */
public final class RaceNpcs {
    /** Доля унситов среди подчинённых отряда; остальные - трейни. */
    static final double SQUAD_UNSEATED_SHARE = 0.6;

    /** Ранги синигами. */
    public enum ShinigamiRank {
        TRAINEE, UNSEATED, LIEUTENANT
    }

    private RaceNpcs() {
    }

    /** Синигами заданного ранга, случайная внешность по сиду. null, если спавн не удался. */
    public static @Nullable HumanNpcEntity spawnShinigami(ServerLevel level, ShinigamiRank rank, Vec3 at, float yaw, long seed) {
        return spawn(level, RaceNpcArchetype.of(rank), at, yaw, seed);
    }

    /**
     * Лейтенант и до шести подчинённых клином. Подчинённый, не вставший на своё место, спавнится
     * в точке лейтенанта. Без лейтенанта отряд не создаётся.
     */
    public static List<HumanNpcEntity> spawnShinigamiSquad(ServerLevel level, Vec3 at, int followers, RandomSource random) {
        // Yaw is uniform in [-180, 180), and the whole squad shares it, so the wedge faces the
        // leader's heading.
        float yaw = random.nextFloat() * 360.0F - 180.0F;
        HumanNpcEntity leader = spawn(level, RaceNpcArchetype.SHINIGAMI_LIEUTENANT, at, yaw, random.nextLong());
        if (leader == null) {
            return List.of();
        }
        List<HumanNpcEntity> squad = new ArrayList<>();
        squad.add(leader);
        // Caps followers at 0..6 to match the squad limit used by squadSize checks; a negative
        // count spawns no followers.
        int count = Math.clamp(followers, 0, 6);
        for (int i = 0; i < count; i++) {
            double[] offset = ShinigamiSquadPlanner.wedgeOffset(i, yaw);
            // Each follower is unseated with probability 0.6, otherwise a trainee; with 5
            // followers about 3 are unseated.
            RaceNpcArchetype archetype = random.nextDouble() < SQUAD_UNSEATED_SHARE
                    ? RaceNpcArchetype.SHINIGAMI_UNSEATED : RaceNpcArchetype.SHINIGAMI_TRAINEE;
            HumanNpcEntity follower = spawn(level, archetype, at.add(offset[0], 0.0, offset[1]), yaw, random.nextLong());
            if (follower == null) {
                // If the wedge slot fails, it retries at the leader's point with a fresh seed, so
                // the NPC's look may differ from the first try.
                follower = spawn(level, archetype, at, yaw, random.nextLong());
            }
            if (follower != null) {
                follower.follow(leader);
                squad.add(follower);
            }
        }
        return squad;
    }

    /** Враг по набору kit; null, если архетип не найден или не враг. */
    public static @Nullable HumanNpcEntity spawnEnemy(ServerLevel level, ShinigamiKit kit, Vec3 at, float yaw, long seed) {
        // A null kit, an unknown id or an archetype that is not an enemy all give null, without
        // throwing.
        RaceNpcArchetype archetype = kit == null ? null : RaceNpcArchetype.byId(kit.id());
        if (archetype == null || !archetype.enemy()) {
            return null;
        }
        return spawn(level, archetype, at, yaw, seed);
    }

    /** Плюс или Дитя; поворот выводится из сида. */
    public static @Nullable HumanNpcEntity spawnPlus(ServerLevel level, Vec3 at, boolean child, long seed) {
        // floorMod keeps the result in 0..359 even for negative seeds, so yaw lies in [-180, 179];
        // seed -1 gives 359-180 = 179.
        float yaw = (float) (Math.floorMod(seed, 360L) - 180);
        return spawn(level, child ? RaceNpcArchetype.PLUS_CHILD : RaceNpcArchetype.PLUS_SOUL, at, yaw, seed);
    }

    /**
     * Спавн из яйца: лейтенант берёт в отряд ближайших одиночек, прочие синигами встают под
     * ближайшего лейтенанта с местом в отряде.
     */
    public static @Nullable HumanNpcEntity spawnFromEgg(ServerLevel level, RaceNpcArchetype archetype, Vec3 at, float yaw) {
        // Egg spawns draw a seed from the level's random, so their look is not reproducible.
        HumanNpcEntity npc = spawn(level, archetype, at, yaw, level.getRandom().nextLong());
        if (npc == null) {
            return null;
        }
        // A lieutenant gathers nearby followers; other shinigami look for a leader; plus souls do
        // nothing further.
        if (archetype == RaceNpcArchetype.SHINIGAMI_LIEUTENANT) {
            adoptLeaderless(level, npc);
        } else if (archetype.shinigami()) {
            joinNearestLieutenant(level, npc);
        }
        return npc;
    }

    static @Nullable HumanNpcEntity spawn(ServerLevel level, RaceNpcArchetype archetype, Vec3 at, float yaw, long seed) {
        // Null inputs give null instead of an exception, keeping the nullable contract of the
        // public spawners.
        if (level == null || archetype == null || at == null) {
            return null;
        }
        HumanNpcEntity npc = (HumanNpcEntity) ((EntityType) HumanNpcRegistry.STORY_HUMAN.get()).create(level, EntitySpawnReason.EVENT);
        if (npc == null) {
            return null;
        }
        // Appearance is set from the seed before standable is called, in case the check depends on
        // the archetype's size.
        npc.setupGenerated(archetype, seed);
        Vec3 stand = npc.standable(level, at);
        // No valid standing spot nearby aborts the spawn, and the created entity is never added to
        // the world.
        if (stand == null) {
            return null;
        }
        npc.snapTo(stand.x, stand.y, stand.z, yaw, 0.0F);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        // Дом - точка спавна.
        npc.setHome(stand);
        // Returns null if the level refuses the entity, so callers never keep a reference to an
        // unadded NPC.
        return level.addFreshEntity(npc) ? npc : null;
    }

    /** Трейни или унсит вне отряда встаёт под ближайшего лейтенанта в радиусе, у которого отряд не полон. */
    static void joinNearestLieutenant(ServerLevel level, HumanNpcEntity follower) {
        // The search box is 24 blocks around the follower, while squadSize counts within 48 of the
        // lieutenant; the two radii differ.
        List<HumanNpcEntity> lieutenants = level.getEntitiesOfClass(HumanNpcEntity.class,
                area(follower.position()),
                e -> e != follower && e.isAlive() && e.archetype() == RaceNpcArchetype.SHINIGAMI_LIEUTENANT);
        // Nearest first, so the follower joins the closest lieutenant whose squad has fewer than
        // six.
        lieutenants.sort(Comparator.comparingDouble(e -> e.distanceToSqr(follower)));
        for (HumanNpcEntity lieutenant : lieutenants) {
            // A full squad is skipped, not replaced; if every lieutenant is full, the follower
            // stays unattached.
            if (squadSize(level, lieutenant) >= 6) {
                continue;
            }
            follower.follow(lieutenant);
            return;
        }
    }

    /** Лейтенант-яйцо: берёт в отряд ближайших одиночек в радиусе (лимит отряда - шесть). */
    static void adoptLeaderless(ServerLevel level, HumanNpcEntity lieutenant) {
        // Only live non-lieutenant shinigami with no leader qualify, so followers already in a
        // squad are never taken from it.
        List<HumanNpcEntity> leaderless = level.getEntitiesOfClass(HumanNpcEntity.class,
                area(lieutenant.position()),
                e -> e != lieutenant && e.isAlive() && e.archetype() != null
                        && e.archetype().shinigami() && e.archetype() != RaceNpcArchetype.SHINIGAMI_LIEUTENANT
                        && !e.followsAnyone());
        leaderless.sort(Comparator.comparingDouble(e -> e.distanceToSqr(lieutenant)));
        // Room can be zero or negative if the squad is already full; then min() ends the loop with
        // no adoption.
        int room = 6 - squadSize(level, lieutenant);
        for (int i = 0; i < Math.min(room, leaderless.size()); i++) {
            leaderless.get(i).follow(lieutenant);
        }
    }

    /** Число живых подчинённых лейтенанта в радиусе 48 блоков. */
    static int squadSize(ServerLevel level, HumanNpcEntity lieutenant) {
        // Followers more than 48 blocks away are not counted, so a spread-out squad can grow past
        // six.
        return level.getEntitiesOfClass(HumanNpcEntity.class,
                lieutenant.getBoundingBox().inflate(48.0),
                e -> e.isAlive() && lieutenant.getUUID().equals(e.leaderId())).size();
    }

    private static AABB area(Vec3 at) {
        // The box spans 24 blocks in every direction, a 48-block cube centred on the point.
        return new AABB(at, at).inflate(24.0);
    }
}
