/*
 * Runs a server-side, phase-by-phase ability cast for players and for casters that are not
 * players, with each live cast stored by entity UUID in a shared map. A cast starts from tryUse or
 * useNpc. After that, one shared tick driver moves it through CAST and RUSH, then either IMPACT,
 * FLIP, VOLLEY, DROP and LAND, or a RECOVER miss, sending network cues, animations and sounds at
 * each change. onPlayerTick drives player casts. Entity tick listeners, added on the first
 * non-player cast, drive the other casters and script their movement before and after the entity's
 * own tick. Volley arrows are simulated on the server as straight segments stepped each tick, and
 * the lockout and fall hooks read the shared map while a cast is live.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStil;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.cooldown.AbilityResourceService;
import net.mcreator.bleachcraft.inventory.BleachInventoryWhitelist;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.LichtRegenPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

/**
 * <p>Quincy Kido <i>Licht Regen</i>: a short rush that, on contact, strikes the
 * target and leads into a backflip and an arrow volley from a sigil at the bow
 * hand. A rush that finds nothing ends in a recovery with a partial Reiryoku
 * refund. Fall damage is cancelled from the backflip onward.</p>
 */
public final class QuincyLichtRegen {
    private QuincyLichtRegen() {}

    // ----- Cast --------------------------------------------------------------
    private static final double REI_COST = 18.0;

    // ----- Collision ---------------------------------------------------------
    /** Depth the capture box is pushed past the hull leading edge. */
    private static final double CONTACT_REACH = 0.6;
    /** Capture-box inflation so a barely grazing hull still registers. */
    private static final double CONTACT_INFLATE = 0.25;
    /**
     * Forward probe depth passed to the obstacle classifier when checking whether the rush has run
     * into a wall.
     */
    private static final double WALL_PROBE = 0.3;
    /** Sliding window the wall-impact check reads rush progress from. */
    private static final int WALL_PROGRESS_WINDOW = 2;
    /**
     * Padding added to each hull before an arrow segment is clipped against it, so near misses
     * still connect.
     */
    private static final double ARROW_HIT_INFLATE = 0.3;

    // ----- Misc tunables -----------------------------------------------------
    /** Minimum move before the aim point is re-mirrored to clients. */
    private static final double AIM_CUE_MIN_MOVE = 0.2;
    /**
     * How far straight down the crosshair fallback probes for ground when the 40-block look ray
     * hits nothing.
     */
    private static final double AIM_GROUND_PROBE = 32.0;
    private static final int FAILSAFE_EXTRA_TICKS = 60;
    /**
     * Minimum gap in game ticks between two lockout notices; with 20, a denial at tick 100 shows
     * the notice and the next one shows no earlier than tick 120.
     */
    private static final int DENY_MESSAGE_INTERVAL_TICKS = 20;
    /**
     * Forward probe depth used to detect a ledge in front of a rushing non-player caster.
     */
    private static final double HOP_PROBE = 0.7;
    /**
     * Upward speed given when such a ledge is found, used as a floor under the current vertical
     * speed rather than added to it.
     */
    private static final double HOP_VELOCITY = 0.42;

    /**
     * Art key passed to NpcQuincySupport.landed when the rush strike connects.
     */
    private static final String ART = "licht_regen";

    // ----- Animations --------------------------------------------------------
    private static final String ANIM_CAST = "heilig_licht_regen_cast";
    /**
     * Clip names sent to clients; the cast, impact, backflip, land and recover clips are sent as
     * one-shot, while the rush and volley clips are sent as looping.
     */
    private static final String ANIM_RUSH = "heilig_licht_regen_rush";
    private static final String ANIM_IMPACT = "heilig_licht_regen_impact";
    private static final String ANIM_BACKFLIP = "heilig_licht_regen_backflip";
    private static final String ANIM_VOLLEY = "heilig_licht_regen_volley";
    private static final String ANIM_LAND = "heilig_licht_regen_land";
    private static final String ANIM_RECOVER = "heilig_licht_regen_recover";

    /**
     * Source tag attached to the hitstun that the rush strike applies to its target.
     */
    private static final String CONTROL_SOURCE = "quincy_licht_regen_impact";

    /**
     * Live casts by caster UUID. An entry exists from begin until the cast ends or is cleared, and
     * while it exists it blocks a second cast by the same entity. A concurrent map lets the
     * server-tick sweep remove entries while it iterates.
     */
    private static final Map<UUID, CastState> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Game tick of the last lockout notice shown to each player, read by denyAbilityUse to
     * rate-limit the notice.
     */
    private static final Map<UUID, Long> LAST_DENY_MESSAGE = new ConcurrentHashMap<>();

    /**
     * Set once the entity and server tick listeners for non-player casters are on the event bus,
     * so they are added at most once.
     */
    private static boolean npcHooksRegistered;

    /** Lifecycle phase of a cast, read by the lockout checks. */
    enum Phase { CAST, RUSH, IMPACT, FLIP, VOLLEY, DROP, LAND, RECOVER }

    /** Starts LICHT REGEN from the registered KIDO quick slot (1-9). */
    public static boolean tryUse(ServerPlayer player, int slot1to9) {
        // Only server levels run casts. The slot number is carried into the cast state so the
        // cooldown can later be put on the same quick slot.
        if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide())
            return false;
        UUID id = player.getUUID();
        if (ACTIVE.containsKey(id)) {
            sendActionBar(player, "Licht Regen is already active.");
            return false;
        }
        if (!isQuincyRangedFocus(player)) {
            sendActionBar(player, "Licht Regen requires a Quincy ranged focus.");
            return false;
        }
        if (player.isPassenger()) {
            sendActionBar(player, "Cannot use Licht Regen while riding.");
            return false;
        }
        // Spending Reiryoku is the last check, so every earlier refusal costs nothing; once the
        // spend succeeds, the cast always begins.
        if (!AbilityUtils.spendRei(player, REI_COST)) {
            sendActionBar(player, "Not enough Reiryoku for Licht Regen.");
            return false;
        }
        begin(level, player, slot1to9, LichtSchildRushMath.wrapDegrees(player.getYRot()), null);
        return true;
    }

    /** Starts Licht Regen server-side for Quincy NPCs. */
    public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
        // Non-player casters pay no Reiryoku and get no action-bar feedback; players are rejected
        // here, so they can only start through tryUse.
        if (caster == null || caster instanceof Player || caster.level().isClientSide()
                || !(caster.level() instanceof ServerLevel level)) return false;
        if (!caster.isAlive() || caster.isRemoved() || caster.isPassenger()
                || (caster instanceof Mob mob && mob.isNoAi()) || ACTIVE.containsKey(caster.getUUID()))
            return false;
        // The NPC tick listeners are attached lazily on the first NPC cast, because player casts
        // are driven by onPlayerTick instead.
        ensureNpcHooks();
        // A target counts only if it is alive, is not the caster and is in the same level.
        // Otherwise the rush follows the caster's current yaw and the cast tracks no target.
        LivingEntity aimed = target != null && target != caster && target.isAlive()
                && target.level() == level ? target : null;
        // Slot -1 marks a cast with no quick slot; startCooldown never passes it on, because it
        // only acts for players.
        begin(level, caster, -1, LichtSchildRushMath.wrapDegrees(yawToward(caster, aimed, caster.getYRot())), aimed);
        return true;
    }

    /**
     * True from CAST through DROP. LAND and RECOVER count as inactive even though the entry still
     * exists in ACTIVE.
     */
    public static boolean npcActive(LivingEntity caster) {
        if (caster == null) return false;
        CastState state = ACTIVE.get(caster.getUUID());
        return state != null && state.phase.ordinal() <= Phase.DROP.ordinal();
    }

    /**
     * Ends a non-player cast early through the same clear path used for death or failure; calls on
     * the client are ignored.
     */
    public static void npcClear(LivingEntity caster) {
        if (caster == null || caster.level().isClientSide()) return;
        clear(caster);
    }

    /** Registers the cast and plays the cast cue; the rush starts a few ticks later. */
    private static void begin(ServerLevel level, LivingEntity caster, int slot1to9, float lockedYaw,
                              @Nullable LivingEntity target) {
        // phaseTick starts equal to startTick, so CAST timing and whole-cast age share the same
        // origin.
        CastState state = new CastState(slot1to9, level, level.getGameTime(), lockedYaw, caster.position());
        if (!(caster instanceof Player)) {
            state.npc = true;
            state.targetId = target == null ? null : target.getUUID();
        }
        ACTIVE.put(caster.getUUID(), state);
        // Any basic Quincy attack in progress is cancelled for players, and any item in use is
        // released, so nothing is being drawn when the cast begins.
        if (caster instanceof ServerPlayer player)
            QuincyBasicCombatService.cancelForLockout(player);
        caster.stopUsingItem();
        cue(caster, LichtRegenPayload.Phase.CAST, caster.position(), state.heading());
        playSound(level, caster.position(), BleachSounds.HEILIG_LICHT_REGEN_CAST, 1.0F, 1.0F);
        // The cast clip lasts 5 ticks, which covers the 3-tick CAST phase before tick moves on to
        // RUSH.
        sendAnimation(caster, ANIM_CAST, 5, false);
    }

    // ----- Lockout (abilities must not steal the channel) --------------------

    public static boolean locksAbilities(Entity entity) {
        // Only server-side players are ever locked. CAST through VOLLEY lock, so a player regains
        // abilities from DROP onward while still falling.
        if (!(entity instanceof Player) || entity.level() == null || entity.level().isClientSide())
            return false;
        CastState state = ACTIVE.get(entity.getUUID());
        return state != null && state.phase.ordinal() <= Phase.VOLLEY.ordinal();
    }

    /**
     * Actions that LichtRegenMath.allowsDuringCast permits still pass during the lockout; all
     * others are blocked.
     */
    public static boolean blocksAction(Entity entity, CombatAction action) {
        return !LichtRegenMath.allowsDuringCast(action) && locksAbilities(entity);
    }

    /**
     * Denies an ability use for a locked player, showing an action-bar note
     * at most once per interval. Returns {@code true} when the use must be
     * suppressed.
     */
    public static boolean denyAbilityUse(ServerPlayer player) {
        // Always returns true for a locked player; only the action-bar notice is rate-limited.
        if (!locksAbilities(player)) return false;
        long now = player.level().getGameTime();
        Long last = LAST_DENY_MESSAGE.get(player.getUUID());
        // The now < last case shows the notice again if game time is ever behind the stored tick.
        if (last == null || now - last >= DENY_MESSAGE_INTERVAL_TICKS || now < last) {
            LAST_DENY_MESSAGE.put(player.getUUID(), now);
            sendActionBar(player, "Abilities are locked during Licht Regen.");
        }
        return true;
    }

    // ----- Per-tick driving --------------------------------------------------

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only players with a live entry are ticked here; non-player casters are advanced by
        // onNpcTickPost.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) return;
        CastState state = ACTIVE.get(player.getUUID());
        if (state == null) return;
        tick(level, player, state);
    }

    /** Shared per-tick driver; {@code caster} is a player or server-side NPC. */
    private static void tick(ServerLevel level, LivingEntity caster, CastState state) {
        // Each of these ends the cast through clear, which starts no cooldown by itself: death,
        // spectator mode, mounting, a level other than the cast's own, or an AI-disabled
        // non-player caster.
        if (!caster.isAlive() || caster.isSpectator() || caster.isPassenger() || state.level != level
                || (state.npc && caster instanceof Mob mob && mob.isNoAi())) {
            clear(caster);
            return;
        }
        long now = level.getGameTime();
        long age = now - state.startTick;
        // Caps the whole cast at 206 ticks. A negative age, meaning game time is now before
        // startTick, is cleared the same way.
        if (age < 0L || age > maxLifetimeTicks()) {
            clear(caster);
            return;
        }
        boolean locked = state.phase.ordinal() <= Phase.VOLLEY.ordinal();
        // A heavy hit ends the cast even before the phase advances.
        if (locked && state.phase != Phase.CAST && isHitstunned(caster)) {
            // A stun after contact gives the full cooldown, and a stun before contact gives the
            // shorter miss cooldown; startCooldown ignores both once contact has already started
            // one. CAST is exempt, so a stun in the first three ticks does not end the cast.
            startCooldown(caster, state, state.contact
                    ? QuincyKidoAbilityDispatcher.lichtRegenCooldownTicks()
                    : QuincyKidoAbilityDispatcher.lichtRegenMissCooldownTicks());
            clear(caster);
            return;
        }
        // Keep a Quincy ranged weapon from being drawn while the cast is locked.
        if (locked && caster.isUsingItem()
                && QuincyBasicCombatService.isQuincyRangedStack(caster.getUseItem()))
            caster.stopUsingItem();
        // From FLIP onward, fall distance is reset every tick, so the drop after the volley builds
        // up none.
        if (state.phase.ordinal() >= Phase.FLIP.ordinal()) caster.resetFallDistance();
        // Worked timeline for a hit: CAST ends at age 3, IMPACT lasts 4 ticks, FLIP lasts 9,
        // VOLLEY ends at volley age 31, DROP waits at least 2 and at most 80 ticks for ground, and
        // LAND lasts at least 6 ticks and until every arrow has ended.
        switch (state.phase) {
            case CAST -> {
                if (age >= 3L) beginRush(level, caster, state, now);
            }
            // tickRush may move the state into IMPACT or RECOVER; the new phase is handled from
            // the next tick.
            case RUSH -> tickRush(level, caster, state, now);
            case IMPACT -> {
                if (now - state.phaseTick >= 4L)
                    beginFlip(level, caster, state, now);
            }
            case FLIP -> {
                if (now - state.phaseTick >= 9L)
                    beginVolley(level, caster, state, now);
            }
            case VOLLEY -> tickVolley(level, caster, state, now);
            case DROP -> {
                tickArrows(level, caster, state);
                long dropAge = now - state.phaseTick;
                // Stay airborne for at least one tick after the volley so the
                // fall reads, then land as soon as the ground is reached.
                if ((dropAge >= 2L && caster.onGround()) || dropAge >= 80L)
                    land(level, caster, state, now);
            }
            // The two-argument remove drops the entry only if it still maps to this state. Ending
            // through remove rather than clear sends no CLEAR cue and no animation message, so the
            // land clip plays out.
            case LAND -> {
                tickArrows(level, caster, state);
                if (now - state.phaseTick >= 6L
                        && state.arrows.isEmpty()) ACTIVE.remove(caster.getUUID(), state);
            }
            case RECOVER -> {
                if (now - state.phaseTick >= 6L)
                    ACTIVE.remove(caster.getUUID(), state);
            }
        }
    }

    // ----- Travel safety -----------------------------------------------------

    /** Fall damage is cancelled from the backflip onward, except in the miss recovery. */
    public static void onFall(LivingFallEvent event) {
        // Cancels fall damage only in FLIP, VOLLEY, DROP and LAND. The ACTIVE.isEmpty check
        // returns early in the usual case where no cast exists.
        LivingEntity entity = event.getEntity();
        if (ACTIVE.isEmpty() || entity == null || entity.level().isClientSide()) return;
        CastState state = ACTIVE.get(entity.getUUID());
        if (state != null && state.phase.ordinal() >= Phase.FLIP.ordinal()
                && state.phase != Phase.RECOVER) event.setCanceled(true);
    }

    /**
     * Death clears the cast, which also sends the CLEAR cue for the caster.
     */
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity == null || entity.level().isClientSide()) return;
        if (ACTIVE.containsKey(entity.getUUID())) clear(entity);
    }

    /** Clears the player's cast state. */
    public static void clearRuntimeState(ServerPlayer player) {
        // Delegates to clear, so when no cast exists the only effect is resetting the notice
        // timer.
        if (player == null) return;
        clear(player);
    }

    /**
     * Removes the notice timer first, then the cast. If no cast existed it returns before any
     * packet is sent. Arrows still in flight are dropped without HIT cues.
     */
    private static void clear(LivingEntity caster) {
        LAST_DENY_MESSAGE.remove(caster.getUUID());
        CastState removed = ACTIVE.remove(caster.getUUID());
        if (removed == null) return;
        removed.arrows.clear();
        cue(caster, LichtRegenPayload.Phase.CLEAR, caster.position(), Vec3.ZERO);
        // In LAND and RECOVER the final clip is left playing; any earlier phase also sends an
        // animation message with a blank clip name and zero duration alongside the CLEAR cue.
        if (removed.phase != Phase.LAND && removed.phase != Phase.RECOVER)
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, "", 0, false, 1.0F);
        // Only phases with scripted motion get their horizontal speed zeroed, so a non-player
        // caster cleared mid-rush or mid-air keeps no scripted speed.
        if (removed.npc && (removed.phase == Phase.RUSH || removed.phase == Phase.FLIP
                || removed.phase == Phase.VOLLEY)) stopNpcMotion(caster);
    }

    /**
     * Zeroes horizontal velocity and keeps the vertical part only when it points down: a y of 0.3
     * becomes 0, and a y of -0.5 stays -0.5.
     */
    private static void stopNpcMotion(LivingEntity caster) {
        Vec3 motion = caster.getDeltaMovement();
        caster.setDeltaMovement(0.0, Math.min(motion.y, 0.0), 0.0);
    }

    // ----- NPC scripted pre/post movement -----------------------------------

    private static void ensureNpcHooks() {
        if (npcHooksRegistered) return;
        npcHooksRegistered = true;
        NeoForge.EVENT_BUS.addListener(QuincyLichtRegen::onNpcTickPre);
        NeoForge.EVENT_BUS.addListener(QuincyLichtRegen::onNpcTickPost);
        NeoForge.EVENT_BUS.addListener(QuincyLichtRegen::onNpcServerTick);
    }

    /** Rush/flip/volley movement is scripted like the player's: the move AI is stopped in pre. */
    private static void onNpcTickPre(EntityTickEvent.Pre event) {
        // Runs before the entity's own tick. It stops navigation and rewrites velocity per phase
        // so the entity's AI cannot add its own movement on top of the scripted motion applied in
        // onNpcTickPost.
        CastState state = npcState(event.getEntity());
        if (state == null || state.phase.ordinal() > Phase.DROP.ordinal() || !(event.getEntity() instanceof LivingEntity caster)) return;
        if (caster instanceof Mob mob) mob.getNavigation().stop();
        Vec3 motion = caster.getDeltaMovement();
        switch (state.phase) {
            case CAST, IMPACT -> // Rooted: only downward motion survives.
                    caster.setDeltaMovement(0.0, Math.min(motion.y, 0.0), 0.0);
            case RUSH -> {
                double vertical = motion.y;
                // When grounded with a ledge classified within 0.7 ahead, vertical speed is raised
                // to at least 0.42 so the NPC climbs. Horizontal speed stays zero because the rush
                // step is applied after the tick.
                if (caster.onGround() && LichtSchildRushMath.classify(caster.getBoundingBox(), state.heading(),
                        HOP_PROBE, box -> caster.level().noCollision(caster, box))
                        == LichtSchildRushMath.Obstacle.LEDGE)
                    vertical = Math.max(vertical, HOP_VELOCITY);
                caster.setDeltaMovement(0.0, vertical, 0.0);
            }
            // All velocity is the synthesized motion; the rise/hover are steps.
            case FLIP, VOLLEY -> caster.setDeltaMovement(0.0, 0.0, 0.0);
            // Horizontal motion is kept; the vertical speed goes through dropVertical.
            case DROP -> caster.setDeltaMovement(motion.x, LichtRegenMath.dropVertical(motion.y), motion.z);
            default -> { }
        }
        if (state.phase.ordinal() >= Phase.FLIP.ordinal()) caster.resetFallDistance();
    }

    /**
     * Runs after the entity's own tick. It applies the scripted step for the phase, advances the
     * cast with the shared tick, then turns the caster toward the aim while it volleys or drops.
     */
    private static void onNpcTickPost(EntityTickEvent.Post event) {
        CastState state = npcState(event.getEntity());
        if (state == null || !(event.getEntity() instanceof LivingEntity caster)
                || !(caster.level() instanceof ServerLevel level)) return;
        if (caster.isAlive() && !caster.isPassenger()) {
            // Step tables are indexed from the first tick after the phase began: phaseAge 1 reads
            // step 0 and phaseAge 9 reads step 8, while phaseAge 0 applies no step.
            long phaseAge = level.getGameTime() - state.phaseTick;
            Vec3 step = null;
            switch (state.phase) {
                case RUSH -> {
                    Vec3 heading = state.heading();
                    // The rush moves half a block per tick along the current heading, which is up
                    // to 6 blocks over the 12-tick rush limit.
                    QuincyLichtSchild.moveNpcStep(caster, heading.x * 0.5, heading.z * 0.5);
                }
                case FLIP -> // Applied as one direct step rather than a velocity.
                        step = phaseAge >= 1L
                                ? LichtRegenMath.flipStep((int) phaseAge - 1, state.back) : null;
                case VOLLEY -> step = phaseAge >= 1L
                        ? LichtRegenMath.hoverStep((int) phaseAge - 1, state.back) : null;
                default -> { }
            }
            // Steps that are not finite are skipped, so no NaN or infinite offset is passed to
            // move.
            if (step != null && step.isFinite()) caster.move(MoverType.SELF, step);
        }
        tick(level, caster, state);
        // The identity check skips facing when tick has cleared or ended the cast on this same
        // tick.
        if (ACTIVE.get(caster.getUUID()) == state && state.aim != null
                && (state.phase == Phase.VOLLEY || state.phase == Phase.DROP))
            faceAim(caster, state.aim);
    }

    /** Clears NPC sessions whose entities cannot appear in the player tick stream. */
    private static void onNpcServerTick(ServerTickEvent.Post event) {
        // Fallback sweep for non-player casts. An entry whose entity is gone or removed is dropped
        // without cues. One whose entity is still present but older than 207 ticks is cleared, one
        // tick past the limit that tick itself enforces when the entity ticks.
        if (ACTIVE.isEmpty()) return;
        for (Map.Entry<UUID, CastState> entry : ACTIVE.entrySet()) {
            CastState state = entry.getValue();
            if (!state.npc) continue;
            Entity entity = state.level.getEntity(entry.getKey());
            if (entity instanceof LivingEntity caster && !caster.isRemoved()) {
                if (state.level.getGameTime() - state.startTick > maxLifetimeTicks() + 1)
                    clear(caster);
            } else {
                ACTIVE.remove(entry.getKey(), state);
            }
        }
    }

    /**
     * Returns the state only for a server-side living entity that is not a player and has an NPC
     * cast; filtering out players keeps their casts from being driven twice.
     */
    private static CastState npcState(Entity entity) {
        if (ACTIVE.isEmpty() || !(entity instanceof LivingEntity) || entity instanceof Player
                || entity.level().isClientSide()) return null;
        CastState state = ACTIVE.get(entity.getUUID());
        return state != null && state.npc ? state : null;
    }

    /**
     * Resolves the stored target UUID in the given level. A missing, dead, removed or non-living
     * entity gives null, which callers treat as no target.
     */
    private static LivingEntity npcTarget(ServerLevel level, CastState state) {
        return state.targetId != null && level.getEntity(state.targetId) instanceof LivingEntity living
                && living.isAlive() && !living.isRemoved() ? living : null;
    }

    /**
     * Returns the yaw from caster to target. It falls back when there is no target or when the
     * target is horizontally almost on top of the caster (squared distance under 1.0E-6), where no
     * direction exists.
     */
    private static float yawToward(LivingEntity caster, @Nullable LivingEntity target, float fallback) {
        if (target == null) return fallback;
        Vec3 to = target.position().subtract(caster.position());
        return to.horizontalDistanceSqr() < 1.0E-6 ? fallback : LichtSchildRushMath.yawFromHeading(to);
    }

    /**
     * Sets body, head and view yaw and the pitch toward the aim, measured from the eyes. Pitch is
     * negative when looking up, so an aim 1 block up and 1 block away gives -45. Aims that are
     * straight above, straight below or not finite are ignored.
     */
    private static void faceAim(LivingEntity caster, Vec3 aim) {
        Vec3 to = aim.subtract(caster.getEyePosition());
        double horizontal = Math.sqrt(to.x * to.x + to.z * to.z);
        if (!to.isFinite() || horizontal < 1.0E-4) return;
        float yaw = LichtSchildRushMath.yawFromHeading(to);
        float pitch = (float) -Math.toDegrees(Math.atan2(to.y, horizontal));
        caster.setYRot(yaw);
        caster.setXRot(pitch);
        caster.setYHeadRot(yaw);
        caster.setYBodyRot(yaw);
    }

    // ----- Rush --------------------------------------------------------------

    private static void beginRush(ServerLevel level, LivingEntity caster, CastState state, long now) {
        // Steering starts from the locked yaw, and progress is measured from the position at rush
        // start.
        state.phase = Phase.RUSH;
        state.phaseTick = now;
        state.lastPosition = caster.position();
        state.currentYaw = state.lockedYaw;
        cue(caster, LichtRegenPayload.Phase.RUSH, caster.position(), state.heading());
        playSound(level, caster.position(), BleachSounds.HEILIG_LICHT_REGEN_RUSH, 1.0F, 1.0F);
        // The rush clip loops for 14 ticks, a little longer than the 12-tick rush limit.
        sendAnimation(caster, ANIM_RUSH, 14, true);
    }

    /**
     * Per rush tick: steer, record forward progress, test for contact, then test for a wall or
     * timeout. Contact is tested first, so a target reached on the same tick as a wall still
     * counts as a hit.
     */
    private static void tickRush(ServerLevel level, LivingEntity caster, CastState state, long now) {
        long rushAge = now - state.phaseTick;
        // The heading from before steering is used for progress, because this tick's displacement
        // was made along it.
        Vec3 previousHeading = state.heading();
        // Players steer with their current look yaw. NPCs steer toward their target and hold their
        // course when it is gone.
        float desiredYaw = state.npc
                ? yawToward(caster, npcTarget(level, state), state.currentYaw) : caster.getYRot();
        state.currentYaw = LichtRegenMath.steerYaw(state.lockedYaw, state.currentYaw, desiredYaw);
        Vec3 heading = state.heading();
        Vec3 position = caster.position();
        Vec3 previous = state.lastPosition == null ? position : state.lastPosition;
        // Progress is the displacement projected on the old heading: moving 0.5 forward and 0.2
        // sideways records 0.5, and being pushed back records a negative value.
        state.recordProgress(position.subtract(previous).dot(previousHeading));
        state.lastPosition = position;

        LivingEntity target = findContact(level, caster, previous, position, heading);
        if (target != null) {
            contact(level, caster, state, target, heading, now);
            return;
        }
        // Stalled progress against a wall, or running out of rush time, ends
        // the rush as a miss.
        LichtSchildRushMath.Obstacle obstacle = LichtSchildRushMath.classify(
                caster.getBoundingBox(), heading, WALL_PROBE,
                box -> level.noCollision(caster, box));
        // The wall test waits until two progress samples can exist, then gives isWallImpact the
        // obstacle class, the sum from recentProgress and 1.0.
        if (rushAge >= WALL_PROGRESS_WINDOW
                && LichtSchildRushMath.isWallImpact(obstacle,
                        state.recentProgress(WALL_PROGRESS_WINDOW), 1.0))
            miss(level, caster, state, now);
        else if (rushAge >= 12L) miss(level, caster, state, now);
    }

    /**
     * Builds a capture box that covers the path from the previous position to the current one,
     * reaches 0.6 further along the heading, and is padded 0.25 sideways and 0.1 vertically. It
     * then picks the candidate nearest ahead of the chest, measured at the closest part point for
     * multipart entities and at the hull centre for others.
     */
    private static LivingEntity findContact(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to, Vec3 heading) {
        AABB box = caster.getBoundingBox();
        Vec3 sweep = from.subtract(to);
        AABB swept = box.expandTowards(sweep.x, sweep.y, sweep.z)
                .expandTowards(heading.x * CONTACT_REACH, 0.0, heading.z * CONTACT_REACH)
                .inflate(CONTACT_INFLATE, 0.1, CONTACT_INFLATE);
        Vec3 chest = chest(caster);
        LivingEntity best = null;
        double bestAlong = Double.MAX_VALUE;
        for (LivingEntity candidate : CombatGeometry.livingEntities(level, caster, swept, entity -> isValidTarget(caster, entity))) {
            Vec3 closest = CombatGeometry.multipart(candidate)
                    ? CombatGeometry.closestPoint(candidate, chest)
                    : candidate.getBoundingBox().getCenter();
            double along = closest.subtract(chest).dot(heading);
            // A candidate more than 0.35 behind the chest along the heading is ignored. Among the
            // rest, the smallest forward distance wins, and on a tie the first one seen. The
            // negated comparison also skips NaN distances.
            if (along < -0.35 || !(along < bestAlong)) continue;
            bestAlong = along;
            best = candidate;
        }
        return best;
    }

    // ----- Impact ------------------------------------------------------------

    private static void contact(ServerLevel level, LivingEntity caster, CastState state, LivingEntity target, Vec3 heading, long now) {
        // Resolves the strike with 4 damage, a 20-tick hitstun and a small knockback along the
        // heading, then switches to IMPACT and starts the full cooldown.
        Vec3 chest = chest(caster);
        Vec3 targetPoint = CombatGeometry.multipart(target)
                ? CombatGeometry.closestPoint(target, chest) : target.getBoundingBox().getCenter();
        // Effects play 60% of the way from the caster's chest to the struck point.
        Vec3 point = chest.lerp(targetPoint, 0.6);
        // Clearing invulnerability frames lets the strike land even if the target was just hurt by
        // something else.
        target.invulnerableTime = 0;
        boolean landed = QuincyAbilityDamage.hurt(level, target,
                NpcQuincySupport.attackSource(caster), 4.0F);
        caster.setLastHurtMob(target);
        // Control and knockback are applied whenever the target is still alive, even if the hurt
        // call reported no damage.
        if (target.isAlive()) {
            CombatControlService.apply(caster, target, CombatControlRequest.hitstun(
                    20).source(CONTROL_SOURCE).build());
            if (!CombatArmorService.blocksKnockback(target, caster)) {
                // Knockback replaces the target's velocity with 0.3 along the heading and 0.25
                // upward; hurtMarked makes the server send the new velocity to clients.
                target.setDeltaMovement(heading.x * 0.3,
                        0.25, heading.z * 0.3);
                target.hurtMarked = true;
            }
        }
        if (landed) NpcQuincySupport.landed(caster, ART, target);
        // An NPC whose target is gone adopts the struck entity, so the volley aims at it.
        if (state.npc && npcTarget(level, state) == null) state.targetId = target.getUUID();
        state.contact = true;
        // The struck position is stored now because beginFlip reads it four ticks later, when the
        // target may have moved.
        state.targetPosition = target.position();
        state.phase = Phase.IMPACT;
        state.phaseTick = now;
        if (state.npc) stopNpcMotion(caster);
        cue(caster, LichtRegenPayload.Phase.CONTACT, point, heading);
        playSound(level, point, BleachSounds.HEILIG_LICHT_REGEN_IMPACT, 1.0F, 0.95F + level.getRandom().nextFloat() * 0.1F);
        sendAnimation(caster, ANIM_IMPACT, 6, false);
        // The cooldown starts at contact, so a later hitstun or clear cannot swap it for the miss
        // cooldown.
        startCooldown(caster, state, QuincyKidoAbilityDispatcher.lichtRegenCooldownTicks());
    }

    // ----- Miss --------------------------------------------------------------

    private static void miss(ServerLevel level, LivingEntity caster, CastState state, long now) {
        // Only players get the partial refund, and the miss cooldown replaces the full one.
        state.phase = Phase.RECOVER;
        state.phaseTick = now;
        if (state.npc) stopNpcMotion(caster);
        cue(caster, LichtRegenPayload.Phase.MISS, caster.position(), state.heading());
        sendAnimation(caster, ANIM_RECOVER, 6, false);
        if (caster instanceof ServerPlayer player)
            AbilityResourceService.refundRei(player, LichtRegenMath.missRefund(REI_COST));
        startCooldown(caster, state, QuincyKidoAbilityDispatcher.lichtRegenMissCooldownTicks());
    }

    // ----- Flip --------------------------------------------------------------

    private static void beginFlip(ServerLevel level, LivingEntity caster, CastState state, long now) {
        // The back vector is fixed once per flip and reused by the flip and hover step tables and
        // by the FLIP cue.
        state.phase = Phase.FLIP;
        state.phaseTick = now;
        // Flung away from the struck target: the rise and the hover after it
        // carry the caster away from wherever the impact happened.
        state.back = LichtRegenMath.backDirection(caster.position(), state.targetPosition, state.heading());
        cue(caster, LichtRegenPayload.Phase.FLIP, caster.position(), state.back);
        playSound(level, caster.position(), BleachSounds.HEILIG_LICHT_REGEN_FLIP, 1.0F, 1.0F);
        sendAnimation(caster, ANIM_BACKFLIP, 11, false);
    }

    // ----- Volley ------------------------------------------------------------

    private static void beginVolley(ServerLevel level, LivingEntity caster, CastState state, long now) {
        state.phase = Phase.VOLLEY;
        state.phaseTick = now;
        // The first aim is set here and also recorded as the last cued aim, so tickVolley sends
        // AIM only after the aim moves more than 0.2.
        state.aim = aimPoint(level, caster, state);
        state.lastAimCue = state.aim;
        cue(caster, LichtRegenPayload.Phase.VOLLEY, state.aim, Vec3.ZERO);
        Vec3 centre = sigilCentre(caster, state.aim);
        playSound(level, centre, BleachSounds.HEILIG_LICHT_REGEN_SIGIL, 1.0F, 1.0F);
        // The volley clip is sent as looping for 112 ticks; the land clip replaces it on landing.
        sendAnimation(caster, ANIM_VOLLEY, 112, true);
        // Run the first volley tick right away.
        tickVolley(level, caster, state, now);
    }

    /**
     * Each volley tick updates or locks the aim, fires the arrows owed by this age, steps live
     * arrows, and at age 31 moves to DROP.
     */
    private static void tickVolley(ServerLevel level, LivingEntity caster, CastState state, long now) {
        long volleyAge = now - state.phaseTick;
        // Until LichtRegenMath.aimLocked reports true, the aim follows the caster. After that it
        // stays fixed, and state.locked makes the LOCK cue and sound fire once.
        if (!LichtRegenMath.aimLocked(volleyAge)) {
            state.aim = aimPoint(level, caster, state);
            // Distances are compared squared, so 0.2 becomes 0.04 and an aim drift of 0.15 sends
            // no cue.
            if (state.lastAimCue == null || state.aim.distanceToSqr(state.lastAimCue)
                    > AIM_CUE_MIN_MOVE * AIM_CUE_MIN_MOVE) {
                state.lastAimCue = state.aim;
                cue(caster, LichtRegenPayload.Phase.AIM, state.aim, Vec3.ZERO);
            }
        } else if (!state.locked) {
            state.locked = true;
            cue(caster, LichtRegenPayload.Phase.LOCK, state.aim, Vec3.ZERO);
            playSound(level, sigilCentre(caster, state.aim), BleachSounds.HEILIG_LICHT_REGEN_LOCK, 1.0F, 1.0F);
        }
        // arrowsDue gives the total that should have been fired by this age. The loop catches up
        // to it, so a skipped tick fires several arrows at once with consecutive indices.
        int due = LichtRegenMath.arrowsDue(volleyAge);
        while (state.fired < due) fireArrow(level, caster, state, state.fired++);
        tickArrows(level, caster, state);
        // The volley ends with exactly 30 arrows, indexed 0 to 29.
        if (volleyAge >= 31L) {
            // Fire any arrows still owed before the volley ends.
            while (state.fired < 30) fireArrow(level, caster, state, state.fired++);
            // The last arrow is loosed: the backflip ends and the caster falls.
            state.phase = Phase.DROP;
            // DROP timing starts here. onNpcTickPre now passes vertical speed through
            // dropVertical, and tick waits for ground.
            state.phaseTick = now;
            Vec3 centre = sigilCentre(caster, state.aim);
            cue(caster, LichtRegenPayload.Phase.FADE, centre, Vec3.ZERO);
            playSound(level, centre, BleachSounds.HEILIG_LICHT_REGEN_FADE, 1.0F, 1.0F);
        }
    }

    /**
     * Each arrow spawns at a random point on the sigil at the bow hand and flies toward a random
     * point around the aim. The path is extended by flightEnd and cut short at the first block
     * collider.
     */
    private static void fireArrow(ServerLevel level, LivingEntity caster, CastState state, int index) {
        RandomSource random = level.getRandom();
        Vec3 hand = LichtRegenMath.bowHand(caster.position(), caster.getYRot());
        Vec3 normal = LichtRegenMath.sigilNormal(hand, state.aim, caster.getLookAngle());
        Vec3 centre = LichtRegenMath.sigilCentre(hand, normal);
        Vec3 from = LichtRegenMath.spawnPoint(centre, normal, random.nextDouble(), random.nextDouble());
        Vec3 target = LichtRegenMath.targetPoint(state.aim, random.nextDouble(), random.nextDouble());
        Vec3 end = LichtRegenMath.flightEnd(from, target);
        BlockHitResult blocked = level.clip(new ClipContext(
                from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Blocks are tested once, at spawn; later steps only test entities along the shortened
        // segment.
        if (blocked.getType() == HitResult.Type.BLOCK) end = blocked.getLocation();
        Arrow arrow = new Arrow(index, from, end);
        state.arrows.add(arrow);
        // The ARROW cue carries the index, start and end so clients can draw the same flight, and
        // the later HIT cue reuses the index.
        cue(caster, LichtRegenPayload.Phase.ARROW, index, from, end, false);
    }

    // ----- Arrows ------------------------------------------------------------

    /** Steps every live arrow and drops the ones that ended. */
    private static void tickArrows(ServerLevel level, LivingEntity caster, CastState state) {
        // Finished arrows are collected and removed after the loop, since removing from an
        // ArrayList while iterating it would throw.
        if (state.arrows.isEmpty()) return;
        List<Arrow> done = new ArrayList<>();
        for (Arrow arrow : state.arrows) if (arrow.step(level, caster, state)) done.add(arrow);
        state.arrows.removeAll(done);
    }

    /**
     * Enters LAND; tick removes the entry once 6 ticks have passed and every arrow has ended.
     */
    private static void land(ServerLevel level, LivingEntity caster, CastState state, long now) {
        state.phase = Phase.LAND;
        state.phaseTick = now;
        cue(caster, LichtRegenPayload.Phase.LAND, caster.position(), Vec3.ZERO);
        sendAnimation(caster, ANIM_LAND, 6, false);
    }

    /**
     * Server-side arrow that moves 4 blocks per tick along a fixed straight line from spawn to
     * end, with no gravity.
     */
    private static final class Arrow {
        private final int index;
        private final Vec3 from;
        private final Vec3 end;
        private final Vec3 direction;
        private final double length;
        private double travelled;
        private int ticks;

        /**
         * A zero-length flight gets a straight-down direction so the arrow still has a unit
         * vector.
         */
        private Arrow(int index, Vec3 from, Vec3 end) {
            this.index = index;
            this.from = from;
            this.end = end;
            Vec3 line = end.subtract(from);
            this.length = line.length();
            this.direction = length < 1.0E-6 ? new Vec3(0.0, -1.0, 0.0) : line.scale(1.0 / length);
        }

        /** @return {@code true} when the arrow ended this tick. */
        private boolean step(ServerLevel level, LivingEntity owner, CastState state) {
            // Advances 4 blocks, clamped to the flight length, and tests only the segment covered
            // this tick. For a length of 10 the steps cover 0-4, 4-8 and 8-10, and the arrow ends
            // on the third step.
            ticks++;
            double start = travelled;
            travelled = Math.min(length, travelled + 4.0);
            Vec3 a = from.add(direction.scale(start));
            Vec3 b = from.add(direction.scale(travelled));
            EntityHit hit = findEntityOnSegment(level, owner, a, b);
            if (hit != null) {
                damage(level, owner, state, hit.entity());
                land(owner, hit.point(), true);
                return true;
            }
            // The 20-tick cap ends any arrow whose flight is longer than 80 blocks.
            if (travelled >= length - 1.0E-6 || ticks >= 20) {
                land(owner, b, false);
                return true;
            }
            return false;
        }

        /**
         * Sends the HIT cue at the impact or end point, flagged by whether an entity was struck.
         */
        private void land(LivingEntity owner, Vec3 point, boolean entity) {
            cue(owner, LichtRegenPayload.Phase.HIT, index, point, Vec3.ZERO, entity);
        }
    }

    /**
     * Struck entity, plus the point where the segment met its padded hull.
     */
    private record EntityHit(LivingEntity entity, Vec3 point) {}

    /** Nearest valid entity whose padded hull the arrow segment crosses. */
    private static EntityHit findEntityOnSegment(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end) {
        // Padding the search box by 1.3 lets large hulls beside the segment be found before exact
        // clipping.
        AABB search = new AABB(start, end).inflate(1.3);
        EntityHit best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : CombatGeometry.livingEntities(level, owner, search, entity -> isValidTarget(owner, entity))) {
            Vec3 point = CombatGeometry.multipart(candidate)
                    ? CombatGeometry.clip(candidate, start, end, ARROW_HIT_INFLATE).orElse(null)
                    : candidate.getBoundingBox().inflate(ARROW_HIT_INFLATE).clip(start, end).orElse(null);
            // A segment that starts inside a padded hull counts as a hit at its start point.
            if (point == null && candidate.getBoundingBox().inflate(ARROW_HIT_INFLATE).contains(start)) point = start;
            if (point == null) continue;
            // The candidate nearest to the segment start, by squared distance, wins.
            double distance = point.distanceToSqr(start);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new EntityHit(candidate, point);
            }
        }
        return best;
    }

    /**
     * Arrow damage is budgeted per target. budgetedArrowDamage gets the amount already recorded
     * and returns what this arrow may deal; zero or less skips the hit, and only a successful hurt
     * call adds to the record.
     */
    private static void damage(ServerLevel level, LivingEntity owner, CastState state, LivingEntity target) {
        float already = state.damageByTarget.getOrDefault(target.getUUID(), 0.0F);
        float amount = LichtRegenMath.budgetedArrowDamage(already);
        if (amount <= 0.0F) return;
        target.invulnerableTime = 0;
        // The GintoLetztStil multiplier scales the damage dealt but not the amount recorded
        // against the budget.
        float dealt = amount * GintoLetztStil.arrowMultiplier(owner);
        if (QuincyAbilityDamage.hurt(level, target, NpcQuincySupport.attackSource(owner), dealt)) {
            state.damageByTarget.put(target.getUUID(), already + amount);
            // Frames are cleared again after the hit, so the next arrow, even on the same tick, is
            // not absorbed.
            target.invulnerableTime = 0;
            owner.setLastHurtMob(target);
        }
    }

    // ----- Aiming ------------------------------------------------------------

    /** The NPC's target position when it has one, otherwise the caster's crosshair point. */
    private static Vec3 aimPoint(ServerLevel level, LivingEntity caster, CastState state) {
        // NPCs aim at their target's feet position; players, and NPCs without a live target, use
        // the look ray.
        LivingEntity target = state.npc ? npcTarget(level, state) : null;
        return target != null ? target.position() : findAimPoint(level, caster);
    }

    /**
     * Casts a 40-block look ray from the eyes that stops at the first block collider. An entity on
     * the ray wins, aimed at its hit point's x and z at the entity's feet height. Otherwise a
     * block hit wins. Failing both, a 32-block downward probe from the ray end gives the ground
     * below, or the ray end itself.
     */
    static Vec3 findAimPoint(ServerLevel level, LivingEntity caster) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        // A non-finite or zero look vector falls back to the horizontal heading from yaw.
        if (!look.isFinite() || look.lengthSqr() < 1.0E-6)
            look = LichtSchildRushMath.headingFromYaw(caster.getYRot());
        Vec3 end = eye.add(look.normalize().scale(40.0));
        BlockHitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 reach = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : end;
        EntityHit entity = findEntityOnSegment(level, caster, eye, reach);
        if (entity != null) return new Vec3(entity.point().x, entity.entity().getY(), entity.point().z);
        if (block.getType() == HitResult.Type.BLOCK) return block.getLocation();
        BlockHitResult ground = level.clip(new ClipContext(end, end.add(0.0, -AIM_GROUND_PROBE, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return ground.getType() == HitResult.Type.BLOCK ? ground.getLocation() : end;
    }

    /**
     * Recomputes the sigil centre from the current position, yaw and aim by the same steps
     * fireArrow uses; it places sounds and the FADE cue.
     */
    private static Vec3 sigilCentre(LivingEntity caster, Vec3 aim) {
        Vec3 hand = LichtRegenMath.bowHand(caster.position(), caster.getYRot());
        return LichtRegenMath.sigilCentre(hand, LichtRegenMath.sigilNormal(hand, aim, caster.getLookAngle()));
    }

    // ----- Shared helpers ----------------------------------------------------

    private static int maxLifetimeTicks() {
        // Age limit of a cast in ticks, used by tick and, plus one tick, by the NPC server sweep.
        return 206;
    }

    /**
     * Either a hitstun control or any hard crowd control counts.
     */
    private static boolean isHitstunned(LivingEntity caster) {
        return CombatControlService.isControlled(caster, CombatControlType.HITSTUN) || CombatControlService.isHardCc(caster);
    }

    /**
     * Puts at most one cooldown per cast on the slot the cast came from; non-player casters get
     * none here.
     */
    private static void startCooldown(LivingEntity caster, CastState state, int ticks) {
        if (state.cooldownStarted) return;
        state.cooldownStarted = true;
        if (caster instanceof ServerPlayer player)
            QuincyKidoAbilityDispatcher.startCooldownExternal(player, state.slotUsed, ticks);
    }

    /**
     * Players use the rules below; other casters defer to NpcQuincySupport.
     */
    private static boolean isValidTarget(LivingEntity owner, LivingEntity entity) {
        return owner instanceof ServerPlayer player
                ? isValidTarget(player, entity) : NpcQuincySupport.isValidTarget(owner, entity);
    }

    /**
     * Rejects self, dead, spectating or non-attackable entities, anything sharing a ride with the
     * owner, party members, allies in either direction, and creative-mode players.
     */
    private static boolean isValidTarget(ServerPlayer owner, LivingEntity entity) {
        if (entity == null || entity == owner || !entity.isAlive() || entity.isSpectator() || !entity.isAttackable()) return false;
        if (entity.isPassengerOfSameVehicle(owner) || owner.hasPassenger(entity) || entity.hasPassenger(owner)) return false;
        if (PartyRelations.isSameParty(owner, entity) || owner.isAlliedTo(entity) || entity.isAlliedTo(owner)) return false;
        return !(entity instanceof ServerPlayer other) || !other.isCreative();
    }

    /**
     * The main hand, the offhand and the drawn weapon tracked by WeaponDrawStateManager can each
     * count as the focus.
     */
    private static boolean isQuincyRangedFocus(ServerPlayer player) {
        return isQuincyRangedFocus(player.getMainHandItem()) || isQuincyRangedFocus(player.getOffhandItem())
                || isQuincyRangedFocus(WeaponDrawStateManager.getDrawnWeapon(player.getUUID()));
    }

    /**
     * Matches only bleachcraft items whose lower-cased path contains bow_spirit, starts with
     * gun_quincy_, or equals deathdealing_staff; an item with no id fails.
     */
    private static boolean isQuincyRangedFocus(ItemStack stack) {
        Identifier id = BleachInventoryWhitelist.itemId(stack);
        if (id == null || !"bleachcraft".equals(id.getNamespace())) return false;
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.contains("bow_spirit") || path.startsWith("gun_quincy_") || path.equals("deathdealing_staff");
    }

    /**
     * Point at 55% of the hull height above the feet, which is 0.99 above the feet for a hull 1.8
     * tall.
     */
    private static Vec3 chest(LivingEntity caster) {
        return caster.position().add(0.0, caster.getBbHeight() * 0.55, 0.0);
    }

    /**
     * Short form for phase cues with no arrow index and no entity hit.
     */
    private static void cue(LivingEntity caster, LichtRegenPayload.Phase phase, Vec3 point, Vec3 vector) {
        cue(caster, phase, 0, point, vector, false);
    }

    private static void cue(LivingEntity caster, LichtRegenPayload.Phase phase, int index,
                            Vec3 point, Vec3 vector, boolean entityHit) {
        BleachNetwork.sendLichtRegenToTrackingAndSelf(caster, phase, index, point, vector, entityHit);
    }

    /**
     * Durations are clamped to at least one tick.
     */
    private static void sendAnimation(LivingEntity caster, String clip, int durationTicks, boolean loop) {
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, clip, Math.max(1, durationTicks), loop, 1.0F);
    }

    /**
     * Unbound sound holders are skipped. A null player argument plays the sound to every nearby
     * listener, the caster included.
     */
    private static void playSound(ServerLevel level, Vec3 point, DeferredHolder<SoundEvent, SoundEvent> sound, float volume, float pitch) {
        if (sound == null || !sound.isBound()) return;
        level.playSound(null, point.x, point.y, point.z, sound.value(), SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Sent with the overlay flag, so it shows on the action bar rather than in chat.
     */
    private static void sendActionBar(ServerPlayer player, String message) {
        if (player == null || message == null || message.isEmpty()) return;
        player.sendSystemMessage(Component.literal(message), true);
    }

    // ----- State -------------------------------------------------------------

    private static final class CastState {
        /**
         * Quick slot from tryUse, or -1 for non-player casts.
         */
        private final int slotUsed;
        /**
         * Level the cast began in; tick ends the cast if the caster is found in another.
         */
        private final ServerLevel level;
        /**
         * Game tick at begin, the origin of the whole-cast age.
         */
        private final long startTick;
        /**
         * Facing at cast time, passed to steerYaw on every rush tick.
         */
        private final float lockedYaw;
        /**
         * Ring buffer holding the last two forward-progress samples, sized to the wall window.
         */
        private final double[] progress = new double[2];
        /**
         * Arrows still in flight, stepped during VOLLEY, DROP and LAND.
         */
        private final List<Arrow> arrows = new ArrayList<>();
        /**
         * Unmultiplied arrow damage recorded per target UUID for the budget.
         */
        private final Map<UUID, Float> damageByTarget = new HashMap<>();

        private Phase phase = Phase.CAST;
        /**
         * Game tick when the current phase began.
         */
        private long phaseTick;
        /**
         * Yaw the rush currently follows; heading is derived from it.
         */
        private float currentYaw;
        /** Previous rush-tick position, used to measure progress along the heading. */
        private Vec3 lastPosition;
        /**
         * Total samples recorded, which also picks the next ring slot.
         */
        private int progressCount;
        /**
         * Set once the rush strikes a target; a later stun then applies the full cooldown instead
         * of the miss cooldown.
         */
        private boolean contact;
        /** Struck entity's position, sampled at impact; seeds the backflip direction. */
        private Vec3 targetPosition;
        /**
         * Direction for the flip and hover steps, set when FLIP starts.
         */
        private Vec3 back;
        /**
         * Current volley aim point, fixed once aimLocked is true.
         */
        private Vec3 aim;
        /**
         * Aim last sent in an AIM cue.
         */
        private Vec3 lastAimCue;
        /**
         * Set once the LOCK cue has been sent.
         */
        private boolean locked;
        /**
         * Arrows fired so far, which is also the index of the next arrow.
         */
        private int fired;
        /**
         * Lets startCooldown start only one cooldown per cast.
         */
        private boolean cooldownStarted;
        /**
         * True for non-player casters; selects NPC ticking, targeting and motion handling.
         */
        private boolean npc;
        /**
         * Target followed by the rush and the volley of a non-player cast, or null if there is
         * none.
         */
        private UUID targetId;

        private CastState(int slotUsed, ServerLevel level, long startTick, float lockedYaw, Vec3 position) {
            this.slotUsed = slotUsed;
            this.level = level;
            this.startTick = startTick;
            this.phaseTick = startTick;
            this.lockedYaw = lockedYaw;
            this.currentYaw = lockedYaw;
            this.lastPosition = position;
        }

        /**
         * Recomputed from currentYaw on each call, so it follows rush steering.
         */
        private Vec3 heading() {
            return LichtSchildRushMath.headingFromYaw(currentYaw);
        }

        /**
         * Writes into slot count mod 2 and stores non-finite samples as 0; samples 0.5, 0.4, 0.1
         * leave the buffer as [0.1, 0.4].
         */
        private void recordProgress(double value) {
            progress[progressCount % progress.length] = Double.isFinite(value) ? value : 0.0;
            progressCount++;
        }

        /**
         * Sums the newest samples up to the window and counts each missing one as 0.5; with one
         * sample of 0.2 and a window of 2, the result is 0.7.
         */
        private double recentProgress(int ticks) {
            int window = Math.min(ticks, progress.length);
            int count = Math.min(window, progressCount);
            double sum = 0.0;
            for (int i = 1; i <= count; i++)
                sum += progress[(progressCount - i) % progress.length];
            return sum + (window - count) * 0.5;
        }
    }
}
