/*
 * Provides a mob that stands in for a living owner in one of three modes chosen at spawn: a
 * fighting companion, an invisible scripted body for a cutscene, or a bomb that runs at a target,
 * leaps onto a latch point and keeps applying hard crowd control. Every spawn method goes through
 * create, which binds the owner, sets the mode, copies the owner's stats, adds the entity to the
 * level and records it in a static owner-to-clones map that remove later prunes. Each server tick
 * discards the clone once its owner is unloaded, in another level or dead. Combat clones then run
 * a loop of target picking, queued casts, melee runs with retreats and flash steps, while tickBomb
 * positions bombs by hand. Casting goes through a nested helper that finds its server methods by
 * reflection and casts nothing when they are absent.
 */
package net.mcreator.bleachcraft.entity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.ability.visionary.VisionaryLimitlessServer;
import net.mcreator.bleachcraft.ability.visionary.VisionaryTimelines;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.movement.AirWalkHandler;
import net.mcreator.bleachcraft.movement.HirenkyakuVfx;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.FlashstepBlitzPayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Clone of a Visionary user: a fighting companion (COMBAT), an invisible cutscene body
 * (CUTSCENE) or a bomb that runs at a target and latches onto it (BOMB).
 */
public class VisionaryCloneEntity extends PathfinderMob {
    /**
     * Stored as an ordinal in the synched MODE value, so reordering the constants changes what
     * that integer means on both sides; mode() clamps ordinals outside the range.
     */
    public enum Mode { CUTSCENE, COMBAT, BOMB }
    /**
     * Bombs only advance RUN, then LEAP, then CLING; the state lives in a plain field, so it
     * exists on the server only.
     */
    private enum BombState { RUN, LEAP, CLING }

    // --- combat tuning -------------------------------------------------------------
    public static final double TARGET_RANGE = 18.0;
    /**
     * Durations in this block are in ticks compared against level game time, and distances are in
     * blocks; a melee swing sets the next allowed swing MELEE_COOLDOWN ticks later.
     */
    public static final int MELEE_COOLDOWN = 24;
    /**
     * Minimum gap after any swing or cast before the next action, and also the wind-up between
     * queuing a move and casting it.
     */
    public static final int ACTION_DELAY = 12;
    /**
     * After a cast attempt the next cast is due CAST_EVERY ticks later when the cast reports it
     * fired, or CAST_RETRY ticks later when it did not; FIRST_CAST delays the first one after
     * enterCombat.
     */
    public static final int CAST_EVERY = 80;
    public static final int FIRST_CAST = 40;
    public static final int CAST_RETRY = 30;
    /**
     * Casts are only queued within CAST_RANGE of the target; MELEE_REACH is widened by half the
     * target's width, so a target 0.6 wide is hit from 2.9 blocks.
     */
    public static final double CAST_RANGE = 16.0;
    public static final double MELEE_REACH = 2.6;
    public static final double FOLLOW_DISTANCE = 4.0;
    /**
     * Farther than TELEPORT_DISTANCE from the owner the clone teleports beside it; farther than
     * LEASH_DISTANCE it drops its target and heads back.
     */
    public static final double TELEPORT_DISTANCE = 24.0;
    public static final double LEASH_DISTANCE = 14.0;
    /**
     * With no target the clone flash steps toward the owner only beyond SHUNPO_FOLLOW_DISTANCE;
     * toward a target only beyond SHUNPO_ENGAGE_DISTANCE.
     */
    public static final double SHUNPO_FOLLOW_DISTANCE = 9.0;
    public static final double SHUNPO_ENGAGE_DISTANCE = 4.5;
    /**
     * Flash step cooldowns: the normal one and a shorter one after a retreat step;
     * SHUNPO_HIDDEN_TICKS is how long the synched hidden window lasts after each step.
     */
    public static final int SHUNPO_COOLDOWN = 30;
    public static final int RETREAT_SHUNPO_COOLDOWN = 12;
    public static final int SHUNPO_HIDDEN_TICKS = 3;
    /**
     * A melee run lands HITS_PER_RUN swings, waits RETREAT_AFTER_HIT ticks, then pauses for
     * RETREAT_TICKS_MIN plus a random 0 to 17 ticks, so 22 to 39 ticks in all.
     */
    public static final int HITS_PER_RUN = 2;
    public static final int RETREAT_AFTER_HIT = 6;
    public static final int RETREAT_TICKS_MIN = 22;
    public static final int RETREAT_TICKS_SPREAD = 18;
    public static final double RETREAT_DISTANCE = 7.0;
    /**
     * Speed modifier passed to the navigator when chasing a target on the ground.
     */
    public static final double RUN_NAV = 1.4;
    /**
     * Window in ticks in which a recorded attacker or victim still counts for pickTarget, measured
     * against the tickCount of the entity that recorded it.
     */
    public static final int ATTACKER_MEMORY = 200;

    /** Moves cast in turn by a combat clone. */
    public static final char[] ROTATION = { 'X', 'G', 'R', 'C', 'Z' };

    // --- durable body --------------------------------------------------------------
    /** Share of an NPC owner's max health. */
    public static final double NPC_HEALTH_SHARE = 0.30;

    /** Share of an NPC owner's attack damage. */
    public static final double NPC_ATTACK_SHARE = 0.5;

    // --- slave bombs ---------------------------------------------------------------
    public static final double BOMB_SPEED = 0.86;
    /**
     * A running bomb moves BOMB_SPEED blocks per tick, starts its leap from BOMB_LEAP_DISTANCE off
     * the target's feet, and takes BOMB_LEAP_TICKS ticks to land on the grip.
     */
    public static final double BOMB_LEAP_DISTANCE = 2.2;
    public static final int BOMB_LEAP_TICKS = 5;

    /**
     * Value passed to CombatControlService.applyHardCc each time a clinging bomb reapplies crowd
     * control, which happens every 4 ticks.
     */
    public static final int BOMB_CC = 8;
    /**
     * A bomb is discarded once more than BOMB_LIFE_CAP ticks have passed since it spawned; the
     * rush and attach clips are also sent with this length.
     */
    public static final int BOMB_LIFE_CAP = 280;

    /** Latch offsets around the target, rotated with its body yaw. */
    private static final double[][] LATCH = {
        { 0.0, 0.10, 0.55 }, { 0.0, 0.15, -0.55 }, { 0.55, 0.05, 0.0 }, { -0.55, 0.10, 0.0 },
        { 0.40, 0.50, 0.40 }, { -0.40, 0.45, -0.40 }, { 0.40, 0.40, -0.40 }, { -0.40, 0.50, 0.40 },
    };

    // --- animation clip ids ----------------------------------------------------------
    public static final String CLIP_RUSH = "visionary_clone_rush";
    /**
     * Clip ids sent to clients through BleachNetwork: the rush clip plays while running, latch
     * during the leap, attach while clinging, and summon on combat spawn and on recall.
     */
    public static final String CLIP_LATCH = "visionary_clone_latch";
    public static final String CLIP_ATTACH = "visionary_clone_attach";
    public static final String CLIP_SUMMON = "visionary_clone_summon";
    public static final String CLIP_CUTSCENE = "visionary_limitless_clone";

    // --- synched data ---------------------------------------------------------------
    private static final EntityDataAccessor<Integer> OWNER_ID = SynchedEntityData.defineId(VisionaryCloneEntity.class, EntityDataSerializers.INT);

    /**
     * The owner's UUID as text, so clients, which never receive the server-only ownerId field, can
     * still check ownership through isOwnedBy.
     */
    private static final EntityDataAccessor<String> OWNER_UUID = SynchedEntityData.defineId(VisionaryCloneEntity.class, EntityDataSerializers.STRING);

    /**
     * Mode ordinal; it reads as COMBAT until setMode runs in create.
     */
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(VisionaryCloneEntity.class, EntityDataSerializers.INT);

    /**
     * Ticks at which a cutscene body appears and turns solid; only spawnCutscene writes them and
     * this class only exposes them through the accessors.
     */
    private static final EntityDataAccessor<Long> APPEAR_TICK = SynchedEntityData.defineId(VisionaryCloneEntity.class, EntityDataSerializers.LONG);

    private static final EntityDataAccessor<Long> SOLID_TICK = SynchedEntityData.defineId(VisionaryCloneEntity.class, EntityDataSerializers.LONG);

    /**
     * Latch slot, stored already wrapped by spawnBomb; -1 means unset, and grip wraps it again
     * with floorMod, so -1 would map to the last of the eight slots.
     */
    private static final EntityDataAccessor<Integer> BOMB_INDEX = SynchedEntityData.defineId(VisionaryCloneEntity.class, EntityDataSerializers.INT);

    /**
     * Network id of the current combat target or bomb target, -1 when there is none, so clients
     * can resolve it without the server UUID.
     */
    private static final EntityDataAccessor<Integer> TARGET_ID = SynchedEntityData.defineId(VisionaryCloneEntity.class, EntityDataSerializers.INT);

    /**
     * Game tick until which the clone counts as hidden after a flash step, set to the step tick
     * plus SHUNPO_HIDDEN_TICKS.
     */
    private static final EntityDataAccessor<Long> HIDDEN_UNTIL = SynchedEntityData.defineId(VisionaryCloneEntity.class, EntityDataSerializers.LONG);

    /**
     * Live clones per owner UUID, held in concurrent sets; create adds entries, remove takes them
     * out, and owned also filters removed entities out of each copy it returns.
     */
    private static final Map<UUID, Set<VisionaryCloneEntity>> OWNED = new ConcurrentHashMap<>();

    // --- combat state ----------------------------------------------------------------
    private @Nullable UUID ownerId;
    /**
     * Game tick at which the next melee swing is allowed.
     */
    private long nextMelee;

    /**
     * Game tick at which the next cast may be queued.
     */
    private long nextCast;

    /**
     * nextRepath throttles navigation requests, actionReadyAt enforces ACTION_DELAY after any
     * swing or cast, and castAt is the tick a queued move fires, with Long.MIN_VALUE meaning none
     * is pending.
     */
    private long nextRepath, actionReadyAt, castAt = Long.MIN_VALUE;

    // Air walking: while the owner walks on air the clone holds the owner's y plane and
    // steers directly instead of pathfinding.
    private boolean air;
    /**
     * Target height of the air plane, taken from the owner in updateAir and from the target while
     * engaged.
     */
    private double plane;
    /**
     * Tick of the last footstep effect; Long.MIN_VALUE means the next qualifying tick only starts
     * the timer.
     */
    private long stepAt = Long.MIN_VALUE;
    /**
     * Side the next footstep effect is offset to; it flips after each emitted step.
     */
    private boolean rightFoot;

    /**
     * Horizontal speeds in blocks per tick for steering in the air; steer turns sprinting on only
     * at RUN_SPEED or more.
     */
    private static final double WALK_SPEED = 0.22;
    private static final double RUN_SPEED = 0.34;

    /** Vertical speed cap when pulling toward the plane. */
    private static final double AIR_CLIMB = 0.30;

    /** Move queued from the cast rotation, 0 when none. */
    private char pendingMove;

    // A melee run: a few hits, then a shunpo away and a short pause before engaging again.
    private enum RunPhase { ENGAGE, RETREAT }
    /**
     * Switches to RETREAT in retreat and back to ENGAGE when phaseUntil passes or the target
     * changes.
     */
    private RunPhase runPhase = RunPhase.ENGAGE;
    /**
     * Swings left in the current run; every new run resets it to HITS_PER_RUN.
     */
    private int hitsLeft = HITS_PER_RUN;
    /**
     * phaseUntil ends the retreat pause, retreatAt is when the retreat step may fire after the
     * last hit, and nextShunpo is the flash step cooldown.
     */
    private long phaseUntil, retreatAt, nextShunpo;

    /**
     * Index into ROTATION for the next queued move, advanced after every cast attempt whether or
     * not it fired.
     */
    private int rotationIndex;
    /**
     * UUID of the current combat target, compared each AI step to detect a change of target.
     */
    private @Nullable UUID targetId;

    // --- slave bomb state -------------------------------------------------------------
    private BombState bombState = BombState.RUN;
    /**
     * bombStart is the spawn tick used for the life cap, leapStart the tick the leap began, and
     * nextCc the next tick crowd control is reapplied.
     */
    private long bombStart, leapStart, nextCc;
    /**
     * Position where the leap began, the start of the arc.
     */
    private @Nullable Vec3 leapFrom;
    /**
     * Resolved through the level each tick; when the entity cannot be found the bomb is discarded.
     */
    private @Nullable UUID bombTargetId;

    /**
     * No experience, no loot pickup, and marked persistent so natural despawning leaves it alone;
     * owner and mode are set afterwards by create.
     */
    public VisionaryCloneEntity(EntityType<? extends VisionaryCloneEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setCanPickUpLoot(false);
        this.setPersistenceRequired();
    }

    /**
     * Base values only: health, attack, armor and armor toughness are overwritten per owner by
     * copyOwnerStats.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults: -1 for unset ids and indexes, COMBAT as the mode, and zero for all ticks.
        builder.define(OWNER_ID, -1);
        builder.define(OWNER_UUID, "");
        builder.define(MODE, Mode.COMBAT.ordinal());
        builder.define(APPEAR_TICK, 0L);
        builder.define(SOLID_TICK, 0L);
        builder.define(BOMB_INDEX, -1);
        builder.define(TARGET_ID, -1);
        builder.define(HIDDEN_UNTIL, 0L);
    }

    @Override
    protected void registerGoals() {
        // Movement and attacks are driven by customServerAiStep; only swimming is a goal.
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    // --- spawning -----------------------------------------------------------------------

    /** A fighting clone for the owner. Null when it cannot be spawned. */
    public static @Nullable VisionaryCloneEntity spawnCombat(LivingEntity owner, Vec3 position) {
        // Null for a missing owner, an owner on the client, or when create fails.
        if (owner == null || !(owner.level() instanceof ServerLevel level)) return null;
        VisionaryCloneEntity clone = create(level, owner, position, owner.getYRot(), Mode.COMBAT);
        if (clone == null) return null;
        // Timers are set from the current game time, and the summon clip plays for 16 ticks
        // without looping.
        clone.enterCombat(level.getGameTime());
        clone.clip(CLIP_SUMMON, 16, false);
        return clone;
    }

    /** An invisible cutscene body carrying the ticks at which it appears and turns solid. */
    public static @Nullable VisionaryCloneEntity spawnCutscene(LivingEntity owner, Vec3 position,
            float yaw, long appearTick, long solidTick) {
        // Null for a missing owner, an owner on the client, or when create fails.
        if (owner == null || !(owner.level() instanceof ServerLevel level)) return null;
        VisionaryCloneEntity clone = create(level, owner, position, yaw, Mode.CUTSCENE);
        if (clone == null) return null;
        // The two ticks are only stored for clients; the body stays invisible until reveal or
        // enterCombat makes it visible.
        clone.entityData.set(APPEAR_TICK, appearTick);
        clone.entityData.set(SOLID_TICK, solidTick);
        clone.setInvisible(true);
        return clone;
    }

    /** One bomb running at {@code target}; {@code index} picks its latch point in {@link #LATCH}. */
    public static @Nullable VisionaryCloneEntity spawnBomb(ServerLevel level, LivingEntity owner,
            Vec3 at, LivingEntity target, int index) {
        // The owner must share the bomb's level, since owner() only returns an owner in the
        // clone's own level and a bomb without one is discarded on its next tick.
        if (level == null || owner == null || owner.level() != level
                || target == null || at == null) return null;
        // The bomb starts out facing the target.
        float yaw = yawTo(at, target.position());
        VisionaryCloneEntity bomb = create(level, owner, at, yaw, Mode.BOMB);
        if (bomb == null) return null;
        // With eight latch slots, index 9 picks slot 1 and a negative index wraps from the end.
        bomb.entityData.set(BOMB_INDEX, Math.floorMod(index, LATCH.length));
        bomb.entityData.set(TARGET_ID, target.getId());
        // The UUID drives server lookups; the network id in TARGET_ID is for clients.
        bomb.bombTargetId = target.getUUID();
        bomb.bombStart = level.getGameTime();
        bomb.bombState = BombState.RUN;
        // The rush clip loops for the whole life cap and is replaced by the latch clip when the
        // leap starts.
        bomb.clip(CLIP_RUSH, BOMB_LIFE_CAP, true);
        return bomb;
    }

    /** Discards every bomb of the owner and returns where each one was. */
    public static List<Vec3> detonateBombs(LivingEntity owner) {
        // Positions are read from the bounding box center before discarding; clones of other modes
        // are left alone, and an owner without bombs gives an empty list.
        List<Vec3> at = new ArrayList<>();
        if (owner == null) return at;
        for (VisionaryCloneEntity bomb : owned(owner.getUUID())) {
            if (bomb.mode() != Mode.BOMB) continue;
            at.add(bomb.getBoundingBox().getCenter());
            // discard reaches remove, which prunes OWNED; owned handed back a copy, so this loop
            // is unaffected.
            bomb.discard();
        }
        return at;
    }

    public static List<VisionaryCloneEntity> bombs(LivingEntity owner) {
        List<VisionaryCloneEntity> out = new ArrayList<>();
        // Live bombs only; a null owner gives an empty list.
        if (owner != null) for (VisionaryCloneEntity c : owned(owner.getUUID())) if (c.mode() == Mode.BOMB && !c.isRemoved()) out.add(c);
        return out;
    }

    /**
     * Returns a copy without removed entities, or an immutable empty list for a null or unknown
     * owner, so callers may discard clones while iterating it.
     */
    public static List<VisionaryCloneEntity> owned(UUID owner) {
        Set<VisionaryCloneEntity> set = owner == null ? null : OWNED.get(owner);
        if (set == null) return List.of();
        List<VisionaryCloneEntity> out = new ArrayList<>(set);
        out.removeIf(Entity::isRemoved);
        return out;
    }

    public static void discardAll(UUID owner) {
        for (VisionaryCloneEntity clone : owned(owner)) clone.discard();
        // Each discard already prunes OWNED through remove; this drops the owner's entry in case
        // anything was left in it.
        if (owner != null) OWNED.remove(owner);
    }

    public static boolean isCloneOf(@Nullable Entity entity, @Nullable Entity owner) {
        // False for null or any entity that is not a clone.
        return entity instanceof VisionaryCloneEntity clone && clone.isOwnedBy(owner);
    }

    /**
     * Null when the entity type yields no instance or the level refuses to add it; only clones
     * that were added are registered in OWNED.
     */
    private static @Nullable VisionaryCloneEntity create(ServerLevel level, LivingEntity owner,
            Vec3 at, float yaw, Mode mode) {
        VisionaryCloneEntity clone = BleachEntities.VISIONARY_CLONE.get().create(
                level, EntitySpawnReason.MOB_SUMMONED);
        if (clone == null) return null;
        clone.bindOwner(owner);
        // For non-combat modes this turns off AI, gravity and physics before the entity enters the
        // level.
        clone.setMode(mode);
        clone.copyOwnerStats(owner);
        clone.snapTo(at.x, at.y, at.z, yaw, 0.0F);
        // Head and body yaw are matched to the spawn yaw along with the entity rotation.
        clone.setYHeadRot(yaw);
        clone.setYBodyRot(yaw);
        if (!level.addFreshEntity(clone)) return null;
        // The owner's set is created on first use as a concurrent set.
        OWNED.computeIfAbsent(owner.getUUID(), ignored -> Collections.newSetFromMap(
                new ConcurrentHashMap<>())).add(clone);
        return clone;
    }

    /**
     * ownerId is a plain field and never synched; clients rely on OWNER_ID and OWNER_UUID.
     */
    private void bindOwner(LivingEntity owner) {
        this.ownerId = owner.getUUID();
        this.entityData.set(OWNER_ID, owner.getId());
        this.entityData.set(OWNER_UUID, owner.getUUID().toString());
    }

    private void copyOwnerStats(LivingEntity owner) {
        boolean npc = !(owner instanceof Player);
        // Falls back to 2.0 when the owner has no attack attribute.
        double owned = owner.getAttribute(Attributes.ATTACK_DAMAGE) != null
                ? owner.getAttributeValue(Attributes.ATTACK_DAMAGE) : 2.0;
        // NPC owners give 30% of max health with a floor of 20 and half their attack with a floor
        // of 1, while players give full values; an NPC with 100 health and 8 attack yields 30 and
        // 4, one with 40 health yields 20 because 12 is under the floor.
        setBase(Attributes.MAX_HEALTH, Math.max(npc ? 20.0 : 1.0, owner.getMaxHealth() * (npc ? NPC_HEALTH_SHARE : 1.0)));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(1.0, owned * (npc ? NPC_ATTACK_SHARE : 1.0)));
        // Armor and toughness are copied unchanged for every owner.
        setBase(Attributes.ARMOR, owner.getAttributeValue(Attributes.ARMOR));
        setBase(Attributes.ARMOR_TOUGHNESS, owner.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        // Health is reset to the new maximum so the clone starts full.
        this.setHealth(this.getMaxHealth());
    }

    private void setBase(Holder<Attribute> attribute, double value) {
        // Attributes the clone lacks are skipped without error.
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    // --- binding ---------------------------------------------------------------------------

    public boolean isOwnedBy(@Nullable Entity entity) {
        // With ownerId set, as on the server, the UUIDs are compared; otherwise the synched UUID
        // text is compared. A null entity is never an owner.
        return entity != null && this.ownerId != null
                ? this.ownerId.equals(entity.getUUID())
                : entity != null && entity.getUUID().toString().equals(this.entityData.get(OWNER_UUID));
    }

    /** The owner if it is loaded in this clone's level, otherwise null. */
    public @Nullable LivingEntity owner() {
        // On clients the level is never a ServerLevel, so this is null there. Players come from
        // the server player list and count only when in this level; other owners are looked up by
        // UUID in this level and must not be removed.
        if (this.ownerId == null || !(this.level() instanceof ServerLevel level)) return null;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(this.ownerId);
        if (player != null) return player.level() == level ? player : null;
        return level.getEntity(this.ownerId) instanceof LivingEntity living && !living.isRemoved() ? living : null;
    }

    public @Nullable UUID ownerId() {
        return this.ownerId;
    }

    public int ownerEntityId() {
        return this.entityData.get(OWNER_ID);
    }

    public String ownerUuid() {
        return this.entityData.get(OWNER_UUID);
    }

    public Mode mode() {
        // Clamping means an out-of-range ordinal maps to the first or last mode instead of
        // throwing.
        return Mode.values()[Mth.clamp(this.entityData.get(MODE), 0, Mode.values().length - 1)];
    }

    public long appearTick() {
        return this.entityData.get(APPEAR_TICK);
    }

    public long solidTick() {
        return this.entityData.get(SOLID_TICK);
    }

    public int bombIndex() {
        return this.entityData.get(BOMB_INDEX);
    }

    public int targetEntityId() {
        return this.entityData.get(TARGET_ID);
    }

    public long hiddenUntil() {
        return this.entityData.get(HIDDEN_UNTIL);
    }

    public boolean latched() {
        // Reads the server-only bombState, so on clients it stays false.
        return mode() == Mode.BOMB && bombState == BombState.CLING;
    }

    private void setMode(Mode mode) {
        // COMBAT keeps AI, gravity and physics; CUTSCENE and BOMB turn all three off, so their
        // position is set only by code.
        this.entityData.set(MODE, mode.ordinal());
        boolean scripted = mode != Mode.COMBAT;
        this.setNoAi(scripted);
        this.setNoGravity(scripted);
        this.noPhysics = scripted;
    }

    // --- combat control surface ------------------------------------------------------------

    public void enterCombat(long tick) {
        // Safe to call on a clone of any mode: it switches to COMBAT, shows the clone, drops any
        // queued move and stops its motion.
        setMode(Mode.COMBAT);
        this.setInvisible(false);
        // A freshly engaged clone first swings 10 ticks later and first casts FIRST_CAST ticks later.
        this.nextMelee = tick + 10;
        this.nextCast = tick + FIRST_CAST;
        this.actionReadyAt = tick + ACTION_DELAY;
        this.castAt = Long.MIN_VALUE;
        this.pendingMove = 0;
        this.setDeltaMovement(Vec3.ZERO);
    }

    /** Pins the clone at a position and facing. */
    public void holdAt(Vec3 at, float yaw) {
        // Moves without teleporting and zeroes motion, so nothing carries into the next tick.
        this.setPos(at.x, at.y, at.z);
        this.setDeltaMovement(Vec3.ZERO);
        face(yaw);
    }

    public void reveal() {
        this.setInvisible(false);
    }

    /** Brings a combat clone back to the owner's side. */
    public void recall(ServerPlayer owner) {
        // Only combat clones are recalled; clearing targetId makes the next AI step pick a target
        // afresh.
        if (owner == null || mode() != Mode.COMBAT) return;
        Vec3 at = besideOwner(owner);
        this.teleportTo(at.x, at.y, at.z);
        face(owner.getYRot());
        this.getNavigation().stop();
        this.targetId = null;
        clip(CLIP_SUMMON, 16, false);
    }

    /** Plays an animation clip on this clone; server side only. */
    public void clip(String clipId, int durationTicks, boolean loop) {
        // Client calls do nothing.
        if (this.level().isClientSide()) return;
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(this, clipId, durationTicks, loop, 1.0F);
    }

    private void face(float yaw) {
        // Body, head and previous yaw together so the turn is not interpolated.
        this.setYRot(yaw);
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);
        this.yRotO = yaw;
    }

    @Override
    public void tick() {
        // While air walking, y is pulled toward the plane before the move and contact is read after it.
        boolean airborne = this.air && mode() == Mode.COMBAT && !this.level().isClientSide();
        // Runs before super.tick so the clamped vertical speed is used by this tick's movement.
        if (airborne) airBeforeMove();
        super.tick();
        // The rest is server only and skipped for a clone removed during super.tick.
        if (!(this.level() instanceof ServerLevel level) || this.isRemoved()) return;
        // air is read again because the AI step inside super.tick may have ended air walking.
        if (airborne && this.air) airAfterMove(level);
        // On the ground sprinting shows while a path is active and horizontal speed is above 0.05
        // blocks per tick, whose square is 0.0025.
        if (mode() == Mode.COMBAT && !this.air) {
            this.setSprinting(!this.getNavigation().isDone()
                    && this.getDeltaMovement().horizontalDistanceSqr() > 0.0025);
        }

        LivingEntity owner = owner();
        // Any mode ends when owner() is null, which covers an owner unloaded or in another level,
        // or when the owner is dead.
        if (owner == null || !owner.isAlive()) {
            this.discard();
            return;
        }

        switch (mode()) {
            case CUTSCENE -> {
                // Cutscene bodies are held still and last only while the owner's cutscene runs.
                this.setDeltaMovement(Vec3.ZERO);
                if (!VisionaryLimitlessServer.cutsceneRunning(owner)) this.discard();
            }
            case COMBAT -> {
                // Combat clones last only while VisionaryLimitlessServer reports the owner
                // standing.
                if (!VisionaryLimitlessServer.standing(owner)) this.discard();
            }
            case BOMB -> tickBomb(level, owner);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Only living combat clones run this loop; the order below sets priority: catch-up
        // teleport, running cast, leash, target choice, queued move, new cast, retreat pause,
        // melee, flash step approach, then walking.
        if (mode() != Mode.COMBAT || !this.isAlive()) return;
        LivingEntity owner = owner();
        if (owner == null) return;
        long now = level.getGameTime();

        // Comes first because standing, steering and flash steps below read the air flag and
        // plane.
        updateAir(owner);
        double ownerDist = this.distanceTo(owner);

        // The teleport also drops the target and any queued move, so the clone picks again once
        // beside the owner.
        if (ownerDist > TELEPORT_DISTANCE) {
            Vec3 at = besideOwner(owner);
            this.teleportTo(at.x, at.y, at.z);
            this.getNavigation().stop();
            this.targetId = null;
            this.pendingMove = 0;
            return;
        }

        // A running cast keeps the clone in place.
        if (Kit.isCasting(this)) {
            stand();
            return;
        }

        if (ownerDist > LEASH_DISTANCE) {
            // Beyond the leash the target is cleared both in the fields and in the synched id.
            this.targetId = null;
            this.pendingMove = 0;
            this.entityData.set(TARGET_ID, -1);
            this.setTarget(null);
            // A successful step ends this AI step; a failed one, with no spot or one under a block
            // away, falls back to following.
            if (now >= nextShunpo && shunpo(level, besideOwner(owner), owner.position(), SHUNPO_COOLDOWN)) return;
            follow(owner, ownerDist, now);
            return;
        }

        LivingEntity target = pickTarget(level, owner);

        // A new target starts a fresh melee run.
        if (target == null || !target.getUUID().equals(targetId)) {
            // Also resets when the target becomes null, so whichever target comes next starts with
            // HITS_PER_RUN swings.
            runPhase = RunPhase.ENGAGE;
            hitsLeft = HITS_PER_RUN;
        }
        this.targetId = target == null ? null : target.getUUID();
        this.entityData.set(TARGET_ID, target == null ? -1 : target.getId());
        this.setTarget(target);

        if (target == null) {
            // Without a target any queued move is dropped.
            this.pendingMove = 0;
            if (ownerDist > SHUNPO_FOLLOW_DISTANCE && now >= nextShunpo
                    && shunpo(level, besideOwner(owner), owner.position(), SHUNPO_COOLDOWN)) return;
            follow(owner, ownerDist, now);
            return;
        }
        lookAtEntity(target);
        // While air walking the plane follows the target's height, overriding the owner's height
        // set in updateAir.
        if (air) plane = target.getY();

        double dist = this.distanceTo(target);

        // A queued move fires once its wind-up delay has passed.
        if (pendingMove != 0) {
            // The clone stands through the wind-up. Queued at tick 100, the move fires at 112, and
            // the next may queue at 192 after a fired cast or 142 after a failed one, once
            // actionReadyAt at 124 has also passed.
            stand();
            if (now >= castAt) {
                boolean armed = Kit.castAs(this, pendingMove, target);
                rotationIndex = (rotationIndex + 1) % ROTATION.length;
                pendingMove = 0;
                nextCast = now + (armed ? CAST_EVERY : CAST_RETRY);
                actionReadyAt = now + ACTION_DELAY;
            }
            return;
        }

        // Queuing needs both timers passed, the target within CAST_RANGE and the reflective cast
        // method resolved; moves come from ROTATION in array order.
        if (now >= nextCast && now >= actionReadyAt && dist <= CAST_RANGE && Kit.available()) {
            pendingMove = ROTATION[rotationIndex % ROTATION.length];
            castAt = now + ACTION_DELAY;
            stand();
            return;
        }

        // A target 1.4 wide gives a reach of 3.3.
        double reach = MELEE_REACH + target.getBbWidth() * 0.5;
        if (runPhase == RunPhase.RETREAT) {
            // During the pause the clone stands, and flash steps away again when the target closes
            // within reach plus 0.8 and the step cooldown is over.
            if (now < phaseUntil) {
                if (dist < reach + 0.8 && now >= nextShunpo) retreat(level, target, now);
                stand();
                return;
            }
            // Once the pause ends a new run starts.
            runPhase = RunPhase.ENGAGE;
            hitsLeft = HITS_PER_RUN;
        }

        if (dist <= reach) {
            stand();
            // A swing needs the swing cooldown and the shared action delay both passed and a hit
            // left in the run.
            if (now >= nextMelee && now >= actionReadyAt && hitsLeft > 0) {
                this.swing(InteractionHand.MAIN_HAND);
                LivingEntity victim = target;
                AbilityHurtSound.muted(() -> this.doHurtTarget(level, victim));
                nextMelee = now + MELEE_COOLDOWN;
                actionReadyAt = now + ACTION_DELAY;
                // The last hit schedules the retreat: a final hit at tick 200 allows the retreat
                // from tick 206.
                if (--hitsLeft <= 0) retreatAt = now + RETREAT_AFTER_HIT;
            }
            // Checked every tick in reach; while out of reach the run keeps hitsLeft at zero and
            // retreats once back in reach.
            if (hitsLeft <= 0 && now >= retreatAt) retreat(level, target, now);
            return;
        }

        // Farther than SHUNPO_ENGAGE_DISTANCE the clone steps to its own side of the target at 70%
        // of reach from the target's feet; a reach of 2.9 lands it about 2.03 blocks away.
        if (dist > SHUNPO_ENGAGE_DISTANCE && now >= nextShunpo) {
            Vec3 toward = horizontalDir(this.position(), target.position());
            Vec3 spot = target.position().subtract(toward.scale(reach * 0.7));
            if (shunpo(level, spot, target.position(), SHUNPO_COOLDOWN)) return;
        }

        // Otherwise it steers directly in the air, or on the ground asks for a new path at most
        // every 8 ticks unless the current one is done.
        if (air) {
            steer(target.position(), RUN_SPEED);
        } else if (now >= nextRepath || this.getNavigation().isDone()) {
            this.getNavigation().moveTo(target, RUN_NAV);
            nextRepath = now + 8;
        }
    }

    /** Shunpos to a point off to the side of the target and starts the retreat pause. */
    private void retreat(ServerLevel level, LivingEntity target, long now) {
        // Takes the direction from target to clone, turns it 25 to 59 degrees to a random side and
        // aims RETREAT_DISTANCE out from the target; a clone due south with a 30 degree turn gets
        // a point 7 blocks out, 30 degrees off south.
        Vec3 dir = horizontalDir(target.position(), this.position());
        double turn = Math.toRadians((random.nextBoolean() ? 1 : -1) * (25 + random.nextInt(35)));
        Vec3 dir2 = new Vec3(dir.x * Math.cos(turn) - dir.z * Math.sin(turn), 0.0,
                dir.x * Math.sin(turn) + dir.z * Math.cos(turn));
        Vec3 point = target.position().add(dir2.scale(RETREAT_DISTANCE));
        shunpo(level, point, target.position(), RETREAT_SHUNPO_COOLDOWN);

        // The run switches to RETREAT and the hit count resets even when the flash step found no
        // spot.
        runPhase = RunPhase.RETREAT;
        // The pause lasts 22 to 39 ticks from now.
        phaseUntil = now + RETREAT_TICKS_MIN + random.nextInt(RETREAT_TICKS_SPREAD);
        hitsLeft = HITS_PER_RUN;
    }

    /** Unit xz direction from {@code from} to {@code to}; +z when they coincide. */
    private static Vec3 horizontalDir(Vec3 from, Vec3 to) {
        Vec3 toward = new Vec3(to.x - from.x, 0.0, to.z - from.z);
        return toward.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : toward.normalize();
    }

    /** Stops moving; in the air the remaining drift is damped. */
    private void stand() {
        // The path is dropped; on the ground the clone then slows by normal friction.
        this.getNavigation().stop();
        if (air) hover();
    }

    /**
     * Flash step to a free spot near {@code wanted}, facing {@code face}. Returns false when no
     * spot is found or it is too close to bother.
     */
    private boolean shunpo(ServerLevel level, Vec3 wanted, Vec3 face, int cooldown) {
        // In the air the destination stays on the plane; on the ground it is snapped to standable footing.
        Vec3 to = air ? freeAt(level, new Vec3(wanted.x, plane, wanted.z)) : standable(level, wanted);
        // No side effects when no spot is found.
        if (to == null) return false;
        Vec3 from = this.position();
        if (from.distanceToSqr(to) < 1.0) return false;
        this.teleportTo(to.x, to.y, to.z);
        this.setDeltaMovement(Vec3.ZERO);
        Vec3 look = horizontalDir(to, face);
        // Faces from the new spot toward face; atan2 minus 90 turns an xz direction into game yaw,
        // so a look along +z gives 0 degrees.
        face((float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90.0F);
        this.getNavigation().stop();
        long now = level.getGameTime();
        // Cooldown and hidden window both start at the step tick; callers pass SHUNPO_COOLDOWN or
        // RETREAT_SHUNPO_COOLDOWN.
        nextShunpo = now + cooldown;
        this.entityData.set(HIDDEN_UNTIL, now + SHUNPO_HIDDEN_TICKS);
        // Player owners use their own path's effect; NPC owners always get the quincy one.
        LivingEntity wielder = owner();
        boolean quincy = wielder instanceof Player p ? HirenkyakuVfx.isQuincy(p) : wielder != null;
        FlashstepBlitzPayload.send(this, from, to, 4, quincy);
        // The sound plays at the departure point.
        level.playSound(null, from.x, from.y, from.z, BleachSounds.FLASHSTEP.get(),
                SoundSource.PLAYERS, 0.8F, 1.05F);
        return true;
    }

    /** First position within three blocks up or down that is free and has ground just below. */
    private @Nullable Vec3 standable(ServerLevel level, Vec3 wanted) {
        // Offsets from the floored y are tried in order 0, +1, -1, +2, -2, +3, -3, so the nearest
        // height wins, upward first on ties; a spot must be inside the world border, in a loaded
        // chunk, free of collision, and collide when lowered by 0.25.
        for (int dy : new int[] { 0, 1, -1, 2, -2, 3, -3 }) {
            Vec3 at = new Vec3(wanted.x, Math.floor(wanted.y) + dy, wanted.z);
            var box = getDimensions(getPose()).makeBoundingBox(at);
            if (!level.getWorldBorder().isWithinBounds(box)) continue;
            if (!level.hasChunkAt(BlockPos.containing(at))) continue;
            if (!level.noCollision(this, box)) continue;
            if (!level.noCollision(this, box.move(0.0, -0.25, 0.0))) return at;
        }
        return null;
    }

    /** The position itself when free, otherwise a standable spot near it. */
    private @Nullable Vec3 freeAt(ServerLevel level, Vec3 at) {
        // Unlike standable, a free spot here needs no ground beneath, which suits the air plane; a
        // blocked spot falls back to the standable search.
        var box = getDimensions(getPose()).makeBoundingBox(at);
        if (!level.getWorldBorder().isWithinBounds(box)) return null;
        if (!level.hasChunkAt(BlockPos.containing(at))) return null;
        return level.noCollision(this, box) ? at : standable(level, at);
    }

    private void follow(LivingEntity owner, double dist, long now) {
        if (air) {
            // In the air the clone steers directly to a spot at the owner's side.
            Vec3 goal = VisionaryTimelines.toWorld(owner.position(), owner.getYRot(),
                    new Vec3(1.4, 0.0, 0.6));
            // Within 0.7 blocks the clone hovers, beyond 2.5 it runs, and between it moves at 0.06
            // plus 0.08 per block, capped at WALK_SPEED: 1.5 blocks gives 0.18, 2.2 blocks is
            // capped to 0.22.
            double d = Math.sqrt(goal.subtract(this.position()).horizontalDistanceSqr());
            if (d < 0.7) {
                hover();
            } else {
                steer(goal, d > 2.5 ? RUN_SPEED : Math.min(WALK_SPEED, 0.06 + d * 0.08));
            }
            return;
        }
        // On the ground it stops within FOLLOW_DISTANCE and otherwise repaths to the owner at most
        // every 10 ticks unless the current path is done.
        if (dist <= FOLLOW_DISTANCE) {
            this.getNavigation().stop();
            return;
        }
        if (now >= nextRepath || this.getNavigation().isDone()) {
            this.getNavigation().moveTo(owner, 1.4);
            nextRepath = now + 10;
        }
    }

    /**
     * Picks a target in priority order: an NPC owner's own target, the owner's recent attacker,
     * this clone's recent attacker, the current target, the owner's recent victim, and finally
     * a nearby hostile.
     */
    private @Nullable LivingEntity pickTarget(ServerLevel level, LivingEntity owner) {
        boolean npcOwner = !(owner instanceof Player);

        // An NPC mob owner's own target wins while it is valid and within 24 blocks of the owner.
        if (npcOwner && owner instanceof Mob mob) {
            if (mob.getTarget() != null && validTarget(mob.getTarget(), owner)
                    && mob.getTarget().distanceTo(owner) <= TARGET_RANGE + 6.0) {
                return mob.getTarget();
            }
        }

        // The owner's attacker counts only within ATTACKER_MEMORY of the owner's tickCount and
        // within 24 blocks of the owner.
        LivingEntity attacker = owner.getLastHurtByMob();
        if (attacker != null && owner.tickCount - owner.getLastHurtByMobTimestamp() <= ATTACKER_MEMORY
                && validTarget(attacker, owner)
                && attacker.distanceTo(owner) <= TARGET_RANGE + 6.0) return attacker;

        // getLastHurtByMob here is the clone's own attacker, timed against the clone's tickCount
        // and required within 27 blocks of the clone.
        LivingEntity ownerAttacker = getLastHurtByMob();
        if (ownerAttacker != null && tickCount - getLastHurtByMobTimestamp() <= ATTACKER_MEMORY
                && validTarget(ownerAttacker, owner)
                && ownerAttacker.distanceTo(this) <= TARGET_RANGE + 9.0) return ownerAttacker;

        // The current target is kept while valid and within 27 blocks, so the choice stays stable
        // between area scans.
        if (targetId != null && level.getEntity(targetId) instanceof LivingEntity existing) {
            if (validTarget(existing, owner) && existing.distanceTo(this) <= TARGET_RANGE + 9.0) return existing;
        }

        // The owner's recent victim must be within TARGET_RANGE of the clone.
        LivingEntity hit = owner.getLastHurtMob();
        if (hit != null && owner.tickCount - owner.getLastHurtMobTimestamp() <= ATTACKER_MEMORY
                && validTarget(hit, owner) && hit.distanceTo(this) <= TARGET_RANGE) return hit;

        // The area scan runs only every fifth tick, staggered by entity id.
        if ((tickCount + this.getId()) % 5 != 0) return null;

        // The box is inflated by TARGET_RANGE, then entities are also filtered by true distance
        // and the nearest is returned; null when none match.
        AABB box = this.getBoundingBox().inflate(TARGET_RANGE);
        return level.getEntitiesOfClass(LivingEntity.class, box, e ->
                validTarget(e, owner) && e.distanceTo(this) <= TARGET_RANGE
                        // Player owners fight hostile monsters; any owner fights mobs targeting it or this clone.
                        && (!npcOwner && e instanceof Enemy
                                || (e instanceof Mob m && (m.getTarget() == owner || m.getTarget() == (Object) this)))
        ).stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    public static boolean validTarget(@Nullable LivingEntity e, @Nullable LivingEntity owner) {
        // Rejects null, dead or spectating entities, the owner itself, entities in another level,
        // and every clone of any owner.
        if (e == null || owner == null || !e.isAlive() || e.isSpectator() || e == owner
                || e.level() != owner.level()) return false;
        if (e instanceof VisionaryCloneEntity) return false;
        // NPC owners use the same predicate as their own targeting.
        if (!(owner instanceof Player player)) return NpcQuincySupport.isValidTarget(owner, e);
        // For player owners, party members, allies and creative-mode players are never targets.
        if (PartyRelations.isSameParty(player, e) || owner.isAlliedTo(e)) return false;
        return !(e instanceof Player peer && peer.isCreative());
    }

    /** Mirrors the owner's air walking and keeps the plane at the owner's height. */
    private void updateAir(LivingEntity owner) {
        // On a change gravity is toggled, the path dropped and the footstep timer reset.
        boolean want = AirWalkHandler.isAirWalking(owner);
        if (want != air) {
            air = want;
            this.setNoGravity(want);
            this.getNavigation().stop();
            stepAt = Long.MIN_VALUE;
        }
        if (air) plane = owner.getY();
        // Fall distance is cleared while airborne, so descending after air walking builds up no
        // fall damage.
        if (air || !this.onGround()) this.resetFallDistance();
    }

    /** Moves horizontally toward {@code goal} without pathfinding. */
    private void steer(Vec3 goal, double speed) {
        // Blends halfway from current horizontal motion to the desired velocity and keeps vertical
        // motion; speed is capped by the remaining distance. From rest with a desired 0.34 along
        // x, this tick gives 0.17.
        this.getNavigation().stop();
        Vec3 d = goal.subtract(this.position());
        double len = Math.sqrt(d.horizontalDistanceSqr());
        if (len < 1.0E-3) {
            hover();
            return;
        }
        double v = Math.min(speed, len);
        Vec3 now = getDeltaMovement();
        setDeltaMovement(Mth.lerp(0.5, now.x, d.x / len * v), now.y,
                Mth.lerp(0.5, now.z, d.z / len * v));
        this.setSprinting(speed >= RUN_SPEED);
        // Turns toward the movement only without a target, since lookAtEntity sets the facing when
        // there is one.
        if (this.getTarget() == null) {
            float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0F;
            this.setYRot(yaw);
            this.setYHeadRot(yaw);
            this.setYBodyRot(yaw);
        }
    }

    /** Damps horizontal drift. */
    private void hover() {
        // Keeps 40% of horizontal motion per call, so 0.3 becomes 0.12, then 0.048.
        Vec3 now = getDeltaMovement();
        setDeltaMovement(now.x * 0.4, now.y, now.z * 0.4);
        this.setSprinting(false);
    }

    /** Sets vertical motion toward the plane, capped at AIR_CLIMB. */
    private void airBeforeMove() {
        // A plane 2 blocks above gives 0.30 per tick; 0.1 above gives exactly 0.1.
        double dy = Mth.clamp(plane - getY(), -AIR_CLIMB, AIR_CLIMB);
        Vec3 now = getDeltaMovement();
        setDeltaMovement(now.x, dy, now.z);
    }

    /** Counts the clone as grounded on the plane and emits alternating footstep effects while it moves. */
    private void airAfterMove(ServerLevel level) {
        // Within 0.08 of the plane the clone counts as grounded, on top of any real ground
        // contact.
        boolean standing = Math.abs(plane - getY()) < 0.08;
        this.setOnGround(standing || this.onGround());
        this.resetFallDistance();
        long now = level.getGameTime();
        double dx = getX() - this.xo;
        double dz = getZ() - this.zo;
        double step = dx * dx + dz * dz;
        // No footstep while off the plane or moving under 0.03 blocks per tick, whose square is
        // 0.0009; at 0.17 blocks per tick or faster steps come every 5 ticks, otherwise every 7.
        if (!standing || step < 0.0009) return;
        int interval = Math.sqrt(step) >= 0.17 ? 5 : 7;
        if (stepAt != Long.MIN_VALUE && now - stepAt < interval) return;
        // The first qualifying tick only starts the timer.
        if (stepAt == Long.MIN_VALUE) { stepAt = now; return; }
        LivingEntity owner = owner();
        double yaw = getYRot() * Mth.DEG_TO_RAD;
        // The origin sits 0.14 to alternating sides, rotated by the yaw, just above the box
        // bottom.
        double side = rightFoot ? 0.14 : -0.14;
        Vec3 origin = new Vec3(
                getX() + Math.cos(yaw) * side,
                getBoundingBox().minY + 0.025,
                getZ() + Math.sin(yaw) * side);
        HirenkyakuVfx.emit(this, owner,
                origin, new Vec3(dx, 0.0, dz), false, 0);
        stepAt = now;
        rightFoot = !rightFoot;
    }

    /** A spot at the owner's side, dropped to the ground unless air walking. */
    private Vec3 besideOwner(LivingEntity owner) {
        // The offset 1.4, 0, 0.6 in the owner's frame goes through VisionaryTimelines.toWorld; on
        // the ground the surface search gives the block to stand on, and the owner's own position
        // is used when none is found.
        Vec3 ground = VisionaryTimelines.toWorld(owner.position(), owner.getYRot(),
                new Vec3(1.4, 0.0, 0.6));
        if (air) return ground;
        BlockPos support = CombatTerrainDestructionService.surface((ServerLevel) this.level(),
                BlockPos.containing(ground), 2, 4);
        return support == null ? owner.position() : new Vec3(ground.x, support.getY() + 1.0, ground.z);
    }

    private void lookAtEntity(LivingEntity target) {
        Vec3 d = target.position().subtract(this.position());
        // Skips when the target is almost directly above or below, where the horizontal direction
        // is near zero.
        if (d.horizontalDistanceSqr() < 1.0E-4) return;
        float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0F;
        this.setYRot(yaw);
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);
    }

    // --- the latch -----------------------------------------------------------------------

    private void tickBomb(ServerLevel level, LivingEntity owner) {
        long now = level.getGameTime();
        LivingEntity target = bombTargetId == null ? null
                : level.getEntity(bombTargetId) instanceof LivingEntity t ? t : null;
        // Any state ends when the target is gone or dead or the bomb has lived more than
        // BOMB_LIFE_CAP ticks.
        if (target == null || !target.isAlive() || now - bombStart > BOMB_LIFE_CAP) {
            this.discard();
            return;
        }

        // The bomb is positioned by hand every tick.
        this.setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0;
        // The grip is recomputed every tick so it follows the target's movement and body yaw.
        Vec3 grip = grip(target);

        switch (bombState) {
            case RUN -> {
                // Run to a point BOMB_LEAP_DISTANCE off the target on the grip's side, then leap.
                Vec3 feet = target.position();
                // The outward direction falls back to the bomb's own side when the grip sits over
                // the feet, and to +z when the bomb stands on them too.
                Vec3 out = new Vec3(grip.x - feet.x, 0, grip.z - feet.z);
                if (out.lengthSqr() < 1.0E-4) out = new Vec3(this.position().x - feet.x, 0,
                        this.position().z - feet.z);
                if (out.lengthSqr() < 1.0E-4) out = new Vec3(0, 0, 1);
                out = out.normalize();
                Vec3 from = feet.add(out.scale(BOMB_LEAP_DISTANCE));

                Vec3 to = new Vec3(from.x - this.getX(), 0, from.z - this.getZ());
                double flat = to.length();
                double toTarget = Math.hypot(feet.x - this.getX(), feet.z - this.getZ());
                // The leap starts once the leap point is within one run step or the bomb is
                // already within 2.4 blocks of the target's feet.
                if (flat <= BOMB_SPEED || toTarget <= BOMB_LEAP_DISTANCE + 0.2) {
                    bombState = BombState.LEAP;
                    leapStart = now;
                    leapFrom = this.position();
                    // The latch clip runs twice as long as the leap.
                    clip(CLIP_LATCH, BOMB_LEAP_TICKS * 2, false);
                    return;
                }
                // Moves exactly BOMB_SPEED blocks horizontally, with height following the surface
                // through groundY.
                Vec3 step = to.scale(BOMB_SPEED / flat);
                double nx = this.getX() + step.x, nz = this.getZ() + step.z;
                double ny = groundY(level, nx, this.getY(), nz);
                this.setPos(nx, ny, nz);
                face(yawTo(this.position(), feet));
            }
            case LEAP -> {
                // t runs from 0 to 1 over the leap; the path is a line from leapFrom to the
                // current grip plus a sine arc 0.9 high at t 0.5. With 5 leap ticks, tick 2 gives
                // t 0.4 and a lift of about 0.86.
                double t = Mth.clamp((now - leapStart) / (double) BOMB_LEAP_TICKS, 0, 1);
                // Falls back to the current position when leapFrom is unset.
                Vec3 from = leapFrom != null ? leapFrom : this.position();
                Vec3 at = from.lerp(grip, t).add(0, Math.sin(t * Math.PI) * 0.9, 0);
                this.setPos(at.x, at.y, at.z);
                face(yawTo(at, target.position()));
                if (t >= 1.0) {
                    bombState = BombState.CLING;
                    // nextCc is set to now, so crowd control applies on the first CLING tick.
                    nextCc = now;
                    clip(CLIP_ATTACH, BOMB_LIFE_CAP, true);
                }
            }
            case CLING -> {
                this.setPos(grip.x, grip.y, grip.z);
                face(yawTo(grip, target.position()));
                // Applied every 4 ticks on the owner's behalf with a fixed source tag.
                if (now >= nextCc) {
                    CombatControlService.applyHardCc(owner, target, BOMB_CC, true, "visionary_r_bomb_clone");
                    nextCc = now + 4;
                }
            }
            default -> {}
        }
    }

    private Vec3 grip(LivingEntity target) {
        // The latch offset's x and z are negated and then rotated into the target's frame by its
        // body yaw; floorMod keeps the index in range even while it is unset.
        double[] l = LATCH[Math.floorMod(bombIndex(), LATCH.length)];
        return VisionaryTimelines.toWorld(target.position(), target.yBodyRot, new Vec3(-l[0], l[1], -l[2]));
    }

    private static double groundY(ServerLevel level, double x, double y, double z) {
        // At y 64, ground at 66 is capped to 65, ground at 62 gives 63.4, and with no surface
        // found y stays as is.
        BlockPos at = CombatTerrainDestructionService.surface(level, BlockPos.containing(x, y, z), 1, 3);
        if (at == null) return y;
        double ground = at.getY() + 1.0;
        // Climbs at most one block and drops at most 0.6 per step.
        return ground > y ? Math.min(ground, y + 1.0) : Math.max(ground, y - 0.6);
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        double dx = to.x - from.x, dz = to.z - from.z;
        // Zero for coincident points; otherwise the same atan2 minus 90 conversion used elsewhere.
        if (dx * dx + dz * dz < 1.0E-6) return 0;
        return (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
    }

    // --- immunity + loot ------------------------------------------------------------------

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Damage that bypasses invulnerability gets the default check; otherwise non-combat clones
        // take none, and combat clones ignore the owner, any clone, and the owner's party and
        // allies.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.isInvulnerableTo(level, source);
        if (mode() != Mode.COMBAT) return true;
        Entity attacker = source.getEntity();
        if (attacker != null) {
            if (isOwnedBy(attacker) || attacker instanceof VisionaryCloneEntity) return true;
            LivingEntity owner = owner();
            if (owner != null && (PartyRelations.isSameParty(owner, attacker) || owner.isAlliedTo(attacker))) return true;
        }
        return super.isInvulnerableTo(level, source);
    }

    @Override
    protected boolean considersEntityAsAlly(Entity other) {
        // The owner and its other clones count as allies.
        return isOwnedBy(other) || isCloneOf(other, owner()) || super.considersEntityAsAlly(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // With no loaded owner validTarget is false, so the clone can attack nothing.
        return validTarget(target, owner()) && super.canAttack(target);
    }

    @Override
    public void die(DamageSource source) {
        // Only combat clones with a known owner report their death to VisionaryLimitlessServer.
        super.die(source);
        if (!this.level().isClientSide() && mode() == Mode.COMBAT && ownerId != null) {
            VisionaryLimitlessServer.onCloneDied(ownerId);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Runs for every removal, discard included: cancels any cast, drops the clone from OWNED
        // and removes the owner's entry once empty, using the two-argument remove so a set
        // replaced meanwhile stays.
        if (!this.level().isClientSide()) {
            Kit.cancel(this);
            if (ownerId != null) {
                Set<VisionaryCloneEntity> set = OWNED.get(ownerId);
                if (set != null) {
                    set.remove(this);
                    if (set.isEmpty()) OWNED.remove(ownerId, set);
                }
            }
        }
        super.remove(reason);
    }

    @Override
    public boolean isPushable() {
        // Only combat clones can be pushed or picked, and they never push or get pushed by their
        // owner.
        return mode() == Mode.COMBAT && super.isPushable();
    }

    @Override
    public void push(Entity entity) {
        if (mode() == Mode.COMBAT && !isOwnedBy(entity)) super.push(entity);
    }

    @Override
    protected void doPush(Entity entity) {
        if (mode() == Mode.COMBAT && !isOwnedBy(entity)) super.doPush(entity);
    }

    @Override
    public boolean isPickable() {
        return mode() == Mode.COMBAT && super.isPickable();
    }

    /**
     * No loot and no experience in any mode.
     */
    protected boolean shouldDropLoot(ServerLevel level) {
        return false;
    }

    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Clones are never written to disk.
        return false;
    }

    /**
     * Distance never despawns a clone; its lifetime follows the owner and mode checks in tick.
     */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    public boolean requiresCustomPersistence() {
        return true;
    }

    /**
     * Reflective access to VisionaryReworkServer. When the class or its methods are missing,
     * clones simply never cast.
     */
    static final class Kit {
        /**
         * Loaded by name, so this class compiles and runs whether or not that class is present.
         */
        private static final String CLASS =
                "net.mcreator.bleachcraft.ability.visionary.VisionaryReworkServer";
        /**
         * resolved turns true after the first lookup whether or not it worked, so a missing class
         * is looked up once; volatile plus the synchronized double check runs the lookup once
         * across threads.
         */
        private static volatile boolean resolved;
        /**
         * Each stays null when its lookup failed; a failure partway leaves the ones found earlier
         * set.
         */
        private static @Nullable Method castAs, isCasting, cancel;

        private Kit() {}

        private static void resolve() {
            if (resolved) return;
            synchronized (Kit.class) {
                if (resolved) return;
                try {
                    Class<?> c = Class.forName(CLASS);
                    // The clone passes false for both boolean arguments.
                    castAs = c.getMethod("castAs", LivingEntity.class, char.class,
                            boolean.class, boolean.class, LivingEntity.class);
                    isCasting = c.getMethod("isCasting", LivingEntity.class);
                    cancel = c.getMethod("cancel", LivingEntity.class);
                } catch (ReflectiveOperationException | LinkageError missing) {
                    // Logged at debug level only.
                    BleachcraftMod.LOGGER.debug("Visionary clone: {} not available ({})",
                            CLASS, missing.toString());
                }
                resolved = true;
            }
        }

        static boolean available() {
            resolve();
            return castAs != null;
        }

        static boolean castAs(LivingEntity caster, char move, LivingEntity target) {
            resolve();
            if (castAs == null) return false;
            try {
                // Only a Boolean true counts as fired; null or any other result counts as a failed
                // cast.
                return Boolean.TRUE.equals(castAs.invoke(null, caster, move, false, false, target));
            } catch (ReflectiveOperationException | RuntimeException failure) {
                // Failures are logged and count as a failed cast, which leads to the CAST_RETRY
                // delay.
                BleachcraftMod.LOGGER.warn("Visionary clone cast {} failed", move, failure);
                return false;
            }
        }

        static boolean isCasting(LivingEntity caster) {
            resolve();
            if (isCasting == null) return false;
            try {
                // Any failure reads as not casting, so the AI step goes on instead of standing.
                return Boolean.TRUE.equals(isCasting.invoke(null, caster));
            } catch (ReflectiveOperationException | RuntimeException failure) {
                return false;
            }
        }

        static void cancel(LivingEntity caster) {
            resolve();
            if (cancel == null) return;
            try {
                cancel.invoke(null, caster);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Best effort while the clone is being removed.
            }
        }
    }
}
