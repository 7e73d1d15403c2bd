/*
 * Runs a timed berserk possession: applyBerserkField tags nearby players and mobs with an expiry
 * tick, the caster as possessor and another caught entity as target, all in persistent NBT. Tick
 * handlers then keep each one bound to that target until the expiry passes. Possessed players have
 * abilities locked, are steered and made to melee toward their target, and are forced through
 * hotbar casts; possessed mobs have their AI target re-forced each tick and re-aimed every second.
 * A separate protection timer makes an entity invulnerable, cancels damage to it and stops mobs
 * targeting it. Every timer is compared with the level's game time, so the logic only acts on a
 * ServerLevel, and clearPossession and clearMobPossession undo the tags.
 */
package net.mcreator.bleachcraft.ability.sakanade;

import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.kendo.KendoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Sakanade Z berserk possession.
 *
 * Players are made temporarily unable to use abilities, mobs get a server-side
 * target lock, and possessed creatures stay bound to an assigned target until
 * their timer expires.
 */
public final class SakanadePossessionController {

    /**
     * Absolute game tick at which possession ends; an entity is possessed while this is greater
     * than the current game time, and a missing key reads as 0, meaning not possessed.
     */
    public static final String NBT_POSSESSED_UNTIL = "bc_sak_possessed_until";
    /**
     * True only around the dispatch in forceNextSkill; every other path writes it back to false.
     */
    public static final String NBT_FORCED_CAST = "bc_sak_forced_cast";

    /**
     * Possessor and target UUIDs are stored as strings through writeUuid and read back through
     * readUuid.
     */
    private static final String NBT_POSSESSOR = "bc_sak_possessor_uuid";
    private static final String NBT_TARGET = "bc_sak_possession_target_uuid";
    /**
     * Game tick at or after which onPlayerTick forces the next cast.
     */
    private static final String NBT_NEXT_SKILL = "bc_sak_possession_next_skill";
    /**
     * Index into SLOT_CYCLE_1_TO_9, not a slot number.
     */
    private static final String NBT_SLOT_CURSOR = "bc_sak_possession_slot_cursor";
    /**
     * Whether the player was already ability-locked when possessed, so clearPossession can restore
     * that state.
     */
    private static final String NBT_PREV_ABILITY_LOCK = "bc_sak_possession_prev_ability_lock";
    /**
     * Game tick at which protection from markUserProtected lapses.
     */
    private static final String NBT_PROTECTED_UNTIL = "bc_sak_bankai_protected_until";
    /**
     * Forced casts walk these hotbar slots in order: cursor 0 gives slot 5, cursor 4 gives slot 1,
     * then it wraps.
     */
    private static final int[] SLOT_CYCLE_1_TO_9 = {5, 4, 3, 2, 1};
    /**
     * Half-width in blocks of the box resolveTarget searches when a player's stored target is no
     * longer valid.
     */
    private static final double RETARGET_RADIUS = 24.0;

    private SakanadePossessionController() {
    }

    /**
     * ticks is raised to at least 1, so with game time 1000 and ticks 0 protection runs until
     * 1001; expiry is not scheduled but noticed later by isProtected.
     */
    public static void markUserProtected(LivingEntity user, int ticks) {
        if (user == null || !(user.level() instanceof ServerLevel level)) return;
        long until = level.getGameTime() + Math.max(1, ticks);
        user.getPersistentData().putLong(NBT_PROTECTED_UNTIL, until);
        user.setInvulnerable(true);
    }

    /**
     * Has no server check, so it also clears the invulnerable flag on a client-side entity.
     */
    public static void clearUserProtected(LivingEntity user) {
        if (user == null) return;
        user.getPersistentData().remove(NBT_PROTECTED_UNTIL);
        user.setInvulnerable(false);
    }

    /**
     * Besides answering, it lapses expired protection by removing the key and the invulnerable
     * flag, so expiry only takes effect when something calls this.
     */
    public static boolean isProtected(LivingEntity entity) {
        if (entity == null || !(entity.level() instanceof ServerLevel level)) return false;
        CompoundTag data = entity.getPersistentData();
        long until = data.getLongOr(NBT_PROTECTED_UNTIL, 0L);
        // A missing or zero key means the entity was never protected.
        if (until <= 0L) return false;
        if (level.getGameTime() >= until) {
            data.remove(NBT_PROTECTED_UNTIL);
            entity.setInvulnerable(false);
            return false;
        }
        return true;
    }

    /**
     * Uses a strict comparison, so at the expiry tick itself input is no longer suppressed,
     * matching onPlayerTick's now >= until cleanup.
     */
    public static boolean isInputSuppressed(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return false;
        return player.getPersistentData().getLongOr(NBT_POSSESSED_UNTIL, 0L) > level.getGameTime();
    }

    /**
     * Read-only: unlike retainPossessedMobTarget it leaves stale tags in place.
     */
    public static boolean isPossessed(LivingEntity entity) {
        if (entity == null || !(entity.level() instanceof ServerLevel level)) return false;
        return entity.getPersistentData().getLongOr(NBT_POSSESSED_UNTIL, 0L) > level.getGameTime();
    }

    /** Friendly fire is bypassed only against the assigned possession target. */
    public static boolean shouldBypassFriendlyFire(ServerPlayer attacker, ServerPlayer victim) {
        if (attacker == null || victim == null || attacker.level() != victim.level()) return false;
        return isAssignedPossessionTarget(attacker, victim);
    }

    /**
     * True only while the attacker's possession timer is still running and the victim's UUID
     * equals the stored target; entities in different levels never match.
     */
    public static boolean isAssignedPossessionTarget(LivingEntity attacker, LivingEntity victim) {
        if (attacker == null || victim == null || attacker.level() != victim.level()) return false;
        if (!(attacker.level() instanceof ServerLevel level)) return false;
        CompoundTag data = attacker.getPersistentData();
        if (data.getLongOr(NBT_POSSESSED_UNTIL, 0L) <= level.getGameTime()) return false;
        UUID targetId = readUuid(data, NBT_TARGET);
        return targetId != null && victim.getUUID().equals(targetId);
    }

    /**
     * Returns true only while the mob stays possessed; expiry, death or an invalid target wipe
     * every possession tag and drop aggression before returning false, so repeated calls are cheap
     * once cleared.
     */
    public static boolean retainPossessedMobTarget(Mob mob) {
        if (mob == null || !(mob.level() instanceof ServerLevel level)) return false;
        CompoundTag data = mob.getPersistentData();
        long until = data.getLongOr(NBT_POSSESSED_UNTIL, 0L);
        if (until <= 0L) return false;
        if (level.getGameTime() >= until || !mob.isAlive()) {
            clearMobPossession(mob);
            return false;
        }
        LivingEntity target = resolveAssignedMobTarget(level, mob);
        if (target == null) {
            clearMobPossession(mob);
            return false;
        }
        if (mob.getTarget() != target) mob.setTarget(target);
        // Sets the revenge target as well as the AI target so both point at the assigned entity.
        mob.setLastHurtByMob(target);
        mob.setAggressive(true);
        return true;
    }

    /**
     * The box is widened by radius sideways and half of it vertically: radius 8 reaches 8 blocks
     * horizontally and 4 up and down from the caster's box.
     */
    public static void applyBerserkField(LivingEntity caster, double radius, int durationTicks) {
        if (caster == null || !(caster.level() instanceof ServerLevel level)) return;
        AABB box = caster.getBoundingBox().inflate(radius, radius * 0.5, radius);
        List<LivingEntity> targets = CombatGeometry.livingEntities(level, caster, box,
                target -> isValidBerserkTarget(caster, target));
        // At least two entities are needed so each can be set on a different one; a lone target is
        // left alone.
        if (targets.size() <= 1) return;

        for (int i = 0; i < targets.size(); i++) {
            LivingEntity target = targets.get(i);
            // Targets are paired in a ring: for [A, B, C], A fights B, B fights C and C fights A.
            LivingEntity assigned = chooseAssignedTarget(targets, i, caster);
            if (assigned == null) continue;
            // Effects outlast possession by 5 ticks; amplifier 2 is Speed III and 0 is Resistance
            // I, shown ambient, without particles, with an icon.
            target.addEffect(new MobEffectInstance(MobEffects.SPEED, durationTicks + 5, 2, true, false, true), caster);
            target.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, durationTicks + 5, 0, true, false, true), caster);
            if (target instanceof ServerPlayer player) {
                possessPlayer(caster, player, assigned, durationTicks);
            } else if (target instanceof Mob mob) {
                possessMob(caster, mob, assigned, durationTicks);
            }
        }
        // Schedules a mob retarget each second of the duration: 100 ticks gives refreshes at 20,
        // 40, 60 and 80, while 20 or fewer gives none.
        for (int tick = 20; tick < durationTicks; tick += 20) {
            int delay = tick;
            KendoScheduler.runLater(level, delay, () -> refreshMobTargets(caster, radius));
        }
    }

    /**
     * Returns early when neither possession key exists, so it can be called on every logout or
     * expiry without side effects for unpossessed players.
     */
    public static void clearPossession(ServerPlayer player) {
        if (player == null) return;
        CompoundTag data = player.getPersistentData();
        if (!data.contains(NBT_POSSESSED_UNTIL) && !data.contains(NBT_PREV_ABILITY_LOCK)) return;

        // A player who was already ability-locked before possession gets a short lock
        // back instead of having it cleared.
        boolean prevLock = data.getBooleanOr(NBT_PREV_ABILITY_LOCK, false);
        // removePossessionData clears only the keys mobs share; the player-only keys follow.
        removePossessionData(data);
        data.remove(NBT_NEXT_SKILL);
        data.remove(NBT_SLOT_CURSOR);
        data.remove(NBT_PREV_ABILITY_LOCK);
        data.putBoolean(NBT_FORCED_CAST, false);
        // Berserk claims only soft-CC; release exactly that claim.
        CombatControlService.clearType(player, CombatControlType.SOFT_CC);
        if (prevLock) {
            CombatControlService.lockAbilities(player, 20);
        } else {
            CombatControlService.clearAbilityLock(player);
        }
        // Tells the client the lock is off, with 0 as the duration.
        BleachNetwork.sendSakanadePossessionLockTo(player, false, 0);
    }

    /**
     * Clears the mob's target first if it is protected, then reapplies possession; an assigned
     * target can never be protected because isValidMobResolvedTarget rejects protected entities.
     */
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) return;
        LivingEntity currentTarget = mob.getTarget();
        // isProtected returns false for null, so mobs without a target pass through.
        if (isProtected(currentTarget)) mob.setTarget(null);
        retainPossessedMobTarget(mob);
    }

    /**
     * Runs each player tick: lapse protection, end possession on expiry, death or no target, keep
     * the lock, chase, melee and cast in that order.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        // Called only for its side effect of lapsing expired protection.
        isProtected(player);
        CompoundTag data = player.getPersistentData();
        long until = data.getLongOr(NBT_POSSESSED_UNTIL, 0L);
        if (until <= 0L) return;
        long now = level.getGameTime();
        if (now >= until || !player.isAlive()) {
            clearPossession(player);
            return;
        }

        // Reapplies the lock if anything else lifted it mid-possession.
        if (!CombatControlService.isAbilityLocked(player)) {
            lockPossessedPlayer(player);
        }

        // No valid stored or nearby target ends possession early.
        LivingEntity target = resolveTarget(level, player);
        if (target == null) {
            clearPossession(player);
            return;
        }
        forceChase(player, target);
        // Melee fires only on every tenth game tick and within squared distance 10.5, about 3.24
        // blocks.
        if (now % 10L == 0L && CombatGeometry.distanceToSqr(player, target) <= 10.5D) {
            forceMeleeAttack(player, target);
        }

        // The first cast comes 20 ticks after possession starts, then every 30 ticks; the timer
        // advances even if no slot manages to cast.
        if (now >= data.getLongOr(NBT_NEXT_SKILL, 0L)) {
            data.putLong(NBT_NEXT_SKILL, now + 30L);
            forceNextSkill(player);
        }
    }

    /**
     * Leaves already-cancelled events alone and cancels damage to any entity still inside its
     * protection window.
     */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event == null || event.isCanceled()) return;
        if (isProtected(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Persistent data is saved with the player, so without this cleanup a player could rejoin
     * still possessed or invulnerable.
     */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        clearPossession(player);
        clearUserProtected(player);
    }

    /**
     * Rejects the caster, other levels, dead entities, spectators, protected entities and creative
     * players, and any Animal subclass among the rest.
     */
    private static boolean isValidBerserkTarget(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null || target == caster) return false;
        if (target.level() != caster.level() || !target.isAlive() || target.isSpectator()) return false;
        if (isProtected(target)) return false;
        if (target instanceof ServerPlayer player) return !player.isCreative() && !player.isSpectator();
        return !(target instanceof Animal);
    }

    /**
     * The previous lock must be saved before lockPossessedPlayer overwrites the lock state.
     */
    private static void possessPlayer(LivingEntity caster, ServerPlayer victim, LivingEntity assigned, int durationTicks) {
        if (!(victim.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        CompoundTag data = victim.getPersistentData();
        // Save whether the player was already ability-locked before we override it
        data.putBoolean(NBT_PREV_ABILITY_LOCK, CombatControlService.isAbilityLocked(victim));
        // Duration is at least one tick, so a zero duration still possesses briefly.
        data.putLong(NBT_POSSESSED_UNTIL, now + Math.max(1, durationTicks));
        writeUuid(data, NBT_POSSESSOR, caster.getUUID());
        writeUuid(data, NBT_TARGET, assigned.getUUID());
        // Cursor 0 plus this delay means the first forced cast is slot 5, 20 ticks in.
        data.putLong(NBT_NEXT_SKILL, now + 20L);
        data.putInt(NBT_SLOT_CURSOR, 0);

        // Possession is applied as a temporary soft-CC claim.
        CombatControlService.apply(victim, CombatControlRequest.softCc(durationTicks)
                .source("sakanade_possession")
                .build());
        // Lock length is derived from the expiry just written, so this must run after it.
        lockPossessedPlayer(victim);
        BleachNetwork.sendSakanadePossessionLockTo(victim, true, durationTicks);
    }

    /**
     * Calls retainPossessedMobTarget right away so the mob turns on its target this tick; an
     * invalid assigned target clears the tags at once.
     */
    private static void possessMob(LivingEntity caster, Mob mob, LivingEntity assigned, int durationTicks) {
        if (caster == null || mob == null || assigned == null || !(mob.level() instanceof ServerLevel level)) return;
        CompoundTag data = mob.getPersistentData();
        data.putLong(NBT_POSSESSED_UNTIL, level.getGameTime() + Math.max(1, durationTicks));
        writeUuid(data, NBT_POSSESSOR, caster.getUUID());
        writeUuid(data, NBT_TARGET, assigned.getUUID());
        retainPossessedMobTarget(mob);
    }

    /**
     * Walks forward from index with wraparound and returns the first alive entry other than the
     * caster; null only when no other entry qualifies.
     */
    private static LivingEntity chooseAssignedTarget(List<LivingEntity> targets, int index, LivingEntity caster) {
        if (targets.size() <= 1) return null;
        for (int offset = 1; offset < targets.size(); offset++) {
            LivingEntity candidate = targets.get((index + offset) % targets.size());
            if (candidate != caster && candidate.isAlive()) return candidate;
        }
        return null;
    }

    /**
     * Does nothing once the caster is dead or off the server; possessed mobs outside the caster's
     * current box keep their old target.
     */
    private static void refreshMobTargets(LivingEntity caster, double radius) {
        if (caster == null || !(caster.level() instanceof ServerLevel level) || !caster.isAlive()) return;
        AABB box = caster.getBoundingBox().inflate(radius, radius * 0.5, radius);
        List<LivingEntity> options = CombatGeometry.livingEntities(level, caster, box,
                target -> isValidBerserkTarget(caster, target));
        // isPossessed filters out mobs whose timer has already run out.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box, entity -> isValidBerserkTarget(caster, entity) && isPossessed(entity))) {
            LivingEntity nearest = nearestOther(mob, options);
            if (nearest != null) {
                // A mob whose only option is itself keeps its old target.
                writeUuid(mob.getPersistentData(), NBT_TARGET, nearest.getUUID());
                retainPossessedMobTarget(mob);
            }
        }
    }

    /**
     * Squared distances are compared; ties keep the earlier option because of the strict
     * comparison, and an empty list or one holding only the seeker yields null.
     */
    private static LivingEntity nearestOther(LivingEntity seeker, List<LivingEntity> options) {
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity option : options) {
            if (option == seeker) continue;
            double distance = CombatGeometry.distanceToSqr(seeker, option);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = option;
            }
        }
        return best;
    }

    /**
     * Lookup covers every dimension, but validity requires the same level, so a target that
     * changed dimension ends the mob's possession.
     */
    private static LivingEntity resolveAssignedMobTarget(ServerLevel level, Mob mob) {
        UUID targetId = readUuid(mob.getPersistentData(), NBT_TARGET);
        if (targetId == null) return null;
        Entity entity = level.getEntityInAnyDimension(targetId);
        UUID possessor = readUuid(mob.getPersistentData(), NBT_POSSESSOR);
        if (entity instanceof LivingEntity target && isValidMobResolvedTarget(mob, target, possessor)) return target;
        return null;
    }

    /**
     * Same rules as isValidBerserkTarget, but excludes the stored possessor by UUID; an unreadable
     * possessor UUID skips that check.
     */
    private static boolean isValidMobResolvedTarget(Mob mob, LivingEntity target, UUID possessor) {
        if (mob == null || target == null || target == mob || mob.level() != target.level()) return false;
        if (!target.isAlive() || target.isSpectator() || isProtected(target)) return false;
        if (possessor != null && possessor.equals(target.getUUID())) return false;
        if (target instanceof ServerPlayer player) return !player.isCreative() && !player.isSpectator();
        return !(target instanceof Animal);
    }

    /**
     * Prefers the stored target; otherwise picks the nearest valid entity within RETARGET_RADIUS
     * on every axis and saves it, so retargeting happens once rather than every tick.
     */
    private static LivingEntity resolveTarget(ServerLevel level, ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        UUID possessor = readUuid(data, NBT_POSSESSOR);
        UUID targetId = readUuid(data, NBT_TARGET);
        if (targetId != null) {
            Entity entity = level.getEntityInAnyDimension(targetId);
            if (entity instanceof LivingEntity target && isValidResolvedTarget(player, target, possessor)) {
                return target;
            }
        }

        List<LivingEntity> nearby = CombatGeometry.livingEntities(level, player,
                player.getBoundingBox().inflate(RETARGET_RADIUS),
                target -> isValidResolvedTarget(player, target, possessor));
        LivingEntity best = nearestOther(player, nearby);
        if (best != null) writeUuid(data, NBT_TARGET, best.getUUID());
        return best;
    }

    /**
     * Player counterpart of isValidMobResolvedTarget with the same rules.
     */
    private static boolean isValidResolvedTarget(ServerPlayer player, LivingEntity target, UUID possessor) {
        if (player == null || target == null || target == player || player.level() != target.level()) return false;
        if (!target.isAlive() || target.isSpectator() || isProtected(target)) return false;
        if (possessor != null && possessor.equals(target.getUUID())) return false;
        if (target instanceof ServerPlayer targetPlayer) return !targetPlayer.isCreative() && !targetPlayer.isSpectator();
        return !(target instanceof Animal);
    }

    /**
     * Aims from the player's eye to 45% up the target's height; a target straight along +z gives
     * atan2 of 90 degrees and yaw 0, and pitch is negative when the target is above, clamped to 75
     * degrees either way.
     */
    private static void forceChase(ServerPlayer player, LivingEntity target) {
        Vec3 delta = target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D)
                .subtract(player.position().add(0.0D, player.getEyeHeight(), 0.0D));
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        float yaw = (float) (Mth.atan2(delta.z, delta.x) * (180.0D / Math.PI)) - 90.0F;
        float pitch = (float) -(Mth.atan2(delta.y, horizontal) * (180.0D / Math.PI));
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.setXRot(Mth.clamp(pitch, -75.0F, 75.0F));

        Vec3 flat = new Vec3(delta.x, 0.0D, delta.z);
        double distance = flat.length();
        Vec3 currentMotion = player.getDeltaMovement();
        // Beyond 2.1 blocks horizontally the player moves 0.34 blocks per tick toward the target;
        // closer in, horizontal motion stops, and vertical motion is kept in both cases.
        if (distance > 2.1D) {
            Vec3 step = flat.normalize().scale(0.34D);
            player.setDeltaMovement(step.x, currentMotion.y, step.z);
        } else {
            player.setDeltaMovement(0.0D, currentMotion.y, 0.0D);
        }
        // Marks the velocity for sending to the client, which otherwise keeps predicting its own
        // movement.
        player.hurtMarked = true;
    }

    /**
     * For a player victim on the same team with friendly fire off, friendly fire is enabled just
     * for this attack and restored in finally even if the attack throws.
     */
    private static void forceMeleeAttack(ServerPlayer player, LivingEntity target) {
        player.swing(InteractionHand.MAIN_HAND, true);
        if (target instanceof ServerPlayer victim) {
            PlayerTeam sharedTeam = getSharedTeamWithFriendlyFireDisabled(player, victim);
            boolean oldFriendlyFire = false;
            if (sharedTeam != null) {
                oldFriendlyFire = sharedTeam.isAllowFriendlyFire();
                sharedTeam.setAllowFriendlyFire(true);
            }
            try {
                player.attack(target);
            } finally {
                if (sharedTeam != null) sharedTeam.setAllowFriendlyFire(oldFriendlyFire);
            }
            return;
        }
        player.attack(target);
    }

    /**
     * Returns a team only when both players share it and it disallows friendly fire; null means
     * there is nothing to toggle.
     */
    private static PlayerTeam getSharedTeamWithFriendlyFireDisabled(ServerPlayer attacker, ServerPlayer victim) {
        if (!(attacker.level() instanceof ServerLevel level)) return null;
        var attackerTeam = level.getServer().getScoreboard().getPlayersTeam(attacker.getScoreboardName());
        var victimTeam = level.getServer().getScoreboard().getPlayersTeam(victim.getScoreboardName());
        if (attackerTeam == null || attackerTeam != victimTeam || attackerTeam.isAllowFriendlyFire()) return null;
        return attackerTeam;
    }

    /**
     * Tries up to five slots from the cursor, saving the advanced cursor before each try: cursor 3
     * tries slot 2 then slot 1, leaving cursor 0 if slot 1 casts. If all five fail the cursor ends
     * where it began.
     */
    private static void forceNextSkill(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int cursor = Math.max(0, data.getIntOr(NBT_SLOT_CURSOR, 0));
        for (int attempts = 0; attempts < SLOT_CYCLE_1_TO_9.length; attempts++) {
            int index = (cursor + attempts) % SLOT_CYCLE_1_TO_9.length;
            int slot = SLOT_CYCLE_1_TO_9[index];
            data.putInt(NBT_SLOT_CURSOR, (index + 1) % SLOT_CYCLE_1_TO_9.length);
            data.putBoolean(NBT_FORCED_CAST, true);
            // Lift the ability lock only for the forced cast; the finally block
            // restores it for the rest of the possession.
            CombatControlService.clearAbilityLock(player);
            try {
                if (KendoAbilityDispatcher.onServerUseHotbarSlot(player, slot)) return;
            } finally {
                data.putBoolean(NBT_FORCED_CAST, false);
                lockPossessedPlayer(player);
            }
        }
    }

    /**
     * Locks for the remaining possession plus 2 ticks, clamped to 1..1200: expiry 1100 at time
     * 1000 gives 102, and a missing expiry gives 1.
     */
    private static void lockPossessedPlayer(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return;
        long until = player.getPersistentData().getLongOr(NBT_POSSESSED_UNTIL, 0L);
        int ticks = (int) Math.max(1L, Math.min(1200L, until - level.getGameTime() + 2L));
        CombatControlService.lockAbilities(player, ticks);
    }

    /**
     * Also drops the AI target, revenge target and aggression so the mob's own AI takes over.
     */
    private static void clearMobPossession(Mob mob) {
        if (mob == null) return;
        removePossessionData(mob.getPersistentData());
        mob.setTarget(null);
        mob.setLastHurtByMob(null);
        mob.setAggressive(false);
    }

    /**
     * Only the three keys that players and mobs share.
     */
    private static void removePossessionData(CompoundTag data) {
        data.remove(NBT_POSSESSED_UNTIL);
        removeUuid(data, NBT_POSSESSOR);
        removeUuid(data, NBT_TARGET);
    }

    /**
     * A null tag, key or value writes nothing.
     */
    private static void writeUuid(CompoundTag tag, String key, UUID value) {
        if (tag == null || key == null || value == null) return;
        tag.putString(key, value.toString());
    }

    /**
     * Never throws: a missing, blank or malformed value gives null, which callers treat as no
     * stored UUID.
     */
    private static UUID readUuid(CompoundTag tag, String key) {
        if (tag == null || key == null) return null;
        if (!tag.contains(key)) return null;
        String raw = tag.getStringOr(key, "");
        if (raw.isBlank()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Also removes the Most and Least suffixed forms of the key so no variant is left behind.
     */
    private static void removeUuid(CompoundTag data, String key) {
        data.remove(key);
        data.remove(key + "Most");
        data.remove(key + "Least");
    }
}
