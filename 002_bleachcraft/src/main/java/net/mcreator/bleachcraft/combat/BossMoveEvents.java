/*
 * Sends named boss-move events, given by the string constants, to registered listeners in
 * registration order, only on the server and only when the caster is not null.
 */
package net.mcreator.bleachcraft.combat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.LivingEntity;

public final class BossMoveEvents {
	public static final String IKKA_SPENT = "ikka_spent";
	public static final String SHUKEI_SHATTERED = "shukei_shattered";
	public static final String GOKEI_WHIFF = "gokei_whiff";
	public static final String GOKEI_HIT = "gokei_hit";

	/**
	 * Copy-on-write lets listeners register while an event is firing; a listener added twice runs
	 * twice.
	 */
	private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

	private BossMoveEvents() {
	}

	public static void listen(Listener listener) {
		LISTENERS.add(listener);
	}

	public static void fire(LivingEntity caster, String event) {
		if (caster == null || caster.level().isClientSide() || LISTENERS.isEmpty())
			return;
		for (Listener listener : LISTENERS)
			listener.on(caster, event);
	}

	@FunctionalInterface
	public interface Listener {
		void on(LivingEntity caster, String event);
	}
}
