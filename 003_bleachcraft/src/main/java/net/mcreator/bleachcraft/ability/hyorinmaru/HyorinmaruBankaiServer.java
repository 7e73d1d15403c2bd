/*
 * Runs the server side of the Hyorinmaru bankai release, for players and for NPCs. For a player,
 * startBankaiCutscene checks a debounce, the mode meter and any leftover state, stores the current
 * Shikai, pins the player, and schedules release sounds, the weapon swap and completeCutscene by
 * player UUID. onPlayerTick then either holds the frozen player at the anchor or, once active,
 * drains the meter, counts down the duration, melts petals and pulses a frost aura until endMode
 * or clearRuntimeState ends it and gives the stored weapon back. All player state lives in the
 * player's persistent data, while NPC releases live in the static NPCS map and are advanced by
 * tickNpcs. Scheduled callbacks look the player up again and do nothing once the cutscene is no
 * longer pending.
 */
package net.mcreator.bleachcraft.ability.hyorinmaru;

import com.mojang.serialization.DynamicOps;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.mode.TransformationMode;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.DaigurenPayload;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static-only holder: per-player state is kept in each player's persistent data and per-NPC state
 * in NPCS, so nothing lives on an instance.
 */
public final class HyorinmaruBankaiServer {
    /**
     * Set only by completeCutscene or setActive; onPlayerTick runs drain, timer, petals and aura
     * only while it is true.
     */
    public static final String NBT_BANKAI_ACTIVE = "bc_hyor_bankai_active";
    /**
     * One of the three flags isMovesBlocked reports; set for the cutscene and removed when it
     * completes.
     */
    public static final String NBT_BLOCK_MOVES = "bc_block_all_moves";
    public static final String NBT_CUTSCENE = "bc_hyor_bankai_cutscene";
    public static final String NBT_FREEZE_FLAG = "bc_hyor_bankai_freeze";
    /**
     * Remaining duration, counted down from MODE_TOTAL_TICKS by tickModeTimer and read by
     * tickPetals.
     */
    private static final String NBT_BANKAI_TICKS = "bc_hyor_bankai_ticks_left";
    /**
     * Stamped on every toggle attempt that gets past the debounce, including ones rejected later.
     */
    private static final String NBT_LAST_TOGGLE_TICK = "bc_hyor_last_toggle_tick";
    private static final String NBT_LAST_DRAIN_TICK = "bc_hyor_bankai_last_drain_tick";
    private static final String NBT_LAST_MODE_TICK = "bc_hyor_bankai_last_mode_tick";
    private static final String NBT_LAST_FROST_TICK = "bc_hyor_bankai_last_frost_tick";
    private static final String NBT_LAST_AURA_TICK = "bc_hyor_bankai_last_aura_tick";
    /**
     * Encoded item stack of the weapon to give back; its presence alone makes hasAnyState true.
     */
    private static final String NBT_STORED_SHIKAI = "bc_hyor_bankai_stored_shikai";
    private static final String NBT_WAS_DRAWN = "bc_hyor_bankai_was_drawn";
    private static final String NBT_DRAW_SLOT = "bc_hyor_bankai_draw_slot";
    /**
     * Position the player is pinned to during the cutscene; removed on completion, so stateOf then
     * falls back to the live position.
     */
    private static final String NBT_ANCHOR_X = "bc_hyor_bankai_anchor_x";
    private static final String NBT_ANCHOR_Y = "bc_hyor_bankai_anchor_y";
    private static final String NBT_ANCHOR_Z = "bc_hyor_bankai_anchor_z";
    /**
     * Game tick the release started, sent to clients in release and state payloads.
     */
    private static final String NBT_RELEASE_TICK = "bc_hyor_bankai_release_tick";
    private static final String NBT_RELEASE_YAW = "bc_hyor_bankai_release_yaw";
    /**
     * Meter value at activation, at least 1, used as the denominator of the meter ratio in
     * tickPetals.
     */
    private static final String NBT_METER_START = "bc_hyor_bankai_meter_start";
    /**
     * Number of petals melted so far, kept in 0..PETALS and never lowered by tickPetals.
     */
    private static final String NBT_MELTED = "bc_hyor_bankai_melted";
    // Whether we granted (and therefore own the take-back of) creative flight.
    private static final String NBT_GAVE_FLIGHT = "bc_hyor_bankai_gave_flight";

    // Release clip and its timing.
    private static final String CLIP = "hyorin_bankai_release";
    /**
     * Petals in the ring; tickPetals maps the remaining fraction onto this count.
     */
    private static final int PETALS = 12;
    /**
     * Minimum rounded ModeMeter needed to start the release.
     */
    private static final int REQUIRED_MODE_METER = 500;
    /**
     * Used only for the NPC clip length, where Math.max with CUTSCENE_TOTAL_TICKS makes the clip
     * 84 ticks.
     */
    private static final int RELEASE_TICKS = 60;
    public  static final int CUTSCENE_TOTAL_TICKS = 84; // length of the frozen release cutscene
    /**
     * Ticks after the start at which the Bankai weapon replaces the Shikai, for players via
     * scheduleWeaponSwap and for NPCs in tickNpc.
     */
    private static final int WEAPON_SWAP_TICK = 8;

    // Bankai is timed: it ends when either the meter or this duration runs out.
    private static final int MODE_TOTAL_TICKS = 8000;
    /**
     * One meter point per 15 ticks: a meter of exactly 500 at activation empties after 7500 ticks,
     * before the 8000-tick clock, so then the meter ends the mode.
     */
    private static final int METER_DRAIN_INTERVAL_TICKS = 15;
    /**
     * The aura pulses every 60 ticks and the slowness lasts 60 ticks, so targets that stay in
     * range stay slowed.
     */
    private static final int FROST_AURA_INTERVAL_TICKS = 60;
    private static final int FROST_AURA_SLOW_TICKS = 60;
    /**
     * Horizontal reach of the aura box; its vertical reach is a fixed 2 blocks.
     */
    private static final double FROST_AURA_RADIUS = 5.0;
    /**
     * Minimum ticks between two toggle attempts.
     */
    private static final int TOGGLE_DEBOUNCE_TICKS = 5;

    /**
     * Not instantiable.
     */
    private HyorinmaruBankaiServer() {
    }

    /**
     * Returns true only if the cutscene actually started; every rejection leaves the player's
     * weapon and flags as they were.
     */
    public static boolean startBankaiCutscene(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars, ItemStack currentShikai, ItemStack bankaiWeapon, boolean wasDrawnBeforeToggle, int sourceHotbarSlot) {
        // Server-side only; the pattern match also binds the ServerLevel used for scheduling.
        if (player == null || vars == null || player.level().isClientSide() || !(player.level() instanceof ServerLevel level)) return false;

        long now = level.getGameTime();
        long lastToggle = player.getPersistentData().getLongOr(NBT_LAST_TOGGLE_TICK, 0L);
        // Example: a toggle at tick 100 then another at 103 gives 3 < 5, so the second is dropped
        // silently, with no action-bar message.
        if (now - lastToggle < TOGGLE_DEBOUNCE_TICKS) return false;
        // The stamp is written before the state and meter checks, so a rejected attempt still
        // restarts the debounce window.
        player.getPersistentData().putLong(NBT_LAST_TOGGLE_TICK, now);

        // Stored Shikai data alone also counts as state, so leftovers block a new release until
        // clearRuntimeState runs.
        if (hasAnyState(player)) {
            actionBar(player, "Daiguren Hyorinmaru is already in motion.");
            return false;
        }

        // Rounded before the check, so a meter of 499.5 rounds to 500 and passes.
        int meter = (int) Math.round(vars.ModeMeter);
        if (meter < REQUIRED_MODE_METER) {
            actionBar(player, "Bankai meter too low: " + meter + "/" + REQUIRED_MODE_METER + ".");
            return false;
        }
        // An empty Bankai weapon fails without a message, after the debounce stamp has already
        // been written.
        if (bankaiWeapon == null || bankaiWeapon.isEmpty()) return false;

        int drawSlot = safeDrawSlot(player, sourceHotbarSlot);
        // The Shikai is stored before any flag is set, so the first clear of this state has a
        // weapon to give back.
        storeShikaiWeapon(player, currentShikai, wasDrawnBeforeToggle, drawSlot);

        CompoundTag data = player.getPersistentData();
        data.putBoolean(NBT_CUTSCENE, true);
        data.putBoolean(NBT_FREEZE_FLAG, true);
        data.putBoolean(NBT_BLOCK_MOVES, true);
        // Leftover activity and timer keys are removed so completeCutscene starts the drain and
        // clock fresh.
        data.remove(NBT_BANKAI_ACTIVE);
        data.remove(NBT_BANKAI_TICKS);
        data.remove(NBT_LAST_DRAIN_TICK);
        data.remove(NBT_LAST_MODE_TICK);
        data.remove(NBT_LAST_FROST_TICK);
        data.remove(NBT_LAST_AURA_TICK);
        // Pin the player to the current position for the whole cutscene.
        data.putDouble(NBT_ANCHOR_X, player.getX());
        data.putDouble(NBT_ANCHOR_Y, player.getY());
        data.putDouble(NBT_ANCHOR_Z, player.getZ());

        long startTick = now;
        data.putLong(NBT_RELEASE_TICK, startTick);
        // Lock body and head to the current facing for the release.
        float releaseYaw = player.getYRot();
        // Body and head are set as well as yaw so the pose matches the yaw sent to clients.
        player.setYBodyRot(releaseYaw);
        player.setYHeadRot(releaseYaw);
        data.putFloat(NBT_RELEASE_YAW, releaseYaw);
        data.remove(NBT_MELTED);
        // tickCutsceneFreeze reapplies both every tick; completeCutscene or clearRuntimeState
        // turns them off.
        player.setNoGravity(true);
        player.setInvulnerable(true);
        vars.BattleMode = true;
        // Sheathed is cleared only when the weapon was drawn, so a sheathed player stays sheathed.
        if (wasDrawnBeforeToggle) vars.WeaponSheathed = false;
        vars.syncPlayerVariables(player);

        // Play the release clip for everyone tracking (incl. self) and announce the
        // release; the bankai weapon swaps in at WEAPON_SWAP_TICK.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, CLIP, CUTSCENE_TOTAL_TICKS, false, 1.0f);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, DaigurenPayload.release(player.getId(), startTick, player.position(), releaseYaw));
        // All three tasks are keyed by UUID and pass through pendingCutscenePlayer, so they do
        // nothing if the cutscene is cleared first, for example by logout or death.
        scheduleReleaseSounds(level, player.getUUID());
        // A copy is scheduled, so later changes to the caller's stack do not reach the swap.
        scheduleWeaponSwap(level, player.getUUID(), bankaiWeapon.copy(), wasDrawnBeforeToggle, drawSlot);
        KendoScheduler.runLater(level, CUTSCENE_TOTAL_TICKS, () -> completeCutscene(level, player.getUUID()));
        return true;
    }

    public static boolean isActive(ServerPlayer player) {
        // Also true while holding the Bankai item without the flag, for example during the
        // cutscene after the swap at tick 8.
        return player != null && (player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false) || HyorinmaruUtils.isHoldingHyorinmaruBankai(player));
    }

    /**
     * Used to reject a new release, to decide whether clearRuntimeState sends a clear and gives
     * the weapon back, and to filter tracking updates.
     */
    public static boolean hasAnyState(ServerPlayer player) {
        if (player == null) return false;
        CompoundTag data = player.getPersistentData();
        return data.getBooleanOr(NBT_BANKAI_ACTIVE, false)
                || data.getBooleanOr(NBT_CUTSCENE, false)
                || data.getBooleanOr(NBT_FREEZE_FLAG, false)
                || data.getBooleanOr(NBT_BLOCK_MOVES, false)
                || data.contains(NBT_STORED_SHIKAI);
    }

    /**
     * Setting true only raises the flag; the missing stamps are filled in by drainModeMeter and
     * tickModeTimer, and tickPetals falls back to the current meter. Setting false clears state
     * with no end fade.
     */
    public static void setActive(ServerPlayer player, boolean active) {
        if (player == null) return;

        if (active) {
            player.getPersistentData().putBoolean(NBT_BANKAI_ACTIVE, true);
        } else {
            clearRuntimeState(player, true);
        }
    }

    /**
     * Counts the cutscene flags only; an active bankai by itself does not block moves.
     */
    public static boolean isMovesBlocked(ServerPlayer player) {
        if (player == null) return false;
        CompoundTag data = player.getPersistentData();
        return data.getBooleanOr(NBT_BLOCK_MOVES, false)
                || data.getBooleanOr(NBT_CUTSCENE, false)
                || data.getBooleanOr(NBT_FREEZE_FLAG, false);
    }

    public static void deactivate(ServerPlayer player) {
        if (player == null) return;
        // An active bankai ends with the fade; anything else is just cleared.
        if (player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false)) { endMode(player); return; }
        clearRuntimeState(player, true);
    }

    public static void clearRuntimeState(ServerPlayer player) {
        // Always gives the stored weapon back when state existed.
        clearRuntimeState(player, true);
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;

        // The cutscene takes priority and returns early, so no meter drains and no time passes
        // during the freeze.
        if (isCutsceneActive(player)) {
            tickCutsceneFreeze(player);
            return;
        }

        if (!player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false)) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        // A missing variables object or a dead player clears state without the end fade.
        if (vars == null || !player.isAlive()) {
            clearRuntimeState(player, true);
            return;
        }

        // The ModeMeter drains by one per drain interval while Daiguren is
        // active. Reach zero and it ends.
        boolean meterOut = drainModeMeter(level, player, vars);
        // Daiguren also has a wall clock that ends it when it runs out.
        boolean timeOut = tickModeTimer(level, player);
        // Melt petals as meter and duration burn down; a changed count sends a
        // fresh state packet so clients redraw the ring.
        if (tickPetals(level, player, vars) || meterOut || timeOut) {
            endMode(player);
            return;
        }

        // The aura pulses only on ticks where the mode did not end.
        tickFrostAura(level, player);
    }

    /**
     * Melts petals in proportion to the lower of remaining meter and remaining
     * duration. Returns true once every petal has melted. Re-sends state only
     * when the count rises.
     */
    private static boolean tickPetals(ServerLevel level, ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
        CompoundTag data = player.getPersistentData();
        // Without a stored start the current meter (at least 1) is used, so the meter ratio starts
        // at 1.
        double bankaiMax = data.getDoubleOr(NBT_METER_START, Math.max(1.0, vars.ModeMeter));
        // The remaining fraction is whichever runs out faster: meter relative to its start, or
        // ticks left relative to MODE_TOTAL_TICKS.
        double bankaiQuantity = Math.min(vars.ModeMeter / bankaiMax,
                data.getIntOr(NBT_BANKAI_TICKS, MODE_TOTAL_TICKS) / (double) MODE_TOTAL_TICKS);
        // Example: a fraction of 0.55 gives 12 × 0.55 = 6.6, ceil 7, so 5 melted; a fraction of
        // exactly 0.5 gives 6, and the small epsilon keeps a value a hair above 6 from rounding up
        // to 7.
        int melted = Math.clamp(PETALS - (int) Math.ceil((double) PETALS * Math.max(0d, bankaiQuantity) - 1e-9d), 0, PETALS);
        int previous = data.getIntOr(NBT_MELTED, 0);
        // The count only rises: a refilled meter never regrows petals, and the return value still
        // reports whether all have melted.
        if (melted <= previous) return previous >= PETALS;
        data.putInt(NBT_MELTED, melted);
        // The final petal sends no state or sound, because the caller ends the mode and endMode
        // sends the end packet.
        if (melted < PETALS) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, stateOf(player));
            level.playSound(null, player.getX(), player.getY() + 2.5, player.getZ(),
                    BleachSounds.HYORIN_PETAL_MELT.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        }
        return melted >= PETALS;
    }

    /** The player's current Daiguren state as a payload. */
    private static DaigurenPayload stateOf(ServerPlayer player) {
        // During an active bankai the anchor keys are gone, so the current position and yaw are
        // sent instead.
        CompoundTag data = player.getPersistentData();
        long releaseTick = data.getLongOr(NBT_RELEASE_TICK, 0L);
        Vec3 anchor = new Vec3(
                data.getDoubleOr(NBT_ANCHOR_X, player.getX()),
                data.getDoubleOr(NBT_ANCHOR_Y, player.getY()),
                data.getDoubleOr(NBT_ANCHOR_Z, player.getZ()));
        return DaigurenPayload.state(player.getId(), releaseTick, data.getIntOr(NBT_MELTED, 0),
                anchor, data.getFloatOr(NBT_RELEASE_YAW, player.getYRot()));
    }

    /**
     * When a player starts tracking a player in a Daiguren cutscene or active
     * bankai, or an NPC with a running release, send them its current state.
     */
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only player trackers receive the state.
        if (!(event.getEntity() instanceof ServerPlayer tracker)) return;
        if (event.getTarget() instanceof ServerPlayer target) {
            if (!hasAnyState(target)) return;
            CompoundTag data = target.getPersistentData();
            // A player holding only a stored weapon or block flag sends nothing to new trackers.
            if (data.getBooleanOr(NBT_BANKAI_ACTIVE, false) || isCutsceneActive(target)) {
                PacketDistributor.sendToPlayer(tracker, stateOf(target));
            }
            return;
        }
        NpcBankai npc = NPCS.get(event.getTarget().getUUID());
        // NPC state always reports zero melted petals.
        if (npc != null) PacketDistributor.sendToPlayer(tracker, npc.state());
    }

    /**
     * Grants flight for the duration of Daiguren; takeFlight revokes it only
     * if it was granted here.
     */
    private static void giveFlight(ServerPlayer player) {
        Abilities a = player.getAbilities();
        // A player who already had mayfly gets no flag, so takeFlight later leaves their flight
        // alone.
        if (a.mayfly) return; // no-op if they could already fly
        a.mayfly = true;
        player.getPersistentData().putBoolean(NBT_GAVE_FLIGHT, true);
        player.onUpdateAbilities();
    }

    private static void takeFlight(ServerPlayer player) {
        // The flag is removed before the mode check, so a player who became creative or spectator
        // keeps flight and the flag is still consumed.
        if (!player.getPersistentData().getBooleanOr(NBT_GAVE_FLIGHT, false)) return;
        player.getPersistentData().remove(NBT_GAVE_FLIGHT);
        Abilities a = player.getAbilities();
        if (player.isCreative() || player.isSpectator()) return; // keep their real ability
        boolean wasFlying = a.flying;
        a.mayfly = false;
        a.flying = false;
        player.onUpdateAbilities();
        // Fall distance is reset so height gained while flying is not counted on landing.
        player.fallDistance = 0.0;
        // Losing flight in the air: a short Slow Falling softens the drop.
        if (wasFlying || !player.onGround()) {
            // Slow Falling for 60 ticks at amplifier 0, with no particles but with its icon shown.
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, true));
        }
    }

    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout, respawn and dimension change all clear state and give the weapon back without
        // the end fade.
        if (event.getEntity() instanceof ServerPlayer player) clearRuntimeState(player, true);
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearRuntimeState(player, true);
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearRuntimeState(player, true);
    }

    private static void completeCutscene(ServerLevel level, UUID playerId) {
        // Returns null unless the player is still mid-cutscene and not yet active, so a stale
        // callback does nothing.
        ServerPlayer player = pendingCutscenePlayer(level, playerId);
        if (player == null) return;

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) {
            // Without variables the release is abandoned and the weapon given back.
            clearRuntimeState(player, true);
            return;
        }

        CompoundTag data = player.getPersistentData();
        data.remove(NBT_CUTSCENE);
        data.remove(NBT_FREEZE_FLAG);
        data.remove(NBT_BLOCK_MOVES);
        // Release the anchor pin.
        data.remove(NBT_ANCHOR_X);
        data.remove(NBT_ANCHOR_Y);
        data.remove(NBT_ANCHOR_Z);

        // Every timer stamp is set to now, so the first drain comes 15 ticks and the first aura
        // pulse 60 ticks after activation.
        data.putBoolean(NBT_BANKAI_ACTIVE, true);
        data.putInt(NBT_BANKAI_TICKS, MODE_TOTAL_TICKS);
        data.putLong(NBT_LAST_DRAIN_TICK, level.getGameTime());
        data.putLong(NBT_LAST_MODE_TICK, level.getGameTime());
        data.putLong(NBT_LAST_FROST_TICK, level.getGameTime());
        data.putLong(NBT_LAST_AURA_TICK, level.getGameTime());

        player.setNoGravity(false);
        player.setInvulnerable(false);
        vars.BattleMode = true;
        if (data.getBooleanOr(NBT_WAS_DRAWN, false)) vars.WeaponSheathed = false;

        // Remember the meter at activation; petals melt relative to it
        // (see tickPetals).
        data.putDouble(NBT_METER_START, Math.max(1.0, vars.ModeMeter));
        data.putInt(NBT_MELTED, 0);

        vars.syncPlayerVariables(player);
        // Paired with TransformationModeService.clearModeStats in clearRuntimeState.
        TransformationModeService.applyActivationRewards(player, TransformationMode.BANKAI);
        // Flight for the whole duration.
        giveFlight(player);
        actionBar(player, "Daiguren Hyorinmaru activated.");
    }

    private static boolean drainModeMeter(ServerLevel level, ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
        CompoundTag data = player.getPersistentData();
        long now = level.getGameTime();
        long lastDrain = data.getLongOr(NBT_LAST_DRAIN_TICK, 0L);
        // A missing stamp, as after setActive(true), is only recorded; nothing drains that tick.
        if (lastDrain <= 0L) {
            data.putLong(NBT_LAST_DRAIN_TICK, now);
            return vars.ModeMeter <= 0.0;
        }
        long elapsed = now - lastDrain;
        // Under one interval only the current meter is checked.
        if (elapsed < METER_DRAIN_INTERVAL_TICKS) return vars.ModeMeter <= 0.0;

        // Example: 47 ticks elapsed gives 3 intervals, the meter drops by 3, and the stamp moves
        // forward 45, so the other 2 ticks count toward the next drain.
        long intervals = Math.max(1L, elapsed / METER_DRAIN_INTERVAL_TICKS);
        // Drain one point per elapsed interval. Multiple missed intervals are
        // settled in one pass with a single sync.
        vars.ModeMeter = Math.max(0.0, vars.ModeMeter - intervals);
        // Moving by whole intervals instead of to now keeps the leftover ticks.
        data.putLong(NBT_LAST_DRAIN_TICK, lastDrain + intervals * METER_DRAIN_INTERVAL_TICKS);
        vars.syncPlayerVariables(player);
        return vars.ModeMeter <= 0.0;
    }

    /**
     * Daiguren's duration clock: counts the remaining ticks down and returns
     * true (mode ends) once it runs out.
     */
    private static boolean tickModeTimer(ServerLevel level, ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        long now = level.getGameTime();
        long last = data.getLongOr(NBT_LAST_MODE_TICK, 0L);
        // A missing stamp is only recorded, so the clock starts on the next tick.
        if (last <= 0L) {
            data.putLong(NBT_LAST_MODE_TICK, now);
            return false;
        }
        long elapsedTicks = now - last;
        // No time passes within the same tick or if game time went backwards.
        if (elapsedTicks <= 0L) return false;

        // Example: 8000 left and 20 ticks elapsed gives 7980; a long gap is subtracted in full and
        // clamped at 0.
        int left = Math.max(0, data.getIntOr(NBT_BANKAI_TICKS, MODE_TOTAL_TICKS) - (int) elapsedTicks);
        data.putInt(NBT_BANKAI_TICKS, left);
        data.putLong(NBT_LAST_MODE_TICK, now);
        return left <= 0;
    }

    /**
     * Announces the end fade and plays the end sound, then clears the mode
     * state and restores the weapon.
     */
    private static void endMode(ServerPlayer player) {
        // The end packet and sound need the ServerLevel; state is cleared either way.
        if (player.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    DaigurenPayload.end(player.getId(), level.getGameTime()));
            level.playSound(null, player.getX(), player.getY() + 1.2, player.getZ(),
                    BleachSounds.HYORIN_BANKAI_END.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        }
        // Keeps clearRuntimeState from sending a CLEAR on top of the end packet.
        player.getPersistentData().putBoolean("bc_hyor_bankai_ending", true);
        clearRuntimeState(player, true);
        // The marker is removed straight after the clear, so it never outlives this call.
        player.getPersistentData().remove("bc_hyor_bankai_ending");
        actionBar(player, "Daiguren Hyorinmaru faded.");
    }

    private static void clearRuntimeState(ServerPlayer player, boolean restoreWeapon) {
        if (player == null) return;

        CompoundTag data = player.getPersistentData();
        // Read before anything is removed; it decides the clear packet, the weapon return and the
        // sync.
        boolean hadState = hasAnyState(player);
        data.remove(NBT_BANKAI_ACTIVE);
        data.remove(NBT_BANKAI_TICKS);
        data.remove(NBT_CUTSCENE);
        data.remove(NBT_FREEZE_FLAG);
        data.remove(NBT_BLOCK_MOVES);
        data.remove(NBT_LAST_DRAIN_TICK);
        data.remove(NBT_LAST_MODE_TICK);
        data.remove(NBT_LAST_FROST_TICK);
        data.remove(NBT_LAST_AURA_TICK);
        data.remove(NBT_ANCHOR_X);
        data.remove(NBT_ANCHOR_Y);
        data.remove(NBT_ANCHOR_Z);
        data.remove(NBT_RELEASE_TICK);
        data.remove(NBT_RELEASE_YAW);
        data.remove(NBT_METER_START);
        data.remove(NBT_MELTED);
        // Gravity and invulnerability are reset even when no state was present.
        player.setNoGravity(false);
        player.setInvulnerable(false);

        // Drop the mode stats and strip the granted flight.
        TransformationModeService.clearModeStats(player);
        // A no-op unless giveFlight set its flag.
        takeFlight(player);

        // Announce the clear only when no end fade is running; endMode() sends
        // its own end packet instead.
        if (hadState && !data.getBooleanOr("bc_hyor_bankai_ending", false) && !player.hasDisconnected()) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, DaigurenPayload.clear(player.getId()));
        }

        // Every call in this class passes true, so the else branch runs only without state and
        // just drops leftover draw keys.
        if (restoreWeapon && hadState) {
            restoreStoredShikai(player);
        } else {
            clearStoredShikai(player);
        }

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        // Synced only when state existed, to avoid a sync on every logout.
        if (vars != null && hadState) vars.syncPlayerVariables(player);
    }

    private static boolean isCutsceneActive(ServerPlayer player) {
        // Either flag counts, so a half-cleared cutscene still freezes the player.
        return player != null && (player.getPersistentData().getBooleanOr(NBT_CUTSCENE, false)
                || player.getPersistentData().getBooleanOr(NBT_FREEZE_FLAG, false));
    }

    private static void tickCutsceneFreeze(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        CompoundTag data = player.getPersistentData();
        double x = data.getDoubleOr(NBT_ANCHOR_X, player.getX());
        double y = data.getDoubleOr(NBT_ANCHOR_Y, player.getY());
        double z = data.getDoubleOr(NBT_ANCHOR_Z, player.getZ());

        player.setNoGravity(true);
        player.setInvulnerable(true);
        // hurtMarked makes the zeroed velocity reach the client on the next update.
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        player.fallDistance = 0.0;
        player.hurtMarked = true;

        // 0.01 is a squared distance, so drift of more than 0.1 block snaps the player back; the
        // empty relative set makes the teleport absolute and keeps the current rotation.
        if (player.distanceToSqr(x, y, z) > 0.01) {
            player.teleportTo(level, x, y, z, java.util.Set.of(), player.getYRot(), player.getXRot(), false);
            player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            player.hurtMarked = true;
        }
    }

    private static void scheduleWeaponSwap(ServerLevel level, UUID playerId, ItemStack bankaiReplacement, boolean wasDrawnBeforeToggle, int drawSlot) {
        // Runs WEAPON_SWAP_TICK ticks after the start; a null variables object is handled inside
        // replaceWeapon.
        KendoScheduler.runLater(level, WEAPON_SWAP_TICK, () -> {
            ServerPlayer queuedPlayer = pendingCutscenePlayer(level, playerId);
            if (queuedPlayer == null || bankaiReplacement.isEmpty()) return;
            replaceWeapon(queuedPlayer, getVars(queuedPlayer), bankaiReplacement, wasDrawnBeforeToggle, drawSlot);
        });
    }

    // Sound cues of the release, by tick after its start.
    private record ReleaseSound(int tick, java.util.function.Supplier<net.minecraft.sounds.SoundEvent> sound, float volume, float pitch) {}
    /**
     * Must stay sorted by tick: tickNpc walks the list with a cursor and stops at the first cue
     * still in the future.
     */
    private static final java.util.List<ReleaseSound> RELEASE_SOUNDS = java.util.List.of(
            new ReleaseSound( 0, BleachSounds.HYORIN_BANKAI_RAISE, 1.5f, 1.0f),
            new ReleaseSound( 7, BleachSounds.HYORIN_DRAGON_ROAR,  2.5f, 1.00f),
            new ReleaseSound(10, BleachSounds.HYORIN_DRAGON_COIL,  1.5f, 1.00f),
            new ReleaseSound(10, BleachSounds.HYORIN_ICE_FORM,     1.0f, 1.00f),
            new ReleaseSound(16, BleachSounds.HYORIN_ICE_FORM,     1.0f, 1.00f),
            new ReleaseSound(20, BleachSounds.HYORIN_ICE_FORM,     1.0f, 1.00f),
            new ReleaseSound(22, BleachSounds.HYORIN_ICE_FORM,     1.0f, 1.00f),
            new ReleaseSound(28, BleachSounds.HYORIN_BANKAI_BURST, 2.5f, 1.00f),
            new ReleaseSound(39, BleachSounds.HYORIN_BLOOM,        1.2f, 1.00f),
            new ReleaseSound(43, BleachSounds.HYORIN_BLOOM,        1.2f, 1.06f),
            new ReleaseSound(47, BleachSounds.HYORIN_BLOOM,        1.2f, 1.12f));

    /** Schedule the release cues so they fire in sync with the animation. */
    private static void scheduleReleaseSounds(ServerLevel level, UUID playerId) {
        // Schedules one task per cue, eleven in all, each played at the player's position at that
        // moment.
        for (ReleaseSound cue : RELEASE_SOUNDS) {
            cue(level, playerId, cue.tick(), cue.sound().get(), cue.volume(), cue.pitch());
        }
    }

    // ───────── NPC release ───────────────────────────────────────────────
    // NPCs have no persistent player state, so their release is tracked in
    // NPCS instead: the caster is pinned in place, nearby targets are held with
    // HARD_CC during the wind-up, the held Shikai is swapped for the Bankai at
    // WEAPON_SWAP_TICK, and after the cutscene the caster keeps a frost aura
    // until the release is ended.

    public static final int NPC_RELEASE_TICKS = CUTSCENE_TOTAL_TICKS; // 84
    /**
     * Targets are taken from a box inflated by this much, then filtered to a sphere of the same
     * radius.
     */
    private static final double NPC_STUN_RADIUS = 16.0;
    /**
     * Source label on the HARD_CC applied to frozen targets.
     */
    private static final String NPC_FREEZE_SOURCE = "hyorinmaru_bankai";
    /**
     * Reach of the clear packet sent for a removed NPC, which no longer has trackers to send to.
     */
    private static final double NPC_CUE_RANGE = 160.0;

    private static void cue(ServerLevel level, UUID playerId, int tick, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        // Plays only while pendingCutscenePlayer still accepts the player.
        KendoScheduler.runLater(level, tick, () -> {
            ServerPlayer queuedPlayer = pendingCutscenePlayer(level, playerId);
            if (queuedPlayer == null) return;
            level.playSound(null, queuedPlayer.getX(), queuedPlayer.getY() + 1.0, queuedPlayer.getZ(),
                    sound, SoundSource.PLAYERS, volume, pitch);
        });
    }

    // The active bankai re-applies slowness around the player periodically.
    private static void tickFrostAura(ServerLevel level, ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        long tick = level.getGameTime();
        long lastAura = data.getLongOr(NBT_LAST_FROST_TICK, 0L);
        // A zero stamp pulses at once; otherwise pulses are 60 ticks apart.
        if (lastAura > 0L && tick - lastAura < FROST_AURA_INTERVAL_TICKS) return;
        data.putLong(NBT_LAST_FROST_TICK, tick);
        net.minecraft.world.phys.AABB aura = player.getBoundingBox().inflate(FROST_AURA_RADIUS, 2.0, FROST_AURA_RADIUS);
        // Unlike the NPC aura there is no KendoCaster.mayHit filter, so any living non-spectator
        // besides the player is slowed.
        for (LivingEntity victim : CombatGeometry.livingEntities(level, player, aura,
                living -> living != player && living.isAlive() && !living.isSpectator())) {
            // The player is passed as the source of the effect.
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, FROST_AURA_SLOW_TICKS, 0, false, false, true), player);
        }
    }

    /**
     * One running NPC release: frozen holds the stunned targets, sounds is the index of the next
     * cue, swapped marks the weapon swap, and stands means the cutscene has finished and only the
     * aura remains.
     */
    private static final class NpcBankai {
        final LivingEntity caster;
        final ServerLevel level;
        final long start;
        final net.minecraft.world.phys.Vec3 anchor;
        final float yaw;
        final java.util.List<LivingEntity> frozen = new java.util.ArrayList<>();
        /**
         * Game tick our HARD_CC expires, compared in endNpc before lifting a stun.
         */
        long frozenUntil;
        long lastAura;
        int sounds;
        boolean swapped;
        boolean stands;

        NpcBankai(LivingEntity caster, ServerLevel level, long start, float yaw) {
            this.caster = caster;
            this.level = level;
            this.start = start;
            // Captured once at construction; tickNpc pins the caster here for the whole cutscene.
            this.anchor = caster.position();
            this.yaw = yaw;
        }

        DaigurenPayload state() {
            // NPCs have no petal meter, so the melted count is always zero.
            return DaigurenPayload.state(caster.getId(), start, 0, anchor, yaw);
        }
    }

    /**
     * Static map keyed by caster UUID; entries are added only in startNpcRelease and removed only
     * in endNpc.
     */
    private static final java.util.Map<UUID, NpcBankai> NPCS = new java.util.HashMap<>();

    /** Begin an NPC's Hyorinmaru Bankai release. False if already running or a move is active. */
    public static boolean startNpcRelease(LivingEntity caster) {
        // Players are rejected because they use the persistent-data path instead.
        if (caster == null || caster instanceof ServerPlayer
                || !(caster.level() instanceof ServerLevel level) || !caster.isAlive()) {
            return false;
        }
        if (NPCS.containsKey(caster.getUUID()) || HyorinmaruMovesServer.moveActive(caster)) return false;
        long start = level.getGameTime();
        float yaw = caster.getYRot();
        caster.setYBodyRot(yaw);
        caster.setYHeadRot(yaw);
        // hurtMarked sends the zeroed velocity to clients.
        caster.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        caster.hurtMarked = true;
        NpcBankai bankai = new NpcBankai(caster, level, start, yaw);
        NPCS.put(caster.getUUID(), bankai);
        // The clip length is max(60, 84) = 84 ticks.
        KendoCaster.playClip(caster, "hyorin_bankai_release", Math.max(RELEASE_TICKS, CUTSCENE_TOTAL_TICKS));
        if (caster instanceof KendoCaster.Npc npc) {
            npc.holdKendoFacing(yaw, CUTSCENE_TOTAL_TICKS);
        }
        // Tracking players only, since an NPC has no self to send to.
        PacketDistributor.sendToPlayersTrackingEntity(caster,
                DaigurenPayload.release(caster.getId(), start, caster.position(), yaw));
        // Runs after the map entry exists, so the recorded targets belong to this release.
        freezeNearby(level, bankai);
        return true;
    }

    /** An NPC in the middle of its release ignores damage that doesn't bypass invulnerability. */
    public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        // Cheap exit when no NPC release is running.
        if (NPCS.isEmpty() || event == null) return;
        NpcBankai bankai = NPCS.get(event.getEntity().getUUID());
        if (bankai == null) return;
        // After the cutscene the NPC takes damage normally; the identity check keeps another
        // entity with the same UUID from being shielded.
        if (bankai.stands || bankai.caster != event.getEntity()) return;
        if (event.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        event.setCanceled(true);
    }

    /**
     * True only during the cutscene phase; npcBankai is true only after it, so at most one of the
     * two holds.
     */
    public static boolean npcReleasing(LivingEntity caster) {
        NpcBankai bankai = caster == null ? null : NPCS.get(caster.getUUID());
        return bankai != null && !bankai.stands;
    }

    public static boolean npcBankai(LivingEntity caster) {
        NpcBankai bankai = caster == null ? null : NPCS.get(caster.getUUID());
        return bankai != null && bankai.stands;
    }

    /** Clear an NPC's bankai state and restore its Shikai. */
    public static void clearNpc(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) return;
        NpcBankai bankai = NPCS.get(caster.getUUID());
        if (bankai != null) {
            // Ending a running release also gives the Shikai back, through endNpc.
            endNpc(bankai);
        } else {
            // No release running — still restore the held weapon.
            restoreNpcShikai(caster);
        }
    }

    /** Per-tick driver for all running NPC releases. */
    static void tickNpcs() {
        if (NPCS.isEmpty()) return;
        // Iterates over a copy so endNpc can remove entries from NPCS during the loop.
        for (NpcBankai bankai : java.util.List.copyOf(NPCS.values())) {
            tickNpc(bankai);
        }
    }

    private static void tickNpc(NpcBankai bankai) {
        LivingEntity caster = bankai.caster;
        // Death, removal or a level change ends the release.
        if (!caster.isAlive() || caster.isRemoved() || caster.level() != bankai.level) {
            endNpc(bankai);
            return;
        }
        if (bankai.stands) {
            tickNpcFrostAura(bankai);
            return;
        }
        // Ticks since the start, used for cues, the swap and completion.
        long t = bankai.level.getGameTime() - bankai.start;
        caster.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        caster.resetFallDistance();
        caster.hurtMarked = true;
        if (caster.distanceToSqr(bankai.anchor) > 0.01) {
            // setPos snaps the caster back once it drifts more than 0.1 block from the anchor.
            caster.setPos(bankai.anchor.x, bankai.anchor.y, bankai.anchor.z);
        }
        // Keep the frozen targets still until the release completes.
        for (LivingEntity frozen : bankai.frozen) {
            if (!frozen.isAlive() || frozen.level() != bankai.level) continue;
            frozen.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            frozen.fallDistance = 0.0;
            frozen.hurtMarked = true;
        }
        // The cursor catches up on every cue that is due, so after skipped ticks several cues play
        // together.
        while (bankai.sounds < RELEASE_SOUNDS.size() && RELEASE_SOUNDS.get(bankai.sounds).tick() <= t) {
            ReleaseSound cue = RELEASE_SOUNDS.get(bankai.sounds++);
            bankai.level.playSound(null, caster.getX(), caster.getY() + 1.0, caster.getZ(),
                    cue.sound().get(), SoundSource.PLAYERS, cue.volume(), cue.pitch());
        }
        // Runs once; a new Bankai stack replaces whatever is in the main hand.
        if (!bankai.swapped && t >= WEAPON_SWAP_TICK) {
            bankai.swapped = true;
            // The Bankai blade is revealed at the same tick as the player's swap.
            caster.setItemSlot(EquipmentSlot.MAINHAND,
                    new ItemStack(BleachItems.BANKAI_HYORINMARU.get()));
        }
        if (t >= CUTSCENE_TOTAL_TICKS) {
            bankai.stands = true;
            // Clearing the list means a later endNpc cannot lift stuns that have already run their
            // course.
            bankai.frozen.clear(); // released from the freeze; the aura keeps slowing
            // Stamped here so the first aura pulse comes 60 ticks after the cutscene ends.
            bankai.lastAura = bankai.level.getGameTime();
        }
    }

    private static void endNpc(NpcBankai bankai) {
        LivingEntity caster = bankai.caster;
        // The two-argument remove drops the entry only if it still maps to this record.
        NPCS.remove(caster.getUUID(), bankai);
        if (!bankai.stands) {
            // Aborted mid-release: lift the freeze we applied so nobody stays
            // stunned by an ended move.
            for (LivingEntity frozen : bankai.frozen) {
                if (!frozen.isAlive()) continue;
                // Our stun is lifted only if its expiry is no later than ours. Example: ours ends
                // at 1084 and another stun ends at 1200, so the target stays stunned.
                if (CombatControlService.getControlUntil(frozen, CombatControlType.HARD_CC)
                        <= bankai.frozenUntil) {
                    CombatControlService.clearType(frozen, CombatControlType.HARD_CC);
                }
            }
            if (caster instanceof KendoCaster.Npc npc) {
                // A zero-tick hold ends the facing lock early.
                npc.holdKendoFacing(caster.getYRot(), 0);
            }
        }
        // A removed NPC gets a clear sent by position and keeps its held weapon.
        if (caster.isRemoved()) {
            PacketDistributor.sendToPlayersNear(bankai.level, null,
                    caster.getX(), caster.getY(), caster.getZ(), NPC_CUE_RANGE,
                    DaigurenPayload.clear(caster.getId()));
            return;
        }
        if (bankai.stands) {
            // A completed bankai ends with the fade-out and end sound.
            PacketDistributor.sendToPlayersTrackingEntity(caster,
                    DaigurenPayload.end(caster.getId(), bankai.level.getGameTime()));
            bankai.level.playSound(null, caster.getX(), caster.getY() + 1.2, caster.getZ(),
                    BleachSounds.HYORIN_BANKAI_END.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        } else {
            PacketDistributor.sendToPlayersTrackingEntity(caster, DaigurenPayload.clear(caster.getId()));
        }
        // Runs for both completed and aborted releases of a caster still present.
        restoreNpcShikai(caster);
    }

    private static void restoreNpcShikai(LivingEntity caster) {
        // Only the Bankai item is swapped back; anything else in the main hand is left as it is.
        if (caster.getMainHandItem().is(BleachItems.BANKAI_HYORINMARU.get())) {
            caster.setItemSlot(EquipmentSlot.MAINHAND,
                    new ItemStack(BleachItems.SHIKAI_HYORINMARU.get()));
        }
    }

    private static void freezeNearby(ServerLevel level, NpcBankai bankai) {
        LivingEntity caster = bankai.caster;
        // Recorded so endNpc can tell our stun apart from longer ones.
        bankai.frozenUntil = level.getGameTime() + CUTSCENE_TOTAL_TICKS;
        net.minecraft.world.phys.AABB zone = caster.getBoundingBox().inflate(NPC_STUN_RADIUS);
        // Targets must pass KendoCaster.mayHit and lie within the spherical radius.
        for (LivingEntity victim : CombatGeometry.livingEntities(level, caster, zone,
                living -> living != caster && living.isAlive() && !living.isSpectator()
                        && KendoCaster.mayHit(caster, living)
                        && living.distanceToSqr(caster) <= NPC_STUN_RADIUS * NPC_STUN_RADIUS)) {
            CombatControlService.apply(caster, victim, CombatControlRequest.hardCc(CUTSCENE_TOTAL_TICKS)
                    .source(NPC_FREEZE_SOURCE)
                    .build());
            bankai.frozen.add(victim);
        }
    }

    private static void tickNpcFrostAura(NpcBankai bankai) {
        long tick = bankai.level.getGameTime();
        // lastAura is always set when stands turns true, so no zero check is needed here.
        if (tick - bankai.lastAura < FROST_AURA_INTERVAL_TICKS) return;
        bankai.lastAura = tick;
        LivingEntity caster = bankai.caster;
        net.minecraft.world.phys.AABB aura = caster.getBoundingBox().inflate(FROST_AURA_RADIUS, 2.0, FROST_AURA_RADIUS);
        for (LivingEntity victim : CombatGeometry.livingEntities(bankai.level, caster, aura,
                living -> living != caster && living.isAlive() && !living.isSpectator()
                        && KendoCaster.mayHit(caster, living))) {
            victim.addEffect(new MobEffectInstance(
                    MobEffects.SLOWNESS, FROST_AURA_SLOW_TICKS, 0, false, false, true), caster);
        }
    }

    private static ServerPlayer pendingCutscenePlayer(ServerLevel level, UUID playerId) {
        if (level == null || playerId == null) return null;
        // Looks the player up by UUID across the server, then requires the same level and being
        // alive, so callbacks after a dimension change do nothing.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null || player.level() != level || !player.isAlive()) return null;
        return isCutsceneActive(player) && !player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false) ? player : null;
    }

    private static void storeShikaiWeapon(ServerPlayer player, ItemStack currentShikai, boolean wasDrawnBeforeToggle, int drawSlot) {
        // Fallback order: caller's stack, then the drawn weapon, then the inventory weapon slot.
        ItemStack toStore = currentShikai == null ? ItemStack.EMPTY : currentShikai.copy();
        if (toStore.isEmpty() && WeaponDrawStateManager.isDrawn(player.getUUID())) {
            toStore = WeaponDrawStateManager.getDrawnWeapon(player.getUUID()).copy();
        }
        if (toStore.isEmpty()) {
            toStore = BleachInventoryStorage.loadOrCreate(player).getWeaponSlot().copy();
        }
        // If all three are empty nothing is stored, but the draw flag and slot are still written.
        if (!toStore.isEmpty()) {
            player.getPersistentData().put(NBT_STORED_SHIKAI, stackToTag(player.registryAccess(), toStore));
        }
        player.getPersistentData().putBoolean(NBT_WAS_DRAWN, wasDrawnBeforeToggle);
        player.getPersistentData().putInt(NBT_DRAW_SLOT, safeDrawSlot(player, drawSlot));
    }

    private static void restoreStoredShikai(ServerPlayer player) {
        ItemStack stored = getStoredShikai(player);
        boolean wasDrawn = player.getPersistentData().getBooleanOr(NBT_WAS_DRAWN, false);
        // Without a stored slot the currently selected one is used.
        int drawSlot = safeDrawSlot(player, player.getPersistentData().getIntOr(NBT_DRAW_SLOT, player.getInventory().getSelectedSlot()));
        if (!stored.isEmpty()) {
            replaceWeapon(player, getVars(player), stored, wasDrawn, drawSlot);
        } else if (!wasDrawn && player.getPersistentData().contains(NBT_WAS_DRAWN)) {
            WeaponDrawStateManager.setSheathed(player.getUUID());
        }
        // Runs after the restore, so a failed decode still discards the stored data.
        clearStoredShikai(player);
    }

    private static void clearStoredShikai(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().remove(NBT_STORED_SHIKAI);
        player.getPersistentData().remove(NBT_WAS_DRAWN);
        player.getPersistentData().remove(NBT_DRAW_SLOT);
    }

    private static ItemStack getStoredShikai(ServerPlayer player) {
        if (player == null || !player.getPersistentData().contains(NBT_STORED_SHIKAI)) return ItemStack.EMPTY;
        return stackFromTag(player.registryAccess(), player.getPersistentData().getCompoundOrEmpty(NBT_STORED_SHIKAI));
    }

    private static void replaceWeapon(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars, ItemStack replacement, boolean draw, int drawSlot) {
        if (player == null || replacement == null || replacement.isEmpty()) return;

        // The weapon slot is saved before the draw state, so setDrawn and the weapon slot refer to
        // the same stack.
        BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
        data.setWeaponSlot(replacement.copy());
        BleachInventoryStorage.save(player, data);

        if (draw) {
            WeaponDrawStateManager.setDrawn(player.getUUID(), replacement.copy(), safeDrawSlot(player, drawSlot));
            if (vars != null) vars.WeaponSheathed = false;
        } else {
            WeaponDrawStateManager.setSheathed(player.getUUID());
            if (vars != null) vars.WeaponSheathed = true;
        }

        if (vars != null) vars.syncPlayerVariables(player);
        // Marks the inventory changed, pushes menu changes and sends the weapon slot to trackers
        // so every client sees the new blade.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    private static int safeDrawSlot(ServerPlayer player, int sourceHotbarSlot) {
        // Only hotbar slots 0 to 8 are accepted; for example -1 falls back to the selected slot.
        if (sourceHotbarSlot >= 0 && sourceHotbarSlot <= 8) return sourceHotbarSlot;
        return player == null ? 0 : player.getInventory().getSelectedSlot();
    }

    private static CompoundTag stackToTag(HolderLookup.Provider lookup, ItemStack stack) {
        if (stack == null || stack.isEmpty() || lookup == null) return new CompoundTag();
        // Registry-aware ops are needed to encode item components; if encoding fails an empty tag
        // is stored, which stackFromTag reads back as EMPTY.
        DynamicOps<net.minecraft.nbt.Tag> ops = lookup.createSerializationContext(NbtOps.INSTANCE);
        net.minecraft.nbt.Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
        return encoded instanceof CompoundTag tag ? tag.copy() : new CompoundTag();
    }

    private static ItemStack stackFromTag(HolderLookup.Provider lookup, CompoundTag tag) {
        if (tag == null || tag.isEmpty() || lookup == null) return ItemStack.EMPTY;
        DynamicOps<net.minecraft.nbt.Tag> ops = lookup.createSerializationContext(NbtOps.INSTANCE);
        // A parse failure also yields EMPTY, which restoreStoredShikai treats as nothing stored.
        return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
    }

    private static void actionBar(ServerPlayer player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            // The true flag sends the message to the action bar instead of chat.
            player.sendSystemMessage(Component.literal(message), true);
        }
    }

    private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer player) {
        // Returns null for a null player, which callers treat as a reason to clear state.
        return player == null ? null : BleachcraftModVariables.get(player);
    }
}
