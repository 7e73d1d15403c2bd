/*
 * Records sampled GPU frame timings in a fixed ring of eight timestamp-query pairs, one frame in
 * every eight, storing each sample as a 12-long row in a flat array. beginFrame reserves a slot
 * and record and writes the start timestamp, postFrame writes the end timestamp and marks the slot
 * complete, and a later preFrame reads the oldest complete slot without blocking and validates its
 * duration. The first failure stops sampling through cutoff, and finish closes the backend once on
 * the owning thread. snapshot reports every record with its status, the counters and a coverage
 * verdict.
 */
package net.mcreator.bleachcraft.client.qa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Single-owner cyclic GPU timeline observations without blocking rendering reads. */
final class RenderTimelineRing {
	interface Backend {
		boolean ownerValid();
		long threadId();
		boolean cpuEnabled();
		long cpuTime();
		long nanoTime();
		void write(int index);
		boolean read(int index, long[] destination, int offset);
		void close();
	}
	private enum Failure { NONE, OWNERSHIP, MISSING_POST, INVALID_GPU, CLOCK, OVERFLOW, BACKEND, CLOSE }
	/**
	 * Slot s uses query indices 2*s and 2*s+1, so PAIRS pairs need a backend with 16 queries.
	 */
	static final int PAIRS = 8, MAX_RECORDS = 16384, STRIDE = 12;
	static final int FRAME = 0, WINDOW = 1, GPU_START = 2, GPU_END = 3, WALL_START = 4, WALL_END = 5;
	static final int CPU_START = 6, CPU_END = 7, THREAD_START = 8, THREAD_END = 9, COMPLETED_FRAME = 10, DETAIL = 11;
	/**
	 * Per-record status codes; slots reuse RESERVED, COMPLETE and INVALID_GPU, with 0 meaning
	 * free.
	 */
	static final byte RESERVED = 1, COMPLETE = 2, INVALID_GPU = 3, INCOMPLETE = 4;
	private final Backend backend;
	/**
	 * Maps each ring slot to the record it is filling.
	 */
	private final int[] slotRecord = new int[PAIRS];
	private final byte[] slots = new byte[PAIRS], status;
	private final long windowId;
	private final double period;
	private final boolean cpuEligible;
	private final long[] records;
	/**
	 * lastClosedFrame is the frameId of the last postFrame that closed a slot, used to spot a
	 * second post in the same frame.
	 */
	private long frameId, ordinal, attempted, completed, invalid, missingPost, duplicatePost, ringFullDrops, storageFullDrops, lastClosedFrame=-1;
	/**
	 * head is the oldest in-flight slot, tail the next to reserve, and open the slot between
	 * beginFrame and postFrame, or -1.
	 */
	private int head, tail, inFlight, recordCount, open=-1, pendingAtCutoff;
	private boolean started, selected, cutoff, terminalAcknowledged, closeAttempted, closeAcknowledged;
	private Failure failure = Failure.NONE;
	/**
	 * frameId is incremented at each preFrame, so the first recorded frame gets firstFrameId plus
	 * one.
	 */
	RenderTimelineRing(Backend backend, long windowId, long firstFrameId, double period, boolean cpuEligible, int capacity) {
		if (backend == null || capacity < 1 || capacity > MAX_RECORDS || !Double.isFinite(period) || period <= 0) throw new IllegalArgumentException("Invalid timeline observer configuration");
		this.backend = backend;
		this.windowId = windowId;
		this.frameId = firstFrameId;
		this.period = period;
		this.cpuEligible = cpuEligible;
		this.records = new long[capacity * STRIDE];
		this.status = new byte[capacity];
	}
	void start() { if (!cutoff) started = true; }
	void preFrame() {
		if (!started || cutoff) return;
		// A slot still open at the next preFrame means postFrame was skipped; the ring fails and
		// closes at once.
		if (open >= 0) { missingPost++; fail(Failure.MISSING_POST); finish(); return; }
		if (frameId == Long.MAX_VALUE || ordinal == Long.MAX_VALUE) { fail(Failure.OVERFLOW); return; }
		// Ordinals 0, 8, 16 and so on select their frame, so only every eighth frame reaches
		// beginFrame's reservation.
		frameId++; selected = ordinal++ % PAIRS == 0;
		// Only the oldest slot is read, and only after postFrame marked it COMPLETE; at most one
		// slot drains per frame.
		if (inFlight==0 || slots[head]!=COMPLETE) return;
		int record = slotRecord[head], offset = record * STRIDE;
		try {
			// A false read means the GPU result is not ready; nothing else changes, so the same
			// slot is retried next frame. Values land straight in the record row.
			if (!owner() || !backend.read(head * 2, records, offset + GPU_START) || !owner() || !backend.read(head * 2 + 1, records, offset + GPU_END)) return;
			long start = records[offset + GPU_START], end = records[offset + GPU_END], delta = end - start;
			double nanos = delta * period;
			// Example: start 1000, end 1500, period 1.0 gives delta 500 and 500.0 ns, valid; an
			// end below start fails the unsigned compare and the sample becomes INVALID_GPU.
			boolean valid = Long.compareUnsigned(end, start) >= 0 && delta >= 0 && Double.isFinite(nanos);
			status[record] = valid ? COMPLETE : INVALID_GPU;
			// Holds the frame at which the result was read, not the sampled frame.
			records[offset + COMPLETED_FRAME] = frameId;
			if (!valid) { invalid++; slots[head] = INVALID_GPU; inFlight--; fail(Failure.INVALID_GPU); finish(); return; }
			// Freeing the slot and advancing head keeps readback in reservation order.
			completed++; slots[head] = 0; head = (head + 1) % PAIRS; inFlight--;
		} catch (RuntimeException failure) { fail(Failure.BACKEND); }
	}
	void beginFrame() {
		if (!started || cutoff || !selected) return;
		selected = false; attempted++;
		// A dropped sample has already been counted in attempted.
		if (inFlight == PAIRS) { ringFullDrops++; return; }
		if (recordCount == status.length) { storageFullDrops++; return; }
		int record = recordCount++, offset = record * STRIDE;
		slotRecord[tail] = record; slots[tail] = RESERVED; open = tail; tail = (tail + 1) % PAIRS; inFlight++;
		// CPU fields start at -1, meaning absent, so a skipped or failed CPU read stays
		// recognisable.
		status[record] = RESERVED; records[offset + FRAME] = frameId; records[offset + WINDOW] = windowId; records[offset + CPU_END] = -1L; records[offset + CPU_START] = -1L;
		// If ownership fails here the slot stays reserved, and fail's cutoff marks its record
		// INCOMPLETE.
		try { if (!owner()) return; records[offset + THREAD_START] = backend.threadId(); records[offset + CPU_START] = cpuNow(); records[offset + WALL_START] = backend.nanoTime(); if (!owner()) return; backend.write(open * 2); } catch (RuntimeException failure) { fail(Failure.BACKEND); }
	}
	void postFrame() {
		if (!started || cutoff) return;
		// With no open slot, a post in the frame whose slot was just closed counts as a duplicate;
		// posts on unsampled frames are ignored.
		if (open < 0) { if (lastClosedFrame == frameId) duplicatePost++; return; }
		int offset = slotRecord[open] * STRIDE;
		try { if (!owner()) return; backend.write(open * 2 + 1); records[offset + WALL_END] = backend.nanoTime(); records[offset + THREAD_END] = backend.threadId(); records[offset + CPU_END] = cpuNow();
			// DETAIL bit 1 marks CPU time usable: both readings present, non-decreasing, and taken
			// on the same thread.
			long cpu0 = records[offset + CPU_START], cpu1 = records[offset + CPU_END]; if (cpu0 >= 0 && cpu1 >= cpu0 && records[offset + THREAD_START] == records[offset + THREAD_END]) records[offset + DETAIL] = 1;
			// A negative wall interval fails the ring before the slot is marked COMPLETE, so
			// cutoff turns its record INCOMPLETE.
			if (records[offset + WALL_END] - records[offset + WALL_START] < 0) { fail(Failure.CLOCK); return; }
			slots[open] = COMPLETE; open = -1; lastClosedFrame = frameId;
		} catch (RuntimeException failure) { fail(Failure.BACKEND); }
	}
	private boolean owner() { if (backend.ownerValid()) return true; fail(Failure.OWNERSHIP); return false; }
	/**
	 * -1 means no CPU reading: not eligible at setup, no longer enabled, or the read threw.
	 */
	private long cpuNow() { if (!cpuEligible) return -1L; try { return backend.cpuEnabled() ? backend.cpuTime() : -1L; } catch (RuntimeException unavailable) { return -1L; } }
	/**
	 * Only the first failure reason is kept; every failure also cuts off sampling.
	 */
	private void fail(Failure reason) { if (failure == Failure.NONE) failure = reason; cutoff(); }
	boolean failed() { return failure != Failure.NONE; }
	long lastFrameId() { return frameId; }
	boolean closeAttempted() { return closeAttempted; }
	boolean closeAcknowledged() { return closeAcknowledged; }
	/**
	 * Runs once. Records in slots still reserved or awaiting readback become INCOMPLETE and the
	 * in-flight count is kept as pendingAtCutoff; a MISSING_POST failure was already counted by
	 * preFrame.
	 */
	void cutoff() {
		if (cutoff) return;
		cutoff = true; selected = false;
		if (open >= 0 && failure != Failure.MISSING_POST) missingPost++;
		pendingAtCutoff = inFlight;
		for (int slot = 0; slot < PAIRS; slot++) if (slots[slot] == RESERVED || slots[slot] == COMPLETE) status[slotRecord[slot]] = INCOMPLETE;
		open = -1;
	}
	/**
	 * Close is attempted at most once and only on the owning thread; off-thread the failure
	 * becomes OWNERSHIP and closeAttempted stays false, so a later finish on the right thread can
	 * still close. terminalAcknowledged is set however the attempt ends.
	 */
	void finish() {
		cutoff();
		if (terminalAcknowledged && closeAttempted) return;
		try { if (!backend.ownerValid()) { if (failure == Failure.NONE) failure = Failure.OWNERSHIP; }
			else if (!closeAttempted) { closeAttempted = true; backend.close(); closeAcknowledged = true; } }
		catch (RuntimeException closeFailure) { if (failure == Failure.NONE) failure = Failure.CLOSE; }
		finally { terminalAcknowledged = true; }
	}
	Map<String, Object> snapshot() {
		Map<String, Object> out = new LinkedHashMap<>();
		ArrayList<long[]> raw = new ArrayList<>(recordCount); ArrayList<Integer> states = new ArrayList<>(recordCount); ArrayList<Double> gpuNs = new ArrayList<>(recordCount);
		// gpuNs is null for every record whose status is not COMPLETE.
		for (int record = 0; record < recordCount; record++) { int offset=record*STRIDE; raw.add(Arrays.copyOfRange(records, offset, offset+STRIDE)); states.add((int)status[record]); gpuNs.add(status[record]==COMPLETE ? (records[offset+GPU_END]-records[offset+GPU_START])*period : null); }
		out.put("records", raw); out.put("recordStatus", states); out.put("gpuNs", gpuNs); out.put("stride", STRIDE); out.put("periodNsPerTick", period); out.put("windowGeneration", windowId); out.put("lastFrameId", frameId);
		out.put("attempted", attempted); out.put("completed", completed); out.put("invalid", invalid); out.put("pendingAtCutoff", pendingAtCutoff); out.put("missingPost", missingPost); out.put("duplicatePost", duplicatePost); out.put("ringFullDrops", ringFullDrops); out.put("storageFullDrops", storageFullDrops); out.put("recordReservations", recordCount); out.put("capacity", status.length);
		out.put("terminalAcknowledged", terminalAcknowledged); out.put("closeAttempted", closeAttempted); out.put("closeAcknowledged", closeAcknowledged);
		out.put("failure", failure.name());
		// Coverage is complete only when the close was acknowledged, nothing failed, at least one
		// sample completed, and no sample was invalid, pending, missing a post, duplicated or
		// dropped.
		out.put("coverageComplete", terminalAcknowledged && closeAcknowledged && failure == Failure.NONE && completed>0 && invalid == 0 && pendingAtCutoff == 0 && missingPost == 0 && duplicatePost == 0 && ringFullDrops == 0 && storageFullDrops == 0);
		return out;
	}
}
