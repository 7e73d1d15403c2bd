/*
 * Keeps one transit per entity id from each FlashstepBlitzPayload cue. offset() gives a
 * render-time displacement of (from - to) that shrinks to zero as FlashstepBlitzPath.progress
 * advances, so an entity already at its destination is drawn starting from the origin point.
 * Transits belong to the level they were recorded in: a level change or logout clears them all.
 * Each unpaused tick drops those whose entity has gone or whose time is up.
 */
package net.mcreator.bleachcraft.client.movement;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.ability.flashstep.FlashstepBlitzPath;
import net.mcreator.bleachcraft.network.FlashstepBlitzPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class FlashstepBlitzPresentation {
	private static final Map<Integer, Transit> ACTIVE = new HashMap<>();
	private static ClientLevel activeLevel;
	private static boolean registered;

	private FlashstepBlitzPresentation() {
	}

	public static void register() {
		if (registered)
			return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(FlashstepBlitzPresentation::tick);
		NeoForge.EVENT_BUS.addListener(FlashstepBlitzPresentation::logout);
	}

	public static void accept(FlashstepBlitzPayload cue) {
		Minecraft mc = Minecraft.getInstance();
		// Rejects cues with non-finite ends, a span over 65 blocks (squared distance above 4225),
		// or a duration of zero or less.
		if (mc.level == null || !cue.from().isFinite() || !cue.to().isFinite()
				|| cue.from().distanceToSqr(cue.to()) > 65.0D * 65.0D || cue.durationTicks() <= 0)
			return;
		ensureLevel(mc.level);
		Entity entity = mc.level.getEntity(cue.entityId());
		if (entity == null || !entity.isAlive())
			return;
		// Other entities have interpolation cancelled and old and current position both snapped to
		// the destination; the local player is not moved here.
		if (entity != mc.player) {
			if (entity.getInterpolation() != null)
				entity.getInterpolation().cancel();
			entity.absSnapTo(cue.to().x, cue.to().y, cue.to().z);
			entity.setOldPosAndRot();
		}
		// The start includes the partial tick, so offset() measures elapsed time in the same
		// fractional ticks.
		double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// At 128 entries the whole map is cleared rather than one entry evicted.
		if (ACTIVE.size() >= 128)
			ACTIVE.clear();
		// Duration is capped at 6 ticks, e.g. a cue of 10 plays over 6; a later cue for the same
		// id replaces the earlier transit.
		ACTIVE.put(cue.entityId(), new Transit(entity, cue.from(), cue.to(), now, Math.min(6, cue.durationTicks())));
	}

	public static Vec3 offset(Entity entity, float partialTick) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || entity == null || entity.level() != activeLevel)
			return Vec3.ZERO;
		Transit t = ACTIVE.get(entity.getId());
		// Comparing the stored entity catches an id now used by a different entity.
		if (t == null || t.entity != entity || !entity.isAlive())
			return Vec3.ZERO;
		double elapsed = activeLevel.getGameTime() + partialTick - t.start;
		if (elapsed < 0.0D || elapsed >= t.duration)
			return Vec3.ZERO;
		double progress = FlashstepBlitzPath.progress(elapsed, t.duration);
		return t.from.subtract(t.to).scale(1.0D - progress);
	}

	public static void clear(Entity entity) {
		if (entity != null)
			ACTIVE.remove(entity.getId());
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ensureLevel(mc.level);
		if (activeLevel == null || mc.isPaused()) {
			return;
		}
		// Also drops a transit once more than duration + 1 whole game ticks have passed since its
		// start.
		ACTIVE.values().removeIf(t -> !t.entity.isAlive()
				|| t.entity.isRemoved()
				|| activeLevel.getEntity(t.entity.getId()) != t.entity
				|| activeLevel.getGameTime() - t.start > t.duration + 1);
	}

	private static void ensureLevel(ClientLevel level) {
		if (activeLevel != level) {
			ACTIVE.clear();
			activeLevel = level;
		}
	}

	private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		ACTIVE.clear();
		activeLevel = null;
	}

	private record Transit(Entity entity, Vec3 from, Vec3 to, double start, int duration) {
	}
}
