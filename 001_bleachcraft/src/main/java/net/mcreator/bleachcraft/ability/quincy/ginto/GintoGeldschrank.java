/*
 * Runs the Geldschrank cast for players and NPCs. Activation picks a target or an empty spot,
 * builds the cube frame, bolt and timeline from GintoGeldschrankMath, stores a Cast under the
 * caster's UUID in a shared concurrent map, and sends the start cue and fire animation. Every
 * server tick walks that map and steps each Cast through capture, six pulses, the flick and the
 * final blast, removing it once step returns true. Both entry points refuse while the map already
 * holds the caster's UUID, so each caster has at most one cast.
 */
package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Ginto - Quincy - Geldschrank.
 *
 * <p>Ginto fires a bolt that forms a cube prison around the chosen target, or
 * around an empty spot if nothing is aimed at. While it charges, pulses drain
 * the captured target; at the end the prison blasts, damaging and pushing
 * back nearby enemies.
 */
public final class GintoGeldschrank {

    /**
     * Skill key shared by the NPC busy marker, the landed notice and every hit event this spell
     * posts.
     */
    static final String SKILL = "geldschrank";
    /**
     * The same value is the amount passed to spend and the reach passed to blockHit and npcTarget,
     * and COST + 1 sizes the enemy search box around the eye.
     */
    static final double COST = 24.0;

    /** Cast animation played when the bolt is fired. */
    static final String FIRE_CLIP = "ginto_geldschrank_fire";
    /** Wrist flick played once the prison reaches its flick point before the blast. */
    static final String FLICK_CLIP = "ginto_geldschrank_flick";
    /**
     * Tags the caster's own root, so releaseSelf lifts only this root and leaves others in place.
     */
    static final String ROOT_SOURCE = "quincy_geldschrank_fire";
    /**
     * Tags the control put on the captured target; releaseControl with the same tag lifts it at
     * the blast, on an early end or on clear.
     */
    public static final String HOLD_SOURCE = "quincy_geldschrank";

    /**
     * An entry leaves this map either through the iterator in tick or through ACTIVE.remove in
     * clear.
     */
    private static final Map<UUID, Cast> ACTIVE = new ConcurrentHashMap<>();

    private GintoGeldschrank() {
    }

    // ========================================================================
    // Activation
    // ========================================================================

    public static boolean tryUse(ServerPlayer player) {
        // Anything not in a ServerLevel is refused before any state or cost is touched.
        if (player == null || !(player.level() instanceof ServerLevel level)) return false;
        if (ACTIVE.containsKey(player.getUUID())) {
            GintoServer.actionBar(player, "Geldschrank is already active.");
            return false;
        }
        // Spending comes before begin, so a failed spend leaves no Cast behind; players always
        // pass a null target so begin does its own aiming.
        if (!GintoServer.spend(player, COST, "Geldschrank")) return false;
        begin(level, player, null);
        return true;
    }

    /**
     * A given target must pass npcTarget at reach COST, or the whole cast is refused; with no
     * target, begin aims from the NPC's look.
     */
    public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
        if (!GintoServer.npcCaster(caster) || ACTIVE.containsKey(caster.getUUID())) return false;
        LivingEntity aimed = target == null ? null : GintoServer.npcTarget(caster, target, COST, false);
        if (target != null && aimed == null) return false;
        Cast cast = begin((ServerLevel) caster.level(), caster, aimed);
        // The busy marker runs from startTick to the later of the blast and flick start plus 1.2
        // seconds, so a flick at 2.4 s and blast at 3.0 s keeps the NPC busy until 3.6 s.
        GintoServer.npcBusy(caster, SKILL,
                cast.startTick + Math.max(GintoKitMath.ticks(cast.timeline.blast()),
                        GintoKitMath.ticks(cast.timeline.flickStart() + 1.2)));
        return true;
    }

    /**
     * True while the cast is stored or while the NPC busy marker still stands after the cast has
     * ended.
     */
    public static boolean npcActive(LivingEntity caster) {
        return caster != null && (ACTIVE.containsKey(caster.getUUID())
                || GintoServer.npcBusy(caster, SKILL));
    }

    public static void npcClear(LivingEntity caster) {
        if (caster == null) return;
        // Frees the busy marker first, so it is cleared even when no Cast is stored.
        GintoServer.npcFree(caster, SKILL);
        clear(caster);
    }

    private static Cast begin(ServerLevel level, LivingEntity caster, @Nullable LivingEntity given) {
        Vec3 feet = caster.position();
        Vec3 eye = caster.getEyePosition(1F);
        Vec3 look = GintoServer.look(caster);

        // -- target selection + size read --
        GintoGeldschrankMath.Target aim;
        LivingEntity target;
        if (given != null) {
            // The NPC path already resolved the target.
            aim = new GintoGeldschrankMath.Target(GintoGeldschrankMath.Kind.TARGET,
                    "0", given.position(), given.getBbWidth(), given.getBbHeight(),
                    GintoKitMath.r3(GintoServer.centreOf(given).distanceTo(eye)));
            target = given;
        } else {
            BlockHitResult block = GintoServer.blockHit(caster, COST);
            // NaN tells resolveTarget that the look ray hit no block within reach.
            double blockHit = block == null ? Double.NaN : eye.distanceTo(block.getLocation());
            List<GintoGeldschrankMath.Candidate> candidates = new ArrayList<>();
            List<LivingEntity> entities = new ArrayList<>();
            AABB box = new AABB(eye, eye).inflate(COST + 1.0);
            for (LivingEntity entity : GintoServer.enemies(level, caster, box, live -> true)) {
                // Each candidate id is the entity's index in entities, so parsing the chosen id
                // maps back to the entity; the third enemy found gets "2".
                candidates.add(new GintoGeldschrankMath.Candidate(Integer.toString(entities.size()),
                        entity.position(), entity.getBbWidth(), entity.getBbHeight(), true, entity.isAlive()));
                entities.add(entity);
            }
            aim = GintoGeldschrankMath.resolveTarget(eye, look, candidates, blockHit);
            // Only a TARGET result yields an entity; any other kind leaves target null and the
            // prison forms at the aimed spot.
            target = aim.kind() == GintoGeldschrankMath.Kind.TARGET
                    ? entities.get(Integer.parseInt(aim.id())) : null;
        }

        // Face the target; without one, keep the caster's own facing.
        float yaw = (float) (target != null
                ? GintoKitMath.yawOf(aim.feet().subtract(feet))
                : GintoKitMath.wrapDeg(caster.getYRot()));

        // The cube is sized from the aimed footprint; the bolt starts at the BOLT_FROM offset and
        // the tube flight is measured from the TUBE_FROM offset to the frame's grip.
        GintoGeldschrankMath.Frame frame = GintoGeldschrankMath.cubeFrame(
                feet, aim.feet(), aim.w(), aim.h());
        GintoGeldschrankMath.Bolt bolt = GintoGeldschrankMath.boltFlight(
                GintoGeldschrankMath.casterPoint(feet, yaw, GintoGeldschrankMath.BOLT_FROM),
                frame);
        double flight = GintoGeldschrankMath.tubeFlight(
                GintoGeldschrankMath.casterPoint(feet, yaw, GintoGeldschrankMath.TUBE_FROM)
                        .distanceTo(frame.grip()));

        // startTick is the current game time; every later phase check compares an age against it.
        Cast cast = new Cast(level, caster.getUUID(), target, level.getGameTime(), feet, yaw,
                frame, GintoGeldschrankMath.timeline(bolt.hit(), flight));
        ACTIVE.put(caster.getUUID(), cast);

        // -- root, cue, animation --
        GintoServer.rootSelf(caster, GintoKitMath.ticks(1.2), ROOT_SOURCE);
        // The start cue carries width, height, bolt hit time and tube flight as floats, and -1 as
        // the target id when nothing was aimed at.
        GintoServer.cue(caster, new GintoCuePayload(caster.getId(),
                GintoCuePayload.Spell.GELDSCHRANK, GintoCuePayload.Phase.START,
                cast.startTick, cast.startTick, feet, yaw, aim.feet(),
                target == null ? -1 : target.getId(), List.of(), List.of(),
                List.of((float) aim.w(), (float) aim.h(), (float) bolt.hit(), (float) flight)));
        GintoServer.animate(caster, FIRE_CLIP, GintoKitMath.ticks(1.2));
        return cast;
    }

    // ========================================================================
    // Tick
    // ========================================================================

    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        Iterator<Map.Entry<UUID, Cast>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Cast> entry = iterator.next();
            // The caster may come back null; step handles that case itself.
            LivingEntity caster = GintoServer.caster(server, entry.getValue().level, entry.getKey());
            // Removal goes through the iterator so the walk can continue safely.
            if (entry.getValue().step(caster)) iterator.remove();
        }
    }

    public static void clearRuntimeState(ServerPlayer player) {
        clear(player);
    }

    private static void clear(LivingEntity caster) {
        if (caster == null) return;
        // Removing first means tick will not step this cast again; clear does not touch the NPC
        // busy marker, which npcClear frees separately.
        Cast cast = ACTIVE.remove(caster.getUUID());
        if (cast == null) return;
        GintoServer.releaseSelf(caster, ROOT_SOURCE);
        cast.releaseTarget();
        GintoServer.cue(caster, GintoCuePayload.of(caster.getId(), GintoCuePayload.Spell.GELDSCHRANK,
                GintoCuePayload.Phase.FIZZLE, cast.startTick, caster.level().getGameTime(),
                cast.feet, cast.yaw, cast.frame.bottom(), cast.targetId));
    }

    // ========================================================================
    // Cast
    // ========================================================================

    private static final class Cast {
        final ServerLevel level;
        final UUID casterId;
        final UUID targetUuid;
        final int targetId;
        final long startTick;
        final Vec3 feet;
        final float yaw;
        final GintoGeldschrankMath.Frame frame;
        final GintoGeldschrankMath.Timeline timeline;
        /**
         * Set once the capture time passes even with no target, so capture runs only once.
         */
        boolean held;
        /**
         * Counts pulses fired, 0 to 6, and indexes timeline.pulses().
         */
        int pulses;
        boolean flicked;

        Cast(ServerLevel level, UUID casterId, @Nullable LivingEntity target, long startTick,
                Vec3 feet, float yaw, GintoGeldschrankMath.Frame frame,
                GintoGeldschrankMath.Timeline timeline) {
            this.level = level;
            this.casterId = casterId;
            this.targetUuid = target == null ? null : target.getUUID();
            this.targetId = target == null ? -1 : target.getId();
            this.startTick = startTick;
            this.feet = feet;
            this.yaw = yaw;
            this.frame = frame;
            this.timeline = timeline;
        }

        @Nullable
        LivingEntity target() {
            if (targetUuid == null) return null;
            Entity entity = level.getEntity(targetUuid);
            // Yields null when the target is gone, dead or in another level, so later phases skip
            // it.
            return entity instanceof LivingEntity living && living.isAlive() && living.level() == level
                    ? living : null;
        }

        void releaseTarget() {
            LivingEntity target = target();
            // Control is only applied after capture, so there is nothing to release before held is
            // set.
            if (target != null && held) {
                GintoServer.releaseControl(target, HOLD_SOURCE);
            }
        }

        /** Advance one tick; {@code true} ends the cast. */
        boolean step(@Nullable LivingEntity caster) {
            long now = level.getGameTime();
            long age = now - startTick;
            // Ends the cast when the game time is behind startTick or more than 20 ticks past the
            // timeline length.
            if (age < 0 || age > GintoKitMath.ticks(timeline.length()) + 20) return true;

            boolean casterHere = caster != null && caster.level() == level
                    && caster.isAlive() && !caster.isSpectator();
            // Before the strike time, a caster who is missing, dead, a spectator or in another
            // level makes the cast fizzle; after it, the cast goes on as long as the caster
            // resolves.
            if (!casterHere && age < GintoKitMath.ticks(timeline.strike())) {
                releaseTarget();
                if (caster != null) {
                    GintoServer.releaseSelf(caster, ROOT_SOURCE);
                    GintoServer.npcFree(caster, SKILL);
                    GintoServer.cue(caster, GintoCuePayload.of(caster.getId(),
                            GintoCuePayload.Spell.GELDSCHRANK, GintoCuePayload.Phase.FIZZLE,
                            startTick, now, feet, yaw, frame.bottom(), targetId));
                }
                return true;
            }
            // A null caster ends the cast here.
            if (caster == null) return true;

            // Capture → hold the captured living target.
            if (!held && age >= GintoKitMath.ticks(timeline.hit())) {
                held = true;
                LivingEntity target = target();
                if (target != null) {
                    // Ticks from capture to blast inclusive: a hit at 20 and a blast at 60 give
                    // 41, so the hold lasts through the blast tick, where blast releases it.
                    int remaining = GintoKitMath.ticks(timeline.blast()) - GintoKitMath.ticks(timeline.hit()) + 1;
                    CombatControlService.apply(caster, target, CombatControlRequest.softCc(remaining)
                            .lockAbilities(true)
                            .lockMovement(true)
                            .zeroMotion(true)
                            .evasiveAllowed(false)
                            .source(GintoGeldschrank.HOLD_SOURCE)
                            .build());
                    // Only a living captured target is reported as landed.
                    NpcQuincySupport.landed(caster, SKILL, target);
                }
            }

            // Pressure pulses: players lose reiatsu, other targets take damage.
            while (pulses < 6
                    && age >= GintoKitMath.ticks(timeline.pulses()[pulses])) {
                pulses++;
                LivingEntity target = target();
                // Players lose 5 reiatsu and get no hit event; other targets take 1 damage and
                // post a hit event.
                if (target instanceof ServerPlayer victim) {
                    GintoServer.drainRei(victim, 5.0);
                } else if (target != null) {
                    GintoServer.damage(level, caster, target, 1.0);
                    GintoHitEvent.post(caster, target, SKILL);
                }
            }

            // The wrist-flick animation begins once the flick point is reached.
            if (!flicked && age >= GintoKitMath.ticks(timeline.flickStart())) {
                flicked = true;
                GintoServer.animate(caster, FLICK_CLIP, GintoKitMath.ticks(1.2));
            }
            // Reaching the blast time runs the blast and ends the cast in the same tick.
            if (age >= GintoKitMath.ticks(timeline.blast())) {
                blast(caster);
                return true;
            }
            return false;
        }

        void blast(LivingEntity caster) {
            Vec3 centre = frame.centre();
            LivingEntity trapped = target();

            List<Integer> ids = new ArrayList<>();
            // Enemies within a 7.5 box around the cube centre are checked; blastDamage sets the
            // amount from distance and whether the enemy is the trapped one, and a result at or
            // below zero skips that enemy.
            AABB box = new AABB(centre, centre).inflate(7.5);
            for (LivingEntity enemy : GintoServer.enemies(level, caster, box, live -> true)) {
                boolean isTrapped = enemy == trapped;
                double d = GintoServer.centreOf(enemy).distanceTo(centre);
                double amount = GintoGeldschrankMath.blastDamage(d, isTrapped);
                if (amount <= 0) {
                    continue;
                }
                // The push and the id list apply only when damage reports success.
                if (GintoServer.damage(level, caster, enemy, amount)) {
                    GintoHitEvent.post(caster, enemy, SKILL);
                    Vec3 out = new Vec3(enemy.getX() - centre.x, 0.0, enemy.getZ() - centre.z);
                    // The push is horizontal and points away from the centre; an enemy standing on
                    // the centre (length squared under 1e-6) is pushed along the negated
                    // horizontal part of the frame normal.
                    out = out.lengthSqr() < 1.0e-6 ? new Vec3(frame.normal().x, 0.0, frame.normal().z).scale(-1)
                            : out.normalize();
                    GintoServer.push(enemy, new Vec3(out.x * 1.0, 0.6, out.z * 1.0));
                    // At most 48 ids go into the blast cue.
                    if (ids.size() < 48) ids.add(enemy.getId());
                }
            }

            // The hold is released only after the damage loop, so the trapped target stays held
            // while it is hit.
            if (trapped != null) {
                GintoServer.releaseControl(trapped, HOLD_SOURCE);
            }
            // The terrain impact sits at the cube centre, with a key made from startTick times 64.
            MoveDestruction.impact(level, caster, "ginto_geldschrank",
                    startTick * 64L,
                    centre, 3.0, 2);

            // The blast cue lists the ids of the enemies that were hit.
            GintoServer.cue(caster, new GintoCuePayload(caster.getId(),
                    GintoCuePayload.Spell.GELDSCHRANK, GintoCuePayload.Phase.BLAST,
                    startTick, level.getGameTime(), feet, yaw, frame.bottom(),
                    targetId, ids, List.of(), List.of()));
        }
    }
}
