/*
 * Immutable record of one visible status entry, built by BleachStatusService.getVisibleSnapshots
 * and sent to clients in the status sync payload. The constructor replaces null strings with empty
 * ones and clamps stacks and remaining ticks to zero or more, so a reader never sees null text or
 * negative counts.
 */
package net.mcreator.bleachcraft.combat.status;

public final class BleachStatusSnapshot {
	private final String entryKey;
	private final String typeId;
	private final String source;
	private final String displayName;
	private final String icon;
	private final int color;
	private final int stacks;
	private final int remainingTicks;
	private final boolean visible;

	public BleachStatusSnapshot(String entryKey, String typeId, String source, String displayName, String icon, int color, int stacks, int remainingTicks, boolean visible) {
		this.entryKey = safe(entryKey);
		this.typeId = safe(typeId);
		this.source = safe(source);
		this.displayName = safe(displayName);
		this.icon = safe(icon);
		this.color = color;
		this.stacks = Math.max(0, stacks);
		this.remainingTicks = Math.max(0, remainingTicks);
		this.visible = visible;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public String getTypeId() {
		return typeId;
	}

	public String getSource() {
		return source;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getIcon() {
		return icon;
	}

	public int getColor() {
		return color;
	}

	public int getStacks() {
		return stacks;
	}

	public int getRemainingTicks() {
		return remainingTicks;
	}

	public boolean isVisible() {
		return visible;
	}

	private static String safe(String value) {
		return value == null ? "" : value;
	}
}
