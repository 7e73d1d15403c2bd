/*
 * Records which entities have Shukei active in two separate sets. Server code flags casters by
 * UUID through setServer, client code flags them by entity id through setClient, and active picks
 * the set that matches the entity's level side.
 */
package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/**
 * Tracks which entities have Shukei active: by UUID on the server and by
 * entity id on the client.
 */
public final class SenbonzakuraShukeiState {
	private static final Set<UUID> SERVER = new HashSet<>();
	private static final Set<Integer> CLIENT = new HashSet<>();

	private SenbonzakuraShukeiState() {
	}

	public static boolean active(LivingEntity entity) {
		if (entity == null)
			return false;
		return entity.level().isClientSide() ? CLIENT.contains(entity.getId()) : SERVER.contains(entity.getUUID());
	}

	static void setServer(UUID caster, boolean active) {
		if (active)
			SERVER.add(caster);
		else
			SERVER.remove(caster);
	}

	public static void setClient(int entityId, boolean active) {
		if (active)
			CLIENT.add(entityId);
		else
			CLIENT.remove(entityId);
	}

	/**
	 * Empties only the client set; server entries leave only through setServer with false.
	 */
	public static void clearClient() {
		CLIENT.clear();
	}
}
