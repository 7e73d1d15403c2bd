package net.mcreator.bleachcraft.party;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.ability.zombie.ZombieRoster;
import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.entity.VisionaryCloneEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the entity behind any entity (summons, clones, projectiles, owned mobs).
 *
 * Owners resolve in order: zombie roster for players, visionary clones, OwnableEntity, TraceableEntity, and finally a
 * cached owner id found once via a reflective getter or known NBT keys.
 */
public final class Ownership {
	// Persistent data slot written by set().
	private static final String KEY = "bc_owner";
	// Owner getters tried by reflection, once per entity class.
	private static final String[]GETTERS = {"getOwnerUUID","getOwnerUniqueId","getOwnerId","getShooterUUID","getCasterUUID"};
	// Persistent data keys that may hold an owner UUID string.
	private static final String[]KEYS = {
		KEY,"OwnerUUID","ownerUUID","OwnerUuid","ownerUuid","CasterUUID","casterUUID","ShooterUUID","shooterUUID",
		"SourceOwner","Owner","owner",
		"bc_caster", "bc_player_owner", "bc_ice_clone_owner", "bc_menos_horde_owner", "bc_adjuchas_horned_echo_owner"
	};
	/**
	 * A null from the cache means never looked up, so this marker records "looked up, no owner"
	 * and stops repeated reflection and data scans.
	 */
	private static final UUID NONE = new UUID(0, 0);
	// Weak so dead entities drop out on their own.
	private static final Map<Entity,UUID>CACHE = Collections.synchronizedMap(new WeakHashMap<>());

	// Found getter, if one exists, per entity class.
	private static final ClassValue<Method>GETTER = new ClassValue<>() {
		// Results are cached per class, null included, so a class without a getter is searched
		// only once.
		protected Method computeValue(Class<?> c) {
			for(String n : GETTERS) {
				try {
					Method m = c.getMethod(n);
					// The first name in GETTERS order with no arguments and an exact UUID return
					// type wins.
					if(m.getReturnType() == UUID.class && m.getParameterCount() == 0) return m;
				} catch(NoSuchMethodException ignored) {}
			}
			return null;
		}
	};

	private Ownership() {}

	/** Marks the owner, stored as a UUID string under {@link #KEY}. A null owner clears the mark and caches the entity
	 *  as having no owner. */
	public static void set(Entity e, @Nullable Entity owner) {
		if(e == null) return;
		if(owner == null) {
			e.getPersistentData().remove(KEY);
			// Caching the marker makes the clear win over any getter or other data key while the
			// entity stays cached.
			CACHE.put(e, NONE);
		} else {
			e.getPersistentData().putString(KEY, owner.getUUID().toString());
			// The cache is updated at once, so principal sees the new owner without a lookup.
			CACHE.put(e, owner.getUUID());
		}
	}

	/** Follows owner links up to four hops, stopping at an entity that has no owner or owns itself. */
	public static Entity principal(@Nullable Entity e) {
		Entity cur = e;
		// The four-hop cap bounds long chains and cycles; A→B→A stops back on A.
		for(int hops = 0; cur != null && hops < 4; hops++) {
			Entity owner = directOwner(cur);
			if(owner == null || owner == cur) return cur;
			cur = owner;
		}
		// After four hops, this returns the entity reached even if it still has an owner.
		return cur;
	}

	@Nullable
	private static Entity directOwner(Entity e) {
		// Players take an owner only from the zombie roster; the other sources are never tried for
		// them.
		if(e instanceof Player p) return ZombieRoster.masterOf(p);
		if(e instanceof VisionaryCloneEntity vc) return vc.owner();
		// Tamed and other ownable entities.
		if(e instanceof OwnableEntity ow && ow.getOwner() != null) return ow.getOwner();
		// Projectiles and other traceable entities.
		if(e instanceof TraceableEntity tr && tr.getOwner() != null) return tr.getOwner();
		UUID id = cachedOwnerId(e);
		if(id == null) return null;
		// Server: online players first, then any entity in the level. Client: only players the level knows.
		if(e.level()instanceof ServerLevel sl) {
			Entity player = sl.getServer().getPlayerList().getPlayer(id);
			// The player list comes first, so an owner in another level still resolves; getEntity
			// searches only this level.
			return player != null ? player: sl.getEntity(id);
		}
		return e.level().getPlayerByUUID(id);
	}

	@Nullable
	private static UUID cachedOwnerId(Entity e) {
		UUID got = CACHE.get(e);
		if(got == null) {
			// Legacy story encounter mobs never resolve an owner.
			got = KillCreditResolver.isLegacyStoryEncounterMob(e) ? null : lookUp(e);
			// Each entity is looked up once, so later getter or data changes are unseen unless
			// set() is called.
			CACHE.put(e, got == null ? NONE: got);
		}
		return NONE.equals(got) ? null: got;
	}

	/** Getter first, persistent data keys as fallback. */
	@Nullable
	private static UUID lookUp(Entity e) {
		Method m = GETTER.get(e.getClass());
		if(m != null) {
			try {
				// A null or a throwing getter falls through to the data keys.
				if(m.invoke(e)instanceof UUID u) return u;
			} catch(ReflectiveOperationException | RuntimeException ignored) {}
		}
		CompoundTag d = e.getPersistentData();
		for(String k : KEYS) {
			String raw = d.getStringOr(k, "");
			if(raw.isEmpty()) continue;
			try {
				// The first parsable key in KEYS order wins, with KEY first so set() takes
				// precedence; malformed values are skipped.
				return UUID.fromString(raw);
			} catch(IllegalArgumentException ignored) {}
		}
		return null;
	}
}
