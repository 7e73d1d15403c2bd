/*
 * Runs the server side of the Senbonzakura bankai release, for players and for non-player casters.
 * For a player, startBankaiCutscene saves the current shikai and swaps in a bankai weapon. It then
 * freezes the player at an anchor, stuns nearby targets and schedules completeCutscene after 190
 * ticks. During the cutscene onPlayerTick pins the player; once bankai is active it drains the
 * mode meter and a duration timer, and clearRuntimeState undoes everything and puts the shikai
 * back. Player state lives in persistent-data keys, while NPC runs live in the NPCS map and
 * advance through onServerTick, and release cues are kept so late trackers still receive them.
 */
package net.mcreator.bleachcraft.ability.senbonzakura;

import com.mojang.serialization.DynamicOps;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.mode.TransformationMode;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.entity.SenbonzakuraKageyoshiEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.SenbonzakuraReleasePayload;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SenbonzakuraBankaiServer {

    /**
     * Persistent-data keys on the player. The public ones are flags that other code reads; the
     * private ones hold timers, the anchor, the saved shikai and the cutscene token.
     */
    public static final String NBT_BANKAI_ACTIVE = "bc_senbon_bankai_active";
    public static final String NBT_CUTSCENE = "bc_senbon_bankai_cutscene";
    public static final String NBT_FREEZE_FLAG = "bc_senbon_bankai_freeze";
    public static final String NBT_BLOCK_MOVES = "bc_block_all_moves";
    private static final String NBT_BANKAI_TICKS = "bc_senbon_bankai_ticks_left";
    private static final String NBT_LAST_TOGGLE_TICK = "bc_senbon_last_toggle_tick";
    private static final String NBT_LAST_DRAIN_TICK = "bc_senbon_bankai_last_drain_tick";
    private static final String NBT_LAST_MODE_TICK = "bc_senbon_bankai_last_mode_tick";
    private static final String NBT_LAST_PETAL_TICK = "bc_senbon_bankai_last_petal_tick";
    private static final String NBT_STORED_SHIKAI = "bc_senbon_bankai_stored_shikai";
    private static final String NBT_WAS_DRAWN = "bc_senbon_bankai_was_drawn";
    private static final String NBT_DRAW_SLOT = "bc_senbon_bankai_draw_slot";
    private static final String NBT_ANCHOR_X = "bc_senbon_anchor_x";
    private static final String NBT_ANCHOR_Y = "bc_senbon_anchor_y";
    private static final String NBT_ANCHOR_Z = "bc_senbon_anchor_z";
    private static final String NBT_KAGEYOSHI_ENTITY = "bc_senbon_kageyoshi_entity";
    private static final String NBT_RELEASE_TOKEN = "bc_senbon_release_token";
    /**
     * Mode meter a player needs, after rounding, to begin the release; a meter of 499.5 rounds to
     * 500 and passes.
     */
    private static final int REQUIRED_MODE_METER = 500;
    /**
     * Length of the release cinematic in ticks. It sets the completion delay, the stun duration
     * and how long cues are resent to new trackers.
     */
    private static final int CUTSCENE_TOTAL_TICKS = 190;
    private static final String ANIM_RELEASE = "senbon_bankai_release";
    /**
     * Counter shared by player and NPC cue ids; it only increases, so ids vary between releases.
     */
    private static int nextRelease = 1;

    /**
     * Active bankai lasts 10,000 ticks unless the mode meter runs out first.
     */
    private static final int BANKAI_DURATION_TICKS = 10 * 1000;
    /**
     * One mode-meter point is drained per 20 elapsed ticks.
     */
    private static final int MODE_DRAIN_INTERVAL_TICKS = 20;
    private static final int ACTIVE_PETAL_INTERVAL_TICKS = 10;
    /**
     * A second toggle within 10 ticks of the previous one is ignored.
     */
    private static final int TOGGLE_DEBOUNCE_TICKS = 10;
    public static final double STUN_RADIUS = 16.0D;
    private static final String STUN_SOURCE = "senbonzakura_bankai_release";
    /**
     * Last release cue sent for each player UUID, kept so onStartTracking can replay it to
     * observers who arrive during the cinematic.
     */
    private static final java.util.Map<java.util.UUID, SenbonzakuraReleasePayload> RELEASES = new java.util.HashMap<>();

    private SenbonzakuraBankaiServer() {}

    /**
     * Returns true only when the cinematic actually began. The debounce tick is written before any
     * other check, so even a refused attempt restarts the 10-tick window; a call at tick 1005
     * after one at 1000 is rejected. If leftover state exists and the player still holds the
     * shikai, that state is cleared without restoring the shikai and the release proceeds;
     * otherwise the release is refused. The shikai is stored before the weapon is replaced so that
     * any ending can bring it back.
     */
    public static boolean startBankaiCutscene(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars, ItemStack currentWeapon,
                                              ItemStack bankaiWeapon, boolean wasDrawn, int drawSlot) {
        if (player == null || vars == null || player.level().isClientSide() || !(player.level() instanceof ServerLevel level)) return false;
        long now = level.getGameTime();
        long last = player.getPersistentData().getLongOr(NBT_LAST_TOGGLE_TICK, 0L);
        if (now - last < TOGGLE_DEBOUNCE_TICKS) return false;
        player.getPersistentData().putLong(NBT_LAST_TOGGLE_TICK, now);

        if (hasAnyState(player)) {
            if (!SenbonzakuraUtils.isHoldingSenbonzakuraShikai(player)) {
                actionBar(player, "Senbonzakura Kageyoshi is already in motion.");
                return false;
            }
            clearRuntimeState(player, false);
        }

        // Math.round gives the nearest whole point before the comparison, so a fractional meter is
        // judged by its rounded value.
        int modeMeter = (int) Math.round(vars.ModeMeter);
        if (modeMeter < REQUIRED_MODE_METER) {
            actionBar(player, "Bankai meter too low: " + modeMeter + "/" + REQUIRED_MODE_METER + ".");
            return false;
        }
        if (bankaiWeapon == null || bankaiWeapon.isEmpty()) return false;

        // An out-of-range slot falls back to the selected hotbar slot.
        int drawnSlot = safeDrawSlot(player, drawSlot);
        storeShikaiWeapon(player, currentWeapon, wasDrawn, drawnSlot);
        ItemStack cutsceneWeapon = cutsceneBankaiWeapon(bankaiWeapon, currentWeapon);

        CompoundTag data = player.getPersistentData();
        // These three flags keep isCutsceneActive and isMovesBlocked true until completeCutscene
        // or clearRuntimeState removes them. Leftover active-mode timers are dropped so the new
        // run starts fresh.
        data.putBoolean(NBT_CUTSCENE, true);
        data.putBoolean(NBT_FREEZE_FLAG, true);
        data.putBoolean(NBT_BLOCK_MOVES, true);
        data.remove(NBT_BANKAI_ACTIVE);
        data.remove(NBT_BANKAI_TICKS);
        data.remove(NBT_LAST_DRAIN_TICK);
        data.remove(NBT_LAST_MODE_TICK);
        data.remove(NBT_LAST_PETAL_TICK);
        // Anchor where tickCutsceneFreeze holds the player for the whole cinematic.
        data.putDouble(NBT_ANCHOR_X, player.getX());
        data.putDouble(NBT_ANCHOR_Y, player.getY());
        data.putDouble(NBT_ANCHOR_Z, player.getZ());
        player.setNoGravity(true);
        player.setInvulnerable(true);
        vars.BattleMode = true;
        if (wasDrawn) vars.WeaponSheathed = false;
        vars.syncPlayerVariables(player);
        replaceWeapon(player, vars, cutsceneWeapon, wasDrawn, drawnSlot);
        playBankaiAnimation(player, ANIM_RELEASE, CUTSCENE_TOTAL_TICKS, false);

        // The cue carries a copy of the shikai rather than the bankai weapon, along with the start
        // tick, position and yaw. It is sent now and also stored for late trackers.
        SenbonzakuraReleasePayload cue = SenbonzakuraReleasePayload.start(
                player.getId(), nextRelease++ * 7919 + player.getId(),
                level.getGameTime(), player.position(), player.getYRot(), currentWeapon.copy());
        RELEASES.put(player.getUUID(), cue);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, cue);
        playActivationSound(level, player);
        stunNearby(level, player);
        // The token ties the scheduled completion to this release. clearRuntimeState removes it
        // and a new release overwrites it, so a callback from an earlier run finds a different
        // value and does nothing.
        long token = level.getGameTime() * 31L + player.getId();
        data.putLong(NBT_RELEASE_TOKEN, token);
        // Copies are taken at scheduling time, so later changes to the caller's stacks don't alter
        // the finished weapon.
        KendoScheduler.runLater(level, CUTSCENE_TOTAL_TICKS,
                () -> completeCutscene(level, player.getUUID(), token, bankaiWeapon.copy(), wasDrawn, drawnSlot));
        return true;
    }

    /**
     * A player holding a bankai item counts as active even without the flag.
     */
    public static boolean isActive(ServerPlayer player) {
        return player != null && (player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false)
                || SenbonzakuraUtils.isHoldingSenbonzakuraBankai(player));
    }

    /**
     * True while any flag or a saved shikai remains, which startBankaiCutscene treats as a release
     * still in progress.
     */
    public static boolean hasAnyState(ServerPlayer player) {
        if (player == null) return false;
        CompoundTag data = player.getPersistentData();
        return data.getBooleanOr(NBT_BANKAI_ACTIVE, false) || data.getBooleanOr(NBT_CUTSCENE, false)
                || data.getBooleanOr(NBT_FREEZE_FLAG, false) || data.getBooleanOr(NBT_BLOCK_MOVES, false)
                || data.contains(NBT_STORED_SHIKAI);
    }

    /**
     * Turning off runs the full cleanup and restores the saved shikai. Turning on only sets the
     * flag, with no timers and no weapon change.
     */
    public static void setActive(ServerPlayer player, boolean active) {
        if (player == null) return;
        if (active) player.getPersistentData().putBoolean(NBT_BANKAI_ACTIVE, true);
        else clearRuntimeState(player, true);
    }

    /**
     * Moves stay blocked for the whole cinematic, since any one of the three flags set at its
     * start is enough.
     */
    public static boolean isMovesBlocked(ServerPlayer player) {
        if (player == null) return false;
        CompoundTag data = player.getPersistentData();
        return data.getBooleanOr(NBT_BLOCK_MOVES, false)
                || data.getBooleanOr(NBT_CUTSCENE, false)
                || data.getBooleanOr(NBT_FREEZE_FLAG, false);
    }

    public static void deactivate(ServerPlayer player) { clearRuntimeState(player, true); }

    public static void clearRuntimeState(ServerPlayer player) {
        clearRuntimeState(player, true);
    }

    /**
     * The cutscene branch returns early, so the meter and timer never run during the cinematic.
     * drainModeMeter and tickModeTimer both run on every active tick before their results are
     * combined, so each keeps its own last-tick stamp current. Either one running out ends the
     * mode with a message, and petals are skipped while Hakuteiken is active for this player.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        if (isCutsceneActive(player)) {
            tickCutsceneFreeze(player);
            return;
        }
        if (!player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false)) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars == null || !player.isAlive()) {
            clearRuntimeState(player, true);
            return;
        }

        boolean modeMeterExpired = drainModeMeter(level, player, vars);
        boolean timerExpired = tickModeTimer(level, player);
        if (modeMeterExpired || timerExpired) {
            endMode(player);
            return;
        }

        if (!SenbonzakuraHakuteiken.active(player)) tickActivePetals(level, player);
    }

    /**
     * Logout, respawn and dimension change each end any run and restore the shikai, so no flags or
     * frozen state carry into the new session, life or level.
     */
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearRuntimeState(player, true);
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearRuntimeState(player, true);
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearRuntimeState(player, true);
    }

    /**
     * For a player subject, the stored cue is resent only while the cutscene flag is set and fewer
     * than 190 ticks have passed since its start tick. Otherwise the stale entry is dropped, using
     * the two-argument remove so that a newer cue stored meanwhile survives. For any other target,
     * an NPC cue is sent only while that NPC has not yet reached its standing phase.
     */
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer)) return;
        if (event.getTarget() instanceof ServerPlayer subject) {
            SenbonzakuraReleasePayload cue = RELEASES.get(subject.getUUID());
            if (cue == null) return;
            if (isCutsceneActive(subject)
                    && subject.level().getGameTime() - cue.tick() < CUTSCENE_TOTAL_TICKS) {
                PacketDistributor.sendToPlayer(observer, cue);
            } else {
                RELEASES.remove(subject.getUUID(), cue);
            }
            return;
        }
        NpcBankai npc = NPCS.get(event.getTarget().getUUID());
        if (npc != null && !npc.stands && npc.level.getGameTime() - npc.cue.tick() < CUTSCENE_TOTAL_TICKS)
            PacketDistributor.sendToPlayer(observer, npc.cue);
    }

    /** Holds nearby hostiles frozen for the cinematic (<= 16 block radius),
      * returning them so an interrupted NPC release can un-freeze what it held. */
    private static java.util.List<LivingEntity> stunNearby(ServerLevel level, LivingEntity caster) {
        // The box is a cube around the caster, and the squared-distance test trims it to a
        // 16-block sphere. Pets owned by the caster are left out.
        AABB box = caster.getBoundingBox().inflate(STUN_RADIUS);
        java.util.List<LivingEntity> held = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> SenbonzakuraMovesServer.isValidTarget(caster, e)
                        && e.distanceToSqr(caster) <= STUN_RADIUS * STUN_RADIUS
                        && (!(e instanceof OwnableEntity pet) || pet.getOwner() != caster));
        for (LivingEntity e : held) {
            // Each target gets hard crowd control for the full 190 ticks, with abilities locked,
            // motion zeroed and armor bypassed, tagged with the release source name.
            CombatControlService.apply(caster, e,
                    CombatControlRequest.hardCc(CUTSCENE_TOTAL_TICKS).lockAbilities(true)
                            .zeroMotion(true).bypassArmor(true).source(STUN_SOURCE).build());
        }
        return held;
    }

    /**
     * Scheduled by startBankaiCutscene. It does nothing unless the player is online, in the same
     * level, alive, still in the cutscene, not yet active, and holds the matching token. It then
     * swaps the cutscene flags for active-mode state and gives the finished weapon. The drain,
     * timer and petal clocks are stamped with the current tick, so the first onPlayerTick doesn't
     * count the cinematic as elapsed time.
     */
    private static void completeCutscene(ServerLevel level, UUID playerId, long token, ItemStack bankaiWeapon,
                                         boolean wasDrawn, int drawSlot) {
        ServerPlayer player = pendingCutscenePlayer(level, playerId);
        if (player == null || player.getPersistentData().getLongOr(NBT_RELEASE_TOKEN, 0L) != token) return;
        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) {
            clearRuntimeState(player, true);
            return;
        }

        CompoundTag data = player.getPersistentData();
        // The cue no longer needs replaying once the cinematic is over.
        RELEASES.remove(player.getUUID());
        discardKageyoshi(player);
        data.remove(NBT_CUTSCENE);
        data.remove(NBT_FREEZE_FLAG);
        data.remove(NBT_BLOCK_MOVES);
        data.remove(NBT_ANCHOR_X);
        data.remove(NBT_ANCHOR_Y);
        data.remove(NBT_ANCHOR_Z);
        data.remove(NBT_RELEASE_TOKEN);
        data.putBoolean(NBT_BANKAI_ACTIVE, true);
        // The timer starts at the full 10,000 ticks, and tickModeTimer counts it down.
        data.putInt(NBT_BANKAI_TICKS, BANKAI_DURATION_TICKS);
        data.putLong(NBT_LAST_DRAIN_TICK, level.getGameTime());
        data.putLong(NBT_LAST_MODE_TICK, level.getGameTime());
        data.putLong(NBT_LAST_PETAL_TICK, level.getGameTime());
        player.setNoGravity(false);
        player.setInvulnerable(false);

        // The bankai weapon is passed as both arguments, so a non-custom weapon becomes the
        // invisible bankai item carrying the bankai weapon's own custom data.
        ItemStack finishedWeapon = cutsceneBankaiWeapon(bankaiWeapon, bankaiWeapon);
        replaceWeapon(player, vars, finishedWeapon, wasDrawn, drawSlot);
        vars.BattleMode = true;
        // The draw flag saved by storeShikaiWeapon sets the sheath state again after replaceWeapon
        // has set it.
        if (data.getBooleanOr(NBT_WAS_DRAWN, false)) {
            vars.WeaponSheathed = false;
        }
        vars.syncPlayerVariables(player);
        TransformationModeService.applyActivationRewards(player, TransformationMode.BANKAI);
        clearBankaiAnimation(player);
    }

    // NPC casters keep their own tick-driven state instead of the player persistent-data flags.
    private static final class NpcBankai {
        final LivingEntity caster;
        final ServerLevel level;
        final SenbonzakuraReleasePayload cue;
        final net.minecraft.world.phys.Vec3 anchor;
        final ItemStack shikai;
        /**
         * Targets stunned at the start, kept so an interrupted release can free them.
         */
        java.util.List<LivingEntity> held = java.util.List.of();
        /**
         * Game tick at which that stun was meant to end; endNpc only clears hard control that ends
         * no later than this.
         */
        long heldUntil;
        /**
         * False during the 190-tick release and true once the NPC stands in bankai.
         */
        boolean stands;
        /**
         * Tick of the last petal burst while standing.
         */
        long lastPetal;
        NpcBankai(LivingEntity caster, ServerLevel level, SenbonzakuraReleasePayload cue, ItemStack shikai) {
            this.caster = caster;
            this.level = level;
            this.cue = cue;
            // The anchor is taken at construction, so the NPC is pinned where it stood when the
            // release began.
            this.anchor = caster.position();
            this.shikai = shikai;
        }
    }
    /**
     * NPC runs keyed by entity UUID. An entry stays through the release and while the NPC stands
     * with the bankai item in hand.
     */
    private static final java.util.Map<java.util.UUID, NpcBankai> NPCS = new java.util.HashMap<>();
    /**
     * Radius in blocks for the proximity cancel, used when the caster entity has already been
     * removed.
     */
    private static final double NPC_CUE_RANGE = 160.0;

    /**
     * Refuses players, dead casters, casters outside a server level and casters with a run in
     * progress, so each NPC has at most one entry. Facing is locked to the current yaw and motion
     * is zeroed, with hurtMarked set so the stop reaches clients. The mainhand gets the invisible
     * bankai item while a copy of the shikai is kept for restoring. The cue goes only to trackers,
     * and the stunned targets and their release tick are recorded for endNpc.
     */
    static boolean startNpcRelease(LivingEntity caster, ItemStack shikai) {
        if (caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel level)
                || !caster.isAlive() || NPCS.containsKey(caster.getUUID())) return false;
        long now = level.getGameTime();
        float yaw = caster.getYRot();
        caster.setYBodyRot(yaw);
        caster.setYHeadRot(yaw);
        caster.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        caster.hurtMarked = true;

        SenbonzakuraReleasePayload cue = SenbonzakuraReleasePayload.start(
                caster.getId(), nextRelease++ * 7919 + caster.getId(),
                now, caster.position(), yaw, shikai.copy());
        NpcBankai npc = new NpcBankai(caster, level, cue, shikai.copy());
        NPCS.put(caster.getUUID(), npc);

        caster.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new net.minecraft.world.item.ItemStack(BleachItems.BANKAI_SENBONZAKURA_INVIS.get()));
        KendoCaster.playClip(caster, ANIM_RELEASE, CUTSCENE_TOTAL_TICKS);
        if (caster instanceof KendoCaster.Npc kcNpc) kcNpc.holdKendoFacing(yaw, CUTSCENE_TOTAL_TICKS);
        PacketDistributor.sendToPlayersTrackingEntity(caster, cue);
        playActivationSound(level, caster);
        npc.held = stunNearby(level, caster);
        npc.heldUntil = now + CUTSCENE_TOTAL_TICKS;
        return true;
    }

    /**
     * True only during the release phase of a tracked NPC.
     */
    static boolean npcReleasing(LivingEntity caster) {
        NpcBankai npc = caster == null ? null : NPCS.get(caster.getUUID());
        return npc != null && !npc.stands;
    }

    static boolean npcStands(LivingEntity caster) {
        NpcBankai npc = caster == null ? null : NPCS.get(caster.getUUID());
        return npc != null && npc.stands;
    }

    /**
     * Cancels incoming damage to a releasing NPC unless the damage type is tagged to bypass
     * invulnerability, and returns whether it cancelled. The identity check confirms the map entry
     * belongs to this very entity.
     */
    static boolean absorbNpcHit(LivingIncomingDamageEvent event) {
        if (NPCS.isEmpty() || event == null) return false;
        NpcBankai npc = NPCS.get(event.getEntity().getUUID());
        if (npc == null || npc.stands || npc.caster != event.getEntity()
                || event.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        event.setCanceled(true);
        return true;
    }

    /**
     * When a run is tracked, endNpc restores the stored shikai. When none is tracked, an NPC still
     * holding the bankai item gets a plain bladed shikai instead.
     */
    static void clearNpc(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) return;
        NpcBankai npc = NPCS.get(caster.getUUID());
        if (npc != null) endNpc(npc, true);
        else if (SenbonzakuraNpc.holdsBankai(caster)) {
            caster.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    new net.minecraft.world.item.ItemStack(BleachItems.SHIKAI_SENBONZAKURA_BLADED.get()));
        }
    }

    /**
     * Iterates over a snapshot because tickNpc and endNpc remove entries. The identity check skips
     * records that were removed or replaced earlier in the same pass.
     */
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        if (NPCS.isEmpty()) return;
        for (NpcBankai npc : java.util.List.copyOf(NPCS.values())) {
            if (NPCS.get(npc.caster.getUUID()) == npc) tickNpc(npc);
        }
    }

    /**
     * Ends the run with a restore if the caster died, was removed or changed level. While
     * standing, the record is dropped without a restore once the bankai item leaves the hand.
     * Otherwise petals are sprayed every 10 ticks unless Hakuteiken is active.
     */
    private static void tickNpc(NpcBankai npc) {
        LivingEntity caster = npc.caster;
        if (!caster.isAlive() || caster.isRemoved() || caster.level() != npc.level) {
            endNpc(npc, true);
            return;
        }
        long now = npc.level.getGameTime();
        if (npc.stands) {
            if (!SenbonzakuraNpc.holdsBankai(caster)) {
                NPCS.remove(caster.getUUID(), npc);
            } else if (!SenbonzakuraHakuteiken.active(caster) && now - npc.lastPetal >= ACTIVE_PETAL_INTERVAL_TICKS) {
                npc.lastPetal = now;
                spawnActivePetals(npc.level, caster, now);
            }
            return;
        }
        // Pin the caster at its anchor until the release finishes.
        caster.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        caster.resetFallDistance();
        caster.hurtMarked = true;
        // A squared distance of 0.01 means any drift over 0.1 block snaps the NPC back to its
        // anchor.
        if (caster.distanceToSqr(npc.anchor) > 0.01D) {
            caster.setPos(npc.anchor.x, npc.anchor.y, npc.anchor.z);
        }
        // Counted from the cue's start tick, so standing begins 190 ticks after the release
        // started.
        if (now - npc.cue.tick() >= CUTSCENE_TOTAL_TICKS) {
            npc.stands = true;
            npc.lastPetal = now;
        }
    }

    /** End an NPC run: retract the cinematic for everyone who saw its cue,
      * un-hold whoever still has our stun, restore the shikai when asked. */
    private static void endNpc(NpcBankai npc, boolean restore) {
        LivingEntity caster = npc.caster;
        // The two-argument remove leaves a newer record for the same UUID in place.
        NPCS.remove(caster.getUUID(), npc);
        // Only a run still in its release phase has cues and stuns to undo; a standing NPC just
        // gets its weapon restored.
        if (!npc.stands) {
            for (LivingEntity e : npc.held) {
                // Hard control lasting past heldUntil came from something applied later, so it is
                // left alone.
                if (e.isAlive() && CombatControlService.getControlUntil(e, CombatControlType.HARD_CC) <= npc.heldUntil) {
                    CombatControlService.clearType(e, CombatControlType.HARD_CC);
                }
            }
            SenbonzakuraReleasePayload cancel = SenbonzakuraReleasePayload.cancel(caster.getId());
            if (caster.isRemoved()) {
                // Entity-tracker entries may be gone — retract by proximity instead.
                PacketDistributor.sendToPlayersNear(npc.level, null, npc.anchor.x, npc.anchor.y,
                        npc.anchor.z, NPC_CUE_RANGE, cancel);
            } else {
                PacketDistributor.sendToPlayersTrackingEntity(caster, cancel);
                if (caster.isAlive()) {
                    // An empty clip name with zero ticks stops the release animation, and a
                    // zero-tick hold releases the locked facing.
                    KendoCaster.playClip(caster, "", 0);
                    if (caster instanceof KendoCaster.Npc kcNpc) {
                        kcNpc.holdKendoFacing(caster.getYRot(), 0);
                    }
                }
            }
        }
        // The restore happens only while the bankai item is still in hand, so any other held item
        // stays untouched.
        if (restore && SenbonzakuraNpc.holdsBankai(caster)) {
            caster.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, npc.shikai.copy());
        }
    }

    /**
     * Returns true once the meter has reached zero. A missing or zero stamp is set to now without
     * draining. Otherwise whole 20-tick steps are drained and the stamp advances by exactly those
     * steps, carrying the remainder forward. With 45 ticks elapsed, 2 points are taken and the
     * stamp moves 40 ticks, leaving 5 for the next call. The meter never drops below zero.
     */
    private static boolean drainModeMeter(ServerLevel level, ServerPlayer player,
                                          BleachcraftModVariables.PlayerVariables vars) {
        CompoundTag data = player.getPersistentData();
        long now = level.getGameTime();
        long lastDrain = data.getLongOr(NBT_LAST_DRAIN_TICK, 0L);
        if (lastDrain <= 0L) {
            data.putLong(NBT_LAST_DRAIN_TICK, now);
            return vars.ModeMeter <= 0.0D;
        }
        long elapsed = now - lastDrain;
        if (elapsed < MODE_DRAIN_INTERVAL_TICKS) return vars.ModeMeter <= 0.0D;
        long drainSteps = Math.max(1L, elapsed / MODE_DRAIN_INTERVAL_TICKS);
        vars.ModeMeter = Math.max(0.0D, vars.ModeMeter - drainSteps);
        data.putLong(NBT_LAST_DRAIN_TICK, lastDrain + drainSteps * MODE_DRAIN_INTERVAL_TICKS);
        vars.syncPlayerVariables(player);
        return vars.ModeMeter <= 0.0D;
    }

    /**
     * Returns true once the countdown reaches zero. The first call only stamps the tick. Each
     * later call subtracts the ticks since the stamp: a missing count starts from 10,000, so one
     * tick later it reads 9,999. A non-positive gap changes nothing.
     */
    private static boolean tickModeTimer(ServerLevel level, ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        long now = level.getGameTime();
        long lastTick = data.getLongOr(NBT_LAST_MODE_TICK, 0L);
        if (lastTick <= 0L) { data.putLong(NBT_LAST_MODE_TICK, now); return false; }
        long elapsed = now - lastTick;
        if (elapsed <= 0L) return false;
        int ticksLeft = data.getIntOr(NBT_BANKAI_TICKS, BANKAI_DURATION_TICKS);
        ticksLeft = Math.max(0, ticksLeft - (int) elapsed);
        data.putInt(NBT_BANKAI_TICKS, ticksLeft);
        data.putLong(NBT_LAST_MODE_TICK, now);
        return ticksLeft <= 0;
    }

    /**
     * Limits petal bursts to one per 10 ticks; a missing stamp fires at once.
     */
    private static void tickActivePetals(ServerLevel level, ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        long now = level.getGameTime();
        long last = data.getLongOr(NBT_LAST_PETAL_TICK, 0L);
        if (last > 0L && now - last < ACTIVE_PETAL_INTERVAL_TICKS) return;
        data.putLong(NBT_LAST_PETAL_TICK, now);
        spawnActivePetals(level, player, now);
    }

    /**
     * Spawns 18 particles in a ring 0.8 blocks above the wielder's head, spaced 20 degrees apart
     * and turning 0.08 radians per tick. Radii cycle through 1.2, 1.65 and 2.1 blocks by index,
     * and heights bob by up to 0.35 blocks. Indices 0, 4, 8, 12 and 16 use the static petal type.
     * Each particle drifts outward along its angle.
     */
    private static void spawnActivePetals(ServerLevel level, LivingEntity wielder, long now) {
        Vec3 center = wielder.position().add(0, wielder.getBbHeight() + 0.8D, 0);
        for (int i = 0; i < 18; i++) {
            double angle = now * 0.08D + i * (Math.PI * 2.0D / 18.0D);
            double radius = 1.2D + (i % 3) * 0.45D;
            Vec3 pos = center.add(Math.cos(angle) * radius, Math.sin(i * 0.7D + now * 0.05D) * 0.35D, Math.sin(angle) * radius);
            net.minecraft.core.particles.ParticleOptions particle = i % 4 == 0
                    ? BleachParticleTypes.SENBONZAKURA_PETALS_STATIC
                    : BleachParticleTypes.SENBONZAKURA_PETALS;
            level.sendParticles(particle, pos.x, pos.y, pos.z, 1, Math.cos(angle) * 0.04D, 0.02D, Math.sin(angle) * 0.04D, 0.01D);
        }
    }

    /**
     * Used when the meter or timer runs out; the shikai is restored before the message is shown.
     */
    private static void endMode(ServerPlayer player) {
        clearRuntimeState(player, true);
        actionBar(player, "Senbonzakura Kageyoshi faded.");
    }

    /**
     * Cleanup shared by every ending. hadState is read before the flags are removed, because it
     * decides whether the animation is cleared and the variables resynced. A cancel cue goes out
     * only when the cutscene flag was still set. After the flags, the Kageyoshi entity, gravity
     * and invulnerability are reset and the other Senbonzakura moves are ended. Finally the saved
     * shikai is either put back or discarded, depending on restoreOrdinaryShikai.
     */
    private static void clearRuntimeState(ServerPlayer player, boolean restoreOrdinaryShikai) {
        if (player == null) return;
        CompoundTag data = player.getPersistentData();
        boolean hadState = hasAnyState(player);
        if (data.getBooleanOr(NBT_CUTSCENE, false)) {
            // Observers that received the release cue need its cancellation.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    player, SenbonzakuraReleasePayload.cancel(player.getId()));
        }
        RELEASES.remove(player.getUUID());
        data.remove(NBT_BANKAI_ACTIVE);
        data.remove(NBT_BANKAI_TICKS);
        data.remove(NBT_CUTSCENE);
        data.remove(NBT_FREEZE_FLAG);
        data.remove(NBT_BLOCK_MOVES);
        data.remove(NBT_LAST_DRAIN_TICK);
        data.remove(NBT_LAST_MODE_TICK);
        data.remove(NBT_LAST_PETAL_TICK);
        data.remove(NBT_ANCHOR_X);
        data.remove(NBT_ANCHOR_Y);
        data.remove(NBT_ANCHOR_Z);
        data.remove(NBT_RELEASE_TOKEN);
        discardKageyoshi(player);
        player.setNoGravity(false);
        player.setInvulnerable(false);
        TransformationModeService.clearModeStats(player);
        SenbonzakuraMovesServer.clearRuntimeState(player);
        SenbonzakuraGokei.clear(player.getUUID());
        SenbonzakuraSenkei.end(player);
        if (hadState) clearBankaiAnimation(player);
        if (restoreOrdinaryShikai) restoreStoredShikai(player);
        else clearStoredShikai(player);

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars != null && hadState) vars.syncPlayerVariables(player);
    }

    /**
     * Animations go to the player and to everyone tracking them, at speed 1.0.
     */
    private static void playBankaiAnimation(ServerPlayer player, String animationName, int ticks, boolean looping) {
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, animationName, ticks, looping, 1.0F);
    }

    /**
     * An empty animation name with zero ticks stops the current animation.
     */
    private static void clearBankaiAnimation(ServerPlayer player) {
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0F);
    }

    /**
     * Either the cutscene flag or the freeze flag is enough to keep the freeze tick running.
     */
    public static boolean isCutsceneActive(ServerPlayer player) {
        return player != null && (player.getPersistentData().getBooleanOr(NBT_CUTSCENE, false)
                || player.getPersistentData().getBooleanOr(NBT_FREEZE_FLAG, false));
    }

    /**
     * Runs on each tick of the cinematic. No gravity, invulnerability and zero motion are
     * reapplied every tick, and fall distance is reset so the held height is never counted as
     * falling. The anchor falls back to the current position when it is missing. Drift over 0.1
     * block teleports the player back to the anchor, keeping the current rotation.
     */
    private static void tickCutsceneFreeze(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        CompoundTag data = player.getPersistentData();
        double x = data.getDoubleOr(NBT_ANCHOR_X, player.getX());
        double y = data.getDoubleOr(NBT_ANCHOR_Y, player.getY());
        double z = data.getDoubleOr(NBT_ANCHOR_Z, player.getZ());
        player.setNoGravity(true);
        player.setInvulnerable(true);
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.hurtMarked = true;
        if (player.distanceToSqr(x, y, z) > 0.01D) {
            player.teleportTo(level, x, y, z, java.util.Set.of(), player.getYRot(), player.getXRot(), false);
            player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            player.hurtMarked = true;
        }
    }

    /**
     * Reads the stored UUID string. A blank value or one that doesn't parse as a UUID yields null,
     * as does an entity of any other type.
     */
    private static SenbonzakuraKageyoshiEntity getKageyoshi(ServerLevel level, ServerPlayer player) {
        if (level == null || player == null) return null;
        String rawUuid = player.getPersistentData().getStringOr(NBT_KAGEYOSHI_ENTITY, "");
        if (rawUuid.isBlank()) return null;
        try {
            Entity entity = level.getEntity(UUID.fromString(rawUuid));
            return entity instanceof SenbonzakuraKageyoshiEntity kageyoshi ? kageyoshi : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The stored UUID is removed even when no entity is found, so later lookups start empty.
     */
    private static void discardKageyoshi(ServerPlayer player) {
        if (player == null) return;
        if (player.level() instanceof ServerLevel level) {
            SenbonzakuraKageyoshiEntity kageyoshi = getKageyoshi(level, player);
            if (kageyoshi != null) kageyoshi.discard();
        }
        player.getPersistentData().remove(NBT_KAGEYOSHI_ENTITY);
    }

    /**
     * Returns the player only while they are online, in the scheduled level, alive and still
     * mid-cutscene without the active flag. In any other case the completion callback does
     * nothing.
     */
    private static ServerPlayer pendingCutscenePlayer(ServerLevel level, UUID playerId) {
        if (level == null || playerId == null) return null;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null || player.level() != level || !player.isAlive()) return null;
        return isCutsceneActive(player)
                && !player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false) ? player : null;
    }

    /**
     * Picks the first non-empty stack among the given weapon, the drawn weapon and the mod
     * inventory weapon slot. A hidden blade is made visible and an unbladed shikai is turned into
     * the bladed item before saving. The stack is saved only if one was found, but the draw flag
     * and slot are always written for restoreStoredShikai and completeCutscene to read.
     */
    private static void storeShikaiWeapon(ServerPlayer player, ItemStack currentWeapon, boolean wasDrawn, int drawSlot) {
        ItemStack stored = currentWeapon == null ? ItemStack.EMPTY : currentWeapon.copy();
        if (stored.isEmpty() && WeaponDrawStateManager.isDrawn(player.getUUID())) {
            stored = WeaponDrawStateManager.getDrawnWeapon(player.getUUID()).copy();
        }
        if (stored.isEmpty()) {
            stored = BleachInventoryStorage.loadOrCreate(player).getWeaponSlot().copy();
        }
        if (CustomZanpakutoData.isBladeHidden(stored)) {
            CustomZanpakutoData.setBladeHidden(stored, false);
        }
        if (stored.is(BleachItems.SHIKAI_SENBONZAKURA_UNBLADED.get())) {
            stored = stored.transmuteCopy(BleachItems.SHIKAI_SENBONZAKURA_BLADED.get());
        }
        if (!stored.isEmpty()) {
            player.getPersistentData().put(NBT_STORED_SHIKAI, stackToTag(player.registryAccess(), stored));
        }
        player.getPersistentData().putBoolean(NBT_WAS_DRAWN, wasDrawn);
        player.getPersistentData().putInt(NBT_DRAW_SLOT, safeDrawSlot(player, drawSlot));
    }

    /**
     * Has three outcomes. It puts back the saved stack; or, with nothing saved but a bankai in
     * hand, it hands out a fresh bladed shikai; or, with nothing to give and a recorded sheathed
     * state, it only marks the weapon sheathed. The saved entries are cleared in every case.
     */
    private static void restoreStoredShikai(ServerPlayer player) {
        ItemStack stored = getStoredShikai(player);
        boolean wasDrawn = player.getPersistentData().getBooleanOr(NBT_WAS_DRAWN, false);
        int drawSlot = safeDrawSlot(player, player.getPersistentData()
                .getIntOr(NBT_DRAW_SLOT, player.getInventory().getSelectedSlot()));
        if (!stored.isEmpty()) {
            replaceWeapon(player, getVars(player), stored, wasDrawn, drawSlot);
        } else if (SenbonzakuraUtils.isHoldingSenbonzakuraBankai(player)) {
            replaceWeapon(player, getVars(player),
                    new ItemStack(BleachItems.SHIKAI_SENBONZAKURA_BLADED.get()), wasDrawn, drawSlot);
        } else if (!wasDrawn && player.getPersistentData().contains(NBT_WAS_DRAWN)) {
            WeaponDrawStateManager.setSheathed(player.getUUID());
        }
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

    /**
     * Custom zanpakuto items are used as they are. Any other weapon is shown as the invisible
     * bankai item carrying the custom data of the bankai weapon, or of the current weapon when the
     * bankai stack is empty.
     */
    private static ItemStack cutsceneBankaiWeapon(ItemStack bankaiWeapon, ItemStack currentWeapon) {
        if (bankaiWeapon != null
                && (CustomZanpakutoData.isCustomItem(bankaiWeapon)
                || CustomZanpakutoData.isCustomEncoded(bankaiWeapon))) {
            return bankaiWeapon.copy();
        }
        ItemStack invis = new ItemStack(BleachItems.BANKAI_SENBONZAKURA_INVIS.get());
        copyCustomData(bankaiWeapon == null || bankaiWeapon.isEmpty() ? currentWeapon : bankaiWeapon, invis);
        return invis;
    }

    /**
     * Writes the stack into the mod inventory weapon slot and saves it. It then records the drawn
     * or sheathed state to match wasDrawn, syncs the variables when given, and pushes inventory
     * and weapon-slot updates to clients. Null or empty replacements are ignored, leaving the old
     * weapon in place.
     */
    private static void replaceWeapon(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
                                      ItemStack replacement, boolean wasDrawn, int drawSlot) {
        if (player == null || replacement == null || replacement.isEmpty()) return;
        BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
        data.setWeaponSlot(replacement.copy());
        BleachInventoryStorage.save(player, data);
        if (wasDrawn) {
            WeaponDrawStateManager.setDrawn(player.getUUID(), replacement.copy(), safeDrawSlot(player, drawSlot));
            if (vars != null) vars.WeaponSheathed = false;
        } else {
            WeaponDrawStateManager.setSheathed(player.getUUID());
            if (vars != null) vars.WeaponSheathed = true;
        }
        if (vars != null) vars.syncPlayerVariables(player);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    /**
     * Merges the source's custom data into the target, so keys present in both take the source's
     * value. An empty source tag changes nothing.
     */
    private static void copyCustomData(ItemStack source, ItemStack target) {
        if (source == null || source.isEmpty() || target == null || target.isEmpty()) return;
        CustomData sourceData = source.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = sourceData.copyTag();
        if (tag.isEmpty()) return;
        CustomData.update(DataComponents.CUSTOM_DATA, target, targetTag -> targetTag.merge(tag.copy()));
    }

    /**
     * Falls back to the wither spawn sound when the mod sound isn't bound. The null player
     * argument lets everyone nearby hear it, the caster included.
     */
    private static void playActivationSound(ServerLevel level, LivingEntity player) {
        net.minecraft.sounds.SoundEvent sound = BleachSounds.SENBON_BANKAI_RELEASE.isBound()
                ? BleachSounds.SENBON_BANKAI_RELEASE.get()
                : SoundEvents.WITHER_SPAWN;
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                sound, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Slots 0 to 8 are kept. Anything else, such as -1, becomes the selected hotbar slot, or 0
     * when there is no player.
     */
    private static int safeDrawSlot(ServerPlayer player, int drawSlot) {
        return drawSlot >= 0 && drawSlot <= 8 ? drawSlot : player == null ? 0 : player.getInventory().getSelectedSlot();
    }

    /**
     * Encodes with the registry context, so registry-backed item data can be written. A failed or
     * non-compound result becomes an empty tag.
     */
    private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack) {
        if (stack == null || stack.isEmpty() || registries == null) return new CompoundTag();
        DynamicOps<net.minecraft.nbt.Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        return ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result()
                .filter(CompoundTag.class::isInstance)
                .map(CompoundTag.class::cast)
                .map(CompoundTag::copy)
                .orElse(new CompoundTag());
    }

    /**
     * An empty tag or a failed parse gives an empty stack, which restoreStoredShikai treats as
     * nothing saved.
     */
    private static ItemStack stackFromTag(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty() || registries == null) return ItemStack.EMPTY;
        DynamicOps<net.minecraft.nbt.Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
    }

    /**
     * The true flag shows the message in the action bar rather than in chat.
     */
    private static void actionBar(ServerPlayer player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.sendSystemMessage(Component.literal(message), true);
        }
    }

    private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer player) {
        return player == null ? null : BleachcraftModVariables.get(player);
    }
}
