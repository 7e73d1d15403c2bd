package net.mcreator.bleachcraft.client.hotbar;

import net.mcreator.bleachcraft.client.hud.BleachHudCanvas;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 *  Geometry of the battle controls: the basic slot row along the bottom
 * centre, flanked by the special and weapon slots on the right and the portal
 * and offhand slots on the left, plus the slot rail along the bottom right.
 *
 *  Every rect below is expressed in the controls <em>design</em> frame (see
 * {@link BleachHudCanvas}). Screen-space bounds are derived by routing through
 * {@link BleachHudCanvas#controls(net.minecraft.client.gui.GuiGraphicsExtractor)}.
 */
public final class BattleControlsLayout {

	public static final int BASIC_SLOT_COUNT = 5;
	public static final int BOTTOM_SLOT_SIZE = 50;
	public static final int BOTTOM_SLOT_GAP = -7;
	public static final int ROW_GAP_EXTRA = 2;
	/**
	 * The negative gap overlaps neighbouring slots: pitch is 50 - 7 + 2 = 45, so adjacent slots
	 * share 5 pixels.
	 */
	public static final int BOTTOM_SLOT_PITCH = BOTTOM_SLOT_SIZE + BOTTOM_SLOT_GAP + ROW_GAP_EXTRA;
	public static final int HELD_SLOT_SIZE = 54;
	public static final int SPECIAL_SLOT_GAP = 10;
	public static final int WEAPON_SLOT_GAP = 10;
	public static final int OFFHAND_SLOT_GAP = 10;
	public static final int BOTTOM_MARGIN = 6;

	public static final int RIGHT_SLOT_COUNT = 5;
	public static final int RIGHT_SLOT_SIZE = 48;
	public static final int RIGHT_SLOT_GAP = -7;

	public static final int RIGHT_MARGIN = 10;
	public static final int RIGHT_BOTTOM_MARGIN = 6;

	public static final int OFFHAND_ENTRANCE_INDEX = 0;
	public static final int PORTAL_ENTRANCE_INDEX = 1;
	public static final int BASIC_ENTRANCE_INDEX = 2;

	public static final float MIN_FIT_SCALE = 0.35F;
	public static final int KEY_PLATE_HEIGHT = 15;

	private BattleControlsLayout() {
	}

	/**
	 * Entrance order is offhand 0, portal 1, basics from 2, then special and weapon; five basics
	 * give special 7, weapon 8 and a count of 9.
	 */
	public static int specialEntranceIndex(int configuredBasicCount) {
		return BASIC_ENTRANCE_INDEX + configuredBasicCount;
	}

	public static int weaponEntranceIndex(int configuredBasicCount) {
		return specialEntranceIndex(configuredBasicCount) + 1;
	}

	/**
	 * This uses the raw count, while bottom() clamps it to at least one.
	 */
	public static int entranceSlotCount(int configuredBasicCount) {
		return BASIC_ENTRANCE_INDEX + configuredBasicCount + 2;
	}

	public static BottomLayout bottom(int designWidth, int designHeight, boolean hasSpecial, boolean hasPortal,
			boolean hasOffhand) {
		return bottom(designWidth, designHeight, BASIC_SLOT_COUNT, hasSpecial, hasPortal, hasOffhand);
	}

	public static BottomLayout bottom(int designWidth, int designHeight, int configuredBasicCount, boolean hasSpecial,
			boolean hasPortal, boolean hasOffhand) {
		// At least one basic slot is kept, so basicSpan is never negative and basicSlot(0) always
		// exists.
		int basicCount = Math.max(1, configuredBasicCount);
		// The basic row is centred horizontally; the other slots hang off its ends.
		int basicSpan = (basicCount - 1) * BOTTOM_SLOT_PITCH + BOTTOM_SLOT_SIZE;
		// Integer division puts an odd leftover pixel on the right; the value goes negative when
		// the row is wider than the frame.
		int bottomLeft = (designWidth - basicSpan) / 2;
		int baseY = designHeight - BOTTOM_SLOT_SIZE - BOTTOM_MARGIN;
		// Held slots are 4 taller than basic slots, so they sit 2 above baseY to share the row's
		// centre line.
		int weaponTop = baseY + (BOTTOM_SLOT_SIZE - HELD_SLOT_SIZE) / 2;

		Rect[] basicSlots = new Rect[basicCount];
		for (int i = 0; i < basicSlots.length; i++) {
			basicSlots[i] = new Rect(bottomLeft + i * BOTTOM_SLOT_PITCH, baseY, BOTTOM_SLOT_SIZE, BOTTOM_SLOT_SIZE);
		}
		Rect specialSlot = hasSpecial ? new Rect(bottomLeft + basicSpan + SPECIAL_SLOT_GAP, baseY, BOTTOM_SLOT_SIZE,
				BOTTOM_SLOT_SIZE) : null;
		// The weapon slot follows the special slot when present, otherwise the basic row directly.
		int afterBasic = specialSlot != null ? specialSlot.right() : bottomLeft + basicSpan;
		Rect weaponSlot = new Rect(afterBasic + WEAPON_SLOT_GAP, weaponTop, HELD_SLOT_SIZE, HELD_SLOT_SIZE);
		Rect portalSlot = hasPortal
				? new Rect(bottomLeft - BOTTOM_SLOT_SIZE - OFFHAND_SLOT_GAP, baseY, BOTTOM_SLOT_SIZE,
						BOTTOM_SLOT_SIZE)
				: null;
		// The offhand slot hangs off the portal slot when present, otherwise the basic row
		// directly.
		int beforeBasic = portalSlot != null ? portalSlot.x() : bottomLeft;
		Rect offhandSlot = hasOffhand ? new Rect(beforeBasic - HELD_SLOT_SIZE - OFFHAND_SLOT_GAP, weaponTop,
				HELD_SLOT_SIZE, HELD_SLOT_SIZE) : null;

		return new BottomLayout(basicSlots, specialSlot, portalSlot, weaponSlot, offhandSlot, bottomLeft, baseY,
				basicSpan);
	}

	/** Top edge of the key plate drawn above the bottom row. */
	public static int keyPlateTop(BottomLayout layout) {
		return layout.centerY() - 24 - ROW_GAP_EXTRA - KEY_PLATE_HEIGHT;
	}

	public static RightRailLayout rightRail(int designWidth, int designHeight) {
		// Negative gaps overlap the rail slots: 5 * 48 - 4 * 7 = 212 tall, with a 41 stride.
		int totalHeight = RIGHT_SLOT_COUNT * RIGHT_SLOT_SIZE + (RIGHT_SLOT_COUNT - 1) * RIGHT_SLOT_GAP;
		int left = designWidth - RIGHT_MARGIN - RIGHT_SLOT_SIZE;
		int top = designHeight - RIGHT_BOTTOM_MARGIN - totalHeight;

		Rect[] slots = new Rect[RIGHT_SLOT_COUNT];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new Rect(left, top + i * (RIGHT_SLOT_SIZE + RIGHT_SLOT_GAP), RIGHT_SLOT_SIZE, RIGHT_SLOT_SIZE);
		}

		return new RightRailLayout(slots, totalHeight);
	}

	/** Box of the lower-HUD cluster with the default basic slot count. */
	public static Bounds lowerHudBounds(int screenWidth, int screenHeight) {
		return lowerHudBounds(screenWidth, screenHeight, BASIC_SLOT_COUNT);
	}

	/**
	 * Box of the lower-HUD cluster for the given basic slot count, shrunk towards
	 * the bottom centre by the fit scale when the row does not fit.
	 */
	public static Bounds lowerHudBounds(int screenWidth, int screenHeight, int configuredBasicCount) {
		// Every optional slot is included, so the box covers the widest possible cluster.
		BottomLayout logical = bottom(screenWidth, screenHeight, configuredBasicCount, true, true, true);
		Rect weaponSlot = logical.weaponSlot();

		Bounds raw = new Bounds(logical.leftEdge(), Math.min(logical.baseY(), weaponSlot.y()),
				logical.rightEdge(), Math.max(logical.baseY() + BOTTOM_SLOT_SIZE, weaponSlot.bottom()));

		float fitScale = fitScale(screenWidth, logical);
		if (fitScale >= 1F) {
			return raw;
		}

		// Scaling is anchored at the bottom centre of the frame, so the cluster stays on the
		// bottom edge as it shrinks.
		float centreX = screenWidth / 2F;
		float centreY = screenHeight;
		// Left and top are floored and right and bottom ceiled, so the rounded box still encloses
		// the scaled cluster.
		return new Bounds((int) Math.floor(centreX + (raw.left() - centreX) * fitScale),
				(int) Math.floor(centreY + (raw.top() - centreY) * fitScale),
				(int) Math.ceil(centreX + (raw.right() - centreX) * fitScale),
				(int) Math.ceil(centreY + (raw.bottom() - centreY) * fitScale));
	}

	/** Lower-HUD cluster in screen space with the default basic slot count. */
	public static Bounds lowerHudScreenBounds(GuiGraphicsExtractor graphics) {
		return lowerHudScreenBounds(graphics, BASIC_SLOT_COUNT);
	}

	/** Lower-HUD cluster in screen space for the given basic slot count. */
	public static Bounds lowerHudScreenBounds(GuiGraphicsExtractor graphics, int configuredBasicCount) {
		BleachHudCanvas.Canvas canvas = BleachHudCanvas.controls(graphics);
		return scaleBounds(lowerHudBounds(canvas.width(), canvas.height(), configuredBasicCount), canvas.poseScale());
	}

	/** Scale that keeps the full bottom row clear of the right rail. */
	public static float fitScale(int designWidth, int designHeight, int configuredBasicCount) {
		return fitScale(designWidth, bottom(designWidth, designHeight, configuredBasicCount, true, true, true));
	}

	static float fitScale(int designWidth, BottomLayout layout) {
		float centreX = designWidth / 2F;
		// The radius is the larger half-extent from centre. At width 400 with all slots both sides
		// reach 239, the target is 200 - 58 = 142, giving about 0.594.
		float radius = Math.max(centreX - layout.leftEdge(), layout.rightEdge() - centreX);
		float target = centreX - RIGHT_MARGIN - RIGHT_SLOT_SIZE;
		// A zero radius would divide by zero; a negative target yields a negative ratio that the
		// clamp lifts to MIN_FIT_SCALE.
		if (radius <= 0F || radius <= target) {
			return 1F;
		}
		return Math.max(MIN_FIT_SCALE, target / radius);
	}

	/** Box enclosing every slot of the right rail. */
	public static Bounds rightRailBounds(int designWidth, int designHeight) {
		RightRailLayout layout = rightRail(designWidth, designHeight);
		Rect first = layout.slot(0);
		Rect last = layout.slot(RIGHT_SLOT_COUNT - 1);
		return new Bounds(first.x(), first.y(), first.right(), last.bottom());
	}

	/** Right-rail box mapped from the controls design frame to screen space. */
	public static Bounds rightRailScreenBounds(GuiGraphicsExtractor graphics) {
		BleachHudCanvas.Canvas canvas = BleachHudCanvas.controls(graphics);
		return scaleBounds(rightRailBounds(canvas.width(), canvas.height()), canvas.poseScale());
	}

	public static Bounds scaleBounds(Bounds designBounds, float poseScale) {
		// A negative pose scale is treated as zero, collapsing the box to the origin.
		float scale = Math.max(0F, poseScale);
		return new Bounds((int) Math.floor(designBounds.left() * scale), (int) Math.floor(designBounds.top() * scale),
				(int) Math.ceil(designBounds.right() * scale), (int) Math.ceil(designBounds.bottom() * scale));
	}

	public record Rect(int x, int y, int width, int height) {
		public int right() {
			return x + width;
		}

		public int bottom() {
			return y + height;
		}
	}

	public record Bounds(int left, int top, int right, int bottom) {
		public int width() {
			return right - left;
		}

		public int height() {
			return bottom - top;
		}
	}

	public record BottomLayout(Rect[] basicSlots, Rect specialSlot, Rect portalSlot, Rect weaponSlot, Rect offhandSlot,
			int baseX, int baseY, int basicWidth) {

		public BottomLayout {
			// The array is copied on the way in and out, so callers cannot change a layout's
			// slots; Rect is immutable, so a shallow copy is enough.
			basicSlots = basicSlots.clone();
		}

		@Override
		public Rect[] basicSlots() {
			return basicSlots.clone();
		}

		/**
		 * Index access avoids the copy made by basicSlots().
		 */
		public Rect basicSlot(int index) {
			return basicSlots[index];
		}

		public int centerY() {
			return baseY + BOTTOM_SLOT_SIZE / 2;
		}

		public int leftEdge() {
			if (offhandSlot != null) {
				return offhandSlot.x();
			}
			if (portalSlot != null) {
				return portalSlot.x();
			}
			return baseX;
		}

		public int rightEdge() {
			return weaponSlot.right();
		}
	}

	public record RightRailLayout(Rect[] slots, int totalHeight) {

		public RightRailLayout {
			slots = slots.clone();
		}

		@Override
		public Rect[] slots() {
			return slots.clone();
		}

		public Rect slot(int index) {
			return slots[index];
		}
	}
}
