package net.mcreator.bleachcraft.client.vfx.hollow;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Keeps a cast's caster from drawing the player model during parts of a move.
 *
 * Each rule names a move and decides, per lab tick, whether the caster is hidden.
 */
public final class HollowArtsCasterHide {
	private static final Map<HollowArtsMath.Move, List<Rule>> RULES = new EnumMap<>(HollowArtsMath.Move.class);
	private static boolean registered;

	static {
		// Hidden ranges are in lab ticks and are half-open, so SONIDO hides for ticks 3 up to but
		// not including 5.
		hide(HollowArtsMath.Move.SONIDO, 3, 5);
		hide(HollowArtsMath.Move.ESCALON_3, 32, 34);
	}

	private HollowArtsCasterHide() {
	}

	public static synchronized void register() {
		if (registered) return;
		registered = true;
		// Third person through the living render event, first person through the hand pass.
		NeoForge.EVENT_BUS.addListener(HollowArtsCasterHide::onRenderLiving);
		NeoForge.EVENT_BUS.addListener(HollowArtsCasterHide::onRenderHand);
	}

	public static void hide(HollowArtsMath.Move move, double fromLab, double toLab) {
		// The end tick is excluded so back-to-back ranges do not overlap.
		hide(move, (cast, t) -> t >= fromLab && t < toLab);
	}

	public static synchronized void hide(HollowArtsMath.Move move, Rule rule) {
		if (move == null || rule == null) return;
		RULES.computeIfAbsent(move, m -> new ArrayList<>()).add(rule);
	}

	public static synchronized boolean hidden(HollowArtsClient.Cast cast, double labTick) {
		if (cast == null) return false;
		List<Rule> rules = RULES.get(cast.move);
		if (rules == null) return false;
		// An ended cast past its end tick shows the caster again.
		if (cast.ended() && labTick >= cast.endLab()) return false;
		for (Rule r : rules) if (r.hides(cast, labTick)) return true;
		return false;
	}

	/** Is any live cast hiding this entity's body right now? */
	public static boolean hidden(int entityId, float partial) {
		for (HollowArtsClient.Cast c : HollowArtsClient.casts()) {
			// Any matching cast hides the entity, even if another cast by the same caster would
			// show it.
			if (c.casterId == entityId && hidden(c, c.labTick(partial))) return true;
		}
		return false;
	}

	private static void onRenderLiving(RenderLivingEvent.Pre<?, ?, ?> event) {
		if (!(event.getRenderState() instanceof AvatarRenderState avatar)) return;
		if (HollowArtsClient.casts().isEmpty()) return;
		if (hidden(avatar.id, event.getPartialTick())) {
			event.setCanceled(true);
			// Also drop the shadow taken from the avatar state.
			avatar.shadowRadius = 0f;
			avatar.shadowPieces.clear();
		}
	}

	private static void onRenderHand(RenderHandEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || HollowArtsClient.casts().isEmpty()) return;
		// The local player's own first-person hand is hidden under the same rules as the
		// third-person body.
		if (hidden(mc.player.getId(), event.getPartialTick())) event.setCanceled(true);
	}

	@FunctionalInterface
	public interface Rule {
		boolean hides(HollowArtsClient.Cast cast, double labTick);
	}
}
