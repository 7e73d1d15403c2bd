package net.mcreator.bleachcraft.client.qa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBallDeluxeAbility;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.client.menu.TutorialDialogueScreen;
import net.mcreator.bleachcraft.client.story.DialogueClient;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.core.DialogueReplyPayload;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class FightPerfClientAudit {
	/**
	 * Fixed spot the player is held at every maintained tick, so each scenario is measured from
	 * the same view.
	 */
	private static final Vec3 CAMERA = new Vec3(18.9D, 78.0D, 1505.0D);
	/**
	 * Stays -1 until a server tick runs during WARMUP; after that it holds the last such game
	 * tick, which is where warmup ended.
	 */
	private static volatile long warmupEndServerTick = -1L;
	private static volatile float cameraYaw;
	private static Map<String, Object> scene;
	private static Map<String, Object> playability;
	private static int serverSceneChecks;
	private static int clientSceneChecks;
	private static double cameraMaxPositionDelta;
	private static double cameraMaxYawDelta;
	private static double cameraMaxPitchDelta;
	private static int cameraChecks;
	private static int thirdPersonShortenedChecks;
	private static volatile boolean serverSceneReady;
	private static volatile boolean serverCutsceneActive;
	private static final List<String> SCENE_FAILURES = Collections
			.synchronizedList(new ArrayList<>());
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final List<UUID> NPCS = new ArrayList<>();
	private static final Map<UUID, Integer> LAST_ACTION = new LinkedHashMap<>();
	private static final Map<UUID, Map<String, Integer>> INITIAL_TALLY = new LinkedHashMap<>();
	private static final Map<UUID, Integer> MOVE_CHANGES = new LinkedHashMap<>();
	private static final Map<UUID, Integer> REQUIRED_FORM_MISSING = new LinkedHashMap<>();
	private static final List<Map<String, Object>> WORKLOAD = new ArrayList<>();
	private static int checks;
	private static int missingChecks;
	private static int playerDeadChecks;
	private static int targetingChecks;
	private static int domeMissingChecks;
	private static int formMissingChecks;
	private static int overdriveChecks;
	private static int serverSampleTicks;
	private static long initialGameTick;
	private static boolean serverSampling;
	private static volatile boolean requiredNpcFormsReady;

	private enum State {
		TITLE, LOAD, CHARACTER_CHOICE, CHARACTER_RACE, CHARACTER_FINISH, CHARACTER_HOME_LOAD, CHARACTER_SETTLE, TELEPORT, PRISTINE_SAVE, SCENE_STOP, SCENE_RESTORE, SCENE_LOAD, CHARACTER_SELECT_WAIT, SETUP, TRANSFORM, SCENE_READY, WARMUP, SAMPLE_START, SAMPLE, SAMPLE_END, EYE_PAIR_FIDELITY, GROUPED_PROOF, GARMENT_PROOF, DONE
	}

	private record Scenario(String id, int plainCount, int plainDistance, boolean dome, boolean wearer,
			boolean overdrive, boolean thirdPerson, List<String> enemies) {
	}

	private static State state = State.TITLE;
	private static CompletableFuture<Void> work;
	private static Map<String, Object> row;
	private static UUID characterId;
	private static volatile boolean characterReady;
	private static boolean rewardAnswered;
	/**
	 * Integer.MIN_VALUE means no reward reply has been sent; the diagnostics report it as null.
	 */
	private static int rewardReplyToken = Integer.MIN_VALUE;
	private static volatile Map<String, Object> characterSetupServer = Map.of();
	private static int clientTickChecks;
	private static int renderFrameChecks;
	private static int serverPlayableChecks;
	private static int obstructingScreenChecks;
	private static int characterGateChecks;
	private static int dialogueChecks;
	private static int worldMissingChecks;
	private static final List<String> PLAYABILITY_FAILURES = Collections
			.synchronizedList(new ArrayList<>());
	private static String frameFailure;
	private static boolean metricFrameStarted;

	/**
	 * Needs row and scene to be non-null. The scene counts as valid only with no failures, at
	 * least one server and one client check, and all six snapshot keys present; otherwise the
	 * whole row is marked invalid too.
	 */
	private static void finishScene() {
		scene.put("schema", 1);
		scene.put("serverChecks", serverSceneChecks);
		scene.put("clientChecks", clientSceneChecks);
		scene.put("cameraConsistency",
				Map.of("checks", cameraChecks, "maxPositionDelta", cameraMaxPositionDelta, "maxYawDelta",
						cameraMaxYawDelta, "maxPitchDelta", cameraMaxPitchDelta, "thirdPersonShortenedChecks",
						thirdPersonShortenedChecks));
		scene.put("failures", new ArrayList<>(SCENE_FAILURES));
		boolean valid = SCENE_FAILURES.isEmpty() && serverSceneChecks > 0 && clientSceneChecks > 0
				&& scene.containsKey("serverStart") && scene.containsKey("serverEnd")
				&& scene.containsKey("clientStart") && scene.containsKey("clientEnd")
				&& scene.containsKey("readiness") && scene.containsKey("viewSelection");
		scene.put("valid", valid);
		if (!valid)
			row.put("valid", false);
	}

	private static void maintain(Minecraft mc, boolean measure) {
		if (!done())
			return;
		// The returned future replaces work, so maintain starts no new server step until done()
		// allows it.
		work = server(mc, sp -> {
			// Checks count only while measuring and server sampling; a failed playability check
			// throws and ends this server step before any of the pinning below.
			assertServerPlayable(sp, measure && serverSampling);
			checkServerActors(sp, measure && serverSampling);
			// Takes a periodic scene snapshot every 20 game ticks, which is once a second at the
			// normal 20 ticks per second.
			if (sp.level().getGameTime() % 20L == 0L)
				serverSceneSnapshot(sp, false);
			Scenario s = scenario();
			// Overwritten on each warmup tick, so the last value left is the final warmup tick.
			if (state == State.WARMUP)
				warmupEndServerTick = sp.level().getGameTime();
			// A dead player is neither healed nor moved; the death is counted only while sampling.
			if (!sp.isAlive()) {
				if (serverSampling)
					playerDeadChecks++;
				return;
			}
			sp.setHealth(sp.getMaxHealth());
			sp.getFoodData().setFoodLevel(20);
			sp.setDeltaMovement(Vec3.ZERO);
			// Teleports only when the player has drifted more than 0.1 blocks (0.01 squared),
			// using cameraYaw and a pitch of 4, so the view stays fixed.
			if (sp.position().distanceToSqr(CAMERA) > 0.01D)
				sp.teleportTo(sp.level(), CAMERA.x, CAMERA.y, CAMERA.z, Set.of(), cameraYaw, 4.0F,
						true);
			// Pins ModeMeter high so it cannot run out during a run.
			BleachcraftModVariables.get(sp).ModeMeter = 1000000000D;
			// The dome is spawned only outside measurement, so its activation cost stays out of
			// the samples; a null result from qaActivate aborts the run.
			if (s.dome() && s.wearer() && !GiftBallDeluxeAbility.isActive(sp) && !measure
					&& GiftBallDeluxeAbility.qaActivate(sp, true) == null)
				throw new IllegalStateException("Gift Bereich spawn failed");
			for (UUID id : NPCS) {
				Entity e = sp.level().getEntity(id);
				if (e instanceof HumanNpcEntity npc && npc.isAlive()) {
					boolean byakuya = npc.npcId().equals("byakuya_bankai_boss");
					boolean starrk = npc.npcId().equals("starrk_resurreccion_boss");
					// Only the two named bosses have a release form; every other NPC counts as
					// released and is kept at full health.
					boolean released = byakuya
							? npc.tally().containsKey("release_bankai")
							: starrk
									? npc.tally().containsKey("release_resurreccion")
									: true;
					// Unreleased bosses stay below full health outside measurement so they enter their release form
					if (measure || released)
						npc.setHealth(npc.getMaxHealth());
					else
						npc.setHealth(npc.getMaxHealth() * 0.45F);
				}
			}
			observeRequiredForms(sp);
			serverCutsceneActive = VollstandigTransformationServer.isVollstandigCutsceneActive(sp);
			// The scene is ready only once the required NPC forms are seen and no Vollstandig
			// cutscene is playing.
			serverSceneReady = requiredNpcFormsReady && !serverCutsceneActive;
			if (serverSampling && measure) {
				observe(sp);
			}
		});
	}

	/**
	 * The diagnostic is published on every call, even before the gates below, so a stalled setup
	 * still shows where it is waiting.
	 */
	private static void settleCharacter(ServerPlayer sp) {
		var slots = CharacterSlotsSavedData.get(sp.level()).get(sp.getUUID());
		var slot = slots == null ? null : slots.slot(slots.activeSlot());
		String dialogue = Dialogues.dialogueId(sp);
		Map<String, Object> diagnostic = new LinkedHashMap<>();
		diagnostic.put("activeSlot", slots == null ? -1 : slots.activeSlot());
		diagnostic.put("creationStage", slot == null ? "MISSING" : slot.creationStage().name());
		diagnostic.put("flowOpen", CharacterFlowService.isOpen(sp));
		diagnostic.put("held", CharacterFlowService.isHeld(sp.getUUID()));
		diagnostic.put("dialogueId", dialogue);
		diagnostic.put("dialogueNode", Dialogues.currentNode(sp));
		diagnostic.put("rewardClaimed", StoryState.of(sp).flag("creation_reward.claimed"));
		diagnostic.put("gameTick", sp.level().getGameTime());
		characterSetupServer = diagnostic;
		if (slot == null || slot.hasUnsupportedFormat()
				|| slot.creationStage() != CharacterSlotSnapshot.CreationStage.COMPLETE
				|| CharacterFlowService.isOpen(sp) || CharacterFlowService.isHeld(sp.getUUID()))
			return;
		// Captured once, from the first complete and unheld slot; assertServerPlayable later
		// requires the active character to match it.
		if (characterId == null)
			characterId = slots.activeCharacterId();
		// Any open dialogue other than the creation reward stops the run, since the fixture
		// expects no other story state.
		if (dialogue != null && !"creation_reward".equals(dialogue))
			throw new IllegalStateException("Unexpected fixture dialogue: " + dialogue);
		if (!StoryState.of(sp).flag("creation_reward.claimed") || Dialogues.active(sp))
			return;
		assertServerPlayable(sp, false);
		characterReady = true;
	}

	/**
	 * Replies at most once, and only after the server diagnostic shows the creation_reward
	 * dialogue at its offer node.
	 */
	private static void answerCreationReward(Minecraft mc) {
		if (rewardAnswered || !"creation_reward".equals(characterSetupServer.get("dialogueId"))
				|| !"offer".equals(characterSetupServer.get("dialogueNode")))
			return;
		if (!(mc.gui.screen() instanceof TutorialDialogueScreen reward))
			return;
		var beats = reward.script().beats();
		// The screen must show exactly the offer line followed by one reply, so reply index 0 is
		// known to be "Thanks...".
		if (beats.size() != 2 || beats.get(0).isReply() || !beats.get(1).isReply()
				|| !"Accept these stats as a token of our appreciation.".equals(beats.get(0).key())
				|| !"Thanks...".equals(beats.get(1).key()))
			throw new IllegalStateException("Expected creation reward screen does not match its server dialogue");
		rewardReplyToken = reward.token();
		rewardAnswered = true;
		ClientPacketDistributor.sendToServer(new DialogueReplyPayload(rewardReplyToken, 0));
		DialogueClient.answered(rewardReplyToken);
		// Closes the screen only if it is still showing, since the reply may already have changed
		// it.
		if (mc.gui.screen() == reward)
			reward.onClose();
		BleachcraftMod.LOGGER.info("[fight-perf] creation_reward reply sent for token {}", rewardReplyToken);
	}

	private static Map<String, Object> characterSetupDiagnostics() {
		Minecraft mc = Minecraft.getInstance();
		Map<String, Object> diagnostic = new LinkedHashMap<>();
		diagnostic.put("server", new LinkedHashMap<>(characterSetupServer));
		diagnostic.put("clientScreen",
				mc.gui.screen() == null ? null : mc.gui.screen().getClass().getName());
		diagnostic.put("clientDialogueActive", DialogueClient.active());
		diagnostic.put("rewardReplySent", rewardAnswered);
		diagnostic.put("rewardReplyToken",
				rewardReplyToken == Integer.MIN_VALUE ? null : rewardReplyToken);
		diagnostic.put("serverReady", characterReady);
		return diagnostic;
	}

	private static String initialSlotAction = "auto_create_first";

	private static Map<String, Object> characterFixture(ServerPlayer sp) {
		Map<String, Object> fixture = assertServerPlayable(sp, false);
		fixture.put("schema", 1);
		fixture.put("lifecycleActions",
				List.of("choose_tutorial_no", "select_race_quincy", "finish_creation"));
		fixture.put("initialSlotAction", initialSlotAction);
		fixture.put("rewardClaimed", StoryState.of(sp).flag("creation_reward.claimed"));
		return fixture;
	}

	private static Map<String, Object> assertServerPlayable(ServerPlayer sp, boolean count) {
		var slots = CharacterSlotsSavedData.get(sp.level()).get(sp.getUUID());
		int active = slots == null ? -1 : slots.activeSlot();
		var slot = slots == null ? null : slots.slot(active);
		UUID id = slots == null ? null : slots.activeCharacterId();
		var vars = BleachcraftModVariables.get(sp);
		Map<String, Object> snapshot = new LinkedHashMap<>();
		snapshot.put("playerUuid", sp.getUUID().toString());
		snapshot.put("characterUuid", id == null ? "missing" : id.toString());
		snapshot.put("activeSlot", active);
		snapshot.put("creationStage", slot == null ? "MISSING" : slot.creationStage().name());
		snapshot.put("characterName", vars.CharacterName);
		snapshot.put("race", vars.Race);
		snapshot.put("flowOpen", CharacterFlowService.isOpen(sp));
		snapshot.put("held", CharacterFlowService.isHeld(sp.getUUID()));
		snapshot.put("dialogueActive", Dialogues.active(sp));
		snapshot.put("gameMode", sp.gameMode.getGameModeForPlayer().getName());
		if (count)
			serverPlayableChecks++;
		// Playable means slot 0, a complete supported slot, the character captured at setup and
		// also active in Souls, name Fightperf, race Quincy, no open or held flow, and Survival
		// mode.
		boolean gated = active != 0 || slot == null || slot.hasUnsupportedFormat()
				|| slot.creationStage() != CharacterSlotSnapshot.CreationStage.COMPLETE || characterId == null
				|| !characterId.equals(id) || !id.equals(Souls.activeCharacterId(sp))
				|| !"Fightperf".equals(vars.CharacterName) || !"Quincy".equals(vars.Race)
				|| CharacterFlowService.isOpen(sp) || CharacterFlowService.isHeld(sp.getUUID())
				|| sp.gameMode.getGameModeForPlayer() != GameType.SURVIVAL;
		// Each failure is recorded in PLAYABILITY_FAILURES before throwing, so the report keeps
		// the reason even though the caller aborts.
		if (gated || Dialogues.active(sp)) {
			if (gated)
				characterGateChecks++;
			if (Dialogues.active(sp))
				dialogueChecks++;
			String reason = "Server character is not playable: " + snapshot;
			PLAYABILITY_FAILURES.add(reason);
			throw new IllegalStateException(reason);
		}
		// The dimension is checked only on counted calls, so setup may run outside Silbern.
		if (count && !sp.level().dimension().equals(BleachDimensions.SILBERN)) {
			worldMissingChecks++;
			String reason = "Server left the measured Silbern world: " + sp.level().dimension();
			PLAYABILITY_FAILURES.add(reason);
			throw new IllegalStateException(reason);
		}
		return snapshot;
	}

	private static void checkClientPlayable(Minecraft mc, boolean countTick) {
		if (countTick)
			clientTickChecks++;
		boolean missing = mc.player == null || mc.level == null || mc.getSingleplayerServer() == null
				|| !mc.level.dimension().equals(BleachDimensions.SILBERN);
		boolean screen = mc.gui.screen() != null;
		boolean dialogue = DialogueClient.active();
		if (!missing && !screen && !dialogue)
			return;
		if (missing)
			worldMissingChecks++;
		if (screen)
			obstructingScreenChecks++;
		if (dialogue)
			dialogueChecks++;
		String reason = "Client world obstructed: missingWorld=" + missing + ", screen="
				+ (screen ? mc.gui.screen().getClass().getName() : "none") + ", dialogue=" + dialogue;
		// Only the first obstruction is recorded as a failure until resetPlayability clears
		// frameFailure, but the counters still grow on every call.
		if (frameFailure == null) {
			frameFailure = reason;
			PLAYABILITY_FAILURES.add(reason);
		}
	}

	private static void resetPlayability() {
		serverPlayableChecks = 0;
		renderFrameChecks = 0;
		clientTickChecks = 0;
		worldMissingChecks = 0;
		dialogueChecks = 0;
		characterGateChecks = 0;
		obstructingScreenChecks = 0;
		PLAYABILITY_FAILURES.clear();
		frameFailure = null;
		metricFrameStarted = false;
	}

	private static void finishPlayability() {
		// Identity fields are copied only when a character fixture was recorded.
		Map<String, Object> identity = (Map<String, Object>) REPORT.get("characterFixture");
		if (identity != null)
			for (String key : List.of("playerUuid", "characterUuid", "activeSlot", "creationStage",
					"characterName", "race"))
				playability.put(key, identity.get(key));
		playability.put("schema", 1);
		playability.put("clientTickChecks", clientTickChecks);
		playability.put("renderFrameChecks", renderFrameChecks);
		playability.put("serverChecks", serverPlayableChecks);
		playability.put("obstructingScreenChecks", obstructingScreenChecks);
		playability.put("characterGateChecks", characterGateChecks);
		playability.put("dialogueChecks", dialogueChecks);
		playability.put("worldMissingChecks", worldMissingChecks);
		playability.put("failures", new ArrayList<>(PLAYABILITY_FAILURES));
		// Valid needs no failures, at least one client tick, render frame and server check, and
		// both sample markers.
		boolean valid = PLAYABILITY_FAILURES.isEmpty() && clientTickChecks > 0 && renderFrameChecks > 0
				&& serverPlayableChecks > 0 && playability.containsKey("sampleStart")
				&& playability.containsKey("sampleEnd");
		playability.put("valid", valid);
		if (!valid)
			row.put("valid", false);
	}

	private static void resetWorkload(ServerPlayer sp) {
		// Throws before anything is reset if the player is not playable. This counted call also
		// adds to serverPlayableChecks, which is not cleared here.
		row.put("playabilitySampleStart", assertServerPlayable(sp, true));
		serverSceneChecks = 0;
		// serverSceneChecks is zeroed just before the start snapshot is taken.
		scene.put("serverStart", serverSceneSnapshot(sp, true));
		serverSampleTicks = 0;
		overdriveChecks = 0;
		formMissingChecks = 0;
		domeMissingChecks = 0;
		targetingChecks = 0;
		playerDeadChecks = 0;
		missingChecks = 0;
		checks = 0;
		initialGameTick = sp.level().getGameTime();
		WORKLOAD.clear();
		LAST_ACTION.clear();
		INITIAL_TALLY.clear();
		MOVE_CHANGES.clear();
		REQUIRED_FORM_MISSING.clear();
		// NPCs whose entity is not loaded get no action or tally baseline.
		for (UUID id : NPCS) {
			if (sp.level().getEntity(id) instanceof HumanNpcEntity npc) {
				LAST_ACTION.put(id, npc.actionSequence());
				INITIAL_TALLY.put(id, new LinkedHashMap<>(npc.tally()));
			}
		}
		row.put("sampleStartGameTick", initialGameTick);
		row.put("heldItemAtSampleStart",
				BuiltInRegistries.ITEM.getKey(sp.getMainHandItem().getItem()).toString());
	}

}
