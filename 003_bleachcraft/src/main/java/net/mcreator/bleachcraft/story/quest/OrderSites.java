/*
 * Indexes the chunks of order sites that players are waiting on, queues a site's key once its
 * chunk is loaded and watched, and spawns that site's entities once per key. arm and onWatch fill
 * the pending queue, and runPending drains it through arrive. arrive calls spawn, which uses
 * safeSpot, adopt, mob and node to place entities, then reports any shortfall to every holder.
 * Each spawned entity carries an entity tag plus persistent data holding the order key, a role and
 * a deadline. onDeath, onKonso and onNodeClicked read that data to credit objectives, and stale
 * and clear read it to remove leftovers. All state lives in static collections shared by every
 * call, and reset empties them.
 */
package net.mcreator.bleachcraft.story.quest;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.HollowEncounterFactory;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Spawns and tracks the entities at an order's site: targets to kill, souls
 * to konso and nodes to click. A site spawns once one of its holders watches
 * the site chunk, and its entities are tagged so they can be credited and
 * cleaned up later.
 */
public final class OrderSites {
    /**
     * Entity tag that tag() adds and that every handler checks before trusting persistent data;
     * ROLE and UNTIL are the persistent-data keys for the role and the deadline, while the order
     * key itself is stored under the literal "bc_order_key".
     */
    static final String TAG = "bc_order";
    static final String ROLE = "bc_order_role";
    static final String UNTIL = "bc_order_until";
    /**
     * Persistent-data key on a click hitbox that holds its paired display's UUID as a string, so
     * removeNode can discard both.
     */
    static final String NODE_DISPLAY = "bc_order_display";

    /**
     * Role values: a target credits KILL when it dies, a soul reports a loss on death and credits
     * KONSO when konsoed, a node credits INTERACT when clicked, and a display is only the node's
     * visible part.
     */
    static final String ROLE_TARGET = "target";
    static final String ROLE_SOUL = "soul";
    static final String ROLE_NODE = "node";
    static final String ROLE_DISPLAY = "display";

    /** How long past its deadline a tagged entity lingers before it is stale. */
    static final long STALE_GRACE = 1_200L;
    /** Bounds of the scatter radius around a site. */
    static final double MIN_SPREAD = 3.0D;
    /**
     * spawn clamps the order's site radius into this range: a radius of 20 becomes 12, and a
     * radius of 1 becomes 3.
     */
    static final double MAX_SPREAD = 12.0D;

    /** An order site a player is waiting on. */
    record SiteRef(UUID player, String key, String dimension) {}

    /**
     * Packed chunk position to every site ref waiting there; CHUNKS_OF is the reverse index per
     * player, so disarm can remove just that player's refs.
     */
    private static final Long2ObjectOpenHashMap<List<SiteRef>> BY_CHUNK = new Long2ObjectOpenHashMap<>();
    private static final Map<UUID, List<Long>> CHUNKS_OF = new HashMap<>();
    /**
     * Insertion-ordered and free of duplicates, so a key queued by both arm and onWatch is
     * resolved only once per runPending.
     */
    private static final Set<String> PENDING = new LinkedHashSet<>();

    /** Site keys that have already spawned, so re-entry does not re-spawn. */
    private static final Set<String> SPAWNED = new java.util.HashSet<>();
    /** Keys of finished orders; their leftover entities are stale. */
    private static final Set<String> FINISHED = new java.util.HashSet<>();

    private OrderSites() {}

    /**
     * (Re)indexes the site chunk of every unspawned order this player holds.
     */
    static void arm(ServerPlayer player, QuestLog log) {
        // Clearing first makes repeated arm calls replace this player's index entries instead of
        // adding duplicates.
        disarm(player.getUUID());
        List<Long> chunks = new ArrayList<>();
        String here = player.level().dimension().identifier().toString();

        for (String id : log.active()) {
            QuestLog.Progress progress = log.get(id);
            if (progress == null || !progress.isOrder() || progress.spawned()) {
                continue;
            }
            // Another holder already triggered the spawn, so the key is queued directly; arrive
            // will then only notify this player and will not spawn again.
            if (SPAWNED.contains(progress.orderKey())) {
                PENDING.add(progress.orderKey());
                continue;
            }
            QuestDefinition quest = QuestRegistry.get(id);
            if (quest == null || quest.order() == null) {
                continue;
            }
            // An arithmetic shift turns a block coordinate into a chunk coordinate, flooring
            // negatives: 37 becomes 2, and -1 becomes -1.
            int cx = progress.siteX() >> 4;
            int cz = progress.siteZ() >> 4;
            long chunk = ChunkPos.pack(cx, cz);
            BY_CHUNK.computeIfAbsent(chunk, c -> new ArrayList<>())
                    .add(new SiteRef(player.getUUID(), progress.orderKey(), progress.siteDimension()));
            chunks.add(chunk);

            // The site chunk is already loaded and watched by this player.
            if (here.equals(progress.siteDimension())
                    && player.getChunkTrackingView().contains(cx, cz)
                    && player.level().hasChunk(cx, cz)) {
                PENDING.add(progress.orderKey());
            }
        }
        // Only non-empty lists are stored, so disarm's null check covers players with no indexed
        // sites.
        if (!chunks.isEmpty()) CHUNKS_OF.put(player.getUUID(), chunks);
    }

    /**
     * Removes this player's refs from every chunk they were indexed under, and deletes a chunk
     * entry once no refs remain, so other players' refs for the same chunk survive.
     */
    static void disarm(UUID player) {
        List<Long> chunks = CHUNKS_OF.remove(player);
        if (chunks == null) return;
        for (long chunk : chunks) {
            List<SiteRef> refs = BY_CHUNK.get(chunk);
            if (refs == null) continue;
            refs.removeIf(ref -> ref.player().equals(player));
            if (refs.isEmpty()) BY_CHUNK.remove(chunk);
        }
    }

    /** A player starts watching a chunk; queues any of their sites in it. */
    static void onWatch(ServerPlayer player, ChunkPos pos, ServerLevel level) {
        if (BY_CHUNK.isEmpty()) return;
        // Packed chunk coordinates are the same in every dimension, which is why each ref's
        // dimension is compared below.
        List<SiteRef> refs = BY_CHUNK.get(pos.pack());
        if (refs == null) return;
        String dimension = level.dimension().identifier().toString();
        for (SiteRef ref : refs) {
            if (ref.player().equals(player.getUUID()) && ref.dimension().equals(dimension)) {
                PENDING.add(ref.key());
            }
        }
    }

    static boolean hasPending() {
        return !PENDING.isEmpty();
    }

    /** Resolves the sites queued by {@link #arm} and {@link #onWatch}. */
    static void runPending(MinecraftServer server) {
        // The queue is copied and cleared before any arrive runs, so a key that arrive skips (no
        // holders, chunk not loaded) is dropped and comes back only through arm or onWatch.
        List<String> keys = List.copyOf(PENDING);
        PENDING.clear();
        for (String key : keys) arrive(server, key);
    }

    /**
     * Finds the quest and progress through the first accepted holder's log, spawns the site at
     * most once per key, then tells every holder it has arrived.
     */
    static void arrive(MinecraftServer server, String key) {
        List<ServerPlayer> holders = OrderService.acceptedHolders(server, key);
        if (holders.isEmpty()) return;
        ServerPlayer first = holders.getFirst();
        QuestLog log = QuestService.log(first);

        QuestDefinition quest = null;
        QuestLog.Progress progress = null;
        // The first active entry whose order key matches is used; entries with a different key are
        // skipped.
        for (String id : log.active()) {
            QuestLog.Progress candidate = log.get(id);
            if (candidate == null || !key.equals(candidate.orderKey())) continue;
            quest = QuestRegistry.get(id);
            progress = candidate;
            break;
        }
        if (quest == null || quest.order() == null || progress == null) return;

        // Stays empty when the site was already spawned, so holders arriving later are handed no
        // shortfall.
        Map<ObjectiveType, Integer> shortfall = new EnumMap<>(ObjectiveType.class);
        // The event only happens if the site chunk is loaded.
        // This keys on the site chunk, not on where the party happens to be.
        if (!SPAWNED.contains(key) && !progress.spawned()) {
            ServerLevel level = level(server, progress.siteDimension());
            if (level == null || !level.hasChunk(progress.siteX() >> 4, progress.siteZ() >> 4)) {
                return;
            }
            Map<QuestDefinition.Spawn.Role, Integer> made = spawn(level, quest, progress);
            // Marked even if nothing could be spawned, so later arrivals never retry the spawn.
            SPAWNED.add(key);

            // Whatever could not be spawned is credited to the holders up front.
            note(shortfall, ObjectiveType.KILL, QuestRules.orderNeed(quest, progress, ObjectiveType.KILL)
                    - made.getOrDefault(QuestDefinition.Spawn.Role.TARGET, 0));
            note(shortfall, ObjectiveType.KONSO, QuestRules.orderNeed(quest, progress, ObjectiveType.KONSO)
                    - made.getOrDefault(QuestDefinition.Spawn.Role.SOUL, 0));
            note(shortfall, ObjectiveType.INTERACT, QuestRules.orderNeed(quest, progress, ObjectiveType.INTERACT)
                    - made.getOrDefault(QuestDefinition.Spawn.Role.NODE, 0));
            if (!shortfall.isEmpty()) {
                BleachcraftMod.LOGGER.warn("Order {} ({}): could not make everything at its site, credited {}",
                        quest.id(), key, shortfall);
            }
        }

        for (ServerPlayer holder : holders) {
            // Only holders for whom orderArrived returns true get the site_near message.
            if (QuestService.orderArrived(holder, key, shortfall)) {
                holder.sendSystemMessage(Component.translatable(
                        OrderService.text(quest, "site_near"), Component.translatable(quest.title())), true);
            }
        }
        // Logged on every arrival that gets this far, including ones where the site had already
        // spawned.
        BleachcraftMod.LOGGER.info("Order {} ({}): the site's event began at {} {}",
                quest.id(), key, progress.siteX(), progress.siteZ());
    }

    /**
     * Only positive counts are kept, so an empty map means every role met its need.
     */
    private static void note(Map<ObjectiveType, Integer> shortfall, ObjectiveType type, int missing) {
        if (missing > 0) shortfall.put(type, missing);
    }

    /**
     * Returns null both for a malformed dimension id and for a valid id the server has no level
     * for.
     */
    static @Nullable ServerLevel level(MinecraftServer server, String dimension) {
        Identifier id = Identifier.tryParse(dimension);
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    // --- spawning -----------------------------------------------------------

    /** Spawns every group once. Returns how many actually came out, per role. */
    static Map<QuestDefinition.Spawn.Role, Integer> spawn(ServerLevel level, QuestDefinition quest,
                                                         QuestLog.Progress progress) {
        // Counts are kept per role, and a role appears only if at least one entity of it was
        // added.
        Map<QuestDefinition.Spawn.Role, Integer> made = new EnumMap<>(QuestDefinition.Spawn.Role.class);
        RandomSource random = level.getRandom();
        QuestDefinition.OrderSpec order = quest.order();
        // Clamped to the spread bounds; safeSpot later searches up to three times this distance.
        double spread = Math.max(MIN_SPREAD, Math.min(MAX_SPREAD, order.siteRadius()));
        String key = progress.orderKey();
        // The order deadline is written onto every spawned entity as UNTIL, which stale uses.
        long until = progress.deadline();
        for (QuestDefinition.Spawn spawn : order.spawns()) {
            String entity = spawn.entity();

            // A squad spawns as one group at a single spot.
            if (entity.equals("npc:shinigami_squad")) {
                Vec3 at = safeSpot(level, progress.siteX(), progress.siteZ(), spread, random);
                List<net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity> squad =
                        net.mcreator.bleachcraft.story.npc.human.RaceNpcs.spawnShinigamiSquad(
                                level, at, spawn.count(), random);
                for (net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity member
                        : squad == null ? List.<net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity>of() : squad) {
                    if (adopt(level, member, key, ROLE_TARGET, until)) {
                        made.merge(QuestDefinition.Spawn.Role.TARGET, 1, Integer::sum);
                    }
                }
                continue;
            }

            // Everything else is placed one by one: NPCs and nodes by name,
            // anything else as a mob.
            double poolRoll = random.nextDouble();
            for (int i = 0; i < spawn.count(); i++) {
                Vec3 at = safeSpot(level, progress.siteX(), progress.siteZ(), spread, random);
                // Random facing in the range 0 to 360 degrees, used by NPC spawns, node placement
                // and mobs.
                float yaw = random.nextFloat() * 360.0F;

                boolean ok;
                switch (entity) {
                    case "npc:plus", "npc:plus_child" -> {
                        // The suffix selects the child form, so "npc:plus_child" spawns a child
                        // and "npc:plus" an adult, both tagged as souls.
                        boolean child = entity.endsWith("child");
                        ok = adopt(level,
                                net.mcreator.bleachcraft.story.npc.human.RaceNpcs.spawnPlus(
                                        level, at, child, random.nextLong()),
                                key, ROLE_SOUL, until);
                    }
                    case "npc:shinigami_trainee" -> ok = adopt(level,
                            net.mcreator.bleachcraft.story.npc.human.RaceNpcs.spawnShinigami(
                                    level, net.mcreator.bleachcraft.story.npc.human.RaceNpcs.ShinigamiRank.TRAINEE,
                                    at, yaw, random.nextLong()),
                            key, ROLE_TARGET, until);
                    case "npc:shinigami_unseated" -> ok = adopt(level,
                            net.mcreator.bleachcraft.story.npc.human.RaceNpcs.spawnShinigami(
                                    level, net.mcreator.bleachcraft.story.npc.human.RaceNpcs.ShinigamiRank.UNSEATED,
                                    at, yaw, random.nextLong()),
                            key, ROLE_TARGET, until);
                    case "npc:shinigami_lieutenant" -> ok = adopt(level,
                            net.mcreator.bleachcraft.story.npc.human.RaceNpcs.spawnShinigami(
                                    level, net.mcreator.bleachcraft.story.npc.human.RaceNpcs.ShinigamiRank.LIEUTENANT,
                                    at, yaw, random.nextLong()),
                            key, ROLE_TARGET, until);
                    // Both node kinds share one builder; the item comes from the group and the
                    // order's faction picks the glow colour.
                    case "node:sample", "node:clue" -> ok = node(level, at, yaw,
                            spawn.item(), quest.order().faction(), key, until);
                    default -> {
                        // Hollow pool: one roll shared by the whole group.
                        String id = StarterHollows.resolve(entity, i, poolRoll);
                        ok = mob(level, quest, id, progress.siteX(), progress.siteZ(),
                                spread, random, yaw, key, until);
                    }
                }
                // The count goes under the group's declared role, not under the role tag that
                // adopt, node or mob wrote on the entity.
                if (ok) made.merge(spawn.role(), 1, Integer::sum);
            }
        }
        return made;
    }

    /** Body size used when none is given, and the limits of the spot search. */
    static final net.minecraft.world.entity.EntityDimensions PERSON =
            net.minecraft.world.entity.EntityDimensions.scalable(0.6F, 1.8F);
    static final int SPOT_TRIES = 24;
    static final int SPOT_CLIMB = 32;

    /** Person-sized bodies; use the sized overload for other mobs. */
    public static Vec3 safeSpot(ServerLevel level, int x, int z, double spread, RandomSource random) {
        return safeSpot(level, x, z, spread, random, PERSON);
    }

    /**
     * A stand spot (foot position) around the site where a body of the given
     * size fits on solid, dry ground.
     */
    public static Vec3 safeSpot(ServerLevel level, int x, int z, double spread, RandomSource random,
                                net.minecraft.world.entity.EntityDimensions size) {
        for (int attempt = 0; attempt < SPOT_TRIES; attempt++) {
            // Close first, then farther out.
            double reach = spread * (1.0D + 2.0D * attempt / (SPOT_TRIES - 1));
            // The offset is uniform in the range from minus reach to plus reach on each axis,
            // rounded to a whole block.
            int px = x + (int) Math.round((random.nextDouble() * 2.0D - 1.0D) * reach);
            int pz = z + (int) Math.round((random.nextDouble() * 2.0D - 1.0D) * reach);
            // Candidates in chunks that are not loaded are skipped instead of being read.
            if (!level.hasChunk(px >> 4, pz >> 4)) continue;

            int y = SiteGround.top(level, px, pz);
            net.minecraft.world.level.block.state.BlockState ground =
                    level.getBlockState(new BlockPos(px, y - 1, pz));
            // The block under the foot must be real footing: liquid, leaves and air all reject the
            // candidate.
            if (!ground.getFluidState().isEmpty() || ground.is(BlockTags.LEAVES) || ground.isAir()) {
                continue;
            }
            // Centred in the block column, with y as the foot height.
            Vec3 foot = new Vec3(px + 0.5D, y, pz + 0.5D);
            if (fits(level, size.makeBoundingBox(foot))) return foot;
        }
        // Fallback: climb straight up from the site until the body fits.
        int y = SiteGround.top(level, x, z);
        for (int up = 1; up <= SPOT_CLIMB; up++) {
            Vec3 foot = new Vec3(x + 0.5D, y + up, z + 0.5D);
            if (fits(level, size.makeBoundingBox(foot))) return foot;
        }
        // If nothing fitted, the ground spot is returned anyway, so callers always get a position.
        return new Vec3(x + 0.5D, y, z + 0.5D);
    }

    /** Whether the box lies in loaded chunks, collides with nothing and holds no liquid. */
    static boolean fits(ServerLevel level, AABB box) {
        // All three checks must pass: the box's chunk range is loaded, no block or entity collides
        // with it, and it holds no liquid.
        return level.hasChunksAt(net.minecraft.util.Mth.floor(box.minX),
                        net.minecraft.util.Mth.floor(box.minZ),
                        net.minecraft.util.Mth.floor(box.maxX),
                        net.minecraft.util.Mth.floor(box.maxZ))
                && level.noCollision(box)
                && !level.containsAnyLiquid(box);
    }

    /**
     * Adds a prebuilt entity (an NPC factory result) as an order soul or target.
     * Returns whether anything was actually added.
     */
    private static boolean adopt(ServerLevel level, @Nullable net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc, String key, String role, long until) {
        // A null factory result adds nothing and is not counted.
        if (npc == null) return false;
        // Tagged before it is added, so the entity enters the level already carrying its order
        // data.
        tag(npc, key, role, until);
        // If the factory already put the entity into the level, finding it counts as success and
        // it is not added a second time.
        return level.getEntity(npc.getUUID()) != null || level.addFreshEntity(npc);
    }

    private static boolean mob(ServerLevel level, QuestDefinition quest, String id, int x, int z,
                               double spread, RandomSource random, float yaw, String key, long until) {
        // An unknown or unparsable id is logged and not counted.
        Entity entity = create(level, id);
        if (entity == null) {
            BleachcraftMod.LOGGER.warn("Order {}: cannot spawn '{}'", quest.id(), id);
            return false;
        }
        // Placed on the ground at the site first, so spawn setup sees the site;
        // the final spot is chosen afterwards for the mob's actual size.
        entity.snapTo(x + 0.5D, SiteGround.top(level, x, z), z + 0.5D, yaw, 0.0F);
        tag(entity, key, ROLE_TARGET, until);
        // Only Mob entities get spawn setup, and exceptions from it are swallowed so the mob is
        // still placed.
        if (entity instanceof Mob mob) {
            try {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                        EntitySpawnReason.EVENT, null);
            } catch (RuntimeException ignored) {
                // Setup failures are ignored; the mob still spawns.
            }
        }
        // The spot search is repeated with the mob's real size, so a body larger than a person
        // gets a box that fits it.
        Vec3 at = safeSpot(level, x, z, spread, random, entity.getDimensions(entity.getPose()));
        entity.snapTo(at.x, at.y, at.z, yaw, 0.0F);
        // Success is whatever addFreshEntity reports.
        return level.addFreshEntity(entity);
    }

    /** Creates a mob for an order, including procedural hollow ids. */
    public static @Nullable Entity create(ServerLevel level, String id) {
        // The text after the prefix is split on "/": the first part names the tier and the
        // optional second part names the variant; unknown names or an empty tier make valueOf
        // throw, which yields null.
        if (id.startsWith("hollow:")) {
            // hollow:<tier>[/<variant>], the variant defaulting to gillian.
            String[] parts = id.substring("hollow:".length()).split("/");
            try {
                ProceduralHollowEntity.HollowTier tier =
                        ProceduralHollowEntity.HollowTier.valueOf(parts[0].toUpperCase(Locale.ROOT));
                ProceduralHollowEntity.HollowVariant variant = ProceduralHollowEntity.HollowVariant.valueOf(
                        (parts.length > 1 ? parts[1] : "gillian").toUpperCase(Locale.ROOT));
                return HollowEncounterFactory.create(level, tier, variant);
            } catch (RuntimeException bad) {
                return null;
            }
        }

        // Any other id must be a registered entity type, otherwise null; create itself may still
        // return null.
        Identifier key = Identifier.tryParse(id);
        if (key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(key);
        return type == null ? null : type.create(level, EntitySpawnReason.EVENT);
    }

    /**
     * Writes the key, the role and the deadline, and marks mobs as persistence-required so they do
     * not despawn by the usual rules before the order's cleanup.
     */
    static void tag(Entity entity, String key, String role, long until) {
        entity.getPersistentData().putString("bc_order_key", key);
        entity.getPersistentData().putString(ROLE, role);
        entity.getPersistentData().putLong(UNTIL, until);
        entity.addTag(TAG);
        if (entity instanceof Mob mob) mob.setPersistenceRequired();
    }

    // --- the click node -----------------------------------------------------

    /**
     * A dropped sample with a visible marker you have to walk up to and click.
     * An ItemDisplay for the look and an Interaction as the reachable hitbox.
     */
    private static boolean node(ServerLevel level, Vec3 at, float yaw, String itemId,
                                FactionIdentity.Faction faction, String key, long until) {
        // An item id that does not resolve falls back to an amethyst shard.
        net.minecraft.world.item.Item item = net.mcreator.bleachcraft.story.quest.QuestService.itemOf(itemId);
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item == null ? net.minecraft.world.item.Items.AMETHYST_SHARD : item);

        try {
            // Item stacks need registry access to encode.
            net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> ops = level.registryAccess()
                    .createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);

            // Display settings: the ground item transform, vertical billboarding, full brightness
            // and a uniform 1.6 scale.
            net.minecraft.nbt.CompoundTag look = new net.minecraft.nbt.CompoundTag();
            look.put("item", net.minecraft.world.item.ItemStack.CODEC.encodeStart(ops, stack).getOrThrow());
            look.putString("item_display", "ground");
            look.putString("billboard", "vertical");
            look.put("brightness", net.minecraft.util.Brightness.CODEC.encodeStart(
                    net.minecraft.nbt.NbtOps.INSTANCE, net.minecraft.util.Brightness.FULL_BRIGHT).getOrThrow());
            look.put("transformation", com.mojang.math.Transformation.CODEC.encodeStart(
                    net.minecraft.nbt.NbtOps.INSTANCE, new com.mojang.math.Transformation(
                            new org.joml.Vector3f(0.0F, 0.0F, 0.0F), new org.joml.Quaternionf(),
                            new org.joml.Vector3f(1.6F, 1.6F, 1.6F), new org.joml.Quaternionf())).getOrThrow());
            // Glow colour by faction.
            look.putInt("glow_color_override", faction == FactionIdentity.Faction.QUINCY ? 0x40B6F4 : 0x9CF0FF);

            // The display is raised 0.55 above the foot so it shows inside the clickable box.
            Entity display = EntityType.loadEntityRecursive(EntityTypes.ITEM_DISPLAY, look, level,
                    EntitySpawnReason.EVENT, e -> { e.snapTo(at.x, at.y + 0.55D, at.z, yaw, 0.0F); return e; });

            // The clickable box is 0.9 wide and 1.2 tall, set at the foot spot.
            net.minecraft.nbt.CompoundTag box = new net.minecraft.nbt.CompoundTag();
            box.putFloat("width", 0.9F);
            box.putFloat("height", 1.2F);
            box.putBoolean("response", true);
            Entity click = EntityType.loadEntityRecursive(EntityTypes.INTERACTION, box, level,
                    EntitySpawnReason.EVENT, e -> { e.snapTo(at.x, at.y, at.z, yaw, 0.0F); return e; });

            // If either part failed to load, neither one is added to the level.
            if (display == null || click == null) return false;
            display.setGlowingTag(true);
            tag(display, key, ROLE_DISPLAY, until);
            tag(click, key, ROLE_NODE, until);
            // Links the hitbox to its display so removeNode can discard both together.
            click.getPersistentData().putString(NODE_DISPLAY, display.getUUID().toString());
            level.addFreshEntity(display);
            // Success depends only on adding the hitbox; the display's add result is not checked.
            return level.addFreshEntity(click);
        } catch (RuntimeException failed) {
            BleachcraftMod.LOGGER.warn("Order {}: cannot place a node of '{}'", key, itemId, failed);
            return false;
        }
    }

    // --- events -------------------------------------------------------------

    static void onDeath(LivingEntity victim) {
        if (!(victim.level() instanceof ServerLevel level)) return;
        String key = victim.getPersistentData().getStringOr("bc_order_key", "");
        if (key.isEmpty()) return;
        // A tagged entity without a stored role is treated as a target.
        String role = victim.getPersistentData().getStringOr(ROLE, ROLE_TARGET);

        // A soul's death reports the loss and gives no kill credit.
        if (role.equals(ROLE_SOUL)) {
            OrderService.soulLost(level.getServer(), key);
            return;
        }
        // Node and display roles give no credit when they die.
        if (!role.equals(ROLE_TARGET)) return;
        credit(level, victim, key, ObjectiveType.KILL);
    }

    static void onKonso(net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity soul) {
        if (!(soul.level() instanceof ServerLevel level)) return;
        if (!soul.entityTags().contains(TAG)) return;
        String key = soul.getPersistentData().getStringOr("bc_order_key", "");
        if (key.isEmpty() || !ROLE_SOUL.equals(soul.getPersistentData().getStringOr(ROLE, ""))) return;
        // Untagging before crediting removes the key, so if this soul dies later, onDeath returns
        // early and does not also report a soul loss.
        untag(soul);
        credit(level, soul, key, ObjectiveType.KONSO);
    }

    /** Collects an order node when its hitbox is clicked. Returns whether it was one. */
    static boolean onNodeClicked(ServerPlayer player, Entity target) {
        // The isRemoved check keeps a second click on an already collected node from crediting
        // again.
        if (!(target instanceof Interaction) || target.isRemoved()) return false;
        if (!target.entityTags().contains(TAG)) return false;
        if (!(target.level() instanceof ServerLevel level)) return false;
        String key = target.getPersistentData().getStringOr("bc_order_key", "");
        if (key.isEmpty() || !ROLE_NODE.equals(target.getPersistentData().getStringOr(ROLE, ""))) {
            return false;
        }
        // Removed before crediting; the effects below still use the hitbox's last position.
        removeNode(level, target);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                target.getX(), target.getY() + 0.6D, target.getZ(), 14, 0.25D, 0.35D, 0.25D, 0.03D);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.2F);
        credit(level, target, key, ObjectiveType.INTERACT);
        return true;
    }

    private static void removeNode(ServerLevel level, Entity click) {
        try {
            // A missing or malformed id makes fromString throw IllegalArgumentException, which is
            // caught, and the hitbox is discarded either way.
            Entity display = level.getEntity(UUID.fromString(
                    click.getPersistentData().getStringOr(NODE_DISPLAY, "")));
            if (display != null) display.discard();
        } catch (IllegalArgumentException ignored) {
            // No valid display id was stored.
        }
        click.discard();
    }

    /**
     * Credits the objective to every player within 128 blocks of the entity.
     */
    private static void credit(ServerLevel level, Entity at, String key, ObjectiveType type) {
        // Every player in the level within 128 blocks is tried, holder or not; creditOrder decides
        // whether each one counts.
        boolean credited = false;
        // Iterates a copy of the player list rather than the live one.
        for (ServerPlayer player : List.copyOf(level.players())) {
            if (player.distanceTo(at) > 128.0D) continue;
            credited |= QuestService.creditOrder(player, key, type);
        }
        // A kill with nobody credited nearby still counts for every holder.
        if (!credited && type == ObjectiveType.KILL) {
            // Only kills fall back to the holders; KONSO and INTERACT credit nobody unless a
            // player is nearby.
            for (ServerPlayer holder : OrderService.acceptedHolders(level.getServer(), key)) {
                QuestService.creditOrder(holder, key, type);
            }
        }
    }

    /**
     * Clears both the tag and the persistent data, so stale, onDeath and the click handlers no
     * longer treat the entity as part of an order.
     */
    private static void untag(Entity entity) {
        entity.removeTag(TAG);
        entity.getPersistentData().remove("bc_order_key");
        entity.getPersistentData().remove(ROLE);
        entity.getPersistentData().remove(UNTIL);
    }

    // --- cleanup ------------------------------------------------------------

    /**
     * Soft despawn: a tagged entity is stale once its order is finished or has
     * no key, or once {@link #STALE_GRACE} ticks have passed after its deadline.
     */
    static boolean stale(Entity entity, Level level) {
        // Untagged entities are never stale.
        if (!(entity.entityTags().contains(TAG))) return false;
        String key = entity.getPersistentData().getStringOr("bc_order_key", "");
        if (key.isEmpty() || FINISHED.contains(key)) return true;
        // A missing UNTIL reads as 0, which turns the deadline check off; with until 10000, the
        // entity turns stale at game time 11201.
        long until = entity.getPersistentData().getLongOr(UNTIL, 0L);
        return until > 0L && level.getGameTime() > until + STALE_GRACE;
    }

    /** Removes whatever is still standing at the order's site. */
    static void clear(MinecraftServer server, QuestLog.Progress progress, boolean finished) {
        // A progress with an empty order key has nothing indexed or spawned, so it is ignored.
        String key = progress.orderKey();
        if (key.isEmpty()) return;
        // Dropping the key from SPAWNED lets an unfinished order spawn again if it is armed again
        // later.
        SPAWNED.remove(key);
        PENDING.remove(key);
        // Finished keys make any leftover tagged entities outside the sweep box stale.
        if (finished) FINISHED.add(key);

        ServerLevel level = level(server, progress.siteDimension());
        if (level == null) return;
        // Sweep a wide box around the site.
        BlockPos at = new BlockPos(progress.siteX(), level.getSeaLevel(), progress.siteZ());
        for (Entity entity : level.getEntities((Entity) null,
                new AABB(at).inflate(96.0D, 320.0D, 96.0D),
                e -> e.entityTags().contains(TAG)
                        && key.equals(e.getPersistentData().getStringOr("bc_order_key", "")))) {
            entity.discard();
        }
    }

    /**
     * Drops only the chunk index for this player; the spawned and finished key sets are left as
     * they are.
     */
    static void forget(UUID player) {
        disarm(player);
    }

    /**
     * Empties all five static collections at once.
     */
    static void reset() {
        BY_CHUNK.clear();
        CHUNKS_OF.clear();
        PENDING.clear();
        SPAWNED.clear();
        FINISHED.clear();
    }
}
