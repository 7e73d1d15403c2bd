package net.mcreator.bleachcraft.story.trainee;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Trainee environment helpers. Wraps the existing story-NPC placement/despawn and spawns incidental
 *  extras (a target dummy, mobs, a planted human NPC). All extras carry a per-owner tag so they can be
 *  found and cleared per player. SERVER ONLY. */
public final class TraineeWorld {

	public static final String EXTRA_TAG = "bc_trainee_extra";
	public static final String OWNER_KEY = "bc_trainee_owner";
	public static final String SCENE_KEY = "bc_trainee_scene";

	private TraineeWorld() {
	}

	// --- real story-NPCs (delegate to Academy placement) --------------------------------------

	public static List<PlacedNpcs.Entry> owned(ServerPlayer player) {
		return AcademyWorld.owned(player);
	}

	public static @Nullable HumanNpcEntity find(ServerPlayer player, String npcId) {
		return AcademyWorld.find(player, npcId);
	}

	public static boolean has(ServerPlayer player, String npcId) {
		return AcademyWorld.has(player, npcId);
	}

	public static @Nullable HumanNpcEntity place(ServerPlayer player, ServerLevel level, String npcId, Vec3 pos, float yaw) {
		return AcademyWorld.place(player, level, npcId, pos, yaw);
	}

	public static int remove(ServerPlayer player, Predicate<String> npcIds) {
		return AcademyWorld.remove(player, npcIds);
	}

	static void removeEntity(ServerPlayer player, UUID entityUuid) {
		StoryNpcPlacement.remove(player.level().getServer(), entityUuid);
	}

	// --- incidental spawning (tagged, owner-scoped, persistence required) ---------------------

	/** Tag an already-created entity as a trainee extra belonging to this owner and, for mobs, keep it
	 * from despawning. */
	public static void tag(Entity entity, ServerPlayer owner, int scene) {
		entity.addTag(EXTRA_TAG);
		// The owner is stored as the UUID string and compared as a string in ownedBy, so both
		// sides must keep using toString.
		entity.getPersistentData().putString(OWNER_KEY, owner.getUUID().toString());
		entity.getPersistentData().putInt(SCENE_KEY, scene);
		if (entity instanceof Mob mob) {
			// Without persistence a tagged mob could despawn naturally and silently drop out of
			// count and clearExtras.
			mob.setPersistenceRequired();
		}
	}

	public static boolean ownedBy(Entity entity, UUID owner) {
		// Both the tag and the owner UUID must match; an entity that has the tag but no owner key
		// reads as "" and is never owned by anyone.
		return entity.entityTags().contains(EXTRA_TAG)
				&& owner.toString().equals(entity.getPersistentData().getStringOr(OWNER_KEY, ""));
	}

	/** This owner's trainee extras across all levels that match the filter. */
	public static List<Entity> extras(ServerPlayer player, Predicate<Entity> filter) {
		List<Entity> out = new ArrayList<>();
		// Every level is scanned, not only the player's current one, so extras left behind in
		// another dimension are still found and cleared.
		for (ServerLevel level : player.level().getServer().getAllLevels()) {
			for (Entity entity : level.getEntities(EntityTypeTest.forClass(Entity.class),
					entity -> ownedBy(entity, player.getUUID()))) {
				if (filter.test(entity)) {
					// Only entities that pass both the owner check and the caller's filter are
					// collected, so a filter never sees another player's extras.
					out.add(entity);
				}
			}
		}
		return out;
	}

	/** Discard every trainee extra of this owner matching the filter; returns the count. */
	public static int clearExtras(ServerPlayer player, Predicate<Entity> filter) {
		List<Entity> found = extras(player, filter);
		// The list is built in full before anything is discarded, so discarding never happens
		// while a level's entity query is being walked.
		found.forEach(Entity::discard);
		return found.size();
	}

	/** The target-dummy entity, placed on the surface and tagged for this owner. */
	public static @Nullable Entity dummy(ServerPlayer owner, ServerLevel level, Vec3 pos, float yaw, int scene) {
		Entity entity = BleachEntities.TARGET_DUMMY.get().create(level, EntitySpawnReason.EVENT);
		if (entity == null) {
			return null;
		}
		// The dummy is always put at the surface y at the given x/z, so pos.y is ignored here,
		// unlike in spawn.
		double y = AcademyWorld.surface(level, pos.x, pos.z);
		entity.snapTo(pos.x, y, pos.z, yaw, 0.0F);
		if (entity instanceof LivingEntity living) {
			living.setYHeadRot(yaw);
			living.setYBodyRot(yaw);
		}
		tag(entity, owner, scene);
		// A dummy that the level refuses to add is still tagged but is returned as null, so
		// callers must not rely on it existing.
		return level.addFreshEntity(entity) ? entity : null;
	}

	/** Resolves an entity type id through the Academy helper. */
	public static net.minecraft.world.entity.EntityType<?> type(String id) {
		return AcademyWorld.type(id);
	}

	/** Spawns the mob for the given entity id, owner-tagged and optionally carrying {@code force} as an
	 *  extra tag. Returns null when the spawn fails or the entity is not a mob. */
	public static @Nullable net.minecraft.world.entity.Mob hollow(ServerPlayer owner, ServerLevel level, String entityId, Vec3 pos, int scene, @Nullable String force) {
		Entity entity = spawn(owner, level, type(entityId), pos, 0.0F, scene, force);
		return entity instanceof net.minecraft.world.entity.Mob mob ? mob : null;
	}

	/** Spawn a mob of the given type, tagged/owned/persistent, with optional HP and damage overrides.
	 *  Returns null on failure. */
	public static @Nullable net.minecraft.world.entity.Mob scripted(ServerPlayer owner, ServerLevel level, net.minecraft.world.entity.EntityType<?> type, Vec3 pos, float yaw, int scene, String force, double hp, double dmg) {
		Entity entity = spawn(owner, level, type, pos, yaw, scene, force);
		if (entity instanceof net.minecraft.world.entity.Mob mob) {
			// This key is written only on the scripted path, which keeps scripted mobs apart from
			// plain hollow spawns.
			mob.getPersistentData().putString("bc_scripted_owner", owner.getUUID().toString());
			// A non-positive value leaves the base value.
			if (hp > 0 && mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH) != null) {
				mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(hp);
				// Health is set after the max is raised, so the mob starts at full strength; for
				// example hp 40 gives 40/40.
				mob.setHealth((float) hp);
			}
			if (dmg > 0 && mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE) != null) {
				mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE).setBaseValue(dmg);
			}
			return mob;
		}
		return null;
	}

	/** Spawns a planted human NPC from {@code seed} via {@link RaceNpcs#spawnPlus} and tags it for this
	 *  owner and scene. Returns null when the spawn fails. */
	public static @Nullable HumanNpcEntity plus(ServerPlayer owner, ServerLevel level, Vec3 pos, long seed, int scene) {
		HumanNpcEntity npc = RaceNpcs.spawnPlus(level, pos, false, seed);
		if (npc != null) { tag(npc, owner, scene); }
		return npc;
	}

	private static @Nullable Entity spawn(ServerPlayer owner, ServerLevel level, net.minecraft.world.entity.EntityType<?> type, Vec3 pos, float yaw, int scene, @Nullable String force) {
		Entity entity = type.create(level, EntitySpawnReason.EVENT);
		if (entity == null) {
			return null;
		}
		entity.snapTo(pos.x, pos.y, pos.z, yaw, 0.0F);
		if (entity instanceof net.minecraft.world.entity.Mob mob) {
			try {
				// Finalization runs before the position is lifted, so it sees difficulty at the
				// requested block rather than at the final spot.
				mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.EVENT, null);
			} catch (RuntimeException ex) {
				// a failing spawn finalization must not prevent the spawn
			}
		}
		// lift the body clear of any collision so it is not placed inside a block
		Vec3 safe = clear(level, pos, entity);
		entity.snapTo(safe.x, safe.y, safe.z, yaw, 0.0F);
		if (entity instanceof LivingEntity living) {
			living.setYHeadRot(yaw);
			living.setYBodyRot(yaw);
		}
		tag(entity, owner, scene);
		if (force != null) {
			// The force tag is added before the entity joins the level, so count() and extras
			// filters see it from the first tick.
			entity.addTag(force);
		}
		return level.addFreshEntity(entity) ? entity : null;
	}

	/** Lift a body to the nearest collision- and liquid-free y up to 8 blocks above the surface. If no
	 *  clear spot exists, the surface y is used. */
	private static Vec3 clear(ServerLevel level, Vec3 pos, Entity entity) {
		double ground = AcademyWorld.surface(level, pos.x, pos.z);
		// Up to nine heights are tried, from the surface to 8 above, and the lowest one that is
		// clear wins.
		for (int up = 0; up <= 8; ++up) {
			Vec3 at = new Vec3(pos.x, ground + up, pos.z);
			net.minecraft.world.phys.AABB box = entity.getDimensions(entity.getPose()).makeBoundingBox(at);
			if (level.noCollision(box) && !level.containsAnyLiquid(box)) {
				return at;
			}
		}
		// The fallback may still overlap blocks or liquid; callers get a spawn regardless.
		return new Vec3(pos.x, ground, pos.z);
	}

	/** Count live trainee extras for an owner with a given tag. */
	public static int count(ServerPlayer player, String tag) {
		// Dead entities that are still loaded are skipped, so a killed extra stops counting before
		// it is removed.
		return extras(player, entity -> entity.isAlive() && entity.entityTags().contains(tag)).size();
	}
}
