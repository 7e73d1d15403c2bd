/*
 * Runs the server side of character selection and creation. A joining player is held, which blocks
 * damage and targeting, and waits in a login queue until the player is eligible. Stored slots are
 * then reconciled and a session opens that moves through the slot selector, tutorial choice, race
 * and customization stages to COMPLETE. Client actions enter through handle, which checks the
 * session nonce and sequence, applies a rate limit, captures a rollback, dispatches the action and
 * commits slot data only when it changed, and runs queued network responses after that commit.
 * Per-player state sits in static UUID-keyed maps that server stop clears. The active slot is also
 * saved on logout, on coalesced requests, every 600 ticks per player, and optionally through a
 * background writer whose results are published back on the server thread.
 */
package net.mcreator.bleachcraft.characterflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ClanSystem;
import net.mcreator.bleachcraft.ReiHealthHandler;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.AbilityStateResetService;
import net.mcreator.bleachcraft.ability.hollow.DemiHollowProgressionRewards;
import net.mcreator.bleachcraft.character.CharacterNameRules;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.combat.status.BleachStatusService;
import net.mcreator.bleachcraft.customization.HumanoidCustomizationService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.CharacterFlowActionPayload;
import net.mcreator.bleachcraft.network.CharacterFlowHoldPayload;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.mcreator.bleachcraft.network.OpenHumanoidCustomizationPayload;
import net.mcreator.bleachcraft.progression.RaceProgression;
import net.mcreator.bleachcraft.reroll.RetiredElementMigration;
import net.mcreator.bleachcraft.reroll.UniqueClanRegistry;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.mcreator.bleachcraft.stats.RaceHungerService;
import net.mcreator.bleachcraft.story.StorySessions;
import net.mcreator.bleachcraft.story.academy.AcademyService;
import net.mcreator.bleachcraft.story.arcs.StoryArcs;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldVisits;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.quest.QuestSaveSchema;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.mcreator.bleachcraft.world.tutorial.TutorialDirector;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.mcreator.bleachcraft.world.tutorial.TutorialSlots;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CharacterFlowService {
    /**
     * Cap for the tick counter stored in PENDING_LOGIN. The capped count and this limit both go to
     * canBeginLogin, so the counter stops rising at 15 however long the player stays blocked.
     */
    private static final int LOGIN_READY_TICKS = 15;
    /**
     * A delete confirmation is accepted only from 3 seconds after its token was issued. Both
     * delete windows are measured with System.nanoTime, not game ticks.
     */
    private static final long DELETE_MIN_HOLD_NANOS = TimeUnit.SECONDS.toNanos(3);
    /**
     * A delete confirmation stays usable until 10 seconds after issue. With the 3-second minimum,
     * a token issued at time T is accepted only between T+3s and T+10s.
     */
    private static final long DELETE_CONFIRM_WINDOW_NANOS = TimeUnit.SECONDS.toNanos(10);
    /**
     * Game-tick cooldown between open requests. A request at game time 100 stores 120, so requests
     * at times 100 to 119 are ignored.
     */
    private static final long OPEN_REQUEST_COOLDOWN_TICKS = 20;
    /**
     * A failed state sync is retried after this many player ticks, up to MAX_SYNC_RETRIES further
     * attempts.
     */
    private static final int SYNC_RETRY_DELAY_TICKS = 5;
    private static final int MAX_SYNC_RETRIES = 3;

    /**
     * The open flow session per player. Having an entry here is what makes isOpen true and lets
     * sendSnapshot send anything.
     */
    private static final Map<UUID, SessionState> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Players waiting to begin the mandatory flow, mapped to the ticks waited so far. While
     * present, a player keeps the hold through close, skips checkpoints and cannot open the
     * inventory or the optional selector.
     */
    private static final Map<UUID, Integer> PENDING_LOGIN = new ConcurrentHashMap<>();
    /**
     * Scheduled retries for syncAll, counted down one step per player tick in retryPendingSync.
     */
    private static final Map<UUID, SyncRetry> PENDING_SYNC = new ConcurrentHashMap<>();
    /**
     * Earliest game time at which the next open request is honoured, per player.
     */
    private static final Map<UUID, Long> NEXT_OPEN_REQUEST = new ConcurrentHashMap<>();
    /**
     * Players being moved by this service itself. onPlayerChangedDimension ignores them, so these
     * moves do not save the character or restart the flow.
     */
    private static final Set<UUID> INTERNAL_TRANSFERS = ConcurrentHashMap.newKeySet();
    /**
     * Present only while handle runs an action. respond appends to the list instead of running, so
     * snapshots, syncs and hooks wait for the commit. saveActive and requestCheckpoint skip
     * players with an entry because handle commits the slots itself.
     */
    private static final Map<UUID, List<Runnable>> DEFERRED_RESPONSES = new ConcurrentHashMap<>();
    /**
     * Set by activate when it swaps in or refreshes a body. handle then commits even if the stored
     * slot tag looks unchanged, and both handle and autoCreateFirst clear it in their finally
     * blocks.
     */
    private static final Set<UUID> REPLACED_CHARACTER = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> PENDING_CHECKPOINTS = ConcurrentHashMap.newKeySet();
    /**
     * Minimum ticks between flushes of PENDING_CHECKPOINTS. Requests made in between are merged
     * into one save.
     */
    private static final int CHECKPOINT_COALESCE_TICKS = 20;
    /**
     * Starts one window in the past so the first request can flush at once. At tick 0 the gap is 0
     * - (-20) = 20, which meets the window.
     */
    private static int lastCheckpointFlushTick = -CHECKPOINT_COALESCE_TICKS;
    /**
     * Turns on the background writer for periodic checkpoints. Boolean.getBoolean is true only
     * when the system property is set to "true".
     */
    private static final boolean ASYNC_PERIODIC_CHECKPOINTS =
        Boolean.getBoolean("bleachcraft.asyncPeriodicCheckpoints");
    /**
     * Created on the first async checkpoint and tied to periodicServer until onServerStopped
     * clears both.
     */
    private static AsyncCheckpointWriter periodicWriter;
    private static MinecraftServer periodicServer;
    /**
     * Set while shutting down so queuePeriodicCheckpoint submits nothing new while remaining
     * results are drained.
     */
    private static boolean periodicStopping;
    /**
     * Tickets for submitted async writes, keyed by owner. Each holds what finishPeriodicCheckpoint
     * needs to check that nothing changed before it publishes the result.
     */
    private static final Map<UUID, PeriodicTicket> PERIODIC_TICKETS = new LinkedHashMap<>();
    /**
     * Owners whose async checkpoint could not be published. awaitPeriodicCheckpoint and
     * requirePeriodicCheckpointSettled rethrow the stored exception for them until server stop
     * clears the map.
     */
    private static final Map<UUID, RuntimeException> PERIODIC_BLOCKED = new LinkedHashMap<>();
    /**
     * At most 8 character actions per player in each 20-tick window; allowAction enforces it.
     */
    private static final int ACTION_LIMIT = 8;
    private static final int ACTION_WINDOW_TICKS = 20;

    /**
     * Immutable per-player session. nonce identifies the session, lastSequence is the last
     * accepted client action, and revision counts sent snapshots. The delete fields hold a pending
     * confirmation, with pendingDeleteSlot at -1 and zero token and times when none is pending.
     * Each with method returns a changed copy that must be put back into SESSIONS to take effect.
     */
    private record SessionState(long nonce, int lastSequence, int revision, CharacterFlowSnapshotPayload.Stage stage,
                                boolean firstJoin, CharacterFlowSnapshotPayload.ReturnDestination returnDestination,
                                int pendingDeleteSlot,
                                long deleteConfirmationToken, long deleteConfirmationEarliest,
                                long deleteConfirmationExpires) {
        private SessionState withLastSequence(int sequence) {
            return new SessionState(nonce, sequence, revision, stage, firstJoin, returnDestination,
                pendingDeleteSlot, deleteConfirmationToken, deleteConfirmationEarliest, deleteConfirmationExpires);
        }

        private SessionState withRevision(int value) {
            return new SessionState(nonce, lastSequence, value, stage, firstJoin, returnDestination,
                pendingDeleteSlot, deleteConfirmationToken, deleteConfirmationEarliest, deleteConfirmationExpires);
        }

        private SessionState withStage(CharacterFlowSnapshotPayload.Stage value) {
            return new SessionState(nonce, lastSequence, revision, value, firstJoin, returnDestination,
                pendingDeleteSlot, deleteConfirmationToken, deleteConfirmationEarliest, deleteConfirmationExpires);
        }

        private SessionState withFirstJoin(boolean value) {
            return new SessionState(nonce, lastSequence, revision, stage, value, returnDestination,
                pendingDeleteSlot, deleteConfirmationToken, deleteConfirmationEarliest, deleteConfirmationExpires);
        }

        private SessionState withDeleteConfirmation(int slot, long token, long earliest, long expires) {
            return new SessionState(nonce, lastSequence, revision, stage, firstJoin, returnDestination, slot, token,
                earliest, expires);
        }

        private SessionState withoutDeleteConfirmation() {
            return new SessionState(nonce, lastSequence, revision, stage, firstJoin, returnDestination, -1, 0L, 0L, 0L);
        }

        /**
         * Keeps a pending delete confirmation only when keep is true; handle passes true for
         * DELETE actions, so any other action drops the confirmation.
         */
        private SessionState withoutDeleteConfirmationUnless(boolean keep) {
            return keep ? this : withoutDeleteConfirmation();
        }
    }

    /**
     * Ticks left before the next sync attempt, and the count of retries already made, which is
     * passed to syncAll as completedRetries.
     */
    private record SyncRetry(int ticksRemaining, int attempt) {
        private SyncRetry withTicksRemaining(int ticks) {
            return new SyncRetry(ticks, attempt);
        }
    }

    /**
     * What an async checkpoint needs at publish time: the player and storage it came from, the
     * exact PlayerSlots object, and a copy of the checkpoint stamp taken at submission.
     */
    private record PeriodicTicket(ServerPlayer player, CharacterSlotsSavedData data,
                                  CharacterSlotsSavedData.PlayerSlots slots, CompoundTag stamp,
                                  AsyncPeriodicCheckpoint checkpoint) {
    }

    /**
     * Per-player rate-limit window as {windowStartTick, actionsInWindow}, used by allowAction.
     */
    private static final Map<UUID, int[]> ACTION_WINDOWS = new ConcurrentHashMap<>();
    /**
     * Held players take no damage and cannot become a mob's target. hold and releaseHold add and
     * remove entries here.
     */
    private static final Set<UUID> HELD = ConcurrentHashMap.newKeySet();

    private CharacterFlowService() {
    }

    /**
     * Any outstanding async checkpoint for this player is settled before the login wait starts at
     * 0 ticks and the player is held.
     */
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            awaitPeriodicCheckpoint(player);
            PENDING_LOGIN.put(player.getUUID(), 0);
            hold(player);
        }
    }

    public static boolean isHeld(UUID playerId) {
        return playerId != null && HELD.contains(playerId);
    }

    /**
     * HELD.add returns false when the player is already held, so the hold payload and the
     * chunk-source move are sent once per hold.
     */
    private static void hold(ServerPlayer player) {
        if (!HELD.add(player.getUUID())) {
            return;
        }

        PacketDistributor.sendToPlayer(player, new CharacterFlowHoldPayload(true));
        player.level().getChunkSource().move(player);
    }

    /**
     * The early check avoids queueing a release for a player who is not held. The removal itself
     * goes through respond, so during an action the unhold packet waits for the commit. The second
     * check turns duplicate queued releases into no-ops.
     */
    public static void releaseHold(ServerPlayer player) {
        if (!HELD.contains(player.getUUID())) {
            return;
        }

        respond(player, () -> {
            if (!HELD.remove(player.getUUID())) {
                return;
            }

            PacketDistributor.sendToPlayer(player, new CharacterFlowHoldPayload(false));
            player.level().getChunkSource().move(player);
        });
    }

    /**
     * Cancels all incoming damage to a held player.
     */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isHeld(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * Stops any mob from choosing a held player as its new target.
     */
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (event.getNewAboutToBeSetTarget() instanceof ServerPlayer player && isHeld(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs each player tick. Pending syncs are retried for every player first, then the login wait
     * advances. Example: stored 3 becomes next = min(15, 4); if canBeginLogin(4, 15) is false, 4
     * is stored and the wait goes on.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        retryPendingSync(player);
        Integer waited = PENDING_LOGIN.get(player.getUUID());
        if (waited == null) {
            return;
        }

        int next = Math.min(LOGIN_READY_TICKS, waited + 1);
        // A spectator is released from the hold but stays in the login queue until eligibility
        // allows the flow to begin.
        if (player.isSpectator()) {
            releaseHold(player);
        }
        if (!eligibility(player).canBeginLogin(next, LOGIN_READY_TICKS)) {
            PENDING_LOGIN.put(player.getUUID(), next);
            return;
        }

        // If reconciliation throws, the player is dropped from the queue before the disconnect, so
        // no later tick tries again for that connection.
        try {
            CharacterSlotPersistence.reconcile(player);
        } catch (RuntimeException failure) {
            BleachcraftMod.LOGGER.error("Character recovery blocked for {}", player.getUUID(), failure);
            PENDING_LOGIN.remove(player.getUUID());
            player.connection.disconnect(Component.literal(
                "Character data could not be safely loaded. " + failure.getMessage()));
            return;
        }
        // The queue entry is removed before open, so a later close of this session can release the
        // hold.
        PENDING_LOGIN.remove(player.getUUID());
        AbilityStateResetService.resetAll(player, true);

        CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
        // firstJoin is true only when the player has no occupied slot. That lets open try to
        // create the first character automatically.
        boolean firstJoin = !data.getOrCreate(player.getUUID()).hasAnySlot();
        open(player, firstJoin, CharacterFlowSnapshotPayload.ReturnDestination.NONE);
    }

    /**
     * Per-player maps, including PENDING_LOGIN and DEFERRED_RESPONSES, are cleared before
     * saveActive, because saveActive skips any player still present in either. close then drops
     * the session and customization screen, and releaseHold finds nothing left to undo.
     */
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        BawaMountService.suspend(player, BawaMountService.Reason.LOGOUT);
        HELD.remove(player.getUUID());
        PENDING_LOGIN.remove(player.getUUID());
        PENDING_SYNC.remove(player.getUUID());
        NEXT_OPEN_REQUEST.remove(player.getUUID());
        INTERNAL_TRANSFERS.remove(player.getUUID());
        DEFERRED_RESPONSES.remove(player.getUUID());
        ACTION_WINDOWS.remove(player.getUUID());
        saveActive(player);
        close(player);
        WeaponDrawStateManager.remove(player.getUUID());
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PENDING_SYNC.remove(player.getUUID());
        // A respawn always ends the session. The removed session decides whether the flow must run
        // again.
        SessionState previous = SESSIONS.remove(player.getUUID());
        // Reselection is needed when the old session was mandatory and unfinished, or when the
        // active slot cannot be played.
        boolean reselect = isMandatoryIncomplete(previous) || needsCharacterSelection(player);
        if (reselect) {
            // The save runs before the player is queued again, since saveActive returns early for
            // anyone in PENDING_LOGIN. Without reselection only a coalesced checkpoint is
            // requested.
            saveActive(player);
        } else {
            requestCheckpoint(player);
        }
        HumanoidCustomizationService.close(player);
        if (reselect) {
            PENDING_LOGIN.put(player.getUUID(), 0);
        }
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || INTERNAL_TRANSFERS.contains(player.getUUID())) {
            return;
        }
        // Without a session, the move only requests a coalesced checkpoint. With one, the
        // character is saved, a mandatory flow is queued again through PENDING_LOGIN, and the
        // session is closed; queued first, so close keeps the hold.
        SessionState previous = SESSIONS.get(player.getUUID());
        if (previous == null) {
            requestCheckpoint(player);
            return;
        }

        saveActive(player);
        if (isMandatoryIncomplete(previous) || needsCharacterSelection(player)) {
            PENDING_LOGIN.put(player.getUUID(), 0);
        }
        close(player);
    }

    /**
     * Returns whether the inventory may open, closing the flow session when it does. The session
     * stays only when the player must still choose or finish a character, in which case a snapshot
     * is resent.
     */
    public static boolean prepareInventoryOpen(ServerPlayer player) {
        if (player == null || player.level().isClientSide() || PENDING_LOGIN.containsKey(player.getUUID())) {
            return false;
        }
        SessionState session = SESSIONS.get(player.getUUID());
        if (session == null) {
            if (needsCharacterSelection(player)) {
                PENDING_LOGIN.put(player.getUUID(), 0);
                return false;
            }
            return true;
        }
        // An optional selector is one opened from the inventory or pause menu, not on first join,
        // while the active character is already playable. Leaving it for the inventory does not
        // lose a required choice.
        boolean optionalSelector = session.stage == CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR
            && (session.returnDestination == CharacterFlowSnapshotPayload.ReturnDestination.INVENTORY
            || session.returnDestination == CharacterFlowSnapshotPayload.ReturnDestination.PAUSE_MENU)
            && !session.firstJoin && activeCharacterPlayable(player);
        if (session.stage != CharacterFlowSnapshotPayload.Stage.COMPLETE && !optionalSelector) {
            sendSnapshot(player, session, "CHOOSE OR FINISH A CHARACTER FIRST.");
            return false;
        }
        close(player);
        return true;
    }

    /**
     * Saves the current character, then opens a selector that returns to the inventory. It returns
     * the new session nonce, or 0 on the client side.
     */
    public static long openFromInventory(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) {
            return 0L;
        }

        saveActive(player);
        return open(player, false, CharacterFlowSnapshotPayload.ReturnDestination.INVENTORY);
    }

    /** Opens the optional character selector from the inventory. */
    public static void requestOpenFromInventory(ServerPlayer player) {
        requestOpen(player, CharacterFlowSnapshotPayload.ReturnDestination.INVENTORY);
    }

    /** Opens the optional character selector from the pause menu. */
    public static void requestOpenFromPauseMenu(ServerPlayer player) {
        requestOpen(player, CharacterFlowSnapshotPayload.ReturnDestination.PAUSE_MENU);
    }

    /**
     * The cooldown is stamped before any other check, so refused requests still start the 20-tick
     * wait. With an open selector or tutorial choice the request just resends the snapshot.
     * Mid-creation stages refuse, and other stages fall through to open a new selector.
     */
    private static void requestOpen(ServerPlayer player,
                                    CharacterFlowSnapshotPayload.ReturnDestination destination) {
        if (player == null || player.level().isClientSide()) {
            return;
        }
        long now = player.level().getGameTime();
        long nextAllowed = NEXT_OPEN_REQUEST.getOrDefault(player.getUUID(), 0L);
        if (now < nextAllowed) {
            return;
        }
        NEXT_OPEN_REQUEST.put(player.getUUID(), now + OPEN_REQUEST_COOLDOWN_TICKS);

        // While the login wait runs, a request never opens the selector; it only reports the
        // current blocking reason, if any.
        if (PENDING_LOGIN.containsKey(player.getUUID())) {
            CharacterFlowEligibility.Reason reason = eligibility(player).blockingReason();
            if (reason != CharacterFlowEligibility.Reason.NONE) {
                player.sendSystemMessage(Component.literal(reason.message()));
            }
            return;
        }
        SessionState active = SESSIONS.get(player.getUUID());
        if (active != null) {
            if (active.stage == CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR
                || active.stage == CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE) {
                sendSnapshot(player, active, "");
                return;
            }
            if (active.stage == CharacterFlowSnapshotPayload.Stage.RACE
                || active.stage == CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION) {
                sendSnapshot(player, active, "FINISH CHARACTER CREATION FIRST.");
                return;
            }
        }

        // Uses the parameterless blockingReason for the optional open. The per-action checks use
        // the variant that depends on the return destination.
        CharacterFlowEligibility.Reason reason = eligibility(player).blockingReason();
        if (reason != CharacterFlowEligibility.Reason.NONE) {
            if (active != null) {
                sendSnapshot(player, active, reason.message());
            } else {
                player.sendSystemMessage(Component.literal(reason.message()));
            }
            return;
        }

        PENDING_LOGIN.remove(player.getUUID());
        // Save the active character before the selector opens.
        saveActive(player);
        open(player, false, destination);
    }

    /**
     * A new session replaces any stored one with a fresh nonce, so snapshots queued for the old
     * session are dropped by sendSnapshot. The first snapshot sent carries revision 1. Only a
     * first join with no return destination tries automatic creation, and the nonce is returned
     * either way.
     */
    public static long open(ServerPlayer player, boolean firstJoin, CharacterFlowSnapshotPayload.ReturnDestination destination) {
        if (player == null || player.level().isClientSide()) {
            return 0L;
        }

        long nonce = nextNonce();
        SessionState session = new SessionState(nonce, 0, 0, CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR, firstJoin,
            destination == null ? CharacterFlowSnapshotPayload.ReturnDestination.NONE : destination, -1, 0L, 0L, 0L);
        SESSIONS.put(player.getUUID(), session);
        if (firstJoin && session.returnDestination == CharacterFlowSnapshotPayload.ReturnDestination.NONE
            && autoCreateFirst(player, session)) {
            return nonce;
        }
        sendSnapshot(player, session, "");
        return nonce;
    }

    /**
     * Creates the first character in slot 0 without the slot selector. On failure the slots are
     * restored and the caller shows the selector instead.
     */
    private static boolean autoCreateFirst(ServerPlayer player, SessionState session) {
        awaitPeriodicCheckpoint(player);
        CharacterSlotsSavedData.PlayerSlots slots = null;
        CharacterSlotsSavedData.PlayerSlots backup = null;
        // A copy of the checkpoint stamp, put back if the attempt fails after slots have changed.
        CompoundTag previousStamp = player.getPersistentData().getCompoundOrEmpty("bc_character_checkpoint").copy();
        CharacterSlotSnapshot.LoadedCharacter rollback = null;
        try {
            CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
            if (data.isReadOnly()) {
                return false;
            }
            slots = data.getOrCreate(player.getUUID());
            // Auto-creation needs a player with no occupied slot whose slot 0 is unlocked;
            // otherwise the selector is shown.
            if (slots.hasAnySlot() || !slots.hasSlot(0)) {
                return false;
            }
            backup = slots.copy();
            // Captures the live body before activation so a failure can put it back.
            rollback = CharacterSlotSnapshot.capture(player, stageOf(slots.slot(slots.activeSlot()))).decode(player);
            if (!activate(player, data, slots, 0, CharacterSlotSnapshot.fresh(player))) {
                slots.restoreFrom(backup);
                return false;
            }
            // Recaptures the new active character after activation so the committed slot matches
            // the live state.
            CharacterSlotSnapshot active = slots.slot(slots.activeSlot());
            if (active != null && !active.hasUnsupportedFormat()) {
                slots.setSlot(slots.activeSlot(), CharacterSlotSnapshot.capture(player, active.creationStage()));
            }
            CharacterSlotPersistence.commit(player, data);
            SessionState updated = session.withStage(CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE)
                .withoutDeleteConfirmation();
            SESSIONS.put(player.getUUID(), updated);
            sendSnapshot(player, updated, "");
            return true;
        } catch (RuntimeException failure) {
            BleachcraftMod.LOGGER.warn("First-play character for {} could not be made",
                player.getGameProfile().name(), failure);
            // Slot, stamp and body are restored only once a backup exists; earlier failures
            // changed nothing stored.
            if (slots != null && backup != null) {
                slots.restoreFrom(backup);
                CharacterSlotsSavedData.get(player.level()).markChanged();
                player.getPersistentData().put("bc_character_checkpoint", previousStamp);
                if (rollback != null) {
                    try {
                        restoreAfterFailure(player, rollback, failure);
                    } catch (RuntimeException ignored) {
                        // restoreAfterFailure logs its own failures; the slot restore above still holds.
                    }
                }
            }
            // Puts back the original SLOT_SELECTOR session with the same nonce. The caller's
            // sendSnapshot then shows the selector rather than a tutorial choice that was never
            // committed.
            SESSIONS.put(player.getUUID(), session);
            return false;
        } finally {
            // No handle commit follows this path, so the flag activate set is cleared here.
            REPLACED_CHARACTER.remove(player.getUUID());
        }
    }

    /**
     * Ends the session and any open customization screen. The hold is kept while a login wait is
     * queued, so a player sent back to the mandatory flow stays protected.
     */
    public static void close(ServerPlayer player) {
        if (player == null) {
            return;
        }
        SESSIONS.remove(player.getUUID());
        HumanoidCustomizationService.close(player);
        if (!PENDING_LOGIN.containsKey(player.getUUID())) {
            releaseHold(player);
        }
    }

    /**
     * Entry point for client actions. The action must carry the current nonce and exactly the next
     * sequence number, or it is ignored without reply.
     */
    public static void handle(ServerPlayer player, CharacterFlowActionPayload payload) {
        if (player == null || payload == null || player.level().isClientSide()) {
            return;
        }
        SessionState session = SESSIONS.get(player.getUUID());
        if (session == null || !isValidSequence(session.nonce, session.lastSequence,
            payload.sessionNonce(), payload.actionSequence())) {
            return;
        }
        // The sequence is accepted before the rate limit, so a throttled action still uses up its
        // number. Any action other than DELETE drops a pending delete confirmation.
        session = session.withLastSequence(payload.actionSequence())
            .withoutDeleteConfirmationUnless(payload.action() == CharacterFlowActionPayload.Action.DELETE);
        SESSIONS.put(player.getUUID(), session);
        if (!allowAction(ACTION_WINDOWS, player.getUUID(), player.level().getServer().getTickCount())) {
            sendSnapshot(player, session, "TOO MANY CHARACTER ACTIONS. TRY AGAIN.");
            return;
        }
        if (payload.action() == null) {
            sendSnapshot(player, session, "UNKNOWN CHARACTER ACTION.");
            return;
        }

        // Settled outside the try: any async checkpoint for this player must publish before the
        // preimage is taken.
        awaitPeriodicCheckpoint(player);
        CharacterSlotsSavedData.PlayerSlots slots = null;
        CharacterSlotsSavedData.PlayerSlots backup = null;
        CharacterSlotSnapshot.LoadedCharacter rollback = null;
        CompoundTag previousStamp = player.getPersistentData().getCompoundOrEmpty("bc_character_checkpoint").copy();
        List<Runnable> responses = new ArrayList<>();
        boolean committed = false;
        try {
            CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
            data.requireWritable();
            slots = data.getOrCreate(player.getUUID());
            // The preimage gives both a rollback copy and an exact tag. After the action, a commit
            // happens only when the player's tag differs from it or activate flagged a replaced
            // character.
            CharacterSlotsSavedData.PlayerSlots.Preimage preimage = slots.capturePreimage();
            backup = preimage.rollback();
            CompoundTag before = preimage.exactTag();
            before.putString("PlayerId", player.getUUID().toString());
            rollback = CharacterSlotSnapshot.capture(player, stageOf(slots.slot(slots.activeSlot()))).decode(player);
            // From here on, respond queues snapshots, syncs, hold releases and story hooks in this
            // list instead of running them.
            DEFERRED_RESPONSES.put(player.getUUID(), responses);

            // Each case sends its own snapshot or error. SUBMIT_NAME is always refused; names
            // arrive with FINISH_CREATION.
            switch (payload.action()) {
                case CREATE -> create(player, session, payload);
                case SELECT -> select(player, session, payload);
                case DELETE -> delete(player, session, payload);
                case SUBMIT_NAME -> sendSnapshot(player, session, "NAME SUBMISSION IS NOT AVAILABLE RIGHT NOW.");
                case SELECT_RACE -> selectRace(player, session, payload);
                case FINISH_CREATION -> finishCreation(player, session, payload);
                case BACK_TO_SLOTS -> backToSlots(player, session, payload);
                case CLOSE_SELECTOR -> closeSelector(player, session, payload);
                case CHOOSE_TUTORIAL -> chooseTutorial(player, session, payload);
            }
            if (!Objects.equals(before, data.playerTag(player.getUUID())) || REPLACED_CHARACTER.contains(player.getUUID())) {
                // Before committing, the active slot is recaptured from the live body unless its
                // format is unsupported.
                CharacterSlotSnapshot active = slots.slot(slots.activeSlot());
                if (active != null && !active.hasUnsupportedFormat()) {
                    slots.setSlot(slots.activeSlot(), CharacterSlotSnapshot.capture(player, active.creationStage()));
                }
                CharacterSlotPersistence.commit(player, data);
            }
            committed = true;
        } catch (RuntimeException exception) {
            // The queued responses are dropped, so nothing from the failed action reaches the
            // client. The error snapshot below is then sent at once.
            DEFERRED_RESPONSES.remove(player.getUUID());
            if (slots != null && backup != null) {
                slots.restoreFrom(backup);
                CharacterSlotsSavedData.get(player.level()).markChanged();
                player.getPersistentData().put("bc_character_checkpoint", previousStamp);
                if (rollback != null) {
                    restoreAfterFailure(player, rollback, exception);
                }
            }
            // The session goes back to its state after the sequence update, discarding any stage
            // change made by the failed action.
            SESSIONS.put(player.getUUID(), session);
            BleachcraftMod.LOGGER.warn("Character-flow action {} failed for {}", payload.action(),
                player.getGameProfile().name(), exception);
            sendSnapshot(player, session, "CHARACTER ACTION FAILED: " + exception.getMessage());
            // A player who failed during customization gets the customization screen again, since
            // the restored stage expects it.
            if (session.stage == CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION) {
                HumanoidCustomizationService.open(player, true,
                    OpenHumanoidCustomizationPayload.ReturnDestination.CHARACTER_FLOW);
            }
        } finally {
            DEFERRED_RESPONSES.remove(player.getUUID());
            REPLACED_CHARACTER.remove(player.getUUID());
        }
        // Queued responses run in the order they were added, and only after a successful commit.
        if (committed) {
            for (Runnable response : responses) {
                response.run();
            }
        }
    }

    /**
     * Runs the response now, or queues it when handle is collecting deferred responses for this
     * player.
     */
    private static void respond(ServerPlayer player, Runnable response) {
        List<Runnable> pending = DEFERRED_RESPONSES.get(player.getUUID());
        if (pending == null) {
            response.run();
        } else {
            pending.add(response);
        }
    }

    /**
     * Leaving the selector without choosing is allowed only from the pause menu, not on first
     * join, with a playable active character and a payload without token or value. The snapshot is
     * sent before close, because sendSnapshot drops anything once the session is removed. The open
     * cooldown is cleared so the selector can be reopened at once.
     */
    private static void closeSelector(ServerPlayer player, SessionState session, CharacterFlowActionPayload payload) {
        if (session.stage != CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR || session.firstJoin
            || session.returnDestination != CharacterFlowSnapshotPayload.ReturnDestination.PAUSE_MENU
            || !activeCharacterPlayable(player) || payload.confirmationToken() != 0L
            || !payload.value().isEmpty()) {
            sendSnapshot(player, session, "CHOOSE A CHARACTER FIRST.");
            return;
        }
        SessionState completed = session.withStage(CharacterFlowSnapshotPayload.Stage.COMPLETE);
        SESSIONS.put(player.getUUID(), completed);
        sendSnapshot(player, completed, "");
        close(player);
        NEXT_OPEN_REQUEST.remove(player.getUUID());
    }

    /**
     * Creates a fresh character in an unlocked, empty slot and makes it active. The next stage is
     * the tutorial choice. Locked slots and occupied slots get different messages.
     */
    private static void create(ServerPlayer player, SessionState session, CharacterFlowActionPayload payload) {
        if (session.stage != CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR || !plainSlotAction(payload)) {
            sendSnapshot(player, session, "CREATE IS NOT AVAILABLE RIGHT NOW.");
            return;
        }
        CharacterFlowEligibility.Reason reason = blockingReason(player, session);
        if (reason != CharacterFlowEligibility.Reason.NONE) {
            sendSnapshot(player, session, reason.message());
            return;
        }

        CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
        CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
        if (!slots.hasSlot(payload.slotIndex())) {
            sendSnapshot(player, session, "THAT SLOT IS LOCKED. A CHARACTER SLOT UNLOCKS ANOTHER.");
            return;
        }
        if (slots.slot(payload.slotIndex()) != null) {
            sendSnapshot(player, session, "THAT SLOT IS ALREADY OCCUPIED.");
            return;
        }

        CharacterSlotSnapshot fresh = CharacterSlotSnapshot.fresh(player);
        if (!activate(player, data, slots, payload.slotIndex(), fresh)) {
            sendSnapshot(player, session, "THE NEW CHARACTER COULD NOT BE LOADED.");
            return;
        }
        SessionState updated = session.withStage(CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE)
            .withoutDeleteConfirmation();
        SESSIONS.put(player.getUUID(), updated);
        sendSnapshot(player, updated, "");
    }

    /**
     * Loads an occupied slot and resumes at its saved stage through toProtocolStage. A slot at
     * CUSTOMIZATION reopens the customization screen after commit. COMPLETE and TUTORIAL slots end
     * the flow, and COMPLETE ones also run the story hooks.
     */
    private static void select(ServerPlayer player, SessionState session, CharacterFlowActionPayload payload) {
        if (session.stage != CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR || !plainSlotAction(payload)) {
            sendSnapshot(player, session, "SELECT IS NOT AVAILABLE RIGHT NOW.");
            return;
        }
        CharacterFlowEligibility.Reason reason = blockingReason(player, session);
        if (reason != CharacterFlowEligibility.Reason.NONE) {
            sendSnapshot(player, session, reason.message());
            return;
        }

        CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
        CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
        CharacterSlotSnapshot target = slots.slot(payload.slotIndex());
        if (target == null || !target.occupied()) {
            sendSnapshot(player, session, "THAT SLOT IS EMPTY.");
            return;
        }
        if (!activate(player, data, slots, payload.slotIndex(), target)) {
            sendSnapshot(player, session, "THAT CHARACTER COULD NOT BE LOADED.");
            return;
        }
        SessionState updated = session.withStage(toProtocolStage(target.creationStage()))
            .withoutDeleteConfirmation();
        SESSIONS.put(player.getUUID(), updated);
        sendSnapshot(player, updated, "CHARACTER LOADED.");
        if (updated.stage == CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION) {
            respond(player, () -> HumanoidCustomizationService.open(player, true,
                OpenHumanoidCustomizationPayload.ReturnDestination.CHARACTER_FLOW));
        } else if (updated.stage == CharacterFlowSnapshotPayload.Stage.COMPLETE
            || updated.stage == CharacterFlowSnapshotPayload.Stage.TUTORIAL) {
            // close runs after the snapshot has been built, so the final snapshot still goes out
            // with the deferred responses.
            close(player);
            // Story hooks for a completed character run after the action has committed.
            if (updated.stage == CharacterFlowSnapshotPayload.Stage.COMPLETE) {
                respond(player, () -> {
                    RetiredElementMigration.onCharacterReady(player);
                    AcademyService.onCharacterReady(player, false);
                    StoryArcs.onCharacterReady(player, false);
                    HollowMissions.onCharacterReady(player);
                    InnerWorldVisits.returnIfStranded(player);
                });
            }
        }
    }

    /**
     * Two-step delete. A request with token 0 issues a fresh token and window. A later request
     * must repeat the same slot and token between 3 and 10 seconds after issue. Example: token
     * issued at T, a confirmation at T+2s is rejected, at T+5s accepted.
     */
    private static void delete(ServerPlayer player, SessionState session, CharacterFlowActionPayload payload) {
        if (session.stage != CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR
            || !CharacterSlotsSavedData.validIndex(payload.slotIndex()) || !payload.value().isEmpty()) {
            sendSnapshot(player, session, "DELETE IS NOT AVAILABLE RIGHT NOW.");
            return;
        }
        CharacterFlowEligibility.Reason reason = blockingReason(player, session);
        if (reason != CharacterFlowEligibility.Reason.NONE) {
            SessionState cleared = session.withoutDeleteConfirmation();
            SESSIONS.put(player.getUUID(), cleared);
            sendSnapshot(player, cleared, reason.message());
            return;
        }

        CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
        CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
        CharacterSlotSnapshot target = slots.slot(payload.slotIndex());
        if (target == null || !target.occupied()) {
            // Clearing an already empty slot is refused and the stored session is left unchanged.
            sendSnapshot(player, session.withoutDeleteConfirmation(), "THAT SLOT IS ALREADY EMPTY.");
            return;
        }
        // A slot in an unsupported format is never deleted, so its data is kept.
        if (target.hasUnsupportedFormat()) {
            sendSnapshot(player, session, "THIS CHARACTER USES AN UNSUPPORTED FORMAT AND HAS BEEN PRESERVED.");
            return;
        }

        long now = System.nanoTime();
        if (payload.confirmationToken() == 0L) {
            long token = nextNonce();
            SessionState pending = session.withDeleteConfirmation(payload.slotIndex(), token,
                now + DELETE_MIN_HOLD_NANOS, now + DELETE_CONFIRM_WINDOW_NANOS);
            SESSIONS.put(player.getUUID(), pending);
            sendSnapshot(player, pending, "HOLD DELETE TO CONFIRM.");
            return;
        }
        if (!deletionConfirmationMatches(session.pendingDeleteSlot, session.deleteConfirmationToken,
            session.deleteConfirmationEarliest, session.deleteConfirmationExpires,
            payload.slotIndex(), payload.confirmationToken(), now)) {
            SessionState cleared = session.withoutDeleteConfirmation();
            SESSIONS.put(player.getUUID(), cleared);
            sendSnapshot(player, cleared, "DELETE CONFIRMATION EXPIRED.");
            return;
        }
        SessionState cleared = session.withoutDeleteConfirmation();
        SESSIONS.put(player.getUUID(), cleared);

        UUID deletedCharacter = slots.characterId(payload.slotIndex());
        // Deleting the active character first swaps in a blank live body. The outgoing character
        // is settled and captured for rollback, and a failure restores both the slot list and the
        // body.
        if (slots.activeSlot() == payload.slotIndex()) {
            CharacterSlotSnapshot.LoadedCharacter blank = CharacterSlotSnapshot.blankLiveState(player).decode(player);
            settleOutgoingCharacter(player);

            CharacterSlotSnapshot rollbackSnapshot = CharacterSlotSnapshot.capture(player, target.creationStage());
            CharacterSlotSnapshot.LoadedCharacter rollback = rollbackSnapshot.decode(player);
            CharacterSlotsSavedData.PlayerSlots backup = slots.copy();
            slots.clearSlot(payload.slotIndex());
            try {
                applyLoadedCharacter(player, blank);
                WeaponDrawStateManager.remove(player.getUUID());
                AbilityStateResetService.resetAll(player, true);
                resetCooldowns(player);
                WeaponDrawStateManager.remove(player.getUUID());
            } catch (RuntimeException failure) {
                slots.restoreFrom(backup);
                restoreAfterFailure(player, rollback, failure);
                sendSnapshot(player, cleared, "THE ACTIVE CHARACTER COULD NOT BE DELETED.");
                return;
            }
        }

        slots.clearSlot(payload.slotIndex());
        // Removes the deleted character's quest data and frees any unique clan it held. Mount
        // cleanup waits for the commit.
        QuestSaveSchema.forget(player.getPersistentData(), deletedCharacter);
        UniqueClanRegistry uniques = UniqueClanRegistry.get(player.level().getServer());
        if (uniques != null) {
            uniques.releaseCharacter(deletedCharacter);
        }
        respond(player, () -> BawaMountService.deleteCharacter(player, deletedCharacter));
        data.markChanged();
        syncAll(player);
        // firstJoin becomes true again when no occupied slot remains, which affects
        // isMandatoryIncomplete and closeSelector.
        SessionState updated = cleared.withFirstJoin(!slots.hasAnySlot());
        SESSIONS.put(player.getUUID(), updated);
        sendSnapshot(player, updated, "CHARACTER DELETED.");
    }

    /**
     * Sets the race on the active character, which must be at the race stage. The race must be one
     * of the three enabled names; any other known race reports as disabled. Example: " hollow "
     * becomes "Hollow".
     */
    private static void selectRace(ServerPlayer player, SessionState session, CharacterFlowActionPayload payload) {
        if (session.stage != CharacterFlowSnapshotPayload.Stage.RACE || payload.confirmationToken() != 0L
            || !isActiveSlot(player, payload.slotIndex())) {
            sendSnapshot(player, session, "RACE SELECTION IS NOT AVAILABLE RIGHT NOW.");
            return;
        }
        CharacterFlowEligibility.Reason reason = blockingReason(player, session);
        if (reason != CharacterFlowEligibility.Reason.NONE) {
            sendSnapshot(player, session, reason.message());
            return;
        }
        String race = canonicalEnabledRace(payload.value());
        if (race.isEmpty()) {
            String status = CharacterSlotSnapshot.isKnownRace(payload.value())
                ? "THAT RACE IS DISABLED." : "UNKNOWN RACE.";
            sendSnapshot(player, session, status);
            return;
        }

        CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
        CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
        // The pre-race body is captured at the RACE stage. A failure puts it back both in the slot
        // and on the live player.
        CharacterSlotSnapshot backupSnapshot = CharacterSlotSnapshot.capture(player, CharacterSlotSnapshot.CreationStage.RACE);
        CharacterSlotSnapshot.LoadedCharacter rollback = backupSnapshot.decode(player);
        try {
            AbilityStateResetService.prepareForPowerIdentityChange(player);
            resetCooldowns(player);
            BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
            RaceHungerService.setRace(player, race);
            variables.grantQuincyBlutVene();
            variables.Rank = RankData.getDefaultRank(race);
            if ("Shinigami".equalsIgnoreCase(race)) {
                variables.Level = 0.0;
            }
            boolean hollow = "Hollow".equalsIgnoreCase(race);
            if (hollow) {
                variables.Rank = RankData.getDefaultRank("Hollow");
                AppearanceVariables appearance = AppearanceVariables.get(player);
                // A Hollow body gets one of two form types, picked with a random boolean.
                appearance.HollowFormType = player.getRandom().nextBoolean() ? "spider" : "fishbone";
                appearance.syncAppearance(player);
            }
            WeaponSheatheTransitionService.cancel(player);
            variables.WeaponSheathed = true;
            WeaponDrawStateManager.setSheathed(player.getUUID());
            variables.syncPlayerVariables(player);
            BleachInventoryService.Result starter = BleachInventoryService.grantCharacterStarterLoadout(player, race);
            // A starter-loadout message counts as failure and is thrown, so the catch rolls the
            // whole race setup back.
            if (starter.getMessage() != null) {
                throw new IllegalStateException(starter.getMessage());
            }
            if (hollow) {
                DemiHollowProgressionRewards.sanitizeHotbar(player);
            }
            ClanSystem.rerollClanSilent(player);
            ReiHealthHandler.applyHpFromRei(player, true);
            // On success the slot is stored at CUSTOMIZATION, so a later select resumes at
            // customization.
            CharacterSlotSnapshot updatedSlot = CharacterSlotSnapshot.capture(player, CharacterSlotSnapshot.CreationStage.CUSTOMIZATION);
            slots.setSlot(payload.slotIndex(), updatedSlot);
            data.markChanged();
        } catch (RuntimeException failure) {
            slots.setSlot(payload.slotIndex(), backupSnapshot);
            data.markChanged();
            restoreAfterFailure(player, rollback, failure);
            sendSnapshot(player, session, "RACE SETUP FAILED; YOUR CHARACTER WAS RESTORED.");
            return;
        }

        syncAll(player);
        SessionState updated = session.withStage(CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION);
        SESSIONS.put(player.getUUID(), updated);
        sendSnapshot(player, updated, "CUSTOMIZE YOUR CHARACTER.");
        respond(player, () -> HumanoidCustomizationService.open(player, true,
            OpenHumanoidCustomizationPayload.ReturnDestination.CHARACTER_FLOW));
    }

    /**
     * Finishes creation from the customization stage. A body whose Hollow appearance is locked is
     * always named "Hollow" and the supplied name is ignored. The player is sent home as an
     * internal move, the tutorial reward is paid and the slot is stored as COMPLETE. Story hooks
     * and the creation reward wait for the commit.
     */
    private static void finishCreation(ServerPlayer player, SessionState session, CharacterFlowActionPayload payload) {
        if (session.stage != CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION || payload.confirmationToken() != 0L
            || !isActiveSlot(player, payload.slotIndex())) {
            sendSnapshot(player, session, "CREATION CANNOT BE FINISHED RIGHT NOW.");
            return;
        }
        boolean hollow = isHollowBody(player);
        CharacterNameRules.Validation name = CharacterNameRules.validate(payload.value());
        if (hollow) {
            name = CharacterNameRules.validate("Hollow");
        }
        if (!name.isValid()) {
            sendSnapshot(player, session, name.getError());
            return;
        }

        CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
        CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        variables.CharacterName = name.getValue();
        transfer(player, () -> TutorialIslandService.sendHome(player));
        TutorialDirector.payReward(player);
        CharacterSlotSnapshot completed = CharacterSlotSnapshot.capture(player, CharacterSlotSnapshot.CreationStage.COMPLETE);
        slots.setSlot(payload.slotIndex(), completed);
        data.markChanged();
        variables.syncPlayerVariables(player);
        HumanoidCustomizationService.close(player);
        syncAll(player);
        SessionState updated = session.withStage(CharacterFlowSnapshotPayload.Stage.COMPLETE);
        SESSIONS.put(player.getUUID(), updated);
        sendSnapshot(player, updated, "CHARACTER CREATION COMPLETE.");
        close(player);
        // Story hooks and the creation reward run after the action has committed.
        respond(player, () -> {
            AcademyService.onCharacterReady(player, true);
            StoryArcs.onCharacterReady(player, true);
            HollowMissions.onCharacterReady(player);
            CreationReward.onCreationFinished(player);
        });
    }

    /**
     * Returns to the slot list from the race or tutorial-choice stage. The slot is stored at that
     * stage, so selecting it again resumes where the player left.
     */
    private static void backToSlots(ServerPlayer player, SessionState session, CharacterFlowActionPayload payload) {
        boolean choosing = session.stage == CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE;
        if (((session.stage != CharacterFlowSnapshotPayload.Stage.RACE) && !choosing)
            || payload.confirmationToken() != 0L
            || !payload.value().isEmpty() || !isActiveSlot(player, payload.slotIndex())) {
            sendSnapshot(player, session, "CANNOT RETURN TO SLOTS RIGHT NOW.");
            return;
        }

        CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
        CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
        slots.setSlot(payload.slotIndex(), CharacterSlotSnapshot.capture(player, choosing
            ? CharacterSlotSnapshot.CreationStage.TUTORIAL_CHOICE : CharacterSlotSnapshot.CreationStage.RACE));
        data.markChanged();
        SessionState updated = session.withStage(CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR)
            .withoutDeleteConfirmation();
        SESSIONS.put(player.getUUID(), updated);
        sendSnapshot(player, updated, "");
    }

    /**
     * The answer is trimmed and lower-cased, so " YES " counts as yes. Yes moves the player to the
     * tutorial arrival point, begins the tutorial, stores the TUTORIAL stage and closes the flow.
     * No stores the RACE stage and continues to race selection.
     */
    private static void chooseTutorial(ServerPlayer player, SessionState session, CharacterFlowActionPayload payload) {
        if (session.stage != CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE
            || payload.confirmationToken() != 0L || !isActiveSlot(player, payload.slotIndex())) {
            sendSnapshot(player, session, "THE TUTORIAL CHOICE IS NOT AVAILABLE RIGHT NOW.");
            return;
        }
        CharacterFlowEligibility.Reason reason = blockingReason(player, session);
        if (reason != CharacterFlowEligibility.Reason.NONE) {
            sendSnapshot(player, session, reason.message());
            return;
        }
        String answer = payload.value().trim().toLowerCase(Locale.ROOT);
        if (!"yes".equals(answer) && !"no".equals(answer)) {
            sendSnapshot(player, session, "ANSWER YES OR NO.");
            return;
        }
        CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
        CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
        if ("no".equals(answer)) {
            // Record the declined tutorial so the slot resumes at race selection.
            slots.setSlot(payload.slotIndex(), CharacterSlotSnapshot.capture(player,
                CharacterSlotSnapshot.CreationStage.RACE));
            data.markChanged();
            SessionState updated = session.withStage(CharacterFlowSnapshotPayload.Stage.RACE);
            SESSIONS.put(player.getUUID(), updated);
            sendSnapshot(player, updated, "");
            return;
        }
        transfer(player, () -> TutorialIslandService.sendToArrival(player));
        TutorialDirector.begin(player);
        // Record that the slot continues in the tutorial.
        slots.setSlot(payload.slotIndex(), CharacterSlotSnapshot.capture(player,
            CharacterSlotSnapshot.CreationStage.TUTORIAL));
        data.markChanged();
        syncAll(player);
        SessionState updated = session.withStage(CharacterFlowSnapshotPayload.Stage.TUTORIAL);
        SESSIONS.put(player.getUUID(), updated);
        sendSnapshot(player, updated, "");
        close(player);
    }

    /**
     * Moves a character from the tutorial to race selection. It requires no open session or login
     * wait, a writable store, an active slot at TUTORIAL, and matches accepting the live player
     * for the slots. It returns false in every other case.
     */
    public static boolean finishTutorial(ServerPlayer player) {
        if (player == null || player.level().isClientSide() || PENDING_LOGIN.containsKey(player.getUUID())
            || SESSIONS.containsKey(player.getUUID())) {
            return false;
        }
        awaitPeriodicCheckpoint(player);
        CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
        if (data.isReadOnly()) {
            return false;
        }
        CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
        int active = slots.activeSlot();
        CharacterSlotSnapshot current = slots.slot(active);
        if (current == null || current.hasUnsupportedFormat()
            || current.creationStage() != CharacterSlotSnapshot.CreationStage.TUTORIAL
            || !CharacterSlotPersistence.matches(player, slots)) {
            return false;
        }

        CharacterSlotsSavedData.PlayerSlots backup = slots.copy();
        try {
            // Persist the race stage before opening the session; a failed save leaves the
            // slot in the tutorial stage.
            slots.setSlot(active, CharacterSlotSnapshot.capture(player, CharacterSlotSnapshot.CreationStage.RACE));
            CharacterSlotPersistence.commit(player, data);
        } catch (RuntimeException failure) {
            slots.restoreFrom(backup);
            data.markChanged();
            BleachcraftMod.LOGGER.warn("Finishing the tutorial failed for {}",
                player.getGameProfile().name(), failure);
            return false;
        }

        // The new session has no return destination, so race selection counts as mandatory for
        // respawn and dimension handling.
        SessionState session = new SessionState(nextNonce(), 0, 0,
            CharacterFlowSnapshotPayload.Stage.RACE, false, CharacterFlowSnapshotPayload.ReturnDestination.NONE,
            -1, 0L, 0L, 0L);
        SESSIONS.put(player.getUUID(), session);
        sendSnapshot(player, session, "");
        return true;
    }

    /**
     * Replaces the active character with a fresh one in the same slot under a renewed id, then
     * opens a tutorial-choice session. It returns false when a flow is open or queued, storage is
     * read-only, no valid active slot exists, or the fresh body cannot be decoded.
     */
    public static boolean restartCharacter(ServerPlayer player) {
        if (player == null || PENDING_LOGIN.containsKey(player.getUUID()) || SESSIONS.containsKey(player.getUUID())) {
            return false;
        }
        awaitPeriodicCheckpoint(player);
        CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
        if (data.isReadOnly()) {
            return false;
        }
        CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
        int active = slots.activeSlot();
        if (!CharacterSlotsSavedData.validIndex(active) || slots.slot(active) == null) {
            return false;
        }

        CharacterSlotSnapshot fresh = CharacterSlotSnapshot.fresh(player);
        CharacterSlotSnapshot.LoadedCharacter incoming;
        try {
            // A fresh body that cannot be decoded stops the restart before anything changes.
            incoming = fresh.decode(player);
        } catch (RuntimeException invalid) {
            return false;
        }
        TutorialDirector.forget(player);
        if (TutorialIslandService.isOnIsland(player)) {
            transfer(player, () -> TutorialIslandService.sendToMainWorld(player));
        } else {
            // Outside the island, release the player's reserved tutorial slot.
            TutorialSlots.get(player.level().getServer()).release(player.getUUID());
        }

        CharacterSlotsSavedData.PlayerSlots backup = slots.copy();
        settleOutgoingCharacter(player);
        UUID oldCharacter = slots.characterId(active);
        // A copy of all persistent data, restored if the restart fails, because forgetting quest
        // data edits it directly.
        CompoundTag previousPersistent = player.getPersistentData().copy();
        CharacterSlotSnapshot.LoadedCharacter rollback = null;
        try {
            rollback = CharacterSlotSnapshot.capture(player, stageOf(slots.slot(active))).decode(player);
            // The id is renewed before the old id's quest data is forgotten and the fresh body is
            // applied; a failure restores the slot copy, the live body and the persistent data.
            slots.renewCharacterId(active);
            QuestSaveSchema.forget(player.getPersistentData(), oldCharacter);
            applyLoadedCharacter(player, incoming);
            WeaponDrawStateManager.remove(player.getUUID());
            AbilityStateResetService.resetAll(player, true);
            resetCooldowns(player);
            slots.setSlot(active, fresh);
            CharacterSlotPersistence.commit(player, data);
        } catch (RuntimeException failure) {
            slots.restoreFrom(backup);
            data.markChanged();
            // The persistent data goes back before the body, so the restored character reloads
            // its own quest data.
            CompoundTag persistent = player.getPersistentData();
            // The live tag is emptied and refilled rather than replaced, as the player's
            // persistent data is only reachable through getPersistentData. Keys are copied first
            // so removal does not disturb the iteration.
            for (String key : List.copyOf(persistent.keySet())) {
                persistent.remove(key);
            }
            persistent.merge(previousPersistent);
            if (rollback != null) {
                restoreAfterFailure(player, rollback, failure);
            }
            BleachcraftMod.LOGGER.warn("Restarting the character failed for {}",
                player.getGameProfile().name(), failure);
            return false;
        }
        // Mount data for the old id is deleted only after the restart has committed.
        BawaMountService.deleteCharacter(player, oldCharacter);

        syncAll(player);
        SessionState session = new SessionState(nextNonce(), 0, 0,
            CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE, false,
            CharacterFlowSnapshotPayload.ReturnDestination.NONE, -1, 0L, 0L, 0L);
        SESSIONS.put(player.getUUID(), session);
        sendSnapshot(player, session, "");
        return true;
    }

    /**
     * True while a session is open or the login wait is queued.
     */
    public static boolean isOpen(ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID()) || PENDING_LOGIN.containsKey(player.getUUID());
    }

    /** Whether the player's active character is in the tutorial stage. */
    public static boolean inTutorial(ServerPlayer player) {
        CharacterSlotsSavedData.PlayerSlots slots =
            CharacterSlotsSavedData.get(player.level()).get(player.getUUID());
        CharacterSlotSnapshot active = slots == null ? null : slots.slot(slots.activeSlot());
        return active != null && !active.hasUnsupportedFormat()
            && active.creationStage() == CharacterSlotSnapshot.CreationStage.TUTORIAL;
    }

    /**
     * Marks the player as moved by this service for the length of the move; finally clears the
     * mark even when the move throws.
     */
    private static void transfer(ServerPlayer player, Runnable move) {
        INTERNAL_TRANSFERS.add(player.getUUID());
        try {
            move.run();
        } finally {
            INTERNAL_TRANSFERS.remove(player.getUUID());
        }
    }

    /**
     * Key prefixes of runtime persistent data that do not belong to a character. Matching uses
     * startsWith, so an entry such as "bc_hyorin" also clears longer keys that begin with it.
     */
    private static final String[] RUNTIME_KEY_PREFIXES = {
            "bc_senbon_", "bc_hyorin", "bc_sakanade", "bc_noza", "bc_zangetsu", "bc_hozuki_",
            "bc_shinso_", "bc_vollstandig_", "bc_cc_",
            "bc_block_all_moves", "bc_sheath_cd_until", "bc_hard_stun_until", "bc_ability_lock",
            "bc_beast_final_carapace_", "bc_beast_swarm_hunger_", "bc_beast_apex_stare_",
            "bc_beast_apex_maw_", "bc_beast_molt_combat_until",
            "bc_adjuchas_threshold_trial_", "bc_menos_will_trial_", "bc_vasto_evolution_trial_until",
            "bc_statuses", "bc_explode_ammo",
    };

    /**
     * Clears the outgoing character's transient runtime state: story sessions, abilities, a drawn
     * weapon (stored back into the weapon slot), statuses and runtime persistent keys.
     */
    static void settleOutgoingCharacter(ServerPlayer player) {
        StorySessions.characterLeft(player);
        PlacedNpcs.claimLegacy(player);
        WeaponSheatheTransitionService.cancel(player);
        AbilityStateResetService.resetAll(player, true);
        UUID id = player.getUUID();
        // A drawn weapon is sheathed and the live stack passed through sealedForSheathe. A
        // non-empty result is copied into the stored weapon slot, so switching characters does not
        // lose it.
        if (WeaponDrawStateManager.isDrawn(id)) {
            ItemStack live = WeaponDrawStateManager.setSheathed(id);
            live = AwakenServerHandler.sealedForSheathe(player, live);
            if (!live.isEmpty()) {
                BleachInventoryData inventory = BleachInventoryStorage.loadOrCreate(player);
                inventory.setWeaponSlot(live.copy());
                BleachInventoryStorage.save(player, inventory);
            }
            BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
            if (variables != null) {
                variables.WeaponSheathed = true;
            }
        }
        WeaponDrawStateManager.remove(id);
        BleachStatusService.clearAll(player);

        CompoundTag persistent = player.getPersistentData();
        // Keys are copied before removal to avoid changing the tag while iterating it. The inner
        // break stops at the first matching prefix.
        for (String key : List.copyOf(persistent.keySet())) {
            for (String prefix : RUNTIME_KEY_PREFIXES) {
                if (key.startsWith(prefix)) {
                    persistent.remove(key);
                    break;
                }
            }
        }
    }

    /**
     * Makes the target snapshot the live, active character. It returns false with slots and body
     * unchanged when the target cannot be decoded or fails to apply.
     */
    private static boolean activate(ServerPlayer player, CharacterSlotsSavedData data,
                                    CharacterSlotsSavedData.PlayerSlots slots, int targetIndex,
                                    CharacterSlotSnapshot target) {
        int oldActive = slots.activeSlot();
        CharacterSlotSnapshot previousStored = slots.slot(oldActive);
        CharacterSlotSnapshot activationTarget = target;
        if (CharacterSlotSnapshot.isolateRespawns(slots)) {
            data.markChanged();
        }

        CharacterSlotSnapshot.LoadedCharacter incoming;
        try {
            // The target is decoded before the outgoing character is touched, so an invalid slot
            // is rejected without side effects.
            incoming = activationTarget.decode(player);
        } catch (RuntimeException invalidTarget) {
            BleachcraftMod.LOGGER.warn("Rejected invalid character slot {} for {}", targetIndex,
                player.getGameProfile().name(), invalidTarget);
            return false;
        }

        settleOutgoingCharacter(player);
        CharacterSlotSnapshot rollbackSnapshot = CharacterSlotSnapshot.capture(player, stageOf(slots.slot(oldActive)));
        CharacterSlotSnapshot.LoadedCharacter rollback = rollbackSnapshot.decode(player);
        // Reselecting the active slot, while matches accepts the live player, refreshes that slot
        // from the live body instead of loading stored data.
        if (oldActive == targetIndex && CharacterSlotPersistence.matches(player, slots)) {
            // Reselecting the active character refreshes its slot in place.
            WeaponSheatheTransitionService.cancel(player);
            BawaMountService.suspend(player, BawaMountService.Reason.CHARACTER);
            slots.setSlot(targetIndex, rollbackSnapshot);
            data.markChanged();
            AbilityStateResetService.resetAll(player, true);
            resetCooldowns(player);
            REPLACED_CHARACTER.add(player.getUUID());
            WeaponDrawStateManager.remove(player.getUUID());
            syncAll(player);
            BawaMountService.characterChanged(player);
            return true;
        }

        CharacterSlotSnapshot outgoingSnapshot = rollbackSnapshot;
        // The outgoing live body is written to the old slot only when that slot exists and matches
        // accepts the live player. Otherwise stored data for the old slot is left alone.
        if (CharacterSlotsSavedData.validIndex(oldActive) && slots.slot(oldActive) != null
            && CharacterSlotPersistence.matches(player, slots)) {
            slots.setSlot(oldActive, outgoingSnapshot);
            data.markChanged();
        }

        CharacterSlotSnapshot targetStored = slots.slot(targetIndex);
        slots.setSlot(targetIndex, activationTarget);
        slots.setActiveSlot(targetIndex);
        try {
            applyLoadedCharacter(player, incoming);
            WeaponDrawStateManager.remove(player.getUUID());
            AbilityStateResetService.resetAll(player, true);
        } catch (RuntimeException loadFailure) {
            // On a failed load the target slot gets back its old content, or is cleared if it was
            // empty. The active index and old slot are restored too, and the body rolls back.
            if (targetStored == null) {
                slots.clearSlot(targetIndex);
            } else {
                slots.setSlot(targetIndex, targetStored);
            }
            slots.setActiveSlot(oldActive);
            if (CharacterSlotsSavedData.validIndex(oldActive) && slots.slot(oldActive) != null) {
                slots.setSlot(oldActive, previousStored);
            }
            data.markChanged();
            restoreAfterFailure(player, rollback, loadFailure);
            return false;
        }
        REPLACED_CHARACTER.add(player.getUUID());
        resetCooldowns(player);
        data.markChanged();
        BawaMountService.characterChanged(player);
        WeaponDrawStateManager.remove(player.getUUID());
        syncAll(player);
        return true;
    }

    /**
     * A failed rollback is added as a suppressed exception to the original failure, so the final
     * warning logs both.
     */
    private static void restoreAfterFailure(ServerPlayer player, CharacterSlotSnapshot.LoadedCharacter rollback,
                                            RuntimeException originalFailure) {
        try {
            applyLoadedCharacter(player, rollback);
            syncAll(player);
        } catch (RuntimeException rollbackFailure) {
            originalFailure.addSuppressed(rollbackFailure);
            BleachcraftMod.LOGGER.error("Character slot rollback failed for {}",
                player.getGameProfile().name(), rollbackFailure);
        }
        BleachcraftMod.LOGGER.warn("Character slot mutation rolled back for {}",
            player.getGameProfile().name(), originalFailure);
    }

    /**
     * Public hook for an immediate save of the active character after travel.
     */
    public static void saveActiveAfterTravel(ServerPlayer player) {
        saveActive(player);
    }

    /** Queues a coalesced checkpoint that the server tick flushes. */
    private static void requestCheckpoint(ServerPlayer player) {
        // No request is queued during the login wait or while an action runs, because those paths
        // save or commit on their own.
        if (player == null || player.level().isClientSide()
            || PENDING_LOGIN.containsKey(player.getUUID())
            || DEFERRED_RESPONSES.containsKey(player.getUUID())) {
            return;
        }
        PENDING_CHECKPOINTS.add(player.getUUID());
    }

    /** Fixed-window per-player rate limit for character actions. */
    static boolean allowAction(Map<UUID, int[]> windows, UUID playerId, int tick) {
        // Example: a new window starts at tick 100 with count 0. Actions at ticks 100 to 119 count
        // 1 to 8 and are allowed, the 9th returns false, and tick 120 starts a new window. A
        // negative gap also resets, for example after the server tick count restarts.
        int[] window = windows.computeIfAbsent(playerId, ignored -> new int[]{tick, 0});
        int since = tick - window[0];
        if (since < 0 || since >= ACTION_WINDOW_TICKS) {
            window[0] = tick;
            window[1] = 0;
        }
        return ++window[1] <= ACTION_LIMIT;
    }

    /** Staggers periodic checkpoints across the 600-tick period; floorMod keeps the phase non-negative. */
    static int checkpointPhase(UUID playerId) {
        // Example: a hash code of -5 gives phase 595, so the player's periodic save runs when
        // (tick + 595) mod 600 is 0, at ticks 5, 605 and so on.
        return Math.floorMod(playerId.hashCode(), 600);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        // Polled even with no players online, so finished async writes are published on the server thread.
        pollPeriodicCheckpoints(event.getServer());
        int tick = event.getServer().getTickCount();
        int since = tick - lastCheckpointFlushTick;
        // A requested flush runs only when requests are pending and at least 20 ticks have passed
        // since the last flush.
        boolean requested = !PENDING_CHECKPOINTS.isEmpty()
            && (since < 0 || since >= CHECKPOINT_COALESCE_TICKS);
        List<ServerPlayer> players = null;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            boolean periodic = Math.floorMod(tick + checkpointPhase(id), 600) == 0;
            if (periodic || (requested && PENDING_CHECKPOINTS.contains(id))) {
                // Disconnected players, players waiting to log in and players inside an action are
                // skipped on this tick.
                if (player.hasDisconnected() || PENDING_LOGIN.containsKey(id)
                    || DEFERRED_RESPONSES.containsKey(id)) {
                    continue;
                }
                // With the async option, a periodic save that no request asked for goes to the
                // background writer. Requested saves are always written here on the server thread.
                if (ASYNC_PERIODIC_CHECKPOINTS && periodic
                    && !PENDING_CHECKPOINTS.contains(id)) {
                    queuePeriodicCheckpoint(player);
                    continue;
                }
                if (players == null) {
                    players = new ArrayList<>();
                }
                players.add(player);
            }
        }
        // A requested flush clears every pending id and restarts the window. Otherwise periodic
        // saves remove only their own ids, since those saves cover the requests.
        if (requested) {
            PENDING_CHECKPOINTS.clear();
            lastCheckpointFlushTick = tick;
        } else if (players != null) {
            for (ServerPlayer player : players) {
                PENDING_CHECKPOINTS.remove(player.getUUID());
            }
        }
        if (players != null) {
            saveActivePeriodic(players);
        }
    }

    /**
     * Captures the active slot of each player and commits them in one batch, restoring the slots
     * of any player whose commit failed.
     */
    private static void saveActivePeriodic(List<ServerPlayer> players) {
        // One storage instance, loaded through the first player's level, serves the whole batch.
        CharacterSlotsSavedData data;
        try {
            data = CharacterSlotsSavedData.get(players.getFirst().level());
        } catch (RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Failed loading character slots for the periodic checkpoint", exception);
            return;
        }
        if (data.isReadOnly()) {
            return;
        }

        Map<ServerPlayer, CharacterSlotsSavedData.PlayerSlots> backups = new LinkedHashMap<>();
        for (ServerPlayer player : players) {
            CharacterSlotsSavedData.PlayerSlots slots = null;
            CharacterSlotsSavedData.PlayerSlots backup = null;
            try {
                // A blocked async checkpoint throws here; that player is logged and left out of
                // the batch.
                awaitPeriodicCheckpoint(player);
                slots = data.getOrCreate(player.getUUID());
                int active = slots.activeSlot();
                CharacterSlotSnapshot current = slots.slot(active);
                if (current == null || current.hasUnsupportedFormat()
                    || !CharacterSlotPersistence.matches(player, slots)) {
                    continue;
                }
                backup = slots.copy();
                slots.setSlot(active, CharacterSlotSnapshot.capture(player, current.creationStage()));
                backups.put(player, backup);
            } catch (RuntimeException exception) {
                if (slots != null && backup != null) {
                    slots.restoreFrom(backup);
                    data.markChanged();
                }
                BleachcraftMod.LOGGER.warn("Failed saving active character slot for {}",
                    player.getGameProfile().name(), exception);
            }
        }
        if (backups.isEmpty()) {
            return;
        }

        // commitAll returns the players whose commit failed. If it throws instead, every player in
        // the batch counts as failed.
        Map<ServerPlayer, RuntimeException> failed;
        try {
            failed = CharacterSlotPersistence.commitAll(data, backups.keySet());
        } catch (RuntimeException failure) {
            failed = new LinkedHashMap<>();
            for (ServerPlayer player : backups.keySet()) {
                failed.put(player, failure);
            }
        }
        if (failed.isEmpty()) {
            return;
        }
        // Only failed players get their pre-capture slots back; successful ones keep the new
        // snapshot.
        for (Map.Entry<ServerPlayer, RuntimeException> entry : failed.entrySet()) {
            data.getOrCreate(entry.getKey().getUUID()).restoreFrom(backups.get(entry.getKey()));
            BleachcraftMod.LOGGER.warn("Failed saving active character slot for {}",
                entry.getKey().getGameProfile().name(), entry.getValue());
        }
        data.markChanged();
    }

    /**
     * Saves the active character right away and drops any queued coalesced request, since this
     * save covers it. Commit failures restore the slots and are logged, not thrown to the caller.
     */
    private static void saveActive(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) {
            return;
        }
        awaitPeriodicCheckpoint(player);
        PENDING_CHECKPOINTS.remove(player.getUUID());
        if (PENDING_LOGIN.containsKey(player.getUUID()) || DEFERRED_RESPONSES.containsKey(player.getUUID())) {
            return;
        }
        try {
            CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
            if (data.isReadOnly()) {
                return;
            }
            CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
            int active = slots.activeSlot();
            CharacterSlotSnapshot current = slots.slot(active);
            if (current == null || current.hasUnsupportedFormat() || !CharacterSlotPersistence.matches(player, slots)) {
                return;
            }
            CharacterSlotsSavedData.PlayerSlots backup = slots.copy();
            try {
                slots.setSlot(active, CharacterSlotSnapshot.capture(player, current.creationStage()));
                CharacterSlotPersistence.commit(player, data);
            } catch (RuntimeException failure) {
                slots.restoreFrom(backup);
                data.markChanged();
                throw failure;
            }
        } catch (RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Failed saving active character slot for {}",
                player.getGameProfile().name(), exception);
        }
    }

    /**
     * Customization changes only queue a coalesced checkpoint rather than saving at once.
     */
    public static void onCustomizationMutation(ServerPlayer player) {
        requestCheckpoint(player);
    }

    /**
     * During an action the sync is queued until commit and true is returned, meaning queued rather
     * than sent.
     */
    private static boolean syncAll(ServerPlayer player) {
        if (DEFERRED_RESPONSES.containsKey(player.getUUID())) {
            respond(player, () -> syncAll(player, 0));
            return true;
        }
        return syncAll(player, 0);
    }

    private static void resetCooldowns(ServerPlayer player) {
        BattleHotbarCooldownService.clear(player.getUUID(), null);
    }

    /**
     * Sends cooldowns, player state and the inventory snapshot to the client. Failures schedule a
     * retry. Example: the first failure schedules attempt 1. If attempts 1, 2 and 3 also fail, the
     * next number would be 4, which exceeds MAX_SYNC_RETRIES, so it gives up after four tries in
     * all.
     */
    private static boolean syncAll(ServerPlayer player, int completedRetries) {
        try {
            BattleHotbarCooldownService.syncTo(player);
            BleachNetwork.sendPrivatePlayerStateToSelf(player);
            BleachNetwork.sendPublicPlayerStateToTrackingAndSelf(player);
            BleachNetwork.sendBleachInventorySnapshotTo(
                player, BleachInventoryStorage.loadOrCreate(player).toNbt(player.registryAccess()), "", false);
            PENDING_SYNC.remove(player.getUUID());
            return true;
        } catch (RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Failed synchronizing restored character state for {}",
                player.getGameProfile().name(), exception);
            int nextRetry = completedRetries + 1;
            if (nextRetry <= MAX_SYNC_RETRIES) {
                PENDING_SYNC.put(player.getUUID(), new SyncRetry(SYNC_RETRY_DELAY_TICKS, nextRetry));
            } else {
                PENDING_SYNC.remove(player.getUUID());
                BleachcraftMod.LOGGER.error("Character state synchronization exhausted {} retries for {}",
                    MAX_SYNC_RETRIES, player.getGameProfile().name());
            }
            return false;
        }
    }

    /**
     * Counts down one tick per call. Scheduled with 5, the value falls 4, 3, 2, 1 over four ticks
     * and the sync runs on the fifth.
     */
    private static void retryPendingSync(ServerPlayer player) {
        SyncRetry retry = PENDING_SYNC.get(player.getUUID());
        if (retry == null) {
            return;
        }
        if (retry.ticksRemaining > 1) {
            PENDING_SYNC.put(player.getUUID(), retry.withTicksRemaining(retry.ticksRemaining - 1));
            return;
        }
        PENDING_SYNC.remove(player.getUUID());
        syncAll(player, retry.attempt);
    }

    private static void applyLoadedCharacter(ServerPlayer player, CharacterSlotSnapshot.LoadedCharacter loaded) {
        // Cancel sheathing and dismount first; any move made while applying counts as internal.
        WeaponSheatheTransitionService.cancel(player);
        BawaMountService.suspend(player, BawaMountService.Reason.CHARACTER);
        INTERNAL_TRANSFERS.add(player.getUUID());
        try {
            loaded.apply(player);
        } finally {
            INTERNAL_TRANSFERS.remove(player.getUUID());
        }
        // Quest and progression state reload after the new body is applied.
        QuestService.onCharacterChanged(player);
        RaceProgression.onCharacterChanged(player);
    }

    /**
     * Reconciliation entry: applies the loaded body, clears hotbar cooldowns and syncs the client.
     */
    static void applyReconciledCharacter(ServerPlayer player, CharacterSlotSnapshot.LoadedCharacter loaded) {
        applyLoadedCharacter(player, loaded);
        resetCooldowns(player);
        syncAll(player);
    }

    /**
     * Only the supplied session's nonce is used. Stage, flags and delete fields come from the
     * stored session, whose revision goes up by one for each snapshot.
     */
    private static void sendSnapshot(ServerPlayer player, SessionState supplied, String status) {
        if (player == null || supplied == null) {
            return;
        }
        // Revisions continue from the stored session; snapshots for a replaced session are dropped.
        SessionState current = SESSIONS.get(player.getUUID());
        if (current == null || current.nonce != supplied.nonce) {
            return;
        }
        SessionState revised = current.withRevision(current.revision + 1);
        SESSIONS.put(player.getUUID(), revised);
        CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData
            .get(player.level()).getOrCreate(player.getUUID());
        // Every index up to the slot capacity gets a summary, with an empty summary for null
        // slots, so the client sees locked and empty slots in place.
        List<CharacterFlowSnapshotPayload.SlotSummary> summaries = new ArrayList<>(slots.capacity());
        for (int index = 0; index < slots.capacity(); index++) {
            CharacterSlotSnapshot slot = slots.slot(index);
            summaries.add(slot == null
                ? CharacterFlowSnapshotPayload.SlotSummary.empty(index)
                : slot.summary(index));
        }
        CharacterFlowSnapshotPayload payload = new CharacterFlowSnapshotPayload(revised.nonce, revised.revision,
            revised.stage, slots.activeSlot(), revised.firstJoin, revised.returnDestination,
            revised.pendingDeleteSlot,
            revised.deleteConfirmationToken, status, summaries);
        respond(player, () -> BleachNetwork.sendCharacterFlowSnapshot(player, payload));
    }

    /**
     * Create and select take a valid slot index with no value and no confirmation token.
     */
    private static boolean plainSlotAction(CharacterFlowActionPayload payload) {
        return CharacterSlotsSavedData.validIndex(payload.slotIndex()) && payload.value().isEmpty()
            && payload.confirmationToken() == 0L;
    }

    /**
     * Passes whether the session has no return destination, so mandatory and optional flows can be
     * judged differently.
     */
    private static CharacterFlowEligibility.Reason blockingReason(ServerPlayer player, SessionState session) {
        return eligibility(player)
            .blockingReason(session.returnDestination == CharacterFlowSnapshotPayload.ReturnDestination.NONE);
    }

    /**
     * Eligibility is built from the live player: alive, spectating, sleeping, another container
     * open, combat ticks above zero, a major mode or Vizard active, and a busy story session.
     * Missing variables count as not in combat and not Vizard.
     */
    private static CharacterFlowEligibility eligibility(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        return new CharacterFlowEligibility(player.isAlive(),
            player.isSpectator(),
            player.isSleeping(),
            player.containerMenu != player.inventoryMenu,
            variables != null && variables.CombatTicks > 0.0,
            TransformationModeService.isMajorModeActiveOrTransforming(player)
                || (variables != null && variables.VizardActive),
            StorySessions.busy(player));
    }

    private static boolean isHollowBody(ServerPlayer player) {
        return HollowForms.appearanceLocked(player);
    }

    /**
     * True only when the supplied index is valid, is the active slot and holds a snapshot.
     */
    private static boolean isActiveSlot(ServerPlayer player, int suppliedSlot) {
        if (player == null || !CharacterSlotsSavedData.validIndex(suppliedSlot)) {
            return false;
        }
        CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level())
            .getOrCreate(player.getUUID());
        return slots.activeSlot() == suppliedSlot && slots.slot(suppliedSlot) != null;
    }

    private static CharacterSlotSnapshot.CreationStage stageOf(CharacterSlotSnapshot snapshot) {
        // A missing snapshot is treated as being at the race stage.
        return snapshot == null ? CharacterSlotSnapshot.CreationStage.RACE : snapshot.creationStage();
    }

    static CharacterFlowSnapshotPayload.Stage toProtocolStage(CharacterSlotSnapshot.CreationStage stage) {
        if (stage == null) {
            return CharacterFlowSnapshotPayload.Stage.RACE;
        }
        return switch (stage) {
            // Slots saved at the NAME stage resume at race selection.
            case NAME, RACE -> CharacterFlowSnapshotPayload.Stage.RACE;
            case TUTORIAL_CHOICE -> CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE;
            case TUTORIAL -> CharacterFlowSnapshotPayload.Stage.TUTORIAL;
            case CUSTOMIZATION -> CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION;
            case COMPLETE -> CharacterFlowSnapshotPayload.Stage.COMPLETE;
        };
    }

    /**
     * Characters at COMPLETE or TUTORIAL can be played outside the flow.
     */
    static boolean playable(CharacterSlotSnapshot.CreationStage stage) {
        return stage == CharacterSlotSnapshot.CreationStage.COMPLETE
            || stage == CharacterSlotSnapshot.CreationStage.TUTORIAL;
    }

    /**
     * An unfinished session is mandatory on first join, when opened without a return destination,
     * or once past the slot selector. Example: an optional selector from the pause menu, still at
     * SLOT_SELECTOR, is not mandatory.
     */
    private static boolean isMandatoryIncomplete(SessionState session) {
        return session != null && session.stage != CharacterFlowSnapshotPayload.Stage.COMPLETE
            && session.stage != CharacterFlowSnapshotPayload.Stage.TUTORIAL
            && ( session.firstJoin
            || session.returnDestination == CharacterFlowSnapshotPayload.ReturnDestination.NONE
            || session.stage != CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR );
    }

    private static boolean activeCharacterPlayable(ServerPlayer player) {
        CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level())
            .getOrCreate(player.getUUID());
        CharacterSlotSnapshot active = slots.slot(slots.activeSlot());
        return active != null && !active.hasUnsupportedFormat() && playable(active.creationStage());
    }

    /** True when the player has slots but the active one is missing, unsupported or not yet playable. */
    private static boolean needsCharacterSelection(ServerPlayer player) {
        // Uses get so a player without a record is not created. Players with no slots return
        // false; their first character comes from the login path.
        CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level())
            .get(player.getUUID());
        if (slots == null || !slots.hasAnySlot()) {
            return false;
        }
        CharacterSlotSnapshot active = slots.slot(slots.activeSlot());
        return active == null || active.hasUnsupportedFormat() || !playable(active.creationStage());
    }

    /** Finishes the player's pending async checkpoint, if any; throws when the player is blocked. */
    public static void awaitPeriodicCheckpoint(ServerPlayer player) {
        if (player == null) {
            return;
        }
        requirePeriodicServer(player.level().getServer());
        if (periodicWriter != null) {
            // A finished result for this player is published first, so a failed publish blocks the
            // player at once.
            AsyncCheckpointWriter.Completion completion = periodicWriter.drain(player.getUUID());
            if (completion != null) {
                finishPeriodicCheckpoint(completion);
            }
        }
        RuntimeException blocked = PERIODIC_BLOCKED.get(player.getUUID());
        if (blocked != null) {
            throw blocked;
        }
    }

    /** Throws when the player's periodic checkpoint is blocked or still pending. */
    static void requirePeriodicCheckpointSettled(ServerPlayer player) {
        requirePeriodicServer(player.level().getServer());
        RuntimeException blocked = PERIODIC_BLOCKED.get(player.getUUID());
        if (blocked != null) {
            throw blocked;
        }
        if (periodicWriter != null && periodicWriter.pending(player.getUUID())) {
            throw new IllegalStateException(
                "Character mutation did not settle its periodic checkpoint first");
        }
    }

    /**
     * The writer belongs to one server instance; any other server is refused until onServerStopped
     * clears it.
     */
    private static void requirePeriodicServer(MinecraftServer server) {
        if (periodicServer != null && periodicServer != server) {
            throw new IllegalStateException("A previous server still owns the character checkpoint writer");
        }
    }

    /**
     * Captures the active slot on the server thread and hands the write to the background writer.
     * Each player has at most one pending write. The ticket is stored only when submit accepts the
     * write, and queueing failures are logged only.
     */
    private static void queuePeriodicCheckpoint(ServerPlayer player) {
        if (periodicStopping || PERIODIC_BLOCKED.containsKey(player.getUUID())) {
            return;
        }
        try {
            MinecraftServer server = player.level().getServer();
            requirePeriodicServer(server);
            if (periodicWriter == null) {
                periodicWriter = new AsyncCheckpointWriter();
                periodicServer = server;
            }
            if (periodicWriter.pending(player.getUUID())) {
                // Keep the single pending request instead of capturing another snapshot.
                return;
            }
            CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
            if (data.isReadOnly()) {
                return;
            }
            CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
            CharacterSlotSnapshot current = slots.slot(slots.activeSlot());
            if (current == null || current.hasUnsupportedFormat()
                || !CharacterSlotPersistence.matches(player, slots)) {
                return;
            }
            AsyncPeriodicCheckpoint checkpoint = new AsyncPeriodicCheckpoint(
                CharacterSlotPersistence.playerDir(server), player.getUUID(), slots,
                CharacterSlotSnapshot.capture(player, current.creationStage()));
            // The stamp copy lets publishing detect any other checkpoint taken between submission
            // and completion.
            PeriodicTicket ticket = new PeriodicTicket(player, data, slots,
                player.getPersistentData().getCompoundOrEmpty("bc_character_checkpoint").copy(),
                checkpoint);
            if (periodicWriter.submit(player.getUUID(), checkpoint.writer())) {
                PERIODIC_TICKETS.put(player.getUUID(), ticket);
            }
        } catch (RuntimeException failure) {
            BleachcraftMod.LOGGER.warn("Could not queue periodic character checkpoint for {}",
                player.getUUID(), failure);
        }
    }

    private static void pollPeriodicCheckpoints(MinecraftServer server) {
        if (periodicWriter == null) {
            return;
        }
        requirePeriodicServer(server);
        // Keys are copied because finishing a completion removes its ticket from the map.
        for (UUID owner : List.copyOf(PERIODIC_TICKETS.keySet())) {
            AsyncCheckpointWriter.Completion completion = periodicWriter.poll(owner);
            if (completion != null) {
                finishPeriodicCheckpoint(completion);
            }
        }
    }

    private static void finishPeriodicCheckpoint(AsyncCheckpointWriter.Completion completion) {
        PeriodicTicket ticket = PERIODIC_TICKETS.remove(completion.owner());
        // A completion without a ticket blocks the owner, since its result cannot be checked.
        if (ticket == null) {
            PERIODIC_BLOCKED.put(completion.owner(),
                new IllegalStateException("Character checkpoint ticket is missing"));
            return;
        }
        // A failed write is only logged; the stored slots were not changed by it, so the owner is
        // not blocked.
        if (completion.failure() != null) {
            BleachcraftMod.LOGGER.warn("Periodic character checkpoint failed for {}",
                completion.owner(), completion.failure());
            return;
        }
        try {
            requirePeriodicServer(ticket.player().level().getServer());
            ticket.data().requireWritable();
            // Publishing needs the same PlayerSlots object still stored and an unchanged
            // checkpoint stamp. Otherwise another save happened meanwhile and the owner is
            // blocked.
            if (ticket.data().get(completion.owner()) != ticket.slots()
                || !ticket.stamp().equals(ticket.player().getPersistentData()
                    .getCompoundOrEmpty("bc_character_checkpoint"))) {
                throw new IllegalStateException(
                    "Character checkpoint body or storage ownership changed before publication");
            }
            CompoundTag stamp = ticket.checkpoint().publish(ticket.slots());
            ticket.data().markChanged();
            ticket.player().getPersistentData().put("bc_character_checkpoint", stamp);
        } catch (RuntimeException failure) {
            // The owner stays blocked until the server stops.
            PERIODIC_BLOCKED.put(completion.owner(), failure);
            BleachcraftMod.LOGGER.error(
                "Committed periodic checkpoint could not be published; owner {} is blocked",
                completion.owner(), failure);
        }
    }

    /**
     * The stopping flag is set first so no new writes are queued. The writer is then closed and
     * every remaining completion is published.
     */
    private static void stopPeriodicCheckpoints(MinecraftServer server) {
        requirePeriodicServer(server);
        periodicStopping = true;
        if (periodicWriter == null) {
            return;
        }
        periodicWriter.close();
        for (AsyncCheckpointWriter.Completion completion : periodicWriter.drainAll()) {
            finishPeriodicCheckpoint(completion);
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        beforeServerShutdown(event.getServer());
    }

    /** Stops the async checkpoint writer and publishes its remaining results; must run on the server thread. */
    public static void beforeServerShutdown(MinecraftServer server) {
        // The thread check applies only while a writer exists.
        if (periodicWriter != null && Thread.currentThread() != server.getRunningThread()) {
            throw new IllegalStateException("Character checkpoint shutdown must run on the owning server thread");
        }
        stopPeriodicCheckpoints(server);
    }

    /**
     * Also runs the shutdown step, which publishes nothing when already stopped. It then resets
     * every static map and flag for the next server, including the flush tick.
     */
    public static void onServerStopped(ServerStoppedEvent event) {
        beforeServerShutdown(event.getServer());
        periodicWriter = null;
        periodicServer = null;
        periodicStopping = false;
        PERIODIC_TICKETS.clear();
        PERIODIC_BLOCKED.clear();
        SESSIONS.clear();
        HELD.clear();
        PENDING_LOGIN.clear();
        PENDING_SYNC.clear();
        NEXT_OPEN_REQUEST.clear();
        INTERNAL_TRANSFERS.clear();
        DEFERRED_RESPONSES.clear();
        REPLACED_CHARACTER.clear();
        PENDING_CHECKPOINTS.clear();
        ACTION_WINDOWS.clear();
        lastCheckpointFlushTick = -CHECKPOINT_COALESCE_TICKS;
        WeaponDrawStateManager.clearServer();
    }

    /**
     * Returns the canonical name of an enabled race, ignoring case and surrounding spaces, or ""
     * for anything else including null. Example: " QUINCY " gives "Quincy".
     */
    public static String canonicalEnabledRace(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "shinigami" -> "Shinigami";
            case "hollow" -> "Hollow";
            case "quincy" -> "Quincy";
            default -> "";
        };
    }

    public static boolean isValidSequence(long expectedNonce, int lastSequence,
                                          long suppliedNonce, int suppliedSequence) {
        // Example: with the current nonce and last sequence 4, only 5 is accepted; a replayed 4 or
        // a skipped 6 fails. Nonce 0 never matches, and the MAX_VALUE check keeps lastSequence + 1
        // from overflowing.
        return expectedNonce != 0L && expectedNonce == suppliedNonce
            && suppliedSequence > 0 && lastSequence < Integer.MAX_VALUE
            && suppliedSequence == lastSequence + 1;
    }

    public static boolean deletionConfirmationMatches(int expectedSlot, long expectedToken,
                                                      long earliestAt, long expiresAt,
                                                      int suppliedSlot, long suppliedToken,
                                                      long now) {
        // Times are compared by subtraction, the System.nanoTime form that holds across numeric
        // wraparound. A token of 0 never confirms.
        return CharacterSlotsSavedData.validIndex(expectedSlot)
            && expectedSlot == suppliedSlot
            && expectedToken != 0L && expectedToken == suppliedToken
            && now - earliestAt >= 0L && expiresAt - now >= 0L;
    }

    /**
     * Draws random longs until one is non-zero, since 0 means no session for isValidSequence and
     * no token for delete confirmation.
     */
    private static long nextNonce() {
        long nonce;
        do {
            nonce = ThreadLocalRandom.current().nextLong();
        } while (nonce == 0L);
        return nonce;
    }
}
