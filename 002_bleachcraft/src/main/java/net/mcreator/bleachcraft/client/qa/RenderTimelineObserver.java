/*
 * Gates a GPU timestamp timeline capture behind the bleachcraft.renderTimelineObserver system
 * property and keeps at most one active observer in static state. prepare checks the request,
 * swaps ownership through replaceOwner and, on the render thread with an OpenGL device whose
 * timestamp counter is 64 bits wide, builds a RenderTimelineRing over an EngineBackend holding a
 * 16-query pool. The static start, preFrame, beginFrame and postFrame hooks forward to the current
 * ring only while every setup check has passed, and they finish the ring as soon as it reports a
 * failure. finish closes the ring and merges its snapshot with backend metadata into a report map.
 */
package net.mcreator.bleachcraft.client.qa;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.GpuQueryPool;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalLong;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL33C;

/** Bounded GPU timeline QA observer. */
public final class RenderTimelineObserver {
	/**
	 * Read once at class initialisation; when false, prepare returns at once without creating an
	 * observer.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("bleachcraft.renderTimelineObserver");
	/**
	 * The observer the hooks drive; it stays in place when a newer request is refused, so its pool
	 * can still be closed later.
	 */
	private static RenderTimelineObserver current;
	/**
	 * Window generation counter shared by all observers; each prepare that passes the overflow
	 * check takes the next value.
	 */
	private static long windowSequence;
	/**
	 * Last frame id of the most recently terminated ring, passed as the next ring's starting frame
	 * so frame ids keep rising across windows.
	 */
	private static long frameSequence;
	/**
	 * These describe the latest request, which can differ from current when replaceOwner refused
	 * to displace an owner; requestUnavailable then holds the refusal reason.
	 */
	private static String requestedSession;
	private static String requestedWindow;
	private static String requestUnavailable;
	private final String session;
	private final String window;
	private RenderTimelineRing ring;
	private EngineBackend backend;
	private String unavailable;
	private String backendName;
	private double period;
	private int counterBits;
	private boolean cpuEligible;
	/**
	 * True once a query pool exists, or a ring was injected through the package constructor; while
	 * true and close has not been attempted, replaceOwner keeps this observer.
	 */
	private boolean ownsPool;

	static boolean configured() { return ENABLED; }
	private RenderTimelineObserver(String session, String window) { this.session = session; this.window = window; }
	/**
	 * Takes a prebuilt ring but no backend, so available() stays false and the frame hooks skip
	 * it, while cutoff and finish still reach the ring.
	 */
	RenderTimelineObserver(String session, String window, RenderTimelineRing ring) { this(session, window); this.ring = ring; ownsPool = ring != null; }
	/**
	 * Capture runs only for scenarios S0 and S2 with a non-blank session and output; any other
	 * request clears the owner instead.
	 */
	static boolean requestedFor(String session, String scenario, String output) { return ENABLED && session != null && !session.isBlank() && output != null && !output.isBlank() && ("S0".equals(scenario) || "S2".equals(scenario)); }
	/**
	 * Terminates the current owner before switching. If that owner holds a pool whose close was
	 * never attempted, for example because its finish ran off the render thread, it is kept and
	 * false is returned; with a non-null candidate the refusal is recorded so finish reports a
	 * blocked window instead of data.
	 */
	static boolean replaceOwner(RenderTimelineObserver candidate) {
		requestedSession = candidate == null ? null : candidate.session;
		requestedWindow = candidate == null ? null : candidate.window;
		requestUnavailable = null;
		if (current != null) {
			current.terminate();
			if (current.ownsPool && !current.ring.closeAttempted()) {
				if (candidate != null) requestUnavailable = "PRIOR_POOL_OWNERSHIP_UNCLOSED";
				return false;
			}
		}
		current = candidate;
		return true;
	}
	/**
	 * Only the OpenGL backend with a finite positive nanoseconds-per-tick period and a 64-bit
	 * timestamp counter qualifies; prepare passes true for both thread flags after checking them
	 * itself.
	 */
	static boolean admitted(String backend, double period, int bits, boolean platformThread, boolean contextMatches) {
		return "OpenGL".equals(backend) && Double.isFinite(period) && period > 0 && bits == 64 && platformThread && contextMatches;
	}
	/**
	 * Returns true whenever capture was requested, even if ownership was refused or setup fails;
	 * that outcome reaches finish through requestUnavailable or unavailable.
	 */
	static boolean prepare(String session, String window, String scenario, String output) {
		if (!ENABLED) return false;
		if (!requestedFor(session, scenario, output)) { replaceOwner(null); return false; }
		RenderTimelineObserver candidate = new RenderTimelineObserver(session, window);
		if (replaceOwner(candidate)) candidate.prepare();
		return true;
	}
	/**
	 * Each early return leaves a reason in unavailable, which keeps available() false; checks run
	 * as thread, context, CPU timer, backend, counter width, so the first failing one is the one
	 * reported.
	 */
	private void prepare() {
		try {
			if (windowSequence == Long.MAX_VALUE) { unavailable = "WINDOW_ID_OVERFLOW"; return; }
			// Taken before the remaining checks, so a refused setup still consumes a generation.
			long generation = ++windowSequence;
			Thread thread = Thread.currentThread();
			if (thread.isVirtual() || !RenderSystem.isOnRenderThread()) { unavailable = "RENDER_PLATFORM_THREAD_REQUIRED"; return; }
			GpuDevice device = RenderSystem.tryGetDevice();
			long context = Minecraft.getInstance().getWindow().handle();
			if (device == null || context == 0L || GLFW.glfwGetCurrentContext() != context) { unavailable = "CONTEXT_UNAVAILABLE"; return; }
			ThreadMXBean cpu = null;
			try {
				cpu = ManagementFactory.getThreadMXBean();
				// CPU time is optional: lack of support or an exception only clears cpuEligible,
				// and the ring then records -1 for CPU fields.
				cpuEligible = cpu.isCurrentThreadCpuTimeSupported() && cpu.isThreadCpuTimeEnabled();
			} catch (RuntimeException unavailableCpu) { cpuEligible = false; }
			backendName = device.getDeviceInfo().backendName();
			period = device.getDeviceInfo().timestampPeriod();
			if (!"OpenGL".equals(backendName)) { unavailable = "BACKEND_UNSUPPORTED"; return; }
			// Read through GL33C, which needs the GL context checked above to be current on this
			// thread.
			counterBits = GL33C.glGetQueryi(GL33C.GL_TIMESTAMP, GL33C.GL_QUERY_COUNTER_BITS);
			if (!admitted(backendName, period, counterBits, true, true)) { unavailable = "TIMESTAMP_CAPABILITY_UNAVAILABLE"; return; }
			backend = new EngineBackend(device, context, thread, cpu);
			// The ring starts from frameSequence so its frame ids continue after the previous
			// window; capacity 16384 equals RenderTimelineRing.MAX_RECORDS.
			ring = new RenderTimelineRing(backend, generation, frameSequence, period, cpuEligible, 16384);
			if (!backend.ownerValid()) { unavailable = "OWNERSHIP_CHANGED_DURING_SETUP"; terminate(); return; }
			// Sixteen queries give each of the ring's eight slots a start and end timestamp; the
			// pool is created only after the owner check, so a failed check leaves no pool to
			// close.
			backend.pool = device.createTimestampQueryPool(16);
			ownsPool = backend.pool != null;
		} catch (RuntimeException setupFailure) { unavailable = "SETUP_FAILED"; terminate(); }
	}
	/**
	 * Hooks run the ring only while available() holds. preFrame, beginFrame and postFrame then
	 * call closeFailed, so any ring failure finishes the ring and attempts the pool close right
	 * away, on the thread running the hook.
	 */
	static void start() { if (current != null && current.available()) current.ring.start(); }
	static void preFrame() { if (current != null && current.available()) { current.ring.preFrame(); current.closeFailed(); } }
	static void beginFrame() { if (current != null && current.available()) { current.ring.beginFrame(); current.closeFailed(); } }
	static void postFrame() { if (current != null && current.available()) { current.ring.postFrame(); current.closeFailed(); } }
	/**
	 * Unlike the frame hooks, cutoff needs only a ring, so sampling can be stopped even for an
	 * observer that is no longer available.
	 */
	static void cutoff() { if (current != null && current.ring != null) current.ring.cutoff(); }
	/**
	 * requestedWindow is null after a cleared request and requestUnavailable is set after a
	 * refused one; either blocks the retained owner from recording.
	 */
	private boolean available() { return requestedWindow != null && requestUnavailable == null && unavailable == null && ring != null && backend != null && backend.pool != null; }
	private void closeFailed() { if (ring.failed()) terminate(); }
	/**
	 * Stores the ring's last frame id after finish so the next ring continues numbering from it;
	 * repeated calls are harmless because ring.finish returns early once close was attempted.
	 */
	private void terminate() { if (ring != null) { ring.finish(); frameSequence = ring.lastFrameId(); } }
	/**
	 * Returns null with no observer or after a cleared request. A refused request yields a blocked
	 * report naming the retained owner and its close state; otherwise the ring snapshot is
	 * extended with session, backend and layout metadata, and a setup that never built a ring
	 * reports terminal with no coverage.
	 */
	static Map<String, Object> finish() {
		if (current == null) return null;

		current.terminate();
		if (requestedWindow == null) return null;
		if (requestUnavailable != null) {
			Map<String, Object> blocked = new LinkedHashMap<>();
			blocked.put("schema", "bleachcraft-render-timeline-v1");
			blocked.put("session", requestedSession);
			blocked.put("window", requestedWindow);
			blocked.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
			blocked.put("unavailable", requestUnavailable);
			blocked.put("retainedOwnerSession", current.session);
			blocked.put("retainedOwnerWindow", current.window);
			blocked.put("ownerCloseAttempted", current.ring.closeAttempted());
			blocked.put("ownerCloseAcknowledged", current.ring.closeAcknowledged());
			blocked.put("cleanupVerified", current.ring.closeAcknowledged());
			blocked.put("terminalAcknowledged", false);
			blocked.put("coverageComplete", false);
			return blocked;
		}
		// snapshot returns a new LinkedHashMap, so the metadata below is appended after the ring's
		// counters in insertion order.
		Map<String, Object> out = current.ring == null ? new LinkedHashMap<>() : current.ring.snapshot();
		out.put("schema", "bleachcraft-render-timeline-v1");
		out.put("session", current.session);
		out.put("window", current.window);
		out.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
		out.put("backend", current.backendName);
		out.put("counterBits", current.counterBits);
		out.put("periodNsPerTick", current.period);
		out.put("cpuEligibleBeforeMetricsBegin", current.cpuEligible);
		out.put("unavailable", current.unavailable);
		out.put("javaVersion", System.getProperty("java.version"));
		out.put("definition", "Inclusive event-handler GameRenderer GPU timeline; submission wall and optional charged-thread CPU context. Extraction/blit/submit/present excluded. No causal subtraction or gain acceptance.");
		out.put("rawLayout", "frame,window,gpuStartBits,gpuEndBits,wallStartNs,wallEndNs,cpuStartNs,cpuEndNs,threadStart,threadEnd,completionFrame,cpuValidBit");
		out.put("rawStatus", "1 reserved, 2 complete GPU, 3 invalid GPU, 4 incomplete; CPU absent unless final field bit 1 is set");
		if (current.ring == null) {
			out.put("terminalAcknowledged", true);
			out.put("closeAttempted", false);
			out.put("closeAcknowledged", false);
			out.put("coverageComplete", false);
		}
		return out;
	}
	public static void close() { if (current != null) current.terminate(); }
	/**
	 * Ties the ring to the exact thread, device and GL context captured in prepare; every query
	 * access rechecks them and throws IllegalStateException on mismatch, which the ring records as
	 * a BACKEND failure.
	 */
	private static final class EngineBackend implements RenderTimelineRing.Backend {
		private final GpuDevice device;
		private final long context;
		private final Thread thread;
		private final ThreadMXBean cpu;
		private GpuQueryPool pool;
		private EngineBackend(GpuDevice device, long context, Thread thread, ThreadMXBean cpu) {
			this.device = device;
			this.context = context;
			this.thread = thread;
			this.cpu = cpu;
		}
		public boolean ownerValid() { return Thread.currentThread() == thread && !thread.isVirtual() && RenderSystem.isOnRenderThread() && RenderSystem.tryGetDevice() == device && GLFW.glfwGetCurrentContext() == context; }
		public long threadId() { return Thread.currentThread().threadId(); }
		public boolean cpuEnabled() { return cpu != null && cpu.isCurrentThreadCpuTimeSupported() && cpu.isThreadCpuTimeEnabled(); }
		public long cpuTime() { return cpu.getCurrentThreadCpuTime(); }
		public long nanoTime() { return System.nanoTime(); }
		public void write(int index) { requireOwner(index); device.createCommandEncoder().writeTimestamp(pool, index); }
		/**
		 * Non-blocking: an empty OptionalLong means the timestamp is not ready, so false is
		 * returned and destination is left untouched for a retry on a later frame.
		 */
		public boolean read(int index, long[] destination, int offset) { requireOwner(index); OptionalLong value = pool.getValue(index); if (value.isEmpty()) return false; destination[offset] = value.getAsLong(); return true; }
		public void close() { if (!ownerValid()) throw new IllegalStateException("Timeline pool owner changed"); if (pool != null) pool.close(); }
		/**
		 * Indices 0 to 15 match the 16-query pool.
		 */
		private void requireOwner(int index) { if (index < 0 || index >= 16 || pool == null || !ownerValid()) throw new IllegalStateException("Timeline query ownership or index invalid"); }
	}
}
