package net.mcreator.bleachcraft.story.academy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.quest.SiteGround;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.worldgen.silbern.city.SilbernCityLayout;
import net.mcreator.bleachcraft.worldgen.soulsociety.seireitei.SeireiteiCityLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.jspecify.annotations.Nullable;

/**
 * The world side of the academy grounds.
 *
 * {@link AcademyRules} decides <i>where</i> with pure arithmetic; this
 * loads the chunk, finds the ground there, and actually puts the entity
 * in it.
 */
public final class AcademyWorld {
    /** Tag on every entity a scene put down. */
    public static final String EXTRA_TAG = "bc_academy_extra";
    /** Owner on every tagged entity. */
    public static final String OWNER_KEY = "bc_academy_owner";
    /** The scene that put it there. */
    public static final String SCENE_KEY = "bc_academy_scene";
    /** Owner on mobs spawned through {@link #scripted}. */
    public static final String SCRIPTED_KEY = "bc_scripted_owner";
    public static final String CONSTRUCT_TAG = "bc_training_construct";
    public static final String HUNT_TAG = "bc_academy_hunt";
    public static final String EXAM_TAG = "bc_academy_exam";
    public static final String HUGE_TAG = "bc_academy_huge";
    public static final String CHILD_TAG = "bc_academy_child";
    public static final String DISTRICT_TAG = "bc_academy_district";

    private AcademyWorld() {
    }

    /**
     * Where the grounds sit: origin and rotation that the grounds' spots
     * are resolved against.
     */
    public record Grounds(ServerLevel level, double x, double y, double z, float yaw) {
        /** World position of a spot, standing on the real ground. */
        public Vec3 at(AcademyRules.Spot spot) {
            double[] xz = AcademyRules.toWorld(x, z, yaw, spot.lx(), spot.lz());
            // toWorld returns the turned x and z, so index 1 is z. Height comes from the ground
            // under the spot, never from the grounds' y.
            return new Vec3(xz[0], AcademyWorld.surface(level, xz[0], xz[1]), xz[2 - 1]);
        }

        public BlockPos block(AcademyRules.Spot spot) {
            return BlockPos.containing(at(spot));
        }

        /** The spot's facing, turned with the grounds. */
        public float facing(AcademyRules.Spot spot) {
            // Not normalized: 270 + 180 gives 450, which faces the same way as 90.
            return yaw + spot.yaw();
        }
    }

    /** The level a site names (the overworld if none), or {@code null} if the id doesn't parse or load. */
    @Nullable
    public static ServerLevel level(MinecraftServer server, String dimension) {
        // A null or empty name means the overworld. A malformed id, or one with no loaded level,
        // gives null.
        Identifier id = Identifier.tryParse(dimension == null || dimension.isEmpty() ? "minecraft:overworld" : dimension);
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    /**
     * The top of the solid ground under {@code (x, z)}. Loads the chunk
     * first, or the heightmap reads open air for chunks nobody has been
     * near.
     *
     * <p>Inside a city whose floor height is known (see
     * {@link #cityFloorTop}), the heightmap may read a roof, so the walking
     * surface under that roof is searched instead.</p>
     */
    public static double surface(ServerLevel level, double x, double z) {
        // Floor, not a cast. For x = -0.5 this gives -1, where a cast gives 0 and would read the
        // wrong column and chunk.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        level.getChunk(bx >> 4, bz >> 4);
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        int floorTop = cityFloorTop(level, bx, bz);
        if (floorTop < 0) {
            return top;
        }
        // Under a roof the heightmap returns the roof, not the floor.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Solid means a non-empty collision shape, so grass or flowers count as free. The one
        // mutable pos is safe because the tests run one after another.
        return floorUnderRoof(top, floorTop, y -> !level.getBlockState(pos.set(bx, y, bz))
                .getCollisionShape(level, pos).isEmpty());
    }

    /**
     * The city floor height for this column: {@code 77} inside Seireitei's
     * walls in the Soul Society and inside Silbern's walls, otherwise {@code -1}.
     */
    public static int cityFloorTop(ServerLevel level, int bx, int bz) {
        if (level.dimension().equals(BleachDimensions.SOUL_SOCIETY) && SeireiteiCityLayout.pastWall(bx, bz) < 0) {
            return 77;
        }
        if (level.dimension().equals(BleachDimensions.SILBERN) && SilbernCityLayout.insideWall(bx, bz)) {
            return 77;
        }
        return -1;
    }

    /**
     * The walking surface under a column's roof: the lowest height above
     * {@code floorTop} with two free blocks and a solid one below, or
     * {@code top} itself when there is none.
     */
    public static int floorUnderRoof(int top, int floorTop, IntPredicate solid) {
        // Close enough to the floor: the reading is the ground.
        if (top <= floorTop + 2) {
            return top;
        }
        // Bottom up: the first place a body fits.
        for (int y = floorTop + 1; y <= top; y++) {
            if (!solid.test(y) && !solid.test(y + 1) && solid.test(y - 1)) {
                return y;
            }
        }
        return top;
    }

    // --- people ----------------------------------------------------------

    /** Every placed entry the player owns. */
    public static List<PlacedNpcs.Entry> owned(ServerPlayer player) {
        List<PlacedNpcs.Entry> out = new ArrayList<>();
        for (PlacedNpcs.Entry entry : PlacedNpcs.get(player.level()).entries()) {
            if (entry.ownedBy(player)) {
                out.add(entry);
            }
        }
        return out;
    }

    /** A placed person that is loaded and alive in any level, or {@code null}. */
    @Nullable
    public static HumanNpcEntity find(ServerPlayer player, String npcId) {
        MinecraftServer server = player.level().getServer();
        for (PlacedNpcs.Entry entry : owned(player)) {
            if (!entry.npcId().equals(npcId)) {
                continue;
            }
            // Every level is searched because the person may be in another dimension. The first
            // loaded, alive match wins.
            for (ServerLevel level : server.getAllLevels()) {
                Entity e = level.getEntity(entry.entity());
                if (e instanceof HumanNpcEntity npc && npc.isAlive()) {
                    return npc;
                }
            }
        }
        return null;
    }

    /** Present on the grounds? */
    public static boolean has(ServerPlayer player, String npcId) {
        for (PlacedNpcs.Entry entry : owned(player)) {
            if (entry.npcId().equals(npcId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Put a named person on the grounds. Fighters ({@link AcademyNpcs})
     * get no AI, so they stand where put.
     */
    @Nullable
    public static HumanNpcEntity place(ServerPlayer player, ServerLevel level, String npcId, Vec3 at, float yaw) {
        StoryNpcDefinition definition = StoryNpcs.byId(npcId);
        if (definition == null) {
            return null;
        }
        Entity placed = StoryNpcPlacement.spawn(level, definition, at, yaw, player.getUUID());
        if (!(placed instanceof HumanNpcEntity npc)) {
            return null;
        }
        // Only fighters lose AI; other people keep theirs.
        if (AcademyNpcs.fighter(npcId)) {
            npc.setNoAi(true);
        }
        return npc;
    }

    /**
     * Take every placed person matching a predicate off the grounds;
     * returns how many were removed.
     */
    public static int remove(ServerPlayer player, Predicate<String> which) {
        int removed = 0;
        for (PlacedNpcs.Entry entry : owned(player)) {
            if (!which.test(entry.npcId())) {
                continue;
            }
            if (StoryNpcPlacement.remove(player.level().getServer(), entry.entity())) {
                removed++;
            }
        }
        return removed;
    }

    // --- everything that isn't a named person ---------------------------

    /**
     * Tag something a scene put somewhere with its owner and scene, so
     * {@link #clearExtras} can find it again.
     */
    public static void tag(Entity entity, ServerPlayer owner, int scene) {
        entity.addTag(EXTRA_TAG);
        // Registered at once rather than waiting for the join event, which may not have fired yet.
        // The set ignores the second add from Joins.
        TAGGED.add(entity);
        entity.getPersistentData().putString(OWNER_KEY, owner.getUUID().toString());
        entity.getPersistentData().putInt(SCENE_KEY, scene);
        if (entity instanceof Mob mob) {
            // Keeps the mob from despawning, so clearExtras can still find it later.
            mob.setPersistenceRequired();
        }
    }

    /** Did {@code owner} put this here? By tag and key. */
    public static boolean ownedBy(Entity entity, UUID owner) {
        // Both the tag and the owner key must match. The key alone on an untagged entity is not
        // enough.
        return entity.entityTags().contains(EXTRA_TAG)
                && owner.toString().equals(entity.getPersistentData().getStringOr(OWNER_KEY, ""));
    }

    /**
     * Everything the player owns that is loaded right now and matches
     * {@code which}, taken from the {@link #TAGGED} registry.
     */
    public static List<Entity> extras(ServerPlayer player, Predicate<Entity> which) {
        List<Entity> out = new ArrayList<>();
        List<Entity> known = loaded(TAGGED);
        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            for (Entity entity : known) {
                // Results are grouped by level, in id order within each. Entities in levels the
                // server no longer lists are skipped.
                if (entity.level() == level && ownedBy(entity, player.getUUID()) && which.test(entity)) {
                    out.add(entity);
                }
            }
        }
        return out;
    }

    /** Every entity a tag ever touched, held weakly. */
    private static final Set<Entity> TAGGED = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    /** The live members of a weak registry, sorted by entity id. */
    public static List<Entity> loaded(Set<Entity> known) {
        List<Entity> out = new ArrayList<>();
        // A synchronized set must be locked by hand for iteration, or a join on another thread can
        // break the loop.
        synchronized (known) {
            for (Entity e : known) {
                // The identity check drops stale objects. An entity that unloaded and loaded again
                // is a new object, and the old one lingers in the weak set until collected.
                if (!e.isRemoved() && e.level() instanceof ServerLevel level && level.getEntity(e.getUUID()) == e) {
                    out.add(e);
                }
            }
        }
        // Weak-map order is arbitrary; sorting by id makes callers see the same order every time.
        out.sort(Comparator.comparingInt(Entity::getId));
        return out;
    }

    /** Join the registry however the entity arrives in a level. */
    @EventBusSubscriber(modid = "bleachcraft")
    public static final class Joins {
        private Joins() {}

        /**
         * Lowest priority runs after other handlers. With the default receiveCanceled, a cancelled
         * join never reaches here.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onJoin(EntityJoinLevelEvent event) {
            // The tag is saved with the entity, so one read back from disk rejoins the registry
            // here.
            if (!event.getLevel().isClientSide() && event.getEntity().entityTags().contains(AcademyWorld.EXTRA_TAG)) {
                AcademyWorld.TAGGED.add(event.getEntity());
            }
        }
    }

    /**
     * Clear tagged extras by discarding them, not killing them; returns
     * how many were cleared.
     */
    public static int clearExtras(ServerPlayer player, Predicate<Entity> which) {
        List<Entity> found = extras(player, which);
        // Collected first, then discarded, so nothing is removed while the registry is being
        // walked. Discarding gives no death, drops or kill events.
        found.forEach(Entity::discard);
        return found.size();
    }

    /** An extra townsperson, tagged to the owner and the scene. */
    @Nullable
    public static HumanNpcEntity plus(ServerPlayer owner, ServerLevel level, Vec3 at, boolean child, long seed, int scene) {
        HumanNpcEntity npc = RaceNpcs.spawnPlus(level, at, child, seed);
        if (npc != null) {
            tag(npc, owner, scene);
        }
        return npc;
    }

    /** A training dummy, tagged to the player. */
    @Nullable
    public static Entity dummy(ServerPlayer owner, ServerLevel level, Vec3 at, float yaw, int scene) {
        return spawn(owner, level, BleachEntities.TARGET_DUMMY.get(), at, yaw, scene, null);
    }

    /** A hollow-family extra, by entity id. */
    @Nullable
    public static Mob hollow(ServerPlayer owner, ServerLevel level, String entityId, Vec3 at, int scene,
                             @Nullable String tag) {
        Entity e = spawn(owner, level, type(entityId), at, 0, scene, tag);
        return e instanceof Mob mob ? mob : null;
    }

    /** The entity type for an id; anything that does not resolve falls back to the mindless demi hollow. */
    public static EntityType<?> type(String entityId) {
        // Malformed ids parse to null and unknown ids are absent; both take the fallback.
        Identifier key = Identifier.tryParse(entityId);
        return key != null && BuiltInRegistries.ENTITY_TYPE.containsKey(key)
                ? BuiltInRegistries.ENTITY_TYPE.getValue(key)
                : BleachEntities.HOLLOW_DEMI_MINDLESS.get();
    }

    /**
     * A scripted mob: tagged to its owner, with the given health and
     * damage when positive. Returns {@code null} if nothing was spawned.
     */
    @Nullable
    public static Mob scripted(ServerPlayer owner, ServerLevel level, EntityType<?> type, Vec3 at,
                               float yaw, int scene, String tag, double health, double damage) {
        Entity e = spawn(owner, level, type, at, yaw, scene, tag);
        if (!(e instanceof Mob mob)) {
            return null;
        }
        mob.getPersistentData().putString(SCRIPTED_KEY, owner.getUUID().toString());
        // The base value is raised before setHealth, since health cannot exceed max health. Mobs
        // without the attribute keep their defaults.
        if (health > 0 && mob.getAttribute(Attributes.MAX_HEALTH) != null) {
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
            mob.setHealth((float) health);
        }
        if (damage > 0 && mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(damage);
        }
        return mob;
    }

    @Nullable
    private static Entity spawn(ServerPlayer owner, ServerLevel level, EntityType<?> type, Vec3 at, float yaw,
                                int scene, @Nullable String tag) {
        // create can return null for a type that cannot be made here; nothing is tagged then.
        Entity e = type.create(level, EntitySpawnReason.EVENT);
        if (e == null) {
            return null;
        }
        // Placed before finalizeSpawn, so difficulty is read at the target position rather than at
        // the origin.
        e.snapTo(at.x, at.y, at.z, yaw, 0);
        if (e instanceof Mob mob) {
            // Dress the entity like a spawner would.
            try {
                // Any runtime failure is swallowed so the spawn still goes ahead.
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.EVENT, null);
            } catch (RuntimeException ignored) {
                // The entity will keep its type defaults.
            }
        }
        // Move to a spot where the entity's box fits.
        Vec3 spot = clear(level, at, e);
        // Placed a second time because clear() may move it up or off water.
        e.snapTo(spot.x, spot.y, spot.z, yaw, 0);
        if (e instanceof LivingEntity living) {
            living.setYHeadRot(yaw);
            living.setYBodyRot(yaw);
        }
        // Tagged before addFreshEntity, so the join event already sees the tag. If the level
        // refuses the entity, null is returned and it stays in TAGGED only weakly; loaded() skips
        // it.
        tag(e, owner, scene);
        if (tag != null) {
            e.addTag(tag);
        }
        return level.addFreshEntity(e) ? e : null;
    }

    /**
     * A standing place for the entity: moved off water, then raised up to
     * eight blocks until its box is free of blocks and liquid, else the ground.
     */
    static Vec3 clear(ServerLevel level, Vec3 at, Entity e) {
        // The surface is read again after offWater, since that call may move the column.
        at = SiteGround.offWater(level, new Vec3(at.x, surface(level, at.x, at.z), at.z), 16);
        double ground = surface(level, at.x, at.z);
        // Nine heights are tried, ground+0 through ground+8, each with the box of the current
        // pose.
        for (int up = 0; up <= 8; up++) {
            Vec3 foot = new Vec3(at.x, ground + up, at.z);
            AABB box = e.getDimensions(e.getPose()).makeBoundingBox(foot);
            if (level.noCollision(box) && !level.containsAnyLiquid(box)) {
                return foot;
            }
        }
        return new Vec3(at.x, ground, at.z);
    }

    public static boolean overworld(ServerLevel level) {
        // ResourceKey instances are interned, so == agrees with equals here.
        return level.dimension() == Level.OVERWORLD;
    }
}
