/*
 * Holds one entity's mutable Vasto evolution progress: the chosen variant, earned points, per-task
 * counts, per-material counts, and sets of completed phases, purchased nodes and started trials.
 * Spent points are not stored; they are derived from the size of purchasedNodes. Every mutator
 * that changes state sets an in-memory dirty flag, which callers poll with isDirty and reset with
 * clearDirty. Serializer persists every field except the dirty flag, normalizing the variant
 * through VastoEvolutionRegistry and deriving earned points when the stored value is absent.
 */
package net.mcreator.bleachcraft.ability.hollow.vastoevolution;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.data.ValueIoCodecs;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

public class VastoEvolutionProgress {

    /**
     * resetToVariant sets this to true, and reset sets it back to false.
     */
    public boolean initialized = false;
    /** Empty string means no branch has been selected yet. */
    public String variant = "";
    /** Total earned skill points. Unspent points = earnedPoints - purchasedNodes.size(). */
    public int earnedPoints = 0;
    public boolean capstoneComplete = false;
    /**
     * The linked map and sets keep insertion order, so iteration and writing follow the order in
     * which ids were first added.
     */
    public final Map<String, Integer> taskProgress = new LinkedHashMap<>();
    public final Map<String, Integer> materials = new LinkedHashMap<>();
    public final Set<String> completedPhases = new LinkedHashSet<>();
    public final Set<String> purchasedNodes = new LinkedHashSet<>();
    public final Set<String> startedTrials = new LinkedHashSet<>();

    /**
     * The Serializer never writes this flag, so a freshly read instance starts not dirty.
     */
    private transient boolean dirty = false;

    public boolean isDirty() { return this.dirty; }
    public void markDirty() { this.dirty = true; }
    public void clearDirty() { this.dirty = false; }

    /**
     * A negative stored value counts as zero here and in every total derived from it.
     */
    public int getPointsEarned() { return Math.max(0, this.earnedPoints); }
    public int getPointsSpent() { return this.purchasedNodes.size(); }
    /**
     * Clamped at zero: with 3 points earned and 5 nodes purchased, this returns 0 rather than -2.
     */
    public int getUnspentPoints() { return Math.max(0, getPointsEarned() - getPointsSpent()); }

    public boolean addEarnedPoints(int amount) {
        if (amount <= 0) return false;
        // If the sum comes out negative, for example from an earlier negative value, it is stored
        // as 0.
        this.earnedPoints = Math.max(0, this.earnedPoints + amount);
        markDirty();
        return true;
    }

    public int getTaskCount(String taskId) {
        Integer value = this.taskProgress.get(taskId);
        // A missing id, a null id or a negative stored value all read as 0.
        return value == null ? 0 : Math.max(0, value);
    }

    public boolean setTaskCount(String taskId, int value) {
        if (!isValidId(taskId)) return false;
        int clamped = Math.max(0, value);
        // Skips the write and the dirty mark when nothing changes. A stored negative value reads
        // as 0, so setting 0 over it returns false.
        if (getTaskCount(taskId) == clamped) return false;
        this.taskProgress.put(taskId, clamped);
        markDirty();
        return true;
    }

    public boolean addTaskCount(String taskId, int amount, int max) {
        if (amount <= 0) return false;
        // Caps the new count at max, treating a negative max as 0. For example, a count of 7 plus
        // 5 with max 10 becomes 10. Once the count is already 10, the call returns false because
        // the value is unchanged.
        return setTaskCount(taskId, Math.min(Math.max(0, max), getTaskCount(taskId) + amount));
    }

    public int getMaterialCount(String materialId) {
        Integer value = this.materials.get(materialId);
        return value == null ? 0 : Math.max(0, value);
    }

    public boolean addMaterial(String materialId, int amount) {
        if (!isValidId(materialId) || amount <= 0) return false;
        // No upper cap is applied to material counts.
        this.materials.put(materialId, getMaterialCount(materialId) + amount);
        markDirty();
        return true;
    }

    public void reset() {
        // Unlike resetToVariant, this leaves the progress uninitialized with no branch selected.
        this.initialized = false;
        this.variant = "";
        this.earnedPoints = 0;
        this.capstoneComplete = false;
        this.taskProgress.clear();
        this.materials.clear();
        this.completedPhases.clear();
        this.purchasedNodes.clear();
        this.startedTrials.clear();
        markDirty();
    }

    /** Starts or changes the selected path, wiping all progress including earned points. */
    public void resetToVariant(String newVariant) {
        this.initialized = true;
        // The new variant always goes through the registry's normalization, even when it is blank.
        this.variant = VastoEvolutionRegistry.normalizeVariant(newVariant);
        this.earnedPoints = 0;
        this.capstoneComplete = false;
        this.taskProgress.clear();
        this.materials.clear();
        this.completedPhases.clear();
        this.purchasedNodes.clear();
        this.startedTrials.clear();
        markDirty();
    }

    public void resetToVariantPreservingEarnedPoints(String newVariant) {
        // Reads the clamped value before resetToVariant zeroes it. For example, 6 earned and 4
        // purchased becomes 6 earned and 0 purchased, leaving 6 unspent. A negative stored value
        // is restored as 0.
        int preserved = getPointsEarned();
        resetToVariant(newVariant);
        this.earnedPoints = preserved;
        markDirty();
    }

    public VastoEvolutionProgress copy() {
        VastoEvolutionProgress copy = new VastoEvolutionProgress();
        // The copy also carries over the source's dirty flag.
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(VastoEvolutionProgress other) {
        // A null source leaves this object untouched.
        if (other == null) return;
        this.initialized = other.initialized;
        this.variant = other.variant;
        this.earnedPoints = other.earnedPoints;
        this.capstoneComplete = other.capstoneComplete;
        // The collections are final, so each one is cleared and refilled instead of being
        // replaced. The String and Integer entries are immutable, so sharing them between the two
        // objects is harmless.
        this.taskProgress.clear(); this.taskProgress.putAll(other.taskProgress);
        this.materials.clear(); this.materials.putAll(other.materials);
        this.completedPhases.clear(); this.completedPhases.addAll(other.completedPhases);
        this.purchasedNodes.clear(); this.purchasedNodes.addAll(other.purchasedNodes);
        this.startedTrials.clear(); this.startedTrials.addAll(other.startedTrials);
        this.dirty = other.dirty;
    }

    public static final class Serializer implements IAttachmentSerializer<VastoEvolutionProgress> {
        @Override
        public VastoEvolutionProgress read(IAttachmentHolder holder, ValueInput input) {
            // Starts from default values, so any key missing from the input keeps its default.
            VastoEvolutionProgress data = new VastoEvolutionProgress();
            data.initialized = input.getBooleanOr("initialized", data.initialized);
            data.variant = normalizeStoredVariant(input.getStringOr("variant", data.variant));
            data.capstoneComplete = input.getBooleanOr("capstoneComplete", data.capstoneComplete);
            ValueIoCodecs.readIntMap(input, "taskProgress", data.taskProgress);
            ValueIoCodecs.readIntMap(input, "materials", data.materials);
            ValueIoCodecs.readStringSet(input, "completedPhases", data.completedPhases);
            ValueIoCodecs.readStringSet(input, "purchasedNodes", data.purchasedNodes);
            ValueIoCodecs.readStringSet(input, "startedTrials", data.startedTrials);
            // Without a stored value, fall back to two points per completed phase.
            data.earnedPoints = input.getInt("earnedPoints").map(value -> Math.max(0, value)).orElse(data.completedPhases.size() * 2);
            return data;
        }

        @Override
        public boolean write(VastoEvolutionProgress data, ValueOutput out) {
            out.putBoolean("initialized", data.initialized);
            out.putString("variant", normalizeStoredVariant(data.variant));
            // Writes the clamped value, so a negative number is never stored.
            out.putInt("earnedPoints", data.getPointsEarned());
            out.putBoolean("capstoneComplete", data.capstoneComplete);
            ValueIoCodecs.writeIntMap(out, "taskProgress", data.taskProgress);
            ValueIoCodecs.writeIntMap(out, "materials", data.materials);
            ValueIoCodecs.writeStringSet(out, "completedPhases", data.completedPhases);
            ValueIoCodecs.writeStringSet(out, "purchasedNodes", data.purchasedNodes);
            ValueIoCodecs.writeStringSet(out, "startedTrials", data.startedTrials);
            // Always returns true, reporting the data as written whatever its contents.
            return true;
        }
    }

    private static String normalizeStoredVariant(String raw) {
        // A null or blank value maps to "" without asking the registry, which keeps the no-branch
        // state intact across saves.
        if (raw == null || raw.trim().isEmpty()) return "";
        return VastoEvolutionRegistry.normalizeVariant(raw);
    }

    /**
     * An id made only of whitespace counts as invalid, the same as null or empty.
     */
    private static boolean isValidId(String value) { return value != null && !value.trim().isEmpty(); }
}
