package net.mcreator.bleachcraft.ability.underbelly;

import net.mcreator.bleachcraft.network.UnderbellyCuePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * C MORPHINE: without a target it scans and turns the grid on; with a target it
 * turns the grid off and sends a homing shot at that target.
 */
final class UnderbellyMorphine extends UnderbellyCast {

	private final boolean send;
	private final LivingEntity target;
	private final long flightId;

	UnderbellyMorphine(ServerPlayer caster, int slot, LivingEntity sendTarget) {
		super(caster, slot, UnderbellyCuePayload.Move.MORPHINE, "underbelly_c");
		// The presence of a target alone decides between send and scan.
		this.send = sendTarget != null;
		this.target = sendTarget;
		this.flightId = UnderbellyServer.nextFlightId();
	}

	private UnderbellyKitMath.Clip clip() {
		return send ? UnderbellyKitMath.PATTERN_SEND : UnderbellyKitMath.PATTERN_SCAN;
	}

	@Override void start(ServerPlayer caster) {
		UnderbellyServer.animate(caster, clip());
		// Only a send starts the cooldown. A scan costs none.
		if (send) UnderbellyServer.startCooldown(caster, slot, UnderbellyKitMath.C_COOLDOWN);
	}

	/** The caster is slowed for the whole clip. */
	@Override boolean slowed(int age) {
		return age < clip().length();
	}

	@Override boolean step(ServerPlayer caster, int age) {
		UnderbellyKitMath.Clip c = clip();
		if (age == c.uAppear()) {
			conjure(caster, flightId, 0, 1.0, c.release() - c.uAppear());
		}
		if (age == c.release()) {
			if (send) {
				// The grid goes off and released() still runs even when the target check below
				// fails.
				UnderbellyServer.gridOff(caster, 0);
				// only launch at a live target in the caster's level
				if (target != null && target.isAlive() && target.level() == caster.level()) {
					UnderbellyServer.launch(caster, new UnderbellyFlight(flightId, casterId, skillId,
							0, 1.0, 0.5, UnderbellyServer.palm(caster), UnderbellyServer.aimCentre(target),
							UnderbellyKitMath.perTick(UnderbellyKitMath.SPEED_C), target.getId(), false,
							UnderbellyKitMath.C_MAX_FLY, 0, 0.0), move, UnderbellyKitMath.SPEED_C);
				}
				released(caster, 0);
			} else {
				// scan: turn the grid on and dissipate the conjured projectile at the palm
				UnderbellyServer.gridOn(caster, startTick);
				cue(caster, UnderbellyCuePayload.Kind.DISSIPATE,
						UnderbellyServer.palm(caster), UnderbellyServer.palm(caster),
						-1, 0, flightId);
			}
		}
		return age >= c.length();
	}
}
