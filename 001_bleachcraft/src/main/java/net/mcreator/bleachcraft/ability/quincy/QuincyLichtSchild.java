/*
 * Runs a timed shield-rush ability for players and non-player casters, keeping one RushState per
 * caster UUID in the shared ACTIVE map. tryUse or useNpc checks the caster and calls begin, which
 * stores the state in CAST; from then on tick advances it to RUSH after nine ticks, to IMPACT on a
 * slam or wall hit, to RECOVER when the shield dissolves, and finally removes the entry. Players
 * are ticked through onPlayerTick. NPCs are driven by entity and server tick listeners, added on
 * the first useNpc call, which also move their bodies along the heading. onIncomingDamage cancels
 * frontal hits during CAST and RUSH, and clear tears the state down with a client cue on death,
 * interruption or lifetime overrun.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.LichtSchildPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

/**
 * Licht Schild: a shield rush. After a short cast the caster rushes forward behind a shield that
 * blocks frontal damage, slams the first valid target it touches or impacts a wall, then
 * dissolves and recovers. Abilities are locked during the cast and rush.
 */
public final class QuincyLichtSchild {
    /** Reiryoku cost on activation. */
    private static final double REI_COST = 16.0;
    /** Damage dealt by the slam on contact. */
    private static final float SLAM_DAMAGE = 15.0F;
    /** Hitstun applied to a slammed target. */
    private static final int SLAM_HITSTUN_TICKS = 30;
    /** Knockback along the rush heading plus a small lift. */
    private static final double KNOCKBACK_HORIZONTAL = 0.62;
    /**
     * Fixed upward velocity given to the target; slam sets it outright, replacing rather than
     * adding to the target's current vertical motion.
     */
    private static final double KNOCKBACK_VERTICAL = 0.32;
    /**
     * Distance the contact box in findContact is stretched forward along the heading, so a target
     * just ahead of the body counts as touched before the boxes overlap.
     */
    private static final double CONTACT_REACH = 0.55;
    private static final double CONTACT_INFLATE = 0.2;
    /** Forward probe distance used to classify obstacles ahead of the rush. */
    private static final double WALL_PROBE = 0.3;
    /** Ticks of progress compared against the expected rush distance for wall impacts. */
    private static final int WALL_PROGRESS_WINDOW = 2;
    /** On a climbable step the forward probe passes; stay committed for a beat, then the pin is a wall. */
    private static final int LEDGE_STUCK_TICKS = 8;
    /** Ticks of progress sampled to detect a stalled rush. */
    private static final int STALL_WINDOW = 10;
    /** Grace ticks at the start of a rush before stall checks, extended by player latency. */
    private static final int BASE_STALL_GRACE_TICKS = 6;
    /** Minimum interval between block cues. */
    private static final int BLOCK_CUE_INTERVAL_TICKS = 3;
    /**
     * Minimum ticks between two lock messages to the same player; denyAbilityUse checks it against
     * the time stored in LAST_DENY_MESSAGE.
     */
    private static final int DENY_MESSAGE_INTERVAL_TICKS = 20;
    /** Extra margin on the shield's maximum lifetime. */
    private static final int FAILSAFE_EXTRA_TICKS = 40;
    /** Probe height for a climbable ledge during an NPC rush. */
    private static final double HOP_PROBE = 1.0418;
    /**
     * Upward velocity floor for a grounded NPC facing a ledge; onNpcTickPre takes the larger of
     * this and the current vertical motion, so a stronger rise is kept.
     */
    private static final double HOP_VELOCITY = 0.42;
    /** Small downward step that keeps a grounded NPC on the ground while rushing. */
    private static final double NPC_GROUND_PROBE = 0.001;
    private static final String ART = "licht_schild";
    /**
     * Animation clip ids sent to clients, one per phase entry, each with its own duration: cast 9
     * ticks, rush 80 ticks looping, slam 10 ticks and recover 7 ticks.
     */
    private static final String ANIM_CAST = "heilig_licht_schild_cast";
    private static final String ANIM_RUSH = "heilig_licht_schild_rush";
    private static final String ANIM_SLAM = "heilig_licht_schild_slam";
    private static final String ANIM_RECOVER = "heilig_licht_schild_recover";
    /**
     * Source tag attached to the slam's hitstun request passed to CombatControlService.
     */
    private static final String CONTROL_SOURCE = "quincy_licht_schild_slam";
    /**
     * Live shield per caster UUID, for players and NPCs alike. Because the map is concurrent,
     * onNpcServerTick can remove entries while it iterates, and the two-argument remove drops only
     * the exact state that was seen.
     */
    private static final Map<UUID, RushState> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Game tick of the last lock message sent to each player; clear and clearActiveShield both
     * remove the entry.
     */
    private static final Map<UUID, Long> LAST_DENY_MESSAGE = new ConcurrentHashMap<>();
    /**
     * Set once the NPC tick listeners are on the event bus, so later useNpc calls do not register
     * them again.
     */
    private static boolean npcHooksRegistered;

    /**
     * Lifecycle of one shield: CAST waits nine ticks, RUSH moves and checks for contact, IMPACT
     * holds six ticks after a slam or wall hit, and RECOVER plays the recover animation before the
     * entry is removed.
     */
    private enum Phase {
        CAST,
        RUSH,
        IMPACT,
        RECOVER
    }

    /**
     * Holds only static methods; all shared state lives in the static maps.
     */
    private QuincyLichtSchild() {
    }

    /**
     * Player entry point. It rejects null or client-side players, a caster that already has a
     * shield, and riders, each with an action-bar reason. Reiryoku is spent only after those
     * checks pass. slot1to9 is stored for the cooldown, and the method returns true only when the
     * shield begins.
     */
    public static boolean tryUse(ServerPlayer player, int slot1to9) {
        if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide()) {
            return false;
        }
        UUID playerId = player.getUUID();
        // A shield still in RECOVER counts as active here, so a new cast has to wait until the
        // entry is removed.
        if (ACTIVE.containsKey(playerId)) {
            sendActionBar(player, "Licht Schild is already active.");
            return false;
        }
        if (player.isPassenger()) {
            sendActionBar(player, "Cannot use Licht Schild while riding.");
            return false;
        }
        if (!AbilityUtils.spendRei(player, REI_COST)) {
            sendActionBar(player, "Not enough Reiryoku for Licht Schild.");
            return false;
        }
        // The wrapped starting yaw becomes both the locked yaw and the current yaw of the new
        // state; players have no target.
        begin(level, player, slot1to9,
                LichtSchildRushMath.wrapDegrees(player.getYRot()), null);
        return true;
    }

    // -------------------------------------------------------------------------------------
    // NPC drivers
    // -------------------------------------------------------------------------------------

    /** Starts an NPC shield rush aimed at the target, if any. */
    public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
        // Players are refused here. NPCs are refused when dead, removed, riding, AI-disabled or
        // already holding a shield, including one in RECOVER. No Reiryoku is spent on this path.
        if (caster == null || caster instanceof Player || caster.level().isClientSide()
                || !(caster.level() instanceof ServerLevel level)
                || !caster.isAlive() || caster.isRemoved() || caster.isPassenger()
                || caster instanceof Mob mob && mob.isNoAi()
                || ACTIVE.containsKey(caster.getUUID())) {
            return false;
        }
        // The listeners are added before begin stores the state that they read.
        ensureNpcHooks();
        // The target is kept only if it is alive, is not the caster and is in the same level;
        // otherwise the rush starts along the caster's own yaw.
        LivingEntity aimed = target != null && target != caster && target.isAlive()
                && target.level() == level ? target : null;
        // Slot -1 stands for no hotbar slot; startCooldown never reads it for an NPC, because only
        // players get a cooldown.
        begin(level, caster, -1,
                LichtSchildRushMath.wrapDegrees(yawToward(caster, aimed, caster.getYRot())), aimed);
        return true;
    }

    /**
     * True during CAST, RUSH and IMPACT; an NPC in RECOVER reads as free even though its entry
     * still exists.
     */
    public static boolean npcActive(LivingEntity caster) {
        if (caster == null) {
            return false;
        }
        RushState state = ACTIVE.get(caster.getUUID());
        return state != null && state.phase != Phase.RECOVER;
    }

    /** Tears down a live NPC shield and sends the clear cue. */
    public static void npcClear(LivingEntity caster) {
        // Client-side calls are ignored because ACTIVE only holds server-side shields.
        if (caster != null && !caster.level().isClientSide()) {
            clear(caster);
        }
    }

    /**
     * Creates the state at the current game time and registers it, then sends the FORM cue, the
     * form sound and a nine-tick cast animation. NPC states record their level and target id here;
     * player states get their level on their first tick.
     */
    private static void begin(ServerLevel level, LivingEntity caster, int slot1to9,
                              float yaw, @Nullable LivingEntity target) {
        RushState state = new RushState(slot1to9, level.getGameTime(), yaw, caster.position());
        if (!(caster instanceof Player)) {
            state.npc = true;
            state.level = level;
            state.targetId = target == null ? null : target.getUUID();
        }
        // The state is stored before any cue is sent, so tick and the damage handler see the
        // shield from this point on.
        ACTIVE.put(caster.getUUID(), state);
        if (caster instanceof ServerPlayer player) {
            // Only players go through cancelForLockout; NPC casters skip it.
            QuincyBasicCombatService.cancelForLockout(player);
        }
        // Any item the caster is using is released as the cast starts.
        caster.stopUsingItem();
        Vec3 heading = state.heading();
        BleachNetwork.sendLichtSchildToTrackingAndSelf(caster, LichtSchildPayload.Phase.FORM,
                caster.getEyePosition(), heading);
        playSound(level, caster.position(), BleachSounds.HEILIG_LICHT_SCHILD_FORM, 1.0F, 1.0F);
        sendAnimation(caster, ANIM_CAST, 9, false);
    }

    /** Whether the shield, Licht Regen or Pfeil Sturm currently locks abilities. */
    public static boolean locksAbilities(Entity entity) {
        // Combined lock over three abilities: this class decides only for its own shield and
        // leaves the other two to their classes.
        return shieldLocks(entity)
                || QuincyLichtRegen.locksAbilities(entity)
                || QuincyPfeilSturm.locksAbilities(entity);
    }

    /** A player's shield locks abilities during its cast and rush. */
    private static boolean shieldLocks(Entity entity) {
        // Only server-side players are locked; an NPC shield never locks abilities through this
        // check.
        if (!(entity instanceof Player) || entity.level() == null || entity.level().isClientSide()) {
            return false;
        }
        RushState state = ACTIVE.get(entity.getUUID());
        // IMPACT still locks; the player is freed only once the shield reaches RECOVER.
        return state != null && state.phase != Phase.RECOVER;
    }

    /** Per-action server gate. */
    public static boolean blocksAction(Entity entity, CombatAction action) {
        // Java operator precedence groups the first two terms, so the shield blocks an action only
        // when it is locked and the rush does not allow that action. The other two abilities are
        // checked on their own.
        return !LichtSchildRushMath.allowsDuringRush(action) && shieldLocks(entity)
                || QuincyLichtRegen.blocksAction(entity, action)
                || QuincyPfeilSturm.blocksAction(entity, action);
    }

    /** Feedback-rate-limited deny for the lock predicate. */
    public static boolean denyAbilityUse(ServerPlayer player) {
        // When the shield is not what locks the player, the other two abilities decide the result.
        if (!shieldLocks(player)) {
            return QuincyLichtRegen.denyAbilityUse(player)
                    || QuincyPfeilSturm.denyAbilityUse(player);
        }
        long now = player.level().getGameTime();
        Long last = LAST_DENY_MESSAGE.get(player.getUUID());
        // The check now < last handles a game clock that went backwards, so the message is not
        // held back for good. Example: with last at 100, tick 115 stays silent, while tick 120
        // sends the message and records 120.
        if (last == null || now - last >= DENY_MESSAGE_INTERVAL_TICKS || now < last) {
            LAST_DENY_MESSAGE.put(player.getUUID(), now);
            sendActionBar(player, "Abilities are locked during Licht Schild.");
        }
        // Returns true even when the message was held back, so the use is still denied.
        return true;
    }

    // -------------------------------------------------------------------------------------
    // Rush loop
    // -------------------------------------------------------------------------------------

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players on a ServerLevel are handled here; tick advances the state itself.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        RushState state = ACTIVE.get(player.getUUID());
        if (state == null) {
            return;
        }
        tick(level, player, state);
    }

    private static void tick(ServerLevel level, LivingEntity caster, RushState state) {
        // Death, spectator mode, riding, a level change after the first tick, or an NPC whose AI
        // was turned off ends the shield at once with a CLEAR cue.
        if (!caster.isAlive() || caster.isSpectator() || caster.isPassenger()
                || state.level != null && state.level != level
                || state.npc && caster instanceof Mob mob && mob.isNoAi()) {
            clear(caster);
            return;
        }
        if (state.level == null) {
            state.level = level; // player shields adopt their level on the first tick
        }
        long now = level.getGameTime();

        // age counts from begin; a negative age means the game clock went backwards.
        long age = now - state.startTick;
        // Example: a shield started at tick 1000 has an age of 146 at tick 1146, which is past the
        // 145-tick cap, so it is cleared without any impact.
        if (age < 0 || age > maxLifetimeTicks()) {
            clear(caster);
            return;
        }

        // A Quincy ranged weapon in use is stopped while the shield is out.
        if (caster.isUsingItem()
                && QuincyBasicCombatService.isQuincyRangedStack(caster.getUseItem())
                && state.phase != Phase.RECOVER) {
            caster.stopUsingItem();
        }

        // Each phase waits on its own clock: CAST on the age since begin, IMPACT on phaseTick, and
        // RECOVER on the recoverAt set by dissolve.
        switch (state.phase) {
            case CAST -> {
                // Nine ticks is the length of the cast animation that begin sends.
                if (age >= 9) {
                    beginRush(level, caster, state, now);
                }
            }
            case RUSH -> tickRush(level, caster, state, now);
            case IMPACT -> {
                // IMPACT holds for six ticks, then dissolves with fromRush false, which schedules
                // the recover animation four ticks later.
                if (now - state.phaseTick >= 6) {
                    dissolve(level, caster, state, now, false);
                }
            }
            case RECOVER -> {
                // The recover animation is sent only once; if dissolve already sent it,
                // recoverSent is already true.
                if (!state.recoverSent && now >= state.recoverAt) {
                    state.recoverSent = true;
                    sendAnimation(caster, ANIM_RECOVER, 7, false);
                }
                // The entry is removed seven ticks after the recover animation was due, which is
                // that animation's length; the two-argument remove only deletes this exact state.
                if (state.recoverSent && now >= state.recoverAt + 7) {
                    ACTIVE.remove(caster.getUUID(), state);
                }
            }
        }
    }

    /**
     * Cancels frontal damage during the cast and rush, with a rate-limited block cue at the
     * shield.
     */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity caster = event.getEntity();
        // Returns early when no shield exists anywhere.
        if (ACTIVE.isEmpty() || caster == null || caster.level().isClientSide()
                || !(caster.level() instanceof ServerLevel level)) {
            return;
        }
        RushState state = ACTIVE.get(caster.getUUID());
        // Only CAST and RUSH block. IMPACT and RECOVER take damage normally, and amounts of zero
        // or less are never blocked.
        if (state == null || (state.phase != Phase.CAST && state.phase != Phase.RUSH)
                || event.getAmount() <= 0.0F) {
            return;
        }
        // The direct entity, such as a projectile, is used first, so the frontal test uses where
        // the hit actually arrives from; damage with no entity behind it is never blocked.
        Entity source = incomingSource(event.getSource());
        if (source == null || source == caster) {
            return;
        }
        // The source's mid-height is compared with the caster's chest along the current heading,
        // which may already have been steered away from the starting yaw.
        Vec3 sourceCenter = source.position().add(0.0, source.getBbHeight() * 0.5, 0.0);
        Vec3 heading = state.heading();
        if (!LichtSchildRushMath.isFrontal(heading, chest(caster), sourceCenter)) {
            return; // hits from the side or behind go through
        }
        // The whole hit is cancelled, not reduced.
        event.setCanceled(true);
        long now = level.getGameTime();
        // Block cues are limited to one every three ticks per shield. lastBlockCueTick starts at
        // Long.MIN_VALUE / 2, so the first block always cues and the subtraction does not
        // overflow.
        if (now - state.lastBlockCueTick >= BLOCK_CUE_INTERVAL_TICKS || now < state.lastBlockCueTick) {
            state.lastBlockCueTick = now;
            // The cue is placed on the shield rim toward the source, and its sound pitch is
            // randomised between 0.95 and 1.05.
            Vec3 impact = shieldImpactPoint(caster, heading, sourceCenter);
            BleachNetwork.sendLichtSchildToTrackingAndSelf(caster, LichtSchildPayload.Phase.BLOCK,
                    impact, heading);
            playSound(level, impact, BleachSounds.HEILIG_LICHT_SCHILD_BLOCK,
                    1.0F, 0.95F + level.getRandom().nextFloat() * 0.1F);
        }
    }

    /** Clears the shield of a dying caster. */
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        // Only entities that hold a shield are cleared, which also sends them the CLEAR cue.
        if (ACTIVE.containsKey(entity.getUUID())) {
            clear(entity);
        }
    }

    /** Clears the player's shield and tells the clients to drop it. */
    public static void clearRuntimeState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        clear(player);
    }

    /**
     * Removes the deny timestamp and the state. If a state existed, it sends CLEAR at the caster's
     * position, and states not yet in RECOVER also get an animation packet with an empty clip
     * name.
     */
    private static void clear(LivingEntity caster) {
        LAST_DENY_MESSAGE.remove(caster.getUUID());
        RushState removed = ACTIVE.remove(caster.getUUID());
        if (removed == null) {
            return;
        }
        BleachNetwork.sendLichtSchildToTrackingAndSelf(caster, LichtSchildPayload.Phase.CLEAR,
                caster.position(), removed.heading());
        if (removed.phase != Phase.RECOVER) {
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, "", 0, false, 1.0F);
        }
        // Leave no coasting after an interrupted NPC rush.
        if (removed.npc && removed.phase == Phase.RUSH) {
            stopNpcMotion(caster);
        }
    }

    /** Silent cache eviction without client cues. */
    public static void clearActiveShield(UUID playerId) {
        if (playerId != null) {
            ACTIVE.remove(playerId);
            LAST_DENY_MESSAGE.remove(playerId);
        }
    }

    // -------------------------------------------------------------------------------------
    // NPC steering
    // -------------------------------------------------------------------------------------

    private static void ensureNpcHooks() {
        if (npcHooksRegistered) {
            return;
        }
        npcHooksRegistered = true;
        NeoForge.EVENT_BUS.addListener(QuincyLichtSchild::onNpcTickPre);
        NeoForge.EVENT_BUS.addListener(QuincyLichtSchild::onNpcTickPost);
        NeoForge.EVENT_BUS.addListener(QuincyLichtSchild::onNpcServerTick);
    }

    /**
     * Runs before the NPC's own tick. For any NPC shield outside RECOVER it stops path navigation,
     * and during RUSH it zeroes horizontal velocity so that only moveNpcStep moves the body
     * forward.
     */
    private static void onNpcTickPre(EntityTickEvent.Pre event) {
        RushState state = npcState(event.getEntity());
        if (state == null || state.phase == Phase.RECOVER
                || !(event.getEntity() instanceof LivingEntity caster)) {
            return;
        }
        if (caster instanceof Mob mob) {
            mob.getNavigation().stop(); // the rush drives the body; nothing else may steer this tick
        }
        if (state.phase != Phase.RUSH) {
            return;
        }
        // A grounded NPC facing a climbable ledge gets upward motion to clear it.
        double vertical = caster.getDeltaMovement().y;
        // The probe uses HOP_PROBE instead of the WALL_PROBE used in tickRush.
        if (caster.onGround()
                && LichtSchildRushMath.classify(caster.getBoundingBox(), state.heading(),
                HOP_PROBE, box -> caster.level().noCollision(caster, box))
                == LichtSchildRushMath.Obstacle.LEDGE) {
            vertical = Math.max(vertical, HOP_VELOCITY);
        }
        // Horizontal motion is dropped; the post-tick step moves the body along the heading.
        caster.setDeltaMovement(0.0, vertical, 0.0);
    }

    /**
     * After the NPC's own tick, a rushing NPC is moved one step along the heading before tick
     * runs, so the progress that tick measures already includes this step.
     */
    private static void onNpcTickPost(EntityTickEvent.Post event) {
        RushState state = npcState(event.getEntity());
        if (state == null
                || !(event.getEntity() instanceof LivingEntity caster)
                || !(caster.level() instanceof ServerLevel level)) {
            return;
        }
        if (state.phase == Phase.RUSH && caster.isAlive() && !caster.isPassenger()) {
            Vec3 heading = state.heading();
            // Per-tick rush step for NPCs; recentProgress assumes this same value for slots that
            // are not yet filled.
            double speed = 0.8418000000000001;
            moveNpcStep(caster, heading.x * speed, heading.z * speed);
        }
        tick(level, caster, state);
    }

    /** Moves the NPC one rush step, leaving its velocity unchanged. */
    static void moveNpcStep(LivingEntity caster, double x, double z) {
        Vec3 kept = caster.getDeltaMovement();
        caster.move(MoverType.SELF,
                // A small downward component keeps a grounded body on the ground.
                new Vec3(x, caster.onGround() ? -NPC_GROUND_PROBE : 0.0, z));
        // Restore the velocity from before the move.
        caster.setDeltaMovement(kept);
    }

    /**
     * Sweeps NPC entries once per server tick, apart from the entity's own tick. An entry whose
     * entity is missing or removed is dropped without cues, and a state one tick past the lifetime
     * cap is cleared with cues.
     */
    private static void onNpcServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Drop entries whose NPC is gone; clear shields that outlived their maximum lifetime.
        for (Map.Entry<UUID, RushState> entry : ACTIVE.entrySet()) {
            RushState state = entry.getValue();
            if (!state.npc) {
                continue;
            }
            Entity entity = state.level == null ? null : state.level.getEntity(entry.getKey());
            if (!(entity instanceof LivingEntity caster) || caster.isRemoved()) {
                ACTIVE.remove(entry.getKey(), state);
                continue;
            }
            // The extra tick lets tick's own age check, which clears above 145, act first while
            // the entity is still ticking.
            if (state.level.getGameTime() - state.startTick > maxLifetimeTicks() + 1) {
                clear(caster);
            }
        }
    }

    /**
     * Returns a state only for server-side living non-players whose entry is marked npc, so a
     * player's shield is never driven by the NPC listeners as well as by onPlayerTick.
     */
    private static RushState npcState(Entity entity) {
        if (ACTIVE.isEmpty()
                || !(entity instanceof LivingEntity)
                || entity instanceof Player
                || entity.level().isClientSide()) {
            return null;
        }
        RushState state = ACTIVE.get(entity.getUUID());
        return state != null && state.npc ? state : null;
    }

    /**
     * Aims again at the recorded target each tick while it is alive and present in this level;
     * once it is gone, the current yaw is kept as the desired yaw.
     */
    private static float npcDesiredYaw(ServerLevel level, LivingEntity caster, RushState state) {
        LivingEntity target = state.targetId != null
                && level.getEntity(state.targetId) instanceof LivingEntity living
                && living.isAlive() && !living.isRemoved() ? living : null;
        return yawToward(caster, target, state.currentYaw);
    }

    private static float yawToward(LivingEntity caster, @Nullable LivingEntity target,
                                   float fallback) {
        if (target == null) {
            return fallback;
        }
        // Example: a target 0.0001 blocks away horizontally gives a squared distance of 1e-8,
        // below 1e-6, so the fallback yaw is used.
        Vec3 to = target.position().subtract(caster.position());
        // Too close horizontally to give a direction.
        return to.horizontalDistanceSqr() < 1.0E-6 ? fallback : LichtSchildRushMath.yawFromHeading(to);
    }

    /**
     * Upward motion is dropped as well, so a hop in progress ends there.
     */
    private static void stopNpcMotion(LivingEntity caster) {
        // Zero the rush motion but keep any fall the body already has.
        Vec3 motion = caster.getDeltaMovement();
        caster.setDeltaMovement(0.0, Math.min(motion.y, 0.0), 0.0);
    }

    // -------------------------------------------------------------------------------------
    // Rush transitions
    // -------------------------------------------------------------------------------------

    /** Upper bound on a shield's total lifetime in ticks. */
    private static int maxLifetimeTicks() {
        // Checked in tick against the age since begin, and in onNpcServerTick with one extra tick.
        return 145;
    }

    /**
     * Resets the measuring position to where the body is now, so movement during the cast is not
     * counted as rush progress, and sets the heading back to the locked yaw.
     */
    private static void beginRush(ServerLevel level, LivingEntity caster,
                                  RushState state, long now) {
        state.phase = Phase.RUSH;
        state.phaseTick = now;
        state.lastPosition = caster.position();
        state.currentYaw = state.lockedYaw;
        // Latency in milliseconds divided by 50 gives ticks, clamped to 0..20. Example: 230 ms
        // gives 4 ticks, so the grace period is 6 + 4 = 10 ticks; NPCs always get 6.
        int latencyTicks = caster instanceof ServerPlayer player
                ? Mth.clamp(player.connection == null ? 0 : player.connection.latency() / 50, 0,
                20) : 0;
        state.stallGraceTicks = BASE_STALL_GRACE_TICKS + latencyTicks;
        BleachNetwork.sendLichtSchildToTrackingAndSelf(caster, LichtSchildPayload.Phase.RUSH,
                caster.position(), state.heading());
        // The rush animation loops for 80 ticks, the same as the rush time limit in tickRush.
        sendAnimation(caster, ANIM_RUSH, 80, true);
    }

    /**
     * Each tick steers, measures progress, then checks in order for contact, a wall with low
     * recent progress, a pinned ledge, a stall, and the 80-tick limit. The first check that fires
     * ends the rush, so a target in contact always wins over a wall.
     */
    private static void tickRush(ServerLevel level, LivingEntity caster,
                                 RushState state, long now) {
        long rushAge = now - state.phaseTick;
        // Progress this tick is measured along last tick's heading.
        Vec3 previousHeading = state.heading();

        // Players steer with their look, NPCs toward their target, within the steering limits.
        float desiredYaw = state.npc ? npcDesiredYaw(level, caster, state) : caster.getYRot();
        // steerYaw receives both the locked yaw and the current yaw; its result becomes currentYaw
        // and so sets the heading for this tick's contact and wall checks.
        state.currentYaw = LichtSchildRushMath.steerYaw(state.lockedYaw, state.currentYaw, desiredYaw);
        Vec3 heading = state.heading();

        Vec3 position = caster.position();
        // A null lastPosition yields zero progress for this tick instead of failing.
        Vec3 previous = state.lastPosition == null ? position : state.lastPosition;
        // Only movement along the old heading counts, so sideways or backward motion adds zero or
        // less. Example: moving (0.6, 0, 0.6) with heading (0, 0, 1) records 0.6.
        double progress = position.subtract(previous).dot(previousHeading);
        state.recordProgress(progress);
        state.lastPosition = position;

        // The contact box covers the path since last tick, so a fast step does not skip past a
        // target.
        LivingEntity target = findContact(level, caster, previous, position, heading);
        if (target != null) {
            slam(level, caster, state, target, heading, now);
            return;
        }

        // An obstacle ahead with too little recent progress is a wall impact.
        LichtSchildRushMath.Obstacle obstacle = LichtSchildRushMath.classify(caster.getBoundingBox(),
                heading, WALL_PROBE, box -> level.noCollision(caster, box));
        // Equals two steps of 0.8418, the expected progress over WALL_PROGRESS_WINDOW ticks.
        double expectedRecent = 1.6836000000000002;
        // Skipped on the first rush tick, when rushAge is 0.
        if (rushAge >= 1 && LichtSchildRushMath.isWallImpact(obstacle, state.recentProgress(
                WALL_PROGRESS_WINDOW), expectedRecent)) {
            wallImpact(level, caster, state, heading, now);
            return;
        }

        // Pinned against a ledge for LEDGE_STUCK_TICKS after the grace period: treat it as a wall.
        if (obstacle == LichtSchildRushMath.Obstacle.LEDGE && rushAge >= state.stallGraceTicks
                && progress < 0.29463) {
            // Example: with a grace period of 6, a rush pinned at a ledge from rushAge 6 with
            // under 0.29463 progress per tick reaches eight counted ticks at rushAge 13 and hits
            // the wall. Any tick with more progress, or with no ledge ahead, resets the count.
            state.ledgeStuckTicks++;
            if (state.ledgeStuckTicks >= LEDGE_STUCK_TICKS) {
                wallImpact(level, caster, state, heading, now);
                return;
            }
        } else {
            state.ledgeStuckTicks = 0;
        }

        // Stall after the grace period: a wall impact if blocked, otherwise the shield dissolves.
        if (rushAge >= state.stallGraceTicks + STALL_WINDOW
                && LichtSchildRushMath.isStalled(state.recentProgress(STALL_WINDOW),
                8.418000000000001)) {
            // Any obstacle other than CLEAR turns a stall into a wall impact with its cue and
            // sound; in open space the shield dissolves instead.
            if (obstacle != LichtSchildRushMath.Obstacle.CLEAR) {
                wallImpact(level, caster, state, heading, now);
            } else {
                dissolve(level, caster, state, now, true);
            }
            return;
        }

        // Hard rush limit of 80 ticks, matching the looping rush animation.
        if (rushAge >= 80) {
            dissolve(level, caster, state, now, true);
        }
    }

    /**
     * Stretches the current bounding box back to last tick's position, forward by CONTACT_REACH,
     * and pads it by 0.2 horizontally and 0.1 vertically. Among the valid living entities in that
     * box, it returns the one whose reference point lies least far ahead of the chest along the
     * heading, or null if there is none.
     */
    private static LivingEntity findContact(ServerLevel level, LivingEntity caster,
                                            Vec3 from, Vec3 to, Vec3 heading) {
        AABB box = caster.getBoundingBox();
        // from minus to points backwards, so the box grows toward where the caster was last tick.
        Vec3 sweep = from.subtract(to);
        AABB swept = box.expandTowards(sweep.x, sweep.y, sweep.z)
                .expandTowards(heading.x * CONTACT_REACH, 0.0, heading.z * CONTACT_REACH)
                .inflate(0.2, 0.1, 0.2);
        Vec3 chest = chest(caster);
        LivingEntity best = null;
        double bestAlong = Double.MAX_VALUE;
        // Multipart targets are judged by their closest part; the nearest candidate along the heading wins.
        for (LivingEntity candidate : CombatGeometry.livingEntities(
                level, caster, swept, entity -> isValidTarget(caster, entity))) {
            Vec3 closest = CombatGeometry.multipart(candidate)
                    ? CombatGeometry.closestPoint(candidate, chest)
                    : candidate.getBoundingBox().getCenter();
            double along = closest.subtract(chest).dot(heading);
            // Points more than 0.35 behind the chest are ignored, so entities the rush has already
            // passed are not slammed.
            if (along >= -0.35 && along < bestAlong) {
                bestAlong = along;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Zeroes the target's invulnerability ticks so that a recent hit does not absorb SLAM_DAMAGE.
     * Hitstun and knockback are applied only if the target survives, and the shield enters IMPACT
     * whether or not the damage landed.
     */
    private static void slam(ServerLevel level, LivingEntity caster, RushState state,
                             LivingEntity target, Vec3 heading, long now) {
        Vec3 chest = chest(caster);
        // The contact point lies between the chest and the target's closest part.
        Vec3 targetPoint = CombatGeometry.multipart(target)
                ? CombatGeometry.closestPoint(target, chest)
                : target.getBoundingBox().getCenter();
        // The contact cue sits 60% of the way from the chest to the target point.
        Vec3 contact = chest.lerp(targetPoint, 0.6);
        target.invulnerableTime = 0;
        boolean landed = QuincyAbilityDamage.hurt(level, target,
                NpcQuincySupport.attackSource(caster), SLAM_DAMAGE);
        caster.setLastHurtMob(target);
        if (target.isAlive()) {
            CombatControlService.apply(caster, target, CombatControlRequest.hitstun(
                    SLAM_HITSTUN_TICKS).source(CONTROL_SOURCE).build());
            // Knockback replaces the target's velocity: with heading (0, 0, 1) it becomes (0,
            // 0.32, 0.62). hurtMarked flags the new velocity to be sent to clients.
            if (!CombatArmorService.blocksKnockback(target, caster)) {
                target.setDeltaMovement(heading.x * KNOCKBACK_HORIZONTAL, KNOCKBACK_VERTICAL,
                        heading.z * KNOCKBACK_HORIZONTAL);
                target.hurtMarked = true;
            }
        }
        // The hit is reported to NpcQuincySupport only when the damage call returned true.
        if (landed) {
            NpcQuincySupport.landed(caster, "licht_schild", target);
        }
        impact(level, caster, state, LichtSchildPayload.Phase.SLAM, contact, heading, now);
    }

    /**
     * Clips a ray from the chest forward for half the body width plus 0.9 blocks. Without a block
     * hit, the cue falls half the width plus WALL_PROBE ahead; for a body 0.6 wide that means a
     * 1.2-block ray and a fallback point 0.6 ahead.
     */
    private static void wallImpact(ServerLevel level, LivingEntity caster, RushState state,
                                   Vec3 heading, long now) {
        Vec3 chest = chest(caster);
        Vec3 reach = chest.add(heading.scale(caster.getBbWidth() * 0.5 + WALL_PROBE + 0.6));
        BlockHitResult hit = level.clip(new ClipContext(chest, reach, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        Vec3 point = hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation()
                : chest.add(heading.scale(caster.getBbWidth() * 0.5 + WALL_PROBE));
        impact(level, caster, state, LichtSchildPayload.Phase.WALL, point, heading, now);
    }

    /**
     * Shared end of a slam or wall hit: enters IMPACT, stops NPC motion, sends the given cue with
     * a randomised-pitch slam sound and the ten-tick slam animation, and starts the cooldown.
     */
    private static void impact(ServerLevel level, LivingEntity caster, RushState state,
                               LichtSchildPayload.Phase cue, Vec3 point, Vec3 heading, long now) {
        state.phase = Phase.IMPACT;
        state.phaseTick = now;
        if (state.npc) {
            stopNpcMotion(caster); // the shield is spent: no residual lurch into the recovery moment
        }
        BleachNetwork.sendLichtSchildToTrackingAndSelf(caster, cue, point, heading);
        playSound(level, point, BleachSounds.HEILIG_LICHT_SCHILD_SLAM,
                1.0F, 0.95F + level.getRandom().nextFloat() * 0.1F);
        sendAnimation(caster, ANIM_SLAM, 10, false);
        startCooldown(caster, state);
    }

    /**
     * Has two kinds of caller. With fromRush true, after a stall or the 80-tick limit, it starts
     * the cooldown and sends the recover animation at once. With fromRush false, after IMPACT, the
     * cooldown has already run and the recover animation is due four ticks later.
     */
    private static void dissolve(ServerLevel level, LivingEntity caster, RushState state,
                                 long now, boolean fromRush) {
        Vec3 heading = state.heading();
        Vec3 center = shieldCenter(caster, heading);
        BleachNetwork.sendLichtSchildToTrackingAndSelf(caster, LichtSchildPayload.Phase.DISSOLVE,
                center, heading);
        playSound(level, center, BleachSounds.HEILIG_LICHT_SCHILD_DISSOLVE, 1.0F, 1.0F);
        if (fromRush) {
            startCooldown(caster, state);
            if (state.npc) {
                stopNpcMotion(caster); // no blind momentum at the recovery moment
            }
        }
        state.phase = Phase.RECOVER;
        state.phaseTick = now;
        // Math.max(0, 4) is always 4, so the IMPACT path delays recovery by four ticks.
        state.recoverAt = fromRush ? now : now + Math.max(0, 4);
        state.recoverSent = false;
        // Only the fromRush path meets this condition at once; the other path is picked up later
        // by tick in RECOVER.
        if (now >= state.recoverAt) {
            state.recoverSent = true;
            sendAnimation(caster, ANIM_RECOVER, 7, false);
        }
    }

    /** Starts the ability cooldown once per shield; only players have one. */
    private static void startCooldown(LivingEntity caster, RushState state) {
        // The flag stops a second cooldown when a shield that already hit something later
        // dissolves.
        if (!state.cooldownStarted) {
            state.cooldownStarted = true;
            if (caster instanceof ServerPlayer player) {
                QuincyKidoAbilityDispatcher.startCooldownExternal(player, state.slotUsed,
                        QuincyKidoAbilityDispatcher.lichtSchildCooldownTicks());
            }
        }
    }

    /**
     * Players are judged by the rules below; every other caster defers to NpcQuincySupport.
     */
    private static boolean isValidTarget(LivingEntity owner, LivingEntity entity) {
        return owner instanceof ServerPlayer player
                ? isValidTarget(player, entity)
                : NpcQuincySupport.isValidTarget(owner, entity);
    }

    /**
     * Rejects the owner itself, dead, spectating or unattackable entities, anyone sharing a
     * vehicle or rider link with the owner, party members, allies in either direction, and players
     * in creative mode.
     */
    private static boolean isValidTarget(ServerPlayer owner, LivingEntity entity) {
        if (entity == null || entity == owner || !entity.isAlive() || entity.isSpectator()
                || !entity.isAttackable()) {
            return false;
        }
        if (entity.isPassengerOfSameVehicle(owner)
                || owner.hasPassenger(entity)
                || entity.hasPassenger(owner)) {
            return false;
        }
        if (PartyRelations.isSameParty(owner, entity)
                || owner.isAlliedTo(entity)
                || entity.isAlliedTo(owner)) {
            return false;
        }
        return !(entity instanceof ServerPlayer other) || !other.isCreative();
    }

    // -------------------------------------------------------------------------------------
    // Geometry helpers
    // -------------------------------------------------------------------------------------

    /** The direct entity (such as a projectile) if there is one, otherwise the attacker. */
    private static Entity incomingSource(DamageSource source) {
        if (source == null) {
            return null;
        }
        Entity direct = source.getDirectEntity();
        return direct != null ? direct : source.getEntity();
    }

    /** Chest-height reference point of the caster. */
    private static Vec3 chest(LivingEntity caster) {
        // Example: a body 1.8 tall gives a chest point 0.99 above the feet.
        return caster.position().add(0.0, caster.getBbHeight() * 0.55, 0.0);
    }

    /** Shield center: slightly ahead of the body at 62% of its height. */
    private static Vec3 shieldCenter(LivingEntity caster, Vec3 heading) {
        // Example: a body 1.8 tall facing +Z gives a center at the feet plus (0, 1.116, 0.55).
        return caster.position().add(0.0, caster.getBbHeight() * 0.62, 0.0).add(heading.scale(0.55));
    }

    /**
     * Projects the source onto the shield plane, clamped to the shield radius, so the block cue
     * appears on the shield edge closest to the source.
     */
    private static Vec3 shieldImpactPoint(LivingEntity caster, Vec3 heading, Vec3 sourceCenter) {
        Vec3 center = shieldCenter(caster, heading);
        Vec3 toSource = sourceCenter.subtract(center);
        // Removes the part of toSource that lies along the heading, leaving only the offset across
        // the shield face.
        Vec3 lateral = toSource.subtract(heading.scale(toSource.dot(heading)));
        double length = lateral.length();
        double contact = 0.65;
        // Example: a lateral length of 1.3 is scaled by 0.65 / 1.3 = 0.5 so the point lands on the
        // rim; offsets shorter than 0.65 are kept as they are.
        if (length > contact) {
            lateral = lateral.scale(contact / length);
        }
        return center.add(lateral);
    }

    private static void sendAnimation(LivingEntity caster, String clip, int durationTicks,
                                      boolean loop) {
        // The duration is raised to at least one tick, and playback speed is always 1.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, clip,
                Math.max(1, durationTicks), loop, 1.0F);
    }

    private static void playSound(ServerLevel level, Vec3 point,
                                  DeferredHolder<SoundEvent, SoundEvent> sound,
                                  float volume, float pitch) {
        // Holders that are not bound are skipped without playing anything.
        if (sound != null && sound.isBound()) {
            // Passing a null player sends the sound to all nearby players, the caster included.
            level.playSound(null, point.x, point.y, point.z, sound.value(),
                    SoundSource.PLAYERS, volume, pitch);
        }
    }

    private static void sendActionBar(ServerPlayer player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            // The true flag shows the message on the action bar instead of in chat.
            player.sendSystemMessage(Component.literal(message), true);
        }
    }

    /**
     * Mutable record for one shield, private to this class and changed only from its server tick
     * and event handlers.
     */
    private static final class RushState {
        private final int slotUsed;
        private final long startTick;
        private final float lockedYaw;
        /**
         * Holds ten progress samples, one per rush tick, overwritten oldest-first.
         */
        private final double[] progress = new double[STALL_WINDOW];
        private ServerLevel level;
        private Phase phase = Phase.CAST;
        private long phaseTick;
        private float currentYaw;
        private Vec3 lastPosition;
        private int progressCount;
        private int ledgeStuckTicks;
        private int stallGraceTicks = BASE_STALL_GRACE_TICKS;
        /**
         * Half of Long.MIN_VALUE, so now minus this value is huge but does not overflow.
         */
        private long lastBlockCueTick = Long.MIN_VALUE / 2;
        /**
         * Tick at which the recover animation becomes due, set by dissolve.
         */
        private long recoverAt;
        private boolean recoverSent;
        private boolean cooldownStarted;
        private boolean npc;
        private UUID targetId;

        private RushState(int slotUsed, long startTick, float lockedYaw, Vec3 position) {
            this.slotUsed = slotUsed;
            this.startTick = startTick;
            this.phaseTick = startTick;
            this.lockedYaw = lockedYaw;
            this.currentYaw = lockedYaw;
            this.lastPosition = position;
        }

        private Vec3 heading() {
            // The heading is derived from currentYaw on every call, so steering changes it
            // immediately.
            return LichtSchildRushMath.headingFromYaw(currentYaw);
        }

        /** Ring buffer of horizontal displacement along the forward axis, one entry per tick. */
        private void recordProgress(double value) {
            // Non-finite values are stored as zero so that one bad sample cannot spoil the sums.
            // Example: with progressCount at 12, the write lands in slot 2.
            progress[progressCount % progress.length] = Double.isFinite(value) ? value : 0.0;
            progressCount++;
        }

        /** Sum of the most recent `ticks` entries, unfilled slots counted at the full rush speed. */
        private double recentProgress(int ticks) {
            // Example: after 3 samples, a 10-tick query sums those 3 and adds 7 × 0.8418 = 5.8926,
            // so a new rush is not judged stalled just for lack of samples.
            int count = Math.min(Math.min(ticks, progress.length), progressCount);
            double sum = 0.0;
            for (int i = 1; i <= count; i++) {
                sum += progress[(progressCount - i) % progress.length];
            }
            return sum + (Math.min(ticks, progress.length) - count)
                    * 0.8418000000000001;
        }
    }
}
