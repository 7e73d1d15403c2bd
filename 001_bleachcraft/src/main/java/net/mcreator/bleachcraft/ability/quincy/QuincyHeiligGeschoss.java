/*
 * Runs a timed ability in which the caster is rooted for 20 ticks while four orbs orbit, and each
 * damage event the caster deals that qualifies launches one orb at the struck target. The orb
 * strikes once its computed flight time has passed. Per-caster state lives in ACTIVE. Players are
 * advanced from onPlayerTick and NPCs from onServerTick, and both go through tick(), which lands
 * due flights, expires orbs, starts the cooldown once and drops the state when the orb tracker
 * reports finished. onLivingDamagePost feeds hits into launch(). clear() ends a cast early on
 * death, a level change or the failsafe, and tells clients.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.entity.SpiritArrowEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.HeiligGeschossPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

/**
 * Heilig Geschoss. The caster summons four reishi orbs that orbit them. Each qualifying hit
 * the caster lands launches one orb, which arcs onto the struck target for 4.5 damage.
 */
public final class QuincyHeiligGeschoss {

    /**
     * Share of an orb strike's knockback that is kept: if the hit changed velocity from (0,0,0) to
     * (0.4,0.2,0), the target ends at (0.12,0.06,0).
     */
    private static final double FLINCH_KNOCKBACK_SCALE = 0.30d;

    /** Orbs stop homing on a target farther than this from the caster. */
    private static final double MAX_CHASE_DISTANCE = 48.0d;
    /** Hard limit on a cast's age before it is cleared. */
    private static final int FAILSAFE_TICKS = 22 * 20;

    private static final String ANIM_SUMMON = "heilig_geschoss_summon";
    private static final String ANIM_FLOURISH = "heilig_geschoss_flourish";
    /**
     * Tag written into the combat-control request, so releaseSelf can tell whether the caster's
     * last control came from this cast.
     */
    private static final String CAST_SOURCE = "heilig_geschoss_cast";

    /** Keyed by caster UUID. A caster channels at most one cast at a time. */
    private static final Map<UUID, GeschossState> ACTIVE = new ConcurrentHashMap<>();

    private QuincyHeiligGeschoss() {
    }

    /**
     * Player entry point. It fails on a client-side or non-server level, while a cast is already
     * running, or when 10 Rei cannot be spent. On success the pressed slot is kept in the state
     * for the later cooldown.
     */
    public static boolean tryUse(ServerPlayer sp, int slot1to9) {
        if (sp == null || !(sp.level() instanceof ServerLevel level) || sp.level().isClientSide())
            return false;

        GeschossState existing = ACTIVE.get(sp.getUUID());
        if (existing != null) {
            // Only orbs still orbiting or in flight count as left: 1 orbiting plus 1 flying shows
            // "2 orbs left".
            int left = existing.orbs.count(HeiligGeschossMath.Orbs.Status.ORBITING)
                    + existing.orbs.count(HeiligGeschossMath.Orbs.Status.FLYING);
            sendActionBar(sp, "Heilig Geschoss is active (" + left + (left == 1 ? " orb" : " orbs") + " left).");
            return false;
        }

        // Rei is checked after the active-cast test, so pressing again during a cast costs
        // nothing.
        if (!AbilityUtils.spendRei(sp, 10.0)) {
            sendActionBar(sp, "Not enough Reiryoku for Heilig Geschoss.");
            return false;
        }

        begin(level, sp, slot1to9);
        return true;
    }

    /** NPC/programmatic Heilig Geschoss activation. The server tick drives its orbit and strikes. */
    public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
        // Players are refused, so an NPC cast is never also ticked by onPlayerTick. No Rei is
        // spent on this path, and the target argument is not used.
        if (caster == null || caster instanceof Player || !(caster.level() instanceof ServerLevel level)
                || !caster.isAlive() || ACTIVE.containsKey(caster.getUUID()))
            return false;
        begin(level, caster, -1);
        return true;
    }

    public static boolean npcActive(LivingEntity caster) {
        GeschossState st = caster == null ? null : ACTIVE.get(caster.getUUID());
        // True only during the first 20 ticks after the summon, the window in which the caster is
        // rooted.
        return st != null && st.level.getGameTime() - st.orbs.summonTick() < 20L;
    }

    public static void npcClear(LivingEntity caster) {
        clear(caster);
    }

    /**
     * The state is registered before the effects and the root are sent. NPCs pass slot -1, and the
     * npc flag comes from the caster not being a Player.
     */
    private static void begin(ServerLevel level, LivingEntity caster, int slot1to9) {
        long now = level.getGameTime();
        // The yaw at summon time is kept so orbit offsets computed later at launch stay phased to
        // the caster's facing when cast.
        GeschossState state = new GeschossState(slot1to9, level, now, caster.getYRot(), !(caster instanceof Player));
        ACTIVE.put(caster.getUUID(), state);

        BleachNetwork.sendHeiligGeschossToTrackingAndSelf(caster, HeiligGeschossPayload.Phase.SUMMON,
                0, -1, caster.position(), 0f, 0f, 0f);
        playSound(level, caster.position(), BleachSounds.GESCHOSS_ACTIVATE, 1.0f, 1.0f);
        sendAnimation(caster, ANIM_SUMMON, 10);

        // Root the caster and lock abilities for the 20-tick cast.
        CombatControlService.apply(caster, caster, CombatControlRequest.softCc(20)
                .lockAbilities(true)
                .lockMovement(true)
                .zeroMotion(true)
                .evasiveAllowed(false)
                .source(CAST_SOURCE)
                .build());
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server-side players are handled; NPC casts are ticked from onServerTick instead.
        if (!(event.getEntity() instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel level))
            return;
        GeschossState st = ACTIVE.get(sp.getUUID());
        if (st == null)
            return;
        tick(level, sp, st);
    }

    /** Drives NPC casts; casts whose caster is no longer a loaded non-player entity are dropped. */
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty())
            return;
        // ConcurrentHashMap iterators tolerate removal during the loop, so entries can be dropped
        // while iterating.
        for (Map.Entry<UUID, GeschossState> e : ACTIVE.entrySet()) {
            GeschossState st = e.getValue();
            if (!st.npc)
                continue;
            // The caster is looked up by UUID in the level stored with the cast. If it is not
            // found there, or is now a Player, the entry is dropped. remove(key, st) leaves any
            // newer state under the same key alone.
            Entity raw = st.level.getEntity(e.getKey());
            if (raw instanceof LivingEntity caster && !(caster instanceof Player))
                tick(st.level, caster, st);
            else
                ACTIVE.remove(e.getKey(), st);
        }
    }

    private static void tick(ServerLevel level, LivingEntity caster, GeschossState st) {
        // A level mismatch, for example a player who changed dimension, ends the cast along with
        // death or spectator mode.
        if (!caster.isAlive() || caster.isSpectator() || st.level != level) {
            clear(caster);
            return;
        }

        final long now = level.getGameTime();
        final long age = now - st.orbs.summonTick();
        // Ends casts older than 440 ticks, and also those whose summon tick lies ahead of the
        // current game time.
        if (age < 0L || age > FAILSAFE_TICKS) {
            clear(caster);
            return;
        }

        // Half a second in, switch to the flourish clip.
        if (!st.flourishSent && age >= 10L) {
            st.flourishSent = true;
            sendAnimation(caster, ANIM_FLOURISH, 10);
        }

        tickFlights(level, caster, st, now);

        // FADE is sent only when expiry is due and expire() reports true.
        if (st.orbs.isExpiryDue(now) && st.orbs.expire())
            BleachNetwork.sendHeiligGeschossToTrackingAndSelf(caster, HeiligGeschossPayload.Phase.FADE,
                    0, -1, caster.position(), 0f, 0f, 0f);

        // A soft ambient tone once a second while orbs still orbit.
        if (age > 0L && age % 20L == 0L && st.orbs.anyOrbiting())
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.4f, 1.5f);

        // Checked every tick; startCooldown latches cooldownStarted, so the cooldown is applied at
        // most once per cast.
        if (st.orbs.cooldownDue())
            startCooldown(caster, st);

        // Removes the entry only if it still maps to this same state.
        if (st.orbs.finished())
            ACTIVE.remove(caster.getUUID(), st);
    }

    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        if (ACTIVE.isEmpty())
            return;
        // Damage tagged as an orb strike is ignored, so an orb's own hit cannot launch another
        // orb.
        if (QuincyAbilityDamage.current() == QuincyAbilityDamage.Kind.GESCHOSS_ORB)
            return;

        LivingEntity hit = event.getEntity();
        if (hit == null || !(hit.level() instanceof ServerLevel level))
            return;
        DamageSource src = event.getSource();
        // The caster is the entity credited by the damage source, so a projectile's hit counts for
        // its shooter.
        if (src == null || !(src.getEntity() instanceof LivingEntity caster))
            return;

        GeschossState st = ACTIVE.get(caster.getUUID());
        if (st == null || st.level != level || caster.level() != level || !caster.isAlive())
            return;

        // When CombatGeometry.owner yields a living entity for the entity hit, that entity becomes
        // the target instead.
        LivingEntity target = CombatGeometry.owner(hit) instanceof LivingEntity owner ? owner : hit;

        // A spirit arrow counts only when this caster owns it.
        boolean spiritArrow = src.getDirectEntity() instanceof SpiritArrowEntity arrow
                && arrow.getOwner() == caster;
        HeiligGeschossMath.HitSource kind = HeiligGeschossMath.classify(true, spiritArrow,
                QuincyAbilityDamage.current());
        double distSqr = CombatGeometry.distanceToSqr(target, caster.position());
        // HeiligGeschossMath.qualifies weighs the hit kind, the damage dealt, a self-hit, whether
        // the target is alive, friendliness and squared distance.
        if (!HeiligGeschossMath.qualifies(kind, event.getInflictedDamage(), target == caster,
                target.isAlive() && !target.isRemoved(), isFriendly(caster, target), distSqr))
            return;

        launch(level, caster, st, target);
    }

    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof LivingEntity caster && ACTIVE.containsKey(caster.getUUID()))
            clear(caster);
    }

    public static void clearRuntimeState(ServerPlayer sp) {
        clear(sp);
    }

    /**
     * Removes the state and broadcasts CLEAR. Inside the first 20 ticks it also stops the
     * animation by sending an empty clip, and for NPCs releases the cast's root. Nothing happens
     * when no cast is active.
     */
    private static void clear(LivingEntity caster) {
        if (caster == null)
            return;
        GeschossState st = ACTIVE.remove(caster.getUUID());
        if (st == null)
            return;
        BleachNetwork.sendHeiligGeschossToTrackingAndSelf(caster, HeiligGeschossPayload.Phase.CLEAR,
                0, -1, caster.position(), 0f, 0f, 0f);
        final long age = caster.level().getGameTime() - st.orbs.summonTick();
        if (age >= 0L && age < 20L) {
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, "", 0, false, 1.0f);
            if (st.npc)
                releaseSelf(caster);
        }
    }

    /**
     * Takes the next launchable orb and starts it from its current orbit position. Flight time and
     * apex height come from the distance to the aim point. The LAUNCH packet carries seconds, arc
     * and side for clients to draw the path, while the server only counts ticks.
     */
    private static void launch(ServerLevel level, LivingEntity caster, GeschossState st, LivingEntity target) {
        int orb = st.orbs.nextLaunchable();
        if (orb < 0)
            return;

        long now = level.getGameTime();
        Vec3 from = caster.position().add(HeiligGeschossMath.orbitOffset(orb, now - st.orbs.summonTick(), st.summonYaw));
        Vec3 to = aimPoint(target, from);
        double distance = from.distanceTo(to);
        float outSeconds = HeiligGeschossMath.flightSeconds(distance);
        float arc = HeiligGeschossMath.apexHeight(distance);
        // A negative launch ordinal aborts before any flight is stored or packet sent.
        int nth = st.orbs.launch(orb);
        if (nth < 0)
            return;
        float side = HeiligGeschossMath.sideForLaunch(nth);
        st.flights[orb] = new Flight(target.getUUID(), target.getId(), from, to,
                now, HeiligGeschossMath.flightTicks(outSeconds));

        BleachNetwork.sendHeiligGeschossToTrackingAndSelf(caster, HeiligGeschossPayload.Phase.LAUNCH,
                orb, target.getId(), from, outSeconds, arc, side);
        playSound(level, from, BleachSounds.SPIRIT_BOW_RELEASE, 1.0f, 1.0f);
    }

    /**
     * Walks all four flight slots. A live target keeps refreshing lastAim, so the impact follows a
     * moving target. Once the elapsed ticks reach the flight length (launch at tick 1000 with 12
     * ticks lands at 1012), the slot is cleared, the orb resolved and the strike made.
     */
    private static void tickFlights(ServerLevel level, LivingEntity caster, GeschossState st, long now) {
        for (int orb = 0; orb < 4; orb++) {
            Flight f = st.flights[orb];
            if (f == null)
                continue;

            LivingEntity target = liveTarget(level, caster, f);
            if (target != null) {
                // The previous aim is passed as the reference point, so for multipart targets the
                // closest point is measured from where the orb was last heading.
                f.lastAim = aimPoint(target, f.lastAim);
            }

            if (now - f.launchTick < f.ticks)
                continue;

            st.flights[orb] = null;
            st.orbs.resolve(orb);

            Vec3 where = f.lastAim;
            // A lost target still resolves the orb and shows the impact at the last aim, but deals
            // no damage.
            if (target != null) {
                strike(level, caster, target);
            }

            BleachNetwork.sendHeiligGeschossToTrackingAndSelf(caster, HeiligGeschossPayload.Phase.IMPACT,
                    orb, f.targetId, where, 0f, 0f, 0f);
            playSound(level, where, BleachSounds.HEILIG_GESCHOSS_IMPACT,
                    1.0f, 0.95f + level.getRandom().nextFloat() * 0.10f);
        }
    }

    /**
     * Null when the target is gone, dead, removed, in another level, or more than 48 blocks from
     * the caster (compared squared, against 2304).
     */
    private static LivingEntity liveTarget(ServerLevel level, LivingEntity caster, Flight f) {
        Entity raw = level.getEntity(f.targetUuid);
        if (!(raw instanceof LivingEntity l) || !l.isAlive() || l.isRemoved() || l.level() != level)
            return null;
        if (CombatGeometry.distanceToSqr(l, caster.position()) > MAX_CHASE_DISTANCE * MAX_CHASE_DISTANCE)
            return null;
        return l;
    }

    private static void strike(ServerLevel level, LivingEntity caster, LivingEntity target) {
        Vec3 before = target.getDeltaMovement();
        // Invulnerability frames are reset before the hit so the orb lands right after other
        // damage. They are reset again afterwards so later orbs in the same tick are not blocked.
        target.invulnerableTime = 0;

        boolean damaged = QuincyAbilityDamage.hurt(QuincyAbilityDamage.Kind.GESCHOSS_ORB,
                level, target, NpcQuincySupport.attackSource(caster), 4.5f);
        if (!damaged)
            return;

        target.invulnerableTime = 0;
        caster.setLastHurtMob(target);

        if (!target.isAlive())
            return;
        Vec3 after = target.getDeltaMovement();
        // Keeps the pre-hit velocity plus 30% of the change the hit caused.
        target.setDeltaMovement(before.add(after.subtract(before).scale(FLINCH_KNOCKBACK_SCALE)));
        // hurtMarked makes the server send the adjusted velocity to clients.
        target.hurtMarked = true;
    }

    private static void startCooldown(LivingEntity caster, GeschossState st) {
        if (st.cooldownStarted)
            return;
        st.cooldownStarted = true;
        // The cooldown is set only when NpcQuincySupport.player returns a player; it goes on the
        // slot recorded at cast.
        ServerPlayer sp = NpcQuincySupport.player(caster);
        if (sp != null)
            QuincyKidoAbilityDispatcher.startCooldownExternal(sp, st.slotUsed,
                    QuincyKidoAbilityDispatcher.heiligGeschossCooldownTicks());
    }

    /**
     * Lifts soft CC, the movement lock and the ability lock, but only when the last control source
     * recorded in persistent data is this cast's tag.
     */
    private static void releaseSelf(LivingEntity caster) {
        String last = caster.getPersistentData().getStringOr("bc_cc_last_source", "");
        if (!CAST_SOURCE.equals(last))
            return;
        CombatControlService.clearType(caster, CombatControlType.SOFT_CC);
        CombatControlService.clearMovementLock(caster);
        CombatControlService.clearAbilityLock(caster);
    }

    /**
     * Self, spectators, party members, entities allied in either direction and creative-mode
     * players all count as friendly.
     */
    private static boolean isFriendly(LivingEntity caster, LivingEntity target) {
        if (target == caster || target.isSpectator())
            return true;
        if (caster instanceof ServerPlayer sp && PartyRelations.isSameParty(sp, target))
            return true;
        if (caster.isAlliedTo(target) || target.isAlliedTo(caster))
            return true;
        return target instanceof ServerPlayer other && other.isCreative();
    }

    private static Vec3 aimPoint(LivingEntity target, Vec3 from) {
        if (CombatGeometry.multipart(target))
            return CombatGeometry.closestPoint(target, from);
        // For a 1.8-tall entity this aims 0.99 blocks above its feet, 55% of its height.
        return target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
    }

    private static void sendAnimation(LivingEntity caster, String clip, int durationTicks) {
        // The duration is clamped to at least 1 tick.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, clip,
                Math.max(1, durationTicks), false, 1.0f);
    }

    private static void playSound(ServerLevel level, Vec3 at,
            DeferredHolder<SoundEvent, SoundEvent> sound, float volume, float pitch) {
        // Sounds whose holder is not bound are skipped silently.
        if (sound == null || !sound.isBound())
            return;
        level.playSound(null, at.x, at.y, at.z, sound.value(), SoundSource.PLAYERS, volume, pitch);
    }

    private static void sendActionBar(ServerPlayer sp, String message) {
        if (sp == null || message == null || message.isEmpty())
            return;
        // The true flag shows the text on the action bar rather than in chat.
        sp.sendSystemMessage(Component.literal(message), true);
    }

    /**
     * State of one cast. flights is indexed by orb number 0 to 3, and orbs tracks every orb's
     * status from the summon tick.
     */
    private static final class GeschossState {
        private final int slotUsed;
        private final ServerLevel level;
        private final float summonYaw;
        private final boolean npc;
        private final HeiligGeschossMath.Orbs orbs;
        private final Flight[] flights = new Flight[4];
        private boolean flourishSent;
        private boolean cooldownStarted;

        private GeschossState(int slotUsed, ServerLevel level, long summonTick, float summonYaw, boolean npc) {
            this.slotUsed = slotUsed;
            this.level = level;
            // A non-finite yaw falls back to 0 so orbit offsets stay finite.
            this.summonYaw = Float.isFinite(summonYaw) ? summonYaw : 0.0f;
            this.npc = npc;
            this.orbs = new HeiligGeschossMath.Orbs(summonTick);
        }
    }

    /**
     * One orb in flight. The UUID re-finds the target each tick, and the numeric id is what the
     * packets carry.
     */
    private static final class Flight {
        private final UUID targetUuid;
        private final int targetId;
        private final long launchTick;
        private final int ticks;
        private Vec3 lastAim;

        private Flight(UUID targetUuid, int targetId, Vec3 start, Vec3 initialAim, long launchTick, int ticks) {
            this.targetUuid = targetUuid;
            this.targetId = targetId;
            // A null initial aim falls back to the start point, so lastAim is never null.
            this.lastAim = initialAim != null ? initialAim : start;
            this.launchTick = launchTick;
            this.ticks = ticks;
        }
    }
}
