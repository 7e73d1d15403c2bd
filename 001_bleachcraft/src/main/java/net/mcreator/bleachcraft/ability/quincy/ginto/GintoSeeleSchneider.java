/*
 * Runs Seele Schneider on the server. tryUse (players) and useNpc (NPCs) check for a running cast,
 * aim a yaw and hand it to begin. begin scans the lane, sizes the dash, locks abilities and stores
 * a Cast in ACTIVE under the caster's UUID. tick then advances every Cast once per server tick:
 * slash clip, dash movement, a single strike with reiryoku transfer, then the finish clip and
 * release. A Cast leaves the map when its step reports the end, or earlier through clear, which
 * also releases the lock and sends a CLEAR cue.
 */
package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Seele Schneider: Ginto dashes toward the first enemy in his lane, then slashes
 * the enemies around the end point; the slashed enemies' reiryoku is moved to
 * the caster.
 */
public final class GintoSeeleSchneider {
    private GintoSeeleSchneider() {
    }

    static final String SKILL = "seele_schneider";
    static final double COST = 14.0;
    static final String DRAW_CLIP = "ginto_seele_schneider_draw";
    static final String SLASH_CLIP = "ginto_seele_schneider_slash";
    static final String FINISH_CLIP = "ginto_seele_schneider_finish";
    /** CombatControl source for the cast's ability lock. */
    static final String LOCK_SOURCE = "quincy_seele_schneider";

    /** Running casts, keyed by caster uuid and advanced each server tick. */
    private static final Map<UUID, Cast> ACTIVE = new ConcurrentHashMap<>();

    public static boolean tryUse(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        if (ACTIVE.containsKey(player.getUUID())) {
            return false;
        }
        // The cost is spent only after the duplicate check, so a refused second cast costs
        // nothing.
        if (!GintoServer.spend(player, COST, "Seele Schneider")) {
            return false;
        }
        begin(level, player, (float) GintoKitMath.wrapDeg(player.getYRot()));
        return true;
    }

    public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
        if (!GintoServer.npcCaster(caster) || ACTIVE.containsKey(caster.getUUID())) {
            return false;
        }
        if (target != null
                && (target.level() != caster.level() || !target.isAlive() || !GintoServer.isValidTarget(caster, target))) {
            return false;
        }
        // The aim is the flat (y = 0) offset to the target. When there is no target, or it stands
        // almost exactly above or below (squared length ≤ 1e-6), the yaw falls back to the
        // caster's own facing, which avoids a degenerate direction.
        Vec3 to = target == null ? null
                : new Vec3(target.getX() - caster.getX(), 0.0, target.getZ() - caster.getZ());
        float yaw = (float) (to != null && to.lengthSqr() > 1.0E-6 ? GintoKitMath.yawOf(to)
                : GintoKitMath.wrapDeg(caster.getYRot()));
        begin((ServerLevel) caster.level(), caster, yaw);
        return true;
    }

    public static boolean npcActive(LivingEntity caster) {
        return caster != null && ACTIVE.containsKey(caster.getUUID());
    }

    public static void npcClear(LivingEntity caster) {
        clear(caster);
    }

    private static void begin(ServerLevel level, LivingEntity caster, float yaw) {
        Vec3 feet = caster.position();
        Vec3 fwd = GintoKitMath.lookFlat(yaw);
        // The lane search uses enemy boxes gathered in a cube of half-side 9.05 around the feet.
        // With no enemy in the lane, dashDistance gets NaN and picks its own fallback distance.
        GintoSeeleSchneiderMath.Lane lane = GintoSeeleSchneiderMath.firstInLane(feet, fwd,
                boxes(level, caster, feet, 9.05));
        double dash = GintoSeeleSchneiderMath.dashDistance(lane == null ? Double.NaN : lane.near());
        Cast cast = new Cast(level, level.getGameTime(), feet, yaw, fwd, dash);
        ACTIVE.put(caster.getUUID(), cast);
        // The lock length comes from the timeline built with true, while the Cast starts with the
        // timeline built with false. The lock therefore covers the true-variant length plus one
        // tick, whichever timeline hit later settles on.
        int busy = GintoKitMath.ticks(GintoSeeleSchneiderMath.castTimeline(true).end()) + 1;
        CombatControlService.apply(caster, caster, CombatControlRequest.softCc(busy)
                .lockAbilities(true).source(LOCK_SOURCE).build());
        // The START cue carries the planned dash end (feet + fwd × dash) and the dash length, so
        // clients can show the path before the caster moves.
        GintoServer.cue(caster, new GintoCuePayload(caster.getId(), GintoCuePayload.Spell.SEELE_SCHNEIDER,
                GintoCuePayload.Phase.START, cast.startTick, cast.startTick,
                feet, yaw, feet.add(fwd.scale(dash)), -1, List.of(), List.of(), List.of((float) dash)));
        GintoServer.animate(caster, DRAW_CLIP, GintoKitMath.ticks(0.35) + 2);
    }

    /**
     * Enemy ids are stored as strings because Box is keyed by a string id. hit parses them back to
     * look the entities up.
     */
    static List<GintoSeeleSchneiderMath.Box> boxes(ServerLevel level, LivingEntity caster,
            Vec3 at, double radius) {
        List<GintoSeeleSchneiderMath.Box> out = new ArrayList<>();
        for (LivingEntity e : GintoServer.enemies(level, caster,
                new AABB(at, at).inflate(radius), e -> true)) {
            AABB b = e.getBoundingBox();
            out.add(new GintoSeeleSchneiderMath.Box(Integer.toString(e.getId()),
                    new Vec3(b.minX, b.minY, b.minZ), new Vec3(b.maxX, b.maxY, b.maxZ)));
        }
        return out;
    }

    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Cast>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Cast> entry = it.next();
            LivingEntity caster = GintoServer.caster(server, entry.getValue().level, entry.getKey());
            // Iterator.remove drops finished casts in place. ConcurrentHashMap allows this during
            // iteration, and begin or clear may also write the map while it is being iterated.
            if (entry.getValue().step(caster)) {
                it.remove();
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
        // Removal comes first, so the lock release and the CLEAR cue happen only when a cast was
        // actually running.
        Cast cast = ACTIVE.remove(caster.getUUID());
        if (cast == null) {
            return;
        }
        GintoServer.releaseControl(caster, LOCK_SOURCE);
        GintoServer.cue(caster, GintoCuePayload.of(caster.getId(), GintoCuePayload.Spell.SEELE_SCHNEIDER,
                GintoCuePayload.Phase.CLEAR, cast.startTick, caster.level().getGameTime(), cast.feet, cast.yaw, cast.feet, -1));
    }

    private static final class Cast {

        final ServerLevel level;
        final long startTick;
        final Vec3 feet;
        final float yaw;
        final Vec3 fwd;
        final double dash;
        /**
         * Not final: hit swaps this timeline once the strike's outcome is known, which moves the
         * finish and end ticks that step checks.
         */
        GintoSeeleSchneiderMath.Timeline timeline;
        boolean slashClip, struck, finished;

        Cast(ServerLevel level, long startTick, Vec3 feet, float yaw, Vec3 fwd, double dash) {
            this.level = level;
            this.startTick = startTick;
            this.feet = feet;
            this.yaw = yaw;
            this.fwd = fwd;
            this.dash = dash;
            this.timeline = GintoSeeleSchneiderMath.castTimeline(false);
        }

        /** @return true when the cast has ended */
        boolean step(LivingEntity caster) {
            long age = level.getGameTime() - startTick;
            // A 60-tick cap (3 s at 20 ticks per second) ends any cast that outlives its timeline.
            // Returning true here skips releaseControl, so the ability lock is left to run out on
            // its own.
            if (caster == null || caster.level() != level || !caster.isAlive()
                    || age < 0 || age > 60) {
                return true; // the caster is gone or the cast is stale
            }
            double t = age / 20.0;
            // The slash clip starts once the draw clip is done.
            if (!slashClip && age >= GintoKitMath.ticks(0.35)) {
                slashClip = true;
                GintoServer.animate(caster, SLASH_CLIP, GintoKitMath.ticks(
                        GintoSeeleSchneiderMath.castTimeline(true).finish() - 0.35) + 2);
            }
            // The dash: per-tick displacement from the difference of the dash curve.
            double local = t - 0.35;
            if (dash > 0 && local > -0.03 && local <= 0.23) {
                double step = dash * (GintoSeeleSchneiderMath.dashFraction(local)
                        - GintoSeeleSchneiderMath.dashFraction(local - 0.05));
                GintoServer.dashStep(caster, fwd.x * step, fwd.z * step);
            }
            // Contact lands at 0.58s.
            if (!struck && age >= GintoKitMath.ticks(0.58)) {
                struck = true;
                hit(caster);
            }
            // timeline.finish() is read after a possible swap by hit, so a miss or a landed strike
            // can shift when the finish clip plays.
            if (!finished && age >= GintoKitMath.ticks(timeline.finish())) {
                finished = true;
                GintoServer.animate(caster, FINISH_CLIP, GintoKitMath.ticks(0.5));
            }
            if (age >= GintoKitMath.ticks(timeline.end())) {
                GintoServer.releaseControl(caster, LOCK_SOURCE);
                return true;
            }
            return false;
        }

        void hit(LivingEntity caster) {
            // The slash centres on the planned dash end, not on where the caster actually stopped.
            // Only the height is taken from the caster.
            Vec3 planned = feet.add(fwd.scale(dash));
            // The planned dash end, at the caster's current height.
            Vec3 end = new Vec3(planned.x, caster.getY(), planned.z);
            List<GintoSeeleSchneiderMath.Box> boxes =
                    boxes(level, caster, end, 5.7);
            List<GintoSeeleSchneiderMath.Hit> hits = GintoSeeleSchneiderMath.sweepHits(end, fwd, boxes);
            List<Integer> ids = new ArrayList<>();
            List<Vec3> chests = new ArrayList<>();
            List<Boolean> players = new ArrayList<>();
            List<Double> rei = new ArrayList<>();
            List<LivingEntity> damaged = new ArrayList<>();
            // Only hits whose entity still resolves to a LivingEntity and that actually take
            // damage count. The players, rei and damaged lists are filled together, so index i
            // refers to the same target in all three.
            for (GintoSeeleSchneiderMath.Hit h : hits) {
                if (level.getEntity(Integer.parseInt(h.id())) instanceof LivingEntity target
                        && GintoServer.damage(level, caster, target, 15.0)) {
                    GintoHitEvent.post(caster, target, SKILL);
                    damaged.add(target);
                    NpcQuincySupport.landed(caster, SKILL, target);
                    // The cue lists are capped at 48 entries. Damage, hit events and reiryoku
                    // transfer still apply to every damaged target beyond that.
                    if (ids.size() < 48) {
                        ids.add(target.getId());
                        chests.add(h.chest());
                    }
                    boolean isPlayer = target instanceof ServerPlayer;
                    players.add(isPlayer);
                    BleachcraftModVariables.PlayerVariables vars =
                            isPlayer ? BleachcraftModVariables.get((ServerPlayer) target) : null;
                    // Non-players, or players without variables, report 0 current reiryoku to
                    // reiTransfer.
                    rei.add(vars == null ? 0.0 : vars.CurrentReiryoku);
                }
            }
            // Every slashed enemy donates reiryoku; players lose it, all feed the caster.
            boolean[] p = new boolean[players.size()];
            double[] r = new double[rei.size()];
            for (int i = 0; i < p.length; i++) {
                p[i] = players.get(i);
                r[i] = rei.get(i);
            }
            GintoSeeleSchneiderMath.Rei transfer =
                    GintoSeeleSchneiderMath.reiTransfer(p, r);
            double gained = 0.0;
            // transfer.per() is indexed in damaged order. Player victims yield whatever drainRei
            // actually removed, while non-players add their share directly.
            for (int i = 0; i < damaged.size(); i++) {
                if (damaged.get(i) instanceof ServerPlayer victim) {
                    gained += GintoServer.drainRei(victim, transfer.per()[i]);
                } else {
                    gained += transfer.per()[i];
                }
            }
            ServerPlayer player = NpcQuincySupport.player(caster);
            // Reiryoku is credited only when the caster resolves to a player. The new value is
            // capped at the effective maximum from gear bonuses and then synced to the client.
            if (gained > 0 && player != null) {
                BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
                if (vars != null) {
                    vars.CurrentReiryoku = Math.min(GearStatBonusService.getEffectiveMaxReiryoku(player, vars),
                            vars.CurrentReiryoku + gained);
                    vars.syncPlayerVariables(player);
                }
            }
            // Any damaged target makes ids non-empty, so the timeline becomes the true variant on
            // a landed strike and the false one on a full miss.
            timeline = GintoSeeleSchneiderMath.castTimeline(!ids.isEmpty());
            GintoServer.cue(caster, new GintoCuePayload(caster.getId(), GintoCuePayload.Spell.SEELE_SCHNEIDER,
                    GintoCuePayload.Phase.HIT, startTick, level.getGameTime(), end, yaw, end,
                    -1, ids, chests, List.of()));
        }
    }
}
