package net.mcreator.bleachcraft.story.academy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.quest.SiteGround;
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
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * World operations for the academy: finding, placing and removing the player's roster NPCs, and spawning
 * the tagged extras (people, dummies, Hollows) that belong to a player's scene.
 *
 * <p>The extra tag is also the cleanup: everything spawned here can be found again by tag and owner.
 */
public final class AcademyWorld {

    private AcademyWorld() {
    }

    /** Tag on every entity this mod placed for the academy, so it can be found again and cleaned up. */
    public static final String EXTRA_TAG = "bc_academy_extra";

    /** Data key: the UUID of the player whose academy owns this entity. */
    public static final String OWNER_KEY = "bc_academy_owner";

    /**
     * Data key: which scene this entity exists for, as {@code Scene.ordinal() + 1} (0 = no scene).
     */
    public static final String SCENE_KEY = "bc_academy_scene";

    /** Data key: the UUID of the player a scripted mob was spawned for. */
    public static final String SCRIPTED_KEY = "bc_scripted_owner";

    /** Tag on training Constructs. */
    public static final String CONSTRUCT_TAG = "bc_training_construct";

    /** Tag on hunt Hollows. */
    public static final String HUNT_TAG = "bc_academy_hunt";

    /** Tag on the exam Hollow. */
    public static final String EXAM_TAG = "bc_academy_exam";

    /** Tag on the huge Hollow. */
    public static final String HUGE_TAG = "bc_academy_huge";

    /** Tag on the child. */
    public static final String CHILD_TAG = "bc_academy_child";

    /** Tag on district souls. */
    public static final String DISTRICT_TAG = "bc_academy_district";

    // ------------------------------------------------------------------
    //  Spots
    // ------------------------------------------------------------------

    /**
     * An anchor point with a yaw. Spots are local offsets rotated by the yaw, placed on the surface.
     */
    public record Grounds(ServerLevel level, double x, double y, double z, float yaw) {
        public Vec3 at(AcademyRules.Spot spot) {
            // The local spot is rotated by the yaw and offset from x and z, and then dropped to
            // the surface; the record's own y is not used.
            double[] xz = AcademyRules.toWorld(x, z, yaw, spot.lx(), spot.lz());
            return new Vec3(xz[0], AcademyWorld.surface(level, xz[0], xz[1]), xz[1]);
        }

        public BlockPos block(AcademyRules.Spot spot) {
            return BlockPos.containing(at(spot));
        }

        public float facing(AcademyRules.Spot spot) {
            // The spot's yaw is relative to the anchor, e.g. an anchor at 90 and a spot at 180
            // face 270.
            return yaw + spot.yaw();
        }
    }

    // ------------------------------------------------------------------
    //  Levels
    // ------------------------------------------------------------------

    /** The level for a dimension id; the overworld when the id is null or empty. */
    public static @Nullable ServerLevel level(MinecraftServer server, String dimension) {
        // An unparsable id gives null rather than the overworld.
        Identifier id = Identifier.tryParse(dimension != null && !dimension.isEmpty() ? dimension
                : "minecraft:overworld");
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    /** Surface height at a position, loading its chunk first. */
    public static double surface(ServerLevel level, double x, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Without loading the chunk, the heightmap of an unloaded chunk would not give the real
        // height.
        level.getChunk(bx >> 4, bz >> 4);
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
    }

    // ------------------------------------------------------------------
    //  Roster NPCs
    // ------------------------------------------------------------------

    /** The placed NPC records owned by this player. */
    public static List<PlacedNpcs.Entry> owned(ServerPlayer player) {
        List<PlacedNpcs.Entry> out = new ArrayList<>();
        for (PlacedNpcs.Entry entry : PlacedNpcs.get(player.level()).entries()) {
            if (entry.ownedBy(player)) {
                out.add(entry);
            }
        }
        return out;
    }

    /** The player's living placed NPC with this id, in any level. */
    public static @Nullable HumanNpcEntity find(ServerPlayer player, String npcId) {
        MinecraftServer server = player.level().getServer();
        for (PlacedNpcs.Entry entry : owned(player)) {
            if (!entry.npcId().equals(npcId)) {
                continue;
            }
            for (ServerLevel level : server.getAllLevels()) {
                // Stops at the first live entity whose record id matches; records whose entity is
                // dead or unloaded are skipped.
                if (level.getEntity(entry.entity()) instanceof HumanNpcEntity npc && npc.isAlive()) {
                    return npc;
                }
            }
        }
        return null;
    }

    /** Whether the player has a placed NPC with this id. */
    public static boolean has(ServerPlayer player, String npcId) {
        for (PlacedNpcs.Entry entry : owned(player)) {
            if (entry.npcId().equals(npcId)) {
                return true;
            }
        }
        return false;
    }

    /** Places a roster NPC for the player. Fighters are placed without AI. */
    public static @Nullable HumanNpcEntity place(ServerPlayer player, ServerLevel level, String npcId, Vec3 at,
            float yaw) {
        StoryNpcDefinition definition = StoryNpcs.byId(npcId);
        if (definition == null) {
            return null;
        }
        Entity placed = StoryNpcPlacement.spawn(level, definition, at, yaw, player.getUUID());
        if (placed instanceof HumanNpcEntity npc) {
            if (AcademyNpcs.fighter(npcId)) {
                npc.setNoAi(true);
            }
            return npc;
        }
        return null;
    }

    /** Removes the player's placed NPCs whose ids match; returns how many were removed. */
    public static int remove(ServerPlayer player, Predicate<String> which) {
        int removed = 0;
        for (PlacedNpcs.Entry entry : owned(player)) {
            // Only removals that StoryNpcPlacement reports as done are counted.
            if (!which.test(entry.npcId()) || !StoryNpcPlacement.remove(player.level().getServer(), entry.entity())) {
                continue;
            }
            removed++;
        }
        return removed;
    }

    // ------------------------------------------------------------------
    //  Extras
    // ------------------------------------------------------------------

    /** Marks an entity as this player's academy extra for a scene. Mobs are made persistent. */
    public static void tag(Entity entity, ServerPlayer owner, int scene) {
        entity.addTag(EXTRA_TAG);
        entity.getPersistentData().putString(OWNER_KEY, owner.getUUID().toString());
        // The scene is stored as ordinal + 1, so 0 means no scene, as the join check in
        // AcademyEvents expects.
        entity.getPersistentData().putInt(SCENE_KEY, scene);
        if (entity instanceof Mob mob) {
            // Persistence keeps mobs from despawning; leftover extras are removed by the owner and
            // scene checks instead.
            mob.setPersistenceRequired();
        }
    }

    /** Whether the entity is an academy extra owned by this player. */
    public static boolean ownedBy(Entity entity, UUID owner) {
        return entity.entityTags().contains(EXTRA_TAG)
                && owner.toString().equals(entity.getPersistentData().getStringOr(OWNER_KEY, ""));
    }

    /** This player's extras in every level that match. */
    public static List<Entity> extras(ServerPlayer player, Predicate<Entity> which) {
        List<Entity> out = new ArrayList<>();
        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            for (Entity entity : level.getEntities(EntityTypeTest.forClass(Entity.class),
                    (Predicate<Entity>) e -> ownedBy(e, player.getUUID()))) {
                if (which.test(entity)) {
                    out.add(entity);
                }
            }
        }
        return out;
    }

    /** Discards this player's matching extras; returns how many. */
    public static int clearExtras(ServerPlayer player, Predicate<Entity> which) {
        List<Entity> found = extras(player, which);
        found.forEach(Entity::discard);
        return found.size();
    }

    /** A generated person, tagged as the player's extra. */
    public static @Nullable HumanNpcEntity plus(ServerPlayer owner, ServerLevel level, Vec3 at, boolean child,
            long seed, int scene) {
        HumanNpcEntity npc = RaceNpcs.spawnPlus(level, at, child, seed);
        if (npc != null) {
            tag(npc, owner, scene);
        }
        return npc;
    }

    /** A target dummy. */
    public static @Nullable Entity dummy(ServerPlayer owner, ServerLevel level, Vec3 at, float yaw, int scene) {
        return spawn(owner, level, BleachEntities.TARGET_DUMMY.get(), at, yaw, scene, null);
    }

    // ------------------------------------------------------------------
    //  Hollows and the Construct
    // ------------------------------------------------------------------

    /** A Hollow of the given entity id. */
    public static @Nullable Mob hollow(ServerPlayer owner, ServerLevel level, String entityId, Vec3 at, int scene,
            @Nullable String tag) {
        Entity entity = spawn(owner, level, type(entityId), at, 0.0F, scene, tag);
        return entity instanceof Mob mob ? mob : null;
    }

    /** Resolve an entity id, defaulting to the generic mindless Hollow when unknown. */
    public static EntityType<?> type(String entityId) {
        Identifier key = Identifier.tryParse(entityId);
        // Unknown or malformed ids quietly become the generic Hollow rather than failing.
        return key != null && BuiltInRegistries.ENTITY_TYPE.containsKey(key)
                ? BuiltInRegistries.ENTITY_TYPE.getValue(key)
                : BleachEntities.HOLLOW_DEMI_MINDLESS.get();
    }

    /**
     * A scripted mob owned by the player. {@code health} and {@code damage} replace the base values when
     * above zero.
     */
    public static @Nullable Mob scripted(ServerPlayer owner, ServerLevel level, EntityType<?> type, Vec3 at, float yaw,
            int scene, String tag, double health, double damage) {
        Entity entity = spawn(owner, level, type, at, yaw, scene, tag);
        if (entity instanceof Mob mob) {
            mob.getPersistentData().putString(SCRIPTED_KEY, owner.getUUID().toString());
            if (health > 0.0 && mob.getAttribute(Attributes.MAX_HEALTH) != null) {
                mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
                // Health is set after raising the maximum so the mob starts at full health under
                // the new cap.
                mob.setHealth((float) health);
            }
            if (damage > 0.0 && mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
                mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(damage);
            }
            return mob;
        }
        return null;
    }

    private static @Nullable Entity spawn(ServerPlayer owner, ServerLevel level, EntityType<?> type, Vec3 at, float yaw,
            int scene, @Nullable String tag) {
        Entity entity = type.create(level, EntitySpawnReason.EVENT);
        if (entity == null) {
            return null;
        }
        entity.snapTo(at.x, at.y, at.z, yaw, 0.0F);
        if (entity instanceof Mob mob) {
            try {
                // finalizeSpawn may change equipment or attributes, so it runs before the
                // overrides in scripted; a failure is swallowed and the mob spawns anyway.
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.EVENT,
                        null);
            } catch (RuntimeException ignored) {
                // spawn without finalizing
            }
        }
        // Re-placed after finalizing so the clearance check uses the entity's final size and pose.
        Vec3 spot = clear(level, at, entity);
        entity.snapTo(spot.x, spot.y, spot.z, yaw, 0.0F);
        if (entity instanceof LivingEntity living) {
            living.setYHeadRot(yaw);
            living.setYBodyRot(yaw);
        }
        tag(entity, owner, scene);
        if (tag != null) {
            entity.addTag(tag);
        }
        // Tags and data are written before adding, so the join handler sees them when it checks
        // the scene.
        return level.addFreshEntity(entity) ? entity : null;
    }

    /**
     * A dry spot near {@code at} where the entity fits, up to eight blocks above the surface; the surface
     * itself when none fits.
     */
    static Vec3 clear(ServerLevel level, Vec3 at, Entity entity) {
        // The point is moved off water within 16 blocks before the height is taken again at the
        // new x and z.
        at = SiteGround.offWater(level, new Vec3(at.x, surface(level, at.x, at.z), at.z), 16);
        double ground = surface(level, at.x, at.z);
        // Tries the surface and up to eight blocks above it, nine heights in all.
        for (int up = 0; up <= 8; up++) {
            Vec3 foot = new Vec3(at.x, ground + up, at.z);
            AABB box = entity.getDimensions(entity.getPose()).makeBoundingBox(foot);
            if (level.noCollision(box) && !level.containsAnyLiquid(box)) {
                return foot;
            }
        }
        return new Vec3(at.x, ground, at.z);
    }

    public static boolean overworld(ServerLevel level) {
        return level.dimension() == Level.OVERWORLD;
    }
}
