package net.mcreator.bleachcraft.ability.underbelly;

import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.UnderbellyCuePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * G OPIUM: the caster is rooted through the charge and release clips, then a
 * large projectile is fired straight at the clamped aim point.
 */
final class UnderbellyOpium extends UnderbellyCast {

	/** Source id of the movement lock. */
	static final String ROOT_SOURCE = "underbelly_opium";

	private final long flightId;

	UnderbellyOpium(ServerPlayer caster, int slot) {
		super(caster, slot, UnderbellyCuePayload.Move.OPIUM, "underbelly_g");
		this.flightId = UnderbellyServer.nextFlightId();
	}

	@Override void start(ServerPlayer caster) {
		// root the caster for the whole charge and release
		CombatControlService.lockMovement(caster, caster, UnderbellyKitMath.G_ROOT, ROOT_SOURCE);
		caster.setSprinting(false);
		UnderbellyServer.animate(caster, UnderbellyKitMath.OPIUM_CHARGE);
		UnderbellyServer.startCooldown(caster, slot, UnderbellyKitMath.G_COOLDOWN);
	}

	/**
	 * Rooted for the full charge and release.
	 */
	@Override boolean rooted(int age) {
		return age < UnderbellyKitMath.G_ROOT;
	}

	@Override boolean step(ServerPlayer caster, int age) {
		UnderbellyKitMath.Clip charge = UnderbellyKitMath.OPIUM_CHARGE;
		UnderbellyKitMath.Clip release = UnderbellyKitMath.OPIUM_RELEASE;
		// The shot fires at 30 + 5 = tick 35.
		int releaseAt = UnderbellyKitMath.G_CHARGE + release.release();

		if (age == charge.uAppear()) {
			// The conjure appears at tick 6 and lives 35 - 6 = 29 ticks, until the fire tick.
			conjure(caster, flightId, 0, 2.6, releaseAt - charge.uAppear());
		}
		// At tick 30 the charge clip ends and the release clip takes over.
		if (age == UnderbellyKitMath.G_CHARGE) {
			UnderbellyServer.animate(caster, release);
		}
		if (age == releaseAt) {
			Vec3 from = UnderbellyServer.palm(caster);
			Vec3 aim = UnderbellyKitMath.clampRange(from,
					UnderbellyServer.aimPoint(caster, UnderbellyServer.look(caster), UnderbellyKitMath.G_RANGE),
					UnderbellyKitMath.G_RANGE);
			UnderbellyServer.launch(caster, new UnderbellyFlight(flightId, casterId, skillId,
					0, UnderbellyKitMath.SCALE_G, UnderbellyKitMath.HIT_RADIUS_G, from, aim,
					UnderbellyKitMath.perTick(UnderbellyKitMath.SPEED_G), -1, false, 0, 0, 0.0),
					move, UnderbellyKitMath.SPEED_G);
			released(caster, 0);
		}
		// The lock is cleared here on completion. cancel() covers the case where the cast never
		// reaches this tick.
		if (age >= UnderbellyKitMath.G_ROOT) {
			CombatControlService.clearMovementLock(caster);
			return true;
		}
		return false;
	}

	/** An interrupted cast frees the caster. */
	@Override void cancel(ServerPlayer caster) {
		super.cancel(caster);
		// The lock is cleared here too, because an interrupted cast never reaches the clear in
		// step.
		CombatControlService.clearMovementLock(caster);
	}
}
