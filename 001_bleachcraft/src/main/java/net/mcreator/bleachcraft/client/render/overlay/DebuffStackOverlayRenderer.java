/*
 * Draws one camera-facing row per visible status above each living entity other than the local
 * player, each row being an icon quad followed by text such as "[LD] III 4s". A render-state
 * modifier copies the entity id into every LivingEntityRenderState. The post-render handler then
 * uses that id to fetch statuses from BleachStatusClientCache. Rows fade out between 8 and 16
 * blocks from the camera. register must receive the mod bus for the modifier, while the
 * post-render listener goes on the NeoForge game bus.
 */
package net.mcreator.bleachcraft.client.render.overlay;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.BleachStatusClientCache;
import net.mcreator.bleachcraft.client.BleachStatusClientCache.Entry;
import net.mcreator.bleachcraft.combat.status.BleachStatusType;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class DebuffStackOverlayRenderer {
	private static final ContextKey<Integer> ENTITY_ID_KEY = new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "status_billboard_entity_id"));
	private static final Identifier STATUS_FALLBACK_TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/mob_effect/fallback_texture.png");
   /**
    * Index 0 is empty so that values 1 to 10 index the table directly.
    */
   private static final String[] ROMAN_NUMERALS = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
   private static final int RENDER_ORDER = 25;
   /**
    * One font pixel becomes 0.025 blocks, so the 8-px icon is 0.2 blocks tall.
    */
   private static final float TEXT_SCALE = 0.025F;
   private static final float ICON_SIZE_PIXELS = 8.0F;
   private static final float ICON_GAP_PIXELS = 2.0F;
   private static final float HEIGHT_ABOVE_HEAD = 0.3F;
   private static final float ROW_WORLD_SPACING = 0.32F;
   private static final double FADE_START = 8.0D;
   private static final double FADE_END = 16.0D;

	private DebuffStackOverlayRenderer() {
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(DebuffStackOverlayRenderer::onRegisterRenderStateModifiers);
		NeoForge.EVENT_BUS.addListener(DebuffStackOverlayRenderer::onRenderLivingPost);
	}

	private static void onRegisterRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
		Class rendererClass = LivingEntityRenderer.class;
		BiConsumer<LivingEntity, LivingEntityRenderState> modifier = (entity, state) -> {
			// The render state holds no entity reference, so the id is stored here for the
			// post-render handler to look up statuses.
			state.setRenderData(ENTITY_ID_KEY, entity.getId());
		};
		event.registerEntityModifier(rendererClass, modifier);
	}

	private static void onRenderLivingPost(RenderLivingEvent.Post<?, ?, ?> event) {
		Minecraft minecraft = Minecraft.getInstance();
      if (minecraft != null && minecraft.level != null && minecraft.player != null && minecraft.gameRenderer != null) {
			LivingEntityRenderState state = event.getRenderState();
			Integer entityId = state.getRenderData(ENTITY_ID_KEY);
         // Skips the local player, dying entities (deathTime above zero) and invisible ones.
         if (entityId != null && entityId != minecraft.player.getId() && !(state.deathTime > 0.0F) && !state.isInvisible) {
            List<Entry> visibleStatuses = BleachStatusClientCache.getVisibleStatuses(entityId);
            if (visibleStatuses.isEmpty()) return;
           double distance = Math.sqrt(Math.max(0.0D, state.distanceToCameraSq));
           if (distance > FADE_END) return;
           float alpha = 1.0F;
           // Example: at 12 blocks, alpha = 1 - 4/8 = 0.5. Beyond 16 blocks nothing is drawn, and
           // the 0.01 cutoff also drops rows in the last few hundredths of a block.
           if (distance > FADE_START) alpha = 1.0F - (float)((distance - FADE_START) / (FADE_END - FADE_START));
           alpha = Mth.clamp(alpha, 0.0F, 1.0F);
           if (alpha <= 0.01F) return;
				Camera camera = minecraft.gameRenderer.mainCamera();
				if (camera == null) return;
				// A fresh camera state is extracted for each entity at the event's partial tick,
				// to get the current orientation for billboarding.
				CameraRenderState cameraState = new CameraRenderState();
				camera.extractRenderState(cameraState, event.getPartialTick());
            // row only advances for statuses that are drawn, so filtered ones leave no gap. Row 0
            // is lowest and each later row is 0.32 blocks higher.
            int row = 0;
            for (Entry status : visibleStatuses) {
               if (!shouldRender(status)) continue;
               renderStatusRow(minecraft.font, event.getPoseStack(), event.getSubmitNodeCollector(), cameraState, state, status, alpha, row++);
            }
         }
      }
   }

   private static boolean shouldRender(Entry status) {
      // The inverted-world status is never shown as a row, even when marked visible.
      return status != null && status.isVisible() && !BleachStatusType.SAKANADE_INVERTED_WORLD.getId().equals(status.getTypeId());
   }

   private static void renderStatusRow(Font font, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera, LivingEntityRenderState state, Entry status, float alpha, int row) {
      Component text = Component.literal(formatStatus(status));
      int textWidth = font.width(text);
		int color = withAlpha(status.getColor(), alpha);
      // Translucent black backing whose opacity scales with the fade; at full alpha it is 80 out
      // of 255.
      int background = (int)(alpha * 80.0F) << 24;
		int light = LightCoordsUtil.lightCoordsWithEmission(state.lightCoords, 2);
      float totalWidth = ICON_SIZE_PIXELS + ICON_GAP_PIXELS + textWidth;
      // Centres icon plus text on the entity. For example, 40-px text gives a total width of 50,
      // an icon at -25 and text at -15.
      float iconLeft = -totalWidth / 2.0F;
      float textLeft = iconLeft + ICON_SIZE_PIXELS + ICON_GAP_PIXELS;
      Identifier icon = resolveStatusTexture(status.getIcon());
      poseStack.pushPose();
      poseStack.translate(0.0F, state.boundingBoxHeight + HEIGHT_ABOVE_HEAD + row * ROW_WORLD_SPACING, 0.0F);
      poseStack.mulPose(camera.orientation);
      // Rotating by the camera orientation makes the row face the viewer, and the negative Y scale
      // makes font Y point down as in screen space.
      poseStack.scale(TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);
      collector.order(RENDER_ORDER).submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(icon), (pose, buffer) -> {
         renderIconQuad(buffer, pose, iconLeft, -1.0F, ICON_SIZE_PIXELS, color, light);
      });
		collector.order(RENDER_ORDER).submitText(poseStack, textLeft, 0.0F, text.getVisualOrderText(), false, Font.DisplayMode.SEE_THROUGH, light, color, background, 0);
		poseStack.popPose();
	}

	/**
	 * The quad is emitted twice, with opposite winding and normals, so the icon shows from both
	 * faces.
	 */
	private static void renderIconQuad(VertexConsumer buffer, PoseStack.Pose pose, float left, float top, float size, int color, int light) {
		float right = left + size;
		float bottom = top + size;
		vertex(buffer, pose, left, bottom, 0.0F, 0.0F, 1.0F, color, light, 0.0F, 0.0F, -1.0F);
		vertex(buffer, pose, right, bottom, 0.0F, 1.0F, 1.0F, color, light, 0.0F, 0.0F, -1.0F);
		vertex(buffer, pose, right, top, 0.0F, 1.0F, 0.0F, color, light, 0.0F, 0.0F, -1.0F);
		vertex(buffer, pose, left, top, 0.0F, 0.0F, 0.0F, color, light, 0.0F, 0.0F, -1.0F);
		vertex(buffer, pose, left, top, 0.0F, 0.0F, 0.0F, color, light, 0.0F, 0.0F, 1.0F);
		vertex(buffer, pose, right, top, 0.0F, 1.0F, 0.0F, color, light, 0.0F, 0.0F, 1.0F);
		vertex(buffer, pose, right, bottom, 0.0F, 1.0F, 1.0F, color, light, 0.0F, 0.0F, 1.0F);
		vertex(buffer, pose, left, bottom, 0.0F, 0.0F, 1.0F, color, light, 0.0F, 0.0F, 1.0F);
	}

	private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z, float u, float v, int color, int light, float normalX, float normalY, float normalZ) {
		buffer.addVertex(pose, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, normalX, normalY, normalZ);
	}

	private static String formatStatus(Entry status) {
		StringBuilder out = new StringBuilder(24);
		out.append('[').append(abbreviation(status)).append("] ");
		String stacks = toRoman(status.getStacks());
		if (!stacks.isEmpty()) out.append(stacks);
		else out.append(status.getStacks());
		// The cast truncates, so 4.7 s shows as "4s" and anything under 1 s shows no time. Zero or
		// negative stacks fall back to the plain number, for example "[LD] 0".
		int seconds = Math.max(0, (int)status.getRemainingSeconds());
		if (seconds > 0) out.append(' ').append(seconds).append('s');
		return out.toString();
	}

	private static String abbreviation(Entry status) {
		String typeId = status.getTypeId();
		if (BleachStatusType.LETHAL_DOSAGE.getId().equals(typeId)) return "LD";
		if (BleachStatusType.BLEEDING_PREY.getId().equals(typeId)) return "BP";
		if (BleachStatusType.SENBONZAKURA_BLOOD_LOSS.getId().equals(typeId)) return "BL";
		String label = status.getDisplayName();
		// Apart from the three fixed codes, the label is the upper-cased first letters of up to
		// three words from the display name, or from the type id if the name is blank. For
		// example, "Frost Bite" becomes "FB".
		if (label == null || label.isBlank()) label = typeId == null ? "STATUS" : typeId;
		String[] parts = label.trim().replace('_', ' ').split("\\s+");
		StringBuilder initials = new StringBuilder(3);
		for (String part : parts) {
			if (!part.isEmpty()) {
				initials.append(Character.toUpperCase(part.charAt(0)));
				if (initials.length() >= 3) break;
			}
		}
		return initials.length() == 0 ? "ST" : initials.toString();
	}

	private static String toRoman(int value) {
		if (value <= 0) return "";
		if (value <= 10) return ROMAN_NUMERALS[value];
		StringBuilder out = new StringBuilder();
		// Above 10, tens become repeated X with a cap at 30, and a '+' marks larger values. For
		// example, 14 gives "XIV", 20 gives "XX" and 35 gives "XXX+".
		int remaining = Math.min(30, value);
      while (remaining >= 10) {
			out.append('X');
			remaining -= 10;
		}
		if (remaining > 0) out.append(ROMAN_NUMERALS[remaining]);
      if (value > 30) out.append('+');
		return out.toString();
	}

	private static Identifier resolveStatusTexture(String icon) {
      if (icon == null || icon.isBlank()) return STATUS_FALLBACK_TEXTURE;
		String value = icon.trim();
      // An icon containing a colon is parsed as a full identifier; otherwise it is taken as a path
      // in the bleachcraft namespace. A string that cannot be parsed uses the fallback texture.
      Identifier parsed = value.indexOf(':') >= 0 ? Identifier.tryParse(value) : Identifier.tryBuild("bleachcraft", value);
      return parsed == null ? STATUS_FALLBACK_TEXTURE : parsed;
	}

	private static int withAlpha(int color, float alpha) {
		int existingAlpha = color >>> 24;
		// A colour with zero alpha is treated as opaque before fading. For example, 0x00FF0000 at
		// fade 0.5 ends with alpha 128.
		if (existingAlpha == 0) existingAlpha = 255;
		int resolvedAlpha = Mth.clamp(Math.round(existingAlpha * alpha), 0, 255);
		return resolvedAlpha << 24 | color & 16777215;
	}
}
