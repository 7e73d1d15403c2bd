package net.mcreator.bleachcraft.client.vfx;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.network.SenbonzakuraThornsPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client driver for the Senbonzakura: Thorns petals.
 *
 * <p>Each cast keeps three thorn streams, whose paths the server updates, plus a circle layer rooted
 * at the caster's feet. Petals are spawned as {@link SenbonzakuraPetalParticle}s when their birth
 * tick is reached, and a cast is dropped once its motion has finished or the server removes it.
 */
public final class SenbonzakuraThornsClient {

	/** Active casts keyed by cast id. */
	private static final Map<Integer, Cast> CASTS = new HashMap<>();

	private static boolean registered;

	private SenbonzakuraThornsClient() {}

	/** Hook the ticker and clear all casts on logout. */
	public static void register() {
		// Guards against adding the listeners twice, which would run emit twice per tick.
		if (registered) return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(SenbonzakuraThornsClient::tick);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> CASTS.clear());
	}

	private static final class Cast {
		final SenbonzakuraThornsMotion.Path[] paths = new SenbonzakuraThornsMotion.Path[3];
		final SenbonzakuraPetalParticle.Frame[] frames = new SenbonzakuraPetalParticle.Frame[3];
		/** The circle layer, rooted at the caster's feet. */
		final SenbonzakuraPetalParticle.Frame circle;
		final long startTick;
		/** Next thorn birth tick to emit. */
		int nextBorn = 3;
		/** Next circle bloom tick to emit (covers the first 1400 circle petals). */
		int nextBloom;
		/** Next circle petal index to feed in after the bloom. */
		int nextFeed = 1400;

		Cast(int castId, Vec3 feet, double yaw, long startTick) {
			this.startTick = startTick;
			for (int k = 0; k < paths.length; k++) {
				paths[k] = new SenbonzakuraThornsMotion.Path();
				paths[k].add(SenbonzakuraThornsMotion.rise(k, 0.0, yaw));
				frames[k] = new SenbonzakuraPetalParticle.Frame(feet, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0),
					startTick, SenbonzakuraThornsClient.streamSeed(castId, k), () -> null);
			}
			circle = new SenbonzakuraPetalParticle.Frame(feet, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0),
				startTick, SenbonzakuraThornsClient.streamSeed(castId, 3), () -> null);
		}
	}

	/** Per-stream seed, so the streams of one cast don't move in lockstep. */
	public static int streamSeed(int castId, int k) {
		return castId + k * 15485863;
	}

	/** Server push: spawn (feet + yaw), update (stream path points), or drop a cast. */
	public static void accept(SenbonzakuraThornsPayload p) {
		var mc = Minecraft.getInstance();
		if (mc.level == null) return;
		double[] d = p.data();
		switch (p.kind()) {
			case 0 -> {
				if (d.length < 4) return;
				CASTS.put(p.castId(),
					new Cast(p.castId(), new Vec3(d[0], d[1], d[2]), d[3], p.tick()));
				// Emits right away so the bloom starts on the spawn tick instead of waiting for
				// the next client tick.
				emit();
			}
			case 1 -> {
				Cast c = CASTS.get(p.castId());
				// Needs nine values for three streams of three; shorter payloads, or updates for
				// unknown casts, are ignored.
				if (c == null || d.length < 9) return;
				// One point per stream, three coordinates each.
				for (int k = 0; k < 3; k++) c.paths[k].set((int) p.tick(),
					new double[] { d[k * 3], d[k * 3 + 1], d[k * 3 + 2] });
			}
			// Any kind other than 0 or 1 drops the cast; removing an unknown id does nothing.
			default -> CASTS.remove(Integer.valueOf(p.castId()));
		}
	}

	/** Self-pruning tick + spawn pump. */
	private static void tick(ClientTickEvent.Post e) {
		if (Minecraft.getInstance().level == null) {
			// Casts from a world that is gone would spawn into the wrong level, so leaving the
			// world discards them.
			CASTS.clear();
			return;
		}
		emit();
	}

	/** Spawns every petal whose birth tick has been reached and drops finished casts. */
	private static void emit() {
		var mc = Minecraft.getInstance();
		SpriteSet sprites = SenbonzakuraPetalsClient.sprites();
		if (mc.level == null || sprites == null) return;
		long now = mc.level.getGameTime();
		CASTS.values().removeIf(c -> {
			// Age in ticks counted from 1, so a cast emitted on its spawn tick already has t = 1
			// and its tick-0 and tick-1 bloom petals come out at once.
			int t = (int) (now - c.startTick) + 1;
			int circleSeed = c.circle.seed();
			double far = mc.gameRenderer.mainCamera().position().distanceToSqr(c.circle.origin());
			// Circle bloom: the first 1400 petals, born over the first ticks.
			while (c.nextBloom <= Math.min(t, 2)) {
				for (int n = 0; n < 1400; n++) {
					if (SenbonzakuraThornsMotion.circleBorn(circleSeed, n) == c.nextBloom
						&& SenbonzakuraPetalParticle.admit(n, far)) {
						mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, sprites, c.circle,
							SenbonzakuraThornsMotion.circlePetal(circleSeed, n)));
					}
				}
				c.nextBloom++;
			}
			// The rest of the circle feeds in by birth tick.
			int total = SenbonzakuraThornsMotion.circleCount();
			// Stops at the first circle petal not yet born, so this relies on circle birth ticks
			// not decreasing with index from 1400 on.
			while (c.nextFeed < total && SenbonzakuraThornsMotion.circleBorn(circleSeed, c.nextFeed) <= t) {
				if (SenbonzakuraPetalParticle.admit(c.nextFeed, far)) {
					mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, sprites, c.circle,
						SenbonzakuraThornsMotion.circlePetal(circleSeed, c.nextFeed)));
				}
				c.nextFeed++;
			}
			// Thorn streams: petals born from tick 3 through the last birth tick.
			int lastBorn = 3 + (int) Math.ceil(16.0);
			// Each birth tick is emitted once per cast; if ticks are skipped, every missed tick up
			// to t is caught up here in order.
			while (c.nextBorn <= t && c.nextBorn <= lastBorn) {
				for (int k = 0; k < 3; k++) {
					int seed = c.frames[k].seed();
					for (int n = 0; n < 2400; n++) {
						if (SenbonzakuraThornsMotion.bornOf(seed, n) == c.nextBorn
							&& SenbonzakuraPetalParticle.admit(n, far)) {
							mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, sprites, c.frames[k],
								SenbonzakuraThornsMotion.petal(seed, n, c.paths[k])));
						}
					}
				}
				c.nextBorn++;
			}
			// Returning true removes the cast; it stays alive 60 ticks past the motion so late
			// petals can finish.
			return t > SenbonzakuraThornsMotion.ticks() + 60;
		});
	}
}
