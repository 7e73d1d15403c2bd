/*
 * Keeps at most one capture fault per render instance, tagged with its appearance and frame. An
 * instance stays blocked until its fault is cleared, or until it shows a different appearance in a
 * later frame. The map is capped at LIMIT entries. The next new failure after that sets a sticky
 * overflow flag that blocks every instance until clear() resets it. fail calls select first, so a
 * stale fault is dropped before the duplicate check.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderInstance;

/** Appearance-scoped capture-fault registry. */
final class ClothCaptureFaults {
    static final int LIMIT = 128;
    private final Map<HumanoidPlayerRenderInstance, Fault> faults = new LinkedHashMap<>();
    private boolean overflow;

    void select(HumanoidPlayerRenderInstance instance, String appearance) {
        select(instance, appearance, Long.MAX_VALUE);
    }

    /**
     * A fault is dropped only when the frame is strictly later and the appearance differs. For
     * example, a fault at frame 10 for "a" survives select at frame 10 with "b" but is removed at
     * frame 11 with "b". The two-argument forms pass MAX_VALUE when selecting and store MIN_VALUE
     * when failing.
     */
    void select(HumanoidPlayerRenderInstance instance, String appearance, long frame) {
        Fault fault = faults.get(instance);
        if (fault != null && frame > fault.frame && !fault.appearance.equals(appearance)) {
            faults.remove(instance);
        }
    }

    boolean fail(HumanoidPlayerRenderInstance instance, String appearance, String diagnostic) {
        return fail(instance, appearance, diagnostic, Long.MIN_VALUE);
    }

    /** Returns true when the selected instance was added or this overflow was newly reported. */
    boolean fail(HumanoidPlayerRenderInstance instance, String appearance, String diagnostic,
                 long frame) {
        select(instance, appearance, frame);
        // A second failure for an instance that already has a fault, or any failure after
        // overflow, records nothing and returns false.
        if (faults.containsKey(instance) || overflow) return false;
        // The 129th distinct failure sets overflow and returns true once. Nothing is stored for
        // that instance.
        if (faults.size() >= LIMIT) { overflow = true; return true; }
        // A null appearance or diagnostic throws here.
        faults.put(instance, new Fault(Objects.requireNonNull(appearance),
                Objects.requireNonNull(diagnostic), frame));
        return true;
    }

    /**
     * Overflow blocks every instance, including ones with no recorded fault.
     */
    boolean blocked(HumanoidPlayerRenderInstance instance) {
        return overflow || faults.containsKey(instance);
    }

    /**
     * A recorded diagnostic takes precedence over the overflow message. The result is empty when
     * neither applies.
     */
    String diagnostic(HumanoidPlayerRenderInstance instance) {
        Fault fault = faults.get(instance);
        return fault != null ? fault.diagnostic : overflow
                ? "capture fault capacity exhausted; explicit cloth retry required" : "";
    }

    /**
     * Removing single entries never resets overflow; only clear() does.
     */
    void clear(HumanoidPlayerRenderInstance instance) { faults.remove(instance); }
    /**
     * Removes every instance whose playerId equals the given id.
     */
    void clearPlayer(UUID player) { faults.keySet().removeIf(key -> key.playerId().equals(player)); }
    void clear() { faults.clear(); overflow = false; }
    int size() { return faults.size(); }
    private record Fault(String appearance, String diagnostic, long frame) {}
}
