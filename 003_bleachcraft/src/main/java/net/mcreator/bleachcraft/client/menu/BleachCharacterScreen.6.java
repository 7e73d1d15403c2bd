package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.mcreator.bleachcraft.character.CharacterNameRules;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.customization.CustomizationSections;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

/**
 * The single-page character-creation room.
 */
public final class BleachCharacterScreen extends Screen {
private static final int[] PAPER = SkillTreeArt.PAPER;
private static final int[] SILVER = SkillTreeArt.SILVER;

						private final boolean firstJoin;

						private enum Region { RAIL, BENCH, VIEWS, PAGES }

						/** The kind of block the flow last emitted, used to space neighbouring blocks. */
								private enum Kind { NONE, ROW, GRID, SLIDER, BLOCK }

						private record PageSpot(SkillTreeCatalog.Page page, int x, int y) { }

								private final MenuFrame frame = new MenuFrame("character", 0.30F, 0.50F);

						private @Nullable MenuMetrics metrics;

						/** The tab currently shown inside the section. */
								private CustomizationSections.Tab tab = CustomizationSections.Tab.GENDER;

							// Feedback notice and when it was raised.
						private String notice = "";
								private float noticeAt = -10.0F;

						/** Pixels scrolled in the bench. */
								private float scroll;

						/** Maximum bench scroll / content layout origins. */
								private float scrollMax;
								private float contentTop;
								private float contentBottom;
								private float benchLeft;
								private float benchWidth;
								private int contentCols;

							/** Whether the bench content has been laid out. */
								private boolean contentShown;

					/** When the confirm hold started; negative while not held. */
				private float confirmAt = -1.0F;

							/** Latches the single completion submission. */
								private boolean completionSent;

						/** True while the name entry is shown. */
											private boolean naming;
								private final CharacterNameField nameField = new CharacterNameField();
								private void drawHeaderText(GuiGraphicsExtractor graphics, MenuMetrics m) {
						int t1 = m.t1(); int t2 = m.t2(); int t3 = m.t3(); int cx = Math.round(cols() / 2f);
						int crestTop = texels(0.014F * m.height());
						MenuType.drawCentred(graphics, font, crestTitle(), cx * t1, (crestTop + 5) * t1, t2, 3.0F, 0xFFEEF1F5);
						List<PageSpot> spots = pages();
						if (!spots.isEmpty()) {
					PageSpot first = spots.get(0), last = spots.get(spots.size() - 1);
					String z = Component.translatable("key.bleachcraft.menu.z").getString();
					String c = Component.translatable("key.bleachcraft.menu.c").getString();
					// The Z cap is placed so it ends 16 texels left of the first page spot, and
					// the C cap starts 16 texels right of the last.
					float zx = (first.x() - 16) * t1 - MenuFrame.capWidth(font, m, z, null), cxx = (last.x() + 16) * t1;
					cap(graphics, m, z, zx, first.y() * t1, onHall((first.x() - 16) * t1, first.y() * t1));
					cap(graphics, m, c, cxx, last.y() * t1, onHall(cxx, last.y() * t1));
					for (PageSpot spot : spots) {
							// Only the focused page shows its label.
							if (!focused("page:" + spot.page().id())) continue;
							boolean hall = onHall(spot.x() * t1, spot.y() * t1);
							MenuType.drawCentred(graphics, font, pageLabel(spot.page()), spot.x() * t1, (spot.y() + 10) * t1 + 3 * t2, t3, 1f, hall ? 0xFF2C3240 : 0xFFB7BEC9);
						}
					}
					int[] plate = plate(spots);
					float right = 0.972F * m.width();
					String name = whoName(), line = whoLine();
					MenuType.drawRight(graphics, font, name, right, plate[2] * t1 - 9 * t2, t2, 2f, 0xFFEEF1F5);
					MenuType.drawRight(graphics, font, line, right, plate[2] * t1 + 5 * t2, t3, 2f, 0xFFB7BEC9);
							}

							private void cap(GuiGraphicsExtractor graphics, MenuMetrics m, String name, float x, float centreY, boolean hall) {
						if (!hall) { MenuChrome.keyCap(graphics, font, name, null, x, centreY, m, 255); return; }
						inkCap(graphics, m, name, x, centreY, 0xB80A0C11, 0xFF0A0C11);
							}

					/** A key cap drawn in hall ink on paper, for controls floating over the hall. */
						private void inkCap(GuiGraphicsExtractor graphics, MenuMetrics m, String name, float x, float centreY, int frameColour, int textColour) {
					int t2 = m.t2(), w = MenuFrame.capWidth(font, m, name, null), h = 14 * t2;
					int left = Math.round(x), top = Math.round(centreY - h / 2f);
					graphics.fill(left, top, left + w, top + t2, frameColour);
					graphics.fill(left, top + h - t2, left + w, top + h, frameColour);
					graphics.fill(left, top + t2, left + t2, top + h - t2, frameColour);
					graphics.fill(left + w - t2, top + t2, left + w, top + h - t2, frameColour);
					MenuType.drawCentred(graphics, font, name, left + w / 2f, Math.round(centreY - 16 * m.t3() / 2f), m.t3(), 1f, textColour);
							}

					/** The vertical section rail: one badge per section, its label tagged on hover. */
						private void drawRail(GuiGraphicsExtractor graphics, MenuMetrics m) {
					int t2 = m.t2();
					List<CustomizationSections.Category> sections = sections();
					int count = sections.size(), here = sectionIndex();
					float top = 0.22F * m.height(), bottom = 0.78F * m.height();
					// With a single section the pitch is 0 and the lone badge sits at the top of
					// the band, avoiding a division by zero.
					float pitch = count > 1 ? (bottom - top) / (count - 1) : 0f;
					float x = 0.04F * m.width();
					int[] at = new int[count];
					for (int i = 0; i < count; i++) at[i] = Math.round((top + pitch * i) / t2);
					// The track behind the stops is cached as one generated strip.
					int trackTop = at[0] - 34, trackRows = at[count - 1] + 40 - trackTop;
					int[] relative = new int[count];
					for (int i = 0; i < count; i++) relative[i] = at[i] - trackTop;
					boolean complete = naming;
					// The cache key holds every input to the track art, so a change of scale,
					// count, selection or naming state regenerates it.
					MenuTextures.Tex track = tex("track", m.key() + "|" + count + "|" + here + "|" + complete,
							() -> CharacterStageArt.railTrack(trackRows, relative, here, complete));
					if (track != null) MenuTextures.draw(graphics, track, (Math.round(x / t2) - track.width() / 2) * t2, trackTop * t2, t2, -1);
					// The stops are 30-texel badges (CharacterArt.sectionBadge) in idle, hover or
					// selected state.
					float size = CharacterArt.badgeSize(30) * t2;
					int[] iconAt = CharacterArt.badgeIcon(30);
					for (int i = 0; i < count; i++) {
					CustomizationSections.Category section = sections.get(i);
					String key = "badge:" + section.id();
					// While naming no badge shows as selected, so the rail reads as past the
					// sections.
					boolean selected = !naming && i == here, lit = focused(key);
					String state = selected ? "selected" : lit ? "hover" : "idle";
					float bx = Math.round(x - size / 2f), by = Math.round(top + pitch * i - size / 2f);
					MenuTextures.Tex badge = tex("badge_" + state, "", () -> CharacterArt.sectionBadge(30, state, "right"));
					if (badge != null) MenuTextures.draw(graphics, badge, bx, by, t2, -1);
					// The icon is silver at rest, paper when lit or selected.
					drawIcon(graphics, sectionIcon(section), bx + iconAt[0] * t2, by + iconAt[1] * t2, selected || lit ? PAPER : SILVER, 1f);
					// The index is copied to a final local because the lambda cannot capture the
					// loop variable.
					int target = i;
					node(key, Region.RAIL, bx, by, size, size, false, () -> pickSection(target), null);
					if (lit) {
							String label = sectionLabel(section);
							// The hover label floats over the hall beside the badge.
							later(false, () -> tag(graphics, label, bx + size + 4 * t2, by + size / 2f));
						}
					}
							}

				/** A small floating hall tag: slanted plate with a label. */
						private void tag(GuiGraphicsExtractor graphics, String label, float x, float centreY) {
					int t2 = metrics.t2();
					float size = small(), w = textWidth(label, size, size) + 10 * t2;
					// The tag is at least two rows tall, so very small text still gets a visible
					// plate.
					int rows = Math.max(2, Math.round((16.0F * size + 3 * t2) / t2));
					float top = Math.round(centreY - rows * t2 / 2f);
					for (int row = 0; row < rows; row++) {
							// Lean runs from about 4 texels at the top row to 0 at the bottom,
							// slanting the plate; both edges shift together so each row keeps the
							// same width.
							int lean = Math.round(4f * (1f - (row + 0.5f) / rows));
							float from = x + lean * t2, to = x + w - (4 - lean) * t2;
							graphics.fill(Math.round(from), Math.round(top + row * t2), Math.round(to), Math.round(top + (row + 1) * t2), 0xFFEEF1F5);
						}
					type(graphics, label, x + 5 * t2, top + 2 * t2, size, size, 0xFF0A0C11);
							}

					/** The view buttons: camera stops for the body, or spin and reset for the weapon. */
						private void drawViews(GuiGraphicsExtractor graphics, MenuMetrics m) {
					int t2 = m.t2();
					String[][] stops = weaponView()
								? new String[][] {{ "spin", "Spin", "view.spin" }, { "reset", "Reset", "act.reset" }}
								: new String[][] {{ "full", "Full Body", "view.full" }, { "bust", "Bust", "view.bust" }, { "head", "Head", "view.head" }, { "face", "Face", "view.face" }, { "spin", "Spin", "view.spin" }};
					// 24-texel badges on the right rail, the icon pale when the stop is
					// active or hovered.
					float size = CharacterArt.badgeSize(24) * t2;
					int[] iconAt = CharacterArt.badgeIcon(24);
					String active = activeStop();
					for (int i = 0; i < stops.length; i++) {
							String id = stops[i][0], label = stops[i][1];
							String key = "view:" + id;
							boolean selected = id.equals(active), lit = focused(key);
							String state = selected ? "selected" : lit ? "hover" : "idle";
							float bx = Math.round(0.962F * m.width() - size / 2f);
							float by = Math.round((0.3F + 0.078F * i) * m.height() - size / 2f);
							MenuTextures.Tex badge = tex("vbadge_" + state, "", () -> CharacterArt.sectionBadge(24, state, "left"));
							if (badge != null) MenuTextures.draw(graphics, badge, bx, by, t2, -1);
							drawIcon(graphics, stops[i][2], bx + iconAt[0] * t2, by + iconAt[1] * t2, selected || lit ? PAPER : SILVER, 1f);
							node(key, Region.VIEWS, bx, by, size, size, false, () -> pickView(id), null);
							float size2 = small();
							int colour = lit ? 0xFF2B52F0 : selected ? 0xFF0A0C11 : MenuPaint.fade(0xFF2C3240, 0.55f);
							// Labels sit right-aligned against their badges.
							later(false, () -> CharacterSelectType.drawRight(graphics, font, label, bx - 4 * t2, by + size / 2f - 8.0F * size2, size2, size2, colour));
						}
							}

					/** The footer: contextual key hints and the current notice. */
								private void drawFooter(GuiGraphicsExtractor graphics, MenuMetrics m, float t) {
						// A notice shows for 2.6 seconds after it is raised; the initial raise
						// time of -10 keeps the empty notice hidden at start.
						String cue = t - noticeAt < 2.6f ? notice : naming
							? "Choose a name. It cannot be changed later."
							: "";
						List<MenuFrame.Hint> hints = new ArrayList<>();
						// The naming footer returns early so the section hints never mix with the
						// name-entry hints.
						if (naming) {
						hints.add(new MenuFrame.Hint(List.of("A-Z"), null, Component.literal("Type")));
						hints.add(new MenuFrame.Hint(List.of("Ctrl", "key.bleachcraft.menu.r"), null, Component.literal("Suggest")));
						hints.add(new MenuFrame.Hint(List.of("key.bleachcraft.menu.enter"), null, Component.literal("Finish")));
						hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.back"));
						frame.drawFooter(graphics, font, m, cue, hints, 1f);
						return;
							}
						hints.add(MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"));
						hints.add(MenuFrame.Hint.keys("key.bleachcraft.menu.q", "key.bleachcraft.menu.e", "bleachcraft.menu.hint.tab"));
						hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.r", "bleachcraft.menu.hint.random"));
						hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.v", "bleachcraft.menu.hint.view"));
						if (ringShown()) {
							hints.add(MenuFrame.Hint.keys("key.bleachcraft.menu.z", "key.bleachcraft.menu.c", "bleachcraft.menu.hint.screens"));
						hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.back"));
						} else {
							hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.menu.hint.choose"));
						}
						frame.drawFooter(graphics, font, m, cue, hints, 1f);
							}

					/** The bench: slab, title and kicker, tabs, and the scrolled content panel. */
						private void drawBench(GuiGraphicsExtractor graphics, MenuMetrics m) {
					int t1 = m.t1(), t2 = m.t2(), t3 = m.t3();
					float left = Math.round(0.082F * m.width());
					float top = Math.round(0.15F * m.height());
					// Follow the drawn skyline edge so the slab stops short of it.
					float right = Math.round(edgePx(top) - 0.034F * m.width());
					// On first join the bench ends 7% of the height higher to leave room for the
					// confirm button below it.
					float bottom = Math.round((0.865F - (firstJoin ? 0.07F : 0f)) * m.height());
					benchLeft = left;
					benchWidth = right - left;

					// 01 - the slab.
					int slabCols = Math.min((int) Math.floor(benchWidth / t1), 220);
					drawSlab(graphics, slabCols, left, top, t1);

					// 02 - title and its kicker.
					CustomizationSections.Category section = section();
					String title = naming ? "Name" : sectionTitle(section);
					int titleW = MenuType.width(font, title, t1, 2f);
					float titleTop = top + Math.round(7.5f * t1 - 7.0F * t1);
					int count = sections().size();
					String kicker = naming ? "Last step" : String.format(Locale.ROOT, "%02d / %02d", sectionIndex() + 1, count);
					// Drawn later so the text sits above the backdrop pass.
					later(false, () -> {
							MenuType.draw(graphics, font, title, left + 9 * t1, titleTop, t1, 2f, 0xFF0A0C11);
							MenuType.draw(graphics, font, kicker, left + 9 * t1 + titleW + 6 * t1, titleTop + 12 * t1 - 12 * t3, t3, 2f, 0xFF4A5363);
						});

					float tabsTop = top + 16 * t1 + 6 * t2;
					List<CustomizationSections.Tab> tabs = section.tabs();
					boolean showTabs = !naming && tabs.size() > 1;
					if (showTabs) {
							float x = left + 2 * t2;
							float centreY = tabsTop + 8 * t2;
							String q = Component.translatable("key.bleachcraft.menu.q").getString();
							String e = Component.translatable("key.bleachcraft.menu.e").getString();
							float qx = x;
							// Key caps draw later, with the other text.
							later(false, () -> MenuChrome.keyCap(graphics, font, q, null, qx, centreY, m, 255));
							x += MenuFrame.capWidth(font, m, q, null) + 3 * t2;
							for (CustomizationSections.Tab entry : tabs) {
								x += drawChip(graphics, x, tabsTop, chipCols(tabLabel(entry)), tabLabel(entry), "tab:" + entry.name(), entry == tab, () -> pickTab(entry), false) + 3 * t2;
							}
							float ex = x;
							later(false, () -> MenuChrome.keyCap(graphics, font, e, null, ex, centreY, m, 255));
					}

					// 03 - the scrolled content, flowed below the tabs.
					contentTop = showTabs ? tabsTop + 22 * t2 : tabsTop;
					contentBottom = bottom;
					// The usable field in chip columns.
					contentCols = Math.round(benchWidth / t2) - 4;
					// This flag is set before the panel flows, so later code can tell that content
					// top, bottom and columns hold values from a real layout.
					contentShown = true;
					Flow flow = new Flow(graphics, left, contentTop - scroll);
					graphics.enableScissor(Math.round(left), Math.round(contentTop), Math.round(right), Math.round(bottom));
					// The scissor is released in finally so a failing panel does not leave
					// clipping active for the rest of the frame.
					try {
						if (naming) namePanel(flow); else buildPanel(flow);
					} finally {
							graphics.disableScissor();
						}
					// The content height is measured from the unscrolled origin, so it does not
					// change with scroll.
					float height = flow.y - (contentTop - scroll);
					// With 300 pixels of content in a 200-pixel field, scroll can reach 100;
					// shorter content gives 0, which disables scrolling.
					scrollMax = Math.max(0f, height - (bottom - contentTop));
					// Clamping here runs after layout, so a shrinking section (fewer options,
					// switched tab) pulls a stale scroll back into range on the same frame.
					scroll = Math.clamp(scroll, 0f, scrollMax);
					// The fade cue for hidden reach, as a cached board strip.
					if (scrollMax - scroll > 4f) {
							MenuTextures.Tex hint = tex("scroll_hint", contentCols,
								() -> MenuPaint.ditherField(contentCols + 2, 6, new int[] { 185, 198, 242, 140 }, 1, (column, row) -> column % 3 == 0 ? 1f : 0f));
							if (hint != null) MenuTextures.draw(graphics, hint, left, bottom - 6 * t2, t2, -1);
					}
							}

					/** The bench's slab header strip from the inventory art. */
						private void drawSlab(GuiGraphicsExtractor graphics, int cols, float left, float top, int t1) {
					MenuTextures.Tex slab = InventoryArt.slab(true, "right");
					// Head and far-cap draws keep the cap join exact.
					int cap = Math.min(28, cols / 3), head = Math.max(0, cols - cap);
					MenuTextures.drawRegion(graphics, slab, left, top, t1, 0, 0, head, 16, -1);
					// The cap is read from the strip's far end, which assumes the slab art is 400
					// texels wide.
					MenuTextures.drawRegion(graphics, slab, left + head * t1, top, t1, 400 - cap, 0, cap, 16, -1);
							}

					/** The first-join confirm button with its hold fill. */
						private void drawConfirm(GuiGraphicsExtractor graphics, MenuMetrics m, float held) {
					if (!firstJoin) return;
					int t2 = m.t2();
					float left = benchLeft, width = benchWidth;
					float top = Math.round(0.813f * m.height()), height = Math.round(0.052f * m.height());
					// The button texture is never smaller than 40 by 16 texels, whatever the
					// screen size.
					int cols = Math.max(40, Math.round(width / t2));
					int rowsT = Math.max(16, Math.round(height / t2));
					boolean lit = focused("confirm");
					boolean holding = confirmAt >= 0.0f;
					// Disabled when the name is invalid.
					boolean dim = naming && !holding && !completionSent && !CharacterNameRules.validate(nameField.value()).isValid();
					String state = dim ? "disabled" : lit || holding ? "focused" : "idle";
					MenuTextures.Tex plate = tex("confirm_" + state, cols + "x" + rowsT, () -> CharacterArt.button(cols, rowsT, state, "primary"));
					if (plate != null) MenuTextures.draw(graphics, plate, left - 2 * t2, top - 2 * t2, t2, -1);
					node("confirm", Region.BENCH, left, top, width, height, false, null, null);
					String label = completionSent
						? "Finishing..."
						: naming
							? holding || lit && !dim ? "Hold to finish" : hollowNaming() ? "Take the Name" : "Finish Character"
							: "Confirm Character";
					String enter = Component.translatable("key.bleachcraft.menu.enter").getString();
					later(false, () -> {
							// The hold fill spans width times held, so held is expected between 0
							// and 1; at 0.5 half the button is filled.
							if (held > 0.0f) graphics.fill(Math.round(left), Math.round(top), Math.round(left + width * held), Math.round(top + height), 0x472B52F0);
							int capW = MenuFrame.capWidth(font, m, enter, null), labelW = MenuType.width(font, label, t2, 2f);
							float x = left + (width - capW - 4 * t2 - labelW) / 2f;
							float centreY = top + height / 2f;
							// Ink keycap and ink text, dim when the name is not yet valid.
							inkCap(graphics, m, enter, x, centreY, dim ? 0x994C5466 : 0xB80A0C11, dim ? 0xFF4C5466 : 0xFF0A0C11);
							MenuType.draw(graphics, font, label, x + capW + 4 * t2, Math.round(centreY - 8 * t2), t2, 2f, dim ? 0xFF4C5466 : 0xFF0A0C11);
						});
							}

					// --- The document flow: section heads and wrapped chip rows advance one
					//     cursor down the bench.

					private final class Flow {
    					final GuiGraphicsExtractor graphics;
    					final float left;
    					float y;
    					boolean firstGroup = true;

    					/** What the last emitted block was, so gaps appear only between block kinds. */
    					Kind last = Kind.NONE;

    					Flow(GuiGraphicsExtractor graphics, float left, float y) {
        						this.graphics = graphics;
        						this.left = left;
        						this.y = y;
    					}

    					/** Body text inset from the bench border. */
    					float bodyLeft() {
        						return left + 2 * metrics.t2();
    					}

    					float bodyWidth() {
        						return benchWidth - 2 * metrics.t2();
    					}

    					/** Opens a gap between row-like blocks of different kinds, or between sliders. */
    					void space(Kind kind) {
        						int t2 = metrics.t2();
        						boolean rowLike = last == Kind.ROW || last == Kind.GRID;
        						// Two grids in a row get no gap, so consecutive grids read as one
        						// block; a row next to a row, or a row next to a grid, gets 5
        						// texels.
        						if (rowLike && (kind == Kind.ROW || kind == Kind.GRID) && !(last == Kind.GRID && kind == Kind.GRID)) y += 5 * t2;
        						else if (last == Kind.SLIDER && kind == Kind.SLIDER) y += 3 * t2;
        						// Every kind is recorded, including BLOCK, so a block between two
        						// rows suppresses the row gap.
        						last = kind;
    					}
				}

						/** One flowable control: its size and how to place it at a resolved corner. */
					private record Piece(float w, float h, Placer place) { }

	@FunctionalInterface private interface Placer { void at(float x, float y); }

	private boolean visible(float y, float h) {
    // A block counts as visible when any part overlaps the scissored band between content top and
    // bottom.
    return y + h > contentTop && y < contentBottom;
	}

	/** A section head: wide-tracked label, trailing rule and optional value. */
	private void group(Flow f, String label, @Nullable String value) {
    int t2 = metrics.t2(), t3 = metrics.t3();
		  float s = small();
		  // Only heads after the first get the 6-texel lead, so the content starts flush at the
		  // content top.
		  if (!f.firstGroup) f.y += 6 * t2;
		  f.firstGroup = false;
		  float headY = f.y;
		  float h = 11 * t2;
		  // Off-screen heads still advance the cursor by their full height, so scrolled layout
		  // stays identical whether or not the head is drawn.
		  if (visible(headY, h)) {
        // The rule leaves a gap for the label and stops short of the value.
        int gap = (int) Math.ceil((float) textWidth(label, s, 2 * t3) / t2) + 2;
        // The tail reserves the value's width plus 8 columns so the rule stops short of the
        // right-aligned value; the rule never drops below 24 columns.
        int tail = value == null ? 0 : (int) Math.ceil((float) textWidth(value, s, s) / t2) + 8;
        int cols = Math.max(24, contentCols - tail);
        // The rule texture is keyed on its columns and gap, so each distinct label and value width
        // caches its own strip.
        MenuTextures.Tex rule = tex("rule_" + cols + "_" + gap, "",
            () -> CharacterArt.groupRule(cols, gap));
        if (rule != null) MenuTextures.draw(f.graphics, rule, f.left, headY, t2, -1);
        
		    float textTop = headY + Math.round(5.5f * t2 - 8.0F * s);
		    float right = benchLeft + benchWidth - 2 * t2;
		    later(true, () -> {
		        type(f.graphics, label, f.left + 9 * t2, textTop, s, 2 * t3, 0xFFEEF1F5);
		        if (value != null) {
              CharacterSelectType.drawRight(f.graphics, font, value, right, textTop, s, s, 0xFFB9C6F2);
            }
        });
    }
		  
		  f.y = headY + h + 3 * t2;
		  // Resetting to NONE means the first block after a head gets no extra gap from space; the
		  // head already added its own 3-texel trailing gap.
		  f.last = Kind.NONE;
	}

	/** Chip rows flow into lines: a run of pieces wraps inside the field with a uniform gap,
	    each line's height following its tallest piece. */
	private void row(Flow f, List<Piece> pieces, float gap) {
    // An empty run emits nothing and leaves the last kind unchanged, so no stray gap opens before
    // the next block.
    if (pieces.isEmpty()) return;
    f.space(Kind.ROW);
    float x0 = f.bodyLeft(), limit = x0 + f.bodyWidth();
    int start = 0;
    while (start < pieces.size()) {
        float x = x0, lineH = 0f;
        int end = start;
        while (end < pieces.size()) {
            // The first piece of a line is always placed even if wider than the field, so a
            // too-wide piece takes its own line instead of looping forever.
            if (end != start && x + pieces.get(end).w() > limit) break;
            x += pieces.get(end).w() + gap;
            lineH = Math.max(lineH, pieces.get(end).h());
            end++;
        }
        // Each piece is centred vertically on its own line.
        x = x0;
        for (int i = start; i < end; i++) {
            Piece piece = pieces.get(i);
            // Each piece is centred on the tallest piece of its line; with line height 20 and a
            // piece of height 14, it sits 3 pixels lower than the line top.
            piece.place().at(Math.round(x), Math.round(f.y + (lineH - piece.h()) / 2f));
            x += piece.w() + gap;
        }
        f.y += lineH;
        start = end;
        // The gap is added only between lines, so the flow cursor ends flush with the last line's
        // bottom and the next block's spacing comes from space or group.
        if (start < pieces.size()) f.y += gap;
    }
  }
}
