/*
 * Decides whether two entities are allies by mapping each to the online player responsible for it
 * and asking PartyManager whether those players share a party. A player maps to itself. Any other
 * entity is traced through an owner UUID, found first by reflectively calling known owner getters
 * and then by reading known persistent-data keys. The damage checks use this mapping to block
 * hostile interaction between party members.
 */
package net.mcreator.bleachcraft;

import java.lang.reflect.Method;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class PartyRelations {
	private PartyRelations() {
	}

	public static boolean isSameParty(LivingEntity source, LivingEntity target) {
		return isSameParty((Entity) source, (Entity) target);
	}

	public static boolean isSameParty(Entity source, Entity target) {
		if (source == null || target == null || source == target) {
			return false;
		}
		// Prefers the target's server level and falls back to the source's; with neither on the
		// server, nothing counts as the same party.
		ServerLevel level = target.level() instanceof ServerLevel targetLevel ? targetLevel
				: source.level() instanceof ServerLevel sourceLevel ? sourceLevel : null;
		if (level == null) {
			return false;
		}
		ServerPlayer sourcePlayer = resolveResponsiblePlayer(source, level);
		ServerPlayer targetPlayer = resolveResponsiblePlayer(target, level);
		// Two entities owned by one player are not a party pair, because the two resolved players
		// must differ.
		return sourcePlayer != null && targetPlayer != null && sourcePlayer != targetPlayer
				&& PartyManager.areInSameParty(sourcePlayer, targetPlayer);
	}

	public static boolean shouldBlockHostilePlayerInteraction(DamageSource source, LivingEntity target) {
		if (source == null || target == null || !(target.level() instanceof ServerLevel level)) {
			return false;
		}
		// The direct entity is consulted only when the causing entity resolves to no player.
		ServerPlayer attacker = resolveResponsiblePlayer(source.getEntity(), level);
		if (attacker == null) {
			attacker = resolveResponsiblePlayer(source.getDirectEntity(), level);
		}
		// A player hurting themself is never blocked.
		if (attacker == null || attacker == target) {
			return false;
		}
		ServerPlayer victim = resolveResponsiblePlayer(target, level);
		return victim != null && attacker != victim && PartyManager.areInSameParty(attacker, victim);
	}

	public static boolean shouldBlockHostilePlayerInteraction(Entity source, LivingEntity target) {
		if (source == null || target == null || !(target.level() instanceof ServerLevel level)) {
			return false;
		}
		ServerPlayer attacker = resolveResponsiblePlayer(source, level);
		ServerPlayer victim = resolveResponsiblePlayer(target, level);
		return attacker != null && victim != null && attacker != victim
				&& PartyManager.areInSameParty(attacker, victim);
	}

	public static ServerPlayer resolveResponsiblePlayer(Entity entity, ServerLevel level) {
		if (entity == null || level == null) {
			return null;
		}
		if (entity instanceof ServerPlayer player) {
			return player;
		}
		UUID ownerId = resolveOwnerUuid(entity);
		if (ownerId == null) {
			return null;
		}
		// The player list returns null for an owner who is not online, so offline owners give no
		// attribution.
		ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
		// Legacy story encounter mobs are never attributed to their owning player.
		return KillCreditResolver.isLegacyStoryEncounterMob(entity) ? null : owner;
	}

	private static UUID resolveOwnerUuid(Entity entity) {
		String[] methodNames = {
				"getOwnerUUID",
				"getOwnerUniqueId",
				"getOwnerId",
				"getShooterUUID",
				"getCasterUUID"
		};
		// Getters are tried in array order and the first non-null UUID wins; persistent data is
		// read only when every getter fails.
		for (String methodName : methodNames) {
			UUID id = invokeUuidGetter(entity, methodName);
			if (id != null) {
				return id;
			}
		}
		return readOwnerUuid(entity.getPersistentData());
	}

	private static UUID invokeUuidGetter(Entity entity, String methodName) {
		try {
			Method method = entity.getClass().getMethod(methodName);
			Object value = method.invoke(entity);
			// getMethod finds only public methods. A missing method, an invocation failure or a
			// non-UUID result yields null.
			return value instanceof UUID id ? id : null;
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	private static UUID readOwnerUuid(CompoundTag data) {
		if (data == null) {
			return null;
		}
		String[] keys = {
				"OwnerUUID",
				"ownerUUID",
				"OwnerUuid",
				"ownerUuid",
				"CasterUUID",
				"casterUUID",
				"ShooterUUID",
				"shooterUUID",
				"SourceOwner",
				"Owner",
				"owner",
				"bc_owner",
				"bc_caster",
				"bc_player_owner",
				"bc_ice_clone_owner"
		};
		// Keys are checked in order. An empty value or a string that fails UUID parsing moves on
		// to the next key instead of ending the search.
		for (String key : keys) {
			String raw = data.getStringOr(key, "");
			if (!raw.isEmpty()) {
				try {
					return UUID.fromString(raw);
				} catch (IllegalArgumentException ignored) {
				}
			}
		}
		return null;
	}
}
