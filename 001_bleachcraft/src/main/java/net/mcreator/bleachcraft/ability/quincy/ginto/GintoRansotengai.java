package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.MovementImpairmentImmunity;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Ginto's {@link #SKILL}: a server-side self-buff.
 *
 * <p>{@link #tryUse} spends {@link #COST}, briefly roots the caster, grants movement-impairment
 * immunity and {@link MobEffects#SPEED} for the buff's duration and broadcasts a
 * {@link GintoCuePayload.Spell#RANSOTENGAI} {@code START} cue. {@link #tick} strips any
 * {@link MobEffects#SLOWNESS} the caster acquires mid-buff; on natural expiry the caster kneels
 * under a hard lock and then rises.
 */
public final class GintoRansotengai {

    /**
     * Key under which NPC busy state is kept; it must match the "ransotengai" literals used below.
     */
    static final String SKILL = "ransotengai";

    static final double COST = 14.0;
    static final String CAST_CLIP = "ginto_ransotengai_cast";
    static final String KNEEL_CLIP = "ginto_ransotengai_kneel";
    static final String RISE_CLIP = "ginto_ransotengai_rise";

    /** Source of the short self-root applied at cast. */
    static final String ROOT_SOURCE = "quincy_ransotengai";

    /** Value sent with the {@code END} cue when the caster kneels. */
    public static final int END_KNEELS = 1;

    /**
     * Static maps keyed by UUID that are read by the server tick. A caster is never in both maps
     * at once, because an entry moves to KNEELING only after it leaves ACTIVE.
     */
    private static final Map<UUID, Buff> ACTIVE = new ConcurrentHashMap<>();
    private static final Map<UUID, Kneel> KNEELING = new ConcurrentHashMap<>();

    private GintoRansotengai() {
    }

    /** Self-or-nothing: returns true when the cast started. */
    public static boolean tryUse(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        // Both states block a recast. The cost is spent only after these checks pass.
        if (ACTIVE.containsKey(player.getUUID()) || KNEELING.containsKey(player.getUUID())) {
            return false;
        }
        if (!GintoServer.spend(player, COST, "Ransotengai")) {
            return false;
        }
        begin(level, player);
        return true;
    }

    /** Same self-buff for an NPC caster. */
    public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
        // NPCs pay no cost, but the same active and kneeling checks apply.
        if (!GintoServer.npcCaster(caster) || ACTIVE.containsKey(caster.getUUID())) {
            return false;
        }
        if (KNEELING.containsKey(caster.getUUID())) {
            return false;
        }
        long start = begin((ServerLevel) caster.level(), caster);
        // Keeps the NPC busy for 22 ticks, the same length as the cast clip.
        GintoServer.npcBusy(caster, "ransotengai", start + GintoKitMath.ticks(1.10d));
        return true;
    }

    public static boolean npcActive(LivingEntity caster) {
        return caster != null && (KNEELING.containsKey(caster.getUUID()) || GintoServer.npcBusy(caster, "ransotengai"));
    }

    public static void npcClear(LivingEntity caster) {
        if (caster == null) {
            return;
        }
        GintoServer.npcFree(caster, "ransotengai");
        if (KNEELING.containsKey(caster.getUUID())) {
            GintoServer.releaseControl(caster, "quincy_ransotengai_kneel");
        }
        clear(caster);
    }

    private static long begin(ServerLevel level, LivingEntity caster) {
        long startTick = level.getGameTime();
        // 200 ticks. tick() uses the same ticks(10.0) to detect expiry, so the two must stay
        // equal.
        int buffTicks = GintoKitMath.ticks(10.0);
        ACTIVE.put(caster.getUUID(), new Buff(level, startTick));
        // A 12-tick root released in end() under the same source.
        GintoServer.rootSelf(caster, GintoKitMath.ticks(0.62), ROOT_SOURCE);
        MovementImpairmentImmunity.grant(caster, startTick + buffTicks);
        // Clear any pre-existing slowdown at cast.
        caster.removeEffect(MobEffects.SLOWNESS);
        // Speed I, which expires at the same time as the immunity window.
        caster.addEffect(new MobEffectInstance(MobEffects.SPEED, buffTicks, 0, false, false, true), caster);

        GintoServer.animate(caster, CAST_CLIP, GintoKitMath.ticks(1.1));
        GintoServer.cue(caster, GintoCuePayload.of(caster.getId(), GintoCuePayload.Spell.RANSOTENGAI,
            GintoCuePayload.Phase.START, startTick, startTick,
            caster.position(), (float) GintoKitMath.wrapDeg(caster.getYRot()), caster.position(), -1));
        return startTick;
    }

    /** Does this entity have the buff. */
    public static boolean isActive(LivingEntity caster) {
        return caster != null && ACTIVE.containsKey(caster.getUUID());
    }

    /** Is this entity in the post-buff kneel. */
    public static boolean isKneeling(LivingEntity caster) {
        return caster != null && KNEELING.containsKey(caster.getUUID());
    }

    /**
     * Per-tick: keep slowness off buffed casters, end buffs on expiry (with a kneel) or early
     * when the caster dies, changes dimension or is gone (without one), and play the rise when
     * a kneel is over.
     */
    public static void tick(MinecraftServer server) {
        if (!ACTIVE.isEmpty()) {
            var it = ACTIVE.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Buff> entry = it.next();
                Buff buff = entry.getValue();
                LivingEntity caster = GintoServer.caster(server, buff.level, entry.getKey());
                // The entry is removed before end() is called. A caster that can't be found gets
                // no END cue; only its immunity is cleared by UUID.
                if (caster == null || caster.level() != buff.level || !caster.isAlive()) {
                    it.remove();
                    if (caster != null) {
                        end(caster, buff, false);
                    } else {
                        MovementImpairmentImmunity.clear(entry.getKey());
                    }
                    continue;
                }
                long age = buff.level.getGameTime() - buff.startTick;
                // A clock that has moved backwards is handled like a natural expiry and also leads
                // to a kneel.
                if (age >= GintoKitMath.ticks(10.0) || age < 0) {
                    it.remove();
                    end(caster, buff, true);
                    continue;
                }
                if (caster.hasEffect(MobEffects.SLOWNESS)) {
                    caster.removeEffect(MobEffects.SLOWNESS);
                }
            }
        }

        if (!KNEELING.isEmpty()) {
            var it = KNEELING.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Kneel> entry = it.next();
                Kneel kneel = entry.getValue();
                LivingEntity caster = GintoServer.caster(server, kneel.level, entry.getKey());
                if (caster == null || caster.level() != kneel.level || !caster.isAlive()) {
                    it.remove();
                    // A vanished or dead kneeler is dropped without the rise clip.
                    continue;
                }
                long now = kneel.level.getGameTime();
                // The kneel ends once its rise tick is reached, or if the clock is outside its window.
                if (now >= kneel.riseTick
                    || now < kneel.riseTick - GintoKitMath.ticks(2.5) - 1) {
                    it.remove();
                    GintoServer.animate(caster, RISE_CLIP, GintoKitMath.ticks(0.7));
                }
            }
        }
    }

    public static void clearRuntimeState(ServerPlayer player) {
        clear(player);
    }

    private static void clear(LivingEntity caster) {
        if (caster == null) {
            return;
        }
        // Removing the kneel entry does not lift its hard lock; npcClear releases that separately.
        KNEELING.remove(caster.getUUID());
        Buff gone = ACTIVE.remove(caster.getUUID());
        // A running buff is ended without a kneel; otherwise only the immunity is dropped.
        if (gone != null) {
            end(caster, gone, false);
        } else {
            // Even with no running buff, any leftover immunity is cleared.
            MovementImpairmentImmunity.clear(caster);
        }
    }

    /**
     * Ends the buff: clears the immunity and the cast root, starts the kneel when the buff ran
     * out on time, and broadcasts the {@code END} cue.
     *
     * @param onTime false when the buff ended early — no kneel
     */
    static void end(LivingEntity caster, Buff buff, boolean onTime) {
        MovementImpairmentImmunity.clear(caster);
        GintoServer.releaseSelf(caster, ROOT_SOURCE);
        // Rechecked because an expiry can coincide with death or a dimension change.
        boolean kneels = onTime && caster.isAlive()
            && caster.level() == buff.level;
        long now = caster.level().getGameTime();
        if (kneels) {
            int kneelTicks = GintoKitMath.ticks(2.5);
            var kneeler = NpcQuincySupport.player(caster);
            if (kneeler != null) {
                QuincyBasicCombatService.cancelForLockout(kneeler);
            }
            caster.stopUsingItem();
            CombatControlService.apply(caster, caster,
                CombatControlRequest.hardCc(kneelTicks).lockAbilities(true).zeroMotion(true)
                    .source("quincy_ransotengai_kneel").build());
            GintoServer.animate(caster, KNEEL_CLIP, kneelTicks);
            // riseTick is now + 50. tick() plays the rise once that tick is reached.
            KNEELING.put(caster.getUUID(), new Kneel(buff.level, now + kneelTicks));
            // Keeps an NPC busy through the kneel and the rise.
            GintoServer.npcBusy(caster, "ransotengai",
                now + kneelTicks + GintoKitMath.ticks(0.7));
        }
        // Sent whether or not the caster kneels. The final value is END_KNEELS when a kneel
        // starts, otherwise -1.
        GintoServer.cue(caster, GintoCuePayload.of(caster.getId(), GintoCuePayload.Spell.RANSOTENGAI,
            GintoCuePayload.Phase.END, buff.startTick, now,
            caster.position(), (float) GintoKitMath.wrapDeg(caster.getYRot()), caster.position(),
            kneels ? END_KNEELS : -1));
    }

    private record Buff(ServerLevel level, long startTick) {
    }

    private record Kneel(ServerLevel level, long riseTick) {
    }
}
