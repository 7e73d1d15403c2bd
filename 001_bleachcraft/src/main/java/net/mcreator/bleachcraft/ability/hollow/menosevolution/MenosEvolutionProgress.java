/*
 * Holds one entity's Menos evolution state: earned points, task counters, material counts, and
 * sets of completed phases, purchased nodes and started trials. Mutators reject bad input and
 * change state only when something actually changes. Each change then sets a dirty flag that
 * outside code can read and clear. Points spent are derived from the purchased node count rather
 * than stored. The nested Serializer saves and restores every field except the dirty flag, and
 * falls back to points from completed phases when no earned value was stored.
 */
package net.mcreator.bleachcraft.ability.hollow.menosevolution;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.data.ValueIoCodecs;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

public class MenosEvolutionProgress {
    /**
     * Has the same value, 2, as MenosEvolutionRegistry.POINTS_PER_PHASE. Here it is used for the
     * earned-points fallback when reading.
     */
    private static final int POINTS_PER_PHASE = 2;

    public boolean initialized = false;
    public int earnedPoints = 0;
    public boolean capstoneComplete = false;
    public boolean readyForAdjuchas = false;
    /**
     * Insertion-ordered collections, so iteration keeps the order in which entries were first
     * added.
     */
    public final Map<String, Integer> taskProgress = new LinkedHashMap<>();
    public final Map<String, Integer> materials = new LinkedHashMap<>();
    public final Set<String> completedPhases = new LinkedHashSet<>();
    public final Set<String> purchasedNodes = new LinkedHashSet<>();
    public final Set<String> startedTrials = new LinkedHashSet<>();

    /**
     * Not written by the Serializer, so a freshly read instance starts clean. copyFrom does carry
     * it over.
     */
    private transient boolean dirty = false;

    public boolean isDirty() { return dirty; }
    public void markDirty() { dirty = true; }
    public void clearDirty() { dirty = false; }

    /**
     * Each purchased node costs one point. Unspent points are clamped at 0, so 4 earned with 5
     * purchased reports 0 rather than -1.
     */
    public int getPointsEarned() { return Math.max(0, earnedPoints); }
    public int getPointsSpent() { return purchasedNodes.size(); }
    public int getUnspentPoints() { return Math.max(0, getPointsEarned() - getPointsSpent()); }

    /**
     * Zero or negative amounts return false and change nothing. A sum that wraps past
     * Integer.MAX_VALUE is clamped to 0.
     */
    public boolean addEarnedPoints(int amount) {
        if (amount <= 0) return false;
        earnedPoints = Math.max(0, earnedPoints + amount);
        markDirty();
        return true;
    }

    public int getTaskCount(String taskId) {
        Integer value = taskProgress.get(taskId);
        return value == null ? 0 : Math.max(0, value);
    }

    /**
     * Null or blank ids are rejected, and negative values are stored as 0. Writing the value
     * already held returns false without marking dirty.
     */
    public boolean setTaskCount(String taskId, int value) {
        if (!isValidId(taskId)) return false;
        int clamped = Math.max(0, value);
        if (getTaskCount(taskId) == clamped) return false;
        taskProgress.put(taskId, clamped);
        markDirty();
        return true;
    }

    /**
     * Caps the new count at max, which is itself floored at 0. With 16 stored, adding 5 toward a
     * max of 18 stores 18.
     */
    public boolean addTaskCount(String taskId, int amount, int max) {
        if (amount <= 0) return false;
        return setTaskCount(taskId, Math.min(Math.max(0, max), getTaskCount(taskId) + amount));
    }

    public int getMaterialCount(String materialId) {
        Integer value = materials.get(materialId);
        return value == null ? 0 : Math.max(0, value);
    }

    /**
     * No upper cap is applied. Blank ids and non-positive amounts return false without any change.
     */
    public boolean addMaterial(String materialId, int amount) {
        if (!isValidId(materialId) || amount <= 0) return false;
        materials.put(materialId, getMaterialCount(materialId) + amount);
        markDirty();
        return true;
    }

    /**
     * Leaves the progress marked initialized rather than uninitialized, and marks it dirty even if
     * it was already empty.
     */
    public void reset() {
        initialized = true;
        earnedPoints = 0;
        capstoneComplete = false;
        readyForAdjuchas = false;
        taskProgress.clear();
        materials.clear();
        completedPhases.clear();
        purchasedNodes.clear();
        startedTrials.clear();
        markDirty();
    }

    public MenosEvolutionProgress copy() {
        MenosEvolutionProgress copy = new MenosEvolutionProgress();
        copy.copyFrom(this);
        return copy;
    }

    /**
     * A null source is ignored. The final collections are cleared and refilled rather than
     * replaced, and the dirty flag is copied too.
     */
    public void copyFrom(MenosEvolutionProgress other) {
        if (other == null) return;
        initialized = other.initialized;
        earnedPoints = other.earnedPoints;
        capstoneComplete = other.capstoneComplete;
        readyForAdjuchas = other.readyForAdjuchas;
        taskProgress.clear(); taskProgress.putAll(other.taskProgress);
        materials.clear(); materials.putAll(other.materials);
        completedPhases.clear(); completedPhases.addAll(other.completedPhases);
        purchasedNodes.clear(); purchasedNodes.addAll(other.purchasedNodes);
        startedTrials.clear(); startedTrials.addAll(other.startedTrials);
        dirty = other.dirty;
    }

    public static final class Serializer implements IAttachmentSerializer<MenosEvolutionProgress> {
        @Override
        public MenosEvolutionProgress read(IAttachmentHolder holder, ValueInput input) {
            MenosEvolutionProgress data = new MenosEvolutionProgress();
            // Missing booleans keep the defaults of a new instance, which are false.
            data.initialized = input.getBooleanOr("initialized", data.initialized);
            data.capstoneComplete = input.getBooleanOr("capstoneComplete", data.capstoneComplete);
            data.readyForAdjuchas = input.getBooleanOr("readyForAdjuchas", data.readyForAdjuchas);
            // completedPhases is passed to the codec before earnedPoints is computed, because the
            // fallback counts it. Two completed phases with no stored value give 4 points.
            ValueIoCodecs.readIntMap(input, "taskProgress", data.taskProgress);
            ValueIoCodecs.readIntMap(input, "materials", data.materials);
            ValueIoCodecs.readStringSet(input, "completedPhases", data.completedPhases);
            ValueIoCodecs.readStringSet(input, "purchasedNodes", data.purchasedNodes);
            ValueIoCodecs.readStringSet(input, "startedTrials", data.startedTrials);
            // Without a stored value, fall back to the points for the completed phases
            data.earnedPoints = input.getInt("earnedPoints").map(value -> Math.max(0, value))
                    .orElse(data.completedPhases.size() * POINTS_PER_PHASE);
            return data;
        }

        @Override
        public boolean write(MenosEvolutionProgress data, ValueOutput output) {
            output.putBoolean("initialized", data.initialized);
            // Written through getPointsEarned, so a negative value in memory is saved as 0.
            output.putInt("earnedPoints", data.getPointsEarned());
            output.putBoolean("capstoneComplete", data.capstoneComplete);
            output.putBoolean("readyForAdjuchas", data.readyForAdjuchas);
            ValueIoCodecs.writeIntMap(output, "taskProgress", data.taskProgress);
            ValueIoCodecs.writeIntMap(output, "materials", data.materials);
            ValueIoCodecs.writeStringSet(output, "completedPhases", data.completedPhases);
            ValueIoCodecs.writeStringSet(output, "purchasedNodes", data.purchasedNodes);
            ValueIoCodecs.writeStringSet(output, "startedTrials", data.startedTrials);
            return true;
        }
    }

    /**
     * Whitespace-only ids count as blank, so "  " is rejected just like null.
     */
    private static boolean isValidId(String value) { return value != null && !value.trim().isEmpty(); }
}
