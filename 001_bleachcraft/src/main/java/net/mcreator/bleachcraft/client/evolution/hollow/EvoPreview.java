/*
 * Draws the local player in a chosen hollow form inside a GUI box, tinted and turned by a yaw,
 * using the GUI entity draw call. Framing comes from a per-form extent that is derived once from
 * `HollowFormView` and then cached. `LIT`, `DIMMED` and `SILHOUETTE` are tint values for callers.
 * `draw` returns false without drawing when there is no player or form, the box is under 2 pixels,
 * extraction gives no avatar, or a runtime error occurs, which is logged.
 */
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

public final class EvoPreview {
	public static final int LIT = 0;
	public static final int DIMMED = 0xFF90_97A8;
	public static final int SILHOUETTE = 0xFF00_0000;

	private EvoPreview() {
	}

	record Extent(float height, float middle, float reach) {
	}

	private static final Map<HollowForm, Extent> EXTENTS = new EnumMap<>(HollowForm.class);

	// Cached per form, so every frame of a form shares one framing.
	static Extent extent(HollowForm form) {
		Extent cached = EXTENTS.get(form);

		if (cached != null)
			return cached;

		HollowFormView.Extent posed = HollowFormView.extent(form);
		// The bottom is clamped to at most 0. Bottom 0.3 and height 2.0 give height 2.0 and middle
		// 1.0. Bottom -0.5 and height 2.5 give height 3.0 and middle 1.0. Reach never drops below
		// 0.25.
		float bottom = (float) Math.min(0.0D, posed.bottom());
		float top = (float) posed.height();
		Extent extent = new Extent(top - bottom, (top + bottom) / 2.0F, (float) Math.max(0.25D, posed.radius()));

		EXTENTS.put(form, extent);

		return extent;
	}

	public static boolean draw(GuiGraphicsExtractor graphics, HollowForm form, int tint, int x0, int y0, int x1, int y1,
			float yaw, float fill) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft == null ? null : minecraft.player;

		if (player == null || form == null || x1 - x0 < 2 || y1 - y0 < 2)
			return false;

		try {
			EntityRenderState state = minecraft.getEntityRenderDispatcher().extractEntity(player, 1.0F);

			if (!(state instanceof AvatarRenderState avatar))
				return false;

			HollowFormPlayerRenderer.previewForm(avatar, form, tint);
			HumanoidPlayerRenderer.orientPreview(avatar, 180.0F + yaw);
			// The preview shows no name tag.
			avatar.nameTag = null;

			Extent extent = extent(form);
			float boxW = x1 - x0;
			float boxH = y1 - y0;
			// The 0.2 floors keep the divisors positive. Example: a 120 by 200 box, fill 0.9,
			// height 3 and reach 1 give min(200*0.9/3 = 60, 120*0.94/2 = 56.4) = 56.4.
			float scale = Math.min(boxH * fill / Math.max(0.2F, extent.height()),
					boxW * 0.94F / Math.max(0.2F, 2.0F * extent.reach()));

			// Translating by the extent's middle centres the figure vertically in the box.
			graphics.entity(state, Math.max(1.0F, scale), new Vector3f(0.0F, extent.middle(), 0.0F),
					new Quaternionf().rotateZ((float) Math.PI), new Quaternionf(), x0, y0, x1, y1);

			return true;
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not draw the {} preview.", form, exception);

			return false;
		}
	}
}
