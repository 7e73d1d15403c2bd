/*
 * Runs the Ryumon Hozukimaru Bankai on the server for players and for NPC casters. A player
 * release stores the current shikai, pins the player in place and marks the cutscene in persistent
 * data, swaps in the Bankai weapon at the swap tick, and sets the active flag once the full
 * release has elapsed. While active, the player tick drains the mode meter until the mode ends.
 * Every end path funnels into clearRuntimeState, which restores the stored shikai. NPC casters
 * skip persistent data and are tracked in a static map that the server ticks through tickNpcs,
 * freezing nearby targets during their release.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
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
import net.mcreator.bleachcraft.network.ShikaiReleasePayload;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class HozukimaruBankaiServer {
    /**
     * Keys in the player's persistent data; the four public ones mark the active mode and the
     * release phase, and the private ones hold the stored shikai, draw state, anchor position and
     * timing.
     */
    public static final String NBT_BANKAI_ACTIVE = "bc_hozuki_bankai_active";
    public static final String NBT_CUTSCENE = "bc_hozuki_bankai_cutscene";
    public static final String NBT_FREEZE_FLAG = "bc_hozuki_bankai_freeze";
    public static final String NBT_BLOCK_MOVES = "bc_hozuki_block_moves";
    private static final String NBT_LAST_TOGGLE_TICK = "bc_hozuki_last_toggle_tick";
    private static final String NBT_LAST_DRAIN_TICK = "bc_hozuki_bankai_last_drain_tick";
    private static final String NBT_STORED_SHIKAI = "bc_hozuki_bankai_stored_shikai";
    private static final String NBT_WAS_DRAWN = "bc_hozuki_bankai_was_drawn";
    private static final String NBT_DRAW_SLOT = "bc_hozuki_bankai_draw_slot";
    private static final String NBT_ANCHOR_X = "bc_hozuki_bankai_anchor_x";
    private static final String NBT_ANCHOR_Y = "bc_hozuki_bankai_anchor_y";
    private static final String NBT_ANCHOR_Z = "bc_hozuki_bankai_anchor_z";
    private static final String NBT_RELEASE_TICK = "bc_hozuki_bankai_release_tick";
    /**
     * Minimum rounded ModeMeter value that startBankaiCutscene needs before a release may begin.
     */
    public static final int REQUIRED_MODE_METER = 500;
    static final int DEFAULT_RELEASE_TICKS = 60;
    static final int DEFAULT_SWAP_TICK = 29;
    /**
     * Minimum game-tick gap between two release attempts by the same player.
     */
    private static final int TOGGLE_DEBOUNCE_TICKS = 5;
    public static final String NAME = "Ryumon Hozukimaru";
    /**
     * Radius in blocks of the NPC release freeze, applied as a sphere in freezeNearby.
     */
    private static final double NPC_STUN_RADIUS = 16.0;
    private static final String NPC_FREEZE_SOURCE = "hozukimaru_bankai";

    private HozukimaruBankaiServer() {
    }

    /**
     * Length of the release clip in ticks, falling back to 60 when the clip is missing or has no
     * positive length.
     */
    public static int releaseTicks() {
        HozukimaruMoves.Clip clip = HozukimaruMoves.clip(HozukimaruMoves.Move.BANKAI_RELEASE);
        return clip != null && clip.ticks() > 0 ? clip.ticks() : 60;
    }

    /**
     * Tick within the release at which the shikai is replaced by the Bankai weapon, taken from the
     * clip's swap point or 29 by default.
     */
    public static int swapTick() {
        HozukimaruMoves.Clip clip = HozukimaruMoves.clip(HozukimaruMoves.Move.BANKAI_RELEASE);
        int swap = clip != null && Double.isFinite(clip.swap())
                ? HozukimaruMoves.tick(clip.swap())
                : 29;
        // The clamp keeps the swap strictly inside the release: with 60 release ticks the range is
        // 1..59, so the default 29 is unchanged; with a 1-tick release the upper bound is max(1,
        // 0) = 1.
        return Math.clamp(swap, 1, Math.max(1, releaseTicks() - 1));
    }

    /**
     * Begins a player release and returns true only if every check passes; the Bankai weapon is
     * swapped in later by a scheduled task, and a second task completes the release.
     */
    public static boolean startBankaiCutscene(ServerPlayer player, PlayerVariables v,
            ItemStack shikaiWeapon, ItemStack bankaiWeapon, boolean drawn, int drawSlot) {
        if (player == null || v == null || player.level().isClientSide()
                || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        long now = level.getGameTime();
        CompoundTag data = player.getPersistentData();
        // A missing stamp counts as tick 0. The stamp is written before the state and meter
        // checks, so even a rejected attempt restarts the 5-tick window.
        long last = data.getLongOr(NBT_LAST_TOGGLE_TICK, 0L);
        if (now - last < TOGGLE_DEBOUNCE_TICKS) {
            return false;
        }
        data.putLong(NBT_LAST_TOGGLE_TICK, now);

        // Any leftover flag or stored shikai blocks a new release. This stops a second release
        // from overwriting the shikai saved by the first.
        if (hasAnyState(player)) {
            actionBar(player, "Ryumon Hozukimaru is already in motion.");
            return false;
        }

        // The meter is rounded before the check, so 499.5 counts as 500 and passes.
        int meter = (int) Math.round(v.ModeMeter);
        if (meter < REQUIRED_MODE_METER) {
            actionBar(player, "Bankai meter too low: " + meter + "/" + REQUIRED_MODE_METER + ".");
            return false;
        }

        if (bankaiWeapon == null || bankaiWeapon.isEmpty()) {
            return false;
        }

        // Casts still running are ended before the weapon is stored and the player is frozen.
        HozukimaruMovesServer.endCasts(player);
        int slot = safeDrawSlot(player, drawSlot);
        storeShikaiWeapon(player, shikaiWeapon, drawn, slot);

        // The three flags hold the player through holdForRelease each tick. NBT_BANKAI_ACTIVE is
        // cleared so pendingReleasePlayer accepts this player until completion.
        data.putBoolean(NBT_CUTSCENE, true);
        data.putBoolean(NBT_FREEZE_FLAG, true);
        data.putBoolean(NBT_BLOCK_MOVES, true);
        data.remove(NBT_BANKAI_ACTIVE);
        data.remove(NBT_LAST_DRAIN_TICK);
        data.putDouble(NBT_ANCHOR_X, player.getX());
        data.putDouble(NBT_ANCHOR_Y, player.getY());
        data.putDouble(NBT_ANCHOR_Z, player.getZ());
        // The start tick lets holdForRelease abandon a release that was never completed.
        data.putLong(NBT_RELEASE_TICK, now);
        player.setNoGravity(true);
        player.setInvulnerable(true);

        v.BattleMode = true;
        if (drawn) {
            v.WeaponSheathed = false;
        }
        v.syncPlayerVariables(player);
        float facing = player.getYRot();
        player.setYBodyRot(facing);
        player.setYHeadRot(facing);

        int ticks = releaseTicks();
        int swap = swapTick();
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                player, HozukimaruMoves.Move.BANKAI_RELEASE.clip, ticks, false, 1.0f);
        HozukimaruMovesServer.onBankaiRelease(player);
        HozukimaruMovesServer.startRelease(player);
        // Two timed text lines for the client, derived from the clip timing. With 60 ticks and a
        // swap at 29, the first line's third argument is max(4, 27) = 27, and the second line's
        // third argument is min(80, 65) = 65.
        PacketDistributor.sendToPlayer(player, new ShikaiReleasePayload(List.of(
                new ShikaiReleasePayload.Line("Bankai", 2, Math.max(4, swap - 2), 3),
                new ShikaiReleasePayload.Line("Ryumon Hozukimaru", swap, Math.min(ticks + 20, swap + 36), 3))));

        // Only the UUID and a copy of the Bankai stack are captured. Each callback looks the
        // player up again, so a player who left, died or changed dimension is skipped.
        UUID id = player.getUUID();
        ItemStack bankai = bankaiWeapon.copy();
        // At the swap tick, the Bankai weapon takes the stored slot and drawn state through
        // replaceWeapon.
        KendoScheduler.runLater(level, swap, () -> {
            ServerPlayer p = pendingReleasePlayer(level, id);
            if (p == null) return;
            replaceWeapon(p, BleachcraftModVariables.get(p), bankai, drawn, slot);
            HozukimaruMovesServer.onBankaiSwap(p);
        });
        // After the whole clip, completeRelease turns the cutscene into the active mode.
        KendoScheduler.runLater(level, ticks, () -> completeRelease(level, id));
        return true;
    }

    /**
     * Clears the cutscene flags and anchor, sets the active flag and starts the drain clock at the
     * current tick, so drain time is counted only from here. The stored shikai stays in persistent
     * data so it can be restored when the mode ends.
     */
    private static void completeRelease(ServerLevel level, UUID playerId) {
        ServerPlayer player = pendingReleasePlayer(level, playerId);
        if (player == null) return;
        PlayerVariables v = BleachcraftModVariables.get(player);
        // Without player variables the release cannot be finished, so it is undone and the shikai
        // is restored.
        if (v == null) {
            clearRuntimeState(player, true);
            return;
        }
        CompoundTag data = player.getPersistentData();
        data.remove(NBT_CUTSCENE);
        data.remove(NBT_FREEZE_FLAG);
        data.remove(NBT_BLOCK_MOVES);
        data.remove(NBT_ANCHOR_X);
        data.remove(NBT_ANCHOR_Y);
        data.remove(NBT_ANCHOR_Z);
        data.putBoolean(NBT_BANKAI_ACTIVE, true);
        data.putLong(NBT_LAST_DRAIN_TICK, level.getGameTime());
        player.setNoGravity(false);
        player.setInvulnerable(false);
        player.resetFallDistance();
        v.BattleMode = true;
        // The drawn state recorded at store time decides whether the weapon is shown as
        // unsheathed.
        if (data.getBooleanOr(NBT_WAS_DRAWN, false)) {
            v.WeaponSheathed = false;
        }
        v.syncPlayerVariables(player);
        TransformationModeService.applyActivationRewards(player, TransformationMode.BANKAI);
        HozukimaruMovesServer.onBankaiSwap(player);
    }

    /**
     * True when the active flag is set, or whenever the player holds a Bankai-tier Hozukimaru,
     * even without the flag.
     */
    public static boolean isActive(ServerPlayer player) {
        return player != null && (player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false)
                || HozukimaruUtils.isHoldingBankai(player));
    }

    /**
     * True for any trace of this mode: active, mid-release, blocked, or a shikai still stored.
     */
    public static boolean hasAnyState(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CompoundTag data = player.getPersistentData();
        return data.getBooleanOr(NBT_BANKAI_ACTIVE, false)
                || data.getBooleanOr(NBT_CUTSCENE, false)
                || data.getBooleanOr(NBT_FREEZE_FLAG, false)
                || data.getBooleanOr(NBT_BLOCK_MOVES, false)
                || data.contains(NBT_STORED_SHIKAI);
    }

    /**
     * Moves stay blocked for the whole release, whichever of the three release flags is still set.
     */
    public static boolean isMovesBlocked(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CompoundTag data = player.getPersistentData();
        return data.getBooleanOr(NBT_BLOCK_MOVES, false)
                || data.getBooleanOr(NBT_CUTSCENE, false)
                || data.getBooleanOr(NBT_FREEZE_FLAG, false);
    }

    /**
     * True only during the release phase, before completeRelease clears the flags.
     */
    public static boolean isReleasing(ServerPlayer player) {
        return player != null && (player.getPersistentData().getBooleanOr(NBT_CUTSCENE, false)
                || player.getPersistentData().getBooleanOr(NBT_FREEZE_FLAG, false));
    }

    /**
     * Setting active restarts the drain clock at the current tick. Clearing goes through the full
     * teardown, which also restores the weapon.
     */
    public static void setActive(ServerPlayer player, boolean active) {
        if (player == null) {
            return;
        }
        if (active) {
            player.getPersistentData().putBoolean(NBT_BANKAI_ACTIVE, true);
            player.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
        } else {
            clearRuntimeState(player, true);
        }
    }

    /**
     * Has no effect during the release, so a sealed Bankai cannot interrupt the cutscene.
     */
    public static void deactivate(ServerPlayer player) {
        if (player == null || isReleasing(player)) {
            return;
        }
        endMode(player, HozukimaruState.Form.SPEAR, "Ryumon Hozukimaru is sealed back into the spear.");
    }

    /** Empties the mode meter and ends Bankai in the split form. */
    public static void endByFinale(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // The meter is emptied and synced before the teardown, so the client sees the drained
        // meter together with the split form.
        PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars != null) {
            vars.ModeMeter = 0.0;
            vars.syncPlayerVariables(player);
        }
        endMode(player, HozukimaruState.Form.SPLIT, "Ryumon Hozukimaru shatters.");
    }

    /** NPC counterpart of {@link #endByFinale}: drop the tracker and return the shikai. */
    public static void endNpcByFinale(LivingEntity npc) {
        // Players go through endByFinale; only NPC trackers live in NPCS.
        if (npc == null || npc instanceof ServerPlayer) {
            return;
        }
        // The tracker is dropped without calling releaseFrozen, so any freezes still active run to
        // their own expiry.
        NPCS.remove(npc.getUUID());
        restoreNpcShikai(npc);
        HozukimaruMovesServer.onNpcBankaiEnd(npc, HozukimaruState.Form.SPLIT);
    }

    /**
     * Per-NPC release record, stored in NPCS and advanced once per tick by tickNpc.
     */
    private static final class NpcBankai {
        final LivingEntity caster;
        final ServerLevel level;
        /**
         * Game tick at which the release began; tickNpc measures elapsed time from this value.
         */
        final long start;
        final Vec3 anchor;
        final List<LivingEntity> frozen = new ArrayList<>();
        /**
         * Game tick at which the hard CC from freezeNearby runs out; releaseFrozen uses it to
         * avoid cancelling longer freezes.
         */
        long frozenUntil;
        /**
         * Set once the main hand has been moved to the Bankai tier, so the swap happens only once.
         */
        boolean swapped;
        /**
         * False during the release. It turns true once the release length has passed and the NPC
         * stands in Bankai.
         */
        boolean stands;

        NpcBankai(LivingEntity caster, ServerLevel level, long start) {
            this.caster = caster;
            this.level = level;
            this.start = start;
            this.anchor = caster.position();
        }
    }

    /**
     * Keyed by entity UUID across all levels; each tracker keeps its own level, and tickNpc drops
     * it when the caster changes level.
     */
    private static final Map<UUID, NpcBankai> NPCS = new HashMap<>();

    /** NPC release duration; the same as the player release clip. */
    public static int npcReleaseTicks() {
        return releaseTicks();
    }

    /**
     * Run the NPC release cinematic and hold the caster rooted while nearby targets freeze.
     * Returns false for players, invalid callers, or a caster not holding a non-bankai Hozukimaru.
     */
    public static boolean startNpcRelease(LivingEntity caster) {
        // Rejects players, dead or client-side callers, casters already tracked, and casters not
        // holding a shikai-tier Hozukimaru.
        if (caster == null || caster instanceof ServerPlayer
                || !(caster.level() instanceof ServerLevel level) || !caster.isAlive()
                || NPCS.containsKey(caster.getUUID())
                || !HozukimaruUtils.isHolding(caster)
                || HozukimaruUtils.isHoldingBankai(caster)) {
            return false;
        }
        HozukimaruMovesServer.endNpcCasts(caster);
        long now = level.getGameTime();
        float facing = caster.getYRot();
        caster.setYBodyRot(facing);
        caster.setYHeadRot(facing);
        // Zeroing velocity and setting hurtMarked makes the halted motion reach clients right
        // away; tickNpc repeats this every tick.
        caster.setDeltaMovement(Vec3.ZERO);
        caster.hurtMarked = true;
        NpcBankai bankai = new NpcBankai(caster, level, now);
        NPCS.put(caster.getUUID(), bankai);
        int ticks = npcReleaseTicks();
        KendoCaster.playClip(caster, HozukimaruMoves.Move.BANKAI_RELEASE.clip, ticks);
        if (caster instanceof KendoCaster.Npc npc) {
            npc.holdKendoFacing(facing, ticks);
        }
        HozukimaruMovesServer.onNpcBankaiRelease(caster);
        HozukimaruMovesServer.startRelease(caster);
        // The freeze lasts exactly the release length, the same point at which tickNpc marks the
        // caster as standing.
        freezeNearby(level, bankai, ticks);
        return true;
    }

    /**
     * During the release phase the caster cancels incoming damage, except damage
     * that bypasses invulnerability.
     */
    static boolean absorbsNpcBlow(LivingIncomingDamageEvent event) {
        if (NPCS.isEmpty() || event == null) {
            return false;
        }
        // Only a tracked caster still in its release phase absorbs hits. The identity check
        // ignores a different entity object that shares the UUID.
        NpcBankai bankai = NPCS.get(event.getEntity().getUUID());
        if (bankai == null || bankai.stands || bankai.caster != event.getEntity()) {
            return false;
        }
        // Damage tagged as bypassing invulnerability still lands, so such damage can kill a caster
        // mid-release.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        event.setCanceled(true);
        return true;
    }

    public static boolean npcReleasing(LivingEntity caster) {
        NpcBankai bankai = caster == null ? null : NPCS.get(caster.getUUID());
        return bankai != null && !bankai.stands;
    }

    public static boolean npcBankai(LivingEntity caster) {
        NpcBankai bankai = caster == null ? null : NPCS.get(caster.getUUID());
        return bankai != null && bankai.stands;
    }

    /** Drop the tracker, release frozen targets and hand the shikai back. */
    public static void clearNpc(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) {
            return;
        }
        // The tracker is removed first, so later ticks no longer touch this caster.
        NpcBankai bankai = NPCS.remove(caster.getUUID());
        // Frozen targets and the facing lock exist only during the release. After the caster
        // stands, both have already been cleared.
        if (bankai != null && !bankai.stands) {
            releaseFrozen(bankai);
            if (caster instanceof KendoCaster.Npc npc) {
                npc.holdKendoFacing(caster.getYRot(), 0);
            }
        }
        // The end hook fires if a weapon was swapped back or a tracker existed, so an untracked
        // caster still holding a Bankai also gets it.
        if (restoreNpcShikai(caster) || bankai != null) {
            HozukimaruMovesServer.onNpcBankaiEnd(caster, HozukimaruState.Form.SPEAR);
        }
    }

    /** Advance NPC release timers and keep releasing casters rooted. */
    public static void tickNpcs() {
        if (NPCS.isEmpty()) {
            return;
        }
        // The loop walks a copy, because tickNpc removes entries from NPCS while it runs.
        for (NpcBankai bankai : List.copyOf(NPCS.values())) {
            tickNpc(bankai);
        }
    }

    /**
     * Advances one tracker. It pins the caster and its targets, swaps the weapon at the swap tick,
     * and ends the release phase at the release length.
     */
    private static void tickNpc(NpcBankai bankai) {
        LivingEntity caster = bankai.caster;
        // The two-argument remove deletes the entry only if it still maps to this tracker, so a
        // newer release under the same UUID is kept.
        if (!caster.isAlive() || caster.isRemoved() || caster.level() != bankai.level) {
            NPCS.remove(caster.getUUID(), bankai);
            releaseFrozen(bankai);
            return;
        }
        // A standing caster is only watched. The tracker goes away once it no longer holds the
        // Bankai tier, and no shikai is restored here.
        if (bankai.stands) {
            if (!HozukimaruUtils.isHoldingBankai(caster)) {
                NPCS.remove(caster.getUUID(), bankai);
            }
            return;
        }
        long t = bankai.level.getGameTime() - bankai.start;
        // Keep the caster pinned at its anchor for the whole release.
        caster.setDeltaMovement(Vec3.ZERO);
        caster.resetFallDistance();
        caster.hurtMarked = true;
        // 0.01 is a squared distance, so the caster is snapped back once it drifts more than 0.1
        // blocks from the anchor.
        if (caster.distanceToSqr(bankai.anchor) > 0.01) {
            caster.setPos(bankai.anchor.x, bankai.anchor.y, bankai.anchor.z);
        }
        // Re-pin frozen targets every tick.
        for (LivingEntity entity : bankai.frozen) {
            if (entity.isAlive() && entity.level() == bankai.level) {
                entity.setDeltaMovement(Vec3.ZERO);
                entity.resetFallDistance();
                entity.hurtMarked = true;
            }
        }
        // With the default clip the swap happens at t = 29. If atTier yields nothing, the hand is
        // unchanged, but swapped is still set, so no retry follows.
        if (!bankai.swapped && t >= swapTick()) {
            bankai.swapped = true;
            ItemStack bankaiStack = HozukimaruUtils.atTier(caster.getMainHandItem(), "bankai");
            if (!bankaiStack.isEmpty()) {
                caster.setItemSlot(EquipmentSlot.MAINHAND, bankaiStack);
            }
        }
        // The list is cleared without calling releaseFrozen, because the hard CC was applied for
        // this same length and ends on its own.
        if (t >= npcReleaseTicks()) {
            bankai.stands = true;
            bankai.frozen.clear();
        }
    }

    /** End only this release's freezes; a freeze lasting past its expiry is left alone. */
    private static void releaseFrozen(NpcBankai bankai) {
        for (LivingEntity entity : bankai.frozen) {
            // A target whose hard CC now lasts past this release's expiry was frozen again by
            // something else, so that freeze is kept.
            if (entity.isAlive() && CombatControlService.getControlUntil(entity, CombatControlType.HARD_CC)
                    <= bankai.frozenUntil) {
                CombatControlService.clearType(entity, CombatControlType.HARD_CC);
            }
        }
        bankai.frozen.clear();
    }

    /** Swap a held Bankai back to its shikai tier; returns whether a swap happened. */
    private static boolean restoreNpcShikai(LivingEntity caster) {
        if (!HozukimaruUtils.isHoldingBankai(caster)) {
            return false;
        }
        // The shikai-tier copy of the held weapon replaces it in the main hand. If no such tier
        // exists, nothing changes and false is returned.
        ItemStack shikai = HozukimaruUtils.atTier(caster.getMainHandItem(), "shikai");
        if (shikai.isEmpty()) {
            return false;
        }
        caster.setItemSlot(EquipmentSlot.MAINHAND, shikai);
        return true;
    }

    /** Hard-CC every valid target within the stun radius for the release duration. */
    private static void freezeNearby(ServerLevel level, NpcBankai bankai, int ticks) {
        LivingEntity source = bankai.caster;
        bankai.frozenUntil = level.getGameTime() + ticks;
        // The box is only a broad filter. The squared-distance test below trims it to a 16-block
        // sphere, so an offset of (16, 16, 0), which is 512 against 256, is skipped.
        AABB box = source.getBoundingBox().inflate(NPC_STUN_RADIUS);
        // Targets exclude the caster, dead entities and spectators, anything KendoCaster.mayHit
        // rejects, and players in creative mode.
        for (LivingEntity entity : CombatGeometry.livingEntities(level, source, box,
                e -> e != source && e.isAlive() && !e.isSpectator()
                        && KendoCaster.mayHit(source, e)
                        && (!(e instanceof ServerPlayer p) || !p.isCreative())
                        && e.distanceToSqr(source) <= NPC_STUN_RADIUS * NPC_STUN_RADIUS)) {
            CombatControlService.apply(source, entity,
                    CombatControlRequest.hardCc(ticks).source(NPC_FREEZE_SOURCE).build());
            bankai.frozen.add(entity);
        }
    }

    /**
     * The state is checked before the teardown, so the message is shown only when a Bankai state
     * or Bankai weapon was actually ended. Force also lets a held Bankai with no flags be
     * reverted.
     */
    private static void endMode(ServerPlayer player, HozukimaruState.Form form, String message) {
        boolean had = hasAnyState(player) || HozukimaruUtils.isHoldingBankai(player);
        clearRuntimeState(player, true, form, true);
        if (had) {
            actionBar(player, message);
        }
    }

    public static void clearRuntimeState(ServerPlayer player) {
        clearRuntimeState(player, true);
    }

    private static void clearRuntimeState(ServerPlayer player, boolean restoreWeapon) {
        clearRuntimeState(player, restoreWeapon, HozukimaruState.Form.SPEAR, false);
    }

    /**
     * Shared teardown: clears all flags, anchor and timing, restores gravity and vulnerability,
     * clears mode stats, restores or drops the stored shikai, runs the end hook for a connected
     * player, and syncs variables.
     */
    private static void clearRuntimeState(
            ServerPlayer player,
            boolean restoreWeapon,
            HozukimaruState.Form form,
            boolean force) {
        if (player == null) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        boolean hadState = hasAnyState(player);
        // With no recorded state, work goes on only for a forced, restoring clear where a Bankai
        // is in hand, drawn or in the weapon slot. Every other clear without state is a no-op.
        if (!hadState && (!force
                || !restoreWeapon
                || !HozukimaruUtils.isHoldingBankai(player)
                && !isBankaiStack(drawnOrSlot(player)))) {
            return;
        }
        data.remove(NBT_BANKAI_ACTIVE);
        data.remove(NBT_CUTSCENE);
        data.remove(NBT_FREEZE_FLAG);
        data.remove(NBT_BLOCK_MOVES);
        data.remove(NBT_LAST_DRAIN_TICK);
        data.remove(NBT_ANCHOR_X);
        data.remove(NBT_ANCHOR_Y);
        data.remove(NBT_ANCHOR_Z);
        data.remove(NBT_RELEASE_TICK);
        player.setNoGravity(false);
        player.setInvulnerable(false);
        TransformationModeService.clearModeStats(player);
        // Every caller in this class passes true. The false branch would discard the stored shikai
        // instead of equipping it.
        if (restoreWeapon) {
            restoreStoredShikai(player);
        } else {
            clearStoredShikai(player);
        }
        // On logout the player is already disconnected, so the hook and its client effects are
        // skipped, but the weapon is still restored.
        if (!player.hasDisconnected()) {
            HozukimaruMovesServer.onBankaiEnd(player, form);
        }
        PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars != null) {
            vars.syncPlayerVariables(player);
        }
    }

    /**
     * Release flags take priority over the active flag. While releasing, the player is only held
     * in place and no meter is drained.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        if (data.getBooleanOr(NBT_CUTSCENE, false) || data.getBooleanOr(NBT_FREEZE_FLAG, false)) {
            holdForRelease(player);
            return;
        }
        if (!data.getBooleanOr(NBT_BANKAI_ACTIVE, false)) {
            return;
        }
        if (!player.isAlive()) {
            clearRuntimeState(player, true);
            return;
        }
        // The drain call is given the stored last-drain key and ends the mode in spear form
        // whenever it returns true.
        if (TransformationModeService.drainModeMeterPerSecond(player, NBT_LAST_DRAIN_TICK)) {
            endMode(player, HozukimaruState.Form.SPEAR, "Ryumon Hozukimaru fades.");
        }
    }

    /**
     * Logout, respawn and dimension change each tear down the mode unconditionally. Death does so
     * only when some state exists.
     */
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearRuntimeState(player, true);
        }
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearRuntimeState(player, true);
        }
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearRuntimeState(player, true);
        }
    }

    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && hasAnyState(player)) {
            clearRuntimeState(player, true);
        }
    }

    /**
     * Runs every tick while releasing: pins the player to the anchor, keeps gravity off and
     * invulnerability on, and gives up after a timeout.
     */
    private static void holdForRelease(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        // If the start tick is missing, the current tick is used, so the elapsed time reads as
        // zero and no timeout fires.
        long started = data.getLongOr(NBT_RELEASE_TICK, level.getGameTime());
        // The timeout is twice the release plus 20 ticks, which is 140 with the default 60. It
        // clears the state in case completeRelease never ran.
        if (level.getGameTime() - started > releaseTicks() * 2L + 20L) {
            clearRuntimeState(player, true);
            return;
        }
        double ax = data.getDoubleOr(NBT_ANCHOR_X, player.getX());
        double ay = data.getDoubleOr(NBT_ANCHOR_Y, player.getY());
        double az = data.getDoubleOr(NBT_ANCHOR_Z, player.getZ());
        player.setNoGravity(true);
        player.setInvulnerable(true);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        player.hurtMarked = true;
        // The player is teleported back to the anchor only when more than 0.1 blocks away, with
        // rotation kept and velocity zeroed again afterward.
        if (player.distanceToSqr(ax, ay, az) > 0.01) {
            player.teleportTo(level, ax, ay, az, Set.of(), player.getYRot(), player.getXRot(), false);
            player.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Returns the player only if they are online, in the same level, alive, still releasing and
     * not yet active. A scheduled task therefore does nothing after a cancelled or finished
     * release.
     */
    private static ServerPlayer pendingReleasePlayer(ServerLevel level, UUID playerId) {
        if (level == null || playerId == null) {
            return null;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null || player.level() != level || !player.isAlive()) {
            return null;
        }
        // The active-flag check stops the swap or completion from running twice on a player who
        // already finished.
        return isReleasing(player)
                && !player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false) ? player : null;
    }

    /**
     * Falls back to the drawn weapon or the weapon slot when no shikai is passed in. The drawn
     * flag and clamped slot are recorded even when no stack could be stored.
     */
    private static void storeShikaiWeapon(ServerPlayer player, ItemStack shikaiWeapon, boolean drawn, int drawSlot) {
        ItemStack source = shikaiWeapon == null ? ItemStack.EMPTY : shikaiWeapon.copy();
        if (source.isEmpty()) {
            source = drawnOrSlot(player).copy();
        }
        if (!source.isEmpty()) {
            player.getPersistentData().put(NBT_STORED_SHIKAI, stackToTag(player.registryAccess(), source));
        }
        player.getPersistentData().putBoolean(NBT_WAS_DRAWN, drawn);
        player.getPersistentData().putInt(NBT_DRAW_SLOT, safeDrawSlot(player, drawSlot));
    }

    /**
     * Sources, in order: the stored stack; else, if a Bankai is currently equipped, its shikai
     * tier; and, without a recorded drawn flag, the live draw state and drawn slot.
     */
    private static void restoreStoredShikai(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        ItemStack stored = data.contains(NBT_STORED_SHIKAI)
                ? stackFromTag(player.registryAccess(), data.getCompoundOrEmpty(NBT_STORED_SHIKAI))
                : ItemStack.EMPTY;
        // Whether NBT_WAS_DRAWN exists tells a release that recorded its draw state apart from a
        // forced revert of a Bankai that was never stored.
        boolean recorded = data.contains(NBT_WAS_DRAWN);
        boolean wasDrawn = recorded
                ? data.getBooleanOr(NBT_WAS_DRAWN, false)
                : WeaponDrawStateManager.isDrawn(player.getUUID());
        int slot = safeDrawSlot(player, data.getIntOr(NBT_DRAW_SLOT, player.getInventory().getSelectedSlot()));
        if (stored.isEmpty()) {
            ItemStack bankai = drawnOrSlot(player);
            if (isBankaiStack(bankai)) {
                stored = HozukimaruUtils.atTier(bankai, "shikai");
                if (!recorded) {
                    wasDrawn = WeaponDrawStateManager.isDrawn(player.getUUID());
                    slot = wasDrawn
                            ? safeDrawSlot(player, WeaponDrawStateManager.getDrawnSlot(player.getUUID()))
                            : slot;
                }
            }
        }
        if (!stored.isEmpty()) {
            replaceWeapon(player, BleachcraftModVariables.get(player), stored, wasDrawn, slot);
        }
        // Stored data is cleared even if nothing could be restored, so hasAnyState can become
        // false.
        clearStoredShikai(player);
    }

    private static void clearStoredShikai(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.remove(NBT_STORED_SHIKAI);
        data.remove(NBT_WAS_DRAWN);
        data.remove(NBT_DRAW_SLOT);
    }

    /**
     * Prefers the weapon currently drawn through WeaponDrawStateManager; otherwise uses the weapon
     * slot from Bleach inventory storage.
     */
    private static ItemStack drawnOrSlot(ServerPlayer player) {
        if (player == null) {
            return ItemStack.EMPTY;
        }
        if (WeaponDrawStateManager.isDrawn(player.getUUID())) {
            ItemStack drawn = WeaponDrawStateManager.getDrawnWeapon(player.getUUID());
            if (drawn != null && !drawn.isEmpty()) {
                return drawn;
            }
        }
        return BleachInventoryStorage.loadOrCreate(player).getWeaponSlot();
    }

    private static boolean isBankaiStack(ItemStack stack) {
        return HozukimaruUtils.isBankai(stack);
    }

    /**
     * Writes the weapon slot first, then updates draw state and the sheathed variable to match,
     * and finally pushes inventory and weapon-slot changes to the player and trackers.
     */
    private static void replaceWeapon(
            ServerPlayer player,
            PlayerVariables variables,
            ItemStack replacement,
            boolean drawn,
            int drawSlot) {
        if (player == null || replacement == null || replacement.isEmpty()) {
            return;
        }
        BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
        // Separate copies go to storage and to the draw state, so the two never share one stack.
        data.setWeaponSlot(replacement.copy());
        BleachInventoryStorage.save(player, data);
        if (drawn) {
            WeaponDrawStateManager.setDrawn(player.getUUID(), replacement.copy(), safeDrawSlot(player, drawSlot));
            if (variables != null) {
                variables.WeaponSheathed = false;
            }
        } else {
            WeaponDrawStateManager.setSheathed(player.getUUID());
            if (variables != null) {
                variables.WeaponSheathed = true;
            }
        }
        if (variables != null) {
            variables.syncPlayerVariables(player);
        }
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    /**
     * Slots 0 to 8 pass through unchanged. Anything else, such as -1, becomes the currently
     * selected slot, or 0 when there is no player.
     */
    private static int safeDrawSlot(ServerPlayer player, int drawSlot) {
        if (drawSlot >= 0 && drawSlot <= 8) {
            return drawSlot;
        }
        return player == null ? 0 : player.getInventory().getSelectedSlot();
    }

    /**
     * Encodes with registry context through ItemStack.OPTIONAL_CODEC. A failed or non-compound
     * result becomes an empty tag, which stackFromTag reads back as an empty stack.
     */
    private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack) {
        if (stack == null || stack.isEmpty() || registries == null) {
            return new CompoundTag();
        }
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
        return encoded instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
    }

    /**
     * A tag that fails to parse yields an empty stack, so restoreStoredShikai then falls back to
     * deriving the shikai from the held Bankai.
     */
    private static ItemStack stackFromTag(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty() || registries == null) {
            return ItemStack.EMPTY;
        }
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
    }

    /**
     * The true flag sends the text as an action-bar overlay, not a chat line. Disconnected players
     * and empty messages are skipped.
     */
    private static void actionBar(ServerPlayer player, String message) {
        if (player != null && message != null && !message.isEmpty() && !player.hasDisconnected()) {
            player.sendSystemMessage(Component.literal(message), true);
        }
    }
}
