/*
 * Runs Heizen casts on the server, at most one per caster, in a concurrent map keyed by UUID.
 * tryUse (players, who pay a cost) and useNpc (checked NPC casters) refuse a second cast.
 * Otherwise begin aims, builds a plan and schedule with GintoHeizenMath, roots the caster and
 * sends a START cue. Each call to tick steps every Cast by its age in game ticks. A Cast may
 * cancel before launch, plays the launch clip, re-aims and sends STRIKE at launch, then at impact
 * damages enemies, breaks terrain, sends HIT and is dropped. clear and npcClear end a cast early
 * with a CLEAR cue.
 */
package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class GintoHeizen {
    /**
     * SKILL labels hit events and NPC landing reports. ROOT_SOURCE is the key rootSelf applies and
     * releaseSelf removes.
     */
    static final String SKILL = "heizen";
    static final double COST = 10.0;
    static final String CHANT_CLIP = "ginto_heizen_chant";
    static final String LAUNCH_CLIP = "ginto_heizen_launch";
    static final String ROOT_SOURCE = "quincy_heizen_chant";
    static final String PIN_SOURCE = "quincy_heizen_pin";
    /**
     * Passed unchanged to launchPlan, schedule and rootedUntil.
     */
    static final double EXTRA = 0.3;
    /**
     * An entry here both blocks a second cast and answers isCasting. Entries leave when step
     * returns true or through clear.
     */
    private static final Map<UUID, Cast> ACTIVE = new ConcurrentHashMap<>();

    private GintoHeizen() {
    }

    /** Resolved aim and the entity it locked onto, if any. */
    record Aimed(GintoHeizenMath.Aim aim, LivingEntity target) {
    }

    static Aimed aim(ServerLevel level, LivingEntity caster, Vec3 feet, LivingEntity given) {
        Vec3 eye = caster.getEyePosition(1);
        // A given target is used only if npcTarget accepts it; otherwise findTarget searches from
        // the caster.
        LivingEntity target = given == null ? null
                : net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.npcTarget(caster, given, 16, true);
        if (target == null) target = net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.findTarget(caster, 16, 0.5);
        // A block hit is looked up only when no entity was found, so resolveAim gets a target
        // position, a block location and normal, or neither.
        BlockHitResult block = target == null ? net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.blockHit(caster, 16) : null;
        GintoHeizenMath.Aim aim = GintoHeizenMath.resolveAim(eye, net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.look(caster), feet,
                target == null ? null : target.position(),
                block == null ? null : block.getLocation(),
                block == null ? null : net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.normalOf(block),
                (x, z, fromY) -> net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.groundAt(level, x, z, fromY, 24));
        return new Aimed(aim, target);
    }

    public static boolean tryUse(ServerPlayer player) {
        // Rejects a null player or one outside a server level before anything with side effects.
        if (player == null || !(player.level() instanceof ServerLevel level)) return false;
        // The refusal is shown on the action bar and nothing is spent.
        if (ACTIVE.containsKey(player.getUUID())) {
            net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.actionBar(player, "Heizen is already being chanted.");
            return false;
        }
        // Cost is taken only after the duplicate check, and begin runs only if spend succeeds.
        if (!net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.spend(player, COST, "Heizen")) return false;
        begin(level, player, null);
        return true;
    }

    public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
        // NPCs pay no cost but must pass npcCaster, have no running cast and, if a target is
        // given, have npcTarget accept it.
        if (!net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.npcCaster(caster) || ACTIVE.containsKey(caster.getUUID())) return false;
        if (target != null && net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.npcTarget(caster, target, 16, true) == null) return false;
        Cast cast = begin((ServerLevel) caster.level(), caster, target);
        // Marks the NPC busy until start plus casterFree in ticks. npcActive also reads this flag,
        // so it can stay true after the map entry is gone.
        net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.npcBusy(caster, "heizen",
                cast.startTick + net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath.ticks(cast.schedule.casterFree()));
        return true;
    }

    public static boolean npcActive(LivingEntity caster) {
        return caster != null && (ACTIVE.containsKey(caster.getUUID()) || net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.npcBusy(caster, "heizen"));
    }

    public static void npcClear(LivingEntity caster) {
        if (caster == null) return;
        // Frees the NPC flag first; clear then does nothing more when no Cast is stored.
        net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.npcFree(caster, "heizen");
        clear(caster);
    }

    private static Cast begin(ServerLevel level, LivingEntity caster, LivingEntity given) {
        // Yaw and feet captured here stay fixed for the whole cast.
        float yaw = (float) net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath.wrapDeg(caster.getYRot());
        Vec3 feet = caster.position();
        Aimed first = aim(level, caster, feet, given);
        // f from this first aim is kept, so the re-aim at launch changes only the centre passed to
        // launchPlan.
        Vec3 f = first.aim().f();
        GintoHeizenMath.Plan plan = GintoHeizenMath.launchPlan(feet, f, first.aim().centre(), EXTRA);
        Cast cast = new Cast(level, caster.getUUID(), level.getGameTime(), feet, yaw, f, plan, given);
        ACTIVE.put(caster.getUUID(), cast);
        // Root length comes from rootedUntil(EXTRA) in ticks, not from the schedule.
        net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.rootSelf(caster, net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath.ticks(GintoHeizenMath.rootedUntil(EXTRA)), ROOT_SOURCE);
        // START sends the start tick twice, plus feet, yaw, aim centre, target id or −1, and f as
        // the only direction.
        net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.cue(caster, new GintoCuePayload(caster.getId(), GintoCuePayload.Spell.HEIZEN,
                GintoCuePayload.Phase.START, cast.startTick, cast.startTick, feet, yaw,
                first.aim().centre(), first.target() == null ? -1 : first.target().getId(), List.of(), List.of(f), List.of()));
        // The chant runs 2 ticks past the launch-clip time, overlapping the clip step starts then.
        net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.animate(caster, CHANT_CLIP, net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath.ticks(cast.schedule.launchClip()) + 2);
        return cast;
    }

    public static void tick(MinecraftServer server) {
        // Skips iterator creation when nothing is casting.
        if (ACTIVE.isEmpty()) return;
        Iterator<Map.Entry<UUID, Cast>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Cast> entry = it.next();
            Cast cast = entry.getValue();
            LivingEntity caster = net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.caster(server, cast.level, entry.getKey());
            // Removing through the iterator is valid on a ConcurrentHashMap. A caster that cannot
            // be resolved is passed as null, which ends the cast.
            if (cast.step(caster)) it.remove();
        }
    }

    public static void clearRuntimeState(ServerPlayer player) {
        clear(player);
    }

    private static void clear(LivingEntity caster) {
        if (caster == null) return;
        // Removing first makes repeated calls harmless: only the call that finds a Cast releases
        // the root and sends CLEAR.
        Cast cast = ACTIVE.remove(caster.getUUID());
        if (cast == null) return;
        net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.releaseSelf(caster, ROOT_SOURCE);
        net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.cue(caster, GintoCuePayload.of(caster.getId(), GintoCuePayload.Spell.HEIZEN,
                GintoCuePayload.Phase.CLEAR, cast.startTick, caster.level().getGameTime(), cast.feet,
                cast.yaw, cast.plan.impact(), -1));
    }

    public static boolean isCasting(UUID playerId) {
        return playerId != null && ACTIVE.containsKey(playerId);
    }

    /**
     * Holds one cast's fixed start data and the plan and schedule that launch replaces. Its three
     * flags latch once each, so every stage fires a single time.
     */
    private static final class Cast {
        final ServerLevel level;
        final UUID casterId;
        final long startTick;
        final Vec3 feet;
        final float yaw;
        final Vec3 f;
        final LivingEntity given;
        /**
         * Replaced in launch; later impact and end checks read the new values.
         */
        GintoHeizenMath.Plan plan;
        GintoHeizenMath.Schedule schedule;
        /**
         * aimed records that launch ran, launched that impact ran.
         */
        boolean launchClip;
        boolean aimed;
        boolean launched;

        Cast(ServerLevel level, UUID casterId, long startTick, Vec3 feet, float yaw, Vec3 f,
                GintoHeizenMath.Plan plan, LivingEntity given) {
            this.level = level;
            this.casterId = casterId;
            this.startTick = startTick;
            this.feet = feet;
            this.yaw = yaw;
            this.f = f;
            this.plan = plan;
            this.given = given;
            this.schedule = GintoHeizenMath.schedule(plan, EXTRA);
        }

        boolean step(LivingEntity caster) {
            long age = level.getGameTime() - startTick;
            // A missing caster, a level change, game time running backward, or passing 20 ticks
            // beyond the scheduled end drops the cast without any cue.
            if (caster == null || caster.level() != level || age < 0L
                    || age > net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath.ticks(schedule.end()) + 20) return true;
            long launchTick = net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath.ticks(schedule.launch());
            // Only before launch can death, spectator mode or isHardCc cancel; after launch the
            // strike goes ahead.
            if (age < launchTick && (!caster.isAlive() || caster.isSpectator() || CombatControlService.isHardCc(caster))) {
                net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.releaseSelf(caster, ROOT_SOURCE);
                net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.stopAnimation(caster);
                net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.npcFree(caster, "heizen");
                // CANCEL carries the planned impact point and target −1.
                net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.cue(caster, GintoCuePayload.of(caster.getId(),
                        GintoCuePayload.Spell.HEIZEN, GintoCuePayload.Phase.CANCEL,
                        startTick, level.getGameTime(), feet, yaw, plan.impact(), -1));
                return true;
            }
            // Plays once, for ticks(0.55).
            if (!launchClip && age >= net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath.ticks(schedule.launchClip())) {
                launchClip = true;
                net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.animate(caster, LAUNCH_CLIP, net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath.ticks(0.55));
            }
            // launch runs before the impact check in the same step and rebuilds the schedule
            // first. When the new impact tick is not after launch, both fire in one tick.
            if (!aimed && age >= launchTick) {
                aimed = true;
                launch(caster);
            }
            if (aimed && !launched && age >= net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath.ticks(schedule.impact())) {
                launched = true;
                impact(caster);
                // Returning true removes the entry; nothing is sent after HIT.
                return true;
            }
            return false;
        }

        void launch(LivingEntity caster) {
            // Re-aims from the original feet and given target, so a moving target is followed
            // until launch.
            Aimed last = aim(level, caster, feet, given);
            plan = GintoHeizenMath.launchPlan(feet, f, last.aim().centre(), EXTRA);
            // Rebuilding the schedule moves the impact tick that step checks next.
            schedule = GintoHeizenMath.schedule(plan, EXTRA);
            Vec3 d = plan.impact().subtract(feet);
            // Faces the horizontal direction to impact. Within 0.001 block horizontally (squared
            // 1e−6), the start yaw is kept instead.
            float facing = d.horizontalDistanceSqr() < 1.0e-6 ? yaw
                    : (float) net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath.yawOf(new Vec3(d.x, 0, d.z));
            net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.cue(caster, new GintoCuePayload(caster.getId(), GintoCuePayload.Spell.HEIZEN,
                    GintoCuePayload.Phase.STRIKE, startTick, level.getGameTime(), feet, facing,
                    plan.impact(), last.target() == null ? -1 : last.target().getId(),
                    List.of(), List.of(f), List.of()));
        }

        void impact(LivingEntity caster) {
            Vec3 impact = plan.impact();
            // The point 4 blocks back from tipEnd along the plan direction.
            Vec3 tail = plan.tipEnd().subtract(plan.dir().scale(4.0));
            // Broad-phase box covering the last 4 blocks of the shaft, merged with a box 1.5 out
            // and 2.5 up from impact, then grown 3 each way; hitKind makes the real test.
            AABB box = new AABB(tail, plan.tipEnd()).minmax(new AABB(impact, impact)
                    .inflate(1.5, 0, 1.5)
                    .expandTowards(0, 2.5, 0)).inflate(3.0);
            List<Integer> ids = new ArrayList<>();
            List<Float> kinds = new ArrayList<>();
            for (LivingEntity target : net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.enemies(level, caster, box, entry -> true)) {
                GintoHeizenMath.Hit hit = GintoHeizenMath.hitKind(plan, target.position(), target.getBbWidth(), target.getBbHeight());
                // A target hitKind misses, or whose 14.0 damage is refused, gets no event, push,
                // lock or report.
                if (hit == GintoHeizenMath.Hit.NONE || !net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.damage(level, caster, target, 14.0)) continue;
                GintoHitEvent.post(caster, target, SKILL);
                // A pierced target's push is zero and its movement is locked with 10 under
                // PIN_SOURCE; other hits are pushed by knockback(plan, position).
                if (hit == GintoHeizenMath.Hit.PIERCED) {
                    net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.push(target, Vec3.ZERO);
                    CombatControlService.lockMovement(caster, target, 10, PIN_SOURCE);
                } else {
                    net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.push(target, GintoHeizenMath.knockback(plan, target.position()));
                }
                NpcQuincySupport.landed(caster, SKILL, target);
                // Only the first 48 hits enter the HIT cue, with kind 1 for pierced and 2
                // otherwise; damage still applies past the cap.
                if (ids.size() < 48) {
                    ids.add(target.getId());
                    kinds.add(hit == GintoHeizenMath.Hit.PIERCED ? 1.0F : 2.0F);
                }
            }
            // Terrain breaks at the impact point whether or not any entity was hit, with startTick
            // × 64 as its numeric argument.
            MoveDestruction.impact(level, caster, "ginto_heizen", startTick * 64L, impact, 1.8, 2);
            // HIT carries the start yaw, not the launch facing, plus the hit ids and kinds.
            net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer.cue(caster, new GintoCuePayload(caster.getId(), GintoCuePayload.Spell.HEIZEN,
                    GintoCuePayload.Phase.HIT, startTick, level.getGameTime(), feet, yaw, impact, -1,
                    ids, List.of(), kinds));
        }
    }
}
