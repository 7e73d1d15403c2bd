/*
 * Runs the Z cast as a sequence driven by the tick age. start plays the WEAKNESS_POLICY clip and
 * starts the Z cooldown on the slot. step conjures the U at the clip's appear tick and launches a
 * flight at its release tick. The cast finishes once age reaches the clip length. The conjure and
 * the flight share one id, drawn once per cast.
 */
package net.mcreator.bleachcraft.ability.underbelly;

import net.mcreator.bleachcraft.network.UnderbellyCuePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Z. Conjures a large U, then launches it at the range-clamped aim point. */
final class UnderbellyWeakness extends UnderbellyCast {
    /**
     * Drawn once at construction so that the conjure and the later launch use the same id.
     */
    private final long flightId = UnderbellyServer.nextFlightId();

    UnderbellyWeakness(ServerPlayer caster, int slot) {
        super(caster, slot, UnderbellyCuePayload.Move.WEAKNESS, UnderbellySkills.ID_Z);
    }

    @Override
    void start(ServerPlayer caster) {
        UnderbellyServer.animate(caster, UnderbellyKitMath.WEAKNESS_POLICY);
        UnderbellyServer.startCooldown(caster, slot, UnderbellyKitMath.Z_COOLDOWN);
    }

    @Override
    boolean slowed(int age) {
        // The caster stays slowed for the whole clip, ticks 0 up to length minus one.
        return age < UnderbellyKitMath.WEAKNESS_POLICY.length();
    }

    @Override
    boolean step(ServerPlayer caster, int age) {
        UnderbellyKitMath.Clip clip = UnderbellyKitMath.WEAKNESS_POLICY;
        // The conjured U is given a lifetime equal to the gap between appearance and release; for
        // example, appear at 10 and release at 25 gives 15 ticks.
        if (age == clip.uAppear())
            conjure(caster, flightId, 1, 1.5,
                    clip.release() - clip.uAppear());
        if (age == clip.release()) {
            Vec3 from = UnderbellyServer.palm(caster);
            // The aim point is looked up to 24 blocks and then clamped to 24 blocks from the palm,
            // matching the range in the Z description.
            Vec3 aim = UnderbellyKitMath.clampRange(from,
                    UnderbellyServer.aimPoint(caster, UnderbellyServer.look(caster), 24.0),
                    24.0);
            // A speed of 60.0 is converted to a per-tick speed for the flight and is also passed
            // to launch.
            UnderbellyServer.launch(caster,
                    new UnderbellyFlight(flightId, casterId, skillId, 1, 1.5,
                            0.75, from, aim,
                            UnderbellyKitMath.perTick(60.0), -1, false, 0, 0, 0.0),
                    move, 60.0);
            released(caster, 1);
        }
        // Release happens before this check, so a clip whose release tick equals its length still
        // launches on its last tick.
        return age >= clip.length();
    }
}
