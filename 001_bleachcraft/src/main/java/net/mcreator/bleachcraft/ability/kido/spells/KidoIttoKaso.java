package net.mcreator.bleachcraft.ability.kido.spells;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.kido.KidoAim;
import net.mcreator.bleachcraft.ability.kido.KidoCues;
import net.mcreator.bleachcraft.ability.kido.KidoDamageScaling;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 一等火葬 — Full Incineration.
 *
 * The caster dashes along the aimed lane and tackles the first hostile body it meets, holding
 * it in place. A blade of flame then erupts past the contact point in pulses, striking every
 * hostile in the blade zone (and the held body). The first pulse carves the terrain, flings
 * the caster back and burns the caster too. Players struck by the blade lose their abilities
 * for a while once the burn ends.
 */
public final class KidoIttoKaso {
    public static final String ID = "itto_kaso";
    public static final double REI_COST = 25.0;
    /**
     * Two minutes at 20 ticks per second: 2 * 60 * 20 = 2400 ticks.
     */
    public static final int COOLDOWN_TICKS = 2 * 60 * 20;

    /**
     * Timings are in the spell's own seconds; KidoAim.tick turns each into a tick offset from the
     * cast, so their order sets the order of events.
     */
    private static final double DASH_FROM = 0.16, DASH_TO = 0.40, TACKLE = 0.42, ERUPT = 2.42;
    private static final double BURN_OFF = 4.30, BURNT = 5.20;
    private static final double DASH_BLOCKS = 6.0;
    private static final double TACKLE_GAP = 1.05;
    private static final double BLADE_PAST = 8.55;
    private static final double LANE = 1.2, BLADE_CRATER = 9.0, LANE_CLEAR = 3.5;
    private static final float TACKLE_DAMAGE = 8f, BLADE_DAMAGE = 80f, SELF_DAMAGE = 50f;
    private static final int BLADE_PULSES = 10, PULSE_STEP = 4;
    private static final int DISABLE_TICKS = 140, CLIP_TICKS = 88;

    private KidoIttoKaso() {}

    public static boolean cast(LivingEntity caster, KidoAim.Aim aim) {
        if (!(caster.level() instanceof ServerLevel sl)) return false;
        KidoAim.Spec spec = KidoAim.spec(ID);
        Vec3 fwd = aim.forward();
        // --- tackle contact: nearest body on the lane, else the full carry ---
        LivingEntity first = body(sl, caster, fwd, 7.55);
        // With no body on the lane the carry stops 7.05 blocks out; the first probe reaches 7.55
        // so a body just past the halt still counts.
        double halt = 7.05;
        if (first != null) {
            Vec3 rel = first.position().subtract(aim.origin());
            // Distance along the lane is measured on the horizontal plane only, then clamped to
            // [TACKLE_GAP, 7.05] so the caster never dashes past or into the body.
            halt = Math.max(TACKLE_GAP, Math.min(halt, rel.x * fwd.x + rel.z * fwd.z));
        }
        // The caster stops TACKLE_GAP short of the halt; e.g. a body 4.0 blocks ahead gives a dash
        // of 2.95.
        double dash = Math.max(0.0, halt - TACKLE_GAP);
        Vec3 blade0 = aim.origin().add(fwd.scale(halt));
        Vec3 ground0 = KidoAim.ground(sl, caster, blade0, aim.origin().y + 2.0);
        // One committed aim for the cast cue and the zone, anchored at the tackle point.
        KidoAim.Aim committed = new KidoAim.Aim(aim.origin(), aim.yaw(), aim.pitch(), ground0, aim.look());
        // The blade centre sits BLADE_PAST beyond the contact point, so the zone starts past the
        // tackle rather than at the caster.
        Vec3 boltCentre = aim.origin().add(fwd.scale(halt + BLADE_PAST));
        KidoAim.Zone base = KidoAim.zone(spec, committed);
        KidoAim.Zone zone = new KidoAim.Zone(base.shape(), new Vec3(boltCentre.x, ground0.y, boltCentre.z), 0,
                base.halfLength(), base.halfWidth(), aim.yaw());

        KidoCues.cast(caster, ID, committed, null);
        // The clip is shortened by the shift so it ends at the same tick as an unshifted clip
        // would.
        int shift = KidoAim.tick(null, spec.shift());
        KidoCues.clip(caster, "kido_itto_kaso", CLIP_TICKS - shift, shift);
        int aim0 = KidoAim.tick(spec, DASH_FROM), load = KidoAim.tick(spec, DASH_TO);
        int strike = KidoAim.tick(spec, TACKLE), eruptTick = KidoAim.tick(spec, ERUPT);
        // Root the caster and lock its abilities until just after the eruption.
        CasterControl.freeze(caster, eruptTick + 6, CLIP_TICKS - shift);
        CombatControlService.lockAbilities(caster, eruptTick + 6);
        long seed = sl.getGameTime();
        // Array cell so the scheduled lambdas can share and set one stop flag.
        boolean[] hurtStopped = {false};
        // Eased-out carry along the lane; a body in the way or a wall stops it for good.
        for (int t = aim0; t <= load; t++) {
            final int tick = t;
            KendoScheduler.runLater(sl, t, () -> {
                if (hurtStopped[0] || !caster.isAlive() || caster.level() != sl) return;
                // frac runs from 1/n up to 1 over the n dash ticks, so the last tick always
                // reaches the full dash.
                double frac = Math.min(1.0, (tick - aim0 + 1) / (double) Math.max(1, load - aim0 + 1));
                // Ease-out: 1 - (1 - frac)^2 moves fast at first and slows near the halt, e.g.
                // frac 0.5 gives 0.75.
                double eased = 1.0 - (1.0 - frac) * (1.0 - frac);
                double travel = dash * eased;
                Vec3 foot = new Vec3(aim.origin().x + fwd.x * travel, caster.getY(), aim.origin().z + fwd.z * travel);
                // Once set, the flag skips every later carry tick, so a blocked dash never
                // resumes.
                if (body(sl, caster, fwd, LANE) != null || !carry(sl, caster, foot)) hurtStopped[0] = true;
            });
        }
        // --- tackle: burn the body in reach and hold it until the burn-off ---
        final LivingEntity[] held = {null};
        KendoScheduler.runLater(sl, strike, () -> {
            if (!caster.isAlive() || caster.level() != sl) return;
            // Reach 2.2 is checked at strike time, so a body that moved away during the dash is
            // missed.
            LivingEntity struck = body(sl, caster, fwd, 2.2);
            if (struck == null) return; // whiff: nothing is held
            held[0] = struck;
            hurt(sl, caster, struck, TACKLE_DAMAGE, true);
            // Hold lasts from the strike until two ticks after the burn-off.
            int cc = KidoAim.tick(spec, BURN_OFF) - strike + 2;
            CombatControlService.applyHardCc(caster, struck, cc, true, "kido_itto_kaso_tackle");
            // Pin the held body so it stays in the eruption.
            CombatControlService.lockMovement(struck, cc, "kido_itto_kaso_tackle");
            struck.setDeltaMovement(Vec3.ZERO);
            struck.hurtMarked = true;
            KidoHitEvent.post(caster, struck, ID);
        });
        // --- tackle: small crater just ahead of the contact point ---
        KendoScheduler.runLater(sl, strike, () -> {
            if (!caster.isAlive() || caster.level() != sl) return;
            // Seed offsets (+0 to +4 on seed * 64) give each destruction call of one cast its own
            // seed.
            MoveDestruction.crater(sl, caster, "kido_itto_kaso", seed * 64 + 4, ground0.add(fwd.scale(1.5)), 2.0, 2);
        });
        // --- eruption pulses along the blade zone; the first pulse also carves and burns the caster ---
        Set<ServerPlayer> stormHit = new HashSet<>();
        for (int p = 0; p < BLADE_PULSES; p++) {
            final int pulse = p;
            KendoScheduler.runLater(sl, eruptTick + p * PULSE_STEP, () -> {
                if (!caster.isAlive() || caster.level() != sl) return;
                // The scan box is wider than the zone by two blocks and runs from 3 below to 37
                // above its centre; zone.contains does the exact test.
                double reach = Math.max(zone.halfLength(), zone.halfWidth()) + 2.0;
                AABB scan = new AABB(zone.centre(), zone.centre()).inflate(reach, 0, reach).expandTowards(0, 40, 0).move(0, -3, 0);
                for (LivingEntity e : CombatGeometry.livingEntities(sl, caster, scan, ent ->
                        ent != caster && ent.isAlive() && !ent.isSpectator() && !ExplodeUtils.isSameTeamOrSelf(caster, ent))) {
                    boolean lane = zone.contains(e.position(), e.getBbWidth() * 0.5);
                    if (!lane && e != held[0]) continue; // the held body is struck even outside the zone
                    // Every pulse deals the unscaled TACKLE_DAMAGE; BLADE_DAMAGE is not applied
                    // here.
                    hurt(sl, caster, e, TACKLE_DAMAGE, false);
                    // A set, so a player hit by several pulses is locked only once later.
                    if (e instanceof ServerPlayer sp) stormHit.add(sp);
                    if (pulse == 0) {
                        // Only the first pulse launches bodies upward; the held body is left
                        // pinned.
                        if (e != held[0]) e.setDeltaMovement(e.getDeltaMovement().add(fwd.x * .3, 1.45, fwd.z * .3));
                        e.fallDistance = 0.0; e.hurtMarked = true;
                        KidoHitEvent.post(caster, e, ID);
                    }
                }
                if (pulse != 0) return;
                // First pulse: crater at the blade, a gouge and fissure along it, then a blast.
                Vec3 cutFoot = KidoAim.ground(sl, caster, zone.centre(), zone.centre().y + 2.0);
                MoveDestruction.slam(sl, caster, "kido_itto_kaso", seed * 64, cutFoot, BLADE_CRATER, 6, 9, 16.0, 1);
                Vec3 a = boltCentre.subtract(fwd.scale(zone.halfLength() - LANE_CLEAR));
                Vec3 b = boltCentre.add(fwd.scale(zone.halfLength()));
                a = KidoAim.ground(sl, caster, a, a.y + 2.0); // both ends of the cut sit on the ground
                b = KidoAim.ground(sl, caster, b, b.y + 2.0);
                MoveDestruction.gouge(sl, caster, "kido_itto_kaso", seed * 64 + 1, a, b, zone.halfWidth() * 2.0, 4);
                MoveDestruction.fissure(sl, caster, "kido_itto_kaso", seed * 64 + 2, a, fwd, spec.far() - spec.near() + 6.0, LANE_CLEAR, 6, 6);
                MoveDestruction.blast(sl, caster, "kido_itto_kaso", seed * 64 + 3, cutFoot.add(0, 1.0, 0), 7.5, 0.7);
                // The caster is flung back along the lane and burned by its own blade.
                caster.setDeltaMovement(-fwd.x * 1.1, 0.35, -fwd.z * 1.1);
                caster.hurtMarked = true;
                // Cleared so the self burn is not absorbed by invulnerability from earlier hits.
                caster.invulnerableTime = 0;
                AbilityHurtSound.muted(() -> caster.hurtServer(sl, caster.damageSources().magic(), SELF_DAMAGE));
            });
        }
        // Players struck by the blade lose their abilities once the burn ends.
        KendoScheduler.runLater(sl, KidoAim.tick(spec, BURNT), () -> {
            // Players who died or changed level before the burn ends are skipped.
            for (ServerPlayer p : stormHit) if (p.isAlive() && p.level() == sl)
                CombatControlService.lockAbilities(p, DISABLE_TICKS);
        });
        return true;
    }

    /**
     * Nearest living hostile within reach ahead of the caster, by distance to its feet; null if
     * none.
     */
    private static LivingEntity body(ServerLevel sl, LivingEntity caster, Vec3 fwd, double reach) {
        Vec3 from = caster.position().add(0, caster.getBbHeight() * 0.5, 0);
        Vec3 to = from.add(fwd.scale(reach + caster.getBbWidth() * 0.5));
        // The box is padded 0.9 sideways and 1.0 vertically, so bodies slightly off the lane still
        // count.
        AABB scan = new AABB(from, to).inflate(0.9, 1.0, 0.9);
        LivingEntity best = null; double bestD = Double.MAX_VALUE;
        for (LivingEntity e : CombatGeometry.livingEntities(sl, caster, scan, ent ->
                ent != caster && ent.isAlive() && !ent.isSpectator() && !ExplodeUtils.isSameTeamOrSelf(caster, ent))) {
            double d = e.position().distanceToSqr(caster.position());
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /** Re-place the caster when the move is CLEAR there; false = terrain collision (stop). */
    private static boolean carry(ServerLevel sl, LivingEntity caster, Vec3 to) {
        // The caster's current box is shifted to the target to test the new spot before moving.
        AABB moved = caster.getBoundingBox().move(to.subtract(caster.position()));
        if (!sl.noCollision(caster, moved)) return false;
        if (caster instanceof ServerPlayer sp)
            sp.teleportTo(sl, to.x, to.y, to.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0, 0, false);
        else caster.setPos(to.x, to.y, to.z);
        caster.setDeltaMovement(Vec3.ZERO);
        caster.fallDistance = 0;
        return true;
    }

    private static void hurt(ServerLevel sl, LivingEntity src, LivingEntity t, float base, boolean allowCrit) {
        // Cleared first so repeated hits on consecutive ticks or pulses all land.
        t.invulnerableTime = 0;
        float amount = allowCrit ? KidoDamageScaling.scaleDamage(src, base) : base;
        AbilityHurtSound.muted(() -> t.hurtServer(sl, src.damageSources().mobAttack(src), amount));
    }
}
