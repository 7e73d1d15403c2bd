/*
 * Shows two columns of packs, available on the left and selected on the right, on top of a
 * PackSelectionModel, and lets keyboard, mouse and wheel move a single cursor, toggle packs and
 * reorder them. The cursor is kept as a column flag plus an index into that column's filtered
 * list, and every handler routes through select so that the index is clamped and scrolled into
 * view. draw must run before the mouse handlers and scroll are useful, because it sets the visible
 * row count and records the row, column and folder-button rectangles they hit-test. Changes stay
 * in the model until commitIfChanged compares the selected ids with the snapshot from the last
 * commit.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.util.Util;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/** Pack picker. {@link PackSelectionModel} holds the selection; this paints it. */
final class OptionsPacks {

	/**
	 * Drawn in place of any pack whose own pack.png can't be read, and also given to the model as
	 * its icon for every pack.
	 */
	private static final Identifier UNKNOWN_PACK = Identifier.withDefaultNamespace("textures/misc/unknown_pack.png");
	private static final Component INCOMPATIBLE_CONFIRM = Component.translatable("pack.incompatible.confirm.title");

	private final Minecraft minecraft;
	private final Options options;
	private final MenuFrame frame;
	private final Screen screen;

	// Also used to read the packs' icons.
	private final PackRepository repository;
	private final Path folder;
	private final String helpKey;
	/**
	 * Set together with committed, so the snapshot always describes this model's selection.
	 */
	private PackSelectionModel model;
	/**
	 * Selected ids in model order as of construction or the last commit; because List.equals is
	 * order-sensitive, a reorder alone counts as a change.
	 */
	private List<String> committed;

	// Search text; it narrows both lists, any typed character starts it.
	private String filter = "";

	/**
	 * True means the cursor is in the selected column, which is column 1 in scroll, columnBoxes
	 * and the hit boxes; false means the available column 0.
	 */
	private boolean inSelected = true;
	private int index;
	/**
	 * First visible row of each column, indexed by column number.
	 */
	private final int[] scroll = new int[2];
	// x0,y0,x1,y1,column,index - rebuilt by draw, read by the mouse handlers.
	private final List<int[]> boxes = new ArrayList<>();
	/**
	 * Null until the first draw; within treats null as a miss, so clicks before then never open
	 * the folder.
	 */
	private int[] folderBox;
	/**
	 * Two rectangles of four ints each (x0, y0, x1, y1): the available list in 0 to 3 and the
	 * selected list in 4 to 7.
	 */
	private int[] columnBoxes = new int[8];
	/**
	 * Rows that fit in a column; it stays 1 until draw measures the layout, so select scrolls a
	 * single row at a time before that.
	 */
	private int visibleRows = 1;

	/**
	 * Builds its own model over the game's resource pack repository and folder through reload.
	 */
	OptionsPacks(Minecraft minecraft, Options options, MenuFrame frame, Screen screen) {
		this.minecraft = minecraft;
		this.options = options;
		this.frame = frame;
		this.screen = screen;
		this.repository = minecraft.getResourcePackRepository();
		this.folder = minecraft.getResourcePackDirectory();
		this.helpKey = "bleachcraft.options.packs.help";
		reload();
	}

	/** Picker over a given model, repository and folder. */
	OptionsPacks(Minecraft minecraft, PackSelectionModel model, PackRepository repository,
			Path folder, MenuFrame frame, Screen screen, String helpKey) {
		// The caller's model is used as given, and the snapshot below records its selection at
		// hand-over, so only later edits are committed.
		this.minecraft = minecraft;
		this.options = minecraft.options;
		this.frame = frame;
		this.screen = screen;
		this.repository = repository;
		this.folder = folder;
		this.helpKey = helpKey;
		this.model = model;
		this.committed = currentIds();
		// With nothing selected yet, the cursor starts in the available column so that current()
		// has an entry.
		if (column(true).isEmpty()) this.inSelected = false;
	}

	/**
	 * The model gets a no-op callback, an icon getter that always answers UNKNOWN_PACK, since draw
	 * loads real icons through icon(), and an output that passes the repository to
	 * options.updateResourcePacks on commit.
	 */
	private void reload() {
		// Committing hands the new selection to the options.
		this.model = new PackSelectionModel(pack -> {}, pack -> UNKNOWN_PACK, this.repository,
			repo -> this.options.updateResourcePacks(repo));
		this.committed = currentIds();
		if (column(true).isEmpty()) this.inSelected = false;
	}

	/**
	 * Takes a fresh, ordered copy of the selected ids each call, so later model changes don't
	 * alter a stored snapshot.
	 */
	private List<String> currentIds() {
		List<String> ids = new ArrayList<>();
		this.model.getSelected().forEach(entry -> ids.add(entry.getId()));
		return ids;
	}

	/** Commits only when the selection actually changed. */
	void commitIfChanged() {
		// For example, with committed [a, b], moving b above a gives [b, a], which is unequal, so
		// the model commits and the snapshot becomes [b, a]; calling again straight away does
		// nothing.
		if (!currentIds().equals(this.committed)) {
			this.model.commit();
			this.committed = currentIds();
		}
	}

	/**
	 * Keeps an entry when the filter is empty or occurs anywhere in its title, with both
	 * lowercased in Locale.ROOT so the match ignores case the same way on every system locale.
	 */
	private List<PackSelectionModel.Entry> column(boolean selected) {
		List<PackSelectionModel.Entry> out = new ArrayList<>();
		String wanted = this.filter.toLowerCase(Locale.ROOT);
		(selected ? this.model.getSelected() : this.model.getUnselected()).forEach(entry -> {
			if (wanted.isEmpty() || entry.getTitle().getString().toLowerCase(Locale.ROOT).contains(wanted)) {
				out.add(entry);
			}
		});
		return out;
	}

	/**
	 * Clamps index into the filtered column as a side effect, because a filter change or a move
	 * can shrink the list under the cursor.
	 */
	private PackSelectionModel.Entry current() {
		List<PackSelectionModel.Entry> list = column(this.inSelected);
		if (list.isEmpty()) return null;
		this.index = Math.max(0, Math.min(list.size() - 1, this.index));
		return list.get(this.index);
	}

	boolean typing() {
		return !this.filter.isEmpty();
	}

	/** Title and long description of the current pack, with its required and compatibility notes. */
	String description() {
		PackSelectionModel.Entry entry = current();
		if (entry == null) return "";
		// Joins the title and the extended description with a colon, then appends the always-on
		// note for required packs and the compatibility text for incompatible ones.
		String text = entry.getTitle().getString() + ": " + entry.getExtendedDescription().getString();
		if (entry.isRequired()) text += " " + Component.translatable("bleachcraft.options.packs.always_on").getString();
		if (!entry.getCompatibility().isCompatible()) text += " " + entry.getCompatibility().getDescription().getString();
		return text;
	}

	/**
	 * An empty target column is ignored, which leaves the cursor, and any scroll position, where
	 * they were.
	 */
	private void select(boolean selectedColumn, int at) {
		List<PackSelectionModel.Entry> list = column(selectedColumn);
		if (list.isEmpty()) return;
		this.inSelected = selectedColumn;
		this.index = Math.max(0, Math.min(list.size() - 1, at));
		// Keeps the cursor on screen: with 5 visible rows, scroll 0 and index 6, scroll becomes 6
		// - 5 + 1 = 2, so rows 2 to 6 show.
		int page = Math.max(1, this.visibleRows);
		int col = this.inSelected ? 1 : 0;
		if (this.index < this.scroll[col]) this.scroll[col] = this.index;
		else if (this.index >= this.scroll[col] + page) this.scroll[col] = this.index - page + 1;
	}

	/**
	 * Toggles the current pack between the columns, then follows it by id so the cursor stays on
	 * the same pack in its new place.
	 */
	private void move() {
		PackSelectionModel.Entry entry = current();
		if (entry == null) return;
		// Packs that can't be unselected stay where they are.
		String id = entry.getId();
		if (entry.isSelected()) {
			if (!entry.canUnselect()) return;
			entry.unselect();
		} else if (!entry.getCompatibility().isCompatible()) {
			// Incompatible pack: ask before selecting it.
			this.minecraft.gui.setScreen(new ConfirmScreen(yes -> {
				// Runs only after the player answers; the pack is selected only on yes, and the
				// picker's screen is restored either way.
				if (yes) {
					entry.select();
					follow(id);
				}
				this.minecraft.gui.setScreen(this.screen);
			}, INCOMPATIBLE_CONFIRM, entry.getCompatibility().getConfirmation()));
			return;
		} else {
			entry.select();
		}
		follow(id);
	}

	/**
	 * Looks in the selected column first and then the available one; if the filter hides the pack,
	 * neither matches and the cursor stays put.
	 */
	private void follow(String id) {
		for (boolean selectedColumn : new boolean[] { true, false }) {
			List<PackSelectionModel.Entry> list = column(selectedColumn);
			for (int at = 0; at < list.size(); at++) {
				if (list.get(at).getId().equals(id)) {
					select(selectedColumn, at);
					return;
				}
			}
		}
	}

	/**
	 * Only selected packs have an order; a move the model refuses returns early, leaving the
	 * cursor unchanged.
	 */
	private void reorder(int direction) {
		PackSelectionModel.Entry entry = current();
		if (entry == null || !entry.isSelected()) return;
		if (direction < 0 && entry.canMoveUp()) entry.moveUp();
		else if (direction > 0 && entry.canMoveDown()) entry.moveDown();
		else return;
		follow(entry.getId());
	}

	boolean keyPressed(KeyEvent event) {
		int key = event.key();
		// Escape is always consumed here; it clears the search but keeps the cursor index.
		if (event.isEscape()) {
			this.filter = "";
			return true;
		}
		// With an empty filter, Backspace falls through to the switch and is returned unhandled.
		if (key == GLFW.GLFW_KEY_BACKSPACE && !this.filter.isEmpty()) {
			this.filter = this.filter.substring(0, this.filter.length() - 1);
			// Re-clamps the cursor, because the shorter filter can change which entries the column
			// holds.
			select(this.inSelected, this.index);
			return true;
		}
		switch (key) {
			case GLFW.GLFW_KEY_UP -> {
				if (event.hasShiftDown()) reorder(-1);
				else select(this.inSelected, this.index - 1);
			}
			case GLFW.GLFW_KEY_DOWN -> {
				if (event.hasShiftDown()) reorder(1);
				else select(this.inSelected, this.index + 1);
			}
			// Switching column keeps the numeric index, clamped to the other column's length.
			case GLFW.GLFW_KEY_LEFT -> select(false, this.index);
			case GLFW.GLFW_KEY_RIGHT -> select(true, this.index);
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> move();
			case GLFW.GLFW_KEY_SPACE -> {
				// Space is text while a search is active and toggles the pack otherwise.
				// While typing, charTyped adds the space itself.
				if (!typing()) move();
			}
			// Unhandled keys return false so the screen can process them.
			default -> {
				return false;
			}
		}
		return true;
	}

	/** Any typed character extends the search filter. */
	boolean charTyped(CharacterEvent event) {
		// A leading blank is refused so a Space with no search goes to keyPressed as a toggle
		// instead of starting a search of spaces.
		String typed = event.codepointAsString();
		if (typed.isBlank() && this.filter.isEmpty()) return false;
		// Past 40 characters input is swallowed but not added; every accepted character resets the
		// cursor to the top of the narrowed list.
		if (this.filter.length() < 40) {
			this.filter += typed;
			select(this.inSelected, 0);
		}
		return true;
	}

	/**
	 * Half-open rectangle test: the left and top edges hit and the right and bottom edges miss, so
	 * adjacent boxes never both match.
	 */
	private static boolean within(int[] box, float x, float y) {
		return box != null && x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
	}

	/**
	 * Hovering a row moves the cursor to it; rows are the ones draw last laid out.
	 */
	void mouseMoved(float x, float y) {
		for (int[] box : this.boxes) {
			if (within(box, x, y)) {
				select(box[4] == 1, box[5]);
				return;
			}
		}
	}

	/**
	 * The folder button is tested first; a click on a row selects it and toggles it at once, the
	 * same as Enter.
	 */
	boolean mouseClicked(float x, float y, boolean doubleClick) {
		if (within(this.folderBox, x, y)) {
			Util.getPlatform().openPath(this.folder);
			return true;
		}
		for (int[] box : this.boxes) {
			if (within(box, x, y)) {
				select(box[4] == 1, box[5]);
				move();
				return true;
			}
		}
		return false;
	}

	/**
	 * The wheel acts on the column under the pointer; outside both lists it stays with the
	 * cursor's column.
	 */
	void scroll(float x, float y, int direction) {
		boolean selectedColumn = within(new int[] { this.columnBoxes[4], this.columnBoxes[5], this.columnBoxes[6],
			this.columnBoxes[7] }, x, y)
			|| !within(new int[] { this.columnBoxes[0], this.columnBoxes[1], this.columnBoxes[2], this.columnBoxes[3] }, x, y)
			&& this.inSelected;
		// Scrolling over the other column starts from its top, so with the cursor in the selected
		// column and direction 1 over the available list, the result is select(false, 1).
		int at = selectedColumn == this.inSelected ? this.index : 0;
		select(selectedColumn, at + direction);
	}

	// The pack's own pack.png, read from the repository and resampled to the size drawn.
	private MenuTextures.Tex icon(PackSelectionModel.Entry entry, int size) {
		// Packs the repository doesn't know get no icon.
		Pack pack = this.repository.getPack(entry.getId());
		if (pack == null) return null;
		// Cached under the hash of the pack id and the pixel size, so each size is decoded once
		// per pack.
		String name = "pack_" + Integer.toHexString(entry.getId().hashCode());
		return this.frame.textures.get(name, "" + size, () -> {
			try (PackResources resources = pack.open()) {
				// A pack without pack.png gets no icon.
				IoSupplier<InputStream> resource = resources.getRootResource("pack.png");
				if (resource == null) return null;
				try (InputStream stream = resource.get(); NativeImage source = NativeImage.read(NativeImage.Format.RGBA, stream)) {
					NativeImage out = new NativeImage(size, size, true);
					for (int y = 0; y < size; y++) {
						for (int x = 0; x < size; x++) {
							// Takes the source pixel under each target pixel's centre: shrinking a
							// 64-pixel-wide image to 32, x = 0 reads (0.5 * 64 / 32) = 1 and x =
							// 31 reads 63.
							out.setPixel(x, y, source.getPixel(
								(int) ((x + 0.5F) * source.getWidth() / size),
								(int) ((y + 0.5F) * source.getHeight() / size)));
						}
					}
					return out;
				}
			} catch (Exception exception) {
				return null;
			}
		});
	}

	/**
	 * Lays out the search field, two scrolled columns and an actions row inside box, using t2 and
	 * t3 from the metrics as unit sizes.
	 */
	void draw(GuiGraphicsExtractor graphics, Font font, MenuMetrics m, int[] box, float alpha) {
		// A fully faded picker draws nothing and keeps the hit boxes from its last drawn frame.
		if (alpha <= 0.0F) return;
		final int t2 = m.t2(), t3 = m.t3();
		int left = box[0], top = box[1], right = box[2], bottom = box[3];
		this.boxes.clear();

		// Search field: it filters both columns.
		String label = Component.translatable("bleachcraft.options.packs.search").getString();
		MenuType.draw(graphics, font, label, left, top + 4 * t2 + (16 * t2 - 16 * t3) / 2, t3, 1.0F,
			MenuPaint.fade(0xFF8B93A0, alpha));
		int fieldLeft = left + MenuType.width(font, label, t3, 1.0F) + 4 * t2;
		int fieldTop = top;
		int fieldBottom = top + 20 * t2;
		graphics.fill(fieldLeft, fieldTop, right, fieldBottom, MenuPaint.fade(0xB307080C, alpha));
		graphics.fill(fieldLeft, fieldBottom - t2, right, fieldBottom,
			MenuPaint.fade(typing() ? 0xFF2B52F0 : 0x80B7BEC9, alpha));
		if (this.filter.isEmpty()) {
			MenuType.draw(graphics, font, Component.translatable("bleachcraft.options.packs.filter").getString(),
				fieldLeft + 4 * t2, fieldTop + 2 * t2, t2, 1.0F, MenuPaint.fade(0xFF8B93A0, alpha));
		} else {
			MenuType.draw(graphics, font, this.filter, fieldLeft + 4 * t2, fieldTop + 2 * t2, t2, 1.0F,
				MenuPaint.fade(0xFFEEF1F5, alpha));
			int caret = fieldLeft + 4 * t2 + MenuType.width(font, this.filter, t2, 1.0F) + t2;
			// Blinks the caret by shown for 500 ms and hidden for the next 500 ms, based on
			// wall-clock time.
			if (System.currentTimeMillis() / 500L % 2 == 0)
				graphics.fill(caret, fieldTop + 2 * t2, caret + t2, fieldTop + 18 * t2, MenuPaint.fade(0xFFEEF1F5, alpha));
		}

		// Splits the width minus a 12-unit gap between the two columns.
		int columnW = (right - left - 12 * t2) / 2;
		int headingTop = fieldBottom + 4 * t2;
		// The list starts below the heading, its underline of thickness t3 and a 4-unit gap.
		int listTop = headingTop + 16 * t2 + 2 * t2 + t3 + 4 * t2;
		int actionsH = 20 * t2;
		int listBottom = bottom - actionsH - 4 * t2;
		int rowH = 16 * t2 + 16 * t3 + 4 * t2;
		int pitch = rowH + 2 * t2;
		// Adding one gap lets the last row fit without a trailing gap: with t2 = t3 = 1, pitch is
		// 38, and a 150-pixel list gives (150 + 2) / 38 = 4 rows.
		this.visibleRows = Math.max(1, (listBottom - listTop + 2 * t2) / pitch);

		for (int col = 0; col < 2; col++) {
			boolean selectedColumn = col == 1;
			int x = left + col * (columnW + 12 * t2);
			String heading = Component.translatable(selectedColumn ? "pack.selected.title" : "pack.available.title").getString();
			MenuType.draw(graphics, font, heading, x, headingTop, t2, 2.0F, MenuPaint.fade(0xFFB7BEC9, alpha));
			graphics.fill(x, headingTop + 18 * t2, x + columnW, headingTop + 18 * t2 + t3, MenuPaint.fade(0x40B7BEC9, alpha));

			this.columnBoxes[col * 4] = x;
			this.columnBoxes[col * 4 + 1] = listTop;
			this.columnBoxes[col * 4 + 2] = x + columnW;
			this.columnBoxes[col * 4 + 3] = listBottom;

			List<PackSelectionModel.Entry> list = column(selectedColumn);
			// Clamps scroll against the current filtered length: 10 entries and 4 visible rows
			// allow scroll from 0 to 6.
			this.scroll[col] = Math.max(0, Math.min(this.scroll[col], Math.max(0, list.size() - this.visibleRows)));
			for (int at = this.scroll[col]; at < Math.min(list.size(), this.scroll[col] + this.visibleRows); at++) {
				PackSelectionModel.Entry entry = list.get(at);
				int y = listTop + (at - this.scroll[col]) * pitch;
				boolean isSelected = selectedColumn == this.inSelected && at == this.index;
				// Recorded in the layout expected by mouseMoved and mouseClicked: rectangle,
				// column, index in the filtered list.
				this.boxes.add(new int[] { x, y, x + columnW, y + rowH, col, at });
				if (isSelected) {
					int w = columnW;
					// The chip texture is sized in t2 units and drawn scaled by t2, so one cached
					// texture serves each column and row size.
					MenuTextures.Tex chip = this.frame.textures.get("pack_chip", (w / t2) + "x" + (rowH / t2),
						() -> MenuChrome.paintChip(Math.max(1, w / t2), Math.max(1, rowH / t2)));
					MenuTextures.draw(graphics, chip, x, y, t2, MenuPaint.white(alpha));
				}

				int iconSize = 16 * t2;
				MenuTextures.Tex packIcon = icon(entry, iconSize);
				int iconY = y + (rowH - iconSize) / 2;
				if (packIcon != null) {
					MenuTextures.draw(graphics, packIcon, x + 2 * t2, iconY, 1.0F, MenuPaint.white(alpha));
				} else {
					// No icon: vanilla's unknown-pack texture, scaled to the icon size.
					Matrix3x2fStack pose = graphics.pose();
					// Scales the 16-pixel texture to the icon size; the finally block pops the
					// matrix even if blit throws, so later drawing isn't transformed.
					pose.pushMatrix();
					try {
						pose.translate(x + 2 * t2, iconY);
						pose.scale(iconSize / 16.0F, iconSize / 16.0F);
						graphics.blit(RenderPipelines.GUI_TEXTURED, UNKNOWN_PACK, 0, 0, 0.0F, 0.0F, 16, 16, 16, 16,
							MenuPaint.white(alpha));
					} finally {
						pose.popMatrix();
					}
				}

				int textX = x + 2 * t2 + iconSize + 5 * t2;
				int textW = x + columnW - 2 * t2 - textX;
				boolean compatible = entry.getCompatibility().isCompatible();
				// Selected names get a dark colour on the chip; an incompatible pack is shown in red.
				int nameColour = isSelected ? 0xFF0A0C11 : (!compatible ? 0xFFFF6B66 : 0xFFEEF1F5);
				// A trailing star marks packs that are always on.
				String name = entry.getTitle().getString() + (entry.isRequired() ? " *" : "");
				MenuType.draw(graphics, font, CharacterSelectType.ellipsise(font, name, t2, t2, textW),
					textX, y + 2 * t2, t2, 1.0F, MenuPaint.fade(nameColour, alpha));
				// Line breaks become spaces so the short description fits the one-line, ellipsised
				// slot.
				String description = entry.getDescription().getString().replace('\n', ' ');
				MenuType.draw(graphics, font, CharacterSelectType.ellipsise(font, description, t3, t3, textW),
					textX, y + 2 * t2 + 16 * t2, t3, 1.0F,
					MenuPaint.fade(isSelected ? 0xB30A0C11 : 0xFFB7BEC9, alpha));
			}
		}

		// Help text on the left, the open-folder button bottom-right.
		int actionsTop = bottom - actionsH;
		String folder = Component.translatable("pack.openFolder").getString();
		int folderW = MenuType.width(font, folder, t2, 1.0F) + 12 * t2;
		int folderLeft = right - folderW;
		List<String> help = CharacterSelectType.wrap(font, Component.translatable(this.helpKey).getString(), t3, t3,
			folderLeft - left - 8 * t2);
		// Centres the wrapped help lines vertically in the actions row, at 18 * t3 per line.
		int helpY = actionsTop + (actionsH - help.size() * 18 * t3) / 2;
		for (String line : help) {
			MenuType.draw(graphics, font, line, left, helpY, t3, 1.0F, MenuPaint.fade(0xFFB7BEC9, alpha));
			helpY += 18 * t3;
		}
		// Stored for mouseClicked; the button spans the full height of the actions row.
		this.folderBox = new int[] { folderLeft, actionsTop, right, bottom };
		int border = MenuPaint.fade(0x80EEF1F5, alpha);
		// Four fills of thickness t2 draw the button's outline: top, bottom, then the left and
		// right sides between them.
		graphics.fill(folderLeft, actionsTop, right, actionsTop + t2, border);
		graphics.fill(folderLeft, bottom - t2, right, bottom, border);
		graphics.fill(folderLeft, actionsTop + t2, folderLeft + t2, bottom - t2, border);
		graphics.fill(right - t2, actionsTop + t2, right, bottom - t2, border);
		MenuType.draw(graphics, font, folder, folderLeft + 6 * t2, actionsTop + 2 * t2, t2, 1.0F, MenuPaint.fade(0xFFEEF1F5, alpha));
	}
}
