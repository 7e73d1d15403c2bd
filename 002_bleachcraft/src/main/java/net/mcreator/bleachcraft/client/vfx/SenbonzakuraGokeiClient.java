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
 * 千本桜景厳 client driver: buffers each Gokei cast and births its petals on
 * their own staggered schedule. Rendered through {@link
 * SenbonzakuraPetalParticle}; per-cast iteration lives in
 * {@link SenbonzakuraGokeiMotion}.
 */
public final class SenbonzakuraGokeiClient {

	/** View distance (scaled per cast) beyond which petals are not spawned. */
	private static final double VIEW = 96.0;

	/**
	 * A cast being played out: its births are consumed in order as the show
	 * runs.
	 */
	private static final class Cast {
		/**
		 * The frame is built with its own scale from the payload, so each cast's view distance and
		 * petal placement scale independently.
		 */
		final SenbonzakuraPetalParticle.Frame frame;
		/** Field geometry in cast-local units. */
		final double[] center;
		final double[] from;
		final List<SenbonzakuraGokeiMotion.Birth> births;
		int next;

		Cast(SenbonzakuraGokeiPayload payload) {
			// Geometry is kept in cast-local units; the frame carries the scale.
			double k = payload.scale();
			// Example: with scale 2 a centre x of 10 is stored as 5. A scale of zero would give
			// infinite or NaN coordinates.
			this.center = new double[] {
					payload.center().x / k, payload.center().y / k, payload.center().z / k};
			this.from = new double[] {payload.from().x / k, payload.from().y / k, payload.from().z / k};
			this.frame = new SenbonzakuraPetalParticle.Frame(
					payload.origin(), new Vec3(1, 0, 0), new Vec3(0, 0, 1),
					payload.tick(), payload.castId(), () -> null).scaled(k);
			this.births = SenbonzakuraGokeiMotion.births(payload.castId(), center, from);
		}
	}

	private static final List<Cast> CASTS = new ArrayList<>();
	private static boolean registered;

	private SenbonzakuraGokeiClient() {
	}

	public static void register() {
		// Guards against adding the listeners twice, which would run emit twice per tick.
		if (registered)
			return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(SenbonzakuraGokeiClient::tick);
		// Buffered casts belong to the world being left and must not play on in the next one.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> CASTS.clear());
	}

	/** Buffer the cast; its petals are born as the show runs. */
	public static void accept(SenbonzakuraGokeiPayload payload) {
		if (Minecraft.getInstance().level == null)
			return;
		CASTS.add(new Cast(payload));
		// Emitting at once spawns the petals already due without waiting for the next client tick.
		emit();
	}

	private static void tick(ClientTickEvent.Post event) {
		if (Minecraft.getInstance().level == null) {
			CASTS.clear();
			return;
		}
		emit();
	}

	/**
	 * Spawns every birth that has come due for casts within view, and drops
	 * casts whose births are all used up.
	 */
	private static void emit() {
		Minecraft mc = Minecraft.getInstance();
		SpriteSet sprites = SenbonzakuraPetalsClient.sprites();
		if (mc.level == null || sprites == null)
			return;
		long now = mc.level.getGameTime();
		Vec3 camera = mc.gameRenderer.mainCamera().position();
		CASTS.removeIf(cast -> {
			// +1: include petals born on the coming tick.
			int t = cast.frame.tick(now) + 1;
			int seed = cast.frame.seed();
			double view = VIEW * cast.frame.scale();
			boolean seen = camera.distanceToSqr(cast.frame.origin()) < view * view;
			// The loop stops at the first birth not yet due, so births must be ordered by born
			// tick. An earlier birth listed after a later one waits until the later one is due.
			while (cast.next < cast.births.size() && cast.births.get(cast.next).born() <= t) {
				SenbonzakuraGokeiMotion.Birth b = cast.births.get(cast.next++);
				// Only spawn petals that can be seen: skip casts out of view
				// and births more than six ticks stale.
				if (!seen || b.born() < t - 6)
					continue;
				SenbonzakuraPetalMotion.Petal petal = b.pillar()
						? SenbonzakuraGokeiMotion.pillarPetal(seed, b.n(), cast.center)
						: SenbonzakuraGokeiMotion.spherePetal(seed, b.n(), cast.center, cast.from);
				mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, sprites, cast.frame, petal));
			}
			return cast.next >= cast.births.size();
		});
	}
}
