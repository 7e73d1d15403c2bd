package net.mcreator.bleachcraft.client.menu;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.character.CharacterNameRules;
import net.mcreator.bleachcraft.client.customization.CachedTilePictureInPicture;
import net.mcreator.bleachcraft.client.customization.CustomizationSections;
import net.mcreator.bleachcraft.client.customization.FittedWeaponPreview;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationDraft;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.client.weaponeditor.WeaponEditorLayout;
import net.mcreator.bleachcraft.client.weaponeditor.WeaponPreviewPictureInPicture;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.inventory.WeaponEditorSnapshot;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class BleachCharacterScreen extends Screen {
	private static final float SPIRIT_SPAN = (float) (6.8 * Math.tan(0.36));
	private static final int[] INK = SkillTreeArt.INK;
	private static final int[] PAPER = SkillTreeArt.PAPER;
	private static final int[] SILVER = SkillTreeArt.SILVER;
	private static final int[] REI = SkillTreeArt.REI;
	private static final int[] ACCENT = SkillTreeArt.ACCENT;
	private static final int[] HALL_INK = {44, 50, 64};

	private enum Region {RAIL, BENCH, VIEWS, PAGES}

	private final boolean firstJoin;
	private final long previewInstanceId;

	private @Nullable MenuMetrics metrics;
	private @Nullable SkillTreeCatalog pagesCatalog;
	private @Nullable HumanoidCustomizationDraft draft;

	private String race = "";

	private @Nullable WeaponEditorSnapshot snapshot;
	private String weaponTier = "sealed";

	private @Nullable String focus;
	private boolean rotating;
	private boolean spinning;
	private float modelYaw = 180.0f;
	private float weaponSpin;
	private float weaponPitch;
	private float viewSpan = span(CustomizationSections.Framing.BODY);
	private float viewFocus = focusHeight(CustomizationSections.Framing.BODY);

	private float sink;
	private boolean naming;
	private final CharacterNameField nameField = new CharacterNameField();

	private void drawTurntable(GuiGraphicsExtractor g, MenuMetrics m, float dt, boolean hovered) {
		// Once the stage has sunk past 0.45 the dial would sit off the bottom edge, so nothing is
		// drawn.
		if (sink > 0.45f) return;
		// The disc is 28% of the screen width in texels, held between 120 and 220 so it stays
		// readable on small screens and bounded on large ones.
		int disc = Math.max(120, Math.min(220, texels(0.28f * m.width())));
		double heading = weaponView() ? Math.toRadians(weaponSpin) : Math.toRadians(modelYaw - 180.0f);
		// The heading is quantised to steps of 0.0436 rad (2.5 degrees), so the cached dial
		// texture is only repainted when the heading crosses a step; a half turn is 72 distinct
		// keys per disc size.
		int step = (int) Math.round(heading / 0.04363323129985824);
		boolean intent = rotating || spinning;
		MenuTextures.Tex dial = tex("turntable", disc + ":" + step + ":" + (intent ? 1 : 0), () -> CharacterStageArt.turntable(disc, (float) (step * 0.04363323129985824), intent ? 1 : 0));
		if (dial == null) return;
		int[] t = CharacterStageArt.turntableMetrics(disc);
		int anchorX = Math.round(0.715f * m.width() / m.t1() - t[2] / 2f);
		int anchorY = texels((0.828f + sink) * m.height()) - t[3];
		MenuTextures.draw(g, dial, anchorX * m.t1(), anchorY * m.t1(), m.t1(), -1);
	}

	/* -------------------------------------------------------------------- stage */

	private void drawStage(GuiGraphicsExtractor g, MenuMetrics m) {
		if (weaponView()) drawWeapon(g, m);
		else drawFigure(g, m);
	}

	private void drawFigure(GuiGraphicsExtractor g, MenuMetrics metrics) {
		LocalPlayer player = minecraft.player;
		if (player == null) return;
		float gs = metrics.guiScale();
		int ox0 = Math.round(0.53f * metrics.width() / gs);
		int ox1 = Math.round(0.90f * metrics.width() / gs);
		int oy1 = Math.round(metrics.height() / gs);
		// The ideal pixels-per-block fills the full height with viewSpan blocks; the integer scale
		// is clamped to 24..280 and any shortfall above 280 is carried by the correction factor,
		// never below 1.
		float idealScale = oy1 / viewSpan;
		int scale = Math.max(24, Math.round(Math.min(idealScale, 280f)));
		float correction = Math.max(1f, idealScale / scale);
		AppearanceVariables attached = AppearanceVariables.get(player);
		AppearanceVariables savedAppearance = attached.copy();
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		double savedMask = vars == null ? 0.0 : vars.ArrancarMask;
		// Both current and previous-tick rotations are saved and overwritten so partial-tick
		// interpolation cannot blend the preview yaw with the real one.
		float[] orientation = saveOrientation(player);
		// The figure is rendered from the live player, so the draft's appearance, mask and a fixed
		// facing are written onto it for this frame only; the finally block puts every saved value
		// back even when extraction throws.
		try {
			draft.applyTo(attached);
			draft.applyMaskTo(vars);
			orient(player, modelYaw);
			EntityRenderState state = minecraft.getEntityRenderDispatcher().extractEntity(player, 1.0f);
			if (state instanceof AvatarRenderState avatarState) {
				HumanoidPlayerRenderer.orientPreview(avatarState, modelYaw);
				HumanoidPlayerRenderer.markIdlePreview(avatarState, previewInstanceId);
				HumanoidPlayerRenderer.showVollstandigWings(avatarState);
			}
			// Focus height is scaled by the entity's own height over 1.8, the standard player
			// height, so taller or shorter models are framed at the same relative point.
			float size = viewFocus * state.boundingBoxHeight / 1.8f;
			Vector3f translation = new Vector3f(0, size, 0);
			// A half turn about Z flips the model upright for the picture-in-picture renderer.
			Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
			g.submitPictureInPictureRenderState(new CachedTilePictureInPicture.State("character:main", "", () -> state, translation, rotation, ox0, 0, ox1, oy1, scale, new Matrix3x2f(g.pose()), g.peekScissorStack(), correction, true));
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Unable to extract the character editor's figure; keeping the screen usable.", exception);
		} finally {
			// Restoring here rather than after submit keeps the real player's appearance, mask and
			// rotation intact if extraction or the draft throws part way.
			attached.copyFrom(savedAppearance);
			if (vars != null) vars.ArrancarMask = savedMask;
			restoreOrientation(player, orientation);
		}
	}

	private void drawWeapon(GuiGraphicsExtractor g, MenuMetrics m) {
		WeaponEditorSnapshot s = snapshot;
		ItemStack weapon = s == null ? ItemStack.EMPTY : s.weapon();
		float gs = m.guiScale();
		int ox0 = Math.round(0.54499996f * m.width() / gs);
		int ox1 = Math.round(0.885f * m.width() / gs);
		int oy0 = Math.round(0.15f * m.height() / gs);
		int oy1 = Math.round(0.79f * m.height() / gs);
		if (weapon.isEmpty()) {
			String note = s == null ? "Weapon data is still loading." : "No weapon equipped";
			float centre = 0.715f * m.width();
			// The note is queued with later so it draws after the stage rather than under it.
			later(false, () -> MenuType.drawCentred(g, font, note, centre, 0.46f * m.height(), m.t2(), 1f, 0xFF2C3240));
			return;
		}
		try {
			if (!CustomZanpakutoData.isCustomItem(weapon)) {
				// Non-custom weapons are framed so the screen height covers SPIRIT_SPAN blocks,
				// the same vertical span as the figure view.
				FittedWeaponPreview.submitInHand(g, reiatsuBow(weapon), ox0, oy0, ox1, oy1, weaponSpin, weaponPitch, m.height() / gs / SPIRIT_SPAN);
				return;
			}
			boolean greatsword = CustomZanpakutoData.usesGreatswordParts(weapon, weaponTier);
			// Greatsword parts are previewed with a 45.5 degree yaw offset, other custom blades
			// with a half turn in pitch, so each starts in its intended pose before user spin and
			// pitch are added.
			WeaponPreviewPictureInPicture.submit(g, weapon, weaponTier, new WeaponEditorLayout.Rect(ox0, oy0, ox1 - ox0, oy1 - oy0), greatsword ? 45.5f + weaponSpin : weaponSpin, greatsword ? weaponPitch : 180.0f + weaponPitch, false);
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Unable to draw the character editor's weapon.", exception);
		}
	}

	private ItemStack reiatsuBow(ItemStack stack) {
		LocalPlayer player = minecraft.player;
		if (player == null || !(stack.getItem() instanceof SpiritBowItem)) return stack;
		// The bow is copied before the reiatsu profile is stored so the profile change stays on
		// the preview stack and not the equipped item.
		ItemStack shown = stack.copy();
		SpiritBowItem.storeProfile(shown, AppearanceVariables.get(player).getReiatsuVisualProfile());
		return shown;
	}

	private static float[] saveOrientation(LocalPlayer player) {
		return new float[]{player.getYRot(), player.yRotO, player.yHeadRot, player.yHeadRotO, player.yBodyRot, player.yBodyRotO, player.getXRot(), player.xRotO};
	}

	private static void orient(LocalPlayer player, float yaw) {
		player.setYRot(yaw);
		player.yRotO = yaw;
		player.yHeadRot = yaw;
		player.yHeadRotO = yaw;
		player.yBodyRot = yaw;
		player.yBodyRotO = yaw;
		player.setXRot(0f);
		player.xRotO = 0f;
	}

	private static void restoreOrientation(LocalPlayer player, float[] saved) {
		player.setYRot(saved[0]);
		player.yRotO = saved[1];
		player.yHeadRot = saved[2];
		player.yHeadRotO = saved[3];
		player.yBodyRot = saved[4];
		player.yBodyRotO = saved[5];
		player.setXRot(saved[6]);
		player.xRotO = saved[7];
	}

	private record PageSpot(SkillTreeCatalog.Page page, int x, int y) {
	}

	/* ------------------------------------------------ Character/Weapon crest */

	private float crestScale() {
		// The crest scales with texel rows: full size at 360 rows or more, never below 0.72.
		return Math.max(0.72f, Math.min(1f, rows() / 360f));
	}

	private String crestTitle() {
		if (pagesCatalog != null) for (SkillTreeCatalog.Page page : pagesCatalog.pages)
			if (page.id().equals(pageId())) return pageLabel(page);
		return "weapon".equals(pageId()) ? sectionLabel(section()) : "Character";
	}

	private int crestHalf() {
		int textWidth = MenuType.width(font, crestTitle(), metrics.t2(), 3f);
		// Converts the title width to texels, halves it, adds a 3 texel margin and divides by
		// 0.72, the smallest crest scale, so the title fits the crest's tapered bar even at its
		// narrowest.
		int widestWord = (int) Math.ceil((textWidth / (float) metrics.t1() / 2f + 3f) / 0.72f);
		return Math.max(Math.round(44f * crestScale()), widestWord);
	}

	private List<PageSpot> pages() {
		List<PageSpot> spots = new ArrayList<>();
		if (pagesCatalog == null || !ringShown()) return spots;
		MenuMetrics m = metrics;
		int centre = Math.round(cols() / 2f);
		int baseline = texels(0.074f * m.height());
		int gap = Math.max(24, texels(0.058f * m.width()));
		int side = Math.max(texels(0.052f * m.width()), crestHalf() + 16);
		List<SkillTreeCatalog.Page> all = pagesCatalog.pages;
		int home = 0;
		// If the current page id is absent, home stays 0 and the first page is centred.
		for (int index = 0; index < all.size(); index++) if (all.get(index).id().equals(pageId())) home = index;
		for (int index = 0; index < all.size(); index++) {
			int step = index - home;
			// Neighbours of the centred page sit one side-offset away, then one gap further per
			// step; for side 50 and gap 30, step -2 lands at centre-80.
			int x = step == 0 ? centre : centre + Integer.signum(step) * (side + (Math.abs(step) - 1) * gap);
			spots.add(new PageSpot(all.get(index), x, baseline));
		}
		return spots;
	}

	/* --------------------------------------------------------- identity plate */

	private String whoName() {
		if (!firstJoin && minecraft.player != null) {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(minecraft.player);
			CharacterNameRules.Validation name = CharacterNameRules.validate(vars == null ? "" : vars.CharacterName);
			// A stored name that fails validation falls back to the account name rather than
			// showing an invalid value.
			return name.isValid() ? name.getValue() : minecraft.player.getName().getString();
		}
		String nick = CharacterNameField.displayCase(nameField.value());
		return nick.isEmpty() ? "New Character" : nick;
	}

	private String whoLine() {
		String lane = capitalise(race);
		if (!firstJoin && minecraft.player != null) {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(minecraft.player);
			String rank = vars == null ? "" : RankData.displayName(vars.Rank);
			// The rank is omitted when empty or when it only repeats the race.
			if (rank.isEmpty() || rank.equalsIgnoreCase(lane)) return lane;
			return lane + " / " + rank;
		}
		return lane.isEmpty() ? "Creation" : lane + " / Creation";
	}

	private static String capitalise(String raw) {
		String text = raw == null ? "" : raw.trim();
		return text.isEmpty() ? "" : Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	private int[] plate(List<PageSpot> pages) {
		MenuMetrics m = metrics;
		int centre = Math.round(cols() / 2f);
		int top = texels(0.074f * m.height());
		int right = texels(0.972f * m.width());
		// The plate starts at least 40 texels past the last ring icon, or 60 past centre when no
		// ring is shown, so it never overlaps the page icons.
		int afterRing = pages.isEmpty() ? centre + 60 : pages.getLast().x() + 40;
		int box0 = Math.max(Math.min(texels(0.760f * m.width()), right - 120), afterRing);
		float edge = 0.972f * m.width();
		float nameW = edge - MenuType.width(font, whoName(), m.t2(), 2f);
		float lineW = edge - MenuType.width(font, whoLine(), m.t3(), 2f);
		// Text is right-aligned to 97.2% of the width; the start is taken from the wider of name
		// and subtitle so both end on the same edge.
		int text = texels(Math.min(nameW, lineW));
		return new int[]{box0, right, top, text};
	}

	private void drawHeaderArt(GuiGraphicsExtractor g, MenuMetrics m) {
		List<PageSpot> spots = pages();
		String lit = focus != null && focus.startsWith("page:") ? focus : (whoLit() ? "who" : "");
		// Every input that changes the painted header is part of the cache key, so the texture
		// repaints exactly when one of them changes.
		String key = m.key() + "|" + pageId() + "|" + race + "|" + lit + "|" + whoName() + "|" + whoLine() + "|" + crestTitle();
		MenuTextures.Tex painted = tex("header", key, () -> paintHeader(m, spots));
		if (painted != null) MenuTextures.draw(g, painted, 0f, 0f, m.t1(), -1);
		if (firstJoin) {
			int[] box = whoPlateBox(plate(spots));
			// The name plate is only clickable on first join, when naming is still possible.
			node("who", Region.PAGES, box[0] * m.t1(), box[1] * m.t1(), (box[2] - box[0]) * m.t1(), box[3] * m.t1(), false, () -> openNaming(true), null);
		}
		for (PageSpot page : spots) {
			if (page.page().id().equals(pageId())) continue;
			String id = page.page().id();
			node("page:" + id, Region.PAGES, (page.x() - 10) * m.t1(), (page.y() - 10) * m.t1(), 20 * m.t1(), 20 * m.t1(), false, () -> goPage(id), null);
		}
	}

	private NativeImage paintHeader(MenuMetrics m, List<PageSpot> pages) {
		NativeImage out = new NativeImage(cols(), rows(), true);
		var g = SkillTreeArt.into(out);
		int centre = Math.round(cols() / 2f);
		int crestTop = texels(0.014f * m.height());
		int half = crestHalf();
		String[] sealIcon = pagesCatalog == null ? null : pagesCatalog.icons.get("weapon".equals(pageId()) ? "ui.weapon" : "ui.character");
		try (NativeImage crest = crest(crestScale(), sealIcon, half)) {
			int x0 = centre - crest.getWidth() / 2;
			for (int cy = 0; cy < crest.getHeight(); cy++)
				for (int cx = 0; cx < crest.getWidth(); cx++) MenuPaint.over(out, x0 + cx, crestTop + cy, crest.getPixel(cx, cy));
		}
		for (PageSpot spot : pages) {
			if (spot.page().id().equals(pageId())) continue;
			boolean lit = focused("page:" + spot.page().id());
			boolean onPaper = onHall(spot.x() * m.t1(), spot.y() * m.t1());
			String[] glyph = pagesCatalog.icons.get(spot.page().icon());
			if (glyph != null)
				SkillTreeArt.icon(g, glyph, spot.x() - 8, spot.y() - 8, lit ? ACCENT : (onPaper ? HALL_INK : SILVER), lit ? 1f : (onPaper ? 0.85f : 0.80f));
		}
		int[] plate = plate(pages);
		int safe = half + 8;
		int ruleY = (pages.isEmpty() ? texels(0.074f * m.height()) : pages.getFirst().y()) + 13;
		for (int x = 4; x < cols() - 4; x++) {
			// The rule skips the crest plus an 8 texel margin and stops 4 texels before the plate;
			// its strength fades linearly toward either screen edge.
			if (Math.abs(x + 0.5f - centre) < safe) continue;
			if (x >= plate[0] - 4) continue;
			float toEdge = Math.abs(x - centre) / (cols() / 2f);
			boolean onPaper = onHall(x * m.t1(), ruleY * m.t1());
			SkillTreeArt.dot(g, x, ruleY, onPaper ? HALL_INK : PAPER, SkillTreeArt.level((onPaper ? 0.60f : 0.50f) * (1f - toEdge), 4, x, 1));
		}
		boolean lit = whoLit();
		int px3 = plate[3];
		int[] box = whoPlateBox(plate);
		int x0 = box[0];
		int y0 = box[1];
		int right = box[2];
		int h = box[3];
		for (int row = 0; row < h; row++) {
			// Each row starts one texel further right than the row below, giving the plate a
			// slanted left edge; the first texel of each row is drawn as a brighter border.
			int slant = h - row;
			int from = x0 + slant;
			for (int x = from; x < right; x++) {
				float stain = 0.80f * (1f - MenuPaint.clamp01((x - right + 30) / 40f) * 0.30f);
				float a = x == from ? (lit ? 0.90f : 0.60f) : SkillTreeArt.level(stain, 4, x, row);
				SkillTreeArt.dot(g, x, y0 + row, x == from ? (lit ? PAPER : SILVER) : INK, a);
			}
		}
		for (int x = x0; x < right; x++)
			SkillTreeArt.dot(g, x, y0 + h, lit ? ACCENT : REI, SkillTreeArt.level(lit ? 1f : 0.70f, 3, x, 0));
		String[] manSeal = firstJoin ? CharacterIcons.grid("act.name")
				: (pagesCatalog == null ? null : pagesCatalog.icons.get("weapon".equals(pageId()) ? "ui.weapon" : "ui.character"));
		if (manSeal != null)
			SkillTreeArt.icon(g, manSeal, px3 - 22, plate[2] - 8, lit ? CharacterArt.REI_BRIGHT : SkillTreeArt.lighten(REI, 0.45f), 1f);
		return out;
	}

	// Name plate box as {left, top, right, height}, derived from plate().
	private static int[] whoPlateBox(int[] plate) {
		int textLeft = plate[3];
		// Left edge is 34 texels before the text for the seal icon, but at least 60 texels from
		// the right edge; height is fixed at 20 texels.
		return new int[]{Math.min(textLeft - 34, plate[1] - 60), plate[2] - 9, plate[1] + 4, 20};
	}

	private boolean whoLit() {
		return firstJoin && (naming || "who".equals(focus));
	}

	private static NativeImage crest(float k, String @Nullable [] sealIcon, int half) {
		int barH = Math.round(62f * k);
		int w = half * 2 + 88;
		int h = barH + 8;
		NativeImage out = new NativeImage(w, h, true);
		var p = SkillTreeArt.into(out);
		int cx = w / 2;
		for (int y = 0; y < barH; y++) {
			// The bar narrows linearly from the full half-width at the top to a point at barH,
			// forming a downward wedge.
			float half$ = half * (1f - (float) y / barH);
			int lo = (int) Math.floor(cx - half$), hi = (int) Math.ceil(cx + half$);
			for (int x = lo; x < hi; x++) {
				float edge = Math.abs(x + 0.5f - cx);
				if (edge > half$ - 1f) continue;
				float lift = SkillTreeArt.level(0.35f * (1f - (float) y / barH), 3, x, y);
				SkillTreeArt.dot(p, x, y, SkillTreeArt.mix(INK, REI, lift * 0.5f), 0.86f);
			}
		}
		SkillTreeArt.line(p, cx - half, 0, cx - 1, barH, PAPER, 0.95f);
		SkillTreeArt.line(p, cx + half - 1, 0, cx, barH, PAPER, 0.95f);
		SkillTreeArt.line(p, cx - half + 3, 0, cx - 1, barH - 5, SILVER, 0.55f);
		SkillTreeArt.line(p, cx + half - 4, 0, cx, barH - 5, SILVER, 0.55f);
		int notchTop = Math.round(19f * k), notchHalf = Math.round(22f * k), notchBot = Math.round(52f * k);
		SkillTreeArt.line(p, cx - notchHalf, notchTop, cx - 1, notchBot, REI, 0.90f);
		SkillTreeArt.line(p, cx + notchHalf - 1, notchTop, cx, notchBot, REI, 0.90f);
		for (int x = cx - half - 2; x < cx + half + 2; x++) {
			// Only the outer 10 texels at each end of the top edge plus 2 beyond are lit, leaving
			// the centre of the top line open.
			if (Math.abs(x + 0.5f - cx) < half - 10) continue;
			SkillTreeArt.dot(p, x, 0, PAPER, 0.90f);
		}
		// Two fading wing strokes run 40 and 30 texels outward from each side of the crest,
		// dropping one texel every 5 and every 3 texels respectively.
		for (int i = 0; i < 40; i++) {
			float a = SkillTreeArt.level(0.85f * (1f - i / 40f), 4, i, 3);
			SkillTreeArt.dot(p, cx - half - 3 - i, 2 + i / 5, PAPER, a);
			SkillTreeArt.dot(p, cx + half + 2 + i, 2 + i / 5, PAPER, a);
			if (i < 30) {
				float b = SkillTreeArt.level(0.60f * (1f - i / 30f), 4, i, 9);
				SkillTreeArt.dot(p, cx - half - 1 - i, 6 + i / 3, REI, b);
				SkillTreeArt.dot(p, cx + half + i, 6 + i / 3, REI, b);
			}
		}
		if (sealIcon != null) SkillTreeArt.icon(p, sealIcon, cx - 8, Math.round(25f * k), PAPER, 1f);
		for (int[] bolt : new int[][]{{-1, 2}, {0, 2}, {-1, 3}, {0, 3}}) SkillTreeArt.dot(p, cx + bolt[0], barH + bolt[1], ACCENT, 1f);
		return out;
	}
}
