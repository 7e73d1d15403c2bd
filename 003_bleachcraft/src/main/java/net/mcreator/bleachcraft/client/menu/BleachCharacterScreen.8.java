package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.customization.CachedTilePictureInPicture;
import net.mcreator.bleachcraft.client.customization.CustomizationSections;
import net.mcreator.bleachcraft.client.customization.FittedWeaponPreview;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationDraft;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.client.weaponeditor.WeaponEditorLayout;
import net.mcreator.bleachcraft.client.weaponeditor.WeaponPreviewPictureInPicture;
import net.mcreator.bleachcraft.customization.HumanoidAppearanceCatalog;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.HumanoidCustomizationActionPayload;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class BleachCharacterScreen extends Screen {
	private static final int[] REIATSU_PRESETS = {
			49151, 1992447, 8077298, 12729302, 16726891, 16734751, 16756768,
			16770140, 6094735, 1692064, 1630440, 16777215, 0
	};
	private static final String[] REIATSU_LAYER_NAMES = {"Primary", "Secondary", "Core"};
	private static final String[] REIATSU_KEYS = {"reiatsu", "reiatsu2", "reiatsu3"};

	private static final int MAX_TILE_PREVIEWS = 32;

	private final long previewInstanceId;

	// The screen's focusable areas.
	private enum Region {RAIL, BENCH, VIEWS, PAGES}

	private enum Kind {NONE, ROW, GRID, SLIDER, BLOCK}

	private record Option(String id, String label, @Nullable String num, boolean none,
	                      @Nullable Consumer<AppearanceVariables> mutation, @Nullable ItemStack stack) {
	}

	private @Nullable MenuMetrics metrics;
	private @Nullable HumanoidCustomizationDraft draft;
	private String race = "";
	private CustomizationSections.Tab tab = CustomizationSections.Tab.GENDER;
	private String weaponTier = "sealed";
	private int contentCols;
	private int tilePreviewsUsed;
	private int reiatsuSlot = 0;
	private boolean completionSent;
	private final CharacterNameField nameField = new CharacterNameField();
	private String nameError = "";
	private float caretAt;
	private float rulesLitAt = -10.0F;
	private float countLitAt = -10.0F;
	private float nameTextLeft;

	private record Piece(float w, float h, Placer place) {
	}

	private void renderTile(GuiGraphicsExtractor graphics, float rx, float ry, float rw, float rh,
	                        Consumer<AppearanceVariables> mutation,
	                        CustomizationSections.Framing framing, String slot) {
		LocalPlayer player = minecraft.player;
		if (player == null || tilePreviewsUsed >= MAX_TILE_PREVIEWS) {
			return;
		}
		// Each tile gets its own preview id above the screen's own id, counted per frame by
		// tilePreviewsUsed; once MAX_TILE_PREVIEWS is reached further tiles are not drawn at all.
		long tileId = previewInstanceId + 1L + tilePreviewsUsed++;
		float guiScale = metrics.guiScale();
		// Layout coordinates are in real pixels and are divided by the GUI scale to get GUI units;
		// at scale 2, a tile at rx 100 with rw 60 spans x 50 to 80.
		int x0 = Math.round(rx / guiScale);
		int y0 = Math.round(ry / guiScale);
		int x1 = Math.round((rx + rw) / guiScale);
		int y1 = Math.round((ry + rh) / guiScale);
		// The model scale is 36% of the tile height times the framing zoom, so a 100-unit tall
		// tile at zoom 1 gives 36.
		float scaleF = (y1 - y0) * 0.36F * framing.tileZoom();
		// Render scale is kept between 8 and 280; anything above 280 is made up by magnify
		// instead, so a scaleF of 420 renders at 280 with magnify 1.5.
		int renderScale = Math.max(8, Math.round(Math.min(scaleF, 280.0F)));
		float magnify = Math.max(1.0F, scaleF / renderScale);
		// The camera focus height runs from half the player's height (focus 0) to 95% of it (focus
		// 1).
		float focus = player.getBbHeight() * (0.5F + 0.45F * framing.tileFocus());
		String key = "character:" + slot;
		// The signature covers every input that changes the picture, so the cached tile is redrawn
		// only when the appearance, mask, race, framing, scale or tile size changes.
		String signature = draft.appearanceSignature() + "|" + draft.arrancarMask + "|" + race + "|"
				+ framing + "|" + renderScale + "|" + magnify + "|" + guiScale + "|" + (x1 - x0) + "x" + (y1 - y0);
		// The render state is built lazily through extractTile, so the player is changed
		// temporarily only when the cache actually needs a new picture.
		inGui(graphics, metrics, () -> graphics.submitPictureInPictureRenderState(new CachedTilePictureInPicture.State(key, signature,
				() -> extractTile(mutation, tileId),
				new Vector3f(0.0F, focus, 0.0F), new Quaternionf().rotateZ((float) Math.PI),
				x0, y0, x1, y1, renderScale, new Matrix3x2f(graphics.pose()), graphics.peekScissorStack(), magnify, false)));
	}

	@Nullable
	private EntityRenderState extractTile(Consumer<AppearanceVariables> mutation, long tileId) {
		LocalPlayer player = minecraft.player;
		if (player == null || draft == null) {
			return null;
		}
		AppearanceVariables appearance = AppearanceVariables.get(player);
		// The live appearance, mask progress and orientation are saved first because the draft is
		// written straight onto the real player to render it; the finally block puts all three
		// back even if rendering throws.
		AppearanceVariables snapshot = appearance.copy();
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// With no player variables, the mask progress is recorded as 0 and is not restored.
		double arrancarMaskProgress = vars == null ? 0.0D : vars.ArrancarMask;
		float[] orientation = saveOrientation(player);
		try {
			draft.applyTo(appearance);
			draft.applyMaskTo(vars);
			mutation.accept(appearance);
			// The player is turned to face the camera at 180 degrees for the render and turned
			// back afterwards.
			orient(player, 180.0F);
			EntityRenderState state = minecraft.getEntityRenderDispatcher().extractEntity(player, 1.0F);
			if (state instanceof AvatarRenderState avatar) {
				HumanoidPlayerRenderer.orientPreview(avatar, 180.0F);
				// Armour and held items are cleared so the tile shows only the body and the option
				// being previewed.
				avatar.headEquipment = ItemStack.EMPTY;
				avatar.chestEquipment = ItemStack.EMPTY;
				avatar.legsEquipment = ItemStack.EMPTY;
				avatar.feetEquipment = ItemStack.EMPTY;
				avatar.rightHandItemStack = ItemStack.EMPTY;
				avatar.leftHandItemStack = ItemStack.EMPTY;
				avatar.rightHandItemState.clear();
				avatar.leftHandItemState.clear();
				avatar.heldOnHead.clear();
				// Marking the state as an idle preview under this tile's id keeps each tile's
				// animation separate from the other tiles.
				HumanoidPlayerRenderer.markIdlePreview(avatar, tileId);
			}
			return state;
		} catch (RuntimeException exception) {
			// The preview is best-effort: a failure is logged and the tile stays empty.
			BleachcraftMod.LOGGER.warn("Unable to render a character editor tile.", exception);
			return null;
		} finally {
			appearance.copyFrom(snapshot);
			if (vars != null) vars.ArrancarMask = arrancarMaskProgress;
			restoreOrientation(player, orientation);
		}
	}

	// A weapon tile through the weapon preview. Broadside shows the bow's flat
	// silhouette, falling back to the whole item icon when that cannot be drawn.
	private void weaponTile(GuiGraphicsExtractor graphics, float rx, float ry, float rw, float rh,
	                        ItemStack source, boolean broadside) {
		float guiScale = metrics.guiScale();
		int x0 = Math.round(rx / guiScale);
		int y0 = Math.round(ry / guiScale);
		int x1 = Math.round((rx + rw) / guiScale);
		int y1 = Math.round((ry + rh) / guiScale);
		inGui(graphics, metrics, () -> {
			try {
				if (broadside) {
					// If the broadside silhouette cannot be submitted, the whole item icon is
					// drawn in its place.
					if (!FittedWeaponPreview.submitBroadside(
							graphics, reiatsuBow(source), x0, y0, x1, y1)) {
						drawItemWhole(graphics, x0, y0, x1, y1, source);
					}
					return;
				}
				// Greatsword parts are shown tilted at 45.5 degrees with no spin; every other
				// weapon gets a 180-degree turn instead.
				boolean greatsword = CustomZanpakutoData.usesGreatswordParts(source, weaponTier);
				WeaponPreviewPictureInPicture.submit(graphics, source, weaponTier,
						new WeaponEditorLayout.Rect(x0, y0, Math.max(8, x1 - x0), Math.max(8, y1 - y0)),
						greatsword ? 45.5F : 0.0F, greatsword ? 0.0F : 180.0F, true);
			} catch (RuntimeException exception) {
				BleachcraftMod.LOGGER.warn("Unable to draw a character editor weapon tile.", exception);
			}
		});
	}

	// Fits the item's whole 16-px icon inside the tile at the largest whole scale.
	private static void drawItemWhole(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, ItemStack item) {
		// The scale is a whole number so the 16-px icon stays pixel-sharp, and never drops below
		// 1; a 50-unit tile gives scale 3, a 48-px icon centred with 1 unit of margin on each
		// side.
		int scale = Math.max(1, Math.min(x1 - x0, y1 - y0) / 16);
		int size = 16 * scale;
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.translate(x0 + (x1 - x0 - size) / 2.0F, y0 + (y1 - y0 - size) / 2.0F);
			pose.scale(scale, scale);
			graphics.item(item, 0, 0);
		} finally {
			pose.popMatrix();
		}
	}

	// ---- content builder: the active page ----------------------------------

	// Builds the controls of the active tab.
	private void buildPanel(Flow f) {
		final int t2 = metrics.t2();
		switch (tab) {
			case GENDER -> {
				group(f, "Frame", draft.female ? "Female" : "Male");
				grid(f, List.of(
								new Option("Male", "Male", null, false, appearance -> appearance.Gender = "Male", null),
								new Option("Female", "Female", null, false, appearance -> appearance.Gender = "Female", null)),
						draft.female ? "Female" : "Male",
						option -> setGender("Female".equals(option.id())), 70, 92, 1, true,
						CustomizationSections.Framing.BODY);
				if (draft.female) {
					group(f, "Chest", draft.chestHidden ? "Off" : "On");
					row(f, List.of(
									chip(f, "On", "chip:chest_on", !draft.chestHidden, () -> setChestHidden(false)),
									chip(f, "Off", "chip:chest_off", draft.chestHidden, () -> setChestHidden(true))),
							4 * t2);
				}
				group(f, "Whole Character", null);
				row(f, List.of(
						button(f, "Randomize All", "btn:randomize", "act.randomize", "key.bleachcraft.menu.r",
								() -> randomizeAll(false)),
						button(f, "Natural Roll", "btn:natural", "act.natural", "key.bleachcraft.menu.n",
								() -> randomizeAll(true))), 4 * t2);
			}
			case SKIN -> {
				int[] packed = new int[6];
				for (int i = 0; i < packed.length; i++) {
					// Only the first six skin palette entries are offered as presets.
					packed[i] = rgbOf(HumanoidAppearanceCatalog.selectableSkinPalette(i));
				}
				group(f, "Presets", null);
				swatchRow(f, packed, readColour("skin"), "swatch", rgb -> pickColour("skin", rgb));
				colourEditor(f, "skin", "Custom", List.of(
						button(f, "Random", "btn:random", "act.random", "key.bleachcraft.menu.r",
								() -> pickColour("skin",
										rgbOf(HumanoidAppearanceCatalog.randomColor(null))))));
			}
			case HAIR -> styleGroup(f, "Style", HumanoidAppearanceCatalog.HAIR_NAMES,
					HumanoidAppearanceCatalog.DISABLED_HAIR_TYPES, draft.hairType, false,
					HumanoidCustomizationActionPayload.Action.SET_HAIR_TYPE,
					HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE,
					CustomizationSections.Framing.HEAD);
			case HAIR_COLOR, HAIR2_COLOR -> {
				String key = tab == CustomizationSections.Tab.HAIR_COLOR ? "hair1" : "hair2";
				List<HumanoidAppearanceCatalog.Rgb> palette = HumanoidAppearanceCatalog.NATURAL_HAIR_PALETTE;
				// At most ten natural hair shades are shown, fewer if the palette is shorter.
				int[] packed = new int[Math.min(10, palette.size())];
				for (int i = 0; i < packed.length; i++) {
					packed[i] = rgbOf(palette.get(i));
				}
				group(f, "Natural Shades", null);
				swatchRow(f, packed, readColour(key), "swatch", rgb -> pickColour(key, rgb));
				colourEditor(f, key, "Custom", List.of(
						button(f, "Random", "btn:random", "act.random", "key.bleachcraft.menu.r",
								() -> pickColour(key, rgbOf(HumanoidAppearanceCatalog.randomColor(null)))),
						button(f, "Natural", "btn:natural", "act.natural", "key.bleachcraft.menu.n",
								() -> pickColour(key,
										rgbOf(HumanoidAppearanceCatalog.randomNaturalHairColor(null))))));
			}
			case HAIR2 -> styleGroup(f, "Secondary Style", HumanoidAppearanceCatalog.HAIR_NAMES,
					HumanoidAppearanceCatalog.DISABLED_HAIR_TYPES, draft.hairType2, true,
					HumanoidCustomizationActionPayload.Action.SET_HAIR_TYPE_2,
					HumanoidCustomizationActionPayload.Action.REROLL_HAIR_TYPE_2,
					CustomizationSections.Framing.HEAD);
			case EYES -> {
				styleGroup(f, "Style", HumanoidAppearanceCatalog.EYE_NAMES,
						HumanoidAppearanceCatalog.DISABLED_EYE_TYPES, draft.eyeType, false,
						HumanoidCustomizationActionPayload.Action.SET_EYE_TYPE,
						HumanoidCustomizationActionPayload.Action.REROLL_EYE_TYPE,
						CustomizationSections.Framing.FACE);
				// The eye height is held in permille and shown as a percentage, so 975 appears as
				// 97.5%; the slider limits it to 950 to 1000.
				group(f, "Eye Height", String.format(Locale.ROOT, "%.1f%%", draft.eyeHeightPermille / 10.0F));
				slider(f, "slider:eyeHeight", "Height", draft.eyeHeightPermille, 950, 1000,
						HumanoidCustomizationActionPayload.Action.SET_EYE_HEIGHT);
			}
			case EYE_COLOR -> colourEditor(f, "eye", "Iris", List.of(
					button(f, "Random", "btn:random", "act.random", "key.bleachcraft.menu.r",
							() -> pickColour("eye", rgbOf(HumanoidAppearanceCatalog.randomColor(null))))));
			case FACE -> styleGroup(f, "Nose & Mouth", HumanoidAppearanceCatalog.MOUTH_NAMES,
					HumanoidAppearanceCatalog.DISABLED_MOUTH_TYPES, draft.mouthType, false,
					HumanoidCustomizationActionPayload.Action.SET_MOUTH_TYPE,
					HumanoidCustomizationActionPayload.Action.REROLL_MOUTH_TYPE,
					CustomizationSections.Framing.FACE);
			case MARKINGS -> {
				styleGroup(f, "Markings", HumanoidAppearanceCatalog.MARKING_NAMES,
						HumanoidAppearanceCatalog.DISABLED_MARKING_TYPES, draft.markingType, true,
						HumanoidCustomizationActionPayload.Action.SET_MARKING_TYPE,
						HumanoidCustomizationActionPayload.Action.REROLL_MARKING_TYPE,
						CustomizationSections.Framing.FACE);
				group(f, "Marking Size",
						String.format(Locale.ROOT, "%.1f%%", draft.markingSizePermille / 10.0F));
				slider(f, "slider:markingSize", "Size", draft.markingSizePermille, 950, 1000,
						HumanoidCustomizationActionPayload.Action.SET_MARKING_SIZE);
			}
			case REIATSU -> {
				// One layer is edited at a time, chosen by the layer chips.
				group(f, "Layer", reiatsuModeName());
				List<Piece> chips = new ArrayList<>(REIATSU_LAYER_NAMES.length);
				for (int i = 0; i < REIATSU_LAYER_NAMES.length; i++) {
					final int pick = i;
					chips.add(chip(f, REIATSU_LAYER_NAMES[i], "chip:reiatsu_" + REIATSU_KEYS[i],
							reiatsuSlot == i, () -> reiatsuSlot = pick));
				}
				row(f, chips, 4 * t2);
				String key = reiatsuKey();
				group(f, "Presets", null);
				swatchRow(f, REIATSU_PRESETS, readColour(key), "swatch", rgb -> pickColour(key, rgb));
				colourEditor(f, key, reiatsuSlot == 0 ? "Spiritual Pressure"
								: REIATSU_LAYER_NAMES[reiatsuSlot] + " Color",
						List.of(
								button(f, "Random", "btn:random", "act.random", "key.bleachcraft.menu.r",
										() -> pickColour(key, rgbOf(HumanoidAppearanceCatalog.randomColor(null)))),
								button(f, "One Color", "btn:reiatsu_mono", null, (String) null,
										() -> setReiatsuFollowsPrimary(false)),
								button(f, "Auto", "btn:reiatsu_auto", null, (String) null,
										() -> setReiatsuFollowsPrimary(true))));
			}
			case ZANPAKUTO -> zanpakutoPanel(f);
			case SPIRIT_WEAPON -> spiritPanel(f);
			case SHEATHE -> sheathePanel(f);
			case HOLLOW_MASK -> maskPanel(f);
			case HOLLOW_HOLE -> holePanel(f);
			default -> {
			}
		}
	}

	// ---- content builder: name entry ---------------------------------------

	// The name field with its caret, the length rules, any error lines and the action row.
	private void namePanel(Flow f) {
		final int t1 = metrics.t1(), t2 = metrics.t2();
		final float s = small();
		final float t = now();
		group(f, "First Name", null);

		// The field is at least 60 columns wide, or four columns narrower than the content area
		// when that is wider.
		final int cols = Math.max(60, contentCols - 4);
		float bx = f.bodyLeft(), by = f.y;
		float bw = cols * t2, bh = 32 * t2;
		String value = nameField.value();
		// The shake offset moves only the drawn box and text; the focus node below stays at the
		// unshifted position.
		float shift = shakeTexels(t) * t2;
		final float fx = bx + shift;

		int[] box = CharacterArt.fieldBoxText(cols, 32);
		final float textLeft = fx + (box[0] + 6) * t2;
		// The text top is rounded so glyph baselines fall on whole pixels.
		final float textTop = by + Math.round((bh - 10 * t1) / 2.0F - 2 * t1); // baselines land on the grid
		// The text's left edge is kept so that code outside this method can line up against the
		// drawn text.
		nameTextLeft = textLeft;

		if (visible(by, bh)) {
			final String look = nameError.isEmpty() ? "focused" : "error";
			MenuTextures.Tex tex = tex("name_field_" + look, cols, () -> CharacterArt.fieldBox(cols, 32, look));
			if (tex != null) {
				MenuTextures.draw(f.graphics, tex, fx, by, t2, 0xFFFFFFFF);
			}
			// The caret blinks at half a second on and half off, counted from caretAt; it stays on
			// when the menu is still and is hidden once completion has been sent.
			boolean caretOn = !completionSent && (MenuGround.still() || (t - caretAt) % 1.0F < 0.5F);

			int caretX = Math.round(textLeft + namePrefixWidth(value, nameField.caret())
					- (value.isEmpty() ? 0.0F : t1) - t1 / 2.0F);
			later(true, () -> {
				if (value.isEmpty()) {
					MenuType.draw(f.graphics, font, "Enter name", textLeft, textTop, t1, 2.0F,
							MenuPaint.fade(0xFF8B93A0, 0.55F));
				} else {
					MenuType.draw(f.graphics, font, value, textLeft, textTop, t1, 2.0F, 0xFFEEF1F5);
				}
				if (caretOn) {
					f.graphics.fill(caretX, Math.round(textTop + t1), caretX + t1, Math.round(textTop + 13 * t1), 0xFFB9C6F2);
				}
			});
		}
		node("name:field", Region.BENCH, bx, by, bw, bh, true, null, null);

		float metaY = by + bh + 5 * t2;
		if (visible(metaY, 16.0F * s)) {
			// The counter shows the limit of 10, and its colour changes once the name reaches the
			// 3-letter minimum.
			String count = value.length() + "/10";
			// The rule line and the counter flash briefly after being lit.
			final int rulesColour = t - rulesLitAt < 0.6F ? 0xFFFF9A5C : 0xFFB7BEC9;
			// A lit counter flashes orange for 0.6 seconds, taking priority over the colour that
			// depends on length.
			final int countColour = t - countLitAt < 0.6F ? 0xFFFF9A5C
					: value.length() >= 3 ? 0xFFB9C6F2 : 0xFFB7BEC9;
			later(true, () -> {
				type(f.graphics, "3-10 letters, A-Z", bx + 3 * t2, metaY, s, s, rulesColour);
				CharacterSelectType.drawRight(f.graphics, font, count, bx + bw - 3 * t2, metaY, s, s, countColour);
			});
		}
		float errorY = metaY + 16.0F * s + 7 * t2;

		List<String> errorLines = nameError.isEmpty() ? List.of()
				: CharacterSelectType.wrap(font, nameError, t2, t2, Math.round(bw));
		for (int i = 0; i < errorLines.size(); i++) {
			String line = errorLines.get(i);
			float ly = errorY + i * 16 * t2;
			if (visible(ly, 16 * t2)) {
				later(true, () -> MenuType.draw(f.graphics, font, line, bx, ly, t2, 1.0F, 0xFFFF9A5C));
			}
		}

		// Room for at least one error line is always kept, so the action row does not move when an
		// error appears or clears.
		f.y = errorY + Math.max(1, errorLines.size()) * 16 * t2 + 10 * t2;
		// Marking the last item as a block sets the spacing the next row gets.
		f.last = Kind.BLOCK;
		String esc = Component.translatable("key.bleachcraft.menu.esc").getString();
		String r = Component.translatable("key.bleachcraft.menu.r").getString();
		row(f, List.of(
				button(f, "Back", "btn:name-back", "act.prev", List.of(esc), false,
						() -> closeNaming(true)),
				button(f, "Suggest", "btn:name-suggest", "act.random", List.of("Ctrl", r), true,
						this::suggestName)), 4 * t2);
	}

	// ---- content builder: controls -----------------------------------------

	// A titled style picker: a randomize button, then a tile grid of every enabled style.
	private void styleGroup(Flow f, String title, List<String> names, List<Integer> disabled, int current,
	                        boolean noneAllowed, HumanoidCustomizationActionPayload.Action set,
	                        HumanoidCustomizationActionPayload.Action reroll, CustomizationSections.Framing framing) {
		// An index outside the name list, including -1, is shown as "None".
		String value = current >= 0 && current < names.size() ? ("#" + current + " " + names.get(current)) : "None";
		group(f, title, value);
		row(f, List.of(button(f, "Randomize", "btn:random", "act.random", "key.bleachcraft.menu.r",
				() -> send(reroll, 0, 0, 0))), 4 * metrics.t2());

		List<Option> options = new ArrayList<>();
		if (noneAllowed) {
			// The "None" option has the id -1, which setStyle receives through Integer.parseInt.
			options.add(new Option("-1", "None", null, true, null, null));
		}
		for (int i = 0; i < names.size(); i++) {
			// Disabled styles are left out of the grid but keep their original indices, so the ids
			// still match the catalogue.
			if (disabled.contains(i)) continue;
			final int styleId = i;
			options.add(new Option(String.valueOf(i), names.get(i), "#" + i, false,
					appearance -> applyStyle(appearance, styleId), null));
		}
		grid(f, options, String.valueOf(current), option -> setStyle(set, Integer.parseInt(option.id())),
				40, 58, 1, false, framing);
	}

	// Writes a style index into the field that the current tab edits.
	private void applyStyle(AppearanceVariables appearance, int styleId) {
		// The field written depends on the active tab, so this must only be called while the tab
		// that built the option is the current one; on any other tab it does nothing.
		switch (tab) {
			case HAIR -> appearance.HairType = styleId;
			case HAIR2 -> appearance.HairType2 = styleId;
			case EYES -> appearance.EyeType = styleId;
			case FACE -> appearance.MouthType = styleId;
			case MARKINGS -> appearance.Markings = styleId;
			default -> {
			}
		}
	}

}
