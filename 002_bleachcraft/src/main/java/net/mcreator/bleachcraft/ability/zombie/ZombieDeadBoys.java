package net.mcreator.bleachcraft.ability.zombie;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.quincy.QuincyAbilityDamage;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.entity.DeadBoyEntity;
import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.mcreator.bleachcraft.party.Allies;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * R — Dead Boys' Club. A fresh cast summons four boys ahead of the caster; each boy that pops
 * explodes around itself. A recast pops the remaining boys and pins the club's target.
 */
public final class ZombieDeadBoys extends ZombieCast {

    /**
     * Tag passed to neither the cast nor damage here; other code in the package refers to it.
     */
    static final String ROOT_SOURCE = "zombie_dead_boys";

    /** null = a fresh summon cast; non-null = the recast of this club. */
    @Nullable
    private final Club recastOf;

    /**
     * A recast takes the club's own slot and ignores the slot it was pressed from, so the cooldown
     * lands on the slot that summoned.
     */
    ZombieDeadBoys(ServerPlayer caster, int slot, @Nullable Club recastOf) {
        super(caster, recastOf == null ? slot : recastOf.slot, ZombieCuePayload.Move.DEAD_BOYS, "zombie_r");
        this.recastOf = recastOf;
    }

    @Override
    void start(ServerPlayer caster) {
        ZombieServer.animate(caster, recastOf == null
                ? ZombieKitMath.DDBC_SHAKE : ZombieKitMath.DDBC_RECAST);
        if (recastOf == null) ZombieServer.sound(level, caster, caster.position(), "bow_out");
        if (recastOf != null) {
            // Set before the release tick, so a pop reported while the recast resolves does not
            // reopen the recast window.
            recastOf.pinning = true; // no recast window cues while the recast resolves
            ZombieServer.sound(level, caster, caster.position(), "recast");
        }
    }

    @Override
    boolean slowed(int age) {
        // Only a fresh cast slows the caster, and only until the shake settles.
        return recastOf == null && age < ZombieKitMath.DDBC_SHAKE.settle();
    }

    @Override
    boolean step(ServerPlayer caster, int age) {
        if (recastOf == null) {
            if (age == ZombieKitMath.DDBC_SHAKE.appear()) summon(caster);
            // One sound per shake beat.
            int[] hits = ZombieKitMath.DDBC_SHAKE_BEATS;
            for (int i = 0; i < hits.length; i++) {
                if (age == hits[i]) ZombieServer.sound(level, caster, caster.position(), "shake" + (i + 1));
            }
            // Only if the boys were actually summoned.
            if (age == ZombieKitMath.DDBC_SKEDADDLE && ZombieServer.state(caster).club != null) {
                ZombieServer.sound(level, caster, caster.position(), "skedaddle");
            }
            if (age == ZombieKitMath.DDBC_SHAKE.bowBack()) {
                ZombieServer.sound(level, caster, caster.position(), "bow_back");
            }
            // True ends the cast; the fresh cast and the recast each run to their own animation
            // length.
            return age >= ZombieKitMath.DDBC_SHAKE.length();
        }
        if (age == ZombieKitMath.DDBC_RECAST.release()) pin(caster, recastOf);
        return age >= ZombieKitMath.DDBC_RECAST.length();
    }

    @Override
    void cancel(ServerPlayer caster) {
        super.cancel(caster);
        // Clearing the flag lets Club.step fade the club later; left set, that step would keep
        // returning false.
        if (recastOf != null) recastOf.pinning = false;
    }

    // -- casts -----------------------------------------------------------------------------

    private void summon(ServerPlayer caster) {
        // May be null; the club then relies on its fallback target search once boys pop.
        LivingEntity first = ZombieServer.nearestEnemy(caster, 24.0);
        Vec3 fwd = ZombieKitMath.flat(ZombieServer.look(caster));
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x); // screen-right of the caster's facing
        // Goal point twelve blocks straight ahead on the flattened facing, shared by all four
        // boys.
        Vec3 center = caster.position().add(fwd.scale(12.0));
        // Every boy shares the club's target and goal point.
        Club mine = new Club(this, slot, first);
        float yaw = caster.getYRot();
        for (int i = 0; i < 4; i++) {
            double[] spawn = ZombieKitMath.DEAD_BOY_SPAWN[i];
            // spawn[0] is the offset along the caster's right, spawn[1] the offset along the
            // facing.
            Vec3 pos = caster.position().add(right.scale(spawn[0])).add(fwd.scale(spawn[1]));
            DeadBoyEntity boy = DeadBoyEntity.spawn(caster, mine.castId, i, pos, yaw, first, center);
            mine.boys.add(boy.getUUID());
        }
        // Stored only after all four boys exist, so popped() finds the club by the same castId the
        // boys carry.
        ZombieServer.state(caster).club = mine;
        ZombieServer.sound(level, caster, caster.position(), "boys_in");
    }

    private void pin(ServerPlayer caster, Club club) {
        // Iterates a snapshot of the boy list while popping each live, unpopped boy.
        for (UUID id : List.copyOf(club.boys)) {
            if (level.getEntity(id) instanceof DeadBoyEntity boy && !boy.popped()) boy.pop(false);
        }
        LivingEntity target = club.target(level, caster);
        // Set before the cooldown and the cue; once pinned, Club.step drops the club without
        // fading it or starting the cooldown again.
        club.pinned = true;
        ZombieServer.startCooldown(caster, club.slot, ZombieKitMath.R_COOLDOWN);
        // A target and at least one pop: hold it with a bone pin; otherwise the bones just fade.
        if (target != null && !club.pops.isEmpty()) {
            ZombieServer.addPiece(caster, new ZombieBonePin(this, caster, target, club.centroid()));
        } else {
            club.fade(caster);
        }
    }

    /** The club's target for a boy, else the nearest enemy around the master. */
    @Nullable
    public static LivingEntity retarget(ServerPlayer master, DeadBoyEntity boy) {
        ZombieServer.State st = ZombieServer.existing(master.getUUID());
        Club club = st == null ? null : st.club;
        // A boy outside a server level skips the summon-target lookup and goes straight to the
        // fallback search.
        LivingEntity t = club == null ? null : club.target(
                boy.level() instanceof ServerLevel l ? l : null, master);
        return t != null ? t : ZombieServer.nearestEnemy(master, 24.0);
    }

    /** A boy popped here: record the pop, explode around it and reopen the recast window. */
    public static void popped(DeadBoyEntity boy, Vec3 at, boolean shotDown) {
        if (!(boy.level() instanceof ServerLevel level) || boy.masterId() == null) return;
        ServerPlayer caster = level.getServer().getPlayerList().getPlayer(boy.masterId());
        ZombieServer.State st = caster == null ? null : ZombieServer.existing(caster.getUUID());
        Club club = st == null ? null : st.club;
        // A boy from an older summon has a different castId and is ignored, so it can't count
        // toward the current club.
        if (caster == null || club == null || club.castId != boy.castId()) return;
        long now = level.getGameTime();
        // The boy index is shifted into high bits so each boy's pop carries a distinct seed within
        // one club.
        long popSeed = club.castId ^ ((long) boy.index() << 40) ^ 0x9e37L;
        club.popped++;
        club.pops.add(at);
        // firstPop is set only once; lastPop moves on every pop.
        if (club.firstPop < 0L) club.firstPop = now;
        club.lastPop = now;
        ZombieServer.cue(caster, ZombieCuePayload.of(caster.getId(), ZombieCuePayload.Move.DEAD_BOYS,
                ZombieCuePayload.Kind.POP, club.startTick, now, at, at, boy.getId(), 2, popSeed,
                shotDown ? 1.0 : 0.0, 4.0));
        ZombieServer.sound(level, caster, at, "boy_boom");
        ZombieServer.shake(caster, ZombieCuePayload.Move.DEAD_BOYS, at,
                shotDown ? ZombieKitMath.SHAKE_R_POP_SHOT : ZombieKitMath.SHAKE_R_POP);

        // The blast hits each enemy at most once per club.
        double r = 6.0;
        float amount = QuincyAbilityDamage.release(caster, "zombie", "dead_boys", 35.0F);
        // The box is one block wider than the radius as a coarse query; the exact check follows.
        for (LivingEntity e : ZombieServer.enemiesIn(level, caster, new AABB(at, at).inflate(r + 1))) {
            // Half the target's width is added to the radius: a 0.6-wide mob at 6.3 blocks is
            // still hit.
            if (e instanceof DeadBoyEntity || e.position().distanceTo(at) > r + e.getBbWidth() * 0.5
                    || !Allies.canHarm(boy, e)
                    || !ZombieKitMath.firstExplosionHit(club.damaged, e.getUUID())) continue;
            GintoServer.damage(level, boy, e, amount, "zombie", "dead_boys");
        }

        // Reopen the recast window unless a recast is resolving or done.
        if (!club.pinning && !club.pinned) {
            ZombieServer.cue(caster, ZombieCuePayload.of(caster.getId(), ZombieCuePayload.Move.DEAD_BOYS,
                    ZombieCuePayload.Kind.BONES, club.startTick, now, club.centroid(), club.centroid(),
                    -1, 2, club.castId, 1.0, ZombieKitMath.R_RECAST_WINDOW));
        }
    }

    /** One summon's four boys, tracked by UUID. */
    static final class Club {
        /**
         * The summon cast's seed; it also identifies the boys that belong to this club.
         */
        final long castId;
        final int slot;
        final long startTick;
        final List<UUID> boys = new ArrayList<>();
        /** Where the boys popped. */
        final List<Vec3> pops = new ArrayList<>();
        /** Entities already hit by this club's explosions. */
        final Set<UUID> damaged = new HashSet<>();
        /**
         * Stored as an entity id, not a reference, so a target that unloads or dies is dropped on
         * lookup.
         */
        private final int targetId; // the enemy targeted at summon, or -1
        int popped;
        long firstPop = -1L;
        long lastPop = -1L;
        boolean pinning;
        boolean pinned;

        Club(ZombieDeadBoys cast, int slot, @Nullable LivingEntity target) {
            this.castId = cast.seed;
            this.slot = slot;
            this.startTick = cast.startTick;
            this.targetId = target == null ? -1 : target.getId();
        }

        boolean recastOpen(long now) {
            return !pinned && !pinning && ZombieKitMath.recastOpen(firstPop, lastPop, now);
        }

        /** The summon target while alive and hostile, else the nearest enemy around the pops. */
        @Nullable
        LivingEntity target(@Nullable ServerLevel level, ServerPlayer caster) {
            // The summon target counts only while it still exists and is still an enemy of the
            // caster.
            if (level != null && targetId >= 0
                    && level.getEntity(targetId) instanceof LivingEntity t
                    && ZombieServer.isEnemy(caster, t)) return t;
            // With no pops there is no point to search from, so the fallback yields null.
            if (pops.isEmpty()) return null;
            Vec3 c = centroid();
            LivingEntity best = null;
            double bestD = Double.MAX_VALUE;
            for (LivingEntity e : ZombieServer.enemiesIn(caster.level(), caster,
                    new AABB(c, c).inflate(24.0))) {
                if (e instanceof DeadBoyEntity) continue;
                double d = e.position().distanceTo(c);
                if (d < bestD) {
                    bestD = d;
                    best = e;
                }
            }
            return best;
        }

        Vec3 centroid() {
            // Empty pops give the origin, so pin() checks pops before using the centroid as a pin
            // point.
            if (pops.isEmpty()) return Vec3.ZERO;
            double x = 0, y = 0, z = 0;
            for (Vec3 p : pops) {
                x += p.x;
                y += p.y;
                z += p.z;
            }
            return new Vec3(x / pops.size(), y / pops.size(), z / pops.size());
        }

        /** True once the club is finished and can be dropped. */
        boolean step(ServerPlayer caster, long now) {
            // Pinned clubs were already handled by pin(), which started the cooldown.
            if (pinned) return true;
            if (pinning) return false; // the recast is still resolving
            // Fade once all boys popped and the recast window lapsed, or if none ever popped.
            boolean allPopped = popped >= boys.size();
            // Never popped and past the shake, the boys' life and 20 more ticks: the club is
            // abandoned.
            boolean stale = firstPop < 0L
                    && now - startTick > ZombieKitMath.DDBC_SHAKE.length() + ZombieKitMath.DEAD_BOY_LIFE + 20;
            if ((allPopped && now > lastPop + ZombieKitMath.R_RECAST_WINDOW) || stale) {
                fade(caster);
                ZombieServer.startCooldown(caster, slot, ZombieKitMath.R_COOLDOWN);
                return true;
            }
            return false;
        }

        /** Closes the club's visuals with a final bones cue at the pops. */
        void fade(ServerPlayer caster) {
            long now = caster.level().getGameTime();
            ZombieServer.cue(caster, ZombieCuePayload.of(caster.getId(), ZombieCuePayload.Move.DEAD_BOYS,
                    ZombieCuePayload.Kind.BONES, startTick, now, centroid(), centroid(),
                    -1, 2, castId, 0.0, 0.0));
            // The closing cue is always sent; the sound is played only if something popped.
            if (!pops.isEmpty()) {
                ZombieServer.sound(caster.level(), caster, centroid(), "bones_lie");
            }
        }

        void cancel(ServerPlayer caster) {
            if (caster.level() instanceof ServerLevel level) {
                for (UUID id : boys) {
                    if (level.getEntity(id) instanceof DeadBoyEntity boy) boy.discard();
                }
            }
            // A pinned club has its cooldown already started, so only an unpinned one fades and
            // starts it here.
            if (!pinned) {
                fade(caster);
                ZombieServer.startCooldown(caster, slot, ZombieKitMath.R_COOLDOWN);
            }
        }
    }
}
