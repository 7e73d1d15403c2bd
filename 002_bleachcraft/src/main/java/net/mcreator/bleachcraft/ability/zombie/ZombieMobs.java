package net.mcreator.bleachcraft.ability.zombie;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.network.ZombieStatePayload;
import net.mcreator.bleachcraft.story.npc.NpcLookCodec;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.ZombieNpcCopy;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Handles the mob side of the zombie roster - ordinary mobs and Story NPCs alike: taking them over,
 * capturing and respawning them, and steering NPC bodies after their master.
 *
 * Only a persistent "bc_zombie" marker is written onto each body; loot and XP of such bodies are
 * suppressed by that flag.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ZombieMobs implements ZombieConversion.Mobs {

    public static final ZombieMobs INSTANCE = new ZombieMobs();

    /** Bodies being spawned by the roster right now, so onJoin lets them in. */
    private static final Set<UUID> SPAWNING = ConcurrentHashMap.newKeySet();

    /** NPC bodies currently walking after their master. */
    private static final Set<UUID> FOLLOWING = ConcurrentHashMap.newKeySet();

    /** Tick interval of the follow steering. */
    static final int STEER_EVERY = 10;

    /** Distance past which a body teleports to its master rather than walk. */
    static final double TELEPORT_PAST = 32.0;

    // -- capture ------------------------------------------------------------

    @Override
    public boolean convert(ServerPlayer caster, LivingEntity victim) {
        // Only a Mob has the goal selectors takeOver rewrites, so players and other living
        // entities are refused with false.
        if (caster == null || victim == null || victim instanceof Player || !(victim instanceof Mob)) return false;
        takeOver(caster, victim, true);
        return true;
    }

    @Override // GREAT ZOMBIE
    public boolean rise(ServerPlayer caster, LivingEntity victim, DamageSource killing) {
        // A null caster or victim returns false without scheduling anything; otherwise the result
        // is whatever ZombieRisen.schedule reports.
        return caster != null && victim != null && ZombieRisen.schedule(caster, victim, killing);
    }

    // -- by kind ------------------------------------------------------------

    /** Leaving the roster drops the body from the follow set, hands it to storage and ends its puppet clip. */
    @Override
    public void onUnbound(LivingEntity zombie, ZombieRoster.Entry entry, ZombieRoster.EndReason reason) {
        // Dropping the follow flag means a later follow starts with no stale "was following"
        // state.
        FOLLOWING.remove(zombie.getUUID());
        ZombieStorage.INSTANCE.onBodyUnbound(zombie, reason);
        // An empty clip name and zero length end the puppet clip; a dead NPC is left as it is.
        if (zombie instanceof HumanNpcEntity npc && npc.isAlive()) npc.zombiePuppet("", 0, false);
    }

    /** An NPC is pointed home to the caster; any other mob has its targeting replaced and a follow goal
     *  put in, plus a melee goal if it can deal damage but has no attack goal of its own. */
    static void takeOver(ServerPlayer caster, LivingEntity body, boolean riseClip) {
        // NPCs keep their own goals: the duel is cleared, home becomes the caster's position, and
        // the rise clip plays only when riseClip is set.
        if (body instanceof HumanNpcEntity npc) {
            npc.duel(null);
            npc.setHome(caster.position());
            if (riseClip) npc.zombiePuppet(ZombieKitMath.RISE.name(), ZombieKitMath.RISE.length(), false);
            return;
        }
        if (body instanceof Mob mob) {
            mob.setTarget(null);
            // Without this the captured mob could despawn like an ordinary one.
            mob.setPersistenceRequired();
            // the mob's own target goals are all replaced by the zombie one
            mob.targetSelector.removeAllGoals(g -> true);
            mob.targetSelector.addGoal(1, new ZombieTargetGoal(mob));
            // Removing an earlier follow goal first keeps a repeated takeOver from stacking two of
            // them.
            mob.goalSelector.removeAllGoals(g -> g instanceof ZombieFollowMasterGoal);
            mob.goalSelector.addGoal(3, new ZombieFollowMasterGoal(mob));
            // Priority 2 ranks the added melee goal ahead of the follow goal at 3, since a lower
            // number wins in the goal selector.
            if (mob instanceof PathfinderMob withAi && mob.getAttribute(Attributes.ATTACK_DAMAGE) != null
                    && !attacks(mob)) {
                mob.goalSelector.addGoal(2, new MeleeAttackGoal(withAi, 1.2, true));
            }
        }
    }

    /** Whether the mob already has a melee or ranged attack goal. */
    private static boolean attacks(Mob mob) {
        // Only these four goal classes, or their subclasses, count as an attack goal.
        for (WrappedGoal g : mob.goalSelector.getAvailableGoals()) {
            Goal goal = g.getGoal();
            if (goal instanceof MeleeAttackGoal
                    || goal instanceof RangedAttackGoal
                    || goal instanceof RangedBowAttackGoal
                    || goal instanceof RangedCrossbowAttackGoal) {
                return true;
            }
        }
        return false;
    }

    // -- records and puppets ------------------------------------------------

    /** Saves the body without the keys that would place a stale body in the world. */
    @Nullable
    static CompoundTag capture(LivingEntity body) {
        try {
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, body.registryAccess());
            body.saveWithoutId(output);
            CompoundTag saved = output.buildResult();
            // Identity, placement, motion, timers, passengers and leash are stripped, with both
            // spellings of the fall and leash keys. Without the UUID key, a respawned body keeps
            // the UUID its new entity was created with.
            for (String key : List.of("UUID", "Pos", "Motion", "Rotation", "FallDistance", "fall_distance",
                    "Passengers", "HurtTime", "DeathTime", "Leash", "leash")) saved.remove(key);
            return saved;
        } catch (RuntimeException failure) {
            BleachcraftMod.LOGGER.warn("Zombie: could not capture {}: {}", body.getType(), failure.toString());
            // Null means no snapshot could be taken.
            return null;
        }
    }

    /**
     * Kind is always MOB, NPCs included. Face is the encoded NPC look, or the entity type id for
     * other mobs or when encoding throws. Each record gets a fresh random id.
     */
    static ZombieRecord recordOf(LivingEntity body, ZombieRoster.Origin origin, CompoundTag snapshot,
                                 float hp, float maxHp, int lifeLeft) {
        String type = EntityType.getKey(body.getType()).toString();
        String face = type;
        if (body instanceof HumanNpcEntity npc) {
            try {
                face = NpcLookCodec.encode(npc.definition().look());
            } catch (RuntimeException ignored) {
                face = type;
            }
        }
        return new ZombieRecord(UUID.randomUUID(), ZombieRecord.Kind.MOB, origin, type,
                body.getName().getString(), face, snapshot, null, hp, maxHp, lifeLeft, false);
    }

    /**
     * A player copy always spawns as story_human with an empty snapshot. Max HP is read from the
     * player now, while hp is passed in.
     */
    static ZombieRecord copyOf(ServerPlayer player, ZombieRoster.Origin origin, float hp, int lifeLeft) {
        String look = ZombieNpcCopy.lookOf(player);
        ZombieRecord.PlayerCopy copy = new ZombieRecord.PlayerCopy(player.getUUID(), look,
                ZombieNpcCopy.raceOf(player), ZombieNpcCopy.schriftOf(player),
                ZombieNpcCopy.artsOf(player), ZombieNpcCopy.modeUnlocked(player));
        return new ZombieRecord(UUID.randomUUID(), ZombieRecord.Kind.PLAYER_COPY, origin,
                "bleachcraft:story_human", player.getName().getString(), look,
                new CompoundTag(), copy, hp, player.getMaxHealth(), lifeLeft, copy.modeUnlocked());
    }

    /**
     * Returns null when the copy is missing, the type is unknown, the result is not a living
     * non-player, loading throws, or the level refuses the entity.
     */
    @Nullable
    static LivingEntity spawn(ServerLevel level, ZombieRecord record, Vec3 at, float yaw) {
        LivingEntity body;
        if (record.kind == ZombieRecord.Kind.PLAYER_COPY) {
            ZombieRecord.PlayerCopy copy = record.copy();
            if (copy == null) return null;
            body = ZombieNpcCopy.create(level, copy.look(), record.name(), copy.race(), copy.arts(),
                    record.maxHp(), record.hp);
        } else {
            Identifier id = Identifier.tryParse(record.entityType);
            Optional<EntityType<?>> type = id == null ? Optional.empty()
                    : BuiltInRegistries.ENTITY_TYPE.getOptional(id);
            if (type.isEmpty()) return null;
            Entity made = type.get().create(level, EntitySpawnReason.TRIGGERED);
            // A created entity of the wrong kind is discarded so it does not linger unadded.
            if (!(made instanceof LivingEntity living) || made instanceof Player) {
                if (made != null) made.discard();
                return null;
            }
            try {
                living.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), record.snapshot()));
            } catch (RuntimeException failure) {
                BleachcraftMod.LOGGER.warn("Zombie: could not load a stored {}: {}", record.entityType, failure.toString());
                return null;
            }
            // Clamped to [1, max]; for example, stored 0 becomes 1, and stored 50 with max 20
            // becomes 20.
            living.setHealth(Math.max(1.0F, Math.min(living.getMaxHealth(), record.hp)));
            body = living;
        }
        if (body == null) return null;
        // The marker must be set before the body is added, because onJoin checks it.
        body.getPersistentData().putBoolean("bc_zombie", true);
        // Every player copy is flagged risen, as well as bodies whose origin is RISEN.
        if (record.origin == ZombieRoster.Origin.RISEN || record.kind == ZombieRecord.Kind.PLAYER_COPY) {
            body.getPersistentData().putBoolean("bc_zombie_risen", true);
        }
        body.setPos(at.x, at.y, at.z);
        body.setYRot(yaw);
        // The previous yaw is set too, so the first frame does not turn from a stale rotation.
        body.yRotO = yaw;
        body.setYHeadRot(yaw);
        body.setYBodyRot(yaw);
        body.setDeltaMovement(Vec3.ZERO);
        // A body loaded mid-death would otherwise start partway through its death animation.
        body.deathTime = 0;
        UUID id = body.getUUID();
        // The id must be present while addFreshEntity runs, since onJoin fires inside it. The
        // finally removes it even when adding fails or throws.
        SPAWNING.add(id);
        try {
            return level.addFreshEntity(body) ? body : null;
        } finally {
            SPAWNING.remove(id);
        }
    }

    // -- the roster meeting the world --------------------------------------

    /** A marked body that is neither on the roster nor being spawned by it is kept out of the world. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // HIGH priority cancels the join before normal-priority listeners see the entity.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity living)
                || living instanceof Player) return;
        if (!living.getPersistentData().getBooleanOr("bc_zombie", false)) return;
        // A marked body is let in only if it is on the roster or mid-spawn. A marked body saved in
        // a chunk after its entry ended is refused on reload.
        if (ZombieRoster.isZombie(living) || SPAWNING.contains(living.getUUID())) return;
        event.setCanceled(true);
    }

    /** A mob body that unloads or changes dimension is put into storage. */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity living)
                || living instanceof Player) return;
        ZombieRoster.Entry entry = ZombieRoster.entry(living);
        // Only roster entries with a MOB body are stored; everything else is ignored.
        if (entry == null || entry.body != ZombieRoster.Body.MOB) return;
        Entity.RemovalReason reason = living.getRemovalReason();
        // Deaths and discards fall through here; only unloads and dimension changes are stored.
        if (reason != Entity.RemovalReason.UNLOADED_TO_CHUNK
                && reason != Entity.RemovalReason.UNLOADED_WITH_PLAYER
                && reason != Entity.RemovalReason.CHANGED_DIMENSION) return;
        ZombieStorage.storeUnloaded(living, entry);
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (zombieBody(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onExperience(LivingExperienceDropEvent event) {
        if (zombieBody(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Server side only, never a player, and only bodies carrying the persistent marker.
     */
    private static boolean zombieBody(LivingEntity e) {
        return e != null && !(e instanceof Player) && !e.level().isClientSide()
                && e.getPersistentData().getBooleanOr("bc_zombie", false);
    }

    /** Sends a player who starts tracking a zombie its state. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        if (!(event.getTarget() instanceof LivingEntity zombie)) return;
        ZombieRoster.Entry e = ZombieRoster.entry(zombie);
        if (e == null) return;
        MinecraftServer server = viewer.level().getServer();
        // A master who is offline is sent as id -1.
        ServerPlayer master = server == null ? null : server.getPlayerList().getPlayer(e.masterId);
        PacketDistributor.sendToPlayer(viewer, new ZombieStatePayload(ZombieStatePayload.Scope.TRACKER,
            master == null ? -1 : master.getId(), 0, 0, zombie.level().getGameTime(),
            List.of(new ZombieStatePayload.Entry(zombie.getId(), true, zombie instanceof Player,
                e.mode(), e.lifeLeft()))));
    }

    /** Steers the NPC bodies of the roster after their masters. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // checked every tick so an emptied roster clears the follow set at once
        if (ZombieRoster.BOOK.isEmpty()) { if (!FOLLOWING.isEmpty()) FOLLOWING.clear(); return; }
        MinecraftServer server = event.getServer();
        // Steering runs on one tick in STEER_EVERY, for example ticks 0, 10 and 20.
        if (server.getTickCount() % STEER_EVERY != 0) return;
        for (ZombieRoster.Entry e : ZombieRoster.BOOK.all()) {
            if (e.body != ZombieRoster.Body.MOB) continue;
            // Only HumanNpcEntity bodies are steered here; other mobs rely on their follow goal.
            if (!(ZombieRoster.find(server, e) instanceof HumanNpcEntity npc)) continue;
            if (!npc.isAlive()) continue;
            steer(npc, server.getPlayerList().getPlayer(e.masterId));
        }
    }

    /** Fights a foe if it has or finds one; otherwise teleports to a far master, or follows or idles. */
    private static void steer(HumanNpcEntity npc, @Nullable ServerPlayer master) {
        // With the master offline or in another level, the body is left untouched and its home is
        // not moved.
        if (master == null || master.level() != npc.level()) return;
        npc.setHome(master.position());
        // while it holds a foe the body is not steered
        if (npc.target() != null) {
            FOLLOWING.remove(npc.getUUID());
            // Clears a running puppet clip so it does not override the fight.
            if (npc.actionName().startsWith("zombie_puppet")) npc.zombiePuppet("", 0, false);
            return;
        }
        LivingEntity foe = ZombieTargeting.target(npc);
        if (foe != null) {
            FOLLOWING.remove(npc.getUUID());
            if (npc.actionName().startsWith("zombie_puppet")) npc.zombiePuppet("", 0, false);
            npc.huntDown(foe);
            return;
        }
        double d = npc.distanceTo(master);
        if (d > TELEPORT_PAST) {
            // put down two blocks behind the master
            Vec3 back = master.position().add(master.getLookAngle().multiply(-2.0, 0.0, -2.0));
            npc.teleportTo(back.x, master.getY(), back.z);
            npc.getNavigation().stop();
            return;
        }
        boolean was = FOLLOWING.contains(npc.getUUID());
        // The previous follow state is passed along with the distance.
        boolean follow = ZombieTargeting.follow(d, was);
        if (follow) {
            FOLLOWING.add(npc.getUUID());
            npc.runTo(master, 1.3);
            puppet(npc, ZombieKitMath.PUPPET_WALK);
        } else {
            if (was) npc.getNavigation().stop(); // once, when a follow ends
            FOLLOWING.remove(npc.getUUID());
            puppet(npc, ZombieKitMath.PUPPET_IDLE);
        }
    }

    private static void puppet(HumanNpcEntity npc, ZombieKitMath.Clip clip) {
        String now = npc.actionName();
        if (now.equals(clip.name())) return; // already playing
        // A nonzero actionKind that is not a puppet clip means the NPC's own action wins.
        if (npc.actionKind() != 0 && !now.startsWith("zombie_puppet")) return; // an action of its own is running
        npc.zombiePuppet(clip.name(), clip.length(), true);
    }
}
