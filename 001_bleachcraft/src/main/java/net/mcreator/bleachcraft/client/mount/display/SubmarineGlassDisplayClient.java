/*
 * Each client tick follows the submarine the local player rides. On a fresh boarding it resets
 * that vessel's history, and on later ticks it smooths the depth rate, notes hull hits and air
 * refills, and rescans hostile contacts. The renderer calls frame for a submarine; frame merges
 * that tick state with live entity values into readings, repaints the shared painter at most every
 * 8 ms and uploads its atlas. All state is static and shared by tick and frame. Logging out clears
 * the tracked vessel and releases the texture and shader-pack resources, while a resource reload
 * releases only the texture.
 */
package net.mcreator.bleachcraft.client.mount.display;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.entity.animal.AbstractBleachAnimalEntity;
import net.mcreator.bleachcraft.entity.animal.AnimalDefinition;
import net.mcreator.bleachcraft.entity.animal.GreatWhiteSharkEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client wiring for {@link SubmarineGlassDisplayRenderer}: registers the render pipeline and a
 * reload listener, tracks the submarine the local player rides each tick, and builds the
 * renderer's {@link #frame per-frame state}. After the player leaves, the display stays up for
 * {@code LEAVE_SECONDS} so it can fold away.
 */
public final class SubmarineGlassDisplayClient {
	private static final SubmarineGlassDisplayPainter PAINTER = new SubmarineGlassDisplayPainter();
	private static final double LEAVE_SECONDS = 0.45;

	/**
	 * Entity id of the tracked submarine, or -1 for none; it stays set through the fold-away after
	 * leaving.
	 */
	private static int vessel = -1;
	/** {@link #now()} when we boarded, and when we last climbed off. Re-arm only on fresh boarding. */
	private static double boardedAt;
	/**
	 * While aboard, leftAt < boardedAt holds; leftAt >= boardedAt means the player has left since
	 * boarding.
	 */
	private static double leftAt = -10.0;

	/**
	 * Replaced as a whole each tick by an immutable list, and emptied whenever the player is not
	 * aboard.
	 */
	private static List<SubmarineGlassDisplayReadings.Contact> contacts = List.of();
	/**
	 * NaN until the first sample after boarding, so no rate is taken from another vessel's depth.
	 */
	private static double lastDepth = Double.NaN;
	private static double depthRate;
	private static float lastHull = Float.NaN;
	private static int lastAir = -1;
	/**
	 * Times are in now() seconds and are set back to -10.0 on each boarding.
	 */
	private static double lastHit = -10.0;
	private static double surfacedAt = -10.0;
	/**
	 * Time of the last repaint, used to throttle painting in frame.
	 */
	private static double lastPaint = -10.0;

	private SubmarineGlassDisplayClient() {}

	/**
	 * Pipeline registration and the reload listener go on the mod bus given here; tick and logout
	 * go on the game bus.
	 */
	public static void register(IEventBus modBus) {
		modBus.addListener(SubmarineGlassDisplayMaterials::register);
		modBus.addListener(SubmarineGlassDisplayClient::reload);
		NeoForge.EVENT_BUS.addListener(SubmarineGlassDisplayClient::tick);
		NeoForge.EVENT_BUS.addListener(SubmarineGlassDisplayClient::logout);
	}

	private static void reload(AddClientReloadListenersEvent event) {
		event.addListener(Identifier.fromNamespaceAndPath("bleachcraft", "submarine_glass_display"),
				(ResourceManagerReloadListener) manager -> SubmarineGlassDisplayTexture.release());
	}

	private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		vessel = -1;
		contacts = List.of();
		SubmarineGlassDisplayTexture.release();
		SubmarineGlassDisplayShaderPack.release();
	}

	static double now() {
		return Util.getMillis() / 1000.0;
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		SubmarineEntity submarine =
				minecraft.player != null && minecraft.player.getVehicle() instanceof SubmarineEntity boat ? boat : null;
		double now = now();
		if (submarine == null) {
			// The guard records the leave time only once, on the first tick without a submarine,
			// so later ticks do not push it forward.
			if (vessel != -1 && leftAt < boardedAt) leftAt = now;
			// Dropping the vessel after LEAVE_SECONDS ends the folding state that frame checks.
			if (vessel != -1 && now - leftAt > LEAVE_SECONDS) vessel = -1;
			contacts = List.of();
			return;
		}
		// A different id, or the same submarine boarded again after leaving, resets history so old
		// depth, hull or air values cannot fake a rate, hit or refill.
		if (submarine.getId() != vessel || leftAt >= boardedAt) {
			vessel = submarine.getId();
			boardedAt = now;
			leftAt = -10.0;
			lastDepth = Double.NaN;
			depthRate = 0.0;
			lastHull = Float.NaN;
			lastAir = -1;
			surfacedAt = -10.0;
			lastHit = -10.0;
			PAINTER.reset();
		}
		double depth = submarine.currentDepth();
		// Exponential smoothing, with the per-tick change scaled by 20 ticks per second. Example:
		// depth 10.0 then 10.5 gives a sample of 10, so depthRate goes 0 → 1.0, then 1.9 if the
		// next sample is also 10.
		if (!Double.isNaN(lastDepth)) {
			double sample = (depth - lastDepth) * 20.0; // blocks per second
			double alpha = 0.1;
			depthRate += (sample - depthRate) * alpha;
		}
		lastDepth = depth;
		float hull = submarine.hullHealth();
		// Any drop of more than 0.001 counts as a hit; smaller float differences are ignored.
		if (!Float.isNaN(lastHull) && hull < lastHull - 0.001F) lastHit = now;
		lastHull = hull;
		int air = submarine.airRemainingTicks();
		// Surfacing means air jumped by more than 20 ticks in one tick and reached capacity, e.g.
		// 400 → 1200 of 1200.
		if (lastAir >= 0 && air > lastAir + 20 && air >= submarine.airCapacityTicks()) surfacedAt = now;
		lastAir = air;
		contacts = scan(submarine);
	}

	/** Hostile creatures in sonar range, relative to the cabin of {@code submarine}. */
	private static List<SubmarineGlassDisplayReadings.Contact> scan(SubmarineEntity submarine) {
		final double range = SubmarineGlassDisplayReadings.SONAR_RANGE;
		// Offsets run from 1.6 above the submarine's position to each mob's vertical centre.
		Vec3 cabin = submarine.position().add(0.0, 1.6, 0.0);
		float yaw = submarine.getYRot();
		ArrayList<SubmarineGlassDisplayReadings.Contact> found = new ArrayList<>();
		// The inflated box only gathers candidates. The cut is contact.range(), which is
		// horizontal (hypot of right and forward), so height difference does not count.
		for (Mob mob : submarine.level().getEntitiesOfClass(
				Mob.class, submarine.getBoundingBox().inflate(range + 4.0),
				candidate -> candidate.isAlive() && candidate.isInWater() && hostile(candidate))) {
			Vec3 offset = mob.position().add(0.0, mob.getBbHeight() / 2.0, 0.0).subtract(cabin);
			SubmarineGlassDisplayReadings.Contact contact = SubmarineGlassDisplayReadings.relative(
					mob.getId(), mob instanceof ElderGuardian || mob instanceof GreatWhiteSharkEntity,
					offset.x, offset.y, offset.z, yaw);
			if (contact.range() <= range) found.add(contact);
		}
		// An immutable snapshot, so frame can hold it while later ticks replace it.
		return List.copyOf(found);
	}

	/** Enemies other than training dummies, plus sharks and angler fish. */
	static boolean hostile(Mob mob) {
		if (mob instanceof Enemy) return !(mob instanceof TargetDummyEntity);
		return mob instanceof AbstractBleachAnimalEntity animal
				&& (animal.definition().shark() || animal.definition() == AnimalDefinition.ANGLER_FISH);
	}

	/** Whether the local player is riding this submarine. */
	public static boolean powered(SubmarineEntity submarine) {
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft.player != null && minecraft.player.getVehicle() == submarine;
	}

	/**
	 * Everything the renderer needs for one vessel this frame, or {@code null} if there is
	 * nothing to do. Repaints the bitmap (throttled) as a side effect.
	 */
	public static SubmarineGlassDisplayRenderer.Frame frame(
			SubmarineEntity submarine, Vec3 origin, float yaw, float pitch, float bank, float partialTick) {
		double now = now();
		boolean piloted = powered(submarine);
		// Folding covers only the tracked vessel once it has been left, for LEAVE_SECONDS. Any
		// other submarine the player is not riding gets null.
		boolean folding = !piloted && submarine.getId() == vessel && leftAt >= boardedAt
				&& now - leftAt < LEAVE_SECONDS;
		if (!piloted && !folding) return null;
		// depthRate, surfacedAt, lastHit and contacts come from tick state for the tracked vessel;
		// the rest is read live. Submerged means depth > 0.
		SubmarineGlassDisplayReadings readings = new SubmarineGlassDisplayReadings(
				now, submarine.currentDepth(), submarine.maxDepth(), depthRate, submarine.overDepthTicks(),
				submarine.airRemainingTicks(), submarine.airCapacityTicks(), submarine.currentDepth() > 0.0,
				surfacedAt, submarine.hullHealth(), submarine.maxHullHealth(), lastHit,
				SubmarineGlassDisplayReadings.heading(yaw), contacts);
		// Repaint at most once every 8 ms.
		if (now - lastPaint > 0.008) {
			// A single painter serves every submarine and is reset on each boarding.
			PAINTER.paint(readings);
			SubmarineGlassDisplayTexture.upload(PAINTER.atlas());
			lastPaint = now;
		}
		// Indexed by Panel ordinal, as Frame.flicker is read by the renderer.
		float[] flicker = new float[SubmarineGlassDisplayLayout.Panel.values().length];
		for (SubmarineGlassDisplayLayout.Panel panel : SubmarineGlassDisplayLayout.Panel.values()) {
			flicker[panel.ordinal()] = SubmarineGlassDisplayPainter.flicker(panel, now);
		}
		// tickCount plus partialTick gives a smooth animation clock between ticks.
		return new SubmarineGlassDisplayRenderer.Frame(origin, yaw, pitch, bank, submarine.tickCount + partialTick,
				flicker, SubmarineGlassDisplayPainter.alertShowing(readings));
	}
}
