/*
 * Draws the local player as a humanoid figure of a chosen rank inside a GUI box, through a
 * picture-in-picture renderer, with an optional tint. `draw` works out a scale and a look key from
 * the rank, the rounded yaw and the appearance signature, then submits a `State`. The `Renderer`,
 * which `register` hooks onto the mod bus, treats its texture as ready to blit while the state's
 * look matches the one it last rendered. While it renders, it puts the state's rank into the
 * player's stored variables and restores the player's own rank afterwards. `clear` removes the
 * preview rigs that carry this figure's ids.
 */
package net.mcreator.bleachcraft.client.evolution.hollow;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.util.Objects;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationDraft;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

public final class EvoHumanoid {
	/**
	 * Base id for the idle preview rigs, offset by the rank's hash; `markIdlePreview` and
	 * `clearPreview` must both build it the same way.
	 */
	private static final long PREVIEW_ID = 76374975477101L;

	private EvoHumanoid() {
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(EvoHumanoid::registerRenderer);
	}

	private static void registerRenderer(RegisterPictureInPictureRenderersEvent event) {
		event.register(State.class, Renderer::new);
	}

	// Fits the model to the box both upright and sideways, taking the
	// smaller of the two scales.
	public static boolean draw(GuiGraphicsExtractor graphics, String rank, int tint, int x0, int y0, int x1, int y1,
			float yaw, float fill) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;

		// Needs a player and a box at least 2 pixels each way; otherwise nothing is submitted and
		// false tells the caller so.
		if (player != null && x1 - x0 >= 2 && y1 - y0 >= 2) {
			// Example: a 100 by 200 box with fill 0.8 gives upright 200*0.8/2 = 80 and sideways
			// 100*0.94/1.2 ≈ 78.3, so the scale is about 78.3, and it never falls below 1 when
			// submitted.
			float upright = (y1 - y0) * fill / 2.0F;
			float sideways = (x1 - x0) * 0.94F / 1.2F;
			float scale = Math.min(upright, sideways);
			// Rank "Arrancar" at yaw 44.6 gives "Arrancar|45|" followed by the hex signature, so a
			// yaw change that does not alter the rounded value keeps the same key.
			String look = rank + "|" + Math.round(yaw) + "|" + appearanceKey(player);

			// The pose is copied into a new matrix, so later changes to the graphics pose do not
			// reach the submitted state.
			graphics.submitPictureInPictureRenderState(new State(rank, look, tint, yaw, x0, y0, x1, y1,
					Math.max(1.0F, scale), new Matrix3x2f(graphics.pose()), graphics.peekScissorStack()));

			return true;
		}

		return false;
	}

	private static String appearanceKey(LocalPlayer player) {
		AppearanceVariables appearance = AppearanceVariables.get(player);
		// With no appearance data the signature is 0, so every such player shares the key "0".
		long signature = appearance == null ? 0L : HumanoidCustomizationDraft.signature(appearance);

		return Long.toHexString(signature);
	}

	static final class State implements PictureInPictureRenderState {
		final String rank;
		final String look;
		final int tint;
		final float yaw;
		private final int x0;
		private final int y0;
		private final int x1;
		private final int y1;
		private final float scale;
		private final Matrix3x2fc pose;
		private final @Nullable ScreenRectangle scissor;
		private final @Nullable ScreenRectangle bounds;

		State(String rank, String look, int tint, float yaw, int x0, int y0, int x1, int y1, float scale,
				Matrix3x2fc pose, @Nullable ScreenRectangle scissor) {
			this.rank = rank;
			this.look = look;
			this.tint = tint;
			this.yaw = yaw;
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
			this.scale = scale;
			this.pose = pose;
			this.scissor = scissor;
			// Bounds are computed once from the box and the scissor at construction.
			this.bounds = PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissor);
		}

		public int x0() {
			return this.x0;
		}

		public int y0() {
			return this.y0;
		}

		public int x1() {
			return this.x1;
		}

		public int y1() {
			return this.y1;
		}

		public float scale() {
			return this.scale;
		}

		@Override
		public Matrix3x2fc pose() {
			return this.pose;
		}

		public @Nullable ScreenRectangle scissorArea() {
			return this.scissor;
		}

		public @Nullable ScreenRectangle bounds() {
			return this.bounds;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof State s))
				return false;

			// Equality looks only at rank, box width, box height and scale; position, look, tint
			// and yaw are ignored, so a look change is caught by `textureIsReadyToBlit` instead.
			return this.rank.equals(s.rank) && this.x1 - this.x0 == s.x1 - s.x0 && this.y1 - this.y0 == s.y1 - s.y0
					&& Float.compare(this.scale, s.scale) == 0;
		}

		@Override
		public int hashCode() {
			// Hashes the same fields that `equals` compares, so equal states hash alike.
			return Objects.hash(this.rank, this.x1 - this.x0, this.y1 - this.y0, this.scale);
		}
	}

	static final class Renderer extends PictureInPictureRenderer<State> {
		/**
		 * Reflective handle to the base renderer's texture view, looked up once and shared by
		 * every renderer.
		 */
		private static Field textureView;
		/**
		 * Look key of the last texture rendered; it is null before the first render and after a
		 * render that found no player.
		 */
		private @Nullable String drawn;

		@Override
		public Class<State> getRenderStateClass() {
			return State.class;
		}

		@Override
		protected boolean textureIsReadyToBlit(State state) {
			return state.look.equals(this.drawn);
		}

		@Override
		protected void renderToTexture(State state, PoseStack poseStack, SubmitNodeCollector collector) {
			Minecraft minecraft = Minecraft.getInstance();
			LocalPlayer player = minecraft.player;

			if (player == null) {
				this.drawn = null;

				return;
			}

			// The browsed rank is swapped in for the extraction only and the
			// player's own rank is restored afterwards.
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			// Keeps the player's own rank so the finally block can put it back.
			String rank = variables == null ? null : variables.Rank;

			EntityRenderState extracted;

			try {
				if (variables != null)
					variables.Rank = state.rank;

				extracted = minecraft.getEntityRenderDispatcher().extractEntity(player, 1.0F);

				if (extracted instanceof AvatarRenderState avatar) {
					HumanoidPlayerRenderer.orientPreview(avatar, 180.0F + state.yaw);
					HumanoidPlayerRenderer.markIdlePreview(avatar, PREVIEW_ID + state.rank.hashCode());
					avatar.nameTag = null;
				}
			} finally {
				if (variables != null)
					variables.Rank = rank;
			}

			minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
			poseStack.translate(0.0F, 1.0F, 0.0F);
			poseStack.mulPose(new Quaternionf().rotateZ((float) Math.PI));

			CameraRenderState camera = new CameraRenderState();

			camera.orientation = new Quaternionf().rotateY((float) Math.PI);
			minecraft.getEntityRenderDispatcher().submit(extracted, camera, 0.0D, 0.0D, 0.0D, poseStack, collector);
			// Set only after a successful submit, so a failed render leaves the previous key in
			// place.
			this.drawn = state.look;
		}

		@Override
		protected float getTranslateY(int height, int guiScale) {
			// Half the texture height, which places the origin at the vertical middle of the
			// texture.
			return height / 2.0F;
		}

		@Override
		protected void blitTexture(State state, GuiRenderState guiRenderState) {
			GpuTextureView view = view();

			// A tint of 0 or an unreadable view falls back to the base renderer's own blit.
			if (view == null || state.tint == 0) {
				super.blitTexture(state, guiRenderState);

				return;
			}

			// Blits the premultiplied figure texture with the state's tint.
			guiRenderState.addBlitToCurrentLayer(new BlitRenderState(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
					TextureSetup.singleTexture(view, RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST)),
					state.pose(), state.x0(), state.y0(), state.x1(), state.y1(), 0.0F, 1.0F, 1.0F, 0.0F,
					state.tint, state.scissorArea(), null));
		}

		/**
		 * Reads the base class's private texture view by reflection; any failure is logged and
		 * returns null, which sends `blitTexture` to the untinted path.
		 */
		private @Nullable GpuTextureView view() {
			try {
				if (textureView == null) {
					textureView = PictureInPictureRenderer.class.getDeclaredField("textureView");
					textureView.setAccessible(true);
				}

				return (GpuTextureView) textureView.get(this);
			} catch (ReflectiveOperationException | RuntimeException exception) {
				BleachcraftMod.LOGGER.warn("The evolution screen's figure cannot be tinted", exception);

				return null;
			}
		}

		@Override
		protected String getTextureLabel() {
			return "bleachcraft evolution figure";
		}
	}

	// Drops the preview rigs registered under this figure's ids.
	public static void clear() {
		LocalPlayer player = Minecraft.getInstance().player;

		if (player == null)
			return;

		// Only the "Arrancar" rank is cleared, so a rig drawn under any other rank keeps its id
		// unless it is added here.
		for (String rank : new String[]{"Arrancar"})
			HumanoidPlayerRenderer.clearPreview(player.getUUID(), PREVIEW_ID + rank.hashCode());
	}
}
