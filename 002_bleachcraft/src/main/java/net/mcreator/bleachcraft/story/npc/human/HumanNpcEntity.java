/*
 * A server-driven humanoid NPC body. It turns a synced id and roll seed into stats, a look, a
 * weapon and a brain, then hands each AI tick and each hurt, guard and kendo callback to that
 * brain. The archetype, identity, definition, brain and enemy-role answers are cached in fields
 * and rebuilt when npcId() or the seed changes, so setup and loading only need to write the synced
 * values. Action, stance, hidden, look-override and fight-hold state sit in synced entity data:
 * the server writes it and clients animate from it. Boss mode swaps in a second brain and look for
 * a while, and snapshots placement and knockback so endBoss can restore them.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.NpcZanpakutoCaster;
import net.mcreator.bleachcraft.ability.arrancar.NpcArrancarCaster;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincyCaster;
import net.mcreator.bleachcraft.ability.quincy.NpcSchriftState;
import net.mcreator.bleachcraft.ability.zombie.ZombieRoster;
import net.mcreator.bleachcraft.ability.zombie.ZombieTargeting;
import net.mcreator.bleachcraft.combat.FlashPath;
import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlProtection;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.frames.PlayerStateGlowService;
import net.mcreator.bleachcraft.combat.guard.ScriptedGuardUser;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.entity.HumanoidRigEntity;
import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.FactionStanding;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.merchant.MerchantNpc;
import net.mcreator.bleachcraft.merchant.MerchantService;
import net.mcreator.bleachcraft.merchant.UraharaShopkeepers;
import net.mcreator.bleachcraft.network.DeathDissolvePayload;
import net.mcreator.bleachcraft.network.FlashstepBlitzPayload;
import net.mcreator.bleachcraft.network.HumanoidAfterimagePayload;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.academy.AcademyDuels;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Npcs;
import net.mcreator.bleachcraft.story.arcs.hear.HearNpcs;
import net.mcreator.bleachcraft.story.boss.BossAirWalk;
import net.mcreator.bleachcraft.story.core.DialogueRegistry;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.hollow.AizenTrial;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcKind;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.NpcLookCodec;
import net.mcreator.bleachcraft.story.npc.NpcVisibility;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.StoryNpcRules;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.mcreator.bleachcraft.story.quest.OrderRules;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Most interface callbacks are answered by forwarding to brain(), so behaviour that differs
 * between NPCs lives in the brain classes, while this class keeps the shared state: synced data,
 * targets, grudges, orders and placement.
 */
public class HumanNpcEntity extends Monster
        implements StoryNpc, HumanoidRigEntity, KendoCaster.Npc, ScriptedGuardUser, TacticalCombatant, CombatControlProtection, CombatActionImmunity, MerchantNpc {
    // Synced puppet action: 0 idle, 1 named clip, 2 melee swing, 3 katana guard.
    // Clients animate off these; the server decides.
    public static final int ACTION_NONE = 0;
    public static final int ACTION_CLIP = 1;
    public static final int ACTION_MELEE = 2;
    public static final int ACTION_GUARD = 3;
    /**
     * flash adds this to the current game time to set HIDDEN_UNTIL, so the body stays unrendered
     * for a few ticks after each flashstep lands.
     */
    static final int FLASH_HIDDEN_TICKS = 3;

    /**
     * Every cache below compares against this id. Changing it through setup makes the archetype,
     * identity, definition, brain and enemy role be derived again on their next access.
     */
    private static final EntityDataAccessor<String> NPC_ID = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> ACTION_KIND = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> ACTION_NAME = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.STRING);
    /**
     * Game time when the current action started. Together with ACTION_TICKS it lets afterimage,
     * and clients, work out how far into the clip the body is.
     */
    private static final EntityDataAccessor<Long> ACTION_START = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.LONG);
    /**
     * Hold length of the current action in ticks; 0 for the idle action written by stopAction.
     */
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> ACTION_LOOP = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.BOOLEAN);
    // Bumped on every new action so clients catch re-plays of same-named clips.
    private static final EntityDataAccessor<Integer> ACTION_SEQUENCE = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.INT);
    // Absolute game time until which the NPC is hidden from rendering
    // (the vanish half of a flashstep).
    private static final EntityDataAccessor<Long> HIDDEN_UNTIL = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.LONG);
    // Combat stance (weapon drawn), synced so every tracking client sees it.
    private static final EntityDataAccessor<Boolean> DRAWN = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Written only by tick() on the server. It stays true while a live target was seen within
     * FIGHT_LINGER_TICKS.
     */
    private static final EntityDataAccessor<Boolean> FIGHTING = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Turns on once a fight hold's burn ends, or at once when there is no burn. It makes the body
     * invisible and hidden, and only fightRelease clears it.
     */
    private static final EntityDataAccessor<Boolean> FIGHT_HELD = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Roll seed for generated identities. identity() reads it together with the id and regenerates
     * whenever either one changes.
     */
    private static final EntityDataAccessor<Long> SEED = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.LONG);
    /**
     * Written only when the new value differs from the current one; null is stored as an empty
     * string.
     */
    private static final EntityDataAccessor<String> RESURRECCION = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.STRING);
    /**
     * Refreshed from NpcSchriftState.token on every server tick in tick().
     */
    private static final EntityDataAccessor<String> SCHRIFT_FORM = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.STRING);
    // Encoded look override (boss or worn look); empty means the native look.
    private static final EntityDataAccessor<String> LOOK_OVERRIDE = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.STRING);

    // Synced animation speed: 1.0 normal, 0.5 half speed.
    private static final EntityDataAccessor<Float> ACTION_SPEED = SynchedEntityData.defineId(HumanNpcEntity.class,
            EntityDataSerializers.FLOAT);

    // //                                Identity                                   //
    // Procedural (race + seed) NPCs re-derive their identity from the id and seed.
    private RaceNpcArchetype cachedArchetype;
    /**
     * Starts null, so the first archetype() call always runs the lookup, because a real id never
     * equals null.
     */
    private String archetypeFor;
    private RaceNpcGenerator.Identity identity;
    /**
     * Together with identitySeed this keys the identity cache; a mismatch in either one
     * regenerates the identity.
     */
    private String identityFor = "";
    private long identitySeed;
    private StoryNpcDefinition cachedDefinition;
    private String definitionFor;
    /**
     * The encoded look string that bossDefinition was last built from. A different string rebuilds
     * the definition.
     */
    private String bossLookFor = "";
    private StoryNpcDefinition bossDefinition;
    /**
     * Set by bossReturns(). It decides whether endBoss restores the earlier home and owner, and it
     * lets a boss be saved.
     */
    private boolean bossReturns;
    private Vec3 homeBeforeBoss;
    private UUID ownerBeforeBoss;
    private String lookBeforeBoss = "";
    /**
     * -1 marks that no knockback value was snapshotted; endBoss restores only non-negative values.
     */
    private double knockbackBeforeBoss = -1D;
    // Prefix marking a worn look that keeps the base kind.
    static final String KEEP_KIND = "keep\u001d";
    /**
     * Game time at which the fight hold ends. 0 means no hold, which is why fightHold clamps the
     * end time to at least 1.
     */
    private long fightHoldUntil;
    /**
     * Game time when the dissolve burn finishes; fightHoldTick sets FIGHT_HELD from this tick on.
     */
    private long fightBurnEnd;

    // //                                 Movement                                  //
    static final int LEADER_LOOKUP_TICKS = 100;
    private UUID leaderId;
    /**
     * Live reference to the leader. It is not saved; leader() resolves it again from leaderId.
     */
    private HumanNpcEntity leaderRef;
    /**
     * Earliest game time for the next UUID lookup of a lost leader. Starting at 0 makes the first
     * lookup immediate.
     */
    private long leaderLookupAt;
    /**
     * follow adds entries, leaveLeader removes them and liveFollowers prunes stale ones. The list
     * order gives each follower its followerIndex.
     */
    private final List<HumanNpcEntity> followers = new ArrayList<>();
    // Set when the leader link was dropped because the leader fell.
    boolean leaderFell;

    // //                                  Brain                                   //
    // Exactly one roster brain per entity; it is rebuilt when the NPC id changes.
    private HumanNpcBrain brain;
    /**
     * Id the roster brain was built for; an empty start forces a build on the first brain() call.
     */
    private String brainFor = "";
    // A boss brain stands in for the roster brain until endBoss.
    private HumanNpcBrain bossBrain;

    // //                                Placement                                 //
    private boolean placed;
    /**
     * Anchor for brain movement. When null, home() and homePosition() fall back to the current
     * position.
     */
    private Vec3 home;
    /**
     * Owner of a placed or boss NPC. visibility() and npcOwner() are derived from it.
     */
    private UUID placedOwner;

    // //                               Targeting                                  //
    private UUID targetId;

    // //                         Fight presence                                    //
    // How long the FIGHTING flag lingers after the last tick with a live target.
    private static final long FIGHT_LINGER_TICKS = 60L;
    /**
     * Starts far in the past so the linger check reads not-fighting. Using half of Long.MIN_VALUE
     * keeps now minus this value from overflowing.
     */
    private long lastFightTick = Long.MIN_VALUE / 2L;

    // //                                   Duel                                    //
    private UUID duelFoe;
    /**
     * While set, hostileTo only accepts this partner as a target. It is saved across reloads.
     */
    private UUID sparPartner;

    // //                                  Orders                                   //
    // Persisted order totals; 0 = keep the profile's own values.
    private float orderHealth;
    /**
     * 0 keeps the profile's armor, because applyOrderHealth skips non-positive values.
     */
    private float orderArmor;
    /**
     * Read through hitScale(). Setters force non-positive values back to 1.
     */
    private float hitScale = 1.0F;
    /**
     * When set, raid rules take over hostility and kendo hit checks, every control and knockback
     * is rejected, and the body is never saved.
     */
    private RaidRules raid;
    // Burst cap (fraction of max health; 0 = off) + the per-attacker burst window.
    private float burstCap;
    /**
     * Per attacker: element 0 holds the game time the 30-tick window opened, and element 1 the
     * damage landed inside it.
     */
    private final Map<UUID, float[]> bursts = new HashMap<>();
    // Damage taken under an order, keyed by damage type and attacker.
    private final Map<String, Float> orderDamage = new TreeMap<>();
    // attacker -> last hurt tick
    private final Map<UUID, Long> grudges = new HashMap<>();
    /**
     * Friends are never hostile. befriend also drops any grudge against them.
     */
    private final Set<UUID> friends = new HashSet<>();
    /**
     * Mirrors whether WeaponGuardService accepted a guard. guardsAllowed reads it.
     */
    boolean guarding;
    /**
     * True while a kendo move runs. cancelFight and remove interrupt the move through KendoCaster
     * only when it is set.
     */
    boolean kendoLive;
    int alliesCalled;
    /**
     * Decision counters bumped by count(), for example "burst_guard", and printed by describe().
     */
    private final Map<String, Integer> tally = new HashMap<>();
    // facing lock: yaw re-applied while the hold lasts
    long facingHoldUntil;
    /**
     * Yaw recorded by holdKendoFacing, paired with facingHoldUntil.
     */
    float facingHoldYaw;

    /**
     * Zero experience, no loot pickup and required persistence keep the body from rewarding kills
     * or despawning. The look control skips vanilla's per-tick pitch reset while the roster brain
     * field (not a boss brain) reports that it holds the pitch.
     */
    public HumanNpcEntity(EntityType<? extends HumanNpcEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setCanPickUpLoot(false);
        this.setPersistenceRequired();
        this.lookControl = new LookControl(this) {
            @Override
            protected boolean resetXRotOnTick() {
                // the brain may hold the pitch itself
                return HumanNpcEntity.this.brain == null || !HumanNpcEntity.this.brain.holdsPitch();
            }
        };
    }

    /**
     * Base attributes only. setup then overwrites max health, speed, knockback resistance and
     * scale from the profile and the archetype.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D).add(Attributes.MOVEMENT_SPEED, 0.27D)
                .add(Attributes.FOLLOW_RANGE, 32.0D).add(Attributes.STEP_HEIGHT, 1.0D).add(Attributes.KNOCKBACK_RESISTANCE, 0.2D);
    }

    /**
     * The defaults describe an idle, sheathed, visible body with no id. HIDDEN_UNTIL 0 is never in
     * the future, and ACTION_SPEED 1 is normal playback.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(NPC_ID, "");
        builder.define(ACTION_KIND, ACTION_NONE);
        builder.define(ACTION_NAME, "");
        builder.define(ACTION_START, 0L);
        builder.define(ACTION_TICKS, 0);
        builder.define(ACTION_LOOP, false);
        builder.define(ACTION_SEQUENCE, 0);
        builder.define(HIDDEN_UNTIL, 0L);
        builder.define(DRAWN, false);
        builder.define(FIGHTING, false);
        builder.define(FIGHT_HELD, false);
        builder.define(SEED, 0L);
        builder.define(RESURRECCION, "");
        builder.define(SCHRIFT_FORM, "");
        builder.define(LOOK_OVERRIDE, "");
        builder.define(ACTION_SPEED, 1.0F);
    }

    /**
     * The brain is ticked from customServerAiStep rather than through goals; the single goal only
     * handles floating.
     */
    @Override
    protected void registerGoals() {
        // The body brain owns every decision; only buoyancy is left on vanilla.
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    // //                                 Identity                                  //

    // Apply an NPC id (from spawn data or persistence) and its profile stats.
    public void setup(String npcId) {
        // The id is written first because profile(), archetype() and weapon() below read it back
        // through their caches. A null id is stored as empty.
        this.entityData.set(NPC_ID, npcId == null ? "" : npcId);
        PocNpcs.Profile profile = profile();
        var health = this.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(profile.health());
        }
        var speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.setBaseValue(profile.speed());
        }
        // Knockback resistance comes from the kit, else from the shinigami tuning, else it is 0.2.
        var archetype = archetype();
        var kb = this.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null) {
            // a kit's resistance; else the shinigami tuning; else 0.2
            var kit = archetype == null ? null : archetype.kit();
            kb.setBaseValue(kit != null ? kit.knockbackResistance()
                    : archetype != null && archetype.shinigami()
                            ? ShinigamiSquadPlanner.tuning(archetype).knockbackResistance()
                            : 0.2D);
        }
        var scale = this.getAttribute(Attributes.SCALE);
        if (scale != null) {
            // A non-generated NPC keeps scale 1.
            scale.setBaseValue(archetype != null ? archetype.scale() : 1.0D);
        }
        // Health is refilled to the new maximum. readAdditionalSaveData restores the saved health
        // after this call.
        this.setHealth(this.getMaxHealth());
        // Equipment is set only on the server. A drop chance of 0 means the weapon never drops.
        if (!this.level().isClientSide()) {
            this.setItemSlot(EquipmentSlot.MAINHAND, weapon());
            this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        }
    }

    // Adopt the roll seed BEFORE setup, so the generated identity derives from it.
    public void setupGenerated(RaceNpcArchetype archetype, long seed) {
        // The seed must be in place before setup, because setup's profile and weapon lookups
        // regenerate the identity from the id and the seed.
        this.entityData.set(SEED, seed);
        setup(archetype.id());
    }

    public String npcId() {
        return this.entityData.get(NPC_ID);
    }

    public long seed() {
        return this.entityData.get(SEED);
    }

    protected void setSeed(long seed) {
        this.entityData.set(SEED, seed);
    }

    public @Nullable RaceNpcArchetype archetype() {
        var id = npcId();
        // The cache is keyed by id. A null result for a non-generated id is cached as well, so the
        // lookup repeats only when the id changes.
        if (!id.equals(archetypeFor)) {
            cachedArchetype = RaceNpcArchetype.byId(id);
            archetypeFor = id;
        }
        return cachedArchetype;
    }

    // True for every race-generated body.
    public boolean generated() {
        return archetype() != null;
    }

    // The procedural identity derived from archetype and seed.
    public RaceNpcGenerator.@Nullable Identity identity() {
        var id = npcId();
        long seed = seed();
        // Regenerates when nothing is cached, when the id changed or when the seed changed. With
        // no archetype the identity stays null, so that case enters this branch again on every
        // call.
        if (identity == null || !identityFor.equals(id) || identitySeed != seed) {
            var archetype = archetype();
            identity = archetype == null ? null : RaceNpcGenerator.generate(archetype, seed);
            identityFor = id;
            identitySeed = seed;
        }
        return identity;
    }

    public PocNpcs.Profile profile() {
        // race-generated NPCs get a race-derived profile; everything else comes
        // from the static registry
        var archetype = archetype();
        var kit = archetype == null ? null : archetype.kit();
        // Order of choice: a kit gives a duel profile, a shinigami archetype a squad profile, any
        // other archetype a plus profile at 20 health (speed 0.20 for PLUS_CHILD, else 0.18), and
        // a non-generated id its registry profile.
        if (kit != null) {
            return new PocNpcs.Profile(archetype.id(), PocNpcs.Brain.SHINIGAMI_DUEL, "",
                    kit.health(), kit.speed());
        }
        if (archetype != null && archetype.shinigami()) {
            var tuning = ShinigamiSquadPlanner.tuning(archetype);
            return new PocNpcs.Profile(archetype.id(), PocNpcs.Brain.SHINIGAMI_SQUAD, "",
                    tuning.health(), tuning.speed());
        }
        if (archetype != null) {
            return new PocNpcs.Profile(archetype.id(), PocNpcs.Brain.PLUS, "", 20.0D,
                    archetype == RaceNpcArchetype.PLUS_CHILD ? 0.20D : 0.18D);
        }
        return PocNpcs.profileOrPassive(npcId());
    }

    public ItemStack weapon() {
        // Order of choice: unarmed ids, duelist ids, a quincy kit weapon, a bow-carrying look, a
        // named kit weapon, an identity without a katana, and finally a custom zanpakuto built
        // from the identity's katana or the canon one.
        if (HearNpcs.unarmed(npcId())) {
            return ItemStack.EMPTY;
        }
        if (Arc6Npcs.duelist(npcId())) {
            return ItemStack.EMPTY;
        }
        var quincy = quincyWeapon();
        if (quincy != null) {
            return quincy;
        }
        // a character NPC carries the weapon its look declares
        var definition = definition();
        if (definition.look().weapon() == Maiden.Look.Weapon.QUINCY_BOW) {
            return new ItemStack(BleachItems.BOW_SPIRIT_DEFAULT.get());
        }
        var archetype = archetype();
        var kit = archetype == null ? null : archetype.kit();
        if (kit != null && kit.named() != null) {
            return kit.named().weapon().get();
        }
        // a generated identity without a katana carries nothing
        var identity = identity();
        if (identity != null && identity.katana() == null) {
            return ItemStack.EMPTY;
        }
        // The shopkeeper id borrows the katana of the plain urahara id.
        String swordOf = "urahara_shopkeeper".equals(npcId()) ? "urahara" : npcId();
        var katana = identity != null ? identity.katana() : CanonNpcSwords.katana(swordOf);
        var stack = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
        // The fresh stack gets a fixed guard, handle and colours. katana is dereferenced directly,
        // so the canon lookup must return a value for every id that reaches this point.
        CustomZanpakutoData.initializeFixedKatana(stack, katana.guard(),
                katana.handle(), katana.guardRgb(), katana.handleRgb(), katana.bladeRgb());
        return stack;
    }

    private @Nullable ItemStack quincyWeapon() {
        var archetype = archetype();
        var kit = archetype == null ? null : archetype.kit();
        // Returns null both when there is no quincy kit and when the kit's weapon is KATANA, so
        // weapon() goes on to its katana path in either case. A named kit wins over the weapon
        // kind.
        if (kit == null || kit.quincy() == null) {
            return null;
        }
        if (kit.named() != null) {
            return kit.named().weapon().get();
        }
        return switch (kit.quincy().weapon()) {
            case BOW -> new ItemStack(BleachItems.BOW_SPIRIT_DEFAULT.get());
            case LONGBOW -> new ItemStack(BleachItems.BOW_SPIRIT_LONGBOW.get());
            case SPIDERWEB_BOW -> new ItemStack(BleachItems.BOW_SPIRIT_SPIDERWEB.get());
            case CROSSBOW -> new ItemStack(BleachItems.BOW_SPIRIT_X_BOW.get());
            case SWORD -> new ItemStack(BleachItems.SPIRITSWORD_BAMBIETTA.get());
            case KATANA -> null;
        };
    }

    @Override
    public StoryNpcDefinition definition() {
        // a worn look outranks every identity
        var boss = bossDefinition();
        if (boss != null) {
            return boss;
        }
        var identity = identity();
        if (identity != null) {
            return identity.definition(); // race-rolled look
        }
        var id = npcId();
        // Registry definitions are cached by id. An unknown id returns the fallback without
        // caching it, so it is looked up again on each call.
        if (cachedDefinition != null && id.equals(definitionFor)) {
            return cachedDefinition;
        }
        var definition = StoryNpcs.byId(id);
        if (definition == null) {
            return PocNpcs.KENJI; // fallback definition for unknown ids
        }
        cachedDefinition = definition;
        definitionFor = id;
        return definition;
    }

    @Override
    public Component getName() {
        // Precedence: a custom name, then the rolled display name, then the definition's name key.
        // The key is used only when the definition's id equals npcId, so the fallback definition
        // of an unknown id lends no name.
        var identity = identity();
        if (hasCustomName()) {
            return super.getName();
        }
        if (identity != null) {
            return Component.literal(identity.displayName());
        }
        var named = definition();
        return named != null && named.nameKey() != null && named.id().equals(npcId())
                ? Component.translatable(named.nameKey())
                : super.getName();
    }

    // //                               Action puppet                               //
    public int actionKind() {
        return this.entityData.get(ACTION_KIND);
    }

    public String actionName() {
        return this.entityData.get(ACTION_NAME);
    }

    public long actionStart() {
        return this.entityData.get(ACTION_START);
    }

    public int actionTicks() {
        return this.entityData.get(ACTION_TICKS);
    }

    public boolean actionLoop() {
        return this.entityData.get(ACTION_LOOP);
    }

    public int actionSequence() {
        return this.entityData.get(ACTION_SEQUENCE);
    }

    public float actionSpeed() {
        return this.entityData.get(ACTION_SPEED);
    }

    // Hidden while fight-held or inside a flashstep's vanish window.
    public boolean hidden(double gameTime) {
        // A HIDDEN_UNTIL of 0 never hides anything, since game time is not negative.
        return this.entityData.get(FIGHT_HELD) || gameTime < this.entityData.get(HIDDEN_UNTIL);
    }

    public boolean drawn() {
        return this.entityData.get(DRAWN);
    }

    public boolean fighting() {
        return this.entityData.get(FIGHTING);
    }

    // Play an action for holdTicks (or until the next action). Server only;
    // the synced fields replicate to clients.
    void play(int kind, String name, int holdTicks, boolean loop) {
        // Plays at normal speed, 1.0.
        play(kind, name, holdTicks, loop, 1.0F);
    }

    // same, with a playback speed (0.5 = half)
    void play(int kind, String name, int holdTicks, boolean loop, float speed) {
        // Client calls are ignored, so only the server advances the sequence and clients just
        // follow the synced fields.
        if (this.level().isClientSide()) {
            return;
        }
        // A zero or negative speed falls back to 1.
        this.entityData.set(ACTION_SPEED, speed > 0F ? speed : 1.0F);
        this.entityData.set(ACTION_KIND, kind);
        this.entityData.set(ACTION_NAME, name == null ? "" : name);
        this.entityData.set(ACTION_START, this.level().getGameTime());
        this.entityData.set(ACTION_TICKS, holdTicks);
        this.entityData.set(ACTION_LOOP, loop);
        // Read-then-increment on every call. Sequence 7 becomes 8 even when the same clip name is
        // played again, so clients restart it.
        this.entityData.set(ACTION_SEQUENCE, actionSequence() + 1);
    }

    void stopAction() {
        // Writes only when something is playing, so repeated calls do not bump the sequence.
        if (actionKind() != ACTION_NONE) {
            play(ACTION_NONE, "", 0, false);
        }
    }

    // Plays a clip; an empty clip stops a running zombie clip.
    public void zombiePuppet(String clip, int holdTicks, boolean loop) {
        if (clip == null || clip.isEmpty()) {
            // Only a clip whose name starts with "zombie_" is stopped; any other running action
            // keeps going.
            if (actionKind() == ACTION_CLIP && actionName().startsWith("zombie_")) {
                stopAction();
            }
            return;
        }
        // A holdTicks below 1 is raised to 1.
        play(ACTION_CLIP, clip, Math.max(1, holdTicks), loop);
    }

    // true puts the NPC in its drawn combat stance; false sheathes it.
    void setDrawn(boolean drawn) {
        // Writes only when the stance actually changes.
        if (drawn() != drawn) {
            this.entityData.set(DRAWN, drawn);
        }
    }

    public String resurreccion() {
        return this.entityData.get(RESURRECCION);
    }

    public void setResurreccion(String state) {
        String wanted = state == null ? "" : state;
        // Null is normalised to empty before the comparison, so null and "" count as the same
        // state.
        if (!resurreccion().equals(wanted)) {
            this.entityData.set(RESURRECCION, wanted);
        }
    }

    public String schriftForm() {
        return this.entityData.get(SCHRIFT_FORM);
    }

    /**
     * Called every server tick from tick() with the current token; the comparison keeps unchanged
     * tokens from being written again.
     */
    private void setSchriftForm(String token) {
        String wanted = token == null ? "" : token;
        if (!schriftForm().equals(wanted)) {
            this.entityData.set(SCHRIFT_FORM, wanted);
        }
    }

    // Become a boss: the boss brain overrides the roster brain, the look rides
    // the synced override, and only the first install snapshots what endBoss
    // restores.
    void becomeBoss(@Nullable HumanNpcBrain brain, @Nullable NpcLook look, @Nullable UUID owner) {
        // The snapshot is taken only when a brain is installed for the first time, so later calls
        // cannot overwrite what endBoss restores.
        if (brain != null && bossBrain == null) {
            homeBeforeBoss = home;
            ownerBeforeBoss = placedOwner;
            lookBeforeBoss = this.entityData.get(LOOK_OVERRIDE);
            var kb = this.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
            knockbackBeforeBoss = kb == null ? -1D : kb.getBaseValue();
        }
        // A null brain keeps any existing boss brain, and a null look or owner leaves those
        // unchanged, so one call can update a single part.
        if (brain != null) {
            this.bossBrain = brain;
        }
        if (look != null) {
            this.entityData.set(LOOK_OVERRIDE, NpcLookCodec.encode(look));
        }
        if (owner != null) {
            this.placedOwner = owner;
        }
        // Home moves to the current position on every call, whatever the arguments.
        this.home = this.position();
    }

    public boolean isBoss() {
        return this.bossBrain != null;
    }

    // Wear a look while keeping the base definition's kind.
    void wearLook(NpcLook look) {
        // Unlike becomeBoss, this snapshots nothing and installs no brain. The prefix makes
        // bossDefinition keep the base kind instead of BOSS.
        if (look != null) {
            this.entityData.set(LOOK_OVERRIDE, KEEP_KIND + NpcLookCodec.encode(look));
        }
    }

    // Marks the boss to return to its pre-boss home and owner when it ends.
    void bossReturns() {
        // Has no effect unless a boss brain is installed.
        if (bossBrain != null) {
            bossReturns = true;
        }
    }

    // Drop the boss mode: the roster brain answers again, the look and
    // knockback resistance are restored, and the fight state is cleared.
    void endBoss() {
        // Calling it without a boss brain does nothing, so repeated calls are harmless.
        if (bossBrain == null) {
            return;
        }
        // The roster brain field was never replaced, so brain() returns it again once bossBrain is
        // null.
        bossBrain = null;
        if (bossReturns) {
            if (homeBeforeBoss != null) {
                home = homeBeforeBoss;
            }
            // The owner is restored even when the snapshot is null, while home is restored only
            // when a snapshot exists.
            placedOwner = ownerBeforeBoss;
        }
        bossReturns = false;
        // Restores the look from before the first becomeBoss. That may be a worn look or the empty
        // native look.
        this.entityData.set(LOOK_OVERRIDE, lookBeforeBoss);
        var kb = this.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null && knockbackBeforeBoss >= 0D) {
            kb.setBaseValue(knockbackBeforeBoss);
        }
        // The snapshot fields are reset so the next becomeBoss takes a fresh snapshot.
        homeBeforeBoss = null;
        ownerBeforeBoss = null;
        lookBeforeBoss = "";
        knockbackBeforeBoss = -1D;
        kendoLive = false;
        stopAction();
        setDrawn(false);
        this.entityData.set(HIDDEN_UNTIL, 0L);
        this.getNavigation().stop();
        setSprinting(false);
        // duel(null) also cancels the fight and clears the target.
        duel(null);
    }

    private @Nullable StoryNpcDefinition bossDefinition() {
        String encoded = this.entityData.get(LOOK_OVERRIDE);
        // An empty override means the native look, and definition() moves on to identity or
        // registry.
        if (encoded.isEmpty()) {
            return null;
        }
        // The definition is rebuilt only when the encoded string changes. Every field except the
        // look and possibly the kind is copied from the base definition.
        if (bossDefinition == null || !encoded.equals(bossLookFor)) {
            var base = StoryNpcs.byId(npcId());
            if (base == null) {
                // An unknown base id uses the same fallback definition as definition().
                base = PocNpcs.KENJI;
            }
            boolean keep = encoded.startsWith(KEEP_KIND);
            String look = keep ? encoded.substring(KEEP_KIND.length()) : encoded;
            bossDefinition = new StoryNpcDefinition(base.id(),
                    base.nameKey(), base.titleKey(), keep ? base.kind() : NpcKind.BOSS,
                    base.faction(), base.ownFactionLoyalty(), NpcLookCodec.decode(look), base.body(),
                    base.maiden());
            bossLookFor = encoded;
        }
        return bossDefinition;
    }

    // hidden for the given ticks from now
    void hideFor(int ticks) {
        // Hidden from now until now plus ticks; hidden() compares against that absolute time.
        this.entityData.set(HIDDEN_UNTIL, this.level().getGameTime() + ticks);
    }

    // //                                  Drive                                    //

    // The boss brain wins; otherwise the profile's brain kind picks the brain.
    HumanNpcBrain brain() {
        // A boss brain overrides the roster brain without replacing it.
        if (bossBrain != null) {
            return bossBrain;
        }
        var id = npcId();
        // Rebuilt only when the id changes, with one brain class per profile brain kind. For
        // SHINIGAMI_DUEL, requireNonNull throws if there is no archetype.
        if (brain == null || !brainFor.equals(id)) {
            brainFor = id;
            brain = switch (profile().brain()) {
                case SHINIGAMI_PATROL -> new ShinigamiPatrolBrain(this);
                case QUINCY_HUNTER -> new QuincyHunterBrain(this);
                case PASSIVE -> new PassiveBrain(this);
                case SHINIGAMI_SQUAD -> new ShinigamiSquadBrain(this, ShinigamiSquadPlanner.tuning(archetype()));
                case PLUS -> new PlusBrain(this);
                case HAKUDA -> new HakudaBrain(this);
                case SHINIGAMI_DUEL -> new ShinigamiDuelBrain(this, Objects.requireNonNull(archetype()).kit());
                case QUINCY_SPAR -> new QuincySparBrain(this);
                case DUEL_YORUICHI -> new DuelBossBrain(this, DuelBossBrain.Kit.YORUICHI);
                case DUEL_CANDICE -> new DuelBossBrain(this, DuelBossBrain.Kit.CANDICE);
                case TRIAL_SPIRIT -> new SpiritTrialBrain(this);
                case TRIAL_SHADOW -> new ShadowTrialBrain(this);
            };
        }
        return brain;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Dead or no-AI bodies skip the brain entirely.
        if (!this.isAlive() || this.isNoAi()) {
            return;
        }
        // a fight-held body stays planted
        if (fightHolding()) {
            stationary();
            return;
        }
        // Subclasses can opt out here while the vanilla server step above still runs.
        if (!brainDriven()) {
            return;
        }
        brain().tick(level, level.getGameTime());
    }

    /**
     * Subclasses return false to keep the body out of brain ticks.
     */
    protected boolean brainDriven() {
        return true;
    }

    // inside a duel or spar bout
    public boolean inBout() {
        // True when either a duel foe or a spar partner is set.
        return duelFoe != null || sparPartner != null;
    }

    public boolean fightHolding() {
        // True from the first fightHold call (fightHoldUntil non-zero) through the burn phase, not
        // only once FIGHT_HELD is set.
        return fightHoldUntil != 0L || this.entityData.get(FIGHT_HELD);
    }

    public boolean fightHeld() {
        return this.entityData.get(FIGHT_HELD);
    }

    // Hold the body still until `until` (game time). With burnTicks > 0 clients
    // play dissolve effect 5 and FIGHT_HELD is set once the burn ends; otherwise
    // it is set at once. Only the first call starts the hold.
    public void fightHold(long until, int burnTicks) {
        // Refused on the client and for a dead, removed or leaving body.
        if (!(this.level() instanceof ServerLevel server) || !this.isAlive()
                || this.isRemoved() || sentOn()) {
            return;
        }
        boolean wasHeld = fightHoldUntil != 0L;
        // Every accepted call updates the end time, but only the first one does the setup below.
        // The clamp keeps 0 free as the no-hold marker: fightHold(0, 20) still starts a hold,
        // which fightHoldTick ends on the next server tick it checks.
        fightHoldUntil = Math.max(1L, until);
        if (wasHeld) {
            return;
        }
        // On the first call only: stop guard, kendo and action, drop the target, close dialogues
        // and freeze in place.
        cancelFight();
        setTargetEntity(null);
        Dialogues.closeFor(this);
        stationary();
        long now = server.getGameTime();
        if (burnTicks > 0) {
            // With burnTicks 20 at game time 1000, fightHoldTick turns FIGHT_HELD on from tick
            // 1020.
            fightBurnEnd = now + burnTicks;
            PacketDistributor.sendToPlayersTrackingEntity(this,
                    new DeathDissolvePayload(this.getId(), 5,
                            (float) this.getX(), (float) (this.getY() + this.getBbHeight()), (float) this.getZ(), 0F,
                            1F, 0F, -1, 0, this.getRandom().nextFloat(), now));
        } else {
            fightBurnEnd = now;
            this.entityData.set(FIGHT_HELD, true);
        }
    }

    // End a fight hold: clear the held state and, for a live body, play
    // dissolve effect 6. Does nothing if no hold is active.
    public void fightRelease() {
        // Returns early only when both markers are off, so a FIGHT_HELD left set without a timer
        // still gets cleared.
        if (fightHoldUntil == 0L && !this.entityData.get(FIGHT_HELD)) {
            return;
        }
        // State is cleared before the liveness check, so a dead or leaving body still ends its
        // hold; only the effect packet needs a live body on the server.
        fightHoldUntil = 0L;
        fightBurnEnd = 0L;
        this.entityData.set(FIGHT_HELD, false);
        if (!(this.level() instanceof ServerLevel server) || !this.isAlive()
                || this.isRemoved() || sentOn()) {
            return;
        }
        stationary();
        PacketDistributor.sendToPlayersTrackingEntity(this,
                new DeathDissolvePayload(this.getId(), 6,
                        (float) this.getX(), (float) this.getY(), (float) this.getZ(), 0F,
                        1F, 0F, -1, 0, this.getRandom().nextFloat(), server.getGameTime()));
    }

    // Releases the hold when it expires; sets FIGHT_HELD once the burn is over.
    private void fightHoldTick(ServerLevel server) {
        long now = server.getGameTime();
        // Reaching the end time releases the hold and returns, so FIGHT_HELD is not set on the
        // final tick.
        if (now >= fightHoldUntil) {
            fightRelease();
            return;
        }
        if (!this.entityData.get(FIGHT_HELD) && now >= fightBurnEnd) {
            this.entityData.set(FIGHT_HELD, true);
        }
    }

    @Override
    public boolean isInvisible() {
        // During the burn phase the body still renders; it turns invisible only once FIGHT_HELD is
        // set.
        return super.isInvisible() || this.entityData.get(FIGHT_HELD);
    }

    @Override
    public boolean canBeSeenByAnyone() {
        // Mobs stop seeing the body from the start of the hold, including the burn phase.
        return !fightHolding() && super.canBeSeenByAnyone();
    }

    @Override
    public void tick() {
        super.tick();
        // The hold timer runs here rather than in customServerAiStep, so it also expires for no-AI
        // bodies.
        if (fightHoldUntil != 0L && this.level() instanceof ServerLevel held) {
            fightHoldTick(held);
        }
        // enemy-role NPCs update their state glow
        if (!this.level().isClientSide() && enemy()) {
            PlayerStateGlowService.updateNonPlayer(this);
        }
        // FIGHTING lingers for a while after the last tick with a live target
        if (!this.level().isClientSide()) {
            long now = this.level().getGameTime();
            // Both a stored target id and a target that still resolves are needed; target()
            // returns null once that entity died or left.
            if (this.isAlive() && targetId != null && target() != null) {
                lastFightTick = now;
            }
            // Example: a last live target at tick 100 keeps FIGHTING true through tick 160, and it
            // turns false at 161.
            boolean fighting = this.isAlive() && (now - lastFightTick) <= FIGHT_LINGER_TICKS;
            if (fighting() != fighting) {
                this.entityData.set(FIGHTING, fighting);
            }
        }
        if (!this.level().isClientSide()) {
            // Runs every server tick; setSchriftForm writes only when the token changes.
            setSchriftForm(NpcSchriftState.token(this));
        }
        // a no-AI NPC keeps no horizontal motion or pathing
        if (this.level() instanceof ServerLevel && this.isNoAi()) {
            // Stops pathing every tick so a no-AI body does not drift; vertical motion is kept so
            // it can still fall.
            this.getNavigation().stop();
            this.setDeltaMovement(0.0D, this.getDeltaMovement().y, 0.0D);
        }
        // a sent-on NPC is discarded once its time runs out
        if (sentOnUntil >= 0L && this.level() instanceof ServerLevel departing
                && departing.getGameTime() >= sentOnUntil) {
            this.discard();
        }
    }

    /**
     * -1 means not leaving. Otherwise this is the game time at which tick() discards the body.
     */
    private long sentOnUntil = -1L;
    /**
     * Id the cached enemy flag belongs to; null forces the first lookup.
     */
    private @Nullable String enemyFor;
    private boolean enemy;

    // true while the NPC is leaving
    public boolean sentOn() {
        return sentOnUntil >= 0L;
    }

    void sendOn(int ticks) {
        // Refused on the client and when already leaving, so the first departure time stands.
        if (!(this.level() instanceof ServerLevel server) || sentOn()) {
            return;
        }
        cancelFight();
        // The leaving body becomes inert: no AI, invulnerable and without horizontal motion.
        this.setNoAi(true);
        this.setInvulnerable(true);
        this.getNavigation().stop();
        this.setDeltaMovement(0.0D, this.getDeltaMovement().y, 0.0D);
        // A ticks value below 1 still gives one tick before discard.
        sentOnUntil = server.getGameTime() + Math.max(1, ticks);
    }

    // Leave after the given ticks; a placed NPC is un-registered so it does not return.
    public void leave(int ticks) {
        sendOn(ticks);
        // placed is cleared after forgetting, so the later removal does not forget the placement a
        // second time.
        if (placed && this.level() instanceof ServerLevel server) {
            PlacedNpcs.get(server).forget(this.getUUID());
        }
        placed = false;
    }

    // //                              Player interaction                           //
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks pass, so one right-click is handled only once.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // Checks run in order: leaving, held, interaction rules or dead, own target or fighting,
        // enemy role, the oasis_fraccion id. Then come academy duels, the Aizen trial, plus
        // archetypes, the merchant, and finally talk.
        if (player instanceof ServerPlayer sp) {
            if (sentOn()) {
                return InteractionResult.PASS;
            }
            if (fightHolding()) {
                return InteractionResult.PASS;
            }
            if (!StoryNpcRules.mayInteract(visibility(), npcOwner(),
                    sp.getUUID()) || !PlacedNpcs.sentToCharacter(this, sp) || !this.isAlive()) {
                return InteractionResult.PASS;
            }
            if (sp.getUUID().equals(targetId) || this.fighting()) {
                // combat has priority over interaction
                return InteractionResult.PASS;
            }
            if (enemy()) {
                return InteractionResult.PASS;
            }
            if ("oasis_fraccion".equals(npcId())) {
                return InteractionResult.PASS;
            }
            if (AcademyDuels.interact(sp, this)) {
                return InteractionResult.SUCCESS;
            }
            if (AizenTrial.interact(sp, this)) {
                return InteractionResult.SUCCESS;
            }
            var archetype = archetype();
            if (archetype != null && archetype.plus()) {
                PlusKonso.interact(sp, this);
                return InteractionResult.SUCCESS;
            }
            // A merchant faces the player and records the talk before trying the shop. merchantId
            // is read again because that state can change meanwhile, and if the shop does not open
            // the code falls through to talk.
            if (merchantId() != null) {
                face(sp);
                this.getNavigation().stop();
                QuestService.onTalk(sp, npcId(), false);
                if (merchantId() != null && MerchantService.open(sp, this)) {
                    return InteractionResult.SUCCESS;
                }
            }
            talk(sp);
            return InteractionResult.SUCCESS;
        }
        // The client side always reports SUCCESS; the server branch above decides what actually
        // happens.
        return InteractionResult.SUCCESS;
    }

    @Override
    public @Nullable String merchantId() {
        // No shop while leaving, fight-held or dead.
        if (sentOn() || fightHolding() || !isAlive()) {
            return null;
        }
        var id = npcId();
        if ("urahara_shopkeeper".equals(id)) {
            return "urahara";
        }
        // Past this point only the urahara id on a server can still be a merchant.
        if (!"urahara".equals(id) || !(this.level() instanceof ServerLevel server)) {
            return null;
        }
        // With no owner the shop is open. With an owner, there is no shop if the owner is offline
        // or if storyEntry is true for them with this profile's dialogue.
        var owner = npcOwner();
        if (owner == null) {
            return "urahara";
        }
        var ownerPlayer = server.getServer().getPlayerList().getPlayer(owner);
        return ownerPlayer == null
                || Dialogues.storyEntry(ownerPlayer, profile().dialogue(), this)
                ? null : "urahara";
    }

    // Key-press interaction; same as a main-hand right click.
    public void interactByKey(ServerPlayer player) {
        mobInteract(player, InteractionHand.MAIN_HAND);
    }

    // Face the player, stop pathing, then open the NPC's dialogue. Returns
    // whether one was opened.
    public boolean talk(ServerPlayer player) {
        // Facing the player and the quest talk event happen even when no dialogue opens.
        face(player);
        this.getNavigation().stop();
        QuestService.onTalk(player, npcId(), false);
        String dialogueId = profile().dialogue();
        // Opens only when the profile names a dialogue that is registered; an empty or unknown id
        // returns false.
        if (!dialogueId.isEmpty() && DialogueRegistry.get(dialogueId) != null) {
            return Dialogues.open(player, dialogueId, this);
        }
        return false;
    }

    // //                                   Target                                  //

    // The acquired target entity (server-resolved), or null when dead, removed
    // or not found.
    public @Nullable LivingEntity target() {
        // Null on the client, since resolving the id needs the server level.
        if (targetId == null || !(this.level() instanceof ServerLevel server)) {
            return null;
        }
        var entity = server.getEntity(targetId);
        if (entity == null) {
            // fall back to the player list for players not found by entity lookup
            var player = server.getServer().getPlayerList().getPlayer(targetId);
            // A player found this way counts only when they are in the same level as this body.
            entity = player != null && player.level() == level() ? player : null;
        }
        if (entity instanceof LivingEntity living && living.isAlive() && !living.isRemoved()) {
            return living;
        }
        return null;
    }

    void setTargetEntity(@Nullable LivingEntity living) {
        // Clearing stores null in both the id and vanilla's target.
        this.targetId = living == null ? null : living.getUUID();
        this.setTarget(living); // keep vanilla's target in sync
    }

    // Target a spar partner; null clears the fight.
    public void spar(@Nullable LivingEntity partner) {
        // Unlike duel, this sets no spar partner; sparWith stores the partner id that hostileTo
        // checks.
        setTargetEntity(partner);
        if (partner == null) {
            cancelFight();
        }
    }

    public void sparWith(@Nullable UUID partner) {
        this.sparPartner = partner;
    }

    public @Nullable UUID sparPartner() {
        return sparPartner;
    }

    // Standing order: fixed max health + hit scale.
    public void scaleForOrder(float health, float hits) {
        // A negative health becomes 0, which applyOrderHealth treats as keeping the profile value.
        // Non-positive hit scales fall back to 1. Health is then refilled to the new maximum.
        orderHealth = Math.max(0F, health);
        hitScale = hits > 0F ? hits : 1F;
        applyOrderHealth();
        this.setHealth(this.getMaxHealth());
    }

    // the brain state, with `+slot` when this body holds the duel slot
    public String fightState() {
        // Example result: the brain state with "+slot" appended while a duel brain holds the duel
        // slot.
        return brain().state() + ((brain() instanceof ShinigamiDuelBrain
                && ShinigamiDuelBrain.holdsSlot(this)) ? "+slot" : "");
    }

    public Map<String, Float> orderDamage() {
        // Read-only view; hurtServer keeps filling the underlying map.
        return Collections.unmodifiableMap(orderDamage);
    }

    // //                            Burst guard                                    //
    // Burst cap as a fraction of max health (0 = off), per attacker.
    public void guardBursts(float total) {
        // Example: 0.25 on a 40-health body lets burstGuarded limit each attacker against 10
        // damage per window. Negative values switch the cap off.
        burstCap = Math.max(0F, total);
    }

    // Limits a hit by what the attacker already dealt inside the burst window.
    private float burstGuarded(ServerLevel server, DamageSource source, float amount) {
        // Skipped when the cap is off, for non-positive hits and for damage that bypasses
        // invulnerability.
        if (burstCap <= 0F || amount <= 0F || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return amount;
        }
        UUID by = burstAttacker(source);
        if (by == null) {
            return amount;
        }
        long now = server.getGameTime();
        float[] burst = bursts.get(by);
        // Earlier damage counts only while the window is at most 30 ticks old; otherwise the
        // attacker starts again from 0.
        float taken = burst != null && (now - (long) burst[0]) <= 30L ? burst[1] : 0F;
        // The limit is the fraction times the current max health, so it follows any later change
        // in max health.
        float through = OrderRules.burstGuard(amount, taken, burstCap * this.getMaxHealth());
        // Counts a guard only when more than 0.01 was trimmed, so float rounding is not tallied.
        if (through < amount - 0.01F) {
            count("burst_guard");
        }
        return through;
    }

    // Adds landed damage to the attacker's burst window.
    private void burstTaken(ServerLevel server, DamageSource source, float amount) {
        // Nothing is tracked while the cap is off.
        if (burstCap <= 0F) {
            return;
        }
        UUID by = burstAttacker(source);
        if (by == null) {
            return;
        }
        long now = server.getGameTime();
        float[] burst = bursts.get(by);
        // Within 30 ticks of the window start, damage adds up; a later hit opens a new window at
        // now holding just this amount.
        if (burst != null && (now - (long) burst[0]) <= 30L) {
            burst[1] += amount;
        } else {
            // Once nine attackers are tracked, a new attacker wipes every window before it is
            // added, so all earlier attackers restart from 0.
            if (bursts.size() > 8) {
                bursts.clear(); // keep the map bounded
            }
            bursts.put(by, new float[] { now, amount });
        }
    }

    private static @Nullable UUID burstAttacker(DamageSource source) {
        // Prefers the responsible entity over the direct one, so a shooter counts rather than its
        // projectile. Damage with neither gives null and passes the burst guard untouched.
        return source.getEntity() != null ? source.getEntity().getUUID()
                : source.getDirectEntity() != null ? source.getDirectEntity().getUUID() : null;
    }

    // //                                 Order facts                               //
    public float hitScale() {
        return hitScale;
    }

    void hitScale(float scale) {
        // A non-positive scale falls back to 1.
        hitScale = scale > 0F ? scale : 1F;
    }

    public void raidHitScale(float scale) {
        hitScale(scale);
    }

    public void raid(@Nullable RaidRules rules) {
        raid = rules;
    }

    public @Nullable RaidRules raid() {
        return raid;
    }

    public void raidOpenUp(int ticks) {
        // The raid hooks act only on a ShinigamiDuelBrain; with any other brain they do nothing,
        // report false, or report phase 0.
        if (brain() instanceof ShinigamiDuelBrain d) {
            d.openUp(level().getGameTime(), ticks);
        }
    }

    public boolean raidBreakTell(int ticks) {
        return brain() instanceof ShinigamiDuelBrain d && d.breakTell(level().getGameTime(), ticks);
    }

    public boolean raidOpen() {
        return brain() instanceof ShinigamiDuelBrain d && d.raidOpen(level().getGameTime());
    }

    public int raidPhase() {
        return brain() instanceof ShinigamiDuelBrain d ? d.phase() : 0;
    }

    public void raidLeave() {
        // Discards at once, without the sendOn delay or the placement bookkeeping of leave.
        discard();
    }

    public void raidTarget(@Nullable LivingEntity target) {
        this.setTargetEntity(target);
    }

    public void armorForOrder(float armor) {
        // A negative armor becomes 0, which leaves the attribute untouched.
        orderArmor = Math.max(0F, armor);
        applyOrderHealth();
    }

    private void applyOrderHealth() {
        var max = this.getAttribute(Attributes.MAX_HEALTH);
        // A zero order value leaves the attribute as setup set it. This runs after setup on load,
        // so order values override the profile values again.
        if (max != null && orderHealth > 0F) {
            max.setBaseValue(orderHealth);
        }
        var armor = this.getAttribute(Attributes.ARMOR);
        if (armor != null && orderArmor > 0F) {
            armor.setBaseValue(orderArmor);
        }
    }

    // Begin a duel with `foe`; null ends it and clears the target.
    public void duel(@Nullable LivingEntity foe) {
        // With a foe, brain().onHurt makes the brain engage it as if hurt by it. A foe on the
        // client only stores the id.
        duelFoe = foe == null ? null : foe.getUUID();
        if (foe == null) {
            cancelFight();
            setTargetEntity(null);
        } else if (this.level() instanceof ServerLevel server) {
            brain().onHurt(server, foe);
        }
    }

    // //                                 Alignment                                 //

    // Whether this NPC should currently fight `candidate`. Order: raid rules >
    // zombie targeting > friends > spar > duel > enemy role > faction hostility.
    public boolean hostileTo(LivingEntity candidate) {
        // A null candidate is never hostile.
        if (candidate == null) {
            return false;
        }
        if (raid != null) {
            // Raid rules decide on their own; friends, spar and faction are not consulted.
            return candidate.isAlive() && raid.mayHit(candidate);
        }
        if (ZombieRoster.isZombie(this)) {
            return ZombieTargeting.hostile(this, candidate);
        }
        if (friends.contains(candidate.getUUID())) {
            return false;
        }
        // A spar targets only its partner, and not once a duel brain has yielded or called a truce
        // with it.
        if (sparPartner != null) {
            return candidate.isAlive() && sparPartner.equals(candidate.getUUID())
                    && (!(brain() instanceof ShinigamiDuelBrain duel) || !duel.yielded() && !duel.truce(candidate));
        }
        if (duelFoe != null) {
            return candidate.isAlive() && duelFoe.equals(candidate.getUUID());
        }
        if (enemy()) {
            return enemyHostileTo(candidate);
        }
        // The remaining inputs go to NpcHostility: faction, player and creative flags, passive
        // story NPCs, the candidate's factions, monsters that are not story NPCs, faction standing
        // for server players, and ticks since the candidate last hurt this body (-1 for never).
        FactionIdentity.Faction faction = definition().faction().main();
        boolean player = candidate instanceof Player;
        boolean creative = candidate instanceof Player p && (p.isCreative() || p.isSpectator());
        boolean passive = candidate instanceof StoryNpc npc && npc.npcKind() == NpcKind.PASSIVE;
        // Faction standing is looked up only for server players when this NPC has a main faction;
        // every other case passes 0.
        int loyalty = candidate instanceof ServerPlayer sp && faction != null ? FactionStanding.effective(sp, faction)
                : 0;
        Long hurt = grudges.get(candidate.getUUID());
        long since = hurt == null ? -1L : this.level().getGameTime() - hurt;
        boolean hunted = candidate instanceof Monster && !(candidate instanceof StoryNpc);
        return NpcHostility.hostile(faction,
                new NpcHostility.Candidate(candidate == this, candidate.isAlive(), player, creative, passive,
                        Factions.of(candidate), hunted, loyalty, since));
    }

    // Enemy-role hostility: survival players, recent attackers and hollow monsters.
    private boolean enemyHostileTo(LivingEntity candidate) {
        // Self, dead and removed candidates are never hostile.
        if (candidate == this || !candidate.isAlive() || candidate.isRemoved()) {
            return false;
        }
        if (brain() instanceof ShinigamiDuelBrain duel && (duel.yielded() || duel.truce(candidate))) {
            return false;
        }
        // Enemy-role bodies never fight each other, matching considersEntityAsAlly.
        if (candidate instanceof HumanNpcEntity other && other.enemy()) {
            return false;
        }
        // Survival and adventure players are always hostile; creative and spectator players never
        // are.
        if (candidate instanceof Player p) {
            return !p.isCreative() && !p.isSpectator();
        }
        if (candidate instanceof StoryNpc npc && npc.npcKind() == NpcKind.PASSIVE) {
            return false;
        }
        Long hurt = grudges.get(candidate.getUUID());
        // A hit within the last 400 ticks makes any remaining candidate hostile, such as a
        // non-hollow mob that struck first.
        if (hurt != null && this.level().getGameTime() - hurt <= 400L) {
            return true;
        }
        return candidate instanceof Monster && !(candidate instanceof StoryNpc)
                && Factions.of(candidate).main() == FactionIdentity.Faction.HOLLOW;
    }

    // Whether this NPC's archetype has the enemy role (cached per id).
    public boolean enemy() {
        var id = npcId();
        // Cached per id like archetype(); an unknown id caches false.
        if (!id.equals(enemyFor)) {
            RaceNpcArchetype archetype = RaceNpcArchetype.byId(id);
            enemy = archetype != null && archetype.enemy();
            enemyFor = id;
        }
        return enemy;
    }

    // enemy-role NPCs treat each other as allies
    @Override
    protected boolean considersEntityAsAlly(Entity other) {
        // Enemy-role NPCs count every other enemy-role body as an ally; all other cases defer to
        // vanilla.
        return enemy() && other instanceof HumanNpcEntity npc && npc.enemy()
                || super.considersEntityAsAlly(other);
    }

    /**
     * Reads the roster brain field directly, so the check builds no brain and ignores a boss
     * brain.
     */
    @Override
    public boolean isPushable() {
        // passive NPCs and fight-held bodies cannot be pushed
        return !(this.brain instanceof PassiveBrain) && !fightHolding() && super.isPushable();
    }

    // The best visible hostile player or monster in range, scored by NpcHostility.
    @Nullable LivingEntity findEnemy(ServerLevel server, double range) {
        // The search box is the bounding box grown by range on every side, so corners reach
        // further than range itself.
        AABB box = this.getBoundingBox().inflate(range);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        // Enemy-role bodies rank with enemyPriority, all others with priority; the lowest score
        // wins.
        boolean playersFirst = enemy();
        for (LivingEntity candidate : server
                .getEntitiesOfClass(LivingEntity.class, box, e -> e != this && e.isAlive())) {
            // Only players and monsters qualify. A server player must also be one this NPC is sent
            // to, so an owner-only NPC does not hunt players who cannot see it.
            if ((candidate instanceof Player || candidate instanceof Monster)
                    && (!(candidate instanceof ServerPlayer sp)
                            || (StoryNpcRules.sentTo(visibility(),
                                    npcOwner(), sp.getUUID())
                            && PlacedNpcs.sentToCharacter(this, sp)))
                    && hostileTo(candidate) && hasLineOfSight(candidate)) {
                var grudge = grudges.get(candidate.getUUID());
                // The descriptor only carries the player flag and the grudge age, because
                // hostility was already checked above.
                var descriptor = new NpcHostility.Candidate(false, true,
                        candidate instanceof Player, false, false, null, false, 0,
                        grudge == null ? -1L : server.getGameTime() - grudge);
                double score = playersFirst ? NpcHostility.enemyPriority(descriptor, this.distanceTo(candidate))
                        : NpcHostility.priority(descriptor, this.distanceTo(candidate));
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        return best;
    }

    // //                                 Damage                                    //

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The shopkeeper takes only generic kill damage.
        if ("urahara_shopkeeper".equals(npcId()) && !source.is(DamageTypes.GENERIC_KILL)) {
            return false;
        }
        // a fight-held body takes only bypassing damage
        if (fightHolding() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        // a non-lethal spar yields its bout instead of dying; a yielded sparrer
        // ignores ordinary hits
        var spar = brain() instanceof ShinigamiDuelBrain duel && duel.nonLethal() ? duel : null;
        if (spar != null && spar.yielded() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        // The burst guard trims first, so a trimmed hit may no longer count as lethal in the
        // checks below.
        amount = burstGuarded(level, source, amount);
        // Example: at 6 health in a non-lethal spar, a hit of 8 is a last blow. It is cut to 5,
        // the body stays at 1, and the bout is yielded below.
        boolean lastBlow = spar != null && amount >= this.getHealth() - 0.5F
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (lastBlow) {
            amount = Math.max(0F, this.getHealth() - 1F); // hold at 1 health
        }
        // an immortal boss brain absorbs lethal hits instead of dying
        if (bossBrain != null && !bossBrain.mortal()
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // The boss brain may absorb the hit outright. If not, a lethal hit lands only down to
            // 1 health, and the brain is then told with Float.MAX_VALUE.
            if (bossBrain.absorbsLethal(level, amount)) {
                return false;
            }
            if (amount >= this.getHealth() - 0.5F) {
                boolean landed = super.hurtServer(level, source, Math.max(0F, this.getHealth() - 1F));
                bossBrain.absorbsLethal(level, Float.MAX_VALUE);
                return landed;
            }
        }
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt) {
            // Only landed hits count toward the attacker's burst window.
            burstTaken(level, source, amount);
        }
        // record damage by type and attacker while an order's burst cap is on
        if (hurt && burstCap > 0F && orderDamage.size() < 16) {
            Entity by = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
            // Keys are the message id and attacker type joined by a slash, with "-" for no entity
            // and "self" for this body. Once 16 keys exist, nothing more is recorded.
            String who = by == null ? "-" : by == this ? "self" : by.getType().toShortString();
            orderDamage.merge(source.getMsgId() + "/" + who, amount, Float::sum);
        }
        // The yielding blow returns here, so it records no grudge and skips onHurt and onDamaged.
        if (lastBlow) {
            LivingEntity winner = source.getEntity() instanceof LivingEntity le && le != this ? le : null;
            spar.yieldBout(level, winner);
            return hurt;
        }
        // Self-damage and hits from friends leave no grudge and trigger no onHurt.
        if (hurt && source.getEntity() instanceof LivingEntity attacker && attacker != this
                && !friends.contains(attacker.getUUID())) {
            if (spar != null) {
                // A landed non-lethal hit during a spar asks the duel brain for a rematch with the
                // attacker.
                spar.rematch(attacker);
            }
            // remember the attacker, then let the brain answer
            grudges.put(attacker.getUUID(), level.getGameTime());
            brain().onHurt(level, attacker);
        }
        if (hurt) {
            // onDamaged runs for every landed hit, with the living attacker, else the living
            // direct entity, else null.
            LivingEntity by = source.getEntity() instanceof LivingEntity le ? le
                    : source.getDirectEntity() instanceof LivingEntity ld ? ld : null;
            brain().onDamaged(level, by, source, amount);
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        // An immortal boss is kept at 1 health unless removed by force; both super.die and onDeath
        // are skipped.
        if (bossBrain != null && !bossBrain.mortal()
                && this.level() instanceof ServerLevel bl && !removedByForce(source)) {
            setHealth(1F);
            bossBrain.absorbsLethal(bl, Float.MAX_VALUE);
            return;
        }
        super.die(source);
        if (this.level() instanceof ServerLevel server) {
            brain().onDeath(server);
        }
    }

    // Forced removal (generic kill or falling out of the world) is not absorbed.
    static boolean removedByForce(DamageSource source) {
        // These two damage types are the ones that get past the immortal-boss hold in die().
        return source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public void befriend(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        // Besides adding the friend, this drops its grudge, ends a duel with it and clears it as
        // the target.
        friends.add(entity.getUUID());
        grudges.remove(entity.getUUID());
        if (entity.getUUID().equals(duelFoe)) {
            duel(null);
        }
        if (getTarget() == entity) {
            setTargetEntity(null);
        }
    }

    public boolean friendOf(UUID id) {
        return friends.contains(id);
    }

    public void standDown() {
        // Every grudge is forgotten and any duel ends; friends and the spar partner are kept.
        grudges.clear();
        duel(null);
    }

    public void remember(LivingEntity entity) {
        if (entity != null) {
            // Stores the current tick; hostility checks measure grudge age from it.
            grudges.put(entity.getUUID(), this.level().getGameTime());
        }
    }

    public void huntDown(LivingEntity entity) {
        if (entity == null || !(this.level() instanceof ServerLevel server)) {
            return;
        }
        // A fresh grudge is recorded first, so hostility checks agree, and then the brain engages.
        remember(entity);
        brain().onHurt(server, entity);
    }

    boolean grudgeWithin(@Nullable Entity entity, long ticks) {
        Long at = entity == null ? null : grudges.get(entity.getUUID());
        // Example: a grudge stored at tick 500 is within 400 ticks up to tick 900.
        return at != null && this.level().getGameTime() - at <= ticks;
    }

    // drop grudges older than 400 ticks
    void forgetOldGrudges(long now) {
        // Uses the same 400-tick limit as enemyHostileTo, so pruned grudges no longer mattered
        // there anyway.
        grudges.values().removeIf(at -> now - at > 400L);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Vanilla's check runs only after this NPC's own hostility rules agree.
        return target != null && hostileTo(target) && super.canAttack(target);
    }

    // //                               Kendo bridge                                //
    @Override
    public void playKendoClip(String clip, int ticks) {
        // The clip plays once without looping, and the brain is told how long it lasts.
        play(ACTION_CLIP, clip, ticks, false);
        brain().onKendoClip(ticks);
    }

    @Override // no target while the brain locks the aim
    public @Nullable LivingEntity kendoTarget() {
        // Either kind of aiming brain can lock the aim; with the lock, kendo moves get no target.
        if (brain() instanceof ShinigamiDuelBrain duel && duel.aimLocked()) {
            return null;
        }
        if (brain() instanceof SpiritTrialBrain spirit && spirit.aimLocked()) {
            return null;
        }
        return target();
    }

    @Override
    public boolean kendoMoveLive() {
        // Also false while hitstun or stagger control is active, pausing a live kendo move.
        return kendoLive && this.isAlive() && !this.isNoAi() && !CombatControlService.isControlled(this, CombatControlType.HITSTUN) && !CombatControlService.isControlled(this, CombatControlType.STAGGER);
    }

    @Override
    public double kendoStat() {
        // Fixed at 10 for every NPC.
        return 10.0;
    }

    @Override
    public void holdKendoFacing(float yaw, int ticks) {
        // Turns now and records the yaw and the end time of the hold.
        setFacing(yaw);
        facingHoldYaw = yaw;
        facingHoldUntil = this.level().getGameTime() + ticks;
    }

    @Override // raid rules decide when set; otherwise only the current target may be hit
    public boolean kendoMayHit(LivingEntity target) {
        // Raid rules still refuse self-hits.
        if (target != null && raid != null) {
            return target != this && raid.mayHit(target);
        }
        return target != null && target.getUUID().equals(targetId);
    }

    @Override
    public float abilityDamageScale() {
        // A duel brain supplies its own damage scale; other brains answer through the general
        // hook.
        return brain() instanceof ShinigamiDuelBrain duel ? duel.damageScale() : brain().abilityDamageScale();
    }

    @Override
    public boolean guardsAllowed() {
        // No guard is allowed without AI or when dead, even if the flag is set.
        return this.guarding && this.isAlive() && !this.isNoAi();
    }

    @Override
    public void onGuardStarted() {
        // Loops the block idle as a 60-tick hold.
        play(ACTION_GUARD, "katana_block_idle", 60, true);
    }

    @Override
    public void onGuardHit(boolean parried) {
        if (this.level() instanceof ServerLevel server) {
            // A parry plays at pitch 1.2 with a 5-tick clip, a block at 0.7 with a 3-tick clip.
            server.playSound(null, this.getX(), this.getY(), this.getZ(),
                    BleachSounds.COMBAT_PARRY.get(), SoundSource.HOSTILE, 0.5F, parried ? 1.2F : 0.7F);
        }
        play(ACTION_GUARD, parried ? "katana_parry" : "katana_block_hit", parried ? 5 : 3, false);
        brain().onGuardHit(parried);
    }

    @Override
    public void onAttackDefended(boolean parried) {
        brain().onAttackDefended(parried);
    }

    @Override
    public void yieldToBreakout() {
        brain().onYield();
    }

    @Override
    public boolean rejectControl(CombatControlRequest request) {
        // raid bodies reject every control
        if (raid != null) {
            // Raid bodies reject every control.
            return true;
        }
        // hyper armor rejects hitstun and stagger, except from a parry
        boolean stagger = request.getType() == CombatControlType.HITSTUN
                || request.getType() == CombatControlType.STAGGER;
        // Only hitstun and stagger are rejected, and only while the brain reports hyper armor.
        return stagger && brain().hyperArmored() && !"combat_parried".equals(request.getSource());
    }

    @Override
    public boolean rejectsCombatControl() {
        // Always false here; individual requests are judged by rejectControl.
        return false;
    }

    @Override
    public boolean rejectsCombatKnockback() {
        return raid != null || brain().hyperArmored();
    }

    @Override
    public void knockback(double strength, double x, double z, DamageSource source, float amount, boolean vertical) {
        // Raid bodies and hyper-armored brains ignore knockback entirely.
        if (!rejectsCombatKnockback()) {
            super.knockback(strength, x, z, source, amount, vertical);
        }
    }

    @Override
    public void onGuardStopped() {
        this.guarding = false;
        // The guard clip is stopped only when it is still the current action, so a newer action is
        // left alone.
        if (actionKind() == ACTION_GUARD) {
            stopAction();
        }
    }

    // //                                 Plumbing                                  //

    void startGuard() {
        // The flag is set first and rolled back if the service refuses the guard.
        this.guarding = true;
        if (!WeaponGuardService.startGuard(this)) {
            this.guarding = false;
        }
    }

    void stopGuard() {
        // Stops when either the flag or the service thinks a guard is up, so the two cannot stay
        // out of step.
        if (this.guarding || WeaponGuardService.isGuarding(this)) {
            WeaponGuardService.stopGuard(this);
        }
        this.guarding = false;
    }

    // Stop guard, kendo move and action; safe to call repeatedly.
    void cancelFight() {
        // Order: guard, then kendo interrupt, then the action clip.
        stopGuard();
        if (this.kendoLive) {
            KendoCaster.interrupt(this);
        }
        this.kendoLive = false;
        stopAction();
    }

    // Flashstep: land on standable ground near `wanted`, facing `faceTo` if
    // given, hidden for a moment, with the blitz effect and sound. Returns
    // false when no landing was found or the teleport failed.
    boolean flash(ServerLevel level, Vec3 wanted,
            @Nullable LivingEntity faceTo, boolean hirenkyaku) {
        // The landing is the nearest standable point to wanted, after which FlashPath.landing may
        // change it, using the same standability test.
        Vec3 from = this.position();
        Vec3 to = standable(level, wanted);
        if (to != null) {
            to = FlashPath.landing(level, this, from, to, faceTo,
                    at -> standable(level, at));
        }
        if (to == null) {
            return false;
        }
        // The yaw faces faceTo from the landing point, not from the start.
        float yaw = faceTo == null ? this.getYRot() : yawFrom(to, faceTo.position());
        if (!teleportTo(level, to.x, to.y, to.z, Set.of(), yaw, this.getXRot(), false)) {
            return false;
        }
        setFacing(yaw);
        this.getNavigation().stop();
        // Hidden for FLASH_HIDDEN_TICKS after landing; the blitz payload carries the start and end
        // points.
        this.entityData.set(HIDDEN_UNTIL, level.getGameTime() + FLASH_HIDDEN_TICKS);
        FlashstepBlitzPayload.send(this, from, to, 4, hirenkyaku);
        // arrancar use the sonido sound
        boolean sonido = "Arrancar".equalsIgnoreCase(definition().look().race());
        // The sound plays at the departure point, at pitch 1.25 for hirenkyaku.
        level.playSound(null, from.x, from.y, from.z,
                sonido
                        ? BleachSounds.SONIDO.get()
                        : BleachSounds.FLASHSTEP.get(),
                SoundSource.HOSTILE, 0.8F, hirenkyaku ? 1.25F : 1.0F);
        return true;
    }

    public void flashTo(Vec3 wanted, @Nullable LivingEntity faceTo) {
        flashTo(wanted, faceTo, false);
    }

    public void flashTo(Vec3 wanted, @Nullable LivingEntity faceTo, boolean hirenkyaku) {
        // When flash finds no landing, this teleports straight to wanted without the standability
        // test.
        if (this.level() instanceof ServerLevel server
                && !flash(server, wanted, faceTo, hirenkyaku)) {
            // no flash landing: plain teleport to the wanted point
            float yaw = faceTo == null ? this.getYRot() : yawFrom(wanted, faceTo.position());
            teleportTo(server, wanted.x, wanted.y, wanted.z, Set.of(), yaw, this.getXRot(), false);
            setFacing(yaw);
            this.getNavigation().stop();
        }
    }

    // Send an afterimage of this body at `feet` facing `yaw`, showing its
    // current clip (or the guard/idle stance) at the current time.
    public void afterimage(Vec3 feet, float yaw, float hold, float life, int palette) {
        // Server only; the payload needs the server game time.
        if (!(this.level() instanceof ServerLevel server)) {
            return;
        }
        long gt = server.getGameTime();
        String clip;
        float length;
        float at;
        int action = actionKind();
        // Example: a 10-tick clip started 4 ticks ago gives a length of 0.5 s and a position of
        // 0.2 s; the position is clamped to the clip length.
        if ((action == ACTION_CLIP || action == ACTION_MELEE) && !actionName().isEmpty()) {
            int ticks = actionTicks() > 0 ? actionTicks() : 1;
            clip = actionName();
            length = ticks / 20f;
            at = Math.min(length, Math.max(0L, gt - actionStart()) / 20f);
        } else if (action == ACTION_GUARD) {
            // The guard pose is frozen at 0.4 s of a 3 s block loop.
            clip = "katana_block_idle";
            length = 3f;
            at = 0.4f;
        } else {
            // The idle pose depends on the stance: drawn uses a 3 s katana loop, sheathed a 2 s
            // idle.
            clip = drawn() ? "katana_idle_loop" : "bc_idle";
            length = drawn() ? 3f : 2f;
            at = 0f;
        }
        HumanoidAfterimagePayload.send(this, feet, yaw,
                definition().look().female(), clip, at, length, hold, life, palette);
    }

    // A position near `wanted` where this body fits: the boss air-walk plane if
    // any, else a grounded spot within three blocks up or down, else the
    // surface when it is within six blocks.
    @Nullable Vec3 standable(ServerLevel level, Vec3 wanted) {
        BlockPos column = BlockPos.containing(wanted);
        // An unloaded chunk gives no landing.
        if (!level.hasChunkAt(column)) {
            return null;
        }
        // A NaN plane means no air-walk. Otherwise wanted x and z on that plane are used when the
        // body fits there.
        double plane = BossAirWalk.plane(this);
        if (!Double.isNaN(plane)) {
            Vec3 on = new Vec3(wanted.x, plane, wanted.z);
            AABB box = this.getDimensions(this.getPose()).makeBoundingBox(on);
            if (level.getWorldBorder().isWithinBounds(box) && level.noCollision(this, box)) {
                return on;
            }
        }
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
        // Example: with surface 64, a wanted y of 63.5 counts as open, so offsets landing below 64
        // are skipped.
        boolean open = wanted.y >= surface - 1;
        // The offsets alternate up and down, so the nearest fitting height wins.
        for (int dy : new int[] { 0, 1, -1, 2, -2, 3, -3 }) {
            Vec3 at = new Vec3(wanted.x, Math.floor(wanted.y) + dy, wanted.z);
            if (open && at.y < surface) continue; // in the open, never below the surface
            AABB box = this.getDimensions(this.getPose()).makeBoundingBox(at);
            if (!level.getWorldBorder().isWithinBounds(box) || !level.hasChunkAt(BlockPos.containing(at))) {
                continue;
            }
            // A spot needs a free box and something solid within 0.25 below it, meaning ground
            // under the feet.
            if (!level.noCollision(this, box) || level.noCollision(this, box.move(0.0D, -0.25D, 0.0D))) {
                continue;
            }
            return at;
        }
        // Underground, meaning more than one block below the surface, with no fit gives up.
        if (!open) {
            return null;
        }
        Vec3 ground = new Vec3(wanted.x, surface, wanted.z);
        AABB box = this.getDimensions(this.getPose()).makeBoundingBox(ground);
        // The surface fallback is used only within 6 blocks of the wanted y.
        if (Math.abs(surface - wanted.y) > 6.0D || !level.getWorldBorder().isWithinBounds(box)
                || !level.noCollision(this, box)) {
            return null;
        }
        return ground;
    }

    void stationary() {
        // Clears pathing, move intent and horizontal velocity, and keeps vertical velocity so
        // gravity still applies.
        this.getNavigation().stop();
        this.getMoveControl().setWait();
        setSprinting(false);
        this.setSpeed(0F);
        this.setZza(0F);
        this.setXxa(0F);
        this.setDeltaMovement(0.0D, this.getDeltaMovement().y, 0.0D);
    }

    void face(Entity target) {
        setFacing(yawFrom(this.position(), target.position()));
    }

    void setFacing(float yaw) {
        // Body and head are set with the entity yaw so the turn shows at once; tickHeadTurn keeps
        // the body matched afterwards.
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    // Rotate toward the target by at most maxStep degrees this tick.
    void turnToward(Entity target, float maxStep) {
        // Example: facing 0 toward a target at yaw 90 with maxStep 30 turns to 30 this tick.
        setFacing(Mth.approachDegrees(this.getYRot(), yawFrom(this.position(), target.position()), maxStep));
    }

    // Yaw that points from `from` at `to`.
    static float yawFrom(Vec3 from, Vec3 to) {
        // Example: from the origin toward +Z, atan2(1, 0) is 90 degrees, so the yaw is 0; toward
        // +X, atan2(0, 1) is 0, so the yaw is -90.
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * 180D / Math.PI - 90D);
    }

    double horizontalDistance(Entity target) {
        // Height difference is ignored.
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    void sound(ServerLevel level, SoundEvent event, float volume, float pitch) {
        level.playSound(null, this.getX(), this.getY(), this.getZ(), event, SoundSource.HOSTILE, volume, pitch);
    }

    public Vec3 homePosition() {
        // Unlike home(), this ignores any leader.
        return home != null ? home : this.position();
    }

    // the leader's position when following, else the home point
    Vec3 home() {
        HumanNpcEntity leader = leader();
        if (leader != null) {
            return leader.position();
        }
        return home != null ? home : this.position();
    }

    public void setHome(Vec3 home) {
        this.home = home;
    }

    // //                             Follow (leader)                                //

    // The live leader, or null. A lost reference is looked up again by UUID at
    // most every LEADER_LOOKUP_TICKS; a leader that died or was removed for
    // good drops the link.
    @Nullable HumanNpcEntity leader() {
        // No leader on the client or without a stored id.
        if (leaderId == null || !(this.level() instanceof ServerLevel server)) {
            return null;
        }
        if (leaderRef != null) {
            if (leaderRef.isAlive() && !leaderRef.isRemoved() && leaderRef.level() == this.level()) {
                return leaderRef;
            }
            Entity.RemovalReason reason = leaderRef.getRemovalReason();
            // A leader that only unloaded or changed level keeps its id and is searched for again;
            // a dead or destroyed one drops the link.
            boolean gone = !leaderRef.isAlive() || reason != null && reason.shouldDestroy();
            leaderRef = null;
            if (gone) {
                leaderId = null;
                return null;
            }
        }
        long now = server.getGameTime();
        // Lookups are throttled, so a missing leader reads as null between searches.
        if (now < leaderLookupAt) {
            return null;
        }
        leaderLookupAt = now + LEADER_LOOKUP_TICKS;
        // A found leader is re-linked through follow, which also registers this body as its
        // follower again.
        if (server.getEntity(leaderId) instanceof HumanNpcEntity found && found.isAlive() && found != this) {
            follow(found);
        }
        return leaderRef;
    }

    void follow(HumanNpcEntity leader) {
        // Null or self is ignored, so a body cannot follow itself.
        if (leader == null || leader == this) {
            return;
        }
        leaderId = leader.getUUID();
        leaderRef = leader;
        leaderFell = false;
        // The contains check keeps a follower from being listed twice when the link is restored.
        if (!leader.followers.contains(this)) {
            leader.followers.add(this);
        }
    }

    void leaveLeader(boolean fell) {
        if (leaderRef != null) {
            // The leader's list is updated only while a live reference exists; liveFollowers
            // prunes the rest later.
            leaderRef.followers.remove(this);
        }
        leaderId = null;
        leaderRef = null;
        leaderFell = fell;
    }

    boolean followsAnyone() {
        return leaderId != null;
    }

    public @Nullable UUID leaderId() {
        return leaderId;
    }

    // Followers that are alive, in this level and still follow this NPC.
    List<HumanNpcEntity> liveFollowers() {
        // Prunes dead, removed, other-level and re-linked entries, then returns the backing list
        // itself.
        followers.removeIf(f -> !f.isAlive() || f.isRemoved() || f.level() != this.level()
                || !this.getUUID().equals(f.leaderId));
        return followers;
    }

    int followerIndex() {
        HumanNpcEntity leader = leaderRef;
        // The index is the position in the leader's follower list.
        int index = leader == null ? -1 : leader.followers.indexOf(this);
        // -1, with no leader or when not listed, becomes 0, so such a body takes the first slot.
        return Math.max(0, index);
    }

    @Override
    protected void tickHeadTurn(float bodyRot) {
        // the body always follows the entity yaw
        this.yBodyRot = this.getYRot();
    }

    // //                             Ownership/visibility                           //
    @Override
    public @Nullable UUID npcOwner() {
        return placedOwner;
    }

    @Override
    public NpcVisibility visibility() {
        // Visibility is derived from the owner alone.
        return NpcVisibility.forPlacement(placedOwner);
    }

    @Override
    public boolean placed() {
        return placed;
    }

    @Override
    public void markPlaced(Vec3 home, @Nullable UUID owner) {
        // Marks the body as saved with its chunk and sets the anchor and owner used for
        // visibility.
        this.placed = true;
        this.home = home;
        this.placedOwner = owner;
    }

    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        // Decides which players receive this entity: visibility rules, the per-character check,
        // and the per-player hiding of the shopkeeper.
        return player != null
                && StoryNpcRules.sentTo(visibility(), npcOwner(),
                        player.getUUID())
                && PlacedNpcs.sentToCharacter(this, player)
                // the shopkeeper can be hidden per player
                && (!"urahara_shopkeeper".equals(npcId())
                        || !UraharaShopkeepers.hiddenFor(this, player));
    }

    @Override
    public boolean shouldBeSaved() {
        // raid bodies, non-returning bosses and leaving NPCs are not saved
        return savedWithChunk() && raid == null
                && (bossBrain == null || bossReturns) && !sentOn()
                && super.shouldBeSaved();
    }

    // Placed and race-generated NPCs are saved with their chunk.
    protected boolean savedWithChunk() {
        // Subclasses can widen or narrow which bodies persist.
        return placed || generated();
    }

    // //                              Persistence tuning                             //

    @Override
    public boolean removeWhenFarAway(double distanceSquared) {
        // Never despawns by distance.
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        // Always reports custom persistence.
        return true;
    }

    @Override
    public boolean isPreventingPlayerRest(ServerLevel level, Player player) {
        return false;
    }

    // //                                 Loot/XP                                    //

    // NPCs drop no loot and no experience.
    @Override
    protected boolean shouldDropLoot(ServerLevel level) {
        // No loot table roll.
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }

    // Clean up guard, kendo, casters, bars and dialogues on every removal.
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Client-side removals skip the cleanup.
        if (!this.level().isClientSide()) {
            stopGuard();
            if (this.kendoLive) {
                KendoCaster.interrupt(this);
            }
            this.kendoLive = false;
            NpcZanpakutoCaster.clear(this);
            NpcArrancarCaster.clear(this);
            NpcQuincyCaster.clear(this);
            // Both brains are checked because a boss keeps the roster brain, and either may own a
            // bar.
            if (this.brain instanceof ShinigamiDuelBrain duel) {
                duel.closeBar();
            }
            if (this.bossBrain instanceof ShinigamiDuelBrain duel) {
                duel.closeBar();
            } else if (this.bossBrain instanceof HalloweenNpcs.DrivenBrain driven) {
                driven.closeBar();
            }
            Dialogues.closeFor(this);
            // forget the placement only on a real removal of this very entity
            if (placed && reason.shouldDestroy()
                    && this.level() instanceof ServerLevel server
                    && server.getEntity(getUUID()) == this) {
                PlacedNpcs.get(server).forget(this.getUUID());
            }
        }
        super.remove(reason);
    }

    // //                              Persistence/save                              //
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the id and seed describe identity; look, brain and weapon are rebuilt from them on
        // load. The look override and boss brain are not written.
        output.putString("BcNpcId", npcId());
        output.putLong("BcNpcSeed", seed());
        output.putString("BcNpcLeader", leaderId == null ? "" : leaderId.toString());
        output.putBoolean("BcNpcPlaced", placed);
        // a returning boss saves its pre-boss owner and home
        UUID savedOwner = bossReturns ? ownerBeforeBoss : placedOwner;
        output.putString("BcNpcOwner", savedOwner == null ? "" : savedOwner.toString());
        // Home falls back to the current position when none is set.
        Vec3 at = bossReturns && homeBeforeBoss != null ? homeBeforeBoss : home != null ? home : this.position();
        output.putDouble("BcHomeX", at.x);
        output.putDouble("BcHomeY", at.y);
        output.putDouble("BcHomeZ", at.z);
        output.putString("BcSparPartner", sparPartner == null ? "" : sparPartner.toString());
        output.putFloat("BcOrderHealth", orderHealth);
        output.putFloat("BcHitScale", hitScale);
        output.putFloat("BcOrderArmor", orderArmor);
        output.putFloat("BcBurstCap", burstCap);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing id loads as empty.
        String id = input.getStringOr("BcNpcId", "");
        // Health is read before setup, because setup refills it to the maximum.
        float health = this.getHealth();
        // The seed is set before setup, as setupGenerated does, so the identity regenerates from
        // the saved pair.
        this.entityData.set(SEED, input.getLongOr("BcNpcSeed", 0L));
        setup(id);
        String leader = input.getStringOr("BcNpcLeader", "");
        try {
            // A malformed UUID string loads as no leader.
            leaderId = leader.isEmpty() ? null : UUID.fromString(leader);
        } catch (IllegalArgumentException ignored) {
            leaderId = null;
        }
        leaderRef = null; // resolved again by leader()
        orderHealth = input.getFloatOr("BcOrderHealth", 0F);
        hitScale = input.getFloatOr("BcHitScale", 1F);
        orderArmor = input.getFloatOr("BcOrderArmor", 0F);
        burstCap = input.getFloatOr("BcBurstCap", 0F);
        // Order values are applied before health is restored, so the clamp below uses the order
        // maximum.
        applyOrderHealth();
        String partner = input.getStringOr("BcSparPartner", "");
        try {
            sparPartner = partner.isEmpty() ? null : UUID.fromString(partner);
        } catch (IllegalArgumentException ignored) {
            sparPartner = null;
        }
        // Example: a saved 12 of 20 stays 12, while a saved 0 becomes 20.
        this.setHealth(Math.min(this.getMaxHealth(), health > 0F ? health : this.getMaxHealth()));
        placed = input.getBooleanOr("BcNpcPlaced", false);
        String owner = input.getStringOr("BcNpcOwner", "");
        try {
            placedOwner = owner.isEmpty() ? null : UUID.fromString(owner);
        } catch (IllegalArgumentException ignored) {
            placedOwner = null;
        }
        // Missing home coordinates default to the current position.
        home = new Vec3(input.getDoubleOr("BcHomeX", this.getX()),
                input.getDoubleOr("BcHomeY", this.getY()), input.getDoubleOr("BcHomeZ", this.getZ()));
    }

    // //                            Tally / introspection                          //
    // Bump a decision counter.
    void count(String key) {
        // Missing keys start at 1.
        tally.merge(key, 1, Integer::sum);
    }

    public Map<String, Integer> tally() {
        // Read-only view of the counters.
        return Collections.unmodifiableMap(tally);
    }

    // One-line status summary.
    public String describe() {
        LivingEntity target = target();
        var identity = identity();
        // Example shape: the id, the quoted display name, the brain state, the target type or "-",
        // hp rounded as 12/20, the drawn flag, the tally map and any duel temper.
        return npcId() + (identity == null ? "" : " \"" + identity.displayName() + "\"")
                + " " + brain().state()
                + " target=" + (target == null ? "-" : target.getType().toShortString())
                + " hp=" + Math.round(this.getHealth()) + "/" + Math.round(this.getMaxHealth())
                + " drawn=" + drawn() + " " + tally
                + (brain() instanceof ShinigamiDuelBrain duel && !duel.describeTemper().isEmpty()
                ? " " + duel.describeTemper() : "");
    }

    // Sprint toward a point or entity, at speed 1.3 or more.
    public boolean runTo(double x, double y, double z, double speed) {
        setSprinting(true);
        // Speed below 1.3 is raised: 1.0 runs at 1.3.
        return this.getNavigation().moveTo(x, y, z, Math.max(1.3D, speed));
    }

    public boolean runTo(Entity target, double speed) {
        // Same floor of 1.3 when chasing an entity.
        setSprinting(true);
        return this.getNavigation().moveTo(target, Math.max(1.3D, speed));
    }
}
