/*
 * Measures one performance window at a time on the client. begin records starting values: CPU and
 * allocation counters for the calling thread and the server thread, JVM GC totals, the server tick
 * count, entity counts and the state of several render metric collectors, then resets and enables
 * the Reiatsu pass profiler. framePre and framePost are called each frame; they store
 * frame-to-frame intervals in a fixed static buffer and add up the time between each matched pair.
 * end takes closing readings, restores the profiler's earlier enabled state and builds an ordered
 * map of rates, percentiles and notes. Counters that cannot be read are carried as -1 and reported
 * as null.
 */
package net.mcreator.bleachcraft.client.qa;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.sun.management.ThreadMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.render.garment.GarmentGpuQaMetrics;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuPassProfiler;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedScreenMetrics;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.Entity;

/**
 * Client/integrated-server QA measurement windows. Frame distribution uses consecutive frame-pre
 * intervals; partial intervals at the start/end boundaries are excluded from tail statistics.
 */
public final class FightPerfMetrics {
	/**
	 * Holds 120,000 intervals, about 2,000 seconds of frames at 60 fps; intervals beyond this are
	 * counted in overflow, not stored.
	 */
	private static final int MAX_INTERVALS = 120_000;
	/**
	 * Every window reuses this buffer. begin resets only intervalCount, so slots past the count
	 * keep data from earlier windows, and summarize copies just the first count entries.
	 */
	private static final long[] INTERVALS = new long[MAX_INTERVALS];
	private static final java.lang.management.ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
	/**
	 * Per-thread allocation counters come from the com.sun extension interface. When the platform
	 * bean lacks it, this is null and every allocation figure becomes -1, reported as null.
	 */
	private static final ThreadMXBean ALLOC = THREADS instanceof ThreadMXBean value ? value : null;
	private static boolean active;
	private static String window;
	private static long startNs;
	private static long epochMs;
	/**
	 * Zero means no framePre has run in this window yet, so the first call stores no interval and
	 * the partial interval at the start is left out.
	 */
	private static long previousPre;
	/**
	 * Nonzero only between a framePre and its framePost; framePost clears it, so a post with no
	 * matching pre is ignored.
	 */
	private static long preNs;
	private static long renderNs;
	private static long frames;
	private static long renderCalls;
	private static long overflow;
	private static int intervalCount;
	/**
	 * Id of the thread that called begin; serverThread is -1 when no thread named "Server thread"
	 * exists.
	 */
	private static long renderThread;
	private static long serverThread;
	/**
	 * Starting values for the window, each -1 when its counter was unavailable; end subtracts them
	 * through delta.
	 */
	private static long cpu0;
	private static long serverCpu0;
	private static long alloc0;
	private static long serverAlloc0;
	private static long totalAlloc0;
	private static long ticks0;
	private static long[] gc0;
	private static Map<String, Object> entities0;
	private static long pollNs;
	private static boolean previousProfilerEnabled;
	private static RigidGroupedScreenMetrics.Snapshot rigidGrouped0;
	private static GarmentGpuQaMetrics.Snapshot garmentGpu0;

	private FightPerfMetrics() {}

	public static void begin(String windowId) {
		// Only one window can be open, because all state is static and shared.
		if (active) throw new IllegalStateException("Fight metrics window already active: " + window);
		window = windowId;
		intervalCount = 0;
		pollNs = 0L;
		renderNs = 0L;
		preNs = 0L;
		previousPre = 0L;
		overflow = 0L;
		renderCalls = 0L;
		frames = 0L;
		renderThread = Thread.currentThread().threadId();
		// Looked up by name on each begin, so a window without an integrated server gets -1 and
		// null server metrics.
		serverThread = findThread("Server thread");
		try {
			// Counting is switched on before the starting values are read, so cpu() and
			// allocated() return real numbers; if the JVM refuses, the exception is ignored and
			// those metrics fall back to -1.
			if (THREADS.isThreadCpuTimeSupported() && !THREADS.isThreadCpuTimeEnabled()) THREADS.setThreadCpuTimeEnabled(true);
			if (ALLOC != null && ALLOC.isThreadAllocatedMemorySupported() && !ALLOC.isThreadAllocatedMemoryEnabled())
				ALLOC.setThreadAllocatedMemoryEnabled(true);
		} catch (UnsupportedOperationException | SecurityException ignored) {
		}
		Map<String, Object> before = ReiatsuPassProfiler.snapshot();
		// Keeps the profiler's earlier state so end can restore it after forcing it on for this
		// window.
		previousProfilerEnabled = Boolean.TRUE.equals(before.get("enabled"));
		ReiatsuPassProfiler.setEnabled(false);
		// The reset runs while the profiler is disabled; it is then enabled so the window's
		// profiler totals start from zero.
		ReiatsuPassProfiler.reset();
		ReiatsuPassProfiler.setEnabled(true);
		entities0 = entities();
		ticks0 = serverTicks();
		garmentGpu0 = GarmentGpuQaMetrics.beginWindow();
		cpu0 = cpu(renderThread);
		serverCpu0 = cpu(serverThread);
		alloc0 = allocated(renderThread);
		serverAlloc0 = allocated(serverThread);
		totalAlloc0 = totalAllocated();
		gc0 = gc();
		// A null start value makes end skip the closing snapshot and leave out the
		// rigid_grouped_screen key.
		rigidGrouped0 = RigidGroupedScreenMetrics.enabled() ? RigidGroupedScreenMetrics.snapshot() : null;
		epochMs = System.currentTimeMillis();
		// startNs and active are set last, so setup time stays outside the wall time and frame
		// callbacks are ignored until all starting values exist.
		startNs = System.nanoTime();
		active = true;
	}

	public static void framePre() {
		if (!active) return;
		long now = System.nanoTime();
		if (previousPre != 0L) {
			// Example: pre calls at 100 ms, 116 ms and 150 ms store the intervals 16 ms and 34 ms;
			// once the buffer is full, overflow grows instead and the distribution is marked
			// invalid.
			if (intervalCount < MAX_INTERVALS) INTERVALS[intervalCount++] = now - previousPre;
			else overflow++;
		}
		preNs = now;
		previousPre = now;
		// Poll cost is added to pollNs and reported separately, but it still falls inside the
		// frame interval being measured.
		long pollStart = System.nanoTime();
		ReiatsuPassProfiler.poll(); // poll time is tracked separately
		pollNs += System.nanoTime() - pollStart;
	}

	public static void framePost() {
		if (!active || preNs == 0L) return;
		// Clamped at zero so a negative clock difference cannot lower the total.
		renderNs += Math.max(0L, System.nanoTime() - preNs);
		renderCalls++;
		frames++;
		preNs = 0L;
	}

	public static Map<String, Object> end() {
		if (!active) throw new IllegalStateException("No active fight metrics window");
		long finish = System.nanoTime();
		// Clearing active first makes frame callbacks that arrive during the closing readings do
		// nothing.
		active = false;
		RigidGroupedScreenMetrics.Snapshot rigidGrouped1 = rigidGrouped0 == null ? null : RigidGroupedScreenMetrics.snapshot();
		long wallNs = finish - startNs;
		long cpu = delta(cpu0, cpu(renderThread));
		long serverCpu = delta(serverCpu0, cpu(serverThread));
		long allocation = delta(alloc0, allocated(renderThread));
		long serverAllocation = delta(serverAlloc0, allocated(serverThread));
		long totalAllocation = delta(totalAlloc0, totalAllocated());
		long[] gc1 = gc();
		long ticks = delta(ticks0, serverTicks());
		GarmentGpuQaMetrics.Snapshot garmentGpu1 = GarmentGpuQaMetrics.endWindow();
		Map<String, Object> gpu;
		// The finally block restores the profiler's earlier state even if snapshot throws.
		try { gpu = ReiatsuPassProfiler.snapshot(); }
		finally { ReiatsuPassProfiler.setEnabled(previousProfilerEnabled); }
		Map<String, Object> result = summarize(INTERVALS, intervalCount, frames, wallNs);
		result.put("window", window);
		result.put("epoch_start_ms", epochMs);
		// The end time is derived from the monotonic wall time, not a second clock read; for
		// example, 31.5e9 ns adds 31,500 ms to the start.
		result.put("epoch_end_ms", epochMs + wallNs / 1_000_000L);
		result.put("minimum_seconds", 30);
		// Valid only when the window lasted at least the 30 seconds given in minimum_seconds.
		result.put("duration_valid", wallNs >= 30_000_000_000L);
		result.put("interval_capacity", MAX_INTERVALS);
		result.put("interval_samples_dropped", overflow);
		// A distribution is valid only with no dropped samples and at least one full interval.
		result.put("frame_distribution_valid", overflow == 0L && intervalCount > 0);
		result.put("render_call_ms_avg", ratio(renderNs, 1_000_000.0 * renderCalls));
		result.put("render_thread_cpu_ms_per_frame", ratio(cpu, 1_000_000.0 * frames));
		result.put("render_thread_cpu_share_of_wall", ratio(cpu, wallNs));
		result.put("render_thread_cpu_definition", "ThreadMXBean CPU time excludes parked/sleeping/blocked time; driver spin and audit instrumentation CPU remain included. Not a GPU-wait subtraction estimate.");
		result.put("render_thread_alloc_bytes", available(allocation));
		result.put("render_thread_alloc_bytes_per_second", ratio(allocation, wallNs / 1_000_000_000.0));
		result.put("render_thread_alloc_kb_per_frame", ratio(allocation, 1024.0 * frames));
		result.put("server_ticks", available(ticks));
		// When ticks is -1 the denominator is negative, so ratio returns null.
		result.put("server_thread_cpu_ms_per_tick", ratio(serverCpu, 1_000_000.0 * ticks));
		result.put("server_thread_alloc_bytes", available(serverAllocation));
		result.put("server_thread_alloc_bytes_per_second", ratio(serverAllocation, wallNs / 1_000_000_000.0));
		result.put("server_thread_alloc_kb_per_tick", ratio(serverAllocation, 1024.0 * ticks));
		result.put("jvm_alloc_bytes_per_second", ratio(totalAllocation, wallNs / 1_000_000_000.0));
		result.put("gc_collections", available(delta(gc0[0], gc1[0])));
		result.put("gc_ms", available(delta(gc0[1], gc1[1])));
		result.put("gc_scope", "Whole JVM, shared by integrated server and client; cannot attribute GC to either thread.");
		IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
		result.put("server_avg_tick_ms_reported", server == null ? null : server.getAverageTickTimeNanos() / 1_000_000.0);
		result.put("server_tick_metric_definition", "Minecraft rolling reported average at end; not a window-exclusive tick distribution.");
		result.put("entities_start", entities0);
		result.put("entities_end", entities());
		result.put("reiatsu_profiler", normalizeProfiler(gpu, frames));
		result.put("profiler_poll_wall_ms", pollNs / 1_000_000.0);
		if (rigidGrouped0 != null) result.put("rigid_grouped_screen", RigidGroupedScreenMetrics.window(rigidGrouped0, rigidGrouped1));
		result.put("garment_gpu_activity", GarmentGpuQaMetrics.window(garmentGpu0, garmentGpu1));
		result.put("instrumentation_overhead", "GPU timestamps/CPU scopes and one nonblocking poll per frame are included in FPS/CPU; overhead is uncalibrated, not subtracted. Per-pass scopes may nest; GPU totals are not additive.");
		// These keys are written as null on purpose; the reasons are listed in
		// unavailable_metrics.
		result.put("reiatsu_pass_count_per_frame", null);
		result.put("reiatsu_capture_count_per_frame", null);
		result.put("draw_calls", null);
		result.put("vertices_submitted", null);
		result.put("vram_bytes", null);
		result.put("unavailable_metrics", Map.of(
			"draw_calls", "No full-frame counter instrumented",
			"vertices_submitted", "No full-frame counter instrumented",
			"vram_bytes", "No portable reliable in-use VRAM counter",
			"reiatsu_pass_count_per_frame", "Profiler labels are scoped stages, not all draw passes",
			"reiatsu_capture_count_per_frame", "No capture counter instrumented"));
		return result;
	}

	/**
	 * Works on a sorted copy of the first count samples, so the buffer order is left untouched and
	 * percentile and tailFps can index from the slow end.
	 */
	static Map<String, Object> summarize(long[] nanos, int count, long completedFrames, long wallNs) {
		long[] sorted = Arrays.copyOf(nanos, count);
		Arrays.sort(sorted);
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("seconds", wallNs / 1_000_000_000.0);
		r.put("frames", completedFrames);
		r.put("frame_interval_samples", count);
		r.put("fps_avg", ratio(completedFrames, wallNs / 1_000_000_000.0));
		// Divides full wall time by completed frames, so boundary time is counted here but not in
		// frame_interval_ms_avg.
		r.put("frame_ms_avg", completedFrames <= 0L ? null : wallNs / (1_000_000.0 * completedFrames));
		r.put("frame_interval_ms_avg", count == 0 ? null : Arrays.stream(sorted).average().orElseThrow() / 1_000_000.0);
		r.put("frame_ms_p95", percentile(sorted, 0.95));
		r.put("frame_ms_p99", percentile(sorted, 0.99));
		r.put("frame_ms_max", count == 0 ? null : sorted[count - 1] / 1_000_000.0);
		r.put("fps_1pct_low", tailFps(sorted, 0.01));
		r.put("fps_0_1pct_low", tailFps(sorted, 0.001));
		// Thresholds are in nanoseconds; 33,333,333 ns is one frame at 30 fps.
		r.put("hitches_gt_33_333ms", Arrays.stream(sorted).filter(n -> n > 33_333_333L).count());
		r.put("hitches_gt_50ms", Arrays.stream(sorted).filter(n -> n > 50_000_000L).count());
		r.put("hitches_gt_100ms", Arrays.stream(sorted).filter(n -> n > 100_000_000L).count());
		r.put("frame_metric_definition", "FPS = completed frame posts / full wall window; frame_ms_avg = full wall / completed posts. Tail distribution uses consecutive frame-pre intervals, excluding partial boundary intervals; nearest-rank percentiles. 1%/0.1% low = 1e9 / arithmetic mean of slowest ceil(N * fraction) intervals, at least one. No instantaneous-FPS averaging.");
		return r;
	}

	private static Double percentile(long[] sorted, double p) {
		// Nearest rank: with 10 samples, p95 gives ceil(9.5) - 1 = 9, the largest sample; with a
		// single sample every p picks index 0.
		return sorted.length == 0 ? null : sorted[Math.max(0, (int) Math.ceil(p * sorted.length) - 1)] / 1_000_000.0;
	}

	private static Double tailFps(long[] sorted, double fraction) {
		if (sorted.length == 0) return null;
		// At least one interval is always used. Example: with 250 intervals, the 1% low averages
		// the slowest ceil(2.5) = 3; if they are 40, 50 and 60 ms, the result is 1e9 * 3 / 150e6 =
		// 20 fps.
		int count = Math.max(1, (int) Math.ceil(sorted.length * fraction));
		double total = 0.0;
		for (int i = sorted.length - count; i < sorted.length; i++) total += sorted[i];
		// An all-zero tail gives null instead of dividing by zero.
		return total <= 0.0 ? null : 1_000_000_000.0 * count / total;
	}

	/**
	 * Copies the raw snapshot and rebuilds its labels map with string keys. Each label's values
	 * must include numeric gpuCompleted and cpuCount, and gpuTotalMs when any GPU query completed;
	 * entries whose value is not a map are dropped.
	 */
	private static Map<String, Object> normalizeProfiler(Map<String, Object> raw, long frames) {
		Map<String, Object> out = new LinkedHashMap<>(raw);
		Map<String, Object> labels = new LinkedHashMap<>();
		if (raw.get("labels") instanceof Map<?, ?> source) {
			for (Map.Entry<?, ?> entry : source.entrySet()) if (entry.getValue() instanceof Map<?, ?> values) {
				Map<String, Object> v = new LinkedHashMap<>();
				values.forEach((k, value) -> v.put(k.toString(), value));
				long completed = ((Number) values.get("gpuCompleted")).longValue();
				long cpuCount = ((Number) values.get("cpuCount")).longValue();
				// CPU scopes without a completed GPU result, clamped at zero; for example,
				// cpuCount 300 and gpuCompleted 280 give 20.
				long missing = Math.max(0L, cpuCount - completed);
				// With no completed GPU query, the averages become null rather than a misleading
				// zero.
				if (completed == 0L) {
					v.put("gpuAvgMs", null);
					v.put("gpuTotalMs", null);
				}
				v.put("gpu_missing_or_cpu_only_scopes", missing);
				// Divides the completed GPU total by all frames, so pending or dropped queries
				// lower this figure.
				v.put("gpu_ms_per_frame_completed_only", completed == 0L || frames == 0L ? null : ((Number) values.get("gpuTotalMs")).doubleValue() / frames);
				v.put("cpu_scopes_per_frame", ratio(cpuCount, frames));
				labels.put(entry.getKey().toString(), v);
			}
		}
		out.put("labels", labels);
		out.put("coverage_note", "Only existing instrumented Reiatsu stages. CPU-only scopes have no GPU query; gpuPending and gpuDropped are retained explicitly. No blocking drain at window end, so completed GPU totals can undercount.");
		return out;
	}

	/**
	 * Reads static machine and display details and does not depend on whether a window is active.
	 */
	public static Map<String, Object> snapshotEnvironment() {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("java_version", System.getProperty("java.version"));
		r.put("java_vm", System.getProperty("java.vm.name"));
		r.put("os", System.getProperty("os.name"));
		r.put("os_arch", System.getProperty("os.arch"));
		r.put("logical_processors", Runtime.getRuntime().availableProcessors());
		r.put("max_heap_bytes", Runtime.getRuntime().maxMemory());
		r.put("thread_cpu_supported", THREADS.isThreadCpuTimeSupported());
		r.put("thread_allocation_supported", ALLOC != null && ALLOC.isThreadAllocatedMemorySupported());
		Minecraft mc = Minecraft.getInstance();
		r.put("framebuffer_width", mc.getWindow().getWidth());
		r.put("framebuffer_height", mc.getWindow().getHeight());
		GpuDevice device = RenderSystem.tryGetDevice();
		r.put("gpu_device_info", device == null ? null : device.getDeviceInfo().toString());
		// True only when the system property is set to "true".
		r.put("gpu_profiler_configured", Boolean.getBoolean("bleachcraft.reiatsuPassProfile"));
		return r;
	}

	private static Map<String, Object> entities() {
		ClientLevel level = Minecraft.getInstance().level;
		Map<String, Object> r = new LinkedHashMap<>();
		// With no client level, both counts are null and the living-NPC key is left out.
		if (level == null) {
			r.put("client_entities", null);
			r.put("client_human_npcs", null);
			return r;
		}
		int npcs = 0, alive = 0;
		// Counts HumanNpcEntity instances among render-visible entities, and separately those
		// still alive.
		for (Entity e : level.entitiesForRendering()) if (e instanceof HumanNpcEntity npc) {
			npcs++;
			if (npc.isAlive()) alive++;
		}
		r.put("client_entities", level.getEntityCount());
		r.put("client_human_npcs", npcs);
		r.put("client_living_human_npcs", alive);
		return r;
	}

	private static long findThread(String name) {
		for (long id : THREADS.getAllThreadIds()) {
			ThreadInfo info = THREADS.getThreadInfo(id);
			// getThreadInfo returns null for threads that ended after the id list was taken, so
			// those are skipped.
			if (info != null && info.getThreadName().equals(name)) return id;
		}
		return -1L;
	}

	/**
	 * Returns -1 for a missing thread or when CPU timing is unsupported or disabled, so delta
	 * yields -1 further down.
	 */
	private static long cpu(long id) { return id < 0 || !THREADS.isThreadCpuTimeSupported() || !THREADS.isThreadCpuTimeEnabled() ? -1L : THREADS.getThreadCpuTime(id); }
	private static long allocated(long id) { return id < 0 || ALLOC == null || !ALLOC.isThreadAllocatedMemorySupported() || !ALLOC.isThreadAllocatedMemoryEnabled() ? -1L : ALLOC.getThreadAllocatedBytes(id); }
	private static long totalAllocated() { return ALLOC == null || !ALLOC.isThreadAllocatedMemorySupported() || !ALLOC.isThreadAllocatedMemoryEnabled() ? -1L : ALLOC.getTotalThreadAllocatedBytes(); }
	/**
	 * The tick counter comes from the integrated server and is -1 when playing without one.
	 */
	private static long serverTicks() { IntegratedServer server = Minecraft.getInstance().getSingleplayerServer(); return server == null ? -1L : server.getTickCount(); }

	/**
	 * Sums every collector's count and time, skipping values a collector reports as -1. For
	 * example, counts of 12 and -1 give 12, and a total is -1 only when no collector reported one.
	 */
	private static long[] gc() {
		long count = 0L, time = 0L;
		boolean haveCount = false, haveTime = false;
		for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
			long c = bean.getCollectionCount();
			long t = bean.getCollectionTime();
			if (c >= 0L) {
				count += c;
				haveCount = true;
			}
			if (t >= 0L) {
				time += t;
				haveTime = true;
			}
		}
		return new long[]{haveCount ? count : -1L, haveTime ? time : -1L};
	}

	/**
	 * Gives -1 when the start value was unavailable or the counter went down, so an unavailable
	 * end value (-1) also gives -1; for example, delta(500, 800) = 300.
	 */
	private static long delta(long before, long after) { return before < 0L || after < before ? -1L : after - before; }
	private static Long available(long n) { return n < 0L ? null : n; }
	/**
	 * Null for an unavailable numerator or a zero or negative denominator, such as a window with
	 * no completed frames.
	 */
	private static Double ratio(long numerator, double denominator) { return numerator < 0L || denominator <= 0.0 ? null : numerator / denominator; }
}
