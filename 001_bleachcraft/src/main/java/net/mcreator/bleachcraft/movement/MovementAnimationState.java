/*
 * Lists movement animation states, each pairing a network id with an animation name and loop flag;
 * a lookup array built once at class init maps ids back to constants.
 */
package net.mcreator.bleachcraft.movement;

/**
 * Movement animation states, each with a stable numeric id used on the wire.
 */
public enum MovementAnimationState {
	/**
	 * NONE has an empty animation name.
	 */
	NONE(0, "", false),
	CROUCH(1, "crouch", true),
	SLIDE_START(2, "slide_start", false),
	SLIDE_LOOP(3, "slide_loop", true),
	SLIDE_END(4, "slide_end", false),
	JUMP(5, "jump", false),
	FALL_LOOP(6, "fall_loop", true),
	FALL_RECOVERY(7, "fall_recovery", false),
	WALL_JUMP_FRONT(8, "wall_jump_front", false),
	WALL_JUMP_LEFT(9, "wall_jump_left", false),
	WALL_JUMP_RIGHT(10, "wall_jump_right", false);

	private static final MovementAnimationState[] BY_ID;
	static {
		int max = 0;
		for (MovementAnimationState state : values()) max = Math.max(max, state.id);
		// Sized by the largest id plus one, 11 slots here; ids with no constant stay null.
		BY_ID = new MovementAnimationState[max + 1];
		// If two constants shared an id, the later one would take the slot.
		for (MovementAnimationState state : values()) BY_ID[state.id] = state;
	}

	private final int id;
	private final String animationName;
	private final boolean loop;

	MovementAnimationState(int id, String animationName, boolean loop) {
		this.id = id;
		this.animationName = animationName;
		this.loop = loop;
	}

	public int id() { return id; }
	public String animationName() { return animationName; }
	public boolean loops() { return loop; }
	public boolean isWallJump() {
		return this == WALL_JUMP_FRONT || this == WALL_JUMP_LEFT || this == WALL_JUMP_RIGHT;
	}

	/** Unknown or negative wire values resolve to NONE. */
	public static MovementAnimationState byId(int id) {
		// Out-of-range values such as 11 or -1 and null gap slots all return NONE.
		return id >= 0 && id < BY_ID.length && BY_ID[id] != null ? BY_ID[id] : NONE;
	}
}
