/*
 * Runs the server side of per-player character slots: picking, creating, deleting, restarting and
 * finishing a character, and checkpointing the live player back into the active slot. A player who
 * logs in is held, which cancels incoming damage and mob targeting, while a tick counter waits
 * until the player is eligible; then the saved slots are reconciled and a selector session opens.
 * Client actions arrive at handle, which checks the session nonce and a strictly increasing
 * sequence, copies the slots and the live character, and sends the action to a per-action method.
 * While an action runs, DEFERRED_RESPONSES holds a list for that player, so respond, sendSnapshot,
 * syncAll and releaseHold queue their work; the list runs only after the slot data has committed,
 * and a failure restores the slots and the live character instead. The static concurrent maps
 * keyed by player UUID are this class's shared state: logout clears a player's entries, and server
 * stop clears all of them.
 */
package net.mcreator.bleachcraft.characterflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CharacterFlowService {
	/**
	 * Upper bound for the per-player wait counter in PENDING_LOGIN; the counter and this bound
	 * both go to CharacterFlowEligibility.canBeginLogin, which decides when the wait is over.
	 */
	private static final int LOGIN_READY_TICKS = 15;
	/**
	 * A delete confirmation token becomes usable this long after it is issued, so the client must
	 * keep holding delete for at least three seconds.
	 */
	private static final long DELETE_MIN_HOLD_NANOS = TimeUnit.SECONDS.toNanos(3);
	/**
	 * A delete confirmation token stops working this long after it is issued, so a confirmation
	 * between three and ten seconds is accepted.
	 */
	private static final long DELETE_CONFIRM_WINDOW_NANOS = TimeUnit.SECONDS.toNanos(10);
	/**
	 * Game ticks between two accepted open requests from one player; at the normal 20 ticks per
	 * second this is one second.
	 */
	private static final long OPEN_REQUEST_COOLDOWN_TICKS = 20L;
	/**
	 * Player ticks to wait before a failed state sync is tried again.
	 */
	private static final int SYNC_RETRY_DELAY_TICKS = 5;
	/**
	 * Number of retries after the first failed sync, so one sync is tried at most four times in
	 * all.
	 */
	private static final int MAX_SYNC_RETRIES = 3;
	/**
	 * The open selector session for each player; an entry means the selector is open, and
	 * sendSnapshot only sends for the session stored here.
	 */
	private static final Map<UUID, SessionState> SESSIONS = new ConcurrentHashMap<>();
	/**
	 * Players queued to be shown the selector, mapped to ticks waited. While an entry exists,
	 * saveActive skips the player and close keeps the hold in place.
	 */
	private static final Map<UUID, Integer> PENDING_LOGIN = new ConcurrentHashMap<>();
	/**
	 * Scheduled sync retries, counted down once per player tick by retryPendingSync.
	 */
	private static final Map<UUID, SyncRetry> PENDING_SYNC = new ConcurrentHashMap<>();
	/**
	 * Game time from which the next open request is accepted; requestOpen sets it and
	 * closeSelector removes it.
	 */
	private static final Map<UUID, Long> NEXT_OPEN_REQUEST = new ConcurrentHashMap<>();
	/**
	 * Players being moved by this class itself; onPlayerChangedDimension ignores them, so a move
	 * made during an action does not save or close the session.
	 */
	private static final Set<UUID> INTERNAL_TRANSFERS = ConcurrentHashMap.newKeySet();
	/**
	 * Present for a player only while handle runs an action. It makes respond queue work, and it
	 * makes saveActive and the periodic checkpoint skip that player, so a half-finished action is
	 * never checkpointed.
	 */
	private static final Map<UUID, List<Runnable>> DEFERRED_RESPONSES = new ConcurrentHashMap<>();
	/**
	 * Marked by activate when the live character was swapped or reloaded; handle then commits even
	 * if the serialized slot data happens to compare equal.
	 */
	private static final Set<UUID> REPLACED_CHARACTER = ConcurrentHashMap.newKeySet();
	/**
	 * Players frozen by the character flow; hold adds to it and sends the hold payload once, and
	 * releaseHold removes it.
	 */
	private static final Set<UUID> HELD = ConcurrentHashMap.newKeySet();

	private CharacterFlowService() {
	}

	/**
	 * A new login starts the wait counter at zero and holds the player until onPlayerTick opens
	 * the selector.
	 */
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			PENDING_LOGIN.put(player.getUUID(), 0);
			hold(player);
		}
	}

	public static boolean isHeld(UUID playerId) {
		return playerId != null && HELD.contains(playerId);
	}

	/**
	 * Sends the hold payload and refreshes the player's chunk tracking only when the player was
	 * not already held, so repeated calls send nothing.
	 */
	private static void hold(ServerPlayer player) {
		if (!HELD.add(player.getUUID()))
			return;
		PacketDistributor.sendToPlayer(player, new CharacterFlowHoldPayload(true));
		player.level().getChunkSource().move(player);
	}

	/**
	 * The release goes through respond, so during an action it only happens after the commit. The
	 * check inside is repeated because a release queued earlier may already have removed the
	 * entry.
	 */
	public static void releaseHold(ServerPlayer player) {
		if (!HELD.contains(player.getUUID()))
			return;
		respond(player, () -> {
			if (!HELD.remove(player.getUUID()))
				return;
			PacketDistributor.sendToPlayer(player, new CharacterFlowHoldPayload(false));
			player.level().getChunkSource().move(player);
		});
	}

	/**
	 * A held player cannot take damage while choosing a character.
	 */
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && isHeld(player.getUUID()))
			event.setCanceled(true);
	}

	/**
	 * Mobs cannot pick a held player as a target.
	 */
	public static void onChangeTarget(LivingChangeTargetEvent event) {
		if (event.getNewAboutToBeSetTarget() instanceof ServerPlayer player && isHeld(player.getUUID()))
			event.setCanceled(true);
	}

	/**
	 * Runs every player tick: first any due sync retry, then the login wait for queued players.
	 * When eligibility allows it, the saved slots are reconciled with the live player, abilities
	 * are reset and the selector opens. The session counts as a first join when the player has no
	 * slot at all.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		retryPendingSync(player);

		Integer waited = PENDING_LOGIN.get(player.getUUID());
		if (waited == null)
			return;
		// The counter is capped: a player who has waited 15 ticks and is still ineligible stays at
		// 15 instead of counting on.
		int next = Math.min(LOGIN_READY_TICKS, waited + 1);
		// A spectator is released from the hold at once, even while still queued.
		if (player.isSpectator())
			releaseHold(player);
		if (!eligibility(player).canBeginLogin(next, LOGIN_READY_TICKS)) {
			PENDING_LOGIN.put(player.getUUID(), next);
			return;
		}

		// If reconcile throws, the queue entry is dropped first so the following ticks do not
		// retry, and the player is disconnected with the failure message.
		try {
			CharacterSlotPersistence.reconcile(player);
		} catch (RuntimeException failure) {
			BleachcraftMod.LOGGER.error("Character recovery blocked for {}", player.getUUID(), failure);
			PENDING_LOGIN.remove(player.getUUID());
			player.connection.disconnect(Component.literal("Character data could not be safely loaded. "
					+ failure.getMessage()));
			return;
		}

		// The queue entry goes before open, so a later close sees no pending login and releases
		// the hold.
		PENDING_LOGIN.remove(player.getUUID());
		AbilityStateResetService.resetAll(player, true);
		CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
		boolean firstJoin = !data.getOrCreate(player.getUUID()).hasAnySlot();
		open(player, firstJoin, CharacterFlowSnapshotPayload.ReturnDestination.NONE);
	}

	/**
	 * Suspends the mount and drops every per-player entry before the final checkpoint. Because
	 * these entries go first, the checkpoint is gated only by the read-only flag, the slot format
	 * and CharacterSlotPersistence.matches; close then finds HELD already cleared, so it sends no
	 * release payload.
	 */
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		BawaMountService.suspend(player, BawaMountService.Reason.LOGOUT);
		HELD.remove(player.getUUID());
		PENDING_LOGIN.remove(player.getUUID());
		PENDING_SYNC.remove(player.getUUID());
		NEXT_OPEN_REQUEST.remove(player.getUUID());
		INTERNAL_TRANSFERS.remove(player.getUUID());
		DEFERRED_RESPONSES.remove(player.getUUID());
		saveActive(player);
		close(player);
		WeaponDrawStateManager.remove(player.getUUID());
	}

	/**
	 * A respawn drops the session without releasing the hold and checkpoints the new body. The
	 * player is queued again when the old session was a mandatory, unfinished one or the active
	 * slot still needs choosing, so the selector reopens after the login wait.
	 */
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		PENDING_SYNC.remove(player.getUUID());
		SessionState previous = SESSIONS.remove(player.getUUID());
		saveActive(player);
		HumanoidCustomizationService.close(player);
		if (isMandatoryIncomplete(previous) || needsCharacterSelection(player))
			PENDING_LOGIN.put(player.getUUID(), 0);
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| INTERNAL_TRANSFERS.contains(player.getUUID()))
			return;
		// Outside travel saves first; only an open session is possibly requeued and closed. It is
		// requeued first, so close keeps the hold.
		saveActive(player);
		SessionState previous = SESSIONS.get(player.getUUID());
		if (previous == null)
			return;
		if (isMandatoryIncomplete(previous) || needsCharacterSelection(player))
			PENDING_LOGIN.put(player.getUUID(), 0);
		close(player);
	}

	/**
	 * Decides whether the normal inventory may open, closing the session when it can. Queued
	 * players are refused. With no session, a player whose active slot needs choosing is queued
	 * and refused. An optional selector, meaning one opened from the inventory or pause menu by a
	 * returning player whose active character is playable, may be left this way; any other
	 * unfinished stage is refused with a snapshot.
	 */
	public static boolean prepareInventoryOpen(ServerPlayer player) {
		if (player == null || player.level().isClientSide() || PENDING_LOGIN.containsKey(player.getUUID()))
			return false;
		SessionState session = SESSIONS.get(player.getUUID());
		if (session == null) {
			if (needsCharacterSelection(player)) {
				PENDING_LOGIN.put(player.getUUID(), 0);
				return false;
			}
			return true;
		}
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
	 * Checkpoints the current character, then opens a selector that returns to the inventory; the
	 * result is the new session nonce, or 0 on the client side.
	 */
	public static long openFromInventory(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return 0L;
		saveActive(player);
		return open(player, false, CharacterFlowSnapshotPayload.ReturnDestination.INVENTORY);
	}

	public static void requestOpenFromInventory(ServerPlayer player) {
		requestOpen(player, CharacterFlowSnapshotPayload.ReturnDestination.INVENTORY);
	}

	public static void requestOpenFromPauseMenu(ServerPlayer player) {
		requestOpen(player, CharacterFlowSnapshotPayload.ReturnDestination.PAUSE_MENU);
	}

	/**
	 * Rate-limited entry for opening the selector. The cooldown is stamped before any other check,
	 * so refused requests also use it up: a request at game time 100 sets the next allowed time to
	 * 120, and one at 110 is dropped silently. Queued players only get the blocking reason. A
	 * session already in the selector or tutorial choice is resent with the same nonce, one in
	 * race or customization is refused, and otherwise an eligible player gets a fresh session
	 * after a checkpoint.
	 */
	private static void requestOpen(ServerPlayer player,
			CharacterFlowSnapshotPayload.ReturnDestination destination) {
		if (player == null || player.level().isClientSide())
			return;
		long now = player.level().getGameTime();
		long nextAllowed = NEXT_OPEN_REQUEST.getOrDefault(player.getUUID(), 0L);
		if (now < nextAllowed)
			return;
		NEXT_OPEN_REQUEST.put(player.getUUID(), now + OPEN_REQUEST_COOLDOWN_TICKS);

		if (PENDING_LOGIN.containsKey(player.getUUID())) {
			CharacterFlowEligibility.Reason reason = eligibility(player).blockingReason();
			if (reason != CharacterFlowEligibility.Reason.NONE)
				player.sendSystemMessage(Component.literal(reason.message()));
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

		CharacterFlowEligibility.Reason reason = eligibility(player).blockingReason();
		if (reason != CharacterFlowEligibility.Reason.NONE) {
			if (active != null)
				sendSnapshot(player, active, reason.message());
			else
				player.sendSystemMessage(Component.literal(reason.message()));
			return;
		}
		PENDING_LOGIN.remove(player.getUUID());
		saveActive(player);
		open(player, false, destination);
	}

	/**
	 * Starts a selector session that replaces any earlier one. The new random nonce makes
	 * isValidSequence reject actions still carrying the old nonce, and makes sendSnapshot drop
	 * snapshots of the old session. The sequence starts at 0, so the first action must carry 1;
	 * the first snapshot sent carries revision 1. A pending delete slot of -1 with zero tokens
	 * means no delete is pending.
	 */
	public static long open(ServerPlayer player, boolean firstJoin,
			CharacterFlowSnapshotPayload.ReturnDestination destination) {
		if (player == null || player.level().isClientSide())
			return 0L;
		long nonce = nextNonce();
		SessionState session = new SessionState(nonce, 0, 0,
				CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR, firstJoin,
				destination == null ? CharacterFlowSnapshotPayload.ReturnDestination.NONE : destination, -1, 0L,
				0L, 0L);
		SESSIONS.put(player.getUUID(), session);
		sendSnapshot(player, session, "");
		return nonce;
	}

	/**
	 * Ends the session and the customization screen. A queued player keeps the hold, so requeuing
	 * before close keeps them frozen.
	 */
	public static void close(ServerPlayer player) {
		if (player == null)
			return;
		SESSIONS.remove(player.getUUID());
		HumanoidCustomizationService.close(player);
		if (!PENDING_LOGIN.containsKey(player.getUUID()))
			releaseHold(player);
	}

	/**
	 * Runs one client action as a transaction.
	 */
	public static void handle(ServerPlayer player, CharacterFlowActionPayload payload) {
		if (player == null || payload == null || player.level().isClientSide())
			return;
		SessionState session = SESSIONS.get(player.getUUID());
		// A missing session, a wrong nonce or an out-of-order sequence number drops the action
		// without any reply.
		if (session == null || !isValidSequence(session.nonce, session.lastSequence, payload.sessionNonce(),
				payload.actionSequence()))
			return;
		// The sequence number is stored before the action runs, so even a failed action uses it
		// up. Any action other than DELETE clears a pending delete confirmation.
		session = session.withLastSequence(payload.actionSequence())
				.withoutDeleteConfirmationUnless(payload.action() == CharacterFlowActionPayload.Action.DELETE);
		SESSIONS.put(player.getUUID(), session);

		if (payload.action() == null) {
			sendSnapshot(player, session, "UNKNOWN CHARACTER ACTION.");
			return;
		}
		CharacterSlotsSavedData.PlayerSlots slots = null;
		CharacterSlotsSavedData.PlayerSlots backup = null;
		CharacterSlotSnapshot.LoadedCharacter rollback = null;
		// A copy of the checkpoint tag is kept so it can be put back if the action fails.
		CompoundTag previousStamp = player.getPersistentData()
				.getCompoundOrEmpty("bc_character_checkpoint").copy();
		List<Runnable> responses = new ArrayList<>();
		boolean committed = false;
		try {
			// If these first calls throw, slots is still null and the catch skips the slot
			// restore, because nothing has been changed yet.
			CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
			data.requireWritable();
			slots = data.getOrCreate(player.getUUID());
			// Three restore points: a copy of the player's slots, the full serialized slot data
			// for change detection, and the live character decoded from a capture at the active
			// slot's stage (RACE when that slot is empty).
			backup = slots.copy();
			CompoundTag before = data.toTag();
			rollback = CharacterSlotSnapshot.capture(player, stageOf(slots.slot(slots.activeSlot()))).decode(player);
			// From here on, respond queues work instead of running it, so snapshots, syncs and
			// hold releases wait for the commit.
			DEFERRED_RESPONSES.put(player.getUUID(), responses);
			switch (payload.action()) {
				case CREATE -> create(player, session, payload);
				case SELECT -> select(player, session, payload);
				case DELETE -> delete(player, session, payload);
				case SUBMIT_NAME -> sendSnapshot(player, session,
						"NAME SUBMISSION IS NOT AVAILABLE RIGHT NOW.");
				case SELECT_RACE -> selectRace(player, session, payload);
				case FINISH_CREATION -> finishCreation(player, session, payload);
				case BACK_TO_SLOTS -> backToSlots(player, session, payload);
				case CLOSE_SELECTOR -> closeSelector(player, session, payload);
				case CHOOSE_TUTORIAL -> chooseTutorial(player, session, payload);
			}
			// Commits only when the slot data changed or activate swapped the live character. The
			// active slot is recaptured from the live player first, so the committed slot matches
			// what the player now holds; a slot in an unsupported format is left as stored.
			if (!before.equals(data.toTag()) || REPLACED_CHARACTER.contains(player.getUUID())) {
				CharacterSlotSnapshot active = slots.slot(slots.activeSlot());
				if (active != null && !active.hasUnsupportedFormat())
					slots.setSlot(slots.activeSlot(),
							CharacterSlotSnapshot.capture(player, active.creationStage()));
				CharacterSlotPersistence.commit(player, data);
			}
			committed = true;
		} catch (RuntimeException exception) {
			DEFERRED_RESPONSES.remove(player.getUUID());
			if (slots != null && backup != null) {
				slots.restoreFrom(backup);
				CharacterSlotsSavedData.get(player.level()).markChanged();
				player.getPersistentData().put("bc_character_checkpoint",
						previousStamp);
				if (rollback != null)
					restoreAfterFailure(player, rollback, exception);
			}
			SESSIONS.put(player.getUUID(), session);
			BleachcraftMod.LOGGER.warn("Character-flow action {} failed for {}",
					payload.action(), player.getGameProfile().name(), exception);
			sendSnapshot(player, session, "CHARACTER ACTION FAILED: " + exception.getMessage());
			// If the player was in customization, the customization screen is opened again so the
			// player can carry on after the error.
			if (session.stage == CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION)
				HumanoidCustomizationService.open(player, true,
						OpenHumanoidCustomizationPayload.ReturnDestination.CHARACTER_FLOW);
		} finally {
			// The deferred list and the replaced flag are always cleared; the local responses list
			// still holds any queued work.
			DEFERRED_RESPONSES.remove(player.getUUID());
			REPLACED_CHARACTER.remove(player.getUUID());
		}
		// Queued responses run in the order they were queued, and only after a successful commit.
		if (committed) {
			for (Runnable response : responses)
				response.run();
		}
	}

	/**
	 * Runs the response now when no action is in progress, or queues it behind the running action.
	 */
	private static void respond(ServerPlayer player, Runnable response) {
		List<Runnable> pending = DEFERRED_RESPONSES.get(player.getUUID());
		if (pending == null)
			response.run();
		else
			pending.add(response);
	}

	/**
	 * Only an optional selector opened from the pause menu by a returning player with a playable
	 * character can be dismissed. It is first marked COMPLETE and snapshotted, so the client gets
	 * a completion snapshot before the session closes; the open cooldown is then cleared so the
	 * menu can reopen at once.
	 */
	private static void closeSelector(ServerPlayer player, SessionState session,
			CharacterFlowActionPayload payload) {
		if (session.stage == CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR && !session.firstJoin
				&& session.returnDestination == CharacterFlowSnapshotPayload.ReturnDestination.PAUSE_MENU
				&& activeCharacterPlayable(player) && payload.confirmationToken() == 0L
				&& payload.value().isEmpty()) {
			SessionState completed = session.withStage(CharacterFlowSnapshotPayload.Stage.COMPLETE);
			SESSIONS.put(player.getUUID(), completed);
			sendSnapshot(player, completed, "");
			close(player);
			NEXT_OPEN_REQUEST.remove(player.getUUID());
			return;
		}
		sendSnapshot(player, session, "CHOOSE A CHARACTER FIRST.");
	}

	/**
	 * Needs the selector stage, a valid slot index with no value or token, an eligible player, an
	 * unlocked slot and an empty slot. A fresh character is activated in that slot, and the flow
	 * moves to the tutorial question.
	 */
	private static void create(ServerPlayer player, SessionState session,
			CharacterFlowActionPayload payload) {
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
	 * Loads an occupied slot and resumes its stored creation stage; for example, a slot saved at
	 * NAME comes back at the RACE step. A slot in customization reopens that screen. A COMPLETE or
	 * TUTORIAL slot closes the selector, and a COMPLETE one also tells the story systems, with
	 * false for not newly created, that the character is ready.
	 */
	private static void select(ServerPlayer player, SessionState session,
			CharacterFlowActionPayload payload) {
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
		if (updated.stage == CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION)
			respond(player, () -> HumanoidCustomizationService.open(player, true,
					OpenHumanoidCustomizationPayload.ReturnDestination.CHARACTER_FLOW));
		else if (updated.stage == CharacterFlowSnapshotPayload.Stage.COMPLETE
				|| updated.stage == CharacterFlowSnapshotPayload.Stage.TUTORIAL) {
			close(player);
			if (updated.stage == CharacterFlowSnapshotPayload.Stage.COMPLETE)
				respond(player, () -> {
					AcademyService.onCharacterReady(player, false);
					StoryArcs.onCharacterReady(player, false);
					HollowMissions.onCharacterReady(player);
					InnerWorldVisits.returnIfStranded(player);
				});
		}
	}

	/**
	 * Two-step delete. A request with token 0 issues a token tied to the slot. A confirmation
	 * issued at time t fails at t+2s or t+11s and clears the pending state; at t+5s it deletes.
	 * Empty slots and unsupported-format slots are never deleted.
	 */
	private static void delete(ServerPlayer player, SessionState session,
			CharacterFlowActionPayload payload) {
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
			sendSnapshot(player, session.withoutDeleteConfirmation(), "THAT SLOT IS ALREADY EMPTY.");
			return;
		}
		if (target.hasUnsupportedFormat()) {
			sendSnapshot(player, session,
					"THIS CHARACTER USES AN UNSUPPORTED FORMAT AND HAS BEEN PRESERVED.");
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
		// Deleting the active slot also resets the live player to a blank character. The blank
		// state is decoded before the outgoing character is settled, and the rollback is captured
		// after settling, so a failed reset restores the settled character and the slot copy.
		if (slots.activeSlot() == payload.slotIndex()) {
			CharacterSlotSnapshot.LoadedCharacter blank = CharacterSlotSnapshot.blankLiveState(player)
					.decode(player);
			settleOutgoingCharacter(player);
			CharacterSlotSnapshot rollbackSnapshot =
					CharacterSlotSnapshot.capture(player, target.creationStage());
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
		// Clears the slot in both cases, forgets the deleted character's quest data and queues the
		// mount removal. firstJoin is set again when no slot remains, so the selector becomes
		// mandatory.
		slots.clearSlot(payload.slotIndex());
		QuestSaveSchema.forget(player.getPersistentData(), deletedCharacter);
		respond(player, () -> BawaMountService.deleteCharacter(player, deletedCharacter));
		data.markChanged();
		syncAll(player);
		SessionState updated = cleared.withFirstJoin(!slots.hasAnySlot());
		SESSIONS.put(player.getUUID(), updated);
		sendSnapshot(player, updated, "CHARACTER DELETED.");
	}

	/**
	 * Only in the RACE stage, on the active slot, with no token and an eligible player. The race
	 * name is normalized, and the reply tells a known but disabled race apart from an unknown
	 * name.
	 */
	private static void selectRace(ServerPlayer player, SessionState session,
			CharacterFlowActionPayload payload) {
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
		// The backup is captured at RACE stage, so a failed setup leaves the slot asking for a
		// race again.
		CharacterSlotSnapshot backupSnapshot =
				CharacterSlotSnapshot.capture(player, CharacterSlotSnapshot.CreationStage.RACE);
		CharacterSlotSnapshot.LoadedCharacter rollback = backupSnapshot.decode(player);
		// Applies the race identity in order: clear powers and cooldowns, set the race and its
		// default rank, reset the level for Shinigami, set the hollow form for Hollow, force the
		// weapon sheathed, sync variables, then grant the starter loadout. A loadout message
		// counts as failure and is thrown so the catch rolls everything back. Clan reroll and
		// health from Rei come last, and the slot moves to CUSTOMIZATION.
		try {
			AbilityStateResetService.prepareForPowerIdentityChange(player);
			resetCooldowns(player);
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			RaceHungerService.setRace(player, race);
			variables.Rank = RankData.getDefaultRank(race);
			if ("Shinigami".equalsIgnoreCase(race))
				variables.Level = 0.0;
			boolean hollow = "Hollow".equalsIgnoreCase(race);
			if (hollow) {
				variables.Rank = RankData.getDefaultRank("Hollow");
				AppearanceVariables appearance = AppearanceVariables.get(player);
				appearance.HollowFormType = "fishbone";
				appearance.syncAppearance(player);
			}
			WeaponSheatheTransitionService.cancel(player);
			variables.WeaponSheathed = true;
			WeaponDrawStateManager.setSheathed(player.getUUID());
			variables.syncPlayerVariables(player);
			BleachInventoryService.Result starter =
					BleachInventoryService.grantCharacterStarterLoadout(player, race);
			if (starter.getMessage() != null)
				throw new IllegalStateException(starter.getMessage());
			if (hollow)
				DemiHollowProgressionRewards.sanitizeHotbar(player);
			ClanSystem.rerollClanSilent(player);
			ReiHealthHandler.applyHpFromRei(player, true);
			CharacterSlotSnapshot updatedSlot = CharacterSlotSnapshot.capture(player,
					CharacterSlotSnapshot.CreationStage.CUSTOMIZATION);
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
	 * Only in CUSTOMIZATION on the active slot with no token. A locked hollow appearance forces
	 * the validated name to "Hollow", whatever the client sent.
	 */
	private static void finishCreation(ServerPlayer player, SessionState session,
			CharacterFlowActionPayload payload) {
		if (session.stage != CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION
				|| payload.confirmationToken() != 0L || !isActiveSlot(player, payload.slotIndex())) {
			sendSnapshot(player, session, "CREATION CANNOT BE FINISHED RIGHT NOW.");
			return;
		}
		boolean hollow = isHollowBody(player);
		CharacterNameRules.Validation name = CharacterNameRules.validate(payload.value());
		if (hollow)
			name = CharacterNameRules.validate("Hollow");
		if (!name.isValid()) {
			sendSnapshot(player, session, name.getError());
			return;
		}
		CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
		CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// The name is set, the player is sent home inside transfer and the tutorial reward is paid
		// before the capture, so the COMPLETE slot includes the new position and the reward. The
		// story hooks are deferred with true for a newly created character.
		variables.CharacterName = name.getValue();
		transfer(player, () -> TutorialIslandService.sendHome(player));
		TutorialDirector.payReward(player);
		CharacterSlotSnapshot completed =
				CharacterSlotSnapshot.capture(player, CharacterSlotSnapshot.CreationStage.COMPLETE);
		slots.setSlot(payload.slotIndex(), completed);
		data.markChanged();
		variables.syncPlayerVariables(player);
		HumanoidCustomizationService.close(player);
		syncAll(player);
		SessionState updated = session.withStage(CharacterFlowSnapshotPayload.Stage.COMPLETE);
		SESSIONS.put(player.getUUID(), updated);
		sendSnapshot(player, updated, "CHARACTER CREATION COMPLETE.");
		close(player);
		respond(player, () -> {
			AcademyService.onCharacterReady(player, true);
			StoryArcs.onCharacterReady(player, true);
			HollowMissions.onCharacterReady(player);
			CreationReward.onCreationFinished(player);
		});
	}

	/**
	 * Allowed from RACE or TUTORIAL_CHOICE. The live state is saved with the matching creation
	 * stage, so selecting this slot later resumes the same step through toProtocolStage.
	 */
	private static void backToSlots(ServerPlayer player, SessionState session,
			CharacterFlowActionPayload payload) {
		boolean choosing = session.stage == CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE;
		if (!(session.stage == CharacterFlowSnapshotPayload.Stage.RACE || choosing)
				|| payload.confirmationToken() != 0L || !payload.value().isEmpty()
				|| !isActiveSlot(player, payload.slotIndex())) {
			sendSnapshot(player, session, "CANNOT RETURN TO SLOTS RIGHT NOW.");
			return;
		}
		CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
		CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
		slots.setSlot(payload.slotIndex(), CharacterSlotSnapshot.capture(player,
				choosing ? CharacterSlotSnapshot.CreationStage.TUTORIAL_CHOICE
						: CharacterSlotSnapshot.CreationStage.RACE));
		data.markChanged();
		SessionState updated = session.withStage(CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR)
				.withoutDeleteConfirmation();
		SESSIONS.put(player.getUUID(), updated);
		sendSnapshot(player, updated, "");
	}

	/**
	 * The answer is trimmed and lower-cased, so " Yes " counts; anything other than yes or no is
	 * refused.
	 */
	private static void chooseTutorial(ServerPlayer player, SessionState session,
			CharacterFlowActionPayload payload) {
		if (session.stage != CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE
				|| payload.confirmationToken() != 0L
				|| !isActiveSlot(player, payload.slotIndex())) {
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
		// "no" skips the tutorial and goes straight to race selection, keeping the session open.
		if ("no".equals(answer)) {
			slots.setSlot(payload.slotIndex(), CharacterSlotSnapshot.capture(player,
					CharacterSlotSnapshot.CreationStage.RACE));
			data.markChanged();
			SessionState updated = session.withStage(CharacterFlowSnapshotPayload.Stage.RACE);
			SESSIONS.put(player.getUUID(), updated);
			sendSnapshot(player, updated, "");
			return;
		}

		// "yes" moves the player to the tutorial arrival inside transfer, starts the tutorial,
		// records the slot at TUTORIAL stage and closes the selector, so the tutorial is played
		// outside the flow.
		transfer(player, () -> TutorialIslandService.sendToArrival(player));
		TutorialDirector.begin(player);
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
	 * Runs outside any session, so it bypasses handle's deferred responses: the snapshot goes out
	 * at once. It needs a writable store and an active slot at TUTORIAL stage whose saved data
	 * matches the live player. It then records the slot at RACE stage, commits, and opens a
	 * session straight at race selection; on commit failure the slot copy is restored and false is
	 * returned.
	 */
	public static boolean finishTutorial(ServerPlayer player) {
		if (player == null || player.level().isClientSide() || PENDING_LOGIN.containsKey(player.getUUID())
				|| SESSIONS.containsKey(player.getUUID()))
			return false;
		CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
		if (data.isReadOnly())
			return false;
		CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
		int active = slots.activeSlot();
		CharacterSlotSnapshot current = slots.slot(active);
		if (current == null || current.hasUnsupportedFormat() || current.creationStage()
				!= CharacterSlotSnapshot.CreationStage.TUTORIAL
				|| !CharacterSlotPersistence.matches(player, slots))
			return false;
		CharacterSlotsSavedData.PlayerSlots backup = slots.copy();
		try {
			slots.setSlot(active, CharacterSlotSnapshot.capture(player,
					CharacterSlotSnapshot.CreationStage.RACE));
			CharacterSlotPersistence.commit(player, data);
		} catch (RuntimeException failure) {
			slots.restoreFrom(backup);
			data.markChanged();
			BleachcraftMod.LOGGER.warn("Finishing the tutorial failed for {}",
					player.getGameProfile().name(), failure);
			return false;
		}
		SessionState session = new SessionState(nextNonce(), 0, 0,
				CharacterFlowSnapshotPayload.Stage.RACE, false,
				CharacterFlowSnapshotPayload.ReturnDestination.NONE, -1, 0L, 0L, 0L);
		SESSIONS.put(player.getUUID(), session);
		sendSnapshot(player, session, "");
		return true;
	}

	/**
	 * Replaces the active character with a fresh one in the same slot under a new character id,
	 * outside any session. The fresh state is decoded first, so an invalid one returns false
	 * before anything changes. Leaving the tutorial island or releasing the tutorial slot happens
	 * before the backup, and the catch does not undo it.
	 */
	public static boolean restartCharacter(ServerPlayer player) {
		if (player == null || PENDING_LOGIN.containsKey(player.getUUID())
				|| SESSIONS.containsKey(player.getUUID()))
			return false;
		CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
		if (data.isReadOnly())
			return false;
		CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
		int active = slots.activeSlot();
		if (!CharacterSlotsSavedData.validIndex(active) || slots.slot(active) == null)
			return false;
		CharacterSlotSnapshot fresh = CharacterSlotSnapshot.fresh(player);
		CharacterSlotSnapshot.LoadedCharacter incoming;
		try {
			incoming = fresh.decode(player);
		} catch (RuntimeException invalid) {
			return false;
		}
		TutorialDirector.forget(player);
		if (TutorialIslandService.isOnIsland(player))
			transfer(player, () -> TutorialIslandService.sendToMainWorld(player));
		else
			TutorialSlots.get(player.level().getServer()).release(player.getUUID());
		CharacterSlotsSavedData.PlayerSlots backup = slots.copy();
		settleOutgoingCharacter(player);
		UUID oldCharacter = slots.characterId(active);
		CompoundTag previousPersistent = player.getPersistentData().copy();
		CharacterSlotSnapshot.LoadedCharacter rollback = null;
		try {
			// The rollback uses the active slot's stage, and the quest data of the old character
			// id is forgotten before the fresh body is applied.
			rollback = CharacterSlotSnapshot.capture(player, stageOf(slots.slot(active))).decode(player);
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
			for (String key : List.copyOf(persistent.keySet()))
				persistent.remove(key);
			persistent.merge(previousPersistent);
			if (rollback != null)
				restoreAfterFailure(player, rollback, failure);
			BleachcraftMod.LOGGER.warn("Restarting the character failed for {}",
					player.getGameProfile().name(), failure);
			return false;
		}
		// The replacement character is committed; drop the old character's mount.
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
	 * A queued player counts as having the flow open, even before a session exists.
	 */
	public static boolean isOpen(ServerPlayer player) {
		return SESSIONS.containsKey(player.getUUID()) || PENDING_LOGIN.containsKey(player.getUUID());
	}

	/**
	 * Uses get rather than getOrCreate, so asking about a player with no slots creates no entry.
	 */
	public static boolean inTutorial(ServerPlayer player) {
		CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level())
				.get(player.getUUID());
		CharacterSlotSnapshot active = slots == null ? null : slots.slot(slots.activeSlot());
		return active != null && !active.hasUnsupportedFormat()
				&& active.creationStage() == CharacterSlotSnapshot.CreationStage.TUTORIAL;
	}

	/**
	 * Marks the player as moved by this class while the move runs; the finally block removes the
	 * mark even if the move throws.
	 */
	private static void transfer(ServerPlayer player, Runnable move) {
		INTERNAL_TRANSFERS.add(player.getUUID());
		try {
			move.run();
		} finally {
			INTERNAL_TRANSFERS.remove(player.getUUID());
		}
	}

	// Persistent-data key prefixes cleared when the outgoing character is settled.
	private static final String[] RUNTIME_KEY_PREFIXES = {
			"bc_senbon_", "bc_hyorin", "bc_sakanade", "bc_noza", "bc_zangetsu",
			"bc_vollstandig_", "bc_cc_", "bc_block_all_moves", "bc_sheath_cd_until",
			"bc_hard_stun_until", "bc_ability_lock", "bc_beast_final_carapace_",
			"bc_beast_swarm_hunger_", "bc_beast_apex_stare_", "bc_beast_apex_maw_",
			"bc_beast_molt_combat_until", "bc_adjuchas_threshold_trial_",
			"bc_menos_will_trial_", "bc_vasto_evolution_trial_until", "bc_statuses",
			"bc_explode_ammo"
	};

	/**
	 * Server ticks between periodic checkpoints; 600 ticks is 30 seconds at 20 ticks per second.
	 */
	private static final int PERIODIC_CHECKPOINT_TICKS = 600;

	/**
	 * Ends the outgoing character's story session, sheathes a drawn weapon back
	 * into the inventory and clears runtime persistent-data keys.
	 */
	static void settleOutgoingCharacter(ServerPlayer player) {
		// Story session, placed NPCs, sheathe transition and ability state are ended before
		// anything else, so no effect of the old character survives into the new one.
		StorySessions.characterLeft(player);
		PlacedNpcs.claimLegacy(player);
		WeaponSheatheTransitionService.cancel(player);
		AbilityStateResetService.resetAll(player, true);
		UUID id = player.getUUID();
		// A drawn weapon is taken back from the draw state, passed through sealedForSheathe, and
		// stored as a copy in the weapon slot of the saved inventory when not empty; the sheathed
		// flag is set as well.
		if (WeaponDrawStateManager.isDrawn(id)) {
			ItemStack live = WeaponDrawStateManager.setSheathed(id);
			live = AwakenServerHandler.sealedForSheathe(player, live);
			if (!live.isEmpty()) {
				BleachInventoryData inventory = BleachInventoryStorage.loadOrCreate(player);
				inventory.setWeaponSlot(live.copy());
				BleachInventoryStorage.save(player, inventory);
			}
			BleachcraftModVariables.PlayerVariables variables =
					BleachcraftModVariables.get(player);
			if (variables != null)
				variables.WeaponSheathed = true;
		}
		WeaponDrawStateManager.remove(id);
		CompoundTag persistent = player.getPersistentData();
		// The key set is copied, because keys are removed while looping. Each key is removed at
		// its first matching prefix, after which the inner loop stops.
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
	 * Makes the target snapshot the live character in targetIndex, returning false, with slots and
	 * player restored, when it cannot.
	 */
	private static boolean activate(ServerPlayer player, CharacterSlotsSavedData data,
			CharacterSlotsSavedData.PlayerSlots slots, int targetIndex,
			CharacterSlotSnapshot target) {
		int oldActive = slots.activeSlot();
		CharacterSlotSnapshot previousStored = slots.slot(oldActive);
		CharacterSlotSnapshot activationTarget = target;
		// isolateRespawns may rewrite the slots, and its true result marks the data changed.
		if (CharacterSlotSnapshot.isolateRespawns(slots))
			data.markChanged();
		CharacterSlotSnapshot.LoadedCharacter incoming;
		// The target is decoded before the live player is touched, so an unreadable slot is
		// refused with nothing changed.
		try {
			incoming = activationTarget.decode(player);
		} catch (RuntimeException invalidTarget) {
			BleachcraftMod.LOGGER.warn("Rejected invalid character slot {} for {}",
					targetIndex, player.getGameProfile().name(), invalidTarget);
			return false;
		}
		// Settle the outgoing character before capturing the rollback snapshot.
		settleOutgoingCharacter(player);

		// Captured after settling, so a rollback never brings back the cleared runtime keys or a
		// drawn weapon.
		CharacterSlotSnapshot rollbackSnapshot =
				CharacterSlotSnapshot.capture(player, stageOf(slots.slot(oldActive)));
		CharacterSlotSnapshot.LoadedCharacter rollback = rollbackSnapshot.decode(player);
		// Reloading the slot that is already active and matches: the settled live character stays
		// on the player and is stored as the slot, and the decoded target is not applied.
		if (oldActive == targetIndex && CharacterSlotPersistence.matches(player, slots)) {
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

		// The outgoing character is saved into its old slot only when that slot exists and still
		// matches the live player.
		if (CharacterSlotsSavedData.validIndex(oldActive) && slots.slot(oldActive) != null
				&& CharacterSlotPersistence.matches(player, slots)) {
			slots.setSlot(oldActive, outgoingSnapshot);
			data.markChanged();
		}
		// The target slot's previous content is kept, so a failed load can put back an empty or
		// existing slot exactly.
		CharacterSlotSnapshot targetStored = slots.slot(targetIndex);
		slots.setSlot(targetIndex, activationTarget);
		slots.setActiveSlot(targetIndex);
		try {
			applyLoadedCharacter(player, incoming);
			WeaponDrawStateManager.remove(player.getUUID());
			AbilityStateResetService.resetAll(player, true);
		} catch (RuntimeException loadFailure) {
			if (targetStored == null)
				slots.clearSlot(targetIndex);
			else
				slots.setSlot(targetIndex, targetStored);
			slots.setActiveSlot(oldActive);
			if (CharacterSlotsSavedData.validIndex(oldActive) && slots.slot(oldActive) != null)
				slots.setSlot(oldActive, previousStored);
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
	 * A rollback failure is attached to the original exception as suppressed, so the final warning
	 * logs both errors.
	 */
	private static void restoreAfterFailure(ServerPlayer player,
			CharacterSlotSnapshot.LoadedCharacter rollback, RuntimeException originalFailure) {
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

	public static void saveActiveAfterTravel(ServerPlayer player) {
		saveActive(player);
	}

	/**
	 * Runs on server ticks that are multiples of 600; for example tick 1200 runs and tick 1201
	 * returns. Disconnected, queued and mid-action players are left out.
	 */
	public static void onServerTick(ServerTickEvent.Post event) {
		if (event.getServer().getTickCount() % PERIODIC_CHECKPOINT_TICKS != 0)
			return;
		List<ServerPlayer> players = new ArrayList<>();
		for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
			UUID id = player.getUUID();
			if (!player.hasDisconnected() && !PENDING_LOGIN.containsKey(id)
					&& !DEFERRED_RESPONSES.containsKey(id))
				players.add(player);
		}
		if (!players.isEmpty())
			saveActivePeriodic(players);
	}

	/**
	 * The slot store is taken from the first player's level and used for every listed player.
	 */
	private static void saveActivePeriodic(List<ServerPlayer> players) {
		CharacterSlotsSavedData data;
		try {
			data = CharacterSlotsSavedData.get(players.getFirst().level());
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn(
					"Failed loading character slots for the periodic checkpoint", exception);
			return;
		}
		if (data.isReadOnly())
			return;

		// The insertion-ordered map collects only the players whose slot was recaptured, with
		// their pre-capture copies; a player whose slot is empty, unsupported or out of step with
		// the live state is skipped.
		Map<ServerPlayer, CharacterSlotsSavedData.PlayerSlots> backups = new LinkedHashMap<>();
		for (ServerPlayer player : players) {
			CharacterSlotsSavedData.PlayerSlots slots = null;
			CharacterSlotsSavedData.PlayerSlots backup = null;
			try {
				slots = data.getOrCreate(player.getUUID());
				int active = slots.activeSlot();
				CharacterSlotSnapshot current = slots.slot(active);
				if (current == null || current.hasUnsupportedFormat()
						|| !CharacterSlotPersistence.matches(player, slots))
					continue;
				backup = slots.copy();
				slots.setSlot(active,
						CharacterSlotSnapshot.capture(player, current.creationStage()));
				backups.put(player, backup);
			} catch (RuntimeException exception) {
				if (slots != null && backup != null) {
					slots.restoreFrom(backup);
					data.markChanged();
				}
				BleachcraftMod.LOGGER.warn(
						"Failed saving active character slot for {}",
						player.getGameProfile().name(), exception);
			}
		}
		if (backups.isEmpty())
			return;
		// One commit covers every captured player; if it fails, every captured player's slots go
		// back to their copies.
		try {
			CharacterSlotPersistence.commitAll(data, backups.keySet());
		} catch (RuntimeException failure) {
			for (Map.Entry<ServerPlayer, CharacterSlotsSavedData.PlayerSlots> entry
					: backups.entrySet()) {
				data.getOrCreate(entry.getKey().getUUID()).restoreFrom(entry.getValue());
				BleachcraftMod.LOGGER.warn(
						"Failed saving active character slot for {}",
						entry.getKey().getGameProfile().name(), failure);
			}
			data.markChanged();
		}
	}

	/**
	 * Never throws. It skips the client side, queued or mid-action players, read-only data, and
	 * active slots that are empty, unsupported or do not match the live player. A failed commit
	 * restores the slot copy and is rethrown to the outer catch, which logs it.
	 */
	private static void saveActive(ServerPlayer player) {
		if (player == null || player.level().isClientSide()
				|| PENDING_LOGIN.containsKey(player.getUUID())
				|| DEFERRED_RESPONSES.containsKey(player.getUUID()))
			return;
		try {
			CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
			if (data.isReadOnly())
				return;
			CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
			int active = slots.activeSlot();
			CharacterSlotSnapshot current = slots.slot(active);
			if (current == null || current.hasUnsupportedFormat()
					|| !CharacterSlotPersistence.matches(player, slots))
				return;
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

	/** Checkpoints the active character slot after a customization change. */
	public static void onCustomizationMutation(ServerPlayer player) {
		saveActive(player);
	}

	/**
	 * A true result while deferred means only that the sync was queued, not that it ran.
	 */
	private static boolean syncAll(ServerPlayer player) {
		// While an action is running, defer the sync until it has committed.
		if (DEFERRED_RESPONSES.containsKey(player.getUUID())) {
			respond(player, () -> syncAll(player, 0));
			return true;
		}
		return syncAll(player, 0);
	}

	/**
	 * Clears the player's battle hotbar cooldowns through BattleHotbarCooldownService.
	 */
	private static void resetCooldowns(ServerPlayer player) {
		BattleHotbarCooldownService.clear(player.getUUID(), null);
	}

	/**
	 * Sends cooldowns, private and public player state, and the inventory snapshot. Retry trace: a
	 * first call with 0 fails and schedules attempt 1 in 5 ticks; failures at 1 and 2 schedule 2
	 * and 3; a failure at 3 gives 4, which is above 3, so retries stop with an error log. Success
	 * clears any scheduled retry.
	 */
	private static boolean syncAll(ServerPlayer player, int completedRetries) {
		try {
			BattleHotbarCooldownService.syncTo(player);
			BleachNetwork.sendPrivatePlayerStateToSelf(player);
			BleachNetwork.sendPublicPlayerStateToTrackingAndSelf(player);
			BleachNetwork.sendBleachInventorySnapshotTo(player,
					BleachInventoryStorage.loadOrCreate(player).toNbt(player.registryAccess()),
					"", false);
			PENDING_SYNC.remove(player.getUUID());
			return true;
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn(
					"Failed synchronizing restored character state for {}",
					player.getGameProfile().name(), exception);
			int nextRetry = completedRetries + 1;
			if (nextRetry <= MAX_SYNC_RETRIES)
				PENDING_SYNC.put(player.getUUID(),
						new SyncRetry(SYNC_RETRY_DELAY_TICKS, nextRetry));
			else {
				PENDING_SYNC.remove(player.getUUID());
				BleachcraftMod.LOGGER.error(
						"Character state synchronization exhausted {} retries for {}",
						MAX_SYNC_RETRIES, player.getGameProfile().name());
			}
			return false;
		}
	}

	/**
	 * Counts down once per player tick and fires on the fifth tick: stored 5 becomes 4, 3, 2 and
	 * 1, then 1 triggers the sync with the stored attempt number.
	 */
	private static void retryPendingSync(ServerPlayer player) {
		SyncRetry retry = PENDING_SYNC.get(player.getUUID());
		if (retry == null)
			return;
		if (retry.ticksRemaining > 1) {
			PENDING_SYNC.put(player.getUUID(),
					retry.withTicksRemaining(retry.ticksRemaining - 1));
			return;
		}
		PENDING_SYNC.remove(player.getUUID());
		syncAll(player, retry.attempt);
	}

	/**
	 * The sheathe transition and mount are stopped before the body changes. The apply runs with
	 * the transfer mark so any dimension change it causes is not treated as outside travel. Quests
	 * and race progression are told afterwards, so they read the new character.
	 */
	private static void applyLoadedCharacter(ServerPlayer player,
			CharacterSlotSnapshot.LoadedCharacter loaded) {
		WeaponSheatheTransitionService.cancel(player);
		BawaMountService.suspend(player, BawaMountService.Reason.CHARACTER);
		INTERNAL_TRANSFERS.add(player.getUUID());
		try {
			loaded.apply(player);
		} finally {
			INTERNAL_TRANSFERS.remove(player.getUUID());
		}
		QuestService.onCharacterChanged(player);
		RaceProgression.onCharacterChanged(player);
	}

	/**
	 * Applies a character chosen outside an action, then clears cooldowns and syncs.
	 */
	static void applyReconciledCharacter(ServerPlayer player,
			CharacterSlotSnapshot.LoadedCharacter loaded) {
		applyLoadedCharacter(player, loaded);
		resetCooldowns(player);
		syncAll(player);
	}

	/**
	 * Sends only if the stored session still has the supplied nonce, so a replaced or closed
	 * session sends nothing. Each send increments the stored revision, so no two snapshots of one
	 * session share a revision number. The payload is built now from the current slots; only the
	 * network send may be deferred.
	 */
	private static void sendSnapshot(ServerPlayer player, SessionState supplied, String status) {
		if (player == null || supplied == null)
			return;
		SessionState current = SESSIONS.get(player.getUUID());
		if (current == null || current.nonce != supplied.nonce)
			return;
		SessionState revised = current.withRevision(current.revision + 1);
		SESSIONS.put(player.getUUID(), revised);
		CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level())
				.getOrCreate(player.getUUID());
		// One summary per slot up to capacity, including empty slots, so the client receives every
		// index.
		List<CharacterFlowSnapshotPayload.SlotSummary> summaries = new ArrayList<>(slots.capacity());
		for (int index = 0; index < slots.capacity(); index++) {
			CharacterSlotSnapshot slot = slots.slot(index);
			summaries.add(slot == null
					? CharacterFlowSnapshotPayload.SlotSummary.empty(index)
					: slot.summary(index));
		}
		CharacterFlowSnapshotPayload payload = new CharacterFlowSnapshotPayload(revised.nonce,
				revised.revision, revised.stage, slots.activeSlot(), revised.firstJoin,
				revised.returnDestination, revised.pendingDeleteSlot, revised.deleteConfirmationToken,
				status, summaries);
		respond(player, () -> BleachNetwork.sendCharacterFlowSnapshot(player, payload));
	}

	/**
	 * True only for a valid slot index with an empty value and token 0, as create and select
	 * require.
	 */
	private static boolean plainSlotAction(CharacterFlowActionPayload payload) {
		return CharacterSlotsSavedData.validIndex(payload.slotIndex())
				&& payload.value().isEmpty() && payload.confirmationToken() == 0L;
	}

	/**
	 * Passes whether the session is mandatory, meaning it was opened with no return destination.
	 */
	private static CharacterFlowEligibility.Reason blockingReason(ServerPlayer player, SessionState session) {
		return eligibility(player).blockingReason(
				session.returnDestination == CharacterFlowSnapshotPayload.ReturnDestination.NONE);
	}

	/**
	 * Builds the eligibility inputs from the live player: alive, spectator, sleeping, a container
	 * other than the player inventory open, combat ticks left, a major transformation or Vizard
	 * mode active, and a busy story session.
	 */
	private static CharacterFlowEligibility eligibility(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		return new CharacterFlowEligibility(
				player.isAlive(),
				player.isSpectator(),
				player.isSleeping(),
				player.containerMenu != player.inventoryMenu,
				variables != null && variables.CombatTicks > 0,
				TransformationModeService.isMajorModeActiveOrTransforming(player)
						|| (variables != null && variables.VizardActive),
				StorySessions.busy(player));
	}

	private static boolean isHollowBody(ServerPlayer player) {
		return HollowForms.appearanceLocked(player);
	}

	/**
	 * True only when the index is valid, is the active slot, and that slot holds a character.
	 */
	private static boolean isActiveSlot(ServerPlayer player, int suppliedSlot) {
		if (player == null || !CharacterSlotsSavedData.validIndex(suppliedSlot))
			return false;
		CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level())
				.getOrCreate(player.getUUID());
		return slots.activeSlot() == suppliedSlot && slots.slot(suppliedSlot) != null;
	}

	/**
	 * An empty slot counts as RACE stage for rollback captures.
	 */
	private static CharacterSlotSnapshot.CreationStage stageOf(CharacterSlotSnapshot snapshot) {
		return snapshot == null ? CharacterSlotSnapshot.CreationStage.RACE : snapshot.creationStage();
	}

	/**
	 * A null stage and the NAME stage both map to the RACE step; the other stages map one to one.
	 */
	static CharacterFlowSnapshotPayload.Stage toProtocolStage(CharacterSlotSnapshot.CreationStage stage) {
		if (stage == null)
			return CharacterFlowSnapshotPayload.Stage.RACE;
		return switch (stage) {
			case NAME, RACE -> CharacterFlowSnapshotPayload.Stage.RACE;
			case TUTORIAL_CHOICE -> CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE;
			case TUTORIAL -> CharacterFlowSnapshotPayload.Stage.TUTORIAL;
			case CUSTOMIZATION -> CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION;
			case COMPLETE -> CharacterFlowSnapshotPayload.Stage.COMPLETE;
		};
	}

	/**
	 * A character is playable once it has finished creation or is in the tutorial.
	 */
	static boolean playable(CharacterSlotSnapshot.CreationStage stage) {
		return stage == CharacterSlotSnapshot.CreationStage.COMPLETE
				|| stage == CharacterSlotSnapshot.CreationStage.TUTORIAL;
	}

	/**
	 * True for an unfinished session that is not an optional pick. A returning player's selector
	 * opened from the pause menu (firstJoin false, destination PAUSE_MENU, stage SLOT_SELECTOR)
	 * gives false; the same session at RACE gives true, as does any first-join session.
	 */
	private static boolean isMandatoryIncomplete(SessionState session) {
		return session != null
				&& session.stage != CharacterFlowSnapshotPayload.Stage.COMPLETE
				&& session.stage != CharacterFlowSnapshotPayload.Stage.TUTORIAL
				&& (session.firstJoin || session.returnDestination
						== CharacterFlowSnapshotPayload.ReturnDestination.NONE
						|| session.stage != CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR);
	}

	private static boolean activeCharacterPlayable(ServerPlayer player) {
		CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level())
				.getOrCreate(player.getUUID());
		CharacterSlotSnapshot active = slots.slot(slots.activeSlot());
		return active != null && !active.hasUnsupportedFormat() && playable(active.creationStage());
	}

	/** True when the player has characters but the active one is missing, unsupported or unfinished. */
	private static boolean needsCharacterSelection(ServerPlayer player) {
		CharacterSlotsSavedData.PlayerSlots slots =
				CharacterSlotsSavedData.get(player.level()).get(player.getUUID());
		// A player with no stored slots is not counted here, so a new player is not queued again
		// by this check.
		if (slots == null || !slots.hasAnySlot())
			return false;
		CharacterSlotSnapshot active = slots.slot(slots.activeSlot());
		return active == null || active.hasUnsupportedFormat() || !playable(active.creationStage());
	}

	/**
	 * Drops all per-player state when the server stops, so nothing carries over to the next server
	 * start in the same process.
	 */
	public static void onServerStopped(ServerStoppedEvent event) {
		SESSIONS.clear();
		HELD.clear();
		PENDING_LOGIN.clear();
		PENDING_SYNC.clear();
		NEXT_OPEN_REQUEST.clear();
		INTERNAL_TRANSFERS.clear();
		DEFERRED_RESPONSES.clear();
		REPLACED_CHARACTER.clear();
		WeaponDrawStateManager.clearServer();
	}

	/**
	 * Accepts only the enabled races, case-insensitively and trimmed: " HOLLOW " gives "Hollow",
	 * while null, blank or any other name gives the empty string.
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

	/**
	 * Example: with last sequence 4, supplied 5 passes, while 4, 6 or 7 fail. A zero nonce never
	 * passes, and a last sequence of Integer.MAX_VALUE refuses further actions, so lastSequence +
	 * 1 cannot overflow.
	 */
	public static boolean isValidSequence(long expectedNonce, int lastSequence,
			long suppliedNonce, int suppliedSequence) {
		return expectedNonce != 0L && expectedNonce == suppliedNonce && suppliedSequence > 0
				&& lastSequence < Integer.MAX_VALUE && suppliedSequence == lastSequence + 1;
	}

	/**
	 * The times are compared by subtraction, as System.nanoTime values should be, so the window
	 * holds even when nanoTime wraps. Both ends are inclusive, and a zero token never matches.
	 */
	public static boolean deletionConfirmationMatches(int expectedSlot, long expectedToken,
			long earliestAt, long expiresAt, int suppliedSlot, long suppliedToken, long now) {
		return CharacterSlotsSavedData.validIndex(expectedSlot) && expectedSlot == suppliedSlot
				&& expectedToken != 0L && expectedToken == suppliedToken
				&& now - earliestAt >= 0L && expiresAt - now >= 0L;
	}

	/**
	 * Zero is excluded because a zero nonce or token means none.
	 */
	private static long nextNonce() {
		long nonce;
		do {
			nonce = ThreadLocalRandom.current().nextLong();
		} while (nonce == 0L);
		return nonce;
	}

	/**
	 * An immutable session: each with method returns a copy, and the caller must store it in
	 * SESSIONS for the change to count. The last three fields hold nanoTime values for the delete
	 * window.
	 */
	private record SessionState(long nonce, int lastSequence, int revision,
			CharacterFlowSnapshotPayload.Stage stage, boolean firstJoin,
			CharacterFlowSnapshotPayload.ReturnDestination returnDestination,
			int pendingDeleteSlot, long deleteConfirmationToken,
			long deleteConfirmationEarliest, long deleteConfirmationExpires) {
		private SessionState withLastSequence(int sequence) {
			return new SessionState(nonce, sequence, revision, stage, firstJoin,
					returnDestination, pendingDeleteSlot, deleteConfirmationToken,
					deleteConfirmationEarliest, deleteConfirmationExpires);
		}

		private SessionState withRevision(int value) {
			return new SessionState(nonce, lastSequence, value, stage, firstJoin,
					returnDestination, pendingDeleteSlot, deleteConfirmationToken,
					deleteConfirmationEarliest, deleteConfirmationExpires);
		}

		private SessionState withStage(CharacterFlowSnapshotPayload.Stage value) {
			return new SessionState(nonce, lastSequence, revision, value, firstJoin,
					returnDestination, pendingDeleteSlot, deleteConfirmationToken,
					deleteConfirmationEarliest, deleteConfirmationExpires);
		}

		private SessionState withFirstJoin(boolean value) {
			return new SessionState(nonce, lastSequence, revision, stage, value,
					returnDestination, pendingDeleteSlot, deleteConfirmationToken,
					deleteConfirmationEarliest, deleteConfirmationExpires);
		}

		private SessionState withDeleteConfirmation(int slot, long token, long earliest, long expires) {
			return new SessionState(nonce, lastSequence, revision, stage, firstJoin,
					returnDestination, slot, token, earliest, expires);
		}

		private SessionState withoutDeleteConfirmation() {
			return new SessionState(nonce, lastSequence, revision, stage, firstJoin,
					returnDestination, -1, 0L, 0L, 0L);
		}

		/**
		 * Keeps the pending delete only for a DELETE action, so any other action cancels the
		 * confirmation.
		 */
		private SessionState withoutDeleteConfirmationUnless(boolean keep) {
			return keep ? this : withoutDeleteConfirmation();
		}
	}

	/**
	 * A scheduled sync retry: ticks left before it fires, and the attempt number passed to
	 * syncAll.
	 */
	private record SyncRetry(int ticksRemaining, int attempt) {
		private SyncRetry withTicksRemaining(int ticks) {
			return new SyncRetry(ticks, attempt);
		}
	}
}
