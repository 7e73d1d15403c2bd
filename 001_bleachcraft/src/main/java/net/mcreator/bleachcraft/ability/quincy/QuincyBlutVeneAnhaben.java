/*
 * Runs a timed dome ability for server players, with the state kept in a concurrent map keyed by
 * player UUID that every handler here reads. tryUse checks the request, pays the cost, stores a
 * DomeState stamped with the cast game time, roots the caster and sends the first cue.
 * onPlayerTick works out the dome's age from that stamp on each tick and drives knockback,
 * release, projectile blocking, marking and delayed eruptions until the dome ends.
 * onIncomingDamage and blockProjectiles drain the shared hit points through absorb, which calls
 * end when they reach zero. onDeath, clearRuntimeState and onStartTracking handle teardown and
 * replay cues to players who start tracking late.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.BlutVeneAnhabenPayload;
import net.mcreator.bleachcraft.network.LateTrackingClock;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Quincy ability: Blut Vene Anhaben.  The caster is briefly rooted while a dome
 * rises around the cast point.  Nearby enemies are knocked back, enemies caught
 * inside are marked and take eruption damage after a short delay, and the dome
 * absorbs projectiles and attacks coming from outside until its hit points run
 * out (shatter) or its lifetime ends.
 */
public final class QuincyBlutVeneAnhaben {
    /**
     * Reiryoku spent per successful cast; it is charged only after the active and riding checks
     * pass, so a refused cast costs nothing.
     */
    private static final double REI_COST = 14.0;
    /**
     * Tag attached to the cast's crowd-control request; releaseSelf compares the player's last
     * recorded control source against it, so it only lifts control that this ability applied.
     */
    private static final String CAST_SOURCE = "quincy_blut_vene_anhaben_cast";

    public static final String ANIM_CAST = "heilig_blut_vene_anhaben_cast";
    public static final String ANIM_RISE = "heilig_blut_vene_anhaben_rise";

    /**
     * One dome per caster, keyed by UUID. An ended dome stays here for a short grace window, so a
     * new cast is refused until onPlayerTick or clearRuntimeState removes the entry. The
     * concurrent map lets onIncomingDamage iterate while entries are added or removed.
     */
    private static final Map<UUID, DomeState> ACTIVE = new ConcurrentHashMap<>();

    private QuincyBlutVeneAnhaben() {}

    public static boolean tryUse(ServerPlayer player, int slot1to9) {
        if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide()) {
            return false;
        }
        if (ACTIVE.containsKey(player.getUUID())) {
            sendActionBar(player, "Blut Vene Anhaben is already active.");
            return false;
        }
        if (player.isPassenger()) {
            sendActionBar(player, "Cannot use Blut Vene Anhaben while riding.");
            return false;
        }
        if (!AbilityUtils.spendRei(player, REI_COST)) {
            sendActionBar(player, "Not enough Reiryoku for Blut Vene Anhaben.");
            return false;
        }
        float yaw = SchattenMath.wrapDegrees(player.getYRot());
        // Anchor and cast time are fixed here; every later age is the level game time minus this
        // cast time, so all phase checks follow the world clock rather than a counter of their
        // own.
        DomeState state = new DomeState(level, player.position(), level.getGameTime(), yaw);
        ACTIVE.put(player.getUUID(), state);
        QuincyBasicCombatService.cancelForLockout(player);
        player.stopUsingItem();
        // Roots the caster for 22 ticks and locks abilities and movement; onPlayerTick releases
        // this early, at age 20, through releaseSelf.
        CombatControlService.apply(player, player, CombatControlRequest.softCc(22)
                .lockAbilities(true).lockMovement(true).zeroMotion(true).evasiveAllowed(false)
                .source(CAST_SOURCE).build());
        cue(player, state, BlutVeneAnhabenPayload.Phase.CAST, -1, state.anchor, Vec3.ZERO, 0);
        sendAnimation(player, ANIM_CAST, 22);
        playSound(level, state.anchor, BleachSounds.HEILIG_BLUT_VENE_ANHABEN_CAST, 1.0F, 1.0F);
        return true;
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        DomeState state = ACTIVE.get(player.getUUID());
        if (state == null) {
            return;
        }
        if (!player.isAlive() || player.isSpectator() || state.level != level) {
            clearRuntimeState(player);
            return;
        }
        // Age is ticks since the cast; for example, a cast at game time 1000 and a current time of
        // 1030 give age 30.
        int age = (int) (level.getGameTime() - state.castTime);
        // Hard cap: past the maximum lifetime the entry is removed outright with a CLEAR cue,
        // whether or not the dome has ended.
        if (age > BlutVeneAnhabenMath.maxLifetimeTicks()) {
            clearRuntimeState(player);
            return;
        }
        if (state.ended) {
            // Keep the ended state around briefly so late trackers still receive the end cue.
            if (age >= state.endAge + Math.max(10, 16)) {
                ACTIVE.remove(player.getUUID(), state);
            }
            return;
        }

        // During the rooted ages, velocity is zeroed and fall distance reset on each tick, on top
        // of the movement lock, so the caster neither drifts nor builds up fall damage while held.
        if (BlutVeneAnhabenMath.isRooted(age)) {
            player.setDeltaMovement(Vec3.ZERO);
            player.resetFallDistance();
        }
        // The exact-age checks fire once because this handler runs once per tick per player; if a
        // tick is skipped, its step is skipped too.
        if (age == 8) {
            knockback(level, player, state);
        }
        if (age == 20) {
            releaseSelf(player);
            sendAnimation(player, ANIM_RISE, 10);
        }
        if (BlutVeneAnhabenMath.isBarrierAge(age)) {
            blockProjectiles(level, player, state);
        }
        if (BlutVeneAnhabenMath.isTargetAge(age)) {
            target(level, player, state, age);
        }
        // Eruptions are resolved on every tick, not only during the target ages, so marked enemies
        // still erupt or are spared after marking stops.
        resolveEruptions(level, player, state, age);
        // The natural end comes at age 220 without a shatter; absorb may already have ended the
        // dome earlier in this same tick, hence the ended check.
        if (!state.ended && age >= 220) {
            end(level, player, state, age, false);
        }
    }

    private static void knockback(ServerLevel level, ServerPlayer owner, DomeState state) {
        // The box is a coarse filter; the distance check below trims its corners down to a sphere
        // of 2.6 blocks around the anchor.
        AABB box = new AABB(state.anchor, state.anchor).inflate(2.6D, 2.0D, 2.6D);
        for (LivingEntity target : CombatGeometry.livingEntities(level, owner, box,
                entity -> SchattenMath.isValidTarget(owner, entity))) {
            if (target.position().distanceTo(state.anchor) > 2.6D) {
                continue;
            }
            target.setDeltaMovement(target.getDeltaMovement().add(
                    BlutVeneAnhabenMath.knockback(target.position(), state.anchor)));
            // Flags the target so that the changed velocity is sent to clients.
            target.hurtMarked = true;
        }
    }

    private static List<LivingEntity> enemiesInside(
            ServerLevel level, ServerPlayer owner, DomeState state) {
        // The box runs from 1 block below the anchor to 7 above and 7 out on each side; the inside
        // predicate then decides who actually counts.
        double r = 7.0D;
        AABB box = new AABB(state.anchor.x - r, state.anchor.y - 1.0D, state.anchor.z - r,
                state.anchor.x + r, state.anchor.y + r, state.anchor.z + r);
        return CombatGeometry.livingEntities(level, owner, box, entity ->
                SchattenMath.isValidTarget(owner, entity)
                        && BlutVeneAnhabenMath.inside(entity.position(), state.anchor, r));
    }

    /**
     * Each enemy is marked at most once while its id is pending; an id leaves pending only by
     * erupting, by being spared or when the dome ends.
     */
    private static void target(ServerLevel level, ServerPlayer owner, DomeState state, int age) {
        for (LivingEntity enemy : enemiesInside(level, owner, state)) {
            if (state.pending.containsKey(enemy.getId())) {
                continue;
            }
            // The eruption is due 12 ticks after marking; for example, an enemy marked at age 40
            // erupts on the first tick whose age is at least 52.
            state.pending.put(enemy.getId(), age + 12);
            cue(owner, state, BlutVeneAnhabenPayload.Phase.TARGET, enemy.getId(), enemy.position(), Vec3.ZERO, 0);
        }
    }

    private static void resolveEruptions(ServerLevel level, ServerPlayer owner, DomeState state, int age) {
        if (state.pending.isEmpty()) {
            return;
        }
        List<Integer> done = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : state.pending.entrySet()) {
            Entity entity = level.getEntity(entry.getKey());
            // An entity counts as present only if it still resolves by id, is alive and is inside
            // radius 7. Leaving, dying or unloading spares it with a SPARED cue, which is placed
            // at the anchor when the entity can no longer be found.
            boolean present = entity instanceof LivingEntity living && living.isAlive()
                    && BlutVeneAnhabenMath.inside(living.position(), state.anchor, 7.0D);
            if (!present) {
                done.add(entry.getKey());
                cue(owner, state, BlutVeneAnhabenPayload.Phase.SPARED, entry.getKey(),
                        entity == null ? state.anchor : entity.position(), Vec3.ZERO, 0);
                continue;
            }
            if (age < entry.getValue()) {
                continue;
            }
            done.add(entry.getKey());
            LivingEntity target = (LivingEntity) entity;
            // Invulnerability is zeroed before the hit so recent damage can't swallow the
            // eruption, and zeroed again after it so the eruption itself doesn't shield the target
            // from the next hit.
            target.invulnerableTime = 0;
            QuincyAbilityDamage.hurt(level, target, owner.damageSources().playerAttack(owner), 6.0F);
            target.invulnerableTime = 0;
            cue(owner, state, BlutVeneAnhabenPayload.Phase.ERUPT, target.getId(), target.position(),
                    new Vec3(target.getBbWidth(), target.getBbHeight(), 0.0D), 0);
            playSound(level, target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D),
                    BleachSounds.HEILIG_BLUT_VENE_ANHABEN_ERUPT, 1.0F,
                    0.96F + level.getRandom().nextFloat() * 0.08F);
        }
        // Removal waits until after the loop because removing from the HashMap while iterating its
        // entry set would throw.
        done.forEach(state.pending::remove);
    }

    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim == null || !(victim.level() instanceof ServerLevel level)
                || event.isCanceled() || event.getAmount() <= 0.0F || ACTIVE.isEmpty()) {
            return;
        }
        // The causing entity is preferred, with the direct entity as the fallback; damage with
        // neither is never absorbed.
        Entity source = event.getSource() == null ? null
                : event.getSource().getEntity() != null ? event.getSource().getEntity()
                : event.getSource().getDirectEntity();
        if (source == null) {
            return;
        }
        // Both points are taken at the middle of their bounding boxes' height, so the inside tests
        // use body centres rather than feet.
        Vec3 victimCentre = victim.position().add(0.0D, victim.getBbHeight() * 0.5D, 0.0D);
        Vec3 sourcePoint = source.position().add(0.0D, source.getBbHeight() * 0.5D, 0.0D);
        for (Map.Entry<UUID, DomeState> entry : ACTIVE.entrySet()) {
            DomeState state = entry.getValue();
            if (state.level != level || state.ended) {
                continue;
            }
            int age = (int) (level.getGameTime() - state.castTime);
            // Only attacks from outside the dome against something inside it are absorbed.
            if (!BlutVeneAnhabenMath.isBarrierAge(age)
                    || !BlutVeneAnhabenMath.inside(victimCentre, state.anchor, 7.0D)
                    || BlutVeneAnhabenMath.inside(sourcePoint, state.anchor, 7.0D)) {
                continue;
            }
            // The owner is looked up by UUID, so the dome of an offline owner absorbs nothing.
            // Damage from the owner, or from a living attacker that isn't a valid target for the
            // owner, passes through.
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (owner == null || source == owner
                    || (source instanceof LivingEntity attacker && !SchattenMath.isValidTarget(owner, attacker))) {
                continue;
            }
            // Takes the larger of the original and current amounts, so reductions made earlier by
            // other handlers don't lessen the drain on the dome.
            float amount = Math.max(event.getOriginalAmount(), event.getAmount());
            event.setCanceled(true);
            event.setAmount(0.0F);
            absorb(level, owner, state, sourcePoint, amount, age);
            // Returning after the first matching dome means one hit drains only one dome, even
            // where domes overlap.
            return;
        }
    }

    private static void blockProjectiles(ServerLevel level, ServerPlayer owner, DomeState state) {
        // The projectile scan uses radius 10, wider than the dome's 7, so projectiles are recorded
        // before they can reach the shell.
        double r = 10.0D;
        AABB box = new AABB(state.anchor.x - r, state.anchor.y - 1.0D, state.anchor.z - r,
                state.anchor.x + r, state.anchor.y + r, state.anchor.z + r);
        Map<Integer, Vec3> seen = new HashMap<>();
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, box, Entity::isAlive)) {
            Entity shooter = projectile.getOwner();
            if (shooter == owner || shooter instanceof LivingEntity living
                    && !SchattenMath.isValidTarget(owner, living)) {
                continue;
            }
            Vec3 current = projectile.position();
            // The previous position comes from last tick's record. For a projectile first seen
            // this tick, its own old coordinates are used, so a fast shot that crosses during its
            // first scanned tick is still caught.
            Vec3 previous = state.projectiles.getOrDefault(projectile.getId(),
                    new Vec3(projectile.xo, projectile.yo, projectile.zo));
            seen.put(projectile.getId(), current);
            if (!BlutVeneAnhabenMath.crossesInward(previous, current, state.anchor)) {
                continue;
            }
            // An absorbed projectile is dropped from the record because it is discarded.
            seen.remove(projectile.getId());
            projectile.discard();
            int age = (int) (level.getGameTime() - state.castTime);
            // Each blocked projectile costs the dome a flat 5 hit points, placed from the
            // projectile's previous position; 20 projectiles break a full dome of 100.
            absorb(level, owner, state, previous, 5.0F, age);
            // Once the dome has ended, the remaining projectiles are neither blocked nor recorded.
            if (state.ended) {
                break;
            }
        }
        // Replacing the record with this tick's positions drops the ids of projectiles that left
        // the box or were discarded.
        state.projectiles.clear();
        state.projectiles.putAll(seen);
    }

    private static void absorb(ServerLevel level, ServerPlayer owner, DomeState state,
            Vec3 from, float amount, int age) {
        // Hit points are clamped at zero, and negative amounts take nothing away; for example, a
        // dome at 3 hit for 5 goes to 0 and shatters.
        state.hp = Math.max(0.0F, state.hp - Math.max(0.0F, amount));
        Vec3 normal = BlutVeneAnhabenMath.shellNormal(from, state.anchor);
        Vec3 point = BlutVeneAnhabenMath.shellPoint(from, state.anchor);
        // Stored so that the END cue, both here and in the late-tracking replay, carries the last
        // impact direction; the default points straight up.
        state.lastNormal = normal;
        // The HIT cue carries the remaining hit points rounded to a whole number.
        cue(owner, state, BlutVeneAnhabenPayload.Phase.HIT, -1, point, normal, Math.round(state.hp));
        playSound(level, point, BleachSounds.HEILIG_BLUT_VENE_ANHABEN_BLOCK, 0.9F,
                0.95F + level.getRandom().nextFloat() * 0.1F);
        if (state.hp <= 0.0F) {
            end(level, owner, state, age, true);
        }
    }

    private static void end(ServerLevel level, ServerPlayer owner, DomeState state, int age, boolean shatter) {
        // Only the first call takes effect: it fixes the end age and the shatter flag, and later
        // timeouts or hits change nothing.
        if (state.ended) {
            return;
        }
        state.ended = true;
        state.endAge = age;
        state.shattered = shatter;
        // Clearing pending stops any further eruptions and SPARED cues once the dome is down.
        state.pending.clear();
        cue(owner, state, BlutVeneAnhabenPayload.Phase.END, -1, state.anchor, state.lastNormal, shatter ? 1 : 0);
        if (shatter) {
            playSound(level, state.anchor.add(0.0D, 3.5D, 0.0D),
                    BleachSounds.HEILIG_BLUT_VENE_ANHABEN_SHATTER, 1.0F, 1.0F);
        }
    }

    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && ACTIVE.containsKey(player.getUUID())) {
            clearRuntimeState(player);
        }
    }

    /**
     * Full teardown: removes the entry, sends CLEAR and an empty animation clip with zero
     * duration, and releases the caster's control if the last source is still this ability. Does
     * nothing when no dome is stored.
     */
    public static void clearRuntimeState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        DomeState removed = ACTIVE.remove(player.getUUID());
        if (removed == null) {
            return;
        }
        cue(player, removed, BlutVeneAnhabenPayload.Phase.CLEAR, -1, removed.anchor, Vec3.ZERO, 0);
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0F);
        releaseSelf(player);
    }

    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof ServerPlayer caster)) {
            return;
        }
        DomeState state = ACTIVE.get(caster.getUUID());
        if (state == null || state.level != caster.level()) {
            return;
        }
        long now = state.level.getGameTime();
        // The helper gets the cast time, the current time and a window of the maximum lifetime
        // plus one tick; nothing is replayed when it reports false.
        if (!LateTrackingClock.running(state.castTime, now, BlutVeneAnhabenMath.maxLifetimeTicks() + 1L)) {
            return;
        }
        // CAST is stamped with the current game time, while the payload still carries the original
        // cast time and anchor.
        sendTo(observer, caster, state, BlutVeneAnhabenPayload.Phase.CAST, now, -1, state.anchor, Vec3.ZERO, 0);
        for (Map.Entry<Integer, Integer> entry : state.pending.entrySet()) {
            Entity target = state.level.getEntity(entry.getKey());
            if (target != null) {
                sendTo(observer, caster, state, BlutVeneAnhabenPayload.Phase.TARGET,
                        state.castTime + entry.getValue() - 12L,
                        entry.getKey(), target.position(), Vec3.ZERO, 0);
            }
        }
        if (state.ended) {
            // END is stamped with the game time at which the dome actually ended.
            sendTo(observer, caster, state, BlutVeneAnhabenPayload.Phase.END, state.castTime + state.endAge,
                    -1, state.anchor, state.lastNormal, state.shattered ? 1 : 0);
        }
    }

    private static void sendTo(ServerPlayer observer, ServerPlayer caster, DomeState state,
            BlutVeneAnhabenPayload.Phase phase, long gameTime, int target, Vec3 point, Vec3 normal, int value) {
        PacketDistributor.sendToPlayer(observer, new BlutVeneAnhabenPayload(
                caster.getId(), phase, gameTime, state.castTime, state.anchor,
                state.yaw, target, point, normal, value));
    }

    /**
     * True only during the rooted ages of a stored dome; non-players and players without a dome
     * give false.
     */
    public static boolean isCasting(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            DomeState state = ACTIVE.get(player.getUUID());
            return state != null && BlutVeneAnhabenMath.isRooted(
                    (int) (player.level().getGameTime() - state.castTime));
        }
        return false;
    }

    private static void releaseSelf(ServerPlayer player) {
        // The last control source is read from persistent data and defaults to an empty string, so
        // nothing is cleared if another source has applied control since the cast.
        if (CAST_SOURCE.equals(player.getPersistentData().getStringOr("bc_cc_last_source", ""))) {
            CombatControlService.clearType(player, CombatControlType.SOFT_CC);
            CombatControlService.clearMovementLock(player);
            CombatControlService.clearAbilityLock(player);
        }
    }

    private static void cue(ServerPlayer player, DomeState state, BlutVeneAnhabenPayload.Phase phase,
            int target, Vec3 point, Vec3 normal, int value) {
        BleachNetwork.sendBlutVeneAnhabenToTrackingAndSelf(player, phase, state.castTime,
                state.anchor, state.yaw, target, point, normal, value);
    }

    private static void sendAnimation(ServerPlayer player, String clip, int durationTicks) {
        // The duration is raised to at least 1 tick.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, clip, Math.max(1, durationTicks), false, 1.0F);
    }

    private static void playSound(
            ServerLevel level, Vec3 point, DeferredHolder<SoundEvent, SoundEvent> sound, float volume, float pitch) {
        // An absent or unbound sound holder is skipped instead of being played.
        if (sound == null || !sound.isBound()) return;
        level.playSound(null, point.x, point.y, point.z, sound.value(), SoundSource.PLAYERS, volume, pitch);
    }

    private static void sendActionBar(ServerPlayer player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.sendSystemMessage(Component.literal(message), true);
        }
    }

    /**
     * Runtime record for one cast; the tick, damage and projectile handlers above change it.
     */
    private static final class DomeState {
        private final ServerLevel level;
        private final Vec3 anchor;
        private final long castTime;
        private final float yaw;
        /**
         * Maps an entity id to the age at which that marked enemy erupts.
         */
        private final Map<Integer, Integer> pending = new HashMap<>();
        /**
         * Maps a projectile entity id to its position at the last scan.
         */
        private final Map<Integer, Vec3> projectiles = new HashMap<>();
        /**
         * Dome hit points, starting at 100 and drained by absorb.
         */
        private float hp = 100.0F;
        private Vec3 lastNormal = new Vec3(0.0D, 1.0D, 0.0D);
        private boolean ended;
        /**
         * Age at which end was called; it sets the grace window and the timestamp of the replayed
         * END cue.
         */
        private int endAge;
        private boolean shattered;

        private DomeState(ServerLevel level, Vec3 anchor, long castTime, float yaw) {
            this.level = level;
            this.anchor = anchor;
            this.castTime = castTime;
            this.yaw = yaw;
        }
    }
}
