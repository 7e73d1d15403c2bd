package net.mcreator.bleachcraft.story.npc.human;

import java.util.Objects;

import net.mcreator.bleachcraft.ability.NpcZanpakutoCaster;
import net.mcreator.bleachcraft.ability.arrancar.NpcArrancarCaster;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincyCaster;
import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlProtection;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.guard.ScriptedGuardUser;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.entity.HumanoidRigEntity;
import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.FactionStanding;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.story.npc.NpcVisibility;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.StoryNpcRules;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Scripted humanoid story NPC. Behaviour comes from a {@link HumanNpcBrain} chosen by the
 *  NPC's profile (or a boss brain); action, flash, draw and form state is synced for the renderer. */
public final class HumanNpcEntity extends Monster implements StoryNpc, HumanoidRigEntity,
        KendoCaster.Npc, ScriptedGuardUser, TacticalCombatant, CombatControlProtection,
        CombatActionImmunity {
    public static final int ACTION_NONE = 0;
    public static final int ACTION_CLIP = 1;
    public static final int ACTION_MELEE = 2;
    public static final int ACTION_GUARD = 3;

    private static final EntityDataAccessor<String> NPC_ID =
            SynchedEntityData.defineId(HumanNpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> ACTION_KIND =
            SynchedEntityData.defineId(HumanNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> ACTION_NAME =
            SynchedEntityData.defineId(HumanNpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Long> ACTION_START =
            SynchedEntityData.defineId(HumanNpcEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> ACTION_TICKS =
            SynchedEntityData.defineId(HumanNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> ACTION_LOOP =
            SynchedEntityData.defineId(HumanNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> ACTION_SEQUENCE =
            SynchedEntityData.defineId(HumanNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> HIDDEN_UNTIL =
            SynchedEntityData.defineId(HumanNpcEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> DRAWN =
            SynchedEntityData.defineId(HumanNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Long> SEED =
            SynchedEntityData.defineId(HumanNpcEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<String> RESURRECCION =
            SynchedEntityData.defineId(HumanNpcEntity.class, EntityDataSerializers.STRING);
    static final int FLASH_HIDDEN_TICKS = 3;

    private RaceNpcGenerator.@Nullable Identity identity;
    private String identityFor = "";
    private long identitySeed;
    /** Archetype cached per npc id. */
    private @Nullable RaceNpcArchetype cachedArchetype;
    private @Nullable String archetypeFor;
    private @Nullable StoryNpcDefinition cachedDefinition;
    private @Nullable String definitionFor;

    private @Nullable java.util.UUID leaderId;
    private @Nullable HumanNpcEntity leaderRef;
    /** gameTime of the next leader lookup by UUID. */
    private long leaderLookupAt;
    /** Follower list, kept on the leader. */
    private final java.util.List<HumanNpcEntity> followers = new java.util.ArrayList<>();
    /** Whether the last leader link ended because the leader fell. */
    boolean leaderFell;

    private @Nullable HumanNpcBrain brain;
    private String brainFor = "";
    private boolean placed;
    private @Nullable Vec3 home;
    private @Nullable java.util.UUID placedOwner;
    private @Nullable java.util.UUID targetId;
    /** Duel foe, if any; overrides every other hostility rule. */
    private @Nullable java.util.UUID duelFoe;
    /** Attacker UUID -> gameTime of its last hit. */
    private final java.util.Map<java.util.UUID, Long> grudges = new java.util.HashMap<>();

    boolean guarding;
    boolean kendoLive;
    int alliesCalled;
    /** Debug tally of events, shown by describe(). */
    private final java.util.Map<String, Integer> tally = new java.util.HashMap<>();

    /** Facing held by a kendo move until this gameTime. */
    long facingHoldUntil;
    float facingHoldYaw;

    public HumanNpcEntity(EntityType<? extends HumanNpcEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setCanPickUpLoot(false);
        this.setPersistenceRequired();
        this.lookControl = new LookControl(this) {
            // Keep the pitch while the brain holds it.
            protected boolean resetXRotOnTick() {
                return brain == null || !brain.holdsPitch();
            }
        };
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(NPC_ID, "");
        data.define(ACTION_KIND, ACTION_NONE);
        data.define(ACTION_NAME, "");
        data.define(ACTION_START, 0L);
        data.define(ACTION_TICKS, 0);
        data.define(ACTION_LOOP, false);
        data.define(ACTION_SEQUENCE, 0);
        data.define(HIDDEN_UNTIL, 0L);
        data.define(DRAWN, false);
        data.define(SEED, 0L);
        data.define(RESURRECCION, "");
        data.define(SCHRIFT_FORM, "");
        data.define(LOOK_OVERRIDE, "");
    }

    protected void registerGoals() {
        // Brains drive everything else; only floating stays a goal.
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    /** Sets the npc id and applies its profile: health, speed, knockback resistance, scale
     *  and (server side) the main-hand weapon. Also used when loading from save. */
    public void setup(String npcId) {
        this.entityData.set(NPC_ID, npcId == null ? "" : npcId);
        // profile() and archetype() read NPC_ID, so the id must be set before anything else in
        // this method.
        PocNpcs.Profile profile = profile();
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.setBaseValue(profile.health());
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.setBaseValue(profile.speed());
        RaceNpcArchetype arc = archetype();
        // Kits set their own knockback resistance, generated Shinigami use squad tuning,
        // everyone else keeps 0.2.
        ShinigamiKit kendo = arc == null ? null : arc.kit();
        AttributeInstance kb = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null) kb.setBaseValue(kendo != null ? kendo.knockbackResistance()
                : arc != null && arc.shinigami() ? ShinigamiSquadPlanner.tuning(arc).knockbackResistance() : 0.2);
        // Archetype scale, 1.0 otherwise.
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        if (scale != null) scale.setBaseValue(arc != null ? arc.scale() : 1.0);
        // Health is filled to the new maximum. readAdditionalSaveData restores the saved value
        // afterwards.
        setHealth(getMaxHealth());
        // The main-hand item is set only on the server; it reaches clients through the normal
        // equipment sync. Drop chance 0 keeps the weapon from dropping.
        if (!level().isClientSide()) {
            setItemSlot(EquipmentSlot.MAINHAND, weapon());
            setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        }
    }

    // ---- observability ----

    /** One-line debug summary: id, name, brain state, target, health, drawn and tally. */
    public String describe() {
        var target = target();
        var ident = identity();
        return npcId() + (ident == null ? "" : " \"" + ident.displayName() + "\"") + " " + brain().state()
                + " target=" + (target == null ? "-" : target.getType().toShortString())
                + " hp=" + Math.round(getHealth()) + "/" + Math.round(getMaxHealth())
                + " drawn=" + drawn()
                + " " + tally
                + (brain() instanceof ShinigamiDuelBrain dbrain && !dbrain.describeTemper().isEmpty()
                        ? " " + dbrain.describeTemper() : "");
    }

    /** Sets up a generated NPC from an archetype and seed. */
    public void setupGenerated(RaceNpcArchetype archetype, long seed) {
        this.entityData.set(SEED, seed);
        setup(archetype.id());
    }

    public String npcId() {
        return this.entityData.get(NPC_ID);
    }

    public long seed() {
        return this.entityData.get(SEED);
    }

    public @Nullable RaceNpcArchetype archetype() {
        String id = npcId();
        if (!id.equals(archetypeFor)) {
            cachedArchetype = RaceNpcArchetype.byId(id);
            archetypeFor = id;
        }
        return cachedArchetype;
    }

    public boolean generated() {
        return archetype() != null;
    }

    /** Generated identity of archetype NPCs, cached per (id, seed); null for authored NPCs. */
    public RaceNpcGenerator.@Nullable Identity identity() {
        String id = npcId();
        long seed = seed();
        // The cache is rebuilt whenever the id or the seed changes. setupGenerated sets the seed
        // before the id, so both are current by the time setup() reads them.
        if (identity == null || !identityFor.equals(id) || identitySeed != seed) {
            RaceNpcArchetype arc = RaceNpcArchetype.byId(id);
            identity = arc == null ? null : RaceNpcGenerator.generate(arc, seed);
            identityFor = id;
            identitySeed = seed;
        }
        return identity;
    }

    public PocNpcs.Profile profile() {
        RaceNpcArchetype arc = archetype();
        // Kits supply brain and stats themselves, ahead of the archetype.
        ShinigamiKit kendo = arc == null ? null : arc.kit();
        // A kit always uses the SHINIGAMI_DUEL brain, whatever else the archetype says. brain()
        // relies on this for its non-null requireNonNull(archetype()).
        if (kendo != null) return new PocNpcs.Profile(arc.id(), PocNpcs.Brain.SHINIGAMI_DUEL, "",
                kendo.health(), kendo.speed());
        if (arc != null && arc.shinigami()) {
            ShinigamiSquadPlanner.Tuning tune = ShinigamiSquadPlanner.tuning(arc);
            return new PocNpcs.Profile(arc.id(), PocNpcs.Brain.SHINIGAMI_SQUAD, "",
                    tune.health(), tune.speed());
        }
        if (arc != null) return new PocNpcs.Profile(arc.id(), PocNpcs.Brain.PLUS, "",
                20.0, arc == RaceNpcArchetype.PLUS_CHILD ? 0.2 : 0.18);
        return PocNpcs.profileOrPassive(npcId());
    }

    /** Main-hand item: a kit's Quincy weapon, a Quincy bow for bow looks, a named kit's weapon,
     *  else a fixed katana from the identity (or from the UUID without one). Empty when the
     *  generated identity has no katana. */
    public ItemStack weapon() {
        ItemStack kit = quincyWeapon();
        if (kit != null) return kit;
        // definition() may already resolve to a boss or generated definition here, so the bow look
        // follows whichever definition wins.
        if (definition().look().weapon() == net.mcreator.bleachcraft.story.maiden.Maiden.Look.Weapon.QUINCY_BOW)
            return new ItemStack(net.mcreator.bleachcraft.registry.BleachItems.BOW_SPIRIT_DEFAULT.get());
        RaceNpcArchetype arc = archetype();
        ShinigamiKit answer = arc == null ? null : arc.kit();
        if (answer != null && answer.named() != null)
            return answer.named().weapon().get();
        RaceNpcGenerator.Identity known = identity();
        // A generated identity whose katana is null is unarmed on purpose. Only NPCs with no
        // identity fall back to a UUID-derived katana.
        if (known != null && known.katana() == null) return ItemStack.EMPTY;
        RaceNpcGenerator.Katana blade = known != null ? known.katana()
                : RaceNpcGenerator.katana(getUUID().getMostSignificantBits() ^ getUUID().getLeastSignificantBits());
        var sword = new ItemStack(net.mcreator.bleachcraft.registry.BleachItems.ZANPAKUTO_CUSTOM.get());
        net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData.initializeFixedKatana(sword,
                blade.guard(), blade.handle(), blade.guardRgb(), blade.handleRgb(), blade.bladeRgb());
        return sword;
    }

    /** Weapon of a kit with a Quincy part: the named weapon when set, else the item for its
     *  weapon mode. Null without a Quincy kit, or for the katana mode. */
    private @Nullable ItemStack quincyWeapon() {
        RaceNpcArchetype arc = archetype();
        ShinigamiKit kit = arc == null ? null : arc.kit();
        if (kit == null || kit.quincy() == null) return null;
        if (kit.named() != null) return kit.named().weapon().get();
        return switch (kit.quincy().weapon()) {
            case BOW -> new ItemStack(BleachItems.BOW_SPIRIT_DEFAULT.get());
            case LONGBOW -> new ItemStack(BleachItems.BOW_SPIRIT_LONGBOW.get());
            case SPIDERWEB_BOW -> new ItemStack(BleachItems.BOW_SPIRIT_SPIDERWEB.get());
            case CROSSBOW -> new ItemStack(BleachItems.BOW_SPIRIT_X_BOW.get());
            case SWORD -> new ItemStack(BleachItems.SPIRITSWORD_BAMBIETTA.get());
            // A KATANA-mode kit returns null here so weapon() goes on to the named or generated
            // katana.
            case KATANA -> null; // falls through to the katana in weapon()
        };
    }

    /** Boss definition first, then the generated identity's, then the authored one
     *  (KENJI when the id is unknown). */
    @Override
    public StoryNpcDefinition definition() {
        StoryNpcDefinition boss = bossDefinition();
        if (boss != null) return boss;
        RaceNpcGenerator.Identity ident = identity();
        if (ident != null) return ident.definition();
        String id = npcId();
        // An unknown id returns KENJI without caching it, so the lookup is repeated on each call
        // until the id resolves.
        if (cachedDefinition == null || !id.equals(definitionFor)) {
            StoryNpcDefinition def = StoryNpcs.byId(id);
            if (def == null) return PocNpcs.KENJI;
            cachedDefinition = def;
            definitionFor = id;
        }
        return cachedDefinition;
    }

    /** Generated NPCs show their generated name unless they have a custom name. */
    @Override public Component getName() {
        RaceNpcGenerator.Identity ident = identity();
        // A custom name always wins over the generated display name.
        return ident == null || hasCustomName() ? super.getName() : Component.literal(ident.displayName());
    }

    // ---- synced action channel ----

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

    /** True while hidden after a flash step. */
    public boolean hidden(double gameTime) {
        return gameTime < this.entityData.get(HIDDEN_UNTIL);
    }

    public boolean drawn() {
        return this.entityData.get(DRAWN);
    }

    // Schrift form token, pushed each server tick from NpcSchriftState.
    private static final EntityDataAccessor<String> SCHRIFT_FORM =
            SynchedEntityData.defineId(HumanNpcEntity.class, EntityDataSerializers.STRING);
    public String schriftForm() { return this.entityData.get(SCHRIFT_FORM); }
    private void setSchriftForm(String token) {
        String next = token == null ? "" : token;
        // Called every server tick from tick(), so this writes only on change to avoid resending
        // the same token.
        if (!schriftForm().equals(next)) this.entityData.set(SCHRIFT_FORM, next);
    }

    // ---- boss dress ----
    // The boss look is synced as an encoded NpcLook string.

    private static final net.minecraft.network.syncher.EntityDataAccessor<String> LOOK_OVERRIDE =
            net.minecraft.network.syncher.SynchedEntityData.defineId(HumanNpcEntity.class,
                    net.minecraft.network.syncher.EntityDataSerializers.STRING);
    private @Nullable HumanNpcBrain bossBrain;
    private String bossLookFor = "";
    private @Nullable StoryNpcDefinition bossDefinition;

    /** Makes this NPC a boss: given brain, look and owner (each only if non-null); home becomes
     *  the current position. */
    void becomeBoss(@org.jspecify.annotations.Nullable HumanNpcBrain brain,
            @org.jspecify.annotations.Nullable net.mcreator.bleachcraft.story.npc.NpcLook look,
            @org.jspecify.annotations.Nullable java.util.UUID owner) {
        if (brain != null) this.bossBrain = brain;
        if (look != null) this.entityData.set(LOOK_OVERRIDE, net.mcreator.bleachcraft.story.npc.NpcLookCodec.encode(look));
        if (owner != null) this.placedOwner = owner;
        // Home is the boss's spot at the time of the call, not where it was placed.
        this.home = position();
    }

    public boolean isBoss() { return bossBrain != null; }

    /** Base definition with kind BOSS and the boss look, rebuilt when the encoded look changes. */
    private @org.jspecify.annotations.Nullable StoryNpcDefinition bossDefinition() {
        String enc = this.entityData.get(LOOK_OVERRIDE);
        // An empty encoding means this is not a boss, and definition() falls through to the
        // identity or authored definition.
        if (enc.isEmpty()) return null;
        // The definition is rebuilt only when the synced look string changes, so clients pick up a
        // new look without a restart.
        if (bossDefinition == null || !enc.equals(bossLookFor)) {
            StoryNpcDefinition base = StoryNpcs.byId(npcId());
            if (base == null) base = PocNpcs.KENJI;
            bossDefinition = new StoryNpcDefinition(base.id(), base.nameKey(), base.titleKey(),
                    net.mcreator.bleachcraft.story.npc.NpcKind.BOSS, base.faction(), base.ownFactionLoyalty(),
                    net.mcreator.bleachcraft.story.npc.NpcLookCodec.decode(enc), base.body(), base.maiden());
            bossLookFor = enc;
        }
        return bossDefinition;
    }

    void play(int kind, String name, int ticks, boolean loop) {
        // Action state is written only on the server and reaches clients through synced data.
        if (level().isClientSide()) return;
        this.entityData.set(ACTION_KIND, kind);
        this.entityData.set(ACTION_NAME, name == null ? "" : name);
        this.entityData.set(ACTION_START, level().getGameTime());
        this.entityData.set(ACTION_TICKS, ticks);
        this.entityData.set(ACTION_LOOP, loop);
        // Incrementing the sequence every time lets the renderer restart a clip even when kind,
        // name and start match the previous action, for example the same clip replayed within one
        // tick.
        this.entityData.set(ACTION_SEQUENCE, actionSequence() + 1);
    }

    void stopAction() {
        // Skipped when nothing is playing, so no extra sequence bump or sync is sent.
        if (actionKind() != ACTION_NONE) play(ACTION_NONE, "", 0, false);
    }

    void setDrawn(boolean value) {
        // The write is skipped when the value is unchanged, to avoid marking synced data dirty
        // each tick.
        if (drawn() != value) this.entityData.set(DRAWN, value);
    }

    /** Synced resurreccion render state; "" = none. */
    public String resurreccion() {
        return this.entityData.get(RESURRECCION);
    }

    public void setResurreccion(String state) {
        String next = state == null ? "" : state;
        if (!resurreccion().equals(next)) this.entityData.set(RESURRECCION, next);
    }

    void hideFor(int ticks) {
        this.entityData.set(HIDDEN_UNTIL, level().getGameTime() + ticks);
    }

    // ---- brains ----

    HumanNpcBrain brain() {
        // A boss brain replaces the profile brain entirely. The profile brain is kept but not
        // ticked.
        if (bossBrain != null) return bossBrain;
        String id = npcId();
        // The brain is recreated when the id changes, so re-running setup with another id swaps
        // behaviour. State held in the old brain is lost.
        if (brain == null || !brainFor.equals(id)) {
            brainFor = id;
            brain = switch (profile().brain()) {
                case SHINIGAMI_PATROL -> new ShinigamiPatrolBrain(this);
                case QUINCY_HUNTER -> new QuincyHunterBrain(this);
                case PASSIVE -> new PassiveBrain(this);
                case SHINIGAMI_SQUAD -> new ShinigamiSquadBrain(this, ShinigamiSquadPlanner.tuning(archetype()));
                case PLUS -> new PlusBrain(this);
                case HAKUDA -> new HakudaBrain(this);
                case DUEL_YORUICHI -> new DuelBossBrain(this, DuelBossBrain.Kit.YORUICHI);
                case DUEL_CANDICE -> new DuelBossBrain(this, DuelBossBrain.Kit.CANDICE);
                case TRIAL_SPIRIT -> new SpiritTrialBrain(this);
                case SHINIGAMI_DUEL -> new ShinigamiDuelBrain(this, Objects.requireNonNull(archetype()).kit());
                case TRIAL_SHADOW -> new DuelBossBrain(this, DuelBossBrain.Kit.SHADOW);
            };
        }
        return brain;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Brains only tick while alive and with AI.
        if (!isAlive() || isNoAi()) return;
        brain().tick(level, level.getGameTime());
    }

    @Override
    public void tick() {
        super.tick();
        // Enemy NPCs get the player-state glow.
        if (!level().isClientSide() && enemy()) {
            net.mcreator.bleachcraft.combat.frames.PlayerStateGlowService.updateNonPlayer(this);
        }
        // Push the current Schrift form (empty = none).
        if (!level().isClientSide()) {
            setSchriftForm(net.mcreator.bleachcraft.ability.quincy.NpcSchriftState.token(this));
        }
        // Runs every tick because a no-AI mob would otherwise keep momentum and any path it
        // already has.
        if ((level() instanceof ServerLevel) && isNoAi()) {
            // A no-AI NPC stops its path and horizontal motion but keeps gravity.
            getNavigation().stop();
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        }
        // A sent-on NPC vanishes once its timer runs out.
        if (sentOnUntil >= 0 && this.level() instanceof ServerLevel srv
                && srv.getGameTime() >= sentOnUntil) {
            discard();
        }
    }

    // ---- send-on ----
    // A sent-on NPC stops fighting, freezes, turns invulnerable and is discarded at sentOnUntil
    // (server gameTime; -1 = not sent on).
    private long sentOnUntil = -1L;
    private @org.jspecify.annotations.Nullable String enemyFor;
    private boolean enemy;

    public boolean sentOn() {
        return sentOnUntil >= 0;
    }

    void sendOn(int ticks) {
        // Client side or already sent on: no-op. The timer is never extended or restarted.
        if (!(level() instanceof ServerLevel server) || sentOn()) return;
        cancelFight();
        setNoAi(true);
        setInvulnerable(true);
        getNavigation().stop();
        setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        // At least 1 tick, so ticks of 0 or less still discards on the next tick rather than
        // staying forever.
        sentOnUntil = server.getGameTime() + Math.max(1, ticks);
    }

    /** Sends this NPC on and drops it from the placed-NPC registry. */
    public void leave(int ticks) {
        sendOn(ticks);
        if (placed && level() instanceof ServerLevel server) PlacedNpcs.get(server).forget(getUUID());
        placed = false;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Client side: let the server decide.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        // Sent-on, hidden from this player or dead: no interaction.
        if (sentOn() || !StoryNpcRules.mayInteract(visibility(), npcOwner(), sp.getUUID())
                || !PlacedNpcs.sentToCharacter(this, sp) || !isAlive())
            return InteractionResult.PASS;
        // The player currently targeted cannot open a dialogue mid-fight.
        if (sp.getUUID().equals(targetId)) return InteractionResult.PASS; // no talking to the current target
        // Academy duels take the interaction first.
        if (net.mcreator.bleachcraft.story.academy.AcademyDuels.interact(sp, this))
            return InteractionResult.SUCCESS;
        RaceNpcArchetype arc = archetype();
        if (arc != null && arc.plus()) {
            PlusKonso.interact(sp, this);
            return InteractionResult.SUCCESS;
        }
        talk(sp);
        return InteractionResult.SUCCESS;
    }

    /** Key-press interaction; same gates as right-clicking. */
    public void interactByKey(ServerPlayer sp) {
        mobInteract(sp, InteractionHand.MAIN_HAND);
    }

    /** Faces the player, stops moving, progresses talk quests and opens the profile's dialogue
     *  if it is registered. Returns whether a dialogue opened. */
    public boolean talk(ServerPlayer sp) {
        face(sp);
        getNavigation().stop();
        net.mcreator.bleachcraft.story.quest.QuestService.onTalk(sp, npcId(), false);
        String dialogue = profile().dialogue();
        // An unregistered dialogue id is skipped quietly instead of opening an empty screen.
        if (!dialogue.isEmpty() && net.mcreator.bleachcraft.story.core.DialogueRegistry.get(dialogue) != null)
            return net.mcreator.bleachcraft.story.core.Dialogues.open(sp, dialogue, this);
        return false;
    }

    // ---- targeting ----

    public @Nullable LivingEntity target() {
        if (targetId == null || !(level() instanceof ServerLevel server)) return null;
        Entity found = server.getEntity(targetId);
        // Fall back to the player list for a player in this level.
        if (found == null) {
            ServerPlayer remotePlayer = server.getServer().getPlayerList().getPlayer(targetId);
            if (remotePlayer != null && remotePlayer.level() == level()) found = remotePlayer;
        }
        // Dead or removed targets count as none, but targetId is kept.
        return found instanceof LivingEntity living && living.isAlive() && !living.isRemoved() ? living : null;
    }

    /** Sets the tracked target and the vanilla target together. */
    void setTargetEntity(@org.jspecify.annotations.Nullable LivingEntity target) {
        this.targetId = target == null ? null : target.getUUID();
        setTarget(target);
    }

    /** Targets a sparring partner; null ends the fight. */
    public void spar(@org.jspecify.annotations.Nullable LivingEntity opponent) {
        setTargetEntity(opponent);
        if (opponent == null) cancelFight();
    }

    /** Makes this NPC hostile to one foe only and alerts the brain; null ends the duel. */
    public void duel(@org.jspecify.annotations.Nullable LivingEntity opponent) {
        duelFoe = opponent == null ? null : opponent.getUUID();
        if (opponent == null) {
            cancelFight();
            setTargetEntity(null);
        } else if (level() instanceof ServerLevel server) {
            brain().onHurt(server, opponent);
        }
    }

    public boolean hostileTo(LivingEntity entity) {
        if (entity == null) return false;
        // A duel foe overrides every faction, grudge and enemy rule. Only that one living UUID is
        // hostile.
        if (duelFoe != null) return entity.isAlive() && duelFoe.equals(entity.getUUID());
        if (enemy()) return enemyHostileTo(entity);
        FactionIdentity.Faction mine = definition().faction().main();
        boolean self = entity == this;
        boolean player = entity instanceof Player;
        boolean cheats = entity instanceof Player p && (p.isCreative() || p.isSpectator());
        boolean friendlyNpc = entity instanceof StoryNpc npc && npc.npcKind() == net.mcreator.bleachcraft.story.npc.NpcKind.PASSIVE;
        // Faction loyalty is read only for server players when this NPC has a main faction;
        // otherwise it is 0.
        int loyalty = entity instanceof ServerPlayer sp && mine != null
                ? FactionStanding.effective(sp, mine) : 0;
        Long lastHit = grudges.get(entity.getUUID());
        // -1 means "never hit". Otherwise this is the age of the grudge in ticks.
        long sinceHit = lastHit == null ? -1 : level().getGameTime() - lastHit;
        // Monsters that aren't story NPCs count as hunted.
        boolean hostileMob = entity instanceof Monster && !(entity instanceof StoryNpc);
        return NpcHostility.hostile(mine, new NpcHostility.Candidate(
                self, entity.isAlive(), player, cheats, friendlyNpc,
                net.mcreator.bleachcraft.faction.Factions.of(entity),
                hostileMob, loyalty, sinceHit));
    }

    /** Hostility of enemy NPCs: survival players, recent attackers and Hollow-faction monsters;
     *  never other enemy NPCs, passive NPCs, or anyone while a duel kit has yielded or holds a truce. */
    private boolean enemyHostileTo(LivingEntity entity) {
        if (entity == this || !entity.isAlive() || entity.isRemoved()) return false;
        if (brain() instanceof ShinigamiDuelBrain duel) {
            if (duel.yielded() || duel.truce(entity)) return false;
        }
        if (entity instanceof HumanNpcEntity other && other.enemy()) return false;
        if (entity instanceof Player p) return !p.isCreative() && !p.isSpectator();
        if (entity instanceof StoryNpc npc
                && npc.npcKind() == net.mcreator.bleachcraft.story.npc.NpcKind.PASSIVE) return false;
        Long lastHit = grudges.get(entity.getUUID());
        // A grudge counts for 400 ticks (20 seconds), the same window forgetOldGrudges prunes.
        if (lastHit != null && level().getGameTime() - lastHit <= 400L) return true;
        return entity instanceof Monster && !(entity instanceof StoryNpc)
                && Factions.of(entity).main() == FactionIdentity.Faction.HOLLOW;
    }

    public boolean enemy() {
        String id = npcId();
        if (!id.equals(enemyFor)) {
            RaceNpcArchetype arc = RaceNpcArchetype.byId(id);
            enemy = arc != null && arc.enemy();
            enemyFor = id;
        }
        return enemy;
    }

    /** Best visible hostile player or monster within range, ranked by NpcHostility.priority
     *  (distance and grudge age). */
    @Nullable LivingEntity findEnemy(ServerLevel level, double range) {
        AABB box = getBoundingBox().inflate(range);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, box, e -> e != this && e.isAlive())) {
            // Only players and monsters are candidates; animals and other neutral mobs are never
            // picked.
            if (!(candidate instanceof Player) && !(candidate instanceof Monster)) continue; // skip neutrals
            // Players this NPC isn't sent to are ignored.
            if (candidate instanceof ServerPlayer player
                    && (!StoryNpcRules.sentTo(visibility(), npcOwner(), player.getUUID())
                    || !PlacedNpcs.sentToCharacter(this, player))) continue;
            if (!hostileTo(candidate) || !hasLineOfSight(candidate)) continue;
            Long lastHit = grudges.get(candidate.getUUID());
            // Only the grudge age matters for ranking, so the other Candidate fields are neutral
            // placeholders. Lower scores win; ties keep the first found.
            double score = NpcHostility.priority(new NpcHostility.Candidate(
                    false, true, false, false, false, null, false, 0,
                    lastHit == null ? -1 : level.getGameTime() - lastHit), distanceTo(candidate));
            if (score < bestScore) { bestScore = score; best = candidate; }
        }
        return best;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Non-lethal duel kits yield instead of dying; a yielded unit takes no damage.
        ShinigamiDuelBrain spar = brain() instanceof ShinigamiDuelBrain d && d.kit.nonLethal() ? d : null;
        if (spar != null && spar.yielded() && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY))
            return false;
        // A would-be lethal spar hit leaves one health and ends the bout below.
        boolean lastBlow = spar != null && amount >= getHealth() - 0.5F
                && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (lastBlow) amount = Math.max(0.0F, getHealth() - 1.0F);
        // Boss handling runs after the spar clamp, so a spar that is also a boss sees the already
        // reduced amount.
        if (bossBrain != null && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // The brain may absorb the hit entirely, for example a phase shield; in that case no
            // damage is applied and the hit reports as not landing.
            if (bossBrain.absorbsLethal(level, amount)) return false;
            if (amount >= getHealth() - 0.5F) {
                // A lethal hit leaves one health, then the boss brain is told of the fatal blow.
                boolean hurt = super.hurtServer(level, source, Math.max(0.0F, getHealth() - 1.0F));
                // Float.MAX_VALUE tells the brain the blow was fatal. Its return value is ignored,
                // and the brain has to handle the defeat itself, because health stays at 1.
                bossBrain.absorbsLethal(level, Float.MAX_VALUE);
                return hurt;
            }
        }
        boolean hurt = super.hurtServer(level, source, amount);
        // A yielding bout skips grudges, onHurt and onDamaged; yieldBout alone ends the fight.
        if (lastBlow) {
            var winner = source.getEntity() instanceof net.minecraft.world.entity.LivingEntity w && w != this
                    ? w : null;
            spar.yieldBout(level, winner);
            return hurt;
        }
        // Only hits that landed from a living attacker other than this NPC create a grudge or wake
        // the brain. Self-inflicted and environmental damage never do.
        if (hurt && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            if (spar != null) spar.rematch(attacker);
            grudges.put(attacker.getUUID(), level.getGameTime());
            brain().onHurt(level, attacker);
        }
        if (hurt) {
            // Living cause: the source entity, else the direct entity, else none.
            LivingEntity cause = source.getEntity() instanceof LivingEntity living ? living
                    : source.getDirectEntity() instanceof LivingEntity direct ? direct : null;
            brain().onDamaged(level, cause, source, amount);
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel srv) brain().onDeath(srv);
    }

    /** Records a grudge against the entity. */
    public void remember(LivingEntity entity) {
        if (entity != null) grudges.put(entity.getUUID(), level().getGameTime());
    }

    /** Drops grudges older than 400 ticks. */
    void forgetOldGrudges(long now) {
        // Entries with an age of exactly 400 are kept, matching the <= 400 test in enemyHostileTo.
        grudges.values().removeIf(at -> now - at > 400L);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // hostileTo runs first, so vanilla targeting never picks an ally even if super would allow
        // it.
        return target != null && hostileTo(target) && super.canAttack(target);
    }

    // ---- KendoCaster.Npc ----

    @Override
    public void playKendoClip(String clip, int ticks) {
        play(ACTION_CLIP, clip, ticks, false);
        brain().onKendoClip(ticks);
    }

    @Override
    public @Nullable LivingEntity kendoTarget() {
        // While a duel brain locks its aim, kendo moves get no target and keep their held
        // direction.
        if (brain() instanceof ShinigamiDuelBrain duel && duel.aimLocked()) return null;
        return target();
    }

    @Override
    public boolean kendoMoveLive() {
        return kendoLive && isAlive() && !isNoAi();
    }

    @Override
    public double kendoStat() {
        return 10.0; // flat stat for NPCs
    }

    @Override
    public void holdKendoFacing(float yaw, int ticks) {
        setFacing(yaw);
        facingHoldYaw = yaw;
        facingHoldUntil = level().getGameTime() + ticks;
    }

    @Override
    public boolean kendoMayHit(LivingEntity target) {
        // Kendo hits land only on the tracked target, never on bystanders caught in the swing.
        return target != null && target.getUUID().equals(targetId);
    }

    @Override
    public float abilityDamageScale() {
        return brain() instanceof ShinigamiDuelBrain duel ? duel.damageScale() : 1.0F;
    }

    // ---- ScriptedGuardUser ----

    @Override
    public boolean guardsAllowed() {
        return guarding && isAlive() && !isNoAi();
    }

    @Override
    public void onGuardStarted() {
        play(ACTION_GUARD, "katana_block_idle", 60, true);
    }

    @Override
    public void onGuardHit(boolean parried) {
        if (level() instanceof ServerLevel server) {
            // Parry and block share the parry sound at different pitches.
            sound(server, net.mcreator.bleachcraft.registry.BleachSounds.COMBAT_PARRY.get(),
                    0.5F, parried ? 1.2F : 0.7F);
        }
        play(ACTION_GUARD, parried ? "katana_parry" : "katana_block_hit", parried ? 5 : 3, false);
        brain().onGuardHit(parried);
    }

    @Override
    public void onAttackDefended(boolean parried) {
        // This NPC's own attack was blocked or parried; the brain decides how to answer.
        brain().onAttackDefended(parried);
    }

    @Override
    public void yieldToBreakout() {
        brain().onYield();
    }

    @Override
    public boolean rejectControl(CombatControlRequest request) {
        // Only hitstun and stagger can be rejected; other control types always apply.
        boolean stun = request.getType() == CombatControlType.HITSTUN || request.getType() == CombatControlType.STAGGER;
        // Hyper armor ignores stuns, except those from a parry.
        return stun && brain().hyperArmored() && !"combat_parried".equals(request.getSource());
    }

    @Override
    public boolean rejectsCombatControl() {
        return false;
    }

    @Override
    public boolean rejectsCombatKnockback() {
        return brain().hyperArmored();
    }

    @Override
    public void knockback(double strength, double x, double z, DamageSource source, float damage, boolean effect) {
        if (!rejectsCombatKnockback()) {
            super.knockback(strength, x, z, source, damage, effect);
        }
    }

    @Override
    public void onGuardStopped() {
        guarding = false;
        if (actionKind() == ACTION_GUARD) stopAction();
    }

    // ---- lifecycle ----

    /** Guards through WeaponGuardService; stays unguarded if the service refuses. */
    void startGuard() {
        guarding = true;
        // guarding is set before the call, so guard callbacks fired during startGuard see it set.
        // It is cleared again if the service refuses.
        if (!WeaponGuardService.startGuard(this)) guarding = false;
    }

    void stopGuard() {
        // The service is asked even when the flag is false, in case the service still holds a
        // guard the flag missed.
        if (guarding || WeaponGuardService.isGuarding(this)) WeaponGuardService.stopGuard(this);
        guarding = false;
    }

    void cancelFight() {
        stopGuard();
        // The kendo move is interrupted before the flag is cleared; clearing it first would skip
        // the interrupt.
        if (kendoLive) KendoCaster.interrupt(this);
        kendoLive = false;
        stopAction();
    }

    /** Flash-steps to a standable spot near {@code wanted}, facing {@code faceTo} when given.
     *  False when there is no such spot or the teleport fails. */
    boolean flash(ServerLevel level, Vec3 wanted, @org.jspecify.annotations.Nullable LivingEntity faceTo,
            boolean hirenkyaku) {
        Vec3 to = standable(level, wanted);
        if (to == null) return false;
        Vec3 from = position();
        float yaw = faceTo == null ? getYRot() : yawFrom(to, faceTo.position());
        // If the teleport is rejected, nothing else changes: facing, navigation, hiding, payload
        // and sound are all skipped.
        if (!teleportTo(level, to.x, to.y, to.z, java.util.Set.of(), yaw, getXRot(), false)) return false;
        setFacing(yaw);
        getNavigation().stop();
        // Hidden for a few ticks around the jump.
        this.entityData.set(HIDDEN_UNTIL, level.getGameTime() + FLASH_HIDDEN_TICKS);
        net.mcreator.bleachcraft.network.FlashstepBlitzPayload.send(
                this, from, to, 4, hirenkyaku);
        // Arrancar use the sonido sound.
        boolean sonido = "Arrancar".equalsIgnoreCase(definition().look().race());
        // The sound plays at the start point, not the destination.
        level.playSound(null, from.x, from.y, from.z, sonido
                        ? net.mcreator.bleachcraft.registry.BleachSounds.SONIDO.get()
                        : net.mcreator.bleachcraft.registry.BleachSounds.FLASHSTEP.get(),
                net.minecraft.sounds.SoundSource.HOSTILE, 0.8F, hirenkyaku ? 1.25F : 1.0F);
        return true;
    }

    /** Sends an afterimage posed at the current point of the playing clip (or an idle pose). */
    public void afterimage(Vec3 feet, float yaw, float hold, float life, int color) {
        if (!(level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        int kind = actionKind();
        String clip;
        float time;
        float length;
        if ((kind == ACTION_CLIP || kind == ACTION_MELEE) && !actionName().isEmpty()) {
            clip = actionName();
            // Clip length is in seconds at 20 ticks per second, with at least 1 tick. Example: a
            // 30-tick clip started 12 ticks ago gives length 1.5 and time 0.6. Time is clamped to
            // the range 0 to length.
            length = Math.max(1, actionTicks()) / 20.0F;
            time = Math.min(length, Math.max(0L, now - actionStart()) / 20.0F);
        } else if (kind == ACTION_GUARD) {
            clip = "katana_block_idle";
            time = 0.4F;
            length = 3.0F;
        } else {
            clip = drawn() ? "katana_idle_loop" : "bc_idle";
            time = 0.0F;
            length = drawn() ? 3.0F : 2.0F;
        }
        net.mcreator.bleachcraft.network.HumanoidAfterimagePayload.send(this, feet, yaw,
                definition().look().female(), clip, time, length, hold, life, color);
    }

    /** Spot near {@code wanted} (up to 3 blocks up or down) where this NPC fits and stands on
     *  ground, inside the border and loaded chunks. Targets at or above the surface never land
     *  below it and fall back to the surface itself within 6 blocks. */
    @org.jspecify.annotations.Nullable Vec3 standable(ServerLevel level, Vec3 wanted) {
        BlockPos column = BlockPos.containing(wanted);
        if (!level.hasChunkAt(column)) return null;
        int floor = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column.getX(), column.getZ());
        // "Tracking" means the wanted point is at or above roughly the surface (within 1 block
        // below the heightmap). Such targets are never placed under the surface. Targets deeper
        // down, such as in caves, search freely but have no surface fallback.
        boolean tracking = wanted.y >= floor - 1;
        // Offsets are tried nearest first, alternating up and down, so the closest fitting height
        // within 3 blocks wins.
        for (int offset : new int[] { 0, 1, -1, 2, -2, 3, -3 }) {
            // The height is floored first, so a target at y=64.7 tries 64, 65, 63, 66 and so on.
            Vec3 candidate = new Vec3(wanted.x, Math.floor(wanted.y) + offset, wanted.z);
            if (tracking && candidate.y < floor) continue; // never below the surface
            var box = getDimensions(getPose()).makeBoundingBox(candidate);
            if (!level.getWorldBorder().isWithinBounds(box)) continue;
            if (!level.hasChunkAt(BlockPos.containing(candidate))) continue;
            if (!level.noCollision(this, box)) continue;
            // If the box is still free after dropping 0.25 blocks, there is no ground under it,
            // and the spot is skipped so the NPC does not land in mid-air.
            if (level.noCollision(this, box.move(0.0, -0.25, 0.0))) continue; // nothing to stand on
            return candidate;
        }
        if (!tracking) return null;
        Vec3 surface = new Vec3(wanted.x, floor, wanted.z);
        var box = getDimensions(getPose()).makeBoundingBox(surface);
        // The surface fallback accepts a spot within 6 blocks of the wanted height. Example:
        // wanted y=70 over a floor at 66 lands at 66, while wanted y=80 returns null. This
        // fallback does not check loaded chunks or ground beneath beyond the column check done
        // earlier.
        return Math.abs(floor - wanted.y) <= 6.0 && level.getWorldBorder().isWithinBounds(box)
                && level.noCollision(this, box) ? surface : null;
    }

    /** NPCs with a passive brain can't be pushed. */
    @Override public boolean isPushable() { return !(brain instanceof PassiveBrain) && super.isPushable(); }

    @Override
    protected boolean considersEntityAsAlly(Entity entity) {
        // Enemy NPCs treat each other as allies, matching enemyHostileTo.
        return (enemy() && entity instanceof HumanNpcEntity other && other.enemy())
                || super.considersEntityAsAlly(entity);
    }

    /** Stops navigation and all movement input; keeps vertical motion so gravity still applies. */
    void stationary() {
        getNavigation().stop();
        getMoveControl().setWait();
        setSprinting(false);
        setSpeed(0.0F);
        setZza(0.0F);
        setXxa(0.0F);
        setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
    }

    /** Turns to face the entity (yaw only). */
    void face(Entity other) {
        setFacing(yawFrom(position(), other.position()));
    }

    void setFacing(float yaw) {
        setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    void turnToward(Entity other, float degreesPerTick) {
        float wanted = yawFrom(position(), other.position());
        setFacing(Mth.approachDegrees(getYRot(), wanted, degreesPerTick));
    }

    static float yawFrom(Vec3 from, Vec3 toward) {
        // Converts to Minecraft yaw, where 0 faces +Z. Example: a target due +X gives
        // atan2(0,1)=0, then 0-90 = -90.
        return (float) (Mth.atan2(toward.z - from.z, toward.x - from.x)
                * 180.0 / Math.PI - 90.0);
    }

    double horizontalDistance(Entity other) {
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    void sound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, getX(), getY(), getZ(), sound, net.minecraft.sounds.SoundSource.HOSTILE, volume, pitch);
    }

    // ---- follow / leader ----

    /** The leader's position when following, else this NPC's home, else its position. */
    Vec3 home() {
        HumanNpcEntity leader = leader();
        if (leader != null) return leader.position();
        return home != null ? home : position();
    }

    public void setHome(Vec3 home) {
        this.home = home;
    }

    /** Ticks between UUID lookups of a missing leader. */
    static final int LEADER_LOOKUP_TICKS = 100;

    /** The live leader. A cached one is returned directly; otherwise the UUID is looked up at
     *  most every LEADER_LOOKUP_TICKS. */
    @org.jspecify.annotations.Nullable
    HumanNpcEntity leader() {
        if (leaderId == null || !(level() instanceof ServerLevel server)) return null;
        if (leaderRef != null) {
            // The cached leader is used only while it is alive, not removed and in the same level.
            // Any other state drops the cache.
            if (leaderRef.isAlive() && !leaderRef.isRemoved() && leaderRef.level() == level()) return leaderRef;
            // A dead or destroyed leader is forgotten; an unloaded one is looked up again later.
            var reason = leaderRef.getRemovalReason();
            // A dead leader, or one removed with a destroying reason, clears leaderId for good. An
            // unloaded or dimension-changed leader keeps its UUID so a later lookup can reconnect.
            boolean permanentlyGone = !leaderRef.isAlive()
                    || (reason != null && reason.shouldDestroy());
            leaderRef = null;
            if (permanentlyGone) {
                leaderId = null;
                return null;
            }
        }
        long now = server.getGameTime();
        // Lookups are throttled to one every LEADER_LOOKUP_TICKS (100 ticks, 5 seconds). Until the
        // next lookup is due, the NPC acts as if it has no leader.
        if (now < leaderLookupAt) return null;
        leaderLookupAt = now + LEADER_LOOKUP_TICKS;
        // A failed lookup keeps leaderId, so the NPC goes on trying every 100 ticks.
        if (server.getEntity(leaderId) instanceof HumanNpcEntity found && found.isAlive() && found != this) {
            follow(found);
        }
        return leaderRef;
    }

    /** Follows the leader and joins its follower list. */
    void follow(HumanNpcEntity leader) {
        if (leader == null || leader == this) return;
        leaderId = leader.getUUID();
        leaderRef = leader;
        leaderFell = false;
        if (!leader.followers.contains(this)) leader.followers.add(this);
    }

    /** Leaves the leader; {@code fell} records that the leader fell. */
    void leaveLeader(boolean fell) {
        if (leaderRef != null) leaderRef.followers.remove(this);
        leaderId = null;
        leaderRef = null;
        leaderFell = fell;
    }

    boolean followsAnyone() {
        return leaderId != null;
    }

    public @org.jspecify.annotations.Nullable java.util.UUID leaderId() {
        return leaderId;
    }

    /** Followers, pruned to live ones in this level that still follow this NPC. */
    java.util.List<HumanNpcEntity> liveFollowers() {
        // Followers that changed leader, died, unloaded or left the level are removed here.
        // Without this pruning the list on the leader would only ever grow, because follow() adds
        // and only leaveLeader() removes.
        followers.removeIf(f -> !f.isAlive() || f.isRemoved() || f.level() != level() || !getUUID().equals(f.leaderId));
        return followers;
    }

    /** This NPC's index in its leader's follower list (0 when not found). */
    int followerIndex() {
        HumanNpcEntity leader = leaderRef;
        int index = leader == null ? -1 : leader.followers.indexOf(this);
        // -1 from indexOf is clamped to 0, so an NPC missing from the list takes the first
        // formation slot.
        return Math.max(0, index);
    }

    // ---- look / misc ----

    @Override
    protected void tickHeadTurn(float yBodyRotT) {
        // Body facing is driven by brains via setFacing(...); suppress vanilla auto body-rotation.
        this.yBodyRot = getYRot();
    }

    // ---- StoryNpc ----

    @Override
    public @Nullable java.util.UUID npcOwner() {
        return placedOwner;
    }

    @Override
    public NpcVisibility visibility() {
        return NpcVisibility.forPlacement(placedOwner);
    }

    @Override
    public boolean placed() {
        return placed;
    }

    @Override
    public void markPlaced(Vec3 pos, @Nullable java.util.UUID owner) {
        this.placed = true;
        this.home = pos;
        this.placedOwner = owner;
    }

    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        return player != null && StoryNpcRules.sentTo(visibility(), npcOwner(), player.getUUID())
                && PlacedNpcs.sentToCharacter(this, player);
    }

    // ---- persistence / despawn ----

    @Override
    public boolean shouldBeSaved() {
        // Only placed or generated NPCs are saved; bosses and sent-on NPCs never are.
        return (placed || generated()) && bossBrain == null && !sentOn() && super.shouldBeSaved();
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    public boolean requiresCustomPersistence() {
        return true;
    }

    public boolean isPreventingPlayerRest(ServerLevel level, Player player) {
        return false;
    }

    protected boolean shouldDropLoot(ServerLevel level) {
        return false;
    }

    public boolean shouldDropExperience() {
        return false;
    }

    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!level().isClientSide()) {
            // Guard, kendo, ability and dialogue state all refer to this entity and would outlive
            // it if they were not cleared before super.remove().
            stopGuard();
            if (kendoLive) KendoCaster.interrupt(this);
            kendoLive = false;
            // Abilities cast by this NPC end with it.
            NpcZanpakutoCaster.clear(this);
            NpcArrancarCaster.clear(this);
            NpcQuincyCaster.clear(this);
            // Reads the cached field rather than calling brain(), so removing an entity never
            // builds a brain just to close a bar.
            if (brain instanceof ShinigamiDuelBrain duel) duel.closeBar();
            // Close any open dialogue with this NPC.
            net.mcreator.bleachcraft.story.core.Dialogues.closeFor(this);
            // The removal is forgotten only when it destroys the entity and this instance is still
            // the one the level holds under its UUID. Unloading keeps the registry entry, and so
            // does removing a stale duplicate that shares the UUID.
            if (placed && reason.shouldDestroy() && this.level() instanceof ServerLevel server
                    && server.getEntity(getUUID()) == this) {
                PlacedNpcs.get(server).forget(getUUID());
            }
        }
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("BcNpcId", npcId());
        output.putLong("BcNpcSeed", seed());
        output.putString("BcNpcLeader", leaderId == null ? "" : leaderId.toString());
        output.putBoolean("BcNpcPlaced", placed);
        output.putString("BcNpcOwner", placedOwner == null ? "" : placedOwner.toString());
        // Without a home, the current position is saved, so a reload always has a home.
        Vec3 home = this.home != null ? this.home : position();
        output.putDouble("BcHomeX", home.x);
        output.putDouble("BcHomeY", home.y);
        output.putDouble("BcHomeZ", home.z);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        String id = input.getStringOr("BcNpcId", "");
        // Vanilla has already restored the saved health by this point, but setup() below resets
        // health to the profile maximum, so the saved value must be read first. A stored 0 counts
        // as "none stored" and gives full health.
        float health = getHealth(); // vanilla restored the persisted health before this hook
        entityData.set(SEED, input.getLongOr("BcNpcSeed", 0L));
        // setup() needs SEED to be set already: identity(), archetype() and weapon() all read the
        // seed, so setting it afterwards would build the identity and katana from seed 0.
        setup(id); // resets attributes and health
        String leader = input.getStringOr("BcNpcLeader", "");
        // A malformed UUID string reads as no leader instead of failing the load.
        try {
            leaderId = leader.isEmpty() ? null : java.util.UUID.fromString(leader);
        } catch (IllegalArgumentException ignored) {
            leaderId = null;
        }
        // The live reference is resolved lazily by leader() after load.
        leaderRef = null;
        // Keep the stored health, capped to the new maximum; full health if none was stored.
        setHealth(Math.min(getMaxHealth(), health > 0 ? health : getMaxHealth()));
        this.placed = input.getBooleanOr("BcNpcPlaced", false);
        String owner = input.getStringOr("BcNpcOwner", "");
        try {
            this.placedOwner = owner.isEmpty() ? null : java.util.UUID.fromString(owner);
        } catch (IllegalArgumentException ignored) {
            this.placedOwner = null;
        }
        // Missing coordinates fall back to the loaded position.
        this.home = new Vec3(
                input.getDoubleOr("BcHomeX", getX()),
                input.getDoubleOr("BcHomeY", getY()),
                input.getDoubleOr("BcHomeZ", getZ())
        );
    }

    /** Counts one occurrence of {@code key} in the debug tally. */
    void count(String key) {
        tally.merge(key, 1, Integer::sum);
    }

    public java.util.Map<String, Integer> tally() {
        // Read-only view; the map still changes as count() runs.
        return java.util.Collections.unmodifiableMap(tally);
    }

    /** Moves toward the position sprinting, at least at speed 1.3. */
    public boolean runTo(double x, double y, double z, double speed) {
        setSprinting(true);
        // Speed is clamped to at least 1.3, so slower requests still run.
        return getNavigation().moveTo(x, y, z, Math.max(1.3, speed));
    }

    /** Moves toward the entity sprinting, at least at speed 1.3. */
    public boolean runTo(Entity target, double speed) {
        setSprinting(true);
        return getNavigation().moveTo(target, Math.max(1.3, speed));
    }
}
