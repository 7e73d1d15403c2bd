package net.mcreator.bleachcraft.ability.zombie;

import java.util.Random;
import java.util.function.DoubleSupplier;

import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.mcreator.bleachcraft.party.Allies;
import net.mcreator.bleachcraft.party.Ownership;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Blood Splatter. With a zombie out, whenever the caster takes damage from a
 * living enemy within range, a 10% roll sprays blood from the caster at the
 * attacker; where the splatter lands the attacker gains zombification.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ZombieBloodSplatter {
	private ZombieBloodSplatter() {
	}

	private static final Random RNG = new Random();
	/** A 10% chance each time the caster is hit. */
	private static final double CHANCE = 0.10;
	/** The attacker must be within 6 blocks. */
	private static final double RANGE = 6.0;
	/**
	 * The roll source is volatile and can be swapped, so a fixed sequence can drive the roll; by
	 * default it draws from the shared RNG.
	 */
	private static volatile DoubleSupplier roll = RNG::nextDouble;

	/** True when the draw falls within the chance. */
	public static boolean rolls(double draw) {
		// Splatters only for draws in [0, 0.10): 0.05 splatters, 0.10 does not, and a negative
		// draw never does.
		return draw >= 0 && draw < CHANCE;
	}

	/** The same roll, drawn from a supplied generator. */
	public static boolean rolls(Random rng) {
		return rolls(rng.nextDouble());
	}

	/** Within {@link #RANGE}, the edge included. */
	public static boolean inRange(double distance) {
		// Six blocks exactly still counts. For example 6.0 passes and 6.01 fails; a negative
		// distance never passes.
		return distance >= 0 && distance <= RANGE;
	}

	/** Swap the roll source; null restores the default generator. */
	public static void setRoll(DoubleSupplier r) {
		roll = r == null ? RNG::nextDouble : r;
	}

	/**
	 * When damage gets through to a caster with a zombie out, rolls for a
	 * splatter at the living attacker behind the hit (or its owner), if it is an
	 * enemy within range.
	 */
	@SubscribeEvent
	public static void onDamagePost(LivingDamageEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer caster)) {
			return;
		}
		// Only damage that actually got through counts, and a caster killed by the hit sprays
		// nothing.
		if (event.getInflictedDamage() <= 0.0F || !caster.isAlive()) {
			return;
		}
		Entity attacker = event.getSource().getEntity();
		if (attacker == null || !ZombieUtils.hasZombie(caster)) {
			return;
		}
		// The hit is traced to its principal, which is the attacker or its owner. A caster who is
		// their own principal is skipped.
		if (Ownership.principal(attacker) instanceof LivingEntity looked && looked != caster && looked.isAlive()) {
			// && short-circuits, so a draw is taken from the roll source only when the target
			// qualifies.
			if (Allies.canHarm(caster, looked) && inRange(looked.distanceTo(caster)) && rolls(roll.getAsDouble())) {
				spray(caster, looked);
			}
		}
	}

	static void spray(ServerPlayer caster, LivingEntity target) {
		long now = caster.level().getGameTime();
		Vec3 from = ZombieServer.chest(caster);
		Vec3 to = ZombieServer.chest(target);
		// The payload seed mixes the tick with the caster's UUID bits, so two casters spraying on
		// one tick get different seeds.
		ZombieServer.cue(caster, ZombieCuePayload.of(caster.getId(), ZombieCuePayload.Move.PASSIVE,
				ZombieCuePayload.Kind.SPRAY, now, now, from, to, target.getId(), 1, now
						^ caster.getUUID().getLeastSignificantBits(),
				8.0, ZombieKitMath.SPLATTER_FLIGHT));
		ZombieServer.sound(caster.level(), caster, from, "splatter");
		// Only the id is kept. The target is looked up again after the flight, so one that died or
		// left in the meantime gets nothing.
		int id = target.getId();
		ZombieServer.later(caster, ZombieKitMath.SPLATTER_FLIGHT, () -> {
			// The zombification applies where the splatter lands, not at the trigger.
			Entity e = caster.level().getEntity(id);
			if (e instanceof LivingEntity victim && victim.isAlive()) {
				ZombieServer.sound(caster.level(), caster, victim.position(), "splatter_land");
				Zombification.addFromKit(caster, victim);
			}
		});
	}
}
