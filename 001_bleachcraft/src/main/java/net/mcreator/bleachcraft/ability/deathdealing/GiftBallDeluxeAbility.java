/*
 * Runs a timed dome ability for a player or NPC caster, from the first checks to the final
 * teardown. tryUse, useNpc and qaActivate all funnel into activate, which spawns the zone entity,
 * registers a Domain with GiftBereichAbility, builds the per-caster sound score in SCORES and
 * schedules tick. tick then reschedules itself through KendoScheduler until finish removes the
 * Domain. Each tick holds the caster through the cutscene, plays due cues, applies the form, buffs
 * and effect pulses, and runs the end dissolve or death collapse. The event handlers and the
 * cleanup/deactivate entry points only stamp end or death times on the zone; the running tick loop
 * does the rest. Timing values are static fields that loadTiming fills once, and every timing path
 * calls it first.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingSounds.Pair;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBereichAbility.Domain;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.ability.quincy.NpcSchriftState;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Hasshein's Gift Ball Deluxe: the Gift Bereich zone cast under Vollstandig.
 * The caster is held through the cast and the transform cutscene, the dome
 * swells to its full radius, then stacks until it ends and dissolves. Death
 * collapses the zone. Timings and the extra sound cues come from
 * DeathdealingLayout.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class GiftBallDeluxeAbility {
    public static final int COOLDOWN = 4000;
    public static final String CAST_CLIP = "deathdealing_gift_ball_deluxe_cast";
    public static final String TRANSFORM_CLIP = "deathdealing_hasshein_transform";
    /**
     * Tag passed to applyHardCc at activation, so the freeze applied to a player caster is keyed
     * to this ability.
     */
    private static final String FREEZE_KEY = "gift_ball_deluxe_transform";
    /** Dome radius used for NPC casters. */
    public static final float NPC_RADIUS = 36f;
    /**
     * Written last inside the synchronized block of loadTiming; volatile makes the timing fields
     * written before it visible to any thread that reads it as true.
     */
    private static volatile boolean timingLoaded;
    /**
     * All of these are tick offsets from the zone's start time, except endTicks, which is
     * wallsTicks plus a fixed 3600; cutEnd marks both the release of the hold and the earliest
     * recast.
     */
    private static int castTicks, wallsTicks, cutStart, cutEnd, endTicks;
    private static int dissolveTicks;
    private static int formTicks, collapseStart, collapseEnd, stacksEvery, riseAt, riseLevels;
    /**
     * swellFrom and swellTo are in seconds, not ticks, because updateVisual compares them with t /
     * 20; healFrac and reiatsuFrac are fractions of the caster's maximum health and reiryoku.
     */
    private static float swellFrom, swellTo, introRadius, healFrac, reiatsuFrac;
    /**
     * Full dome radius, reached by the visual once the swell window has passed.
     */
    private static double radius;

    private GiftBallDeluxeAbility() {
    }

    /**
     * Cast for a player: requires the Deathdealing Schrift, active
     * Vollstandig, a free action and no running domain.
     */
    public static boolean tryUse(ServerPlayer player) {
        // Binds the ServerLevel for activate while rejecting null players and client-side calls in
        // the same test.
        if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide())
            return false;
        if (!GiftBallAbility.hasDeathdealing(player)) {
            actionBar(player, "Deathdealing Schrift required.");
            return false;
        }
        if (!isVollstandigActive(player)) {
            actionBar(player, "Gift Ball Deluxe requires Vollstandig.");
            return false;
        }
        if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) {
            actionBar(player, "Cannot use Gift Ball Deluxe right now.");
            return false;
        }
        if (hasDomain(player)) {
            actionBar(player, "Gift Ball Deluxe is already active.");
            return false;
        }
        // activate returns null only when the zone entity fails to spawn, and that case maps to
        // false here.
        return activate(level, player, false) != null;
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && GiftBereichAbility.isActive(player.getUUID());
    }

    public static boolean isActive(UUID playerId) {
        return GiftBereichAbility.isActive(playerId);
    }

    /**
     * True while the caster is still held in the cast / transform animation.
     */
    public static boolean isInAnimation(UUID playerId) {
        Domain domain = GiftBereichAbility.domain(playerId);
        // releaseCaster sets holdReleased to true, so this stays true from activation until the
        // hold is released at cutEnd, by a skip or by teardown.
        return domain != null && !domain.holdReleased;
    }

    /**
     * The caster's currently-registered deluxe zone, or null. */
    public static GiftBereichZoneEntity activeZone(ServerPlayer player) {
        Domain domain = player == null ? null : GiftBereichAbility.domain(player.getUUID());
        return domain == null ? null : domain.zone();
    }

    /**
     * Starts Lethal Overdrive inside the caster's fully formed Gift Bereich,
     * once per zone.
     */
    public static boolean recast(ServerPlayer player) {
        Domain domain = player == null ? null : GiftBereichAbility.domain(player.getUUID());
        GiftBereichZoneEntity zone = domain == null ? null : domain.zone();
        // End and death times are negative while unset, so a non-negative value in either means
        // the zone is already dissolving or collapsing.
        if (zone == null || zone.getEndTime() >= 0 || zone.getDeathTime() >= 0) return false;
        loadTiming();
        long now = domain.level.getGameTime();
        // Both the hold release and the elapsed time are required; for example, with cutEnd at 240
        // ticks, a recast 200 ticks after the start is refused even if a skip already released the
        // hold.
        if (!domain.holdReleased || now - zone.getStartTime() < cutEnd) {
            actionBar(player, "Gift Bereich is still forming.");
            return false;
        }
        if (zone.getOverdriveStart() >= 0) {
            actionBar(player, "Lethal Overdrive was already used in this Gift Bereich.");
            return false;
        }
        // The caster must stand within the domain radius of the zone centre, not merely own the
        // zone.
        if (!GiftBereichAbility.isInside(player, zone.centre(), domain.radius)) {
            actionBar(player, "Stand inside Gift Bereich to recast.");
            return false;
        }
        startRecast(domain, zone, player, now);
        actionBar(player, "Lethal Overdrive.");
        return true;
    }

    /**
     * Saves the output level before overdrive so tick can restore it once the overdrive window
     * closes, and pulls the next effect pulse forward. With stacksEvery at 30 and an output of 2
     * after start, the next pulse comes within round(30 / 3) = 10 ticks.
     */
    private static void startRecast(Domain domain, GiftBereichZoneEntity zone, LivingEntity caster, long now) {
        domain.outputBefore = zone.getOutputLevel();
        domain.overdriveReverted = false;
        LethalOverdrive.start(domain.level, caster, zone);
        domain.nextPulse = Math.min(domain.nextPulse, now + pulseTicks(zone.getOutputLevel()));
    }

    /**
     * NPC cast: needs an NPC caster in its Deathdealing form and no running
     * domain. The zone spawns at the NPC's feet. */
    public static boolean useNpc(LivingEntity caster) {
        // Requires a caster that GintoServer accepts as an NPC caster, an active form (the NPC
        // Schrift letter check in formActive) and no live domain; hasDomain also clears a stale
        // registration as a side effect.
        if (!GintoServer.npcCaster(caster) || !formActive(caster) || hasDomain(caster)) return false;
        return activate((ServerLevel) caster.level(), caster, false) != null;
    }

    public static boolean npcHasDome(LivingEntity caster) {
        return caster != null && GiftBereichAbility.domain(caster.getUUID()) != null;
    }

    /**
     * True while an NPC caster's deluxe is still in its animation phase,
     * OR a Lethal Overdrive hold is active. */
    public static boolean npcHeld(LivingEntity caster) {
        if (caster == null) return false;
        Domain domain = GiftBereichAbility.domain(caster.getUUID());
        // Only NPC domains count here; a player's cast hold is not reported, though an overdrive
        // hold is reported for either kind of caster.
        if (domain != null && domain.npc && !domain.holdReleased) return true;
        return LethalOverdrive.holding(caster);
    }

    public static boolean npcRecastReady(LivingEntity caster) {
        Domain domain = caster == null ? null : GiftBereichAbility.domain(caster.getUUID());
        GiftBereichZoneEntity zone = domain != null && domain.npc ? domain.zone() : null;
        // Mirrors the checks in recast without messages, and also requires the NPC to be in the
        // same level as its domain.
        if (zone == null || zone.getEndTime() >= 0 || zone.getDeathTime() >= 0 || zone.getOverdriveStart() >= 0
                || caster.level() != domain.level) return false;
        loadTiming();
        return domain.holdReleased && domain.level.getGameTime() - zone.getStartTime() >= cutEnd
                && GiftBereichAbility.isInside(caster, zone.centre(), domain.radius);
    }

    public static boolean recastNpc(LivingEntity caster) {
        if (!GintoServer.npcCaster(caster) || !npcRecastReady(caster)) return false;
        Domain domain = GiftBereichAbility.domain(caster.getUUID());
        startRecast(domain, domain.zone(), caster, domain.level.getGameTime());
        return true;
    }

    /**
     * Teardown for an NPC caster — drops the domain, overdrive and form state. */
    public static void npcClear(LivingEntity caster) {
        // Player casters are left untouched here; they go through cleanup, clearRuntimeState or
        // deactivate instead.
        if (caster instanceof ServerPlayer || caster == null) return;
        cleanup(caster);
        LethalOverdrive.clearRuntimeState(caster);
        NpcSchriftState.setHasshein(caster, false);
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // Only non-player entities are filtered here, because players get real invulnerability
        // from holdCaster while NPCs only get the flag.
        if (entity instanceof Player || entity.level().isClientSide()) return;
        Domain domain = GiftBereichAbility.domain(entity.getUUID());
        // The hit is cancelled while an NPC is held past cutStart, unless the damage source
        // carries the tag that bypasses invulnerability.
        if (domain != null && domain.npc && domain.invulnerableSet && !domain.holdReleased
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) event.setCanceled(true);
    }

    /** Alias of recast. */
    public static boolean increaseOutput(ServerPlayer player) {
        return recast(player);
    }

    /**
     * Test entry: spawn the dome without the Vollstandig and Schrift checks,
     * optionally skipping straight past the cutscene.
     */
    public static GiftBereichZoneEntity qaActivate(ServerPlayer player, boolean skipCutscene) {
        // The qa flag stored on the Domain makes tick skip the form check when deciding whether
        // the dome should end.
        if (player == null || !(player.level() instanceof ServerLevel level) || hasDomain(player)) return null;
        GiftBereichZoneEntity zone = activate(level, player, true);
        if (zone != null && skipCutscene) {
            loadTiming();
            qaSkipTo(zone, GiftBereichTimeline.cutsceneEnd());
        }
        return zone;
    }

    /** Move the test dome's running timeline to an arbitrary second. */
    public static void qaSkipTo(GiftBereichZoneEntity zone, float seconds) {
        if (zone == null || !(zone.level() instanceof ServerLevel level)) return;
        loadTiming();
        long now = level.getGameTime();
        // Back-dates the start time so that now minus start equals the requested second in ticks;
        // negative seconds are clamped to zero.
        zone.setStartTime(now - GiftBereichTimeline.ticks(Math.max(0f, seconds)));
        Domain domain = GiftBereichAbility.domain(zone.getOwnerUUID());
        // Only the zone currently registered for its owner is adjusted, so an old zone entity
        // cannot disturb a newer domain.
        if (domain != null && zone.getUUID().equals(domain.zoneId)) {
            // Resets the pulse schedule to the lowest possible time, which lies before any game
            // time.
            domain.nextPulse = Long.MIN_VALUE;
            if (GiftBereichTimeline.ticks(seconds) >= cutEnd) {
                domain.skipCutscene = true;
                // Only player owners are looked up here, so an NPC owner is released by its own
                // tick once t reaches cutEnd.
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(domain.ownerId);
                if (owner != null) {
                    releaseCaster(owner, domain, true);
                    if (!domain.formApplied) {
                        domain.formApplied = true;
                        HassheinForm.set(owner, true);
                    }
                }
            }
        }
    }

    public static void clearRuntimeState(ServerPlayer player) {
        cleanup(player);
    }
    /** Alias of clearRuntimeState. */
    public static void deactivate(ServerPlayer player) {
        cleanup(player);
    }

    /**
     * The death path (collapse) is taken when the caster is dead or has respawned as a new entity;
     * otherwise the dome is given an end time and dissolves. The zone itself stays until tick
     * reaches the end of that window and calls finish.
     */
    public static void cleanup(LivingEntity player) {
        if (player == null) return;
        Domain domain = GiftBereichAbility.domain(player.getUUID());
        if (domain == null) return;
        GiftBereichZoneEntity zone = domain.zone();
        if (zone == null) {
            finish(domain, player);
            return;
        }
        // A zone that is already ending is not stamped again, but the caster is still released and
        // the form flag rechecked below.
        if (zone.getEndTime() < 0 && zone.getDeathTime() < 0) {
            if (isDead(player) || ownerRespawned(player, domain)) {
                markDeath(domain, zone, player, domain.level.getGameTime());
                return;
            }
            zone.setEndTime(domain.level.getGameTime());
            LethalOverdrive.interrupt(zone, domain.level.getGameTime());
        }
        releaseCaster(player, domain, true);
        clearCasterFlag(player, domain);
    }

    /**
     * Unlike cleanup, this only stamps the end or death time; the caster is released later, by
     * markDeath or by finish once the dissolve completes.
     */
    public static void deactivate(UUID playerId) {
        Domain domain = GiftBereichAbility.domain(playerId);
        if (domain == null) return;
        GiftBereichZoneEntity zone = domain.zone();
        if (zone == null) {
            finish(domain, null);
            return;
        }
        if (zone.getEndTime() >= 0 || zone.getDeathTime() >= 0) return;
        LivingEntity owner = GintoServer.caster(domain.level.getServer(), domain.level, playerId);
        if (owner != null && (isDead(owner) || ownerRespawned(owner, domain)))
            markDeath(domain, zone, owner, domain.level.getGameTime());
        else {
            zone.setEndTime(domain.level.getGameTime());
            LethalOverdrive.interrupt(zone, domain.level.getGameTime());
        }
    }

    /**
     * Running last lets this skip any death that another handler cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().level().isClientSide())
            return;
        LivingEntity player = event.getEntity();
        Domain domain = GiftBereichAbility.domain(player.getUUID());
        // A registered domain whose entity is neither a server player nor flagged as an NPC domain
        // is ignored.
        if (domain != null && !(player instanceof ServerPlayer) && !domain.npc)
            return;
        GiftBereichZoneEntity zone = domain == null ? null : domain.zone();
        if (zone != null)
            markDeath(domain, zone, player, domain.level.getGameTime());
    }

    /**
     * Returning from the End is not a death, so it is excluded; any other respawn collapses the
     * zone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player))
            return;
        Domain domain = GiftBereichAbility.domain(player.getUUID());
        GiftBereichZoneEntity zone = domain == null ? null : domain.zone();
        if (zone != null)
            markDeath(domain, zone, player, domain.level.getGameTime());
    }

    /**
     * Idempotent: only the first of end or death is recorded, and the death time anchors the
     * collapse window used by tick and updateVisual.
     */
    private static void markDeath(Domain domain, GiftBereichZoneEntity zone, LivingEntity player, long now) {
        if (zone.getDeathTime() >= 0 || zone.getEndTime() >= 0)
            return;
        zone.setDeathTime(now);
        LethalOverdrive.interrupt(zone, now);
        if (player != null) {
            // The clip is not stopped here, so a death does not cut off whatever animation is
            // currently playing.
            releaseCaster(player, domain, false);
            setForm(player, false);
        }
    }

    private static boolean isDead(LivingEntity player) {
        return player != null && (!player.isAlive() || player.isDeadOrDying());
    }

    /**
     * A respawned player is a new entity with a new id, so a mismatch with the id recorded at
     * activation means the original caster died.
     */
    private static boolean ownerRespawned(LivingEntity player, Domain domain) {
        return player != null && domain.ownerEntityId >= 0 && player.getId() != domain.ownerEntityId;
    }

    /** Snapshot of a caster's Hasshein / dome state for fire-test verification. */
    public record QaState(boolean exists, boolean zonePresent, long gameTime, long startTime, long deathTime,
            long endTime, int outputLevel, boolean holdReleased, boolean hassheinForm) {
    }

    public static QaState qaState(ServerPlayer player) {
        // A null player reports no domain, -1 times and a released hold.
        if (player == null) return new QaState(false, false, 0, -1, -1, -1, 0, true, false);
        long now = player.level().getGameTime();
        Domain domain = GiftBereichAbility.domain(player.getUUID());
        GiftBereichZoneEntity zone = domain == null ? null : domain.zone();
        if (zone == null) return new QaState(domain != null, false, now, -1, -1, -1, 0,
                domain == null || domain.holdReleased, HassheinForm.isActive(player));
        return new QaState(true, true, now, zone.getStartTime(), zone.getDeathTime(), zone.getEndTime(), zone.getOutputLevel(), domain.holdReleased, HassheinForm.isActive(player));
    }

    // ---- internals ----

    private static boolean hasDomain(LivingEntity player) {
        Domain domain = GiftBereichAbility.domain(player.getUUID());
        if (domain == null)
            return false;
        // A domain with no zone that has not ticked for more than 40 ticks counts as stale and is
        // torn down; for example, a lastTick of 1000 checked at 1041 is finished.
        if (domain.zone() == null && domain.level.getGameTime() - domain.lastTick > 40) {
            finish(domain, player);
            return false;
        }
        return true;
    }

    /**
     * Order matters here: the Domain is registered before the first tick is scheduled, because
     * tick checks that the registered Domain is this exact object.
     */
    private static GiftBereichZoneEntity activate(ServerLevel level, LivingEntity player, boolean qa) {
        loadTiming();
        ServerPlayer asPlayer = player instanceof ServerPlayer sp ? sp : null;
        // Deluxe does not carry a Bawa Bawa rider: the mount is suspended.
        if (asPlayer != null && player.getVehicle() instanceof BawaBawaEntity)
            BawaMountService.suspend(asPlayer, BawaMountService.Reason.INVALID);
        Vec3 anchor = player.position();
        // The dome centre is raised above the caster's feet by the timeline's centre height, while
        // the anchor stays at the feet for the hold.
        Vec3 centre = anchor.add(0, GiftBereichTimeline.centreY(), 0);
        GiftBereichZoneEntity zone = GiftBereichZoneEntity.spawn(level, centre, player.getUUID(),
                asPlayer != null ? GiftBereichAbility.domeColor(asPlayer) : 0x8b008b);
        if (zone == null)
            return null;
        zone.setDomeYaw(player.getYRot());
        // NPC domes use the fixed NPC radius for both the walls and the Domain, which tick passes
        // on to the effects.
        if (asPlayer == null) zone.setWallRadius(NPC_RADIUS);
        Domain domain = new Domain(player.getUUID(), level, anchor, player.getYRot(), centre, qa);
        domain.zoneId = zone.getUUID();
        domain.lastTick = level.getGameTime();
        domain.ownerEntityId = player.getId();
        if (asPlayer == null) {
            domain.npc = true;
            domain.radius = NPC_RADIUS;
        }
        GiftBereichAbility.put(domain);
        updateVisual(zone, 0, level.getGameTime());
        if (asPlayer != null)
            CombatControlService.applyHardCc(player, cutEnd + 5, true, FREEZE_KEY);
        holdCaster(level, player, domain, 0);
        animate(player, CAST_CLIP, castTicks, zone.getStartTime());
        playSound(level, anchor, 1.2f, 1.0f);
        // Any earlier score for this caster is replaced; playScore ignores a score whose domain is
        // not the one currently ticking.
        SCORES.put(player.getUUID(), new HassheinScore(domain, hassheinScore()));
        actionBar(asPlayer, "Gift Ball Deluxe.");
        // The first tick runs one tick after the cast, and every later tick schedules its own
        // successor.
        KendoScheduler.runLater(level, 1, () -> tick(level, domain));
        return zone;
    }

    /**
     * Drives one domain: the hold, the score, the form, the stacking effects
     * and the end / death dissolve.
     */
    private static void tick(ServerLevel level, Domain domain) {
        // A loop whose Domain was removed or replaced by a newer cast stops here without
        // rescheduling.
        if (GiftBereichAbility.domain(domain.ownerId) != domain)
            return;
        long now = level.getGameTime();
        domain.lastTick = now;
        GiftBereichZoneEntity zone = domain.zone();
        LivingEntity owner = GintoServer.caster(level.getServer(), level, domain.ownerId);
        if (zone == null) {
            finish(domain, owner);
            return;
        }
        // Elapsed ticks since the zone start; qaSkipTo moves this by back-dating the start time.
        long t = now - zone.getStartTime();
        if (owner != null && (isDead(owner) || ownerRespawned(owner, domain)))
            markDeath(domain, zone, owner, now);
        if (zone.getDeathTime() >= 0) {
            // The collapse runs until the death time plus collapseEnd; for example, a death at
            // 5000 with collapseEnd at 632 is torn down at 5632.
            if (now >= zone.getDeathTime() + collapseEnd) {
                // The collapse plays itself out visually; the caster has
                // already been released by markDeath. Tear the domain down so
                // the registry can accept a new cast.
                finish(domain, owner);
                return;
            }
            updateVisual(zone, t, now);
            KendoScheduler.runLater(level, 5, () -> tick(level, domain));
            return;
        }
        if (zone.getEndTime() < 0) {
            // The dome ends when the owner is missing, changes level, loses its form (not checked
            // for test domes), or after endTicks, which is 3600 ticks after the walls go up.
            boolean end = owner == null || owner.level() != level || (!domain.qa && !formActive(owner)) || t >= endTicks;
            if (end) {
                zone.setEndTime(now);
                LethalOverdrive.interrupt(zone, now);
                if (owner != null) {
                    releaseCaster(owner, domain, true);
                    clearCasterFlag(owner, domain);
                }
            }
        }
        // This also catches an end stamped just above, so the dissolve visual starts in the same
        // tick.
        if (zone.getEndTime() >= 0) {
            if (now >= zone.getEndTime() + dissolveTicks) {
                // The dissolve has finished — tear the domain down.
                finish(domain, owner);
                return;
            }
            updateVisual(zone, t, now);
            KendoScheduler.runLater(level, 5, () -> tick(level, domain));
            return;
        }
        // The hold runs before the score, because a release here makes playScore drop the
        // remaining cues.
        holdCaster(level, owner, domain, t);
        playScore(level, owner, domain, t);
        // Reverts the output level once, at the first tick after the overdrive window closes.
        if (zone.getOverdriveStart() >= 0 && !domain.overdriveReverted && now >= zone.getOverdriveEnd()) {
            domain.overdriveReverted = true;
            zone.setOutput(domain.outputBefore, now);
        }
        // The form is applied once, at formTicks or immediately after a cutscene skip.
        if (!domain.formApplied && owner != null && (t >= formTicks || domain.skipCutscene)) {
            domain.formApplied = true;
            setForm(owner, true);
        }
        // The transform clip is sent once, only inside the cutscene window, lasting cutEnd minus
        // cutStart and synced to the zone start plus cutStart.
        if (!domain.transformClipSent && !domain.skipCutscene && t >= cutStart && t < cutEnd) {
            domain.transformClipSent = true;
            animate(owner, TRANSFORM_CLIP, cutEnd - cutStart, zone.getStartTime() + cutStart);
        }
        // Buffs are applied once when the walls go up; effect pulses then run every tick at the
        // spacing set by the current output level.
        if (t >= wallsTicks) {
            if (!domain.buffsApplied) {
                domain.buffsApplied = true;
                applyCasterBuffs(owner);
            }
            GiftBereichAbility.tickEffects(level, owner, zone, domain, now, pulseTicks(zone.getOutputLevel()), domain.radius);
        }
        updateVisual(zone, t, now);
        // While the caster is held, a one-tick cadence keeps them pinned to the anchor; after
        // release, five ticks is enough.
        KendoScheduler.runLater(level, domain.holdReleased ? 5 : 1, () -> tick(level, domain));
    }

    private static void finish(Domain domain, LivingEntity owner) {
        // Removing the Domain first makes any pending tick exit at its identity check.
        GiftBereichAbility.remove(domain);
        // Only a score belonging to this exact Domain is removed, so a newer cast's score
        // survives.
        SCORES.computeIfPresent(domain.ownerId, (id, score) -> score.domain == domain ? null : score);
        LethalOverdrive.clearRuntimeState(domain.ownerId);
        GiftBereichZoneEntity zone = domain.zone();
        if (zone != null)
            zone.discard();
        if (owner == null)
            owner = GintoServer.caster(domain.level.getServer(), domain.level, domain.ownerId);
        if (owner != null) {
            releaseCaster(owner, domain, true);
            clearCasterFlag(owner, domain);
        }
    }

    /**
     * Pins the caster at the anchor until cutEnd; the player-only gravity and invulnerability
     * changes are recorded so that releaseCaster reverts only what this code set.
     */
    private static void holdCaster(ServerLevel level, LivingEntity owner, Domain domain, long t) {
        if (owner == null || domain.holdReleased)
            return;
        if (t >= cutEnd || domain.skipCutscene) {
            releaseCaster(owner, domain, false);
            return;
        }
        // NPCs only get the flag set; the damage event cancels hits while it holds.
        if (domain.npc) {
            // NPC: only the flag is set; the damage event cancels hits while it holds.
            if (t >= cutStart) domain.invulnerableSet = true;
        } else {
            if (!owner.isNoGravity()) { owner.setNoGravity(true); domain.noGravitySet = true; }
            if (t >= cutStart && !owner.isInvulnerable()) { owner.setInvulnerable(true); domain.invulnerableSet = true; }
        }
        // Marking the entity as hurt makes the zeroed motion reach the client rather than being
        // overridden by client prediction.
        owner.setDeltaMovement(Vec3.ZERO);
        owner.resetFallDistance();
        owner.hurtMarked = true;
        Vec3 a = domain.anchor;
        // Teleports back only when the caster has drifted more than 0.1 blocks (0.01 squared) and
        // is still in the domain's level.
        if (owner.level() == level && owner.distanceToSqr(a.x, a.y, a.z) > 0.01) {
            owner.teleportTo(level, a.x, a.y, a.z, Set.of(), owner.getYRot(), owner.getXRot(), false);
            owner.setDeltaMovement(Vec3.ZERO);
        }
    }

    private static void releaseCaster(LivingEntity owner, Domain domain, boolean stopClip) {
        // The overdrive hold is released on every call, even when the cast hold was released
        // earlier; the remaining steps run only once per Domain.
        LethalOverdrive.releaseHold(owner);
        if (owner == null || domain.holdReleased)
            return;
        domain.holdReleased = true;
        if (!domain.npc) {
            CombatControlService.clearType(owner, CombatControlType.HARD_CC);
            CombatControlService.clearMovementLock(owner);
            CombatControlService.clearAbilityLock(owner);
        }
        if (domain.noGravitySet) {
            owner.setNoGravity(false);
            domain.noGravitySet = false;
        }
        if (domain.invulnerableSet) {
            // NPC invulnerability was only the Domain flag, so only players have the entity flag
            // cleared.
            if (!domain.npc) owner.setInvulnerable(false);
            domain.invulnerableSet = false;
        }
        // An empty clip name is sent with a length of zero, which stops the current animation.
        if (stopClip)
            animate(owner, "", 0);
    }

    /** Clear the Hasshein form flag unless the form is still justifiably allowed. */
    private static void clearCasterFlag(LivingEntity owner, Domain domain) {
        if (owner == null) return;
        // A player keeps the form while alive with Vollstandig still on; an NPC always loses it.
        if (domain.npc || !owner.isAlive() || !formActive(owner)) setForm(owner, false);
    }

    private static void setForm(LivingEntity owner, boolean on) {
        if (owner instanceof ServerPlayer player) HassheinForm.set(player, on);
        else NpcSchriftState.setHasshein(owner, on);
    }

    /** Heal and reiatsu top-up for the caster once the walls are up. */
    private static void applyCasterBuffs(LivingEntity caster) {
        if (caster == null || !caster.isAlive())
            return;
        // For example, a heal fraction of 0.20 on 40 maximum health restores 8.
        caster.heal(caster.getMaxHealth() * healFrac);
        if (caster instanceof ServerPlayer owner) {
            PlayerVariables variables = BleachcraftModVariables.get(owner);
            if (variables != null) {
                double max = GearStatBonusService.getEffectiveMaxReiryoku(owner, variables);
                // Raises current reiryoku to the fraction of the maximum, capped at the maximum,
                // but never lowers a higher current value; with a max of 500 and a fraction of
                // 1.0, the result is at least 500.
                variables.CurrentReiryoku = Math.max(variables.CurrentReiryoku, Math.min(max, max * reiatsuFrac));
                variables.syncPlayerVariables(owner);
            }
        }
    }

    private static void updateVisual(GiftBereichZoneEntity zone, long t, long now) {
        // Radius: small at the feet, swelling across the swell window to
        // the full dome.
        float seconds = t / 20f;
        float r;
        if (seconds <= swellFrom)
            r = introRadius;
        else if (seconds >= swellTo)
            r = (float) radius;
        else {
            // With a swell from 2.9 to 4.1 seconds, 3.5 seconds gives k = 0.5, which smoothstep
            // keeps at 0.5, so the radius sits halfway between the intro and full radius.
            float k = (seconds - swellFrom) / Math.max(0.001f, swellTo - swellFrom);
            k = k * k * (3 - 2 * k); // smoothstep
            r = introRadius + ((float) radius - introRadius) * k;
        }
        // Phase 0 is before the walls, 1 is after the walls, and 2 is dissolving or collapsing.
        int phase = t < wallsTicks ? 0 : 1;
        float alpha = 1f;
        if (zone.getEndTime() >= 0) {
            phase = 2;
            // Fades linearly over the dissolve; for example, 14 ticks into a 28-tick dissolve
            // gives an alpha of 0.5.
            alpha = 1f - Math.min(1f, (float) (now - zone.getEndTime()) / Math.max(1, dissolveTicks));
        } else if (zone.getDeathTime() >= 0) {
            long collapseFrom = zone.getDeathTime() + collapseStart;
            if (now >= collapseFrom) { // death collapse: the dome fades out
                phase = 2;
                // The collapse fades between the death time plus collapseStart and the death time
                // plus collapseEnd, with the divisor kept at least 1.
                alpha = 1f - Math.min(1f, (float) (now - collapseFrom) / Math.max(1, zone.getDeathTime() + collapseEnd - collapseFrom));
            }
        }
        zone.updateVisual(null, r, phase, alpha);
    }

    private static int pulseTicks(int outputLevel) {
        loadTiming();
        // Pulses speed up with output: with stacksEvery at 30, an output of 0 gives 30 ticks and
        // an output of 2 gives 10; negative outputs count as 0, and the result is at least 1.
        return Math.max(1, Math.round((float) stacksEvery / (1 + Math.max(0, outputLevel))));
    }

    private static void loadTiming() {
        if (timingLoaded) return;
        synchronized (GiftBallDeluxeAbility.class) {
            if (timingLoaded) return;
            // The cast clip is at least one tick long and never runs past the cutscene start.
            castTicks = Math.max(1, Math.min(GiftBereichTimeline.ticks(DeathdealingLayout.num("DELUXE", "hold", 3.6f)), GiftBereichTimeline.ticks(GiftBereichTimeline.cutsceneStart())));
            wallsTicks = GiftBereichTimeline.ticks(GiftBereichTimeline.wallsFrom());
            cutStart = GiftBereichTimeline.ticks(GiftBereichTimeline.cutsceneStart());
            cutEnd = GiftBereichTimeline.ticks(GiftBereichTimeline.cutsceneEnd());
            endTicks = wallsTicks + 3600;
            dissolveTicks = Math.max(1, GiftBereichTimeline.ticks(DeathdealingLayout.num("DELUXE", "dissolve_len", 1.4f)));
            // Only the first and last entries are used, so a single-value array makes the collapse
            // start and end coincide.
            float[] collapse = DeathdealingLayout.nums("DELUXE", "events.death.collapse", 30.0f, 31.6f);
            formTicks = GiftBereichTimeline.ticks(HassheinForm.formsAt());
            collapseStart = GiftBereichTimeline.ticks(collapse[0]);
            collapseEnd = GiftBereichTimeline.ticks(collapse[collapse.length - 1]);
            stacksEvery = Math.max(1, GiftBereichTimeline.ticks(DeathdealingLayout.num("DELUXE", "stacks_every", 1.5f)));
            riseAt = GiftBereichTimeline.ticks(DeathdealingLayout.num("DELUXE", "events.output_rise", 0.9f));
            riseLevels = Math.round(DeathdealingLayout.num("DELUXE", "events.output_levels", 2.0f));
            float[] swell = DeathdealingLayout.nums("DELUXE", "swell", 2.9f, 4.1f);
            swellFrom = swell[0];
            swellTo = swell[swell.length - 1];
            introRadius = DeathdealingLayout.num("DELUXE", "intro.r", 2.2f);
            healFrac = DeathdealingLayout.num("DELUXE", "heal", 0.20f);
            reiatsuFrac = DeathdealingLayout.num("DELUXE", "reiatsu", 1.0f);
            radius = GiftBereichTimeline.radius();
            timingLoaded = true;
        }
    }

    // Per-caster sound cues played during the Hasshein transform cutscene.
    private static final Map<UUID, HassheinScore> SCORES = new ConcurrentHashMap<>();

    /**
     * tick counts from the zone start, in the same frame as t in tick.
     */
    record Cue(int tick, Pair sound, float volume, float pitch) {
    }

    /**
     * next indexes the first cue not yet consumed in the sorted list, and only moves forward.
     */
    private static final class HassheinScore {
        final Domain domain;
        final List<Cue> cues;
        int next;

        HassheinScore(Domain domain, List<Cue> cues) {
            this.domain = domain;
            this.cues = cues;
        }
    }

    /**
     * The score is dropped once the hold is released, the cutscene is skipped, or the owner dies
     * or leaves the level.
     */
    private static void playScore(ServerLevel level, LivingEntity owner, Domain domain, long t) {
        HassheinScore score = SCORES.get(domain.ownerId);
        if (score == null || score.domain != domain)
            return;
        if (owner == null || domain.holdReleased || domain.skipCutscene || !owner.isAlive()
                || owner.level() != level) {
            SCORES.remove(domain.ownerId, score);
            return;
        }
        // Every due cue is consumed, but only cues at most 2 ticks late are played; a cue at 100
        // reached at t = 105 is skipped silently, so a lag spike does not burst out stale sounds.
        while (score.next < score.cues.size() && score.cues.get(score.next).tick() <= t) {
            Cue cue = score.cues.get(score.next++);
            if (t - cue.tick() <= 2)
                DeathdealingSounds.play(level, NpcQuincySupport.player(owner), domain.anchor, cue.sound(),
                        cue.volume(), cue.pitch());
        }
        // An exhausted score is removed so that later ticks return at once.
        if (score.next >= score.cues.size())
            SCORES.remove(domain.ownerId, score);
    }

    static List<Cue> hassheinScore() {
        // All cue times are offset from the cutscene start, in ticks.
        int t0 = GiftBereichTimeline.ticks(GiftBereichTimeline.cutsceneStart());
        List<Cue> timeline = new ArrayList<>();
        JsonElement declared = DeathdealingLayout.get("SOUND_EVENTS").get("hasshein");
        if (declared != null && declared.isJsonArray()) {
            for (JsonElement entry : declared.getAsJsonArray()) {
                // Column order is id, time, pitch, volume, so the Cue constructor takes column 3
                // as volume and column 2 as pitch.
                if (!entry.isJsonArray() || entry.getAsJsonArray().size() < 4)
                    continue; // rows need id, time, pitch and volume
                var fields = entry.getAsJsonArray();
                // Unknown sound ids give null and the row is dropped.
                Pair sound = hassheinSound(fields.get(0).getAsString());
                if (sound == null)
                    continue;
                timeline.add(new Cue(t0 + DeathdealingSounds.ticks(fields.get(1).getAsDouble()),
                        sound, fields.get(3).getAsFloat(), fields.get(2).getAsFloat()));
            }
        } else {
            // The fallback cues are not in time order (12.1 seconds is listed before 8.92), which
            // is why the sort below is needed.
            timeline.add(new Cue(t0, hassheinSound("vollstandig_pressure"), 0.5f, 1.0f));
            timeline.add(new Cue(t0, hassheinSound("vollstandig_riser"), 0.9f, 1.0f));
            timeline.add(new Cue(t0 + DeathdealingSounds.ticks(0.6), hassheinSound("vollstandig_roar"), 1.0f, 1.0f));
            timeline.add(new Cue(t0 + DeathdealingSounds.ticks(12.1), hassheinSound("gift_ball_deluxe_cast"), 0.7f, 1.1f));
            timeline.add(new Cue(t0 + DeathdealingSounds.ticks(8.92), hassheinSound("gift_bereich_cast"), 0.9f, 1.0f));
        }
        {
            // One ding per imprint orb, spaced by the ding gap from the start
            // of the imprint form window.
            float[] imprint = DeathdealingLayout.nums("HASSHEIN_IMPRINT", "form", 10.4f, 11.2f);
            // With the defaults, a seven-entry fallback array plus a count of 7 gives 14 dings.
            int dingCount = DeathdealingLayout.nums("HASSHEIN_IMPRINT", "arm_row.back", new float[7]).length
                    + Math.round(DeathdealingLayout.num("HASSHEIN_IMPRINT", "right_row.count", 7.0f));
            // The gap between dings is at least one tick, so dings never stack on the same tick.
            int dingGap = Math.max(1, DeathdealingSounds.ticks(
                    GiftBallAbility.layoutScalar("HASSHEIN_DING_GAP", 0.05f)));
            // Pitches cycle through this array by ding index; the defaults alternate between 1.0
            // and 1.025.
            float[] dingRates = layoutArray("HASSHEIN_DING_RATES", 1.0f, 1.025f);
            float dingGain = DeathdealingLayout.num("SPAWN_DINGS", "gain", 1.0f);
            int orbs = t0 + DeathdealingSounds.ticks(imprint[0]);
            // Each ding picks one of two ding variants by whether labHash of its index falls below
            // 0.5.
            for (int i = 0; i < dingCount; i++)
                timeline.add(new Cue(orbs + i * dingGap,
                        DeathdealingSounds.ding(LethalOverdrive.labHash(i, 601.0) < 0.5f ? 0 : 1),
                        dingGain, dingRates[i % dingRates.length]));
        }
        // unresolved sounds stay silent
        timeline.removeIf(cue -> cue.sound() == null); // unresolved sounds stay silent
        timeline.sort(Comparator.comparingInt(Cue::tick));
        // The result is immutable, and playScore only reads it by index.
        return List.copyOf(timeline);
    }

    /** Sound ids the Hasshein score supports. */
    private static Pair hassheinSound(String id) {
        return switch (id) {
            case "vollstandig_pressure" -> Pair.mono(BleachSounds.SPIRITUAL_PRESSURE);
            case "vollstandig_riser" -> Pair.mono(BleachSounds.VOLLSTANDIG_HEART_RISER);
            case "vollstandig_roar" -> Pair.mono(BleachSounds.VOLLSTANDIG_TRANSFORMATION);
            case "gift_ball_deluxe_cast" -> Pair.mono(BleachSounds.GIFT_BALL_DELUXE_CAST);
            case "gift_bereich_cast" -> Pair.mono(BleachSounds.GIFT_BEREICH_CAST);
            default -> null;
        };
    }

    private static float[] layoutArray(String export, float... fallback) {
        JsonElement e = DeathdealingLayout.root().get(export);
        // A missing, non-array or empty export falls back to the given values.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() == 0) return fallback;
        var a = e.getAsJsonArray();
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }
    private static void animate(LivingEntity player, String name, int ticks) {
        animate(player, name, ticks, -1L);
    }
    /**
     * Non-empty clips last at least one tick, and a sync of -1 is passed when no start time is
     * given.
     */
    private static void animate(LivingEntity player, String name, int ticks, long sync) {
        if (player != null)
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, name, name.isEmpty() ? 0 : Math.max(1, ticks), false, 1f, sync);
    }

    /** Reads the Vollstandig player variable. */
    private static boolean isVollstandigActive(ServerPlayer player) {
        PlayerVariables variables = BleachcraftModVariables.get(player);
        return variables != null && variables.Vollstandig;
    }

    private static boolean formActive(LivingEntity caster) {
        if (caster instanceof ServerPlayer player) return isVollstandigActive(player);
        // NPCs count as in form when their Schrift letter is "D".
        return "D".equals(NpcSchriftState.letter(caster));
    }

    private static void playSound(ServerLevel level, Vec3 pos, float volume, float pitch) {
        // If the custom cast sound is not bound, a vanilla beacon sound at 0.8 of the pitch plays
        // instead.
        if (BleachSounds.GIFT_BALL_DELUXE_CAST.isBound()) level.playSound(null, pos.x, pos.y, pos.z,
                BleachSounds.GIFT_BALL_DELUXE_CAST.get(), SoundSource.PLAYERS, volume, pitch);
        else level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, volume, pitch * 0.8f);
    }

    private static void actionBar(ServerPlayer player, String message) {
        // The true flag shows the message in the action bar rather than in chat; null players,
        // such as NPCs, are ignored.
        if (player != null && message != null && !message.isEmpty()) player.sendSystemMessage(Component.literal(message), true);
    }
}
