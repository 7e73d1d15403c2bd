package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * Gritz: a tube flies at the target and, on landing, seals it in a coffin
 * through {@code CombatControlService}'s hard-CC rail plus a strong slow. A
 * heavy enough hit inside the break window cracks the coffin early.
 */
public final class GintoGritz {
    private GintoGritz() {
    }

    static final String SKILL = "gritz";
    static final double COST = 10.0;
    static final String CAST_CLIP = "ginto_gritz_cast";
    static final String SEAL_CLIP = "ginto_gritz_seal";
    public static final String BIND_SOURCE = "quincy_gritz";

    /** If the target is farther than this from the caster at landing, the
     cast fizzles. */
    static final double KEEP_RANGE = 32.0;

    /**
     * Every active cast by caster, and the subset that landed, by bound target.
     */
    private static final Map<UUID, Cast> ACTIVE = new ConcurrentHashMap<>();
    /**
     * BOUND holds only casts whose tube landed and bound its target; entries are removed with the
     * cast as value, so another cast's entry for the same target is left alone.
     */
    private static final Map<UUID, Cast> BOUND = new ConcurrentHashMap<>();

    /** Player cast. */
    public static boolean tryUse(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        if (ACTIVE.containsKey(player.getUUID())) {
            GintoServer.actionBar(player, "Gritz is already in flight.");
            return false;
        }
        // The cost is spent before the target search, so a failed search must refund it.
        if (!GintoServer.spend(player, COST, "Gritz")) {
            return false;
        }
        LivingEntity target = GintoServer.findTarget(player, 24.0, 0.5);
        if (target == null) {
            GintoServer.actionBar(player, "No Gritz target.");
            GintoServer.refund(player, COST);
            return false;
        }
        begin(level, player, target);
        return true;
    }

    /** NPC cast: aims at the given target (or the one in front) and keeps the
     caster busy until the coffin seals. */
    public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
        if (!GintoServer.npcCaster(caster) || ACTIVE.containsKey(caster.getUUID())) {
            return false;
        }
        LivingEntity aimed = target != null
                ? GintoServer.npcTarget(caster, target, 24.0, true)
                : GintoServer.findTarget(caster, 24.0, 0.5);
        if (aimed == null) {
            return false;
        }
        Cast cast = begin((ServerLevel) caster.level(), caster, aimed);
        // The NPC stays busy until the clamp time plus half a second.
        GintoServer.npcBusy(caster, "gritz", cast.startTick
                + GintoKitMath.ticks(cast.timeline.clamp())
                + GintoKitMath.ticks(0.5));
        return true;
    }

    /** True while Gritz is in flight or coffin-held for this caster. */
    public static boolean npcActive(LivingEntity caster) {
        return GintoServer.npcBusy(caster, "gritz");
    }

    /** Stand-down: frees the caster, releases a landed and unbroken bind, and
     clears the client cue. */
    public static void npcClear(LivingEntity caster) {
        if (caster == null) {
            return;
        }
        GintoServer.npcFree(caster, "gritz");
        Cast cast = ACTIVE.remove(caster.getUUID());
        if (cast == null) {
            return;
        }
        // Removing by key and value avoids dropping a newer cast that now binds the same target.
        BOUND.remove(cast.targetUuid, cast);
        // Only a landed, unbroken bind holds control and slowness to undo.
        if (cast.landed && !cast.broken && cast.level.getEntity(cast.targetUuid)
                instanceof LivingEntity target) {
            GintoServer.releaseControl(target, "quincy_gritz");
            target.removeEffect(MobEffects.SLOWNESS);
        }
        GintoServer.cue(caster, GintoCuePayload.of(caster.getId(),
                GintoCuePayload.Spell.GRITZ, GintoCuePayload.Phase.CLEAR,
                cast.startTick, caster.level().getGameTime(), cast.feet,
                cast.yaw, cast.crack, cast.targetId));
    }

    private static Cast begin(ServerLevel level, LivingEntity caster, LivingEntity target) {
        float yaw = (float) GintoKitMath.wrapDeg(caster.getYRot());
        Vec3 feet = caster.position();
        Vec3 from = GintoGritzMath.releasePoint(feet, yaw);
        double w = target.getBbWidth();
        double h = target.getBbHeight();
        Vec3 to = GintoGritzMath.crackPoint(target.position(), w, h, from);
        GintoGritzMath.Flight flight = GintoGritzMath.tubeFlight(from, to);
        Cast cast = new Cast(level, caster.getUUID(), target.getUUID(), target.getId(),
                level.getGameTime(), feet, yaw, flight.time(), w, h, to);
        ACTIVE.put(caster.getUUID(), cast);

        GintoServer.cue(caster, new GintoCuePayload(caster.getId(), GintoCuePayload.Spell.GRITZ,
                GintoCuePayload.Phase.START, cast.startTick, cast.startTick, feet, yaw,
                to, target.getId(), List.of(), List.of(from),
                List.of((float) flight.time(), (float) flight.apex(),
                        (float) w, (float) h)));
        GintoServer.animate(caster, CAST_CLIP, GintoKitMath.ticks(cast.timeline.clamp()) + 2);
        return cast;
    }

    /** Advances every active cast by one tick and drops the finished ones. */
    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // The iterator's remove keeps the walk valid while finished casts are dropped.
        Iterator<Map.Entry<UUID, Cast>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Cast> entry = it.next();
            Cast cast = entry.getValue();
            LivingEntity caster = GintoServer.caster(server, cast.level, entry.getKey());
            if (cast.step(caster)) {
                it.remove();
                BOUND.remove(cast.targetUuid, cast);
            }
        }
    }

    /**
     * A heavy enough hit on a bound target inside the break window cracks the
     * coffin: the bind and slow are released and the caster's clients are told.
     */
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        if (BOUND.isEmpty() || !(event.getEntity().level() instanceof ServerLevel)) {
            return;
        }
        Cast cast = BOUND.get(event.getEntity().getUUID());
        // A cast from another level, one already broken, or damage below the break threshold
        // leaves the coffin alone.
        if (cast == null || cast.level != event.getEntity().level() || cast.broken
                || !GintoGritzMath.breaksCoffin(event.getInflictedDamage())) {
            return;
        }
        // Hits outside the break window leave the coffin intact.
        double t = (cast.level.getGameTime() - cast.startTick) / 20.0;
        double[] window = GintoGritzMath.breakWindow(cast.timeline.crack());
        if (t < window[0] || t >= window[1]) {
            return;
        }
        cast.broken = true;
        cast.breakTick = cast.level.getGameTime();
        GintoServer.releaseControl(event.getEntity(), "quincy_gritz");
        event.getEntity().removeEffect(MobEffects.SLOWNESS);
        LivingEntity caster = GintoServer.caster(cast.level.getServer(), cast.level,
                cast.casterId);
        if (caster != null) {
            GintoServer.cue(caster, GintoCuePayload.of(caster.getId(),
                    GintoCuePayload.Spell.GRITZ, GintoCuePayload.Phase.BREAK,
                    cast.startTick, cast.level.getGameTime(), event.getEntity().position(),
                    cast.yaw, event.getEntity().position(), cast.targetId));
        }
    }

    /** Drops the player's cast, clearing the client cue if it had not landed. */
    public static void clearRuntimeState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        Cast cast = ACTIVE.remove(player.getUUID());
        if (cast == null) {
            return;
        }
        BOUND.remove(cast.targetUuid, cast);
        if (!cast.landed) {
            GintoServer.cue(player, GintoCuePayload.of(player.getId(),
                    GintoCuePayload.Spell.GRITZ, GintoCuePayload.Phase.CLEAR,
                    cast.startTick, player.level().getGameTime(), cast.feet,
                    cast.yaw, cast.crack, cast.targetId));
        }
    }

    /**
     * One cast's runtime. The target is re-resolved by uuid when the tube lands.
     */
    private static final class Cast {
        final ServerLevel level;
        final UUID casterId;
        final UUID targetUuid;
        final int targetId;
        final long startTick;
        final Vec3 feet;
        final float yaw;
        final double w;
        final double h;
        // Where the tube strikes; re-derived from the target's position on landing.
        Vec3 crack;
        final GintoGritzMath.Timeline timeline;
        boolean landed;
        boolean sealed;
        boolean broken;
        long breakTick;

        Cast(ServerLevel level, UUID casterId, UUID targetUuid, int targetId,
             long startTick, Vec3 feet, float yaw, double flightTime,
             double w, double h, Vec3 crack) {
            this.level = level;
            this.casterId = casterId;
            this.targetUuid = targetUuid;
            this.targetId = targetId;
            this.startTick = startTick;
            this.feet = feet;
            this.yaw = yaw;
            this.w = w;
            this.h = h;
            this.crack = crack;
            // NaN is passed as the second timeline argument.
            this.timeline = GintoGritzMath.timeline(flightTime, Double.NaN);
        }

        /** Advances one tick; returns true when the cast is finished. */
        boolean step(LivingEntity caster) {
            long now = level.getGameTime();
            long age = now - startTick;

            // A negative age or one past the end plus 20 ticks ends the cast regardless of state.
            if (age < 0 || age > GintoKitMath.ticks(timeline.end()) + 20) {
                return true;
            }

            if (!landed) {
                // Before landing, a missing caster or one in another level ends the cast.
                if (caster == null || caster.level() != level) {
                    return true;
                }
                if (age >= GintoKitMath.ticks(timeline.crack())) {
                    landed = true;
                    // land runs once, on the first tick at or past the crack time; its result
                    // decides whether the cast ends.
                    return land(caster);
                }
                return false;
            }

            // Sealing runs once; the caster animation is skipped if the caster is gone, but the
            // cast continues.
            if (!sealed && age >= GintoKitMath.ticks(timeline.clamp())) {
                sealed = true;
                if (caster != null && caster.level() == level) {
                    GintoServer.animate(caster, SEAL_CLIP, GintoKitMath.ticks(0.5));
                }
            }

            // A broken coffin bursts shortly after the break; otherwise on the timeline.
            long burst = broken
                    ? breakTick + GintoKitMath.ticks(0.08)
                    : startTick + GintoKitMath.ticks(timeline.burst());
            // When the target resisted, breakTick is set from the clamp time, so the burst follows
            // it by 0.08 s.
            return now >= burst;
        }

        /** The crack frame: resolve the target fresh and either bind it, let it
         resist, or fizzle. Returns true only when the cast fizzled. */
        boolean land(LivingEntity caster) {
            Entity entity = level.getEntity(targetUuid);
            // The target is looked up by uuid because the entity may have died, unloaded or moved
            // level during flight.
            if (!(entity instanceof LivingEntity target) || !target.isAlive()
                    || target.level() != level
                    || target.position().distanceTo(caster.position()) > KEEP_RANGE) {
                // Missing, dead, elsewhere or too far: fizzle at its last known point.
                Vec3 last = entity instanceof LivingEntity living && living.level() == level
                        ? GintoGritzMath.chestPoint(living.position(), living.getBbHeight())
                        : crack;
                // A fizzle frees an NPC caster at once rather than waiting out the busy time.
                GintoServer.npcFree(caster, "gritz");
                GintoServer.cue(caster, GintoCuePayload.of(caster.getId(),
                        GintoCuePayload.Spell.GRITZ, GintoCuePayload.Phase.FIZZLE,
                        startTick, level.getGameTime(), feet, yaw, last, targetId));
                return true;
            }

            // Re-derive the crack point from where the target stands now.
            crack = GintoGritzMath.crackPoint(target.position(), target.getBbWidth(),
                    target.getBbHeight(), GintoGritzMath.releasePoint(feet, yaw));

            CombatControlService.apply(caster, target,
                    CombatControlRequest.hardCc(60)
                            .source(BIND_SOURCE).build());
            // The bind is judged by whether hard CC actually holds after the request, not by the
            // call itself.
            boolean bound = CombatControlService.isHardCc(target);
            GintoHitEvent.post(caster, target, "gritz");
            if (!bound) {
                // The rail refused the bind: the target resists.
                GintoServer.cue(caster, GintoCuePayload.of(caster.getId(),
                        GintoCuePayload.Spell.GRITZ, GintoCuePayload.Phase.RESIST,
                        startTick, level.getGameTime(), target.position(), yaw,
                        crack, targetId));
                broken = true;
                // A resisting target skips BOUND, so damage events never reach this cast; the
                // burst is timed from the clamp instead.
                breakTick = startTick + GintoKitMath.ticks(timeline.clamp());
                return false;
            }

            // Slowness amplifier 5 freezes the target in place for the bind.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60,
                    5, false, false, true), caster);
            // Registering in BOUND only after a successful bind lets onLivingDamagePost find the
            // cast.
            BOUND.put(target.getUUID(), this);
            NpcQuincySupport.landed(caster, "gritz", target);

            // The client needs the ground height under the target for the fall.
            double ground = GintoServer.groundAt(level, target.getX(), target.getZ(),
                    target.getY() + 0.01, 0.5);
            GintoServer.cue(caster, new GintoCuePayload(caster.getId(),
                    GintoCuePayload.Spell.GRITZ, GintoCuePayload.Phase.LAND,
                    startTick, level.getGameTime(), target.position(), yaw, crack,
                    targetId, List.of(), List.of(), List.of(target.getBbWidth(),
                    target.getBbHeight(), Double.isNaN(ground) ? -1.0F : 1.0F,
                    (float) (Double.isNaN(ground) ? 0.0 : ground - target.getY()))));
            return false;
        }
    }
}
