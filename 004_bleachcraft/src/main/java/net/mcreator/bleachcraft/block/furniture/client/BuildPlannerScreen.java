/*
 * Draws the build planner's window and turns left clicks into menu button ids for the server.
 * layout fills a list of buttons and option-row labels for the current mode and records that mode
 * in builtFor. extractBackground rebuilds the layout whenever the synced mode differs and draws
 * the button frames, and extractLabels draws the captions. Captions are suppliers that read menu
 * values on every frame, so the screen stores no option values itself. ready and status read the
 * plan from the held item to light Build and to describe the trace.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.block.furniture.BuildPlannerItem;
import net.mcreator.bleachcraft.block.furniture.BuildPlannerMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The tool, drawn on the shared surface ({@link BcUi}, {@link ScrollingText}):
 * a mode tab per tool, one row per option (label, a less-than, the value, a
 * greater-than), and the trace actions. Every click is sent to the server as
 * a menu button.
 *
 * <p>The value buttons are sized to the widest value in their column,
 * measured together with the labels.
 */
public final class BuildPlannerScreen extends AbstractContainerScreen<BuildPlannerMenu> {
	/**
	 * The window size, passed to the superclass and used for every right-edge and width
	 * calculation below.
	 */
	private static final int W = 420;
	private static final int H = 214;
	/**
	 * Vertical pitch between option rows, which start at TOP.
	 */
	private static final int ROW = 16;
	private static final int TOP = 50;
	/**
	 * Width of the less-than and greater-than buttons.
	 */
	private static final int ARROW = 12;

	/**
	 * Positions are relative to the window's corner, and the height is fixed at 14 by over and the
	 * draw calls. id is the number sent to the server, and label is evaluated on every frame.
	 */
	private record Button(int x, int y, int w, int id, Supplier<String> label, String tip) {
	}

	private final List<Button> buttons = new ArrayList<>();
	/**
	 * Each entry is {x, y, Supplier<String>}, unpacked by position and cast in extractLabels, so
	 * the order must stay as it is.
	 */
	private final List<Object[]> labels = new ArrayList<>();
	/**
	 * The raw synced mode value the current layout was built for, or -1 before the first layout.
	 */
	private int builtFor = -1;

	public BuildPlannerScreen(BuildPlannerMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, W, H);
	}

	private BuildPlannerItem.Mode mode() {
		// floorMod keeps an out-of-range synced value inside the enum. For example, -1 with three
		// modes gives index 2.
		return BuildPlannerItem.Mode.values()[Math.floorMod(
				menu.get(BuildPlannerMenu.Value.MODE), BuildPlannerItem.Mode.values().length)];
	}

	private static String tip(BuildPlannerItem.Option option) {
		return switch (option) {
			case STOREYS -> "How many storeys, each with its own beam on top";
			case ROWS -> "Rows per storey, beam included (default 7)";
			case TOP -> "Plaster rows above the last beam";
			case EVERY -> "The widest bay: posts are spaced evenly so no bay is wider";
			case WIN_W, WIN_H -> "Window size; a bay needs width + 2 cells, and a bay "
					+ "round a corner takes none";
			case SILL -> "Rows between the storey's beam and the window";
			case WINDOW -> "The connected window (its joins show only the outer frame), or none";
			case POST, BEAM -> "Timber for the posts (upright) and the beams (laid along the wall)";
			case INFILL -> "The plaster between the beams";
			case FOUNDATION -> "A row under the sill beam, or none";
			case BLOCK -> "The stair block: detail stairs get their stringers and runner, "
					+ "floating stairs their supports";
			case WIDTH -> "Columns added to the right of the climb (straight flights only)";
			case RAIL -> "Railings on the stairs' sides; landings continue them";
			case STAIR_STYLE, STYLE -> "The railing style";
			case LANDING -> "Landing block (auto: the stair's material family)";
			case PARAPET -> "Las Noches stair parapet along the flight's sides (when the block is installed)";
			case SIDE -> "The railing on the run's centre line, or its left or right edge as you walk it";
		};
	}

	private void layout() {
		buttons.clear();
		labels.clear();
		builtFor = menu.get(BuildPlannerMenu.Value.MODE);
		for (BuildPlannerItem.Mode m : BuildPlannerItem.Mode.values()) {
			// Tabs are 136 apart and 132 wide, with ids starting at 1, which is the range tab()
			// tests.
			buttons.add(new Button(8 + m.ordinal() * 136, 30, 132, 1 + m.ordinal(),
					() -> m.label, "Switch to the " + m.label.toLowerCase(Locale.ROOT)
							+ " tool (each keeps its own trace)"));
		}
		List<BuildPlannerItem.Option> opts = new ArrayList<>();
		for (BuildPlannerItem.Option o : BuildPlannerItem.Option.values()) {
			if (o.mode == mode()) opts.add(o);
		}
		/* Two columns; the first takes the odd option out. */
		int perCol = (opts.size() + 1) / 2;
		int colX = 8;
		// The loop runs while the column's first index is inside the list. With no options, perCol
		// is 0 and no column is made.
		for (int col = 0; col * perCol < opts.size(); col++) {
			List<BuildPlannerItem.Option> rows = opts.subList(col * perCol,
					Math.min(opts.size(), (col + 1) * perCol));
			/* Measure before placing: the value button is as wide as its
			 * widest option, at least 40, and clamped so the row still fits
			 * inside the window. */
			int label = 0, value = 0;
			for (BuildPlannerItem.Option o : rows) {
				label = Math.max(label, font.width(o.label) + 4);
				for (int v = 0; v < o.count(); v++) value = Math.max(value, font.width(o.show(v)) + 8);
			}
			// The cap is the room left after the label and both arrows with their gaps. For
			// example, at colX 8 with a 60-wide label, 420-8-8-60-12-2-12-2 allows 316.
			value = Math.min(Math.max(40, value), W - 8 - colX - label - ARROW - 2 - ARROW - 2);
			for (int row = 0; row < rows.size(); row++) {
				BuildPlannerItem.Option o = rows.get(row);
				int y = TOP + row * ROW;
				labels.add(new Object[] {colX, y + 3, (Supplier<String>) () -> o.label});
				int x = colX + label;
				buttons.add(new Button(x, y, ARROW, BuildPlannerItem.optionButton(o, true),
						() -> "<", tip(o)));
				// The value button sends the same id as the greater-than button, so clicking the
				// value steps the option the same way.
				buttons.add(new Button(x + ARROW + 2, y, value, BuildPlannerItem.optionButton(o, false),
						() -> o.show(menu.get(o)), tip(o)));
				buttons.add(new Button(x + ARROW + 2 + value + 2, y, ARROW,
						BuildPlannerItem.optionButton(o, false), () -> ">", tip(o)));
			}
			// Moves to the next column. The row itself ends at label+value+28, so this leaves an
			// 8-pixel gap.
			colX += label + ARROW + 2 + value + ARROW + 12;
		}
		int ay = 188;
		// Five buttons with four 4-pixel gaps: (420-16-16)/5 is 77, so the row spans 401 from x 8.
		int aw = (W - 16 - 4 * 4) / 5;
		buttons.add(new Button(8, ay, aw, 4,
				() -> menu.get(BuildPlannerMenu.Value.CLOSED) == 1 ? "Reopen" : "Undo point",
				"Take back the last point (or reopen a closed loop)"));
		buttons.add(new Button(8 + (aw + 4), ay, aw, 5, () -> "Clear",
				"Start this tool's trace again"));
		buttons.add(new Button(8 + 2 * (aw + 4), ay, aw, 6, () -> "Build",
				"Build it as one action (creative); again replaces the last build"));
		buttons.add(new Button(8 + 3 * (aw + 4), ay, aw, 7,
				() -> menu.get(BuildPlannerMenu.Value.UNDO) == 1 ? "Undo build" : "(no undo)",
				"Remove what you built last ([ undoes any tool's last action)"));
		buttons.add(new Button(8 + 4 * (aw + 4), ay, aw, 9,
				() -> menu.get(BuildPlannerMenu.Value.REDO) == 1 ? "Redo build" : "(no redo)",
				"Build what you undid last again (] redoes any tool's last undo)"));
	}

	@Override
	protected void init() {
		super.init();
		// layout measures text with font, so it runs here after super.init. It runs again whenever
		// the screen is re-initialised.
		layout();
	}

	private boolean over(Button b, double mx, double my) {
		int x = leftPos + b.x(), y = topPos + b.y();
		// Right and bottom edges are exclusive, and every button is tested 14 tall.
		return mx >= x && mx < x + b.w() && my >= y && my < y + 14;
	}

	private boolean tab(Button b) {
		return b.id() >= 1 && b.id() <= 3;
	}

	private BcUi.State state(Button b, int mouseX, int mouseY) {
		// A tab is lit when it is the current mode. Build (id 6) is lit when the held trace is
		// ready.
		boolean on = tab(b) ? b.id() - 1 == mode().ordinal() : b.id() == 6 && ready();
		// Undo build and Redo build are drawn inactive unless the server reports the flag as 1.
		boolean idle = (b.id() == 7 && menu.get(BuildPlannerMenu.Value.UNDO) != 1)
				|| (b.id() == 9 && menu.get(BuildPlannerMenu.Value.REDO) != 1);
		return BcUi.State.of(on, over(b, mouseX, mouseY), !idle);
	}

	/** Whether the held plan's trace is ready to build. */
	private boolean ready() {
		Minecraft mc = minecraft;
		if (mc == null || mc.player == null) return false;
		ItemStack stack = mc.player.getMainHandItem();
		// Falls back to the off hand only when the main-hand stack carries no custom data.
		if (!stack.has(DataComponents.CUSTOM_DATA)) stack = mc.player.getOffhandItem();
		return BuildPlannerItem.Plan.of(stack).trace().ready();
	}

	private String status() {
		Minecraft mc = minecraft;
		if (mc == null || mc.player == null) return "";
		ItemStack stack = mc.player.getMainHandItem();
		if (!stack.has(DataComponents.CUSTOM_DATA)) stack = mc.player.getOffhandItem();
		BuildPlannerItem.Trace t = BuildPlannerItem.Plan.of(stack).trace();
		int n = t.points.size();
		// A stair flight takes two points. The other modes count any number of points and report
		// whether the run is closed.
		String trace = switch (t.mode) {
			case STAIRS -> n == 0 ? "No flight yet: right-click the ground where the first step goes"
					: n == 1
							? "First step set: right-click the floor edge the stairs climb to"
							: "Flight traced";
			default -> n == 0 ? "No run yet: right-click the ground along it"
					: (t.closed ? "Closed loop, " : "Open run, ") + n + " points";
		};
		// The trace's description is added only once it can be built.
		if (t.ready()) trace += ": " + BuildPlannerItem.describe(t);
		return trace;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		super.extractBackground(g, mouseX, mouseY, partial);
		// The option rows depend on the mode, so a tab click comes back as a changed synced value
		// and triggers a rebuild here.
		if (builtFor != menu.get(BuildPlannerMenu.Value.MODE)) layout();
		int x = leftPos;
		int y = topPos;
		BcUi.window(g, x, y, x + W, y + H);
		BcUi.masthead(g, font, title, x + 8, y + 4, W - 16);
		for (Button b : buttons) {
			BcUi.State s = state(b, mouseX, mouseY);
			// Frames are drawn with no caption, because captions are drawn in extractLabels, where
			// they can scroll.
			if (tab(b)) BcUi.tab(g, font, x + b.x(), y + b.y(), b.w(), 14, "", s);
			else BcUi.button(g, font, x + b.x(), y + b.y(), b.w(), 14, "", s);
		}
		BcUi.help(g, font, "", x + 6, y + H - 60, x + W - 6, y + H - 30);
	}

	protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		Font font = this.font;
		// The switch has no default, so it must name every mode. That makes STAIRS, WALL and
		// RAILING the whole set.
		g.text(font, Component.literal(switch (mode()) {
			case STAIRS -> "Build a whole staircase, first step to last";
			case WALL -> "Build a timber-framed wall along a run of points";
			case RAILING -> "Build a railing along a run of points";
		}), 8, 18, 0xFF8B93A0, false);
		// Labels and captions use window-relative positions with no leftPos or topPos, because the
		// label pass already has the window origin applied.
		for (Object[] l : labels) {
			@SuppressWarnings("unchecked")
			String text = ((Supplier<String>) l[2]).get();
			g.text(this.font, Component.literal(text), (int) l[0], (int) l[1], 0xFFB7BEC9, false);
		}
		/* Button captions scroll when they are wider than their button. */
		for (Button b : buttons)
			ScrollingText.draw(g, this.font, b.label().get(), b.x(), b.y(), b.w(), 14,
					BcUi.ink(state(b, mouseX, mouseY)));
		/* The status wraps onto as many lines as it needs. */
		g.textWithWordWrap(this.font, Component.literal(status()), 10, 158, W - 20, 0xFFB7BEC9, false);
	}

	@Override
	protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		super.extractTooltip(g, mouseX, mouseY);
		for (Button b : buttons) {
			if (over(b, mouseX, mouseY)) {
				// Hit boxes are tested the same way as for clicks, so a tooltip shows exactly
				// where a click would land.
				g.setTooltipForNextFrame(font, Component.literal(b.tip()), mouseX, mouseY);
			}
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only the left button acts on buttons. Other buttons go straight to the superclass.
		if (event.button() == 0) {
			for (Button b : buttons) {
				if (over(b, event.x(), event.y())) {
					if (minecraft != null && minecraft.gameMode != null) {
						minecraft.gameMode.handleInventoryButtonClick(menu.containerId, b.id());
					}
					// The click is consumed even when there is no game mode to send it through, so
					// it never reaches the slots beneath.
					return true;
				}
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

}
