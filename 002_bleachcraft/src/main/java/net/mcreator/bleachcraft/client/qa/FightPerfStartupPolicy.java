/*
 * Writes a one-time JSON receipt that records the startup configuration of a QA fight-performance
 * session before warmup. Static helpers gather the inputs: the process identity from
 * ProcessHandle, a class's code origin as a real-path file URI, and the current values of
 * PROPERTY_KEYS. publish checks the session context, the paths, the ownership marker in the world
 * folder, the process identity, the origins and the property and flag maps, then serializes the
 * receipt and writes it with CREATE_NEW. Each instance allows only one publish attempt, and every
 * path must already be absolute, normalized and equal to its real path.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.CodeSource;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class FightPerfStartupPolicy {
	static final String PROPERTY = "bleachcraft.fightPerfStartupPolicy";
	static final String FILE_NAME = "startup-policy-prewarmup.json";
	static final String SCHEMA = "fight-perf-startup-policy-v1";
	static final String START_PRECISION = "JAVA_PROCESS_HANDLE_START_INSTANT_NOT_WINDOWS_100NS";
	/**
	 * Read once at class load with Boolean.getBoolean, which matches "true" ignoring case, so
	 * later changes to the property are not seen by requested().
	 */
	private static final boolean REQUESTED = Boolean.getBoolean(PROPERTY);

	/**
	 * Limit in bytes (32768) for the UTF-8 encoded receipt, checked before anything is written.
	 */
	static final int MAX_BYTES = 32 * 1024;
	/**
	 * publish requires the properties map's key set to equal exactly these keys, including
	 * PROPERTY itself; this list order also sets the order actualProperties returns.
	 */
	static final List<String> PROPERTY_KEYS = List.of("bleachcraft.fightPerfStartupPolicy",
			"bleachcraft.hassheinRestPayloads.disable", "bleachcraft.reiatsuPassProfile", "bleachcraft.garmentGpu",
			"bleachcraft.garmentGpuProof", "bleachcraft.rigidGrouped.enabled",
			"bleachcraft.rigidGrouped.screenMetrics", "bleachcraft.fightPerfRigidGroupedProof",
			"bleachcraft.fightPerfRigidAdmissionDiagnostics", "bleachcraft.retainedFace.enabled",
			"bleachcraft.retainedFace.qaDistinctActors", "bleachcraft.retainedFace.performanceMeasurement",
			"bleachcraft.hairClipReuseDiagnostic", "bleachcraft.humanoidWorkAudit",
			"bleachcraft.renderTimelineObserver", "bleachcraft.fightPerfEyePairFidelity",
			"bleachcraft.qaBackground", "bleachcraft.fightPerfFinalizeRecording");
	/**
	 * The effective map must have exactly these keys, each with a non-null value.
	 */
	static final List<String> EFFECTIVE_KEYS = List.of("hassheinRestPayloadsDisabled", "garmentGpuEnabled",
			"garmentGpuProofRequested", "garmentGpuProofActive", "rigidGroupedEnabled",
			"rigidGroupedScreenMetricsEnabled", "rigidGroupedScreenMetricsProductionEnabled",
			"rigidGroupedProofRequested", "rigidGroupedProofActive", "rigidAdmissionDiagnosticsEnabled",
			"retainedFaceEnabled", "retainedFaceDistinctActors", "retainedFacePerformanceMeasurement",
			"hairClipReuseDiagnosticEnabled", "humanoidWorkAuditEnabled", "renderTimelineObserverConfigured",
			"reiatsuPassProfilerConfigured", "eyePairFidelityEnabled", "qaBackgroundEnabled",
			"recordingFinalizerEnabled");
	/**
	 * Set at the start of publish, before any check, so a failed first attempt still blocks every
	 * later call on the same instance.
	 */
	private boolean attempted;

	record Context(String session, String world, Path output, Path gameDirectory, Path worldPath, String state,
			String window, int repeat, int index) {
	}

	record ProcessIdentity(long pid, Instant startedUtc, Path executablePath) {
	}

	static boolean requested() {
		return REQUESTED;
	}

	/**
	 * orElseThrow fails if the platform reports no start instant or command; the executable path
	 * is normalized but not resolved through links, so publish's canonical check may still reject
	 * it.
	 */
	static ProcessIdentity currentProcess() {
		ProcessHandle process = ProcessHandle.current();
		ProcessHandle.Info info = process.info();
		return new ProcessIdentity(process.pid(), info.startInstant().orElseThrow(),
				Path.of(info.command().orElseThrow()).toAbsolutePath().normalize());
	}

	/**
	 * The location is resolved with toRealPath, which follows links, and is returned as a URI
	 * string in the form publish's origin check accepts.
	 */
	static String codeOrigin(Class<?> type) throws Exception {
		CodeSource source = type.getProtectionDomain().getCodeSource();
		if (source == null) {
			throw new IllegalStateException("Policy code origin unavailable");
		}
		return Path.of(source.getLocation().toURI()).toRealPath().toUri().toString();
	}

	/**
	 * Unset properties map to null, which publish accepts and the serializer writes as an explicit
	 * null.
	 */
	static Map<String, String> actualProperties() {
		Map<String, String> values = new LinkedHashMap<>();
		for (String key : PROPERTY_KEYS) {
			values.put(key, System.getProperty(key));
		}
		return values;
	}

	Map<String, Object> publish(Context context, ProcessIdentity process, Map<String, String> origins,
			Map<String, String> properties, Map<String, Boolean> effective) throws Exception {
		if (attempted) {
			throw new IllegalStateException("Startup policy publication already attempted");
		}
		attempted = true;
		// This one instant is used both to reject a start time in the future and as generatedUtc.
		Instant now = Instant.now();
		// The session must be 32 lowercase hex characters, and the world must be
		// "MenuQa-FightPerf-" followed by that same session; only the S7_r1 window in SCENE_READY
		// with repeat 1 and index 0 passes.
		if (context.session() == null || !context.session().matches("[a-f0-9]{32}")
				|| !("MenuQa-FightPerf-" + context.session()).equals(context.world())
				|| !"SCENE_READY".equals(context.state()) || !"S7_r1".equals(context.window())
				|| context.repeat() != 1 || context.index() != 0) {
			throw new IllegalArgumentException("Startup policy requires initial owned S7 SCENE_READY");
		}
		Path output = canonical(context.output());
		Path game = canonical(context.gameDirectory());
		Path world = canonical(context.worldPath());
		// The output must be a real directory named audit, and the world must be exactly
		// gameDirectory/saves/<world name>.
		if (!Files.isDirectory(output, LinkOption.NOFOLLOW_LINKS) || !"audit".equals(output.getFileName().toString())
				|| !world.equals(game.resolve("saves").resolve(context.world()))
				|| !Files.isDirectory(world, LinkOption.NOFOLLOW_LINKS)) {
			throw new IllegalArgumentException("Startup policy output or world binding differs");
		}
		Path marker = world.resolve(".bleachcraft-fightperf-qa");
		// Size is checked before the marker is read, so an oversized file is never loaded.
		if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS) || Files.size(marker) > 32 * 1024) {
			throw new IllegalArgumentException("Startup policy ownership marker unavailable");
		}
		JsonObject ownership = JsonParser.parseString(Files.readString(marker)).getAsJsonObject();
		if (!"FightPerfClientAudit".equals(ownership.get("owner").getAsString())
				|| !context.session().equals(ownership.get("session").getAsString())
				|| !context.world().equals(ownership.get("world").getAsString())) {
			throw new IllegalArgumentException("Startup policy ownership marker differs");
		}
		if (process.pid() <= 0 || process.startedUtc() == null || process.startedUtc().isAfter(now)) {
			throw new IllegalArgumentException("Startup policy process identity unavailable");
		}
		Path executable = canonical(process.executablePath());
		if (!Files.isRegularFile(executable, LinkOption.NOFOLLOW_LINKS)) {
			throw new IllegalArgumentException("Startup policy executable unavailable");
		}
		// An extra or missing key is rejected, and the loop below visits both keys in a fixed
		// order.
		if (!origins.keySet().equals(Set.of("audit", "hassheinCache"))) {
			throw new IllegalArgumentException("Startup policy code origin keys differ");
		}
		Map<String, String> checkedOrigins = new LinkedHashMap<>();
		for (String key : List.of("audit", "hassheinCache")) {
			String origin = origins.get(key);
			// Each origin, at most 2048 characters, is parsed as a URI, turned into a path and
			// checked with canonical before being stored again as a URI string.
			if (origin == null || origin.length() > 2048) {
				throw new IllegalArgumentException("Policy origin unavailable");
			}
			checkedOrigins.put(key, canonical(Path.of(URI.create(origin))).toUri().toString());
		}
		// Values may be null, but any value over 512 characters is rejected, and the policy
		// property must be exactly "true", which is stricter than requested().
		if (!properties.keySet().equals(new HashSet<>(PROPERTY_KEYS))
				|| properties.values().stream().anyMatch(value -> value != null && value.length() > 512)
				|| !"true".equals(properties.get(PROPERTY))) {
			throw new IllegalArgumentException("Startup policy actual property envelope differs");
		}
		if (!effective.keySet().equals(new HashSet<>(EFFECTIVE_KEYS)) || effective.containsValue(null)) {
			throw new IllegalArgumentException("Startup policy effective policy envelope differs");
		}
		// LinkedHashMap keeps insertion order, so the JSON fields appear in the order they are put
		// here.
		Map<String, Object> receipt = new LinkedHashMap<>();
		receipt.put("schema", SCHEMA);
		receipt.put("owner", "FightPerfClientAudit");
		receipt.put("session", context.session());
		receipt.put("world", context.world());
		receipt.put("outputPath", output.toString());
		receipt.put("gameDirectory", game.toString());
		receipt.put("worldPath", world.toString());
		receipt.put("state", context.state());
		receipt.put("window", context.window());
		receipt.put("repeat", context.repeat());
		receipt.put("generatedUtc", now.toString());
		receipt.put("generatedNanoTime", System.nanoTime());
		receipt.put("publishedBeforeWarmup", true);
		// Map.of has no defined iteration order, so these process fields may serialize in any
		// order.
		receipt.put("process", Map.of("pid", process.pid(), "startedUtc", process.startedUtc().toString(),
				"startedEpochMilli", process.startedUtc().toEpochMilli(), "startPrecision", START_PRECISION,
				"executablePath", executable.toString()));
		receipt.put("codeOrigins", Collections.unmodifiableMap(checkedOrigins));
		receipt.put("properties", Collections.unmodifiableMap(new LinkedHashMap<>(properties)));
		receipt.put("effective", Collections.unmodifiableMap(new LinkedHashMap<>(effective)));
		byte[] json = new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(receipt)
				.getBytes(StandardCharsets.UTF_8);
		// A large property or path set can push the receipt past MAX_BYTES; it is then rejected
		// with no file written.
		if (json.length > MAX_BYTES) {
			throw new IllegalArgumentException("Startup policy receipt exceeds bound");
		}
		// CREATE_NEW fails if the receipt already exists, so an earlier receipt in the same audit
		// folder is never overwritten.
		Files.write(output.resolve(FILE_NAME), json, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
		return Collections.unmodifiableMap(receipt);
	}

	private static Path canonical(Path path) throws Exception {
		// toRealPath fails on a missing path, and comparing its result with the input rejects
		// relative paths, "." or ".." segments and components reached through links; a passing
		// path is returned unchanged.
		if (path == null || !path.isAbsolute() || !path.normalize().equals(path) || !path.toRealPath().equals(path)) {
			throw new IllegalArgumentException("Startup policy path is not canonical and absolute");
		}
		return path;
	}
}
