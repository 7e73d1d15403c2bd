/*
 * Tracks vortex casts announced by packets and spawns their petal particles on the client. A start
 * packet builds a cast's whole birth schedule; an end packet marks it ended. emit runs on each
 * client tick and right after a start, walking each cast's sorted births up to the current tick
 * and removing casts whose schedule is used up. Casts sit in a static map keyed by cast id,
 * cleared on logout or when no level is loaded.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.network.SenbonzakuraVortexPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of the vortex. Each live cast keeps a {@link SenbonzakuraPetalParticle.Frame} per arc;
 * the {@link SenbonzakuraVortexMotion#births birth schedule} is walked against the world clock, and a
 * cast is dropped once every birth has been walked.
 */
public final class SenbonzakuraVortexClient {
	/**
	 * Camera distance in blocks within which a cast spawns petals, compared squared (9216).
	 */
	private static final double VIEW = 96;

	private static final Map<Integer, Cast> CASTS = new HashMap<>();
	/**
	 * Keeps repeated register calls from adding the listeners twice.
	 */
	private static boolean registered;

	private SenbonzakuraVortexClient() {
	}

	public static void register() {
		if (registered)
			return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(SenbonzakuraVortexClient::tick);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> CASTS.clear());
	}

	private static final class Cast {
		final Vec3 feet;
		final long startTick;
		final List<SenbonzakuraVortexMotion.Birth> births;
		/** One frame per arc, created on first use. */
		final Map<SenbonzakuraVortexMotion.Arc, SenbonzakuraPetalParticle.Frame> frames = new HashMap<>();
		/**
		 * Index of the first unwalked birth; it only moves forward because births are sorted by
		 * tick.
		 */
		int next;
		boolean ended;

		Cast(int castId, Vec3 feet, long startTick) {
			this.feet = feet;
			this.startTick = startTick;
			this.births = SenbonzakuraVortexMotion.births(castId);
		}

		SenbonzakuraPetalParticle.Frame frame(SenbonzakuraVortexMotion.Arc arc) {
			return frames.computeIfAbsent(arc, a -> new SenbonzakuraPetalParticle.Frame(
					feet, new Vec3(1, 0, 0), new Vec3(0, 0, 1), startTick, a.seed(), () -> null));
		}
	}

	public static void accept(SenbonzakuraVortexPayload packet) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		// kind 0 starts a cast; anything else ends it
		if (packet.kind() == 0) {
			// A start with an id already in use replaces that cast and restarts its schedule.
			CASTS.put(packet.castId(), new Cast(packet.castId(), packet.at(), packet.tick()));
			emit();
		} else {
			Cast cast = CASTS.get(packet.castId());
			if (cast != null)
				cast.ended = true;
		}
	}

	private static void tick(ClientTickEvent.Post event) {
		if (Minecraft.getInstance().level == null) {
			CASTS.clear();
			return;
		}
		emit();
	}

	private static void emit() {
		Minecraft mc = Minecraft.getInstance();
		SpriteSet sprites = SenbonzakuraPetalsClient.sprites();
		if (mc.level == null || sprites == null)
			return;
		long now = mc.level.getGameTime();
		Vec3 camera = mc.gameRenderer.mainCamera().position();
		CASTS.values().removeIf(cast -> {
			// Ticks elapsed plus one: a cast started at game time 500 walks births with born ≤ 1
			// at time 500.
			int t = (int) (now - cast.startTick) + 1;
			boolean seen = camera.distanceToSqr(cast.feet) < VIEW * VIEW;
			while (cast.next < cast.births.size() && cast.births.get(cast.next).born() <= t) {
				SenbonzakuraVortexMotion.Birth birth = cast.births.get(cast.next++);
				// Skipped births are still consumed, so ended or distant casts run out and are
				// removed; births over 6 ticks late (born 3 at t 10) are dropped, not spawned at
				// once.
				if (cast.ended || !seen || birth.born() < t - 6)
					continue;
				double dxC = camera.distanceToSqr(cast.feet);
				SenbonzakuraPetalParticle petal;
				if (!SenbonzakuraPetalParticle.admit(birth.n(), dxC))
					continue;
				petal = new SenbonzakuraPetalParticle(mc.level, sprites, cast.frame(birth.arc()),
						SenbonzakuraVortexMotion.petal(birth.arc(), birth.n()));
				mc.particleEngine.add(petal);
			}
			return cast.next >= cast.births.size();
		});
	}
}
