/*
 * Runs the server half of a weapon transformation for players and for non-player casters. Player
 * state lives as flags in each player's persistent NBT, and NPC state lives in a static map. For a
 * player, startBankaiCutscene checks a debounce, existing state and the mode meter, then stores
 * the current weapon, swaps in the new one, freezes the player, broadcasts the release, schedules
 * the world cut and later calls completeRelease. onPlayerTick then holds the frozen player or
 * drains the meter while the form is active, and every player teardown path funnels into
 * clearRuntimeState, which wipes the flags and puts the stored weapon back. NPCs follow
 * startNpcRelease, tickNpcs and clearNpc, with an incoming-damage listener registered lazily to
 * shield them mid-release.
 */
package net.mcreator.bleachcraft.ability.shinso;

import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.mode.TransformationMode;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.ShikaiReleasePayload;
import net.mcreator.bleachcraft.network.ShinsoCutPayload;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side state for Shinso's Bankai release and form, for players and NPCs.
 */
public final class ShinsoBankaiServer {
    /**
     * Public flag keys in the player's persistent data; hasAnyState treats any one of them being
     * true as the player being mid-transformation.
     */
    public static final String NBT_BANKAI_ACTIVE = "bc_shinso_bankai_active";
    public static final String NBT_CUTSCENE = "bc_shinso_bankai_cutscene";
    public static final String NBT_FREEZE_FLAG = "bc_shinso_bankai_freeze";
    public static final String NBT_BLOCK_MOVES = "bc_shinso_block_moves";

    /**
     * Private bookkeeping keys: the debounce stamp, the drain clock, the stored weapon with its
     * draw state and slot, and the anchor position, start tick and yaw captured when a release
     * begins.
     */
    private static final String NBT_LAST_TOGGLE_TICK = "bc_shinso_last_toggle_tick";
    private static final String NBT_LAST_DRAIN_TICK = "bc_shinso_bankai_last_drain_tick";
    private static final String NBT_STORED_SHIKAI = "bc_shinso_bankai_stored_shikai";
    private static final String NBT_WAS_DRAWN = "bc_shinso_bankai_was_drawn";
    private static final String NBT_DRAW_SLOT = "bc_shinso_bankai_draw_slot";
    private static final String NBT_ANCHOR_X = "bc_shinso_bankai_anchor_x";
    private static final String NBT_ANCHOR_Y = "bc_shinso_bankai_anchor_y";
    private static final String NBT_ANCHOR_Z = "bc_shinso_bankai_anchor_z";
    /**
     * The release start tick doubles as a token: completeRelease only acts when it still equals
     * the tick its scheduled task captured.
     */
    private static final String NBT_RELEASE_TICK = "bc_shinso_bankai_release_tick";
    private static final String NBT_RELEASE_YAW = "bc_shinso_bankai_release_yaw";

    /**
     * Compared against the rounded ModeMeter, so a meter of 499.5 rounds to 500 and passes.
     */
    public static final int REQUIRED_MODE_METER = 500;
    public static final String NAME = "Kamishini no Yari";
    public static final String BANKAI_CALLOUT = "Bankai.";
    public static final String NAME_CALLOUT = "Kamishini no Yari.";
    /**
     * Callout times are in seconds and are converted to ticks by ShinsoMoves.tick in npcCallout.
     */
    public static final double BANKAI_CALLOUT_AT = 1.00;
    public static final double NAME_CALLOUT_AT = 2.30;
    /**
     * Damage handed to ShinsoWorldCut.cut for the release's world cut.
     */
    public static final float CUT_DAMAGE = 20.0F;
    /** Passed to {@link ShinsoWorldCut#window} when deriving the cut window from the clip. */
    static final double WINDOW_EXT = 1.0;
    /** Release length in seconds when the clip is missing. */
    static final double DEFAULT_LENGTH = 6.2;

    /* Fallback extension and yaw keys ({seconds, value}), used only when the clip carries no keys
       of its own.  The fist offset is in body-frame blocks, the pitch in degrees. */
    static final double[][] DEFAULT_EXT = {
            { 2.94, 0.0 }, { 3.00, 60.0 }, { 3.62, 60.0 }, { 3.70, 0.0 } };
    /**
     * With these keys the yaw holds at 0 until 2.70 s, swings to 55, crosses to -55 and returns to
     * 0 by 4.60 s.
     */
    static final double[][] DEFAULT_YAW = {
            { 0.00,  0.0 }, { 2.70,   0.0 }, { 2.92,  55.0 }, { 3.02,  55.0 },
            { 3.52, -55.0 }, { 3.85, -55.0 }, { 4.60,   0.0 } };
    /**
     * Offset of the fist before fallbackBlade rotates it by yaw; only x and z are rotated, y stays
     * as the height.
     */
    static final double[] FALLBACK_FIST = { 0.12, 1.32, -0.42 };
    static final double FALLBACK_PITCH = 7.0;

    /** Minimum ticks between two toggle attempts. */
    private static final int TOGGLE_DEBOUNCE_TICKS = 5;
    public static final String NPC_BANKAI = "shinso_bankai";

    private ShinsoBankaiServer() {
    }

    /* ---------- derived tracks ---------- */

    public static ShinsoMoves.Clip clip() {
        return ShinsoMoves.clip(ShinsoMoves.Move.BANKAI_RELEASE);
    }

    public static int releaseTicks(ShinsoMoves.Clip clip) {
        // Uses the clip's own tick count when it is positive; a null clip or one with zero ticks
        // falls back to DEFAULT_LENGTH seconds converted by ShinsoMoves.tick.
        return clip != null && clip.ticks() > 0 ? clip.ticks() : ShinsoMoves.tick(DEFAULT_LENGTH);
    }

    public static int releaseTicks() {
        return releaseTicks(clip());
    }

    /** The time span (start, end seconds) in which the cut runs.  Without clip keys it falls back to
     *  scanning the default extension keys for the span where the blade is extended. */
    public static double[] cutWindow(ShinsoMoves.Clip clip) {
        // Prefers the window derived from the clip's extension keys; a clip with no extension
        // keys, or a null window, drops to the scan below.
        double[] w = clip != null && clip.ext().length > 0
                ? ShinsoWorldCut.window(clip, WINDOW_EXT) : null;
        if (w != null) {
            return w;
        }
        double from = Double.NaN;
        double to = Double.NaN;
        // Samples the default extension keys every 1/120 s over the default length, the epsilon
        // letting the final sample near 6.2 s count despite accumulated rounding. from is the
        // first and to the last sample where the extension reaches 1 block; if none does, both
        // stay NaN and a non-null array is still returned.
        for (double time = 0.0; time <= DEFAULT_LENGTH + 1.0e-9;
                time += 1.0 / 120.0) {
            if (ShinsoMoves.keyed(DEFAULT_EXT, time) >= 1.0) {
                if (Double.isNaN(from)) {
                    from = time;
                }
                to = time;
            }
        }
        return new double[] { from, to };
    }

    /**
     * The blade path for the release: the clip's baked track, or the fallback walk built from the
     * extension and yaw keys when no baked track exists.
     */
    public static ShinsoWorldCut.BladeSource blade(ShinsoMoves.Clip clip) {
        // A baked track from the clip takes priority; only a null result builds the computed walk.
        ShinsoWorldCut.BladeSource baked = ShinsoWorldCut.track(clip, null);
        return baked != null ? baked : fallbackBlade(clip);
    }

    /** The no-bake fallback walk: the fist offset rotated by the yaw track, pitched by
     *  {@link #FALLBACK_PITCH}, with points spaced at most half a block apart along the extension. */
    static ShinsoWorldCut.BladeSource fallbackBlade(ShinsoMoves.Clip clip) {
        // Each track is chosen on its own, so a clip with yaw keys but no extension keys uses its
        // yaw with the default extension.
        double[][] ext = clip != null && clip.ext().length > 0 ? clip.ext() : DEFAULT_EXT;
        double[][] yaw = clip != null && clip.yaw().length > 0 ? clip.yaw() : DEFAULT_YAW;
        double blade = ShinsoBlade.Shape.DEFAULT.bladeBlocks();
        return time -> {
            double e = ShinsoMoves.keyed(ext, time);
            // Below one block of extension the blade counts as not out, and no points are returned
            // for that moment.
            if (e < 1.0) {
                return null;
            }
            double a = Math.toRadians(ShinsoMoves.keyed(yaw, time));
            double p = Math.toRadians(FALLBACK_PITCH);
            // Unit direction for yaw a and pitch p; at a = 0 and p = 7 degrees it is about (0,
            // 0.122, -0.993), forward along negative z and slightly up.
            double[] dir = { -Math.sin(a) * Math.cos(p), Math.sin(p), -Math.cos(a) * Math.cos(p) };
            // Rotates the fist offset's x and z by the same yaw so the hand swings with the blade;
            // at a = 0 it stays (0.12, 1.32, -0.42).
            double[] fist = { FALLBACK_FIST[0] * Math.cos(a) + FALLBACK_FIST[2] * Math.sin(a),
                    FALLBACK_FIST[1],
                    -FALLBACK_FIST[0] * Math.sin(a) + FALLBACK_FIST[2] * Math.cos(a) };
            // The segment count keeps points at most half a block apart: an extension of 60 gives
            // 120 segments and 121 points 0.5 apart, while 0.7 gives 2 segments 0.35 apart.
            int n = Math.max(1, (int) Math.ceil(e / 0.5));
            double[][] pts = new double[n + 1][];
            for (int i = 0; i <= n; i++) {
                // Points start bladeBlocks out from the fist, so the first sits at the end of the
                // default blade shape and the last at blade length plus the extension.
                double s = blade + e * i / n;
                pts[i] = new double[] { fist[0] + dir[0] * s, fist[1] + dir[1] * s, fist[2] + dir[2] * s };
            }
            return pts;
        };
    }

    /** The camera pose (eye, look) at {@code t}, eased between its keys; {@code null} without keys. */
    public static double[][] cameraAt(List<ShinsoMoves.CameraKey> keys, double t) {
        if (keys == null || keys.isEmpty()) {
            return null;
        }
        // A single key is a fixed pose; its arrays are cloned so callers can change the result
        // without touching the key.
        if (keys.size() == 1) {
            return new double[][] { keys.get(0).eye().clone(), keys.get(0).look().clone() };
        }
        // Finds the first key after index 0 whose time is not below t, stopping at the last key so
        // later times use the final segment. With keys at 0, 1 and 2 s and t = 1.5, the loop stops
        // at i = 2 and blends keys 1 and 2 with a raw fraction of 0.5 before easing.
        int i = 1;
        while (i < keys.size() - 1 && keys.get(i).t() < t) {
            i++;
        }
        ShinsoMoves.CameraKey a = keys.get(i - 1);
        ShinsoMoves.CameraKey b = keys.get(i);
        // The 1e-6 floor keeps two keys with equal times from dividing by zero.
        double u = ShinsoMoves.ease((t - a.t()) / Math.max(1.0e-6, b.t() - a.t()));
        return new double[][] { mix(a.eye(), b.eye(), u), mix(a.look(), b.look(), u) };
    }

    private static double[] mix(double[] a, double[] b, double u) {
        // The result takes the shorter input's length, so mismatched arrays are truncated rather
        // than failing.
        double[] out = new double[Math.min(a.length, b.length)];
        for (int k = 0; k < out.length; k++) {
            out[k] = a[k] + (b[k] - a[k]) * u;
        }
        return out;
    }

    /* ---------- begin ---------- */

    /**
     * Starts the transition from Shinso to Bankai.
     *
     * @param bankaiWeapon the weapon that replaces the stored Shinso item for the release.
     */
    public static boolean startBankaiCutscene(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
                                              ItemStack shikaiWeapon, ItemStack bankaiWeapon, boolean wasDrawn, int drawSlot) {
        // Only a player in a server level can start; null input or a client level returns false
        // with no state change.
        if (player == null || vars == null || player.level().isClientSide() || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        long now = level.getGameTime();
        CompoundTag data = player.getPersistentData();
        // A missing stamp reads as 0, so the first attempt is only debounced while game time is
        // under 5.
        long lastToggle = data.getLongOr(NBT_LAST_TOGGLE_TICK, 0L);
        if (now - lastToggle < TOGGLE_DEBOUNCE_TICKS) {
            return false;
        }
        // The stamp is written before the state and meter checks, so a refused attempt also
        // restarts the window: an attempt at tick 100 blocks another until tick 105.
        data.putLong(NBT_LAST_TOGGLE_TICK, now);

        // A stored weapon or any leftover flag counts as in motion, so a second release cannot
        // overwrite the stored original.
        if (hasAnyState(player)) {
            actionBar(player, "Kamishini no Yari is already in motion.");
            return false;
        }

        int meter = (int) Math.round(vars.ModeMeter);
        if (meter < REQUIRED_MODE_METER) {
            actionBar(player, "Bankai meter too low: " + meter + "/" + REQUIRED_MODE_METER + ".");
            return false;
        }
        // Returns false without a message, after the debounce stamp has already been written.
        if (bankaiWeapon == null || bankaiWeapon.isEmpty()) {
            return false;
        }

        // The slot falls back to the selected hotbar slot when it is outside 0 to 8.
        int resolvedDrawSlot = safeDrawSlot(player, drawSlot);
        // The original weapon is stored before replaceWeapon overwrites the slot, so every clear
        // path can put it back.
        storeShikaiWeapon(player, shikaiWeapon, wasDrawn, resolvedDrawSlot);

        data.putBoolean(NBT_CUTSCENE, true);
        data.putBoolean(NBT_FREEZE_FLAG, true);
        data.putBoolean(NBT_BLOCK_MOVES, true);
        // The active flag and drain clock are cleared so that draining only starts again in
        // completeRelease.
        data.remove(NBT_BANKAI_ACTIVE);
        data.remove(NBT_LAST_DRAIN_TICK);
        // This anchor and start tick, and the yaw stored below, are read back by holdForRelease
        // each tick and by onStartTracking for late viewers; completeRelease also uses the tick as
        // a token.
        data.putDouble(NBT_ANCHOR_X, player.getX());
        data.putDouble(NBT_ANCHOR_Y, player.getY());
        data.putDouble(NBT_ANCHOR_Z, player.getZ());
        data.putLong(NBT_RELEASE_TICK, now);

        // The meter drain only starts once the release completes.
        player.setNoGravity(true);
        // Gravity and damage stay off for the whole release; completeRelease or clearRuntimeState
        // turns both back on.
        player.setInvulnerable(true);
        vars.BattleMode = true;
        if (wasDrawn) {
            vars.WeaponSheathed = false;
        }
        vars.syncPlayerVariables(player);

        // Body and head are locked to the current yaw, which is stored so the hold, the payload
        // and the cut all use one facing.
        float frozenYaw = player.getYRot();
        player.setYBodyRot(frozenYaw);
        player.setYHeadRot(frozenYaw);
        data.putFloat(NBT_RELEASE_YAW, frozenYaw);
        Vec3 anchor = player.position();
        ShinsoMoves.Clip clip = clip();
        int ticks = releaseTicks(clip);

        // Running casts and any open window end before the weapon swap, and onFormChange runs
        // after it so it sees the new weapon.
        ShinsoMovesServer.endCasts(player);
        ShinsoMovesServer.closeWindow(player);
        replaceWeapon(player, vars, bankaiWeapon.copy(), wasDrawn, resolvedDrawSlot);
        ShinsoMovesServer.onFormChange(player);

        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, ShinsoMoves.Move.BANKAI_RELEASE.clip, ticks, false, 1.0F);
        // The release payload carries the start tick, anchor and yaw so clients can align their
        // effects with the server.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, ShinsoCutPayload.release(player.getId(), now, anchor, frozenYaw));
        playReleaseSounds(level, player, clip);
        // Schedule the world cut over the release's cut window.
        double[] window = cutWindow(clip);
        if (window != null) {
            // The cut uses the same anchor, yaw and start tick as the payload; 6000 and CUT_DAMAGE
            // are passed on unchanged.
            ShinsoWorldCut.cut(level, player, clip, blade(clip), now, window[0], window[1],
                    anchor, frozenYaw, 6000, CUT_DAMAGE);
        }

        // Only the UUID and start tick are captured. The task looks the player up again and checks
        // the tick, so a cancelled and restarted release is not finished by the older task.
        UUID playerId = player.getUUID();
        KendoScheduler.runLater(level, ticks, () -> completeRelease(level, playerId, now));
        return true;
    }

    /** Plays the release's sound cues: cues at tick zero at once, later ones delayed, and only while
     *  the player is still releasing. */
    private static void playReleaseSounds(ServerLevel level, ServerPlayer player, ShinsoMoves.Clip clip) {
        UUID playerId = player.getUUID();
        for (ShinsoSfx.Cue cue : ShinsoSfx.cues().clip(ShinsoMoves.Move.BANKAI_RELEASE.clip, ShinsoMoves.Move.BANKAI_RELEASE.id)) {
            // Cues at or before tick 0 play at once at the player's current position.
            if (cue.tick() <= 0) {
                ShinsoSfx.play(level, player.position(), cue);
            } else {
                // Later cues look the player up when they fire, play where the player stands at
                // that moment, and are dropped once the release has finished or been cancelled.
                KendoScheduler.runLater(level, cue.tick(), () -> {
                    ServerPlayer live = pendingReleasePlayer(level, playerId);
                    if (live != null) {
                        ShinsoSfx.play(level, live.position(), cue);
                    }
                });
            }
        }
    }

    private static void completeRelease(ServerLevel level, UUID playerId, long releaseTick) {
        ServerPlayer player = pendingReleasePlayer(level, playerId);
        // A mismatch with the stored tick means this task belongs to an older release; the -1
        // default also rejects a player whose keys were wiped.
        if (player == null || player.getPersistentData().getLongOr(NBT_RELEASE_TICK, -1L) != releaseTick) {
            return;
        }

        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // Without player variables the release cannot finish, so it is rolled back and the
        // original weapon restored.
        if (vars == null) {
            clearRuntimeState(player, true);
            return;
        }

        CompoundTag data = player.getPersistentData();
        // Only the freeze flags and the anchor are dropped here; the release tick and yaw remain
        // until clearRuntimeState.
        data.remove(NBT_CUTSCENE);
        data.remove(NBT_FREEZE_FLAG);
        data.remove(NBT_BLOCK_MOVES);
        data.remove(NBT_ANCHOR_X);
        data.remove(NBT_ANCHOR_Y);
        data.remove(NBT_ANCHOR_Z);
        data.putBoolean(NBT_BANKAI_ACTIVE, true);
        // The drain clock starts at completion, so the release itself costs no meter.
        data.putLong(NBT_LAST_DRAIN_TICK, level.getGameTime());

        player.setNoGravity(false);
        player.setInvulnerable(false);
        player.resetFallDistance();
        vars.BattleMode = true;
        // The draw state recorded at the start decides whether the weapon is shown unsheathed now.
        if (data.getBooleanOr(NBT_WAS_DRAWN, false)) {
            vars.WeaponSheathed = false;
        }
        vars.syncPlayerVariables(player);
        // Activation rewards are granted only here, once the release has run to completion.
        TransformationModeService.applyActivationRewards(player, TransformationMode.BANKAI);
    }

    /* ---------- state queries ---------- */

    public static boolean isActive(ServerPlayer player) {
        // True from the flag or from merely holding the transformed weapon, so a player holding it
        // with no flag still counts as active.
        return player != null && (player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false)
                || ShinsoUtils.isHoldingBankai(player));
    }

    public static boolean hasAnyState(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CompoundTag data = player.getPersistentData();
        // A stored weapon counts as state even after every flag is cleared.
        return data.getBooleanOr(NBT_BANKAI_ACTIVE, false)
                || data.getBooleanOr(NBT_CUTSCENE, false)
                || data.getBooleanOr(NBT_FREEZE_FLAG, false)
                || data.getBooleanOr(NBT_BLOCK_MOVES, false)
                || data.contains(NBT_STORED_SHIKAI);
    }

    public static boolean isMovesBlocked(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CompoundTag data = player.getPersistentData();
        // Moves stay blocked for the whole release; BLOCK_MOVES alone also blocks them.
        return data.getBooleanOr(NBT_BLOCK_MOVES, false) || data.getBooleanOr(NBT_CUTSCENE, false) || data.getBooleanOr(NBT_FREEZE_FLAG, false);
    }

    public static boolean isReleasing(ServerPlayer player) {
        // Releasing means the cutscene or freeze flag is set; the active flag alone does not
        // count.
        return player != null && (player.getPersistentData().getBooleanOr(NBT_CUTSCENE, false)
                || player.getPersistentData().getBooleanOr(NBT_FREEZE_FLAG, false));
    }

    /* ---------- normal runtime state ---------- */

    public static void setActive(ServerPlayer player, boolean active) {
        if (player == null) {
            return;
        }
        // Activating sets the flag and starts the drain clock now, without freezing or storing a
        // weapon; deactivating runs the full clear with restore.
        if (active) {
            player.getPersistentData().putBoolean(NBT_BANKAI_ACTIVE, true);
            player.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
        } else {
            clearRuntimeState(player, true);
        }
    }

    public static void deactivate(ServerPlayer player) {
        // While a release runs, deactivate does nothing; the release finishes or times out on its
        // own.
        if (player == null || isReleasing(player)) {
            return;
        }
        endMode(player, "Kamishini no Yari returns to Shinso.");
    }

    private static void endMode(ServerPlayer player, String message) {
        // had is read before clearing so the message only shows when something actually ended;
        // force lets a held transformed weapon with no flags be swapped back.
        boolean had = hasAnyState(player) || ShinsoUtils.isHoldingBankai(player);
        clearRuntimeState(player, true, true);
        if (had) {
            actionBar(player, message);
        }
    }

    public static void clearRuntimeState(ServerPlayer player) {
        // This public entry always restores the stored weapon and does not force.
        clearRuntimeState(player, true);
    }

    private static void clearRuntimeState(ServerPlayer player, boolean restoreWeapon) {
        clearRuntimeState(player, restoreWeapon, false);
    }

    private static void clearRuntimeState(ServerPlayer player, boolean restoreWeapon, boolean force) {
        if (player == null) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        boolean hadState = hasAnyState(player);
        // Returns early when there is no state, unless force and restoreWeapon are both set and
        // the transformed weapon is held, drawn or in the weapon slot. A player holding that
        // weapon with no flags is therefore restored by endMode but left alone by logout.
        if (!hadState && (!force || !restoreWeapon || (!ShinsoUtils.isHoldingBankai(player)
                && !ShinsoUtils.isBankai(drawnOrSlot(player))))) {
            return;
        }

        // Read before the flags are removed, because afterwards isReleasing would always be false.
        boolean releasing = isReleasing(player);
        data.remove(NBT_BANKAI_ACTIVE);
        data.remove(NBT_CUTSCENE);
        data.remove(NBT_FREEZE_FLAG);
        data.remove(NBT_BLOCK_MOVES);
        data.remove(NBT_LAST_DRAIN_TICK);
        data.remove(NBT_ANCHOR_X);
        data.remove(NBT_ANCHOR_Y);
        data.remove(NBT_ANCHOR_Z);
        data.remove(NBT_RELEASE_TICK);
        data.remove(NBT_RELEASE_YAW);

        player.setNoGravity(false);
        player.setInvulnerable(false);
        TransformationModeService.clearModeStats(player);
        // Any pending world cut for this player is cancelled on every clear.
        ShinsoWorldCut.cancel(player.getUUID());

        // Clients only received a release payload if a release was running, so only then are they
        // sent the cancel; disconnected players are skipped.
        if (releasing && !player.hasDisconnected()) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, ShinsoCutPayload.cancel(player.getId()));
        }

        // With restoreWeapon false the stored weapon is dropped without being swapped back, and
        // the transformed weapon stays in place.
        if (restoreWeapon) {
            restoreStoredShikai(player);
        } else {
            clearStoredShikai(player);
        }

        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars != null) {
            vars.syncPlayerVariables(player);
        }
        if (!player.hasDisconnected()) {
            ShinsoMovesServer.onFormChange(player);
        }
    }

    /* ---------- event driver ---------- */

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        // During a release the tick only holds the player; the death check and drain below wait
        // until completeRelease clears the flags.
        if (data.getBooleanOr(NBT_CUTSCENE, false) || data.getBooleanOr(NBT_FREEZE_FLAG, false)) {
            holdForRelease(player);
            return;
        }
        if (!data.getBooleanOr(NBT_BANKAI_ACTIVE, false)) {
            return;
        }
        if (!player.isAlive()) {
            // A dead player's active state is cleared with the weapon restored.
            clearRuntimeState(player, true);
            return;
        }

        // The drain service gets the drain-clock key, and the form ends when it reports true.
        if (TransformationModeService.drainModeMeterPerSecond(player, NBT_LAST_DRAIN_TICK)) {
            endMode(player, "Kamishini no Yari fades.");
        }
    }

    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logout clears with restore, so the stored original goes back into the weapon slot
            // before the player leaves.
            clearRuntimeState(player, true);
        }
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Respawn clears state unconditionally, including anything left over after a death.
            clearRuntimeState(player, true);
        }
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A dimension change also clears, since the stored anchor coordinates belong to the
            // old level.
            clearRuntimeState(player, true);
        }
    }

    public static void onDeath(LivingDeathEvent event) {
        // Only players with state are cleared on death; respawn clears again either way.
        if (event.getEntity() instanceof ServerPlayer player && hasAnyState(player)) {
            clearRuntimeState(player, true);
        }
    }

    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only a player watching a releasing player gets a packet; each read below falls back to
        // the target's current value when its key is missing.
        if (!(event.getEntity() instanceof ServerPlayer tracker)
                || !(event.getTarget() instanceof ServerPlayer target) || !isReleasing(target)) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        long start = data.getLongOr(NBT_RELEASE_TICK, target.level().getGameTime());
        Vec3 anchor = new Vec3(
                data.getDoubleOr(NBT_ANCHOR_X, target.getX()),
                data.getDoubleOr(NBT_ANCHOR_Y, target.getY()),
                data.getDoubleOr(NBT_ANCHOR_Z, target.getZ()));
        // The original start tick lets a player who comes into range mid-release join the release
        // at the right point instead of restarting it.
        PacketDistributor.sendToPlayer(tracker, ShinsoCutPayload.release(target.getId(), start, anchor,
                data.getFloatOr(NBT_RELEASE_YAW, target.getYRot())));
    }

    private static void holdForRelease(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        long now = level.getGameTime();
        long start = data.getLongOr(NBT_RELEASE_TICK, now);
        // Watchdog: a release still frozen more than twice its length plus 20 ticks after starting
        // is cleared. If releaseTicks() is 124, that happens once more than 268 ticks have passed;
        // a missing start key defaults to now and never trips it.
        if (now - start > releaseTicks() * 2L + 20L) {
            clearRuntimeState(player, true);
            return;
        }
        double x = data.getDoubleOr(NBT_ANCHOR_X, player.getX());
        double y = data.getDoubleOr(NBT_ANCHOR_Y, player.getY());
        double z = data.getDoubleOr(NBT_ANCHOR_Z, player.getZ());
        // Gravity, invulnerability and motion are reapplied every tick rather than relying on the
        // values set at the start.
        player.setNoGravity(true);
        player.setInvulnerable(true);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        // hurtMarked makes the server send the zeroed motion to the client.
        player.hurtMarked = true;
        float yaw = data.getFloatOr(NBT_RELEASE_YAW, player.getYRot());
        player.setYBodyRot(yaw);
        player.setYHeadRot(yaw);
        // Drift of more than 0.1 block (0.01 squared) snaps the player back to the anchor; smaller
        // drift is left alone, so there is no teleport every tick.
        if (player.distanceToSqr(x, y, z) > 0.01D) {
            player.teleportTo(level, x, y, z, Set.of(), player.getYRot(), player.getXRot(), false);
            player.setDeltaMovement(Vec3.ZERO);
        }
    }

    private static ServerPlayer pendingReleasePlayer(ServerLevel level, UUID playerId) {
        if (level == null || playerId == null) {
            return null;
        }
        // The player is looked up through the player list each time, so a logged-out or replaced
        // player object is never used.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null || player.level() != level || !player.isAlive()) {
            return null;
        }
        // Also null once the form is active, which stops later sound cues and a second completion
        // after the release has finished.
        return isReleasing(player) && !player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false)
                ? player : null;
    }

    /* ---------- NPC execution ---------- */

    /** Release state of one NPC caster; {@code stands} once the release has finished. */
    private static final class NpcBankai {
        /**
         * Held as a direct reference; absorbsNpcBlow compares it by identity with the damaged
         * entity.
         */
        final LivingEntity caster;
        /**
         * tickNpc compares this with the caster's current level to drop tracking after a level
         * change.
         */
        final ServerLevel level;
        final long start;
        final int ticks;
        final Vec3 anchor;
        final float yaw;
        /**
         * False while releasing; set to true once start plus ticks has passed, and it never goes
         * back.
         */
        boolean stands;

        NpcBankai(LivingEntity caster, ServerLevel level, long start, int ticks, float yaw) {
            this.caster = caster;
            this.level = level;
            this.start = start;
            this.ticks = ticks;
            // The anchor is the caster's position at construction, which is the moment the release
            // starts.
            this.anchor = caster.position();
            this.yaw = yaw;
        }
    }

    /**
     * Keyed by caster UUID; entries stay after the release finishes until clearNpc or tickNpc
     * drops them.
     */
    private static final Map<UUID, NpcBankai> NPCS = new HashMap<>();
    /**
     * Set once by ensureNpcListener to prevent a second registration.
     */
    private static boolean npcListener;

    /** Length of the NPC release in ticks: up to the first yaw change or the start of the extension,
     *  whichever comes first, clamped to the min/max bounds. */
    static final int NPC_RELEASE_DEFAULT = 54;
    /**
     * Tick bounds applied by npcReleaseTicks.
     */
    static final int NPC_RELEASE_MIN = 40;
    static final int NPC_RELEASE_MAX = 60;

    public static int npcReleaseTicks() {
        return npcReleaseTicks(clip());
    }

    public static int npcReleaseTicks(ShinsoMoves.Clip clip) {
        if (clip == null) {
            return NPC_RELEASE_DEFAULT;
        }
        // Starts from the full clip length and is cut back to the earliest of the two marks below.
        double end = clip.length();
        double[][] yaw = clip.yaw();
        // At the first change in yaw, end moves to the time of the key before the change, when the
        // body starts to turn.
        for (int i = 1; i < yaw.length; i++) {
            if (Math.abs(yaw[i][1] - yaw[i - 1][1]) > 1.0e-6) {
                end = Math.min(end, yaw[i - 1][0]);
                break;
            }
        }
        double[][] ext = clip.ext();
        // At the first positive extension, end moves to the key before it, or to key 0 when the
        // first key is already positive.
        for (int i = 0; i < ext.length; i++) {
            if (ext[i][1] > 1.0e-6) {
                end = Math.min(end, ext[Math.max(0, i - 1)][0]);
                break;
            }
        }
        // With keys equal to DEFAULT_YAW and DEFAULT_EXT, the yaw mark is 2.70 and the extension
        // mark 2.94, so end is 2.70 s and floor(54.0) gives 54 ticks, inside 40 to 60. The epsilon
        // keeps 2.70 * 20 from flooring to 53.
        int ticks = (int) Math.floor(end * 20.0 + 1.0e-6);
        return Math.max(NPC_RELEASE_MIN, Math.min(NPC_RELEASE_MAX, ticks));
    }

    /** "Bankai." then, a beat later, "Kamishini no Yari." */
    public static List<ShikaiReleasePayload.Line> npcCallout() {
        // The Bankai line's third value is two ticks before the name line's start tick, and the
        // name line's is 34 ticks after it; these values go to ShikaiReleasePayload.Line
        // unchanged.
        int bankai = ShinsoMoves.tick(ShinsoBankaiServer.BANKAI_CALLOUT_AT);
        int name = ShinsoMoves.tick(ShinsoBankaiServer.NAME_CALLOUT_AT);
        return List.of(
                new ShikaiReleasePayload.Line(ShinsoBankaiServer.BANKAI_CALLOUT, bankai, name - 2, 2),
                new ShikaiReleasePayload.Line(ShinsoBankaiServer.NAME_CALLOUT, name, name + 34, 3));
    }

    /**
     * Starts the Bankai release for a non-player caster holding Shinso's Shikai: swaps in the Bankai
     * weapon, plays the release clip and holds the caster in place until the release finishes.
     */
    public static boolean startNpcRelease(LivingEntity caster) {
        // Players are rejected here and go through startBankaiCutscene instead.
        if (caster == null || caster instanceof ServerPlayer
                || !(caster.level() instanceof ServerLevel level) || !caster.isAlive()) {
            return false;
        }
        // A caster that is already tracked, mid-move, or not holding the first-stage weapon is
        // refused.
        if (NPCS.containsKey(caster.getUUID()) || ShinsoMovesServer.moveActive(caster)
                || !ShinsoUtils.isHoldingShikai(caster)) {
            return false;
        }
        // Empty when the held weapon has no Bankai tier, which refuses the release.
        ItemStack bankai = ShinsoUtils.atTier(caster.getMainHandItem(), "bankai");
        if (bankai.isEmpty()) {
            return false;
        }
        // The listener is registered before the entry exists, so the first release is already
        // shielded.
        ensureNpcListener();
        ShinsoMovesServer.endNpcCasts(caster);
        long now = level.getGameTime();
        float yaw = caster.getYRot();
        caster.setYBodyRot(yaw);
        caster.setYHeadRot(yaw);
        // Motion is zeroed and marked before tickNpc takes over the hold.
        caster.setDeltaMovement(Vec3.ZERO);
        caster.hurtMarked = true;
        // The length comes from npcReleaseTicks rather than releaseTicks, so NPCs run the shorter,
        // clamped release.
        int ticks = npcReleaseTicks();
        // The entry is stored before the weapon swap and clip start; its anchor is the caster's
        // position right now.
        NPCS.put(caster.getUUID(), new NpcBankai(caster, level, now, ticks, yaw));
        caster.setItemSlot(EquipmentSlot.MAINHAND, bankai);
        KendoCaster.playClip(caster, ShinsoMoves.Move.BANKAI_RELEASE.clip, ticks);
        if (caster instanceof KendoCaster.Npc npc) {
            npc.holdKendoFacing(yaw, ticks);
        }
        ShinsoMovesServer.startNpcReleaseRun(caster, ticks);
        // No cutscene packet is sent for NPCs.
        return true;
    }

    /**
     * Cancels incoming damage to an NPC that is still releasing, unless the source bypasses
     * invulnerability.
     */
    public static boolean absorbsNpcBlow(LivingIncomingDamageEvent event) {
        // The empty-map check keeps the common case with no NPC releases cheap for every damage
        // event.
        if (NPCS.isEmpty() || event == null) {
            return false;
        }
        NpcBankai bankai = NPCS.get(event.getEntity().getUUID());
        // The identity check ignores an entry whose UUID now maps to a different entity object;
        // finished releases and sources that bypass invulnerability are not absorbed.
        if (bankai == null || bankai.stands || bankai.caster != event.getEntity()
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        event.setCanceled(true);
        return true;
    }

    public static void onNpcIncomingDamage(LivingIncomingDamageEvent event) {
        absorbsNpcBlow(event);
    }

    /**
     * synchronized together with the flag makes registration happen at most once.
     */
    private static synchronized void ensureNpcListener() {
        if (npcListener) {
            return;
        }
        // Registered on the first NPC release rather than at startup.
        npcListener = true;
        // The flag is already set, so a failure here is only logged and is not retried on the next
        // release.
        try {
            NeoForge.EVENT_BUS.addListener(ShinsoBankaiServer::onNpcIncomingDamage);
        } catch (RuntimeException failure) {
            BleachcraftMod.LOGGER.warn(
                    "Shinso's NPC release could not take its blow absorber", failure);
        }
    }

    /** True while the NPC's release is still running. */
    public static boolean npcReleasing(LivingEntity caster) {
        NpcBankai bankai = caster == null ? null : NPCS.get(caster.getUUID());
        return bankai != null && !bankai.stands;
    }

    /** True after the release has finished while the NPC is still tracked in Bankai. */
    public static boolean npcBankai(LivingEntity caster) {
        NpcBankai bankai = caster == null ? null : NPCS.get(caster.getUUID());
        return bankai != null && bankai.stands;
    }

    public static boolean hasNpc(LivingEntity caster) {
        return caster != null && !NPCS.isEmpty() && NPCS.containsKey(caster.getUUID());
    }

    public static void endNpc(LivingEntity caster) {
        clearNpc(caster);
    }

    /** Drops the NPC's tracking, ends an unfinished release and swaps the Shikai weapon back in. */
    public static void clearNpc(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) {
            return;
        }
        // The entry is removed first; only an unfinished release is ended and has its facing hold
        // dropped with zero ticks.
        NpcBankai bankai = NPCS.remove(caster.getUUID());
        if (bankai != null && !bankai.stands) {
            ShinsoMovesServer.endNpcRelease(caster);
            if (caster instanceof KendoCaster.Npc npc) {
                npc.holdKendoFacing(caster.getYRot(), 0);
            }
        }
        // Runs even when no entry existed, so any NPC holding the transformed weapon is reverted.
        restoreNpcShikai(caster);
    }

    static void clearAllNpcs() {
        // Drops all tracking without touching any entity's weapon or release.
        NPCS.clear();
    }

    public static void tickNpcs() {
        if (NPCS.isEmpty()) {
            return;
        }
        // Iterates over a copy so tickNpc can remove entries during the loop.
        for (NpcBankai bankai : List.copyOf(NPCS.values())) {
            tickNpc(bankai);
        }
    }

    private static void tickNpc(NpcBankai bankai) {
        LivingEntity caster = bankai.caster;
        if (!caster.isAlive() || caster.isRemoved() || caster.level() != bankai.level) {
            // The two-argument remove only drops the entry if it still maps to this instance.
            NPCS.remove(caster.getUUID(), bankai);
            return;
        }
        if (!bankai.stands) {
            // Hold the caster at its starting anchor and facing until the release finishes.
            caster.setDeltaMovement(Vec3.ZERO);
            caster.resetFallDistance();
            caster.hurtMarked = true;
            // Uses the same 0.1-block tolerance as the player hold; setPos snaps the caster back.
            if (caster.distanceToSqr(bankai.anchor) > 0.01D) {
                caster.setPos(bankai.anchor.x, bankai.anchor.y, bankai.anchor.z);
            }
            caster.setYBodyRot(bankai.yaw);
            caster.setYHeadRot(bankai.yaw);
            // Once the elapsed ticks reach the length, stands flips, and this tick has still held
            // the pose.
            if (bankai.level.getGameTime() - bankai.start >= bankai.ticks) {
                bankai.stands = true;
            }
            return;
        }
        if (!ShinsoUtils.isHoldingBankai(caster)) {
            // The weapon was swapped elsewhere; stop tracking instead of fighting it.
            NPCS.remove(caster.getUUID(), bankai);
        }
    }

    private static boolean restoreNpcShikai(LivingEntity caster) {
        // Only a caster holding the transformed weapon is swapped back; otherwise, or when no
        // first-stage tier exists, it returns false.
        if (!ShinsoUtils.isHoldingBankai(caster)) {
            return false;
        }
        ItemStack shikai = ShinsoUtils.atTier(caster.getMainHandItem(), "shikai");
        if (shikai.isEmpty()) {
            return false;
        }
        caster.setItemSlot(EquipmentSlot.MAINHAND, shikai);
        return true;
    }

    /* ---------- inventory helpers ---------- */

    private static void storeShikaiWeapon(ServerPlayer player, ItemStack shikaiWeapon, boolean drawn, int drawSlot) {
        // Without a given stack, falls back to the drawn weapon or the weapon slot; copies are
        // taken so later changes to the source do not reach the stored tag.
        ItemStack source = shikaiWeapon == null ? ItemStack.EMPTY : shikaiWeapon.copy();
        if (source.isEmpty()) {
            source = drawnOrSlot(player).copy();
        }
        // Nothing is stored for an empty source, but the draw state and slot are always recorded.
        if (!source.isEmpty()) {
            player.getPersistentData().put(NBT_STORED_SHIKAI, stackToTag(player.registryAccess(), source));
        }
        player.getPersistentData().putBoolean(NBT_WAS_DRAWN, drawn);
        player.getPersistentData().putInt(NBT_DRAW_SLOT, safeDrawSlot(player, drawSlot));
    }

    private static void restoreStoredShikai(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // A missing key, or a tag that fails to parse, yields EMPTY.
        ItemStack stored = data.contains(NBT_STORED_SHIKAI)
                ? stackFromTag(player.registryAccess(), data.getCompoundOrEmpty(NBT_STORED_SHIKAI))
                : ItemStack.EMPTY;

        // Whether the draw state was recorded decides the source; when it was not, the draw
        // manager's current state is used.
        boolean recorded = data.contains(NBT_WAS_DRAWN);
        boolean drawn = recorded ? data.getBooleanOr(NBT_WAS_DRAWN, false)
                : WeaponDrawStateManager.isDrawn(player.getUUID());
        int drawSlot = safeDrawSlot(player, data.getIntOr(NBT_DRAW_SLOT, player.getInventory().getSelectedSlot()));

        // With no stored weapon, the first-stage form is derived from a transformed weapon found
        // drawn or in the slot; if none is found, nothing is swapped.
        if (stored.isEmpty()) {
            ItemStack bankai = drawnOrSlot(player);
            if (ShinsoUtils.isBankai(bankai)) {
                stored = ShinsoUtils.atTier(bankai, "shikai");
                // The manager's drawn slot replaces the saved slot only when nothing was recorded
                // and the weapon is currently drawn.
                if (!recorded) {
                    drawn = WeaponDrawStateManager.isDrawn(player.getUUID());
                    drawSlot = drawn ? safeDrawSlot(player, WeaponDrawStateManager.getDrawnSlot(player.getUUID())) : drawSlot;
                }
            }
        }

        if (!stored.isEmpty()) {
            replaceWeapon(player, BleachcraftModVariables.get(player), stored, drawn, drawSlot);
        }
        // The stored keys are always cleared, even when no weapon was put back.
        clearStoredShikai(player);
    }

    private static void clearStoredShikai(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.remove(NBT_STORED_SHIKAI);
        data.remove(NBT_WAS_DRAWN);
        data.remove(NBT_DRAW_SLOT);
    }

    private static ItemStack drawnOrSlot(ServerPlayer player) {
        if (player == null) {
            return ItemStack.EMPTY;
        }
        // A drawn weapon wins over the slot; an empty drawn record falls through to the weapon
        // slot.
        if (WeaponDrawStateManager.isDrawn(player.getUUID())) {
            ItemStack drawn = WeaponDrawStateManager.getDrawnWeapon(player.getUUID());
            if (drawn != null && !drawn.isEmpty()) {
                return drawn;
            }
        }
        return BleachInventoryStorage.loadOrCreate(player).getWeaponSlot();
    }

    private static void replaceWeapon(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
                                      ItemStack replacement, boolean drawn, int drawSlot) {
        if (player == null || replacement == null || replacement.isEmpty()) {
            return;
        }
        // The slot is written and saved first, then the draw state is updated; each receives its
        // own copy of the replacement.
        BleachInventoryData bleachInv = BleachInventoryStorage.loadOrCreate(player);
        bleachInv.setWeaponSlot(replacement.copy());
        BleachInventoryStorage.save(player, bleachInv);

        // drawn chooses between recording the weapon as drawn and sheathing it, and the
        // WeaponSheathed variable is kept in step.
        if (drawn) {
            WeaponDrawStateManager.setDrawn(player.getUUID(), replacement.copy(), safeDrawSlot(player, drawSlot));
            if (vars != null) {
                vars.WeaponSheathed = false;
            }
        } else {
            WeaponDrawStateManager.setSheathed(player.getUUID());
            if (vars != null) {
                vars.WeaponSheathed = true;
            }
        }

        if (vars != null) {
            vars.syncPlayerVariables(player);
        }
        // The inventory and open menu are marked changed, and the weapon slot is sent to the
        // player and everyone tracking them.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    private static int safeDrawSlot(ServerPlayer player, int drawSlot) {
        // 0 to 8 are hotbar slots; anything else, including -1, becomes the selected slot, or 0
        // without a player.
        if (drawSlot >= 0 && drawSlot <= 8) {
            return drawSlot;
        }
        return player == null ? 0 : player.getInventory().getSelectedSlot();
    }

    private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack) {
        if (stack == null || stack.isEmpty() || registries == null) {
            return new CompoundTag();
        }
        // Registry-aware ops let the codec encode item data that refers to registries.
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
        // An encoding failure or a non-compound result gives an empty tag, which stackFromTag
        // reads back as EMPTY.
        return encoded instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
    }

    private static ItemStack stackFromTag(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty() || registries == null) {
            return ItemStack.EMPTY;
        }
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // A parse failure becomes EMPTY rather than throwing.
        return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
    }

    private static void actionBar(ServerPlayer player, String message) {
        if (player != null && message != null && !message.isEmpty() && !player.hasDisconnected()) {
            // The true flag shows the message on the action bar instead of in chat.
            player.sendSystemMessage(Component.literal(message), true);
        }
    }
}
