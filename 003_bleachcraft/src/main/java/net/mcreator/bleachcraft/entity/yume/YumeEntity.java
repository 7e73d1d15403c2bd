/*
 * Runs a sparring NPC: a synced presentation phase (waiting, pointing, fighting, defeated) plus,
 * while fighting, a per-tick combat micro-state that picks guards, telegraphed strike chains,
 * kendo moves, air-hold cuts, dash/leap specials and kido casts against one bound player. The
 * server tick runs presentation (arrival blink, deferred pointing, freeze handling, placed-NPC
 * cycling, defeat slide, boss bar), while customServerAiStep dispatches on phase and, in combat,
 * on mode. Every mode handler times itself from modeStart, and new offence is gated by nextAttack.
 * Each play() call writes the synced ACTION_* fields the client animates from. Damage flows
 * hurtServer → actuallyHurt → setHealth, where a lethal value is refused and turned into a disarm
 * instead of death.
 */
package net.mcreator.bleachcraft.entity.yume;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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
import net.mcreator.bleachcraft.story.npc.NpcVisibility;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.StoryNpcRules;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Yume — a former captain who points her blade at the player and then spars with them.
 *
 * Behaviour: {@code WAITING} (stands, inviting) → {@code POINTING} (points her blade)
 * → {@code FIGHTING} (combat) → {@code DEFEATED} (disarmed, spar over). Combat
 * reuses the shared services — {@link MeleeCombatService},
 * {@link CombatControlService}, {@link AirHoldService},
 * {@link WeaponGuardService} — and her own scripted-clip action channel
 * ({@code ACTION_*} synced data).
 *
 * <p>The spar mixes a <b>tell/strike stream</b> of short telegraphed
 * {@link YumeCombatPlanner.Plan}s, kendo moves from {@link YumeKendoPlanner},
 * telegraphed specials (dash slash, leap slash, Byakurai, Shakkaho) and a
 * <b>defensive</b> layer: a blade guard ({@link ScriptedGuardUser}) that blocks an
 * incoming cut or parries it, earning an immediate counter.
 *
 * <p>She never dies from ordinary damage: a lethal blow disarms her instead, and she
 * drops no loot or experience.
 */
public final class YumeEntity extends Monster implements HumanoidRigEntity, ScriptedGuardUser, TacticalCombatant,
        CombatActionImmunity, CombatControlProtection, KendoCaster.Npc, StoryNpc {
    /**
     * Challenge radius in blocks; both placedTick and challenger compare squared distances against
     * it, so the real test is against 144.
     */
    public static final double PLACED_CHALLENGE_RANGE = 12.0;
    /**
     * Leash radius around home in blocks, checked squared (1600) while a placed Yume fights; going
     * past it resets her.
     */
    public static final double PLACED_LEASH = 40.0;
    /**
     * Ticks a placed Yume stays defeated before resetPlaced heals and re-arms her.
     */
    public static final long PLACED_RECOVER_TICKS = 200L;
    /** How long a placed Yume points her blade before she starts fighting. */
    private static final long PLACED_POINT_TICKS = 40L;
    /**
     * Values written to ACTION_KIND. CLIP is a scripted clip, MELEE a strike clip, GUARD a guard
     * clip. afterimage copies only CLIP and MELEE clips.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_CLIP = 1;
    public static final int ACTION_MELEE = 2;
    public static final int ACTION_GUARD = 3;

    /** The lang key of her boss bar title. */
    public static final String BOSS_BAR_KEY = "bossbar.bleachcraft.captain.former";

    /** How long the boss bar stays up after her defeat. */
    private static final long BOSS_BAR_DEFEAT_TICKS = 40L;

    /**
     * The seven ACTION_* fields are always written together by play() on the server and read on
     * the client through the accessors below.
     */
    private static final EntityDataAccessor<Integer> ACTION_KIND = SynchedEntityData.defineId(YumeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> ACTION_NAME = SynchedEntityData.defineId(YumeEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Long> ACTION_START = SynchedEntityData.defineId(YumeEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.defineId(YumeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ACTION_SPEED = SynchedEntityData.defineId(YumeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> ACTION_LOOP = SynchedEntityData.defineId(YumeEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Incremented on every play(), so restarting the same clip with identical values still changes
     * a synced field the client can notice.
     */
    private static final EntityDataAccessor<Integer> ACTION_SEQUENCE = SynchedEntityData.defineId(YumeEntity.class, EntityDataSerializers.INT);
    /** Game-time until which she is hidden (mid flash-step). */
    private static final EntityDataAccessor<Long> HIDDEN_UNTIL = SynchedEntityData.defineId(YumeEntity.class, EntityDataSerializers.LONG);
    /** The phase, synced so the client can pose her. */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(YumeEntity.class, EntityDataSerializers.INT);

    /**
     * PHASE carries the ordinal of these values and syncedPhase indexes values() by it, so
     * reordering the constants changes what the client sees for each phase.
     */
    public enum Phase { WAITING, POINTING, FIGHTING, DEFEATED }

    /** Her own micro-state inside {@code FIGHTING}, separate from her authored clip. */
    private enum Mode { NEUTRAL, TELL, STRIKE, RECOVER, GUARD, STAGGER, HITSTUN, KENDO, AIR, SPECIAL }

    /**
     * Created with the former-captain title key; tickBossBar drives it each tick, and resetPlaced
     * and remove close it.
     */
    private final CaptainBossBar bossBar = new CaptainBossBar(BOSS_BAR_KEY);
    /** Combat pressure from the player's hits; expires over time. */
    private final YumeCombatPlanner.Pressure pressure = new YumeCombatPlanner.Pressure();

    /** The player she's duelling. */
    private @Nullable UUID ownerId;
    /** Her presentation phase — logic's mirror; the synced {@code PHASE} is the copy. */
    private Phase phase = Phase.WAITING;
    /**
     * Combat micro-state; almost every change also resets modeStart, which the handlers and the
     * stall check measure from.
     */
    private Mode mode = Mode.NEUTRAL;
    /**
     * Logic-side defeat flag. Most entry points return early when it is set, and only resetPlaced
     * clears it.
     */
    private boolean defeated;
    /** Game time she was defeated — paces the knockback slide (see {@link #tickKnockback}). */
    private long defeatedAt;

    /** Where she blinks in next tick; she stays hidden until then. */
    private @Nullable Vec3 pendingArrival;
    /** A pending "point the blade" — consumed once she is no longer hidden. */
    private boolean pendingPoint;
    /** Game time she started pointing — paces the swoosh and the pressure cue. */
    private long pointStart = Long.MIN_VALUE;

    /** Game-time her current mode began — the stall check's clock. */
    private long modeStart;
    /** Game-time the next tell may start — the spacing gate. */
    private long nextAttack;
    /** Game-time the next shunpo is allowed. */
    private long nextShunpo;
    /** Game time she last raised her guard. */
    private long lastGuard = Long.MIN_VALUE / 2;
    /** Game time the current guard drops — she governs it, not the swing's length. */
    private long guardUntil;
    /** Toggling strafe: which way she's drifting and when that flips. */
    private long strafeFlip;
    /**
     * Either +1 or -1; it multiplies the 0.6 sideways strafe in approach and is re-rolled whenever
     * strafeFlip passes.
     */
    private float strafeSide = 1.0f;
    /** The owner's swing state last tick, so only a fresh swing start counts. */
    private boolean ownerWasSwinging;
    /** A parry earned her a counter — fires the moment her guard drops. */
    private boolean counterReady;
    /** She was frozen (no AI) last tick; on release her next attack is delayed. */
    private boolean frozenLastTick;

    /** The move in progress. */
    private YumeCombatPlanner.@Nullable Plan plan;
    /** The move before it — no immediate free repeat. */
    private YumeCombatPlanner.@Nullable Plan previousPlan;
    /** A plan queued after a breakaway shunpo, used once she's close enough. */
    private YumeCombatPlanner.@Nullable Plan forcedPlan;
    /** Which link of the plan is firing. */
    private int strikeIndex;
    /** The direction locked when the link starts. */
    private float strikeYaw;
    /** Set by the guard handler: 0 none, 1 blocked, 2 parried the hit. */
    private int defended;

    /** Set while damage is applied, so a lethal health change is refused and turned into defeat. */
    private boolean refusingLethal;
    /**
     * Raised by setHealth when a lethal value is refused during actuallyHurt. hurtServer reads it
     * right after the vanilla damage call and clears it.
     */
    private boolean lethalRefused;

    /** Slide direction after she loses her blade; eased over two blocks. */
    private @Nullable Vec3 knockDirection;
    /**
     * Distance already slid, from 0 up to 2 blocks. Each tick tickKnockback moves only the
     * difference between the eased target and this value.
     */
    private double knockTravelled;
    /** The blade prop thrown when she is defeated. */
    private @Nullable YumeBladeEntity blade;

    // -- Kendo layer (see YumeKendoPlanner) ------------------------------------

    /** Kendo move cooldowns. */
    private final YumeKendoPlanner.Cooldowns kendoCooldowns = new YumeKendoPlanner.Cooldowns();
    /** The kendo move in progress. */
    private YumeKendoPlanner.@Nullable Move kendoMove;
    /**
     * A kendo move waiting for its tell; tickTell casts it once tellLength ticks have passed, and
     * strike plans are cleared while it is set.
     */
    private YumeKendoPlanner.@Nullable Move pendingMove;
    /**
     * Last kendo move cast, passed to the planner when choosing the next planned move.
     */
    private YumeKendoPlanner.@Nullable Move previousMove;
    /**
     * True from a successful castMove until tickKendo finishes the move or dropMove interrupts it.
     * It gates hyper armour, kendoMoveLive and the owner-hold release.
     */
    private boolean kendoLive;
    /**
     * Set once an empowered waza is cast and fed into each Situation the kendo planner sees.
     */
    private boolean wazaUsed;
    /**
     * Set by onOwnerHit when the pressure tracker reports a run of hits; consumed on the first
     * HITSTUN tick, which calls breakaway.
     */
    private boolean breakawayPending;
    /** Game time the current move's busy window closes. */
    private long kendoBusyUntil;
    /**
     * Initialised to Long.MIN_VALUE / 2, like the other past timestamps, so that now minus it
     * stays far from overflow; now - Long.MIN_VALUE would wrap negative.
     */
    private long lastMoveAt = Long.MIN_VALUE / 2;
    /** Facing held by a kendo move; expires on its own. */
    private long facingHoldUntil;
    /** Next permitted flash-behind. */
    private long nextBehind;
    /** Most recent Uchiotoshi; only a hold opened by it is released on cancel. */
    private long uchiotoshiAt = Long.MIN_VALUE / 2;
    /**
     * Cast time of the current kendo move; hyperArmored measures the move's age from it.
     */
    private long kendoCastAt = Long.MIN_VALUE / 2;
    /**
     * Yaw held by a kendo move until facingHoldUntil; tickKendo reapplies it every tick instead of
     * turning toward the owner.
     */
    private float facingHoldYaw;
    /**
     * Ground chains finished since the last kendo move. It starts at 1, fight() resets it to 0,
     * and finishChain counts up except for air chains. It feeds the planner's gapOpen check.
     */
    private int chainsSinceMove = 1;
    /** Current tell length in ticks. */
    private int tellLength;
    /** Air cuts this hold, and when the last one started. */
    private int airCuts;
    /**
     * Start of the last air cut; tickKendo sets it to now - 14 on entering AIR so the air planner
     * sees an already elapsed gap.
     */
    private long lastAirCut = Long.MIN_VALUE / 2;

    // -- Owner swing tracking ---------------------------------------------------

    /** Recent owner melee starts (~3s horizon). */
    private final Deque<Long> ownerSwings = new ArrayDeque<>();
    /** Game time the owner's current swing started. */
    private long ownerSwingStart = Long.MIN_VALUE / 2;
    /** Game time a scheduled parry guard goes up; {@code MIN_VALUE} when none. */
    private long pendingGuardAt = Long.MIN_VALUE;
    /** Learned ticks from the owner's swing start to contact. */
    private double ownerContactTicks = 5.0;

    /** Per-special ready times and the special in progress. */
    private final Map<YumeCombatPlanner.Special, Long> specialReady = new EnumMap<>(YumeCombatPlanner.Special.class);
    /**
     * The special in progress, or null; tickSpecial drops back to NEUTRAL if it finds null.
     */
    private YumeCombatPlanner.@Nullable Special special;
    /**
     * Last special chosen; passed to chooseSpecial and cleared by fight().
     */
    private YumeCombatPlanner.@Nullable Special previousSpecial;
    /**
     * Time the last special began; fight() sets it 28 ticks in the past so the specialAllowed gate
     * treats that much time as already elapsed.
     */
    private long lastSpecialAt = Long.MIN_VALUE / 2;
    /** The special's ground telegraph handle. */
    private long specialTellId;
    /**
     * Ticks from a special's start until it releases: the dash starts, the leap lifts off, or the
     * kido is cast.
     */
    private int specialTell;
    /** Tick, counted from the special's start, at which it ends. */
    private int specialEnd;
    /**
     * True once a kido special has been cast; dropSpecial then leaves its ground telegraph and
     * cues running.
     */
    private boolean specialReleased;
    /** Start point (lerp origin), locked target point, the landing. */
    private Vec3 specialOrigin = Vec3.ZERO;
    /**
     * The owner's position when the special began; for Shakkaho it is re-snapped to the ground and
     * aimed at.
     */
    private Vec3 specialMark = Vec3.ZERO;
    /**
     * Where the dash or leap ends; unused by the kido specials.
     */
    private Vec3 specialLanding = Vec3.ZERO;
    /**
     * Yaw from her to the owner, locked when the special begins; it orients the dash lane and
     * Byakurai.
     */
    private float specialYaw;
    /** The telegraphed shape, tested when the special lands. */
    private @Nullable TelegraphShape specialShape;

    /** Whether the spiritual-pressure intro and the pressed-phase pulse were sent. */
    private boolean pressureIntroSent;
    /**
     * Set once the pressed-phase pressure pulse was delivered; reset by fight() and resetPlaced.
     */
    private boolean pressurePhaseSent;

    /** Placed as a standing NPC; only placed entities save, with their home and owner. */
    private boolean placed;
    /** The spot she returns to when a fight resets. */
    private @Nullable Vec3 home;
    /** The player she was placed for, if any. */
    private @Nullable UUID placedOwner;
    /** When the challenge ends and she starts fighting — {@code MIN_VALUE} = none. */
    private long placedFightAt = Long.MIN_VALUE;
    /** Game time of her last offensive action. */
    private long lastOffenceAt;
    /** Chase-progress tracking: when and from what distance the current chase sample began. */
    private long chaseSince = Long.MIN_VALUE;
    /**
     * The previous tick chaseStuck ran; if it wasn't exactly one tick ago, the chase sample
     * restarts.
     */
    private long lastNeutralAt = Long.MIN_VALUE;
    /**
     * Distance to the owner when the current chase sample began.
     */
    private double chaseFrom;
    /**
     * Passed with the shakkaho spec to KidoAim.tick; the result extends the telegraph windup
     * beyond specialTell.
     */
    private static final double SHAKKAHO_LAB_HIT = 1.22;

    @Override
    public StoryNpcDefinition definition() {
        // Every Yume reports the same story definition; afterimage reads her look from it.
        return StoryNpcs.YUME;
    }

    @Override
    public @Nullable UUID npcOwner() {
        // A placed Yume reports the player she was placed for, even while ownerId is bound to some
        // other challenger; an unplaced one reports her bound owner.
        return placed ? placedOwner : ownerId;
    }

    @Override
    public NpcVisibility visibility() {
        // Placed entities derive visibility from their placement owner; unplaced ones are visible
        // to everyone.
        return placed ? NpcVisibility.forPlacement(placedOwner) : NpcVisibility.EVERYONE;
    }

    @Override
    public boolean placed() {
        return placed;
    }

    @Override
    public void markPlaced(Vec3 at, @Nullable UUID owner) {
        // Sets home and both owner ids together. Being placed also makes her saved (shouldBeSaved)
        // and drives placedTick each tick.
        placed = true;
        home = at;
        placedOwner = owner;
        ownerId = owner;
    }

    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        // A null player is refused; otherwise the shared story rule decides from visibility and
        // owner.
        return player != null && StoryNpcRules.sentTo(visibility(), npcOwner(), player.getUUID());
    }

    /**
     * Drives the placed-NPC cycle each unfrozen tick: challenge when a player comes in range,
     * fight after the pointing beat, reset on leash break or owner loss, and recover after a
     * defeat. Home falls back to her current position when unset.
     */
    private void placedTick(ServerLevel level, long now) {
        Vec3 at = home != null ? home : position();
        switch (phase) {
            case WAITING:
                // Waits until any arrival blink has landed and she is visible again.
                if (pendingArrival == null && !hidden(now)) {
                    // If placed for a specific player, only that player may challenge her;
                    // otherwise the nearest challengeable player in range is taken.
                    ServerPlayer challenger = placedOwner != null ? owner() : challenger(level);
                    // For example, a player 11 blocks away gives a squared distance of 121, within
                    // 144, so the challenge proceeds if line of sight holds and they aren't in the
                    // tutorial.
                    if (challenger != null
                            && distanceToSqr(challenger) <= PLACED_CHALLENGE_RANGE * PLACED_CHALLENGE_RANGE
                            && hasLineOfSight(challenger) && !inTutorial(challenger)) {
                        bindOwner(challenger);
                        face(challenger);
                        pointAtOwner();
                        // Schedules the fight 40 ticks after pointing starts; the POINTING case
                        // below fires it.
                        placedFightAt = now + PLACED_POINT_TICKS;
                    }
                }
                break;
            case POINTING:
                // owner() returns null when the bound player is offline, in another level, dead,
                // removed or spectating, and any of these resets her.
                if (owner() == null) {
                    resetPlaced(level);
                    break;
                }
                // MIN_VALUE means nothing is scheduled, so pointing that was not started here
                // keeps her pointing.
                if (placedFightAt != Long.MIN_VALUE && now >= placedFightAt) {
                    placedFightAt = Long.MIN_VALUE;
                    fight();
                }
                break;
            case FIGHTING: {
                ServerPlayer owner = owner();
                // Three reset triggers: owner unavailable or in the tutorial, she has strayed over
                // 40 blocks from home, or the owner is over 48 blocks from her.
                if (owner == null || inTutorial(owner) || position().distanceToSqr(at) > PLACED_LEASH * PLACED_LEASH
                        || distanceToSqr(owner) > 48.0 * 48.0) {
                    resetPlaced(level);
                }
                break;
            }
            case DEFEATED:
                // Recovery is measured from defeatedAt, set in beginDefeat.
                if (now - defeatedAt >= PLACED_RECOVER_TICKS) resetPlaced(level);
                break;
            default:
                break;
        }
    }

    private @Nullable ServerPlayer challenger(ServerLevel level) {
        // Picks the closest challengeable player strictly inside the challenge radius, or null if
        // none qualify.
        return level.players().stream().filter(this::challengeable)
                .filter(p -> distanceToSqr(p) < PLACED_CHALLENGE_RANGE * PLACED_CHALLENGE_RANGE)
                .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    private static boolean inTutorial(ServerPlayer player) {
        try {
            // A player counts as in the tutorial if either the character flow or the tutorial
            // island says so.
            return CharacterFlowService.inTutorial(player) || TutorialIslandService.isOnIsland(player);
        } catch (RuntimeException unreadable) {
            // An unreadable tutorial state counts as outside the tutorial.
            return false;
        }
    }

    /** Heals, re-arms and returns a placed Yume home, ready for the next challenger. */
    private void resetPlaced(ServerLevel level) {
        // The guard is stopped and combat cancelled first, since cancelCombat also frees an owner
        // air hold. Then flags and pressure cues are cleared, the blade loseBlade emptied is
        // restored, health refilled and she returns to WAITING with no clip.
        WeaponGuardService.stopGuard(this);
        cancelCombat();
        KendoPassives.endWaza(this, false);
        discardProps();
        defeated = false;
        knockDirection = null;
        knockTravelled = 0.0;
        mode = Mode.NEUTRAL;
        pendingPoint = false;
        pointStart = Long.MIN_VALUE;
        placedFightAt = Long.MIN_VALUE;
        pressureIntroSent = false;
        pressurePhaseSent = false;
        ownerId = placedOwner;
        // loseBlade empties the main hand on defeat, so the blade is re-created here.
        setItemSlot(EquipmentSlot.MAINHAND, YumeZanpakuto.create());
        setHealth(getMaxHealth());
        setPhase(Phase.WAITING);
        play(ACTION_NONE, "", 0, 1.0f, false);
        bossBar.close();
        stationary();
        Vec3 at = home != null ? home : position();
        // 4.0 is squared, so she only blinks home, with a flash-step streak, when more than 2
        // blocks away.
        if (position().distanceToSqr(at) > 4.0) {
            Vec3 from = position();
            teleportTo(level, at.x, at.y, at.z, Set.of(), getYRot(), 0f, false);
            FlashstepBlitzPayload.send(this, from, at, 4, false);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (!placed) {
            return;
        }
        output.putBoolean("BcNpcPlaced", true);
        output.putString("BcNpcOwner", placedOwner == null ? "" : placedOwner.toString());
        Vec3 at = home != null ? home : position();
        output.putDouble("BcHomeX", at.x);
        output.putDouble("BcHomeY", at.y);
        output.putDouble("BcHomeZ", at.z);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        placed = input.getBooleanOr("BcNpcPlaced", false);
        if (!placed) {
            return;
        }
        String owner = input.getStringOr("BcNpcOwner", "");
        try {
            // An empty or malformed owner string leaves her placed for no particular player.
            placedOwner = owner.isEmpty() ? null : UUID.fromString(owner);
        } catch (IllegalArgumentException invalid) {
            placedOwner = null;
        }
        ownerId = placedOwner;
        // Each home coordinate falls back to her loaded position when missing.
        home = new Vec3(input.getDoubleOr("BcHomeX", getX()), input.getDoubleOr("BcHomeY", getY()),
                input.getDoubleOr("BcHomeZ", getZ()));
        // Equipment is only set server-side; the blade is re-created and kept from dropping.
        if (!level().isClientSide()) {
            setItemSlot(EquipmentSlot.MAINHAND, YumeZanpakuto.create());
            setDropChance(EquipmentSlot.MAINHAND, 0F);
        }
        setHealth(getMaxHealth());
    }

    // -- Attributes -------------------------------------------------------------

    public static AttributeSupplier.Builder createAttributes() {
        // 140 health is the baseline pressed() compares against to decide when she is low.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 140.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.ARMOR, 0.0)
                ;
    }

    // -- Synced data ----------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        // Defaults: no action clip, HIDDEN_UNTIL 0 so hidden() is false at any non-negative game
        // time, and phase WAITING.
        super.defineSynchedData(data);
        data.define(ACTION_KIND, ACTION_NONE);
        data.define(ACTION_NAME, "");
        data.define(ACTION_START, 0L);
        data.define(ACTION_TICKS, 0);
        data.define(ACTION_SPEED, 1.0F);
        data.define(ACTION_LOOP, false);
        data.define(ACTION_SEQUENCE, 0);
        data.define(HIDDEN_UNTIL, 0L);
        data.define(PHASE, Phase.WAITING.ordinal());
    }

    // -- Goals — combat drives itself in customServerAiStep; this only keeps her afloat

    @Override
    protected void registerGoals() {
        // Only the float goal is registered, so she stays afloat in water while customServerAiStep
        // does all movement and attacking itself.
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    // -- Synced action state, read on the client --------------------------------

    public int actionKind() { return entityData.get(ACTION_KIND); }
    public String actionName() { return entityData.get(ACTION_NAME); }
    public long actionStart() { return entityData.get(ACTION_START); }
    public int actionTicks() { return entityData.get(ACTION_TICKS); }
    public float actionSpeed() { return entityData.get(ACTION_SPEED); }
    public boolean actionLoop() { return entityData.get(ACTION_LOOP); }
    public int actionSequence() { return entityData.get(ACTION_SEQUENCE); }
    /** True while mid flash-step. */
    public boolean hidden(double gameTime) { return gameTime < entityData.get(HIDDEN_UNTIL); }
    /** The synced phase, clamped to a valid value. */
    public Phase syncedPhase() { return Phase.values()[Math.clamp(entityData.get(PHASE), 0, Phase.values().length - 1)]; }

    /** Starts a synced action clip (server only). */
    private void play(int kind, String name, int ticks, float speed, boolean loop) {
        // Client calls are ignored; the synced fields reach the client from the server's writes.
        if (level().isClientSide()) return;
        entityData.set(ACTION_KIND, kind);
        entityData.set(ACTION_NAME, name);
        entityData.set(ACTION_START, level().getGameTime());
        entityData.set(ACTION_TICKS, ticks);
        entityData.set(ACTION_SPEED, speed);
        entityData.set(ACTION_LOOP, loop);
        // Reads the current synced sequence and stores one more, giving each call a new value.
        entityData.set(ACTION_SEQUENCE, actionSequence() + 1);
    }

    private void setPhase(Phase next) {
        // Keeps the logic field and the synced copy in step; write phases only through here.
        phase = next;
        entityData.set(PHASE, next.ordinal());
    }

    // -- Lifecycle ------------------------------------------------------------

    public YumeEntity(EntityType<? extends YumeEntity> type, Level level) {
        // No experience and no looting. Persistence keeps her from despawning, and the blade gets
        // a zero drop chance.
        super(type, level);
        xpReward = 0;
        setCanPickUpLoot(false);
        setPersistenceRequired();
        // Armed from the start; the blade is never dropped.
        if (!level.isClientSide()) {
            setItemSlot(EquipmentSlot.MAINHAND, YumeZanpakuto.create());
            setDropChance(EquipmentSlot.MAINHAND, 0F);
        }
    }

    public void bindOwner(ServerPlayer owner) {
        // Null is ignored. Only ownerId changes, so a placed Yume's placedOwner stays as it was.
        if (owner == null) return;
        ownerId = owner.getUUID();
    }

    public @Nullable UUID ownerId() { return ownerId; }

    public Phase phase() { return phase; }

    // -- The choreography: point, beckon, spar --------------------------------

    public void arrive() {
        // Hidden with HIDDEN_UNTIL = Long.MAX_VALUE until the next presentation pass calls land.
        // Owner's flattened look times 5 gives the wanted spot; standable searches nearby heights,
        // and if none fits she lands where she already is.
        ServerPlayer owner = owner();
        if (owner == null || defeated) return;
        // Land a few blocks ahead of where the owner is looking; hidden until then.
        Vec3 look = horizontal(owner.getLookAngle(), owner.getYRot());
        Vec3 wanted = owner.position().add(look.scale(5.0));
        Vec3 stand = standable((ServerLevel) level(), wanted);
        pendingArrival = stand != null ? stand : position();
        entityData.set(HIDDEN_UNTIL, Long.MAX_VALUE);
    }

    public void pointAtOwner() {
        // While an arrival is pending or she is hidden, the point is deferred; presentation starts
        // it once she is visible.
        if (defeated || level().isClientSide()) return;
        if (pendingArrival != null || hidden(level().getGameTime())) { pendingPoint = true; return; }
        startPoint();
    }

    public void fight() {
        // Server only and not after defeat. With no bound owner she binds the nearest
        // challengeable player within 48 blocks. Then she clears her clip, cooldowns and special
        // state, delays her first attack 16 ticks and sends the pressure intro.
        if (defeated || !(level() instanceof ServerLevel sl)) return;

        if (owner() == null) {
            sl.players().stream().filter(this::challengeable)
               .filter(p -> distanceToSqr(p) < 48.0 * 48.0)
               .min(Comparator.comparingDouble(this::distanceToSqr))
               .ifPresent(this::bindOwner);
        }
        pendingPoint = false;
        setPhase(Phase.FIGHTING);
        cancelCombat();
        // Only a scripted clip, such as the looping point-blade pose, is cleared; a melee or guard
        // clip is left running.
        if (actionKind() == ACTION_CLIP) play(ACTION_NONE, "", 0, 1.0f, false);
        nextAttack = sl.getGameTime() + 16;
        lastOffenceAt = sl.getGameTime();
        chaseSince = Long.MIN_VALUE;
        kendoCooldowns.clear();
        lastMoveAt = sl.getGameTime();
        chainsSinceMove = 0;
        specialReady.clear();
        lastSpecialAt = sl.getGameTime() - 28L;
        previousSpecial = null;
        pressurePhaseSent = false;
        pressureIntro();
    }

    /**
     * Sends the spiritual-pressure effect to her owner. Returns false when she has no owner.
     */
    private boolean sendPressure(int look, int ticks, float strength) {
        // Returns false when she has no owner so callers can retry and leave their sent flag
        // unset.
        ServerPlayer owner = owner();
        if (owner == null) return false;
        BleachNetwork.sendSpiritualPressureEffect(owner, new SpiritualPressureEffectPayload(
                ticks, strength, true, look, getId(), true, getX(), getY(), getZ(), 0xAA96DC));
        return true;
    }

    private boolean pressureIntro() {
        // Once sent it stays sent; the pointing beat and fight() both call this, and only the
        // first successful delivery takes effect.
        if (pressureIntroSent) return true;
        pressureIntroSent = sendPressure(0, 140, 0.8f);
        return pressureIntroSent;
    }

    public boolean isDefeated() { return defeated; }

    /** Removes the thrown blade prop, if any. */
    public void discardProps() {
        // The reference is cleared even when the prop was already removed, so a later loseBlade
        // starts clean.
        if (blade != null && !blade.isRemoved()) blade.discard();
        blade = null;
    }

    /** True once she has been disarmed (synced, so it also works on the client). */
    public boolean bladeLost() {
        // Reads the synced phase rather than defeated, which only the server sets.
        return syncedPhase() == Phase.DEFEATED;
    }

    // -- Server tick ------------------------------------------------------------

    @Override
    public void tick() {
        // Presentation runs after the vanilla tick, on the server only, and is skipped if that
        // tick removed her.
        super.tick();
        if (level() instanceof ServerLevel sl && !isRemoved()) presentation(sl);
    }

    /**
     * Order matters: a pending arrival lands first and sets a short hide, so a deferred point
     * waits for it. The point cues then fire at beats 12 and 18. Freeze handling, the placed
     * cycle, the defeat slide and the boss bar come after.
     */
    private void presentation(ServerLevel level) {
        long now = level.getGameTime();
        if (pendingArrival != null) land(level, pendingArrival);
        if (pendingPoint && !hidden(now)) {
            pendingPoint = false;
            startPoint();
        }
        if (phase == Phase.POINTING && pointStart != Long.MIN_VALUE) {
            long beat = now - pointStart;
            // Equality tests make each pointing cue play once, 12 and 18 ticks after pointStart.
            if (beat == 12) sound(level, BleachSounds.SWOOSH.get(), 0.7f, 0.8f);
            // Plain sound only when the pressure effect couldn't be sent.
            if (beat == 18 && !pressureIntro()) sound(level, BleachSounds.SPIRITUAL_PRESSURE.get(), 0.45f, 1.0f);
        }
        boolean frozen = isNoAi();
        if (frozen) {
            // && binds tighter than ||, so combat is cancelled if her mode is anything but NEUTRAL
            // or STAGGER, or a kendo move, scheduled parry or air combo is active.
            if (mode != Mode.NEUTRAL && mode != Mode.STAGGER || kendoLive || pendingGuardAt != Long.MIN_VALUE
                    || AirHoldService.inCombo(this)) {
                cancelCombat();
            }
            getNavigation().stop();
            setDeltaMovement(0, getDeltaMovement().y, 0);
        } else if (frozenLastTick && phase == Phase.FIGHTING) {
            // On the first unfrozen tick of a fight, her next attack is pushed at least 10 ticks
            // out.
            nextAttack = Math.max(nextAttack, now + 10);
        }
        frozenLastTick = frozen;
        if (placed && !frozen) placedTick(level, now);
        // While defeated she is held in place except for the scripted knockback slide.
        if (phase == Phase.DEFEATED) {
            getNavigation().stop();
            setDeltaMovement(0, getDeltaMovement().y, 0);
            tickKnockback(now);
        }
        tickBossBar(now);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // Vanilla AI step first. While waiting or pointing she only turns toward the owner (8° and
        // 3° per tick); fighting hands off to combat.
        super.customServerAiStep(level);
        if (!isAlive()) return;
        long now = level.getGameTime();
        ServerPlayer owner = owner();
        switch (phase) {
            case WAITING:
                // No turning while hidden mid flash-step.
                if (owner != null && !hidden(now)) turnToward(owner, 8.0f);
                break;
            case POINTING:
                if (owner != null) turnToward(owner, 3.0f);
                getNavigation().stop();
                break;
            case FIGHTING:
                combat(level, owner, now);
                break;
            case DEFEATED:
                getNavigation().stop();
                break;
            default:
                break;
        }
    }

    // -- Combat -----------------------------------------------------------------

    private void combat(ServerLevel level, @Nullable ServerPlayer owner, long now) {
        // Expires old pressure, then drops owner swing starts older than 60 ticks (3 s at 20 ticks
        // per second). Control and a missing owner take precedence over everything else. A swing
        // start is detected on its rising edge, then a stalled mode is abandoned before the
        // per-mode dispatch.
        pressure.expire(now);
        while (!ownerSwings.isEmpty() && now - ownerSwings.peekFirst() > 60L) {
            ownerSwings.removeFirst();
        }
        if (controlled()) {
            // Enters HITSTUN only once per control, so the staggered clip isn't restarted every
            // tick the control lasts.
            if (mode != Mode.STAGGER && mode != Mode.HITSTUN) beginHitstun(now);
            stationary();
            return;
        }
        if (owner == null) {
            // Without an owner she drops what she's doing but keeps a running stagger.
            if (mode != Mode.STAGGER) cancelCombat();
            stationary();
            return;
        }
        boolean swinging = MeleeCombatService.hasStartedAttack(owner);
        // Only the first tick of a swing counts: e.g. swinging on ticks 50 to 54 records 50 once.
        boolean swingStarted = swinging && !ownerWasSwinging;
        ownerWasSwinging = swinging;
        if (swingStarted) {
            ownerSwingStart = now;
            ownerSwings.addLast(now);
        }
        double distance = horizontalDistance(owner);
        if (!pressurePhaseSent && pressed()) {
            // Retried every tick until the pulse reaches the owner once she is pressed.
            pressurePhaseSent = sendPressure(1, 120, 0.9f);
        }
        // A mode that has run far too long is abandoned.
        YumeCombatPlanner.Busy busy = busy(mode);
        // A stalled mode is cancelled, its clip cleared, and her next attack pulled to within 4
        // ticks.
        if (busy != null && busy.stalled(now - modeStart)) {
            cancelCombat();
            if (actionKind() != ACTION_NONE) play(ACTION_NONE, "", 0, 1.0f, false);
            nextAttack = Math.min(nextAttack, now + 4);
        }
        switch (mode) {
            case NEUTRAL:
                neutral(level, owner, now, distance, swingStarted);
                break;
            case TELL:
                tickTell(level, owner, now);
                break;
            case STRIKE:
                tickStrike(level, owner, now);
                break;
            case RECOVER:
                stationary();
                turnToward(owner, 10.0f);
                // Recover lasts recoverTicks() (6) ticks from modeStart.
                if (now - modeStart >= recoverTicks()) mode = Mode.NEUTRAL;
                break;
            case GUARD:
                stationary();
                turnToward(owner, 14.0f);
                // Stopping the guard calls back onGuardStopped, which may already set NEUTRAL and
                // start a counter tell; the mode check below skips the reset in that case.
                if (now >= guardUntil || !WeaponGuardService.isGuarding(this)) WeaponGuardService.stopGuard(this);
                if (mode == Mode.GUARD && !WeaponGuardService.isGuarding(this)) mode = Mode.NEUTRAL;
                break;
            case STAGGER:
                stationary();
                // A stagger lasts 16 ticks, then the looping stagger clip is cleared and her next
                // attack is pushed at least 8 ticks out.
                if (now - modeStart >= 16) {
                    mode = Mode.NEUTRAL;
                    play(ACTION_NONE, "", 0, 1.0f, false);
                    nextAttack = Math.max(nextAttack, now + 8);
                }
                break;
            case HITSTUN:
                // combat() returns early while a control holds her, so HITSTUN is only reached on
                // the first free tick and ends at once. Only the staggered clip is cleared, not
                // some other clip.
                mode = Mode.NEUTRAL;
                if (actionKind() == ACTION_CLIP && "yume_staggered".equals(actionName())) {
                    play(ACTION_NONE, "", 0, 1.0f, false);
                }
                nextAttack = Math.max(nextAttack, now + 4);
                if (breakawayPending) {
                    breakawayPending = false;
                    breakaway(level, owner, now);
                }
                break;
            case KENDO:
                tickKendo(level, owner, now);
                break;
            case AIR:
                tickAir(level, owner, now);
                break;
            case SPECIAL:
                tickSpecial(level, owner, now);
                break;
            default:
                break;
        }
    }

    /**
     * Modes without a Busy entry (NEUTRAL, RECOVER, STAGGER, HITSTUN) are never abandoned by the
     * stall check.
     */
    private static YumeCombatPlanner.@Nullable Busy busy(Mode mode) {
        switch (mode) {
            case TELL: return YumeCombatPlanner.Busy.TELL;
            case STRIKE: return YumeCombatPlanner.Busy.STRIKE;
            case GUARD: return YumeCombatPlanner.Busy.GUARD;
            case KENDO: return YumeCombatPlanner.Busy.KENDO;
            case AIR: return YumeCombatPlanner.Busy.AIR;
            case SPECIAL: return YumeCombatPlanner.Busy.SPECIAL;
            default: return null;
        }
    }

    /** Whether her chase has stopped closing the gap; sampled in 20-tick windows. */
    private boolean chaseStuck(long now, double distance) {
        // Samples restart whenever neutral ticks aren't consecutive. For example, a sample begun
        // at tick 100 from 8.0 blocks, checked at tick 110 at 7.8 blocks, asks pathStuck(7.8, 0.2,
        // 10); at tick 120 the sample restarts from the current distance.
        boolean fresh = lastNeutralAt != now - 1;
        lastNeutralAt = now;
        if (distance > 2.9 && !fresh && chaseSince != Long.MIN_VALUE) {
            boolean stuck = YumeCombatPlanner.pathStuck(distance, chaseFrom - distance, now - chaseSince);
            if (now - chaseSince >= 20) {
                chaseSince = now;
                chaseFrom = distance;
            }
            return stuck;
        }
        // Within 2.9 blocks no sample runs; farther out a fresh sample starts now.
        chaseSince = distance <= 2.9 ? Long.MIN_VALUE : now;
        chaseFrom = distance;
        return false;
    }

    /**
     * Priority per tick: defend a fresh owner swing (block at once or schedule a parry), wait out
     * a scheduled parry, reactive kendo, then, if nextAttack has passed, special, shunpo-in,
     * planned kendo, flash-behind, then a tell plan. Otherwise she may shunpo in to chase, and
     * finally approaches.
     */
    private void neutral(ServerLevel level, ServerPlayer owner, long now, double distance, boolean swingStarted) {
        boolean pressedNow = pressed();
        getLookControl().setLookAt(owner, 30.0f, 30.0f);
        // A new swing is ignored while a parry guard is already scheduled.
        if (swingStarted && pendingGuardAt == Long.MIN_VALUE) {
            YumeKendoPlanner.Defense defense = YumeKendoPlanner.defense(pressedNow, distance, facing(owner, 70.0),
                    now - lastGuard, random.nextDouble());
            if (defense == YumeKendoPlanner.Defense.BLOCK) {
                beginGuard(now, true);
                // beginGuard reverts to NEUTRAL if the guard service refuses, in which case the
                // rest of neutral still runs.
                if (mode == Mode.GUARD) return;
            } else if (defense == YumeKendoPlanner.Defense.PARRY) {
                // The delay comes from the learned swing-to-contact time, so the guard rises just
                // before the cut lands.
                pendingGuardAt = now + YumeKendoPlanner.parryDelay(ownerContactTicks);
            }
        }
        if (pendingGuardAt != Long.MIN_VALUE) {
            stationary();
            turnToward(owner, 20.0f);
            if (now < pendingGuardAt) return;
            pendingGuardAt = Long.MIN_VALUE;
            beginGuard(now, false);
            if (mode == Mode.GUARD) return;
        }
        YumeKendoPlanner.Situation situation = situation(owner, distance, pressedNow);
        YumeKendoPlanner.Move reaction = YumeKendoPlanner.reaction(situation, kendoCooldowns, now,
                KendoCaster.thrustLinkOpen(this));
        // A refused cast falls through to the rest of neutral on the same tick.
        if (reaction != null && hasLineOfSight(owner) && castMove(level, owner, now, reaction)) return;
        boolean forced = YumeCombatPlanner.forcing(pressedNow, now - lastOffenceAt);
        // Called every tick that gets this far so the chase samples stay consecutive; any earlier
        // return makes the next sample fresh.
        boolean stuck = chaseStuck(now, distance);
        if (now >= nextAttack) {
            if (forced) face(owner);
            // A queued breakaway plan blocks specials, planned kendo and flash-behind until it is
            // used.
            if (forcedPlan == null
                    && YumeCombatPlanner.specialAllowed(pressedNow, forced, now, lastSpecialAt, random.nextDouble())
                    && hasLineOfSight(owner)) {
                YumeCombatPlanner.Special next = YumeCombatPlanner.chooseSpecial(distance, previousSpecial,
                        random.nextDouble(), s -> now >= specialReady.getOrDefault(s, Long.MIN_VALUE));
                if (next != null && beginSpecial(level, owner, now, next)) return;
            }
            if (YumeCombatPlanner.shunpoIn(distance, forced, stuck, now >= nextShunpo)) {
                Vec3 away = horizontal(position().subtract(owner.position()), getYRot());
                // Lands 2.4 blocks from the owner on her side, swung 35° either way, e.g. straight
                // behind her approach line rotated left or right. It has a 32-tick cooldown.
                Vec3 landing = owner.position().add(rotate(away, (random.nextBoolean() ? 1 : -1) * 35).scale(2.4));
                if (shunpo(level, landing, owner, 32)) {
                    beginTell(now, pressedNow ? YumeCombatPlanner.Plan.CUT_DASH : YumeCombatPlanner.Plan.CUT, owner);
                    return;
                }
            }
            // A planned move is only sought when no breakaway plan is queued and the planner says
            // the gap since the last move is open.
            YumeKendoPlanner.Move planned = forcedPlan == null
                    && YumeKendoPlanner.gapOpen(pressedNow, now, lastMoveAt, chainsSinceMove)
                    ? YumeKendoPlanner.planned(situation, kendoCooldowns, now, previousMove, random.nextDouble()) : null;
            if (planned != null && facing(owner, 60.0) && hasLineOfSight(owner)) {
                // Moves that need a tell wait through one; the rest are cast immediately.
                if (planned.tell()) {
                    beginMoveTell(now, planned, owner);
                    return;
                }
                if (castMove(level, owner, now, planned)) return;
            }
            if (forcedPlan == null
                    && YumeKendoPlanner.flashBehind(pressedNow, distance, now >= nextBehind, random.nextDouble())
                    && flashBehind(level, owner, now)) {
                return;
            }
            // A queued breakaway plan is used only within 6 blocks; farther away a fresh plan is
            // chosen and the queued one stays set.
            YumeCombatPlanner.Plan next = forcedPlan != null && distance <= 6.0 ? forcedPlan
                    : YumeCombatPlanner.choose(pressedNow, distance, previousPlan, random.nextDouble());
            // The chosen plan only starts when the owner is within 50° of her facing and in sight.
            if (next != null && facing(owner, 50.0) && hasLineOfSight(owner)) {
                forcedPlan = null;
                beginTell(now, next, owner);
                return;
            }
        } else if (YumeCombatPlanner.shunpoIn(distance, false, stuck, now >= nextShunpo)) {
            Vec3 toward = horizontal(owner.position().subtract(position()), getYRot());
            if (shunpo(level, owner.position().subtract(toward.scale(3.3)), owner, 32)) {
                // Restarting the chase sample keeps the blink from being read as chase progress.
                chaseSince = Long.MIN_VALUE;
            }
        }
        approach(owner, now, distance);
    }

    private YumeKendoPlanner.Situation situation(ServerPlayer owner, double distance, boolean pressedNow) {
        // Snapshot for the kendo planner: gap, height difference, owner grounded, air-held or
        // guarding, line of sight, recent swing count, pressed state and waza state.
        return new YumeKendoPlanner.Situation(distance, owner.getY() - getY(), owner.onGround(),
                AirHoldService.isHeld(owner), WeaponGuardService.isGuarding(owner), hasLineOfSight(owner),
                ownerSwings.size(), pressedNow, wazaUsed, KendoPassives.wazaActive(this));
    }

    /** Runs in from afar, backs off when crowded, otherwise strafes at sword range. */
    private void approach(ServerPlayer owner, long now, double distance) {
        // Beyond 2.9 blocks she paths to the owner, sprinting at speed 1.45 past 4 blocks, and
        // re-paths when idle or every 4 ticks. Under 1.6 blocks she backs off. In between she
        // strafes sideways, re-picking a side every 30 to 59 ticks.
        turnToward(owner, 20.0f);
        if (distance > 2.9) {
            boolean run = distance > 4.0;
            setSprinting(run);
            if (getNavigation().isDone() || tickCount % 4 == 0) {
                getNavigation().moveTo(owner, run ? 1.45 : 1.0);
            }
            return;
        }
        getNavigation().stop();
        setSprinting(false);
        if (distance < 1.6) {
            getMoveControl().strafe(-0.7f, 0.0f);
            return;
        }
        if (now >= strafeFlip) {
            strafeSide = random.nextBoolean() ? 1.0f : -1.0f;
            strafeFlip = now + 30 + random.nextInt(30);
        }
        getMoveControl().strafe(0.25f, strafeSide * 0.6f);
    }

    /**
     * Tell before a kendo move: pendingMove is set and plan cleared, so tickTell casts the move
     * instead of starting a strike. The clip runs two ticks past the tell, and big moves chime at
     * a lower pitch.
     */
    private void beginMoveTell(long now, YumeKendoPlanner.Move move, ServerPlayer owner) {
        stationary();
        plan = null;
        pendingMove = move;
        mode = Mode.TELL;
        modeStart = now;
        tellLength = YumeKendoPlanner.tellTicks(move, pressed());
        lastOffenceAt = now;
        face(owner);
        play(ACTION_CLIP, "yume_slash_ready", tellLength + 2, 1.0f, false);
        ServerLevel server = (ServerLevel) level();
        sound(server, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, move.big() ? 1.35f : 1.7f);
        glint(server);
    }

    /**
     * Refuses a move on cooldown or when defeated or frozen. KENDO mode and kendoLive are set
     * before KendoCaster.use because the caster calls back kendoMoveLive and playKendoClip. If use
     * fails, the mode reverts to AIR when cast from AIR, otherwise NEUTRAL.
     */
    private boolean castMove(ServerLevel level, ServerPlayer owner, long now, YumeKendoPlanner.Move move) {
        if (!kendoCooldowns.ready(move, now) || defeated || isNoAi()) return false;
        stationary();
        face(owner);
        aimAt(owner);
        Mode before = mode;
        mode = Mode.KENDO;
        kendoMove = move;
        kendoLive = true;
        modeStart = now;
        // Base busy window; playKendoClip can only lengthen it.
        kendoBusyUntil = now + move.busyTicks();
        // Clears any facing hold left by an earlier move.
        facingHoldUntil = 0L;
        if (!KendoCaster.use(this, move.id())) {
            kendoLive = false;
            kendoMove = null;
            mode = before == Mode.AIR ? Mode.AIR : Mode.NEUTRAL;
            return false;
        }
        // The cooldown length comes from the caster, keyed by the move id.
        kendoCooldowns.start(move, now, KendoCaster.cooldownTicks(move.id()));
        kendoCastAt = now;
        lastOffenceAt = now;
        previousMove = move;
        lastMoveAt = now;
        chainsSinceMove = 0;
        if (move == YumeKendoPlanner.Move.EMPOWERED_WAZA) wazaUsed = true;
        // Suriage clears the swing history, so the planner stops counting those swings.
        if (move == YumeKendoPlanner.Move.SURIAGE) ownerSwings.clear();
        // Uchiotoshi starts an air hold: releaseOwnerHold measures from this time, and the air-cut
        // count starts over.
        if (move == YumeKendoPlanner.Move.UCHIOTOSHI) {
            uchiotoshiAt = now;
            airCuts = 0;
        }
        return true;
    }

    /**
     * Holds her in place while the move plays, keeping a held facing or turning 12° per tick. It
     * waits for both the busy window and the caster to finish. Then an air combo continues in AIR,
     * a thrust may link to Tobikomi within 9.5 blocks, Kaeshi chains into an 8-tick cut tell, and
     * anything else goes to RECOVER with half a rest.
     */
    private void tickKendo(ServerLevel level, ServerPlayer owner, long now) {
        getNavigation().stop();
        setSprinting(false);
        setSpeed(0f);
        setZza(0f);
        setXxa(0f);
        if (now < facingHoldUntil) {
            setFacing(facingHoldYaw);
        } else {
            turnToward(owner, 12.0f);
        }
        if (now < kendoBusyUntil || KendoCaster.moveActive(this)) return;
        YumeKendoPlanner.Move done = kendoMove;
        kendoMove = null;
        kendoLive = false;
        if (AirHoldService.inCombo(this) && AirHoldService.isHeld(owner)) {
            mode = Mode.AIR;
            modeStart = now;
            lastAirCut = now - 14;
            return;
        }
        if (done == YumeKendoPlanner.Move.THRUST && KendoCaster.thrustLinkOpen(this)
                && horizontalDistance(owner) <= 9.5 && castMove(level, owner, now, YumeKendoPlanner.Move.TOBIKOMI)) {
            return;
        }
        if (done == YumeKendoPlanner.Move.KAESHI) {
            beginTell(now, YumeCombatPlanner.Plan.CUT, owner, 8);
            return;
        }
        mode = Mode.RECOVER;
        modeStart = now;
        // Half the planner's rest is added on top of the 6-tick recover.
        nextAttack = Math.max(nextAttack,
                now + recoverTicks() + YumeCombatPlanner.restTicks(pressed(), random.nextDouble()) / 2);
    }

    /**
     * While the owner is held and her combo runs, the air planner picks per tick: extend the hold
     * with Uchiotoshi, cut, finish, or wait. When the hold ends she ends the combo and recovers
     * with 6 extra ticks.
     */
    private void tickAir(ServerLevel level, ServerPlayer owner, long now) {
        getNavigation().stop();
        setZza(0f);
        setXxa(0f);
        if (AirHoldService.isHeld(owner) && AirHoldService.inCombo(this)) {
            turnToward(owner, 25.0f);
            // Ticks left on the owner's air hold.
            long remaining = AirHoldService.holdUntil(owner) - now;
            switch (YumeKendoPlanner.air(remaining, kendoCooldowns.ready(YumeKendoPlanner.Move.UCHIOTOSHI, now),
                    now - lastAirCut, airCuts)) {
                case EXTEND:
                    castMove(level, owner, now, YumeKendoPlanner.Move.UCHIOTOSHI);
                    break;
                case CUT:
                    airCut(level, owner, now, YumeCombatPlanner.Plan.AIR_CUT);
                    break;
                case FINISH:
                    airCut(level, owner, now, YumeCombatPlanner.Plan.AIR_FINISH);
                    break;
                default:
                    break;
            }
            return;
        }
        AirHoldService.endCombo(this);
        mode = Mode.RECOVER;
        modeStart = now;
        nextAttack = Math.max(nextAttack, now + recoverTicks() + 6);
    }

    /**
     * Air cuts skip the tell and start their strike at once.
     */
    private void airCut(ServerLevel level, ServerPlayer owner, long now, YumeCombatPlanner.Plan cut) {
        airCuts++;
        lastAirCut = now;
        plan = cut;
        startStrike(level, owner, now, 0);
    }

    /** Blinks behind the owner, if the spot is in their clear sight line, then cuts. */
    private boolean flashBehind(ServerLevel level, ServerPlayer owner, long now) {
        // The spot is behind the owner's head yaw, 1.9 blocks plus half their width away. The ray
        // from the owner's eye to 1.4 above that spot must hit no block, or the blink is refused.
        Vec3 spot = YumeKendoPlanner.behind(owner.position(), owner.getYHeadRot(), 1.9 + owner.getBbWidth() * 0.5);
        Vec3 eye = owner.getEyePosition();
        BlockHitResult clip = level.clip(new ClipContext(eye, spot.add(0.0, 1.4, 0.0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        if (clip.getType() != HitResult.Type.MISS) return false;
        // A zero cooldown leaves the shunpo cooldown untouched; flash-behind uses its own 50-tick
        // gate.
        if (!shunpo(level, spot, owner, 0)) return false;
        nextBehind = now + 50;
        level.playSound(null, getX(), getY(), getZ(), BleachSounds.FLASHSTEP.get(), SoundSource.HOSTILE,
                0.9f, 1.1f);
        beginTell(now, pressed() ? YumeCombatPlanner.Plan.CUT_DASH : YumeCombatPlanner.Plan.CUT, owner, 8);
        return true;
    }

    /** Answer to sustained pressure: a Kaeshi, or a shunpo away followed by a dash cut. */
    private void breakaway(ServerLevel level, ServerPlayer owner, long now) {
        if (kendoCooldowns.ready(YumeKendoPlanner.Move.KAESHI, now) && random.nextBoolean()
                && castMove(level, owner, now, YumeKendoPlanner.Move.KAESHI)) {
            return;
        }
        Vec3 away = horizontal(position().subtract(owner.position()), getYRot());
        Vec3 landing = position().add(rotate(away, (random.nextBoolean() ? 1 : -1) * 60).scale(4.2));
        if (shunpo(level, landing, owner, 70)) {
            forcedPlan = YumeCombatPlanner.Plan.DASH_CUT;
            nextAttack = now + 6;
        }
    }

    /**
     * A clip named with _broken that started this very tick is left running instead of being
     * replaced by the stagger clip. Any move, guard, plan, parry or counter is dropped, and her
     * next attack waits at least 12 ticks.
     */
    private void beginHitstun(long now) {
        if (defeated) return;
        boolean brokenClip = actionKind() == ACTION_CLIP && actionStart() == now && actionName().endsWith("_broken");
        dropMove();
        WeaponGuardService.stopGuard(this);
        plan = null;
        pendingMove = null;
        pendingGuardAt = Long.MIN_VALUE;
        counterReady = false;
        mode = Mode.HITSTUN;
        modeStart = now;
        stationary();
        if (!brokenClip) {
            play(ACTION_CLIP, "yume_staggered", YumeClips.INTRO_TICKS.get("yume_staggered"), 1.0f, false);
        }
        nextAttack = Math.max(nextAttack, now + 12);
    }

    /**
     * Armour applies only during a live kendo move and only for the window the planner grants by
     * the move's age.
     */
    private boolean hyperArmored() {
        return kendoLive && mode == Mode.KENDO && !defeated
                && YumeKendoPlanner.hyperArmor(kendoMove, level().getGameTime() - kendoCastAt);
    }

    /**
     * The caster and air combo are interrupted only if something is active. Any special is always
     * dropped, and gravity restored, since the leap turns it off.
     */
    private void dropMove() {
        if (kendoLive || mode == Mode.KENDO || mode == Mode.AIR || KendoCaster.moveActive(this)
                || AirHoldService.inCombo(this)) {
            kendoLive = false;
            KendoCaster.interrupt(this);
            AirHoldService.endCombo(this);
        }
        kendoMove = null;
        dropSpecial();
        setNoGravity(false);
    }

    /** Frees the owner from an air hold her recent Uchiotoshi started. */
    private void releaseOwnerHold() {
        ServerPlayer owner = owner();
        // Only a hold on the owner within 400 ticks of her last Uchiotoshi is released.
        if (owner != null && AirHoldService.isHeld(owner) && level().getGameTime() - uchiotoshiAt <= 400L) {
            AirHoldService.release(owner);
        }
    }

    /**
     * Pitches her toward 60% of the target's height, clamped to ±60°. Example: eye 1.6 above the
     * feet and a 1.8-tall target 3 blocks away at the same level give chest height 1.08, dy =
     * -0.52, atan2 about -9.8°, so pitch about 9.8°, looking slightly down.
     */
    private void aimAt(LivingEntity target) {
        Vec3 eye = getEyePosition();
        Vec3 chest = target.position().add(0.0, target.getBbHeight() * 0.6, 0.0);
        double flat = Math.hypot(chest.x - eye.x, chest.z - eye.z);
        setXRot((float) Math.clamp(-Math.toDegrees(Math.atan2(chest.y - eye.y, flat)), -60.0, 60.0));
    }

    // -- Specials ---------------------------------------------------------------

    private boolean beginSpecial(ServerLevel level, ServerPlayer owner, long now, YumeCombatPlanner.Special next) {
        if (defeated || isNoAi()) return false;
        boolean pressedNow = pressed();
        double distance = horizontalDistance(owner);
        stationary();
        face(owner);
        specialOrigin = position();
        specialMark = owner.position();
        specialYaw = yawTo(owner);
        Vec3 dir = KidoAim.flatForward(specialYaw);
        specialReleased = false;
        GroundTelegraph.Tier tier = GroundTelegraph.Tier.RED;
        TelegraphShape shape;
        int windup;
        switch (next) {
            case DASH_SLASH:
                specialTell = pressedNow ? 11 : 14;
                // She dashes to 2.4 blocks short of the owner: at 7 blocks she travels 4.6; under
                // 2.4 blocks the landing is her start.
                specialLanding = specialOrigin.add(dir.scale(Math.max(0.0, distance - 2.4)));
                // The lane runs from her start to 1.2 blocks past the owner.
                shape = TelegraphShape.lane(specialOrigin, specialYaw, 0.9, 0.0, distance + 1.2);
                windup = specialTell + 4;
                tier = GroundTelegraph.Tier.AMBER;
                specialEnd = windup;
                play(ACTION_CLIP, "yume_slash_ready", specialTell + 2, 1.0f, false);
                sound(level, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1.45f);
                break;
            case LEAP_SLASH: {
                specialTell = pressedNow ? 9 : 12;
                specialLanding = specialMark.subtract(dir.scale(0.9));
                shape = TelegraphShape.circle(specialMark, 2.2);
                // The windup covers the tell plus the nine-tick arc; the end adds the spin clip's
                // remaining ticks after its hit frame.
                windup = specialTell + 9;
                tier = GroundTelegraph.Tier.AMBER;
                YumeCombatPlanner.Strike spin = YumeCombatPlanner.CUT_5;
                specialEnd = windup + spin.durationTicks() - spin.hitTick();
                play(ACTION_CLIP, "yume_slash_ready", specialTell + 2, 1.0f, false);
                sound(level, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1.25f);
                break;
            }
            case BYAKURAI:
                specialTell = pressedNow ? 14 : 18;
                shape = TelegraphShape.lane(specialOrigin, specialYaw, 0.85, 0.0, 6.0);
                windup = specialTell;
                // Byakurai ends after the caster's release time for that spell, counted from the
                // release.
                specialEnd = specialTell + NpcKidoCaster.releaseTicks("byakurai");
                play(ACTION_CLIP, "yume_point_blade", specialTell + 2, 1.0f, false);
                KidoCues.charge(this, "byakurai");
                break;
            case SHAKKAHO: {
                KidoAim.Spec spec = KidoAim.spec("shakkaho");
                // The mark is moved onto the ground under the owner before it is used as the
                // impact circle.
                specialMark = KidoAim.ground(level, this, specialMark, specialMark.y);
                // The tell is never shorter than the caster's prelude for Shakkaho.
                specialTell = Math.max(NpcKidoCaster.prelude("shakkaho"), pressedNow ? 18 : 24);
                // Falls back to a 2.5-block circle when the spell spec is missing.
                shape = TelegraphShape.circle(specialMark, spec == null ? 2.5 : spec.radius());
                windup = specialTell + KidoAim.tick(spec, SHAKKAHO_LAB_HIT);
                specialEnd = specialTell + NpcKidoCaster.releaseTicks("shakkaho");
                KidoCues.charge(this, "shakkaho");
                break;
            }
            default:
                return false;
        }
        specialShape = shape;
        specialTellId = GroundTelegraph.show(level, this, shape, windup, 0, tier);
        special = next;
        previousSpecial = next;
        lastSpecialAt = now;
        lastOffenceAt = now;
        // The ready time depends on whether she is pressed when the special starts.
        specialReady.put(next, now + next.cooldown(pressedNow));
        plan = null;
        pendingMove = null;
        mode = Mode.SPECIAL;
        modeStart = now;
        return true;
    }

    private void tickSpecial(ServerLevel level, ServerPlayer owner, long now) {
        YumeCombatPlanner.Special s = special;
        if (s == null) {
            mode = Mode.NEUTRAL;
            return;
        }
        // t counts ticks since the special began; each handler compares it with specialTell and
        // specialEnd.
        int t = (int) (now - modeStart);
        getNavigation().stop();
        setSprinting(false);
        switch (s) {
            case DASH_SLASH:
                tickDashSlash(level, owner, now, t);
                break;
            case LEAP_SLASH:
                tickLeapSlash(level, owner, now, t);
                break;
            case BYAKURAI:
            case SHAKKAHO:
                tickKido(level, owner, now, t, s);
                break;
            default:
                break;
        }
    }

    /** Four-tick dash along the locked lane, then a cut chain. */
    private void tickDashSlash(ServerLevel level, ServerPlayer owner, long now, int t) {
        setFacing(specialYaw);
        if (t < specialTell) {
            stationary();
            return;
        }
        int d = t - specialTell;
        Vec3 dir = KidoAim.flatForward(specialYaw);
        if (d == 0) {
            afterimage(position(), specialYaw);
            FlashstepEffekseerVfx.emitDashStart(this, dir, FlashstepEffekseerVfx.Style.SHUNPO);
            level.playSound(null, getX(), getY(), getZ(), BleachSounds.FLASHSTEP.get(),
                    SoundSource.HOSTILE, 0.9f, 1.05f);
        }
        if (d < 4) {
            Vec3 to = specialOrigin.lerp(specialLanding, (d + 1) / 4.0);
            Vec3 step = new Vec3(to.x - getX(), 0.0, to.z - getZ());
            // Steps too small to matter are skipped.
            if (step.lengthSqr() > 1.0E-6) move(MoverType.SELF, step);
            setDeltaMovement(0, getDeltaMovement().y, 0);
            if (d == 2) afterimage(position(), specialYaw);
            return;
        }
        special = null;
        specialTellId = 0L;
        specialShape = null;
        plan = pressed() ? YumeCombatPlanner.Plan.DASH_SLASH_PRESSED : YumeCombatPlanner.Plan.DASH_CUT;
        previousPlan = plan;
        startStrike(level, owner, now, 0);
        // startStrike aims the first link at the owner; it is reset to the locked lane yaw.
        strikeYaw = specialYaw;
        setFacing(specialYaw);
    }

    /** Nine-tick arc onto the marked spot, landing with a spin cut. */
    private void tickLeapSlash(ServerLevel level, ServerPlayer owner, long now, int t) {
        float yaw = yawFrom(specialOrigin, specialMark);
        setFacing(yaw);
        if (t < specialTell) {
            stationary();
            return;
        }
        int a = t - specialTell;
        YumeCombatPlanner.Strike spin = YumeCombatPlanner.CUT_5;
        if (a == 0) {
            afterimage(position(), yaw);
            setNoGravity(true);
            FlashstepEffekseerVfx.emitDashStart(this, specialLanding.subtract(specialOrigin).add(0.0, 1.5, 0.0),
                    FlashstepEffekseerVfx.Style.SHUNPO);
            sound(level, BleachSounds.SWOOSH.get(), 0.8f, 0.8f);
        }
        if (a < 9) {
            double s = (a + 1) / 9.0;
            // slideTo skips any step whose box would collide, leaving her where she was.
            slideTo(level, specialOrigin.lerp(specialLanding, s).add(0.0, Math.sin(s * Math.PI) * 3.0, 0.0));
            if (a == 9 - spin.hitTick()) {
                play(ACTION_MELEE, spin.clip(), spin.durationTicks(), 1.0f, false);
                sound(level, BleachSounds.SWOOSH.get(), 0.7f, 1.05f);
            }
            return;
        }
        if (a == 9) {
            setNoGravity(false);
            leapBlow(level, owner);
            // A parry during the blow staggers her and ends the special, so nothing more runs.
            if (mode != Mode.SPECIAL) return;
        }
        stationary();
        if (t >= specialEnd) finishSpecial(now);
    }

    /**
     * Damages the owner only if they are valid, in this level, inside the telegraphed circle and
     * in sight. Damage is 5 plus any waza bonus. defended is filled in by onAttackDefended during
     * the hurt call.
     */
    private void leapBlow(ServerLevel level, ServerPlayer owner) {
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.MACE_SMASH_GROUND, SoundSource.HOSTILE, 0.8f, 1.1f);
        TelegraphShape shape = specialShape;
        if (shape == null || !validOwner(owner) || owner.level() != level || !shape.hits(owner)
                || !hasLineOfSight(owner)) {
            return;
        }
        // Health plus absorption before the hit, so only a real drop counts as landing.
        float before = owner.getHealth() + owner.getAbsorptionAmount();
        float damage = 5.0f + KendoPassives.wazaDamage(this);
        defended = 0;
        boolean hurt = AbilityHurtSound.muted(() -> owner.hurtServer(level, damageSources().mobAttack(this), damage));
        // A parry staggers her during the hurt call, which ends the special.
        if (mode != Mode.SPECIAL) return;
        if (defended == 1) {
            sound(level, BleachSounds.COMBAT_PARRY.get(), 0.55f, 0.72f);
            return;
        }
        // On a real hit she clears her pressure, plays the slice and puts the owner in a 6-tick
        // hitstun that allows evasives.
        if (hurt && owner.isAlive() && owner.getHealth() + owner.getAbsorptionAmount() < before) {
            pressure.clear();
            level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), BleachSounds.SLICE.get(),
                    SoundSource.HOSTILE, 0.9f, 0.85f + random.nextFloat() * 0.2f);
            CombatControlService.apply(this, owner, CombatControlRequest.hitstun(6)
                    .lockMovement(true).lockAbilities(true).evasiveAllowed(true).source("yume_cut").build());
            KendoPassives.wazaHit(this, owner, KendoPassives.contact(this, owner));
        }
    }

    /**
     * Before release she holds still facing the mark (Shakkaho) or the locked lane (Byakurai), and
     * starts the kido clip prelude ticks early when the spell has a prelude. At specialTell she
     * casts; a failed cast cancels cues, telegraph and clip and ends the special at once. After
     * release she waits for specialEnd.
     */
    private void tickKido(ServerLevel level, ServerPlayer owner, long now, int t, YumeCombatPlanner.Special s) {
        String id = s == YumeCombatPlanner.Special.SHAKKAHO ? "shakkaho" : "byakurai";
        if (!specialReleased) {
            stationary();
            setFacing(s == YumeCombatPlanner.Special.SHAKKAHO ? yawFrom(position(), specialMark) : specialYaw);
            int prelude = NpcKidoCaster.prelude(id);
            if (prelude > 0 && t == specialTell - prelude) {
                play(ACTION_CLIP, "kido_shakkaho", 28, 1.0f, false);
            }
            if (t < specialTell) return;
            specialReleased = true;
            getPersistentData().putDouble("bc_kido", 5.88235294117647);
            // The cast result decides between keeping the special running and abandoning it.
            boolean cast = s == YumeCombatPlanner.Special.SHAKKAHO ? releaseShakkaho() : releaseByakurai(owner);
            if (!cast) {
                KidoCues.cancel(this, id);
                if (specialTellId != 0L) GroundTelegraph.cancel(level, this, specialTellId);
                if (actionKind() == ACTION_CLIP) play(ACTION_NONE, "", 0, 1.0f, false);
                finishSpecial(now);
            }
            return;
        }
        if (s == YumeCombatPlanner.Special.BYAKURAI) {
            setFacing(specialYaw);
        } else {
            stationary();
        }
        if (t >= specialEnd) finishSpecial(now);
    }

    /**
     * Aims from her eye at 0.9 above the mark, falling back to her current look if that vector is
     * near zero. Pitch is -asin(y) in degrees: a look with y = -0.5 gives 30°, looking down.
     * Returns whether the spell cast.
     */
    private boolean releaseShakkaho() {
        Vec3 eye = getEyePosition();
        Vec3 look = specialMark.add(0.0, 0.9, 0.0).subtract(eye);
        look = look.lengthSqr() < 1.0E-6 ? getLookAngle() : look.normalize();
        float yaw = KidoAim.yawOf(look, getYRot());
        float pitch = (float) Math.toDegrees(-Math.asin(Mth.clamp(look.y, -1.0, 1.0)));
        setFacing(yaw);
        setXRot(pitch);
        return KidoSpellbook.castHeld(this, "shakkaho", new KidoAim.Aim(position(), yaw, pitch, specialMark, look)).cast;
    }

    private boolean releaseByakurai(ServerPlayer owner) {
        TelegraphShape shape = specialShape;
        // Byakurai is only cast if the owner is still inside the lane and in sight; otherwise
        // tickKido abandons it.
        if (shape == null || !validOwner(owner) || !shape.hits(owner) || !hasLineOfSight(owner)) return false;
        setFacing(specialYaw);
        aimAt(owner);
        play(ACTION_CLIP, "kido_byakurai", NpcKidoCaster.releaseTicks("byakurai"), 1.0f, false);
        return KidoSpellbook.tryUse(this, "byakurai").cast;
    }

    /**
     * Ends a special with the full recover plus the planner's rest.
     */
    private void finishSpecial(long now) {
        special = null;
        specialTellId = 0L;
        specialShape = null;
        specialReleased = false;
        setNoGravity(false);
        mode = Mode.RECOVER;
        modeStart = now;
        nextAttack = Math.max(nextAttack,
                now + recoverTicks() + YumeCombatPlanner.restTicks(pressed(), random.nextDouble()));
    }

    /** Abandons a special; a kido already released keeps its telegraph and cues. */
    private void dropSpecial() {
        YumeCombatPlanner.Special s = special;
        if (s == null) return;
        if (level() instanceof ServerLevel sl && (!s.kido() || !specialReleased)) {
            if (specialTellId != 0L) GroundTelegraph.cancel(sl, this, specialTellId);
            if (s.kido()) KidoCues.cancel(this, s == YumeCombatPlanner.Special.SHAKKAHO ? "shakkaho" : "byakurai");
        }
        special = null;
        specialTellId = 0L;
        specialShape = null;
        specialReleased = false;
    }

    /**
     * Teleports only if her box at the target collides with nothing, and zeroes her motion so the
     * arc isn't disturbed.
     */
    private void slideTo(ServerLevel level, Vec3 to) {
        AABB box = getDimensions(getPose()).makeBoundingBox(to);
        if (!level.noCollision(this, box)) return;
        teleportTo(to.x, to.y, to.z);
        setDeltaMovement(Vec3.ZERO);
    }

    /** Leaves a posed afterimage of her current clip at {@code feet}. */
    private void afterimage(Vec3 feet, float yaw) {
        if (!(level() instanceof ServerLevel sl)) return;
        String clip = "yume_slash_ready";
        float length = YumeClips.INTRO_TICKS.get("yume_slash_ready") / 20.0f;
        float at = length;
        int kind = actionKind();
        if ((kind == ACTION_CLIP || kind == ACTION_MELEE) && !actionName().isEmpty()) {
            clip = actionName();
            length = Math.max(1, Math.min(actionTicks(), 200)) / 20.0f;
            at = Math.min(length, Math.max(0L, sl.getGameTime() - actionStart()) / 20.0f);
        }
        HumanoidAfterimagePayload.send(this, feet, yaw, definition().look().female(), clip, at, length, 0.0f, 0.32f,
                0xAA96DC);
    }

    // -- Kendo caster hooks -------------------------------------------------------

    @Override
    public void playKendoClip(String clip, int ticks) {
        // Ignored after defeat. Each clip may push the busy window later: cast at 100 with 10 busy
        // ticks gives 110, and a 16-tick clip played at 102 extends it to 118.
        if (level().isClientSide() || defeated) return;
        play(ACTION_CLIP, clip, ticks, 1.0f, false);
        kendoBusyUntil = Math.max(kendoBusyUntil, level().getGameTime() + ticks);
    }

    @Override
    public @Nullable LivingEntity kendoTarget() {
        return owner();
    }

    @Override
    public boolean kendoMoveLive() {
        // The caster keeps a move running only while she fights, is alive, unfrozen, undefeated
        // and the move is live.
        return kendoLive && !defeated && !isNoAi() && phase == Phase.FIGHTING && isAlive();
    }

    @Override
    public double kendoStat() {
        // Fixed stat value handed to the kendo caster.
        return 20.0;
    }

    @Override
    public void holdKendoFacing(float yaw, int ticks) {
        setFacing(yaw);
        facingHoldYaw = yaw;
        facingHoldUntil = level().getGameTime() + ticks;
    }

    @Override
    public boolean kendoMayHit(LivingEntity target) {
        return isOwner(target);
    }

    // -- Tell / strike stream -------------------------------------------------------

    private void beginTell(long now, YumeCombatPlanner.Plan next, ServerPlayer owner) {
        // Uses the planner's tell length for this plan and her pressed state.
        beginTell(now, next, owner, YumeCombatPlanner.tellTicks(pressed(), next));
    }

    /**
     * Starts a strike plan's tell: the plan is recorded as previous, any pending kendo move
     * dropped and the chain reset to its first link. The slash-ready clip runs two ticks past the
     * tell.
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

    /**
     * Turns up to 25° per tick during the tell. A pending kendo move is cast when the tell ends,
     * and a failed cast pushes her next attack at least 6 ticks out. Otherwise the plan's first
     * strike starts.
     */
    private void tickTell(ServerLevel level, ServerPlayer owner, long now) {
        stationary();
        turnToward(owner, 25.0f);
        if (now - modeStart == 3) glint(level);
        if (pendingMove != null) {
            if (now - modeStart < tellLength) return;
            YumeKendoPlanner.Move move = pendingMove;
            pendingMove = null;
            mode = Mode.NEUTRAL;
            if (!castMove(level, owner, now, move)) nextAttack = Math.max(nextAttack, now + 6);
            return;
        }
        if (plan == null) {
            mode = Mode.NEUTRAL;
            return;
        }
        if (now - modeStart >= tellLength) startStrike(level, owner, now, 0);
    }

    /**
     * An index past the plan's links ends the chain in NEUTRAL. The first link snaps to the owner;
     * later links turn at most 50° from her current yaw, so with yaw 0 and owner at 80° she
     * strikes at 50°. The swoosh pitch rises 0.06 per link.
     */
    private void startStrike(ServerLevel level, ServerPlayer owner, long now, int index) {
        if (plan == null || index >= plan.strikes().size()) {
            mode = Mode.NEUTRAL;
            return;
        }
        YumeCombatPlanner.Strike strike = plan.strikes().get(index);
        strikeIndex = index;
        mode = Mode.STRIKE;
        modeStart = now;
        float target = yawTo(owner);
        strikeYaw = index == 0 ? target : Mth.approachDegrees(getYRot(), target, 50.0f);
        setFacing(strikeYaw);
        defended = 0;
        play(ACTION_MELEE, strike.clip(), strike.durationTicks(), 1.0f, false);
        sound(level, BleachSounds.SWOOSH.get(), 0.7f, 0.95f + index * 0.06f);
    }

    /**
     * Each tick applies root motion, resolves the cut exactly on the hit tick, then starts the
     * next link at nextAt or ends the chain when the last link's clip has run out.
     */
    private void tickStrike(ServerLevel level, ServerPlayer owner, long now) {
        if (plan == null) {
            mode = Mode.NEUTRAL;
            return;
        }
        YumeCombatPlanner.Strike strike = plan.strikes().get(strikeIndex);
        long elapsed = now - modeStart;
        setFacing(strikeYaw);
        advance(strike, elapsed, owner);
        if (elapsed == strike.hitTick()) resolveCut(level, owner, strike);
        // A parry during resolveCut staggers her, so the chain stops here.
        if (mode != Mode.STRIKE) return;
        boolean last = strikeIndex >= plan.strikes().size() - 1;
        if (!last && elapsed >= strike.nextAt()) {
            startStrike(level, owner, now, strikeIndex + 1);
        } else if (last && elapsed >= strike.durationTicks()) {
            finishChain(now);
        }
    }

    /**
     * If she holds the owner in an air combo she continues in AIR without rest. Otherwise she
     * recovers and rests. Ground chains count toward chainsSinceMove, air chains don't.
     */
    private void finishChain(long now) {
        YumeCombatPlanner.Plan done = plan;
        plan = null;
        ServerPlayer owner = owner();
        if (owner != null && AirHoldService.inCombo(this) && AirHoldService.isHeld(owner)) {
            mode = Mode.AIR;
            modeStart = now;
            return;
        }
        mode = Mode.RECOVER;
        modeStart = now;
        nextAttack = now + recoverTicks() + YumeCombatPlanner.restTicks(pressed(), random.nextDouble());
        if (done != YumeCombatPlanner.Plan.AIR_CUT && done != YumeCombatPlanner.Plan.AIR_FINISH) {
            chainsSinceMove++;
        }
    }

    private int recoverTicks() {
        // Fixed recover length in ticks, used by RECOVER and added into nextAttack.
        return 6;
    }

    /** Applies the clip's root motion, stopping short of walking into the owner. */
    private void advance(YumeCombatPlanner.Strike strike, long elapsed, ServerPlayer owner) {
        ZanpakutoRootMotion.Clip clip = ZanpakutoRootMotion.get(strike.clip());
        if (clip == null || elapsed <= 0 || elapsed > strike.durationTicks()) return;
        ZanpakutoRootMotion.Vector step = clip.increment((elapsed - 1) / 20.0, elapsed / 20.0, strikeYaw);
        Vec3 delta = new Vec3(step.x(), 0.0, step.z());
        double room = horizontalDistance(owner) - (getBbWidth() + owner.getBbWidth()) * 0.5 - 0.35;
        Vec3 toward = horizontal(owner.position().subtract(position()), strikeYaw);
        double ahead = delta.dot(toward);
        if (ahead > 0.0 && ahead > room) {
            delta = delta.subtract(toward.scale(ahead - Math.max(0.0, room)));
        }
        if (delta.lengthSqr() > 1.0E-8) move(MoverType.SELF, delta);
    }

    /**
     * The cut lands only on a valid owner in this level within 3.3 blocks plus half their width,
     * within 75° of the strike yaw unless closer than 0.5, with their box between 0.3 below her
     * feet and 2.6 above, and in sight.
     */
    private void resolveCut(ServerLevel level, ServerPlayer owner, YumeCombatPlanner.Strike strike) {
        if (!validOwner(owner) || owner.level() != level) return;
        Vec3 to = owner.position().subtract(position());
        double reach = 3.3 + owner.getBbWidth() * 0.5;
        if (to.x * to.x + to.z * to.z > reach * reach) return;
        if (Math.hypot(to.x, to.z) > 0.5 && Math.abs(Mth.wrapDegrees(yawTo(owner) - strikeYaw)) > 75.0) return;
        AABB box = owner.getBoundingBox();
        if (box.minY > getY() + 2.6 || box.maxY < getY() - 0.3 || !hasLineOfSight(owner)) return;
        float before = owner.getHealth() + owner.getAbsorptionAmount();
        defended = 0;
        float damage = strike.damage() + KendoPassives.wazaDamage(this);
        // defended is reset first; onAttackDefended fills it in during this call.
        boolean hurt = AbilityHurtSound.muted(() -> owner.hurtServer(level, damageSources().mobAttack(this), damage));
        if (mode != Mode.STRIKE) return;
        if (defended == 1) {
            sound(level, BleachSounds.COMBAT_PARRY.get(), 0.55f, 0.72f);
            return;
        }
        // A real hit clears her pressure, plays the slice and applies a 6-tick hitstun.
        if (hurt && owner.isAlive() && owner.getHealth() + owner.getAbsorptionAmount() < before) {
            pressure.clear();
            level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), BleachSounds.SLICE.get(),
                    SoundSource.HOSTILE, 0.9f, 0.9f + random.nextFloat() * 0.2f);
            CombatControlService.apply(this, owner, CombatControlRequest.hitstun(6)
                    .lockMovement(true).lockAbilities(true).evasiveAllowed(true).source("yume_cut").build());
            KendoPassives.wazaHit(this, owner, KendoPassives.contact(this, owner));
            if (AirHoldService.isHeld(owner)) {
                double yaw = Math.toRadians(strikeYaw);
                // The owner is pushed along the strike yaw; an air finisher is flagged as such.
                AirHoldService.onMeleeHit(this, owner, new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw)),
                        plan == YumeCombatPlanner.Plan.AIR_FINISH);
            }
        }
    }

    // -- Guard — the shared blocking channel ----------------------------------------

    private void beginGuard(long now, boolean block) {
        stationary();
        mode = Mode.GUARD;
        modeStart = now;
        if (!WeaponGuardService.startGuard(this)) {
            mode = Mode.NEUTRAL;
            return;
        }
        if (block) WeaponGuardService.consumeParryWindow(this);
    }

    @Override
    public boolean guardsAllowed() {
        // The guard service may keep her guard only while she fights in GUARD mode, alive,
        // undefeated and unfrozen.
        return mode == Mode.GUARD && phase == Phase.FIGHTING && isAlive() && !defeated && !isNoAi();
    }

    @Override
    public void onGuardStarted() {
        // The guard lasts 12 to 22 ticks, since nextInt(11) gives 0 to 10.
        long now = level().getGameTime();
        lastGuard = now;
        guardUntil = now + 12 + random.nextInt(11);
        counterReady = false;
        play(ACTION_GUARD, "katana_block_idle", 60, 1.0f, true);
    }

    @Override
    public void onGuardHit(boolean parried) {
        if (!isAlive()) return;
        long now = level().getGameTime();
        ownerContactTicks = YumeKendoPlanner.learnContact(ownerContactTicks, now - ownerSwingStart);
        if (parried) {
            counterReady = true;
            guardUntil = Math.min(guardUntil, now + 5);
        } else if (level() instanceof ServerLevel sl) {
            sl.playSound(null, getX(), getY(), getZ(), BleachSounds.COMBAT_PARRY.get(),
                    SoundSource.HOSTILE, 0.5f, 0.7f);
        }
        play(ACTION_GUARD, parried ? "katana_parry" : "katana_block_hit", parried ? 5 : 3, 1.0f, false);
    }

    @Override
    public void onGuardStopped() {
        if (defeated) return;
        if (actionKind() == ACTION_GUARD) play(ACTION_NONE, "", 0, 1.0f, false);
        if (mode != Mode.GUARD) return;
        mode = Mode.NEUTRAL;
        ServerPlayer owner = owner();
        if (counterReady && owner != null && phase == Phase.FIGHTING
                && !isNoAi() && !controlled()) {
            counterReady = false;
            beginTell(level().getGameTime(), YumeCombatPlanner.Plan.COUNTER, owner);
        }
    }

    @Override
    public void onAttackDefended(boolean parried) {
        defended = parried ? 2 : 1;
        if (parried) beginStagger(level().getGameTime(), true);
    }

    @Override
    public void yieldToBreakout() {
        if (mode == Mode.TELL || mode == Mode.STRIKE || mode == Mode.KENDO
                || mode == Mode.AIR || mode == Mode.SPECIAL) cancelCombat();
    }

    /**
     * Drops everything and loops the stagger clip; the STAGGER case clears it after 16 ticks. Her
     * next attack waits at least 26 ticks after a parry, 20 otherwise.
     */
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
        play(ACTION_CLIP, "yume_staggered", 72000, 1.0f, true);
        nextAttack = Math.max(nextAttack, now + 16 + (parried ? 10 : 4));
    }

    /** Drop whatever she's doing (a different control layer owns her now). */
    private void cancelCombat() {
        if (mode == Mode.GUARD || WeaponGuardService.isGuarding(this)) {
            mode = Mode.NEUTRAL;
            WeaponGuardService.stopGuard(this);
        }
        if (kendoLive || mode == Mode.KENDO || mode == Mode.AIR || AirHoldService.inCombo(this)) {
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

    /** Whether any combat control holds her this tick. */
    private boolean controlled() {
        // Any movement lock, hard control, stagger or hitstun counts.
        return CombatControlService.isMovementLocked(this)
                || CombatControlService.isHardCc(this)
                || CombatControlService.isControlled(this, CombatControlType.STAGGER)
                || CombatControlService.isControlled(this, CombatControlType.HITSTUN);
    }

    @Override
    public boolean rejectControl(CombatControlRequest request) {
        if (defeated) return true;
        if ("kido_byakurai".equals(request.getSource())
                && special == YumeCombatPlanner.Special.BYAKURAI) return true;
        boolean stun = request.getType() == CombatControlType.HITSTUN
                || request.getType() == CombatControlType.STAGGER;
        return YumeKendoPlanner.armorRejects(hyperArmored(), stun, "combat_parried".equals(request.getSource()));
    }

    @Override public boolean rejectsCombatControl() { return defeated; }

    // -- Survivability ----------------------------------------------------------------

    @Override public boolean rejectsCombatKnockback() { return defeated || hyperArmored(); }
    /**
     * Knockback is skipped while defeated or hyper-armoured.
     */
    @Override public void knockback(double strength, double x, double z, DamageSource source, float damage, boolean blocked) {
        if (!rejectsCombatKnockback()) super.knockback(strength, x, z, source, damage, blocked);
    }

    /** While she fights, only her owner (or any player before one is bound) can hurt her. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Invulnerability-bypassing damage keeps vanilla handling. Otherwise she can only be hurt
        // while fighting, unfrozen and undefeated, and only by her bound owner, or by any player
        // while unbound.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.isInvulnerableTo(level, source);
        if (defeated || isNoAi() || phase != Phase.FIGHTING) return true;
        Entity attacker = source.getEntity();
        if (ownerId == null ? attacker instanceof Player
                : (attacker != null && ownerId.equals(attacker.getUUID()))) return super.isInvulnerableTo(level, source);
        return true;
    }

    /**
     * A waiting, unbound Yume takes the first valid player hit as a challenge instead of damage.
     * A possibly lethal blow is applied with widened invulnerability and, if refused as lethal,
     * becomes her defeat.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The challenge hit binds the player, starts the fight and deals no damage.
        if (ownerId == null && phase == Phase.WAITING && !isNoAi()
                && source.getEntity() instanceof ServerPlayer p && validOwner(p)) {
            bindOwner(p);
            fight();
            return false;
        }
        float before = getHealth();
        int savedInvulnerable = invulnerableTime;
        float savedLastHurt = lastHurt;
        // Only a blow that may be lethal, arriving in the later half of her invulnerability
        // window, and not bypassing cooldown or invulnerability, takes the quiet path.
        boolean quiet = YumeCombatPlanner.mayBeLethal(amount, before + getAbsorptionAmount())
                && invulnerableTime <= 10
                && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (quiet) {
            // With invulnerableTime above 10, vanilla applies only the amount beyond lastHurt and
            // skips the hurt event and knockback. lastHurt 0 lets the whole amount through that
            // way.
            invulnerableTime = 20;
            lastHurt = 0f;
        }
        lethalRefused = false;
        // Vanilla damage runs through actuallyHurt and setHealth, where a lethal value may be
        // refused.
        boolean hurt = super.hurtServer(level, source, amount);
        // A refused lethal blow clears hurt timers, becomes her defeat and reports no damage.
        if (lethalRefused) {
            lethalRefused = false;
            hurtTime = 0;
            hurtDuration = 0;
            beginDefeat(level, source);
            return false;
        }
        boolean landed = hurt && getHealth() < before;
        if (quiet && landed) {
            // The widened window suppressed the usual hurt feedback; replay it.
            hurtDuration = 10;
            hurtTime = hurtDuration;
            level.broadcastDamageEvent(this, source);
            if (!source.is(DamageTypeTags.NO_IMPACT)) markHurt();
            if (!source.is(DamageTypeTags.NO_KNOCKBACK)) {
                dealDefaultKnockback(source, before - getHealth(), false);
            }
        } else if (quiet) {
            // Nothing landed, so the invulnerability window is put back as it was.
            invulnerableTime = savedInvulnerable;
            lastHurt = savedLastHurt;
        }
        // Fighting reactions run only for damage that actually lowered her health.
        if (landed && isAlive() && phase == Phase.FIGHTING) onOwnerHit(level, source);
        return hurt;
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float damage) {
        // Lethal refusal is armed only for non-bypassing damage, and the finally clause disarms it
        // even if damage throws.
        refusingLethal = !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        try { super.actuallyHurt(level, source, damage); } finally { refusingLethal = false; }
    }

    /**
     * While refusingLethal is armed on the server, a health value the planner calls lethal is not
     * applied but flagged for hurtServer to turn into defeat.
     */
    @Override
    public void setHealth(float health) {
        // During damage, a lethal value is refused and flagged for defeat instead.
        if (refusingLethal && !level().isClientSide()
                && YumeCombatPlanner.refusesLethal(health, false)) {
            lethalRefused = true;
            return;
        }
        super.setHealth(health);
    }

    /** No hurt feedback once she's been defeated. */
    @Override
    public void handleDamageEvent(DamageSource source) {
        // Checked through the synced phase, since this runs on the client.
        if (syncedPhase() == Phase.DEFEATED) return;
        super.handleDamageEvent(source);
    }

    /**
     * Death from anything but an invulnerability-bypassing source becomes her defeat instead.
     */
    @Override
    public void die(DamageSource source) {
        // A non-bypassing death while undefeated is turned into defeat at 1 health.
        // super.setHealth skips the lethal interception. Bypassing damage, or death once already
        // defeated, dies normally.
        if (!level().isClientSide() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !defeated && level() instanceof ServerLevel defeatLevel) {
            super.setHealth(1.0F);
            beginDefeat(defeatLevel, source);
            return;
        }
        super.die(source);
    }

    /**
     * Hits from the owner refine the learned contact time. If the planner says the hit stuns her,
     * she puts an 8-tick, armour-bypassing hitstun on herself. A run of hits arms a breakaway.
     */
    private void onOwnerHit(ServerLevel level, DamageSource source) {
        long now = level.getGameTime();
        level.playSound(null, getX(), getY(), getZ(), BleachSounds.SLICE.get(), SoundSource.HOSTILE, 0.55f, 1.15f);
        if (source.getEntity() != null && isOwner(source.getEntity())) {
            ownerContactTicks = YumeKendoPlanner.learnContact(ownerContactTicks, now - ownerSwingStart);
        }
        if (YumeKendoPlanner.hitStuns(true, WeaponGuardService.isGuarding(this),
                KendoCaster.suriageActive(this), defeated, hyperArmored())) {
            kendoLive = false;
            CombatControlService.apply(this, this, CombatControlRequest.hitstun(8)
                    .lockMovement(true).lockAbilities(true).zeroMotion(true)
                    .evasiveAllowed(false).bypassArmor(true).source("yume_hit").build());
        }
        // A run of hits makes her break away on her next recovery.
        if (pressure.hit(now)) breakawayPending = true;
    }

    /**
     * defeated is set before cancelCombat so later checks see it. Her phase syncs as DEFEATED,
     * health is kept at least 1, waza and any sent pressure effect end, and the defeat clip loops.
     * She faces the player who landed the blow, or her owner, and slides away from them before
     * throwing her blade.
     */
    private void beginDefeat(ServerLevel level, DamageSource source) {
        if (defeated) return;
        WeaponGuardService.stopGuard(this);
        defeated = true;
        defeatedAt = level.getGameTime();
        cancelCombat();
        mode = Mode.NEUTRAL;
        setPhase(Phase.DEFEATED);
        setSprinting(false);
        stationary();
        setHealth(Math.max(1f, getHealth()));
        KendoPassives.endWaza(this, false);
        if (pressureIntroSent || pressurePhaseSent) SpiritualPressureEffectService.clear(owner());
        play(ACTION_CLIP, "yume_defeat", 72000, 1.0f, true);
        level.playSound(null, getX(), getY(), getZ(), BleachSounds.SLICE.get(), SoundSource.HOSTILE, 1.0f, 0.80f);
        Entity by = source.getEntity() instanceof ServerPlayer p ? p : owner();
        if (by instanceof LivingEntity living) {
            face(living);
        }
        // With no one to face she slides backward from her own look.
        Vec3 away = horizontal(by == null ? horizontal(getLookAngle(), getYRot()).scale(-1.0)
                : position().subtract(by.position()), getYRot() + 180.0f);
        knockDirection = away;
        knockTravelled = 0.0;
        level.playSound(null, getX(), getY(), getZ(), BleachSounds.COMBAT_PARRY.get(),
                SoundSource.HOSTILE, 1.0f, 0.55f);
        loseBlade(level, away);
    }

    /**
     * Eases a 2-block slide over ten ticks with ordinary collision, clearing fall distance every
     * tick. With eased = 1 - (1-t)², the first tick (t = 0.1) moves 0.38 and t = 0.5 reaches 1.5
     * travelled. It stops at t = 1.
     */
    private void tickKnockback(long now) {
        fallDistance = 0f;
        if (knockDirection == null) return;
        // Eased two-block slide over ten ticks, moved with ordinary collision.
        double t = Math.min(1.0, (now - defeatedAt + 1) / 10.0);
        double eased = 1.0 - (1.0 - t) * (1.0 - t);
        double step = 2.0 * eased - knockTravelled;
        knockTravelled += step;
        if (step > 1.0E-4) move(MoverType.SELF, knockDirection.scale(step));
        if (t >= 1.0) knockDirection = null;
    }

    /** Empties her hand and throws the blade prop to land beside her. */
    private void loseBlade(ServerLevel level, Vec3 away) {
        setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        discardProps();
        double raw = Math.toRadians(getYRot());
        Vec3 look = new Vec3(-Math.sin(raw), 0.0, Math.cos(raw));
        Vec3 right = new Vec3(-Math.cos(raw), 0.0, -Math.sin(raw));
        Vec3 hand = position().add(right.scale(0.38)).add(look.scale(0.30)).add(0, 1.15, 0);
        Vec3 wanted = position().add(rotate(away, 52.0).scale(3.6));
        Vec3 ground = groundAt(level, wanted);
        YumeBladeEntity prop = BleachEntities.YUME_BLADE.get().create(level, EntitySpawnReason.TRIGGERED);
        if (prop == null) return;
        prop.launch(this, hand, ground, 16, 1.9);
        if (level.addFreshEntity(prop)) blade = prop;
    }

    /**
     * Searches the column under the wanted spot at heights 0, -1, 1, -2, 2, -3, 3, -4 from her
     * feet. It wants a loaded, sturdy-topped block with an empty block above, and returns the top
     * of that block's collision shape. Otherwise it uses her own height.
     */
    private Vec3 groundAt(ServerLevel level, Vec3 wanted) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int base = Mth.floor(getY());
        for (int dy : new int[] {0, -1, 1, -2, 2, -3, 3, -4}) {
            at.set(Mth.floor(wanted.x), base + dy - 1, Mth.floor(wanted.z));
            if (!level.hasChunkAt(at)) continue;
            BlockState below = level.getBlockState(at);
            VoxelShape shape = below.getCollisionShape(level, at);
            if (shape.isEmpty() || !below.isFaceSturdy(level, at, Direction.UP)) continue;
            BlockPos above = at.above();
            if (level.getBlockState(above).getCollisionShape(level, above).isEmpty()) {
                return new Vec3(wanted.x, at.getY() + shape.max(Direction.Axis.Y), wanted.z);
            }
        }
        return new Vec3(wanted.x, getY(), wanted.z);
    }

    /**
     * She makes no hurt, death or ambient sounds; hits play their own sounds.
     */
    @Override protected @Nullable SoundEvent getHurtSound(DamageSource source) { return null; }
    @Override protected @Nullable SoundEvent getDeathSound() { return null; }
    @Override protected @Nullable SoundEvent getAmbientSound() { return null; }

    // -- No loot, no XP, persistence ------------------------------------------------

    protected boolean shouldDropLoot(ServerLevel level) { return false; }
    public boolean shouldDropExperience() { return false; }
    /**
     * Only placed entities are saved with the level.
     */
    @Override public boolean shouldBeSaved() { return placed && super.shouldBeSaved(); }
    /**
     * Never despawns by distance.
     */
    @Override public boolean removeWhenFarAway(double distanceSqr) { return false; }
    @Override public boolean requiresCustomPersistence() { return true; }
    /**
     * She never keeps a player from sleeping.
     */
    public boolean isPreventingPlayerRest(ServerLevel level, Player player) {
        return false;
    }

    /** Her target is exclusively her bound owner. */
    @Override public boolean canAttack(LivingEntity target) {
        // Only her bound owner, while valid, may be targeted.
        return target instanceof ServerPlayer p && p.getUUID().equals(ownerId)
                && validOwner(p) && super.canAttack(target);
    }

    /** She only collides with her bound owner. */
    @Override public void push(Entity entity) {
        // Collisions push only her owner; other entities pass through.
        if (isOwner(entity)) {
            super.push(entity);
        }
    }
    @Override protected void doPush(Entity entity) {
        if (isOwner(entity)) {
            super.doPush(entity);
        }
    }

    /**
     * Server-side cleanup stops her guard, frees an owner hold, interrupts moves and closes the
     * boss bar and blade. A placed Yume is forgotten only when the removal destroys her and the
     * level still maps her UUID to this instance.
     */
    public void remove(RemovalReason reason) {
        if (!level().isClientSide()) {
            WeaponGuardService.stopGuard(this);
            if (kendoLive || AirHoldService.inCombo(this)) releaseOwnerHold();
            kendoLive = false;
            KendoCaster.interrupt(this);
            AirHoldService.endCombo(this);
            bossBar.close();
            discardProps();
            // A placed Yume destroyed for good is dropped from the placement registry.
            if (placed && reason.shouldDestroy() && level() instanceof ServerLevel live
                    && live.getEntity(getUUID()) == this) {
                PlacedNpcs.get(live).forget(getUUID());
            }
        }
        super.remove(reason);
    }

    /**
     * Rotates around the Y axis and drops any height: (1, 0, 0) turned 90° becomes (0, 0, 1).
     */
    private static Vec3 rotate(Vec3 vector, double degrees) {
        double r = Math.toRadians(degrees);
        double c = Math.cos(r);
        double s = Math.sin(r);
        return new Vec3(vector.x * c - vector.z * s, 0.0, vector.x * s + vector.z * c);
    }

    @Override
    protected void tickHeadTurn(float yBodyRotT) {
        yBodyRot = getYRot();
    }

    // -- Presentation -------------------------------------------------------------

    /** Face the owner and point the blade. */
    private void startPoint() {
        // Combat is cancelled, she faces the owner level-headed, and the pointing clip loops;
        // pointStart paces the cues in presentation.
        ServerPlayer owner = owner();
        cancelCombat();
        setPhase(Phase.POINTING);
        stationary();
        if (owner != null) face(owner);
        setXRot(0f);
        pointStart = level().getGameTime();
        play(ACTION_CLIP, "yume_point_blade", 72000, 1.0f, true);
    }

    /** Blink to the arrival spot, facing the owner, with a flash-step streak from behind her. */
    private void land(ServerLevel level, Vec3 destination) {
        // The arrival streak starts 7 blocks behind the destination along the line from the owner.
        // She faces the owner and stays hidden until four ticks after landing.
        pendingArrival = null;
        ServerPlayer owner = owner();
        Vec3 line = owner == null ? horizontal(getLookAngle(), getYRot()).scale(-1.0)
                : horizontal(destination.subtract(owner.position()), owner.getYRot() + 180.0f);
        Vec3 from = destination.add(line.scale(7.0));
        float yaw = owner == null ? getYRot() : yawFrom(destination, owner.position());
        teleportTo(level, destination.x, destination.y, destination.z, Set.of(), yaw, 0f, false);
        setFacing(yaw);
        long now = level.getGameTime();
        entityData.set(HIDDEN_UNTIL, now + 3 + 1);
        FlashstepBlitzPayload.send(this, from, destination, 4, false);
        level.playSound(null, getX(), getY(), getZ(), BleachSounds.FLASHSTEP.get(), SoundSource.HOSTILE, 1f, 1f);
    }

    private boolean shunpo(ServerLevel level, Vec3 wanted, ServerPlayer owner) {
        // Uses a 70-tick cooldown.
        return shunpo(level, wanted, owner, 70);
    }

    /** Blinks near {@code wanted}, facing the owner. Returns whether she actually blinked. */
    private boolean shunpo(ServerLevel level, Vec3 wanted, ServerPlayer owner, int cooldown) {
        // Returns false without side effects when no spot stands or the teleport fails. On success
        // she faces the owner and is hidden for 3 ticks. A positive cooldown sets the next allowed
        // shunpo.
        Vec3 to = standable(level, wanted);
        if (to == null) return false;
        Vec3 from = position();
        float yaw = yawFrom(to, owner.position());
        if (!teleportTo(level, to.x, to.y, to.z, Set.of(), yaw, getXRot(), false)) return false;
        setFacing(yaw);
        getNavigation().stop();
        long now = level.getGameTime();
        entityData.set(HIDDEN_UNTIL, now + 3);
        if (cooldown > 0) nextShunpo = now + cooldown;
        FlashstepBlitzPayload.send(this, from, to, 4, false);
        level.playSound(null, from.x, from.y, from.z, BleachSounds.FLASHSTEP.get(), SoundSource.HOSTILE, 0.8f, 1f);
        return true;
    }

    private @Nullable Vec3 standable(ServerLevel level, Vec3 wanted) {
        // Probes heights 0, +1, -1, +2, -2, +3, -3 around the floor of the wanted Y. A spot needs
        // to be inside the world border, in a loaded chunk and free, with something solid within
        // 0.25 below. Results sit on whole-block heights.
        for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3}) {
            Vec3 at = new Vec3(wanted.x, Math.floor(wanted.y) + dy, wanted.z);
            AABB box = getDimensions(getPose()).makeBoundingBox(at);
            if (!level.getWorldBorder().isWithinBounds(box) || !level.hasChunkAt(BlockPos.containing(at))) continue;
            if (!level.noCollision(this, box)) continue;
            // Needs a floor just below.
            if (!level.noCollision(this, box.move(0.0, -0.25, 0.0))) return at;
        }
        return null;
    }

    /** Blade glint cue; currently does nothing. */
    private void glint(ServerLevel level) {}

    private void sound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        // Plays at her position in the hostile category for everyone nearby.
        level.playSound(null, getX(), getY(), getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    // -- Orientation & targeting ------------------------------------------------

    private void stationary() {
        // Stops pathing and movement input and zeroes horizontal motion, keeping vertical motion
        // so she still falls.
        getNavigation().stop();
        getMoveControl().setWait();
        setSprinting(false);
        setSpeed(0f);
        setZza(0f);
        setXxa(0f);
        setDeltaMovement(0, getDeltaMovement().y, 0);
    }

    /**
     * Snaps straight to the target, unlike turnToward.
     */
    private void face(LivingEntity target) { setFacing(yawTo(target)); }

    private void setFacing(float yaw) {
        // Body and head are set with the yaw so nothing lags.
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    private void turnToward(LivingEntity target, float maxStep) {
        // Turns at most maxStep degrees this tick toward the target.
        setFacing(Mth.approachDegrees(getYRot(), yawTo(target), maxStep));
    }

    private boolean facing(LivingEntity target, double halfAngle) {
        // True when the target lies within halfAngle degrees either side of her yaw.
        return Math.abs(Mth.wrapDegrees(yawTo(target) - getYRot())) <= halfAngle;
    }

    private float yawTo(Entity target) { return yawFrom(position(), target.position()); }

    private static float yawFrom(Vec3 from, Vec3 to) {
        // Minecraft yaw: a target due +Z gives atan2(1, 0) = 90° - 90° = 0; due +X gives -90°.
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * 180.0 / Math.PI - 90.0);
    }

    private double horizontalDistance(Entity target) {
        // Flat distance, ignoring height difference.
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static Vec3 horizontal(Vec3 vector, float fallbackYaw) {
        // A near-zero flat vector falls back to the unit direction of the given yaw.
        Vec3 flat = new Vec3(vector.x, 0.0, vector.z);
        if (flat.lengthSqr() > 1.0E-6) return flat.normalize();
        double yaw = Math.toRadians(fallbackYaw);
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    /** Whether she is pressed (low on health). */
    private boolean pressed() { return YumeCombatPlanner.pressed(getHealth(), getMaxHealth()); }

    /** A player who may challenge her: a valid owner who isn't in creative. */
    private boolean challengeable(ServerPlayer player) {
        // Creative players can't be challengers.
        return validOwner(player) && !player.isCreative();
    }

    /** Whoever she is bound to, if that player still stands in her world. */
    private @Nullable ServerPlayer owner() {
        // Resolved through the server player list on each call; a player in another level or not
        // valid counts as absent.
        if (ownerId != null && level() instanceof ServerLevel sl) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(ownerId);
            return p != null && p.level() == level() && validOwner(p) ? p : null;
        }
        return null;
    }

    private boolean validOwner(ServerPlayer player) {
        // Null, dead, removed and spectating players are rejected.
        return player != null && player.isAlive() && !player.isRemoved() && !player.isSpectator();
    }

    private boolean isOwner(Entity entity) {
        // Compares UUIDs, so it matches the bound player even through a different entity instance.
        return entity != null && ownerId != null && ownerId.equals(entity.getUUID());
    }

    /** Drives the owner's boss bar: shown while she fights and briefly after her defeat. */
    private void tickBossBar(long now) {
        // Unlike owner(), the bar looks the player up without checking level or validity. It shows
        // while fighting and for 40 ticks after defeat. The mob's current target is passed only
        // when it is her owner.
        ServerPlayer owner = ownerId != null && level() instanceof ServerLevel sl ? sl.getServer().getPlayerList().getPlayer(ownerId) : null;
        boolean show = phase == Phase.FIGHTING
                || phase == Phase.DEFEATED && now - defeatedAt < BOSS_BAR_DEFEAT_TICKS;
        ServerPlayer target = getTarget() instanceof ServerPlayer tp && isOwner(tp) ? tp : null;
        bossBar.tick(this, show, defeated, owner, target);
    }
}
