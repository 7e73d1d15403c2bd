/*
 * Builds a square seal on the server by scheduling every effect up front through KendoScheduler,
 * with tick offsets from KidoAim.tick on the spell's spec. The eruption task fills the shared
 * sealed list once; later tasks read it. The timed volleys damage sealed bodies still inside, and
 * a wall task that runs every tick keeps them in while pushing other living bodies out. A separate
 * stab task cuts the ground in strips and sends fissures out from the sides. Until the eruption
 * task runs, the sealed list is empty.
 */
package net.mcreator.bleachcraft.ability.kido.spells;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.kido.KidoAim;
import net.mcreator.bleachcraft.ability.kido.KidoCues;
import net.mcreator.bleachcraft.ability.kido.KidoDamageScaling;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.DestructionShape;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 黒棺 — Black Coffin.
 *
 * The zone is a square coffin. At the eruption every hostile body inside it is sealed and
 * held; later the ground under the coffin is cut in lengthwise strips with fissures running
 * out from each side, and the sealed bodies still inside take a few volleys. Until the coffin
 * ends, its walls keep the sealed bodies inside and push everyone else out.
 */
public final class KidoKurohitsugi {
    public static final String ID = "kurohitsugi";
    public static final double REI_COST = 20.0;
    public static final int COOLDOWN_TICKS = 3 * 60 * 20;
    /**
     * Timeline points in spec units that KidoAim.tick turns into ticks: eruption at KER, end of
     * the hard CC at KER+KLOOP+KHOLD = 16.9, and end of the walls at that plus KDIS = 18.3.
     */
    private static final double KER = 10.4, KLOOP = 4.0, KHOLD = 2.5, KDIS = 1.4;
    private static final int CLIP_TICKS = 30;
    private static final float CROSS_DAMAGE = 25.0F;
    private static final int CROSS_VOLLEYS = 4;
    /**
     * Vertical extent of the entity scans, measured from the zone centre: from 2 below it to 32
     * above it.
     */
    private static final double HEIGHT = 32.0, BELOW = 2.0;
    /**
     * STRIP is the widest a single ground cut may be, and CRACK_LENGTH is the length of each side
     * fissure. A fissure is skipped when the caster stands within CRACK_CLEAR of its path.
     */
    private static final double STRIP = 6.0, CRACK_LENGTH = 11.0, CRACK_CLEAR = 3.5;
    private static final int SINK_DEPTH = 4; // depth of the cuts under the coffin

    private KidoKurohitsugi() {}

    /**
     * Returns false only when not on the server; otherwise it schedules everything and returns
     * true at once. The zone is computed once from the aim and captured by every task, so the
     * coffin stays where it was cast.
     */
    public static boolean cast(LivingEntity caster, KidoAim.Aim aim) {
        if (!(caster.level() instanceof ServerLevel sl)) return false;
        KidoAim.Spec spec = KidoAim.spec(ID);
        KidoAim.Zone zone = KidoAim.zone(spec, aim);

        KidoCues.cast(caster, ID, aim, null);
        KidoCues.clip(caster, "kido_kurohitsugi", CLIP_TICKS,
                KidoAim.tick(null, spec.shift()));
        long seed = sl.getGameTime();

        int erupt = KidoAim.tick(spec, KER);
        int dissolve = KidoAim.tick(spec, KER + KLOOP + KHOLD);
        // Bodies inside the zone at the eruption stay sealed for the whole coffin.
        final List<LivingEntity> sealed = new ArrayList<>();
        KendoScheduler.runLater(sl, erupt, () -> {
            if (!caster.isAlive() || caster.level() != sl) return;
            // Containment is decided once, at the eruption.
            sealed.addAll(inside(sl, caster, zone));
            for (LivingEntity t : sealed) {
                // The CC length is dissolve minus erupt, so the hold ends at KER+KLOOP+KHOLD
                // rather than when the walls drop.
                CombatControlService.applyHardCc(caster, t, dissolve - erupt, true, "kido_kurohitsugi");
                // Only downward vertical speed is kept, so sealed bodies can fall but are not
                // carried sideways or launched.
                t.setDeltaMovement(0, Math.min(0, t.getDeltaMovement().y), 0);
                t.hurtMarked = true;
                KidoHitEvent.post(caster, t, ID);
            }
        });

        // The stab: lengthwise cuts under the coffin along its yaw, then fissures running out
        // from each side unless the caster stands in their path.
        int stab = KidoAim.tick(spec, 13.280000000000001);
        KendoScheduler.runLater(sl, stab, () -> {
            // Only the level is checked here, not whether the caster is alive, so the terrain is
            // still cut after the caster dies.
            if (caster.level() != sl) return;
            double yawRad = Math.toRadians(zone.yaw());
            // Forward vector from the yaw: yaw 0 gives (0,0,1), and side then becomes (1,0,0).
            // enforceWalls uses the same frame.
            Vec3 fwd = new Vec3(-Math.sin(yawRad), 0, Math.cos(yawRad));
            Vec3 side = new Vec3(fwd.z, 0, -fwd.x);
            Vec3 reach = fwd.scale(zone.halfLength());
            double across = zone.halfWidth() * 2.0;
            // The strip count is rounded up so that no strip is wider than STRIP. For example,
            // halfWidth 7 gives across 14, so 3 strips of 4.667 each.
            int strips = (int) Math.ceil(across / STRIP); double sw = across / strips;
            List<DestructionShape> parts = new ArrayList<>();
            for (int i = 0; i < strips; i++) { // lengthwise strips
                // Strip centres step across the side axis; with the numbers above they sit at
                // -4.667, 0 and 4.667. Each cut is 0.4 wider than its strip, so neighbours
                // overlap.
                Vec3 centre = zone.centre().add(side.scale(-zone.halfWidth() + sw * (i + 0.5)));
                parts.add(new DestructionShape.Cut(centre.subtract(reach), centre.add(reach), sw + 0.4, SINK_DEPTH));
            }
            MoveDestruction.shape(sl, caster, "kido_kurohitsugi", seed * 64, new DestructionShape.Composite(zone.centre(), parts), 384);
            Vec3[] outward = {fwd, fwd.scale(-1), side, side.scale(-1)}; // one fissure per side
            for (int i = 0; i < outward.length; i++) {
                // Each fissure starts 0.5 inside its wall, measured with halfWidth for all four
                // directions. The seed offset 1+i keeps the four separate.
                Vec3 from = zone.centre().add(outward[i].scale(zone.halfWidth() - 0.5));
                Vec3 dir = outward[i].scale(12.0);
                Vec3 bodyPath = from.add(dir);
                // The clearance test uses a 12-block path, a little longer than the 11-block
                // fissure, and compares horizontal distance only.
                if (nearSegment(caster.position(), from, bodyPath, CRACK_CLEAR)) continue;
                MoveDestruction.fissure(sl, caster, "kido_kurohitsugi", seed * 64 + 1 + i, from, outward[i], CRACK_LENGTH, 2.0, 3, 2);
            }
        });

        // Volleys on the sealed bodies still inside the coffin.
        for (int volley = 0; volley < CROSS_VOLLEYS; volley++)
            KendoScheduler.runLater(sl, stab + volley * 5, () -> {
                if (!caster.isAlive() || caster.level() != sl) return;
                // The extra 1.0 margin keeps a body pressed against a wall counted as inside. Dead
                // bodies are skipped, and damage is unscaled because allowCrit is false.
                for (LivingEntity t : sealed) if (t.isAlive() && zone.contains(t.position(), t.getBbWidth() * 0.5 + 1.0)) {
                    hurt(sl, caster, t, CROSS_DAMAGE, false);
                }
            });

        // Keep the walls every tick from the eruption until the coffin ends.
        int coffinEnd = lifeTicks();
        // One task is scheduled for each tick from erupt to lifeTicks() inclusive. lifeTicks uses
        // the same spec, so its end matches this cast's timeline.
        for (int tick = erupt; tick <= coffinEnd; tick++)
            KendoScheduler.runLater(sl, tick, () -> enforceWalls(sl, caster, zone, sealed));
        return true;
    }

    /**
     * Clamps sealed bodies inside the square and pushes every other body out through the
     * nearest wall; creative and spectator players are left alone.
     */
    private static void enforceWalls(ServerLevel sl, LivingEntity caster, KidoAim.Zone zone, List<LivingEntity> sealed) {
        // halfWidth serves as the half-extent on both axes, so the walls form a square.
        double half = zone.halfWidth();
        // The scan reaches past the walls (half*1.5+4) so that bodies just outside are also found.
        double probe = half * 1.5 + 4.0;
        AABB box = new AABB(
                zone.centre().x - probe, zone.centre().y - BELOW, zone.centre().z - probe,
                zone.centre().x + probe, zone.centre().y + HEIGHT, zone.centre().z + probe);
        double yaw = Math.toRadians(zone.yaw());
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // This scan has no team or caster filter, so the caster and allies who were not sealed are
        // pushed out too.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box, candidate -> candidate.isAlive() && !candidate.isSpectator())) {
            if (e instanceof Player player && (player.isCreative() || player.isSpectator())) continue;
            double pad = e.getBbWidth() * 0.5 + 0.1;
            double rx = e.getX() - zone.centre().x, rz = e.getZ() - zone.centre().z;
            // Coordinates in the zone frame: along follows fwd, and across follows (fz,-fx), the
            // same side vector the stab uses.
            double along = rx * fx + rz * fz, across = rx * fz - rz * fx;
            boolean insideAtStart = sealed.contains(e);
            double nAlong = along, nAcross = across;
            if (insideAtStart) {
                // The floor of 0.2 keeps the limit positive for a body wider than the coffin, so
                // it is held near the centre.
                double lim = Math.max(0.2, half - pad);
                nAlong = Math.clamp(along, -lim, lim);
                nAcross = Math.clamp(across, -lim, lim);
            } else {
                // An unsealed body already at or past a wall is left where it is.
                if (Math.abs(along) >= half + pad || Math.abs(across) >= half + pad) continue;
                double edge = half + pad + 0.05;
                // Pushes the body out through the nearer wall. For example, with half 5, pad 0.4,
                // along 4 and across 1, the gaps are 1.4 and 4.4, so nAlong becomes 5.45. A zero
                // coordinate is sent to the positive side.
                if (half + pad - Math.abs(along) < half + pad - Math.abs(across))
                    nAlong = Math.copySign(edge, along == 0 ? 1 : along);
                else nAcross = Math.copySign(edge, across == 0 ? 1 : across);
            }
            // A body that needs no correction is not teleported, so sealed bodies already within
            // the limit are left untouched.
            if (nAlong == along && nAcross == across) continue;
            // Turns the corrected frame coordinates back into world x/z, the inverse of the
            // along/across transform.
            double nx = zone.centre().x + nAlong * fx + nAcross * fz;
            double nz = zone.centre().z + nAlong * fz - nAcross * fx;
            // Y is kept and horizontal velocity is cleared, so the body does not slide straight
            // back across the wall.
            e.teleportTo(nx, e.getY(), nz);
            e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
            e.hurtMarked = true;
        }
    }

    private static boolean nearSegment(Vec3 point, Vec3 from, Vec3 to, double reach) {
        // Horizontal distance from a point to a segment. The projection is clamped to the
        // segment's ends, and the 1e-6 floor avoids dividing by zero when the segment has no
        // length.
        double dx = to.x - from.x, dz = to.z - from.z;
        double d2 = Math.max(1e-6, dx*dx + dz*dz);
        double t = Math.clamp(((point.x-from.x)*dx + (point.z-from.z)*dz) / d2, 0, 1);
        double px = from.x + dx*t - point.x, pz = from.z + dz*t - point.z;
        return px*px + pz*pz <= reach*reach;
    }

    public static int lifeTicks() {
        KidoAim.Spec spec = KidoAim.spec(ID);
        return KidoAim.tick(spec, KER + KLOOP + KHOLD + KDIS);
    }

    private static List<LivingEntity> inside(ServerLevel sl, LivingEntity caster, KidoAim.Zone zone) {
        // The probe box is 1.5 times the larger half-extent; zone.contains, with half the body
        // width as margin, then decides membership.
        double probe = Math.max(zone.halfLength(), zone.halfWidth()) * 1.5;
        AABB box = new AABB(zone.centre().x - probe, zone.centre().y - BELOW, zone.centre().z - probe,
                zone.centre().x + probe, zone.centre().y + HEIGHT, zone.centre().z + probe);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : CombatGeometry.livingEntities(sl, caster, box, ent -> ent != caster && ent.isAlive()
                && !ent.isSpectator() && !ExplodeUtils.isSameTeamOrSelf(caster, ent)))
            if (zone.contains(e.position(), e.getBbWidth() * 0.5)) out.add(e);
        return out;
    }

    private static void hurt(ServerLevel sl, LivingEntity source, LivingEntity target, float base, boolean allowCrit) {
        // Clearing invulnerableTime before the hit stops a hit landed moments earlier from
        // absorbing this one.
        target.invulnerableTime = 0;
        float amount = allowCrit ? KidoDamageScaling.scaleDamage(source, base) : base;
        AbilityHurtSound.muted(() -> target.hurtServer(sl, source.damageSources().mobAttack(source), amount));
        target.invulnerableTime = 0; // clear again so the next volley is not blocked
    }
}
