/*
 * Works out which online player gets credit for a living entity's damage or death, on the server
 * only. onLivingIncomingDamage stamps the victim's persistent data with the UUID and game time of
 * a player found in the damage source. resolveResponsiblePlayer repeats that direct lookup first,
 * then falls back to the stamp if it is at most 600 ticks old. The direct lookup checks the
 * attacker and direct entity for being players, then for owner UUID tags, so summons and
 * projectiles can pass credit to their owner.
 */
package net.mcreator.bleachcraft.combat;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class KillCreditResolver {
	/**
	 * Keys written by rememberPlayerDamage and read by resolveRecentDamagePlayer; stamps already
	 * saved under other keys would not be read.
	 */
	private static final String LAST_PLAYER_DAMAGE_UUID = "bc_last_player_damage";
	private static final String LAST_PLAYER_DAMAGE_TIME = "bc_last_player_damage_time";
	/**
	 * Fallback credit window in game ticks, which is 30 seconds at the normal 20 ticks per second.
	 */
	private static final long LAST_PLAYER_DAMAGE_CREDIT_TICKS = 600L;
	public static final String LEGACY_STORY_ENCOUNTER_OWNER_KEY = "bc_story_encounter_owner";

	private KillCreditResolver() {
	}

	public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
		if (event == null || event.isCanceled() || event.getEntity().level().isClientSide() || event.getAmount() <= 0.0F) {
			return;
		}
		ServerPlayer direct = resolveDirectDamagePlayer(event.getSource(), event.getEntity());
		if (direct != null) {
			rememberPlayerDamage(event.getEntity(), direct);
		}
	}

	public static ServerPlayer resolveResponsiblePlayer(DamageSource source, LivingEntity killed) {
		ServerPlayer direct = resolveDirectDamagePlayer(source, killed);
		return direct != null ? direct : resolveRecentDamagePlayer(killed);
	}

	/**
	 * A player as attacker wins over a player as direct entity, and both win over owner tags,
	 * which are only tried on a server level with a non-null source; a tagged owner must be online
	 * to be found.
	 */
	public static ServerPlayer resolveDirectDamagePlayer(DamageSource source, LivingEntity damaged) {
		if (source != null) {
			ServerPlayer byAttacker = asServerPlayer(source.getEntity());
			if (byAttacker != null)
				return byAttacker;
			ServerPlayer byDirect = asServerPlayer(source.getDirectEntity());
			if (byDirect != null)
				return byDirect;
		}
		if (damaged == null || !(damaged.level() instanceof ServerLevel level) || source == null)
			return null;
		ServerPlayer tagged = resolveOwnerTaggedPlayer(level, source.getEntity());
		return tagged != null ? tagged : resolveOwnerTaggedPlayer(level, source.getDirectEntity());
	}

	// Mobs tagged with a story encounter owner are excluded from owner-tag kill credit.
	public static boolean isLegacyStoryEncounterMob(Entity entity) {
		return entity != null && !entity.getPersistentData().getStringOr(LEGACY_STORY_ENCOUNTER_OWNER_KEY, "").isBlank();
	}

	public static void rememberPlayerDamage(LivingEntity damaged, ServerPlayer player) {
		if (damaged == null || player == null || damaged.level().isClientSide())
			return;
		CompoundTag data = damaged.getPersistentData();
		data.putString(LAST_PLAYER_DAMAGE_UUID, player.getUUID().toString());
		data.putLong(LAST_PLAYER_DAMAGE_TIME, damaged.level().getGameTime());
	}

	private static ServerPlayer resolveRecentDamagePlayer(LivingEntity killed) {
		if (killed == null || !(killed.level() instanceof ServerLevel level) || killed.level().isClientSide())
			return null;
		CompoundTag data = killed.getPersistentData();
		String raw = data.getStringOr(LAST_PLAYER_DAMAGE_UUID, "");
		if (raw.isEmpty())
			return null;
		long seenAt = data.getLongOr(LAST_PLAYER_DAMAGE_TIME, -1L);
		// A missing time reads as -1 and becomes Long.MAX_VALUE, so the stamp is rejected; a time
		// in the future clamps to 0. Example: stamped at 1000 and killed at 1500 gives 500, still
		// credited, while 1700 gives 700 and returns null.
		long elapsed = seenAt >= 0L ? Math.max(0L, killed.level().getGameTime() - seenAt) : Long.MAX_VALUE;
		if (elapsed > LAST_PLAYER_DAMAGE_CREDIT_TICKS)
			return null;
		return findPlayer(level, raw);
	}

	private static ServerPlayer asServerPlayer(Entity entity) {
		return entity instanceof ServerPlayer player ? player : null;
	}

	private static ServerPlayer resolveOwnerTaggedPlayer(ServerLevel level, Entity entity) {
		if (level == null || entity == null || isLegacyStoryEncounterMob(entity))
			return null;
		UUID ownerId = readOwnerUuid(entity.getPersistentData());
		return ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
	}

	private static ServerPlayer findPlayer(ServerLevel level, String rawUuid) {
		try {
			// A malformed UUID returns null instead of throwing, and the player list finds no one
			// for a player who is offline.
			return level.getServer().getPlayerList().getPlayer(UUID.fromString(rawUuid));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private static UUID readOwnerUuid(CompoundTag data) {
		if (data == null)
			return null;
		// Keys are tried in this order and the first value that parses as a UUID wins; an empty or
		// malformed value moves on to the next key instead of ending the search.
		String[] keys = {"OwnerUUID", "ownerUUID", "OwnerUuid", "ownerUuid", "CasterUUID", "casterUUID",
				"ShooterUUID", "shooterUUID", "SourceOwner", "Owner", "owner", "bc_owner", "bc_caster",
				"bc_player_owner", "bc_ice_clone_owner"};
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
