package net.mcreator.bleachcraft.client.qa;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.NpcZanpakutoCaster;
import net.mcreator.bleachcraft.ability.arrancar.NpcArrancarCaster;
import net.mcreator.bleachcraft.ability.arrancar.NpcResurreccion;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBallDeluxeAbility;
import net.mcreator.bleachcraft.ability.deathdealing.HassheinForm;
import net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrive;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraNpc;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class FightPerfClientAudit {
	/**
	 * Empty when the property is not set.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.fightPerfAudit", "");
	private static final Vec3 CAMERA = new Vec3(18.9D, 78.0D, 1505.0D);
	private static Map<String, Object> scene;
	private static long renderedFrames;
	private static long readyFrameStart;
	private static int readyStableTicks;
	private static volatile List<Map<String, Object>> actorFormObservations = List.of();
	private static volatile boolean requiredNpcFormsReady;
	/**
	 * Integer.getInteger falls back to the default when the property is unset or not a number. The
	 * clamp raises smaller values to the 10-second floor and caps larger ones at 120.
	 */
	private static final int WARM_SECONDS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfWarmupSeconds", 10), 10, 120);
	/**
	 * Same rule as warmup: the sample length is kept between 30 and 120 seconds.
	 */
	private static final int SAMPLE_SECONDS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfSampleSeconds", 30), 30, 120);
	private static final List<Scenario> MATRIX = new ArrayList<>();
	private static final List<UUID> NPCS = new ArrayList<>();
	/**
	 * Insertion order is kept so per-NPC output follows the order of NPCS.
	 */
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

	private enum State {
		TITLE,
		LOAD,
		CHARACTER_CHOICE,
		CHARACTER_RACE,
		CHARACTER_FINISH,
		CHARACTER_HOME_LOAD,
		CHARACTER_SETTLE,
		TELEPORT,
		PRISTINE_SAVE,
		SCENE_STOP,
		SCENE_RESTORE,
		SCENE_LOAD,
		CHARACTER_SELECT_WAIT,
		SETUP,
		TRANSFORM,
		SCENE_READY,
		WARMUP,
		SAMPLE_START,
		SAMPLE,
		SAMPLE_END,
		EYE_PAIR_FIDELITY,
		GROUPED_PROOF,
		GARMENT_PROOF,
		DONE
	}

	private static State state = State.TITLE;
	private static long stateNs;
	private static int index;
	private static int repeat = 1;
	private static int stateTicks;
	private static CompletableFuture<Void> work;
	private static MinecraftServer stoppingServer;
	private static Path ownedWorldPath;
	private static Map<String, Object> row;
	private static final List<String> SHOT_ERRORS = new ArrayList<>();
	private static int screenshotsPending;
	private static Map<String, Object> playability;

	private static void observe(ServerPlayer sp) {
		Scenario s = scenario();
		checks++;
		int alive = 0;
		int targeting = 0;
		for (UUID id : NPCS) {
			if (sp.level().getEntity(id) instanceof HumanNpcEntity npc && npc.isAlive()) {
				alive++;
				if (npc.target() != null && npc.target().getUUID().equals(sp.getUUID())) targeting++;
				if (!requiredFormActive(npc)) REQUIRED_FORM_MISSING.merge(id, 1, Integer::sum);
				// put returns the previous sequence number, so the first check for an NPC only
				// seeds the map and counts no change.
				Integer prior = LAST_ACTION.put(id, npc.actionSequence());
				if (prior != null && prior != npc.actionSequence()) MOVE_CHANGES.merge(id, 1, Integer::sum);
			}
		}
		if (alive != NPCS.size()) missingChecks++;
		// With an empty enemy list this always passes, because 0 >= 0.
		if (targeting >= s.enemies().size()) targetingChecks++;
		boolean dome = GiftBallDeluxeAbility.isActive(sp);
		boolean form = HassheinForm.isActive(sp);
		boolean overdrive = LethalOverdrive.isActive(sp);
		if (s.dome() && !dome) domeMissingChecks++;
		if (s.wearer() && (!form || !VollstandigTransformationServer.isVollstandigActive(sp))) formMissingChecks++;
		if (overdrive) overdriveChecks++;
		// Ticks elapsed since initialGameTick, narrowed to int.
		serverSampleTicks = (int) (sp.level().getGameTime() - initialGameTick);
		// Takes a timeline snapshot on the first check and then every 20th, at checks 1, 21, 41
		// and so on.
		if (checks % 20 == 1) {
			Map<String, Object> observation = new LinkedHashMap<>();
			observation.put("gameTick", sp.level().getGameTime());
			observation.put("alive", alive);
			observation.put("targeting", targeting);
			observation.put("dome", dome);
			observation.put("hasshein", form);
			observation.put("overdrive", overdrive);
			observation.put("playerHealth", sp.getHealth());
			List<Map<String, Object>> actions = new ArrayList<>();
			List<Map<String, Object>> geometry = new ArrayList<>();
			for (UUID id : NPCS) {
				if (sp.level().getEntity(id) instanceof HumanNpcEntity npc) {
					geometry.add(Map.of("id", npc.npcId(), "uuid", id.toString(),
							"feet", vector(npc.position()),
							"heightFromPinnedPlayer", npc.getY() - CAMERA.y,
							"horizontalDistance", npc.position().subtract(sp.position()).multiply(1.0D, 0.0D, 1.0D).length(),
							"eyeBlockClear", clearRay(sp.level(), sp, sp.getEyePosition(), npc.getEyePosition()),
							"bodyBlockClear", clearRay(sp.level(), sp, sp.getEyePosition(),
								npc.position().add(0.0D, npc.getBbHeight() * 0.55D, 0.0D))));
					actions.add(Map.of("id", npc.npcId(), "action", npc.actionName(),
							"sequence", npc.actionSequence(),
							"targeting", npc.target() != null && npc.target().getUUID().equals(sp.getUUID()),
							"heldItem", BuiltInRegistries.ITEM.getKey(npc.getMainHandItem().getItem()).toString(),
							"resurreccion", npc.resurreccion(),
							"bankaiActive", SenbonzakuraNpc.npcBankai(npc),
							"holdsBankai", SenbonzakuraNpc.holdsBankai(npc),
							"losLobosActive", NpcResurreccion.released(npc, "loslobos")));
				}
			}
			observation.put("npcActions", actions);
			observation.put("npcGeometry", geometry);
			// Counts every entity within 160 blocks of the player's box, the player included.
			observation.put("entities", sp.level().getEntities((Entity) null, sp.getBoundingBox().inflate(160.0D), entity -> true).size());
			WORKLOAD.add(observation);
		}
	}

	private static void finishWorkload(ServerPlayer sp) {
		// The final observe makes the end-of-sample state count as a check, and it may add a
		// timeline entry, before the totals are read.
		playability.put("sampleEnd", assertServerPlayable(sp, true));
		scene.put("serverEnd", serverSceneSnapshot(sp, true));
		observe(sp);
		Scenario s = scenario();
		List<Map<String, Object>> npcs = new ArrayList<>();
		boolean active = true;
		List<String> failures = new ArrayList<>();
		for (UUID id : NPCS) {
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("uuid", id.toString());
			if (sp.level().getEntity(id) instanceof HumanNpcEntity npc) {
				entry.put("id", npc.npcId());
				entry.put("alive", npc.isAlive());
				entry.put("description", npc.describe());
				entry.put("requiredFormMissingChecks", REQUIRED_FORM_MISSING.getOrDefault(id, 0));
				entry.put("requiredFormActiveAtEnd", requiredFormActive(npc));
				// The required form must be present at every check and also at the end. One missed
				// check fails the NPC even if the form is back later.
				if (REQUIRED_FORM_MISSING.getOrDefault(id, 0) != 0 || !requiredFormActive(npc)) {
					active = false;
					failures.add(npc.npcId() + ": required form missing during sample or inactive at end");
				}
				entry.put("tallyBefore", INITIAL_TALLY.getOrDefault(id, Map.of()));
				entry.put("tallyAfter", new LinkedHashMap<>(npc.tally()));
				Map<String, Integer> delta = new LinkedHashMap<>();
				Map<String, Integer> before = INITIAL_TALLY.getOrDefault(id, Map.of());
				npc.tally().forEach((key, value) -> {
					// Only positive gains are kept. Keys that shrank or exist only in the earlier
					// tally are dropped.
					int gain = value - before.getOrDefault(key, 0);
					if (gain > 0) delta.put(key, gain);
				});
				entry.put("tallyDelta", delta);
				// && binds tighter than ||, so any "quincy_" key counts as combat activity except
				// those starting with "quincy_refused_". Only keys that gained during the sample
				// are tested.
				boolean successfulActivity = delta.keySet().stream().anyMatch(key ->
					key.equals("petal") || key.equals("cut_hit") || key.equals("kendo_strike")
						|| key.equals("shot") || key.equals("charged_shot") || key.equals("kaido_done")
						|| key.startsWith("kido_") || key.startsWith("zanpakuto_")
						|| key.startsWith("arrancar_")
						|| key.startsWith("quincy_") && !key.startsWith("quincy_refused_"));
				entry.put("successfulCombatActivity", successfulActivity);
				if (!s.enemies().isEmpty() && !successfulActivity) {
					active = false;
					failures.add(npc.npcId() + ": no successful combat activity; tallyDelta=" + delta);
				}
				int actionChanges = MOVE_CHANGES.getOrDefault(id, 0);
				boolean actionProof = FightPerfActionProof.hasActionProof(npc.npcId(), actionChanges, delta);
				entry.put("actionChanges", actionChanges);
				entry.put("distance", npc.distanceTo(sp));
				// The label prefers sequence changes whenever there are any, even if
				// hasActionProof returned false for this NPC.
				entry.put("actionProofBasis", actionChanges > 0 ? "human_npc_action_sequence" :
					actionProof ? "role_successful_activity" : "missing");
				if (!s.enemies().isEmpty() && !actionProof) {
					active = false;
					failures.add(npc.npcId() + ": no action changes or recognized role activity");
				}
				if (npc.npcId().equals("byakuya_bankai_boss")
					&& !npc.tally().containsKey("release_bankai")) {
					active = false;
					failures.add(npc.npcId() + ": no ordinary Bankai release evidence");
				}
				if (npc.npcId().equals("starrk_resurreccion_boss")
					&& !npc.tally().containsKey("release_resurreccion")) {
					active = false;
					failures.add(npc.npcId() + ": no ordinary Resurreccion release evidence");
				}
				if (npc.npcId().equals("byakuya_bankai_boss") && delta.entrySet().stream()
					.noneMatch(count -> count.getValue() > 0 && (count.getKey().equals("petal")
						|| count.getKey().startsWith("zanpakuto_senbonzakura_bankai_")))) {
					active = false;
					failures.add(npc.npcId() + ": no successful Bankai activity during sample");
				}
				if (npc.npcId().equals("starrk_resurreccion_boss") && delta.entrySet().stream()
					.noneMatch(count -> count.getValue() > 0
						&& count.getKey().startsWith("arrancar_los_lobos_"))) {
					active = false;
					failures.add(npc.npcId() + ": no successful Los Lobos activity during sample");
				}
			} else {
				entry.put("missing", true);
				active = false;
				failures.add(id + ": expected NPC missing at sample end");
			}
			npcs.add(entry);
		}
		Map<String, Object> workload = new LinkedHashMap<>();
		workload.put("checks", checks);
		workload.put("serverTicks", serverSampleTicks);
		workload.put("npcMissingChecks", missingChecks);
		workload.put("playerDeadChecks", playerDeadChecks);
		workload.put("allEnemiesTargetingChecks", targetingChecks);
		workload.put("domeMissingChecks", domeMissingChecks);
		workload.put("formMissingChecks", formMissingChecks);
		workload.put("overdriveActiveChecks", overdriveChecks);
		workload.put("overdriveNaturalDurationSeconds", LethalOverdrive.duration());
		workload.put("sampleEndGameTick", sp.level().getGameTime());
		workload.put("expectedTargetUuid", sp.getUUID().toString());
		workload.put("timeline", new ArrayList<>(WORKLOAD));
		workload.put("npcs", npcs);
		// Overdrive must be active on at least 98% of checks, rounded up: 50 checks need
		// ceil(49.0) = 49. With zero checks this fails whenever the scenario asks for overdrive.
		boolean overdriveValid = !s.overdrive() || checks > 0
			&& overdriveChecks >= Math.ceil(checks * 0.98D);
		// Targeting must hold on at least 95% of checks, rounded up: 50 checks need ceil(47.5) =
		// 48. When the scenario has no enemies, the NPC activity and targeting rules are skipped
		// entirely.
		boolean valid = checks > 0 && missingChecks == 0 && playerDeadChecks == 0
			&& domeMissingChecks == 0 && formMissingChecks == 0
			&& (s.enemies().isEmpty() || active && targetingChecks >= Math.ceil(checks * 0.95D))
			&& overdriveValid;
		// These messages repeat the conditions behind valid one by one, so a change to either
		// block must be mirrored in the other.
		if (checks <= 0) failures.add("no workload checks");
		if (missingChecks != 0) failures.add("NPC missing/dead checks=" + missingChecks);
		if (playerDeadChecks != 0) failures.add("player dead checks=" + playerDeadChecks);
		if (domeMissingChecks != 0) failures.add("dome missing checks=" + domeMissingChecks);
		if (formMissingChecks != 0) failures.add("wearer form missing checks=" + formMissingChecks);
		if (!s.enemies().isEmpty() && targetingChecks < Math.ceil(checks * 0.95D)) {
			failures.add("enemy targeting checks=" + targetingChecks + "/" + checks);
		}
		if (!overdriveValid) {
			failures.add("Overdrive active checks=" + overdriveChecks + "/" + checks);
		}
		workload.put("failures", failures);
		row.put("workload", workload);
		row.put("valid", valid);
		if (!valid) row.put("workloadFailure", String.join("; ", failures));
	}

	private static void observeRequiredForms(ServerPlayer sp) {
		// While sampling, only the ready flag is refreshed. actorFormObservations keeps the last
		// snapshot taken before sampling began.
		if (serverSampling) {
			requiredNpcFormsReady = NPCS.stream().allMatch(id -> {
				Entity entity = sp.level().getEntity(id);
				return entity instanceof HumanNpcEntity npc
					&& npc.isAlive() && requiredFormActive(npc);
			});
			return;
		}
		List<Map<String, Object>> observations = new ArrayList<>();
		boolean allReady = true;
		for (UUID id : NPCS) {
			Map<String, Object> proof = new LinkedHashMap<>();
			proof.put("uuid", id.toString());
			if (sp.level().getEntity(id) instanceof HumanNpcEntity npc) {
				boolean active = npc.isAlive() && requiredFormActive(npc);
				boolean bankaiReleasing = NpcZanpakutoCaster.releasing(npc);
				boolean arrancarReleasing = NpcArrancarCaster.releasing(npc);
				String required = switch (npc.npcId()) {
					case "byakuya_bankai_boss" -> "senbonzakura_bankai";
					case "starrk_resurreccion_boss" -> "loslobos";
					default -> "none";
				};
				proof.put("id", npc.npcId());
				proof.put("present", true);
				proof.put("alive", npc.isAlive());
				proof.put("requiredForm", required);
				proof.put("active", active);
				proof.put("reason", active ? "ready" : !npc.isAlive() ? "actor is dead" :
					bankaiReleasing || arrancarReleasing ? "ordinary release in progress" :
						"required form is not active");
				proof.put("bankaiActive", SenbonzakuraNpc.npcBankai(npc));
				proof.put("holdsBankai", SenbonzakuraNpc.holdsBankai(npc));
				proof.put("resurreccion", npc.resurreccion());
				proof.put("canonicalRelease", NpcResurreccion.release(npc));
				proof.put("losLobosActive", NpcResurreccion.released(npc, "loslobos"));
				proof.put("bankaiReleasing", bankaiReleasing);
				proof.put("arrancarReleasing", arrancarReleasing);
				proof.put("health", npc.getHealth());
				proof.put("maxHealth", npc.getMaxHealth());
				proof.put("mainHand", BuiltInRegistries.ITEM.getKey(
					npc.getMainHandItem().getItem()).toString());
				proof.put("action", npc.actionName());
				proof.put("sequence", npc.actionSequence());
				proof.put("tally", new LinkedHashMap<>(npc.tally()));
				proof.put("targetUuid", npc.target() == null ? "none" :
					npc.target().getUUID().toString());
				allReady &= active;
			} else {
				proof.put("id", "missing");
				proof.put("present", false);
				proof.put("alive", false);
				proof.put("active", false);
				proof.put("requiredForm", "unknown");
				proof.put("reason", "expected actor absent");
				allReady = false;
			}
			observations.add(proof);
		}
		// The list is replaced as an immutable copy rather than changed in place, so a reader of
		// the volatile field never sees a half-built list.
		actorFormObservations = List.copyOf(observations);
		requiredNpcFormsReady = allReady;
	}

	/**
	 * NPCs without a named requirement always count as having their form.
	 */
	private static boolean requiredFormActive(HumanNpcEntity npc) {
		return switch (npc.npcId()) {
			case "byakuya_bankai_boss" -> SenbonzakuraNpc.npcBankai(npc);
			case "starrk_resurreccion_boss" -> NpcResurreccion.released(npc, "loslobos");
			default -> true;
		};
	}

	private static void capture(Minecraft mc, String phase) {
		String file = windowId() + "_" + phase + ".png";
		// Incremented before the grab and decremented only in the callback on the client thread,
		// so a count of zero means every requested screenshot has reported back.
		screenshotsPending++;
		// The callback adds to this list object, so results land in the row that was current at
		// capture time, even if row is replaced later.
		List<String> shots = (List<String>) row.computeIfAbsent("screenshots", ignored -> new ArrayList<>());
		Screenshot.grab(Path.of(OUTPUT).toFile(), file, mc.gameRenderer.mainRenderTarget(), 1, message ->
			mc.execute(() -> {
				// The callback checks the "screenshots" subfolder under OUTPUT for the file. If
				// the file is absent, the callback's message is recorded as an error instead.
				Path path = Path.of(OUTPUT, "screenshots", file);
				if (Files.isRegularFile(path)) shots.add(path.toString());
				else SHOT_ERRORS.add(message.getString());
				screenshotsPending--;
			}));
	}

	/**
	 * Runs the action on the integrated server thread and looks up the player by UUID there. Any
	 * throwable completes the future exceptionally instead of escaping on that thread.
	 */
	private static CompletableFuture<Void> server(Minecraft mc, Consumer<ServerPlayer> action) {
		IntegratedServer integrated = mc.getSingleplayerServer();
		// Fails at once on the calling thread when there is no singleplayer server or client
		// player.
		if (integrated == null || mc.player == null) throw new IllegalStateException("Integrated server/player unavailable");
		UUID playerId = mc.player.getUUID();
		CompletableFuture<Void> future = new CompletableFuture<>();
		integrated.execute(() -> {
			try {
				ServerPlayer sp = integrated.getPlayerList().getPlayer(playerId);
				if (sp == null) throw new IllegalStateException("QA player missing");
				action.accept(sp);
				future.complete(null);
			} catch (Throwable failure) {
				future.completeExceptionally(failure);
			}
		});
		return future;
	}

	/**
	 * A null future counts as finished. join rethrows a failed server task as a
	 * CompletionException to the caller.
	 */
	private static boolean done() {
		if (work == null) return true;
		if (!work.isDone()) return false;
		work.join();
		return true;
	}

	private static void stopWorld(Minecraft mc) {
		if (mc.getSingleplayerServer() == null || ownedWorldPath == null) throw new IllegalStateException("Owned world missing before reset");
		// The server is kept before disconnecting so SCENE_STOP can watch it shut down. The
		// pending future is cleared so it is not joined after the world is gone.
		stoppingServer = mc.getSingleplayerServer();
		mc.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
		work = null;
		enter(State.SCENE_STOP);
	}

	private static Scenario scenario() {
		return MATRIX.get(index);
	}
	private static int warmupMinimumSeconds() {
		// Scenario S7 warms up for at least 60 seconds whatever the property says.
		return scenario().id().equals("S7") ? Math.max(WARM_SECONDS, 60) : WARM_SECONDS;
	}
	private static String windowId() {
		return scenario().id() + "_r" + repeat;
	}
	private static double elapsedSeconds() {
		return (System.nanoTime() - stateNs) / 1_000_000_000D;
	}

	/**
	 * Every transition restarts the state timer and tick count. SCENE_READY also resets its
	 * stability counter and frame baseline.
	 */
	private static void enter(State next) {
		state = next;
		stateNs = System.nanoTime();
		stateTicks = 0;
		if (next == State.SCENE_READY) {
			readyStableTicks = 0;
			readyFrameStart = renderedFrames;
		}
		BleachcraftMod.LOGGER.info("[fight-perf] {} {}", next,
			index < MATRIX.size() ? windowId() : "complete");
		writeProgress("running");
	}

	/**
	 * Seconds allowed in each state. WARMUP allows three times its minimum plus 30, so 10 s gives
	 * 60 s. SAMPLE allows twice its length plus 30, so 30 s gives 90 s.
	 */
	private static long stateDeadlineSeconds() {
		return switch (state) {
			case TITLE -> 60;
			case LOAD, CHARACTER_HOME_LOAD, TELEPORT, SCENE_LOAD -> 240;
			case CHARACTER_CHOICE, CHARACTER_RACE, CHARACTER_FINISH, CHARACTER_SETTLE, CHARACTER_SELECT_WAIT -> 90;
			case PRISTINE_SAVE, SCENE_READY -> 90;
			case SCENE_STOP, SETUP -> 90;
			case SCENE_RESTORE -> 180;
			case TRANSFORM -> 60;
			case WARMUP -> warmupMinimumSeconds() * 3L + 30L;
			case SAMPLE_START, SAMPLE_END -> 30;
			case SAMPLE -> SAMPLE_SECONDS * 2L + 30L;
			case EYE_PAIR_FIDELITY -> 180;
			case GROUPED_PROOF -> 75;
			case GARMENT_PROOF -> 65;
			case DONE -> 10;
		};
	}

	/**
	 * The size of enemies sets how many NPCs must target the player at once for a check to count.
	 */
	private record Scenario(String id, int plainCount, int plainDistance, boolean dome, boolean wearer, boolean overdrive, boolean thirdPerson, List<String> enemies) {
	}

}
