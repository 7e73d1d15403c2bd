/*
 * Runs the server side of a five-move ability set. tryUse, castAs and castNpc each check a
 * request, pick a target entity or aim point, and build a VisionaryCast subclass through create.
 * begin then registers the cast in ACTIVE, keyed by caster UUID, and starts it. Each server tick,
 * onServerTick advances every ACTIVE cast; a cast that is no longer busy but not yet done moves to
 * LINGER, where it keeps ticking while its caster may start another cast. The event hooks read and
 * prune ACTIVE and LINGER, and the static helpers below serve the cast classes with costs,
 * cooldowns, targeting, sounds, animation packets, terrain damage and motion.
 */
package net.mcreator.bleachcraft.ability.visionary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.explode.ExplodeKitMath;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityResourceService;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.VisionaryCloneEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Server side of the Visionary moves (C / X / Z / G / R): dispatch, per-tick
 * driving of running casts, lifecycle hooks and the helpers the casts share.
 */
public final class VisionaryReworkServer {
    /**
     * Namespace handed to BattleHotbarCooldownService.start, together with the slot number, by
     * startCooldown.
     */
    public static final String COOLDOWN_DOMAIN = "quincy_kido";

    /**
     * Reiryoku costs per move, picked by baseCost. An enhanced or Limitless cast adds COST_EXTRA
     * and the sum is capped at COST_CAP, so R at 18 + 4 costs 22 and no current combination
     * reaches 32.
     */
    static final double COST_C = 12;
    static final double COST_X = 14;
    static final double COST_Z = 14;
    static final double COST_G = 12;
    static final double COST_R = 18;
    static final double COST_EXTRA = 4;
    static final double COST_CAP = 32;

    // Cooldowns, ticks -- [plain, enhanced, limitless, enhanced+limitless].
    static final int[] CD_C = {900, 1200, 1700, 1900};   // 45/60/85/95 s
    /**
     * X uses 2000 for both Limitless entries, so an enhanced Limitless X has the same cooldown as
     * a plain Limitless X.
     */
    static final int[] CD_X = {1040, 1400, 2000, 2000};  // 52/70/100/100 s
    static final int[] CD_Z = {1000, 1300, 1800, 2000};  // 50/65/90/100 s
    static final int[] CD_G = {960, 1240, 1760, 2100};   // 48/62/88/105 s
    static final int[] CD_R = {1200, 1440, 2000, 2300};  // 60/72/100/115 s

    /** Damage multiplier while Limitless. */
    static final double LIMITLESS_DAMAGE_SCALE = 1.2;
    /** Imagination gained per non-enhanced cast. */
    static final double IMAGINATION_PER_CAST = 2.5;
    /**
     * Added to a Visionary victim, either a player or an NPC tracked by VisionaryNpc, for each
     * positive hit seen by onIncomingDamage.
     */
    static final double IMAGINATION_PER_HIT = 1.0;

    /**
     * Casts that currently occupy their caster, keyed by caster UUID. The containsKey checks in
     * the three entry points keep this to one per caster.
     */
    private static final Map<UUID, VisionaryCast> ACTIVE = new ConcurrentHashMap<>();
    /** Casts that freed their caster but still have work to do. */
    private static final List<VisionaryCast> LINGER = new CopyOnWriteArrayList<>();

    private VisionaryReworkServer() {
    }

    // --- cast dispatch --------------------------------------------------

    /**
     * Server entry point from the hotbar key: checks the Schrift, state,
     * target and Reiryoku, then starts the cast and its cooldown.
     */
    public static boolean tryUse(ServerPlayer player, int slot, String abilityId) {
        // Null players and client-side calls are rejected before any skill lookup.
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        // The raw id goes through normalize before byId. An id that still resolves to no skill
        // returns false with no message.
        String id = VisionarySkills.normalize(abilityId);
        VisionarySkills.Skill skill = VisionarySkills.byId(id);
        if (skill == null) {
            return false;
        }
        if (!VisionaryUtils.hasVisionary(player)) {
            refuse(player, "Visionary Schrift required.");
            return false;
        }
        // One cast at a time; a repeat press is refused silently.
        if (ACTIVE.containsKey(player.getUUID())) {
            refuse(player, "");
            return false;
        }
        // A running Limitless cutscene or a combat-control lock on element moves blocks the cast.
        if (VisionaryLimitlessServer.isCutsceneActive(player)
                || !CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) {
            refuse(player, "Cannot use Visionary ability right now.");
            return false;
        }

        // The upper-cased first character of the legacy key drives every later switch. A letter
        // other than C, X, Z, G or R reaches the default branch below and returns false.
        char move = Character.toUpperCase(skill.legacyKey.charAt(0));
        boolean limitless = limitlessActive(player);
        // Enhanced is only peeked at here. The charge is consumed after Reiryoku is spent, so a
        // refusal leaves it ready.
        boolean enhanced = VisionaryUtils.isEnhancedReady(player);

        // Targets are picked before anything is spent, so a miss costs nothing.
        LivingEntity target = null;
        Vec3 point = null;
        // lookTarget arguments are range, ray inflation and minimum cosine to the view: C searches
        // 16 blocks, R 20 when Limitless and 12 otherwise, X 24, and Z 18 with a thinner ray but a
        // wider 0.7 cone.
        switch (move) {
            case 'C' -> target = lookTarget(player, 16, 1.4, 0.55);
            case 'R' -> target = limitless
                    ? lookTarget(player, 20, 1.6, 0.50)
                    : lookTarget(player, 12, 1.6, 0.55);
            case 'X' -> target = lookTarget(player, 24, 1.5, 0.50);
            // When Z finds no target, it falls back to a ground aim point only if enhanced and not
            // Limitless. A plain Z keeps both target and point null and still proceeds.
            case 'Z' -> {
                target = lookTarget(player, 18, 0.7, 0.7);
                if (target == null && !limitless && enhanced) {
                    point = aimPoint(player, 10);
                }
            }
            // G searches only when Limitless, centring on the target or else on the aimed point. A
            // non-Limitless G starts with neither.
            case 'G' -> {
                if (limitless) {
                    target = lookTarget(player, 10, 1.2, 0.45);
                    point = target != null ? target.position() : aimPoint(player, 10);
                }
            }
            default -> {
                return false;
            }
        }
        // C, X, R and Limitless Z need an entity. The other cases may start with only a point, or
        // with nothing.
        if ((move == 'C' || move == 'X' || move == 'R' || (move == 'Z' && limitless))
                && target == null) {
            refuse(player, "No " + skill.title + " target.");
            return false;
        }

        // Example: an enhanced X costs min(32, 14 + 4) = 18, and a plain G costs 12.
        double cost = Math.min(COST_CAP, baseCost(move)
                + (enhanced || limitless ? COST_EXTRA : 0));
        if (!AbilityResourceService.spendRei(player, cost)) {
            refuse(player, "Not enough Reiryoku for " + skill.title + ".");
            return false;
        }
        // Re-read from the consume call, so the cast, the cooldown row and the Imagination gain
        // all follow whether the charge was actually taken.
        enhanced = VisionaryUtils.consumeEnhancedIfReady(player);
        VisionaryCast cast = create(player, player, slot, move, enhanced, limitless,
                target, point);
        if (cast == null) {
            return false;
        }

        // The cast is registered and started before the hotbar cooldown is set. Imagination is
        // gained only by casts that did not use an enhanced charge.
        AbilityUtils.forceSwing(player);
        begin(cast);
        // cooldown picks the row. An enhanced Limitless C gets CD_C[3] = 1900 ticks; a plain C
        // gets CD_C[0] = 900.
        startCooldown(player, slot, cooldown(move, enhanced, limitless));
        if (!enhanced) {
            VisionaryUtils.addImagination(player, IMAGINATION_PER_CAST);
        }
        return true;
    }

    /**
     * Starts a cast for a caster owned by a player (the player itself, a
     * clone, or an owned or fired entity). True means the cast started; false
     * means it lacked a caster, owner or required target.
     */
    public static boolean castAs(LivingEntity caster, char move, boolean enhanced,
            boolean limitless, LivingEntity target) {
        // The caster must be alive in a server level and have no active cast. Lingering casts do
        // not block a new one.
        if (caster == null || !(caster.level() instanceof ServerLevel) || !caster.isAlive()) {
            return false;
        }
        if (ACTIVE.containsKey(caster.getUUID())) {
            return false;
        }
        // The owner is the player behind the caster. A caster with no resolvable player owner, or
        // whose owner is in another level, cannot cast, because alive() would also reject it on
        // the first tick.
        LivingEntity owner = ownerOf(caster);
        if (owner == null || owner.level() != caster.level()) {
            return false;
        }
        char m = Character.toUpperCase(move);
        // A target the owner may not hit is dropped rather than failing the call, so moves that
        // need no target still start.
        if (target != null && !isValidTarget(owner, caster, target)) {
            target = null;
        }
        if ((m == 'C' || m == 'X' || m == 'R' || (m == 'Z' && limitless))
                && target == null) {
            return false;
        }
        Vec3 point = null;
        // With no target, Limitless G and enhanced Z aim eight blocks ahead along the caster's
        // flat yaw. tryUse instead uses the pitch-based aimPoint.
        if (m == 'G' && limitless) {
            point = target != null ? target.position()
                    : caster.position().add(ExplodeKitMath.lookFlat(caster.getYRot()).scale(8));
        }
        if (m == 'Z' && target == null && enhanced) {
            point = caster.position().add(ExplodeKitMath.lookFlat(caster.getYRot()).scale(8));
        }
        // No resources or cooldown on this path.
        VisionaryCast cast = create(caster, owner, -1, m, enhanced, limitless,
                target, point);
        if (cast == null) {
            return false;
        }
        begin(cast);
        return true;
    }

    /** Starts a cast for an NPC caster that owns itself; no resources or
     *  cooldown. A cookie cast also takes the given heading and rush ticks. */
    static boolean castNpc(LivingEntity npc, char move, boolean enhanced,
            boolean limitless, LivingEntity target, Vec3 point, Vec3 heading,
            int rushTicks) {
        // The NPC is both owner and caster for targeting. GintoServer.npcCaster decides whether
        // the entity may cast at all.
        if (!GintoServer.npcCaster(npc) || ACTIVE.containsKey(npc.getUUID())) {
            return false;
        }
        char m = Character.toUpperCase(move);
        if (target != null && !isValidTarget(npc, npc, target)) {
            target = null;
        }
        // NPC rules differ from tryUse. X and R need an entity, while C, Limitless Z and Limitless
        // G accept a caller-supplied point in place of a target.
        if ((m == 'X' || m == 'R') && target == null) {
            return false;
        }
        if ((m == 'C' || (m == 'Z' && limitless)
                || (m == 'G' && limitless))
                && target == null && point == null) {
            return false;
        }
        VisionaryCast cast = create(npc, npc, -1, m, enhanced, limitless,
                target, point);
        if (cast == null) {
            return false;
        }
        // Only the cookie cast takes heading and rush ticks. They are applied before begin, so
        // start already has them.
        if (cast instanceof VisionaryCookieCast cookie) {
            cookie.aim(heading, rushTicks);
        }
        begin(cast);
        return true;
    }

    /** Whether the caster has an unfinished cast of this type, active or
     *  lingering. */
    static boolean running(LivingEntity caster, Class<? extends VisionaryCast> type) {
        // Checks ACTIVE first, then scans LINGER. type.isInstance(null) is false, so a caster with
        // no active cast falls through to the scan.
        if (caster == null) {
            return false;
        }
        UUID id = caster.getUUID();
        VisionaryCast busy = ACTIVE.get(id);
        if (type.isInstance(busy) && !busy.ended) {
            return true;
        }
        for (VisionaryCast c : LINGER) {
            if (c.casterId.equals(id) && type.isInstance(c) && !c.ended) {
                return true;
            }
        }
        return false;
    }

    /** Whether the caster's active cast is currently moving it. */
    static boolean movesCaster(LivingEntity caster) {
        // A missing or ended cast counts as not moving the caster.
        VisionaryCast cast = caster == null ? null : ACTIVE.get(caster.getUUID());
        return cast != null && !cast.ended && cast.movesCaster();
    }

    /** True while the caster has an active cast. */
    public static boolean isCasting(LivingEntity caster) {
        // Lingering casts are not counted, so a caster whose cast has handed off reads as free.
        return caster != null && ACTIVE.containsKey(caster.getUUID());
    }

    /** Stops the caster's active and lingering casts. */
    public static void cancel(LivingEntity caster) {
        if (caster == null) {
            return;
        }
        UUID id = caster.getUUID();
        VisionaryCast cast = ACTIVE.remove(id);
        if (cast != null) {
            cast.cancel();
        }
        // Removing while iterating is allowed because a CopyOnWriteArrayList loop walks a
        // snapshot. Cancel runs only when remove returns true, so a cast already taken out
        // elsewhere is not cancelled twice here.
        for (VisionaryCast c : LINGER) {
            if (c.casterId.equals(id) && LINGER.remove(c)) {
                c.cancel();
            }
        }
    }

    /** Cancels everything the player casts or owns and clears the X channel
     *  flags. */
    public static void clearRuntimeState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        cancel(player);
        UUID owner = player.getUUID();
        // Also covers casts owned by this player whose caster is another entity.
        for (VisionaryCast c : new ArrayList<>(ACTIVE.values())) {
            if (owner.equals(c.ownerId)) {
                // The two-argument remove drops the entry only if it still maps to this cast, so a
                // newer cast under the same caster UUID is kept.
                ACTIVE.remove(c.casterId, c);
                c.cancel();
            }
        }
        for (VisionaryCast c : LINGER) {
            if (owner.equals(c.ownerId) && LINGER.remove(c)) {
                c.cancel();
            }
        }
        // Resets both X channel flags in the player's synced variables. setChannel skips the sync
        // when both are already false.
        BleachcraftVars.clearChannel(player);
    }

    // --- tick -----------------------------------------------------------

    public static void onServerTick(ServerTickEvent.Post event) {
        // NPC casters are swept every tick, even with no cast running here.
        VisionaryNpc.sweep(event.getServer());
        // The early exit comes only after the NPC sweep.
        if (ACTIVE.isEmpty() && LINGER.isEmpty()) {
            return;
        }
        var server = event.getServer();
        // freed collects casts that leave ACTIVE during this pass. They join LINGER only after the
        // LINGER loop, so they tick once this tick rather than twice.
        Iterator<Map.Entry<UUID, VisionaryCast>> it = ACTIVE.entrySet().iterator();
        List<VisionaryCast> freed = new ArrayList<>();
        while (it.hasNext()) {
            VisionaryCast cast = it.next().getValue();
            // A cast whose caster or owner is gone is removed and cancelled without ticking.
            if (!alive(server, cast)) {
                it.remove();
                cast.cancel();
                continue;
            }
            boolean done;
            // A cast that throws is removed and cancelled before the exception propagates, so it
            // is not retried next tick.
            try {
                done = cast.tick();
            } catch (RuntimeException exception) {
                it.remove();
                cast.cancel();
                throw exception;
            }
            if (done) {
                it.remove();
            } else if (!cast.busy((int) (cast.level.getGameTime() - cast.castTick))) {
                // Phase handoff: the caster is free for a new cast while this
                // one finishes in LINGER.
                it.remove();
                freed.add(cast);
            }
        }
        // The snapshot iteration lets entries be removed mid-loop. An already ended cast is
        // dropped without another cancel.
        for (VisionaryCast cast : LINGER) {
            if (cast.ended) {
                LINGER.remove(cast);
                continue;
            }
            if (!alive(server, cast)) {
                LINGER.remove(cast);
                cast.cancel();
                continue;
            }
            boolean done;
            try {
                done = cast.tick();
            } catch (RuntimeException exception) {
                LINGER.remove(cast);
                cast.cancel();
                throw exception;
            }
            if (done) {
                LINGER.remove(cast);
            }
        }
        LINGER.addAll(freed);
    }

    private static boolean alive(MinecraftServer server, VisionaryCast cast) {
        if (cast.ended) {
            return false;
        }
        LivingEntity c = cast.caster;
        // The caster must be present, alive and still in the level the cast was created in.
        if (c == null || c.isRemoved() || !c.isAlive() || c.level() != cast.level) {
            return false;
        }
        // The owner must also still be alive and in the cast's level.
        LivingEntity owner = GintoServer.caster(server, cast.level, cast.ownerId);
        return owner != null && owner.isAlive() && owner.level() == cast.level;
    }

    // --- lifecycle hooks ------------------------------------------------

    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out drops every cast the player runs or owns, and its X flags.
        if (event.getEntity() instanceof ServerPlayer player) {
            clearRuntimeState(player);
        }
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The casts hold the old level and must not tick again.
            clearRuntimeState(player);
        }
    }

    /**
     * A player is fully cleared, including owned casts and X flags, and the method returns. Any
     * other server-side living entity loses only the casts it runs itself and is reported to
     * VisionaryNpc.
     */
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearRuntimeState(player);
            return;
        }
        // A dying non-player caster stops its casts.
        if (event.getEntity() instanceof LivingEntity living
                && !living.level().isClientSide()) {
            cancel(living);
            VisionaryNpc.onDeath(living);
        }
    }

    public static void onFall(LivingFallEvent event) {
        LivingEntity e = event.getEntity();
        if (e == null || e.level().isClientSide()) {
            return;
        }
        // No fall damage while the entity has a cast active or lingering.
        if (ACTIVE.containsKey(e.getUUID()) || lingering(e.getUUID())) {
            event.setDistance(0);
            event.setDamageMultiplier(0);
        }
    }

    /**
     * A linear scan of LINGER that matches any entry with this caster UUID, ended or not.
     */
    private static boolean lingering(UUID caster) {
        for (VisionaryCast c : LINGER) {
            if (c.casterId.equals(caster)) {
                return true;
            }
        }
        return false;
    }

    /** A cookie hit by its owner shatters; an Arsenal cast may halve the
     *  damage or be interrupted; Visionary victims gain Imagination per hit. */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Zero or negative damage is ignored, so no cookie shatters and no Imagination is gained.
        if (event == null || event.getAmount() <= 0) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.level().isClientSide()) {
            return;
        }
        Entity attacker = event.getSource().getEntity();

        // Every cast, active or lingering, whose cookie is the victim shatters when that cast's
        // own owner hits it. The scan walks a copy from casts().
        if (attacker != null) {
            for (VisionaryCast c : casts()) {
                if (c instanceof VisionaryCookieCast cookie
                        && cookie.isCookie(victim)
                        && attacker.getUUID().equals(cookie.ownerId)) {
                    cookie.shatterNow();
                }
            }
        }

        // Past this check, the victim is either a player holding the Visionary Schrift or a
        // non-player tracked by VisionaryNpc. Players without the Schrift and untracked
        // non-players return here.
        ServerPlayer player = victim instanceof ServerPlayer p
                && VisionaryUtils.hasVisionary(p) ? p : null;
        if (player == null && (victim instanceof ServerPlayer
                || !VisionaryNpc.tracks(victim))) {
            return;
        }

        // Only an active Arsenal cast reacts. Damage is halved first; an interrupt then removes
        // the cast from ACTIVE only if it is still the one registered for the victim.
        VisionaryCast cast = ACTIVE.get(victim.getUUID());
        if (cast instanceof VisionaryArsenalCast arsenal) {
            if (arsenal.halvesDamage()) {
                event.setAmount(event.getAmount() * 0.5f);
            }
            if (arsenal.interruptible()) {
                ACTIVE.remove(victim.getUUID(), arsenal);
                arsenal.interrupt();
            }
        }
        if (player != null) {
            VisionaryUtils.addImagination(player, IMAGINATION_PER_HIT);
        } else {
            VisionaryNpc.addImagination(victim, IMAGINATION_PER_HIT);
        }
    }

    public static void onKnockBack(LivingKnockBackEvent event) {
        if (event == null) {
            return;
        }
        // Players need the Schrift and a fixed Imagination level. Non-players defer to
        // VisionaryNpc.imaginationFull.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (VisionaryUtils.hasVisionary(player)
                    && VisionaryUtils.getImagination(player) >= 25) {
                // At 25 Imagination or more, knockback is ignored.
                event.setCanceled(true);
            }
        } else if (VisionaryNpc.imaginationFull(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    // --- shared machinery ---

    private static List<VisionaryCast> casts() {
        // A fresh list of active then lingering casts, so callers can iterate while ACTIVE or
        // LINGER change.
        List<VisionaryCast> out = new ArrayList<>(ACTIVE.values());
        out.addAll(LINGER);
        return out;
    }

    /**
     * R and G each map to two cast classes, chosen by Limitless. An unrecognised letter yields
     * null. slot is -1 for castAs and castNpc.
     */
    private static VisionaryCast create(LivingEntity caster, LivingEntity owner, int slot, char move, boolean enhanced, boolean limitless, LivingEntity target, Vec3 point) {
        return switch (move) {
            case 'C' -> new VisionaryHandCast(caster, owner, slot, enhanced, limitless,
                    target, point);
            case 'R' -> limitless
                    ? new VisionaryBombCast(caster, owner, slot, enhanced, target)
                    : new VisionaryWaterCast(caster, owner, slot, enhanced, target);
            case 'G' -> limitless
                    ? new VisionarySpaceCast(caster, owner, slot, enhanced, target, point)
                    : new VisionaryCookieCast(caster, owner, slot, enhanced);
            case 'X' -> new VisionaryArsenalCast(caster, owner, slot, enhanced,
                    limitless, target);
            case 'Z' -> new VisionaryPillarCast(caster, owner, slot, enhanced,
                    limitless, target, point);
            default -> null;
        };
    }

    private static void begin(VisionaryCast cast) {
        // A cast with no timeline still registers and starts; only a warning is logged.
        if (cast.timeline == null) {
            BleachcraftMod.LOGGER.warn("Visionary timeline {} missing; the cast runs without its events", cast.key);
        }
        // Registration comes before start, so isCasting already reports true while start runs.
        ACTIVE.put(cast.casterId, cast);
        cast.start();
    }

    /**
     * Unknown letters fall back to C's cost.
     */
    static double baseCost(char move) {
        return switch (move) {
            case 'C' -> COST_C;
            case 'X' -> COST_X;
            case 'Z' -> COST_Z;
            case 'G' -> COST_G;
            case 'R' -> COST_R;
            default -> COST_C;
        };
    }

    /**
     * Any letter other than C, X, Z or G uses the R table.
     */
    static int cooldown(char move, boolean enhanced, boolean limitless) {
        int[] table = switch (move) {
            case 'C' -> CD_C;
            case 'X' -> CD_X;
            case 'Z' -> CD_Z;
            case 'G' -> CD_G;
            default -> CD_R;
        };
        // Example: limitless true and enhanced false give index 2, so Z returns CD_Z[2] = 1800.
        return table[limitless ? (enhanced ? 3 : 2) : (enhanced ? 1 : 0)];
    }

    static void startCooldown(ServerPlayer player, int slot, int ticks) {
        // castAs and castNpc pass slot -1, and slot 0 is skipped too, so only positive hotbar
        // slots get a cooldown.
        if (player != null && slot > 0 && ticks > 0) {
            BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot, ticks);
        }
    }

    static boolean limitlessActive(ServerPlayer player) {
        return VisionaryLimitlessServer.limitless(player);
    }

    /**
     * The true flag shows the message in the action bar rather than chat. A null or empty message
     * sends nothing.
     */
    public static void refuse(ServerPlayer player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.sendSystemMessage(Component.literal(message), true);
        }
    }

    /**
     * Checks in order: a player owns itself, then a clone's owner, then an OwnableEntity or
     * TraceableEntity owner that is a server player. Anything else has no owner.
     */
    static LivingEntity ownerOf(LivingEntity caster) {
        if (caster instanceof ServerPlayer p) {
            return p;
        }
        if (caster instanceof VisionaryCloneEntity c) {
            return c.owner();
        }
        if (caster instanceof OwnableEntity ownable
                && ownable.getOwner() instanceof ServerPlayer p) {
            return p;
        }
        if (caster instanceof TraceableEntity t
                && t.getOwner() instanceof ServerPlayer p) {
            return p;
        }
        return null;
    }

    /** A live entity other than the caster, not owned by the owner, and
     *  admitted as a target by Ginto's rules. */
    static boolean isValidTarget(LivingEntity owner, LivingEntity caster, LivingEntity e) {
        // Rejects the caster itself, dead or removed entities and the owner's own entities before
        // deferring to GintoServer's rules.
        if (owner == null || e == null || e == caster
                || !e.isAlive() || e.isRemoved() || isOwnedBy(e, owner)) {
            return false;
        }
        return GintoServer.isValidTarget(owner, e);
    }

    /** True for the owner's clones and anything the owner owns or fired. */
    private static boolean isOwnedBy(LivingEntity e, LivingEntity owner) {
        if (VisionaryCloneEntity.isCloneOf(e, owner)) {
            return true;
        }
        if (e instanceof OwnableEntity ownable
                && ownable.getOwner() == owner) {
            return true;
        }
        return e instanceof TraceableEntity traceable
                && traceable.getOwner() == owner;
    }

    /** Valid targets whose box lies within radius of the point. */
    static List<LivingEntity> enemiesNear(ServerLevel level, LivingEntity owner,
            LivingEntity caster, Vec3 at, double radius) {
        // The search box is padded by 2 beyond the radius, so a large entity whose centre lies
        // outside the radius still gets the exact box-distance test.
        AABB box = new AABB(at, at).inflate(radius + 2);
        return CombatGeometry.livingEntities(level, caster, box,
                e -> isValidTarget(owner, caster, e)
                        && boxDistance(at, e) <= radius);
    }

    /** Distance from a point to the entity's box. */
    static double boxDistance(Vec3 p, LivingEntity entity) {
        AABB b = entity.getBoundingBox();
        // On each axis the gap is zero when the point lies within the box's span. Example: a box
        // spanning x 0..1 with p.x = 3 gives dx = max(max(-3, 0), 2) = 2.
        double dx = Math.max(Math.max(b.minX - p.x, 0), p.x - b.maxX);
        double dy = Math.max(Math.max(b.minY - p.y, 0), p.y - b.maxY);
        double dz = Math.max(Math.max(b.minZ - p.z, 0), p.z - b.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The living entity the caster looks at within range: inside the view
     * cone or the inflated view ray, visible from the eye, preferring the one
     * aimed straight at and closer.
     */
    static LivingEntity lookTarget(LivingEntity player, double range, double inflate, double minDot) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 eye = player.getEyePosition(1);
        Vec3 look = GintoServer.look(player);
        Vec3 end = eye.add(look.scale(range));
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : CombatGeometry.livingEntities(level, player,
                player.getBoundingBox().inflate(range),
                x -> isValidTarget(player, player, x))) {
            Vec3 c = GintoServer.centreOf(e);
            Vec3 to = c.subtract(eye);
            double dist = to.length();
            // Entities under 0.001 away would divide by zero in the normalisation below. The range
            // allows the entity's width as slack.
            if (dist < 0.001 || dist > range + e.getBbWidth()) {
                continue;
            }
            // dot is the cosine between the view and the direction to the entity's centre. An
            // entity passes if it lies inside the cone or the inflated eye-to-end ray clips its
            // box.
            double dot = to.scale(1 / dist).dot(look);
            if (dot < minDot
                    && CombatGeometry.clip(e, eye, end, inflate).isEmpty()) {
                continue;
            }
            if (!CombatGeometry.visible(level,
                    player, eye, CombatGeometry.aimPoint(e, eye))) {
                continue;
            }
            // The lowest score wins. At range 16, an entity dead ahead at 16 blocks scores 0 + 1 =
            // 1, while one at dot 0.9 and 4 blocks scores 0.6 + 0.25 = 0.85 and is preferred.
            double score = (1 - dot) * 6 + dist / range;
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /** The aimed block within range, otherwise the ground below the ray's
     *  end, otherwise that end at the caster's height. */
    static Vec3 aimPoint(LivingEntity player, double range) {
        // The ground search starts at the ray end's height with 24 as its limit. A NaN result
        // means no ground was found.
        BlockHitResult hit = GintoServer.blockHit(player, range);
        if (hit != null) {
            return hit.getLocation();
        }
        Vec3 end = player.getEyePosition(1).add(GintoServer.look(player).scale(range));
        double y = GintoServer.groundAt(player.level(), end.x, end.z, end.y, 24);
        return new Vec3(end.x,
                Double.isNaN(y) ? player.getY() : y, end.z);
    }

    // --- client presentation -------------------------------------------

    /** Clip lengths in ticks; unknown clips take 20. */
    private static final Map<String, Integer> CLIP_TICKS = Map.ofEntries(
            Map.entry("visionary_c", 18),
            Map.entry("visionary_c_enhanced", 22),
            Map.entry("visionary_c_limitless", 44),
            Map.entry("visionary_x_windup", 20),
            Map.entry("visionary_x_fire", 20),
            Map.entry("visionary_x_end", 12),
            Map.entry("visionary_z", 22),
            Map.entry("visionary_z_enhanced", 24),
            Map.entry("visionary_z_limitless", 48),
            Map.entry("visionary_g_rush", 10),
            Map.entry("visionary_g_hit", 12),
            Map.entry("visionary_g_snap", 10),
            Map.entry("visionary_g_pocket", 32),
            Map.entry("visionary_r", 52),
            Map.entry("visionary_r_limitless", 20)
    );

    /** Clips that loop. */
    private static final Set<String> LOOP_CLIPS = Set.of(
            "visionary_x_fire", "visionary_g_rush");

    static int clipTicks(String clip) {
        return CLIP_TICKS.getOrDefault(clip, 20);
    }

    static boolean isLoopClip(String clip) {
        return LOOP_CLIPS.contains(clip);
    }

    /** Sound keys that belong to the caster. */
    static boolean isCasterSound(String key) {
        return CASTER_SOUNDS.contains(key);
    }

    private static final Set<String> CASTER_SOUNDS = Set.of(
            "gun_load", "gun_shoot", "missiles",
            "v_sweep", "v_bucket", "space_pocket");

    /** Plays a clip on the caster for itself and tracking clients. */
    static void animate(LivingEntity caster, String clip, int ticks, boolean loop) {
        if (caster == null || clip == null || clip.isEmpty()) {
            return;
        }
        // The tick count is raised to at least 1 for a real clip.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, clip,
                Math.max(1, ticks), loop, 1F);
    }

    /** An empty clip stops the animation. */
    static void stopAnimation(LivingEntity caster) {
        if (caster == null) {
            return;
        }
        // Zero ticks is allowed here because the empty clip is the stop signal.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, "", 0, false, 1F);
    }

    /** Resolves a sound key; null for unknown keys or unbound sounds. */
    static SoundEvent soundOf(String key) {
        // A null key becomes the empty string, since a string switch on null would throw. It then
        // falls to default.
        return switch (key == null ? "" : key) {
            case "large_impact" -> bound(BleachSounds.LARGE_IMPACT);
            case "pillar" -> bound(BleachSounds.VISIONARY_PILLAR);
            case "z_enhanced" -> bound(BleachSounds.VISIONARY_Z_ENHANCED);
            case "gun_load" -> bound(BleachSounds.VISIONARY_GUN_BARRAGE_LOAD);
            case "gun_shoot" -> bound(BleachSounds.VISIONARY_GUN_BARRAGE_SHOOT);
            case "missiles" -> bound(BleachSounds.VISIONARY_MISSILES);
            case "missiles_impact" -> bound(BleachSounds.VISIONARY_MISSILES_IMPACT);
            case "cookie" -> bound(BleachSounds.VISIONARY_COOKIE);
            case "space_pocket" -> bound(BleachSounds.VISIONARY_SPACE_POCKET);
            case "bomb_clone" -> bound(BleachSounds.VISIONARY_BOMB_CLONE);
            case "meteor" -> bound(BleachSounds.VISIONARY_METEOR);
            case "meteor_ambience" -> bound(BleachSounds.VISIONARY_METEOR_AMBIENCE);
            case "meteor_impact" -> bound(BleachSounds.VISIONARY_METEOR_IMPACT);
            case "meteor_impact_heavy" -> bound(BleachSounds.VISIONARY_METEOR_IMPACT_HEAVY);
            case "v_sweep" -> SoundEvents.PLAYER_ATTACK_SWEEP;
            case "v_knockback" -> SoundEvents.PLAYER_ATTACK_KNOCKBACK;
            case "v_glass" -> SoundEvents.GLASS_BREAK;
            case "v_stone" -> SoundEvents.STONE_BREAK;
            case "v_bucket" -> SoundEvents.BUCKET_FILL;
            case "v_splash" -> SoundEvents.PLAYER_SPLASH_HIGH_SPEED;
            // GENERIC_EXPLODE is a holder, unlike the other vanilla entries, so it needs value().
            case "v_explode" -> SoundEvents.GENERIC_EXPLODE.value();
            default -> null;
        };
    }

    private static SoundEvent bound(DeferredHolder<SoundEvent, SoundEvent> holder) {
        // An unbound registry entry yields null, so sound() plays nothing instead of failing.
        return holder != null && holder.isBound() ? holder.value() : null;
    }

    /** Plays a keyed sound at a point; pitch is clamped to 0.1..2. */
    static void sound(ServerLevel level, Vec3 at, String key, float volume, float pitch) {
        SoundEvent sound = soundOf(key);
        if (level == null || at == null || sound == null || volume <= 0F) {
            return;
        }
        // Passing a null player means every nearby player hears the sound, including the caster.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS,
                volume, Mth.clamp(pitch, 0.1F, 2F));
    }

    // --- shared world effects ------------------------------------------

    /** Ground under the point, searched from 3 blocks above; the point's own
     *  height if none is found. */
    static double groundY(ServerLevel level, Vec3 at) {
        // Starting 3 blocks above lets a point sitting just below the surface still find it; 11 is
        // the search limit.
        double y = GintoServer.groundAt(level, at.x, at.z, at.y + 3, 11);
        return Double.isNaN(y) ? at.y : y;
    }

    static Vec3 groundPoint(ServerLevel level, Vec3 at) {
        return new Vec3(at.x, groundY(level, at), at.z);
    }

    /** Destruction sequence id from the cast's start tick and an index. */
    static long digSequence(long startTick, int index) {
        // Indexes 0 to 63 keep ids distinct within and across start ticks. Example: start tick
        // 1000 with index 2 gives 64002.
        return startTick * 64L + index;
    }

    /**
     * Snaps the point to the ground before delegating to MoveDestruction. A null source or point
     * does nothing.
     */
    static void crater(ServerLevel level, LivingEntity source, String attack,
            long startTick, int index, Vec3 at, double radius, int floor, int lip) {
        if (source == null || at == null) {
            return;
        }
        MoveDestruction.crater(level, source, attack,
                digSequence(startTick, index), groundPoint(level, at), radius, floor, lip);
    }

    /**
     * Ground-snapped like crater; depth, fissures and length pass through unchanged.
     */
    static void slam(ServerLevel level, LivingEntity source, String attack,
            long startTick, int index, Vec3 at, double radius, int depth,
            int fissures, double length) {
        if (source == null || at == null) {
            return;
        }
        MoveDestruction.slam(level, source, attack,
                digSequence(startTick, index), groundPoint(level, at), radius,
                depth, fissures, length);
    }

    static void gouge(ServerLevel level, LivingEntity source, String attack,
            long startTick, int index, Vec3 from, Vec3 to, double radius, int depth) {
        if (source == null || from == null || to == null) {
            return;
        }
        // Both ends are lifted one block before the ground search, so an end lying on the surface
        // still resolves to that surface.
        MoveDestruction.gouge(level, source, attack,
                digSequence(startTick, index),
                groundPoint(level, from.add(0, 1, 0)),
                groundPoint(level, to.add(0, 1, 0)), radius, depth);
    }

    static void impact(ServerLevel level, LivingEntity source, String attack,
            long startTick, int index, Vec3 at, double radius, int depth) {
        if (source == null || at == null) {
            return;
        }
        // Unlike the other destruction helpers, impact uses the point as given, without ground
        // snapping.
        MoveDestruction.impact(level, source, attack,
                digSequence(startTick, index), at, radius, depth);
    }

    // --- motion --------------------------------------------------------

    /** Moves an entity to a point: players by velocity, others by teleport;
     *  fall distance is reset either way. */
    static void drive(LivingEntity e, Vec3 to) {
        if (e == null || to == null) {
            return;
        }
        // A player gets its velocity set to the full offset, with hurtMarked flagged so the server
        // sends the motion to its client. Other entities are teleported and stopped.
        if (e instanceof ServerPlayer player) {
            player.setDeltaMovement(to.subtract(player.position()));
            player.hurtMarked = true;
        } else {
            e.teleportTo(to.x, to.y, to.z);
            e.setDeltaMovement(Vec3.ZERO);
        }
        e.resetFallDistance();
    }

    /** Sets the entity's velocity and marks it for sync. */
    static void push(LivingEntity e, Vec3 velocity) {
        if (e == null) {
            return;
        }
        // hurtMarked makes the server send the new velocity to clients.
        e.setDeltaMovement(velocity);
        e.hurtMarked = true;
    }

    /**
     * Null becomes the empty string. Locale.ROOT keeps lowercasing independent of the server
     * locale.
     */
    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /**
     * Writes the X channel flags into the player's mod variables and syncs them to the client.
     */
    static final class BleachcraftVars {
        private BleachcraftVars() {
        }

        static void setChannel(ServerPlayer player, boolean channeling, boolean enhanced) {
            BleachcraftModVariables.PlayerVariables v = VisionaryUtils.vars(player);
            if (v == null) {
                return;
            }
            // Flags that are already set as requested skip the sync packet.
            if (v.VisionaryXChanneling == channeling && v.VisionaryXEnhancedChanneling == enhanced) {
                return;
            }
            v.VisionaryXChanneling = channeling;
            v.VisionaryXEnhancedChanneling = enhanced;
            v.syncPlayerVariables(player);
        }

        /**
         * Used by clearRuntimeState to turn both flags off.
         */
        static void clearChannel(ServerPlayer player) {
            setChannel(player, false, false);
        }
    }
}
