/*
 * Gives mobs a narrow entry into the Hollow Arts moves: it filters skill ids, supplies cooldowns
 * and passes use, status, interrupt and cleanup calls on to HollowArtsServer.
 */
package net.mcreator.bleachcraft.ability.arrancar.hollow;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

public final class HollowArtsNpc {

	private HollowArtsNpc() {
	}

	public static final List<String> IDS = List.of("cero", "bala", "sonido_burst", "gran_rey_cero", "cero_oscuras",
			"cero_escalonado", "hierro_endurecer");

	public static boolean use(LivingEntity caster, String skillId, @Nullable LivingEntity target) {
		// An id outside IDS returns false without calling the server.
		return IDS.contains(skillId) && HollowArtsServer.useNpc(caster, skillId, target);
	}

	public static int cooldownTicks(String skillId) {
		// Known ids get their base cooldown without special or mastery, such as 240 for cero;
		// unknown ids get 200.
		return HollowArtsBeats.isActive(skillId) ? HollowArtsBeats.cooldownTicks(skillId, false, false) : 200;
	}

	public static boolean moveActive(LivingEntity caster) {
		return HollowArtsServer.npcMoveActive(caster);
	}

	public static void interrupt(LivingEntity caster) {
		HollowArtsServer.interruptNpc(caster);
	}

	/** despawn/reset cleanup. */
	public static void clear(LivingEntity caster) {
		HollowArtsServer.clearNpc(caster);
	}
}
