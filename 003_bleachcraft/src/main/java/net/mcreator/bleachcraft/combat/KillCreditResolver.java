/*
 * Works out which player gets credit for a mob's death. Each positive server-side damage event
 * stores the responsible player's UUID and the game time in the victim's persistent data. At
 * death, the causing and direct entities of the damage source are checked first. Next come owner
 * UUIDs stored on those entities, unless they carry the legacy story tag. Last comes the stored
 * hitter, if that hit is recent enough and the player is online.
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

/**
 * Resolves the player responsible for a mob's death, also when the killing
 * blow came from a projectile, an owner-tagged entity or a delayed effect
 * after the player's last recorded hit.
 */
public final class KillCreditResolver {

	private static final String LAST_PLAYER_DAMAGE_UUID = "bc_last_player_damage";
	private static final String LAST_PLAYER_DAMAGE_TIME = "bc_last_player_damage_time";
	/**
	 * 30 seconds. Every new player hit refreshes the stamp.
	 */
	private static final long LAST_PLAYER_DAMAGE_CREDIT_TICKS = 600L;
	public static final String LEGACY_STORY_ENCOUNTER_OWNER_KEY = "bc_story_encounter_owner";

	private KillCreditResolver() {}

	public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
		if (event == null || event.isCanceled()) return;
		LivingEntity victim = event.getEntity();
		// Zero or negative damage never refreshes the stamp, so it cannot extend the credit
		// window.
		if (victim.level().isClientSide() || event.getAmount() <= 0.0F) return;
		ServerPlayer attacker = resolveDirectDamagePlayer(event.getSource(), victim);
		if (attacker != null) rememberPlayerDamage(victim, attacker);
	}

	public static ServerPlayer resolveResponsiblePlayer(DamageSource source, LivingEntity killed) {
		ServerPlayer direct = resolveDirectDamagePlayer(source, killed);
		if (direct != null) return direct;
		return resolveRecentDamagePlayer(killed);
	}

	public static ServerPlayer resolveDirectDamagePlayer(DamageSource source, LivingEntity damaged) {
		if (source != null) {
			ServerPlayer direct = asServerPlayer(source.getEntity());
			if (direct != null) return direct;
			direct = asServerPlayer(source.getDirectEntity());
			if (direct != null) return direct;
		}
		// Owner lookup needs a server level to reach the player list, so client-side or null input
		// gets no owner credit.
		if (damaged == null || !(damaged.level() instanceof ServerLevel level) || source == null) return null;
		ServerPlayer owner = resolveOwnerTaggedPlayer(level, source.getEntity());
		return owner != null ? owner : resolveOwnerTaggedPlayer(level, source.getDirectEntity());
	}

	/**
	 * Mobs carrying the legacy story encounter owner tag. Their owner tags
	 * never resolve to a responsible player.
	 */
	public static boolean isLegacyStoryEncounterMob(Entity entity) {
		// An absent or blank tag reads as the empty default, so only a non-blank owner value marks
		// the mob.
		return entity != null && !entity.getPersistentData()
				.getStringOr(LEGACY_STORY_ENCOUNTER_OWNER_KEY, "")
				.isBlank();
	}

	public static void rememberPlayerDamage(LivingEntity damaged, ServerPlayer attacker) {
		if (damaged == null || attacker == null || damaged.level().isClientSide()) return;
		CompoundTag nbt = damaged.getPersistentData();
		// Each hit overwrites the previous pair, so only the most recent player hitter can be
		// credited.
		nbt.putString(LAST_PLAYER_DAMAGE_UUID, attacker.getUUID().toString());
		nbt.putLong(LAST_PLAYER_DAMAGE_TIME, damaged.level().getGameTime());
	}

	private static ServerPlayer resolveRecentDamagePlayer(LivingEntity killed) {
		if (killed == null || !(killed.level() instanceof ServerLevel level) || killed.level().isClientSide()) return null;
		CompoundTag nbt = killed.getPersistentData();
		String raw = nbt.getStringOr(LAST_PLAYER_DAMAGE_UUID, "");
		if (raw.isEmpty()) return null;
		long hitTime = nbt.getLongOr(LAST_PLAYER_DAMAGE_TIME, -1L);
		long now = killed.level().getGameTime();
		// With a 600-tick window, a hit at tick 1000 still credits a death at tick 1600 but not
		// one at tick 1601.
		if (!creditWindowOpen(now, hitTime, LAST_PLAYER_DAMAGE_CREDIT_TICKS)) return null;
		return findPlayer(level, raw);
	}

	static boolean creditWindowOpen(long now, long hitTime, long window) {
		// The missing-time default of -1 lands here, so a UUID stored without a timestamp never
		// earns credit.
		if (hitTime < 0L) return false;
		// A hit time later than now is clamped to age zero, so the window counts as open.
		long age = Math.max(0L, now - hitTime);
		return age <= window;
	}

	public static long lastDamageCreditTicks() { return LAST_PLAYER_DAMAGE_CREDIT_TICKS; }

	private static ServerPlayer asServerPlayer(Entity entity) {
		return entity instanceof ServerPlayer player ? player : null;
	}

	private static ServerPlayer resolveOwnerTaggedPlayer(ServerLevel level, Entity entity) {
		if (level == null || entity == null || isLegacyStoryEncounterMob(entity)) return null;
		UUID ownerId = readOwnerUuid(entity.getPersistentData());
		// The player list gives null for a UUID with no online player, so offline owners get no
		// credit.
		return ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
	}

	private static ServerPlayer findPlayer(ServerLevel level, String rawUuid) {
		try {
			UUID id = UUID.fromString(rawUuid);
			return level.getServer().getPlayerList().getPlayer(id);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	static UUID readOwnerUuid(CompoundTag data) {
		if (data == null) return null;
		String[] keys = {
				"OwnerUUID", "ownerUUID", "OwnerUuid", "ownerUuid",
				"CasterUUID", "casterUUID",
				"ShooterUUID", "shooterUUID",
				"SourceOwner", "Owner", "owner",
				"bc_owner", "bc_caster", "bc_player_owner",
				"bc_ice_clone_owner",
				"bc_menos_horde_owner",
				"bc_adjuchas_horned_echo_owner"
		};
		// Keys are tried in array order. The first key whose value parses as a UUID wins, and
		// unparseable values are skipped so later keys still get checked.
		for (String key : keys) {
			String raw = data.getStringOr(key, "");
			if (!raw.isEmpty()) {
				try { return UUID.fromString(raw); }
				catch (IllegalArgumentException ignored) {}
			}
		}
		return null;
	}

}
