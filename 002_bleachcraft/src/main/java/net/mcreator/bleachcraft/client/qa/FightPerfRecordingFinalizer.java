/*
 * Stops the JFR recording named fightdiag before shutdown and reports the outcome as an ordered
 * receipt map. The property-driven finish returns null unless the enable property is set.
 * Otherwise it builds a Request and delegates to an overload that takes the timeout and the
 * recording list as a supplier. That overload hands stop to await, which runs it on one daemon
 * thread and merges its result into a receipt prefilled as FAILED. stop checks the session/world
 * pairing, the sample boundary, the destination beside the audit directory and the recording's
 * settings before it stops the recording and checks the file.
 */
package net.mcreator.bleachcraft.client.qa;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;
import jdk.jfr.RecordingState;

final class FightPerfRecordingFinalizer {
    /**
     * Read through Boolean.getBoolean, so only the text "true", in any letter case, enables
     * finalization.
     */
    static final String ENABLE_PROPERTY = "bleachcraft.fightPerfFinalizeRecording";
    static final String DESTINATION_PROPERTY = "bleachcraft.fightPerfRecordingDestination";
    static final String RECORDING_NAME = "fightdiag";
    /**
     * 256 MiB, or 268,435,456 bytes: the recording's max size must equal this, and a finished file
     * this large or larger is treated as capped.
     */
    static final long CAP_BYTES = 256L * 1024L * 1024L;
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    record Request(String output, String session, String world, String destination, String lastSampleEndUtc) {}
    private FightPerfRecordingFinalizer() {}
    static Map<String, Object> finish(String output, String session, String world,
            String lastSampleEndUtc) {
        if (!Boolean.getBoolean(ENABLE_PROPERTY)) return null;
        Request request = new Request(output, session, world,
                System.getProperty(DESTINATION_PROPERTY, ""), lastSampleEndUtc);
        // The supplier is only evaluated later, on the worker thread inside stop.
        return finish(request, TIMEOUT, () -> FlightRecorder.getFlightRecorder().getRecordings());
    }
    static Map<String, Object> finish(Request request, Duration timeout,
            Supplier<List<Recording>> recordings) {
        // Because recordings.get() runs inside the callable, the lookup of recordings also counts
        // against the timeout.
        return await(request, timeout, () -> stop(request, recordings.get()));
    }
    // Runs the operation on a daemon thread with a timeout; always returns a receipt, FAILED unless it completed.
    static Map<String, Object> await(Request request, Duration timeout,
            Callable<Map<String, Object>> operation) {
        // Insertion order keeps the prefilled fields first; the operation's keys, none of which
        // overlap these, are appended after them.
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("schema", "fight-perf-pre-shutdown-recording-v1");
        receipt.put("session", request.session()); receipt.put("world", request.world());
        receipt.put("pid", ProcessHandle.current().pid());
        receipt.put("recordingName", RECORDING_NAME);
        receipt.put("destination", request.destination());
        receipt.put("lastSampleEndUtc", request.lastSampleEndUtc());
        receipt.put("requestedUtc", Instant.now().toString());
        receipt.put("timeoutMillis", timeout.toMillis());
        receipt.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
        // These defaults stay in place on every exception path, so a failed or timed-out stop
        // reports FAILED and false.
        receipt.put("completedBeforeShutdown", false);
        receipt.put("status", "FAILED");
        ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "fight-perf-recording-finalizer");
            // A daemon thread cannot keep the JVM alive if stop hangs.
            thread.setDaemon(true); return thread;
        });
        try {
            // A zero or negative timeout becomes an exception that the catch below turns into a
            // FAILED receipt with a failure message.
            if (timeout.isNegative() || timeout.isZero())
                throw new IllegalArgumentException("Invalid finalization timeout");
            Future<Map<String, Object>> future = executor.submit(operation);
            // A timeout surfaces as TimeoutException in the generic catch; cancel(true) interrupts
            // a still-running worker and has no effect once it has finished.
            try { receipt.putAll(future.get(timeout.toMillis(), TimeUnit.MILLISECONDS)); }
            finally { future.cancel(true); }
            // Reached only when get returned the operation's map without throwing.
            receipt.put("status", "COMPLETE"); receipt.put("completedBeforeShutdown", true);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt(); receipt.put("failure", e.toString());
        } catch (Exception e) { receipt.put("failure", e.toString()); }
        finally { executor.shutdownNow(); receipt.put("returnedUtc", Instant.now().toString()); }
        return receipt;
    }
    private static Map<String, Object> stop(Request request, List<Recording> recordings) throws Exception {
        // The session must be 32 lowercase hex characters, and the world must be that session
        // behind the "MenuQa-FightPerf-" prefix; for example, session "0123…" with 32 characters
        // pairs with world "MenuQa-FightPerf-0123…".
        if (request.session() == null || !request.session().matches("[a-f0-9]{32}") ||
                !("MenuQa-FightPerf-" + request.session()).equals(request.world()))
            throw new IllegalArgumentException("Recording finalization session/world mismatch");
        // A malformed timestamp makes Instant.parse throw, and that exception is recorded as the
        // failure.
        if (request.lastSampleEndUtc() == null || Instant.parse(request.lastSampleEndUtc()).isAfter(Instant.now()))
            throw new IllegalArgumentException("Completed sample boundary missing or in future");
        Path audit = Path.of(request.output()).toAbsolutePath().normalize(),
                destination = Path.of(request.destination());
        // The audit path must end in "audit", be a real directory that is not a link and already
        // be its own real path; the destination must then normalize to its sibling, e.g. output
        // /runs/x/audit requires /runs/x/sample.jfr.
        if (!destination.isAbsolute() || !"audit".equals(String.valueOf(audit.getFileName())) ||
                !Files.isDirectory(audit, LinkOption.NOFOLLOW_LINKS) || !audit.toRealPath().equals(audit) ||
                !destination.normalize().equals(audit.getParent().resolve("sample.jfr")) ||
                Files.isSymbolicLink(destination))
            throw new IllegalArgumentException("Recording destination is not the owned audit sibling");
        // An existing zero-byte file is accepted; any content makes stop refuse.
        if (Files.exists(destination) && Files.size(destination) != 0L)
            throw new IllegalStateException("Refusing to replace an existing nonempty recording");
        List<Recording> matches = recordings.stream()
                .filter(recording -> RECORDING_NAME.equals(recording.getName())).toList();
        // Both zero and several recordings with the name are rejected.
        if (matches.size() != 1)
            throw new IllegalStateException("Named recording missing or ambiguous");
        Recording recording = matches.getFirst();
        // Requires a running, to-disk recording capped at CAP_BYTES whose destination is this same
        // path.
        if (recording.getState() != RecordingState.RUNNING || !recording.isToDisk() ||
                recording.getMaxSize() != CAP_BYTES || recording.getDestination() == null ||
                !recording.getDestination().toAbsolutePath().normalize().equals(destination.normalize()))
            throw new IllegalStateException("Named recording state/disk/cap/destination mismatch");
        // The id is read before stop is called.
        long id = recording.getId();
        if (!recording.stop())
            throw new IllegalStateException("Named recording stop was not acknowledged");
        // The size is read from the destination file after the stop.
        long bytes = Files.size(destination);
        if (recording.getState() != RecordingState.CLOSED || bytes <= 0L || bytes >= CAP_BYTES)
            throw new IllegalStateException("Finalized recording is empty, capped, or not closed");
        Instant recordingStarted = recording.getStartTime(), recordingStopped = recording.getStopTime();
        if (recordingStarted == null || recordingStopped == null ||
                recordingStopped.isBefore(recordingStarted))
            throw new IllegalStateException("Finalized recording interval is unavailable or reversed");
        // stoppedUtc is the wall clock at return, separate from the recording's own stop time
        // reported beside it.
        return Map.of("recordingId", id, "stateBefore", "RUNNING",
                "stateAfter", recording.getState().name(), "stopAcknowledged", true,
                "bytes", bytes, "stoppedUtc", Instant.now().toString(),
                "recordingStartedUtc", recordingStarted.toString(),
                "recordingStoppedUtc", recordingStopped.toString(),
                "method", "exact-named-JFR-API-stop-to-existing-destination");
    }
}
