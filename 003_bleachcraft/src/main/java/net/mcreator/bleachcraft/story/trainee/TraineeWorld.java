package net.mcreator.bleachcraft.story.trainee;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server-world management for the Trainee chapter. NPC placement delegates to {@link AcademyWorld};
 * the chapter's combat extras are tagged with their owner and scene ({@link #EXTRA_TAG},
 * {@link #OWNER_KEY}, {@link #SCENE_KEY}) so they can be found and removed per player.
 */
public final class TraineeWorld {

	/** Marker tag on every chapter combat extra (dummy, hollow, Quincy extra). */
	public static final String EXTRA_TAG = "bc_trainee_extra";
	/**
	 * Persistent-data key holding the owner's UUID string; ownedBy compares against it exactly.
	 */
	public static final String OWNER_KEY = "bc_trainee_owner";
	/**
	 * Persistent-data key holding the scene number the extra was spawned for.
	 */
	public static final String SCENE_KEY = "bc_trainee_scene";
	/**
	 * Written only when a Trainee Field is active at tagging time, so extras made outside a field
	 * carry no run value.
	 */
	public static final String RUN_KEY = "bc_trainee_run";

	private TraineeWorld() {
	}

	/** The NPCs placed for the player. */
	public static List<PlacedNpcs.Entry> owned(ServerPlayer player) {
		return AcademyWorld.owned(player);
	}

	public static @Nullable HumanNpcEntity find(ServerPlayer player, String npcId) {
		return AcademyWorld.find(player, npcId);
	}

	public static boolean has(ServerPlayer player, String npcId) {
		return AcademyWorld.has(player, npcId);
	}

	/** Place a chapter NPC for its owner; null when the placement fails. */
	public static @Nullable HumanNpcEntity place(ServerPlayer player, ServerLevel level,
			String npcId, Vec3 at, float yaw) {
		return AcademyWorld.place(player, level, npcId, at, yaw);
	}

	/** Remove the owner-tracked chapter NPCs whose npcId passes the predicate; the count. */
	public static int remove(ServerPlayer player, Predicate<String> which) {
		return AcademyWorld.remove(player, which);
	}

	static void removeEntity(ServerPlayer player, UUID entity) {
		StoryNpcPlacement.remove(player.level().getServer(), entity);
	}

	/** Tag a chapter combat extra for its owner and scene. Extras made while a Trainee Field is
	 * active also get the field's run counter. Mobs are made persistent. */
	public static void tag(Entity entity, ServerPlayer owner, int scene) {
		entity.addTag(EXTRA_TAG);
		entity.getPersistentData().putString(OWNER_KEY, owner.getUUID().toString());
		entity.getPersistentData().putInt(SCENE_KEY, scene);
		// The run counter is read at tagging time; a later run bumps the counter, which lets older
		// extras be told apart by their stored value.
		if (TraineeField.of(owner) != null) {
			entity.getPersistentData().putInt(RUN_KEY, StoryState.of(owner).counter("quincy_trainee.site_run"));
		}
		if (entity instanceof Mob mob) {
			mob.setPersistenceRequired();
		}
	}

	/** True when the entity is a chapter combat extra owned by the given player. */
	public static boolean ownedBy(Entity entity, UUID owner) {
		// An extra with the marker tag but no owner key compares against "" and so never matches a
		// real UUID string.
		return entity.entityTags().contains(EXTRA_TAG)
				&& owner.toString().equals(entity.getPersistentData().getStringOr(OWNER_KEY, ""));
	}

	/** The owner's tagged chapter combat extras across all loaded levels, filtered by the predicate. */
	public static List<net.minecraft.world.entity.Entity> extras(ServerPlayer player,
			Predicate<net.minecraft.world.entity.Entity> which) {
		List<net.minecraft.world.entity.Entity> out = new java.util.ArrayList<>();
		// Scans every loaded level, so extras left in another dimension are still found; entities
		// in unloaded chunks are not.
		for (ServerLevel level : player.level().getServer().getAllLevels()) {
			for (net.minecraft.world.entity.Entity entity : level.getEntities(
					net.minecraft.world.level.entity.EntityTypeTest.forClass(
							net.minecraft.world.entity.Entity.class),
					e -> ownedBy(e, player.getUUID()))) {
				if (which.test(entity)) {
					out.add(entity);
				}
			}
		}
		return out;
	}

	/**
	 * Discards the owner's extras that pass the predicate and returns how many were discarded;
	 * dead extras are included unless the predicate excludes them.
	 */
	public static int clearExtras(ServerPlayer player,
			Predicate<net.minecraft.world.entity.Entity> which) {
		List<net.minecraft.world.entity.Entity> found = extras(player, which);
		found.forEach(net.minecraft.world.entity.Entity::discard);
		return found.size();
	}

	/** A training dummy at the staging point, or 1.5 or 3 blocks to either side of it when another
	 * owner's live dummy already stands there. Null on failure. */
	public static @Nullable Entity dummy(ServerPlayer owner, ServerLevel level,
			Vec3 at, float yaw, int scene) {
		// The side offset lies perpendicular to the facing; with yaw 0 it is (1.5, 0, 0), so the
		// tries are x+0, +1.5, -1.5, +3, -3.
		double rad = Math.toRadians(yaw);
		Vec3 side = new Vec3(Math.cos(rad), 0, Math.sin(rad)).scale(1.5);
		Vec3[] tries = { at, at.add(side), at.subtract(side),
				at.add(side.scale(2)), at.subtract(side.scale(2)) };
		double y = net.mcreator.bleachcraft.story.academy.AcademyWorld.surface(level, at.x, at.z);
		for (Vec3 spot : tries) {
			double spotY = net.mcreator.bleachcraft.story.academy.AcademyWorld.surface(level,
					spot.x, spot.z);
			Vec3 foot = new Vec3(spot.x, spotY, spot.z);
			// A spot is taken by another owner's live dummy standing within a block of it.
			boolean taken = !level.getEntities(
					net.minecraft.world.level.entity.EntityTypeTest.forClass(
							net.minecraft.world.entity.Entity.class),
					new net.minecraft.world.phys.AABB(foot, foot).inflate(1, 2, 1),
					e -> e.isAlive() && e.getType()
							== net.mcreator.bleachcraft.registry.BleachEntities.TARGET_DUMMY.get()
							&& e.entityTags().contains(EXTRA_TAG)
							&& !ownedBy(e, owner.getUUID())
							&& e.position().distanceTo(foot) <= 1)
					.isEmpty();
			// When every try is taken, the loop ends without a break and the dummy goes to the
			// original point, sharing it with the other dummy.
			if (!taken) {
				at = spot;
				y = spotY;
				break;
			}
		}
		Entity entity = net.mcreator.bleachcraft.registry.BleachEntities.TARGET_DUMMY.get()
				.create(level, EntitySpawnReason.EVENT);
		if (entity == null) {
			return null;
		}
		// Moving off water can shift x and z, so the surface height is taken again for the new
		// column.
		at = net.mcreator.bleachcraft.story.quest.SiteGround.offWater(level,
				new Vec3(at.x, y, at.z), 16);
		y = net.mcreator.bleachcraft.story.academy.AcademyWorld.surface(level, at.x, at.z);
		entity.snapTo(at.x, y, at.z, yaw, 0);
		if (entity instanceof LivingEntity living) {
			living.setYHeadRot(yaw);
			living.setYBodyRot(yaw);
		}
		tag(entity, owner, scene);
		// Tagging happens before the add, so a dummy that fails to add still carries the tags but
		// is returned as null.
		return level.addFreshEntity(entity) ? entity : null;
	}

	/** The entity type for an id, resolved by {@link AcademyWorld}. */
	public static EntityType<?> type(String entityId) {
		return net.mcreator.bleachcraft.story.academy.AcademyWorld.type(entityId);
	}

	/**
	 * The hollow faces yaw 0; it is null when the type does not create a Mob.
	 */
	public static @Nullable Mob hollow(ServerPlayer owner, ServerLevel level, String entityId,
			Vec3 at, int scene, @Nullable String tag) {
		Entity entity = spawn(owner, level, type(entityId), at, 0f, scene, tag);
		return entity instanceof Mob mob ? mob : null;
	}

	/** A scripted mob: tagged, made persistent, with its health and attack damage set when given
	 * as positive values. */
	public static @Nullable Mob scripted(ServerPlayer owner, ServerLevel level,
			EntityType<?> type, Vec3 at, float yaw, int scene, String tag,
			double health, double damage) {
		Entity entity = spawn(owner, level, type, at, yaw, scene, tag);
		if (entity instanceof Mob mob) {
			// Records which player the mob was scripted for.
			mob.getPersistentData().putString("bc_scripted_owner", owner.getUUID().toString());
			// Zero or negative values leave the type's defaults in place, and types without the
			// attribute are skipped. Health is set after the base so the mob starts full.
			if (health > 0 && mob.getAttribute(Attributes.MAX_HEALTH) != null) {
				mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
				mob.setHealth((float) health);
			}
			if (damage > 0 && mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
				mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(damage);
			}
			return mob;
		}
		return null;
	}

	/** A Quincy extra spawned via RaceNpcs and tagged for its owner. */
	public static @Nullable HumanNpcEntity plus(ServerPlayer owner, ServerLevel level, Vec3 at,
			long seed, int scene) {
		net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc =
				net.mcreator.bleachcraft.story.npc.human.RaceNpcs.spawnPlus(level, at, false, seed);
		if (npc != null) {
			tag(npc, owner, scene);
		}
		return npc;
	}

	/** Spawn a tagged chapter combat extra (hollow or scripted mob alike): finalized, grounded and
	 * off fluid, owner-tagged, and given the extra tag when one is passed. Null on failure. */
	private static @Nullable Entity spawn(ServerPlayer owner, ServerLevel level,
			EntityType<?> type, Vec3 at, float yaw, int scene, @Nullable String tag) {
		Entity entity = type.create(level, EntitySpawnReason.EVENT);
		if (entity == null) {
			return null;
		}
		// The first snap places the mob before finalizeSpawn, so the difficulty is read at the
		// requested point and not at the origin.
		entity.snapTo(at.x, at.y, at.z, yaw, 0);
		if (entity instanceof Mob mob) {
			try {
				mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
						EntitySpawnReason.EVENT, null);
			} catch (RuntimeException ignored) {
			}
		}
		// The footing is found after finalizeSpawn, so any size or pose change it made is already
		// part of the bounding box being tested.
		Vec3 spot = clear(level, at, entity);
		entity.snapTo(spot.x, spot.y, spot.z, yaw, 0);
		if (entity instanceof LivingEntity living) {
			living.setYHeadRot(yaw);
			living.setYBodyRot(yaw);
		}
		tag(entity, owner, scene);
		if (tag != null) {
			entity.addTag(tag);
		}
		return level.addFreshEntity(entity) ? entity : null;
	}

	/** The first collision- and liquid-free footing up to 8 blocks above the dry ground near the
	 * point; the ground itself when none is free. */
	private static Vec3 clear(ServerLevel level, Vec3 at, Entity entity) {
		at = net.mcreator.bleachcraft.story.quest.SiteGround.offWater(level,
				new Vec3(at.x, net.mcreator.bleachcraft.story.academy.AcademyWorld.surface(
						level, at.x, at.z), at.z), 16);
		double ground = net.mcreator.bleachcraft.story.academy.AcademyWorld.surface(
				level, at.x, at.z);
		// Tries nine heights, ground+0 through ground+8.
		for (int up = 0; up <= 8; up++) {
			Vec3 foot = new Vec3(at.x, ground + up, at.z);
			net.minecraft.world.phys.AABB box = entity.getDimensions(entity.getPose())
					.makeBoundingBox(foot);
			if (level.noCollision(box) && !level.containsAnyLiquid(box)) {
				return foot;
			}
		}
		return new Vec3(at.x, ground, at.z);
	}

	/** The number of the player's live chapter extras carrying the tag. */
	public static int count(ServerPlayer player, String tag) {
		return extras(player, e -> e.isAlive() && e.entityTags().contains(tag)).size();
	}
}
