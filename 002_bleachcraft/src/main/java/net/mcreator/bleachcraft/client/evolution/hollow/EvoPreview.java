package net.mcreator.bleachcraft.client.evolution.hollow;

import java.util.EnumMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.hollowform.HollowFormPlayerRenderer;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowFormView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the local player posed as a Hollow form inside a GUI box, scaled to fit
 * the form's height and reach.
 */
public final class EvoPreview {
	private EvoPreview() {
	}

	/** Height, vertical middle and horizontal reach of a posed form. */
	static record Extent(float height, float middle, float reach) {
	}

	/**
	 * Filled lazily, one entry per form, on first draw. Nothing here evicts entries.
	 */
	private static final Map<HollowForm, Extent> EXTENTS = new EnumMap<>(HollowForm.class);

	/** The form's extent, read off its posed model once and cached. */
	static Extent extent(HollowForm form) {
		Extent cached = EXTENTS.get(form);
		if (cached != null)
			return cached;
		HollowFormView.Extent posed = HollowFormView.extent(form);
		// The bottom is clamped to at most 0, so the extent always reaches ground level. For
		// example, bottom -0.5 and height 2 give height 2.5 and middle 0.75.
		float bottom = (float) Math.min(0.0, posed.bottom());
		float top = (float) posed.height();
		// Reach is floored at 0.25 so thin forms still get a bounded width fit.
		Extent extent = new Extent(top - bottom, (top + bottom) / 2, (float) Math.max(0.25, posed.radius()));
		EXTENTS.put(form, extent);
		return extent;
	}

	/** No tint. */
	public static final int LIT = 0;
	/** Opaque grey dimming tint. */
	public static final int DIMMED = 0xFF9097A8;
	/** Black at full alpha — a solid silhouette. */
	public static final int SILHOUETTE = 0xFF000000;

	/**
	 * Draw the form filling the box. Returns false when there is no player or form,
	 * the box is too small, or drawing fails.
	 */
	public static boolean draw(GuiGraphicsExtractor graphics, HollowForm form, int tint,
							   int x0, int y0, int x1, int y1,
							   float yaw, float fill) {
		// Same as the full overload with solid set to false.
		return draw(graphics, form, tint, false, x0, y0, x1, y1, yaw, fill);
	}

	public static boolean draw(GuiGraphicsExtractor graphics, HollowForm form, int tint,
							   boolean solid, int x0, int y0, int x1, int y1,
							   float yaw, float fill) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		// Boxes under 2 pixels wide or tall are rejected.
		if (player == null || form == null || x1 - x0 < 2 || y1 - y0 < 2)
			return false;
		try {
			EntityRenderState state = minecraft.getEntityRenderDispatcher().extractEntity(player,
					1.0f);
			if (!(state instanceof AvatarRenderState avatar))
				return false;
			HollowFormPlayerRenderer.previewForm(avatar, form, tint, solid);
			// The caller's yaw is offset by 180 degrees.
			HumanoidPlayerRenderer.orientPreview(avatar, 180.0f + yaw);
			// Cleared so the name tag is not drawn in the preview.
			avatar.nameTag = null;

			Extent extent = extent(form);
			float availableHeight = y1 - y0;
			float availableWidth = x1 - x0;
			// The smaller of the height fit and the width fit wins. Width uses 94% of the box
			// against the full span of 2 × reach, and both divisors are floored at 0.2. For
			// example, a 100×60 box with fill 0.9, height 2 and reach 0.5 gives min(27, 94) = 27.
			float fitted = Math.min(availableHeight * fill / Math.max(0.2f, extent.height()),
					availableWidth * 0.94f / Math.max(0.2f, 2.0f * extent.reach()));
			// Scale is never below 1.
			float scale = Math.max(1.0f, fitted);
			graphics.entity(state, scale, new Vector3f(0.0f, extent.middle(), 0.0f),
					new Quaternionf().rotateZ(((float) Math.PI)), new Quaternionf(), x0, y0,
					x1, y1);
			return true;
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not draw the {} preview.", form, exception);
			return false;
		}
	}
}
