/*
 * Holds an immutable description of one status application, assembled through a Builder that only
 * of, root or silence can create. The builder cleans its input: a null type becomes CUSTOM_STACK,
 * ticks are raised to at least 1, stacks are raised to at least 0, and null strings become empty.
 * build copies every field into the final request. root and silence are shortcuts that turn on the
 * movement or action lock.
 */
package net.mcreator.bleachcraft.combat.status;

public final class BleachStatusRequest {
	private final BleachStatusType type;
	private final int ticks;
	private final int stacks;
	private final boolean visible;
	private final boolean movementLock;
	private final boolean actionLock;
	private final String source;
	private final String displayName;
	private final String icon;
	private final int color;

	/**
	 * The fields are copied once, so setter calls made on the builder after build do not change a
	 * request that already exists.
	 */
	private BleachStatusRequest(Builder builder) {
		this.type = builder.type;
		this.ticks = builder.ticks;
		this.stacks = builder.stacks;
		this.visible = builder.visible;
		this.movementLock = builder.movementLock;
		this.actionLock = builder.actionLock;
		this.source = builder.source;
		this.displayName = builder.displayName;
		this.icon = builder.icon;
		this.color = builder.color;
	}

	/**
	 * The Builder constructor is private, so this method and the two shortcuts below are the only
	 * ways to start a request.
	 */
	public static Builder of(BleachStatusType type, int ticks) {
		return new Builder(type, ticks);
	}

	public static Builder root(int ticks) {
		return of(BleachStatusType.ROOT, ticks).movementLock(true);
	}

	public static Builder silence(int ticks) {
		return of(BleachStatusType.SILENCE, ticks).actionLock(true);
	}

	public BleachStatusType getType() { return this.type; }
	public int getTicks() { return this.ticks; }
	public int getStacks() { return this.stacks; }
	public boolean isVisible() { return this.visible; }
	public boolean locksMovement() { return this.movementLock; }
	public boolean locksActions() { return this.actionLock; }
	public String getSource() { return this.source; }
	public String getDisplayName() { return this.displayName; }
	public String getIcon() { return this.icon; }
	public int getColor() { return this.color; }

	public static final class Builder {
		private final BleachStatusType type;
		private final int ticks;
		/**
		 * A request stays at 0 stacks unless stacks is called. AbilityStackStatusService always
		 * sets the count to at least 1.
		 */
		private int stacks = 0;
		private boolean visible = false;
		private boolean movementLock = false;
		private boolean actionLock = false;
		private String source = "";
		private String displayName = "";
		private String icon = "";
		/**
		 * A default of -1 is the same int as 0xFFFFFFFF, so a request that never had color called
		 * matches one built with the white color that Bleeding Prey and Blood Loss pass.
		 */
		private int color = -1;

		private Builder(BleachStatusType type, int ticks) {
			this.type = type == null ? BleachStatusType.CUSTOM_STACK : type;
			// A value of 0 or a negative value such as -5 becomes 1, so every request lasts at
			// least one tick.
			this.ticks = Math.max(1, ticks);
		}

		public Builder stacks(int value) { this.stacks = Math.max(0, value); return this; }
		public Builder visible(boolean value) { this.visible = value; return this; }
		public Builder movementLock(boolean value) { this.movementLock = value; return this; }
		public Builder actionLock(boolean value) { this.actionLock = value; return this; }
		/**
		 * Storing "" instead of null lets readers of the request call String methods on it without
		 * a null check.
		 */
		public Builder source(String value) { this.source = value == null ? "" : value; return this; }
		public Builder displayName(String value) { this.displayName = value == null ? "" : value; return this; }
		public Builder icon(String value) { this.icon = value == null ? "" : value; return this; }
		public Builder color(int value) { this.color = value; return this; }
		public BleachStatusRequest build() { return new BleachStatusRequest(this); }
	}
}
