/*
 * Holds one entity's adjuchas evolution state: the chosen variant, points earned, task counters,
 * gathered materials, and sets of completed phases, purchased nodes and started trials. Each
 * purchased node costs one point, so unspent points are derived rather than stored. Mutators clamp
 * values to zero or above and set a dirty flag only when something actually changed. The nested
 * Serializer rebuilds a fresh record from saved data and writes every field except the dirty flag.
 * copy and copyFrom duplicate the containers, so a copy can be changed without touching its
 * source.
 */
package net.mcreator.bleachcraft.ability.hollow.adjuchasevolution;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.ValueIoCodecs;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

public class AdjuchasEvolutionProgress {

	/**
	 * Used only when loading data that has no stored earnedPoints: three completed phases then
	 * give 3 * 2 = 6 points.
	 */
	private static final int POINTS_PER_PHASE = 2;

	public boolean initialized = false;
	public String variant = "";
	public int earnedPoints = 0;
	public boolean capstoneComplete = false;
	public boolean readyForChapter6 = false;

	public final Map<String, Integer> taskProgress = new LinkedHashMap<>();
	public final Map<String, Integer> materials = new LinkedHashMap<>();
	public final Set<String> completedPhases = new LinkedHashSet<>();
	public final Set<String> purchasedNodes = new LinkedHashSet<>();
	public final Set<String> startedTrials = new LinkedHashSet<>();

	/**
	 * Set by the mutators and carried over by copyFrom, but the Serializer neither writes nor
	 * reads it, so a freshly loaded record starts with it false.
	 */
	private transient boolean dirty = false;

	public boolean isDirty() {
		return this.dirty;
	}

	public void markDirty() {
		this.dirty = true;
	}

	public void clearDirty() {
		this.dirty = false;
	}

	public int getPointsEarned() {
		return Math.max(0, this.earnedPoints);
	}

	/**
	 * Each purchased node counts as exactly one point, and the set stores an id once, so buying
	 * the same id again adds nothing.
	 */
	public int getPointsSpent() {
		return this.purchasedNodes.size();
	}

	/**
	 * Clamped at zero: with 4 points earned and 5 nodes purchased this returns 0, not -1.
	 */
	public int getUnspentPoints() {
		return Math.max(0, this.getPointsEarned() - this.getPointsSpent());
	}

	/**
	 * Non-positive amounts are rejected without marking dirty. The max also catches a negative
	 * public field or a sum that overflows past Integer.MAX_VALUE, either of which is stored as 0.
	 */
	public boolean addEarnedPoints(int amount) {
		if (amount <= 0)
			return false;
		this.earnedPoints = Math.max(0, this.earnedPoints + amount);
		this.markDirty();
		return true;
	}

	public int getTaskCount(String taskId) {
		Integer value = this.taskProgress.get(taskId);
		return value == null ? 0 : Math.max(0, value);
	}

	/**
	 * Returns true only when the stored value changes. A null or blank id is refused, and negative
	 * values are stored as 0. Setting 0 on an absent key creates no entry because the current
	 * count already reads as 0.
	 */
	public boolean setTaskCount(String taskId, int value) {
		if (!isValidId(taskId))
			return false;
		int clamped = Math.max(0, value);
		if (this.getTaskCount(taskId) == clamped)
			return false;
		this.taskProgress.put(taskId, clamped);
		this.markDirty();
		return true;
	}

	/**
	 * Raises the count but caps it at max, where a negative max counts as 0. For example, count 3,
	 * amount 5 and max 6 stores min(6, 8) = 6. A count already above max is lowered to max.
	 */
	public boolean addTaskCount(String taskId, int amount, int max) {
		if (amount <= 0)
			return false;
		return this.setTaskCount(taskId, Math.min(Math.max(0, max), this.getTaskCount(taskId) + amount));
	}

	public int getMaterialCount(String materialId) {
		Integer value = this.materials.get(materialId);
		return value == null ? 0 : Math.max(0, value);
	}

	/**
	 * Unlike task counts, materials have no cap. Each accepted call marks the record dirty.
	 */
	public boolean addMaterial(String materialId, int amount) {
		if (!isValidId(materialId) || amount <= 0)
			return false;
		this.materials.put(materialId, this.getMaterialCount(materialId) + amount);
		this.markDirty();
		return true;
	}

	public void reset() {
		this.resetToVariant("adjuchas_default");
	}

	/**
	 * Marks the record initialized even when it was fresh. An unrecognised variant falls back to
	 * the default, and every counter, set and flag is cleared.
	 */
	public void resetToVariant(String newVariant) {
		this.initialized = true;
		this.variant = normalizeVariant(newVariant);
		this.earnedPoints = 0;
		this.capstoneComplete = false;
		this.readyForChapter6 = false;
		this.taskProgress.clear();
		this.materials.clear();
		this.completedPhases.clear();
		this.purchasedNodes.clear();
		this.startedTrials.clear();
		this.markDirty();
	}

	/**
	 * Reads the clamped total before the reset zeroes it, then restores it. Because purchasedNodes
	 * is cleared, all of those points become unspent: 6 earned with 4 spent leaves 6 unspent
	 * afterwards.
	 */
	public void resetToVariantPreservingEarnedPoints(String newVariant) {
		int preserved = this.getPointsEarned();
		this.resetToVariant(newVariant);
		this.earnedPoints = preserved;
		this.markDirty();
	}

	public AdjuchasEvolutionProgress copy() {
		AdjuchasEvolutionProgress copy = new AdjuchasEvolutionProgress();
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * Each container is cleared and refilled rather than shared, so later changes to either record
	 * stay separate. A null source leaves this record unchanged.
	 */
	public void copyFrom(AdjuchasEvolutionProgress other) {
		if (other == null)
			return;
		this.initialized = other.initialized;
		this.variant = other.variant;
		this.earnedPoints = other.earnedPoints;
		this.capstoneComplete = other.capstoneComplete;
		this.readyForChapter6 = other.readyForChapter6;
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
		this.dirty = other.dirty;
	}

	public static final class Serializer implements IAttachmentSerializer<AdjuchasEvolutionProgress> {
		@Override
		public AdjuchasEvolutionProgress read(IAttachmentHolder holder, ValueInput input) {
			AdjuchasEvolutionProgress data = new AdjuchasEvolutionProgress();
			data.initialized = input.getBooleanOr("initialized", data.initialized);
			data.variant = normalizeVariant(input.getStringOr("variant", data.variant));
			data.capstoneComplete = input.getBooleanOr("capstoneComplete", data.capstoneComplete);
			data.readyForChapter6 = input.getBooleanOr("readyForChapter6", data.readyForChapter6);
			ValueIoCodecs.readIntMap(input, "taskProgress", data.taskProgress);
			ValueIoCodecs.readIntMap(input, "materials", data.materials);
			ValueIoCodecs.readStringSet(input, "completedPhases", data.completedPhases);
			ValueIoCodecs.readStringSet(input, "purchasedNodes", data.purchasedNodes);
			ValueIoCodecs.readStringSet(input, "startedTrials", data.startedTrials);
			// Older saves without a stored point total derive it from completed phases
			data.earnedPoints = input.getInt("earnedPoints")
					.map(value -> Math.max(0, value))
					.orElse(data.completedPhases.size() * POINTS_PER_PHASE);
			return data;
		}

		@Override
		public boolean write(AdjuchasEvolutionProgress data, ValueOutput output) {
			output.putBoolean("initialized", data.initialized);
			output.putString("variant", normalizeVariant(data.variant));
			output.putInt("earnedPoints", data.getPointsEarned());
			output.putBoolean("capstoneComplete", data.capstoneComplete);
			output.putBoolean("readyForChapter6", data.readyForChapter6);
			ValueIoCodecs.writeIntMap(output, "taskProgress", data.taskProgress);
			ValueIoCodecs.writeIntMap(output, "materials", data.materials);
			ValueIoCodecs.writeStringSet(output, "completedPhases", data.completedPhases);
			ValueIoCodecs.writeStringSet(output, "purchasedNodes", data.purchasedNodes);
			ValueIoCodecs.writeStringSet(output, "startedTrials", data.startedTrials);
			return true;
		}
	}

	/**
	 * Anything that is not one of the five listed ids after HollowFormTypes.normalize becomes
	 * adjuchas_default, so the variant field never holds an unknown id after reset or load.
	 */
	private static String normalizeVariant(String raw) {
		String normalized = HollowFormTypes.normalize(raw);
		return switch (normalized) {
			case "adjuchas_default", "adjuchas_fishbone",
					"adjuchas_horned", "adjuchas_tentacles",
					"adjuchas_panther" -> normalized;
			default -> "adjuchas_default";
		};
	}

	/**
	 * Rejects null, empty and whitespace-only ids.
	 */
	private static boolean isValidId(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
