/*
 * Runs a story boss that duels one bound player, split between a per-tick presentation pass and an
 * AI step that branches on the story phase. The pass lands queued flashstep arrivals, starts the
 * blade point once she is visible, cancels actions while her AI is off, runs the placed-copy
 * cycle, slides her after defeat and updates the boss bar. While fighting, combat drives a state
 * machine over Mode: neutral picks guards, parries, kendo casts, specials, flashsteps and strike
 * chains, and each mode times itself from modeStart until it returns to neutral or recovery. With
 * a spirit kit, a YumeSpiritFight built in fight takes over neutral and steers her through the
 * SpiritBody adapter. Every animation change goes through play, which writes the synced action
 * fields clients read. Damage runs through hurtServer, actuallyHurt and setHealth, which turn a
 * lethal blow into beginDefeat instead of death.
 */
package net.mcreator.bleachcraft.entity.yume;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.NpcZanpakutoCaster;
import net.mcreator.bleachcraft.ability.flashstep.FlashstepEffekseerVfx;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.kendo.KendoPassives;
import net.mcreator.bleachcraft.ability.kido.KidoAim;
import net.mcreator.bleachcraft.ability.kido.KidoCues;
import net.mcreator.bleachcraft.ability.kido.NpcKidoCaster;
import net.mcreator.bleachcraft.ability.kido.spells.KidoSpellbook;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.control.AirHoldService;
import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlProtection;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.guard.ScriptedGuardUser;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.combat.melee.ZanpakutoRootMotion;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.effect.SpiritualPressureEffectService;
import net.mcreator.bleachcraft.entity.CaptainBossBar;
import net.mcreator.bleachcraft.entity.HumanoidRigEntity;
import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.FlashstepBlitzPayload;
import net.mcreator.bleachcraft.network.HumanoidAfterimagePayload;
import net.mcreator.bleachcraft.network.SpiritualPressureEffectPayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.arcs.inner.SpiritIdentity;
import net.mcreator.bleachcraft.story.arcs.inner.SpiritMirror;
import net.mcreator.bleachcraft.story.boss.BossAirWalk;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.NpcLookCodec;
import net.mcreator.bleachcraft.story.npc.NpcVisibility;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.StoryNpcRules;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiDuelPlanner;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKit;
import net.mcreator.bleachcraft.story.npc.human.SpiritFoeCache;
import net.mcreator.bleachcraft.story.npc.human.SpiritParry;
import net.mcreator.bleachcraft.story.npc.human.SpiritShikaiKits;
import net.mcreator.bleachcraft.story.npc.human.SpiritTells;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.mcreator.bleachcraft.entity.yume.YumeBladeEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Yume, a story boss that duels one bound owner. She points her blade, then
 * fights with katana chains, kendo moves, specials and kido; with a spirit kit
 * a shikai fight layer drives her neutral game. A lethal blow becomes a
 * defeat instead of a death. Placed copies wait at home for a challenger.
 */
public final class YumeEntity extends Monster implements HumanoidRigEntity, ScriptedGuardUser, TacticalCombatant,
        CombatActionImmunity, CombatControlProtection, KendoCaster.Npc, StoryNpc {
    /**
     * Compared as a square against distanceToSqr in placedTick and challenger, so a placed copy
     * only challenges players within 12 blocks.
     */
    public static final double PLACED_CHALLENGE_RANGE = 12.0;
    /**
     * Measured from home, not from the owner; a fighting placed copy pulled more than 40 blocks
     * from home resets.
     */
    public static final double PLACED_LEASH = 40.0;
    /**
     * Ticks a defeated placed copy stays down before resetPlaced heals and returns her; at 20
     * ticks a second this is ten seconds.
     */
    public static final long PLACED_RECOVER_TICKS = 200L;
    /** Delay between pointing at a placed challenger and starting the fight. */
    private static final long PLACED_POINT_TICKS = 40L;

    /**
     * Values stored in ACTION_KIND. ACTION_NONE with an empty name clears the clip, ACTION_CLIP
     * marks scripted clips such as tells and staggers, ACTION_MELEE marks strike clips from chains
     * and the leap spin, and ACTION_GUARD marks block and parry poses.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_CLIP = 1;
    public static final int ACTION_MELEE = 2;
    public static final int ACTION_GUARD = 3;

    /**
     * Default boss bar key; spiritIdentity replaces the bar with one using its own key, falling
     * back to this one when that key is null or empty.
     */
    public static final String BOSS_BAR_KEY = "bossbar.bleachcraft.captain.former";
    /** How long the boss bar stays up after her defeat. */
    private static final long BOSS_BAR_DEFEAT_TICKS = 40L;

    /**
     * The ACTION_ fields below describe the clip clients should play and are written together only
     * by play on the server, so a client never sees half of an update from this class.
     */
    private static final EntityDataAccessor<Integer> ACTION_KIND = SynchedEntityData.defineId(YumeEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> ACTION_NAME = SynchedEntityData.defineId(YumeEntity.class,
            EntityDataSerializers.STRING);
    /**
     * Game time the clip began, so a client can work out how far into the clip it is.
     */
    private static final EntityDataAccessor<Long> ACTION_START = SynchedEntityData.defineId(YumeEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.defineId(YumeEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ACTION_SPEED = SynchedEntityData.defineId(YumeEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> ACTION_LOOP = SynchedEntityData.defineId(YumeEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Bumped by play on every call, so replaying the same clip still changes synced data.
     */
    private static final EntityDataAccessor<Integer> ACTION_SEQUENCE = SynchedEntityData.defineId(YumeEntity.class,
            EntityDataSerializers.INT);
    /**
     * Game time until which she counts as hidden; the default of zero means visible. arrive sets
     * Long.MAX_VALUE and land replaces it with a time a few ticks ahead.
     */
    private static final EntityDataAccessor<Long> HIDDEN_UNTIL = SynchedEntityData.defineId(YumeEntity.class,
            EntityDataSerializers.LONG);
    /**
     * Holds the Phase ordinal; syncedPhase clamps it into range before indexing the enum values.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(YumeEntity.class,
            EntityDataSerializers.INT);
    /**
     * Encoded NpcLook from mirrorPlayer; stays empty until a look is mirrored.
     */
    private static final EntityDataAccessor<String> SPIRIT_LOOK = SynchedEntityData.defineId(YumeEntity.class,
            EntityDataSerializers.STRING);
    /**
     * Element name from spiritIdentity; a null element is stored as empty.
     */
    private static final EntityDataAccessor<String> SPIRIT_ELEMENT = SynchedEntityData.defineId(YumeEntity.class,
            EntityDataSerializers.STRING);

    /** Story phase of the encounter, synced to clients. */
    public enum Phase { WAITING, POINTING, FIGHTING, DEFEATED }

    /** What the body is doing in combat. */
    private enum Mode {
        /**
         * Reads the owner each tick and chooses the next action; with a shikai layer, that layer's
         * tick runs instead.
         */
        NEUTRAL,
        /**
         * Windup before a strike chain or a tell-first kendo move; lasts tellLength ticks from
         * modeStart.
         */
        TELL,
        /**
         * One swing of the current plan, selected by strikeIndex and timed from modeStart.
         */
        STRIKE,
        /**
         * Stands facing the owner for recoverTicks, then returns to neutral.
         */
        RECOVER,
        /**
         * Weapon guard raised; ends at guardUntil or when the guard service drops it.
         */
        GUARD,
        /**
         * Entered when her swing is parried; lasts 16 ticks.
         */
        STAGGER,
        /**
         * Entered while any control holds her; the first uncontrolled combat tick leaves it.
         */
        HITSTUN,
        /**
         * A kendo move cast through KendoCaster is running and holds her in place.
         */
        KENDO,
        /**
         * Air combo on an owner held by the air hold service.
         */
        AIR,
        /**
         * Dash, leap or kido special, from its ground telegraph through recovery.
         */
        SPECIAL,
    }

    /**
     * Replaced in spiritIdentity after the old bar is closed, and closed again on reset and
     * removal.
     */
    private CaptainBossBar bossBar = new CaptainBossBar(BOSS_BAR_KEY);

    /** Sword given by the spirit identity, if any. */
    private @Nullable ItemStack spiritSword;
    /**
     * Derived from the element in spiritIdentity, null when none. When set, fight builds the
     * shikai layer and owner lookups go through the foe cache.
     */
    private SpiritIdentity.@Nullable BankaiKit spiritKit;

    /** The shikai fight layer; built only when a spirit kit is set. */
    private @Nullable YumeSpiritFight shikaiFight;

    /**
     * Backs owner() only when a spirit kit is set; bindOwner clears it whenever a new owner is
     * bound.
     */
    private final SpiritFoeCache<ServerPlayer> foes = new SpiritFoeCache<>();

    /** Last tick the owner was swinging; far past but safe to subtract from game time. */
    private long hostSwungAt = Long.MIN_VALUE / 2;
    /** Recent owner swing starts, oldest first. */
    private final Deque<Long> hostSwings = new ArrayDeque<>();

    /**
     * Owner-pressure tracker: expired each combat tick, cleared when her cut or leap lands, and a
     * true result from hit after she is struck queues a breakaway.
     */
    private final YumeCombatPlanner.Pressure pressure = new YumeCombatPlanner.Pressure();

    /**
     * The single player she duels; null while unbound. Placed copies set it from placedOwner on
     * placement, load and reset.
     */
    private @Nullable UUID ownerId;

    /** Whether her damage scales with the owner's max health. */
    private boolean scalesToOwner;

    /**
     * Server copy of the story phase; setPhase keeps the synced PHASE value in step with it.
     */
    private Phase phase = Phase.WAITING;
    /**
     * Only the server's combat code changes this; clients see the action fields instead.
     */
    private Mode mode = Mode.NEUTRAL;

    /**
     * Set once by beginDefeat and cleared only by resetPlaced. While set she rejects control and
     * knockback, and her guard, kendo and special entry points refuse to start.
     */
    private boolean defeated;

    /** Game time of her defeat; the knockback slide plays from here. */
    private long defeatedAt;

    /** Where she lands on the next server tick after arriving. */
    private @Nullable Vec3 pendingArrival;
    /** Start pointing once she is no longer hidden. */
    private boolean pendingPoint;
    /**
     * Game time the point began; Long.MIN_VALUE means no point is running, which silences the
     * pointing sound beats.
     */
    private long pointStart = Long.MIN_VALUE;

    // --- Combat-planning state --------------------------------------------

    private long modeStart;
    /**
     * Earliest game time neutral may start an offensive action; most paths only push it later
     * through Math.max.
     */
    private long nextAttack;
    /**
     * Cooldown end for chase and approach flashsteps, set by shunpo when its cooldown argument is
     * positive.
     */
    private long nextShunpo;
    /**
     * Start time of her last guard; neutral passes now minus this to the defense choice.
     */
    private long lastGuard = Long.MIN_VALUE / 2;
    /**
     * Planned end of the current guard, 12 to 22 ticks after it starts; a parried blow pulls it to
     * at most 5 ticks ahead.
     */
    private long guardUntil;
    /**
     * Time the circling direction may next change; approach then re-rolls strafeSide and waits
     * another 30 to 59 ticks.
     */
    private long strafeFlip;
    /**
     * Sign of the sideways strafe, 1 or -1, scaled by 0.6 in approach.
     */
    private float strafeSide = 1.0f;
    /**
     * Owner's swing state from the previous combat tick, used to detect the tick a new swing
     * begins.
     */
    private boolean hostWasSwinging;
    /**
     * Set when a blow on her guard is parried; when the guard then stops she tells a COUNTER
     * chain.
     */
    private boolean counterReady;
    /**
     * No-AI state from the previous tick; when it turns off mid-fight, her next attack waits at
     * least 10 ticks.
     */
    private boolean frozenLastTick;
    /**
     * Strike chain being told or swung; null outside TELL and STRIKE, and startStrike treats null
     * as the end of the chain.
     */
    private YumeCombatPlanner.@Nullable Plan plan;
    /**
     * Last chain begun, passed to the chain chooser so it can weigh the next pick against it.
     */
    private YumeCombatPlanner.@Nullable Plan previousPlan;
    /**
     * Chain queued by breakaway. While set, neutral skips specials, planned kendo and
     * flash-behind, and runs it once she is within 6 blocks, facing and in sight.
     */
    private YumeCombatPlanner.@Nullable Plan forcedPlan;
    /**
     * Index into plan strikes of the swing in progress.
     */
    private int strikeIndex;
    /**
     * Yaw fixed for the current swing; root motion and the 75-degree hit cone in resolveCut use it
     * rather than her live yaw.
     */
    private float strikeYaw;
    /** 0 = undefended, 1 = blocked, 2 = parried. */
    private int defended;
    /**
     * Blade prop thrown at defeat; discardProps removes it.
     */
    private @Nullable YumeBladeEntity blade;
    /**
     * Per-move cooldowns for kendo; fight clears them at the start of each fight.
     */
    private final YumeKendoPlanner.Cooldowns kendoCooldowns = new YumeKendoPlanner.Cooldowns();
    /**
     * Move currently cast; hyper armor and the follow-up choice in tickKendo read it.
     */
    private YumeKendoPlanner.@Nullable Move kendoMove;
    /**
     * Kendo move waiting for its tell; when set, TELL casts it instead of starting a chain.
     */
    private YumeKendoPlanner.@Nullable Move pendingMove;
    /**
     * Last kendo move cast, passed to the planner when picking the next planned move.
     */
    private YumeKendoPlanner.@Nullable Move previousMove;
    /**
     * True while a kendo or shikai cast she started is running; kendoMoveLive reports it to the
     * casters and hyper armor requires it.
     */
    private boolean kendoLive;
    /**
     * Set once she casts EMPOWERED_WAZA and passed to the planner in every situation snapshot.
     */
    private boolean wazaUsed;
    private boolean breakawayPending;
    /**
     * Game time before which a kendo move still holds her; playKendoClip raises it to cover each
     * clip it plays.
     */
    private long kendoBusyUntil;
    /**
     * Time of the last kendo cast, used with chainsSinceMove to decide whether the gap for a
     * planned move is open.
     */
    private long lastMoveAt = Long.MIN_VALUE / 2;
    /**
     * While game time is before this, kendo and shikai casts keep facingHoldYaw instead of
     * tracking the owner.
     */
    private long facingHoldUntil;
    /**
     * Cooldown end for flash-behind, 50 ticks after one succeeds.
     */
    private long nextBehind;
    /**
     * Last UCHIOTOSHI cast; releaseOwnerHold frees a held owner only within 400 ticks of it.
     */
    private long uchiotoshiAt = Long.MIN_VALUE / 2;
    /**
     * Last successful kendo cast; hyper armor frames are counted from it.
     */
    private long kendoCastAt = Long.MIN_VALUE / 2;
    private float facingHoldYaw;
    /**
     * Chains finished since the last kendo move; castMove and fight reset it to 0, and air chains
     * do not add to it.
     */
    private int chainsSinceMove = 1;
    /**
     * Length in ticks of the running tell, for both chains and kendo moves.
     */
    private int tellLength;
    /**
     * Cuts made in the current air combo, passed to the air planner; UCHIOTOSHI resets it to 0.
     */
    private int airCuts;
    /**
     * Time of the last air cut; the air planner receives the gap since it.
     */
    private long lastAirCut = Long.MIN_VALUE / 2;
    /**
     * Start of the owner's latest swing; subtracted from the contact time to learn
     * ownerContactTicks.
     */
    private long ownerSwingStart = Long.MIN_VALUE / 2;
    /**
     * Time a planned parry guard should rise; Long.MIN_VALUE means none is planned.
     */
    private long pendingGuardAt = Long.MIN_VALUE;
    /** Learned ticks from an owner swing start to contact. */
    private double ownerContactTicks = 5.0;
    /**
     * Earliest reuse time per special; a missing entry defaults to Long.MIN_VALUE and so counts as
     * ready.
     */
    private final Map<YumeCombatPlanner.Special, Long> specialReady = new EnumMap<>(YumeCombatPlanner.Special.class);
    /**
     * Special in progress; tickSpecial falls back to neutral when it is null.
     */
    private YumeCombatPlanner.@Nullable Special special;
    /**
     * Last special chosen, passed to chooseSpecial.
     */
    private YumeCombatPlanner.@Nullable Special previousSpecial;
    /**
     * Time of the last special; fight backdates it by 28 ticks.
     */
    private long lastSpecialAt = Long.MIN_VALUE / 2;
    /**
     * Ground telegraph id of the running special; zero means there is none to cancel.
     */
    private long specialTellId;
    /**
     * Ticks from modeStart at which the special's tell ends and its action starts.
     */
    private int specialTell;
    /**
     * Ticks from modeStart at which the special finishes into recovery.
     */
    private int specialEnd;
    /**
     * Whether a kido special has cast; once true, dropping the special keeps its telegraph and
     * cues.
     */
    private boolean specialReleased;
    /**
     * Her position when the special began; dash and leap paths run from it.
     */
    private Vec3 specialOrigin = Vec3.ZERO;
    /**
     * Owner position at special start, ground-snapped for shakkaho; the leap and shakkaho target
     * it.
     */
    private Vec3 specialMark = Vec3.ZERO;
    /**
     * End point of the dash or leap path.
     */
    private Vec3 specialLanding = Vec3.ZERO;
    /**
     * Yaw toward the owner at special start; the dash lane and byakurai keep it.
     */
    private float specialYaw;
    /**
     * Telegraph shape; the leap blow and byakurai only hit an owner standing inside it.
     */
    private @Nullable TelegraphShape specialShape;
    /**
     * Whether the intro pressure effect reached the owner; retried until an owner exists, and
     * defeat clears the effect only if one of the two was sent.
     */
    private boolean pressureIntroSent;
    /**
     * Whether the pressed-phase pressure effect has gone out this fight.
     */
    private boolean pressurePhaseSent;
    /**
     * Marks a copy placed through the story placement system; it drives saving, visibility and
     * placedTick.
     */
    private boolean placed;
    /**
     * Post the placed copy returns to; null falls back to her current position.
     */
    private @Nullable Vec3 home;
    /**
     * Player a placed copy is reserved for; null lets any challengeable player trigger her.
     */
    private @Nullable UUID placedOwner;
    /**
     * Game time a placed copy moves from pointing into the fight; Long.MIN_VALUE means none is
     * scheduled.
     */
    private long placedFightAt = Long.MIN_VALUE;
    /**
     * Time of her last offensive action; the forcing rule uses the gap since it.
     */
    private long lastOffenceAt;
    /**
     * Start of the current 20-tick chase window; Long.MIN_VALUE means no window is open.
     */
    private long chaseSince = Long.MIN_VALUE;
    /**
     * Last tick chaseStuck ran; a gap restarts the window.
     */
    private long lastNeutralAt = Long.MIN_VALUE;
    /**
     * Distance to the owner at the start of the chase window.
     */
    private double chaseFrom;
    /**
     * Passed to KidoAim.tick, whose result is added to the shakkaho telegraph's duration.
     */
    private static final double SHAKKAHO_LAB_HIT = 1.22;

    /**
     * Sets her up as a persistent mob with no XP and no loot pickup, and installs a look control
     * that respects pitch holds.
     */
    public YumeEntity(EntityType<? extends YumeEntity> type, Level level) {
        super(type, level);
        xpReward = 0;
        setCanPickUpLoot(false);
        setPersistenceRequired();
        // Only the pitch reset is overridden; yaw tracking stays with the standard look control.
        lookControl = new LookControl(this) {
            @Override
            protected boolean resetXRotOnTick() {
                // The shikai layer may hold her pitch for a cast.
                YumeSpiritFight fight = YumeEntity.this.shikaiFight;
                return fight == null || !fight.holdsPitch();
            }
        };
        // The blade is equipped only on the server, and a zero drop chance keeps it from ever
        // dropping.
        if (!level.isClientSide()) {
            setItemSlot(EquipmentSlot.MAINHAND, YumeZanpakuto.create());
            setDropChance(EquipmentSlot.MAINHAND, 0.0f);
        }
    }

    /**
     * Attribute set registered for her entity type: 140 health, 48-block follow range and half
     * knockback resistance.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 140.0).add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5).add(Attributes.STEP_HEIGHT, 1.0).add(Attributes.ARMOR, 0.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(ACTION_KIND, ACTION_NONE);
        data.define(ACTION_NAME, "");
        data.define(ACTION_START, 0L);
        data.define(ACTION_TICKS, 0);
        data.define(ACTION_SPEED, 1.0f);
        data.define(ACTION_LOOP, false);
        data.define(ACTION_SEQUENCE, 0);
        data.define(HIDDEN_UNTIL, 0L);
        data.define(PHASE, Phase.WAITING.ordinal());
        data.define(SPIRIT_ELEMENT, "");
        data.define(SPIRIT_LOOK, "");
    }

    @Override
    protected void registerGoals() {
        // The float goal is her only goal; all other movement comes from customServerAiStep and
        // presentation.
        goalSelector.addGoal(0, new FloatGoal(this));
    }

    /**
     * A null owner is ignored and leaves the current binding in place; binding also clears the foe
     * cache.
     */
    public void bindOwner(ServerPlayer owner) {
        if (owner == null) return;
        ownerId = owner.getUUID();
        foes.clear();
    }

    /**
     * Read by damageScale, which only scales when this is true.
     */
    public void scaleDamageToOwner(boolean scale) {
        scalesToOwner = scale;
    }

    /**
     * A null or empty element clears the kit, and a null or empty key falls back to BOSS_BAR_KEY.
     * The old bar is closed before a new one replaces it.
     */
    public void spiritIdentity(String element, String bossBarKey, ItemStack sword) {
        entityData.set(SPIRIT_ELEMENT, element == null ? "" : element);
        spiritKit = element != null && !element.isEmpty() ? SpiritIdentity.of(element).kit() : null;
        bossBar.close();
        bossBar = new CaptainBossBar(bossBarKey != null && !bossBarKey.isEmpty() ? bossBarKey : BOSS_BAR_KEY);
        spiritSword = sword != null && !sword.isEmpty() ? sword.copy() : null;
        // The spirit sword replaces the held item only on the server and only while her hand is
        // not empty, so a disarmed Yume is not re-armed here.
        if (!level().isClientSide() && spiritSword != null && !getMainHandItem().isEmpty()) {
            setItemSlot(EquipmentSlot.MAINHAND, spiritSword.copy());
        }
    }

    /**
     * Null arguments are skipped; gear is applied only on the server.
     */
    public void mirrorPlayer(NpcLook look, SpiritMirror.Gear gear) {
        if (look != null) entityData.set(SPIRIT_LOOK, NpcLookCodec.encode(look));
        if (gear != null && !level().isClientSide()) gear.applyTo(this);
    }

    public String mirroredLook() {
        return entityData.get(SPIRIT_LOOK);
    }

    public String spiritElement() {
        return entityData.get(SPIRIT_ELEMENT);
    }

    /**
     * Returns a fresh copy each call, so the stored spirit sword itself is never equipped; used
     * when a placed copy re-arms.
     */
    ItemStack heldSword() {
        return spiritSword != null ? spiritSword.copy() : YumeZanpakuto.create();
    }

    /**
     * Example: an owner with 200 max health gives 200 × 0.0125 = 2.5; any owner at or under 80 max
     * health stays at 1.
     */
    float damageScale(@Nullable LivingEntity owner) {
        if (scalesToOwner && owner != null) return Math.max(1.0f, owner.getMaxHealth() * 0.0125f);
        return 1.0f;
    }

    public @Nullable UUID ownerId() {
        return ownerId;
    }

    public Phase phase() {
        return phase;
    }

    /** Queues a flashstep arrival five blocks ahead of the owner; she stays hidden until she lands. */
    public void arrive() {
        ServerPlayer owner = owner();
        if (owner == null || defeated) return;
        // horizontal falls back to the owner's yaw when the owner looks straight up or down.
        Vec3 look = horizontal(owner.getLookAngle(), owner.getYRot());
        Vec3 wanted = owner.position().add(look.scale(5.0));
        // If no standable spot is found she lands where she already is.
        Vec3 stand = standable((ServerLevel) level(), wanted);
        pendingArrival = stand == null ? position() : stand;
        // Long.MAX_VALUE keeps her hidden however long the landing waits; land replaces it on the
        // next server tick.
        entityData.set(HIDDEN_UNTIL, Long.MAX_VALUE);
    }

    /**
     * Points at once if she is visible and not waiting to land; otherwise the pointing starts from
     * presentation once she is visible.
     */
    public void pointAtOwner() {
        if (defeated || level().isClientSide()) return;
        if (pendingArrival == null && !hidden(level().getGameTime())) {
            startPoint();
            return;
        }
        pendingPoint = true;
    }

    public void fight() {
        if (defeated || !(level() instanceof ServerLevel server)) return;
        // An unbound Yume binds the nearest challengeable player within 48 blocks (2304 is 48
        // squared); if none is found the fight still starts and combat holds her still.
        if (owner() == null) {
            server.players().stream().filter(this::challengeable).filter(p -> distanceToSqr(p) < 2304.0)
                    .min(Comparator.comparingDouble(this::distanceToSqr)).ifPresent(this::bindOwner);
        }
        pendingPoint = false;
        setPhase(Phase.FIGHTING);
        cancelCombat();
        // A new shikai layer is built for every fight, given her random source, the start time and
        // a SpiritBody view of her.
        shikaiFight = spiritKit == null ? null
                : new YumeSpiritFight(spiritKit, random::nextDouble, server.getGameTime(), new SpiritBody());
        // Clears a clip still playing, such as the blade point.
        if (actionKind() == ACTION_CLIP) play(ACTION_NONE, "", 0, 1f, false);
        // The first attack waits at least 16 ticks.
        nextAttack = server.getGameTime() + 16L;
        lastOffenceAt = server.getGameTime();
        chaseSince = Long.MIN_VALUE;
        kendoCooldowns.clear();
        lastMoveAt = server.getGameTime();
        chainsSinceMove = 0;
        specialReady.clear();
        // Backdating by 28 ticks makes the gap since the last special start at 28 rather than at
        // zero.
        lastSpecialAt = server.getGameTime() - 28L;
        previousSpecial = null;
        pressurePhaseSent = false;
        pressureIntro();
    }

    /**
     * Returns false when there is no owner, so the caller can keep its sent flag false and retry
     * later.
     */
    private boolean sendPressure(int look, int ticks, float strength) {
        ServerPlayer owner = owner();
        if (owner == null) return false;
        BleachNetwork.sendSpiritualPressureEffect(owner,
                new SpiritualPressureEffectPayload(ticks, strength, true, look, getId(), true, getX(), getY(), getZ(),
                        0xAA96DC));
        return true;
    }

    /**
     * Sends the intro effect at most once per fight and reports whether it has been sent; the
     * pointing beat uses that to decide on the fallback sound.
     */
    private boolean pressureIntro() {
        if (pressureIntroSent) return true;
        pressureIntroSent = sendPressure(0, 140, 0.8f);
        return pressureIntroSent;
    }

    public boolean isDefeated() {
        return defeated;
    }

    /**
     * Safe to call repeatedly; the field is cleared even if the prop was already removed.
     */
    public void discardProps() {
        if (blade != null && !blade.isRemoved()) blade.discard();
        blade = null;
    }

    /**
     * Reads the synced phase, so clients and server answer alike.
     */
    public boolean bladeLost() {
        return syncedPhase() == Phase.DEFEATED;
    }

    public int actionKind() {
        return entityData.get(ACTION_KIND);
    }

    public String actionName() {
        return entityData.get(ACTION_NAME);
    }

    public long actionStart() {
        return entityData.get(ACTION_START);
    }

    public int actionTicks() {
        return entityData.get(ACTION_TICKS);
    }

    public float actionSpeed() {
        return entityData.get(ACTION_SPEED);
    }

    public boolean actionLoop() {
        return entityData.get(ACTION_LOOP);
    }

    public int actionSequence() {
        return entityData.get(ACTION_SEQUENCE);
    }

    /**
     * Compares against the synced value, so clients can use it too.
     */
    public boolean hidden(double gameTime) {
        return gameTime < entityData.get(HIDDEN_UNTIL);
    }

    public Phase syncedPhase() {
        return Phase.values()[Math.clamp(entityData.get(PHASE), 0, Phase.values().length - 1)];
    }

    /** Server-only. The action sequence makes replaying the same clip a distinct
     * value change, so clients restart it. */
    private void play(int kind, String id, int length, float speed, boolean hold) {
        if (level().isClientSide()) return;
        entityData.set(ACTION_KIND, kind);
        entityData.set(ACTION_NAME, id);
        entityData.set(ACTION_START, level().getGameTime());
        entityData.set(ACTION_TICKS, length);
        entityData.set(ACTION_SPEED, speed);
        entityData.set(ACTION_LOOP, hold);
        entityData.set(ACTION_SEQUENCE, actionSequence() + 1);
    }

    /**
     * The only place phase changes, keeping the server field and the synced ordinal equal.
     */
    private void setPhase(Phase next) {
        phase = next;
        entityData.set(PHASE, next.ordinal());
    }

    /**
     * Presentation runs after the standard tick, on the server only, and not for an entity removed
     * during it.
     */
    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel slevel) || isRemoved()) return;
        presentation(slevel);
    }

    private void presentation(ServerLevel level) {
        long now = level.getGameTime();

        // A landing queued by arrive happens on the next server tick.
        if (pendingArrival != null) land(level, pendingArrival);

        if (pendingPoint && !hidden(now)) {
            pendingPoint = false;
            startPoint();
        }

        // Sound beats while she points her blade.
        if (phase == Phase.POINTING && pointStart != Long.MIN_VALUE) {
            // Beats fall 12 and 18 ticks after the point began.
            long beat = now - pointStart;
            if (beat == 12L) sound(level, BleachSounds.SWOOSH.get(), 0.7f, 0.8f);
            if (beat == 18L && !pressureIntro()) // fallback when the pressure effect could not be sent
                sound(level, BleachSounds.SPIRITUAL_PRESSURE.get(), 0.45f, 1.0f);
        }

        // While her AI is off, any running action is cancelled and she holds still;
        // when it comes back she waits a moment before attacking.
        boolean frozen = isNoAi();
        if (frozen) {
            // Any mode other than neutral or stagger, a live cast, a planned parry, an air combo
            // or a busy shikai layer is cancelled; a running stagger is not.
            if (mode != Mode.NEUTRAL && mode != Mode.STAGGER || kendoLive || pendingGuardAt != Long.MIN_VALUE
                    || AirHoldService.inCombo(this) || shikaiFight != null && shikaiFight.busy()) {
                cancelCombat();
            }
            getNavigation().stop();
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        } else if (frozenLastTick && phase == Phase.FIGHTING) nextAttack = Math.max(nextAttack, now + 10L);
        frozenLastTick = frozen;

        // The placed cycle is skipped while her AI is off, so a frozen placed copy neither
        // challenges nor resets.
        if (placed && !frozen) placedTick(level, now);

        // Defeat holds her in place horizontally while the knockback slide plays.
        if (phase == Phase.DEFEATED) {
            getNavigation().stop();
            setDeltaMovement(0, getDeltaMovement().y, 0);
            tickKnockback(now);
        }

        tickBossBar(now);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // A dead or dying Yume runs no phase logic.
        if (!isAlive()) return;
        long now = level.getGameTime();
        ServerPlayer owner = owner();
        switch (phase) {
            case WAITING -> {
                // Turns at most 8 degrees a tick toward the owner, and only while visible.
                if (owner != null && !hidden(now)) turnToward(owner, 8f);
            }
            case POINTING -> {
                if (owner != null) turnToward(owner, 3f);
                getNavigation().stop();
            }
            case FIGHTING -> combat(level, owner, now);
            case DEFEATED -> getNavigation().stop();
        }
        // Air walking receives the owner only while fighting; other phases pass null.
        BossAirWalk.tick(this, phase == Phase.FIGHTING ? owner : null);
    }

    private void combat(ServerLevel level, @Nullable ServerPlayer owner, long now) {
        pressure.expire(now);
        // Keep only the owner's swings from the last three seconds.
        while (!hostSwings.isEmpty() && now - hostSwings.peekFirst() > 60L) {
            hostSwings.removeFirst();
        }
        // Stagger, hitstun, a movement lock or hard control puts her into hitstun and holds her;
        // the HITSTUN branch leaves it on the first uncontrolled tick.
        if (controlled()) {
            if (mode != Mode.STAGGER && mode != Mode.HITSTUN) beginHitstun(now);
            stationary();
            return;
        }
        // No owner: drop any running action and hold still.
        if (owner == null) {
            if (mode != Mode.STAGGER) cancelCombat();
            stationary();
            return;
        }

        // swingStarted is true only on the tick a swing begins, so each swing is counted and
        // answered once.
        boolean swinging = MeleeCombatService.hasStartedAttack(owner);
        boolean swingStarted = swinging && !hostWasSwinging;
        hostWasSwinging = swinging;
        if (swinging) hostSwungAt = now;
        if (shikaiFight != null) shikaiFight.observe(now);
        if (swingStarted) {
            ownerSwingStart = now;
            hostSwings.addLast(now);
        }
        double distance = horizontalDistance(owner);

        // The pressed-phase effect goes out once she is pressed and is retried every tick until it
        // reaches an owner.
        if (!pressurePhaseSent && pressed()) pressurePhaseSent = sendPressure(1, 120, 0.9f);

        // Stall governor: an action held past its limit is cancelled.
        YumeCombatPlanner.Busy busy = busy(mode);
        // A mode held past its Busy limit is cancelled, any clip cleared, and the next attack
        // pulled to at most 4 ticks away so she does not idle.
        if (busy != null && busy.stalled(now - modeStart)) {
            cancelCombat();
            if (actionKind() != ACTION_NONE) play(ACTION_NONE, "", 0, 1f, false);
            nextAttack = Math.min(nextAttack, now + 4L);
        }

        switch (mode) {
            case NEUTRAL -> {
                // The shikai layer takes over neutral when present.
                if (shikaiFight != null) shikaiFight.tick(now);
                else neutral(level, owner, now, distance, swingStarted);
            }
            case TELL -> tickTell(level, owner, now);
            case STRIKE -> tickStrike(level, owner, now);
            case RECOVER -> {
                stationary();
                turnToward(owner, 10f);
                // Recovery lasts recoverTicks, currently 6 ticks.
                if (now - modeStart >= recoverTicks()) mode = Mode.NEUTRAL;
            }
            case GUARD -> {
                stationary();
                turnToward(owner, 14f);
                // stopGuard can set the mode to neutral through onGuardStopped, so the mode is
                // checked again below instead of assumed.
                if (now >= guardUntil || !WeaponGuardService.isGuarding(this)) {
                    WeaponGuardService.stopGuard(this);
                }
                if (mode == Mode.GUARD && !WeaponGuardService.isGuarding(this)) {
                    mode = Mode.NEUTRAL;
                }
            }
            case STAGGER -> {
                stationary();
                // Stagger lasts 16 ticks, after which the next attack waits at least 8 more.
                if (now - modeStart >= 16) {
                    mode = Mode.NEUTRAL;
                    play(ACTION_NONE, "", 0, 1f, false);
                    nextAttack = Math.max(nextAttack, now + 8L);
                }
            }
            case HITSTUN -> {
                // Hitstun has ended once control is released.
                mode = Mode.NEUTRAL;
                // Only the staggered clip from beginHitstun is cleared; a guard-break or other
                // clip keeps playing.
                if (actionKind() == ACTION_CLIP && "yume_staggered".equals(actionName())) {
                    play(ACTION_NONE, "", 0, 1f, false);
                }
                nextAttack = Math.max(nextAttack, now + 4L);
                // A breakaway queued while she was stunned fires on the tick she recovers, through
                // the shikai layer if present.
                if (breakawayPending) {
                    breakawayPending = false;
                    if (shikaiFight != null) shikaiFight.onThreat(now);
                    else breakaway(level, owner, now);
                }
            }
            case KENDO -> tickKendo(level, owner, now);
            case AIR -> tickAir(level, owner, now);
            case SPECIAL -> tickSpecial(level, owner, now);
        }
    }

    /** The busy kind a mode is timed against by the stall governor. */
    private static YumeCombatPlanner.@Nullable Busy busy(Mode mode) {
        // Neutral, recover, stagger and hitstun map to null and are never cancelled by the stall
        // governor.
        return switch (mode) {
            case TELL -> YumeCombatPlanner.Busy.TELL;
            case STRIKE -> YumeCombatPlanner.Busy.STRIKE;
            case GUARD -> YumeCombatPlanner.Busy.GUARD;
            case KENDO -> YumeCombatPlanner.Busy.KENDO;
            case AIR -> YumeCombatPlanner.Busy.AIR;
            case SPECIAL -> YumeCombatPlanner.Busy.SPECIAL;
            default -> null;
        };
    }

    /** Is the chase toward the owner making no progress? Measured in 20-tick windows. */
    private boolean chaseStuck(long now, double distance) {
        // A gap in neutral ticks restarts the measurement.
        boolean fresh = lastNeutralAt != now - 1;
        lastNeutralAt = now;
        // Within 2.9 blocks she is in reach, so the window closes; after a gap or with no window,
        // it restarts with now and the current distance as the baseline.
        if (distance <= 2.9 || fresh || chaseSince == Long.MIN_VALUE) {
            chaseSince = distance <= 2.9 ? Long.MIN_VALUE : now;
            chaseFrom = distance;
            return false;
        }
        // Progress is the distance closed since the window began, judged against the window's age.
        boolean stuck =
                YumeCombatPlanner.pathStuck(distance, chaseFrom - distance, now - chaseSince);
        // Example: a window opened at tick 100 from 10 blocks is judged against that baseline
        // until tick 120, then restarts from the distance at 120.
        if (now - chaseSince >= 20L) {
            chaseSince = now;
            chaseFrom = distance;
        }
        return stuck;
    }

    /**
     * Picks at most one action per tick in priority order: defense, reactive kendo, then once
     * nextAttack has passed specials, flashstep-in, planned kendo, flash-behind and chains; if
     * nothing returns she approaches.
     */
    private void neutral(ServerLevel level, ServerPlayer owner, long now, double distance,
                         boolean swingStarted) {
        boolean pressedNow = pressed();
        getLookControl().setLookAt(owner, 30f, 30f);

        // Defensive reads first: block at once or parry after a learned delay.
        if (swingStarted && pendingGuardAt == Long.MIN_VALUE) {
            // Decided once per new owner swing, and only when no parry is already planned.
            YumeKendoPlanner.Defense answer = YumeKendoPlanner.defense(pressedNow, distance,
                    facing(owner, 70.0), now - lastGuard, random.nextDouble());
            if (answer == YumeKendoPlanner.Defense.BLOCK) {
                beginGuard(now, true);
                // If the guard failed to start she carries on through the rest of neutral.
                if (mode == Mode.GUARD) return;
            } else if (answer == YumeKendoPlanner.Defense.PARRY) {
                // A parry raises the guard after a delay derived from the learned contact time
                // instead of at once.
                pendingGuardAt = now + YumeKendoPlanner.parryDelay(ownerContactTicks);
            }
        }
        // While a parry is planned she stands facing the owner and nothing else in neutral runs.
        if (pendingGuardAt != Long.MIN_VALUE) {
            stationary();
            turnToward(owner, 20f);
            if (now < pendingGuardAt) return;
            pendingGuardAt = Long.MIN_VALUE;
            beginGuard(now, false);
            if (mode == Mode.GUARD) return;
        }

        // Reactive kendo moves on the owner's state.
        YumeKendoPlanner.Situation situation = situation(owner, distance, pressedNow);
        // Reactions ignore nextAttack, so she can answer the owner's state between her own
        // attacks.
        YumeKendoPlanner.Move reaction = YumeKendoPlanner.reaction(situation, kendoCooldowns,
                now, KendoCaster.thrustLinkOpen(this));
        // A reaction that fails to cast falls through to the rest of neutral.
        if (reaction != null && hasLineOfSight(owner) && castMove(level, owner, now, reaction)) {
            return;
        }

        boolean forced = YumeCombatPlanner.forcing(pressedNow, now - lastOffenceAt);
        // Runs every neutral tick, before the attack gate, so the chase window stays continuous.
        boolean stuck = chaseStuck(now, distance);
        if (now >= nextAttack) {
            // When forced, she snaps to face the owner before the facing checks below.
            if (forced) face(owner);

            // Specials come first.
            if ((forcedPlan == null)
                    && YumeCombatPlanner.specialAllowed(pressedNow, forced, now, lastSpecialAt,
                            random.nextDouble())
                    && hasLineOfSight(owner)) {
                // Specials still on cooldown are filtered out by their ready time.
                YumeCombatPlanner.Special next = YumeCombatPlanner.chooseSpecial(distance,
                        previousSpecial, random.nextDouble(),
                        s -> now >= specialReady.getOrDefault(s, Long.MIN_VALUE));
                if (next != null && beginSpecial(level, owner, now, next)) return;
            }

            // Flashstep in beside the owner, then cut.
            if (YumeCombatPlanner.shunpoIn(distance, forced, stuck, now >= nextShunpo)) {
                // The landing is 2.4 blocks from the owner on her side, turned 35 degrees one way
                // or the other.
                Vec3 away = horizontal(position().subtract(owner.position()), getYRot());
                Vec3 landing = owner.position().add(
                        rotate(away, (random.nextBoolean() ? 1 : -1) * 35).scale(2.4));
                // This flashstep sets a 32-tick cooldown.
                if (shunpo(level, landing, owner, 32)) {
                    beginTell(now, pressedNow ? YumeCombatPlanner.Plan.CUT_DASH
                            : YumeCombatPlanner.Plan.CUT, owner);
                    return;
                }
            }

            // Planned kendo moves once the gap since the last one is open.
            YumeKendoPlanner.Move planned = (forcedPlan != null)
                    ? null
                    : YumeKendoPlanner.gapOpen(pressedNow, now, lastMoveAt, chainsSinceMove)
                            ? YumeKendoPlanner.planned(situation, kendoCooldowns, now, previousMove,
                            random.nextDouble())
                            : null;
            // A planned move needs the owner within 60 degrees of her facing and in sight.
            if (planned != null && facing(owner, 60.0) && hasLineOfSight(owner)) {
                if (planned.tell()) {
                    beginMoveTell(now, planned, owner);
                    return;
                }
                if (castMove(level, owner, now, planned)) return;
            }

            if ((forcedPlan == null)
                    && YumeKendoPlanner.flashBehind(pressedNow, distance, now >= nextBehind,
                            random.nextDouble())
                    && flashBehind(level, owner, now)) {
                return;
            }

            // A forced plan runs once she is within 6 blocks; otherwise pick a chain.
            YumeCombatPlanner.Plan next = forcedPlan != null && distance <= 6.0 ? forcedPlan
                    : YumeCombatPlanner.choose(pressedNow, distance, previousPlan, random.nextDouble());
            // If she is not facing within 50 degrees or has no sight, the chain does not start and
            // forcedPlan stays queued.
            if (next != null && facing(owner, 50.0) && hasLineOfSight(owner)) {
              forcedPlan = null;
              beginTell(now, next, owner);
              return;
            }
        } else if (YumeCombatPlanner.shunpoIn(distance, false, stuck,
                now >= nextShunpo)) {
            // Between attacks, flashstep to 3.3 blocks short of the owner.
            Vec3 toward = horizontal(owner.position().subtract(position()), getYRot());
            // The spot is 3.3 blocks short of the owner along the line from her, with a 32-tick
            // cooldown.
            if (shunpo(level, owner.position().subtract(toward.scale(3.3)), owner, 32)) {
                // A successful chase flashstep restarts the stuck measurement.
                chaseSince = Long.MIN_VALUE;
            }
        }

        // Reached whenever nothing above returned, including every tick before nextAttack.
        approach(owner, now, distance);
    }

    /**
     * Snapshot of the duel for the kendo planner; the height difference is the owner's feet
     * relative to hers.
     */
    private YumeKendoPlanner.Situation situation(ServerPlayer owner, double distance, boolean pressedNow) {
        return new YumeKendoPlanner.Situation(distance, owner.getY() - getY(),
                owner.onGround(), AirHoldService.isHeld(owner), WeaponGuardService.isGuarding(owner),
                hasLineOfSight(owner), hostSwings.size(), pressedNow, wazaUsed,
                KendoPassives.wazaActive(this));
    }

    /** Chase when out of reach (sprinting past 4 blocks); in reach, back off or circle. */
    private void approach(ServerPlayer owner, long now, double distance) {
        turnToward(owner, 20f);
        if (distance > 2.9) {
            boolean run = distance > 4.0;
            setSprinting(run);
            // Repaths when the path ends or every fourth tick, so the route follows a moving
            // owner; 1.45 is her running speed factor.
            if (getNavigation().isDone() || tickCount % 4 == 0) getNavigation().moveTo(owner, run ? 1.45 : 1.0);
            return;
        }
        getNavigation().stop();
        setSprinting(false);
        // Closer than 1.6 blocks she backs off.
        if (distance < 1.6) {
            getMoveControl().strafe(-0.7f, 0); // step back to reach
            return;
        }
        // Between 1.6 and 2.9 blocks she circles, re-rolling the side once strafeFlip passes.
        if (now >= strafeFlip) {
            strafeSide = random.nextBoolean() ? 1f : -1f;
            strafeFlip = now + 30 + random.nextInt(30);
        }
        getMoveControl().strafe(0.25f, strafeSide * 0.6f);
    }

    // --- Parries -----------------------------------------------------------

    /** Lets the shikai layer parry a melee blow from the owner during or just after a swing. */
    private boolean spiritParries(ServerLevel level, DamageSource source) {
        YumeSpiritFight fight = shikaiFight;
        ServerPlayer host = owner();
        if (fight == null || host == null || phase != Phase.FIGHTING || defeated || isNoAi()) {
            return false;
        }
        // Only a blow both caused and dealt by the owner in person qualifies, so projectiles and
        // other sources are not parried.
        if (source.getEntity() != host || source.getDirectEntity() != host) return false;
        long now = level.getGameTime();
        // The blow must land during a swing or within 6 ticks of the owner's last swing.
        if (!MeleeCombatService.hasStartedAttack(host) && now - hostSwungAt > 6) return false;
        // Tells the layer whether she is stunned, staggered or controlled when the blow lands.
        boolean held = mode == Mode.STAGGER || mode == Mode.HITSTUN || controlled();
        return fight.onBlow(now, held) == SpiritParry.Outcome.PARRIED;
    }

    public void onFoeKido(ServerPlayer caster) {
        YumeSpiritFight fight = shikaiFight;
        // Only the owner's kido during the fight counts as a threat to the shikai layer.
        if (fight != null && phase == Phase.FIGHTING && isOwner(caster)) fight.onThreat(level().getGameTime());
    }

    /** The body the shikai fight layer drives. */
    private final class SpiritBody implements YumeSpiritFight.Body {
        @Override
        public double distance() {
            ServerPlayer host = owner();
            return host == null ? Double.MAX_VALUE : horizontalDistance(host);
        }

        @Override
        public boolean sight() {
            ServerPlayer host = owner();
            return host != null && hasLineOfSight(host);
        }

        @Override
        public Vec3 self() {
            return position();
        }

        @Override
        public Vec3 foe() {
            ServerPlayer host = owner();
            return host == null ? position() : host.position();
        }

        @Override
        public float foeYaw() {
            ServerPlayer host = owner();
            return host == null ? getYRot() : host.getYRot();
        }

        @Override
        public void stand() {
            stationary();
        }

        @Override
        public void turn(float step) {
            ServerPlayer host = owner();
            if (host != null) turnToward(host, step);
        }

        @Override
        public void aim() {
            ServerPlayer host = owner();
            if (host != null) NpcKidoCaster.aimAt(YumeEntity.this, host);
        }

        @Override
        public void charge(long now) {
            ServerPlayer host = owner();
            if (host == null) return;
            turnToward(host, 25f);
            setSprinting(true);
            // Repaths when the path ends or every 5 ticks.
            if (getNavigation().isDone() || now % 5L == 0L)
                getNavigation().moveTo(host, 1.45);
        }

        @Override
        public void settle() {
            getNavigation().stop();
            setSprinting(false);
            turn(30f);
        }

        @Override
        public boolean flashTo(Vec3 at) {
            ServerPlayer host = owner();
            if (host == null || !(level() instanceof ServerLevel server)) return false;
            // The owner must be able to see the landing spot.
            BlockHitResult sight = server.clip(new ClipContext(host.getEyePosition(),
                    at.add(0.0, 1.4, 0.0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, host));
            if (sight.getType() != HitResult.Type.MISS) return false;
            Vec3 from = position();
            float fromYaw = getYRot();
            // A cooldown of 0 leaves nextShunpo untouched, so shikai flashsteps don't block her
            // chase flashsteps.
            if (!shunpo(server, at, host, 0)) return false;
            // The afterimage stays at the take-off spot with her old yaw.
            afterimage(from, fromYaw);
            return true;
        }

        @Override
        public boolean startMelee() {
            ServerPlayer host = owner();
            if (host == null || !hasLineOfSight(host)) return false;
            YumeCombatPlanner.Plan next = YumeCombatPlanner.choose(pressed(),
                    horizontalDistance(host), previousPlan, random.nextDouble());
            if (next == null) return false;
            beginTell(level().getGameTime(), next, host);
            return true;
        }

        @Override
        public int tellLead(SpiritShikaiKits.Ability ability) {
            return ShinigamiDuelPlanner.tellLead(ability.id());
        }

        /**
         * Returns null when the ability has no tell geometry, there is no owner, or the telegraph
         * was not shown, which its zero id signals.
         */
        @Override
        public YumeSpiritFight.@Nullable Layout tell(SpiritShikaiKits.Ability ability, Vec3 offset, int ahead) {
            ShinigamiKit.Tell geometry = ability.tell();
            ServerPlayer host = owner();
            if (geometry == null || host == null || !(level() instanceof ServerLevel server)) {
                return null;
            }
            Vec3 self = position();
            Vec3 at = SpiritTells.leadPoint(server, host, offset);
            // The telegraph faces from her position to the lead point, not along her current yaw.
            float yaw = yawFrom(self, at);
            long id = GroundTelegraph.show(server, YumeEntity.this,
                    SpiritTells.shape(geometry, self, at, yaw),
                    ahead, ShinigamiDuelPlanner.tellActive(ability.id()));
            return id == 0L ? null : new YumeSpiritFight.Layout(id, yaw,
                    SpiritTells.pitch(geometry, getEyePosition(), at));
        }

        @Override
        public void hold(float yaw, float pitch) {
            setFacing(yaw);
            setXRot(pitch);
        }

        @Override
        public boolean cast(SpiritShikaiKits.Ability ability, boolean along) {
            ServerPlayer host = owner();
            if (host == null || defeated || isNoAi()) return false;
            kendoLive = true;
            boolean fired = switch (ability.source()) {
                // With along set, the zanpakuto caster gets no target; otherwise the owner is
                // passed as the target.
                case ZANPAKUTO -> NpcZanpakutoCaster.use(YumeEntity.this, ability.id(), along ? null : host);
                case KENDO -> KendoCaster.use(YumeEntity.this, ability.id());
            };
            if (!fired) kendoLive = false;
            return fired;
        }

        @Override
        public void castOver() {
            kendoLive = false;
        }

        @Override
        public String form() {
            return NpcZanpakutoCaster.form(YumeEntity.this);
        }

        @Override
        public boolean counter(SpiritShikaiKits.Ability ability) {
            ServerPlayer host = owner();
            if (host == null || defeated || isNoAi()) return false;
            kendoLive = true;
            boolean fired = NpcZanpakutoCaster.counter(YumeEntity.this, ability.id(), host);
            if (!fired) kendoLive = false;
            return fired;
        }

        @Override
        public void cancelTell(long id) {
            if (level() instanceof ServerLevel server) GroundTelegraph.cancel(server, YumeEntity.this, id);
        }

        @Override
        public boolean moveActive() {
            return NpcZanpakutoCaster.moveActive(YumeEntity.this)
                    || KendoCaster.moveActive(YumeEntity.this);
        }

        @Override
        public long busyUntil() {
            return kendoBusyUntil;
        }

        @Override
        public void castTurn() {
            // A held kendo facing wins over tracking the owner.
            if (level().getGameTime() < facingHoldUntil) setFacing(facingHoldYaw);
            else turn(15f);
        }

        @Override
        public void interruptMoves() {
            NpcZanpakutoCaster.interrupt(YumeEntity.this);
            KendoCaster.interrupt(YumeEntity.this);
        }

        @Override
        public void release() {
            setXRot(0.0f);
        }

        @Override
        public void windCue(boolean follows) {
            if (actionKind() == YumeEntity.ACTION_MELEE) {
                play(ACTION_NONE, "", 0, 1f, false);
            }
            if (level() instanceof ServerLevel server) {
                sound(server, BleachSounds.AURA1.get(), 0.6f, follows ? 1.25f : 1.4f);
            }
        }

        @Override
        public void parried() {
            if (level() instanceof ServerLevel server) {
                sound(server, BleachSounds.COMBAT_PARRY.get(), 0.5f, 1.2f);
            }
            play(ACTION_GUARD, "katana_parry", 5, 1.0f, false);
        }

        @Override
        public void dropChain() {
            if (mode == Mode.TELL || mode == Mode.STRIKE) {
                plan = null;
                pendingMove = null;
                mode = Mode.NEUTRAL;
            }
        }
    }

    // --- Kendo --------------------------------------------------------------

    /** Tell before a kendo move that announces itself. */
    private void beginMoveTell(long now, YumeKendoPlanner.Move move, ServerPlayer owner) {
        stationary();
        plan = null;
        pendingMove = move;
        mode = Mode.TELL;
        modeStart = now;
        tellLength = YumeKendoPlanner.tellTicks(move, pressed());
        lastOffenceAt = now;
        face(owner);
        // The ready clip runs two ticks past the tell.
        play(ACTION_CLIP, "yume_slash_ready", tellLength + 2, 1.0f, false);
        ServerLevel server = (ServerLevel) level();
        // Big moves chime at a lower pitch.
        sound(server, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, move.big() ? 1.35f : 1.7f);
        glint(server);
    }

    /** Fires a kendo move; a rejected cast restores her previous mode. */
    private boolean castMove(ServerLevel level, ServerPlayer owner, long now,
                             YumeKendoPlanner.Move move) {
        // Cooldown, defeat and no-AI are checked first, so a refusal here changes no state.
        if (!kendoCooldowns.ready(move, now) || defeated || isNoAi()) return false;
        stationary();
        face(owner);
        aimAt(owner);
        // The prior mode is kept so a rejected UCHIOTOSHI during an air combo stays in AIR instead
        // of dropping to neutral.
        Mode before = mode;
        mode = Mode.KENDO;
        kendoMove = move;
        kendoLive = true;
        modeStart = now;
        kendoBusyUntil = now + move.busyTicks();
        // Any hold from an earlier move is cleared; the new move may set its own through
        // holdKendoFacing.
        facingHoldUntil = 0L;
        if (!KendoCaster.use(this, move.id())) {
            kendoLive = false;
            kendoMove = null;
            mode = before == Mode.AIR ? Mode.AIR : Mode.NEUTRAL;
            return false;
        }
        // The cooldown starts only after the caster accepts the move.
        kendoCooldowns.start(move, now, KendoCaster.cooldownTicks(move.id()));
        kendoCastAt = now;
        lastOffenceAt = now;
        previousMove = move;
        lastMoveAt = now;
        chainsSinceMove = 0;
        if (move == YumeKendoPlanner.Move.EMPOWERED_WAZA) wazaUsed = true;
        // SURIAGE clears recorded owner swings, so the next situation counts swings from zero.
        if (move == YumeKendoPlanner.Move.SURIAGE) hostSwings.clear();
        if (move == YumeKendoPlanner.Move.UCHIOTOSHI) {
            uchiotoshiAt = now;
            airCuts = 0;
        }
        return true;
    }

    /** Holds still during a kendo move, then chains into the air combo, Tobikomi, a follow-up cut or recovery. */
    private void tickKendo(ServerLevel level, ServerPlayer owner, long now) {
        getNavigation().stop();
        setSprinting(false);
        setSpeed(0f);
        setZza(0f);
        setXxa(0f);
        if (now < facingHoldUntil) setFacing(facingHoldYaw);
        else turnToward(owner, 12f);
        // Waits until both the busy window and the caster's own move have ended.
        if (now < kendoBusyUntil || KendoCaster.moveActive(this)) return;

        YumeKendoPlanner.Move done = kendoMove;
        kendoMove = null;
        kendoLive = false;
        // An air hold from the move continues as the air combo; lastAirCut is backdated 14 ticks
        // for the air planner's gap.
        if (AirHoldService.inCombo(this) && AirHoldService.isHeld(owner)) {
            mode = Mode.AIR;
            modeStart = now;
            lastAirCut = now - 14L;
            return;
        }
        // A thrust whose link is still open chains into TOBIKOMI when the owner is within 9.5
        // blocks.
        if (done == YumeKendoPlanner.Move.THRUST && KendoCaster.thrustLinkOpen(this) && horizontalDistance(owner) <= 9.5
                && castMove(level, owner, now, YumeKendoPlanner.Move.TOBIKOMI)) {
            return;
        }
        // KAESHI always follows up with a cut behind an 8-tick tell.
        if (done == YumeKendoPlanner.Move.KAESHI) {
            beginTell(now, YumeCombatPlanner.Plan.CUT, owner, 8);
            return;
        }
        mode = Mode.RECOVER;
        modeStart = now;
        // Example: a rest of 20 ticks puts the next attack at least 6 + 10 = 16 ticks away, since
        // only half the rest applies here.
        nextAttack = Math.max(nextAttack, now + recoverTicks()
                + YumeCombatPlanner.restTicks(pressed(), random.nextDouble()) / 2);
    }

    /** The air combo while the owner is held: extend the hold, cut, or finish. */
    private void tickAir(ServerLevel level, ServerPlayer owner, long now) {
        getNavigation().stop();
        setZza(0f);
        setXxa(0f);
        // The combo ends as soon as the owner is released or her combo flag drops.
        if (!AirHoldService.isHeld(owner) || !AirHoldService.inCombo(this)) {
            AirHoldService.endCombo(this);
            mode = Mode.RECOVER;
            modeStart = now;
            nextAttack = Math.max(nextAttack, now + recoverTicks() + 6L);
            return;
        }

        turnToward(owner, 25f);
        long remaining = AirHoldService.holdUntil(owner) - now;
        // The planner returns one of extend, cut, finish or nothing for this tick.
        switch (YumeKendoPlanner.air(remaining,
                kendoCooldowns.ready(YumeKendoPlanner.Move.UCHIOTOSHI, now), now - lastAirCut,
                airCuts)) {
            case EXTEND -> castMove(level, owner, now, YumeKendoPlanner.Move.UCHIOTOSHI);
            case CUT -> airCut(level, owner, now, YumeCombatPlanner.Plan.AIR_CUT);
            case FINISH -> airCut(level, owner, now, YumeCombatPlanner.Plan.AIR_FINISH);
            default -> {
            }
        }
    }

    /**
     * Air cuts start their strike at once, with no tell.
     */
    private void airCut(ServerLevel level, ServerPlayer owner, long now, YumeCombatPlanner.Plan cut) {
        airCuts++;
        lastAirCut = now;
        plan = cut;
        startStrike(level, owner, now, 0);
    }

    /** Flashstep behind the owner, if the owner can see that spot, then cut. */
    private boolean flashBehind(ServerLevel level, ServerPlayer owner, long now) {
        // The spot is behind the owner's head yaw, 1.9 blocks plus half the owner's width.
        Vec3 spot = YumeKendoPlanner.behind(owner.position(), owner.getYHeadRot(),
                1.9 + owner.getBbWidth() * 0.5);
        Vec3 eye = owner.getEyePosition();
        // The sight line runs from the owner's eyes to 1.4 blocks above the spot, ignoring fluids.
        BlockHitResult sight = level.clip(new ClipContext(eye,
                spot.add(0.0, 1.4, 0.0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        if (sight.getType() != HitResult.Type.MISS) return false;
        if (!shunpo(level, spot, owner, 0)) return false;
        nextBehind = now + 50L;
        level.playSound(null, getX(), getY(), getZ(), BleachSounds.FLASHSTEP.get(), SoundSource.HOSTILE,
                0.9f, 1.1f);
        beginTell(now, pressed() ? YumeCombatPlanner.Plan.CUT_DASH : YumeCombatPlanner.Plan.CUT, owner, 8);
        return true;
    }

    /** After sustained pressure: Kaeshi when ready (half the time), else flashstep away and plan a dash cut. */
    private void breakaway(ServerLevel level, ServerPlayer owner, long now) {
        if (kendoCooldowns.ready(YumeKendoPlanner.Move.KAESHI, now) && random.nextBoolean()
                && castMove(level, owner, now, YumeKendoPlanner.Move.KAESHI)) return;

        Vec3 away = horizontal(position().subtract(owner.position()), getYRot());
        // The landing is 4.2 blocks from her current spot, away from the owner and turned 60
        // degrees either way.
        Vec3 landing = position().add(rotate(away, (random.nextBoolean() ? 1 : -1) * 60).scale(4.2));
        // Uses a 70-tick cooldown; if the flashstep fails, no dash cut is queued.
        if (shunpo(level, landing, owner, 70)) {
            forcedPlan = YumeCombatPlanner.Plan.DASH_CUT;
            nextAttack = now + 6L;
        }
    }

    /**
     * Called each controlled tick until she is already stunned or staggered.
     */
    private void beginHitstun(long now) {
        if (defeated) return;
        // A guard-break clip started this tick is not overwritten.
        boolean brokenClip = actionKind() == ACTION_CLIP && actionStart() == now
                && actionName().endsWith("_broken");
        // Clears any move, guard, plan, planned parry and counter so nothing resumes after the
        // stun.
        dropMove();
        WeaponGuardService.stopGuard(this);
        plan = null;
        pendingMove = null;
        pendingGuardAt = Long.MIN_VALUE;
        counterReady = false;
        mode = Mode.HITSTUN;
        modeStart = now;
        stationary();
        // The stagger clip plays for its intro length from YumeClips.
        if (!brokenClip) play(ACTION_CLIP, "yume_staggered",
                YumeClips.INTRO_TICKS.get("yume_staggered"), 1.0f, false);
        // Her next attack waits at least 12 ticks.
        nextAttack = Math.max(nextAttack, now + 8L + 4L);
    }

    /** Hyper armor: committed shikai casts, kido specials and armored kendo frames. */
    private boolean hyperArmored() {
        if (defeated) return false;
        if (shikaiFight != null && shikaiFight.committed()) {
            return true;
        }
        if (mode == Mode.SPECIAL && (special == YumeCombatPlanner.Special.BYAKURAI
                || special == YumeCombatPlanner.Special.SHAKKAHO)) return true;
        return kendoLive && mode == Mode.KENDO
                && YumeKendoPlanner.hyperArmor(kendoMove, level().getGameTime() - kendoCastAt);
    }

    /**
     * Interrupts casters and the air combo only when something was running; the move, any special
     * and the no-gravity of a leap are cleared in every case, and the shikai layer is told.
     */
    private void dropMove() {
        if (kendoLive || mode == Mode.KENDO || mode == Mode.AIR
                || KendoCaster.moveActive(this) || AirHoldService.inCombo(this)) {
            kendoLive = false;
            KendoCaster.interrupt(this);
            AirHoldService.endCombo(this);
        }
        kendoMove = null;
        dropSpecial();
        setNoGravity(false);
        if (shikaiFight != null) shikaiFight.interrupted(level().getGameTime());
    }

    /**
     * Frees a held owner only when her UCHIOTOSHI was cast within the last 400 ticks.
     */
    private void releaseOwnerHold() {
        ServerPlayer owner = owner();
        if (owner != null && AirHoldService.isHeld(owner)
                && level().getGameTime() - uchiotoshiAt <= 400L) {
            AirHoldService.release(owner);
        }
    }

    /**
     * Pitches toward 60% of the target's height, clamped to ±60 degrees. Example: a point 3 blocks
     * above her eyes and 3 blocks away gives atan2 of 45 degrees, so pitch -45, looking up.
     */
    private void aimAt(LivingEntity target) {
        Vec3 eye = getEyePosition();
        Vec3 chest = target.position().add(0.0, target.getBbHeight() * 0.6, 0.0);
        double flat = Math.hypot(chest.x - eye.x, chest.z - eye.z);
        setXRot((float) Math.clamp(-Math.toDegrees(Math.atan2(chest.y - eye.y, flat)), -60.0, 60.0));
    }

    // --- Specials ------------------------------------------------------------

    private boolean beginSpecial(ServerLevel level, ServerPlayer owner, long now,
                                 YumeCombatPlanner.Special next) {
        if (defeated || isNoAi()) return false;
        boolean pressedNow = pressed();
        double distance = horizontalDistance(owner);
        stationary(); face(owner);
        specialOrigin = position();
        specialMark = owner.position();
        specialYaw = yawTo(owner);
        Vec3 dir = KidoAim.flatForward(specialYaw);
        specialReleased = false;
        // Kido specials use the red tier; the dash and leap switch to amber.
        GroundTelegraph.Tier tier = GroundTelegraph.Tier.RED;
        TelegraphShape shape;
        int windup;
        switch (next) {
            // Dash along a lane to just short of the owner, then cut.
            case DASH_SLASH -> {
                specialTell = pressedNow ? 11 : 14;
                // Example: with the owner 8 blocks away the landing is 5.6 blocks along the lane;
                // at or under 2.4 blocks she does not move.
                specialLanding = specialOrigin.add(dir.scale(Math.max(0.0, distance - 2.4)));
                shape = TelegraphShape.lane(specialOrigin, specialYaw, 0.9, 0, distance + 1.2);
                windup = specialTell + 4;
                tier = GroundTelegraph.Tier.AMBER;
                // The dash ends its special as its strike starts, so the end equals the windup.
                specialEnd = windup;
                play(ACTION_CLIP, "yume_slash_ready", specialTell + 2, 1.0f, false);
                sound(level, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1.45f);
            }
            // Leap onto the owner's spot with a 9-tick arc, then the rest of a spin cut.
            case LEAP_SLASH -> {
                specialTell = pressedNow ? 9 : 12;
                // The landing is 0.9 blocks short of the mark on her side.
                specialLanding = specialMark.subtract(dir.scale(0.9));
                shape = TelegraphShape.circle(specialMark, 2.2);
                // The windup covers the tell plus the 9-tick leap.
                windup = specialTell + 9;
                tier = GroundTelegraph.Tier.AMBER;
                YumeCombatPlanner.Strike spin = YumeCombatPlanner.CUT_5;
                // Example: a spin of 14 ticks with its hit at tick 5 would end the special 9 ticks
                // after landing.
                specialEnd = windup + (spin.durationTicks() - spin.hitTick());
                play(ACTION_CLIP, "yume_slash_ready", specialTell + 2, 1.0f, false);
                sound(level, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1.25f);
            }
            case BYAKURAI -> {
                specialTell = pressedNow ? 14 : 18;
                shape = TelegraphShape.lane(specialOrigin, specialYaw, 0.85, 0, 6.0);
                windup = specialTell;
                // Byakurai ends after the tell plus the caster's release time.
                specialEnd = specialTell + NpcKidoCaster.releaseTicks("byakurai");
                play(ACTION_CLIP, "yume_point_blade", specialTell + 2, 1.0f, false);
                KidoCues.charge(this, "byakurai");
            }
            case SHAKKAHO -> {
                KidoAim.Spec spec = KidoAim.spec("shakkaho");
                // The mark is moved to the ground through KidoAim before the telegraph is placed.
                specialMark = KidoAim.ground(level, this, specialMark, specialMark.y);
                // The tell is never shorter than the spell's prelude, so the prelude clip's start
                // tick in tickKido is never negative.
                specialTell = Math.max(NpcKidoCaster.prelude("shakkaho"),
                        pressedNow ? 18 : 24);
                shape = TelegraphShape.circle(specialMark, spec == null ? 2.5 : spec.radius());
                windup = specialTell + KidoAim.tick(spec, SHAKKAHO_LAB_HIT);
                specialEnd = specialTell + NpcKidoCaster.releaseTicks("shakkaho");
                KidoCues.charge(this, "shakkaho");
            }
            // Any other special is refused and no state has changed except her facing and the
            // stored origin, mark and yaw.
            default -> { return false; }
        }
        specialShape = shape;
        specialTellId = GroundTelegraph.show(level, this, shape, windup, 0, tier);
        special = next;
        previousSpecial = next;
        lastSpecialAt = now;
        lastOffenceAt = now;
        // The cooldown is shorter or longer depending on whether she is pressed.
        specialReady.put(next, now + next.cooldown(pressedNow));
        plan = null;
        pendingMove = null;
        mode = Mode.SPECIAL;
        modeStart = now;
        return true;
    }

    private void tickSpecial(ServerLevel level, ServerPlayer owner, long now) {
        YumeCombatPlanner.Special s = special;
        if (s == null) { mode = Mode.NEUTRAL; return; }
        // t counts ticks since the special began.
        int t = (int) (now - modeStart);
        getNavigation().stop();
        setSprinting(false);
        switch (s) {
            case DASH_SLASH -> tickDashSlash(level, owner, now, t);
            case LEAP_SLASH -> tickLeapSlash(level, owner, now, t);
            case BYAKURAI, SHAKKAHO -> tickKido(level, owner, now, t, s);
            default -> {}
        }
    }

    private void tickDashSlash(ServerLevel level, ServerPlayer owner, long now, int t) {
        setFacing(specialYaw);
        // d counts ticks after the tell.
        if (t < specialTell) { stationary(); return; }
        int d = t - specialTell;
        Vec3 dir = KidoAim.flatForward(specialYaw);
        if (d == 0) {
            afterimage(position(), specialYaw);
            FlashstepEffekseerVfx.emitDashStart(this, dir, FlashstepEffekseerVfx.Style.SHUNPO);
            level.playSound(null, getX(), getY(), getZ(), BleachSounds.FLASHSTEP.get(), SoundSource.HOSTILE, 0.9f, 1.05f);
        }
        // The dash covers the lane in four equal steps, to 1/4, 2/4, 3/4 and all of the way to the
        // landing.
        if (d < 4) {
            Vec3 to = specialOrigin.lerp(specialLanding, (d + 1) / 4.0);
            Vec3 step = new Vec3(to.x - getX(), 0, to.z - getZ());
            // move obeys collision, so a wall stops the dash short.
            if (step.lengthSqr() > 1.0E-6) move(MoverType.SELF, step);
            setDeltaMovement(0, getDeltaMovement().y, 0);
            if (d == 2) afterimage(position(), specialYaw);
            return;
        }
        // The special hands straight over to a strike chain without finishSpecial; its telegraph
        // is not cancelled.
        special = null;
        specialTellId = 0L;
        specialShape = null;
        plan = pressed() ? YumeCombatPlanner.Plan.DASH_SLASH_PRESSED
                : YumeCombatPlanner.Plan.DASH_CUT;
        previousPlan = plan;
        startStrike(level, owner, now, 0);
        // startStrike snapped to the owner; the strike is turned back to the dash yaw.
        strikeYaw = specialYaw;
        setFacing(specialYaw);
    }

    private void tickLeapSlash(ServerLevel level, ServerPlayer owner, long now, int t) {
        float yaw = yawFrom(specialOrigin, specialMark);
        setFacing(yaw);
        if (t < specialTell) { stationary(); return; }
        int a = t - specialTell;
        YumeCombatPlanner.Strike spin = YumeCombatPlanner.CUT_5;
        if (a == 0) {
            afterimage(position(), yaw);
            setNoGravity(true);
            FlashstepEffekseerVfx.emitDashStart(this,
                    specialLanding.subtract(specialOrigin).add(0, 1.5, 0),
                    FlashstepEffekseerVfx.Style.SHUNPO);
            sound(level, BleachSounds.SWOOSH.get(), 0.8f, 0.8f);
        }
        // Nine-tick arc with height sin(s·π)·3, peaking at 3 blocks mid-leap when s is 0.5 and
        // zero at the landing.
        if (a < 9) {
            double s = (a + 1) / 9.0;
            // slideTo skips any step whose box would collide, so a blocked arc holds her at the
            // last free point.
            slideTo(level, specialOrigin.lerp(specialLanding, s)
                    .add(0, Math.sin(s * Math.PI) * 3.0, 0));
            // Start the spin so its hit frame lines up with the landing.
            if (a == 9 - spin.hitTick()) {
                play(ACTION_MELEE, spin.clip(), spin.durationTicks(), 1f, false);
                sound(level, BleachSounds.SWOOSH.get(), 0.7f, 1.05f);
            }
            return;
        }
        // The blow lands on the tick the arc ends, and gravity returns first.
        if (a == 9) {
            setNoGravity(false);
            leapBlow(level, owner);
            // A parry during the blow can stagger her and end the special.
            if (mode != Mode.SPECIAL) return;
        }
        stationary();
        // She stands until specialEnd, then recovers.
        if (t >= specialEnd) finishSpecial(now);
    }

    private void leapBlow(ServerLevel level, ServerPlayer owner) {
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.MACE_SMASH_GROUND, SoundSource.HOSTILE, 0.8f, 1.1f);
        TelegraphShape shape = specialShape;
        // The owner must be valid, in this level, inside the telegraph circle and in sight.
        if (shape == null || !validOwner(owner) || owner.level() != level || !shape.hits(owner)
                || !hasLineOfSight(owner)) {
            return;
        }
        // Health plus absorption is taken before the hit to see whether the blow actually took
        // any.
        float before = owner.getHealth() + owner.getAbsorptionAmount();
        float damage = 5.0f * damageScale(owner)
                + KendoPassives.wazaDamage(this);
        defended = 0;
        // The usual hurt sound is muted; a landed blow plays SLICE instead.
        boolean hurt = AbilityHurtSound.muted(() -> owner.hurtServer(level,
                damageSources().mobAttack(this), damage));
        // The owner's guard callbacks run inside the hurt call; if a parry staggered her, she
        // stops here.
        if (mode != Mode.SPECIAL) return;
        if (defended == 1) {
            sound(level, BleachSounds.COMBAT_PARRY.get(), 0.55f, 0.72f);
            return;
        }
        // A hit counts only if the owner's health plus absorption actually fell.
        if (hurt && owner.isAlive() && owner.getHealth() + owner.getAbsorptionAmount() < before) {
            pressure.clear();
            level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                    BleachSounds.SLICE.get(), SoundSource.HOSTILE, 0.9f, 0.85f + random.nextFloat() * 0.2f);
            // A landed blow applies a 6-tick hitstun that locks movement and abilities but allows
            // evasion.
            CombatControlService.apply(this, owner, CombatControlRequest.hitstun(6)
                    .lockMovement(true).lockAbilities(true).evasiveAllowed(true).source("yume_cut").build());
            KendoPassives.wazaHit(this, owner, KendoPassives.contact(this, owner));
        }
    }

    private void tickKido(ServerLevel level, ServerPlayer owner, long now, int t,
                          YumeCombatPlanner.Special s) {
        String id = s == YumeCombatPlanner.Special.SHAKKAHO ? "shakkaho" : "byakurai";
        if (!specialReleased) {
            stationary();
            setFacing(s == YumeCombatPlanner.Special.SHAKKAHO ? yawFrom(position(), specialMark) : specialYaw);
            // Example: a prelude of 10 with a tell of 24 starts the cast clip at tick 14.
            int prelude = NpcKidoCaster.prelude(id);
            if (prelude > 0 && t == specialTell - prelude) play(ACTION_CLIP, "kido_shakkaho", 28, 1f, false);
            if (t < specialTell) return;
            specialReleased = true;
            // Stores a damage value, scaled by damageScale, under bc_kido in her persistent data
            // just before the cast.
            getPersistentData().putDouble("bc_kido", 5.88235294117647 * damageScale(owner));
            boolean cast = s == YumeCombatPlanner.Special.SHAKKAHO ? releaseShakkaho() : releaseByakurai(owner);
            // A failed cast cancels its cues, telegraph and clip, then recovers at once.
            if (!cast) {
                KidoCues.cancel(this, id);
                if (specialTellId != 0L) GroundTelegraph.cancel(level, this, specialTellId);
                if (actionKind() == ACTION_CLIP) play(ACTION_NONE, "", 0, 1f, false);
                finishSpecial(now);
            }
            return;
        }
        // After release byakurai keeps its yaw while shakkaho holds her still, until specialEnd.
        if (s == YumeCombatPlanner.Special.BYAKURAI) setFacing(specialYaw);
        else stationary();
        if (t >= specialEnd) finishSpecial(now);
    }

    /**
     * Aims from her eyes at 0.9 blocks above the mark; a zero-length aim falls back to her look
     * direction.
     */
    private boolean releaseShakkaho() {
        Vec3 eye = getEyePosition();
        Vec3 look = specialMark.add(0.0, 0.9, 0.0).subtract(eye);
        look = look.lengthSqr() < 1.0E-6 ? getLookAngle() : look.normalize();
        float yaw = KidoAim.yawOf(look, getYRot());
        // The y component is clamped before asin so rounding cannot leave its domain.
        float pitch = (float) Math.toDegrees(-Math.asin(Mth.clamp(look.y, -1.0, 1.0)));
        setFacing(yaw);
        setXRot(pitch);
        return KidoSpellbook.castHeld(this, "shakkaho", new KidoAim.Aim(position(), yaw, pitch,
                specialMark, look)).cast;
    }

    /**
     * Casts only if the owner is still inside the lane and in sight; a false result makes tickKido
     * cancel the special.
     */
    private boolean releaseByakurai(ServerPlayer owner) {
        TelegraphShape shape = specialShape;
        if (shape == null || !validOwner(owner) || !shape.hits(owner) || !hasLineOfSight(owner))
            return false;
        setFacing(specialYaw);
        aimAt(owner);
        play(ACTION_CLIP, "kido_byakurai", NpcKidoCaster.releaseTicks("byakurai"), 1f, false);
        return KidoSpellbook.tryUse(this, "byakurai").cast;
    }

    /**
     * Ends the special into recovery, with the next attack pushed past recovery plus a rest.
     */
    private void finishSpecial(long now) {
        special = null;
        specialTellId = 0L;
        specialShape = null;
        specialReleased = false;
        setNoGravity(false);
        mode = Mode.RECOVER;
        modeStart = now;
        nextAttack = Math.max(nextAttack, now + recoverTicks()
                + YumeCombatPlanner.restTicks(pressed(), random.nextDouble()));
    }

    /**
     * Clears special state; the telegraph and cues are cancelled unless a kido has already been
     * released.
     */
    private void dropSpecial() {
        YumeCombatPlanner.Special s = special;
        if (s == null) return;
        if (level() instanceof ServerLevel server) {
            // A released kido keeps its telegraph and cues.
            if (!s.kido() || !specialReleased) {
                if (specialTellId != 0L) GroundTelegraph.cancel(server, this, specialTellId);
                if (s.kido()) KidoCues.cancel(this, s == YumeCombatPlanner.Special.SHAKKAHO ? "shakkaho" : "byakurai");
            }
        }
        special = null;
        specialTellId = 0L;
        specialShape = null;
        specialReleased = false;
    }

    /**
     * Teleports only into free space; a blocked target leaves her where she is for that tick.
     */
    private void slideTo(ServerLevel level, Vec3 to) {
        AABB box = getDimensions(getPose()).makeBoundingBox(to);
        if (!level.noCollision(this, box)) return;
        teleportTo(to.x, to.y, to.z);
        setDeltaMovement(Vec3.ZERO);
    }

    /** An afterimage at her take-off spot, frozen on the current clip's pose. */
    private void afterimage(Vec3 feet, float yaw) {
        if (!(level() instanceof ServerLevel server)) return;
        String clip = "yume_slash_ready";
        // The default pose is the last frame of the ready clip.
        float length = YumeClips.INTRO_TICKS.get("yume_slash_ready") / 20f;
        float at = length;
        if ((actionKind() == ACTION_CLIP || actionKind() == ACTION_MELEE)
                && !actionName().isEmpty()) {
            clip = actionName();
            // The clip length is clamped to 1..200 ticks and turned into seconds. Example: a
            // 30-tick clip started 10 ticks ago freezes at 0.5 of 1.5 seconds.
            length = Math.max(1, Math.min(actionTicks(), 200)) / 20f;
            at = Math.min(length, Math.max(0L, server.getGameTime()
                    - actionStart()) / 20f);
        }
        // With a spirit kit, the afterimage takes its colour from the kit's palette.
        int rgb = spiritKit == null ? 0xAA96DC : SpiritShikaiKits.palette(spiritKit);
        HumanoidAfterimagePayload.send(this, feet, yaw, definition().look().female(), clip, at,
                length, 0f, 0.32f, rgb);
    }

    /**
     * Also pushes kendoBusyUntil to cover the clip, so tickKendo waits for it to finish.
     */
    @Override
    public void playKendoClip(String clip, int ticks) {
        if (level().isClientSide() || defeated) return;
        play(ACTION_CLIP, clip, ticks, 1.0f, false);
        kendoBusyUntil = Math.max(kendoBusyUntil, level().getGameTime() + ticks);
    }

    @Override
    public @Nullable LivingEntity kendoTarget() {
        // No target while the shikai layer locks the aim.
        YumeSpiritFight fight = shikaiFight;
        if (fight != null && fight.aimLocked(level().getGameTime())) return null;
        return owner();
    }

    /**
     * Owner-based scaling applies to ability damage only while a shikai layer exists.
     */
    @Override
    public float abilityDamageScale() {
        return shikaiFight == null ? 1.0f : damageScale(owner());
    }

    /**
     * Any of defeat, no-AI, another phase or death ends a live move for the casters.
     */
    @Override
    public boolean kendoMoveLive() {
        return kendoLive && !defeated && !isNoAi() && phase == Phase.FIGHTING && isAlive();
    }

    @Override
    public double kendoStat() {
        return 20.0;
    }

    /**
     * Faces the yaw at once and keeps it for the given ticks through tickKendo and castTurn.
     */
    @Override
    public void holdKendoFacing(float yaw, int ticks) {
        setFacing(yaw);
        facingHoldYaw = yaw;
        facingHoldUntil = level().getGameTime() + ticks;
    }

    @Override
    public boolean kendoMayHit(LivingEntity target) {
        // Her kendo moves hit only the owner.
        return isOwner(target);
    }

    /**
     * Takes the tell length from the planner for this plan and her pressed state.
     */
    private void beginTell(long now, YumeCombatPlanner.Plan next, ServerPlayer owner) {
        beginTell(now, next, owner, YumeCombatPlanner.tellTicks(pressed(), next));
    }

    /**
     * Clears any pending kendo move and restarts the chain at its first strike.
     */
    private void beginTell(long now, YumeCombatPlanner.Plan next, ServerPlayer owner, int tell) {
        stationary();
        plan = next;
        previousPlan = next;
        pendingMove = null;
        strikeIndex = 0;
        mode = Mode.TELL;
        modeStart = now;
        tellLength = tell;
        lastOffenceAt = now;
        face(owner);
        play(ACTION_CLIP, "yume_slash_ready", tell + 2, 1.0f, false);

        ServerLevel server = (ServerLevel) level();
        sound(server, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1.7f);
        glint(server);
    }

    private void tickTell(ServerLevel level, ServerPlayer owner, long now) {
        stationary();
        turnToward(owner, 25f);
        if (now - modeStart == 3L) glint(level);

        // A pending kendo move casts when the tell ends; a failed cast delays her next attack by
        // at least 6 ticks.
        if (pendingMove != null) {
            if (now - modeStart < tellLength) return;
            YumeKendoPlanner.Move move = pendingMove;
            pendingMove = null;
            mode = Mode.NEUTRAL;
            if (!castMove(level, owner, now, move))
                nextAttack = Math.max(nextAttack, now + 6L);
            return;
        }

        // A tell with neither a move nor a plan, such as one cleared by dropChain, just ends.
        if (plan == null) {
            mode = Mode.NEUTRAL;
            return;
        }
        if (now - modeStart >= tellLength) startStrike(level, owner, now, 0);
    }

    private void startStrike(ServerLevel level, ServerPlayer owner, long now, int index) {
        // Past the last strike or with no plan, she returns to neutral.
        if (plan == null || index >= plan.strikes().size()) {
            mode = Mode.NEUTRAL;
            return;
        }
        YumeCombatPlanner.Strike strike = plan.strikes().get(index);
        strikeIndex = index;
        mode = Mode.STRIKE;
        modeStart = now;
        // The first swing snaps to the owner; later swings turn at most 50 degrees.
        float target = yawTo(owner);
        strikeYaw = index == 0 ? target : Mth.approachDegrees(getYRot(), target, 50f);
        setFacing(strikeYaw);
        defended = 0;
        play(ACTION_MELEE, strike.clip(), strike.durationTicks(), 1.0f, false);

        // The swoosh pitch rises 0.06 with each strike in the chain.
        sound(level, BleachSounds.SWOOSH.get(), 0.7f, 0.95f + index * 0.06f);
    }

    private void tickStrike(ServerLevel level, ServerPlayer owner, long now) {
        if (plan == null) { mode = Mode.NEUTRAL; return; }
        YumeCombatPlanner.Strike strike = plan.strikes().get(strikeIndex);
        long elapsed = now - modeStart;
        setFacing(strikeYaw);

        // Root motion runs before the hit check, so reach is measured from where the swing has
        // carried her.
        advance(strike, elapsed, owner);

        // The cut resolves exactly once, on the strike's hit tick.
        if (elapsed == strike.hitTick()) resolveCut(level, owner, strike);
        // resolveCut can stagger her through a parry, which ends the strike.
        if (mode != Mode.STRIKE) return;

        boolean last = strikeIndex >= plan.strikes().size() - 1;
        // Earlier strikes hand over at nextAt, which can be before their clip ends; the last
        // strike plays its full length.
        if (!last && elapsed >= strike.nextAt()) {
            // The shikai layer may end the chain early at a step boundary.
            if (shikaiFight != null && shikaiFight.yieldsStep(now)) finishChain(now);
            else startStrike(level, owner, now, strikeIndex + 1);
        } else if (last && elapsed >= strike.durationTicks()) {
            finishChain(now);
        }
    }

    private void finishChain(long now) {
        YumeCombatPlanner.Plan done = plan;
        plan = null;
        ServerPlayer owner = owner();
        // A hold made by the chain continues as the air combo.
        if (owner != null && AirHoldService.inCombo(this)
                && AirHoldService.isHeld(owner)) {
            mode = Mode.AIR;
            modeStart = now;
            return;
        }
        if (shikaiFight != null) {
            // The shikai layer decides what follows.
            mode = Mode.NEUTRAL;
            modeStart = now;
            shikaiFight.comboEnded(now);
            return;
        }
        mode = Mode.RECOVER;
        modeStart = now;
        nextAttack = now + recoverTicks()
                + YumeCombatPlanner.restTicks(pressed(), random.nextDouble());

        // Air chains do not count toward the gap that gates planned kendo moves.
        if (done != YumeCombatPlanner.Plan.AIR_CUT && done != YumeCombatPlanner.Plan.AIR_FINISH) {
            chainsSinceMove++;
        }
    }

    private int recoverTicks() {
        return 6;
    }

    /** Applies the clip's root motion, never carrying her through the owner. */
    private void advance(YumeCombatPlanner.Strike strike, long elapsed, ServerPlayer owner) {
        ZanpakutoRootMotion.Clip clip = ZanpakutoRootMotion.get(strike.clip());
        if (clip != null) {
            // Root motion applies only from tick 1 to the strike's duration.
            if (elapsed <= 0L || elapsed > strike.durationTicks()) return;
            // Each tick moves by the clip's increment between the previous and current time in
            // seconds, rotated to the strike yaw.
            ZanpakutoRootMotion.Vector authored = clip.increment(
                    (elapsed - 1L) / 20.0, elapsed / 20.0, strikeYaw);
            Vec3 delta = new Vec3(authored.x(), 0.0, authored.z());
            // Example: owner 2 blocks away, both 0.6 wide: room = 2 − 0.6 − 0.35 = 1.05, so a
            // forward step of 1.2 is trimmed by 0.15.
            double room = horizontalDistance(owner) - (getBbWidth() + owner.getBbWidth()) * 0.5 - 0.35;
            Vec3 toward = horizontal(owner.position().subtract(position()), strikeYaw);
            double ahead = delta.dot(toward);
            if (ahead > 0.0 && ahead > room) {
                delta = delta.subtract(toward.scale(ahead - Math.max(0.0, room)));
            }
            if (delta.lengthSqr() > 1.0E-8) {
                move(MoverType.SELF, delta);
            }
            return;
        }
    }

    /** Hits the owner if in reach, within 75 degrees of the swing, at body height and in sight. */
    private void resolveCut(ServerLevel level, ServerPlayer owner, YumeCombatPlanner.Strike strike) {
        if (!validOwner(owner) || owner.level() != level) return;
        Vec3 to = owner.position().subtract(position());
        double horizontal = to.x * to.x + to.z * to.z;
        // Example: a 0.6-wide owner gives 3.3 + 0.3 = 3.6 blocks of reach, checked against the
        // squared distance.
        double reach = 3.3 + owner.getBbWidth() * 0.5;
        if (horizontal > reach * reach) return;
        // Within 0.5 blocks the angle check is skipped, since the yaw to the owner is unreliable
        // that close.
        if (Math.hypot(to.x, to.z) > 0.5
                && Math.abs(Mth.wrapDegrees(yawTo(owner) - strikeYaw)) > 75.0) return;

        AABB box = owner.getBoundingBox();
        // The owner's box must reach from 0.3 below her feet to 2.6 above them.
        if (box.minY > getY() + 2.6 || box.maxY < getY() - 0.3) return;
        if (!hasLineOfSight(owner)) return;

        float before = owner.getHealth() + owner.getAbsorptionAmount();
        defended = 0;
        float damage = strike.damage() * damageScale(owner)
                + KendoPassives.wazaDamage(this);
        boolean hurt = AbilityHurtSound.muted(() -> owner.hurtServer(level,
                damageSources().mobAttack(this), damage));
        if (mode != Mode.STRIKE) return; // a parry staggered her
        if (defended == 1) {
            sound(level, BleachSounds.COMBAT_PARRY.get(), 0.55f, 0.72f);
            return;
        }
        if (hurt && owner.isAlive() && owner.getHealth() + owner.getAbsorptionAmount() < before) {
            pressure.clear();
            level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                    BleachSounds.SLICE.get(), SoundSource.HOSTILE, 0.9f, 0.9f + random.nextFloat() * 0.2f);
            CombatControlService.apply(this, owner, CombatControlRequest.hitstun(6)
                    .lockMovement(true).lockAbilities(true).evasiveAllowed(true).source("yume_cut").build());
            KendoPassives.wazaHit(this, owner, KendoPassives.contact(this, owner));
            // On a held owner the hit also pushes the air hold along the swing; AIR_FINISH marks
            // the final hit.
            if (AirHoldService.isHeld(owner)) {
                double yaw = Math.toRadians(strikeYaw);
                AirHoldService.onMeleeHit(this, owner,
                        new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw)),
                        plan == YumeCombatPlanner.Plan.AIR_FINISH);
            }
        }
    }

    private void beginGuard(long now, boolean answerExposure) {
        stationary();
        mode = Mode.GUARD;
        modeStart = now;
        // If the guard service refuses, she goes back to neutral without guarding.
        if (!WeaponGuardService.startGuard(this)) {
            mode = Mode.NEUTRAL;
            return;
        }
        // An immediate block does not get the parry window.
        if (answerExposure) WeaponGuardService.consumeParryWindow(this);
    }

    // --- Shared guard presentation --------------------------------------

    @Override
    public boolean guardsAllowed() {
        return mode == Mode.GUARD && phase == Phase.FIGHTING
                && isAlive() && !defeated && !isNoAi();
    }

    @Override
    public void onGuardStarted() {
        long now = level().getGameTime();
        lastGuard = now;
        // nextInt(11) gives 0 to 10, so a guard lasts 12 to 22 ticks.
        guardUntil = now + 12L + random.nextInt(11);
        counterReady = false;
        play(ACTION_GUARD, "katana_block_idle", 60, 1f, true);
    }

    @Override
    public void onGuardHit(boolean parried) {
        if (!isAlive()) return;
        long now = level().getGameTime();
        // Each blow on her guard refines the learned contact time from the owner's swing start.
        ownerContactTicks = YumeKendoPlanner.learnContact(ownerContactTicks, now - ownerSwingStart);
        if (parried) {
            counterReady = true;
            // A parry arms the counter and lowers the guard within 5 ticks.
            guardUntil = Math.min(guardUntil, now + 5L);
        } else if (level() instanceof ServerLevel server) {
            sound(server, BleachSounds.COMBAT_PARRY.get(), 0.5f, 0.7f);
        }
        play(ACTION_GUARD, parried ? "katana_parry" : "katana_block_hit", parried ? 5 : 3, 1f, false);
    }

    @Override
    public void onGuardStopped() {
        if (defeated) return;
        // Only a guard clip is cleared, so a stagger or other clip started meanwhile is kept.
        if (actionKind() == ACTION_GUARD) play(ACTION_NONE, "", 0, 1f, false);
        if (mode != Mode.GUARD) return;
        mode = Mode.NEUTRAL;
        ServerPlayer owner = owner();
        // The counter starts only if she can still act and is not under control.
        if (counterReady && owner != null && phase == Phase.FIGHTING && !isNoAi() && !controlled()) {
            counterReady = false;
            beginTell(level().getGameTime(), YumeCombatPlanner.Plan.COUNTER, owner);
        }
    }

    @Override
    public void onAttackDefended(boolean parried) {
        // Runs inside her own hurt call on the owner; a parry staggers her at once, which the hit
        // code sees as a mode change.
        defended = parried ? 2 : 1;
        if (parried) beginStagger(level().getGameTime(), true);
    }

    @Override
    public void yieldToBreakout() {
        // Drops her offence when the owner breaks out; guard, stagger, hitstun and recovery are
        // left alone.
        if (mode == Mode.TELL || mode == Mode.STRIKE || mode == Mode.KENDO || mode == Mode.AIR || mode == Mode.SPECIAL) cancelCombat();
    }

    private void beginStagger(long now, boolean parried) {
        if (defeated) return;
        dropMove();
        WeaponGuardService.stopGuard(this);
        plan = null;
        pendingMove = null;
        pendingGuardAt = Long.MIN_VALUE;
        mode = Mode.STAGGER;
        modeStart = now;
        stationary();
        // A long looping clip that the stagger branch clears when the stagger ends.
        play(ACTION_CLIP, "yume_staggered", 72000, 1f, true);
        // Her next attack waits at least 26 ticks after a parry, 20 otherwise.
        nextAttack = Math.max(nextAttack, now + 16L + (parried ? 10 : 4));
    }

    private void cancelCombat() {
        // The mode is set to neutral before stopGuard, so onGuardStopped cannot start a counter
        // from here.
        if (mode == Mode.GUARD || WeaponGuardService.isGuarding(this)) {
            mode = Mode.NEUTRAL;
            WeaponGuardService.stopGuard(this);
        }
        // Before dropMove clears kendoLive, an owner held by her moves is released.
        if (kendoLive || mode == Mode.KENDO || mode == Mode.AIR
                || AirHoldService.inCombo(this)) {
            releaseOwnerHold();
        }
        dropMove();
        mode = Mode.NEUTRAL;
        plan = null;
        pendingMove = null;
        pendingGuardAt = Long.MIN_VALUE;
        counterReady = false;
        getNavigation().stop();
    }

    private boolean controlled() {
        if (CombatControlService.isControlled(this, CombatControlType.STAGGER)
                || CombatControlService.isControlled(this, CombatControlType.HITSTUN)) {
            return true;
        }
        // Her own shikai cast does not count as being controlled.
        if (shikaiFight != null && shikaiFight.ownCast(level().getGameTime())) return false;
        return CombatControlService.isMovementLocked(this) || CombatControlService.isHardCc(this);
    }

    @Override
    public boolean rejectControl(CombatControlRequest request) {
        if (defeated) return true;
        // The control from her own byakurai is refused during that special.
        if ("kido_byakurai".equals(request.getSource()) && special == YumeCombatPlanner.Special.BYAKURAI) {
            return true;
        }
        boolean stall = request.getType() == CombatControlType.HITSTUN
                || request.getType() == CombatControlType.STAGGER;
        // Stall types are hitstun and stagger; the planner weighs these against her hyper armor
        // and whether the control comes from a parry.
        return YumeKendoPlanner.armorRejects(hyperArmored(), stall,
                "combat_parried".equals(request.getSource()));
    }

    @Override
    public boolean rejectsCombatControl() {
        return defeated;
    }

    @Override
    public boolean rejectsCombatKnockback() {
        // Hyper armor blocks knockback as well as control.
        return defeated || hyperArmored();
    }

    @Override
    public void knockback(double strength, double x, double z, DamageSource source,
                          float scaledDamage, boolean damageWouldKillTarget) {
        if (!rejectsCombatKnockback()) {
            super.knockback(strength, x, z, source, scaledDamage, damageWouldKillTarget);
        }
    }

    /** While she fights, only the owner (or any player if unbound) can hurt her;
     * otherwise only damage that bypasses invulnerability does. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.isInvulnerableTo(level, source);
        }
        if (!defeated && !isNoAi() && phase == Phase.FIGHTING) {
            Entity attacker = source.getEntity();
            boolean foe = ownerId == null
                    ? attacker instanceof Player
                    : attacker != null && ownerId.equals(attacker.getUUID());
            // Outside invulnerability-bypassing damage, a blow from anyone but her foe is refused
            // outright.
            return !foe || super.isInvulnerableTo(level, source);
        }
        return true;
    }

    /** The first valid player to hit an unbound waiting Yume becomes her owner and starts the fight. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (ownerId == null && phase == Phase.WAITING && !isNoAi()
                && source.getEntity() instanceof ServerPlayer attacker && validOwner(attacker)) {
            bindOwner(attacker);
            fight();
            // The binding blow itself deals no damage.
            return false;
        }

        // A blow the shikai layer parries deals no damage.
        if (shikaiFight != null && spiritParries(level, source)) return false;

        // A possibly lethal blow is applied without hurt feedback first, so a
        // refused lethal hit turns into defeat with no hurt flash or knockback.
        float before = getHealth();
        int savedInvulnerable = invulnerableTime;
        float savedLastHurt = lastHurt;
        // Quiet handling applies only to a blow that may be lethal, while her invulnerability
        // timer is at most 10, from a source that respects cooldown and invulnerability.
        boolean quiet = YumeCombatPlanner.mayBeLethal(amount, before + getAbsorptionAmount())
                && invulnerableTime <= 10
                && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (quiet) {
            // With invulnerableTime above 10 and lastHurt 0, the blow takes the living entity's
            // cooldown path, which applies the full amount but skips the hurt flash and knockback.
            invulnerableTime = 20;
            lastHurt = 0.0f;
        }

        // Cleared before the hurt call so only a refusal during this call counts.
        lethalRefused = false;
        boolean hurt = super.hurtServer(level, source, amount);
        // A refused lethal write becomes defeat, and the hurt call reports no damage.
        if (lethalRefused) {
            lethalRefused = false;
            hurtTime = 0;
            hurtDuration = 0;
            beginDefeat(level, source);
            return false;
        }
        // A blow counts as landed only if her health actually fell.
        boolean landed = hurt && getHealth() < before;

        // A quiet blow that landed gets its hurt feedback now; one that did not
        // restores the invulnerability state.
        if (quiet && landed) {
            // A quiet blow that landed gets the hurt animation, damage event, impact mark and
            // knockback that were skipped, unless the source's tags say otherwise.
            hurtDuration = 10;
            hurtTime = hurtDuration;
            level.broadcastDamageEvent(this, source);
            if (!source.is(DamageTypeTags.NO_IMPACT)) this.markHurt();
            if (!source.is(DamageTypeTags.NO_KNOCKBACK)) {
                dealDefaultKnockback(source, before - getHealth(), false);
            }
        } else if (quiet) {
            // A quiet blow that did not land puts back the invulnerability state it changed.
            invulnerableTime = savedInvulnerable;
            lastHurt = savedLastHurt;
        }

        // Only a landed blow during the fight runs her on-hit reactions.
        if (landed && isAlive() && phase == Phase.FIGHTING) onOwnerHit(level, source);
        return hurt;
    }

    /** Set when a lethal health write was refused during actuallyHurt. */
    private boolean lethalRefused;

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        // Refusal is armed only for damage that does not bypass invulnerability.
        refusingLethal = !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        try {
            super.actuallyHurt(level, source, amount);
        } finally {
            // The finally block lowers refusal even if the hurt throws, so later health writes are
            // never refused.
            refusingLethal = false;
        }
    }

    private boolean refusingLethal;

    @Override
    public void setHealth(float health) {
        // Only writes during actuallyHurt on the server are checked; other writes such as resets
        // and beginDefeat pass through.
        if (refusingLethal && !level().isClientSide()
                && YumeCombatPlanner.refusesLethal(health, false)) {
            lethalRefused = true;
            return;
        }
        super.setHealth(health);
    }

    @Override
    public void handleDamageEvent(DamageSource source) {
        // Clients show no damage effects once she is defeated.
        if (syncedPhase() == Phase.DEFEATED) return;
        super.handleDamageEvent(source);
    }

    @Override
    public void die(DamageSource source) {
        // A death from ordinary damage before defeat sets health to 1 and starts the defeat
        // instead.
        if (!level().isClientSide() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && !defeated
                && level() instanceof ServerLevel server) {
            super.setHealth(1.0f);
            beginDefeat(server, source);
            return;
        }
        super.die(source);
    }

    private void onOwnerHit(ServerLevel level, DamageSource source) {
        long now = level.getGameTime();
        sound(level, BleachSounds.SLICE.get(), 0.55f, 1.15f);
        // Only the owner's blows teach her the contact time.
        if (source.getEntity() != null && isOwner(source.getEntity())) {
            ownerContactTicks = YumeKendoPlanner.learnContact(ownerContactTicks, now - ownerSwingStart);
        }
        // The planner decides whether this hit stuns her, given her guard, an active SURIAGE,
        // defeat and hyper armor.
        if (YumeKendoPlanner.hitStuns(true, WeaponGuardService.isGuarding(this),
                KendoCaster.suriageActive(this), defeated, hyperArmored())) {
            kendoLive = false;
            // She applies an 8-tick hitstun to herself that zeroes motion and bypasses her own
            // armor check.
            CombatControlService.apply(this, this, CombatControlRequest.hitstun(8)
                    .lockMovement(true).lockAbilities(true).zeroMotion(true)
                    .evasiveAllowed(false).bypassArmor(true).source("yume_hit").build());
        }
        // When the pressure tracker reports a breakaway, it fires as she leaves hitstun.
        if (pressure.hit(now)) breakawayPending = true;
    }

    private void beginDefeat(ServerLevel level, DamageSource source) {
        if (defeated) return;
        // The guard stops while she is not yet defeated, so onGuardStopped still clears the guard
        // clip.
        WeaponGuardService.stopGuard(this);
        defeated = true;
        defeatedAt = level.getGameTime();
        cancelCombat();
        mode = Mode.NEUTRAL;
        setPhase(Phase.DEFEATED);
        setSprinting(false);
        stationary();
        // Health is kept at least 1 so she stays alive while defeated.
        setHealth(Math.max(1.0f, getHealth()));
        KendoPassives.endWaza(this, false);
        // The owner's pressure effect is cleared only if one was sent.
        if (pressureIntroSent || pressurePhaseSent) SpiritualPressureEffectService.clear(owner());
        play(ACTION_CLIP, "yume_defeat", 72000, 1f, true);
        sound(level, BleachSounds.SLICE.get(), 1.0f, 0.8f);

        // Face whoever beat her and slide back away from them, losing the blade.
        Entity by = source.getEntity() instanceof ServerPlayer p ? p : owner();
        if (by instanceof LivingEntity living) face(living);
        // With nobody to slide from, she slides backward from her look direction.
        Vec3 away = horizontal(by == null
                ? horizontal(getLookAngle(), getYRot()).scale(-1)
                : position().subtract(by.position()), getYRot() + 180f);
        knockDirection = away;
        knockTravelled = 0;
        level.playSound(null, getX(), getY(), getZ(),
                BleachSounds.COMBAT_PARRY.get(), SoundSource.HOSTILE, 1.0f, 0.55f);
        loseBlade(level, away);
    }

    /** The defeat slide: two blocks over ten ticks, easing out. */
    private @Nullable Vec3 knockDirection;
    /**
     * Distance already covered, so each tick moves only the difference to the eased total.
     */
    private double knockTravelled;

    private void tickKnockback(long now) {
        // Fall distance is cleared every defeated tick, so the slide builds no fall damage.
        fallDistance = 0;
        if (knockDirection == null) return;
        // Example: on the defeat tick t = 0.1 and eased = 0.19, so 0.38 blocks; next tick t = 0.2,
        // eased = 0.36, so 0.72 total and a 0.34 step.
        double t = Math.min(1.0, (now - defeatedAt + 1) / 10.0);
        double eased = 1.0 - (1.0 - t) * (1.0 - t);
        double step = 2.0 * eased - knockTravelled;
        knockTravelled += step;
        if (step > 1.0E-4) move(MoverType.SELF, knockDirection.scale(step));
        if (t >= 1.0) {
            knockDirection = null;
        }
    }

    /** Drops her sword and throws a blade prop from her hand to the ground beside the slide. */
    private void loseBlade(ServerLevel level, Vec3 away) {
        setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        discardProps();
        double yaw = Math.toRadians(getYRot());
        // Forward and right vectors from her yaw in Minecraft's convention, where yaw 0 faces +Z.
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));

        // The prop starts at her right hand, 1.15 blocks up.
        Vec3 hand = position().add(right.scale(0.38)).add(forward.scale(0.30))
                .add(0, 1.15, 0);
        // The prop lands 3.6 blocks out, turned 52 degrees from the slide direction.
        Vec3 wanted = position().add(rotate(away, 52).scale(3.6));
        Vec3 ground = groundAt(level, wanted);

        YumeBladeEntity prop = BleachEntities.YUME_BLADE.get()
                .create(level, EntitySpawnReason.TRIGGERED);
        // If the entity could not be created, no prop is thrown.
        if (prop == null) return;
        prop.launch(this, hand, ground, 16, 1.9);
        // The prop is tracked only if the level accepted it.
        if (level.addFreshEntity(prop)) blade = prop;
    }

    /** The top of a sturdy block near her feet level under the wanted point, else her own height. */
    private Vec3 groundAt(ServerLevel level, Vec3 wanted) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int base = Mth.floor(getY());
        // Searches out from her feet level, alternating down and up to 4 below; at is the block
        // under each candidate height.
        for (int dy : new int[] { 0, -1, 1, -2, 2, -3, 3, -4 }) {
            at.set(Mth.floor(wanted.x), base + dy - 1, Mth.floor(wanted.z));
            if (!level.hasChunkAt(at)) continue;
            BlockState below = level.getBlockState(at);
            VoxelShape shape = below.getCollisionShape(level, at);
            if (shape.isEmpty() || !below.isFaceSturdy(level, at, Direction.UP)) continue;
            BlockPos above = at.above();
            // The block above must have no collision so the prop has room.
            if (!level.getBlockState(above).getCollisionShape(level, above).isEmpty()) continue;
            return new Vec3(wanted.x, at.getY()
                    + shape.max(Direction.Axis.Y), wanted.z);
        }
        return new Vec3(wanted.x, getY(), wanted.z);
    }

    @Override
    protected @Nullable SoundEvent getHurtSound(DamageSource source) { return null; }

    @Override
    protected @Nullable SoundEvent getDeathSound() { return null; }

    @Override
    protected @Nullable SoundEvent getAmbientSound() { return null; }

    @Override
    protected boolean shouldDropLoot(ServerLevel level) { return false; }

    @Override
    public boolean shouldDropExperience() { return false; }

    /**
     * Only placed copies are saved with the world.
     */
    @Override
    public boolean shouldBeSaved() { return placed && super.shouldBeSaved(); }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public boolean requiresCustomPersistence() { return true; }

    @Override
    public boolean isPreventingPlayerRest(ServerLevel level, Player player) { return false; }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Only her owner is a valid target.
        return target instanceof ServerPlayer player
                && player.getUUID().equals(ownerId)
                && validOwner(player) && super.canAttack(target);
    }

    @Override
    public void push(Entity other) {
        // Only the owner pushes her or is pushed by her.
        if (isOwner(other)) super.push(other);
    }

    @Override
    protected void doPush(Entity other) {
        if (isOwner(other)) super.doPush(other);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!level().isClientSide()) {
            WeaponGuardService.stopGuard(this);
            // A held owner is released before the casters and combo are shut down.
            if (kendoLive || AirHoldService.inCombo(this)) releaseOwnerHold();
            kendoLive = false;
            KendoCaster.interrupt(this);
            AirHoldService.endCombo(this);
            // Zanpakuto caster state exists only for shikai fights and is cleared with her.
            if (shikaiFight != null) NpcZanpakutoCaster.clear(this);
            bossBar.close();
            discardProps();
            // A destroyed placed copy is forgotten by the placement registry.
            if (placed && reason.shouldDestroy()
                    && level() instanceof ServerLevel slevel
                    && slevel.getEntity(getUUID()) == this) {
                PlacedNpcs.get(slevel).forget(getUUID());
            }
        }
        super.remove(reason);
    }

    @Override
    protected void tickHeadTurn(float yBodyRotT) {
        // The body always follows her yaw.
        yBodyRot = getYRot();
    }

    // --- Greeting and presentation ------------------------------------------

    /** Plant the blade and point it at the owner. */
    private void startPoint() {
        // Pointing cancels any combat and faces the owner, level, with a looping point clip.
        ServerPlayer owner = owner();
        cancelCombat();
        setPhase(Phase.POINTING);
        stationary();
        if (owner != null) face(owner);
        setXRot(0f);
        pointStart = level().getGameTime();
        play(ACTION_CLIP, "yume_point_blade", 72000, 1f, true);
    }

    /** Flashstep in to the arrival spot, facing the owner. */
    private void land(ServerLevel level, Vec3 place) {
        pendingArrival = null;
        ServerPlayer owner = owner();
        // The blitz starts seven blocks further away from the owner.
        Vec3 line = owner == null
                ? horizontal(getLookAngle(), getYRot()).scale(-1)
                : horizontal(place.subtract(owner.position()), owner.getYRot() + 180f);
        Vec3 from = place.add(line.scale(7.0));
        float yaw = owner == null ? getYRot() : yawFrom(place, owner.position());
        // Lands at the spot facing the owner, with pitch level.
        teleportTo(level, place.x, place.y, place.z, Set.of(), yaw, 0f, false);
        setFacing(yaw);

        long now = level.getGameTime();
        // Hidden until 4 ticks from now.
        entityData.set(HIDDEN_UNTIL, now + 3L + 1L);
        FlashstepBlitzPayload.send(this, from, place, 4, false);
        sound(level, BleachSounds.FLASHSTEP.get(), 1.0f, 1.0f);
    }

    private boolean shunpo(ServerLevel level, Vec3 wanted, ServerPlayer owner) {
        return shunpo(level,
                wanted,
                owner,
                70);
    }

    /** Flashstep to a standable spot near the wanted point, facing the owner. */
    private boolean shunpo(ServerLevel level, Vec3 wanted, ServerPlayer owner, int cooldown) {
        // If no standable spot exists near the wanted point, nothing moves and it returns false.
        Vec3 to = standable(level, wanted);
        if (to == null) return false;
        Vec3 from = position();
        float yaw = yawFrom(to, owner.position());
        // A refused teleport also returns false without side effects.
        if (!teleportTo(level, to.x, to.y, to.z, Set.of(), yaw, getXRot(), false)) return false;
        setFacing(yaw);
        getNavigation().stop();
        long now = level.getGameTime();
        // Hidden for 3 ticks after the jump.
        entityData.set(HIDDEN_UNTIL, now + 3L);
        if (cooldown > 0) nextShunpo = now + cooldown;
        FlashstepBlitzPayload.send(this, from, to, 4, false);
        // The flashstep sound plays at the take-off spot.
        level.playSound(null, from.x, from.y, from.z, BleachSounds.FLASHSTEP.get(),
                SoundSource.HOSTILE, 0.8f, 1.0f);
        return true;
    }

    /** A free spot within three blocks up or down that has ground right below. */
    private @Nullable Vec3 standable(ServerLevel level, Vec3 wanted) {
        // Tries the wanted height first, then alternates one step up and down out to 3.
        for (int dy : new int[] { 0, 1, -1, 2, -2, 3, -3 }) {
            Vec3 at = new Vec3(wanted.x,
                    Math.floor(wanted.y) + dy, wanted.z);
            AABB box = getDimensions(getPose()).makeBoundingBox(at);
            // The box must be inside the world border and a loaded chunk and clear, and must
            // collide once lowered 0.25 blocks, meaning ground lies right beneath.
            if (level.getWorldBorder().isWithinBounds(box)
                    && level.hasChunkAt(BlockPos.containing(at))
                    && level.noCollision(this, box)
                    && !level.noCollision(this, box.move(0.0, -0.25, 0.0)))
                return at;
        }
        return null;
    }

    private void glint(ServerLevel level) {}

    private void sound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, getX(), getY(), getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Stops every source of horizontal movement but keeps vertical velocity so she still falls.
     */
    private void stationary() {
        getNavigation().stop();
        getMoveControl().setWait();
        setSprinting(false);
        setSpeed(0f);
        setZza(0f);
        setXxa(0f);
        setDeltaMovement(0, getDeltaMovement().y, 0);
    }

    private void face(LivingEntity target) {
        setFacing(yawTo(target));
    }

    /**
     * Yaw, body and head are set together so none of them lags.
     */
    private void setFacing(float yaw) {
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    private void turnToward(LivingEntity target, float maxStep) {
        setFacing(Mth.approachDegrees(getYRot(), yawTo(target), maxStep));
    }

    /**
     * Tolerance applies to the wrapped difference, so 350 degrees counts as 10.
     */
    private boolean facing(LivingEntity target, double toleranceDeg) {
        return Math.abs(Mth.wrapDegrees(yawTo(target) - getYRot())) <= toleranceDeg;
    }

    private float yawTo(Entity target) {
        return yawFrom(position(), target.position());
    }

    /**
     * Minecraft yaw, with 0 facing +Z. Example: from the origin to (0, 0, 1), atan2 gives 90,
     * minus 90 is 0.
     */
    private static float yawFrom(Vec3 from, Vec3 to) {
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * 180.0D / Math.PI - 90.0D);
    }

    private double horizontalDistance(Entity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Normalised flat direction; a near-zero vector falls back to the direction of the given yaw.
     */
    private static Vec3 horizontal(Vec3 source, float fallbackYaw) {
        Vec3 v = new Vec3(source.x, 0, source.z);
        if (v.lengthSqr() > 1.0E-6) return v.normalize();
        double yaw = Math.toRadians(fallbackYaw);
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * Rotates about the vertical axis in the XZ plane. Example: (1, 0, 0) by 90 degrees gives (0,
     * 0, 1).
     */
    private static Vec3 rotate(Vec3 vector, double degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(vector.x * cos - vector.z * sin, 0, vector.x * sin + vector.z * cos);
    }

    /**
     * The planner judges pressed from her current and max health.
     */
    private boolean pressed() {
        return YumeCombatPlanner.pressed(getHealth(), getMaxHealth());
    }

    // --- Story placement ------------------------------------------------------

    @Override public StoryNpcDefinition definition() { return StoryNpcs.YUME; }
    /**
     * Placed copies report their placement owner; others report the bound owner.
     */
    @Override public @Nullable UUID npcOwner() { return placed ? placedOwner : ownerId; }
    @Override public NpcVisibility visibility() {
        return placed ? NpcVisibility.forPlacement(placedOwner) : NpcVisibility.EVERYONE;
    }
    @Override public boolean placed() { return placed; }
    @Override public void markPlaced(Vec3 pos, @Nullable UUID owner) {
        // Placement also binds her to that owner; a null owner leaves her open to any challenger.
        placed = true; home = pos; placedOwner = owner; ownerId = owner;
    }
    @Override public boolean broadcastToPlayer(ServerPlayer player) {
        // A null player is never sent to.
        return player != null && StoryNpcRules.sentTo(visibility(), npcOwner(), player.getUUID());
    }

    /** Placed-mode cycle: challenge a nearby player, fight, recover, return home. */
    private void placedTick(ServerLevel level, long now) {
        Vec3 post = home != null ? home : position();
        switch (phase) {
            case WAITING -> {
                // Waits while an arrival is pending or she is hidden.
                if (pendingArrival != null || hidden(now)) return;
                // A reserved placed copy only ever challenges its owner.
                ServerPlayer challenger = placedOwner != null ? owner() : challenger(level);
                if (challenger == null || distanceToSqr(challenger) > PLACED_CHALLENGE_RANGE * PLACED_CHALLENGE_RANGE
                        || !hasLineOfSight(challenger)) return;
                if (inTutorial(challenger)) return;
                bindOwner(challenger);
                face(challenger);
                pointAtOwner();
                // The fight starts 40 ticks after the point begins.
                placedFightAt = now + PLACED_POINT_TICKS;
            }
            case POINTING -> {
                // Losing the owner while pointing stands her down.
                if (owner() == null) { resetPlaced(level); return; }
                if (placedFightAt != Long.MIN_VALUE && now >= placedFightAt) {
                    placedFightAt = Long.MIN_VALUE;
                    fight();
                }
            }
            case FIGHTING -> {
                ServerPlayer owner = owner();
                // The fight resets if the owner is gone or in the tutorial, she is leashed too far
                // from home, or the owner is beyond 48 blocks.
                if (owner == null || inTutorial(owner)
                        || position().distanceToSqr(post) > PLACED_LEASH * PLACED_LEASH
                        || distanceToSqr(owner) > 2304.0) {
                    resetPlaced(level);
                }
            }
            case DEFEATED -> {
                // After PLACED_RECOVER_TICKS of defeat she stands down.
                if (now - defeatedAt >= PLACED_RECOVER_TICKS) resetPlaced(level);
            }
        }
    }

    private @Nullable ServerPlayer challenger(ServerLevel level) {
        // The nearest challengeable player within the challenge range, or null.
        return level.players().stream()
                .filter(this::challengeable)
                .filter(p -> distanceToSqr(p) < PLACED_CHALLENGE_RANGE * PLACED_CHALLENGE_RANGE)
                .min(Comparator.comparingDouble(this::distanceToSqr))
                .orElse(null);
    }

    /** Players in the tutorial are never challenged; a failing lookup counts as outside it. */
    private static boolean inTutorial(ServerPlayer player) {
        try {
            return CharacterFlowService.inTutorial(player)
                    || TutorialIslandService.isOnIsland(player);
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    /** Stand down: heal, re-arm, return home and wait for the next challenger. */
    private void resetPlaced(ServerLevel level) {
        WeaponGuardService.stopGuard(this);
        cancelCombat();
        KendoPassives.endWaza(this, false);
        discardProps();
        defeated = false;
        knockDirection = null;
        knockTravelled = 0;
        mode = Mode.NEUTRAL;
        pendingPoint = false;
        pointStart = Long.MIN_VALUE;
        placedFightAt = Long.MIN_VALUE;
        pressureIntroSent = false;
        pressurePhaseSent = false;
        // The owner goes back to the placement owner, or null for an open placement.
        ownerId = placedOwner;
        setItemSlot(EquipmentSlot.MAINHAND, heldSword());
        setHealth(getMaxHealth());
        setPhase(Phase.WAITING);
        play(ACTION_NONE, "", 0, 1f, false);
        bossBar.close();

        stationary();
        Vec3 post = home != null ? home : position();
        // She only flashes home when more than 2 blocks away (4 is 2 squared).
        if (position().distanceToSqr(post) > 4.0) {
            Vec3 from = position();
            teleportTo(level, post.x, post.y, post.z, Set.of(), getYRot(), 0f, false);
            FlashstepBlitzPayload.send(this, from, post, 4, false);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only placed copies write data; a missing home is written as her current position.
        if (!placed) return;
        output.putBoolean("BcNpcPlaced", true);
        // No owner is stored as an empty string.
        output.putString("BcNpcOwner", placedOwner == null ? "" : placedOwner.toString());
        Vec3 post = home != null ? home : position();
        output.putDouble("BcHomeX", post.x);
        output.putDouble("BcHomeY", post.y);
        output.putDouble("BcHomeZ", post.z);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        placed = input.getBooleanOr("BcNpcPlaced", false);
        if (!placed) return;
        String owner = input.getStringOr("BcNpcOwner", "");
        // An empty or malformed owner id reads as null.
        try {
            placedOwner = owner.isEmpty() ? null : UUID.fromString(owner);
        } catch (IllegalArgumentException badUuid) {
            placedOwner = null;
        }
        ownerId = placedOwner;
        // Missing home coordinates default to her loaded position.
        home = new Vec3(input.getDoubleOr("BcHomeX", getX()), input.getDoubleOr("BcHomeY", getY()),
                input.getDoubleOr("BcHomeZ", getZ()));
        if (!level().isClientSide()) {
            setItemSlot(EquipmentSlot.MAINHAND, YumeZanpakuto.create());
            setDropChance(EquipmentSlot.MAINHAND, 0.0f);
        }
        // A loaded placed copy starts at full health.
        setHealth(getMaxHealth());
    }

    private @Nullable ServerPlayer owner() {
        if (ownerId == null || !(level() instanceof ServerLevel server)) return null;
        // With a spirit kit the owner lookup goes through the foe cache.
        if (spiritKit == null) return lookupOwner(server);
        // With a spirit kit, owner() goes through the foe cache, which checks validity and level
        // and falls back to a direct lookup.
        return foes.get(server.getGameTime(),
                p -> validOwner(p) && p.level() == level(),
                () -> lookupOwner(server));
    }

    private @Nullable ServerPlayer lookupOwner(ServerLevel server) {
        // Resolves the owner by UUID from the server's player list, rejecting players in another
        // level or not valid.
        ServerPlayer player = ownerId == null ? null
                : server.getServer().getPlayerList().getPlayer(ownerId);
        return player == null || player.level() != level() || !validOwner(player) ? null : player;
    }

    private boolean validOwner(ServerPlayer player) {
        return player != null && player.isAlive() && !player.isRemoved() && !player.isSpectator();
    }

    private boolean challengeable(ServerPlayer player) {
        // Creative players and players the instance rules forbid cannot be challenged.
        return validOwner(player) && !player.isCreative() && Instances.canInteract(this, player);
    }

    private boolean isOwner(Entity entity) {
        return entity != null && ownerId != null && ownerId.equals(entity.getUUID());
    }

    private void tickBossBar(long now) {
        // The boss bar's owner lookup checks neither validity nor level, unlike owner().
        ServerPlayer owner = ownerId == null || !(level() instanceof ServerLevel server)
                ? null : server.getServer().getPlayerList().getPlayer(ownerId);
        boolean show = phase == Phase.FIGHTING
                || (phase == Phase.DEFEATED && now - defeatedAt < BOSS_BAR_DEFEAT_TICKS);
        // Her current target is also shown the bar, but only if it is the owner.
        ServerPlayer target = getTarget() instanceof ServerPlayer player && isOwner(player) ? player : null;
        bossBar.tick(this, show, defeated, new ServerPlayer[] { owner, target });
    }

}
