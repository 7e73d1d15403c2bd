/*
 * Draws a camera-facing stack of status rows above nearby living entities, one row per visible
 * entry from BleachStatusClientCache, each an icon quad plus a label. Vanilla living renderers get
 * the entity id through a render-state modifier and draw after the body in RenderLivingEvent.Post.
 * GeckoLib entities get the id stored on compile and draw in GeoEntityPreRenderEvent. Both paths
 * meet in renderBillboard, which filters, fades by distance and lays out rows. Nothing is drawn
 * unless register has been called with the mod event bus.
 */
package net.mcreator.bleachcraft.client.render.overlay;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.event.entity.CompileEntityRenderStateEvent;
import com.geckolib.event.entity.GeoEntityPreRenderEvent;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.BleachStatusClientCache;
import net.mcreator.bleachcraft.combat.status.BleachStatusType;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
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
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class DebuffStackOverlayRenderer {
	/**
	 * Carries the entity id from the entity into its vanilla render state; without it
	 * onRenderLivingPost has no id and returns early.
	 */
	private static final ContextKey<Integer> ENTITY_ID_KEY =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "status_billboard_entity_id"));
	/**
	 * GeckoLib counterpart of ENTITY_ID_KEY, attached to GeoRenderState at compile time.
	 */
	private static final DataTicket<Integer> GEO_ENTITY_ID =
			DataTicket.create("bleachcraft_status_billboard_entity_id", Integer.class);
	private static final Identifier STATUS_FALLBACK_TEXTURE =
			Identifier.fromNamespaceAndPath("bleachcraft", "textures/mob_effect/fallback_texture.png");
	/**
	 * Built once, keyed by status id; renderStatusRow also checks membership of a texture here to
	 * decide whether the icon is drawn white or tinted.
	 */
	private static final Map<String, Identifier> STATUS_ICONS =
			statusIcons(
					BleachStatusType.ROOT,
					BleachStatusType.SILENCE,
					BleachStatusType.SLOW,
					BleachStatusType.FATIGUED,
					BleachStatusType.WEAKENED,
					BleachStatusType.POISONED,
					BleachStatusType.DECAYING,
					BleachStatusType.BLINDED,
					BleachStatusType.DISORIENTED,
					BleachStatusType.SLOW_FALLING,
					BleachStatusType.AIRBORNE_HOLD,
					BleachStatusType.REVEALED,
					BleachStatusType.MARKED,
					BleachStatusType.CUSTOM_STACK
			);

	/**
	 * Each id maps to "textures/mob_effect/status_<id>.png"; Map.copyOf returns an unmodifiable
	 * map.
	 */
	private static Map<String, Identifier> statusIcons(BleachStatusType... statuses) {
		Map<String, Identifier> icons = new HashMap<>();
		for (BleachStatusType status : statuses) {
			icons.put(status.getId(), Identifier.fromNamespaceAndPath("bleachcraft", "textures/mob_effect/status_" + status.getId() + ".png"));
		}
		return Map.copyOf(icons);
	}

	/**
	 * Indexed by the value itself for 1 to 10, so ROMAN_NUMERALS[3] is "III".
	 */
	private static final String[] ROMAN_NUMERALS = {
			"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"
	};
	private static final int RENDER_ORDER = 25;
	/**
	 * One font pixel becomes 0.025 blocks, so the 8-pixel icon is 0.2 blocks wide.
	 */
	private static final float TEXT_SCALE = 0.025F;
	private static final float ICON_SIZE_PIXELS = 8.0F;
	private static final float ICON_GAP_PIXELS = 2.0F;
	private static final float HEIGHT_ABOVE_HEAD = 0.3F;
	/**
	 * Rows stack upward from the first, 0.32 blocks apart.
	 */
	private static final float ROW_WORLD_SPACING = 0.32F;
	/**
	 * Rows are fully opaque up to 8 blocks and fade linearly to nothing at 16.
	 */
	private static final double FADE_START = 8.0D;
	private static final double FADE_END = 16.0D;

	private DebuffStackOverlayRenderer() {
	}

	public static void register(IEventBus modEventBus) {
		modEventBus.addListener(DebuffStackOverlayRenderer::onRegisterRenderStateModifiers);
		NeoForge.EVENT_BUS.addListener(DebuffStackOverlayRenderer::onRenderLivingPost);
		NeoForge.EVENT_BUS.addListener(
				EventPriority.NORMAL,
				false,
				CompileEntityRenderStateEvent.class,
				DebuffStackOverlayRenderer::onGeoCompileRenderState
		);
		NeoForge.EVENT_BUS.addListener(
				EventPriority.NORMAL,
				false,
				GeoEntityPreRenderEvent.class,
				DebuffStackOverlayRenderer::onGeoPreRender
		);
	}

	/**
	 * The raw Class is needed to pass LivingEntityRenderer to the generic registration, so states
	 * built by that renderer type receive the entity id.
	 */
	private static void onRegisterRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
		@SuppressWarnings({"rawtypes", "unchecked"})
		Class rendererClass = LivingEntityRenderer.class;
		BiConsumer<LivingEntity, LivingEntityRenderState> modifier =
				(entity, state) -> state.setRenderData(ENTITY_ID_KEY, entity.getId());
		event.registerEntityModifier(rendererClass, modifier);
	}

	/**
	 * A fresh CameraRenderState is extracted at this frame's partial tick so the billboard
	 * rotation matches the current camera; dying entities (deathTime above zero) are skipped.
	 */
	private static void onRenderLivingPost(RenderLivingEvent.Post<?, ?, ?> event) {
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.gameRenderer == null) {
			return;
		}

		LivingEntityRenderState state = event.getRenderState();
		Integer entityId = state.getRenderData(ENTITY_ID_KEY);
		if (entityId == null || state.deathTime > 0.0F) {
			return;
		}

		Camera camera = client.gameRenderer.mainCamera();
		if (camera == null) {
			return;
		}

		CameraRenderState cameraRenderState = new CameraRenderState();
		camera.extractRenderState(cameraRenderState, event.getPartialTick());
		renderBillboard(entityId, state, event.getPoseStack(), event.getSubmitNodeCollector(), cameraRenderState);
	}

	/**
	 * Only LivingEntity animatables get the ticket, so other GeckoLib renders return early in
	 * onGeoPreRender.
	 */
	private static void onGeoCompileRenderState(CompileEntityRenderStateEvent event) {
		if (event.getAnimatable() instanceof LivingEntity livingEntity) {
			((GeoRenderState) event.getRenderState()).addGeckolibData(GEO_ENTITY_ID, livingEntity.getId());
		}
	}

	/**
	 * Uses the event's own camera state and render-task collector instead of building them as the
	 * vanilla path does.
	 */
	private static void onGeoPreRender(GeoEntityPreRenderEvent event) {
		GeoRenderState state = (GeoRenderState) event.getRenderState();
		if (!state.hasGeckolibData(GEO_ENTITY_ID) || !(state instanceof EntityRenderState entityRenderState)) {
			return;
		}

		if (entityRenderState instanceof LivingEntityRenderState living && living.deathTime > 0.0F) {
			return;
		}

		renderBillboard(state.getGeckolibData(GEO_ENTITY_ID), entityRenderState, event.getPoseStack(), event.getRenderTasks(), event.getCameraState());
	}

	private static void renderBillboard(
			int entityId,
			EntityRenderState state,
			PoseStack poseStack,
			SubmitNodeCollector submitNodeCollector,
			CameraRenderState cameraRenderState
	) {
		Minecraft client = Minecraft.getInstance();
		// The local player never gets a billboard of their own, and invisible entities show none.
		if (client.level == null || client.player == null || entityId == client.player.getId() || state.isInvisible) {
			return;
		}

		List<BleachStatusClientCache.Entry> statuses = BleachStatusClientCache.getVisibleStatuses(entityId);
		if (statuses.isEmpty()) {
			return;
		}

		// Example: distanceSq 144 gives distance 12, so alpha = 1 - (12 - 8) / 8 = 0.5.
		double distanceSq = Math.max(0.0D, state.distanceToCameraSq);
		double distance = Math.sqrt(distanceSq);
		if (distance > FADE_END) {
			return;
		}

		float alpha = 1.0F;
		if (distance > FADE_START) {
			alpha = 1.0F - (float) ((distance - FADE_START) / (FADE_END - FADE_START));
		}
		alpha = Mth.clamp(alpha, 0.0F, 1.0F);
		// Skips rows that would be nearly invisible, from about 15.92 blocks out.
		if (alpha <= 0.01F) {
			return;
		}

		// Row only advances for drawn entries, so filtered ones leave no gap in the stack.
		int row = 0;
		for (BleachStatusClientCache.Entry entry : statuses) {
			if (!shouldRender(entry)) {
				continue;
			}
			renderStatusRow(client.font, poseStack, submitNodeCollector, cameraRenderState, state, entry, alpha, row++);
		}
	}

	/**
	 * Null, hidden and SAKANADE_INVERTED_WORLD entries are never drawn.
	 */
	private static boolean shouldRender(BleachStatusClientCache.Entry entry) {
		return entry != null
				&& entry.isVisible()
				&& !BleachStatusType.SAKANADE_INVERTED_WORLD.getId().equals(entry.getTypeId());
	}

	private static void renderStatusRow(
			Font font,
			PoseStack poseStack,
			SubmitNodeCollector submitNodeCollector,
			CameraRenderState cameraRenderState,
			EntityRenderState state,
			BleachStatusClientCache.Entry entry,
			float alpha,
			int row
	) {
		String label = formatStatus(entry);
		Component text = Component.literal(label);
		int textWidth = font.width(text);
		int color = withAlpha(entry.getColor(), alpha);
		// The background is black with alpha scaled from 80; at alpha 0.5 it becomes 40 << 24.
		int background = ((int) (alpha * 80.0F) << 24) | 0;
		int lightCoords = LightCoordsUtil.lightCoordsWithEmission(state.lightCoords, 2);
		// The icon, a 2-pixel gap and the text are centred on the entity; with a text width of 30,
		// rowLeft is -20, the icon spans -20 to -12 and textX is -10.
		float contentWidth = ICON_SIZE_PIXELS + ICON_GAP_PIXELS + textWidth;
		float rowLeft = -contentWidth / 2.0F;
		float textX = rowLeft + ICON_SIZE_PIXELS + ICON_GAP_PIXELS;
		Identifier texture = resolveStatusTexture(entry);
		// Built-in icons are drawn white so their own colours show; explicit or fallback textures
		// are tinted with the entry colour.
		int iconColor = STATUS_ICONS.containsValue(texture) ? withAlpha(0xFFFFFFFF, alpha) : color;

		poseStack.pushPose();
		// Translation comes before the camera rotation so the height is measured along the
		// entity's up axis, not the camera's.
		poseStack.translate(0.0F, state.boundingBoxHeight + HEIGHT_ABOVE_HEAD + row * ROW_WORLD_SPACING, 0.0F);
		poseStack.mulPose(cameraRenderState.orientation);
		// The negative Y scale flips font coordinates, where Y grows downward, so text reads
		// upright.
		poseStack.scale(TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);
		submitNodeCollector.order(RENDER_ORDER).submitCustomGeometry(
				poseStack,
				RenderTypes.entityTranslucent(texture),
				(pose, consumer) -> renderIconQuad(consumer, pose, rowLeft, -1.0F, ICON_SIZE_PIXELS, iconColor, lightCoords)
		);
		submitNodeCollector.order(RENDER_ORDER).submitText(
				poseStack,
				textX,
				0.0F,
				text.getVisualOrderText(),
				false,
				Font.DisplayMode.SEE_THROUGH,
				lightCoords,
				color,
				background,
				0
		);
		poseStack.popPose();
	}

	/**
	 * x and y are the top-left corner in font pixels; UVs cover the whole texture from 0 to 1.
	 */
	private static void renderIconQuad(
			VertexConsumer consumer,
			PoseStack.Pose pose,
			float x,
			float y,
			float size,
			int color,
			int lightCoords
	) {
		float x1 = x + size;
		float y1 = y + size;
		// Front and back faces so the icon shows from either side
		vertex(consumer, pose, x, y1, 0.0F, 0.0F, 1.0F, color, lightCoords, 0.0F, 0.0F, -1.0F);
		vertex(consumer, pose, x1, y1, 0.0F, 1.0F, 1.0F, color, lightCoords, 0.0F, 0.0F, -1.0F);
		vertex(consumer, pose, x1, y, 0.0F, 1.0F, 0.0F, color, lightCoords, 0.0F, 0.0F, -1.0F);
		vertex(consumer, pose, x, y, 0.0F, 0.0F, 0.0F, color, lightCoords, 0.0F, 0.0F, -1.0F);

		vertex(consumer, pose, x, y, 0.0F, 0.0F, 0.0F, color, lightCoords, 0.0F, 0.0F, 1.0F);
		vertex(consumer, pose, x1, y, 0.0F, 1.0F, 0.0F, color, lightCoords, 0.0F, 0.0F, 1.0F);
		vertex(consumer, pose, x1, y1, 0.0F, 1.0F, 1.0F, color, lightCoords, 0.0F, 0.0F, 1.0F);
		vertex(consumer, pose, x, y1, 0.0F, 0.0F, 1.0F, color, lightCoords, 0.0F, 0.0F, 1.0F);
	}

	/**
	 * Writes one full vertex with no overlay tint, in the order the translucent entity format is
	 * filled.
	 */
	private static void vertex(
			VertexConsumer consumer,
			PoseStack.Pose pose,
			float x,
			float y,
			float z,
			float u,
			float v,
			int color,
			int lightCoords,
			float normalX,
			float normalY,
			float normalZ
	) {
		consumer.addVertex(pose, x, y, z)
				.setColor(color)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(lightCoords)
				.setNormal(pose, normalX, normalY, normalZ);
	}

	/**
	 * Example: three stacks with 12.7 seconds left gives "[LD] III 12s"; seconds are truncated and
	 * dropped when zero, and stacks of zero or less are printed as plain numbers.
	 */
	private static String formatStatus(BleachStatusClientCache.Entry entry) {
		StringBuilder label = new StringBuilder(24);
		label.append('[').append(abbreviation(entry)).append("] ");
		String roman = toRoman(entry.getStacks());
		if (!roman.isEmpty()) {
			label.append(roman);
		} else {
			label.append(entry.getStacks());
		}

		int seconds = Math.max(0, (int) entry.getRemainingSeconds());
		if (seconds > 0) {
			label.append(' ').append(seconds).append('s');
		}
		return label.toString();
	}

	/**
	 * Three statuses have fixed codes; all others use the initials of up to three words, so
	 * "slow_falling" becomes "SF". A blank display name falls back to the type id, then to
	 * "STATUS".
	 */
	private static String abbreviation(BleachStatusClientCache.Entry entry) {
		String typeId = entry.getTypeId();
		if (BleachStatusType.LETHAL_DOSAGE.getId().equals(typeId)) {
			return "LD";
		}
		if (BleachStatusType.BLEEDING_PREY.getId().equals(typeId)) {
			return "BP";
		}
		if (BleachStatusType.SENBONZAKURA_BLOOD_LOSS.getId().equals(typeId)) {
			return "BL";
		}

		String displayName = entry.getDisplayName();
		if (displayName == null || displayName.isBlank()) {
			displayName = typeId == null ? "STATUS" : typeId;
		}

		String[] parts = displayName.trim().replace('_', ' ').split("\\s+");
		StringBuilder out = new StringBuilder(3);
		for (String part : parts) {
			if (part.isEmpty()) {
				continue;
			}
			out.append(Character.toUpperCase(part.charAt(0)));
			if (out.length() >= 3) {
				break;
			}
		}

		return out.length() == 0 ? "ST" : out.toString();
	}

	/**
	 * Values above 10 become repeated X's plus the table entry, so 23 gives "XXIII"; values over
	 * 30 are capped with a plus, so 45 gives "XXX+".
	 */
	private static String toRoman(int value) {
		if (value <= 0) {
			return "";
		}
		if (value <= 10) {
			return ROMAN_NUMERALS[value];
		}

		StringBuilder out = new StringBuilder();
		int remaining = Math.min(30, value);
		while (remaining >= 10) {
			out.append('X');
			remaining -= 10;
		}
		if (remaining > 0) {
			out.append(ROMAN_NUMERALS[remaining]);
		}
		if (value > 30) {
			out.append('+');
		}
		return out.toString();
	}

	/**
	 * The entry's own icon wins; if it is missing or unparsable the per-type map is tried, then
	 * the global fallback. An icon that names the fallback path itself is treated as missing.
	 */
	private static Identifier resolveStatusTexture(BleachStatusClientCache.Entry entry) {
		Identifier resolved = resolveStatusTexture(entry.getIcon());
		if (!resolved.equals(STATUS_FALLBACK_TEXTURE)) {
			return resolved;
		}
		return STATUS_ICONS.getOrDefault(entry.getTypeId(), STATUS_FALLBACK_TEXTURE);
	}

	/**
	 * Strings with a colon are parsed as namespace:path, others are placed in the bleachcraft
	 * namespace; invalid characters make either call return null, which maps to the fallback.
	 */
	private static Identifier resolveStatusTexture(String rawIcon) {
		if (rawIcon == null || rawIcon.isBlank()) {
			return STATUS_FALLBACK_TEXTURE;
		}

		String value = rawIcon.trim();
		Identifier parsed = value.indexOf(':') >= 0
				? Identifier.tryParse(value)
				: Identifier.tryBuild("bleachcraft", value);
		return parsed == null ? STATUS_FALLBACK_TEXTURE : parsed;
	}

	/**
	 * A source alpha of zero is read as 255, so RGB-only colours stay visible; 0xFF5555 at alpha
	 * 0.5 gives round(127.5) = 128, which is 0x80FF5555.
	 */
	private static int withAlpha(int color, float alpha) {
		int sourceAlpha = color >>> 24;
		if (sourceAlpha == 0) {
			sourceAlpha = 255;
		}
		int adjustedAlpha = Mth.clamp(Math.round(sourceAlpha * alpha), 0, 255);
		return (adjustedAlpha << 24) | (color & 0x00FFFFFF);
	}
}
