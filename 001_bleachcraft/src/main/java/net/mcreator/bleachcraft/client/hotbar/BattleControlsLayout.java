/*
 * Computes the pixel rectangles of the battle HUD from the GUI size. The bottom row is five
 * centred basic slots, flanked by optional special, portal and offhand slots and an always present
 * weapon slot. A rail of five slots sits at the lower right. The bounds helpers merge these into
 * outer boxes, and the screen variants scale them by the canvas pose scale.
 */
package net.mcreator.bleachcraft.client.hotbar;

import net.mcreator.bleachcraft.client.hud.BleachHudCanvas;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class BattleControlsLayout {
	public static final int BASIC_SLOT_COUNT = 5;
	public static final int BOTTOM_SLOT_SIZE = 50;
	public static final int BOTTOM_SLOT_GAP = -7;
	public static final int ROW_GAP_EXTRA = 2;
	/**
	 * The pitch is 5 less than the slot size, so neighbouring basic slots overlap by 5 px.
	 */
	public static final int BOTTOM_SLOT_PITCH = 45;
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

	public static final int BOTTOM_ENTRANCE_SLOT_COUNT = 9;
	public static final int OFFHAND_ENTRANCE_INDEX = 0;
	public static final int PORTAL_ENTRANCE_INDEX = 1;
	public static final int BASIC_ENTRANCE_INDEX = 2;
	public static final int SPECIAL_ENTRANCE_INDEX = 7;
	public static final int WEAPON_ENTRANCE_INDEX = 8;
	/** Height of the bottom-row binding-key plate that floats above its slot. */
	public static final int KEY_PLATE_HEIGHT = 15;

	private BattleControlsLayout() {}

	public static BottomLayout bottom(int guiWidth, int guiHeight, boolean showSpecial, boolean showPortal, boolean showOffhand) {
		// Row width is four pitches plus one slot, 230 px, so guiWidth 480 starts the row at 125.
		// Held slots are 4 px taller, and heldTop sits 2 px above baseY so they share the row
		// centre.
		int basicRowWidth = (BASIC_SLOT_COUNT - 1) * BOTTOM_SLOT_PITCH + BOTTOM_SLOT_SIZE;
		int baseX = (guiWidth - basicRowWidth) / 2;
		int baseY = guiHeight - BOTTOM_SLOT_SIZE - BOTTOM_MARGIN;
		int heldTop = baseY + BOTTOM_SLOT_SIZE / 2 - HELD_SLOT_SIZE / 2;

		Rect[] basic = new Rect[BASIC_SLOT_COUNT];
		for (int i = 0; i < basic.length; i++)
			basic[i] = new Rect(baseX + i * BOTTOM_SLOT_PITCH, baseY, BOTTOM_SLOT_SIZE, BOTTOM_SLOT_SIZE);

		// Optional slots push their neighbours outward, 10 px apart. The weapon slot follows the
		// special slot, or else the row. The offhand slot sits left of the portal, or else of the
		// row.
		Rect specialSlot = showSpecial ? new Rect(baseX + basicRowWidth + SPECIAL_SLOT_GAP, baseY, BOTTOM_SLOT_SIZE, BOTTOM_SLOT_SIZE) : null;
		int leftOfRight = specialSlot == null ? baseX + basicRowWidth : specialSlot.right();
		Rect weaponSlot = new Rect(leftOfRight + WEAPON_SLOT_GAP, heldTop, HELD_SLOT_SIZE, HELD_SLOT_SIZE);
		Rect portalSlot = showPortal ? new Rect(baseX - BOTTOM_SLOT_SIZE - SPECIAL_SLOT_GAP, baseY, BOTTOM_SLOT_SIZE, BOTTOM_SLOT_SIZE) : null;
		int leftOfPortal = portalSlot == null ? baseX : portalSlot.x();
		Rect offhandSlot = showOffhand ? new Rect(leftOfPortal - HELD_SLOT_SIZE - OFFHAND_SLOT_GAP, heldTop, HELD_SLOT_SIZE, HELD_SLOT_SIZE) : null;

		return new BottomLayout(basic, specialSlot, portalSlot, weaponSlot, offhandSlot, baseX, baseY, basicRowWidth);
	}


	public static int keyPlateTop(BottomLayout bottom) {
		// Starts the plate 41 px above the row centre, e.g. baseY 214 gives centre 239 and top
		// 198.
		return bottom.centerY() - 24 - ROW_GAP_EXTRA - KEY_PLATE_HEIGHT;
	}

	public static RightRailLayout rightRail(int guiWidth, int guiHeight) {
		// The negative gap makes slots overlap: 5 × 48 − 4 × 7 = 212 px, with a 41 px step between
		// slot tops.
		int height = RIGHT_SLOT_COUNT * RIGHT_SLOT_SIZE + (RIGHT_SLOT_COUNT - 1) * RIGHT_SLOT_GAP;
		int x = guiWidth - RIGHT_MARGIN - RIGHT_SLOT_SIZE;
		int baseY = guiHeight - RIGHT_BOTTOM_MARGIN - height;
		Rect[] slots = new Rect[RIGHT_SLOT_COUNT];
		for (int i = 0; i < slots.length; i++)
			slots[i] = new Rect(x, baseY + i * (RIGHT_SLOT_SIZE + RIGHT_SLOT_GAP), RIGHT_SLOT_SIZE, RIGHT_SLOT_SIZE);
		return new RightRailLayout(slots, height);
	}

	public static Bounds lowerHudBounds(int guiWidth, int guiHeight) {
		// Shows every optional slot so the box covers the widest layout. The held slots reach 2 px
		// past the row above and below, so they set the vertical extent.
		BottomLayout bottom = bottom(guiWidth, guiHeight, true, true, true);
		Rect weapon = bottom.weaponSlot();
		return new Bounds(bottom.leftEdge(), Math.min(bottom.baseY(), weapon.y()), bottom.rightEdge(), Math.max(bottom.baseY() + BOTTOM_SLOT_SIZE, weapon.bottom()));
	}

	public static Bounds lowerHudScreenBounds(GuiGraphicsExtractor graphics) {
		BleachHudCanvas.Canvas c = BleachHudCanvas.controls(graphics);
		return scaleBounds(lowerHudBounds(c.width(), c.height()), c.poseScale());
	}

	public static Bounds rightRailBounds(int guiWidth, int guiHeight) {
		RightRailLayout rail = rightRail(guiWidth, guiHeight);
		Rect first = rail.slot(0);
		Rect last = rail.slot(RIGHT_SLOT_COUNT - 1);
		return new Bounds(first.x(), first.y(), first.right(), last.bottom());
	}

	public static Bounds rightRailScreenBounds(GuiGraphicsExtractor graphics) {
		BleachHudCanvas.Canvas c = BleachHudCanvas.controls(graphics);
		return scaleBounds(rightRailBounds(c.width(), c.height()), c.poseScale());
	}

	public static Bounds scaleBounds(Bounds bounds, float poseScale) {
		// Left and top round down and right and bottom round up, so partly covered pixels stay
		// inside. A negative scale counts as 0, collapsing the box to the origin.
		float safeScale = Math.max(0.0F, poseScale);
		return new Bounds((int)Math.floor(bounds.left() * safeScale), (int)Math.floor(bounds.top() * safeScale),
				(int)Math.ceil(bounds.right() * safeScale), (int)Math.ceil(bounds.bottom() * safeScale));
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

	public record BottomLayout(Rect[] basicSlots, Rect specialSlot, Rect portalSlot, Rect weaponSlot, Rect offhandSlot, int baseX, int baseY,
			int basicWidth) {
		/**
		 * Both records copy the slot array on construction and on access, so callers cannot alter
		 * a stored layout; the index accessors skip the copy.
		 */
		public BottomLayout {
			basicSlots = basicSlots.clone();
		}

		@Override
		public Rect[] basicSlots() {
			return basicSlots.clone();
		}

		public Rect basicSlot(int index) {
			return basicSlots[index];
		}

		public int centerY() {
			return baseY + BOTTOM_SLOT_SIZE / 2;
		}

		public int leftEdge() {
			// Leftmost present slot: offhand, then portal, then the basic row.
			return offhandSlot != null ? offhandSlot.x() : portalSlot != null ? portalSlot.x() : baseX;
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
