package net.mcreator.bleachcraft.story.trainee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.quest.SiteGround;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.jspecify.annotations.Nullable;

/**
 * Lifecycle of everything the trainee run puts into the world. Every extra carries the tag, the
 * persistence-required flag and per-player ownership, applied in the one place every spawner passes
 * through. NPC placement and removal go through {@link AcademyWorld}.
 */
public final class TraineeWorld {
    /** Tag marking an entity as a trainee extra. */
    public static final String EXTRA_TAG = "bc_trainee_extra";
    /** Persistent-data key holding the owning player's UUID. */
    public static final String OWNER_KEY = "bc_trainee_owner";
    /**
     * Persistent-data key holding the scene number passed to tag().
     */
    public static final String SCENE_KEY = "bc_trainee_scene";
    /** Persistent-data key holding the site run counter at spawn time. */
    public static final String RUN_KEY = "bc_trainee_run";

    private TraineeWorld() {
    }

    /* Placed story NPCs use the same mechanism as the academy. */

    public static List<PlacedNpcs.Entry> owned(ServerPlayer player) {
        return AcademyWorld.owned(player);
    }

    public static @Nullable HumanNpcEntity find(ServerPlayer player, String npcId) {
        return AcademyWorld.find(player, npcId);
    }

    public static boolean has(ServerPlayer player, String npcId) {
        return AcademyWorld.has(player, npcId);
    }

    /** Places an NPC with a caller-chosen yaw. */
    public static @Nullable HumanNpcEntity place(ServerPlayer player, ServerLevel level, String npcId, Vec3 at, float yaw) {
        return AcademyWorld.place(player, level, npcId, at, yaw);
    }

    public static int remove(ServerPlayer player, Predicate<String> which) {
        return AcademyWorld.remove(player, which);
    }

    /** Drops one placed NPC by its entity UUID. */
    static void removeEntity(ServerPlayer player, UUID entity) {
        StoryNpcPlacement.remove(player.level().getServer(), entity);
    }

    /**
     * Stamps an entity as this owner's extra. It sets the tag, records the entity in the weak set
     * and writes the owner UUID and scene. For mobs it also sets the persistence flag so they are
     * not despawned. Every spawner here calls it before addFreshEntity, so the entity is already
     * owned when it joins.
     */
    public static void tag(Entity entity, ServerPlayer owner, int scene) {
        entity.addTag(EXTRA_TAG);
        TAGGED.add(entity);
        entity.getPersistentData().putString(OWNER_KEY, owner.getUUID().toString());
        entity.getPersistentData().putInt(SCENE_KEY, scene);
        // only stamp a run number when the owner has a trainee field
        if (TraineeField.of(owner) != null) {
            entity.getPersistentData().putInt(RUN_KEY,
                    StoryState.of(owner)
                            .counter("quincy_trainee.site_run"));
        }
        if (entity instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
    }

    /**
     * Needs both the tag and an exact match on the UUID string. An entity without the owner key
     * reads as "" and so never matches a player.
     */
    public static boolean ownedBy(Entity entity, UUID owner) {
        return entity.entityTags().contains(EXTRA_TAG)
                && owner.toString()
                  .equals(entity.getPersistentData()
                                .getStringOr(OWNER_KEY, ""));
    }

    /* Every tagged entity is recorded when it joins a level, so lookups walk this set instead of all
     * entities. Weak set: a removed entity is collected and never lingers. */

    private static final Set<Entity> TAGGED = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    @EventBusSubscriber(modid = "bleachcraft")
    public static final class Joins {
        private Joins() {}

        /**
         * Runs only on the server side. It also catches tagged entities that are loaded back from
         * saved chunks, which tag() never saw in this session.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onJoin(EntityJoinLevelEvent event) {
            if (!event.getLevel().isClientSide()
                    && event.getEntity().entityTags().contains(EXTRA_TAG)) {
                TAGGED.add(event.getEntity());
            }
        }
    }

    /** Loaded tagged entities owned by this player, across all levels, that match the filter. */
    public static List<Entity> extras(ServerPlayer player, Predicate<Entity> which) {
        // Results are grouped by level in the server's level order. An entity whose level is not
        // one of the server's levels is never returned. The filter is only tested on this player's
        // extras.
        List<Entity> out = new ArrayList<>();
        List<Entity> known = AcademyWorld.loaded(TAGGED);
        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            for (Entity entity : known) {
                if (entity.level() != level || !ownedBy(entity, player.getUUID())) continue;
                if (which.test(entity)) out.add(entity);
            }
        }
        return out;
    }

    public static int clearExtras(ServerPlayer player, Predicate<Entity> which) {
        // All matches are collected before any is discarded. The return value is the number
        // discarded.
        List<Entity> found = extras(player, which);
        found.forEach(Entity::discard);
        return found.size();
    }

    /** Distance within which another player's dummy counts as occupying a spot. */
    private static final double DUMMY_GUARD_RANGE = 1.0;

    /**
     * A target dummy for the trainee. If the requested spot is taken by another player's dummy, the
     * side steps along the yaw axis are tried in order.
     */
    public static @Nullable Entity dummy(ServerPlayer owner, ServerLevel level, Vec3 foot, float rotY, int scene) {
        // Side step is the yaw direction in x/z, 1.5 blocks long. For rotY 0 the side is (1.5, 0,
        // 0), so the candidates sit at x, x+1.5, x-1.5, x+3 and x-3.
        double rad = Math.toRadians(rotY);
        Vec3 side = new Vec3(Math.cos(rad), 0, Math.sin(rad)).scale(1.5);
        // the requested spot keeps priority; side steps only serve when it is occupied
        Vec3[] candidates = { foot, foot.add(side), foot.subtract(side),
                foot.add(side.scale(2.0)), foot.subtract(side.scale(2.0)) };
        // If every candidate is taken, foot and groundY stay at the requested spot and the dummy
        // spawns there anyway.
        double groundY = AcademyWorld.surface(level, foot.x, foot.z);
        for (Vec3 candidate : candidates) {
            double y = AcademyWorld.surface(level, candidate.x, candidate.z);
            Vec3 point = new Vec3(candidate.x, y, candidate.z);
            // Only a live target dummy that is another player's extra and within 1.0 block blocks
            // a spot. The player's own dummies never do.
            boolean occupied = !level.getEntities(EntityTypeTest.forClass(Entity.class),
                    new AABB(point, point).inflate(1.0, 2.0, 1.0),
                    e -> e.isAlive() && e.getType() == BleachEntities.TARGET_DUMMY.get()
                            && e.entityTags().contains(EXTRA_TAG) && !ownedBy(e, owner.getUUID())
                            && e.position().distanceTo(point) <= DUMMY_GUARD_RANGE).isEmpty();
            if (!occupied) {
                foot = candidate;
                groundY = y;
                break;
            }
        }
        Entity e = BleachEntities.TARGET_DUMMY.get().create(level, EntitySpawnReason.EVENT);
        if (e == null) return null;
        // The chosen spot is moved off water first. The surface is then re-read at the adjusted
        // x/z, so the final height matches where the dummy actually stands.
        foot = SiteGround.offWater(level, new Vec3(foot.x, groundY, foot.z), 16);
        groundY = AcademyWorld.surface(level, foot.x, foot.z);
        e.snapTo(foot.x, groundY, foot.z, rotY, 0f);
        if (e instanceof LivingEntity living) {
            living.setYHeadRot(rotY);
            living.setYBodyRot(rotY);
        }
        tag(e, owner, scene);
        // Null when the level rejects the entity. The tagged instance is then not in the world.
        return level.addFreshEntity(e) ? e : null;
    }

    public static EntityType<?> type(String id) {
        return AcademyWorld.type(id);
    }

    /** Spawns a configured mob by entity id. */
    public static @Nullable Mob hollow(ServerPlayer owner, ServerLevel level, String type, Vec3 at,
                                       int scene, @Nullable String tag) {
        // A type that is not a Mob is still added to the world; only the return value is null.
        Entity e = spawn(owner, level, type(type), at, 0f, scene, tag);
        return e instanceof Mob m ? m : null;
    }

    /* Health/damage overrides are opt-in: only applied when positive. */

    public static @Nullable Mob scripted(ServerPlayer owner, ServerLevel level, EntityType<?> type,
                                         Vec3 at, float yaw, int scene, String tag,
                                         double maxHealth, double attackDamage) {
        // Besides OWNER_KEY, the mob also gets a separate scripted-owner key.
        Entity e = spawn(owner, level, type, at, yaw, scene, tag);
        if (!(e instanceof Mob mob)) return null;
        mob.getPersistentData().putString("bc_scripted_owner", owner.getUUID().toString());
        if (maxHealth > 0 && mob.getAttribute(Attributes.MAX_HEALTH) != null) {
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(maxHealth);
            // Health is set after the new base, so the mob starts full at the new maximum:
            // maxHealth 40 gives 40/40.
            mob.setHealth((float) maxHealth);
        }
        // A mob without the attribute keeps its default and no error is raised.
        if (attackDamage > 0 && mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(attackDamage);
        }
        return mob;
    }

    /** Spawns a Plus NPC and tags it for this owner. */
    public static @Nullable HumanNpcEntity plus(ServerPlayer owner, ServerLevel level, Vec3 foot,
                                                long seed, int scene) {
        HumanNpcEntity npc = RaceNpcs
                .spawnPlus(level, foot, false, seed);
        if (npc != null) tag(npc, owner, scene);
        return npc;
    }

    private static @Nullable Entity spawn(ServerPlayer owner, ServerLevel level, EntityType<?> type, Vec3 foot,
                                          float rotY, int scene, @Nullable String tag) {
        Entity e = type.create(level, EntitySpawnReason.EVENT);
        if (e == null) return null;
        // Placed at the requested spot first so finalizeSpawn samples difficulty there. The final
        // position comes only after clear().
        e.snapTo(foot.x, foot.y, foot.z, rotY, 0f);
        if (e instanceof Mob mob) {
            // finalizeSpawn gives a hand-created mob its attributes, goals and equipment roll;
            // difficulty is sampled at the target spot
            try {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                        EntitySpawnReason.EVENT, null);
            } catch (RuntimeException initFailure) {
                // a mob whose init fails still spawns, just without its roll
            }
        }
        Vec3 spot = clear(level, foot, e);
        e.snapTo(spot.x, spot.y, spot.z, rotY, 0f);
        if (e instanceof LivingEntity living) {
            living.setYHeadRot(rotY);
            living.setYBodyRot(rotY);
        }
        tag(e, owner, scene);
        // The caller's tag is added on top of EXTRA_TAG; count() looks extras up by it.
        if (tag != null) e.addTag(tag);
        return level.addFreshEntity(e) ? e : null;
    }

    /**
     * Tries 9 heights, from floor to floor+8. If floor is 64 and the box first fits at 66, it
     * returns y 66. If none fits, it falls back to floor itself.
     */
    private static Vec3 clear(ServerLevel level, Vec3 foot, Entity e) {
        // move off water, then lift up to 8 blocks until the entity's box is free of blocks and liquid
        foot = SiteGround.offWater(level, new Vec3(foot.x, AcademyWorld.surface(level, foot.x, foot.z), foot.z), 16);
        double floor = AcademyWorld.surface(level, foot.x, foot.z);
        for (int lift = 0; lift <= 8; lift++) {
            Vec3 candidate = new Vec3(foot.x, floor + lift, foot.z);
            AABB box = e.getDimensions(e.getPose()).makeBoundingBox(candidate);
            if (level.noCollision(box) && !level.containsAnyLiquid(box)) return candidate;
        }
        return new Vec3(foot.x, floor, foot.z);
    }

    /** How many of this player's living extras carry the given tag. */
    public static int count(ServerPlayer player, String type) {
        // Only living extras are counted. "type" is matched as an exact tag string.
        return extras(player, e -> e.isAlive() && e.entityTags().contains(type)).size();
    }
}
