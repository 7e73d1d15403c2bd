/*
 * Runs a check of the "bleachcraft biome" command through the real dispatcher over many server
 * ticks, with one call to tick per tick and all progress kept in static fields between calls. The
 * first call sets up a source that captures output, placed at the origin in the Silbern level. It
 * reads the native biome there and the first tag that holds it, then queues a distant locate.
 * Later calls step through phases: sampling while the distant query yields, then replacement and
 * cancel, a nearby lookup and a cached lookup, then a tag lookup. Private command and queue state
 * is read by reflection, and any failed check ends the run with a failure report.
 */
package net.mcreator.bleachcraft.command.tools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

public final class BiomeLocateCommandAudit {
	/**
	 * Keeps insertion order, and result() hands out this live map. It holds MESSAGES and SLICES by
	 * reference, so later additions to them show up in the report.
	 */
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final List<String> MESSAGES = new ArrayList<>();
	private static final List<Map<String, Object>> SLICES = new ArrayList<>();
	private static ServerLevel level;
	private static CommandSourceStack source;
	/**
	 * 0 is setup, 1 samples the distant query, 2 waits for the nearby search and 3 waits for the
	 * tag search.
	 */
	private static int phase;
	private static int startedTick;
	private static int lastTick;
	/**
	 * Baseline chunk count. Every later tick requires the count to still equal it.
	 */
	private static int loadedBefore;
	private static long previousSamples;
	private static String nearBiome;
	private static String tag;
	/**
	 * Once set, tick returns true at once and does no more work.
	 */
	private static boolean done;
	private static final BlockPos ORIGIN = new BlockPos(0, 64, 0);
	private static final String DISTANT = "bleachcraft:silbern/mariana_trench";

	private BiomeLocateCommandAudit() {
	}

	public static Map<String, Object> result() {
		return REPORT;
	}

	/**
	 * Returns true once the audit has ended, whether it passed or failed. Callers keep calling it
	 * until then.
	 */
	public static boolean tick(MinecraftServer server) {
		if (done)
			return true;
		try {
			int tick = server.getTickCount();
			if (phase == 0) {
				lastTick = tick;
				startedTick = tick;
				REPORT.put("status", "running");
				REPORT.put("messages", MESSAGES);
				REPORT.put("real_tick_samples", SLICES);
				level = server.getLevel(BleachDimensions.SILBERN);
				require(level != null, "Silbern dimension missing");
				loadedBefore = level.getChunkSource().getLoadedChunksCount();
				// Stores each system message as plain text. The cached-dispatch check counts these
				// to prove that a reply arrived.
				CommandSource capture = new CommandSource() {
					@Override
					public void sendSystemMessage(Component message) {
						MESSAGES.add(message.getString());
					}

					@Override
					public boolean acceptsSuccess() {
						return true;
					}

					@Override
					public boolean acceptsFailure() {
						return true;
					}

					@Override
					public boolean shouldInformAdmins() {
						return false;
					}
				};
				// Placing the source at ORIGIN makes the searches start there. cachedAtOrigin then
				// compares their cached results against ORIGIN.
				source = server.createCommandSourceStack().withSource(capture).withLevel(level).withPosition(new Vec3(ORIGIN.getX(), ORIGIN.getY(), ORIGIN.getZ()));
				// QuartPos converts block coordinates to quarter coordinates, so y 64 becomes 16.
				// Sampling the generator directly gives the biome that the search's first sample
				// should see.
				Holder<Biome> biome = level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(QuartPos.fromBlock(ORIGIN.getX()),
						QuartPos.fromBlock(ORIGIN.getY()), QuartPos.fromBlock(ORIGIN.getZ()), level.getChunkSource().randomState().sampler());
				nearBiome = biome.getRegisteredName();
				// Takes the first registry tag containing that biome and prefixes it with "#". It
				// stays null if there is none, and that case is only rejected in phase 2.
				tag = level.registryAccess().lookupOrThrow(Registries.BIOME).listTags().filter(value -> value.contains(biome))
						.map(value -> "#" + value.key().location()).findFirst().orElse(null);
				require(dispatch(server, "locate " + DISTANT) == 1, "Distant command did not enqueue");
				// One queued entry with zero samples shows that dispatch returned before any
				// search step ran. The && stops samples() from being called on an empty queue.
				require(pending(server) == 1 && samples(server) == 0L, "Dispatch executed search synchronously");
				REPORT.put("dispatch_returns_before_sampling", true);
				phase = 1;
				return false;
			}
			// Checked on every call after setup, measured from the first call.
			require(tick - startedTick <= 100, "Command lifecycle probe timed out");
			// Extra calls within the same server tick change nothing, so each slice covers real
			// elapsed ticks.
			if (tick == lastTick)
				return false;
			require(level.getChunkSource().getLoadedChunksCount() == loadedBefore, "Biome command loaded dimension chunks");
			if (phase == 1) {
				require(pending(server) == 1, "Distant query unexpectedly completed before yielding could be observed");
				long current = samples(server);
				long delta = current - previousSamples;
				// Each elapsed tick may add up to 512 samples. For example, going from tick 10 to
				// tick 12 allows a delta of at most 1024.
				require(delta >= 0L && delta <= 512L * (tick - lastTick), "Real-tick sampling exceeded the shared cap");
				SLICES.add(Map.of("tick", tick, "samples", current, "delta", delta));
				previousSamples = current;
				// After three slices, re-dispatching the same target must leave one entry with a
				// fresh zero-sample search.
				if (SLICES.size() >= 3) {
					require(current > 0L, "No real server tick advanced the query");
					require(dispatch(server, "locate " + DISTANT) == 1, "Replacement dispatch failed");
					require(pending(server) == 1 && samples(server) == 0L, "Replacement retained old work or doubled queue ownership");
					REPORT.put("replacement_restarts_one_request", true);
					require(dispatch(server, "cancel") == 1 && pending(server) == 0, "Cancel did not remove live request");
					REPORT.put("cancel_removes_work", true);
					require(dispatch(server, "locate " + nearBiome) == 1 && pending(server) == 1, "Nearby command failed to enqueue");
					phase = 2;
				}
			} else if (phase == 2 && pending(server) == 0) {
				require(cachedAtOrigin(server, nearBiome), "Actual command result differs from native first sample");
				REPORT.put("nearby_result_matches_native", true);
				// A second dispatch of a finished target must add a message without queuing
				// anything.
				int before = MESSAGES.size();
				require(dispatch(server, "locate " + nearBiome) == 1 && pending(server) == 0 && MESSAGES.size() > before,
						"Cached command failed to respond immediately");
				REPORT.put("cached_dispatch", true);
				require(tag != null, "No biome tag contains the nearby biome");
				require(dispatch(server, "locate " + tag) == 1 && pending(server) == 1, "Biome tag dispatch failed");
				phase = 3;
			} else if (phase == 3 && pending(server) == 0) {
				require(cachedAtOrigin(server, tag), "Tag lookup did not match native first sample");
				REPORT.put("tag_input", tag);
				// Returning 0 shows that no work was left behind after completion.
				require(dispatch(server, "cancel") == 0, "Completed search retained cancellable work");
				REPORT.put("loaded_chunks_before", loadedBefore);
				REPORT.put("loaded_chunks_after", level.getChunkSource().getLoadedChunksCount());
				REPORT.put("elapsed_real_ticks", tick - startedTick);
				REPORT.put("passed", true);
				REPORT.put("status", "complete");
				REPORT.put("limitations",
						"Actual dispatcher and server-tick lifecycle with captured console source; player logout/permission revocation are source-reviewed separately.");
				done = true;
			}
			// Only updated when a call gets through without failing.
			lastTick = tick;
		} catch (Exception error) {
			REPORT.put("passed", false);
			REPORT.put("status", "failed");
			REPORT.put("error", error.toString());
			try {
				if (source != null)
					dispatch(server, "cancel");
			} catch (Exception ignored) {
			}
			done = true;
		}
		return done;
	}

	/**
	 * A parse failure throws, and tick's catch turns it into a failed report.
	 */
	private static int dispatch(MinecraftServer server, String suffix) throws Exception {
		return server.getCommands().getDispatcher().execute("bleachcraft biome " + suffix, source);
	}

	/**
	 * The null instance reads the static SERVERS map, which is keyed by server.
	 */
	private static Object state(MinecraftServer server) throws Exception {
		return ((Map<?, ?>) field(BiomeLocateCommand.class, null, "SERVERS")).get(server);
	}

	/**
	 * Follows the state's work field to the deque inside BiomeLocateWorkQueue.
	 */
	private static Collection<?> queue(MinecraftServer server) throws Exception {
		Object state = state(server);
		Object work = field(state.getClass(), state, "work");
		return (Collection<?>) field(BiomeLocateWorkQueue.class, work, "queue");
	}

	private static int pending(MinecraftServer server) throws Exception {
		return queue(server).size();
	}

	/**
	 * Inspects only the head entry, and throws if the queue is empty, so callers check pending
	 * first. It finds the captured field whose type is the command's nested Request and reads that
	 * request's search.
	 */
	private static long samples(MinecraftServer server) throws Exception {
		Object work = queue(server).iterator().next();
		Object step = field(work.getClass(), work, "step");
		for (Field captured : step.getClass().getDeclaredFields()) {
			if (captured.getType().getName().equals(BiomeLocateCommand.class.getName() + "$Request")) {
				captured.setAccessible(true);
				Object request = captured.get(step);
				return ((BiomeLocateSearch) field(request.getClass(), request, "search")).samples();
			}
		}
		throw new IllegalStateException("QA could not inspect the queued request's sample counter");
	}

	/**
	 * A cached position equal to ORIGIN means the search matched at its very first sample.
	 */
	private static boolean cachedAtOrigin(MinecraftServer server, String target) throws Exception {
		Object state = state(server);
		Map<?, ?> cache = (Map<?, ?>) field(state.getClass(), state, "cache");
		for (Map.Entry<?, ?> entry : cache.entrySet()) {
			if (target.equals(field(entry.getKey().getClass(), entry.getKey(), "target")) && ORIGIN.equals(entry.getValue()))
				return true;
		}
		return false;
	}

	/**
	 * getDeclaredField searches only the given class, not its superclasses.
	 */
	private static Object field(Class<?> type, Object instance, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(instance);
	}

	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}
}
