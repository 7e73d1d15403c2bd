package net.mcreator.bleachcraft.client.racetag;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowFormView;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.racetag.RaceRosterPayload;
import net.mcreator.bleachcraft.racetag.RaceTag;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Replaces the player nametag stack with one that sits above the player's body top and
 * adds the player's race word as the top line.
 */
public final class RaceTagClient {
	/** Vertical step between two stacked nametag lines. */
	private static final float LINE = 0.25875F;

	/** Offset of each line's attachment below the scaled node origin. */
	private static final double FOOT_UNDER_LIFT = 0.275;

	/** Gap between the body top and the tag column, in tag-size units. */
	public static final double GAP = 0.35;

	/** Body top of a player without a hollow form, as a multiple of the bounding box height. */
	static final double HUMANOID_TOP = 1.1111111111111112;

	/** When set, the camera entity's own tag is drawn as well. */
	public static volatile boolean showOwn;

	/** Number of nametag can-render events seen for players. */
	public static int canRenderSeen;

	/** Number of nametag do-render events seen for players. */
	public static int doRenderSeen;

	/** Number of tag columns drawn. */
	public static int drawn;

	/** The race tag's paint-time values: race, column foot height and scale. */
	record Tag(RaceTag race, double foot, float size) {
	}

	private RaceTagClient() {
	}

	/**
	 * Clearing the client roster on logout keeps a later connection from showing the previous
	 * server's races.
	 */
	public static void register(IEventBus modBus) {
		NeoForge.EVENT_BUS.addListener(RaceTagClient::onCanRender);
		NeoForge.EVENT_BUS.addListener(RaceTagClient::onDoRender);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) ->
				RaceRosterPayload.clearClient());
		RaceTabLayer.register(modBus);
	}

	/**
	 * The race from the synced roster, falling back to the player's local variables when
	 * the roster has no entry yet.
	 */
	public static RaceTag tagOf(Player player) {
		RaceTag fromRoster = RaceRosterPayload.clientView().get(player.getUUID());
		return fromRoster != null ? fromRoster : RaceTag.of(BleachcraftModVariables.get(player));
	}

	/** The roster's race for the given player id, or null when it has none. */
	public static RaceTag tagOf(UUID id) {
		return RaceRosterPayload.clientView().get(id);
	}

	/**
	 * Top of the player's visible body: the hollow form's extent scaled to the player's
	 * size, never below the bounding box, or the scaled bounding box without a form.
	 */
	public static double bodyTop(Player player) {
		double box = player.getBbHeight();
		HollowForm form = HollowForms.resolve(player);
		if (form != null) {
			// The floor of 0.01 keeps a zero or tiny hitbox scale from dividing by zero; e.g.
			// scale 2 over hitboxScale 0.5 gives grown 4, so an extent height of 1.5 gives a top
			// of 6 unless the box is taller.
			double grown = player.getScale() / Math.max(0.01F, form.hitboxScale);
			return Math.max(box, HollowFormView.extent(form).height() * grown);
		}
		// A 1.8-high box gives a body top of 2.0.
		return box * HUMANOID_TOP;
	}

	/** Tag scale: grows with the square root of the player's scale, never below 1. */
	public static float tagSize(Player player) {
		// Scale 4 gives size 2; any scale up to 1 gives size 1.
		return (float) Math.sqrt(Math.max(1.0F, player.getScale()));
	}

	private static void onCanRender(RenderNameTagEvent.CanRender event) {
		if (!(event.getEntity() instanceof Player player)) {
			return;
		}
		canRenderSeen++;
		// Without showOwn the event's own decision for the camera entity stands.
		if (showOwn && player == Minecraft.getInstance().getCameraEntity()) {
			event.setCanRender(TriState.TRUE);
		}
	}

	private static void onDoRender(RenderNameTagEvent.DoRender event) {
		if (!(event.getEntityRenderState() instanceof AvatarRenderState state) || state.nameTag == null) {
			return;
		}
		doRenderSeen++;
		Minecraft minecraft = Minecraft.getInstance();
		// The render state carries only an entity id; when no player is found, this returns before
		// cancelling, so the vanilla tag still draws.
		if (minecraft.level == null || !(minecraft.level.getEntity(state.id) instanceof Player player)) {
			return;
		}
		float size = tagSize(player);
		// Foot is an absolute height; a body top of 2.0 at size 1 puts the column foot at 2.35.
		Tag tag = new Tag(RaceTagClient.tagOf(player), bodyTop(player) + GAP * size, size);
		// The vanilla nametag is always suppressed; the whole stack is drawn here instead.
		event.setCanceled(true);
		// Only the player's own name content gets the replacement stack.
		if (event.getContent() != state.nameTag) {
			// The event is already cancelled, so any other content is dropped, not drawn.
			return;
		}
		PoseStack pose = event.getPoseStack();
		Vec3 at = state.nameTagAttachment == null ? Vec3.ZERO : state.nameTagAttachment;
		float k = tag.size();
		pose.pushPose();
		// Translating before scaling keeps the foot in world units, while LINE steps and
		// FOOT_UNDER_LIFT grow with k.
		pose.translate(at.x, tag.foot(), at.z);
		pose.scale(k, k, k);
		Vec3 line = new Vec3(0.0, -FOOT_UNDER_LIFT, 0.0);
		boolean seeThrough = !state.isDiscrete;
		SubmitNodeCollector collector = event.getSubmitNodeCollector();
		CameraRenderState camera = event.getCameraRenderState();
		// Stack from the bottom up: score, name, race word.
		if (state.scoreText != null) {
			collector.submitNameTag(pose, line, 0, state.scoreText, seeThrough, state.lightCoords, camera);
			// Each step moves up by LINE times k, because the pose is already scaled.
			pose.translate(0.0F, LINE, 0.0F);
		}
		collector.submitNameTag(pose, line, 0, state.nameTag, seeThrough, state.lightCoords, camera);
		pose.translate(0.0F, LINE, 0.0F);
		Component race = tag.race().word();
		collector.submitNameTag(pose, line, 0, race, seeThrough, state.lightCoords, camera);
		// Popping restores the caller's pose after the three translated lines.
		pose.popPose();
		drawn++;
	}
}
