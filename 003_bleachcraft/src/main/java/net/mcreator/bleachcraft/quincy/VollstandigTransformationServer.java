/*
 * Runs the server side of the Vollstandig transformation as a timed two-phase state machine kept
 * in the player's persistent NBT plus synced player variables. onActivate checks the
 * preconditions, freezes the player at an anchor, records the start tick and schedules pillar,
 * sound, wing and completion steps at fixed tick offsets through KendoScheduler. While the
 * cutscene flags are set, onPlayerTick pins the player to the anchor; completeCutscene then swaps
 * those flags for the active flag, after which each tick drains the mode meter until it runs out.
 * Logout, respawn, a mid-cutscene dimension change or a depleted meter all end in
 * clearRuntimeState, which resets both the NBT keys and the variables. Observers who start
 * tracking a caster mid-cutscene are sent a start payload built from the stored anchor and start
 * tick.
 */
package net.mcreator.bleachcraft.quincy;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStil;
import net.mcreator.bleachcraft.combat.hotbar.QuincySpecialWeaponSwapService;
import net.mcreator.bleachcraft.combat.mode.TransformationMode;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.entity.VollstandigPillarEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.LateTrackingClock;
import net.mcreator.bleachcraft.network.VollstandigCutscenePayload;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static-only holder; the private constructor blocks instances, and all state lives on the player
 * rather than in this class.
 */
public final class VollstandigTransformationServer {
    /**
     * Minimum vars.ModeMeter needed to start; a meter of 499.6 is shown rounded as "500/500" but
     * is still rejected because the raw double is compared.
     */
    private static final int REQUIRED_MODE_METER = 500;
    /**
     * Minimum game-tick gap between two activation attempts; it is measured against
     * NBT_LAST_TOGGLE_TICK.
     */
    private static final int TOGGLE_DEBOUNCE_TICKS = 10;

    /**
     * Tick offsets from the activation tick: the pillar spawns at 26, the shatter sound plays at
     * 135, the wing visuals turn on at 136 and the cutscene completes at 234, which is also the
     * animation length sent to clients.
     */
    public static final int TICK_PILLAR_SPAWN     = 26;
    /**
     * Passed to the spawned pillar through setShatterStartTick rather than scheduled here.
     */
    public static final int PILLAR_SHATTER_START = 110;
    public static final int TICK_SHATTER_SOUND   = 135;
    public static final int TICK_WINGS_APPEAR    = 136;
    public static final int TICK_CUTSCENE_END     = 234;
    /**
     * Animation clip names; the deathdealing one is chosen when the normalized Schrift is "D".
     */
    public static final String TRANSFORM_CLIP = "vollstandig_transform";
    public static final String TRANSFORM_CLIP_DEATHDEALING = "vollstandig_transform_deathdealing";

    /**
     * Keys in the player's persistent NBT. ACTIVE marks the post-cutscene phase, CUTSCENE and
     * FREEZE mark the cutscene phase, and the ANCHOR and START keys hold the position, yaw and
     * tick the cutscene is pinned to.
     */
    private static final String NBT_VOLLSTANDIG_ACTIVE        = "bc_vollstandig_active";
    private static final String NBT_VOLLSTANDIG_CUTSCENE      = "bc_vollstandig_cutscene";
    private static final String NBT_VOLLSTANDIG_FREEZE        = "bc_vollstandig_freeze";
    private static final String NBT_VOLLSTANDIG_ANCHOR_X      = "bc_vollstandig_anchor_x";
    private static final String NBT_VOLLSTANDIG_ANCHOR_Y      = "bc_vollstandig_anchor_y";
    private static final String NBT_VOLLSTANDIG_ANCHOR_Z      = "bc_vollstandig_anchor_z";
    private static final String NBT_VOLLSTANDIG_ANCHOR_YAW    = "bc_vollstandig_anchor_yaw";
    private static final String NBT_VOLLSTANDIG_START_TICK    = "bc_vollstandig_start_tick";
    /**
     * Last activation attempt, used only for debouncing; clearRuntimeState does not remove it, so
     * the debounce survives a reset.
     */
    private static final String NBT_LAST_TOGGLE_TICK          = "bc_vollstandig_last_toggle_tick";
    /**
     * Last tick the meter drain was charged; seeded when the cutscene completes and removed on
     * every reset.
     */
    private static final String NBT_LAST_DRAIN_TICK           = "bc_vollstandig_last_drain_tick";

    private VollstandigTransformationServer() {
    }

    /**
     * Either source counts: the NBT flag or vars.Vollstandig. During the cutscene both are
     * cleared, so this returns false until completeCutscene runs.
     */
    public static boolean isVollstandigActive(ServerPlayer player) {
        if (player == null) return false;
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        return player.getPersistentData().getBooleanOr(NBT_VOLLSTANDIG_ACTIVE, false)
                || (vars != null && vars.Vollstandig);
    }

    /**
     * Broader than isVollstandigActive: also true during the cutscene, while wing visuals or
     * GiftBallDeluxeActive are set, or while a weapon is stored, so callers can tell whether any
     * leftover state needs clearing.
     */
    public static boolean hasAnyState(ServerPlayer player) {
        if (player == null) return false;
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        return isVollstandigActive(player)
                || player.getPersistentData().getBooleanOr(NBT_VOLLSTANDIG_CUTSCENE, false)
                || player.getPersistentData().getBooleanOr(NBT_VOLLSTANDIG_FREEZE, false)
                || (vars != null && (vars.VollstandigTransformVisuals
                || vars.GiftBallDeluxeActive
                || hasStoredVollstandigWeapon(vars)));
    }

    /**
     * True for the whole cutscene phase; FREEZE and CUTSCENE are set and removed together, so
     * checking either suffices in practice.
     */
    public static boolean isVollstandigCutsceneActive(ServerPlayer player) {
        return player != null && (
                player.getPersistentData().getBooleanOr(NBT_VOLLSTANDIG_CUTSCENE, false)
                        || player.getPersistentData().getBooleanOr(NBT_VOLLSTANDIG_FREEZE, false));
    }

    /**
     * Requires an effective race of "quincy" from RaceStateResolver, both ModeUnlocked and Schrift
     * set, and a CurrentSchrift that is non-empty after normalizeSchrift, so a value of only
     * quotes or spaces fails.
     */
    public static boolean isQuincyWithSchrift(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) return false;
        if (!"quincy".equals(RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage))) return false;
        return vars.ModeUnlocked && vars.Schrift && !normalizeSchrift(vars.CurrentSchrift).isEmpty();
    }

    /**
     * Returns true only when the cutscene was actually started; every rejection shows an
     * action-bar message except the client-side, missing-vars and debounce cases.
     */
    public static boolean onActivate(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) return false;
        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) return false;

        // Debounce: with the last attempt stored at 1000, an attempt at 1005 gives 5 < 10 and is
        // dropped silently, while one at 1010 passes. A missing key reads as 0, so the first
        // attempt passes once game time reaches 10.
        long now = player.level().getGameTime();
        long last = player.getPersistentData().getLongOr(NBT_LAST_TOGGLE_TICK, 0L);
        if (now - last < TOGGLE_DEBOUNCE_TICKS) return false;
        // The stamp is written before the remaining checks, so a rejected attempt also restarts
        // the ten-tick window.
        player.getPersistentData().putLong(NBT_LAST_TOGGLE_TICK, now);

        // Both phases block a restart, so a second activation cannot reschedule the timeline on
        // top of a running one.
        if (isVollstandigActive(player) || isVollstandigCutsceneActive(player)) {
            actionBar(player, "Vollstandig transformation is already in progress.");
            return false;
        }
        if (!isQuincyWithSchrift(player)) {
            actionBar(player, "Vollstandig requires a mastered Schrift.");
            return false;
        }
        if (GintoLetztStil.isActive(player)) {
            actionBar(player, "Vollstandig cannot start during Letzt Stil.");
            return false;
        }
        if (vars.ModeMeter < REQUIRED_MODE_METER) {
            actionBar(player, "Vollstandig meter too low: " + (int) Math.round(vars.ModeMeter) + "/" + REQUIRED_MODE_METER + ".");
            return false;
        }

        // Enter the cutscene phase. ACTIVE and the drain stamp are removed so neither the drain
        // branch of onPlayerTick nor runningCutscene sees a stale active state.
        player.getPersistentData().putBoolean(NBT_VOLLSTANDIG_CUTSCENE, true);
        player.getPersistentData().putBoolean(NBT_VOLLSTANDIG_FREEZE, true);
        player.getPersistentData().remove(NBT_VOLLSTANDIG_ACTIVE);
        player.getPersistentData().remove(NBT_LAST_DRAIN_TICK);
        // The anchor is what tickCutsceneFreeze snaps the player back to and what late trackers
        // receive, so it must be stored before any tick can run.
        player.getPersistentData().putDouble(NBT_VOLLSTANDIG_ANCHOR_X, player.getX());
        player.getPersistentData().putDouble(NBT_VOLLSTANDIG_ANCHOR_Y, player.getY());
        player.getPersistentData().putDouble(NBT_VOLLSTANDIG_ANCHOR_Z, player.getZ());
        player.getPersistentData().putFloat(NBT_VOLLSTANDIG_ANCHOR_YAW, player.getYRot());
        player.getPersistentData().putLong(NBT_VOLLSTANDIG_START_TICK, now);
        // Set here and reasserted every tick by tickCutsceneFreeze; only completeCutscene or
        // clearRuntimeState turn them off.
        player.setNoGravity(true);
        player.setInvulnerable(true);

        // Vollstandig stays false during the cutscene and becomes true only in completeCutscene,
        // which keeps toggleWeapon and the meter drain idle until then.
        vars.Vollstandig = false;
        vars.VollstandigTransformVisuals = false;
        vars.BattleMode = true;
        vars.syncPlayerVariables(player);
        TransformationModeService.applyActivationRewards(player, TransformationMode.VOLLSTANDIG);

        // The cutscene payload carries the activation tick and anchor so clients can place and
        // time it; runningCutscene rebuilds the same payload for late observers.
        BleachNetwork.sendVollstandigCutscene(player, VollstandigCutscenePayload.start(
                player.getId(),
                now,
                player.position(),
                player.getYRot(),
                normalizeSchrift(vars.CurrentSchrift)));
        // The animation length is TICK_CUTSCENE_END, so the clip lasts exactly as long as the
        // server timeline.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                player,
                isDeathdealingSchrift(vars.CurrentSchrift) ? TRANSFORM_CLIP_DEATHDEALING : TRANSFORM_CLIP,
                TICK_CUTSCENE_END,
                false,
                1.0F);
        if (isDeathdealingSchrift(vars.CurrentSchrift)) {
            QuincySpecialWeaponSwapService.burnForeignWeapon(player, 10, 30);
        }
        playRiser(player);
        // All four steps capture only the player UUID and re-resolve the player through
        // pendingTransformPlayer when they fire, so a reset before then makes them no-ops.
        scheduleEruption(player);
        schedulePillarShatterSound(player);
        scheduleVisualAppearance(player);
        scheduleCutsceneEnd(player);
        actionBar(player, "Vollstandig transformation started.");
        return true;
    }

    /**
     * deactivate and resetState both run the full reset with restoreWeapon set to true.
     */
    public static void deactivate(ServerPlayer player) {
        clearRuntimeState(player, true);
    }

    public static void resetState(ServerPlayer player) {
        clearRuntimeState(player, true);
    }

    /**
     * Public single-argument form passes false for restoreWeapon; the rest of the reset is the
     * same.
     */
    public static void clearRuntimeState(ServerPlayer player) {
        clearRuntimeState(player, false);
    }

    /**
     * Ignored during the cutscene, because isVollstandigActive is false until completeCutscene
     * sets the flags.
     */
    public static void toggleWeapon(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (player == null || vars == null || !isVollstandigActive(player)) {
            return;
        }
        QuincySpecialWeaponSwapService.toggle(player, vars);
    }

    /**
     * Both compare against normalizeSchrift, so " \"d\" " counts as "D".
     */
    public static boolean isDeathdealingSchrift(String rawSchrift) {
        return "D".equals(normalizeSchrift(rawSchrift));
    }

    public static boolean isExplodeSchrift(String rawSchrift) {
        return "E".equals(normalizeSchrift(rawSchrift));
    }

    /**
     * Server-only tick handler; the cutscene phase takes precedence and returns early, so no meter
     * is drained while frozen.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;

        if (isVollstandigCutsceneActive(player)) {
            tickCutsceneFreeze(player);
            return;
        }
        // Reached only after the cutscene: an NBT flag without a matching vars.Vollstandig, or
        // with no vars at all, is treated as stale and cleared.
        if (!isVollstandigActive(player)) return;

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars == null || !vars.Vollstandig) {
            clearRuntimeState(player, false);
            return;
        }

        // TransformationModeService charges the drain against the stored tick and reports
        // depletion; a depleted meter ends the mode through the full reset.
        boolean depleted = TransformationModeService.drainModeMeterPerSecond(player, NBT_LAST_DRAIN_TICK);
        if (depleted) clearRuntimeState(player, true);
    }

    /**
     * Logout and respawn always reset, so a transformation never carries over either event.
     */
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearRuntimeState(player, true);
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearRuntimeState(player, true);
    }

    /**
     * Only a cutscene is cancelled on a dimension change; an already active transformation keeps
     * running in the new dimension.
     */
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isVollstandigCutsceneActive(player)) {
            clearRuntimeState(player, true);
        }
    }

    /**
     * Sends a running cutscene to a player who starts tracking the caster, so observers arriving
     * mid-cutscene see it from the correct start tick.
     */
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof ServerPlayer caster)) {
            return;
        }

        VollstandigCutscenePayload cue = runningCutscene(caster);
        if (cue != null) {
            PacketDistributor.sendToPlayer(observer, cue);
        }
    }

    /**
     * Returns null unless the caster is in the cutscene phase without the ACTIVE flag and
     * LateTrackingClock.running accepts the stored start tick, the current game time and
     * TICK_CUTSCENE_END.
     */
    private static VollstandigCutscenePayload runningCutscene(ServerPlayer caster) {
        if (caster == null
                || !isVollstandigCutsceneActive(caster)
                || caster.getPersistentData().getBooleanOr(NBT_VOLLSTANDIG_ACTIVE, false)) {
            return null;
        }

        CompoundTag data = caster.getPersistentData();
        // A missing start key reads as -1 and is handed to LateTrackingClock unchanged.
        long start = data.getLongOr(NBT_VOLLSTANDIG_START_TICK, -1L);
        if (!LateTrackingClock.running(start, caster.level().getGameTime(), TICK_CUTSCENE_END)) {
            return null;
        }

        BleachcraftModVariables.PlayerVariables vars = getVars(caster);
        // Anchor keys fall back to the caster's current position and yaw if any of them is
        // missing.
        Vec3 anchor = new Vec3(
                data.getDoubleOr(NBT_VOLLSTANDIG_ANCHOR_X, caster.getX()),
                data.getDoubleOr(NBT_VOLLSTANDIG_ANCHOR_Y, caster.getY()),
                data.getDoubleOr(NBT_VOLLSTANDIG_ANCHOR_Z, caster.getZ()));
        return VollstandigCutscenePayload.start(
                caster.getId(),
                start,
                anchor,
                data.getFloatOr(NBT_VOLLSTANDIG_ANCHOR_YAW, caster.getYRot()),
                normalizeSchrift(vars == null ? "" : vars.CurrentSchrift));
    }

    /**
     * Resets every NBT key except the debounce stamp, restores physics, clears the mode stats and
     * syncs the cleared variables.
     */
    private static void clearRuntimeState(ServerPlayer player, boolean restoreWeapon) {
        if (player == null) return;
        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        hadAnyVollstandigState(player, vars);
        // Read before the keys are removed below; after removal this would always be false and the
        // stop packets would never be sent.
        boolean hadCutscene = isVollstandigCutsceneActive(player);

        // The staff swap is undone first, while the weapon state it checks is still in place.
        if (vars != null && isCurrentDeathdealingStaff(player)) {
            QuincySpecialWeaponSwapService.restoreDeathdealingBow(player, vars);
        }

        player.getPersistentData().remove(NBT_VOLLSTANDIG_ACTIVE);
        player.getPersistentData().remove(NBT_VOLLSTANDIG_CUTSCENE);
        player.getPersistentData().remove(NBT_VOLLSTANDIG_FREEZE);
        player.getPersistentData().remove(NBT_VOLLSTANDIG_ANCHOR_X);
        player.getPersistentData().remove(NBT_VOLLSTANDIG_ANCHOR_Y);
        player.getPersistentData().remove(NBT_VOLLSTANDIG_ANCHOR_Z);
        player.getPersistentData().remove(NBT_VOLLSTANDIG_ANCHOR_YAW);
        player.getPersistentData().remove(NBT_VOLLSTANDIG_START_TICK);
        player.getPersistentData().remove(NBT_LAST_DRAIN_TICK);

        // Stop packets go out only if a cutscene was running; a plain active-mode reset sends
        // none. The empty clip name with length 0 stops the transformation animation.
        if (hadCutscene) {
            BleachNetwork.sendVollstandigCutscene(player, VollstandigCutscenePayload.stop(player.getId()));
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0F);
        }
        // Cleared unconditionally, so any caller also undoes the cutscene's floating and
        // invulnerability.
        player.setNoGravity(false);
        player.setInvulnerable(false);
        TransformationModeService.clearModeStats(player);

        // All transformation-related variables are reset together and synced once.
        if (vars != null) {
            vars.Vollstandig = false;
            vars.VollstandigTransformVisuals = false;
            vars.VisionaryLimitlessActive = false;
            vars.VisionaryCloneUUID = "";
            vars.GiftBallDeluxeActive = false;
            vars.syncPlayerVariables(player);
        }

    }

    /**
     * Checks three places in turn: the drawn weapon tracked by WeaponDrawStateManager, the stored
     * weapon slot, then the main hand. A match in any one counts.
     */
    private static boolean isCurrentDeathdealingStaff(ServerPlayer player) {
        if (player == null) return false;
        return isDeathdealingStaff(WeaponDrawStateManager.getDrawnWeapon(player.getUUID()))
                || isDeathdealingStaff(BleachInventoryStorage.loadOrCreate(player).getWeaponSlot())
                || isDeathdealingStaff(player.getMainHandItem());
    }

    /**
     * Null and empty stacks never match.
     */
    private static boolean isDeathdealingStaff(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() == BleachItems.DEATHDEALING_STAFF.get();
    }

    /**
     * Falls back to the vanilla wither spawn sound, quieter and higher-pitched, when the custom
     * sound is not registered. A null player argument to playSound means every nearby player hears
     * it, the caster included.
     */
    public static void playTransformFeedback(Entity player) {
        if (!(player.level() instanceof ServerLevel level)) return;

        if (BleachSounds.VOLLSTANDIG_TRANSFORMATION.isBound()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    BleachSounds.VOLLSTANDIG_TRANSFORMATION.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.65F, 1.35F);
        }
    }

    /** Plays the heart riser and spiritual-pressure sounds together. */
    public static void playRiser(Entity player) {
        if (!(player.level() instanceof ServerLevel level)) return;

        if (BleachSounds.VOLLSTANDIG_HEART_RISER.isBound()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    BleachSounds.VOLLSTANDIG_HEART_RISER.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }

        if (BleachSounds.SPIRITUAL_PRESSURE.isBound()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    BleachSounds.SPIRITUAL_PRESSURE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /** Spawns the pillar at the anchor yaw in the player's reiatsu colour. */
    private static void scheduleEruption(ServerPlayer player) {
        // Returns without scheduling anything when not on a ServerLevel, so the pillar step is
        // skipped on the client.
        if (!(player.level() instanceof ServerLevel level)) return;
        UUID owner = player.getUUID();
        KendoScheduler.runLater(level, TICK_PILLAR_SPAWN, () -> {
            ServerPlayer live = pendingTransformPlayer(level, owner);
            if (live == null) return;
            playTransformFeedback(live);

            int rgb = AppearanceVariables.get(live).getReiatsuVisualProfile().primaryColor().rgb();
            // The yaw stored at activation is used, so the pillar faces the starting orientation
            // even if the player turned since.
            float yaw = live.getPersistentData().getFloatOr(NBT_VOLLSTANDIG_ANCHOR_YAW, live.getYRot());
            VollstandigPillarEntity pillar =
                    VollstandigPillarEntity.spawn(level, live, rgb, yaw);
            if (pillar != null) {
                // A null pillar from spawn is tolerated; the rest of the timeline continues
                // without it.
                pillar.setShatterStartTick(PILLAR_SHATTER_START);
            }
        });
    }

    /** Schedules the pillar shatter sound. */
    private static void schedulePillarShatterSound(ServerPlayer player) {
        // Fires at tick 135, one tick before the wing visuals.
        if (!(player.level() instanceof ServerLevel level)) return;
        UUID owner = player.getUUID();
        KendoScheduler.runLater(level, TICK_SHATTER_SOUND, () -> {
            ServerPlayer live = pendingTransformPlayer(level, owner);
            if (live == null) return;
            playShatterSound(live);
        });
    }

    /** Plays the pillar shatter sound. */
    public static void playShatterSound(Entity player) {
        // Falls back to the vanilla explosion sound, with the same reduced volume and raised pitch
        // as the transformation fallback, when the custom sound is not registered.
        if (!(player.level() instanceof ServerLevel level)) return;
        if (BleachSounds.VOLLSTANDIG_TRANSFORMATION_END.isBound()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    BleachSounds.VOLLSTANDIG_TRANSFORMATION_END.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.65F, 1.35F);
        }
    }

    /**
     * At tick 136 the wing visuals turn on; completeCutscene turns them off again at 234, so they
     * are set only for the last part of the cutscene.
     */
    private static void scheduleVisualAppearance(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        UUID playerId = player.getUUID();
        KendoScheduler.runLater(
                level,
                TICK_WINGS_APPEAR,
                () -> {
                    ServerPlayer liveWingPlayer = pendingTransformPlayer(level, playerId);
                    if (liveWingPlayer == null) return;

                    BleachcraftModVariables.PlayerVariables liveVars = getVars(liveWingPlayer);
                    if (liveVars == null) {
                        // Without variables the transformation cannot continue, so the player is
                        // fully reset instead.
                        clearRuntimeState(liveWingPlayer, true);
                        return;
                    }

                    liveVars.VollstandigTransformVisuals = true;
                    liveVars.syncPlayerVariables(liveWingPlayer);
                });
    }

    private static void scheduleCutsceneEnd(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        UUID playerId = player.getUUID();
        KendoScheduler.runLater(
                level,
                TICK_CUTSCENE_END,
                () -> completeCutscene(level, playerId));
    }

    /**
     * Runs at tick 234 and switches the player from the cutscene phase to the active phase; it
     * does nothing if pendingTransformPlayer finds the cutscene already ended.
     */
    private static void completeCutscene(ServerLevel level, UUID playerId) {
        ServerPlayer player = pendingTransformPlayer(level, playerId);
        if (player == null) return;

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) {
            clearRuntimeState(player, true);
            return;
        }

        // Only the cutscene keys are removed; ACTIVE is set in their place, so from the next tick
        // onPlayerTick takes the drain branch instead of the freeze branch.
        player.getPersistentData().remove(NBT_VOLLSTANDIG_CUTSCENE);
        player.getPersistentData().remove(NBT_VOLLSTANDIG_FREEZE);
        player.getPersistentData().remove(NBT_VOLLSTANDIG_ANCHOR_X);
        player.getPersistentData().remove(NBT_VOLLSTANDIG_ANCHOR_Y);
        player.getPersistentData().remove(NBT_VOLLSTANDIG_ANCHOR_Z);
        player.getPersistentData().remove(NBT_VOLLSTANDIG_ANCHOR_YAW);
        player.getPersistentData().remove(NBT_VOLLSTANDIG_START_TICK);
        player.getPersistentData().putBoolean(NBT_VOLLSTANDIG_ACTIVE, true);
        // Seeding the drain stamp with the current tick makes the first meter charge count from
        // the end of the cutscene, not from activation.
        player.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, level.getGameTime());
        player.setNoGravity(false);
        player.setInvulnerable(false);

        vars.Vollstandig = true;
        vars.VollstandigTransformVisuals = false;
        vars.BattleMode = true;
        vars.syncPlayerVariables(player);

        // Deathdealing users are switched to the staff automatically unless one is already drawn,
        // stored or held.
        if (isDeathdealingSchrift(vars.CurrentSchrift) && !isCurrentDeathdealingStaff(player)) {
            QuincySpecialWeaponSwapService.toggle(player, vars);
        }
        actionBar(player, "Vollstandig activated.");
    }

    /**
     * Called every tick of the cutscene; it reasserts the physics flags so other code cannot lift
     * them mid-cutscene.
     */
    private static void tickCutsceneFreeze(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;

        double x = player.getPersistentData().getDoubleOr(NBT_VOLLSTANDIG_ANCHOR_X, player.getX());
        double y = player.getPersistentData().getDoubleOr(NBT_VOLLSTANDIG_ANCHOR_Y, player.getY());
        double z = player.getPersistentData().getDoubleOr(NBT_VOLLSTANDIG_ANCHOR_Z, player.getZ());
        player.setNoGravity(true);
        player.setInvulnerable(true);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        // hurtMarked makes the server resend the player's velocity, so the zeroed motion reaches
        // the client.
        player.hurtMarked = true;
        // Compared squared: 0.01 equals a 0.1-block radius, so a drift of 0.2 blocks (0.04)
        // triggers a teleport back to the anchor with the current rotation kept.
        if (player.distanceToSqr(x, y, z) > 0.01D) {
            player.teleportTo(level, x, y, z, Set.of(), player.getYRot(), player.getXRot(), false);
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true;
        }
    }

    /**
     * Resolves the UUID captured by a scheduled step back to a live player, or null when the step
     * should do nothing.
     */
    private static ServerPlayer pendingTransformPlayer(ServerLevel level, UUID playerId) {
        if (level == null || playerId == null) return null;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        // A player who logged out, died or is now in a different level than the one the step was
        // scheduled in is skipped.
        if (player == null || player.level() != level || !player.isAlive()) return null;
        if (!isVollstandigCutsceneActive(player)
                || player.getPersistentData().getBooleanOr(NBT_VOLLSTANDIG_ACTIVE, false)) {
            // Scheduled steps do nothing once the cutscene has ended or the mode is already active.
            return null;
        }
        return player;
    }

    /**
     * Uses the same tests as hasAnyState but reads the NBT flags directly and takes the variables
     * already loaded by the caller.
     */
    private static boolean hadAnyVollstandigState(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
        if (player == null) return false;
        return player.getPersistentData().getBooleanOr(NBT_VOLLSTANDIG_ACTIVE, false)
                || player.getPersistentData().getBooleanOr(NBT_VOLLSTANDIG_CUTSCENE, false)
                || player.getPersistentData().getBooleanOr(NBT_VOLLSTANDIG_FREEZE, false)
                || (vars != null && (vars.Vollstandig
                || vars.VollstandigTransformVisuals
                || vars.GiftBallDeluxeActive
                || hasStoredVollstandigWeapon(vars)));
    }

    /**
     * A stored value that is blank or is exactly two quote characters counts as no stored weapon.
     */
    private static boolean hasStoredVollstandigWeapon(BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null || vars.StoredVollstandigBowNBT == null) return false;
        String stored = vars.StoredVollstandigBowNBT.trim();
        return !stored.isEmpty() && !"\"\"".equals(stored);
    }

    /**
     * Trims, strips one pair of surrounding double quotes, trims again and uppercases with the
     * root locale, so " \"e\" " becomes "E" and null becomes "".
     */
    private static String normalizeSchrift(String rawSchrift) {
        if (rawSchrift == null) return "";
        String normalized = rawSchrift.trim();
        // The length check keeps a lone quote character from counting as both the opening and the
        // closing quote.
        if (normalized.length() >= 2 && normalized.startsWith("\"") && normalized.endsWith("\"")) {
            normalized = normalized.substring(1, normalized.length() - 1).trim();
        }
        return normalized.toUpperCase(Locale.ROOT);
    }

    /**
     * Null or empty messages are dropped; the true flag sends the text to the action bar instead
     * of chat.
     */
    private static void actionBar(ServerPlayer player, String message) {
        if (player == null || message == null || message.isEmpty()) return;
        player.sendSystemMessage(Component.literal(message), true);
    }

    /**
     * Null-safe wrapper so callers can pass a possibly null player and test only the result.
     */
    private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer player) {
        return player == null ? null : BleachcraftModVariables.get(player);
    }
}
