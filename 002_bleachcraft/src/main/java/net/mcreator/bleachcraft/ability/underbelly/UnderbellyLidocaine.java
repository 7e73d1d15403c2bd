package net.mcreator.bleachcraft.ability.underbelly;

import net.mcreator.bleachcraft.network.UnderbellyCuePayload;
import net.mcreator.bleachcraft.party.Allies;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * R LIDOCAINE: a scan press opens the send window, a send press fires a healing
 * shot toward the nearest teammate near the aim point (or the aim point itself).
 */
final class UnderbellyLidocaine extends UnderbellyCast {

	private final boolean send;
	private final long flightId;

	UnderbellyLidocaine(ServerPlayer caster, int slot, boolean send) {
		super(caster, slot, UnderbellyCuePayload.Move.LIDOCAINE, "underbelly_r");
		this.send = send;
		// The id is reserved at construction so that the conjure cue, the launched flight and the
		// dissipate cue all refer to the same projectile.
		this.flightId = UnderbellyServer.nextFlightId();
	}

	private UnderbellyKitMath.Clip clip() {
		return send ? UnderbellyKitMath.PATTERN_SEND : UnderbellyKitMath.PATTERN_SCAN;
	}

	@Override void start(ServerPlayer caster) {
		UnderbellyServer.animate(caster, clip());
	}

	/** The caster is slowed for the whole clip. */
	@Override boolean slowed(int age) {
		return age < clip().length();
	}

	@Override boolean step(ServerPlayer caster, int age) {
		UnderbellyKitMath.Clip c = clip();
		// In both clips the conjure lives from tick 6 to tick 9, which is 3 ticks.
		if (age == c.uAppear()) conjure(caster, flightId, 2, 1.0, c.release() - c.uAppear());

		if (age == c.release()) {
			if (send) {
				// send: home on the nearest teammate near the aim point, else fly to the aim point
				Vec3 from = UnderbellyServer.palm(caster);
				// The aim is clamped again to 32 blocks after aimPoint, so the flight's goal never
				// lies beyond R_RANGE from the palm.
				Vec3 aim = UnderbellyKitMath.clampRange(from,
						UnderbellyServer.aimPoint(caster, UnderbellyServer.look(caster), UnderbellyKitMath.R_RANGE),
						UnderbellyKitMath.R_RANGE);
				// With no teammate found, the flight goes to the aim point and carries target id
				// -1.
				ServerPlayer mate = Allies.nearestTeammate(caster, aim, UnderbellyKitMath.R_RANGE, false);
				UnderbellyFlight f = new UnderbellyFlight(flightId, casterId, skillId, 2, 1.0, 0.5,
						from, mate != null ? UnderbellyServer.aimCentre(mate) : aim,
						UnderbellyKitMath.perTick(UnderbellyKitMath.SPEED_R), mate != null ? mate.getId() : -1,
						true, 0, UnderbellyKitMath.R_HOVER, UnderbellyKitMath.R_PICKUP_RADIUS);
				UnderbellyServer.launch(caster, f, move, UnderbellyKitMath.SPEED_R);
				released(caster, 2);
				UnderbellyServer.lidocaineSent(caster, slot);
			} else {
				// scan: open the send window and dissipate the conjured projectile at the palm
				UnderbellyServer.lidocaineOpen(caster, slot, startTick + c.length());
				cue(caster, UnderbellyCuePayload.Kind.DISSIPATE,
						UnderbellyServer.palm(caster), UnderbellyServer.palm(caster), -1, 2, flightId);
			}
		}
		// Returning true ends the cast at the end of the clip.
		return age >= c.length();
	}
}
