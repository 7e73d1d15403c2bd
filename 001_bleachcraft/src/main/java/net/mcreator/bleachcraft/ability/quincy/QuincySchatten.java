/*
 * Runs the Schatten shadow step for players and non-player casters. The caster sinks, teleports at
 * age 7 to a resolved destination, and then either ends at age 11 or, with a target, goes on into
 * a backstab: stab at 14, rip at 26, kick at 30, end at 35. tryUse and useNpc pick the destination
 * and call begin, which stores a CastState in ACTIVE and a damage-immunity deadline in
 * INVULNERABLE_UNTIL, both keyed by caster UUID. Players advance through onPlayerTick and
 * non-player casters through onServerTick, and both feed tick, which steps the phases by age in
 * game ticks. finish ends a cast normally, while clear and cancel undo the caster's self-lock and
 * any stab lock on the target.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.BossControlPolicy;
import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.entity.HumanoidRigEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.SchattenPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

public final class QuincySchatten {
    /**
     * Reiryoku is spent by tryUse only after a destination has resolved, so a failed resolution
     * costs nothing.
     */
    private static final double REI_COST = 12.0D;
    /**
     * Grace added to the 35-tick backstab length, so tick clears any cast older than 55 ticks.
     */
    private static final int FAILSAFE_EXTRA_TICKS = 20;
    /**
     * Clip names and lengths: sink plays 9 ticks at cast, emerge 4 or 6 at teleport, backstab 24
     * from age 11, and stabbed 22 on the target from age 13.
     */
    private static final String ANIM_SINK = "heilig_schatten_sink";
    private static final String ANIM_EMERGE = "heilig_schatten_emerge";
    private static final String ANIM_BACKSTAB = "heilig_schatten_backstab";
    private static final String ANIM_STABBED = "heilig_schatten_stabbed";
    /**
     * Source tags for combat-control requests. releaseSelf and releaseTarget clear locks only
     * while the entity's last control source still matches, so a newer effect from elsewhere is
     * left in place.
     */
    private static final String CAST_SOURCE = "quincy_schatten_cast";
    private static final String STAB_SOURCE = "quincy_schatten_stab";
    /**
     * Skill identifier reported to NpcQuincySupport.landed when the stab is counted.
     */
    private static final String SKILL_ID = "schatten";
    // Escape search: farthest distance first, each tried across a widening fan of bearings.
    static final double[] ESCAPE_DISTANCES = {12.0D, 11.0D, 10.0D};
    /**
     * Bearings are degrees rotated from the away direction, giving 21 candidates in all. For
     * example, away (1,0,0) at 20 degrees and distance 12 gives offset (11.28, 0, 4.10).
     */
    static final double[] ESCAPE_BEARINGS = {0.0D, 20.0D, -20.0D, 40.0D, -40.0D, 60.0D, -60.0D};
    /**
     * Only valid targets strictly closer than this count when choosing which way to flee.
     */
    private static final double ESCAPE_ENEMY_RADIUS = 24.0D;

    /**
     * One running cast per caster UUID. The map is concurrent because onServerTick iterates it
     * while tick, stab and finish remove entries.
     */
    private static final Map<UUID, CastState> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Game tick before which incoming damage to the caster is cancelled. begin sets it to start +
     * 17, which is ten ticks past the teleport at age 7.
     */
    private static final Map<UUID, Long> INVULNERABLE_UNTIL = new ConcurrentHashMap<>();

    private QuincySchatten() {
    }

    /**
     * Player entry point. It returns false with an action-bar message when a cast is already
     * running, no destination resolves, or Reiryoku is short. The backstab path is taken only when
     * the resolution is BACKSTAB and names a target; otherwise begin gets a null target and the
     * cast is a plain step.
     */
    public static boolean tryUse(ServerPlayer player, int slot1to9) {
        if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide())
            return false;
        UUID playerId = player.getUUID();
        if (ACTIVE.containsKey(playerId)) {
            sendActionBar(player, "Schatten is already active.");
            return false;
        }

        SchattenMath.Resolution resolution = SchattenMath.resolve(level, player);
        if (!resolution.castable()) {
            sendActionBar(player, "No safe Schatten destination.");
            return false;
        }
        if (!AbilityUtils.spendRei(player, REI_COST)) {
            sendActionBar(player, "Not enough Reiryoku for Schatten.");
            return false;
        }

        boolean backstab = resolution.kind() == SchattenMath.Kind.BACKSTAB && resolution.target() != null;
        begin(level, player, resolution.destination(), resolution.yaw(), backstab ? resolution.target() : null);
        return true;
    }

    /**
     * Non-player entry point; no Reiryoku is spent. With a target it only attempts a backstab and
     * returns false rather than falling back to an escape. With no target it flees via
     * escapeDestination and keeps the caster's current yaw.
     */
    public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
        if (caster == null
                || caster instanceof Player
                || !(caster.level() instanceof ServerLevel level)
                || !caster.isAlive()
                || ACTIVE.containsKey(caster.getUUID()))
            return false;
        if (target != null) {
            SchattenMath.Resolution backstab = npcBackstab(level, caster, target);
            if (backstab == null)
                return false;
            begin(level, caster, backstab.destination(), backstab.yaw(), target);
            return true;
        }
        Vec3 escape = escapeDestination(level, caster);
        if (escape == null)
            return false;
        begin(level, caster, escape, SchattenMath.wrapDegrees(caster.getYRot()), null);
        return true;
    }

    /**
     * Unlike isActive, this answers for any living caster, not only players.
     */
    public static boolean npcActive(LivingEntity caster) {
        return caster != null && ACTIVE.containsKey(caster.getUUID());
    }

    public static void npcClear(LivingEntity caster) {
        clear(caster);
    }

    /**
     * Starts a cast by storing the state and invulnerability deadline and stopping item use. It
     * then self-applies a soft CC that locks abilities and movement for lockTicks, so the lock
     * spans the whole timeline. Last, it sends the CAST cue with origin and destination, the sink
     * sound and a 9-tick sink clip.
     */
    private static void begin(ServerLevel level, LivingEntity caster, Vec3 destination, float yaw, LivingEntity target) {
        UUID casterId = caster.getUUID();
        long now = level.getGameTime();
        boolean backstab = target != null;
        CastState state = new CastState(level, now, caster.position(), destination, yaw, target, !(caster instanceof Player));
        ACTIVE.put(casterId, state);
        INVULNERABLE_UNTIL.put(casterId, now + 7L + 10L);

        // Basic combat is cancelled only when NpcQuincySupport yields a server player for this
        // caster.
        ServerPlayer player = NpcQuincySupport.player(caster);
        if (player != null)
            QuincyBasicCombatService.cancelForLockout(player);
        caster.stopUsingItem();
        CombatControlService.apply(caster, caster, CombatControlRequest.softCc(state.lockTicks())
                .lockAbilities(true)
                .lockMovement(true)
                .zeroMotion(true)
                .evasiveAllowed(false)
                .source(CAST_SOURCE)
                .build());
        cue(caster, SchattenPayload.Phase.CAST, state.targetId(), state.origin, state.destination,
                SchattenMath.wrapDegrees(caster.getYRot()), backstab);
        playSound(level, state.origin, BleachSounds.HEILIG_SCHATTEN_SINK);
        sendAnimation(caster, ANIM_SINK, 9);
    }

    /**
     * Builds a BACKSTAB resolution for a non-player caster, or returns null if any check fails.
     * The target must be valid, and its mid-height point must be within 14 blocks of the caster's
     * eyes. The spot 1.125 blocks behind its facing must snap to ground, and line of sight to that
     * spot must hold.
     */
    private static SchattenMath.Resolution npcBackstab(ServerLevel level, LivingEntity caster, LivingEntity target) {
        if (target.level() != level || !NpcQuincySupport.isValidTarget(caster, target))
            return null;
        Vec3 centre = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        if (caster.getEyePosition().distanceTo(centre) > 14.0D)
            return null;
        float yaw = SchattenMath.wrapDegrees(target.getYRot());
        Vec3 behind = SchattenMath.behind(target.position(), yaw, 1.125D);
        Vec3 ground = SchattenMath.snapToGround(SchattenMath.worldQuery(level, null), behind, level.getMinY());
        if (ground == null || !SchattenMath.lineOfSight(level, caster, target, ground))
            return null;
        return new SchattenMath.Resolution(SchattenMath.Kind.BACKSTAB, ground, yaw, target);
    }

    /**
     * Flees from the nearest enemy, or straight backwards if none is in range. Each distance is
     * tried against every bearing, and the first candidate that is in a loaded chunk, snaps to
     * ground and is dry wins. A null result means all 21 candidates failed.
     */
    private static Vec3 escapeDestination(ServerLevel level, LivingEntity caster) {
        Vec3 from = caster.position();
        Vec3 back = SchattenMath.forward(caster.getYRot()).scale(-1.0D);
        LivingEntity enemy = nearestEnemy(level, caster);
        Vec3 away = enemy == null
                ? back
                : SchattenMath.safeNormalize(new Vec3(from.x - enemy.getX(), 0.0D, from.z - enemy.getZ()), back);
        SchattenMath.BlockQuery blocks = SchattenMath.worldQuery(level, null);
        for (double distance : ESCAPE_DISTANCES) {
            for (double bearing : ESCAPE_BEARINGS) {
                double radians = Math.toRadians(bearing);
                double cos = Math.cos(radians);
                double sin = Math.sin(radians);
                // Rotates the horizontal away vector by the bearing in the xz plane. y stays zero,
                // so only ground snapping changes the height.
                Vec3 direction = new Vec3(
                        away.x * cos - away.z * sin,
                        0.0D,
                        away.x * sin + away.z * cos);
                Vec3 raw = from.add(direction.scale(distance));
                // Unloaded chunks are skipped before any block lookup.
                if (!level.hasChunkAt(BlockPos.containing(raw)))
                    continue;
                Vec3 ground = SchattenMath.snapToGround(blocks, raw, level.getMinY());
                if (ground != null && dry(level, ground))
                    return ground;
            }
        }
        return null;
    }

    private static LivingEntity nearestEnemy(ServerLevel level, LivingEntity caster) {
        LivingEntity best = null;
        double bestSqr = ESCAPE_ENEMY_RADIUS * ESCAPE_ENEMY_RADIUS;
        // Starting bestSqr at 576 means a candidate inside the inflated box but 24 or more blocks
        // away is still ignored.
        for (LivingEntity candidate : CombatGeometry.livingEntities(level, caster,
                caster.getBoundingBox().inflate(ESCAPE_ENEMY_RADIUS),
                entity -> NpcQuincySupport.isValidTarget(caster, entity))) {
            double distanceSqr = candidate.distanceToSqr(caster);
            if (distanceSqr < bestSqr) {
                bestSqr = distanceSqr;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * True only when neither the feet block nor the block above holds any fluid.
     */
    private static boolean dry(ServerLevel level, Vec3 feet) {
        BlockPos pos = BlockPos.containing(feet);
        return level.getFluidState(pos).isEmpty() && level.getFluidState(pos.above()).isEmpty();
    }

    /**
     * Advances a player's cast after that player's tick; non-player casts advance from
     * onServerTick instead.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level))
            return;
        CastState state = ACTIVE.get(player.getUUID());
        if (state == null)
            return;
        tick(level, player, state);
    }

    /**
     * Advances non-player casts only. If the caster can no longer be found as a non-player living
     * entity in the stored level, its state is dropped without cues, and any stab lock on a live
     * target is released. The conditional remove keeps a newer state stored under the same UUID.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty())
            return;
        for (Map.Entry<UUID, CastState> entry : ACTIVE.entrySet()) {
            CastState state = entry.getValue();
            if (!state.npc)
                continue;
            if (state.level.getEntity(entry.getKey()) instanceof LivingEntity caster
                    && !(caster instanceof Player)) {
                tick(state.level, caster, state);
            } else if (ACTIVE.remove(entry.getKey(), state)) {
                INVULNERABLE_UNTIL.remove(entry.getKey());
                LivingEntity target = liveTarget(state.level, state);
                if (target != null) {
                    releaseTarget(target, state);
                }
            }
        }

    }

    /**
     * Phase driver keyed on ticks since start. It clears the cast if the caster died, is a
     * spectator, changed level, or the age is negative or past 55. Before the teleport at age 7
     * nothing else happens; after it, a plain step finishes at 11 and a backstab hands over to
     * tickBackstab.
     */
    private static void tick(ServerLevel level, LivingEntity caster, CastState state) {
        if (!caster.isAlive() || caster.isSpectator() || state.level != level) {
            clear(caster);
            return;
        }

        long age = level.getGameTime() - state.startTick;
        if (age < 0L || age > 35L + FAILSAFE_EXTRA_TICKS) {
            clear(caster);
            return;
        }
        // Repeated every tick so item use and fall distance cannot build up during the cast.
        if (caster.isUsingItem())
            caster.stopUsingItem();
        caster.resetFallDistance();

        if (!state.teleported) {
            if (age >= 7L)
                teleport(level, caster, state);
            return;
        }

        if (!state.backstab) {
            if (age >= 11L)
                finish(caster, state);
            return;
        }

        tickBackstab(level, caster, state, age);
    }

    /**
     * Cancels all damage to a caster while its deadline lies ahead; once it has passed, the next
     * incoming hit removes the entry instead. For a cast started at tick 100, hits at ticks 100 to
     * 116 are cancelled, and a hit at 117 lands and clears the entry.
     */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (INVULNERABLE_UNTIL.isEmpty()
                || !(event.getEntity() instanceof LivingEntity caster)
                || !(caster.level() instanceof ServerLevel level)
                || caster.level().isClientSide())
            return;
        Long until = INVULNERABLE_UNTIL.get(caster.getUUID());
        if (until == null)
            return;
        if (until > level.getGameTime())
            event.setCanceled(true);
        else
            INVULNERABLE_UNTIL.remove(caster.getUUID());
    }

    /**
     * A death mid-cast runs clear, so locks and clips are undone.
     */
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof LivingEntity caster && ACTIVE.containsKey(caster.getUUID()))
            clear(caster);
    }

    public static void clearRuntimeState(ServerPlayer player) {
        clear(player);
    }

    /**
     * Abort path. It drops the invulnerability entry even when no cast is running, and runs cancel
     * only when a state was actually removed, so a second call does nothing more.
     */
    private static void clear(LivingEntity caster) {
        if (caster == null)
            return;
        UUID casterId = caster.getUUID();
        INVULNERABLE_UNTIL.remove(casterId);
        CastState removed = ACTIVE.remove(casterId);
        if (removed == null)
            return;
        cancel(caster, removed);
    }

    /**
     * True only for players on the server side.
     */
    public static boolean isActive(Entity entity) {
        return entity instanceof Player
                && entity.level() != null
                && !entity.level().isClientSide()
                && ACTIVE.containsKey(entity.getUUID());
    }

    /**
     * Runs once, at age 7. For a backstab it recomputes the spot behind the target's current
     * facing. If that fails, it keeps the planned destination while the target is within 4 blocks
     * of it; otherwise it downgrades to a plain step, so tick finishes at 11 and targetId()
     * reports -1.
     */
    private static void teleport(ServerLevel level, LivingEntity caster, CastState state) {
        // Set first; tick reads this flag so the teleport runs only once.
        state.teleported = true;
        Vec3 destination = state.destination;
        float yaw = SchattenMath.wrapDegrees(caster.getYRot());
        if (state.backstab) {
            LivingEntity target = liveTarget(level, state);
            Vec3 refreshed = target == null ? null : refreshedBehind(level, caster, target);
            if (refreshed != null) {
                destination = refreshed;
                yaw = SchattenMath.wrapDegrees(target.getYRot());
            } else if (target != null && target.position().distanceTo(destination) <= 4.0D) {
                yaw = SchattenMath.wrapDegrees(target.getYRot());
            } else {
                state.backstab = false;
            }
        }
        state.destination = destination;
        state.emergeYaw = yaw;
        // A backstab levels pitch to 0 to face along the target's yaw; a plain step keeps the
        // current pitch.
        safeTeleport(caster, level, destination, yaw, state.backstab ? 0.0F : caster.getXRot());
        cue(caster, SchattenPayload.Phase.EMERGE, state.backstab ? state.targetId() : -1,
                destination, Vec3.ZERO, yaw, state.backstab);
        playSound(level, destination, BleachSounds.HEILIG_SCHATTEN_EMERGE);
        // The emerge clip runs two ticks longer when a backstab follows.
        sendAnimation(caster, ANIM_EMERGE, 4 + (state.backstab ? 2 : 0));
    }

    /**
     * Players pass themselves to the block query and air-walk floor check; non-player casters pass
     * null.
     */
    private static Vec3 refreshedBehind(ServerLevel level, LivingEntity caster, LivingEntity target) {
        Player player = caster instanceof Player self ? self : null;
        SchattenMath.BlockQuery blocks = SchattenMath.worldQuery(level, player);
        return SchattenMath.onAirWalkFloor(player, SchattenMath.snapToGround(blocks,
                SchattenMath.behind(target.position(), SchattenMath.wrapDegrees(target.getYRot()), 1.125D),
                level.getMinY()));
    }

    /**
     * Runs from age 7 on after a backstab survives the teleport. Up to and including age 30, the
     * cast clears if the target is gone or more than 4 blocks away; after that, a lost target just
     * skips the remaining hits. Each step fires once, at or after its age, guarded by its flag.
     */
    private static void tickBackstab(ServerLevel level, LivingEntity caster, CastState state, long age) {
        LivingEntity target = liveTarget(level, state);
        boolean beforeKick = age <= 30L;
        if (beforeKick && (target == null || target.distanceTo(caster) > 4.0D)) {
            clear(caster);
            return;
        }
        long clipStart = 11L;
        if (!state.backstabSent && age >= clipStart) {
            state.backstabSent = true;
            sendAnimation(caster, ANIM_BACKSTAB, 24);
        }
        // Only targets for which receivesClip holds get the stabbed clip; stabbedClipSent later
        // tells cancel to stop it.
        if (!state.stabbedClipSent
                && age >= clipStart + 2L
                && target != null
                && receivesClip(target)) {
            state.stabbedClipSent = true;
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(target, ANIM_STABBED, 22, false, 1.0F);
        }
        long stabAt = 14L;
        if (!state.stabbed && age >= stabAt && target != null) {
            stab(level, caster, state, target);
            // stab may end the cast itself, so this stops before anything runs against the removed
            // state.
            if (!ACTIVE.containsKey(caster.getUUID()))
                return;
        }
        long ripAt = 26L;
        if (!state.ripped && age >= ripAt && target != null) {
            state.ripped = true;
            // The rip reuses the entry wound point for its cue and sound and deals no damage.
            Vec3 rip = wound(target, SchattenMath.ENTRY_PX);
            cue(caster, SchattenPayload.Phase.RIP, target.getId(), rip, Vec3.ZERO,
                    SchattenMath.wrapDegrees(target.getYRot()), false);
            playSound(level, rip, BleachSounds.HEILIG_SCHATTEN_RIP);
        }
        long kickAt = 30L;
        if (!state.kicked && age >= kickAt && target != null)
            kick(level, caster, state, target);
        if (age >= 35L)
            finish(caster, state);
    }

    /**
     * Deals 10 damage ignoring invincibility frames. Unless the target is a boss or rejects combat
     * control, it then applies a 16-tick hard CC, which from age 14 lasts to the kick at 30. The
     * cast ends at once if the target died or a non-exempt target could not be locked; exempt
     * targets go on unlocked.
     */
    private static void stab(ServerLevel level, LivingEntity caster, CastState state, LivingEntity target) {
        state.stabbed = true;
        float targetYaw = SchattenMath.wrapDegrees(target.getYRot());
        Vec3 entry = wound(target, SchattenMath.ENTRY_PX);
        Vec3 exit = wound(target, SchattenMath.EXIT_PX);
        if (QuincyAbilityDamage.within(() -> InvincibilityFrameService.attackIgnoringIFrames(level, target,
                NpcQuincySupport.attackSource(caster), 10.0F))) {
            // Marks the target for a motion update and credits the caster only when the hit was
            // counted.
            target.hurtMarked = true;
            caster.setLastHurtMob(target);
            NpcQuincySupport.landed(caster, SKILL_ID, target);
        }
        boolean exempt = target instanceof BossControlPolicy
                || (target instanceof CombatActionImmunity immunity && immunity.rejectsCombatControl());
        if (target.isAlive() && !exempt) {
            CombatControlService.apply(caster, target, CombatControlRequest.hardCc(16)
                    .source(STAB_SOURCE)
                    .build());
            // Records whether the hard CC actually took, which decides both the STAB cue flag and
            // early termination below.
            state.targetLocked = CombatControlService.isHardCc(target);
        }
        cue(caster, SchattenPayload.Phase.STAB, target.getId(), entry, exit, targetYaw, state.targetLocked);
        playSound(level, entry, BleachSounds.HEILIG_SCHATTEN_STAB);
        if (!target.isAlive() || (!exempt && !state.targetLocked)) {
            ACTIVE.remove(caster.getUUID(), state);
            cancel(caster, state);
        }
    }

    /**
     * Releases the stab lock before the hit and knockback. Zeroing invulnerableTime lets the
     * 3-damage kick register despite any remaining hurt cooldown. Knockback along the emerge yaw
     * applies only if the target survives and its armor does not block it.
     */
    private static void kick(ServerLevel level, LivingEntity caster, CastState state, LivingEntity target) {
        state.kicked = true;
        releaseTarget(target, state);
        Vec3 contact = wound(target, SchattenMath.KICK_PX);
        Vec3 direction = SchattenMath.forward(state.emergeYaw);
        target.invulnerableTime = 0;
        if (QuincyAbilityDamage.hurt(level, target, NpcQuincySupport.attackSource(caster), 3.0F))
            caster.setLastHurtMob(target);
        if (target.isAlive() && !CombatArmorService.blocksKnockback(target, caster)) {
            target.setDeltaMovement(SchattenMath.kickVelocity(state.emergeYaw));
            target.hurtMarked = true;
        }
        cue(caster, SchattenPayload.Phase.KICK, target.getId(), contact, direction, state.emergeYaw, false);
        playSound(level, contact, BleachSounds.HEILIG_SCHATTEN_KICK);
    }

    /**
     * Normal end. It removes only this exact state, sends END and lifts the caster's own cast
     * lock; releasing the target is left to kick.
     */
    private static void finish(LivingEntity caster, CastState state) {
        ACTIVE.remove(caster.getUUID(), state);
        cue(caster, SchattenPayload.Phase.END, state.targetId(), caster.position(), Vec3.ZERO, state.emergeYaw, false);
        releaseSelf(caster);
    }

    /**
     * Abort end. It sends CLEAR, resets the caster's clip, releases any stab lock on a still-live
     * target and resets that target's clip if one was sent, then lifts the caster's own lock.
     */
    private static void cancel(LivingEntity caster, CastState state) {
        cue(caster, SchattenPayload.Phase.CLEAR, state.targetId(), caster.position(), Vec3.ZERO, state.emergeYaw, false);
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, "", 0, false, 1.0F);
        if (caster.level() instanceof ServerLevel level) {
            LivingEntity target = liveTarget(level, state);
            if (target != null) {
                releaseTarget(target, state);
                if (state.stabbedClipSent)
                    BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(target, "", 0, false, 1.0F);
            }
        }
        releaseSelf(caster);
    }

    /**
     * Does nothing unless this cast holds a lock. targetLocked is reset either way, but the
     * control is cleared only while STAB_SOURCE is still the target's last source.
     */
    private static void releaseTarget(LivingEntity target, CastState state) {
        if (!state.targetLocked)
            return;
        state.targetLocked = false;
        if (STAB_SOURCE.equals(target.getPersistentData().getStringOr("bc_cc_last_source", ""))) {
            CombatControlService.clearType(target, CombatControlType.HARD_CC);
            CombatControlService.clearMovementLock(target);
            CombatControlService.clearAbilityLock(target);
        }
    }

    /**
     * Clears the caster's soft CC and locks only while CAST_SOURCE is still its last control
     * source, leaving later control from elsewhere intact.
     */
    private static void releaseSelf(LivingEntity caster) {
        if (CAST_SOURCE.equals(caster.getPersistentData().getStringOr("bc_cc_last_source", ""))) {
            CombatControlService.clearType(caster, CombatControlType.SOFT_CC);
            CombatControlService.clearMovementLock(caster);
            CombatControlService.clearAbilityLock(caster);
        }
    }

    /**
     * Selects targets that get the stabbed clip and the alternate wound-point layout in wound.
     */
    static boolean receivesClip(LivingEntity target) {
        return target instanceof Player || target instanceof HumanoidRigEntity;
    }

    /**
     * Turns a SchattenMath pixel offset into a world point on the target, using its yaw, height,
     * width and whether receivesClip holds.
     */
    private static Vec3 wound(LivingEntity target, double[] px) {
        return SchattenMath.woundPoint(target.position(), SchattenMath.wrapDegrees(target.getYRot()),
                target.getBbHeight(), target.getBbWidth(), receivesClip(target), px);
    }

    /**
     * Resolves the target by UUID on each call rather than holding a reference. It returns null if
     * the target is missing, dead, removed or in another level, and always for a cast without a
     * target.
     */
    private static LivingEntity liveTarget(ServerLevel level, CastState state) {
        if (state.targetUuid == null)
            return null;
        Entity entity = level.getEntity(state.targetUuid);
        return entity instanceof LivingEntity living
                && living.isAlive()
                && !living.isRemoved()
                && living.level() == level
                ? living
                : null;
    }

    /**
     * Dismounts the caster and ejects its passengers before moving, then sets head and body yaw,
     * zeroes motion and fall distance, marks it for a motion update and stops a mob's current
     * path.
     */
    private static void safeTeleport(LivingEntity caster, ServerLevel level, Vec3 destination, float yaw, float pitch) {
        if (caster.isPassenger())
            caster.stopRiding();
        caster.ejectPassengers();
        caster.teleportTo(level, destination.x, destination.y, destination.z, Set.of(), yaw, pitch, false);
        caster.setYHeadRot(yaw);
        caster.setYBodyRot(yaw);
        caster.setDeltaMovement(Vec3.ZERO);
        caster.resetFallDistance();
        caster.hurtMarked = true;
        if (caster instanceof Mob mob)
            mob.getNavigation().stop();
    }

    /**
     * Broadcasts a phase to the caster and tracking clients; a targetId of -1 means no target.
     * What point, vector and flag carry differs per phase, as the callers show.
     */
    private static void cue(LivingEntity caster, SchattenPayload.Phase phase, int targetId, Vec3 point, Vec3 vector,
            float yaw, boolean flag) {
        BleachNetwork.sendSchattenToTrackingAndSelf(caster, phase, targetId, point, vector, yaw, flag);
    }

    /**
     * Durations are clamped to at least one tick.
     */
    private static void sendAnimation(LivingEntity caster, String clip, int durationTicks) {
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, clip, Math.max(1, durationTicks), false, 1.0F);
    }

    /**
     * Skips a sound whose registry holder is not bound.
     */
    private static void playSound(ServerLevel level, Vec3 point, DeferredHolder<SoundEvent, SoundEvent> sound) {
        if (sound == null || !sound.isBound())
            return;
        level.playSound(null, point.x, point.y, point.z, sound.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * The true overlay flag shows the message on the action bar; null or empty messages are
     * dropped.
     */
    private static void sendActionBar(ServerPlayer player, String message) {
        if (player == null || message == null || message.isEmpty())
            return;
        player.sendSystemMessage(Component.literal(message), true);
    }

    /**
     * Per-cast state. Final fields are fixed at begin, and the boolean flags mark phases already
     * done so each fires once.
     */
    private static final class CastState {
        /**
         * Level the cast started in; tick clears the cast if the caster is ticked in another.
         */
        private final ServerLevel level;
        private final long startTick;
        private final Vec3 origin;
        private final boolean npc;
        /**
         * Target captured at begin: the UUID for re-resolving through liveTarget, and the entity
         * id for payloads.
         */
        private final UUID targetUuid;
        private final int targetEntityId;
        /**
         * Replaced at teleport by the refreshed spot behind the target, when one is found.
         */
        private Vec3 destination;
        private float emergeYaw;
        /**
         * True only while a target exists and the teleport has not downgraded the cast.
         */
        private boolean backstab;
        private boolean teleported;
        private boolean backstabSent;
        private boolean stabbedClipSent;
        private boolean stabbed;
        /**
         * True while this cast's hard CC holds the target; releaseTarget checks it.
         */
        private boolean targetLocked;
        private boolean ripped;
        private boolean kicked;

        private CastState(ServerLevel level, long startTick, Vec3 origin, Vec3 destination, float yaw,
                LivingEntity target, boolean npc) {
            this.level = level;
            this.startTick = startTick;
            this.origin = origin;
            this.npc = npc;
            this.destination = destination;
            this.emergeYaw = yaw;
            this.backstab = target != null;
            this.targetUuid = target == null ? null : target.getUUID();
            this.targetEntityId = target == null ? -1 : target.getId();
        }

        /**
         * Returns -1 once the backstab is off, even though the entity id is kept.
         */
        private int targetId() {
            return backstab ? targetEntityId : -1;
        }

        /**
         * Soft-CC length for the caster: 36 ticks to cover a backstab through age 35, or 12 to
         * cover a plain step through age 11.
         */
        private int lockTicks() {
            return (backstab ? 35 : 11) + 1;
        }
    }
}
