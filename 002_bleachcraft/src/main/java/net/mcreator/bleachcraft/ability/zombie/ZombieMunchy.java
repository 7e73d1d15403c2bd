package net.mcreator.bleachcraft.ability.zombie;

import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * MUNCHY (G) - a conjure, then a flight toward the target picked at the cast, ending in a bite on
 * whatever is in reach. A landed bite roots the victim and adds it to zombification.
 */
final class ZombieMunchy extends ZombieCast {

    static final String ROOT_SOURCE = "zombie_munchy";

    /**
     * The flight spans ages CONJURE to FLIGHT_END, which is CONJURE + G_FLIGHT.
     */
    private static final int CONJURE = ZombieKitMath.MUNCHY_CONJURE.length();
    /** The flight runs to here, then the bite fires wherever the caster has reached. */
    private static final int FLIGHT_END = CONJURE + ZombieKitMath.G_FLIGHT;

    private LivingEntity target;
    private Vec3 from;
    private Vec3 goal;
    private boolean bitten;
    private boolean biteClip;
    /** The tick the bite fired. */
    private int biteAge = -1;
    private int biteClipAge = -1;
    private int chomps;

    ZombieMunchy(ServerPlayer caster, int slot) {
        super(caster, slot, ZombieCuePayload.Move.MUNCHY, "zombie_g");
    }

    @Override
    void start(ServerPlayer caster) {
        caster.setSprinting(false);
        ZombieServer.animate(caster, ZombieKitMath.MUNCHY_CONJURE);
        ZombieServer.startCooldown(caster, slot, ZombieKitMath.G_COOLDOWN);
        target = ZombieServer.pickTarget(caster, 16.0);
        ZombieServer.sound(level, caster, caster.position(), "bow_out");
    }

    /**
     * After the bite the caster stays rooted until biteAge + settle - impact; for example, settle
     * 12 and impact 4 root it until biteAge + 8.
     */
    @Override // rooted until the bite clip settles
    boolean rooted(int age) { return biteAge < 0 || age < biteAge + ZombieKitMath.MUNCHY_BITE.settle()
        - ZombieKitMath.MUNCHY_BITE.impact(); }

    @Override
    boolean step(ServerPlayer caster, int age) {
        if (age == ZombieKitMath.MUNCHY_CONJURE.appear()) {
            cue(caster, ZombieCuePayload.Kind.MUNCHY, ZombieServer.palm(caster, +1), ZombieServer.palm(caster, -1),
                    target == null ? -1 : target.getId(), 2, seed, CONJURE - age);
            ZombieServer.sound(level, caster, caster.position(), "munchy_in");
        }
        // The same sound plays again one tick later.
        if (age == ZombieKitMath.MUNCHY_CONJURE.appear() + 1) ZombieServer.sound(level, caster, caster.position(), "munchy_in");
        if (age == CONJURE - 1) ZombieServer.sound(level, caster, caster.position(), "wings");
        // chomps on a fixed timeline, alternating high and low, until the bite
        if (!bitten && age == chompAge(chomps)) {
            ZombieServer.sound(level, caster, caster.position(), (chomps % 2 == 0) ? "chomp_hi" : "chomp_lo");
            chomps++;
        }

        // take-off: the flight goal is fixed here, toward the target or the aim point
        if (age == CONJURE) {
            // A target that is no longer an enemy at take-off is dropped, and the flight aims at
            // the aim point instead.
            if (target != null && !ZombieServer.isEnemy(caster, target)) target = null;
            from = caster.position();
            Vec3 aimed = target != null ? target.position()
                : ZombieServer.aimPoint(caster, 16.0);
            goal = ZombieKitMath.flightGoal(from, aimed,
                    target != null ? 1.0 : 0.5,
                    16.0);
            ZombieServer.animateLoop(caster, ZombieKitMath.MUNCHY_FLY, ZombieKitMath.G_FLIGHT);
            cue(caster, ZombieCuePayload.Kind.FLY, from, goal,
                    target == null ? -1 : target.getId(), 2, seed, ZombieKitMath.G_FLIGHT);
            ZombieServer.sound(level, caster, from, "flight");
        }
        // Flight steps stop once the bite has fired.
        if (age > CONJURE && !bitten) fly(caster, age);
        // the bite clip starts a few ticks before the flight ends
        if (!biteClip && age == FLIGHT_END - ZombieKitMath.MUNCHY_BITE_LEAD) {
            biteClip = true;
            biteClipAge = age;
            ZombieServer.animate(caster, ZombieKitMath.MUNCHY_BITE);
        }
        // If no wall or contact ended the flight early, the bite fires here at the latest.
        if (!bitten && age >= FLIGHT_END) bite(caster, age);

        // The cast ends at biteAge + length - impact.
        return bitten && age >= biteAge + ZombieKitMath.MUNCHY_BITE.length()
                - ZombieKitMath.MUNCHY_BITE.impact();
    }

    /** The tick of the k-th chomp: six per second after the chomp start. */
    private static int chompAge(int k) {
        // For example, k=0,1,2,3 gives offsets 0, 3, 7 and 10 ticks.
        return ZombieKitMath.MUNCHY_CONJURE.appear() + ZombieKitMath.MUNCHY_CHOMP_START
                + (int) Math.round(k * 20 / 6.0);
    }

    /** One flight step toward the goal; a wall or an enemy in contact ends the flight in the bite. */
    private void fly(ServerPlayer caster, int age) {
        // A null from means take-off has not run yet.
        if (from == null || age > FLIGHT_END) return;
        Vec3 step = ZombieKitMath.dashStep(from, goal, ZombieKitMath.G_FLIGHT);
        Vec3 here = caster.position();
        Vec3 next = here.add(step);
        Vec3 mid = new Vec3(0, caster.getBbHeight() * 0.5, 0);
        // The ray is cast at mid-body height against block colliders only; fluids do not stop it.
        HitResult wall = level.clip(new ClipContext(here.add(mid), next.add(mid),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (wall.getType() == HitResult.Type.BLOCK) {
            // stop short of the wall
            Vec3 stop = wall.getLocation().subtract(mid).subtract(step.normalize().scale(0.40));
            moveTo(caster, stop);
            bite(caster, age);
            return;
        }
        moveTo(caster, next);
        LivingEntity hit = contact(caster);
        if (hit != null) { target = hit; bite(caster, age); }
    }

    /** The nearest enemy touching the caster's inflated box, the current target favoured. */
    private LivingEntity contact(ServerPlayer caster) {
        AABB reach = caster.getBoundingBox().inflate(1.4);
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : ZombieServer.enemiesIn(level, caster, reach)) {
            if (!e.getBoundingBox().intersects(reach)) continue;
            // The target counts one block nearer, so it wins over an enemy less than a block
            // closer.
            double d = e.distanceTo(caster) - (e == target ? 1.0 : 0.0);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /** The bite. Hits the target if it is still in reach, otherwise the nearest enemy in contact; with
     *  nobody there it still plays out. */
    private void bite(ServerPlayer caster, int age) {
        // Both fly and step can reach this; only the first call counts.
        if (bitten) return;
        bitten = true;
        biteAge = age;
        // The clip starts here when the bite comes before the lead tick.
        if (!biteClip) { biteClip = true; biteClipAge = age; ZombieServer.animate(caster, ZombieKitMath.MUNCHY_BITE); }
        ZombieServer.soundLater(caster, caster, ZombieKitMath.MUNCHY_SKULLS_OUT, "skulls_out");
        // The delay is measured from when the clip began, never less than one tick.
        ZombieServer.soundLater(caster, caster, Math.max(1, biteClipAge + ZombieKitMath.MUNCHY_BITE.bowBack() - age), "bow_back");
        // planted once the bite starts
        caster.setDeltaMovement(Vec3.ZERO);
        caster.hurtMarked = true;

        // The target is kept if it is still an enemy within 2 blocks of the caster's box;
        // otherwise the nearest contact is used.
        LivingEntity victim = (target != null && ZombieServer.isEnemy(caster, target)
                && target.getBoundingBox().inflate(2.0).intersects(caster.getBoundingBox()))
                ? target : contact(caster);

        Vec3 at = victim == null ? ZombieServer.palm(caster, +1) : ZombieServer.chest(victim);
        cue(caster, ZombieCuePayload.Kind.BITE, ZombieServer.palm(caster, +1), at,
                victim == null ? -1 : victim.getId(), 2, seed, victim == null ? 0.0 : 32.0);
        ZombieServer.sound(level, caster, at, "bite");

        // With no victim, the cue and sound are still sent.
        if (victim == null) return;

        // The root and zombification apply only when the damage landed.
        if (ZombieServer.damage(caster, victim, 32.0, "munchy")) {
            ZombieServer.root(caster, move, victim, ZombieKitMath.G_ROOT, ROOT_SOURCE, "root_g");
            Zombification.addFromKit(caster, victim);
        }
        ZombieServer.shake(caster, move, at, ZombieKitMath.SHAKE_G_BITE);
    }

    /** Moves the caster to `goal` and clears its velocity and fall distance. */
    private static void moveTo(ServerPlayer caster, Vec3 goal) {
        Vec3 delta = goal.subtract(caster.position());
        // Moves under 1e-4 blocks are skipped.
        if (delta.lengthSqr() > 1.0e-8) RootMotionMover.move(caster, delta, 0.6);
        caster.setDeltaMovement(Vec3.ZERO);
        caster.resetFallDistance();
    }

    @Override
    void cancel(ServerPlayer caster) {
        super.cancel(caster);
        // An interrupted flight does not leave fall distance built up.
        caster.resetFallDistance();
    }
}
