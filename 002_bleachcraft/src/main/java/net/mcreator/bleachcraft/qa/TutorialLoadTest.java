/*
 * Runs a staged load test on a dedicated server. When the enabling system property is set, a Run
 * is built at server start, checks its environment, and reads bot counts, scenario names and phase
 * lengths from system properties. After that it advances one phase per server tick. For each bot
 * count it joins bots, waits for them to log in, and places them per scenario: a shared island,
 * per-bot copies, or inner-world arenas, with or without enemies. It then settles and samples each
 * scenario into one result row of tick times, chunks, entities, packets and leaks. The static
 * active field links the two event handlers, any throwable ends the run as failed, and the JSON
 * report is rewritten after each measurement and at the end, before the server halts.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.mcreator.bleachcraft.party.Ownership;
import net.mcreator.bleachcraft.qa.bots.QaBotPlayers;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.boss.ArrancarBosses;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaGuard;
import net.mcreator.bleachcraft.world.inner.InnerWorldSlots;
import net.mcreator.bleachcraft.world.inner.InnerWorldTheme;
import net.mcreator.bleachcraft.world.inner.InnerWorldThemeCatalog;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.mcreator.bleachcraft.world.instance.InstanceRules;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.mcreator.bleachcraft.world.tutorial.TutorialDirector;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.mcreator.bleachcraft.world.tutorial.TutorialSlots;
import net.mcreator.bleachcraft.worldgen.tutorial.TutorialIslandLayout;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Prueba de carga del Tutorial Island con bots de QA. Escribe el reporte JSON en la
 * carpeta indicada y apaga el servidor al terminar.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class TutorialLoadTest {
	/**
	 * prepare reads the file named by the marker property and stops the run unless its trimmed
	 * contents equal this text exactly.
	 */
	public static final String MARKER = "BleachCraft isolated tutorial load test v1";
	/**
	 * Added as a tag to every spawned enemy; with "_owner" appended it also names the
	 * persistent-data key that holds the owning bot's UUID, which ownerOf reads back under the
	 * same literal key.
	 */
	public static final String TAG = "bc_loadtest";

	/**
	 * Both offsets are subtracted from the checkpoint's Z in middle: Menos encounters (the GILLIAN
	 * step) sit 22 blocks back, the other steps 12.
	 */
	private static final double CHECKPOINT_BACK = 12.0D;
	private static final double MENOS_BACK = 22.0D;
	/**
	 * Bot i uses SPOTS[i % 3], so bots cycle through the checkpoints: bot 0 FISHBONE, bot 1
	 * GILLIAN, bot 2 YUME, bot 3 FISHBONE again.
	 */
	private static final TutorialDirector.Step[] SPOTS = {
			TutorialDirector.Step.FISHBONE, TutorialDirector.Step.GILLIAN, TutorialDirector.Step.YUME
	};

	/**
	 * Null until a run starts and again once finish's delay ends; tick ignores every event while
	 * it is null.
	 */
	private static Run active;

	private TutorialLoadTest() {}

	@SubscribeEvent
	public static void started(ServerStartedEvent event) {
		// Boolean.getBoolean is true only when the property equals "true" ignoring case, so
		// without it the class never creates a Run.
		if (!Boolean.getBoolean("bleachcraft.tutorialLoadTest")) return;
		active = new Run(event.getServer());
		try {
			active.prepare();
		} catch (Throwable failure) {
			// A failed precondition still goes through finish, which writes the failed status and
			// sets the halt time that tick later acts on.
			active.finish(failure);
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Events from any other server instance are ignored, as are all events before a run
		// starts.
		if (active == null || event.getServer() != active.server) return;
		try {
			QaBotPlayers.tick(event.getServer().getTickCount());
			active.tick();
		} catch (Throwable failure) {
			active.finish(failure);
		}
	}

	/**
	 * Phases run in this order: the two baseline phases once, then for each count JOINING,
	 * LOGIN_WAIT, a SETTLE and SAMPLE pair per scenario, and COOLDOWN, before the next count or
	 * DONE.
	 */
	private enum Mode { BASELINE_SETTLE, BASELINE_SAMPLE, JOINING, LOGIN_WAIT, SETTLE, SAMPLE, COOLDOWN, DONE }

	/**
	 * Holds all mutable state of one test run; timer counts ticks since the last enter call, and
	 * each phase compares it to that phase's length in ticks.
	 */
	private static final class Run {
		final MinecraftServer server;
		/**
		 * The level currently under test; arrange switches it between tutorial and innerWorld, and
		 * every chunk, entity and border figure is read from it.
		 */
		ServerLevel island;
		final ServerLevel tutorial;
		final ServerLevel innerWorld;
		/**
		 * Directory that receives tutorial-loadtest.json; prepare creates it.
		 */
		final Path output;
		final long wallStart = System.nanoTime();
		/**
		 * A LinkedHashMap, so JSON keys come out in insertion order; write puts the same results
		 * list into it on every call.
		 */
		final Map<String, Object> report = new LinkedHashMap<>();
		final List<Map<String, Object>> results = new ArrayList<>();
		final List<Integer> counts = new ArrayList<>();
		final List<String> scenarios = new ArrayList<>();
		final List<ServerPlayer> bots = new ArrayList<>();
		final List<Entity> enemies = new ArrayList<>();
		/**
		 * Each entry is {tick milliseconds, timer at that tick}, later handed to
		 * SystemsNetworkAudit.summary.
		 */
		final List<double[]> settleTicks = new ArrayList<>();
		final List<double[]> sampleTicks = new ArrayList<>();

		int settle;
		int sample;
		int cooldown;
		Mode mode = Mode.BASELINE_SETTLE;
		int timer;
		int countIndex;
		int scenarioIndex;
		int n;
		/**
		 * Server tick count at which measure ran its GC and save; recordTick drops that tick's
		 * duration so the measuring work does not count toward the next phase.
		 */
		int skipTick = -1;
		int maxChunks;
		long sampleStartMs;
		long settleStartMs;
		int chunksAtSampleStart;
		boolean finished;
		/**
		 * Overworld game time at which tick halts the server once finished is set.
		 */
		long stopAt;

		Run(MinecraftServer server) {
			this.server = server;
			this.tutorial = server.getLevel(BleachDimensions.TUTORIAL_ISLAND);
			this.innerWorld = server.getLevel(BleachDimensions.INNER_WORLD);
			this.island = tutorial;
			this.output = Path.of(System.getProperty("bleachcraft.tutorialLoadTestOutput", ""))
					.toAbsolutePath().normalize();
		}

		void prepare() throws Exception {
			// Each require throws IllegalStateException on failure, and started turns that into a
			// failed run.
			require(server.isDedicatedServer() && !server.usesAuthentication(), "Disposable offline dedicated server required");
			require("127.0.0.1".equals(server.getLocalIp()), "Loopback bind required");
			require(Files.readString(Path.of(System.getProperty("bleachcraft.tutorialLoadTestMarker", "")))
					.trim().equals(MARKER), "Marker mismatch");
			require(island != null, "No tutorial_island level");
			Files.createDirectories(output);
			// Counts come from a comma-separated property (default 10 then 50); blanks are
			// skipped, duplicates are kept and run again, and a non-number throws
			// NumberFormatException, which fails the run.
			for (String c : System.getProperty("bleachcraft.tutorialLoadTestCounts", "10,50").split(",")) {
				if (!c.isBlank()) counts.add(Integer.parseInt(c.trim()));
			}
			for (String s : System.getProperty("bleachcraft.tutorialLoadTestScenarios",
					"shared,shared_enemies,copies,copies_enemies").split(",")) {
				if (!s.isBlank()) scenarios.add(s.trim());
			}
			// Properties are given in seconds and multiplied by 20 to get ticks: the default 60
			// becomes 1200 ticks. Integer.getInteger falls back to the default when the property
			// is missing or not a number.
			settle = 20 * Integer.getInteger("bleachcraft.tutorialLoadTestSettle", 60);
			sample = 20 * Integer.getInteger("bleachcraft.tutorialLoadTestSample", 60);
			cooldown = 20 * Integer.getInteger("bleachcraft.tutorialLoadTestCooldown", 30);

			report.put("status", "running");
			report.put("xmx", Runtime.getRuntime().maxMemory());
			report.put("pid", ProcessHandle.current().pid());
			report.put("viewDistance", server.getPlayerList().getViewDistance());
			report.put("simulationDistance", server.getPlayerList().getSimulationDistance());
			report.put("counts", counts);
			report.put("scenarios", scenarios);
			report.put("settleSeconds", settle / 20);
			report.put("sampleSeconds", sample / 20);
			TutorialIslandLayout layout = TutorialIslandLayout.get();
			report.put("island", Map.of("origin", layout.origin().toShortString(), "sizeX", layout.sizeX(),
					"sizeY", layout.sizeY(), "sizeZ", layout.sizeZ(), "slotSpacing", 2048,
					"sections", layout.sectionCount()));
			report.put("borderAtStart", border());
			report.put("diskAtStart", disk());
			// Hooks leak into QaBotPlayers as its per-packet check; finish removes the hook.
			QaBotPlayers.leakCheck = this::leak;
			// First write happens here, so a report with status "running" exists before any phase
			// runs.
			write();
			BleachcraftMod.LOGGER.info("Tutorial load test started: counts {} scenarios {}", counts, scenarios);
		}

		void tick() throws Exception {
			if (finished) {
				// apaga el servidor cuando se cumple la espera fijada en finish
				if (server.overworld().getGameTime() >= stopAt) {
					// active is cleared before the halt so that any further tick events return
					// early.
					active = null;
					server.halt(false);
				}
				return;
			}
			// Caps the whole run at 4200 seconds of wall time since the Run was built; going past
			// that throws and the run finishes as failed.
			require(System.nanoTime() - wallStart < 4_200_000_000_000L, "Fixture timeout");
			// timer is incremented before recordTick, so the first recorded tick of a phase
			// carries timer 1.
			timer++;
			recordTick();
			switch (mode) {
				// The baseline settles for 400 ticks and samples for 600, is measured as scenario
				// "baseline" with 0 bots, and then the first count starts.
				case BASELINE_SETTLE -> { if (timer >= 400) enter(Mode.BASELINE_SAMPLE); }
				case BASELINE_SAMPLE -> {
					trackChunks();
					if (timer >= 600) { measure("baseline", 0); startCount(); }
				}
				case JOINING -> {
					// One bot joins per tick, so 50 bots take 50 ticks. Each starts at its stand
					// point for the first scenario's slot.
					if (bots.size() < n) {
						final int i = bots.size();
						bots.add(QaBotPlayers.join(server, name(i), island,
								stand(i, slotFor(scenarios.get(0), i)), 180F));
					} else enter(Mode.LOGIN_WAIT);
				}
				case LOGIN_WAIT -> {
					// Ready means every bot has lived at least 100 ticks. Any disconnect fails at
					// once, and not being ready after 2400 ticks in this phase also fails.
					final boolean ready = bots.stream().allMatch(bot -> bot.tickCount >= 100);
					for (ServerPlayer b : bots) require(!b.hasDisconnected(), "Bot disconnected at login: " + b.getScoreboardName());
					if (ready) {
						for (ServerPlayer b : bots) setUpBot(b);
						// slotCheck runs only during the first count, because its result is stored
						// once under "slotCheck".
						if (!report.containsKey("slotCheck")) report.put("slotCheck", slotCheck());
						scenarioIndex = 0;
						// scenarioIndex restarts at 0 for every count, and arrange moves the run
						// into SETTLE.
						arrange();
					} else require(timer < 2_400, "Bots never finished logging in");
				}
				case SETTLE -> {
					if (timer >= settle) {
						enter(Mode.SAMPLE);
						// Packet counters and the chunk baseline are reset here, so packet rates
						// cover only the sample window.
						QaBotPlayers.resetPackets();
						sampleStartMs = System.currentTimeMillis();
						chunksAtSampleStart = island.getChunkSource().getLoadedChunksCount();
					}
				}
				case SAMPLE -> {
					trackChunks();
					if (timer >= sample) {
						measure(scenarios.get(scenarioIndex), n);
						// Later scenarios reuse the same connected bots without rejoining them;
						// after the last scenario, enemies are discarded and all bots leave before
						// the cooldown.
						if (++scenarioIndex < scenarios.size()) { arrange(); }
						else {
							clearEnemies();
							QaBotPlayers.leaveAll();
							enter(Mode.COOLDOWN);
						}
					}
				}
				case COOLDOWN -> {
					if (timer >= cooldown) {
						// After the cooldown, this row records what stays loaded once the bots
						// have gone, labelled for example "after_50_bots_left".
						final Map<String, Object> after = new LinkedHashMap<>();
						after.put("label", "after_" + n + "_bots_left");
						after.put("playersOnline", server.getPlayerList().getPlayerCount());
						after.put("islandChunks", island.getChunkSource().getLoadedChunksCount());
						after.put("islandEntities", count(island.getAllEntities()));
						results.add(after);
						// liberar slots de este lote para que el siguiente recuento reclame desde cero
						for (ServerPlayer b : bots) {
							TutorialSlots.get(server).release(b.getUUID());
							InnerWorldSlots.release(b.getUUID());
						}
						bots.clear();
						// finish(null) marks the report "complete" once every count has run.
						if (++countIndex < counts.size()) startCount(); else finish(null);
					}
				}
				default -> { }
			}
		}

		/**
		 * Resets timer and the buffers of the phase being entered: SETTLE clears settle ticks, and
		 * the sample phases clear sample ticks and the peak chunk count.
		 */
		void enter(Mode next) {
			mode = next;
			timer = 0;
			if (next == Mode.SETTLE) { settleTicks.clear(); settleStartMs = System.currentTimeMillis(); }
			if (next == Mode.SAMPLE || next == Mode.BASELINE_SAMPLE) {
				sampleTicks.clear();
				maxChunks = 0;
				sampleStartMs = System.currentTimeMillis();
			}
		}

		void startCount() {
			n = counts.get(countIndex);
			BleachcraftMod.LOGGER.info("Tutorial load test: {} bots joining", n);
			enter(Mode.JOINING);
		}

		/**
		 * For n=50 and i=7 this gives "LB50_07"; including n keeps names from one count distinct
		 * from the next.
		 */
		String name(int i) { return String.format("LB%d_%02d", n, i); }

		/**
		 * Scenario flags come only from the name's prefix or suffix: "copies_enemies" is copies
		 * but not instanced, and "inner_instanced" is both inner and instanced.
		 */
		static boolean copies(String scenario) { return scenario.startsWith("copies"); }
		static boolean instanced(String scenario) { return scenario.endsWith("_instanced"); }
		static boolean inner(String scenario) { return scenario.startsWith("inner"); }

		// reparte los bots en un círculo de 20 bloques alrededor del centro de la arena
		Vec3 innerStand(int i, PlacedArena arena) {
			// Spaces bots evenly by index: with 4 bots, bot 1 sits at angle π/2, 20 blocks along
			// +X from the arena centre. Math.max keeps the divisor at least 1.
			final double angle = i * (Math.PI * 2.0D / Math.max(1, bots.size()));
			return surface(arena.centerX() + 0.5D + Math.sin(angle) * 20.0D,
					arena.centerZ() + 0.5D + Math.cos(angle) * 20.0D);
		}

		// carga el chunk y coloca el punto justo sobre la superficie
		Vec3 surface(double x, double z) {
			// Floors to block coordinates; >> 4 gives the chunk coordinate even for negatives, so
			// block -17 falls in chunk -2.
			final int bx = Mth.floor(x), bz = Mth.floor(z);
			// Loading the chunk first lets the heightmap be read; the point is placed 0.1 above
			// the highest motion-blocking, non-leaf block.
			island.getChunk(bx >> 4, bz >> 4);
			return new Vec3(x, island.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) + 0.1D, z);
		}

		/** Comprueba el reparto de slots con el interruptor de isla compartida apagado y encendido. */
		Map<String, Object> slotCheck() {
			// Takes at most the first five bots. With the switch off their slots should all
			// differ; after release, with the switch on they should all be 0 and none should hold
			// a copy slot. pass is the AND of those three checks.
			final Map<String, Object> out = new LinkedHashMap<>();
			final int k = Math.min(5, bots.size());
			final TutorialSlots slots = TutorialSlots.get(server);
			final List<Integer> off = new ArrayList<>();
			final List<Integer> on = new ArrayList<>();
			try {
				BleachServerConfig.overrideTutorialSharedIsland(false);
				for (int i = 0; i < k; i++) off.add(TutorialIslandService.slot(bots.get(i)));
				// Releasing between the two passes lets the switch-on pass start with no slots
				// held, which noneHeld depends on.
				for (int i = 0; i < k; i++) slots.release(bots.get(i).getUUID());
				BleachServerConfig.overrideTutorialSharedIsland(true);
				for (int i = 0; i < k; i++) on.add(TutorialIslandService.slot(bots.get(i)));
				boolean noneHeld = true;
				for (int i = 0; i < k; i++) noneHeld &= slots.find(bots.get(i).getUUID()).isEmpty();
				final boolean distinct = off.stream().distinct().count() == off.size();
				final boolean zero = on.stream().allMatch(v -> v == 0);
				out.put("switchOffSlots", off);
				out.put("switchOffDistinct", distinct);
				out.put("switchOnSlots", on);
				out.put("switchOnAllZero", zero);
				out.put("switchOnNoCopyHeld", noneHeld);
				out.put("pass", distinct && zero && noneHeld);
			} finally {
				// The finally block resets the override with null and releases the slots even when
				// a slot call throws.
				BleachServerConfig.overrideTutorialSharedIsland(null);
				for (int i = 0; i < k; i++) slots.release(bots.get(i).getUUID());
			}
			return out;
		}

		/**
		 * null = el paquete pertenece al contexto del bot o es del entorno compartido del
		 * servidor de prueba; cualquier otro devuelve la fuga exacta al reporte.
		 */
		String leak(ServerPlayer bot, Packet<?> packet) {
			// Entity packets are judged by the owner of the entity they name; positional packets
			// by the instance context or the nearest enemy; any other packet only by the current
			// instance context.
			final UUID self = bot.getUUID();
			final UUID context = Instances.current();
			if (packet instanceof ClientboundAddEntityPacket add) {
				final Entity e = bot.level().getEntity(add.getId());
				// Players count as owning themselves, so another bot's spawn packet is reported as
				// add_entity_player rather than add_entity.
				return foreign(e, self) ? (e instanceof ServerPlayer ? "add_entity_player" : "add_entity") : null;
			}
			if (packet instanceof ClientboundSoundEntityPacket entitySound) {
				return foreign(bot.level().getEntity(entitySound.getId()), self) ? "sound_entity" : null;
			}
			// los sonidos posicionales no conocen su emisor: se atribuyen al enemigo más cercano
			if (packet instanceof ClientboundSoundPacket soundPacket) {
				// The sound id is appended to the kind, so each distinct sound gets its own entry
				// in leakOrigins.
				final String id = soundPacket.getSound().value().location().toString();
				final String kind = positional("sound", context, self,
						soundPacket.getX(), soundPacket.getY(), soundPacket.getZ());
				return kind == null ? null : traced(kind + " " + id);
			}
			if (packet instanceof ClientboundLevelParticlesPacket particles) {
				return positional("particles", context, self, particles.getX(), particles.getY(), particles.getZ());
			}
			if (packet instanceof ClientboundExplodePacket explode) {
				return positional("explode", context, self, explode.center().x, explode.center().y, explode.center().z);
			}
			if (packet instanceof ClientboundLevelEventPacket event) {
				return positional("level_event", context, self,
						event.getPos().getX() + 0.5D, event.getPos().getY(), event.getPos().getZ() + 0.5D);
			}
			// cualquier otra categoría debe pertenecer al contexto del bot o al entorno del servidor
			return context == null || context.equals(self) ? null : traced("other_context:" + packet.type().id().getPath());
		}

		// pila reducida de cada categoría presente (una por categoría)
		final Map<String, List<String>> leakOrigins = new ConcurrentHashMap<>();

		/** Apunta el código propio/nativo que provocó la categoría por primera vez. */
		String traced(String kind) {
			// computeIfAbsent captures a stack only the first time a kind appears; measure copies
			// and clears the map, so each sample keeps one trace per kind. Only mod frames outside
			// the qa package, ServerLevel and entity frames are kept, with at most 14.
			leakOrigins.computeIfAbsent(kind, k -> {
				List<String> frames = new ArrayList<>();
				for (StackTraceElement f : new Throwable().getStackTrace()) {
					String c = f.getClassName();
					if ((c.startsWith("net.mcreator.") && !c.contains(".qa."))
							|| c.startsWith("net.minecraft.server.level.ServerLevel")
							|| c.startsWith("net.minecraft.world.entity."))
						frames.add(c.substring(c.lastIndexOf('.') + 1) + "." + f.getMethodName() + ":" + f.getLineNumber());
					if (frames.size() >= 14) break;
				}
				return frames;
			});
			return kind;
		}

		/**
		 * With a context set, any context other than the bot's is a leak. Without one, the owner
		 * of the nearest enemy within 6 blocks (squared 36) decides: an enemy 5 blocks away (25)
		 * qualifies, one 7 blocks away (49) does not.
		 */
		private String positional(String kind, UUID context, UUID self, double x, double y, double z) {
			if (context != null) return context.equals(self) ? null : kind + "_other_context";
			UUID nearest = null;
			double best = 36.0D;
			for (Entity e : enemies) {
				final double d = e.distanceToSqr(x, y, z);
				// The strict < keeps the earlier enemy in the list when two are equally close.
				if (d < best) { best = d; nearest = ownerOf(e, 0); }
			}
			return nearest != null && !nearest.equals(self) ? kind + "_near_other_encounter" : null;
		}

		/**
		 * A missing entity or one with no owner is never foreign.
		 */
		private static boolean foreign(Entity e, UUID self) {
			final UUID owner = e == null ? null : ownerOf(e, 0);
			return owner != null && !owner.equals(self);
		}

		// El owner se adjunta tanto por tag/persistent data QA como por Ownership real.
		private static UUID ownerOf(Entity e, int depth) {
			if (e instanceof ServerPlayer player) return player.getUUID();
			final UUID tagged = InstanceRules.parse(e.getPersistentData().getStringOr("bc_loadtest_owner", ""));
			// Follows Ownership.principal for up to four hops and stops when the principal is null
			// or the entity itself; a tagged owner wins at once.
			if (tagged != null || depth >= 4) return tagged;
			final Entity principal = Ownership.principal(e);
			return principal == null || principal == e ? null : ownerOf(principal, depth + 1);
		}

		/**
		 * Copy scenarios give bot i its own slot i; every other scenario shares slot 0.
		 */
		static int slotFor(String scenario, int i) { return copies(scenario) ? i : 0; }

		/**
		 * The stand point is the bot's step checkpoint in its slot, shifted along X by lateral.
		 */
		static Vec3 stand(int i, int slot) {
			return TutorialDirector.checkpointOf(slot, SPOTS[i % 3]).add(lateral(i), 0.0D, 0.0D);
		}

		/**
		 * (i / 3) % 7 - 3 runs from -3 to 3, times 1.5: bots 0 to 2 get -4.5, bots 9 to 11 get 0,
		 * bots 18 to 20 get +4.5, and bot 21 wraps to -4.5, sharing bot 0's spot in the same slot.
		 */
		static double lateral(int i) { return ((i / 3) % 7 - 3) * 1.5D; }

		/** Punto del encuentro, por detrás del checkpoint del paso. */
		static Vec3 middle(int i, int slot) {
			// For i=1 (GILLIAN) this gives the checkpoint plus (-4.5, 0, -22).
			final TutorialDirector.Step step = SPOTS[i % 3];
			return TutorialDirector.checkpointOf(slot, step)
					.add(lateral(i), 0.0D,
							step == TutorialDirector.Step.GILLIAN ? -MENOS_BACK : -CHECKPOINT_BACK);
		}

		/**
		 * Puts each bot into a completed character: survival mode, 500 health, invulnerable,
		 * Shinigami variables synced, and a COMPLETE snapshot saved as active slot 0 before the
		 * character flow is closed.
		 */
		void setUpBot(ServerPlayer who) {
			who.setGameMode(GameType.SURVIVAL);
			who.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0D);
			who.setHealth(500.0F);
			who.setInvulnerable(true);
			final BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(who);
			vars.Race = "Shinigami";
			vars.Rank = "Human";
			vars.CharacterName = "Loadbot";
			vars.syncPlayerVariables(who);
			final CharacterSlotsSavedData data = CharacterSlotsSavedData.get(server.overworld());
			final CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(who.getUUID());
			slots.setSlot(0, CharacterSlotSnapshot.capture(who, CharacterSlotSnapshot.CreationStage.COMPLETE));
			slots.setActiveSlot(0);
			data.markChanged();
			CharacterFlowService.close(who);
		}

		/**
		 * The order matters: old enemies are cleared and overrides set before bots move, bots are
		 * teleported before spawns target them, and tracking is refreshed after everything is
		 * placed.
		 */
		void arrange() {
			final String scenario = scenarios.get(scenarioIndex);
			clearEnemies();
			final boolean inner = inner(scenario);
			// Each shared-instance override is on only for instanced scenarios of its own world:
			// tutorial for non-inner names, inner world for inner names.
			BleachServerConfig.overrideTutorialSharedIsland(!inner && instanced(scenario));
			BleachServerConfig.overrideInnerWorldShared(inner && instanced(scenario));
			island = inner ? innerWorld : tutorial;
			require(island != null, "No level for " + scenario);
			final TutorialSlots slots = TutorialSlots.get(server);
			for (int i = 0; i < bots.size(); i++) {
				final ServerPlayer bot = bots.get(i);
				final int slot = slotFor(scenario, i);
				final Vec3 at;
				if (inner) {
					// Inner scenarios drop the tutorial slot and claim a "zangetsu" arena per bot.
					// Tutorial scenarios drop the inner arena, and either claim slot i for copies
					// or release the slot.
					slots.release(bot.getUUID());
					final PlacedArena arena = InnerWorldSlots.claim(bot.getUUID(), "zangetsu");
					require(arena != null, "No inner world slot for bot " + i);
					at = innerStand(i, arena);
				} else {
					InnerWorldSlots.release(bot.getUUID());
					if (copies(scenario)) slots.claim(bot.getUUID(), slot);
					else slots.release(bot.getUUID());
					at = stand(i, slot);
				}
				bot.setDeltaMovement(Vec3.ZERO);
				// Crossing is allowed before teleporting into the inner world.
				if (inner) InnerWorldArenaGuard.allowCrossing(bot);
				bot.teleportTo(island, at.x, at.y, at.z, Set.of(), 180F, 0F, true);
				bot.connection.resetPosition();
				// actualiza el seguimiento de chunks del bot en el nivel de destino
				island.getChunkSource().move(bot);
				// Invulnerability is set again after the teleport.
				bot.setInvulnerable(true);
			}
			if (inner) {
				for (int i = 0; i < bots.size(); i++) spawnInnerHollow(i, bots.get(i));
			} else if (scenario.endsWith("_enemies") || instanced(scenario)) {
				for (int i = 0; i < bots.size(); i++) spawnEncounter(i, bots.get(i), slotFor(scenario, i), instanced(scenario));
			}
			Instances.retrack(island);
			BleachcraftMod.LOGGER.info("Tutorial load test scenario {} with {} bots, {} enemies",
					scenario, bots.size(), enemies.size());
			enter(Mode.SETTLE);
		}

		void spawnEncounter(int i, ServerPlayer owner, int slot, boolean instanced) {
			final Vec3 at = middle(i, slot);
			final var step = SPOTS[i % 3];
			// Each step maps to one enemy type: FISHBONE to HOLLOW_FISHBONE_D, GILLIAN to
			// HOLLOW_MENOS, and everything else to YUME.
			final Mob spawned = switch (step) {
				case FISHBONE -> BleachEntities.HOLLOW_FISHBONE_D.get().create(island, EntitySpawnReason.TRIGGERED);
				case GILLIAN -> BleachEntities.HOLLOW_MENOS.get().create(island, EntitySpawnReason.TRIGGERED);
				default -> BleachEntities.YUME.get().create(island, EntitySpawnReason.TRIGGERED);
			};
			require(spawned != null, "Cannot create " + step);
			spawned.snapTo(at.x, at.y, at.z, 0F, 0F);
			spawned.addTag(TAG);
			spawned.getPersistentData().putString(TAG + "_owner", owner.getUUID().toString());
			if (instanced) Instances.tag(spawned, owner.getUUID());
			if (spawned instanceof ProceduralHollowEntity.CustomEntity gillian) {
				gillian.setTutorialTuning(true);
			}
			// Yume is bound to its owner, while the others just target the owner; fight() is
			// called only after addFreshEntity accepted the entity.
			if (spawned instanceof YumeEntity yume) yume.bindOwner(owner); else spawned.setTarget(owner);
			require(island.addFreshEntity(spawned), "Spawn refused: " + step);
			if (spawned instanceof YumeEntity yume) yume.fight();
			enemies.add(spawned);
		}

		void spawnInnerHollow(int i, ServerPlayer owner) {
			// Spawns 6 blocks from the bot toward the theme's island centre on the horizontal
			// plane: a bot 20 blocks east of the centre gets a spawn 14 blocks east of it.
			final int slot = InnerWorldSlots.slotOf(owner.getUUID());
			final InnerWorldTheme theme = InnerWorldThemeCatalog.slot(InnerWorldThemeCatalog.byId("zangetsu"), slot);
			final Vec3 toward = new Vec3(theme.islandCenterX() + 0.5D - owner.getX(), 0.0D,
					theme.islandCenterZ() + 0.5D - owner.getZ()).normalize();
			final Vec3 at = surface(owner.getX() + toward.x * 6.0D, owner.getZ() + toward.z * 6.0D);
			// alterna entre Adjuchas y Resurrección
			final var stage = (i % 2 == 0)
					? ArrancarBosses.InnerStage.ADJUCHAS
					: ArrancarBosses.InnerStage.RESURRECCION;
			final var fight = ArrancarBosses.spawnInnerHollow(island, at, stage, owner, null,
					new ArrancarBosses.Hooks() {});
			require(fight != null, "Inner Hollow refused for bot " + i);
			var boss = fight.boss();
			// Inner bosses get only the tag and the owner key, not an instance tag.
			boss.addTag(TAG);
			boss.getPersistentData().putString(TAG + "_owner", owner.getUUID().toString());
			enemies.add(boss);
		}

		void clearEnemies() {
			// Entities already removed are skipped, and the list is emptied, so a second call does
			// nothing.
			for (Entity e : enemies) if (!e.isRemoved()) e.discard();
			enemies.clear();
		}

		void recordTick() {
			// Reads the previous tick's duration from the ring at floorMod(count - 1, length):
			// count 250 with length 100 reads index 49.
			final int count = server.getTickCount();
			final long[] ring = server.getTickTimesNanos();
			if (count - 1 == skipTick || ring.length == 0) return;
			// Rounds to two decimal milliseconds: 12,345,678 ns becomes 1234.5678, rounds to 1235,
			// and ends as 12.35 ms.
			final double ms = Math.round(ring[Math.floorMod(count - 1, ring.length)] / 10_000.0D) / 100.0D;
			if (mode == Mode.SETTLE) settleTicks.add(new double[] { ms, timer });
			if (mode == Mode.SAMPLE || mode == Mode.BASELINE_SAMPLE) sampleTicks.add(new double[] { ms, timer });
		}

		void trackChunks() {
			// The chunk count is polled every 20 ticks to track the sample's peak.
			if (timer % 20 == 0) maxChunks = Math.max(maxChunks, island.getChunkSource().getLoadedChunksCount());
		}

		/**
		 * The bots parameter is the count put in the row, which is 0 for the baseline; this.bots
		 * is the list of connected bot players.
		 */
		void measure(String scenario, int bots) throws Exception {
			final long sampleEndMs = System.currentTimeMillis();
			final Map<String, Object> row = new LinkedHashMap<>();
			row.put("scenario", scenario);
			row.put("bots", bots);
			row.put("sharedIslandInstancing", BleachServerConfig.tutorialSharedIsland());
			// estado real en el momento de medir: la causa de una anomalía queda en el propio json
			row.put("playersOnline", server.getPlayerList().getPlayerCount());
			row.put("botsConnected", this.bots.stream().filter(b -> !b.hasDisconnected()).count());
			row.put("enemiesAlive", enemies.stream().filter(enemy -> !enemy.isRemoved() && enemy.isAlive()).count());
			row.put("botsEntityTicking", this.bots.stream().filter(b -> island.isPositionEntityTicking(b.blockPosition())).count());
			row.put("enemiesInLevel", enemies.stream().filter(enemy -> island.getEntity(enemy.getUUID()) != null).count());
			row.put("settleStartEpochMs", settleStartMs);
			row.put("sampleStartEpochMs", sampleStartMs);
			row.put("sampleEndEpochMs", sampleEndMs);
			row.put("msptSettle", SystemsNetworkAudit.summary(settleTicks));
			row.put("msptSample", SystemsNetworkAudit.summary(sampleTicks));
			row.put("islandChunksAtSampleStart", chunksAtSampleStart);
			row.put("islandChunks", island.getChunkSource().getLoadedChunksCount());
			row.put("islandChunksMax", Math.max(maxChunks, island.getChunkSource().getLoadedChunksCount()));
			int all = 0;
			for (ServerLevel level : server.getAllLevels()) all += level.getChunkSource().getLoadedChunksCount();
			row.put("allChunks", all);
			row.put("islandEntities", count(island.getAllEntities()));
			int entities = 0;
			for (ServerLevel level : server.getAllLevels()) entities += count(level.getAllEntities());
			row.put("allEntities", entities);
			final Map<String, Integer> types = new TreeMap<>();
			for (Entity e : island.getAllEntities()) types.merge(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString(), 1, Integer::sum);
			row.put("islandEntityTypes", types);
			Map<String, Object> packets = QaBotPlayers.packets(12);
			// Elapsed time has a floor of 1 ms. For 60,000 ms and 120,000 packets, perSecond is
			// 2000, and with 50 bots perBotPerSecond is 40.0, rounded to one decimal.
			final double seconds = Math.max(1L, sampleEndMs - sampleStartMs) / 1000.0D;
			final long total = ((Number) packets.get("total")).longValue();
			packets.put("perSecond", Math.round(total / seconds));
			packets.put("perBotPerSecond", bots == 0 ? 0.0D : Math.round((total / seconds) / bots * 10.0D) / 10.0D);
			row.put("packetsToBots", packets);
			// fugas a lo largo del sample, por categoría, con la pila que causó la primera
			row.put("leakOrigins", new TreeMap<>(leakOrigins));
			leakOrigins.clear();
			// posición de los bots respecto al borde del mundo
			if (bots > 0) row.put("border", borderFor(scenario));
			// Marks this tick, whose GC and save follow, so that recordTick drops it.
			skipTick = server.getTickCount();
			// Heap is read after two GC requests and reported in MiB (1,048,576 bytes).
			System.gc();
			System.gc();
			final MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
			row.put("heapUsedMiB", Math.round(memory.getHeapMemoryUsage().getUsed() / 1_048_576D));
			row.put("heapCommittedMiB", Math.round(memory.getHeapMemoryUsage().getCommitted() / 1_048_576D));
			final long saveStart = System.nanoTime();
			// The save is timed with nanoTime and reported as saveMs.
			server.saveEverything(true, true, true);
			row.put("saveMs", (System.nanoTime() - saveStart) / 1_000_000L);
			row.put("disk", disk());
			results.add(row);
			BleachcraftMod.LOGGER.info("Tutorial load test {} x{}: mspt {} chunks {} entities {}",
					scenario, bots, ((Map<?, ?>) row.get("msptSample")).get("mean"), row.get("islandChunks"), row.get("islandEntities"));
			write();
		}

		/** Borde del nivel y los bots que quedan fuera de él. */
		Map<String, Object> borderFor(String scenario) {
			// All bots outside the border are counted, but at most 10 are named; farthestStandX is
			// the largest bot X.
			final Map<String, Object> out = border();
			int outside = 0;
			final List<String> outsideBots = new ArrayList<>();
			final WorldBorder b = island.getWorldBorder();
			for (ServerPlayer bot : bots) {
				if (!b.isWithinBounds(bot.blockPosition())) {
					outside++;
					if (outsideBots.size() < 10) outsideBots.add(bot.getScoreboardName() + "@" + bot.blockPosition().toShortString());
				}
			}
			out.put("botsOutside", outside);
			out.put("outsideSample", outsideBots);
			if (!bots.isEmpty())
				out.put("farthestStandX", bots.stream().mapToDouble(Entity::getX).max().orElse(0.0D));
			return out;
		}

		Map<String, Object> border() {
			final WorldBorder b = island.getWorldBorder();
			final Map<String, Object> out = new LinkedHashMap<>();
			out.put("size", b.getSize());
			out.put("centerX", b.getCenterX());
			out.put("centerZ", b.getCenterZ());
			out.put("minX", b.getMinX());
			out.put("maxX", b.getMaxX());
			return out;
		}

		Map<String, Object> disk() throws IOException {
			// Sums size and file count for files whose path under the world folder contains
			// "tutorial_island", grouped by the name of each file's parent folder. Same-named
			// folders on different paths merge, and backslashes are normalised first.
			final Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
			final Map<String, long[]> sums = new TreeMap<>();
			try (Stream<Path> files = Files.walk(root)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					final String rel = root.relativize(file).toString().replace('\\', '/');
					if (!rel.contains("tutorial_island") || !Files.isRegularFile(file)) continue;
					final String folder = file.getParent().getFileName().toString();
					final long[] sum = sums.computeIfAbsent(folder, k -> new long[2]);
					sum[0] += Files.size(file);
					sum[1]++;
				}
			}
			final Map<String, Object> out = new LinkedHashMap<>();
			long total = 0L;
			for (Map.Entry<String, long[]> e : sums.entrySet()) {
				out.put(e.getKey(), Map.of("bytes", e.getValue()[0], "files", e.getValue()[1]));
				total += e.getValue()[0];
			}
			out.put("totalBytes", total);
			return out;
		}

		/**
		 * Counts by iterating, since the argument is only an Iterable.
		 */
		static int count(Iterable<Entity> entities) {
			int total = 0;
			for (Entity ignored : entities) total++;
			return total;
		}

		/**
		 * Runs only once. failedIn is captured before mode becomes DONE, and the halt is set 200
		 * overworld ticks ahead. Cleanup errors are swallowed so the status is still written, and
		 * a write error is only logged.
		 */
		void finish(Throwable error) {
			if (finished) return;
			finished = true;
			final String failedIn = mode + " scenario " + (scenarioIndex < scenarios.size() ? scenarios.get(scenarioIndex) : "-") + " n=" + n;
			mode = Mode.DONE;
			// deja 200 ticks antes de apagar el servidor
			stopAt = server.overworld().getGameTime() + 200L;
			try {
				BleachServerConfig.overrideTutorialSharedIsland(null);
				BleachServerConfig.overrideInnerWorldShared(null);
				for (ServerPlayer b : bots) InnerWorldSlots.release(b.getUUID());
				QaBotPlayers.leakCheck = null;
				clearEnemies();
				QaBotPlayers.leaveAll();
			} catch (Throwable ignored) { }
			report.put("status", error == null ? "complete" : "failed");
			if (error != null) {
				report.put("failure", error.toString());
				report.put("failedIn", failedIn);
				BleachcraftMod.LOGGER.error("Tutorial load test failed", error);
			}
			try {
				write();
			} catch (Exception failure) {
				BleachcraftMod.LOGGER.error("Cannot write the tutorial load test", failure);
			}
		}

		/**
		 * Rewrites the whole pretty-printed report each time, replacing the previous file.
		 */
		void write() throws Exception {
			report.put("results", results);
			Files.writeString(output.resolve("tutorial-loadtest.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(report));
		}
	}

	/**
	 * The thrown IllegalStateException reaches the handlers in started or tick, which call finish
	 * with it.
	 */
	private static void require(boolean value, String message) {
		if (!value) throw new IllegalStateException(message);
	}
}
