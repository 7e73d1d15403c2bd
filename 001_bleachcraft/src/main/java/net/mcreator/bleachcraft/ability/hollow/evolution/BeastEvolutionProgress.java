/*
 * Holds one entity's Beast Evolution state: a variant id, earned points, per-task and per-material
 * counts, and sets of completed phases, purchased nodes and started trials, plus two flags. Spent
 * points are never stored; they are derived from the number of purchased nodes. The mutators set a
 * transient dirty flag that only clearDirty or copyFrom resets, so callers can tell when state
 * changed. The nested Serializer writes every field except the flag, and rebuilds earned points
 * from completed phases when a save lacks them.
 */
package net.mcreator.bleachcraft.ability.hollow.evolution;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.data.ValueIoCodecs;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

/**
 * Persistent Beast Evolution state stored as an entity attachment.
 *
 * Unspent points are the earned points minus the number of purchased nodes.
 */
public class BeastEvolutionProgress {
    /**
     * Used only by the serializer's fallback: for example, three completed phases with no stored
     * earnedPoints give 6 points.
     */
    private static final int POINTS_PER_PHASE = 2;

    /** Runtime variant id. */
    public String variant = "";

    /**
     * Evolution points earned.
     * Saves without this value fall back to completedPhases.size() * 2.
     */
    public int earnedPoints = 0;

    /** Objective progress: task id -> amount. */
    public final Map<String, Integer> taskProgress = new LinkedHashMap<>();

    /** Special material inventory: material id -> amount. */
    public final Map<String, Integer> materials = new LinkedHashMap<>();

    /** Completed phase ids. */
    public final Set<String> completedPhases = new LinkedHashSet<>();

    /**
     * Purchased node ids; each one costs one point.
     */
    public final Set<String> purchasedNodes = new LinkedHashSet<>();

    /**
     * Started trial ids.
     */
    public final Set<String> startedTrials = new LinkedHashSet<>();

    public boolean capstoneComplete = false;
    public boolean readyForMenos = false;

    /**
     * The serializer never writes this flag, so a freshly read instance starts clean.
     */
    private transient boolean dirty = false;

    public boolean isDirty() { return this.dirty; }

    public void markDirty() { this.dirty = true; }

    public void clearDirty() { this.dirty = false; }

    public int getPointsEarned() {
        // The public field can be assigned directly, so negative raw values are reported as 0.
        return Math.max(0, this.earnedPoints);
    }

    public int getPointsSpent() {
        return this.purchasedNodes.size();
    }

    public int getUnspentPoints() {
        // Clamped so that owning more nodes than earned points reports 0 instead of a negative
        // number; for example, 3 nodes with 2 points gives 0, not -1.
        return Math.max(0, this.getPointsEarned() - this.getPointsSpent());
    }

    public boolean addEarnedPoints(int amount) {
        if (amount <= 0) return false;
        // If the sum overflows to a negative value, the stored total becomes 0.
        this.earnedPoints = Math.max(0, this.earnedPoints + amount);
        this.markDirty();
        return true;
    }

    public int getTaskCount(String taskId) {
        Integer value = this.taskProgress.get(taskId);
        // Both a missing id and a stored negative value read as 0.
        return value == null ? 0 : Math.max(0, value);
    }

    public boolean setTaskCount(String taskId, int value) {
        if (!isValidId(taskId)) return false;
        int clamped = Math.max(0, value);
        int old = this.getTaskCount(taskId);
        // An unchanged value returns false and leaves the dirty flag alone; setting -5 on a
        // missing task is therefore a no-op, because both sides are 0.
        if (old == clamped) return false;

        this.taskProgress.put(taskId, clamped);
        this.markDirty();
        return true;
    }

    public boolean addTaskCount(String taskId, int amount, int max) {
        if (amount <= 0) return false;
        int current = this.getTaskCount(taskId);
        // A negative max counts as 0, and the result is capped at max even if that lowers the
        // count. For example, current 8, amount 5, max 10 gives 10, and current 12 with max 10
        // becomes 10. Id validation happens in setTaskCount.
        int next = Math.min(Math.max(0, max), current + amount);
        return this.setTaskCount(taskId, next);
    }

    public int getMaterialCount(String materialId) {
        Integer value = this.materials.get(materialId);
        return value == null ? 0 : Math.max(0, value);
    }

    public boolean addMaterial(String materialId, int amount) {
        if (!isValidId(materialId) || amount <= 0) return false;
        // Unlike task counts, material counts have no upper cap.
        int next = this.getMaterialCount(materialId) + amount;
        this.materials.put(materialId, next);
        this.markDirty();
        return true;
    }

    public boolean resetToVariant(String newVariant) {
        // A null variant becomes an empty string, and other values are trimmed; the method always
        // returns true.
        this.variant = newVariant == null ? "" : newVariant.trim();
        this.earnedPoints = 0;
        this.capstoneComplete = false;
        this.readyForMenos = false;
        this.taskProgress.clear();
        this.materials.clear();
        this.completedPhases.clear();
        this.purchasedNodes.clear();
        this.startedTrials.clear();
        this.markDirty();
        return true;
    }

    public boolean resetToVariantPreservingEarnedPoints(String newVariant) {
        // Read before resetToVariant zeroes the field, and taken clamped, so a stored negative
        // value is preserved as 0.
        int preserved = this.getPointsEarned();
        this.resetToVariant(newVariant);
        this.earnedPoints = preserved;
        this.markDirty();
        return true;
    }

    public BeastEvolutionProgress copy() {
        // copyFrom fills the new instance's own collections, so later changes to either object's
        // maps or sets do not affect the other.
        BeastEvolutionProgress copy = new BeastEvolutionProgress();
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(BeastEvolutionProgress other) {
        // A null source leaves this instance unchanged.
        if (other == null) return;
        this.variant = other.variant;
        this.earnedPoints = other.earnedPoints;
        this.capstoneComplete = other.capstoneComplete;
        this.readyForMenos = other.readyForMenos;

        this.taskProgress.clear();
        this.taskProgress.putAll(other.taskProgress);

        this.materials.clear();
        this.materials.putAll(other.materials);

        this.completedPhases.clear();
        this.completedPhases.addAll(other.completedPhases);

        this.purchasedNodes.clear();
        this.purchasedNodes.addAll(other.purchasedNodes);

        this.startedTrials.clear();
        this.startedTrials.addAll(other.startedTrials);

        // The dirty flag is copied as well, so a copy of a changed instance still reports itself
        // dirty.
        this.dirty = other.dirty;
    }

    private static boolean isValidId(String value) {
        // Whitespace-only ids are rejected, but accepted ids are stored untrimmed.
        return value != null && !value.trim().isEmpty();
    }

    /** ValueInput/ValueOutput attachment serializer. */
    public static final class Serializer implements IAttachmentSerializer<BeastEvolutionProgress> {
        @Override
        public BeastEvolutionProgress read(IAttachmentHolder holder, ValueInput input) {
            // Starts from field defaults, so any key missing from the input keeps its default
            // value.
            BeastEvolutionProgress data = new BeastEvolutionProgress();
            data.variant = input.getStringOr("variant", data.variant);
            data.capstoneComplete = input.getBooleanOr("capstoneComplete", data.capstoneComplete);
            data.readyForMenos = input.getBooleanOr("readyForMenos", data.readyForMenos);
            ValueIoCodecs.readIntMap(input, "taskProgress", data.taskProgress);
            ValueIoCodecs.readIntMap(input, "materials", data.materials);
            ValueIoCodecs.readStringSet(input, "completedPhases", data.completedPhases);
            ValueIoCodecs.readStringSet(input, "purchasedNodes", data.purchasedNodes);
            // Every collection is read before earnedPoints below, because its fallback counts
            // completedPhases; two stored phases and no earnedPoints key give 4.
            ValueIoCodecs.readStringSet(input, "startedTrials", data.startedTrials);

            // Without a stored earnedPoints value, reconstruct it from completed phases.
            data.earnedPoints = input.getInt("earnedPoints")
                    .map(value -> Math.max(0, value))
                    .orElse(data.completedPhases.size() * POINTS_PER_PHASE);
            return data;
        }

        @Override
        public boolean write(BeastEvolutionProgress data, ValueOutput output) {
            // A null variant is saved as an empty string, and earned points are saved clamped.
            // After one save the earnedPoints key is present, so the phase-based fallback no
            // longer applies.
            output.putString("variant", data.variant == null ? "" : data.variant);
            output.putInt("earnedPoints", data.getPointsEarned());
            output.putBoolean("capstoneComplete", data.capstoneComplete);
            output.putBoolean("readyForMenos", data.readyForMenos);
            ValueIoCodecs.writeIntMap(output, "taskProgress", data.taskProgress);
            ValueIoCodecs.writeIntMap(output, "materials", data.materials);
            ValueIoCodecs.writeStringSet(output, "completedPhases", data.completedPhases);
            ValueIoCodecs.writeStringSet(output, "purchasedNodes", data.purchasedNodes);
            ValueIoCodecs.writeStringSet(output, "startedTrials", data.startedTrials);
            // Always reports success.
            return true;
        }
    }
}
