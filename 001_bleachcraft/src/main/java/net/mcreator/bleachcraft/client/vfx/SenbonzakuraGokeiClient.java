package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.network.SenbonzakuraGokeiPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Replays a Senbonzakura Gokei cast on the client.
 *
 * <p>The petals are emitted directly at the tick the pure
 * {@link SenbonzakuraGokeiMotion} timeline births them, so the client
 * replays the cast from the payload alone. A pre-built roster plus a
 * cursor keeps the per-tick cost proportional to new births, and casts
 * out of view spawn no petals at all.
 */
public final class SenbonzakuraGokeiClient {

	private SenbonzakuraGokeiClient() {
	}

	/**
	 * Casts whose origin is this far or farther from the camera still advance their cursor but add
	 * no particles; compared squared, so 96 * 96 = 9216.
	 */
	private static final double VIEW = 96.0;

	private static final List<Cast> CASTS = new ArrayList<>();
	private static boolean registered;

	/** One replaying sphere as the client sees it. */
	private static final class Cast {
		final SenbonzakuraPetalParticle.Frame frame;
		final double[] center;
		final double[] from;
		final List<SenbonzakuraGokeiMotion.Birth> births;
		/**
		 * Cursor into births: every entry before it has been spawned or skipped, so each tick only
		 * looks at new births.
		 */
		int next;

		Cast(SenbonzakuraGokeiPayload payload) {
			this.center = new double[] {payload.center().x, payload.center().y, payload.center().z};
			this.from = new double[] {payload.from().x, payload.from().y, payload.from().z};
			this.frame = new SenbonzakuraPetalParticle.Frame(payload.origin(),
					new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0),
					payload.tick(), payload.castId(), () -> null);
			// The whole timeline is built once per cast: 2200 sphere plus 520 pillar births.
			this.births = SenbonzakuraGokeiMotion.births(payload.castId(), center, from);
		}
	}

	public static void register() {
		// Guards against adding the tick and logout listeners twice, which would emit every cast
		// twice per tick.
		if (registered)
			return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(SenbonzakuraGokeiClient::tick);
		// Casts belong to one connection; clearing on logout keeps them out of the next world.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> CASTS.clear());
	}

	/** Starts replaying a cast and emits its first petals at once. */
	public static void accept(SenbonzakuraGokeiPayload payload) {
		if (Minecraft.getInstance().level == null)
			return;
		CASTS.add(new Cast(payload));
		// Emitting at once lets petals born at tick 0 appear on the tick the payload arrives
		// rather than one tick later.
		emit();
	}

	private static void tick(ClientTickEvent.Post event) {
		if (Minecraft.getInstance().level == null) {
			// Without a level there is nothing to spawn into, so pending casts are dropped rather
			// than replayed late.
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
		CASTS.removeIf(cast -> {
			// Births up to one tick ahead are taken, so a petal exists before the tick it first
			// moves.
			int t = cast.frame.tick(now) + 1;
			int seed = cast.frame.seed();
			boolean seen = camera.distanceToSqr(cast.frame.origin()) < VIEW * VIEW;
			while (cast.next < cast.births.size()
					&& cast.births.get(cast.next).born() <= t) {
				SenbonzakuraGokeiMotion.Birth b = cast.births.get(cast.next++);
				// Births more than six ticks old are skipped rather than dumped in a burst.
				if (!seen || b.born() < t - 6)
					continue;
				SenbonzakuraPetalMotion.Petal petal = b.pillar()
						? SenbonzakuraGokeiMotion.pillarPetal(seed, b.n(), cast.center)
						: SenbonzakuraGokeiMotion.spherePetal(seed, b.n(), cast.center, cast.from);
				mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, sprites, cast.frame, petal));
			}
			// A cast is dropped only once its whole timeline is consumed; out-of-view casts drain
			// the same way without spawning.
			return cast.next >= cast.births.size();
		});
	}
}
